/*
 * Exhibitor query limited to the companies linked to one licence through
 * LIZENZEN_FIRMEN_THEMEN_REL. buildCompanyClause writes a FROM/WHERE tail with an IN subquery over
 * that table; buildQuery puts the mode's columns in front of it and toQuery puts a count in front,
 * so the list and its count always cover the same rows.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

public final class LicenseExhibitorQuery extends ExhibitorBaseQuery implements
		Queryable {

	/**
	 * Bound as a parameter in the subquery, never pasted into the SQL text.
	 */
	final String licenseId;

	public LicenseExhibitorQuery(String licenseId) {
		this.licenseId = licenseId;
	}

	protected SelectBuilder appendLicenseJoin(SelectBuilder selectBuilder) {
		// Writes the subquery body that goes inside the IN parentheses, selecting the company IDs
		// for licenseId.
		return selectBuilder
				.append("select")
				.appendTerm(
						SqlHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL",
								"FIRMA_ID"))
				.appendTerm("from").appendTerm("LIZENZEN_FIRMEN_THEMEN_REL")
				.appendTerm("where")
				.appendTerm(
						SqlHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL",
								"LIZENZ_ID")).appendTerm("=")
				.appendParam(licenseId);
	}

	@Override
	protected SqlQuery buildQuery(LoadMode i) {
		return new SelectBuilder("select").appendTerm(columnsFor(i)).appendQuery(buildCompanyClause()).build();
	}

	private SqlQuery buildCompanyClause() {
		SelectBuilder sb = new SelectBuilder("from").appendTerm("FIRMEN")
				.appendTerm("where")
				.appendTerm(SqlHelper.qualify("FIRMEN", "ID"))
				.appendTerm("in").append("(");
		// The order column is emitted as a column name.
		appendLicenseJoin(sb).append(")").appendTerm("order by")
				.appendTerm(SqlHelper.qualify("FIRMEN","S_ORDER"));
		return sb.build();
	}

	@Override
	public SqlQuery toQuery() {
		// Counts the rows the list query would return by reusing the same FROM/WHERE tail.
		return new SelectBuilder("select").countAll()
				.appendQuery(buildCompanyClause()).build();
	}

}
