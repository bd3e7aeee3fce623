/*
 * Loads PressInfo entities from the PRESSEINFOS table, either the whole list or one row by ID. The
 * base repository gets SQL from buildQuery or buildQueryFor and turns each cursor row into an
 * entity with createEntity. The LIST and DETAIL column constants match what PressInfo.readBasic
 * and readDetail read. PressInfoByFirmLoader and PressInfoLoader reuse these constants.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.pressinfo;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

public class PressInfoBaseLoader extends AbstractRepository {

    /**
     * Seven columns, each qualified with PRESSEINFOS. They are exactly the ones readBasic reads,
     * including DATUMZEIT, which getDate later parses.
     */
    public static final String LIST_COLUMNS = SqlHelper.qualify("PRESSEINFOS", "ID") + "," +
            SqlHelper.qualify("PRESSEINFOS", "LOGO") + "," +
            SqlHelper.qualify("PRESSEINFOS", "BILDER") + "," +
            SqlHelper.qualify("PRESSEINFOS", "UNTERTITEL") + "," +
            SqlHelper.qualify("PRESSEINFOS", "TITEL") + "," +
            SqlHelper.qualify("PRESSEINFOS", "FIRMA_ID") + "," +
            SqlHelper.qualify("PRESSEINFOS", "DATUMZEIT");

    /**
     * Adds the six columns that only readDetail reads.
     */
    public static final String DETAIL_COLUMNS = LIST_COLUMNS + "," +
            SqlHelper.qualify("PRESSEINFOS", "LOGO_VERSION") + "," +
            SqlHelper.qualify("PRESSEINFOS", "BILDER_TEXTE") + "," +
            SqlHelper.qualify("PRESSEINFOS", "BILDER_VERSIONEN") + "," +
            SqlHelper.qualify("PRESSEINFOS", "PERSON_ID") + "," +
            SqlHelper.qualify("PRESSEINFOS", "ROLLE") + "," +
            SqlHelper.qualify("PRESSEINFOS", "INFO");

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        // DETAIL reads all fields, and any other mode reads only the list fields. The query
        // builders test for LIST instead of DETAIL. The two checks agree for both LIST and DETAIL.
        if (mode == LoadMode.DETAIL) {
            return new PressInfo().readDetail(cursor);
        }
        return new PressInfo().readBasic(cursor);
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        return
                new SelectBuilder()
                        .selectColumn(mode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS)
                        .fromTable("PRESSEINFOS")
                        .where()
                        .whereEquals("PRESSEINFOS", "ID", id)
                        .build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // Sorted by title and then by the DATUMZEIT text, so entries with the same title appear in
        // the order of their stored date strings.
        return
                new SelectBuilder()
                        .selectColumn(mode == LoadMode.LIST ? LIST_COLUMNS : DETAIL_COLUMNS)
                        .fromTable("PRESSEINFOS")
                        .orderByColumns("PRESSEINFOS", new String[]{"TITEL", "DATUMZEIT"})
                        .build();
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }
}
