/*
 * Refresh schedules as intervals in milliseconds: NEVER is Long.MAX_VALUE, ON_START is 0 and DAILY
 * is 86,400,000. isExpired compares the time elapsed since an event with that interval. Labels
 * come from one shared static array indexed by ordinal, and getLabel returns an empty string
 * before setLabels is called.
 */
package de.teldatix.android.eyeguidecf.database;

import java.util.Date;

public enum RefreshPolicy {

	NEVER(Long.MAX_VALUE),
	ON_START(0),
	DAILY(24 * 60 * 60 * 1000);

	private final long intervalMillis;
	private static String[] labels = null;

	RefreshPolicy(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public long getIntervalMillis() {
		return intervalMillis;
	}

	public boolean isExpired(long eventTime) {
		long now = new Date().getTime();
		// With ON_START, any event at least 1 ms old counts as expired.
		return now - eventTime > getIntervalMillis();
	}

	public String getLabel() {
		if (labels != null) {
			return labels[ordinal()];
		}

		return "";
	}

	public static void setLabels(String[] labels) {
		RefreshPolicy.labels = labels;
	}
}
