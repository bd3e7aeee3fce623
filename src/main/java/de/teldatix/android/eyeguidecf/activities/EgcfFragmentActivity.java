/*
 * Runs the guide's main screen: one or two fragment panes (a list on the left and, in the dual
 * layout, a detail on the right), a configurable tab bar, toolbars, a banner and an optional side
 * drawer. Navigation requests arrive as URIs from tabs, banners, intents, back presses and
 * fragments. handleUri sends some of them to other apps or services and passes the rest to
 * showDescriptors. showDescriptors picks or builds fragments, swaps them into the panes and
 * records a NavigationState on the history stack. That stack is shared state, also read by back
 * handling, configuration changes, saved-state restore and the kiosk idle timeout.
 * setupLayoutForOrientation must run before any navigation, because it fills the controller map,
 * tab names and toolbars those paths use.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.beacon.BeaconScanner;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.data.model.ItemKey;
import de.teldatix.android.eyeguidecf.data.model.MenuItem2;
import de.teldatix.android.eyeguidecf.data.model.MenuItem2.MenuType;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.fragment.FullscreenFragment;
import de.teldatix.android.eyeguidecf.fragment.HandshakeFragment;
import de.teldatix.android.eyeguidecf.fragment.ImageFragment;
import de.teldatix.android.eyeguidecf.fragment.IntroFragment;
import de.teldatix.android.eyeguidecf.fragment.MapFragment;
import de.teldatix.android.eyeguidecf.fragment.NoteEditFragment;
import de.teldatix.android.eyeguidecf.fragment.PlainWebFragment;
import de.teldatix.android.eyeguidecf.fragment.WebFragment;
import de.teldatix.android.eyeguidecf.exhibitor.dialog.FavouriteSyncDialogFragment;
import de.teldatix.android.eyeguidecf.matchmaking.person.MatchmakingFragment;
import de.teldatix.android.eyeguidecf.matchmaking.person.ProfileEditFragment;
import de.teldatix.android.eyeguidecf.guide2015.manager.AuthTokenClient;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.DisplayHelper;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.NavigationState;
import de.teldatix.android.eyeguidecf.util.PageRequest;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.util.WifiConnector;
import de.teldatix.android.eyeguidecf.views.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Acts as dialog host for its fragments through DialogRequester and receives ad banner clicks. Tab
 * indicator clicks come in through its own onClick.
 */
public class EgcfFragmentActivity extends BaseActivity implements
        View.OnClickListener, AdManager.AdClickListener, BaseFragment.DialogRequester {
    protected FragmentManager fragmentManager;
    /**
     * True only when setupLayoutForOrientation chose the two-pane layout, which needs a screen
     * diagonal above 6.5 inches in landscape.
     */
    private boolean dualPane;
    /**
     * Newest entry on top. Each entry holds one page request, or two for a left/right pair, plus
     * the tab it belongs to. It is capped at maxHistorySize and saved under "egcf-history".
     */
    private Stack<NavigationState> history;
    /**
     * Item whose banner is shown; set and cleared through setPendingItem and clearPendingItem.
     */
    private ItemKey pendingState;
    private Toolbar leftToolbar;
    private Toolbar rightToolbar;

    private final boolean historyEnabled = true;
    /**
     * Idle timer that sends the screen back to the start page when it runs out. It is created once
     * and then only cancelled and restarted.
     */
    private CountDownTimer kioskTimer;
    /**
     * Second-stage timer started when the idle timer ends; when it runs out an ad splash is shown.
     * resetKioskTimer sets it back to null.
     */
    private CountDownTimer kioskAdTimer;

    /**
     * Fragment that owns the currently open dialog; createDialog builds dialogs from it first.
     */
    BaseFragment dialogRequester;
    /**
     * Display rotation constant recorded at startup and on configuration changes, which initTabs
     * reads to size the tabs. It stays -1 until initUi runs.
     */
    private int rotation = -1;

    @Override
    public void requestDialog(BaseFragment requester, int id, Bundle args) {
        // Only one fragment can own the dialog, so the previous owner's dialog is closed before
        // the new one is shown.
        if (dialogRequester != null) {
            releaseDialog(dialogRequester);
        }
        dialogRequester = requester;
        AppLog.log("showCustomDialog " + id);
        // createDialog asks dialogRequester for the dialog, so the requester has to be recorded
        // before this call.
        this.showDialog(id, args);
    }

    @Override
    public void releaseDialog(BaseFragment requester) {
        // close dialog
        if (requester == dialogRequester) {
            // Closes only when the caller owns the dialog. Other callers just log, so a stale
            // fragment cannot close a newer fragment's dialog.
            closeDialog();
            dialogRequester = null;
        } else if (dialogRequester == null) {
            AppLog.log("dialog requester is null");
        } else {
            AppLog.log("dialog requester is " + requester.getClass().getSimpleName());
        }
    }

    /** Closes the open dialog, whichever fragment asked for it. */
    @Override
    public void hideProgress() {
        closeDialog();
        dialogRequester = null;
    }

    // for kiosk timeout
    private boolean showingKioskAd;

    /**
     * Called from onResume and after a config URI is applied. Does nothing unless the
     * "kioskTimeout" preference, in seconds, is positive. If the ad stage already exists, only
     * that stage is restarted, so coming back resumes the wait for the ad instead of starting
     * over.
     */
    private void startKioskTimer() {
        // Cleared on every start, including the resume after the ad splash, so user input resets
        // the timers again from then on.
        showingKioskAd = false;
        long kioskTimeout = EyeGuideCFApp.getInstance().getLongPref("kioskTimeout", -1L);
        if (kioskTimeout > 0) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer.start();
                AppLog.log("Restarted kiosk ad timer");
                return;
            }
            if (kioskTimer != null) {
                kioskTimer.cancel();
            } else {
                // The interval equals the full duration, so onTick does no counting and only
                // onFinish matters. Example: a kioskTimeout of 120 gives 120000 ms, and the start
                // page returns after two idle minutes.
                kioskTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(kioskTimeout),
                        TimeUnit.SECONDS.toMillis(kioskTimeout)) {
                    @Override
                    public void onFinish() {
                        // A history of exactly one entry is left as it is. Otherwise the stack is
                        // emptied and handleUri fills it again with one default entry.
                        if (history.size() != 1) {
                            history.removeAllElements();
                            handleUri(getDefaultUri());
                        }

                        // The ad stage needs both a positive "kioskAdTimeout" (45 seconds when
                        // unset) and a non-empty "kioskAdSpec"; without them the idle timer just
                        // ends.
                        long kioskAdTimeout = EyeGuideCFApp.getInstance().getLongPref("kioskAdTimeout", 45L);
                        final String kioskAdSpec = EyeGuideCFApp.getInstance().getRawString("kioskAdSpec");
                        if (kioskAdTimeout > 0 && !TextUtils.isEmpty(kioskAdSpec)) {
                            kioskAdTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(kioskAdTimeout),
                                    TimeUnit.SECONDS.toMillis(kioskAdTimeout)) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    // Set before the splash starts, so onUserInteraction stops
                                    // resetting the timers until startKioskTimer runs again on
                                    // resume.
                                    showingKioskAd = true;
                                    IntentFactory.startSplashActivity(kioskAdSpec,
                                            AdManager.getInstance().pickBannerPart(kioskAdSpec), EgcfFragmentActivity.this);
                                }
                            };
                            kioskAdTimer.start();
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };
            }
            kioskTimer.start();
            AppLog.log("Started kiosk timer with timeout " + kioskTimeout);
        }
    }

    /**
     * Called from onPause so no kiosk timer fires while the activity is in the background;
     * startKioskTimer starts them again on resume.
     */
    private void stopKioskTimers() {
        if (kioskTimer != null) {
            kioskTimer.cancel();
        }
        if (kioskAdTimer != null) {
            kioskAdTimer.cancel();
        }
    }

    /**
     * Runs on every user interaction. It drops the ad stage completely and restarts the idle
     * countdown from its full length. Without an idle timer nothing happens.
     */
    private void resetKioskTimer() {
        if (kioskTimer != null) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer = null;
            }
            kioskTimer.cancel();
            kioskTimer.start();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // While the kiosk ad splash is up, user input does not restart the idle timer.
        if (!showingKioskAd) {
            resetKioskTimer();
        }
    }

    @Override
    public boolean isDualPane() {
        return this.dualPane;
    }

    /**
     * Once the stack holds this many entries, the oldest is dropped before a new one is pushed.
     */
    private final int maxHistorySize = 30;
    /**
     * Fragments currently shown in the left and right panes. In the single-pane layout only the
     * left pane is used, and it may show a detail page.
     */
    protected Fragment leftFragment;
    protected Fragment rightFragment;
    /**
     * Maps each configured tab type to its first menu item. initTabs fills it, and it supplies tab
     * URLs, titles and the default start page.
     */
    private HashMap<MenuType, MenuItem2> controllerMap;
    /**
     * Set when returning from a splash or interstitial. It suppresses the banner rotation in
     * onRestart and changes how setPendingItem behaves. Each completed showDescriptors call clears
     * it.
     */
    private boolean resultPending;
    /**
     * Link handed back by the interstitial activity, opened on the next resume.
     */
    private String pendingLink;
    /**
     * The first back press on the last history entry sets this and shows a hint; a second press
     * finishes the activity. Any navigation clears it.
     */
    private boolean exitPending = false;

    private boolean cameraAvailable;
    /**
     * Set by onActivityResult and consumed by showInterstitialOrPendingLink on the following
     * resume.
     */
    private boolean returnedFromActivity;

    private TabHost tabHost;
    /**
     * Type names of the tabs actually added, in tab order; used to check whether a tab type is
     * configured at all.
     */
    private ArrayList<String> tabNames;
    private int tabCount;
    private TabWidget tabWidget;

    /**
     * True from a configuration change until the showDescriptors call that rebuilds the panes.
     * During that call the history is neither compared nor changed.
     */
    private boolean configurationChanging = false;
    BannerView bannerView;
    /**
     * Adapter and position handed over by openWithAdapter for the page being opened; handleUri
     * clears them.
     */
    ListAdapter pendingAdapter;
    int pendingAdapterPosition;

    @Override
    public void setDialogTitle(BaseFragment requester, String title) {
        // Sets the title on whichever pane hosts the requesting fragment; a fragment in neither
        // pane changes nothing.
        if (leftFragment != null && leftToolbar != null && requester.equals(leftFragment)) {
            leftToolbar.setTitle(title);
        }
        if (rightFragment != null && rightToolbar != null && requester.equals(rightFragment)) {
            rightToolbar.setTitle(title);
        }
    }

    @Override
    protected void onResume() {
        AppLog.log("onResume");
        super.onResume();
        // When the app config is not loaded, restart=true sends the user to StartActivity and this
        // activity finishes, so the rest is skipped.
        if (redirectIfNotReady(null, true)) {
            return;
        }

        // Menus are rebuilt on every resume so each fragment can refresh its toolbar items.
        if (leftFragment != null && leftToolbar != null && leftFragment instanceof BaseFragment) {
            ((BaseFragment) leftFragment).onCreateMenu(leftToolbar.getMenu());
        }

        if (rightFragment != null && rightToolbar != null && rightFragment instanceof BaseFragment) {
            ((BaseFragment) rightFragment).onCreateMenu(rightToolbar.getMenu());
        }

        // Beacon scanning switches to foreground mode here and back to background mode in onPause.
        BeaconScanner.setBackground(false);

        startKioskTimer();
        showInterstitialOrPendingLink();
    }

    /**
     * On a normal resume an interstitial is started when one is configured. When the resume
     * follows another activity, the interstitial is skipped and any link it returned is opened
     * instead, so an interstitial does not start again right after closing.
     */
    protected void showInterstitialOrPendingLink() {
        if (!returnedFromActivity) {
            if (!TextUtils.isEmpty(AdManager.getInstance().getInterstitialName())) {
                IntentFactory.startInterstitialActivity(this);
            }
        } else {
            returnedFromActivity = false;
            if (!TextUtils.isEmpty(pendingLink)) {
                handleUri(Uri.parse(pendingLink));
                pendingLink = null;
            }
        }
    }

    @Override
    protected void onPause() {
        stopKioskTimers();
        super.onPause();
        BeaconScanner.setBackground(true);
    }

    /**
     * Returns the toolbar menu of the pane that hosts the fragment. Returns null when the fragment
     * is in neither pane or that pane has no toolbar.
     */
    public Menu getMenuFor(BaseFragment fragment) {
        Menu menu = null;
        if (fragment.equals(leftFragment)) {
            if (leftToolbar != null) {
                menu = leftToolbar.getMenu();
            }
        } else if (fragment.equals(rightFragment)) {
            if (rightToolbar != null) {
                menu = rightToolbar.getMenu();
            }
        }
        return menu;
    }

    @Override
    protected void onDialogShown() {
        // Both panes are told when an ad dialog opens; onDialogDismissed below tells them when it
        // closes.
        if (leftFragment != null && leftFragment instanceof BaseFragment) {
            ((BaseFragment) leftFragment).onAdDialogShow();
        }
        if (rightFragment != null && rightFragment instanceof BaseFragment) {
            ((BaseFragment) rightFragment).onAdDialogShow();
        }
    }

    @Override
    protected void onDialogDismissed() {
        if (leftFragment != null && leftFragment instanceof BaseFragment) {
            ((BaseFragment) leftFragment).onAdDialogClose();
        }
        if (rightFragment != null && rightFragment instanceof BaseFragment) {
            ((BaseFragment) rightFragment).onAdDialogClose();
        }
    }

    @Override
    protected Dialog createDialog(int id) {
        // A registered requester always decides, even when it returns null. Without one, the left
        // fragment is asked first and the right fragment only if the left returns null.
        Dialog dialog = null;
        if (dialogRequester != null) {
            return dialogRequester.onCreateDialog(id);
        } else {
            AppLog.log("WARNING: dialogRequester null, custom dialogs must be opened using " +
                    "dialogRequester (ID = " + id + ")");
        }
        if (leftFragment != null && leftFragment instanceof BaseFragment) {
            dialog = ((BaseFragment) leftFragment).onCreateDialog(id);
        }
        if (dialog == null && rightFragment != null && rightFragment instanceof BaseFragment) {
            dialog = ((BaseFragment) rightFragment).onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Copies the live fragments' state and toolbar titles into the top history entry, so a later
     * rebuild or save keeps them.
     */
    private void syncHistoryTitles() {
        if (!history.isEmpty()) {
            Stack<PageRequest> descriptors = history.peek().getHistory();
            PageRequest leftDescriptor = null;
            PageRequest rightDescriptor = null;
            // With two requests in single pane, the detail page replaced the list in the left
            // pane, so the top request belongs to the left fragment. In dual pane the top request
            // is the right pane and the one below it is the left.
            if (descriptors.size() == 2) {
                if (!isDualPane()) {
                    leftDescriptor = descriptors.peek();
                } else {
                    rightDescriptor = descriptors.peek();
                    leftDescriptor = descriptors.elementAt(descriptors.size() - 2);
                }
            } else {
                leftDescriptor = descriptors.peek();
            }
            if (leftDescriptor != null && leftFragment != null) {
                leftDescriptor.saveState(leftFragment);
                if (leftToolbar.getTitle() != null) {
                    leftDescriptor.setLabel(leftToolbar.getTitle().toString());
                }
            }
            if (rightDescriptor != null && rightFragment != null) {
                rightDescriptor.saveState(rightFragment);
                if (rightToolbar.getTitle() != null) {
                    rightDescriptor.setLabel(rightToolbar.getTitle().toString());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (history != null) {
            syncHistoryTitles();
            outState.putParcelableArray("egcf-history", history.toArray(new NavigationState[history.size()]));
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (leftFragment != null && leftFragment instanceof BaseFragment) {
            ((BaseFragment) leftFragment).onPrepareDialog(id, dialog);
        }
        if (rightFragment != null && rightFragment instanceof BaseFragment) {
            ((BaseFragment) rightFragment).onPrepareDialog(id, dialog);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Forwards only the data URI of the given intent to StartActivity, then finishes this activity
     * so it is built again after the config has loaded.
     */
    protected void launchStartActivity(Intent intent) {
        Intent startIntent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), StartActivity.class);
        if (intent != null) {
            startIntent.setData(intent.getData());
        }
        startActivity(startIntent);
        finish();
        AppLog.log("calling start activity");
    }

    /**
     * Returns true whenever the app config is not loaded, telling the caller to stop. It redirects
     * to StartActivity when restart is set or the intent is a VIEW link; otherwise it waits for
     * onNewIntent to deliver an intent again.
     */
    protected boolean redirectIfNotReady(Intent intent, boolean restart) {
        if (!EyeGuideCFApp.getInstance().isConfigLoaded()) {
            if (restart || (intent != null
                    && intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_VIEW))) {
                launchStartActivity(intent);
            } else {
                AppLog.log("wait onNewIntent");
            }
            return true;
        }
        return false;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        AppLog.log("initializeUI");

        if (redirectIfNotReady(getIntent(), false)) {
            AppLog.log("callingStartActivity");
            return;
        }

        // The shutdown receiver is registered on the application context, and only when the app
        // has no listener yet, so later creations of this activity do not register it again.
        if (EyeGuideCFApp.getInstance().getFragmentListener() == null) {
            // register shutdown listener
            shutdownFilter.addAction("EYEGUIDECFACTIVITY_SHUTDOWN");
            ShutdownReceiver r = new ShutdownReceiver(this);
            getApplicationContext().registerReceiver(r, shutdownFilter);

            EyeGuideCFApp.getInstance().setFragmentListener(r);
        }

        boolean handled = false;
        // A restored non-empty history marks the start as handled, so handleStartIntent re-shows
        // the last entry instead of loading the start page.
        if (savedInstanceState != null) {
            // recreate history from bundle
            Parcelable[] states = savedInstanceState.getParcelableArray("egcf-history");
            history = new Stack<NavigationState>();
            for (Parcelable state : states) {
                history.push((NavigationState) state);
            }
            handled = !history.isEmpty();
        }

        if (history == null) {
            // init history if nothing was restored
            history = new Stack<NavigationState>();
        }

        // When this is false, initTabs leaves out the QR scanner tab.
        cameraAvailable = IntentFactory.hasCamera(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Stored before setupLayoutForOrientation, because initTabs uses it to size the tabs.
        rotation = display.getRotation();
        AppLog.log("getRotation " + display.getRotation());

        resultPending = false;
        fragmentManager = getSupportFragmentManager();
        // Builds the layout, tabs and controller map that handleStartIntent needs to resolve URIs
        // and find the start page.
        setupLayoutForOrientation(getResources().getConfiguration().orientation);
        handleStartIntent(getIntent(), handled);
    }

    @Override
    public void openWithAdapter(Uri uri, ListAdapter adapter, int pos) {
        final boolean adapterWasSet = pendingAdapter != null;
        pendingAdapter = adapter;
        pendingAdapterPosition = pos;
        showUris(uri, null);
        // Paging from one adapter item to the next keeps a single history entry. Example: history
        // [A, B], where B came from an adapter; opening C gives [A, B, C], and this step turns it
        // into [A, C].
        if (adapterWasSet) {
            // replace the previous history entry with the new one
            NavigationState state = history.pop();
            history.pop();
            history.push(state);
        }
    }

    @Override
    public int getPendingPosition() {
        return pendingAdapterPosition;
    }

    @Override
    public ListAdapter getPendingAdapter() {
        return pendingAdapter;
    }

    /**
     * A position of -1 marks that no adapter page is pending.
     */
    private void clearPendingAdapter() {
        pendingAdapter = null;
        pendingAdapterPosition = -1;
    }

    @Override
    public void handleUri(Uri uri) {
        // Any URI opened through here ends adapter paging.
        clearPendingAdapter();

        String scheme = uri.getScheme();
        // Web links leave the app when the internal browser is disabled, and PDF paths always
        // leave it. Other web links fall through to the host checks below and usually end in
        // showUris.
        if (GuideUriBuilder.isHttpScheme(scheme) && (!EyeGuideCFApp.getInstance().isInternalBrowserEnabled()
                || uri.getPath().toLowerCase().endsWith(".pdf"))) {
            // external browser
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(linkIntent);
        } else if (GuideUriBuilder.isAppLink(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostBrowser)) {
            // The target URL travels in the "url" query parameter and is opened outside the app.
            String href = uri.getQueryParameter("url");
            uri = Uri.parse(href);
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(linkIntent);
        } else if (GuideUriBuilder.isAppLink(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostWifi)) {
            // The path without its leading slash, the password after the first colon of the user
            // info and the "login" parameter go to WifiConnector. Example: user info "a:b:c" is
            // split with a limit of two, giving the password "b:c"; user info without a colon
            // gives no password.
            String path = uri.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String pass = null;
            String userInfo = uri.getUserInfo();
            if (userInfo != null) {
                String[] parts = userInfo.split(":", 2);
                if (parts.length == 2) {
                    pass = parts[1];
                }
            }
            String login = uri.getQueryParameter("login");
            BaseFragment f = null;
            // The right pane's fragment is handed to WifiConnector when it is a BaseFragment,
            // otherwise the left one; it may stay null.
            if (rightFragment instanceof BaseFragment) {
                f = (BaseFragment) rightFragment;
            } else if (leftFragment instanceof BaseFragment) {
                f = (BaseFragment) leftFragment;
            }
            WifiConnector.connect(path, pass, login, f);
        } else if (GuideUriBuilder.isAppLink(scheme)
                && uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostWebdata)
                && uri.getPath().toLowerCase().endsWith(".pdf")) {
            try {
                String path = uri.getPath();
                // The URI path is resolved below the local web directory. The PDF opens only when
                // a pane holds a BaseFragment, and any exception shows a toast instead.
                File root = StorageManager.INSTANCE.getWebDir(false);
                File file = new File(root, path);
                BaseFragment f = null;
                if (rightFragment instanceof BaseFragment) {
                    f = (BaseFragment) rightFragment;
                } else if (leftFragment instanceof BaseFragment) {
                    f = (BaseFragment) leftFragment;
                }
                if (f != null) {
                    IntentFactory.openPdf(f, file);
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_opening_pdf),
                        Toast.LENGTH_LONG).show();
                AppLog.logError(EgcfFragmentActivity.class, e);
            }
        } else if (uri.getHost() == null) {
            // URIs without a host cannot be routed by host, so they are only logged.
            AppLog.warn("ignoring uri: " + uri.toString());
        } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostSwitchtab)) {
            // parse controllerType
            String controllerType = uri.getQueryParameter("controllerType");
            // Switching tab means loading that tab's configured URL through this method again.
            MenuType type = parseControllerType(controllerType);
            MenuItem2 item = controllerMap.get(type);
            handleUri(item.getUrl());
        } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostCatStart)) {
            // go to start page
            handleUri(getDefaultUri());
        } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostFavoritesSync)) {
            // check sync config
            String syncUrl = "";
            if (!TextUtils.isEmpty(syncUrl)) {
                AuthTokenClient authTokenClient = AuthTokenClient.getInstance();
                final String title = uri.getQueryParameter("title");
                handleUri(GuideUriBuilder.urlTitleUri(
                        authTokenClient.createService(AuthTokenClient.getSyncConfig()).getAuthorizationUrl(), title));
            } else {
                FavouriteSyncDialogFragment.newInstance().show(fragmentManager, "show");
            }
        } else {
            // Any other URI goes to the left side; showDescriptors may still move it to the right
            // pane.
            showUris(uri, null);
        }
    }

    /**
     * Wraps both URIs in page requests, without a history override or tab type. The right request
     * is created even when its URI is null.
     */
    public void showUris(Uri leftUri, Uri rightUri) {
        showDescriptors(new PageRequest(leftUri, null), new PageRequest(rightUri, null), null, null);
    }

    /**
     * Central navigation step. skipHistory is the entry being left when going back; it replaces
     * the history top for the no-change check. historyType forces the tab to highlight and store,
     * and null lets it be derived from the URIs.
     */
    public void showDescriptors(PageRequest left, PageRequest right, NavigationState skipHistory,
                                MenuType historyType) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        Uri leftUri = left != null ? left.getUri() : null;
        Uri rightUri = right != null ? right.getUri() : null;
        AppLog.log("setViewForDescriptor: " + (leftUri != null ? leftUri : "-") + ", " + (rightUri != null ? rightUri : "-"));

        // Any navigation cancels the pending exit confirmation of handleBack.
        exitPending = false;

        // check if we already have the correct fragment
        Stack<PageRequest> lastCommand = null;
        // During a configuration change the layout was rebuilt empty, so the comparison with
        // history is skipped and the fragments are recreated.
        if (skipHistory != null) {
            lastCommand = skipHistory.getHistory();
        } else if (!history.isEmpty() && !configurationChanging) {
            lastCommand = history.peek().getHistory();
        }
        PageRequest lastLeft = null, lastRight = null;
        if (lastCommand != null) {
            // One request is a left page only. With two, the top is the right page and the one
            // below it the left.
            if (lastCommand.size() == 1) {
                lastLeft = lastCommand.peek();
            } else {
                lastRight = lastCommand.peek();
                lastLeft = lastCommand.elementAt(lastCommand.size() - 2);
            }
            // Nothing changes when the left URI matches the last left and the right URI matches
            // the last right, or both are absent.
            if (leftUri.equals(lastLeft.getUri())
                    && ((rightUri == null && lastRight == null)
                    || (rightUri != null && lastRight != null && rightUri.equals(lastRight.getUri())))) {
                return;
            }
        }

        Fragment fragment = null;
        // A hall URI for the hall already shown updates the existing map fragment in place instead
        // of creating a new one.
        if (EyeGuideCFApp.getInstance().uriHostHall.equals(left.getUri().getHost())
                && leftFragment != null && leftFragment.getClass().equals(MapFragment.class)
                && ((MapFragment) leftFragment).matchesCurrentHall(left.getUri())) {
            ((MapFragment) leftFragment).updateFromUri(left.getUri());
            fragment = leftFragment;
        }

        if (fragment == null) {
            fragment = UriFragmentRouter.createFragment(left);
        }
        Fragment rightF = null;
        if (rightUri != null) {
            rightF = UriFragmentRouter.createIndexFragment(right);
        } else {
            // Without an explicit right URI, a left URI that maps to an index fragment is shown on
            // the right as well. If that URI gives no left fragment at all, it moves to the right
            // completely and leftUri becomes null.
            rightF = UriFragmentRouter.createIndexFragment(left);
            if (rightF != null) {
                if (fragment == null) { // if no left fragment, use left as right
                    right = left;
                    rightUri = leftUri;
                    leftUri = null;
                } else {
                    right = left;
                    rightUri = leftUri;
                }
            }
        }

        // No fragment could be made. A non-app link that some installed activity can handle is
        // started there; in both branches the history stays unchanged.
        if (fragment == null && rightF == null) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, leftUri);
            // only hand non-app links to other activities
            if (!GuideUriBuilder.isAppLink(leftUri.getScheme()) &&
                    linkIntent.resolveActivity(getPackageManager()) != null) {
                AppLog.log("starting intent for uri: " + leftUri);
                this.startActivity(linkIntent);
            } else {
                AppLog.warn("undefined state");
            }
            return;
        }

        if (dualPane) {
            // Dual pane always has a right fragment, with an ImageFragment as placeholder.
            if (rightF == null) {
                rightF = new ImageFragment();
            }
            // The right pane is replaced when its URI changed or the new fragment is the
            // placeholder. The outgoing fragment's state and title are saved into the last right
            // request first.
            if (rightF != null
                    && ((!GuideUriBuilder.sameUri(rightUri, lastRight != null ? lastRight.getUri() : null))
                    || (rightF instanceof ImageFragment))) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (this.rightFragment != null) {
                    if (lastRight != null) {
                        lastRight.saveState(this.rightFragment);
                        if (rightToolbar.getTitle() != null) {
                            lastRight.setLabel(rightToolbar.getTitle().toString());
                        }
                    }
                    ft.remove(this.rightFragment).add(R.id.right_layout, rightF);
                    AppLog.log("add right fragment with remove: " + rightF.getClass());
                } else {
                    ft.add(R.id.right_layout, rightF);
                    AppLog.log("add right fragment: " + rightF.getClass());
                }
                if (right != null) {
                    if (!TextUtils.isEmpty(right.getLabel())) {
                        rightToolbar.setTitle(right.getLabel());
                    }
                } else {
                    rightToolbar.setTitle(null);
                }
                this.rightFragment = rightF;
                ft.commit();

                bindToolbarMenu(rightToolbar, rightFragment, rightMenuListener);
            }
        } else {
            // Single pane shows the index fragment in the left pane in place of the list, and the
            // right request becomes the left one for titles.
            if (rightF != null) {
                left = right;
                fragment = rightF;
            }
        }

        // After a rotation into dual pane with only a detail page, the left list is rebuilt from
        // the first request of the top history entry.
        if (configurationChanging && dualPane && fragment == null && !history.isEmpty()) {
            // after a configuration change, reload the left page from history
            fragment = UriFragmentRouter.createFragment(history.peek().getHistory().firstElement());
        }

        // The left pane is replaced when the fragment is a new object and either its URI changed
        // or the layout is single pane; in dual pane the same list stays when only the detail
        // changes.
        if (fragment != null && !fragment.equals(this.leftFragment)
                && (!GuideUriBuilder.sameUri(leftUri, lastLeft != null ? lastLeft.getUri() : null) || !dualPane)) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (this.leftFragment != null) {
                PageRequest oldRequest = lastLeft;
                // In single pane with a two-request last state, the left pane was showing the
                // detail, so its state belongs to the right request.
                if (!dualPane && lastRight != null) {
                    oldRequest = lastRight;
                }
                if (oldRequest != null) {
                    oldRequest.saveState(leftFragment);
                    if (leftToolbar.getTitle() != null) {
                        oldRequest.setLabel(leftToolbar.getTitle().toString());
                    }
                }
                ft.remove(this.leftFragment).add(R.id.left_layout, fragment);
                AppLog.log("add left fragment with remove: " + fragment.getClass());
            } else {
                ft.add(R.id.left_layout, fragment);
                AppLog.log("add left fragment: " + fragment.getClass());
            }
            if (left != null && !TextUtils.isEmpty(left.getLabel())) {
                leftToolbar.setTitle(left.getLabel());
            }

            // leftFragment still points to the outgoing fragment here. Leaving the intro page for
            // the first time after it was shown clears the history, so back cannot return to the
            // intro.
            if ((this.leftFragment instanceof IntroFragment) && AppSettings.isIntroShown() && !AppSettings.isIntroDone()) {
                // reset history once intro is shown
                history.removeAllElements();
                AppSettings.setIntroDone();
            }

            this.leftFragment = fragment;
            ft.commit();

            bindToolbarMenu(leftToolbar, leftFragment, leftMenuListener);
        }

        // The history entry needs a left URI. When the page moved to the right or no left fragment
        // was made, the first URI of the top history entry is used, or the start page when history
        // is empty.
        if (leftUri == null || fragment == null) {
            if (history.isEmpty()) {
                leftUri = getDefaultUri();
            } else {
                leftUri = history.peek().getHistory().firstElement().getUri();
            }
        }

        // The tab comes from the left URI, then the right. If that tab is not configured, it comes
        // from the current history entry, or with empty history from the start controller, ending
        // at CATALOG.
        if (historyType == null) {
            historyType = tabTypeForUri(leftUri);
            if (historyType == null) {
                historyType = tabTypeForUri(rightUri);
            }
            // if the calling tab is not part of the config, revert to default
            if (historyType == null || !tabNames.contains(historyType.name())) {
                if (history.size() > 0) {
                    historyType = history.peek().getMode();
                } else {
                    try {
                        String controllerType = getStartController();
                        historyType = controllerMap.get(parseControllerType(controllerType)).getType();
                    } catch (Exception e) {
                        AppLog.log(e);
                        historyType = MenuType.CATALOG;
                    }
                    // fall back to catalog
                    if (historyType == null || !tabNames.contains(historyType.name())) {
                        historyType = MenuType.CATALOG;
                    }
                }
            }
        }

        highlightTab(historyType);
        if (!configurationChanging) {
            Stack<PageRequest> descriptors = new Stack<PageRequest>();
            // An app link with a "callback" parameter is not recorded; instead the current top
            // entry is removed.
            if ((leftUri.getQueryParameter("callback") != null && GuideUriBuilder.isAppLink(leftUri.getScheme()))
                    || (rightUri != null && rightUri.getQueryParameter("callback") != null
                    && GuideUriBuilder.isAppLink(rightUri.getScheme()))) {
                // don't add to history
                if (!history.isEmpty()) {
                    history.pop();
                }
            } else {
                descriptors.push(new PageRequest(leftUri, null));
                if (rightUri != null) {
                    descriptors.push(new PageRequest(rightUri, null));
                }
                // An entry equal to the current top is not pushed a second time.
                if (history.isEmpty() || !descriptors.equals(history.peek().getHistory())) {
                    // handshake: remove auth refresh screen from history
                    if (history.size() > 1
                            && (rightF instanceof HandshakeFragment || rightF instanceof MatchmakingFragment)
                            && rightUri != null && rightUri.getQueryParameter("url") != null) {
                        // keep matchmaking profile edit screen always
                        if (!(rightF instanceof ProfileEditFragment)) {
                            // A handshake or matchmaking page on the right with a "url" parameter
                            // removes the current top entry instead of adding its own, when the
                            // history holds more than one entry.
                            history.pop();
                        }
                    } else {
                        NavigationState state = new NavigationState(historyType, descriptors);
                        // With maxHistorySize 30, pushing a 31st entry first drops the oldest one
                        // at the bottom.
                        if (history.size() == maxHistorySize) {
                            history.removeElementAt(0);
                        }
                        history.push(state);
                    }
                }
            }
        }

        // These read the fragments just set. updateSystemUi must follow updateOrientationAndTabs,
        // because it checks the tab bar visibility set there.
        updateRightLayout(leftUri, rightUri);
        updateOrientationAndTabs();
        updateLeftTitleVisibility();
        updateSystemUi();

        // Reset after the rebuild so the next navigation compares against history and records
        // again.
        configurationChanging = false;
        resultPending = false;
    }

    /**
     * Uses full-screen immersive mode for full-screen fragments and for a map whose tab bar is
     * hidden; every other page clears it.
     */
    private void updateSystemUi() {
        if (leftFragment instanceof FullscreenFragment
                || (leftFragment instanceof MapFragment && tabWidget.getVisibility() == View.GONE)) {
            // fullscreen

            //Set the fullscreen flag
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            //This flags must be changed to make the immersive mode work
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //This flags must be changed to make immersive mode that don't hide the nav & status bar back
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void updateLeftTitleVisibility() {
        if (leftFragment instanceof FullscreenFragment) {
            findViewById(R.id.left_title_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.left_title_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rotation is allowed when either shown fragment supports it; AppSettings decides that per
     * fragment.
     */
    private void updateOrientationAndTabs() {
        boolean rotationNotEnabled = true;
        if ((leftFragment != null && AppSettings.isRotationApplicable(leftFragment))
                || (rightFragment != null && AppSettings.isRotationApplicable(rightFragment))) {
            rotationNotEnabled = false;
        }
        // small screens stay in portrait unless a shown fragment supports rotation
        if (!DisplayHelper.isLargeScreen() && rotationNotEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppLog.log("setOrientation portrait");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            AppLog.log("setOrientation sensor");
        }

        // The tab bar hides for a rotatable page in landscape on a small screen, and for note
        // editing or full screen. Otherwise it shows only once the intro has been shown and not on
        // the intro page itself.
        if ((!DisplayHelper.isLargeScreen()
                && !rotationNotEnabled
                && DisplayHelper.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                || leftFragment instanceof NoteEditFragment
                || leftFragment instanceof FullscreenFragment) {
            tabWidget.setVisibility(View.GONE);
        } else if (!(leftFragment instanceof IntroFragment) && AppSettings.isIntroShown()) {
            tabWidget.setVisibility(View.VISIBLE);
        } else {
            tabWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards left toolbar menu clicks to the current left fragment, and rightMenuListener below
     * does the same for the right; with no fragment the click is not handled.
     */
    private final Toolbar.OnMenuItemClickListener leftMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return leftFragment != null && ((BaseFragment) leftFragment).onOptionsItemSelected(item);
        }
    };
    private final Toolbar.OnMenuItemClickListener rightMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return rightFragment != null && ((BaseFragment) rightFragment).onOptionsItemSelected(item);
        }
    };

    /**
     * Clears the toolbar menu and inflates the resource id the fragment returns from getLayoutId
     * when it is positive, so other fragments leave the toolbar empty. The listener is set either
     * way.
     */
    private void bindToolbarMenu(Toolbar toolbar, Fragment fragment, Toolbar.OnMenuItemClickListener listener) {
        if (toolbar != null) {
            toolbar.getMenu().clear();
            if (fragment != null && fragment instanceof BaseFragment) {
                int resId = ((BaseFragment) fragment).getLayoutId();
                if (resId > 0) {
                    toolbar.inflateMenu(resId);
                }
            }
            toolbar.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Maps app-link URIs to the tab they belong to: by the favourites hosts, by the page file
     * name, or for hall URIs by the showcfinder flag. Example: a path ending in highlights.html
     * gives HIGHLIGHTS, and a hall URI with showcfinder=1 gives WCFINDER. Any other URI gives
     * null.
     */
    private MenuType tabTypeForUri(Uri uri) {
        if (uri != null && GuideUriBuilder.isAppLink(uri.getScheme())) {
            String host = uri.getHost();
            if (host.equals(EyeGuideCFApp.getInstance().uriHostFavorites)
                    || host.equals(EyeGuideCFApp.getInstance().uriHostFavCalendar)) {
                return MenuType.HTML_FAVORITES;
            }
            if (uri.getLastPathSegment() != null) {
                if (uri.getLastPathSegment().equals("ihome.html")) {
                    // uriHostCatalog with lastPathSegment "ihome.html"
                    return MenuType.CATALOG;
                } else if (uri.getLastPathSegment().equals("highlights.html")) {
                    return MenuType.HIGHLIGHTS;
                } else if (uri.getLastPathSegment().equals("favorites.html")) {
                    return MenuType.HTML_FAVORITES;
                } else if (uri.getLastPathSegment().equals("index.html")) {
                    return MenuType.INFO;
                } else if (uri.getLastPathSegment().equals("matchmaking.html")) {
                    return MenuType.MATCHMAKING;
                } else if (uri.getLastPathSegment().equals("quicklinks.html")) {
                    return MenuType.QUICKLINKS;
                } else if (uri.getLastPathSegment().equals("events.html")) {
                    return MenuType.EVENTS;
                }
            } else {
                if (uri.getHost().equals(EyeGuideCFApp.getInstance().uriHostHall)) {
                    if (uri.getQueryParameter("showcfinder") != null
                            && uri.getQueryParameter("showcfinder").equals("1")) {
                        return MenuType.WCFINDER;
                    } else {
                        return MenuType.MAP;
                    }
                } else {
                    uri.getLastPathSegment();
                }
            }
        }
        return null;
    }

    /**
     * Tints every tab icon: the selected type's icon gets the tab bar colour and the others white.
     * A type without a configured tab is only logged.
     */
    private void highlightTab(MenuType historyType) {
        if (historyType != null && !TextUtils.isEmpty(historyType.toString())
                && tabNames.contains(historyType.name())) {
            for (int i = 0; i < tabWidget.getTabCount(); i++) {
                View tab = tabWidget.getChildAt(i);
                ImageView icon = (ImageView) tab.findViewById(R.id.tab_indicator_icon);
                Drawable background = null;
                if (icon != null) {
                    background = icon.getDrawable();
                }
                if (background != null) {
                    // Tab tags are the MenuType set in createTabSpec, matched here by name
                    // ignoring case.
                    if (tab.getTag().toString().equalsIgnoreCase(historyType.toString())) {
                        background.setColorFilter(null);
                        background.setColorFilter(getResources().getColor(R.color.tabbar_color),
                                PorterDuff.Mode.SRC_IN);
                    } else {
                        background.setColorFilter(null);
                        background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                    background.invalidateSelf();
                }
            }
        } else {
            try {
                AppLog.log("invalid tab: " + historyType);
            } catch (Exception e) {
                // ignore - only logging
            }
        }
    }

    /**
     * Only set when the side menu is enabled; showDescriptors checks it for null before closing
     * the drawer.
     */
    DrawerLayout drawerLayout;

    /**
     * Only layouts with a right container are affected. With both URIs and a calendar, favourites
     * calendar or hall on the left, the right side gets weight 1. Any other case where either URI
     * has one of those hosts, dbscan or notes hides it. Everything else gets weight 2.
     */
    private void updateRightLayout(Uri leftUri, Uri rightUri) {
        LinearLayout rightLayoutContainer = (LinearLayout) findViewById(R.id.right_layout_container);
        if (rightLayoutContainer != null) {
            if (leftUri != null && rightUri != null
                    && (leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostFavCalendar)
                    || leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostCalendar)
                    || leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostHall))) {
                ViewGroup.LayoutParams lp = rightLayoutContainer.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).weight = 1.0f;
                }
                findViewById(R.id.right_layout_container).setVisibility(View.VISIBLE);
            } else if ((leftUri != null && leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostHall)) ||
                    (rightUri != null && rightUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostHall)) ||
                    (leftUri != null && leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostDbscan)) ||
                    (rightUri != null && rightUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostDbscan))||
                    (leftUri != null && leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostFavCalendar))||
                    (rightUri != null && rightUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostFavCalendar))||
                    (leftUri != null && leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostCalendar))||
                    (rightUri != null && rightUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostCalendar))||
                    (leftUri != null && leftUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostNotes))||
                    (rightUri != null && rightUri.getHost().equals(EyeGuideCFApp.getInstance().uriHostNotes))) {
                findViewById(R.id.right_layout_container).setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams lp = rightLayoutContainer.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).weight = 2.0f;
                }
                findViewById(R.id.right_layout_container).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Routes a launch or new intent. Only VIEW intents with app-link data are routed; anything
     * else falls back to the restored history or the start page.
     */
    private void handleStartIntent(Intent intent, boolean restored) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null && GuideUriBuilder.isAppLink(uri.getScheme())) {
                    AppLog.log("handleStartIntent: " + uri);
                    // A config URI applies its parameters to the app settings and, instead of
                    // navigating, restarts through StartActivity after one second.
                    if (uri.getHost().equals(getString(R.string.uri_host_config))) {
                        if (Build.VERSION.SDK_INT >= 11 && uri.getBooleanQueryParameter("dump", false)) {
                            AppLog.warn("dump");
                        }
                        EyeGuideCFApp.getInstance().applyUriParams(uri);
                        startKioskTimer();
                        Toast.makeText(getApplicationContext(), "Test config set! Restarting app...", Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), StartActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }, TimeUnit.SECONDS.toMillis(1));

                        return;
                    } else {
                        // Each source that can launch a link (beacon, geofence, remote push, local
                        // push) adds its own extra, and every extra present is tracked together
                        // with the opened URI.
                        if (intent.getExtras() != null) {
                            // tracking for beacons
                            String beaconActionId = intent.getExtras().getString("beaconActionId");
                            if (beaconActionId != null) {
                                AnalyticsTracker.getInstance().trackBeaconClick(beaconActionId, uri.toString());
                            }

                            // tracking for geofencing
                            String geofenceActionId = intent.getExtras().getString("geofenceActionId");
                            if (geofenceActionId != null) {
                                AnalyticsTracker.getInstance().trackGeofencingClick(geofenceActionId, uri.toString());
                            }

                            // tracking for remote push
                            String pushReceiverActionId = intent.getExtras().getString("PUSH_RECEIVER_EXTRA__ACTION_ID");
                            if (pushReceiverActionId != null) {
                                AnalyticsTracker.getInstance().trackRemotePushClick(pushReceiverActionId, uri.toString());
                            }

                            // tracking for local push
                            String notificationId = intent.getExtras().getString("EXTRA_TIMED_NOTIFICATION_ID");
                            if (notificationId != null) {
                                AnalyticsTracker.getInstance().trackLocalPushClick(notificationId, uri.toString());
                            }
                        }
                    }
                    handleUri(uri);
                    // When the URI left no history entry, for example because another app opened
                    // it, the start page is loaded so the screen is not empty.
                    if (history.isEmpty()) {
                        // fallback
                        handleUri(getDefaultUri());
                    }
                    return;
                }
            }
        }
        // After a restore the fragments are gone, so the top entry is shown again.
        if (history.isEmpty()) {
            handleUri(getDefaultUri());
        } else if (restored) {
            // recreate fragments
            restoreHistoryEntry(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (EyeGuideCFApp.getInstance().isBleServiceAvailable()) {
            // The Bluetooth hint dialog is shown once per install. Afterwards, when scanning is
            // enabled, Bluetooth is off and an event is active, enabling Bluetooth is requested at
            // most once a day.
            if (EyeGuideCFApp.getInstance().getBooleanPref("bleHintShown", false) == false) {
                EyeGuideCFApp.getInstance().putBooleanPref("bleHintShown", true);
                showDialog(DIALOG_BLUETOOTH_MESSAGE);
            } else if (EyeGuideCFApp.getInstance().getBooleanPref("bleServiceEnabled", false) == true
                    && EyeGuideCFApp.getInstance().isBluetoothEnabled() == false
                    && BeaconScanner.isEventActive()) {
                String lastRequestTime = EyeGuideCFApp.getInstance().getRawString("bleBluetoothRequestTime");
                // The time is stored as a millisecond string. A request at time T allows the next
                // one once T + 86400000 is before the current time.
                if (lastRequestTime == null
                        || Long.parseLong(lastRequestTime) + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()) {
                    requestBluetoothEnable();
                    EyeGuideCFApp.getInstance().putStringPref("bleBluetoothRequestTime", Long.toString(System.currentTimeMillis()));
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // The banner moves on to its next image when the user comes back, unless a splash or
        // interstitial result is pending.
        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE && !resultPending) {
            bannerView.showNextImmediately();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Before initUi has set up the history there is nothing to rebuild.
        if (history == null) {
            super.onConfigurationChanged(config);
        } else {
            // Pending transactions run first, so the synced state and titles come from the
            // fragments actually shown.
            fragmentManager.executePendingTransactions();

            syncHistoryTitles();

            super.onConfigurationChanged(config);

            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            AppLog.log("getRotation " + display.getRotation());

            rotation = display.getRotation();

            Stack<PageRequest> lastDescriptors = null;
            // Set before rebuilding the layout, so showDescriptors skips the history check and
            // does not push a duplicate entry.
            configurationChanging = true;

            setupLayoutForOrientation(config.orientation);

            lastDescriptors = history.peek().getHistory();
            // rebind content
            if (lastDescriptors.size() > 1) {
                // The top entry is shown again with splash and tracking disabled, because it is a
                // redisplay and not a new visit.
                showDescriptors(lastDescriptors.firstElement().disableSplashAndTracking(),
                        lastDescriptors.elementAt(1).disableSplashAndTracking(), null, null);
            } else {
                showDescriptors(lastDescriptors.peek().disableSplashAndTracking(), null, null, null);
            }

            // update banner
            updateBanner(null, null, null);
        }
    }

    /**
     * Rebuilds the content view for the given orientation. The old fragments are removed first
     * because setContentView replaces their containers.
     */
    private void setupLayoutForOrientation(int orientation) {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        float diagonal = DisplayHelper.getScreenDiagonalInches();

        if (this.leftFragment != null) {
            ft.remove(this.leftFragment);
            this.leftFragment = null;
        }

        if (this.rightFragment != null) {
            ft.remove(this.rightFragment);
            this.rightFragment = null;
        }

        ft.commit();

        // Example: a 10-inch tablet in landscape gets the dual layout; the same tablet in
        // portrait, or any screen of 6.5 inches or less, gets the single-pane tabs layout.
        if (diagonal > 6.5f
                && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int layout = R.layout.master_detail_dual;
            setContentView(layout);
            this.dualPane = true;
            AppLog.log("using master_detail_dual");
        } else {
            setContentView(R.layout.tabs_activity);
            AppLog.log("using tabs activity");
            this.dualPane = false;
        }

        bannerView = (BannerView) findViewById(R.id.image_banner_right);
        AdManager.getInstance().attachBannerView(bannerView, this);

        //init tabs
        LinearLayout tabbar = (LinearLayout) findViewById(R.id.tab_container);
        if (tabbar != null && Build.VERSION.SDK_INT >= 16) {
            tabbar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

        // initTabs fills tabNames and controllerMap, which setCurrentTab below and getDefaultUri
        // rely on.
        initTabs();

        // banner
        updateBanner(getIntent().getStringExtra("bannerId"),
                getIntent().getStringExtra("bannerDestination"), null);

        // Selects the last tab; the icon highlight is set separately by highlightTab.
        tabHost.setCurrentTab(tabNames.size() - 1);

        leftToolbar = (Toolbar) findViewById(R.id.left_toolbar);
        rightToolbar = (Toolbar) findViewById(R.id.right_toolbar);
        TypefaceHelper.applyTypefaceToToolbar(leftToolbar);
        TypefaceHelper.applyTypefaceToToolbar(rightToolbar);

        // The left toolbar icon leads to the start page.
        ImageView toolbarIcon = (ImageView) findViewById(R.id.left_toolicon);
        if (toolbarIcon != null) {
            toolbarIcon.setClickable(true);
            toolbarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleUri(getDefaultUri());
                }
            });
        }
        // The drawer toggle is built on leftToolbar, so this has to stay after the toolbars are
        // looked up.
        if (EyeGuideCFApp.getInstance().isSideMenuEnabled()) {
            setupDrawer();
        }
    }

    /**
     * Hooks the side drawer to the left toolbar and hides the left toolbar icon, whose place the
     * drawer toggle takes. The drawer content is a PlainWebFragment showing menu.html.
     */
    public void setupDrawer(){

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                leftToolbar,  /* Toolbar */
                R.string.details_desc,  /* "open drawer" description for accessibility */
                R.string.details_desc  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.syncState();

        ImageView backArrow = (ImageView) findViewById(R.id.left_toolicon);

        backArrow.setVisibility(View.GONE);

        PlainWebFragment menuFragment = new PlainWebFragment();
        Bundle b = new Bundle();
        b.putString("uri", "menu.html");
        menuFragment.setArguments(b);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.left_drawer, menuFragment);
        ft.commit();
    }

    private void initTabs() {
        AppLog.log("initTabs");
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        tabNames = new ArrayList<String>();
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(null);
        int screenwidthPix = EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels;
        int screenheightPix = EyeGuideCFApp.getInstance().getDisplayMetrics().heightPixels;

        final MenuItem2[] listControllerType = loadControllerInfos();

        //tab count
        tabCount = listControllerType.length;
        // At most one QR scanner tab is subtracted when there is no camera; the loop stops at the
        // first one.
        for (MenuItem2 t : listControllerType) {
            if (t.getType() == MenuType.QRSCANNER && !cameraAvailable) {
                tabCount--;
                break;
            }
        }

        // The map is kept across rebuilds but emptied, so afterwards it holds only the tabs added
        // below.
        if(controllerMap == null){
            // only create new map if not only new size
            controllerMap = new HashMap<MenuType, MenuItem2>(tabCount);
        }
        controllerMap.clear();

        float iconDimensionMinInDP = 60;
        float iconDimensionMaxInDP = 100;
        float iconDimensionMinInPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconDimensionMinInDP, EyeGuideCFApp.getInstance().getDisplayMetrics());
        float iconDimensionMaxInPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconDimensionMaxInDP, EyeGuideCFApp.getInstance().getDisplayMetrics());
        // Example: 1080 px wide, 5 tabs, density 3 gives 216 px, inside the 180 to 300 px range,
        // so 216 px is used. With no tabs the float division gives infinity, which is clamped to
        // the maximum.
        float tabWidth = (screenwidthPix * 1.0f) / tabCount;
        float tabHeight = (screenheightPix * 1.0f) / tabCount;
        float selectedTabWidth;

        // in landscape the tab size follows the screen height
        if (rotation != 0 && rotation != 2) {
            selectedTabWidth = Math.min(Math.max(tabHeight, iconDimensionMinInPix), iconDimensionMaxInPix);
        } else {
            selectedTabWidth = Math.min(Math.max(tabWidth, iconDimensionMinInPix), iconDimensionMaxInPix);
        }
        // Zero keeps the indicator's own layout height in createTabSpec.
        float selectedTabHeight = 0;

        for (MenuItem2 item : listControllerType) {
            switch (item.getType()) {
                case HTML_FAVORITES:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.HTML_FAVORITES, R.drawable.uibar_fav);
                    break;
                case HIGHLIGHTS:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.HIGHLIGHTS, R.drawable.uibar_highlights);
                    break;
                case CATALOG:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.CATALOG, R.drawable.uibar_home);
                    break;
                case EVENTS:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.EVENTS, R.drawable.uibar_events);
                    break;
                case QUICKLINKS:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.QUICKLINKS, R.drawable.uibar_quicklink);
                    break;
                case INFO:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.INFO, R.drawable.uibar_info);
                    break;
                case MAP:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.MAP, R.drawable.uibar_karte);
                    break;
                case MATCHMAKING:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.MATCHMAKING, R.drawable.uibar_matchmaking);
                    break;
                case QRSCANNER:
                    if (cameraAvailable) {
                        addTab(item, selectedTabWidth, selectedTabHeight, MenuType.QRSCANNER, R.drawable.uibar_qr);
                    }
                    break;
                case WCFINDER:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.WCFINDER, R.drawable.uibar_wc);
                    break;
                case SEARCH:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.SEARCH, R.drawable.uibar_suche);
                    break;
                case RSS:
                    addTab(item, selectedTabWidth, selectedTabHeight, MenuType.RSS, R.drawable.uibar_rss);
                    break;
                default:
                    break;
            }

            // Each new indicator sends its clicks to onClick here, which performs the navigation
            // for that tab.
            if (tabHost.getTabWidget().getTabCount() > 0) {
                tabHost.getTabWidget()
                        .getChildAt(tabHost.getTabWidget().getTabCount() - 1)
                        .setOnClickListener(this);
            }
        }
    }

    /**
     * Keeps the first menu item of each type in controllerMap. A duplicate type still gets a tab,
     * but its item is not stored.
     */
    private void addTab(MenuItem2 controllerInfo, float selectedTabWidth, float selectedTabHeight,
                        MenuType type, @DrawableRes int icon) {
        if(!controllerMap.containsKey(type)){
            controllerMap.put(type, controllerInfo);
        }
        TabHost.TabSpec t = createTabSpec(type, controllerInfo.getId(), icon, selectedTabWidth, selectedTabHeight);
        tabNames.add(type.toString());
        tabHost.addTab(t);
    }

    /**
     * The indicator's tag holds the MenuType, which onClick and highlightTab read back. Width and
     * height are set only when positive.
     */
    private TabHost.TabSpec createTabSpec(MenuType type, String buttonTitle, @DrawableRes int iconId, float customWidth, float customHeight) {
        TabHost.TabSpec spec = tabHost.newTabSpec(type.toString());

        View tabIndicator = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, tabWidget, false);
        tabIndicator.setTag(type);
        TextView title = (TextView) tabIndicator.findViewById(R.id.tab_indicator_text);
        title.setText(buttonTitle);
        ImageView image = (ImageView) tabIndicator.findViewById(R.id.tab_indicator_icon);
        image.setImageResource(iconId);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        if (customWidth > 0) {
            lp.width = Math.round(customWidth);
        }
        if (customHeight > 0) {
            lp.height = Math.round(customHeight);
        }

        tabIndicator.setLayoutParams(lp);
        spec.setIndicator(tabIndicator);


        // All tabs share one tab content view; page content lives in the fragment panes instead.
        spec.setContent(android.R.id.tabcontent);
        return spec;
    }

    /**
     * Uses the same readiness check as startup, without a forced restart, then routes the new
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!redirectIfNotReady(intent, false)) {
            AppLog.log("onNewIntent handleStartIntent");
            handleStartIntent(intent, false);
        } else {
            AppLog.log("onNewIntent callingStartActivity");
        }
    }

    /**
     * Back goes first to a web fragment, right pane before left, so it can go back within its own
     * page. Otherwise handleBack runs, which always consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // check for webviews
            if (rightFragment instanceof WebFragment
                    && ((WebFragment) rightFragment).handleKeyDown(keyCode, event)) {
                return true;
            } else if (leftFragment instanceof WebFragment
                    && ((WebFragment) leftFragment).handleKeyDown(keyCode, event)) {
                return true;
            }

            return handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pops the top entry and shows it again with splash and tracking disabled and its own tab;
     * showDescriptors then pushes it back. skipHistory is the state being left, used for the
     * no-change check.
     */
    private void restoreHistoryEntry(NavigationState skipHistory) {
        NavigationState lastState = history.pop();
        Stack<PageRequest> lastDescriptors = lastState.getHistory();
        if (lastDescriptors.size() == 1) {
            showDescriptors(lastDescriptors.peek().disableSplashAndTracking(), null, skipHistory, lastState.getMode());
        } else {
            showDescriptors(lastDescriptors.elementAt(lastDescriptors.size() - 2).disableSplashAndTracking(),
                    lastDescriptors.peek().disableSplashAndTracking(), skipHistory, lastState.getMode());
        }
    }

    @Override
    public boolean handleBack() {
        if (history.size() > 1) { // last history entry is last content
            // go back
            AppLog.log("back");
            // The current entry is discarded, then restoreHistoryEntry pops and re-shows the
            // previous one, so history shrinks by one. Example: [A, B, C] becomes [A, B] with B
            // shown.
            NavigationState lastState = history.pop();
            clearPendingAdapter();
            restoreHistoryEntry(lastState);
        } else {
            // On the last entry the first back press only shows a hint. A second one with no
            // navigation in between closes the activity.
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, getString(R.string.quit_message),
                        Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
        return true;
    }

    @Override
    public void setPendingItem(ItemKey item) {
        // When returning from a splash or interstitial, the banner is made visible again only for
        // an item with the same id, and the stored item is kept. Otherwise the item becomes the
        // new banner source.
        if (resultPending) {
            resultPending = false;
            if (pendingState != null && item != null && pendingState.getId().equals(item.getId())) {
                setBannerVisible(true);
            }
        } else {
            pendingState = item;
            applyPendingState();
        }
    }

    @Override
    public void clearPendingItem(ItemKey item) {
        // Only the stored item itself, compared by identity, can clear it; the banner then falls
        // back to the default.
        if (item == pendingState) {
            pendingState = null;
            applyPendingState();
        }
    }

    private void applyPendingState() {
        ItemKey state = pendingState;
        if (state != null) {
            applyBanner(state.getId(), state.getName(), state.getTag(), state.isEnabled(),
                    state.isVisible());
        } else {
            updateBanner(null, null, null);
        }
    }

    private void setBannerVisible(boolean visible) {
        bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openAd(String ad) {
        if (!TextUtils.isEmpty(ad)) {
            IntentFactory.startSplashActivity(ad, AdManager.getInstance().currentPart(ad), this);
        }
    }

    private void updateBanner(String id, String name, String tag) {
        applyBanner(id, name, tag, bannerView.isAnimationDisabled(), bannerView.isAnimationDisabled() == false);
    }

    private void applyBanner(String id, String name, String tag, boolean enabled, boolean visible) {
        // No id, or a screen narrower than 320 pixels, hides the banner.
        if (TextUtils.isEmpty(id) || EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels < 320) {
            setBannerVisible(false);
        } else {
            AdManager.getInstance().showBanner(id, name, tag, enabled, visible);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result marks the return so the next resume skips the interstitial. Splash and
        // interstitial results also set resultPending, and an interstitial may hand back a link in
        // the "egcfLink" extra.
        returnedFromActivity = true;
        if (requestCode == IntentFactory.REQUEST_SPLASH) {
            resultPending = true;
        } else if (requestCode == IntentFactory.REQUEST_INTERSTITIAL) {
            resultPending = true;
            if (data != null) {
                pendingLink = data.getStringExtra("egcfLink");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies only to the map tab. When the top history entry starts with a hall page on another
     * level ("id") than the tab's URL, the tab URL gets that page's location parameter appended,
     * named by MapFragment.getLocationKey. Every other case returns null, and onClick then uses
     * the plain tab URL.
     */
    Uri getControllerUri(MenuType controller) {
        Uri uri = controllerMap.get(controller).getUrl();
        MenuItem2 mapController = controllerMap.get(MenuType.MAP);
        if (mapController != null && uri.equals(mapController.getUrl()) && history.size() > 1) {
            // check if we are back at the beginning of the hall
            Uri prevUri = history.peek().getHistory().get(0).getUri();
            if (EyeGuideCFApp.getInstance().uriHostHall.equals(prevUri.getHost())) {
                String currentLevel = uri.getQueryParameter("id");
                String newLevel = prevUri.getQueryParameter("id");
                String key = MapFragment.getLocationKey(prevUri);
                if (!TextUtils.equals(currentLevel, newLevel) && !TextUtils.isEmpty(key)) {
                    uri = uri.buildUpon().appendQueryParameter(key, prevUri.getQueryParameter(key)).build();
                    return uri;
                }
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The tag was set to the MenuType in createTabSpec.
        MenuType controller = (MenuType) v.getTag();
        Uri uri = getControllerUri(controller);
        if (uri == null) {
            // no special case, take default url
            uri = controllerMap.get(controller).getUrl();
        }
        // Passing the controller fixes the tab type used for highlighting and for the history
        // entry.
        showDescriptors(new PageRequest(uri, null), null, null, controller);
        tabHost.setCurrentTabByTag(controller.toString());
    }

    /**
     * Filter used when initUi registers the shutdown receiver.
     */
    IntentFilter shutdownFilter = new IntentFilter();

    /**
     * Finishes the activity it was created with when the shutdown action is broadcast.
     */
    public final class ShutdownReceiver extends BroadcastReceiver {
        final BaseActivity activity;

        public ShutdownReceiver(BaseActivity a) {
            super();
            this.activity = a;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("EYEGUIDECFACTIVITY_SHUTDOWN".equals(intent.getAction())) {
                activity.finish();
            }
        }
    }

    /**
     * Reads "startController" from the UI config, with CATALOG as the default.
     */
    private String getStartController() {
        String defaultStartController = MenuType.CATALOG.toString();
        String startController = EyeGuideCFApp
                .getInstance()
                .getUiCustomConfig()
                .getStringOrDefault("startController", defaultStartController);
        return startController;
    }

    /**
     * The start page is the intro page while the intro should be shown. Otherwise it is the start
     * controller's tab URL, or the first configured tab's URL when the start controller has no
     * tab.
     */
    @Override
    public Uri getDefaultUri() {
        if (AppSettings.shouldShowIntro()) {
            return GuideUriBuilder.indexPageUri(AppSettings.getIntroText());
        } else if (EyeGuideCFApp.getInstance().getPreferences().getBoolean("introInProgress", false)) {
            EyeGuideCFApp.getInstance().getPreferences().edit().putBoolean("introInProgress", false).commit();
            AppLog.warn("PREF_INTRO_IN_PROGRESS still set");
        }

        String startController = getStartController();
        MenuType startControllerType = parseControllerType(startController);

        MenuItem2 r = controllerMap.get(startControllerType);

        if (r == null) {
            AppLog.log("tabType: " + startController);
            AppLog.log("tabControllerMap: " + controllerMap.toString());
            if (!tabNames.isEmpty()) {
                r = controllerMap.get(parseControllerType(tabNames.get(0)));
            }
        }

        return r.getUrl();
    }

    public boolean hasController(MenuType type) {
        return controllerMap.containsKey(type);
    }

    @Override
    public String getControllerTitle(MenuType controllerType) {
        // Returns an empty string for types without a tab.
        MenuItem2 ih = controllerMap.get(controllerType);
        if (ih != null) {
            return ih.getTitle();
        }
        return "";
    }

    /**
     * Returns null for empty or unknown names. The match is case-sensitive, so "CATALOG" parses
     * and "catalog" gives null.
     */
    public static MenuType parseControllerType(String controllerType) {
        if (TextUtils.isEmpty(controllerType)) {
            return null;
        }
        try {
            return MenuType.valueOf(controllerType);
        } catch (Exception e) {
            AppLog.log(e);
            return null;
        }
    }

    /**
     * Builds one MenuItem2 per entry of the "controllerInfos" array in the UI config; entries that
     * are not maps leave their slot null. Banner images and destinations are joined with '|', with
     * destinations aligned by index: images [a, b, c] with destinations [x] give "a|b|c" and
     * "x||". Without the array the result is empty.
     */
    public MenuItem2[] loadControllerInfos() {
        Object infos = EyeGuideCFApp.getInstance().getUiCustomConfig().get("controllerInfos");
        if (infos != null && infos instanceof Object[]) {
            Object[] infoArray = (Object[]) infos;
            MenuItem2[] menuItems = new MenuItem2[infoArray.length];
            for (int i = 0; i < infoArray.length; i++) {
                Object obj = infoArray[i];
                if (obj instanceof Map) {
                    Map controllerInfo = (Map) obj;
                    String controller = (String) controllerInfo.get("controllerType");
                    String tabBarTitle = (String) controllerInfo.get("tabBarTitle");
                    String bgImage = (String) controllerInfo.get("bgImage");
                    String navBarTitle = (String) controllerInfo.get("navBarTitle");
                    Object[] bannerImages = (Object[]) controllerInfo.get("bannerList");
                    Object[] bannerDests = (Object[]) controllerInfo.get("bannerDestinations");
                    String url = (String) controllerInfo.get("url");
                    String bannerList = "";
                    String bannerDestinations = "";
                    if (bannerImages != null && bannerImages.length > 0) {
                        StringBuilder imgs = new StringBuilder();
                        StringBuilder urls = new StringBuilder();
                        for (int j = 0; j < bannerImages.length; j++) {
                            if (j > 0) {
                                imgs.append('|');
                                urls.append('|');
                            }
                            imgs.append(bannerImages[j]);
                            if (bannerDests != null && j < bannerDests.length) {
                                urls.append(bannerDests[j]);
                            }
                        }
                        bannerList = imgs.toString();
                        bannerDestinations = urls.toString();
                    }
                    MenuType controllerType = parseControllerType(controller);
                    menuItems[i] = new MenuItem2(controllerType, tabBarTitle, bannerList, bannerDestinations, bgImage, navBarTitle, url);
                }
            }
            return menuItems;
        } else {
            AppLog.log("no tabControllers!!!");
            return new MenuItem2[0];
        }
    }

    @Override
    public void onBannerClicked(String tag, String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // App links stay in the app through handleUri; other URLs go to openUrl.
            if (GuideUriBuilder.isAppLink(uri.getScheme())) {
                // internal link
                handleUri(uri);
            } else {
                // external source
                openUrl(url);
            }
        }
    }

    @Override
    public void onEmptyCallback() {
        // no-op for empty ad click
    }

    @Override
    public void onFavouritesChanged() {
        // the detail is in the right pane; the left pane (a list, the calendar) is loaded again
        if (dualPane && leftFragment != null) {
            // Detaching and attaching the same fragment rebuilds its view.
            fragmentManager.beginTransaction().detach(leftFragment).attach(leftFragment).commit();
        }
    }
}
