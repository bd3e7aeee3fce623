/*
 * Picks ad images (banners, splash screens, interstitials, nag screens and popups) from ad storage
 * to suit the current display, and rotates through them. Banner keys hold several '|'-separated
 * parts: showBanner resolves one file per part through width candidates and findAdFile, then hands
 * the files to the attached BannerView with a start index remembered per key. Full-screen images
 * go through findBestFile, which matches the screen aspect ratio instead. A handler timer sets
 * nagReady after a delay, and advanceNag moves to the next numbered nag file and starts the timer
 * again. attachBannerView must run before showBanner or currentPart.
 */
package de.teldatix.android.eyeguidecf.content;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.views.BannerView;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AdManager {

    /**
     * Receives the label of the banner part shown when the view was tapped, and the matching URL,
     * which is null when showBanner got no URL key.
     */
    public interface AdClickListener {
        public void onBannerClicked(String tag, String url);
    }

    /**
     * Snapshot of the banner last passed to showBanner: name is the full '|'-separated key, labels
     * are its parts and urls the parts of the URL key, so the BannerView index selects an entry in
     * each array.
     */
    private final class BannerState {
        public final String name;
        public final String[] labels;
        public final String[] urls;
        public final String destination;

        public BannerState(String name,
                           String[] labels,
                           String[] urls,
                           String destination) {
            this.name = name;
            this.labels = labels;
            this.urls = urls;
            this.destination = destination;
        }
    }

    private static AdManager instance = null;

    /**
     * Must stay in ascending order, because buildWidthCandidates scans them from the end to find
     * the largest width not above the screen width.
     */
    private static final int[] portraitWidths  = new int[] { 480, 640, 720      };
    private static final int[] landscapeWidths = new int[] { 1024               };

    /**
     * Width and height pairs whose aspect ratios findBestFile compares with the screen, for
     * example 720/1280 = 0.5625 and 1024/768 ≈ 1.333.
     */
    private static final int[][] screenSizes = new int[][] {
            { 720, 1280 },
            { 640, 960  },
            { 480, 800  },
            { 1024, 768 },
    };

    private Handler handler;

    /**
     * nagIndex numbers the current nag file, nagInterval is in milliseconds, and nagReady turns
     * true once the timer task has run.
     */
    private int nagIndex;
    private long nagInterval;
    private boolean nagReady;

    /**
     * interstitialIndex points into the interstitialList config array and wraps at
     * interstitialCount.
     */
    private int interstitialIndex;
    private int interstitialCount;

    /**
     * While this time lies in the future, getInterstitialName returns null. Null means no wait is
     * active.
     */
    private Date splashExpiry;

    private final Runnable nagReadyTask = new Runnable() {
        @Override
        public void run() {
            nagReady = true;
        }
    };

    private AdClickListener clickListener;
    /**
     * bannerIndexes keeps the last shown index per banner key, so showBanner can resume there.
     * selectedIndexes is used only by pickBannerPart, so the two rotations do not affect each
     * other.
     */
    private final HashMap<String, Integer> bannerIndexes;
    private final HashMap<String, Integer> selectedIndexes;

    private BannerView bannerView;
    private BannerState currentBanner;

    private AdManager() {

        initNagTimers();
        initInterstitials();

        clickListener = null;
        bannerIndexes    = new HashMap<String, Integer>();
        selectedIndexes  = new HashMap<String, Integer>();
        bannerView = null;
        currentBanner = null;
    }

    /**
     * Config values are read in seconds and stored in milliseconds, with defaults of 180 s and 300
     * s. The same defaults apply when reading or converting fails. The timer runs only when a
     * first nag file (nag_0000_) exists. Otherwise handler stays null.
     */
    private void initNagTimers() {

        nagIndex   = 0;
        nagReady   = false;

        long startInterval;

        try {
            startInterval = TimeUnit.SECONDS.toMillis(
                    AppUtils.toLong(
                            EyeGuideCFApp.getInstance().getConfig().getOrDefault("nagScreenDelay", 180L)));
            this.nagInterval = TimeUnit.SECONDS.toMillis(
                    AppUtils.toLong(
                            EyeGuideCFApp.getInstance().getConfig().getOrDefault("nagScreenInterval", 300L)));
        }
        catch (Exception e) {
            AppLog.logError(e);
            startInterval  = TimeUnit.SECONDS.toMillis(180L);
            this.nagInterval = TimeUnit.SECONDS.toMillis(300L);
        }

        if (nagFile(nagIndex) != null) {
            // Handler() binds to the looper of the thread that first calls getInstance, so
            // nagReadyTask later runs on that thread.
            handler = new Handler();
            handler.postDelayed(nagReadyTask, startInterval);
        }
        else {
            handler = null;
        }
    }

    /**
     * Only the length of the configured list is stored here. getInterstitialName reads the list
     * again on each call and indexes it with interstitialIndex.
     */
    private void initInterstitials() {

        String[] interstitialPaths = EyeGuideCFApp.getInstance().getUiCustomConfig()
                .getStringArray("interstitialList", new String[] { });

        if (interstitialPaths != null && interstitialPaths.length > 0) {
            this.interstitialCount = interstitialPaths.length;
            // Starts at a random entry.
            this.interstitialIndex = AppUtils.randomInRange(0, interstitialCount - 1);
        }
        else {
            this.interstitialCount = 0;
            this.interstitialIndex = 0;
        }

        splashExpiry = null;
    }

    private Context getContext() {
        return EyeGuideCFApp.getInstance().getApplicationContext();
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    private Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    /**
     * Tries the widths in the given order. For each width it looks for files whose lower-cased
     * name starts with prefix plus that width, and a GIF match beats any other extension. Among
     * several matches of one kind, the last one listed wins. Returns null when storage gives no
     * list or no width matches.
     */
    private File findAdFile(int[] sortedWidths, String prefix) {

        File[] probFiles = StorageManager.INSTANCE.listAdFiles(prefix);
        if (probFiles == null) {
            AppLog.log(AdManager.class, "probFiles is null " + prefix);
            return null;
        }
        for (int width : sortedWidths) {
            File hitPng = null;
            File hitGif = null;
            for (File probFile : probFiles) {
                String probFileName = probFile.getName().toLowerCase();
                if (probFileName.startsWith(prefix.toLowerCase() + Integer.toString(width))) {
                    String extension = StorageManager.INSTANCE.getExtension(probFile);
                    if (extension.toLowerCase().equals("gif")) {
                        hitGif = probFile;
                    } else {
                        hitPng = probFile;
                    }
                }
            }
            if (hitGif != null) {
                return hitGif;
            }
            if (hitPng != null) {
                return hitPng;
            }
        }
        AppLog.log(AdManager.class, "ad file not found " + prefix);
        return null;
    }

    /**
     * Orders widths by preference: the screen width first, then the listed widths at or below it
     * from largest to smallest, then the larger ones in ascending order. Example: {480, 640, 720}
     * with width 600 gives [600, 480, 640, 720]. With width 640 it gives [640, 640, 480, 720], and
     * the repeated first entry is dropped to leave [640, 480, 720]. Widths under 320 throw.
     */
    private int[] buildWidthCandidates(int[] sortedWidths, int currentWidth) {
        if (currentWidth < 320) {
            throw new RuntimeException("Base width can't be less than ldpi");
        }
        int bestIndex;
        for (bestIndex = sortedWidths.length - 1;
             bestIndex >= 0 && currentWidth < sortedWidths[bestIndex];
             --bestIndex) { }
        // Always one slot longer than sortedWidths, so it has room for the screen width in front
        // of every listed width.
        int[] result = new int[sortedWidths.length + 1];
        result[0] = currentWidth;
        int j = 1;
        for (int i = bestIndex; i >= 0; --i, ++j) {
            result[j] = sortedWidths[i];
        }
        for (int i = bestIndex + 1; i < sortedWidths.length; ++i, ++j) {
            result[j] = sortedWidths[i];
        }
        if (result[0] == result[1]) {
            return copyRange(result, 1, result.length);
        }
        else {
            return result;
        }
    }

    private int[] copyRange(int[] source, int from, int to) {
        // Arrays.copyOfRange exists only from API level 9, so older devices copy element by
        // element.
        if (Build.VERSION.SDK_INT >= 9) {
            return Arrays.copyOfRange(source, from, to);
        }
        else {
            int[] r = new int[to - from];
            for (int i = from; i < to; ++i) {
                r[i - from] = source[i];
            }
            return r;
        }
    }

    /**
     * Created lazily on the first call and reused afterwards. The constructor also starts the nag
     * timer.
     */
    public static AdManager getInstance() {
        if (AdManager.instance == null) {
            AdManager.instance = new AdManager();
        }

        return AdManager.instance;
    }

    /**
     * Zero-pads to four ASCII digits, for example 3 becomes "0003_". Locale.US keeps the digits
     * Latin on any device locale.
     */
    private String formatIndexKey(Integer i) {
        return String.format(Locale.US, "%04d", i) + "_";
    }

    private String withSuffix(String name) {
        return name + "_";
    }

    /**
     * Landscape devices only know the 1024 width. For each '|' part it looks up
     * "banner_<part>_<width>", so the returned array matches the key's parts position by position
     * and holds null where no file was found.
     */
    private File[] findBannerFiles(String key) {

        int[] widths;
        Configuration configuration = getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widths = landscapeWidths;
        } else {
            widths = portraitWidths;
        }
        DisplayMetrics dm = getDisplayMetrics();
        int[] sortedWidths = buildWidthCandidates(widths, dm.widthPixels);
        String[] banners = key.split("\\|");
        File[] apps = new File[banners.length];
        for (int i = 0; i < banners.length; ++i) {
            apps[i] = findAdFile(sortedWidths, "banner_" + withSuffix(banners[i]));
        }
        return apps;
    }

    /**
     * Replaces any earlier view and listener. Resetting currentBanner makes the next showBanner
     * load images even when the key has not changed.
     */
    public void attachBannerView(BannerView bannerView, final AdClickListener clickListener) {
        this.bannerView = bannerView;
        this.clickListener = clickListener;
        this.bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (currentBanner == null)
                    return;
                // The view's current index selects the label and URL, so both arrays must line up
                // with the images passed to setImages.
                int index = AdManager.this.bannerView.getCurrentIndex();
                try
                {
                    AnalyticsTracker.getInstance().trackBannerClick(currentBanner.labels[index], currentBanner.destination);
                }
                catch (Exception e)
                {
                    AppLog.logError(e);
                }
                if (AdManager.this.clickListener != null)
                {
                    AdManager.this.clickListener.onBannerClicked(
                            currentBanner.labels[index],
                            currentBanner.urls != null ? currentBanner.urls[index] : null);
                }
            }
        });
        currentBanner = null;
    }

    // Picks the next part of a '|'-separated key, rotating on each call
    public String pickBannerPart(String key) {
        // Example: for "a|b|c" the first call picks a random part, and later calls go to the next
        // part, wrapping from c to a.
        Integer index = selectedIndexes.get(key);
        String[] parts = key.split("\\|");
        index = nextIndex(index, parts.length, true);
        selectedIndexes.put(key, index);
        return parts[index];
    }

    private Integer indexFor(String key, int count, boolean advance) {
        return nextIndex(bannerIndexes.get(key), count, advance);
    }

    /**
     * Without a stored index it picks a random start in 0..count-1, or 0 when count is 0 or 1. A
     * stored index is moved on only when advance is true, for example 2 with count 3 becomes 0.
     */
    private Integer nextIndex(Integer index, int count, boolean advance) {
        if (index != null) {
            if (advance) {
                index = index + 1 < count ? index + 1 : 0;
            }
        }
        else {
            if (count > 1) {
                index = AppUtils.randomInRange(0, count - 1);
            }
            else {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Tracking errors are logged and ignored. When the same key is already visible, nothing
     * changes. Otherwise the outgoing banner's position is saved under its name, so showing that
     * key again resumes there, or moves one step on when advance is true.
     */
    public void showBanner(String bannerKey, String urlKey, String destKey, boolean disableFilters, boolean advance) {
        if (bannerView == null) {
            throw new RuntimeException("Attach banner view before using");
        }
        try
        {
            AnalyticsTracker.getInstance().trackBannerView(bannerKey, destKey);
        }
        catch (Exception e)
        {
            AppLog.logError(e);
        }
        if (currentBanner != null) {
            if (currentBanner.name.equals(bannerKey)) {
                if (bannerView.getVisibility() == View.VISIBLE) {
                    // already showing
                    return; // nothing to do
                }
            }
            bannerIndexes.put(currentBanner.name, bannerView.getCurrentIndex());
        }
        File[] files = findBannerFiles(bannerKey);
        String[] banners = bannerKey.split("\\|");
        String[] labels = null;
        if (urlKey != null) {
            labels = urlKey.split("\\|");
        }
        currentBanner = new BannerState(bannerKey, banners, labels, destKey);
        Integer index = indexFor(bannerKey, files.length, advance);
        // When setImages reports false, the view is hidden instead of shown.
        if (bannerView.setImages(files, index)) {
            bannerView.setAnimationDisabled(disableFilters);
            if (bannerView.getVisibility() != View.VISIBLE) {
                bannerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (bannerView.getVisibility() != View.GONE) {
                bannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A key with several parts returns the part the banner view is showing, so it needs an
     * attached view. A single-part key comes back unchanged.
     */
    public String currentPart(String name) {
        String[] parts = name.split("\\|");
        if (parts.length > 1) {
            return parts[bannerView.getCurrentIndex()];
        }
        return name;
    }

    public File splashFile(String name) {
        return findBestFile("splash_" + withSuffix(name));
    }

    // Key for interstitial image name
    public String getInterstitialName() {
        // get interstitial only if
        // - we have at least one interstitial
        // - the splash expiry is unset or has passed
        if ((interstitialCount > 0) &&
                (splashExpiry == null || splashExpiry.before(new Date()))) {
            String[] interstitials = EyeGuideCFApp.getInstance().getUiCustomConfig()
                    .getStringArray("interstitialList", new String[]{});
            // The index is checked only against interstitialCount, which was set from the length
            // of the same config list at startup.
            return interstitials[interstitialIndex];
        }
        else {
            return null;
        }
    }

    public String getInterstitialDestination() {
        if (interstitialCount > 0) {
            String[] interstitialDest = EyeGuideCFApp.getInstance().getUiCustomConfig()
                    .getStringArray("interstitialDestinations", new String[] { });
            // A destination is returned only when the destinations list has exactly as many
            // entries as the interstitial list, which keeps the two lists paired by index.
            if (interstitialDest != null && interstitialDest.length == interstitialCount) {
                return interstitialDest[interstitialIndex];
            }
        }

        return null;
    }

    public File interstitialFile(String name) {
        return findBestFile("interstitial_" + withSuffix(name));
    }

    /**
     * Looks for names starting with "nag_" plus the four-digit index, for example "nag_0002_".
     */
    public File nagFile(Integer index) {
        return findBestFile("nag_" + formatIndexKey(index));
    }

    public File getDefaultFile() {
        return nagFile(nagIndex);
    }

    /**
     * Same prefix string that nagFile searches with, for example "nag_0000_".
     */
    public String getDefaultDestination() {
        return "nag_" + formatIndexKey(nagIndex);
    }

    /**
     * Prefers a popup for the content language, such as "popup_de_", and falls back to the generic
     * "popup_" prefix.
     */
    public File popupFile() {
        File popupFile = findBestFile(
                "popup_" + ContentManager.getContentLanguage() + "_");

        if (popupFile == null) {
            popupFile = findBestFile("popup_");
        }

        return popupFile;
    }

    /**
     * Among the screenSizes entries that have a file named with the prefix plus that width, it
     * keeps the one whose width/height ratio is closest to the display's. Example: a 1080×1920
     * portrait screen has ratio 0.5625 and selects the 720 file. A 1280×800 landscape screen (1.6)
     * prefers the 1024 file. On a tie, the earlier entry stays. Only the first file found for each
     * width counts.
     */
    public File findBestFile(String baseName) {

        DisplayMetrics dm = getDisplayMetrics();
        File[] files = StorageManager.INSTANCE.listAdFiles(baseName);
        if (files == null) {
            AppLog.log(AdManager.class, "probFiles is null " + baseName);
            return null;
        }

        File bestFile = null;
        float realRatio = (float) dm.widthPixels / dm.heightPixels;
        float bestRatio = 0;
        for (int i = 0; i < screenSizes.length; ++i) {
            File pngFile = null;
            float ratio = (float) screenSizes[i][0] / screenSizes[i][1];
            for (File f : files) {
                String probFileName = f.getName().toLowerCase();
                if (probFileName.startsWith(baseName.toLowerCase() + Integer.toString(screenSizes[i][0]))) {
                    pngFile = f;
                    break;
                }
            }
            if (pngFile != null) {
                if (bestFile == null || Math.abs(ratio - realRatio) < Math.abs(bestRatio - realRatio)) {
                    bestFile = pngFile;
                    bestRatio = ratio;
                }
            }
        }
        if (bestFile == null) {
            AppLog.log(AdManager.class, "ad file not found " + baseName);
        }
        return bestFile;
    }

    public boolean isNagReady() {
        return nagReady;
    }

    /**
     * Example: with nag_0000_ and nag_0001_ present, advancing from 1 finds no nag_0002_ and wraps
     * to 0. The ready flag is cleared and set again after nagInterval.
     */
    public void advanceNag() {
        ++nagIndex;
        nagReady = false;
        File file = nagFile(nagIndex);
        if (file == null || !file.exists()) {
            // reset nag index
            nagIndex = 0;
        }

        handler.postDelayed(nagReadyTask, nagInterval);
    }

    /**
     * Wraps to 0 at the end of the list, also when the list is empty. A positive
     * splashScreenInterval, given in seconds, sets the time that getInterstitialName must wait
     * for. For example, 600 holds back the next interstitial for ten minutes.
     */
    public void advanceInterstitial() {

        ++interstitialIndex;
        if (interstitialIndex >= interstitialCount) {
            interstitialIndex = 0;
        }

        Integer splashInterval = EyeGuideCFApp.getInstance().getConfig()
                .getInt("splashScreenInterval", -1);
        if (splashInterval > 0) {
            splashExpiry = new Date();
            splashExpiry.setTime(splashExpiry.getTime() +
                    TimeUnit.SECONDS.toMillis(splashInterval));
        }
    }
}
