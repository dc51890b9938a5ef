// Stand-in: a third-party hook that a published build injected at start-up. It does nothing here.
package unnamed;

import android.app.Activity;

public final class StartupHook {
    private StartupHook() {
    }

    public static void StartGame(Activity activity) {
    }
}
