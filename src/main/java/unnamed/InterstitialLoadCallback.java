package unnamed;

import android.app.Activity;
import android.util.Log;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;

/** Receives a loaded interstitial: kind 0 keeps it for the results screen's exit; kind 1 only logs it. */
public final class InterstitialLoadCallback {
    public final Activity activity;
    public final int kind;

    public InterstitialLoadCallback(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void onAdLoaded(InterstitialAd ad) {
        if (kind == 0) {
            ((DigDeeperActivity) activity).interstitialAd = ad;
        } else {
            Log.d("Ads", "Interstitial loaded for " + activity.getLocalClassName());
        }
    }
}
