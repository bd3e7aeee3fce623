/*
 * Builds the job listing for one theme, and changes how the next build queries based on what the
 * last load returned. buildLoader stacks two sorts on a SortBuilder. The first is a theme query,
 * and the second is a job source that takes this class as its SectionListener. onSectionLoaded
 * then sets customAlphaFilter and filterEnabled, which the next buildLoader call and isLoading
 * read. queryData returns the FilterState with the current theme and an optional excluded theme,
 * and getUriFor maps jobs and themes to guide URIs.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobsByThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

final class SearchLoader extends BaseCategoryPage implements SectionListener {

    private boolean filterEnabled = false;

    @Override
    protected SectionCache createLoader(FilterState filter, SortOrder sortMode, String filterString) throws Exception {
        return buildLoader(filter, sortMode, filterString);
    }

    public SearchLoader(final Theme category, final Uri curUri, final ControllerListener listener) {
        super(category, curUri, listener);
    }

    protected SortBuilder buildLoader(final FilterState filter, SortOrder sortMode, String filterString) throws Exception {

        final ThemeQuery query;
        // customAlphaFilter is set only in onSectionLoaded, so the text query under the resolved
        // parent takes effect only on a build after a by-theme load came back empty. When
        // filterString is empty, the category-id query is used even if the flag is set.
        if (customAlphaFilter && !TextUtils.isEmpty(filterString)) {
            query = new ThemeQuery(Job.class, filterString, ThemeQuery.resolveParent(category));
        } else {
            query = new ThemeQuery(category.getId(), Job.class);
        }

        final SortBuilder builder = new SortBuilder(true)
                .addSort(query, AppSettings.sortOrder, false);
        // With a filter that selects something, jobs come from the filter itself; otherwise
        // they come from the category's code.
        if (!FilterState.isNullOrEmpty(filter)) {
            builder.addSort(filter.createFilter(Job.class), sortMode, true, this);
        } else {
            builder.addSort(new JobsByThemeQuery(category.getCode()), sortMode, true, this);
        }
        return builder;
    }

    @Override
    protected FilterState queryData() {
        final FilterState filter = new FilterState();
        filter.setCurrentTheme(category.getCode());
        // A filter id of "-1" is treated as nothing to exclude. Otherwise that theme is looked up
        // and excluded by its own filter id if it has one, or else by its code. If the lookup
        // finds nothing, only the current theme is set.
        if (!"-1".equals(category.getFilterId())) {
            final Theme excludeRoot = (Theme) new ThemeQuery().find(LoadMode.LIST, category.getFilterId());
            if (excludeRoot != null) {
                if (TextUtils.isEmpty(excludeRoot.getFilterId()))
                    filter.addExcluded(excludeRoot.getCode());
                else
                    filter.addExcluded(excludeRoot.getFilterId());
            }
        }
        return filter;
    }

    @Override
    public Class getTargetClass() {
        return Job.class;
    }

    @Override
    public boolean isLoading() {
        // Returns the filterEnabled value computed in the most recent onSectionLoaded, and false
        // before any section has loaded.
        return filterEnabled;
    }

    @Override
    public Uri getUriFor(Entity entity) {
        // Themes link by id together with getName9(). Entities that are neither jobs nor themes
        // get a null URI.
        if(entity instanceof Job) {
            return GuideUriBuilder.jobUri(entity.getId());
        } else if(entity instanceof Theme) {
            final Theme currentTheme = ((Theme) entity);
            return GuideUriBuilder.sectionUri(currentTheme.getId(), currentTheme.getName9());
        } else {
            return null;
        }
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public void onEntriesGrouped(List<Entity> entries) {

    }

    @Override
    public void onSectionsLoaded(List<Section> sections) {

    }

    @Override
    public void onSectionLoaded(Repository source, List<Entity> entries) {
        final boolean isByThemeList = source instanceof JobsByThemeQuery;
        // Example: a JobsByThemeQuery section with 0 entries and searchInAllThemes unset (default
        // true) sets the flag. Any other source, or a non-empty list, clears it.
        customAlphaFilter = isByThemeList && entries.isEmpty()
                && EyeGuideCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true);
        // Requires the filterEnabled config flag (default false). With the flag on, a by-theme
        // list needs at least 10 entries, so 9 gives false and 10 gives true, while other sources
        // pass at any size.
        filterEnabled = EyeGuideCFApp.getInstance().getConfig()
                .getBoolean("filterEnabled", false)
                && (!isByThemeList || entries.size() >= 10);
    }
}
