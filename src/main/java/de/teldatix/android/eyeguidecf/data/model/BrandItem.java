package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

/**
 * Brand entry built from one database row; many fields are stored under names that differ from the
 * columns they are read from.
 */
public class BrandItem extends AbstractGuideItem implements Exhibitor {

	private final String uuid;

	private final String street;

	private final String phone;

	private final String mobile;

	private final String web;

	private final String email;

	private final String fax;

	private final String faxNumber;

	private final String emailAddress;

	private final String webUrl;

	private final String info;

	private final String logo;

	private final String splashId;

	private final String boothId;

	private final String company;

	private final int flags;

	/**
	 * Several fields take builder values of another name: uuid gets the NAME column, phone gets
	 * city, web gets country, and name gets the id.
	 */
	private BrandItem(final BrandBuilder builder) {
		this.id = builder.id;
		this.uuid = builder.name;
		this.title = builder.title;
		this.street = builder.street;
		this.phone = builder.city;
		this.mobile = builder.mobile;
		this.web = builder.country;
		this.email = builder.email;
		this.fax = builder.fax;
		this.faxNumber = builder.faxNumber;
		this.emailAddress = builder.emailAddress;
		this.webUrl = builder.webUrl;
		this.info = builder.info;
		this.name = builder.id;
		this.logo = builder.logo;
		this.description = builder.description;
		this.shortName = builder.shortName;
		this.sortOrder = builder.sortOrder;
		this.boothId = builder.boothId;
		this.company = builder.company;
		this.splashId = builder.splashId;
		this.flags = builder.flags;
	}

	@Override
	public String getTitle() {
		// Returns the NAME column value held in uuid, not the S_ORDER value stored in title.
		return uuid;
	}

	public String getBoothId() {
		return boothId;
	}

	public String getPhone() {
		// The literal text "null" from the database is treated as absent and yields an empty
		// string.
		return phone != null && !phone.equals("null") ? phone : "";
	}

	public String getMobile() {
		return mobile != null && !mobile.equals("null") ? mobile : "";
	}

	public String getWeb() {
		return web != null && !web.equals("null") ? web : "";
	}

	public String getEmail() {
		return email;
	}

	public String getFax() {
		return fax;
	}

	public String getStreet() {
		// Returns the FAX column value, not the ADRESSE value; getStreetText reads the street
		// field.
		return faxNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getInfo() {
		return info;
	}

	public String getSplashId() {
		return splashId;
	}

	public String getStreetText() {
		return street != null && !street.equals("null") ? street : "";
	}

	/**
	 * Comma is added only when street text is present; trim removes spaces left by empty parts,
	 * e.g. street "A" and the rest empty gives "A,".
	 */
	public String getAddressLine() {
		return ("" + getStreetText() + ("".equals(getStreetText()) ? "" : ", ") + getMobile() + " "
				+ getPhone() + " " + getWeb()).trim();
	}

	public String getLogo() {
		return logo;
	}

	@Override
	public EntityType getCategory() {
		return EntityType.BRAND;
	}

	/**
	 * True if any bit of flag is set in flags, so a multi-bit mask matches on a single bit.
	 */
	public boolean hasFlag(final int flag) {
		return (flag & flags) != 0;
	}

	@Override
	public boolean isVisibleInGuide() {
		// Bit value 256 in FLAGS hides the brand from the guide.
		return !hasFlag(256);
	}

	/**
	 * Column-to-setter mapping is not one to one by name; changing a setter target changes which
	 * getter returns which column.
	 */
	public static BrandItem fromCursor(final Cursor cursor) {
		final BrandBuilder builder = new BrandBuilder(AppUtils.getColumnString(cursor, "ID"),
				AppUtils.getColumnString(cursor, "NAME"));
		builder.info(AppUtils.getColumnString(cursor, "INFO"))
				.country(AppUtils.getColumnString(cursor, "LAND"))
				.city(AppUtils.getColumnString(cursor, "STADT"));
		builder.email(AppUtils.getColumnString(cursor, "TELEFON")).fax(
				AppUtils.getColumnString(cursor, "MOBILTELEFON"))
				.webUrl(AppUtils.getColumnString(cursor, "WEB"))
				.emailAddress(AppUtils.getColumnString(cursor, "EMAIL"))
				.faxNumber(AppUtils.getColumnString(cursor, "FAX"));
		builder.mobile(AppUtils.getColumnString(cursor, "PLZ")).street(
				AppUtils.getColumnString(cursor, "ADRESSE"))
				.logo(AppUtils.getColumnString(cursor, "LOGO"))
				.title(AppUtils.getColumnString(cursor, "S_ORDER"));
		builder.splashId(AppUtils.getColumnString(cursor, "SPLASH_ID")).boothId(
				AppUtils.getColumnString(cursor, "FIRMA_ID"))
				.company(AppUtils.getColumnString(cursor, "FIRMA"))
				.flags(AppUtils.getColumnInteger(cursor, "FLAGS"));
		return builder.build();
	}

	private static class BrandBuilder {

		private String id;

		private String name;

		private String title;

		private String street;

		private String city;

		private String mobile;

		private String country;

		private String email;

		private String fax;

		private String faxNumber;

		private String emailAddress;

		private String webUrl;

		private String info;

		private String splashId;

		private String logo;

		private String boothId;

		private int sortOrder;

		private String company;

		private int flags = 0;

		private String description;

		private String shortName;

		public BrandBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		public BrandBuilder title(final String title) {
			this.title = title;
			return this;
		}

		public BrandBuilder street(final String street) {
			this.street = street;
			return this;
		}

		public BrandBuilder city(final String city) {
			this.city = city;
			return this;
		}

		public BrandBuilder mobile(final String mobile) {
			this.mobile = mobile;
			return this;
		}

		public BrandBuilder country(final String country) {
			this.country = country;
			return this;
		}

		public BrandBuilder email(final String email) {
			this.email = email;
			return this;
		}

		public BrandBuilder fax(final String fax) {
			this.fax = fax;
			return this;
		}

		public BrandBuilder faxNumber(final String faxNumber) {
			this.faxNumber = faxNumber;
			return this;
		}

		public BrandBuilder emailAddress(final String emailAddress) {
			this.emailAddress = emailAddress;
			return this;
		}

		public BrandBuilder webUrl(final String webUrl) {
			this.webUrl = webUrl;
			return this;
		}

		public BrandBuilder info(final String info) {
			this.info = info;
			return this;
		}

		public BrandBuilder splashId(final String splashId) {
			this.splashId = splashId;
			return this;
		}

		public BrandBuilder logo(final String logo) {
			this.logo = logo;
			return this;
		}

		public BrandBuilder boothId(final String boothId) {
			this.boothId = boothId;
			return this;
		}

		public BrandBuilder company(final String company) {
			this.company = company;
			return this;
		}

		public BrandBuilder flags(final int flags) {
			this.flags = flags;
			return this;
		}

		public BrandItem build() {
			return new BrandItem(this);
		}

	}

}
