/*
 * Exhibitor query limited to the companies linked to one theme through FIRMEN_THEMEN_REL. For LIST
 * mode it also joins that table, so each row carries flags and a sort order combined from the
 * company and its theme link. Other modes and the count from toQuery use only the IN subquery,
 * without the join.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

public final class ThemeExhibitorQuery extends ExhibitorBaseQuery implements Queryable {

	final String themeId;

	public ThemeExhibitorQuery(String themeId) {
		this.themeId = themeId;
	}

	protected SelectBuilder appendThemeJoin(SelectBuilder selectBuilder) {
		return selectBuilder.append("select").appendTerm(SqlHelper.qualify("FIRMEN_THEMEN_REL", "FIRMA_ID")).appendTerm("from").appendTerm("FIRMEN_THEMEN_REL").appendTerm("where").appendTerm(SqlHelper.qualify("FIRMEN_THEMEN_REL", "THEMA_ID")).appendTerm("=").appendParam(themeId);
	}
	
	@Override
	protected SqlQuery buildQuery(LoadMode i) {
		// In LIST mode FLAGS is the bitwise OR of company and link flags, e.g. 1 and 256 give 257,
		// so a link can mark a company as not favouritable; S_ORDER is the link order concatenated
		// before the company order, so link order sorts first.
		return new SelectBuilder("select").appendTerm((i == LoadMode.LIST) ?  buildColumns("("+SqlHelper.qualify("FIRMEN", "FLAGS")+" | "+SqlHelper.qualify("FIRMEN_THEMEN_REL", "FLAGS")+") AS FLAGS",
				"("+ SqlHelper.qualify("FIRMEN_THEMEN_REL", "S_ORDER")+" || " +SqlHelper.qualify("FIRMEN", "S_ORDER") +") AS S_ORDER") : columnsFor(i)).appendQuery(buildCompanyQuery((i == LoadMode.LIST) ?  "FIRMEN_THEMEN_REL" : null)).build();		
	}
	private SqlQuery buildCompanyQuery(String joinTable) {		
		SelectBuilder sb = new SelectBuilder("from").appendTerm("FIRMEN");
		// A null or empty joinTable leaves FIRMEN as the only table, as buildQuery does outside
		// LIST mode and toQuery always does.
		if (!TextUtils.isEmpty(joinTable)) {
			sb.appendTerm(", "+joinTable);
		}
		sb.appendTerm("where").appendTerm(SqlHelper.qualify("FIRMEN", "ID")).
		appendTerm("in").append("(");
		appendThemeJoin(sb).append(")");
		if (!TextUtils.isEmpty(joinTable)) {
			// The join condition pins each FIRMEN row to its link row for this theme, so the
			// combined FLAGS and S_ORDER come from the right link.
			sb.and().appendTerm(
					SqlHelper.qualify("FIRMEN", "ID")).appendTerm("=").appendTerm(SqlHelper.qualify("FIRMEN_THEMEN_REL", "FIRMA_ID")).
					and().whereEquals("FIRMEN_THEMEN_REL","THEMA_ID", themeId);
		}
		// Left unqualified so the LIST query sorts by its combined S_ORDER alias, while without
		// the join it can only mean FIRMEN.S_ORDER.
		sb.appendTerm("order by").appendTerm("S_ORDER");
		return sb.build();
	}


	@Override
	public SqlQuery toQuery() {
		// Counts without the join, using only the IN subquery, so each company is counted once.
		return new SelectBuilder("select").countAll().appendQuery(buildCompanyQuery((String) null)).build();
	}
}
