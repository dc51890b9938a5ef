package unnamed;

import java.util.Locale;

/**
 * A found file: either a file in storage (path set, offset 0) or a run of bytes on the scanned
 * device (path null, offset and size on the device).
 */
public final class FileEntry {
    public String path;
    public String name;
    public long offset;
    public long size;
    /** Millis since the epoch, 0 when unknown. */
    public long date;
    public FileType fileType;
    /**
     * Toggled by taps in the grid; deletion gathers entries that have this set.
     */
    public boolean selected;

    /** True for a file under a thumbnail-cache or cache folder. */
    public boolean isThumbnailCache() {
        if (path == null) {
            return false;
        }
        // Locale.ENGLISH keeps lowercasing independent of the device language, as with the Turkish
        // dotless i.
        String lower = path.toLowerCase(Locale.ENGLISH);
        return lower.contains("/.thumbnails/") || lower.contains("/cache/") || lower.contains("/.cache/");
    }
}
