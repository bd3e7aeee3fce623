/*
 * Runs one search per entity type and shows each non-empty result set as a tab in a ViewPager, or
 * shows an empty view when nothing matches. doPreload fills results from the searchStr query
 * parameter. shouldPreload returns false once results is set, and loadData builds a
 * ResultsPagerAdapter over those results. The savedInstanceState captured in createContentView is
 * handed to that adapter once, so the page that was current regains the list scroll state that
 * onSaveInstanceState stored as listState and listPos. Tapping a result row opens the entity's URI
 * with the query appended as q.
 */
package de.teldatix.android.eyeguidecf.guide2015.search.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.DateSectionProvider;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SearchSectionLabels;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TimeSectionProvider;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.SearchProvider;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.ListUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.IndexableListView;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class SearchTabsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Pairs each entity class with its result adapter, in entityTypes order, and holds only
     * non-empty results. It is null until doPreload runs.
     */
    ArrayList<AbstractMap.SimpleEntry<Class, SectionAdapter>> results;

    TextView emptyView;
    ViewPager pager;
    PagerTabStrip tabStrip;
    Bundle savedInstanceState;

    /**
     * Sets the search order and therefore the tab order. results can hold at most one pair per
     * class listed here.
     */
    private final static Class[] entityTypes = {Exhibitor.class, Lecture.class, Theme.class, Product.class,
            Vehicle.class, Brand.class,
            Entry.class, Person.class, PressInfo.class, Job.class, License.class};

    /**
     * Exhibitor, Lecture and PressInfo sort with CUSTOM, and the other listed types sort with the
     * app-wide AppSettings.sortOrder. NONE is returned only for classes outside these checks.
     */
    private SortOrder typeOf(Class clazz) {
        if (Exhibitor.class.equals(clazz)) {
            return SortOrder.CUSTOM;
        } else if (Theme.class.equals(clazz) || Product.class.equals(clazz) || Vehicle.class.equals(clazz)
                || Brand.class.equals(clazz) || Entry.class.equals(clazz)
                || Person.class.equals(clazz)
                || Job.class.equals(clazz) || License.class.equals(clazz)) {
            return AppSettings.sortOrder;
        } else if (Lecture.class.equals(clazz) || PressInfo.class.equals(clazz)) {
            return SortOrder.CUSTOM;
        } else {
            return SortOrder.NONE;
        }
    }

    /**
     * Only called for CUSTOM types, and typeOf gives CUSTOM to exactly these three classes, so
     * doPreload never gets the null fallback.
     */
    private SectionKeyProvider createSource(Class clazz) {
        if (Exhibitor.class.equals(clazz)) {
            return new SearchSectionLabels();
        } else if (Lecture.class.equals(clazz)) {
            return new TimeSectionProvider(false);
        } else if (PressInfo.class.equals(clazz)) {
            return new DateSectionProvider();
        }
        return null;
    }

    @Override
    protected void doPreload() throws Exception {
        results = new ArrayList<AbstractMap.SimpleEntry<Class, SectionAdapter>>();
        // getQueryParameter returns null when searchStr is missing, and that null is passed
        // unchanged to every SearchProvider.
        String searchString = uri.getQueryParameter("searchStr");
        for (Class clazz : entityTypes) {
            SortOrder type = typeOf(clazz);
            SectionKeyProvider source = type == SortOrder.CUSTOM ? createSource(clazz) : null;
            int limit = 20;
            if (clazz == Exhibitor.class) {
                limit = 0;
            } else if (clazz == Theme.class || type == SortOrder.NONE) {
                limit = -1;
            }
            SectionAdapter cursor = new SortBuilder(false)
                    .addSort(new SearchProvider(clazz, searchString), type, limit, null, source)
                    .getDefaultAdapter();
            // Empty results are dropped so no tab shows an empty list. If every result is empty,
            // loadData shows emptyView instead of the pager.
            if (!cursor.isEmpty()) {
                results.add(new AbstractMap.SimpleEntry<Class, SectionAdapter>(clazz, cursor));
            }
        }
    }

    private final class ResultsPagerAdapter extends PagerAdapter {

        final SearchTabsFragment owner;
        final ArrayList<AbstractMap.SimpleEntry<Class, SectionAdapter>> entries;
        /**
         * Indexed by pager position, not by entity type. Sizing it by entityTypes.length is enough
         * because entries holds at most one page per type.
         */
        final IndexableListView[] pageViews = new IndexableListView[entityTypes.length];
        Bundle restoreState;

        public ResultsPagerAdapter(final SearchTabsFragment owner, final ArrayList<AbstractMap.SimpleEntry<Class, SectionAdapter>> entries, Bundle restoreState) {
            this.owner = owner;
            this.entries = entries;
            this.restoreState = restoreState;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final IndexableListView listView = new IndexableListView(getActivity());
            listView.setAdapter(entries.get(position).getValue());
            listView.setFastScrollEnabled(ListUtils.isLargeList(entries.get(position).getValue()));
            listView.setOnItemClickListener(owner);
            pageViews[position] = listView;

            // The restore bundle is used once. A bundle missing either key is cleared at once.
            // Otherwise pages at other positions leave it in place, and the page at listPos
            // restores its scroll state and then clears it. Example: with listPos 2, pages 0 and 1
            // pass it by and page 2 restores.
            if (restoreState != null) {
                if (restoreState.containsKey("listState") && restoreState.containsKey("listPos")) {
                    final int targetScroll = restoreState.getInt("listPos");
                    if (targetScroll == position) {
                        listView.onRestoreInstanceState(restoreState.getParcelable("listState"));
                        restoreState = null;
                    }
                } else {
                    restoreState = null;
                }
            }
            container.addView(listView);
            return listView;
        }

        private String titleFor(Class clazz) {
            int res = -1;
            if (Exhibitor.class.equals(clazz))
                res = R.string.companies_text;
            else if (Theme.class.equals(clazz))
                res = R.string.search_themes_text;
            else if (Lecture.class.equals(clazz))
                res = R.string.talks_text;
            else if (Product.class.equals(clazz))
                res = R.string.products_text;
            else if (Vehicle.class.equals(clazz))
                res = R.string.vehicles_text;
            else if (Brand.class.equals(clazz))
                res = R.string.brands_text;
            else if (Entry.class.equals(clazz))
                res = R.string.search_contents_text;
            else if (Person.class.equals(clazz))
                res = R.string.persons_text;
            else if (PressInfo.class.equals(clazz))
                res = R.string.infos_text;
            else if (Job.class.equals(clazz))
                res = R.string.jobs_text;
            else if (License.class.equals(clazz))
                res = R.string.licenses_text;

            // A class with no match keeps res at -1 and gets an empty title.
            return res > 0 ? EyeGuideCFApp.getInstance().getString(res) : "";
        }

        @Override
        public int getCount() {
            final int size = entries.size();
            AppLog.log("count: " + size);
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the list view itself as the page key, so a page matches only
            // its own view.
            return view.equals(o);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleFor(entries.get(position).getKey());
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        public IndexableListView getListView(int position) {
            // Returns null for out-of-range positions and for positions whose page has never been
            // built.
            return position >= 0 && position < pageViews.length ? pageViews[position] : null;
        }
    }

    @Override
    protected void loadData() {
        AppLog.log("notifyPreLoadFinish");
        if (results != null && !results.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            // The saved state goes to one adapter only and is then dropped, so a later loadData
            // call won't reapply an old scroll position.
            pager.setAdapter(new ResultsPagerAdapter(this, results, savedInstanceState));
            savedInstanceState = null;
            pager.setVisibility(View.VISIBLE);
        } else {
            pager.setVisibility(View.GONE);
            pager.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean shouldPreload() {
        return results == null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_entity_search, container, false);

        pager = (ViewPager) view.findViewById(R.id.fragment_entity_search_pager);
        tabStrip = (PagerTabStrip) view.findViewById(R.id.fragment_entity_search_title_strip);
        tabStrip.setTextSpacing(60);
        final int primaryColor = ContextCompat.getColor(getContext(), R.color.primary_color);
        float[] primary = new float[3];
        Color.colorToHSV(primaryColor, primary);
        // Darkens the primary color by scaling its HSV value by 0.8; for example, a value of 0.9
        // becomes 0.72. Math.min keeps the result at most 1.
        primary[2] = Math.min(1f, primary[2] * 0.8f);
        int backColor = Color.HSVToColor(primary);
        tabStrip.setBackgroundColor(backColor);
        tabStrip.setTabIndicatorColor(0xffffffff);
        tabStrip.setDrawFullUnderline(true);

        emptyView = ViewUtils.findTextView(view, R.id.fragment_entity_search_empty);

        // Kept so that loadData can pass it to the pager adapter for restoring the current page.
        this.savedInstanceState = savedInstanceState;

        AppLog.log("initializeUI: " + (savedInstanceState != null ? "restore" : "initial"));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Entity item = (Entity) parent.getAdapter().getItem(position);
        final Uri uri = entityUri(item);
        if (uri != null) {
            // The fragment's searchStr is added as q to the entity URI. Local items open with the
            // list adapter and the tapped position, and other items go through handleUri. Items
            // whose entityUri is null do nothing.
            final String query = this.uri.getQueryParameter("searchStr");
            AnalyticsTracker.getInstance().trackItemFound(item, query);
            final Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("q", query);
            final Uri queryUri = builder.build();
            if (item.isLocal()) {
                callbacks.openWithAdapter(queryUri, (ListAdapter) parent.getAdapter(), position);
            } else {
                callbacks.handleUri(queryUri);
            }
        }
    }

    @Override
    public void onCreateMenu(Menu menu) {

    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes listState and listPos together, which is the pair instantiateItem checks for
        // before restoring. Nothing is written when no ResultsPagerAdapter is set or the current
        // page has no list view.
        if (pager.getAdapter() != null && pager.getAdapter() instanceof ResultsPagerAdapter) {
            final ResultsPagerAdapter adapter = (ResultsPagerAdapter) pager.getAdapter();
            final IndexableListView listView = adapter.getListView(pager.getCurrentItem());
            if (listView != null) {
                outState.putParcelable("listState", listView.onSaveInstanceState());
                outState.putInt("listPos", pager.getCurrentItem());
            }
        }
    }

    @Override
    public boolean isSplashEnabled() {
        return false;
    }
}
