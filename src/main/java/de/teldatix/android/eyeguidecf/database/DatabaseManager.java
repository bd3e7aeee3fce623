/*
 * Single-instance data access for the guide's encrypted content. Each finder builds SQL over an
 * entity table (firms, themes, stands, products, vehicles, persons, brands, maps, press infos) and
 * its _rel link tables, runs it through query, and maps the rows with the model's fromCursor.
 * query opens one shared SecureDatabase on first use through ensureOpen, and close drops it so the
 * next query reopens it. importSqlScript uses its own connection to a given path. Methods
 * returning a Cursor leave closing it to the caller.
 */
package de.teldatix.android.eyeguidecf.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.bounds.GeoBounds;
import de.teldatix.android.eyeguidecf.data.model.BrandItem;
import de.teldatix.android.eyeguidecf.data.model.Category;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.FloorPlan;
import de.teldatix.android.eyeguidecf.data.model.ItemInfo;
import de.teldatix.android.eyeguidecf.data.model.MediaFile;
import de.teldatix.android.eyeguidecf.data.model.Person;
import de.teldatix.android.eyeguidecf.data.model.PressInfo;
import de.teldatix.android.eyeguidecf.data.model.Product;
import de.teldatix.android.eyeguidecf.data.model.Stand;
import de.teldatix.android.eyeguidecf.data.model.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public enum DatabaseManager {


	/**
	 * Sole instance; every caller shares its connection field.
	 */
	INSTANCE;

	/**
	 * Null until ensureOpen creates it, and null again after close(); getDatabase and query both
	 * go through ensureOpen.
	 */
	private SecureDatabase sqlHelper = null;

	private Hashtable<String, GeoBounds> cache = new Hashtable<String, GeoBounds>();

	/**
	 * Counts occurrences of c. importSqlScript uses the apostrophe count to see whether a string
	 * literal is still open at the end of a line.
	 */
	private int countChar(String buffer,char c) {
		int count = 0;

		for(int i=0;i<buffer.length();i++) {
			if(buffer.charAt(i) == c) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Applies the script to databasePath through a separate SecureDatabase, not the shared
	 * sqlHelper. Each complete line runs as one statement. Being synchronized, it cannot overlap
	 * with query, rawQuery or close on this instance.
	 */
	public synchronized void importSqlScript(String databasePath, String filename) {

		SecureDatabase db = new SecureDatabase();
		db.open(databasePath);

		try {
			// Turns off disk syncing and the rollback journal for the bulk load.
			db.logFirstColumn("PRAGMA synchronous = OFF");
			db.logFirstColumn("PRAGMA journal_mode = OFF");

			String line;
			InputStreamReader inputStreamReader = new FileReader(new File(filename));
			BufferedReader br = new BufferedReader(inputStreamReader);
			// Every statement in the file runs inside this single transaction, which is committed
			// after the last line.
			db.beginTransaction();
			String buffer = null;

			while ((line = br.readLine()) != null) {
				boolean isPart = false;

				// Prepends the statement held back from earlier lines; it was stored with its
				// newline, so a multi-line literal keeps its line breaks.
				if(buffer != null) {
					line = buffer+line;
					buffer = null;
				}

				// an odd number of quotes means the statement continues on the next line
				int count = countChar(line,'\'');

				// Example: "INSERT INTO t VALUES('a" has 1 quote, so it is held back. The next
				// line "b');" joins to "INSERT INTO t VALUES('a\nb');" with 2 quotes and is
				// executed. An escaped '' adds 2 and leaves the parity unchanged.
				if(count%2 != 0) {
					isPart = true;
				}

				if(isPart) {
					buffer = line+"\n";
				} else {
					db.execute(line);
				}
			}
			db.commitTransaction();
			br.close();
			inputStreamReader.close();
		} catch(Exception e) {
			// Rethrows checked exceptions unwrapped; the commit is skipped and the finally still
			// closes the connection.
			throw sneakyThrow(e);
		} finally {
			db.close();
		}
	}

	public Company2 findFirm(String firmID) {
		// Returns the first matching firm, or null when no row has that id.
		Cursor cursor = query("select * from firmen where id = ?",firmID);
		Company2 firm = null;

		if(cursor.moveToFirst()) {
			firm = Company2.fromCursor(cursor);
		}
		cursor.close();

		return firm;
	}

	public List<Category> findThemesByParentFirm(String parentFirmID) {
		List<Category> list = new ArrayList<Category>();
		// For each child firm of parentFirmID, takes the smallest thema_id among its links (min
		// per firma_id group), then returns those themes once each in S_ORDER. Example: child A
		// linked to themes 5 and 9 and child B linked to 9 gives themes 5 and 9.
		String sql = "select * from themen where themen.id in "+
				"(select min(firmen_themen_rel.thema_id) from firmen_themen_rel where firmen_themen_rel.firma_id in "+
				"(select id from firmen where firmen.parent_id = ?)"+
				" group by firmen_themen_rel.firma_id)"+
				" order by themen.S_ORDER";
		Cursor cursor = query(sql, parentFirmID);

		while(cursor.moveToNext()) {
			list.add(Category.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public List<Category> findThemesByFirm(Company2 firm) {
		List<Category> list = new ArrayList<Category>();
		// Filter shared with the product and vehicle variants: root_id must be set and not '-1',
		// and bit 16 of flags must be clear (flags 17 is dropped, flags 1 kept). A NULL flags
		// value makes the test NULL, so those rows drop out too.
		String sql =
				"select * from themen"+
						" where themen.root_id NOT NULL AND themen.root_id != '-1' AND themen.flags&16=0" +
						" AND themen.id in "+
						"(select thema_id from firmen_themen_rel where firma_id  = ?)"+
						" order by themen.S_ORDER";
		Cursor cursor = query(sql, firm.getId());

		while(cursor.moveToNext()) {
			list.add(Category.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public List<Category> findThemesByProduct(Product product) {
		List<Category> list = new ArrayList<Category>();
		// Same theme filter as findThemesByFirm, linked through produkte_themen_rel.
		String sql =
				"select * from themen"+
						" where themen.root_id NOT NULL AND themen.root_id != '-1' AND themen.flags&16=0" +
						" AND themen.id in "+
						"(select thema_id from produkte_themen_rel where produkt_id  = ?)"+
						" order by themen.S_ORDER";
		Cursor cursor = query(sql, product.getId());

		while(cursor.moveToNext()) {
			list.add(Category.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public List<Category> findThemesByVehicle(Vehicle vehicle) {
		List<Category> list = new ArrayList<Category>();
		// Same theme filter as findThemesByFirm, linked through fahrzeuge_themen_rel.
		String sql =
				"select * from themen"+
						" where themen.root_id NOT NULL AND themen.root_id != '-1' AND themen.flags&16=0" +
						" AND themen.id in "+
						"(select thema_id from fahrzeuge_themen_rel where fahrzeug_id  = ?)"+
						" order by themen.S_ORDER";
		Cursor cursor = query(sql, vehicle.getId());

		while(cursor.moveToNext()) {
			list.add(Category.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns the first match only, or null when nothing matches.
	 */
	public String findPersistentId(String parentId,String themeId) {
		// There is no ORDER BY, so when several child firms carry the theme, SQLite decides which
		// row comes first.
		String sql = "select firmen.persistente_id from firmen where firmen.parent_id = ? "+
				"and firmen.id in (select firma_id from firmen_themen_rel where thema_id = ?)";

		Cursor cursor = query(sql,parentId,themeId);
		String id = null;

		if(cursor.moveToFirst()) {
			id = cursor.getString(0);
		}

		cursor.close();

		return id;
	}

	public List<Company2> findFirmsByLecture(String lectureID) {
		List<Company2> list = new ArrayList<>();

		// Aliases id as _id, the column name Android cursor adapters expect, alongside every firm
		// column.
		String sql = "SELECT firmen.id as _id , firmen.* FROM firmen WHERE firmen.id IN "
				+ "(SELECT firma_id FROM firmen_vortraege_rel WHERE vortrag_id = ?)";

		Cursor cursor = query(sql,lectureID);

		while(cursor.moveToNext()) {
			list.add(Company2.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public List<Company2> findFirmsByPerson(String personID) {
		List<Company2> list = new ArrayList<>();

		String sql = "SELECT firmen.id as _id , firmen.* FROM firmen WHERE firmen.id IN "
				+ "(SELECT firma_id FROM firmen_personen_rel WHERE person_id = ?)";

		Cursor cursor = query(sql,personID);

		while(cursor.moveToNext()) {
			list.add(Company2.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public List<BrandItem> findBrandsByFirm(String firmID) {
		String sql = "SELECT * from marken WHERE firma_id = ? ORDER BY S_ORDER";

		Cursor cursor = query(sql,firmID);
		// Sizes the list to the row count up front.
		List<BrandItem> brands = new ArrayList<BrandItem>(cursor.getCount());

		while(cursor.moveToNext()) {
			brands.add(BrandItem.fromCursor(cursor));
		}
		cursor.close();

		return brands;
	}

	public BrandItem findBrand(String brandID) {
		String sql = "SELECT * FROM marken WHERE id = ?";
		Cursor cursor = query(sql,brandID);
		BrandItem brand = null;

		if(cursor.moveToFirst()) {
			brand = BrandItem.fromCursor(cursor);
		}
		cursor.close();

		return brand;
	}

	/**
	 * Opens the shared connection on first use and returns it.
	 */
	public SecureDatabase getDatabase() {
		ensureOpen();

		return sqlHelper;
	}

	/**
	 * Synchronized so that concurrent first calls create only one SecureDatabase. It opens the
	 * default database, whereas importSqlScript opens an explicit path.
	 */
	private synchronized void ensureOpen() {
		if(sqlHelper == null) {
			sqlHelper = new SecureDatabase();
			sqlHelper.openDefault();
		}
	}

	/**
	 * Passes no bind args, so any values must already be inline in the SQL, as findStandId escapes
	 * them.
	 */
	public synchronized Cursor rawQuery(String sql) {
		return query(sql, (String[]) null);
	}

	/**
	 * Returns null for null or empty SQL without opening anything. Otherwise each arg binds, in
	 * order, to one ? in the SQL.
	 */
	public synchronized Cursor query(String sql, String... args) {
		if(TextUtils.isEmpty(sql)) {
			return null;
		}

		ensureOpen();

		return sqlHelper.query(sql, args);
	}


	public List<Stand> findStandsByFirm(String firmID) {
		// Joins each stand with its link row for this firm and adds the link's S_ORDER as a column
		// named S_ORDER. firmID is bound twice, once for each ?.
		String sql = "SELECT *,firmen_staende_rel.S_ORDER AS S_ORDER FROM staende,firmen_staende_rel"+
				" WHERE staende.id IN " +
				"(SELECT stand_id FROM firmen_staende_rel WHERE firmen_staende_rel.firma_id = ?)"+
				" AND ID = firmen_staende_rel.STAND_ID "+
				" AND firmen_staende_rel.FIRMA_ID = ?";
		List<Stand> list = new ArrayList<Stand>();
		Cursor cursor = query(sql, firmID,firmID);

		while(cursor.moveToNext()) {
			list.add(Stand.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public Stand findStand(String standID) {
		String sql = "SELECT * FROM staende WHERE staende.id = ?";
		Cursor cursor = query(sql, standID);

		cursor.moveToFirst();
		Stand stand = Stand.fromCursor(cursor);
		cursor.close();

		return stand;
	}

	public List<Stand> findStandsByProduct(String productID) {
		// Uses IN rather than a join, so a stand linked to the product more than once still
		// appears only once.
		String sql = "SELECT * FROM staende WHERE staende.id IN " +
				"(SELECT stand_id FROM produkte_staende_rel WHERE produkte_staende_rel.produkt_id = ?)";
		List<Stand> list = new ArrayList<Stand>();
		Cursor cursor = query(sql, productID);

		while(cursor.moveToNext()) {
			list.add(Stand.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public List<Stand> findStandsByVehicle(String vehicleID) {
		// Uses IN rather than a join, so each linked stand appears once.
		String sql = "SELECT * FROM staende WHERE staende.id IN " +
				"(SELECT stand_id FROM fahrzeuge_staende_rel WHERE fahrzeuge_staende_rel.fahrzeug_id = ?)";
		List<Stand> list = new ArrayList<Stand>();
		Cursor cursor = query(sql, vehicleID);

		while(cursor.moveToNext()) {
			list.add(Stand.fromCursor(cursor));
		}
		cursor.close();

		return list;
	}

	public Product findProduct(String productID) {
		Cursor cursor = query("select * from produkte where id = ?",productID);

		cursor.moveToFirst();
		Product product =  Product.fromCursor(cursor);
		cursor.close();

		return product;
	}

	public Vehicle findVehicle(String vehicleID) {
		Cursor cursor = query("select * from fahrzeuge where id = ?",vehicleID);

		cursor.moveToFirst();
		Vehicle vehicle = Vehicle.fromCursor(cursor);
		cursor.close();

		return vehicle;
	}

	public List<Category> findActiveThemesByFirm(String firmID) {
		ArrayList<Category> liste = new ArrayList<Category>();

		StringBuilder sb = new StringBuilder();

		// Keeps themes with a non-empty, non-null title and bit 16 of flags unset. Unlike
		// findThemesByFirm it does not test root_id. NULL flags make the comparison NULL, so those
		// themes are dropped.
		sb.append("Select * from Themen where THEMEN.ID IN ");
		sb.append("(select THEMA_ID from FIRMEN_THEMEN_REL where FIRMA_ID = ?)");
		sb.append("  AND THEMEN.TITEL NOT LIKE '' AND THEMEN.TITEL NOT NULL AND (themen.flags & 16 != 16) ");


		sb.append("ORDER BY THEMEN.S_ORDER");

		Cursor c = query(sb.toString(),firmID);

		if (c != null) {

			while (c.moveToNext()) {
				Category item = Category.fromCursor(c);
				if (item != null) {
					liste.add(item);
				}
			}
		}
		c.close();

		return liste;
	}

	public List<Category> findActiveThemesByProduct(String productID) {
		ArrayList<Category> liste = new ArrayList<Category>();

		StringBuilder sb = new StringBuilder();

		// Product counterpart of findActiveThemesByFirm, with the same title and flag filters.
		sb.append("Select * from Themen where THEMEN.ID IN ");
		sb.append("(select THEMA_ID from PRODUKTE_THEMEN_REL where PRODUKT_ID = ?)");
		sb.append("  AND THEMEN.TITEL NOT LIKE '' AND THEMEN.TITEL NOT NULL AND (themen.flags & 16 != 16) ");

		sb.append("ORDER BY THEMEN.S_ORDER");

		Cursor c = query(sb.toString(),productID);

		if (c != null) {

			while (c.moveToNext()) {
				Category item = Category.fromCursor(c);
				if (item != null) {
					liste.add(item);
				}
			}
		}
		c.close();

		return liste;
	}

	public Category findThemeByPersistentId(String id) {
		// Only themes flagged as having firms, lectures or products qualify. The first such row is
		// returned, or null, and the cursor is closed on both paths.
		String sql = "Select * from THEMEN where THEMEN.PERSISTENTE_ID = ? "+
				"AND (THEMEN.HAT_FIRMEN = 1 OR HAT_VORTRAEGE = 1 OR HAT_PRODUKTE = 1)";
		Cursor cursor = query(sql,id);

		if(cursor.moveToFirst()) {
			Category theme = Category.fromCursor(cursor);
			cursor.close();

			return theme;
		} else {
			cursor.close();

			return null;
		}
	}

	public Category getCategory(String id) {
		// Single-id lookup through findThemesByIds; returns null when no theme has that id.
		List<Category> list = findThemesByIds(Collections.singletonList(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Category> findThemesByIds(List<String> ids) {
		ArrayList<Category> liste = new ArrayList<Category>();

		// SelectBuilder yields the SQL text and its argument array separately, and the args are
		// passed on as bind values for the IN list.
		SqlQuery query = new SelectBuilder().select().appendTerm("*").fromTable("themen").where().whereIn((String)null, "id", ids).orderByColumn((String)null,"S_ORDER").build();
		Cursor c = query(query.getSql(), query.getArgs());

		if (c != null) {

			while (c.moveToNext()) {
				Category item = Category.fromCursor(c);
				if (item != null) {
					liste.add(item);
				}
			}
		}
		c.close();

		return liste;
	}

	public Cursor findStandHalls() {
		StringBuilder sb = new StringBuilder();

		// Yields one row per hall, counting only stands that appear on some map and have bit 1 of
		// FLAGS clear (NULL counts as clear). _id comes from whichever stand SQLite picks in each
		// HALLE group. The cursor stays open for the caller.
		sb.append("select ");
		sb.append("ID as _id, HALLE from STAENDE where HALLE not null ");
		sb.append("AND (FLAGS IS NULL OR FLAGS&1 != 1) AND id IN ");
		sb.append("(select STAND_ID from STAENDE_KARTENELEMENTE_REL) ");
		sb.append("group by HALLE");

		return rawQuery(sb.toString());
	}

	public Cursor findStandsByHall(String halle) {
		StringBuilder sb = new StringBuilder();

		// Stands in exactly this hall that have at least one map element; LIMIT 1 lets EXISTS stop
		// at the first link row. The cursor is returned open.
		sb.append("SELECT name, id as _id FROM staende");

		sb.append(" where ");
		sb.append("HALLE = ? ");
		sb.append("AND (FLAGS IS NULL OR FLAGS&1 != 1) ");
		sb.append("AND EXISTS (SELECT stand_id from staende_kartenelemente_rel WHERE stand_id = staende.id LIMIT 1)");

		sb.append(" order by name");

		return query(sb.toString(),halle);
	}

	public Cursor findStandsByHallAndName(String halle, String name) {
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT name, id as _id FROM staende");
		sb.append(" where id IN (SELECT stand_id from staende_kartenelemente_rel)");
		sb.append(" AND HALLE = ? ");
		sb.append("AND (FLAGS IS NULL OR FLAGS&1 != 1) ");
		sb.append("AND name LIKE ?");
		sb.append(" order by name");

		// Prefix search: name "A1" becomes the pattern "A1%", which matches "A1" and "A12". A % or
		// _ in name also acts as a wildcard.
		return query(sb.toString(),halle,name+"%");
	}

	public String findStandId(String halle, String name) {
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT staende.id FROM staende, staende_kartenelemente_rel ");
		// Values are quoted with sqlEscapeString instead of bound. The hall matches as a
		// substring, so "3" also matches hall "13", while the name must match exactly. Only stands
		// with a map element count, and the ID of the first row is returned, or null.
		sb.append("WHERE staende.halle LIKE "+DatabaseUtils.sqlEscapeString("%" + halle + "%") + " ");
		sb.append("AND staende.name = " + DatabaseUtils.sqlEscapeString(name)+ " ");
		sb.append("AND staende.id = staende_kartenelemente_rel.stand_id");

		Cursor cursor = rawQuery(sb.toString());
		String id = null;

		if(cursor.moveToFirst()) {
			id = AppUtils.getColumnString(cursor,"ID");
		}

		cursor.close();

		return id;
	}

	public synchronized void close() {
		// Nulling the field makes the next query reopen the database through ensureOpen.
		if(sqlHelper != null) {
			sqlHelper.close();
			sqlHelper = null;
		}
	}


	private Person findPersonBy(String field,String value) {
		// field is pasted into the SQL as a column name and value is bound. An empty field or
		// value returns null without querying.
		if(TextUtils.isEmpty(field) || TextUtils.isEmpty(value)) {
			return null;
		}

		Person person = null;
		String sql = "SELECT * FROM personen WHERE "+field+" = ?";
		Cursor cursor = query(sql,value);

		if(cursor != null && cursor.moveToFirst()) {
			person = Person.fromCursor(cursor);
		}
		if(cursor != null) {
			cursor.close();
		}

		return person;
	}

	public Person findPerson(String personID) {
		return findPersonBy("ID",personID);
	}

	public List<Person> findPersonsByFirm(String firmID) {
		return findPersonsByRelation(firmID,"FIRMEN_PERSONEN_REL","FIRMA_ID");
	}

	public List<Person> findPersonsByLecture(String lectureId) {
		return findPersonsByRelation(lectureId,"vortraege_personen_rel","vortrag_id");
	}

	public List<Person> findPersonsByRelation(String itemId, String tableName, String itemName) {
		// An empty itemId returns null rather than an empty list.
		if(TextUtils.isEmpty(itemId)) {
			return null;
		}

		Cursor c;
		ArrayList<Person> liste = new ArrayList<Person>();
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ep.*, personen.anzeigename, rollen.s_order, anzeigetext_sg, anzeigetext_pl ");
		// tableName and itemName are pasted in as identifiers, while itemId is bound. Rows sort by
		// the role's s_order, then the link's s_order.
		sb.append("FROM ").append(tableName).append(" ep, personen, rollen ");
		sb.append("WHERE ep.PERSON_ID = personen.id ");
		sb.append("AND ep.").append(itemName).append(" = ").append("? ");
		sb.append("AND ep.ROLLE = rollen.rolle ");
		sb.append("ORDER BY rollen.s_order, ep.s_order");

		c = query(sb.toString(), itemId);

		if (c != null) {
			while (c.moveToNext()) {
				String personId = AppUtils.getColumnString(c,"PERSON_ID");
				// Issues a further query per row while the outer cursor is still open. Rows whose
				// person is missing are skipped.
				Person item = findPerson(personId);
				String role = AppUtils.getColumnString(c,"ROLLE");
				String speakerText = AppUtils.getColumnString(c,"anzeigetext_sg");
				String visitorText = AppUtils.getColumnString(c,"anzeigetext_pl");

				if (item != null) {
					if (!TextUtils.isEmpty(role)) {
						// Role "c" (any case) marks the person visited and "r" marks it selected.
						// The singular display text goes to note and the plural text to tag.
						if (role.equalsIgnoreCase("c")) {
							item.setVisited(true);
						} else if (role.equalsIgnoreCase("r")) {
							item.setSelected(true);
						}
					}

					item.setNote(speakerText);
					item.setTag(visitorText);

					liste.add(item);
				}
			}
			c.close();
		}

		return liste;
	}
	public FloorPlan findMap(String standsId) {
		// Map holding any map element linked to the stand; with several, the row SQLite returns
		// first is used.
		String sql = "select * from karten where id in (select karten_id from kartenelemente where kartenelemente.id in " +
				"(select kartenelement_id from staende_kartenelemente_rel where stand_id = ?))";
		Cursor cursor = query(sql, standsId);

		cursor.moveToFirst();
		FloorPlan map = FloorPlan.fromCursor(cursor);
		cursor.close();

		return map;
	}

	public MediaFile findResource(BaseEntity item) {
		// Gives a resource only when item is a Company2, Lecture or Product at runtime;
		// queryResource returns null for anything else.
		return queryResource(item,item.getId());
	}

	@Deprecated
	public MediaFile findResourceByOwner(ItemInfo themeItem) {
		// Returns non-null only if themeItem is also a Company2, Lecture or Product at runtime.
		return queryResource(themeItem,themeItem.getId());
	}

	protected MediaFile queryResource(Object item,String id) {
		Cursor c = null;
		MediaFile resource = null;
		StringBuilder sb = new StringBuilder();

		// Picks the link table from the runtime type of item.
		if (item instanceof Company2) {
			sb.append("SELECT ressource_id ");
			sb.append("FROM firmen_ressourcen_rel ");
			sb.append("WHERE firma_id = ?");

		} else if(item instanceof Lecture) {
			sb.append("SELECT ressource_id ");
			sb.append("FROM vortraege_ressourcen_rel ");
			sb.append("WHERE vortrag_id = ?");
		} else if(item instanceof Product) {
			sb.append("SELECT ressource_id ");
			sb.append("FROM produkte_ressourcen_rel ");
			sb.append("WHERE produkt_id = ?");
		} else {
			return null;
		}

		StringBuilder buf = new StringBuilder();
		buf.append("SELECT * FROM externe_ressourcen WHERE id = ");
		// The link subquery sits after "=", so SQLite compares only its first ressource_id.
		buf.append("(").append(sb.toString()).append(")");

		// Runs the query only when externe_ressourcen exists. Query exceptions are swallowed, so c
		// stays null and the result is null.
		if(INSTANCE.tableExists("externe_ressourcen")) {
			try {
				c = query(buf.toString(), id);
			} catch (Exception e) {
				// treated as no resource
			}
		}

		if(c != null && c.moveToFirst()) {
			// A resource is built only when exactly one row comes back.
			if(c.getCount() == 1) {
				resource = new MediaFile(c);
			}
		}

		if(c != null) {
			c.close();
		}

		return resource;
	}

	/**
	 * Liefert true, wenn die gewünschte Tabelle in der Datenbank vorhanden ist, ansonsten false
	 */
	public boolean tableExists(String table) {
		Cursor cursor = null;
		boolean isTableExists = false;

		try {
			String sql = "SELECT name FROM sqlite_master WHERE type ='table' AND name = ?";
			// The name is upper-cased before matching, and = on sqlite_master is case-sensitive,
			// so this finds tables whose stored name is upper case, e.g. EXTERNE_RESSOURCEN.
			// Errors are logged and give false.
			cursor = query(sql, table.toUpperCase());

			if(cursor.getCount() > 0){
				isTableExists = true;
			}
		} catch(Exception e) {
			AppLog.error(e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return isTableExists;
	}

	public Cursor findSocialLinks(String id,String type) {
		// Note the order of the binds: type goes to E_TYP and id to E_ID. The cursor is sorted by
		// S_TYP and left for the caller to close.
		String sql = "SELECT S_TYP, S_URL FROM SOCIAL WHERE E_TYP = ? AND E_ID = ?  ORDER BY S_TYP";

		return query(sql,type,id);
	}

	public PressInfo findPressInfo(String id) {
		// Returns null for an empty id or when no row matches.
		if(TextUtils.isEmpty(id)) {
			return null;
		}

		String sql = "SELECT * FROM PRESSEINFOS WHERE id = ?";
		Cursor cursor = query(sql,id);

		if(cursor.moveToFirst()) {
			PressInfo pressInfo = PressInfo.fromCursor(cursor);

			cursor.close();

			return pressInfo;
		}

		return null;
	}

	public Cursor findPressInfos(String firmID) {
		// All press infos of the firm; the caller closes the cursor.
		String sql = "SELECT * FROM PRESSEINFOS WHERE firma_id = ?";

		return query(sql, firmID);
	}

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original exception propagates as-is. The
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
