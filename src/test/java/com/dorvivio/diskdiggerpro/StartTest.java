/*
 * These tests start the app with all-files access denied, check the main screen's four buttons and
 * its refresh menu item, and wait for its scanning to stop. The test then saves what the screen
 * shows to target/screen: main.txt holds an indented tree of the visible views, and main.png is
 * the decor view drawn in NATIVE graphics mode. The text dump must contain the photo-scan label.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's start: Application and launcher screen from the manifest; also writes what the screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class StartTest {
    /**
     * Background threads are stopped after each test.
     */
    @After
    public void stopWorkers() throws InterruptedException {
        TestHost.stopWorkers();
    }


    @Test
    public void mainScreenOpensWithItsButtonsAndMenu() throws Exception {
        TestHost.prepare(false);
        DiskDiggerActivity activity = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.binding.btnScanNoRoot.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnScanVideoNoRoot.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnScanOtherFilesNoRoot.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.btnWipeFreeSpace.getVisibility());
        assertNotNull(activity.binding.mainToolbar.getMenu().findItem(R.id.menu_refresh));
        // The screen is captured only after scanning has stopped.
        TestHost.idleUntil(() -> !activity.scanning, 20000);

        View root = activity.getWindow().getDecorView();
        StringBuilder dump = new StringBuilder();
        dumpViews(root, 0, dump);
        File out = new File("target/screen");
        out.mkdirs();
        Files.write(new File(out, "main.txt").toPath(), dump.toString().getBytes(StandardCharsets.UTF_8));
        // Math.max(1, …) keeps the bitmap at least 1x1, because createBitmap throws for a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The label is checked in the dump, so it has to appear in a visible TextView.
        assertTrue(dump.toString().contains(activity.getString(R.string.str_scan_photos)));
    }

    private static void dumpViews(View view, int depth, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each line is indented two spaces per level, followed by the class name, then " #" and
        // the resource entry name when the view has an id, then the quoted text when it is not
        // empty.
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        // Children are visited in their index order, one level deeper.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dumpViews(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }
}
