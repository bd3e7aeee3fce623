/*
 * Shows a checklist of themes grouped under their parent theme, plus three checkboxes (photo,
 * relevant, confirmed), and reports every change to a registered listener as a FilterState. The
 * selection state lives in selectedValues, a map shared by all ThemeViewHolder rows and read by
 * notifyFilterChanged. The list rows come from a SortBuilder that gets one ThemeQuery per id from
 * AppSettings. EntryKeyComparator groups the entries into sections by parent theme name, and
 * FilterListAdapter builds the row holders. A change made while no listener is set is not
 * reported, but it stays in the state and is sent with the next change.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.Section;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionListener;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.model2.SimpleEntity;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.CategorySeparatorViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Matchmakingfilter view
 * merkt sich was der user selektiert
 * shown eine Liste an Themen(Personengruppen) an.
 */
public class MatchmakingFilterView extends LinearLayout implements SectionListener {

    /**
     * When true, theme selections are left out of the emitted filter and the overlay is shown. The
     * value goes to the listener as its momentFilter argument.
     */
    private boolean relevantOnly;
    /**
     * Maps a parent theme id to the ids of its selected child themes. A key is created only when a
     * child is checked and is removed when its last child is unchecked, so every key present has
     * at least one id.
     */
    private HashMap<String, List<String>> selectedValues = new HashMap<String, List<String>>();
    private boolean withPhoto;
    private boolean confirmedOnly;
    /**
     * Null until setFilterChangedListener is called; while it is null, notifyFilterChanged builds
     * nothing.
     */
    FilterChangeListener filterListener;
    private View overlay;

    public MatchmakingFilterView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * build views
     */
    private void initViews(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the freshly inflated children.
        View v = li.inflate(R.layout.component_dialog_matchmaking_filter, this, true);
        ListView list = (ListView) v.findViewById(R.id.list);
        overlay = v.findViewById(R.id.overlay);
        // createAdapter runs its theme queries right here, during construction.
        list.setAdapter(createAdapter());
        ((CheckBox) v.findViewById(R.id.photo)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                withPhoto = isChecked;
                notifyFilterChanged();
            }
        });

        ((CheckBox) v.findViewById(R.id.relevant)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                relevantOnly = isChecked;
                // The overlay follows the checkbox, visible exactly while relevantOnly is set.
                overlay.setVisibility(relevantOnly ? VISIBLE : GONE);
                notifyFilterChanged();
            }
        });
        ((CheckBox) v.findViewById(R.id.confirmed)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                confirmedOnly = isChecked;
                notifyFilterChanged();
            }
        });
    }

    /**
     * Builds a new FilterState from the whole current state on each call, not just the change. The
     * two flags are always added; themes are added only when relevantOnly is false.
     */
    private void notifyFilterChanged() {
        if(filterListener!=null){
            FilterState filter = new FilterState();
            filter.addFlagFilter("withPhoto",withPhoto);
            filter.addFlagFilter("confirmedOnly",confirmedOnly);
            if(!relevantOnly){
                Set<String> themeIds = selectedValues.keySet();
                for (String themeId : themeIds) {
                    List<String> values = selectedValues.get(themeId);
                    // The parent theme's name is looked up twice with DETAIL loading and passed as
                    // both the first and third argument. Example: {"p1": ["c1","c2"]} gives
                    // putTheme(name of p1, [c1, c2], name of p1).
                    filter.putTheme(new ThemeQuery().find(LoadMode.DETAIL,themeId).getName(),values,new ThemeQuery().find(LoadMode.DETAIL,themeId).getName());
                }
            }
            filterListener.onFilterChanged(filter,relevantOnly);
        }
    }
    /**
     * build adapter
     */
    private SectionAdapter createAdapter() {
        // Builds one sort per configured theme id, then wraps them in an adapter whose rows come
        // from FilterListAdapter.
        SortBuilder builder = new SortBuilder(true);

        for (String ciId : AppSettings.getMatchMakingFilterThemes()) {

            // A failing id is printed and skipped, so the remaining themes still load.
            try {
                builder.addSort(new ThemeQuery(ciId), SortOrder.NONE, 0, this, new EntryKeyComparator());
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return builder.getAdapter(new FilterListAdapter());
    }

    /**
     * register for filter changes
     */
    public void setFilterChangedListener(FilterChangeListener filterChangeListener) {
        // Replaces any earlier listener; passing null turns notifications off.
        this.filterListener = filterChangeListener;
    }

    /**
     * The SectionListener callbacks have empty bodies, so loading events do not change this view.
     */
    @Override
    public void onEntriesGrouped(List<Entity> list) {

    }

    @Override
    public void onSectionLoaded(Repository repository, List<Entity> list) {

    }

    @Override
    public void onSectionsLoaded(List<Section> topSections) {

    }

    public interface FilterChangeListener {
        /**
         * user changed something
         */
        void onFilterChanged(FilterState newFilter, boolean momentFilter);
    }

    /**
     * provide keys,comperators etc...
     */
    class EntryKeyComparator implements SectionKeyProvider {

        /**
         * Delegates to compareEntries, which returns 0, so every pair compares as equal.
         */
        @Override
        public int compare(Entity o, Entity o1) {
            return compareEntries(o, o1);
        }

        @Override
        public String getSectionKey(List<Entity> entities, Entity entity) {
            // Key, title and label are all the parent theme's name, looked up with LIST loading.
            // The entity must be a Theme, otherwise the cast throws ClassCastException.
            return new ThemeQuery().find(LoadMode.LIST, ((Theme) entity).getParentId()).getName();
        }

        @Override
        public String getSectionTitle(List<Entity> entities, Entity entity) {
            return new ThemeQuery().find(LoadMode.LIST, ((Theme) entity).getParentId()).getName();
        }

        @Override
        public String getSectionLabel(List<Entity> entities, Entity entity) {
            return new ThemeQuery().find(LoadMode.LIST, ((Theme) entity).getParentId()).getName();
        }

        public int compareEntries(Entity e1, Entity e2) {
            return 0;
        }
    }

    /**
     * viewholder for themes
     */
    final class ThemeViewHolder extends BaseViewHolder implements View.OnClickListener {

        private final CheckBox checkBox;
        /**
         * The theme last passed to bind; the checkbox listener reads its id and parent id.
         */
        private Theme entry;

        public ThemeViewHolder(View v) {
            super(v, 0);
            this.checkBox = ViewUtils.findCheckBox(v, R.id.list_item_theme_check_box);
            entry = null;
            v.setOnClickListener(this);
            // Keeps selectedValues in step with the checkbox and notifies only when the stored
            // selection actually changes.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    List<String> forThemeIeds;
                    // Unchecking a theme whose parent has no selections has nothing to remove, so
                    // the listener returns without notifying.
                    if (!isChecked && !selectedValues.containsKey(entry.getParentId())) {
                        return;
                    }
                    if (selectedValues.containsKey(entry.getParentId())) {
                        forThemeIeds = selectedValues.get(entry.getParentId());
                    } else {
                        forThemeIeds = new ArrayList<String>();
                        selectedValues.put(entry.getParentId(), forThemeIeds);
                    }

                    // Removing the last id also drops the parent key, so notifyFilterChanged never
                    // emits a theme with an empty value list.
                    if (!isChecked && forThemeIeds.contains(entry.getId())) {
                        forThemeIeds.remove(entry.getId());
                        if (forThemeIeds.size() == 0) {
                            selectedValues.remove(entry.getParentId());
                        }
                        notifyFilterChanged();
                    } else if (isChecked && !forThemeIeds.contains(entry.getId())) {
                        forThemeIeds.add(entry.getId());
                        notifyFilterChanged();
                    }
                }
            });
        }

        @Override
        public void bind(Entity item) {
            if (item instanceof Theme) {
                // entry is set before setChecked below, so a recycled holder's listener already
                // sees the new row's theme. Items that are not a Theme leave the earlier entry in
                // place.
                entry = (Theme) item;
                checkBox.setText(entry.getName());
                // The checkbox is checked only when the parent has this theme selected, and
                // setChecked here also fires the listener above.
                if (selectedValues.containsKey(entry.getParentId())) {
                    List<String> forThemeIeds = selectedValues.get(entry.getParentId());
                    // Because of the checks in the listener, this restore never calls
                    // notifyFilterChanged: a checked id is already stored, and an unchecked id is
                    // absent.
                    checkBox.setChecked(forThemeIeds.contains(entry.getId()));
                } else {
                    checkBox.setChecked(false);
                }

            }
        }

        @Override
        public void onClick(View v) {
            // A tap on the row toggles the checkbox, which goes through the same checked-change
            // listener.
            checkBox.setChecked(!checkBox.isChecked());
        }

        @Override
        protected void load(Entity source) {

        }
    }

    /**
     * Adapterfactory for MatchmakingFilterView
     */
    public final class FilterListAdapter extends ListItemViewFactory {

        @Override
        public int getViewType(Entity item) {
            // SimpleEntity items become section separators (type 1); everything else becomes a
            // theme row (type 0).
            if (item instanceof SimpleEntity) {
                return 1;//TYPE_SEPARATOR
            } else {
                return 0;//TYPE_THEME
            }
        }

        @Override
        protected BaseViewHolder createHolder(int type, View convertView) {
            BaseViewHolder holder = null;
            int tagKey = getTagKey(type);
            Object tag = convertView.getTag(tagKey);

            switch (type) {
                case 0://TYPE_THEME
                    if (tag != null && tag instanceof ThemeViewHolder) {
                        holder = (ThemeViewHolder) tag;
                    } else {
                        // Save as tag
                        holder = new ThemeViewHolder(convertView);
                        convertView.setTag(tagKey, holder);
                    }
                    break;

                case 1://TYPE_SEPARATOR
                    if (tag != null && tag instanceof CategorySeparatorViewHolder) {
                        holder = (CategorySeparatorViewHolder) tag;
                    } else {
                        // Save as tag
                        holder = new CategorySeparatorViewHolder(convertView);
                        convertView.setTag(tagKey, holder);
                    }
                    break;


            }
            return holder;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, 0 and 1, matching the values returned by getViewType.
            return 2;
        }

        @Override
        public int getLayoutRes(int viewType) {
            // Returns -1 for any view type other than 0 or 1.
            switch (viewType) {

                case  0://TYPE_THEME
                    return R.layout.list_item_matchmaking;
                case  1://TYPE_SEPARATOR
                    return R.layout.list_item_catergory_separator;
            }
            return -1;
        }

        @Override
        public int getTagKey(int type) {
            // Each type has its own resource-id tag key, so a recycled view keeps a separate
            // holder per type; other types get -1.
            switch (type) {

                case 0:
                    return R.id.list_item_theme_check_text;
                case 1:
                    return R.id.list_item_category_separator_tag_id;
            }
            return -1;
        }

        @Override
        public boolean isSeparatorType(int viewType) {
            // Returns false for both types, so no view type is reported as a separator here.
            return false;
        }
    }
}
