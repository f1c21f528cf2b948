package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;

/**
 * Device counts of the network monitoring part.
 */
public class DeviceDetailsUtil {

    /**
     * The number of managed devices (ManagedObject).
     */
    public static int getDeviceCount() throws Exception {
        return PersistenceDBUtil.getPersistence().get("ManagedObject", (Criteria) null).size("ManagedObject");
    }
}
