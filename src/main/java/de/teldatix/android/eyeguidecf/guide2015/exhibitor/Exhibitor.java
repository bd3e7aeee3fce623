/*
 * Exhibitor entity backed by a FIRMEN row, filled from a cursor by readListFields or, for the
 * fuller row, readDetailFields. List loading also stores the hall (HALLE) and stand (STAND) values
 * in the inherited names and keys fields, which Brand borrows through a LIST-mode lookup.
 * exhibitorFlags is a bit mask read by hasFlag and set by addFlags, and bit 256 blocks
 * favouriting. withoutOrderPrefix derives a copy whose sort order has a leading marker removed.
 */
package de.teldatix.android.eyeguidecf.guide2015.exhibitor;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

public final class Exhibitor extends MultiValueEntity implements Labelled, Titled {

	protected String address;

	protected String city;

	protected String country;

	protected String email;

	protected String fax;

	protected Integer exhibitorFlags;

	protected Integer segments;

	protected String info;

	protected String profile;

	protected String listIcon;

	protected String logo;

	protected String name;

	protected String parentId;

	protected String phone;

	protected String mobile;

	protected String profileUrl;

	/**
	 * Stored as a string here, unlike the Integer in Brand.
	 */
	protected String splashId;

	protected String web;

	protected String zip;

	protected String sortOrder;

	protected String label;

	public Exhibitor() {

		address = "";
		city = "";
		country = "";
		email = "";
		fax = "";
		exhibitorFlags = 0;
		segments = 0;
		info = "";
		profile = "";
		listIcon = "";
		logo = "";
		name = "";
		parentId = "";
		phone = "";
		mobile = "";
		profileUrl = "";
		splashId = "";
		web = "";
		zip = "";
		sortOrder = "";
		label = null;
		// mainExhibitorId starts as "", so isMainExhibitor compares id against "" until a row is
		// read.
		mainExhibitorId = "";
	}

	protected Exhibitor(Exhibitor other) {
		super(other);
		address = other.address;
		city = other.city;
		country = other.country;
		email = other.email;
		fax = other.fax;
		exhibitorFlags = other.exhibitorFlags;
		segments = other.segments;
		info = other.info;
		profile = other.profile;
		listIcon = other.listIcon;
		logo = other.logo;
		name = other.name;
		parentId = other.parentId;
		phone = other.phone;
		mobile = other.mobile;
		profileUrl = other.profileUrl;
		splashId = other.splashId;
		web = other.web;
		zip = other.zip;
		sortOrder = other.sortOrder;
		mainExhibitorId = other.mainExhibitorId;
	}

	@Override
	public Entity copy() {
		return new Exhibitor(this);
	}

	public String getCountry() {
		return country;
	}

	public void addFlags(int flag) {
		// ORs the bits into the mask, so adding a flag twice changes nothing and no bit is ever
		// cleared.
		exhibitorFlags |= flag;
	}
	
	public boolean hasFlag(int flag) {
		return (exhibitorFlags == 0) ? false : (flag & exhibitorFlags) != 0;
	}

	public Integer getSegments() {
		return segments;
	}

	public String getListIcon() {
		return listIcon;
	}

	public String getLogo() {
		return logo;
	}

	public String getInfo() {
		return info;
	}

	public String getName4() {
		return name;
	}

	public boolean hasParent() {
		// Both "" and "-1" mean no parent, the same two values getKey treats as missing.
		return !parentId.equals("") && !parentId.equals("-1");
	}

	public String getParentId() {
		return parentId;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public String getTitle() {
		return sortOrder;
	}

	@Override
	public java.lang.String getName() {
		return getName4();
	}

	@Override
	public String getKey() {
		// Falls back to getCode() when parentId is null, empty or "-1".
		return (TextUtils.isEmpty(parentId) || parentId.equals("-1")) ? getCode()
				: parentId;
	}

	@Override
	public Class getEntityClass() {
		return Exhibitor.class;
	}

	public boolean isMainExhibitor() {
		// True when the row's HAUPTAUSSTELLER_ID equals its own ID.
		return id.equals(mainExhibitorId);
	}

	private String mainExhibitorId;

	public Exhibitor readListFields(Cursor c) {
		id = SqlHelper.getString(c, "ID", "");
		// FLAGS and SEGMENTE fall back to 0, which hasFlag treats as no flags set.
		exhibitorFlags = SqlHelper.getInteger(c, "FLAGS", 0);
		segments = SqlHelper.getInteger(c, "SEGMENTE", 0);
		listIcon = SqlHelper.getString(c, "LISTENICON", "");
		logo = SqlHelper.getString(c, "LOGO", "");
		name = SqlHelper.getString(c, "NAME", "");
		parentId = SqlHelper.getString(c, "PARENT_ID", "");
		sortOrder = SqlHelper.getString(c, "S_ORDER", "");
		// HALLE and STAND fill the inherited names and keys, which getNames and getKeys return.
		names = SqlHelper.getString(c, "HALLE", "");
		keys = SqlHelper.getString(c, "STAND", "");
		country = SqlHelper.getString(c, "LAND", "");
		mainExhibitorId = SqlHelper.getString(c, "HAUPTAUSSTELLER_ID", "");
		return this;
	}

	public Exhibitor readDetailFields(Cursor c) {
		// Detail loading reads the list fields first and then reads LAND again; both reads give
		// the same value.
		readListFields(c);
		address = SqlHelper.getString(c, "ADRESSE", "");
		city = SqlHelper.getString(c, "STADT", "");
		country = SqlHelper.getString(c, "LAND", "");
		email = SqlHelper.getString(c, "EMAIL", "");
		fax = SqlHelper.getString(c, "FAX", "");
		info = SqlHelper.getString(c, "INFO", "");
		profile = SqlHelper.getString(c, "PROFIL", "");
		phone = SqlHelper.getString(c, "TELEFON", "");
		mobile = SqlHelper.getString(c, "MOBILTELEFON", "");
		profileUrl = SqlHelper.getString(c, "PROFILURL", "");
		splashId = SqlHelper.getString(c, "SPLASH_ID", "");
		web = SqlHelper.getString(c, "WEB", "");
		zip = SqlHelper.getString(c, "PLZ", "");
		return this;
	}

	// Returns a copy whose sort order lost its leading prefix, or null if it has none.
	public Exhibitor withoutOrderPrefix() {

		Exhibitor stand = null;

		if ((sortOrder != null) && (sortOrder.startsWith(" "))) {

			stand = (Exhibitor) copy();

			// Traces: " A Foo" has a space at index 2 and becomes "Foo"; " A01Foo" starts with "
			// A0" and becomes "Foo"; " Foo" matches neither and loses only its leading space, also
			// giving "Foo".
			if ((sortOrder.length() > 3) && (sortOrder.charAt(2) == ' '))
				stand.sortOrder = sortOrder.substring(3);
			else if ((sortOrder.length() > 4)
					&& (sortOrder.startsWith(" A0") || sortOrder
							.startsWith(" B0")))
				stand.sortOrder = sortOrder.substring(4);
			else
				stand.sortOrder = sortOrder.substring(1);
		}

		return stand;
	}

	@Override
	public String getLabel() {
		if (TextUtils.isEmpty(label))
			label = joinWithNewline(getName4(), getDisplayName());
		return label;
	}

	@Override
	public boolean isFavouritable() {
		// With exhibitorFlags 256 or 257 the exhibitor cannot be a favourite.
		return !hasFlag(256);
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public String getCategory() {
		return "FIRMEN_STAENDE_REL";
	}

	@Override
	public String getSubtitle() {
		return "FIRMA_ID";
	}

	@Override
	public String getDescription() {
		return "STAND_ID";
	}

}
