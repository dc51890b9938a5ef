package unnamed;

/** Receives scan and enumeration status from DiskDiggerApplication, always on the main thread. */
public interface StatusListener {
    /**
     * Implementations may touch views directly, since every call arrives on the main thread.
     */
    void onStatusText(String text);

    void onNotRooted(String message);

    void onFinished();

    void onScanFinished(boolean success);

    void onProgress(float percent);

    void onBusyChanged(boolean busy);

    void onScanError(String message);
}
