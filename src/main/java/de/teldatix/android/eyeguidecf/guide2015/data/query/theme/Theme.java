/*
 * Holds one THEMEN row. load(Cursor) fills every field from the column of the same name, falling
 * back to "" for text, 0 for FLAGS and false for the HAT_* booleans. It returns the same instance,
 * so callers write new Theme().load(cursor). The HAT_* columns become plain booleans, while FLAGS
 * stays a bit set tested through hasFlag. getTitle returns the S_ORDER value, and the TITEL text
 * is reached through getLabel, getName and getName9.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.theme;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

/**
 * Model for the THEMEN table
 */
public final class Theme extends Favouritable implements Labelled, Titled {

    String bannerId = "";
    String bannerUrl = "";
    /**
     * Bit set read from FLAGS; hasFlag and isFavouritable test bits in it.
     */
    Integer themeFlags = 0;
    boolean hasVortraege = false;
    boolean hasFirmen = false;
    boolean hasProdukte = false;
    boolean hasFahrzeuge = false;
    boolean hasJobs = false;
    String parentIdValue = "";
    String title = "";
    String logo = "";
    String tourId = "";
    String sortOrder = "";
    String rootId = "";
    private String filterId = "";
    private String splashId = "";

    public String getFilterId() {
        return filterId;
    }

    @Override
    public String getLabel() {
        return title;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getSplashId() {
        return splashId;
    }

    /**
     * Returns true if any bit of flag is set, for example themeFlags = 6 and flag = 4 gives true.
     */
    public boolean hasFlag(int flag) {
        // With flag 3 and themeFlags 8 the AND gives 0, so the result is false, and a zero
        // themeFlags is false for any flag.
        return themeFlags != 0 && (flag & themeFlags) != 0;
    }

    public boolean hasVortraegeFlag() {
        return hasVortraege;
    }

    public boolean hasFirmenFlag() {
        return hasFirmen;
    }

    public boolean hasProduktFlag() {
        return hasProdukte;
    }

    public boolean hasFahrzeugeFlag() {
        return hasFahrzeuge;
    }

    public boolean hasJobsFlag() {
        return hasJobs;
    }

    public String getParentId() {
        return parentIdValue;
    }

    public String getName9() {
        return title;
    }

    public boolean hasRootTheme() {
        // Both "" and "-1" mean no root; any other value counts, including the theme's own ID,
        // which resolveParent then treats as already being the root.
        return !TextUtils.isEmpty(rootId) && !"-1".equals(rootId);
    }

    public String getRootId() {
        return rootId;
    }

    @Override
    public String getTitle() {
        return sortOrder;
    }

    @Override
    public String getName() {
        return getName9();
    }

    @Override
    public Entity copy() {
        return null;
    }

    public String getLogo() {
        return logo;
    }

    public Theme load(Cursor cursor) {
        // id is an inherited field, not declared in this class.
        id = SqlHelper.getString(cursor, "ID", "");
        bannerId = SqlHelper.getString(cursor, "BANNER_ID", "");
        bannerUrl = SqlHelper.getString(cursor, "BANNER_URL", "");
        themeFlags = SqlHelper.getInteger(cursor, "FLAGS", 0);
        hasVortraege = SqlHelper.getBoolean(cursor, "HAT_VORTRAEGE", false);
        hasFirmen = SqlHelper.getBoolean(cursor, "HAT_FIRMEN", false);
        hasProdukte = SqlHelper.getBoolean(cursor, "HAT_PRODUKTE", false);
        hasFahrzeuge = SqlHelper.getBoolean(cursor, "HAT_FAHRZEUGE", false);
        hasJobs = SqlHelper.getBoolean(cursor, "HAT_JOBS", false);
        parentIdValue = SqlHelper.getString(cursor, "PARENT_ID", "");
        title = SqlHelper.getString(cursor, "TITEL", "");
        logo = SqlHelper.getString(cursor, "LOGO", "");
        tourId = SqlHelper.getString(cursor, "TOUR_ID", "");
        sortOrder = SqlHelper.getString(cursor, "S_ORDER", "");
        filterId = SqlHelper.getString(cursor, "FILTER_ID", "");
        rootId = SqlHelper.getString(cursor, "ROOT_ID", "");
        splashId = SqlHelper.getString(cursor, "SPLASH_ID", "");
        return this;
    }

    @Override
    public Class getEntityClass() {
        return Theme.class;
    }

    @Override
    public boolean isFavouritable() {
        // For example, FLAGS 260 has bit 256 set and is not favouritable, while FLAGS 4 is.
        return !hasFlag(256);
    }
}
