package unnamed;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FileEntryUtils {
    private FileEntryUtils() {
    }

    /** The folder a basic-scan entry came from, "" for an entry on a device. */
    public static String getDirectory(FileEntry entry) {
        if (entry.path == null) {
            return "";
        }
        // A bare name has no parent, which also gives an empty string.
        String parent = new File(entry.path).getParent();
        return parent == null ? "" : parent;
    }

    /** A TIFF/EXIF date ("yyyy-MM-dd HH-mm-ss" once its colons are dashes) as millis; 0 if unreadable. */
    public static long parseDate(String text) {
        try {
            // A new format on each call, since SimpleDateFormat is not thread-safe. The time is
            // read in the default zone.
            return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).parse(text.trim()).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }
}
