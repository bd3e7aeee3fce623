// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (not served by any registry):
// a plain android.database.sqlite database without encryption. Keys are taken and not used.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    /** An ATTACH statement whose last clause is "KEY ?". */
    private static final Pattern ATTACH_WITH_KEY =
            Pattern.compile("(?is)\\s*attach\\b.*?(\\s+key\\s+\\?)\\s*;?\\s*");

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native libraries here; the plain database needs none. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    /**
     * Runs sql with its arguments. An "ATTACH DATABASE ? AS x KEY ?" attaches the file unencrypted:
     * the KEY clause and its argument, the last one, are dropped.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        if (attach.matches() && bindArgs != null && bindArgs.length > 0) {
            sql = sql.substring(0, attach.start(1)) + sql.substring(attach.end(1));
            bindArgs = Arrays.copyOf(bindArgs, bindArgs.length - 1);
        }
        database.execSQL(sql, bindArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public String getPath() {
        return database.getPath();
    }
}
