/*
 * Works out which notifications a user may see, combining role mappings and direct user mappings
 * from the persistence layer. getAuthorizedNotifications(userID) reads the user's role IDs through
 * getUserRoles. It collects the notification IDs mapped to those roles, then adds the IDs mapped
 * to the user. The overload with names resolves each name to an ID and keeps only those in that
 * set. getNotifiersList lists every notification name in the notification center table. Failures
 * are logged at INFO and give empty or null results rather than exceptions.
 */
package com.calvodex.ela.server.common.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;

public class ELANotificationUtil implements NotificationConstants {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ELANotificationUtil.class.getName());

    /**
     * Example: the user set is [10, 11, 12]; the names resolve to 11 and 20; the result is [11].
     * Names that fail to resolve are skipped.
     */
    public static Long[] getAuthorizedNotifications(long userID, ArrayList<String> notificationNames) {

        JSONArray notificationIDsArray = new JSONArray();

        ArrayList<Long> allAuthorizedNotificationIds = getAuthorizedNotifications(userID);
        // A null set comes from a failure in the lookup. It yields an empty array, not null.
        if (allAuthorizedNotificationIds != null) {
            for (String notificationName : notificationNames) {
                try {
                    long notificationId = NotificationHandler.getNotificationId(notificationName);

                    // The primitive id is boxed to Long, so contains compares by value.
                    if (allAuthorizedNotificationIds.contains(notificationId)) {
                        notificationIDsArray.put(notificationId);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while checking for authorized notifications and adding in arraylist : {0}", ex.getMessage());
                }
            }
        }
        try {
            return JSONUtil.toLongArray(notificationIDsArray);
        } catch (JSONException ex) {
            logger.log(Level.INFO, "Exception while converting JSONArray to Long array : {0}", ex.getMessage());
        }
        // Null is returned only when the conversion fails.
        return null;
    }

    /**
     * Returns an empty array when the technician details are missing or the lookup fails.
     */
    public static JSONArray getUserRoles(long userID) {
        JSONArray userRoles = new JSONArray();
        try {
            DataObject userDO = TechnicianUtil.getTechinicianDetailsDO(userID);
            if (userDO != null) {
                // Role IDs come from the AaaRole rows inside the technician's DataObject.
                Iterator userRolesItr = userDO.getRows("AaaRole");
                while (userRolesItr.hasNext()) {
                    Row row = (Row) userRolesItr.next();
                    userRoles.put((Long) row.get("ROLE_ID"));
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception while getting userDO for userID : {0}", ex.getMessage());
        }
        return userRoles;
    }

    /**
     * Gets Notification IDs associated with user: the notifications of the
     * user's roles together with the notifications mapped to the user.
     *
     * @param userID
     * @return
     */
    public static ArrayList<Long> getAuthorizedNotifications(long userID) {
        try {
            // Example: the roles map to notifications 10 and 11, and the user is mapped to 11 and
            // 12. The result is [10, 11, 12].
            JSONArray role = getUserRoles(userID);

            //First get all the notifications for the roles assigned
            Long roleId[] = new Long[(role).length()];
            for (int i = 0; i < role.length(); i++) {
                roleId[i] = role.getLong(i);
            }

            ArrayList<Long> enabledNotifications = new ArrayList<Long>();
            // 8: IN
            Criteria roleMappingCriteria = new Criteria(Column.getColumn("ADSRoleVsNotification", "ROLE_ID"), roleId, 8);
            DataObject roleDO = PersistenceDBUtil.getPersistence().get("ADSRoleVsNotification", roleMappingCriteria);

            // Role rows are added without a duplicate check. If two roles share a notification,
            // its ID appears twice.
            if (!roleDO.isEmpty()) {

                Iterator it = roleDO.getRows("ADSRoleVsNotification");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    enabledNotifications.add(((Long) row.get("NOTIFICATION_ID")));
                }
            }

            // 0: EQUAL
            Criteria userMappingCriteria = new Criteria(Column.getColumn("ADSUserVsNotification", "USER_ID"), userID, 0);
            DataObject userDO = PersistenceDBUtil.getPersistence().get("ADSUserVsNotification", userMappingCriteria);

            if (!userDO.isEmpty()) {
                Iterator it = userDO.getRows("ADSUserVsNotification");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long notificationId = ((Long) row.get("NOTIFICATION_ID"));
                    // Only the user-mapped IDs are checked against the list before adding.
                    if (!enabledNotifications.contains(notificationId)) {
                        enabledNotifications.add(notificationId);
                    }
                }
            }
            return enabledNotifications;
        } catch (Exception de) {
            logger.log(Level.INFO, "Exception in getting Notification ID: {0}", de.getMessage());
        }

        // Any exception gives null. The name-filtering overload treats this as "nothing
        // authorised".
        return null;
    }

    /**
     * Returns an empty list if the query fails or finds nothing.
     */
    public static ArrayList<String> getNotifiersList() {
        ArrayList<String> notifierList = new ArrayList<String>();
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationCenter"));
        selectQuery.addSelectColumn(Column.getColumn("ADSNotificationCenter", "NOTIFICATION_NAME"));
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (dataObject != null) {
                Iterator itr = dataObject.getRows("ADSNotificationCenter");
                while (itr.hasNext()) {
                    Row notifRow = (Row) itr.next();
                    notifierList.add((String) notifRow.get("NOTIFICATION_NAME"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting all available notification list : {0}", ex.getMessage());
        }
        return notifierList;
    }

}
