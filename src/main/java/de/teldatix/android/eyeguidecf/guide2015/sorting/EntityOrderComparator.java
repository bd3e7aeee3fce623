/*
 * Orders multi-value entities first by the name of their first value group and then by title or
 * name, all in natural order so that numbers in text compare by value. Entities with no groups
 * come before those that have some.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;
import de.teldatix.android.eyeguidecf.guide2015.model2.ValueGroup;

import java.util.Comparator;

public final class EntityOrderComparator implements Comparator {

    final NaturalOrderComparator naturalComparator;

    public EntityOrderComparator() {
        super();
        naturalComparator = new NaturalOrderComparator();
    }

    @Override
    public int compare(Object o1, Object o2) {

        return compareEntries((Entity) o1, (Entity) o2);
    }

    public int compareEntries(Entity e1, Entity e2) {

        if (!(e1 instanceof MultiValueEntity) || !(e2 instanceof MultiValueEntity)) {
            throw new RuntimeException("Invalid data both entities must implement " + MultiValueEntity.class.toString());
        }

        MultiValueEntity me1 = (MultiValueEntity) e1;
        MultiValueEntity me2 = (MultiValueEntity) e2;

        int comparison = 0;

        // A null groups array counts as empty, and only the first group's name is compared; the
        // values inside the groups play no part here.
        if (me1.getGroups() != null && me1.getGroups().length > 0) {
            if (me2.getGroups() != null && me2.getGroups().length > 0) {
                ValueGroup g1 = me1.getGroups()[0];
                ValueGroup g2 = me2.getGroups()[0];

                comparison = naturalComparator.compare(g1.getName(), g2.getName());
            } else if (me1.getGroups() != null && me1.getGroups().length > 0) {
                comparison = 1;
            }
        } else if (me2.getGroups() != null && me2.getGroups().length > 0) {
            comparison = -1;
        }

        // Ties, including two entities with no groups, are broken by title when e1 is Titled; in
        // that case e2 is cast to Titled as well and must implement it too.
        if (comparison == 0) {
            if (e1 instanceof Titled) {
                comparison = naturalComparator.compare(((Titled) me1).getTitle(), ((Titled) me2).getTitle());
            } else {
                comparison = naturalComparator.compare(me1.getName(), me2.getName());
            }
        }
        return comparison;
    }
}
