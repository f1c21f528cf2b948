/*
 * Keeps archive zip files on a filesystem path and records them as SysArchivedFiles rows.
 * uploadFile copies a finished zip into a device directory, and addEntryToDB builds the matching
 * row in a caller-supplied DataObject. load later reads such a row back, checks that the file
 * exists and is intact, updates the status columns and passes a property table to
 * ArchiveLoadManager. delete and deleteFile remove files and sort their rows into result lists for
 * the caller. The only instance state is the config id given to the constructor.
 */
package com.calvodex.ela.server.archive.store.storagehandler;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.integrity.notifier.ArchiveEmailNotifier;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveLocalStorage extends AbstractArchiveStorageStoreHandler {

    private static final Logger LOGGER = Logger.getLogger(ArchiveLocalStorage.class.getName());

    /**
     * Set once by the constructor; getConfigHistoryId takes its own argument instead of reading
     * this field.
     */
    private Long configID;

    public ArchiveLocalStorage(Long configid) {
        this.configID = configid;
    }
    @Override
    public String getTempLocation(String localLocation) {
        LOGGER.log(Level.INFO, "Zip Stored locally in local location : {0}", localLocation);
        return localLocation;
    }

    @Override
    public String getCustomMessage() {
        return "";
    }

    @Override
    public boolean uploadFile(String sourceFilePath, String deviceSpecificLogsDirectory, String fileName) {
        try {
            Path temp = Files.copy(
                    Paths.get(sourceFilePath),
                    Paths.get(deviceSpecificLogsDirectory + File.separator + fileName));
            if (temp != null) {
                return true;
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while uploading the file", exception);

            return false;
        }
        return false;
    }

    @Override
    public Long getConfigHistoryId(Long configID) {
        return null;
    }

    @Override
    public void addEntryToDB(Long archive_start_time, Long archive_end_time, Long hostId, Long LOCATION_TYPE, Long configId,
                             boolean dataNotFound, String host, String formatType, DataObject archiveDO, Date zipCreatedTime, Long zipStatus,
                             String zipFileName, Long sizeToAdd, String customerlocation) {

        String zipFileNameWithPath = customerlocation + File.separator + zipFileName;
        if (archive_start_time < Long.MAX_VALUE) {
            LOGGER.fine("After create zip: ");
            Row archiveRow = new Row("SysArchivedFiles");

            archiveRow.set("HOST_ID", hostId);
            archiveRow.set("FILE_NAME", zipFileNameWithPath);
            archiveRow.set("START_TIME", archive_start_time);
            archiveRow.set("END_TIME", archive_end_time);
            archiveRow.set("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
            archiveRow.set("LOCATION_TYPE", LOCATION_TYPE);

            Long serverId = getServerId(null,  customerlocation);
            archiveRow.set("SERVER_ID", serverId);

            Long uniqueId = getConfigHistoryId(configId);
            archiveRow.set("CONFIG_HISTORY_ID", uniqueId);

            // When no events existed for the range, the row is marked FILE_STATUS 6 with size 0
            // and ARCHIVED_TIME set to the start time; load returns early for status 6, so such
            // rows are never loaded.
            if (dataNotFound) {
                //for missing event files
                archiveRow.set("ARCHIVED_TIME", new Long(archive_start_time));
                archiveRow.set("SIZE", 0L);
                archiveRow.set("FILE_STATUS", 6);

                if (ArchiveUtil.isArchiveNotifierEnabled()) {
                    ArchiveEmailNotifier.notifyMissingArchiveFiles(host,
                                                                   formatType,
                                                                   DateFormatUtil.convertTimeStampToDate(archive_start_time,
                                                                           DateFormatUtil.getDisplayDateformat()),
                                                                   DateFormatUtil.convertTimeStampToDate(archive_end_time,
                                                                           DateFormatUtil.getDisplayDateformat()));
                } else {
                    LOGGER.info("Integrity is disabled for notifying missing archive files");
                }
            } else {
                // zipCreatedTime must be non-null here. The size is read from disk (File.length
                // gives 0 for a missing file), and the SHA256 checksum plus CHECKSUM_MODE let load
                // recompute and compare it later.
                archiveRow.set("ARCHIVED_TIME", zipCreatedTime.getTime());
                archiveRow.set("SIZE",
                               new File(zipFileNameWithPath).length());
                archiveRow.set("CHECKSUM",
                               ArchiveUtil.getCheckSum(zipFileNameWithPath, "SHA256"));
                archiveRow.set("CHECKSUM_MODE", "SHA256");
                archiveRow.set("UNCOMPRESSED_SIZE",
                               sizeToAdd);

                // A zip status of 3 is recorded as FILE_STATUS 4, the same value load sets when a
                // checksum or signature check fails.
                if (zipStatus.intValue() == 3) {
                    archiveRow.set("FILE_STATUS",
                                   4);

                    if (ArchiveUtil.isArchiveNotifierEnabled()) {
                        ArchiveEmailNotifier.notifyTamperedArchiveFile(zipFileName,
                                1);
                    } else {
                        LOGGER.info("Integrity is disabled for notifying tampered "
                                + "archive files");
                    }
                }
            }
            // The table name comes from the current clock in milliseconds, so two rows built in
            // the same millisecond get the same name.
            archiveRow.set("TABLE_NAME",
                           "ArchivedTable_" + System.currentTimeMillis());
            archiveRow.set("TYPE", formatType);
            try {
                // The row is only added to archiveDO; a DataAccessException is logged and not
                // rethrown, so the caller gets no sign that the row was not added.
                archiveDO.addRow(archiveRow);
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception while accessing the data", e);
            }
        } else {
            // The zip may be missing or incomplete; a failed delete is logged and otherwise
            // ignored.
            LOGGER.log(Level.INFO, "create zip failed for: {0}", zipFileNameWithPath);
            try {
                SecurityFileUtil.deleteFile(new File(zipFileNameWithPath));
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "Can't delete the file : {0}", zipFileNameWithPath);
            }
        }
    }

    @Override
    public void load(DataObject fileDataObject,
                     Row oRow,
                     Boolean reBuildIndex,
                     List<String> tamperedFileList,
                     List<String> fileNotFoundList,
                     List<String> accessDeniedFileList,
                     List<String> connectivityFailedFileList) {
        try {
            // The admin server loads archives into the database, other servers into the index;
            // loadTo picks which in-progress check is made below.
            Long loadTo = ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX;
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                    loadTo = ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE;
            }
            String fileName = (String) oRow.get("FILE_NAME");
            String filePath = fileName;
            // relative archive paths are resolved against the server home
            if (fileName.startsWith("archive")) {
                filePath = System.getProperty("server.home") +
                        File.separator + "archive" + File.separator + fileName;
            }
            Long afid = ((Long) oRow.get("AFID"));
            Long hostId = ((Long) oRow.get("HOST_ID"));
            // STATUS must be a Long and FILE_STATUS an Integer, or the casts throw
            // ClassCastException, which the DataAccessException handler below does not catch.
            Long status = ((Long) oRow.get("STATUS")).longValue();
            Integer fileStatus = (Integer) oRow.get("FILE_STATUS");
            Long fileArchivedTime = ((Long) oRow.get("ARCHIVED_TIME"));
            Long archivedStartTime = ((Long) oRow.get("START_TIME"));
            Long archivedEndTime = ((Long) oRow.get("END_TIME"));
            String checksum = (String) oRow.get("CHECKSUM");
            String checksumMode = (String) oRow.get("CHECKSUM_MODE");
            String archiveType = (String) oRow.get("TYPE");
            if (fileStatus.intValue() == 6) {
                return;
            }
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            File archiveFile = new File(filePath);
            // Nothing happens when STATUS is 2, when a load for this AFID and load type has
            // already started, or when STATUS is 0 on the admin server.
            if ((status.longValue() == 2L || ArchiveLoadExecutor.loadingStartedOrNot(afid, loadTo)) || (status.longValue() == 0L && ServerDetailsBean.getInstance().isAdminServer())) {
                return;
            } else if (ArchiveUtil.getArchiveStatus(archivedStartTime, archivedEndTime, fileArchivedTime) == 3
                    && !ServerDetailsBean.getInstance().isAdminServer() && !reBuildIndex) {
                oRow.set("STATUS",
                        0);
                fileDataObject.updateRow(oRow);
                return;
            }
            if (archiveFile.exists()) {
                // A status of 7 becomes 4, but the checks below test the original fileStatus, so
                // such a file is not checked again here.
                if (fileStatus.intValue() == 7) {
                    oRow.set("FILE_STATUS",
                            4);
                }
                // Files at status 0 or 5 are reset to 0 and checked again. Rows with no checksum
                // are checked by verifySignature, where a positive result means tampered; the
                // others get a fresh checksum compared with the stored one. Either failure adds
                // the file to tamperedFileList and sets status 4, but the file is still loaded.
                if ((fileStatus.intValue() == 0) || (fileStatus.intValue() == 5)) {
                    oRow.set("FILE_STATUS", 0);
                    if (checksum == null) {
                        int vFile = ArchiveUtil.verifySignature(archiveFile,
                                                                fileArchivedTime,
                                                                fileStatus.intValue());
                          if (vFile>0) {
                              tamperedFileList.add(archiveFile.getName());
                              oRow.set("FILE_STATUS",
                                       4);
                          }
                    } else {
                        if (!checksum.equals(ArchiveUtil.getCheckSum(filePath, checksumMode))) {
                              tamperedFileList.add(archiveFile.getName());
                              oRow.set("FILE_STATUS",
                                       4);
                        }
                    }
                }
                hashtable.put("REF_ID", afid);
                hashtable.put("HOST_ID", hostId);
                hashtable.put("FILE_NAME", fileName);
                DeviceCategory logSource = DeviceCache.getInstance().getDeviceProperties(hostId).getDeviceCategory();
                // Generic ARCHIVE rows get a format from the host's device category: Windows gives
                // win_archive, AS400 gives ibm_as400, and any other category gives sys_archive.
                // Other types pass through unchanged.
                if ("ARCHIVE".equalsIgnoreCase(archiveType)) {
                    hashtable.put("FORMAT_TYPE", "sys_archive");
                    if(DeviceCategory.WINDOWS.equals(logSource)){
                        hashtable.put("FORMAT_TYPE", "win_archive");
                    } else if (DeviceCategory.AS400.equals(logSource)) {
                        hashtable.put("FORMAT_TYPE", "ibm_as400");
                    }
                } else {
                    hashtable.put("FORMAT_TYPE", archiveType);
                }
                if (ServerDetailsBean.getInstance().isAdminServer()) {
                    hashtable.put("LOAD_TYPE", ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE);
                } else {
                    hashtable.put("LOAD_TYPE", ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX);
                }
                try {
                    ArchiveLoadManager archiveLoadManager = ArchiveLoadManager.get_instance();
                    archiveLoadManager.loadArchive(hashtable, reBuildIndex, archivedStartTime, archivedEndTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    handleLoadArchiveError(oRow);
                }
                fileDataObject.updateRow(oRow);
            } else {
                // A missing file becomes FILE_STATUS 5 unless it was 7, which is kept. STATUS
                // becomes 0, or 10 on the admin server, and the stored name is reported in
                // fileNotFoundList.
                oRow.set("FILE_STATUS", 5);
                if (fileStatus.intValue() == 7) {
                    oRow.set("FILE_STATUS",
                            7);
                }
                oRow.set("STATUS",
                        0);
                if (ServerDetailsBean.getInstance().isAdminServer()) {
                    oRow.set("STATUS",
                            10);
                }
                fileDataObject.updateRow(oRow);

                fileNotFoundList.add(fileName);
            }
        } catch (DataAccessException e) {
           LOGGER.log(Level.SEVERE,"Exception while accessing the data",e);
        }
    }

    @Override
    public void delete(String fileName,
                       List<Row> deletedRowList,
                       List<Row> deleteFailedRowList,
                       List<String> deletedList,
                       Row oRow) {
        // A file that is already gone counts as deleted, so its row goes to deletedRowList. Only
        // an existing file that File.delete fails to remove sends its row to deleteFailedRowList.
        File f = new File(fileName);
        boolean isDeleted = false;
        if(f.exists()){
            isDeleted = (f.exists() ? f.delete() : isDeleted);

            if (!isDeleted) {
                LOGGER.severe("Archive File not Deleted for : " +
                                    fileName);
                deleteFailedRowList.add(oRow);
            } else {
                LOGGER.info("Archive Deleted Successfully : " +
                                  fileName);
                deletedRowList.add(oRow);
                deletedList.add(fileName); 
            }
        }else{
            LOGGER.info("Archive Deleted Successfully : " +
                              fileName);
            deletedRowList.add(oRow);
            deletedList.add(fileName);
        }

    }
    
    @Override
    public boolean deleteFile(String filePath,Row sysArchivedRow) {
        // A path that does not exist as given is treated as relative to server.home before it is
        // passed to the inherited single-argument deleteFile.
        File file = new File(filePath);
        if(!file.exists())
        {
            filePath=System.getProperty("server.home") + File.separator + (filePath);
        }
        return deleteFile(filePath);
    }

}
