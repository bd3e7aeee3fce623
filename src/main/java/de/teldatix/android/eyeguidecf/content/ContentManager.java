/*
 * Installs, checks and updates the app's three content kinds (database, pictures, web files), each
 * kept under its own type directory in a subdirectory named by its version number. Four background
 * tasks do the work: InitTask unpacks bundled assets, ContentListTask fetches the list of
 * available packs, VersionCheckTask asks the server whether a newer app build exists, and
 * UpdateTask downloads and applies packs. Each task kind has one lock, one task field and one
 * listener set; adding a listener starts a task only when none of that kind is pending, and the
 * task's notify method clears the field afterwards. Installed versions are kept as string
 * preferences named by the unlocalized type key, and UpdateTask changes them only after every pack
 * has been staged.
 */
package de.teldatix.android.eyeguidecf.content;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.geofence.GeofenceRegistrar;
import de.teldatix.android.eyeguidecf.guide2015.manager.AppointmentDatabase;
import de.teldatix.android.eyeguidecf.guide2015.manager.DownloadDatabase;
import de.teldatix.android.eyeguidecf.guide2015.data.CTempCacheDatabase;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.Config;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.FetchResult;
import de.teldatix.android.eyeguidecf.util.OperationCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public final class ContentManager {

    /**
     * Each lock guards the task field and listener set of the same kind; the add, remove and
     * notify methods for that kind all take it.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    private final ReentrantLock contentLock = new ReentrantLock();
    private final ReentrantLock versionLock = new ReentrantLock();
    private final ReentrantLock updateLock = new ReentrantLock();

    /**
     * Non-null from the moment a task is created until its notify method resets it, so repeated
     * add calls join the running task instead of starting another.
     */
    private InitTask initTask;
    private ContentListTask contentTask;
    private VersionCheckTask versionTask;
    private UpdateTask updateTask;

    /**
     * Set before InitTask is started and reset only by a failed init or clearInitialized, so later
     * addInitListener calls do not start a second init.
     */
    private boolean initialized = false;

    /**
     * Hash sets, so adding the same listener twice still gives one callback per event; listeners
     * stay registered after being notified.
     */
    private HashSet<ContentCallback.ThrowableCallback> initListeners = new HashSet<>();
    private HashSet<ContentCallback.BooleanCallback> versionListeners = new HashSet<>();
    private HashSet<ContentCallback.FeedCallback> contentListeners = new HashSet<>();
    private HashSet<ContentCallback.ErrorCallback> updateListeners = new HashSet<>();

    /**
     * True from startUpdate until notifyFailed or notifySucceeded clears the field.
     */
    public synchronized boolean isUpdateRunning() {
        return updateTask != null;
    }

    /**
     * Maps a pack's package name to its kind; any other name, for example "audio", gives
     * UNDEFINED, which UpdateTask skips.
     */
    public synchronized ContentType parseContentType(String content) {
        if (content.equals("data")) return ContentType.DATABASE;
        if (content.equals("pics")) return ContentType.PICTURES;
        if (content.equals("web")) return ContentType.WEB;
        return ContentType.UNDEFINED;
    }

    /**
     * The unlocalized key is also the preference name that stores the installed version. With
     * localized true and a German default locale, PICTURES gives "pics_de"; UNDEFINED gives "" or
     * just the "_de" suffix.
     */
    public synchronized String getTypeKey(ContentType type, boolean localized) {
        String result = "";
        switch (type) {
            case DATABASE:
                result = "data";
                break;
            case PICTURES:
                result = "pics";
                break;
            case WEB:
                result = "web";
                break;
        }

        if (localized) result += "_" + Locale.getDefault().getLanguage();

        return result;
    }

    /**
     * Reads the version bundled with the app from string resources; a non-numeric resource throws
     * NumberFormatException, and UNDEFINED gives 0.
     */
    public synchronized long getInitialVersion(ContentType type) {
        switch (type) {
            case DATABASE:
                return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.app_initial_db_ver));
            case PICTURES:
                return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.app_initial_pics_ver));
            case WEB:
                return Long.parseLong(EyeGuideCFApp.getInstance().getString(R.string.app_initial_web_ver));
        }
        return 0;
    }

    /**
     * A missing preference gives 0, so any positive bundled version counts as newer on a fresh
     * install.
     */
    public synchronized long getInstalledVersion(ContentType type) {
        String v = EyeGuideCFApp.getInstance().getStringPref(getTypeKey(type, false), null);
        return v != null ? Long.parseLong(v) : 0;
    }

    /**
     * UNDEFINED has no directory and gives null.
     */
    public synchronized File getTypeDirectory(ContentType type) {
        switch (type) {
            case DATABASE:
                return StorageManager.INSTANCE.getDataDir();
            case PICTURES:
                return StorageManager.INSTANCE.getPicsDir();
            case WEB:
                return StorageManager.INSTANCE.getWebBaseDir();
        }

        return null;
    }

    /**
     * Writes under the same unlocalized key that getInstalledVersion reads.
     */
    private void setInstalledVersion(ContentType type, long version) {
        EyeGuideCFApp.getInstance().putStringPref(getTypeKey(type, false), Long.toString(version));
    }

    /**
     * The Android media scanner skips folders holding a .nomedia file; a failed write is only
     * logged, so init carries on.
     */
    private void ensureNoMediaFile() {
        File noMedia = new File(StorageManager.INSTANCE.getBaseDir(), ".nomedia");
        if (!noMedia.exists()) {
            try {
                StorageManager.INSTANCE.writeString(noMedia, "nomedia", false);
            } catch (Exception e) {
                AppLog.error(ContentManager.class, e);
            }
        }
    }

    /**
     * Three cases: already initialized with no running task calls onInitDone at once on the
     * caller's thread; already initialized with a task still running queues the listener;
     * otherwise it queues the listener and starts InitTask.
     */
    public void addInitListener(ContentCallback.ThrowableCallback listener) {
        initLock.lock();

        if (initialized) {
            AppLog.log("already initialized");
            if (listener != null) {
                if ((initTask == null) || (initTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    listener.onInitDone();
                } else {
                    initListeners.add(listener);
                }
            }
        } else {
            AppLog.log("starting InitTask");

            if (listener != null) {
                initListeners.add(listener);
            }

            initialized = true;

            // After a failed init both initTask and initialized are reset, so this branch starts a
            // fresh task.
            if (initTask == null) {
                initTask = new InitTask();
                executeTask(initTask);
            }
        }

        initLock.unlock();
    }

    /**
     * Joins a running fetch or starts a new one; since the set is never emptied, earlier listeners
     * are notified again by later fetches.
     */
    public void addContentListener(ContentCallback.FeedCallback listener) {
        contentLock.lock();

        if (listener != null) {
            contentListeners.add(listener);
        }

        if (contentTask == null) {
            contentTask = new ContentListTask();
            executeTask(contentTask);
        }

        contentLock.unlock();
    }

    /**
     * Same pattern as addContentListener, for the app version check.
     */
    public void addVersionListener(ContentCallback.BooleanCallback listener) {
        versionLock.lock();

        if (listener != null) {
            versionListeners.add(listener);
        }

        if (versionTask == null) {
            versionTask = new VersionCheckTask();
            executeTask(versionTask);
        }

        versionLock.unlock();
    }

    /**
     * Registers only while an update is running and returns whether it did, so a caller can tell
     * there is nothing to follow.
     */
    public boolean addUpdateListener(ContentCallback.ErrorCallback listener) {
        boolean result = false;

        updateLock.lock();

        if (updateTask != null) {
            updateListeners.add(listener);
            result = true;
        }

        updateLock.unlock();

        return result;
    }

    /**
     * A second call while an update runs only adds the listener. Before the first start the app is
     * put in background state, the shutdown broadcast goes out and the database is closed, so
     * nothing holds the content that UpdateTask is about to copy and script.
     */
    public void startUpdate(ContentCallback.ErrorCallback listener, List<PackInfo> contents) {
        updateLock.lock();

        if (listener != null) {
            updateListeners.add(listener);
        }

        if (updateTask == null) {
            EyeGuideCFApp.getInstance().onAppBackground();
            EyeGuideCFApp.getInstance().getApplicationContext().sendBroadcast(new Intent("EYEGUIDECFACTIVITY_SHUTDOWN"));
            DatabaseManager.INSTANCE.close();

            updateTask = new UpdateTask(contents);
            executeTask(updateTask);
        }

        updateLock.unlock();
    }

    /**
     * A listener may be registered under any of the four kinds, so it is removed from every set,
     * each under its own lock.
     */
    public void removeListener(ContentCallback listener) {
        initLock.lock();
        initListeners.remove(listener);
        initLock.unlock();

        contentLock.lock();
        contentListeners.remove(listener);
        contentLock.unlock();

        versionLock.lock();
        versionListeners.remove(listener);
        versionLock.unlock();

        updateLock.lock();
        updateListeners.remove(listener);
        updateLock.unlock();
    }

    /**
     * From Honeycomb on every task kind shares the serial executor, so a version check queued
     * during init waits until init ends; on older platforms execute() uses a thread pool and tasks
     * may overlap.
     */
    protected final void executeTask(AsyncTask task, Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Example: installed pictures 3, bundled 5 unpacks the asset into pics/5, stores 5 and then
     * deletes pics/3. With the same version but a missing type directory, it unpacks again into
     * that version and deletes nothing. The version is stored only after the copy returns, so a
     * failed copy leaves the old number and the next init retries.
     */
    private void installContent(ContentType type, String assetName) throws IOException {
        long oldVer = getInstalledVersion(type);
        long newVer = getInitialVersion(type);

        if ((newVer > oldVer) || !getTypeDirectory(type).exists()) {
            // The press flag set here makes UpdateTask stage packs into directories suffixed with
            // "p".
            if (EyeGuideCFApp.getInstance().getStringPref("pressVersion", "false").equals("true")) {
                EyeGuideCFApp.getInstance().putStringPref("switchToPressVersion", "true");
            }

            File curFile = new File(getTypeDirectory(type), Long.toString(newVer));
            curFile.mkdirs();
            EyeGuideCFApp.getInstance().copyAssetZip(assetName, curFile);

            setInstalledVersion(type, newVer);

            if (oldVer != newVer) {
                StorageManager.INSTANCE.deleteDirectory(new File(getTypeDirectory(type), Long.toString(oldVer)));
            }
        }
    }

    private void installDatabase() throws IOException {
        DatabaseManager.INSTANCE.close(); // close possibly open database before switching to new version
        installContent(ContentType.DATABASE, "data");
    }

    /**
     * Rebuilds app state on the main thread after an init or an update, in either outcome. Configs
     * load first because readyFlag below is taken from isConfigLoaded; guide, cache and
     * appointment state is reset before the app returns to foreground state.
     */
    private void reloadApp() {
        EyeGuideCFApp.getInstance().loadConfigs();

        BaseActivity.touchLock();

        // the guide database connection is new: attach the favourites and downloads to it, as the
        // appointments below (the reminders read the favourites, also when no activity runs)
        SyncManager.getInstance().activate();
        DownloadDatabase.getInstance().open();

        // reset guide status
        resetGuideState();

        CTempCacheDatabase.getInstance().reset();
        AppointmentDatabase.getInstance().reset();

        EyeGuideCFApp.getInstance().onAppForeground();

        EyeGuideCFApp.getInstance().readyFlag = EyeGuideCFApp.getInstance().isConfigLoaded();
        EyeGuideCFApp.getInstance().initFeatureFlags();
    }


    /**
     * Creates a GeofenceRegistrar and connects it with the application context; nothing in this
     * class calls it.
     */
    public static void runMaintenance() {
        GeofenceRegistrar geofenceRegistrar = new GeofenceRegistrar();
        geofenceRegistrar.connect(EyeGuideCFApp.getInstance());
    }

    private void resetGuideState() {
        SyncManager.getInstance().reset();
    }

    private void installPictures() throws IOException {
        installContent(ContentType.PICTURES, "pics");
    }

    private void installWeb() throws IOException {
        installContent(ContentType.WEB, "web");
    }

    /**
     * Falls back to "en" until the database is ready.
     */
    public static String getContentLanguage () {
        return StorageManager.INSTANCE.isDatabaseReady() ?StorageManager.INSTANCE.getLanguageCode() : "en";
    }

    /**
     * Returns true when there are new versions of some initially installed
     * contents or a content directory is missing.
     * NOTE: this method should run in a background thread. It accesses the local storage.
     *
     * @return true when an update should be offered
     */
    public boolean needsUpdate() {
        // Same test as installContent, run over all kinds without installing anything. Example:
        // installed and bundled pictures both 4 but the pictures directory deleted still gives
        // true. UNDEFINED is skipped because it has no directory.
        ContentType type;

        for (ContentType value : ContentType.values()) {
            type = value;

            if (type == ContentType.UNDEFINED) continue;

            long oldVer = getInstalledVersion(type);
            long newVer = getInitialVersion(type);

            if ((newVer > oldVer) || !getTypeDirectory(type).exists()) {
                return true;
            }
        }

        return false;
    }
    /*
     * Send crash reports to server
     *
     * @param path from where reports are read
     */

    private void uploadPendingFiles(String uploadUrl, File path) throws IOException {
        // listFiles gives null when the path is missing or not a directory, so nothing is sent
        // then.
        File[] files = path.listFiles();

        if (files != null) {
            for (File file : files) {
                if (!file.getName().startsWith(".compactdisk_extended_attributes")) {

                    String txt = StorageManager.INSTANCE.readText(file);
                    // The URL template's $(NAME) is replaced with the URL-encoded file name, so
                    // "crash 1.txt" becomes "crash+1.txt".
                    String targetUrl = uploadUrl.replace("$(NAME)",
                            URLEncoder.encode(file.getName(), "UTF-8"));
                    StringBuffer response = new StringBuffer();

                    int result = HttpHelper.postBytes(
                            targetUrl,
                            txt.getBytes(),
                            "application/octet-stream",
                            response
                    );

                    // Only an HTTP 200 deletes the file, so a rejected upload is retried on the
                    // next call. An IOException from one file ends the loop and skips the rest.
                    if (result == 200) {
                        // remove if success
                        file.delete();
                    }
                }
            }
        }
    }

    public void sendCrashReports() {
        uploadCrashReports(null);
    }

    /**
     * A null url means the address is read from the crashreport_url entry of urlconfig.plist in
     * the data directory; every exception is swallowed, so the background tasks that call this
     * never fail because of it.
     */
    public void uploadCrashReports(String url) {
        try {

            if (url == null) {
                File urlConfig = StorageManager.INSTANCE.getDataFile("urlconfig.plist",
                        false, false);
                Config cfg = new Config();
                cfg.load(StorageManager.INSTANCE.readText(urlConfig), true);
                url = cfg.getString("crashreport_url");
            }

            if (url != null) {
                File path1 = StorageManager.INSTANCE.getInternalLogsDir();
                File path2 = StorageManager.INSTANCE.getExternalLogsDir();
                // An exception while sending the internal logs skips the external directory as
                // well.
                uploadPendingFiles(url, path1);
                uploadPendingFiles(url, path2);
            }

        } catch (Exception e) {
            // don't care, nothing that interesting
        }
    }

    /**
     * The next addInitListener then starts InitTask again.
     */
    public void clearInitialized() {
        initialized = false;
    }

    /**
     * For each pack it downloads the file, copies the installed version into a new version
     * directory, unpacks the pack over that copy and, for the database, runs its update scripts.
     * Installed versions are switched only in applyUpdate on the main thread after all packs
     * succeed; a failure deletes the new directories and downloads, so the old versions stay in
     * use.
     */
    private final class UpdateTask extends AsyncTask<Object, Integer, Object> {
        final List<PackInfo> contents;
        /**
         * Used only to time the database scripts for the log.
         */
        long startTime;
        /**
         * The pack in progress; notifyProgress passes it to every listener.
         */
        PackInfo currentItem;

        public UpdateTask(List<PackInfo> contents) {
            super();
            this.contents = contents;
            startTime = 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            notifyProgress(values);
        }

        private File downloadItem(final PackInfo item) throws Exception {
            // The download lands in the update directory under the pack's file name, where
            // applyUpdate and cleanupAfterFailure look for it.
            File localFile = new File(StorageManager.INSTANCE.getUpdateDir(), item.getFileName());

            PackManager.getInstance().downloadPackage(
                    item,
                    localFile,
                    new OperationCallback<Integer>() {

                        @Override
                        public void onOperationResult(Integer identifier, int state, int target) {
                            reportDownloadProgress(state, target);
                        }

                    }
            );

            return localFile;
        }

        /**
         * Publishes two values, target then state; notifyProgress treats two values as the
         * DOWNLOAD stage.
         */
        private void reportDownloadProgress(int state, int target) {
            updateLock.lock();
            for (ContentCallback listener : updateListeners) {
                if (listener.isCancelled()) {
                    publishProgress(target, state);
                }
            }
            updateLock.unlock();
        }

        /**
         * Publishes a single value, which notifyProgress treats as the UPDATE stage.
         */
        private void reportUpdateProgress(int state) {
            updateLock.lock();
            for (ContentCallback listener : updateListeners) {
                if (listener.isCancelled()) {
                    publishProgress(state);
                }
            }
            updateLock.unlock();
        }

        /**
         * Reads the flag that installContent sets when the press preference is on.
         */
        private boolean isPressVersion() {
            return EyeGuideCFApp.getInstance().getStringPref("switchToPressVersion", "false").equals("true");
        }

        /**
         * Example: installed database 12, pack version "13", press flag on copies data/12 to
         * data/13p. The unzip then writes the pack over this copy, so files the pack lacks keep
         * their copied contents.
         */
        private File stageItem(PackInfo item, ContentType type) throws IOException {
            File targetFile = new File(getTypeDirectory(type), item.getVersion() +
                    ((isPressVersion() ? "p" : "")));
            File sourceFile = new File(getTypeDirectory(type), Long.toString(getInstalledVersion(type)));

            StorageManager.INSTANCE.copyDirectory(sourceFile, targetFile, true);

            return targetFile;
        }

        /**
         * Breadth-first walk: the list is the queue, and index i keeps advancing while
         * subdirectories are appended. Each update.sql is imported into the eyec.bin beside it and
         * then deleted; an update.sql with no eyec.bin next to it stays.
         */
        private void applyUpdateScripts(File updateFile) {
            ArrayList<File> queue = new ArrayList<>();
            queue.add(updateFile);

            for (int i = 0; i < queue.size(); i++) {
                for (File current : queue.get(i).listFiles()) {
                    if (current.isDirectory()) {
                        queue.add(current);
                    } else if (current.getName().equals("update.sql")) {
                        File db = new File(queue.get(i), "eyec.bin");
                        if (db.exists()) {
                            DatabaseManager.INSTANCE.importSqlScript(db.getPath(), current.getPath());
                            current.delete();
                        }
                    }
                }
            }
        }

        /**
         * Runs on the main thread after all packs are staged.
         */
        private void applyUpdate(List<PackInfo> contents) {

            ArrayList<File> cleanupList = new ArrayList<>();
            boolean reloadPics = false;

            for (PackInfo item : contents) {
                ContentType type = parseContentType(item.getPackageName());
                // The old directory is recorded before setInstalledVersion below, so it names the
                // version being replaced; swapping the two steps would delete the new content.
                cleanupList.add(new File(getTypeDirectory(type),
                        Long.toString(getInstalledVersion(type))));
                cleanupList.add(new File(StorageManager.INSTANCE.getUpdateDir(),
                        item.getFileName()));

                setInstalledVersion(type, Long.parseLong(item.getVersion()));

                if (type == ContentType.PICTURES) reloadPics = true;
            }

            try {
                // cleanup temp data
                for (File target : cleanupList) {
                    if (target.isDirectory()) {
                        StorageManager.INSTANCE.clearDirectory(target, true);
                    } else {
                        target.delete();
                    }
                }
            } catch (Exception e) {
                AppLog.error(UpdateTask.class, new Exception("Failed to clean up updates artifacts", e));
            }

            // The flag is still true inside the loop because it is cleared only afterwards.
            // Example: data/13p is renamed to data/13, the version just stored.
            if (isPressVersion()) {
                // move the press variant directories to their plain version names

                for (PackInfo item : contents) {
                    ContentType type = parseContentType(item.getPackageName());

                    File sourceFile = new File(getTypeDirectory(type), item.getVersion() + (isPressVersion() ? "p" : ""));
                    File targetFile = new File(getTypeDirectory(type), item.getVersion());

                    sourceFile.renameTo(targetFile);
                }

                EyeGuideCFApp.getInstance().putStringPref("switchToPressVersion", "false");
            }

            // Evicting the image cache keeps bitmaps loaded from the old pictures version from
            // being shown.
            if (reloadPics) EyeGuideCFApp.getInstance().getImageCache().evictAll();
        }

        /**
         * Runs before any version preference has changed, so deleting the new version directories
         * and downloads leaves the old content in place.
         */
        private void cleanupAfterFailure(List<PackInfo> contents) {

            ArrayList<File> cleanupList = new ArrayList<>();

            for (PackInfo item : contents) {
                ContentType type = parseContentType(item.getPackageName());
                cleanupList.add(new File(getTypeDirectory(type), item.getVersion()));
                cleanupList.add(new File(StorageManager.INSTANCE.getUpdateDir(), item.getFileName()));
            }

            try {
                // cleanup temp data
                for (File target : cleanupList) {
                    if (target.isDirectory()) {
                        StorageManager.INSTANCE.clearDirectory(target, true);
                    } else {
                        target.delete();
                    }
                }
            } catch (Exception e) {
                AppLog.error(UpdateTask.class, new Exception("Failed to clean up updates artifacts", e));
            }
        }

        /**
         * Runs on the main thread through onProgressUpdate. Two values give DOWNLOAD with state[0]
         * and state[1]; one value gives UPDATE with 0 and state[0].
         */
        protected void notifyProgress(Integer... state) {

            updateLock.lock();
            Iterator<ContentCallback.ErrorCallback> iter = updateListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.ErrorCallback listener = iter.next();

                if (state.length > 1) {
                    listener.onProgress(
                            currentItem,
                            ContentCallback.UpdateStage.DOWNLOAD,
                            state[0],
                            state[1]
                    );
                } else {
                    listener.onProgress(
                            currentItem,
                            ContentCallback.UpdateStage.UPDATE,
                            0,
                            state[0]
                    );
                }
            }
            updateLock.unlock();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                for (PackInfo item : contents) {
                    ContentType type = parseContentType(item.getPackageName());

                    if (type == ContentType.UNDEFINED) {
                        continue;
                    }

                    currentItem = item;
                    File localFile = downloadItem(item);

                    // Signals the switch from downloading to unpacking for the current pack.
                    reportUpdateProgress(0);

                    File updateFile = stageItem(item, type);

                    StorageManager.INSTANCE.unzip(new FileInputStream(localFile), updateFile);

                    if (type == ContentType.DATABASE) {
                        startTime = System.currentTimeMillis();
                        applyUpdateScripts(updateFile);
                        // Whole seconds, so 2500 ms logs "2".
                        String duration = Long.toString((System.currentTimeMillis() - startTime) / 1000);

                        AppLog.info(UpdateTask.class, "Update end, duration: " + duration);

                    }
                }

                return contents;
            } catch (Exception e) {
                String reason = e.toString();
                AppLog.info(UpdateTask.class, "Update failed: " + reason);

                try {
                    cleanupAfterFailure(contents);
                } catch (Exception ce) {
                    AppLog.error(UpdateTask.class, e);
                }
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                // update failed, call reloadApp() to put app in ready state again
                try {
                    reloadApp();
                } catch (Exception ignored) {
                    AppLog.error(ContentManager.class, ignored);
                }
                notifyFailed((Exception) result);
            } else {
                applyUpdate((List<PackInfo>) result);
                try {
                    reloadApp();
                } catch (Exception ignored) {
                    AppLog.error(ContentManager.class, ignored);
                    notifyFailed(ignored);
                    return;
                }
                notifySucceeded();
            }
        }

        /**
         * Clears updateTask so isUpdateRunning turns false and the next startUpdate starts a new
         * task.
         */
        private void notifyFailed(Exception error) {
            updateTask = null;
            updateLock.lock();

            for (ContentCallback.ErrorCallback listener : updateListeners) {
                listener.onError(error);
            }

            updateLock.unlock();
        }

        private void notifySucceeded() {
            updateTask = null;
            updateLock.lock();

            for (ContentCallback.ErrorCallback listener : updateListeners) {
                listener.onUpdateDone();
            }

            updateLock.unlock();
        }
    }

    /**
     * Uploads pending crash reports, then fetches the pack list. An exception goes to onFeedError;
     * a non-empty list gives the first pack's text plus the whole list; an empty or null list
     * gives "" and null.
     */
    private final class ContentListTask extends AsyncTask<Object, Integer, Object> {
        public ContentListTask() {
        }


        @Override
        protected Object doInBackground(Object... params) {
            try {
                sendCrashReports();

                return PackManager.getInstance().fetchPackages();
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            if ((result != null) && (result instanceof Exception)) {
                notifyContentFailed((Exception) result);
            } else {
                List<PackInfo> contents = (List<PackInfo>) result;
                if ((contents != null) && (contents.size() > 0)) {
                    notifyContentLoaded(contents.get(0).getText(), contents);
                } else {
                    notifyContentLoaded("", null);
                }
            }

        }

        /**
         * Clearing contentTask lets the next addContentListener start a new fetch.
         */
        private void notifyContentLoaded(String text, List<PackInfo> contents) {
            contentLock.lock();
            contentTask = null;
            Iterator<ContentCallback.FeedCallback> iter = contentListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.FeedCallback listener = iter.next();
                listener.onFeedLoaded(text, contents);
            }
            contentLock.unlock();
        }

        private void notifyContentFailed(Exception error) {
            contentLock.lock();
            contentTask = null;
            Iterator<ContentCallback.FeedCallback> iter = contentListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.FeedCallback listener = iter.next();
                listener.onFeedError(error);
            }
            contentLock.unlock();
        }
    }

    /**
     * values() has four entries, so totalSteps is 3 content kinds plus 2 = 5, and stepSize is 100
     * / 5 = 20. The six advanceProgress calls in doInBackground publish 0, 20, 40, 60, 80 and 100.
     */
    private final class InitTask extends AsyncTask<Object, Integer, Object> {
        private final int totalSteps = (ContentType.values().length - 1) + 2;
        private final int stepSize = 100 / totalSteps;
        ContentCallback.UpdateStage phase = ContentCallback.UpdateStage.INIT;

        public InitTask() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            notifyInitProgress(values);
        }

        /**
         * When the base directory is empty, for example after storage was wiped, all versions drop
         * to 0 so installContent treats every bundled version as newer.
         */
        void resetVersions() {

            if (!StorageManager.INSTANCE.hasBaseDirContent()) {
                setInstalledVersion(ContentType.DATABASE, 0L);
                setInstalledVersion(ContentType.PICTURES, 0L);
                setInstalledVersion(ContentType.WEB, 0L);
            }
        }

        /**
         * Publishes the current position and returns the next one.
         */
        int advanceProgress(int cpos) {
            publishInitProgress(cpos);
            return cpos + stepSize;
        }

        private void publishInitProgress(int currentPos) {
            initLock.lock();
            for (ContentCallback.ThrowableCallback listener : initListeners) {
                if (listener.isCancelled()) {
                    publishProgress(currentPos);
                }
            }
            initLock.unlock();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                AppLog.log("InitTask::doInBackground");

                int cpos = 0;

                // handle version upgrades
                cpos = advanceProgress(cpos);
                resetVersions();
                ensureNoMediaFile();
                cpos = advanceProgress(cpos);
                installDatabase();
                cpos = advanceProgress(cpos);
                installPictures();
                cpos = advanceProgress(cpos);
                installWeb();
                cpos = advanceProgress(cpos);
                // upload crash reports
                sendCrashReports();
                cpos = advanceProgress(cpos);

                AppLog.log("InitTask::doInBackground done");
                return null;
            } catch (Exception e) {
                if (!AppLog.isDiskFullError(e)) {
                    try {
                        AppLog.error(InitTask.class, e);
                        uploadCrashReports(GuideUriBuilder.packUrl("getDumps.php?name=$(NAME)startup_"));
                    } catch (Exception ce) {
                        // we tried, that's all we can do 
                    }
                }

                return e;
            }
        }

        /**
         * Listeners stay registered, and addInitListener answers later callers directly since
         * initialized stays true.
         */
        private void notifyInitDone() {
            initLock.lock();
            initTask = null;
            Iterator<ContentCallback.ThrowableCallback> iter = initListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.ThrowableCallback listener = iter.next();
                listener.onInitDone();
            }
            initLock.unlock();
        }

        /**
         * Resetting initialized lets the next addInitListener retry the whole init.
         */
        private void notifyInitFailed(Throwable error) {
            initLock.lock();
            initTask = null;
            initialized = false;
            Iterator<ContentCallback.ThrowableCallback> iter = initListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.ThrowableCallback listener = iter.next();
                listener.onThrowable(error);
            }
            initLock.unlock();
        }

        protected void notifyInitProgress(Integer... params) {
            initLock.lock();
            for (ContentCallback.ThrowableCallback throwableCallback : initListeners) {
                // Listeners get the step count (5) and the published position, for example 5 and
                // 40.
                throwableCallback.onProgress(null, ContentCallback.UpdateStage.INIT, totalSteps, params[0]);
            }
            initLock.unlock();
        }

        @Override
        protected void onPostExecute(Object result) {
            if ((result != null) && (result instanceof Exception)) {
                notifyInitFailed((Exception) result);
            } else {
                try {
                    reloadApp();
                } catch (Throwable e) {
                    if (!AppLog.isDiskFullError(e) && !AppLog.isNativeLibraryError(e)) {
                        AppLog.error(ContentManager.class, e);
                    }

                    notifyInitFailed(e);

                    return;
                }
                notifyInitDone();
            }
        }
    }

    /**
     * Sends the app name and versionCode to the server, which answers with the latest versionCode
     * as one number. Example: "42\n" against installed 40 gives true.
     */
    private final class VersionCheckTask extends AsyncTask<Object, Integer, Object> {
        public VersionCheckTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            StringBuffer out = new StringBuffer();

            try {
                sendCrashReports();

                PackageManager pm = EyeGuideCFApp.getInstance().getPackageManager();
                String pname = EyeGuideCFApp.getInstance().getApplicationContext().getPackageName();
                PackageInfo pInfo = pm.getPackageInfo(pname, 0);

                FetchResult fetchResult = HttpHelper.fetchText(
                        GuideUriBuilder.packUrl("getAndroidAppVersion.php?name=$(APP_NAME)&appversion=$(VER)")
                                .replace("$(APP_NAME)", EyeGuideCFApp.getInstance().appNameWithPrefix)
                                .replace("$(VER)", Integer.toString(pInfo.versionCode)),
                        out,
                        false
                );

                if (fetchResult.getStatusCode() == 200) {
                    String result = out.toString();

                    if (fetchResult.hasError()) {
                        return null;
                    } else {
                        result = result.replace("\n", "");
                        int lastVC = Integer.parseInt(result);

                        return lastVC > pInfo.versionCode;
                    }
                }

                // A non-200 status, or a fetch that reports an error, gives null, which
                // onPostExecute reports as false.
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        /**
         * null and Boolean go to onResult, null counting as false; an exception, for example from
         * a non-numeric answer, goes to handlePreloadFailure.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (((result == null) || (result instanceof Boolean))) {
                notifyVersionResult((result != null) && ((Boolean) result).booleanValue());
            } else if (result instanceof Exception) {
                notifyVersionFailed((Exception) result);
            }
        }

        /**
         * Clears versionTask so the next addVersionListener starts a fresh check.
         */
        private void notifyVersionFailed(Exception error) {
            versionTask = null;
            versionLock.lock();
            Iterator<ContentCallback.BooleanCallback> iter = versionListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.BooleanCallback listener = iter.next();
                listener.handlePreloadFailure(error);
            }
            versionLock.unlock();
        }

        private void notifyVersionResult(boolean newer) {
            versionTask = null;
            versionLock.lock();
            Iterator<ContentCallback.BooleanCallback> iter = versionListeners.iterator();
            while (iter.hasNext()) {
                ContentCallback.BooleanCallback listener = iter.next();
                listener.onResult(newer);
            }
            versionLock.unlock();
        }
    }
}
