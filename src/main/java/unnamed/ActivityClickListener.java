/*
 * Handles every click on the main screen in one class, choosing the action by the kind fixed at
 * construction. The actions are dialogs for debug info, a single-file path, the what's-this texts
 * and the license, a scan by category, the wipe screen, a chosen device and the all-files settings
 * page.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.dorvivio.diskdiggerpro.DiskDiggerActivity;
import com.dorvivio.diskdiggerpro.R;
import com.dorvivio.diskdiggerpro.wipe.WipeActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** The main screen's clicks, by kind. */
public final class ActivityClickListener implements View.OnClickListener {
    public final DiskDiggerActivity activity;
    public final int kind;

    public ActivityClickListener(DiskDiggerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            // Shows the debugInfo text as it is at the time of the tap.
            case 0: // debug info: what the device enumeration read
                new MaterialAlertDialogBuilder(activity).setTitle(R.string.str_debug_info_title)
                        .setMessage(AppState.get().debugInfo).setPositiveButton(R.string.str_ok, null).show();
                break;
            case 1: { // one file (a disk image, say), scanned the way a device is
                EditText pathText = new EditText(activity);
                pathText.setSingleLine(true);
                // The path starts at the external storage directory with a trailing slash, ready
                // for a file name to be typed after it.
                pathText.setText(Environment.getExternalStorageDirectory().getPath() + "/");
                new MaterialAlertDialogBuilder(activity).setTitle(R.string.str_single_file_title).setView(pathText)
                        .setNegativeButton(R.string.str_cancel, null)
                        .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                            // The typed path is trimmed and used as the device, with an empty
                            // mount.
                            activity.currentDevice = new DeviceSelection(pathText.getText().toString().trim(), "");
                            activity.showFileTypesDialog("", "");
                        }).show();
                break;
            }
            case 2:
                activity.startDeeperScan(new ScanTarget(FileCategory.PHOTOS));
                break;
            case 3:
                activity.startDeeperScan(new ScanTarget(FileCategory.VIDEOS));
                break;
            case 4:
                activity.startDeeperScan(new ScanTarget(FileCategory.OTHER));
                break;
            case 5:
                activity.startActivity(new Intent(activity, WipeActivity.class));
                break;
            case 6: { // a device in the list; the tag is its index in devices
                DeviceItem item;
                synchronized (activity.devices) {
                    // The tapped view's tag must be an Integer index into devices, and that
                    // element must be a DeviceItem, or the casts throw; the read holds the lock on
                    // devices.
                    item = (DeviceItem) activity.devices.get((Integer) view.getTag());
                }
                activity.currentDevice = new DeviceSelection(item.device, item.mount);
                activity.showFileTypesDialog(item.fsType, item.mount);
                break;
            }
            case 7:
                // Opens the system page for this package's all-files access; its result comes back
                // through manageStorageLauncher.
                activity.manageStorageLauncher.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            case 8:
            case 9:
            case 10: {
                // Kinds 8 to 10 index this array from 0, so kind 9 shows the videos text.
                int[] texts = {R.string.str_whats_this_photos, R.string.str_whats_this_videos, R.string.str_whats_this_other};
                new MaterialAlertDialogBuilder(activity).setTitle(R.string.str_whats_this)
                        .setMessage(texts[kind - 8]).setPositiveButton(R.string.str_ok, null).show();
                break;
            }
            // Any kind not matched above also lands here; ActivityAction kind 1 is passed along as
            // the action for the license dialog.
            default: // 11: read the license
                ProFeatureHelper.showLicense(activity, new ActivityAction(1, activity));
                break;
        }
    }
}
