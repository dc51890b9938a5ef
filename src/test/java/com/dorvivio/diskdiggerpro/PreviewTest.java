/*
 * These Robolectric tests write real PNG files, or a disk image holding a ZIP, into the shadow
 * storage and run a scan through the activities. They then tap a found item in the results grid
 * and check the preview pane: its info text, the bitmap left in PreviewHandler.cache and a pixel
 * drawn from the image view. basicScan creates the files and returns the results screen once the
 * scan has finished. laidOut sizes the grid so that it has child rows to click, and tapFoundFile
 * clicks one row and waits for its info to appear. slid advances the main looper before it reads
 * whether the preview container is shown.
 */
package com.dorvivio.diskdiggerpro;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AppState;
import unnamed.FileType;
import unnamed.PreviewHandler;

/** The preview pane after real scans: a tap shows a file; close and back hide it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    /**
     * Scan and list-monitor threads left by one test would otherwise keep posting to the main
     * looper during the next test.
     */
    @After
    public void stopWorkers() throws InterruptedException {
        TestHost.stopWorkers();
    }


    /** Red 40x30 PNGs (1600x1200 for a "big" name) made in storage, then a basic photo scan from the main screen. */
    static DigDeeperActivity basicScan(String... paths) throws Exception {
        // Access is set up before the main screen is built, so it is already granted when that
        // screen starts.
        TestHost.prepare(true);
        // One 40x30 red bitmap is reused for every path; it is scaled only for "big" names.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        for (String path : paths) {
            File file = new File(Environment.getExternalStorageDirectory(), path);
            // Folders such as DCIM are created first, because FileOutputStream throws
            // FileNotFoundException when the parent directory is missing.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // For example, "DCIM/big.png" gets a 1600x1200 copy with filtering off, while
                // "DCIM/red.png" keeps 40x30.
                Bitmap picture = path.contains("big") ? Bitmap.createScaledBitmap(red, 1600, 1200, false) : red;
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        DiskDiggerActivity main = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
        // The click only records an intent, and Robolectric does not launch activities on its own,
        // so the next line builds the results screen from that recorded intent.
        main.binding.btnScanNoRoot.performClick();
        DigDeeperActivity results = Robolectric.buildActivity(DigDeeperActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls for up to 20 s until every written file has been found and the scan reports that
        // it is complete.
        TestHost.idleUntil(() -> AppState.get().foundFiles.size() == paths.length && AppState.get().scanCompleted, 20000);
        return results;
    }

    static RecyclerView laidOut(RecyclerView grid) {
        // RecyclerView creates its child rows only during layout, so without this exact 480x800
        // pass getChildAt would return null.
        grid.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    /** Taps the one found file; the info text of its preview. */
    private static String tapFoundFile(DigDeeperActivity activity) throws Exception {
        // Waits until exactly one file is listed, so child 0 is that file.
        TestHost.idleUntil(() -> activity.visibleFiles.size() == 1 && AppState.get().scanCompleted, 20000);
        laidOut(activity.binding.fileListView).getChildAt(0).performClick();
        View info = activity.findViewById(R.id.info_text);
        // The preview loads off the main thread, so the test polls until the info text becomes
        // visible.
        TestHost.idleUntil(() -> info.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, slid(activity));
        return text(info);
    }

    private static int slid(DigDeeperActivity activity) {
        // Advances the paused looper clock by two seconds and runs the messages due in that time,
        // so the container's visibility is read after any delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity.findViewById(R.id.preview_fragment_container).getVisibility();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int centerPixel(DigDeeperActivity activity) {
        View image = activity.findViewById(R.id.preview_image);
        // The view is given a fixed 100x100 box, so that pixel (50, 50) is its centre; NATIVE
        // graphics mode makes draw() paint real pixels.
        image.layout(0, 0, 100, 100);
        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shot));
        return shot.getPixel(50, 50);
    }

    @Test
    public void tappedPngFromBasicScanShowsPictureAndInfo() throws Exception {
        DigDeeperActivity activity = basicScan("DCIM/red.png");
        // The size is any number of digits, but the dimensions must match the 40x30 bitmap that
        // was written.
        assertTrue(tapFoundFile(activity).matches("File size: \\d+ bytes\nDimensions: 40x30"));
        // A width of 40 shows that the cache holds the tapped file's own bitmap, unscaled.
        assertEquals(40, PreviewHandler.cache.getWidth());
        assertEquals(Color.RED, centerPixel(activity));

        ((Toolbar) activity.findViewById(R.id.preview_toolbar)).getMenu().performIdentifierAction(R.id.menu_close_preview, 0);
        // Closing through the toolbar action must hide the whole preview container.
        assertEquals(View.GONE, slid(activity));
    }

    @Test
    public void secondTapWhileFirstPreviewLoadsShowsSecondFile() throws Exception {
        // The large file is tapped first so that its slower decode is still running when the
        // second tap comes.
        DigDeeperActivity activity = basicScan("DCIM/big.png", "DCIM/red.png");
        RecyclerView grid = laidOut(activity.binding.fileListView);
        // The list order is not fixed, so the index of big.png is looked up: if row 0 is red.png
        // then big is 1 and the small file is row 0.
        int big = activity.visibleFiles.get(0).name.equals("big.png") ? 0 : 1;
        grid.getChildAt(big).performClick();
        // The second click follows at once, with no idling in between, while the first preview is
        // still loading.
        grid.getChildAt(1 - big).performClick();
        View info = activity.findViewById(R.id.info_text);
        // Waiting for text that ends in "40x30" rather than just for visibility means the small
        // file's info has replaced the 1600x1200 file's info.
        TestHost.idleUntil(() -> info.getVisibility() == View.VISIBLE && text(info).endsWith("40x30"), 10000);
        assertEquals(View.VISIBLE, slid(activity));
        assertTrue(text(info).endsWith("Dimensions: 40x30"));
        assertEquals(40, PreviewHandler.cache.getWidth());
    }

    @Test
    public void backClosesZipPreviewOfDeviceScanBeforeExit() throws Exception {
        TestHost.prepare(true);
        File image = File.createTempFile("disk", ".img"); // a ZIP at sector 16
        try (FileOutputStream out = new FileOutputStream(image); ZipOutputStream zip = new ZipOutputStream(out)) {
            // 8192 zero bytes make 16 sectors of 512 bytes, so the ZIP's first local header starts
            // at byte 8192.
            out.write(new byte[8192]);
            // Both entries are empty; putNextEntry closes the entry before it, so the listing
            // keeps the order in which they were written.
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.putNextEntry(new ZipEntry("docs/list.txt"));
            // finish writes the central directory without closing the stream, so more bytes can
            // still be written after the archive.
            zip.finish();
            // Trailing zeros mean the archive does not end at the end of the image.
            out.write(new byte[4096]);
        }
        for (FileType type : AppState.get().fileTypes) {
            // Only the ZIP type stays enabled, so the one file found must be the archive.
            type.enabled = type.name.equals("ZIP"); // as ticked in the types dialog
        }
        // The results screen is opened directly for a device scan of the image file, without going
        // through the main screen.
        Intent intent = new Intent(AppState.get(), DigDeeperActivity.class)
                .putExtra("device", image.getPath()).putExtra("mount", "");
        DigDeeperActivity activity = Robolectric.buildActivity(DigDeeperActivity.class, intent).setup().get();

        assertTrue(tapFoundFile(activity).contains("Files in archive:\nnotes.txt\ndocs/list.txt"));
        // An archive leaves no decoded bitmap in the cache.
        assertNull(PreviewHandler.cache);
        // An opaque centre pixel shows that the image view still draws something when there is no
        // decoded bitmap.
        assertEquals(255, Color.alpha(centerPixel(activity))); // the placeholder

        // The latest dialog is kept so the test can tell whether pressing back opens a new one.
        Object scanFinished = ShadowDialog.getLatestDialog();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The first back press only hides the preview.
        assertEquals(View.GONE, slid(activity));
        assertSame(scanFinished, ShadowDialog.getLatestDialog()); // no exit question yet
        // Once the preview is closed, the second back press reaches the exit confirmation.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_confirmexit), text(exit.findViewById(android.R.id.message)));
    }
}
