package unnamed;

import android.os.Environment;

import androidx.activity.result.ActivityResultCallback;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

/**
 * The results screen's callbacks: 0 notification permission answered (the scan starts either
 * way); 1 the "show all" link (clears the filters); 2 and 3 a screen it opened returned (the list
 * is rebuilt); 4 all-files access and 5 storage permission answered (scan if granted, else leave).
 */
public final class ResultCallback implements ActivityResultCallback {
    public final DigDeeperActivity activity;
    public final int kind;

    public ResultCallback(DigDeeperActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                // The flag is set even when the user refused, so the request is not repeated.
                activity.notificationPermissionRequested = true;
                activity.startScan();
                break;
            case 1: {
                // Clears every results filter except the minimum size, the dates' values and the
                // file category; only their switches are turned off.
                DiskDiggerApplication app = AppState.get();
                app.sizeFilterEnabled = false;
                app.dateFromEnabled = false;
                app.dateToEnabled = false;
                app.nameFilter = "";
                app.pathFilter = "";
                activity.refreshFileList(false);
                break;
            }
            case 2:
            case 3:
                activity.refreshFileList(false);
                break;
            case 4:
                // Checks the grant itself, because the settings screen's result does not report
                // it.
                if (Environment.isExternalStorageManager()) {
                    activity.startScan();
                } else {
                    activity.finish();
                }
                break;
            default:
                // Here the result is the permission request's Boolean answer; anything but TRUE
                // counts as refused.
                if (Boolean.TRUE.equals(result)) {
                    activity.startScan();
                } else {
                    activity.finish();
                }
                break;
        }
    }
}
