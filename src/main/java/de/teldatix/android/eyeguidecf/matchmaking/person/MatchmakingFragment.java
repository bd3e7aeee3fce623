/*
 * Hosts the matchmaking web pages and turns the app links they trigger into sign-in, filter, edit
 * and sync actions, pushing the resulting state back into the page through javascript: URLs. A
 * sign-in takes one of several routes: the LinkedIn SDK, or a browser-based OAuth flow whose
 * callback URL is processed in doPreload. Each route ends in a profile JSON that becomes a VCard,
 * goes through attachPhotoAndSave for an optional picture, and reaches onProfileReceived, which
 * stores it and contacts the matchmaking server. The stored profile behind
 * MatchmakingApi.loadProfile/saveProfile is the shared state; nearly every step reloads it instead
 * of holding a copy. The fields filterId and filterType must be set before showScreen(25), because
 * onCreateDialog and onFilterSelected both read them.
 */
package de.teldatix.android.eyeguidecf.matchmaking.person;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.internals.LIAppVersion;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragment.WebFragment;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.manager.AuthCodeClient;
import de.teldatix.android.eyeguidecf.guide2015.manager.AuthTokenClient;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.contact.MatchmakingApi;
import de.teldatix.android.eyeguidecf.guide2015.contact.ThemeValues;
import de.teldatix.android.eyeguidecf.guide2015.contact.VCardContact;
import de.teldatix.android.eyeguidecf.guide2015.filter.FilterEntry;
import de.teldatix.android.eyeguidecf.guide2015.filter.ThemeFilterDialog;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import lib.common.text.Strings;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for displaying the matchmaking web pages and processing their actions.
 *
 */
public class MatchmakingFragment extends WebFragment implements ThemeFilterDialog.ThemeSelectionListener {

    /**
     * The "callback" query parameter of the fragment URI. While it is non-null, preload and
     * progress are enabled; doPreload sets it to null once handled, so a repeated preload does
     * nothing.
     */
    private String callbackUrl;
    /**
     * Theme id taken from the "id" parameter of a filter link; selects both the dialog's target
     * theme and the key in profile.themes that onFilterSelected writes to.
     */
    private String filterId;
    /**
     * Category taken from the "type" parameter of a filter link; when null, the dialog reads and
     * writes the theme's default values instead of a category list.
     */
    private String filterType;
    /**
     * LinkedIn profile request used by the code exchange in doPreload; unlike the SDK request in
     * openLinkedInLogin it also asks for picture-url and picture-urls::(original), which
     * handlePictureProfile reads.
     */
    protected final String profileApiUrl = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,email-address,public-profile-url,positions:(title,company:(name)),picture-url,picture-urls::(original))";
    /**
     * Theme selections derived from the networking profile, keyed by root theme id;
     * onProfileReceived moves them into the new profile once and resets this field to null so a
     * later sign-in cannot reuse them.
     */
    private HashMap<String, ThemeValues> selectionsByGroup = null;

    /**
     * Fragment default constructor.
     */
    public MatchmakingFragment() {
    }

    /**
     * On creation, any profile edited locally while offline or before sync is pushed to the
     * server.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any page loads, so a pending filter change is sent even if the user never
        // opens the filter dialog again.
        syncEditedProfile();
    }

    /**
     * Captures the callback parameter before handing view creation to the base class;
     * shouldPreload and shouldShowProgress depend on it.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // handle callback URL
        callbackUrl = uri.getQueryParameter("callback");

        return super.createContentView(inflater, container, savedInstanceState);
    }
    /**
     * Syncs only when the stored profile carries the expanded flag, which onFilterSelected sets.
     * The flag is cleared and saved before the request goes out, so a failed request does not
     * leave the profile marked for another attempt.
     */
    private void syncEditedProfile(){
        VCardContact profile = MatchmakingApi.loadProfile(getContext());
        if (profile != null && profile.expanded) {
            // profile changed locally, sync it with the server
            profile.expanded = false;
            MatchmakingApi.saveProfile(profile);

            // The server's JSON reply is merged into a freshly loaded profile and saved; the
            // application context is used so the lookup does not depend on the fragment still
            // being attached.
            MatchmakingApi.registerUser(getContext(), profile, new MatchmakingApi.ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    VCardContact profile = MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance().getApplicationContext());
                    try {
                        JSONObject jres = new JSONObject(response);
                        profile.readJson(jres);

                        MatchmakingApi.saveProfile(profile);
                    } catch (JSONException e) {
                        AppLog.logError(response, e);
                    }
                }

                // A 403 means the server no longer accepts this user. The profile is unmarked and
                // the page refreshed: with an id and e-mail present, updateMatchmakingState then
                // shows state 1 and starts a quiet refreshState.
                @Override
                public void onHttpError(int statusCode, String statusLine) {
                    // on 403, force a new sign-up
                    if (statusCode == 403) {

                        VCardContact profile = MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance().getApplicationContext());
                        profile.marked = false;
                        MatchmakingApi.saveProfile(profile);

                        updateMatchmakingState(webView, false);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Network failures surface as a dialog; HTTP errors other than 403 are
                    // ignored.
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }, profile.toVCard());
        }

    }

    /**
     * Builds the authorization URL from AuthCodeClient's configuration and asks the host to open
     * it, with the current page URI as the return target.
     */
    private void openAuthCodeLogin() {
        com.github.scribejava.core.oauth.OAuth20Service httpClient = AuthCodeClient.getInstance().createService(AuthCodeClient.getConfig());
        String requestUrl = httpClient.getAuthorizationUrl();
        callbacks.handleUri(GuideUriBuilder.webReturnUri(requestUrl, uri.toString()));
    }

    /**
     * Same pattern for the vmp link, using AuthTokenClient's networking configuration and a title
     * taken from the link so the opened page can show it.
     */
    private void openNetworkingLogin(String title){
        com.github.scribejava.core.oauth.OAuth20Service httpClient = AuthTokenClient.getInstance().createService(AuthTokenClient.getNetworkingConfig());
        String requestUrl = httpClient.getAuthorizationUrl();
        callbacks.handleUri(GuideUriBuilder.titledWebUri(requestUrl, title, uri.toString()));
    }
    /**
     * Either signs in through the LinkedIn SDK session or falls back to a browser authorization
     * built by createLinkedInService. The SDK route requests basic profile and e-mail scopes, then
     * fetches the profile and passes the JSON to handlePictureProfile; each failure point shows
     * the same sign-in-failed toast.
     */
    private void openLinkedInLogin() {

        if (Strings.isEmpty("") || LIAppVersion.isLIAppCurrent(getContext())) {
            // The application context keeps the session, API helper and toasts usable when the
            // callbacks arrive after the fragment has been detached.
            final Context context = EyeGuideCFApp.getInstance().getApplicationContext();

            LISessionManager.getInstance(context)
                    .init(getActivity(), Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS), new AuthListener() {

                        @Override
                        public void onAuthSuccess() {
                            APIHelper apiHelper = APIHelper.getInstance(context);
                            // These fields carry no picture entries, so handlePictureProfile falls
                            // back to optString("pictureUrl"), which yields an empty string rather
                            // than null when the key is absent.
                            apiHelper.getRequest(context, "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,email-address,public-profile-url,positions:(title,company:(name)))", new ApiListener() {
                                @Override
                                public void onApiSuccess(ApiResponse response) {

                                    try {
                                        JSONObject data = new JSONObject(response.getResponseDataAsString());
                                        // Any exception while parsing or handling the response is
                                        // reported only through the toast.
                                        handlePictureProfile(data);
                                    } catch (Exception e) {
                                        Toast.makeText(context, R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onApiError(LIApiError error) {
                                    Toast.makeText(context, R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onAuthError(LIAuthError error) {
                            Toast.makeText(context, R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
                        }
                    }, true);

        } else {
            // fall back to browser-based authorization
            com.github.scribejava.core.oauth.OAuth20Service httpClient = createLinkedInService();
            String requestUrl = httpClient.getAuthorizationUrl();
            callbacks.handleUri(GuideUriBuilder.webUri(requestUrl, uri.toString()));
        }
    }
    /**
     * Builds the scribejava OAuth 2.0 service for LinkedIn with the two scopes joined by a space;
     * both the authorization URL and the later code exchange in doPreload use it, so they share
     * one configuration.
     */
    com.github.scribejava.core.oauth.OAuth20Service createLinkedInService(){
        return new com.github.scribejava.core.builder.ServiceBuilder()

                .apiKey("")
                .apiSecret("")
                .callback("")
                .scope(TextUtils.join(" ", new String[]{Scope.R_BASICPROFILE.getName(), Scope.R_EMAILADDRESS.getName()}))

                .build(com.github.scribejava.apis.LinkedInApi20.instance());
    }

    /**
     * Converts the VCard into a new VCardContact, which replaces the stored profile, applies
     * pending selections and saves it. Without an e-mail it opens the edit page and asks for one;
     * otherwise it sends the vCard text to the server to sign up or log in.
     */
    void onProfileReceived(VCard profile) {

        VCardContact userProfile = new VCardContact();
        userProfile.fromVCard(profile);
        // Selections collected by handleVisitingDaysAndSectors override whatever themes the VCard
        // conversion produced.
        if (selectionsByGroup != null) {
            userProfile.themes = selectionsByGroup;
            selectionsByGroup = null;
        }

        // save the user's profile
        MatchmakingApi.saveProfile(userProfile);

        // The server flow needs an e-mail, so a profile without one goes to the edit page first;
        // the dialog only explains why.
        if (Strings.isEmpty(userProfile.getEmail())) {
            // show edit page
            callbacks.handleUri(GuideUriBuilder.editUri());

            AlertDialog.Builder dlgEnterEmail = new AlertDialog.Builder(getContext());
            dlgEnterEmail.setTitle(R.string.mm_matchmaking);
            dlgEnterEmail.setMessage(R.string.mm_enter_email);
            dlgEnterEmail.setPositiveButton(android.R.string.ok, null);
            dlgEnterEmail.create().show();

        } else {
            // sign up or log in by entering the profile
            MatchmakingUtils.fetchMatchmakingProfile(getContext(), profile.write(), new MatchmakingApi.ResponseCallback() {
                // On success the sign-up page is dropped from history, so back navigation cannot
                // return to it.
                @Override
                public void onSuccess(String response) {
                    // remove the web page with the sign- up page from the stack
                    webView.clearHistory();

                    // The reply can arrive after the fragment has been detached; the state update
                    // and the confirmation dialog both need a context, so both are skipped then.
                    if (getContext() != null) {
                        updateMatchmakingState(webView, false);

                        MatchmakingUtils.showEmailConfirmedDialog(getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // refresh the login state
                                refreshState(true);
                            }
                        });
                    }
                }

                // HTTP errors from the sign-up call are ignored here, leaving the page as it was.
                @Override
                public void onHttpError(int statusCode, String statusLine) {
                }

                // A network failure still clears history and redraws the page from the stored
                // profile, which was already saved above, so the page shows state 1 or 2 rather
                // than the sign-up form.
                @Override
                public void onFailure(Exception e) {
                    // remove the web page with the sign- up page from the stack
                    webView.clearHistory();

                    // back to log in screen
                    updateMatchmakingState(webView, false);

                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            });
        }
    }

    /**
     * Queries the server without a follow-up listener; the flag decides whether a network failure
     * shows a dialog.
     */
    private void refreshState(boolean showErrorDialog) {
        fetchUserState(showErrorDialog, null);
    }

    /**
     * Called by fetchUserState only after a successful reply has been parsed; userExists is true
     * when the reply contains a "user" object. On HTTP errors, network failure or bad JSON it is
     * not called, so the action waiting on it does not happen.
     */
    public interface UserLookupListener {
        void onUserChecked(boolean userExists);
    }

    /**
     * Sends the stored id and lastChanged value to the server and merges the reply into a freshly
     * loaded profile. Example: {"confirmed":false,"user":{...}} stores marked=false unless
     * readJson changes it, treats the user as confirmed because "user" is present, saves, redraws
     * the page and reports userExists=true to the listener.
     */
    private void fetchUserState(boolean showErrorDialog, final UserLookupListener listener) {
        VCardContact profile = MatchmakingApi.loadProfile(getContext());

        MatchmakingApi.updateUser(getContext(), new MatchmakingApi.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                VCardContact profile = MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance().getApplicationContext());

                try {
                    JSONObject jres = new JSONObject(response);

                    // getBoolean throws when "confirmed" is missing; the catch below then skips
                    // saving, redrawing and the listener.
                    profile.marked = jres.getBoolean("confirmed");
                    boolean confirmed = profile.marked;

                    boolean exists = jres.has("user");
                    if (exists) {
                        JSONObject ures = jres.getJSONObject("user");
                        profile.readJson(ures);
                        confirmed = true; // confirmed implied
                    }

                    MatchmakingApi.saveProfile(profile);

                    // Only a confirmed result redraws the page; an unconfirmed one leaves the
                    // current state in place.
                    if (confirmed) {
                        updateMatchmakingState(webView, false);
                    }

                    if (listener != null) {
                        listener.onUserChecked(exists);
                    }

                } catch (JSONException e) {
                    AppLog.logError(e);
                }
            }

            @Override
            public void onHttpError(int statusCode, String statusLine) {
            }

            @Override
            public void onFailure(Exception e) {
                // Background refreshes started by updateMatchmakingState pass false, so only
                // user-triggered refreshes show the error dialog.
                if (showErrorDialog) {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }
        }, profile.getId(), profile.lastChanged);
    }

    // escapes a value for use inside a quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are escaped first; otherwise the backslashes added for quotes would be
        // doubled again. Example: a"b becomes a\"b. String.valueOf turns a null value into the
        // text null.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Calls the page's greeting and image functions with escaped values; an empty argument is sent
     * when there is no image, so a previously shown image gets replaced. It is reached from
     * updateMatchmakingState only after a stored profile was found.
     */
    private void injectGreeting(WebView webView) {
        VCardContact profile = MatchmakingApi.loadProfile(getContext());
        webView.loadUrl("javascript:setMMGreeting(\"" + escapeJs(profile.getDisplayName()) + "\")");

        if (profile.getImage() != null && !profile.getImage().isEmpty()) {
            webView.loadUrl("javascript:setMMProfileImage(\"" + escapeJs(profile.getImage()) + "\")");
        } else {
            webView.loadUrl("javascript:setMMProfileImage(\"\")");
        }
    }

    /**
     * Writes one selection block per category and configured theme id into the page. Example: two
     * categories and three configured themes give six setMMFilterSelection calls; themes with no
     * stored values get the "none selected" markup.
     */
    private void injectFilterSelections(WebView webView) {
        VCardContact profile = MatchmakingApi.loadProfile(getContext());

        String[] themeIds = AppSettings.getMatchMakingThemes();
        for (String type : ThemeValues.categories()) {
            for (String themeId : themeIds) {
                ThemeValues themeValues = profile.themes.get(themeId);

                List<String> selection = null;
                if (themeValues != null) {
                    selection = themeValues.getValues(type);
                }

                // Only lists with two or more entries are passed to FilterEntry.reduceSelection;
                // single entries and empty lists are rendered as they are.
                if (selection != null && selection.size() > 1) {
                    selection = FilterEntry.reduceSelection(themeId, selection);
                }

                // The HTML is escaped for the single-quoted JavaScript argument, not for HTML; the
                // markup itself is meant to be rendered.
                String selectionHtml = buildSelectionHtml(selection);
                webView.loadUrl("javascript:setMMFilterSelection('" + themeId + "', '" + type + "', '" + escapeJs(selectionHtml) + "')");
            }
        }
    }

    /**
     * Null or empty input yields a red paragraph with the none-selected text; otherwise the ids
     * are loaded as themes and each label becomes a list item inside one ul element.
     */
    private String buildSelectionHtml(List<String> themeIds) {
        String selectionHtml;
        if (themeIds == null || themeIds.size() <= 0) {
            selectionHtml = "<p style=\"color:red;\">" + getContext().getString(R.string.mm_none_selected) + "</p>";
        } else {
            ThemeQuery q = new ThemeQuery(themeIds);
            // The query returns a generic collection, so the raw cast is what makes the Theme loop
            // below compile.
            List<Theme> themes = (List) q.findAll(LoadMode.DETAIL);

            StringBuilder sb = new StringBuilder();
            sb.append("<ul>");
            for (Theme theme : themes) {
                sb.append("<li>");
                sb.append(theme.getLabel());
                sb.append("</li>");
            }
            sb.append("</ul>");

            selectionHtml = sb.toString();
        }
        return selectionHtml;
    }

    /**
     * Asks the server to resend the confirmation mail for the stored id; success redraws the page
     * and a network failure shows a dialog, while HTTP errors are ignored.
     */
    private void resendConfirmation() {
        VCardContact profile = MatchmakingApi.loadProfile(getContext());

        MatchmakingApi.resendConfirmation(getContext(), new MatchmakingApi.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                updateMatchmakingState(webView, false);
            }

            @Override
            public void onHttpError(int statusCode, String statusLine) {
            }

            @Override
            public void onFailure(Exception e) {
                MatchmakingUtils.showNetworkErrorDialog(getContext());
            }
        }, profile.getId());
    }

    /**
     * Dialog 25 is the filter dialog requested by the filter link. It preselects the stored values
     * for filterType, or the defaults when no type was given; with no stored values for the theme,
     * it opens with a null state.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        // matchmaking filter dialog
        if (id == 25) {
            final Theme filterTheme;
            filterTheme = EntityLoader.getTheme(filterId);

            VCardContact profile = MatchmakingApi.loadProfile(getContext());
            ThemeValues themeValues = profile.themes.get(filterId);

            FilterState state = null;
            if (themeValues != null) {
                // prepare selection for dialog
                List<String> selection = filterType == null ? themeValues.getDefaultValues() : themeValues.getValues(filterType);
                state = new FilterState();
                // The selection is keyed by the theme's name, which matches how onFilterSelected
                // later reads the first theme name back out of the state.
                state.putTheme(filterTheme.getName(), selection, null);
            }

            ThemeFilterDialog dlg = new ThemeFilterDialog(getActivity(), Contact.class, this, state);
            // The per-theme answer limit from AppSettings is applied to the dialog's target theme.
            dlg.setTargetFilter(filterTheme, AppSettings.getMatchMakingAnswerLimit(filterId));
            return dlg;

        } else
            return super.onCreateDialog(id);
    }

    /**
     * Writes the dialog result back into the profile under filterId, creating the ThemeValues
     * entry on first use. It then marks the profile for sync, redraws the selections and tries to
     * sync.
     */
    @Override
    public void onFilterSelected(FilterState state) {
        VCardContact profile = MatchmakingApi.loadProfile(getContext());

        // prepare selection for storage
        ThemeValues themeValues = profile.themes.get(filterId);
        if (themeValues == null) {
            themeValues = new ThemeValues();
            profile.themes.put(filterId, themeValues);
        }

        List<String> selection = null;
        Collection<String> categories = state.getThemeNames();
        // Only the first theme name in the state is read, since the dialog targets a single theme;
        // an empty state stores a null selection.
        if (categories.size() > 0) {
            String category = categories.iterator().next();
            selection = new ArrayList<String>(state.getThemeIds(category));
        }

        // Mirrors onCreateDialog: a null filterType edits the default values, otherwise the named
        // category.
        if (filterType == null) {
            themeValues.setDefaultValues(selection);
        } else {
            themeValues.setValues(filterType, selection);
        }

        // mark for sync
        profile.expanded = true;

        // show update
        injectFilterSelections(webView);

        // sync with server, if it registered...
        syncEditedProfile();
    }

    /**
     * Handles app links whose host matches the matchmaking host, with the leading slash stripped
     * from the path. Example: a link with path /filter?id=X&type=offer selects the "filter" case.
     * Unknown paths, other hosts and ordinary URLs go to the base class.
     */
    @Override
    protected boolean shouldOverrideUri(WebView webView, final Uri uri) {
        String scheme = uri.getScheme();
        if (GuideUriBuilder.isAppLink(scheme)) {
            String host = uri.getHost();
            if (EyeGuideCFApp.getInstance().uriHostMatchmaking.equalsIgnoreCase(host)) {
                String path = uri.getPath();
                if (path != null) {
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }

                    switch (path) {
                        case "list":
                            // open a list
                            callbacks.handleUri(uri);
                            return true;

                        case "filter":
                            // The dialog opens only after a successful server lookup; the filter
                            // parameters are read at that point, and userExists is not consulted.
                            fetchUserState(true, new UserLookupListener() {
                                @Override
                                public void onUserChecked(boolean userExists) {
                                    // show appropriate theme dialog
                                    filterId = uri.getQueryParameter("id");
                                    filterType = uri.getQueryParameter("type");
                                    showScreen(25);
                                }
                            });
                            return true;

                        case "edit":
                            VCardContact profile = MatchmakingApi.loadProfile(getContext());
                            // An unregistered profile has nothing to refresh, so the edit page
                            // opens at once; otherwise it opens only after a successful lookup.
                            if (profile == null || Strings.isEmpty(profile.getId())) {
                                // not registered yet, open the edit page directly
                                callbacks.handleUri(uri);

                            } else {
                                // refresh the user state before opening the edit page
                                fetchUserState(true, new UserLookupListener() {
                                    @Override
                                    public void onUserChecked(boolean userExists) {
                                        callbacks.handleUri(uri);
                                    }
                                });
                            }
                            return true;

                        case "linkedin":
                            openLinkedInLogin();
                            return true;

                        case "mybookfair":
                            openAuthCodeLogin();
                            return true;
                        case "vmp":
                            openNetworkingLogin(uri.getQueryParameter("title"));
                            return true;

                        case "retry":
                            // user wants another sync
                            refreshState(true);
                            return true;

                        case "resend":
                            // resend confirmation mail
                            resendConfirmation();
                            return true;
                    }
                }
            }
        }

        return super.shouldOverrideUri(webView, uri);
    }

    @Override
    protected void onPageReady(WebView webView) {
        // Every finished page load gets the current matchmaking state pushed into it.
        updateMatchmakingState(webView, false);
    }

    /**
     * Returns early when detached. With an id and an e-mail it chooses state 2 for a marked
     * profile, otherwise state 1 plus a quiet refresh; without both it chooses state 0. Every
     * caller in this class passes false, so state 1 comes only from an unmarked profile, and the
     * refresh calls back here once the server reports the user as confirmed.
     */
    private void updateMatchmakingState(WebView webView, boolean isSyncing) {
        if (getContext() == null) {
            return;
        }

        VCardContact profile = MatchmakingApi.loadProfile(getContext());

        // check if a profile with id and e-mail exists. if yes, show alternative screen
        if (profile != null && !Strings.isEmpty(profile.getId()) && !Strings.isEmpty(profile.getEmail())) {
            if (!isSyncing && profile.marked) {
                webView.loadUrl("javascript:setMMState(2)");
            } else {
                webView.loadUrl("javascript:setMMState(1)");
                refreshState(false);
            }

            // show greeting and filter state
            injectGreeting(webView);
            // Greeting and selections are injected only for a registered profile, since both read
            // fields that exist only then.
            injectFilterSelections(webView);

        } else {
            webView.loadUrl("javascript:setMMState(0)");
        }
    }

    @Override
    protected boolean shouldPreload() {
        // Preload work exists only while a callback URL is pending.
        return callbackUrl != null;
    }

    @Override
    protected boolean shouldShowProgress() {
        // Progress is shown for the same condition, covering the network exchange in doPreload.
        return callbackUrl != null;
    }

    @Override
    protected void doPreload() throws IOException, JSONException, InterruptedException, ExecutionException {
        // Processes the callback only when no registered profile exists yet. Each of the three
        // blocks checks a prefix, obtains a token (by code exchange or from the URL fragment) and
        // fetches a profile JSON. It then hands that JSON to a handler on the UI thread. Any error
        // other than a user cancellation throws with the callback URL in the message.
        if (callbackUrl != null) {
            VCardContact profile = MatchmakingApi.loadProfile(getContext());
            if (profile == null || Strings.isEmpty(profile.getId())) {

                // check if we need to process an authorization code response
                if (!Strings.isEmpty("")) {
                    if (callbackUrl.startsWith("")) {
                        Uri callbackUri = Uri.parse(callbackUrl);
                        String code = callbackUri.getQueryParameter("code");
                        if (code != null) {
                            // Cleared before the network calls, so an exception thrown by the
                            // exchange does not leave the same code to be replayed.
                            callbackUrl = null;  // invalidate callback URL

                            final com.github.scribejava.core.oauth.OAuth20Service httpClient = AuthCodeClient.getInstance().createService(AuthCodeClient.getConfig());

                            // Exchanges the authorization code for an access token; this blocks
                            // until the server replies.
                            com.github.scribejava.core.model.OAuth2AccessToken accessToken = httpClient.getAccessToken(code);

                            com.github.scribejava.core.model.OAuthRequest request = new com.github.scribejava.core.model.OAuthRequest(com.github.scribejava.core.model.Verb.GET,
                                    "https://accounts.example/auth/profile");

                            request.addHeader("Accept", "application/json");

                            // Signs the profile request with the token just obtained.
                            httpClient.signRequest(accessToken, request);

                            String content = httpClient.execute(request).getBody();
                            final JSONObject responseJson = new JSONObject(content);
                            // The handler updates fragment state and starts Glide, so it is posted
                            // to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleFavSyncUser(responseJson);
                                }
                            });

                        } else {
                            String error = callbackUri.getQueryParameter("error");
                            // An access_denied error is a cancellation and ends quietly; a missing
                            // error or any other value throws.
                            if (error == null || !(error.equals("access_denied")))
                                throw new RuntimeException("No code given: " + callbackUrl);
                        }
                    }
                }
                // check if we need to process an access token response
                if (!Strings.isEmpty("")) {
                    if (callbackUrl.startsWith("")) {
                        // The token comes from the URL fragment; null means the callback carried
                        // no token.
                        final com.github.scribejava.core.model.OAuth2AccessToken accessToken = AuthTokenClient.parseTokenFragment(callbackUrl);
                        if (accessToken != null) {
                            com.github.scribejava.core.oauth.OAuth20Service httpClient = AuthTokenClient.getInstance().createService(AuthTokenClient.getNetworkingConfig());

                            com.github.scribejava.core.model.OAuthRequest profileRequest = new com.github.scribejava.core.model.OAuthRequest(com.github.scribejava.core.model.Verb.GET, AuthTokenClient.getProfileUrl());

                            httpClient.signRequest(accessToken, profileRequest);

                            // The body is parsed as JSON below; a malformed body throws
                            // JSONException out of doPreload.
                            String profileData = httpClient.execute(profileRequest).getBody();

                            final JSONObject profileJson = new JSONObject(profileData);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Converts visiting days and sectors into theme selections
                                    // before the profile is saved.
                                    handleVisitingDaysAndSectors(profileJson);
                                }
                            });

                        } else {
                            Uri callbackUri = Uri.parse(callbackUrl);
                            String error = callbackUri.getQueryParameter("error");
                            if (error == null || !(error.equals("access_denied")))
                                throw new RuntimeException("No code given: " + callbackUrl);
                        }
                    }
                }
                // check if we need to process the auth response from LinkedIn
                if (!Strings.isEmpty("")) {
                    if (callbackUrl.startsWith("")) {
                        Uri callbackUri = Uri.parse(callbackUrl);
                        String code = callbackUri.getQueryParameter("code");
                        if (code != null) {
                            callbackUrl = null;  // invalidate callback URL

                            // make server code exchange
                            final com.github.scribejava.core.oauth.OAuth20Service httpClient = createLinkedInService();

                            // Code exchange with the same service configuration that built the
                            // authorization URL.
                            com.github.scribejava.core.model.OAuth2AccessToken accessToken = httpClient.getAccessToken(code);

                            com.github.scribejava.core.model.OAuthRequest request = new com.github.scribejava.core.model.OAuthRequest(com.github.scribejava.core.model.Verb.GET,
                                    profileApiUrl);

                            // LinkedIn's v1 API returns JSON with this header; the language header
                            // requests German-localised values.
                            request.addHeader("x-li-format", "json");
                            request.addHeader("Accept-Language", "de-DE");

                            httpClient.signRequest(accessToken, request);

                            String content = httpClient.execute(request).getBody();

                            final JSONObject responseJson = new JSONObject(content);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handlePictureProfile(responseJson);
                                }
                            });

                        } else {
                            String error = callbackUri.getQueryParameter("error");
                            // Either of the two user-cancel errors ends quietly; a missing error
                            // or any other value throws.
                            if (error == null || !(error.equals("user_cancelled_authorize")) && !(error.equals("user_cancelled_login")))
                                throw new RuntimeException("No code given: " + callbackUrl);
                        }
                    }
                }
                // Cleared even when no block matched, so the callback is processed at most once.
                callbackUrl = null;  // invalidate callback URL
            }
        }
    }

    /**
     * Builds the VCard from the profile JSON and records the first signed-in e-mail under the
     * favsynchuser preference, leaving an existing value untouched; the card then continues
     * without a picture.
     */
    private void handleFavSyncUser(JSONObject responseJson){

        final VCard card = MatchmakingUtils.createVCard(responseJson);
        if (Strings.isEmpty(EyeGuideCFApp.getInstance().getRawString("favsynchuser"))) {
            VCardContact userProfile = new VCardContact();
            userProfile.fromVCard(card);
            EyeGuideCFApp.getInstance().putStringPref("favsynchuser", userProfile.getEmail());
        }
        attachPhotoAndSave(card, null);
    }


    /**
     * Maps visiting days to the theme's default values and sector ids (prefixed "MM.") to the
     * "offer" category, keyed by root theme id. In each list, only themes that share the root of
     * the first known theme are kept; unknown ids and other roots are logged and dropped.
     */
    private void handleVisitingDaysAndSectors(JSONObject responseJson){
        final VCard card = MatchmakingUtils.createVCardFromAttributes(responseJson);
        final String pictureUrl = MatchmakingUtils.getImageUrl(responseJson);

        List<String> visiting = MatchmakingUtils.getVisitingDays(responseJson);
        List<String> sectorIds = MatchmakingUtils.getSectorIds(responseJson);

        selectionsByGroup = new HashMap<>();
        if (visiting != null && !visiting.isEmpty()) {
            ThemeValues themeValues = new ThemeValues();
            themeValues.setDefaultValues(new ArrayList<String>());

            String group = null;
            for (int i = 0; i < visiting.size(); i++) {
                // Example: days d1, d2 and x, with d1 and d2 under root R and x unknown, give R
                // mapped to defaults [d1, d2].
                Theme t = EntityLoader.getTheme(visiting.get(i));
                if (t == null) {
                    // not in our system
                    AppLog.logDebug("unknown visiting day: " + visiting.get(i));
                } else {
                    if (group == null) {
                        group = t.getRootId();
                        themeValues.addDefaultValue(t.getId());
                    }else{
                        if (group.equals(t.getRootId())){
                            themeValues.addDefaultValue(t.getId());
                        }else{
                            // not in same group
                            AppLog.logDebug("mismatch for visiting day: " + visiting.get(i));
                        }
                    }
                }
            }
            if (group != null && !themeValues.getDefaultValues().isEmpty()){
                selectionsByGroup.put(group, themeValues);
            }
        }

        if (sectorIds != null && !sectorIds.isEmpty()) {
            ThemeValues themeValues = new ThemeValues();
            themeValues.setValues("offer", new ArrayList<String>());

            String group = null;
            for (int i = 0; i < sectorIds.size(); i++) {
                Theme t = EntityLoader.getTheme("MM." + sectorIds.get(i));
                if (t == null) {
                    // not in our system
                    AppLog.logDebug("unknown sector: " + sectorIds.get(i));
                } else {
                    if (group == null) {
                        group = t.getRootId();
                        themeValues.addValue("offer", t.getId());
                    }else{
                        if (group.equals(t.getRootId())){
                            themeValues.addValue("offer", t.getId());
                        }else{
                            // not in same group
                            AppLog.logDebug("mismatch for sector: " + sectorIds.get(i));
                        }
                    }
                }
            }
            if (group != null && !themeValues.getValues("offer").isEmpty()){
                // When both lists resolve to the same root, this put replaces the visiting-day
                // entry for that root.
                selectionsByGroup.put(group, themeValues);
            }
        }

        // An empty map is turned back into null, so onProfileReceived keeps the VCard's own
        // themes.
        if (selectionsByGroup.isEmpty()){
            // default if all values are dropped
            selectionsByGroup = null;
        }

        attachPhotoAndSave(card, pictureUrl);
    }

    /**
     * Prefers the first entry of pictureUrls.values, which the doPreload request fills with the
     * original picture, and falls back to the pictureUrl field.
     */
    private void handlePictureProfile(JSONObject responseJson){

        final VCard card = MatchmakingUtils.createLinkedInVCard(responseJson);
        JSONObject pictureUrls = responseJson.optJSONObject("pictureUrls");
        String pictureUrl = null;
        if (pictureUrls != null) {
            JSONArray values = pictureUrls.optJSONArray("values");
            if (values != null)
                try {
                    pictureUrl = values.getString(0);
                } catch (JSONException e) {
                    AppLog.logError(e);
                }
        }

        if (pictureUrl == null) {
            pictureUrl = responseJson.optString("pictureUrl");
        }
        attachPhotoAndSave(card, pictureUrl);


    }
    // attaches the profile picture, if any, before handing the card on
    private void attachPhotoAndSave(final VCard card, String pictureUrl){
        // A null URL skips loading and saves the card directly; with a URL, the card is saved only
        // after Glide has either succeeded or failed.
        if (pictureUrl != null) {
            com.bumptech.glide.Glide.with(getContext())
                    .asBitmap()
                    .load(pictureUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull final Bitmap bitmap, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                            // When the activity is gone the result is dropped, so the profile is
                            // not saved in that case.
                            if (MatchmakingFragment.this.getActivity() != null) {
                                MatchmakingFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        // Quality 100 keeps the JPEG as close to the loaded bitmap
                                        // as the format allows before it is embedded in the card.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                        byte[] buffer = bos.toByteArray();

                                        card.addPhoto(new Photo(buffer, ImageType.JPEG));

                                        onProfileReceived(card);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);

                            // A failed picture load still completes the sign-in, just without a
                            // photo.
                            if (MatchmakingFragment.this.getActivity() != null) {
                                MatchmakingFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProfileReceived(card);
                                    }
                                });
                            }
                        }
                    });
        } else {
            onProfileReceived(card);
        }
    }
}
