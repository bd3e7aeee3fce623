/*
 * Turns two pipe-separated parallel lists, names and keys, into ValueGroups, so that each distinct
 * name holds the sorted keys found at its positions. splitGroups then spreads those groups over
 * copies of an entity, one group per entity.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class GroupUtils {
    public static ValueGroup[] buildGroups(String names, String keys) {
        if (TextUtils.isEmpty(names)) {
            return new ValueGroup[0];
        }
        // split drops trailing empty parts, so "|" gives an empty array, which the check below
        // turns into no groups.
        String[] namesArray = names.split("\\|");
        if (namesArray == null || namesArray.length == 0) {
            return new ValueGroup[0];
        }
        String[] keysArray = keys != null ? keys.split("\\|") : null;
        HashMap<String, ArrayList<String>> labelToValuesMap = new HashMap<String, ArrayList<String>>();
        // Keys are matched to names by index, and repeated names merge. Names "A|B|A" with keys
        // "1|2|3" give A with 1 and 3, and B with 2. A name with no key at its index still gets a
        // group with no values.
        for (int i = 0; i < namesArray.length; i++) {
            if (TextUtils.isEmpty(namesArray[i])) {
                continue;
            }
            ArrayList<String> valueList = labelToValuesMap.get(namesArray[i]);
            if (valueList == null) {
                valueList = new ArrayList<String>();
                labelToValuesMap.put(namesArray[i], valueList);
            }
            if (keysArray != null && i < keysArray.length && !TextUtils.isEmpty(keysArray[i])) {
                valueList.add(keysArray[i]);
            }
        }
        // The groups come out in HashMap iteration order, not in input order.
        ValueGroup[] result = new ValueGroup[labelToValuesMap.size()];
        int index = 0;
        Set<Map.Entry<String, ArrayList<String>>> entrySet = labelToValuesMap.entrySet();
        for (Map.Entry<String, ArrayList<String>> entry : entrySet) {
            String[] values = new String[entry.getValue().size()];
            entry.getValue().toArray(values);
            // Sorting uses String.compareTo, which is lexicographic, so "10" sorts before "9".
            Arrays.sort(values, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return compareValues(o1, o2);
                }

                public int compareValues(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            result[index++] = new ValueGroup(entry.getKey(), values);
        }
        return result;
    }

    public static MultiValueEntity[] splitGroups(MultiValueEntity entity) {
        ValueGroup[] groups = entity.getGroups();
        // When there is no group or only one, null is returned and the entity is left unchanged.
        if (groups == null || groups.length <= 1) {
            return null;
        }
        MultiValueEntity[] childs = new MultiValueEntity[groups.length - 1];
        for (int i = 1; i < groups.length; i++) {
            // The copies must be MultiValueEntity instances, or the cast fails. With three groups,
            // the entity keeps groups[0] and two copies are returned, holding groups[1] and
            // groups[2].
            childs[i - 1] = (MultiValueEntity) entity.copy();
            childs[i - 1].setGroups(new ValueGroup[]{groups[i]});
        }
        entity.setGroups(new ValueGroup[]{groups[0]});
        return childs;
    }
}
