/*
 * Formats epoch-millisecond timestamps, given as a Long or as numeric text, in a given time zone
 * using the application's display date pattern.
 */
package com.calvodex.ela.server.log.converters;

import com.adventnet.la.util.DateFormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeConverter implements DataConverter {

	public static String convert(Long inputData, TimeZone timeZone) {
		// A new SimpleDateFormat for each call keeps callers from sharing that class, which is not
		// thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
		dateFormat.setTimeZone(timeZone);
        Date date = new Date(inputData);
        return dateFormat.format(date);
	}

	public static String convert(String inputData, TimeZone timeZone) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
			dateFormat.setTimeZone(timeZone);
			// Non-numeric text such as "abc" makes parseLong throw, and the raw text is returned
			// below.
			Date date = new Date(Long.parseLong(inputData));
			return dateFormat.format(date);
		} catch (Exception e) {
			// not a timestamp, fall back to the raw value
		}
		return inputData;
	}

	public static Object convert(Object inputData, TimeZone timeZone) {
		if (inputData instanceof Long) {
			return convert((Long) inputData, timeZone);
		} else if (inputData instanceof String) {
			return convert((String) inputData, timeZone);
		}
		// Any type other than Long or String, including null, yields the four-letter text "null".
		return "null";
	}
}
