/*
 * Fills in fixed defaults for the abstract guide controller: a header from the app's search_text
 * string, no loading state, position -1, empty analytics name, subtitle and footer, no extra saved
 * state, no initial filter state, and local rather than remote data.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;

import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unused" })
abstract class BaseListController extends AbstractGuideController {

	public BaseListController(Uri uri, ControllerListener listener) {
		super(uri, listener);
	}

	// Hands the chosen sort order to the base controller, unlike the two-argument form.
	public BaseListController(Uri uri, ControllerListener listener, SortOrder sortMode) {
		super(uri, listener, sortMode);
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
		// Returning null gives the base controller no initial filter state to load with.
		return null;
	}

	@Override
	protected boolean isRemote() {
		return false;
	}

}
