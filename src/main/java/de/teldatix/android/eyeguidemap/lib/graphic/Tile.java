package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

/**
 * One tile of a tiled map at column x and row y. The sample size is a level: level n decodes the
 * region at 1/2^n of each side, and each level has its own fingerprint in the bitmap cache.
 */
public class Tile {

    private final BitmapRegionDecoder decoder;
    private final Rect region;
    private final int x;
    private final int y;
    /** size of the tile on the map per pixel of the region */
    private final float scale;
    /**
     * Volatile because TileLoader's thread reads the level in decode while other threads may set
     * it.
     */
    private volatile int sampleSize;
    /**
     * Starts at 0, so before the first change the last fallback is the finest level.
     */
    private int lastSampleSize;

    public Tile(BitmapRegionDecoder decoder, Rect region, int x, int y, float scale) {
        this.decoder = decoder;
        this.region = region;
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    /**
     * The level shown before is kept for getLastFallbackFingerprint.
     */
    public void setSampleSize(int sampleSize) {
        // Setting the same level again leaves lastSampleSize alone, so it still holds the level
        // shown before.
        if (sampleSize != this.sampleSize) {
            lastSampleSize = this.sampleSize;
            this.sampleSize = sampleSize;
        }
    }

    public int getWidth() {
        // For example, a 256 px wide region at scale 2.0 is 512 wide on the map. Any fraction is
        // dropped.
        return (int) (region.width() * scale);
    }

    public int getHeight() {
        return (int) (region.height() * scale);
    }

    /**
     * the cache key of this tile at the current level
     */
    public String getFingerprint() {
        return fingerprint(sampleSize);
    }

    /**
     * the cache key of the next coarser level
     */
    public String getFallbackFingerprint() {
        // One level coarser halves each side again. For example, tile 3,5 at level 2 (key 3_5_2)
        // falls back to 3_5_3.
        return fingerprint(sampleSize + 1);
    }

    /**
     * the cache key of the level this tile showed before the current one
     */
    public String getLastFallbackFingerprint() {
        return fingerprint(lastSampleSize);
    }

    private String fingerprint(int level) {
        return x + "_" + y + "_" + level;
    }

    /**
     * decodes the region at the current level; returns the fingerprint it was decoded for in
     * key[0]
     */
    Bitmap decode(String[] key) {
        // The level is read once, so the key matches the bitmap even if setSampleSize runs during
        // the decode.
        final int level = sampleSize;
        key[0] = fingerprint(level);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Level 2 gives inSampleSize 4, a quarter of each side.
        options.inSampleSize = 1 << level;
        // Serialised on the decoder, so calls that share one decoder never overlap.
        synchronized (decoder) {
            return decoder.decodeRegion(region, options);
        }
    }
}
