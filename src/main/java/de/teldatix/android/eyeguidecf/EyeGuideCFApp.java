/*
 * Acts as the process-wide application object that other code reaches through getInstance(). It
 * holds the deep-link URI host names read from string resources, the plist configs read from the
 * data directory, typed SharedPreferences helpers, content feature flags counted from the
 * database, and a bitmap cache. onCreate runs initUriHosts, which builds preferences, the content
 * manager, the storage location and the cache. Configs exist only after loadConfigs has run, and
 * getters such as getConfig, getPhotoEnabled or getConfigUrl dereference them without a null
 * check. initFeatureFlags queries SecureDatabase, so it needs the database ready. Most accessors
 * are synchronized on this instance, so preference and config access from different threads is
 * serialized.
 */
package de.teldatix.android.eyeguidecf;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.StorageManager.StorageLocation;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.beacon.BeaconScanner;
import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.content.ContentType;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.data.model.MediaFile;
import de.teldatix.android.eyeguidecf.guide2015.cache.BitmapCache;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.model.rating.Rating;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.Config;
import de.teldatix.android.eyeguidecf.util.Stubs;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

/**
 * Most getters and setters here synchronize on this same object, so a long-running synchronized
 * call blocks every other caller of those methods.
 */
public final class EyeGuideCFApp extends MultiDexApplication {

    /**
     * Set in attachBaseContext and again in initUriHosts, so getInstance() already returns this
     * object before onCreate runs.
     */
    private static EyeGuideCFApp instance;
    public static boolean active;

    public String uriHostHandshake;
    public String uriHostCatStart;
    public String uriHostDbsearch;
    public String uriHostArview;
    public String uriHostDbscan;
    public String uriHostRssReader;
    public String uriHostThemesVehicles;
    public String uriHostMybookfairAuth;
    public String uriHostVmpSyncAuth;
    public String uriHostVmpAttendeeProfileAuth;
    public String uriHostWebview;
    public String uriHostWebdata;
    public String uriHostCompanies;
    public String uriHostFavorites;
    public String uriHostFavoritesSync;
    public String uriHostCompanyAppointment;
    public String uriHostFavExport;
    public String uriHostFavCalendar;
    public String uriHostNotes;
    public String uriHostTalks;
    public String uriHostThemes;
    public String uriHostThemesCompanies;
    public String uriHostThemesTalks;
    public String uriHostThemesProducts;
    public String uriHostImage;
    public String uriHostBrand;
    public String uriHostPerson;
    public String uriHostProducts;
    public String uriHostWifi;
    public String uriHostLinkedinAuth;
    public String uriHostBrowser;
    public String uriHostJobs;
    public String uriHostLicenses;
    public String uriHostAbstracts;
    public String uriHostHall;
    public String uriHostVehicles;
    public String uriHostCalendar;
    public String uriHostOverview;
    public String uriHostSettings;
    public String uriHostThemesJobs;
    public String uriHostInfo;
    public String uriHostSwitchtab;
    public String updateHost;
    public String hostToken;

    public String appPackageName;
    public String appName;
    /**
     * "a" followed by the base app name
     */
    public String appNameWithPrefix;
    /**
     * base app name read from the url config
     */
    public String appNameBase;

    /**
     * Reset to false in initUriHosts on every process start.
     */
    public boolean readyFlag;

    private SharedPreferences prefs;

    private ContentManager contentManager;

    /**
     * Stays null until loadConfigs runs. A missing file leaves the field null, because
     * readConfigFile returns null for absent files.
     */
    private Config configPlist;
    private Config urlConfigPlist;
    private Config uiCustomPlist;
    private Config beaconPlist;
    private Config extraPlist;
    private Config pushPlist;


    private BitmapCache imageCache;

    /**
     * True when checkUrl came from preferences or from a URI parameter, false when it fell back to
     * the url config.
     */
    private boolean checkUrlStored;

    private EgcfFragmentActivity.ShutdownReceiver activityListener;
    private String pendingTarget;

    //feature flags
    private boolean hasStands;
    private boolean hasTalks;
    private boolean hasTalkColors;
    private boolean hasRatings;
    private boolean hasProducts;
    private boolean hasVehicles;
    private boolean hasBrands;
    private boolean hasJobs;
    private boolean hasLicenses;
    private boolean hasPersons;
    private boolean hasPressInfos;
    private boolean hasExternalResources;

    public String uriScheme;
    public String downloadUrl;
    public String checkUrl;
    public final String exportAction = "exportCalendar";
    public final String feedbackAction = "feedback";
    public final String introAction = "intro";
    public final String votingAction = "voting";
    public String uriHostMatchmaking = "matchmaking";

    private final String nbspString = "\u00A0";
    /**
     * A non-breaking space by default, so hall and stand are not split across a line break.
     * loadConfigs replaces it with config value hallStandSeparator when one is set.
     */
    public String hallStandSeparator = nbspString;

    /** The host may create the manifest's receivers before onCreate; they reach the app here. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        // The log calls bracket the whole startup, so a missing "done" line shows that
        // initUriHosts threw.
        AppLog.log("EyeGuideCFApp::onCreate");
        super.onCreate();
        if (instance != null) {
            this.instance = this;
            AppLog.log("WTF? static variable not null");
        }
        // Everything else the app needs at startup is created inside this call, not only the URI
        // hosts.
        initUriHosts();
        AppLog.log("EyeGuideCFApp::onCreate done");
    }

    private void initUriHosts() {
        EyeGuideCFApp.instance = this;
        // Captured before replacing the handler, so every uncaught exception is first logged and
        // then passed on to the earlier default handler, which keeps the platform's normal crash
        // behaviour.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                AppLog.log(ex);
                defaultHandler.uncaughtException(thread, ex);
            }
        });
        // The scheme plus these hosts make up the app's own deep-link URIs. Each value comes from
        // string resources, so they can differ between builds without code changes.
        uriScheme = getString(R.string.uri_schema);
        uriHostCompanies = getString(R.string.uri_host_companies);
        uriHostThemes = getString(R.string.uri_host_themes);
        uriHostThemesCompanies = getString(R.string.uri_host_themes_companies);
        uriHostThemesTalks = getString(R.string.uri_host_themes_talks);
        uriHostThemesProducts = getString(R.string.uri_host_themes_products);
        uriHostThemesVehicles = getString(R.string.uri_host_themes_vehicles);
        uriHostThemesJobs = getString(R.string.uri_host_themes_jobs);
        uriHostTalks = getString(R.string.uri_host_talks);
        uriHostCompanyAppointment = getString(R.string.uri_host_company_appointment);
        uriHostHall = getString(R.string.uri_host_hall);
        uriHostProducts = getString(R.string.uri_host_products);
        uriHostVehicles = getString(R.string.uri_host_vehicles);
        uriHostJobs = getString(R.string.uri_host_jobs);
        uriHostLicenses = getString(R.string.uri_host_licenses);
        uriHostPerson = getString(R.string.uri_host_person);
        uriHostAbstracts = getString(R.string.uri_host_abstracts);
        uriHostDbsearch = getString(R.string.uri_host_dbsearch);
        uriHostNotes = getString(R.string.uri_host_notes);
        uriHostWebview = getString(R.string.uri_host_webview);
        uriHostWebdata = getString(R.string.uri_host_webdata);
        uriHostBrowser = getString(R.string.uri_host_browser);
        uriHostWifi = getString(R.string.uri_host_wifi);
        uriHostLinkedinAuth = getString(R.string.uri_host_linkedin_auth);
        uriHostMybookfairAuth = getString(R.string.uri_host_mybookfair_auth);
        uriHostVmpSyncAuth = getString(R.string.uri_host_vmp_sync_auth);
        uriHostVmpAttendeeProfileAuth = getString(R.string.uri_host_vmp_attendee_profile_auth);
        uriHostFavorites = getString(R.string.uri_host_favorites);
        uriHostFavoritesSync = getString(R.string.uri_host_favorites_sync);
        uriHostArview = getString(R.string.uri_host_arview);
        uriHostRssReader = getString(R.string.uri_host_rss_reader);
        uriHostCatStart = getString(R.string.uri_host_cat_start);
        uriHostHandshake = getString(R.string.uri_host_handshake);
        uriHostDbscan = getString(R.string.uri_host_dbscan);
        uriHostImage = getString(R.string.uri_host_image);
        uriHostSettings = getString(R.string.uri_host_settings);
        uriHostOverview = getString(R.string.uri_host_overview);
        uriHostCalendar = getString(R.string.uri_host_calendar);
        uriHostFavCalendar = getString(R.string.uri_host_fav_calendar);
        uriHostBrand = getString(R.string.uri_host_brand);
        uriHostInfo = getString(R.string.uri_host_info);
        uriHostSwitchtab = getString(R.string.uri_host_switchtab);
        uriHostFavExport = getString(R.string.uri_host_fav_export);
        updateHost = new String(new char[]{'s', 'y', 'n', 'c', 'u', 's', 'e', 'r'});
        hostToken = new String(new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'});

        appPackageName = getApplicationContext().getString(R.string.app_package_name);
        appName = getApplicationContext().getString(R.string.app_name);
        readyFlag = false;

        // The file name is the package name from resources plus "_prefs", in private mode. It must
        // be created before the pref helpers below, which all dereference prefs.
        prefs = getSharedPreferences(getString(R.string.app_package_name) + "_prefs", Context.MODE_PRIVATE);

        // Created before loadConfigs can run, because isConfigLoaded asks it whether an update is
        // running.
        contentManager = new ContentManager();

        // Written true on every process start, so the rotation hint flag is re-armed each launch.
        putBooleanPref("showRotationHint", true);

        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One tenth of the heap limit in bytes. For example, a 268435456-byte heap gives a
        // 26843545-byte cache.
        final int cacheSize = maxMemory / 10;
        AppLog.log("maxMemory " + maxMemory + " Byte");
        AppLog.log("cacheSize " + cacheSize + " Byte");

        // Only logs free space. initStorageLocation then makes the actual choice and stores it in
        // StorageManager.
        logStorageInfo();
        initStorageLocation();

        imageCache = new BitmapCache(getApplicationContext(), cacheSize);
        // Beacon scanning starts only when the service is available, Bluetooth is on and the user
        // has enabled it in preferences.
        if (isBleServiceAvailable()) {
            if (isBluetoothEnabled()) {
                if (getBooleanPref("bleServiceEnabled", false)) {
                    startBleService();
                }
            }
        }

        // Called last, after preferences and storage are set up.
        TypefaceHelper.init(this);
    }

    /**
     * Chooses where content lives once, on first start, and keeps the choice as an enum ordinal in
     * preferences. Later starts reuse the saved ordinal, so reordering StorageLocation would
     * change the meaning of stored values.
     */
    private void initStorageLocation() {
        StorageLocation sl;

        // -1 means no choice has been saved yet. It is also returned after a type mismatch,
        // because getIntPref then removes the key.
        int sli = getIntPref("storageLocation", -1);
        if (sli == -1) {
            // Free space is measured on the partitions of the internal files dir and the external
            // app files dir. An unavailable external dir counts as 0 bytes.
            long freeInternal = new File(getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
            File d = getExternalFilesDir(null);
            long freeExternal = (d != null) ? new File(d.toString()).getFreeSpace() : 0;
            // More than 1 GiB internal, or no external space, means everything goes internal.
            // Otherwise everything goes external only when internal has at most 100 MiB and no
            // more than external. For example, 80 MiB internal and 2 GiB external gives
            // SL_ALL_EXTERNAL, while 500 MiB internal and 2 GiB external gives SL_DATA_INTERNAL.
            if ((freeInternal > 1024 * 1024 * 1024) || (freeExternal == 0))
                sl = StorageLocation.SL_ALL_INTERNAL;
            else if ((freeInternal <= 100 * 1024 * 1024) && (freeInternal <= freeExternal))
                sl = StorageLocation.SL_ALL_EXTERNAL;
            else
                sl = StorageLocation.SL_DATA_INTERNAL;
            AppLog.log("Setting storage location to: " + sl.toString());
            putIntPref("storageLocation", sl.ordinal());
        } else {
            // The saved ordinal indexes values() directly, so it must match an existing constant.
            sl = StorageLocation.values()[sli];
            AppLog.log("Storage location is: " + sl);
        }
        // Every StorageManager path lookup, including the config files, depends on this being set
        // first.
        StorageManager.INSTANCE.setStorageLocation(sl);
    }

    /**
     * Diagnostic only: it logs free space and never throws. When free space is zero or cannot be
     * read, it also logs whether StorageManager reports storage as available, catching failures of
     * that call too.
     */
    public void logStorageInfo() {
        try {
            long freeInternal = new File(getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
            File d = getExternalFilesDir(null);
            long freeExternal = (d != null) ? new File(d.toString()).getFreeSpace() : 0;
            AppLog.log("free space: internal " + freeInternal + ", external " + (d != null ? Long.toString(freeExternal) : "unavailable"));
            if (freeExternal == 0) {
                try {
                    AppLog.log("isFullyAccessible: " + StorageManager.INSTANCE.isStorageAvailable());
                } catch (Exception ex) {
                    AppLog.log("isFullyAccessible failed: " + ex.toString());
                }
            }
        } catch (Exception ex) {
            AppLog.log("cannot get free space: " + ex.toString());
            try {
                AppLog.log("isFullyAccessible: " + StorageManager.INSTANCE.isStorageAvailable());
            } catch (Exception ex2) {
                AppLog.log("isFullyAccessible failed: " + ex2.toString());
            }
        }
    }

    /**
     * Stores a bitmap only when the id has no cached entry yet, so the first bitmap cached for an
     * id is kept and later ones are dropped.
     */
    public void cacheBitmap(String itemId, Bitmap b) {
        Object o = getCachedBitmap(itemId);
        if (o == null) {
            imageCache.put(itemId, b);
        }
    }

    public Bitmap getCachedBitmap(String itemId) {
        return imageCache.getBitmapFromPath(itemId);
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    private Config loadRequiredConfig(String fileName, boolean local) throws Exception {
        return readConfigFile(fileName, local, true);
    }

    private Config loadOptionalConfig(String fileName, boolean local) throws Exception {
        return readConfigFile(fileName, local, false);
    }

    /**
     * Looks the file up through StorageManager; local is passed on to getDataFile. A missing file
     * gives null. required only changes the log level, warn instead of log, so callers must handle
     * null themselves.
     */
    private Config readConfigFile(String fileName, boolean local, boolean required) throws Exception {
        File file = StorageManager.INSTANCE.getDataFile(fileName, false, local);
        Config config = new Config();
        if (file.exists()) {
            AppLog.log("reading config file " + fileName);
            config.load(StorageManager.INSTANCE.readText(file), true);
            AppLog.log("config file read: " + fileName);
        } else {
            if (required) {
                AppLog.warn("config file " + file.getAbsolutePath() + " does not exist.");
            } else {
                AppLog.log("config file " + file.getAbsolutePath() + " does not exist.");
            }
            config = null;
        }
        return config;
    }

    public boolean isCheckUrlStored() {
        return checkUrlStored;
    }

    /**
     * Preference values take priority over the url config, but they are removed as soon as they
     * are read, so an override applied by applyUriParams is used once, on the next loadConfigs.
     */
    private void loadUpdateUrls() {
        checkUrl = null;
        downloadUrl = null;

        if (prefs != null) {
            final String KCHECK_URL = "kcheck_url";
            if (prefs.contains(KCHECK_URL)) {
                checkUrl = prefs.getString(KCHECK_URL, null);
                // commit() writes synchronously, so the key is gone even if the process dies right
                // after.
                prefs.edit().remove(KCHECK_URL).commit();
                checkUrlStored = true;
            }
            final String KDOWNLOAD_URL = "kdownload_url";
            if (prefs.contains(KDOWNLOAD_URL)) {
                downloadUrl = prefs.getString(KDOWNLOAD_URL, null);
                prefs.edit().remove(KDOWNLOAD_URL).commit();
            }
        }

        // Falls back to the shipped url config. It also clears checkUrlStored, so isCheckUrlStored
        // reports whether an override was used.
        if (checkUrl == null) {
            checkUrl = (String) urlConfigPlist.get("kcheck_url");
            checkUrlStored = false;
        }

        if (downloadUrl == null) {
            downloadUrl = (String) urlConfigPlist.get("kdownload_url");
        }

        // Keeps the existing AppConfig values when the url config has no entry for these keys.
        AppConfig.baseUrl = urlConfigPlist.getStringOrDefault("favsync_url", AppConfig.baseUrl);
        AppConfig.favouriteSyncUri = urlConfigPlist.getStringOrDefault("favsync_page_url", AppConfig.favouriteSyncUri);
    }

    /**
     * Three required configs must be loaded, and no content update may be running, because an
     * update can replace the files these configs come from.
     */
    public boolean isConfigLoaded() {
        return ((configPlist != null) &&
                (urlConfigPlist != null) &&
                (uiCustomPlist != null) &&
                (!getContentManager().isUpdateRunning()));
    }

    /**
     * Reloads all configs from storage. It can run again after content updates, and the new
     * objects replace the old ones.
     */
    public void loadConfigs() {
        try {
            configPlist = loadRequiredConfig("config.plist", false);
            urlConfigPlist = loadRequiredConfig("urlconfig.plist", false);
            uiCustomPlist = loadRequiredConfig("uicustom.plist", true);
            // A missing config.plist makes configPlist null, so this call throws. The catch then
            // only logs it, and everything after, including the update URLs and analytics, is
            // skipped.
            String hallStandSeparatorConfigValue = configPlist.getString("hallStandSeparator");
            hallStandSeparator = hallStandSeparatorConfigValue != null ? hallStandSeparatorConfigValue : nbspString;
            // Cleared so that getBeaconConfig loads the beacon file again, lazily, from the
            // current storage.
            beaconPlist = null;
            extraPlist = null;
            pushPlist = loadOptionalConfig("push.plist", true);
            loadUpdateUrls();
            appNameBase = (String) urlConfigPlist.get("kapp_name_base");
            // For example, a base name of "demo" gives "ademo".
            appNameWithPrefix = "a" + appNameBase;

            // start tracking after config has been loaded
            AnalyticsTracker.initialize(this);

            // web tours config
            buildWebTourUrl();
        } catch (Exception e) {
            AppLog.log(e);
        }
    }

    /**
     * Reads optional query parameters from an incoming URI. Absent parameters change nothing, and
     * any present value overrides the stored one.
     */
    public void applyUriParams(Uri uri) {
        String reset = uri.getQueryParameter("reset");
        if (reset != null) {
            contentManager.clearInitialized();
            BeaconScanner.clearShown();
            // Clears every preference, the saved storage location included. The settings below are
            // written after the clear, so values in the same URI survive a reset.
            prefs.edit().clear().commit();
        }

        String updateCheckURL = uri.getQueryParameter("updateCheckURL");
        if (updateCheckURL != null) {
            checkUrl = updateCheckURL;
            // Marked as stored so the override counts the same way as one loaded from preferences.
            checkUrlStored = true;
        }

        String updateDownloadURL = uri.getQueryParameter("updateDownloadURL");
        if (updateDownloadURL != null) {
            downloadUrl = updateDownloadURL;
        }

        String fcmTestDevice = uri.getQueryParameter("testDevice");
        if (fcmTestDevice != null) {
            putStringPref("fcmTestDevice", fcmTestDevice);
            if (AppSettings.isPushNotificationsEnabled()) {
                // The test device id is saved first. When push is enabled Stubs.flush() is called;
                // otherwise only a warning toast is shown.
                Stubs.flush();
            } else {
                Toast.makeText(getApplicationContext(), R.string.notifications_disabled_warning, Toast.LENGTH_LONG).show();
            }
        }

        String kioskTimeoutString = uri.getQueryParameter("kioskTimeout");
        if (null != kioskTimeoutString) {
            try {
                // Values that are not a valid long are ignored without a log, and the earlier
                // stored timeout stays.
                long kioskTimeout = Long.parseLong(kioskTimeoutString);
                putLongPref("kioskTimeout", kioskTimeout);
            } catch (NumberFormatException e) {
            }
        }
        String kioskAdTimeoutString = uri.getQueryParameter("kioskAdTimeout");
        if (null != kioskAdTimeoutString) {
            try {
                long kioskTimeout = Long.parseLong(kioskAdTimeoutString);
                putLongPref("kioskAdTimeout", kioskTimeout);
            } catch (NumberFormatException e) {
            }
        }
        String kioskAdSpec = uri.getQueryParameter("kioskAdSpec");
        if (null != kioskAdSpec) {
            putStringPref("kioskAdSpec", kioskAdSpec);
        }

        // Stores the current URLs so loadUpdateUrls picks them up once on the next config load.
        // SharedPreferences treats a null string as a removal, so a null URL removes its key.
        prefs.edit().
                putString("kcheck_url", checkUrl).
                putString("kdownload_url", downloadUrl).
                commit();
    }

    /**
     * Fills the placeholders of the configured web tours URL and stores the result in
     * AppConfig.webToursUrl. When the config has no URL, or it is empty, the previous AppConfig
     * value stays.
     */
    private void buildWebTourUrl() {
        String webTourUrl = (String) getUrlConfig().get("kwebtours_url");
        if (!TextUtils.isEmpty(webTourUrl)) {

            // The device's ANDROID_ID is URL-encoded here, and a failure is only logged.
            String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                androidId = URLEncoder.encode(androidId, "UTF-8");
            } catch (Exception e) {
                AppLog.log(e);
            }

            try {
                // $(NFM_CREDENTIALS) becomes empty. The device model is manufacturer and model
                // joined by a space and URL-encoded, so the space becomes "+". On an encoding
                // exception nothing is assigned and the previous value stays.
                AppConfig.webToursUrl = webTourUrl
                        .replace("$(NFM_CREDENTIALS)", "")
                        .replace("$(APP_NAME)", appNameBase)
                        .replace("$(LANGUAGE)", AppSettings.getLanguage())
                        .replace("$(DEVICE_MODEL)", URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "utf-8"))
                        .replace("$(DEVICE_UID)", URLEncoder.encode(androidId, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                AppLog.log(e);
            }
        }
    }

    public static synchronized EyeGuideCFApp getInstance() {
        return EyeGuideCFApp.instance;
    }

    public synchronized Config getUrlConfig() {
        return urlConfigPlist;
    }

    public synchronized Config getConfig() {
        return configPlist;
    }

    /**
     * Must run after the database is available and again after content changes, because each flag
     * is a snapshot of current row counts.
     */
    public void initFeatureFlags() {
        hasStands = hasDataFor(Staende.class);
        hasTalks = hasDataFor(Lecture.class);

        // hasTalkColors is only recomputed when talks exist. Otherwise it keeps its earlier value,
        // which is false on a fresh start.
        if (hasTalks) {
            hasTalkColors = hasTalkColorData();
        }

        hasRatings = hasDataFor(Rating.class);
        hasProducts = hasDataFor(Product.class);
        hasVehicles = hasDataFor(Vehicle.class);
        hasBrands = hasDataFor(Brand.class);
        hasJobs = hasDataFor(Job.class);
        hasLicenses = hasDataFor(License.class);
        hasPersons = hasDataFor(Person.class);
        hasPressInfos = hasDataFor(PressInfo.class);
        hasExternalResources = hasDataFor(MediaFile.class);
    }

    public boolean hasStands() {
        return hasStands;
    }

    public boolean hasTalks() {
        return hasTalks;
    }

    public boolean hasTalkColors() {
        return hasTalkColors;
    }

    public boolean hasRatings() {
        return hasRatings;
    }

    public boolean hasProducts() {
        return hasProducts;
    }
    public boolean hasVehicles() {
        return hasVehicles;
    }
    public boolean hasBrands() {
        return hasBrands;
    }
    public boolean hasJobs() {
        return hasJobs;
    }
    public boolean hasLicenses() {
        return hasLicenses;
    }
    public boolean hasPersons() {
        return hasPersons;
    }
    public boolean hasPressInfos() { return hasPressInfos; }
    public boolean hasExternalResources(){ return hasExternalResources; }
    /**
     * Builds a count-all query over the table mapped to clazz below, then reports whether it has
     * at least one row. Eleven classes are mapped.
     */
    private boolean hasDataFor(@NonNull Class clazz) {
        SelectBuilder selectBuilder = new SelectBuilder()
                .select()
                .countAll()
                .from();

        if (clazz == Lecture.class) {
            selectBuilder.appendTerm("VORTRAEGE");
        } else if(clazz == Staende.class) {
            selectBuilder.appendTerm("STAENDE");
        } else if (clazz == Rating.class) {
            selectBuilder.appendTerm("BEWERTUNGEN");
        } else if (clazz == Product.class) {
            selectBuilder.appendTerm("PRODUKTE");
        } else if (clazz == Vehicle.class) {
            selectBuilder.appendTerm("FAHRZEUGE");
        } else if (clazz == Brand.class) {
            selectBuilder.appendTerm("MARKEN");
        } else if (clazz == Job.class) {
            selectBuilder.appendTerm("JOBS");
        } else if (clazz == License.class) {
            selectBuilder.appendTerm("LIZENZEN");
        } else if (clazz == Person.class) {
            selectBuilder.appendTerm("PERSONEN");
        } else if (clazz == PressInfo.class) {
            selectBuilder.appendTerm("PRESSEINFOS");
        } else if (clazz == MediaFile.class) {
            selectBuilder.appendTerm("EXTERNE_RESSOURCEN");
        }
        // No selection arguments are passed; the table name is part of the query text.
        long recordCount = SecureDatabase.getInstance().queryForLong(selectBuilder.toString(), null);

        return recordCount > 0;
    }

    /**
     * Counts the talks whose color column passes the "null" filter
     * @return true if talks with color are available
     */
    private boolean hasTalkColorData() {
        SelectBuilder selectBuilder = new SelectBuilder()
                .select()
                .countAll()
                .from().appendTerm("VORTRAEGE")
                .where()
                .not().whereIs("VORTRAEGE", "FARBE", "null");

        long recordCount = SecureDatabase.getInstance().queryForLong(selectBuilder.toString(), null);
        return recordCount > 0;
    }

    /**
     * Defaults to true when config.plist has no photoEnabled key. It needs loadConfigs to have
     * run, as getConfig() is dereferenced directly.
     */
    public Boolean getPhotoEnabled() {
        return (Boolean) getConfig().getBoolean("photoEnabled", Boolean.valueOf(true));
    }
    /**
     * Unlike the photo flag, this one defaults to false when absent.
     */
    public Boolean getPhotoButtonEnabled() {
        return (Boolean) getConfig().getBoolean("photoButtonEnabled", Boolean.valueOf(false));
    }
    /**
     * Without a loaded config.plist, certificate checks stay on. With one, they stay on unless the
     * key says otherwise.
     */
    public boolean isSslCertificateCheckEnabled() {
        if (configPlist == null) {
            return true;
        }
        return configPlist.getBoolean("sslCertificateCheckEnabled", true);
    }

    /**
     * Off before config.plist is loaded, but defaults to on once the config exists and lacks the
     * key.
     */
    public boolean isInternalBrowserEnabled() {
        if (configPlist == null) {
            return false;
        }

        return configPlist.getBoolean("internalBrowserEnabled", true);
    }

    public AppConfig.MapLanguage getMapLocalization() {
        // Parsing of the raw string, including a missing key, is left to AppConfig.parseMode.
        return AppConfig.parseMode(getConfig().getString("mapLocalization"));
    }

    /**
     * Path of the contact form below a stand page, from config contactFormBase; null when the
     * form is not used.
     */
    public String getContactFormBase() {
        return getConfig().getString("contactFormBase");
    }

    public String[] getThemeFavoriteRootIds() {
        // An empty array, never null, when the key is absent.
        return getConfig().getStringArray("themeFavoriteRootIds", new String[0]);
    }

    public Integer getIntegerResource(int resourceId) {
        return getResources().getInteger(resourceId);
    }

    // ui custom config

    public synchronized Config getUiCustomConfig() {
        return uiCustomPlist;
    }

    // beacon config

    public synchronized Config getBeaconConfig() {
        if (beaconPlist == null) {
            try {
                beaconPlist = loadOptionalConfig("beacon.plist", true);
            } catch (Exception e) {
                // A failed read is only printed, and the method returns null.
                e.printStackTrace();
            }
        }
        return beaconPlist;
    }

    // extra config
    public synchronized Config getLegacyConfig() {
        return null;
    }

    public synchronized Config getPushConfig() {
        return pushPlist;
    }

    public synchronized SharedPreferences getPreferences() {
        return prefs;
    }

    public synchronized String getStringPref(String key, String def) {
        return prefs.getString(key, def);
    }

    public synchronized void removePref(String key) {
        prefs.edit().remove(key).commit();
    }

    /**
     * Adds the app version name, so a value saved under one version is not seen after an update.
     * For example, key "intro" with version name V becomes "intro_V".
     */
    public String versionedKey(String key) {
        return key + "_" + AppUtils.getAppVersionName();
    }

    public synchronized String getVersionedString(String key) {
        return prefs.getString(versionedKey(key), null);
    }

    public synchronized String getRawString(String key) {
        return prefs.getString(key, null);
    }

    public synchronized void putVersionedString(String key, String value) {
        prefs.edit().putString(versionedKey(key), value).commit();
    }


    public synchronized void putStringPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public synchronized Boolean getVersionedBoolean(String key, boolean def) {
        return getBooleanPref(versionedKey(key), def);
    }

    // Boolean preferences stored with another type are reset to the default
    public synchronized Boolean getBooleanPref(String key, Boolean def) {
        try {
            return prefs.getBoolean(key, def);
        } catch (ClassCastException exception) {
            AppLog.log("Setting type mismatch " + key + " resetting to default");
            removePref(key);
        }
        return def;
    }

    public synchronized void putVersionedBoolean(String key, boolean value) {
        putBooleanPref(versionedKey(key), value);
    }

    public synchronized void putBooleanPref(String key, boolean value) {
        // commit() blocks until the write is done, so a read right after sees the new value.
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Handles a stored value of another type the same way as getBooleanPref.
     */
    public synchronized long getLongPref(String key, long def) {
        try {
            return prefs.getLong(key, def);
        } catch (ClassCastException exception) {
            AppLog.log("Setting type mismatch " + key + " resetting to default");
            removePref(key);
        }
        return def;
    }

    public synchronized void putLongPref(String key, long value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(key, value).commit();
    }

    // Integer preferences stored with another type are reset to the default
    public synchronized int getIntPref(String key, int def) {
        try {
            return prefs.getInt(key, def);
        } catch (ClassCastException exception) {
            AppLog.log("Setting type mismatch " + key + " resetting to default");
            removePref(key);
        }
        return def;
    }

    public synchronized void putStringSet(String key, Set<String> set) {
        SharedPreferences.Editor e = prefs.edit();
        e.putStringSet(key, set).commit();
    }

    public synchronized Set<String> getStringSet(String key) {
        // Null, not an empty set, when the key does not exist.
        return prefs.getStringSet(key, null);
    }

    public synchronized void putIntPref(String key, int value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value).commit();
    }

    public synchronized ContentManager getContentManager() {
        return contentManager;
    }

    public synchronized String getInstalledVersion(ContentType t) {
        // The numeric version from ContentManager is turned into its decimal string.
        return Long.toString(contentManager.getInstalledVersion(t));
    }

    /**
     * Appends ".zip" to the asset name, so "content" opens asset "content.zip", then unpacks it
     * into target through StorageManager.
     */
    public synchronized void copyAssetZip(String name, File target) throws IOException {
        InputStream is = getAssets().open(name + ".zip");
        StorageManager.INSTANCE.unzip(is, target);
    }

    /**
     * Paired with onAppForeground. Beacon scanning stops and timed notifications are unregistered
     * while the app is in the background.
     */
    public synchronized void onAppBackground() {
        if (isBleServiceAvailable()) {
            stopBleService();
        }
        TimedNotificationManager.unregister();
    }

    /**
     * Restarts scanning only when the user preference enables it. It resets the Stubs state when
     * push is enabled and registers timed notifications again.
     */
    public synchronized void onAppForeground() {
        if (isBleServiceAvailable()) {
            if (getBooleanPref("bleServiceEnabled", false)) {
                startBleService();
            }
        }
        if (AppSettings.isPushNotificationsEnabled()) {
            Stubs.reset();
        }
        TimedNotificationManager.register();
    }

    public EgcfFragmentActivity.ShutdownReceiver getFragmentListener() {
        return activityListener;
    }

    public void setFragmentListener(EgcfFragmentActivity.ShutdownReceiver activityListener) {
        this.activityListener = activityListener;
    }

    /**
     * BluetoothManager exists only from API 18, the level this annotation names.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized boolean isBluetoothEnabled() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Devices without Bluetooth give no adapter, and that counts as disabled.
        BluetoothAdapter adapter = btManager.getAdapter();
        return (adapter != null) && (adapter.isEnabled());
    }

    public synchronized boolean isBleServiceAvailable() {
        return false;
    }

    /**
     * Check network connection availability
     *
     * @return true if network connection is available and false otherwise
     */
    public synchronized boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only Wi-Fi and mobile count. Any other active network type, or no active network at all,
        // reports no connectivity.
        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            result = true;
            AppLog.log("network available");
        } else {
            AppLog.log("network NOT available");
        }
        return result;
    }

    public synchronized void startBleService() {
        if (isBleServiceAvailable()) {
            BeaconScanner.start(getApplicationContext());
        }
    }

    public synchronized void stopBleService() {
        if (isBleServiceAvailable()) {
            BeaconScanner.stop();
        }
    }

    /**
     * Uses AsyncTask.execute, so tasks run on the default executor and the call must come from the
     * main thread.
     */
    public <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.execute(params);
    }

    public BitmapCache getImageCache() {
        return imageCache;
    }

    /**
     * Defaults to false when config.plist lacks the key, and requires a loaded config.
     */
    public boolean isSideMenuEnabled() {
        Config config = getConfig();
        return (Boolean) config.getBoolean("sideMenuEnabled", Boolean.valueOf(false));
    }

    /**
     * Holds one navigation target string until overwritten. Nothing here consumes or clears it.
     */
    public void setPendingTarget(String targetString) {
        pendingTarget = targetString;
    }

    public String getPendingTarget() {
        return pendingTarget;
    }

    public String getExhibitorLogoUrl() {
        return getConfigUrl("exhibitorlogo_url");
    }

    public String getPressImageUrl() {
        return getConfigUrl("pressimage_url");
    }

    public String getProductImageUrl() {
        return getConfigUrl("productimage_url");
    }

    public String getVehicleImageUrl() {
        return getConfigUrl("vehicleimage_url");
    }

    /**
     * Reads the key from the url config and fills in the app base name. A missing or empty entry
     * gives null.
     */
    private String getConfigUrl(String key) {

        Config urlConfig        = getUrlConfig();
        String unresolvedUrl    = urlConfig.getString(key);

        return resolveAppNameBase(unresolvedUrl);
    }

    private String resolveAppNameBase(String resolvable) {

        if( resolvable == null || resolvable.isEmpty() ){
            return null;
        }

        // Every occurrence is replaced. For example, "img/$(APP_NAME_BASE)/logos" with base name
        // "demo" gives "img/demo/logos".
        return resolvable.replace("$(APP_NAME_BASE)", appNameBase);
    }



}
