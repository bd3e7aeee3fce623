/*
 * Lists lectures, optionally restricted to stands, to a fixed date or to upcoming talks, as set by
 * URI parameters. The constructor parses those parameters once. buildLoader wraps the base or
 * filter query in a TalkDateFilter when a date mode is set, and that filter reports back through
 * onDateFiltered, which sets the empty-list title. onSectionLoaded decides whether filtering is
 * offered. onEntriesGrouped and findTodayIndex provide a start position for undated lists, and
 * CategoryPage uses findTodayIndex as well.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.format.DateFormat;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.common.ValueHolder;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FilterLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.TalkDateFilter;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.LectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.model2.SimpleEntity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TimeSectionProvider;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import lib.common.text.Strings;

class DatePage extends AbstractGuideController implements SectionListener, TalkDateFilter.DateFilterListener {
    /**
     * Parses the "date" URI parameter in yyyy-MM-dd form. Locale.ROOT keeps parsing independent of
     * the device locale, and the static instance is shared by all pages.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    /**
     * True when the URI's date parameter is "upcoming"; date then stays null.
     */
    private boolean upcoming;
    private String title;
    /**
     * Null when no date was given, when the value was "upcoming", or when parsing failed.
     */
    private Date date;
    /**
     * Ids read from the URI by GuideUriBuilder and passed as the second argument to LectureQuery.
     */
    final String[] stands;
    private final TimeSectionProvider dateFilter;
    private final ValueHolder<Integer> index;
    private final String[] standIds;
    /**
     * Set by onSectionLoaded and combined with the config flag in isLoading.
     */
    private boolean filterApplicable;

    public DatePage(final Uri uri, final ControllerListener listener) {
        super(uri, listener, SortOrder.NONE);
        this.stands = GuideUriBuilder.idsFromUri(uri);
        String dateStr = uri.getQueryParameter("date");
        if (!Strings.isEmpty(dateStr)) {
            if ("upcoming".equals(dateStr)) {
                this.date = null;
                upcoming = true;
            } else {
                try {
                    // A parse failure is logged and leaves date null, and upcoming is still set
                    // false. The page then behaves as if no date was given.
                    this.date = dateFormat.parse(dateStr);
                } catch (final ParseException e) {
                    AppLog.error(DatePage.class, e);
                }
                upcoming = false;
            }
        }
        // The provider is enabled only when a date mode is active.
        this.dateFilter = new TimeSectionProvider(date != null || upcoming);
        this.index = new ValueHolder<Integer>(-1);
        String idsString = uri.getQueryParameter("atStand");
        if (!Strings.isEmpty(idsString)) {
            // Stand ids in "atStand" are separated by the U+2028 character; an absent or empty
            // parameter gives null.
            standIds = idsString.split("\u2028");
        } else {
            standIds = null;
        }
        filterApplicable = false;
    }

    @Override
    public Class getTargetClass() {
        return Lecture.class;
    }

    @Override
    protected boolean isRemote() {
        return false;
    }

    @Override
    protected void writeExtraState(final JSONObject out) {
    }

    @Override
    protected void readExtraState(final JSONObject extraState) {
    }

    @Override
    public boolean isLoading() {
        return filterApplicable && EyeGuideCFApp.getInstance().getConfig().getBoolean("filterEnabled", false);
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
    public SortOrder[] getSortModes() {
        return new SortOrder[]{SortOrder.NONE};
    }

    @Override
    public Uri getUriFor(final Entity entity) {
        if (!(entity instanceof Lecture)) {
            return null;
        }
        return GuideUriBuilder.talkUri(entity.getId());
    }

    @Override
    public void onDateFiltered(final Date date) {
        // Without a date mode, the default empty message is used. The parameter date shadows the
        // field, so this check reads this.date.
        if (!upcoming && this.date == null) {
            title = super.getEmptyMessage();
        } else {
            final String baseTitle = EyeGuideCFApp.getInstance().getString(R.string.whats_next_top);
            // A null date from the filter produces the "over" text. Otherwise the "$(DATE)"
            // placeholder in the "exist" text is replaced with the date in the device's date
            // format.
            if (date == null) {
                title = baseTitle + " " + EyeGuideCFApp.getInstance().getString(R.string.whats_next_over);
            } else {
                title = baseTitle + " " + EyeGuideCFApp.getInstance().getString(R.string.whats_next_exist);
                title = title.replace("$(DATE)", DateFormat.getDateFormat(EyeGuideCFApp.getInstance()).format(date));
            }
        }
    }

    @Override
    public String getEmptyMessage() {
        // An active filter always gets the default message, so title never describes a filtered
        // list.
        if (hasActiveFilter() || title == null) {
            return super.getEmptyMessage();
        }
        return title;
    }

    @Override
    public int getPosition() {
        // Dated and upcoming lists start at the top; only plain lists jump to today's entry.
        if (upcoming || date != null || index.isEmpty()) {
            return -1;
        }
        return (index.isEmpty() ? -1 : index.get().intValue());
    }

    /**
     * Scans in order for the first lecture whose start matches the current day by year and day of
     * year, in the default time zone. If the entry before it is a SimpleEntity, that earlier index
     * is returned so the group's header shows. Example: [header, lecture today] gives 0, [lecture
     * yesterday, lecture today] gives 1, and no match gives -1.
     */
    public static int findTodayIndex(final List<Entity> entries) {
        Calendar cal = Calendar.getInstance();
        Calendar compareCal = Calendar.getInstance();
        cal.setTime(new Date());
        int i = 0;
        for (Entity entity : entries) {
            if (entity instanceof Lecture) {
                compareCal.setTime(((Lecture) entity).getStart());
                if (cal.get(Calendar.YEAR) == compareCal.get(Calendar.YEAR)
                        && cal.get(Calendar.DAY_OF_YEAR) == compareCal.get(Calendar.DAY_OF_YEAR)) {
                    if (i >= 1 && entries.get(i - 1) instanceof SimpleEntity) {
                        return i - 1;
                    }
                    return i;
                }
            }
            // Counting every entry, not only lectures, keeps i equal to the position in the list.
            i++;
        }
        return -1;
    }

    @Override
    public void onEntriesGrouped(final List<Entity> data) {
        if (upcoming || date != null || index.isEmpty()) {
            return;
        }
        index.set(findTodayIndex(data));
    }

    @Override
    public void onSectionLoaded(Repository sender, List<Entity> entries) {
        // Filtering is offered for filter results or for lists of at least 10 entries; for
        // example, 9 entries from a LectureQuery gives false.
        filterApplicable = (sender instanceof FilterLectureQuery || entries.size() >= 10);
    }

    @Override
    public void onSectionsLoaded(List<Section> sections) {
    }

    @Override
    protected FilterState queryData() {
        return new FilterState();
    }

    @Override
    protected SectionCache createLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        return buildLoader(filterState, order, filterText);
    }

    protected SortBuilder buildLoader(FilterState filterState, SortOrder order, String filterText) throws Exception {
        Repository query;
        // Without a filter, lectures are queried by the stand ids; with one, the filter's lecture
        // query is used.
        if (FilterState.isNullOrEmpty(filterState)) {
            query = new LectureQuery(standIds, stands);
        } else {
            query = filterState.createFilter(Lecture.class);
        }
        // wrap the query in a date filter when "upcoming" or a fixed date was requested
        if (upcoming) {
            // The upcoming mode passes a null date to the filter.
            query = new TalkDateFilter(null, query, this);
        } else if (date != null) {
            query = new TalkDateFilter(date, query, this);
        }
        // Upcoming lists are forced to CUSTOM order, while others use the requested order.
        return new SortBuilder(false)
                .addSort(query, upcoming ? SortOrder.CUSTOM : order, 0, this, dateFilter);
    }
}
