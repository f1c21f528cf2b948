/*
 * Reports a critical, dismissable notification when the local host name cannot be resolved. The
 * constructor seeds an empty entry under key "0". Each check then either flips that entry's
 * IS_ENABLED flag to false or replaces the entry with a full notification built inside the catch
 * block.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServerDetailsIssuesNotifier extends ELANotifier {

    /**
     * The key "0" is public, and Integer.parseInt also turns it into NOTIFICATION_ID 0.
     */
    public static final String IP_UNRESOLVED_NOTIFIER = "0";
    private static Logger logger = Logger.getLogger(ServerDetailsIssuesNotifier.class.getName());
    private static String notificationName = "IP_UNRESOLVED_NOTIFIER";

    public ServerDetailsIssuesNotifier(){
        try {
            // The success path calls getJSONObject on this key, so the placeholder has to be in
            // place beforehand.
            notifications.put(IP_UNRESOLVED_NOTIFIER, new JSONObject());
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in instantiating class: ServerDetailsIssuesNotifier: " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long dummyVar) throws Exception {
        boolean showNotif = false;
        try {
            // Throws when the local host name cannot be resolved
            InetAddress.getLocalHost();
            notifications.getJSONObject(IP_UNRESOLVED_NOTIFIER).put("IS_ENABLED", false);
        } catch (Exception e){
            showNotif = true;
            JSONObject obj = new JSONObject();
            obj.put("ICON",NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE",ProductBundle.getInstance().getBundle().getString("ela.notification_center.ip_unresolved"));
            obj.put("ACTION_TEXT", "");
            obj.put("ACTION", "");
            obj.put("IS_DISMISSABLE", true);
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(IP_UNRESOLVED_NOTIFIER));
            obj.put("IS_ENABLED", true);
            notifications.put(IP_UNRESOLVED_NOTIFIER, obj);
        }

        return showNotif;
    }
}
