/*
 * Switches the threat store and data store between the in-memory and MapDB-backed implementations,
 * and can reset the current store without switching. convertTo runs a fixed sequence: it stops
 * scheduled server tasks, closes the stores, deletes the current implementation's files, writes
 * the new class names to ADSClassLoader and reloads both stores. It then resets feed versions and
 * deletes ThreatInfo, schedules new polls and re-adds every whitelisted source. Resetting the
 * versions makes polling start again from each server's initial poll time, which refills the
 * emptied store. The current implementation's name is held in a static field that the constructor
 * sets from the THREAT_DATA_CLASS entry.
 */
package com.calvodex.ela.server.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.util.ThreatInitUtil;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.commons.utils.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler class to handle actions when the implementation for ThreatStore / DataStore is switched
 */
public class StoreSwitchHandler {
    private static final Logger LOGGER = Logger.getLogger(StoreSwitchHandler.class.getName());

    /**
     * Static, so it is shared by all instances and overwritten each time a handler is constructed;
     * convertTo and clearPersistedData both decide their work from it.
     */
    private static String currentImplementation;

    public StoreSwitchHandler() {
        currentImplementation = getImplementationInfo();
    }

    /**
     * Method to migrate between different store implementations, if current implementation is different from target
     * @param targetImplementation - target implementation class name
     * @return - returns the migration status
     */
    public boolean convertTo(String targetImplementation) {
        boolean migrationStatus = true;
        // When the names are equal, nothing is done and false is returned, so false means either
        // that no switch was needed or that migration failed.
        if (!(currentImplementation.equals(targetImplementation))) {
            try {
                LOGGER.log(Level.INFO, "Migrating from {0}, to:{1}", new Object[] {currentImplementation, targetImplementation});
                // Tasks are removed first so that no scheduled poll runs against a store while it
                // is being closed and its files deleted.
                stopRunningServerActions();
                closeStore();
                // This must run before updateImplementation, because it chooses what to delete
                // from the old implementation's name.
                clearPersistedData();
                updateImplementation(targetImplementation);
                // This runs after the new stores are loaded, so the polls started by triggerSync
                // fetch again from the initial poll times into the empty store.
                reinitialiseStoreVersions();
                triggerSync();
                reloadWhitelistingData();
                LOGGER.log(Level.INFO, "Migrated from {0}, to:{1} successfully", new Object[] {currentImplementation, targetImplementation});
            } catch (Exception e) {
                // An exception stops the remaining steps, and the steps already done are not
                // undone; for example, a failure in triggerSync leaves the new implementation in
                // place with no whitelisting reload.
                migrationStatus = false;
                LOGGER.log(Level.SEVERE, "Exception while migrating store implementation", e);
            }

            return migrationStatus;
        }
        return false;
    }

    /**
     * Method to reinitialise the threat store if needed
     */
    public void reinitialiseStore() {
        // Unlike convertTo, this neither closes the stores nor deletes files, and it reloads
        // whitelisting before starting the polls.
        try {
            stopRunningServerActions();
            reinitialiseStoreVersions();
            reloadWhitelistingData();
            triggerSync();
            LOGGER.log(Level.INFO, "Reinitialised the threat store and triggered threat sync successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Something went wrong while reinitialising the threat store and triggering threat sync Info : ", e);
        }
    }

    /**
     * Method to remove running tasks of enabled servers and analytics
     */
    private void stopRunningServerActions() {
        // Each enabled server's tasks are removed by its ID.
        for(Long serverID: TAXIIServerUtils.getEnabledServers().keySet() ) {
            ThreatActionExecutorServiceAPI.removeServerTasks(serverID);
        }
        // The analytics server counts only when it is enabled and an auth token is available;
        // triggerSync and closeStore check the same condition.
        if(L3CThreatAnalyticsUtils.isServerEnabled() && L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable()) {
            ThreatActionExecutorServiceAPI.removeServerTasks(ThreatConstants.THREAT_ANALYTICS_SERVER_ID);
        }
    }

    /**
     * Method to reinitialise the versions in threat feed and ata feed to basic values and clear threat info
     * @throws DataAccessException - Persistence Exception
     */
    private void reinitialiseStoreVersions() throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistenceLite();

        // Update Feed Version to initial poll time
        UpdateQueryImpl threatFeedUpdateQuery = new UpdateQueryImpl("ThreatFeeds");
        SelectQueryImpl threatServersSelectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
        threatServersSelectQuery.addSelectColumn(new Column("ThreatServers", "ID"));
        threatServersSelectQuery.addSelectColumn(new Column("ThreatServers", "INITIAL_POLL_TIME"));

        DataObject serversObject = persistence.get(threatServersSelectQuery);
        // With no server rows, feed versions are left alone, but the analytics reset and the
        // ThreatInfo delete below still run.
        if(!serversObject.isEmpty()) {
            Iterator serverRows = serversObject.getRows("ThreatServers");
            while(serverRows.hasNext()) {
                Row serverRow = (Row) serverRows.next();
                Long serverId = (Long) serverRow.get("ID");
                Long initialPollTime = (Long) serverRow.get("INITIAL_POLL_TIME");

                // One update query is reused, with its criteria and value replaced for each
                // server; for server 5 with initial poll time 1000, only ThreatFeeds rows where
                // SERVER_ID is 5 get LAST_POLL_TIME 1000.
                threatFeedUpdateQuery.setCriteria(new Criteria(Column.getColumn("ThreatFeeds", "SERVER_ID"), serverId, QueryConstants.EQUAL));
                threatFeedUpdateQuery.setUpdateColumn("LAST_POLL_TIME", initialPollTime);
                persistence.update(threatFeedUpdateQuery);
            }
        }

        // Reset ATA Feed Versions and delete Threat Info
        UpdateQueryImpl ataFeedUpdateQuery = new UpdateQueryImpl("ThreatAnalyticsFeeds");
        // Neither this query nor the delete below sets criteria, so they cover the whole table.
        ataFeedUpdateQuery.setUpdateColumn("ANALYTICS_FEED_CURRENT_FULL_VERSION", 0L);
        ataFeedUpdateQuery.setUpdateColumn("ANALYTICS_FEED_VERSION", 0L);

        DeleteQueryImpl threatInfoDeleteQuery = new DeleteQueryImpl("ThreatInfo");
        persistence.update(ataFeedUpdateQuery);
        persistence.delete(threatInfoDeleteQuery);
    }

    /**
     * Method to clear persisted data from store - special handling based on store implementation
     */
    private void clearPersistedData() {
        // Only the two known class names match a case; for any other name nothing is deleted.
        switch(currentImplementation) {
            case "com.calvodex.ela.server.threat.data.JVMDataStore":
                FileUtils.deleteDirectory(ThreatConfigInfo.getKryoStoragePathFile());
                break;
            case "com.calvodex.ela.server.threat.data.OffHeapDataStore":
                // The shared DB is closed before its file is deleted; the result of delete() is
                // not checked.
                MapDB.getInstance().close();
                File dbFile = new File(ThreatConfigInfo.getThreatStorePath());
                dbFile.delete();
                break;
        }
    }

    /**
     * Method to update threat store/data store impl class to target implementation in ADSClassLoader
     * @param targetImplementation - target implementation class name
     * @throws DataAccessException - Persistence Exception
     */
    private void updateImplementation(String targetImplementation) throws DataAccessException {
        UpdateQuery threatStoreUpdateQuery = new UpdateQueryImpl("ADSClassLoader");
        UpdateQuery dataStoreUpdateQuery = new UpdateQueryImpl("ADSClassLoader");

        threatStoreUpdateQuery.setCriteria(new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"), "THREAT_STORE_CLASS", QueryConstants.EQUAL));
        dataStoreUpdateQuery.setCriteria(new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"), "THREAT_DATA_CLASS", QueryConstants.EQUAL));

        String auditResource = null;
        // Each target sets both class-loader rows together, so the threat store and data store
        // always switch as a pair.
        switch(targetImplementation) {
            case "com.calvodex.ela.server.threat.data.JVMDataStore":
                threatStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.calvodex.ela.server.threat.data.JVMThreatStore");
                dataStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.calvodex.ela.server.threat.data.JVMDataStore");
                auditResource = "ember_threat_settings_inmemory_store";
                break;
            case "com.calvodex.ela.server.threat.data.OffHeapDataStore":
                threatStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.calvodex.ela.server.threat.data.OffHeapThreatStore");
                dataStoreUpdateQuery.setUpdateColumn("IMPL_CLASS", "com.calvodex.ela.server.threat.data.OffHeapDataStore");
                auditResource = "ember_threat_settings_disk_based_store";
                break;
        }

        ResourceBundle resourceBundle = ProductBundle.getInstance().getBundle();
        // The audit entry is committed before the ADSClassLoader rows are updated.
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.THREAT_MANAGEMENT_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_THREAT_MANAGEMENT_SETTINGS", resourceBundle.getString(auditResource), "ads.technician_audit.success.message").commitEntry();

        CommonUtil.getPersistenceLite().update(threatStoreUpdateQuery);
        CommonUtil.getPersistenceLite().update(dataStoreUpdateQuery);
        // reload threat store and data store with the updated implementation
        ThreatStore.getThreatStore(true);
        DataStore.getDataStore(true);
    }

    /**
     * Method to add all whitelisting data to the specific whitelist map of the store
     * @throws Exception - Persistence Exception
     */
    private void reloadWhitelistingData() throws Exception {
        SelectQueryImpl whitelistingDataQuery = new SelectQueryImpl(Table.getTable("WhiteListedSources"));
        whitelistingDataQuery.addSelectColumn(Column.getColumn("WhiteListedSources", "*"));
        Iterator whitelistingRows = CommonUtil.getPersistenceLite().get(whitelistingDataQuery).getRows("WhiteListedSources");

        while(whitelistingRows.hasNext()) {
            Row row = (Row) whitelistingRows.next();
            String whitelistingSource = (String) row.get("WHITELISTED_SOURCE");
            String whitelistingType = (String) row.get("WHITELISTED_SOURCE_TYPE");

            ThreatSourceValue threatSourceValue = new ThreatSourceValue(
                    whitelistingSource.contains("-") && whitelistingType.equals(ThreatFeedType.IP.toString()) ? ThreatFeedType.CIDR : ThreatFeedType.valueOf(whitelistingType),
                    whitelistingSource
            );

            ((AbstractThreatStore) ThreatStore.getThreatStore()).mapAddWhitelistedSource(threatSourceValue, MapName.valueOf("WHITELISTED_" + threatSourceValue.threatFeedType));
        }
    }

    /**
     * Method to trigger poll tasks for all servers, and analytics
     */
    private void triggerSync() {
        // The default server gets a creator poll task, and every enabled schedule gets its own
        // poll task.
        if(TAXIIServerUtils.isServerEnabled(ThreatConstants.DEFAULT_SERVER_ID)) {
            ThreatActionExecutorServiceAPI.addCreatorPollTask();
        }

        TAXIIServerUtils.getEnabledScheduleIDs().forEach((serverID, scheduleID) -> {
            ThreatActionExecutorServiceAPI.addPollTaskForSchedule(scheduleID);
        });

        if(L3CThreatAnalyticsUtils.isServerEnabled() && L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable()) {
            ThreatActionExecutorServiceAPI.addThreatAnalyticsPollTask();
        }
    }

    /**
     * Method to get the class name of current implementation of Threat Store / Data Store
     * @return - Implementation Class Name
     */
    public static String getImplementationInfo() {
        // This reads the data store entry, which is why convertTo targets and the cases in
        // clearPersistedData are data store class names.
        return ObjectFactory.getImplClass("THREAT_DATA_CLASS");
    }

    /**
     * Method to close threat store, and data store
     */
    private void closeStore() {
        // When threat handling is not initialised, nothing is closed; when it is, the threat store
        // is always closed but the data store only under the analytics condition.
        if (ThreatInitUtil.isInitialised()) {
            ThreatStore.getThreatStore().onClose();
            if(L3CThreatAnalyticsUtils.isServerEnabled() && L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable()) {
                DataStore.getDataStore().onClose();
            }
        }
    }
}
