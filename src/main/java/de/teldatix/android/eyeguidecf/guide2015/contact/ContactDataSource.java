/*
 * Repository for Contact entities. find ignores its arguments and returns a new empty Contact,
 * while findAll ignores the mode and returns the members of the profile loaded through
 * MatchmakingApi.
 */
package de.teldatix.android.eyeguidecf.guide2015.contact;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.ArrayList;

public class ContactDataSource implements Repository {

    @Override
    public Class getEntityClass() {
        return Contact.class;
    }

    @Override
    public Entity find(LoadMode mode, String id) {
        return new Contact();
    }

    @Override
    public ArrayList<Entity> findAll(LoadMode mode) {
        // The raw cast only succeeds if members is an ArrayList at runtime.
        return (ArrayList) MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance()).members;
    }
}
