/*
 * Describes one downloadable media file read from a cursor row with lower-case column names. It
 * uses DownloadDatabase, keyed by the file's url, to find out whether a local copy exists.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.manager.DownloadDatabase;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.File;

public class MediaFile {

	private final String id;

	private final String persistentId;

	private final String name;

	private final String url;

	private final String size;

	private final String thumbnail;

	public MediaFile(final Cursor cursor) {
		id = AppUtils.getColumnString(cursor, "id");
		persistentId = AppUtils.getColumnString(cursor, "persistente_id");
		name = AppUtils.getColumnString(cursor, "name");
		url = AppUtils.getColumnString(cursor, "url");
		// Size is kept as the column's text and is not parsed.
		size = AppUtils.getColumnString(cursor, "groesse");
		thumbnail = AppUtils.getColumnString(cursor, "thumbnail");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getSize() {
		return size;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getLocalPath() {
		return DownloadDatabase.getInstance().getLocalPath(url);
	}

	/**
	 * Asks DownloadDatabase for the path on every call, then checks the file system; a null or
	 * empty path counts as not cached.
	 */
	public boolean isCached() {
		final String path = getLocalPath();
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

}
