/*
 * Reports archiving problems as a critical, dismissable notification stored under key "0". Admin
 * servers only check centralized archiving, raising the entry when it is enabled and the SSH
 * server status equals 2. Other servers outside demo mode raise it when any archive has failed.
 * The constructor seeds key "0" with an empty object, so the final branch can always mark it
 * disabled.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This is the notifier class which reports archiving failures
 *
 */
public class ArchiveErrorNotifier extends ELANotifier {
    private static final String ARCHIVE_STATUS = "0";
    private static final Logger LOGGER = Logger.getLogger(ArchiveErrorNotifier.class.getName());
    private static final String ERROR_NOTIFIER = "ARCHIVE_ERROR_NOTIFIER";

    public ArchiveErrorNotifier() {
        try {
            // Without this seed, the getJSONObject call in the last branch would throw on a first
            // call that finds no failure.
            notifications.put("0", new JSONObject());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in instantiating class: ArchiveErrorNotifier {0}", e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        // On an admin server a failed check changes nothing, so whatever entry is stored under "0"
        // stays as it was.
        if(ServerDetailsBean.getInstance().isAdminServer()){
            if (Container.getCentralizedConfig().isCentralizedArchivingEnabled()) {
                if(EAService.getSSHServerStatus() == 2){
                    obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                    obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.settings.archive.popup.issue.with.centralized.archiving"));
                    obj.put("ACTION_TEXT", ProductBundle.getInstance().getString("ela.notification_center.check_archive_settings"));
                    obj.put("ACTION", "archiveErrorCorrection");
                    obj.put("NOTIFICATION_NAME", ERROR_NOTIFIER);
                    obj.put("NOTIFICATION_ID", Integer.parseInt(ARCHIVE_STATUS));
                    obj.put("IS_DISMISSABLE", true);
                    obj.put("IS_ENABLED", true);
                    obj.put("IS_CRITICAL", true);
                    isNotificationAvailable=true;
                    notifications.put(ARCHIVE_STATUS, obj);
                }
            }
        } else if(!"true".equals(System.getProperty("demo")) && Container.isAnyArchiveFailed()){
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            // With exactly one archive configuration, its own recorded failure reason is used as
            // the message key; with zero or several rows the generic archiving-issue message is
            // shown.
            if (DBUtil.getCountInt("ArchiveConfigurations", null) == 1){
                obj.put("MESSAGE", ProductBundle.getInstance().getString(Container.getDefaultConfig().getFailureHandling().getReasonForArchiveFailure()));
            } else {
                obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.settings.archive.popup.issue.with.archiving"));
            }
            obj.put("ACTION_TEXT", ProductBundle.getInstance().getString("ela.notification_center.check_archive_settings"));
            obj.put("ACTION", "archiveErrorCorrection");
            obj.put("NOTIFICATION_NAME", ERROR_NOTIFIER);
            obj.put("NOTIFICATION_ID", Integer.parseInt(ARCHIVE_STATUS));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            obj.put("IS_CRITICAL", true);
            isNotificationAvailable=true;
            notifications.put(ARCHIVE_STATUS, obj);
        }else {
            // Only the flag is switched off; the rest of the earlier entry stays in place.
            notifications.getJSONObject(ARCHIVE_STATUS).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }

}
