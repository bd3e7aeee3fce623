/*
 * A named closed polygon in float map coordinates, with a precomputed Path, bounding box, bounds
 * center and area centroid. It answers hit tests and carries display settings (label, image,
 * renderer, scale, animation, visibility, clickability). Equality and hash use the name alone.
 */
package de.teldatix.android.eyeguidemap.lib.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;

import de.teldatix.android.eyeguidemap.lib.graphic.PinPivot;

public class GeoPolygon {

    private final String name;
    private final Path path;
    private final RectF bounds;
    private PointF centroid;
    /**
     * Null when the polygon was built from an empty array, as are path, center and centroid.
     */
    private PointF[] vertices;
    private PointF center;
    private String label;
    private boolean visible = true;
    private boolean clickable = true;
    private Bitmap image;
    private PinPivot renderer;
    private float scale = 1.2f;
    private float baseScale = 1.0f;
    private AnimationType animationType;
    private int labelSizePx;

    public GeoPolygon(String name, PointF[] vertices) {
        this.name = name;
        // An empty array gives a null path, so the block below is skipped and the bounds stay an
        // empty RectF.
        this.path = buildPath(vertices);
        this.bounds = new RectF();

        animationType = AnimationType.ANIMATION_TYPE_NONE;

        if (path != null) {
            this.vertices = vertices;
            // Member RectF bounds saves the
            // bounds of this path.
            path.computeBounds(bounds, false);
            // The center of the bounding box, which can differ from the area centroid for
            // irregular shapes.
            center = new PointF(bounds.centerX(), bounds.centerY());
            centroid = computeCentroid();
        }
        // 30 dp converted with the system display metrics; for example, density 2.0 gives 60 px.
        labelSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, Resources.getSystem().getDisplayMetrics());
    }

    public PointF getCentroid() {
        return centroid;
    }

    /**
     * Shoelace centroid: signedArea sums twice the area, and each edge adds its cross-product
     * weight. Example: the square (0,0),(2,0),(2,2),(0,2) gives a sum of 8, cx and cy sums of 24,
     * so the centroid is 24/(3×8) = (1, 1). A zero-area polygon makes the divisor zero, and the
     * result is not finite.
     */
    private PointF computeCentroid() {
        float signedArea = 0;
        float cx = 0;
        float cy = 0;

        for (int i = 0; i < vertices.length; i++) {
            final PointF v0 = vertices[i];
            // Wraps the last vertex back to the first so the closing edge is counted.
            final PointF v1 = vertices[i + 1 == vertices.length ? 0 : i + 1];
            double a = v0.x * v1.y - v1.x * v0.y;
            signedArea += a;
            cx += (v0.x + v1.x) * a;
            cy += (v0.y + v1.y) * a;
        }

        cx *= 1.0 / (3.0 * signedArea);
        cy *= 1.0 / (3.0 * signedArea);

        return new PointF(cx, cy);
    }

    /**
     * Draws straight segments through the vertices in order and closes the last back to the first.
     */
    private Path buildPath(PointF[] vertices) {
        if (vertices.length > 0) {
            Path p = new Path();
            p.moveTo(vertices[0].x, vertices[0].y);
            for (int i = 1; i < vertices.length; i++) {
                p.lineTo(vertices[i].x, vertices[i].y);
            }
            p.close();
            return p;
        }
        return null;
    }

    public Path getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean contains(PointF tp) {

        boolean c = false;
        // Even-odd ray casting: j trails i, so each edge is visited once. c flips whenever an edge
        // crosses the point's y with its crossing to the right of the point, and an odd count
        // means inside.
        for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
            if (((vertices[i].y > tp.y) != (vertices[j].y > tp.y)) &&
                    (tp.x < (vertices[j].x - vertices[i].x) * (tp.y - vertices[i].y) / (vertices[j].y - vertices[i].y) + vertices[i].x)) {
                c = !c;
            }
        }
        return c;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoPolygon that = (GeoPolygon) o;

        // Two polygons with the same name are equal whatever their vertices.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public PinPivot getRenderer() {
        return renderer;
    }

    public void setRenderer(PinPivot renderer) {

        this.renderer = renderer;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getBaseScale() {
        return baseScale;
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public int getLabelSizePx() {
        return labelSizePx;
    }

    public RectF getBounds() {
        return bounds;
    }

    public float getTouchRadius() {
        // A fixed radius of 10, the same for every polygon.
        return 10;
    }

    public enum AnimationType {ANIMATION_TYPE_NONE, ANIMATION_TYPE_BLINK, ANIMATION_TYPE_BOUNCE}
}
