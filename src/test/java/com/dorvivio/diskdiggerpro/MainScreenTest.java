/*
 * Robolectric tests for the main screen, from its start to its options, dialogs and links. start()
 * prepares the host with or without all-files access, builds the activity and waits for its device
 * scan to end. menu() likewise waits after each toolbar item, because refresh and other items can
 * start a scan. One test attaches a real loop device through host shell commands and changes the
 * static ScanThread.rootShell, so it must undo both in finally. Other tests check the options
 * dialog's stored values and checks on input, license acceptance, link handling, the permission
 * path and the free version.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.DeviceItem;
import unnamed.LinkMovementHandler;
import unnamed.ScanThread;

/** The main screen's jobs from the app's start: device list, options, license, links, free version. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @After
    public void stopWorkers() throws InterruptedException {
        // Stops worker threads after each test so that none outlives the test that started it.
        TestHost.stopWorkers();
    }

    /**
     * The activity under test, set by start() and read by the helpers.
     */
    private DiskDiggerActivity activity;

    private ActivityController<DiskDiggerActivity> start(boolean allFilesAccess) throws Exception {
        // Sets up the host with or without all-files access; the second test in the class, which
        // covers the permission button, depends on the no-access case.
        TestHost.prepare(allFilesAccess);
        ActivityController<DiskDiggerActivity> controller = Robolectric.buildActivity(DiskDiggerActivity.class).setup();
        activity = controller.get();
        // Waits until the scan started when the activity opens has ended, with a limit of 20000,
        // so device lists and dialogs are in their final state.
        TestHost.idleUntil(() -> !activity.scanning, 20000);
        return controller;
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(activity.binding.mainToolbar.getMenu().findItem(id));
        // Waits again because an item such as refresh starts a new scan.
        TestHost.idleUntil(() -> !activity.scanning, 20000);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button, then runs the main looper so any work the click handler posted
     * has finished.
     */
    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives each device row's title on its own line, so a check can match "name, size\n".
     */
    private String listed() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < activity.binding.lstDevices.getChildCount(); i++) {
            s.append(((TextView) activity.binding.lstDevices.getChildAt(i).findViewById(R.id.txtDevListItem)).getText()).append('\n');
        }
        return s.toString();
    }

    /**
     * Runs a host command with stderr merged into stdout, waits for it to exit and returns the
     * trimmed output.
     */
    private static String sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.waitFor();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /**
     * Depth-first search for the first EditText under v; the loop stops as soon as one is found,
     * and the result is null if there is none.
     */
    private static EditText edit(View v) {
        EditText found = v instanceof EditText ? (EditText) v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = edit(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /**
     * Finds the URLSpan whose URL matches href exactly and passes it to the view's
     * LinkMovementHandler, as a tap would, then runs the looper; if no such span exists it throws
     * AssertionError.
     */
    private static void clickLink(TextView view, String href) {
        for (URLSpan span : ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)) {
            if (span.getURL().equals(href)) {
                ((LinkMovementHandler) view.getMovementMethod()).onLinkClicked(span.getURL());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no link " + href);
    }

    @Test
    public void devicesAreListedThroughTheRootShellAndRefreshed() throws Exception {
        File image = File.createTempFile("disk", ".img");
        // Makes a 4 MiB file to serve as the disk image.
        sh("truncate", "-s", "4M", image.getPath());
        start(true);
        // losetup -f --show attaches the image to the first free loop device and prints that
        // device's path.
        String loop = sh("losetup", "-f", "--show", image.getPath());
        try {
            // The loop device is attached after the activity started, so it appears only after a
            // refresh.
            assertFalse(listed().contains(loop + ","));
            menu(R.id.menu_refresh);
            // The 4 MiB image is listed as "4.0 MB".
            assertTrue(listed(), listed().contains(loop + ", 4.0 MB"));
            // substring(5) drops the five characters of "/dev/", leaving only the device's own
            // name.
            assertTrue(app().debugInfo.contains(loop.substring(5)));

            // The false command exits with failure, so every root-shell call fails.
            ScanThread.rootShell = "false"; // the root shell refuses
            menu(R.id.menu_refresh);
            assertEquals(activity.getString(R.string.str_notrooted_device), message(dialog()));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("failed"));
            // The failure toast and the stored debug info must hold the same text.
            assertEquals(ShadowToast.getTextOfLatestToast(), app().debugInfo);
            assertEquals(View.VISIBLE, activity.binding.viewNotRooted.getVisibility());
            // When the root shell fails, no devices are listed.
            assertEquals("", listed());
        } finally {
            // Runs even when a check fails, restoring the static shell command and freeing the
            // loop device and image, so later tests see the normal state.
            ScanThread.rootShell = "su";
            sh("losetup", "-d", loop);
            image.delete();
        }
    }

    @Test
    public void advancedOptionsStoreDebugInfoAndSingleFileScan() throws Exception {
        start(true);
        // A preset value proves the options dialog is filled from the application fields.
        app().startPercentage = 5;
        menu(R.id.menu_settings);
        Dialog options = dialog();
        EditText percent = options.findViewById(R.id.txtStartPercentage);
        assertEquals("5", percent.getText().toString());
        ((EditText) options.findViewById(R.id.txtPartitionExclusions)).setText("mmcblk0rpmb");
        percent.setText("40");
        // OK is what stores the edited exclusions and percentage on the application.
        ok(options);
        assertEquals("mmcblk0rpmb", app().partitionExclusions);
        assertEquals(40, app().startPercentage);

        menu(R.id.menu_settings);
        options = dialog();
        options.findViewById(R.id.btnDebugInfo).performClick();
        // The debug-info button opens a dialog whose message contains the "major minor" heading.
        assertTrue(message(dialog()).contains("major minor"));
        options.findViewById(R.id.btnSingleFileBrowse).performClick();
        Dialog browse = dialog();
        // Types a path into the browse dialog; its EditText is found by searching the dialog's
        // view tree.
        edit(browse.getWindow().getDecorView()).setText("/sdcard/disk.img");
        ok(browse);
        // After the path is accepted, the file-types dialog comes next, and its OK starts the scan
        // screen with the path as the device extra.
        assertTrue(dialog().findViewById(R.id.file_types_list) != null);
        ok(dialog());
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(DigDeeperActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("/sdcard/disk.img", scan.getStringExtra("device"));
    }

    @Test
    public void licenseIsAcceptedOnceAndAboutOpens() throws Exception {
        start(true);
        menu(R.id.menu_license);
        assertEquals(activity.getString(R.string.str_license_text), message(dialog()));
        assertEquals(View.VISIBLE, activity.binding.txtReadLicense.getVisibility());
        activity.binding.txtReadLicense.performClick();
        ok(dialog());
        // Acceptance is stored in the default shared preferences, which is why a new activity also
        // hides the read-license link.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("licenseAgreementAccepted", false));
        assertEquals(View.GONE, activity.binding.txtReadLicense.getVisibility());
        DiskDiggerActivity again = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
        assertEquals(View.GONE, again.binding.txtReadLicense.getVisibility());

        menu(R.id.menu_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
        // The app name is the first child of the parent that holds the version view.
        View name = ((ViewGroup) screen.findViewById(R.id.about_version).getParent()).getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), ((TextView) name).getText().toString());
    }

    @Test
    public void linksPermissionButtonAndBack() throws Exception {
        // Opens without all-files access, so the permission container is expected to show.
        ActivityController<DiskDiggerActivity> controller = start(false);
        activity.binding.txtSimplePhotoWhatsThis.performClick();
        assertEquals(activity.getString(R.string.str_whats_this_photos), message(dialog()));
        activity.binding.txtSimpleVideoWhatsThis.performClick();
        assertEquals(activity.getString(R.string.str_whats_this_videos), message(dialog()));
        activity.binding.txtSimpleOtherFilesWhatsThis.performClick();
        assertEquals(activity.getString(R.string.str_whats_this_other), message(dialog()));
        // The advanced_options link opens the options dialog, and scan_photos starts a scan with
        // PHOTOS as the target category.
        clickLink(activity.binding.txtScanDevice, "advanced_options");
        assertTrue(dialog().findViewById(R.id.txtStartPercentage) != null);
        clickLink(activity.binding.notRootedText, "scan_photos");
        assertEquals(DigDeeperActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(unnamed.FileCategory.PHOTOS, app().scanTarget.category);

        assertEquals(View.VISIBLE, activity.binding.needPermissionsContainer.getVisibility());
        activity.binding.needPermissionsButton.performClick();
        // The permission button sends the user to the system screen that grants all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The not-rooted observer starts disabled, and is enabled only once a device has been
        // picked and the screen resumes.
        assertFalse(activity.notRootedObserver.isEnabled());
        activity.binding.lstDevices.getChildAt(0).performClick(); // a device, then OK: the scan opens
        ok(dialog());
        shadowOf(activity).getNextStartedActivity();
        controller.pause().resume(); // the user comes back
        assertTrue(activity.notRootedObserver.isEnabled());
        // Back clears the chosen device and disables the observer instead of finishing the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(null, activity.currentDevice);
        assertFalse(activity.notRootedObserver.isEnabled());
        assertFalse(activity.isFinishing());
        // Waits until the activity is no longer scanning before the test ends, so no scan runs
        // into the next test.
        TestHost.idleUntil(() -> !activity.scanning, 20000);
    }

    @Test
    public void freeVersionShowsBannerAndGetPro() throws Exception {
        start(true);
        // In the free version the first child of the bottom container is the banner, and a get-pro
        // dialog opens at start.
        TextView banner = (TextView) activity.binding.bottomContentContainer.getChildAt(0);
        assertEquals("BannerAdView", banner.getClass().getSimpleName());
        assertEquals("Ad", banner.getText().toString());
        assertEquals(activity.getString(R.string.str_getpro), message(dialog()));
        assertFalse(app().isPro);
    }

    @Test
    public void rulesExclusionsPercentageAndHints() throws Exception {
        start(true);
        String first = ((DeviceItem) activity.devices.get(0)).device;
        // Exclusions match the last path segment of the device, and the list is comma separated,
        // so "none, " leaves the first device out of the list after refresh.
        app().partitionExclusions = "none, " + first.substring(first.lastIndexOf('/') + 1);
        menu(R.id.menu_refresh);
        assertFalse(listed().contains(first + ","));

        // Empty, non-numeric, 101 and -1 are all refused: the preset 7 stays, and the
        // bad-percentage toast shows.
        for (String bad : new String[] {"", "abc", "101", "-1"}) {
            app().startPercentage = 7;
            menu(R.id.menu_settings);
            ((EditText) dialog().findViewById(R.id.txtStartPercentage)).setText(bad);
            ok(dialog());
            assertEquals(bad, 7, app().startPercentage);
            assertEquals(activity.getString(R.string.str_bad_percentage), ShadowToast.getTextOfLatestToast());
        }

        // Names that show mmcblk1 with media_rw, dm-0 with /data, and sda with a usbdrive mount
        // get the external, internal and USB hints; /dev/vdb gets no hint.
        String[] names = {"/dev/block/mmcblk1p1 (/mnt/media_rw/AB12)", "/dev/block/dm-0 (/data)", "/dev/sda1 (/mnt/usbdrive)", "/dev/vdb"};
        int[] hints = {R.string.str_probably_external, R.string.str_probably_internal, R.string.str_probably_usb, 0};
        activity.devices.clear();
        for (String name : names) {
            DeviceItem item = new DeviceItem();
            item.name = name;
            // 2048 bytes is exactly 2 KB, so each row should read ", 2.0 KB".
            item.size = 2048;
            activity.devices.add(item);
        }
        // The old rows are removed first so that row i matches names[i] after populateDeviceList.
        activity.binding.lstDevices.removeAllViews();
        activity.populateDeviceList();
        for (int i = 0; i < names.length; i++) {
            TextView hint = activity.binding.lstDevices.getChildAt(i).findViewById(R.id.txtDevListSubtitle);
            assertTrue(listed().contains(names[i] + ", 2.0 KB\n"));
            // Without a hint the subtitle is hidden and empty.
            assertEquals(hints[i] == 0 ? View.GONE : View.VISIBLE, hint.getVisibility());
            assertEquals(hints[i] == 0 ? "" : activity.getString(hints[i]), hint.getText().toString());
        }
    }

    /**
     * The application singleton that holds the options and flags the tests read and set.
     */
    private static DiskDiggerApplication app() {
        return DiskDiggerApplication.instance;
    }
}
