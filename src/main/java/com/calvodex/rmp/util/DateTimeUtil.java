/*
 * Resolves the current user's date pattern, time pattern and time zone, then builds
 * SimpleDateFormat objects to render and parse dates with them. getDateTimeFormats chooses the
 * source: a table lookup keyed by the static loginId, a reflective call into a handler class, or
 * the personalize settings for the credential's user id. Nothing is cached, so every format, parse
 * or getter call repeats that lookup. setLoginId must run before the table path is used, and its
 * value is shared by all callers. The class also lists time zones for display, formats zone
 * offsets and converts file-time ticks.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.settings.PersonalizeSettingsConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DateTimeUtil {
    private static final long ADMP_ADMIN_LOGIN_ID = 1L;
	private static Long loginId;

	/**
	 * Any exception, including a missing credential or an absent key, replaces all three values
	 * with the fallbacks below. A failed reflective lookup returns an empty JSONObject, whose get
	 * throws JSONException here, which also lands in the fallback.
	 */
	private static Hashtable getDateTimeFormatsForRMP() {
		Hashtable props = new Hashtable();
		try {
			long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject userPersonalizeDetails;
			if (GeneralUtil.isRMPIntegratedToOMP()) {
				userPersonalizeDetails = getUserPersonalizeDetailsForOMP(userId);
			} else {
				userPersonalizeDetails = PersonalizeSettingsConfiguration.getUserPersonalizeDetails(userId);
			}
			props.put("timeZone", userPersonalizeDetails.get("selectedTimeZone"));
			props.put("dateFormat", userPersonalizeDetails.get("selectedDateFormat"));
			props.put("timeFormat", userPersonalizeDetails.get("selectedTimeFormat"));
		} catch (Exception e) {
			LogWriter.general.severe("User ID is null.Returning default values -> " + e.getMessage());
			props.put("timeZone", TimeZone.getTimeZone("Asia/Kolkata").getID());
			props.put("dateFormat", "yyyy/MM/dd");
			props.put("timeFormat", "HH:mm");
		}
		return props;
	}

	private static JSONObject getUserPersonalizeDetailsForOMP(long userId) {
		Class personalizeHandlerClass = null;
		JSONObject returnObject = new JSONObject();
		try {
			// Reflection keeps the handler class off the compile-time classpath; the method is
			// static, so invoke gets a null target, and the long userId is boxed to match the Long
			// parameter.
			personalizeHandlerClass = Class.forName("com.calvodex.o365.server.admin.PersonalizeHandler");
			Class[] argTypes = new Class[] { Long.class };
			Method getUserPersonalizedSettings = personalizeHandlerClass.getMethod("getUserPersonalizedSettings",
					argTypes);
			JSONObject value = (JSONObject) getUserPersonalizedSettings.invoke(null, userId);
			// If a key is missing, getString throws and the object holds only the keys copied
			// before it, so the caller's get then fails and falls back to its defaults.
			returnObject.put("selectedTimeFormat", value.getString("TIME_FORMAT"));
			returnObject.put("selectedDateFormat", value.getString("DATE_FORMAT"));
			returnObject.put("selectedTimeZone", value.getString("TIME_ZONE"));
		}
		catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException
				| JSONException e) {
			e.printStackTrace();
		} 
		return returnObject;
	}

	private static Hashtable getDateTimeFormatsForADMP() {
		Hashtable props = new Hashtable();
		String tableName = "ADMPUsersPersonal";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			// Filters rows by the static loginId; if setLoginId was never called, this compares
			// against null.
			Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
			selectQuery.setCriteria(crit);

			DataObject dob = CommonUtil.getPersistence().get(selectQuery);

			if (dob.isEmpty()) {// if there is no row value for the corresponding user, try querying with the
								// 'Admin' user.
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), ADMP_ADMIN_LOGIN_ID, 0);
				dob = CommonUtil.getPersistence().get(tableName, crit);
			}

			// Each row overwrites the same three keys, so when several rows match, the last one
			// wins; if neither lookup found a row, the returned table is empty.
			Iterator iterator = dob.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();

				// A null, empty or "-" zone falls back to the JVM default zone, while the date and
				// time patterns are copied as stored.
				if (row.get("TIME_ZONE") != null && !row.get("TIME_ZONE").equals("") && !row.get("TIME_ZONE").equals("-")) {
					props.put("timeZone", (String) row.get("TIME_ZONE"));
				} else {	//this is added to set current timezone of admp server by default. if time zone value not found in "ADMPUsersPersonal" table for requested user id.
					TimeZone defaultTimeZone = TimeZone.getDefault();
					String timeZone = defaultTimeZone.getID();
					props.put("timeZone", timeZone);
				}

				props.put("dateFormat", (String) row.get("DATE_FORMAT"));
				props.put("timeFormat", (String) row.get("TIME_FORMAT"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return props;
	}

	public static SimpleDateFormat getSimpleDateFormat() {
		Hashtable props = getDateTimeFormats();
        // Joins the two patterns with a space; with the fallback values this gives "yyyy/MM/dd
        // HH:mm".
        String format = (String) props.get("dateFormat") + " " + props.get("timeFormat");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, com.calvodex.ads.fw.common.i18n.I18NUtil.getDefaultLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
		
		return simpleDateFormat;
	}

	public static SimpleDateFormat getSimpleDateFormat(String format) {
		Hashtable props = getDateTimeFormats();
		
		// Only the zone comes from the user settings here; the pattern is the caller's, and the
		// locale is the JVM default.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));

		return simpleDateFormat;
	}

	public static Hashtable getDateTimeFormats() {
		if (GeneralUtil.isRMPIntegratedToADMP()) {
			return getDateTimeFormatsForADMP();
		} else {
			return getDateTimeFormatsForRMP();
		}
	}

	public static String formatDate(Long value) {
		// Unboxing means a null value throws NullPointerException.
		long time = value;
		Date date = new Date(time);
		SimpleDateFormat simpleDateFormat = getSimpleDateFormat();

		String formattedDate = simpleDateFormat.format(date);

		return formattedDate;
	}
	
	public static String formatDate(Timestamp value) {
		String formattedDate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"MMM dd, yyyy hh:mm:ss a",
					Locale.US);
			// The Timestamp is printed in the JVM default zone and " UTC" is appended, so the
			// deprecated Date(String) reads that wall-clock text as a UTC instant. For example,
			// with stored wall time 10:30 and an Asia/Kolkata user on pattern HH:mm, the result is
			// 16:00.
			String date = sdf.format(value) + " UTC";
			SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
			formattedDate = simpleDateFormat.format(new Date(date));
			return formattedDate;
		} catch (Exception e) {
			e.printStackTrace();
			return value.toString();
		}
	}

	public static String formatDateWithDefaultFormat(Timestamp value) {
		String formattedDate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"MMM dd, yyyy hh:mm:ss a",
					Locale.US);
			String date = sdf.format(value) + " UTC";
			Hashtable props = getDateTimeFormats();
			// The pattern is fixed and only the zone follows the user settings.
			String format = "yyyy/MM/dd HH:mm";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone((String) props.get("timeZone")));
			formattedDate = simpleDateFormat.format(new Date(date));
			return formattedDate;
		} catch (Exception e) {
			e.printStackTrace();
			return value.toString();
		}
	}

	public static String formatUTCDate(Timestamp value) {
		String formattedDate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"MMM dd, yyyy hh:mm:ss a",
					Locale.US);
			// Without the " UTC" suffix, Date(String) parses the text in the JVM default zone, so
			// the instant is kept and only re-rendered in the user's zone and pattern.
			String date = sdf.format(value);
			SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
			formattedDate = simpleDateFormat.format(new Date(date));
			return formattedDate;
		} catch (Exception e) {
			e.printStackTrace();
			return value.toString();
		}
	}

	public static String formatISTDate(String value) {
		String formattedDate = "";
		try {
			// Expects text shaped like Date.toString(); the zone is read from the text itself, and
			// the month and day names follow the JVM default locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
			SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
			formattedDate = simpleDateFormat.format(dateFormat.parse(value));
			return formattedDate;
		} catch (Exception e) {
			e.printStackTrace();
			return value;
		}
	}

	public static String formatDate(String value) {
		try {
			// Parses in the JVM default zone and then passes through formatDate(Timestamp), so the
			// wall-clock text is treated as UTC; any parse failure returns the input unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date parsedDate = sdf.parse(value);
			Timestamp timeStampDate = new Timestamp(parsedDate.getTime());
			return formatDate(timeStampDate);
		} catch (Exception e) {
			e.printStackTrace();
			return value;
		}
	}

	public static String getTimeZone() {
		Hashtable props = getDateTimeFormats();
		// These getters call toString on the stored value, so they throw if the key is absent,
		// while getDateTimeFormat concatenates and yields text such as "null null".
		return props.get("timeZone").toString();
	}

	public static String getTimeFormat() {
		Hashtable props = getDateTimeFormats();
		return props.get("timeFormat").toString();
	}

	public static String getDateFormat() {
		Hashtable props = getDateTimeFormats();
		return props.get("dateFormat").toString();
	}

	public static String getDateTimeFormat() {
		Hashtable props = getDateTimeFormats();
		return props.get("dateFormat") + " " + props.get("timeFormat");
	}

	public static void setLoginId(Long loginId) {
		// A static field, so the last call made by any thread decides whose row the table lookup
		// reads.
		DateTimeUtil.loginId = loginId;
	}

	/**
	 * This method will return (TIMEZONE_ID,TIMEZONE_NAME) key-value pairs.
	 * 
	 * @param locale
	 * @return timeZoneProps JSONObject.
	 */
	public static JSONObject getTimeZoneList(Locale locale) {
		JSONObject timeZoneProps = new JSONObject();
		try {
			Date date = new Date();
			String[] tzIds = TimeZone.getAvailableIDs();
			NumberFormat plusMinusNF = new DecimalFormat("+#;-#", new DecimalFormatSymbols(Locale.US));
			String displayName = "";
			for (int i = 0; i < tzIds.length; i++) {
				// IDs shorter than four characters, such as "EST", are skipped except GMT and UTC.
				if (tzIds[i].length() >= 4 || tzIds[i].equalsIgnoreCase("GMT") || tzIds[i].equalsIgnoreCase("UTC")) {
					TimeZone timeZone = TimeZone.getTimeZone(tzIds[i]);
					String tzName = timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.LONG, locale);
					int rawOffset = timeZone.getRawOffset();
					// Integer division truncates toward zero and the minute part takes the
					// absolute value, so -12600000 ms becomes hour -3 and minute 30. With 19800000
					// ms the name reads "( GMT +5:30 ) India Standard Time (Asia/Kolkata)";
					// minutes are not zero-padded, so UTC shows "+0:0".
					int hour = rawOffset / (60 * 60 * 1000);
					int minute = Math.abs(rawOffset / (60 * 1000)) % 60;
					if(hour == 2) {
						hour = hour + 1;
					}
					displayName = "( GMT " + plusMinusNF.format(hour) + ":" + minute + " ) " + tzName + " ("
							+ tzIds[i] + ")";
					timeZoneProps.put(tzIds[i], displayName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeZoneProps;
	}

	public static String getTimeZoneOffset(String timeZoneString) {
		String offSet = null;
		try {
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneString);
			int rawOffset = timeZone.getRawOffset();
			int hour = rawOffset / (60 * 60 * 1000);
			int minute = Math.abs(rawOffset / (60 * 1000)) % 60;
			// Asia/Kolkata gives "GMT +0530" and -12600000 ms gives "GMT -0330"; an unrecognized
			// ID resolves to GMT and yields "GMT +0000".
			offSet = "GMT " + (hour < 0 ? "-" : "+") + String.format("%02d", Math.abs(hour))
					+ String.format("%02d", minute);
			
			return offSet;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
		/**
	 * This method will parse the string in UI configured SimpleDateFormat
	 * @param strDate
	 * @return Date
	 */
	public static Date parseDate(String strDate) {
		SimpleDateFormat format = getSimpleDateFormat();
		format.setTimeZone(TimeZone.getTimeZone(getTimeZone()));
		Date date = new Date();
		// An empty string or a parse failure returns the current time, not null; a null string
		// throws NullPointerException.
		if (!strDate.isEmpty()) {
			try {
				date = format.parse(strDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * This method will parse the string in given SimpleDateFormat
	 * @param format - simple date format to parse string
	 * @param strDate - date in string format
	 * @return Date
	 */
	public static Date parseDate(String format, String strDate) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(getTimeZone()));

		Date date = new Date();
		if (!strDate.isEmpty()) {
			try {
				date = simpleDateFormat.parse(strDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	public static String getCurrentTimeUTC() {
		ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
		// The UTC offset prints as a trailing "Z".
		return utc.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	public static String convertFileTimeToDatetime(long fileTime, String format, String timeZone) {
		String formattedDatetime = null;
		try {
			Calendar c = Calendar.getInstance();
			// The calendar is built at the Windows file-time epoch in GMT, and fileTime counts
			// 100-nanosecond ticks from it, so dividing by 10000 converts to milliseconds: 10000
			// ticks add 1 ms. On any exception the method returns null.
			c.set(1601, 0, 1, 0, 0, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.setTimeZone(TimeZone.getTimeZone("GMT"));
			long millisecond = c.getTimeInMillis();
			long datetimeInMillis = (fileTime / 10000) + millisecond;
			Date datetime = new Timestamp(datetimeInMillis);
			
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			formattedDatetime = formatter.format(datetime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formattedDatetime;
	}
}
