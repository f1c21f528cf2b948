/*
 * Looks up the ID of a connection-security row by its name, and builds a JSON summary of whether
 * mail and SMS delivery are set up. The two static methods share no state and can be called in any
 * order. Both report failures by printing a stack trace instead of throwing. The lookup returns
 * null on a data-access failure, and the summary falls back to false flags.
 */
package com.calvodex.ela.server.common.settings.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.sms.SMSHandler;

import org.json.JSONObject;

public class NotificationSettingsUtil {

    public static Long getConnectionID(String connectionName) {
        Long connectionID = null;
        try {
            // Queries ADSConnectionSecurity rows whose NAME matches connectionName and reads
            // CONNECTION_SECURITY_ID from the first row returned.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADSConnectionSecurity"));
            sql.addSelectColumn(Column.getColumn("ADSConnectionSecurity", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("ADSConnectionSecurity", "NAME"), connectionName, 0));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
            Row connectionRow = dobj.getFirstRow("ADSConnectionSecurity");
            connectionID = (Long) connectionRow.get("CONNECTION_SECURITY_ID");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return connectionID;
    }

    public static JSONObject getServerConfigurationSettings() {

        JSONObject returnObject = new JSONObject();
        JSONObject mailJson = new JSONObject();
        JSONObject smsJson = new JSONObject();

        JSONObject mailSettings = MailHandler.getMailSettings();

        try {
            // Mail counts as configured when the setting type is API or a SERVER_NAME is present.
            // If mailSettings is null, the NullPointerException here is caught below and gives
            // isMail false.
            if (mailSettings.optString("MAIL_SETTING_TYPE").equalsIgnoreCase("API") || mailSettings.has("SERVER_NAME")){
                mailJson.put("isMail",true);
                // getString throws when MAIL_SETTING_TYPE is absent, so a SERVER_NAME-only setting
                // ends in the catch and reports isMail false.
                mailJson.put("MAIL_SETTING_TYPE",mailSettings.getString("MAIL_SETTING_TYPE"));
                // Missing server and port show as "-". For example, {MAIL_SETTING_TYPE:"API"}
                // yields serverName "-", port "-" and an empty MAIL_PROVIDER.
                mailJson.put("serverName",mailSettings.optString("SERVER_NAME","-"));
                mailJson.put("port",mailSettings.optString("PORT","-"));
                mailJson.put("MAIL_PROVIDER",mailSettings.optString("MAIL_PROVIDER"));
                returnObject.put("mail",mailJson);
            } else {
                mailJson.put("isMail",false);
                returnObject.put("mail",mailJson);
            }
        } catch (Exception e){
            // Ensures the result still has a "mail" entry with isMail false after any failure
            // while reading the mail settings.
            try {
                mailJson.put("isMail",false);
                returnObject.put("mail",mailJson);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        try {
            if (SMSHandler.isSMSConfigured()){
                smsJson.put("isSMS",true);
                returnObject.put("sms",smsJson);
            } else {
                smsJson.put("isSMS",false);
                returnObject.put("sms",smsJson);
            }
        } catch (Exception e){
            // Same fallback as for mail, so the result also carries an "sms" entry when the SMS
            // check throws.
            try {
                smsJson.put("isSMS",false);
                returnObject.put("sms",smsJson);
            } catch (Exception ee){
                ee.printStackTrace();
            }
        }

        return returnObject;
    }
}
