/*
 * Lists the products of one company, optionally narrowed by an availability flag. createLoader
 * wraps a CompanyProductQuery, built from the stored company id and flag, in a SortBuilder ordered
 * by the current sort order, and registers this object as section listener; the listener callbacks
 * do nothing. Products map to product URIs through GuideUriBuilder, and any other entity maps to
 * null. The remaining overrides return fixed values: the search_text header, no loading, position
 * -1, empty texts, no extra state, no filter state and local data.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.CompanyProductQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

class CompanyProductListLoader extends AbstractGuideController implements SectionListener {

	/**
	 * Company whose products are listed; set once in the constructor and handed to every new
	 * query.
	 */
	protected final String companyId;
	/**
	 * Boxed flag passed unchanged to CompanyProductQuery, so a null value reaches the query as
	 * null.
	 */
	Boolean availability;
	
	public CompanyProductListLoader(String companyId, Boolean availability, Uri uri, ControllerListener listener) {
		super(uri, listener);
		this.companyId = companyId; 
		this.availability = availability;
	}

	@Override
	protected SectionCache createLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		// The query is built fresh on each call, so a changed availability value is picked up by
		// the next load; the filter state and query string are not used.
		return new SortBuilder(true).addSort(new CompanyProductQuery(companyId,availability), sortMode, true, this);
	}

	@Override
	public Class getTargetClass() {
		return Product.class;
	}

	@Override
	public String getHeader() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getPosition() {
		return -1;
	}

	@Override
	public Uri getUriFor(Entity entity) {
		if(entity instanceof Product) {
			return GuideUriBuilder.productUri(entity.getId());
		}
		// Entities other than products get no URI.
		return null;
	}

	@Override
	public void onSectionLoaded(Repository query, List<Entity> filteredElements) {
		
	}

	@Override
	public void onEntriesGrouped(List<Entity> entries) {
		
	}

	@Override
	public void onSectionsLoaded(List<Section> entities) {
	}


	@Override
	public String getAnalyticsName() {
		return "";
	}

	@Override
	protected void writeExtraState(JSONObject resultJSON) {
		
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
	protected void readExtraState(JSONObject jsonObject) {
		
	}
	
	@Override
	protected FilterState queryData() {
		return null;
	}

	@Override
	protected boolean isRemote() {
		return false;
	}

}
