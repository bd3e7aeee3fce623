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
 * Company row built from one database row; as with brands, builder fields receive columns of other
 * names.
 */
public class Company2 extends AbstractGuideItem implements HasPlaces, Exhibitor, HasAttachments {

	private final String companyName;

	private final String street;

	private final String phone;

	private final String mobile;

	private final String web;

	private final String fax;

	private final String postalCode;

	private final String email;

	private final String country;

	private final String profile;

	private final String profileUrl;

	private final String hall;

	private final String stand;

	private String tagsRaw;

	private String[] tags;

	private final String logoVersion;

	private String[] pictureTexts;

	private final String splashId;

	private final String pictureUrl;

	private final String pictureText;

	private final String listenIcon;

	private final String parentId;

	private final int segments;

	private final Integer segmentFlags;

	private final String persistentId;

	private final String typeName;

	private final String segmentId;

	private ArrayList<SocialLink> files;

	private boolean favorite;

	private Company2(final CompanyBuilder builder) {
		id = builder.id;
		companyName = builder.companyName;
		title = builder.title;
		street = builder.street;
		phone = builder.phone;
		mobile = builder.mobile;
		web = builder.web;
		fax = builder.fax;
		postalCode = builder.postalCode;
		email = builder.email;
		country = builder.country;
		profile = builder.profile;
		profileUrl = builder.profileUrl;
		hall = builder.hall;
		stand = builder.stand;
		tagsRaw = builder.tagsRaw;
		// Tags and picture texts are split on "|" and are matched by index in getMissingTags;
		// empty input leaves the arrays null.
		if (!TextUtils.isEmpty(tagsRaw)) {
			tags = tagsRaw.split("\\|");
		}
		logoVersion = builder.logoVersion;
		if (!TextUtils.isEmpty(logoVersion)) {
			pictureTexts = logoVersion.split("\\|");
		}
		splashId = builder.splashId;
		name = builder.name;
		pictureUrl = builder.pictureUrl;
		pictureText = builder.pictureText;
		persistentId = builder.persistentId;
		typeName = builder.typeName;
		description = builder.description;
		shortName = builder.shortName;
		parentId = builder.parentId;
		sortOrder = builder.sortIndex;
		listenIcon = builder.listenIcon;
		segments = builder.segments;
		segmentFlags = builder.segmentFlags;
		segmentId = builder.segmentId;
		files = null;
		// Bit 2 of FLAGS marks the company as a favourite at construction; later flag changes do
		// not update it.
		favorite = (segments & 2) != 0;
	}

	public boolean hasFlag(final int flag) {
		return (flag & segments) != 0;
	}

	public Integer getSegmentFlags() {
		return segmentFlags;
	}

	@Override
	public String getTitle() {
		return companyName;
	}

	@Override
	public EntityType getCategory() {
		return EntityType.COMPANY;
	}

	public String getPhone() {
		return phone != null && !phone.equals("null") ? phone : "";
	}

	public String getMobile() {
		return mobile != null && !mobile.equals("null") ? mobile : "";
	}

	public String getWeb() {
		return web != null && !web.equals("null") ? web : "";
	}

	public String getFax() {
		return fax;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getEmail() {
		return email;
	}

	public String getCountry() {
		return country;
	}

	public String getProfile() {
		return profile;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public String getHall() {
		return hall;
	}

	public String getStand() {
		return stand;
	}

	public String getParentId() {
		return parentId;
	}

	public String getAddressLine() {
		// Null or the literal "null" gives an empty string.
		return !(street != null) || street.equals("null") ? "" : street;
	}

	@Override
	public boolean isVisibleInGuide() {
		return !hasFlag(256);
	}

	/**
	 * Address line is followed by a newline only if non-empty; mobile is added only if non-empty;
	 * trim drops trailing separators when later parts are empty.
	 */
	public String getDisplayText() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getAddressLine());
		if (builder.length() != 0) {
			builder.append("\n");
		}
		final String mobile = getMobile();
		if (!TextUtils.isEmpty(mobile)) {
			builder.append(mobile);
			builder.append(" ");
		}
		builder.append(getPhone());
		builder.append("\n");
		builder.append(getWeb());
		return builder.toString().trim();
	}

	public String getTagsRaw() {
		return tagsRaw;
	}

	public String getLogoVersion() {
		return logoVersion;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getPictureText() {
		return pictureText;
	}

	public String getSplashId() {
		return splashId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean hasSplash() {
		// Throws if splashId is null; the builder default is "" but the cursor value is passed
		// through as read.
		return !splashId.equals("") && !splashId.equals("-1");
	}

	public String getSegmentId() {
		return segmentId;
	}

	public boolean isInSegment() {
		// Throws if the name is null, since getName2 returns name.
		return hasSegment()
				&& getName2().equalsIgnoreCase(getSegmentId());
	}

	public boolean hasSegment() {
		return !"-1".equalsIgnoreCase(getSegmentId());
	}

	public String getPersistentId() {
		return persistentId;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * Falls back to the stands of the splashId firm when none are found by id and a splash is set;
	 * may return null.
	 */
	@Override
	public List<Stand> getPlaces() {
		final DatabaseManager databaseManager = DatabaseManager.INSTANCE;
		List<Stand> places = databaseManager.findStandsByFirm(id);
		if ((places == null || places.isEmpty()) && hasSplash()) {
			places = databaseManager.findStandsByFirm(splashId);
		}
		return places;
	}

	/**
	 * Lists tag entries with no matching stand; computed only when there are more picture texts
	 * than places or none at all.
	 */
	public ArrayList<String> getMissingTags() {
		final List<Stand> places = getPlaces();
		final ArrayList<String> missingTags = new ArrayList<String>();
		// Throws if places is null, which getPlaces can return.
		if (tags != null && (pictureTexts == null || pictureTexts.length > places.size())) {
			final HashMap<String, String> logoTags = new HashMap<String, String>();
			for (int i = 0; i < tags.length; i++) {
				if (pictureTexts != null && i < pictureTexts.length) {
					// Key is lower-cased "tag_text" so it matches the hall and stand name of a
					// place case-insensitively; the value keeps the original case joined with the
					// app's separator.
					logoTags.put(
							tags[i].toLowerCase() + "_" + pictureTexts[i].toLowerCase(),
							tags[i] + EyeGuideCFApp.getInstance().hallStandSeparator
									+ pictureTexts[i]);
				} else {
					// Tags without a picture text have a key with no "_" part, so no place removes
					// them.
					logoTags.put(tags[i].toLowerCase(), tags[i]);
				}
			}
			for (final Stand place : places) {
				logoTags.remove(place.getHall().toLowerCase() + "_"
						+ place.getName().toLowerCase());
			}
			missingTags.addAll(logoTags.values());
		}
		return missingTags;
	}

	@Override
	public String getKey() {
		final Company2 parent = getParent();
		if (parent != null) {
			return parent.name;
		}
		return name;
	}

	/**
	 * Cursor is closed only after the loop; an exception while reading leaves it open.
	 */
	private void loadAttachments() {
		files = new ArrayList<SocialLink>();
		final Cursor cursor = DatabaseManager.INSTANCE.findSocialLinks(name, "F");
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
		if (files == null) {
			loadAttachments();
		}
		return files;
	}

	public Company2 getParent() {
		if (!TextUtils.isEmpty(splashId)) {
			return DatabaseManager.INSTANCE.findFirm(splashId);
		}
		return null;
	}

	/**
	 * Throws IllegalArgumentException for non-cursor input, and NullPointerException for null.
	 */
	public static Company2 fromObject(final Object object) {
		if (!(object instanceof Cursor)) {
			throw new IllegalArgumentException("Not supported: " + object.getClass().getName()); //$NON-NLS-1$
		}
		return fromCursor((Cursor) object);
	}

	public static Company2 fromCursor(final Cursor cursor) {
		final CompanyBuilder builder = new CompanyBuilder(
				AppUtils.getColumnString(cursor, "ID"),
				AppUtils.getColumnString(cursor, "NAME"));
		builder.profileUrl(AppUtils.getColumnString(cursor, "INFO"))
				.hall(AppUtils.getColumnString(cursor, "PROFIL"))
				.stand(AppUtils.getColumnString(cursor, "PROFILURL"))
				.web(AppUtils.getColumnString(cursor, "LAND"))
				.phone(AppUtils.getColumnString(cursor, "STADT"));
		builder.fax(AppUtils.getColumnString(cursor, "TELEFON"))
				.postalCode(AppUtils.getColumnString(cursor, "MOBILTELEFON"))
				.profile(AppUtils.getColumnString(cursor, "WEB"))
				.country(AppUtils.getColumnString(cursor, "EMAIL"))
				.email(AppUtils.getColumnString(cursor, "FAX"))
				.mobile(AppUtils.getColumnString(cursor, "PLZ"))
				.street(AppUtils.getColumnString(cursor, "ADRESSE"))
				.tagsRaw(AppUtils.getColumnString(cursor, "HALLE"));
		builder.logoVersion(AppUtils.getColumnString(cursor, "STAND")).splashId(
				AppUtils.getColumnString(cursor, "PARENT_ID"))
				.name(AppUtils.getColumnString(cursor, "PERSISTENTE_ID"))
				.pictureUrl(AppUtils.getColumnString(cursor, "LOGO"))
				.pictureText(AppUtils.getColumnString(cursor, "LOGO_VERSION"))
				.persistentId(AppUtils.getColumnString(cursor, "BILDER"));
		builder.typeName(AppUtils.getColumnString(cursor, "BILDER_TEXTE"))
				.title(AppUtils.getColumnString(cursor, "S_ORDER"))
				.parentId(AppUtils.getColumnString(cursor, "SPLASH_ID"))
				.listenIcon(AppUtils.getColumnString(cursor, "LISTENICON"));
		builder.segmentId(AppUtils.getColumnString(cursor, "HAUPTAUSSTELLER_ID"))
				.segments(AppUtils.getColumnInteger(cursor, "FLAGS"))
				.segmentFlags(AppUtils.getColumnInteger(cursor, "SEGMENTE"));
		return builder.build();
	}

	/**
	 * Equality and hash use only name, so two rows with the same name are equal regardless of id.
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
		if (name == null ? (other.name != null) : !name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 71 * hash + (name != null ? name.hashCode() : 0);
		return hash;
	}

	private static class CompanyBuilder {

		private final String id;

		private final String companyName;

		private String title;

		private String street = "";

		private String phone = "";

		private String mobile = "";

		private String fax = "";

		private String postalCode = "";

		private String email = "";

		private String web = "";

		private String country = "";

		private String profile = "";

		private String profileUrl = "";

		private String hall = "";

		private String stand = "";

		private String tagsRaw = "";

		private String logoVersion = "";

		private String splashId = "";

		private String name = "";

		private String pictureUrl = "";

		private String pictureText = "";

		private String persistentId = "";

		private String typeName = "";

		private String description = "";

		private String shortName = "";

		private String parentId = "";

		private String listenIcon = "";

		private int segments = 0;

		/**
		 * Defaults give empty strings, so fields not set from the cursor are never null unless the
		 * cursor returns null.
		 */
		private Integer segmentFlags = 0;

		private String segmentId = "";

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

		public CompanyBuilder phone(final String phone) {
			this.phone = phone;
			return this;
		}

		public CompanyBuilder segmentId(final String segmentId) {
			this.segmentId = segmentId;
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

		public CompanyBuilder postalCode(final String postalCode) {
			this.postalCode = postalCode;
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

		public CompanyBuilder country(final String country) {
			this.country = country;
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

		public CompanyBuilder hall(final String hall) {
			this.hall = hall;
			return this;
		}

		public CompanyBuilder stand(final String stand) {
			this.stand = stand;
			return this;
		}

		public CompanyBuilder tagsRaw(final String tagsRaw) {
			this.tagsRaw = tagsRaw;
			return this;
		}

		public CompanyBuilder logoVersion(final String logoVersion) {
			this.logoVersion = logoVersion;
			return this;
		}

		public CompanyBuilder splashId(final String splashId) {
			this.splashId = splashId;
			return this;
		}

		public CompanyBuilder name(final String name) {
			this.name = name;
			return this;
		}

		public CompanyBuilder pictureUrl(final String pictureUrl) {
			this.pictureUrl = pictureUrl;
			return this;
		}

		public CompanyBuilder pictureText(final String pictureText) {
			this.pictureText = pictureText;
			return this;
		}

		public CompanyBuilder persistentId(final String persistentId) {
			this.persistentId = persistentId;
			return this;
		}

		public CompanyBuilder typeName(final String typeName) {
			this.typeName = typeName;
			return this;
		}

		public CompanyBuilder parentId(final String parentId) {
			this.parentId = parentId;
			return this;
		}

		public CompanyBuilder listenIcon(final String listenIcon) {
			this.listenIcon = listenIcon;
			return this;
		}

		public CompanyBuilder segments(final int segments) {
			this.segments = segments;
			return this;
		}

		public CompanyBuilder segmentFlags(final int segmentFlags) {
			this.segmentFlags = segmentFlags;
			return this;
		}

		public Company2 build() {
			return new Company2(this);
		}

	}
}
