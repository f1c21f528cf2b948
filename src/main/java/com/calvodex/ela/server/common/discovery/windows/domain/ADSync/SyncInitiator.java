/*
 * Runs directory syncs for a domain on a background thread and ensures only one sync per domain is
 * registered at a time. The startSync overloads build the list of object types, register the
 * domain in currentJobs under SYNC_LOCK and start a thread running this Runnable. For each type,
 * run creates a temp table, lets ADSyncHandler feed rows into it through ADSyncImpl, deletes the
 * domain's old rows on a full sync, applies the changes and updates the device name cache, then
 * drops the temp table. After all types it triggers the distributed and host database syncs, and
 * in finally it frees the domain for later requests. reSync first clears the stored sync results
 * for one type, then forces a full sync.
 */
package com.calvodex.ela.server.common.discovery.windows.domain.ADSync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.common.device.DeviceProperties;
import com.calvodex.ela.server.common.handlers.domain.DomainDiscoveryChangesHandler;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.ManagedServerSyncScheduler;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class SyncInitiator implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(SyncInitiator.class.getName());
    private boolean isFullSync;
    private long domainId;
    private ADSyncImpl syncImpl;
    /**
     * Holds the domain ids whose sync is running. Adds and removes happen under SYNC_LOCK, but
     * isDomainDiscoveryStarted reads the list without the lock.
     */
    private static List<Long> currentJobs = new ArrayList<Long>();
    private List<Integer> objecttypes;
    /**
     * Makes the contains check and the add in startSync one step, so two callers cannot both start
     * the same domain.
     */
    private static final Object SYNC_LOCK = new Object();
    private Properties domainDetails;

    /**
     * Returns true from the moment startSync registers the domain until run's finally block
     * removes it.
     */
    public static boolean isDomainDiscoveryStarted(Long domainId) {
        return currentJobs.contains(domainId);
    }
    
        /**
         * Maps an object type to the object-class filter string: 5 and 7 give organizationalUnit,
         * 3 gives computer and any other type gives null. resetSync also uses the same string as
         * the OBJECT_TYPE value when deleting stored results.
         */
        private static String getFilterString(Integer objectype){
            switch (objectype){
                case 5 :
                case 7:
                    return "organizationalUnit";
                case 3 :
                    return "computer";
            }
            return null;
        }
    
    

    @Override
    public void run() {
        String[] filter;
        try {
            // Types are handled one after another in list order, and all passes share one syncImpl
            // that is re-pointed at each pass's handler.
            for (int type:objecttypes){
                filter = new String[1];
                filter[0] = SyncInitiator.getFilterString(type);
                if (filter!=null){
                    LOGGER.info("Syncinitiator run() started sync for "+filter[0]);
                }
                DomainDiscoveryChangesHandler domainDiscoveryChangesHandler = new DomainDiscoveryChangesHandler(DiscoveryChangesUtil.getTableForObjectType(type));
                domainDiscoveryChangesHandler.setDomainID(domainId);
                // The temp table must exist before synchronizeData, because ADSyncImpl.addRow
                // writes into it during that call.
                domainDiscoveryChangesHandler.createTempTable();
                // Both setters must run before synchronizeData, since addRow reads the object type
                // and the handler.
                syncImpl.setObjectType(type);
                syncImpl.setDomainDiscoveryChangesHandler(domainDiscoveryChangesHandler);
                ADSyncHandler.synchronizeData(domainDetails, filter, false, false, syncImpl);
                LOGGER.info("Syncinitiator run() finished sync");
                // Runs after the temp table is filled and before handleChanges, so on a full sync
                // the old rows are removed before the new data is applied.
                handleDomainDetailsDelete(type,isFullSync);
                domainDiscoveryChangesHandler.setMappingTable("ITSFNetworkNodeDomainMap");
                domainDiscoveryChangesHandler.setFullSync(isFullSync);
                domainDiscoveryChangesHandler.handleChanges(type);
                updateDeviceNameCache(domainDiscoveryChangesHandler);
                // If any step throws, control jumps to the catch, so later types, this drop and
                // the final syncs are skipped.
                com.calvodex.ela.server.common.handlers.DiscoveryChangesUtil.dropTempTable(domainDiscoveryChangesHandler.getTempTableName());
                DomainDiscoveryChangesHandler.checkAndUpdateDomainId(domainId);
                DomainDiscoveryChangesHandler.handleDeviceGUIDUpdation(String.valueOf(domainId));
            }
            
            // Runs once after all types, pushing the combined changes to managed servers and then
            // to the host database.
            ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);
            HostDBHandler.synchronizeNow("Syncing discovered device changes to Log360");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so a later startSync for this domain is not refused
            // forever.
            removeCurrentJob(domainId);
        }

    }

    /**
     * The renamed-device map goes from host id to new name, and both the display name and the
     * device name of the cached properties are set to that name.
     */
    private void updateDeviceNameCache(DomainDiscoveryChangesHandler domainDiscoveryChangesHandler) {
        for(Iterator<Long> it = domainDiscoveryChangesHandler.getRenamedDevices().keySet().iterator();it.hasNext();){
            Long hostId = it.next();
            DeviceProperties props = DeviceCache.getInstance().getDeviceProperties(hostId);
            props.setDeviceDisplayName((String) domainDiscoveryChangesHandler.getRenamedDevices().get(hostId));
            props.setDeviceName((String) domainDiscoveryChangesHandler.getRenamedDevices().get(hostId));
        }
    }

    private static void removeCurrentJob(long domainId) {
        try {
            synchronized (SYNC_LOCK) {
                // The cast boxes the id, so List.remove(Object) removes the matching value rather
                // than an element at an index.
                currentJobs.remove((Long) domainId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default pass syncs type 3 (computer) first and then type 5 (organizationalUnit).
     */
    private static void startSync(Long domainId, boolean isUserThread, boolean isFullSync) {
        try {
            ArrayList<Integer> objectTypes = new ArrayList<Integer>();
            objectTypes.add(3);
            objectTypes.add(5);
            startSync(domainId, objectTypes, isUserThread, isFullSync);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startSync(Long domainId, Integer objectType, boolean isUserThread, boolean isFullSync){
        try {
            List<Integer> objectTypes = new ArrayList<Integer>();
            objectTypes.add(objectType);
            startSync(domainId, objectTypes, isUserThread, isFullSync);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts one incremental, non-blocking sync per configured domain, each on its own thread.
     * Domains that already have a sync running are skipped by startSync.
     */
    public static void syncDomains() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!obj.isEmpty()) {
                Iterator iter = obj.getRows("ADSDomainConfiguration");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
                    startSync(domainId, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the sync id for a domain name and returns 0L when no row matches or the lookup
     * throws.
     */
    private static Long getAdSyncId(String domainName) {
        try {
            String tablename = "ADSADSynchronization";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tablename));
            query.addSelectColumn(Column.getColumn(tablename, "*"));
            query.setCriteria(new Criteria(Column.getColumn(tablename, "DOMAIN_NAME"), domainName, 0));
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow(tablename);
                return Long.parseLong(row.get("AD_SYNC_ID").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Deletes the ADSADSyncResults rows that match both the sync id and the object filter string,
     * and prints any error.
     */
    private static void deleteSyncCookie(long syncId,String objectFilter) {
        try {
            String tablename = "ADSADSyncResults";
            DeleteQuery query = new DeleteQueryImpl(tablename);
            query.setCriteria(new Criteria(Column.getColumn(tablename, "AD_SYNC_ID"), syncId, 0).and(new Criteria(Column.getColumn(tablename, "OBJECT_TYPE"), objectFilter, 0)));
            DataAccess.delete(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void resetSync(String domainName,Integer objecttype) {
        try {
            deleteSyncCookie(getAdSyncId(domainName),getFilterString(objecttype));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of the type's table for this domain, using a persistence object that
     * depends on whether this is a managed server, then syncs the host database.
     */
    private static void deleteDomainDetails(Long domainID, Integer objectType) throws DataAccessException {
        String tableName = DiscoveryChangesUtil.getTableForObjectType(objectType);
        LOGGER.info("Going to delete data from "+tableName+"corresponding to Domain ID : "+domainID);
        CommonUtil.getPersistence(new boolean[]{DistributedSystemProperties.getInstance().isManagedServer()}).delete(new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainID, 0));
        HostDBHandler.synchronizeNow("Syncing deleted discovered domain devices to Log360");
    }

    /**
     * Clears the stored results for this type, then always starts a full sync, which allows
     * handleDomainDetailsDelete to replace the domain's existing rows.
     */
    public static void reSync(Long domainId, Integer objectType, boolean isUserThread){
        try {
            String domainName = DomainHandler.getDomainName(domainId);
            resetSync(domainName,objectType);
            startSync(domainId,objectType,isUserThread,true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void startSync(Long domainId, List<Integer> objectTypes, boolean isUserThread, boolean isFullSync) {
        try {
            LOGGER.info("start sync for domainid:" + domainId +" objecttypes:"+objectTypes+ " isUserThread:" + isUserThread);

            Properties domainDetails = DomainHandler.getConfiguredValues(domainId);

            // DOMAIN_ID is removed from the configured values before they are passed to
            // synchronizeData as the domain details.
            if(domainDetails.containsKey("DOMAIN_ID"))
                domainDetails.remove("DOMAIN_ID");

            synchronized (SYNC_LOCK) {
                // A duplicate request is only logged and returns without starting a thread.
                if (currentJobs.contains((Long) domainId)) {
                    LOGGER.info("Sync already running for domain id :" + domainId);
                    return;
                }
                currentJobs.add(domainId);
            }

            // Each request gets a new ADSyncImpl, which every type in its list reuses.
            ADSyncImpl syncImpl = new ADSyncImpl(domainId);
            SyncInitiator syncInitiator = new SyncInitiator(domainId, domainDetails, syncImpl,objectTypes,isFullSync);
            Thread syncThread = new Thread(syncInitiator);
            syncThread.start();
            // Callers on a user thread wait for every pass to finish, while the others return at
            // once. An interrupted join is caught and printed, and the sync thread keeps running.
            if (isUserThread) {
                syncThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private SyncInitiator(long domainId, Properties domianDetails, ADSyncImpl syncImpl, List<Integer> objecttypes, boolean isFullSync) {
        this.domainDetails = domianDetails;
        this.syncImpl = syncImpl;
        this.objecttypes = objecttypes;
        this.domainId = domainId;
        this.isFullSync = isFullSync;
    }

    // On a full sync, existing rows of this domain are removed once the temp table holds fresh data
    private void handleDomainDetailsDelete(int type, boolean isFullSync) throws Exception {
        // The temp table name is the type's table name, then "dtemp", then the domain id; for
        // example, domain 42 with table T gives "Tdtemp42".
        String tableName = DiscoveryChangesUtil.getTableForObjectType(type)+"dtemp"+String.valueOf(domainId);
        DataObject obj = DataAccess.get(tableName,new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0));

        // Deletes only on a full sync when the temp table holds at least one row for this domain,
        // so an empty sync result never wipes the existing rows.
        if(obj.size(tableName) > 0 && isFullSync) {
            deleteDomainDetails(domainId,type);
        }
    }
}
