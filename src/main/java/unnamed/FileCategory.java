package unnamed;

/** What a basic scan looks for; each FileType belongs to one. */
public enum FileCategory {
    /**
     * PHOTOS is what the basic scan looks for when no scan target is set.
     */
    PHOTOS,
    VIDEOS,
    OTHER
}
