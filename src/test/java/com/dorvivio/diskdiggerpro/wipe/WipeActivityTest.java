/*
 * These tests cover the free-space wipe. The free space of the storage directory is set through
 * ShadowStatFs, WipeActivity is opened from the main screen's button and the wipe is started. One
 * test waits for completion and checks that the bytes written equal the available blocks times
 * 4096, the progress is 100 and the filler file is gone. The other cancels once the filler file
 * has data and checks that the file is deleted and the start button works again. Both check that
 * AppState.wipeInProgress ends false.
 */
package com.dorvivio.diskdiggerpro.wipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.DiskDiggerActivity;
import com.dorvivio.diskdiggerpro.R;
import com.dorvivio.diskdiggerpro.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class WipeActivityTest {
    @After
    public void stopWorkers() throws InterruptedException {
        TestHost.stopWorkers();
    }

    /**
     * 1 MB is 1048576 bytes, and 1048576 / 4096 = 256 blocks.
     */
    private static final int BLOCKS_PER_MB = 256; // ShadowStatFs blocks are 4096 bytes

    /** Registers the free space, opens the screen from the main screen's button and presses start. */
    private WipeActivity startWipe(int availableBlocks) {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // The total is twice the available count; the free and available counts are both set to
        // the given number.
        ShadowStatFs.registerStats(dir, availableBlocks * 2, availableBlocks, availableBlocks);
        TestHost.prepare(false);
        ActivityController<DiskDiggerActivity> main = Robolectric.buildActivity(DiskDiggerActivity.class).setup();
        // The wipe screen is reached the way a user reaches it, through the main screen's button
        // and the intent it records.
        main.get().binding.btnWipeFreeSpace.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        WipeActivity activity = Robolectric.buildActivity(WipeActivity.class, intent).setup().get();
        activity.findViewById(R.id.wipe_start_button).performClick();
        assertTrue(AppState.get().wipeInProgress);
        // While the wipe runs, the main screen brings it back to the front when it resumes.
        main.pause().resume();
        assertEquals(WipeActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        return activity;
    }

    private static File filler() {
        return new File(Environment.getExternalStorageDirectory(), WipeActivity.FILLER_NAME);
    }

    private static String status(WipeActivity activity) {
        return ((TextView) activity.findViewById(R.id.wipe_status_text)).getText().toString();
    }

    @Test
    public void wipeFillsTheRegisteredFreeSpaceThenDeletesTheFiller() throws Exception {
        // 3 * 256 + 100 = 868 blocks, which is 3555328 bytes.
        int blocks = 3 * BLOCKS_PER_MB + 100; // the last chunk is a partial one
        WipeActivity activity = startWipe(blocks);
        String done = activity.getString(R.string.str_wipe_done);
        long deadline = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s, idling the main looper so the wipe's status updates run.
        while (!status(activity).equals(done) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(done, status(activity));
        // Every available block is written: 868 * 4096 = 3555328.
        assertEquals(blocks * 4096L, activity.bytesWritten);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.wipe_progress)).getProgress());
        assertFalse(filler().exists());
        assertFalse(AppState.get().wipeInProgress);
    }

    @Test
    public void cancelStopsTheWipeAndDeletesTheFiller() throws Exception {
        // 256 * 256 = 65536 blocks.
        WipeActivity activity = startWipe(256 * BLOCKS_PER_MB); // 256 MB: still running when cancelled
        File filler = filler();
        boolean sawFiller = false;
        long deadline = System.currentTimeMillis() + 30000;
        // Waits without idling the looper until the filler file has data, so the cancel comes
        // while writing is under way.
        while (!sawFiller && System.currentTimeMillis() < deadline) {
            sawFiller = filler.length() > 0;
            Thread.sleep(1);
        }
        assertTrue(sawFiller);
        activity.findViewById(R.id.wipe_cancel_button).performClick();
        // One idle runs the main-thread updates posted by the cancel.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.str_wipe_cancelled), status(activity));
        assertFalse(filler().exists());
        assertFalse(AppState.get().wipeInProgress);
        // After cancelling, a new wipe can be started.
        assertTrue(activity.findViewById(R.id.wipe_start_button).isEnabled());
    }
}
