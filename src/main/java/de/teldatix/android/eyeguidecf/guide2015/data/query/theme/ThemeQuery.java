/*
 * Repository for THEMEN rows. The constructors fix optional filters: a parent ID, a sub-entity
 * kind, search text with a root theme, or an ID list. buildQuery turns whichever are set into one
 * SELECT ordered by S_ORDER, and createEntity turns each cursor row into a Theme. buildQueryFor
 * fetches a single theme by ID. getJobLevel and getJobType look up a job's linked theme through
 * JOBS_THEMEN_REL by an ID prefix. getColumns is the protected hook subclasses use to change the
 * selected columns.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.theme;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;

import java.util.List;

public class ThemeQuery extends AbstractRepository {

    /**
     * Public and static so that ThemeRootQuery can reuse the same column list; the order here has
     * no bearing on Theme.load, which reads by column name.
     */
    public static final String columns = SqlHelper.qualify("THEMEN", "ID") + ","
            + SqlHelper.qualify("THEMEN", "BANNER_ID") + ","
            + SqlHelper.qualify("THEMEN", "BANNER_URL") + ","
            + SqlHelper.qualify("THEMEN", "FLAGS") + ","
            + SqlHelper.qualify("THEMEN", "HAT_VORTRAEGE") + ","
            + SqlHelper.qualify("THEMEN", "HAT_FIRMEN") + ","
            + SqlHelper.qualify("THEMEN", "HAT_PRODUKTE") + ","
            + SqlHelper.qualify("THEMEN", "HAT_FAHRZEUGE") + ","
            + SqlHelper.qualify("THEMEN", "HAT_JOBS") + ","
            + SqlHelper.qualify("THEMEN", "PARENT_ID") + ","
            + SqlHelper.qualify("THEMEN", "S_ORDER") + ","
            + SqlHelper.qualify("THEMEN", "TITEL") + ","
            + SqlHelper.qualify("THEMEN", "LOGO") + ","
            + SqlHelper.qualify("THEMEN", "TOUR_ID") + ","
            + SqlHelper.qualify("THEMEN", "FILTER_ID") + ","
            + SqlHelper.qualify("THEMEN", "SPLASH_ID") + ","
            + SqlHelper.qualify("THEMEN", "ROOT_ID");

    protected final String parentId;

    protected final List<String> ids;

    protected final String searchText;

    protected final Class subEntityClass;

    protected final Theme rootTheme;

    // Returns the root theme if the given theme belongs to a different root
    public static Theme resolveParent(Theme theme) {
        // For example, a theme with rootId "B" and ID "A" loads theme B through EntityLoader,
        // while a rootId equal to its own ID, "" or "-1" returns the theme unchanged.
        if (theme.hasRootTheme() && !theme.getRootId().equals(theme.getId())) {
            return EntityLoader.getTheme(theme.getRootId());
        }
        return theme;
    }

    /**
     * Every constructor ends here, and a null argument means that filter is absent.
     */
    protected ThemeQuery(String parentId, Class subEntityClass, String searchText, List<String> ids, Theme rootTheme) {
        this.parentId = parentId;
        this.subEntityClass = subEntityClass;
        this.searchText = searchText;
        this.ids = ids;
        this.rootTheme = rootTheme;
    }

    public ThemeQuery(String parentId, Class subEntityClass, String searchText, Theme rootTheme) {
        this(parentId, subEntityClass, searchText, null, rootTheme);
    }

    public ThemeQuery(Class subEntityClass, String searchText, Theme rootTheme) {
        this(null, subEntityClass, searchText, null, rootTheme);
    }

    /**
     * Resolves to the (String, Class, String, Theme) overload, with no search text and no root
     * theme.
     */
    public ThemeQuery(String parentId, Class subEntityClass) {
        this(parentId, subEntityClass, null, null);
    }

    public ThemeQuery(Class subEntityClass) {
        this(null, subEntityClass);
    }

    public ThemeQuery(String parentId, String searchText, Theme rootTheme) {
        this(parentId, null, searchText, rootTheme);
    }

    /**
     * Resolves to the (String, String, Theme) overload, because the first argument is a String.
     */
    public ThemeQuery(String parentId) {
        this(parentId, null, null);
    }

    public ThemeQuery(List<String> ids) {
        this(null, null, null, ids, null);
    }

    public ThemeQuery() {
        this(null, null, null, null, null);
    }

    private void appendSubEntityFilter(SelectBuilder sb) {
        String colName;
        // Compares with ==, so a subclass of these types reaches the exception, unlike the
        // isAssignableFrom tests in EntityThemeQuery.
        if (subEntityClass == Exhibitor.class) {
            colName = SqlHelper.qualify("THEMEN", "HAT_FIRMEN");
        } else if (subEntityClass == Product.class) {
            colName = SqlHelper.qualify("THEMEN", "HAT_PRODUKTE");
        } else if (subEntityClass == Vehicle.class) {
            colName = SqlHelper.qualify("THEMEN", "HAT_FAHRZEUGE");
        } else if (subEntityClass == Lecture.class) {
            colName = SqlHelper.qualify("THEMEN", "HAT_VORTRAEGE");
        } else if (subEntityClass == Job.class) {
            colName = SqlHelper.qualify("THEMEN", "HAT_JOBS");
        } else {
            throw new RuntimeException("Undefined subEntity type" + subEntityClass.toString());
        }
        // Binds "1" as a parameter, so the clause reads column = ? with the value 1.
        sb.appendTerm(colName).appendTerm("=").appendParam("1");
    }

    protected String getColumns(LoadMode mode) {
        return columns;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String value) {
        SelectBuilder sb = new SelectBuilder("select");
        sb.appendTerm(getColumns(mode)).appendTerm("from").appendTerm("THEMEN");
        sb.appendTerm("where").appendTerm(SqlHelper.qualify("THEMEN", "ID")).appendTerm("=").appendParam(value);
        return sb.build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder sb
                = new SelectBuilder("select")
                        .appendTerm(getColumns(mode))
                        .appendTerm("from")
                        .appendTerm("THEMEN");
        // Of the public constructors only ThemeQuery(List) sets ids, and it leaves the other
        // filters null, so this clause stands alone there.
        if (ids != null) {
            sb.where().whereIn("THEMEN", "ID", ids);
        }
        if (!TextUtils.isEmpty(parentId)) {
            sb.appendTerm("where")
                    .appendTerm(SqlHelper.qualify("THEMEN", "PARENT_ID")).appendTerm("=")
                    .appendParam(parentId);
        }
        // Whichever of these clauses comes first opens with where, and each later one joins with
        // and.
        if (subEntityClass != null) {
            if (!TextUtils.isEmpty(parentId)) {
                sb.appendTerm("and");
            } else {
                sb.appendTerm("where");
            }
            appendSubEntityFilter(sb);
        }
        if (!TextUtils.isEmpty(searchText)) {
            // For example, parentId "P" with search text and no sub-entity class gives "where
            // PARENT_ID = ? and ...".
            if (TextUtils.isEmpty(parentId) && subEntityClass == null) {
                sb.appendTerm("where");
            } else {
                sb.appendTerm("and");
            }
            // Limits the search to themes whose ROOT_ID or PARENT_ID is the root theme's ID. The
            // parentheses keep the or from absorbing the and-conditions that follow.
            if (rootTheme != null) {
                sb.appendTerm("(")
                        .whereEquals("THEMEN", "ROOT_ID", rootTheme.getId()).or()
                        .whereEquals("THEMEN", "PARENT_ID", rootTheme.getId())
                        .appendTerm(")");
                sb.and();
            }
            // Matches titles containing the search text anywhere, and skips themes whose FLAGS has
            // bit 4 set, for example FLAGS 6 gives 6 & 4 = 4 and is excluded.
            sb.appendTerm(SqlHelper.qualify("THEMEN", "TITEL"))
                    .appendTerm("like")
                    .appendParam("%%" + searchText + "%%")
                    .appendTerm("and")
                    .appendTerm(SqlHelper.qualify("THEMEN", "FLAGS"))
                    .appendTerm("&").appendTerm(Integer.toString(4))
                    .appendTerm("= 0");
        }
        sb.appendTerm("order by")
                .appendTerm(SqlHelper.qualify("THEMEN", "S_ORDER"));
        return sb.build();
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        return new Theme().load(cursor);
    }

    @Override
    public Class getEntityClass() {
        return Theme.class;
    }

    /**
     * The subquery collects the THEMA_IDs linked to the job that start with prefix, and the outer
     * query loads those themes with the LIST columns.
     */
    protected SqlQuery buildLinkedThemeQuery(String jobId, String prefix) {
        SqlQuery query
                = new SelectBuilder()
                        .select()
                        .appendTerm(getColumns(LoadMode.LIST))
                        .fromTable("THEMEN")
                        .where()
                        .appendTerm(SqlHelper.qualify("THEMEN", "ID"))
                        .in()
                        .appendTerm("(")
                        .select().appendTerm("THEMA_ID")
                        .fromTable("JOBS_THEMEN_REL")
                        .where().whereEquals("JOBS_THEMEN_REL", "JOB_ID", jobId)
                        .and().whereLike("JOBS_THEMEN_REL", "THEMA_ID", prefix + "%%")
                        .appendTerm(")")
                        .build();
        return query;
    }

    /**
     * Returns the TITEL of the theme found under the "JOB.LVL." prefix, or null when findByQuery
     * yields none.
     */
    public String getJobLevel(String jobId) {
        Theme lvl
                = (Theme) findByQuery(
                        LoadMode.LIST, buildLinkedThemeQuery(jobId, "JOB.LVL."));
        return lvl != null ? lvl.getName9() : null;
    }

    /**
     * Same lookup as getJobLevel, but for themes under the "JOB.TYPE." prefix.
     */
    public String getJobType(String jobId) {
        Theme lvl
                = (Theme) findByQuery(
                        LoadMode.LIST, buildLinkedThemeQuery(jobId, "JOB.TYPE."));
        return lvl != null ? lvl.getName9() : null;
    }
}
