/*
 * Repository over the STAENDE table. buildBaseQuery selects every column, buildQuery returns all
 * rows, and buildQueryFor adds an equality match on ID. createEntity turns each cursor row into a
 * Staende, and subclasses narrow buildQuery by appending their own WHERE to buildBaseQuery.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class StaendeQuery  extends AbstractRepository {

    @Override
    protected Entity createEntity(LoadMode mode, Cursor set) {
        return (new Staende()).fillFromCursor(set);
    }

    /**
     * Returns a builder with no WHERE clause yet; buildQueryFor and both subclasses open theirs
     * with where() first.
     */
    SelectBuilder buildBaseQuery() {
        SelectBuilder selectBuilder = (new SelectBuilder())
                .selectColumn("*")
                .fromTable("STAENDE");

        return selectBuilder;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode loadMode, String id) {
        SelectBuilder selectBuilder = buildBaseQuery().where().
                whereEquals("STAENDE", "ID", id);

        return selectBuilder.build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode loadMode) {
        SelectBuilder selectBuilder = buildBaseQuery();
        return selectBuilder.build();
    }

    @Override
    public Class getEntityClass() {
        return Staende.class;
    }
}
