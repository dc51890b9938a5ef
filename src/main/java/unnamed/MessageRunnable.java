package unnamed;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.util.ArrayList;

/** Kind 1: tells every status listener about a scan error (posted to the main thread). */
public final class MessageRunnable implements Runnable {
    public final DiskDiggerApplication app;
    public final String message;
    public final int kind;

    public MessageRunnable(DiskDiggerApplication app, String message, int kind) {
        this.app = app;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Iterates a copy, so a listener can unregister itself during the call.
        for (StatusListener listener : new ArrayList<>(app.statusListeners)) {
            listener.onScanError(message);
        }
    }
}
