/*
 * Supplies section headers for a search result list of exhibitors, where a title starting with a
 * space marks a top result. Sections appear only when the list mixes both kinds; otherwise all
 * three methods return an empty string. Ordering comes from TitleComparator with the
 * numerics-first setting.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionKeyProvider;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.util.List;

public final class SearchSectionLabels extends TitleComparator implements SectionKeyProvider {

    public SearchSectionLabels() {
        super(AppSettings.sortOrder == SortOrder.S_ORDER_NUMERICS_FIRST);
    }

    private boolean hasTopSection(List<Entity> entities) {
        // The list must not be empty, and only its first and last entries are checked, so top
        // results must already be sorted to the front. Example: first " Acme" and last "Zeta"
        // gives true, while a list where every title starts with a space gives false.
        return ((Exhibitor) entities.get(0)).getTitle().startsWith(" ") && !((Exhibitor) entities.get(entities.size() - 1)).getTitle().startsWith(" ");
    }

    @Override
    public String getSectionKey(List<Entity> entities, Entity entity) {

        if (hasTopSection(entities)) {
            if (((Exhibitor) entity).getTitle().startsWith(" ")) {
                return EyeGuideCFApp.getInstance().getString(R.string.top_search_results_text);
            } else {
                return EyeGuideCFApp.getInstance().getString(R.string.further_search_results_text);
            }
        }

        return "";

    }

    @Override
    public String getSectionTitle(List<Entity> entities, Entity entity) {

        if (hasTopSection(entities)) {
            if (((Exhibitor) entity).getTitle().startsWith(" ")) {
                // Short index marks: "+" for top results and an ellipsis for the rest.
                return "+";
            } else {
                return "\u2026";
            }
        }


        return "";

    }

    @Override
    public String getSectionLabel(List<Entity> entities, Entity entity) {
        if (hasTopSection(entities)) {
            if (((Exhibitor) entity).getTitle().startsWith(" ")) {
                return EyeGuideCFApp.getInstance().getString(R.string.top_search_results_short_text);
            } else {
                return EyeGuideCFApp.getInstance().getString(R.string.further_search_results_short_text);
            }
        }


        return "";
    }
}
