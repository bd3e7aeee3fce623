/*
 * Narrows the product search list to the products of one hall: buildLoader is overridden so the
 * search's filter state and query string are ignored, and a ProductHallQuery for the stored hall
 * id is ordered by the current sort order without a section listener.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductHallQuery;

final class HallProductListLoader extends ProductSearchListLoader {
	private final String hallId;
	
	
	@Override
	protected SectionCache createLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		// Dispatches to the overriding buildLoader below, not the superclass version.
		return buildLoader(filterState, sortMode, queryString);
	}


	public HallProductListLoader(String hallId, Uri path, ControllerListener listener) {
		super(path, listener);
		this.hallId = hallId;
	}

	@Override
	protected SortBuilder buildLoader(FilterState filterState,
			SortOrder sortMode, String queryString) throws Exception {
		return new SortBuilder(false).addSort(new ProductHallQuery(hallId), sortMode, true);
	}
	

}
