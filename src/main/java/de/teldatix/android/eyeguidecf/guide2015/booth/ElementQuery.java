/*
 * Loads rows of KARTENELEMENTE as Stand entities, optionally limited to one map id and one element
 * type. buildFilters produces the shared filter fragment. buildBaseSelect, buildQueryFor,
 * buildQuery and toQuery each wrap that fragment with WHERE, AND or a filler term, so the SQL
 * stays well-formed whether zero, one or both filters apply. count runs the COUNT(*) form from
 * toQuery.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.countRows;

public class ElementQuery extends AbstractRepository implements Queryable {
    /**
     * A null or empty mapId means no map filter, and a negative type means no type filter. The
     * shorter constructors pass exactly these values.
     */
    protected final String mapId;
    protected final int type;

    public ElementQuery(String mapId, int type) {
        this.mapId = mapId;
        this.type = type;
    }

    public ElementQuery(String mapId) {
        this(mapId, -1);
    }

    public ElementQuery(int type) {
        this(null, type);
    }

    public ElementQuery() {
        this(null, -1);
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor row) {
        return new Stand().fromCursor(row);
    }

    /**
     * Opens WHERE before the filter fragment is known. With no filters the clause is left empty,
     * so every caller must append a term.
     */
    protected SelectBuilder buildBaseSelect() {
        SelectBuilder base = new SelectBuilder()
                .selectColumn("*")
                .fromTable("KARTENELEMENTE")
                .where();
        base.appendQuery(buildFilters().build());
        return base;
    }

    private SelectBuilder buildFilters() {
        SelectBuilder builder = new SelectBuilder();
        if (!TextUtils.isEmpty(mapId)) {
            builder.whereEquals("KARTENELEMENTE", "KARTEN_ID", mapId);
        }
        if (type >= 0) {
            // AND is needed only when the map term was written just before.
            if (!TextUtils.isEmpty(mapId)) builder.and();
            // types 0x11 ... 0x17 are queried with the 0x10 bit cleared
            if (type >= 0x11 && type <= 0x17) {
                // For example, type 0x13 gives 0x13 & ~0x10 = 0x03, and that value goes to
                // whereBitAnd.
                builder.whereBitAnd("KARTENELEMENTE", "TYPE", type & ~0x10);
            } else {
                builder.whereEquals("KARTENELEMENTE", "TYPE", Integer.toString(type));
            }
        }
        return builder;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String entityId) {
        SelectBuilder query = buildBaseSelect();
        // Uses the same test as buildFilters, so AND appears only after an emitted filter term.
        if (!TextUtils.isEmpty(mapId) || type >= 0) query.and();
        return query.whereEquals("KARTENELEMENTE", "ID", entityId).build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        SelectBuilder query = buildBaseSelect();
        // Without a map or type filter, the WHERE opened by buildBaseSelect gets an always-true term.
        if (TextUtils.isEmpty(mapId) && type < 0) query.appendTerm("1");
        return query.build();
    }

    @Override
    public Class getEntityClass() {
        return Stand.class;
    }

    public int count() {
        return countRows(toQuery());
    }

    @Override
    public SqlQuery toQuery() {
        SelectBuilder query = new SelectBuilder()
                .select()
                .countAll()
                .fromTable("KARTENELEMENTE");
        // The count query has no term of its own, so it opens WHERE only when buildFilters will
        // emit something.
        if (!TextUtils.isEmpty(mapId) || type >= 0) query.where();
        query.appendQuery(buildFilters().build());
        return query.build();
    }
}
