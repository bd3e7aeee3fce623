/*
 * Brand entity backed by one MARKEN table row, filled from a cursor by readListFields or, for the
 * fuller row, readDetailFields. The halls and stands it reports come from the exhibitor whose ID
 * is stored in firmaId; they are fetched lazily on the first getNames or getKeys call and then
 * kept in the inherited names and keys fields. The label and display name combine the brand name
 * with the company name held in firma, and flag bit 256 decides whether the brand may be marked as
 * a favourite.
 */
package de.teldatix.android.eyeguidecf.guide2015.brand;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

public final class Brand extends MultiValueEntity implements Labelled, Titled {

	private String label;

	private String sortOrder;

	private String zip;

	private String web;

	/**
	 * Stays -1 until readDetailFields reads SPLASH_ID; list-mode loads never set it.
	 */
	private Integer splashId;

	private String mobile;

	private String phone;

	private String name;

	private String logo;

	private String firma;

	private String firmaId;

	private String info;

	private String fax;

	private String email;

	private String country;

	private String city;

	private String address;

	/**
	 * Bit mask tested by hasFlag; 0 means no flags.
	 */
	private Integer brandFlags;

	/**
	 * Starts every string at "" so getters and string joins never see null; label stays null so
	 * getLabel builds it on first use.
	 */
	public Brand() {

		id = "";
		address = "";
		city = "";
		country = "";
		email = "";
		fax = "";
		info = "";
		firmaId = "";
		firma= "";
		logo = "";
		name = "";
		phone = "";
		mobile = "";
		splashId = -1;
		web = "";
		zip = "";
		sortOrder = "";
		brandFlags = 0;
		label = null;
		flags = null;
	}

	/**
	 * Used by copy(); label is not taken over, so the copy's getLabel rebuilds it from name and
	 * firma.
	 */
	protected Brand(Brand other) {

		id = other.id;
		address = other.address;
		city = other.city;
		country = other.country;
		email = other.email;
		fax = other.fax;
		info = other.info;
		logo = other.logo;
		name = other.name;
		phone = other.phone;
		mobile = other.mobile;
		splashId = other.splashId;
		web = other.web;
		zip = other.zip;
		sortOrder = other.sortOrder;
		brandFlags = other.brandFlags;
		flags = other.flags;
		firmaId = other.firmaId;
		firma= other.firma;
		
	}

	@Override
	public Entity copy() {
		return new Brand(this);
	}
	
	public boolean hasFlag(int flag) {
		// A zero brandFlags short-circuits to false; otherwise any shared bit counts, so a multi-bit
		// mask matches if one bit is set.
		return (brandFlags == 0) ? false : (flag & brandFlags) != 0;
	}
	
	@Override
	public String getTitle() {
		return sortOrder;
	}

	@Override
	public String getLabel() {
		// Caches the label after the first build; it is the brand name followed directly by the
		// company, with no separator, e.g. "Lens" and "Acme" give "LensAcme".
		if (TextUtils.isEmpty(label))
			label = getName3() + getFirma();
		return label;
	}

	public String getFirmaId() {
		return firmaId;
	}
	
	public String getFirma() {
		return firma;
	}

	public String getLogo() {
		return logo;
	}

	public String getName3() {
		return name;
	}

	@Override
	public String getName() {
		return getName3();
	}

	@Override
	public String getKeys()
	{
		// Either field missing triggers the exhibitor lookup, which sets both, so getKeys and
		// getNames share one load.
		if(names == null || keys == null) {
			loadFirmaInfo();
		}
		return super.getKeys();
	}
	
	@Override
	public String getNames() {
		if ((names == null) || (keys == null)) {
			loadFirmaInfo();
		}
		return super.getNames();
	}

	@Override
	public String getDisplayName() {
		// Prefixes the company when there is one, e.g. firma "Acme" and inherited name "Shop" give
		// "Acme - Shop"; an empty inherited name gives just "Acme".
		String name = super.getDisplayName();
		if (!TextUtils.isEmpty(firma)) {
			if (!TextUtils.isEmpty(name)) {
				name = firma + " - " + name;
			} else {
				name = firma;
			}
		}
		return name;
	}

	@Override
	public Class getEntityClass() {
		return Brand.class;
	}
	@Override
	public boolean isFavouritable() {
		// A brand with FLAGS 257 has bit 256 set and so cannot be a favourite; FLAGS 1 can.
		return !hasFlag(256);
	}
	@Override
	public String getCategory() {
		return "FIRMEN_STAENDE_REL";
	}
	@Override
	public String getCaption() {
		return firmaId;
	}
	
	@Override
	public String getSubtitle() {
		return "FIRMA_ID";
	}
	
	@Override
	public String getDescription() {
		return "STAND_ID";
	}
	@Override
	public boolean isLocal() {
		return true;
	}


	/**
	 * Reads exactly the columns in BrandQueryLoader.listColumns; renaming one column means
	 * changing both places.
	 */
	public Brand readListFields(Cursor c) {

		id = SqlHelper.getString(c, "ID", "");
		logo = SqlHelper.getString(c, "LOGO", "");
		name = SqlHelper.getString(c, "NAME", "");
		sortOrder = SqlHelper.getString(c, "S_ORDER", "");
		firma = SqlHelper.getString(c, "FIRMA", "");
		firmaId = SqlHelper.getString(c, "FIRMA_ID", "");
		brandFlags = SqlHelper.getInteger(c, "FLAGS", 0);

		return this;
	}

	public Brand readDetailFields(Cursor c) {

		// List fields are read first, so a detail row needs every list column as well.
		readListFields(c);

		address = SqlHelper.getString(c, "ADRESSE", "");
		city = SqlHelper.getString(c, "STADT", "");
		country = SqlHelper.getString(c, "LAND", "");
		email = SqlHelper.getString(c, "EMAIL", "");
		fax = SqlHelper.getString(c, "FAX", "");
		info = SqlHelper.getString(c, "INFO", "");
		phone = SqlHelper.getString(c, "TELEFON", "");
		mobile = SqlHelper.getString(c, "MOBILTELEFON", "");
		splashId = SqlHelper.getInteger(c, "SPLASH_ID", -1);
		web = SqlHelper.getString(c, "WEB", "");
		zip = SqlHelper.getString(c, "PLZ", "");

		return this;
	}

	// Takes names and keys from the owning exhibitor, falling back to empty strings.
	private void loadFirmaInfo() {
		// Loads the owning exhibitor in LIST mode, which is enough because
		// Exhibitor.readListFields already fills names from HALLE and keys from STAND.
		Exhibitor firma = (Exhibitor) new ExhibitorBaseQuery().find(LoadMode.LIST, firmaId);
		if (firma != null) {
			this.names = firma.getNames();
			this.keys = firma.getKeys();
		}
		// Setting "" when nothing was found keeps getNames and getKeys from repeating the lookup
		// on every call.
		if (names == null) {
			names = "";
		}
		if (keys == null) {
			keys = "";
		}
	}
	
	
}
