package unnamed;

/**
 * Holds only static counters; the private constructor prevents instances.
 */
public final class ScanStats {
    /** Files of the current scan whose size could not be read to their end. */
    public static int fragmentedCount;

    private ScanStats() {
    }
}
