package com.calvodex.ads.fw.alarm;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Whether the down-time alarm notifies by a notification mode (MAIL or SMS). The alarm is raised
 * from outside the server, so the setting is kept as IS_&lt;MODE&gt;_ENABLED in the crash alarm
 * configuration that it reads (see {@link com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm}).
 */
public class DownTimeAlarm {

    private static String getKey(String notificationMode) {
        return "IS_" + notificationMode.toUpperCase(Locale.ROOT) + "_ENABLED";
    }

    /**
     * {PRODUCT_NAME, NOTIFICATION_MODE, IS_ENABLED} of the mode, or null when none is stored.
     */
    public static JSONObject getDownTimeSettings(String productName, String notificationMode) throws Exception {
        String enabled = com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm.getCrashMailConfig(getKey(notificationMode));
        if (enabled == null) {
            return null;
        }
        JSONObject settings = new JSONObject();
        settings.put("PRODUCT_NAME", productName);
        settings.put("NOTIFICATION_MODE", notificationMode);
        settings.put("IS_ENABLED", Boolean.parseBoolean(enabled));
        return settings;
    }

    /**
     * Stores IS_ENABLED of the settings for the mode.
     */
    public static void updateDownTimeSettings(JSONObject settings, String notificationMode) {
        com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm.setCrashMailConfig(getKey(notificationMode), String.valueOf(settings.optBoolean("IS_ENABLED", false)));
    }
}
