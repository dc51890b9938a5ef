/*
 * Lets the user pick a storage device to scan, and hands the chosen scan off to other screens
 * through the shared AppState. startScan clears the shared devices list and starts a ScanThread
 * with this activity as its argument. Results come back through the StatusListener callbacks, and
 * onFinished rebuilds one list item per DeviceItem. onCreate builds the view binding by looking up
 * each required view, wires the buttons, links and menu, and in the free version adds a banner and
 * loads an interstitial ad. onResume registers for status updates and updates the permission
 * prompt. It then moves on to a pending wipe or scan, or else posts a refresh of the device list.
 */
package com.dorvivio.diskdiggerpro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvivio.diskdiggerpro.wipe.WipeActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zx.LB;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.ActivityAction;
import unnamed.ActivityCallback;
import unnamed.ActivityClickListener;
import unnamed.ActivityDeviceSelectBinding;
import unnamed.ActivityRunnable;
import unnamed.AdRequest;
import unnamed.AdRequestCallback;
import unnamed.AdSize;
import unnamed.AdView;
import unnamed.AppState;
import unnamed.BackCallback;
import unnamed.BannerAdView;
import unnamed.DeviceItem;
import unnamed.DeviceSelection;
import unnamed.Errors;
import unnamed.FileTypesAdapter;
import unnamed.FileTypesClickListener;
import unnamed.InsetsListener;
import unnamed.InterstitialLoadCallback;
import unnamed.InterstitialLoader;
import unnamed.LinkMovementHandler;
import unnamed.OptionsClickListener;
import unnamed.ProFeatureHelper;
import unnamed.ScanTarget;
import unnamed.ScanThread;
import unnamed.StartupHook;
import unnamed.StatusListener;
import unnamed.Strings;
import unnamed.TextFormat;
import unnamed.ThemeHelper;
import unnamed.ViewBindings;

public final class DiskDiggerActivity extends AppCompatActivity implements StatusListener {

    public static final int INITIAL_STATE;

    /**
     * Null until onCreate has found every required view, so each method that touches binding must
     * run after onCreate succeeds.
     */
    public ActivityDeviceSelectBinding binding;
    /**
     * Set true by startScan just before the thread starts and cleared by onFinished; startScan
     * returns early while it is set, and onFinished does nothing unless it is set.
     */
    public boolean scanning;
    /**
     * Cleared in startScan and read only by onFinished, where it decides whether the SD-card
     * message container is shown; nothing in this class sets it to true.
     */
    public boolean resultsReady;
    /**
     * Not assigned in this class; while it is null, shouldShowRootWarning returns false without
     * reading binding.
     */
    public DeviceSelection currentDevice;
    /**
     * Raw list whose elements are cast to DeviceItem when read. Every access in this class
     * synchronizes on the list itself, because enumeration runs on a separate thread.
     */
    public final ArrayList devices = new ArrayList();
    /**
     * Activity result launchers must be registered before the activity reaches STARTED, which is
     * why both are created in the constructor rather than on demand.
     */
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher manageStorageLauncher;
    /**
     * Registered with the back dispatcher in onCreate; onResume sets its enabled state from
     * shouldShowRootWarning.
     */
    public final BackCallback notRootedObserver;
    /**
     * One listener shared by every device list item; the item's index, stored as the view tag in
     * populateDeviceList, is what tells the items apart.
     */
    public final ActivityClickListener deviceClickListener;

    static {
        INITIAL_STATE = 0;
    }

    public DiskDiggerActivity() {
        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityCallback(this, 0));
        this.manageStorageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new Errors(18));
        // At construction currentDevice is still null, so this evaluates to false without reading
        // the binding, which does not exist yet.
        boolean shouldShow = this.shouldShowRootWarning();
        this.notRootedObserver = new BackCallback(this, shouldShow);
        this.deviceClickListener = new ActivityClickListener(this, 6);
    }

    /// Clears the device list and enumerates the devices again on a background thread.
    public final void startScan() {
        // A second call while enumeration is running is ignored, so two ScanThreads never fill the
        // list at once.
        if (this.scanning) {
            return;
        }

        // Cleared under the list's lock so the clear cannot interleave with another thread's
        // access to it.
        synchronized(this.devices) {
            this.devices.clear();
        }

        // Visibility codes follow android.view.View: 0 is VISIBLE, 4 is INVISIBLE (keeps its
        // space), 8 is GONE.
        this.binding.lstDevices.removeAllViews();
        this.binding.viewNotRooted.setVisibility(4);
        this.binding.txtScanDevice.setText(this.getString(com.dorvivio.diskdiggerpro.R.string.str_looking_memory));
        this.binding.txtScanDevice.setVisibility(0);
        this.binding.progressBar.setVisibility(0);
        // Must be set before the thread starts, or an early onFinished would see scanning false
        // and drop the results.
        this.scanning = true;
        this.resultsReady = false;
        new ScanThread(0, this).start();
    }

    /// True in the free version when a device is selected and the permission prompt is visible.
    public final boolean shouldShowRootWarning() {
        if (!AppState.get().isPro && this.currentDevice != null) {
            if (this.binding.needPermissionsContainer.getVisibility() == 0) {
                return true;
            }
        }

        return false;
    }

    /// Adds one list item per found device, with an icon and a hint guessed from the device name.
    public final void populateDeviceList() {
        // Holds the lock for the whole loop, so the size read once at the start stays valid for
        // every get(i).
        synchronized(this.devices) {
            int i = 0;

            for(int count = this.devices.size(); i < count; ++i) {
                LayoutInflater inflater = this.getLayoutInflater();
                View itemView = inflater.inflate(com.dorvivio.diskdiggerpro.R.layout.item_device, this.binding.lstDevices, false);
                // The tag is the position in devices, so the order of the list and the order of
                // the views must stay the same until the next rebuild.
                itemView.setTag(i);
                itemView.setClickable(true);
                itemView.setOnClickListener(this.deviceClickListener);
                TextView txtTitle = (TextView) itemView.findViewById(com.dorvivio.diskdiggerpro.R.id.txtDevListItem);
                TextView txtSubtitle = (TextView) itemView.findViewById(com.dorvivio.diskdiggerpro.R.id.txtDevListSubtitle);
                ImageView imgIcon = (ImageView) itemView.findViewById(com.dorvivio.diskdiggerpro.R.id.imgDevListItem);
                this.binding.lstDevices.addView(itemView);
                String deviceName = ((DeviceItem)this.devices.get(i)).name;
                // Title is the device name, a comma, and the size formatted by
                // TextFormat.formatSize.
                txtTitle.setText(deviceName + ", " + TextFormat.formatSize(((DeviceItem)this.devices.get(i)).size));
                String lowerName = ((DeviceItem)this.devices.get(i)).name;
                Locale locale = Locale.ENGLISH;
                // Lower-cased with Locale.ENGLISH so matching does not depend on the device
                // locale; a Turkish locale, for example, would map "I" to a dotless "ı" and break
                // the substring checks.
                lowerName = lowerName.toLowerCase(locale);
                // External-card hints are tested first, so a name such as "/mnt/media_rw/data" is
                // labelled external even though it also contains "/data". The three hinted cases
                // show the title in bold (typeface style 1) and a subtitle.
                if (!Strings.contains(lowerName, "sdcard") && !Strings.contains(lowerName, "microsd") && !Strings.contains(lowerName, "media_rw")) {
                    if (Strings.contains(lowerName, "/data")) {
                        imgIcon.setImageResource(com.dorvivio.diskdiggerpro.R.drawable.drive_data);
                        txtTitle.setTypeface(null, 1);
                        txtSubtitle.setVisibility(0);
                        txtSubtitle.setText(this.getString(com.dorvivio.diskdiggerpro.R.string.str_probably_internal));
                    } else if (Strings.contains(lowerName, "usbdrive")) {
                        imgIcon.setImageResource(com.dorvivio.diskdiggerpro.R.drawable.media_flash);
                        txtTitle.setTypeface(null, 1);
                        txtSubtitle.setVisibility(0);
                        txtSubtitle.setText(this.getString(com.dorvivio.diskdiggerpro.R.string.str_probably_usb));
                    } else {
                        // Any other name gets the plain disk icon, normal typeface (style 0) and a
                        // GONE subtitle.
                        imgIcon.setImageResource(com.dorvivio.diskdiggerpro.R.drawable.drive_harddisk);
                        txtTitle.setTypeface(null, 0);
                        txtSubtitle.setVisibility(8);
                    }
                } else {
                    imgIcon.setImageResource(com.dorvivio.diskdiggerpro.R.drawable.media_flash);
                    txtTitle.setTypeface(null, 1);
                    txtSubtitle.setVisibility(0);
                    txtSubtitle.setText(this.getString(com.dorvivio.diskdiggerpro.R.string.str_probably_external));
                }
            }

        }
    }

    /// Shows the file type list; OK continues with the given file system type and mount.
    public final void showFileTypesDialog(String fsType, String mount) {
        View dialogView = this.getLayoutInflater().inflate(com.dorvivio.diskdiggerpro.R.layout.dialog_file_types, null);
        View listView = dialogView.findViewById(com.dorvivio.diskdiggerpro.R.id.file_types_list);
        RecyclerView fileTypesList = (RecyclerView)listView;
        // A vertical, non-reversed list of file types filled by FileTypesAdapter.
        fileTypesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        fileTypesList.setAdapter(new FileTypesAdapter());
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(dialogView);
        // A null listener on a dialog button still dismisses the dialog, so Cancel just closes it.
        builder.setNegativeButton(com.dorvivio.diskdiggerpro.R.string.str_cancel, null);
        // OK passes the given file system type and mount on to FileTypesClickListener, so the
        // choice made here is tied to the target that opened the dialog.
        builder.setPositiveButton(com.dorvivio.diskdiggerpro.R.string.str_ok, new FileTypesClickListener(this, fsType, mount));
        builder.show();
    }

    /// Prepares a scan of the given target and opens DigDeeperActivity.
    public final void startDeeperScan(ScanTarget deviceInfo) {
        // The scan target and its settings go through the shared AppState rather than the intent.
        // They have to be written before startActivity so the new screen can read them.
        AppState.get().useScanTarget = true;
        // Long literal; the limit is stored as 10000.
        AppState.get().scanLimit = 10000L;
        AppState.get().scanResumed = false;
        AppState.get().scanTarget = deviceInfo;
        Intent intent = new Intent(this, DigDeeperActivity.class);
        // Both extras are empty strings; the target itself travels through AppState.scanTarget.
        intent.putExtra("device", "");
        intent.putExtra("mount", "");
        this.startActivity(intent);
    }

    @Override
    public final void onStatusText(String message) {
    }

    /// Shows the not-rooted error dialog and a toast with the given message.
    @Override
    public final void onNotRooted(String message) {
        // The dialog shows a fixed not-rooted message; the message passed in appears only in the
        // toast below.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(com.dorvivio.diskdiggerpro.R.string.str_error);
        builder.setMessage(com.dorvivio.diskdiggerpro.R.string.str_notrooted_device);
        builder.setPositiveButton(com.dorvivio.diskdiggerpro.R.string.str_ok, null);
        builder.show();
        // Long-duration toast built with AppState.get() as its Context.
        Toast.makeText(AppState.get(), message, Toast.LENGTH_LONG).show();
    }

    /// Called when device enumeration has finished; shows the device list or the not-found view.
    @Override
    public final void onFinished() {
        // Calls that arrive while no scan is running are ignored, so a late or repeated callback
        // leaves the screen unchanged.
        if (this.scanning) {
            synchronized(this.devices) {
                // With no devices the prompt line is GONE and the not-rooted panel is VISIBLE.
                if (this.devices.isEmpty()) {
                    this.binding.txtScanDevice.setVisibility(8);
                    this.binding.viewNotRooted.setVisibility(0);
                } else {
                    // The get-pro message appears only when devices were found in the free
                    // version.
                    if (!AppState.get().isPro) {
                        ProFeatureHelper.showGetProMessage(this, com.dorvivio.diskdiggerpro.R.string.str_getpro);
                    }

                    TextView txtScanDevice = this.binding.txtScanDevice;
                    String selectText = this.getString(com.dorvivio.diskdiggerpro.R.string.str_selectdevice);
                    // The select-device string is HTML, so it goes through TextFormat.fromHtml.
                    txtScanDevice.setText(TextFormat.fromHtml(selectText));
                    this.binding.txtScanDevice.setVisibility(0);
                    this.binding.viewNotRooted.setVisibility(4);
                }

                // Old item views are removed before populateDeviceList adds new ones, so a refresh
                // never duplicates entries; this happens even when the list is empty.
                this.binding.lstDevices.removeAllViews();
                this.populateDeviceList();
            }

            // 0 is VISIBLE and 8 is GONE, driven by resultsReady, which startScan reset to false.
            this.binding.sdCardMessageContainer.setVisibility(this.resultsReady ? 0 : 8);
            // Clearing scanning last lets a new startScan run only after the list and progress bar
            // are settled.
            this.binding.progressBar.setVisibility(4);
            this.scanning = false;
        }
    }

    @Override
    public final void onScanFinished(boolean success) {
    }

    @Override
    public final void onProgress(float progress) {
    }

    @Override
    public final void onBusyChanged(boolean busy) {
    }

    @Override
    public final void onScanError(String message) {
        // Short-duration toast with the error text, using AppState.get() as the Context.
        Toast.makeText(AppState.get(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        StartupHook.StartGame(this);
        LB.load(this);
        // The two calls above run before super.onCreate.
        super.onCreate(savedInstanceState);
        ThemeHelper.apply(this);
        Window window = this.getWindow();
        View decorView = this.getWindow().getDecorView();
        // The compat controller picks the implementation for the API level itself.
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);
        // Inflated without a parent, with attachToRoot false; the view becomes the content view
        // only after every required child has been found.
        View root = this.getLayoutInflater()
                .inflate(com.dorvivio.diskdiggerpro.R.layout.activity_device_select, null, false);
        // missingId is always set to the ID about to be looked up, so if that lookup returns null
        // the error below names the view that failed. For example, if btnWipeFreeSpace is absent,
        // missingId holds btnWipeFreeSpace when control reaches the failure call.
        int missingId = com.dorvivio.diskdiggerpro.R.id.bottomContentContainer;
        LinearLayout bottomContentContainer = (LinearLayout) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.bottomContentContainer);
        if (bottomContentContainer != null) {
            missingId = com.dorvivio.diskdiggerpro.R.id.btnScanNoRoot;
            MaterialButton btnScanNoRoot = (MaterialButton) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.btnScanNoRoot);
            if (btnScanNoRoot != null) {
                missingId = com.dorvivio.diskdiggerpro.R.id.btnScanOtherFilesNoRoot;
                MaterialButton btnScanOtherFilesNoRoot = (MaterialButton) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.btnScanOtherFilesNoRoot);
                if (btnScanOtherFilesNoRoot != null) {
                    missingId = com.dorvivio.diskdiggerpro.R.id.btnScanVideoNoRoot;
                    MaterialButton btnScanVideoNoRoot = (MaterialButton) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.btnScanVideoNoRoot);
                    if (btnScanVideoNoRoot != null) {
                        missingId = com.dorvivio.diskdiggerpro.R.id.btnWipeFreeSpace;
                        Button btnWipeFreeSpace = (Button) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.btnWipeFreeSpace);
                        if (btnWipeFreeSpace != null) {
                            missingId = com.dorvivio.diskdiggerpro.R.id.lstDevices;
                            LinearLayout lstDevices = (LinearLayout) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.lstDevices);
                            if (lstDevices != null) {
                                missingId = com.dorvivio.diskdiggerpro.R.id.main_toolbar;
                                MaterialToolbar mainToolbar = (MaterialToolbar) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.main_toolbar);
                                if (mainToolbar != null) {
                                    missingId = com.dorvivio.diskdiggerpro.R.id.main_toolbar_container;
                                    FrameLayout mainToolbarContainer = (FrameLayout) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.main_toolbar_container);
                                    if (mainToolbarContainer != null) {
                                        missingId = com.dorvivio.diskdiggerpro.R.id.need_permissions_button;
                                        Button needPermissionsButton = (Button) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.need_permissions_button);
                                        if (needPermissionsButton != null) {
                                            missingId = com.dorvivio.diskdiggerpro.R.id.need_permissions_container;
                                            LinearLayout needPermissionsContainer = (LinearLayout) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.need_permissions_container);
                                            if (needPermissionsContainer != null) {
                                                missingId = com.dorvivio.diskdiggerpro.R.id.need_permissions_text;
                                                // need_permissions_text is checked to exist but is
                                                // not stored in the binding.
                                                if (ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.need_permissions_text) != null) {
                                                    missingId = com.dorvivio.diskdiggerpro.R.id.not_rooted_text;
                                                    TextView notRootedText = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.not_rooted_text);
                                                    if (notRootedText != null) {
                                                        missingId = com.dorvivio.diskdiggerpro.R.id.progressBar;
                                                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.progressBar);
                                                        if (progressBar != null) {
                                                            missingId = com.dorvivio.diskdiggerpro.R.id.sd_card_message_container;
                                                            LinearLayout sdCardMessageContainer = (LinearLayout) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.sd_card_message_container);
                                                            if (sdCardMessageContainer != null) {
                                                                missingId = com.dorvivio.diskdiggerpro.R.id.sd_card_message_text;
                                                                TextView sdCardMessageText = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.sd_card_message_text);
                                                                if (sdCardMessageText != null) {
                                                                    missingId = com.dorvivio.diskdiggerpro.R.id.txtReadLicense;
                                                                    TextView txtReadLicense = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.txtReadLicense);
                                                                    if (txtReadLicense != null) {
                                                                        missingId = com.dorvivio.diskdiggerpro.R.id.txtScanDevice;
                                                                        TextView txtScanDevice = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.txtScanDevice);
                                                                        if (txtScanDevice != null) {
                                                                            missingId = com.dorvivio.diskdiggerpro.R.id.txtSimpleOtherFilesWhatsThis;
                                                                            TextView txtSimpleOtherFilesWhatsThis = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.txtSimpleOtherFilesWhatsThis);
                                                                            if (txtSimpleOtherFilesWhatsThis != null) {
                                                                                missingId = com.dorvivio.diskdiggerpro.R.id.txtSimplePhotoWhatsThis;
                                                                                TextView txtSimplePhotoWhatsThis = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.txtSimplePhotoWhatsThis);
                                                                                if (txtSimplePhotoWhatsThis != null) {
                                                                                    missingId = com.dorvivio.diskdiggerpro.R.id.txtSimpleVideoWhatsThis;
                                                                                    TextView txtSimpleVideoWhatsThis = (TextView) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.txtSimpleVideoWhatsThis);
                                                                                    if (txtSimpleVideoWhatsThis != null) {
                                                                                        missingId = com.dorvivio.diskdiggerpro.R.id.viewNotRooted;
                                                                                        LinearLayout viewNotRooted = (LinearLayout) ViewBindings.findChildViewById(root, com.dorvivio.diskdiggerpro.R.id.viewNotRooted);
                                                                                        if (viewNotRooted != null) {
                                                                                            // The layout root must be a LinearLayout; any other
                                                                                            // root type throws ClassCastException here.
                                                                                            LinearLayout rootLayout = (LinearLayout) root;
                                                                                            this.binding = new ActivityDeviceSelectBinding(rootLayout,
                                                                                                    bottomContentContainer, btnScanNoRoot, btnScanOtherFilesNoRoot,
                                                                                                    btnScanVideoNoRoot, btnWipeFreeSpace, lstDevices, mainToolbar,
                                                                                                    mainToolbarContainer, needPermissionsButton, needPermissionsContainer,
                                                                                                    notRootedText, progressBar, sdCardMessageContainer, sdCardMessageText,
                                                                                                    txtReadLicense, txtScanDevice, txtSimpleOtherFilesWhatsThis,
                                                                                                    txtSimplePhotoWhatsThis, txtSimpleVideoWhatsThis, viewNotRooted);
                                                                                            this.setContentView(rootLayout);
                                                                                            // The toolbar from the binding becomes the action
                                                                                            // bar; its title is hidden below, and the menu comes
                                                                                            // from onCreateOptionsMenu.
                                                                                            this.setSupportActionBar(this.binding.mainToolbar);
                                                                                            ActionBar actionBar = this.getSupportActionBar();
                                                                                            if (actionBar != null) {
                                                                                                actionBar.setDisplayShowTitleEnabled(false);
                                                                                            }

                                                                                            // The callback is added once here; onResume later
                                                                                            // turns it on or off.
                                                                                            this.getOnBackPressedDispatcher().addCallback(this.notRootedObserver);
                                                                                            TextView sdCardText = this.binding.sdCardMessageText;
                                                                                            String sdCardMessage = this.getString(com.dorvivio.diskdiggerpro.R.string.sd_card_message);
                                                                                            // The SD-card message is HTML, and the
                                                                                            // LinkMovementMethod set on it next makes its links
                                                                                            // respond to taps.
                                                                                            sdCardText.setText(TextFormat.fromHtml(sdCardMessage));
                                                                                            LinkMovementMethod linkMovement = (LinkMovementMethod) LinkMovementMethod.getInstance();
                                                                                            this.binding.sdCardMessageText.setMovementMethod(linkMovement);
                                                                                            // INVISIBLE (4) keeps the panel's space; onFinished
                                                                                            // switches it to VISIBLE when no device is found.
                                                                                            this.binding.viewNotRooted.setVisibility(4);
                                                                                            TextView notRootedLabel = this.binding.notRootedText;
                                                                                            String notRootedMessage = this.getString(com.dorvivio.diskdiggerpro.R.string.str_notrooted);
                                                                                            notRootedLabel.setText(TextFormat.fromHtml(notRootedMessage));
                                                                                            this.binding.notRootedText.setMovementMethod(linkMovement);
                                                                                            // This call replaces the movement method set just
                                                                                            // before it, so notRootedText ends up with the
                                                                                            // LinkMovementHandler wrapping
                                                                                            // ActivityCallback(this, 1).
                                                                                            this.binding.notRootedText.setMovementMethod(new LinkMovementHandler(new ActivityCallback(this, 1)));
                                                                                            this.binding.txtSimplePhotoWhatsThis.setOnClickListener(new ActivityClickListener(this, 8));
                                                                                            this.binding.txtSimpleVideoWhatsThis.setOnClickListener(new ActivityClickListener(this, 9));
                                                                                            this.binding.txtSimpleOtherFilesWhatsThis.setOnClickListener(new ActivityClickListener(this, 10));
                                                                                            TextView licenseText = this.binding.txtReadLicense;
                                                                                            String readLicense = this.getString(com.dorvivio.diskdiggerpro.R.string.str_readlicense);
                                                                                            licenseText.setText(TextFormat.fromHtml(readLicense));
                                                                                            this.binding.txtReadLicense.setOnClickListener(new ActivityClickListener(this, 11));
                                                                                            int licenseVisibility;
                                                                                            // A missing preference reads as false, so the
                                                                                            // license link is VISIBLE (0) until the agreement
                                                                                            // flag is saved as true, and GONE (8) afterwards.
                                                                                            if (PreferenceManager.getDefaultSharedPreferences(AppState.get()).getBoolean("licenseAgreementAccepted", false)) {
                                                                                                licenseVisibility = 8;
                                                                                            } else {
                                                                                                licenseVisibility = 0;
                                                                                            }

                                                                                            this.binding.txtReadLicense.setVisibility(licenseVisibility);
                                                                                            // Links in the select-device text go through a
                                                                                            // LinkMovementHandler wrapping
                                                                                            // ActivityCallback(this, 2).
                                                                                            this.binding.txtScanDevice.setMovementMethod(new LinkMovementHandler(new ActivityCallback(this, 2)));
                                                                                            this.binding.progressBar.setVisibility(4);
                                                                                            this.binding.btnScanNoRoot.setOnClickListener(new ActivityClickListener(this, 2));
                                                                                            this.binding.btnScanVideoNoRoot.setOnClickListener(new ActivityClickListener(this, 3));
                                                                                            this.binding.btnScanOtherFilesNoRoot.setOnClickListener(new ActivityClickListener(this, 4));
                                                                                            this.binding.btnWipeFreeSpace.setOnClickListener(new ActivityClickListener(this, 5));
                                                                                            this.binding.needPermissionsButton.setOnClickListener(new ActivityClickListener(this, 7));
                                                                                            // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the
                                                                                            // soft keyboard stays hidden when this window gains
                                                                                            // focus.
                                                                                            this.getWindow().setSoftInputMode(3);
                                                                                            this.binding.rootView.setOnApplyWindowInsetsListener(new InsetsListener(this, 4));
                                                                                            if (!AppState.get().isPro) {
                                                                                                // Ads are created only when AppState reports the
                                                                                                // free version; the pro version skips this block.
                                                                                                AdView bannerAd = new BannerAdView(this);
                                                                                                bannerAd.setAdSize(AdSize.bannerSize);
                                                                                                bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                                                                                                // Index 0 puts the banner before any other child of
                                                                                                // the bottom container.
                                                                                                this.binding.bottomContentContainer.addView(bannerAd, 0);
                                                                                                AdRequest bannerRequest = new AdRequest(1);
                                                                                                bannerAd.loadAd(new AdRequestCallback(bannerRequest));
                                                                                                // A separate request object is built for the
                                                                                                // interstitial; InterstitialLoadCallback receives
                                                                                                // this activity.
                                                                                                AdRequest interstitialRequest = new AdRequest(1);
                                                                                                InterstitialLoader.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                                                                                                        new AdRequestCallback(interstitialRequest), new InterstitialLoadCallback(this, 1));
                                                                                                return;
                                                                                            }

                                                                                            return;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when one of the lookups above returned null; getResourceName turns
        // missingId into a readable resource name for the message.
        Errors.fail("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(com.dorvivio.diskdiggerpro.R.menu.menu_main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    /// Handles refresh, advanced options, license and about menu items.
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh reuses startScan, so it is ignored while a scan is already running.
        if (itemId == com.dorvivio.diskdiggerpro.R.id.menu_refresh) {
            this.startScan();
            return true;
        } else if (itemId == com.dorvivio.diskdiggerpro.R.id.menu_settings) {
            View optionsView = this.getLayoutInflater().inflate(com.dorvivio.diskdiggerpro.R.layout.dialog_advanced_options, null);
            // The fields are cast to EditText and held as TextView, which is enough for setText
            // and for handing them to the listener.
            TextView txtPartitionExclusions = (EditText) optionsView.findViewById(com.dorvivio.diskdiggerpro.R.id.txtPartitionExclusions);
            TextView txtStartPercentage = (EditText) optionsView.findViewById(com.dorvivio.diskdiggerpro.R.id.txtStartPercentage);
            Button btnDebugInfo = (Button) optionsView.findViewById(com.dorvivio.diskdiggerpro.R.id.btnDebugInfo);
            Button btnSingleFileBrowse = (Button) optionsView.findViewById(com.dorvivio.diskdiggerpro.R.id.btnSingleFileBrowse);
            btnDebugInfo.setOnClickListener(new ActivityClickListener(this, 0));
            // Both fields start from the current AppState values, with the start percentage turned
            // into text by String.valueOf.
            txtPartitionExclusions.setText(AppState.get().partitionExclusions);
            txtStartPercentage.setText(String.valueOf(AppState.get().startPercentage));
            btnSingleFileBrowse.setOnClickListener(new ActivityClickListener(this, 1));
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(com.dorvivio.diskdiggerpro.R.string.str_advanced_options);
            // Only the OK listener gets the two fields; if the dialog is dismissed any other way,
            // nothing reads the edited text.
            builder.setPositiveButton(com.dorvivio.diskdiggerpro.R.string.str_ok, new OptionsClickListener(0, txtStartPercentage, txtPartitionExclusions));
            builder.setView(optionsView);
            builder.show();
            return true;
        } else if (itemId == com.dorvivio.diskdiggerpro.R.id.menu_license) {
            ProFeatureHelper.showLicense(this, new ActivityAction(1, this));
            return true;
        } else if (itemId == com.dorvivio.diskdiggerpro.R.id.menu_about) {
            this.startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else {
            // Other items, such as the toolbar's home action, go to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        // Paired with the add in onResume, so this activity is in statusListeners only while it is
        // resumed.
        AppState.get().statusListeners.remove(this);
        super.onPause();
    }

    /// Registers for status updates, updates the permission prompt, and resumes a pending wipe or scan;
    /// otherwise refreshes the device list.
    @Override
    public final void onResume() {
        super.onResume();
        AppState.get().statusListeners.add(this);
        // This first value comes from the prompt's visibility before this resume updates it.
        boolean shouldShow = this.shouldShowRootWarning();
        BackCallback callback = this.notRootedObserver;
        callback.setEnabled(shouldShow);
        boolean needsPermission;
        // Environment.isExternalStorageManager exists only from API 30, so the version check must
        // come first. The prompt is needed only when AppState asks for storage-manager access and
        // it has not been granted.
        if (Build.VERSION.SDK_INT >= 30 && AppState.get().requiresStorageManager && !Environment.isExternalStorageManager()) {
            needsPermission = true;
        } else {
            needsPermission = false;
        }

        this.binding.needPermissionsContainer.setVisibility(needsPermission ? 0 : 8);
        // Evaluated again because shouldShowRootWarning reads the container's visibility, which
        // the line above may have just changed.
        callback.setEnabled(this.shouldShowRootWarning());
        // A wipe in progress takes priority over a pending scan; either redirect returns before
        // the device list is refreshed.
        if (AppState.get().wipeInProgress) {
            this.startActivity(new Intent(this, WipeActivity.class));
            return;
        }

        // A scan counts as pending if a task object exists or the started flag is set.
        if (AppState.get().scanTask != null || AppState.get().scanStarted) {
            this.startActivity(new Intent(this, DigDeeperActivity.class));
            return;
        }

        // Posting to the list view runs ActivityRunnable(this, 0) on the UI thread after the
        // current resume work, not inside onResume.
        this.binding.lstDevices.post(new ActivityRunnable(this, 0));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The shared progress value is set back to zero each time this screen starts.
        AppState.get().setProgress(0.0F);
    }
}
