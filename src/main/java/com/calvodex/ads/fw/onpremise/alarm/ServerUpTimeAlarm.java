package com.calvodex.ads.fw.onpremise.alarm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Whether the server notifies, by a notification mode (MAIL or SMS), that it is up again after a
 * down time. One row of ADSServerUpTimeSettings per product name and mode.
 */
public class ServerUpTimeAlarm {

    private static final Logger LOGGER = Logger.getLogger(ServerUpTimeAlarm.class.getName());

    static final String TABLE = "ADSServerUpTimeSettings";

    /**
     * {PRODUCT_NAME, NOTIFICATION_MODE, IS_ENABLED} of the product and mode, or null when none is
     * stored.
     */
    public static JSONObject getUpTimeSettings(String productName, String notificationMode) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, getCriteria(productName, notificationMode));
        if (dataObject.isEmpty()) {
            return null;
        }
        Row row = dataObject.getFirstRow(TABLE);
        JSONObject settings = new JSONObject();
        settings.put("PRODUCT_NAME", row.get("PRODUCT_NAME"));
        settings.put("NOTIFICATION_MODE", row.get("NOTIFICATION_MODE"));
        settings.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")) || "true".equalsIgnoreCase(String.valueOf(row.get("IS_ENABLED"))));
        return settings;
    }

    /**
     * Stores IS_ENABLED for the PRODUCT_NAME of the settings (this product when absent) and the
     * mode.
     */
    public static void updateServerUpTimeSettings(JSONObject settings, String notificationMode) throws Exception {
        String productName = settings.optString("PRODUCT_NAME", CommonUtil.getProductName());
        boolean enabled = settings.optBoolean("IS_ENABLED", false);
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, getCriteria(productName, notificationMode));
        if (dataObject.isEmpty()) {
            Row row = new Row(TABLE);
            row.set("PRODUCT_NAME", productName);
            row.set("NOTIFICATION_MODE", notificationMode);
            row.set("IS_ENABLED", enabled);
            dataObject.addRow(row);
        } else {
            Row row = dataObject.getFirstRow(TABLE);
            row.set("IS_ENABLED", enabled);
            dataObject.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
        LOGGER.log(Level.INFO, "Up time alarm of {0} by {1} set to {2}", new Object[] { productName, notificationMode, enabled });
    }

    private static Criteria getCriteria(String productName, String notificationMode) {
        return new Criteria(Column.getColumn(TABLE, "PRODUCT_NAME"), productName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "NOTIFICATION_MODE"), notificationMode, QueryConstants.EQUAL));
    }
}
