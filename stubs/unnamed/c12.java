// Stand-in for the ad network's interstitial: showing it opens a plain "Ad" dialog.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

public final class c12 {
    public boolean shown;

    public void c(Activity activity) {
        shown = true;
        new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
    }
}
