package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.sms.SMSHandler;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server settings in the older form: the mail server settings under their older names
 * (MAIL_SERVER, SMTP_PORT, FROM_ADDRESS, MAIL_SERVER_USER, MAIL_SERVER_PWD, ADMIN_MAIL_ID,
 * CONNECTION_SECURITY), read from the framework's mail settings, and the SMS settings.
 */
public class ServerUtil {

    /** The settings a mail needs to be sent, each always present (empty when not set). */
    public static final String[] MAIL_PARAMS = {"MAIL_SERVER", "SMTP_PORT", "FROM_ADDRESS", "MAIL_SERVER_USER", "MAIL_SERVER_PWD", "CONNECTION_SECURITY"};

    public static Properties getMailServerSettings() {
        JSONObject s = MailHandler.getMailSettings();
        Properties p = new Properties();
        p.setProperty("MAIL_SERVER", s.optString("SERVER_NAME", ""));
        p.setProperty("SMTP_PORT", s.optString("PORT", "25"));
        p.setProperty("FROM_ADDRESS", s.optString("FROM_MAIL_ID", ""));
        p.setProperty("MAIL_SERVER_USER", s.optString("USER_NAME", ""));
        p.setProperty("MAIL_SERVER_PWD", s.optString("PASSWORD", ""));
        p.setProperty("CONNECTION_SECURITY", s.optString("CONNECTION_SECURITY", "NONE"));
        p.setProperty("ADMIN_MAIL_ID", s.optString("ADMIN_MAIL_ID", ""));
        return p;
    }

    /** The SMS settings in the older form: API_SETTINGS is a list of the gateway's API settings. */
    public static JSONObject getSMSSettings() {
        JSONObject settings = SMSHandler.getSMSSettings();
        JSONObject api = settings.optJSONObject("API_SETTINGS");
        if (api != null) {
            settings.put("API_SETTINGS", new JSONArray().put(api));
        }
        return settings;
    }

    public static void setSMSSettings(JSONObject smsSettings) {
        SMSHandler.setSMSSettings(smsSettings);
    }
}
