/*
 * Holds one license row with name, info, logo, sort key and a bit set of flags, filled by
 * loadFromCursor from the columns ID, NAME, LOGO, S_ORDER, INFO and FLAGS. The sort key doubles as
 * the title, and the name serves as both label and name. Through hasFlag, the flags decide whether
 * the license can be made a favourite.
 */
package de.teldatix.android.eyeguidecf.guide2015.license;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

public class License extends Favouritable implements Labelled, Titled {

	private String name;
	private String info;
	private String logo;
	protected String sortOrder;

	/**
	 * Bit set read from FLAGS; 0 means no flag is set.
	 */
	private Integer licenseFlags;

	public License() {
		name = "";
		info = "";
		logo = "";
		sortOrder = "";

		flags = null;
		licenseFlags = 0;
	}

	
	protected License(License other) {
		super(other);

		name = other.name;
		info = other.info;
		logo = other.logo;
		sortOrder = other.sortOrder;
		licenseFlags = other.licenseFlags;
	}

	public boolean hasFlag(int flag) {
		// Example: with flags 257, hasFlag(256) computes 256 & 257 = 256, so it returns true and
		// isFavouritable returns false.
		return (licenseFlags != 0) && ((flag & licenseFlags) != 0);
	}

	@Override
	public Entity copy() {
		return new License(this);
	}

	@Override
	public String getTitle() {
		return sortOrder;
	}

	@Override
	public String getLabel() {
		return getLicenseName();
	}

	public String getLicenseName() {
		return name;
	}

	@Override
	public String getName() {
		return getLicenseName();
	}

	public String getInfo() {
		return info;
	}

	public String getLogo() {
		return logo;
	}


	public License loadFromCursor(Cursor cursor) {
		id = SqlHelper.getString(cursor, "ID", "");
		name = SqlHelper.getString(cursor, "NAME", "");
		logo = SqlHelper.getString(cursor, "LOGO", "");
		sortOrder = SqlHelper.getString(cursor, "S_ORDER", "");
		info = SqlHelper.getString(cursor, "INFO", "");
		licenseFlags = SqlHelper.getInteger(cursor, "FLAGS", 0);

		return this;
	}

	public License fillFromCursor(Cursor cursor) {
		// Does the same work as loadFromCursor, so both load modes give identical objects.
		loadFromCursor(cursor);

		return this;
	}

	@Override
	public Class getEntityClass() {
		return License.class;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isFavouritable() {
		// flag 256 disables favouriting
		return !hasFlag(256);
	}

}
