/*
 * Builds nested SQL subqueries that narrow results step by step: favourite company ids, then the
 * stands of those companies, then the map elements of those stands. Each filter appends its own
 * select to the given builder and keeps its parentheses balanced, so callers open "(" before the
 * call and append ")" after it. buildQuery feeds the map element ids into an IN test on
 * KARTENELEMENTE.ID and sorts by map id.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class BoothQuery extends ElementQuery {

	public BoothQuery(String mapId) {
		super(mapId, -1);
	}


	public static SelectBuilder applyFavouriteFilter(SelectBuilder iselect) {
		// Selects entity ids whose type is company and whose STATE has bit 4 set.
		return iselect.selectColumn(SqlHelper.qualify("FAVOURITES", "ENTITY_ID")).fromTable("FAVOURITES").where().whereEquals("FAVOURITES", "ENTITY_TYPE", EntityType.COMPANY.toString()).
				and().appendTerm("(").whereBitAnd("FAVOURITES", "STATE", 4).appendTerm(")");
	}

	public static SelectBuilder applyStandFilter(SelectBuilder iselect) {
		// stands of the favourite companies
		iselect.select().appendTerm(SqlHelper.qualify("FIRMEN_STAENDE_REL", "STAND_ID")).
				fromTable("FIRMEN_STAENDE_REL").
				where().appendTerm(SqlHelper.qualify("FIRMEN_STAENDE_REL", "FIRMA_ID")).
				in().appendTerm("(");
		return applyFavouriteFilter(iselect).appendTerm(")");
	}

	SelectBuilder applyMapElementFilter(SelectBuilder iselect) {
		iselect.select().appendTerm(SqlHelper.qualify("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID")).
				fromTable("STAENDE_KARTENELEMENTE_REL").
				where().appendTerm(SqlHelper.qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID")).
				in().appendTerm("(");
		return applyStandFilter(iselect).appendTerm(")");
	}


	@Override
	protected SqlQuery buildQueryFor(LoadMode mode, String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {

		SelectBuilder iselect = buildBaseSelect();

		if (!TextUtils.isEmpty(mapId)) {
			// The ID test is joined with AND only when a map id is set.
			iselect = iselect.and();
		}

		// map elements of stands of favourite companies
		iselect.appendTerm(SqlHelper.qualify("KARTENELEMENTE", "ID")).in().appendTerm("(");
		// Ordering by KARTEN_ID groups the elements map by map.
		return applyMapElementFilter(iselect).appendTerm(")").orderByColumn("KARTENELEMENTE", "KARTEN_ID").build();
	}



}
