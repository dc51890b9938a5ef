/*
 * Converts the app's first-install time into a local calendar date, and compares such dates.
 */
package unnamed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.chrono.ChronoLocalDate;

public final class DateCompat {
    private DateCompat() {
    }

    /** The day the app was first installed. */
    public static Object getDate() {
        // If the package lookup throws, installed stays 0, and the result is the epoch instant's
        // day in the device zone.
        long installed = 0;
        try {
            installed = AppState.get().getPackageManager()
                    .getPackageInfo(AppState.get().getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device's default zone decides the day, so one install instant can map to different
        // days in different zones.
        return Instant.ofEpochMilli(installed).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The result is negative, zero or positive as date falls before, on or after other.
     */
    public static int compare(LocalDate date, ChronoLocalDate other) {
        return date.compareTo(other);
    }
}
