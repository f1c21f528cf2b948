/*
 * Reads and writes the framework's notification switches as name/value rows.
 * getNotificationSettings turns every stored row into one key of a JSON object.
 * updateNotificationSettings loads all rows, changes or adds one row per key of the given object,
 * and saves them in a single update. Both wrap any persistence failure in an
 * IllegalStateException, so callers never get a partly read object.
 */
package com.calvodex.ads.fw.notificationsettings;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The framework's notification switches (for example ENABLE_LICENSE_EXPIRY), kept as name/value
 * rows of ADSNotificationSettings.
 */
public class NotificationSettingsHandler {

    private static final String TABLE = "ADSNotificationSettings";

    private NotificationSettingsHandler() {
    }

    public static JSONObject getNotificationSettings() {
        JSONObject settings = new JSONObject();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            for (Iterator<?> rows = dataObject.getRows(TABLE); rows.hasNext();) {
                Row row = (Row) rows.next();
                // A null value is put as JSONObject.NULL because putting a plain null would drop
                // the key. The name is then still present, and updateNotificationSettings sees it
                // as null through isNull.
                settings.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE") == null ? JSONObject.NULL : row.get("PARAM_VALUE"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Notification settings not readable", e);
        }
        return settings;
    }

    /** Stores every key of the settings, adding the ones not stored yet. */
    public static void updateNotificationSettings(JSONObject settings) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            for (String name : settings.keySet()) {
                // Non-null values are stored in their string form, so a boolean true is written as
                // "true".
                String value = settings.isNull(name) ? null : String.valueOf(settings.get(name));
                // The lookup runs against the rows loaded above, not the database, so a key costs
                // no extra query.
                Row row = dataObject.getRow(TABLE, new Criteria(com.adventnet.ds.query.Column.getColumn(TABLE, "PARAM_NAME"), name, 0));
                if (row == null) {
                    row = new Row(TABLE);
                    row.set("PARAM_NAME", name);
                    row.set("PARAM_VALUE", value);
                    dataObject.addRow(row);
                } else {
                    row.set("PARAM_VALUE", value);
                    dataObject.updateRow(row);
                }
            }
            // One update persists the added and the changed rows together. Stored rows whose names
            // are absent from the given settings are left as they were.
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (Exception e) {
            throw new IllegalStateException("Notification settings not saved", e);
        }
    }
}
