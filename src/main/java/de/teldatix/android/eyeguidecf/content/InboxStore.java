/*
 * Keeps notification entries as a JSON array in the versioned "inbox" string. Each entry is a
 * string map holding a title, text, optional content and url, an id, and a date to the minute.
 * addNotification loads the whole list, appends one entry and writes the whole list back.
 * getItemsUntil turns entries that are due into FeedParser items, which FeedRepository merges into
 * local feeds. The seconds argument shifts an entry's date, so a delayed notification only shows
 * up once that time has passed.
 */
package de.teldatix.android.eyeguidecf.content;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.FeedParser;
import de.teldatix.android.eyeguidecf.util.StringEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InboxStore {

	/**
	 * These keys are shared by the stored JSON and the in-memory maps; renaming one would stop
	 * saved entries from being read.
	 */
	private static String titleKey = "title";
	private static String textKey = "txt";
	private static String contentKey = "content";
	private static String urlKey = "url";
	private static String idKey = "id";
	private static String dateKey = "date";

	public static void addNotification(String title, String text, Uri uri, StringEntry[] extras, String typeDefiniton, int seconds) {
		
		String content = null;
		String id = null;
		String url = null;
		
		if (extras != null) {
			
			for (StringEntry entry: extras) {
				
				// If several action-id extras are present, the last one wins.
				switch (entry.stringKey()) {
					case "beaconActionId":
					case "geofenceActionId":
					case "PUSH_RECEIVER_EXTRA__ACTION_ID":
					case "EXTRA_TIMED_NOTIFICATION_ID":
						id = entry.stringValue();
						break;
					case "PUSH_RECEIVER_EXTRA__CONTENT":
						content = entry.stringValue();
						break;
	
				}
			}
		}
		if (id == null) { id = UUID.randomUUID().toString(); }
		// A null type is only logged with a stack trace; the id then starts with "null:".
		if (typeDefiniton==null) {
			try {
				Exception e = new Exception("type is null");
				e.fillInStackTrace();
				AppLog.error(e);
			} catch (Exception ignore) { }
		}
		// For example, type "push" and id "7" give the stored id "push:7".
		id = typeDefiniton + ":" + id;
		
		List<Map<String,String>> items = loadItems();
		
		// loadItems returns null both when nothing is stored and when the stored JSON cannot be
		// read. In the second case, saving replaces the unreadable data with this one entry.
		if (items==null) { items = new ArrayList<Map<String,String>>(); }

		Date pubDate = new Date();
		
		// For example, 60 seconds gives an entry that getItemsUntil returns only a minute later.
		pubDate.setTime(pubDate.getTime() + TimeUnit.SECONDS.toMillis(seconds));
		
		// url is still null here, so an entry has a url only when uri is given.
		items.add(buildItem(title, text, content, (uri!=null)?uri.toString(): url, id, AppUtils.formatMinute(pubDate)));

		saveItems(items);
	}

	/**
	 * A null title, content or url leaves its key out of the map; text, id and date are put even
	 * when null.
	 */
	private static Map<String,String> buildItem(String title, String text, String content, String url, String id, String date) {
		
		Map<String,String> item = new HashMap<>();
		if (title!=null) { item.put(titleKey, title); }
		if (content !=null) {
			item.put(contentKey, content);		
		}
		item.put(textKey, text);
		if (url !=null) {
			item.put(urlKey, url);		
		}
		item.put(idKey, id);		
		item.put(dateKey, date);
		return item;
	}
	
	/**
	 * A missing text, id or date in any stored entry makes getString throw, so the whole load
	 * returns null. optString turns a missing title, content or url into an empty string, which
	 * buildItem then stores.
	 */
	private static List<Map<String, String>> loadItems() {
    	
		String inboxState = EyeGuideCFApp.getInstance().getVersionedString("inbox");
		
		if (inboxState!=null) {
			
			try {
				
				List<Map<String,String>> items = new ArrayList<Map<String,String>>();
				
				JSONArray jsonItems = (JSONArray) new JSONTokener(inboxState).nextValue();
			
				for (int n=0; n<jsonItems.length(); n++) {

					JSONObject json = jsonItems.getJSONObject(n);
					
		    		items.add(buildItem(json.optString(titleKey), json.getString(textKey), json.optString(contentKey), json.optString(urlKey), json.getString(idKey), json.getString(dateKey)));
					
				}
				
				return items;
				
			} catch (JSONException e) {
			
				AppLog.error(e);
				
				return null;
				
			}
		
		}
		else {
			
			return null;
			
		}
    }

	/**
	 * Always rewrites the whole stored array.
	 */
	private static void saveItems(List<Map<String, String>> items) {

		JSONArray jsonArray = new JSONArray();
		
		for (Map<String, String> item: items) {

			JSONObject jsonItem = new JSONObject(item);
			
			jsonArray.put(jsonItem);
		}
		
		EyeGuideCFApp.getInstance().putVersionedString("inbox", jsonArray.toString());
		
	}

	public static List<FeedParser.FeedItem> getItemsUntil(long untilTime) {
		
		List<FeedParser.FeedItem> result = new ArrayList<FeedParser.FeedItem>();
		
		List<Map<String,String>> allItems = loadItems();
		
		if (allItems!=null) {
			
			for (Map<String,String> item: allItems) {

				try {
				
					String title = item.get(titleKey);
					String text = item.get(textKey);
					String content = item.get(contentKey);
					
					// isEmpty also catches the empty titles that optString produces in loadItems.
					if (TextUtils.isEmpty(title)) {
						
						title = text;
						text = null;
					}
					
					// The stored minute date is converted to RFC 822, since the FeedItem
					// constructor takes the date as a string.
					FeedParser.FeedItem feedItem = new FeedParser.FeedItem(
							title,
							text,
							item.get(urlKey),
							content,
							AppUtils.formatRfc822(AppUtils.parseMinute(item.get(dateKey))),
							item.get(idKey),
							null);

					if (feedItem.getPubDate()==null) {
						AppLog.debug("inbox item without date: " + title + " guid: " + feedItem.getUniqueId());
					}
					else if (feedItem.getPubDate().getTime()<=untilTime) { 
							result.add(feedItem);
					}
				}
				catch (Exception e) {
					// An entry that throws is logged and skipped, and the loop goes on with the
					// rest.
					AppLog.error(e);
				}
			}			
		}
		return result;
	}

}
