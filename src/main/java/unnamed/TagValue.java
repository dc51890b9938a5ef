package unnamed;

/** A TIFF tag and its value as text. */
public final class TagValue {
    /**
     * Until set, tag is 0 and value is null.
     */
    public int tag;
    public String value;
}
