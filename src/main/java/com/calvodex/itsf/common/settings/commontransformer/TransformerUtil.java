/*
 * Builds date formatters and calendars that follow per-request client settings carried in
 * additionalArgs: an optional dateFormat pattern and an optional clienttimezone TimeZone. Callers
 * pass epoch milliseconds to getDateFromMilliSec, which picks a formatter through getDateFormat
 * and renders "-" for zero.
 */
package com.calvodex.itsf.common.settings.commontransformer;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class TransformerUtil {

    /**
     * The display format from ImplProvider's date format adapter is the fallback pattern.
     */
    public static SimpleDateFormat getDateFormat(Map<Object, Object> additionalArgs) {
        return getDateFormat(additionalArgs, ImplProvider.getDateFormatAdapter().getDisplayDateFormat());
    }

    /**
     * A dateFormat entry overrides customformat; clienttimezone is applied only when it is a
     * TimeZone, so a value of any other type leaves the formatter's zone unchanged.
     */
    public static SimpleDateFormat getDateFormat(Map<Object, Object> additionalArgs, String customformat) {
        Object clientTimeZone = additionalArgs.get("clienttimezone");
        String clientDateFormat = (String) additionalArgs.get("dateFormat");
        SimpleDateFormat dateFormat = null;
        if (clientDateFormat == null) {
            dateFormat = TimeUtil.getUserLocaleDateFormatter(customformat);
        } else {
            dateFormat = TimeUtil.getUserLocaleDateFormatter(clientDateFormat);
        }
        if (clientTimeZone != null && clientTimeZone instanceof TimeZone) {
            TimeZone tz = (TimeZone) clientTimeZone;
            dateFormat.setTimeZone(tz);
        }
        return dateFormat;
    }

    public static String getDateFromMilliSec(long millisec, Map<Object, Object> additionalArgs) {
        // Zero means no timestamp and renders as "-", so epoch zero itself is never formatted.
        if (millisec == 0) {
            return "-";
        }
        SimpleDateFormat dateFormat = getDateFormat(additionalArgs);
        return dateFormat.format(new Date(millisec));
    }

    /**
     * Works like the method above, but uses the caller's pattern as the fallback when no
     * dateFormat is given.
     */
    public static String getDateFromMilliSec(long millisec, Map<Object, Object> additionalArgs, String format) {
        if (millisec == 0) {
            return "-";
        }
        SimpleDateFormat dateFormat = getDateFormat(additionalArgs, format);
        return dateFormat.format(new Date(millisec));
    }
    public static Calendar getCalender(Map<Object, Object> additionalArgs) {
        // The calendar starts at the current time; setting the client zone keeps that instant and
        // changes only the fields read from it.
        Calendar resultDate = new GregorianCalendar();
        Object clientTimeZone = additionalArgs.get("clienttimezone");
        if (clientTimeZone != null && clientTimeZone instanceof TimeZone) {
            TimeZone tz = (TimeZone) clientTimeZone;
            resultDate.setTimeZone(tz);
        }
        return resultDate;
    }
}
