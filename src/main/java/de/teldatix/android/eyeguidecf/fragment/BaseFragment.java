package de.teldatix.android.eyeguidecf.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.data.model.ItemKey;
import de.teldatix.android.eyeguidecf.data.model.types.TypeEnum;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;

import java.util.UUID;

import org.json.JSONException;

/**
 * Base fragment base class for EyeGuideCF.
 *
 * Provides a standard lifecycle for loading data in background while
 * showing a progress dialog and a banner.
 *
 * Subclasses should implement doPreload to load data in background,
 * onError() to handle errors in the UI thread, and createContentView()
 * to create the display on success.
 *
 */
public abstract class BaseFragment extends PermissionFragment
{
    /**
     * Stays null while createBanner finds no banner, so every resume tries again; once set, it is
     * kept until onDestroy hides it.
     */
    protected ItemKey banner;

    /** parsed content URI of the fragment */
    protected Uri uri;
    protected String title;
    /** when true, no splash message is requested on resume */
    protected boolean noSplash;
    protected boolean noTracking;
    private PreloadTask preloadTask;

    /** host activity callbacks for dialogs, banners and titles */
    protected EgcfFragmentListener listener;

    /** the host activity as the requester of dialogs, pages and list positions */
    protected DialogRequester callbacks;

    /** page title kept across view re-creation; null until a subclass sets it */
    protected String stateCache;

    /** unique instance ID to distinguish instances of this fragment */
    protected UUID instanceId;

    /**
     * True from the last call of onCreate until the next call of onStop.
     */
    protected boolean created;

    protected final boolean enabled = true;

    /**
     * Lifecycle method, used to store activity-based data
     *
     * @param activity The activity this fragment is attached to
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        AppLog.info(getClass().getSimpleName() + " onAttach " + instanceId);

        // The host activity must implement DialogRequester, because every dialog, banner,
        // title and message request goes through callbacks.
        if (!(activity instanceof DialogRequester))
        {
            throw new ClassCastException(activity.toString()
                    + " must implement DialogRequester");
        }
        callbacks = (DialogRequester) activity;
    }

    /**
     * Lifecycle method: detaches the current activity
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        AppLog.info(getClass().getSimpleName() + " onDetach " + instanceId);
    }

    /**
     * Loads data into the fragment after the preload task succeeded.
     *
     * Errors of loadData are logged, afterwards the progress dialog is
     * dismissed, the splash is shown and menu and view are refreshed.
     */
    private void loadDataSafely()
    {
        // Cleared first so that onPause and onDestroy no longer cancel a task that has already delivered its
        // result.
        preloadTask = null;

        // A failing loadData is only logged. Dismissal, splash and refresh below still run, so the
        // progress dialog never stays open after a successful preload.
        try
        {
            loadData();
        }
        catch (Exception e)
        {
            AppLog.logFatal(getClass(), e);
        }

        // load done, remove progress dialog
        requestDismiss();
        showSplash();
        refreshAll();
    }

    /**
     * Show nag screen after the window was shown, if there is one to show.
     */
    public void showSplash()
    {
        // The one-time preload popup takes priority. The nag screen is only considered when this
        // call showed no popup.
        if (!showPreloadIfReady() && isSplashEnabled())
        {
            if (AdManager.getInstance().isNagReady())
            {
                showScreen(BaseActivity.DIALOG_NAG);
                scheduleSplashDismiss();
            }
        }
    }

    private void scheduleSplashDismiss()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Dismisses only while dialog 14 is still the active one, so a dialog opened in
                // the meantime is left alone. The nag only advances if it stayed up the full 5000
                // ms. The host must be a BaseActivity.
                if (getActivity() != null
                        && ((BaseActivity) getActivity()).getDialog() != null
                        && ((BaseActivity) getActivity()).getDialogId() == BaseActivity.DIALOG_NAG)
                {
                    requestDismiss();
                    AdManager.getInstance().advanceNag();
                }
            }
        }, 5000L);
    }

    /**
     * Shows the preload popup once per app run if a popup file is available.
     *
     * @return true if the popup was shown
     */
    public boolean showPreloadIfReady()
    {
        // EyeGuideCFApp.active is process-wide and is set on the first call whether or not a popup
        // file exists. So the popup is tried at most once per run, and a popup file that appears
        // later is never shown.
        if (EyeGuideCFApp.active)
        {
            return false;
        }

        EyeGuideCFApp.active = true;
        if (AdManager.getInstance().popupFile() != null)
        {
            showScreen(BaseActivity.DIALOG_POPUP);
            schedulePreloadDismiss();
            return true;
        }

        return false;
    }

    private void schedulePreloadDismiss()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Same check as the nag dismissal, with dialog 23 after 10000 ms and no nag
                // advance.
                if (getActivity() != null
                        && ((BaseActivity) getActivity()).getDialog() != null
                        && ((BaseActivity) getActivity()).getDialogId() == BaseActivity.DIALOG_POPUP)
                {
                    requestDismiss();
                }
            }
        }, 10000L);
    }

    /**
     * Refreshes the menu and applies the typeface to the fragment's view.
     */
    protected void refreshAll()
    {
        refreshMenu();
        TypefaceHelper.applyTypeface(getView());
    }

    /**
     * Called on the UI thread after the preload task succeeded to load the
     * data into the fragment.
     *
     * @throws JSONException
     */
    protected void loadData() throws JSONException
    {
        // default implementation empty
    }

    /**
     * Called when the load task fails.
     *
     * @param e
     */
    private void onPreloadFailed(Exception e)
    {
        // Dismissed before onError, so an exception thrown by onError cannot leave the progress
        // dialog open.
        requestDismiss();
        AppLog.logError(getClass().toString() + " Preload task failed", e);

        try
        {
            preloadTask = null;
            onError(e);
        }
        catch (Exception ex)
        {
            AppLog.logFatal(getClass(), ex);
        }
    }

    public void showProgress()
    {
        showScreen(BaseActivity.DIALOG_LOAD);
    }

    public void showScreen(int dialogId)
    {
        requestShow(dialogId, null);
    }

    public void requestShow(int dialogId, Bundle args)
    {
        AppLog.info(getClass().getSimpleName()
                + " show request: " + instanceId + " " + dialogId);
        callbacks.requestDialog(this, dialogId, args);
    }

    /**
     * Requires callbacks, which onAttach(Activity) sets. Called before that, this throws a
     * NullPointerException.
     */
    public final synchronized void requestDismiss()
    {
        AppLog.info(getClass().getSimpleName()
                + " dismiss request: " + instanceId);
        callbacks.releaseDialog(this);
    }

    protected abstract boolean shouldPreload();

    protected abstract boolean shouldShowProgress();

    /**
     * Marks the fragment as created and assigns a new instance ID.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Logged before the new ID is assigned, so this line shows the previous ID or null.
        AppLog.info(getClass().getSimpleName() + " onCreate " + instanceId);

        created = true;
        // A fresh ID on every call, so a re-created fragment logs and keys its banner under a new
        // ID.
        instanceId = UUID.randomUUID();
    }

    protected String getSplashId()
    {
        // Without a URI there is no splash ID, and showMessage then receives null.
        if (uri != null)
        {
            return uri.getQueryParameter("splashId");
        }
        return null;
    }

    /**
     * Creates the view to be shown in this fragment.
     *
     * Reads the URI argument and calls createContentView to create the view.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return the created view or null on error
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        AppLog.info(getClass().getSimpleName() + " onCreateView " + instanceId);

        setHasOptionsMenu(true);

        // process URI property
        if (getArguments() != null)
        {
            // When arguments exist they must contain "uri", because Uri.parse throws on null.
            uri = Uri.parse(getArguments().getString("uri"));

            title = uri.getQueryParameter("title");
            // Only "true", in any case, parses as true; a missing parameter or "noSplash=1" gives
            // false.
            noSplash = Boolean.parseBoolean(uri.getQueryParameter("noSplash"));

            // a noSplash argument always disables the splash
            if (getArguments().containsKey("noSplash"))
            {
                noSplash = true;
            }

            // noTracking from the URI or from an argument
            noTracking = Boolean
                    .parseBoolean(uri.getQueryParameter("noTracking"));
            // Only the key's presence counts, so an argument noTracking=false still turns tracking
            // off.
            if (getArguments().containsKey("noTracking"))
            {
                noTracking = true;
            }
        }

        View rootView = null;
        // create view instance
        try
        {
            // A failing createContentView is only logged. A null view is then returned, with title
            // and typeface still applied.
            rootView = createContentView(inflater, container, savedInstanceState);
        }
        catch (Exception e)
        {
            AppLog.logError(e);
        }

        setTitle(title);
        TypefaceHelper.applyTypeface(rootView);
        return rootView;
    }

    /**
     * Starts the preload task or shows the splash, then shows the banner and
     * requests the splash message once.
     */
    @Override
    public void onResume()
    {
        AppLog.info(getClass().getSimpleName() + " onResume " + instanceId);

        // With preload, the menu refresh and splash wait for loadDataSafely. If the preload fails,
        // neither happens.
        if (shouldPreload())
        {
            if (shouldShowProgress())
            {
                showProgress();
            }

            preloadTask = new PreloadTask();

            if (android.os.Build.VERSION.SDK_INT >= 11)
            {
                // From API 11 the serial executor is named explicitly, so preload tasks of all
                // fragments run one after another.
                preloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
            else
            {
                preloadTask.execute();
            }
        }
        else
        {
            // show nag screen if one is ready
            showSplash();
        }

        // show banner
        if (banner == null)
        {
            banner = createBanner(uri);
            if (banner != null)
            {
                callbacks.setPendingItem(banner);
            }
        }

        // Without preload the menu is refreshed now; otherwise loadDataSafely refreshes it once
        // the data is in.
        if (!shouldPreload())
        {
            // refresh menu
            refreshMenu();
        }

        // request splash message once
        if (!noSplash)
        {
            // Set before the request, so later resumes of this instance do not ask again.
            noSplash = true;
            String splashId = getSplashId();
            callbacks.openAd(splashId);
        }

        super.onResume();
    }

    protected final void refreshMenu()
    {
        // The host must be an EgcfFragmentActivity or the cast fails. A missing host is only
        // logged with a stack trace.
        EgcfFragmentActivity act = (EgcfFragmentActivity) getActivity();
        if (act != null)
        {
            Menu m = act.getMenuFor(this);

            if (m != null)
            {
                onCreateMenu(m);
            }
        }
        else
        {
            AppLog.info("activity is null in refreshMenu()");
            AppLog.logStackTrace();
        }
    }

    public abstract void onCreateMenu(Menu menu);

    public boolean onMenuItemSelected(MenuItem item)
    {
        return false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AppLog.info(getClass().getSimpleName() + " onStop " + instanceId);
        created = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AppLog.info(getClass().getSimpleName() + " onDestroy " + instanceId);
        try
        {
            if (preloadTask != null)
            {
                // cancelPreload also sets the task's cancelled flag, so a result that still
                // arrives is dropped.
                preloadTask.cancelPreload(true);
            }
            if (banner != null)
            {
                callbacks.clearPendingItem(banner);
            }
            banner = null;
        }
        catch (Exception e)
        {
            AppLog.logFatal(getClass(), e);
        }
    }

    /**
     * Dismisses the requested dialog and cancels a running preload task.
     */
    @Override
    public void onPause()
    {
        AppLog.info(getClass().getSimpleName() + " onPause " + instanceId);
        super.onPause();
        // Any dialog this fragment requested is dismissed on pause, including progress, nag and
        // popup.
        requestDismiss();
        try
        {
            if (preloadTask != null)
            {
                // preloadTask is not cleared here; the next resume replaces it with a new task.
                preloadTask.cancelPreload(true);
            }
        }
        catch (Exception e)
        {
            AppLog.logFatal(getClass(), e);
        }
    }

    /**
     *
     * @param displayId
     *            id of the shown dialog
     * @param dialog
     *            already created dialog that should be stored and controlled
     *            by the activity
     */
    public void onPrepareDialog(int displayId, Dialog dialog)
    {
        // empty
    }

    /**
     * Called when the ad dialog is shown.
     */
    public void onAdDialogShow()
    {
    }

    /**
     * Called when the ad dialog is closed.
     */
    public void onAdDialogClose()
    {
    }

    /**
     * Runs on a background thread before loadData; override to load data.
     *
     * @throws Exception
     */
    protected void doPreload() throws Exception
    {
    }

    /**
     * Creates the fragment's view, using data from the guide.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     * @throws Exception
     */
    protected abstract View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) throws Exception;

    /**
     * Applies the page's title from the URL to the fragment.
     *
     * @param uri URI to extract the title from
     */
    protected void applyTitleFromUri(Uri uri)
    {
        if (uri != null)
        {
            String pageTitle = uri
                    .getQueryParameter("title");
            // An empty or missing title parameter keeps the current title.
            if (!TextUtils.isEmpty(pageTitle))
            {
                setTitle(pageTitle);
            }
        }
    }

    /**
     * Changes the fragment's displayed title.
     *
     * @param title title of the fragment
     */
    protected void setTitle(String title)
    {
        if (callbacks != null)
        {
            // A null title is passed on as an empty string. Without callbacks nothing happens.
            callbacks.setDialogTitle(this, title != null ? title : "");
        }
    }

    /**
     * Sets a textview's value or hides the view if text is empty. Used to display data if it is given but to hide empty fields.
     *
     * @param handler
     *            user interface handler
     * @param view
     *            view to set the value of or to hide
     * @param text
     *            text to be set or empty to hide a view
     */
    protected void setTextOrHide(Handler handler,
            final View view, final String text)
    {
        // Does nothing without a view or handler. The update runs on the handler's thread, so
        // background code can pass a UI handler.
        if (view != null && handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (TextUtils.isEmpty(text))
                    {
                        // GONE also removes the view from layout, so hidden fields leave no gap.
                        view.setVisibility(View.GONE);
                    }
                    else
                    {
                        view.setVisibility(View.VISIBLE);

                        // set text for text elements
                        if (view instanceof TextView) {
                            ((TextView) view).setText(text);
                        } else if (view instanceof Button) {
                               ((Button) view).setText(text);
                        }
                    }
                }
            });
        }
    }

    public abstract int getLayoutId();

    /**
     * By default, banners are created from the page's given URI. Subclasses may
     * override this and generate a custom banner instead.
     *
     * The default implementation creates a banner if the fragment's URI
     * includes the parameter 'bannerId'.
     *
     * @return banner ItemKey or null if none
     */
    protected ItemKey createBanner(Uri uri)
    {
        if (uri == null)
        {
            return null;
        }

        String id = uri.getQueryParameter("bannerId");
        String serverId = uri.getQueryParameter("bannerDestination");
        // a bannerId parameter identifies the banner, bannerDestination is
        // passed along with it
        if (!TextUtils.isEmpty(id))
        {
            // The key carries instanceId, which changes with every call of onCreate.
            return new ItemKey(id, serverId, instanceId, null);
        }

        return null;
    }

    public boolean isSplashEnabled()
    {
        return true;
    }

    public Dialog onCreateDialog(int id)
    {
        return null;
    }

    /**
     * Runs doPreload on a background thread and hands the outcome to the UI thread: null on
     * success, otherwise the caught exception.
     */
    protected final class PreloadTask extends AsyncTask<Object, Object, Exception>
    {
        private boolean cancelled = false;

        public PreloadTask()
        {
        }

        /**
         * Loads data into the fragment on background Thread.
         *
         * @param params
         */
        @Override
        protected Exception doInBackground(Object... params)
        {
            return runPreload(params);
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            onPreloadResult(result);
        }

        protected Exception runPreload(Object... params)
        {
            try
            {
                doPreload();
                return null;
            }
            catch (Exception e)
            {
                // Returned rather than thrown, so the failure reaches onPostExecute and onError on
                // the UI thread.
                return e;
            }
        }

        public boolean cancelPreload(boolean mayInterruptIfRunning)
        {
            // Set before cancelling, so onPreloadResult ignores any result that still reaches
            // onPostExecute.
            cancelled = true;
            return super.cancel(mayInterruptIfRunning);
        }

        protected void onPreloadResult(Exception result)
        {
            if (!cancelled)
            {
                if (result != null)
                {
                    onPreloadFailed(result);
                }
                else
                {
                    loadDataSafely();
                }
            }
        }
    }

    /**
     * The host activity's side for its fragments and their lists: dialogs and titles requested by
     * a fragment, links to open, the list an item was opened from, the page's banner item, ads and
     * the tab controllers.
     */
    public interface DialogRequester
    {
        void requestDialog(BaseFragment requester, int id, Bundle args);

        void releaseDialog(BaseFragment requester);

        void hideProgress();

        void setDialogTitle(BaseFragment requester, String title);

        boolean isDualPane();

        void handleUri(Uri uri);

        boolean handleBack();

        void openWithAdapter(Uri uri, ListAdapter adapter, int pos);

        ListAdapter getPendingAdapter();

        /** the list position that goes with getPendingAdapter */
        int getPendingPosition();

        void setPendingItem(ItemKey item);

        void clearPendingItem(ItemKey item);

        void openAd(String ad);

        Uri getDefaultUri();

        String getControllerTitle(de.teldatix.android.eyeguidecf.data.model.MenuItem2.MenuType controllerType);

        void onEmptyCallback();

        /** a detail screen changed a favourite: in dual pane the other pane loads what it shows again */
        void onFavouritesChanged();
    }

    public interface EgcfFragmentListener
    {
        void showMessage(String splashId);

        void showBanner(ItemKey banner);

        void hideBanner(ItemKey banner);

        boolean isOnline();

        void openUri(Uri uri);

        void refresh();

        boolean isLoading();

        ListAdapter getAdapter();

        void openListUri(Uri uri, ListAdapter adapter, int pos);

        void dismissDialog(BaseFragment fragment);

        void showFragmentFor(BaseFragment fragment, int dialogId, Bundle args);

        void setFragmentTitle(BaseFragment baseFragment, String fragmentTitle);

        int getState();

        Uri getCurrentUri();

        String getBannerText(TypeEnum moreEntry);
    }

    protected void showNotUnlockedDialog(Entity entity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext())
                .setMessage(R.string.ig_not_unlocked)
                .setTitle(R.string.ig_title)
                .setNeutralButton(R.string.ig_more_info,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                callbacks.handleUri(GuideUriBuilder
                                        .innovationGuideUri());
                            }
                        }
                )
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                            }
                        }
                )
                .setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected Uri entityUri(Entity entity)
    {
        // Returns null after showing the not-unlocked dialog, so callers must handle a null URI.
        if (!GuideUriBuilder.isAvailable(entity))
        {
            showNotUnlockedDialog(entity);
            return null;
        }
        else
        {
            return GuideUriBuilder.uriFor(entity);
        }
    }

    protected void launchIntent(Intent intent)
    {
        try
        {
            // With no intent, or while kiosk mode blocks intents, nothing is launched and no
            // message is shown.
            if (intent != null && !IntentFactory.isKioskModeBlocked())
            {
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            // A missing target activity only leads to the toast. Other failures are also logged as
            // fatal before the same toast.
            if (!(e instanceof ActivityNotFoundException))
            {
                AppLog.logFatal(getClass(), e);
            }
            Toast.makeText(
                    getActivity(),
                    getString(R.string.not_supported_feature_text),
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void onError(Exception e)
    {
        // override to handle load errors on UI thread
    }
}
