/*
 * Decides what back does on the results screen. If the preview pane's container is showing, the
 * pane is animated away; otherwise the exit confirmation opens. The callback is created enabled,
 * so it takes back presses as soon as it is registered.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.PreviewFragment;
import com.dorvivio.diskdiggerpro.R;

/** Back on the results screen: closes an open preview first, else asks before leaving. */
public final class BackPressCallback extends OnBackPressedCallback {
    public final DigDeeperActivity activity;
    public final int kind;

    public BackPressCallback(DigDeeperActivity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        // The fragment is looked up again on each press, and it may be absent, hence the null
        // check.
        PreviewFragment preview = (PreviewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preview_fragment);
        // A preview fragment whose container is hidden is treated like no preview, so back goes on
        // to the exit prompt.
        if (preview != null && preview.isContainerVisible()) {
            preview.animateOut();
        } else {
            activity.showExitConfirmation();
        }
    }
}
