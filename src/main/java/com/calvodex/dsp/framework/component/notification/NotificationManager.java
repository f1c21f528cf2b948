package com.calvodex.dsp.framework.component.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.notification.Notification;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin notifications of the product. Each row of DspNotification names a notification and
 * the Notification class (CLASS_NAME) that computes its result; the modules register their
 * listeners here. A user has read a notification once its detail was shown to them
 * (DspNotificationUserSeenStatus); a refresh that stores a new result makes it unread again.
 */
public class NotificationManager {

    public static final Long AGENT_RUNNING_NOTIFICATION_ID = 1L;
    public static final Long AGENT_INSTALLED_NOTIFICATION_ID = 2L;
    public static final Long OUTDATED_AGENT_NOTIFICATION_ID = 3L;
    public static final Long AGENT_HTTP_NOTIFICATION_ID = 4L;
    public static final Long AGENT_DISABLED_NOTIFICATION_ID = 5L;
    public static final Long AGENT_ADD_REMOVE_NOTIFICATION_ID = 6L;
    public static final Long DEFAULT_ADMIN_PASSWORD_NOTIFICATION_ID = 7L;
    public static final Long DEFAULT_ADMIN_PASSWORD_CHANGED = 8L;
    public static final Long DISK_SPACE_NOTIFICATION_ID = 9L;
    public static final Long STOP_EVENT_COLLECTION_NOTIFICATION_ID = 10L;

    private static final Logger LOGGER = Logger.getLogger("NotificationLogger");
    private static final NotificationManager INSTANCE = new NotificationManager();

    private final ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();

    private NotificationManager() {
    }

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /** Registers a module's listener once. */
    public synchronized void addModuleNotification(NotificationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized ArrayList<NotificationListener> getNotificationListenerList() {
        return new ArrayList<NotificationListener>(listeners);
    }

    /** The notification of the id, built by its class with the stored configuration and result. */
    public Notification getNotificationObject(Long notificationId) throws Exception {
        DataObject config = CommonUtil.getPersistence().get("DspNotification", new Criteria(Column.getColumn("DspNotification", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL));
        if (config.isEmpty()) {
            throw new IllegalArgumentException("No notification with id " + notificationId);
        }
        String className = (String) config.getFirstValue("DspNotification", "CLASS_NAME");
        Constructor<?> constructor = Class.forName(className).getConstructor(Long.class);
        return (Notification) constructor.newInstance(notificationId);
    }

    /** Every configured notification, in id order. */
    private Map<Long, Notification> getAllNotifications() throws Exception {
        Map<Long, Notification> notifications = new LinkedHashMap<Long, Notification>();
        DataObject config = CommonUtil.getPersistence().get("DspNotification", (Criteria) null);
        config.sortRows("DspNotification", new com.adventnet.ds.query.SortColumn(Column.getColumn("DspNotification", "NOTIFICATION_ID"), true));
        Iterator iterator = config.getRows("DspNotification");
        while (iterator.hasNext()) {
            Long id = (Long) ((Row) iterator.next()).get("NOTIFICATION_ID");
            try {
                notifications.put(id, getNotificationObject(id));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Notification " + id + " could not be loaded", ex);
            }
        }
        return notifications;
    }

    /** Computes and stores the notification's result again, when it is enabled. */
    public Boolean refreshNotification(Long notificationId) throws Exception {
        Notification notification = getNotificationObject(notificationId);
        if (!Boolean.TRUE.equals(notification.getIsEnabled())) {
            return Boolean.FALSE;
        }
        return notification.refreshNotificationResult();
    }

    /** Refreshes every enabled notification; a failing one is logged and the others go on. */
    public void refreshAllNotification() throws Exception {
        for (Notification notification : getAllNotifications().values()) {
            try {
                if (Boolean.TRUE.equals(notification.getIsEnabled())) {
                    notification.refreshNotificationResult();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Refresh failed for notification " + notification.getId(), ex);
            }
        }
    }

    /**
     * The results of the enabled notifications that found something, for the product's
     * notification list: {NOTIFICATIONS: [...], COUNT: n}. The user's read ones are marked.
     */
    public JSONObject ShowAllNotification(long userId) throws Exception {
        JSONArray list = new JSONArray();
        for (Notification notification : getAllNotifications().values()) {
            if (Boolean.TRUE.equals(notification.getIsEnabled()) && notification.getCount() != null && notification.getCount() > 0) {
                JSONObject result = notification.getNotificationResult();
                result.put("isUnread", !isSeen(notification.getId(), userId));
                list.put(result);
            }
        }
        JSONObject all = new JSONObject();
        all.put("NOTIFICATIONS", list);
        all.put("COUNT", list.length());
        return all;
    }

    /** The notification's detailed result; it counts as read by the user from then on. */
    public JSONObject getNotificationDetailedResult(Long notificationId, Long userId) throws Exception {
        JSONObject detail = getNotificationObject(notificationId).getNotificationDetailedResult();
        if (userId != null && !isSeen(notificationId, userId)) {
            Row row = new Row("DspNotificationUserSeenStatus");
            row.set("NOTIFICATION_ID", notificationId);
            row.set("USER_ID", userId);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        return detail;
    }

    /** The number of enabled notifications with a result that the user has not read. */
    public Long getUnreadAlertCount(Long userId) throws Exception {
        long count = 0;
        for (Notification notification : getAllNotifications().values()) {
            if (Boolean.TRUE.equals(notification.getIsEnabled()) && notification.getCount() != null && notification.getCount() > 0
                    && !isSeen(notification.getId(), userId)) {
                count++;
            }
        }
        return count;
    }

    private boolean isSeen(Long notificationId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspNotificationUserSeenStatus", "NOTIFICATION_ID"), notificationId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DspNotificationUserSeenStatus", "USER_ID"), userId, QueryConstants.EQUAL));
        return !CommonUtil.getPersistence().get("DspNotificationUserSeenStatus", criteria).isEmpty();
    }

    /** The configuration of every notification for the admin page: [{NOTIFICATION_ID, NAME, ...}]. */
    public JSONArray getNotificationForAdminpage() throws Exception {
        JSONArray list = new JSONArray();
        for (Notification notification : getAllNotifications().values()) {
            list.put(notification.getNotificationInfo());
        }
        return list;
    }

    /**
     * Applies the admin page's changes: {NOTIFICATIONS: [{NOTIFICATION_ID, IS_ENABLED, VALUE}]}, or
     * the array itself under DATA. Gives {isSuccess, UPDATED: ids changed}.
     */
    public JSONObject saveNotificationForAdminpage(JSONObject data) throws Exception {
        JSONArray changes = data.optJSONArray("NOTIFICATIONS");
        if (changes == null) {
            changes = data.optJSONArray("DATA");
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            Notification notification = getNotificationObject(change.getLong("NOTIFICATION_ID"));
            if (notification.setNotificationInfo(change)) {
                updated.put(notification.getId());
            }
        }
        JSONObject result = new JSONObject();
        result.put("isSuccess", Boolean.TRUE);
        result.put("UPDATED", updated);
        return result;
    }

    /** Records that a server was added to or removed from a module, for the add/remove notification. */
    public void logAddedOrRemovedServerDetails(Long serverId, String serverName, Boolean isAdded, Long moduleId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Row row = new Row("DspAddedOrRemovedServerDetails");
            row.set("SERVER_ID", serverId);
            row.set("SERVER_NAME", serverName);
            row.set("MODULE_ID", moduleId);
            row.set("IS_ADDED", isAdded);
            row.set("ADDED_OR_REMOVED_TIME", System.currentTimeMillis());
            DataObject dataObject = persistence.constructDataObject();
            dataObject.addRow(row);
            persistence.add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not log the change of server " + serverName, ex);
        }
    }
}
