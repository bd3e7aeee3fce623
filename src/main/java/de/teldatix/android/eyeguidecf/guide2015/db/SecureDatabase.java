package de.teldatix.android.eyeguidecf.guide2015.db;

import android.content.Context;
import android.database.Cursor;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseHelper;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * SecureDatabase is a database abstraction layer with data encryption.
 */
public final class SecureDatabase {

    // singleton
    public static SecureDatabase getInstance() {
        // The instance is owned by DatabaseManager; this class never creates itself, so every
        // caller shares one connection.
        return DatabaseManager.INSTANCE.getDatabase();
    }

    private SQLiteDatabase database;
    private DatabaseHelper helper;

    // logs whether the ICU data files are present
    private void logIcuState(Context context) {
        File data = context.getFilesDir();
        File icuDir = new File(data,"icu");
        File icuFile = new File(icuDir, "icudt46l.dat");
        boolean systemICUFileExists = new File("/system/usr/icu/icudt46l.dat").exists();
        AppLog.info("ICU: icuDir exists: " + icuDir.exists() + " dataFile exists: " + icuFile.exists() + " length: " + icuFile.length() + " systemICUFileExists: " + systemICUFileExists);
    }

    public void openDefault() {
        open(StorageManager.INSTANCE.getEyecBinFile().getPath());
    }

    public void open(String databaseName) {
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        // Directory logging is diagnostic only; any failure in it is logged and must not stop the
        // database from opening.
        try {
            AppLog.info("native: " + context.getApplicationInfo().nativeLibraryDir);
            AppLog.logDirectory(new File(context.getApplicationInfo().nativeLibraryDir), true);
            AppLog.info("data: " + context.getApplicationInfo().dataDir);
            File data = context.getFilesDir().getParentFile();
            AppLog.logDirectory(new File(data, "lib"), true);
        } catch(Exception ex) {
            AppLog.error(ex);
        }
        try
        {
            // SQLCipher's native libraries must be loaded before the helper is built or any
            // database call is made.
            SQLiteDatabase.loadLibs(context);
        }
        catch (java.lang.UnsatisfiedLinkError ex){
            // retry after loading the native library via ReLinker
            com.getkeepsafe.relinker.ReLinker.loadLibrary(context, "sqlcipher");
            // After ReLinker has loaded the library, a second failure is only logged, and the open
            // below proceeds regardless.
            try{SQLiteDatabase.loadLibs(context);}catch(Exception e){AppLog.error(e);}
            AppLog.warn("Using ReLinker solved UnsatisfiedLinkError!!!");
        }
        logIcuState(context);
        // getDatabasePath returns an absolute name unchanged, so equal strings mean the caller
        // already passed a full path.
        String path = context.getDatabasePath(databaseName).getAbsolutePath();
        if (path.equals(databaseName)) {
            AppLog.info("opening database " + databaseName);
        } else {
            AppLog.info("opening database " + databaseName + "( -> " + path + ")");
        }
        AppLog.info("file size: " + new File(path).length());
        helper = new DatabaseHelper(context, databaseName);
        // The helper opens the file with this fixed passphrase; a database encrypted with any
        // other key will not open here.
        database = helper.getWritableDatabase("DATABASE_PASSPHRASE");
    }

    public void close() {
        AppLog.info("closing database " + database.getPath());
        // After close, helper and database are null, so every other method throws until open is
        // called again.
        helper.close();
        helper = null;
        database = null;
    }

    /**
     * runs a raw query
     *
     * @param sql       the sql statement (possibly containing placeholders)
     * @param arguments the arguments for the placeholders
     * @return a cursor in the result set
     */
    public Cursor query(final String sql, final String[] arguments) {
        return database.rawQuery(sql, arguments);
    }

    /**
     * executes a sql statement
     *
     * @param sql       the sql statement (possibly containing placeholders)
     * @param arguments the arguments for the placeholders
     */
    public void executeWithArgs(final String sql, final String[] arguments) {
        database.execSQL(sql, arguments);
    }

    /**
     * executes a sql statement
     *
     * @param sql the sql statement
     */
    public void execute(final String sql) {
        database.execSQL(sql);
    }

    /**
     * executes a sql statement
     *
     * @param sql the sql statement (possibly containing placeholders)
     * @return the number of changed rows
     */
    public long executeUpdate(final String sql, final String[] arguments) {
        // Arguments are bound as strings at 1-based positions in array order; a null or empty
        // array binds nothing.
        final SQLiteStatement statement = database.compileStatement(sql);
        if (arguments != null && arguments.length > 0) {
            for (int i = 1; i <= arguments.length; ++i) {
                statement.bindString(i, arguments[i - 1]);
            }
        }
        final long updateCount = statement.executeUpdateDelete();
        // The statement is not closed if execution throws.
        statement.close();
        return updateCount;
    }

    /**
     * executes a query whose result is a single long value
     *
     * @param sql the sql-select-statement
     * @return the value of the first column of the first row
     */
    public long queryForLong(final String sql, final String[] arguments) {
        final SQLiteStatement statement = database.compileStatement(sql);
        if (arguments != null && arguments.length > 0) {
            int index = 1;
            for (final String argument : arguments) {
                statement.bindString(index++, argument);
            }
        }
        // simpleQueryForLong reads only the first column of the first row; an empty result raises
        // an exception from SQLCipher.
        final long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * log the result set's first column
     * (helper for debugging purposes)
     *
     * @param sql the sql-select-string
     */
    public void logFirstColumn(final String sql) {
        final Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                AppLog.info(sql + ": " + cursor.getString(0));
            }
            cursor.close();
        }
    }

    /**
     * begins a transaction
     * to be finished by a call to {@link #commitTransaction()}
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * successfully end the current transaction
     * started using {@link #beginTransaction()}
     */
    public void commitTransaction() {
        // Without setTransactionSuccessful, endTransaction rolls back; there is no separate
        // rollback path here.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

}
