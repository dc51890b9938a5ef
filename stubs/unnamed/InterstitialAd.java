// Stand-in for the ad network's interstitial: showing it opens a plain "Ad" dialog.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

public final class InterstitialAd {
    public boolean shown;

    public void show(Activity activity) {
        shown = true;
        new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
    }
}
