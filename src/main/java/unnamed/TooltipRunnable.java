package unnamed;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.R;

/** Kind 3: runs 5 s after the clean-up screen resumes and shows its first help tooltip. */
public final class TooltipRunnable implements Runnable {
    public final int kind;
    public final CleanUpActivity activity;

    public TooltipRunnable(int kind, CleanUpActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Acts as a tap on the help item, but only while helpTooltipIndex is negative and the
        // screen is not closing.
        if (activity.helpTooltipIndex < 0 && !activity.isFinishing()) {
            activity.onOptionsItemSelected(activity.binding.cleanUpToolbar.getMenu().findItem(R.id.menu_help));
        }
    }
}
