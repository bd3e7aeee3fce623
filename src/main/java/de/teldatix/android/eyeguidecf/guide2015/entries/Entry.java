/*
 * Holds a titled reference to another entity, filled from a database cursor in one of two row
 * shapes. load reads the ID, TITEL and URL columns named in the nested Columns class, while
 * loadSummary reads fixed TITLE and ENTITY_ID columns and leaves the id empty. In both shapes the
 * referenced entity id doubles as the key, and the title serves as label, name and title. Entries
 * always report themselves as favouritable.
 */
package de.teldatix.android.eyeguidecf.guide2015.entries;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

/**
 * Titled entry that refers to another entity.
 */
public final class Entry extends Favouritable implements Labelled, Titled {

	/* ========================================================================================== */
	/* Members
	/* ========================================================================================== */

	private String title;

	private String entityId;

	/* ========================================================================================== */
	/* Constructor
	/* ========================================================================================== */
	public Entry() {
		id = "";
		title = "";
		entityId = "";
		flags = null;
	}

	/**
	 * Runs the no-argument constructor first, so id starts as an empty string and flags as null
	 * before the title and entity id are stored as given.
	 */
	public Entry(String title, String entityId) {
		this();
		this.title = title;
		this.entityId = entityId;
	}

	protected Entry(Entry other) {
		id = other.id;
		title = other.title;
		entityId = other.entityId;
	}

	@Override
	public Class getEntityClass() {
		return Entry.class;
	}

	@Override
	public Entity copy() {
		return new Entry(this);
	}
	
	/* ========================================================================================== */
	/* Getter/Setter
	/* ========================================================================================== */

	public String getEntryTitle() {
		return title;
	}

	public String getEntityId() { 
		return entityId;
	}

	@Override
	public String getTitle() {
		return getEntryTitle();
	}

	@Override
	public String getName() {
		return getEntryTitle();
	}

	public Entry load(Cursor cursor) {
		// Column names come from the static Columns fields at call time; those fields are not
		// final, so reassigning one changes what every later load reads. The URL column ends up in
		// entityId, which getKey returns.
		id = SqlHelper.getString(cursor, Columns.idColumn, "");
		title = SqlHelper.getString(cursor, Columns.titleColumn, "");
		entityId = SqlHelper.getString(cursor, Columns.urlColumn, "");
		return this;
	}

	public Entry loadSummary(Cursor cursor) {
		// The summary shape carries no id column, so id is reset to empty even if this object held
		// one before.
		id = "";
		title = SqlHelper.getString(cursor, "TITLE", "");
		entityId = SqlHelper.getString(cursor, "ENTITY_ID", "");
		return this;
	}

	@Override
	public String getKey() {
		// The key is the referenced entity's id, not this entry's own id, so two entries pointing
		// at the same entity share a key.
		return entityId;
	}

	@Override
	public String getLabel() {
		return title;
	}
	
	@Override
	public boolean isFavouritable() {
		return true;
	}

	public static final class Columns {
		public static String idColumn = "ID";
		public static String titleColumn = "TITEL";
		public static String urlColumn = "URL";
	}
}
