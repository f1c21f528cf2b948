/*
 * Raises a dismissable notification whenever the re-indexing utility reports at least one unmapped
 * index. The constructor seeds an empty entry under key "0". Each check then replaces that entry
 * with a full notification or flips only its IS_ENABLED flag to false. Unlike several other
 * notifiers, it applies no demo or admin-server exclusion.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.migration.ReIndexingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Notifier for detecting unmapped indices.
 */
public class UnmappedIndicesNotifier extends ELANotifier {

    /**
     * One constant serves as both the map key and, after Integer.parseInt, NOTIFICATION_ID 0.
     */
    private static final String IS_UNMAPPED_INDICES_PRESENT = "0";
    private static final Logger LOGGER = Logger.getLogger(UnmappedIndicesNotifier.class.getName());
    private static String notificationName = "UNMAPPED_INDICES_NOTIFIER";

    public UnmappedIndicesNotifier() {
        try {
            // The disable path calls getJSONObject on this key, so the placeholder must exist
            // before the first check.
            notifications.put(IS_UNMAPPED_INDICES_PRESENT ,new JSONObject());
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception in instantiating class: UnmappedIndicesNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        // Any non-zero count triggers the same message, because the number of unmapped indices is
        // not included in it.
        if (ReIndexingUtil.getUnMappedIndices().size() > 0) {
            obj.put("ICON",NotificationConstants.Icon.NORMAL);
            obj.put("MESSAGE",ProductBundle.getInstance().getBundle().getString("ela.notification_center.unmapped_indices_present"));
            obj.put("ACTION_TEXT","");
            obj.put("ACTION","");
            obj.put("NOTIFICATION_NAME",notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(IS_UNMAPPED_INDICES_PRESENT));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            isNotificationAvailable = true;
            notifications.put(IS_UNMAPPED_INDICES_PRESENT, obj);
        } else {
            // Fields from an earlier full notification remain in place, and only the flag turns
            // false.
            notifications.getJSONObject(IS_UNMAPPED_INDICES_PRESENT).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }

    /**
     * Returns the same static name that the notification stores in NOTIFICATION_NAME.
     */
    public static String getNotificationName () {
        return notificationName;
    }
}
