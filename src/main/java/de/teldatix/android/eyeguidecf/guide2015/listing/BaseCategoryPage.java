/*
 * Base for listing pages tied to one Theme, which supply the header, title and analytics values
 * from that theme and persist a single flag. Subclasses set the customAlphaFilter flag. It
 * switches the page to remote mode through isRemote and turns the header into a search hint. The
 * flag is saved and restored through the JSON extra-state hooks.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCategoryPage extends AbstractGuideController {
    /**
     * When true, the page searches across themes: isRemote returns true and getHeader offers a
     * search hint instead of the plain search text.
     */
    protected boolean customAlphaFilter;
    protected final Theme category;

    public BaseCategoryPage(final Theme target, final Uri uri, final ControllerListener listener) {
        super(uri, listener);
        this.category = target;
    }

    public BaseCategoryPage(final Theme target, final Uri uri, final ControllerListener listener, SortOrder sort) {
        super(uri, listener, sort);
        this.category = target;
        customAlphaFilter = false;
    }

    public Theme getCategory() {
        return category;
    }

    @Override
    protected boolean isRemote() {
        return customAlphaFilter;
    }

    @Override
    public String getHeader() {
        // Hint lookup order is the per-theme entry in the "searchPlaceholder" UI config map, then
        // the URI's query parameter, then a formatted hint naming the root theme. The map key is
        // the root id when the theme has a root, else its own id.
        if (customAlphaFilter) {
            String customHint = null;
            Map<String, String> hintsMap = EyeGuideCFApp.getInstance().getUiCustomConfig().getStringMap("searchPlaceholder");
            if (hintsMap != null) {
                customHint = hintsMap.get(category.hasRootTheme() ? category.getRootId() : category.getId());
            }
            if (customHint == null) {
                customHint = uri.getQueryParameter("searchPlaceholder");
            }
            if (customHint != null) {
                return customHint;
            }
            Theme rootTerm;
            // When the root id equals the own id, the theme is its own root, so it is used
            // directly instead of being loaded again.
            if (category.hasRootTheme() && !category.getRootId().equals(category.getId())) {
                rootTerm = EntityLoader.getTheme(category.getRootId());
            } else {
                rootTerm = category;
            }
            // If the root theme cannot be loaded, control falls through to the generic
            // all-categories hint.
            if (rootTerm != null) {
                return String.format(EyeGuideCFApp.getInstance().getString(R.string.search_custom_category_hint), rootTerm.getLabel());
            }
        }
        // With the flag set, this line is reached only when no hint was configured and no root
        // theme was found.
        return EyeGuideCFApp.getInstance().getString(customAlphaFilter ? R.string.search_all_categories_hint : R.string.search_text);
    }

    @Override
    protected void writeExtraState(final JSONObject out) throws JSONException {
        // The key must match the one read in readExtraState.
        out.put("useCustomAlphaFilter", customAlphaFilter);
    }

    @Override
    protected void readExtraState(final JSONObject extraState) {
        // A missing key restores false, which is the normal listing mode.
        customAlphaFilter = extraState.optBoolean("useCustomAlphaFilter", false);
    }

    @Override
    public void onPause() {
        AnalyticsTracker.getInstance().trackThemeView(category.getId(), category.getLabel());
    }

    @Override
    public String getTitle() {
        return (category != null ? category.getName() : "");
    }

    @Override
    public String getAnalyticsName() {
        return (category != null ? category.getSplashId() : "");
    }

    @Override
    public String getSubtitle() {
        return (category != null ? category.getBannerId() : "");
    }

    @Override
    public String getFooter() {
        return (category != null ? category.getBannerUrl() : "");
    }
}
