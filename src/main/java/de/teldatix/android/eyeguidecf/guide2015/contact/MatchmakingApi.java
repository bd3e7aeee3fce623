/*
 * Talks to a matchmaking web service and keeps the user's own matchmaking profile on the device.
 * Each public call builds an OkHttp request from the configured service URL, then runs it on a
 * RequestTask, which reports back through a ResponseCallback. The callback gets the body text on
 * HTTP 200, the code on 403, or an exception for anything else. Profile and theme selections go to
 * JSON through themesToJson and come back through parseThemes. The profile lives in a static cache
 * backed by SharedPreferences under "MMD", so saveProfile, loadProfile and a successful deleteUser
 * all read or reset the same state.
 */
package de.teldatix.android.eyeguidecf.guide2015.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.filter.FilterOptionItem;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.Stubs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingApi {

    /**
     * Takes the "matchmaking_url" config value (empty if missing), replaces "$(APP_NAME_BASE)"
     * with the app's appNameBase and appends the endpoint. For example, "base/$(APP_NAME_BASE)/"
     * with appNameBase "guide" and ep "register" gives "base/guide/register".
     */
    private static String buildUrl(String ep) {
        return EyeGuideCFApp.getInstance().getUrlConfig().getStringOrDefault("matchmaking_url", "").replace("$(APP_NAME_BASE)",  EyeGuideCFApp.getInstance().appNameBase) + ep;
    }

    /**
     * Appends "?me=<clientId>&device=<ANDROID_ID>" with the values inserted as they are, so
     * callers add further parameters with "&", not "?".
     */
    private static String buildUserUrl(Context ctx, String api, String clientId) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return buildUrl(api) + "?me=" + clientId + "&device=" + androidId;
    }

    /**
     * onHttpError is reached only for status 403, and RequestTask passes null as json. Other
     * non-200 codes arrive through onFailure as an exception.
     */
    public interface ResponseCallback {
        void onSuccess(String responsePayload);
        void onHttpError(int code, String json);
        void onFailure(Exception e);
    }

    public static void registerUser(final Context ctx, VCardContact me, ResponseCallback cb, String vcardPayload) {

        // With no profile yet, an empty theme map is sent, so the "themes" part is "{}".
        HashMap<String, ThemeValues> themes = me != null ? me.themes : new HashMap<String, ThemeValues>();

        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        RequestBody vcfPart = MultipartBody.create(MediaType.parse("text/vcard"), vcardPayload);
        // A null token becomes an empty "deviceToken" part, so the form always has that field.
        String token = Stubs.getPlaceholder();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The "me" part is sent only when an existing profile has a non-empty id, so a first
        // registration goes out without it.
        if (me != null && !TextUtils.isEmpty(me.getId())) {
            builder.addFormDataPart("me", me.getId());
        }
        builder.addFormDataPart("lang", AppSettings.getLanguage())
                .addFormDataPart("device", "" + androidId)
                .addFormDataPart("deviceToken", token != null ? token : "")
                .addFormDataPart("themes", themesToJson(themes).toString())
                .addFormDataPart("vcf", "me.vcf", vcfPart);
        RequestBody requestBody = builder.build();

        // The try is needed because contentLength() on a multipart body is declared to throw
        // IOException. In that case the request never starts and cb.onFailure runs at once on the
        // calling thread.
        try {
            Request request = new Request.Builder()
                    .url(buildUrl("register"))
                    .header("Content-Type", requestBody.contentType().toString())
                    .header("Content-Length", requestBody.contentLength() + "")
                    .post(requestBody)
                    .build();

            new RequestTask(ctx, true, request, cb).execute();

        } catch (IOException e) {
            AppLog.logError(MatchmakingApi.class, e);
            cb.onFailure(e);
        }
    }

    /**
     * Sends the profile's lastChanged value so the server can compare it with its own copy, and
     * the reply comes back as text through cb.onSuccess.
     */
    public static void updateUser(final Context ctx, ResponseCallback cb, String clientId, long lastChanged) {
        Request request = new Request.Builder()
                .url(buildUserUrl(ctx, "user", clientId) + "&lastChanged=" + lastChanged)
                .get()
                .build();

        new RequestTask(ctx, true, request, cb).execute();
    }

    /**
     * me must not be null, because its id is always put into the URL. The returned AsyncTask lets
     * the caller cancel a running search. The POST body is filterToJson's object, with "themes"
     * replaced by the user's own selections when sendThemes is true, plus "search".
     */
    public static AsyncTask<String, Void, Object> searchMatches(final Context ctx, boolean showProgress, final ResponseCallback cb, VCardContact me, FilterState filter, boolean sendThemes, String search) {
        JSONObject postData = filterToJson(filter);
        if (sendThemes) {
            JSONObject themes = themesToJson(me.themes);
            try {
                postData.put("themes", themes);
            } catch (JSONException e) {
                AppLog.logError(e);
            }
        }

        // The text is trimmed only to test for emptiness. A non-blank search is sent untrimmed.
        if (search != null && !search.trim().isEmpty()) {
            try {
                postData.put("search", search);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestBody jsonPostPayload = RequestBody.create(MediaType.parse("application/json"), postData.toString());
        AppLog.logDebug(postData.toString());

        Request request = new Request.Builder()
                .url(buildUserUrl(ctx, "matches", me.getId()))
                .method("POST", jsonPostPayload)
                .build();

        return new RequestTask(ctx, showProgress, request, cb).execute();
    }

    public static void resendConfirmation(final Context ctx, ResponseCallback cb, String clientId) {
        // OkHttp requires a body for POST, so an empty byte array is sent.
        Request request = new Request.Builder()
                .url(buildUserUrl(ctx, "resend", clientId))
                .post(RequestBody.create(null, new byte[0]))
                .build();

        new RequestTask(ctx, true, request, cb).execute();
    }

    /**
     * Runs one prepared Request off the main thread and turns the outcome into one of three result
     * types. A String is the body, an Integer is 403 and an Exception covers everything else.
     * onPostExecute uses these types to pick the callback method.
     */
    public static class RequestTask extends AsyncTask<String, Void, Object> {
        /**
         * A weak reference, so a pending request does not keep a finished Activity alive.
         */
        private WeakReference<Context> contextRef;
        private ProgressDialog progressDialog;

        private boolean showProgress;
        Request request;
        private ResponseCallback callback;

        RequestTask(Context activity, boolean showProgress, Request request, ResponseCallback callback) {
            contextRef = new WeakReference<>(activity);
            this.showProgress = showProgress;
            this.request = request;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // The dialog needs a live window context, so callers showing progress must pass an
            // Activity rather than the application context.
            if (contextRef != null && showProgress) {
                progressDialog = new ProgressDialog(contextRef.get());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(contextRef.get().getString(R.string.loading_text));
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(String... params) {
            return executeRequest(params);
        }

        protected Object executeRequest(String... params) {
            // AsyncTask sends a cancelled task to onCancelled instead of onPostExecute, so this
            // null never reaches the callback.
            if (isCancelled()) {
                AppLog.logDebug("is already cancelled");
                return null;
            }

            // A fresh client is built for every request: 15 seconds for connect, read and write,
            // with no automatic retry after a connection failure.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false);

            // Before Android 5.0 a separate TLS context is set up
            if (Build.VERSION.SDK_INT < 21) {
                // Any failure here is only printed, and the builder keeps OkHttp's default socket
                // factory and hostname verifier. The custom verifier just delegates to
                // HttpsURLConnection's default one.
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                    builder.hostnameVerifier(new HostnameVerifier() {
                            @Override public boolean verify(String hostname, SSLSession session) { return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session); }
                        })
                        .sslSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            OkHttpClient client = builder.build();
            try {
                Response response = client.newCall(request).execute();
                // Only 200 counts as success, and an empty body becomes "". Any other code except
                // 403, including other 2xx codes, is thrown here and caught below, so it is
                // returned as an exception.
                if (response.code() == 200) {
                    ResponseBody entity = response.body();
                    String result = entity != null ? entity.string() : "";
                    return result;
                } else if (response.code() == 403) {
                    return 403;
                } else {
                    throw new RuntimeException("unexpected response code: " + response.code());
                }
            } catch (Exception e) {
                // Network and parsing errors are returned rather than thrown, so that
                // onPostExecute can pass them to onFailure on the main thread.
                return e;
            }

        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so callbacks may touch the UI. The dialog is dismissed only
            // after the callback has returned.
            if (result instanceof String) {
                callback.onSuccess((String) result);
            } else if (result instanceof Integer) {
                callback.onHttpError((Integer) result, null);
            } else {
                Exception err = (Exception) result;
                AppLog.logError(err);
                callback.onFailure(err);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public static FilterState cachedSearchFilter;

    @NonNull
    private static JSONObject filterToJson(FilterState filter) {
        JSONObject result = new JSONObject();
        JSONObject filterThemes = new JSONObject();

        try {
            // The themes object is put in first and filled afterwards, so a JSONException part way
            // through still returns whatever was added before it.
            result.put("themes", filterThemes);

            if (filter != null) {
                String[] matchMakingThemes = AppSettings.getMatchMakingThemes();
                String[] matchMakingFilterThemes = AppSettings.getMatchMakingFilterThemes();
                String[] matchMakingFilterTypes = AppSettings.getMatchMakingFilterTypes();

                List<Theme> themeItems;
                if (matchMakingFilterThemes != null && matchMakingFilterThemes.length > 0) {
                    themeItems = (List) new ThemeQuery(Arrays.asList(matchMakingFilterThemes)).findAll(LoadMode.LIST);
                } else {
                    themeItems = (List) new ThemeQuery(Arrays.asList(matchMakingThemes)).findAll(LoadMode.LIST);
                }

                for (int i = 0; i < themeItems.size(); i++) {

                    Theme theme = themeItems.get(i);
                    String filterType = null;
                    // Filter types are matched to themes by position in the query result. Themes
                    // beyond the length of the type array, or with an empty type, send a bare
                    // value array.
                    if (matchMakingFilterTypes != null && matchMakingFilterTypes.length > i) {
                        filterType = matchMakingFilterTypes[i];
                    }

                    Collection<String> selectedValues = filter.getThemeIds(theme.getName());
                    // Themes with no selection are left out entirely rather than sent as empty
                    // arrays.
                    if (selectedValues != null && selectedValues.size() > 0) {
                        JSONArray jsonValues = new JSONArray();
                        for(String s : selectedValues) {
                            jsonValues.put(s);
                        }

                        if (TextUtils.isEmpty(filterType)) {
                            filterThemes.put(theme.getId(), jsonValues);
                        } else {
                            JSONObject jsonTheme = new JSONObject();
                            jsonTheme.put(filterType, jsonValues);
                            filterThemes.put(theme.getId(), jsonTheme);
                        }
                    }
                }

                // Each selected flag option becomes a top-level boolean named by its id.
                // Unselected flags are omitted, not sent as false.
                for(FilterOptionItem item : filter.getFlagFilters()) {
                    if (item.isSelected()) {
                        result.put(item.getId(), true);
                    }
                }

            }
        } catch (JSONException e) {
            AppLog.logError(e);
        }

        return result;
    }

    /**
     * The message is form-encoded in the body, while the sender and recipient ids travel in the
     * query string.
     */
    public static void sendContactMessage(final Context ctx, ResponseCallback cb, String clientId, String contactId, String message) {
        RequestBody formBody = new FormBody.Builder()
                .add("message", message)
                .build();
        Request request = new Request.Builder()
                .url(buildUserUrl(ctx, "contact", clientId) + "&contact=" + contactId)
                .post(formBody)
                .build();

        new RequestTask(ctx, true, request, cb).execute();
    }

    /**
     * In-memory copy of the stored profile. Once set, loadProfile returns it without reading
     * preferences, so every write must go through saveProfile to keep the two in step.
     */
    private static VCardContact cachedProfile;

    /**
     * Updates the cache at once, and the write to preferences is asynchronous (apply). With
     * org.json, a null getter value removes that key, so it reads back as null through optString.
     */
    public static void saveProfile(VCardContact contact) {
        cachedProfile = contact;

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance());
        JSONObject json = new JSONObject();
        try {
            json.put("id", contact.getId());
            json.put("title", contact.getTitle());
            json.put("firstName", contact.getFirstName());
            json.put("lastName", contact.getLastName());
            json.put("fullName", contact.getDisplayName());
            json.put("email", contact.getEmail());
            json.put("organization", contact.getCompany());
            json.put("tel", contact.getPhone());
            json.put("web", contact.getWeb());
            json.put("position", contact.getPosition());
            json.put("confirmed", contact.marked);
            json.put("lastChanged", contact.lastChanged);
            json.put("photo", contact.getImage());
            json.put("themes", themesToJson(contact.themes));

            mPrefs.edit().putString("MMD", json.toString()).apply();

        } catch (JSONException e) {
            AppLog.logError(e);
        }
    }

    /**
     * Returns the cache, or else rebuilds the profile from the "MMD" preference, or null if none
     * was stored. The profile object is cached before parsing. If "lastChanged", "confirmed" or
     * "themes" is missing, getLong, getBoolean or getJSONObject throws, and the partly filled
     * profile stays cached and is returned.
     */
    public static VCardContact loadProfile(Context ctx) {
        if (cachedProfile != null) {
            return cachedProfile;
        }

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = mPrefs.getString("MMD", null);
        if (json != null) {
            try {
                JSONObject jsonProfile = new JSONObject(json);
                cachedProfile = new VCardContact();
                cachedProfile.setId(jsonProfile.optString("id", null));
                cachedProfile.setDisplayName(jsonProfile.optString("fullName", null));
                cachedProfile.setTitle(jsonProfile.optString("title", null));
                cachedProfile.setFirstName(jsonProfile.optString("firstName", null));
                cachedProfile.setLastName(jsonProfile.optString("lastName", null));
                cachedProfile.setEmail(jsonProfile.optString("email", null));
                cachedProfile.setCompany(jsonProfile.optString("organization", null));
                cachedProfile.setPhone(jsonProfile.optString("tel", null));
                cachedProfile.setWeb(jsonProfile.optString("web", null));
                cachedProfile.setPosition(jsonProfile.optString("position", null));
                cachedProfile.setImage(jsonProfile.optString("photo", null));
                cachedProfile.lastChanged = jsonProfile.getLong("lastChanged");
                cachedProfile.marked = jsonProfile.getBoolean("confirmed");

                JSONObject jsonThemes = jsonProfile.getJSONObject("themes");
                cachedProfile.themes = parseThemes(jsonThemes);

            } catch (JSONException e) {
                AppLog.logError(e);
            }

            return cachedProfile;
        }
        return null;
    }

    /**
     * Reverses themesToJson. A JSON object value is read per category ("offer", "search", "") into
     * the matching list. A bare array becomes the default, uncategorised values. A value of any
     * other type still adds an empty ThemeValues under its key. Example: {"t1": {"offer": ["a"]},
     * "t2": ["b"]} gives t1 with offer [a] and t2 with default values [b].
     */
    public static HashMap<String, ThemeValues> parseThemes(JSONObject jsonThemes) throws JSONException {
        Iterator<String> themeKeys = jsonThemes.keys();

        HashMap<String, ThemeValues> themes = new HashMap<>();
        while(themeKeys.hasNext()) {
            String themeKey = themeKeys.next();
            ThemeValues values = new ThemeValues();

            Object jsonThemeObj = jsonThemes.get(themeKey);
            if (jsonThemeObj instanceof JSONObject) {
                for(String category : ThemeValues.categories()) {
                    JSONArray jsonValues = ((JSONObject) jsonThemeObj).optJSONArray(category);
                    if (jsonValues != null) {
                        List<String> valueList = new ArrayList<>();
                        for (int l = 0; l < jsonValues.length(); ++l) {
                            valueList.add(jsonValues.getString(l));
                        }
                        values.setValues(category, valueList);
                    }
                }
            } else if (jsonThemeObj instanceof JSONArray) {
                JSONArray jsonValues = (JSONArray)jsonThemeObj;
                if (jsonValues != null) {
                    List<String> valueList = new ArrayList<>();
                    for (int l = 0; l < jsonValues.length(); ++l) {
                        valueList.add(jsonValues.getString(l));
                    }
                    values.setDefaultValues(valueList);
                }
            }

            themes.put(themeKey, values);
        }
        return themes;
    }

    @NonNull
    private static JSONObject themesToJson(HashMap<String, ThemeValues> themes) {
        JSONObject jsonThemes = new JSONObject();
        try {
            for (String themeKey : themes.keySet()) {
                JSONObject jsonTheme = new JSONObject();

                for (String category : ThemeValues.categories()) {

                    List<String> selectedValues = themes.get(themeKey).getValues(category);
                    if (selectedValues != null) {
                        JSONArray jsonValues = new JSONArray();
                        for (String theme : selectedValues) {
                            jsonValues.put(theme);
                        }

                        // Values without a category are stored directly under the theme key
                        if (TextUtils.isEmpty(category)) {
                            jsonThemes.put(themeKey, jsonValues);
                        } else {
                            jsonTheme.put(category, jsonValues);
                            jsonThemes.put(themeKey, jsonTheme);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.logError(e);
        }
        return jsonThemes;
    }

    /**
     * The callback here is built in, so callers hear only about success through DeleteCallback,
     * while errors are handled on the spot with dialogs and toasts.
     */
    public static void deleteUser(final Context ctx, String clientId, final DeleteCallback cb) {
        Request request = new Request.Builder()
                .url(buildUserUrl(ctx, "user/delete", clientId))
                .get()
                .build();

        new RequestTask(ctx, true, request, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The body must be the deleted id as a plain decimal integer. The stored profile
                // and the cache are cleared only after it has been parsed.
                int deletedId = Integer.parseInt(response);

                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(EyeGuideCFApp.getInstance());
                mPrefs.edit().remove("MMD").apply();
                cachedProfile = null;

                cb.onDeleted(deletedId);
            }

            @Override
            public void onHttpError(int i, String s) {
                // A 403 means the server no longer accepts the account as confirmed, so the local
                // profile is marked unconfirmed and saved before the user is told.
                if (i == 403) {
                    VCardContact me = loadProfile(ctx);
                    me.marked = false;
                    MatchmakingApi.saveProfile(me);
                    MatchmakingUtils.showConfirmationLostToast(ctx);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                MatchmakingUtils.showNetworkErrorDialog(ctx);
            }

        }).execute();
    }

    public interface DeleteCallback {
        void onDeleted(int id);
    }
}
