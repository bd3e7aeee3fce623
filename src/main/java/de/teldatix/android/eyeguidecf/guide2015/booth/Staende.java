/*
 * Booth record read from a STAENDE row. fillFromCursor copies the ID, NAME, HALLE and INFO columns
 * into the entity, each defaulting to an empty string, and returns the same object. getName joins
 * hall and name with the app-wide separator, and copy duplicates the record through the copy
 * constructor.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public final class Staende extends BaseEntity {

    String hall;
    String info;
    String name;

    /**
     * Fields start empty rather than null, so getName on an unfilled record yields just the
     * separator.
     */
    public Staende() {
        this.hall = "";
        this.info = "";
        this.name = "";
    }

    public Staende(Staende staende) {
        super(staende);
        this.hall = staende.hall;
        this.info = staende.info;
        this.name = staende.name;
    }

    public String getInfo() {
        return info;
    }

    public String getStandName() {
        return name;
    }

    @Override
    public String getName() {
        return hall + EyeGuideCFApp.getInstance().hallStandSeparator + name;
    }

    @Override
    public String toString() {
        return getName();
    }



    @Override
    public Entity copy() {
        return new Staende(this);
    }

    public Staende fillFromCursor(Cursor c) {

        this.id = SqlHelper.getString(c, "ID", "");
        this.name = SqlHelper.getString(c, "NAME", "");
        this.hall = SqlHelper.getString(c, "HALLE", "");
        this.info = SqlHelper.getString(c, "INFO", "");

        return this;
    }
}
