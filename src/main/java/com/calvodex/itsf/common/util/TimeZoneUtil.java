/*
 * Builds a JSON list of every time zone known to the JVM, sorted by raw UTC offset, and finds a
 * zone ID's position in such a list. Each entry holds its index as "value", the zone ID as "key"
 * and a "(GMT±hh:mm) ID" label as "title". The list is kept in a shared static array that is
 * filled on the first call to getTimeZoneListJsonArray, and getTimeZoneKey(String) reads that same
 * array. Offsets come from getRawOffset, so daylight saving is not reflected in labels or in the
 * sort order.
 */
package com.calvodex.itsf.common.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneUtil {

	private static final Logger LOGGER = Logger.getLogger(TimeZoneUtil.class.getName());
	/**
	 * Captured once when the class loads, so getDefTimeZoneKey does not see later changes to the
	 * JVM default zone.
	 */
	public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();

	public static JSONArray timeZoneListJsonArray = new JSONArray();

	public static JSONArray getTimeZoneListJsonArray() {
		// The array is only built while it is empty, so every later call returns the same shared
		// instance without rebuilding it.
		if (timeZoneListJsonArray.length() == 0) {
			String[] ids = TimeZone.getAvailableIDs();
			TimeZone[] tzList = new TimeZone[ids.length];
			int value = 0;
			try {
				for (int i = 0; i < ids.length; i++) {
					tzList[i] = TimeZone.getTimeZone(ids[i]);
				}
				Arrays.sort(tzList, new Comparator<TimeZone>() {
					@Override
					public int compare(TimeZone s1, TimeZone s2) {
						// Sorts from the most negative offset to the most positive. Arrays.sort on
						// objects is stable, so zones with equal offsets keep the order that
						// getAvailableIDs returned.
						return s1.getRawOffset() - s2.getRawOffset();
					}
				});
				for (TimeZone timeZone : tzList) {
					String tz = getTimeZoneWithID(timeZone);
					JSONObject temp = new JSONObject();
					// The counter matches the entry's index in the array, so the index that
					// getTimeZoneKey returns can also be read back from "value".
					temp.put("value", value);
					temp.put("key", timeZone.getID());
					temp.put("title", tz);
					timeZoneListJsonArray.put(temp);
					value = value + 1;
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return timeZoneListJsonArray;
	}

	public static String getTimeZone() {
		Calendar now = Calendar.getInstance();
		TimeZone timeZone = now.getTimeZone();
		return getTimeZone(timeZone);
	}

	public static String getTimeZoneID() {
		Calendar now = Calendar.getInstance();
		TimeZone timeZone = now.getTimeZone();
		return timeZone.getID();
	}

	public static String getTimeZone(TimeZone tz) {
		String result;
		// Example: a raw offset of 19800000 ms gives 5 hours and 330 - 300 = 30 minutes, which
		// formats as "(GMT+05:30)".
		long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
		long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
		minutes = Math.abs(minutes);

		// A zero offset falls to the else branch and gives "(GMT00:00)". For negative offsets the
		// minus sign comes from the hour value itself, and minutes are made absolute above so they
		// carry no sign.
		if (hours > 0) {
			result = String.format("(GMT+%02d:%02d)", hours, minutes);
		} else {
			result = String.format("(GMT%02d:%02d)", hours, minutes);
		}
		return result;
	}

	private static String getTimeZoneWithID(TimeZone tz) {
		String timeZone = getTimeZone(tz);
		return timeZone + " " + tz.getID();
	}

	public static int getDefTimeZoneKey(JSONArray availableTimeZoneJsonArray) {
		return getTimeZoneKey(DEFAULT_TIME_ZONE.getID(), availableTimeZoneJsonArray);
	}

	public static int getTimeZoneKey(String timeZone) {
		return getTimeZoneKey(timeZone, getTimeZoneListJsonArray());
	}

	public static int getTimeZoneKey(String timeZone, JSONArray availableTimeZoneJsonArray) {
		try {
			for (int value = 0; value < availableTimeZoneJsonArray.length(); value++) {
				JSONObject temp = availableTimeZoneJsonArray.getJSONObject(value);
				// An entry with no "key" makes optString return null, so equals throws. The catch
				// below logs that and returns 0.
				if (temp.optString("key", null).equals(timeZone)) {
					return value;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		// 0 is returned both when no entry matches and when the first entry matches, so callers
		// cannot tell the two cases apart.
		return 0;
	}
}
