/*
 * Orders multi-value entities by a key built from their first value group, using natural order so
 * that numbers inside the text sort by value. Entities without groups sort before those that have
 * them.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.ValueGroup;

import java.util.Comparator;

public final class ConcatenatedKeyComparator implements Comparator {

    final NaturalOrderComparator naturalComparator;

    public ConcatenatedKeyComparator() {
        super();
        naturalComparator = new NaturalOrderComparator();
    }

    @Override
    public int compare(Object o1, Object o2) {

        return compareEntries((Entity) o1, (Entity) o2);
    }

    private String keyOf(ValueGroup g) {

        // The key is the group name followed directly by every value with no separator, so name
        // "Hall" with values "2" and "B" yields "Hall2B".
        StringBuffer buffer = new StringBuffer(g.getName());

        for (String value : g.getValues()) {
            buffer.append(value);
        }

        return buffer.toString();
    }

    public int compareEntries(Entity e1, Entity e2) {

        // Entities that do not implement MultiValueEntity are rejected with an unchecked exception
        // instead of being ordered.
        if (!(e1 instanceof MultiValueEntity) || !(e2 instanceof MultiValueEntity)) {
            throw new RuntimeException("Invalid data both entities must implement " + MultiValueEntity.class.toString());
        }

        MultiValueEntity me1 = (MultiValueEntity) e1;
        MultiValueEntity me2 = (MultiValueEntity) e2;

        // A null groups array counts the same as an empty one, and when neither entity has groups
        // the result is 0.
        if (me1.getGroups() != null && me1.getGroups().length > 0) {
            if (me2.getGroups() != null && me2.getGroups().length > 0) {
                ValueGroup g1 = me1.getGroups()[0];
                ValueGroup g2 = me2.getGroups()[0];

                return naturalComparator.compare(keyOf(g1), keyOf(g2));
            } else if (me1.getGroups() != null && me1.getGroups().length > 0) {
                return 1;
            }
        } else if (me2.getGroups() != null && me2.getGroups().length > 0) {
            return -1;
        }
        return 0;
    }
}
