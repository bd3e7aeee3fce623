/*
 * Stops the WebView from navigating on any URL load and hands the URL to onUrlSelected in the
 * subclass instead.
 */
package de.teldatix.android.eyeguidecf.views.handlers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class LinkInterceptWebViewClient extends WebViewClient{

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        onUrlSelected(view, url);
        return true;
    }

    public abstract void onUrlSelected(WebView view, String url);
}
