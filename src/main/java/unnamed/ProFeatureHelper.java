package unnamed;

import android.app.Activity;

import com.dorvivio.diskdiggerpro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ProFeatureHelper {
    private ProFeatureHelper() {
    }

    /** Tells the user that a feature is in the Pro version. */
    public static void showGetProMessage(Activity activity, int message) {
        // message is a string resource id.
        new MaterialAlertDialogBuilder(activity).setMessage(message).setPositiveButton(R.string.str_ok, null).show();
    }

    /** Shows the license; accepting runs onAccept. */
    public static void showLicense(Activity activity, Runnable onAccept) {
        // Declining only closes the dialog; onAccept runs only on Accept.
        new MaterialAlertDialogBuilder(activity).setTitle(R.string.str_license_title)
                .setMessage(R.string.str_license_text)
                .setPositiveButton(R.string.str_accept, (dialog, which) -> onAccept.run())
                .setNegativeButton(R.string.str_decline, null).show();
    }
}
