package de.teldatix.android.eyeguidecf.util;

import java.net.URL;

/**
 * The outcome of one HttpHelper fetch: the status code, the URL asked for and the URL that
 * finally answered.
 */
public final class FetchResult {

	private final int statusCode;
	private final URL url;
	private final URL finalUrl;

	public FetchResult(int statusCode, URL url, URL finalUrl) {
		this.statusCode = statusCode;
		this.url = url;
		this.finalUrl = finalUrl;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * True when another host answered than the one asked, e.g. a hotspot login page that the
	 * request was sent on to; the body then is not the server's answer.
	 */
	public boolean hasError() {
		// Only the hosts are compared, case-insensitively, so a redirect to another path on the
		// same host is no error. Both URLs must be non-null here.
		return !url.getHost().equalsIgnoreCase(finalUrl.getHost());
	}
}
