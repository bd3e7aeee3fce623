/*
 * Builds the SQL for a separate favourites database file and attaches that file to the shared
 * SecureDatabase connection under the alias FAVOURITE_DB. attachFavouriteDb must run before any
 * query built here is executed, because the nested tables' tableName methods prefix their names
 * with FAVOURITE_DB. FavouritesTable holds one row per favourited entity with a state bit set and
 * a sort order, NotesTable holds text notes and PicNotesTable holds picture file paths; all are
 * keyed by entity id plus the EntityType key string. The nested classes only return SqlQuery
 * objects or SQL text for callers to run, while the outer methods touch the database. On upgrade,
 * getIdsFromOldDb reads company favourites from the previous version's file, and renameDbToBackup
 * then moves that file aside.
 */
package de.teldatix.android.eyeguidecf.guide2015.favourite;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.db.StatementBuilder;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FavouriteDatabase {

    /**
     * Prefix of every favourites file name; dbNameWithSuffix appends the version and language.
     */
    private static String dbBaseName = "guide_fav_db";

    /**
     * Returns an entity's state in the form
     *     select
     *     (
     *         select FAVOURITES.STATE from FAVOURITE_DB.FAVOURITES
     *         where FAVOURITES.ENTITY_ID = {id}
     *           and FAVOURITES.ENTITY_TYPE = {entityType}
     *     ) as FAV_STATE,
     *     (
     *         select count(*) from FAVOURITE_DB.FAVOURITES_NOTES
     *         where FAVOURITES_NOTES.ENTITY_ID = {id}
     *           and FAVOURITES_NOTES.ENTITY_TYPE = {entityType}
     *     ) as TEXT_STATE,
     *     (
     *         select count(*) from FAVOURITE_DB.FAVOURITES_PIC_NOTES
     *         where FAVOURITES_PIC_NOTES.ENTITY_ID = {id}
     *           and FAVOURITES_PIC_NOTES.ENTITY_TYPE = {entityType}
     *     ) as PIC_STATE
     */
    public static SqlQuery buildStateQuery(String id, Class entityClass) {
        // Produces a single row of three scalar subqueries. FAV_STATE is NULL when the entity has
        // no favourites row. TEXT_STATE and PIC_STATE are counts, so they are 0 when nothing is
        // stored. A caller can therefore read one cursor row to learn whether the entity is a
        // favourite and whether it has notes or pictures. EntityType.fromEntityClass throws for an
        // unmapped class before any SQL is built.
        return new SelectBuilder()
                .select()
                .appendTerm("(")
                .selectColumn(FavouritesTable.qualifiedFavouriteColumn(FavouritesTable.COLUMN_STATE))
                .fromTable(FavouritesTable.tableName())
                .where()
                .whereEquals(FavouritesTable.TABLE_NAME, FavouritesTable.COLUMN_ENTITY_ID, id)
                .and()
                .whereEquals(FavouritesTable.TABLE_NAME, FavouritesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                .appendTerm(")")
                .alias("FAV_STATE")
                .appendTerm(",")
                .appendTerm("(")
                .selectColumn("count(*)")
                .fromTable(NotesTable.tableName())
                .where()
                .whereEquals(NotesTable.TABLE_NAME, NotesTable.COLUMN_ENTITY_ID, id)
                .and()
                .whereEquals(NotesTable.TABLE_NAME, NotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                .appendTerm(")")
                .alias("TEXT_STATE")
                .appendTerm(",")
                .appendTerm("(")
                .selectColumn("count(*)")
                .fromTable(PicNotesTable.tableName())
                .where()
                .whereEquals(PicNotesTable.TABLE_NAME, PicNotesTable.COLUMN_ENTITY_ID, id)
                .and()
                .whereEquals(PicNotesTable.TABLE_NAME, PicNotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                .appendTerm(")").alias("PIC_STATE").build();
    }

    /**
     * Return a file name in the form: guide_fav_db_{app version}_{language}
     */
    private static String dbNameWithSuffix(String version) {
        // Example: version "3.2" with the content database installed and language code de gives
        // guide_fav_db_3.2_de, and with no content database it gives guide_fav_db_3.2_en. Each
        // version and language pair thus has its own file, and favourites saved under one language
        // are not in the file used for another.
        String dbName = dbBaseName + "_" + version;
        if (StorageManager.INSTANCE.isDatabaseInstalled()) {
            return dbName + "_" + StorageManager.INSTANCE.getLanguageCode();
        } else {
            return dbName + "_en";
        }
    }

    public static void attachFavouriteDb() {
        // Creates the tables through a short-lived separate connection, so the file exists with
        // its schema before it is attached. The IF NOT EXISTS clauses make repeated calls leave
        // existing data alone.
        String dbName = dbNameWithSuffix(AppUtils.getAppVersionName());
        SecureDatabase db = new SecureDatabase();
        db.open(dbName);
        db.execute(FavouritesTable.createTableSql());
        db.execute(NotesTable.createTableSql());
        db.execute(PicNotesTable.createTableSql());
        db.close();
        // Resolves the same name against the app's database directory to get the absolute path
        // handed to ATTACH.
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        String dbFullPath = context.getDatabasePath(dbName).getAbsolutePath();
        // After this, the shared connection can address FAVOURITE_DB.FAVOURITES and the two notes
        // tables, which every query built by the nested classes relies on. Path and key go in as
        // bound arguments rather than being spliced into the SQL.
        SecureDatabase.getInstance().executeWithArgs(
                "attach database ? as FAVOURITE_DB KEY ?;",
                new String[] {
                        dbFullPath,
                        "YOUR_DB_KEY"
                }
        );
        AppLog.log("Attached fav DB: " + dbFullPath);
    }

    /**
     * Resolves the file of the previous app version, not the running one, with the language suffix
     * chosen by dbNameWithSuffix. getIdsFromOldDb and renameDbToBackup both work on this path.
     */
    private static String getCurrentDbPath() {
        String dbName = dbNameWithSuffix(AppUtils.getPreviousVersionName());
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        return context.getDatabasePath(dbName).getAbsolutePath();
    }

    /**
     * Returns null when the previous version left no file, and otherwise a list, possibly empty,
     * of company ids to carry over. The old file is attached as OLD_FAVOURITE_DB only for this
     * query and detached again before returning. FAVOURITE_DB must already be attached, because
     * the query excludes ids found there.
     */
    public static List<String> getIdsFromOldDb() {
        String oldDbPath = getCurrentDbPath();
        File oldDbFile = new File(oldDbPath);
        if (!oldDbFile.exists()) {
            return null;
        }
        SecureDatabase db = SecureDatabase.getInstance();
        db.executeWithArgs(
                "attach database ? as ? KEY ?;",
                new String[] {
                        oldDbPath,
                        "OLD_FAVOURITE_DB",
                        "YOUR_DB_KEY"
                });
        // Company ids of the old favourites that are not yet in the current favourites
        SqlQuery selectQuery = FavouritesTable.selectLegacyFavourites("OLD_FAVOURITE_DB");
        Cursor c = db.query(selectQuery.getSql(), selectQuery.getArgs());
        // Both branches of selectLegacyFavourites name their result column ENTITY_ID, so this read
        // works whether or not the legacy mapping table was used; an empty string is the fallback
        // value passed to getString.
        List<String> idList = new ArrayList<String>();
        if (null != c) {
            while(c.moveToNext()) {
                idList.add(SqlHelper.getString(c, FavouritesTable.COLUMN_ENTITY_ID, ""));
            }
            c.close();
        }
        db.executeWithArgs(
                "DETACH ?;",
                new String[] {
                        "OLD_FAVOURITE_DB"
                });
        return idList;
    }

    /**
     * Example: a file named guide_fav_db_3.1_de becomes _guide_fav_db_3.1_de in the same
     * directory. Once it is renamed, getIdsFromOldDb finds no file and returns null, so the
     * carry-over does not run again.
     */
    public static void renameDbToBackup() {
        File oldDbFile = new File(getCurrentDbPath());
        File newDbFile = new File(oldDbFile.getParent() + "/_" + oldDbFile.getName());
        oldDbFile.renameTo(newDbFile);
    }


    // -------------------------------------------------------------------------------------
    //
    // Table Notes
    //
    // -------------------------------------------------------------------------------------

    public final static class NotesTable {

        private final static String TABLE_NAME = "FAVOURITES_NOTES";
        public final static String COLUMN_ENTITY_ID = "ENTITY_ID";
        public final static String COLUMN_ENTITY_TYPE = "ENTITY_TYPE";
        public final static String COLUMN_MODIFIED = "MODIFIED";
        public final static String COLUMN_TEXT = "TEXT";

        /**
         * ENTITY_ID alone is the primary key, so a note for id 17 of one type and a note for id 17
         * of another type share one row. insertNote's INSERT OR REPLACE keeps whichever was
         * written last.
         */
        public static String createTableSql() {
            return new StatementBuilder()
                    .create()
                    .table()
                    .ifKeyword()
                    .not()
                    .exists()
                    .appendQuoted(TABLE_NAME)
                    .append("(")
                    .appendQuoted(COLUMN_ENTITY_ID)
                    .append("TEXT PRIMARY KEY NOT NULL,")
                    .appendQuoted(COLUMN_ENTITY_TYPE)
                    .append("TEXT DEFAULT NULL,")
                    .appendQuoted(COLUMN_MODIFIED)
                    .append("TEXT DEFAULT NULL,")
                    .appendQuoted(COLUMN_TEXT)
                    .append("TEXT DEFAULT NULL")
                    .append(");")
                    .toString();
        }

        /**
         * The FAVOURITE_DB prefix resolves only while the attachment made by attachFavouriteDb is
         * in place.
         */
        private static String tableName() {
            return "FAVOURITE_DB." + TABLE_NAME;
        }

        /**
         * Selects only the TEXT column. Because ENTITY_ID is the primary key, at most one row
         * comes back.
         */
        public static SqlQuery selectNote(String id, Class entityClass) {
            return new SelectBuilder()
                    .selectColumn(qualifiedNoteColumn(COLUMN_TEXT))
                    .fromTable(NotesTable.tableName())
                    .where()
                    .whereEquals(NotesTable.tableName(), NotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .whereEquals(NotesTable.tableName(), NotesTable.COLUMN_ENTITY_ID, id).build();
        }

        /**
         * REPLACE removes any row with the same ENTITY_ID before inserting, so this both creates
         * and overwrites a note, and it stamps MODIFIED with the current UTC time.
         */
        public static SqlQuery insertNote(String entityId, Class entityClass, String text) {
            return new StatementBuilder()
                    .insert()
                    .or()
                    .replace()
                    .intoTable(NotesTable.tableName())
                    .columnList(new String[] {
                        COLUMN_ENTITY_ID, // Primary Key
                        COLUMN_ENTITY_TYPE,
                        COLUMN_MODIFIED,
                        COLUMN_TEXT
                    })
                    .valueList(new String[] {
                        entityId, EntityType.fromEntityClass(entityClass).toString(), AppUtils.currentUtcDateTime(), text
                    })
                    .build();
        }

        /**
         * limit is unboxed for the comparison, so it must not be null. Any value of 0 or below,
         * such as the -1 used by selectNotesByType, adds no LIMIT clause. A null entityClass adds
         * no WHERE clause and returns notes of every type.
         */
        public static SqlQuery selectNotes(Integer limit, Class entityClass) {
            SelectBuilder qb = new SelectBuilder()
                    .selectColumn("*")
                    .fromTable(NotesTable.tableName());
            if (entityClass != null) {
                qb.where().whereEquals(NotesTable.tableName(), COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString());
            }
            if (limit > 0) {
                qb.limitTo(limit);
            }
            return qb.build();
        }

        public static SqlQuery selectAllNotes(Integer limit) {
            return selectNotes(limit, null);
        }

        public static SqlQuery selectNotesByType(Class entityClass) {
            return selectNotes(-1, entityClass);
        }

        /**
         * Appends to the caller's builder and returns it, so the result can be embedded in a
         * larger statement. With filterArgs {"lens", "frame"} it adds: select the note ENTITY_ID
         * from FAVOURITE_DB.FAVOURITES_NOTES where ENTITY_TYPE equals the key and (TEXT like
         * %lens% or TEXT like %frame%). A note matching any one term qualifies.
         */
        public static SelectBuilder appendTextSearch(SelectBuilder selectBuilder, Class entityClass, String[] filterArgs) {
            selectBuilder
                    .selectColumn(qualifiedNoteColumn(COLUMN_ENTITY_ID))
                    .fromTable(tableName())
                    .where()
                    .whereEquals(NotesTable.tableName(), COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .appendTerm("(");
            for (int i = 0; i < filterArgs.length; ++i) {
                selectBuilder.whereLike(NotesTable.tableName(), COLUMN_TEXT, "%" + filterArgs[i] + "%");
                if (i < filterArgs.length - 1) {
                    selectBuilder.or();
                }
            }
            return selectBuilder.appendTerm(")");
        }

        private static String qualifiedNoteColumn(String column) {
            return SqlHelper.qualify(TABLE_NAME, column);
        }
    }
    // -------------------------------------------------------------------------------------
    //
    // Table FavouritesPicNotes
    //
    // -------------------------------------------------------------------------------------

    public final static class PicNotesTable {

        private final static String TABLE_NAME = "FAVOURITES_PIC_NOTES";
        public final static String COLUMN_ENTITY_ID = "ENTITY_ID";
        public final static String COLUMN_ENTITY_TYPE = "ENTITY_TYPE";
        public final static String COLUMN_FILE = "FILE";

        /**
         * AUTO_ID is an INTEGER PRIMARY KEY, which SQLite fills in itself when an insert leaves it
         * out. An entity can therefore have any number of picture rows.
         */
        public static String createTableSql() {
            return new StatementBuilder()
                    .create()
                    .table()
                    .ifKeyword()
                    .not()
                    .exists()
                    .appendQuoted(TABLE_NAME)
                    .append("(")
                    .appendQuoted("AUTO_ID")
                    .append("INTEGER PRIMARY KEY NOT NULL,")
                    .appendQuoted(COLUMN_ENTITY_ID)
                    .append("TEXT DEFAULT NULL,")
                    .appendQuoted(COLUMN_ENTITY_TYPE)
                    .append("TEXT DEFAULT NULL,")
                    .appendQuoted(COLUMN_FILE)
                    .append("TEXT DEFAULT NULL")
                    .append(");")
                    .toString();
        }

        private static String tableName() {
            return "FAVOURITE_DB." + TABLE_NAME;
        }

        /**
         * This is a plain INSERT, so adding the same path twice for the same entity yields two
         * rows.
         */
        public static SqlQuery insertPicNote(String entityId, Class entityClass, String path) {
            return new StatementBuilder()
                    .insert()
                    .intoTable(PicNotesTable.tableName())
                    .columnList(new String[] {
                        PicNotesTable.COLUMN_ENTITY_ID,
                        PicNotesTable.COLUMN_ENTITY_TYPE,
                        PicNotesTable.COLUMN_FILE
                    })
                    .valueList(new String[] {entityId, EntityType.fromEntityClass(entityClass).toString(), path})
                    .build();
        }

        /**
         * Builds a DELETE, not a select. It removes the rows whose id, type and file path all
         * match, and after repeated inserts that can be more than one row.
         */
        public static SqlQuery findPicNote(String id, Class entityClass, String path) {
            return new StatementBuilder()
                    .delete()
                    .builder()
                    .fromTable(PicNotesTable.tableName())
                    .where()
                    .whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_ENTITY_ID, id)
                    .and()
                    .whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_FILE, path).build();
        }

        /**
         * Returns the FILE paths of all pictures stored for one entity.
         */
        public static SqlQuery selectPicNotesFor(String id, Class entityClass) {
            return new SelectBuilder()
                    .selectColumn(qualifiedPicNoteColumn(COLUMN_FILE))
                    .fromTable(PicNotesTable.tableName())
                    .where()
                    .whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_ENTITY_ID, id)
                    .and()
                    .whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .build();

        }

        /**
         * DISTINCT on id and type yields one row per entity that has at least one picture, however
         * many pictures it has. limit follows the same rules as in NotesTable.selectNotes.
         */
        public static SqlQuery selectPicNotes(Integer limit, Class entityClass) {
            SelectBuilder qb = new SelectBuilder()
                    .selectDistinctColumns(new String[] { COLUMN_ENTITY_ID, COLUMN_ENTITY_TYPE })
                    .fromTable(PicNotesTable.tableName());
            if (entityClass != null) {
                qb.where().whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString());
            }
            if (limit > 0) {
                qb.limitTo(limit);
            }
            return qb.build();
        }

        /**
         * DISTINCT over * still returns every row, because each row has its own AUTO_ID.
         */
        public static SqlQuery selectAllPicNotes(Integer limit, Class entityClass) {
            SelectBuilder qb = new SelectBuilder()
                    .selectDistinctColumn("*")
                    .fromTable(PicNotesTable.tableName());
            if (entityClass != null) {
                qb.where().whereEquals(PicNotesTable.tableName(), PicNotesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString());
            }
            if (limit > 0) {
                qb.limitTo(limit);
            }
            return qb.build();
        }

        /**
         * Passes no type filter and adds no ORDER BY clause; only the limit is applied.
         */
        public static SqlQuery selectPicNotesByOrder(Integer limit) {
            return selectAllPicNotes(limit, null);
        }


        private static String qualifiedPicNoteColumn(String column) {
            return SqlHelper.qualify(TABLE_NAME, column);
        }
    }
    // -------------------------------------------------------------------------------------
    //
    // Table Favourites
    //
    // -------------------------------------------------------------------------------------
    public final static class FavouritesTable {

        private final static String TABLE_NAME = "FAVOURITES";
        public final static String COLUMN_ORDER = "S_ORDER";
        public final static String COLUMN_ENTITY_ID = "ENTITY_ID";
        public final static String COLUMN_ENTITY_TYPE = "ENTITY_TYPE";
        public final static String COLUMN_MODIFIED = "MODIFIED";
        public final static String COLUMN_STATE = "STATE";
        public final static String COLUMN_TITLE = "TITLE";

        /**
         * STATE is read as a bit set. appendTypeAndState tests these two flags with a bitwise AND,
         * so a state of 12 counts as both checked and complete.
         */
        private final static int STATE_CHECKED = 4;
        private final static int STATE_COMPLETE = 8;

        /**
         * S_ORDER is an INTEGER PRIMARY KEY, so insertFavourite, which leaves it out, gets a value
         * assigned by SQLite, and the value must stay unique across all rows. STATE defaults to 0,
         * which has neither flag set.
         */
        public static String createTableSql() {
            return new StatementBuilder()
                    .create()
                    .table()
                    .ifKeyword()
                    .not()
                    .exists()
                    .appendQuoted(TABLE_NAME)
                    .append("(")
                    .appendQuoted(COLUMN_ORDER)
                    .append("INTEGER PRIMARY KEY NOT NULL,")
                    .appendQuoted(COLUMN_ENTITY_ID)
                    .append("TEXT NOT NULL,")
                    .appendQuoted(COLUMN_ENTITY_TYPE)
                    .append("TEXT DEFAULT NULL,")
                    .appendQuoted(COLUMN_MODIFIED)
                    .append("TEXT DEFAULT NULL,")
                    .appendQuoted(COLUMN_STATE)
                    .append("INTEGER DEFAULT 0,")
                    .appendQuoted(COLUMN_TITLE)
                    .append("TEXT DEFAULT NULL")
                    .append(");")
                    .toString();
        }

        public static String tableName() {
            return "FAVOURITE_DB.FAVOURITES";
        }

        /**
         * A null dateUTC is replaced by the current UTC time, but an empty string is written as
         * given, unlike insertFavourite, which treats empty the same as null. Rows are matched by
         * id and type, so nothing changes if the entity has no favourites row.
         */
        public static SqlQuery updateState(String id, Class entityClass, Integer state, String dateUTC) {
            return new StatementBuilder()
                    .updateTable(FavouritesTable.tableName())
                    .setColumns(
                            new String[] { FavouritesTable.COLUMN_MODIFIED, FavouritesTable.COLUMN_STATE },
                            new String[] { dateUTC == null ? AppUtils.currentUtcDateTime() : dateUTC, state.toString()})
                    .builder()
                    .where()
                    .whereEquals(FavouritesTable.tableName(), FavouritesTable.COLUMN_ENTITY_ID, id)
                    .and()
                    .whereEquals(FavouritesTable.tableName(), FavouritesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .build();
        }

        /**
         * Rewrites S_ORDER, the primary key. If another row already holds that value, the update
         * fails on the uniqueness constraint, so callers reordering several rows must keep the
         * values from colliding.
         */
        public static SqlQuery updateOrder(String id, Class entityClass, int order) {
            return new StatementBuilder()
                    .updateTable(FavouritesTable.tableName())
                    .setColumns(
                            new String[] { FavouritesTable.COLUMN_MODIFIED, FavouritesTable.COLUMN_ORDER },
                            new String[] { AppUtils.currentUtcDateTime(), Integer.toString(order)})
                    .builder()
                    .where()
                    .whereEquals(FavouritesTable.tableName(), FavouritesTable.COLUMN_ENTITY_ID, id)
                    .and()
                    .whereEquals(FavouritesTable.tableName(), FavouritesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .build();
        }

        /**
         * S_ORDER is left out, and it is the only unique column, so nothing here stops a second
         * row for the same id and type.
         */
        public static SqlQuery insertFavourite(String entityId, Class entityClass, String title, Integer state, String dateUTC) {
            return new StatementBuilder()
                    .insert()
                    .intoTable(FavouritesTable.tableName())
                    .columnList(
                            new String[] {
                                FavouritesTable.COLUMN_ENTITY_ID,
                                FavouritesTable.COLUMN_ENTITY_TYPE,
                                FavouritesTable.COLUMN_MODIFIED,
                                FavouritesTable.COLUMN_STATE,
                                FavouritesTable.COLUMN_TITLE
                            })
                    .valueList(
                            new String[] {
                                entityId,
                                EntityType.fromEntityClass(entityClass).toString(),
                                TextUtils.isEmpty(dateUTC) ? AppUtils.currentUtcDateTime() : dateUTC,
                                state.toString(),
                                title
                            })
                    .build();
        }

        /**
         * True only when the main database has a FIRMEN_FAV_MAPPING table holding at least one
         * row. An existing but empty table counts as no mapping.
         */
        private static boolean hasLegacyMapping() {
            boolean exists = DatabaseManager.INSTANCE.tableExists("FIRMEN_FAV_MAPPING");
            if (exists) {
                SelectBuilder qb = new SelectBuilder()
                        .select()
                        .countAll()
                        .from()
                        .appendTerm("FIRMEN_FAV_MAPPING");
                long count = SecureDatabase.getInstance().queryForLong(qb.toString(), null);
                if (count > 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Compare two favourite dbs and select the legacy company ids that are not in the new db.
         * If the FIRMEN_FAV_MAPPING table has entries, the newer counterparts of the legacy ids
         * are returned, otherwise the legacy ids themselves.
         */
        public static SqlQuery selectLegacyFavourites(String oldDbName) {
            String oldFavourites = oldDbName + ".FAVOURITES";
            SelectBuilder qb;
            // With a mapping, the statement reads: select ID_NEU as ENTITY_ID from
            // FIRMEN_FAV_MAPPING where ID_ALT is in the old company favourites and ID_NEU is not
            // in the current ones. Example: old favourite 5 mapped to 105, with no 105 in the
            // current table, returns 105. An old id that has no mapping row is dropped.
            if (hasLegacyMapping()) {
                // The alias gives this branch the same result column name as the other branch,
                // which getIdsFromOldDb reads.
                qb = new SelectBuilder()
                        .selectColumn("ID_NEU")
                        .alias(FavouritesTable.COLUMN_ENTITY_ID)
                        .fromTable("FIRMEN_FAV_MAPPING")
                        .where()
                        .raw("ID_ALT")
                        .in()
                        .appendTerm("(")
                        .selectColumn(FavouritesTable.COLUMN_ENTITY_ID)
                        .fromTable(oldFavourites)
                        .where()
                        .whereEquals(oldFavourites, FavouritesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(Exhibitor.class).toString())
                        .appendTerm(")")
                        .and()
                        .raw("ID_NEU");
            } else {
                // Without a mapping, the old company ids are compared directly. This part ends
                // with the bare ENTITY_ID term, and the shared tail below continues it with the
                // NOT IN clause.
                qb = new SelectBuilder()
                        .selectColumn(FavouritesTable.COLUMN_ENTITY_ID)
                        .fromTable(oldFavourites)
                        .where()
                        .whereEquals(oldFavourites, FavouritesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(Exhibitor.class).toString())
                        .and()
                        .appendTerm(FavouritesTable.COLUMN_ENTITY_ID);
            }
            // Shared tail for both branches. The term appended last, ID_NEU or ENTITY_ID, is
            // followed by NOT IN the company ids of FAVOURITE_DB.FAVOURITES, so ids already
            // favourited are skipped.
            qb
                    .not()
                    .in()
                    .appendTerm("(")
                    .selectColumn(FavouritesTable.COLUMN_ENTITY_ID)
                    .fromTable(FavouritesTable.tableName())
                    .where()
                    .whereEquals(FavouritesTable.tableName(), FavouritesTable.COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(Exhibitor.class).toString())
                    .appendTerm(")");
            return qb.build();
        }

        /**
         * Builds a DELETE, not a select, and removes every favourite of the given type.
         */
        public static SqlQuery selectByType(Class entityClass) {
            return new StatementBuilder()
                    .delete()
                    .builder()
                    .fromTable(tableName())
                    .where()
                    .whereEquals(tableName(), COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .build();
        }

        /**
         * Builds a DELETE for the favourite with this type and id.
         */
        public static SqlQuery selectByTypeAndId(Class entityClass, String id) {
            return new StatementBuilder()
                    .delete()
                    .builder()
                    .fromTable(tableName())
                    .where()
                    .whereEquals(tableName(), COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .whereEquals(tableName(), COLUMN_ENTITY_ID, id).build();
        }


        /**
         * Select with arbitrary criteria.
         * <pre>
         * SELECT * FROM FAVOURITE_DB.FAVOURITES [WHERE [ENTITY_TYPE = {entitytype} AND] (STATE = {state} OR...)] [LIMIT {limit}]
         * </pre>
         *
         * @param limit			Only applied if greater than 0
         * @param entityClass	If not null selects all ids of the given type, otherwise no criteria for entity type
         * @param states		If not null selects all with specified states or'ed, otherwise no criteria for state
         */
        public static SqlQuery selectByStates(Integer limit, Class entityClass, Integer[] states) {
            SelectBuilder qb = new SelectBuilder()
                    .selectColumn("*")
                    .fromTable(tableName());
            if (entityClass != null) {
                qb.where().whereEquals(tableName(), COLUMN_ENTITY_TYPE, EntityType.fromEntityClass(entityClass).toString());
            }
            // Examples: Lecture with states {4, 8} gives WHERE ENTITY_TYPE = 'lecture' AND (STATE
            // = 4 OR STATE = 8), and no class with the same states gives WHERE STATE = 4 OR STATE
            // = 8. States are matched exactly, so a row with state 12 matches neither, unlike the
            // bit test in appendTypeAndState.
            if (states != null && states.length > 0) {
                if (entityClass == null) {
                    qb.where();
                } else {
                    // The parentheses keep the OR chain inside the type condition, because AND
                    // binds tighter than OR. Without a type condition the chain stands alone and
                    // needs none.
                    qb.and().appendTerm("(");
                }
                for (int i = 0; i < states.length; ++i) {
                    qb.whereEquals(tableName(), COLUMN_STATE, states[i].toString());
                    if (i < states.length - 1) {
                        qb.or();
                    }
                }
                if (entityClass != null) {
                    qb.appendTerm(")");
                }
            }
            // limit is unboxed here, so it must not be null; 0 or below adds no LIMIT clause.
            if (limit > 0) {
                qb.limitTo(limit);
            }
            return qb.build();
        }

        public static SqlQuery selectByTypeAndStates(Class entityClass, Integer[] states) {
            return selectByStates(-1, entityClass, states);
        }

        public static SqlQuery selectAllOfType(Class entityClass) {
            return selectByStates(-1, entityClass, null);
        }

        /**
         * Applies no type or state filter and no explicit ORDER BY; only the limit is applied.
         */
        public static SqlQuery selectByOrder(Integer limit) {
            return selectByStates(limit, null, null);
        }

        /**
         * If the themeId is null counts all entries with given state irrespective of theme id
         * The returned query has the form
         * <pre>
         * SELECT COUNT(*) FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = {entityType} AND STATE & {state}
         * </pre>
         * If the themeId is not null and is a valid theme id the form changes to
         * <pre>
         * SELECT COUNT(*)
         * FROM FAVOURITE_DB.FAVOURITES
         * WHERE
         * 		ENTITY_TYPE	= {entityType}
         * 		AND STATE & {state}
         * 		AND favourites.entity_id IN (
         * 			SELECT ID FROM THEMEN WHERE ROOT_ID = {themeId}
         * 		)
         * </pre>
         */
        private static SelectBuilder appendTypeAndState(SelectBuilder builder, Class entityClass, Integer state, String themeId) {
            // SELECT COUNT(*) FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = {entityType} AND STATE & {state}
            SelectBuilder selectBuilder = builder
                    .select()
                    .count("*")
                    .fromTable(FavouritesTable.tableName())
                    .where()
                    .whereEquals("FAVOURITES", "ENTITY_TYPE", EntityType.fromEntityClass(entityClass).toString())
                    .and()
                    .whereBitAnd("FAVOURITES", "STATE", state);
            // themeId narrows the count to entity ids whose row in the main database's THEMEN
            // table has ROOT_ID equal to it. A null themeId leaves only the type test and the
            // state bit test.
            if (themeId != null) {
                // AND favourites.entity_id IN (SELECT "ID" FROM THEMEN WHERE "ROOT_ID" = {theme})
                selectBuilder
                        .and()
                        .appendTerm(FavouritesTable.qualifiedFavouriteColumn(FavouritesTable.COLUMN_ENTITY_ID))
                        .in()
                        .appendTerm("(")
                        .selectColumn("ID")
                        .fromTable("THEMEN")
                        .where()
                        .whereEquals("THEMEN", "ROOT_ID", themeId)
                        .appendTerm(")");

            }
            // Returns the same builder it was given, now extended, which lets
            // selectCheckAndComplete chain its closing terms onto it.
            return selectBuilder;
        }

        /**
         * Selects the counts of all favourites that are checked and all that are complete
         * <pre>
         * SELECT
         *     (SELECT COUNT(*) FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = {entityType} AND STATE & 4 ...) AS CHECK_CNT,
         *     (SELECT COUNT(*) FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = {entityType} AND STATE & 8 ...) AS COMPL_CNT
         * </pre>
         * where each count is limited to the given theme as well.
         * if themeId is null the test for state only.
         */
        public static SqlQuery selectCheckAndComplete(Class entityClass, String themeId) {
            // Both counts land in one row, read as CHECK_CNT and COMPL_CNT. Example: rows of the
            // type with states 4, 12 and 8 give CHECK_CNT 2 and COMPL_CNT 2, because 12 has both
            // bits set.
            SelectBuilder selectBuilder = new SelectBuilder()
                    .select()
                    .appendTerm("(");
            // appendTypeAndState writes into selectBuilder itself, so the second subquery follows
            // the first in the same statement.
            appendTypeAndState(selectBuilder, entityClass, STATE_CHECKED, themeId)
                    .appendTerm(")")
                    .alias("CHECK_CNT") // Result column
                    .appendTerm(",")
                    .appendTerm("(");
            appendTypeAndState(selectBuilder, entityClass, STATE_COMPLETE, themeId)
                    .appendTerm(")")
                    .alias("COMPL_CNT"); // Result column
            return selectBuilder.build();
        }

        /**
         * Qualifies with the bare table name FAVOURITES, without the FAVOURITE_DB prefix that
         * tableName adds.
         */
        public static String qualifiedFavouriteColumn(String column) {
            return SqlHelper.qualify(TABLE_NAME, column);
        }
    }
}
