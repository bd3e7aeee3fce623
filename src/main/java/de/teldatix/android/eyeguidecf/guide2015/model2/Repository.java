/*
 * Lookup contract that returns one entity by uuid or all entities for a load mode, plus the entity
 * class served.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import java.util.ArrayList;

public interface Repository {
    Class getEntityClass();

    Entity find(LoadMode loadMode, String uuid);

    ArrayList<Entity> findAll(LoadMode loadMode);
}
