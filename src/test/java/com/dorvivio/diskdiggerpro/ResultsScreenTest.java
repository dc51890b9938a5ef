/*
 * These tests drive the results screen (DigDeeperActivity) after real scans of files written to
 * shadow external storage or to a disk image. They cover pausing and resuming, sorting, selection,
 * size, date and name filters, the folder filter, help tips, the per-item menu, exiting, memory
 * trimming, recovery into the Recovered folder and the boundary rules of the filters. setUp
 * prepares the host, opens the main screen and waits until it stops scanning. The helpers put and
 * png make the files, scan taps a main-screen button and builds the results activity it started,
 * and menu routes a toolbar item through onOptionsItemSelected. Each scan call replaces res and b,
 * so they always refer to the latest results screen.
 */
package com.dorvivio.diskdiggerpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import unnamed.*;

/** Results screen actions after a real scan of made files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsScreenTest {
    /**
     * Stops the scan and monitor threads so that none of them posts into the next test.
     */
    @After
    public void stopWorkers() throws InterruptedException {
        TestHost.stopWorkers();
    }

    DiskDiggerActivity main;
    DigDeeperActivity res;
    ActivityDigDeeperBinding b;
    DiskDiggerApplication app;
    File ext;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(true);
        main = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
        // The main screen's own scanning must finish before its buttons are tapped.
        TestHost.idleUntil(() -> !main.scanning, 20000);
        app = AppState.get();
        ext = Environment.getExternalStorageDirectory();
        // This static field outlives a single test; clearing it means tip() sees only tooltips
        // shown in the current test.
        TooltipHelper.shown = null;
    }

    byte[] png(int side) {
        // The pixels are random ints seeded by the side length, so the same side gives identical
        // bytes on every call; assertSaved relies on this by comparing saved files with a fresh
        // png(20).
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Random pixels barely compress, so the file size grows with the side: png(8) is smaller
        // than png(24), which is smaller than png(40).
        Bitmap.createBitmap(new Random(side).ints(side * side).toArray(), side, side, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    File put(String name, byte[] data, long date) throws Exception {
        File f = new File(ext, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // A date of 0 sets the modification time to the epoch.
        f.setLastModified(date);
        return f;
    }

    /** DCIM: a, b; Pictures: c (a < c < b), dated 1970; then the photo scan. */
    void photos(int count) throws Exception {
        put("DCIM/a.png", png(8), 0);
        put("DCIM/b.png", png(40), 0);
        put("Pictures/c.png", png(24), 0);
        // The three files differ only in side length (8, 40 and 24), which gives the size sort a
        // known order.
        scan(R.id.btnScanNoRoot, count);
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    String text(Object v) {
        // The argument may be a dialog, in which case its standard message view is read, or a
        // TextView that is read directly.
        return "" + ((TextView) (v instanceof Dialog ? ((Dialog) v).findViewById(android.R.id.message) : v)).getText();
    }

    void click(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Taps button (0: none), opens the screen it started; count >= 0: waits for the scan. */
    void scan(int button, int count) throws Exception {
        // The wait below needs a dialog newer than this one, so a dialog left from earlier cannot
        // end it early.
        Dialog before = dialog();
        if (button != 0) {
            main.findViewById(button).performClick();
        }
        // With button 0 the intent must already have been started by an earlier action, as the
        // file-types dialog does in recoverFromDevice.
        res = Robolectric.buildActivity(DigDeeperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        b = res.binding;
        // A negative count skips the wait; menuActions uses this while it holds the scan.
        if (count >= 0) {
            TestHost.idleUntil(() -> dialog() != before && res.visibleFiles.size() == count, 30000);
        }
    }

    void menu(int id) {
        res.onOptionsItemSelected(b.mainToolbar.getMenu().findItem(id));
        idle();
    }

    String names(List<FileEntry> files) {
        // Joins the names with single spaces; get() throws on an empty list, so every caller
        // expects at least one file.
        return files.stream().map(e -> e.name).reduce((x, y) -> x + " " + y).get();
    }

    void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), shadowOf(res).getNextStartedActivity().getComponent().getClassName());
    }

    void assertSaved(int count, byte[] bytes, String name) throws Exception {
        // The toast shows the number of files and the Recovered folder.
        assertEquals(res.getString(R.string.str_recover_done, count, ext + "/Recovered"), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(new File(ext, "Recovered/" + name).toPath()));
    }

    @Test
    public void menuActions() throws Exception {
        // While the test holds this lock, the scan thread blocks when it reaches addFound, so it
        // stops at its first find while pause is pressed.
        synchronized (app.foundFiles) { // holds the scan at its first find
            photos(-1);
            // Polls the scan thread's stack until it is inside addFound, which shows it is blocked
            // on the lock.
            TestHost.idleUntil(() -> Arrays.toString(app.scanThread.getStackTrace()).contains("addFound"), 9000);
            assertFalse(b.cleanupButton.isEnabled());
            menu(R.id.menu_pause);
        }
        // After the lock is released, the scan thread is given time to finish its pending add and
        // reach the pause.
        Thread.sleep(500);
        idle();
        // Only one file found means the pause took effect before the second file.
        assertEquals(1, app.foundFiles.size());
        assertEquals(res.getString(R.string.str_paused), text(b.txtScanProgress));
        MenuItem pause = b.mainToolbar.getMenu().findItem(R.id.menu_pause);
        assertEquals(R.drawable.ic_play_circle_outline_white_24dp, shadowOf(pause.getIcon()).getCreatedFromResId());
        assertTrue(b.cleanupButton.isEnabled());
        // The same item now resumes the scan, which then finds all three files.
        menu(R.id.menu_pause);
        TestHost.idleUntil(() -> dialog() != null && res.visibleFiles.size() == 3, 30000);

        menu(R.id.menu_sort_size);
        // Largest first: b (40 px), then c (24 px), then a (8 px).
        assertEquals("b.png c.png a.png", names(res.visibleFiles));
        app.sizeFilterEnabled = true;
        // A size equal to the minimum counts as too small, as filterRules also checks.
        app.minFileSize = app.foundFiles.get(2).size; // hides a.png
        res.refreshFileList(false);
        menu(R.id.menu_select_all);
        // Select all selects only the visible files, so the hidden a.png is not counted.
        assertEquals(2, app.foundFiles.stream().filter(e -> e.selected).count());
        app.foundFiles.get(2).selected = true;
        menu(R.id.menu_unselect_all);
        // Unselect all clears only the visible files, so the a.png selected by hand stays
        // selected.
        assertEquals(1, app.foundFiles.stream().filter(e -> e.selected).count()); // a.png
        menu(R.id.menu_delete);
        // With a file still selected, delete shows the hint dialog.
        assertEquals(res.getString(R.string.delete_items_hint), text(dialog()));
        menu(R.id.menu_about);
        assertStarted(AboutActivity.class);
    }

    @Test
    public void optionsFiltersAndShowAll() throws Exception {
        // A 12-byte RIFF header whose size field of 4 covers only the WAVE tag.
        put("report.wav", "RIFF\4\0\0\0WAVE".getBytes(), 0);
        put("notes.wav", "RIFF\4\0\0\0WAVE".getBytes(), 0);
        scan(R.id.btnScanOtherFilesNoRoot, 2);
        menu(R.id.menu_settings);
        Dialog d = dialog();
        d.findViewById(R.id.options_min_size_enabled).performClick();
        ((EditText) d.findViewById(R.id.options_min_size)).setText("10");
        d.findViewById(R.id.options_date_to_enabled).performClick();
        ((EditText) d.findViewById(R.id.options_date_to)).setText("2031-02-03");
        ((EditText) d.findViewById(R.id.options_name)).setText("report"); // shown for other files
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.sizeFilterEnabled && app.dateToEnabled && !app.dateFromEnabled && app.minFileSize == 10);
        // Both files are 12 bytes, above the 10-byte minimum, so only the name filter separates
        // them.
        assertEquals("report.wav", names(res.visibleFiles));
        assertEquals("Files found: 1 (1 more hidden by filters; show all)", text(b.txtFilesFound));
        ((LinkMovementHandler) b.txtFilesFound.getMovementMethod()).onLinkClicked("show_all");
        assertFalse(app.sizeFilterEnabled || app.dateToEnabled || app.nameFilter.length() > 0);
        assertEquals("Files found: 2", text(b.txtFilesFound));
    }

    @Test
    public void pathFilter() throws Exception {
        photos(3);
        String dir = ext + "/Pictures";
        for (int pick : new int[] {2, 0}) { // Pictures, then All folders
            menu(R.id.menu_filter);
            ListView list = ((AlertDialog) dialog()).getListView();
            // Entry 2 is the Pictures folder, which holds only c.png.
            assertEquals(dir + " (1)", list.getAdapter().getItem(2));
            // Picks position 2 (one file, with the status line shown), then 0 (all three files,
            // with the status line hidden).
            list.performItemClick(null, pick, pick);
            idle();
            assertEquals(pick == 2 ? 1 : 3, res.visibleFiles.size());
            String status = b.pathFilterStatus.isShown() ? text(b.pathFilterStatus) : "";
            assertEquals(pick == 2 ? res.getString(R.string.path_filter_status, dir) : "", status);
        }
    }

    String tip() {
        // The tip's text is the first child of the popup's content view.
        return text(((ViewGroup) TooltipHelper.shown.getContentView()).getChildAt(0));
    }

    @Test
    @Config(qualifiers = "w900dp-h1200dp") // room for Options in the toolbar
    public void helpAndItemActions() throws Exception {
        photos(3);
        // Advancing five seconds runs the first tip, which is posted after a delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); // the automatic first tip
        String seen = tip();
        for (int i = 0; i < 6; i++) { // step 1 (pause) is hidden after the scan
            menu(R.id.menu_help);
            seen += "," + tip();
        }
        // Six presses walk through the remaining steps and wrap back round to Recover.
        assertEquals("Recover,Options,More,File actions,Clean up,Filter by folder,Recover", seen);

        b.fileListView.getChildAt(0).findViewById(R.id.item_file_overflow).performClick();
        Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu(); // 1: recover this file, 2: details
        FileEntry e = res.visibleFiles.get(0);
        items.performIdentifierAction(2, 0);
        assertTrue(text(dialog()).startsWith("Name: " + e.name + "\n"));
        items.performIdentifierAction(1, 0);
        // Recover this file writes an exact copy under the file's own name.
        assertSaved(1, Files.readAllBytes(new File(e.path).toPath()), e.name);
    }

    @Test
    public void exitAndTrimMemory() throws Exception {
        photos(3);
        // The ad is captured first, because leaving the screen clears the field.
        InterstitialAd ad = res.interstitialAd;
        res.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(ad.shown);
        assertNull(res.interstitialAd); // shown once
        Dialog confirm = dialog();
        assertEquals(res.getString(R.string.str_confirmexit), text(confirm));
        // The negative button keeps the screen open, so the cache can still be tested.
        click(AlertDialog.BUTTON_NEGATIVE);

        ThumbnailLruCache cache = (ThumbnailLruCache) res.thumbnailCache.cache;
        // Waits until every visible file has a thumbnail, then empties the cache.
        TestHost.idleUntil(() -> res.visibleFiles.stream().allMatch(e -> cache.get(e) != null), 9000);
        cache.evictAll();
        String sizes = "";
        // Each 64x64 ARGB bitmap is 64*64*4 = 16384 bytes, and four of them reach size 64. Tracing
        // the levels gives: 0 keeps 64, RUNNING_LOW (10) keeps 64, RUNNING_CRITICAL (15) halves it
        // to 32, BACKGROUND (40) to 16, MODERATE (60) empties it, the last 0 refills it to 64, and
        // onLowMemory empties it again.
        for (int level : new int[] {0, 10, 15, 40, 60, 0}) { // 0: after filling with 4 x 16 KB
            // Refills only at level 0, and only up to a size of 64.
            while (level == 0 && cache.size() < 64) {
                cache.put(new FileEntry(), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
            }
            res.onTrimMemory(level);
            sizes += cache.size() + ",";
        }
        res.onLowMemory();
        assertEquals("64,64,32,16,0,64,0", sizes + cache.size());
        res.getOnBackPressedDispatcher().onBackPressed();
        // Back creates a new confirmation dialog rather than reusing the earlier one.
        assertNotSame(confirm, dialog());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(res.isFinishing());
        // After confirming, the app state no longer marks a scan as started.
        assertFalse(app.scanStarted);
        put("DCIM/d.png", png(12), 0); // a scan started after leaving runs anew
        // A later scan finds all four files, not the three left from before.
        scan(R.id.btnScanNoRoot, 4);
    }

    @Test
    public void recoverAndCleanUp() throws Exception {
        // A file with no extension is recovered with the .png extension added.
        put("Pictures/photo", png(20), 0); // saved as photo.png
        put("Pictures/sub/a.png", png(30), 0); // the same name as DCIM/a.png: both are kept
        photos(5);
        b.recoverButton.performClick();
        // Recover with nothing selected only shows a toast.
        assertEquals(res.getString(R.string.str_recover_none_selected), ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_select_all);
        b.recoverButton.performClick();
        assertSaved(5, png(20), "photo.png");
        long first = new File(ext, "Recovered/a.png").length(), second = new File(ext, "Recovered/1_a.png").length();
        // Two files with the same name are saved as a.png and 1_a.png. Their sizes add up to both
        // sources and differ from each other, so neither overwrote the other; which one gets the
        // prefix is not checked.
        assertEquals(png(8).length + png(30).length, first + second);
        assertNotEquals(first, second);
        b.cleanupButton.performClick();
        assertStarted(CleanUpActivity.class);
    }

    @Test
    public void recoverFromDevice() throws Exception {
        // 64 sectors of 512 bytes (32768 bytes), with the PNG placed at byte 4096.
        byte[] disk = new byte[64 * 512];
        System.arraycopy(png(20), 0, disk, 4096, png(20).length);
        // The image is set as the device directly, without a device picker.
        main.currentDevice = new DeviceSelection(put("disk.img", disk, 0).getPath(), "");
        main.showFileTypesDialog("", "");
        // Confirming the file-types dialog starts the device scan that scan(0, 0) then opens.
        click(AlertDialog.BUTTON_POSITIVE);
        scan(0, 0); // the first tab (TIFF) is empty
        b.tabLayout.selectTab(b.tabLayout.getTabAt(9)); // PNG
        menu(R.id.menu_select_all);
        b.recoverButton.performClick();
        // The name is the type and the byte offset, padded to 10 digits: 4096 becomes 0000004096.
        assertSaved(1, png(20), "PNG_0000004096.png");
    }

    @Test
    public void filterRules() throws Exception {
        // The window runs from "from" to ten days later; each file below sits just inside or just
        // outside one of its edges.
        long day = 86400000L, from = 1700000000000L, to = from + 10 * day;
        // IFD0: width, a 1000-byte preview at 50; no date
        byte[] tif = Arrays.copyOf(HexFormat.of().parseHex("49492a0008000000030000010300010000001000000001020400010000003200"
                + "00000202040001000000e8030000"), 1050);
        put("from_edge.tif", tif, from - day); // "from" is widened by a day
        put("too_old.tif", tif, from - day - 1000);
        put("to_edge.tif", tif, to); // "to" is exclusive
        put("last.tif", tif, to - 1000);
        // 7 files: the four TIFFs and the three PNGs.
        photos(7); // PNG has no date: never date-filtered
        app.sizeFilterEnabled = app.dateFromEnabled = app.dateToEnabled = true;
        app.minFileSize = png(8).length; // a.png: equal to the minimum is dropped
        app.dateFrom = from;
        app.dateTo = to;
        app.nameFilter = "zzz"; // only for other files
        // Rebuilds the list with the changed filters.
        res.refreshFileList(false);
        // Sorting by name makes the expected string independent of the scan order.
        res.visibleFiles.sort(Comparator.comparing(e -> e.name));
        assertEquals("b.png c.png from_edge.tif last.tif", names(res.visibleFiles));
    }
}
