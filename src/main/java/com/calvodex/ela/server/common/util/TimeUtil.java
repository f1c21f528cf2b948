/*
 * Time and schedule text helpers built on the product resource bundles. They give the start of
 * today in epoch millis and localized labels for hour ranges and selected weekdays, which come
 * from numeric codes in a params JSON through the HourRange and Days enums. They also give
 * relative "ago" text for a calendar-format date, the current time in that format, and a
 * days/hours/minutes wording for a duration.
 */
package com.calvodex.ela.server.common.util;

import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.util.JSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeUtil {

    /**
     * The pattern is read once, when the class loads; currentTime uses this instance, while
     * getTimeDifference builds a new formatter from the pattern on each call.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());

    public static long getStartOfDayTimeStamp() {
        // Takes the current instant in the default zone, keeps only its local date and returns
        // that date's midnight in the same zone, so any moment during a day maps to the millis of
        // 00:00 that day.
        return ZonedDateTime.ofInstant(Instant.now(), ZoneId.of(TimeZone.getDefault().getID())).withNano(0).toLocalDate().atStartOfDay(ZoneId.of(TimeZone.getDefault().getID())).toInstant().toEpochMilli();
    }

    public static String getHourRange(JSONObject additionalParamsJSON, Long userID) throws NumberFormatException, JSONException {
        Locale locale = ResourceBundleMgr.getInstance().getUserLocale(userID);
        String hourRange = ProductBundle.getInstance().getBundle(locale).getString("All");
        // Without HOUR_RANGE_TYPE the label is the localized "All"; otherwise HourRange.getHours
        // builds it.
        if (additionalParamsJSON.has("HOUR_RANGE_TYPE")) {
            hourRange = HourRange.getHours(additionalParamsJSON, locale);
        }
        return hourRange;
    }

    /**
     * value is the numeric code stored under HOUR_RANGE_TYPE, and displayName is the bundle key,
     * or its suffix after "AddSchedule.".
     */
    public enum HourRange {
        ALL_HOUR(0, "All"),
        WORK_HOUR(1, "Working"),
        NON_WORK_HOUR(2, "NonWorking"),
        CUSTOM_HOUR(3, "Custom");

        private int value;
        private String displayName;

        private HourRange(int value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        /**
         * Linear scan over the constants; a code with no match, such as 5, returns null.
         */
        public static HourRange getHourRange(int value) {
            for (HourRange hour : values()) {
                if (hour.value == value) {
                    return hour;
                }
            }
            return null;
        }

        public static String getHours(JSONObject additionalParamsJSON, Locale locale) throws JSONException {

            // String.valueOf lets both a number 2 and a string "2" parse; non-integer text throws
            // NumberFormatException, and a code outside 0 to 3 yields null, which makes the switch
            // throw NullPointerException.
            HourRange hourType = getHourRange(Integer.parseInt(String.valueOf(additionalParamsJSON.get("HOUR_RANGE_TYPE"))));

            ResourceBundle bundle = ProductBundle.getInstance().getBundle(locale);
            String hourRange = "";

            switch (hourType) {
                case ALL_HOUR:
                    // Only ALL_HOUR uses its display name as the whole key; the other cases prefix
                    // it with "AddSchedule.".
                    hourRange = (bundle.getString(HourRange.ALL_HOUR.getDisplayName()));
                    break;

                case WORK_HOUR:
                    // The range text from LaUtil.getRanges is appended straight after the label,
                    // with no separator added here.
                    hourRange = (bundle.getString("AddSchedule." + HourRange.WORK_HOUR.getDisplayName()) + LaUtil.getRanges(DepartmentUtil.getWorkHourList()));
                    break;

                case NON_WORK_HOUR:
                    hourRange = (bundle.getString("AddSchedule." + HourRange.NON_WORK_HOUR.getDisplayName()) + LaUtil.getRanges(DepartmentUtil.getNonWorkHourList()));
                    break;

                case CUSTOM_HOUR:
                    // Missing times default to 0, so START_TIME 9 and END_TIME 18 give the label
                    // followed by "(9 - 18 Hr )", and no times give "(0 - 0 Hr )".
                    long startHour = additionalParamsJSON.optLong("START_TIME", 0);
                    long endHour = additionalParamsJSON.optLong("END_TIME", 0);
                    hourRange = (bundle.getString("AddSchedule." + HourRange.CUSTOM_HOUR.getDisplayName()) + "(" + startHour + " - " + endHour + " Hr )" );
                    break;
                default:
                    break;
            }
            return hourRange;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Constant order matters: getDaysSelected maps the 1-based day "1" to SUN and "7" to SAT
     * through values(), and any number outside 1 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public enum Days {
        SUN("sun"),
        MON("mon"),
        TUE("tue"),
        WED("wed"),
        THU("thu"),
        FRI("fri"),
        SAT("sat");

        private String displayName;

        private Days(String displayName) {
            this.displayName = displayName;
        }

        public static String getDaysSelected(String[] daysSelected, Locale locale) {
            ArrayList<String> selectedDays = new ArrayList<>();
            ResourceBundle bundle = ProductBundle.getInstance().getBundle(locale);
            for (String day : daysSelected) {
                // Looks up keys such as "ads.common.text.mon"; the names are joined with commas
                // and no spaces.
                String selectedDay = bundle.getString("ads.common.text." + Days.values()[Integer.parseInt(day) - 1].displayName());
                selectedDays.add(selectedDay);
            }

            return String.join(",", selectedDays);
        }

        private String displayName() {
            return displayName;
        }
    }

    private String getSelectedDays(JSONObject additionalParamsJSON, Long userID) throws Exception {
        Locale locale = ResourceBundleMgr.getInstance().getUserLocale(userID);
        String selectedDays = ProductBundle.getInstance().getBundle(locale).getString("All");
        if (additionalParamsJSON.has("DAYS_OF_WEEK")) {
            JSONArray daysOfWeekJSONArray = additionalParamsJSON.getJSONArray("DAYS_OF_WEEK");
            String[] daysSelected = JSONUtil.getStringArray(daysOfWeekJSONArray);
            // Seven or more days keep the "All" label; an empty array passes this check and yields
            // an empty string from the join.
            if (daysSelected.length < 7) {
                selectedDays = Days.getDaysSelected(daysSelected, locale);
            }
        }
        return selectedDays;
    }

    /**
     * Time Difference between the specified time with the current time
     *
     * @param thenTime Specified Date
     * @return Time difference
     * @throws ParseException
     */
    public static String getTimeDifference(String thenTime) throws ParseException {

        // Uses the default bundle rather than a user locale, unlike the hour and day helpers.
        ResourceBundle rb = ProductBundle.getInstance().getBundle();

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
        Date nowDate = new Date();
        Date thenDate = dateFormatter.parse(thenTime);

        // A future thenTime makes this negative; truncating division then leaves every part zero
        // or negative, so the result is the "just now" text.
        long timeDiff = nowDate.getTime() - thenDate.getTime();

        long secondsInMS = 1000;
        long minutesInMS = secondsInMS * 60;
        long hoursInMS = minutesInMS * 60;
        long daysInMS = hoursInMS * 24;

        // Splits the difference by repeated division and remainder: 90,061,000 ms gives 1 day,
        // then 3,661,000 gives 1 hour, 61,000 gives 1 minute and 1,000 gives 1 second.
        long dayDiff = timeDiff / daysInMS;
        timeDiff = timeDiff % daysInMS;

        long hourDiff = timeDiff / hoursInMS;
        timeDiff = timeDiff % hoursInMS;

        long minDiff = timeDiff / minutesInMS;
        timeDiff = timeDiff % minutesInMS;

        long secDiff = timeDiff / secondsInMS;

        String day = rb.getString("ela.common.text.day");
        String hour = rb.getString("ela.common.text.hour");
        String min = rb.getString("ela.common.text.min");
        String sec = rb.getString("ela.common.text.sec");
        String ago = rb.getString("ela.common.text.ago");
        String justNow = rb.getString("ela.common.text.justnow");

        StringBuffer timeDiffBuffer = new StringBuffer();
        // Only the two largest units are shown, so the example above reads as 1 day 1 hour ago,
        // and seconds appear only when the difference is under an hour.
        if (dayDiff > 0) {
            return timeDiffBuffer.append(dayDiff).append(" ").append(day).append(" ").append(hourDiff).append(" ").append(hour).append(" ").append(ago).toString();
        } else if (hourDiff > 0) {
            return timeDiffBuffer.append(hourDiff).append(" ").append(hour).append(" ").append(minDiff).append(" ").append(min).append(" ").append(ago).toString();
        } else if (minDiff > 0) {
            return timeDiffBuffer.append(minDiff).append(" ").append(min).append(" ").append(secDiff).append(" ").append(sec).append(" ").append(ago).toString();
        } else if (secDiff > 0) {
            return timeDiffBuffer.append(secDiff).append(" ").append(sec).append(" ").append(ago).toString();
        } else {
            return justNow;
        }
    }

    public static String currentTime() {
        return SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()));
    }

    /**
     * A null millis throws NullPointerException on unboxing; hours and minutes are the remainders
     * left after whole days and hours.
     */
    public static String convertMillisToDaysHoursAndMins(Long millis) {
        StringBuilder convertedCount = new StringBuilder();
        ProductBundle productBundle = ProductBundle.getInstance();
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        if (days > 0) {
            convertedCount.append(days).append(" ").append(productBundle.getString("ads.common.text.days")).append(" ");
        }
        if (hours > 0) {
            // "and" is added only when days are present and minutes are zero, so 93,600,000 ms
            // reads as "1 days and 2 hrs " with a trailing space.
            if (minutes == 0 && days != 0) {
                convertedCount.append(productBundle.getString("ads.common.text.and")).append(" ");
            }
            convertedCount.append(hours).append(" ").append(productBundle.getString("ads.common.text.hrs")).append(" ");
        }
        // Minutes appear only when days or hours are zero, so 1 day 2 h 5 min drops the minutes;
        // 5,400,000 ms gives "1 hrs 30 mins", and 0 or 30,000 ms gives "0 mins" because nothing
        // else was written.
        if ((days == 0 || hours == 0) && (minutes > 0 || convertedCount.length() == 0)) {
            convertedCount.append(minutes).append(" ").append(productBundle.getString("ads.common.text.mins"));
        }
        return convertedCount.toString();
    }
}
