/*
 * Builds the theme list for one kind of entity. The constructor maps the entity class to a THEMEN
 * flag column, or to none for Contact types. buildQuery then selects themes that have FLAGS bit 32
 * set and that column equal to 1, leaving out any excluded IDs. Contact types instead select the
 * themes whose IDs come from AppSettings.getMatchMakingThemes(). Rows are ordered by S_ORDER, and
 * the column list comes from the inherited getColumns.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.theme;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;

import java.util.Arrays;
import java.util.List;

public final class EntityThemeQuery extends ThemeQuery {

    final Class entityClass;

    /**
     * Null only for Contact types, and buildQuery never reads it on that path.
     */
    final String flagColumn;

    final List<String> excludedIds;

    public EntityThemeQuery(Class type, List<String> excludedIds) {
        // Chains to ThemeQuery(), which leaves every inherited filter null; this class builds its
        // own query instead.
        super();
        entityClass = type;
        this.excludedIds = excludedIds;
        // isAssignableFrom also accepts subclasses, and the first matching test decides the
        // column.
        if (Exhibitor.class.isAssignableFrom(type)) {
            flagColumn = "HAT_FIRMEN";
        } else if (Lecture.class.isAssignableFrom(type)) {
            flagColumn = "HAT_VORTRAEGE";
        } else if (Vehicle.class.isAssignableFrom(type)) {
            flagColumn = "HAT_FAHRZEUGE";
        } else if (Product.class.isAssignableFrom(type)) {
            flagColumn = "HAT_PRODUKTE";
        } else if (Job.class.isAssignableFrom(type)) {
            flagColumn = "HAT_JOBS";
        } else if (Contact.class.isAssignableFrom(type)) {
            flagColumn = null;
        } else {
            // Any other class fails here, so buildQuery never meets an unmapped class.
            throw new RuntimeException("Undefined entity class " + type.toString());
        }
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder sb
                = new SelectBuilder("select")
                        .appendTerm(getColumns(mode))
                        .appendTerm("from").appendTerm("THEMEN").appendTerm("where");
        // This matches the constructor's isAssignableFrom test, so Contact subclasses also take
        // this branch.
        if (Contact.class.isAssignableFrom(entityClass)) {
            String[] themes = AppSettings.getMatchMakingThemes();
            sb.whereIn("THEMEN", "ID", Arrays.asList(themes));
        } else {
            // In SQLite & binds tighter than = and AND, so this reads (FLAGS & 32) and (flag = 1).
            // For example, FLAGS 40 gives 32, which is non-zero and kept, while FLAGS 8 gives 0
            // and is dropped.
            sb.appendTerm(SqlHelper.qualify("THEMEN", "FLAGS"))
                    .appendTerm("&").appendTerm(Integer.toString(32))
                    .appendTerm("and")
                    .appendTerm(SqlHelper.qualify("THEMEN", flagColumn))
                    .appendTerm("=").appendParam("1");
            // A null or empty list adds no clause, so an empty "not in ()" is never produced.
            if (excludedIds != null && excludedIds.size() > 0) {
                sb.appendTerm("and")
                        .appendTerm(SqlHelper.qualify("THEMEN", "ID"))
                        .appendTerm("not").appendTerm("in")
                        .appendTerm("(")
                        .appendParams(excludedIds)
                        .appendTerm(")");
            }
        }
        sb.appendTerm("order by").appendTerm("S_ORDER");
        return sb.build();
    }

}
