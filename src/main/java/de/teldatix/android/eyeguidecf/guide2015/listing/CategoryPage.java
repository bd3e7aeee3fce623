/*
 * Lists the lectures of one theme by combining a theme query with either a user filter or the
 * theme's topic lectures in one SortBuilder. Each loaded section calls back onSectionLoaded. From
 * the sender type and result count, it decides whether filtering is offered and whether
 * customAlphaFilter switches on cross-theme search. The next createLoader call then uses that flag
 * to pick the theme query. For expandable pages the same callback decides whether a calendar item
 * is added to the menu. onEntriesGrouped records today's row as the start position.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.common.ValueHolder;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FilterLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.TopicLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TimeSectionProvider;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import lib.common.text.Strings;

class CategoryPage extends BaseCategoryPage implements SectionListener {
    /**
     * Read from the "expandable" URI parameter; calendarVisible is only ever updated when this is
     * true.
     */
    boolean expandable;
    boolean calendarVisible;
    /**
     * Time-section provider, created with false, that is passed with the second query in
     * buildLoader.
     */
    private final TimeSectionProvider filterState;
    private boolean filterEnabled;
    /**
     * Start position set by onEntriesGrouped; it stays -1 until then, and findTodayIndex returns
     * -1 when no lecture of today is present.
     */
    private final ValueHolder<Integer> positionIndex;

    @Override
    protected SectionCache createLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        return buildLoader(filterState, order, filterText);
    }

    public CategoryPage(final Theme target, final Uri uri, final ControllerListener listener) {
        super(target, uri, listener, SortOrder.CUSTOM);
        this.filterEnabled = false;
        this.filterState = new TimeSectionProvider(false);
        this.positionIndex = new ValueHolder<Integer>(-1);
        this.expandable = uri.getBooleanQueryParameter("expandable", false);
        this.calendarVisible = false;
    }

    @Override
    public Class getTargetClass() {
        return Lecture.class;
    }

    @Override
    public boolean isLoading() {
        // Returns the filter flag computed in onSectionLoaded, not a load-progress state.
        return filterEnabled;
    }

    @Override
    public SortOrder[] getSortModes() {
        return new SortOrder[]{SortOrder.CUSTOM};
    }

    @Override
    public Uri getUriFor(final Entity entity) {
        if (entity instanceof Lecture) {
            // Lectures carrying flag 2 get no link, so they cannot be opened from this list.
            if (((Lecture) entity).hasFlag(2)) {
                return null;
            }
            return GuideUriBuilder.talkUri(entity.getCode());
        }
        if (entity instanceof Theme) {
            final Theme theme = (Theme) entity;
            return GuideUriBuilder.eventUri(theme.getCode(), theme.getLabel());
        }
        return null;
    }

    @Override
    public void onSectionLoaded(Repository sender, List<Entity> entries) {
        // A filter result or a non-empty topic list counts as a filtered state. Any other section,
        // such as an empty topic list, may turn on search across all themes.
        boolean filterState = sender instanceof FilterLectureQuery || ((sender instanceof TopicLectureQuery) && !entries.isEmpty());
        if (filterState) {
            // Example: with config "filterEnabled" true, a topic list of 9 entries gives false and
            // one of 10 gives true. A FilterLectureQuery result needs only the config flag.
            filterEnabled = EyeGuideCFApp.getInstance().getConfig().getBoolean("filterEnabled", false) && (!(sender instanceof TopicLectureQuery) || entries.size() >= 10);
            customAlphaFilter = false;
        } else {
            filterEnabled = false;
            // Cross-theme search defaults to on when the config key "searchInAllThemes" is absent,
            // but only for an empty topic list.
            customAlphaFilter = (sender instanceof TopicLectureQuery && entries.isEmpty() && EyeGuideCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true));
        }
        if (expandable) {
            if (sender instanceof ThemeQuery) {
                // the calendar is offered only while every listed theme is a lecture-only theme
                for (Entity ent : entries) {
                    // Each theme must pass hasVortraegeFlag and fail both hasFirmenFlag and
                    // hasProduktFlag. The first failing entry stops the loop with false, and an
                    // empty theme list leaves the previous value.
                    calendarVisible = (ent instanceof Theme && ((Theme) ent).hasVortraegeFlag() && !((Theme) ent).hasFirmenFlag() && !((Theme) ent).hasProduktFlag());
                    if (!calendarVisible)
                        break;
                }
            } else if (!entries.isEmpty()) {
                // Any other non-empty section hides the calendar; an empty one leaves it
                // unchanged.
                calendarVisible = false;
            }
        }
    }

    @Override
    protected FilterState queryData() {
        FilterState data = new FilterState();
        data.setCurrentTheme(category.getCode());
        // A parent id of "-1" means no parent. Otherwise the parent theme is excluded from the
        // filter state, by its filter id when set and by its code when not.
        if (!"-1".equals(category.getParentId())) {
            Theme parent = (Theme) new ThemeQuery().find(LoadMode.LIST, category.getParentId());
            if (parent != null) {
                if (Strings.isEmpty(parent.getFilterId())) {
                    data.addExcluded(parent.getCode());
                } else {
                    data.addExcluded(parent.getFilterId());
                }
            }
        }
        return data;
    }

    protected SortBuilder buildLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        // Text search across themes is used only after onSectionLoaded set customAlphaFilter and
        // the user typed text; otherwise the theme's own code is queried.
        ThemeQuery query = customAlphaFilter && !Strings.isEmpty(filterText) ? new ThemeQuery(Lecture.class, filterText, ThemeQuery.resolveParent(category))
                : new ThemeQuery(category.getCode(), Lecture.class);
        SortBuilder builder = new SortBuilder(true).addSort(query, AppSettings.sortOrder, false, this);
        // The second section is either the user's filter over lectures or, with no filter, the
        // theme's topic lectures. Its result drives onSectionLoaded above.
        if (!FilterState.isNullOrEmpty(filterState)) {
            builder.addSort(filterState.createFilter(Lecture.class), SortOrder.CUSTOM, 0, this, this.filterState);
        } else {
            builder.addSort(new TopicLectureQuery(category.getCode()), SortOrder.CUSTOM, 0, this, this.filterState);
        }
        return builder;
    }

    @Override
    public int getPosition() {
        return (positionIndex.isEmpty() ? -1 : positionIndex.get().intValue());
    }

    @Override
    public void onEntriesGrouped(final List<Entity> data) {
        // Reuses DatePage's lookup so the list can open at today's lectures.
        positionIndex.set(DatePage.findTodayIndex(data));
    }

    @Override
    public Uri getUriAt(final int position) {
        // The menu item id arrives here as the position, so a calendar item click resolves to the
        // theme's calendar URI.
        if (calendarVisible && position == R.id.custom_menu_show_calendar) {
            return GuideUriBuilder.calendarIdUri(category.getCode());
        }
        return super.getUriAt(position);
    }

    @Override
    public void prepareMenu(final Menu menu) {
        super.prepareMenu(menu);
        if (!calendarVisible) {
            return;
        }
        // prepareMenu may run repeatedly, and this check keeps a single calendar item.
        if (menu.findItem(R.id.custom_menu_show_calendar) != null) {
            return;
        }
        MenuItem item = menu.add(0, R.id.custom_menu_show_calendar, 0, R.string.calendar_text);
        // setShowAsAction exists only from API level 11 on.
        if (Build.VERSION.SDK_INT >= 11) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        item.setIcon(R.drawable.navbarchart);
        item.setVisible(true);
    }

    @Override
    public void onSectionsLoaded(List<Section> sections) {
    }
}
