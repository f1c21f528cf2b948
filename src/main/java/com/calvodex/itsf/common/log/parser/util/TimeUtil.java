package com.calvodex.itsf.common.log.parser.util;

import com.calvodex.itsf.common.log.parser.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeUtil {

    private static final Logger LOGGER = Logger.getLogger(TimeUtil.class.getName());

    /**
     * Generate parsed time from the time fields in the given map.
     *
     * @param records Map of time field names to their matched values; the time fields are removed from it.
     * @return parsed time in milliseconds.
     */
    public static long generateParsedTime(Map<?, ?> records) {
        // Removes the time fields from the caller's map, so afterwards the map holds only non-time
        // fields. Values must be Strings or the cast throws.
        String timezone = (String) records.remove("timezone");
        timezone = timezone != null ? getTimeZoneString(timezone.trim()) : null;
        // Starts from the current time, so any field absent from the map keeps its current value;
        // for example, no year key gives this year. TimeZone.getTimeZone falls back to GMT for an
        // unknown ID.
        Calendar c = timezone != null ? Calendar.getInstance(TimeZone.getTimeZone(timezone + "")) : Calendar.getInstance();
        boolean ampmExists = false;

        // Hour is read as 12-hour only when am_pm was already handled, so am_pm must precede hour
        // in DATE_TIME_KEYS.
        for (String keyName : Constants.DATE_TIME_KEYS) {
            String keyValue = (String) records.remove(keyName);
            if (keyValue != null) {
                // The Calendar is lenient, so out-of-range values roll over instead of failing;
                // for example, day 32 of January becomes February 1.
                switch (keyName) {
                    case "day":
                        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(keyValue));
                        break;
                    case "month":
                        c.set(Calendar.MONTH, getMonth(keyValue));
                        break;
                    case "year":
                        c.set(Calendar.YEAR, getYear(keyValue));
                        break;
                    case "am_pm":
                        ampmExists = true;
                        // Any value other than am, including pm, selects PM.
                        c.set(Calendar.AM_PM, "am".equalsIgnoreCase(keyValue.trim()) ? 0 : 1);
                        break;
                    case "hour":
                        keyValue = trimTrailingColon(keyValue);
                        int hour = Integer.parseInt(keyValue);
                        // Calendar.HOUR runs 0 to 11, so 12 maps to 0: 12 am gives 00 and 12 pm
                        // gives 12 o'clock.
                        hour = (ampmExists && hour == 12) ? 0 : hour;
                        c.set(ampmExists ? Calendar.HOUR : Calendar.HOUR_OF_DAY, hour);
                        break;
                    case "minute":
                    case "minute_with_space":
                        c.set(Calendar.MINUTE, Integer.parseInt(keyValue.trim()));
                        break;
                    case "seconds":
                        c.set(Calendar.SECOND, Integer.parseInt(keyValue.trim()));
                        break;
                    case "milliseconds":
                        c.set(Calendar.MILLISECOND, Integer.parseInt(keyValue.trim()));
                        break;
                }
            }
        }
        return c.getTimeInMillis();
    }

    /**
     * Trimming trailing colon of extracted hour if any.
     *
     * @param keyValue hour field.
     * @return return trimmed hour field if colon exists
     */
    private static String trimTrailingColon(String keyValue) {
        keyValue = keyValue.trim();
        LOGGER.log(Level.FINE, String.format("TimeUtil.trimTrailingColon() .... KeyValue is %s", keyValue));
        int indexOfColon = keyValue.indexOf(":");
        LOGGER.log(Level.FINE, String.format("TimeUtil ... indexOfColon is %d length of keyValue is :::::::::::: %d", indexOfColon, keyValue.length()));
        // Only a single trailing colon after at least one character is removed: "09:" becomes
        // "09", while "09:30" stays and later fails Integer.parseInt.
        keyValue = (indexOfColon > 0 && (keyValue.length() == (indexOfColon + 1))) ? keyValue.substring(0, indexOfColon) : keyValue;
        LOGGER.log(Level.FINE, String.format("TimeUtil.trimTrailingColon() .... KeyValue is %s", keyValue));
        return keyValue;
    }

    /**
     * Get integer value of month.
     *
     * @param keyValue month field.
     * @return integer value of month.
     */
    private static int getMonth(String keyValue) {
        keyValue = keyValue.trim();
        int length = keyValue.length();
        // Numeric months are 1-based in logs and 0-based in Calendar: "03" gives 2, which is
        // March. An empty value throws here.
        if (Character.isDigit(keyValue.charAt(0))) {
            return Integer.parseInt(keyValue) - 1;
        }
        // Three letters are read as short English names like Jan, anything else as full names. A
        // parse failure logs and yields 0, which is January.
        String monthPattern = (length == 3) ? "MMM" : "MMMM";
        SimpleDateFormat monthFormat = new SimpleDateFormat(monthPattern, Locale.ENGLISH);
        Date parsedDate;
        try {
            parsedDate = monthFormat.parse(keyValue);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            return calendar.get(Calendar.MONTH);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in while calculating date", e);
        }
        return 0;
    }

    /**
     * Get actual value of year if two digit is given.
     *
     * @param keyValue year field.
     * @return complete year value of given two digit year field.
     */
    private static int getYear(String keyValue) {
        int length = keyValue.length();
        // Length is checked before trimming, so " 23" takes the plain parse and gives year 23. The
        // yy pattern places two digits between 80 years before and 20 years after now. A parse
        // failure gives year 0.
        if (length == 2) {
            String dateFormatString = "yy";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
            try {
                Date date = dateFormat.parse(keyValue);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar.get(Calendar.YEAR);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred in while calculating date", e);
            }
            return 0;
        }
        return Integer.parseInt(keyValue.trim());
    }

    /**
     * Generate proper TimeZone string.
     *
     * @param timeZone timezone field.
     * @return Time zone in ID required to create other Calendar fields.
     */
    private static String getTimeZoneString(String timeZone) {
        // An offset such as +08:00 gets GMT added at the start.
        char firstChar = timeZone.charAt(0);
        // Anything not starting with a letter, such as "-0530", becomes "GMT-0530". An empty value
        // throws at charAt.
        if (!Character.isLetter(firstChar)) {
            return "GMT" + timeZone;
        }
        return timeZone;
    }
}
