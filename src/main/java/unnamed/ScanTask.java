/*
 * Base of the background scans. run resets the fragmented count, marks the app busy, calls scan,
 * and reports success or failure unless a stop was requested. Subclasses call keepGoing in their
 * loop and addFound for each entry.
 */
package unnamed;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

/** A scan that runs on its own thread; the results screen pauses and stops it through these flags. */
public abstract class ScanTask implements Runnable {
    public final DiskDiggerApplication app;
    public volatile boolean paused;
    public volatile boolean stopRequested;

    protected ScanTask(DiskDiggerApplication app) {
        this.app = app;
    }

    /** Waits while paused; false once the scan should stop. */
    protected final boolean keepGoing() {
        while (paused && !stopRequested) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Also stops once the found list reaches scanLimit. An interrupt while paused ends the
        // scan as well.
        return !stopRequested && app.foundFiles.size() < app.scanLimit;
    }

    protected final void addFound(FileEntry entry) {
        synchronized (app.foundFiles) {
            app.foundFiles.add(entry);
        }
    }

    @Override
    public final void run() {
        ScanStats.fragmentedCount = 0;
        app.setBusy(true);
        boolean success = true;
        try {
            scan();
        } catch (Exception e) {
            e.printStackTrace();
            AppState.reportException(e);
            app.post(new MessageRunnable(app, String.valueOf(e.getMessage()), 1));
            success = false;
        }
        // A stopped scan returns here and is never marked completed. A failed one still is, with
        // success false.
        if (stopRequested) {
            return;
        }
        app.scanCompleted = true;
        app.scanTask = null;
        app.setBusy(false);
        app.setScanFinished(success);
    }

    protected abstract void scan() throws Exception;
}
