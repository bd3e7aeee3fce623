/*
 * Orders entities and derives each entity's section key, title and label from the combined list it
 * belongs to.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.sort;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.util.Comparator;
import java.util.List;

public interface SectionKeyProvider extends Comparator<Entity> {
    String getSectionKey(List<Entity> combined, Entity e);
    String getSectionTitle(List<Entity> combined, Entity e);
    String getSectionLabel(List<Entity> combined, Entity e);
}
