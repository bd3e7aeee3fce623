/*
 * Base for web views that hand a result back through a "return" URL read from the fragment's URI.
 * Subclasses intercept navigation and call buildCallbackUri to wrap the intercepted URI into that
 * return URL. It also disables bookmarking and the browser option.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.Set;

/**
 * Webviewer for URLs using "return" URL as return/callback URL.
 */
public class ReturnWebFragment extends WebFragment {

    /**
     * Package-visible so subclasses can check it; null when the URI has no "return" parameter.
     */
    String returnUrl;

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container,
                                       final Bundle savedInstanceState) {
        // Read before the superclass builds the view, so the value is already set when the page
        // starts loading and navigations are intercepted.
        returnUrl = uri.getQueryParameter("return");
        return super.createContentView(inflater, container, savedInstanceState);
    }

    protected Uri buildCallbackUri(final Uri uri) {
        Uri returnUri = Uri.parse(returnUrl);
        Uri.Builder builder = returnUri.buildUpon();
        builder.clearQuery();
        Set<String> params = returnUri.getQueryParameterNames();
        if (params != null) {
            for (String name : params) {
                // An existing callback parameter is skipped so the result never carries two.
                if (name.equals("callback")) {
                    continue;
                }
                builder.appendQueryParameter(name, returnUri.getQueryParameter(name));
            }
        }
        builder.appendQueryParameter("callback", uri.toString());
        return builder.build();
    }

    @Override
    protected boolean shouldShowBrowserOption() {
        return false;
    }

    protected void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view == null) {
                // When nothing has focus, a fresh unattached view supplies the window token so the
                // hide call still has an argument.
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected boolean isBookmarkAllowed() {
        return false;
    }

}
