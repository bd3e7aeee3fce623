/*
 * Filters one exhibitor query by another in memory. It runs the filter query, collects the codes
 * of its results, and keeps only those theme-query entities whose parent id is among them. toQuery
 * reuses this result to hand out a count as SQL, so counting runs both queries in full.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.ArrayList;
import java.util.HashSet;

public class CombinedExhibitorQuery implements Queryable, Repository{
  final ExhibitorFilterQuery firstQuery;
  final ThemeExhibitorQuery secondQuery;

  public CombinedExhibitorQuery(ExhibitorFilterQuery firstQuery, ThemeExhibitorQuery secondQuery) {
    this.firstQuery = firstQuery;
    this.secondQuery = secondQuery;
  }


  @Override
  public ArrayList<Entity> findAll(LoadMode mode) {
    ArrayList<Entity> entities = new ArrayList<>();
    // A null or empty first result returns at once, so the second query is never run.
    ArrayList<Entity> candidates = firstQuery.findAll(mode);
    if (candidates == null || candidates.isEmpty())
      return entities;
    ArrayList<Entity> checkEntities = secondQuery.findAll(mode);
    if (checkEntities == null || checkEntities.isEmpty())
      return entities;
    HashSet<String> candidateIds = new HashSet<>();
    for (Entity entity: candidates)
      candidateIds.add(entity.getCode());
    // Order and duplicates follow the second query, and each of its entities is cast to Exhibitor,
    // so it must yield exhibitors.
    for (Entity entity: checkEntities) {
      if (candidateIds.contains((((Exhibitor)entity).getParentId())))
        entities.add(entity);
    }
    return entities;
  }

  @Override
  public Entity find(LoadMode mode, String key) {
    return null;
  }


  @Override
  public Class getEntityClass() {
    return Exhibitor.class;
  }

  @Override
  public SqlQuery toQuery() {
    ArrayList<Entity> entities = findAll(LoadMode.LIST);
    // The count is written into the SQL as a literal with no arguments: with 2 matches the query
    // is SELECT 2 AS count;.
    return new SqlQuery("SELECT " + entities.size() + " AS count;", new String[0]);
  }
}
