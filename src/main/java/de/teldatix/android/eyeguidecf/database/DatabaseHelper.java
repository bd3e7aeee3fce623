/*
 * Opens a named SQLCipher database at schema version 1 with no cursor factory. Creating the
 * database only logs its file path, and a version upgrade changes nothing.
 */
package de.teldatix.android.eyeguidecf.database;

import android.content.Context;

import de.teldatix.android.eyeguidecf.AppLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLog.info("database created: "+db.getPath());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
