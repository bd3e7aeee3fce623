/*
 * Loads entities from each section's repository, sorts them by the section's SortOrder, and
 * flattens them into one list with header rows between groups. getAdapter loads and builds once
 * and keeps the result in cache when caching is enabled. getFilteredAdapter reuses the loaded
 * entries to build a filtered list and needs that cached state first. Subclasses hook into
 * loading, validation and result building through the three abstract methods. Header rows sit in
 * the same entry list as the entities, and their positions and ListCells are kept in parallel
 * lists.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.factory.FilterSetFactory;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.SearchMatcher;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.SearchMatcherFactory;
import de.teldatix.android.eyeguidecf.guide2015.sorting.CollatingEntryComparator;
import de.teldatix.android.eyeguidecf.guide2015.sorting.ConcatenatedKeyComparator;
import de.teldatix.android.eyeguidecf.guide2015.sorting.EntityOrderComparator;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TitleComparator;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.SimpleEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;
import de.teldatix.android.eyeguidecf.guide2015.model2.ValueGroup;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.view.ListCell;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Retrieves Entities from repositories, sorts them using a SortOrder and
 * groups them.
 */
public abstract class SectionCache {
    /**
     * Used as a section position, -1 fails the 0..size check in groupEntries, so a section with it
     * gets no group headers.
     */
    public static int defaultSectionId = -1;

    public static int lastSectionId = 0;
    /**
     * When false, getAdapter reloads every repository on each call, and getFilteredAdapter throws.
     */
    protected boolean cachingEnabled;
    protected FilterSetFactory adapterFactory;

    /**
     * Caches the base data built by getAdapter.
     */
    protected SectionData cache;

    /**
     * Sections are processed in list order, and each section's entries end up as one contiguous
     * block of the output.
     */
    protected final LinkedList<Section> sections = new LinkedList<Section>();
    /**
     * Filled by the subclass in validateSections; when it holds more than one class, type headers
     * are considered in buildCache.
     */
    protected final HashSet<Class> sectionTypes = new HashSet<Class>();

    /**
     * Controls only the per-type headers in buildCache, not the group headers added by
     * groupEntries.
     */
    protected final boolean showHeaders;

    protected SectionCache(boolean showHeaders, FilterSetFactory adapterFactory) {
        this.showHeaders = showHeaders;
        this.cache = null;
        this.cachingEnabled = false;
        this.adapterFactory = adapterFactory;
    }

    /**
     * Any order not listed in the switch falls through to false, which ListSectionCache turns into
     * an exception.
     */
    protected boolean canSortBy(Class type, SortOrder order) {
        switch (order) {
            case CUSTOM:
            case MANUAL:
            case NONE:
                return true;
            case S_ORDER_NUMERICS_LAST:
            case S_ORDER_NUMERICS_FIRST:
            case HALL_AND_S_ORDER:
                return Titled.class.isAssignableFrom(type);
            case HALL_AND_BOOTH:
                return MultiValueEntity.class.isAssignableFrom(type);
            case COUNTRY:
                return Exhibitor.class.isAssignableFrom(type);
        }
        return false;
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    /**
     * Types other than the four listed give an empty label, which addHeader still adds as a header
     * because only a single space is skipped.
     */
    private String getTypeLabel(Class type, boolean plural) {
        if (Exhibitor.class.equals(type)) return EyeGuideCFApp.getInstance()
                .getString(plural ? R.string.companies_text : R.string.company_text);

        if (Theme.class.equals(type)) return EyeGuideCFApp.getInstance()
                .getString(plural ? R.string.themes_text : R.string.theme_text);

        if (Product.class.equals(type)) return EyeGuideCFApp.getInstance()
                .getString(plural ? R.string.products_text : R.string.product_text);

        if (Lecture.class.equals(type)) return EyeGuideCFApp.getInstance()
                .getString(plural ? R.string.talks_text : R.string.talk_text);

        return "";
    }

    private String getShortTypeLabel(Class type) {
        if (Exhibitor.class.equals(type)) return EyeGuideCFApp.getInstance().getString(R.string.companies_short_text);
        if (Theme.class.equals(type)) return EyeGuideCFApp.getInstance().getString(R.string.themes_short_text);
        if (Product.class.equals(type)) return EyeGuideCFApp.getInstance().getString(R.string.products_short_text);
        if (Lecture.class.equals(type)) return EyeGuideCFApp.getInstance().getString(R.string.talks_short_text);

        return "";
    }

    /**
     * Keeps three lists in step: the header row goes into entries, its cell into headers, and its
     * position into indices. For example, adding a header to a list that already has 3 items
     * stores index 3.
     */
    private void addHeader(ArrayList<Entity> entries, ArrayList<ListCell> headers, ArrayList<Integer> indices,
            String text,
            ListCell listCell) {
        if (" ".equals(text)) {
            // a single space means no header
            return;
        }

        entries.add(new SimpleEntity(text));
        headers.add(listCell);
        indices.add(entries.size() - 1);
    }

    String getBoothLabel(ValueGroup[] groups) {
        return getBoothName(groups);
    }

    /**
     * Only the first group is used; with no groups the name is "-", so entries without a booth
     * share one group.
     */
    String getBoothName(ValueGroup[] groups) {
        if (groups != null && groups.length > 0) {
            return groups[0].getName().toUpperCase();
        }

        return "-";
    }

    /**
     * Same first-group name as getBoothName, but uses the app's resource text instead of "-" when
     * there are no groups.
     */
    String getBoothNameOrSeparator(ValueGroup[] groups) {
        if (groups != null && groups.length > 0) return groups[0].getName().toUpperCase();
        return EyeGuideCFApp.getInstance().getString(R.string.separator_no_booth);
    }

    /**
     * Sorts the given list in place, so in getAdapter the section's own stored entries are
     * reordered and, for the hall modes, extended.
     */
    protected void sortEntries(ArrayList<Entity> allEntries, Section section) {
        // sort the entries based on the chosen mode:
        final SortOrder mode = section.getSortMode();
        SectionKeyProvider sComparator = section.getComparator();

        switch (mode) {
            case HALL_AND_S_ORDER:
            case HALL_AND_BOOTH:

                // split entries down to one grouping per entity
                for (int i = 0; i < allEntries.size(); i++) {

                    // The hall modes cast every entry to MultiValueEntity, which canSortBy checked
                    // in ListSectionCache. After splitting, HALL_AND_BOOTH sorts with
                    // ConcatenatedKeyComparator and HALL_AND_S_ORDER with EntityOrderComparator.
                    final MultiValueEntity multiGroupEntry = (MultiValueEntity) allEntries.get(i);
                    final MultiValueEntity[] subEntries =
                            multiGroupEntry.splitIntoEntries();

                    if (subEntries != null) {
                        // Sub-entries are inserted in front of their parent at index i, and i
                        // skips past them. The parent then stays in the list right after them and
                        // is not split again in the same pass.
                        allEntries.addAll(i, Arrays.asList(subEntries));
                        i += subEntries.length;
                    }

                }

                // now sort by the specified sort order (Hall+S; Hall+Booth)
                Collections.sort(allEntries, mode == SortOrder.HALL_AND_BOOTH ?
                        new ConcatenatedKeyComparator() : new EntityOrderComparator());

                break;
            case S_ORDER_NUMERICS_FIRST:
            case S_ORDER_NUMERICS_LAST:
                // The flag is true only for S_ORDER_NUMERICS_FIRST, which selects where titles
                // starting with digits are placed.
                Collections.sort(allEntries, new TitleComparator(mode == SortOrder.S_ORDER_NUMERICS_FIRST));
                break;
            case COUNTRY:
                Collections.sort(allEntries, new CollatingEntryComparator());
                break;
            case MANUAL:
            case NONE:
                // leave original order
                break;
            // ListSectionCache rejects CUSTOM sections without a key provider before this runs.
            case CUSTOM:
                // use comparator provided by the section
                Collections.sort(allEntries, sComparator);
                break;
        }
    }

    /**
     * Appends entries to outputEntries, adding a header row (through addHeader) each time the
     * group key changes from the previous entry. Because only consecutive changes are detected,
     * groups are contiguous only when sortEntries has already ordered the list by the same key.
     */
    private void groupEntries(Section section, ArrayList<Entity> entries, ArrayList<Entity> outputEntries, ArrayList<ListCell> outputHeaders, ArrayList<Integer> outputHeaderIndices) {
        // For example, a section at the default position -1, or at position 5 with only 3 entries,
        // is copied across without any headers.
        if (section.getPosition() > entries.size() || section.getPosition() < 0) {
            // simply render without groups
            outputEntries.addAll(entries);
            return;
        }

        // we group only if we should
        String lastLabel = "";
        // The initial char 0 differs from any group key TitleComparator produces, so the first
        // entry always starts a group.
        Character lastGroup = 0;
        for (Entity e : entries) {

            String currentLabel;
            final SortOrder sortOrder = section.getSortMode();
            switch (sortOrder) {
                case HALL_AND_BOOTH:
                case HALL_AND_S_ORDER:
                    MultiValueEntity multiEntry = (MultiValueEntity) e;

                    // The key compared is the upper-cased first booth group name. The header text
                    // uses the separator resource when there are no groups, and the cell holds
                    // both the name and that text.
                    currentLabel = getBoothLabel(multiEntry.getGroups());

                    // Show hall separator?
                    if (!lastLabel.equals(currentLabel)) {
                        addHeader(outputEntries, outputHeaders, outputHeaderIndices,
                                getBoothNameOrSeparator(multiEntry.getGroups()),
                                new ListCell(getBoothName(multiEntry.getGroups()),
                                        getBoothNameOrSeparator(multiEntry.getGroups())));
                        lastLabel = currentLabel;
                    }

                    break;

                case NONE:
                case CUSTOM:
                    // A NONE section without a key provider adds no headers. With a provider, NONE
                    // groups in the original order, and CUSTOM groups after sorting with it.
                    if (sortOrder == SortOrder.NONE && section.getComparator() == null) break;

                    // The label only detects group changes. The visible header text comes from
                    // getSectionKey, so a key of a single space suppresses the header row while
                    // the label still changes.
                    currentLabel = section.getComparator().getSectionLabel(entries, e);
                    if (!lastLabel.equals(currentLabel)) {
                        addHeader(outputEntries, outputHeaders, outputHeaderIndices,
                                section.getComparator().getSectionKey(entries, e),
                                new ListCell(section.getComparator().getSectionTitle(entries, e), currentLabel));

                        lastLabel = currentLabel;
                    }

                    break;

                case S_ORDER_NUMERICS_FIRST:
                case S_ORDER_NUMERICS_LAST:

                    Titled titledEntry = (Titled) e;
                    String title = titledEntry.getTitle();

                    // Empty or null titles fall into HASH_SECTION; other titles are grouped by the
                    // key TitleComparator derives from their first character.
                    Character currentGroup = TextUtils.isEmpty(title)
                            ? TitleComparator.HASH_SECTION
                            : TitleComparator.sectionKey(title.charAt(0));

                    if (!lastGroup.equals(currentGroup)) {
                        // create a section label!
                        String label = new String(new char[]{currentGroup});

                        // hacky... YES. if label by title group is empty assume they must be exhibitors.
                        if (" ".equals(label)) {
                            // A group key that renders as a single space would normally be skipped
                            // by addHeader. It is replaced here with a main-exhibitor label for
                            // exhibitor queries with stand ids, or a sponsor label otherwise,
                            // plural when the section has more than one entry.
                            if (section.getSource() instanceof ExhibitorBaseQuery && ((ExhibitorBaseQuery) section.getSource()).hasStandIds()) {
                                label = EyeGuideCFApp.getInstance().getString(R.string.company_text_main_exhibitor);
                            } else {
                                label = EyeGuideCFApp.getInstance().getString(entries.size() > 1
                                        ? R.string.sponsors_text : R.string.sponsor_text);
                            }
                        }


                        // The header text may be the replaced label, but the cell always carries
                        // the raw group character.
                        addHeader(outputEntries, outputHeaders, outputHeaderIndices,
                                label, new ListCell(new String(new char[]{currentGroup})));
                        lastGroup = currentGroup;
                    }

                    break;
                case COUNTRY:
                    Exhibitor exhibitor = (Exhibitor) e;
                    currentLabel = exhibitor.getCountry();

                    // Exhibitors with no country are grouped under one resource text, which must
                    // sort next to each other for a single header to appear.
                    if (TextUtils.isEmpty(currentLabel)) {
                        currentLabel = EyeGuideCFApp.getInstance().getString(R.string.without_country_information);
                    }

                    if (!lastLabel.equals(currentLabel)) {
                        // create a section label!
                        addHeader(outputEntries, outputHeaders, outputHeaderIndices, currentLabel, new ListCell(currentLabel));
                        lastLabel = currentLabel;
                    }

                    break;
            }

            // Every entry is appended after any header it triggered, so the header index always
            // points just before its group's first entity.
            outputEntries.add(e);
        }
    }

    private void sortAndGroup(Section section, ArrayList<Entity> entries, ArrayList<Entity> outputEntries, ArrayList<ListCell> outputHeaders, ArrayList<Integer> outputHeaderIndices) {
        sortEntries(entries, section);
        groupEntries(section, entries, outputEntries, outputHeaders, outputHeaderIndices);
    }

    /**
     * Copies the header cells and indices into arrays in the same order, so headers[k] belongs to
     * the row at indices[k]. The listener hook runs before the adapter is created.
     */
    private SectionAdapter buildResult(List<Section> sections, SectionData data, ListItemFactory factory) {
        ListCell[] headers = new ListCell[data.headers.size()];
        data.headers.toArray(headers);

        Integer[] indices = new Integer[data.indices.size()];
        data.indices.toArray(indices);

        onResultBuilt(data);
        return adapterFactory.create(factory, data.entries, data.typeCount, headers, indices);
    }

    /**
     * Builds a fresh SectionData on every call and leaves cache untouched, so filters do not
     * compound. Each section is copied with only its matching entries, then sorted and grouped
     * again. A null filter goes straight to the matcher factory with no check here.
     */
    public SectionAdapter getFilteredAdapter(ListItemFactory factory, String filter) {
        if (cachingEnabled && cache != null) {
            SectionData data = new SectionData();
            ArrayList<Section> fSections = new ArrayList<Section>();

            for (Section s : sections) {
                Section filtered = s.copy();
                // Filters the already loaded entries from the cached build, so the repositories
                // are not queried again.
                filtered.setEntries(filterEntries(s.entries, filter));
                fSections.add(filtered);
            }

            buildCache(fSections, data);
            return buildResult(fSections, data, factory);
        } else {
            throw new RuntimeException("Caching must be enabled! Generate base data first call getAdapter");
        }
    }

    public SectionAdapter getAdapterForQuery(String query) {
        return getFilteredAdapter(null, query);
    }

    /**
     * One matcher is chosen from the first entry, which assumes all entries in a section are of
     * the same kind as that entry.
     */
    private ArrayList<Entity> filterEntries(ArrayList<Entity> source, String filter) {
        // An empty list is returned as the same instance, so the filtered copy shares it with the
        // original section.
        if (source.isEmpty()) return source;

        ArrayList<Entity> result = new ArrayList<Entity>();
        SearchMatcher matcher = SearchMatcherFactory.getInstance().createMatcher(source.get(0), filter);

        // When no matcher exists for this entity kind, the section is shown with no entries rather
        // than unfiltered.
        if (matcher == null) return result;

        for (Entity entity : source) {
            if (matcher.matches(filter, entity)) result.add(entity);
        }

        return result;
    }

    public SectionAdapter getDefaultAdapter() {
        return getAdapter(null);
    }

    public boolean isCached() {
        return cachingEnabled && cache != null;
    }

    /**
     * The caller supplies the sections to build. They are the stored sections for getAdapter and
     * the filtered copies for getFilteredAdapter.
     */
    private void buildCache(List<Section> sections, SectionData data) {
        if (data == null || sectionTypes == null) AppLog.d(SortBuilder.class, "weird");

        data.typeCount = sectionTypes.size();
        int nonEmptySections = 0;

        // Counted first, because type headers are shown only when at least two sections actually
        // have entries.
        for (Section section : sections) {
            if (!section.getEntries().isEmpty()) nonEmptySections++;
        }

        for (Section section : sections) {
            ArrayList<Entity> entries = section.entries;

            // show entry type group labels?
            if (entries.size() > 0 && sectionTypes.size() > 1
                    && showHeaders && nonEmptySections > 1) {
                // set type labels only if we display multiple types in one list
                addHeader(data.entries, data.headers, data.indices,
                        getTypeLabel(section.getSource().getEntityClass(), true),
                        new ListCell(getShortTypeLabel(section.getSource().getEntityClass()),
                                getTypeLabel(section.getSource().getEntityClass(), true)));

                // Each type header adds a row kind, and a single-type list that is grouped adds
                // one for its group headers. For example, with two non-empty sections of different
                // classes and showHeaders on, typeCount goes 2, 3, 4. With one class and a grouped
                // section, it goes 1, 2.
                data.typeCount += 1;
            }

            // grouping adds a header item type
            if (data.typeCount == 1 && section.getPosition() <= entries.size() && section.getPosition() >= 0)
                data.typeCount++;

            // Each section's sorted, grouped block is appended after the previous section's block
            // in the shared data lists.
            sortAndGroup(section, entries, data.entries, data.headers, data.indices);
        }
    }

    /**
     * Load all entities of a section, sort and group by mode.
     */
    public SectionAdapter getAdapter(ListItemFactory factory) {

        // With caching disabled this branch runs on every call, replacing cache and reloading all
        // repositories.
        if (!cachingEnabled || cache == null) {
            cache = new SectionData();
            for (Section section : sections) {
                // Entries are replaced by a fresh LIST load, so any previous sorting or splitting
                // of the stored list is discarded.
                section.setEntries(section.getSource().findAll(LoadMode.LIST));
                prepareSection(section);
            }

            // Runs after all sections are loaded and before building, so a subclass can fill
            // sectionTypes and reject invalid sort orders first.
            validateSections(sections);
            buildCache(sections, cache);
        }

        return buildResult(sections, cache, factory);
    }

    /**
     * Receives the built data on every buildResult call, including filtered builds.
     */
    protected abstract void onResultBuilt(SectionCache.SectionData data);

    /**
     * Called once per section right after its entries are loaded, before validation.
     */
    protected abstract void prepareSection(final Section section);

    /**
     * Must fill sectionTypes, since buildCache reads it for typeCount and type headers.
     */
    protected abstract void validateSections(final List<Section> sections);

    /**
     * An Entity collection that can be used to create an adapter efficiently.
     * Caches information retrieved in filtering or group building before the
     * adapter is created.
     */
    protected final class SectionData {
        /**
         * Entity rows and header rows mixed in display order; headers and indices describe where
         * each header row sits.
         */
        public ArrayList<Entity> entries = new ArrayList<Entity>();
        public ArrayList<ListCell> headers = new ArrayList<ListCell>();
        public ArrayList<Integer> indices = new ArrayList<Integer>();

        /**
         * Number of distinct row kinds handed to the adapter factory, worked out in buildCache.
         */
        int typeCount = 0;

        public SectionData() {
        }
    }
}
