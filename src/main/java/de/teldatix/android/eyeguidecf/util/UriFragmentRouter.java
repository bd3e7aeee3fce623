/*
 * Maps a Uri to a new support Fragment by its scheme, host and query parameters, and returns null
 * when no route matches. There are two parallel routes: createFragmentFromUri picks list, search,
 * map, calendar and index web screens, while createIndexFragmentFromUri picks detail screens for
 * entity hosts that carry an id, plus image, settings, handshake and non-index web pages. Both
 * store the uri string under "uri" in the fragment arguments. The PageRequest wrappers then merge
 * the request's bundle into those arguments and apply its saved state. Hosts are compared
 * case-insensitively against names held on the app instance, and createFragmentForScheme chooses
 * the web page fragment for both routes.
 */
package de.teldatix.android.eyeguidecf.util;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.fragment.LinkInterceptFragment;
import de.teldatix.android.eyeguidecf.fragment.FavoriteSyncFragment;
import de.teldatix.android.eyeguidecf.fragment.FavoritesFragment;
import de.teldatix.android.eyeguidecf.fragment.FullscreenFragment;
import de.teldatix.android.eyeguidecf.fragment.HandshakeFragment;
import de.teldatix.android.eyeguidecf.fragment.HiddenWebFragment;
import de.teldatix.android.eyeguidecf.fragment.ImageFragment;
import de.teldatix.android.eyeguidecf.fragment.IntroFragment;
import de.teldatix.android.eyeguidecf.fragment.MapFragment;
import de.teldatix.android.eyeguidecf.fragment.NoteEditFragment;
import de.teldatix.android.eyeguidecf.fragment.RssFeedFragment;
import de.teldatix.android.eyeguidecf.fragment.ScrollWebFragment;
import de.teldatix.android.eyeguidecf.fragment.UrlCallbackFragment;
import de.teldatix.android.eyeguidecf.fragment.WebFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.BrandDetailsFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.ExhibitorDetailsFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.JobDetailsFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.PersonDetailsFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.PersonListFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.PressInfoFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.ProductDetailsFragment;
import de.teldatix.android.eyeguidecf.exhibitor.details.TalkDetailFragment;
import de.teldatix.android.eyeguidecf.matchmaking.person.MatchmakingFragment;
import de.teldatix.android.eyeguidecf.matchmaking.person.ProfileEditFragment;
import de.teldatix.android.eyeguidecf.webview.VotingWebViewFragment;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.FavouritesExportFragment;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.RoundTripFragment;
import de.teldatix.android.eyeguidecf.guide2015.calendar.FavouritesCalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.calendar.ThemesCalendarFragment;
import de.teldatix.android.eyeguidecf.guide2015.search.ui.SearchFragment;
import de.teldatix.android.eyeguidecf.guide2015.search.ui.SearchTabsFragment;
import de.teldatix.android.eyeguidecf.guide2015.settings.SettingsFragment;

/*
 * routes the given uri to the corresponding fragment
 */
public class UriFragmentRouter {

    /**
     * The order matters: applyArguments calls putAll on the arguments that createFragmentFromUri
     * has just set, so the fragment must come from that method.
     */
    public static Fragment createFragment(PageRequest pageRequest) {
        Fragment fragment = createFragmentFromUri(pageRequest.getUri());

        applyArguments(fragment, pageRequest);

        return fragment;
    }

    public static Fragment createFragmentFromUri(Uri uri) {
        // A null uri gives a null fragment, which applyArguments then skips.
        if (uri == null) {
            return null;
        }

        // Host and scheme are used with equalsIgnoreCase below, so the uri is expected to have
        // both.
        String host = uri.getHost();
        String scheme = uri.getScheme();

        Fragment fragment = null;

        // Only the exact value "1" counts as an index page; values such as "true" or "01", or a
        // missing parameter, count as not an index page.
        boolean isIndex = uri.getQueryParameter("isIndex") != null && uri.getQueryParameter("isIndex").equals("1");

        // The arguments are built before the branches so some of them can add keys such as reload
        // or decodeFormat; the bundle is attached only at the end.
        Bundle args = new Bundle();
        args.putString("uri", uri.toString());

        if (GuideUriBuilder.isAppLink(scheme)) {

            // Theme hosts always open a list, whether or not an id is given.
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostThemes)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostThemesCompanies)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostThemesTalks)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostThemesProducts)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostThemesVehicles)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostThemesJobs)) {
                fragment = new EntityListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostCompanies)
                            && (!hasId(uri) || !TextUtils.isEmpty(uri.getQueryParameter("mainId")))) {
                fragment = new EntityListFragment();
            } else if ((host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostTalks)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostPerson)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostProducts)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostVehicles)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostJobs)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostLicenses)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostBrand)

                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostInfo))
                            && !hasId(uri))
            {
                fragment = new EntityListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostLicenses) && hasId(uri)) {
                fragment = new EntityListFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostFavorites)) {
                fragment = new RoundTripFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostDbsearch)) {
                // A non-empty searchStr goes straight to the result tabs; without one the plain
                // search screen opens.
                if (!TextUtils.isEmpty(uri.getQueryParameter("searchStr"))) {
                    fragment = new SearchTabsFragment();
                } else {
                    fragment = new SearchFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostHall)) {
                // The mere presence of toiletType or showcfinder, even with an empty value,
                // selects the web finder instead of the map.
                if (uri.getQueryParameter("toiletType") != null
                                || uri.getQueryParameter("showcfinder") != null) {
                    fragment = new de.teldatix.android.eyeguidecf.fragment.CfinderWebFragment();
                } else {
                    fragment = new MapFragment();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostRssReader)) {
                fragment = new RssFeedFragment();
                args.putString("reload", "true");

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostDbscan)) {
                // Scanning opens only in kiosk mode; otherwise a toast is shown and the fragment
                // stays null, so null is returned.
                if (AppSettings.isKioskMode()) {
                    fragment = new FullscreenFragment();
                    args.putString("decodeFormat", "qrcode");

                } else {
                    Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
                                    EyeGuideCFApp.getInstance().getString(R.string.not_supported_feature_text),
                                    Toast.LENGTH_SHORT).show();
                }
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostNotes)) {
                fragment = new NoteEditFragment();

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostWebview) && isIndex) {
                fragment = createFragmentForScheme(uri, scheme, host);

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostFavCalendar)) {
                fragment = new FavouritesCalendarFragment();

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostCalendar)) {
                fragment = new ThemesCalendarFragment();

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostMatchmaking)) {
                // The path decides the screen after its leading slash is removed: "/edit" opens
                // profile editing, "/list" or "/filter" opens the person list, and any other path
                // opens person details only when an id parameter exists, otherwise null. Matching
                // ignores case.
                String path = uri.getPath();

                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                if (path.equalsIgnoreCase("edit")) {
                    fragment = new ProfileEditFragment();
                } else if (path.equalsIgnoreCase("list")
                                || path.equalsIgnoreCase("filter")) {
                    fragment = new PersonListFragment();
                } else if (uri.getQueryParameter("id") != null) {
                    // This is the matchmaking PersonDetailsFragment, named in full because the
                    // imported class of the same simple name is the exhibitor one.
                    fragment = new de.teldatix.android.eyeguidecf.matchmaking.person.PersonDetailsFragment();
                }
            }
        } else if (scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("http") || scheme
                        .equalsIgnoreCase("https")) {
            if (isIndex) {
                fragment = createFragmentForScheme(uri, scheme, host);
            }
        }

        // Arguments are attached only when a fragment was chosen.
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Chooses the fragment for a web page. It returns null only for a webview host whose file path
     * cannot be resolved; every other case ends with at least a WebFragment.
     */
    private static Fragment createFragmentForScheme(Uri uri, String scheme, String host) {
        Fragment fragment;

        if (scheme.equalsIgnoreCase("file")) {
            // The absolute path of each known web file must equal the uri path exactly; any other
            // file opens in a plain WebFragment.
            if (StorageManager.INSTANCE.getWebFile("favorites.html").getAbsolutePath()
                            .equals(uri.getPath())) {
                fragment = new FavoritesFragment();

            } else if (StorageManager.INSTANCE.getWebFile("quicklinks.html").getAbsolutePath()
                            .equals(uri.getPath())) {
                fragment = new ScrollWebFragment();
            } else if (StorageManager.INSTANCE.getWebFile("voting.html")
                            .getAbsolutePath().equals(uri.getPath())) {
                fragment = new VotingWebViewFragment();
            } else {
                fragment = new WebFragment();
            }

        } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostWebview)) {
            String fileName = uri.getPath();

            // The path is first checked for a non-empty resolved web file path and only then
            // stripped of its leading slash for the name comparison. Example: "/quicklinks.html"
            // becomes "quicklinks.html" and opens a ScrollWebFragment.
            if (TextUtils.isEmpty(StorageManager.INSTANCE.getWebFilePath(fileName))) {
                AppLog.debug("path for url " + uri.toString() + " does not exist: \"" + fileName + "\"");
                return null;
            }

            if (fileName != null && fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }

            if ("favorites.html".equals(fileName)) {
                fragment = new FavoritesFragment();
            } else if ("quicklinks.html".equals(fileName)) {
                fragment = new ScrollWebFragment();
            } else if ("matchmaking.html".equals(fileName)) {
                fragment = new MatchmakingFragment();
            } else if ("voting.html".equals(fileName)) {
                fragment = new VotingWebViewFragment();
            } else if (fileName != null && fileName.equals(AppSettings.getIntroText())) {
                fragment = new IntroFragment();
            } else {
                fragment = new WebFragment();
            }

        } else {

            // The remaining cases are web schemes and the auth callback hosts; each auth host gets
            // its own fragment, and any other host opens in a WebFragment.
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostLinkedinAuth)) {
                fragment = new UrlCallbackFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostMybookfairAuth)) {
                fragment = new LinkInterceptFragment();

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostVmpAttendeeProfileAuth)) {
                fragment = new HiddenWebFragment();

            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostVmpSyncAuth)) {
                fragment = new FavoriteSyncFragment();

            } else {
                fragment = new WebFragment();
            }

        }

        return fragment;
    }

    /**
     * Arguments are expected to be non-null because both route methods set them before returning.
     * putAll overwrites keys that are already present, including "uri", with the page bundle's
     * values.
     */
    private static void applyArguments(Fragment fragment, PageRequest pageRequest) {
        if (fragment != null) {
            Bundle pageBundle = pageRequest.getBundle();
            if (pageBundle != null) {
                fragment.getArguments().putAll(pageBundle);
            }

            // The saved state has to be applied before the fragment is added, which holds here
            // because the fragment is new.
            fragment.setInitialSavedState(pageRequest.getSavedState());
        }
    }

    /**
     * creates detail fragments for entity uris and fragments for web pages that are not index pages
     */
    public static Fragment createIndexFragment(PageRequest pageRequest) {
        Fragment fragment = createIndexFragmentFromUri(pageRequest.getUri());

        applyArguments(fragment, pageRequest);

        return fragment;
    }

    /**
     * Follows the same structure as createFragmentFromUri, but the bundle is created only at the
     * end and holds just the uri.
     */
    public static Fragment createIndexFragmentFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        Fragment fragment = null;

        boolean isIndex = uri.getQueryParameter("isIndex") != null
                        && uri.getQueryParameter("isIndex").equals("1");

        String host = uri.getHost();
        String scheme = uri.getScheme();

        if (GuideUriBuilder.isAppLink(scheme)) {
            // Mirrors the companies list rule in the other route, so the detail opens only with an
            // id and an empty mainId.
            if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostCompanies)
                            && hasId(uri)
                            && TextUtils.isEmpty(uri.getQueryParameter("mainId"))
                            ) {
                fragment = new ExhibitorDetailsFragment();
            } else if ((
                            host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostTalks)
                                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostCompanyAppointment))
                            && hasId(uri)
                            ) {
                fragment = new TalkDetailFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostProducts)
                            && hasId(uri)
                            ) {
                fragment = new ProductDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostVehicles)
                            && hasId(uri)
                            ) {
                fragment = new ProductDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostJobs)
                            && hasId(uri)
                            ) {
                fragment = new JobDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostBrand)
                            && hasId(uri)
                            ) {
                fragment = new BrandDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostInfo)
                            && hasId(uri)
                            ) {
                fragment = new PressInfoFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostPerson)
                            && hasId(uri)
                            ) {
                fragment = new PersonDetailsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostImage)) {
                fragment = new ImageFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostSettings)) {
                fragment = new SettingsFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostHandshake)) {
                fragment = new HandshakeFragment();
            } else if ((host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostWebview) && !isIndex)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostLinkedinAuth)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostMybookfairAuth)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostVmpSyncAuth)
                            || host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostVmpAttendeeProfileAuth)
                            ) {
                fragment = createFragmentForScheme(uri, scheme, host);
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostFavExport)) {
                fragment = new FavouritesExportFragment();
            } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().votingAction)) {
                fragment = new VotingWebViewFragment();
            }
        } else if ((scheme.equalsIgnoreCase("file")
                        || scheme.equalsIgnoreCase("http")
                        || scheme.equalsIgnoreCase("https"))
                        && !isIndex
                        ) {
            fragment = createFragmentForScheme(uri, scheme, host);
        }

        if (fragment != null) {
            Bundle args = new Bundle();
            args.putString("uri", uri.toString());
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * True when either id or persistentId has a non-empty value.
     */
    public static Boolean hasId(Uri uri) {
        return !TextUtils.isEmpty(getId(uri));
    }

    public static String getId(Uri uri) {
        String id = uri.getQueryParameter("id");

        // An empty id also falls back to persistentId. Example: ?id=&persistentId=7 returns "7";
        // with neither parameter the result is null.
        if (TextUtils.isEmpty(id)) {
            id = uri.getQueryParameter("persistentId");
        }

        return id;
    }
}
