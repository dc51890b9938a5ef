/*
 * Runs when deletion is confirmed. Each entry whose file is really removed from storage is dropped
 * from the shared foundFiles list, under that list's lock, and from the screen's thumbnailItems
 * and photoItems. Tab titles, the grid and the status text are then refreshed once.
 */
package unnamed;

import android.content.DialogInterface;

import com.dorvivio.diskdiggerpro.CleanUpActivity;

import java.io.File;
import java.util.List;

/** Confirmed delete: removes the files from storage, from the found files and from both tabs. */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final CleanUpActivity activity;
    public final List items;
    public final int kind;

    public DeleteConfirmListener(CleanUpActivity activity, List items, int kind) {
        this.activity = activity;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (Object item : items) {
            FileEntry entry = (FileEntry) item;
            // Entries with a null path are skipped. Entries whose File.delete returns false stay
            // listed, so the lists only shrink for files that are actually gone.
            if (entry.path != null && new File(entry.path).delete()) {
                // MonitorThread reads foundFiles under this same lock, so the removal cannot
                // interleave with its count.
                synchronized (AppState.get().foundFiles) {
                    AppState.get().foundFiles.remove(entry);
                }
                activity.thumbnailItems.remove(entry);
                activity.photoItems.remove(entry);
            }
        }
        // Refreshing after the loop redraws once, however many files were deleted.
        activity.updateTabTitles();
        activity.adapter.notifyDataSetChanged();
        activity.updateStatusText();
    }
}
