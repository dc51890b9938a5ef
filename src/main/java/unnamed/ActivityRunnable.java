package unnamed;

import com.dorvivio.diskdiggerpro.DiskDiggerActivity;

/** Kind 0: lists the devices again (posted from the main screen's onResume). */
public final class ActivityRunnable implements Runnable {
    public final DiskDiggerActivity activity;
    public final int kind;

    public ActivityRunnable(DiskDiggerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Every instance calls startScan, whatever its kind.
     */
    @Override
    public void run() {
        activity.startScan();
    }
}
