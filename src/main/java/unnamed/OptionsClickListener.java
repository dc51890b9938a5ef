/*
 * Applied when the advanced options are confirmed. It saves the trimmed partition-exclusion text
 * into the app state, then the start percentage only if it is a whole number from 0 to 100.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivio.diskdiggerpro.R;

/** OK in the advanced options: stores the partition exclusions and the start percentage. */
public final class OptionsClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final TextView startPercentage;
    public final TextView partitionExclusions;

    public OptionsClickListener(int kind, TextView startPercentage, TextView partitionExclusions) {
        this.kind = kind;
        this.startPercentage = startPercentage;
        this.partitionExclusions = partitionExclusions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stored before the percentage is checked, so it is kept even when the percentage is
        // rejected.
        AppState.get().partitionExclusions = partitionExclusions.getText().toString().trim();
        int percent = -1;
        try {
            percent = Integer.parseInt(startPercentage.getText().toString().trim());
        } catch (NumberFormatException e) {
            // handled below: the old value stays
        }
        // The -1 default also covers unparsable text, so "abc" and "101" both show the error and
        // leave the old percentage in place.
        if (percent < 0 || percent > 100) {
            Toast.makeText(AppState.get(), R.string.str_bad_percentage, Toast.LENGTH_LONG).show();
            return;
        }
        AppState.get().startPercentage = percent;
    }
}
