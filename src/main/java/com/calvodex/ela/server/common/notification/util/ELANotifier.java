/*
 * Base class for notifiers whose notifications are kept in memory. Subclasses put JSON objects
 * into the shared notifications map, keyed by name. getNotification returns the ones flagged
 * enabled. The setter and action hooks return null unless a subclass overrides them.
 */
package com.calvodex.ela.server.common.notification.util;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ELANotifier implements NotificationInterface, NotificationConstants {

    /**
     * Every value must be a JSONObject; otherwise getJSONObject throws while the notifications are
     * read.
     */
    protected JSONObject notifications = new JSONObject();

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            // An entry with no IS_ENABLED key counts as disabled.
            if(obj.optBoolean("IS_ENABLED")){
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        return null;
    }
}
