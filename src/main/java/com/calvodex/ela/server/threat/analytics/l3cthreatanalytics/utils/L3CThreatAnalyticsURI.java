/*
 * Checks a URL string against a lookup function supplied by the caller, trying broader forms of
 * the URL in turn, most specific first. getValueForURL returns the first non-null result and
 * isMalicious the first true answer, and both try the candidates in the same order.
 * formatURLIndicator uses getValueForURL as a filter to pick the first candidate that can be
 * written as an indicator.
 */
package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Function;

public class L3CThreatAnalyticsURI {
	/**
	 * Returns the parent of a slash path, with Windows separators changed to '/'. It throws
	 * NullPointerException when there is no parent, such as for "/" or a bare name, and the loops
	 * below use that to stop.
	 */
	private static String dirname(String input) {
	    return new File(input).getParent().replace('\\', '/');
	}
    public static <T> T getValueForURL(String value, Function<String, T> getValue) {
    	URI url;
		try {
			url = new URI(value);
		} catch (URISyntaxException e) {
			return null;
		}
		String host = url.getHost();
		String path = url.getPath();
		String query = url.getQuery();
		T result;
		if (query != null) {
			result = getValue.apply(host == null ? (path + query) : (host + path + query));
			if(result != null) {
				return result;
			}
		}
		result = getValue.apply(host == null ? (path) : (host + path));
		if (result != null) {
			return result;
		}
		// At most six parent levels are tried after the full path.
		for (int i = 6; i > 0; --i) {
			try {
				path = dirname(path);
				result = getValue.apply(host == null ? (path) : (host + path));
				if (result != null) {
					return result;
				}
			}catch (NullPointerException e) {
				break;
			}
		}
		return host == null ? null : getValue.apply(host);
    }
    
    public static boolean isMalicious(String value, Function<String, Boolean> isURLMalicious) {
    	URI url;
		try {
			url = new URI(value);
		} catch (URISyntaxException e) {
			return false;
		}
		String host = url.getHost();
		String path = url.getPath();
		String query = url.getQuery();
		if (query != null) {
			if (isURLMalicious.apply(host == null ? (path + query) : (host + path + query))) {
				return true;
			}
		}
		if (isURLMalicious.apply(host == null ? (path) : (host + path))) {
			return true;
		}
		for (int i = 6; i > 0; --i) {
			try {
				path = dirname(path);
				if (isURLMalicious.apply(host == null ? (path) : (host + path))) {
					return true;
				}
			}catch (NullPointerException e) {
				break;
			}
		}
		return host == null ? false : isURLMalicious.apply(host);
    }

	public static String formatURLIndicator(String url) throws BaseStatusCode {
		// Keeps the first candidate that is not empty, has no "..." and does not end in '.'. If no
		// candidate qualifies, the status code is thrown instead of returning null.
		String isFormattedURL = L3CThreatAnalyticsURI.getValueForURL(url, s -> {
			// if indicator contains "..." in it then we have to discard that indicator because it cannot be represented properly.
			if (s != null && !s.isEmpty() && !s.contains("...") && s.charAt(s.length() - 1) != '.') {
				return s;
			}
			return null;
		});
		if (isFormattedURL == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return isFormattedURL;
	}
}
