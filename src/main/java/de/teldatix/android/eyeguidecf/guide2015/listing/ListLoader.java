/*
 * Lists the vehicles of one theme, optionally narrowed by a user filter. The list has two
 * sections: the theme entry sorted by the app default, then the vehicles sorted by the chosen
 * order. Unlike CompanyList, it looks themes up by id rather than code and keeps no sort or filter
 * state of its own. It never reports itself as loading.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public class ListLoader extends BaseThemeList {

    public ListLoader( Theme theme, Uri uri, ControllerListener listener ) {
        super( theme, uri, listener );
    }

    @Override
    public Class getTargetClass() {
        return Vehicle.class;
    }


    @Override
    protected SortBuilder createQuery( FilterState filter, SortOrder sortOrder, String key ) throws Exception {
        // customAlphaFilter is inherited. When it is set and the key is non-empty, the theme
        // section searches Vehicle entries matching the key under the resolved parent theme.
        ThemeQuery realTheme = customAlphaFilter && !TextUtils.isEmpty( key ) ?
                new ThemeQuery( Vehicle.class, key, ThemeQuery.resolveParent( theme ) ) :
                new ThemeQuery( theme.getId(), Vehicle.class );
        //build section sorter
        SortBuilder sortBuilder = new SortBuilder( true )
                .addSort( realTheme, AppSettings.sortOrder, false );
        //add the vehicles of the filter, or all vehicles of the theme
        if ( !FilterState.isNullOrEmpty( filter ) ) {
            // A non-empty filter supplies the vehicle section. Otherwise all vehicles of the
            // theme, by theme id, are listed in the chosen order.
            sortBuilder.addSort( filter.createFilter( Vehicle.class ), sortOrder, true, this );
        } else {
            sortBuilder.addSort( new VehicleThemeQuery( theme.getId() ), sortOrder, true, this );
        }
        return sortBuilder;
    }


    @Override
    public Uri getUriFor( Entity item ) {
        // Vehicles open by id, and themes open as collections by id and title. Anything else
        // yields null.
        if ( item instanceof Vehicle ) {
            return GuideUriBuilder.vehicleUri( item.getId() );
        }
        if ( item instanceof Theme ) {
            Theme t = ( Theme ) item;
            return GuideUriBuilder.collectionUri( t.getId(), t.getTitle() );
        }
        return null;
    }

    @Override
    public boolean isLoading() {
        return false;
    }
}
