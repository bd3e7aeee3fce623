/*
 * Returns the first entity from findAll, or null when the list is null or empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import java.util.ArrayList;

public final class RepositoryFinder {
    public static <T extends Entity> T findFirst(Repository repository, LoadMode loadMode) {
        ArrayList<Entity> elements = repository.findAll(loadMode);
        if (elements != null && !elements.isEmpty()) {
            // The cast to T is unchecked, so a wrong type fails only where the caller assigns the
            // result.
            return (T) elements.get(0);
        }
        return null;
    }
}
