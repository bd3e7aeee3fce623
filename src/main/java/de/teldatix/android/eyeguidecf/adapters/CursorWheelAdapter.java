/*
 * Feeds a kankan wheel widget with text read from one named column of a database Cursor.
 * changeCursor stores the cursor and an optional prefix filter. It then collects the distinct
 * prefixes or the matching column values, sorts them with a natural-order comparator, and moves
 * the cursor back to its first row. The wheel then calls getItemsCount and getItemText, which read
 * from the built lists through itemLabel and rawItem. The IndexMode decides whether a row shows
 * the full name, the name without its prefix, or only the prefix.
 */
package de.teldatix.android.eyeguidecf.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class CursorWheelAdapter extends AbstractWheelTextAdapter {
	private static boolean debug;
	private final List<String> items;
	private final List<String> prefixes;
	private final Set<String> prefixSet;
	private String column;
	private String filter;
	private Cursor cursor;
	private IndexMode mode;
	/**
	 * Sorts names so that embedded numbers compare by value: with "A9" and "A10", both prefixes
	 * are "A", the digit runs become 9 and 10, and 9 - 10 < 0 puts "A9" first.
	 */
	private static Comparator<String> sortComparator = new Comparator<String>() {
		@Override
		public int compare(String one, String other) {
			return compareNames(one, other);
		}

		public int compareNames(String one, String other) {
			int result = 0;
			if (!TextUtils.isEmpty(one) && !TextUtils.isEmpty(other)) {
				String[] splitOne = one.split("\\.");
				String[] splitOther = other.split("\\.");
				// When the text before the first dot matches, the parts after it are compared as
				// text, so "3.10" sorts before "3.2"; if either name has no dot, the two are
				// equal.
				if (splitOne[0].equals(splitOther[0])) {
					if ((splitOne.length > 1) && (splitOther.length > 1)) {
						result = splitOne[1].compareTo(splitOther[1]);
					} else {
						result = 0;
					}
				} else {
					// count the non-digits at the start of the strings
					int posOne = 0, posOther = 0;
					for (int i = 0; i < one.length(); i++) {
						if (isDigitChar(one.charAt(i))) break;
						posOne++;
					}
					for (int i = 0; i < other.length(); i++) {
						if (isDigitChar(other.charAt(i))) break;
						posOther++;
					}
					// end index of the digit run following the prefix
					int endOne = posOne, endOther = posOther;
					for (int i = posOne; i < one.length(); i++) {
						if (!isDigitChar(one.charAt(i))) break;
						endOne++;
					}
					for (int i = posOther; i < other.length(); i++) {
						if (!isDigitChar(other.charAt(i))) break;
						endOther++;
					}
					// The letter prefixes decide the order only when both names have one; "A5"
					// against "7" skips to the numbers and gives 5 - 7 = -2.
					if ((posOne > 0) && (posOther > 0)) {
						// alpha prefixes for both
						result = one.substring(0, posOne).compareTo(other.substring(0, posOther));
						if (result != 0) {
							return result;
						}
					}
					String digitsOne = one.substring(posOne, endOne);
					String digitsOther = other.substring(posOther, endOther);
					if (!TextUtils.isEmpty(digitsOne) && !TextUtils.isEmpty(digitsOther)) {
						// compare the numbers
						int numOne = Integer.valueOf(digitsOne);
						int numOther = Integer.valueOf(digitsOther);
						if (numOne == numOther) {
							// Equal numbers compare the text after the digit run recursively, so
							// "A1b" against "A1c" ends up comparing "b" with "c".
							result = compareNames(one.substring(endOne), other.substring(endOther));
						} else {
							result = numOne - numOther;
						}
					} else if (!TextUtils.isEmpty(digitsOne)) {
						result = -1;
					} else if (!TextUtils.isEmpty(digitsOther)) {
						result = 1;
					} else {
						result = one.compareTo(other);
					}
				}
			} else {
				result = one.compareTo(other);
			}
			return result;
		}
		private boolean isDigitChar(char charAt) {
			// Accepts only the ASCII digits '0' to '9', unlike Character.isDigit in extractPrefix.
			return (charAt > '/') && (charAt < ':');
		}
	};

	public CursorWheelAdapter(Context context, String column) {
		super(context);
		// 20 is passed to setTextSize unchanged.
		setTextSize(20);
		mode = IndexMode.STANDARD;
		items = new ArrayList<String>();
		prefixes = new ArrayList<String>();
		prefixSet = new HashSet<String>();
		this.column = column;
	}

	public synchronized void setCursor(Cursor cursor) {
		changeCursor(cursor, null);
	}

	/**
	 * Rebuilds both lists under the adapter's lock. A null filter from setCursor keeps every row.
	 * A null cursor leaves the old lists in place, and getItemsCount then reports 1.
	 */
	public synchronized void changeCursor(Cursor cursor, String filter) {
		this.cursor = cursor;
		this.filter = filter;
		if (this.cursor != null) {
			buildPrefixes();
			try {
				buildItems();
			} catch (Exception e) {
				AppLog.log(e);
			}
			// Leaves the cursor on its first row after the scans have moved it.
			this.cursor.moveToFirst();
		}
	}

	private void buildPrefixes() {
		// Runs only in prefix mode and only if the cursor has a first row. prefixSet rejects
		// duplicates, while prefixes keeps the order of first appearance.
		if ((mode == IndexMode.STAND_PREFIX) && cursor.moveToFirst()) {
			if (debug) AppLog.log("initPrefixes");
			prefixes.clear();
			prefixSet.clear();
			do {
				String name = AppUtils.getColumnString(cursor, column);
				String prefix = extractPrefix(name);
				if ((prefix != null) && (!prefixSet.contains(prefix))) {
					prefixSet.add(prefix);
					prefixes.add(prefix);
				}
			} while (cursor.moveToNext());
		}
	}

	private void buildItems() {
		if (cursor != null) {
			// Logs the column count and every column name on each rebuild, whatever the debug flag
			// says.
			AppLog.log("Columns -> " + Integer.toString(cursor.getColumnCount()));
			for (int col = 0; col < cursor.getColumnCount(); col++) {
				AppLog.log("Column -> " + cursor.getColumnName(col));
			}
			if (debug) AppLog.log("initMap");
			String item = "";
			items.clear();
			if (mode == IndexMode.STAND_PREFIX) {
				for (int i = 0; i < prefixes.size(); i++) {
					item = prefixes.get(i);
					items.add(item);
				}
			} else {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					String prefix = "";
					String name = "";
					int index = AppUtils.getColumnIndex(cursor, column);
					if (index > -1) {
						name = cursor.getString(index);
					}
					prefix = extractPrefix(name);
					// An empty filter keeps every row; otherwise a row is kept only if its prefix
					// equals the filter exactly, e.g. filter "Hall" keeps "Hall 3".
					if (TextUtils.isEmpty(filter) || ((prefix != null) && (prefix.equals(filter)))) {
						items.add(name);
					}
				}
			}
			Collections.sort(items, sortComparator);
		}
	}


	/**
	 * Returns the first match in the list for the current mode, or -1 when the name is absent.
	 */
	public int indexOfItem(String name) {
		if (mode == IndexMode.STAND_PREFIX) {
			if (prefixes.contains(name)) {
				return prefixes.indexOf(name);
			}
		} else {
			if (items.contains(name)) {
				return items.indexOf(name);
			}
		}
		return -1;
	}


	/**
	 * Collects characters up to the first space or Unicode digit: "Hall 3" gives "Hall" and "A12"
	 * gives "A". A name with no space or digit ("Foyer"), or an empty one, gives "".
	 */
	public String extractPrefix(String name) {
		if (TextUtils.isEmpty(name)) { return ""; }
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			if ((name.charAt(i) == ' ') || (Character.isDigit(name.charAt(i)))) {
				break;
			} else {
				prefix.append(name.charAt(i));
			}
		}
		if (prefix.length() == name.length()) {
			return "";
		}
		return prefix.toString();
	}

	public String stripPrefix(String name) {
		String prefix = extractPrefix(name);
		if ((prefix.length() > 0) && (!prefix.equals(name))) {
			// Also drops a single space after the prefix: "Hall 3" becomes "3" while "A12" becomes
			// "12".
			if (name.charAt(prefix.length()) == ' ') {
				name = name.substring(prefix.length() + 1);
			} else {
				name = name.substring(prefix.length());
			}
		}
		return name;
	}

	@Override
	protected CharSequence getItemText(int index) {
		String name = itemLabel(index);
		// In prefix mode a two-character label ending in '-' is cut to its first character, so
		// "B-" shows as "B".
		if ((mode == IndexMode.STAND_PREFIX) && (name.length() == 2) && (name.endsWith("-"))) {
			name = name.substring(0, 1);
		}
		return name;
	}

	public String itemLabel(int index) {
		String name = rawItem(index);
		if (mode == IndexMode.STAND_POSTFIX) {
			name = stripPrefix(name);
		} else if (mode == IndexMode.STAND_PREFIX) {
			if ((prefixes != null) && (prefixes.size() > index)) {
				name = prefixes.get(index);
			}
		}
		return name;
	}

	public String rawItem(int index) {
		// Returns "" when there are no items, so the single row counted for a null cursor shows
		// blank; an index past the end of a non-empty list throws.
		if (!items.isEmpty()) {
			return items.get(index);
		}
		return "";
	}

	@Override
	public int getItemsCount() {
		if (cursor != null) {
			if (mode == IndexMode.STAND_PREFIX) {
				return prefixes.size();
			} else if (mode == IndexMode.STAND_POSTFIX) {
				return items.size();
			}
			// In standard mode the count is the filtered item count.
			return items.size();
		} else {
			return 1;
		}
	}

	/**
	 * Returns false only when close throws; with no cursor it returns true.
	 */
	public boolean closeCursor() {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				AppLog.log(e);
				return false;
			}
		}
		return true;
	}

	public enum IndexMode {
		STAND_POSTFIX,
		STAND_PREFIX,
		STANDARD
	}
}
