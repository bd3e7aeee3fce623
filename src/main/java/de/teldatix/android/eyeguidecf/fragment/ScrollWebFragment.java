/*
 * Shows a web page zoomed fully out and runs page scripts once it is ready: first swaptiles, then
 * scroll half a second later. Every navigation is reported to analytics as a quick-link click, but
 * the web view still loads it.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

public class ScrollWebFragment extends WebFragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onWebViewCreated(WebView webView) {
        // A scale of 1 percent makes the web view start at its smallest zoom, fitting the page
        // width.
        webView.setInitialScale(1);
    }

    @Override
    protected void onPageReady(final WebView view) {
        view.loadUrl("javascript: swaptiles();");
        // The 500 ms delay gives the first script time to take effect before the scroll script
        // runs, and the runnable holds the final view reference.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.loadUrl("javascript: scroll();");
                }
            }
        }, 500);
    }


    @Override
    protected boolean shouldOverrideUri(WebView view, Uri uri) {
        String nodeId = null;
        // For app links the routed node id is tracked; for other schemes, or an empty id, the full
        // URI string is tracked instead.
        if (GuideUriBuilder.isAppLink(uri.getScheme())) {
            nodeId = UriFragmentRouter.getId(uri);
        }
        AnalyticsTracker.getInstance().trackQuicklinkClick(
                TextUtils.isEmpty(nodeId) ? uri.toString() : nodeId);
        // Returning false leaves the navigation to the web view; this override only records it.
        return false;
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }
}
