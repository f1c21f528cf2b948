/*
 * Offers a dismissable warning notification asking the user to configure SSL. It appears while a
 * licence is purchased and the server protocol is http. Entries live in a per-instance map keyed
 * by notification id. isNotificationAvailable fills key "0" when the condition holds,
 * getNotification returns only the entries with IS_ENABLED set, and setNotification replaces an
 * entry by its id. The constructor seeds key "0" with an empty object, which getNotification skips
 * until isNotificationAvailable replaces it, so the availability check has to run first.
 */
package com.calvodex.ads.fw.onpremise.mssp.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigureSSLNotifier implements NotificationConstants, NotificationInterface{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Maps each notification id, as a string, to its notification object.
     */
    JSONObject notifications = new JSONObject();
    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "CONFIGURE_SSL_NOTIFIER";

    public ConfigureSSLNotifier() {
        try {
            this.notifications.put(NOT_CONFIGURED, new JSONObject());
        }
        catch(Exception e) {
            LOGGER.log( Level.INFO, "Exception in instantiating class : ConfigureSSLNotifier() ", e.getMessage() );
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();

        // The protocol check ignores case. When the condition is false, any entry stored earlier
        // under "0" is left in place.
        if( LicenseHandler.isLicensePurchased() && CommonUtil.getServerDetails().getString("PROTOCOL").equalsIgnoreCase("http")){
            
            obj.put("ICON", Icon.WARNING);
            obj.put("MESSAGE", "ads.mssp.notification-center.configure_ssl");
            obj.put("ACTION_TEXT", "ads.notification_center.configure_now");
            obj.put("ACTION", "configureSSL");
            obj.put("NOTIFICATION_NAME", notificationName);
            // Parsed from the same constant used as the map key, so the numeric id 0 corresponds
            // to key "0".
            obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            isNotificationAvailable =true;
            this.notifications.put(NOT_CONFIGURED,obj);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator iterator = this.notifications.keys();
        while(iterator.hasNext()){
            JSONObject obj = this.notifications.getJSONObject((String) iterator.next());
            if(obj.optBoolean("IS_ENABLED")){
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // optString turns a numeric id of 0 into "0", so this replaces the seeded entry; a missing
        // id stores under "". It returns true in every case.
        this.notifications.put(obj.optString("NOTIFICATION_ID"),obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet."); 
    }


}
