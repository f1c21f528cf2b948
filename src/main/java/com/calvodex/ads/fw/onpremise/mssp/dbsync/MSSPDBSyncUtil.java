/*
 * Casts the distributor and subscriber held by DBSyncModulesContainer to their MSSP types, so a
 * non-MSSP instance makes the cast throw ClassCastException.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;

public class MSSPDBSyncUtil {

    public static MSSPDistributor getDistributor() {
        return (MSSPDistributor) DBSyncModulesContainer.getDistributor();
    }

    public static MSSPSubscriber getSubscriber() {
        return (MSSPSubscriber) DBSyncModulesContainer.getSubscriber();
    }
}
