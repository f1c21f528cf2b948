/*
 * Turns epoch-millisecond timestamps into display strings that follow each user's stored date
 * format, time format and time zone, and also converts Windows file times and builds time-zone and
 * week/month lists. Most formatting paths first build a settings map with getCustomDateFormat (a
 * SimpleDateFormat already set to the user's zone, plus the raw pattern strings and locale) and
 * then pass that map to a formatter such as getTimeInCustomFormat or getDateInCustomFormat. The
 * yyyy-MM-dd UTC formatter in commonDateFormat is one shared static instance used by getDate,
 * getTime and getDateLong.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeZoneUtil
{
    /**
     * Shared by getDate, getTime and getDateLong, so all three read and write calendar days in UTC
     * no matter what the server's zone is.
     */
    public static SimpleDateFormat commonDateFormat = setFormatter();
    
    private static SimpleDateFormat setFormatter() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); /*NO OUTPUTFORMATTING*/
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
    
    /**
     * Passing a null locale makes the settings map fall back to the JVM default locale.
     */
    public static JSONObject getCustomDateFormat(final Long loggedOnUserId) {
        return getCustomDateFormat(loggedOnUserId, (Locale) null);
    }
    
    /**
     * The locale comes from the LOCALE key and the login id from ADMP_SESSION_LOGIN_ID, which
     * defaults to 1 when absent; any failure returns null rather than an empty map.
     */
    public static JSONObject getCustomDateFormat(final JSONObject requestObject) {
        JSONObject returnHash;
        try {
            final Locale locale = (Locale) requestObject.opt("LOCALE");
            final Long loginId = requestObject.optLong("ADMP_SESSION_LOGIN_ID", 1L);
            returnHash = getCustomDateFormat(loginId, locale);
        }
        catch (Exception e) {
            e.printStackTrace();
            returnHash = null;
        }
        return returnHash;
    }
    
    public static JSONObject getCustomDateFormat(final Long loggedOnUserId, final JSONObject requestObject) {
        final Locale locale = (Locale) requestObject.opt("LOCALE");
        return getCustomDateFormat(loggedOnUserId, locale);
    }
    
    /**
     * Builds the settings map that the formatters read. The pattern is the date format and time
     * format joined by a space, or the SimpleDateFormat default when either is missing, and the
     * user's zone is always applied. If the user lookup throws, the map comes back partly filled
     * or empty.
     */
    public static JSONObject getCustomDateFormat(final Long loggedOnUserId, final Locale locale) {
        SimpleDateFormat simpleDateFormat = null;
        final JSONObject customDateFormatMap = new JSONObject();
        try {
            final String[] userPersonalProps = { "TIME_ZONE", "TIME_FORMAT", "DATE_FORMAT" };
            final JSONObject hash = UserUtil.getUserPersonal(loggedOnUserId, userPersonalProps);
            final Locale userLocale = (locale != null) ? locale : Locale.getDefault();
            final String dateFormat = (String) hash.get("DATE_FORMAT");
            final String timeFormat = (String) hash.get("TIME_FORMAT");
            final TimeZone timeZone = TimeZone.getTimeZone((String) hash.get("TIME_ZONE"));
            if (dateFormat != null && timeFormat != null) {
                final String simpleDateTimeFmt = dateFormat + " " + timeFormat;
                simpleDateFormat = new SimpleDateFormat(simpleDateTimeFmt, userLocale);
            }
            else {
                simpleDateFormat = new SimpleDateFormat();
            }
            simpleDateFormat.setTimeZone(timeZone);
            customDateFormatMap.put("simpleDateFormat", (Object) simpleDateFormat);
            customDateFormatMap.put("timeFormat", (Object) timeFormat);
            customDateFormatMap.put("dateFormat", (Object) dateFormat);
            // The caller's locale is stored, not userLocale; org.json drops the key when the value
            // is null, so getTimeInCustomFormat then falls back to the default locale.
            customDateFormatMap.put("locale", (Object) locale);
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
        return customDateFormatMap;
    }
    
    public static String getTimeInCustomFormat(final Long value, final JSONObject requestObject) {
        final JSONObject customDateFormatMap = getCustomDateFormat(requestObject);
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        final String customizedDate = getTimeInCustomFormat(value, customDateFormatMap, rb);
        return customizedDate;
    }
    
    public static String getTimeInCustomFormat(final Long value, final Long loginId, final Locale locale) {
        final JSONObject customDateFormatMap = getCustomDateFormat(loginId, locale);
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        return getTimeInCustomFormat(value, customDateFormatMap, rb);
    }
    
    public static String getTimeInCustomFormat(final Long value, final Long loginId, final Locale locale, final Boolean isDateFormatMandatory) throws Exception {
        final JSONObject customDateFormatMap = getCustomDateFormat(loginId, locale);
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        customDateFormatMap.put("IS_DATE_FORMAT_MANDATORY", (Object) isDateFormatMandatory);
        final String customizedDate = getTimeInCustomFormat(value, customDateFormatMap, rb);
        return customizedDate;
    }
    
    /**
     * Returns "Today" or "Yesterday" from the resource bundle plus the time only, or else the full
     * user date-time. Example: a value from 10:30 this morning gives the today label followed by
     * 10:30 in the user's time pattern. A null value returns null, and a missing timeFormat makes
     * the SimpleDateFormat constructor throw, which is caught and returns null.
     */
    public static String getTimeInCustomFormat(final Long value, final JSONObject customDateFormatMap, final ADSSPResourceBundle rb) {
        String customizedDate;
        try {
            if (value == null) {
                return null;
            }
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
            final String timeFormat = (String) customDateFormatMap.get("timeFormat");
            long time = value;
            long currTime = System.currentTimeMillis();
            // The today/yesterday test compares day strings in the JVM default zone and format,
            // while the shown time uses the user's zone from the settings map.
            final DateFormat df = SimpleDateFormat.getDateInstance();
            Date date = new Date(time);
            String formattedDate = df.format(date);
            Date currentdate = new Date(currTime);
            String formattedCurrentDate = df.format(currentdate);
            final Locale currentLocale = (customDateFormatMap.has("locale") && customDateFormatMap.get("locale") != null) ? ((Locale) customDateFormatMap.get("locale")) : Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, currentLocale);
            sdf.setTimeZone(simpleDateFormat.getTimeZone());
            // Set only by the four-argument overload, this flag skips the relative labels and
            // always returns the full date-time.
            if (customDateFormatMap.optBoolean("IS_DATE_FORMAT_MANDATORY")) {
                formattedDate = simpleDateFormat.format(date);
                return formattedDate;
            }
            if (formattedDate.equals(formattedCurrentDate)) {
                formattedDate = rb.getString("adssp.reports.adreport.status.today") + " " + sdf.format(date);
            }
            else {
                // Steps back exactly 24 hours (86,400,000 ms) from now, then compares day strings
                // again to detect yesterday.
                currTime -= 86400000L;
                currentdate = new Date(currTime);
                formattedCurrentDate = df.format(currentdate);
                if (formattedDate.equals(formattedCurrentDate)) {
                    formattedDate = rb.getString("adssp.reports.adreport.status.yesterday") + " " + sdf.format(date);
                }
                else {
                    formattedDate = simpleDateFormat.format(date);
                }
            }
            return formattedDate;
        }
        catch (Exception e) {
            e.printStackTrace();
            customizedDate = null;
        }
        return customizedDate;
    }
    
    public static JSONObject getSystemTimeZone() {
        final JSONObject hash = new JSONObject();
        try {
            hash.put("TIME_ZONE", (Object) TimeZone.getDefault().getID());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Returns the milliseconds from now until the next local midnight in the JVM default zone;
     * stays 0 if the calendar work throws.
     */
    public static Long getRemainingTimeToday() {
        Long time = 0L;
        try {
            final Calendar c = Calendar.getInstance();
            // Field 5 is DAY_OF_MONTH, and 11 through 14 are hour of day, minute, second and
            // millisecond; moving to tomorrow and then zeroing them gives the coming midnight.
            c.add(5, 1);
            c.set(11, 0);
            c.set(12, 0);
            c.set(13, 0);
            c.set(14, 0);
            time = c.getTimeInMillis() - System.currentTimeMillis();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }
    
    /**
     * Treats fileTime as 100-nanosecond ticks, so dividing by 10,000 gives milliseconds, and adds
     * that to the epoch millis of an anchor date.
     */
    public static Long getDateFromFileTime(final Long fileTime) {
        Long systemTime = fileTime / 10000L;
        final Calendar calendar = Calendar.getInstance();
        // With the flag on, the anchor year is 2144 instead of 1601; everything else matches the
        // regular path.
        if (ADSSPPersUtil.isThaiCalendarEnabled()) {
            calendar.set(2144, 0, 1, 0, 0, 0);
        }
        else {
            calendar.set(1601, 0, 1, 0, 0, 0);
        }
        // Calendar.getInstance carries the current milliseconds, and set(year,…,second) leaves
        // them untouched, so they are cleared here.
        calendar.set(14, 0);
        // The fields are resolved only when getTimeInMillis runs after this call, so the anchor is
        // read as midnight GMT.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Long millis = calendar.getTimeInMillis();
        systemTime += millis;
        return systemTime;
    }
    
    /**
     * A null loginId takes both login and locale from the request; otherwise the given id is used
     * with the request's locale.
     */
    public static String getPresentDateTime(final JSONObject requestObject, final Long loginId) {
        final Long value = System.currentTimeMillis();
        JSONObject customDateFormatMap = new JSONObject();
        if (loginId == null) {
            customDateFormatMap = getCustomDateFormat(requestObject);
        }
        else {
            customDateFormatMap = getCustomDateFormat(loginId, requestObject);
        }
        return getPresentDateTime(value, customDateFormatMap);
    }
    
    /**
     * Formats the value with the map's full date-time formatter; returns an empty string if the
     * map lacks it or formatting fails.
     */
    public static String getPresentDateTime(final Long value, final JSONObject customDateFormatMap) {
        String formattedDate = "";
        try {
            final SimpleDateFormat simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
            final String timeFormat = (String) customDateFormatMap.get("timeFormat");
            final long time = value;
            final DateFormat df = SimpleDateFormat.getDateInstance();
            final Date date = new Date(time);
            formattedDate = df.format(date);
            final SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            sdf.setTimeZone(simpleDateFormat.getTimeZone());
            formattedDate = simpleDateFormat.format(date);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
    
    /**
     * noDaysAfter may be negative to go back; adding to DAY_OF_MONTH rolls over month and year
     * boundaries.
     */
    public static Long getDateInMillis(final Date date, final int noDaysAfter) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(5, noDaysAfter);
        return cal.getTimeInMillis();
    }
    
    /**
     * Builds SERVER_VALUE/CLIENT_VALUE pairs for every JVM zone ID, ordered by raw UTC offset with
     * daylight saving ignored. The array is created on the first entry, so the result is null if
     * nothing gets added.
     */
    public static JSONArray getAvailableTimeZones(final Locale locale) {
        JSONArray timeZoneArray = null;
        final Date date = new Date();
        try {
            final List<TimeZone> timeZoneIDsList = new ArrayList<TimeZone>();
            final String[] TimeZoneIds = TimeZone.getAvailableIDs();
            for (final String timeZone : TimeZoneIds) {
                timeZoneIDsList.add(TimeZone.getTimeZone(timeZone));
            }
            Collections.sort(timeZoneIDsList, new Comparator<TimeZone>() {
                @Override
                public int compare(final TimeZone s1, final TimeZone s2) {
                    // Raw offsets are at most a few tens of millions of milliseconds, so the int
                    // subtraction cannot overflow.
                    return s1.getRawOffset() - s2.getRawOffset();
                }
            });
            for (final TimeZone tz : timeZoneIDsList) {
                long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
                // Minutes are taken as the remainder after whole hours, and their sign is dropped
                // so the hour carries it; a raw offset of -5:30 gives hours -5 and minutes 30,
                // shown as "(GMT -5:30)".
                long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
                minutes = Math.abs(minutes);
                String timeZoneValue = "";
                // Style 1 is TimeZone.LONG, and whether daylight time is in effect right now picks
                // the summer or the standard name.
                final String tzName = tz.getDisplayName(tz.inDaylightTime(date), 1, locale);
                if (hours > 0L) {
                    timeZoneValue = String.format("(GMT +%d:%02d) %s", hours, minutes, tzName + "(" + tz.getID() + ")");
                }
                else if (hours < 0L) {
                    timeZoneValue = String.format("(GMT %d:%02d) %s", hours, minutes, tzName + "(" + tz.getID() + ")");
                }
                else {
                    // Zones whose whole-hour part is zero show their ID twice instead of the
                    // localized name.
                    timeZoneValue = String.format("(GMT 00:00) %s", tz.getID() + "(" + tz.getID() + ")");
                }
                final JSONObject timeZoneList = new JSONObject();
                timeZoneList.put("SERVER_VALUE", (Object) tz.getID());
                timeZoneList.put("CLIENT_VALUE", (Object) timeZoneValue);
                if (timeZoneArray == null) {
                    timeZoneArray = new JSONArray();
                }
                timeZoneArray.put((Object) timeZoneList);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return timeZoneArray;
    }
    
    public static String getDateInCustomFormat(final Long value, final JSONObject requestObject) {
        final JSONObject customDateFormatMap = getCustomDateFormat(requestObject);
        final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        final String customizedDate = getDateInCustomFormat(value, customDateFormatMap, rb);
        return customizedDate;
    }
    
    /**
     * Like getTimeInCustomFormat, but it returns only the today/yesterday label or the date
     * formatted with the user's date pattern, zone and default locale. A null value or map, or a
     * missing pattern, is caught and returns null.
     */
    public static String getDateInCustomFormat(final Long value, final JSONObject customDateFormatMap, final ADSSPResourceBundle rb) {
        try {
            final SimpleDateFormat simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
            final String dateFormat = (String) customDateFormatMap.get("dateFormat");
            long time = value;
            long currTime = System.currentTimeMillis();
            final DateFormat df = SimpleDateFormat.getDateInstance();
            Date date = new Date(time);
            String formattedDate = df.format(date);
            Date currentdate = new Date(currTime);
            String formattedCurrentDate = df.format(currentdate);
            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(simpleDateFormat.getTimeZone());
            if (formattedDate.equals(formattedCurrentDate)) {
                formattedDate = rb.getString("adssp.reports.adreport.status.today");
            }
            else {
                currTime -= 86400000L;
                currentdate = new Date(currTime);
                formattedCurrentDate = df.format(currentdate);
                if (formattedDate.equals(formattedCurrentDate)) {
                    formattedDate = rb.getString("adssp.reports.adreport.status.yesterday");
                }
                else {
                    formattedDate = sdf.format(date);
                }
            }
            return formattedDate;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Same tick-to-millisecond conversion as getDateFromFileTime, but it never uses the year-2144
     * anchor.
     */
    public static Long getSystemTimeFromFileTime(final Long fileTime) {
        Long systemTime = fileTime / 10000L;
        final Calendar calendar = Calendar.getInstance();
        // Hour 24 on 31 December 1600 rolls over in the lenient calendar to 1 January 1601 00:00,
        // read as GMT.
        calendar.set(1600, 11, 31, 24, 0, 0);
        calendar.set(14, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Long millis = calendar.getTimeInMillis();
        systemTime += millis;
        return systemTime;
    }
    
    /**
     * Reads TIME_ZONE from the cached ADMPUsersPersonal row for this login and falls back to the
     * JVM default zone ID when the row or the value is missing.
     */
    public static TimeZone getTimeZone(final Long loginId) {
        final Criteria c = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), (Object)loginId, 0);
        final JSONObject columnsData = DBUtil.getColumnsValue("ADMPUsersPersonal", new String[] { "TIME_ZONE" }, c, PersistenceFactory.SSPPersistenceBean.Cached);
        String timeZone;
        if (columnsData != null && !StringUtil.isEmpty(columnsData.optString("TIME_ZONE"))) {
            timeZone = columnsData.optString("TIME_ZONE");
        }
        else {
            timeZone = TimeZone.getDefault().getID();
        }
        return TimeZone.getTimeZone(timeZone);
    }
    
    /**
     * Uses the user's date and time patterns joined by a space when both are set, and otherwise
     * the caller's dateTimeFormat; the output is always in the user's stored zone.
     */
    public static String getFormattedDate(final Long loginId, final Long time, final String dateTimeFormat) throws Exception {
        final JSONObject personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(loginId);
        final String dateFormat = personalizeSettings.optString("DATE_FORMAT", (String)null);
        final String timeFormat = personalizeSettings.optString("TIME_FORMAT", (String)null);
        String simpleDateTimeFmt = dateTimeFormat;
        if (dateFormat != null && timeFormat != null) {
            simpleDateTimeFmt = dateFormat + " " + timeFormat;
        }
        final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(simpleDateTimeFmt);
        final TimeZone timeZone = TimeZone.getTimeZone((String)personalizeSettings.get("TIME_ZONE"));
        dateTimeFormatter.setTimeZone(timeZone);
        final Date generatedOn = new Date(time);
        return dateTimeFormatter.format(generatedOn);
    }
    
    /**
     * Lists week-of-week-based-year numbers from start to end under default-locale week rules;
     * start week 10 and end week 12 give [10,11,12]. If the end week number is lower, as across a
     * year boundary, the array comes back empty.
     */
    public static JSONArray getWeeksBetweenTwoDates(final LocalDate startDate, final LocalDate endDate) {
        final WeekFields weekFields = WeekFields.of(Locale.getDefault());
        final int startWeekNumber = startDate.get(weekFields.weekOfWeekBasedYear());
        final int endWeekNumber = endDate.get(weekFields.weekOfWeekBasedYear());
        final int weekCount = endWeekNumber - startWeekNumber + 1;
        final JSONArray weeksCountArray = new JSONArray();
        for (int i = 0; i < weekCount; ++i) {
            weeksCountArray.put(startWeekNumber + i);
        }
        return weeksCountArray;
    }
    
    public static JSONArray getMonthsBetweenTwoDates(final LocalDate startDate, final LocalDate endDate) {
        // getMonths returns only the month component of the period (0–11), so whole years between
        // the dates add nothing.
        final Period period = Period.between(startDate, endDate);
        final int monthsCount = period.getMonths();
        final JSONArray monthsCountArray = new JSONArray();
        for (int i = 0; i <= monthsCount; ++i) {
            final LocalDate currentMonth = startDate.plusMonths((long)i);
            // Each month is reduced to its value modulo 3; 15 Jan to 20 Apr spans Jan, Feb, Mar
            // and Apr, giving 1, 2, 0 and 1, stored once each as [1,2,0].
            final int month = currentMonth.getMonth().getValue() % 3;
            // Duplicates are found by searching the array's JSON text; this works because every
            // value is the single digit 0, 1 or 2.
            if (!monthsCountArray.toString().contains(String.valueOf(month))) {
                monthsCountArray.put(month);
            }
        }
        return monthsCountArray;
    }
    
    public static LocalDate convertDateToLocalDate(final long date) {
        // The calendar day is taken in the JVM default zone, so the same instant can fall on
        // different dates on servers in different zones.
        return new Date(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
    
    /**
     * Truncates a timestamp to UTC midnight by formatting and reparsing it; 1970-01-02T05:00Z
     * becomes "1970-01-02" and then 86,400,000. Any failure gives 0.
     */
    public static long getDateLong(final long dateLong) {
        long result = 0L;
        try {
            result = TimeZoneUtil.commonDateFormat.parse(getDate(dateLong)).getTime();
        }
        catch (Exception exc) {
            result = 0L;
        }
        return result;
    }
    
    /**
     * Parses a yyyy-MM-dd string as UTC midnight; text that fails to parse, or null, gives 0.
     */
    public static long getTime(final String fileDate) {
        long longDate = 0L;
        try {
            longDate = TimeZoneUtil.commonDateFormat.parse(fileDate).getTime();
        }
        catch (Exception ex) {}
        return longDate;
    }
    
    /**
     * Formats the instant as its UTC calendar day; returns null if formatting throws.
     */
    public static String getDate(final long paramLong) {
        String result = null;
        try {
            result = TimeZoneUtil.commonDateFormat.format(new Date(paramLong));
        }
        catch (Exception exc) {
            result = null;
        }
        return result;
    }
}
