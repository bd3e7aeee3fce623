/*
 * Drives the web-based intro page: links with the app's scheme and the host intro are handled
 * natively instead of being loaded. A /close link records the analytics consent choice, marks the
 * intro as shown and moves to the default page. /checkbox links add or remove interest ids in
 * AppSettings and set pendingSync; syncInterests later applies the change on close or when
 * instance state is saved. When a page is ready, the saved interests are pushed back into it
 * through its setCheckboxEnabled JavaScript function.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class IntroFragment extends WebFragment {

	/**
	 * Set when a checkbox link changed the stored interests; cleared only by a sync that runs
	 * after the intro has been shown.
	 */
	private boolean pendingSync;

    /**
     * Does nothing until the intro has been shown, so pendingSync stays set for a later call.
     * Interests are tracked only while the intro isn't done, and all timed notifications are
     * cancelled and then scheduled again.
     */
    protected void syncInterests() {
        if(pendingSync) {
            if(AppSettings.isIntroShown()) {
                if(!AppSettings.isIntroDone()) {
                    AnalyticsTracker.getInstance().trackInterests(AppSettings.getInterests());
                }

                TimedNotificationManager.cancelAll();
                TimedNotificationManager.scheduleAll();

                pendingSync = false;
            }
        }
    }

    @Override
    @SuppressLint("ApplySharedPref")
    protected boolean shouldOverrideUri(WebView view, Uri uri) {
        if (GuideUriBuilder.isAppLink(uri.getScheme())) {
            if ("intro".equalsIgnoreCase(uri.getHost())) {
                if ("/close".equals(uri.getPath())) {
                    // mark intro as shown on close
                    String action = uri.getQueryParameter("action");
                    if (action != null) {
                        // Only accept and reject change the consent preference; any other or
                        // missing action leaves it as it is. commit writes synchronously, which
                        // the lint suppression on this method permits.
                        if ("accept".equalsIgnoreCase(action)) {
                            EyeGuideCFApp.getInstance().getPreferences().edit().putBoolean("googleAnalyticsEnabled", true).commit();
                        } else if ("reject".equalsIgnoreCase(action)) {
                            EyeGuideCFApp.getInstance().getPreferences().edit().putBoolean("googleAnalyticsEnabled", false).commit();
                        }
                    }
                    // A non-empty hint parameter is shown to the user as a toast.
                    String hint = uri.getQueryParameter("hint");
                    if (!TextUtils.isEmpty(hint)) {
                        Toast.makeText(getContext(), hint, Toast.LENGTH_LONG).show();
                    }

                    // setIntroShown has to come before syncInterests, which otherwise leaves the
                    // pending changes unsynced.
                    AppSettings.setIntroShown();
                    syncInterests();

                    if (AppSettings.isIntroDone()) {
                        callbacks.handleUri(callbacks.getDefaultUri());
                    } else {
                        callbacks.handleUri(callbacks.getDefaultUri());
                    }

                    return true; // always overriden
                }
                else if ("/checkbox".equals(uri.getPath())) {
                    // A missing id or checked value leaves the interests unchanged, but the link
                    // is still consumed.
                    String id = uri.getQueryParameter("id");
                    String checked = uri.getQueryParameter("checked");
                    if (id != null && checked != null) {
                        Set<String> interests = AppSettings.getInterests();
                        // Edits a copy rather than the set returned by getInterests. It writes
                        // back only when membership actually changes, so a repeated click doesn't
                        // set pendingSync. Any checked value other than true removes the id.
                        Set<String> newInterests = interests != null ? new HashSet<>(interests) : new HashSet<String>();
                        if ("true".equals(checked)) {
                            if (!newInterests.contains(id)) {
                                newInterests.add(id);
                                AppSettings.setInterests(newInterests);
                                pendingSync = true;
                            }
                        } else {
                            if (newInterests.contains(id)) {
                                newInterests.remove(id);
                                AppSettings.setInterests(newInterests);
                                pendingSync = true;
                            }
                        }
                    }
                    return true; // always overriden
                }
            }
        }

        // fallback/default
        return super.shouldOverrideUri(view, uri);
	}

    @Override
	protected void onPageReady(final WebView webView) {
        super.onPageReady(webView);

        Set<String> interests = AppSettings.getInterests();
        if (interests != null && interests.size() > 0) {
            for (String id : interests) {
                // Each saved id is escaped before it goes inside the single-quoted JavaScript
                // literal.
                webView.loadUrl("javascript: setCheckboxEnabled('" + escapeJsString(id) + "');");
            }
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                builder.append(c);
            } else {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    @Override
	protected boolean shouldShowSettings() {
        return false;
    }

    @Override
    protected boolean isBookmarkAllowed() {
        return false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Flushes pending interest changes whenever state is saved, not just on close; the intro
        // must still have been shown for anything to happen.
        syncInterests();
    }
    
}
