/*
 * Static cache hooks. As written, each void method returns without doing anything, and both
 * conversion methods return null for any argument.
 */
package de.teldatix.android.eyeguidecf.database;

import android.content.Context;
import android.net.Uri;

import de.teldatix.android.eyeguidecf.beacon.GuideBeacon;

public class CacheUtils {

	public static void initCache(Context context) {
	}

	public static void saveEntry(String uri, String resourceName, String contentType, Long maxAge) {
	}
	
	public static void setEnabled(boolean state) {
	}
	
	public static String firmToKey(GuideBeacon firm) {
		return null;
	}

	public static String uriToPath(Uri contentUri) {
		return null;
	}
}
