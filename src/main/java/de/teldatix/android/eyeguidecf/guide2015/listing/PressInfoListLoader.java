/*
 * Lists press information entries grouped by date. The constructor fixes the sort order to CUSTOM,
 * getSortModes offers only that mode, and buildLoader runs a PressInfoBaseLoader through a
 * SortBuilder with a DateSectionProvider for the sections. Press items open by their code rather
 * than their id, and other entities get no URI. The remaining overrides return fixed values: the
 * search_text header, no loading, position -1, empty texts, no extra state, no filter state and
 * local data.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.DateSectionProvider;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfoBaseLoader;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import org.json.JSONObject;

final class PressInfoListLoader extends AbstractGuideController {

	@Override
	protected SectionCache createLoader(FilterState filterState,
			SortOrder sortMode, String queryString) throws Exception {
		return buildLoader(filterState, sortMode, queryString);
	}

	
	public PressInfoListLoader(Uri uri, ControllerListener listener) {
		// CUSTOM matches the only mode getSortModes returns, so the starting order is one the user
		// can select.
		super(uri, listener, SortOrder.CUSTOM);
	}

	protected SortBuilder buildLoader(FilterState filterState,
			SortOrder sortMode, String queryString) throws Exception {
		SortBuilder builder = new SortBuilder(false);
		// Filter state and query string are ignored, so every load lists the same press entries,
		// sectioned by the DateSectionProvider.
		builder.addSort(new PressInfoBaseLoader(), sortMode, 0, null, new DateSectionProvider());
		return builder;
	}

	@Override
	public Class getTargetClass() {
		return PressInfo.class;
	}

	@Override
	public String getHeader() {
		return EyeGuideCFApp.getInstance().getString(R.string.search_text);
	}

	@Override
	public SortOrder[] getSortModes() {
		return new SortOrder[] { SortOrder.CUSTOM };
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
		if (entity instanceof PressInfo) {
			// Press entries link by code, whereas products in the other loaders link by id.
			return GuideUriBuilder.infoUri(entity.getCode());
		}
		return null;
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
