package com.calvodex.ads.fw.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The mail server settings: one row of ADSMailSettings (SERVER_NAME, PORT, FROM_MAIL_ID,
 * USER_NAME, PASSWORD, CONNECTION_SECURITY_ID, ADMIN_MAIL_ID, MAIL_SETTING_TYPE,
 * IS_MODERN_SMTP_AUTH), whose connection security is a row of ADSConnectionSecurity
 * (CONNECTION_SECURITY_ID, NAME). Changes are told to the product's MODULE_CHANGE_LISTENER as
 * the module MAIL_SETTINGS_CONFIG.
 */
public class MailHandler {

    private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());

    static final String TABLE = "ADSMailSettings";
    static final String SECURITY_TABLE = "ADSConnectionSecurity";
    public static final String MODULE_NAME = "MAIL_SETTINGS_CONFIG";

    /**
     * The stored settings with the name of their connection security (CONNECTION_SECURITY); empty
     * when none are stored.
     */
    public static JSONObject getMailSettings() {
        JSONObject settings = new JSONObject();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(TABLE);
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null) {
                        settings.put((String) column, value);
                    }
                }
                Object securityId = row.get("CONNECTION_SECURITY_ID");
                if (securityId != null) {
                    String securityName = getConnectionSecurity().optString(String.valueOf(securityId), null);
                    if (securityName != null) {
                        settings.put("CONNECTION_SECURITY", securityName);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Mail settings could not be read", e);
        }
        return settings;
    }

    public static JSONObject getSettings() {
        return getMailSettings();
    }

    /**
     * The connection securities, id (as text) to name.
     */
    public static JSONObject getConnectionSecurity() {
        JSONObject securities = new JSONObject();
        try {
            Iterator rows = DBHandler.getPersistenceObject().get(SECURITY_TABLE, (Criteria) null).getRows(SECURITY_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                securities.put(String.valueOf(row.get("CONNECTION_SECURITY_ID")), row.get("NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Connection securities could not be read", e);
        }
        return securities;
    }

    public static boolean isMailConfigured() {
        String serverName = getMailSettings().optString("SERVER_NAME", "");
        return !serverName.trim().isEmpty();
    }

    /**
     * Whether the product's mail server is reached with OAuth (modern authentication).
     */
    public static boolean isModernMailSettingEnabled(Long productId) {
        return getMailSettings().optBoolean("IS_MODERN_SMTP_AUTH");
    }

    /**
     * Stores the settings (replacing the stored ones). With fromSync true the change came from an
     * integrated product and the product's listener is not told.
     */
    public static void setMailSettings(JSONObject mailSettings, boolean... fromSync) throws Exception {
        boolean notify = fromSync == null || fromSync.length == 0 || !fromSync[0];
        ModuleChangeListener listener = notify ? getListener() : null;
        if (listener != null) {
            listener.preUpdate(MODULE_NAME, mailSettings);
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
        Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        List columns = row.getColumns();
        for (String key : mailSettings.keySet()) {
            if (columns.contains(key) && !"UNIQUE_ID".equals(key)) {
                Object value = mailSettings.get(key);
                row.set(key, JSONObject.NULL.equals(value) ? null : value);
            }
        }
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DBHandler.getPersistenceObject().update(dataObject);
        if (listener != null) {
            listener.postUpdate(MODULE_NAME, mailSettings);
        }
    }

    private static ModuleChangeListener getListener() {
        Object listener = ObjectFactory.getInstance().getImpl("MODULE_CHANGE_LISTENER");
        return listener instanceof ModuleChangeListener ? (ModuleChangeListener) listener : null;
    }

    /**
     * The settings of a settings form, with the OAuth keys of a modern mail server gathered in
     * CREDENTIAL.CREDENTIAL_JSON; a password left empty keeps the stored one.
     */
    public static JSONObject parseRequest(JSONObject mailSettings, HttpServletRequest request) {
        JSONObject parsed = new JSONObject(mailSettings.toString());
        if (parsed.optString("USER_NAME").length() > 0 && parsed.optString("PASSWORD").isEmpty()) {
            JSONObject stored = getMailSettings();
            if (stored.has("PASSWORD")) {
                parsed.put("PASSWORD", stored.get("PASSWORD"));
            }
        }
        JSONObject credentialJson = new JSONObject();
        for (String key : new String[] { "CLIENT_KEY", "SECRET_KEY" }) {
            if (parsed.has(key)) {
                credentialJson.put(key, parsed.get(key));
            }
        }
        parsed.put("CREDENTIAL", new JSONObject().put("CREDENTIAL_JSON", credentialJson));
        return parsed;
    }

    static String getSecurityName(Object securityId) {
        return securityId == null ? null : getConnectionSecurity().optString(String.valueOf(securityId), null);
    }
}
