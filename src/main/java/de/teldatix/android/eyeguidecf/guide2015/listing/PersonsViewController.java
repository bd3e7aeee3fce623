/*
 * Lists people through PersonLoader, sorted by the order SyncManager holds for Person; a tapped
 * entry opens a person URI built from its code.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.person.PersonLoader;
import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

class PersonsViewController extends BaseViewController
{
	public PersonsViewController(Uri uri, ControllerListener listener)
	{
		// The two-argument super constructor is used, so no order is handed over at construction.
		// createLoader still reads the Person order on every build.
		super(uri, listener);
	}

	@Override
	protected SectionCache createLoader(FilterState filter, SortOrder mode, String parameter) throws Exception
	{
		// The arguments are ignored, and no listener or section key provider is given.
		return buildLoader(new PersonLoader(), SyncManager.getInstance().getSortOrder(Person.class),
                SectionCache.lastSectionId, null, null);

	}

	@Override
	public Class getTargetClass()
	{
		return Person.class;
	}

	@Override
	public Uri getUriFor(Entity entry)
	{
		if ( entry instanceof Person )
		{
	        return GuideUriBuilder.personUri( entry.getCode() );
		}
		else
		{
			return null;
		}
	}
}
