/*
 * Supplies the scribejava OAuth 2.0 settings for a token-type (implicit) grant, where the access
 * token comes back in the redirect URL's fragment. getSyncConfig and getNetworkingConfig build
 * configs whose scope is read from a URL in the app's URL config. getAuthorizationBaseUrl fills in
 * and localizes the configured authorize URL, and parseTokenFragment turns the returned redirect
 * into an OAuth2AccessToken.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Connects to the remote server to fetch an OAuth2 token used for API authentication.
 */
public class AuthTokenClient extends com.github.scribejava.core.builder.api.DefaultApi20 {
    public static AuthTokenClient getInstance() {
        return AuthTokenClient.Holder.instance;
    }

    /**
     * The scope is the URL's scope query parameter, so a URL without one leaves the scope null;
     * state tells the sync and networking flows apart.
     */
    private static com.github.scribejava.core.model.OAuthConfig buildConfig(String oauth_auth_url, String state) {
        // the scope is taken from the query of the configured auth url
        Uri contextUri = Uri.parse(oauth_auth_url);
        return new com.github.scribejava.core.model.OAuthConfig(
            "",
            "",
            null,
            null,
            contextUri.getQueryParameter("scope"),
            null,
            state,
            "token",
            null,
            null, null);
    }

    public static com.github.scribejava.core.model.OAuthConfig getSyncConfig() {
        final String oauth_auth_url = EyeGuideCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");
        return buildConfig(oauth_auth_url, "sync");
    }

    public static com.github.scribejava.core.model.OAuthConfig getNetworkingConfig() {
        final String oauth_auth_url = EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_attendee_profile_auth_url");
        return buildConfig(oauth_auth_url, "networking");
    }

    /**
     * In the token-type flow the token arrives in the redirect fragment and is read by
     * parseTokenFragment, so no token endpoint address is given.
     */
    @Override
    public String getAccessTokenEndpoint() {
        return null;
    }

    /**
     * Replaces each $(LANGUAGE) marker; language codes other than de, en, fr, es and fa, including
     * null, become en.
     */
    private String localizeUrl(String url) {
        // prepare url
        String langcode = StorageManager.INSTANCE.getLanguageCode();
        if (!"de".equals(langcode)
            && !"en".equals(langcode)
            && !"fr".equals(langcode)
            && !"es".equals(langcode)
            && !"fa".equals(langcode)) {
            langcode = "en"; // fallback locale
        }
        return url.replace("$(LANGUAGE)", langcode);
    }

    /**
     * The client ID is URL-encoded before it replaces $(CLIENT_ID). The configured URL's query is
     * dropped after the placeholders are filled; buildConfig reads the scope from that same query
     * into the config instead.
     */
    @Override
    protected String getAuthorizationBaseUrl() {
        // retrieve config
        final String authUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("oauth_auth_url");

        // prepare template params
        String client_id = "";
        try {
            client_id = URLEncoder.encode(client_id, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logException(e);
        }
        Uri url = Uri.parse(localizeUrl(authUrl
            .replace("$(CLIENT_ID)", client_id)
        ));
        Uri.Builder b = url.buildUpon();
        b.clearQuery();
        return b.toString();
    }

    public static String getSyncUrl() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_sync_url");
    }

    public static String getProfileUrl() {
        return EyeGuideCFApp.getInstance().getUrlConfig().getString("vmp_attendee_profile_url");
    }

    /**
     * Everything after the first '#' is read as &-separated key=value pairs; with no '#', indexOf
     * gives -1 and the whole string is parsed. Example:
     * cb#access_token=abc&token_type=bearer&expires_in=3600 yields token abc, type bearer, expiry
     * 3600. Unknown keys and pairs without exactly one '=' (such as a value containing '=') are
     * skipped, values are not URL-decoded, a non-numeric expires_in throws NumberFormatException,
     * and null is returned when no access_token is found.
     */
    public static com.github.scribejava.core.model.OAuth2AccessToken parseTokenFragment(String url) {
        String fragment = url.substring(url.indexOf('#') + 1, url.length());

        String accessToken = null, tokenType = null, refreshToken = null, scope = null;
        Integer expiresIn = null;
        for (String pair : fragment.split("&")) {
            String[] param = pair.split("=");
            if (param.length == 2) {
                switch (param[0]) {
                    case "access_token":
                        accessToken = param[1];
                        break;
                    case "token_type":
                        tokenType = param[1];
                        break;
                    case "expires_in":
                        expiresIn = Integer.parseInt(param[1]);
                        break;
                    case "refresh_token":
                        refreshToken = param[1];
                        break;
                    case "scope":
                        scope = param[1];
                        break;
                }
            }
        }
        if (accessToken != null) {
            return new com.github.scribejava.core.model.OAuth2AccessToken(accessToken, tokenType, expiresIn, refreshToken, scope, fragment);
        }
        return null;
    }

    /**
     * Built once, when getInstance first touches Holder; getSyncConfig and getNetworkingConfig
     * build fresh configs rather than returning these.
     */
    private static class Holder {
        private static final AuthTokenClient instance = new AuthTokenClient();
        private static final com.github.scribejava.core.model.OAuthConfig syncConfig = new com.github.scribejava.core.model.OAuthConfig(
            "",
            "",
            null,
            null,
            "tradeshowplanner",
            null,
            "sync",
            "token",
            null,
            null, null);
        private static final com.github.scribejava.core.model.OAuthConfig networkingConfig = new com.github.scribejava.core.model.OAuthConfig(
            "",
            "",
            null,
            null,
            "attendee-profile",
            null,
            "networking",
            "token",
            null,
            null, null);
    }
}
