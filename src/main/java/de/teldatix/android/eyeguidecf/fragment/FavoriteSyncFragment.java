/*
 * Intercepts the OAuth redirect in an embedded web page, takes an access token from the redirected
 * URL's fragment and passes it to the shared sync manager to synchronise favourites. The fragment
 * registers itself as the sync's error listener, so the result comes back through onDone or
 * onFailure. Each of these removes the progress display, shows a short toast and navigates back
 * while still attached to an activity.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.manager.AuthTokenClient;
import de.teldatix.android.eyeguidecf.guide2015.manager.ErrorListener;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

/**
 * Webviewer for OAuth URLs using "return" URL as return/callback URL. Used for
 * Favorite sync.
 */
public class FavoriteSyncFragment extends OAuthTitleWebFragment implements
        ErrorListener {

    @Override
    protected boolean shouldOverrideUri(WebView view, Uri uri) {
        String urlString = uri.toString();
        if (remoteUrl != null && urlString.startsWith("")) {
            hideKeyboard();
            // A null token means the redirect carried no usable credentials, so the page is
            // abandoned and the user goes back instead of starting a sync.
            OAuth2AccessToken result = AuthTokenClient.parseTokenFragment(uri.toString());
            if (result != null) {
                showProgress();
                SyncManager.getInstance().startSync(result, FavoriteSyncFragment.this);
                // Tracking is switched off and the web view hidden so the redirect page is neither
                // recorded nor shown while the sync runs.
                noTracking = true;
                view.setVisibility(View.GONE);
            } else {
                callbacks.handleBack();
            }
            // Returning true keeps the web view from loading the redirect URL itself.
            return true;
        }
        return false;
    }

    @Override
    public void onDone() {
        requestDismiss();
        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
                R.string.fav_sync_ok, Toast.LENGTH_SHORT).show();
        // The toast uses the application context because the sync can finish after the fragment
        // has been detached, and navigation back is only attempted while an activity still exists.
        if (getActivity() != null) {
            callbacks.handleBack();
        }
    }

    @Override
    public void onFailure(Exception e, int i) {
        requestDismiss();
        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
                R.string.http_connection_exception, Toast.LENGTH_SHORT).show();
        if (getActivity() != null) {
            callbacks.handleBack();
        }
    }
}
