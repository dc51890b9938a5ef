package unnamed;

import android.view.View;

/** The app's own view lookup for its binding holders. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** The view with that id anywhere under root (root included), or null. */
    public static View findChildViewById(View root, int id) {
        // Null when no view under root has that id.
        return root.findViewById(id);
    }
}
