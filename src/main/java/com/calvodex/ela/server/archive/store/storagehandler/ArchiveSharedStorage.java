/*
 * Stores archive zip files on a shared network path and copies them back to be loaded. When
 * archiving, addEntryToDB takes a zip built in a local temporary folder and records its SHA256
 * checksum and size. It then copies the zip to the shared directory through uploadFile and adds a
 * SysArchivedFiles row to the caller's DataObject, with status values that show whether the upload
 * succeeded. When loading, load first checks that the recorded server answers a ping and, if
 * needed, re-registers the network share from stored credentials through addNetworkShareOnLoading.
 * It then copies the file into a local load folder with loadFromSharedPath, verifies it by
 * checksum or signature, and passes it to the archive load manager, saving status changes through
 * updateRow on the supplied DataObject.
 */
package com.calvodex.ela.server.archive.store.storagehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.CheckAvailability;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveSharedStorageConfigHandler;
import com.calvodex.ela.server.archive.integrity.notifier.ArchiveEmailNotifier;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ArchiveSharedStorage extends AbstractArchiveStorageStoreHandler {

    private static final Logger LOGGER = Logger.getLogger(ArchiveSharedStorage.class.getName());
    /**
     * Configuration id passed in by the factory.
     */
    private Long configID;

    public ArchiveSharedStorage(Long configID) {
        this.configID = configID;
    }

    @Override
    public String getTempLocation(String archiveZipDirectory) {
        // The path is fixed under the server.dir system property and does not depend on
        // archiveZipDirectory, which is only logged; with server.dir=/srv it gives
        // /srv/archive/archiveZipFiles/tempRemoteLocation.
        String location = System.getProperty("server.dir") + File.separator + "archive" + File.separator + "archiveZipFiles" + File.separator + "tempRemoteLocation";
        LOGGER.log(Level.INFO, "Zip Stored locally in TempRemoteLocation : {0} Yet to be uploaded to {1} location", new Object[]{location, archiveZipDirectory});
        return location;
    }

    @Override
    public String getCustomMessage() {
        // Localized upload-failure text for the remote location; addEntryToDB passes the same
        // bundle key to the upload-failure notification.
        return ProductBundle.getInstance().getString("ela.settings.archive.email.uploadfailed.remote");
    }

    @Override
    public boolean uploadFile(String source, String destination, String fileName) {
        try {
            // Files.copy without copy options never overwrites: an existing target throws
            // FileAlreadyExistsException, which is counted as a successful upload below.
            Path temp = Files.copy(Paths.get(source),
                    Paths.get(destination + File.separator + fileName));
            if (temp != null) {
                return true;
            } else {
                return false;
            }
        } catch (FileAlreadyExistsException fileAlreadyExistsException) {
            return true;
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    public Long getConfigHistoryId(Long configID) {
        Long id = null;
        try {
            // Returns the ID of the first SharedStorageArchiveConfigurationHistory row that the
            // lookup gives for configID, or null when there is none or the lookup fails.
            DataObject dataObject = ArchiveUtil.getActiveStatus("SharedStorageArchiveConfigurationHistory", configID, true);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("SharedStorageArchiveConfigurationHistory");
                id = (Long) row.get("ID");
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while accessing the data", exception);
        }
        return id;
    }

    @Override
    public void addEntryToDB(Long zipStartTime, Long zipEndTime, Long hostId, Long locationType, Long configId, boolean dummyEntryForMissingFile, String hostName, String formatName, DataObject sysArchiveDO, Date timeOfZip, Long status, String zipFileName, Long uncompressedSize, String archiveZipDirectory) {
        boolean isUploaded = false;
        String localAbsolutePath = null;
        String checkSum = null;
        Long size = 0L;
        // Dummy entries for missing files skip the checksum, size and upload, so isUploaded stays
        // false and size stays 0.
        if (!dummyEntryForMissingFile) {
            localAbsolutePath = this.getTempLocation(archiveZipDirectory) + File.separator + zipFileName;
            // The checksum and size are read from the local temp copy before the upload, so they
            // describe the bytes that are sent.
            checkSum = ArchiveUtil.getCheckSum(localAbsolutePath, "SHA256");
            size = new File(localAbsolutePath).length();
            LOGGER.log(Level.INFO, "Uploading to Shared location {0} initiated for the file {1}", new Object[]{archiveZipDirectory, localAbsolutePath});
            isUploaded = uploadFile(localAbsolutePath, archiveZipDirectory, zipFileName);
        }
        String zipAbsoluteFileName = archiveZipDirectory + File.separator + zipFileName;
        // A zipStartTime of Long.MAX_VALUE takes the failure branch, which writes no row and tries
        // to remove the local file instead.
        if (zipStartTime < Long.MAX_VALUE) {
            LOGGER.fine("After create zip: ");
            Row archiveRow = new Row("SysArchivedFiles");
            archiveRow.set("HOST_ID", hostId);
            archiveRow.set("FILE_NAME", zipAbsoluteFileName);
            archiveRow.set("START_TIME", zipStartTime);
            archiveRow.set("END_TIME", zipEndTime);
            // A successful upload gives STATUS ARCHIVE_UNLOADED with FILE_STATUS 0; otherwise
            // STATUS YET_TO_UPLOAD with FILE_STATUS 5. Later branches may overwrite FILE_STATUS.
            if (isUploaded) {
                archiveRow.set("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
                archiveRow.set("FILE_STATUS", 0);
                LOGGER.log(Level.INFO, "Uploading to Shared location {0} successfully completed for the file {1}", new Object[]{archiveZipDirectory, localAbsolutePath});
            } else {
                archiveRow.set("STATUS", ArchiveConstants.YET_TO_UPLOAD);
                archiveRow.set("FILE_STATUS", 5);
            }
            archiveRow.set("LOCATION_TYPE", locationType);

            // The server id is resolved by the inherited getServerId from the target directory,
            // with null as its first argument.
            Long serverId = getServerId(null, archiveZipDirectory);
            archiveRow.set("SERVER_ID", serverId);
            Long uniqueId = this.getConfigHistoryId(configId);
            archiveRow.set("CONFIG_HISTORY_ID", uniqueId);

            // A dummy row uses the start time as its archived time, has size 0 and is forced to
            // FILE_STATUS 6, which load later treats as a row to skip.
            if (dummyEntryForMissingFile) {
                archiveRow.set("ARCHIVED_TIME", new Long(zipStartTime));
                archiveRow.set("SIZE", 0L);
                archiveRow.set("FILE_STATUS", 6);
                if (ArchiveUtil.isArchiveNotifierEnabled()) {
                    ArchiveEmailNotifier.notifyMissingArchiveFiles(hostName, formatName, DateFormatUtil.convertTimeStampToDate(zipStartTime, DateFormatUtil.getDisplayDateformat()), DateFormatUtil.convertTimeStampToDate(zipEndTime, DateFormatUtil.getDisplayDateformat()));
                } else {
                    LOGGER.info("Integrity is disabled for notifying missing archive files");
                }
            } else {
                archiveRow.set("ARCHIVED_TIME", timeOfZip.getTime());
                archiveRow.set("SIZE", size);

                archiveRow.set("CHECKSUM", checkSum);
                archiveRow.set("CHECKSUM_MODE", "SHA256");
                archiveRow.set("UNCOMPRESSED_SIZE", uncompressedSize);
                // Status 3 overrides the FILE_STATUS set above with 4 and raises a tampered-file
                // notification when notifications are enabled.
                if (status.intValue() == 3) {
                    archiveRow.set("FILE_STATUS", 4);
                    if (ArchiveUtil.isArchiveNotifierEnabled()) {
                        ArchiveEmailNotifier.notifyTamperedArchiveFile(zipFileName, 1);
                    } else {
                        LOGGER.info("Integrity is disabled for notifying tampered archive files");
                    }
                }
            }
            // The table name gets a suffix from the current time in milliseconds, so rows added in
            // different milliseconds get different names.
            archiveRow.set("TABLE_NAME", ("ArchivedTable_" + System.currentTimeMillis()));
            archiveRow.set("TYPE", formatName);
            // The local temp copy is deleted only after a successful upload, so a failed upload
            // leaves the zip in the temp location.
            if (isUploaded) {
                deleteFile(localAbsolutePath);
            } else {
                if (ArchiveUtil.isArchiveNotifierEnabled()) {
                    ArchiveEmailNotifier.notifyFailureZipUploads(zipAbsoluteFileName, archiveZipDirectory, ProductBundle.getInstance().getString("ela.settings.archive.email.uploadfailed.remote"));
                } else {
                    LOGGER.info("Integrity is disabled for notifying failure uploads");
                }
            }
            try {
                // The row is only added to the supplied DataObject; this method does not commit
                // it.
                sysArchiveDO.addRow(archiveRow);
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception while accessing the data", e);
            }
        } else {
            LOGGER.log(Level.INFO, "create zip failed for: {0}", zipAbsoluteFileName);
            try {
                SecurityFileUtil.deleteFile(new File(localAbsolutePath));
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "Can't delete the file : {0}", localAbsolutePath);
            }
        }
    }

    /**
     * Builds the local folder that shared archives are copied into for loading, and creates it if
     * it is missing. If creation fails, the failure is only logged and the absolute path is still
     * returned.
     */
    private String getLoadLocation() {
        String location = null;
        try {
            boolean ioException = false;
            location = System.getProperty("server.dir") + File.separator + "archive" + File.separator
                    + "tempLoadFiles" + File.separator + "loadRemoteArchives";
            File file = new File(location);
            location = file.getAbsolutePath();
            if (!file.exists()) {
                LOGGER.log(Level.INFO, "Making archive directory: {0}", location);
                if (!(file.mkdirs())) {
                    LOGGER.log(Level.INFO, "Can't create archive directory: {0}", location);
                    ioException = true;
                    throw new IOException();
                }
            }
        } catch (IOException exception) {
            LOGGER.log(Level.INFO, "Exception while creating directory:", exception);
        }
        return location;
    }

    /**
     * Copies the file named in the row's FILE_NAME to destination/fileName. A target that already
     * exists counts as loaded. A missing source sets FILE_STATUS 5 and goes to notFoundList. Any
     * other failure sets FILE_STATUS 8, goes to accessDeniedList and may send a notification. The
     * row is changed in memory only; load saves it.
     */
    private boolean loadFromSharedPath(Row archiveRow, String destination, String fileName, List<String> notFoundList, List<String> accessDeniedList) {
        try{
            String source = (String) archiveRow.get("FILE_NAME");
            Path temp = Files.copy(Paths.get(source),
                    Paths.get(destination + File.separator + fileName));
            if (temp != null) {
                return true;
            } else {
                return false;
            }
        } catch (FileAlreadyExistsException fileAlreadyExistsException) {
            return true;
        } catch (NoSuchFileException noSuchFileException) {
            archiveRow.set("FILE_STATUS", 5);
            notFoundList.add(fileName);
            noSuchFileException.printStackTrace();
            return false;
        } catch (Exception exception) {
            archiveRow.set("FILE_STATUS", 8);
            accessDeniedList.add(fileName);
            if (ArchiveUtil.isArchiveNotifierEnabled()) {
                ArchiveEmailNotifier.notifyAccessDeniedArchiveFiles(fileName);
            } else {
                LOGGER.info("Integrity is disabled for notifying not found archive files");
            }
            LOGGER.log(Level.SEVERE, "Exception occured in loading shared file", exception);
            return false;
        }
    }

    /**
     * Re-registers the network share that holds an archived file, using the credentials linked to
     * the row's configuration history, when the share is not already present.
     */
    public void addNetworkShareOnLoading(Row sysArchivedRow) {
        try {
            Long configHistoryId = (Long) sysArchivedRow.get("CONFIG_HISTORY_ID");
            String fileName = (String) sysArchivedRow.get("FILE_NAME");
            // The share name is FILE_NAME up to its last separator, so dir/sub/a.zip gives
            // dir/sub. A name with no separator makes substring(0, -1) throw, and the outer catch
            // logs it.
            String shareName = fileName.substring(0, fileName.lastIndexOf(File.separator)).trim();
            boolean isSharePresent = CommonUtil.isNetworkPathPresent(shareName);

            if (!isSharePresent) {
                // The query joins each history row to its credential row on ADS_CREDENTIAL_ID =
                // CREDENTIAL_ID and keeps only the history row whose ID matches the archived row.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SharedStorageArchiveConfigurationHistory"));
                selectQuery.addSelectColumn(new Column("SharedStorageArchiveConfigurationHistory", "*"));
                selectQuery.addSelectColumn(new Column("ADSDomainAuthCredentials", "*"));

                selectQuery.addJoin(new Join("SharedStorageArchiveConfigurationHistory", "ADSDomainAuthCredentials",
                new String[]{"ADS_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));

                Criteria criteria = new Criteria(new Column("SharedStorageArchiveConfigurationHistory","ID"), configHistoryId, 0);
                selectQuery.setCriteria(criteria);
                DataObject dataObject = DataAccess.get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Row sharedRow = dataObject.getFirstRow("SharedStorageArchiveConfigurationHistory");
                    Row domainCredRow=dataObject.getFirstRow("ADSDomainAuthCredentials",sharedRow);
                    Long adsAuthCredentialId = (Long) domainCredRow.get("AUTH_CREDENTIAL_ID");
                    // Builds the share's connection details from the share name and stored auth
                    // credential id, then registers them; a status code of 0 is logged as added.
                    JSONObject jsonObject = ArchiveSharedStorageConfigHandler.getNetworkShareCredentials(shareName,adsAuthCredentialId);
                    BaseStatusCode credential_status = CommonUtil.addSharedPath(jsonObject);
                    if (credential_status == BaseStatusCode.getBaseStatusCode(0)) {
                        LOGGER.log(Level.INFO, "{0} Added network share to perform load", shareName);
                    } else {
                        LOGGER.log(Level.INFO, "Couldn't add network share {0} to perform load", shareName);
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "{0} Share already present in NetworkShare but failed to load", shareName);
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while accessing the data", exception);
        }
    }

    @Override
    public void load(DataObject archiveDO, Row archiveRow, Boolean isRebuildIndex, List<String> tamperedFilesList, List<String> notFoundFilesList, List<String> accessDeniedList,List<String> connectivityFailedList) {

        try{
        // The index load type is the default; an admin server loads into the database instead.
        Long archiveLoadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX;
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            archiveLoadType = ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE;
        }
        String filename = (String) archiveRow.get("FILE_NAME");
        // The local file keeps only the part after the last separator; with no separator,
        // lastIndexOf gives -1, so the whole name is kept.
        String tempFileName = filename.substring(filename.lastIndexOf(File.separator) + 1);
        String temploadLocation = getLoadLocation();
        String filePath = new File(temploadLocation + File.separator + tempFileName).getAbsolutePath();
        Long serverId = (Long) archiveRow.get("SERVER_ID");
        String serverName = (String) ArchiveUtil.getDOForTableWithRespectToID("ArchiveConfiguredServers", "SERVER_ID", serverId).getFirstRow("ArchiveConfiguredServers").get("SERVER_NAME");
        // If the recorded server cannot be pinged, the row is marked FILE_STATUS 8 and STATUS 0,
        // saved and reported as access denied before any copy is tried.
        if (!CheckAvailability.pingMachine(serverName)) {
            archiveRow.set("FILE_STATUS", 8);
            archiveRow.set("STATUS", 0);
            archiveDO.updateRow(archiveRow);
            accessDeniedList.add(filename);
            return;
        }
        Long af_id = (Long) archiveRow.get("AFID");
        Long hostid = (Long) archiveRow.get("HOST_ID");
        Long status = ((Long) archiveRow.get("STATUS")).longValue();
        // fileStatus keeps the value read here. Later checks use this original value even after
        // the row is changed; for example, 8 is reset to 0 on the row but stays 8 in the variable.
        Integer fileStatus = (Integer) archiveRow.get("FILE_STATUS");
        Long archived_time = (Long) archiveRow.get("ARCHIVED_TIME");
        Long startTime = (Long) archiveRow.get("START_TIME");
        Long endTime = (Long) archiveRow.get("END_TIME");
        String checkSum = (String) archiveRow.get("CHECKSUM");
        String checkSumMode = (String) archiveRow.get("CHECKSUM_MODE");
        String archiveType = (String) archiveRow.get("TYPE");
        Long configHistoryId = (Long) archiveRow.get("CONFIG_HISTORY_ID");

        if (fileStatus == 8) {
            archiveRow.set("FILE_STATUS", 0);
        }

        // FILE_STATUS 6 marks a dummy row for a missing file written by addEntryToDB, so there is
        // nothing to copy.
        if (fileStatus == 6) {
            return;
        }

        // Skips rows with status 2, rows whose load for this AFID and load type has already
        // started, and status-0 rows on an admin server.
        if (status == 2 || ArchiveLoadExecutor.loadingStartedOrNot(af_id, archiveLoadType) || (status == 0 && ServerDetailsBean.getInstance().isAdminServer())) {
            return;
        }

        // When the archive status check gives 3 on a non-admin server and the call is not
        // rebuilding the index, the row is only set to STATUS 0 and saved.
        if ((ArchiveUtil.getArchiveStatus(startTime, endTime, archived_time) == 3) && !ServerDetailsBean.getInstance().isAdminServer()&&!isRebuildIndex) {
            archiveRow.set("STATUS", 0);
            archiveDO.updateRow(archiveRow);
            return;
        }

        // Only rows with a configuration history have stored credentials that can be used to
        // restore the share before copying.
        if(configHistoryId!=null){
            addNetworkShareOnLoading(archiveRow);
        }

        LOGGER.log(Level.INFO, "Downloading from sharedlocation started for the file {0} ", filename);
        boolean isLoaded = loadFromSharedPath(archiveRow, temploadLocation, tempFileName, notFoundFilesList, accessDeniedList);

        if (isLoaded) {
            LOGGER.log(Level.INFO, "Downloading from sharedlocation successfully completed for the file {0} ", filename);
            Hashtable hash = new Hashtable();
            File file = new File(filePath);
            if (file.exists()) {
                // FILE_STATUS 7 becomes 4 without any checksum or signature check.
                if (fileStatus == 7) {
                    archiveRow.set("FILE_STATUS", 4);
                }
                // Rows in state 0 or 5 are verified. Without a stored checksum, a positive
                // verifySignature result marks the file tampered. With one, the checksum is
                // recomputed on the local copy using the stored mode and compared.
                if (fileStatus == 0 || fileStatus == 5) {
                    archiveRow.set("FILE_STATUS", 0);
                    if (checkSum == null) {
                        int signStatus = ArchiveUtil.verifySignature(file, archived_time, fileStatus);
                        if (signStatus > 0) {
                            tamperedFilesList.add(file.getName());
                            archiveRow.set("FILE_STATUS", 4);
                        }
                    } else {
                        if (!(checkSum.equals(ArchiveUtil.getCheckSum(filePath, checkSumMode)))) {
                            tamperedFilesList.add(file.getName());
                            archiveRow.set("FILE_STATUS", 4);
                        }
                    }
                }
                // The load request points at the local copy, not the shared path, and uses the
                // row's AFID as REF_ID.
                hash.put("REF_ID", af_id);
                hash.put("HOST_ID", hostid);
                hash.put("FILE_NAME", filePath);
                DeviceCategory logSource = DeviceCache.getInstance().getDeviceProperties(hostid).getDeviceCategory();
                // Type ARCHIVE maps to a format by device category: Windows gives win_archive,
                // AS400 gives ibm_as400, anything else gives sys_archive. Other types are passed
                // through unchanged.
                if ("ARCHIVE".equalsIgnoreCase(archiveType)) {
                    hash.put("FORMAT_TYPE", "sys_archive");
                    if (DeviceCategory.WINDOWS.equals(logSource)) {
                        hash.put("FORMAT_TYPE", "win_archive");
                    } else if (DeviceCategory.AS400.equals(logSource)) {
                        hash.put("FORMAT_TYPE", "ibm_as400");
                    }
                } else {
                    hash.put("FORMAT_TYPE", archiveType);
                }
                if (ServerDetailsBean.getInstance().isAdminServer()) {
                    hash.put("LOAD_TYPE", ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE);
                } else {
                    hash.put("LOAD_TYPE", ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX);
                }
                // A load failure is logged and handled through the inherited
                // handleLoadArchiveError, and the row is still saved afterwards.
                try {
                    ArchiveLoadManager.get_instance().loadArchive(hash, isRebuildIndex, startTime, endTime);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while accessing the data", e);
                    handleLoadArchiveError(archiveRow);
                }
                archiveDO.updateRow(archiveRow);
            } else{
                // The copy was reported as successful but the local file is missing. FILE_STATUS
                // becomes 5, or stays 7 if it was 7, and STATUS becomes 0, or 10 on an admin
                // server.
                archiveRow.set("FILE_STATUS", 5);
				if (fileStatus == 7) {
					archiveRow.set("FILE_STATUS", 7);
				}
                archiveRow.set("STATUS", 0);
                if (ServerDetailsBean.getInstance().isAdminServer()) {
                    archiveRow.set("STATUS", 10);
                }
                archiveDO.updateRow(archiveRow);
                notFoundFilesList.add(filename);
            }
        } else {
            LOGGER.log(Level.INFO, "loadTempArchives Failed FileName: {0}", filename);
            // The copy failed; the FILE_STATUS set by loadFromSharedPath is saved together with
            // STATUS 0.
            archiveRow.set("STATUS", 0);
            archiveDO.updateRow(archiveRow);
            // Tries again to register the share so that a later load can reach it.
            if(configHistoryId!=null){
                addNetworkShareOnLoading(archiveRow);
            }
        }
    }catch(Exception exception){
        // Any exception ends the load with only a log entry, so row changes made after the last
        // updateRow are not saved.
        LOGGER.log(Level.SEVERE, "Exception while accessing the data", exception);
    }
}

    @Override
    public void delete(String filePath, List<Row> deleteRowList, List<Row> deleteFailedRowList, List<String> deletedFileList, Row archiveRow) {
        // A file that is already gone counts as deleted and is added to both success lists. Only
        // an existing file whose delete fails goes to deleteFailedRowList.
        File deleteFile = new File(filePath);
        if (deleteFile.exists()) {
            if (deleteFile.exists() && deleteFile.delete()) {
                LOGGER.info("Archive Deleted Successfully : " + filePath);
                deleteRowList.add(archiveRow);
                deletedFileList.add(filePath);
            } else {
                LOGGER.severe("Archive File not Deleted for : " + filePath);
                deleteFailedRowList.add(archiveRow);

            }
        } else {
            LOGGER.info("Archive Deleted Successfully : " + filePath);
            deleteRowList.add(archiveRow);
            deletedFileList.add(filePath);
        }
    }

    @Override
    public boolean deleteFile(String filePath, Row sysArchivedRow) {
        File file = new File(filePath);
        // A path that does not exist as given is treated as relative to the server.home system
        // property before the inherited single-argument deleteFile is called.
        if (!file.exists()) {
            filePath = System.getProperty("server.home") + File.separator + filePath;
        }
        return deleteFile(filePath);
    }
}
