/*
 * Builds an immutable category model from one database row and answers questions about its parent,
 * root and flag bits. fromCursor reads each named column through AppUtils and hands the raw
 * strings to the private constructor, which normalizes them: text booleans become real booleans, a
 * root id of "-1" becomes null, and the integer flags are split into five single-bit booleans.
 * Callers then query hasParent, getRootId, isFlagged or hasFlag on the finished object, which does
 * not change after construction.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.util.AppUtils;

public class Category extends BaseItem {

    private final String categoryTitle;
    private final String parentId;

    private final boolean hasFirms;
    private final boolean hasLectures;
    private final boolean hasProducts;
    private final String splashId;
    private final String bannerId;
    private final String bannerUrl;
    private final int flags;
    private final String tourId;
    private final String rootId;
    private final boolean flagBit1;
    private final boolean flagBit2;
    private final boolean flagBit3;
    private final boolean flagBit4;
    private final boolean flagBit5;

    /**
     * Private, so fromCursor is the only way to create a category; the inherited id, sortValue and
     * persistentId are assigned here along with the category's own fields.
     */
    private Category(String id, String title, String sortOrder, String parentId, String hasFirms,
                     String hasLectures, String hasProducts, String splashId, String bannerId,
                     String bannerUrl, String tourId, int flags, String persistentId, String rootId) {


        this.id = id;
        this.categoryTitle = title;
        this.sortValue = sortOrder;
        this.parentId = parentId;
        // Only the exact strings "1" and "t" count as true; null, "0", "f", "true" or "T" all give
        // false.
        this.hasFirms = "1".equals(hasFirms) || "t".equals(hasFirms);
        this.hasLectures = "1".equals(hasLectures) || "t".equals(hasLectures);
        this.hasProducts = "1".equals(hasProducts) || "t".equals(hasProducts);
        this.splashId = splashId;
        this.bannerId = bannerId;
        this.bannerUrl = bannerUrl;
        this.flags = flags;
        this.tourId = tourId;
        this.persistentId = persistentId;
        // A root id of "-1" is stored as null.
        if ("-1".equals(rootId)) {
            this.rootId = null;
        } else {
            this.rootId = rootId;
        }
        // Each block tests one bit: flags 5 (binary 101) sets flagBit1 and flagBit3 and leaves the
        // other three false, while bits above 16 stay only in flags and are reachable through
        // hasFlag.
        if ((this.flags & 1) == 1) {
            this.flagBit1 = true;
        } else {
            this.flagBit1 = false;
        }
        if ((this.flags & 2) == 2) {
            this.flagBit2 = true;
        } else {
            this.flagBit2 = false;
        }
        if ((this.flags & 4) == 4) {
            this.flagBit3 = true;
        } else {
            this.flagBit3 = false;
        }
        if ((this.flags & 8) == 8) {
            this.flagBit4 = true;
        } else {
            this.flagBit4 = false;
        }
        if ((this.flags & 16) == 16) {
            this.flagBit5 = true;
        } else {
            this.flagBit5 = false;
        }
    }

    public static Category fromCursor(Cursor cursor) {

        return new Category(AppUtils.getColumnString(cursor, "ID"), AppUtils.getColumnString(cursor,
                "TITEL"), AppUtils.getColumnString(cursor, "S_ORDER"), AppUtils.getColumnString(cursor,
                "PARENT_ID"), AppUtils.getColumnString(cursor, "HAT_FIRMEN"),
                AppUtils.getColumnString(cursor, "HAT_VORTRAEGE"), AppUtils.getColumnString(cursor,
                "HAT_PRODUKTE"), AppUtils.getColumnString(cursor, "SPLASH_ID"), AppUtils
                .getColumnString(cursor, "BANNER_ID"),AppUtils.getColumnString(cursor, "BANNER_URL"), AppUtils
                .getColumnString(cursor, "TOUR_ID"), AppUtils.getColumnInteger(cursor, "FLAGS"),AppUtils
                .getColumnString(cursor, "PERSISTENTE_ID"), AppUtils.getColumnString(cursor, "ROOT_ID"));
    }

    @Override
    public String getTitle() {
        return categoryTitle;
    }

	public String getParentId() {
		return parentId;
	}

    /**
     * Null, an empty string and "-1" all mean no parent, so a top-level category stored with
     * parent "-1" returns false.
     */
    public boolean hasParent() {
        return parentId != null && parentId.length() > 0 && !"-1".equals(parentId);
    }

    /**
     * Reports bit 16 of flags, the same answer as hasFlag(16).
     */
    public boolean isFlagged() {
        return flagBit5;
    }

    public String getRootId() {
        return rootId;
    }

    /**
     * True when any bit of check is also set in flags, not all of them: with flags 4, hasFlag(6)
     * is true and hasFlag(3) is false, and hasFlag(0) is always false.
     */
    public boolean hasFlag(int check) {
        return (check & flags) != 0;
    }
}
