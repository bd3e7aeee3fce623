/*
 * Renders a large raster image split into a grid of tiles, plus map overlays, as a Drawable for a
 * TouchImageView. The constructors open one BitmapRegionDecoder per tile, from raw resources or
 * from files, and add the tile sizes up into the intrinsic size. initRendering then sizes the
 * bitmap cache and starts a TileLoader thread that reads loadQueue. On each draw the host view's
 * image matrix decides which tiles are visible and at what sample size; cached bitmaps are drawn,
 * missing ones are queued, and onBitmapLoaded stores each result in the cache and posts a redraw.
 * Overlays supplied by the host view are then painted in a fixed order, mostly with one shared
 * Paint, and release stops the loader and recycles the bitmaps.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.vdrk.rokatech.R;
import de.teldatix.android.eyeguidemap.lib.map.GeoBounds;
import de.teldatix.android.eyeguidemap.lib.map.GeoPolygon;
import de.teldatix.android.eyeguidemap.lib.map.MapMarker;
import de.teldatix.android.eyeguidemap.lib.map.RotationMode;
import de.teldatix.android.eyeguidemap.lib.model.GraphEdge;
import de.teldatix.android.eyeguidemap.lib.model.ItemList;
import de.teldatix.android.eyeguidemap.lib.model.MapItem;
import de.teldatix.android.eyeguidemap.lib.model.Place;
import de.teldatix.android.eyeguidemap.lib.util.AndroidUtils;
import de.teldatix.android.eyeguidemap.lib.util.GeoMath;

/**
 * a {@link Drawable} for rendering raster maps splitted into tiles
 */
public class TileMapDrawable extends Drawable implements TileLoader.Listener {

// ------------------------------ FIELDS ------------------------------
private static boolean useFullBitmaps = false;
/**
 * Static, so it is shared by every instance in the process; each tile load raises it to the
 * largest tile width or height seen so far, and nothing here lowers it.
 */
private static int maxTileSize = 1024;

// ------------------------------ FIELDS ------------------------------
final Rect visibleTileRect = new Rect();
/**
 * Reused source rectangle for drawing a low-resolution fallback bitmap, so draw does not allocate
 * one per tile.
 */
Rect tileSourceRect = new Rect();
/** guards the access to the bitmap cache */
private final Object bitmapLock = new Object();
/**
 * Filled by draw through queueTileLoad and consumed by the TileLoader started in initRendering;
 * draw clears it whenever the view has moved or zoomed, so only requests for the current view stay
 * pending.
 */
private final BlockingQueue<Tile> loadQueue = new LinkedBlockingQueue<>();
/**
 * Filled from the host's image matrix by draw and by getVisibleTileCenter; sampleSizeFor and
 * drawAnimatedAreas read from it, so they see whatever the most recent fill stored.
 */
private final float[] matrixValues = new float[9];
/**
 * Indexed [column][row]; every column is sized from the length of column 0, and widths and heights
 * are summed on that assumption.
 */
private final Tile[][] tiles;
/**
 * Visible part of the image in image-pixel coordinates, recomputed on every draw and tested
 * against each tile's rectangle.
 */
private final Rect visibleRect = new Rect();
/**
 * Reused by drawGraph to measure node labels so they can be centred on their node.
 */
private final Rect textBounds = new Rect();
/** total width of the tiled image */
private int totalWidth;
/** total height of the tiled image */
private int totalHeight;
/**
 * Drawn by drawAnimatedAreas for clickable polygons that have no image of their own; it is
 * recycled by release and when setPlaceholderBitmap replaces it.
 */
private Bitmap placeholderBitmap;
/** Memory cache for the tile bitmaps */
private BitmapCache bitmapCache;
/**
 * Background consumer of loadQueue; it is created and started in initRendering and stopped in
 * release.
 */
private TileLoader tileLoader;
/** the Bitmaps of the tiles */
private Bitmap[][] tileBitmaps;
/** The Projection of the current map */
private GeoBounds projection;
/**
 * Stays null until setRotationMode is called. draw compares it with NOTHING, so null is treated
 * like any rotating mode: every tile is drawn and sampleSizeFor picks the level.
 */
private RotationMode rotationMode;
/**
 * Matrix values from the previous draw, used to detect pans and zooms. The array starts as all
 * zeros, so the first draw with any non-zero translation or scale clears the queue.
 */
private float[] previousMatrixValues = new float[9];
/** default position of the placeholder graphics */
private PinPivot placeholderGravityValue = PinPivot.BOTTOM;
/** paint for drawing layer graphics */
private Paint paint;
/**
 * Host view; it supplies the image matrix, the view size, resources, the logger and all overlay
 * data.
 */
private TouchImageView touchImageView;

/**
 * A value of -1 means no flash animation is running; the first drawFlashAreas frame stores the
 * start time here.
 */
long flashStartTime = -1;

/**
 * Throws IllegalArgumentException for a null view or an empty outer array. The fields are set
 * before loadResourceTiles because it reads touchImageView and fills tiles, and initRendering runs
 * last because the cache size depends on totalWidth and totalHeight, which the loader computes.
 */
public TileMapDrawable(final TouchImageView touchImageView, final int[][] tileResources) throws IOException {
    if (touchImageView == null || tileResources.length == 0) {
        throw new IllegalArgumentException("Arguments can not be null or empty");
    }

    // The row count of every column is taken from column 0.
    tiles = new Tile[tileResources.length][tileResources[0].length];

    this.touchImageView = touchImageView;
    loadResourceTiles(tileResources);
    initRendering(touchImageView);
}

/**
 * Same steps and order as the resource constructor, but the tiles come from files; see
 * loadFileTiles for how the fallback bitmaps differ.
 */
public TileMapDrawable(final TouchImageView touchImageView, final File[][] tileFiles) throws IOException {
    if (touchImageView == null || tileFiles.length == 0) {
        throw new IllegalArgumentException("Arguments can not be null or empty");
    }

    tiles = new Tile[tileFiles.length][tileFiles[0].length];

    this.touchImageView = touchImageView;
    loadFileTiles(tileFiles);
    initRendering(touchImageView);
}

/**
 * One-time setup shared by both constructors. It must run after the tiles are loaded, since the
 * cache size is derived from the summed image size, and it starts the loader thread that lives
 * until release.
 */
private void initRendering(final TouchImageView touchImageView) {
    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    paint.setAntiAlias(true);
    // The copy gives a mutable ARGB_8888 bitmap, independent of the immutable one BitmapFactory
    // decodes.
    placeholderBitmap = BitmapFactory.decodeResource(touchImageView.getResources(),
            R.drawable.ic_action_place_48dp).copy(Bitmap.Config.ARGB_8888, true);

    // heap for the bitmap cache
    final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 2;
    // Bitmap cannot be larger than the image
    final int imageSize = totalWidth * 4 * totalHeight; // 4 bytes per pixel

    // The cache gets half of the maximum heap or the full image at 4 bytes per pixel, whichever is
    // smaller. For example, a 4096 x 4096 image needs 67,108,864 bytes; with a 256 MiB heap the
    // half-heap limit is 134,217,728, so the cache is capped at 67,108,864.
    bitmapCache = new BitmapCache(Math.min(cacheSize, imageSize));
    // The loader reads the same queue that draw fills, and reports results back through
    // onBitmapLoaded on this object.
    tileLoader = new TileLoader(loadQueue);
    tileLoader.setListener(this);
    tileLoader.start();
}

/**
 * For each resource id it opens the raw stream, wraps it in a region decoder as a full-size Tile
 * at scale 1.0, and always decodes a heavily subsampled fallback bitmap into tileBitmaps. It also
 * adds the column widths and row heights into totalWidth and totalHeight.
 */
private void loadResourceTiles(final int[][] tileResources) throws IOException {
    final Resources resources = touchImageView.getResources();

    tileBitmaps = new Bitmap[tileResources.length][tileResources[0].length];

    final BitmapFactory.Options o = new BitmapFactory.Options();
    o.inPreferredConfig = Bitmap.Config.RGB_565;
    o.inPreferQualityOverSpeed = true;
    // Each side is reduced 32-fold: a 1024 x 1024 tile gives a 32 x 32 fallback, which at
    // RGB_565's 2 bytes per pixel takes 2,048 bytes.
    o.inSampleSize = 32;

    for (int x = 0; x < tileResources.length; x++) {
        for (int y = 0; y < tileResources[x].length; y++) {
            AndroidUtils.log(touchImageView.getLogger(), "loading tile[" + x + "][" + y + "] value: " +
                    tileResources[x][y]);

            // The stream feeds only the region decoder; the fallback below is decoded again from
            // the resource id.
            final InputStream is = resources.openRawResource(tileResources[x][y]);

            // fast region decoder for rendering
            final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            tiles[x][y] = new Tile(
                    decoder,
                    new Rect(0, 0, decoder.getWidth(), decoder.getHeight()),
                    x,
                    y,
                    1.0f
            );

            AndroidUtils.log(touchImageView.getLogger(), "created tile[" + x + "][" + y + "] ");

            // regular Bitmap used as fallback when the renderer was not fast enough
            final Bitmap bitmap =
                    BitmapFactory.decodeResource(resources, tileResources[x][y], o);

            AndroidUtils.log(touchImageView.getLogger(), "bitmap for tile[" + x + "][" + y + "] loaded");
            tileBitmaps[x][y] = bitmap;

            // Grows the static maximum to this tile's larger side.
            maxTileSize = Math.max(maxTileSize, Math.max(tiles[x][y].getWidth(), tiles[x][y].getHeight()));

            // Only row 0 contributes widths and only column 0 contributes heights, so each column
            // and each row is counted once. Three columns 1024, 1024 and 512 wide give totalWidth
            // 2560.
            if (y == 0) {
                totalWidth += tiles[x][y].getWidth();
            }

            if (x == 0) {
                totalHeight += tiles[x][y].getHeight();
            }

            // The decoder was created with isShareable false, so per the Android API it keeps its
            // own copy of the input and remains usable after the stream is closed.
            is.close();
        }
    }
}

/**
 * Same loop as loadResourceTiles, but the fallback is decoded as ARGB_8888 and only when
 * useFullBitmaps is set; otherwise every tileBitmaps entry stays null.
 */
private void loadFileTiles(final File[][] tileFiles) throws IOException {
    tileBitmaps = new Bitmap[tileFiles.length][tileFiles[0].length];

    final BitmapFactory.Options o = new BitmapFactory.Options();
    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
    o.inPreferQualityOverSpeed = true;
    o.inSampleSize = 32;

    for (int x = 0; x < tileFiles.length; x++) {
        for (int y = 0; y < tileFiles[x].length; y++) {
            AndroidUtils.log(touchImageView.getLogger(), "loading tile[" + x + "][" + y + "] value: " +
                    tileFiles[x][y]);

            InputStream is;
            // A FileNotFoundException on the first open gets one logged retry; a second failure
            // propagates out of the constructor as an IOException.
            try {
                is = new FileInputStream(tileFiles[x][y]);
            } catch (FileNotFoundException e) {
                AndroidUtils.log(touchImageView.getLogger(), "reopening file: " + tileFiles[x][y]);
                is = new FileInputStream(tileFiles[x][y]);
            }

            // fast region decoder for rendering
            final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            tiles[x][y] = new Tile(
                    decoder,
                    new Rect(0, 0, decoder.getWidth(), decoder.getHeight()),
                    x,
                    y,
                    1.0f
            );

            AndroidUtils.log(touchImageView.getLogger(), "created tile[" + x + "][" + y + "] ");

            // Without this fallback, a tile whose bitmap is not yet cached draws nothing.
            if (useFullBitmaps) {
                // regular Bitmap used as fallback when the renderer was not fast enough
                final Bitmap bitmap =
                        BitmapFactory.decodeFile(tileFiles[x][y].getAbsolutePath(), o);

                AndroidUtils.log(touchImageView.getLogger(), "bitmap for tile[" + x + "][" + y + "] loaded");
                tileBitmaps[x][y] = bitmap;
            }

            // Same size bookkeeping as for resource tiles: the static maximum, plus row-0 widths
            // and column-0 heights.
            maxTileSize = Math.max(maxTileSize, Math.max(tiles[x][y].getWidth(), tiles[x][y].getHeight()));

            if (y == 0) {
                totalWidth += tiles[x][y].getWidth();
            }

            if (x == 0) {
                totalHeight += tiles[x][y].getHeight();
            }

            is.close();
        }
    }
}

/**
 * Listener callback from TileLoader. A null result is ignored. The put happens under bitmapLock,
 * the same lock draw holds for its main lookup. Posting through a Handler on the main looper makes
 * invalidateSelf run on the main thread, whatever thread delivered the bitmap.
 */
@Override
public void onBitmapLoaded(String fingerPrint, Bitmap result) {
    if (result != null) {
        synchronized (bitmapLock) {
            bitmapCache.put(fingerPrint, result);

            new Handler(touchImageView.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            });
        }
    }
}

// --------------------- GETTER / SETTER METHODS ---------------------

@Override
public void setAlpha(int alpha) {
    // The drawable is redrawn only when the alpha actually changes.
    if (alpha != paint.getAlpha()) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }
}

@Override
public int getAlpha() {
    return paint.getAlpha();
}

@Override
public int getOpacity() {
    // With fallback bitmaps on, the drawable is translucent if they are missing, if the first
    // tile's fallback has alpha (only that one is checked), or if the paint alpha is below 255;
    // otherwise it always reports OPAQUE.
    if (useFullBitmaps) {
        if (tileBitmaps == null || tileBitmaps[0][0].hasAlpha() || paint.getAlpha() < 255) {
            return PixelFormat.TRANSLUCENT;
        } else {
            return PixelFormat.OPAQUE;
        }
    } else {
        return PixelFormat.OPAQUE;
    }
}

// -------------------------- OTHER METHODS --------------------------

@Override
public void setColorFilter(ColorFilter colorFilter) {
    // The filter is set on the shared paint, so it affects the tiles and every overlay drawn with
    // that paint.
    paint.setColorFilter(colorFilter);
    invalidateSelf();
}

@Override
public int getIntrinsicWidth() {
    // The summed width of all columns; the overlay methods pass it to projection as the image
    // width when converting geographic positions to pixels.
    return totalWidth;
}

@Override
public int getIntrinsicHeight() {
    return totalHeight;
}

/**
 * Turns the view's bounds into image coordinates by undoing translation and scale (only MSCALE_X
 * is read, so no rotation or skew is modelled), clamps them to the image, stores them in
 * visibleTileRect and returns the centre. Example: tx -500, scale 0.5, view 1080 wide gives left
 * 1000 and right round(1580 / 0.5) = 3160, then clamped to totalWidth.
 */
private Point getVisibleTileCenter() {
    touchImageView.getImageMatrix().getValues(matrixValues);

    final float tx = matrixValues[Matrix.MTRANS_X];
    final float ty = matrixValues[Matrix.MTRANS_Y];
    final float scale = matrixValues[Matrix.MSCALE_X];

    // rectangle of the visible area
    final int left = Math.max(0, (int) (-tx / scale));
    final int top = Math.max(0, (int) (-ty / scale));
    final int right = Math.min(totalWidth, Math.round((-tx + touchImageView.getWidth()) / scale));
    final int bottom = Math.min(totalHeight, Math.round((-ty + touchImageView.getHeight()) / scale));

    visibleTileRect.set(left, top, right, bottom);
    return new Point(visibleTileRect.centerX(), visibleTileRect.centerY());
}

/**
 * Each frame: resets the paint alpha, reads the image matrix, drops queued loads after a move,
 * computes the visible rectangle, then walks the tiles column by column. Each tile gets a sample
 * size and a cache lookup; the exact fingerprint is tried first, then the two fallback
 * fingerprints, and a miss on the exact one queues a load. The overlays are drawn afterwards in a
 * fixed order, each painting over the ones before it.
 */
@Override
public void draw(Canvas canvas) {
    // Overlay methods leave other alpha values on the shared paint (for example 180 for hotspots,
    // or the flash fade), so each frame starts opaque for the tiles.
    paint.setAlpha(255);

    // get the transformation matrix of this drawable
    touchImageView.getImageMatrix().getValues(matrixValues);

    final float tx = matrixValues[Matrix.MTRANS_X];
    final float ty = matrixValues[Matrix.MTRANS_Y];
    final float scale = matrixValues[Matrix.MSCALE_X];

    // did on move happen?
    if (tx != previousMatrixValues[Matrix.MTRANS_X] || ty != previousMatrixValues[Matrix.MTRANS_Y] ||
            scale != previousMatrixValues[Matrix.MSCALE_X]) {
        // then remove all items in cue
        loadQueue.clear();
    }

    // keep matrix values
    previousMatrixValues = Arrays.copyOf(matrixValues, matrixValues.length);

    // rectangle of the visible area
    final int left = Math.max(0, (int) (-tx / scale));
    // The view origin is mapped into image pixels by undoing translation and scale: tx -200 at
    // scale 2 gives left 100.
    final int top = Math.max(0, (int) (-ty / scale));
    // Right and bottom are not clamped to the image; that is harmless because they are only used
    // for intersection tests against tile rectangles. The canvas size is used here rather than the
    // view size.
    final int right = Math.round((-tx + canvas.getWidth()) / scale);
    final int bottom = Math.round((-ty + canvas.getHeight()) / scale);

    visibleRect.set(left, top, right, bottom);

    // x and y are the image-pixel offsets of the current tile. y restarts at 0 for each column,
    // and x advances once per column by the width of that column's last tile.
    int x = 0;
    int y;
    for (int xi = 0; xi < tiles.length; xi++) {
        y = 0;

        for (int yi = 0; yi < tiles[xi].length; yi++) {
            final Tile tile = tiles[xi][yi];

            // Tile bounds in image coordinates; the bitmap is stretched to fill them whatever its
            // decoded size.
            final Rect tileRect = new Rect(x, y, x + tile.getWidth(), y + tile.getHeight());

            // sample size depends on the level
            if (rotationMode != RotationMode.NOTHING) {
                // When rotating, the level depends on the tile's distance in the grid from the
                // visible centre.
                tile.setSampleSize(sampleSizeFor(xi, yi));
            } else {
                // The level is set before the cache lookup below, so that lookup uses this frame's
                // level; it is always kept within 0 to 5.
                tile.setSampleSize(GeoMath.clamp(GeoMath.floorLog2(1.0f / scale), 0, 5));
            }

            // A rotated view can show tiles outside the axis-aligned visible rectangle, so in any
            // mode other than NOTHING every tile is drawn.
            if (Rect.intersects(visibleRect, tileRect) || rotationMode != RotationMode.NOTHING) {

                Bitmap bitmap;
                synchronized (bitmapLock) {
                    bitmap = bitmapCache.get(tile.getFingerprint());
                }

                if (bitmap == null) {
                    // Only the exact fingerprint triggers a load. Coarser bitmaps already in the
                    // cache are shown meanwhile, and onBitmapLoaded redraws once the exact one
                    // arrives.
                    queueTileLoad(tile);
                    bitmap = bitmapCache.get(tile.getFallbackFingerprint());

                    if (bitmap == null) {
                        bitmap = bitmapCache.get(tile.getLastFallbackFingerprint());
                    }
                }

                if (bitmap == null) {
                    // Last resort: the 1/32 fallback is stretched to the full tile, so a 32 x 32
                    // fallback fills a 1024 x 1024 rectangle.
                    if (useFullBitmaps) {
                        if (tileBitmaps[xi][yi] != null) {
                            tileSourceRect.set(0, 0, tileBitmaps[xi][yi].getWidth(), tileBitmaps[xi][yi].getHeight());
                            canvas.drawBitmap(tileBitmaps[xi][yi], tileSourceRect, tileRect, paint);
                        }
                    }
                } else {
                    // A null source rectangle draws the whole bitmap scaled into tileRect, so
                    // cached bitmaps of any resolution fill the tile.
                    canvas.drawBitmap(bitmap, null, tileRect, paint);
                }
            }

            // next tile
            y += tileRect.height();

            // advance to the next column after the last tile of this one
            if (yi == tiles[xi].length - 1) {
                x += tileRect.width();
            }
        }
    }

    // The debug graph is drawn first, so every other overlay lies on top of it.
    if (touchImageView.debug && touchImageView.getGraph() != null) {
        drawGraph(canvas);
    }

    if (touchImageView.getMarkedAreas() != null) {
        drawMarkedAreas(canvas);
    }

    if (touchImageView.getEdgeNavigationPath() != null) {
        drawNavigationPath(canvas, scale);
    }

    if (touchImageView.getHotspots() != null) {
        drawHotspots(canvas, scale);
    }

    // The live location and the simulated position are exclusive: while simulating, only the
    // simulated one is drawn.
    if (touchImageView.isShowLocationOnMap()) {
        if (!touchImageView.isSimulating()) {
            drawUserLocation(canvas, scale);
        }
    }

    if (touchImageView.isSimulating()) {
        drawSimulatedPosition(canvas, scale);
    }

    if (touchImageView.getCustomPath() != null) {
        // The custom path uses the host's own paint, so it is not affected by the shared paint's
        // state.
        canvas.drawPath(touchImageView.getCustomPath(), touchImageView.getCustomPaint());
    }

    // Flash areas are drawn last, and drawFlashAreas keeps requesting frames until its animation
    // ends.
    if (touchImageView.getFlashAreas() != null) {
        drawFlashAreas(canvas);
    }
}

/**
 * Runs a 500 ms fade that rises 0.816 alpha per ms to 204 at 250 ms, then folds back. For example
 * 400 ms gives 326, which becomes 204 - 122 = 82. Once 500 ms have passed, the host's flash areas
 * are cleared and the timer resets.
 */
private void drawFlashAreas(Canvas canvas) {

    if (flashStartTime == -1) {
        flashStartTime = System.currentTimeMillis();
    }

    long timeDiff = System.currentTimeMillis() - flashStartTime;

    if (timeDiff >= 500) {
        touchImageView.setFlashAreas(null, -1);
        flashStartTime = -1;
    } else {
        // The alpha is derived from the elapsed time, not counted per frame, so the fade keeps its
        // duration whatever the frame rate.
        int alpha = (int) (0.816f * timeDiff);

        if (alpha > 204) {
            alpha = 204 - alpha % 204;
        }

        paint.setStrokeWidth(6);

        List<GeoPolygon> polygons = touchImageView.getFlashAreas();
        for (int i = 0; i < polygons.size(); i++) {
            // setColor replaces the alpha too, so setAlpha must follow each setColor. The colour
            // is set again per polygon because the fill pass changes it.
            paint.setColor(touchImageView.getStrokeColor());
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(polygons.get(i).getPath(), paint);

            paint.setColor(ContextCompat.getColor(touchImageView.getContext(), R.color.gray_50));
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(polygons.get(i).getPath(), paint);
        }

    }

    // Called on every invocation to get the next frame; the frame that clears the areas also
    // triggers one more draw, which sees no flash areas and stops.
    invalidateSelf();
}

/**
 * draws the field of view
 *
 * @param canvas          the canvas to draw on
 * @param radius          radius of the field of view
 * @param headingLocation origin of the field of view
 * @param value           compass accuracy, a lower value widens the field of view
 */
private void drawFieldOfView(Canvas canvas, int radius, Point headingLocation, short value) {

    Path p = new Path();

    // Lower compass accuracy gives a wider wedge: value 3 gives 30 degrees, 1 gives 60 and 0 gives
    // 75.
    int angleWidth = 30 + ((3 - value) * 15);
    // Subtracting 90 turns a compass azimuth (0 = north) into Android's angle (0 = +x, clockwise),
    // and subtracting half the width centres the wedge. Azimuth 0 with width 30 starts at -105 and
    // sweeps to -75, pointing straight up.
    float radius_angle = touchImageView.getAzimuth() - 90f - angleWidth / 2f;
    // The point on the circle where the wedge begins.
    float x_1 = (float) (headingLocation.x + radius * Math.cos((float) (radius_angle * Math.PI / 180)));
    float y_1 = (float) (headingLocation.y + radius * Math.sin((float) (radius_angle * Math.PI / 180)));

    p.moveTo(headingLocation.x, headingLocation.y);
    p.lineTo(x_1, y_1);

    // addArc starts a new contour at the arc's start point; lineTo back to the centre and close
    // then make that contour a closed wedge, which is filled and then stroked.
    p.addArc(new RectF(headingLocation.x - radius, headingLocation.y - radius,
                    headingLocation.x + radius, headingLocation.y + radius), radius_angle,
            angleWidth);

    p.lineTo(headingLocation.x, headingLocation.y);
    p.close();
    paint.setColor(touchImageView.getFOVColor());
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(p, paint);

    paint.setColor(touchImageView.getFOVStrokeColor());
    // The outline scales with the wedge: a radius of 200 gives a stroke of 4.
    paint.setStrokeWidth(radius * 0.02f);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(p, paint);
}

/**
 * draws the simulation path
 *
 * @param canvas the canvas to draw on
 * @param scale  scale of the MapView
 */
private void drawSimulatedPosition(Canvas canvas, float scale) {
    // Dividing by the zoom keeps the on-screen line width constant, since the canvas is drawn
    // through the image matrix.
    paint.setStrokeWidth(touchImageView.getNavigationPathWidth() / scale);
    paint.setColor(touchImageView.getAreaRectColor());
    paint.setStyle(Paint.Style.STROKE);

    canvas.drawPath(touchImageView.getSimPath(), paint);

    final Point pos = touchImageView.getCurrentSimPos();
    final Location location = touchImageView.getLocation();

    final Bitmap bitmap = touchImageView.getPositionBitmap();

    // The icon is drawn at 1/(2 x scale) of its size, so a 96 px bitmap at scale 1 becomes 48 px.
    final int width = (int) (bitmap.getWidth() / (scale * 2));
    final int height = (int) (bitmap.getHeight() / (scale * 2));

    // The matrix scales first, then rotates about the scaled centre, and then translates so that
    // centre lands on the simulated position.
    final Matrix m = new Matrix();
    // scale
    m.preScale(1f / (scale * 2), 1f / (scale * 2));
    // rotate
    if (touchImageView.getArrowDirection() != null) {
        // postRotate keeps the preScale above and turns the scaled bitmap around its centre.
        m.postRotate(touchImageView.getArrowDirection(), width / 2, height / 2);
    }

    // move to position
    m.postTranslate(pos.x - width / 2, pos.y - height / 2);

    // Used when there is no location or it reports zero accuracy.
    float accuracy = 10;
    if (location != null && location.getAccuracy() != 0) {
        accuracy = location.getAccuracy();
    }

    float metersPerWidth = projection.getWidthMeters();

    // Accuracy in metres is converted to image pixels and capped at 300: a 4000 px wide map
    // covering 200 m with accuracy 10 gives 200.
    int rad = (int) GeoMath.clamp(totalWidth * accuracy / metersPerWidth, 0, 300);
    // The circle is drawn only when it is larger than the icon; at scale 1 a radius of 200 gives
    // 400 against a 48 px icon, so it is drawn.
    if ((rad * scale * 2) > Math.max(height, width)) {
        paint.setColor(touchImageView.getLocationCircleStrokeColor());
        paint.setStrokeWidth(0.05f * rad);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(pos.x, pos.y, rad, paint);

        paint.setColor(touchImageView.getLocationCircleColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pos.x, pos.y, rad, paint);
    }

    if (touchImageView.isShowFOV()) {
        // The wedge reaches at least to the icon's edge, or to the accuracy circle if that is
        // larger.
        drawFieldOfView(canvas, Math.max(rad, Math.max(height, width)), pos, touchImageView.getCompassAccuracy());
    }

    // The circle colours set above carry their own alpha, so the icon is forced back to opaque.
    paint.setAlpha(255);
    canvas.drawBitmap(bitmap, m, paint);
}

/**
 * @param canvas the canvas to draw on
 * @param scale  scale of the MapView
 */
private void drawNavigationPath(Canvas canvas, float scale) {
    // The edge path is stroked and the node path filled, both in the same colour and with a width
    // that stays constant on screen.
    paint.setStrokeWidth(touchImageView.getNavigationPathWidth() / scale);
    paint.setColor(touchImageView.getAreaRectColor());
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(touchImageView.getEdgeNavigationPath(), paint);

    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(touchImageView.getNodeNavigationPath(), paint);
}

/**
 * draws the nodes and edges of the graph
 *
 * @param canvas Canvas to draw on
 */
private void drawGraph(Canvas canvas) {
    // Each item is drawn as a circle labelled with its id, plus lines for its edges. PixelNode
    // items use their stored pixel coordinates; every other item is cast to Place and projected,
    // which needs projection to be set.
    ItemList graph = touchImageView.getGraph();
    paint.setColor(ContextCompat.getColor(touchImageView.getContext(), R.color.graph_color));

    for (MapItem curr : graph.getItems()) {
        Point p = null;
        if (curr instanceof de.teldatix.android.eyeguidemap.lib.model.PixelNode) {
            de.teldatix.android.eyeguidemap.lib.model.PixelNode stair = (de.teldatix.android.eyeguidemap.lib.model.PixelNode) curr;
            p = new Point(stair.getX(), stair.getY());
        } else {
            // The geographic position is converted to image pixels using the intrinsic size and
            // the host's map rotation.
            p = projection.toPixel(((Place) curr).toLocation(), getIntrinsicWidth(), getIntrinsicHeight(), touchImageView.getMapRotation());
        }

        // The colour is chosen per item here because the label step below leaves the paint white.
        if (curr.isVisible()) {
            paint.setColor(ContextCompat.getColor(touchImageView.getContext(), R.color.graph_color_dark));
        } else {
            paint.setColor(ContextCompat.getColor(touchImageView.getContext(), R.color.graph_color));
        }

        for (GraphEdge adjacency : curr.getListeners()) {
            // Both ends of an edge are looked up by id in the same graph; each edge is drawn in
            // the current item's colour.
            MapItem s = graph.findByName(adjacency.getSourceId());
            MapItem t = graph.findByName(adjacency.getTargetId());

            Point ps = null;
            Point pt = null;

            if (s instanceof de.teldatix.android.eyeguidemap.lib.model.PixelNode) {
                de.teldatix.android.eyeguidemap.lib.model.PixelNode stairSrc = (de.teldatix.android.eyeguidemap.lib.model.PixelNode) s;
                ps = new Point(stairSrc.getX(), stairSrc.getY());
            } else {
                ps = projection.toPixel(((Place) s).toLocation(), getIntrinsicWidth(), getIntrinsicHeight(), touchImageView.getMapRotation());
            }

            if (t instanceof de.teldatix.android.eyeguidemap.lib.model.PixelNode) {
                de.teldatix.android.eyeguidemap.lib.model.PixelNode stairDest = (de.teldatix.android.eyeguidemap.lib.model.PixelNode) t;
                pt = new Point(stairDest.getX(), stairDest.getY());
            } else {
                pt = projection.toPixel(((Place) t).toLocation(), getIntrinsicWidth(), getIntrinsicHeight(), touchImageView.getMapRotation());
            }


            canvas.drawLine(ps.x, ps.y, pt.x, pt.y, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(p.x, p.y, touchImageView.getHotSpotSize(), paint);
        paint.setColor(ContextCompat.getColor(touchImageView.getContext(), R.color.white));

        String txt = curr.getId();
        paint.getTextBounds(txt, 0, txt.length(), textBounds);

        // Centres the label on the node: at (100, 100), a 40 x 10 bounds box puts the text origin
        // at (80, 105), which is the baseline for drawText.
        int offsetX = p.x - (textBounds.width() / 2);
        int offsetY = p.y + (textBounds.height() / 2);

        paint.setFakeBoldText(true);
        canvas.drawText(txt, offsetX, offsetY, paint);
    }
}

private void drawHotspots(Canvas canvas, float scale) {

    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(touchImageView.getHotSpotTextSize());
    paint.setFakeBoldText(true);

    // The dot grows when zoomed out but stays between 1x and 2x the base size. With size 20, scale
    // 0.5 gives 40, scale 0.25 is capped at 40 and scale 2 is raised to 20.
    float spotsize = GeoMath.clamp(touchImageView.getHotSpotSize() / scale, touchImageView.getHotSpotSize(), touchImageView.getHotSpotSize() * 2);

    for (MapMarker marker : touchImageView.getHotspots()) {
        if (marker.isEnabled()) {
            // Markers without a pixel position on the current map return null and are skipped.
            Point p = marker.getPixelPoint(touchImageView.getCurrentMapId(), projection, getIntrinsicWidth(), getIntrinsicHeight(), touchImageView.getMapRotation());

            if (p != null) {
                if (marker.getIcon() != null) {
                    paint.setAlpha(255);
                    // Icons follow the zoom inversely within 0.5 to 1.5: scale 4 gives 0.5 and
                    // scale 0.5 gives 1.5.
                    float markerScale = GeoMath.clamp(1f / scale, 0.5f, 1.5f);
                    final Matrix m = new Matrix();

                    if (touchImageView.getRotationMode() != RotationMode.NOTHING) {
                        Camera camera = new Camera();

                        switch (touchImageView.getRotationMode()) {
                            case ALL:
                                camera.rotateX(touchImageView.getPitch());
                                camera.rotateY(touchImageView.getRoll());
                                camera.rotateZ(-touchImageView.getAzimuth());
                                break;
                            case ONLY_DIRECTION:
                                camera.rotateZ(-touchImageView.getAzimuth());
                                break;
                            case ONLY_PITCH:
                                camera.rotateX(touchImageView.getPitch());
                                break;
                            case DIRECTION_AND_PITCH:
                                camera.rotateX(touchImageView.getPitch());
                                camera.rotateZ(-touchImageView.getAzimuth());
                                break;
                            default:
                                break;
                        }

                        // Final transform, applied to icon points from right to left: scale, shift
                        // by half the scaled size so the icon is centred on the origin, camera
                        // rotation about that centre, then translate to the marker.
                        camera.getMatrix(m);
                        m.preTranslate(-0.5f * marker.getIcon().getWidth() * markerScale, -0.5f * marker.getIcon().getHeight() * markerScale);

                        m.postTranslate(p.x, p.y);
                    } else {
                        // Without rotation, the icon is scaled and then shifted so its centre
                        // lands on the marker point.
                        m.postTranslate(p.x - 0.5f * marker.getIcon().getWidth() * markerScale,
                                p.y - 0.5f * marker.getIcon().getHeight() * markerScale);
                    }

                    m.preScale(markerScale, markerScale);
                    canvas.drawBitmap(marker.getIcon(), m, paint);

                    if (marker.getDescription() != null) {
                        paint.setColor(Color.BLACK);
                        // The description is placed to the right of the icon, at 30 px times the
                        // icon scale, and 7 px below the point.
                        canvas.drawText(marker.getDescription(), p.x + markerScale * 30, p.y + 7, paint);
                    }
                } else {
                    // Markers without an icon become a translucent dot with their priority number;
                    // the x offset of 7 or 12 roughly centres one or more characters.
                    paint.setColor(touchImageView.getHotSpotColor());
                    paint.setAlpha(180);
                    canvas.drawCircle(p.x, p.y, spotsize, paint);

                    String priority = marker.getPriority() + "";
                    paint.setColor(touchImageView.getHotSpotTextColor());

                    if (priority.length() == 1) {
                        canvas.drawText(priority, p.x - 7, p.y + 7, paint);
                    } else {
                        canvas.drawText(priority, p.x - 12, p.y + 7, paint);
                    }
                }
            }
        }
    }
}

/**
 * draw the location
 *
 * @param canvas Canvas to draw on
 * @param scale  scale of the MapView
 */
private void drawUserLocation(Canvas canvas, float scale) {
    Location location = touchImageView.getLocation();

    if (location != null) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        Bitmap bitmap = touchImageView.getPositionBitmap();

        // Scales the bitmap to the configured width: a 64 px setting with a 128 px bitmap gives
        // 0.5.
        float bitmapRatio = (float) touchImageView.getLocationBitmapSize() / bitmap.getWidth();

        // The location is drawn only with a projection, and only if it lies inside the map or
        // off-map locations are enabled.
        if (projection != null && (projection.contains(lat, lng, touchImageView.getMapRotation()) || touchImageView.isShowOffMapLocation())) {
            Point p = projection.toPixel(location, getIntrinsicWidth(), getIntrinsicHeight(), touchImageView.getMapRotation());

            if (p != null) {
                // For a positive scale the clamp bounds bracket scale itself, so scale 2 gives
                // bounds 1 to 3 and sf 2; the icon keeps a constant on-screen size.
                float sf = GeoMath.clamp(scale, 0.5f * scale, 1.5f * scale);
                int width = (int) (bitmap.getWidth() * bitmapRatio / sf);
                int height = (int) (bitmap.getHeight() * bitmapRatio / sf);
                final Matrix m = new Matrix();

                m.preScale(bitmapRatio / sf, bitmapRatio / sf);

                // An explicit arrow direction wins; otherwise the compass azimuth is used only in
                // modes that follow direction.
                if (touchImageView.getArrowDirection() != null) {
                    m.postRotate(touchImageView.getArrowDirection(), width / 2, height / 2);
                } else if (RotationMode.followsDirection(rotationMode)) {
                    m.postRotate(touchImageView.getAzimuth(), width / 2, height / 2);
                }

                m.postTranslate(p.x - width / 2, p.y - height / 2);

                float accuracy = 10;
                if (location.getAccuracy() != 0) {
                    accuracy = location.getAccuracy();
                }

                float metersPerWidth = projection.getWidthMeters();

                // Same metres-to-pixels conversion as the simulated position, capped at 300 px.
                int rad = (int) GeoMath.clamp(totalWidth * accuracy / metersPerWidth, 0, 300);

                // When the circle is forced but smaller than the icon, it is enlarged to 1.2 times
                // the icon, so a 40 px icon gives a radius of 48.
                if ((rad > Math.max(height, width)) || touchImageView.isAlwaysShowLocationCircle()) {
                    // enlarge the scale a bit to ensure that the user will not be smaller than the scaling lines
                    if (rad < Math.max(height, width)) {
                        rad = (int) (Math.max(height, width) + (Math.max(height, width) * 0.2));
                    }

                    paint.setColor(touchImageView.getLocationCircleStrokeColor());
                    paint.setStrokeWidth(0.05f * rad);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(p.x, p.y, rad, paint);

                    paint.setColor(touchImageView.getLocationCircleColor());
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(p.x, p.y, rad, paint);
                }

                if (touchImageView.isShowFOV()) {
                    // The wedge extends at least 1.5 times the icon size beyond its centre.
                    drawFieldOfView(canvas, (int) Math.max(rad, 1.5f * (Math.max(height, width))), p, touchImageView.getCompassAccuracy());
                }

                paint.setAlpha(255);
                canvas.drawBitmap(bitmap, m, paint);
            }
        }
    }
}

/**
 * Strokes each visible polygon in the area colour, using the polygon's touch radius as the stroke
 * width.
 */
public void drawMarkedAreas(Canvas canvas) {
    paint.setColor(touchImageView.getAreaRectColor());
    paint.setStyle(Paint.Style.STROKE);

    for (GeoPolygon poly : touchImageView.getMarkedAreas()) {
        if (poly.isVisible()) {
            paint.setStrokeWidth(poly.getTouchRadius());
            canvas.drawPath(poly.getPath(), paint);
        }
    }
}

/**
 * Draws a marker pin at the centroid of each clickable polygon, mapped to view coordinates with
 * the last stored matrix values. Blink and bounce animations are derived from the clock, and a new
 * frame is requested only while one of them is present.
 */
public void drawAnimatedAreas(Canvas canvas) {

    final float tx = matrixValues[Matrix.MTRANS_X];
    final float ty = matrixValues[Matrix.MTRANS_Y];
    final float scale = matrixValues[Matrix.MSCALE_X];

    final long time = System.currentTimeMillis();
    // The blink cycle lasts 1600 ms and the bounce cycle 800 ms, both taken from the wall clock.
    final int animTime = (int) (time % 1600);
    final int bounceTime = (int) (time % 800);

    // Alpha climbs from 51 to 255 over the first 800 ms, then falls: 1000 ms gives 255, which
    // becomes 255 - 51 = 204, and 1599 ms gives 407, which becomes 52.
    int alpha = (int) (0.255f * animTime);

    if (alpha > 204) {
        alpha = 255 - alpha % 204;
    } else {
        alpha += 51;
    }

    boolean isAnimated = false;

    for (GeoPolygon poly : touchImageView.getMarkedAreas()) {
        if (poly.isClickable()) {
            PointF centroidF = poly.getCentroid();

            // Maps the centroid from image to view coordinates with the stored translation and
            // scale.
            float xy[] = new float[]{centroidF.x * scale + tx, centroidF.y * scale + ty};

            // The pin size follows the zoom inversely, kept between the polygon's base scale and
            // its scale.
            float sf = GeoMath.clamp(1 / scale, poly.getBaseScale(), poly.getScale());
            Bitmap bitmap = placeholderBitmap;

            if (poly.getImage() != null) {
                bitmap = poly.getImage();
            }

            PinPivot gravity = placeholderGravityValue;

            if (poly.getRenderer() != null) {
                gravity = poly.getRenderer();
            }

            // Keeps the bitmap's aspect ratio: a 48 x 96 bitmap with a label size of 40 and sf 1
            // is drawn 40 x 80.
            float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            float width = poly.getLabelSizePx() * sf;
            float height = ratio * width;

            float bounce = 0;

            paint.setAlpha(255);

            switch (poly.getAnimationType()) {
                case ANIMATION_TYPE_BLINK:
                    isAnimated = true;
                    paint.setAlpha(alpha);
                    break;
                case ANIMATION_TYPE_BOUNCE:
                    isAnimated = true;
                    float bRad = poly.getBounds().height() / 2f;
                    // A triangle wave over 800 ms: with half-height 20, 0 ms gives 20, 400 ms
                    // gives 0 and 600 ms gives 10, all multiplied by the view scale.
                    bounce = Math.abs(2 * bounceTime * bRad / 800f - bRad) * touchImageView.getScale();
                    break;
            }

            if (touchImageView.getRotationMode() != RotationMode.NOTHING) {
                Matrix m = new Matrix();
                Camera camera = new Camera();

                switch (touchImageView.getRotationMode()) {
                    case ALL:
                        camera.rotateX(touchImageView.getPitch());
                        camera.rotateY(touchImageView.getRoll());
                        camera.rotateZ(touchImageView.getAzimuth());
                        break;
                    case ONLY_DIRECTION:
                        camera.rotateZ(touchImageView.getAzimuth());
                        break;
                    case ONLY_PITCH:
                        camera.rotateX(touchImageView.getPitch());
                        break;
                    case DIRECTION_AND_PITCH:
                        camera.rotateX(touchImageView.getPitch());
                        camera.rotateZ(touchImageView.getAzimuth());
                        break;
                    default:
                        break;
                }

                // Only the anchor point is moved, by rotating it about the canvas centre; the
                // bitmap itself is drawn unrotated.
                camera.getMatrix(m);
                m.preTranslate(-canvas.getWidth() * 0.5f, -canvas.getHeight() * 0.5f);

                m.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);

                m.mapPoints(xy);
            }


            // BOTTOM puts the bitmap's bottom-centre on the point and CENTER its middle; only
            // these two pivots draw anything.
            switch (gravity) {
                case BOTTOM:
                    RectF r = new RectF(xy[0] - width / 2, xy[1] - height, xy[0] + width / 2, xy[1]);
                    r.offset(0, -bounce);
                    canvas.drawBitmap(bitmap, null, r, paint);
                    break;
                case CENTER:
                    r = new RectF(xy[0] - width / 2, xy[1] - height / 2, xy[0] + width / 2, xy[1] + height / 2);
                    r.offset(0, -bounce);
                    canvas.drawBitmap(bitmap, null, r, paint);
                    break;
            }
        }
    }

    // Static pins need no further frames; blinking or bouncing ones keep requesting them.
    if (isAnimated) {
        invalidateSelf();
    }
}

/**
 * queues the tile for loading unless it is already queued
 *
 * @param tile the tile to load
 */
private void queueTileLoad(Tile tile) {
    try {
        if (!loadQueue.contains(tile)) {
            loadQueue.put(tile);
        }
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
}

/**
 * Finds the grid index nearest the given image point. With four 1000 px columns, x 1200 leaves the
 * walk at index 2 with cx 2000; 1200 - 1000 = 200 is below 500, so it steps back to 1. x 1700
 * stays at 2, and a point in the last column yields tiles.length. The row index comes from the
 * same walk down column 0's heights, with its own step-back test.
 */
private Point tileIndexAt(final Point center) {
    // the current position is approximated by the center position.. we should do something better

    boolean xRound = false;
    boolean yRound = false;

    int xIndex = 0;
    int yIndex = 0;

    int cx = 0;
    int cy = 0;

    xIndex = 0;
    while (cx <= center.x && xIndex < tiles.length) {
        cx += tiles[xIndex][0].getWidth();
        xIndex++;
    }

    yIndex = 0;
    while (cy <= center.y && yIndex < tiles[0].length) {
        cy += tiles[0][yIndex].getHeight();
        yIndex++;
    }

    // step back one tile when the position lies in the first half of the found tile
    if (xIndex < tiles.length && xIndex > 0 && center.x - (cx - tiles[xIndex - 1][0].getWidth()) < tiles[xIndex - 1][0].getWidth() / 2) {
        xRound = true;
    }

    if (yIndex < tiles[0].length && yIndex > 1 && center.y - (cy - tiles[0][yIndex - 1].getWidth() / 2) < tiles[0][yIndex - 1].getHeight() / 2) {
        yRound = true;
    }

    return new Point(xIndex - (xRound ? 1 : 0), yIndex - (yRound ? 1 : 0));
}

/**
 * @param x column of the tile
 * @param y row of the tile
 * @return sample size for the tile, larger the further it is from the visible center
 */
private int sampleSizeFor(int x, int y) {
    // getVisibleTileCenter refills matrixValues from the image matrix, so the scale read next is
    // current; draw calls this once per tile.
    final Point center = tileIndexAt(getVisibleTileCenter());
    final float scale = matrixValues[Matrix.MSCALE_X];

    int diffx, diffy;

    if (x < center.x) {
        diffx = center.x - x;
    } else {
        diffx = x - center.x;
    }

    if (y < center.y) {
        diffy = center.y - y;
    } else {
        diffy = y - center.y;
    }

    int initDensity = GeoMath.floorLog2(1 / scale);
    int riemann = tiles.length * tiles[0].length;


    if (riemann < 20) {
        return GeoMath.clamp(initDensity, 0, 5);
    } else if (riemann < 40) {
        double density = Math.sqrt(Math.pow(diffx, 2) + Math.pow(diffy, 2));
        density = (density * scale) + initDensity;
        return GeoMath.clamp((int) density, 0, 9);
    } else {
        double density = Math.sqrt(Math.pow(diffx, 2) + Math.pow(diffy, 2)) * 1.35f;
        density = (density * scale) + initDensity;
        return GeoMath.clamp((int) density, 0, 9);
    }
}

/**
 * @param geoPolygon projection of the current map
 */
public void setProjection(GeoBounds geoPolygon) {
    // Needed by the location, simulation and graph overlays; drawSimulatedPosition reads it
    // without a null check.
    projection = geoPolygon;
}

public void setRotationMode(RotationMode rotationMode) {
    // Affects tile selection in draw and arrow rotation in drawUserLocation; the hotspot and
    // animated-area drawing read the host's rotation mode instead.
    this.rotationMode = rotationMode;
}

public void release() {
    // The loader thread is stopped before the pending requests and cached bitmaps are dropped.
    tileLoader.shutdown();
    loadQueue.clear();
    bitmapCache.clear();

    placeholderBitmap.recycle();
    placeholderBitmap = null;

    // Fallback bitmaps are recycled one by one; null entries, such as file tiles without full
    // bitmaps, are skipped.
    if (tileBitmaps != null) {
        for (int x = 0; x < tileBitmaps.length; x++) {
            for (int y = 0; y < tileBitmaps[x].length; y++) {
                if (tileBitmaps[x][y] != null) {
                    tileBitmaps[x][y].recycle();
                    tileBitmaps[x][y] = null;
                }
            }
        }
    }

    tileBitmaps = null;
}

/**
 * @return the projection of the current map
 */
public GeoBounds getProjection() {
    return projection;
}

/**
 * @param b the new placeholder graphic, the previous one is recycled
 */
public void setPlaceholderBitmap(Bitmap b) {
    // The old bitmap is recycled unless it is the same object. The new one is then owned by this
    // drawable and is recycled on the next replacement or in release.
    if (b != placeholderBitmap) {
        placeholderBitmap.recycle();
        placeholderBitmap = b;
    }
}

public void setPlaceholderGravity(PinPivot g) {
    // Pivot used for polygons whose own renderer is null.
    placeholderGravityValue = g;
}

}
