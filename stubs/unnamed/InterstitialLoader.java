// Stand-in for the ad network's interstitial loader: no network; it hands a stand-in ad to the callback.
package unnamed;

import android.app.Activity;

public final class InterstitialLoader {
    private InterstitialLoader() {
    }

    public static void load(Activity activity, String adUnitId, AdRequestCallback request, InterstitialLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }
}
