package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;

/**
 * Background thread that takes the tiles from the queue, decodes each at its level and hands the
 * bitmap to the listener with the fingerprint it was decoded for.
 */
public class TileLoader extends Thread {

    private final BlockingQueue<Tile> queue;
    private volatile Listener listener;
    private volatile boolean running = true;

    public TileLoader(BlockingQueue<Tile> queue) {
        super("TileLoader");
        this.queue = queue;
        // A daemon thread, so a loader waiting on the queue does not keep the process alive.
        setDaemon(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (running) {
            Tile tile;
            try {
                // Blocks until a tile is queued. The interrupt from shutdown ends the wait and the
                // loop.
                tile = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            String[] key = new String[1];
            Bitmap bitmap = tile.decode(key);
            // Read once, so the null check and the call use the same listener.
            Listener l = listener;
            // Checked again after decoding, so a bitmap finished after shutdown is dropped.
            if (running && l != null) {
                l.onBitmapLoaded(key[0], bitmap);
            }
        }
    }

    /**
     * stops the thread; a tile being decoded is not delivered
     */
    public void shutdown() {
        running = false;
        interrupt();
    }

    public interface Listener {
        void onBitmapLoaded(String fingerPrint, Bitmap result);
    }
}
