/*
 * Runs the archive integrity check on a background thread. It queries archived-file rows that
 * match the status filters and hands each row to a storage handler chosen by the row's location
 * type. The handlers add file names to the tampered, not-found and access-denied lists, and all
 * changed rows are then written back in one update before one combined email is sent. The host
 * list is read on the caller's thread before the task is queued. Runs go through a single worker
 * thread, so one finishes before the next starts.
 */
package com.calvodex.ela.server.archive.integrity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.integrity.notifier.ArchiveEmailNotifier;
import com.calvodex.ela.server.archive.store.storagehandler.AbstractArchiveStorageStoreHandler;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveStorageStoreHandlerFactory;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveIntegrityExecutor {

    private static final Logger LOGGER = Logger.getLogger(ArchiveIntegrityExecutor.class.getName());
    /**
     * With a single worker, a check queued while another is running waits for it instead of
     * overlapping. Once shutdown has been called, this static executor stays stopped and rejects
     * later execute calls.
     */
    private static ExecutorService integrityExecutor = Executors.newSingleThreadExecutor();

    public static void execute() {
        // Read here, outside the task, so the worker uses the host list as it was when the check
        // was requested, not when it actually starts.
        final List<Long> hostIds = ArchiveUtil.getIntegrityEnabledDevices();
        integrityExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArchiveIntegrityExecutor.monitorArchiveFiles(hostIds);
            }
        });
    }

    /**
     * The three lists are filled by the storage handlers during the loop and only read afterwards
     * for the notification. Any exception is logged and ends the run without persisting row
     * changes or sending mail.
     */
    private static void monitorArchiveFiles(List<Long> hostIds) {
        ArrayList<String> tamperedFileNameList = new ArrayList<String>();
        ArrayList<String> notFoundArchiveList = new ArrayList<String>();
        ArrayList<String> accessDeniedList = new ArrayList<String>();
        Criteria adminServerLocationCriteria = null;
        boolean isAdminServer = false;
        // Non-admin servers filter STATUS against 0 and admin servers against 10, with the same
        // criteria operator in both cases.
        Integer unloadStatusCode = 0;
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            isAdminServer = true;
            unloadStatusCode = 10; // Unloaded
        }

        try {
            LOGGER.log(Level.INFO, "Archive Integrity check Started - Daily Routine");
            SelectQuery sysArchQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
            // Admin servers build a criteria on the cloud location type. Other servers instead
            // join the configured-server and storage-configuration-history tables, so those
            // columns come back in the same data object that the handlers receive.
            if (isAdminServer) {
                adminServerLocationCriteria = new Criteria(Column.getColumn("SysArchivedFiles", "LOCATION_TYPE"), ArchiveConstants.ArchiveZipLocation.CLOUD.getValue(), 1);
            } else {
                sysArchQuery.addSelectColumn(new Column("ArchiveConfiguredServers", "SERVER_ID"));
                sysArchQuery.addSelectColumn(new Column("ArchiveConfiguredServers", "SERVER_NAME"));
                sysArchQuery.addJoin(new Join("SysArchivedFiles", "ArchiveConfiguredServers", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 2));
                sysArchQuery.addSelectColumn(new Column("AWSStorageArchiveConfigurationHistory", "*"));
                sysArchQuery.addJoin(new Join("SysArchivedFiles", "AWSStorageArchiveConfigurationHistory", new String[]{"CONFIG_HISTORY_ID"}, new String[]{"ID"}, 1));
            }
            Criteria fileStatusCrit = new Criteria(Column.getColumn("SysArchivedFiles", "FILE_STATUS"), Integer.valueOf(6), 1);
            Criteria unloadedArchiveCrit = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), unloadStatusCode, 0);
            Criteria hostIdIntegrity = new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), hostIds.toArray(new Long[0]), 8);
            // The cloud-location criteria is used only when this is an admin server and
            // centralized integrity is enabled. Every other case, including an admin server with
            // centralized integrity off, filters by the integrity-enabled host ids.
            if (isAdminServer && Container.getCentralizedConfig().isIntegrityEnabled()) {
                sysArchQuery.setCriteria(unloadedArchiveCrit.and(fileStatusCrit).and(adminServerLocationCriteria));
            } else {
                sysArchQuery.setCriteria(unloadedArchiveCrit.and(fileStatusCrit).and(hostIdIntegrity));
            }
            sysArchQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
            // Rows come back in ascending AFID order, so handlers check and report files in that
            // order.
            sysArchQuery.addSortColumn(new SortColumn(Column.getColumn("SysArchivedFiles", "AFID"), true));
            DataObject sysArchDO = PersistenceDBUtil.getPersistence().get(sysArchQuery);
            Iterator archiveFiles = sysArchDO.getRows("SysArchivedFiles");
            while (archiveFiles.hasNext()) {
                Row archiveFile = (Row) archiveFiles.next();
                Long locationType = (Long) archiveFile.get("LOCATION_TYPE");
                Long configHistoryID = (Long) archiveFile.get("CONFIG_HISTORY_ID");
                Long hostId = (Long) archiveFile.get("HOST_ID");
                // The configuration id depends on the row's location type, its history id, its
                // host and the server role. Together with the location type, it selects the
                // handler that checks this file.
                Long configId = ArchiveUtil.getConfigIdForLocationType(locationType, configHistoryID, hostId, isAdminServer);
                AbstractArchiveStorageStoreHandler abstractArchiveStorageStoreHandler = ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(locationType, configId);
                // The handler receives the whole data object as well as the row, and appends the
                // file's name to whichever list matches its finding. The row is then marked for
                // update in the data object.
                abstractArchiveStorageStoreHandler.checkFileIntegrityStatus(sysArchDO,archiveFile, notFoundArchiveList, tamperedFileNameList,accessDeniedList);
                sysArchDO.updateRow(archiveFile);
            }
            // One update writes every marked row, so an exception on any earlier row means none of
            // them are persisted.
            PersistenceDBUtil.getPersistence().update(sysArchDO);
            //Send email
            if(ArchiveUtil.isArchiveNotifierEnabled()){
				// With types 3, 3 and 8, the notifier uses the monitoring wording for tampered and
				// not-found files, since neither value is 2. It uses the scheduled-check wording
				// for access-denied files, since 8 is not 7.
				ArchiveEmailNotifier.notifynotintactArchiveFiles(tamperedFileNameList, notFoundArchiveList,
						accessDeniedList, 3, 3, 8);
			}	
            LOGGER.log(Level.INFO, "Archive Integrity check Ended - Daily Routine");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Archive Integrity check", e);
        }
    }

    public static void shutdown() {
        // shutdownNow interrupts a check that is running and discards any that are queued.
        integrityExecutor.shutdownNow();
    }
}
