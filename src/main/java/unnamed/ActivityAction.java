/*
 * Marks the license as accepted in the default shared preferences and hides the main screen's
 * read-license link. The kind is stored, but run does not read it.
 */
package unnamed;

import android.preference.PreferenceManager;
import android.view.View;

import com.dorvivio.diskdiggerpro.DiskDiggerActivity;

/** Kind 1: the license was accepted; remembered, and the main screen's license link hides. */
public final class ActivityAction implements Runnable {
    public final int kind;
    public final DiskDiggerActivity activity;

    public ActivityAction(int kind, DiskDiggerActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // apply saves in the background without blocking the caller.
        PreferenceManager.getDefaultSharedPreferences(AppState.get()).edit()
                .putBoolean("licenseAgreementAccepted", true).apply();
        activity.binding.txtReadLicense.setVisibility(View.GONE);
    }
}
