package de.teldatix.android.eyeguidecf.util;

import android.net.Uri;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.data.model.SocialLink.SocialType;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;

import java.net.URL;

/**
 * @description URI definitions for linking to other elements of the app.
 */
public final class GuideUriBuilder {

    /**
     * Both the configured app scheme and "egcf-link" count as app links. A null scheme gives
     * false.
     */
    public static boolean isAppLink(String scheme) {
        return scheme != null && (scheme.equals(EyeGuideCFApp.getInstance().uriScheme)
                || isEgcfLink(scheme));
    }

    public static boolean isEgcfLink(String scheme) {
        return scheme != null && scheme.equals("egcf-link");
    }

    // convert egcf-link scheme to app scheme.
    public static Uri toAppUri(Uri uri) {
        String scheme = uri.getScheme();

        if (isEgcfLink(scheme)) {
            return Uri.parse(EyeGuideCFApp.getInstance().uriScheme +
                    uri.toString().substring(scheme.length()));
        } else {
            return uri;
        }
    }

    public static String joinSeparated(String[] components) {
        String result = "";
        for(int i = 0; i < components.length; i++) {
            result += components[i];
            if (i != components.length - 1) {
                // Non-standard line terminator
                result += "\u2028";
            }
        }
        return result;
    }

    // Only products can be unavailable.
    public static boolean isAvailable(Object entity) {
        return (!(entity instanceof Product) || ((Product)entity).isAccessible());
    }

    /**
     * The first matching instanceof wins, so reordering branches changes the result for any entity
     * matching more than one type. Each type maps to the builder on the same line, whatever its
     * method name suggests. A null or unmatched entity returns null.
     */
    public static Uri uriFor(Entity entity) {
        if (entity instanceof Theme) {
            Theme theme = ((Theme)entity);
            return categoryUri(theme.getId(), theme.getName9());
        } else if (entity instanceof Exhibitor) {
            return GuideUriBuilder.companyUri(entity.getId());
        } else if (entity instanceof Lecture) {
            return GuideUriBuilder.talkUri(entity.getId());
        } else if (entity instanceof Vehicle) {
            return GuideUriBuilder.vehicleUri(entity.getId());
        } else if (entity instanceof Product) {
            return GuideUriBuilder.productUri(entity.getId());
        } else if (entity instanceof Brand) {
            return GuideUriBuilder.brandUri(entity.getId());
        } else if (entity instanceof Entry) {
            return GuideUriBuilder.itemUri((Entry) entity);
        } else if (entity instanceof Contact) {
            return GuideUriBuilder.matchmakingUri(entity.getId());
        } else if (entity instanceof Person) {
            return GuideUriBuilder.personUri(entity.getId());
        } else if (entity instanceof PressInfo) {
            return GuideUriBuilder.infoUri(entity.getId());
        } else if (entity instanceof Job) {
            return GuideUriBuilder.noteUri(entity.getId());
        } else if (entity instanceof License) {
            return GuideUriBuilder.licenseUri((License)entity);
        }
        return null;
    }

    public static Uri pageUri(String page) {
        return schemeUri(EyeGuideCFApp.getInstance().uriScheme, page);
    }

    public static Uri actionUri(String action, String page) {
        return schemePathUri(EyeGuideCFApp.getInstance().uriScheme, action, page);
    }

    public static Uri actionUriWithParam(String action, String paramName, String paramValue) {
        return schemeParamUri(EyeGuideCFApp.getInstance().uriScheme, action, paramName, paramValue);
    }

    public static Uri actionUriWithParams(String action, String[] names, String[] values) {
        return schemeParamsUri(EyeGuideCFApp.getInstance().uriScheme, action, names, values);
    }

    /**
     * A null or empty id leaves the id parameter out.
     */
    public static Uri idUri(String uriHost, String value) {
        return actionUriWithParam(uriHost, "id", value);
    }

    /**
     * Brand uri with the id parameter.
     *
     * @param entityId Entity id
     * @return the uri
     */
    public static Uri brandUri(String entityId) {
        return idUri(EyeGuideCFApp.getInstance().uriHostBrand, entityId);
    }

    /**
     * Info uri with the id parameter.
     *
     * @param entityId Entity id
     * @return the uri
     */
    public static Uri infoUri(String entityId) {
        return idUri(EyeGuideCFApp.getInstance().uriHostInfo, entityId);
    }

    /**
     * Job uri with the id parameter.
     *
     * @param entityId Entity id
     * @return the uri
     */
    public static Uri noteUri(String entityId) {
        return idUri(EyeGuideCFApp.getInstance().uriHostJobs, entityId);
    }

    /**
     * License uri with the id and title parameters.
     *
     * @param license License
     * @return the uri
     */
    public static Uri licenseUri(License license) {
        // The license name is sent as the title parameter; an empty name is omitted.
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostLicenses,
                new String[]{"id", "title"}, new String[]{license.getId(), license.getName()});
    }

    public static Uri indexUri() {
        // The index is fixed at "0".
        return actionUriWithParam(EyeGuideCFApp.getInstance().uriHostRssReader, "index", "0");
    }

    /**
     * uri für parent item, with id, mainId and title parameters
     */
    public static Uri mainIdItemUri(String id, String mainId, String name) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostCompanies,
                new String[]{"id", "mainId", "title"}, new String[]{id, mainId, name});

    }

    /**
     * uri für company, with the id parameter
     */
    public static Uri companyUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostCompanies, id);
    }

    /**
     * uri for company appointment, with the id parameter
     */
    public static Uri appointmentUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostCompanyAppointment, id);
    }

    /**
     * uri für talk, with the id parameter
     */
    public static Uri talkUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostTalks, id);
    }

    /**
     * uri for talk reminder, with id and reminder=1
     */
    public static Uri reminderUri(String id) {
        // The reminder flag is always "1"; a null id yields only reminder=1.
        String[] keys = new String[]{"id", "reminder"};
        String[] values = new String[]{id, "1"};
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostTalks, keys, values);
    }

    /**
     * uri for talks at the given stands, with atStand and title parameters
     */
    public static Uri standTitleUri(String[] atStands, String title) {
        // All stands travel in one atStand value joined by U+2028.
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostTalks,
                new String[]{"atStand", "title"}, new String[]{joinSeparated(atStands), title});
    }

    /**
     * uri für themed talks, with id and title parameters
     */
    public static Uri eventUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostThemesTalks,
                new String[]{"id", "title"}, new String[]{id, title});
    }

    /**
     * uri für companies at the given stands, with atStand and title parameters
     */
    public static Uri hallTitleUri(String[] atHalls, String title) {
        // This uses the same atStand key as the talks variant, but under the companies host.
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostCompanies,
                new String[]{"atStand", "title"}, new String[]{joinSeparated(atHalls), title});
    }

    /**
     * uri für hall, with id and title parameters
     */
    public static Uri themeUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostHall,
                new String[]{"id", "title"}, new String[]{id, title});
    }

    /**
     * uri für hall, with id, title and theme_id parameters
     */
    public static Uri themedThemeUri(String id, String title, String themeId) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostHall,
                new String[]{"id", "title", "theme_id"}, new String[]{id, title, themeId});
    }

    /**
     * uri für con finder, with id, title and showcfinder=1
     */
    public static Uri cfinderUri(String id, String hall) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostHall,
                new String[]{"id", "title", "showcfinder"}, new String[]{id, hall, "1"});
    }

    /**
     * uri für favs, with id, title and highFavs=1
     */
    public static Uri highFavsUri(String id, String hall) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostHall,
                new String[]{"id", "title", "highFavs"}, new String[]{id, hall, "1"});
    }

    /**
     * uri für favs, with id and highFavs=1
     */
    public static Uri highFavsOnlyUri(String id) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostHall,
                new String[]{"id", "highFavs"}, new String[]{id, "1"});
    }

    /**
     * uri für stand id, with the stand_id parameter
     */
    public static Uri standIdUri(String id) {
        return actionUriWithParam(EyeGuideCFApp.getInstance().uriHostHall, "stand_id", id);
    }

    /**
     * uri für themed Aussteller, with title and id parameters
     */
    public static Uri titledIdUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostThemesCompanies,
                new String[]{"title", "id"}, new String[]{title, id});
    }

    /**
     * uri for dbscan page
     */
    public static Uri guideHomeUri() {
        return pageUri(EyeGuideCFApp.getInstance().uriHostDbscan);
    }

    /**
     * uri für search, with the searchStr parameter
     */
    public static Uri searchUri(String searchStr) {
        return actionUriWithParam(EyeGuideCFApp.getInstance().uriHostDbsearch, "searchStr", searchStr);
    }

    /**
     * uri für search, with searchStr and title parameters
     */
    public static Uri searchTitleUri(String searchStr, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostDbsearch,
                new String[]{"searchStr", "title"}, new String[]{searchStr, title});
    }

    /**
     * uri für Theme, with title and id parameters
     */
    public static Uri categoryUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostThemes,
                new String[]{"title", "id"}, new String[]{title, id});
    }

    /**
     * uri für themed Produkte, with title and id parameters
     */
    public static Uri listUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostThemesProducts,
                new String[]{"title", "id"}, new String[]{title, id});
    }

    /**
     * uri für themed vehicles, with title and id parameters
     */
    public static Uri collectionUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostThemesVehicles,
                new String[]{"title", "id"}, new String[]{title, id});
    }


    /**
     * uri für product, with the id parameter
     */
    public static Uri productUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostProducts, id);
    }

    /**
     * uri für vehicle, with the id parameter
     */
    public static Uri vehicleUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostVehicles, id);
    }

    /**
     * uri für themed jobs, with title and id parameters
     */
    public static Uri sectionUri(String id, String title) {
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostThemesJobs,
                new String[]{"title", "id"}, new String[]{title, id});
    }

    /**
     * uri für job, with the id parameter
     */
    public static Uri jobUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostJobs, id);
    }

    /**
     * uri for Edit profil
     *
     * @return the uri
     */
    public static Uri editUri() {
        return actionUri(EyeGuideCFApp.getInstance().uriHostMatchmaking, "edit");
    }

    /**
     * uri for matchmaking, with the id parameter
     */
    public static Uri matchmakingUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostMatchmaking, id);
    }

    /**
     * uri für Notepad, with id and type parameters
     */
    public static Uri typedUri(String id, String type) {
        String[] names = new String[]{"id", "type"};
        String[] values = new String[]{id, type};
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostNotes, names, values);
    }

    /**
     * uri for person, with the id parameter
     */
    public static Uri personUri(String id) {
        return idUri(EyeGuideCFApp.getInstance().uriHostPerson, id);
    }

    private static Uri webPageUri(String uriHost, String url, String title, String returnUrl) {
        return actionUriWithParams(uriHost,
                new String[]{"url", "title", "return"}, new String[]{url, title, returnUrl});
    }

    private static Uri returnPageUri(String uriHost, String url, String returnUrl) {
        return actionUriWithParams(uriHost,
                new String[]{"url", "return"}, new String[]{url, returnUrl});
    }

    /**
     * LinkedIn auth uri, with url and return parameters.
     *
     * @param url       Profile url
     * @param returnUrl Optional return url.
     * @return the uri
     */
    public static Uri webUri(String url, String returnUrl) {
        return returnPageUri(EyeGuideCFApp.getInstance().uriHostLinkedinAuth, url, returnUrl);
    }

    /**
     * My Book Fair auth uri, with url and return parameters.
     *
     * @param url       Profile url
     * @param returnUrl Optional return url.
     * @return the uri
     */
    public static Uri webReturnUri(String url, String returnUrl) {
        return returnPageUri(EyeGuideCFApp.getInstance().uriHostMybookfairAuth, url, returnUrl);
    }

    /**
     * Attendee profile auth uri, with url, title and return parameters.
     *
     * @param url       Profile url
     * @param title     Optional title.
     * @param returnUrl Optional return url.
     * @return the uri
     */
    public static Uri titledWebUri(String url, String title, String returnUrl) {
        return webPageUri(EyeGuideCFApp.getInstance().uriHostVmpAttendeeProfileAuth, url, title, returnUrl);
    }

    /**
     * Sync auth uri, with url and optional title parameters.
     *
     * @param url   Profile url
     * @param title Optional title.
     * @return the uri
     */
    public static Uri urlTitleUri(String url, String title) {
        String[] names;
        String[] values;
        // Omitting title when it is null matches what schemeParamsUri would do anyway, since null
        // values are dropped there.
        if (title != null) {
            names = new String[]{"url", "title"};
            values = new String[]{url, title};
        } else {
            names = new String[]{"url"};
            values = new String[]{url};
        }
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostVmpSyncAuth, names, values);
    }

    /**
     * Handshake uri, with the url parameter.
     *
     * @param url the url
     * @return the uri
     */
    public static Uri urlOnlyUri(String url) {
        return actionUriWithParam(EyeGuideCFApp.getInstance().uriHostHandshake, "url", url);
    }

    /**
     * Local page uri with zoomEnabled=1.
     *
     * @param page Page
     * @return the uri
     */
    public static Uri zoomUri(String page) {
        return localPageUri(page, new String[]{"zoomEnabled"}, new String[]{"1"});
    }

    /**
     * HTML data uri, with stringdata, title and baseUrl parameters.
     *
     * @param stringData Local HTML data.
     * @param title      Title.
     * @param baseUrl    Base url.
     * @return the uri
     */
    public static Uri htmlDataUri(String stringData, String title, URL baseUrl) {
        String[] names = {"stringdata", "title", "baseUrl"};
        // baseUrl must not be null, because toString is called on it before building.
        String[] values = {stringData, title, baseUrl.toString()};
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostWebview, names, values);
    }

    /**
     * HTML data uri, with stringdata, title and q parameters.
     *
     * @param stringData Local HTML data.
     * @param title      Title.
     * @param query      Search query.
     * @return the uri
     */
    public static Uri htmlSearchUri(String stringData, String title, String query) {
        String[] names = {"stringdata", "title", "q"};
        String[] values = {stringData, title, query};
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostWebview, names, values);
    }

    /**
     * Web view uri without a tracking url.
     *
     * @param url   Document url.
     * @param title Document title.
     * @return the uri
     */
    public static Uri trackedUri(String url, String title) {
        // Passing a null trackUrl leaves the trackUrl parameter out of the query.
        return trackedPageUri(url, null, title);
    }

    /**
     * Tracked page uri, with title, url and trackUrl parameters.
     *
     * @param url      Document url.
     * @param trackUrl Optional tracking url.
     * @param title    Document title.
     * @return the uri
     */
    public static Uri trackedPageUri(String url, String trackUrl, String title) {
        String[] names = {"title", "url", "trackUrl"};
        String[] values = {title, url, trackUrl};
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostWebview, names, values);
    }

    /**
     * Local uri without parameters.
     *
     * @param pageSuffix Url part for the page
     * @return the uri
     */
    public static Uri localUri(String pageSuffix) {
        return localPageUri(pageSuffix, null, null);
    }

    public static Uri indexPageUri(String pageSuffix) {
        // isIndex is always "1".
        return localPageUri(pageSuffix, new String[]{"isIndex"}, new String[]{"1"});
    }

    /**
     * Innovation hall uri, with innovationHall and title parameters.
     * The hall "*" stands for all innovations.
     *
     * @param hall the hall
     * @return the uri
     */
    public static Uri innovationHallUri(String hall) {
        String[] names = new String[]{"innovationHall", "title"};
        // "*" means all innovations and uses the generic title. Any other hall uses the per-hall
        // title formatted with the hall value.
        String[] values = new String[]{hall, "*".equals(hall) ?
                EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.innovations_text) :
                EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.ig_innovations_title_hall, hall)};
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostProducts, names, values);
    }

    /**
     * Innovation guide uri.
     *
     * @return the uri
     */
    public static Uri innovationGuideUri() {
        // The title is fixed text, not a localized resource.
        return localPageUri("innovation_guide.html", new String[]{"title"}, new String[]{"Innovation Guide"});
    }

    /**
     * Uri of an entry; values without a scheme are local pages.
     *
     * @param item Dbentry
     * @return the uri
     */
    public static Uri itemUri(Entry item) {
        // A value with a scheme is used as a uri as it is. A value without one is treated as a
        // local page suffix under the web view host. A null entity id value is passed straight to
        // Uri.parse.
        Uri uri = Uri.parse(item.getEntityId());
        if (uri.getScheme() != null) {
            return uri;
        } else {
            return localUri(item.getEntityId());
        }
    }

    /**
     * A url under the local base is turned into a web view page uri with the base removed. Null or
     * other urls pass through unchanged.
     */
    public static String stripLocalBase(String url) {
        String baseUrl = localBaseUrl();

        if (url != null && url.startsWith(baseUrl)) {
            return localUri(url.substring(baseUrl.length())).toString();

        } else {
            return url;
        }
    }

    public static String withHttpPrefix(String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return "http://" + value;
    }

    public static Uri localFileUri(String name) {
        // The name is appended to the local base without encoding.
        return Uri.parse(localBaseUrl() + name);
    }

    /**
     * The result is relative to the local base, which ends in "/", so it has no leading slash.
     * Urls outside the base are returned in full.
     */
    public static String relativeUrl(URL url) {
        String baseUrl = localBaseUrl();
        String urlString = url.toString();
        if (urlString.startsWith(baseUrl)) {
            return urlString.substring(baseUrl.length());
        } else {
            return url.toString();
        }
    }

    /**
     * The web view host and page suffix are joined into the host string, so the suffix ends up as
     * a path after the authority. Null names or values give a uri with no query.
     */
    public static Uri localPageUri(String pageSuffix, String[] names, String[] values) {
        // The page suffix is appended to the web view host as a path.
        return actionUriWithParams(
                EyeGuideCFApp.getInstance().uriHostWebview + "/" + pageSuffix, names, values);
    }

    /**
     * Settings uri, with title and settingsPage parameters.
     *
     * @param settingsPage the settings page
     * @return the uri
     */
    public static Uri settingsUri(String settingsPage) {
        // The title comes from the settings string resource; a null or empty settingsPage is
        // omitted.
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostSettings,
                new String[]{"title", "settingsPage"},
                new String[]{EyeGuideCFApp.getInstance().getString(R.string.settings_text),
                        settingsPage});
    }

    /**
     * Settings home uri, with the title parameter.
     *
     * @return the uri
     */
    public static Uri settingsHomeUri() {
        return actionUriWithParam(EyeGuideCFApp.getInstance().uriHostSettings, "title",
                EyeGuideCFApp.getInstance().getString(R.string.settings_text));
    }

    /**
     * Calendar home uri, with the title parameter.
     *
     * @return the uri
     */
    public static Uri calendarHomeUri() {
        return actionUriWithParam(EyeGuideCFApp.getInstance().uriHostFavCalendar, "title",
                EyeGuideCFApp.getInstance().getString(R.string.calendar_text));
    }

    /**
     * Calendar uri, with title and id parameters.
     *
     * @param eventId the event id
     * @return the uri
     */
    public static Uri calendarIdUri(String eventId) {
        // A null or empty eventId leaves only the title parameter.
        return actionUriWithParams(EyeGuideCFApp.getInstance().uriHostCalendar,
                new String[]{"title", "id"},
                new String[]{EyeGuideCFApp.getInstance().getString(R.string.calendar_text), eventId});
    }

    /**
     * Voting uri, with the url parameter.
     *
     * @param votingUrl the voting url
     * @return the uri
     */
    public static Uri votingUri(String votingUrl) {
        // The host is the literal "voting" rather than a configured app host.
        return actionUriWithParams("voting",
                new String[]{"url"},
                new String[]{votingUrl});
    }

    // Accepts "true" (any case) or "1".
    public static boolean parseBoolean(String value) {
        // Null or empty values give false; anything except "true" (any case) or "1" is false.
        return !TextUtils.isEmpty(value) && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    // Uri handling from here -----------------------------------------------------------

    public static Uri schemeUri(String scheme, String host) {
        // The parts are concatenated without encoding, so host must already be valid uri text.
        return Uri.parse(scheme + "://" + host);
    }

    public static Uri schemePathUri(String scheme, String host, String path) {
        // The path is appended after a "/" without encoding.
        return Uri.parse(scheme + "://" + host + "/" + path);
    }

    public static Uri schemeParamUri(String scheme, String host, String name, String value) {
        return schemeParamsUri(scheme, host, new String[]{name}, new String[]{value});
    }

    public static Uri schemeParamsUri(String scheme, String host, String[] names, String[] value) {
        if ((names != null && value != null) && names.length != value.length) {
            return null;
        }
        Uri uri = Uri.parse(scheme + "://" + host);

        if (names != null && value != null) {
            Uri.Builder builder = uri.buildUpon();
            for (int i = 0; i < names.length; i++) {
                if (!TextUtils.isEmpty(names[i]) && !TextUtils.isEmpty(value[i])) {
                    builder.appendQueryParameter(names[i], value[i]);
                }
            }
            uri = builder.build();
        }

        return uri;
    }

    /**
     * Return the app uri for a file uri inside the web directory.
     *
     * @param fileUri File uri.
     * @return App uri.
     */
    public static Uri fileToAppUri(Uri fileUri) {

        // Only file uris whose path starts with the web directory path are rewritten; anything
        // else, including null, is returned unchanged. buildUpon keeps the query and fragment. For
        // example, <webdir>/a/b.html?x=1 becomes <scheme>://<webview host>/a/b.html?x=1.
        if (fileUri != null && "file".equals(fileUri.getScheme())) {
            // Map the file path onto the app scheme's web view host
            String prefix = StorageManager.INSTANCE.getWebDirCreated().getAbsolutePath();
            if (fileUri.getPath().startsWith(prefix)) {
                Uri.Builder builder = fileUri.buildUpon();
                builder.scheme(EyeGuideCFApp.getInstance().uriScheme);
                builder.authority(EyeGuideCFApp.getInstance().uriHostWebview);
                builder.path(fileUri.getPath().substring(prefix.length()));
                fileUri = builder.build();
            }
        }
        return fileUri;
    }

    // True if both are null or both are equal.
    public static boolean sameUri(Uri uri1, Uri uri2) {
        // The first clause holds when either is null or both are equal. The XOR then rejects the
        // case where exactly one is null, leaving true only for both null or uri1.equals(uri2).
        return (uri1 == null || uri2 == null || uri1.equals(uri2)) && !(uri1 == null ^ uri2 == null);
    }

    /**
     * No ids parameter or an empty one gives null, not an empty array. "1,2" gives {"1","2"}.
     * Parts are not trimmed, and split drops trailing empty strings.
     */
    public static String[] idsFromUri(Uri uri) {
        String ids = uri.getQueryParameter("ids");
        if (!TextUtils.isEmpty(ids)) {
            return ids.split(",");
        } else {
            return null;
        }
    }

    /**
     * The query is replaced by an empty one; the scheme, authority, path and fragment are kept.
     */
    public static String stripQuery(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.query("");
        return builder.build().toString();
    }

    /**
     * The trailing "/" makes prefixes stripped against this base yield relative paths, and lets
     * localFileUri append a bare name.
     */
    private static String localBaseUrl() {
        return "file://" + StorageManager.INSTANCE.getWebDir(true).getAbsolutePath() + "/";
    }

    public static String packUrl(String packName) {

        String url = "https://" + EyeGuideCFApp.getInstance().updateHost + ":" + EyeGuideCFApp.getInstance().hostToken +
                "@downloads.example/eccpack/" + packName;

        return url;
    }


    /**
     * An installed package without a launch intent counts as not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        return (EyeGuideCFApp.getInstance().getPackageManager().getLaunchIntentForPackage(packageName) != null);
    }

    /**
     * Any type without a case here returns false.
     */
    public static boolean isSocialAppInstalled(SocialType type) {
        switch (type) {
            case GOOGLEPLUS:
                return isPackageInstalled("com.google.android.apps.plus");
            case LINKEDIN:
                return isPackageInstalled("com.linkedin.android");
            case TWITTER:
                return isPackageInstalled("com.twitter.android");
            case YOUTUBE:
                return isPackageInstalled("com.google.android.youtube");
            default:
                return false;
        }
    }

    public static boolean socialAppForUri(Uri uri) {
        String host = uri.getHost();
        if ("www.youtube.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialType.YOUTUBE);
        } else if ("www.twitter.com".equalsIgnoreCase(host) ||
                "twitter.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialType.TWITTER);
        } else if ("www.linkedin.com".equalsIgnoreCase(host)) {
            return isSocialAppInstalled(SocialType.LINKEDIN);
        } else {
            return false;
        }
    }

    /**
     * A null url gives false; otherwise only the http and https schemes, in any case, count.
     */
    public static boolean isHttpUri(String url) {
        if (url != null) {
            return isHttpScheme(Uri.parse(url).getScheme());
        } else {
            return false;
        }
    }

    /**
     * A null scheme gives false, because equalsIgnoreCase on a literal accepts null.
     */
    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
