/*
 * Loads the ratings that belong to one talk. The list query picks the BEWERTUNGEN rows whose ID is
 * linked to the given talk id in VORTRAEGE_BEWERTUNGEN_REL, sorted by S_ORDER. The single-entity
 * query fetches one BEWERTUNGEN row by ID. createEntity turns each cursor row into a Rating.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.model.rating;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class RatingProvider extends AbstractRepository {
    /**
     * Talk id bound into the subquery of buildQuery; it is fixed for the provider's lifetime.
     */
    final String talkId;

    public RatingProvider(String talkId) {
        this.talkId = talkId;
    }

    @Override
    public Class getEntityClass() {
        return Rating.class;
    }

    /**
     * Both branches produce the same Rating, because load only delegates to fillFromCursor.
     */
    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        if (mode == LoadMode.LIST) {
            return new Rating().fillFromCursor(cursor);
        } else {
            return new Rating().load(cursor);
        }
    }

    /**
     * Ignores mode and selects every column of BEWERTUNGEN where ID equals the given id. The id
     * goes through whereEquals rather than being concatenated here.
     */
    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        return new SelectBuilder("select")
                .appendTerm("*")
                .appendTerm("from")
                .appendTerm("BEWERTUNGEN")
                .appendTerm("where")
                .whereEquals("BEWERTUNGEN", "ID", id)
                .build();
    }

    /**
     * Ignores mode. In SQL form this is: select * from BEWERTUNGEN where BEWERTUNGEN.ID in (select
     * BEWERTUNG_ID from VORTRAEGE_BEWERTUNGEN_REL where VORTRAG_ID = talkId) order by S_ORDER. The
     * parentheses around the nested select are appended by hand, so they must stay paired.
     */
    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        return new SelectBuilder("select")
                .appendTerm("*")
                .from()
                .appendTerm("BEWERTUNGEN")
                .where()
                .appendTerm(SqlHelper.qualify("BEWERTUNGEN", "ID"))
                .in()
                .append( "(")
                .select().appendTerm("BEWERTUNG_ID").from().appendTerm("VORTRAEGE_BEWERTUNGEN_REL").where()
                .whereEquals("VORTRAEGE_BEWERTUNGEN_REL", "VORTRAG_ID", talkId)
                .append( ")")
                .orderByColumn("BEWERTUNGEN", "S_ORDER")
                .build();
    }
}
