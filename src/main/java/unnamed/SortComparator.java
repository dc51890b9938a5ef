/*
 * Sorts found-file entries by the long key the extractor gives, largest first; kind is stored but
 * compare never reads it.
 */
package unnamed;

import java.util.Comparator;

/** Kind 0: largest key first. */
public final class SortComparator implements Comparator<Object> {
    public final int kind;
    public final SortKeyExtractor keyExtractor;

    public SortComparator(int kind, SortKeyExtractor keyExtractor) {
        this.kind = kind;
        this.keyExtractor = keyExtractor;
    }

    @Override
    public int compare(Object a, Object b) {
        // b's key is compared first to get descending order: keys 10 and 20 give Long.compare(20,
        // 10) = 1, which puts 20 first.
        return Long.compare(keyExtractor.key((FileEntry) b), keyExtractor.key((FileEntry) a));
    }
}
