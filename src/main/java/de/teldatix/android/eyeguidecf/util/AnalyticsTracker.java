/*
 * Sends analytics events to Google Analytics through one shared instance, with category names
 * built from a prefix and an action, such as "company_view" or "map_routing". Each public track
 * method picks a category, action, label and optional number and passes them to track. track sends
 * only when the preference flag is on and a tracking id is configured, or when the call is forced.
 * Events that cannot be sent yet wait in a queue capped at twenty, and the next event sent while
 * enabled flushes them first, in order. The Tracker is created on the first send from the context
 * given to initialize, and every sent event is also saved through CacheUtils.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import lib.common.text.Strings;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.database.CacheUtils;
import de.teldatix.android.eyeguidecf.data.model.BrandItem;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.GuideItem;
import de.teldatix.android.eyeguidecf.data.model.ItemInfo;
import de.teldatix.android.eyeguidecf.data.model.Person;
import de.teldatix.android.eyeguidecf.data.model.PressInfo;
import de.teldatix.android.eyeguidecf.data.model.Product;
import de.teldatix.android.eyeguidecf.data.model.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager.Cursor2;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.data.model.rating.Rating;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;

import java.util.Collection;
import java.util.LinkedList;

public final class AnalyticsTracker {
    /**
     * Shared instance; initialize replaces it on each call, and getInstance creates it on demand.
     */
    private static AnalyticsTracker instance;
    /**
     * Context used by initTracker; only initialize assigns it.
     */
    private static Context appContext;
    private GoogleAnalytics analytics;
    /**
     * Created by sendEvent via initTracker, so it stays null until the first event is actually
     * sent.
     */
    private Tracker tracker;
    /**
     * Upper bound of the pending queue; when the queue is full, the oldest event is removed before
     * a new one is added.
     */
    private final int maxPendingEvents = 20;
    /**
     * Events recorded while tracking is off, in call order; the next enabled track call flushes
     * and clears them.
     */
    private LinkedList<PendingEvent> pendingEvents = new LinkedList<PendingEvent>();

    /**
     * Only logs whether tracking is on; no Tracker is built here.
     */
    private AnalyticsTracker() {
        if (isEnabled()) {
            AppLog.log("GA Tracker is enabled");
        }
    }

    /**
     * Builds the analytics Tracker for the configured id and prepares the CacheUtils store, both
     * from appContext.
     */
    private void initTracker() {
        analytics = GoogleAnalytics.getInstance(appContext);
        tracker = analytics.newTracker(getTrackingId());
        CacheUtils.initCache(appContext);
    }

    /**
     * Reads the tracking id from the app's URL config and casts the value to String; an absent key
     * gives an empty string.
     */
    private String getTrackingId() {
        return (String) EyeGuideCFApp.getInstance().getUrlConfig().getOrDefault("kgoogleanalytics_id", "");
    }

    /**
     * Both conditions are needed: with the preference on but an empty id, or an id but the
     * preference off, events are queued instead of sent. It is checked on each track call, so a
     * changed preference takes effect on the next event.
     */
    private boolean isEnabled() {
        boolean enable = EyeGuideCFApp.getInstance().getPreferences().getBoolean("googleAnalyticsEnabled", false);
        boolean hasId = getTrackingId().length() != 0;
        return enable && hasId;
    }

    /**
     * Replaces the shared instance with a fresh one bound to the given context. The fresh instance
     * starts with a null tracker and an empty pending queue, so events queued in the previous
     * instance are not carried over.
     */
    public synchronized static void initialize(Context context) {
        if (instance != null && instance.analytics != null && instance.tracker != null) {
            instance.tracker = null;
        }
        appContext = context;
        instance = new AnalyticsTracker();
    }

    /**
     * Creates an instance without setting a context if initialize was never called; if
     * construction throws, the error is logged and the current instance, possibly null, is
     * returned.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            try {
                instance = new AnalyticsTracker();
            } catch (Exception ex) {
                AppLog.logError("GATracker", ex);
            }
        }
        return instance;
    }

    /**
     * Maps a legacy data item to the category prefix; a Product with flag 1 set is reported as
     * "innovation" instead of "product". Unlisted types give null.
     */
    private String typeLabel(ItemInfo item) {
        if (item instanceof Company2)
            return "company";
        else if (item instanceof Vehicle)
            return "vehicle";
        else if (item instanceof Product) {
            Product product = (Product) item;
            if (product.hasFlag(1))
                return "innovation";
            else
                return "product";
        } else if (item instanceof Person)
            return "person";
        else if (item instanceof BrandItem)
            return "brand";
        else if (item instanceof PressInfo)
            return "pressinfo";
        else
            return null;
    }

    /**
     * Same mapping for the newer entity types, tested with instanceof in this order, so an item
     * gets the label of the first matching branch. Entry maps to "website", and unlisted types
     * give null.
     */
    private String guideItemLabel(Entity item) {
        if (item instanceof Exhibitor)
            return "company";
        else if (item instanceof de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle)
            return "vehicle";
        else if (item instanceof de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product) {
            de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product product = (de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product) item;
            if (product.hasFlag(1))
                return "innovation";
            else
                return "product";
        } else if (item instanceof Lecture)
            return "lecture";
        else if (item instanceof de.teldatix.android.eyeguidecf.guide2015.data.person.Person)
            return "person";
        else if (item instanceof Brand)
            return "brand";
        else if (item instanceof de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo)
            return "pressinfo";
        else if (item instanceof Entry)
            return "website";
        else if (item instanceof Theme)
            return "theme";
        else if (item instanceof Job)
            return "job";
        else if (item instanceof License)
            return "license";
        else
            return null;
    }

    /**
     * Matches by exact class equality, so subclasses are not recognised. Only a Class is available
     * here, so products are always reported as "product", never "innovation".
     */
    private String classLabel(Class cls) {
        if (cls.equals(Exhibitor.class))
            return "company";
        else if (cls.equals(de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle.class))
            return "vehicle";
        else if (cls.equals(de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product.class)) {
            return "product";
        } else if (cls.equals(Lecture.class))
            return "lecture";
        else if (cls.equals(de.teldatix.android.eyeguidecf.guide2015.data.person.Person.class))
            return "person";
        else if (cls.equals(Brand.class))
            return "brand";
        else if (cls.equals(de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo.class))
            return "pressinfo";
        else if (cls.equals(Entry.class))
            return "website";
        else if (cls.equals(Theme.class))
            return "theme";
        else
            return null;
    }

    /**
     * For example, ("map", "routing") yields "map_routing"; nested calls build longer names such
     * as "qrcode_share_edit".
     */
    private String joinWithUnderscore(String prefix, String suffix) {
        return prefix + "_" + suffix;
    }

    /**
     * Normal path: the event is queued instead of sent while tracking is disabled.
     */
    private void trackEvent(String category, String action, String label, Long value) {
        track(category, action, label, value, false);
    }

    /**
     * Forced path: the event is sent immediately even when tracking is disabled.
     */
    private void trackEventForced(String category, String action, String label, Long value) {
        track(category, action, label, value, true);
    }

    /**
     * Sets label and value only when they are non-null, so absent fields are left out of the hit
     * rather than sent empty.
     */
    private void sendEvent(final String category, final String action, final String label, final Long value) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(category, action);

        if (label != null)
            event.setLabel(label);

        if (value != null)
            event.setValue(value.longValue());

        // The first send after construction or initialize builds the Tracker.
        if (tracker == null)
            initTracker();
        tracker.send(event.build());
        // Each hit is also recorded locally after it is handed to the tracker, including flushed
        // pending ones.
        CacheUtils.saveEntry(category, action, label, value);
    }

    /**
     * A null action becomes "-". If tracking is enabled, queued events are sent first, oldest
     * first, then this one. If the call is only forced, this event is sent and the queue is left
     * for a later enabled call. Otherwise the event is queued. Example: 22 calls while disabled
     * leave the last 20 queued, and the next enabled call sends 21 events.
     */
    private void track(String category, String action, String label, Long value, boolean forced) {
        if (action == null)
            action = "-";
        AppLog.log("GATracker track: " + category + " action: " + (action != null ? action : "-") + " label: " + (label != null ? label : "-") + " value: " + (value != null ? value.toString() : "-"));
        boolean enabled = isEnabled();
        if (enabled || forced) {
            if (enabled && pendingEvents.size() > 0) {
                for (int i = 0; i < pendingEvents.size(); i++) {
                    PendingEvent pendingEvent = pendingEvents.get(i);
                    sendEvent(pendingEvent.getCategory(), pendingEvent.getAction(), pendingEvent.getLabel(), pendingEvent.getValue());
                }
                // The queue is cleared only after the loop has sent every entry.
                pendingEvents.clear();
            }
            sendEvent(category, action, label, value);
        } else {
            // keep only the most recent events until tracking gets enabled
            if (pendingEvents.size() >= maxPendingEvents)
                pendingEvents.removeFirst();
            // The stored action is already "-" when the caller passed null, so flushed events
            // match directly sent ones.
            pendingEvents.add(new PendingEvent(category, action, label, value));
        }
    }

    /**
     * Cause is a bit mask tested in priority order: 2 (delete), 4 (add), 8 (complete). For
     * example, cause 6 has bits 2 and 4 set and is reported as a delete only. A cause with none of
     * these bits sends nothing.
     */
    public void trackFavorite(GuideItem item, Integer cause) {
        if ((cause & 2) != 0)
            trackFavDelete(item);
        else if ((cause & 4) != 0)
            trackFavAdd(item);
        else if ((cause & 8) != 0)
            trackFavComplete(item);
    }

    /**
     * Same bit handling for the newer favourable entities, using guideItemLabel and the entity's
     * code and name.
     */
    public void trackFavoriteGuide(Favouritable item, Integer cause) {
        if ((cause & 2) != 0)
            trackFavDeleteGuide(item);
        else if ((cause & 4) != 0)
            trackFavAddGuide(item);
        else if ((cause & 8) != 0)
            trackFavCompleteGuide(item);
    }

    /**
     * Only GuideItems that are also ItemInfo are reported. The category is, for example,
     * "company_fav_add", the action is the guide id and the label is the title.
     */
    private void trackFavAdd(GuideItem item) {
        if (item instanceof ItemInfo)
            trackEvent(joinWithUnderscore(typeLabel(item), "fav") + "_add", item.getGuideId(), item.getTitle(), null);
    }

    private void trackFavComplete(GuideItem item) {
        if (item instanceof ItemInfo)
            trackEvent(joinWithUnderscore(typeLabel(item), "fav") + "_complete", item.getGuideId(), item.getTitle(), null);
    }

    private void trackFavDelete(GuideItem item) {
        if (item instanceof ItemInfo)
            trackEvent(joinWithUnderscore(typeLabel(item), "fav") + "_del", item.getGuideId(), item.getTitle(), null);
    }

    private void trackFavAddGuide(Favouritable item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "fav") + "_add", item.getCode(), item.getName(), null);
    }

    private void trackFavDeleteGuide(Favouritable item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "fav") + "_del", item.getCode(), item.getName(), null);
    }

    private void trackFavCompleteGuide(Favouritable item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "fav") + "_complete", item.getCode(), item.getName(), null);
    }

    /**
     * Category "company_fav_takeover" with no action, which is sent as "-". For example, completed
     * 3 and total 10 give label "3/10" and value 3.
     */
    public void trackCompanyTakeover(int completed, int total) {
        trackEvent(joinWithUnderscore(joinWithUnderscore("company", "fav"), "takeover"), null,
                Integer.toString(completed) + "/" + Integer.toString(total), Long.valueOf(completed));
    }

    public void trackItemView(BaseEntity item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "view"), item.getCode(), item.getName(), null);
    }

    /**
     * Uses the lecture id as the action, where trackItemView uses the code.
     */
    public void trackReminderView(Lecture item) {
        trackEvent(joinWithUnderscore("reminder", "view"), item.getId(), item.getName(), null);
    }

    @Deprecated
    public void trackItemViewLegacy(ItemInfo item) {
        trackEvent(joinWithUnderscore(typeLabel(item), "view"), item.getGuideId(), item.getTitle(), null);
    }

    public void trackContactAdded(BaseEntity item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "contact"), item.getCode(), item.getName(), null);
    }

    public void trackCompanyContact(Company2 item) {
        trackEvent(joinWithUnderscore(typeLabel(item), "contact"), item.getGuideId(), item.getTitle(), null);
    }

    public void trackItemExport(Favouritable item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "export"), item.getCode(), item.getName(), null);
    }

    @Deprecated
    public void trackExportLegacy(ItemInfo item) {
        trackEvent(joinWithUnderscore(typeLabel(item), "export"), item.getGuideId(), item.getTitle(), null);
    }

    public void trackCalendarExport(String name, String description) {
        trackEvent(joinWithUnderscore("calendar", "export"), name, description, null);
    }

    public void trackSplashView(String imagePath) {
        trackEvent(joinWithUnderscore("splash", "view"), imagePath, null, null);
    }

    public void trackInterstitialView(String imagePath) {
        trackEvent(joinWithUnderscore("interstitial", "view"), imagePath, null, null);
    }

    public void trackInterstitialClick(String imagePath) {
        trackEvent(joinWithUnderscore("interstitial", "click"), imagePath, null, null);
    }

    public void trackOverlayView(String imagePath) {
        trackEvent(joinWithUnderscore("overlay", "view"), imagePath, null, null);
    }

    public void trackThemeView(String id, String name) {
        trackEvent(joinWithUnderscore("theme", "view"), id, name, null);
    }

    public void trackBannerView(String link, String name) {
        trackEvent(joinWithUnderscore("banner", "view"), link, name, null);
    }

    public void trackBannerClick(String link, String name) {
        trackEvent(joinWithUnderscore("banner", "click"), link, name, null);
    }

    public void trackMapView(String imagePath) {
        trackEvent(joinWithUnderscore("map", "view"), imagePath, null, null);
    }

    /**
     * Prefers the stop name, then the cursor's own name; a null cursor, or one with neither set,
     * gives an empty string.
     */
    private String locationName(Cursor2 location) {
        if (location != null) {
            if (location.getStop() != null)
                return location.getStop().getName();
            else if (location.getName() != null)
                return location.getName();
        }
        return "";
    }

    /**
     * Only a stop yields a code; a cursor without a stop gives an empty string.
     */
    private String locationCode(Cursor2 location) {
        if (location != null && location.getStop() != null)
            return location.getStop().getId();
        return "";
    }

    public void trackMapLocation(Cursor2 location) {
        trackEvent(joinWithUnderscore("map", "location"), locationName(location), locationCode(location), null);
    }

    /**
     * Action and label join source and target with "|". For example, stops named A and B with ids
     * 1 and 2 give action "A|B" and label "1|2"; a target without a name or stop gives "A|".
     */
    public void trackMapRouting(Cursor2 source, Cursor2 target) {
        trackEvent(joinWithUnderscore("map", "routing"), locationName(source) + "|" + locationName(target), locationCode(source) + "|" + locationCode(target), null);
    }

    /**
     * The point count becomes the action and the routing time the numeric value.
     */
    public void trackMapRoundtrip(int points, String label, long routingTime) {
        trackEvent(joinWithUnderscore("map", "roundtrip"), Integer.toString(points), label, Long.valueOf(routingTime));
    }

    public void trackQrScan(String code, String id) {
        trackEvent(joinWithUnderscore("qrcode", "scan"), code, id, null);
    }

    public void trackGuideItemScan(BaseEntity item) {
        trackEvent(joinWithUnderscore(guideItemLabel(item), "scan"), item.getId(), item.getName(), null);
    }


    /**
     * The guide id is sent as its decimal string in the action.
     */
    public void trackQrShare(long guideId, String name) {
        trackEvent(joinWithUnderscore("qrcode", "share"), String.valueOf(guideId), name, null);
    }

    public void trackQrShareEdit(long guideId, String name) {
        trackEvent(joinWithUnderscore("qrcode", joinWithUnderscore("share", "edit")), String.valueOf(guideId), name, null);
    }

    public void trackRssClick(String guid) {
        trackEvent(joinWithUnderscore("rss", "click"), guid, null, null);
    }

    public void trackRssView(String guid) {
        trackEvent(joinWithUnderscore("rss", "view"), guid, null, null);
    }

    public void trackAppSearch(String value) {
        trackEvent(joinWithUnderscore("app", "search"), value, null, null);
    }

    public void trackAppSearchWithLabel(String value, String label) {
        trackEvent(joinWithUnderscore("app", "search"), value, label, null);
    }

    /**
     * Entries go to trackWebsiteFound with their entity id as the URL, so they get category
     * "website_found" and a page name. Other entities send their code with the method in
     * parentheses, for example "C123(qr)".
     */
    public void trackItemFound(Entity entity, String method) {
        if (entity instanceof Entry) {
            Entry entry = (Entry) entity;
            trackWebsiteFound(entry.getEntityId(), entry.getName(), method);
        } else {
            trackEvent(joinWithUnderscore(guideItemLabel(entity), "found"), entity.getCode() + "(" + method + ")", entity.getName(), null);
        }
    }

    public void trackWebsiteFound(String url, String name, String method) {
        trackEvent(joinWithUnderscore("website", "found"), extractPageName(url) + "(" + method + ")", name, null);
    }

    public void trackWebsiteView(String url, String name) {
        trackEvent(joinWithUnderscore("website", "view"), extractPageName(url), name, null);
    }

    /**
     * Chooses the reported URL in this order: the trackUrl query parameter, then the url query
     * parameter, then the URL as given. A parameter that Strings.isEmpty judges empty counts as
     * absent.
     */
    public void trackUrlView(String url, String title) {
        Uri uri = Uri.parse(url);

        // prefer the trackUrl parameter if it has been set:
        String trackUrl = uri.getQueryParameter("trackUrl");
        if (Strings.isEmpty(trackUrl)) {
            // try to get value of url parameter:
            String urlParam = uri.getQueryParameter("url");
            if (!Strings.isEmpty(urlParam)) {
                url = urlParam;
            }
        } else {
            url = trackUrl;
        }
        trackEvent(joinWithUnderscore("url", "view"), url, title, null);
    }

    public void trackBeaconView(String beaconId, String imagePath) {
        trackEvent(joinWithUnderscore("beacon", "view"), beaconId, imagePath, null);
    }

    public void trackBeaconClick(String beaconId, String webUrl) {
        trackEvent(joinWithUnderscore("beacon", "click"), beaconId, webUrl, null);
    }

    /**
     * The permission result is carried only in the value, 1 for allowed and 0 for denied, with no
     * action or label.
     */
    public void trackBeaconPermission(boolean allowed) {
        trackEvent(joinWithUnderscore("beacon", "permission"), null, null, allowed ? 1L : 0L);
    }

    public void trackGeofencingView(String imagePath) {
        trackEvent(joinWithUnderscore("geofencing", "view"), imagePath, null, null);
    }

    public void trackGeofencingClick(String imagePath, String webUrl) {
        trackEvent(joinWithUnderscore("geofencing", "click"), imagePath, webUrl, null);
    }

    public void trackPushPermission(boolean allowed) {
        trackEvent(joinWithUnderscore("push", "permission"), null, null, allowed ? 1L : 0L);
    }

    public void trackRemotePushClick(String imagePath, String webUrl) {
        trackEvent(joinWithUnderscore("push_remote", "click"), imagePath, webUrl, null);
    }

    public void trackLocalPushView(String imagePath) {
        trackEvent(joinWithUnderscore("push_local", "view"), imagePath, null, null);
    }

    public void trackLocalPushClick(String imagePath, String webUrl) {
        trackEvent(joinWithUnderscore("push_local", "click"), imagePath, webUrl, null);
    }

    /**
     * The category is classLabel plus "note_edit"; for example, Lecture.class gives
     * "lecture_note_edit".
     */
    public void trackNoteEdit(Class cls, String id, String path) {
        trackEvent(joinWithUnderscore(classLabel(cls), "note") + "_edit", id, path, null);
    }

    public void trackPhotoAdd(Class cls, String id, String path) {
        trackEvent(joinWithUnderscore(classLabel(cls), "photo") + "_add", id, path, null);
    }

    public void trackPhotoDelete(Class cls, String id, String path) {
        trackEvent(joinWithUnderscore(classLabel(cls), "photo") + "_del", id, path, null);
    }

    /**
     * Sends an empty-string label, not null, so the label field is set on the hit.
     */
    public void trackQuicklinkClick(String label) {
        trackEvent(joinWithUnderscore("quicklink", "click"), label, "", null);
    }

    /**
     * Forced, so ratings are sent even while tracking is disabled. The action combines item and
     * rating ids as "item_rating", the label is the item id and the value is the star count.
     */
    public void trackReview(Rating rating, BaseEntity item, long stars) {
        trackEventForced(joinWithUnderscore(guideItemLabel(item), "review"), item.getId() + "_" + rating.getId(), item.getId(), stars);
    }

    /**
     * Forced like trackReview; the comment text becomes the label.
     */
    public void trackComment(BaseEntity item, String comment) {
        trackEventForced(joinWithUnderscore(guideItemLabel(item), "comment"), item.getId(), comment, null);
    }

    /**
     * Keeps the last path segment without its query or fragment: "a/b/page.html?x=1#top" gives
     * "page.html". Input that Strings.isEmpty judges empty returns an empty string.
     */
    private static String extractPageName(String url) {
        if (Strings.isEmpty(url))
            return "";
        // String.split drops trailing empty strings, so "a/b/" gives the segments a and b, and the
        // result is "b".
        String[] path = url.split("/");
        return path[path.length - 1].split("\\?")[0].split("\\#")[0];
    }

    public void trackInnovationUnlock(String imagePath, String unlockId, long progress) {
        trackEvent(joinWithUnderscore("innovation", "unlock"), imagePath, unlockId, progress);
    }


    /**
     * Tracks the list of selected interests
     * @param interests the list of interests that have been selected
     */
    public void trackInterests(Collection<String> interests) {
	    /* one event without action, then one event per selected interest */
        trackEvent("interests", null, null, null);
	    // With null interests, only the first event without an action is sent.
	    if (interests == null)
	        return;
	    for (String interest : interests) {
	        trackEvent("interests", interest, null, null);
	    }
    }

    /**
     * Tracks a wifi connection.
     * @param ssid the wifi ssid that has been connected
     * @param validSsid tracked as value 1 if true, 0 otherwise
     */
    public void trackWifiConnect(String ssid, boolean validSsid) {
        // The SSID is the action, and its validity is the value, 1 or 0.
        trackEvent(joinWithUnderscore("wifi", "connect"), ssid, null, validSsid ? 1L : 0L);
    }

    /**
     * Holds one queued event's fields until track flushes it through sendEvent.
     */
    private class PendingEvent {
        private String category;
        private String action;
        private String label;
        private Long value;

        PendingEvent(String category, String action, String label, Long value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        public String getCategory() {
            return category;
        }

        public String getAction() {
            return action;
        }

        public String getLabel() {
            return label;
        }

        public Long getValue() {
            return value;
        }
    }
}
