/*
 * Represents a press release row as a read-only guide item that also has the Exhibitor type.
 * fromCursor reads the id and title first because PressInfoBuilder requires both, then fills the
 * other text columns through chained builder calls and hands the builder to the private
 * constructor. The constructor copies the builder fields into the item and its inherited fields,
 * reusing the row id as the persistent id. Unlike Product and Person, a press release has no flag
 * that can hide it from the guide.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

public class PressInfo extends AbstractGuideItem implements Exhibitor {

    private final String headline;
    private final String subtitle;


    private final String dateTime;
    private final String info;
    private final String personId;
    private final String role;
    private final String companyId;
    private final String logo;
    private final String logoVersion;

    /**
     * Kept as the raw column strings; this class does not split or parse them, unlike Product's
     * hall and stand.
     */
    protected final String images;
    protected final String imageTexts;
    protected final String imageVersions;


    /**
     * persistentId is taken from builder.id because no persistent id column is read for press
     * releases; headline receives the builder's title, which getTitle returns.
     */
    private PressInfo(PressInfoBuilder builder) {
        this.id = builder.id;
        this.persistentId = builder.id;
        this.headline = builder.title;
        this.subtitle = builder.subtitle;
        this.dateTime = builder.dateTime;
        this.info = builder.info;
        this.personId = builder.personId;
        this.role = builder.role;
        this.companyId = builder.companyId;
        this.sortOrder = builder.sortOrder;
        this.logo = builder.logo;
        this.logoVersion = builder.logoVersion;
        this.images = builder.images;
        this.imageTexts = builder.imageTexts;
        this.imageVersions = builder.imageVersions;
        this.description = builder.description;
        this.shortName = builder.shortName;
    }

    @Override
    public String getTitle() {
        return headline;
    }

    public String getInfo() {
        return info;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPersonId() {
        return personId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getLogo() {
        return logo;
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

    @Override
    public EntityType getCategory() {
        return EntityType.PRESSINFO;
    }

    /**
     * No flag column is read here, so a press release cannot be hidden the way Product and Person
     * are with bit 0x100.
     */
    @Override
    public boolean isVisibleInGuide() {
        return true;
    }

    /**
     * Reads ID and TITEL into the builder constructor and the other eleven columns through chained
     * setters; persistent id, sort order, description and short name are not read from the row.
     */
    public static PressInfo fromCursor(Cursor cursor) {

        return (new PressInfoBuilder(AppUtils.getColumnString(cursor, "ID"), AppUtils.getColumnString(cursor, "TITEL")))
                .subtitle(AppUtils.getColumnString(cursor, "UNTERTITEL"))
                .dateTime(AppUtils.getColumnString(cursor, "DATUMZEIT"))
                .info(AppUtils.getColumnString(cursor, "INFO"))
                .personId(AppUtils.getColumnString(cursor, "PERSON_ID"))
                .role(AppUtils.getColumnString(cursor, "ROLLE"))
                .companyId(AppUtils.getColumnString(cursor, "FIRMA_ID"))
                .logo(AppUtils.getColumnString(cursor, "LOGO"))
                .logoVersion(AppUtils.getColumnString(cursor, "LOGO_VERSION"))
                .images(AppUtils.getColumnString(cursor, "BILDER"))
                .imageTexts(AppUtils.getColumnString(cursor, "BILDER_TEXTE"))
                .imageVersions(AppUtils.getColumnString(cursor, "BILDER_VERSIONEN"))
                .build();
    }

    /**
     * Private, so only fromCursor can build a PressInfo; each setter returns the same builder for
     * chaining, and build creates a new item from the current values.
     */
    private static class PressInfoBuilder {
        private String id;
        private String title;
        private String subtitle;
        private String dateTime;
        private String info;
        private String personId;
        private String role;
        private String companyId;
        private String logo;
        private String logoVersion;

        private String images;
        private String imageTexts;
        private String imageVersions;
        private String shortName;
        private String description;
        private int sortOrder;

        /**
         * id and title are the only values required up front; the rest stay null until a setter
         * assigns them.
         */
        public PressInfoBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PressInfoBuilder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public PressInfoBuilder dateTime(String dateTime) {
            this.dateTime = dateTime;
            return this;
        }

        public PressInfoBuilder info(String info) {
            this.info = info;
            return this;
        }

        public PressInfoBuilder personId(String personId) {
            this.personId = personId;
            return this;
        }

        public PressInfoBuilder role(String role) {
            this.role = role;
            return this;
        }

        public PressInfoBuilder companyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public PressInfoBuilder logo(String logo) {
            this.logo = logo;
            return this;
        }

        public PressInfoBuilder logoVersion(String logoVersion) {
            this.logoVersion = logoVersion;
            return this;
        }

        public PressInfoBuilder images(String images) {
            this.images = images;
            return this;
        }

        public PressInfoBuilder imageTexts(String imageTexts) {
            this.imageTexts = imageTexts;
            return this;
        }

        public PressInfoBuilder imageVersions(String imageVersions) {
            this.imageVersions = imageVersions;
            return this;
        }

        public PressInfo build() {
            return new PressInfo(this);
        }
    }

}
