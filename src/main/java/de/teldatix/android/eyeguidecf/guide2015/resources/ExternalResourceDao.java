/*
 * Loads external resources joined with the download table, one ExternalResource per matching pair
 * of rows. buildQuery selects the resource columns plus the linked entity id and type from the
 * download table, joining the two tables on equal ID values. createEntity then builds each
 * resource with ExternalResource.load, ignoring the load mode.
 */
package de.teldatix.android.eyeguidecf.guide2015.resources;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.manager.DownloadDatabase;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

/**
 * Repository class for external resources.
 */
public class ExternalResourceDao extends AbstractRepository {

	/* ========================================================================================== */
	/* Constants                                                                                  */
	/* ========================================================================================== */

	public static final String columns = SqlHelper.qualify("EXTERNE_RESSOURCEN", "ID") + "," +
			SqlHelper.qualify("EXTERNE_RESSOURCEN", "NAME") + "," +
			SqlHelper.qualify("EXTERNE_RESSOURCEN", "GROESSE") + "," +
			SqlHelper.qualify("EXTERNE_RESSOURCEN", "THUMBNAIL") + "," +
			SqlHelper.qualify("EXTERNE_RESSOURCEN", "URL") + "," +
			SqlHelper.qualify(DownloadDatabase.getTableName(), "ENTITY_ID") + "," +
			SqlHelper.qualify(DownloadDatabase.getTableName(), "ENTITY_TYPE");

	/* ========================================================================================== */
	/* Getter/Setter                                                                              */
	/* ========================================================================================== */

	@Override
	public Class getEntityClass() {
		return ExternalResource.class;
	}

	@Override
	protected Entity createEntity(LoadMode loadMode, Cursor cursor) {
		return new ExternalResource().load(cursor);
	}

	@Override
	protected SqlQuery buildQuery(LoadMode loadMode) {
		final SelectBuilder builder = new SelectBuilder();
		// The join is written as a comma-separated table list with an equality condition, so only
		// resources that have a row with the same ID in the download table are returned, and a
		// resource matched by two such rows appears twice. The download table name is fetched
		// again on each call, while the columns constant captured it once when the class was
		// initialised.
		builder.selectColumn(columns).fromTable("EXTERNE_RESSOURCEN, " + DownloadDatabase.getTableName()).where()
				.appendTerm(SqlHelper.qualify("EXTERNE_RESSOURCEN", "ID")).appendTerm("=")
				.appendTerm(SqlHelper.qualify(DownloadDatabase.getTableName(), "ID"));
		return builder.build();
	}

	@Override
	protected SqlQuery buildQueryFor(LoadMode loadMode, String id) {
		return null;
	}
}
