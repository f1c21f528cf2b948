/*
 * Finds a notification source's row in ADSNotificationCenter by its NOTIFICATION_NAME and reads
 * its id or its CLASS_NAME. executeAction turns that class name into a notifier and hands the
 * action on to it. Every lookup goes through getRow, so an unknown name fails with an exception
 * instead of a null.
 */
package com.calvodex.ads.fw.common.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONObject;

/**
 * Looks up the sources of the notification centre (rows of ADSNotificationCenter) by name.
 */
public class NotificationHandler {

    private static final String TABLE = "ADSNotificationCenter";

    /**
     * Throws when no row has the name; when several rows share it, only the first row of the data
     * object is used.
     */
    private static Row getRow(String notificationName) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE,
                new Criteria(Column.getColumn(TABLE, "NOTIFICATION_NAME"), notificationName, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw new Exception("No notification named " + notificationName);
        }
        return dataObject.getFirstRow(TABLE);
    }

    public static long getNotificationId(String notificationName) throws Exception {
        // The column value is read as a Number, so any numeric column type gives its long value.
        return ((Number) getRow(notificationName).get("NOTIFICATION_ID")).longValue();
    }

    /**
     * Passes the action (with its NOTIFICATION_NAME) to the source of that name and returns its
     * answer.
     */
    public static JSONObject executeAction(JSONObject action) throws Exception {
        // The action's own NOTIFICATION_NAME selects the row, and that row's CLASS_NAME is given
        // to the notifications package's getNotifier; a missing name key makes getString throw
        // before any lookup.
        NotificationInterface notifier = com.calvodex.ads.fw.notifications.NotificationHandler.getNotifier((String) getRow(action.getString(NotificationConstants.NOTIFICATION_NAME)).get("CLASS_NAME"));
        // A null notifier gives a null answer instead of an exception, so callers must allow for
        // null.
        return notifier == null ? null : notifier.notificationAction(action);
    }
}
