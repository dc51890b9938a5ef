package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.dorvivio.diskdiggerpro.DiskDiggerActivity;

/** Enabled while a device is selected in the free version: back drops that selection first. */
public final class BackCallback extends OnBackPressedCallback {
    public final DiskDiggerActivity activity;

    public BackCallback(DiskDiggerActivity activity, boolean enabled) {
        super(enabled);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.currentDevice = null;
        // Once disabled, the next back press gets the default handling and leaves the screen.
        setEnabled(false);
    }
}
