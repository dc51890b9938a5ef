package unnamed;

import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;

import com.dorvivio.diskdiggerpro.DiskDiggerActivity;
import com.dorvivio.diskdiggerpro.R;

/**
 * The main screen's callbacks: kind 0 the storage permission result (lists the devices again);
 * kinds 1 and 2 a tapped link in the not-rooted and select-device texts (its href).
 */
public final class ActivityCallback implements ActivityResultCallback {
    public final DiskDiggerActivity activity;
    public final int kind;

    public ActivityCallback(DiskDiggerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        // Kind 0 ignores the result value.
        if (kind == 0) {
            activity.startScan();
        } else if ("scan_photos".equals(result)) {
            activity.startDeeperScan(new ScanTarget(FileCategory.PHOTOS));
        } else if ("advanced_options".equals(result)) {
            // Goes through the toolbar's settings item, so the link acts exactly like tapping it.
            MenuItem settings = activity.binding.mainToolbar.getMenu().findItem(R.id.menu_settings);
            activity.onOptionsItemSelected(settings);
        }
    }
}
