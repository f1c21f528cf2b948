/*
 * Shared static helpers for archiving and restoring full backups, chosen per module by comparing
 * moduleId with the AzureAD ordinal, or by an isAzure flag that picks the table names. On the
 * Elasticsearch side, createSnapshot registers an fs repository at the folder given by
 * repositoryLocation and snapshots one index under a snapshot of the same name. zipSnapshot then
 * packs that folder into a zip, and deleteSnapshotFiles drops the snapshots and empties the
 * folder; restoreEsSnapshot brings an index back from the same repository. On the database side,
 * updateArchiveInfo records archives and restores, deleteLiveBackup drops a backup's indices and
 * clears its Live bit, and getArchiveRetention supplies the month limit that
 * checkBackupDateForDeIndex compares backup start times against.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the archiving of directory and Azure AD full backups shares: snapshots of a backup's
 * indices into a snapshot repository of Elasticsearch, the zips made of them, and the records of
 * the backups (RMPFullBackupInfo / AzureFullbackupInfo, STATUS a set of FullbackupStatus bits) and
 * of their archives (RMPBackupArchiveInfo).
 */
public abstract class BackupArchive {

    protected static final Logger logger = LogWriter.backup;

    /** Held by every archive and archive restore, so that they never overlap. */
    protected static final Object ARCHIVE_LOCK = new Object();

    private static final String ARCHIVE_TABLE = "RMPBackupArchiveInfo";
    /**
     * Counts every attempt, the first included, so a first call with attempt 0 makes at most three
     * tries.
     */
    private static final int SNAPSHOT_RETRIES = 3;

    /**
     * Every query keyed on FULLBACKUP_ID goes through this choice, so the Azure and directory
     * records stay apart.
     */
    private static String fullBackupTable(boolean isAzure) {
        return isAzure ? "AzureFullbackupInfo" : "RMPFullBackupInfo";
    }

    /**
     * The operation rows hold START_TIME keyed by OPERATION_ID, which getStartTime reads to date a
     * backup.
     */
    private static String operationTable(boolean isAzure) {
        return isAzure ? "AzureOperations" : "RMPOperationInfo";
    }

    private static RestClient lowLevel(RestHighLevelClient client) {
        return ESUtil.getLowLevelClient(client);
    }

    private static Response perform(RestHighLevelClient client, String method, String endpoint, Map<String, String> params, String body) throws Exception {
        // A null body sends no entity, as the GET and DELETE calls need, and params go out as URL
        // query parameters; the low-level client throws ResponseException for error status codes.
        return lowLevel(client).performRequest(method, endpoint, params, body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON));
    }

    /**
     * The folder of a snapshot repository: RMPArchiveRepository is the local archive folder, a
     * shared repository (RMPArchiveRepository&lt;id&gt;) is SHARED_PATH_FOR_ARCHIVE_SNAPSHOT.
     */
    private static String repositoryLocation(String repository) {
        // Only the exact name RMPArchiveRepository maps to the local folder; every other name,
        // whatever its suffix, maps to the one shared path.
        return "RMPArchiveRepository".equals(repository) ? new File(RmpPaths.ES_ARCHIVE_DIR).getAbsolutePath()
                : GeneralUtil.getSystemParamsValue("SHARED_PATH_FOR_ARCHIVE_SNAPSHOT");
    }

    private static void registerRepository(RestHighLevelClient client, String repository) throws Exception {
        String location = repositoryLocation(repository);
        // The folder is created before registering, so the fs repository has somewhere to write.
        new File(location).mkdirs();
        JSONObject body = new JSONObject().put("type", "fs").put("settings", new JSONObject().put("location", location).put("compress", true));
        // Registering an existing repository again is accepted by Elasticsearch, so this runs
        // before every snapshot and restore without checking first.
        perform(client, "PUT", "/_snapshot/" + repository, new HashMap<String, String>(), body.toString());
    }

    /**
     * Snapshots the index, named as the index, into the repository (registered first when needed)
     * and waits for it; attempts again up to three times.
     */
    protected static boolean createSnapshot(RestHighLevelClient client, String index, String repository, int attempt) {
        try {
            registerRepository(client, repository);
            Map<String, String> params = new HashMap<String, String>();
            // With wait_for_completion the reply arrives only when the snapshot ends and carries
            // its final state under "snapshot".
            params.put("wait_for_completion", "true");
            Response response = perform(client, "PUT", "/_snapshot/" + repository + "/" + index, params,
                    new JSONObject().put("indices", index).put("include_global_state", false).toString());
            JSONObject snapshot = new JSONObject(EntityUtils.toString(response.getEntity())).optJSONObject("snapshot");
            // Only state SUCCESS counts; PARTIAL, FAILED or a reply without a snapshot object
            // falls through to another attempt.
            if (snapshot != null && "SUCCESS".equals(snapshot.optString("state"))) {
                return true;
            }
            logger.info("Snapshot of " + index + " ended as " + (snapshot == null ? "unknown" : snapshot.optString("state")));
        } catch (Exception e) {
            logger.severe("Snapshot of " + index + " failed: " + e.getMessage());
        }
        // Each retry runs at once, with no delay, and registers the repository again. Trace:
        // attempt 0 fails, 1 < 3 so attempt 1 runs; it fails, 2 < 3 so attempt 2 runs; it fails, 3
        // < 3 is false and the result is false.
        return attempt + 1 < SNAPSHOT_RETRIES && createSnapshot(client, index, repository, attempt + 1);
    }

    /**
     * Restores the snapshot named as the index from the repository and waits for it.
     */
    protected static boolean restoreEsSnapshot(RestHighLevelClient client, String repository, String index) {
        try {
            registerRepository(client, repository);
            Map<String, String> params = new HashMap<String, String>();
            params.put("wait_for_completion", "true");
            // The snapshot is looked up by the index's name, as createSnapshot named it, and only
            // that index is restored. Elasticsearch refuses to restore over an open index of the
            // same name, which ends in the catch and returns false.
            Response response = perform(client, "POST", "/_snapshot/" + repository + "/" + index + "/_restore", params,
                    new JSONObject().put("indices", index).put("include_global_state", false).toString());
            JSONObject snapshot = new JSONObject(EntityUtils.toString(response.getEntity())).optJSONObject("snapshot");
            // optInt defaults to 1, so a reply without a failed count is taken as a failure; only
            // an explicit 0 failed shards is success.
            return snapshot != null && snapshot.optJSONObject("shards") != null && snapshot.getJSONObject("shards").optInt("failed", 1) == 0;
        } catch (Exception e) {
            logger.severe("Restore of snapshot " + index + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Zips the snapshot files of the folder (the zips in it aside) as zipName into destination.
     */
    protected static void zipSnapshot(String zipName, String sourceFolder, String destinationFolder) throws Exception {
        File source = new File(sourceFolder);
        File zip = new File(destinationFolder, zipName);
        // An existing zip is removed first, since zip4j would otherwise add the entries into the
        // old archive.
        if (zip.exists() && !zip.delete()) {
            throw new Exception("File " + zip + " could not be replaced");
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            File[] files = source.listFiles();
            // A missing or unreadable source gives a null listing, and then no entries are added.
            for (int i = 0; files != null && i < files.length; i++) {
                // Zips at the top of the folder are left out, so earlier archives, or this one
                // when destination and source are the same folder, are not packed into it; zips
                // inside subfolders still go in through addFolder.
                if (files[i].getName().endsWith(".zip")) {
                    continue;
                }
                if (files[i].isDirectory()) {
                    zipFile.addFolder(files[i]);
                } else {
                    zipFile.addFile(files[i]);
                }
            }
        }
    }

    /**
     * Removes the snapshots of the folder's repositories from Elasticsearch and empties the
     * folder (removing it with deleteFolder). True when done.
     */
    protected static boolean deleteSnapshotFiles(File folder, boolean deleteFolder, long id) {
        try {
            RestHighLevelClient client = ESUtil.getRestHighLevelClientUsingTimeout(300, false);
            // The candidates are the local repository and the shared one, whose name ends with the
            // SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT value.
            for (String repository : new String[] {"RMPArchiveRepository", "RMPArchiveRepository" + GeneralUtil.getSystemParamsValue("SHARED_REPOSITORY_FOR_ARCHIVE_SNAPSHOT")}) {
                String location = repositoryLocation(repository);
                // Only a repository whose location is this very folder has its snapshots removed,
                // so snapshots kept in other folders survive.
                if (location == null || !new File(location).getAbsoluteFile().equals(folder.getAbsoluteFile())) {
                    continue;
                }
                try {
                    // Snapshots are deleted through Elasticsearch before the files go, so the
                    // repository never refers to files already removed.
                    JSONObject snapshots = new JSONObject(EntityUtils.toString(perform(client, "GET", "/_snapshot/" + repository + "/_all", new HashMap<String, String>(), null).getEntity()));
                    JSONArray list = snapshots.optJSONArray("snapshots");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        perform(client, "DELETE", "/_snapshot/" + repository + "/" + list.getJSONObject(i).getString("snapshot"), new HashMap<String, String>(), null);
                    }
                } catch (ResponseException e) {
                    // A repository that is not registered, or another error status, is logged and
                    // skipped, and the folder is still emptied.
                    logger.info("No snapshots of " + repository + " to delete: " + e.getResponse().getStatusLine());
                }
            }
            if (folder.isDirectory()) {
                // cleanDirectory removes the contents, and deleteDirectory also removes the folder
                // itself; a path that is not a directory is left alone and still counts as done.
                FileUtils.cleanDirectory(folder);
                if (deleteFolder) {
                    FileUtils.deleteDirectory(folder);
                }
            }
            return true;
        } catch (Exception e) {
            logger.severe("Snapshot files of " + id + " not deleted: " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * The stored size, in bytes, of the indices named by the endpoint ("a,b,c/_stats"); 0 when
     * they cannot be read.
     */
    protected static long getEsIndexSize(String endPoint) {
        try {
            // ignore_unavailable makes missing indices drop out of the total instead of failing
            // the request.
            JSONObject stats = ESIndexer.toJSON(ESIndexer.perform("GET", "/" + endPoint + "?ignore_unavailable=true", null));
            // Primaries only, so replica copies are not counted; a missing key in the reply ends
            // in the catch and gives 0.
            return stats.getJSONObject("_all").getJSONObject("primaries").getJSONObject("store").getLong("size_in_bytes");
        } catch (Exception e) {
            logger.info("Size of " + endPoint + " not read: " + e.getMessage());
            return 0;
        }
    }

    protected static int getBackupLiveStatus(long fullBackupId, boolean isAzure) {
        try {
            String table = fullBackupTable(isAzure);
            DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            // STATUS is a bit set of FullbackupStatus ids; a missing row, a null STATUS or a
            // failed read all give 0, which callers cannot tell from an empty status.
            if (!dataObject.isEmpty() && dataObject.getFirstRow(table).get("STATUS") != null) {
                return ((Number) dataObject.getFirstRow(table).get("STATUS")).intValue();
            }
        } catch (Exception e) {
            logger.severe("Status of backup " + fullBackupId + " not read: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Records an archive (operationType BackupArchive) or an archive restore (IndexArchive) of a
     * full backup; a backupStatus other than 0 becomes the backup's STATUS.
     */
    protected static void updateArchiveInfo(int moduleId, long domainId, Long fullBackupId, String archiveName, int operationType, int backupStatus,
            int archiveStatus, long archivedSize, long liveSize) {
        boolean isAzure = moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal();
        try {
            // A backupStatus of 0 leaves STATUS untouched, so this method can never write 0 to it.
            if (backupStatus != 0) {
                UpdateQuery query = new UpdateQueryImpl(fullBackupTable(isAzure));
                query.setCriteria(new Criteria(Column.getColumn(fullBackupTable(isAzure), "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
                query.setUpdateColumn("STATUS", backupStatus);
                // This update is committed on its own before the archive row is read, so a failure
                // after it leaves the new STATUS in place.
                CommonUtil.getPersistence().update(query);
            }
            // At most one archive row is used per module and full backup; getFirstRow takes the
            // first when there are more.
            Criteria criteria = new Criteria(Column.getColumn(ARCHIVE_TABLE, "MODULE_ID"), moduleId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(ARCHIVE_TABLE, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(ARCHIVE_TABLE, criteria);
            // An archive fills every field and stamps ARCHIVED_TIME now, inserting the row when
            // none exists and overwriting it otherwise.
            if (operationType == OperationType.BackupArchive.ordinal()) {
                Row row = dataObject.isEmpty() ? new Row(ARCHIVE_TABLE) : dataObject.getFirstRow(ARCHIVE_TABLE);
                row.set("MODULE_ID", moduleId);
                row.set("DOMAIN_ID", domainId);
                row.set("FULLBACKUP_ID", fullBackupId);
                row.set("ARCHIVE_NAME", archiveName);
                row.set("STATUS", archiveStatus);
                row.set("ARCHIVED_SIZE", archivedSize);
                row.set("LIVE_SIZE", liveSize);
                row.set("ARCHIVED_TIME", new Timestamp(System.currentTimeMillis()));
                if (dataObject.isEmpty()) {
                    DataObject newObject = new WritableDataObject();
                    newObject.addRow(row);
                    CommonUtil.getPersistence().add(newObject);
                } else {
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                }
            } else if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(ARCHIVE_TABLE);
                row.set("LAST_RESTORE_STATUS", archiveStatus);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so the caller's flow goes on whether or not the
            // record was written.
            logger.severe("Archive of backup " + fullBackupId + " not recorded: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * {liveRetention, archiveRetention} in months, of SystemParams ARCHIVE_RETENTION_&lt;module&gt;;
     * 6 and 60 when not set.
     */
    protected static JSONObject getArchiveRetention(int moduleId) {
        String stored = GeneralUtil.getSystemParamsValue("ARCHIVE_RETENTION_" + moduleId);
        // The defaults come first and stored keys overwrite them, with unknown keys added too.
        // Example: stored {"liveRetention":3} gives {liveRetention: 3, archiveRetention: 60}.
        JSONObject retention = new JSONObject().put("liveRetention", 6).put("archiveRetention", 60);
        if (stored != null) {
            // Malformed stored text throws a JSONException, which is not caught here.
            JSONObject values = new JSONObject(stored);
            for (String key : values.keySet()) {
                retention.put(key, values.get(key));
            }
        }
        return retention;
    }

    private static String[] indices(long domainId, long fullBackupId, int moduleId) {
        // The index names end in _domainId_fullBackupId: two for Azure AD and three for a
        // directory, so domain 5, backup 12 gives rangedattr_5_12, versioninfo_5_12 and
        // gplinkattr_5_12.
        return moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal()
                ? new String[] {"azurerelationsbackupdata_" + domainId + "_" + fullBackupId, "azureobjbackupdata_" + domainId + "_" + fullBackupId}
                : new String[] {"rangedattr_" + domainId + "_" + fullBackupId, "versioninfo_" + domainId + "_" + fullBackupId, "gplinkattr_" + domainId + "_" + fullBackupId};
    }

    /**
     * Deletes the backup's indices and clears its Live bit.
     */
    protected static void deleteLiveBackup(long domainId, long fullBackupId, int moduleId) {
        boolean isAzure = moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal();
        for (String index : indices(domainId, fullBackupId, moduleId)) {
            // The indices are deleted before STATUS changes, so the record shows Live until the
            // data is already gone.
            ESIndexer.deleteIndex(index);
        }
        // Only the Live bit is cleared and the other bits are kept; when the read fails it returns
        // 0, so STATUS is then written as 0.
        int status = getBackupLiveStatus(fullBackupId, isAzure) & ~ArchiveConstants.FullbackupStatus.Live.getId();
        try {
            UpdateQuery query = new UpdateQueryImpl(fullBackupTable(isAzure));
            query.setCriteria(new Criteria(Column.getColumn(fullBackupTable(isAzure), "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            query.setUpdateColumn("STATUS", status);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            logger.severe("Status of backup " + fullBackupId + " not updated: " + e.getMessage());
        }
    }

    /**
     * Deletes the rows of an archived backup: its archive, the full backup and its operation.
     */
    protected static void deleteDBRows(long domainId, long archiveId, long fullBackupId, int moduleId) {
        boolean isAzure = moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal();
        try {
            // The three deletes run in order, each on its own, and an exception skips the ones
            // after it.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ARCHIVE_TABLE, "ARCHIVE_ID"), archiveId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(fullBackupTable(isAzure), "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(operationTable(isAzure), "OPERATION_ID"), fullBackupId, QueryConstants.EQUAL));
        } catch (Exception e) {
            logger.severe("Rows of backup " + fullBackupId + " of " + domainId + " not deleted: " + e.getMessage());
        }
    }

    private static Date getStartTime(long operationId, boolean isAzure) throws Exception {
        String table = operationTable(isAzure);
        DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
        Object start = dataObject.isEmpty() ? null : dataObject.getFirstRow(table).get("START_TIME");
        // START_TIME is taken either as a Date, a Timestamp included, or as epoch milliseconds;
        // any other type, or no operation row, gives null.
        return start instanceof Date ? (Date) start : start instanceof Number ? new Date(((Number) start).longValue()) : null;
    }

    /**
     * The period the full backup covers: {FROM_BACKUP_DATE: its start, TO_BACKUP_DATE: the start of
     * the next full backup of the same domain, or "-"}.
     */
    protected static JSONObject getBackupDate(long fullBackupId, boolean isAzure) {
        // Both dates default to "-", and a failure part way through returns whatever was already
        // filled in.
        JSONObject dates = new JSONObject().put("FROM_BACKUP_DATE", "-").put("TO_BACKUP_DATE", "-");
        try {
            String table = fullBackupTable(isAzure);
            DataObject backup = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            if (backup.isEmpty()) {
                return dates;
            }
            Row row = backup.getFirstRow(table);
            Date from = getStartTime(((Number) row.get("OPERATION_ID")).longValue(), isAzure);
            dates.put("FROM_BACKUP_DATE", from == null ? "-" : from.toString());
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "*"));
            // The next full backup is the one of the same domain with the smallest larger
            // FULLBACKUP_ID. Example: with backups 10, 14 and 20, backup 14 runs from the start of
            // 14 to the start of 20, and backup 20 ends at "-".
            query.setCriteria(new Criteria(Column.getColumn(table, "DOMAIN_ID"), row.get("DOMAIN_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "FULLBACKUP_ID"), fullBackupId, QueryConstants.GREATER_THAN)));
            query.addSortColumn(new SortColumn(Column.getColumn(table, "FULLBACKUP_ID"), true));
            Iterator<?> next = CommonUtil.getPersistence().get(query).getRows(table);
            if (next.hasNext()) {
                Date to = getStartTime(((Number) ((Row) next.next()).get("OPERATION_ID")).longValue(), isAzure);
                // Dates are written with Date.toString, not in a fixed display format.
                dates.put("TO_BACKUP_DATE", to == null ? "-" : to.toString());
            }
        } catch (Exception e) {
            logger.severe("Dates of backup " + fullBackupId + " not read: " + e.getMessage());
        }
        return dates;
    }

    /**
     * True when the full backup started before the live retention period, so that its indices
     * are due to be removed.
     */
    protected static boolean checkBackupDateForDeIndex(long fullBackupId, boolean isAzure) {
        try {
            String table = fullBackupTable(isAzure);
            DataObject backup = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
            if (backup.isEmpty()) {
                return false;
            }
            Date start = getStartTime(((Number) backup.getFirstRow(table).get("OPERATION_ID")).longValue(), isAzure);
            Calendar limit = Calendar.getInstance();
            // The limit is now minus liveRetention months. With the default of 6, a backup that
            // started seven months ago falls before the limit and gives true, while one from five
            // months ago gives false.
            limit.add(Calendar.MONTH, -getArchiveRetention(isAzure ? ArchiveConstants.ArchiveModule.AzureAD.ordinal() : ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal()).getInt("liveRetention"));
            // An unknown start time gives false, so a backup that cannot be dated is never taken
            // as due.
            return start != null && start.before(limit.getTime());
        } catch (Exception e) {
            logger.severe("Retention of backup " + fullBackupId + " not checked: " + e.getMessage());
            return false;
        }
    }

    /**
     * The number of successful archives of the module.
     */
    protected static int getTotRecords(boolean isAzure) {
        try {
            int module = isAzure ? ArchiveConstants.ArchiveModule.AzureAD.ordinal() : ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal();
            // Only archive rows of this module whose STATUS is Success are counted.
            int count = CommonUtil.getPersistence().get(ARCHIVE_TABLE, new Criteria(Column.getColumn(ARCHIVE_TABLE, "MODULE_ID"), module, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(ARCHIVE_TABLE, "STATUS"), ArchiveConstants.Status.Success.ordinal(), QueryConstants.EQUAL))).size(ARCHIVE_TABLE);
            // The count is held at 0 or above, as it is on a failed read.
            return Math.max(count, 0);
        } catch (Exception e) {
            logger.severe("Archives not counted: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Audits an archive operation of a domain (or, with isAzure, a tenant).
     */
    protected static void addArchiveAuditDetails(String initiator, boolean isAzure, int activityId, long domainId, String status, JSONObject params) {
        if (isAzure) {
            // For Azure, domainId is a tenant id, and the status becomes 1 only for the exact text
            // "Success", otherwise 0.
            String tenantName = TenantConfigUtil.getAllO365TenantName(domainId);
            RMPAuditHandler.fillAzureAuditObject(RMPAuditHandler.RMP_BACKUP, initiator, tenantName, activityId, "Success".equals(status) ? 1 : 0, params, null);
        } else {
            // For a directory, the status text is passed as given, with the domain name looked up
            // by its id.
            RMPAuditHandler.prepareSettingsAuditObject(initiator, activityId, RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"), status, params);
        }
    }
}
