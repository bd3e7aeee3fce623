/*
 * Holds a person record read from the database and built through PersonBuilder. fromCursor returns
 * null for a null cursor; otherwise it reads the text columns into the builder, whose chained
 * setters each return the same builder until build passes it to the private constructor. Contact
 * details and flags are fixed after construction, while note, tag, visited and selected stay
 * mutable through their setters. Guide visibility and the entity type come from the overrides near
 * the end.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

public class Person extends AbstractGuideItem {

    private final String displayName;
    private final String firstName;
    private final String lastName;
    private final String honorific;
    private final String company;
    private final String position;
    private final String info;
    private final String phone;
    private final String fax;
    private final String email;
    private final String web;
    private final String image;

    /**
     * Not final and not filled by the constructor or fromCursor; they start null and change only
     * through setNote and setTag.
     */
    private String note;
    private String tag;

    private final int flags;

    /**
     * Both start false and change only through their setters.
     */
    private boolean visited;
    private boolean selected;

    /**
     * Copies every builder field; the builder's title goes into honorific, not the display title,
     * and any field never set on the builder stays null, or 0 for flags.
     */
    private Person(PersonBuilder builder) {
        this.id = builder.id;
        this.persistentId = builder.persistentId;
        this.displayName = builder.displayName;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.honorific = builder.title;
        this.company = builder.company;
        this.position = builder.position;
        this.info = builder.info;
        this.phone = builder.phone;
        this.fax = builder.fax;
        this.email = builder.email;
        this.web = builder.web;
        this.image = builder.image;
        this.flags = builder.flags;
    }

    public String getDisplayName() {
        return displayName;
    }

    // return displayName
    @Override
    public String getTitle() {
        return displayName;
    }
    
	public String getCompany() {
		return company;
	}

	public String getPosition() {
		return position;
	}

    public void setSelected(boolean state) {
        this.selected = state;
    }

    public String getImage() {
		return image;
	}

    public String getNote() {
        return note;
    }

    public String getTag() {
        return tag;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setVisited(boolean visited) {
		this.visited = visited;
	}

	/**
	 * A null cursor yields null rather than an exception. flags is always set to 0 here and no
	 * FLAGS column is read, so a person built this way passes isVisibleInGuide.
	 */
	public static Person fromCursor(Cursor cursor) {
		
		if (cursor == null)
			return null;
				
		return (new PersonBuilder(AppUtils.getColumnString(cursor, "ID"), AppUtils.getColumnString(cursor, "PERSISTENTE_ID"))).displayName(AppUtils.getColumnString(cursor, "ANZEIGENAME"))
				.firstName(AppUtils.getColumnString(cursor, "VORNAME")).lastName(AppUtils.getColumnString(cursor, "NACHNAME")).title(AppUtils.getColumnString(cursor, "TITEL"))
				.company(AppUtils.getColumnString(cursor, "FIRMA")).position(AppUtils.getColumnString(cursor, "POSITION")).info(AppUtils.getColumnString(cursor, "INFO"))
				.phone(AppUtils.getColumnString(cursor, "TELEFON")).fax(AppUtils.getColumnString(cursor, "FAX")).email(AppUtils.getColumnString(cursor, "EMAIL"))
				.web(AppUtils.getColumnString(cursor, "WEB")).image(AppUtils.getColumnString(cursor, "BILD")).flags(0).build();
	}

	/**
	 * Hidden only when bit 0x100 is set in flags; no other bit affects the result.
	 */
	@Override
	public boolean isVisibleInGuide() {
		return !hasFlag(0x100);
	}

	/**
	 * Matches when any bit of check is set in flags: with flags 0x101, hasFlag(0x100) and
	 * hasFlag(0x1) are both true.
	 */
	public boolean hasFlag(int check) {
		return (check & flags) != 0;
	}
	
	@Override
	public EntityType getCategory() {
		return EntityType.PERSON;
	}
	
	/**
	 * Only id and persistentId are required, through the constructor; every other field is
	 * optional, can be set in any order, and a later call overwrites an earlier one.
	 */
	static public class PersonBuilder {
        private String id;
        private String persistentId;
        private String displayName;
        private String firstName;
        private String lastName;
        private String title;
        private String company;
        private String position;
        private String info;
        private String phone;
        private String fax;
        private String email;
        private String web;
        private String image;
        private int flags;

        public PersonBuilder(String id, String persistentId) {
            this.id = id;
            this.persistentId = persistentId;
        }

        public PersonBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public PersonBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public PersonBuilder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public PersonBuilder title(String title) {
            this.title = title;
            return this;
        }

        public PersonBuilder company(String company) {
            this.company = company;
            return this;
        }

        public PersonBuilder position(String position) {
            this.position = position;
            return this;
        }

        public PersonBuilder info(String info) {
            this.info = info;
            return this;
        }

        public PersonBuilder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public PersonBuilder fax(String fax) {
            this.fax = fax;
            return this;
        }

        public PersonBuilder email(String email) {
            this.email = email;
            return this;
        }

        public PersonBuilder web(String web) {
            this.web = web;
            return this;
        }

        public PersonBuilder image(String image) {
            this.image = image;
            return this;
        }

        public PersonBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }

        /**
         * Each call creates a new Person from the builder's current values, so one builder can
         * produce several people.
         */
        public Person build() {
            return new Person(this);
        }
    }
}
