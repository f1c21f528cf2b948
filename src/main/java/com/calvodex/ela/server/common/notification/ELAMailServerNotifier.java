/*
 * Raises a notification-center warning when the mail settings still match the product defaults:
 * server "smtp", port 25 and the default from-address. It also reports whether mail has been
 * configured. Entries live in a static JSON object keyed by notification ID, and every instance
 * shares it. The constructor seeds key "0" with an empty object, isNotificationAvailable fills
 * that key, setNotification can replace any key, and getNotification returns only entries whose
 * IS_ENABLED is true.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAMailServerNotifier implements NotificationInterface, NotificationConstants {

    private static final String DEFAULT_SERVER = "smtp";
    private static final int DEFAULT_PORT = 25;
    /**
     * Read once when the class loads, from the rebranding bundle, so the rebranded default sender
     * is what counts as unconfigured.
     */
    private static final String DEFAULT_MAIL_ID = ProductBundle.getInstance().getRebrandingString("Default_FromMail");
    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "MAIL_SERVER_NOTIFIER";  // No I18N
    /**
     * Static, so every instance reads and writes the same entries.
     */
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(ELAMailServerNotifier.class.getName());


    public ELAMailServerNotifier() {
        try {
            // Seeds key "0" with an empty object so getNotification finds an entry before any
            // check has run; optBoolean(IS_ENABLED) is false on it, so nothing is returned yet.
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in instantiating class: MailServerNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            JSONObject mailSettings = MailHandler.getMailSettings();
            String mailServerName = mailSettings.getString("SERVER_NAME");
            String mailFromMailId = mailSettings.getString("FROM_MAIL_ID");
            // PORT is stored as a string. A missing key or a non-numeric port throws, is caught
            // below, and leaves the result false.
            int mailPort = Integer.parseInt(mailSettings.getString("PORT"));
            // All three values must equal the defaults; for example, server "smtp" with port 587
            // counts as configured. When they differ nothing is written, so any entry already
            // under "0" stays as it was.
            if (DEFAULT_SERVER.equals(mailServerName) && DEFAULT_MAIL_ID.equals(mailFromMailId) && DEFAULT_PORT == mailPort) {
                obj.put(ICON, Icon.WARNING);
                obj.put(MESSAGE, "ads.notification_center.mail_server_configure");
                obj.put(ACTION_TEXT, "ads.notification_center.configure_now");
                obj.put(ACTION, "configureMail");
                obj.put(NOTIFICATION_NAME, notificationName);
                obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_CONFIGURED));
                obj.put(IS_ENABLED, true);
                obj.put(IS_DISMISSABLE, true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            if (obj.optBoolean(IS_ENABLED)) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Keyed by the object's own NOTIFICATION_ID read as a string, so an object with ID "0"
        // replaces the mail-server entry.
        notifications.put(obj.getString(NOTIFICATION_ID), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return notificationName;
    }

    public static Boolean isMailConfigured() throws Exception {
        Boolean isMailConfigured = false;
        try {
            JSONObject mailSettings = MailHandler.getMailSettings();
            String mailServerName = mailSettings.getString("SERVER_NAME");
            String mailFromMailId = mailSettings.getString("FROM_MAIL_ID");
            int mailPort = Integer.parseInt(mailSettings.getString("PORT"));
            // Exact negation of the check in isNotificationAvailable. Any failure while reading
            // the settings also yields false, which reports mail as not configured.
            if (!(DEFAULT_SERVER.equals(mailServerName) && DEFAULT_MAIL_ID.equals(mailFromMailId) && DEFAULT_PORT == mailPort)) {
                isMailConfigured = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " ", e);
        }
        return isMailConfigured;
    }
}
