/*
 * Holds one booth row: identifiers, banner data, the four geographic edges plus rotation, size,
 * name and parent links. loadFromCursor fills the fields from a result row with columns such as
 * ID, SPLASH_ID, EAST, H and PARENT_ID. The copy constructor and copy() duplicate every loaded
 * field but leave the bounds cache empty. getBounds builds a GeoBounds from the edge values on
 * first use.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.bounds.GeoBounds;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public class Booth extends BaseEntity {

	String splashId;
	String bannerId;
	String bannerUrl;
	Double east;
	Double west;
	Double south;
	Double north;
	Double rotation;
	Float height;
	Float width;
	String name;

	String parentElementId;
	String parentId;
	/**
	 * Built lazily by getBounds and then reused; it is null until the first call, and both
	 * constructors set it to null.
	 */
	GeoBounds bounds;

	public Booth() {
		splashId = "";
		bannerId = "";
		bannerUrl = "";

		east = 0.0;
		west = 0.0;
		south = 0.0;
		north = 0.0;
		rotation = 0.0;

		height = 0.0F;
		width = 0.0F;
		name = "";
		parentElementId = "";
		parentId = "";
		bounds = null;
	}

	protected Booth(Booth other) {
		super(other);
		splashId = other.splashId;
		bannerId = other.bannerId;
		bannerUrl = other.bannerUrl;

		east = other.east;
		west = other.west;
		south = other.south;
		north = other.north;
		rotation = other.rotation;

		height = other.height;
		width = other.width;
		name = other.name;
		parentElementId = other.parentElementId;
		parentId = other.parentId;
		bounds = null;
	}

	@Override
	public Entity copy() {
		return new Booth(this);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getSplashId() {
		return splashId;
	}

	public String getBannerId() {
		return bannerId;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public Double getEast() {
		return east;
	}

	public Double getWest() {
		return west;
	}

	public Double getSouth() {
		return south;
	}

	public Double getNorth() {
		return north;
	}

	public Double getRotation() {
		return rotation;
	}


	public Float getHeight() {
		return height;
	}

	public Float getWidth() {
		return width;
	}

	public String getBoothName() {
		return name;
	}

	public String getParentElementId() {
		return parentElementId;
	}

	// part of the parent element id before the first '|'
	public String getParentElementKey() {
		// Example: "A1|3" gives index 2 and the key "A1"; an id with no separator is returned
		// whole, and an empty id gives an empty key.
		int i = parentElementId.indexOf('|');
		if (i < 0)
			return parentElementId;
		else
			return parentElementId.substring(0, i);
	}

	public String getParentId() {
		return parentId;
	}


	public boolean isRoot() {
		// The literal is on the calling side, so a null parent id yields false instead of
		// throwing.
		return "-1".equals(getParentId());
	}

	public boolean hasBounds() {
		// Each Double is unboxed for the comparison. A booth with any edge exactly 0.0, as after
		// the no-argument constructor or when the edge columns fall back to their defaults,
		// reports no bounds.
		return (getNorth() != 0) && (getEast() != 0) && (getSouth() != 0) && (getWest() != 0);
	}

	public GeoBounds getBounds() {
		if (bounds == null) {
			// The array order is north, east, south, west, rotation. The result is cached, so
			// edges that loadFromCursor changes afterwards are not picked up; load the booth
			// before the first call.
			bounds = new GeoBounds(new double[]{getNorth(), getEast(), getSouth(), getWest(), getRotation()});
		}
		return bounds;
	}

	public Booth loadFromCursor(Cursor cursor) {
		// Sets the inherited id as well as this class's fields. Each read's default matches the
		// value the no-argument constructor assigns, and the same instance is returned for
		// chaining.
		id = SqlHelper.getString(cursor, "ID", "");
		splashId = SqlHelper.getString(cursor, "SPLASH_ID", "");
		bannerId = SqlHelper.getString(cursor, "BANNER_ID", "");
		bannerUrl = SqlHelper.getString(cursor, "BANNER_URL", "");

		east = SqlHelper.getDouble(cursor, "EAST", 0.0);
		west = SqlHelper.getDouble(cursor, "WEST", 0.0);
		south = SqlHelper.getDouble(cursor, "SOUTH", 0.0);
		north = SqlHelper.getDouble(cursor, "NORTH", 0.0);
		rotation = SqlHelper.getDouble(cursor, "ROTATION", 0.0);

		// The size comes from the short columns H and W.
		height = SqlHelper.getFloat(cursor, "H", 0.0F);
		width = SqlHelper.getFloat(cursor, "W", 0.0F);
		name = SqlHelper.getString(cursor, "NAME", "");
		parentElementId = SqlHelper.getString(cursor, "PARENT_ELEMENT_ID", "");
		parentId = SqlHelper.getString(cursor, "PARENT_ID", "");

		return this;
	}

}
