/*
 * Searches exhibitors, either through a user filter or by the stand ids and country ids carried in
 * the opening URI. createLoader builds a single exhibitor section and saves the chosen sort order,
 * which defaultSortOrder reads back for the next search and for CompanyList. onSectionLoaded
 * records whether the result is large enough to offer filtering, and isLoading combines that with
 * the "filterEnabled" setting. When the URI names exactly one stand and map routing is on,
 * getViewModel installs a factory that calls onViewBound. onViewBound wires each company row's two
 * icons to NavigationManager route actions for that stand.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ThemeExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.DistinctSectionSorter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.CompanyViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemViewFactory;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

class StandSearch extends AbstractGuideController implements SectionListener, ListItemFactory.Listener {

    /**
     * Stand ids from the "atStand" query parameter, split on the separator character. Null when
     * the parameter is missing or empty.
     */
    final String standIds[];
    final String countries[];

    /**
     * The stored "lastSortOrder" is parsed with HALL_AND_S_ORDER as the second argument. An empty
     * value, or an exception while parsing, gives AppSettings.sortOrder.
     */
    public static SortOrder defaultSortOrder() {
        String lastSortOrder = EyeGuideCFApp.getInstance().getStringPref( "lastSortOrder", "" );
        if ( !TextUtils.isEmpty( lastSortOrder ) ) {
            try {
                return SortOrder.parse( lastSortOrder, SortOrder.HALL_AND_S_ORDER );
            } catch ( Exception ignore ) {
            }
        }
        return AppSettings.sortOrder;
    }

    private boolean sortByCountry;
    /**
     * Set by onSectionLoaded and read by isLoading together with the "filterEnabled" setting.
     */
    boolean filterActive;

    public StandSearch( Uri uri, ControllerListener listener ) {
        super( uri, listener, defaultSortOrder() );
        String atIds = uri.getQueryParameter( "atStand" );
        standIds = !TextUtils.isEmpty( atIds ) ? atIds.split( "\u2028" ) : null;
        countries = GuideUriBuilder.idsFromUri( uri );
        sortByCountry = EyeGuideCFApp.getInstance().getConfig().getBoolean( "sortByCountryEnabled", false );
        filterActive = false;
    }

    @Override
    protected SortBuilder createLoader( FilterState filter, SortOrder sortOrder, String key ) throws Exception {
        // Saved first, so the next StandSearch or CompanyList starts with this order.
        EyeGuideCFApp.getInstance().putStringPref( "lastSortOrder", sortOrder.toString() );
        //build section sorter
        DistinctSectionSorter sortBuilder = new DistinctSectionSorter( false );
        if ( filter != null && !filter.isEmpty() ) {
            sortBuilder.addSort( filter.createFilter( Exhibitor.class ), sortOrder, true, this );
        } else {
            // Without a filter, the stand ids and countries from the URI drive the query. Either
            // may be null.
            sortBuilder.addSort( new ExhibitorBaseQuery( null, standIds, countries ), sortOrder, true, this );
        }
        return sortBuilder;
    }

    @Override
    public void onSectionLoaded( Repository source, List<Entity> data ) {
        // Theme queries always count. Any other source needs at least 10 entries, so 12 results
        // set it true and 3 set it false.
        filterActive = source instanceof ThemeExhibitorQuery || data.size() >= 10;
    }

    @Override
    protected void writeExtraState( JSONObject state ) {

    }

    @Override
    protected void readExtraState( JSONObject state ) {

    }


    @Override
    public void onSectionsLoaded( List<Section> data ) {

    }

    @Override
    public void onEntriesGrouped( List<Entity> data ) {

    }

    @Override
    protected FilterState queryData() {
        FilterState filterState = new FilterState();
        filterState.addColFilter( R.string.plz_text, new Criterion( "FIRMEN", "PLZ", "", Criterion.CompareType.PRAFIX ) );
        filterState.addColFilter( R.string.city_text, new Criterion( "FIRMEN", "STADT", "", Criterion.CompareType.INNER ) );
        return filterState;
    }

    @Override
    public Class getTargetClass() {
        return Exhibitor.class;
    }

    @Override
    public boolean isLoading() {
        // Both must hold: the "filterEnabled" setting and a qualifying last section.
        return EyeGuideCFApp.getInstance().getConfig().getBoolean( "filterEnabled", false ) && filterActive;
    }

    @Override
    public String getHeader() {
        return EyeGuideCFApp.getInstance().getString( R.string.search_text );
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
    public String getEmptyMessage() {
        return "";
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public SortOrder[] getSortModes() {
        // A new array is built on each call. COUNTRY is offered only when "sortByCountryEnabled"
        // was true in the constructor.
        return sortByCountry ?
                new SortOrder[]{AppSettings.sortOrder, SortOrder.HALL_AND_S_ORDER, SortOrder.COUNTRY} :
                new SortOrder[]{AppSettings.sortOrder, SortOrder.HALL_AND_S_ORDER};
    }

    @Override
    public Uri getUriFor( Entity entity ) {
        if ( entity instanceof Exhibitor ) {
            return GuideUriBuilder.companyUri( entity.getCode() );
        }
        return null;
    }

    @Override
    protected ListItemFactory getViewModel() {
        // The routing row factory is used only when there is exactly one stand id and map routing
        // is enabled. In the code shown, this is the only place the listener is set, so
        // onViewBound can use standIds[0].
        if ( standIds != null && standIds.length == 1 && AppSettings.isMapRoutingEnabled() ) {
            final ListItemViewFactory factory = new ListItemViewFactory();
            factory.setListener( this );
            return factory;
        } else {
            return super.getViewModel();
        }
    }

    @Override
    protected boolean isRemote() {
        return false;
    }


    @Override
    public void onViewBound( final BaseViewHolder holder, View listItem, final Entity entity ) {
        // Only company rows get the routing icons. Other holders are left as bound.
        if ( holder instanceof CompanyViewHolder ) {
            CompanyViewHolder viewHolder = ( CompanyViewHolder ) holder;
            viewHolder.setIcons( R.drawable.routing_destination, R.drawable.routing_start );
            viewHolder.getNavImage().setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Exhibitor e = ( Exhibitor ) entity;
                    // Loads a route for the URI's stand, then opens the navigation root titled
                    // with this exhibitor's name.
                    NavigationManager.getInstance().loadRoute( standIds[0] );
                    listener.getSettings().handleUri( GuideUriBuilder.themeUri( NavigationManager.getInstance().getRoot().getId(), e.getName() ) );
                }
            } );
            viewHolder.getBadgeIcon().setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Exhibitor e = ( Exhibitor ) entity;
                    // Ends or reroutes the current navigation before targeting the URI's stand
                    // with this exhibitor, then opens the navigation root.
                    NavigationManager.getInstance().finishOrReroute();
                    NavigationManager.getInstance().setTarget( standIds[0], e );
                    listener.getSettings().handleUri( GuideUriBuilder.themeUri( NavigationManager.getInstance().getRoot().getId(), e.getName() ) );
                }
            } );
        }
    }


}
