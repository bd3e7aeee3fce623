/*
 * Lists word suggestions for the typed search text, ranked by closeness to that text. buildLoader
 * feeds a WordListSearch for the query string through a SortBuilder whose ordering comes from the
 * inner WordComparator, and the sort order is fixed to CUSTOM, the only mode offered. isRemote
 * returns true. Suggestions carry no URI, and the comparator gives every group an empty section
 * key, label and title; getEmptyMessage tells the user either that nothing matched or that more
 * characters are needed.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.SearchWord;
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.WordListSearch;
import de.teldatix.android.eyeguidecf.util.LevenshteinDistance;

import java.util.List;

import org.json.JSONObject;

class WordSearchListLoader extends AbstractGuideController {

	@Override
	protected SectionCache createLoader(FilterState filterState, SortOrder sortMode, String queryString) throws Exception {
		return buildLoader(filterState, sortMode, queryString);
	}


	public WordSearchListLoader(Uri uri, ControllerListener listener) {
		super(uri, listener, SortOrder.CUSTOM);
	}

	protected SortBuilder buildLoader(FilterState filterState,
			SortOrder sortMode, String queryString) throws Exception {
		SortBuilder builder = new SortBuilder(false);
		// The query is lowercased once here because the comparator lowercases only the words; a
		// null query stays null and is passed on to the distance function.
		builder.addSort(new WordListSearch(queryString), sortMode, -1, null, new WordComparator(queryString != null ? queryString.toLowerCase() : null));
		return builder;
	}

	@Override
	public Class getTargetClass() {
		return SearchWord.class;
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
	public String getEmptyMessage() {
		// Suggestions are only looked up from three characters on
		if (!TextUtils.isEmpty(getAlphaFilter()) && getAlphaFilter().length() >= 3) {
			// For example, with the text "abc" and no results, "abc" is filled into the
			// no-suggestions text; with "ab" or an empty filter the minimum-characters hint is
			// shown.
			return String.format(EyeGuideCFApp.getInstance().getString(R.string.search_no_suggestions), getAlphaFilter());
		}
		return EyeGuideCFApp.getInstance().getString(R.string.search_min_chars_hint);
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
		return null;
	}

	@Override
	public String getAnalyticsName() {
		return null;
	}

	@Override
	protected void writeExtraState(JSONObject resultJSON) {

	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getFooter() {
		return null;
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
		return true;
	}


	/**
	 * Acts as both the ordering and the section key source for SortBuilder.
	 */
	private class WordComparator implements SectionKeyProvider  {

		/**
		 * Already lowercased by buildLoader.
		 */
		String query;

		@Override
		public int compare(Entity left, Entity right) {
			return compareWords(left, right);
		}

		public WordComparator(String query) {
			this.query = query;
		}

		// Words closer to the query come first, equal distances sort alphabetically
		public int compareWords(Entity leftEntity, Entity rightEntity) {
			SearchWord left = (SearchWord)leftEntity;
			SearchWord right = (SearchWord)rightEntity;
			// Distances are measured against the lowercased words. For query "car", left "car" (0)
			// against right "cars" (1) gives wordDistance1 = 1 > 0, so -1 is returned and left
			// sorts first; left "cart" (1) against right "bar" (1) ties and falls back to
			// case-insensitive order, putting "bar" first.
			int wordDistance1 = LevenshteinDistance.levenshteinDistance(query, right.getWord().toLowerCase());
			int wordDistance2 = LevenshteinDistance.levenshteinDistance(query, left.getWord().toLowerCase());
			// The result's size is the distance gap, but a comparator caller acts only on its
			// sign.
			int diff = Math.abs(wordDistance1 - wordDistance2);
			if(wordDistance1 > wordDistance2) {
				return -diff;
			} else if(wordDistance1 == wordDistance2) {
				return String.CASE_INSENSITIVE_ORDER.compare(left.getWord(), right.getWord());
			} else {
				return diff;
			}
		}

		@Override
		public String getSectionLabel(List<Entity> group, Entity first) {
			return "";
		}

		@Override
		public String getSectionTitle(List<Entity> group, Entity first) {
			return  "";
		}

		@Override
		public String getSectionKey(List<Entity> group, Entity first) {
			return "";
		}
	}
}
