/*
 * Shows one theme, held in category, as a list of sections and reconfigures itself from the
 * results of each load. createLoader turns a non-empty FilterState into query sections; otherwise
 * it adds a theme section plus one section for each entity kind the theme declares. The cache
 * reports back through onSectionLoaded, which sets customAlphaFilter for the next createLoader
 * call, and through onSectionsLoaded. When exactly one section has entries, the page narrows to
 * that entity class and limits its sort modes. For long exhibitor or lecture lists it also builds
 * the searchFilter that queryData returns.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.ListSectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.CombinedExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ThemeExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FilterLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.TopicLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobsByThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.TimeSectionProvider;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FilteredListLoader extends BaseCategoryPage implements SectionListener {
	
	/**
	 * Set by configureCityList or configureVenueList when the single section has 10 or more
	 * entries. It is set to null when zero or several sections have entries, or when the single
	 * one holds themes or products.
	 */
	FilterState searchFilter = null;
	/**
	 * Returned by getSortModes; it is replaced only from the single-section setup.
	 */
	SortOrder[] allowedOrderModes = { SortOrder.NONE };
	/**
	 * Class of the only non-empty section for exhibitors and lectures, else null; getTargetClass
	 * reports Theme while it is null.
	 */
	Class singleEntityClass = null;

	public FilteredListLoader(Theme theme, Uri uri, ControllerListener listener) {
		super(theme, uri, listener, SortOrder.NONE);
	}

	@Override
	protected SectionCache createLoader(FilterState filter, SortOrder order, String searchstring) {

		ListSectionCache loader = new ListSectionCache(true, this);
		
		if (filter != null && !filter.isEmpty()) {
			// Flag 64 with an exhibitor filter yields two sections: a ThemeQuery for this theme's
			// id, then the filter's exhibitor query combined with the theme's exhibitors. The cast
			// requires createFilter to return an ExhibitorFilterQuery.
			if (category.hasFlag(64) && filter.getEntityClass() == Exhibitor.class) {
				ExhibitorFilterQuery exhibitorResult = (ExhibitorFilterQuery) filter.createFilter(Exhibitor.class);
				ThemeExhibitorQuery themeResult = new ThemeExhibitorQuery(category.getId());
				
				loader.addSection(new ThemeQuery(category.getId()));
				loader.addSection(new CombinedExhibitorQuery(exhibitorResult, themeResult));
			} else {
				loader.addSection(filter.createFilter(filter.getEntityClass()));
			}
			
		} else {
			// customAlphaFilter is updated in onSectionLoaded, so this branch depends on the
			// result of the previous load.
			if (customAlphaFilter && !TextUtils.isEmpty(searchstring)) {
				// Text search passes no theme id, only the search string and
				// ThemeQuery.resolveParent of this category.
				loader.addSection(new ThemeQuery(null, null, searchstring, ThemeQuery.resolveParent(category)));
			} else {
				loader.addSection(new ThemeQuery(category.getId()));
			}

			// Each entity section is added only when the theme declares that kind. The order of
			// these calls sets the order in which sections are added.
			if (category.hasFirmenFlag()) {
				loader.addSection(new ThemeExhibitorQuery(category.getId()));
			}
			if (category.hasProduktFlag()) {
				// Fully qualified because this product ThemeQuery shares its simple name with the
				// imported ThemeQuery.
				loader.addSection(new de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeQuery(category.getId()));
			}
			if (category.hasFahrzeugeFlag()) {
				loader.addSection(new VehicleThemeQuery(category.getId()));
			}
			if (category.hasVortraegeFlag()) {
				loader.addSection(new TopicLectureQuery(category.getId()));
			}
			if (category.hasJobsFlag()) {
				loader.addSection(new JobsByThemeQuery(category.getId()));
			}
		}

		return loader;
	}
	
	@Override
	protected FilterState queryData() {
		return searchFilter;
	}
	
	/**
	 * Saves singleEntityClass under "singleEntity" as its EntityType name. A null class writes no
	 * key; readExtraState then keeps the field's current value, because optString falls back to
	 * null.
	 */
	@Override
	protected void writeExtraState(JSONObject json) throws JSONException {
		super.writeExtraState(json);
		
		if(singleEntityClass != null) {
			EntityType type = EntityType.fromEntityClass(singleEntityClass);
			json.put("singleEntity", type.toString());
		}
	}
	
	@Override
	protected void readExtraState(JSONObject json) {
		super.readExtraState(json);
		
		String set = json.optString("singleEntity", null);
		if(set != null) {
			EntityType type = EntityType.fromName(set);
			singleEntityClass = type.getEntityClass();
		}
	} 
	
	@Override
	public Class getTargetClass() {
		return singleEntityClass != null ? singleEntityClass : Theme.class;
	}
	
	/**
	 * Needs both the "filterEnabled" config flag, which is false by default, and a prepared
	 * searchFilter.
	 */
	@Override
	public boolean isLoading() {
		return EyeGuideCFApp.getInstance().getConfig().getBoolean("filterEnabled", false) && searchFilter != null;
	}

	@Override
	public SortOrder[] getSortModes() {
		return allowedOrderModes;
	}
	
	@Override
	public Uri getUriFor(Entity entry) {
		if(entry instanceof Theme) {
			Theme theme = (Theme) entry;
			return GuideUriBuilder.categoryUri(theme.getId(), theme.getName9());
		} else if(entry instanceof Vehicle) {
			return GuideUriBuilder.vehicleUri(entry.getId());
		} else if(entry instanceof Product) {
			return GuideUriBuilder.productUri(entry.getId());
		} else if(entry instanceof Exhibitor) {
			return GuideUriBuilder.companyUri(entry.getId());
		} else if(entry instanceof Lecture) {
			return GuideUriBuilder.talkUri(entry.getId());
		}
		return null;
	}
	
	/**
	 * Runs on every section. Theme, exhibitor and product sections use AppSettings.sortOrder, and
	 * lecture sections sort by time through TimeSectionProvider under CUSTOM. All four kinds go to
	 * defaultSectionId; any other class is left unchanged.
	 */
	private void configureSection(Section section) {
		if(Theme.class.equals(section.getSource().getEntityClass())) {
			section.setSortMode(AppSettings.sortOrder);
			section.setPosition(SectionCache.defaultSectionId);
		} else if(Exhibitor.class.equals(section.getSource().getEntityClass())) {
			section.setSortMode(AppSettings.sortOrder);
			section.setPosition(SectionCache.defaultSectionId);
		} else if(Product.class.equals(section.getSource().getEntityClass())) {
			section.setSortMode(AppSettings.sortOrder);
			section.setPosition(SectionCache.defaultSectionId);
		} else if(Lecture.class.equals(section.getSource().getEntityClass())) {
			section.setSortMode(SortOrder.CUSTOM);
			section.setPosition(SectionCache.defaultSectionId);
			section.setComparator(new TimeSectionProvider(false));
		}
	}
	
	/**
	 * Narrows the page to exhibitors. A NONE sort mode becomes StandSearch.defaultSortOrder, and
	 * the choice is limited to AppSettings.sortOrder and HALL_AND_S_ORDER.
	 */
	private void configureCityList(Section section) {
		singleEntityClass = Exhibitor.class;
		if(sortMode == SortOrder.NONE) {
			sortMode = StandSearch.defaultSortOrder(); 
		}
		
		section.setSortMode(sortMode);
		section.setPosition(SectionCache.lastSectionId);
		
		allowedOrderModes = new SortOrder[] { AppSettings.sortOrder, SortOrder.HALL_AND_S_ORDER }; 
		
		// A search filter is built from 10 entries on, so 9 entries give none and 10 give one.
		// Below 10 an existing filter is dropped, except when the section came from an
		// ExhibitorFilterQuery, so a filtered result under 10 keeps its filter.
		if(section.getEntries().size() >= 10) {
			searchFilter = new FilterState();
			
			if(!category.hasFlag(64)) {
				searchFilter.setEntityClass(singleEntityClass);
			}
			
			// Unless the parent id is "-1", the parent theme is looked up and excluded from the
			// filter: by its filter id when one is set, by its code otherwise.
			if(!"-1".equals(category.getParentId())) {
				Theme theme = (Theme)new ThemeQuery().find(LoadMode.LIST, category.getParentId());
				if(theme != null) {
					if(TextUtils.isEmpty(theme.getFilterId())) {
						searchFilter.addExcluded(theme.getCode());
					} else {
						searchFilter.addExcluded(theme.getFilterId());
					}
				}
			}
			
			// PLZ is matched by prefix and STADT by inner match, each starting from an empty
			// value.
			searchFilter.addColFilter(R.string.plz_text, new Criterion("FIRMEN",   "PLZ",   "",  Criterion.CompareType.PRAFIX));
			searchFilter.addColFilter(R.string.city_text, new Criterion("FIRMEN",  "STADT", "",  Criterion.CompareType.INNER));
			
		} else {
			if(!(section.getSource() instanceof ExhibitorFilterQuery)) {
				searchFilter = null;
			}
		}
	}
	
	/**
	 * Lecture version of configureCityList. The list is time-sorted with CUSTOM as the only order,
	 * and the filter is always limited to lectures with one INNER filter on ORT. Below 10 entries
	 * the filter survives only for a FilterLectureQuery section.
	 */
	private void configureVenueList(Section section) {
		singleEntityClass = Lecture.class;
		section.setSortMode(SortOrder.CUSTOM);
		section.setComparator(new TimeSectionProvider(false));
		section.setPosition(SectionCache.lastSectionId);
		
		allowedOrderModes = new SortOrder[] { SortOrder.CUSTOM };
		
		if(section.getEntries().size() >= 10) {
			searchFilter = new FilterState();
			searchFilter.setEntityClass(singleEntityClass);
			
			if(!"-1".equals(category.getParentId())) {
				Theme theme = (Theme)new ThemeQuery().find(LoadMode.LIST, category.getParentId());
				if(theme != null) {
					if(TextUtils.isEmpty(theme.getFilterId())) {
						searchFilter.addExcluded(theme.getCode());
					} else {
						searchFilter.addExcluded(theme.getFilterId());
					}
				}
			}
			
			searchFilter.addColFilter(R.string.talk_venue_text, new Criterion("VORTRAEGE", "ORT",     "",  Criterion.CompareType.INNER));
			
		} else {
			if(!(section.getSource() instanceof FilterLectureQuery)) {
				searchFilter = null;
			}
		}
	}
	
	/**
	 * Clears singleEntityClass first, so only the exhibitor and lecture paths set it again. Theme
	 * and product lists get no search filter and only AppSettings.sortOrder; themes go to
	 * defaultSectionId and products to lastSectionId.
	 */
	private void configureSingleEntry(Section section) {
		singleEntityClass = null;
		if(Theme.class.equals(section.getSource().getEntityClass())) {
			section.setSortMode(AppSettings.sortOrder);
			section.setPosition(SectionCache.defaultSectionId);
			
			searchFilter = null;
			allowedOrderModes = new SortOrder[] { AppSettings.sortOrder };
			
		} else if(Product.class.equals(section.getSource().getEntityClass())) {
			section.setSortMode(AppSettings.sortOrder);
			section.setPosition(SectionCache.lastSectionId);
			
			searchFilter = null;
			allowedOrderModes = new SortOrder[] { AppSettings.sortOrder };
			
		} else if(Exhibitor.class.equals(section.getSource().getEntityClass())) {
			configureCityList(section);
		} else if(Lecture.class.equals(section.getSource().getEntityClass())) {
			configureVenueList(section);
		}
	}
	
	/**
	 * A theme section sets customAlphaFilter from the "searchInAllThemes" config, true by default.
	 * A non-theme section with entries clears it, and an empty one leaves it unchanged.
	 */
	@Override
	public void onSectionLoaded(Repository source, List<Entity> section) {
		if(source instanceof ThemeQuery) {
			customAlphaFilter = EyeGuideCFApp.getInstance().getConfig().getBoolean("searchInAllThemes", true);
		} else if(!section.isEmpty()) {
			customAlphaFilter = false;
		}
	}

	/**
	 * configureSection runs on every section before the count is checked. Exactly one non-empty
	 * section, for example no themes but 12 exhibitors, gets the single-entity setup, here
	 * configureCityList with a search filter. Zero or several non-empty sections clear
	 * searchFilter and singleEntityClass.
	 */
	@Override
	public void onSectionsLoaded(List<Section> sections) {
		int nonEmpty = 0;
		for(Section current : sections) {
			if(!current.getEntries().isEmpty()) {
				nonEmpty++;
			}
			configureSection(current);
		}
		
		if(nonEmpty == 1) {
			Section section = null;
			for(Section current : sections) {
				if(!current.getEntries().isEmpty()) {
					section = current;
					break;
				}
			}
			configureSingleEntry(section);
		} else {
			searchFilter = null;
			singleEntityClass = null;
		}
	}

	@Override
	public void onEntriesGrouped(List<Entity> sections) {
		//ignore
	}
	
	@Override
	public int getPosition() {
		return -1;
	}
}
