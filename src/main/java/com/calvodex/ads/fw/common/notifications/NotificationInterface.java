package com.calvodex.ads.fw.common.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A source of notifications of the notification centre, registered as a row of
 * ADSNotificationCenter.
 */
public interface NotificationInterface {

    /**
     * Checks whether there is something to tell the user now.
     */
    Boolean isNotificationAvailable(Long userId) throws Exception;

    /**
     * The enabled notifications, each an object of the keys of {@link NotificationConstants}.
     */
    JSONArray getNotification(Long userId) throws Exception;

    Boolean setNotification(JSONObject notification) throws Exception;

    /**
     * Done when the user acts on (or removes) a notification.
     */
    JSONObject notificationAction(JSONObject action) throws Exception;
}
