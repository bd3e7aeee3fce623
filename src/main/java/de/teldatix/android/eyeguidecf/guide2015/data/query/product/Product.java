/*
 * Holds one row of the PRODUKTE table and decides which of its fields a user may see. Queries in
 * this package fill it through loadListCursor or loadDetailCursor, whose columns match
 * ProductQueryBase's list and detail sets. Most getters go through isAccessible, which combines
 * FLAGS bits with app settings and a preference and caches the result, so title, subtitle, images
 * and logo switch together between full and restricted values.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.query.product;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

/**
 * Speichert ein Produkt.
 */
public class Product extends MultiValueEntity implements Labelled, Titled {

    public static final String PRODUCT_TABLE = "PRODUKTE";

    public static final String cCompanyId = "FIRMA_ID",
            cImageTexts = "BILDER_TEXTE",
            cImages = "BILDER",
            cInfo = "INFO",
            cLogo = "LOGO",
            cName = "HALLE",
            cScanId = "SCAN_ID",
            cSort = "S_ORDER",
            cSplashId = "SPLASH_ID",
            cSubtitle = "UNTERTITEL",
            cTitle = "TITEL",
            cValue = "STAND",
            cWeb = "WEB",
            cFlags = "FLAGS";

    /**
     * Empty-string defaults keep getters such as getTitle, which calls toUpperCase on subtitle,
     * from failing before a cursor is loaded.
     */
    private String companyId = "",
            imageTexts = "",
            images = "",
            info = "",
            logo = "",
            scanId = "",
            splashId = "",
            subtitle = "",
            title = "",
            web = "";
    protected String sortOrder = "";
    private String label;

    /**
     * Null until isAccessible first runs; the loaders do not reset it, so a cursor should be
     * loaded before access is first asked.
     */
    private Boolean accessCache;
    private Integer flags = 0;

    /**
     * The cached access answer and label are not copied, so the copy computes both again on first
     * use.
     */
    protected Product(Product other) {
        super(other);
        companyId = other.companyId;
        imageTexts = other.imageTexts;
        images = other.images;
        info = other.info;
        logo = other.logo;
        scanId = other.scanId;
        sortOrder = other.sortOrder;
        splashId = other.splashId;
        subtitle = other.subtitle;
        title = other.title;
        web = other.web;
        flags = other.flags;
    }

    public Product() {
        accessCache = null;
    }

    /**
     * True when flags shares any bit with f: flags 3 and f 2 give 3 & 2 = 2, so true, while f 4
     * gives 0, so false; a flags value of 0 is always false.
     */
    public boolean hasFlag(int f) {
        return flags != 0 && (f & flags) != 0;
    }

    /**
     * Determine if the user is cleared to examine this object, and can thus
     * receive the full information.
     *
     * @return true if the user is cleared to access this object, else false.
     */
    public boolean isAccessible() {
        // Computed only on the first call, so later changes to settings or the clearance
        // preference do not affect this instance. Access is granted when bit 1 is clear, bit 2 is
        // set, innovations are unlocked, all halls or this product's hall (names, read from HALLE)
        // are cleared, or the per-id preference is true.
        if (accessCache == null) {
            accessCache = !hasFlag(1)
                    || hasFlag(2)
                    || AppSettings.isInnovationsUnlocked()
                    || AppSettings.isHallCleared("*")
                    || AppSettings.isHallCleared(names)
                    || EyeGuideCFApp.getInstance().getBooleanPref("clearance_" + id, false);
        }
        return accessCache;
    }

    @Override
    public Entity copy() {
        return new Product(this);
    }

    @Override
    public String getTitle() {
        // Accessible products return the sort value, restricted ones their subtitle in upper case.
        return isAccessible() ? sortOrder : subtitle.toUpperCase();
    }

    @Override
    public String getLabel() {
        // Built once from the visible title, display name and visible subtitle on separate lines;
        // an empty result is built again on the next call.
        if (TextUtils.isEmpty(label)){
            label = joinWithNewline(getVisibleTitle(), getDisplayName());
            label = joinWithNewline(label, getVisibleSubtitle());
        }
        return label;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getImages() {
        return isAccessible() ? images : null;
    }

    public String getLogo() {
        // Restricted products report a fixed file name instead of their own logo.
        return isAccessible() ? logo : "ig.png";
    }

    public String getVisibleSubtitle() {
        return isAccessible() ? subtitle : null;
    }

    public String getVisibleTitle() {
        // Restricted products show the subtitle in place of the title, which getName also returns.
        return isAccessible() ? title : subtitle;
    }

    @Override
    public String getName() {
        return this.getVisibleTitle();
    }

    /**
     * Reads the list column set; names comes from HALLE, keys from STAND, and FLAGS defaults to 0,
     * which makes hasFlag false for every bit.
     */
    public Product loadListCursor(Cursor cursor) {
        id = SqlHelper.getString(cursor, "ID", "");
        logo = SqlHelper.getString(cursor, Product.cLogo, "");
        images = SqlHelper.getString(cursor, Product.cImages, "");
        sortOrder = SqlHelper.getString(cursor, Product.cSort, "");
        title = SqlHelper.getString(cursor, Product.cTitle, "");
        subtitle = SqlHelper.getString(cursor, Product.cSubtitle, "");
        names = SqlHelper.getString(cursor, Product.cName, "");
        keys = SqlHelper.getString(cursor, Product.cValue, "");
        flags = SqlHelper.getInteger(cursor, Product.cFlags, 0);
        return this;
    }

    public Product loadDetailCursor(Cursor cursor) {
        // List columns first, then the six detail-only ones, matching the order of detailColumns.
        loadListCursor(cursor);
        companyId = SqlHelper.getString(cursor, Product.cCompanyId, "");
        imageTexts = SqlHelper.getString(cursor, Product.cImageTexts, "");
        info = SqlHelper.getString(cursor, Product.cInfo, "");
        scanId = SqlHelper.getString(cursor, Product.cScanId, "");
        splashId = SqlHelper.getString(cursor, Product.cSplashId, "");
        web = SqlHelper.getString(cursor, Product.cWeb, "");
        return this;
    }

    @Override
    public Class getEntityClass() {
        return Product.class;
    }

    @Override
    public boolean isFavouritable() {
        // A set bit 256 excludes the product from favourites.
        return !hasFlag(256);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getCategory() {
        return "PRODUKTE_STAENDE_REL";
    }

    @Override
    public String getSubtitle() {
        return "PRODUKT_ID";
    }

    @Override
    public String getDescription() {
        return "STAND_ID";
    }

}
