/*
 * Finds the maps that contain a given stand. The innermost subquery takes the map element ids
 * linked to the stand, the middle one takes the KARTEN_ID of those elements, and the outer
 * condition keeps maps whose ID is among them.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class MapElementQuery extends EntityLoader {

	final String standId;

	public MapElementQuery(String standId) {
		// ist das mapId notwendig?
		super(null, null);
		this.standId = standId;
	}

	@Override
	protected SqlQuery buildQuery(LoadMode mode) {
		return buildBaseQuery().where().appendTerm(SqlHelper.qualify("KARTEN", "ID")).in().appendTerm("(").
				selectColumn("KARTEN_ID").
				fromTable("KARTENELEMENTE").
				where().
				appendTerm(SqlHelper.qualify("KARTENELEMENTE", "ID")).in().appendTerm("(").
				selectColumn("KARTENELEMENT_ID").
				fromTable("STAENDE_KARTENELEMENTE_REL").
				where().whereEquals("STAENDE_KARTENELEMENTE_REL", "STAND_ID", standId).
				appendTerm("))").
				build();
	}

}
