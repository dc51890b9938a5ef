/*
 * Drives the app's main screen under Robolectric with native graphics. Each test plants small
 * sample files in external storage or in a 2 MB disk image, starts a scan from a main-screen
 * button or from the file types dialog, and runs the main looper until the results screen shows
 * its scan-finished dialog. It then compares a sorted "name-or-offset TYPE size" listing of
 * AppState's found files with what was planted. The `expected` field is filled by diskImage and
 * read only after the scan. Further tests check tab titles, start percentage, scan limit, unticked
 * types and pausing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerActivity;
import com.dorvivio.diskdiggerpro.R;
import com.dorvivio.diskdiggerpro.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The scans started from the main screen: basic scans of storage, device scans of a disk image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * A one-pixel GIF; its 35 bytes are the size the scans must report for it.
     */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, -1, -1, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    /**
     * Built in setUp and shared by every test; its `scanning` flag tells when the device listing
     * has settled.
     */
    DiskDiggerActivity main;
    /**
     * Set by scan(), or directly in pauseAndResume, which must hold a lock while building it.
     */
    DigDeeperActivity results;
    String expected;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(true);
        main = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
        // Tests begin only after the main screen's own work is done, so a click never races with
        // it.
        TestHost.idleUntil(() -> !main.scanning, 20000);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stops the worker threads, so a scan started by one test does not keep running into the
        // next.
        TestHost.stopWorkers();
    }

    /**
     * A solid colour gives the same bytes on every call, so planted and expected sizes match; the
     * 48-pixel width is checked again on the thumbnail.
     */
    static byte[] image(Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(format, 90, o);
        return o.toByteArray();
    }

    /** ftyp + moov + mdat: 148 bytes. */
    static byte[] mp4() {
        // Box sizes add up to 148: ftyp 24 (size, type, major brand, minor version, one compatible
        // brand), moov 16 holding an 8-byte "free" box, and mdat 108 whose 100 payload bytes stay
        // zero from allocate.
        return ByteBuffer.allocate(148).putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes())
                .putInt(16).put("moov".getBytes()).putInt(8).put("free".getBytes()).putInt(108).put("mdat".getBytes()).array();
    }

    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, keeping the archive small and its size
                // fixed for a given list of names.
                z.write(name.getBytes());
            }
        }
        return o.toByteArray();
    }

    static void put(String name, byte[] data) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // Creates folders such as DCIM or Pictures, since Files.write does not create parents.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** "name-or-offset TYPE size" of each found file, sorted. */
    static String found() {
        ArrayList<String> out = new ArrayList<>();
        for (FileEntry e : AppState.get().foundFiles) { // read once the scan is over
            // Files scanned from storage have a path and are listed by name; files carved from a
            // device are listed by byte offset, e.g. "524288 PNG 155". Sorting removes any
            // dependence on the order of discovery.
            out.add((e.path != null ? e.name : "" + e.offset) + " " + e.fileType.name + " " + e.size);
        }
        Collections.sort(out);
        return String.join(", ", out);
    }

    /** The results screen from the main screen's intent, until the scan-finished dialog; its message. */
    String scan(int count) throws Exception {
        // Remembering the current dialog lets the wait tell a new scan-finished dialog from one
        // already showing.
        Dialog before = ShadowDialog.getLatestDialog();
        results = Robolectric.buildActivity(DigDeeperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Both conditions must hold: the dialog alone can appear before the list adapter has
        // caught up. Device scans pass 0 because their first tab shows nothing.
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && results.fileListAdapter.getItemCount() == count, 30000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A main screen button, then the results: files-found text and scan-finished dialog for count files. */
    void basicScan(int button, int count) throws Exception {
        main.findViewById(button).performClick();
        String message = scan(count);
        // Tags are stripped because the text view shows the string as rendered text, without its
        // markup.
        assertEquals(results.getString(R.string.str_files_found, "" + count).replaceAll("<[^>]*>", ""),
                results.binding.txtFilesFound.getText().toString());
        // A count of 1 takes the singular message, any other count the plural with the number
        // filled in.
        assertEquals(count == 1 ? results.getString(R.string.str_files_finished_singular)
                : results.getString(R.string.str_files_finished_plural, "" + count), message);
    }

    @Test
    public void photoScanFindsPicturesButNotText() throws Exception {
        byte[] jpg = image(JPEG);
        byte[] png = image(PNG);
        put("DCIM/a.jpg", jpg);
        put("Pictures/b.png", png);
        put("c.gif", GIF);
        put("notes.txt", "not a picture".getBytes());
        // Three of the four files are pictures; the text file must not be counted.
        basicScan(R.id.btnScanNoRoot, 3);
        assertEquals("a.jpg JPEG " + jpg.length + ", b.png PNG " + png.length + ", c.gif GIF " + GIF.length, found());
        // The grid's items ask for thumbnails; the results ScanThread decodes them into the cache.
        FileEntry pngEntry = results.visibleFiles.stream().filter(e -> e.name.equals("b.png")).findFirst().get();
        ThumbnailLruCache cache = (ThumbnailLruCache) results.thumbnailCache.cache;
        // The cache is filled asynchronously, so the test waits for this entry before reading it.
        TestHost.idleUntil(() -> cache.get(pngEntry) != null, 10000);
        assertEquals(48, cache.get(pngEntry).getWidth());
    }

    @Test
    public void videoScanFindsMp4() throws Exception {
        put("Movies/clip.mp4", mp4());
        put("DCIM/a.png", image(PNG));
        // The PNG in DCIM is ignored by the video scan, so only the clip counts.
        basicScan(R.id.btnScanVideoNoRoot, 1);
        assertEquals("clip.mp4 MP4 148", found());
    }

    @Test
    public void otherFilesScanFindsZipAndDocx() throws Exception {
        byte[] zip = zip("a.txt", "b/c.txt");
        byte[] docx = zip("[Content_Types].xml", "word/document.xml");
        put("Download/a.zip", zip);
        put("Documents/report.docx", docx);
        put("DCIM/a.jpg", image(JPEG));
        // The JPEG is not counted by the other-files scan, leaving the zip and the docx.
        basicScan(R.id.btnScanOtherFilesNoRoot, 2);
        assertEquals("a.zip ZIP " + zip.length + ", report.docx DOCX " + docx.length, found());
    }

    /** A 2 MB disk image: random bytes, the samples at sector-aligned offsets; expected: its found(). */
    File diskImage() throws Exception {
        File file = File.createTempFile("disk", ".img");
        file.deleteOnExit();
        // 2 << 20 is 2,097,152 bytes.
        byte[] data = new byte[2 << 20];
        new Random(11).nextBytes(data);
        Object[] samples = {"JPEG", image(JPEG), "PNG", image(PNG),
                "GIF", GIF, "MP4", mp4(), "ZIP", zip("a.txt"), "DOCX", zip("[Content_Types].xml", "word/document.xml")};
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < samples.length; i += 2) {
            byte[] s = (byte[]) samples[i + 1];
            // Samples sit 262,144 bytes apart: JPEG at 262144, PNG 524288, GIF 786432, MP4
            // 1048576, ZIP 1310720, DOCX 1572864; each is a multiple of 512.
            int offset = (i / 2 + 1) << 18;
            System.arraycopy(s, 0, data, offset, s.length);
            out.add(offset + " " + samples[i] + " " + s.length);
        }
        Files.write(file.toPath(), data);
        // Sorted as strings, like found(), so "1048576 MP4" comes before "262144 JPEG".
        Collections.sort(out);
        expected = String.join(", ", out);
        return file;
    }

    /** A single file scanned like a device: the file types dialog for it. */
    void chooseFile(File img) {
        main.currentDevice = new DeviceSelection(img.getPath(), "");
        main.showFileTypesDialog("", "");
    }

    /** OK in the file types dialog the main screen opened. */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as starting the results activity, before the caller
        // reads its intent.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String tabs() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < results.binding.tabLayout.getTabCount(); i++) {
            // Every title is followed by ';', so a check like contains(";ORF;JPEG (1);") also
            // proves which tabs are neighbours.
            titles.append(results.binding.tabLayout.getTabAt(i).getText()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void deviceScanOfImageFileFindsFilesAtTheirOffsets() throws Exception {
        chooseFile(diskImage());
        ok();
        scan(0);
        assertEquals(expected, found());
        // There is one tab per file type, whether or not anything of that type was found.
        assertEquals(AppState.get().fileTypes.size(), results.binding.tabLayout.getTabCount());
        // Types with finds carry their count in parentheses; the others show the bare name.
        assertTrue(tabs(), tabs().startsWith("TIFF;CR2;") && tabs().contains(";ORF;JPEG (1);PNG (1);GIF (1);MP4 (1);3GP;")
                && tabs().contains(";ZIP (1);DOCX (1);XLSX;"));
        // The first tab (TIFF) shows none of them; the JPEG tab (the 9th) its one.
        results.binding.tabLayout.selectTab(results.binding.tabLayout.getTabAt(8));
        assertEquals(1, results.fileListAdapter.getItemCount());
        results.updateScanControls(); // as on resume: the other tabs' files are not hidden by filters
        // The total counts files on every tab, not only those on the selected one.
        assertEquals("Files found: 6", results.binding.txtFilesFound.getText().toString());
    }

    @Test
    public void deviceScanOfLoopDeviceFromTheDeviceList() throws Exception {
        // Needs root; losetup prints the new loop device's path, and trim drops the trailing
        // newline.
        String loop = ScanThread.runAsRoot("losetup -f --show " + diskImage().getPath()).trim();
        try {
            main.onOptionsItemSelected(main.binding.mainToolbar.getMenu().findItem(R.id.menu_refresh));
            TestHost.idleUntil(() -> !main.scanning, 20000);
            for (int i = 0; i < main.binding.lstDevices.getChildCount(); i++) {
                View item = main.binding.lstDevices.getChildAt(i);
                // Device list rows begin with the device path followed by a comma, so the loop
                // device's own row is matched.
                if (((TextView) item.findViewById(R.id.txtDevListItem)).getText().toString().startsWith(loop + ",")) {
                    item.performClick();
                }
            }
            ok();
            scan(0);
            assertEquals(loop, results.getIntent().getStringExtra("device"));
            assertEquals(expected, found());
        } finally {
            // The scan is stopped before the loop device is detached, even when an assertion
            // fails.
            AppState.get().stopScan();
            ScanThread.runAsRoot("losetup -d " + loop);
        }
    }

    @Test
    public void deviceScanRules() throws Exception {
        // 25% of 2 MB is 524288, so the JPEG at 262144 is skipped; with GIF unticked, the limit of
        // 3 keeps PNG, MP4 and ZIP, and the DOCX at 1572864 is never reached.
        AppState.get().startPercentage = 25;
        AppState.get().scanLimit = 3;
        chooseFile(diskImage());
        // Untick GIF.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.file_types_list);
        list.measure(1000, 99999); // tall enough for every type: no scrolling
        list.layout(0, 0, 1000, 99999);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox check = list.getChildAt(i).findViewById(R.id.item_file_type_check);
            // The trailing space makes the prefix match only the label whose name is GIF.
            if (check.getText().toString().startsWith("GIF ")) {
                check.performClick();
            }
        }
        ok();
        scan(0);
        // From 25% on, without GIF, the first three.
        assertEquals("1048576 MP4 148, 1310720 ZIP 131, 524288 PNG 155", found());
        // JPEG shows no count because it lay before the start point; PNG sits next to MP4 because
        // the unticked GIF gets no tab.
        assertTrue(tabs(), tabs().contains(";JPEG;PNG (1);MP4 (1);"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        chooseFile(diskImage());
        ok();
        MenuItem pause;
        // The scan reads each sector under the scratch lock: held here, the user's pause comes first.
        synchronized (PreviewHandler.scratch) {
            results = Robolectric.buildActivity(DigDeeperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            pause = results.binding.mainToolbar.getMenu().findItem(R.id.menu_pause);
            // Selected while the lock is held, so the pause is requested before the scan has read
            // anything.
            results.onOptionsItemSelected(pause);
        }
        assertTrue(AppState.get().isPaused());
        Thread.sleep(300);
        idle();
        String progress = results.binding.txtScanProgress.getText().toString();
        Thread.sleep(700);
        idle();
        // The progress text is the same 700 ms later, showing that the paused scan has not
        // advanced.
        assertEquals(progress, results.binding.txtScanProgress.getText().toString());
        assertEquals(0, AppState.get().foundFiles.size());
        assertFalse(AppState.get().scanCompleted);
        // Selecting the same item again resumes the scan, which then runs to completion.
        results.onOptionsItemSelected(pause);
        TestHost.idleUntil(() -> AppState.get().scanCompleted, 30000);
        assertEquals(expected, found());
    }
}
