package de.teldatix.android.eyeguidecf.fragment;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

/**
 * Fragment that intercepts callback links and opens them as guide URIs.
 *
 */
public class LinkInterceptFragment extends ReturnWebFragment
{
    @Override
    protected boolean shouldOverrideUri(WebView view, Uri url)
    {
        String uri = url.toString();

        // handle direct callback URLs
        if (remoteUrl != null
            && uri.startsWith(""))
        {
            // Tracking is turned off and the web view hidden before the return is handled and the
            // callback URI goes to the listener.
            noTracking = true;
            view.setVisibility(View.GONE);
            hideKeyboard();

            callbacks.handleUri(buildCallbackUri(url));
            return true;
        }

        return false;

    }

}
