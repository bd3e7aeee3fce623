package de.teldatix.android.eyeguidecf.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.GuideItem;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static date, time, color, cursor, file and format helpers. Everything is static and nothing
 * keeps per-call state except the three shared formatter fields below.
 */
public final class AppUtils {

	/**
	 * These three formatters are shared static instances and SimpleDateFormat keeps mutable state,
	 * so concurrent callers of formatMinute, parseMinute, formatRfc822 and parseUtcIsoDate share
	 * one parser each.
	 */
	private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
	private static final SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
	/**
	 * The pattern has no 'T' separator because parseUtcIsoDate strips "T" and "Z" before parsing,
	 * so "2016-06-25T10:30:00Z" is parsed as "2016-06-2510:30:00".
	 */
	private static final DateFormat utcIsoFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.ROOT);

	/**
	 * Try to parse a date string using a specific date format.
	 * 
	 * @param format
	 *            Formatting string
	 * @param dateString
	 *            The input date as a string
	 * @param locale
	 *            The current locale
	 * @return The parsed date or null, if parsing failed
	 */
	private static Date parseDateWithPattern(final String format, final String dateString, final Locale locale) {
		// Any exception, including a parse failure or a null input, turns into null so that
		// callers can try the next pattern in a list.
		try {
			return new SimpleDateFormat(format, locale).parse(dateString);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Parses the given input string after RFC822 rules.
	 * 
	 * @param dateString
	 *            The input date as a string
	 * @return The parsed date or null, if parsing failed
	 */
	private static Date parseRfc822Date(final String dateString) {

		Date result = null;

		// The order matters because the first pattern that parses wins: two-digit day with a
		// numeric zone comes first, and zone-less variants come last so a trailing zone is never
		// silently dropped by a looser pattern.
		final String[] patterns = new String[] { "EEE, dd MMM yyyy HH:mm:ss ZZZ", "EEE, d MMM yyyy HH:mm:ss ZZZ",
				"EEE, d MMM yyyy HH:mm ZZZ", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm zzz", "EEE, d MMM yyyy HH:mm:ss", "EEE, d MMM yyyy HH:mm" };

		final String[] newpatterns = new String[] { "d MMM yyyy HH:mm:ss zzz",  "d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss", "d MMM yyyy HH:mm" };
		
		// A comma is taken to mean a leading weekday such as "Sat, 25 Jun 2016 10:00 +0200";
		// without one, only the weekday-free patterns are tried.
		if (dateString.contains(",")) {
			// try strings that start with a week day

			for (final String format : patterns) {
				result = parseDateWithPattern(format, dateString, Locale.ENGLISH);

				// stop if a parser succeeded
				if (result != null) {
					break;
				}
			}
		} else {
			// try strings that lack a week day

			for (final String format : newpatterns) {
				result = parseDateWithPattern(format, dateString, Locale.ENGLISH);

				// stop if a parser succeeded
				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	private static Date parseIsoDate(String dateString) {
		Date newDate = null;
		
		// Tried in order: numeric offset, then offset with milliseconds, then no offset at all.
		String[] patterns = new String[] { "yyyy-MM-dd'T'HH:mm:ssZZZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ","yyyy-MM-dd'T'HH:mm:ss"};
		// A literal "Z" becomes the offset "-0000" so that the ZZZ pattern can read it. This runs
		// after parseDate has upper-cased the input, so a lowercase "z" is covered as well.
		dateString = dateString.replace("Z","-0000") ;
		
		// This removes colons from index 19 on, turning a colon offset into a plain one:
		// "2016-06-25T10:30:00+02:00" becomes "2016-06-25T10:30:00+0200". With milliseconds,
		// index 19 is the '.' instead, so only the offset colons are removed.
		if (dateString.length()>20)
			dateString = dateString.substring(0,19) + dateString.substring(19).replace(":","");

		for (String pattern : patterns)
		{
			newDate = parseDateWithPattern(pattern, dateString, Locale.ENGLISH);
			if (newDate!=null) return newDate;
		}
		
		return newDate;
		
	}

	/**
	 * Tries the RFC 822 forms first and falls back to the ISO forms. Returns null when no pattern
	 * matches, and throws on null input.
	 */
	public static Date parseDate(String dateString) {
		// Upper-casing is what lets "t" and "z" in the ISO branch match 'T' and the "Z"
		// replacement. The RFC branch is still fine because English month and day names parse
		// without regard to case.
		dateString = dateString.toUpperCase();

		Date newDate = parseRfc822Date(dateString);
		
		if (newDate==null) newDate = parseIsoDate(dateString);

		return newDate;
	}

	/**
	 * Formats the given instance as "yyyyMMddHHmmss".
	 * 
	 * @param instance
	 *            The instance to format
	 * @return A formatted string representation of the given instance
	 */
	public static String formatCompactTimestamp(final Date instance) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(instance);
	}

	/**
	 * Returns a compact string representation of the current time in the default
	 * local time zone (format: "yyyyMMddHHmmss").
	 * 
	 * @return The string representation of the current time
	 */
	public static String currentTimestamp() {
		return formatCompactTimestamp(new Date());
	}

	/**
	 * Returns a string representation of the current time in UTC (format
	 * "yyyy-MM-dd HH:mm:ss").
	 * 
	 * @return The string representation of the current time in UTC
	 */
	public static String currentUtcDateTime() {
		return formatUtcDateTime(new Date());
	}

	/**
	 * Formats a date instance in UTC as "yyyy-MM-dd HH:mm:ss".
	 * 
	 * @param instance
	 *            The instance to format
	 * @return The date instance as a string
	 */
	public static String formatUtcDateTime(final Date instance) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return dateFormat.format(instance);
	}

	/**
	 * Parses a string with format "yyyyMMddHHmmss".
	 * 
	 * @param timestamp
	 *            The string to parse
	 * @return The timestamp in milliseconds or 0 if parsing failed
	 */
	public static long parseCompactTimestamp(final String timestamp) {
		// A fresh instance is created on every call, so this method needs no synchronization. It
		// uses the default time zone, which matches formatCompactTimestamp.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);

		try {
			return dateFormat.parse(timestamp.trim()).getTime();
		} catch (final ParseException e) {
			AppLog.logError(AppUtils.class.getName(), e);
			// Zero stands for "unparseable", so callers cannot tell it apart from the epoch
			// itself.
			return 0;
		}
	}

	/**
	 * Parses an ISO-like date/time string in UTC into a date instance.
	 * 
	 * @param dateTimeString
	 *            The string to parse
	 * @return A date instance or null, if parsing failed
	 */
	public static Date parseUtcIsoDate(final String dateTimeString) {
		// The time zone is set again on the shared instance on every call because the field itself
		// is created without one.
		utcIsoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			// Stripping "T" and "Z" turns "2016-06-25T10:30:00Z" into "2016-06-2510:30:00" to fit
			// utcIsoFormat. Any offset other than Z is not handled here.
			return utcIsoFormat.parse(dateTimeString.replace("Z", "").replace("T", ""));
		} catch (ParseException e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Formats a date instance in UTC as "yyyy-MM-dd'T'HH:mm:ss'Z'".
	 * 
	 * @param instance
	 *            The instance to format
	 * @return The date instance as a string
	 */
	public static String formatUtcIsoDateTime(final Date instance) {
		// Date and time are formatted separately and joined with literal "T" and "Z". Both
		// formatters must use UTC, or the trailing "Z" would be wrong.
		final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		final DateFormat isoTimeFormat = new java.text.SimpleDateFormat("HH:mm:ss", Locale.ROOT);
		isoTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return isoDateFormat.format(instance) + "T" + isoTimeFormat.format(instance) + "Z";
	}

	/**
	 * Checks whether a date/time instance is older than a given threshold.
	 * 
	 * @param instance
	 *            The instance to check
	 * @param timoutInMilliseconds
	 *            The timeout in milli seconds
	 * @return true, if the instance is older than the given span
	 */
	public static boolean isOlderThan(final Date instance, final long timoutInMilliseconds) {
		// Returns true at exactly the threshold. A date in the future gives a negative difference
		// and so counts as not older for any non-negative timeout.
		return System.currentTimeMillis() - instance.getTime() >= timoutInMilliseconds;
	}

	/**
	 * Returns index of a specific column in a cursor.
	 * 
	 * @param cur
	 *            Cursor
	 * @param str
	 *            Name of the column
	 * @return Index of the column
	 */
	public synchronized static int getColumnIndex(Cursor cur, String str) {
		// An empty cursor returns -1 even if the column exists, so this cannot be used to inspect
		// the schema of an empty result.
		if (cur == null || cur.getCount() < 1 || str == null || TextUtils.isEmpty(str)) {
			return -1;
		}

		// Tries the exact name, then upper case, then lower case. Unlike getColumnString, the case
		// conversion here uses the default locale.
		int ret = cur.getColumnIndex(str);
		if (ret > -1)
			return ret;
		ret = cur.getColumnIndex(str.toUpperCase());
		if (ret > -1)
			return ret;
		return cur.getColumnIndex(str.toLowerCase());
	}

	/**
	 * Returns a string from a specific column from a cursor's current position.
	 * 
	 * @param cur
	 *            Cursor
	 * @param str
	 *            Name of the column
	 * @return Column as string
	 */
	public synchronized static String getColumnString(Cursor cur, String str) {
		if (cur == null || cur.getCount() < 1) {
			return "";
		}
		int ret = -1;
		// A cursor still positioned before the first row is moved to row 0. Any other position is
		// kept and read from as it is.
		if (-1 == cur.getPosition()) {
			cur.moveToFirst();
		}
		String retStr = "";
		ret = cur.getColumnIndex(str);
		if (ret > -1) {
			retStr = cur.getString(ret);
		} else {
			ret = cur.getColumnIndex(str.toUpperCase(Locale.ENGLISH));
			if (ret > -1) {
				retStr = cur.getString(ret);
			} else {
				ret = cur.getColumnIndex(str.toLowerCase(Locale.ENGLISH));
				if (ret > -1) {
					retStr = cur.getString(ret);
				} else {
					AppLog.log("WARNING: unknown field: " + str);
				}
			}
		}

		// Both a SQL NULL and the literal text "null" in any case collapse to an empty string, so
		// callers never receive null.
		if (null == retStr || (!TextUtils.isEmpty(retStr) && retStr.equalsIgnoreCase("null"))) {
			return "";
		}
		return retStr;
	}

	/**
	 * Returns an integer from a specific column from a cursor's current position.
	 * 
	 * @param cur
	 *            Cursor
	 * @param str
	 *            Name of the column
	 * @return Column as integer
	 */
	public static Integer getColumnInteger(Cursor cur, String str) {
		// An empty or missing value gives -1. Non-numeric text throws NumberFormatException from
		// Integer.valueOf.
		String s = getColumnString(cur, str);
		if (!TextUtils.isEmpty(s))
			return Integer.valueOf(s);
		return -1;
	}

	public static String formatMinute(final Date instance) {
		return minuteFormat.format(instance);
	}

	public static String formatRfc822(final Date instance) {
		return rfc822Format.format(instance);
	}

	public static Date parseMinute(final String str) throws ParseException {
		return minuteFormat.parse(str);
	}

	/**
	 * Formats a date instance as a full date and time (localized format).
	 * 
	 * @param date Instance to format.
	 * @return A string representing the date and time.
	 */
	public static String formatDateAndTime(final Date date) {
		return formatDateOptionalTime(date, false);
	}

	/**
	 * Formats the date and time into separate strings.
	 * 
	 * @param date
	 *            The input date.
	 * @return A pair with two string objects for date and time.
	 */
	public static String[] formatDatePair(final Date date) {
		// prepare
		final Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(date);

		// return list
		final String[] dateParts = new String[2];

		// Both parts use the device's user-chosen short date and time formats, so
		// buildDateRangeText compares strings that depend on the locale.
		dateParts[0] = getDateFormat().format(rightNow.getTime());
		dateParts[1] = getTimeFormat().format(rightNow.getTime());
		return dateParts;
	}

	/**
	 * Formats the given date as a short string (e.g., dd.mm.yyyy).
	 * 
	 * @param date
	 *            The input date.
	 * @return A short string representation of the date.
	 */
	public static String formatDate(final Date date) {
		return getDateFormat().format(date);
	}

	public static String formatTime(final Date date) {
		return getTimeFormat().format(date);
	}

	/**
	 * Formats the given date as a full string (date and time in most cases).
	 * 
	 * @param date
	 *            The input date.
	 * @param onlyDate
	 *            False to include the time, too. If set to true, the method determines
	 *            automatically if the input time string should be ignored: this is the case when
	 *            the date object has no associated hours, minutes and seconds (all-day event).
	 * @return A string representation of the date.
	 */
	public static String formatDateOptionalTime(final Date date, final boolean onlyDate) {
		// prepare
		final Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(date);

		// date and time (locale specific)
		if (onlyDate && rightNow.get(Calendar.HOUR_OF_DAY) == 0 && rightNow.get(Calendar.MINUTE) == 0 && rightNow.get(Calendar.SECOND) == 0) {
			return getDateFormat().format(date);
		} else {
			return getDateFormat().format(date) + " " + getTimeFormat().format(date);
		}
	}

	private static DateFormat getDateFormat() {
		// The user's date settings are read through the application instance, so this requires
		// EyeGuideCFApp to be initialized.
		return android.text.format.DateFormat.getDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
	}

	private static DateFormat getTimeFormat() {
		return android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
	}

	private static DateFormat getLongDateFormat() {
		return android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
	}

	/**
	 * Formats the given date as a long and readable string in the UI language of the
	 * device, optionally followed by the time.
	 * 
	 * @param date
	 *            Date to format.
	 * @param includeTime
	 *            {@code true} to append the time.
	 * @return Date as a nicely formatted {@link String}.
	 */
	public static String formatLongDate(final Date date, final boolean includeTime) {
		final String result = getLongDateFormat().format(date);

		if (includeTime) {
			return result + " " + getTimeFormat().format(date);
		} else {
			return result;
		}
	}

	/**
	 * Returns the date separator of the current locale, e.g., ".".
	 * 
	 * @return The date separator as defined in the default locale.
	 */
	public static String getDateSeparator() {
		// The default SimpleDateFormat pattern follows the default locale. The first character
		// that is not a word character is taken as the separator; for example, a pattern "dd.MM.yy
		// HH:mm" yields ".".
		DateFormat formatter = new SimpleDateFormat();
		final String pattern = ((SimpleDateFormat) formatter).toPattern();

		final Pattern formatPattern = Pattern.compile("[^\\w]");

		final Matcher matcher = formatPattern.matcher(pattern);
		if (matcher.find()) {
			final String result = matcher.group(0);
			if (!TextUtils.isEmpty(result)) {
				return result;
			}
		}

		// default separator: dot
		return ".";
	}

	/**
	 * Returns the time separator of the current locale, e.g., ":".
	 * 
	 * @return The time separator as defined in the default locale.
	 */
	public static String getTimeSeparator() {
		// fixed time (1900-01-01) with minutes to initialize the pattern string
		final Calendar calendar = GregorianCalendar.getInstance();
		// A minute of 33 is chosen so that "33" appears uniquely in the formatted time. The
		// character right before it, for example ':' in "0:33", is the separator.
		calendar.set(1900, Calendar.JANUARY, 1, 0, 33, 0);

		final String pattern = android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext()).format(
				calendar.getTime());

		final int offset = pattern.indexOf("33");
		// An offset of 0 or "not found" falls back to ":".
		if (offset >= 1) {
			return pattern.substring(offset - 1, offset);
		} else {
			return ":";
		}
	}

	/**
	 * Helper function for joining equivalent date parts (strings) between a starting date and an end date.
	 * 
	 * @param starting
	 *            The starting date and time (in two strings)
	 * @param ending
	 *            The end date and time (in two strings)
	 * @return A nicely formatted and joined string with date and time
	 */
	private static String buildDateRangeText(final String[] starting, final String[] ending, final boolean isDateLate) {
		// The arrays hold {date, time} pairs from formatDatePair. Detecting midnight and 23:59
		// relies on the time string ending in "00:00" or "23:59", which does not hold for 12-hour
		// formats with an AM/PM suffix.
		final String allDayEventText = EyeGuideCFApp.getInstance().getString(R.string.talk_details_allday);
		final String startFromText = EyeGuideCFApp.getInstance().getString(R.string.talk_details_startsfrom);

		String tempDetails;
		if (starting[1].endsWith("00:00") && (ending[1].endsWith("00:00") || ending[1].endsWith("23:59"))) {
			// talk_details_allday
			final StringBuilder builder = new StringBuilder();
			// When isDateLate is true the date is shown: one day gives "date all-day", and several
			// days give "start - end". When it is false only the all-day label appears.
			if (isDateLate) {
				builder.append(starting[0]);
				if (!starting[0].equals(ending[0])) {
					builder.append(" - ").append(ending[0]);
				} else {
					builder.append(' ').append(allDayEventText);
				}
			} else {
				builder.append(allDayEventText);
			}

			tempDetails = builder.toString();

		} else if (starting[0].equals(ending[0]) && starting[1].equals(ending[1])) {
			// talk_details_startsfrom
			final StringBuilder sb = new StringBuilder();
			if (isDateLate) {
				sb.append(starting[0]).append(' ');
			}

			sb.append(startFromText).append(" ").append(starting[1]);

			tempDetails = sb.toString();
		} else {
			// show start and end date
			final StringBuilder sb = new StringBuilder();
			if (isDateLate) {
				sb.append(starting[0]).append(' ');
			}
			sb.append(' ').append(starting[1]).append(" - ");
			// The end date is repeated only when it differs from the start date, for example
			// "25.6. 10:00 - 26.6. 12:00".
			if (isDateLate && !ending[0].equals(starting[0])) {
				sb.append(ending[0]).append(' ');
			}
			sb.append(ending[1]);

			tempDetails = sb.toString();
		}
		return tempDetails;
	}

	public static String formatDateRange(final Date starting, final Date ending) {
		return formatDateRangeOptional(starting, ending, true);
	}

	public static String formatDateRangeOptional(final Date starting, final Date ending, final boolean isDateLate) {
		// determine event's time
		final String[] starDateParts = formatDatePair(starting);
		final String[] endDateParts = formatDatePair(ending);

		return buildDateRangeText(starDateParts, endDateParts, isDateLate);
	}

	public static String joinLabels(final String inParam, final String labelsParam) {
		if (TextUtils.isEmpty(inParam)) {
			return "";
		} else if (TextUtils.isEmpty(labelsParam)) {
			return inParam;
		}

		// Both inputs are parallel lists separated by '|'. A label at the same index is attached
		// with the app's hall/stand separator. Missing or empty labels leave the entry bare, so
		// "A|B" with "1" gives "A<sep>1, B".
		final String[] inArray = inParam.split("\\|");
		final String[] labelArray = labelsParam.split("\\|");
		final StringBuilder sb = new StringBuilder();

		int elem = 0;
		for (final String entry : inArray) {
			sb.append(entry);
			if (labelArray.length > elem && !TextUtils.isEmpty(labelArray[elem])) {
				sb.append(EyeGuideCFApp.getInstance().hallStandSeparator).append(labelArray[elem]);
			}

			sb.append(", ");
			++elem;
		}

		// remove last comma
		sb.delete(sb.length() - 2, sb.length());

		return sb.toString().trim();
	}

	public static int parseColor(String param, int opacity) {
		// Accepts both "r|g|b" and "r,g,b". Any other component count gives 0, which is fully
		// transparent black. A non-numeric component throws NumberFormatException.
		param = param.replace("|", ",");

		final String[] colorComps = param.split(",");
		if (colorComps.length != 3) {
			return 0;
		}

		return Color.argb(opacity, Integer.parseInt(colorComps[0]), Integer.parseInt(colorComps[1]), Integer.parseInt(colorComps[2]));
	}

	public static int parseColorArray(final Object[] backgroundArray) {
		int result;

		if (backgroundArray == null || backgroundArray.length < 3) {
			result = 0;
		} else {
			// The elements must be Strings or the cast fails. An optional fourth element is the
			// alpha value, and 255 (opaque) is the default.
			result = parseColor((String) backgroundArray[0] + "|" + (String) backgroundArray[1] + "|" + (String) backgroundArray[2],
					(backgroundArray.length > 3) ? Integer.parseInt((String) backgroundArray[3]) : 255);
		}
		return result;
	}

	/**
	 * Checks if a scaled bitmap for the device exists.
	 * 
	 * @param image
	 *            Image file name (with extension)
	 * @param deviceWidth
	 *            Width of the device
	 * @return The scaled image file or null, if it does not exist
	 */
	public static File findScaledImage(final String image, final int deviceWidth) {
		// Expects exactly "name.ext". A name without a dot throws ArrayIndexOutOfBoundsException
		// at path[1], and for extra dots only the first two parts are used.
		final String[] path = image.split("\\.");
		// Only two variants exist: widths below 320 map to "_320" and every other width maps to
		// "_640". For example, "bg.png" at 480 becomes "bg_640.png".
		final int newWidth = deviceWidth < 320 ? 320 : 640;
		final File file = StorageManager.INSTANCE.getBackgroundFile(path[0] + "_" + newWidth + "." + path[1]);
		if (file != null && file.exists())
			return file;
		return null;
	}

	/**
	 * Returns the background file called "name" if it exists.
	 * 
	 * @param name
	 *            File name
	 * @return The file or null, if it does not exist
	 */
	public static File findFile(final String name) {

		StorageManager.INSTANCE.getBackgroundDir();

		File file = StorageManager.INSTANCE.getBackgroundFile(name);
		if (file != null && file.exists())
			return file;

		return null;

	}

	/**
	 * Searches in folder "background" for a file called "name_language".
	 * 
	 * @param name
	 *            File name prefix
	 * @param localized
	 *            Determines if file should/must be localized
	 * @return The first matching file or null
	 */
	public static File findLocalizedFile(final String name, final boolean localized) {

		if (localized) {
			// Lookup order: "name_<language>", then "name_en", then a plain name match. Only the
			// last step runs when localized is false.
			final String lang = name + "_" + StorageManager.INSTANCE.getLanguageCode();
			File[] files = StorageManager.INSTANCE.listBackgroundFiles(lang);
			if (files != null && files.length > 0) {
				return files[0];
			} else {
				files = StorageManager.INSTANCE.listBackgroundFiles(name + "_en");
				if (files != null && files.length > 0) {
					return files[0];
				}
			}
		}

		final File[] files = StorageManager.INSTANCE.listBackgroundFiles(name);
		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}

	/**
	 * Returns the typesafe long value of the given object or throws an
	 * exception if the source object is not a "long type" object.
	 * 
	 * @param source
	 *            The input object.
	 * @return The same object cast to long if it is a "long" type.
	 * @throws Exception
	 *             Thrown, if the given object is not a "long" type.
	 */
	public static long toLong(final Object source) throws Exception {
		if (source instanceof Long) {
			return (long) source;
		} else if (source instanceof Integer) {
			// Integer and Short go through their string form, which gives the same value as
			// widening. Strings may throw NumberFormatException, and null falls through to the
			// generic exception.
			return Long.parseLong(((Integer) source).toString());
		} else if (source instanceof String) {
			return Long.parseLong(((String) source));
		} else if (source instanceof Short) {
			return Long.parseLong(((Short) source).toString());
		}

		// no "long" type
		throw new Exception("Invalid type of source object");
	}

	/**
	 * Checks if the database table "WORDLIST" exists.
	 *
	 * @return True if it is available, false otherwise.
	 */
	public static boolean isWordListAvailable() {
		final boolean result = DatabaseManager.INSTANCE.tableExists("WORDLIST");

		if (result) {
			AppLog.log("wordlist is available");
		} else {
			AppLog.log("wordlist is NOT available");
		}
		return result;
	}

	private static double log2(final double a) {
		return Math.log(a) / Math.log(2);
	}

	public static String formatFileSize(final long filesize) {
		final String units[] = new String[] { "B", "KB", "MB", "GB", "TB" };
		final long fs = Math.max(filesize, 0);

		// log2 of the size divided by 10 picks the 1024-power unit, capped at TB. For example,
		// 1536 bytes gives log2 of about 10.58, so the unit is 1 and the result is round(1.5) = "2
		// KB". Negative sizes are treated as 0.
		final double s = fs != 0 ? log2(fs) : 0;
		final double unit = Math.min(Math.floor(s / 10), units.length - 1);
		return Math.round((float) fs / (1 << ((long) (10 * unit)))) + " " + units[(int) unit];
	}

	public static Bitmap loadCachedBitmap(final File file, BitmapFactory.Options options) {
		
		if (options == null)
			options = new BitmapFactory.Options();

		// These options are set on the caller's own object, so a passed-in Options instance is
		// changed.
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inDither = false;
		options.inScaled = false;

		if (file == null)
			return null;

		// The absolute path is the cache key. A decode failure stores and returns null without
		// retrying.
		Bitmap bitmap = EyeGuideCFApp.getInstance().getCachedBitmap(file.getAbsolutePath());

		if (bitmap == null) {
			AppLog.log("Getting bitmap from Cache failed");
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			EyeGuideCFApp.getInstance().cacheBitmap(file.getAbsolutePath(), bitmap);
		}

		return bitmap;
	}

	public static String formatBytes(final String stringBytes) {

		String result = "";
		String unit = "Bytes";
		// Steps up at most three times, to GBytes. For example, "1572864" gives 1.5 MBytes,
		// formatted as "1.50 MBytes". Non-numeric input throws NumberFormatException before any
		// formatting happens.
		float bytes = Float.parseFloat(stringBytes);

		if (bytes >= 1024) {
			bytes = bytes / 1024;
			unit = "KBytes";
		}
		if (bytes >= 1024) {
			bytes = bytes / 1024;
			unit = "MBytes";
		}
		if (bytes >= 1024) {
			bytes = bytes / 1024;
			unit = "GBytes";
		}

		final DecimalFormat format = new DecimalFormat("####.00");
		format.setMinimumFractionDigits(2);
		double b = bytes;
		try {
			result = format.format(b);
		} catch (final Exception e) {
			// Not much we can do here
		}
		result += " " + unit;

		return result;

	}

	/**
	 * Returns the correct drawable resource for the favourites-button
	 * 
	 * @param object
	 *            Item of the button
	 * @param favourite
	 *            Favourite state flags
	 * @return Resource of the drawable
	 */
	public static int getFavIconRes(final Favouritable object, final int favourite) {
		int favicon = 0;

		// Precedence: bit 2 or the value 0 means unchecked, and this wins over every other bit.
		// Bit 4 means checked. Bit 8 means complete, which for a Lecture depends on whether
		// reminders are enabled. Any other combination returns 0, meaning no drawable.
		if ((favourite & 2) != 0 || favourite == 0) { // Star unchecked
			favicon = R.drawable.fav_unchecked;
		} else {
			if ((favourite & 4) != 0) { // Star checked
				favicon = R.drawable.fav_checked;
			} else {
				if ((favourite & 8) != 0) {
					if (object instanceof Lecture) {
						if (SyncManager.getInstance().isTalkRemindersEnabled()) {
							favicon = R.drawable.icon_star_round_reminder;
						} else {
							favicon = R.drawable.fav_checked;
						}
					} else {
						favicon = R.drawable.fav_complete;
					}
				}
			}
		}

		return favicon;
	}

	/**
	 * Returns the correct drawable resource for the favourites-button
	 * 
	 * @param object
	 *            Item of the button
	 * @param favourite
	 *            Favourite state flags
	 * @return Resource of the drawable
	 */
	@Deprecated
	public static int getFavIconResLegacy(final GuideItem object, final int favourite) {
		int favicon = 0;

		if ((favourite & 2) != 0 || favourite == 0) { // Star unchecked
			favicon = R.drawable.fav_unchecked;
		} else {
			if (0 != (favourite & 4)) { // Star checked
				favicon = R.drawable.fav_checked;
			} else {
				if (0 != (favourite & 8)) {
					favicon = R.drawable.fav_complete;
				}
			}
		}

		return favicon;
	}

	/**
	 * <p>
	 * Returns the correct drawable resource for a bookmark button.
	 * </p>
	 * 
	 * @param bookmarkValue
	 *            Bitmask of current bookmark state value.
	 * @return The identifier of a button drawable resource.
	 */
	public static int getBookmarkIconRes(final int bookmarkValue) {
		int buttonIconId = 0;

		// Same precedence as the favourite icons: bit 2 or 0 means off, bit 4 means on, and
		// anything else returns 0.
		if ((bookmarkValue & 2) != 0 || bookmarkValue == 0) {
			// clear flag (or in case of 0: undefined)
			buttonIconId = R.drawable.bookmark_off;
		} else if ((bookmarkValue & 4) != 0) {
			// set flag
			buttonIconId = R.drawable.bookmark_on;
		}

		return buttonIconId;
	}

	/**
	 * <p>
	 * Formats a weekday including a date.
	 * </p>
	 * 
	 * <p>
	 * <b>Example:</b> "Sat, 25.6.2016"
	 * <p>
	 * 
	 * 
	 * @param dateInstance
	 *            Instance which should be formatted.
	 * @param longVersion
	 *            {@code true} to create the long version of an weekday name; {@code false} otherwise.
	 * @return A string representation of the date instance.
	 */
	public static String formatWeekday(final Date dateInstance, final boolean longVersion) {
		// retrieve user defined date format
		final String dateFormat = android.text.format.DateFormat.getDateFormat(EyeGuideCFApp.getInstance().getApplicationContext()).format(dateInstance);
		// result is like "25.6.2016" (or another user-defined format)

		String weekdayFormat = "EE";
		if (longVersion) {
			weekdayFormat = "EEEE";
		}

		// returns: day of week + localised date, e.g. "Sat, 25.6.2016"
		return new SimpleDateFormat(weekdayFormat).format(dateInstance) + " " + dateFormat;
	}

	/**
	 * Generates a random integer in a given interval (min to max).
	 * 
	 * @param min
	 *            The minimum value to return (inclusive).
	 * @param max
	 *            The maximum value to return (inclusive).
	 * @return A random integer between min and max.
	 */
	public static int randomInRange(final int min, final int max) {
		final Random rn = new Random();

		// map the random value into the inclusive range [min, max]
		return Math.abs(rn.nextInt() % ((max - min) + 1)) + min;
	}

	/**
	 * <p>
	 * A helper to make sure that the to pass coordinates (in parameters {@code x} and {@code y}) are
	 * definitely arrived. This method will remove the registered listener automatically when the
	 * scrolling proccess has been finished.
	 * </p>
	 * 
	 * @see NestedScrollView#scrollTo(int, int)
	 * 
	 * @param scrollView
	 *            View to scroll.
	 * @param mOnGlobalLayoutlistener
	 *            Listener for global layout changes.
	 * @param x
	 *            Scroll to position on x axis.
	 * @param y
	 *            Scroll to position on y axis.
	 */
	public static void scrollWhenLaidOut(final NestedScrollView scrollView, ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutlistener, final int x, final int y) {
		scrollView.scrollTo(x, y);
		// The first scroll may fall short because the content is not laid out yet. In that case a
		// layout listener keeps retrying on later layout passes.
		if (scrollView.getScrollX() != x || scrollView.getScrollY() != y) {
			// -1 marks an axis that already reached its target
			final int targetX = (scrollView.getScrollX() == x) ? -1 : x;
			final int targetY = (scrollView.getScrollY() == y) ? -1 : y;
			// A listener passed in by the caller is neither used nor registered; only a null
			// argument causes one to be created.
			if (mOnGlobalLayoutlistener == null) {
				mOnGlobalLayoutlistener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final int scrollX = targetX == -1 ? scrollView.getScrollX() : targetX;
						final int scrollY = targetY == -1 ? scrollView.getScrollY() : targetY;
						final float currentX = scrollView.getX();
						final float currentY = scrollView.getY();
						scrollView.scrollTo(scrollX, scrollY);
						// The listener removes itself once the target is reached, or when the
						// view's position differs from the scroll offset. That prevents retrying
						// forever after the content has shifted.
						if ((scrollView.getScrollX() == scrollX && scrollView.getScrollY() == scrollY) || (currentX != scrollView.getScrollX())
								|| (currentY != scrollView.getScrollY())) {
							scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				};
				scrollView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutlistener);
			}
		}
	}

	public static void setAlarm(final AlarmManager alarmManager, final int type, final long triggerAtMillis, final PendingIntent operation) {
		// Exactness and idle behavior depend on the API level: M and later fire exactly even in
		// Doze, KitKat and later fire exactly, and older versions use the plain set call.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(type, triggerAtMillis, operation);
		else
			alarmManager.set(type, triggerAtMillis, operation);
	}

	public static String getAppVersionName() {
		String version = "";

		try {
			// get version name from manifest
			final PackageInfo pInfo = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(EyeGuideCFApp.getInstance().getPackageName(), 0);
			// Only the part before the first dot is kept, so "12.3.1" becomes "12". A name without
			// a dot, or one starting with a dot, is used whole.
			final int pos = pInfo.versionName.indexOf('.');
			if (pos > 0) {
				version = pInfo.versionName.substring(0, pos);
			} else {
				version = pInfo.versionName;
			}

		} catch (final Exception e) {
			AppLog.logException(e);
		}

		return version;
	}

	public static String getPreviousVersionName() {
		String version = AppUtils.getAppVersionName();

		try {
			// Expects the major version to be an integer, so "12" gives "11". A non-numeric or
			// empty version gives "0".
			version = Integer.toString(Integer.parseInt(version) - 1);
		} catch (final Exception e) {
			AppLog.logException(e);
			version = "0";
		}

		return version;
	}

	public static void setMenuIcon(final Context context, final boolean enabled, final MenuItem item, final int resId) {
		item.setEnabled(enabled);
		Drawable itemIcon;
		itemIcon = context.getResources().getDrawable(resId);
		if (!enabled) {
			itemIcon = AppUtils.greyOut(itemIcon);
		}
		item.setIcon(itemIcon);
	}

	public static Drawable greyOut(final Drawable itemIcon) {
		if (itemIcon == null)
			return null;

		// mutate() keeps the grey filter from being applied to every other user of the same
		// drawable resource.
		final Drawable tmp = itemIcon.mutate();

		tmp.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		return tmp;
	}

	/**
	 * <p>
	 * Sets the icons ({@link Drawable}) for the left, top, right and bottom side of a
	 * {@link android.widget.Button}.
	 * </p>
	 * 
	 * <p>
	 * On API 23 the compound drawable tint list is saved before the drawables are set and
	 * restored afterwards.
	 * </p>
	 * 
	 * @param dest
	 *            Button that should get the new drawables.
	 * @param drawableStart
	 *            The resource identifier of the start drawable.
	 * @param drawableTop
	 *            The resource identifier of the top drawable.
	 * @param drawableEnd
	 *            The resource identifier of the end drawable.
	 * @param drawableBottom
	 *            The resource identifier of the bottom drawable.
	 */
	public static void setButtonDrawables(final Button dest, @DrawableRes final int drawableStart, @DrawableRes final int drawableTop,
			@DrawableRes final int drawableEnd, @DrawableRes final int drawableBottom) {
		ColorStateList mList = null;
		// Only on API level 23 is the compound drawable tint list saved and then restored around
		// setting the drawables.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			mList = dest.getCompoundDrawableTintList();
		}

		dest.setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			dest.setCompoundDrawableTintList(mList);
		}
	}

	/**
	 * <p>
	 * Check if SD-card is available.
	 * </p>
	 * 
	 * @return {@code true} if the SD-card is available; {@code false} otherwise.
	 */
	public static boolean checkSdCardAvailable() {
		final boolean available;

		available = StorageManager.hasExternalFilesDir();

		// show a toast if SD Card is not available
		if (!available) {
			// Showing a toast is a side effect of this check, so repeated calls show repeated
			// toasts.
			Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.sdcard_required_text, Toast.LENGTH_LONG).show();
		}

		return available;
	}

	/**
	 * <p>
	 * Gets a value from a JSON object without converting the value to a string if a {@code null} value
	 * is found.
	 * </p>
	 * 
	 * @param jsonObject
	 *            The JSON object to get a value from.
	 * @param name
	 *            The name of the value to retrieve.
	 * @return The value of the mapping with the specified name, or {@code null} if no such mapping
	 *         exists or it is {@code null}.
	 */
	public static String optStringOrNull(final JSONObject jsonObject, final String name) {
		final String result;
		// Checking isNull first means both a missing key and JSON null give null, where optString
		// alone would return "" or the text "null".
		if (!jsonObject.isNull(name)) {
			result = jsonObject.optString(name);
		} else {
			result = null;
		}
		return result;
	}
}
