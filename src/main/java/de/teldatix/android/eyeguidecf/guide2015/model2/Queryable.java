/*
 * Contract for objects that can express themselves as an SqlQuery.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;

public interface Queryable {
    public SqlQuery toQuery();
}
