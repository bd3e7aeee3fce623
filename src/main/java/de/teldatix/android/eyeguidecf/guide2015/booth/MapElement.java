/*
 * Map node entity built on Place. The node id is kept in the inherited name, the origin map id in
 * label and the node type in index. fromCursor fills it from the node list columns, and
 * fromCursorWithElement adds the element id and node name on top. x and y are the node's position.
 * originX and originY may be null, and their getters then fall back to x and y.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidemap.lib.model.Place;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.getFloat;
import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.getInteger;
import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.getString;

public class MapElement extends Place implements Entity {
    String elementId;
    String nodeName;
    /**
     * These are null when the row's ORIGIN_X or ORIGIN_Y is absent, because fromCursor reads them
     * with a null default.
     */
    Float originX;
    Float originY;
    Float x;
    Float y;

    /**
     * Writes the inherited latitude and longitude only. x, y and the origin values are untouched.
     */
    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * latitude and longitude start at 0.0. x and y stay null until fromCursor or setLocation sets
     * them, and nodeName starts empty.
     */
    public MapElement(String mapId, Float originX, Float originY, int nodeType, String label, String elementId) {
        super(mapId, 0.0, 0.0, nodeType, label);
        this.elementId = elementId;
        this.nodeName = "";
        this.x = null;
        this.y = null;
        this.originX = originX;
        this.originY = originY;
    }

    public MapElement() {
        this("", 0f, 0f, -1, "", "");
    }

    /**
     * Copies each own field and the inherited name, label, latitude, longitude and index, so
     * duplicate returns a separate object with equal values.
     */
    protected MapElement(MapElement that) {
        this.name = that.name;
        this.label = that.label;
        this.latitude = that.latitude;
        this.longitude = that.longitude;
        this.elementId = that.elementId;
        this.nodeName = that.nodeName;
        this.originX = that.originX;
        this.originY = that.originY;
        this.index = that.index;
        this.x = that.x;
        this.y = that.y;
    }

    public Entity duplicate() {
        return new MapElement(this);
    }

    @Override
    public String getInstanceId() {
        return getName();
    }

    @Override
    public String getArtist() {
        return nodeName;
    }

    @Override
    public String getId() {
        return name;
    }

    public String getElementId() {
        return this.elementId;
    }

    /**
     * the id of the map the node lies on (ORIGIN_MAP_ID)
     */
    public String getMapId() {
        // label is filled from ORIGIN_MAP_ID by fromCursor.
        return label;
    }

    public int getType() {
        // index holds the TYPE column.
        return index;
    }

    @Override
    public String getCode() {
        return getId();
    }

    @Override
    public String getUuid() {
        return getId();
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getOriginX() {
        // For example, with ORIGIN_X null and X = 5, this returns 5.
        return originX != null ? originX : x;
    }

    public Float getOriginY() {
        return originY != null ? originY : y;
    }

    /**
     * Missing ID or ORIGIN_MAP_ID become "", TYPE becomes 0 and X/Y become 0. elementId and
     * nodeName keep their previous values.
     */
    public MapElement fromCursor(Cursor row) {
        this.name = getString(row, "ID", "");
        this.label = getString(row, "ORIGIN_MAP_ID", "");
        this.index = getInteger(row, "TYPE", 0);
        this.x = getFloat(row, "X", 0f);
        this.y = getFloat(row, "Y", 0f);
        originX = getFloat(row, "ORIGIN_X", null);
        originY = getFloat(row, "ORIGIN_Y", null);

        return this;
    }

    /**
     * Needs a row that carries KARTENELEMENT_ID and NAME, as selected by NodeQuery.DETAIL_COLUMNS.
     */
    public MapElement fromCursorWithElement(Cursor row) {
        fromCursor(row);
        this.elementId = getString(row, "KARTENELEMENT_ID", "");
        this.nodeName = getString(row, "NAME", "");
        return this;
    }
    
    @Override
    public boolean isLocal() {
        return false;
    }
}
