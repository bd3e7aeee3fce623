package de.teldatix.android.eyeguidemap.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import de.teldatix.android.eyeguidemap.lib.graphic.Tile;
import de.teldatix.android.eyeguidemap.lib.graphic.TileLoader;
import de.teldatix.android.eyeguidemap.lib.map.GeoBounds;
import de.teldatix.android.eyeguidemap.lib.util.GeoMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/** The hall plan's rules: geo positions to map pixels and back, and the tile level a zoom needs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEngineTest {

    private static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void geoPositionsMapToPixelsOverTheHallBounds() {
        // built like MapFragment: west, north, east, south of a 2000 x 1000 hall
        GeoBounds hall = new GeoBounds(7.0, 51.5, 8.0, 51.0);
        assertEquals(new Point(0, 0), hall.toPixel(at(51.5, 7.0), 2000, 1000, 0f));
        assertEquals(new Point(1000, 500), hall.toPixel(at(51.25, 7.5), 2000, 1000, 0f));
        assertTrue(hall.contains(at(51.25, 7.5), 0f));
        assertFalse(hall.contains(at(51.6, 7.5), 0f));

        // a hall turned by 90 degrees shows a point north of its center to the right of it
        Point p = hall.toPixel(at(51.3, 7.5), 2000, 1000, 90f);
        assertTrue(p.x > 1000);
        assertEquals(500, p.y);

        // turning there and back gives the position again
        double[] point = {51.007, 7.013};
        double[] center = {51.005, 7.01};
        GeoMath.shiftPoint(point, center, 35);
        GeoMath.shiftPoint(point, center, -35);
        assertArrayEquals(new double[]{51.007, 7.013}, point, 1e-9);
    }

    @Test
    public void tilesLoadInTheBackgroundAtTheLevelOfTheZoom() throws Exception {
        // the level TileMapDrawable picks for a scale: halve the tile per halving of the scale
        int[] levels = new int[5];
        float[] scales = {4f, 1f, 0.5f, 0.3f, 0.01f};
        for (int i = 0; i < scales.length; i++) {
            levels[i] = GeoMath.clamp(GeoMath.floorLog2(1.0f / scales[i]), 0, 5);
        }
        assertArrayEquals(new int[]{0, 0, 1, 1, 5}, levels);

        Bitmap png = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(out.toByteArray(), 0, out.size(), false);
        Tile tile = new Tile(decoder, new Rect(0, 0, 256, 128), 1, 2, 1.0f);
        tile.setSampleSize(2);
        assertEquals("1_2_2", tile.getFingerprint());
        assertEquals("1_2_3", tile.getFallbackFingerprint());
        assertEquals("1_2_0", tile.getLastFallbackFingerprint());

        final SynchronousQueue<Object[]> loaded = new SynchronousQueue<>();
        LinkedBlockingQueue<Tile> queue = new LinkedBlockingQueue<>();
        TileLoader loader = new TileLoader(queue);
        loader.setListener(new TileLoader.Listener() {
            @Override
            public void onBitmapLoaded(String fingerPrint, Bitmap result) {
                loaded.offer(new Object[]{fingerPrint, result});
            }
        });
        loader.start();
        queue.put(tile);
        Object[] result = loaded.poll(10, TimeUnit.SECONDS);
        loader.shutdown();

        assertEquals("1_2_2", result[0]);
        assertEquals(64, ((Bitmap) result[1]).getWidth());
        assertEquals(32, ((Bitmap) result[1]).getHeight());
    }
}
