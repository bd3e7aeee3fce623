/*
 * Builds an immutable brand record from one database row through fromCursor and a private builder,
 * then serves it as a guide item. The address getters turn null or the literal text "null" into
 * empty strings, so getAddressLine can join them without checks. Visibility, and with it
 * favouritability, depends on bit 256 of the FLAGS column. The category is fixed to BRAND, which
 * selects the entity class under which SyncManager stores this brand's state.
 */
package de.teldatix.android.eyeguidecf.data.model;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.util.AppUtils;

/**
 * Brand entry built from one database row.
 */
public class BrandItem extends AbstractGuideItem implements Exhibitor {

	/**
	 * Holds the NAME column; getTitle returns this value instead of the inherited title.
	 */
	private final String brandName;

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

	private final String logo;

	private final String splashId;

	private final String companyId;

	private final String company;

	/**
	 * Bit mask from the FLAGS column, tested with hasFlag; it stays 0 when the builder's flags
	 * setter is never called.
	 */
	private final int flags;

	/**
	 * The inherited guideId gets the id; the NAME column is held in brandName.
	 */
	private BrandItem(final BrandBuilder builder) {
		this.id = builder.id;
		this.brandName = builder.name;
		this.title = builder.title;
		this.street = builder.street;
		this.city = builder.city;
		this.postalCode = builder.postalCode;
		this.country = builder.country;
		this.phone = builder.phone;
		this.mobile = builder.mobile;
		this.fax = builder.fax;
		this.email = builder.email;
		this.web = builder.web;
		this.info = builder.info;
		this.guideId = builder.id;
		this.logo = builder.logo;
		// BrandBuilder has no setters for description, shortName or sortOrder, so these keep the
		// builder defaults of null, null and 0.
		this.description = builder.description;
		this.shortName = builder.shortName;
		this.sortOrder = builder.sortOrder;
		this.companyId = builder.companyId;
		this.company = builder.company;
		this.splashId = builder.splashId;
		this.flags = builder.flags;
	}

	@Override
	public String getTitle() {
		// Returns the NAME column value held in brandName, not the S_ORDER value stored in title.
		return brandName;
	}

	public String getCompanyId() {
		return companyId;
	}

	/**
	 * The text "null" counts as a missing value, so a column stored as that word shows as empty;
	 * the same rule holds for postal code, country and street.
	 */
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

	public String getSplashId() {
		return splashId;
	}

	public String getStreet() {
		return street != null && !street.equals("null") ? street : "";
	}

	/**
	 * The comma is added only after a non-empty street. For example, street "Main St 1", postal
	 * code "12345", city "Town" and country "X" give "Main St 1, 12345 Town X". With an empty
	 * street the result is "12345 Town X", and when every part is empty the spaces trim away to
	 * "".
	 */
	public String getAddressLine() {
		return ("" + getStreet() + ("".equals(getStreet()) ? "" : ", ") + getPostalCode() + " "
				+ getCity() + " " + getCountry()).trim();
	}

	public String getLogo() {
		return logo;
	}

	@Override
	public EntityType getCategory() {
		return EntityType.BRAND;
	}

	/**
	 * True when any bit of flag is also set in flags. For example, flags 260 (256 + 4) with flag
	 * 256 gives true, and with flag 8 it gives false.
	 */
	public boolean hasFlag(final int flag) {
		return (flag & flags) != 0;
	}

	@Override
	public boolean isVisibleInGuide() {
		// A set bit 256 hides the brand, and isFavouritable then returns false as well.
		return !hasFlag(256);
	}

	/**
	 * Reads each column by name through AppUtils. S_ORDER goes into title, which getTitle does not
	 * return, and FIRMA_ID and FIRMA go into companyId and company. No column is read for
	 * description, short name or sort order.
	 */
	public static BrandItem fromCursor(final Cursor cursor) {
		final BrandBuilder builder = new BrandBuilder(AppUtils.getColumnString(cursor, "ID"),
				AppUtils.getColumnString(cursor, "NAME"));
		builder.info(AppUtils.getColumnString(cursor, "INFO"))
				.country(AppUtils.getColumnString(cursor, "LAND"))
				.city(AppUtils.getColumnString(cursor, "STADT"));
		builder.phone(AppUtils.getColumnString(cursor, "TELEFON")).mobile(
				AppUtils.getColumnString(cursor, "MOBILTELEFON"))
				.web(AppUtils.getColumnString(cursor, "WEB"))
				.email(AppUtils.getColumnString(cursor, "EMAIL"))
				.fax(AppUtils.getColumnString(cursor, "FAX"));
		builder.postalCode(AppUtils.getColumnString(cursor, "PLZ")).street(
				AppUtils.getColumnString(cursor, "ADRESSE"))
				.logo(AppUtils.getColumnString(cursor, "LOGO"))
				.title(AppUtils.getColumnString(cursor, "S_ORDER"));
		builder.splashId(AppUtils.getColumnString(cursor, "SPLASH_ID")).companyId(
				AppUtils.getColumnString(cursor, "FIRMA_ID"))
				.company(AppUtils.getColumnString(cursor, "FIRMA"))
				.flags(AppUtils.getColumnInteger(cursor, "FLAGS"));
		return builder.build();
	}

	/**
	 * Mutable holder that the private constructor copies field by field; any field left unset
	 * reaches the item as null, or as 0 for flags and sortOrder.
	 */
	private static class BrandBuilder {

		private String id;

		private String name;

		private String title;

		private String street;

		private String city;

		private String postalCode;

		private String country;

		private String phone;

		private String mobile;

		private String fax;

		private String email;

		private String web;

		private String info;

		private String splashId;

		private String logo;

		private String companyId;

		private int sortOrder;

		private String company;

		private int flags = 0;

		private String description;

		private String shortName;

		/**
		 * Id and name are the only values needed up front. Every other value is set through
		 * setters that return this, so calls can be chained.
		 */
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

		public BrandBuilder postalCode(final String postalCode) {
			this.postalCode = postalCode;
			return this;
		}

		public BrandBuilder country(final String country) {
			this.country = country;
			return this;
		}

		public BrandBuilder phone(final String phone) {
			this.phone = phone;
			return this;
		}

		public BrandBuilder mobile(final String mobile) {
			this.mobile = mobile;
			return this;
		}

		public BrandBuilder fax(final String fax) {
			this.fax = fax;
			return this;
		}

		public BrandBuilder email(final String email) {
			this.email = email;
			return this;
		}

		public BrandBuilder web(final String web) {
			this.web = web;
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

		public BrandBuilder companyId(final String companyId) {
			this.companyId = companyId;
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
