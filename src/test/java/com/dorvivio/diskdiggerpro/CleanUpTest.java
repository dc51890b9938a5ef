/*
 * Robolectric tests for the clean-up screen. Each test first runs a basic scan over the given
 * paths, taps the clean-up button and starts the activity from the intent that tap sent. The tests
 * then check how files split between the two tabs, how thumbnails load, selecting and deleting
 * files, the pro-only select-all, and the help tooltip cycle. Tests also read and set the shared
 * AppState, so its foundFiles list and isPro flag carry from the screen into the assertions.
 */
package com.dorvivio.diskdiggerpro;

import static com.dorvivio.diskdiggerpro.PreviewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import unnamed.AppState;
import unnamed.FileEntry;
import unnamed.ThumbnailViewHolder;
import unnamed.TooltipHelper;

/** The clean-up screen, opened after a basic scan of made pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CleanUpTest {
    @After
    public void stopWorkers() throws InterruptedException {
        // Stops worker threads after each test so that a thread from one test cannot run into the
        // next.
        TestHost.stopWorkers();
    }


    /**
     * Runs the basic scan, taps clean-up, then builds the activity from the started intent;
     * setup() carries it through create, start and resume.
     */
    private static CleanUpActivity open(String... paths) throws Exception {
        DigDeeperActivity results = PreviewTest.basicScan(paths);
        results.binding.cleanupButton.performClick();
        return Robolectric.buildActivity(CleanUpActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
    }

    /**
     * Runs the grid through PreviewTest.laidOut so the tests can read its child views.
     */
    private static RecyclerView grid(CleanUpActivity activity) {
        return PreviewTest.laidOut(activity.binding.cleanUpFileListView);
    }

    /**
     * Joins the two tab titles, for example "Thumbnail caches (2), Photos (1)".
     */
    private static String tabs(CleanUpActivity activity) {
        TabLayout tabs = activity.binding.cleanUpTabLayout;
        return tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText();
    }

    /** Picks the item; then the tab's selected count. */
    private static int menu(CleanUpActivity activity, int menuId) {
        activity.onOptionsItemSelected(activity.binding.cleanUpToolbar.getMenu().findItem(menuId));
        // Counts the selected entries among currentItems, the items of the tab that is showing.
        return (int) activity.currentItems.stream().filter(entry -> ((FileEntry) entry).selected).count();
    }

    @Test
    public void tabsSplitFilesThumbnailsLoadTapSelects() throws Exception {
        // The two .thumbnails paths fill the caches tab and the DCIM path fills the photos tab,
        // which gives counts of 2 and 1.
        CleanUpActivity activity = open(".thumbnails/t1.png", ".thumbnails/t2.png", "DCIM/p1.png");
        assertEquals("Thumbnail caches (2), Photos (1)", tabs(activity));
        assertEquals(0, activity.binding.cleanUpTabLayout.getSelectedTabPosition());
        RecyclerView grid = grid(activity);
        // Thumbnails load in the background, so the test waits, with a limit of 10000, until all
        // three are in the cache.
        TestHost.idleUntil(() -> activity.thumbnailCache.size() == 3, 10000);
        ThumbnailViewHolder holder = (ThumbnailViewHolder) grid.getChildViewHolder(grid.getChildAt(1));
        // The second cell must show exactly the drawable cached under its own cacheKey.
        assertEquals(activity.thumbnailCache.get(holder.cacheKey), holder.thumbnail.getDrawable());

        // A tap on the cell selects its entry, and the status text shows the count.
        holder.itemView.performClick();
        assertTrue(holder.entry.selected);
        assertEquals("1 items selected", text(activity.binding.statusText));
    }

    @Test
    public void selectAllIsProOnlyPhotosTabFirstWithoutCaches() throws Exception {
        CleanUpActivity activity = open("DCIM/p1.png", "DCIM/p2.png");
        // With no thumbnail-cache files, the screen opens on the photos tab, index 1.
        assertEquals(1, activity.binding.cleanUpTabLayout.getSelectedTabPosition());
        // Closes the delete warning panel so it is out of the way of the menu checks.
        activity.binding.deleteConfirmPanelButton.performClick(); // "I understand"
        assertEquals(View.GONE, activity.binding.deleteConfirmPanel.getVisibility());

        // In the free version, select all selects nothing and opens the get-pro dialog.
        assertEquals(0, menu(activity, R.id.menu_select_all));
        AlertDialog getPro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_getpro3), text(getPro.findViewById(android.R.id.message)));
        // Sets the pro flag on the shared AppState; after that, select all picks both photos and
        // unselect all clears them.
        AppState.get().isPro = true;
        assertEquals(2, menu(activity, R.id.menu_select_all));
        assertEquals(0, menu(activity, R.id.menu_unselect_all));
    }

    @Test
    public void deleteRemovesSelectedFilesFromDiskAndTabs() throws Exception {
        CleanUpActivity activity = open(".thumbnails/t1.png", ".thumbnails/t2.png", "DCIM/p1.png", "DCIM/p2.png");
        activity.binding.deleteButton.performClick();
        // Delete with nothing selected shows only a toast and opens no dialog.
        assertEquals(activity.getString(R.string.str_delete_none_selected), ShadowToast.getTextOfLatestToast());

        TabLayout tabs = activity.binding.cleanUpTabLayout;
        // On each tab the test selects the first cell, deletes it and confirms, then checks that
        // the file is gone from disk and from foundFiles.
        for (int tab = 0; tab < 2; tab++) {
            tabs.selectTab(tabs.getTabAt(tab));
            grid(activity).getChildAt(0).performClick();
            FileEntry entry = (FileEntry) activity.currentItems.get(0);
            activity.binding.deleteButton.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the confirm click posted, so that the deletion has finished before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(new File(entry.path).exists() || AppState.get().foundFiles.contains(entry));
        }
        // Each tab lost exactly one file.
        assertEquals("Thumbnail caches (1), Photos (1)", tabs(activity));
        assertTrue(text(activity.binding.statusText).startsWith("1 items found."));
    }

    @Test
    public void helpCyclesTooltipsAboutAndHome() throws Exception {
        CleanUpActivity activity = open(".thumbnails/t1.png", "DCIM/p1.png");
        grid(activity);
        // After 5 s, TooltipRunnable presses help once, which shows the first tooltip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // TooltipRunnable
        // The fifth body repeats the first, so each help press moves to the next tooltip and the
        // cycle comes back to the start after four.
        int[] bodies = {R.string.tooltip_body_delete_button, R.string.tooltip_body_thumb_tab, R.string.tooltip_body_photo_tab,
                R.string.tooltip_body_cleanup_item_overflow, R.string.tooltip_body_delete_button};
        for (int body : bodies) {
            assertTrue(TooltipHelper.shown.isShowing());
            // Child 1 of the tooltip content is the body text, because TooltipHelper adds the
            // title first and the body second.
            assertEquals(activity.getString(body), text(((ViewGroup) TooltipHelper.shown.getContentView()).getChildAt(1)));
            menu(activity, R.id.menu_help);
        }
        menu(activity, R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The home item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
