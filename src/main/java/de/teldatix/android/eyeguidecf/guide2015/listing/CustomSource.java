/*
 * Lists press info items for one firm, whose code is passed in separately from the URI and kept in
 * customId. The controller is pinned to SortOrder.CUSTOM, both in its constructor and in
 * getSortModes, so no other order can be picked. createLoader builds a SortBuilder around a
 * PressInfoByFirmLoader for that code, and a DateSectionProvider supplies the sections; the filter
 * state and text filter are ignored. PressInfo rows resolve to an info URI.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.DateSectionProvider;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfoByFirmLoader;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

final class CustomSource extends AbstractGuideController implements SectionListener {
    /**
     * Taken from the constructor argument, not from the URI, so the firm shown does not depend on
     * the URI passed to super.
     */
    private final String customId;

    public CustomSource(String code, Uri uri, ControllerListener listener) {
        super(uri, listener, SortOrder.CUSTOM);
        customId = code;
    }

    @Override
    protected SectionCache createLoader(FilterState data, SortOrder sort, String filter) throws Exception {
        return new SortBuilder(false)
                .addSort(new PressInfoByFirmLoader(customId), sort, 10, null, new DateSectionProvider());
    }

    @Override
    public Class getTargetClass() {
        return PressInfo.class;
    }

    @Override
    public SortOrder[] getSortModes() {
        // Kept to the single mode that the constructor passes to super, so the two stay
        // consistent.
        return new SortOrder[]{SortOrder.CUSTOM};
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public String getHeader() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_text);
    }

    @Override
    protected FilterState queryData() {
        return null;
    }

    @Override
    protected boolean isRemote() {
        return false;
    }

    @Override
    public Uri getUriFor(Entity entity) {
        // Only PressInfo entities get a URI, keyed by their code; other types return null.
        if (entity instanceof PressInfo)
            return GuideUriBuilder.infoUri(entity.getCode());
        return null;
    }

    @Override
    protected void writeExtraState(JSONObject o) {
    }

    @Override
    protected void readExtraState(JSONObject o) {
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public String getAnalyticsName() {
        return "";
    }

    @Override
    public String getFooter() {
        return "";
    }

    /**
     * The SectionListener callbacks are implemented but do nothing here.
     */
    @Override
    public void onSectionsLoaded(List<Section> sections) {
    }

    @Override
    public void onEntriesGrouped(List<Entity> entries) {
    }

    @Override
    public void onSectionLoaded(Repository repository, List<Entity> section) {
    }
}
