/*
 * Lazily creates one shared instance under the class lock, and it hands out the same
 * ELADataSynchronizer as the DataSync handler on every call.
 */
package com.calvodex.ela.server.enterprise.dc;

public class DataHandlerUtil {

    private static DataHandlerUtil dUtil = null;
    private DataSync dSync = new ELADataSynchronizer();

    public static synchronized DataHandlerUtil getInstance() {
        if (dUtil == null) {
            dUtil = new DataHandlerUtil();
        }
        return dUtil;
    }

    private DataHandlerUtil() {
    }

    public DataSync getHandlerForDataSyncing() {
        return dSync;
    }

}
