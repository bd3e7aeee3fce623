/*
 * Holds one floor plan read from a database row: its name, width, height and a location reference.
 * It reuses BaseItem's id and also reports that id as its guide id.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.bounds.GeoBounds;
import de.teldatix.android.eyeguidecf.util.AppUtils;

public class FloorPlan extends BaseItem {

	private final String planName;

	private final float width;

	private final float height;

	private final String floorPlanRef;

	private final String floorPlanRefFallback;

	private GeoBounds bounds;

	public FloorPlan(final String id, final String name, final Integer width, final Integer height,
			final String floorPlanRef, final String floorPlanRefFallback) {
		this.id = id;
		planName = name;
		// Width and height are unboxed, so null Integers throw here; they are stored as floats.
		this.width = width.floatValue();
		this.height = height.floatValue();
		this.floorPlanRef = floorPlanRef;
		this.floorPlanRefFallback = floorPlanRefFallback;
		bounds = null;
	}

	public String getName() {
		return planName;
	}

	public String getLocationCode() {
		return floorPlanRef;
	}

	public static FloorPlan fromCursor(final Cursor cursor) {
		final String id = AppUtils.getColumnString(cursor, "ID");
		final String name = AppUtils.getColumnString(cursor, "NAME");
		final Integer width = AppUtils.getColumnInteger(cursor, "W");
		final Integer height = AppUtils.getColumnInteger(cursor, "H");
		// Both references come from the same column, so getLocationCode returns the
		// LAGEPLANVERWEIS value.
		final String floorPlanRefFallback = AppUtils.getColumnString(cursor, "LAGEPLANVERWEIS");
		final String floorPlanRef = floorPlanRefFallback;
		return new FloorPlan(id, name, width, height, floorPlanRef, floorPlanRefFallback);
	}

	@Override
	public String getGuideId() {
		return getId();
	}

	@Override
	public String getTitle() {
		return planName;
	}

}
