/*
 * Drives the general product search list and is the base for narrower product lists such as the
 * hall list. createLoader delegates to the overridable buildLoader, which sorts either all
 * products or those matched by the current filter state. As section listener it records in
 * filterActive whether the last loaded section came from a theme intersection or held at least ten
 * entries. Products open by product URI, and the remaining overrides return fixed values.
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
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductQueryBase;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeIntersectQuery;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unused" })
class ProductSearchListLoader extends AbstractGuideController implements SectionListener {

	// Set by onSectionLoaded from the latest section; false until the first section arrives.
	boolean filterActive;

	@Override
	protected SectionCache createLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		// Going through buildLoader lets subclasses swap the query while reusing this
		// createLoader.
		return buildLoader(filterState, sortMode, queryString);
	}

	
	public ProductSearchListLoader(Uri uri, ControllerListener listener) {
		super(uri, listener);
	}

	protected SortBuilder buildLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		SortBuilder builder = new SortBuilder(false);
		// With no filter, every product is listed through ProductQueryBase; otherwise the filter
		// state itself builds the Product query, and in both cases this object receives the
		// section callbacks.
		if (FilterState.isNullOrEmpty(filterState)) {
			builder.addSort(new ProductQueryBase() , sortMode, true, this);
		} else {
			builder.addSort(filterState.createFilter(Product.class), sortMode, true, this);
		}
		return builder;
	}

	@Override
	protected FilterState queryData() {
		// Starts with an empty filter state, so the first load takes the isNullOrEmpty branch,
		// as isNullOrEmpty treats an empty state as empty.
		return new FilterState();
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
		return null;
	}

	@Override
	public void onSectionLoaded(Repository query, List<Entity> filteredElements) {
		// For example, a section of 12 products sets the flag, while a section of 9 clears it
		// unless the query is a ThemeIntersectQuery, which sets it regardless of size.
		filterActive = (query instanceof ThemeIntersectQuery) || (filteredElements.size() >= 10);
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
	protected boolean isRemote() {
		return false;
	}

}
