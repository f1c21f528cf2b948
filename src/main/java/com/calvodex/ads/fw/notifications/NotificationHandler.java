package com.calvodex.ads.fw.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Collects the notifications of the notification centre. Each source is a row of
 * ADSNotificationCenter (NOTIFICATION_ID, NOTIFICATION_NAME, CLASS_NAME, IS_ENABLED) naming a
 * {@link NotificationInterface}; one instance of each class is kept.
 */
public class NotificationHandler {

    private static final Logger LOGGER = Logger.getLogger(NotificationHandler.class.getName());

    static final String TABLE = "ADSNotificationCenter";
    private static final Map<String, NotificationInterface> NOTIFIERS = new ConcurrentHashMap<String, NotificationInterface>();

    /**
     * The notifications of all enabled sources that have something to tell the user.
     */
    public static JSONArray getAllNotifications(Long userId) {
        JSONArray notifications = new JSONArray();
        try {
            Criteria enabled = new Criteria(Column.getColumn(TABLE, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
            Iterator rows = DBHandler.getPersistenceObject().get(TABLE, enabled).getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                try {
                    NotificationInterface notifier = getNotifier((String) row.get("CLASS_NAME"));
                    if (notifier != null && Boolean.TRUE.equals(notifier.isNotificationAvailable(userId))) {
                        JSONArray fromNotifier = notifier.getNotification(userId);
                        for (int i = 0; fromNotifier != null && i < fromNotifier.length(); i++) {
                            notifications.put(fromNotifier.get(i));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Notifications of " + row.get("NOTIFICATION_NAME") + " could not be read", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Notification sources could not be read", e);
        }
        return notifications;
    }

    /**
     * The one instance of the notifier class, null when there is none.
     */
    public static NotificationInterface getNotifier(String className) throws Exception {
        if (className == null) {
            return null;
        }
        NotificationInterface notifier = NOTIFIERS.get(className);
        if (notifier == null) {
            notifier = (NotificationInterface) Class.forName(className).newInstance();
            NOTIFIERS.put(className, notifier);
        }
        return notifier;
    }

    /**
     * The id of the icon: 1 for CRITICAL, 2 for WARNING, 3 for NORMAL.
     */
    public static int getNotificationIconId(String iconName) {
        return NotificationConstants.Icon.valueOf(iconName.trim().toUpperCase(java.util.Locale.ENGLISH)).ordinal() + 1;
    }
}
