/*
 * Lists exhibitors related to an id taken from the URI and an optional "mainId" parameter, through
 * a single RelatedExhibitorQuery. The page has no filter data, no saved state and no remote mode.
 * Each listed exhibitor links to its company page by code.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.RelatedExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

import org.json.JSONObject;

final class SearchPage extends AbstractGuideController {

    /**
     * From the "mainId" query parameter; null when the parameter is absent.
     */
    final String mainId;
    /**
     * Id extracted from the URI by UriFragmentRouter.
     */
    final String categoryId;

    @Override
    protected SectionCache createLoader(final FilterState filterState, final SortOrder order, final String filterText) throws Exception {
        return searchResults(filterState, order, filterText);
    }

    public SearchPage(final Uri uri, final ControllerListener listener) {
        super(uri, listener);
        this.categoryId = UriFragmentRouter.getId(uri);
        this.mainId = uri.getQueryParameter("mainId");
    }

    /**
     * Filter state and filter text are ignored, so results depend only on the two ids and the
     * requested order.
     */
    protected SortBuilder searchResults(final FilterState filterState, final SortOrder order, final String filterText) throws Exception {
        return new SortBuilder(false)
                .addSort(new RelatedExhibitorQuery(categoryId, mainId),
                        order,
                        true);
    }

    @Override
    public Class getTargetClass() {
        return Exhibitor.class;
    }

    @Override
    protected void writeExtraState(final JSONObject out) {
    }

    @Override
    protected void readExtraState(final JSONObject extraState) {
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public String getAnalyticsName() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getFooter() {
        return "";
    }

    @Override
    public String getHeader() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_text);
    }

    @Override
    public int getPosition() {
        // The list always starts at the top.
        return -1;
    }

    @Override
    protected boolean isRemote() {
        return false;
    }

    @Override
    public Uri getUriFor(final Entity entity) {
        // Entries of any other type get no link.
        if (!(entity instanceof Exhibitor)) {
            return null;
        }
        return GuideUriBuilder.companyUri(entity.getCode());
    }

    /**
     * No filter data is offered, matching isLoading returning false.
     */
    @Override
    protected FilterState queryData() {
        return null;
    }
}
