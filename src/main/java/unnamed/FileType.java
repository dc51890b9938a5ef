package unnamed;

/** One kind of file the scans can find, with the handler that detects and reads it. */
public final class FileType {
    public final String name;
    public final String extension;
    public final PreviewHandler handler;
    public final FileCategory category;
    public final boolean hasDate;
    /**
     * Not final: set by the file types dialog, and FullScanTask skips types that are off.
     */
    public boolean enabled = true;
    /** Files of this type that pass the filters, counted by refreshFileList. */
    public int count;

    /**
     * category decides which basic scan can find this type.
     */
    public FileType(String name, String extension, PreviewHandler handler, FileCategory category, boolean hasDate) {
        this.name = name;
        this.extension = extension;
        this.handler = handler;
        this.category = category;
        this.hasDate = hasDate;
    }
}
