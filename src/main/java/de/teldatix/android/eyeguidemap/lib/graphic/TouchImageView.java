/*
 * Shows a tiled map drawable in an ImageView through a private matrix, and turns taps, double
 * taps, drags and pinches into hotspot and area callbacks or into pans and zooms that keep the
 * image inside the view. Each gesture first copies scale and translation out of imageMatrix into
 * shared fields with updateMatrixValues. It then works out a bounded delta with computeTranslation
 * or computeClampedTranslation, posts that delta onto imageMatrix and asks for a redraw; longer
 * moves run as a ZoomAnimation. Orientation sensor readings become azimuth, pitch and roll
 * offsets, which onDraw turns into a 3D camera rotation chosen by the rotation mode. Maps are
 * picked from a list of definitions by id or by the projection that contains a location, and a
 * saved bundle can bring back scale and translation when a drawable is set.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements OrientationListener so the SensorHelper built in initSensors can deliver orientation
 * readings to onOrientationChanged.
 */
public class TouchImageView extends ImageView implements de.teldatix.android.eyeguidemap.lib.graphic.SensorHelper.OrientationListener {
    public boolean debug;

    /**
     * Length in milliseconds of the double-tap zoom animation.
     */
    private static final int FLYTO_DURATION = 300;
    private static final int DEFAULT_LOCATION_BITMAP_SIZE = 15;
    /**
     * Static, so every instance shares one value: each constructor call and each
     * setLocationBitmapSize call overwrites it in pixels for all views.
     */
    private static int locationBitmapSize;

    /**
     * the matrix we use for showing the image in TouchImageView
     */
    private final Matrix imageMatrix;
    /**
     * field to temporarily save the image matrix values for calculations
     */
    private final float[] matrixValues;
    private final MatrixHolder matrixHolder;

    /**
     * 3d camera for rotations
     */
    private final Camera camera;
    /**
     * Filled from the camera on each draw that applies a rotation; toImageCoordinates reuses the
     * last drawn value to map taps back through the same rotation.
     */
    private final Matrix cameraMatrix;
    /**
     * rotation of the device display
     */
    private int rotation;
    /**
     * Sensor helper for rotate the image matrix
     */
    private de.teldatix.android.eyeguidemap.lib.graphic.SensorHelper orientationSensor;
    /**
     * The manager for the sensors
     */
    private SensorManager sensorManager;
    /**
     * true, while the map animates back into its bounds after scaling
     */
    private boolean animating = false;

    /**
     * The Drawable that is drawn to the canvas
     */
    private TileMapDrawable tileDrawable;
    /**
     * The Intrinsic width of the drawable Bitmap
     */
    private int drawableWidth;
    /**
     * The Intrinsic height of the drawable Bitmap
     */
    private int drawableHeight;
    /**
     * Heading of the current map in degrees, or null for none; updateAzimuth adds it to the sensor
     * azimuth, and the projection receives it when converting locations.
     */
    private Float mapRotation;

    /**
     * current scale of the map
     */
    private float scale;
    /**
     * Chooses the starting zoom in resetImageMatrix: SEE_ALL fits the whole image, and any other
     * mode fills the view.
     */
    private de.teldatix.android.eyeguidemap.lib.util.FitMode initialScaleType = de.teldatix.android.eyeguidemap.lib.util.FitMode.SEE_ALL;
    /**
     * Chooses where resetImageMatrix places the scaled image: centered, bottom-right aligned, or
     * at the top-left corner for any other anchor.
     */
    private de.teldatix.android.eyeguidemap.lib.util.Anchor initialTranslation = de.teldatix.android.eyeguidemap.lib.util.Anchor.CENTER;

    /**
     * Read by setImageDrawable each time a new drawable arrives; it is never cleared here, so
     * later drawables restore from it as well.
     */
    private Bundle restoreBundle;
    /**
     * Last configuration orientation from onConfigurationChanged; it is 0 until the first change,
     * is written to the state bundle, and is compared against on restore.
     */
    private int orientation;

    /**
     * The data holder for the current location
     */
    private Location location;

    /**
     * Upper limit for pinch zoom; getMinScale and getInitialScale are also capped at it.
     */
    private float maxScale = 3.0F;
    /**
     * transX and transY hold the matrix translation as of the last updateMatrixValues call, so
     * they are only current right after that call.
     */
    private float transX;
    private float transY;

    private Float arrowDirection;

    /**
     * Latest compass accuracy from the SensorHelper accuracy listener.
     */
    private short compassAccuracy;

    private final GestureHandler gestureHandler;

    /**
     * Focus point of the previous onScale step; null at the start of each pinch, so the first step
     * zooms without panning.
     */
    private Float lastFocusX;
    private Float lastFocusY;

    /**
     * the bitmap for the location
     */
    private Bitmap positionBitmap;

    /**
     * pitchOffset, rollOffset and azimuthOffset hold the latest sensor angles in degrees, and each
     * changes only when a reading moves by more than 0.1; azimuthOffset already includes
     * mapRotation.
     */
    private float pitchOffset;
    private float rollOffset;
    /**
     * Azimuth used by the last draw, which is azimuthOffset plus 90 degrees per display rotation
     * step in direction-following modes.
     */
    private float azimuth;
    private float azimuthOffset;

    /**
     * Pitch and roll applied in the last draw, after axis swapping and clamping.
     */
    private float pitch;

    /**
     * the id of the currently shown map
     */
    private String currentMapId;

    /**
     * true, if the location is always visible at the map
     */
    private boolean alwaysShowLocationCircle;

    private int strokeColor = Color.BLUE;
    private List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> flashAreas;
    private float roll;
    /**
     * true, if the location is shown on the map
     */
    private boolean showLocationOnMap = false;
    /**
     * true, if the map should follow the location
     */
    private boolean followLocation = false;
    /**
     * The selected rotation mode
     */
    private de.teldatix.android.eyeguidemap.lib.map.RotationMode rotationMode = de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING;

    private boolean locationManually;
    private boolean showOffMapLocation = false;
    private boolean showFOV;
    /**
     * Default display, read on every rotated draw to learn its current rotation.
     */
    private final Display display;
    private MapListener mapListener;
    private de.teldatix.android.eyeguidemap.lib.util.LogListener logger;
    private de.teldatix.android.eyeguidemap.lib.model.DefaultItemList graph;

    /**
     * Owned list that addMarkedAreas appends to; getMarkedAreas hands out this same list.
     */
    private final List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> markedAreas;
    private Path nodeNavigationPath;
    private Path edgeNavigationPath;
    private Path customPath;
    private Paint customPaint;
    private NavigationListener navigationListener;
    private boolean simulating = false;
    private List<String> currentPath;
    private de.teldatix.android.eyeguidemap.lib.model.TileList simulationGraph;
    private Path simPath;
    private int simPosX;
    private int simPosY;
    private int durationPerMeter = 1500;
    private Handler handler = new Handler();
    private int navigationPathWidth = 3;
    private int locationCircleColor = Color.BLUE;
    private int locationCircleStrokeColor = Color.BLUE;
    private int areaRectColor = Color.BLUE;
    private int hotSpotColor = Color.CYAN;
    private int hotSpotSize = 20;
    private int hotSpotTextSize = 20;
    private int hotSpotTextColor = Color.WHITE;
    private int fovColor = Color.CYAN;
    private int fovStrokeColor = Color.CYAN;

    private List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> clickableAreas;

    private List<de.teldatix.android.eyeguidemap.lib.map.MapMarker> hotspots;

    private de.teldatix.android.eyeguidemap.lib.map.LocationTracker hotspotManager;

    /**
     * findMapById and loadMapForLocation loop over this list, so setMaps must be called before
     * either runs.
     */
    private List<MapDefinition> maps;

    public TouchImageView(final Context context) {
        this(context, null);
    }

    public TouchImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the matrices, the sensor helper, the default position pin bitmap and the gesture
     * handler, and forces the MATRIX scale type through the superclass.
     */
    public TouchImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Matrix.getValues writes nine floats, so the buffer is sized to match.
        matrixValues = new float[9];

        imageMatrix = new Matrix();
        matrixHolder = new MatrixHolder();

        cameraMatrix = new Matrix();

        markedAreas = new ArrayList<>();

        initSensors();
        camera = new Camera();

        positionBitmap = de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(),
                com.vdrk.rokatech.R.drawable.position_pin));
        // Converts the default of 15 dp to pixels for this screen density.
        locationBitmapSize = de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.dpToPx(DEFAULT_LOCATION_BITMAP_SIZE, getResources().getDisplayMetrics());

        display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // Each gesture callback reads the matrix fresh with updateMatrixValues before computing,
        // because other gestures or animations may have changed it since.
        GestureHandler.GestureListener gestureListener = new GestureHandler.GestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Converts the tap from view pixels to image pixels by inverting scale,
                // translation and any camera rotation, so it can be compared with projected marker
                // positions.
                PointF point = toImageCoordinates(e.getX(), e.getY());

                boolean foundItem = false;
                List<de.teldatix.android.eyeguidemap.lib.map.MapMarker> hotspots = TouchImageView.this.hotspots;
                if (hotspots != null && mapListener != null) {
                    // Icon hit boxes scale with 1/scale, bounded to [0.5, 1.5]; for example, at
                    // scale 4 the 0.25 is raised to 0.5, so a 40 px icon gets a 20 px wide box in
                    // image pixels.
                    float scaleFactorWithoutRotation = de.teldatix.android.eyeguidemap.lib.util.GeoMath.clamp(1f / scale, 0.5f, 1.5f);
                    for (de.teldatix.android.eyeguidemap.lib.map.MapMarker mapMarker : TouchImageView.this.hotspots) {
                        // Projects the marker location to image pixels using the drawable's
                        // intrinsic size and the map rotation; markers that project to null are
                        // skipped.
                        Point pos = tileDrawable.getProjection()
                                .toPixel(mapMarker.getLocation(), tileDrawable.getIntrinsicWidth(), tileDrawable.getIntrinsicHeight(),
                                        mapRotation);

                        if (pos == null) {
                            continue;
                        }
                        if (mapMarker.getIcon() != null) {
                            float width = mapMarker.getIcon().getWidth() * scaleFactorWithoutRotation;
                            float height = mapMarker.getIcon().getHeight() * scaleFactorWithoutRotation;

                            // Hit box centered on the projected point; the first marker that
                            // contains the tap wins and the loop stops.
                            RectF markerRect = new RectF(pos.x - width / 2, pos.y - height / 2,
                                    pos.x + width / 2, pos.y + height / 2);
                            if (markerRect.contains(point.x, point.y)) {
                                mapListener.onHotspotSelected(mapMarker);
                                tileDrawable.invalidateSelf();
                                foundItem = true;
                                break;
                            }
                        } else {
                            // Marker reach is hotSpotSize/scale, bounded to [size, 2×size]; with
                            // size 20, scale 0.5 gives 40 and scale 2 gives 10, which is raised to
                            // 20. A tap counts when it lies closer than this on both axes.
                            float markerSize = de.teldatix.android.eyeguidemap.lib.util.GeoMath.clamp(TouchImageView.this.getHotSpotSize() / scale,
                                    TouchImageView.this.getHotSpotSize(), TouchImageView.this.getHotSpotSize() * 2);
                            if (pos == null) {
                                continue;
                            }
                            if (Math.abs(pos.x - point.x) < markerSize && Math.abs(pos.y - point.y) < markerSize) {
                                mapListener.onHotspotSelected(mapMarker);
                                tileDrawable.invalidateSelf();
                                foundItem = true;
                                break;
                            }
                        }
                    }
                }

                // Every clickable area containing the tap is collected and reported in one call,
                // and this happens even when a hotspot was also hit.
                boolean foundArea = false;
                List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> area = new ArrayList<>();
                if (clickableAreas != null && mapListener != null) {
                    for (de.teldatix.android.eyeguidemap.lib.map.GeoPolygon geoPolygon : clickableAreas) {
                        if (geoPolygon.contains(point)) {
                            area.add(geoPolygon);
                            foundArea = true;
                        }
                    }
                }
                if (foundArea) {
                    mapListener.onAreasSelected(area);
                }
                // Fires only when neither a hotspot nor an area matched; all three callbacks need
                // a listener to be set.
                if (mapListener != null && !foundItem && !foundArea) {
                    mapListener.onNothingSelected();
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Consumes flings without moving the map, so there is no fling momentum.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Forwards to performLongClick so any long-click listener set on the view runs.
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At or below the fit scale, the target becomes three times the fit scale;
                // otherwise it zooms back out to the fit scale.
                updateMatrixValues();
                float targetScale = getMinScale();
                if (scale <= targetScale) {
                    targetScale *= 3;
                }

                // Keeps the tapped image point under the finger: with x=100, transX=0 and scale
                // going from 1 to 3, the target is 100 − 100·3 = −200, and image point 100 lands
                // at 100·3 − 200 = 100.
                float targetTransX = e.getX() - (e.getX() - transX) * (targetScale / TouchImageView.this.scale);
                float targetTransY = e.getY() - (e.getY() - transY) * (targetScale / TouchImageView.this.scale);

                // A zero delta makes computeTranslation return only the correction that brings the
                // target back inside the view bounds.
                targetTransX += computeTranslation(getMeasuredWidth(),
                        drawableWidth * targetScale, targetTransX, 0);
                targetTransY += computeTranslation(getMeasuredHeight(),
                        drawableHeight * targetScale, targetTransY, 0);

                // Cancels any running zoom first, which also resets the animating flag.
                clearAnimation();
                Animation zoomAnimation = new ZoomAnimation(targetScale, targetTransX, targetTransY);
                zoomAnimation.setDuration(FLYTO_DURATION);
                startAnimation(zoomAnimation);

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While the bounce-back animation set up in onScaleEnd is running, drags are
                // ignored so they do not fight it.
                if (animating) {
                    return false;
                }

                updateMatrixValues();

                float imageWidth = drawableWidth * scale;
                float imageHeight = drawableHeight * scale;

                // In direction-following modes, the drag vector is rotated by the same angle the
                // camera turns the map, so content follows the finger; the value is in degrees, as
                // postRotate expects.
                double rotRadians = de.teldatix.android.eyeguidemap.lib.map.RotationMode.followsDirection(rotationMode) ? azimuthOffset + (rotation * 90) : 0;

                float[] floats = {distanceX, distanceY};

                Matrix translateMatrix = new Matrix();
                float rotDegrees = (float) rotRadians;
                translateMatrix.postRotate(rotDegrees);
                translateMatrix.mapPoints(floats);

                distanceX = floats[0];
                distanceY = floats[1];

                // Measures the bounding box of the rotated image for the bounds check; at 90
                // degrees, width and height swap.
                RectF scroll = new RectF(0.0F, 0.0F, imageWidth, imageHeight);

                final Matrix m = new Matrix();
                m.postRotate(rotDegrees, scroll.centerX(), scroll.centerY());
                m.mapRect(scroll);

                float width = scroll.width();
                float height = scroll.height();

                // Shifts the translation by half the size difference to reach the rotated box's
                // left edge, then gets back a bounded delta, not an absolute position.
                float transX = computeTranslation(getMeasuredWidth(), width,
                        TouchImageView.this.transX + (imageWidth - width) / 2, -distanceX);

                float transY = computeTranslation(getMeasuredHeight(), height,
                        TouchImageView.this.transY + (imageHeight - height) / 2, -distanceY);

                imageMatrix.postTranslate(transX, transY);

                clearAnimation();
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);

                // Listeners hear about each drag step, but not about individual pinch steps.
                if (mapListener != null) {
                    mapListener.onMapChanged();
                }

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastFocusX = null;
                lastFocusY = null;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                updateMatrixValues();

                float imageWidth = drawableWidth * scale;
                float imageHeight = drawableHeight * scale;

                // Keeps the zoom pivot on the image when it does not reach that side of the view;
                // the x helper is reused for the vertical axis with height values.
                float focusX = clampFocusX(getMeasuredWidth(), imageWidth, transX,
                        detector.getFocusX());
                float focusY = clampFocusX(getMeasuredHeight(), imageHeight, transY,
                        detector.getFocusY());
                // Pans by how far the pinch focus moved since the last step, bounded so the image
                // does not leave its allowed range; skipped on the first step.
                if (lastFocusX != null && lastFocusY != null) {
                    float dX = computeClampedTranslation(getMeasuredWidth(), imageWidth,
                            transX, focusX - lastFocusX);
                    float dY = computeClampedTranslation(getMeasuredHeight(), imageHeight,
                            transY, focusY - lastFocusY);

                    if (dX != 0 || dY != 0) {
                        imageMatrix.postTranslate(dX, dY);
                    }
                }

                // Limits the factor so scale stays within [min, max]; with min 0.5, scale 0.6 and
                // factor 0.5, the product 0.3 is too small, so the factor becomes 0.5/0.6 ≈ 0.833.
                float factor = clampScale(getMinScale(), maxScale, scale, detector.getScaleFactor());
                imageMatrix.postScale(factor, factor, focusX, focusY);

                lastFocusX = focusX;
                lastFocusY = focusY;

                clearAnimation();
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                updateMatrixValues();

                float imageWidth = drawableWidth * scale;
                float imageHeight = drawableHeight * scale;

                // A zero delta yields only the correction needed to bring the image back within
                // the view bounds after the pinch.
                float transX = computeTranslation(getMeasuredWidth(), imageWidth,
                        TouchImageView.this.transX, 0);
                float transY = computeTranslation(getMeasuredHeight(), imageHeight,
                        TouchImageView.this.transY, 0);

                // Corrections under one pixel on both axes are skipped, so no animation starts.
                if (Math.abs(transX) < 1F && Math.abs(transY) < 1F) {
                    return;
                }

                transX = TouchImageView.this.transX + transX;
                transY = TouchImageView.this.transY + transY;

                clearAnimation();
                // Animates over 200 ms to the same scale with corrected translation; animating is
                // set after startAnimation and stays true until clearAnimation is called.
                Animation zoomAnimation = new ZoomAnimation(scale, transX, transY);
                zoomAnimation.setDuration(200);
                startAnimation(zoomAnimation);
                animating = true;
                if (mapListener != null) {
                    mapListener.onMapChanged();
                }
            }
        };

        gestureHandler = new GestureHandler(context, gestureListener);

        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Redraws only when the measured size actually changes.
        int prevWidth = getMeasuredWidth();
        int prevHeight = getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (prevWidth != getMeasuredWidth() || prevHeight != getMeasuredHeight()) {
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        // Draws nothing until a drawable is set.
        if (tileDrawable == null) {
            return;
        }
        // Camera rotations add up on the camera's state, so camera and canvas are saved here and
        // restored at the end to keep each frame's rotation from building on the last.
        camera.save();
        canvas.save();
        if (rotationMode != de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING || showFOV) {
            // The display rotation is read every frame; azimuth gains 90 degrees per rotation step
            // only in direction-following modes, but it is stored even when only the FOV is shown.
            rotation = display.getRotation();
            float azimuth = azimuthOffset;
            if (de.teldatix.android.eyeguidemap.lib.map.RotationMode.followsDirection(rotationMode)) {
                azimuth += rotation * 90;
            }
            this.azimuth = azimuth;
            if (de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING != rotationMode) {
                float pitch;
                float roll;
                // Swaps and negates pitch and roll so device tilt matches the screen axes; for
                // ROTATION_90, for example, pitch is −rollOffset and roll is pitchOffset.
                if (Surface.ROTATION_90 == rotation) {
                    pitch = -rollOffset;
                    roll = pitchOffset;
                } else if (Surface.ROTATION_270 == rotation) {
                    pitch = rollOffset;
                    roll = -pitchOffset;
                } else if (Surface.ROTATION_180 == rotation) {
                    pitch = pitchOffset;
                    roll = rollOffset;
                } else {
                    pitch = -pitchOffset;
                    roll = -rollOffset;
                }
                // Tilt is bounded to ±60 degrees of pitch and ±45 degrees of roll.
                pitch = clampPitch(pitch);
                roll = clampRoll(roll);
                this.pitch = pitch;
                this.roll = roll;
                switch (rotationMode) {
                    case ALL:
                        camera.rotateX(pitch);
                        camera.rotateY(roll);
                        camera.rotateZ(azimuth);
                        break;
                    case DIRECTION_AND_PITCH:
                        camera.rotateX(pitch);
                        camera.rotateZ(azimuth);
                        break;
                    case ONLY_DIRECTION:
                        camera.rotateZ(azimuth);
                        break;
                    case ONLY_PITCH:
                        camera.rotateX(pitch);
                        break;
                }
                // Camera rotation happens about the origin, so the matrix is moved by half the
                // view size on each side to rotate about the view center.
                camera.getMatrix(cameraMatrix);
                cameraMatrix.preTranslate(-0.5f * getWidth(), -0.5f * getHeight());
                cameraMatrix.postTranslate(0.5f * getWidth(), 0.5f * getHeight());

                canvas.concat(cameraMatrix);
            }
        }
        // Pushes the internal matrix directly to ImageView each frame, bypassing the equality
        // check in the override below.
        super.setImageMatrix(imageMatrix);
        super.onDraw(canvas);
        // The camera rotation is undone before animated areas are drawn, so those areas are drawn
        // in plain view coordinates.
        canvas.restore();
        tileDrawable.drawAnimatedAreas(canvas);
        camera.restore();
    }

    /**
     * A null matrix becomes identity; the values are copied into the owned matrix, and a redraw
     * happens only when they differ.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        if (matrix == null) {
            matrix = new Matrix();
        }

        if (!this.imageMatrix.equals(matrix)) {
            this.imageMatrix.set(matrix);
            invalidate();
        }
    }

    @Override
    public Matrix getImageMatrix() {
        // Returns the live internal matrix, so changes a caller makes to it affect the view
        // without triggering a redraw.
        return imageMatrix;
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // Every event goes to the gesture handler and is always reported as consumed.
        gestureHandler.onTouchEvent(event);
        return true;
    }

    @Override
    public void clearAnimation() {
        // Also clears the animating flag that blocks drags.
        super.clearAnimation();
        animating = false;
    }

    public void setImageDrawable(final TileMapDrawable drawable) {
        // The superclass is updated even when the same drawable is passed again; only a different
        // drawable releases the old one and resets the matrix.
        super.setImageDrawable(drawable);
        if (tileDrawable == drawable) {
            return;
        }
        if (this.tileDrawable != null) {
            this.tileDrawable.release();
        }
        this.tileDrawable = drawable;


        if (drawable != null) {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();

            // Restores from the bundle only when all three of scale, transX and transY were saved;
            // otherwise the fit and anchor settings apply.
            if (restoreBundle != null && restoreBundle.containsKey("scale")
                    && restoreBundle.containsKey("transX")
                    && restoreBundle.containsKey("transY")) {
                restoreFromBundle();
            } else {
                resetImageMatrix();
            }
        } else {
            drawableWidth = 0;
            drawableHeight = 0;
        }
    }

    public TileMapDrawable getTileBitmapDrawable() {
        return tileDrawable;
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // Any scale type other than MATRIX throws an exception, because all placement goes through
        // imageMatrix.
        if (scaleType != ScaleType.MATRIX) {
            throw new IllegalArgumentException(
                    "Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
        }
        super.setScaleType(scaleType);
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        updateMatrixValues();
        // Uses the unrotated image size; see canScrollAxis for the test.
        return canScrollAxis(getMeasuredWidth(), drawableWidth * scale, transX,
                direction);
    }

    @Override
    @TargetApi(14)
    public boolean canScrollVertically(final int direction) {
        updateMatrixValues();
        return canScrollAxis(getMeasuredHeight(), drawableHeight
                        * scale, transY,
                direction);
    }

    public void setMaxScale(final float maxScale) {
        this.maxScale = maxScale;
    }

    private void resetImageMatrix() {
        imageMatrix.reset();

        // Example: a 1000×500 view with a 2000×2000 drawable gives a fit scale of min(0.5, 0.25) =
        // 0.25, so the image is 500×500 and CENTER sets transX to 250 and transY to 0.
        float scale = initialScaleType == de.teldatix.android.eyeguidemap.lib.util.FitMode.SEE_ALL ? getMinScale() : getInitialScale();

        imageMatrix.postScale(scale, scale);

        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);

        float transX;
        float transY;

        switch (initialTranslation) {
            case CENTER:
                transX = (getMeasuredWidth() - (drawableWidth * scale)) / 2f;
                transY = (getMeasuredHeight() - (drawableHeight * scale)) / 2f;
                break;
            case BOTTOM_RIGHT:
                transX = getMeasuredWidth() - (drawableWidth * scale);
                transY = getMeasuredHeight() - (drawableHeight * scale);
                break;
            default:
                transX = 0;
                transY = 0;

        }

        imageMatrix.postTranslate(transX, transY);

        invalidate();
    }

    private void updateMatrixValues() {
        imageMatrix.getValues(matrixValues);

        // Reads MSCALE_X as the single scale; every matrix change here scales both axes by the
        // same amount.
        scale = matrixValues[0];
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * Largest scale at which the whole image fits in the view, capped at maxScale.
     */
    private float getMinScale() {
        float minScale = Math.min((float) getMeasuredWidth() / drawableWidth,
                (float) getMeasuredHeight() / drawableHeight);
        if (minScale > maxScale) {
            minScale = maxScale;
        }
        return minScale;
    }

    /**
     * Smallest scale at which the image covers the whole view, capped at maxScale; a 1000×500 view
     * and a 2000×2000 drawable give 0.5.
     */
    private float getInitialScale() {
        float minScale = Math.max((float) getMeasuredWidth() / drawableWidth,
                (float) getMeasuredHeight() / drawableHeight);
        if (minScale > maxScale) {
            minScale = maxScale;
        }
        return minScale;
    }

    /**
     * A positive direction is true while the left or top edge sits left of or above 0; a negative
     * direction is true while translation exceeds viewport minus content. Example: a 1000 px view
     * with 1500 px content gives true for translation above −500. Values are rounded so sub-pixel
     * offsets do not count; zero is always false.
     */
    private static boolean canScrollAxis(final float mapSize,
                                         final float contentSize,
                                         final float transX,
                                         final int direction) {
        if (direction > 0) {
            return Math.round(transX) < 0;
        } else if (direction < 0) {
            return Math.round(transX) > mapSize
                    - Math.round(contentSize);
        } else {
            return false;
        }
    }

    public Location getLocation() {
        return location;
    }

    public boolean isShowLocationOnMap() {
        return showLocationOnMap;
    }

    public de.teldatix.android.eyeguidemap.lib.model.DefaultItemList getGraph() {
        return graph;
    }

    public Path getEdgeNavigationPath() {
        return edgeNavigationPath;
    }

    public Path getNodeNavigationPath() {
        return nodeNavigationPath;
    }

    /**
     * Keys match restoreFromBundle; oldWidth and oldHeight let a restore re-center after the view
     * size changes.
     */
    public Bundle getDrawableStateBundle() {
        updateMatrixValues();

        Bundle bundle = new Bundle();
        bundle.putFloat("transX", transX);
        bundle.putFloat("transY", transY);
        bundle.putFloat("scale", scale);
        bundle.putInt("orientation", orientation);
        bundle.putInt("oldWidth", getMeasuredWidth());
        bundle.putInt("oldHeight", getMeasuredHeight());
        return bundle;
    }

    public void setRestoreBundle(Bundle bundle) {
        restoreBundle = bundle;
    }

    /**
     * Does nothing when the saved scale is not positive; a saved scale below the current fit scale
     * is raised to the fit scale.
     */
    private void restoreFromBundle() {
        updateMatrixValues();

        float scale = restoreBundle.getFloat("scale");
        float transX = restoreBundle.getFloat("transX");
        float transY = restoreBundle.getFloat("transY");
        int orientation = restoreBundle.getInt("orientation");
        int oldWidth = restoreBundle.getInt("oldWidth");
        int oldHeight = restoreBundle.getInt("oldHeight");

        if (scale > 0) {
            // When the orientation differs, the translation shifts by half the size change; old
            // width 1080 and new width 1920 add 420.
            if (getResources().getConfiguration().orientation != orientation) {
                int paddingX = (getMeasuredWidth() - oldWidth) / 2;
                int paddingY = (getMeasuredHeight() - oldHeight) / 2;
                transX += paddingX;
                transY += paddingY;
            }
            if (scale < this.getMinScale()) {
                scale = this.getMinScale();
            }

            // From here on, scale is a relative factor.
            scale = scale / this.scale;

            // Scales about the origin, then reads the matrix again, because the translation must
            // be worked out from the scaled values.
            imageMatrix.postScale(scale, scale);
            updateMatrixValues();

            float imageWidth = drawableWidth * this.scale;
            float imageHeight = drawableHeight * this.scale;

            // Uses the display rotation stored by the last draw, and rotates the needed move the
            // same way onScroll does.
            double rotRadians = de.teldatix.android.eyeguidemap.lib.map.RotationMode.followsDirection(rotationMode) ? azimuthOffset + (rotation * 90) : 0;
            float[] floats = {-(transX - this.transX), -(transY - this.transY)};

            Matrix translateMatrix = new Matrix();
            float rotDegrees = (float) rotRadians;
            translateMatrix.postRotate(rotDegrees);
            translateMatrix.mapPoints(floats);

            float distanceX = floats[0];
            float distanceY = floats[1];

            RectF scroll = new RectF(0.0F, 0.0F, imageWidth, imageHeight);

            final Matrix m = new Matrix();
            m.postRotate(rotDegrees, scroll.centerX(), scroll.centerY());
            m.mapRect(scroll);

            float width = scroll.width();
            float height = scroll.height();

            // Passes the negated move, so computeTranslation returns the bounded delta toward the
            // saved translation.
            float transXNew = computeTranslation(getMeasuredWidth(), width,
                    this.transX + (imageWidth - width) / 2, -distanceX);

            float transYNew = computeTranslation(getMeasuredHeight(), height,
                    this.transY + (imageHeight - height) / 2, -distanceY);

            imageMatrix.postTranslate(transXNew, transYNew);

            clearAnimation();
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }

    public float getMapRotation() {
        // A null rotation reads as 0.
        return mapRotation != null ? mapRotation : 0f;
    }

    public boolean isShowFOV() {
        return showFOV;
    }

    public short getCompassAccuracy() {
        return compassAccuracy;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getRoll() {
        return roll;
    }

    public float getPitch() {
        return pitch;
    }

    public String getCurrentMapId() {
        return currentMapId;
    }

    public de.teldatix.android.eyeguidemap.lib.map.RotationMode getRotationMode() {
        return rotationMode;
    }

    public Bitmap getPositionBitmap() {
        return positionBitmap;
    }


    public void setLocationBitmap(Bitmap locationBitmap) {
        this.positionBitmap = locationBitmap;
    }

    public void setLocationBitmap(int locationBitmapRes) {
        this.positionBitmap = de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(), locationBitmapRes));
    }

    public boolean isAlwaysShowLocationCircle() {
        return alwaysShowLocationCircle;
    }

    public void setAlwaysShowLocationCircle(boolean alwaysShowLocationCircle) {
        this.alwaysShowLocationCircle = alwaysShowLocationCircle;
    }

    public void setFlashAreas(List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> flashAreas, int strokeColor) {
        this.flashAreas = flashAreas;
        this.strokeColor = strokeColor;
        postInvalidate();
    }

    public List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> getFlashAreas() {
        return flashAreas;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getScale() {
        // Refreshes from the matrix first, so the value is current even outside a gesture.
        updateMatrixValues();
        return scale;
    }

    private void setDrawableRotation(Float heading) {
        this.mapRotation = heading;
    }

    /**
     * Rebuilds the forward transform as scale, then translation, then the last camera matrix,
     * matching the order the canvas draws in, and inverts it. If inversion fails, the identity is
     * kept and the point comes back unchanged.
     */
    private PointF toImageCoordinates(float x, float y) {
        updateMatrixValues();
        float[] floats = new float[2];
        floats[0] = x;
        floats[1] = y;

        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float heading = matrixValues[Matrix.MSCALE_X];

        Matrix mm = new Matrix();
        mm.postScale(heading, heading);
        mm.postTranslate(transX, transY);
        // The camera matrix is added only when onDraw applies it, which happens whenever the
        // rotation mode is not NOTHING.
        if (rotationMode != de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING) {
            mm.postConcat(cameraMatrix);
        }
        Matrix invertMm = new Matrix();

        mm.invert(invertMm);
        invertMm.mapPoints(floats);

        x = floats[0];
        y = floats[1];

        return new PointF(x, y);
    }

    public void setHotspots(List<de.teldatix.android.eyeguidemap.lib.map.MapMarker> hotspots) {
        this.hotspots = hotspots;
        // Forwards the zones to the location tracker only when one exists.
        if (this.hotspotManager != null) {
            this.hotspotManager.setZones(hotspots);
        }
    }

    public List<de.teldatix.android.eyeguidemap.lib.map.MapMarker> getHotspots() {
        return hotspots;
    }

    public void setShowLocationOnMap(boolean showLocationOnMap) {
        this.showLocationOnMap = showLocationOnMap;
    }

    public void setClickableAreas(List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> geoPolygons) {
        this.clickableAreas = geoPolygons;
    }

    public boolean isShowOffMapLocation() {
        return showOffMapLocation;
    }

    public void setShowOffMapLocation(boolean showOffMapLocation) {
        this.showOffMapLocation = showOffMapLocation;
    }

    public void setFollowLocation(boolean followLocation) {
        // Turning following on centers at once; the IllegalStateException for a location outside
        // every map is swallowed.
        this.followLocation = followLocation;
        if (this.followLocation) {
            try {
                centerOnLocation(location);
            } catch (IllegalStateException e) {
                // ignore the state exception
            }
        }
    }

    /**
     * Loads the matching map first, which may swap the drawable, then throws unless a projection
     * exists and contains the location or off-map locations are allowed.
     */
    private void centerOnLocation(Location location) {
        loadMapForLocation(location);
        if (tileDrawable == null
                || tileDrawable.getProjection() == null
                || (!tileDrawable.getProjection().contains(location, mapRotation)
                && !showOffMapLocation)) {
            throw new IllegalStateException("Location not found in Maps (mDrawable="
                    + (tileDrawable != null ? "set" : "null")
                    + ",gpsArea="
                    + (tileDrawable != null && tileDrawable.getProjection() != null ? "set" : "null")
                    + ",showOffMapLocation="
                    + Boolean.toString(showOffMapLocation) + ")");
        }

        Point pos = tileDrawable.getProjection().toPixel(location, drawableWidth, drawableHeight, mapRotation);

        updateMatrixValues();

        // This is the location's screen offset from the view center: pos 400, scale 2, transX −100
        // and width 1000 give 800 − 500 − 100 = 200, and the negated −200 brings it to the center,
        // bounded by computeTranslation.
        float transX = pos.x * scale - getWidth() / 2 + this.transX;
        float transY = pos.y * scale - getHeight() / 2 + this.transY;

        float imageWidth = drawableWidth * scale;
        float imageHeight = drawableHeight * scale;

        transX = computeTranslation(getMeasuredWidth(), imageWidth, this.transX, -transX);

        transY = computeTranslation(getMeasuredHeight(), imageHeight, this.transY, -transY);

        imageMatrix.postTranslate(transX, transY);

        clearAnimation();
        ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
    }

    public void setLocationManually(Location location) {
        this.location = location;
        // Unlike setFollowLocation, an IllegalStateException from centering reaches the caller
        // here.
        locationManually = true;

        if (followLocation) {
            centerOnLocation(location);
        }

        ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
    }

    public void setArrowDirection(Float arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    public Float getArrowDirection() {
        return arrowDirection;
    }

    public void setShowFOV(boolean showFOV) {
        this.showFOV = showFOV;
        // Sensors are switched here only in NOTHING mode; any other rotation mode already keeps
        // them registered.
        if (rotationMode == de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING) {
            if (this.showFOV) {
                registerSensors();
            } else {
                unregisterSensors();
            }
        }
    }

    public void setMaps(List<MapDefinition> maps) {
        this.maps = maps;
    }

    public void selectMapById(String id) {
        // An unknown id makes findMapById return null, and loadMap then throws a
        // NullPointerException that this catch does not handle.
        try {
            loadMap(findMapById(id));
        } catch (IOException e) {
            String msg = de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.describeException(e);
            de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.log(logger, msg);
        }
    }

    /**
     * Returns the first map whose name equals the id, or null when none match.
     */
    private MapDefinition findMapById(String id) {
        for (MapDefinition m : maps) {
            if (m.getName().equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Loads every map whose projection contains the location, in order, so the last match stays
     * loaded.
     */
    private void loadMapForLocation(Location location) {
        for (MapDefinition m : maps) {
            if (m.getProjection() != null && m.getProjection().contains(location, mapRotation)) {
                try {
                    loadMap(m);
                } catch (IOException e) {
                    String msg = de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.describeException(e);
                    de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.log(logger, msg);
                }
            }
        }
    }

    private void loadMap(MapDefinition m) throws IOException {
        if (m == null) {
            throw new NullPointerException("map definition cannot be null");
        }
        // Reloads only when the id differs from the current one; file tiles are preferred over
        // resources.
        if (currentMapId == null || !currentMapId.equals(m.getName())) {
            if (m.getFiles() != null) {
                de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.log(logger, "Select Map for Tiles" + Arrays.toString(m.getFiles()));
                TileMapDrawable drawable = new TileMapDrawable(this, m.getFiles());
                setImageDrawable(drawable);
            } else {
                de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.log(logger, "Select Map for Tiles" + Arrays.toString(m.getResources()));
                TileMapDrawable drawable = new TileMapDrawable(this, m.getResources());
                setImageDrawable(drawable);
            }
            // The projection is set after setImageDrawable because it goes on the new
            // tileDrawable; the id is stored last, so a failure earlier leaves it unchanged and a
            // later call tries again.
            setDrawableRotation(m.getRotation());
            tileDrawable.setProjection(m.getProjection());
            currentMapId = m.getName();
        }
    }

    public void setMapRotation(Float mapRotation) {
        this.mapRotation = mapRotation;
    }

    private void initSensors() {
        // The helper reports orientation back to this view; accuracy changes are stored and
        // trigger a redraw.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = new SensorHelper(this);
        orientationSensor.setAccuracyListener(new SensorHelper.AccuracyListener() {
            @Override
            public void onAccuracyChanged(short accuracy) {
                compassAccuracy = accuracy;
                ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
            }
        });
    }

    @Override
    public void onOrientationChanged(float[] aValues, float[] mValues, float[] values /* orientation in rad*/) {
        // Converts radians to degrees as 180·v/π.
        final double degAz = 180 * values[0];
        final double degPitch = 180 * values[1];
        final double degRoll = 180 * values[2];
        float rollNew = (float) (degRoll / Math.PI);
        boolean update = updateAzimuth((float) (degAz / Math.PI));
        // Each update call comes before the || so all three always run; redraw happens only after
        // a real change, and only when rotating or when a location exists.
        update = updatePitch((float) (degPitch / Math.PI)) || update;
        update = updateRoll(rollNew) || update;
        if (update && (rotationMode != de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING || location != null)) {
            postInvalidate();
        }
    }

    public void setRotationMode(de.teldatix.android.eyeguidemap.lib.map.RotationMode rotationMode) throws IllegalAccessException {
        // Needs a drawable, because the mode is also passed to it; old offsets are zeroed before
        // the switch.
        if (tileDrawable == null) {
            throw new IllegalAccessException("No bitmap attached. Add bitmap before setting rotation");
        }

        resetRotationState();

        this.rotationMode = rotationMode;
        tileDrawable.setRotationMode(rotationMode);
        // When the FOV is shown, sensors stay on whatever the mode is.
        if (!showFOV) {
            if (rotationMode != de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING) {
                registerSensors();
            } else {
                unregisterSensors();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after reattaching if rotation or the FOV still needs sensors; detaching
        // always unregisters.
        if (rotationMode != de.teldatix.android.eyeguidemap.lib.map.RotationMode.NOTHING || showFOV) {
            registerSensors();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterSensors();
        super.onDetachedFromWindow();
    }

    private void unregisterSensors() {
        // Removes the helper from every sensor at once and then stops it.
        sensorManager.unregisterListener(orientationSensor);
        orientationSensor.stop();
    }

    private void registerSensors() {
        // Registers the accelerometer, gyroscope and magnetic field sensors at the fastest rate,
        // then starts the helper.
        sensorManager.registerListener(orientationSensor,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(orientationSensor,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(orientationSensor,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_FASTEST);
        orientationSensor.start();
    }

    private float clampPitch(float pitch) {
        if (pitch > 60) {
            pitch = 60;
        } else if (pitch < -60) {
            pitch = -60;
        }
        return pitch;
    }

    private float clampRoll(float roll) {
        if (roll > 45) {
            roll = 45;
        } else if (roll < -45) {
            roll = -45;
        }
        return roll;
    }

    /**
     * The update methods ignore changes of 0.1 degrees or less; with 10.0 stored, a new 10.05 is
     * dropped and true is returned only on a real change.
     */
    private boolean updateRoll(float roll) {
        if (Math.abs(roll - rollOffset) > 0.1f) {
            rollOffset = roll;
            return true;
        }
        return false;
    }

    private boolean updatePitch(float pitch) {
        if (Math.abs(pitch - pitchOffset) > 0.1f) {
            pitchOffset = pitch;
            return true;
        }
        return false;
    }

    /**
     * Adds the map heading before comparing, so the stored azimuth is relative to the map.
     */
    private boolean updateAzimuth(float azimuth) {
        if (mapRotation != null) {
            azimuth += mapRotation;
        }

        if (Math.abs(azimuth - azimuthOffset) > 0.1f) {
            azimuthOffset = azimuth;
            return true;
        }
        return false;
    }

    private void resetRotationState() {
        // Zeroes all three offsets and redraws, so a new mode starts unrotated.
        rollOffset = 0f;
        pitchOffset = 0f;
        azimuthOffset = 0f;
        ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
    }

    /**
     * Returns the delta to add to the translation, not the new translation. Content smaller than
     * the viewport is centered whatever the delta; with 800 px in 1000 px, it returns 100 −
     * translation. Otherwise the result stays within [viewport−content, 0]: with 1000 px and 1500
     * px, translation −100 and delta −600 give −400, ending at −500.
     */
    private static float computeTranslation(final float viewPortSize,
                                            final float contentSize,
                                            final float contentTranslation,
                                            final float delta) {
        final float diff = viewPortSize - contentSize;
        final float doubleDiffHalf = diff / 2f;
        if (doubleDiffHalf > 0) {
            return doubleDiffHalf - contentTranslation;
        }

        float t = contentTranslation + delta;
        if (t > 0) {
            return -contentTranslation;
        } else if (t < diff) {
            return diff - contentTranslation;
        }
        return delta;
    }

    /**
     * Allowed range runs from min(0, viewport−content) to max(0, viewport−content). From outside,
     * only moves back toward the range are allowed; inside, moves are bounded to it. Example: a
     * 1000 px view with 1500 px content gives [−500, 0], and translation −100 with delta 200
     * returns 100. Exactly on a limit, no branch matches and the result is 0.
     */
    private static float computeClampedTranslation(final float viewPortSize,
                                                   final float contentSize,
                                                   final float contentTranslation,
                                                   final float delta) {
        final float ltLimit = viewPortSize > contentSize ? 0f : viewPortSize
                - contentSize;
        final float gtLimit = viewPortSize > contentSize ? viewPortSize
                - contentSize : 0f;

        if (contentTranslation < ltLimit && delta > 0) {
            final float newTranslation = contentTranslation + delta;
            if (newTranslation > gtLimit) {
                return gtLimit - contentTranslation;
            }
            return delta;
        } else if (contentTranslation > gtLimit && delta < 0) {
            final float newTranslation = contentTranslation + delta;
            if (newTranslation < ltLimit) {
                return ltLimit - contentTranslation;
            }
            return delta;
        } else if (contentTranslation > ltLimit && contentTranslation < gtLimit) {
            float newTranslation = contentTranslation + delta;
            if (newTranslation < ltLimit) {
                return ltLimit - contentTranslation;
            }
            if (newTranslation > gtLimit) {
                return gtLimit - contentTranslation;
            }
            return delta;
        }
        return 0f;
    }

    /**
     * Pulls the focus onto the image's near edge when the image starts right of 0, or onto its far
     * edge when it ends before the viewport.
     */
    private static float clampFocusX(final float viewPortSize,
                                     final float contentSize,
                                     final float contentTranslation,
                                     final float focusX) {
        if (contentTranslation > 0 && focusX < contentTranslation) {
            return contentTranslation;
        }
        final float ltLimit = viewPortSize - contentSize;
        if (contentTranslation < ltLimit && focusX > contentTranslation
                + contentSize) {
            return contentTranslation + contentSize;
        }

        return focusX;
    }

    /**
     * Returns a factor that keeps scale·factor within [minScale, maxScale].
     */
    private static float clampScale(final float minScale,
                                    final float maxScale,
                                    final float scale,
                                    final float scaleBy) {
        float scaleFactor = scaleBy;
        if (scale * scaleFactor < minScale) {
            scaleFactor = minScale / scale;
        } else if (scale * scaleFactor > maxScale) {
            scaleFactor = maxScale / scale;
        }
        return scaleFactor;
    }

    public void addMarkedAreas(List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> marks) {
        // Appends the areas with duplicates kept; clearMarkedAreas below does not request a
        // redraw.
        for (de.teldatix.android.eyeguidemap.lib.map.GeoPolygon mark : marks) {
            this.markedAreas.add(mark);
        }
        postInvalidate();
    }

    public void clearMarkedAreas() {
        markedAreas.clear();
    }

    public List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> getMarkedAreas() {
        return markedAreas;
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public List<String> getCurrentPath() {
        return currentPath;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void setGraph(de.teldatix.android.eyeguidemap.lib.model.DefaultItemList graph) {
        this.graph = graph;
    }

    public void setNavigationPaths(Path nodeNavigationPath, Path edgeNavigationPath) {
        // The parameter order is node path first, then edge path.
        this.edgeNavigationPath = edgeNavigationPath;
        this.nodeNavigationPath = nodeNavigationPath;
        postInvalidate();
    }

    public void setSimulationGraph(de.teldatix.android.eyeguidemap.lib.model.TileList graph) {
        simulationGraph = graph;
    }

    public void setDurationPerMeter(int i) {
        this.durationPerMeter = i;
    }

    public boolean isSimulating() {
        return simulating;
    }

    public Path getSimPath() {
        return simPath;
    }

    public Point getCurrentSimPos() {
        // Builds a new Point on each call from the stored simulation coordinates.
        return new Point(simPosX, simPosY);
    }

    public int getNavigationPathWidth() {
        return navigationPathWidth;
    }

    public void setNavigationPathWidth(int navigationPathWidth) {
        this.navigationPathWidth = navigationPathWidth;
    }

    public int getLocationCircleColor() {
        return locationCircleColor;
    }

    public void setLocationCircleColor(int locationCircleColor) {
        this.locationCircleColor = locationCircleColor;
    }

    public int getLocationCircleStrokeColor() {
        return locationCircleStrokeColor;
    }

    public void setLocationCircleStrokeColor(int locationCircleStrokeColor) {
        this.locationCircleStrokeColor = locationCircleStrokeColor;
    }

    public int getAreaRectColor() {
        return areaRectColor;
    }

    public void setAreaRectColor(int areaRectColor) {
        this.areaRectColor = areaRectColor;
    }

    public int getHotSpotColor() {
        return hotSpotColor;
    }

    public void setHotSpotColor(int hotSpotColor) {
        this.hotSpotColor = hotSpotColor;
    }

    public int getHotSpotSize() {
        return hotSpotSize;
    }

    public void setHotSpotSize(int hotSpotSize) {
        this.hotSpotSize = hotSpotSize;
    }

    public int getHotSpotTextSize() {
        return hotSpotTextSize;
    }

    public void setHotSpotTextSize(int hotSpotTextSize) {
        this.hotSpotTextSize = hotSpotTextSize;
    }

    public int getHotSpotTextColor() {
        return hotSpotTextColor;
    }

    public void setHotSpotTextColor(int hotSpotTextColor) {
        this.hotSpotTextColor = hotSpotTextColor;
    }

    public int getFOVColor() {
        return fovColor;
    }

    public void setFOVColor(int fovColor) {
        this.fovColor = fovColor;
    }

    public void setFOVStrokeColor(int fovStrokeColor) {
        this.fovStrokeColor = fovStrokeColor;
    }

    public int getFOVStrokeColor() {
        return fovStrokeColor;
    }

    public void setPinBitmap(int resourceId) {
        // Both overloads use tileDrawable, so a drawable must be set first.
        tileDrawable.setPlaceholderBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
    }

    public void setPinBitmap(Bitmap bitmap) {
        tileDrawable.setPlaceholderBitmap(bitmap);
    }

    public void setPinPivot(final PinPivot pivot) {
        tileDrawable.setPlaceholderGravity(pivot);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        postInvalidate();
    }

    public void setLocationBitmapSize(int dp) {
        // Writes the shared static size, so the change applies to every instance.
        locationBitmapSize = de.teldatix.android.eyeguidemap.lib.util.AndroidUtils.dpToPx(dp, getResources().getDisplayMetrics());
    }

    public int getLocationBitmapSize() {
        return locationBitmapSize;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.orientation = newConfig.orientation;
    }

    public Path getCustomPath() {
        return customPath;
    }

    public Paint getCustomPaint() {
        return customPaint;
    }

    public void setLogger(de.teldatix.android.eyeguidemap.lib.util.LogListener logger) {
        this.logger = logger;
    }

    public de.teldatix.android.eyeguidemap.lib.util.LogListener getLogger() {
        return logger;
    }

    public void setInitialScaleType(final de.teldatix.android.eyeguidemap.lib.util.FitMode fitMode) {
        this.initialScaleType = fitMode;
    }

    public void setInitialTranslation(final de.teldatix.android.eyeguidemap.lib.util.Anchor anchor) {
        this.initialTranslation = anchor;
    }

    /**
     * onMapChanged fires after each drag step and when a post-pinch correction starts, but not for
     * double taps or individual pinch steps.
     */
    public interface MapListener {
        void onNothingSelected();

        void onHotspotSelected(de.teldatix.android.eyeguidemap.lib.map.MapMarker mapMarker);

        void onAreasSelected(List<de.teldatix.android.eyeguidemap.lib.map.GeoPolygon> list);

        void onMapChanged();
    }

    public interface NavigationListener {

    }

    /**
     * Captures the start scale and translation when constructed, then moves between start and
     * target values over the animation's progress.
     */
    private class ZoomAnimation extends Animation {

        private final float startScale;
        private final float startTransX;
        private final float startTransY;
        private final float targetScale;
        private final float targetTransX;
        private final float targetTransY;

        ZoomAnimation(final float targetScale, final float targetTransX, final float targetTransY) {
            updateMatrixValues();

            startScale = scale;
            startTransX = transX;
            startTransY = transY;
            this.targetScale = targetScale;
            this.targetTransX = targetTransX;
            this.targetTransY = targetTransY;
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
            updateMatrixValues();
            // The last frame writes the exact target values, so no float drift remains.
            if (interpolatedTime >= 1) {
                imageMatrix.getValues(matrixValues);
                matrixValues[Matrix.MSCALE_X] = targetScale;
                matrixValues[Matrix.MSCALE_Y] = targetScale;
                matrixValues[Matrix.MTRANS_X] = targetTransX;
                matrixValues[Matrix.MTRANS_Y] = targetTransY;
                imageMatrix.setValues(matrixValues);
            } else {
                final float lerpedScale = startScale + ((targetScale - startScale) * interpolatedTime);
                // Scales about the origin by the ratio of the interpolated scale to the current
                // one; at start 1, target 3 and half progress, that is 2. The scale also doubles
                // the translation, so the next lines correct it back to the interpolated
                // translation.
                final float scaleBy = lerpedScale / scale;
                imageMatrix.postScale(scaleBy, scaleBy);
                imageMatrix.getValues(matrixValues);

                final float currentTransX = matrixValues[Matrix.MTRANS_X];
                final float currentTransY = matrixValues[Matrix.MTRANS_Y];
                final float lerpedTransX = startTransX + ((targetTransX - startTransX) * interpolatedTime);
                final float lerpedTransY = startTransY + ((targetTransY - startTransY) * interpolatedTime);
                final float deltaX = lerpedTransX - currentTransX;
                final float deltaY = lerpedTransY - currentTransY;
                imageMatrix.postTranslate(deltaX, deltaY);
            }
            ViewCompat.postInvalidateOnAnimation(TouchImageView.this);
        }
    }
}
