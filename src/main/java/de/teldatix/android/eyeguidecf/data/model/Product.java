/*
 * Models a product row as a guide item that knows its stands and its company. fromCursor reads the
 * named columns, passes them to the protected constructor, and then sets guideId from the
 * persistent id; the constructor also splits the pipe-separated hall and stand strings into
 * arrays. Visibility follows flag bit 0x100, stands are looked up through DatabaseManager on each
 * request, and equality and hashing use only persistentId. Vehicle reuses this constructor and the
 * fields it fills.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

import lib.common.text.Strings;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

public class Product extends AbstractGuideItem implements HasPlaces, Exhibitor {

    protected final String productTitle;
    protected String hall;
    protected String[] hallArray;
    protected final String stand;
    protected String[] standArray;
    protected final String info;
    protected final String companyId;
    protected final String logo;
    protected final String web;
    protected final String images;
    protected final String imageTexts;
    protected final String imageVersions;

    protected final Integer flags;

    protected Product(String id, String title, String hall, String stand, String info, String companyId,
                      String persistentId, String logo, String web, String images, String imageTexts,
                      String imageVersions, String sortOrder, Integer flags) {
        this.imageVersions = imageVersions;
        this.id = id;
        this.productTitle = title;
        this.hall = hall;
        if (!Strings.isEmpty(hall)) {
            // The pipe is escaped because split takes a regular expression: "A|B" gives ["A",
            // "B"], whereas an unescaped "|" would split between every character. When the check
            // fails the array stays null.
            hallArray = hall.split("\\|");
        }
        this.stand = stand;
        if (!TextUtils.isEmpty(stand)) {
            standArray = stand.split("\\|");
        }

        this.info = info;
        this.companyId = companyId;
        this.persistentId = persistentId;
        this.logo = logo;
        this.web = web;
        this.images = images;
        this.imageTexts = imageTexts;
        this.sortValue = sortOrder;

        this.flags = flags;
    }

    @Override
    public String getTitle() {
        return productTitle;
    }

    @Override
    public EntityType getCategory() {
        return EntityType.PRODUCT;
    }

    public boolean hasFlag(int check) {
        // flags is an Integer and is unboxed here, so a null flags value throws
        // NullPointerException; otherwise true when any bit of check is set.
        return (check & flags) != 0;
    }

    @Override
    public boolean isVisibleInGuide() {
        return !hasFlag(0x100);
    }

    public String getInfo() {
        return info;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getLogo() {
        return logo;
    }

    public String getWeb() {
        return web;
    }

    public String getImages() {
        return images;
    }

    public String getImageTexts() {
        return imageTexts;
    }

    public String getImageVersions() {
        return imageVersions;
    }

    /**
     * Delegates to DatabaseManager with this product's id on each call; nothing is cached in the
     * object.
     */
    @Override
    public List<Stand> getPlaces() {
        return DatabaseManager.INSTANCE.findStandsByProduct(id);
    }

    public static Product fromCursor(Cursor cursor) {
        Product product;

        String persistentId = AppUtils.getColumnString(cursor, "PERSISTENTE_ID");
        product = new Product(
                AppUtils.getColumnString(cursor, "ID"),
                AppUtils.getColumnString(cursor, "TITEL"), // title
                AppUtils.getColumnString(cursor, "HALLE"), // hall
                AppUtils.getColumnString(cursor, "STAND"),
                AppUtils.getColumnString(cursor, "INFO"),
                AppUtils.getColumnString(cursor, "FIRMA_ID"), // companyId
                AppUtils.getColumnString(cursor, "PERSISTENTE_ID"),
                AppUtils.getColumnString(cursor, "LOGO"), // logo
                AppUtils.getColumnString(cursor, "WEB"), // web
                AppUtils.getColumnString(cursor, "BILDER"),
                AppUtils.getColumnString(cursor, "BILDER_TEXTE"),
                AppUtils.getColumnString(cursor, "BILDER_VERSIONEN"),
                AppUtils.getColumnString(cursor, "S_ORDER"),
                AppUtils.getColumnInteger(cursor, "FLAGS"));
        // Set after construction because the constructor has no parameter for it; it gets the same
        // value as persistentId.
        product.guideId = persistentId;

        return product;
    }
	
	

	/**
	 * Equal only when the classes match exactly and the persistentIds are equal or both null, so a
	 * Product and a Vehicle are never equal, even with the same persistentId.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Product other = (Product) obj;
		if ((this.persistentId == null) ? (other.persistentId != null) : !this.persistentId.equals(other.persistentId)) {
			return false;
		}
		return true;
	}

	/**
	 * Uses only persistentId, matching equals: a null persistentId hashes to 43 * 7 = 301, and "X"
	 * hashes to 301 + "X".hashCode().
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 43 * hash + (this.persistentId != null ? this.persistentId.hashCode() : 0);
		return hash;
	}
}
