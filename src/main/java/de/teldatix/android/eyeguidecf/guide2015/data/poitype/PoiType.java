/*
 * Represents a point-of-interest type row with an id, a name, an icon and a numeric type, read
 * from a cursor by readBasic and ordered by name through Comparable. sortIndex is set from outside
 * and does not come from the cursor.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.poitype;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public class PoiType extends BaseEntity implements Comparable {

    private int sortIndex;

    @Override
    public int compareTo(Object another) {
        return compareByName((PoiType) another);
    }

    public int compareByName(PoiType another) {
        // Uses case-sensitive String order, so "Zoo" sorts before "apple". Both names must be
        // non-null. readBasic passes an empty-string fallback when it fills name.
        return name.compareTo(another.name);
    }

    private String poiTypeId;
    private String name;
    private String icon;
    private int type;


    public PoiType() {
    }

    public PoiType(PoiType poiType) {
        poiTypeId = poiType.poiTypeId;
        name = poiType.name;
        icon = poiType.icon;
        type = poiType.type;
    }

    @Override
    public String getId() {
        // Backed by poiTypeId, which readBasic fills from the ID column.
        return poiTypeId;
    }

    @Override
    public Entity copy() {
        return new PoiType(this);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public PoiType readBasic(Cursor c) {
        poiTypeId = SqlHelper.getString(c, "ID", "");
        name = SqlHelper.getString(c, "NAME", "");
        icon = SqlHelper.getString(c, "ICON", "");
        // -1 is passed as the fallback for the TYPE column.
        type = SqlHelper.getInteger(c, "TYPE", -1);

        return this;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
