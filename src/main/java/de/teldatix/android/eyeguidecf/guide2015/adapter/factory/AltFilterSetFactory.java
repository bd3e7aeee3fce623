/*
 * Implements FilterSetFactory by building an EditableAdapter from the item factory, entities,
 * column index, cells and section map, passed through unchanged. The SectionAdapter return type
 * requires EditableAdapter to be a SectionAdapter.
 */
package de.teldatix.android.eyeguidecf.guide2015.adapter.factory;

import de.teldatix.android.eyeguidecf.guide2015.adapter.EditableAdapter;
import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ListCell;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.ListItemFactory;

import java.util.ArrayList;

 public final class AltFilterSetFactory implements FilterSetFactory {
 
 	@Override
 	public SectionAdapter create(ListItemFactory listItemFactory,
 			ArrayList<Entity> entities, int colIndex, ListCell[] cells, Integer[] sectionMap) {
 		return new EditableAdapter(listItemFactory, entities, colIndex, cells, sectionMap);
 	}
 
 }
