/*
 * Sends notification updates to clients as broadcasts of JSON arrays on the "NOTIFICATION" push
 * channel through PushSocket. Removal is expressed as a one-element array whose entry has
 * ENABLE_STATUS false.
 */
package com.calvodex.ela.server.common.notification.pushnotification;

import com.calvodex.ela.server.common.push.PushSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationUtil {
    
    public static boolean sendNotification( JSONArray nf){
        return PushSocket.sendPushBroadcast("NOTIFICATION", nf);
    }
        
    /**
     * Defaults to a non-status message and component "FORM_STATUS".
     */
    public static boolean removeNotification(String notificationName){
      return removeNotification(notificationName, Boolean.FALSE, "FORM_STATUS");
    }
    
    /**
     * Returns the broadcast result, or false if building the JSON fails.
     */
    public static boolean removeNotification(String notificationName,Boolean isStatusMessage,String componentID) {
        JSONObject nf = new JSONObject();
        try {
            nf.put("NOTIFICATION_NAME", notificationName);
            nf.put("ENABLE_STATUS", Boolean.FALSE);
            nf.put("COMPONENT_ID", componentID);
            nf.put("IS_STATUS_MESSAGE", isStatusMessage);
            JSONArray nfArray = new JSONArray();
            nfArray.put(nf);
            return PushSocket.sendPushBroadcast("NOTIFICATION", nfArray);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
