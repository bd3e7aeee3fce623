/*
 * Supplies the scribejava OAuth 2.0 endpoints for a code-type grant. getAuthorizationBaseUrl
 * builds a localized authorize address, getAuthorizationUrl adds popup=false to the caller's
 * parameters, and one shared instance and config are held in Holder.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import de.teldatix.android.eyeguidecf.StorageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects to the remote server to fetch an OAuth2 code.
 */
public class AuthCodeClient extends com.github.scribejava.core.builder.api.DefaultApi20 {
    public static AuthCodeClient getInstance() {
        return AuthCodeClient.Holder.instance;
    }

    public static com.github.scribejava.core.model.OAuthConfig getConfig() {
        return AuthCodeClient.Holder.config;
    }

    @Override
    public String getAuthorizationUrl(com.github.scribejava.core.model.OAuthConfig options, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        // A null parameter map is replaced by a new one so popup=false can be added; a map passed
        // in by the caller is changed in place.
        params.put("popup", "false");
        return super.getAuthorizationUrl(options, params);
    }

    @Override
    public String getAccessTokenEndpoint() {
        return "https://oauth2.services.expo.example/oauth2";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        String langcode = StorageManager.INSTANCE.getLanguageCode();
        // Only German and English pages are used; any other language code, including null, falls
        // back to en.
        if (!"de".equals(langcode) && !"en".equals(langcode)) {
            langcode = "en"; // fallback locale
        }
        return "https://services.expo.example/lang/" + langcode + "/oauth2/authorize";
    }

    /**
     * Holder's fields are built the first time getInstance or getConfig touches the class.
     */
    private static class Holder {
        private static final AuthCodeClient instance = new AuthCodeClient();
        private static final com.github.scribejava.core.model.OAuthConfig config = new com.github.scribejava.core.model.OAuthConfig(
            "",
            "",
            "",
            null,
            "read_data,user",
            null,
            "egcf-state",
            "code",
            null,
            null,
            null);
    }
}
