/*
 * Checks the shared foundFiles count every 500 ms. Whenever the count differs from the last one
 * seen, it posts refreshFileList(false) to the UI thread. The loop ends when stopRequested is set
 * or the thread is interrupted.
 */
package unnamed;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;

/** Refreshes the results list while the scan adds files. */
public final class MonitorThread extends Thread {
    public final DigDeeperActivity activity;
    /**
     * volatile makes a stop request written on another thread visible to the loop.
     */
    public volatile boolean stopRequested;

    public MonitorThread(DigDeeperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Starting at -1 makes the first poll post a refresh even when no files have been found
        // yet.
        int shown = -1;
        while (!stopRequested) {
            int count;
            synchronized (AppState.get().foundFiles) {
                count = AppState.get().foundFiles.size();
            }
            if (count != shown) {
                shown = count;
                activity.runOnUiThread(() -> {
                    // The activity may be destroyed between posting and running, and then the
                    // refresh is skipped.
                    if (!activity.isDestroyed()) {
                        activity.refreshFileList(false);
                    }
                });
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, without a final refresh.
                return;
            }
        }
    }
}
