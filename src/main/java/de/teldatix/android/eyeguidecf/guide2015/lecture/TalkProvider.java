/*
 * Loads favourite talks from VORTRAEGE through the inherited favourite query, with the state value
 * 8 passed in. createEntity builds a Lecture from each row, using the short or the detail cursor
 * reader depending on the mode. Lookups of a single talk by ID are not supported and throw.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public final class TalkProvider extends FavouriteRepository {

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        return (mode == LoadMode.LIST) ? new Lecture().fromCursor(cursor) : new Lecture().fromInfoCursor(cursor);
    }

    @Override
    public Class getEntityClass() {
        return Lecture.class;
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        String columns = LectureQuery.lectureColumns;
        SelectBuilder builder = buildFavouriteQuery(columns, "VORTRAEGE", "ID",
                new int[]{8});

        return builder.build();
    }
}
