package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The results screen's thumbnails, by entry, bounded by their size in KB. */
public final class ThumbnailLruCache extends LruCache<FileEntry, Bitmap> {

    public ThumbnailLruCache(int maxKilobytes) {
        super(maxKilobytes);
    }

    @Override
    protected int sizeOf(FileEntry key, Bitmap value) {
        // Same unit as maxKilobytes, and at least 1 so tiny bitmaps still count. A 100×100
        // ARGB_8888 bitmap is 40000 bytes, so it counts as 39.
        return Math.max(1, value.getByteCount() / 1024);
    }
}
