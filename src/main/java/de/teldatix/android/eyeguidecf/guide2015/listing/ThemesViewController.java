/*
 * Lists the themes below one root, taken from the rootId query parameter of this controller's URI.
 * A tapped theme opens a category URI. Unlike its siblings, it passes defaultSectionId and returns
 * null from queryData. It also reports no loading, no position and no extra state.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeRootQuery;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import org.json.JSONObject;

class ThemesViewController extends BaseViewController
{
	public ThemesViewController( Uri uri, ControllerListener listener )
	{
		super( uri, listener, SyncManager.getInstance().getSortOrder( Theme.class ) );
	}

	@Override
	protected SectionCache createLoader( FilterState filter, SortOrder mode, String parameter ) throws Exception
	{
		// getQueryParameter gives null when rootId is absent, and that null goes to ThemeRootQuery
		// unchanged.
		ThemeRootQuery query = new ThemeRootQuery( uri.getQueryParameter( "rootId" ) );
		// defaultSectionId is passed, so the section id is the same whether or not the stored
		// Theme order is MANUAL.
		return buildLoader( query,
                SyncManager.getInstance().getSortOrder( Theme.class ),
                SectionCache.defaultSectionId,
                null,
                null );

	}

	@Override
	public Class getTargetClass()
	{
		return Theme.class;
	}
	
	@Override
	protected boolean isRemote()
	{
		return false;
	}

	@Override
	public String getHeader()
	{
		return EyeGuideCFApp.getInstance().getString( R.string.search_text );
	}
	
	@Override
	public String getSubtitle()
	{
		return "";
	}

	@Override
	public String getFooter()
	{
		return "";
	}

	@Override
	public Uri getUriFor(Entity entry)
	{
		// Expects every entry to be a Theme; the cast is unchecked, so any other Entity throws
		// ClassCastException.
		Theme theme = (Theme)entry;
		return GuideUriBuilder.categoryUri( theme.getCode(), theme.getName9() );
	}

	@Override
	protected FilterState queryData()
	{
		return null;
	}	

	/**
	 * Left empty, so the base step that removes sortMode from the saved state does not run here.
	 */
	@Override
	protected void writeExtraState( JSONObject state )
	{
	}	
	
	@Override
	protected void readExtraState( JSONObject state )
	{
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	@Override
	public int getPosition()
	{
		return -1;
	}

	@Override
	public String getAnalyticsName()
	{
		return "";
	}
}
