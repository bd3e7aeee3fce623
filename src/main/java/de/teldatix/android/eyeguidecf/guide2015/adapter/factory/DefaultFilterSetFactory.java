/*
 * Implements FilterSetFactory by building a plain SectionAdapter from the given item factory,
 * entity list, column index, cells and section map with no extra step, so swapping factories
 * changes only the adapter class.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.factory;

import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ListCell;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;

import java.util.ArrayList;

public final class DefaultFilterSetFactory implements FilterSetFactory {

	@Override
	public SectionAdapter create(ListItemFactory listItemFactory,
			ArrayList<Entity> entities, int colIndex, ListCell[] cells, Integer[] sectionMap) {
		return new SectionAdapter(listItemFactory, entities, colIndex, cells, sectionMap);
	}

}
