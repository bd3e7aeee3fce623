package de.teldatix.android.eyeguidecf.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import de.teldatix.android.eyeguidecf.guide2015.manager.ErrorListener;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.favourite.VehicleEntry;

import java.util.List;

import org.json.JSONException;

public class FavoritesFragment
    extends WebFragment implements ErrorListener
{
    /**
     * Drops the current handler before reloading. The reload schedules the next refresh through
     * updateFavoritesJs, so refreshes chain while entries carry an update time.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            cancelRefresh();
            reloadFavorites();
        }
    };

    List<VehicleEntry> favorites;
    /**
     * Set when the page finished before the favorites were loaded; loadData then injects them.
     */
    boolean pendingRefresh;
    Handler handler;

    @Override
    protected void doPreload() throws Exception
    {
        super.doPreload();
        // Runs on the preload background thread; favorites is read later on the UI thread.
        loadFavorites();
    }

    @Override
    protected void loadData() throws JSONException
    {
        super.loadData();
        if (pendingRefresh)
        {
            updateFavoritesJs(webView);
            pendingRefresh = false;
        }
    }

    /**
     * Callbacks on the old handler are removed first, so only the newest handler can hold
     * refreshRunnable.
     */
    private void startRefresh()
    {
        cancelRefresh();
        handler = new Handler();
    }

    private void cancelRefresh()
    {
        if (handler != null)
        {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
    }

    /**
     * Favorites Web client used to inject the current favorite counts after
     * loading the page.
     *
     */
    protected class FavoritesWebClient
        extends WebFragment.WebPageClient
    {

        protected FavoritesWebClient()
        {
            super();
        }

        /**
         * Inject favorite counts on page load.
         *
         * @param view
         *            the WebView that is initiating the callback.
         * @param url
         *            the url of the page being loaded
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // inject now or after the favorites have been loaded
            if (favorites != null)
            {
                updateFavoritesJs(FavoritesFragment.this.webView);
            }
            else
            {
                pendingRefresh = true;
            }
        }
    }

    @Override
    protected WebViewClient createWebViewClient()
    {
        return new FavoritesWebClient();
    }

    private void loadFavorites()
    {
        favorites = SyncManager.getInstance().getSummaries();
    }

    private void updateFavoritesJs(WebView webView)
    {
        StringBuilder buf = new StringBuilder("javascript: ");
        // Restarted once, so each entry with a next date keeps its refresh pending.
        startRefresh();

        for (VehicleEntry entry : favorites)
        {
            String totalCount = Integer.toString(entry.getCheckedCount()
                    + entry.getCompletedCount());
            buf.append("setFavCount('").append(jsStringContent(entry.getKey()))
                .append("','")
                .append(entry.getCheckedCount().toString()).append("','")
                .append(totalCount).append("'); ");

            if (entry.getNextDate() != null)
            {
                // Refreshes 5 s after the entry's next date. A next date 2 s ahead gives 7000
                // ms; one 10 s in the past gives -5000, which runs as soon as possible.
                long interval = entry.getNextDate().getTime()
                    - System.currentTimeMillis() + 5000L;
                handler.postDelayed(refreshRunnable, interval);
            }
        }

        // evaluateJavascript exists only from KitKat, so older versions run the script as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            webView.loadUrl(buf.toString());
        }
        else
        {
            webView.evaluateJavascript(buf.toString(), null);
        }
    }

    /**
     * Encodes a value for use inside a quoted JavaScript string literal.
     * Characters other than ASCII letters, digits and spaces are written as
     * unicode escapes.
     */
    private static String jsStringContent(String value)
    {
        // String.valueOf turns a null title into the text "null".
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == ' ')
            {
                out.append(c);
            }
            else
            {
                String hex = Integer.toHexString(c);
                out.append("\\u");
                // Pads to four hex digits, which is enough for any char.
                for (int j = hex.length(); j < 4; j++)
                {
                    out.append('0');
                }
                out.append(hex);
            }
        }
        return out.toString();
    }

    /**
     * Called when the ad dialog is shown.
     */
    @Override
    public void onAdDialogShow()
    {
        AppLog.info("FavoritesFrag adDialogShow");
        if (backgroundView != null)
        {
            backgroundView.cancelBackgroundLoad();
        }
    }

    /**
     * Called when the ad dialog is closed.
     */
    @Override
    public void onAdDialogClose()
    {
        AppLog.info("FavoritesFrag adDialogClose");
        if (backgroundView != null)
        {
            AppLog.info("FavoritesFrag start backloader");
            backgroundView.startBackgroundLoad();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with removeCallback in onStop, so sync callbacks stop reaching this fragment after
        // that.
        SyncManager.getInstance().addCallback(this);
    }

    @Override
    public void onPermissionGranted(int requestCode)
    {
        reloadFavorites();
    }

    @Override
    public void showPermissionDenied(int requestCode)
    {
        Toast.makeText(getContext(),
            R.string.no_permission_private_talk, Toast.LENGTH_SHORT)
            .show();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        SyncManager.getInstance().removeCallback(this);
        // Also drops the timed reload, so no reload fires after onStop.
        cancelRefresh();
    }

    public void reloadFavorites()
    {
        if (webView != null)
        {
            new FavoritesLoadTask(webView).execute();
        }
    }

    @Override
    public void onDone()
    {
        // When sync reports a required update, the activity is replaced by StartActivity with the
        // auto-update extra instead of reloading the favorites.
        if (SyncManager.getInstance().isPressVersionSwitched())
        {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null)
            {
                activity.closeDialog();

                AlertDialog dialog = 
                    new AlertDialog.Builder(activity)
                        .setMessage(R.string.press_version_update_text)
                        .setPositiveButton(R.string.ok_text,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                    int which)
                                {
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity,
                                        StartActivity.class);
                                    intent.putExtra(
                                        "EyeGuideCFActivity.EXTRA_AUTO_UPDATE",
                                        "1");
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            })
                        .create();

                dialog.show();
            }
        }
        else
        {
            reloadFavorites();
        }
    }

    /**
     * Reloads the favorites in background and injects them into the given
     * WebView afterwards.
     */
    private class FavoritesLoadTask
        extends AsyncTask<Object, Object, Object>
    {
        private final WebView webView;

        public FavoritesLoadTask(WebView webView)
        {
            this.webView = webView;
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Writes favorites on the background thread; onPostExecute reads it on the UI thread.
            loadFavorites();
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (webView != null)
            {
                updateFavoritesJs(webView);
                webView.invalidate();
            }
        }
    }

    @Override
    public void onFailure(Exception result, int numFavs)
    {
        // failures are ignored
    }

    @Override
    protected boolean shouldPreload()
    {
        return true;
    }

    @Override
    protected boolean shouldShowProgress()
    {
        return false;
    }
}
