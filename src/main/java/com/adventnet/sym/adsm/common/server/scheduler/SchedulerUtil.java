package com.adventnet.sym.adsm.common.server.scheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedule helpers of the older library.
 */
public class SchedulerUtil {

    /** ADMIN_STATUS of an enabled schedule (task engine value). */
    public static final int ADMIN_STATUS_ENABLE = 3;
    public static final int ADMIN_STATUS_DISABLE = 4;

    public static JSONArray getScheduleTimePeriods() {
        return getScheduleTimePeriods(Locale.getDefault());
    }

    /** The hours of a day a schedule can run at: VALUE 0-23 with DISPLAY_VALUE as the locale writes the time. */
    public static JSONArray getScheduleTimePeriods(Locale locale) {
        JSONArray periods = new JSONArray();
        SimpleDateFormat f = new SimpleDateFormat("hh:mm a", locale == null ? Locale.getDefault() : locale);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        for (int hour = 0; hour < 24; hour++) {
            c.set(Calendar.HOUR_OF_DAY, hour);
            periods.put(new JSONObject().put("VALUE", hour).put("DISPLAY_VALUE", f.format(c.getTime())));
        }
        return periods;
    }
}
