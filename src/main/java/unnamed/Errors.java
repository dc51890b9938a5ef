package unnamed;

import android.os.Environment;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/** Failure reports, and (kind 18) the result of the all-files access settings screen. */
public final class Errors implements ActivityResultCallback<ActivityResult> {
    public final int kind;

    public Errors(int kind) {
        this.kind = kind;
    }

    /**
     * Always throws, so code after a call never runs.
     */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Every instance only logs, whatever its kind. isExternalStorageManager exists only from API
     * 30.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        // The main screen's onResume shows or hides the permission prompt from the new state.
        Log.d("Errors", "All-files access granted: " + Environment.isExternalStorageManager());
    }
}
