/*
 * Keeps a process-wide map from web server application ID to whether its last log collection
 * succeeded. The map is seeded from WebServerConfiguration on the first getInstance call and then
 * updated through the setters. Because the map is static, every caller shares it, and
 * IISLogCollector reads it to decide whether to keep importing.
 */
package com.calvodex.ela.server.application.webserver.iis;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IISApplicationStatusHolder {

    protected static Map<Long, Boolean> applicationStatus = new ConcurrentHashMap<>();

    protected static IISApplicationStatusHolder instance = null;

    /**
     * Loads the last collection status of every configured web server on first use.
     */
    public static IISApplicationStatusHolder getInstance() {
        if (instance == null) {
            try {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get("WebServerConfiguration", (Criteria) null);
                if(dataObject != null && !dataObject.isEmpty()) {
                    Iterator webServers = dataObject.getRows("WebServerConfiguration");
                    while (webServers.hasNext()) {
                        Row webServer = (Row) webServers.next();
                        // Only a LAST_COLLECTION_STATUS of 1 counts as true; any other value
                        // stores false.
                        int status = (int) webServer.get("LAST_COLLECTION_STATUS");
                        applicationStatus.put((Long) webServer.get("APPID"), status == 1);
                    }
                }
                // The instance is set only after loading finishes, so if loading throws, it stays
                // null and the next call tries again.
                instance = new IISApplicationStatusHolder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public Boolean getApplicationStatus(Long appId) {
        // Unknown IDs read as false.
        return applicationStatus.getOrDefault(appId, false);
    }

    /**
     * Applies one status to every ID given; passing no IDs changes nothing.
     */
    public void setApplicationStatus(Boolean status, Long... appId) {
        for (Long app : appId) {
            applicationStatus.put(app, status);
        }
    }

    public void deleteApplicationStatus(Long... appId) {
        for (Long app : appId) {
            applicationStatus.remove(app);
        }
    }
}
