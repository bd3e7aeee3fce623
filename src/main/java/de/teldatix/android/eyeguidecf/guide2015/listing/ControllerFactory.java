/*
 * Maps a guide URI to the GuideController that lists its content, choosing first by the URI host
 * in create and then by query parameters or the theme id in the URI. Theme-based routes read the
 * id with UriFragmentRouter.getId and throw when it is missing. They look the theme up with a
 * ThemeQuery and fall back to a NullGuideController when no theme is found. A theme host whose
 * theme has exactly one content flag is sent to the matching theme route, which repeats the lookup
 * with a type-specific query. Any host not matched ends in an exception, so callers must handle
 * failure of create.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

public final class ControllerFactory {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ControllerFactory instance;

    private ControllerFactory() {
    }

    public static ControllerFactory getInstance() {
        if (instance == null) {
            instance = new ControllerFactory();
        }
        return instance;
    }

    private GuideController createCompanyController(Uri uri, ControllerListener listener) throws Exception {
        // An empty or missing id is reported by exception rather than by an empty controller.
        String themeId = UriFragmentRouter.getId(uri);
        if (TextUtils.isEmpty(themeId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        Theme theme = (Theme) new ThemeQuery(Exhibitor.class)
                .find(LoadMode.LIST, themeId);

        // A missing theme yields an empty NullGuideController rather than an error.
        return (theme == null) ? new NullGuideController(listener) : new CompanyList(theme, uri, listener);
    }

    private GuideController createExhibitorList(Uri uri, ControllerListener listener) {
        return new ExhibitorSource(uri, listener);
    }

    private GuideController createProductController(Uri uri, ControllerListener listener) throws Exception {
        String themeId = UriFragmentRouter.getId(uri);
        if (TextUtils.isEmpty(themeId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        // A non-empty companyId skips the theme lookup entirely and lists that company's entries
        // for the theme.
        String companyId = uri.getQueryParameter("companyId");
        if (!TextUtils.isEmpty(companyId)) {
            return new CompanyThemeListLoader(companyId, themeId, uri, listener);
        }

        Theme theme = (Theme) new ThemeQuery(Lecture.class)
                .find(LoadMode.LIST, themeId);

        // Without a companyId the theme must exist for a ThemeListLoader to be built.
        return (theme == null) ? new NullGuideController(listener) : new ThemeListLoader(theme, uri, listener);

    }

    private GuideController createVehicleController(Uri uri, ControllerListener listener) throws Exception {
        String themeId = UriFragmentRouter.getId(uri);
        if (TextUtils.isEmpty(themeId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        Theme theme = (Theme) new ThemeQuery(Vehicle.class)
                .find(LoadMode.LIST, themeId);

        return (theme == null) ? new NullGuideController(listener) : new ListLoader(theme, uri, listener);
    }

    private GuideController createJobController(Uri uri, ControllerListener listener) throws Exception {
        String themeId = UriFragmentRouter.getId(uri);
        if (TextUtils.isEmpty(themeId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        Theme theme = (Theme) new ThemeQuery(Job.class)
                .find(LoadMode.LIST, themeId);

        // Job themes are listed with a SearchLoader.
        return (theme == null) ? new NullGuideController(listener) : new SearchLoader(theme, uri, listener);
    }

    private GuideController createCompaniesController(Uri uri, ControllerListener listener) {
        // selectDestination=true takes precedence over mainId; for example ?mainId=7 alone gives a
        // SearchPage, and no parameters give a StandSearch.
        return uri.getBooleanQueryParameter("selectDestination", false)
                ? new StandRoute(uri, listener)
                : (!TextUtils.isEmpty(uri.getQueryParameter("mainId")))
                ? new SearchPage(uri, listener)
                : new StandSearch(uri, listener);
    }

    private GuideController createCountryController(Uri uri, ControllerListener listener) {
        return new CountrySource(uri, listener);
    }

    private GuideController createProductsController(Uri uri, ControllerListener listener) {
        String companyId = uri.getQueryParameter("companyId");
        // Only the parameter's presence matters here, so even an empty companyId selects the
        // company list.
        if (companyId != null) {
            // Three states: null when innovation is absent, otherwise the value from
            // getBooleanQueryParameter, which treats "false" and "0" as false and any other value
            // as true.
            Boolean innovation = (uri.getQueryParameter("innovation") != null)
                    ? uri.getBooleanQueryParameter("innovation", false)
                    : null;

            return new CompanyProductListLoader(companyId, innovation, uri, listener);
        }

        // Checked only when there is no companyId; with neither parameter a product search list is
        // built.
        String innovationHall = uri.getQueryParameter("innovationHall");
        if (innovationHall != null) {
            return new HallProductListLoader(innovationHall, uri, listener);
        }

        return new ProductSearchListLoader(uri, listener);
    }

    private GuideController createVehiclesController(Uri uri, ControllerListener listener) {
        String companyId = uri.getQueryParameter("companyId");
        // A companyId, even an empty one, selects the company page; without it the full list page
        // is built.
        if (companyId != null) {
            return new ThemePage(companyId, uri, listener);
        }

        return new ThemeListPage(uri, listener);
    }

    private GuideController createJobsController(Uri uri, ControllerListener listener) {
        return new FilteredListViewController(uri, listener);
    }

    private GuideController createSearchController(Uri uri, ControllerListener listener) {
        return new SearchSource(uri, listener);
    }

    private GuideController createDateController(Uri uri, ControllerListener listener) {
        return new DatePage(uri, listener);
    }

    private GuideController createRoleController(Uri uri, ControllerListener listener) {
        return new RoleSource(uri, listener);
    }

    private GuideController createCategoryController(Uri uri, ControllerListener listener) throws Exception {
        String themeId = UriFragmentRouter.getId(uri);
        if (TextUtils.isEmpty(themeId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        Theme theme = (Theme) new ThemeQuery(Lecture.class)
                .find(LoadMode.LIST, themeId);

        // Uses the same Lecture-bound query as the product route, but builds a CategoryPage.
        return (theme == null) ? new NullGuideController(listener) : new CategoryPage(theme, uri, listener);
    }

    private GuideController createKeywordController(Uri uri, ControllerListener listener) {
        return new KeywordSource(uri, listener);
    }

    private GuideController createAttendeeProfileController(Uri uri, ControllerListener listener) {
        return new AttendeeProfileController(uri, listener);
    }

    private GuideController createInfoController(Uri uri, ControllerListener listener) {
        // The id for this source is read from the companyId parameter.
        String infoId = uri.getQueryParameter("companyId");
        if (infoId != null)
            return new CustomSource(infoId, uri, listener);

        return new PressInfoListLoader(uri, listener);
    }

    private GuideController createThemeController(Uri uri, ControllerListener listener) throws Exception {
        String themeId = UriFragmentRouter.getId(uri);
        if (TextUtils.isEmpty(themeId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        // The query has no type bound, so the theme's flags alone decide the route.
        Theme theme = (Theme) new ThemeQuery()
                .find(LoadMode.LIST, themeId);

        if (theme != null) {
            // Counts the content flags set on the theme; for example, company and product flags
            // give 2.
            int flagCount = (theme.hasFirmenFlag() ? 1 : 0)
                    + (theme.hasVortraegeFlag() ? 1 : 0)
                    + (theme.hasProduktFlag() ? 1 : 0)
                    + (theme.hasFahrzeugeFlag() ? 1 : 0)
                    + (theme.hasJobsFlag() ? 1 : 0);

            // A theme with exactly one content type opens that type's list directly.
            if (flagCount == 1) {
                // The delegate reads the same id again and repeats the lookup with its own typed
                // query, so it can still return a NullGuideController.
                if (theme.hasFirmenFlag()) {
                    return createCompanyController(uri, listener);
                }

                if (theme.hasVortraegeFlag()) {
                    return createCategoryController(uri, listener);
                }

                if (theme.hasProduktFlag()) {
                    return createProductController(uri, listener);
                }

                if (theme.hasFahrzeugeFlag()) {
                    return createVehicleController(uri, listener);
                }

                if (theme.hasJobsFlag()) {
                    return createJobController(uri, listener);
                }
            }

            // Reached with zero flags or several, as with the count of 2 above, giving a list
            // filtered across content types.
            return new FilteredListLoader(theme, uri, listener);
        }

        return new NullGuideController(listener);
    }

    /**
     * Compares the host in a fixed order against host names held by the app instance; the first
     * equal name decides the controller.
     */
    public GuideController create(Uri uri, ControllerListener listener) throws Exception {
        String host = uri.getHost();

        if (EyeGuideCFApp.getInstance().uriHostThemesCompanies.equals(host)) {
            return createCompanyController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostCompanies.equals(host)) {
            return createCompaniesController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostProducts.equals(host)) {
            return createProductsController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostVehicles.equals(host)) {
            return createVehiclesController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostJobs.equals(host)) {
            return createJobsController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostLicenses.equals(host)) {
            String id = UriFragmentRouter.getId(uri);
            // Without an id this host opens a search list; with one it opens the country list.
            return TextUtils.isEmpty(id) ? createSearchController(uri, listener) : createCountryController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostThemesProducts.equals(host)) {
            return createProductController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostThemesVehicles.equals(host)) {
            return createVehicleController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostThemesJobs.equals(host)) {
            return createJobController(uri, listener);
        }

        // Two hosts share the date controller.
        if (EyeGuideCFApp.getInstance().uriHostTalks.equals(host)
                || EyeGuideCFApp.getInstance().uriHostCompanyAppointment.equals(host)) {
            return createDateController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostPerson.equals(host)) {
            return createRoleController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostThemesTalks.equals(host)) {
            return createCategoryController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostBrand.equals(host)) {
            return createKeywordController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostVmpAttendeeProfileAuth.equals(host)) {
            return createAttendeeProfileController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostInfo.equals(host)) {
            return createInfoController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostThemes.equals(host)) {
            return createThemeController(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostDbsearch.equals(host)) {
            return new WordSearchListLoader(uri, listener);
        }

        if (EyeGuideCFApp.getInstance().uriHostMatchmaking.equals(host)) {
            // The path is compared without its leading slash and ignoring case, so both /list and
            // LIST match; other paths fall through to the exception.
            String path = uri.getPath();
            if (path.startsWith("/"))
                path = path.substring(1);

            if (path.equalsIgnoreCase("list")) {
                return createExhibitorList(uri, listener);

            }
        }

        // Reached for unknown hosts and for matchmaking paths other than list.
        throw new Exception("Couldn't create view controller for uri " + uri.toString());
    }
}
