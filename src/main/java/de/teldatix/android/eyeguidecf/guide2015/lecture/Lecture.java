/*
 * Holds one lecture row read from VORTRAEGE: fromCursor fills the list columns and fromInfoCursor
 * adds the detail columns. Start and end are stored as text and parsed to dates on first access,
 * and the all-day result and display label are cached the same way. The copy constructor carries
 * over the text forms but not the parsed dates or the label, so a copy recomputes them lazily.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Lecture extends MultiValueEntity implements Labelled, Titled {

	private String infoLang;

	private String parentId;

	protected String logoList;

	protected String rawInfoLines;

	protected String info;

	protected String order;

	private String splashId;

	protected Integer flags;

	protected String title;

	protected String subtitle;

	protected String category;

	protected String location;

	protected int color;

	/**
	 * Bit value 4 in flags; list-mode queries leave out lectures with this bit set.
	 */
	public static final int F_SCEDULED = (1 << 2);

	protected String displayTitle;

	protected Boolean allDay;

	protected String endText;

	protected String startText;

	protected Date end;

	protected Date start;

	public Lecture() {
		category = "";
		color = Color.WHITE;
		end = null;
		flags = 0;
		info = "";
		location = "";
		infoLang = "";
		parentId = "";
		order = "";
		splashId = "";
		start = null;
		title = "";
		subtitle = "";
		displayTitle = null;
		allDay = null;
		rawInfoLines = "";
	}

	public Lecture(final Lecture source) {
		super(source);
		category = source.category;
		color = source.color;
		endText = source.endText;
		flags = source.flags;
		info = source.info;
		location = source.location;
		infoLang = source.infoLang;
		parentId = source.parentId;
		order = source.order;
		splashId = source.splashId;
		startText = source.startText;
		title = source.title;
		subtitle = source.subtitle;
		/* DON'T run label-renderer on copies */
		displayTitle = null;
		allDay = source.allDay;
		logoList = source.logoList;
		rawInfoLines = source.rawInfoLines;
	}

	/** All-day means: same day, starting at 00:00 and ending at 00:00 or 23:59. */
	public boolean isAllDay() {
		// Computed once and cached in allDay, which copies also inherit. Example: start and end on
		// the same day at 00:00 and 23:59 give true, while an end at 00:00 the next day gives
		// false because the day strings differ. Formatting uses the default time zone.
		if (this.allDay == null) {
			final SimpleDateFormat dayFormat = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
			if (dayFormat.format(getStart()).equals(dayFormat.format(getEnd()))) {
				final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.ROOT);
				final String startTime = timeFormat.format(getStart());
				final String endTime = timeFormat.format(getEnd());
				this.allDay = "0000".equalsIgnoreCase(startTime)
						&& ("0000".equalsIgnoreCase(endTime) || "2359".equalsIgnoreCase(endTime));
			} else {
				this.allDay = false;
			}
		}
		return this.allDay;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Entity copy() {
		return new Lecture(this);
	}

	@Override
	public String getTitle() {
		return getLectureTitle();
	}

	@Override
	public String getLabel() {
		// TextUtils.isEmpty treats null and "" alike, so an empty result is rebuilt on every call.
		// The title is joined with the location, or with getDisplayName() when no location is set.
		if (TextUtils.isEmpty(displayTitle)) {
			displayTitle = getLectureTitle();
			if (!TextUtils.isEmpty(getLocation())) {
				displayTitle = joinWithNewline(displayTitle, getLocation());
			} else {
				displayTitle = joinWithNewline(displayTitle, getDisplayName());
			}
		}
		return displayTitle;
	}


	public String getParentId() {
		return parentId;
	}

	public String getSplashId() {
		return splashId;
	}

	public Date getStart() {
		if (start == null) {
			start = SqlHelper.parseDate(startText);
		}
		return start;
	}

	public String getLectureTitle() {
		return this.title;
	}

	public String getLectureSubtitle() {
		return this.subtitle;
	}

	public String getLectureCategory() {
		return category;
	}

	public int getColor() {
		return color;
	}

	public Date getEnd() {
		if (end == null) {
			end = SqlHelper.parseDate(endText);
		}
		return end;
	}

	public String getInfo() {
		return info;
	}

	public String getLocation() {
		return location;
	}

	public String getInfoLang() {
		return infoLang;
	}

	@Override
	public String getName() {
		return getLectureTitle();
	}

	public String getLogo() {
		// Returns the whole logo string only when splitting on "|" yields a single piece. A list
		// holding several logos gives null.
		if (logoList != null) {
			final String[] logos = logoList.split("\\|");
			if ((logos != null) && (logos.length == 1)) {
				return logoList;
			}
		}
		return null;
	}

	public String[] getLogos() {
		final String[] lines = getInfoLines();
		if (lines == null) {
			return null;
		}
		// Pads the logos with empty strings so that each info line has an entry at the same index:
		// logoList "a|b" with three info lines gives ["a", "b", ""]. Logos beyond the line count
		// are kept.
		String[] logos = logoList.split("\\|");
		if (logos.length < lines.length) {
			final ArrayList<String> list = new ArrayList<String>(Arrays.asList(logos));
			while (list.size() < lines.length) {
				list.add("");
			}
			logos = list.toArray(new String[] {});
		}
		return logos;
	}

	public String[] getInfoLines() {
		if (!TextUtils.isEmpty(rawInfoLines)) {
			// Lines are split on the Unicode line separator U+2028. Empty or null raw text yields
			// null rather than an empty array.
			return rawInfoLines.split("\u2028");
		}
		return null;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public String getCategory() {
		// These three overrides return fixed names of the lecture-stand link table and its
		// columns, not lecture data. The lecture's own category comes from getLectureCategory.
		return "VORTRAEGE_STAENDE_REL";
	}

	@Override
	public String getSubtitle() {
		return "VORTRAG_ID";
	}

	@Override
	public String getDescription() {
		return "STAND_ID";
	}

	public Lecture fromCursor(final Cursor cursor) {
		this.id = SqlHelper.getString(cursor, "ID", "");
		this.order = SqlHelper.getString(cursor, "S_ORDER", "");
		this.title = SqlHelper.getString(cursor, "TITEL", "");
		this.names = SqlHelper.getString(cursor, "HALLE", "");
		this.keys = SqlHelper.getString(cursor, "STAND", "");
		this.flags = SqlHelper.getInteger(cursor, "FLAGS", 0);
		this.startText = SqlHelper.getString(cursor, "BEGINN", "");
		this.endText = SqlHelper.getString(cursor, "ENDE", "");
		this.category = SqlHelper.getString(cursor, "KATEGORIE", "");
		this.location = SqlHelper.getString(cursor, "ORT", "");
		this.logoList = SqlHelper.getString(cursor, "LOGO", (String) null);
		String str = SqlHelper.getString(cursor, "FARBE", (String) null);
		// Only a six-character value is prefixed with "#" and turned into a color; otherwise color
		// keeps its current value, which is white for a new instance. Color.parseColor throws
		// IllegalArgumentException if those characters are not hex.
		if ((str != null) && (str.length() == 6)) {
			color = Color.parseColor("#" + str);
		}
		return this;
	}

	public Lecture fromInfoCursor(final Cursor cursor) {
		this.fromCursor(cursor);
		this.info = SqlHelper.getString(cursor, "INFO", "");
		this.splashId = SqlHelper.getString(cursor, "SPLASH_ID", "");
		this.infoLang = SqlHelper.getString(cursor, "INFO_LANG", "");
		this.parentId = SqlHelper.getString(cursor, "PARENT_ID", "");
		this.subtitle = SqlHelper.getString(cursor, "UNTERTITEL", "");
		return this;
	}

	public boolean hasFlag(int id) {
		// True when any bit of id is set in flags: flags 5 with id F_SCEDULED (4) gives true, and
		// with id 2 gives false.
		return (flags != 0) && ((id & flags) != 0);
	}

	@Override
	public boolean isFavouritable() {
		// Bit 8 (value 256) set in flags makes the lecture non-favouritable.
		return !hasFlag((1 << 8));
	}

}
