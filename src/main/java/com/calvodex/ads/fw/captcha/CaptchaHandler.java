/*
 * Reads and saves the logon captcha settings as three auth config parameters, filling in defaults
 * when reading and checking ranges before saving.
 */
package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.authentication.AuthConfigHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The logon captcha settings: IS_ENABLED and FAILED_ATTEMPTS, the failed logins (within the last
 * RESET_DURATION minutes) after which a captcha must be solved.
 */
public class CaptchaHandler {

    private static final Logger LOGGER = Logger.getLogger(CaptchaHandler.class.getName());

    private CaptchaHandler() {
    }

    public static JSONObject getLogonCaptchaSettings() {
        JSONObject settings = new JSONObject();
        settings.put("IS_ENABLED", Boolean.parseBoolean(AuthConfigHandler.getParam("CAPTCHA_ENABLED", "false")));
        // The defaults of 3 attempts and 30 minutes apply only when a parameter is absent; a
        // stored non-numeric value makes parseInt throw, and that is not caught here.
        settings.put("FAILED_ATTEMPTS", Integer.parseInt(AuthConfigHandler.getParam("CAPTCHA_FAILED_ATTEMPTS", "3")));
        settings.put("RESET_DURATION", Integer.parseInt(AuthConfigHandler.getParam("CAPTCHA_RESET_DURATION", "30")));
        return settings;
    }

    /** Returns sSTATUS, or eSTATUS when the values are out of range or cannot be saved. */
    public static JSONObject updateLogonCaptchaSettings(JSONObject settings) {
        JSONObject status = new JSONObject();
        try {
            int attempts = settings.optInt("FAILED_ATTEMPTS", 3);
            int duration = settings.optInt("RESET_DURATION", 30);
            // Zero attempts passes, but the duration must be at least one minute; attempts -1 or a
            // duration of 0 returns the invalid key and saves nothing.
            if (attempts < 0 || duration < 1) {
                status.put("eSTATUS", "ads.admin.logonsettings.captcha.invalid");
                return status;
            }
            // Saved one at a time, so a failure part way leaves the earlier values saved while the
            // error key is returned; a missing IS_ENABLED saves false.
            AuthConfigHandler.setParam("CAPTCHA_ENABLED", String.valueOf(settings.optBoolean("IS_ENABLED")));
            AuthConfigHandler.setParam("CAPTCHA_FAILED_ATTEMPTS", String.valueOf(attempts));
            AuthConfigHandler.setParam("CAPTCHA_RESET_DURATION", String.valueOf(duration));
            status.put("sSTATUS", "ads.admin.logonsettings.captcha.success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to save the captcha settings", e);
            status.put("eSTATUS", "ads.admin.logonsettings.error");
        }
        return status;
    }
}
