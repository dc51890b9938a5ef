/*
 * Sends a newly selected tab to one of two screens, chosen by kind; unselecting or reselecting a
 * tab does nothing.
 */
package unnamed;

import android.app.Activity;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.google.android.material.tabs.TabLayout;

/** Kind 0: the clean-up screen shows the chosen tab; kind 1: the results screen shows the chosen type. */
public final class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    public final Activity activity;
    public final int kind;

    public TabSelectedListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Every kind other than 0 takes the results-screen branch, and the activity must be of the
        // matching class or the cast throws ClassCastException.
        if (kind == 0) {
            ((CleanUpActivity) activity).showTab(tab.getPosition());
        } else {
            ((DigDeeperActivity) activity).refreshFileList(false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
