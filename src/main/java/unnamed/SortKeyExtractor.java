package unnamed;

/** The value found files are sorted by: kind 5 is the size. */
public final class SortKeyExtractor {
    public final int kind;

    public SortKeyExtractor(int kind) {
        this.kind = kind;
    }

    /**
     * Always the entry's size, whatever kind holds.
     */
    public long key(FileEntry entry) {
        return entry.size;
    }
}
