/*
 * Works in two phases. First it collects a deduplicated list of non-empty files from external
 * storage, the internal cache and each external cache directory. Then it reads each file's first
 * 1024 bytes, asks the handlers for a type, corrects the size and date of every hit and passes it
 * to addFound. The category comes from scanTarget (photos when no target is set) and is written
 * back to app.fileCategory. Progress is reported along the way, and the loop stops once keepGoing
 * returns false.
 */
package unnamed;

import android.os.Environment;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The basic scan (no root): reads the first bytes of every file in the storage the app can see
 * and keeps those that a handler of the target's category recognises.
 */
public final class FullScanTask extends ScanTask {

    public FullScanTask(DiskDiggerApplication app) {
        super(app);
    }

    @Override
    protected void scan() throws IOException {
        FileCategory category = app.scanTarget != null ? app.scanTarget.category : FileCategory.PHOTOS;
        app.fileCategory = category;
        ArrayList<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(app.getCacheDir());
        // Android may return null entries here for volumes that are unavailable; collect returns
        // at once for a null directory.
        for (File dir : app.getExternalCacheDirs()) {
            roots.add(dir);
        }
        ArrayList<File> files = new ArrayList<>();
        // Directories and files are both recorded by canonical path. A folder reachable from two
        // roots, or through a link, is therefore walked once, and a directory cycle stops.
        HashSet<String> seen = new HashSet<>();
        for (File root : roots) {
            collect(root, files, seen);
        }
        byte[] header = new byte[1024];
        int lastPercent = -1;
        // keepGoing is checked before each file, so a stop request takes effect between files.
        for (int i = 0; i < files.size() && keepGoing(); i++) {
            // Progress is sent only when the whole percent changes. With 2000 files, for example,
            // that is once every 20 files.
            if (i * 100 / files.size() != lastPercent) {
                lastPercent = i * 100 / files.size();
                app.setProgress(i * 100f / files.size());
            }
            File file = files.get(i);
            RandomAccessSource source;
            try {
                // A file that cannot be opened is skipped, not reported.
                source = new RandomAccessSource(file.getPath(), true);
            } catch (IOException e) {
                continue;
            }
            try {
                FileEntry entry = detect(source, header, category);
                if (entry != null) {
                    entry.path = file.getPath();
                    entry.name = file.getName();
                    // A handler size of 0 (for example a JPEG without an end marker), or one past
                    // the file's end, is replaced by the file length.
                    if (entry.size <= 0 || entry.size > source.size) {
                        entry.size = source.size;
                    }
                    // A date of 0 means the handler found none, so the file's modification time is
                    // used instead.
                    if (entry.date == 0) {
                        entry.date = file.lastModified();
                    }
                    addFound(entry);
                }
            } finally {
                // The source is closed even when detection throws.
                source.close();
            }
        }
        // The final 100 is sent even when the loop was stopped early.
        app.setProgress(100f);
    }

    private static void collect(File dir, ArrayList<File> files, HashSet<String> seen) throws IOException {
        if (dir == null || !seen.add(dir.getCanonicalPath())) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null for a directory that cannot be read, and that branch is skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files, seen);
            } else if (child.length() > 0 && seen.add(child.getCanonicalPath())) {
                files.add(child);
            }
        }
    }

    /** The entry for the file's type at offset 0, with its size read, or null. */
    private FileEntry detect(RandomAccessSource source, byte[] header, FileCategory category) {
        // Zeroing first means a file shorter than 1024 bytes leaves zeros in the tail, not the
        // previous file's bytes.
        java.util.Arrays.fill(header, (byte) 0);
        // Handlers' readSize works in the shared PreviewHandler.scratch buffer, as the JPEG and
        // MP4 handlers do, so detection holds that buffer's lock.
        synchronized (PreviewHandler.scratch) {
            try {
                source.read(header, 0, header.length);
            } catch (IOException e) {
                return null;
            }
            // Handlers are tried in order, and the first one returning an enabled type of the
            // wanted category wins. A match that is disabled or of another category does not stop
            // the search.
            for (PreviewHandler handler : app.handlers) {
                FileType type = handler.detectType(header, source, 0);
                if (type != null && type.enabled && type.category == category) {
                    FileEntry entry = new FileEntry();
                    entry.fileType = type;
                    handler.readSize(source, entry);
                    return entry;
                }
            }
        }
        return null;
    }
}
