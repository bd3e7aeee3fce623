/*
 * Builds one list that merges favourite lectures, private calendar talks and company appointments.
 * findAll first loads the favourite lectures through the inherited repository query. It then walks
 * the FAVOURITES rows in S_ORDER and inserts each private talk or company appointment just after
 * the lecture that comes before it in that order. When a calendar event or appointment can't be
 * resolved, the statement from selectByTypeAndId is run through executeWithArgs. The list is
 * returned unchanged when the number of favourites rows equals the number of lectures.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.util.Permissions;

import java.util.ArrayList;

public final class FavouriteListProvider extends FavouriteRepository {

    /**
     * Selects private talks, company appointments, and talks whose STATE has bit value 4 or 8 set,
     * ordered by S_ORDER; these rows set the interleaving order used by findAll.
     */
    private SqlQuery buildFavouritesQuery() {
        return new SelectBuilder().
                selectColumns(
                        "ENTITY_ID",
                        "ENTITY_TYPE",
                        "S_ORDER"
                ).
                fromTable("FAVOURITES").
                where().
                whereEquals("FAVOURITES", "ENTITY_TYPE", EntityType.PRIVATE_TALK.toString()).
                or().
                whereEquals("FAVOURITES", "ENTITY_TYPE", EntityType.COMPANY_APPOINTMENT.toString()).
                or().
                appendTerm("(").
                    whereEquals("FAVOURITES", "ENTITY_TYPE", EntityType.TALK.toString()).
                    and().
                    appendTerm("(").
                        whereBitAnd("FAVOURITES", "STATE", 4).
                        or().
                        whereBitAnd("FAVOURITES", "STATE", 8).
                    appendTerm("))").
                orderByColumn("FAVOURITES", "S_ORDER").
                build();
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Finds the position of an entity by ID, skipping PrivateTalk entries so that a calendar event
     * with the same ID is not taken as the anchor; returns -1 when none matches.
     */
    private int indexOfEntity(ArrayList<Entity> list, String id) {
        for (int i = 0; i < list.size(); ++i) {
            Entity entry = list.get(i);
            if (entry.getId().equals(id) && !(entry instanceof PrivateTalk)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        // LIST mode reads the short lecture columns and other modes read the detail columns,
        // matching the cursor reader that createEntity picks.
        String columns = (mode == LoadMode.LIST) ? LectureQuery.lectureColumns : LectureQuery.detailColumns;
        SelectBuilder builder = buildDefaultFavouriteQuery(columns, "VORTRAEGE", "ID");
        return builder.build();
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor cr) {
        return (mode == LoadMode.LIST) ? new Lecture().fromCursor(cr) : new Lecture().fromInfoCursor(cr);
    }

    @Override
    public Class getEntityClass() {
        return Lecture.class;
    }

    @Override
    public ArrayList<Entity> findAll(LoadMode mode) {
        int index = 0;
        // The lectures are always loaded in LIST mode; the requested mode only reaches the company
        // appointment lookup.
        ArrayList<Entity> entities = super.findAll(LoadMode.LIST);

        if (null == entities) {
            entities = new ArrayList<>();
        }

        ArrayList<Entity> companyAppointments = new CompanyAppointmentProvider().findAll(mode);

        SqlQuery query = buildFavouritesQuery();
        Cursor cr = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
        if (null != cr) {
            int count = cr.getCount();
            // When the two counts are equal, the list is returned without merging, and the cursor
            // is closed before that early return.
            if (count == entities.size()) {
                cr.close();
                return entities;
            }
            while (cr.moveToNext()) {
                String id = SqlHelper.getString(cr, "ENTITY_ID", "");
                String type = SqlHelper.getString(cr, "ENTITY_TYPE", "");
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) {
                    continue;
                }
                Entity entity;
                // Private talks are resolved only with calendar read permission; without it the
                // row falls through to the last branch, where its ID is looked up as a lecture
                // anchor.
                if (EntityType.PRIVATE_TALK.toString().equals(type) && Permissions.hasReadCalendarPermission(EyeGuideCFApp.getInstance().getApplicationContext())) {
                    entity = SyncManager.getInstance().getCalendarEvent(id);
                    if (null != entity) {
                        // index is the insertion point just after the last anchor seen, so
                        // non-lecture favourites keep their S_ORDER order; with rows L, P, A and
                        // lecture L at position 2, P goes to 3 and A to 4.
                        entities.add(index++, entity);
                    } else {
                        // A calendar event that can no longer be found is left out, and its
                        // favourite is passed to executeWithArgs.
                        SqlQuery qry = FavouriteDatabase.FavouritesTable.selectByTypeAndId(PrivateTalk.class, id);
                        SecureDatabase.getInstance().executeWithArgs(qry.getSql(), qry.getArgs());
                    }
                } else if (EntityType.COMPANY_APPOINTMENT.toString().equals(type)) {
                    boolean resolved = false;
                    for (Entity other : companyAppointments) {
                        CompanyAppointment appointment = (CompanyAppointment) other;
                        if (id.equals(appointment.getId())) {
                            entities.add(index++, other);
                            resolved = true;
                            break;
                        }
                    }
                    if (!resolved) {
                        AppLog.d("company appointment not found: " + id);
                        SqlQuery qry = FavouriteDatabase.FavouritesTable.selectByTypeAndId(CompanyAppointment.class, id);
                        SecureDatabase.getInstance().executeWithArgs(qry.getSql(), qry.getArgs());
                    }
                } else {
                    // A lecture row moves the insertion point to just after that lecture; an
                    // unknown ID leaves index alone, and rows before any anchor go to the top,
                    // since index starts at 0.
                    int insertAt = indexOfEntity(entities, id);
                    if (insertAt != -1) {
                        index = insertAt + 1;
                    }
                }
            }
            cr.close();
        }
        return entities;

    }
}
