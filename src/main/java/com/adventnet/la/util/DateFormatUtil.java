package com.adventnet.la.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The date formats of the product. The display format is chosen by the administrator (one of
 * ELADateTimeFormats.FORMAT_STRING, kept as DISPLAY_DATE_FORMAT in SystemConfigurations); a
 * request may ask for another one for its own thread (setAdminDate). The calendar format is the
 * fixed format in which the client and the session exchange the selected time range.
 */
public class DateFormatUtil {

    private static final Logger LOGGER = Logger.getLogger(DateFormatUtil.class.getName());

    static final String DEFAULT_DISPLAY_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String CALENDAR_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_CONF = "DISPLAY_DATE_FORMAT";
    private static final String CALENDAR_DISPLAY_CONF = "CALENDAR_DISPLAY_DATE_FORMAT";

    private static final ThreadLocal<String> ADMIN_DATE = new ThreadLocal<String>();
    private static volatile String displayFormat = null;
    private static volatile String calendarDisplayFormat = null;

    public static String getDisplayDateformat() {
        String adminDate = ADMIN_DATE.get();
        if (adminDate != null) {
            return adminDate;
        }
        if (displayFormat == null) {
            displayFormat = readFormat(DISPLAY_CONF);
        }
        return displayFormat;
    }

    public static String getCalendarDisplayDateformat() {
        if (calendarDisplayFormat == null) {
            calendarDisplayFormat = readFormat(CALENDAR_DISPLAY_CONF);
        }
        return calendarDisplayFormat;
    }

    public static String getCalendarDateformat() {
        return CALENDAR_FORMAT;
    }

    /**
     * The format in which license expiry dates are kept.
     */
    public static String getLicenseExpiryDateFormat() {
        return "yyyy-MM-dd";
    }

    /**
     * The format of the evaluation expiry date of the license file.
     */
    public static String getLicenseExpiryDateFormatServerDiagnostics() {
        return "yyyy MM dd";
    }

    /**
     * Uses the given format for the dates the current thread writes, until removeAdminDate.
     */
    public static void setAdminDate(String format) {
        ADMIN_DATE.set(format);
    }

    public static void removeAdminDate() {
        ADMIN_DATE.remove();
    }

    public static boolean isValidDateFormat(String format) {
        if (format == null || format.trim().isEmpty()) {
            return false;
        }
        try {
            new SimpleDateFormat(format);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * STATUS_CODE 0 when the format can be used, 1 when not.
     */
    public static JSONObject isValidDate(String format) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("STATUS_CODE", isValidDateFormat(format) ? 0 : 1);
        return result;
    }

    /**
     * Keeps the display format and the calendar display format.
     */
    public static void selectDateFormats(String displayDateFormat, String calendarDateFormat) {
        CommonUtil.updateSysConfiguration(DISPLAY_CONF, displayDateFormat, true);
        CommonUtil.updateSysConfiguration(CALENDAR_DISPLAY_CONF, calendarDateFormat, true);
        displayFormat = displayDateFormat;
        calendarDisplayFormat = calendarDateFormat;
    }

    public static DataObject getAllDateFormats() throws DataAccessException {
        return PersistenceDBUtil.getPersistence().get("ELADateTimeFormats", (Criteria) null);
    }

    /**
     * The date part ("date") and the time part ("time") of the display format.
     */
    public static JSONObject getDateAndTimeFormats() throws JSONException {
        String format = getDisplayDateformat();
        int split = format.indexOf(' ');
        JSONObject formats = new JSONObject();
        formats.put("date", split < 0 ? format : format.substring(0, split));
        formats.put("time", split < 0 ? "" : format.substring(split + 1).trim());
        return formats;
    }

    public static String getDisplayDateString(Date date) {
        return getDisplayDateString(date, TimeZone.getDefault());
    }

    public static String getDisplayDateString(Date date, TimeZone timeZone) {
        return getDisplayDateString(date, timeZone, getDisplayDateformat());
    }

    public static String getDisplayDateString(Date date, TimeZone timeZone, String format) {
        return format(date, format, timeZone);
    }

    public static String getCalendarDateString(Date date) {
        return getCalendarDateString(date, TimeZone.getDefault());
    }

    public static String getCalendarDateString(Date date, TimeZone timeZone) {
        return format(date, CALENDAR_FORMAT, timeZone);
    }

    public static Date getCalendarDate(String date) throws ParseException {
        return new SimpleDateFormat(CALENDAR_FORMAT).parse(date);
    }

    /**
     * The date in the given format, or in the display format when none is given.
     */
    public static String covertDateToFormat(Date date, String format) {
        return format(date, format != null ? format : getDisplayDateformat(), TimeZone.getDefault());
    }

    public static String convertTimeStampToDate(Long time, String format) {
        return convertTimeStampToDate(time, format, TimeZone.getDefault());
    }

    public static String convertTimeStampToDate(Long time, String format, TimeZone timeZone) {
        return format(new Date(time), format, timeZone);
    }

    /**
     * Rewrites a date from one format into another; a date that does not parse, or a missing
     * target format, leaves it as it is.
     */
    public static String convertToFormat(String date, String fromFormat, String toFormat) {
        if (date == null || fromFormat == null || toFormat == null) {
            return date;
        }
        try {
            return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(fromFormat).parse(date));
        } catch (ParseException | IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "Date " + date + " is not in the format " + fromFormat);
            return date;
        }
    }

    /**
     * The time of a date in the given format, -1 when it does not parse.
     */
    public static long getMillisFromDateFormat(String date, String format) {
        try {
            return new SimpleDateFormat(format).parse(date).getTime();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * The number (1 to 12) of a month named in English, in full or short ("Jan"); -1 when it is
     * no month.
     */
    public static int getMonthInteger(String month) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.ENGLISH);
        String[] names = symbols.getMonths();
        String[] shortNames = symbols.getShortMonths();
        for (int i = 0; i < 12; i++) {
            if (names[i].equalsIgnoreCase(month.trim()) || shortNames[i].equalsIgnoreCase(month.trim())) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The date as used in the names of archive zip files, e.g. 2024-03-01_13-05-59.
     */
    public static String getHdZipFileDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(date);
    }

    /**
     * The last millisecond of the minute of the time.
     */
    public static Long setTimeToLastSecOfMinute(Long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    /**
     * A date format of the server in the notation of the client's date library (yyyy becomes
     * YYYY, dd DD, EEE ddd, a A).
     */
    public static String getDateInClientFormat(String format) {
        if (format == null) {
            return null;
        }
        return format.replace("yyyy", "YYYY").replace("yy", "YY").replace("dd", "DD")
                .replace("EEEE", "dddd").replace("EEE", "ddd").replace("a", "A");
    }

    private static String format(Date date, String format, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        return dateFormat.format(date);
    }

    private static String readFormat(String confName) {
        Object value = CommonUtil.getSysConfiguration(confName);
        return value != null && isValidDateFormat(value.toString()) ? value.toString() : DEFAULT_DISPLAY_FORMAT;
    }
}
