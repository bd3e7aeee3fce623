/*
 * Holds a list filter made of named theme-id groups with titles, column criteria, flag options,
 * excluded ids, a current theme and an entity class. It turns that filter into a query repository,
 * or into a JSON object and back. Callers fill it through putTheme, addColFilter, addFlagFilter
 * and addExcluded, then call createFilter with an entity class to get the matching query. toJson
 * and fromJson share the keys themes, colfilters, flagfilters, exclude, currentTheme and
 * entityType, and isEmpty decides whether toJson writes anything at all.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.filter;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeIntersectQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.filter.FilterOptionItem;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobsByFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FilterLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilterState {

  /**
   * Maps a theme group key to the theme ids it selects. themeTitles holds the title under the same
   * key, and putTheme keeps the two maps in step.
   */
  final HashMap<String, List<String>> themeIds = new HashMap<String, List<String>>();

  final HashMap<String, String> themeTitles = new HashMap<String, String>();

  /**
   * Holds one entry per addColFilter call, so the same column can appear more than once. In toJson
   * a later entry for that column overwrites the earlier one.
   */
  final ArrayList<Entry<Integer, Criterion>> colFilters = new ArrayList<Entry<Integer, Criterion>>();

  final ArrayList<FilterOptionItem> flagFilters = new ArrayList<FilterOptionItem>();
  
  private final ArrayList<String> excluded = new ArrayList<String>();
  private String currentTheme = "";
  private Class entityClass;

  public FilterState() {
  }

  /**
   * Collects the ids of the parent's children, loaded with ThemeQuery, and recurses into children
   * with flag 512, then appends the parent's id last. Each recursive call also appends its own
   * parent, so a flagged child's id still follows its children: for P with children A (flagged,
   * with child C) and B, the result is [C, A, B, P].
   */
  public static List<String> flattenTree(Theme parent) {
    final ArrayList<String> ids = new ArrayList<String>();
    final ThemeQuery themeQuery = new ThemeQuery(parent.getId());
    final List<Theme> childs = (List) themeQuery.findAll(LoadMode.LIST);
    for (final Theme theme : childs) {

      // themes with flag 512 contribute their children instead of themselves
      if (theme.hasFlag(512)) {
        ids.addAll(flattenTree(theme));
      } else {
        ids.add(theme.getId());
      }
    }
    ids.add(parent.getId());

    return ids;
  }

  public void addExcluded(String id) {
    getExcluded().add(id);
  }

  public void putTheme(String key, List<String> ids, String title) {
    themeIds.put(key, ids);
    themeTitles.put(key, title);
  }
  
  

  public void addColFilter(int colId, Criterion c) {
    colFilters.add(new AbstractMap.SimpleEntry<Integer, Criterion>(colId, c));
  }

  public void addFlagFilter(String flagText, boolean val) {
    flagFilters.add(new FilterOptionItem(flagText, val));
  }

  public String getCurrentTheme() {
	  return this.currentTheme;
  }
  
  public void setCurrentTheme(String themeQueryText) {
	  this.currentTheme = themeQueryText;
  }
  /**
   * Builds the query from the column criteria whose value is non-empty and from one id list per
   * theme group, plus a one-element list for currentTheme when it is set. Classes are tested in
   * the order Exhibitor, Product, Lecture, Job, so the first supertype that fits picks the query;
   * any other class throws RuntimeException.
   */
  public Repository createFilter(Class clazz) {
    final ArrayList<Criterion> criteria = new ArrayList<Criterion>();
    for (final Entry<Integer, Criterion> entry : colFilters) {
      if (!TextUtils.isEmpty(entry.getValue().getValue())) {
        criteria.add(entry.getValue());
      }
    }
    final ArrayList<List<String>> themes = new ArrayList<List<String>>();
    for (final List<String> val : themeIds.values()) {
      themes.add(val);
    }
    if (!TextUtils.isEmpty(currentTheme)) {
    	themes.add(Arrays.asList(currentTheme));
    }
    AbstractRepository repo = null;
    if (Exhibitor.class.isAssignableFrom(clazz)) {
      repo = new ExhibitorFilterQuery(themes, criteria);
    } else if (Product.class.isAssignableFrom(clazz)) {
      repo = new ThemeIntersectQuery(themes, criteria);
    } else if (Lecture.class.isAssignableFrom(clazz)) {
      repo = new FilterLectureQuery(themes, criteria);
    } else if (Job.class.isAssignableFrom(clazz)) {
    	repo = new JobsByFilterQuery(themes, criteria);
    }
    if (repo == null) {
      throw new RuntimeException("Unsupported entity class " + clazz.toString());
    }
    return repo;
  }

  /**
   * The state counts as non-empty if any theme group exists (even one with an empty id list), any
   * column criterion has a non-empty value, or any flag is selected. Excluded ids, currentTheme
   * and entityClass are not checked, so a state holding only a current theme is empty.
   */
  public boolean isEmpty() {
    if (!themeIds.isEmpty()) {
      return false;
    } 
    if (!colFilters.isEmpty()) {
      for (final Entry<Integer, Criterion> e : colFilters) {
        if (!TextUtils.isEmpty(e.getValue().getValue())) {
          return false;
        }
      }
    } 
    if (!flagFilters.isEmpty()) {
      for(final FilterOptionItem item : flagFilters) {
        if (item.isSelected()) {
          return false;
        }
      }
    }
    return true;
  }

  public Collection<String> getThemeNames() {
    return themeIds.keySet();
  }

  public Collection<String> getThemeIds(String value) {
    return themeIds.get(value);
  }

  public String getThemeTitle(String key) {
    return themeTitles.get(key);
  }

  /**
   * Yields 0 for an unknown key, where getThemeIds returns null.
   */
  public int getThemeIdCount(String key) {
    final List<String> ids = themeIds.get(key);
    return ids != null ? ids.size() : 0;
  }

  /**
   * Returns the live list, so a caller's changes alter this state; getFlagFilters and getExcluded
   * behave the same way.
   */
  public ArrayList<Entry<Integer, Criterion>> getColFilters() {
    return colFilters;
  }

  public ArrayList<FilterOptionItem> getFlagFilters() {
    return flagFilters;
  }

  public ArrayList<String> getExcluded() {
    return excluded;
  }

  /**
   * Returns an empty object when isEmpty is true, which also drops excluded ids, currentTheme and
   * entityType. Otherwise column filters are written even when their value is empty, and exclude
   * is always written, possibly as an empty array.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject obj = new JSONObject();
    if (isEmpty()) {
      return obj;
    }
    final JSONObject themes = new JSONObject();
    obj.put("themes", themes);
    for (final String themeName : themeIds.keySet()) {
      final JSONArray ids = new JSONArray(themeIds.get(themeName));
      final JSONObject themeRoot = new JSONObject();
      themeRoot.put("ids", ids);
      themeRoot.put("titles", themeTitles.get(themeName));
      themes.put(themeName, themeRoot);
    }
    if (colFilters != null && colFilters.size() > 0) {
      final JSONObject cols = new JSONObject();
      obj.put("colfilters", cols);
      for (final Entry<Integer, Criterion> e : colFilters) {
        cols.put(e.getKey().toString(), e.getValue().toJson());
      }
    }
    if (flagFilters != null && flagFilters.size() > 0) {
      final JSONObject flags = new JSONObject();
      obj.put("flagfilters", flags);
      for (final FilterOptionItem item : flagFilters) {
        flags.put(item.getId(), item.isSelected());
      }
    }
    obj.put("exclude", new JSONArray(excluded));
    if (!TextUtils.isEmpty(currentTheme)) {
      obj.put("currentTheme", currentTheme);
    }
    if (entityClass != null) {
    	obj.put("entityType", EntityType.fromEntityClass(entityClass).toString());
    }
    return obj;
  }

  /**
   * Rebuilds a state written by toJson. Every section is optional, and a missing one leaves that
   * part empty; a theme group without an ids array gets no id list but still gets a title.
   */
  public static FilterState fromJson(JSONObject obj) throws JSONException {
    final FilterState state = new FilterState();
    final JSONObject themesRoot = obj.optJSONObject("themes");

    if (themesRoot != null) {
      for (final Iterator<String> i = themesRoot.keys(); i.hasNext();) {
        final String key = i.next();
        final JSONObject theme = themesRoot.optJSONObject(key);
        if (theme != null) {
          final JSONArray ids = theme.optJSONArray("ids");
          if (ids != null) {
            final ArrayList<String> idList = new ArrayList<String>();
            for (int c = 0; c < ids.length(); c++) {
              idList.add(ids.getString(c));
            }
            state.themeIds.put(key, idList);
          }
          // optString returns an empty string, not null, for a missing key, so a title is always
          // stored and is empty when absent.
          final String titles = theme.optString("titles");
          if (titles != null) {
            state.themeTitles.put(key, titles);
          }
        }
      }
    }

    final JSONObject colFilters = obj.optJSONObject("colfilters");
    if (colFilters != null) {
      for (final Iterator<String> iter = colFilters.keys(); iter.hasNext();) {
        final String key = iter.next();
        final JSONObject colFilter = colFilters.optJSONObject(key);
        if (colFilter != null) {
          // Column keys must parse as integers, otherwise Integer.parseInt throws
          // NumberFormatException.
          state.colFilters.add(new AbstractMap.SimpleEntry<Integer, Criterion>(Integer.parseInt(key),
                  Criterion.fromJson(colFilter)));
        }
      }
    }

    final JSONObject flagFilters = obj.optJSONObject("flagfilters");
    if (flagFilters != null) {
      for (final Iterator<String> iter = flagFilters.keys(); iter.hasNext();) {
        final String fName = iter.next();
        // getBoolean throws JSONException when a flag value is not a boolean.
        state.flagFilters.add(new FilterOptionItem(fName, flagFilters.getBoolean(fName)));
      }
    }

    final JSONArray exclude = obj.optJSONArray("exclude");
    if (exclude != null) {
      for (int c = 0; c < exclude.length(); c++) {
        state.excluded.add(exclude.getString(c));
      }
    }

    // A missing key yields the empty string, which matches the field's default.
    state.currentTheme = obj.optString("currentTheme");
    
    // The null fallback leaves entityClass unset when no entity type was saved.
    final String entityType = obj.optString("entityType", null);
    if (entityType != null) {
    	state.entityClass = EntityType.fromName(entityType).getEntityClass();
    }
    
    return state;
  }

  public static boolean isNullOrEmpty(FilterState state) {
    return state == null || state.isEmpty();
  }

public Class getEntityClass() {
	return entityClass;
}

public void setEntityClass(Class entityClass) {
	this.entityClass = entityClass;
}
}
