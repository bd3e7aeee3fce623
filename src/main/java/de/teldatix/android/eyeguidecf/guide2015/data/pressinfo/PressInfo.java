/*
 * Holds one press information row from PRESSEINFOS as a favouritable entity with a title, a
 * subtitle, a date and image data. A loader fills a new instance with readBasic for lists or with
 * readDetail, which calls readBasic first and then reads the remaining columns. The DATUMZEIT text
 * is kept raw and parsed lazily by getDate. getLabel stores the title and subtitle joined by a
 * newline, and copy duplicates the fields through the protected copy constructor.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.pressinfo;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

import java.util.Date;

public final class PressInfo extends Favouritable implements Labelled, Titled {

    private String firmId;
    private String logo;
    private String logoVersion;
    private String images;
    private String imageTexts;
    private String imageVersions;
    private String personId;
    private String role;
    private String info;
    private String subtitle;
    private String title;

    /**
     * Filled on the first getLabel call that yields a non-empty result. The copy constructor does
     * not copy it, so a copy rebuilds its own label.
     */
    private String cachedLabel;

    @Override
    public String getLabel() {
        // Once a non-empty label is stored it is reused even if the fields change later. Only the
        // title and subtitle feed it.
        if (TextUtils.isEmpty(cachedLabel)) {
            cachedLabel = joinWithNewline(getTitleText(), getSubtitle());
        }
        return cachedLabel;
    }

    /**
     * Raw DATUMZEIT text, parsed into parsedDate only when getDate is called.
     */
    String dateTime;
    private Date parsedDate;

    public PressInfo() {
        id = "";
        firmId = "";
        logo = "";
        logoVersion = "";
        images = "";
        imageTexts = "";
        imageVersions = "";
        personId = "";
        role = "";
        info = "";
        subtitle = "";
        title = "";
        dateTime = "";
        parsedDate = null;
    }

    /**
     * The Date object in parsedDate is shared with the source rather than duplicated, so changing
     * one instance's Date also changes the copy's.
     */
    protected PressInfo(PressInfo p) {
        id = p.id;
        firmId = p.firmId;
        logo = p.logo;
        logoVersion = p.logoVersion;
        images = p.images;
        imageTexts = p.imageTexts;
        imageVersions = p.imageVersions;
        personId = p.personId;
        role = p.role;
        info = p.info;
        subtitle = p.subtitle;
        title = p.title;
        dateTime = p.dateTime;
        parsedDate = p.parsedDate;
    }

    @Override
    public Class getEntityClass() {
        return PressInfo.class;
    }

    @Override
    public Entity copy() {
        return new PressInfo(this);
    }

    /**
     * Reads the seven columns of PressInfoBaseLoader.LIST_COLUMNS by name, passes an empty string
     * as each fallback, and returns this for chaining.
     */
    public PressInfo readBasic(Cursor c) {
        id = SqlHelper.getString(c, "ID", "");
        title = SqlHelper.getString(c, "TITEL", "");
        subtitle = SqlHelper.getString(c, "UNTERTITEL", "");
        dateTime = SqlHelper.getString(c, "DATUMZEIT", "");
        firmId = SqlHelper.getString(c, "FIRMA_ID", "");
        logo = SqlHelper.getString(c, "LOGO", "");
        images = SqlHelper.getString(c, "BILDER", "");
        return this;
    }

    /**
     * Runs readBasic first so a detail object also holds the list fields. It then reads the six
     * extra columns that DETAIL_COLUMNS adds.
     */
    public PressInfo readDetail(Cursor c) {
        readBasic(c);
        personId = SqlHelper.getString(c, "PERSON_ID", "");
        role = SqlHelper.getString(c, "ROLLE", "");
        info = SqlHelper.getString(c, "INFO", "");
        logoVersion = SqlHelper.getString(c, "LOGO_VERSION", "");
        imageTexts = SqlHelper.getString(c, "BILDER_TEXTE", "");
        imageVersions = SqlHelper.getString(c, "BILDER_VERSIONEN", "");
        return this;
    }

    public String getFirmId() {
        return firmId;
    }

    public String getLogo() {
        return logo;
    }

    public String getImages() {
        return images;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitleText() {
        return title;
    }

    @Override
    public String getName() {
        return getTitleText();
    }

    public Date getDate() {
        // The result is cached once parsing succeeds. If parseDate returns null, parsedDate stays
        // null and the next call parses again.
        if (parsedDate == null) {
            parsedDate = SqlHelper.parseDate(dateTime);
        }
        return parsedDate;
    }

    /**
     * Returns the same title text as getName.
     */
    @Override
    public String getTitle() {
        return getTitleText();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isFavouritable() {
        return true;
    }
}
