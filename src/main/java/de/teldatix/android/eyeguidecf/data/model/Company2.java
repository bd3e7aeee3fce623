/*
 * Models a company row from the database and fetches related data from DatabaseManager on demand:
 * its stands, its parent company and its file attachments. fromCursor fills a private builder
 * whose text fields default to empty strings. The constructor then copies those fields and splits
 * the hall and stand lists once. getKey prefers the parent's guide id, so a child company reads
 * and writes its parent's state in SyncManager. getMissingTags compares the hall and stand lists
 * with the stands stored in the database. Equality and hashing use guideId only.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Company row built from one database row.
 */
public class Company2 extends AbstractGuideItem implements HasPlaces, Exhibitor, HasAttachments {

	private final String companyName;

	private final String street;

	private final String city;

	private final String postalCode;

	private final String country;

	private final String phone;

	private final String mobile;

	private final String fax;

	private final String email;

	private final String web;

	private final String info;

	private final String profile;

	private final String profileUrl;

	/**
	 * Raw hall list as read; hallArray holds its "|"-separated parts.
	 */
	private String halls;

	/**
	 * Stays null when halls is null or empty; index i pairs with standArray[i].
	 */
	private String[] hallArray;

	private final String stands;

	/**
	 * Stays null when stands is null or empty; it may be shorter or longer than hallArray.
	 */
	private String[] standArray;

	private final String parentId;

	private final String logo;

	private final String logoVersion;

	private final String listenIcon;

	private final String splashId;

	private final int flags;

	/**
	 * The builder starts this at 0, but fromCursor always replaces it with the SEGMENTE value.
	 */
	private final Integer segments;

	private final String images;

	private final String imageTexts;

	private final String mainExhibitorId;

	/**
	 * Attachment cache; it is null until getAttachments first loads it.
	 */
	private ArrayList<SocialLink> files;

	/**
	 * Set once from bit 2 of flags when the object is built; toggleFavourite does not change it.
	 */
	private boolean favorite;

	private Company2(final CompanyBuilder builder) {
		id = builder.id;
		companyName = builder.companyName;
		title = builder.title;
		street = builder.street;
		city = builder.city;
		postalCode = builder.postalCode;
		country = builder.country;
		phone = builder.phone;
		mobile = builder.mobile;
		fax = builder.fax;
		email = builder.email;
		web = builder.web;
		info = builder.info;
		profile = builder.profile;
		profileUrl = builder.profileUrl;
		halls = builder.halls;
		// Halls and stands are split on "|" and are matched by index in getMissingTags;
		// empty input leaves the arrays null.
		if (!TextUtils.isEmpty(halls)) {
			hallArray = halls.split("\\|");
		}
		stands = builder.stands;
		if (!TextUtils.isEmpty(stands)) {
			standArray = stands.split("\\|");
		}
		parentId = builder.parentId;
		// guideId comes from the PERSISTENTE_ID column through builder.name, not from ID. equals,
		// hashCode, getKey and the attachment lookup all rely on it.
		guideId = builder.name;
		logo = builder.logo;
		logoVersion = builder.logoVersion;
		images = builder.images;
		imageTexts = builder.imageTexts;
		description = builder.description;
		shortName = builder.shortName;
		splashId = builder.splashId;
		// CompanyBuilder has no setter for sortIndex, so sortOrder is always 0 here.
		sortOrder = builder.sortIndex;
		listenIcon = builder.listenIcon;
		flags = builder.flags;
		segments = builder.segments;
		mainExhibitorId = builder.mainExhibitorId;
		// Leaves attachments unloaded so that the first getAttachments call runs the query.
		files = null;
		// For example, flags 6 gives true because 6 & 2 = 2, while flags 4 gives false.
		favorite = (flags & 2) != 0;
	}

	public boolean hasFlag(final int flag) {
		return (flag & flags) != 0;
	}

	public Integer getSegments() {
		return segments;
	}

	@Override
	public String getTitle() {
		return companyName;
	}

	@Override
	public EntityType getCategory() {
		return EntityType.COMPANY;
	}

	public String getCity() {
		return city != null && !city.equals("null") ? city : "";
	}

	public String getPostalCode() {
		return postalCode != null && !postalCode.equals("null") ? postalCode : "";
	}

	public String getCountry() {
		return country != null && !country.equals("null") ? country : "";
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getFax() {
		return fax;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public String getInfo() {
		return info;
	}

	public String getProfile() {
		return profile;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public String getSplashId() {
		return splashId;
	}

	public String getAddressLine() {
		// Returns only the street, with null or the text "null" mapped to an empty string; postal
		// code, city and country are added by getDisplayText.
		return !(street != null) || street.equals("null") ? "" : street;
	}

	@Override
	public boolean isVisibleInGuide() {
		return !hasFlag(256);
	}

	/**
	 * Address line is followed by a newline only if non-empty; postal code is added only if
	 * non-empty; trim drops trailing separators when later parts are empty.
	 */
	public String getDisplayText() {
		// Example: street "Main St 1", empty postal code, city "Town" and empty country build
		// "Main St 1\nTown\n", which trims to "Main St 1\nTown".
		final StringBuilder builder = new StringBuilder();
		builder.append(getAddressLine());
		if (builder.length() != 0) {
			builder.append("\n");
		}
		final String postalCode = getPostalCode();
		if (!TextUtils.isEmpty(postalCode)) {
			builder.append(postalCode);
			builder.append(" ");
		}
		builder.append(getCity());
		builder.append("\n");
		builder.append(getCountry());
		return builder.toString().trim();
	}

	public String getHalls() {
		return halls;
	}

	public String getStands() {
		return stands;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoVersion() {
		return logoVersion;
	}

	public String getParentId() {
		return parentId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Both "" and "-1" mean the company has no parent.
	 */
	public boolean hasParent() {
		// Throws if parentId is null; the builder default is "" but the cursor value is passed
		// through as read.
		return !parentId.equals("") && !parentId.equals("-1");
	}

	public String getMainExhibitorId() {
		return mainExhibitorId;
	}

	/**
	 * Example: guide id "ab" and HAUPTAUSSTELLER_ID "AB" give true because case is ignored.
	 */
	public boolean isMainExhibitor() {
		// Throws if the guide id is null.
		return hasMainExhibitor()
				&& getGuideId().equalsIgnoreCase(getMainExhibitorId());
	}

	/**
	 * Only the marker "-1" means there is no main exhibitor. A null id does not equal "-1", so it
	 * returns true.
	 */
	public boolean hasMainExhibitor() {
		return !"-1".equalsIgnoreCase(getMainExhibitorId());
	}

	public String getImages() {
		return images;
	}

	public String getImageTexts() {
		return imageTexts;
	}

	/**
	 * Falls back to the stands of the parent firm when none are found by id and a parent is set;
	 * may return null.
	 */
	@Override
	public List<Stand> getPlaces() {
		final DatabaseManager databaseManager = DatabaseManager.INSTANCE;
		List<Stand> places = databaseManager.findStandsByFirm(id);
		// The parent lookup passes parentId itself, not the parent's guide id, to the same query.
		if ((places == null || places.isEmpty()) && hasParent()) {
			places = databaseManager.findStandsByFirm(parentId);
		}
		return places;
	}

	/**
	 * Lists hall and stand entries with no matching place; computed only when there are more stands
	 * than places or none at all.
	 */
	public ArrayList<String> getMissingTags() {
		final List<Stand> places = getPlaces();
		final ArrayList<String> missingTags = new ArrayList<String>();
		// Example: halls "A|B", stands "1|2" and one place with hall "a" and name "1". Here 2 > 1,
		// so the keys are "a_1" and "b_2"; the place removes "a_1", and the result is ["B" +
		// separator + "2"]. When halls is empty, hallArray is null and an empty list is returned.
		if (hallArray != null && (standArray == null || standArray.length > places.size())) {
			final HashMap<String, String> logoTags = new HashMap<String, String>();
			for (int i = 0; i < hallArray.length; i++) {
				if (standArray != null && i < standArray.length) {
					// Key is lower-cased "hall_stand" so it matches the hall and stand name of a
					// place case-insensitively; the value keeps the original case joined with the
					// app's separator.
					logoTags.put(
							hallArray[i].toLowerCase() + "_" + standArray[i].toLowerCase(),
							hallArray[i] + EyeGuideCFApp.getInstance().hallStandSeparator
									+ standArray[i]);
				} else {
					// Halls without a stand have a key with no "_" part, so no place removes
					// them.
					logoTags.put(hallArray[i].toLowerCase(), hallArray[i]);
				}
			}
			for (final Stand place : places) {
				logoTags.remove(place.getHall().toLowerCase() + "_"
						+ place.getName().toLowerCase());
			}
			// The values come from a HashMap, so their order is not fixed, and a repeated
			// hall_stand pair appears only once.
			missingTags.addAll(logoTags.values());
		}
		return missingTags;
	}

	/**
	 * Each call queries the database for the parent. If a parent is found its guideId is used,
	 * otherwise this company's own. A parentId of "-1" still triggers the lookup, because
	 * getParent checks only for emptiness.
	 */
	@Override
	public String getKey() {
		final Company2 parent = getParent();
		if (parent != null) {
			return parent.guideId;
		}
		return guideId;
	}

	/**
	 * Creates the list before reading, so the cache is non-null even when the cursor has no rows
	 * and the query is not repeated. "F" selects the link kind that is queried, and S_TYP is
	 * mapped through SocialType.fromCode.
	 */
	private void loadAttachments() {
		files = new ArrayList<SocialLink>();
		final Cursor cursor = DatabaseManager.INSTANCE.findSocialLinks(guideId, "F");
		while (cursor.moveToNext()) {
			final SocialLink.SocialType type = SocialLink.SocialType.fromCode(AppUtils.getColumnString(cursor, "S_TYP"));
			final String url = AppUtils.getColumnString(cursor, "S_URL");
			final SocialLink attachment = new SocialLink(type, url);
			files.add(attachment);
		}
		cursor.close();
	}

	@Override
	public List<SocialLink> getAttachments() {
		// Loads once; later calls return the same list object, even when it is empty.
		if (files == null) {
			loadAttachments();
		}
		return files;
	}

	/**
	 * Runs a new database lookup on every call, with no caching.
	 */
	public Company2 getParent() {
		if (!TextUtils.isEmpty(parentId)) {
			return DatabaseManager.INSTANCE.findFirm(parentId);
		}
		return null;
	}

	/**
	 * Accepts only a Cursor; any other type throws IllegalArgumentException. A null argument fails
	 * with NullPointerException when its class is read.
	 */
	public static Company2 fromObject(final Object object) {
		if (!(object instanceof Cursor)) {
			throw new IllegalArgumentException("Not supported: " + object.getClass().getName()); //$NON-NLS-1$
		}
		return fromCursor((Cursor) object);
	}

	/**
	 * Every builder setter called here overwrites its default with the value as read, null
	 * included. Only description, shortName and sortIndex keep their builder defaults, because no
	 * column is read for them.
	 */
	public static Company2 fromCursor(final Cursor cursor) {
		final CompanyBuilder builder = new CompanyBuilder(
				AppUtils.getColumnString(cursor, "ID"),
				AppUtils.getColumnString(cursor, "NAME"));
		builder.info(AppUtils.getColumnString(cursor, "INFO"))
				.profile(AppUtils.getColumnString(cursor, "PROFIL"))
				.profileUrl(AppUtils.getColumnString(cursor, "PROFILURL"))
				.country(AppUtils.getColumnString(cursor, "LAND"))
				.city(AppUtils.getColumnString(cursor, "STADT"));
		builder.phone(AppUtils.getColumnString(cursor, "TELEFON"))
				.mobile(AppUtils.getColumnString(cursor, "MOBILTELEFON"))
				.web(AppUtils.getColumnString(cursor, "WEB"))
				.email(AppUtils.getColumnString(cursor, "EMAIL"))
				.fax(AppUtils.getColumnString(cursor, "FAX"))
				.postalCode(AppUtils.getColumnString(cursor, "PLZ"))
				.street(AppUtils.getColumnString(cursor, "ADRESSE"))
				.halls(AppUtils.getColumnString(cursor, "HALLE"));
		builder.stands(AppUtils.getColumnString(cursor, "STAND")).parentId(
				AppUtils.getColumnString(cursor, "PARENT_ID"))
				.name(AppUtils.getColumnString(cursor, "PERSISTENTE_ID"))
				.logo(AppUtils.getColumnString(cursor, "LOGO"))
				.logoVersion(AppUtils.getColumnString(cursor, "LOGO_VERSION"))
				.images(AppUtils.getColumnString(cursor, "BILDER"));
		builder.imageTexts(AppUtils.getColumnString(cursor, "BILDER_TEXTE"))
				.title(AppUtils.getColumnString(cursor, "S_ORDER"))
				.splashId(AppUtils.getColumnString(cursor, "SPLASH_ID"))
				.listenIcon(AppUtils.getColumnString(cursor, "LISTENICON"));
		builder.mainExhibitorId(AppUtils.getColumnString(cursor, "HAUPTAUSSTELLER_ID"))
				.flags(AppUtils.getColumnInteger(cursor, "FLAGS"))
				.segments(AppUtils.getColumnInteger(cursor, "SEGMENTE"));
		return builder.build();
	}

	/**
	 * Equality and hash use only guideId, so two rows with the same guide id are equal regardless of id.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Company2 other = (Company2) obj;
		if (guideId == null ? (other.guideId != null) : !guideId.equals(other.guideId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals. For example, a null guideId hashes to 71 * 5 = 355.
		int hash = 5;
		hash = 71 * hash + (guideId != null ? guideId.hashCode() : 0);
		return hash;
	}

	/**
	 * A builder used outside fromCursor yields non-null text fields, except title, which stays
	 * null; sortIndex stays 0.
	 */
	private static class CompanyBuilder {

		private final String id;

		private final String companyName;

		private String title;

		private String street = "";

		private String city = "";

		private String postalCode = "";

		private String phone = "";

		private String mobile = "";

		private String fax = "";

		private String country = "";

		private String email = "";

		private String web = "";

		private String info = "";

		private String profile = "";

		private String profileUrl = "";

		private String halls = "";

		private String stands = "";

		private String parentId = "";

		private String name = "";

		private String logo = "";

		private String logoVersion = "";

		private String images = "";

		private String imageTexts = "";

		private String description = "";

		private String shortName = "";

		private String splashId = "";

		private String listenIcon = "";

		private int flags = 0;

		private Integer segments = 0;

		private String mainExhibitorId = "";

		private int sortIndex;

		public CompanyBuilder(final String id, final String companyName) {
			this.id = id;
			this.companyName = companyName;
		}

		public CompanyBuilder title(final String title) {
			this.title = title;
			return this;
		}

		public CompanyBuilder street(final String street) {
			this.street = street;
			return this;
		}

		public CompanyBuilder city(final String city) {
			this.city = city;
			return this;
		}

		public CompanyBuilder mainExhibitorId(final String mainExhibitorId) {
			this.mainExhibitorId = mainExhibitorId;
			return this;
		}

		public CompanyBuilder postalCode(final String postalCode) {
			this.postalCode = postalCode;
			return this;
		}

		public CompanyBuilder phone(final String phone) {
			this.phone = phone;
			return this;
		}

		public CompanyBuilder mobile(final String mobile) {
			this.mobile = mobile;
			return this;
		}

		public CompanyBuilder fax(final String fax) {
			this.fax = fax;
			return this;
		}

		public CompanyBuilder country(final String country) {
			this.country = country;
			return this;
		}

		public CompanyBuilder email(final String email) {
			this.email = email;
			return this;
		}

		public CompanyBuilder web(final String web) {
			this.web = web;
			return this;
		}

		public CompanyBuilder info(final String info) {
			this.info = info;
			return this;
		}

		public CompanyBuilder profile(final String profile) {
			this.profile = profile;
			return this;
		}

		public CompanyBuilder profileUrl(final String profileUrl) {
			this.profileUrl = profileUrl;
			return this;
		}

		public CompanyBuilder halls(final String halls) {
			this.halls = halls;
			return this;
		}

		public CompanyBuilder stands(final String stands) {
			this.stands = stands;
			return this;
		}

		public CompanyBuilder parentId(final String parentId) {
			this.parentId = parentId;
			return this;
		}

		public CompanyBuilder name(final String name) {
			this.name = name;
			return this;
		}

		public CompanyBuilder logo(final String logo) {
			this.logo = logo;
			return this;
		}

		public CompanyBuilder logoVersion(final String logoVersion) {
			this.logoVersion = logoVersion;
			return this;
		}

		public CompanyBuilder images(final String images) {
			this.images = images;
			return this;
		}

		public CompanyBuilder imageTexts(final String imageTexts) {
			this.imageTexts = imageTexts;
			return this;
		}

		public CompanyBuilder splashId(final String splashId) {
			this.splashId = splashId;
			return this;
		}

		public CompanyBuilder listenIcon(final String listenIcon) {
			this.listenIcon = listenIcon;
			return this;
		}

		public CompanyBuilder flags(final int flags) {
			this.flags = flags;
			return this;
		}

		public CompanyBuilder segments(final int segments) {
			this.segments = segments;
			return this;
		}

		public Company2 build() {
			return new Company2(this);
		}

	}
}
