package unnamed;

import com.dorvivio.diskdiggerpro.CleanUpActivity;

/**
 * Kind 2: shows the clean-up screen's loaded thumbnails in its holders. Kind 10: holds the
 * results screen's thumbnail cache; running it empties the cache.
 */
public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object cache;

    public RefreshRunnable(int kind) {
        this(kind, null);
    }

    public RefreshRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        // Only kind 10 gets a cache; run() treats every kind other than 2 as the cache kind.
        this.cache = kind == 10 ? new ThumbnailLruCache(16 * 1024) : null;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((CleanUpActivity) target).updateThumbnailHolders();
        } else {
            ((ThumbnailLruCache) cache).evictAll();
        }
    }
}
