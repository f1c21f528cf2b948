/*
 * Splits the user's stored date-time pattern into a date part and a time part for the
 * personalisation settings.
 */
package com.calvodex.rmp.settings;

import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import org.json.JSONObject;

public class PersonalizeSettingsConfiguration {

    /**
     * The user's time zone and date and time formats: selectedTimeZone, selectedDateFormat,
     * selectedTimeFormat.
     */
    public static JSONObject getUserPersonalizeDetails(long userId) {
        JSONObject format = PersonalizeUtil.getDateTimeFormat(userId);
        String dateTime = format.getString("TIME_FORMAT").trim();
        // The pattern is split at its first space, so "dd/MM/yyyy hh:mm a" gives "dd/MM/yyyy" and
        // "hh:mm a"; with no space the whole text is the date format and the time format defaults
        // to HH:mm.
        int split = dateTime.indexOf(' ');
        return new JSONObject()
                .put("selectedTimeZone", format.get("TIME_ZONE_STRING"))
                .put("selectedDateFormat", split < 0 ? dateTime : dateTime.substring(0, split))
                .put("selectedTimeFormat", split < 0 ? "HH:mm" : dateTime.substring(split + 1).trim());
    }
}
