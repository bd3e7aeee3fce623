/*
 * Holds one theme's selected values grouped by category, where the empty key carries the
 * uncategorised defaults. MatchmakingApi fills it from JSON and turns it back into JSON.
 */
package de.teldatix.android.eyeguidecf.guide2015.contact;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeValues {

    // The empty key holds the values that have no category
    private Map<String, List<String>> valuesByKey = new HashMap<>();

    /**
     * Returns "offer", "search", then "". Serialisation depends on "" coming last.
     */
    public static Collection<String> categories() {
        return Arrays.asList(new String[] { "offer", "search", "" });
    }

    public boolean hasDefaultValues() {
        return valuesByKey.containsKey("");
    }

    public void setDefaultValues(List<String> values) {
        valuesByKey.put("", values);
    }

    public List<String> getDefaultValues() {
        return valuesByKey.get("");
    }

    public void setValues(String key, List<String> values) {
        valuesByKey.put(key, values);
    }

    public List<String> getValues(String key) {
        return valuesByKey.get(key);
    }

    /**
     * The key must already hold a list that accepts additions. Otherwise get returns null and add
     * throws.
     */
    public void addValue(String key, String value) {
        valuesByKey.get(key).add(value);
    }

    public void addDefaultValue(String value) {
        valuesByKey.get("").add(value);
    }
}
