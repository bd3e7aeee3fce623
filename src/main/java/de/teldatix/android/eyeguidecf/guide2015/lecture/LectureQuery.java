/*
 * Turns lecture lookups into SQL over VORTRAEGE and turns rows back into Lecture objects.
 * columnsFor and createEntity both branch on LoadMode.LIST, so list queries select lectureColumns
 * and read them with fromCursor. Every other mode selects detailColumns and reads them with
 * fromInfoCursor, so the two methods must stay in step. Subclasses replace buildQuery with their
 * own where clause and reuse columnsFor, orderBy and the filter helpers.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import java.util.Arrays;

public class LectureQuery extends AbstractRepository {

	// @formatter:off
	public static final String lectureColumns = new StringBuilder()
			.append(SqlHelper.qualify("VORTRAEGE", "ID"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "HALLE"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "TITEL"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "STAND"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "S_ORDER"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "FLAGS"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "BEGINN"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "ENDE"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "KATEGORIE"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "FARBE"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "ORT"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "LOGO")).toString();
	// @formatter:on

	public static final String detailColumns = new StringBuilder()
			.append(lectureColumns)
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "INFO"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "SPLASH_ID"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "PARENT_ID"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "INFO_LANG"))
			.append(",").append(SqlHelper.qualify("VORTRAEGE", "UNTERTITEL")).toString();
	// @formatter:on

	protected final String[] standIds;

	/**
	 * A non-empty lectureIds takes precedence over standIds in buildQuery; either array may be
	 * null.
	 */
	protected final String[] lectureIds;

	public LectureQuery(String[] standIds, String[] lectureIds) {
		this.standIds = standIds;
		this.lectureIds = lectureIds;
	}

	public LectureQuery() {
		this(null, null);
	}

	@Override
	public Class getEntityClass() {
		return Lecture.class;
	}

	protected String columnsFor(final LoadMode loadMode) {
		if (LoadMode.LIST == loadMode) {
			return lectureColumns;
		} else {
			return detailColumns;
		}
	}

	@Override
	protected Entity createEntity(LoadMode loadMode, Cursor cursor) {
		if (LoadMode.LIST == loadMode) {
			return new Lecture().fromCursor(cursor);
		} else {
			return new Lecture().fromInfoCursor(cursor);
		}
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode mode, final String objectId) {
		SelectBuilder builder =
				new SelectBuilder("select")
						.appendTerm(columnsFor(mode))
						.appendTerm("from")
						.appendTerm("VORTRAEGE")
						.appendTerm("where")
						.appendTerm(SqlHelper.qualify("VORTRAEGE", "ID"))
						.appendTerm("=")
						.appendParam(objectId);
		// In list mode, a lecture with the F_SCEDULED bit set yields no row even when its ID
		// matches; FLAGS & 4 = 0 tests that bit.
		if (LoadMode.LIST == mode) {
			builder.appendTerm("and")
					.appendTerm(SqlHelper.qualify("VORTRAEGE", "FLAGS"))
					.appendTerm("&")
					.appendTerm(Integer.toString(Lecture.F_SCEDULED))
					.appendTerm("= 0");
		}
		return builder.build();
	}

	protected SelectBuilder filterByStand(SelectBuilder builder) {
		// Appends a subquery of lecture IDs linked to any of standIds. Arrays.asList throws on a
		// null array, so standIds must be set; buildQuery calls this only when the array is
		// non-empty.
		return builder
				.raw("select")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_STAENDE_REL", "VORTRAG_ID"))
				.appendTerm("from")
				.appendTerm("VORTRAEGE_STAENDE_REL")
				.appendTerm("where")
				.appendTerm(SqlHelper.qualify("VORTRAEGE_STAENDE_REL", "STAND_ID"))
				.in()
				.appendTerm("(")
				.appendParams(Arrays.asList(standIds))
				.appendTerm(")");
	}

	protected SelectBuilder orderBy(SelectBuilder builder) {
		// Sorts by the start text, then by lowercased title as a case-insensitive tie-break. It
		// must come after the complete where clause.
		return builder.appendTerm("order by")
				.appendTerm(SqlHelper.qualify("VORTRAEGE", "BEGINN"))
				.appendTerm(",")
				.appendTerm(SqlHelper.lower(SqlHelper.qualify("VORTRAEGE", "TITEL")));
	}

	@Override
	protected SqlQuery buildQuery(final LoadMode mode) {
		final SelectBuilder builder =
				new SelectBuilder("select")
						.appendTerm(columnsFor(mode))
						.appendTerm("from")
						.appendTerm("VORTRAEGE");
		/* handle lectures by ID or STAND_ID as requested, prefer ID-filter */
		if ((lectureIds != null) && (lectureIds.length > 0)) {
			builder.appendTerm("where")
					.whereIn("VORTRAEGE", "ID", Arrays.asList(lectureIds));
		} else if ((standIds != null) && (standIds.length > 0)) {
			// The stand filter keeps only top-level lectures, those whose PARENT_ID is null or
			// "-1", that are linked to one of the stands.
			builder.appendTerm("where")
					.appendTerm("(")
					.whereIsNull("VORTRAEGE", "PARENT_ID")
					.or()
					.whereEquals("VORTRAEGE", "PARENT_ID", "-1")
					.appendTerm(")")
					.and()
					.appendTerm(SqlHelper.qualify("VORTRAEGE", "ID"))
					.appendTerm("in")
					.appendTerm("(");
			filterByStand(builder).appendTerm(")");
		}
		if (LoadMode.LIST == mode) {
			// The keyword depends on whether a where was already written; with no IDs and no
			// stands, this flag test opens the where itself. Example for stands ["s1"] in list
			// mode: where (PARENT_ID is null or = "-1") and ID in (stand subquery) and FLAGS & 4 =
			// 0, then the order-by.
			builder.appendTerm(((lectureIds != null) && (lectureIds.length > 0))
					|| ((standIds != null) && (standIds.length > 0)) ? "and" : "where")
					.appendTerm(SqlHelper.qualify("VORTRAEGE", "FLAGS"))
					.appendTerm("&")
					.appendTerm(Integer.toString(Lecture.F_SCEDULED))
					.appendTerm("= 0");
		}
		return orderBy(builder).build();
	}
}
