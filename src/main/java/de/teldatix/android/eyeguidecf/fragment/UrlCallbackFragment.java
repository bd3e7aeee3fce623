/*
 * Intercepts a matching navigation, closes the keyboard and passes the URL to the opener. The URL
 * goes inside the return URL's callback parameter when a return URL was given, or as a plain
 * URL-only URI when it was not. Returning true stops the web view from loading the URL.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.net.Uri;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

/**
 * Webviewer for URLs using "callback" URL as "return URL" to opener
 */
public class UrlCallbackFragment extends ReturnWebFragment {

    @Override
    protected boolean shouldOverrideUri(WebView view, Uri uri) {
        String urlString = uri.toString();
        if (remoteUrl != null && urlString.startsWith("")) {
            hideKeyboard();
            if (returnUrl != null) {
                Uri callbackUri = buildCallbackUri(uri);
                callbacks.handleUri(callbackUri);
            } else {
                callbacks.handleUri(GuideUriBuilder.urlOnlyUri(urlString));
            }
            return true;
        }
        return false;
    }
}
