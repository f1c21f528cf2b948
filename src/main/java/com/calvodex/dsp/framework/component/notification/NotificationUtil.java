/*
 * Reads and writes a notification's state in two tables keyed by NOTIFICATION_ID.
 * getNotificationDetail copies every column of the configuration row into JSON and then adds the
 * last stored result. updateNotificationResult overwrites that result row, or inserts it the first
 * time. The result is kept as JSON array text, so what the writer stores, the reader parses back
 * into RESULT and COUNT.
 */
package com.calvodex.dsp.framework.component.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a notification's configuration (DspNotification) with its last stored result
 * (DspNotificationResult), and stores new results.
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * The notification's configuration row as JSON (NAME, DESCRIPTION, MESSAGE, HAS_VALUE, VALUE,
     * IS_ENABLED, IS_MAIL_ENABLED, SEVERITY), with RESULT, COUNT and CREATED_TIME when a result
     * was stored. Null for an unknown notification.
     */
    public static JSONObject getNotificationDetail(Long notificationId) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject config = persistence.get("DspNotification", new Criteria(Column.getColumn("DspNotification", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
        if (config.isEmpty()) {
            return null;
        }
        Row row = config.getFirstRow("DspNotification");
        JSONObject detail = new JSONObject();
        // Null columns become JSONObject.NULL so the key stays in the JSON, since putting a plain
        // null would drop it.
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            detail.put((String) column, value == null ? JSONObject.NULL : value);
        }
        DataObject stored = persistence.get("DspNotificationResult", new Criteria(Column.getColumn("DspNotificationResult", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
        if (!stored.isEmpty()) {
            Row resultRow = stored.getFirstRow("DspNotificationResult");
            // COUNT is the array length, so stored text ["a","b"] gives 2. A null RESULT leaves
            // out both RESULT and COUNT, but CREATED_TIME is still added; text that is not a JSON
            // array throws.
            String result = (String) resultRow.get("RESULT");
            if (result != null) {
                JSONArray resultArray = new JSONArray(result);
                detail.put("RESULT", resultArray);
                detail.put("COUNT", resultArray.length());
            }
            detail.put("CREATED_TIME", resultRow.get("CREATED_TIME"));
        }
        return detail;
    }

    /** Stores the notification's result, replacing the earlier one, with the time it was made. */
    public static void updateNotificationResult(Long notificationId, JSONArray result, Long time) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject stored = persistence.get("DspNotificationResult", new Criteria(Column.getColumn("DspNotificationResult", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
        // Only the first stored row is reused, so the update replaces that row instead of adding
        // another.
        Row row = stored.isEmpty() ? new Row("DspNotificationResult") : stored.getFirstRow("DspNotificationResult");
        row.set("NOTIFICATION_ID", notificationId);
        // A null result is stored as null, and the reader then gives no RESULT or COUNT.
        row.set("RESULT", result == null ? null : result.toString());
        row.set("CREATED_TIME", time);
        // The same emptiness test as the row choice decides between insert and update, which keeps
        // the two steps in line.
        if (stored.isEmpty()) {
            stored.addRow(row);
            persistence.add(stored);
        } else {
            stored.updateRow(row);
            persistence.update(stored);
        }
    }
}
