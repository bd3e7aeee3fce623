/*
 * Handles a matching navigation by hiding the web view, closing the keyboard and giving the opener
 * the return URL with the navigated URI attached as its callback parameter, instead of letting the
 * page load.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

/**
 * Webviewer for opaque URLs using "return" URL as return/callback URL
 */
public class HiddenWebFragment extends OAuthTitleWebFragment {

    @Override
    protected boolean shouldOverrideUri(WebView view,
                                        Uri uri) {
        String urlString = uri.toString();
        if (remoteUrl != null && urlString.startsWith("")) {
            noTracking = true;
            view.setVisibility(View.GONE);
            hideKeyboard();
            Uri callbackUri = buildCallbackUri(uri);
            callbacks.handleUri(callbackUri);
            return true;
        }
        return false;
    }
}
