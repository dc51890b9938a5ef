/*
 * Pads the view it is attached to by the system-bar insets, so content stays clear of the status
 * and navigation bars. The insets are returned unconsumed, so child views still receive them.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

/** Pads a screen's root by the system bars, since ThemeHelper draws it edge to edge. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final Activity activity;
    public final int kind;

    public InsetsListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // WindowInsetsCompat gives one insets API across platform versions. The systemBars type
        // covers the status, navigation and caption bars.
        androidx.core.graphics.Insets bars = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
                .getInsets(WindowInsetsCompat.Type.systemBars());
        // This replaces any padding the view had from its layout.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
