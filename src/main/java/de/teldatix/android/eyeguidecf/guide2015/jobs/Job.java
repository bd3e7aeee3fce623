/*
 * Models a job offer row from the JOBS table and resolves related data lazily on first access.
 * load fills the list columns and loadDetails adds the detail columns on top, so a list-loaded job
 * keeps empty info, location, salary and url and null dates. The owning company, the display label
 * and two texts fetched through ThemeQuery are cached in fields after their first lookup.
 * isFavouritable and hasFlag both read the FLAGS bit mask loaded with the list columns.
 */
package de.teldatix.android.eyeguidecf.guide2015.jobs;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;

import java.util.Date;

/**
 * A job offer by a company.
 */
public final class Job extends Favouritable implements Labelled, Titled {

	/**
	 * Resolved on demand by getCompany and null until then; a copy starts without it and looks it
	 * up again.
	 */
	private Exhibitor company;

	/**
	 * Null means not looked up yet; an empty string records a lookup that found nothing, so the
	 * query is not repeated.
	 */
	private String cachedDescription;
	private String cachedContact;

	private String companyId;

	private String jobTitle;

	private String info;

	private String logo;

	protected String sortOrder;

	private String location;

	private String salary;

	private String url;

	private Date startDate;

	private Date endDate;

	private Integer jobFlags;

	private String cachedDisplayName;

	public Job() {
		companyId = "";
		jobTitle = "";
		info = "";
		logo = "";
		sortOrder = "";
		location = "";
		salary = "";
		url = "";
		startDate = null;
		endDate = null;
		flags = null;
		jobFlags = 0;
		cachedDisplayName = null;
	}

	protected Job(Job source) {
		super(source);
		companyId = source.companyId;
		jobTitle = source.jobTitle;
		info = source.info;
		logo = source.logo;
		sortOrder = source.sortOrder;
		location = source.location;
		salary = source.salary;
		url = source.url;
		endDate = source.endDate;
		startDate = source.startDate;
		jobFlags = source.jobFlags;
		cachedDisplayName = null;	// forces recomputation of display name when the display name is compiled on demand in getLabel below
	}

	public boolean hasFlag(int flag) {
		// Tests bits of the FLAGS mask: with jobFlags 260, hasFlag(256) gives 260 & 256 = 256, so
		// true, while hasFlag(1) gives 0, so false. jobFlags is unboxed here, and the constructor
		// and load both default it to 0.
		return jobFlags != 0 && (flag & jobFlags) != 0;
	}

	@Override
	public Entity copy() {
		return new Job(this);
	}

	@Override
	public String getTitle() {
		// Returns the S_ORDER sort key, not the job title, which getName and getJobTitle return.
		return sortOrder;
	}

	@Override
	public String getLabel() {
		// The cache is tested for emptiness rather than null, so a label that comes out empty,
		// such as an empty title with no company, is rebuilt on every call.
		if (TextUtils.isEmpty(cachedDisplayName)) {
			cachedDisplayName = getJobTitle();
			// With a company, its getName4 value and then its display name are appended after the
			// job title through joinWithNewline.
			if (getCompany() != null) {
				cachedDisplayName = joinWithNewline(cachedDisplayName, getCompany().getName4());
				cachedDisplayName = joinWithNewline(cachedDisplayName, getCompany().getDisplayName());
			}
		}
		return cachedDisplayName;
	}

	public String getCompanyId() {
		return companyId;
	}

	public Exhibitor getCompany() {
		// Looked up only when a company id is present; if the loader returns null, the lookup
		// repeats on the next call.
		if ((company == null) && !TextUtils.isEmpty(getCompanyId())) {
			company = EntityLoader.getExhibitor(getCompanyId());
		}
		return company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public String getInfo() {
		return info;
	}

	public String getLogo() {
		return logo;
	}

	public String getLocation() {
		return location;
	}

	public String getSalary() {
		return salary;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getCachedDescription() {
		if (cachedDescription == null) {
			final ThemeQuery themeQuery = new ThemeQuery();
			cachedDescription = themeQuery.getJobLevel(id);
			// Storing the empty string marks the lookup as done, while callers still receive null
			// for a missing value.
			if (cachedDescription == null) { cachedDescription = ""; }
		}
		return TextUtils.isEmpty(cachedDescription) ? null : cachedDescription;
	}

	public String getCachedContact() {
		if (cachedContact == null) {
			final ThemeQuery themeQuery = new ThemeQuery();
			// Same caching scheme as getCachedDescription, filled from ThemeQuery.getJobType.
			cachedContact = themeQuery.getJobType(id);
			if (cachedContact == null) { cachedContact = ""; }
		}
		return TextUtils.isEmpty(cachedContact) ? null : cachedContact;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getName() {
		return getJobTitle();
	}

	public Job load(Cursor cursor) {
		id = SqlHelper.getString(cursor, "ID", "");
		companyId = SqlHelper.getString(cursor, "FIRMA_ID", "");
		jobTitle = SqlHelper.getString(cursor, "TITEL", "");
		logo = SqlHelper.getString(cursor, "LOGO", "");
		sortOrder = SqlHelper.getString(cursor, "S_ORDER", "");
		jobFlags = SqlHelper.getInteger(cursor, "FLAGS", 0);
		return this;
	}

	public Job loadDetails(Cursor cursor) {
		// Runs the list load first, so the cursor must carry both list and detail columns, as
		// DETAIL_COLUMNS provides.
		load(cursor);
		info = SqlHelper.getString(cursor, "INFO", "");
		location = SqlHelper.getString(cursor, "ORT", "");
		salary = SqlHelper.getString(cursor, "GEHALT", "");
		url = SqlHelper.getString(cursor, "URL", "");
		// SDATUM becomes the start date and VDATUM the end date, both parsed from text by
		// SqlHelper.parseDate.
		startDate = SqlHelper.parseDate(SqlHelper.getString(cursor, "SDATUM", ""));
		endDate = SqlHelper.parseDate(SqlHelper.getString(cursor, "VDATUM", ""));
		return this;
	}

	@Override
	public Class getEntityClass() {
		return Job.class;
	}

	@Override
	public boolean isFavouritable() {
		return !hasFlag(256);
	}

	@Override
	public boolean isLocal() {
		return true;
	}
}
