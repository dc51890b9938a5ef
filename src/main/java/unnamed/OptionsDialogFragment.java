/*
 * Builds the results filter dialog from the settings held in the app state and writes them back on
 * OK. Each field starts from its stored value. On OK every switch is copied as it stands. Number
 * and date text that cannot be read falls back to the stored value through parseLong and
 * parseDate. The results list is then rebuilt. Cancel changes nothing.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.dorvivio.diskdiggerpro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The results filters: minimum size, date from and to, and (other files only) a name filter. */
public final class OptionsDialogFragment extends DialogFragment {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DiskDiggerApplication app = AppState.get();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_options, null);
        Switch sizeEnabled = view.findViewById(R.id.options_min_size_enabled);
        EditText minSize = view.findViewById(R.id.options_min_size);
        Switch fromEnabled = view.findViewById(R.id.options_date_from_enabled);
        EditText dateFrom = view.findViewById(R.id.options_date_from);
        Switch toEnabled = view.findViewById(R.id.options_date_to_enabled);
        EditText dateTo = view.findViewById(R.id.options_date_to);
        EditText name = view.findViewById(R.id.options_name);
        // One formatter both shows and reads the dates, so the text round-trips. Locale.US fixes
        // the format whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        sizeEnabled.setChecked(app.sizeFilterEnabled);
        minSize.setText(String.valueOf(app.minFileSize));
        fromEnabled.setChecked(app.dateFromEnabled);
        dateFrom.setText(format.format(app.dateFrom));
        toEnabled.setChecked(app.dateToEnabled);
        dateTo.setText(format.format(app.dateTo));
        name.setText(app.nameFilter);
        // The name field and its label are hidden unless the category is OTHER, yet OK still saves
        // whatever text the field holds.
        int nameVisibility = app.fileCategory == FileCategory.OTHER ? View.VISIBLE : View.GONE;
        name.setVisibility(nameVisibility);
        view.findViewById(R.id.options_name_label).setVisibility(nameVisibility);
        return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.str_options_title).setView(view)
                .setNegativeButton(R.string.str_cancel, null)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    app.sizeFilterEnabled = sizeEnabled.isChecked();
                    // Text such as "12k" keeps the old minimum, while the size switch still takes
                    // its new state.
                    app.minFileSize = parseLong(minSize.getText().toString(), app.minFileSize);
                    app.dateFromEnabled = fromEnabled.isChecked();
                    app.dateFrom = parseDate(format, dateFrom.getText().toString(), app.dateFrom);
                    app.dateToEnabled = toEnabled.isChecked();
                    app.dateTo = parseDate(format, dateTo.getText().toString(), app.dateTo);
                    app.nameFilter = name.getText().toString().trim();
                    ((DigDeeperActivity) requireActivity()).refreshFileList(true);
                }).create();
    }

    private static long parseLong(String text, long old) {
        try {
            // Surrounding whitespace is ignored; any other non-numeric text returns the old value.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /** Midnight (local time) of the day typed as yyyy-MM-dd; the old value if it cannot be read. */
    private static long parseDate(SimpleDateFormat format, String text, long old) {
        try {
            // parse works in the default time zone, so the result is that day's local midnight in
            // milliseconds.
            return format.parse(text.trim()).getTime();
        } catch (ParseException e) {
            return old;
        }
    }
}
