/*
 * Maps the type query parameter of a guide URI to the controller that shows that list, through one
 * shared factory created on first use. A missing or empty type, or a type with no matching branch,
 * ends in an Exception whose message includes the URI, so callers must handle failure. Each
 * controller receives the same URI and listener, so it can read further parameters, such as
 * rootId, itself.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

public class ViewControllerFactory
{
    private static ViewControllerFactory instance;
    
    private ViewControllerFactory()
    {
    }
    
    public static ViewControllerFactory getInstance()
    {
        // Created on the first call and reused afterwards.
        if ( instance == null )
        {
            instance = new ViewControllerFactory();
        }
        return instance;
    }
    
    /**
     * Matching uses String.equals, so it is exact and case-sensitive: type=Themes matches no
     * branch.
     */
    public GuideController createViewController( Uri uri, ControllerListener listener ) throws Exception
    {
        String queryType = uri.getQueryParameter( "type" );
        // TextUtils.isEmpty covers both an absent parameter, which is null, and an empty value
        // such as type=.
        if ( TextUtils.isEmpty( queryType ) )
        {
            throw new Exception( "Couldn't create view controller for uri " + uri.toString() + " no entity type specified" );
        }
        // choose the correct view controller
        else if ( "themes".equals( queryType ) )
        {
            return new ThemesViewController( uri, listener );
        }
        else if ( "companies".equals( queryType ) )
        {
            return new FavouritesListLoader( uri, listener );
        }
        else if ( "products".equals( queryType ) )
        {
            return new ProductsViewController( uri, listener );
        }
        else if ( "vehicles".equals( queryType ) )
        {
            return new VehiclesViewController( uri, listener );
        }
        else if ( "persons".equals( queryType ) )
        {
            return new PersonsViewController( uri, listener );
        }
        else if ( "brands".equals( queryType ) )
        {
            return new BrowseListLoader( uri, listener );
        }
        else if ( "lectures".equals( queryType ) )
        {
            return new LecturesViewController( uri, listener );
        }
        else if ( "bookmarks".equals( queryType ) )
        {
            return new SubListLoader( uri, listener );
        }
        else if ( "infos".equals( queryType ) )
        {
            return new InfosViewController( uri, listener );
        }
        else if ( "downloads".equals( queryType ) )
        {
            return new PlainListLoader( uri, listener );
        }	
        else if ( "jobs".equals( queryType ) )
        {
            return new NumericOrderListLoader( uri, listener );
        }   
        else if ( "licenses".equals( queryType ) )
        {
            return new LicensesViewController( uri, listener );
        }   
        // Reached only when no branch matched; unlike the first exception, the message does not
        // say the type was missing.
        throw new Exception( "Couldn't create view controller for uri " + uri.toString() );
    }
}
