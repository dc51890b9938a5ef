package unnamed;

/** Where the TIFF walk goes next and the furthest byte it has seen. */
public final class TiffScanState {
    public long nextOffset;
    public long end;

    /**
     * Both fields start at 0.
     */
    public TiffScanState(int unused) {
    }
}
