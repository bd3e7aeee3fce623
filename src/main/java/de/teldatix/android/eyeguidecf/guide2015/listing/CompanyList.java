/*
 * Lists the exhibitors of one theme, optionally narrowed by a user filter. createQuery pairs the
 * theme's own entry with an exhibitor query in a DistinctSectionSorter. The exhibitor results come
 * back through onSectionLoaded, which sets filterActive, the offered sort modes and
 * customAlphaFilter; the UI and the next createQuery read these. The chosen sort order is stored
 * under "lastSortOrder", which StandSearch.defaultSortOrder reads back when the constructor runs.
 * prepareMenu adds a map item whose id getUriAt turns into a navigation URI.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.CombinedExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ThemeExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.DistinctSectionSorter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CompanyList extends BaseThemeList implements SectionListener {

    /**
     * Returned by isLoading. Only onSectionLoaded sets it, so it stays false until the first
     * section arrives.
     */
    private boolean filterActive = false;
    /**
     * Sort modes offered to the UI. It starts with the app default only and is replaced in
     * onSectionLoaded once results show which modes apply.
     */
    private SortOrder[] sortOrders = new SortOrder[]{AppSettings.sortOrder};
    private boolean sortByCountry = false;

    public CompanyList( Theme theme, Uri uri, ControllerListener listener ) {
        super( theme, uri, listener, StandSearch.defaultSortOrder() );
        // Read once here. When true, onSectionLoaded appends COUNTRY to the sort modes.
        this.sortByCountry = EyeGuideCFApp.getInstance().getConfig().getBoolean( "sortByCountryEnabled", false );

    }


    @Override
    protected SortBuilder createQuery( FilterState filter, SortOrder sortOrder, String key ) throws Exception {
        // Themes with flag 8 never offer HALL_AND_S_ORDER (see onSectionLoaded), so a stored
        // request for it falls back to the app default.
        if ( theme.hasFlag( 8 ) && sortOrder == SortOrder.HALL_AND_S_ORDER ) {
            sortOrder = AppSettings.sortOrder;
        }

        // Saved before building, so the next list starts with this order through
        // StandSearch.defaultSortOrder.
        EyeGuideCFApp.getInstance().putStringPref( "lastSortOrder", sortOrder.toString() );
        // If onSectionLoaded set customAlphaFilter and the key is non-empty, the theme section
        // searches Exhibitor entries matching the key under the resolved parent theme. Otherwise
        // it is this theme, looked up by code.
        ThemeQuery realTheme = customAlphaFilter && !TextUtils.isEmpty( key ) ?
                new ThemeQuery( Exhibitor.class, key, ThemeQuery.resolveParent( theme ) ) :
                new ThemeQuery( theme.getCode(), Exhibitor.class );
        //build section sorter
        DistinctSectionSorter sortBuilder = new DistinctSectionSorter( true );
        //companies of the filter or of the theme
        if ( theme.hasFlag( 64 ) && filter != null && !filter.isEmpty() ) {
            // Flag 64 themes combine the user's filter query with the theme's exhibitor query.
            // Unlike the other branches, no listener is passed to the exhibitor sort here.
            ExhibitorFilterQuery filterQuery = ( ExhibitorFilterQuery ) filter.createFilter( Exhibitor.class );
            ThemeExhibitorQuery subSet = new ThemeExhibitorQuery( theme.getCode() );
            sortBuilder.addSort( realTheme, AppSettings.sortOrder, false );
            sortBuilder.addSort( new CombinedExhibitorQuery( filterQuery, subSet ), sortOrder, true );
        } else if ( filter != null && !filter.isEmpty() ) {
            // For other non-empty filters, the exhibitor section comes from the filter alone and
            // is not limited to this theme's companies.
            sortBuilder.addSort( realTheme, AppSettings.sortOrder, false );
            sortBuilder.addSort( filter.createFilter( Exhibitor.class ), sortOrder, true, this );
        } else {
            ThemeExhibitorQuery sorter = new ThemeExhibitorQuery( theme.getCode() );
            // the theme's companies go first only when every one of them carries flag 4
            boolean useTopAll = false;
            // Loaded here only to inspect flags. A null or empty result keeps useTopAll false.
            ArrayList<Entity> data = sorter.findAll( LoadMode.LIST );
            if ( data != null && !data.isEmpty() ) {
                useTopAll = true;
                for ( Entity item : data ) {
                    if ( !( ( Exhibitor ) item ).hasFlag( 4 ) ) {
                        useTopAll = false;
                        break;
                    }
                }
            }
            // Example: three companies that all carry flag 4 put the company section ahead of the
            // theme section. If even one lacks the flag, the theme section stays first.
            if ( useTopAll ) {
                sortBuilder.addSort( sorter, sortOrder, true, this );
                sortBuilder.addSort( realTheme, AppSettings.sortOrder, false );
            } else {

                sortBuilder.addSort( realTheme, AppSettings.sortOrder, false );
                sortBuilder.addSort( sorter, sortOrder, true, this );

            }
        }
        return sortBuilder;
    }

    @Override
    protected FilterState queryData() {
        FilterState filterState = new FilterState();
        // Flag 64 themes leave the current theme unset. This matches createQuery, which combines
        // the filter with the theme query for them.
        if ( !theme.hasFlag( 64 ) ) {
            filterState.setCurrentTheme( theme.getCode() );
        }
        // "-1" means no parent lookup. Otherwise the parent is excluded by its filter id, or by
        // its code when that id is empty.
        if ( !"-1".equals( theme.getParentId() ) ) {
            Theme parentTheme = (Theme) new ThemeQuery().find( LoadMode.LIST, theme.getParentId() );
            if ( parentTheme != null ) {
                if ( TextUtils.isEmpty( parentTheme.getFilterId() ) ) {
                    filterState.addExcluded( parentTheme.getCode() );
                } else {
                    filterState.addExcluded( parentTheme.getFilterId() );
                }
            }
        }
        // Two column filters on FIRMEN, with PRAFIX comparison on PLZ and INNER comparison on
        // STADT, are offered on every list.
        filterState.addColFilter( R.string.plz_text, new Criterion( "FIRMEN", "PLZ", "", Criterion.CompareType.PRAFIX ) );
        filterState.addColFilter( R.string.city_text, new Criterion( "FIRMEN", "STADT", "", Criterion.CompareType.INNER ) );
        return filterState;
    }

    @Override
    public void onSectionsLoaded( List<Section> data ) {

    }

    @Override
    public void onEntriesGrouped( List<Entity> data ) {

    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public boolean isLoading() {
        return filterActive;
    }

    @Override
    public Class getTargetClass() {
        return Exhibitor.class;
    }

    @Override
    public SortOrder[] getSortModes() {
        return sortOrders;
    }

    @Override
    public void onSectionLoaded( Repository source, List<Entity> data ) {
        // Exhibitor results are a non-empty theme query or any filter-based query. Anything else,
        // such as an empty theme result, takes the else branch.
        if ( ( source instanceof ThemeExhibitorQuery && !data.isEmpty() ) ||
                source instanceof CombinedExhibitorQuery || source instanceof ExhibitorFilterQuery ) {
            // Filter-based results enable filtering whenever "filterEnabled" is set. Theme results
            // also need at least 10 entries, so 9 theme companies leave it false.
            filterActive = EyeGuideCFApp.getInstance().getConfig().getBoolean( "filterEnabled", false ) &&
                    ( !( source instanceof ThemeExhibitorQuery ) || data.size() >= 10 );
            // Flag 8 themes offer only the app default, which matches the fallback in createQuery.
            if ( theme.hasFlag( 8 ) ) {
                sortOrders = new SortOrder[]{AppSettings.sortOrder};
            } else {
                sortOrders = new SortOrder[]{AppSettings.sortOrder, SortOrder.HALL_AND_S_ORDER};
            }
            if ( sortByCountry ) {
                List<SortOrder> list = new ArrayList<SortOrder>( Arrays.asList( sortOrders ) );
                list.add( SortOrder.COUNTRY );
                sortOrders = list.toArray( new SortOrder[list.size()] );
            }
            customAlphaFilter = false;
        } else {
            // Without exhibitor results, filtering and the extra sort modes are dropped.
            // customAlphaFilter ("searchInAllThemes", default true) then makes the next
            // createQuery with a key search under the parent theme.
            filterActive = false;
            sortOrders = new SortOrder[]{AppSettings.sortOrder};
            customAlphaFilter = EyeGuideCFApp.getInstance().getConfig().getBoolean( "searchInAllThemes", true );
        }
    }

    @Override
    public Uri getUriFor( Entity entity ) {
        // Theme rows open by code and title, and exhibitor rows by code. Any other entity gets
        // null.
        if ( entity instanceof Theme ) {
            Theme theme = ( Theme ) entity;
            return GuideUriBuilder.titledIdUri( theme.getCode(), theme.getTitle() );
        } else if ( entity instanceof Exhibitor ) {
            return GuideUriBuilder.companyUri( entity.getCode() );
        }
        return null;
    }

    @Override
    public void prepareMenu( Menu menu ) {
        super.prepareMenu( menu );
        // The map item is added only for themes with flag 1.
        boolean hasNavigation = theme.hasFlag( 1 );
        if ( theme != null && hasNavigation ) {
            MenuItem showOnMap = menu.findItem( R.id.custom_menu_themes_companies_show_on_map );
            // prepareMenu can run repeatedly, so returning when the item already exists keeps it
            // from being added twice.
            if ( showOnMap != null ) {
                return;
            }
            showOnMap = menu.add( Menu.NONE, R.id.custom_menu_themes_companies_show_on_map, 0, R.string.view_on_map_text );
            // setShowAsAction is only available from API level 11 (Honeycomb).
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                showOnMap.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            }
            showOnMap.setIcon( R.drawable.navbarmap );
            showOnMap.setVisible( true );
        }
    }

    @Override
    public Uri getUriAt( int codeAtCursor ) {
        // Only the map item has a URI: the navigation root's id plus this theme's name and code.
        // Other ids give null.
        if ( codeAtCursor == R.id.custom_menu_themes_companies_show_on_map ) {
            return GuideUriBuilder.themedThemeUri( NavigationManager.getInstance().getRoot().getId(), theme.getName(), theme.getCode() );
        }
        return null;
    }
}
