/*
 * Builds the SQL that loads exhibitor rows from FIRMEN and turns cursor rows into Exhibitor
 * entities for the repository base class. The three optional constructor filters pick one of three
 * query shapes in buildQuery, checked in order: explicit exhibitor ids, then stand ids, then
 * top-level exhibitors optionally limited to a map. columnsFor chooses the short or detailed
 * column list, and createEntity uses the matching field reader. When stand ids are set,
 * createEntity also reads the stand relation type that only the stand-id query selects.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import static de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper.qualify;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import lib.common.text.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExhibitorBaseQuery extends AbstractRepository {
  /**
   * buildColumns takes the flags and sort-order columns as arguments; here both are the plain
   * FIRMEN columns.
   */
  public static final String LIST_COLUMNS =
    buildColumns(qualify("FIRMEN", "FLAGS"),
      qualify("FIRMEN", "S_ORDER"));
  /**
   * Detail columns are the list columns followed by address, contact and profile fields, read by
   * readDetailFields.
   */
  public static final String DETAIL_COLUMNS = LIST_COLUMNS + ","
    + qualify("FIRMEN", "ADRESSE") + ","
    + qualify("FIRMEN", "STADT") + ","
    + qualify("FIRMEN", "LAND") + ","
    + qualify("FIRMEN", "FAX") + ","
    + qualify("FIRMEN", "INFO") + ","
    + qualify("FIRMEN", "PROFIL") + ","
    + qualify("FIRMEN", "TELEFON") + ","
    + qualify("FIRMEN", "MOBILTELEFON") + ","
    + qualify("FIRMEN", "PROFILURL") + ","
    + qualify("FIRMEN", "SPLASH_ID") + ","
    + qualify("FIRMEN", "WEB") + ","
    + qualify("FIRMEN", "PLZ") + ","
    + qualify("FIRMEN", "EMAIL");
  protected final String mapId;
  protected final String[] standIds;
  protected final String[] exhibitorIds;

  public static String buildColumns(String flagsColumn, String orderColumn) {
    return qualify("FIRMEN", "ID") + ","
      + qualify("FIRMEN", "LISTENICON") + ","
      + qualify("FIRMEN", "LOGO") + ","
      + qualify("FIRMEN", "NAME") + ","
      + qualify("FIRMEN", "PARENT_ID") + ","
      + qualify("FIRMEN", "STAND") + ","
      + qualify("FIRMEN", "HALLE") + ","
      + flagsColumn + ","
      + qualify("FIRMEN", "LAND") + ","
      + qualify("FIRMEN", "SEGMENTE") + ","
      + orderColumn + ","
      + qualify("FIRMEN", "HAUPTAUSSTELLER_ID");
  }

  public ExhibitorBaseQuery(String mapId, String[] standIds, String[] exhibitorIds) {
    this.mapId = mapId;
    this.standIds = standIds;
    this.exhibitorIds = exhibitorIds;
  }

  public ExhibitorBaseQuery() {
    this(null, null, null);
  }

  public boolean hasExhibitorIds() {
    return exhibitorIds != null && exhibitorIds.length > 0;
  }

  public boolean hasStandIds() {
    return standIds != null && standIds.length > 0;
  }

  /**
   * Appends, without enclosing parentheses, a subquery of exhibitor ids that have a stand on a map
   * element of mapId. It works inward from the map's elements, to their stands, to the exhibitors
   * on those stands. The closing "))" ends the two inner subqueries; the caller opens and closes
   * the outer one.
   */
  protected SelectBuilder appendStandFilter(SelectBuilder builder) {
    return builder.appendTerm("select")
      .appendTerm(qualify("FIRMEN_STAENDE_REL", "FIRMA_ID"))
      .appendTerm("from").appendTerm("FIRMEN_STAENDE_REL")
      .appendTerm("where")
      .appendTerm(qualify("FIRMEN_STAENDE_REL", "STAND_ID"))
      .appendTerm("in").appendTerm("(")
      .appendTerm("select")
      .appendTerm(qualify("STAENDE_KARTENELEMENTE_REL", "STAND_ID"))
      .appendTerm("from").appendTerm("STAENDE_KARTENELEMENTE_REL")
      .appendTerm("where")
      .appendTerm(qualify("STAENDE_KARTENELEMENTE_REL", "KARTENELEMENT_ID"))
      .appendTerm("in").appendTerm("(")
      .appendTerm("select").appendTerm(qualify("KARTENELEMENTE", "ID"))
      .appendTerm("from").appendTerm("KARTENELEMENTE").appendTerm("where")
      .appendTerm(qualify("KARTENELEMENTE", "KARTEN_ID"))
      .appendTerm("=").appendParam(mapId)
      .appendTerm("))");
  }
  
  /**
   * Appends a subquery of exhibitor ids related to any of standIds. Arrays.asList needs a non-null
   * array, so this is called only after hasStandIds is true.
   */
  protected SelectBuilder appendStandJoin(SelectBuilder builder){
    return builder.select().column("FIRMEN_STAENDE_REL","FIRMA_ID")
            .fromTable("FIRMEN_STAENDE_REL")
            .where().whereIn("FIRMEN_STAENDE_REL", "STAND_ID", Arrays.asList(standIds));
  }

  protected String columnsFor(LoadMode mode) {
    return mode == LoadMode.LIST?
      LIST_COLUMNS: DETAIL_COLUMNS;
  }

  @Override
  protected SqlQuery buildQueryFor(LoadMode mode, String id) {
    return new SelectBuilder("select")
      .appendTerm(columnsFor(mode))
      .appendTerm("from")
      .appendTerm("FIRMEN")
      .appendTerm("where")
      .appendTerm(qualify("FIRMEN", "ID"))
      .appendTerm("=").appendParam(id)
      .build();
  }
  
  /**
   * Loads by an id list with list columns and no ordering, so rows come back in whatever order the
   * database returns them.
   */
  protected SqlQuery buildLoadQuery(List<String> ids){
    return new SelectBuilder("select")
      .appendTerm(columnsFor(LoadMode.LIST))
      .appendTerm("from").appendTerm("FIRMEN")
      .appendTerm("where").whereIn("FIRMEN", "ID", ids)
            .build();
  }
  
  /**
   * Runs the query on the shared database and reads each row as a list-mode Exhibitor. A null
   * cursor yields an empty list, and the cursor is closed after the last row.
   */
  public List<Exhibitor> loadExhibitors(List<String> ids) {
    SqlQuery query = buildLoadQuery(ids);
    Cursor c = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
    ArrayList<Exhibitor> entities = new ArrayList<>();
    if (c != null) {
      while (c.moveToNext()) {
        entities.add((Exhibitor)createEntity(LoadMode.LIST, c));
      }
      c.close();
    }
    return entities;
  }

  @Override
  protected SqlQuery buildQuery(LoadMode mode) {
    // Explicit exhibitor ids take priority over stand ids and the map id; the results are sorted
    // by S_ORDER.
    if (hasExhibitorIds()) {
      return new SelectBuilder("select")
        .appendTerm(columnsFor(mode))
        .fromTable("FIRMEN")
        .where()
        .whereIn("FIRMEN", "ID", Arrays.asList(exhibitorIds))
        .appendTerm("order by")
        .raw(qualify("FIRMEN", "S_ORDER"))
        .build();
    } else if (hasStandIds()) {
      // Stand case: it also selects the relation type TYP and joins each top-level exhibitor
      // (PARENT_ID -1) to its relation rows for the given stands. An exhibitor on two of those
      // stands therefore appears once per matching relation row.
      SelectBuilder builder = new SelectBuilder("select")
        .appendTerm(columnsFor(mode)).append(",")
        .column("FIRMEN_STAENDE_REL", "TYP")
        .fromTables(new String[]{"FIRMEN", "FIRMEN_STAENDE_REL"})
        .where()
        .whereEquals("FIRMEN", "PARENT_ID", "-1").and()
        .column("FIRMEN", "ID").in().appendTerm("(");
      appendStandJoin(builder)
        .appendTerm(")").and().column("FIRMEN", "ID").appendTerm("=")
        .column("FIRMEN_STAENDE_REL", "FIRMA_ID").and()
        .column("FIRMEN_STAENDE_REL", "STAND_ID").in().appendTerm("(")
        .appendParams(Arrays.asList(standIds)).appendTerm(")");
      // Sorting by TYP first groups rows by relation type, then by S_ORDER within each group.
      return builder.appendTerm("order by")
        .column("FIRMEN_STAENDE_REL", "TYP").append(",")
        .column("FIRMEN", "S_ORDER")
        .build();
    } else {
      // Default case: the parenthesis opened before the PARENT_ID test is closed in either branch
      // below.
      SelectBuilder builder =
        new SelectBuilder("select")
        .appendTerm(columnsFor(mode))
        .appendTerm("from").appendTerm("FIRMEN")
        .appendTerm("where")
        .appendTerm("(").whereEquals("FIRMEN", "PARENT_ID", "-1");
      // mit Karte: nur Aussteller, die über mindestens einen Stand auf dieser Karte verfügen
      if (!Strings.isEmpty(mapId)) {
        builder.appendTerm(")")
          .appendTerm("and").appendTerm(qualify("FIRMEN", "ID"))
          .appendTerm("in").appendTerm("(");
        appendStandFilter(builder).appendTerm(")");
      } else
        builder.or().whereBitAnd("FIRMEN", "FLAGS",
          2).appendTerm(")");
      return builder.appendTerm("order by")
        .raw(qualify("FIRMEN", "S_ORDER"))
        .build();
    }
  }

  /**
   * Delegates to the base class for the distinct values of one FIRMEN column.
   */
  public final ArrayList<String> tableColumns(String fieldName) {
    return findDistinctValues(fieldName, "FIRMEN");
  }

  @Override
  protected Entity createEntity(LoadMode mode, Cursor cursor) {
    Exhibitor exhibitor = mode == LoadMode.LIST ?
      new Exhibitor().readListFields(cursor) :
      new Exhibitor().readDetailFields(cursor);
    // TYP is selected only by the stand-id query, hence the guard. A relation type of HA, or no
    // type on an exhibitor already marked as main exhibitor, adds flag 4. It also prefixes the
    // sort order with a space, which in plain string ordering sorts ahead of letters and digits.
    if (hasStandIds()) {
      String type = SqlHelper.getString(cursor, "TYP", (String)null);
      if ("HA".equals(type) || (type == null && exhibitor.isMainExhibitor())) {
        exhibitor.addFlags(4);
        exhibitor.setSortOrder(" " + exhibitor.getTitle());
      }
    }
    return exhibitor;
  }

  @Override
  public Class getEntityClass() {
    return Exhibitor.class;
  }
}
