/*
 * Reuses the stand search list to pick a routing destination. Choosing an exhibitor looks up its
 * stands, makes the first one the NavigationManager target and returns the navigation root's URI.
 * When the exhibitor has no stand, a toast says so and null is returned.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.booth.StaendeByFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.ArrayList;

public class StandRoute extends StandSearch {
    public StandRoute( Uri uri, ControllerListener listener ) {
        super( uri, listener );
    }

    @Override
    public Uri getUriFor( Entity entity ) {
        if ( entity instanceof Exhibitor ) {
            Exhibitor stand = ( Exhibitor ) entity;
            // Only the first stand is used, even when the exhibitor has several.
            ArrayList<Entity> stands = new StaendeByFilterQuery( stand ).findAll( LoadMode.LIST );
            if ( stands.size() > 0 ) {
                Staende target = ( Staende ) stands.get( 0 );
                // The running navigation is marked stopped before the new target is set.
                NavigationManager.getInstance().markStopped();
                NavigationManager.getInstance().setTarget( target.getId(), stand );
                return GuideUriBuilder.themeUri( NavigationManager.getInstance().getRoot().getId(), NavigationManager.getInstance().getRoot().getName() );
            } else {
                // No stand found: a long toast shows the route_no_stand text, and the method falls
                // through to return null.
                Context ctx = EyeGuideCFApp.getInstance().getApplicationContext();
                Toast toast = Toast.makeText( ctx, ctx.getResources().getString( R.string.route_no_stand ), Toast.LENGTH_LONG );
                toast.show();
            }
        }
        return null;
    }
}
