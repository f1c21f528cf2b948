/*
 * Reads, saves and tests the outgoing mail server settings, and looks up the admin mail address.
 * getMailServerSettings turns what MailHandler reports into a flat JSON object with defaults
 * filled in. setMailServerSettings compares incoming values with that object and, when they
 * differ, replaces the ADSMailSettings row and asks SendMailAPI to reload. sendTestMail sends one
 * message with settings supplied by the caller, taking the stored password when none is given.
 * Every method except sendTestMail catches its own exceptions and returns a default.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;

import java.util.HashMap;
import java.util.Properties;

import javax.mail.Session;

import org.json.JSONObject;

public class MailServerUtil {

    /**
     * Column names of the ADSMailSettings row; setMailServerSettings writes exactly these columns
     * and sendTestMail copies exactly these keys from the caller's config.
     */
    public static String[] mailServerAttr = {"SERVER_NAME", "PORT" ,"FROM_MAIL_ID", "USER_NAME", "PASSWORD", "CONNECTION_SECURITY_ID", "ENABLE_HTML_FORMAT"};
    public static Session session;

    /**
     * Missing values get defaults, and a missing server name forces TLS on port 587. Keys are put
     * one at a time, so an exception part way through returns only the keys set before it.
     */
    public static JSONObject getMailServerSettings() {
        JSONObject prop = new JSONObject();
        try {
            JSONObject mailSettings = MailHandler.getMailSettings();
            prop.put("MAIL_SERVER", mailSettings.optString("SERVER_NAME"));
            // A missing or blank PORT gives 25. A non-numeric PORT makes parseLong throw, which
            // ends the method with only MAIL_SERVER set.
            prop.put("SMTP_PORT", (mailSettings.has("PORT") && !mailSettings.optString("PORT").trim().equals("")) ? Long.parseLong(mailSettings.optString("PORT")) : 25L);
            prop.put("FROM_ADDRESS", mailSettings.has("FROM_MAIL_ID") ? mailSettings.optString("FROM_MAIL_ID") : "noreply@mailer.example");
            prop.put("USER_NAME", mailSettings.optString("USER_NAME"));
            prop.put("PASSWORD", mailSettings.optString("PASSWORD"));
            // Authentication counts as required whenever a user name is present, whatever the
            // password holds.
            prop.put("IS_AUTHENTICATION_REQUIRED", !mailSettings.optString("USER_NAME").equals(""));
            // The stored flag is inverted. "true" gives PLAIN_TEXT_MAIL false, any other text
            // gives true, and an absent flag gives false.
            prop.put("PLAIN_TEXT_MAIL", mailSettings.has("ENABLE_HTML_FORMAT") ? !Boolean.valueOf(mailSettings.optString("ENABLE_HTML_FORMAT")) : false);
            String secureConnection = "none";
            String connectionSecurityId = mailSettings.optString("CONNECTION_SECURITY_ID");
            // With no server name, the stored security id and port are overridden, so the result
            // always reads tls and 587.
            if (!mailSettings.has("SERVER_NAME") || mailSettings.get("SERVER_NAME") == null || mailSettings.get("SERVER_NAME").toString().isEmpty()) {
                connectionSecurityId = "2";
                prop.put("SMTP_PORT", 587L);
            }
            // Id 1 maps to ssl, id 2 to tls, and any other number or an empty id leaves none.
            // Non-numeric text throws before USE_SECURE_CONN is put.
            if (!connectionSecurityId.isEmpty()) {
                long securityId = Long.parseLong(connectionSecurityId);
                if (securityId == 1) {
                    secureConnection = "ssl";
                } else if (securityId == 2) {
                    secureConnection = "tls";
                }
            }
            prop.put("USE_SECURE_CONN", secureConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Returns true once the new row has been added, even if the reload call that follows throws.
     * Returns false when nothing was written or the write failed.
     */
    public static boolean setMailServerSettings(Properties prop) {
        boolean updated = false;
        try {
            boolean toBeUpdate = true;
            JSONObject p = getMailServerSettings();
            // When the incoming values equal the current settings, no database call is made and
            // false is returned.
            if (prop.equals(p)) {
                toBeUpdate = false;
            }
            if (toBeUpdate) {
                // The existing settings row is deleted and saved before a fresh row is built, so
                // the table never holds two rows from this method.
                Criteria crit = new Criteria(Column.getColumn("ADSMailSettings", "UNIQUE_ID"), null, 1);
                DataObject obj = CommonUtil.getPersistence().get("ADSMailSettings", crit);
                if (!obj.isEmpty()) {
                    Row r = obj.getRow("ADSMailSettings");
                    obj.deleteRow(r);
                    obj = CommonUtil.getPersistence().update(obj);
                }
                obj = CommonUtil.getPersistence().constructDataObject();
                Row r = new Row("ADSMailSettings");
                // A key missing from prop makes prop.get return null, so that column is stored as
                // null.
                for (String str : mailServerAttr) {
                    r.set(str, prop.get(str));
                }
                obj.addRow(r);
                obj = CommonUtil.getPersistence().add(obj);
                updated = true;
                // Runs only after the add succeeds, so SendMailAPI reloads from the row just
                // written.
                SendMailAPI.getInstance().updateMailServerSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updated;
    }

    /**
     * Any exception from MailHandler is reported as not configured.
     */
    public static boolean mailServerConfig() {
        try {
            return MailHandler.isMailConfigured();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * mailServerProperties must hold a "mailConfig" object with textMessage and subject, because
     * org.json get throws on a missing key. Exceptions from sending reach the caller. The
     * localized success text is returned only if sendMail returns normally.
     */
    public static String sendTestMail(JSONObject mailServerProperties, JSONObject mailServerConfig) throws Exception {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap mailDetails = new HashMap();
        HashMap prop = new HashMap();

        JSONObject mailConfig = (JSONObject) mailServerProperties.get("mailConfig");
        mailDetails.put("message", mailConfig.get("textMessage"));
        mailDetails.put("subject", mailConfig.get("subject"));
        for (String str : mailServerAttr) {
            if (mailServerConfig.has(str)) {
                prop.put(str, mailServerConfig.get(str));
            } else if (str.equals("PASSWORD")) {

                // The caller may leave the password out so that it need not be sent back. In that
                // case the stored password is read from the first ADSMailSettings row, and a
                // database error leaves PASSWORD unset.
                SelectQuery selectQuery
                        = new SelectQueryImpl(new Table("ADSMailSettings"));
                //columns to be fetched
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                try {
                    DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
                    Row mail = dObj.getFirstRow("ADSMailSettings");
                    prop.put("PASSWORD", mail.get("PASSWORD"));
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // Recipients come as one comma-separated string. For example, two addresses joined by a
        // comma become a two-element array, and spaces around the comma are kept.
        if (mailConfig.get("TO_ADDRESS") != null) {
            mailDetails.put("toAddress", mailConfig.get("TO_ADDRESS").toString().split(","));
        }
        SendMailAPI.getInstance().sendMail(mailDetails, prop);

        return rb.getString("fap.common.text.status_msg.success");
    }

    /**
     * Returns null when there is no settings row or the lookup fails.
     */
    public static String getAdminEmailAddress() {
        String email = null;

        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMailSettings", "UNIQUE_ID"), null, 1);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMailSettings", crit);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMailSettings");
                email = (String) r.get("ADMIN_MAIL_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return email;
    }
}
