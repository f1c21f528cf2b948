package com.calvodex.dsp.framework.component.notification;

import org.json.JSONObject;

/**
 * A product module's part in the admin notifications: the servers the module reports as disabled.
 * Each module registers its listener with {@link NotificationManager#addModuleNotification}.
 */
public interface NotificationListener {

    /** The module's disabled servers: {SERVER_LIST: [server name, ...]}. */
    JSONObject getDisbaledServerDetails() throws Exception;

    Long getModuleId();

    String getModuleName();
}
