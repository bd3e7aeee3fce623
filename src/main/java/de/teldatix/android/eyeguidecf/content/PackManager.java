package de.teldatix.android.eyeguidecf.content;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.FetchResult;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.OperationCallback;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a server for content package updates and downloads them. fetchPackages fills a check URL
 * template with the app id, language and installed content versions, and turns the JSON reply into
 * PackInfo entries with ready-built download URLs. downloadPackage streams one entry's URL into a
 * file through XorOutputStream. Both public methods are synchronized on the single shared
 * instance.
 */
public final class PackManager {
    private static PackManager instance = null;

    private PackManager() {
    }

    public static PackManager getInstance() {
        if (PackManager.instance == null) {
            PackManager.instance = new PackManager();
        }

        return PackManager.instance;
    }

    /**
     * Adds "p" to the prefixed app name when the pressVersion preference is "true" in any letter
     * case. getAppDataId does the same with the base name.
     */
    private String getAppId() {
        String val = EyeGuideCFApp.getInstance().getStringPref("pressVersion", "false");
        String a = EyeGuideCFApp.getInstance().appNameWithPrefix;
        if (val.equalsIgnoreCase("true"))
            a += "p";
        return a;
    }

    private String getAppDataId() {
        String val = EyeGuideCFApp.getInstance().getStringPref("pressVersion", "false");
        String a = EyeGuideCFApp.getInstance().appNameBase;
        if (val.equalsIgnoreCase("true"))
            a += "p";
        return a;
    }

    /**
     * For the database it reports a fixed all-zero version instead of the installed one while
     * switchToPressVersion is exactly "true". Unlike pressVersion, this check is case-sensitive.
     * Other types always report their installed version.
     */
    private String getVersion(ContentType type) {
        switch (type) {
            case DATABASE: {
                String firstUpdate = EyeGuideCFApp.getInstance().getStringPref("switchToPressVersion", "false");
                if (firstUpdate.equals("true"))
                    return "00000000000000";
                else
                    return EyeGuideCFApp.getInstance().getInstalledVersion(type);
            }
        }
        return EyeGuideCFApp.getInstance().getInstalledVersion(type);
    }

    private String fetchVersionInfo() throws Exception {

        String versionCheckBaseUrl = EyeGuideCFApp.getInstance().checkUrl;
        versionCheckBaseUrl = versionCheckBaseUrl.replace("$(APP_NAME)", getAppId());
        String lang = Locale.getDefault().getLanguage();
        // Example: a French device sends "en". Only German keeps its own code.
        if (!lang.equalsIgnoreCase("de")) // instead "en" for all but de
            lang = "en";
        String versionCheckUrl = versionCheckBaseUrl.replace("$(LANGUAGE)", lang);

        versionCheckUrl = versionCheckUrl.replace("$(VERSIONDATA)", getVersion(ContentType.DATABASE));
        versionCheckUrl = versionCheckUrl.replace("$(VERSIONPICS)", getVersion(ContentType.PICTURES));
        versionCheckUrl = versionCheckUrl.replace("$(VERSIONWEB)", getVersion(ContentType.WEB));

        StringBuffer result = new StringBuffer();
        FetchResult response = HttpHelper.fetchText(versionCheckUrl, result, false);

        int responseCode = response.getStatusCode();
        // A 404 or a status of -1 means no update information, so the method returns null without
        // logging. Other non-200 codes are logged together with any response body.
        if (responseCode == 404 || responseCode == -1) {
            return null;
        } else if (responseCode != 200) {
            AppLog.log(
                    "Version check request failed with status: " + Integer.toString(responseCode) +
                            "\r\n" + (result.length() > 0 ? "Response: " + result.toString() : ""));
            return null;
        } else {
            if (result.length() == 0) {
                AppLog.log("Version check with empty response!");
                return null;
            }

            // cut LF on last line
            if (result.charAt(result.length() - 1) == '\n') {
                result.deleteCharAt(result.length() - 1);
            }

            String text = result.toString();
            // This check runs before hasError, so a server error text throws even when the fetch
            // also flagged an error.
            if (text.contains("error:")) {
                // server reports about an error
                throw new Exception("Request failed, server returned error: " + text);
            }

            if (response.hasError()) {
                return null;
            }

            return text;
        }
    }

    /**
     * Expects {"text": ..., "packagelist": [{"package", "version", "size"}, ...]}. A missing key
     * throws JSONException. The top-level text is copied into every entry. Packages whose type
     * parses to UNDEFINED are skipped.
     */
    private List<PackInfo> parsePackList(String descriptorText)
            throws JSONException {
        JSONObject object = new JSONObject(descriptorText);

        String text = object.getString("text");

        JSONArray packageSet = object.getJSONArray("packagelist");

        LinkedList<PackInfo> result = new LinkedList<PackInfo>();

        for (int i = 0; i < packageSet.length(); ++i) {

            JSONObject pack = packageSet.getJSONObject(i);

            String packageName = pack.getString("package");

            ContentType type = EyeGuideCFApp.getInstance().getContentManager().parseContentType(packageName);

            if (type != ContentType.UNDEFINED) {
                // Example: package "pics" with installed version "3" and offered version "5" gives
                // downloadUrl/<data id>/5/<app id>_pics_3_5.zip, so the name carries both the old
                // and the new version.
                String packageUrl =
                        EyeGuideCFApp.getInstance().downloadUrl + "/" +
                        getAppDataId() + "/" +
                                pack.getString("version") + "/" +
                                getAppId() + "_" +
                                pack.getString("package") + "_" +
                                getVersion(type) + "_" +
                                pack.getString("version") + ".zip";
                PackInfo entry =
                        new PackInfo(
                                pack.getString("version"),
                                pack.getLong("size"),
                                pack.getString("package"),
                                text,
                                packageUrl);

                result.add(entry);
            }
        }

        return result;
    }

    /**
     * A null return means the server had nothing to offer. A parse failure or a server-reported
     * error comes back as an exception.
     */
    public synchronized List<PackInfo> fetchPackages() throws Exception {

        String versionInfo = fetchVersionInfo();

        if (versionInfo != null) {
            return parsePackList(versionInfo);
        } else {
            return null; // nothing to download
        }
    }


    public synchronized void downloadPackage(
            PackInfo packEntry,
            File targetPath,
            OperationCallback<Integer> progressCallback) throws Exception {

        // Built the same way as PackInfo.getFileName and used here only for the log line.
        String targetFile = packEntry.getPackageName() + "_" + packEntry.getVersion() + ".zip";

        AppLog.log("ECCPackManager downloadPackage " + targetFile);

        // target stream wrapped by xoring stream
        XorOutputStream targetStream = new XorOutputStream(
				targetPath, "PACKAGE_XOR_KEY_PLACEHOLDER");

        // The body is written through XorOutputStream, which decides on the first chunk whether to
        // store the bytes unchanged or combine them with the key, and HttpHelper reports progress
        // to the callback.
        FetchResult response = HttpHelper.fetch(
                packEntry.getUrl(),
                targetStream,
                progressCallback,
                false);
        int responseCode = response.getStatusCode();

        // The stream is flushed and closed only on status 200. Any other code throws.
        if (responseCode == 200) {
            targetStream.flush();
            targetStream.close();

            AppLog.log("ECCPackManager download complete");
        } else {
            throw new Exception("downloadPackage failed with code " + responseCode);
        }
    }
}
