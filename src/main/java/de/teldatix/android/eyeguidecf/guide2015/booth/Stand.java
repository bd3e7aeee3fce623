/*
 * Map element entity (a stand) read from a KARTENELEMENTE row. It keeps colours, map id, type, a
 * bounding box and an outline stored as interleaved x,y coordinates. fromCursor builds the outline
 * from the pipe-separated XCOORDS and YCOORDS columns, or from the closed bounding rectangle when
 * either is missing. createPolygon turns the outline into a GeoPolygon in map coordinates.
 * createGeoPolygon maps each point relative to the stand's map and that map's parent before
 * building the polygon. Both methods store their result in the polygon field.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.util.GeoUtils;
import de.teldatix.android.eyeguidemap.lib.map.GeoPolygon;

import java.util.ArrayList;
import java.util.List;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.getFloat;
import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.getInteger;
import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.getString;

public class Stand extends BaseEntity {
    String backgroundColor;
    String foregroundColor;
    String mapId;
    int type;
    float width;
    float height;
    float x;
    float y;
    /**
     * Holds flat pairs x0,y0,x1,y1 and so on. It is empty until fromCursor runs.
     */
    float[] coordinates;
    GeoPolygon polygon;

    public Stand() {
        this.backgroundColor = "";
        this.foregroundColor = "";
        this.mapId = "";
        this.type = -1;
        this.width = 0;
        this.height = 0;
        this.x = 0;
        this.y = 0;
        this.coordinates = new float[0];
        this.polygon = null;
    }

    protected Stand(Stand that) {
        super(that);
        this.backgroundColor = that.backgroundColor;
        this.foregroundColor = that.foregroundColor;
        this.mapId = that.mapId;
        this.type = that.type;
        this.width = that.width;
        this.height = that.height;
        this.x = that.x;
        this.y = that.y;
        // The array and polygon references are shared with the source, not copied.
        this.coordinates = that.coordinates;
        this.polygon = that.polygon;
    }

    @Override
    public Entity copy() {
        return new Stand(this);
    }

    /**
     * The copy gets the prefixed id "egcf_pin_" + id and type 0. The original keeps its id and
     * type.
     */
    public Stand asPinned() {
        Stand pinned = new Stand(this);
        pinned.id = "egcf_pin_" + pinned.id;
        pinned.type = 0;
        return pinned;
    }

    public String getMapId() {
        return mapId;
    }

    public int getType() {
        return this.type;
    }

    public boolean isExtended() {
        return isExtendedType(getType());
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float[] getCoordinates() {
        return coordinates;
    }

    /**
     * Expects at least one x,y pair in coordinates. Each pair becomes one PointF in order, and the
     * type is written as the polygon label.
     */
    public GeoPolygon createPolygon() {
        List<PointF> points = new ArrayList<PointF>();
        float[] coords = getCoordinates();

        points.add(new PointF(coords[0], coords[1]));
        for (int i=2; i<coords.length; i+=2) {
            points.add(new PointF(coords[i], coords[i+1]));
        }
        polygon = new GeoPolygon(getId(), points.toArray(new PointF[0]));
        polygon.setLabel(Integer.toString(type));
        return polygon;
    }

    /**
     * Loads the Booth named by mapId and then the Booth named by its parent id. Both are used to
     * map each outline point through GeoUtils.relativePoint.
     */
    public GeoPolygon createGeoPolygon() {
        List<PointF> geoPoints = new ArrayList<PointF>();
        float[] coords = getCoordinates();
        Booth booth = (Booth) new EntityLoader().find(LoadMode.LIST, mapId);
        Booth mapTarget = (Booth) new EntityLoader().find(LoadMode.LIST, booth.getParentId());

        // Returns null, and leaves the polygon field unchanged, when either map has no bounds.
        if (!booth.hasBounds() || !mapTarget.hasBounds()) return null;

        geoPoints.add(GeoUtils.relativePoint(coords[0], coords[1], booth, mapTarget));
        for (int i=2; i<coords.length; i+=2) {
            geoPoints.add(GeoUtils.relativePoint(coords[i], coords[i+1], booth, mapTarget));
        }
        polygon = new GeoPolygon(getId(), geoPoints.toArray(new PointF[0]));
        // Unlike createPolygon, this polygon starts hidden.
        polygon.setVisible(false);
        polygon.setLabel(Integer.toString(type));
        return polygon;
    }

    /**
     * Splits on '|', for example "1|2.5" gives {1.0, 2.5}. Null or empty input returns null, and a
     * non-numeric part throws NumberFormatException from Float.valueOf.
     */
    private float[] parseFloats(String str) {
        if (TextUtils.isEmpty(str)) return null;
        String[] values = str.split("\\|");
        if (values != null && values.length > 0) {
            float[] floats = new float[values.length];
            for (int i=0; i<values.length; i++) {
                floats[i] = Float.valueOf(values[i]);
            }
            return floats;
        }
        return null;
    }

    public Stand fromCursor(Cursor cursor) {
        this.id = getString(cursor, "ID", "");
        this.backgroundColor = getString(cursor, "BGCOLOR", "");
        this.foregroundColor = getString(cursor, "FGCOLOR", "");
        this.mapId = getString(cursor, "KARTEN_ID", "");
        this.type = getInteger(cursor, "TYPE", -1);
        this.width = getFloat(cursor, "W", 0f);
        // A W of 0 becomes 1, and H below does the same, so the bounding rectangle is never flat.
        if (width == 0) width = 1;
        this.height = getFloat(cursor, "H", 0f);
        if (height == 0) height = 1;
        this.x = getFloat(cursor, "X", 0f);
        this.y = getFloat(cursor, "Y", 0f);
        float[] xCoords = parseFloats(getString(cursor, "XCOORDS", ""));
        float[] yCoords = parseFloats(getString(cursor, "YCOORDS", ""));

        if (xCoords != null && yCoords != null) {
            // The output length comes from xCoords. For example, XCOORDS "1|2" and YCOORDS "3|4"
            // give {1,3,2,4}.
            coordinates = new float[2*xCoords.length];
            for (int i=0, j=0; i<coordinates.length; i+=2, j++) {
                coordinates[i] = xCoords[j];
                coordinates[i+1] = yCoords[j];
            }
        } else {
            // no outline given: use the closed bounding rectangle
            coordinates = new float[] {
                    x, y,
                    x+width, y,
                    x+width, y+height,
                    x, y+height,
                    x, y
            };
        }
        return this;
    }

    public static boolean isExtendedType(int type) {
        // Types of 10000 or more count as extended.
        return type >= 10000;
    }

    @Override
    public String getName() {
        // Always returns an empty name.
        return "";
    }

    public final static class StandTypes {
        public static boolean isRestrictedType(int type) {
            // Only 94, 95 and 97 count; these are three of the codes SpecialNodesQuery selects.
            return type == 97 || type == 95 || type == 94;
        }
    }
}
