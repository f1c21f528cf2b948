/*
 * Raises a critical, non-dismissable notice asking administrators to enforce HTTPS while SSL is
 * not enabled. isNotificationAvailable checks the user and the SSL state and, when the notice
 * applies, stores its details in a static map keyed by notification id. getNotification then
 * returns the enabled entries from that map. The map is shared by every instance, and each
 * constructor call resets its single entry to an empty object.
 */
package com.calvodex.adssp.server.api.meonefw.notifications;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSEnforceHTTPSImpl implements NotificationInterface,NotificationConstants
{
    private static String notificationName = "ENFORCE_HTTPS";
    private static final String ENFORCE_HTTPS = "0";
    /**
     * Holds one entry under key "0"; an empty object counts as disabled because optBoolean gives
     * false for a missing IS_ENABLED.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger(ADSEnforceHTTPSImpl.class.getName());
    public ADSEnforceHTTPSImpl(){
        try{
            notifications.put(ENFORCE_HTTPS,new JSONObject());
        }catch(Exception ex){
            logger.log(Level.SEVERE,"::Exception in the ADSEnforceHTTPSImpl::"+ex.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        try{
            // For non-admin users the shared map is left as it is and false is returned.
            if(ADSSPRoleHandler.isAdminUser(userId)){
                JSONObject notifDetails = new JSONObject();
                Boolean isSSLEnabled = SSLHandler.isSSLEnabled();
                if(!isSSLEnabled){
                	notifDetails.put("ICON",NotificationConstants.Icon.CRITICAL);
                    notifDetails.put("MESSAGE","adssp.notification_center.enforce_https.message");
                    notifDetails.put("ACTION_TEXT","adssp.notification_center.enforce_https.action_text");
                    notifDetails.put("ACTION","onClickEnforceHTTPSNotification");
                    notifDetails.put("NOTIFICATION_NAME",notificationName);
                    // The icon id is looked up from the critical icon's string form, and
                    // NOTIFICATION_ID is the key "0" parsed to the number 0.
                    notifDetails.put("ICON_ID",NotificationHandler.getNotificationIconId(String.valueOf(NotificationConstants.Icon.CRITICAL)));
                    notifDetails.put("NOTIFICATION_ID",Integer.parseInt(ENFORCE_HTTPS));
                    notifDetails.put("IS_ENABLED",true);
                    notifDetails.put("IS_DISMISSABLE",false);
                    notifications.put(ENFORCE_HTTPS, notifDetails);
                    isNotificationAvailable = true;
                }
            }
        }catch(Exception ex){
            // Errors are logged and swallowed, so a failure reports the notice as unavailable.
            logger.log(Level.SEVERE,"::Exception in the isNotificationAvailable::"+ex.getMessage());
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray notifArray = new JSONArray();
        Iterator it = notifications.keys();
        while(it.hasNext()){
            JSONObject notifDetails = notifications.getJSONObject((String)it.next());
            if(notifDetails.optBoolean("IS_ENABLED")){
                notifArray.put(notifDetails);
            }
        }
        return notifArray;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Returns false without changing anything.
        return false;
    }

    @Override
    public JSONObject notificationAction(JSONObject obj) throws Exception {
        return new JSONObject();
    }

}
