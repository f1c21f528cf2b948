/*
 * Base class for archive storage backends: subclasses supply upload, registration, load and
 * delete, and the static and instance helpers here work on SysArchivedFiles rows. Each status
 * helper branches on whether this is the admin server. The admin server unloads database-loaded
 * data and uses STATUS 10. Other servers unload index data, use STATUS 0 and remove temporary
 * local copies of remote or cloud archives. The integrity helpers compare file presence and
 * checksums with the row, move FILE_STATUS between codes, and fill lists supplied by the caller.
 * Only unload writes to the database itself; the other helpers change rows in memory.
 */
package com.calvodex.ela.server.archive.store.storagehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.webclient.CheckAvailability;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.ELAModule;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AbstractArchiveStorageStoreHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractArchiveStorageStoreHandler.class.getName());

    public abstract boolean uploadFile(String localFile, String remoteLocation, String fileName);

    public abstract void addEntryToDB(Long configHistoryId, Long serverId, Long tableId, Long archiveId, Long fileId, boolean compressed, String tableName, String fileName, DataObject sysArchDO, Date date, Long size, String checkSum, Long type, String checkSumMode);

    public abstract String getTempLocation(String fileName);

    public abstract String getCustomMessage();

    public abstract Long getConfigHistoryId(Long configId);

    public abstract void load(DataObject sysArchDO, Row archivesRow, Boolean loadOnTable, List<String> notFoundArchiveList, List<String> tamperedArchives, List<String> accessDeniedArchives, List<String> failedLoad);

    public abstract void delete(String oldArchive, List<Row> datasets, List<Row> hostIpGeoDetails, List<String> archivesToDelete, Row sysArchView);

    public abstract boolean deleteFile(String fileName, Row archive);

    public static void unload(SelectQuery archiveSqlWithAFIDsCriteria) {            //Unloading of loaded archives is done here
        try {
            // The caller's criteria are ANDed with a STATUS condition on YET_TO_UPLOAD and written
            // back, so the SelectQuery passed in is modified.
            Criteria yetToUploadCriteria = archiveSqlWithAFIDsCriteria.getCriteria()
                    .and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), ArchiveConstants.YET_TO_UPLOAD, 1));
            archiveSqlWithAFIDsCriteria.setCriteria(yetToUploadCriteria);
            DataObject archiveDO = PersistenceDBUtil.getPersistence().get(archiveSqlWithAFIDsCriteria);

            Iterator<Row> archiveItr = archiveDO.getRows("SysArchivedFiles");
            while (archiveItr.hasNext()) {
                Row archiveRow = archiveItr.next();
                Long af_id = (Long) archiveRow.get("AFID");
                Long status = (Long) archiveRow.get("STATUS");
                String tableName = (String) archiveRow.get("TABLE_NAME");
                Long locationType = (Long) archiveRow.get("LOCATION_TYPE");
                String fileName = (String) archiveRow.get("FILE_NAME");

                if (ServerDetailsBean.getInstance().isAdminServer()) {
                    ArchiveLoadExecutor.unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE, tableName);
                    // On the admin server a row with STATUS 0 stays 0, and any other value becomes
                    // 10; for example, a row with STATUS 3 ends as 10.
                    if (status != 0) {
                        archiveRow.set("STATUS", 10);
                    }
                } else {
                    // Copies fetched from remote or cloud locations are deleted before the index
                    // unload; LOCAL archives are read in place and are left alone.
                    if (!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())) {
                        checkAndDeleteLoadedArchives(locationType, fileName);
                    }
                    ArchiveLoadExecutor.unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX, tableName);
                    archiveRow.set("STATUS", 0);
                }
                // Each changed row is marked on the DataObject, and the single update after the
                // loop writes them all; a DataAccessException is only logged.
                archiveDO.updateRow(archiveRow);

            }
            PersistenceDBUtil.getPersistence().update(archiveDO);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception in unloading operation", e);
        }
    }

    /**
     * @param absolutePath the absolutePath of the archive to be deleted
     * @return true if deletion is success else false
     */

    public boolean deleteFile(String absolutePath) {
        // Success is judged only by whether the file is absent afterwards, so a path that never
        // existed returns true and a deletion exception is logged, not thrown.
        File fileToDelete = new File(absolutePath);
        try {
            SecurityFileUtil.deleteFile(fileToDelete);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Archive deletion failed : {0} ", e);
        }
        if (!fileToDelete.exists()) {
            LOGGER.log(Level.INFO, "{0} deleted successfully", fileToDelete);
            return true;
        }
        return false;
    }

    /**
     * Uses the same admin and non-admin split as unload, but sets STATUS without checking it,
     * deletes no temporary copy and does not persist; the caller must update the row.
     */
    protected static void handleLoadArchiveError(Row archiveRow) throws DataAccessException {
        Long af_id = (Long) archiveRow.get("AFID");
        String tableName = (String) archiveRow.get("TABLE_NAME");
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            ArchiveLoadExecutor.unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE, tableName);
            archiveRow.set("STATUS", 10);
        } else {
            ArchiveLoadExecutor.unloadArchiveData(af_id, ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX, tableName);
            archiveRow.set("STATUS", 0);
        }
    }

    public Long getServerId(Long configHistoryId, String location) {
        Long serverId = null;
        String serverName = ELAModule.getServerFromLocation(location);
        // The server name taken from the location is lowercased before the lookup, and null is
        // returned when the status map has no entry for it.
        if (ArchiveConfigurationManager.getArchiveServerStatusMap().containsKey(serverName.toLowerCase())) {
            serverId = (Long) ArchiveConfigurationManager.getArchiveServerStatusMap().get(serverName.toLowerCase());
        }
        return serverId;
    }

    public void checkFileIntegrityStatus(DataObject sysArchDO, Row archiveFile, List<String> notFoundArchiveList, List<String> tamperedFileNameList, List<String> accessDeniedList) {
        try {
            String fileName = (String) archiveFile.get("FILE_NAME");
            String dbCheckSum = (String) archiveFile.get("CHECKSUM");
            String checkSumMode = (String) archiveFile.get("CHECKSUM_MODE");
            Long archived_time = (Long) archiveFile.get("ARCHIVED_TIME");
            Integer file_status = (Integer) archiveFile.get("FILE_STATUS");
            File file = new File(fileName);
            //On a non-admin server, check that the archive's server is reachable
            if (!ServerDetailsBean.getInstance().isAdminServer()) {
                Row serverRow = sysArchDO.getRow("ArchiveConfiguredServers", archiveFile);
                String serverName = (String) serverRow.get("SERVER_NAME");
                // The default server is never pinged; an unreachable other server marks the row 8,
                // adds the path to the access-denied list and skips all file checks.
                if (!serverName.equals(ArchiveUtil.getDefaultServerName())) {
                    if (!CheckAvailability.pingMachine(serverName)) {
                        archiveFile.set("FILE_STATUS", 8);
                        accessDeniedList.add(fileName);
                        return;
                    }
                }
            }
            // Codes 5 and 7 mark files that were missing before: if the file is still missing the
            // method returns without adding it to any list again. A file that has reappeared goes
            // from 5 to 0, or from 7 back to 4.
            if (file_status == 5 || file_status == 7) {
                if (!file.exists()) {
                    return;
                }
                archiveFile.set("FILE_STATUS", 0);
                if (file_status == 7) {
                    archiveFile.set("FILE_STATUS", 4);
                }
            }
            if (file.exists()) {                                                 //verified/tampered case
                // file_status still holds the value read at the start, so a reappeared file that
                // was 5 gets its checksum verified here, while one that was 7 is left as 4.
                if (file_status == 0 || file_status == 5) {
                    // The default checksum means no checksum has been stored yet; the zip tamper
                    // check decides the result, and an untampered file gets a SHA256 checksum
                    // saved.
                    if (dbCheckSum.equals(ArchiveConstants.DEFAULT_CHECKSUM)) {
                        if (ArchiveUtil.isArchiveZipFileTampered(fileName, archived_time)) {
                            archiveFile.set("FILE_STATUS", 4);
                            tamperedFileNameList.add(file.getName());
                        } else {
                            String checkSum = ArchiveUtil.getCheckSum(fileName, "SHA256");
                            archiveFile.set("CHECKSUM", checkSum);
                            archiveFile.set("CHECKSUM_MODE", "SHA256");
                        }
                    } else if (dbCheckSum.equals(ArchiveUtil.getCheckSum(fileName, checkSumMode))) {
                        // A matching MD5 checksum is replaced with a SHA256 one, so later checks
                        // use SHA256.
                        if (checkSumMode.equals("MD5")) {
                            archiveFile.set("CHECKSUM", ArchiveUtil.getCheckSum(fileName, "SHA256"));
                            archiveFile.set("CHECKSUM_MODE", "SHA256");
                        }
                    } else {
                        archiveFile.set("FILE_STATUS", 4);
                        tamperedFileNameList.add(file.getName());
                    }
                }
            } else {
                // A missing file becomes 5, or 7 if it was already marked tampered (4). The
                // not-found list gets the full path, while the tampered list above gets only the
                // base name.
                archiveFile.set("FILE_STATUS", 5);
                if (file_status == 4) {
                    archiveFile.set("FILE_STATUS", 7);
                }
                notFoundArchiveList.add(fileName);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception in Integrity monitoring", exception);
        }
    }

    /**
     * Adds this row's changes to the verified and deleted counts in jsonObject, which must already
     * hold integer values for both keys. Otherwise getInt throws, and the exception is caught and
     * logged after the row has already been changed.
     */
    public void changeStatusOfArchives(DataObject sysArchiveDO, Row row, JSONObject jsonObject) {
        int verifiedcount = 0;
        int deletedcount = 0;
        try {
            String oldArchiveFullPath = (String) row.get("FILE_NAME");
            int fileStatus = (Integer) row.get("FILE_STATUS");
            // Unlike the integrity check, a reappeared file here becomes 0 even if it was 7.
            if (fileStatus == 5 || fileStatus == 7) {
                File fileObj = new File(oldArchiveFullPath);
                if (fileObj.exists()) {
                    LOGGER.log(Level.INFO, "File found - status changed to verified : {0}", oldArchiveFullPath);
                    verifiedcount++;
                    row.set("FILE_STATUS", 0);                      //file found case
                    sysArchiveDO.updateRow(row);
                }
            } else if (fileStatus == 6) {                                        //false Positive case
                LOGGER.log(Level.INFO, "Entry Deleted - False Positive : {0}", oldArchiveFullPath);
                deletedcount++;
                sysArchiveDO.deleteRow(row);
            } else if (fileStatus == 4) {                                        //tampered entry marked as verified
                LOGGER.log(Level.INFO, "Status changed to verified : {0}", oldArchiveFullPath);
                verifiedcount++;
                row.set("FILE_STATUS", 0);
                sysArchiveDO.updateRow(row);
            } else {
                // Any other code, such as 0 or 8, changes only when the file is now missing: it
                // becomes 5 and is counted as deleted.
                File fileObj = new File(oldArchiveFullPath);
                if (!fileObj.exists()) {
                    deletedcount++;
                    row.set("FILE_STATUS", 5);
                    sysArchiveDO.updateRow(row);
                    LOGGER.log(Level.INFO, "File Not Found : {0}", oldArchiveFullPath);
                }
            }
            jsonObject.put("verified", jsonObject.getInt("verified") + verifiedcount);
            jsonObject.put("deleted", jsonObject.getInt("deleted") + deletedcount);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception in updating status", exception);
        }
    }

    public static void checkAndDeleteLoadedArchives(Long locationType, String fileName) {
        File file;
        String location = null;
        try {
            if (locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
                // For remote archives only the part after the last platform separator is kept. For
                // cloud archives backslashes are first turned into forward slashes, so a name like
                // a\b\c.zip becomes c.zip.
                fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                location = System.getProperty("server.dir") + File.separator + "archive" + File.separator + "tempLoadFiles" + File.separator + "loadRemoteArchives";
            } else if (locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
                fileName = fileName.replaceAll("\\\\", "/");
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                location = System.getProperty("server.dir") + File.separator + "archive" + File.separator + "tempLoadFiles" + File.separator + "loadS3Archives";
            }

            // The temporary copy is looked for under server.dir/archive/tempLoadFiles in the
            // folder for its location type, and only an existing file is deleted; an IOException
            // is logged at INFO.
            location = location + File.separator + fileName;
            file = new File(location);
            if (file.exists()) {
                SecurityFileUtil.deleteFile(file);
            }
        } catch (IOException exception) {
            LOGGER.log(Level.INFO, "Unable to delete the file :{0}", location);
        }
    }
}
