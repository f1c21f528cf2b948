/*
 * Queues load, rebuild, unload and delete work on SysArchivedFiles rows onto one background
 * thread. addLoadOperationToExecutor narrows the caller's query for the chosen operation and
 * writes STATUS changes right away. For load, rebuild and delete it also reads the matching rows
 * into a DataObject. It then queues a worker and sets a response message. The load and delete
 * workers pass each row to a storage handler chosen by location type and config id, gather
 * per-file results in lists, and save the changed DataObject in one persistence update.
 * ArchiveLoader rows, keyed by REF_ID and LOAD_TYPE, tie an archive file to the table or index
 * prefix it was loaded into, and the later helpers read, clear or drop these.
 */
package com.calvodex.ela.server.archive.load;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.integrity.notifier.ArchiveEmailNotifier;
import com.calvodex.ela.server.archive.store.storagehandler.AbstractArchiveStorageStoreHandler;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveStorageStoreHandlerFactory;
import com.calvodex.ela.server.archive.tools.RebuildIndexUtil;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * This class used to select SysArchivedFiles based on archive PKs, hanlded loading/unloading/deleting archive files and update SysArchivedFiles status.
 *
 *
 */
public class ArchiveLoadExecutor {

    private static final Logger LOGGER = Logger.getLogger(ArchiveLoadExecutor.class.getName());
    /**
     * One worker thread, so queued operations run one at a time in the order they were submitted
     * and never overlap each other.
     */
    private static ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized on the class, so two callers' criteria edits, status updates and queueing
     * cannot interleave. The caller's archiveSql is changed in place through setCriteria. Only the
     * status update and row fetch run on the calling thread; the real work runs later. An
     * unrecognised operation throws status code 1, and a null operation throws
     * NullPointerException from the switch.
     */
    public static synchronized void addLoadOperationToExecutor(final String operation, final SelectQuery archiveSql, final String actionPerformedBy, ResponseBuilder responseBuilder) throws DataAccessException, BaseStatusCode, JSONException {
        switch (operation) {
            case "LOAD":
            case "ARCHIVE_REBUILD":
                // Adds a FILE_STATUS condition on the values 6, 5 and 7 (comparator 9) and a
                // STATUS condition on 31 (comparator 1) to the caller's criteria.
                long[] fileStatusForWhichLoadIsSkipped = {6L, 5L, 7L};
                Criteria updatedLoadCriteria = archiveSql.getCriteria().and(new Criteria(Column.getColumn("SysArchivedFiles", "FILE_STATUS"), fileStatusForWhichLoadIsSkipped, 9));
                updatedLoadCriteria = updatedLoadCriteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), 31, 1));
                archiveSql.setCriteria(updatedLoadCriteria);
                // A rebuild leaves STATUS as it is; only a plain load marks rows before they are
                // queued.
                if (!operation.equalsIgnoreCase("ARCHIVE_REBUILD")) {
                    loadingStateUpdate(archiveSql);
                }
                // The rows are read after the status update, so the snapshot holds the STATUS
                // values that update wrote.
                final DataObject archiveDO = PersistenceDBUtil.getPersistence().get(archiveSql);
                loadExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        loadOperation(archiveDO, operation.equalsIgnoreCase("ARCHIVE_REBUILD"));
                    }
                });
                // The message code differs only by operation: 11054 for a rebuild, 11051 for a
                // load.
                if (operation.equalsIgnoreCase("ARCHIVE_REBUILD")) {
                    CommonUtil.setCustomMsg(11054, responseBuilder);
                } else {
                    CommonUtil.setCustomMsg(11051, responseBuilder);
                }
                break;
            case "UNLOAD":
                // The clone is taken before the STATUS condition is added, so the queued unload
                // uses the caller's original criteria. Only the synchronous status update is
                // limited to rows whose STATUS matches 2.
                final SelectQuery archiveSqlWithAFIDsCriteria = (SelectQuery) archiveSql.clone();
                Criteria updatedUnloadCriteria = archiveSql.getCriteria().and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), 2, 0));
                archiveSql.setCriteria(updatedUnloadCriteria);
                // Matching rows get STATUS 21 before the unload is queued.
                updateStatusBeforeExecuting(archiveSql, 21);
                loadExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        unloadOperation(archiveSqlWithAFIDsCriteria);
                    }
                });
                CommonUtil.setCustomMsg(11052, responseBuilder);
                break;
            case "DELETE":
                // Adds a STATUS condition on the values 31, 1 and 21 (comparator 9).
                long[] statusForWhichDeleteIsSkipped = {31L, 1L, 21L};
                Criteria updatedDeleteCriteria = archiveSql.getCriteria().and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), statusForWhichDeleteIsSkipped, 9));
                archiveSql.setCriteria(updatedDeleteCriteria);
                // The rows are read before the update to 31, so the snapshot keeps the old STATUS
                // values that deleteOperation branches on. If the order were swapped, every row
                // would read 31 and the unload branches for 2 and 3 would never run.
                final DataObject archiveDO1 = PersistenceDBUtil.getPersistence().get(archiveSql);
                updateStatusBeforeExecuting(archiveSql, 31);
                // The user id is read here on the request thread and captured for the audit entry,
                // because the worker thread runs later.
                final Long userId = UserHandler.getUserId();
                loadExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        deleteOperation(archiveDO1, actionPerformedBy, userId);
                    }
                });
                CommonUtil.setCustomMsg(11053, responseBuilder);
                break;
            default:
                throw BaseStatusCode.getBaseStatusCode(1);
        }

    }

    /**
     * Works only on the snapshot taken at submit time, then persists deletions and status resets
     * in one update. A DataAccessException skips the persist, the audit entry and the
     * storage-summary refresh.
     */
    private static void deleteOperation(DataObject archiveDO, String actionPerformedBy, Long userId) {
        try {
            Iterator<Row> archiveItr = archiveDO.getRows("SysArchivedFiles");
            List<Row> deleteRowList = new ArrayList<>();
            List<Row> deleteFailedRowList = new ArrayList<>();
            List<String> deletedFileList = new ArrayList<>();
            // Each row's SERVER_ID goes in, including rows later skipped; the set drops
            // duplicates.
            HashSet<Long> serverIds = new HashSet<>();
            boolean isAdminServer = false;
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                isAdminServer = true;
            }
            while (archiveItr.hasNext()) {
                Row archiveRow = archiveItr.next();
                Long af_id = (Long) archiveRow.get("AFID");
                String filename = (String) archiveRow.get("FILE_NAME");
                Long status = (Long) archiveRow.get("STATUS");
                String tableName = (String) archiveRow.get("TABLE_NAME");
                Long locationType = (Long) archiveRow.get("LOCATION_TYPE");
                Long configHistoryID = (Long) archiveRow.get("CONFIG_HISTORY_ID");
                Long hostId = (Long) archiveRow.get("HOST_ID");
                Long serverId = (Long) archiveRow.get("SERVER_ID");
                serverIds.add(serverId);
                // A name that starts with "archive" is resolved under the server home. For
                // example, "archive_7.zip" becomes server.home/archive/archive_7.zip. Any other
                // name is used as the path unchanged.
                String filePath = filename.startsWith("archive") ? System.getProperty("server.home") + File.separator + "archive" + File.separator + filename : filename;
                LOGGER.log(Level.INFO, "File to delete : {0}", filename);
                // The database load type is used on an admin server and the index load type
                // elsewhere. STATUS 2 also drops the loaded table or index data; STATUS 3 removes
                // only the ArchiveLoader entry.
                if (status.longValue() == 2L) {
                    if (ServerDetailsBean.getInstance().isAdminServer()) {
                        unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE, tableName);
                    } else {
                        unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX, tableName);
                    }
                } else if (status.longValue() == 3L) {
                    if (ServerDetailsBean.getInstance().isAdminServer()) {
                        removeEntryFromArchiveLoader(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE);
                    } else {
                        removeEntryFromArchiveLoader(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX);
                    }
                }
                // Rows with STATUS 1 are left in the DataObject untouched and are neither deleted
                // nor reset.
                if (status.longValue() == 1L) {
                    continue;
                }
                Long configId = ArchiveUtil.getConfigIdForLocationType(locationType, configHistoryID, hostId, isAdminServer);

                // On an admin server a non-local file is not passed to a handler. Its row is
                // deleted and its path is still listed in the audit entry.
                if (isAdminServer && !locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
                    LOGGER.log(Level.INFO, "Delete Operation: Location Is Not local for the file : {0}", filename);
                    deleteRowList.add(archiveRow);
                    deletedFileList.add(filePath);
                } else {
                    AbstractArchiveStorageStoreHandler abstractArchiveStorageStoreHandler = ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(locationType, configId);
                    // The handler decides the outcome by adding the row to either the delete list
                    // or the failed list, and the path to deletedFileList.
                    abstractArchiveStorageStoreHandler.delete(filePath, deleteRowList, deleteFailedRowList, deletedFileList, archiveRow);
                }
            }
            for (Row deleteRow : deleteRowList) {
                archiveDO.deleteRow(deleteRow);
            }
            for (Row deleteFailedRow : deleteFailedRowList) {
                // Failed rows get STATUS 0, which is overwritten with 10 on an admin server.
                deleteFailedRow.set("STATUS", 0);
                if (ServerDetailsBean.getInstance().isAdminServer()) {
                    deleteFailedRow.set("STATUS", 10);
                }
                archiveDO.updateRow(deleteFailedRow);
            }
            // The audit detail is the comma-joined list of deleted paths, and an empty string when
            // nothing was deleted.
            ELATechnicianAuditEntry auditDeleteArchive = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ARCHIVE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_ARCHIVE", String.join(",", deletedFileList), "ads.technician_audit.success.message"); //No I18N
            auditDeleteArchive.setUserName(actionPerformedBy);
            auditDeleteArchive.setUserId(userId);
            // Row deletions and status resets are written together. The audit entry is committed
            // only after this update succeeds, because an exception jumps straight to the catch.
            PersistenceDBUtil.getPersistence().update(archiveDO);
            auditDeleteArchive.commitEntry();
            ArchiveConfigurationManager.deleteStorageSummaryServers(serverIds);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    private static void unloadOperation(SelectQuery archiveSqlWithAFIDsCriteria) {
        // Receives the clone without the STATUS condition, so the handler sees every row the
        // caller selected.
        AbstractArchiveStorageStoreHandler.unload(archiveSqlWithAFIDsCriteria);
    }

    /**
     * Each row is loaded or marked failed, and the DataObject is persisted once after the loop.
     * Failures are sorted into four lists that drive the notification and the rebuild bookkeeping.
     */
    private static void loadOperation(DataObject archiveDO, Boolean isRebuildIndex) {
        try {
            Iterator<Row> archiveItr = archiveDO.getRows("SysArchivedFiles");
            List<String> tamperedFilesList = new ArrayList<>();
            List<String> notFoundFilesList = new ArrayList<>();
            List<String> accessDeniedList = new ArrayList<>();
            List<String> connectivityFailedList = new ArrayList<>();

            boolean isAdminServer = false;
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                isAdminServer = true;
            }
            while (archiveItr.hasNext()) {
                Row archiveRow = archiveItr.next();
                Long locationType = (Long) archiveRow.get("LOCATION_TYPE");
                Long configHistoryID = (Long) archiveRow.get("CONFIG_HISTORY_ID");
                Long hostId = (Long) archiveRow.get("HOST_ID");
                String fileName = (String) archiveRow.get("FILE_NAME");
                LOGGER.log(Level.INFO, "File to load : {0}", fileName);
                Long configId = ArchiveUtil.getConfigIdForLocationType(locationType, configHistoryID, hostId, isAdminServer);

                // On an admin server a non-local file is not loaded. It is marked FILE_STATUS 5
                // and STATUS 10 and counted as not found.
                if (isAdminServer && !locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
                    LOGGER.log(Level.INFO, "Load Operation: Location Is Not local for the file : {0}", fileName);
                    archiveRow.set("FILE_STATUS", 5);
                    archiveRow.set("STATUS", 10);
                    archiveDO.updateRow(archiveRow);
                    notFoundFilesList.add(fileName);
                } else {
                    AbstractArchiveStorageStoreHandler abstractArchiveStorageStoreHandler = ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(locationType, configId);
                    abstractArchiveStorageStoreHandler.load(archiveDO, archiveRow, isRebuildIndex, tamperedFilesList, notFoundFilesList, accessDeniedList, connectivityFailedList);
                }
                // The stop flag is checked after each row, so the current row finishes first. Rows
                // already handled are still persisted by the update below.
                if (Container.isArchiveRebuildStopped() && isRebuildIndex) {
                    break;
                }
            }
            PersistenceDBUtil.getPersistence().update(archiveDO);
            
            //Checking archive notification is enabled or not.
            if (notFoundFilesList.isEmpty() && accessDeniedList.isEmpty() && connectivityFailedList.isEmpty() && tamperedFilesList.isEmpty()) {
                // When no file failed, the method returns here, skipping both the notification and
                // the rebuild counter adjustment.
                return;
            } else if (ArchiveUtil.isArchiveNotifierEnabled()){
                // Only the tampered, not-found and access-denied lists are passed; connectivity
                // failures only count toward the rebuild numbers.
                ArchiveEmailNotifier.notifynotintactArchiveFiles(tamperedFilesList, notFoundFilesList, accessDeniedList, 2, 2, 7);
            }
            else{
                LOGGER.info("Integrity is disabled for notifying intact archive files");
            }
            
            if (isRebuildIndex) {
                // Example: with 2 files not found, 1 access denied and none failing connectivity,
                // 3 is reported as unavailable and an in-memory count of 10 becomes 7.
                RebuildIndexUtil.fileNotAvailableWhileRebuilding(true, (long) notFoundFilesList.size() + accessDeniedList.size() + connectivityFailedList.size(), 0L);
                RebuildIndexUtil.setRebuildCountInMemory(RebuildIndexUtil.getRebuildCountInMemory() - notFoundFilesList.size() - accessDeniedList.size() - connectivityFailedList.size());
            }
            
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no ArchiveLoader row matches. The table dropped is the tableName argument,
     * not a value from the loader row. The loader row is deleted even if the drop failed, because
     * dropLoadedArchiveTable logs errors instead of throwing them.
     */
    public static void unloadArchiveData(Long ref_id, Long loadType, String tableName) throws DataAccessException {

        Row row = getArchiveLoaderRowFromRefID(ref_id, loadType);
        if (row != null) {
            if (loadType.equals(ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE)) {
                dropLoadedArchiveTable(tableName);
            } else {
                ArchiveManager.deleteByIndexPrefix((String) row.get("INDEX_PREFIX"));
            }
            PersistenceDBUtil.getPersistence().delete(row);
        }
    }

    /**
     * Deletes only the ArchiveLoader mapping; any loaded table or index data is not touched.
     */
    public static void removeEntryFromArchiveLoader(Long ref_id, Long loadType) {
        Row rowOfFailedArchive = getArchiveLoaderRowFromRefID(ref_id, loadType);
        if (rowOfFailedArchive == null) {
            return;
        }
        try {
            PersistenceDBUtil.getPersistence().delete(rowOfFailedArchive);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unloads the archive's loaded data for this server type and sets STATUS on the row in memory
     * only, so the caller must persist the row.
     */
    private static void handleLoadArchiveError(Row archiveRow) throws DataAccessException {
        Long af_id = (Long) archiveRow.get("AFID");
        String tableName = (String) archiveRow.get("TABLE_NAME");
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE, tableName);
            archiveRow.set("STATUS", 10);
        } else {
            unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX, tableName);
            archiveRow.set("STATUS", 0);
        }
    }

    /**
     * SQL errors are logged, not thrown. The table name is appended to the statement text because
     * an identifier cannot be a bind parameter; on MSSQL the name is also bound for the sysobjects
     * existence check.
     */
    public static void dropLoadedArchiveTable(String tableName) {
        Connection conn = null;
        PreparedStatement stat = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            if ("MSSQL".equalsIgnoreCase(ITSFServerDetailsBean.getInstance().getCurrentDataBase())) {
                stat = conn.prepareStatement("IF EXISTS(select * from sysobjects where name=? ) DROP TABLE " + tableName); //NO I18N
                stat.setString(1, tableName);
            } else {
                stat = conn.prepareStatement("DROP TABLE IF EXISTS " + tableName); //NO I18N
            }
            stat.executeUpdate();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while dropping archive table", e);
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e1) {
                LOGGER.log(Level.SEVERE, "Exception while closing the connection", e1);
            }
        }
    }

    /**
     * Returns the first matching row, or null both when none exists and when the lookup fails, so
     * callers cannot tell those two cases apart.
     */
    public static Row getArchiveLoaderRowFromRefID(Long ref_id, Long loadType) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ArchiveLoader", "REF_ID"), ref_id, 0);
            crit = crit.and(new Criteria(Column.getColumn("ArchiveLoader", "LOAD_TYPE"), loadType, 0));
            DataObject dObj = PersistenceDBUtil.getPersistence().get("ArchiveLoader", crit);
            if (dObj.isEmpty()) {
                return null;
            }
            return dObj.getFirstRow("ArchiveLoader");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets STATUS to 1 on rows that match the caller's criteria and whose STATUS matches 0, or 10
     * on an admin server. This is a single bulk update with no rows read.
     */
    private static void loadingStateUpdate(SelectQuery archiveSql) throws DataAccessException {
        UpdateQuery updQuery = new UpdateQueryImpl("SysArchivedFiles");
        int unloaded_archive = 0;
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            unloaded_archive = 10;
        }
        updQuery.setCriteria(archiveSql.getCriteria().and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), Integer.valueOf(unloaded_archive), 0)));
        updQuery.setUpdateColumn("STATUS", 1);
        PersistenceDBUtil.getPersistence().update(updQuery);

    }

    /*
    * @param archiveDeleteQuery - the select query whose criteria selects the SysArchivedFiles rows to update.
    * @param statusToBeUpdated - the status to be updated.
     */
    private static void updateStatusBeforeExecuting(SelectQuery archiveDeleteQuery, int statusToBeUpdated) throws DataAccessException {
        // Uses the query's criteria as they stand, so any conditions the caller added must already
        // be set.
        UpdateQuery updateQuery = new UpdateQueryImpl("SysArchivedFiles"); //No I18N
        updateQuery.setCriteria(archiveDeleteQuery.getCriteria());
        updateQuery.setUpdateColumn("STATUS", statusToBeUpdated);
        PersistenceDBUtil.getPersistence().update(updateQuery);

    }

    /**
     * True exactly when an ArchiveLoader row exists for the id and load type. A failed lookup
     * yields false.
     */
    public static boolean loadingStartedOrNot(Long ref_id, Long archiveLoadType) {
        Row row = getArchiveLoaderRowFromRefID(ref_id, archiveLoadType);
        if (row != null) {
            return true;
        }
        return false;
    }

}
