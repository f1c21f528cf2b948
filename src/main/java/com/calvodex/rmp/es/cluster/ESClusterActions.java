/*
 * Keeps the notification settings for the backup cluster's nodes as one JSON string in the
 * SystemParams row ES_NOTIFICATION_SETTINGS. updateNotificationSettings reads the stored JSON, or
 * the defaults when there is none, overlays the recognised keys from the request and writes the
 * row back, inserting it on the first save. ESClusterDetails and ESClusterHealthCheck read the
 * same row and fall back to the same defaults.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import org.json.JSONObject;

public class ESClusterActions {

    /** SystemParams row of the node notification settings. */
    static final String NOTIFICATION_SETTINGS = "ES_NOTIFICATION_SETTINGS";

    /**
     * Notify when a node stops answering, and when a data path's free space falls below the
     * percentage.
     */
    static JSONObject defaultNotificationSettings() {
        // The key set defined here also decides which request keys updateNotificationSettings
        // accepts.
        return new JSONObject().put("NOTIFY_NODE_DOWN", true).put("NOTIFY_LOW_STORAGE", true).put("LOW_STORAGE_PERCENT", 10);
    }

    /**
     * Stores the settings given over the current ones; true when stored.
     */
    public static boolean updateNotificationSettings(JSONObject params) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), NOTIFICATION_SETTINGS, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            // With no row yet, the settings start from the defaults, so the first save stores a
            // complete object.
            JSONObject settings = dataObject.isEmpty() ? defaultNotificationSettings() : new JSONObject(String.valueOf(dataObject.getFirstRow("SystemParams").get("PARAM_VALUE")));
            // Only the three known keys are copied. Other keys in params are ignored, and keys
            // absent from params keep their stored value. For example, {"LOW_STORAGE_PERCENT": 5}
            // on an empty table stores both notify flags as true with a percentage of 5.
            for (String key : defaultNotificationSettings().keySet()) {
                if (params.has(key)) {
                    settings.put(key, params.get(key));
                }
            }
            // Inserts the row on the first save and rewrites the existing row in place after that.
            if (dataObject.isEmpty()) {
                DataObject newObject = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", NOTIFICATION_SETTINGS);
                row.set("PARAM_VALUE", settings.toString());
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
            } else {
                Row row = dataObject.getFirstRow("SystemParams");
                row.set("PARAM_VALUE", settings.toString());
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
            return true;
        } catch (Exception e) {
            // Any failure, including stored JSON that cannot be parsed, is logged and reported as
            // false.
            LogWriter.elasticsearch.severe("Exception in updateNotificationSettings: " + LogWriter.getStackTrace(e));
            return false;
        }
    }
}
