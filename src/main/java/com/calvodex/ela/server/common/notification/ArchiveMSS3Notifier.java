/*
 * Tells a managed server, outside demo mode and with central archiving enabled, that at least one
 * archive configuration points to cloud storage, with an action leading to archive settings. The
 * entry is stored under the notifier name rather than under "0", and its NOTIFICATION_ID is the
 * string "0". When any condition fails, false is returned and stored notifications are not
 * touched.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.ssh.ScpFileUploader;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;

import org.json.JSONObject;

public class ArchiveMSS3Notifier extends ELANotifier {
    private static final String ARCHIVE_MS_S3_NOTIFIER = "0";
    private static String notificationName = "ARCHIVE_MS_S3_NOTIFIER";

    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        // The conditions run left to right, so the database query in isS3PolicysConfigured only
        // runs once the cheaper checks pass.
        if (!"true".equals(System.getProperty("demo")) && DistributedSystemProperties.getInstance().isManagedServer()
            && ScpFileUploader.isCentralArchiveEnabled && this.isS3PolicysConfigured()) {
            JSONObject obj = new JSONObject();
            obj.put("ICON", NotificationConstants.Icon.NORMAL);
            obj.put("MESSAGE", ProductBundle.getInstance().getBundle()
                .getString("ela.notification_center.archive.MSS3Notifier"));
            obj.put("ACTION_TEXT",
                ProductBundle.getInstance().getBundle().getString("ads.notification_center.change.now"));
            obj.put("ACTION", "redirectToArchiveSettings");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", "0");
            obj.put("IS_ENABLED", true);
            notifications.put(notificationName, obj);
            return true;
        } else {
            return false;
        }

    }

    public Boolean isS3PolicysConfigured() {
        // Fetches the ArchiveConfigurations rows whose LOCATION_TYPE equals the cloud location
        // value; one matching row is enough to return true.
        DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID("ArchiveConfigurations", "LOCATION_TYPE",
            ArchiveConstants.ArchiveZipLocation.CLOUD.getValue());
        if (!dataObject.isEmpty()) {
            return true;
        }
        return false;
    }
}
