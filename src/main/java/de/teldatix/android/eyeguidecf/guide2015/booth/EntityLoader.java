package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

/**
 * Loads KARTEN rows as Booth entities, narrowed by parent id or else by a '|'-separated list of
 * element ids.
 */
public class EntityLoader extends AbstractRepository {

    protected final String parentId;
    protected final String elementIds;

    public EntityLoader(String parentId, String elementIds) {
        this.parentId = parentId;
        this.elementIds = elementIds;
    }

    public EntityLoader() {
        this(null, null);
    }

    /**
     * Parent id wins over element ids. When both are set, only the parent filter is applied, so
     * the inner parentId check always takes the else branch here.
     */
    protected SelectBuilder buildBaseQuery() {
        SelectBuilder selectBuilder = (new SelectBuilder())
                .selectColumn("*")
                .fromTable("KARTEN");

        if (!TextUtils.isEmpty(parentId)) {
            selectBuilder.where().whereEquals("KARTEN", "PARENT_ID", parentId);
        }
        else if (!TextUtils.isEmpty(elementIds)) {
            if(!TextUtils.isEmpty(parentId)) {
                selectBuilder.and();
            }
            else {
                selectBuilder.where();
            }
            /* each id matches the column as a whole value or as an entry of a '|'-separated list */
            String[] idArray = elementIds.split("\\|");
            // The four terms per id are OR-ed, and consecutive ids are OR-ed too. For "7|9" this
            // gives eight alternatives and no AND between them; they are bracketed, so a condition
            // AND-ed after them applies to all of them.
            selectBuilder.appendTerm("(");
            for(int i = 0; i < idArray.length; ++i) {
                String elemId = idArray[i];
                selectBuilder.whereEquals("KARTEN", "PARENT_ELEMENT_ID", elemId).or().
                        whereLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + elemId + "|%").or().
                        whereLike("KARTEN", "PARENT_ELEMENT_ID", elemId + "|%").or().
                        whereLike("KARTEN", "PARENT_ELEMENT_ID", "%|" + elemId);
                if(i < idArray.length-1) selectBuilder.or();
            }
            selectBuilder.appendTerm(")");
        }

        return selectBuilder;
    }

    @Override
    protected Entity createEntity(LoadMode mode, Cursor set) {
        return (new Booth()).loadFromCursor(set);
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String entityId) {
        SelectBuilder selectBuilder = buildBaseQuery();

        // Callers append the id filter after the base query. A parent or element-id filter already
        // opened WHERE, so the id filter is AND-ed to it; otherwise WHERE is opened here.
        if (!TextUtils.isEmpty(parentId) || !TextUtils.isEmpty(elementIds)) {
            selectBuilder.and();
        }
        else {
            selectBuilder.where();
        }

        selectBuilder.whereEquals("KARTEN", "ID", entityId);

        return selectBuilder.build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode loadMode) {
        SelectBuilder selectBuilder = buildBaseQuery();
        return selectBuilder.build();
    }

    @Override
    public Class getEntityClass() {
        return Booth.class;
    }
}
