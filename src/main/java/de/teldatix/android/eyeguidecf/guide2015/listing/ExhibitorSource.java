/*
 * Lists matchmaking contacts for the user's stored profile. load() first builds a local
 * SortBuilder over a ContactDataSource. It then asks MatchmakingApi for matches and, on success,
 * stores the parsed partners on the profile and runs a LoaderTask on that builder. The filter
 * state outlives the controller through MatchmakingApi.cachedSearchFilter, which saveState writes
 * and the constructor reads back. Every contact falls into one section labelled from a string
 * resource, and no sort modes are offered.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.view.Menu;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.contact.ContactDataSource;
import de.teldatix.android.eyeguidecf.guide2015.contact.MatchmakingApi;
import de.teldatix.android.eyeguidecf.guide2015.contact.VCardContact;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemViewFactory;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExhibitorSource extends AbstractGuideController implements SectionListener {

    /**
     * Sent with the remote search on each load, so a change only takes effect the next time load()
     * runs.
     */
    protected boolean filterEnabled;

    public ExhibitorSource(Uri data, ControllerListener listener) {
        super(data, listener);
        // restore the filter kept by saveState()
        this.data = MatchmakingApi.cachedSearchFilter;
    }

    @Override
    protected FilterState queryData() {
        // Builds a fresh default on each call, with both flag filters off.
        FilterState filterState = new FilterState();
        filterState.addFlagFilter("withPhoto", false);
        filterState.addFlagFilter("confirmedOnly", false);

        return filterState;
    }

    @Override
    public boolean isLoading() {
        boolean loading = false;
        // Reports loading while no matchmaking filter themes are stored, meaning a null or empty
        // array; a single theme is enough to make this return false.
        String[] themes = AppSettings.getMatchMakingFilterThemes();
        if(themes == null || themes.length == 0) {
            loading = true;
        }
        return loading;
    }

    @Override
    protected ListItemFactory getViewModel() {
        return new ListItemViewFactory();
    }

    /**
     * Puts every contact into one section: each entry gets the same key and label and an empty
     * title, and compare always returns 0, so no entry ranks above another.
     */
    class GroupingComparator implements SectionKeyProvider {
        private String label;

        {
            // Resolved once per instance, and createSearchQuery creates a new comparator for each
            // query.
            label = EyeGuideCFApp.getInstance().getApplicationContext().getString(R.string.mm_networker);
        }

        @Override
        public int compare(Entity lhs, Entity rhs) {
            return compareItems(lhs, rhs);
        }

        @Override
        public String getSectionKey(List<Entity> entries, Entity entry) {
            return label;
        }

        @Override
        public String getSectionTitle(List<Entity> entries, Entity entry) {
            return "";
        }

        @Override
        public String getSectionLabel(List<Entity> entries, Entity entry) {
            return label;
        }

        public int compareItems(Entity o1, Entity o2) {
            return 0;
        }

    }

    @Override
    public FilterState getData() {
        // Falls back to a fresh default when nothing is set, without storing that default in data.
        return data == null ? queryData() : data;
    }

    protected SortBuilder createSearchQuery(FilterState data, SortOrder sort, String filter) throws Exception {
        ContactDataSource source = new ContactDataSource();

        // sort must not be null, because its text is stored under lastSortOrder before the builder
        // is made; data and filter are not read here.
        EyeGuideCFApp.getInstance().putStringPref("lastSortOrder", sort.toString());
        SortBuilder builder = new SortBuilder(true);
        // The source is added with SortOrder.NONE whatever order was requested, together with this
        // controller and the single-section comparator.
        builder.addSort(source, SortOrder.NONE, 0, this, new GroupingComparator());
        return builder;
    }

    @Override
    public void setData(FilterState data) {
        this.data = data;
        // A new filter clears the text filter and any cached result before reloading, so the
        // reload starts from the new filter alone.
        alphaFilter = null;
        cachedResult = null;
        load();
    }

    @Override
    public SortOrder[] getSortModes() {
        return new SortOrder[0] ;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public Class getTargetClass() {
        return Contact.class;
    }

    @Override
    protected SectionCache createLoader(FilterState data, SortOrder sort, String filter) throws Exception {
        return createSearchQuery(data, sort, filter);
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public String getFooter() {
        return null;
    }

    @Override
    public String getHeader() {
        return EyeGuideCFApp.getInstance().getString(R.string.search_text);
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    protected boolean isRemote() {
        return true;
    }

    @Override
    public String getEmptyMessage() {
        return EyeGuideCFApp.getInstance().getString(R.string.no_matches_found);
    }

    @Override
    protected void readExtraState(JSONObject o) {
    }

    @Override
    public String saveState() {
        // The filter is stashed before the superclass saves its state, so the next ExhibitorSource
        // that is built picks it up in its constructor.
        MatchmakingApi.cachedSearchFilter = this.data;
        return super.saveState();
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    @Override
    public void load() {

        SortBuilder builder;
        try {
            // Building the query can throw. If it does, the error goes to the listener and loader
            // is cleared, so no search is started.
            builder = createSearchQuery(data, sortMode, alphaFilter);
            loader = builder;
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            loader = null;
            return;
        }
        loader.setCachingEnabled(true);
        if (listener != null) {
            listener.onModeChanged(GuideController.FilterMode.DEFAULT);
        }
        final VCardContact profile = MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance());

        // Without a stored profile there is nothing to match against, so the progress indicator is
        // hidden and no request is sent.
        if (profile == null) {
            listener.getSettings().hideProgress();
            return;
        }
        // The returned task is held in currentTask until the success or failure callback clears
        // it.
        currentTask = MatchmakingApi.searchMatches(EyeGuideCFApp.getInstance().getApplicationContext(), false, new MatchmakingApi.ResponseCallback() {

            @Override
            public void onSuccess(String result) {
                currentTask = null;

                try {
                    // The parsed partners replace profile.members before a LoaderTask is started
                    // on the builder above with the current text filter; a parse error is logged
                    // and reported instead.
                    profile.members = MatchmakingUtils.parseMatchPartners(result);
                    LoaderTask task = new LoaderTask(loader, alphaFilter);
                    startTask(task);
                } catch (JSONException e1) {
                    AppLog.log(e1);

                    listener.onError(e1);
                }


            }

            @Override
            public void onHttpError(int statusCode, String s) {
                // access denied: the stored profile is no longer confirmed
                if (statusCode == 403) {
                    // Unmarking and saving the profile records the lost confirmation; status codes
                    // other than 403 get no handling here.
                    profile.marked = false;
                    MatchmakingApi.saveProfile(profile);
                    MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
                    listener.getSettings().hideProgress();
                }
            }

            @Override
            public void onFailure(Exception e) {
                currentTask = null;
                // On failure the profile's partner list is emptied, the error is reported, a short
                // toast is shown and progress is hidden.
                profile.members.clear();
                listener.onError(e);
                Toast.makeText(EyeGuideCFApp.getInstance(), R.string.exhibitor_details_appointment_request_failed, Toast.LENGTH_SHORT).show();
                listener.getSettings().hideProgress();
            }
        }, profile, data, filterEnabled, alphaFilter);

    }

    @Override
    public Uri getUriFor(Entity entity) {
        // Only Contact entities map to a matchmaking URI, built from their code; other types
        // return null.
        if (entity instanceof Contact)
            return GuideUriBuilder.matchmakingUri(entity.getCode());
        return null;
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
    }

    @Override
    protected void writeExtraState(JSONObject o) {
    }

    @Override
    public Uri getUriAt(int position) {
        return null;
    }

    /**
     * These SectionListener callbacks are empty; the controller itself is only handed to addSort.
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
