package unnamed;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.R;

/** Runs 5 s after a scan starts: shows the first help tooltip, as the help menu item would. */
public final class HideTooltipRunnable implements Runnable {
    public final DigDeeperActivity activity;
    public final int kind;

    public HideTooltipRunnable(DigDeeperActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.helpTooltipIndex < 0 && !activity.isFinishing()) {
            activity.onOptionsItemSelected(activity.binding.mainToolbar.getMenu().findItem(R.id.menu_help));
        }
    }
}
