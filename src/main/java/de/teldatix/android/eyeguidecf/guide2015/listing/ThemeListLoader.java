/*
 * Lists the products of a single theme, held in the inherited theme field, and adjusts its
 * behaviour to each loaded section. createQuery stacks two sorts in one SortBuilder: first a theme
 * query for the theme, or a text query under the theme's parent when customAlphaFilter is on and
 * text was typed, then either the filter state's product filter or the product ThemeQuery for the
 * theme. onSectionLoaded sets customAlphaFilter and filterEnabled from the section and the app
 * config, so they affect later loads. queryData seeds the filter state with this theme and
 * excludes its parent.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

class ThemeListLoader extends BaseThemeList implements SectionListener {

	/**
	 * Reported by isLoading and recomputed for each loaded section.
	 */
	private boolean filterEnabled = false;

	@Override
	protected SectionCache createLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		return createQuery(filterState, sortMode, queryString);
	}


	public ThemeListLoader(Theme element, Uri uri, ControllerListener listener) {
		super(element, uri, listener);
	}


	protected SortBuilder createQuery(FilterState filterState,
			SortOrder sortMode, String queryString) throws Exception {
		// Typed text only switches to the text query once customAlphaFilter is set, as
		// onSectionLoaded does after an empty product theme result.
		ThemeQuery query =
				(customAlphaFilter && !TextUtils.isEmpty(queryString)) ? 
						new ThemeQuery(Product.class, queryString, ThemeQuery.resolveParent(theme))
				: new ThemeQuery(theme.getCode(), Product.class);
		// This first sort always uses the app-wide AppSettings.sortOrder and no listener, while
		// the second sort follows sortMode and reports to this object.
		SortBuilder result = new SortBuilder(true).addSort(query, AppSettings.sortOrder, false);
		if (!FilterState.isNullOrEmpty(filterState)) {
			result.addSort(filterState.createFilter(Product.class), sortMode, true, this);
		} else {
			// Two different ThemeQuery classes are in use: this fully qualified one is the product
			// query whose sections onSectionLoaded checks for.
			result.addSort(new de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeQuery(theme.getCode()), sortMode, true, this);
		}
		return result;
	}

	@Override
	protected FilterState queryData() {
		FilterState filterState = new FilterState();
		filterState.setCurrentTheme(theme.getCode());
		// A parent id of "-1" counts as no parent, so top-level themes exclude nothing.
		if(!"-1".equals(theme.getParentId())) {
			Theme parent = (Theme)(new ThemeQuery().find(LoadMode.LIST, theme.getParentId()));
			// A parent that find does not return is skipped; otherwise it is excluded by its
			// filter id when it has one, else by its code.
			if (parent != null) {
				if (TextUtils.isEmpty(parent.getFilterId())) {
					filterState.addExcluded(parent.getCode());	
				} else {
					filterState.addExcluded(parent.getFilterId());
				}
			}
		}
		return filterState;
	}


	@Override
	public Class getTargetClass() {
		return Product.class;
	}

	@Override
	public boolean isLoading() {
		return filterEnabled;
	}

	@Override
	public Uri getUriFor(Entity entity) {
		if(entity instanceof Product) {
			return GuideUriBuilder.productUri(entity.getId());
		} else if(entity instanceof Theme) {
			Theme theme = (Theme) entity;
			// Sub-themes open as a new list built from their id and getName9 value.
			return GuideUriBuilder.listUri(theme.getId(), theme.getName9());
		}
		return null;
	}

	@Override
	public void onSectionLoaded(Repository query, List<Entity> filteredElements) {
		// An empty theme result allows searching across all themes
		boolean queryInAll = (query instanceof de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeQuery) && filteredElements.isEmpty();
		// For example, an empty product ThemeQuery section with searchInAllThemes unset (default
		// true) turns the text query on; any other section turns it off.
		customAlphaFilter = queryInAll && EyeGuideCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true);
		boolean applyConfig = EyeGuideCFApp.getInstance().getConfig().getBoolean("filterEnabled", false);
		// Needs the filterEnabled config flag (default false); then it is true unless the section
		// came from a product ThemeQuery with fewer than ten entries, so 7 entries clear it and 10
		// keep it.
		filterEnabled = applyConfig && !(query instanceof de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeQuery && filteredElements.size() < 10);
	}

	@Override
	public void onEntriesGrouped(List<Entity> entries) {

	}

	@Override
	public void onSectionsLoaded(List<Section> entities) {

	}


	@Override
	public int getPosition() {
		return -1;
	}

}
