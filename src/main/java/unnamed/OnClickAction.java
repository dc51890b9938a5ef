/*
 * Handles a results-screen button. Kind 1 opens the clean-up screen. Any other kind gathers the
 * entries marked selected from the shared found-files list and recovers them. recover gives each
 * file a name, numbers it when the name is taken, and shows a single toast with the outcome. save
 * copies each entry's byte range from its source into the new file, at most 64 KB per read.
 */
package unnamed;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The results screen's buttons: kind 0 recovers the selected files, kind 1 opens the clean-up screen. */
public final class OnClickAction implements View.OnClickListener {
    public final DigDeeperActivity activity;
    public final int kind;

    public OnClickAction(DigDeeperActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            activity.startActivity(new Intent(activity, CleanUpActivity.class));
            return;
        }
        ArrayList<FileEntry> selected = new ArrayList<>();
        // The scan thread adds to foundFiles under this same lock, so the copy is taken under it
        // and recovery then works on the copy without holding the lock.
        synchronized (AppState.get().foundFiles) {
            for (FileEntry entry : AppState.get().foundFiles) {
                if (entry.selected) {
                    selected.add(entry);
                }
            }
        }
        recover(activity, selected);
    }

    /** Saves the files' bytes into the Recovered folder of the storage and says where. */
    public static void recover(DigDeeperActivity activity, List<FileEntry> files) {
        if (files.isEmpty()) {
            Toast.makeText(activity, R.string.str_recover_none_selected, Toast.LENGTH_LONG).show();
            return;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "Recovered");
        try {
            // mkdirs runs only when the folder is missing. A failure here, or any IOException from
            // save, ends the whole batch: files already written stay and the rest are skipped.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            for (FileEntry entry : files) {
                // Adds the type's extension unless the name already ends with it, so "a.jpg" stays
                // as it is and "a" becomes "a.jpg". A taken name then becomes "1_a.jpg", then
                // "2_a.jpg".
                String name = entry.name.endsWith("." + entry.fileType.extension) ? entry.name
                        : entry.name + "." + entry.fileType.extension;
                File target = new File(folder, name);
                // A file already there (another one of the same name) is kept: the copy gets a number.
                for (int n = 1; target.exists(); n++) {
                    target = new File(folder, n + "_" + name);
                }
                save(entry, target);
            }
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.str_recover_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        // The count is the size of the whole list, because any failure has already returned above.
        Toast.makeText(activity, activity.getString(R.string.str_recover_done, files.size(), folder.getPath()),
                Toast.LENGTH_LONG).show();
    }

    private static void save(FileEntry entry, File target) throws IOException {
        RandomAccessSource source = AppState.get().sourceFor(entry);
        if (source == null) {
            throw new IOException("The device is no longer open");
        }
        byte[] buf = new byte[65536];
        try (FileOutputStream out = new FileOutputStream(target)) {
            for (long done = 0; done < entry.size; ) {
                int n;
                // Seek and read are one step under the source's lock because the scan and
                // thumbnail threads move the same position. Example: 150000 bytes are read as
                // 65536, 65536 and 18928.
                synchronized (source) {
                    source.seek(entry.offset + done);
                    n = source.read(buf, 0, (int) Math.min(buf.length, entry.size - done));
                }
                out.write(buf, 0, n);
                done += n;
            }
        } finally {
            // Only entries with a path have their source closed here; for the others it stays
            // open.
            if (entry.path != null) {
                source.close();
            }
        }
    }
}
