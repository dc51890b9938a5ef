// Stand-in for the ad network's banner view: no network; once loaded it shows a plain "Ad" placeholder.
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdSize adSize;
    public String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void loadAd(AdRequestCallback request) {
        float density = getResources().getDisplayMetrics().density;
        setMinHeight((int) (adSize.height * density));
        setBackgroundColor(Color.rgb(224, 224, 224));
        setTextColor(Color.rgb(33, 33, 33));
        setText("Ad");
    }
}
