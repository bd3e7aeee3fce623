/*
 * Lists the people who hold one role, which is read from the "role" query parameter of the routing
 * URI. createLoader hands off to createSearchQuery, which wraps a PersonByRoleLoader for that role
 * in a SortBuilder with the requested sort order; the filter state and text filter are not used. A
 * Person row resolves to a person URI built from its id.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.person.PersonByRoleLoader;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import org.json.JSONObject;

final class RoleSource extends AbstractGuideController {
    protected String role;

    public RoleSource(Uri uri, ControllerListener listener) {
        super(uri, listener);
        // Uri.getQueryParameter returns null when the parameter is absent, so role can be null and
        // is handed to the loader as it is.
        role = uri.getQueryParameter("role");
    }

    protected SortBuilder createSearchQuery(FilterState data, SortOrder sort, String filter) throws Exception {
        return new SortBuilder(false)
                .addSort(new PersonByRoleLoader(role), sort, true);
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public Class getTargetClass() {
        return Person.class;
    }

    @Override
    protected SectionCache createLoader(FilterState data, SortOrder sort, String filter) throws Exception {
        return createSearchQuery(data, sort, filter);
    }

    @Override
    protected void writeExtraState(JSONObject o) {
    }

    @Override
    protected void readExtraState(JSONObject o) {
    }

    @Override
    protected FilterState queryData() {
        // This list has no default filter state.
        return null;
    }

    @Override
    protected boolean isRemote() {
        return false;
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
    public String getAnalyticsName() {
        return "";
    }

    @Override
    public String getFooter() {
        return "";
    }

    @Override
    public Uri getUriFor(Entity entity) {
        // Unlike the other sources, this URI is keyed by getId rather than getCode; other entity
        // types give null.
        if (entity instanceof Person)
            return GuideUriBuilder.personUri(entity.getId());
        return null;
    }

    @Override
    public int getPosition() {
        return -1;
    }
}
