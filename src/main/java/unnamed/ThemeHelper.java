package unnamed;

import android.app.Activity;

import androidx.core.view.WindowCompat;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** Draws the screen edge to edge; InsetsListener pads the content by the bars. */
    public static void apply(Activity activity) {
        // With false, content draws under the status and navigation bars unless something pads it.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }
}
