/*
 * Records which downloaded file belongs to which entity, in a DOWNLOADS table kept in its own
 * encrypted database file and attached under the alias DOWNLOADS_DB to the shared SecureDatabase
 * connection. open attaches the file, after which insert and count reach the table through
 * getTableName. insert uses the local path it is given as the row ID. getLocalPath and
 * getLocalFile map a URL to a file in the app's folder under the public Downloads directory.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import android.os.Environment;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.model.GuideItem;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.db.StatementBuilder;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.File;
import java.net.URLDecoder;

/**
 * Stores all downloaded resources.
 */
public final class DownloadDatabase {
    private static DownloadDatabase instance;
    private static String dbName = "downloads_db";

    public static DownloadDatabase getInstance() {
        if (instance == null) {
            instance = new DownloadDatabase();
        }
        return instance;
    }

    public void open() {
        attachDatabase();
    }

    private static String createTableSql() {
        return new StatementBuilder()
            .create().table().ifKeyword().not().exists()
            .appendQuoted("DOWNLOADS")
            .append("(")
            .appendQuoted("ID").append("TEXT PRIMARY KEY, ")
            .appendQuoted("ENTITY_ID").append("TEXT, ")
            .appendQuoted("ENTITY_TYPE").append("TEXT")
            .append(");").toString();
    }

    /**
     * The file name is dbName, the app's version name and a language code joined by underscores,
     * with en used until the guide database is installed. The table is created through a
     * short-lived connection on that file before the file is attached to the shared connection, so
     * the aliased table exists for later statements.
     */
    public void attachDatabase() {
        // create the table in a separate encrypted database file
        // and attach that file to the shared database connection.

        String appDbName = dbName + "_" + AppUtils.getAppVersionName();
        if (StorageManager.INSTANCE.isDatabaseInstalled()) {
            appDbName += "_" + StorageManager.INSTANCE.getLanguageCode();
        }
        else {
            appDbName += "_en"; // fallback EN db
        }
        SecureDatabase db = new SecureDatabase();
        db.open(appDbName);
        db.execute(createTableSql());
        db.close();

        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        String downloadsDbFilePath = app.getApplicationContext().getDatabasePath(appDbName).getAbsolutePath();
        SecureDatabase secDb = SecureDatabase.getInstance();
        String sql = "attach database ? as DOWNLOADS_DB KEY ?;";
        String[] args = new String[]{downloadsDbFilePath, "<DATABASE_KEY>"};
        secDb.executeWithArgs(sql, args);
        AppLog.log("Attached downloads DB: " + downloadsDbFilePath);
    }

    /**
     * OR IGNORE keeps the first row for a local path, so a second insert for the same path does
     * not change its entity.
     */
    private SqlQuery buildInsert(String id, String entityId, EntityType entityType) {
        return new StatementBuilder()
            .insert().or().ignore().intoTable(getTableName())
            .columnList(new String[]{"ID", "ENTITY_ID", "ENTITY_TYPE"})
            .valueList(new String[]{id, entityId, entityType.toString()})
            .build();
    }

    public void insert(String localPath, Favouritable entity) {
        SqlQuery sql = buildInsert(localPath, entity.getId(), EntityType.fromEntityClass(entity.getEntityClass()));
        SecureDatabase.getInstance().executeWithArgs(sql.getSql(), sql.getArgs());
    }

    @Deprecated
    public void insert(String localPath, GuideItem entity) {
        SqlQuery sql = buildInsert(localPath, entity.getId(), entity.getCategory());
        SecureDatabase.getInstance().executeWithArgs(sql.getSql(), sql.getArgs());
    }

    /**
     * Returns the number of rows across all entity types, read through the attached alias.
     */
    public long count() {
        SelectBuilder countAll = new SelectBuilder()
            .select().countAll().from().appendTerm(getTableName());
        return SecureDatabase.getInstance().queryForLong(countAll.toString(), null);
    }

    /**
     * Keeps only the last /-separated segment, URL-decodes it and reduces it to a file name again.
     * Example: a/b/My%20Doc.pdf becomes <external storage>/Download/<appName>/My Doc.pdf, and
     * x%2F..%2Fy decodes to x/../y and keeps y. Because split drops trailing empty parts, a URL
     * ending in / uses the segment before that slash, and one made only of slashes returns null.
     */
    public String getLocalPath(String url) {
        final String APP_NAME = EyeGuideCFApp.getInstance().appName;
        // make url "local" - cut everything before last slash
        String[] local = url.split("/");
        if (local.length > 0) {
            String sanitized = local[local.length - 1];

            // decode URL-encoded characters
            try {
                sanitized = URLDecoder.decode(sanitized, "UTF-8");
            } catch (Exception e) {
                // A malformed escape is logged and the undecoded segment is used.
                AppLog.logException(e);
            }

            // decoded characters may contain separators - keep the file name only
            sanitized = new File(sanitized).getName();
            // A name of . or .. would point at the folder itself or its parent, so no path is
            // returned.
            if (".".equals(sanitized) || "..".equals(sanitized)) {
                return null;
            }

            return Environment.getExternalStorageDirectory()
                + "/" + Environment.DIRECTORY_DOWNLOADS
                + "/" + APP_NAME + "/" + sanitized;
        }
        return null;
    }

    /**
     * Null both when the URL yields no path and when no file exists at that path.
     */
    public File getLocalFile(String url) {
        // make url "local" - cut everything before last slash
        String localPath = getLocalPath(url);
        if (localPath == null) {
            return null;
        }
        File localFile = new File(localPath);
        if (localFile.exists()) {
            return localFile;
        }
        return null;
    }

    public static String getTableName() {
        return "DOWNLOADS_DB.DOWNLOADS";
    }
}
