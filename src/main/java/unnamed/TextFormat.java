package unnamed;

import android.text.Html;
import android.text.Spanned;

import java.util.Locale;

public final class TextFormat {
    private TextFormat() {
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** A byte count as text: bytes, KB, MB, GB or TB with one decimal above bytes. */
    public static String formatSize(long bytes) {
        // Values below 1024, negatives included, stay in bytes with no decimal: 1023 gives "1023
        // B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Divides at least once, then stops at TB. 1536 gives "1.5 KB", and 2^50 gives "1024.0
        // TB".
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // Locale.US keeps the dot as decimal separator whatever the device language.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
