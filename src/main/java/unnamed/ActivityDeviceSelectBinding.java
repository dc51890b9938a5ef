/*
 * Holds the views of the device-select screen's layout, each set once by the constructor and never
 * changed; the class has no logic of its own.
 */
package unnamed;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/** The views of activity_device_select. */
public final class ActivityDeviceSelectBinding {
    public final LinearLayout rootView;
    public final LinearLayout bottomContentContainer;
    /**
     * These three are MaterialButtons, unlike btnWipeFreeSpace and needPermissionsButton, which
     * are plain Buttons.
     */
    public final MaterialButton btnScanNoRoot;
    public final MaterialButton btnScanOtherFilesNoRoot;
    public final MaterialButton btnScanVideoNoRoot;
    public final Button btnWipeFreeSpace;
    /**
     * This is a LinearLayout, so any list it shows is built from child views rather than through
     * an adapter.
     */
    public final LinearLayout lstDevices;
    /**
     * ActivityCallback looks up menu_settings in this toolbar's menu and passes that item to
     * onOptionsItemSelected.
     */
    public final MaterialToolbar mainToolbar;
    public final FrameLayout mainToolbarContainer;
    public final Button needPermissionsButton;
    public final LinearLayout needPermissionsContainer;
    public final TextView notRootedText;
    public final ProgressBar progressBar;
    public final LinearLayout sdCardMessageContainer;
    public final TextView sdCardMessageText;
    /**
     * ActivityAction hides this link once the license is accepted.
     */
    public final TextView txtReadLicense;
    public final TextView txtScanDevice;
    public final TextView txtSimpleOtherFilesWhatsThis;
    public final TextView txtSimplePhotoWhatsThis;
    public final TextView txtSimpleVideoWhatsThis;
    public final LinearLayout viewNotRooted;

    /**
     * Takes 21 views and stores each in the field of the same name. Many share a type, such as the
     * TextViews and the LinearLayouts, so swapping two arguments still compiles but binds the
     * wrong view.
     */
    public ActivityDeviceSelectBinding(LinearLayout rootView, LinearLayout bottomContentContainer,
            MaterialButton btnScanNoRoot, MaterialButton btnScanOtherFilesNoRoot, MaterialButton btnScanVideoNoRoot,
            Button btnWipeFreeSpace, LinearLayout lstDevices, MaterialToolbar mainToolbar,
            FrameLayout mainToolbarContainer, Button needPermissionsButton, LinearLayout needPermissionsContainer,
            TextView notRootedText, ProgressBar progressBar, LinearLayout sdCardMessageContainer,
            TextView sdCardMessageText, TextView txtReadLicense, TextView txtScanDevice,
            TextView txtSimpleOtherFilesWhatsThis, TextView txtSimplePhotoWhatsThis,
            TextView txtSimpleVideoWhatsThis, LinearLayout viewNotRooted) {
        this.rootView = rootView;
        this.bottomContentContainer = bottomContentContainer;
        this.btnScanNoRoot = btnScanNoRoot;
        this.btnScanOtherFilesNoRoot = btnScanOtherFilesNoRoot;
        this.btnScanVideoNoRoot = btnScanVideoNoRoot;
        this.btnWipeFreeSpace = btnWipeFreeSpace;
        this.lstDevices = lstDevices;
        this.mainToolbar = mainToolbar;
        this.mainToolbarContainer = mainToolbarContainer;
        this.needPermissionsButton = needPermissionsButton;
        this.needPermissionsContainer = needPermissionsContainer;
        this.notRootedText = notRootedText;
        this.progressBar = progressBar;
        this.sdCardMessageContainer = sdCardMessageContainer;
        this.sdCardMessageText = sdCardMessageText;
        this.txtReadLicense = txtReadLicense;
        this.txtScanDevice = txtScanDevice;
        this.txtSimpleOtherFilesWhatsThis = txtSimpleOtherFilesWhatsThis;
        this.txtSimplePhotoWhatsThis = txtSimplePhotoWhatsThis;
        this.txtSimpleVideoWhatsThis = txtSimpleVideoWhatsThis;
        this.viewNotRooted = viewNotRooted;
    }
}
