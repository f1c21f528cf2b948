/*
 * Outside demo mode and on a server whose isAdminServer property is not "true", reports cloud
 * buckets that cannot be reached, storing a dismissable entry under key "0". When no bucket is
 * unreachable, false is returned and the stored entry is left unchanged.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveAwsStorage;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import org.json.JSONObject;

public class BucketDeletionNotifier extends ELANotifier {
    private static final String BUCKET_DELETION_NOTIFIER = "0";
    private static String notificationName = "BUCKET_DOESNT_EXIST_NOTIFIER";

    public Boolean isNotificationAvailable(Long aLong) throws Exception {
        JSONObject obj = new JSONObject();
        if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer")) && ArchiveAwsStorage.getUnaccessbileBuckets().size() > 0){
            obj.put("ICON", NotificationConstants.Icon.NORMAL);

            // The bucket collection is appended in its own string form after the localized
            // message, and it is fetched a second time here.
            obj.put("MESSAGE", ProductBundle.getInstance().getString("ela.settings.archive.email.message.cloud.bucket.deleted") + ArchiveAwsStorage.getUnaccessbileBuckets());
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(BUCKET_DELETION_NOTIFIER));
            notifications.put(BUCKET_DELETION_NOTIFIER, obj);
            return true;
        }
        return false;
    }


}
