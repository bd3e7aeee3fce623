/*
 * Lists the theme and license pairs recorded for one company id. A single joined query over the
 * relation, theme and license tables returns the ids in license order, then theme order. Each row
 * becomes full objects: the license is looked up through LicenseSqlBuilder and the theme through
 * ThemeQuery, both in LIST mode. The result is null when the database returns no cursor; otherwise
 * it is a list, empty when nothing matches.
 */
package de.teldatix.android.eyeguidecf.guide2015.license;

import android.database.Cursor;
import android.util.Pair;

import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;

import java.util.ArrayList;
import java.util.List;

public class ThemeLicenseRepository {

	public List<Pair<Theme, License>> loadThemeLicenses(String boothId) {
		final String columns = SqlHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "THEMA_ID") + ","
				+ SqlHelper.qualify("THEMEN", "TITEL") + ","
				+ SqlHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID") + ","
				+ SqlHelper.qualify("LIZENZEN", "NAME");

		// The two equality terms join each relation row to its theme and to its license.
		final SelectBuilder builder = new SelectBuilder().selectColumn(columns)
				.fromTable("LIZENZEN_FIRMEN_THEMEN_REL,THEMEN,LIZENZEN").where()
				.whereEquals("LIZENZEN_FIRMEN_THEMEN_REL", "FIRMA_ID", boothId).and()
				.appendTerm(SqlHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "THEMA_ID") + "="
						+ SqlHelper.qualify("THEMEN", "ID"))
				.and()
				.appendTerm(SqlHelper.qualify("LIZENZEN_FIRMEN_THEMEN_REL", "LIZENZ_ID") + "="
						+ SqlHelper.qualify("LIZENZEN", "ID"))
				.orderBy()
				.appendTerm(SqlHelper.qualify("LIZENZEN", "S_ORDER") + ","
						+ SqlHelper.qualify("THEMEN", "S_ORDER"));

		final SqlQuery query = builder.build();

		final SecureDatabase db = SecureDatabase.getInstance();
		final Cursor cursor = db.query(query.getSql(), query.getArgs());

		List<Pair<Theme, License>> result = null;
		if (cursor != null) {
			List<Pair<Theme, License>> themesLics = new ArrayList<>();
			String licId = null;
			LicenseSqlBuilder licSqlBuilder = new LicenseSqlBuilder();
			ThemeQuery themeSqlBuilder = new ThemeQuery();
			License lic = null;
			Theme theme;
			String themeId, licenseId;
			while (cursor.moveToNext()) {
				themeId = SqlHelper.getString(cursor, "THEMA_ID", "");
				licenseId = SqlHelper.getString(cursor, "LIZENZ_ID", "");

				// rows are ordered by license, so reload only when the license changes
				if ((licId == null) || (!licenseId.equals(licId))) {
					lic = (License) licSqlBuilder.find(LoadMode.LIST, licenseId);
					licId = licenseId;
				}
				// Themes are looked up on every row, with no reuse.
				theme = (Theme) themeSqlBuilder.find(LoadMode.LIST, themeId);

				themesLics.add(new Pair<Theme, License>(theme, lic));
			}

			// Close cursor when finished
			cursor.close();

			result = themesLics;
		}

		return result;
	}

}
