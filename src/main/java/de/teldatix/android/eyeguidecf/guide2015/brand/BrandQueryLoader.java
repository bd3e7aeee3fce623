/*
 * Repository for all brands in MARKEN, sorted by S_ORDER, either as a full list or as one row by
 * ID. getColumns picks the column string for the load mode and createEntity reads the same set
 * back into a Brand, so the two must agree. The static column lists are also used by BrandLoader.
 */
package de.teldatix.android.eyeguidecf.guide2015.brand;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class BrandQueryLoader extends AbstractRepository {

	@Override
	protected Entity createEntity(LoadMode i,  Cursor c) {
		if (i == LoadMode.DETAIL) {
			return new Brand().readDetailFields(c);
		} else {
			return new Brand().readListFields(c);
		}
	}

	protected String getColumns(LoadMode i) {
		return i == LoadMode.LIST ? listColumns : detailColumns;
	}
	
	@Override
	protected SqlQuery buildQueryFor(LoadMode i, String id) {
		return new SelectBuilder("select").appendTerm(getColumns(i)).
		appendTerm("from").appendTerm("MARKEN").
		appendTerm("where").appendTerm(SqlHelper.qualify("MARKEN", "ID")).
		appendTerm("=").appendParam(id).
		appendTerm("order by").appendTerm(SqlHelper.qualify("MARKEN", "S_ORDER")).build();
	}

	@Override
	protected SqlQuery buildQuery(LoadMode i) {
		return new SelectBuilder("select").appendTerm(getColumns(i)).appendTerm("from").appendTerm("MARKEN").appendTerm("order by").appendTerm(SqlHelper.qualify("MARKEN", "S_ORDER")).build();
	}

	@Override
	public Class getEntityClass() {
		return Brand.class;
	}

	/**
	 * Must stay declared before detailColumns, whose initializer builds on it; each name here is
	 * read by Brand.readListFields.
	 */
	public static final String listColumns = 
			SqlHelper.qualify("MARKEN", "ID") + "," +
			SqlHelper.qualify("MARKEN", "LOGO") + "," +
			SqlHelper.qualify("MARKEN", "NAME")+ "," +
			SqlHelper.qualify("MARKEN", "S_ORDER") + "," +
			SqlHelper.qualify("MARKEN", "FIRMA_ID") + "," +
			SqlHelper.qualify("MARKEN", "FIRMA") + "," +
			SqlHelper.qualify("MARKEN", "FLAGS");
	

	/**
	 * Adds the columns that Brand.readDetailFields reads after the list fields; the order differs
	 * from the reads, which go by column name.
	 */
	public static final String detailColumns = listColumns + "," +
			SqlHelper.qualify("MARKEN", "ADRESSE") + "," +
			SqlHelper.qualify("MARKEN", "STADT") + "," +
			SqlHelper.qualify("MARKEN", "LAND") + "," +
			SqlHelper.qualify("MARKEN", "FAX") + "," +
			SqlHelper.qualify("MARKEN", "INFO") + "," +
			SqlHelper.qualify("MARKEN", "TELEFON") + "," +
			SqlHelper.qualify("MARKEN", "MOBILTELEFON") + "," +
			SqlHelper.qualify("MARKEN", "SPLASH_ID") + "," +
			SqlHelper.qualify("MARKEN", "WEB") + "," +
			SqlHelper.qualify("MARKEN", "EMAIL") + "," +
			SqlHelper.qualify("MARKEN", "PLZ");

	
}
