/*
 * Deletes archive files older than their retention period and removes their rows from
 * SysArchivedFiles. On the admin server, one cutoff comes from the centralized config and only
 * local-location rows are matched. Otherwise each host gets its own cutoff from the config applied
 * to it. iterateAndDeleteArchives asks a storage handler to delete each matched file, unloads the
 * data of status-2 rows, deletes the row, and finally passes the affected server IDs to
 * deleteStorageSummaryServers. ArchiveScheduler runs this at a fixed rate, and any exception ends
 * the current run with a warning.
 */
package com.calvodex.ela.server.archive.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.store.storagehandler.AbstractArchiveStorageStoreHandler;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveStorageStoreHandlerFactory;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetentionTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RetentionTask.class.getName());

    @Override
    public void run() {
        try {

            // Index load type is the default and is switched to database on the admin server. The
            // value is only used when unloading status-2 rows.
            Long loadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX;
            Table sysArchivedFilesTable = new Table("SysArchivedFiles");
            // One query object is reused for every host. iterateAndDeleteArchives replaces its
            // criteria each time, so one host's filter never carries over to the next.
            SelectQuery sysArchivedFilesQuery = new SelectQueryImpl(sysArchivedFilesTable);
            sysArchivedFilesQuery.addSelectColumn(new Column("SysArchivedFiles", "*"));
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                loadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE;
                long retentionTime = Container.getCentralizedConfig().getarchiveStoreRetentionTime();
                String retentionMode = Container.getCentralizedConfig().getArchiveStoreRetentionMode();
                // A negative retention time skips deletion entirely. The cutoff is todayCal minus
                // the retention converted by its mode. For example, 10000000 minus a converted
                // 3000000 gives 7000000, and rows archived before that are matched.
                if (retentionTime > -1) {
                    long calcRetentionTime = ArchiveUtil.todayCal().getTimeInMillis() - ArchiveUtil.getTimeInMillis(retentionTime, retentionMode);
                    Criteria archivedTimeCriteria = new Criteria(new Column("SysArchivedFiles", "ARCHIVED_TIME"), calcRetentionTime, QueryConstants.LESS_THAN);
                    archivedTimeCriteria = archivedTimeCriteria.and(new Criteria(new Column("SysArchivedFiles", "LOCATION_TYPE"), ArchiveConstants.ArchiveZipLocation.LOCAL.getValue(), QueryConstants.EQUAL));
                    iterateAndDeleteArchives(sysArchivedFilesQuery, loadType, archivedTimeCriteria);
                }
            } else {
                DataObject hostDataObject = ArchiveUtil.getDOForTable("Hosts");
                Iterator hostTableIterator = hostDataObject.getRows("Hosts");
                while (hostTableIterator.hasNext()) {
                    Row hostRow = (Row) hostTableIterator.next();
                    Long hostID = (Long) hostRow.get("HOST_ID");
                    // A host whose config has retention -1 is skipped. Every other host gets its
                    // own archived-time and HOST_ID filter.
                    long calcRetentionTime = calcRetentionTime(hostID);
                    if (calcRetentionTime > -1) {
                        Criteria archivedTimeCriteria = new Criteria(new Column("SysArchivedFiles", "ARCHIVED_TIME"), calcRetentionTime, QueryConstants.LESS_THAN);
                        Criteria hostIDCriteria = new Criteria(new Column("SysArchivedFiles", "HOST_ID"), hostID, QueryConstants.EQUAL);
                        archivedTimeCriteria = archivedTimeCriteria.and(hostIDCriteria);
                        iterateAndDeleteArchives(sysArchivedFilesQuery, loadType, archivedTimeCriteria);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in RetentionTask : {0} ", e.toString());
        }
    }

    /**
     * Returns -1 unchanged when the host's config has no retention. Otherwise it returns the
     * cutoff, which is todayCal's time minus the retention converted by the config's mode.
     */
    private Long calcRetentionTime(Long hostID) {
        ArchiveConfiguration configApplied = Container.getConfigForHost(hostID);
        long retentionTime = configApplied.getArchiveStoreRetentionTime();
        if(retentionTime == -1) {
            return retentionTime;
        }
        String retentionMode = configApplied.getArchiveStoreRetentionMode();
        return ArchiveUtil.todayCal().getTimeInMillis() - ArchiveUtil.getTimeInMillis(retentionTime, retentionMode);
    }

    private void iterateAndDeleteArchives(SelectQuery sysArchivedFilesQuery, Long archiveLoadType, Criteria archivedTimeCriteria) throws DataAccessException {
        sysArchivedFilesQuery.setCriteria(archivedTimeCriteria);
        DataObject dataObject = DataAccess.get(sysArchivedFilesQuery);
        Iterator fileIterator = dataObject.getRows("SysArchivedFiles");
        HashSet<Long> serverIds = new HashSet<>();
        boolean isAdminServer = false;
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            isAdminServer = true;
        }
        while (fileIterator.hasNext()) {
            Row row = (Row) fileIterator.next();
            String fileName = (String) row.get("FILE_NAME");
            String loadTable = (String) row.get("TABLE_NAME");
            Long status = (Long) row.get("STATUS");
            Long afID = (Long) row.get("AFID");
            Long locationType = (Long) row.get("LOCATION_TYPE");
            Long hostId = (Long) row.get("HOST_ID");
            Long configHistoryID = (Long) row.get("CONFIG_HISTORY_ID");
            Long serverID = (Long) row.get("SERVER_ID");
            // The config ID depends on the location type, history ID, host and admin flag.
            // Together with the location type, it selects the storage handler that performs the
            // delete.
            Long configId = ArchiveUtil.getConfigIdForLocationType(locationType, configHistoryID, hostId, isAdminServer);
            AbstractArchiveStorageStoreHandler  abstractArchiveStorageStoreHandler = ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(locationType,configId);
            boolean isFileDeleted = abstractArchiveStorageStoreHandler.deleteFile(fileName,row);
            // The data is unloaded and the row deleted only when the handler reports success. A
            // failed delete leaves the row in place, so the next run matches it again.
            if (isFileDeleted) {
                if (status == 2) {
                    ArchiveLoadExecutor.unloadArchiveData(afID, archiveLoadType, loadTable);
                }
                // The set collapses duplicate server IDs and holds only servers that actually lost
                // a file.
                serverIds.add(serverID);
                PersistenceDBUtil.getPersistence().delete(row);
                LOGGER.log(Level.INFO, "Archive Deleted Successfully: {0}", fileName);
            } else {
                LOGGER.log(Level.INFO, "Cant Delete Archive : {0}", fileName);
            }
        }
        // Called even when no file was deleted, in which case the set is empty.
        ArchiveConfigurationManager.deleteStorageSummaryServers(serverIds);
    }
}
