package unnamed;

/** One 12-byte TIFF directory entry. */
public final class IfdEntry {
    public int tag;
    public int type;
    public int count;
    public int valueOffset;
}
