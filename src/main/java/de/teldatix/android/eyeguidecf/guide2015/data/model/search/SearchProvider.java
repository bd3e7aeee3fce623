/*
 * Runs a free-text search over one of eleven entity types, chosen when the provider is built. The
 * search text is split into words. Each builder ANDs one group per word, in which the word may
 * match any of that table's text columns. Most builders also OR in IDs from the
 * NotesTable.appendTextSearch subquery. buildQuery and createEntity dispatch on the stored class.
 * Exhibitors are a special case: findAll runs a narrow query and then a wide one, and merges the
 * two by ID.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.model.search;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.brand.BrandQueryLoader;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobQueries;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.LectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.license.LicenseSqlBuilder;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.person.PersonByRoleLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfoBaseLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductQueryBase;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleTableQuery;

import java.util.ArrayList;

public class SearchProvider extends AbstractRepository {
    /**
     * One of the eleven supported classes. Every query builder and row reader below is chosen by
     * comparing against it.
     */
    final Class entityClass;
    /**
     * Search terms with no leading, trailing or repeated spaces. The array always has at least one
     * element: an empty or all-space search text leaves the single word "", whose LIKE pattern is
     * then just %%.
     */
    final String [] words;

    /**
     * Any class outside the list raises a RuntimeException. A null class fails with a
     * NullPointerException when the message calls toString, and a null searchText fails on trim.
     */
    public SearchProvider(Class entityClass, String searchText) {
        if (Exhibitor.class.equals(entityClass)
                || Lecture.class.equals(entityClass)
                || Theme.class.equals(entityClass)
                || Product.class.equals(entityClass)
                || Vehicle.class.equals(entityClass)
                || Brand.class.equals(entityClass)
                || Entry.class.equals(entityClass)
                || Person.class.equals(entityClass)
                || PressInfo.class.equals(entityClass)
                || Job.class.equals(entityClass)
                || License.class.equals(entityClass)) {
            this.entityClass = entityClass;
        } else {
            throw new RuntimeException("Unsupported entity type " + entityClass.toString());
        }

        // Only runs of spaces are collapsed. For example, "  red   car " becomes "red car" and
        // then splits into [red, car].
        searchText = searchText.trim().replaceAll(" +", " ");
        this.words = searchText.split(" ");
    }

    /**
     * Appends one parenthesised OR group per word across all the columns and joins the groups with
     * AND. So each word must occur in some column, not necessarily all in the same one. With words
     * [red, car] and columns [NAME, INFO] it appends (NAME like %red% or INFO like %red%) and
     * (NAME like %car% or INFO like %car%). It adds no outer parentheses, so callers wrap it
     * before mixing it with OR. It returns the builder it was given.
     */
    SelectBuilder appendWordFilter(SelectBuilder stm, String tableName, String [] columns) {
        for (int i = 0; i < words.length; i++) {
            stm.appendTerm("(");
            for (int j = 0; j < columns.length; j++) {
                stm.whereLike(tableName, columns[j], "%" + words[i] + "%");
                if (j < columns.length - 1) {
                    stm.or();
                }
            }
            stm.appendTerm(")");
            if (i < words.length - 1) {
                stm.and();
            }
        }
        return stm;
    }

    /**
     * Narrow exhibitor query, in which words are matched against NAME only.
     */
    SqlQuery buildListQuery() {
        return buildQuery(true);
    }

    /**
     * Wide exhibitor query, in which words are matched against seven text columns plus the
     * optional INFO branch. Despite the name, it returns rows, not a count.
     */
    SqlQuery buildCountQuery() {
        return buildQuery(false);
    }

    /**
     * Builds ((top-level test) and word filter [or PARENT_ID <> -1 and INFO word filter]) or ID in
     * (note subquery). The top-level test accepts rows whose PARENT_ID is -1 or null, or whose
     * FLAGS has bit value 2 set. Because SQL binds AND before OR, the optional branch is a
     * separate alternative that lets rows with another PARENT_ID match on INFO alone.
     */
    SqlQuery buildQuery(boolean listMode) {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(ExhibitorBaseQuery.LIST_COLUMNS).fromTable("FIRMEN").where();
        // Opens two parentheses. The inner one closes after the three PARENT_ID/FLAGS
        // alternatives; the outer one stays open until after the word filter and the optional
        // branch.
        stm.appendTerm("((").whereEquals("FIRMEN", "PARENT_ID", "-1").or().whereIs("FIRMEN", "PARENT_ID", "null").or()
                .whereBitAnd("FIRMEN", "FLAGS", 2).appendTerm(")").and();
        if (listMode) {
            appendWordFilter(stm, "FIRMEN", new String [] { "NAME" });
        } else {
            appendWordFilter(stm, "FIRMEN", new String [] { "NAME", "S_ORDER", "STADT", "INFO", "PROFIL", "LAND", "SUCHWORTLISTE" });
        }
        // Added only to the wide query, and only when the merchandise-info setting is on. It sits
        // inside the outer parenthesis, so the note alternative stays separate.
        if (!listMode) {
            if (AppSettings.isMerchandiseInfoSearchEnabled()) {
                stm.or().whereNotEquals("FIRMEN", "PARENT_ID", "-1").and();
                appendWordFilter(stm, "FIRMEN", new String[] { "INFO" });
            }
        }
        // Closes the outer group. Rows whose ID comes from the note subquery are ORed in, so they
        // need neither the top-level test nor the word filter.
        stm.appendTerm(")").or().appendTerm(SqlHelper.qualify("FIRMEN", "ID")).in().appendTerm("(");
        FavouriteDatabase.NotesTable.appendTextSearch(stm, Exhibitor.class, words).appendTerm(")");
        return stm.build();
    }

    /**
     * Themes whose S_ORDER or TITEL match the words, that have a non-zero HAT_FIRMEN, HAT_PRODUKTE
     * or HAT_VORTRAEGE, and whose FLAGS has bit value 4 clear. The whole condition sits in one
     * parenthesis, and this query adds no note subquery and no ordering.
     */
    SqlQuery buildThemesQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(ThemeQuery.columns).fromTable("THEMEN").where().appendTerm("(");
        appendWordFilter(stm, "THEMEN", new String[] { "S_ORDER", "TITEL" });
        stm.and().appendTerm("(")
                .appendTerm(SqlHelper.qualify("THEMEN", "HAT_FIRMEN")).or()
                .appendTerm(SqlHelper.qualify("THEMEN", "HAT_PRODUKTE")).or()
                .appendTerm(SqlHelper.qualify("THEMEN", "HAT_VORTRAEGE")).appendTerm(")").and()
                .not()
                .whereBitAnd("THEMEN", "FLAGS", 4).appendTerm(")");
        return stm.build();
    }

    /**
     * Talks matching the words on six text columns, or whose ID the note subquery returns, ordered
     * by BEGINN and then TITEL.
     */
    SqlQuery buildTalksQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(LectureQuery.lectureColumns).fromTable("VORTRAEGE").where().appendTerm("(");
        appendWordFilter(stm, "VORTRAEGE", new String[] {
                "TITEL", "UNTERTITEL", "INFO", "ORT", "INFO_LANG", "SPONSOR" }).appendTerm(")").or()
                .appendTerm(SqlHelper.qualify("VORTRAEGE", "ID")).in().appendTerm("(");
        FavouriteDatabase.NotesTable.appendTextSearch(stm, Lecture.class, words).appendTerm(")");
        stm.orderByColumns("VORTRAEGE", new String[] {"BEGINN", "TITEL" });
        return stm.build();
    }

    /**
     * Same shape as the talk query, applied to PRODUKTE: a word filter on its text columns, or a
     * note match, ordered by S_ORDER.
     */
    SqlQuery buildProductsQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(ProductQueryBase.detailColumns("PRODUKTE")).fromTable("PRODUKTE").where().appendTerm("(");
        appendWordFilter(stm, "PRODUKTE", new String[] {"INFO", "UNTERTITEL", "INFO", "TITEL" }).appendTerm(")").or()
                .appendTerm(SqlHelper.qualify("PRODUKTE", "ID")).in()
                .appendTerm("(");
        FavouriteDatabase.NotesTable.appendTextSearch(stm, Product.class, words).appendTerm(")");
        stm.orderByColumn("PRODUKTE", "S_ORDER");
        return stm.build();
    }

    /**
     * Same shape for FAHRZEUGE: a word filter, or a note match, ordered by S_ORDER.
     */
    SqlQuery buildVehiclesQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(VehicleTableQuery.detailColumns("FAHRZEUGE")).fromTable("FAHRZEUGE").where().appendTerm("(");
        appendWordFilter(stm, "FAHRZEUGE", new String[] {"INFO", "UNTERTITEL", "INFO", "TITEL" }).appendTerm(")").or()
                .appendTerm(SqlHelper.qualify("FAHRZEUGE", "ID")).in()
                .appendTerm("(");
        FavouriteDatabase.NotesTable.appendTextSearch(stm, Vehicle.class, words).appendTerm(")");
        stm.orderByColumn("FAHRZEUGE", "S_ORDER");
        return stm.build();
    }

    /**
     * Brands matching the words on six columns, including FIRMA and S_ORDER, or found by the note
     * subquery, ordered by S_ORDER.
     */
    SqlQuery buildBrandsQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(BrandQueryLoader.listColumns).fromTable("MARKEN").where().appendTerm("(");
        appendWordFilter(stm, "MARKEN", new String[] {"NAME", "LAND", "STADT", "FIRMA", "INFO", "S_ORDER" }).appendTerm(")").or()
                .appendTerm(SqlHelper.qualify("MARKEN", "ID")).in()
                .appendTerm("(");
        FavouriteDatabase.NotesTable.appendTextSearch(stm, Brand.class, words).appendTerm(")");
        stm.orderByColumn("MARKEN", "S_ORDER");
        return stm.build();
    }

    /**
     * Searches through the word index instead of page text. For each word, the page ID must be
     * linked in HTMLPAGES_WORDLIST_REL to some WORDLIST row whose WORD contains that word. With
     * [red, car], a page needs a linked entry containing red and one containing car, which may be
     * two different entries. No note subquery or ordering is added.
     */
    SqlQuery buildHtmlPagesQuery() {
        SelectBuilder stm = new SelectBuilder()
                .selectColumn("*")
                .fromTable("HTMLPAGES")
                .where();

        for (int i = 0; i < words.length; i++) {
            stm.appendTerm(SqlHelper.qualify("HTMLPAGES", Entry.Columns.idColumn)).in().appendTerm("(")
                    .select().appendTerm(SqlHelper.qualify("HTMLPAGES_WORDLIST_REL", "HTMLPAGE_ID"))
                    .fromTable("HTMLPAGES_WORDLIST_REL")
                    .where().appendTerm(SqlHelper.qualify("HTMLPAGES_WORDLIST_REL", "WORDLIST_ID")).in()
                        .appendTerm("(")
                        .select().appendTerm(SqlHelper.qualify("WORDLIST", "ID")).fromTable("WORDLIST").where().whereLike("WORDLIST", "WORD", "%" + words[i] + "%")
                            .appendTerm("))");
            // Each per-word condition has already closed both nested subqueries with "))", so AND
            // is added only between words and never after the last.
            if (i < words.length - 1) {
                stm.and();
            }
        }
        return stm.build();
    }

    /**
     * Persons matching the words on ANZEIGENAME, FIRMA or INFO, ordered by ANZEIGENAME, with no
     * note subquery.
     */
    SqlQuery buildPersonsQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(PersonByRoleLoader.PERSON_LIST_COLUMNS).fromTable("PERSONEN").where().appendTerm("(");
        appendWordFilter(stm, "PERSONEN", new String[] {"ANZEIGENAME", "FIRMA", "INFO" }).appendTerm(")")
                .orderByColumn("PERSONEN", "ANZEIGENAME");
        return stm.build();
    }

    /**
     * Press items matching the words on four text columns, or found by the note subquery, ordered
     * by TITEL and then DATUMZEIT.
     */
    SqlQuery buildPressQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(PressInfoBaseLoader.LIST_COLUMNS).fromTable("PRESSEINFOS").where().appendTerm("(");
        appendWordFilter(stm, "PRESSEINFOS", new String[] {"TITEL", "UNTERTITEL", "INFO", "BILDER_TEXTE" }).appendTerm(")").or()
                .appendTerm(SqlHelper.qualify("PRESSEINFOS", "ID")).in().appendTerm("(");
        FavouriteDatabase.NotesTable.appendTextSearch(stm, PressInfo.class, words).appendTerm(")");
        stm.orderByColumns("PRESSEINFOS", new String[] {"TITEL", "DATUMZEIT" });
        return stm.build();
    }

    /**
     * Jobs matching the words on TITEL, ORT or INFO, ordered by S_ORDER, with no note subquery.
     */
    SqlQuery buildJobsQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(JobQueries.LIST_COLUMNS).fromTable("JOBS").where().appendTerm("(");
        appendWordFilter(stm, "JOBS", new String[] {"TITEL", "ORT", "INFO" }).appendTerm(")")
                .orderByColumn("JOBS", "S_ORDER");
        return stm.build();
    }

    /**
     * Licenses matching the words on NAME or INFO, ordered by S_ORDER, with no note subquery.
     */
    SqlQuery buildLicensesQuery() {
        SelectBuilder stm = new SelectBuilder();
        stm.selectColumn(LicenseSqlBuilder.COLUMNS).fromTable("LIZENZEN").where().appendTerm("(");
        appendWordFilter(stm, "LIZENZEN", new String[] {"NAME", "INFO" }).appendTerm(")")
                .orderByColumn("LIZENZEN", "S_ORDER");
        return stm.build();
    }

    /**
     * Uses each class's own cursor reader and ignores mode. The constructor admits only the eleven
     * classes handled here, so the final null is not reached.
     */
    @Override
    protected Entity createEntity(LoadMode mode, Cursor cursor) {
        if (Exhibitor.class.equals(entityClass)) {
            return new Exhibitor().readListFields(cursor);
        } else if (Theme.class.equals(entityClass)) {
            return new Theme().load(cursor);
        } else if (Lecture.class.equals(entityClass)) {
            return new Lecture().fromCursor(cursor);
        } else if (Product.class.equals(entityClass)) {
            return new Product().loadListCursor(cursor);
        } else if (Vehicle.class.equals(entityClass)) {
            return new Vehicle().loadListCursor(cursor);
        } else if (Brand.class.equals(entityClass)) {
            return new Brand().readListFields(cursor);
        } else if (Entry.class.equals(entityClass)) {
            return new Entry().load(cursor);
        } else if (Person.class.equals(entityClass)) {
            return new Person().readBasic(cursor);
        } else if (PressInfo.class.equals(entityClass)) {
            return new PressInfo().readBasic(cursor);
        } else if (Job.class.equals(entityClass)) {
            return new Job().load(cursor);
        } else if (License.class.equals(entityClass)) {
            return new License().loadFromCursor(cursor);
        }
        return null;
    }

    /**
     * Lookup of a single entity by id is not offered; any such request raises
     * UnsupportedOperationException.
     */
    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        throw new UnsupportedOperationException("This provider does not supports single entities.");
    }

    /**
     * Ignores mode. For exhibitors it returns the wide query, while findAll below runs both
     * exhibitor queries itself.
     */
    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        if (Exhibitor.class.equals(entityClass)) {
            return buildCountQuery();
        } else if (Theme.class.equals(entityClass)) {
            return buildThemesQuery();
        } else if (Lecture.class.equals(entityClass)) {
            return buildTalksQuery();
        } else if (Product.class.equals(entityClass)) {
            return buildProductsQuery();
        } else if (Vehicle.class.equals(entityClass)) {
            return buildVehiclesQuery();
        } else if (Brand.class.equals(entityClass)) {
            return buildBrandsQuery();
        } else if (Entry.class.equals(entityClass)) {
            return buildHtmlPagesQuery();
        } else if (Person.class.equals(entityClass)) {
            return buildPersonsQuery();
        } else if (PressInfo.class.equals(entityClass)) {
            return buildPressQuery();
        } else if (Job.class.equals(entityClass)) {
            return buildJobsQuery();
        } else if (License.class.equals(entityClass)) {
            return buildLicensesQuery();
        }
        return null;
    }

    @Override
    public Class getEntityClass() {
        return entityClass;
    }

    /**
     * Exhibitors are loaded in two passes and merged by ID; every other class is handed to
     * AbstractRepository.findAll.
     */
    @Override
    public ArrayList<Entity> findAll(LoadMode mode) {
        if (Exhibitor.class.equals(entityClass)) {
            // name matches first, then the remaining matches that are not already listed
            SqlQuery query = buildListQuery();

            // A null cursor skips its pass, and the list keeps whatever the other pass found.
            Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
            ArrayList<Entity> entries = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Entity entity = createEntity(mode, cursor);
                    Exhibitor exhibitor = (Exhibitor) entity;
                    // The cast holds because createEntity builds an Exhibitor for this class. Each
                    // first-pass row gets a sort order of a space followed by its title; a leading
                    // space compares lower than letters and digits in string ordering.
                    exhibitor.setSortOrder(" " + exhibitor.getTitle());
                    entries.add(entity);
                }
                cursor.close();
            }
            // Captured before the second pass, so the duplicate check below scans only first-pass
            // entries, never rows added in the second pass.
            int size = entries.size();

            // Every first-pass row also satisfies this wide query. NAME is among its columns and
            // the note subquery is the same, so the ID check is what keeps those rows from
            // appearing twice.
            query = buildCountQuery();
            cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Entity entity2 = createEntity(mode, cursor);
                    boolean found = false;
                    for (int i = 0; i < size; i++) {
                        Entity entity1 = entries.get(i);
                        if (entity1.getId().equals(entity2.getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        entries.add(entity2);
                    }
                }
                cursor.close();
            }
            return entries;
        } else {
            return super.findAll(mode);
        }
    }
}
