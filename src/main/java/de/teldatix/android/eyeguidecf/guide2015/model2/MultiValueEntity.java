/*
 * Favouritable entity built from pipe-separated parallel lists of names and keys. getGroups parses
 * them once into grouped, sorted values and caches the result, and splitIntoEntries can spread
 * those groups over copies. buildLabels instead keeps the input order and pairs each name with the
 * key at the same index. getDisplayName joins those labels with the app's hall-stand separator.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.booth.StaendeByFilterQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiValueEntity extends Favouritable {
    protected String names;
    protected String keys;
    /**
     * A null value means the groups have not been built yet. Once built they stay cached, even if
     * names or keys change, until setGroups replaces them.
     */
    private ValueGroup[] groups = null;

    public MultiValueEntity() {
        this.names = null;
        this.keys = null;
    }

    public MultiValueEntity(MultiValueEntity other) {
        super(other);
        this.names = other.names;
        this.keys = other.keys;
        // The copy shares the same groups array and does not duplicate it.
        this.groups = other.groups;
    }

    public String getKeys() {
        return this.keys;
    }

    public String getNames() {
        return this.names;
    }

    public ValueGroup[] getGroups() {
        if (this.groups == null) {
            this.groups = GroupUtils.buildGroups(getNames(), getKeys());
        }
        return this.groups;
    }

    public void setGroups(ValueGroup[] groups) {
        this.groups = groups;
    }

    public MultiValueEntity[] splitIntoEntries() {
        return GroupUtils.splitGroups(this);
    }

    /**
     * Builds one label per name position, unlike getGroups, which merges repeated names. For
     * example, names "H1|H2" with keys "A" and separator "-" give ["H1-A", "H2"].
     */
    public List<String> buildLabels(String catKeyJoinLabel) {
        ArrayList<String> labels = new ArrayList<String>();
        if (TextUtils.isEmpty(this.names)) {
            return labels;
        }
        String[] namesArray = this.names.split("\\|");
        if (namesArray == null || namesArray.length == 0) {
            return labels;
        }
        String[] keysArray = this.keys != null ? this.keys.split("\\|") : null;
        for (int i = 0; i < namesArray.length; i++) {
            String name = namesArray[i];
            String key = keysArray == null || i >= keysArray.length ? "" : keysArray[i];
            // If either side is empty, there is nothing to join. An empty name is replaced by the
            // key, and when both are empty the label is "".
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(key)) {
                if (TextUtils.isEmpty(name)) {
                    name = key;
                }
            } else {
                name += catKeyJoinLabel + key;
            }
            labels.add(name);
        }
        return labels;
    }

    public String joinLabels(String catKeyJoinLabel, String labelsJoinLabel) {
        List<String> labels = buildLabels(catKeyJoinLabel);
        return TextUtils.join(labelsJoinLabel, labels);
    }

    public abstract String getCategory();

    public abstract String getSubtitle();

    public abstract String getDescription();


    public String getDisplayName() {
        // The separator is read from the app singleton on every call, so a change to it takes
        // effect in the next display name.
        String hallStandSeparator = EyeGuideCFApp.getInstance().hallStandSeparator;
        return joinLabels(hallStandSeparator, ", ");
    }

    public String getCaption() {
        return getId();
    }

    public List<Staende> loadChildren() {
        StaendeByFilterQuery query = new StaendeByFilterQuery(this);
        // Unchecked cast through the raw List; each element is checked only when it is read as
        // Staende.
        return (List<Staende>) (List) query.findAll(LoadMode.LIST);
    }
}
