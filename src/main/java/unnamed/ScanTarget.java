package unnamed;

/** What a basic scan (no root) looks for. */
public final class ScanTarget {
    /**
     * Fixed at construction; it is the category the basic scan searches.
     */
    public final FileCategory category;

    public ScanTarget(FileCategory category) {
        this.category = category;
    }
}
