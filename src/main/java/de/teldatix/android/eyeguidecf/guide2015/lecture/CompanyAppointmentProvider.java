/*
 * Loads company appointments from the table named by AppointmentDatabase and turns each row into a
 * CompanyAppointment. createEntity resolves the row's FIRMEN_ID to an exhibitor with a separate
 * LIST lookup for each row. It maps the STATUS integer onto AppointmentStatus by ordinal, so 0 is
 * requested, 1 confirmed and 2 cancelled.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.manager.AppointmentDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;

public class CompanyAppointmentProvider extends AbstractRepository {

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cr) {
        String exhibitorID = SqlHelper.getString(cr, "FIRMEN_ID", "");
        // One exhibitor query runs for every appointment row, and whatever find returns is passed
        // on; the CompanyAppointment constructor accepts a null exhibitor.
        Exhibitor exhibitor = (Exhibitor) new ExhibitorBaseQuery().find(LoadMode.LIST, exhibitorID);
        return new CompanyAppointment(
                SqlHelper.getString(cr, "ID", ""),
                exhibitor,
                SqlHelper.getString(cr, "TITEL", ""),
                SqlHelper.getString(cr, "START", ""),
                SqlHelper.getString(cr, "END", ""),
                CompanyAppointment.AppointmentStatus.values()[SqlHelper.getInteger(cr, "STATUS", 0)],
                SqlHelper.getString(cr, "INFO", "")
        );
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        return new SelectBuilder("select")
                .appendTerm("*")
                .from()
                .appendTerm(AppointmentDatabase.getTableName())
                .where()
                .whereEquals(AppointmentDatabase.getTableName(), "ID", id)
                .build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // Returns every appointment row, with no filter or ordering.
        return new SelectBuilder("select")
                .appendTerm("*")
                .from()
                .appendTerm(AppointmentDatabase.getTableName())
                .build();
    }

    @Override
    public Class getEntityClass() {
        return CompanyAppointment.class;
    }
}
