/*
 * Repository that loads only the brands present in the favourites, building its SELECT over MARKEN
 * and FAVOURITES and turning each cursor row into a Brand. It reuses the column lists of
 * BrandQueryLoader, so the row layout matches what Brand reads in either mode.
 */
package de.teldatix.android.eyeguidecf.guide2015.brand;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.FavouriteRepository;

public class BrandLoader extends FavouriteRepository {

	@Override
	protected Entity createEntity(LoadMode i,  Cursor c) {
		if (i == LoadMode.LIST) {
			return new Brand().readListFields(c);
		} else {
			return new Brand().readDetailFields(c);
		}
	}

	@Override
	public Class getEntityClass() {
		return Brand.class;
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode i,  String id) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected SqlQuery buildQuery(LoadMode i) {
		// Joins MARKEN with FAVOURITES through a comma join; the condition after where is supplied
		// by appendFavouriteFilter for MARKEN.ID, so the select list and that filter must be built
		// in this order.
		SelectBuilder selectBuilder = new SelectBuilder("select").
				appendTerm(i == LoadMode.LIST ? BrandQueryLoader.listColumns : BrandQueryLoader.detailColumns).
				appendTerm("from").appendTerm("MARKEN").
				appendTerm(",").appendTerm("FAVOURITES").where();
		appendFavouriteFilter(selectBuilder, "MARKEN", "ID");
		return selectBuilder.build();
	}
	
}
