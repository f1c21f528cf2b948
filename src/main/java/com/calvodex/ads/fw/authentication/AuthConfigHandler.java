/*
 * Reads and writes login settings as name/value rows of ADSAuthConfigParams, with a default for
 * any setting not stored. getBlockUserSettings turns three of them into the JSON that
 * ADSAuthenticatorUtil.isUserBlocked reads on each login; updateBlockUserSettings checks new
 * values and saves them through setParam.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Login settings kept as name/value rows of ADSAuthConfigParams. Blocking a user: after
 * FAILED_ATTEMPTS failed logins within BLOCK_DURATION minutes the user is refused until the
 * failures are older than that.
 */
public class AuthConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(AuthConfigHandler.class.getName());
    private static final String TABLE = "ADSAuthConfigParams";

    private AuthConfigHandler() {
    }

    /** IS_ENABLED, FAILED_ATTEMPTS and BLOCK_DURATION (minutes); off, 5 and 30 by default. */
    public static JSONObject getBlockUserSettings() {
        JSONObject settings = new JSONObject();
        // Each value comes from getParam as text and is parsed here; a stored value that
        // Integer.parseInt cannot read throws NumberFormatException to the caller.
        settings.put("IS_ENABLED", Boolean.parseBoolean(getParam("BLOCK_USER_ENABLED", "false")));
        settings.put("FAILED_ATTEMPTS", Integer.parseInt(getParam("BLOCK_USER_FAILED_ATTEMPTS", "5")));
        settings.put("BLOCK_DURATION", Integer.parseInt(getParam("BLOCK_USER_DURATION", "30")));
        return settings;
    }

    /** Returns sSTATUS, or eSTATUS when the values are out of range or cannot be saved. */
    public static JSONObject updateBlockUserSettings(JSONObject settings) {
        JSONObject status = new JSONObject();
        try {
            // Missing or non-numeric fields fall back to 5 attempts and 30 minutes; zero or
            // negative values, e.g. FAILED_ATTEMPTS 0, return eSTATUS before anything is saved.
            int attempts = settings.optInt("FAILED_ATTEMPTS", 5);
            int duration = settings.optInt("BLOCK_DURATION", 30);
            if (attempts < 1 || duration < 1) {
                status.put("eSTATUS", "ads.admin.logonsettings.block_user.invalid");
                return status;
            }
            // A missing IS_ENABLED is saved as false.
            setParam("BLOCK_USER_ENABLED", String.valueOf(settings.optBoolean("IS_ENABLED")));
            setParam("BLOCK_USER_FAILED_ATTEMPTS", String.valueOf(attempts));
            setParam("BLOCK_USER_DURATION", String.valueOf(duration));
            status.put("sSTATUS", "ads.admin.logonsettings.block_user.success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to save the block user settings", e);
            status.put("eSTATUS", "ads.admin.logonsettings.error");
        }
        return status;
    }

    /**
     * Returns the stored value as text; a missing row, a null value or a read error (logged) gives
     * defaultValue.
     */
    public static String getParam(String name, String defaultValue) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), name, 0));
            if (!dataObject.isEmpty()) {
                Object value = dataObject.getFirstValue(TABLE, "PARAM_VALUE");
                return value == null ? defaultValue : value.toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read " + name, e);
        }
        return defaultValue;
    }

    /**
     * Inserts a row when the name is not stored yet, otherwise updates the value of the first
     * matching row; errors propagate to the caller.
     */
    public static void setParam(String name, String value) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), name, 0));
        if (dataObject.isEmpty()) {
            Row row = new Row(TABLE);
            row.set("PARAM_NAME", name);
            row.set("PARAM_VALUE", value);
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().add(dataObject);
        } else {
            Row row = dataObject.getFirstRow(TABLE);
            row.set("PARAM_VALUE", value);
            dataObject.updateRow(row);
            DBHandler.getPersistenceObject().update(dataObject);
        }
    }
}
