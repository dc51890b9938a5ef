// Stand-in: a third-party hook that a published build injected at start-up. It does nothing here.
package com.zx;

import android.app.Activity;

public final class LB {
    private LB() {
    }

    public static void load(Activity activity) {
    }
}
