package unnamed;

import android.util.Log;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

/** Access to the application object, where all shared state lives. */
public final class AppState {
    private AppState() {
    }

    /**
     * All shared state is reached through this one static instance.
     */
    public static DiskDiggerApplication get() {
        return DiskDiggerApplication.instance;
    }

    /**
     * Only logs; the exception is not rethrown to the caller.
     */
    public static void reportException(Throwable e) {
        Log.e("AppState", "Exception reported", e);
    }
}
