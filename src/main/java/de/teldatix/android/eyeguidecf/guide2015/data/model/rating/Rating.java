/*
 * Holds one rating row read from a database cursor. Every field starts as an empty string and
 * falls back to an empty string in fillFromCursor, so no getter returns null. The title accessors
 * differ: getTitle returns the S_ORDER value, while getName and getTitleText return the TITEL
 * value.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.model.rating;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

public final class Rating extends BaseEntity implements Titled {
    protected String title;
    protected String description;
    protected String sortOrder;

    public Rating() {
        super();
        id = "";
        title = "";
        description = "";
        sortOrder = "";
    }

    /**
     * Copy constructor used by copy(). The three fields are immutable strings, so sharing their
     * references is enough for an independent copy.
     */
    protected Rating(Rating other) {
        super(other);
        this.title = other.title;
        this.description = other.description;
        this.sortOrder = other.sortOrder;
    }

    @Override
    public String getName() {
        return getTitleText();
    }

    @Override
    public Entity copy() {
        return new Rating(this);
    }

    /**
     * Returns sortOrder, not title, so anything reading a Rating through the Titled interface gets
     * the S_ORDER column; getTitleText gives the TITEL column.
     */
    @Override
    public String getTitle() {
        return sortOrder;
    }

    public String getTitleText() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Overwrites id and all three fields from the cursor's current row and returns this so it can
     * be chained after the constructor.
     */
    public Rating fillFromCursor(Cursor cursor) {
        id = SqlHelper.getString(cursor, "ID", "");
        title = SqlHelper.getString(cursor, "TITEL", "");
        description = SqlHelper.getString(cursor, "BESCHREIBUNG", "");
        sortOrder = SqlHelper.getString(cursor, "S_ORDER", "");
        return this;
    }

    /**
     * Gives the same result as fillFromCursor. RatingProvider calls it for every load mode except
     * LIST.
     */
    public Rating load(Cursor cursor) {
        fillFromCursor(cursor);
        return this;
    }
}
