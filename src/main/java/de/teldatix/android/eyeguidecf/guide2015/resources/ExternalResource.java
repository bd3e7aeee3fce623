/*
 * Holds one external resource row together with the entity it is attached to, as read from the
 * joined query in ExternalResourceDao. load fills all seven declared fields from named cursor
 * columns, passing empty strings as defaults and -1 as the default for the size. The copy
 * constructor, which copy uses, duplicates the same seven fields, and getName and getTitle both
 * return the name.
 */
package de.teldatix.android.eyeguidecf.guide2015.resources;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

/**
 * Datenbereitschaft für die externen Ressourcen.
 */
public class ExternalResource extends BaseEntity implements Titled {

	/* ========================================================================================== */
	/* Members
	/* ========================================================================================== */
	private String resourceId;

	private String name;

	private int size;

	private String thumbnail;

	private String url;

	/**
	 * Id and type name of the linked entity; the joined query takes them from the download table's
	 * columns, not from the resource table.
	 */
	private String entityId;
	
	private String entityType;

	/* ========================================================================================== */
	/* Constructor
	/* ========================================================================================== */
	public ExternalResource() {
	}

	public ExternalResource(ExternalResource source) {
		resourceId = source.resourceId;
		name = source.name;
		size = source.size;
		thumbnail = source.thumbnail;
		url = source.url;
		entityId = source.entityId;
		entityType = source.entityType;
	}

	/* ========================================================================================== */
	/* Getter/Setter
	/* ========================================================================================== */
	@Override
	public String getName() {
		return name;
	}

	public ExternalResource load(Cursor cursor) {
		// The ID column goes into resourceId, this class's own field.
		resourceId = SqlHelper.getString(cursor, "ID", "");
		name = SqlHelper.getString(cursor, "NAME", "");
		size = SqlHelper.getInteger(cursor, "GROESSE", -1);
		thumbnail = SqlHelper.getString(cursor, "THUMBNAIL", "");
		url = SqlHelper.getString(cursor, "URL", "");
		entityId = SqlHelper.getString(cursor, "ENTITY_ID", "");
		entityType = SqlHelper.getString(cursor, "ENTITY_TYPE", "");
		return this;
	}

	@Override
	public Entity copy() {
		return new ExternalResource(this);
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getUrl() {
		return url;
	}

	public String getEntityId() {
		return entityId;
	}

	/** Class of the entity this resource is attached to. */
	public Class getLinkedEntityClass() {
		// Maps the stored ENTITY_TYPE string through EntityType.fromName, so the class is worked
		// out again on each call.
		return EntityType.fromName(entityType).getEntityClass();
	}

	@Override
	public String getTitle() {
		return getName();
	}
}
