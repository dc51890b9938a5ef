package com.dorvivio.diskdiggerpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import unnamed.AppState;
import unnamed.MonitorThread;
import unnamed.ScanThread;

/** Host facts a phone would have: the app's package owns its uid; access granted as a user would. */
public final class TestHost {
    private TestHost() {
    }

    public static void prepare(boolean allFilesAccess) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated-0"); // the phone's primary storage exists
        // Lets checks that match the app's uid to its package name find this package.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                allFilesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Ends a test's background work (scan, list monitor, thumbnails), so none of it posts into the next test. */
    public static void stopWorkers() throws InterruptedException {
        // Stops the scan through the app first, then any remaining worker threads.
        AppState.get().stopScan();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only MonitorThread and ScanThread are stopped. Every other thread is skipped by the
            // continue below.
            if (thread instanceof MonitorThread) {
                ((MonitorThread) thread).stopRequested = true;
            } else if (thread instanceof ScanThread) {
                ((ScanThread) thread).stopRequested = true;
            } else {
                continue;
            }
            // The interrupt wakes a worker from sleeps and waits, so it sees its stop flag.
            thread.interrupt();
            // Waits at most 5 s per thread. A thread still running after that is left alone.
            thread.join(5000);
        }
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs everything posted so far before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The condition is tested once more after the deadline, so a condition that holds at
            // the timeout still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
