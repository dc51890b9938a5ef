/*
 * Runs one of three jobs on a background thread, chosen by the constructor. The jobs are: listing
 * partitions through root shell commands for the main screen, decoding the thumbnails the results
 * screen queues, or decoding a thumbnail for every clean-up item. Each job checks stopRequested
 * between items and hands its results back through the owning activity, with UI updates posted
 * through runOnUiThread. Thumbnails come from decode, which opens the entry's source and asks the
 * entry's handler for a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.DigDeeperActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Background work, by constructor: the device enumeration of the main screen (kind 0), the
 * clean-up screen's thumbnails, and the results screen's thumbnails.
 */
public final class ScanThread extends Thread {
    /**
     * Checked between items; the results loop also ends if interrupted during its sleep.
     */
    public volatile boolean stopRequested;
    private final int kind;
    private final DiskDiggerActivity mainActivity;
    private final DigDeeperActivity resultsActivity;
    private final CleanUpActivity cleanUpActivity;
    /** The clean-up screen's files of both tabs, taken when the thread is made (on the main thread). */
    private final ArrayList<Object> cleanUpItems = new ArrayList<>();

    public ScanThread(int kind, DiskDiggerActivity activity) {
        this.kind = kind;
        this.mainActivity = activity;
        this.resultsActivity = null;
        this.cleanUpActivity = null;
    }

    public ScanThread(DigDeeperActivity activity) {
        this.kind = 1;
        this.mainActivity = null;
        this.resultsActivity = activity;
        this.cleanUpActivity = null;
    }

    public ScanThread(CleanUpActivity activity) {
        this.kind = 2;
        this.mainActivity = null;
        this.resultsActivity = null;
        this.cleanUpActivity = activity;
        // Copied here on the calling thread, so the worker walks its own list rather than the
        // activity's.
        this.cleanUpItems.addAll(activity.thumbnailItems);
        this.cleanUpItems.addAll(activity.photoItems);
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                enumerateDevices();
            } else if (kind == 1) {
                loadResultThumbnails();
            } else {
                loadCleanUpThumbnails();
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** The root shell's command; a test may point it at a failing one (e.g. "false"). */
    public static String rootShell = "su";

    /** Runs a command in the root shell and returns what it printed; throws when it fails. */
    public static String runAsRoot(String command) throws Exception {
        // Error output is merged into standard output, so a failure message carries whatever the
        // shell printed.
        Process process = new ProcessBuilder(rootShell, "-c", command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        // All output is read before waitFor, so a command that prints a lot cannot block on a full
        // pipe.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        // A non-zero exit, such as a missing or refused root shell, becomes an exception that
        // includes the output.
        int exit = process.waitFor();
        if (exit != 0) {
            throw new Exception(rootShell + " -c " + command + " failed (" + exit + "): " + out.toString().trim());
        }
        return out.toString();
    }

    /** Lists the partitions the kernel knows (with their mounts), less the excluded names. */
    private void enumerateDevices() {
        DiskDiggerApplication app = AppState.get();
        ArrayList<DeviceItem> found = new ArrayList<>();
        try {
            String partitions = runAsRoot("cat /proc/partitions");
            String mounts = runAsRoot("cat /proc/mounts");
            app.debugInfo = partitions + "\n" + mounts;
            // Commas, semicolons and whitespace all separate names, so "sda1, mmcblk0" excludes
            // both. An empty setting yields one empty name, which matches no partition.
            List<String> excluded = Arrays.asList(app.partitionExclusions.trim().split("[,;\\s]+"));
            for (String line : partitions.split("\n")) {
                String[] fields = line.trim().split("\\s+");
                // major minor #blocks name; the header line and blank lines have no number in front
                if (fields.length < 4 || !fields[0].matches("\\d+") || excluded.contains(fields[3])) {
                    continue;
                }
                DeviceItem item = new DeviceItem();
                // /proc/partitions counts 1 KB blocks, so 15267840 blocks are 15634268160 bytes.
                item.size = Long.parseLong(fields[2]) * 1024L;
                // Prefers the /dev/block path and falls back to /dev when that file does not
                // exist.
                item.device = new File("/dev/block/" + fields[3]).exists() ? "/dev/block/" + fields[3] : "/dev/" + fields[3];
                for (String mountLine : mounts.split("\n")) {
                    String[] m = mountLine.split("\\s+");
                    // Takes the first mount line whose device matches either path form. Its fields
                    // are device, mount point and filesystem type.
                    if (m.length > 2 && (m[0].equals(item.device) || m[0].equals("/dev/" + fields[3]))) {
                        item.mount = m[1];
                        item.fsType = m[2];
                        break;
                    }
                }
                // The name is the device path, with the mount point added in parentheses when one
                // was found.
                item.name = item.mount.isEmpty() ? item.device : item.device + " (" + item.mount + ")";
                found.add(item);
            }
        } catch (Exception e) {
            // Any failure, including one in the first command, drops everything listed so far and
            // reports the message as not rooted.
            found.clear();
            app.debugInfo = String.valueOf(e.getMessage());
            app.setNotRooted(String.valueOf(e.getMessage()));
        }
        // The activity's device list is filled under its own lock. resultsReady is set when any
        // name contains sdcard, microsd or media_rw.
        synchronized (mainActivity.devices) {
            mainActivity.devices.addAll(found);
            for (DeviceItem item : found) {
                String lower = item.name.toLowerCase(java.util.Locale.ENGLISH);
                if (lower.contains("sdcard") || lower.contains("microsd") || lower.contains("media_rw")) {
                    mainActivity.resultsReady = true;
                }
            }
        }
        // Called on success and on failure alike, once the list is published.
        app.setFinished();
    }

    /** Decodes the thumbnails that the results grid asked for, then redraws their items. */
    private void loadResultThumbnails() throws InterruptedException {
        DigDeeperActivity activity = resultsActivity;
        while (!stopRequested) {
            FileEntry entry = null;
            // Items are taken oldest first under the queue's lock. Decoding runs outside the lock,
            // so the grid can keep adding to the queue.
            synchronized (activity.pendingItems) {
                if (!activity.pendingItems.isEmpty()) {
                    entry = (FileEntry) activity.pendingItems.remove(0);
                }
            }
            if (entry == null) {
                // An empty queue is checked again every 100 ms until stopRequested is set.
                Thread.sleep(100);
                continue;
            }
            Bitmap bitmap = decode(entry);
            if (bitmap != null && !stopRequested) {
                ((ThumbnailLruCache) activity.thumbnailCache.cache).put(entry, bitmap);
                FileEntry shown = entry;
                activity.runOnUiThread(() -> {
                    // The position is looked up when the UI task runs, because the visible list
                    // may have changed by then. A file no longer shown is skipped.
                    int position = activity.visibleFiles.indexOf(shown);
                    if (position >= 0) {
                        activity.fileListAdapter.notifyItemChanged(position);
                    }
                });
            }
        }
    }

    /** Decodes a thumbnail for every file of both clean-up tabs, showing them as they come. */
    private void loadCleanUpThumbnails() {
        CleanUpActivity activity = cleanUpActivity;
        for (Object item : cleanUpItems) {
            if (stopRequested) {
                return;
            }
            FileEntry entry = (FileEntry) item;
            Bitmap bitmap = decode(entry);
            if (bitmap != null) {
                // Keyed by the entry's identity hash, not by equality, under the cache's own lock.
                synchronized (activity.thumbnailCache) {
                    activity.thumbnailCache.put(System.identityHashCode(entry),
                            new BitmapDrawable(activity.getResources(), bitmap));
                }
                // One refresh is posted per decoded thumbnail; files that fail to decode are
                // skipped without a message.
                activity.runOnUiThread(activity.refreshRunnable);
            }
        }
    }

    private static Bitmap decode(FileEntry entry) {
        RandomAccessSource source = null;
        try {
            source = AppState.get().sourceFor(entry);
            // A null source or any exception yields null, so callers only need to check for null.
            return source == null ? null : entry.fileType.handler.decodeBitmap(source, entry);
        } catch (Exception e) {
            return null;
        } finally {
            // Only entries with a path close their source, as in recovery; the others leave it
            // open.
            if (source != null && entry.path != null) {
                source.close();
            }
        }
    }
}
