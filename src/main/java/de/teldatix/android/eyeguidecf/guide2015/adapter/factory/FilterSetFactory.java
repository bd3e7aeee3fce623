/*
 * Declares the one creation method through which callers get a SectionAdapter for a list of
 * entities, so the default and alternative factories can be swapped without changing the calling
 * code.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.factory;

import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ListCell;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;

import java.util.ArrayList;

public interface FilterSetFactory {  
     SectionAdapter create(ListItemFactory listItemFactory, ArrayList<Entity> entities,  
             int colIndex, ListCell cells[], Integer[] sectionMap);  
}
