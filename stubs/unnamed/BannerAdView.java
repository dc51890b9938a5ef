// Stand-in for the ad network's banner (see AdView).
package unnamed;

import android.content.Context;

public final class BannerAdView extends AdView {
    public BannerAdView(Context context) {
        super(context);
    }
}
