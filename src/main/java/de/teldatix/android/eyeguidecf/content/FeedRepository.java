/*
 * Loads the RSS feeds listed under the "rssFeeds" UI config entry and parses them with FeedParser.
 * Remote results are kept in an in-memory map keyed by URL string. For each feed it also stores in
 * preferences how many items are newer than the last time the feed was marked as requested.
 * getRequestCount refetches when needed and then reads back the count that fetchItems wrote. For
 * local file feeds, items dated in the future are dropped and inbox notifications due by now are
 * merged in, newest first.
 */
package de.teldatix.android.eyeguidecf.content;

import android.text.format.DateUtils;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.FeedParser;
import de.teldatix.android.eyeguidecf.util.FeedParser.FeedItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public final class FeedRepository {

    /**
     * Created on the first call to getInstance.
     */
    private static FeedRepository instance;    

    /**
     * Parsed items of remote feeds, keyed by URL.toString(). Local file feeds are never put here,
     * so getCached returns null for them.
     */
    private final Map<String, List<FeedItem>> feedCache = new HashMap<String, List<FeedItem>>(); 
    
    private FeedRepository () {}
    
    public static FeedRepository getInstance() {

        if (instance == null)
            instance = new FeedRepository();

        return instance;

    }

    public void markRequested(URL url) {
    	
    	// Stores the current time as the reference point; fetchItems later counts only items
    	// published after it.
    	EyeGuideCFApp.getInstance().putStringPref("rss_req_" + cacheKey(url), AppUtils.currentTimestamp());
    	EyeGuideCFApp.getInstance().getPreferences().edit().putLong("rss_req_cnt" + url.toString(), 0).commit();    	
    }
    
    /**
     * Throws when the config has no URL at index i. A refetch runs first when nothing is cached or
     * the first cached item was fetched over an hour ago. Local feeds are never cached, so they
     * are refetched on every call.
     */
    public long getRequestCount(int i) throws Exception {
    	
    	URL url = getFeedUrl(i);
    	
    	if (url==null) { throw new Exception("Feed URL for index(" + Integer.toString(i) + ") does not exists!"); }
    	
    	List<FeedItem> items = getCached(url);

    	if (items==null || items.isEmpty() || AppUtils.isOlderThan(items.get(0).getFetchedDate(), DateUtils.HOUR_IN_MILLIS)) {
    		
    		fetchItems(url);		

    	}
    	
    	return EyeGuideCFApp.getInstance().getPreferences().getLong("rss_req_cnt" + cacheKey(url), 0);
    	    	
    }
    
    public List<FeedItem> fetchItems(URL feedUrl) throws IOException, XmlPullParserException {
    	
        FeedParser parser;
       	
        List<FeedItem> result;
       	
        Boolean isLocal = "file".equals(feedUrl.getProtocol());
        
		URLConnection conn = feedUrl.openConnection();
		
        byte[] rssBytes = readFully(conn.getInputStream());
        
        parser = new FeedParser();

        try {
            
        	result = parser.parse(new ByteArrayInputStream(rssBytes));
        
        }
        catch (Exception e) {
        
        	// When the connection's URL host differs from the requested host, the parse failure is
        	// reported as a ConnectException; otherwise the original exception is rethrown.
        	if (!feedUrl.getHost().equals(conn.getURL().getHost())) {
        		
        		throw new ConnectException("rethrowing as ConnectException: " + e.toString());
        	}
        	else {
	        	
	        	throw e;
        	}

        }
        
        if (isLocal) {

        	long now = new Date().getTime();
        	
        	List<FeedItem> parsedItems = result;
        	
        	result = new ArrayList<FeedItem>(); 
        	        	
			for (FeedItem item : parsedItems) {
				// Keeps only items published at or before now; items without a date are logged and
				// dropped.
				if (item.getPubDate()!=null && item.getPubDate().getTime()<=now) {
					result.add(item);
				}
				else if (item.getPubDate()==null) {
					AppLog.debug("rss item without pub date");
				}
        	}

			// Inbox notifications that are due join local feeds only.
			result.addAll(InboxStore.getItemsUntil(now));
			
			Collections.sort(result, new Comparator<FeedItem>() {
				
				@Override
				public int compare(FeedItem lhs, FeedItem rhs) {
					return compareItems(lhs,rhs);
				}

				public int compareItems(FeedItem lhs, FeedItem rhs) {
					// Sorts newest first by negating the date comparison. Every item here has a
					// pubDate, because undated feed items were dropped above and getItemsUntil
					// returns only dated items.
					return -1 * lhs.getPubDate().compareTo(rhs.getPubDate());
				}
				
			});
        }

		// Null means the feed was never marked via markRequested.
		String lastRequest = EyeGuideCFApp.getInstance().getStringPref("rss_req_" + cacheKey(feedUrl), (String) null);
		
		long numberNewerEntries;
		
		if (lastRequest==null) {

			// With 10 items and no stored request time, the count is 10.
			numberNewerEntries = result.size();

		} else {
			
			long lastRequestTime = AppUtils
					.parseCompactTimestamp(lastRequest);

			numberNewerEntries = 0;
			
			for (FeedItem item : result) {
				Date pubDate = item.getPubDate();
				if (pubDate!=null) {
					// Round-trips the date through the compact timestamp format, so it is compared
					// in the same form as the stored request time.
					long pubTime = AppUtils.parseCompactTimestamp(AppUtils.formatCompactTimestamp(pubDate));
					if (pubTime > lastRequestTime) {
						numberNewerEntries++;
					}
				}
			}
		}
			
        // Local results depend on the current time and the inbox, so they are not cached.
        if (!isLocal) { 
        	feedCache.put(feedUrl.toString(), result); 
        }
        
        // Stored under cacheKey, which is the key getRequestCount reads.
        EyeGuideCFApp.getInstance().getPreferences().edit().putLong("rss_req_cnt" + cacheKey(feedUrl), numberNewerEntries).commit();
        
        return result;
        
    }
    
    public List<FeedItem> getCached(URL feedUrl) {
    	
    	return feedCache.get(feedUrl.toString());
    	
    }

    public void evictCached(URL feedUrl) { 
    	
    	feedCache.remove(feedUrl.toString());
    	
    }
    
	/**
	 * Returns null when "rssFeeds" is absent, the index is out of range, or the path does not form
	 * a valid URL.
	 */
	public URL getFeedUrl(int index) {
    		
		Object[] array = (Object[]) EyeGuideCFApp.getInstance().getUiCustomConfig().get("rssFeeds");
		
		if (array!=null && index>=0 && index < array.length) {
			
			return toUrl((String) array[index]);
		}
		else {
			return null;
		}
		
	}
	
	/**
	 * File URLs are keyed by their relative path from GuideUriBuilder; all other URLs by their
	 * full string.
	 */
	public String cacheKey(URL url) {
		
		if ("file".equals(url.getProtocol())) { 
			return GuideUriBuilder.relativeUrl(url); 
		}
		else {
			return url.toString();
		}
	}	
	
	/**
	 * Paths starting with "http", including "https", are used as they are; anything else is
	 * resolved as a local file. A malformed URL is logged and yields null.
	 */
	public URL toUrl(String path) {
		
		try {
			if (path.startsWith("http")) {
	 			return new URL(path);
	 		}
	 		else {
				return new URL(GuideUriBuilder.localFileUri(path).toString()); 
	 		}
	 	}
	 	catch (MalformedURLException e) {
	 		
	 		AppLog.warn(FeedRepository.class,e);
	 		return null;
	 	}
		
	}

	public int getFeedCount() {
		
		Object[] array = (Object[]) EyeGuideCFApp.getInstance().getUiCustomConfig().get("rssFeeds");
		
		return (array!=null)?array.length:0;
	}    
    
	 /**
	  * Copies the stream in 16 KB chunks until read returns -1.
	  */
	 private byte[] readFully(InputStream inputStream) throws IOException {
	        
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        
	        byte[] buf = new byte[16*1024];
	        
	        int read = 0;
	        
	        while ((read = inputStream.read(buf, 0, buf.length)) != -1) {
	            os.write(buf, 0, read);
	        }
	        
	        os.flush();
	        
	        return os.toByteArray();
	    }
}
