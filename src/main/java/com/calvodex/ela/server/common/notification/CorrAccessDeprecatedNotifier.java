/*
 * Announces deprecated correlation access and points users to the user roles page. Availability
 * always returns true and getNotification builds a new entry on every call. Dismissal is stored
 * per user through notificationAction rather than held in memory.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationHandler;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorrAccessDeprecatedNotifier implements NotificationInterface {
    /**
     * Used both as the entry's NOTIFICATION_NAME and to look up the stored notification id when a
     * user dismisses it.
     */
    private final String notificationName = "CORR_ACCESS_DEPRECATED_NOTIFIER";
    @Override
    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        return true;
    }

    @Override
    public JSONArray getNotification(Long aLong) throws Exception {
        JSONObject notificationDetails = new JSONObject();
        notificationDetails.put("ICON", NotificationConstants.Icon.NORMAL);
        notificationDetails.put("MESSAGE", "ela.notification_center.corr_access_deprecated");
        notificationDetails.put("ACTION_TEXT", "ela.notification_center.check_now");
        notificationDetails.put("ACTION", "goToUserRolesPage");
        notificationDetails.put("NOTIFICATION_NAME", notificationName);
        notificationDetails.put("IS_ENABLED", true);
        notificationDetails.put("IS_DISMISSABLE", true);

        // The entry carries no NOTIFICATION_ID; the lookup by name in notificationAction supplies
        // the id for the database row.
        return new JSONArray().put(notificationDetails);
    }

    @Override
    public Boolean setNotification(JSONObject jsonObject) throws Exception {
        // Returns null rather than a boolean, so callers that unbox the result would throw.
        return null;
    }

    /**
     * Creates an entry in the ADSUserVsNotification table that disables the notification for the given user.
     *
     */
    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
        Row row = new Row("ADSUserVsNotification");
        // USER_ID must be present in the request; getLong throws if it is missing or not a number.
        row.set("USER_ID", jsonObject.getLong("USER_ID"));
        row.set("NOTIFICATION_ID", NotificationHandler.getNotificationId(notificationName));
        row.set("IS_ENABLED", false);
        dataObject.addRow(row);
        PersistenceDBUtil.getPersistence().add(dataObject);
        return null;
    }
}
