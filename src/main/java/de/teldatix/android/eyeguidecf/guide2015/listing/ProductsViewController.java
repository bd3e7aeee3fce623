/*
 * Lists products through ProductListQuery. The Product sort order is read from SyncManager at
 * construction and again on each loader build, with no section key provider. A tapped entry opens
 * a product URI built from its id.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductListQuery;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class ProductsViewController extends BaseViewController
{
	public ProductsViewController( Uri uri, ControllerListener listener )
	{
        super( uri, listener, SyncManager.getInstance().getSortOrder( Product.class  ) );
	}

	@Override
	protected SectionCache createLoader( FilterState filter, SortOrder mode, String parameter ) throws Exception
	{
		// filter, mode and parameter are unused; lastSectionId applies only while the stored order
		// is not MANUAL.
		return buildLoader( new ProductListQuery(),
                SyncManager.getInstance().getSortOrder( Product.class ),
                SectionCache.lastSectionId,
                null,
                null );
	}

	@Override
	public Class getTargetClass()
	{
		return Product.class;
	}

	@Override
	public Uri getUriFor(Entity entry)
	{
		// Only Product entries get a URI; any other entity gives null.
		if ( entry instanceof Product )
		{
	        return GuideUriBuilder.productUri( entry.getId() );
		}
		else
		{
			return null;
		}
		}
}
