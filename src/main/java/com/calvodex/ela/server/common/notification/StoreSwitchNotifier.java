/*
 * Raises a warning about threat data storage based on the status returned by the threat management
 * configuration handler. Two statuses are recognised: a recommendation to switch to JVM storage,
 * which links to the threat settings, and a downgrade to MapDB storage, which links to memory
 * troubleshooting. Admin servers, demo setups and every other status return false without writing
 * anything.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.threat.config.ThreatManagementConfigHandler;
import com.calvodex.ela.server.threat.constants.ThreatStoreStatus;

import org.json.JSONObject;

public class StoreSwitchNotifier extends ELANotifier {

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        if(ServerDetailsBean.getInstance().isAdminServer() || CommonUtil.isDemo()){
            return false;
        }
        // These fields are shared by both branches, and each branch adds its own MESSAGE,
        // ACTION_TEXT and ACTION before storing the object.
        JSONObject obj=new JSONObject();
        obj.put("NOTIFICATION_NAME","STORE_SWITCH_NOTIFIER");
        obj.put("NOTIFICATION_ID",0);
        obj.put("IS_DISMISSABLE",true);
        obj.put("IS_ENABLED",true);
        obj.put("ICON", NotificationConstants.Icon.WARNING);
        // The status is fetched once per comparison, so the else-if reads it again.
        if (ThreatManagementConfigHandler.getStoreSwitchNotifierStatus() == ThreatStoreStatus.RECOMMEND_SWITCHING_TO_JVM) {
            obj.put("MESSAGE", "ela.notification_center.switch_threat_storage");
            obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
            obj.put("ACTION", "openThreatSettings");
            // The entry is stored under "0", which matches the NOTIFICATION_ID set above and
            // replaces any previous entry.
            notifications.put("0",obj);
            return true;
        } else if (ThreatManagementConfigHandler.getStoreSwitchNotifierStatus() == ThreatStoreStatus.DOWNGRADED_TO_MAPDB) {
            obj.put("MESSAGE", "ela.notification_center.downgraded_to_mapdb_storage");
            obj.put("ACTION_TEXT", "ember_troubleshoot");
            obj.put("ACTION", "increaseMemoryTroubleShooting");
            notifications.put("0",obj);
            return true;
        }
        return false;
    }
}
