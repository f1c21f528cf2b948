/*
 * Shows a critical notification when DiskSpaceMonitor reports that the default minimum free disk
 * space is not available, on any server other than the admin server. The single entry lives under
 * key "0", which the constructor seeds empty. It is switched off with IS_ENABLED false in demo
 * mode or when space is sufficient.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultFreeSpaceNotifier extends ELANotifier {

    private static final String FREE_SPACE_STATUS = "0";
    private static Logger logger = Logger.getLogger(AgentDownNotifier.class.getName());
    private static String notificationName = "DEFAULT_FREE_SPACE_NOTIFIER";

    public DefaultFreeSpaceNotifier() {
        try {
            // Seeding key "0" lets the disable paths call getJSONObject without a missing-key
            // error.
            notifications.put(FREE_SPACE_STATUS,new JSONObject());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: DefaultFreeSpaceNotifier " +e.getMessage());
        }
    }

    public Boolean isNotificationAvailable(Long userID) throws Exception {
        Boolean isNotificationAvailable = false;
        if("true".equals(System.getProperty("demo"))){
            notifications.getJSONObject("0").put("IS_ENABLED",false);
            return isNotificationAvailable;
        }
        JSONObject obj = new JSONObject();
        // Both conditions must hold, low default free space and not the admin server; otherwise
        // the existing entry is only disabled.
        if(!DiskSpaceMonitor.isDefaultMinDiskSpaceAvailable() && !ServerDetailsBean.getInstance().isAdminServer())
        {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE",ProductBundle.getInstance().getBundle().getString("NewTop.LogThreadStopped"));
            obj.put("ACTION_TEXT","");
            obj.put("ACTION","agentDown");
            obj.put("NOTIFICATION_NAME", notificationName);
            // The ID is the key parsed to a number, so key "0" gives NOTIFICATION_ID 0.
            obj.put("NOTIFICATION_ID",Integer.parseInt(FREE_SPACE_STATUS));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            obj.put("IS_CRITICAL", true);
            isNotificationAvailable = true;
            // The entry is replaced as a whole, so fields from an earlier state do not carry over.
            notifications.put(FREE_SPACE_STATUS,obj);
        }
        else{
            notifications.getJSONObject("0").put("IS_ENABLED",false);
        }

        return isNotificationAvailable;
    }
}
