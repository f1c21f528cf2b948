package com.calvodex.dsp.casb.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.time.CasbOrgTimeZone;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.io.Closeable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class CasbCommonUtils {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Index 0 is KB because the size methods divide by 1024 once before choosing a unit.
     */
    private static final List<String> SIZE_LIST = Arrays.asList("KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB");

    /**
     * 7 × 86,400,000 ms = 604,800,000 ms.
     */
    public static final long WEEK_IN_MILLI = 604800000L;
    public static final long DAYS_IN_MILLI = 86400000L;

    /**
     * This function convert time in milli seconds to time in date string.
     *
     * @param timeMillis
     * @return formatted time
     * @throws java.lang.Exception
     */
    public static String convertToDateStr(Long timeMillis) throws Exception {
        return CasbTimeUtil.formatDate(timeMillis);
    }

    /**
     * This function return default value when existing object is null.
     *
     * @param defaultValue
     * @param originalValue
     * @return existing if not null else default value
     */
    public static Object defaultIfNull(Object defaultValue, Object originalValue) {
        return (originalValue == null) ? defaultValue : originalValue;
    }

    private static boolean checkDST(GregorianCalendar calendar) throws Exception {
        // Checking DST in current time zone
        TimeZone timeZone = calendar.getTimeZone();
        // DST is judged in the calendar's own time zone at the instant the calendar currently
        // holds.
        boolean inDaylightTime = timeZone.inDaylightTime(calendar.getTime());
        return inDaylightTime;
    }

    private static GregorianCalendar setDayFloor(GregorianCalendar calendar) throws Exception {
        // Moves to the start of the day: the hour is set to 3 (in DST) or 2 and then moved back by 2 hours
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // The hour is set to 05:00 first, so DST is tested for the target day rather than the
        // original time of day.
        calendar.set(Calendar.HOUR, 5);
        calendar.set(Calendar.AM_PM, 0);
        if (checkDST(calendar)) {
            calendar.set(Calendar.HOUR, 3);
        } else {
            calendar.set(Calendar.HOUR, 2);
        }
        // Worked example: in DST, 03:00 − 2 h gives 01:00 local time. Otherwise, 02:00 − 2 h gives
        // 00:00.
        calendar.add(Calendar.HOUR, -2);
        return calendar;
    }

    public static GregorianCalendar getCalendar(boolean orgTimeZone) throws Exception {
        if (orgTimeZone) {
            // An unrecognized zone id makes TimeZone.getTimeZone return GMT. With orgTimeZone
            // false, the JVM default zone is used.
            TimeZone timeZone = TimeZone.getTimeZone(CasbOrgTimeZone.getFromThreadLocal());
            return new GregorianCalendar(timeZone);
        } else {
            return new GregorianCalendar();
        }
    }

    /**
     * The input is in milliseconds but the result is in seconds. The shift goes backward when
     * before is true, and a null before throws on unboxing.
     */
    public static Long timeFloorBefAft(Long timeInMilliSeconds, int days, Boolean before, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
//        to make the hour of the day to 0:0:0
        calendar.setTimeInMillis(timeInMilliSeconds);
        if (before) {
            calendar = CasbTimeUtil.calendarAddDays(calendar, -(days));
        } else {
            calendar = CasbTimeUtil.calendarAddDays(calendar, (days));
        }
        calendar = setDayFloor(calendar);
        return calendar.getTimeInMillis() / 1000;
    }

    public static GregorianCalendar dayFloor(GregorianCalendar calendar, int days) throws Exception {
        // Reading the time forces any pending field changes to be resolved before days are added.
        calendar.getTimeInMillis();
        calendar = CasbTimeUtil.calendarAddDays(calendar, (int) (days));
        calendar = setDayFloor(calendar);
        return calendar;
    }

    public static Long timeFloor(Long timeSeconds, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
//        to make the hour of the day to 0:0:0
        calendar.setTimeInMillis(timeSeconds * 1000);
        calendar = dayFloor(calendar, (0));
        return calendar.getTimeInMillis() / 1000;
    }

    public static GregorianCalendar timeFloorCal(Long timeSeconds, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
//        to make the hour of the day to 0:0:0
        calendar.setTimeInMillis(timeSeconds * 1000);
        calendar = dayFloor(calendar, 0);
        return calendar;
    }

    /**
     * Floors the current time after shifting it by days. Negative days give past dates.
     */
    public static Long timeFloor(int days, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
//        to make the hour of the day to 0:0:0
        calendar = dayFloor(calendar, (int) (days));
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Returns the last second of the day shifted by the given number of days: adds 1 day to the day floor and
     * reduces 1 millisecond.
     *
     * @param days
     * @param orgTimeZone
     * @return
     * @throws java.lang.Exception
     */
    public static Long timeCeil(int days, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
        calendar = dayFloor(calendar, (int) (days));
        calendar = CasbTimeUtil.calendarAddDays(calendar, (int) (1));
        // Subtracting 1 ms before dividing gives the last second of the day. For example, a
        // next-day floor of 86,400,000 ms gives 86,399 s.
        return (calendar.getTimeInMillis() - 1) / 1000;
    }

    /**
     * This will return the start of the week (in seconds) that the given time is in
     *
     * @param timeSeconds
     * @param orgTimeZone
     * @return
     * @throws Exception
     */
    public static long weekFloor(long timeSeconds, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
        calendar.setTimeInMillis(timeSeconds * 1000);
        calendar = weekFloor(calendar, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * This will move the calendar by the given weeks and set it to the start of that week
     *
     * @param calendar
     * @param weeks
     * @return
     * @throws Exception
     */
    public static GregorianCalendar weekFloor(GregorianCalendar calendar, int weeks) throws Exception {
        // Reading the time forces any pending field changes to be resolved before weeks are added.
        calendar.getTimeInMillis();
        calendar = CasbTimeUtil.calendarAddWeeks(calendar, weeks);
        // Fixing the first day as Sunday makes DAY_OF_WEEK move within a Sunday–Saturday week
        // whatever the locale.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar = setDayFloor(calendar);
        return calendar;
    }

    /**
     * returns the start of the week (in seconds), shifted by the given number of weeks from the current week
     *
     * @param weeks
     * @param orgTimeZone
     * @return
     * @throws java.lang.Exception
     */
    public static Long weekFloor(int weeks, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
//        to make the hour of the day to 0:0:0
        calendar = weekFloor(calendar, (int) (weeks));
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Returns the last second of the week, shifted by the given number of weeks from the current week
     *
     * @param weeks
     * @param orgTimeZone
     * @return
     * @throws java.lang.Exception
     */
    public static Long weekCeil(int weeks, boolean orgTimeZone) throws Exception {
        GregorianCalendar calendar = CasbCommonUtils.getCalendar(orgTimeZone);
//        to make the hour of the day to 0:0:0
        calendar = weekFloor(calendar, (int) (weeks));
        calendar = CasbTimeUtil.calendarAddWeeks(calendar, (int) (1));
        // Using the next week's floor minus 1 ms gives the last second of the week.
        return (calendar.getTimeInMillis() - 1) / 1000;
    }

    public static Object[] getSizeStr(long sizeInBytes) {
        double ret = (double) sizeInBytes / 1024;
        int index = 0;
        // For example, 1,572,864 bytes is 1536 KB, which becomes 1.5 MB. Since Long.MAX_VALUE is
        // about 8 EB, the index never passes EB. Negative sizes stay in KB.
        while (ret >= 1024) {
            ret = ret / 1024;
            index++;
        }
        // Rounds to two decimals, so 1.4567 becomes 1.46.
        ret = ret * 100;
        ret = Math.round(ret);
        ret = ret / 100;
        return new Object[]{ret, SIZE_LIST.get(index)};
    }

    public static Object[] getSizeStr(long sizeInBytes, String sizeUnit) {
        double ret = (double) sizeInBytes / 1024;
        // A null, blank or unknown unit falls back to GB, and units match case-insensitively.
        if (sizeUnit == null || sizeUnit.trim().isEmpty() || !(SIZE_LIST.contains(sizeUnit.toUpperCase()))) {
            sizeUnit = SIZE_LIST.get(2);
        }
        sizeUnit = sizeUnit.toUpperCase();
        int index = 0;
        int destIndex = SIZE_LIST.indexOf(sizeUnit);
        // The value is always converted to the requested unit even when it drops below 1. For
        // example, 1,048,576 bytes in GB gives 0.0.
        while (index != destIndex) {
            ret = ret / 1024;
            index++;
        }
        ret = ret * 100;
        ret = Math.round(ret);
        ret = ret / 100;
        return new Object[]{ret, SIZE_LIST.get(index)};
    }

    public static String convertJSONArrayToCommaString(JSONArray jsonArr) throws JSONException {
        // An empty array throws JSONException here.
        String retStr = jsonArr.get(0).toString();
        for (int i = 1; i < jsonArr.length(); i++) {
            retStr = retStr + "," + jsonArr.get(i).toString();
        }
        return retStr;
    }

    public static void checkAndClose(Closeable stream) {
        if (stream != null) {
            // A failed close is logged rather than thrown, and a null stream is ignored.
            try {
                stream.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            }
        }
    }

    public static void checkAndClose(AutoCloseable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            }
        }
    }

    public static Long getReportsSubTabId() throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspTotalSubTabs", "SUB_TAB_URL"), "webgateway.reports", 0);
            DataObject dobj = DBUtils.getPersistence().get("DspTotalSubTabs", criteria);
            Row row = dobj.getFirstRow("DspTotalSubTabs");
            return (Long) row.get("SUB_TAB_ID");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            return 0L;
        }
    }

    public static Long getCasbTabId() {
        return CasbQueryUtil.getUVHValues("DspTotalTabs", "DSPTotalTabs:tab_id:casb_1");
    }

    public static String getSysParams(CasbSystemParams key, Boolean fromCache) throws Exception {
        DataObject sysParamDO = DBUtils.getPersistence().get("CasbSystemParams", new Criteria(Column.getColumn("CasbSystemParams", "PARAM_NAME"), key, 0));
        // Returns null when the parameter has no row.
        if (sysParamDO.isEmpty()) {
            return null;
        }
        String value = (String) sysParamDO.getFirstRow("CasbSystemParams").get("PARAM_VALUE");
        return value;
    }

    public static void updateSysParams(CasbSystemParams key, Object value) throws Exception {
        LOGGER.log(Level.INFO, "Casb - update CasbSystemParams - {0} = {1}", new Object[]{key, value});
        Criteria crit = new Criteria(Column.getColumn("CasbSystemParams", "PARAM_NAME"), key.name(), 0);
        UpdateQuery query = new UpdateQueryImpl("CasbSystemParams");
        query.setCriteria(crit);
        // Only rows that already match the key are updated. A null value throws on toString.
        query.setUpdateColumn("PARAM_VALUE", value.toString());
        DBUtils.PersistenceUpdate(DBUtils.getPersistence(), query);
    }

    /**
     * Joins the values with "_", and null elements appear as "null". In ZCP mode, a first value of
     * "0" gets the current zaaid prefixed, for example (0, "x") becomes "<zaaid>_0_x". If the
     * prefix lookup fails, it is logged and the join goes on without it. A null or empty array
     * gives "".
     */
    public static String mergeBy_(Object... values) {
        StringBuilder suffixBldr = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i == 0) {
                    if (ZcpUtils.isZcp() && String.valueOf(values[0]).equals("0")) {
                        try {
                            suffixBldr.append(ImplSwitcher.getInstance(AdapterIamBase.class).getCurrentZaaid() + "_");
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
                        }
                    }
                }
                if (i != 0) {
                    suffixBldr.append("_");
                }
                suffixBldr.append(values[i]);
            }
        }
        return suffixBldr.toString();
    }

    public static String getExLoggerPrefixText() {
        return buildExLoggerPrefixText(null);
    }

    public static String getExLoggerPrefixText(String message) {
        return buildExLoggerPrefixText(message);
    }

    // Stack index 3 is the method that called one of the public getExLoggerPrefixText methods
    private static String buildExLoggerPrefixText(String message) {
        // The output has the form "Casb - <method>[ - <zaaid>][ - <message>] - Exception : ".
        return new StringBuilder("Casb - ").
                append(Thread.currentThread().getStackTrace()[3].getMethodName()).
                append((ZcpUtils.isZcp() ? (" - " + ImplSwitcher.getInstance(AdapterIamBase.class).getCurrentZaaid()) : "")).
                append((message != null ? (" - " + message) : "")).
                append(" - Exception : ").
                toString();
    }

    public static String hideToSecure(String source) {
        return hideToSecure(source, 8, 5);
    }

    /**
     * A 20-character source keeps its first 8 and last 5 characters around "*****". Sources
     * shorter than 13 characters come back unmasked, and a null source throws.
     */
    public static String hideToSecure(String source, int showStartNChars, int showEndNChars) {
        int len = source.length();
        if (showStartNChars + showEndNChars > len) {
            return source;
        }
        return source.substring(0, showStartNChars) + "*****" + source.substring(len - showEndNChars);
    }

    /**
     * Method to do path traversal check by checking fileName for ".." , "/" and "\" characters.
     *
     * @param fileName to be checked
     * @throws Exception
     */
    public static void doPathTraversalCheck(String fileName) throws Exception {
        // A null name throws NullPointerException. A ".." anywhere in the name is rejected, even
        // in "a..b".
        if (fileName.contains("..") || fileName.contains("\\") || fileName.contains("/")) {
            throw new Exception("InvalidFileException");
        }
    }

    /**
     * DecimalFormat rounds half-even, so 1500 gives "1.5K" and 999.6 gives "1000". Negative values
     * always take the first branch.
     */
    public static String formatValue(double value) {
        if (value < 1000) {
            DecimalFormat format = new DecimalFormat("0");
            return format.format(value);
        } else if (value < 1000000) {
            DecimalFormat format = new DecimalFormat("0.##K");
            return format.format(value / 1000);
        } else if (value < 1000000000) {
            DecimalFormat format = new DecimalFormat("0.##M");
            return format.format(value / 1000000);
        } else {
            DecimalFormat format = new DecimalFormat("0.##B");
            return format.format(value / 1000000000);
        }
    }

    public static ArrayList<String> getTrimedDomainsList(String domain) {
        ArrayList<String> domainsList = new ArrayList<>();
        domainsList.add(domain);
        // "a.b.example.com" gives [a.b.example.com, b.example.com, example.com, com]. A
        // single-label name gives only itself.
        while (domain.split("\\.").length >= 2) {
            String parentDomain = domain.substring(domain.indexOf(".") + 1);
            domainsList.add(parentDomain);
            domain = parentDomain;
        }
        return domainsList;
    }

    /**
     * Function used to check whether <code>str</code> is a number or not.
     *
     * @param str string to be checked
     * @return true if <code>str</code> is a number else false
     */
    public final static boolean isNumeric(String str) {
        // Validate if str is not null.
        if (str == null) {
            return false;
        }

        // Try parsing the string.
        try {
            // Only optionally signed integers within long range pass. Decimals, blanks and
            // overflowing values return false.
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
