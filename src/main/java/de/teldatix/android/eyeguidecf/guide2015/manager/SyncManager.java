/*
 * Keeps the user's favourites, notes and photo notes for guide entities in the secure database and
 * synchronises the favourites and notes with a server. The public update methods read an entity's
 * current state bit mask through resolveState, which uses the LRU cache while the manager is
 * active and queries the database otherwise. They write the change through the upsert and save
 * helpers, store the new mask in the cache and notify listeners on the main thread. SyncTask runs
 * in the background: it turns the cache off, sends either a credential-based JSON payload or a
 * JSON:API payload signed with an OAuth token, and writes the response back through syncItems and
 * syncNotes. It turns the cache back on at the end, which reloads it from the tables. The class
 * also provides summaries, sort-order and reminder preferences, calendar-event helpers and the
 * guide export.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.OAuth2AccessToken;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase;
import de.teldatix.android.eyeguidecf.guide2015.favourite.ReminderType;
import de.teldatix.android.eyeguidecf.guide2015.favourite.VehicleEntry;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.FlagUtils;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FavouriteListProvider;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PrivateTalk;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, created on first getInstance call, so the cache, the active flag, both
 * listener sets and the multi-event map are shared by every caller and by running sync tasks.
 */
public final class SyncManager {

    /**
     * Types exchanged by the credential-based sync. exportTypeName must name each one, or payload
     * building throws. noteExportKey must handle each one as well, returning null to skip that
     * type's notes.
     */
    private static final EntityType[] exportTypes = { EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT, EntityType.BRAND,
            EntityType.PRESSINFO, EntityType.THEME, EntityType.JOB, EntityType.LICENSE };

    /**
     * Types exchanged by the OAuth JSON:API sync. Each one is passed to jsonTypeName, both when
     * building the payload and when filtering the response, and that method throws for any type
     * whose ordinal it does not list.
     */
    private static final EntityType[] personTypes = { EntityType.COMPANY, EntityType.PRODUCT, EntityType.VEHICLE, EntityType.JOB,
            EntityType.PERSON, EntityType.PRESSINFO };

    // singleton
    private static SyncManager instance = null;

    /**
     * Maps "entityId#TYPE" keys to state bit masks. Entries are written only while active is true,
     * and the cache is emptied whenever the manager is deactivated.
     */
    private final StateCache stateCache = new StateCache();

    /**
     * Stays false until activate() is called. A sync also sets it to false, so reads during an
     * import go to the database and writes skip the cache and analytics tracking.
     */
    private boolean active = false;

    /**
     * Receives object-state changes and the settings notifications from the sort-order and
     * reminder setters.
     */
    private final HashSet<SyncCallback> listeners = new HashSet<SyncCallback>();
    /**
     * Receives the outcome of a sync in onPostExecute. Because this is a HashSet, adding an equal
     * callback a second time keeps a single entry.
     */
    private final HashSet<ErrorListener> callbacks = new HashSet<ErrorListener>();

    /**
     * Holds the non-deleted multi-event child items of the last buildSyncPayload call, keyed by
     * parent talk id. syncItems reads it for TALK, which only the credential sync imports, and
     * that sync builds the payload before importing.
     */
    private HashMap<String, List<JSONObject>> multiEventChildren;
    private SyncManager() {
    }


    /**
     * Gives the JSON key under which a type's favourites are both sent and read back in the
     * credential sync. Any type outside exportTypes throws.
     */
    private String exportTypeName(EntityType exportType) {
        switch (exportType) {
            case COMPANY:
                return "Exhibitors";
            case TALK:
                return "Events";
            case PRODUCT:
                return "Products";
            case BRAND:
                return "Brands";
            case PRESSINFO:
                return "Pressinfos";
            case THEME:
                return "Categories";
            case LICENSE:
                return "Licenses";
            case JOB:
                return "Jobs";
            default:
                throw new RuntimeException("Not supported exportType");
        }
    }

    // the json api type names are mapped by the ordinal of the entity type
    private String jsonTypeName(EntityType exportType) {
        // The names are chosen by position in EntityType, so inserting or reordering constants
        // there changes which type gets which JSON:API name.
        int ordinal = exportType.ordinal();
        switch (ordinal) {
            case 3:
                return "company";
            case 1:
                return "product";
            case 6:
                return "pressAnnouncement";
            case 12:
                return "joboffer";
            case 2:
                return "additionalProduct";
            case 5:
                return "attendee";
            default:
                throw new RuntimeException("Not supported exportType");
        }
    }

    /**
     * The null returned for LICENSE tells both callers to skip notes for that type, because they
     * check the key with TextUtils.isEmpty.
     */
    private String noteExportKey(EntityType exportType) {
        switch (exportType) {
            case COMPANY:
                return "ExhibitorNotes";
            case TALK:
                return "EventNotes";
            case PRODUCT:
                return "ProductNotes";
            case BRAND:
                return "BrandNotes";
            case PRESSINFO:
                return "PressinfoNotes";
            case THEME:
                return "CategoryNotes";
            case JOB:
                return "JobNotes";
            case LICENSE:
                return null;
            default:
                throw new RuntimeException("Not supported exportType");
        }
    }


    /**
     * For each export type, the favourite rows become items {Id, ModifiedDate, optional
     * IsCompleted/IsDeleted} under exportTypeName. Note rows become {Text, ModifiedDate,
     * BelongsToId} under noteExportKey, and a UTC "Time" field closes the payload.
     */
    private JSONObject buildSyncPayload() throws JSONException {
        JSONObject root = new JSONObject();

        // Recreated for every payload, so the import that follows only sees children gathered in
        // this run.
        multiEventChildren = new HashMap<String, List<JSONObject>>();

        // Lives across the type loop but only TALK items add to it. It lets all children of one
        // talk collapse into a single parent item.
        List<JSONObject> multiEventParents = new ArrayList<JSONObject>();
        for (EntityType exportType : exportTypes) {

            Class klass = exportType.getEntityClass();

            SqlQuery favQuery = FavouriteDatabase.FavouritesTable.selectAllOfType(klass);
            Cursor favCursor = SecureDatabase.getInstance().query(favQuery.getSql(), favQuery.getArgs());

            JSONArray items = new JSONArray();

            while (favCursor.moveToNext()) {

                JSONObject item = new JSONObject();
                // Null columns are sent as the string "0" instead of JSON null.
                item.put("Id", SqlHelper.getString(favCursor, "ENTITY_ID", "0"));
                item.put("ModifiedDate", SqlHelper.getString(favCursor, "MODIFIED", "0"));

                // Bit 8 is tested as a flag but deletion below requires the whole mask to equal 2.
                // For example, a row with state 10 (8|2) is exported as completed and not deleted.
                if ((SqlHelper.getInteger(favCursor, "STATE", 0) & 8) != 0) {
                    item.put("IsCompleted", true);
                }
                if (SqlHelper.getInteger(favCursor, "STATE", 0) == 2) {
                    item.put("IsDeleted", true);
                }


                if (exportType == EntityType.TALK) {
                    String id = item.getString("Id");
                    // A talk id that contains the marker after at least one character names a
                    // child of the talk whose id is the text before it. For example,
                    // "T7.ECC_MULTIEVENT.2" belongs to "T7". An id starting with the marker (idx
                    // 0) is treated as an ordinary talk.
                    int idx = id.indexOf(".ECC_MULTIEVENT.");
                    if (idx > 0) {
                        // store multi-events separately
                        String talkId = id.substring(0, idx);
                        // Deleted children are dropped here, so syncItems can later restore only
                        // the children that were still live.
                        if (!item.has("IsDeleted")) {
                            List<JSONObject> childEvents = multiEventChildren.get(talkId);
                            if (childEvents == null) {
                                childEvents = new ArrayList<JSONObject>();
                                multiEventChildren.put(talkId, childEvents);
                            }
                            childEvents.add(item);
                        }
                        // Only one parent is created per talk id. The parent object already placed
                        // in items is the same instance, so removing IsDeleted here changes the
                        // exported item: the parent counts as deleted only while every child seen
                        // so far is deleted.
                        boolean foundParent = false;
                        for (JSONObject parent : multiEventParents) {
                            if (parent.getString("Id").equals(talkId)) {
                                if (parent.has("IsDeleted") && !item.has("IsDeleted")) {
                                    parent.remove("IsDeleted");
                                }
                                foundParent = true;
                                break;
                            }
                        }
                        // create the parent event
                        if (!foundParent) {
                            // Copies just these four fields from the first child encountered, then
                            // overwrites Id. The parent therefore carries that child's
                            // ModifiedDate and completion flag.
                            JSONObject parent = new JSONObject(item, new String[]{"Id", "ModifiedDate", "IsCompleted", "IsDeleted"});
                            parent.put("Id", talkId);
                            multiEventParents.add(parent);

                            items.put(parent);
                        }
                        // Children themselves are never exported; only their parent appears in the
                        // items array.
                        continue;
                    }
                }
                items.put(item);

            }
            favCursor.close();

            // export the notes
            String noteExportKey = noteExportKey(exportType);
            // Skipped for LICENSE, whose key is null.
            if (!TextUtils.isEmpty(noteExportKey)) {
                JSONArray note_items = new JSONArray();
                SqlQuery noteQuery = FavouriteDatabase.NotesTable.selectNotesByType(klass);
                Cursor noteCursor = SecureDatabase.getInstance().query(noteQuery.getSql(), noteQuery.getArgs());
                while (noteCursor.moveToNext()) {
                    JSONObject note = new JSONObject();
                    note.put("Text", SqlHelper.getString(noteCursor, "TEXT", "0"));
                    note.put("ModifiedDate",
                            SqlHelper.getString(noteCursor, "MODIFIED", "0"));
                    note.put("BelongsToId",
                            SqlHelper.getString(noteCursor, "ENTITY_ID", "0"));
                    note_items.put(note);
                }
                noteCursor.close();
                root.put(noteExportKey, note_items);
            }

            // The items array is written even when empty, so the server receives every exported
            // type key.
            root.put(exportTypeName(exportType), items);
        }

        root.put("Time", AppUtils.currentUtcDateTime());

        return root;
    }

    /**
     * Sends one "bookmark" resource per favourite row of each person type. The note with the same
     * ENTITY_ID is joined in, together with created/updated or deleted timestamps.
     */
    private JSONObject buildJsonApiPayload() throws JSONException {

        JSONObject root = new JSONObject();
        JSONObject jsonapi = new JSONObject();
        jsonapi.put("version", "1.0");
        root.put("jsonapi", jsonapi);
        JSONArray data = new JSONArray();

        // The bookmark ids are only request-local sequence numbers 1, 2, 3… that run across all
        // types, not entity ids.
        int apiId = 1;

        for (EntityType exportType : personTypes) {

            // Keyed by entity id, so if several note rows share an id, the last row read wins.
            HashMap<String, JSONObject> notes = new HashMap<String, JSONObject>();
            Class klass = exportType.getEntityClass();
            SqlQuery noteQuery = FavouriteDatabase.NotesTable.selectNotesByType(klass);
            Cursor noteCursor = SecureDatabase.getInstance().query(noteQuery.getSql(), noteQuery.getArgs());
            while (noteCursor.moveToNext()) {
                JSONObject note = new JSONObject();
                note.put("Text", SqlHelper.getString(noteCursor, "TEXT", "0"));
                note.put("ModifiedDate", SqlHelper.getString(noteCursor, "MODIFIED", "0"));
                String belongsToId = SqlHelper.getString(noteCursor, "ENTITY_ID", "0");
                notes.put(belongsToId, note);
            }
            noteCursor.close();


            SqlQuery favQuery = FavouriteDatabase.FavouritesTable.selectAllOfType(klass);
            Cursor favCursor = SecureDatabase.getInstance().query(favQuery.getSql(), favQuery.getArgs());


            while (favCursor.moveToNext()) {

                Integer state = SqlHelper.getInteger(favCursor, "STATE", 0);
                String entityId = SqlHelper.getString(favCursor, "ENTITY_ID", "0");
                String modified = SqlHelper.getString(favCursor, "MODIFIED", "0");
                String noteText = null;
                JSONObject noteObj = notes.get(entityId);
                if (noteObj != null) {
                    noteText = noteObj.getString("Text");
                    String noteModified = noteObj.getString("ModifiedDate");
                    // The later of the favourite and note timestamps is sent, so editing a note
                    // after bookmarking still advances the reported time.
                    if (SqlHelper.parseDate(noteModified).after(SqlHelper.parseDate(modified))) {
                        modified = noteModified;
                    }
                }

                JSONObject attributes = new JSONObject();
                JSONObject entryProperties = new JSONObject();
                // A space separator becomes "T" and a literal "Z" is appended. The import at the
                // response side turns that "Z" back into an offset before parsing.
                modified = modified.replace(" ", "T") + "Z";
                entryProperties.put("createdAt", modified);
                // A mask equal to 2 is reported as deleted, and everything else as updated.
                // createdAt carries the same time in both cases.
                if (state == 2) {
                    entryProperties.put("deletedAt", modified);
                } else {
                    entryProperties.put("updatedAt", modified);
                }
                attributes.put("entryProperties", entryProperties);
                JSONObject item = new JSONObject();
                item.put("type", jsonTypeName(exportType));
                item.put("id", entityId);
                attributes.put("item", item);
                // With a null value JSONObject.put removes the key, so bookmarks without a note
                // carry no "note" field. The import treats that the same as JSON null.
                attributes.put("note", noteText);
                attributes.put("appointment", new JSONObject());

                JSONObject apiData = new JSONObject();
                apiData.put("type", "bookmark");
                apiData.put("id", Integer.toString(apiId));
                apiId += 1;
                apiData.put("attributes", attributes);

                data.put(apiData);
            }
            favCursor.close();
        }

        root.put("data", data);
        return root;
    }

    /**
     * Outside the active phase the cache is empty and will be rebuilt by loadStateCache, so
     * writing into it would only store entries that could go stale.
     */
    private  void cacheState(String key, Integer val) {
        if (active) {
			stateCache.put(key, val);
        }
    }

    private void notifyObjectChanged(final String key, final Class klass, final Integer state) {
        // Listeners update views, so a change made on a sync's background thread is handed to
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted Runnable calls this method again on the main looper, where the check
            // passes and the listeners run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyObjectChanged(key, klass, state);
                }
            });
            return;
        }
        for (SyncCallback listener : listeners) {
            listener.onObjectChanged(key, klass, state);
        }
    }

    /**
     * Acts only on a real transition. Turning on loads every stored state before the flag is set.
     * Turning off empties the cache, so nothing cached before a sync survives it.
     */
    private void setActive(boolean active) {
        if (active != this.active) {
            if (!active) {
                stateCache.evictAll();
            } else {
                loadStateCache();
            }
            this.active = active;
        }
    }

    /**
     * A cache miss, including keys past the 500-row load, falls through to queryState. The result
     * of that query is not written back to the cache.
     */
    private Integer resolveState(String key, Class klass) {
        Integer state = null;
        if (active) {
        	state = cachedState(key, klass);
        }
        return state != null ? state : queryState(key, klass);
    }


    /**
     * Must produce the same "id#TYPE" text that cacheKey builds from EntityType.toString. Cached
     * values are only found when the ENTITY_TYPE column holds that same type text.
     */
    private String cursorKey(Cursor cursor) {
        return SqlHelper.getString(cursor, "ENTITY_ID", "") + "#"
                + SqlHelper.getString(cursor, "ENTITY_TYPE", "");
    }

    private String cacheKey(String key, Class klass) {
        return key + "#" + EntityType.fromEntityClass(klass).toString();
    }

    /**
     * Merges three sources into one mask per key: the favourite STATE, bit 16 for notes with text,
     * and bit 32 for photo notes. For example, a favourite with state 8 that also has a note and a
     * photo is cached as 8|16|32 = 56, and an entity with only a photo is cached as 32.
     */
    private void loadStateCache() {
        HashMap<String, Integer> params = new HashMap<String, Integer>();
        // Favoriten
        SqlQuery query = FavouriteDatabase.FavouritesTable.selectByOrder(500);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                params.put(cursorKey(cursor), SqlHelper.getInteger(cursor, "STATE", 0));
            }
            cursor.close();
        }

        // Notizen
        SqlQuery noteQuery = FavouriteDatabase.NotesTable.selectAllNotes(500);
        Cursor noteCursor = SecureDatabase.getInstance().query(noteQuery.getSql(), noteQuery.getArgs());

        if (noteCursor != null) {

            while (noteCursor.moveToNext()) {
                // Notes saved with empty text do not set bit 16. This matches updateNote, which
                // saves an empty text when a note is cleared.
                boolean hasText = !TextUtils.isEmpty(SqlHelper.getString(noteCursor, "TEXT", ""));

                if (hasText) {
                    Integer value = params.get(cursorKey(noteCursor));
                    if (value != null) {
                        value |= 16;
                    } else {
                        value = 16;
                    }
                    params.put(cursorKey(noteCursor), value);
                }
            }
            noteCursor.close();
        }

        // Bilder
        SqlQuery picQuery = FavouriteDatabase.PicNotesTable.selectPicNotes(500, null);
        Cursor picCursor = SecureDatabase.getInstance().query(picQuery.getSql(), picQuery.getArgs());
        if (picCursor != null) {

            while (picCursor.moveToNext()) {
                Integer value = params.get(cursorKey(picCursor));
                if (value != null) {
                    value |= 32;
                } else {
                    value = 32;
                }
                params.put(cursorKey(picCursor), value);
            }
            picCursor.close();
        }

        // Entries go into an LRU of 500, so with more distinct keys the least recently used ones
        // are evicted and later resolved by queryState.
        for (Map.Entry<String, Integer> entry : params.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();
            stateCache.put(key, value);
        }

    }

    private Integer cachedState(String key, Class klass) {
        return stateCache.get(cacheKey(key, klass));
    }

    /**
     * Reads the FAV_STATE, TEXT_STATE and PIC_STATE columns of the first row, where -1 stands for
     * null. The first positive column is taken as its raw value and later positive columns add bit
     * 16 or 32. For example, FAV 4 with both other columns positive gives 4|16|32 = 52. No row
     * gives 0.
     */
    private Integer queryState(String key, Class klass) {
        SqlQuery query = FavouriteDatabase.buildStateQuery(key, klass);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
        Integer result = 0;
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                Integer value = SqlHelper.getInteger(cursor, "FAV_STATE", -1);
                if (value > 0) {
                    result = value;
                }
                value = SqlHelper.getInteger(cursor, "TEXT_STATE", -1);
                if (value > 0) {
                    if (result == 0) {
                        result = value;
                    } else {
                        result |= 16;
                    }
                }
                value = SqlHelper.getInteger(cursor, "PIC_STATE", -1);
                if (value > 0) {
                    if (result == 0) {
                        result = value;
                    } else {
                        result |= 32;
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    private void upsertFavourite(String key, Class klass, String text, Integer state) {
        upsertFavourite(key, klass, text, state, null);
    }

    /**
     * Tries an UPDATE first and INSERTs only when no row changed, so a call both creates and
     * refreshes a favourite. The four-argument overload passes a null modified time.
     */
    private void upsertFavourite(String key, Class klass, String text, Integer state, String modified) {
        SqlQuery updateQuery = FavouriteDatabase.FavouritesTable.updateState(key, klass, state, modified);
        long result = SecureDatabase.getInstance().executeUpdate(updateQuery.getSql(), updateQuery.getArgs());
        if (result <= 0) {
            // no row is affected, record is not in the database, run the insert
            SqlQuery insertQuery = FavouriteDatabase.FavouritesTable.insertFavourite(key, klass, text, state, modified);
            SecureDatabase.getInstance().executeWithArgs(insertQuery.getSql(), insertQuery.getArgs());
        }
    }

    /**
     * Every note change goes through this insert, including the empty text written when updateNote
     * clears a note.
     */
    private void saveNote(String key, Class klass, String text) {
        SqlQuery query = FavouriteDatabase.NotesTable.insertNote(key, klass, text);
        SecureDatabase.getInstance().executeWithArgs(query.getSql(), query.getArgs());
    }


    private void savePicNote(String key, Class klass, String fileName) {
        SqlQuery query = FavouriteDatabase.PicNotesTable.insertPicNote(key, klass, fileName);
        SecureDatabase.getInstance().executeWithArgs(query.getSql(), query.getArgs());
    }


    // singleton access
    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * The favourite database must be attached before setActive(true), because that call loads the
     * cache from its tables.
     */
    public void activate() {
        FavouriteDatabase.attachFavouriteDb();
        setActive(true);
    }

    // register a new callback
    // if the same callback is already registered, nothing happens
    public void startSync(String username, String password, ErrorListener callback) {
        this.callbacks.add(callback);
        EyeGuideCFApp.getInstance().executeTask(new SyncTask(username, password, callback), new Object[0]);
    }

    /**
     * A non-null token makes SyncTask take the JSON:API branch instead of the credential branch.
     */
    public void startSync(OAuth2AccessToken request, ErrorListener callback) {
        this.callbacks.add(callback);
        EyeGuideCFApp.getInstance().executeTask(new SyncTask(request, callback), new Object[0]);
    }

    public void addCallback(ErrorListener callback) {
        this.callbacks.add(callback);
    }

    public void registerCallback(ErrorListener callback) {
        this.callbacks.add(callback);
    }

    public void removeCallback(ErrorListener callback) {
        this.callbacks.remove(callback);
    }

    public Integer getState(String key, Class klass) {
        return resolveState(key, klass);
    }

    public Integer getState(Favouritable item) {
        return getState(item.getKey(), item.getEntityClass());
    }


    /**
     * Example: a TALK with reminders switched off and state 12 (8|4) becomes 4|2 = 6. The other
     * classes and states pass through unchanged.
     */
    private Integer adjustState(Class klass, Integer state) {

        // for html entries and for talks without reminders flag 8 is replaced by flag 2
        if ((klass.equals(EntityType.HTML.getEntityClass()) || (klass.equals(EntityType.TALK.getEntityClass()) && !isTalkRemindersEnabled()))
                && (state & 8) != 0) {
            state &= ~8;
            state |= 2;
        }
        return state;
    }

    /**
     * Advances the current mask with FlagUtils.nextFlagState and applies the class-specific
     * adjustment. It then writes the database first, the cache second and notifies listeners last,
     * so a listener reading the state back sees the new value.
     */
    public Integer saveState(String key, Class klass, String name) {

        Integer state = resolveState(key, klass);
        state = FlagUtils.nextFlagState(state);

        state = adjustState(klass, state);


        upsertFavourite(key, klass, name, state);

        cacheState(cacheKey(key, klass), state);
        notifyObjectChanged(key, klass, state);

        return state;
    }

    /**
     * Non-favouritable items return 0 and nothing is written. A failing analytics call is only
     * logged and does not change the returned state.
     */
    public Integer updateFavourite(Favouritable item) {
        if (!item.isFavouritable()) {
            return 0;
        }

        Integer state = saveState(item.getKey(), item.getEntityClass(), item.getName());
        try {
            AnalyticsTracker.getInstance().trackFavoriteGuide(item, state);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return state;

    }

    private Repository favouriteRepository() {
        return new FavouriteListProvider();
    }

    // create a summary overview for the specified item type
    public VehicleEntry getSummary(Class klass, String prefix) {

        // For talks the query is still run, but the counts come from the lecture list below
        // instead of the cursor columns.
        SqlQuery query = FavouriteDatabase.FavouritesTable.selectCheckAndComplete(klass, prefix);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());

        if (cursor != null) {
            int checkCount = 0;
            int completeCount = 0;
            cursor.moveToFirst();

            Date nextDate = null;

            if (EntityType.TALK.getEntityClass().equals(klass)) {
                // Talk counts are computed from the favourite lectures at call time. A talk is
                // "check" (still open) if it starts later, is an all-day talk on today's date, or
                // has started and not yet ended. Every other talk counts as complete.
                List<Lecture> talks = (List<Lecture>) (List) favouriteRepository().findAll(LoadMode.LIST);
                Date now = new Date();
                Calendar today = Calendar.getInstance();
                today.setTime(now);

                Calendar lectureDate = Calendar.getInstance();

                int totalCount = talks.size();

                for (Lecture l : talks) {
                    lectureDate.setTime(l.getStart());

                    // For example, an all-day talk dated today counts as open although its start
                    // has passed, while a normal talk that ended an hour ago counts as complete.
                    if (l.getStart().after(now)
                            || (lectureDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                            && lectureDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                            && l.isAllDay())
                            || (l.getStart().before(now) && l.getEnd().after(now))) {
                        checkCount += 1;

                        // The next date is the earliest time an open talk becomes complete:
                        // its end, or 23:59 of its day for an all-day talk.
                        if (l.isAllDay()) {
                            // Only hour and minute are set, on the calendar that still holds the
                            // talk's start, so the seconds and milliseconds of the start time
                            // remain.
                            lectureDate.set(Calendar.HOUR_OF_DAY, 23);
                            lectureDate.set(Calendar.MINUTE, 59);
                        } else {
                            lectureDate.setTime(l.getEnd());
                        }

                        // Keeps the earliest such moment across all open talks, so nextDate is
                        // when the first open talk turns complete. It stays null if no talk is
                        // open.
                        if (nextDate == null) {
                            nextDate = lectureDate.getTime();
                        } else {
                            if (lectureDate.getTime().before(nextDate)) {
                                nextDate = lectureDate.getTime();
                            }
                        }
                    }

                }

                // Because completeCount is derived by subtraction, the two counts always add up to
                // the number of favourite talks.
                completeCount = totalCount - checkCount;
            } else {

                checkCount = SqlHelper.getInteger(cursor, "CHECK_CNT", 0);
                completeCount = SqlHelper.getInteger(cursor, "COMPL_CNT", 0);

            }

            // The key combines the type key and the prefix. For example, THEME with root "x" gives
            // "theme_x", and a null prefix gives just "theme".
            VehicleEntry entry = new VehicleEntry(checkCount, completeCount, buildKey(klass, prefix), nextDate);
            cursor.close();
            return entry;
        }

        return null;
    }

    private String buildKey(Class klass, String root) {
        String key = typeKey(klass);
        if (root != null) {
            key += "_" + root;
        }

        return key;
    }

    private String typeKey(Class klass) {
        if (Exhibitor.class.equals(klass)) {
            return "company";
        } else if (Theme.class.equals(klass)) {
            return "theme";
        } else if (Lecture.class.equals(klass)) {
            return "lecture";
        } else if (Product.class.equals(klass)) {
            return "product";
        } else if (Vehicle.class.equals(klass)) {
            return "vehicle";
        } else if (Job.class.equals(klass)) {
            return "job";
        } else if (License.class.equals(klass)) {
            return "license";
        } else if (Brand.class.equals(klass)) {
            return "brand";
        } else if (Entry.class.equals(klass)) {
            return "bookmark";
        } else if (PressInfo.class.equals(klass)) {
            return "info";
        } else if (Person.class.equals(klass)) {
            return "person";
        } else if (ExternalResource.class.equals(klass)) {
            return "download";
        }
        return null;
    }

    // returns a summary for each of the registered item types (EntityType)
    public List<VehicleEntry> getSummaries() {
        List<VehicleEntry> summaries = new ArrayList<VehicleEntry>();
        for (EntityType type : EntityType.values()) {
        	if (!type.isRestricted()) {
            // themes need special handling, because we iterate over the registered root ids
            if (type == EntityType.THEME) {
                // Each registered root id yields its own summary keyed "theme_<id>". Without root
                // ids, a single summary covers all themes.
                String[] ids = EyeGuideCFApp.getInstance().getThemeFavoriteRootIds();
                if (ids != null) {
                    for (String id : ids) {
                        VehicleEntry summary = getSummary(type.getEntityClass(), id);
                        if (summary != null) {
                            summaries.add(summary);
                        }
                    }
                } else {
                    VehicleEntry summary = getSummary(type.getEntityClass(), null);
                    if (summary != null) {
                        summaries.add(summary);
                    }
                }
            } else {
                if (type == EntityType.DOWNLOAD) {
                    long checkCnt = DownloadDatabase.getInstance().count();
                    VehicleEntry entry = new VehicleEntry(0, (int) checkCnt, typeKey(type.getEntityClass()), null);
                    summaries.add(entry);
                } else {
                    VehicleEntry summary = getSummary(type.getEntityClass(), null);
                    if (summary != null) {
                        summaries.add(summary);
                    }
                }
            	}
            }
        }
        return summaries;
    }

    /**
     * Returns an empty string when there is no note row or the query gives no cursor.
     */
    public String getNoteText(String key, Class klass) {
        String text = "";
        SqlQuery query = FavouriteDatabase.NotesTable.selectNote(key, klass);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                text = SqlHelper.getString(cursor, "TEXT", "");
            }
            cursor.close();
        }
        return text;
    }

    /**
     * Only bit 16 changes. Clearing a note on an entity without the bit returns early, writing and
     * notifying nothing. Otherwise, adding a note to state 4 gives 20, and clearing it returns to
     * 4.
     */
    public Integer updateNote(String key, Class klass, String name, String note) {
        Integer state = getState(key, klass);
        if (TextUtils.isEmpty(note)) {
            if ((state & 16) != 0) {
                state = state & ~16;
            } else {
                return state;
            }
        } else {
            if (state == 0) {
                state = 16;
            } else {
                state |= 16;
            }
        }
        saveNote(key, klass, note);

        cacheState(cacheKey(key, klass), state);

        // During a sync, syncNotes calls this method while active is false, so imported notes are
        // neither cached nor tracked.
        if (active) {
            try {
            	AnalyticsTracker.getInstance().trackNoteEdit(klass, key, name);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        notifyObjectChanged(key, klass, state);

        return state;
    }

	/**
	 * Each call adds another photo row and sets bit 32. For example, state 8 becomes 40, and 0
	 * becomes 32.
	 */
	public Integer updatePicNote(String key, Class klass, String title, String fileName) {
        Integer state = getState(key, klass);
		if (state == 0) {
			state = 32;
		} else {
			state |= 32;
		}

		savePicNote(key, klass, fileName);

		cacheState(cacheKey(key, klass), state);

        if (active) {
            try {
            	AnalyticsTracker.getInstance().trackPhotoAdd(klass, key, title);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

		notifyObjectChanged(key, klass, state);

		return state;
	}

    /**
     * Returns an empty array, never null, when there are no photos for the entity.
     */
    public String[] getPicFiles(String key, Class klass) {

        SqlQuery query = FavouriteDatabase.PicNotesTable.selectPicNotesFor(key, klass);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());

        ArrayList<String> names = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(SqlHelper.getString(cursor, "FILE", ""));
            }
            cursor.close();
        }

        String[] files = new String[names.size()];
        names.toArray(files);
        return files;
    }

    /**
     * Rows whose file is no longer on disk are left out of the list.
     */
    public List<File> getExistingPicFiles() {
        List<File> files = new ArrayList<File>();

        SqlQuery query = FavouriteDatabase.PicNotesTable.selectPicNotesByOrder(-1);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                File f = new File(SqlHelper.getString(cursor, "FILE", ""));
                if (f.exists()) {
                    files.add(f);
                }
            }
            cursor.close();
        }
        return files;
    }

	/**
	 * Runs the statement from findPicNote and then re-reads the remaining files. Bit 32 is cleared
	 * and listeners notified only when no photo is left; otherwise the mask is untouched.
	 */
	public String[] removePicNote(String key, Class klass, String title, String fileName) {
		SqlQuery query = FavouriteDatabase.PicNotesTable.findPicNote(key, klass, fileName);
		SecureDatabase.getInstance().executeWithArgs(query.getSql(), query.getArgs());
		String[] files = getPicFiles(key, klass);
        if (active) {
            try {
            	AnalyticsTracker.getInstance().trackPhotoDelete(klass, key, title);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
		if (files == null || files.length == 0) {
			Integer state = getState(key, klass);
			state = state & ~32;
			cacheState(cacheKey(key, klass), state);

			notifyObjectChanged(key, klass, state);
		}
		return files;
	}


    /**
     * doInBackground returns null for success or an empty response, an Integer HTTP status for a
     * rejected credential sync, or the caught Exception. onPostExecute turns these into callback
     * calls.
     */
    private final class SyncTask extends AsyncTask<Object, Object, Object> {

        final String username;
        final String password;

        final OAuth2AccessToken request;

        final ErrorListener callback;

        public SyncTask(OAuth2AccessToken request, ErrorListener callback) {
            this(null, null, request, callback);
        }

        public SyncTask(String username, String password, ErrorListener callback) {
            this(username, password, null, callback);
        }

        private SyncTask(String username, String password, OAuth2AccessToken request, ErrorListener callback) {
            this.username = username;
            this.password = password;
            this.request = request;
            this.callback = callback;
        }

        /**
         * A match needs both the same runtime class and the same id, so a subclass instance and a
         * plain Lecture with equal ids are different entries. Returns -1 when there is no match.
         */
        private int indexOfLecture(Lecture l, List<Lecture> source) {
            for (int i = 0; i < source.size(); i++) {
                if (l.getClass() == source.get(i).getClass() && l.getId().equals(source.get(i).getId())) {
                    return i;
                }
            }
            return -1;
        }

        private void syncItems(EntityType type, JSONArray items, List<CompanyAppointment> appointments) throws JSONException {
            syncItems(type, items, appointments, true);
        }

        /**
         * Writes the received items of one type as favourites: each item with an id is upserted
         * with state 8 if IsCompleted, otherwise 4. For TALK it also expands multi-event parents
         * into children, stores appointments and restores the relative order of non-plain talks.
         */
        private void syncItems(EntityType type, JSONArray items, List<CompanyAppointment> appointments, boolean resetState) throws JSONException {

            List<Lecture> talks = null;

            if (type == EntityType.TALK) {
                // The favourite talk order before the import is captured here, because the
                // reordering step at the end compares against it.
                talks = EntityLoader.getFavouriteLectures();

                // check for multi-events
                HashMap<String, List<String>> multiEvents = new HashMap<String, List<String>>();
                // Collects every talk id in the content table that carries the multi-event marker
                // and groups them by parent id.
                Cursor multiCursor = SecureDatabase.getInstance().query("SELECT ID FROM VORTRAEGE;", new String[]{});
                if (multiCursor != null) {
                    while (multiCursor.moveToNext()) {
                        String id = multiCursor.getString(0);
                        int idx = id.indexOf(".ECC_MULTIEVENT.");
                        if (idx > 0) {

                            String realId = id.substring(0, idx);
                            List<String> children = multiEvents.get(realId);
                            if (children == null) {
                                children = new ArrayList<String>();
                                children.add(id);
                                multiEvents.put(realId, children);
                            } else {
                                children.add(id);
                            }
                        }
                    }
                    multiCursor.close();
                }

                // add multi-event items to the list
                List<JSONObject> itemsCopy = new ArrayList<JSONObject>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null)
                        continue;
                    String id = item.optString("Id");
                    List<String> children = multiEvents.get(id);
                    if (children != null) {
                        List<JSONObject> runtimeChildren = multiEventChildren.get(id);
                        if (runtimeChildren != null) {
                            itemsCopy.addAll(runtimeChildren);
                            continue;
                        }
                        for (String child : children) {
                            // IsDeleted is not copied, and the upsert below ignores it as well.
                            JSONObject childItem = new JSONObject(item, new String[]{"Id", "ModifiedDate", "IsCompleted"});
                            childItem.put("Id", child);
                            itemsCopy.add(childItem);
                        }
                    } else {
                        itemsCopy.add(item);
                    }
                }
                items = new JSONArray(itemsCopy);
            }

            if (resetState) {
                // With resetState, the statement built by selectByType for this type runs before
                // any item is written. The update-then-insert upserts below work whether or not
                // matching rows remain.
                SqlQuery deleteQuery = FavouriteDatabase.FavouritesTable.selectByType(type.getEntityClass());
                SecureDatabase.getInstance().executeWithArgs(deleteQuery.getSql(), deleteQuery.getArgs());
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.optJSONObject(i);
                if (entry == null)
                    continue;

                String id = entry.optString("Id");
                // A missing IsCompleted reads as false, giving state 4.
                Boolean isCompleted = entry.optBoolean("IsCompleted");

                if (TextUtils.isEmpty(id)) {
                    continue;
                }

                // Person ids unknown to the loaded content are skipped and logged instead of being
                // stored.
                if (type == EntityType.PERSON) {
                    if (EntityLoader.getPerson(id) == null) {
                        AppLog.log("ignoring unknown person id : " + id);
                        continue;
                    }
                }

                // Only states 8 and 4 are produced by an import, and the received ModifiedDate is
                // stored with them (an empty string when absent).
                Integer state = isCompleted ? 8 : 4;
                upsertFavourite(id, type.getEntityClass(), "", state, entry.optString("ModifiedDate"));
            }

            // restore the previous order of the talks that are not plain lectures
            if (type == EntityType.TALK) {

                if (appointments != null) {
                    // The appointment store is reloaded and then filled with every received
                    // appointment. Only the credential sync passes a list, and only this TALK
                    // branch uses it.
                    AppointmentDatabase.getInstance().reload();
                    for (CompanyAppointment appointment : appointments) {
                        AppointmentDatabase.getInstance().insert(appointment);
                    }
                }

                List<Lecture> sortedTalks = EntityLoader.getFavouriteLectures();
                boolean reordered = false;
                // Walks the old list from the end. Each non-plain talk found in the new list is
                // moved to just after the nearest earlier plain Lecture that also exists in the
                // new list, or to position 0. For example, old [L1, P, L2] and new [L1, L2, P]
                // give [L1, P, L2].
                if (talks != null && !talks.isEmpty()) {
                    for (int i = talks.size() - 1; i >= 0; i--) {
                        Lecture l = talks.get(i);
                        if (l.getClass() != Lecture.class) { // skip lectures, they can be in all places ...
                            int destIdx = indexOfLecture(l, sortedTalks);
                            if (destIdx >= 0) {
                                Lecture tmp = sortedTalks.remove(destIdx);
                                int targetIdx = 0;
                                for (int j = i - 1; j >= 0; j--) {
                                    Lecture predecessor = talks.get(j);
                                    if (predecessor.getClass() == Lecture.class) { // only plain lectures serve as anchors
                                        int predIdx = indexOfLecture(predecessor, sortedTalks);
                                        if (predIdx >= 0) {
                                            targetIdx = predIdx + 1;
                                            break;
                                        }
                                    }
                                }

                                sortedTalks.add(targetIdx, tmp);
                                reordered = true;
                            }
                        }
                    }
                }
                if (reordered) {
                    // Order values are only rewritten when something moved, and they are appended
                    // above the current maximum.
                    reorderFavourites((List) sortedTalks);
                }
            }

        }

        /**
         * Each note with a BelongsToId goes through updateNote with an empty name. An empty text
         * therefore clears an existing note's bit, and a missing text reads as an empty string.
         */
        private void syncNotes(EntityType type, JSONArray notes) {

            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.optJSONObject(i);
                if (note == null)
                    continue;
                String id = note.optString("BelongsToId");
                String text = note.optString("Text");
                if (TextUtils.isEmpty(id)) {
                    continue;
                }

                updateNote(id, type.getEntityClass(), "", text);

            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Empties the cache first, so the import writes straight to the tables without
                // caching. The final setActive(true) reloads the cache from the imported data.
                setActive(false);

                if (request != null) {
                    JSONObject root = buildJsonApiPayload();

                    // Sends the JSON:API document as a PATCH to the sync URL supplied by
                    // AuthTokenClient, signed with the OAuth access token.
                    OAuth20Service httpClient = AuthTokenClient.getInstance().createService(AuthTokenClient.getSyncConfig());
                    OAuthRequest req = new OAuthRequest(Verb.PATCH, AuthTokenClient.getSyncUrl());
                    req.setPayload(root.toString());


                    httpClient.signRequest(request, req);
                    String rawText = httpClient.execute(req).getBody();

                    // Anything before the first {"jsonapi" in the body is dropped. If the marker
                    // is missing, indexOf returns -1, substring throws, and the sync reports that
                    // exception.
                    String response = rawText.substring(rawText.indexOf("{\"jsonapi\""));

                    JSONObject jsonResult = new JSONObject(response);
                    AppLog.log("finished: " + response);
                    JSONArray jsonData = jsonResult.getJSONArray("data");

                    for (EntityType type : personTypes) {

                        // Completion is not taken from the server. An imported bookmark is marked
                        // completed only if the same id had state 8 locally before the import.
                        SqlQuery query = FavouriteDatabase.FavouritesTable.selectByTypeAndStates(type.getEntityClass(), new Integer[]{8});
                        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
                        List<String> states = new ArrayList<String>();
                        while (cursor.moveToNext()) {
                            String entityId = SqlHelper.getString(cursor, "ENTITY_ID", "0");
                            states.add(entityId);
                        }
                        cursor.close();

                        JSONArray items = new JSONArray();
                        JSONArray notes = new JSONArray();


                        // The whole response is scanned once per type, and items of other types
                        // are skipped by comparing JSON:API type names.
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jsonItem = jsonData.getJSONObject(i);
                            JSONObject attributes = jsonItem.getJSONObject("attributes");

                            JSONObject item = attributes.getJSONObject("item");
                            String itemType = item.getString("type");

                            // only import items of the corresponding type
                            if (!jsonTypeName(type).equals(itemType)) {
                                continue;
                            }

                            String itemId = item.getString("id");


                            Date modifiedDate = null;
                            JSONObject entryProperties = attributes.optJSONObject("entryProperties");
                            if (entryProperties != null) {
                                String createdAt = entryProperties.getString("createdAt");
                                // A trailing literal "Z", as buildJsonApiPayload sends it, becomes
                                // the offset "+0000" that the ZZZ pattern reads.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ROOT);
                                try {
                                    modifiedDate = df.parse(createdAt.replace("Z", "+0000"));
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }

                            JSONObject entry = new JSONObject();
                            entry.put("Id", itemId);
                            entry.put("IsCompleted", states.contains(itemId));
                            if (modifiedDate != null) {
                                // Without entryProperties or a parsable createdAt, no ModifiedDate
                                // is passed to the import.
                                entry.put("ModifiedDate", AppUtils.formatUtcDateTime(modifiedDate));
                            }

                            // A missing or JSON-null note yields no note entry, so the local note
                            // of that item is left as it is.
                            String noteText = attributes.isNull("note") ? null : attributes.optString("note", null);
                            if (noteText != null) {
                                JSONObject noteEntry = new JSONObject();
                                noteEntry.put("BelongsToId", itemId);
                                noteEntry.put("Text", noteText);
                                notes.put(noteEntry);
                            }

                            items.put(entry);
                        }

                        // The reset runs per type, just before that type's bookmarks are written
                        // back.
                        syncItems(type, items, null, true); // resetState
                        syncNotes(type, notes);
                    }


                } else {
                    StringBuffer resultString = new StringBuffer();
                    JSONObject payload = buildSyncPayload();
                    String syncPayload = payload.toString();
                    // The credentials are placed into the configured base URL. A status other than
                    // 200 ends the task with that Integer, which callbacks receive through
                    // onFailure(null, status).
                    Integer result = HttpHelper.postText(HttpHelper.substituteCredentials(AppConfig.baseUrl, username, password), syncPayload, "application/json", resultString);

                    if (result != 200) {
                        return result;
                    }

                    // only import results when we actually have data !
                    if (resultString.length() > 0) {
                        JSONObject entry = new JSONObject(resultString.toString());

                        // The first response that flags Press while the stored flag is still false
                        // also sets switchToPressVersion, which isPressVersionSwitched reports.
                        // Neither preference is set back to false here.
                        boolean wasPressVersion = Boolean.parseBoolean(EyeGuideCFApp.getInstance().getStringPref("pressVersion", "false"));

                        if (entry.optBoolean("Press", false)) {
                            if (!wasPressVersion) {
                                // remember press version for switch
                                EyeGuideCFApp.getInstance().putStringPref("switchToPressVersion", "true");
                            }
                            EyeGuideCFApp.getInstance().putStringPref("pressVersion", "true");
                        }

                        String targetId = entry.optString("Token");
                        if (targetId != null) {
                            EyeGuideCFApp.getInstance().setPendingTarget(targetId);
                        }

                        List<CompanyAppointment> appoints = null;
                        JSONArray jsonAppointments = entry.optJSONArray("Appointments");
                        if (jsonAppointments != null) {
                            appoints = new ArrayList<CompanyAppointment>();
                            for (int i = 0; i < jsonAppointments.length(); i++) {
                                JSONObject jsonAppointment = jsonAppointments.optJSONObject(i);

                                // Appointment dates longer than 16 characters are cut to their
                                // first 16, dropping anything after the minutes.
                                Exhibitor e = EntityLoader.getExhibitor(jsonAppointment.getString("BelongsToId"));

                                String date = jsonAppointment.getString("Date");
                                if (date != null && date.length() > 16) {
                                    date = date.substring(0, 16);
                                }

                                // Any status other than "confirmed" or "cancelled", including a
                                // missing one, is stored as requested.
                                CompanyAppointment.AppointmentStatus status = CompanyAppointment.AppointmentStatus.CAStatusRequested;
                                String status_string = jsonAppointment.optString("Status");
                                if ("confirmed".equals(status_string)) {
                                    status = CompanyAppointment.AppointmentStatus.CAStatusConfirmed;
                                } else if ("cancelled".equals(status_string)) {
                                    status = CompanyAppointment.AppointmentStatus.CAStatusCancelled;
                                }

                                appoints.add(new CompanyAppointment(jsonAppointment.getString("Id"), e, jsonAppointment.optString("Subject"),
                                        date, null, status, jsonAppointment.optString("Text")));
                            }

                        }

                        // Types whose key is absent from the response are left untouched, since
                        // their items are neither reset nor rewritten.
                        for (EntityType type : exportTypes) {
                            JSONArray items = entry.optJSONArray(exportTypeName(type));
                            if (items != null) {
                                syncItems(type, items, appoints);
                            }
                            String noteKey = noteExportKey(type);
                            if (!TextUtils.isEmpty(noteKey)) {
                                JSONArray notes = entry.optJSONArray(noteKey);
                                if (notes != null) {
                                    syncNotes(type, notes);
                                }

                            }
                        }

                    } else {
                        // An empty response body counts as success without importing anything, so
                        // callbacks get onDone.
                        return null;
                    }
                }

                setActive(true);
            } catch (Exception e) {
                // Any failure in either branch, including JSON and HTTP errors, is returned and
                // reported as onFailure(exception, 0).
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Every registered callback receives this task's result, including callbacks
            // registered for other syncs. Only the callback this task was started with is removed
            // afterwards.
            for (ErrorListener callback : callbacks) {
                if (result instanceof Integer) {
                    callback.onFailure(null, (Integer) result);
                } else if (result instanceof Exception) {
                    callback.onFailure((Exception) result, 0);
                } else if (result == null) {
                    callback.onDone();
                }
            }
            callbacks.remove(this.callback);
        }
    }

    public void addListener(SyncCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncCallback listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Drops the cached states after new content was installed; while active they are read again.
     */
    public void reset() {
        stateCache.evictAll();
        if (active) {
            loadStateCache();
        }
    }

    /**
     * Counts rows in the content table of the type. Themes and persons additionally require their
     * favourite feature to be enabled in AppSettings, and return false otherwise.
     */
    public boolean hasEntries(Class klass) {
        EntityType type = EntityType.fromEntityClass(klass);


        SelectBuilder builder = new SelectBuilder().select().countAll().from();

        switch (type) {
            case THEME:
                if (!AppSettings.isThemeFavoritesEnabled()) {
                    return false;
                }

                builder.appendTerm("THEMEN");
                break;
            case COMPANY:
                builder.appendTerm("FIRMEN");
                break;
            case PERSON:
                if (!AppSettings.isPersonFavoritesEnabled()) {
                    return false;
                }

                builder.appendTerm("PERSONEN");
                break;
            case VEHICLE:
                builder.appendTerm("FAHRZEUGE");
                break;
            case TALK:
                builder.appendTerm("VORTRAEGE");
                break;
            case PRODUCT:
                builder.appendTerm("PRODUKTE");
                break;
            case BRAND:
                builder.appendTerm("MARKEN");
                break;
            case PRESSINFO:
                builder.appendTerm("PRESSEINFOS");
                break;
        }

        long cnt = SecureDatabase.getInstance().queryForLong(builder.toString(), null);
        return cnt > 0;
    }

    /**
     * Reads the per-type preference "fav_sort_<TYPE>". Without a stored value the default depends
     * on the class: hall and booth for exhibitors, custom for lectures, numerics-first for
     * persons, and manual for all others. A parse exception is logged and falls back to manual.
     */
    public SortOrder getSortOrder(Class klass) {
        EntityType type = EntityType.fromEntityClass(klass);
        String orderString = EyeGuideCFApp.getInstance().getStringPref("fav_sort_" + type.toString(), null);
        if (TextUtils.isEmpty(orderString)) {
            if (klass == Exhibitor.class) {
                return SortOrder.HALL_AND_BOOTH;
            } else if (klass == Lecture.class) {
                return SortOrder.CUSTOM;
            } else if (klass == Person.class) {
                return SortOrder.S_ORDER_NUMERICS_FIRST;
            }
            return SortOrder.MANUAL;
        }
        try {
            return SortOrder.parse(orderString, SortOrder.HALL_AND_BOOTH);
        } catch (Exception e) {
            AppLog.logError(SyncManager.class, e);
        }
        return SortOrder.MANUAL;
    }

    /**
     * Stores the enum name that getSortOrder parses back. Listeners are informed through
     * onSyncStarted, and no sync task is started.
     */
    public void setSortOrder(Class klass, SortOrder newOrder) {
        EntityType type = EntityType.fromEntityClass(klass);
        EyeGuideCFApp.getInstance().putStringPref("fav_sort_" + type.toString(), newOrder.name());
        for (SyncCallback callback : listeners) {
            callback.onSyncStarted();
        }
    }

    /**
     * Defaults to true. adjustState consults this flag when it decides whether a talk's bit 8
     * becomes bit 2.
     */
    public boolean isTalkRemindersEnabled() {
        return EyeGuideCFApp.getInstance().getBooleanPref("talk_reminders", true);
    }

    /**
     * Listeners are notified through onSyncFinished only when the value actually changes.
     */
    public void setTalkRemindersEnabled(boolean enabled) {
        if (enabled != isTalkRemindersEnabled()) {
            EyeGuideCFApp.getInstance().putBooleanPref("talk_reminders", enabled);
            for (SyncCallback listener : listeners) {
                listener.onSyncFinished();
            }
        }
    }

    /**
     * Without stored values, the type defaults to MINUTES_BEFORE and the amount (below) to 15.
     */
    public ReminderType getReminderType() {
        return ReminderType.fromOrdinal(EyeGuideCFApp.getInstance().getIntPref("talk_reminders_type", ReminderType.MINUTES_BEFORE.getValue()));
    }

    public int getReminderAmount() {
        return EyeGuideCFApp.getInstance().getIntPref("talk_reminders_amount", 15);
    }

    public void setReminder(ReminderType type, int amount) {
        // commit() writes synchronously, so the listeners notified next read the new values.
        EyeGuideCFApp.getInstance().getPreferences().edit().putInt("talk_reminders_type", type.getValue()).putInt("talk_reminders_amount", amount).commit();
        for (SyncCallback listener : listeners) {
            listener.onSyncFinished();
        }
    }

    /**
     * The listed entries get consecutive S_ORDER values starting at MAX(S_ORDER)+1, all inside one
     * transaction. For example, with a current maximum of 7, three entries become 8, 9 and 10.
     * Rows not in the list keep their lower values and sort before them.
     */
    public void reorderFavourites(List<Favouritable> sortedValues) {
        SecureDatabase.getInstance().beginTransaction();

        Long maxOrder = SecureDatabase.getInstance().queryForLong(new SelectBuilder().select().appendTerm("MAX(S_ORDER)+1").fromTable(FavouriteDatabase.FavouritesTable.tableName()).toString(), null);
        for (int i = 0; i < sortedValues.size(); i++) {
            SqlQuery updateOrderQuery = FavouriteDatabase.FavouritesTable.updateOrder(sortedValues.get(i).getKey(), sortedValues.get(i).getEntityClass(), maxOrder.intValue() + i);
            SecureDatabase.getInstance().executeUpdate(updateOrderQuery.getSql(), updateOrderQuery.getArgs());
        }
        SecureDatabase.getInstance().commitTransaction();
    }

    public String getGuideText() {
        GuideExporter exporter = new GuideExporter();
        return exporter.buildGuideText();
    }


    /**
     * Always the fixed name export.zip inside the app's temp directory.
     */
    public File getExportZipFile() {
        return new File(StorageManager.INSTANCE.getTempDir(), "export.zip");
    }

    public File exportGuideZip(int maxSize, UiCallback callback) {
        // Each export gets its own directory named with the current timestamp. The zip building,
        // size limit and progress reporting are left to GuideExporter.
        String zipFileName = "export" + AppUtils.currentTimestamp();

        File exportDir = new File(StorageManager.INSTANCE.getTempDir(), zipFileName);
        exportDir.mkdir();

        GuideExporter exporter = new GuideExporter();
        return exporter.exportToZip(exportDir, maxSize, callback);
    }


    /**
     * sizeOf returns 1, so the capacity of 500 counts entries, not bytes.
     */
    private final class StateCache extends LruCache<String, Integer> {
        public StateCache() {
            super(500);
        }

        @Override
        protected int sizeOf(String key, Integer value) {
            return 1;
        }
    }

    public PrivateTalk getCalendarEvent(String id) {
        // CalendarContract exists from API level 14, so older devices always get null.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
            Cursor eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{
                    Events.DTSTART, Events.DTEND, CalendarContract.Events.DELETED, Events.TITLE, Events._ID, Events.EVENT_LOCATION,
                    Events.ALL_DAY}, CalendarContract.Events._ID + " = ?", new String[]{id}, null);

            PrivateTalk result = null;
            if (eventCursor != null) {
                if (eventCursor.moveToFirst()) {
                    Boolean deleted = SqlHelper.getBoolean(eventCursor, CalendarContract.Events.DELETED, false);
                    // Rows flagged as deleted in the provider are treated as absent and give null.
                    if (!deleted) {
                        String evtId = SqlHelper.getString(eventCursor, Events._ID, "");
                        String evtTitle = SqlHelper.getString(eventCursor, Events.TITLE, "");
                        // A missing start or end reads as Long.MIN_VALUE before it is formatted.
                        Long start = SqlHelper.getLong(eventCursor, Events.DTSTART, Long.MIN_VALUE);
                        Long end = SqlHelper.getLong(eventCursor, Events.DTEND, Long.MIN_VALUE);
                        Boolean allDay = SqlHelper.getBoolean(eventCursor, Events.ALL_DAY, false);
                        String location = SqlHelper.getString(eventCursor, Events.EVENT_LOCATION, "");
                        String startDate;
                        String endDate;
                        if (allDay) {
                            // all-day events start and end at 00:00 of the start day
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date(start));
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            startDate = AppUtils.formatMinute(cal.getTime());
                            endDate = startDate;

                        } else {

                            startDate = AppUtils.formatMinute(new Date(start));
                            endDate = AppUtils.formatMinute(new Date(end));
                        }
                        result = new PrivateTalk(evtId, evtTitle, startDate, endDate, location);

                    }
                }
                eventCursor.close();
            }

            return result;
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public String addCalendarEvent(String title, Date startDate, Date endDate) {

        ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Events.DTSTART, startDate.getTime());
        values.put(Events.DTEND, endDate.getTime());
        values.put(Events.TITLE, title);
        values.put(Events.CALENDAR_ID, 1);
        values.put(Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());

        Uri uri = cr.insert(Events.CONTENT_URI, values);
        if (uri != null) {
            String calId = uri.getLastPathSegment();
            saveState(calId, PrivateTalk.class, title);
            return calId;
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void deleteCalendarEvent(long id) {

        // Only the provider row is deleted; any favourite state stored for that event id is left
        // unchanged.
        ContentResolver cr = EyeGuideCFApp.getInstance().getContentResolver();
        Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
        cr.delete(deleteUri, null, null);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public long probeCalendarInsert() {
        String idString = addCalendarEvent("asd", new Date(), new Date());
        Long id = null;
        try {
            id = Long.parseLong(idString);
        } catch (NumberFormatException e) {
            // ignore
        }
        if (id != null) {
            deleteCalendarEvent(id);
            return id + 1;
        }
        return -1;
    }

    /**
     * Set by the credential sync when the server first reports the press version.
     */
    public boolean isPressVersionSwitched() {
        return EyeGuideCFApp.getInstance().getStringPref("switchToPressVersion", "false").equalsIgnoreCase("true");
    }
}
