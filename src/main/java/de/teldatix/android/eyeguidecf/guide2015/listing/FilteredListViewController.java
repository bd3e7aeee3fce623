/*
 * Job search list. buildLoader wraps either an unfiltered JobQueries or a filter-built job query
 * in a SortBuilder and registers this controller as its SectionListener. onSectionLoaded then sets
 * the filtered flag that isLoading reports. queryData offers one column filter for location. Saved
 * state, position, analytics name, subtitle and footer are empty or no-ops.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobQueries;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobsByFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

class FilteredListViewController extends AbstractGuideController implements SectionListener
{
	/**
	 * Written only by onSectionLoaded and returned by isLoading; false until a section has loaded.
	 */
	boolean filtered;
	
	@Override
	protected SectionCache createLoader( FilterState filter, SortOrder sortMode, String query ) throws Exception
	{
		return buildLoader( filter, sortMode, query );
	}
	
    public FilteredListViewController( Uri baseUri, ControllerListener provider )
    {
        super( baseUri, provider );
    }
	
	protected SortBuilder buildLoader( FilterState filter, SortOrder sortMode, String query ) throws Exception
	{
		// Both branches pass true and this controller as listener, so the section callbacks below
		// receive every load.
		SortBuilder sortedRepo = new SortBuilder( false );
		// When isNullOrEmpty is true, all jobs are loaded through JobQueries; otherwise the filter
		// builds a Job-specific query, so filter must not be null there.
		if ( FilterState.isNullOrEmpty( filter ) )
		{
			sortedRepo.addSort( new JobQueries(), 
					sortMode, 
					true, 
	        		this );
		}
		else
		{
	    	sortedRepo.addSort( filter.createFilter( Job.class ), 
	    			sortMode, 
					true, 
	        		this );
		}
    	return sortedRepo;
	}

	@Override
	protected FilterState queryData()
	{
		FilterState filter = new FilterState();
		// The only column filter, labelled by job_filter_location_text. It is built on the JOBS
		// table's ORT column with an empty value and an INNER comparison.
		filter.addColFilter( R.string.job_filter_location_text, 
				new Criterion( "JOBS", "ORT", "", Criterion.CompareType.INNER ) );
		return filter;
	}

	@Override
	public Class getTargetClass()
	{
		return Job.class;
	}

	@Override
	public boolean isLoading()
	{
		return filtered;
	}	

	@Override
	public String getHeader()
	{
		return EyeGuideCFApp.getInstance().getString( R.string.search_text );
	}
	
	@Override
	public Uri getUriFor(Entity entry)
	{
		// Only Job entries get a detail URI, built from their code; any other entity gives null.
		if ( entry instanceof Job )
		{
			return GuideUriBuilder.jobUri( entry.getCode() );
		}
		else
		{
			return null;
		}
	}

	@Override
	protected void writeExtraState( JSONObject state )
	{
	}

	@Override
	protected void readExtraState( JSONObject state )
	{
	}
	
	@Override
	public int getPosition()
	{
		// Always -1; this controller keeps no list position.
		return -1;
	}
	
	@Override
	public void onEntriesGrouped(List<Entity> entries) 
	{
	}
	
	@Override
	public void onSectionsLoaded(List<Section> sections)
	{
	}
	
	@Override
	public void onSectionLoaded(Repository section, List<Entity> entries) 
	{
        // True when the section came from a JobsByFilterQuery or holds at least 10 entries. For
        // example, an unfiltered load of 9 jobs gives false and one of 12 gives true.
        filtered = section instanceof JobsByFilterQuery || entries.size() >= 10;
	}

	@Override
	protected boolean isRemote()
	{
		return false;
	}

	@Override
	public String getAnalyticsName()
	{
		return "";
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
}
