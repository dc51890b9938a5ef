/*
 * On OK, clears three scan-state fields on the application object. It then starts the results
 * screen with the selected device node and the mount point given to the constructor.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerActivity;

/** OK in the file types dialog: scans the selected device for the ticked types. */
public final class FileTypesClickListener implements DialogInterface.OnClickListener {
    public final DiskDiggerActivity activity;
    public final String fsType;
    public final String mount;

    public FileTypesClickListener(DiskDiggerActivity activity, String fsType, String mount) {
        this.activity = activity;
        this.fsType = fsType;
        this.mount = mount;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Resetting these before the launch leaves no file target and no resume flag from an
        // earlier scan set when the results screen starts.
        AppState.get().useScanTarget = false;
        AppState.get().scanTarget = null;
        AppState.get().scanResumed = false;
        Intent intent = new Intent(activity, DigDeeperActivity.class);
        // activity.currentDevice is read at click time and must not be null at that point.
        intent.putExtra("device", activity.currentDevice.device);
        intent.putExtra("mount", mount);
        activity.startActivity(intent);
    }
}
