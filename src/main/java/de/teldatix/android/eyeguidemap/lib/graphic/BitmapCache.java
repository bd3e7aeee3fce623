package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * memory cache for the tile bitmaps, its size measured in bytes
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int maxByteSize) {
        super(maxByteSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counts each bitmap's bytes, so maxByteSize bounds total memory, not the number of
        // entries.
        return value.getByteCount();
    }

    public void clear() {
        evictAll();
    }
}
