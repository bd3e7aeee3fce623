/*
 * Lists the attendee's matchmaking contacts. createLoader sorts the entries of a ContactDataSource
 * by the chosen order and ignores the filter state and search key. getUriFor turns a Contact into
 * a matchmaking URI built from its code.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SectionCache;
import de.teldatix.android.eyeguidecf.guide2015.adapter.sort.SortBuilder;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.contact.ContactDataSource;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

/**
 * Lists the contacts of the attendee's matchmaking profile.
 */
final class AttendeeProfileController extends BaseListController {

    public AttendeeProfileController(Uri uri, ControllerListener listener) {
        super(uri, listener);
    }

    @Override
    protected SectionCache createLoader(FilterState data, SortOrder sort, String filter) throws Exception {
        return new SortBuilder(false).addSort(new ContactDataSource(), sort, true);
    }

    @Override
    public Class getTargetClass() {
        // Only Contact entities belong to this list.
        return Contact.class;
    }

    @Override
    public Uri getUriFor(Entity entity) {
        if (entity instanceof Contact) {
            return GuideUriBuilder.matchmakingUri(entity.getCode());
        }
        // Any other entity gets no URI.
        return null;
    }
}
