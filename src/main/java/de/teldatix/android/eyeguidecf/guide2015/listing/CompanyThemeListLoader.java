/*
 * Lists entries for one theme within one company. createLoader builds a CompanyThemeQuery from the
 * theme and company ids, orders it by the current sort order in a SortBuilder and registers this
 * object as section listener, whose callbacks do nothing. getUriFor maps vehicles to vehicle URIs
 * and products to product URIs, checking vehicles first, and returns null for anything else, while
 * getTargetClass reports Product. The other overrides return fixed values: the search_text header,
 * no loading, position -1, empty texts, no extra state, no filter state and local data.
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
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.CompanyThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

final class CompanyThemeListLoader extends AbstractGuideController implements SectionListener {

	/**
	 * Theme to list; like the company id it is final and assigned only in the constructor.
	 */
	private final String themeId;

	public CompanyThemeListLoader(String companyId, String themeId, Uri uri, ControllerListener listener) {
		super(uri, listener);
		this.companyId = companyId;
		this.themeId = themeId;
	}

	/**
	 * Declared after the constructor but still a final field that the constructor must assign.
	 */
	private final String companyId;

	@Override
	protected SectionCache createLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		// Argument order is theme id first, then company id. Filter state and query string are
		// ignored, so every load runs the same query.
		return new SortBuilder(true).addSort(new CompanyThemeQuery(themeId, companyId),
				sortMode, true, this);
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
		// Vehicles are checked before products, so an entity matching both types gets a vehicle
		// URI.
		if(entity instanceof Vehicle) {
			return GuideUriBuilder.vehicleUri(entity.getId());
		}
		if(entity instanceof Product) {
			return GuideUriBuilder.productUri(entity.getId());
		}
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
