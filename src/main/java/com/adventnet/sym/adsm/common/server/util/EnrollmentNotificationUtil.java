package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delivery of enrollment notifications.
 */
public class EnrollmentNotificationUtil {

    private static final Logger LOGGER = Logger.getLogger(EnrollmentNotificationUtil.class.getName());

    /**
     * Records that the enrollment notification reached the users of the domain now. Each user
     * is a Properties with the user's objectGUID; a user without one (a bare mail address) is
     * not recorded.
     */
    public static void addToEnrollDeliveryStatus(ArrayList userList, String domainName) {
        if (userList == null || userList.isEmpty()) {
            return;
        }
        try {
            DataObject dobj = CommonUtil.getPersistence().constructDataObject();
            long now = System.currentTimeMillis();
            for (Object user : userList) {
                Object guid = user instanceof Map ? ((Map) user).get("objectGUID") : null;
                if (guid == null) {
                    continue;
                }
                Row r = new Row("SSPEnrollDeliveryStatus");
                r.set("OBJECT_GUID", guid);
                r.set("DOMAIN_NAME", domainName);
                r.set("DELIVERED_TIME", Long.valueOf(now));
                dobj.addRow(r);
            }
            if (!dobj.isEmpty()) {
                CommonUtil.getPersistence().add(dobj);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Enrollment notification delivery of " + domainName + " could not be recorded", e);
        }
    }
}
