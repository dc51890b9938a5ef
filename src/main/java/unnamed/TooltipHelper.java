package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.R;

/** The help tooltips: a small popup with a title and a text beside the control it explains. */
public final class TooltipHelper {
    /** The tooltip on screen, if any; a tap on it closes it. */
    public static PopupWindow shown;

    private TooltipHelper() {
    }

    /**
     * Only one tooltip is on screen at a time. onDismiss runs however the popup closes, including
     * when a later tooltip replaces it.
     */
    public static void showTooltip(Activity activity, View anchor, int titleRes, int bodyRes, Runnable onDismiss) {
        // Dismissing runs the old popup's listener first, which clears shown before the new popup
        // takes its place.
        if (shown != null) {
            shown.dismiss();
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(38, 50, 56));
        // 12 dp of padding, e.g. 24 px at density 2.0.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(titleRes);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        TextView body = new TextView(activity);
        body.setText(bodyRes);
        body.setTextColor(Color.WHITE);
        content.addView(title);
        content.addView(body);
        // 280 dp wide, e.g. 560 px at density 2.0. Not focusable, so keys and back still go to the
        // activity.
        PopupWindow popup = new PopupWindow(content, (int) (280 * activity.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        content.setOnClickListener(v -> popup.dismiss());
        popup.setOnDismissListener(() -> {
            // The identity check keeps a late dismissal of an older popup from clearing a newer
            // one.
            if (shown == popup) {
                shown = null;
            }
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        // Set before showing so the tap-to-close handler and later calls see this popup.
        shown = popup;
        popup.showAsDropDown(anchor);
    }

    /** Explains a found file's own actions button (results screen). */
    public static void showItemOverflowTooltip(Activity activity, ViewGroup root, View button) {
        showTooltip(activity, button, R.string.tooltip_title_item_overflow, R.string.tooltip_body_item_overflow, null);
    }

    /** Explains a found file's own actions button (clean-up screen). */
    public static void showOverflowTooltip(Activity activity, ViewGroup root, View button) {
        showTooltip(activity, button, R.string.tooltip_title_item_overflow, R.string.tooltip_body_cleanup_item_overflow, null);
    }

    /** Wakes a worker thread whose stop flag is set, so it ends now rather than after its sleep. */
    public static void stopThread(Thread thread) {
        // Null means there is no worker to wake.
        if (thread != null) {
            thread.interrupt();
        }
    }
}
