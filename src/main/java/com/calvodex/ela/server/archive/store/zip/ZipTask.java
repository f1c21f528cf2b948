/*
 * Compresses archived flat log files into zip archives and records each archive in the database
 * for archive search. run chooses one of four modes from the flags set by the constructor used:
 * converting old per-host folders, zipping a deleted host's folders, zipping only the hosts and
 * formats in the buffer map, or zipping every host in the configured device set. On the per-format
 * path, ArchiveFlatFiles rows are read in file-name order, consecutive existing files with the
 * same status are packed into one zip each, and rows whose files are gone get entries of their
 * own. createZip deletes the source files it packs and stores the uncompressed size in instance
 * state, which the DB insert that follows reads.
 */
package com.calvodex.ela.server.archive.store.zip;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.TimeStampingAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.config.ContainerHelper;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.integrity.notifier.ArchiveEmailNotifier;
import com.calvodex.ela.server.archive.store.buffer.ArchiveBuffer;
import com.calvodex.ela.server.archive.store.file.ArchiveFile;
import com.calvodex.ela.server.archive.store.storagehandler.AbstractArchiveStorageStoreHandler;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveStorageStoreHandlerFactory;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.security.constants.SecurityConstants;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Task used to compress the archive files on timely intervals and adds the compressed files 
 * to the DB for archive search 
 */
public class ZipTask implements Runnable 
{
	private static final Logger LOGGER = Logger.getLogger(ZipTask.class.getName());
    private String archiveDirectory; // hold the archive source directory
    private String archiveZipDirectory; //hold the archive zip directory
    private Long locationType; //hold the location type
    private Long configId; //hold the config id;
    private boolean ioException = false; // To handle directory creation exception
    /**
     * Keyed first by the host's archive directory name and then by format name; the buffer found
     * there names the live file that getFileMap must leave alone. It is stored by reference and
     * stays null when the delete-handling or old-files constructor is used.
     */
    private Map<String, Map<String, ArchiveBuffer>> archiveBufferMap = null;
    private boolean isTimeStampingEnabled; // Flag to notify whether time stamping is enabled or not
    
    /**
     * Formats the time of zip into the zip file name, for example host h1 and format file name sys
     * give h1_sys_ followed by the formatted time and ".gz".
     */
    private SimpleDateFormat zipDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /**
     * Parses the start time from the leading characters of a flat file name;
     * SimpleDateFormat.parse reads from the start of the string and ignores trailing text, so
     * names must begin with this pattern. This instance is static and shared by every ZipTask.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    
    /**
     * Buffer size in bytes for each read when copying a flat file into the zip stream.
     */
    private final int dataSize = 8192;
    
    /**
     * Mode flags checked by run in the order zipOldFiles, isDeleteHandling, zipOnlyMap; when all
     * three are false, run takes the device-set path.
     */
    private boolean isDeleteHandling = false;
    private boolean zipOnlyMap = false;
    private boolean zipOldFiles = false;
    
    /**
     * Identify the deleted host in delete-handling mode; zipDeletedHostLogs does nothing when the
     * id is null.
     */
    private Long deletedHostID = null;
    private String deleteHostName = null;
    /**
     * Holds the byte total summed by the most recent createZip call on this task, and
     * createAndAddZipToDB passes it on to addEntryToDB.
     */
    private Long uncompressedSize = 0l;
    
    /**
     * Used by zipConfigDevices as the host-id list in its query, so it must be non-null whenever
     * run reaches that path.
     */
    private Set<Long> deviceIDsToZip;
    private boolean isDefaultConfig;

    ContainerHelper containerHelper = ContainerHelper.getInstance();
    
    /** (Old way) Constructor that creates the zip task using archive directory [zipOnlyMap]
     * @param archiveDirectory Archive source directory
     * @param archiveZipDirectory Archive zip directory
     * @param hostArchiveMap Buffer map that holds the list of buffer that are to be zipped
     * @param zipOnlyMap Flag used to zip only map files
     * @param isTimeStampingEnabled Flag that tells whether time stamping is enabled or not
     */
    public ZipTask(String archiveDirectory, String archiveZipDirectory, Map<String, Map<String, ArchiveBuffer>> hostArchiveMap, boolean zipOnlyMap, boolean isTimeStampingEnabled,Long configId , Long locationType)
    {        
        this.archiveDirectory = archiveDirectory;
        this.archiveZipDirectory = archiveZipDirectory;
        // The map is kept as given, so buffers added to or removed from it by other code are seen
        // when the task runs.
        this.archiveBufferMap = hostArchiveMap;
        this.zipOnlyMap = zipOnlyMap;
        this.isTimeStampingEnabled = isTimeStampingEnabled;
        this.configId = configId;
        this.locationType = locationType;
    }
    
    /**  (Old way) Constructor that creates the zip task using archive directory [deleteHandling]
     * @param archiveDirectory Archive source directory
     * @param archiveZipDirectory Archive zip directory
     * @param hostID Holds the host id of the deleted host
     * @param hostName Holds the host name of the deleted host
     * @param deleteHandling Flag holds whether it is a delete case or not
     * @param isTimeStampingEnabled Flag that tells whether time stamping is enabled or not
     */
    public ZipTask(String archiveDirectory, String archiveZipDirectory, Long hostID , String hostName, boolean deleteHandling, boolean isTimeStampingEnabled,Long configId , Long locationType)
    {
        this.archiveDirectory = archiveDirectory;
        this.archiveZipDirectory = archiveZipDirectory;
        this.deletedHostID = hostID ;
        this.deleteHostName = hostName ;
        this.isDeleteHandling = deleteHandling;
        this.isTimeStampingEnabled = isTimeStampingEnabled;
        this.configId = configId;
        this.locationType = locationType;
    }
    
    /** Constructor for Zip Old archive Files. Called from creating the new table structure for zip files.
     * @param archiveDirectory Archive source directory
     * @param archiveZipDirectory Archive zip directory
     * @param zipOldFiles Flag that indicates whether old flat files needs to be zipped or not
     * @param isTimeStampingEnabled Flag that tells whether time stamping is enabled or not
     */
    public ZipTask(String archiveDirectory, String archiveZipDirectory, boolean zipOldFiles,boolean isTimeStampingEnabled,Long configId , Long locationType)
    {
        this.archiveDirectory = archiveDirectory;
        this.archiveZipDirectory = archiveZipDirectory;
        this.zipOldFiles = zipOldFiles;
        this.isTimeStampingEnabled = isTimeStampingEnabled;
        this.configId = configId;
        this.locationType = locationType;
    }

    /** (New way) Constructor that creates the zip task using archive directory
     * @param archiveDirectory Archive source directory
     * @param archiveZipDirectory Archive zip directory
     * @param deviceIDs Set of deviceIDs to be zipped
     * @param hostArchiveMap Buffer map that holds the list of buffer that are to be zipped
     * @param isTimeStampingEnabled Flag that tells whether time stamping is enabled or not
     */
    public ZipTask(String archiveDirectory, String archiveZipDirectory, Set<Long> deviceIDs, Map<String, Map<String, ArchiveBuffer>> hostArchiveMap, boolean isTimeStampingEnabled, boolean isDefaultConfig ,Long configId , Long locationType)
    {        
        // This constructor leaves every mode flag false, so run goes to zipConfigDevices.
        this.archiveDirectory = archiveDirectory;
        this.archiveZipDirectory = archiveZipDirectory;
        this.deviceIDsToZip = deviceIDs;
        this.archiveBufferMap = hostArchiveMap;
        this.isTimeStampingEnabled = isTimeStampingEnabled;
        this.isDefaultConfig = isDefaultConfig;
        this.configId = configId;
        this.locationType = locationType;
    }


    @Override
    public void run() 
    {
        try {
        	LOGGER.info("Starting ZipTask");
        	// The order of these checks decides precedence if more than one flag is true.
        	if(zipOldFiles)
        	{
        	    zipOldArchives();
        	}
        	else if(isDeleteHandling) { // zip for individual host
        	    zipDeletedHostLogs();
			} else if(zipOnlyMap) {
			    zipOnlyBufferMapLogs();
			} else { //zip for all  
			    zipConfigDevices();
			}
            LOGGER.info("Completed ZipTask");
		} catch (Exception e) {
			// Every exception from the chosen mode is logged at INFO level and swallowed, so a
			// failed run ends without reaching the completion log.
			LOGGER.log(Level.INFO, "Exception while creating zip",e);
		}
    }


    /**
     * Zips every format of each host in deviceIDsToZip, with one DataObject per host so that the
     * SysArchivedFiles rows of one host are added in their own persistence call.
     */
    private void zipConfigDevices()
    {
        try
        {
            // Hosts are joined with HostGroupMapping and restricted by criteria to the ids in
            // deviceIDsToZip.
            SelectQuery hostQuery = new SelectQueryImpl(Table.getTable("Hosts"));
		    hostQuery.addJoin(new Join("Hosts","HostGroupMapping",new String[] {"HOST_ID"}, new String[] {"HOSTID"}, 2));
		    hostQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
		    hostQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
            Criteria deviceCriteria = new Criteria(Column.getColumn("Hosts","HOST_ID"),this.deviceIDsToZip.toArray(),8);
            hostQuery.setCriteria(deviceCriteria);
            DataObject hostDO = PersistenceDBUtil.getPersistence().get(hostQuery);
			
            LOGGER.log(Level.FINE, "HOSTDO in ZipTask: {0}", hostDO);

            Iterator hostIterator = hostDO.getRows("Hosts");
            while (hostIterator.hasNext()) {
                // A fresh DataObject per host means a failure in a later host does not roll back
                // rows already added for earlier hosts.
                DataObject sysArchiveDO = PersistenceDBUtil.getPersistence().constructDataObject();
                Row hostRow = (Row) hostIterator.next();
                Long hostID = (Long) hostRow.get("HOST_ID");
                // The directory name derived from the host id is also the first key of
                // archiveBufferMap, so both lookups below use it.
                String hostName = ArchiveUtil.hostNameForArchiveDir(hostID);
                Set<String> formatNameList = ArchiveFormatsManager.getInstance().getFormatNameSet(hostID);
                // A host with no formats still reaches the add call below with an empty
                // DataObject.
                if (formatNameList != null) {
                    for (String formatName : formatNameList) {
                        ArchiveBuffer archBuff = null;
                        // archBuff stays null when the host or format has no live buffer, and
                        // createAndAddZipToDB then marks the current archive file closed before
                        // zipping.
                        if (archiveBufferMap.containsKey(hostName) && archiveBufferMap.get(hostName).containsKey(formatName)) {
                            archBuff = (ArchiveBuffer) archiveBufferMap.get(hostName).get(formatName);
                        }
                        createAndAddZipToDB(hostName, hostID, formatName, archBuff, sysArchiveDO);
                    }
                }
                PersistenceDBUtil.getPersistence().add(sysArchiveDO);
            }
        } 
        catch (DataAccessException dae) {
            // A DataAccessException stops the remaining hosts; rows added for earlier hosts stay
            // in the database.
            dae.printStackTrace();
        }

    }

    
    /** Function to handle delete host case
     * @throws IOException Exception if there is while creating the zip. 
     * @throws BaseStatusCode 
     */
    private void zipDeletedHostLogs() throws IOException, BaseStatusCode
    {
	   
        if (deletedHostID != null) // deletedHostID is not null
        {
            // The loop iterates its own copy of the format set, independent of any change
            // deleteFromArchiveFilesRepo makes to the manager's set during the loop.
            Set<String> hostFormats = ArchiveFormatsManager.getInstance().getFormatNameSet(deletedHostID);
            Set<String> formatNameList = hostFormats != null ? new HashSet<String>(hostFormats) : null;
            AbstractArchiveStorageStoreHandler handler =
            ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(this.locationType,this.configId);
            if (formatNameList != null) {
                for (String formatName : formatNameList) {
                    // Folder layout is archiveDirectory / host name / format file name, the same
                    // layout createAndAddZipToDB uses.
                    String archDir = this.archiveDirectory + File.separator + deleteHostName + File.separator + ArchiveFormatsManager.getInstance().getFileName(formatName);
                    // getFileList throws when the path fails the blacklist check, deletes empty
                    // files, and returns an empty list when the folder is missing.
                    List<File> files = getFileList(new File(archDir));
                    if (!files.isEmpty()) {
                        // The deleted-host flag inserts "_Deleted_" into the name, giving
                        // host_format_Deleted_ followed by the time and ".gz".
                        String zipFileName = getZipFileName(this.deleteHostName, formatName, new Date(),true);
                        // No processed list is passed because this path prunes no ArchiveFlatFiles
                        // rows, and the zip is written into the handler's temp location; no
                        // SysArchivedFiles row is added here.
                        this.createZip(zipFileName, formatName, files, null,handler.getTempLocation(this.archiveZipDirectory));

                        try {
                            // The format folder is removed only after the zip was built from it; a
                            // failure here is printed and the loop moves on.
                            FileHandler.deleteFiles(SecurityFileUtil.getFile(archDir,null,SecurityConstants.BLACKLISTED_PATHS));   // removes the directory   // deleting the uncompressed folders
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        LOGGER.log(Level.INFO, "Files not found for the device {0} / {1}", new Object[]{this.deleteHostName, formatName});
                    }
                    // Runs for each format of the deleted host, whether or not it had files to
                    // zip.
                    ArchiveFormatsManager.getInstance().deleteFromArchiveFilesRepo(deletedHostID, formatName); 
                }
                try {
                    // After all formats, the whole host folder is removed; an error is logged and
                    // not rethrown.
                    FileHandler.deleteFiles(new File(this.archiveDirectory + File.separator + this.deleteHostName));
                }
                catch(Exception e) {
                    LOGGER.log(Level.INFO, "Exception while zipping deleted host logs : {0} ", e.toString());
                }
            }
        }
    }
    
    /** Zip the logs of the hosts and formats present in the buffer map
     */
    private void zipOnlyBufferMapLogs()
    {
        try
        {
            // One DataObject gathers the rows for every host and format in the buffer map and is
            // saved in a single update call.
            DataObject sysArchiveDO = PersistenceDBUtil.getPersistence().constructDataObject();
            // traverse the archive buffers 
            for(String hostName : archiveBufferMap.keySet())
            {
                for (String formatName : archiveBufferMap.get(hostName).keySet()) {
                    ArchiveBuffer archBuff = (ArchiveBuffer) archiveBufferMap.get(hostName).get(formatName);
                    // The host id comes from the buffer itself, since this path never queries the
                    // Hosts table.
                    createAndAddZipToDB(hostName, archBuff.getHostID(), formatName, archBuff, sysArchiveDO);
                }
            }
            PersistenceDBUtil.getPersistence().update(sysArchiveDO);
        }
        catch (DataAccessException dae)
        {
            dae.printStackTrace();
        }
    }
    
    /**
     * @param hostName Host name for which the zip is to be created
     * @param hostId   Host Id for which the zip is to be created
     * @param formatName  Format Name  for which the zip is to be created
     * @param archBuff  Archive Buffer object currently in format and host
     * @param sysArchiveDO  DO where it is to be added
     */
    private void createAndAddZipToDB(String hostName,Long hostId, String formatName, ArchiveBuffer archBuff, DataObject sysArchiveDO) 
    {
        // Folder layout is archiveDirectory / host name / format file name.
        File archiveDir = new File(archiveDirectory + File.separator + hostName +File.separator + ArchiveFormatsManager.getInstance().getFileName(formatName));    
        LOGGER.log(Level.INFO, "Zipping for host {0} / {1}", new Object[]{hostName, formatName});
        // A missing folder returns before the current-file status is touched or any DB row is
        // written.
        if(!archiveDir.exists())
        {
            LOGGER.log(Level.INFO, "Folder {0} for host {1} / {2}  doesnt exist. Returning", new Object[]{archiveDir.getAbsolutePath(), hostName, formatName});
            return;
        }
        if(archBuff==null) // If there is no live log let the current archive file as closed
        {
            LOGGER.log(Level.INFO, "updating current archive file status to closed because of no live logs in the session for {0} / {1}", new Object[]{hostName, formatName});
            ArchiveUtil.updateCurrentArchiveToClosed(hostId, formatName);
        }
        // Even with a live buffer the zip path runs; getFileMap then skips the buffer's current
        // file so it is not zipped.
        tamperCheckZipCreation(hostName, hostId, formatName, sysArchiveDO, archiveDir, archBuff);
    }


    /**
     * Function to check whether ArchiveFlatFiles Table is missing entry for any archive file.
     * @param hostName Host name for which the zip is to be created
     * @param hostId   Host Id for which the zip is to be created
     * @param formatName  Format Name  for which the zip is to be created
     * @param sysArchiveDO  DO where it is to be added
     * @param archiveDir  Archive Directory 
     * @param archBuff  Arch buff object
     */
    private void tamperCheckZipCreation(String hostName, Long hostId, String formatName, DataObject sysArchiveDO, File archiveDir, ArchiveBuffer archBuff) {
        // Handle status update and reset here
        ArchiveUtil.updateFileStatusBeforeZipping(hostId,  formatName);
        
        // Set when a DB row points at a file that is gone; at the end it decides whether files in
        // the folder that have no row are zipped or deleted.
        boolean zipRemainingFilesInFolder = false;
        // Collects FILE_NAME values and absolute paths whose ArchiveFlatFiles rows are deleted at
        // the end; createZip and getFileMap also add to it.
        Set<String>  processedFlatFileList = new HashSet<>();

        try {
            // Get the Archive Flat File records from DB 
            Column sortCol = Column.getColumn("ArchiveFlatFiles", "FILE_NAME");
            SortColumn sortColumn = new SortColumn(sortCol, true);
            
            // Rows come back sorted by FILE_NAME ascending; since names begin with the start time
            // pattern, this puts files in time order, which the status grouping below relies on.
            DataObject listOfFilesDO = ArchiveUtil.getArchiveFlatFilesDO(hostId, formatName, 1, 1, sortColumn);

            LOGGER.log(Level.INFO, "Table size before zipping : {0}", listOfFilesDO.size("ArchiveFlatFiles"));
            
            Iterator<Row> filesIT = listOfFilesDO.getRows("ArchiveFlatFiles");
            // get file list in folder for tracking the untracked files - to delete or zip with archive files missing flag ( if we have at least one entry for that  host/format)
            Map<String, File> files = getFileMap(archiveDir, archBuff, processedFlatFileList);
            
            // Running group state: tempStatus 0 means no group has begun, and start and end times
            // of 0 mean unset.
            long tempStatus = 0;
            Long startTime = 0l, endTime = 0l;
            List<File> tempFilesList = new ArrayList<>();  
            // Iterate through and zip the files with the same status & timestamps(min and max)
            while (filesIT.hasNext()) 
            {
                Row flatFileRow = filesIT.next();
                // STATUS is read as an Integer and widened so it can be compared with the Long
                // constants.
                Long fileStatus = Long.valueOf((Integer)flatFileRow.get("STATUS"));
                Long tempStartTime = (Long)flatFileRow.get("MIN_RECORD_TIME");
                Long tempEndTime = (Long)flatFileRow.get("MAX_RECORD_TIME");
                String flatFileName = (String) flatFileRow.get("FILE_NAME");
                // FILE_NAME is used directly as a path; the removal below matches it against the
                // folder map by absolute path.
                File flatFileObj = new File(flatFileName); 
                LOGGER.log(Level.INFO, "ZipTask processing the file : {0}  afid : {1} Size : {2} bytes", new Object[]{flatFileName, flatFileRow.get("AFFID"), flatFileObj.length()});
                
                if (!flatFileObj.exists()) // if flat file entry present on DB and file is missing
                {
                  if (flatFileRow.get("CHECKSUM") != ArchiveConstants.DEFAULT_CHECKSUM)
                  {
                      LOGGER.log(Level.INFO, "Archive missing entry found for file : {0} {1} {2} {3}", new Object[]{flatFileName, flatFileRow.get("MIN_RECORD_TIME"), flatFileRow.get("MAX_RECORD_TIME"),flatFileRow.get("CHECKSUM") });
                      // The row is marked processed so it is deleted even though no file is zipped
                      // for it.
                      processedFlatFileList.add(flatFileName);
                      // then update the zip file entry as Archive files missing
                      fileStatus = ArchiveConstants.ARCHIVE_FILES_MISSING;
                      Path flatFilePath = Paths.get(flatFileName);
                      // The start time is taken from the file name, for rows that recorded no
                      // record times.
                      Long dummyStartTime = getStartTimeForFile(flatFilePath.getFileName().toString());
                      if (tempStartTime != 0 ) { // if the timestamp is present on the flat file
                            // Passing null files with a non-null start time makes the overload
                            // write a deleted-file entry without building a zip.
                            createAndAddZipToDB(hostName, hostId, formatName, sysArchiveDO, null, fileStatus, tempStartTime, tempEndTime,null);
                      } else { // else if timestamp is 0 on the flat file
                    	 // we create a dummy start time and end time based on the file Name on the flat file name
                         createAndAddZipToDB(hostName, hostId, formatName, sysArchiveDO, null, fileStatus, dummyStartTime, dummyStartTime,null);
                      }
                      // tempStatus now holds the missing status with an empty file list, which the
                      // check below treats as a reset, so the next existing file starts its own
                      // group.
                      tempStatus = fileStatus;
                      zipRemainingFilesInFolder = true; // set as true as this entry was present in DB which means he zip file was created 
                  }
                } 
                else {
                    
                    // Empty files are deleted and their rows removed without being zipped.
                    if (flatFileObj.length() == 0) { // handle empty files if present 
                        SecurityFileUtil.deleteFile(flatFileObj,Container.getWhitelistedPaths());
                        processedFlatFileList.add(flatFileObj.getAbsolutePath());
                        continue;
                    }
                    
                    // Starts a group on the first file, or after a missing-file row that left no
                    // files pending.
                    if (tempStatus == 0 || ( tempStatus == ArchiveConstants.ARCHIVE_FILES_MISSING  && tempFilesList.isEmpty() )) { //checking to add the Archive Files missing when previous entry is there but missing
                        tempStatus = fileStatus;
                    } 

					// Example: rows A, B, C with statuses 1, 1, 2 put A and B in one zip when C
					// arrives, and C goes into the zip made after the loop.
					if( tempStatus != fileStatus) //Check if previous and current file entries are same status
                    {
                        // create zip file here
                        createAndAddZipToDB(hostName, hostId, formatName, sysArchiveDO, tempFilesList, tempStatus, startTime, endTime, processedFlatFileList);
                        // initialize everything
                        startTime = 0L;
                        endTime = 0L;
                        tempStatus = fileStatus;
                        tempFilesList = new ArrayList<File>();
                    }
                    // Add the current file to the list and update start and end time
                    tempFilesList.add(flatFileObj);
                    // Removing the path marks the file as tracked, so the clean-up after the loop
                    // does not touch it.
                    files.remove(flatFileObj.getAbsolutePath()); // removing from the traversed entry
                    // Widens the group's time span; see updateStartTime and updateEndTime for how
                    // zero is handled.
                    startTime = updateStartTime(startTime, tempStartTime);
                    endTime = updateEndTime(endTime, tempEndTime);
                    
                }
            }
            // Handle the last entry files
            if (!tempFilesList.isEmpty()) { 
                // The last group never meets a status change inside the loop, so it is flushed
                // here.
                createAndAddZipToDB(hostName, hostId, formatName, sysArchiveDO, tempFilesList, tempStatus, startTime, endTime,processedFlatFileList);
            }
            //create a Archive Files missing Entry with all remaining files
            if (!files.isEmpty()) // after processing all the above missing entry files this will handle the untracked files if any
            {
                // Files without a row are zipped only if a missing-file row was seen; status 0 and
                // times of 0 make the overload take the end time from modification times and the
                // start time from file names.
                if(zipRemainingFilesInFolder) {
                    List<File> filesList = new ArrayList<>(files.values());
                    LOGGER.log(Level.INFO, "Number of un-tracked flat files: {0}",filesList.size());
                    createAndAddZipToDB(hostName, hostId, formatName, sysArchiveDO, filesList, 0L, 0L, 0L, processedFlatFileList); // Zipping only when at least one or more entry for that host/format is missing entry
                } else {
                    // this is to handle any older folders which is not there in flat files            
                    for (File fileToDelete : files.values()) {
                        try {
                            // Otherwise such files are deleted without zipping, and they are not
                            // added to processedFlatFileList because they have no row.
                            Files.delete(fileToDelete.toPath());
                        }catch(Exception e) {
                            LOGGER.log(Level.INFO, "Cant delete file: {0}, due to: {1}", new Object[] {fileToDelete.getAbsolutePath(), e.getMessage()});
                        }
                    }
                }
            }
            
            LOGGER.log(Level.INFO, "Files to be deleted after zipping : {0}" , processedFlatFileList);
            // Removing the processed files from the DO
            listOfFilesDO.deleteRows("ArchiveFlatFiles", new Criteria(Column.getColumn("ArchiveFlatFiles", "FILE_NAME"), processedFlatFileList.toArray(new String[0]), 8));
            DataAccess.update(listOfFilesDO);
            LOGGER.log(Level.INFO, "Table size after zipping : {0}", listOfFilesDO.size("ArchiveFlatFiles"));

        } catch (Exception e) {
          // An exception before the update leaves every row for this host and format in the table,
          // even if some files were already zipped and deleted.
          e.printStackTrace();
        }
        
    }
    /**
     * Keeps the minimum, with 0 meaning unset: (0, 500) gives 500, (500, 300) gives 300, (500,
     * 700) keeps 500.
     */
    private Long updateStartTime(Long startTime, Long tempStartTime)
    {
        if(startTime==0 || tempStartTime <= startTime)
        {
            startTime = tempStartTime;
        }
        return startTime;
    }
    /**
     * Keeps the maximum, with 0 meaning unset: (0, 500) gives 500, (500, 700) gives 700, (700,
     * 500) keeps 700.
     */
    private Long updateEndTime(Long endTime, Long tempEndTime)
    {
        if(endTime==0 || tempEndTime >= endTime)
        {
            endTime = tempEndTime;
        }
        return endTime;    
    }
    
    public boolean isTempFileExists(String zipAbsolutePath)
    {
        File file = new File(zipAbsolutePath);
        if(file.exists())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Retries uploads of zips still marked YET_TO_UPLOAD, in AFID order, by moving each zip's temp
     * copy to the location of the first sorted config that lists its host, and then rewrites the
     * row. Runs before each entry createAndAddZipToDB adds.
     */
    public void retryFailureUploads()
    {
        try
        {
            Criteria criteria  = new Criteria(new Column("SysArchivedFiles", "STATUS"),ArchiveConstants.YET_TO_UPLOAD,0);
            criteria =  criteria.and(new Criteria(new Column("SysArchivedFiles", "FILE_STATUS"),6,1));
            DataObject dataObject = ArchiveUtil.getDOForTableWithSorting("SysArchivedFiles", "AFID", true,criteria);
            if(!dataObject.isEmpty())
            {
                Iterator iterator = dataObject.getRows("SysArchivedFiles");
                while (iterator.hasNext()) 
                {
                    Row row = (Row) iterator.next();
                    Long afId = (Long) row.get("AFID");
                    String fileName = (String) row.get("FILE_NAME");
                    Long hostId = (Long) row.get("HOST_ID");
                    Long locationType = (Long) row.get("LOCATION_TYPE");
                    Long activeLocationType = null;
                    String activeLocation = null;
                    Long configID = null;
                    // The first config in getConfigsSorted order that contains the host wins; its
                    // location, type and id are used for the upload.
                    for(ArchiveConfiguration config : Container.getConfigsSorted()) { // map the current host for which log is being retried , to a config.
                        
                        if(config.getDeviceIDs().contains(hostId)) 
                        {
                            activeLocationType = config.getLocationType();
                            activeLocation = config.getArchiveZipFilesLocation();
                            configID = config.getConfigID();
                            break;
                        }
                    }
                    
                    String separator =  File.separator;
                    String zipFilesLocation = (String) row.get("FILE_NAME");
                    // The zip name is the part after the last platform separator of the stored
                    // FILE_NAME.
                    String zipFileName = zipFilesLocation.substring(zipFilesLocation.lastIndexOf(File.separator) + 1);
                    // The temp path is rebuilt from the server.dir system property, with a
                    // subfolder chosen by the location type stored on the row.
                    String tempZipFilesLocation = System.getProperty("server.dir") + File.separator + "archive" + File.separator + "archiveZipFiles";
                    if (locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
                        tempZipFilesLocation += File.separator + "tempRemoteLocation";
                    } else if (locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
                        // Backslashes become '/' before the name is cut, so a stored value of
                        // a\b\x.gz yields x.gz.
                        zipFilesLocation = zipFilesLocation.replaceAll("\\\\", "/");
                        zipFileName = zipFilesLocation.substring(zipFilesLocation.lastIndexOf("/") + 1);
                        tempZipFilesLocation += File.separator + "tempCloudLocation";
                    }
                    tempZipFilesLocation += File.separator + zipFileName;
                    if(activeLocationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue()))
                    {
                     // Cloud destinations are joined with '/' whatever the platform separator is.
                     separator = "/";
                    }
                    // Rows whose temp copy no longer exists are skipped and left as they are.
                    if(isTempFileExists(tempZipFilesLocation))
                    {
                        AbstractArchiveStorageStoreHandler handler =  ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(activeLocationType,configID);
                        if(handler.uploadFile(tempZipFilesLocation, activeLocation, zipFileName))
                        {
                            LOGGER.log(Level.INFO, "{0} Uploaded successfully to {1} location", new Object[]{tempZipFilesLocation, activeLocation});
                            
                           // A failed temp delete is only logged; the row is still rewritten as
                           // uploaded.
                           if(!handler.deleteFile(tempZipFilesLocation))
                           {
                               LOGGER.log(Level.SEVERE, "Can't delete temparchivelocation {0}", tempZipFilesLocation);
                           }
                           UpdateQuery updateQuery = new UpdateQueryImpl("SysArchivedFiles");
                           // The row is repointed at the new location, marked unloaded with
                           // FILE_STATUS 0, and given the active location type, config history id
                           // and server id.
                           updateQuery.setCriteria(new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), afId, 0));  
                           updateQuery.setUpdateColumn("FILE_NAME", activeLocation + separator +zipFileName);
                           updateQuery.setUpdateColumn("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
                           updateQuery.setUpdateColumn("FILE_STATUS", 0);    
                           updateQuery.setUpdateColumn("LOCATION_TYPE", activeLocationType);  
                           updateQuery.setUpdateColumn("CONFIG_HISTORY_ID", handler.getConfigHistoryId(configID));
                           Long configHistoryID =  handler.getConfigHistoryId(configID);
                           Long serverId = handler.getServerId(configHistoryID, activeLocation);
                           updateQuery.setUpdateColumn("SERVER_ID", serverId);
                           PersistenceDBUtil.getPersistence().update(updateQuery);    
                        }
                        else
                        {
                            // On failure the row keeps its status, so the next retry pass tries it
                            // again; an email goes out only when the archive notifier is enabled.
                            String customMessage = handler.getCustomMessage();
                            if(ArchiveUtil.isArchiveNotifierEnabled()) 
                            {
                             ArchiveEmailNotifier.notifyFailureZipUploads(zipFilesLocation, activeLocation, customMessage);
                            }else 
                            {
                               LOGGER.info("Integrity is disabled for notifying failure uploads"); 
                            }
                        }
                    }
                }
            }  
        }
        catch (DataAccessException dataAccessException) {
            // Any exception ends the whole retry pass after logging; rows not yet reached wait for
            // the next pass.
            LOGGER.log(Level.SEVERE, "Exception while accessing the data: {0} ", dataAccessException.toString());
        }catch (Exception exception)
        {
            LOGGER.log(Level.SEVERE, "Exception in retryUploads: {0} ", exception.toString());   
        }
    }
            
    /**   Helper function to create zip.
     * @param hostName 
     * @param hostId
     * @param formatName
     * @param sysArchiveDO
     * @param files
     * @param status
     * @param startTime
     * @param endTime
     * @param processedFlatFileList 
     */
    private void createAndAddZipToDB(String hostName, Long hostId, String formatName, DataObject sysArchiveDO, List<File> files, Long status, Long startTime, Long endTime, Set<String> processedFlatFileList) throws DataAccessException
    {
        // The same time is used in the zip name and passed to addEntryToDB.
        Date timeOfZip = new Date();
        String zipFileName = getZipFileName(hostName, formatName, timeOfZip,false);
        boolean dummyEntryForMissingFile = false;
        Long zipStartTime = startTime; 
        Long zipEndTime = endTime;
        AbstractArchiveStorageStoreHandler handler = ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(locationType,configId);

        // Null files with a start time mean the row's file is gone: no zip is built and the entry
        // gets the fixed name host_formatFile_deletedFile.zip.
        if (files == null && startTime != null ) { //if files are null and start time is not null assume its file missing case
        	//and create dummy files with the file name
            dummyEntryForMissingFile = true;
            zipFileName = hostName +"_"  + ArchiveFormatsManager.getInstance().getFileName(formatName) +"_deletedFile.zip";
            LOGGER.log(Level.SEVERE, "Archive Integrity Alert: Deleted Archive File Entry found : {0}", zipFileName); //No I18N
        } else {//create zip for  missing file case and normal case
            // An end time of 0 comes only from the untracked-files call, so the end is taken as
            // the newest modification time among the files.
            if(endTime == 0 ) { //if endTime is 0, it is missing file case as we have explicitly made endTime 0
        	zipEndTime = endTime(files);
            }
            // createZip returns the earliest start time parsed from the file names, or
            // Long.MAX_VALUE for an empty list.
            Long tempStartTime = createZip(zipFileName, formatName, files,processedFlatFileList, handler.getTempLocation(archiveZipDirectory));	

            // A start time of 0 means the caller had none, so the name-derived value is used.
            if (startTime ==  0) {
                zipStartTime = tempStartTime;
            }
        }
        // Each new entry first triggers a retry pass over earlier failed uploads.
        retryFailureUploads();
        // The handler writes the SysArchivedFiles entry; uncompressedSize carries the total from
        // the latest createZip on this task.
        handler.addEntryToDB(zipStartTime, zipEndTime, hostId, locationType, configId, dummyEntryForMissingFile, hostName, formatName, sysArchiveDO, timeOfZip, status, zipFileName, uncompressedSize, archiveZipDirectory);
        
    }

    /** Helper function to create zip.
     * @param zipFileName 
     * @param formatName 
     * @param files 
     * @param processedFlatFileList 
     * @param location 
     * @return earliest start time of the zipped files
     */
    private long createZip(String zipFileName, String formatName, List<File> files, Set<String> processedFlatFileList, String location) 
    {
        // Writes the files as zip entries inside a gzip stream into location, returning the
        // earliest start time parsed from their names, or Long.MAX_VALUE when the list is empty.
        byte[] data = new byte[dataSize];
        int n;
        Long size = 0l;
        TimeStampingAPI timeStampingAPI = null;
        Signature sign = null;
        // With time stamping on, the signature is fed after each read and written as the last
        // entry.
        if (isTimeStampingEnabled) {
            timeStampingAPI = TimeStampingAPI.getInstance();
            sign = timeStampingAPI.getSignatureObjToSign();
        }
        ZipOutputStream zipStream = null;
        long startTime = Long.MAX_VALUE;
        File file = new File(location);
        location = file.getAbsolutePath();
        if (!file.exists()) {
            LOGGER.log(Level.INFO, "Making archive directory: {0}", location);
            // A failed mkdirs only sets the flag; the open below then fails and its IOException is
            // caught.
            if(!file.mkdirs()) ioException = true;  // To handle directory creation exception
        }
        String zipAbsoluteFileName = location + File.separator + zipFileName;
        try {
            // The zip stream wraps a gzip compressor, so the file is a gzip stream whose content
            // is a zip, which matches the ".gz" suffix of the name.
            zipStream = new ZipOutputStream(new GzipCompressorOutputStream(new FileOutputStream(SecurityFileUtil.getFile(zipAbsoluteFileName,null,SecurityConstants.BLACKLISTED_PATHS))));
            for (File flatFile : files) {
                // If the name does not parse, getStartTimeForFile returns the current time, which
                // then competes for the minimum.
                long fileStartTime = getStartTimeForFile(flatFile.getName());
                // Lengths are summed before reading, so the total includes files whose copy fails
                // later.
                size += flatFile.length();
                if (fileStartTime < startTime) {
                    startTime = fileStartTime;
                }
                BufferedInputStream buffer = null;
                try {
                    zipStream.putNextEntry(new ZipEntry(flatFile.getName()));
                    buffer = new BufferedInputStream(SecurityFileUtil.getFileInputStream(flatFile,null,SecurityConstants.BLACKLISTED_PATHS));
                    while ((n = buffer.read(data, 0, dataSize)) != -1) {
                        zipStream.write(data, 0, n);
                        if (isTimeStampingEnabled) {
                            timeStampingAPI.updateDataIntoSignature(sign, data);
                        }
                    }
                } catch (Exception e) {
                    // A read error on one file is printed and the loop goes on to the next file.
                    e.printStackTrace();
                } finally {
                    try {
                        if (buffer != null) {
                            buffer.close();
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.INFO, "Exception while reading archive flatfile when zipping : {0} ", e.toString());
                    }
                    // Each source file is deleted in the finally block; only paths whose deletion
                    // succeeds go into processedFlatFileList, so a file that could not be deleted
                    // keeps its ArchiveFlatFiles row.
                    if (flatFile.delete()) {
                        LOGGER.log(Level.FINE, "Deleted file {0}", flatFile.getName());
                        if (processedFlatFileList != null) {
                            processedFlatFileList.add(flatFile.getAbsolutePath());
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Warning! unable to delete file {0}", flatFile.getName());
                    }
                }
            }
            // The properties entry follows the data entries, and the signature comes last so that
            // it covers every data read fed into it.
            createProperty(zipStream, formatName , size);
            uncompressedSize = size;
            createSignature(zipStream, timeStampingAPI, sign, zipFileName);
            LOGGER.log(Level.INFO, "Zip Created successfully : {0} , Uncompressed size : {1} bytes , Compressed size : {2} bytes ", new Object[]{zipAbsoluteFileName, size, new File(zipAbsoluteFileName).length()});
        } catch (IOException | BaseStatusCode e) {
            // Errors are printed and the start time is still returned, so the caller records an
            // entry anyway.
            e.printStackTrace();
        } finally {
            try {
                if (zipStream != null) {
                    // Closing finishes the zip directory and the gzip trailer; without it the file
                    // is not readable.
                    zipStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return startTime;
    }
    
    /**
     * Writes three key=value lines using the platform default charset; the entry is closed by the
     * next putNextEntry or by closing the stream.
     */
    private void createProperty(ZipOutputStream zipStream, String formatName ,Long size) throws IOException {
        LOGGER.fine("Creation property file");
        zipStream.putNextEntry(new ZipEntry("archivedesc.properties"));
        zipStream.write(("ARCHIVE_FORMAT=" + formatName+"\n").getBytes());
        zipStream.write(("SYSLOG_FORMAT="+ArchiveFormatsManager.getInstance().isSyslogFormat(formatName)+"\n").getBytes());
        zipStream.write(("UNCOMPRESSED_SIZE="+ size + "\n").getBytes()); // Uncompressed size in bytes
    }

    
    private void createSignature(ZipOutputStream zipStream, TimeStampingAPI timeStamping, Signature sign, String zipName) throws IOException
    {
        // sign is null when time stamping is off, so no signature entry is written.
        if (sign != null)
        {
            LOGGER.fine("Creation signature file");
            String signatureStr = timeStamping.getSignedString(sign);
            // The ".gz" suffix becomes ".sgn", for example h1_sys_T.gz gives h1_sys_T.sgn; zip
            // names from getZipFileName always end in ".gz".
            String sigFileName = zipName.substring(0, zipName.lastIndexOf(".gz"))+".sgn";
            // A null signed string leaves the zip without a signature entry.
            if (signatureStr != null) {
                zipStream.putNextEntry(new ZipEntry(sigFileName));
                zipStream.write(signatureStr.getBytes());
            }
        }
    }


    /**
     * Returns the folder's non-empty files keyed by absolute path, leaving out the buffer's
     * current file; throws BaseStatusCode when the folder fails the blacklist path check.
     */
    private Map<String, File> getFileMap(File dir,ArchiveBuffer buffer,Set<String> processedFlatFileList) throws IOException, BaseStatusCode {
    	if(!SecurityFileUtil.filePathCheck(dir,null,SecurityConstants.BLACKLISTED_PATHS))
		{
			throw BaseStatusCode.getBaseStatusCode(7434); 
		}
        File[] files = dir.listFiles();
        Map<String,File> fileMap = new HashMap<String,File>();
        for (File flatFile : files) {
            if(!flatFile.exists())
	        {
	            LOGGER.log(Level.INFO, "file does not exist: {0}", flatFile.getAbsolutePath());
	            continue;
	        }
            if(isCurrentFile(flatFile, buffer)) 
            {
            	LOGGER.log(Level.INFO, "Skipping current file: {0}", flatFile.getName());
            	continue;
            }
            if(flatFile.length() == 0)
            {
            	// Empty files are deleted here, and their paths go to the processed list so that
            	// any matching rows are removed as well.
            	flatFile.delete();
            	if(processedFlatFileList!=null) {
            		processedFlatFileList.add(flatFile.getAbsolutePath());
            	}
            	continue;
            }
            fileMap.put(flatFile.getAbsolutePath(), flatFile);
        }
        LOGGER.log(Level.INFO, "File list : {0}", fileMap.toString());
        return fileMap;
    }
    
    /**
     * True only when the buffer's current file name equals the file's absolute path exactly; a
     * null buffer never matches.
     */
    private boolean isCurrentFile(File flatFile,ArchiveBuffer buffer)
    {
        if(buffer!=null)
        {
            ArchiveFile aFile = buffer.getArchiveFile();
            if(aFile.getFileName().equals(flatFile.getAbsolutePath()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Helper function to create zip file name
     * @param hostName
     * @param formatName
     * @param timeOfZip
     * @return The zip file name.
     */
    private String getZipFileName(String hostName, String formatName, Date timeOfZip, boolean deletedHost)
    {
        // Example with host h1 and format file name sys: h1_sys_Deleted_T.gz for a deleted host,
        // h1_sys_T.gz otherwise, where T is the formatted zip time.
        if(deletedHost) {
            return hostName + "_" + ArchiveFormatsManager.getInstance().getFileName(formatName) + "_Deleted_" + zipDateFormat.format(timeOfZip) + ".gz";
        }
        return hostName + "_" + ArchiveFormatsManager.getInstance().getFileName(formatName) + "_" + zipDateFormat.format(timeOfZip) + ".gz";
    }
    
    /**
     * Unlike getFileMap, it skips no current file and records no processed paths; a missing folder
     * yields an empty list.
     */
    private List<File> getFileList(File dir) throws IOException, BaseStatusCode 
    {
    	
    	if(!SecurityFileUtil.filePathCheck(dir,null,SecurityConstants.BLACKLISTED_PATHS))
		{
			throw BaseStatusCode.getBaseStatusCode(7434); 
		}
    	
        List<File> fileList = new ArrayList<File>();
        if(dir.exists()) {
            File[] files = dir.listFiles();
            for (File flatFile : files) 
            {
                if(!flatFile.exists())
                {
                    LOGGER.log(Level.INFO, "file does not exist: {0}", flatFile.getAbsolutePath());
                    continue;
                }
                if(flatFile.length() == 0)
                {
                    flatFile.delete();
                    continue;
                }
                fileList.add(flatFile);
            }
            LOGGER.log(Level.INFO, "File list : {0}", files);
        }
        return fileList;
    }

    /**
     * Parses the leading yyyy_MM_dd_HH_mm_ss part of the name in the default time zone; when
     * parsing fails, the calendar keeps its creation time, so the current time is returned.
     */
    private long getStartTimeForFile(String fileName)
    {
        Calendar cal = new GregorianCalendar();
        try {
            cal.setTime(fileDateFormat.parse(fileName));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal.getTimeInMillis();
    }
    
    /**
     * Returns the newest modification time of the files, or 0 for an empty list; files must still
     * exist, since deleted ones report 0.
     */
    private long endTime(List<File> files)
    {
        long endTime = 0;
        for (File flatFile : files)
        {
            long fileEndTime = flatFile.lastModified();
            if (fileEndTime > endTime)
            {
                endTime = fileEndTime;
            }
        }
        return endTime;
    }
    
    /**
     * Zips each selected host's whole folder into a plain zip, adds one SysArchivedFiles row per
     * zip, marks ZipOldArchiveStructure completed, and then rewrites each row's TABLE_NAME from
     * its AFID.
     */
    private void zipOldArchives()
    {
    	LOGGER.info("Starting ZipTask"); //No I18N.
        try
        {
            DataObject sysArchiveDO = PersistenceDBUtil.getPersistence().constructDataObject();
            SelectQuery hostQuery = new SelectQueryImpl(Table.getTable("Hosts"));
            hostQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
            hostQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            hostQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            // Hosts are joined with HostDetails and filtered by criteria on TYPE against
            // "Application".
            hostQuery.setCriteria(new Criteria(Column.getColumn("HostDetails", "TYPE"), "Application", 1));
            DataObject hostDO = PersistenceDBUtil.getPersistence().get(hostQuery);
            LOGGER.log(Level.FINE, "HOSTDO in ZipTask: {0}", hostDO);
            Iterator hostIter = hostDO.getRows("Hosts");
            while(hostIter.hasNext())
            {
                Row hostRow = (Row)hostIter.next();
                Long hostId = (Long) hostRow.get("HOST_ID");
                String dnsName = (String) hostRow.get("DNS_NAME");
                // The host's HostDetails row is found in the joined result to pass its TYPE on for
                // the properties entry.
                Row hdRow = hostDO.getRow("HostDetails", new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0));
                String hostType = (String) hdRow.get("TYPE");
                createAndAddZipToDBOldFiles(dnsName, hostId, hostType, sysArchiveDO);
            }
            // The DataObject returned by add is kept, since the loop below reads AFID from its
            // rows.
            sysArchiveDO = PersistenceDBUtil.getPersistence().add(sysArchiveDO);
            // The completion flag is set before the TABLE_NAME rewrite below is saved.
            CommonUtil.updateSysConfiguration("ZipOldArchiveStructure","completed",true);
            Iterator sysIter = sysArchiveDO.getRows("SysArchivedFiles");
            while(sysIter.hasNext())
            {
                Row r = (Row)sysIter.next();
                // Each row's TABLE_NAME becomes ArchivedTable_ followed by its AFID, replacing the
                // time-based value set when the row was built.
                r.set("TABLE_NAME", "ArchivedTable_"+r.get("AFID"));
                sysArchiveDO.updateRow(r);
            }
            PersistenceDBUtil.getPersistence().update(sysArchiveDO);
            LOGGER.info("Completed ZipTask"); //No I18N.
        }
        catch (DataAccessException | IOException | BaseStatusCode e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Handles the older layout with files directly under archiveDirectory / host name and no
     * format subfolders; the zip is written into archiveDirectory itself.
     */
    private void createAndAddZipToDBOldFiles(String hostName, Long hostId, String hostType, DataObject sysArchiveDO) throws IOException, BaseStatusCode
    {
    	File hostDir = new File(archiveDirectory + File.separator + hostName);
    	LOGGER.log(Level.INFO, "Zipping for host {0}", new Object[]{hostName});
        if(!hostDir.exists())
        {
            LOGGER.log(Level.INFO, "Folder {0} for host {1} doesnt exist. Returning", new Object[]{hostDir.getAbsolutePath(), hostName});
            return;
        }
        // With no buffer and no processed list, every non-empty file in the host folder is taken
        // and empty ones are deleted.
        Map<String, File> files = getFileMap(hostDir , null,null);
        if(files.size()<=0)
        {
            LOGGER.log(Level.INFO, "No Files present for host {0}", new Object[]{hostName});
            return;
        }
        List<File> filesList = new ArrayList<>(files.values());
        String zipFileName = hostName + "_" + DateFormatUtil.getHdZipFileDateString(new Date()) +".zip";
        // The end time must be read before zipOldFiles runs, because zipping deletes the files and
        // their modification times are lost.
        Long endTime = endTime(filesList);
        Long startTime = zipOldFiles(zipFileName, hostType, filesList);
        String zipAbsoluteFileName = archiveDirectory + File.separator + zipFileName;
        // Long.MAX_VALUE is what zipOldFiles returns when no file set a start time.
        if (startTime < Long.MAX_VALUE)
        {
        	LOGGER.fine("After create zip: ");
            Row archiveRow = new com.adventnet.persistence.Row("SysArchivedFiles"); 
            archiveRow.set("HOST_ID", hostId);
        	archiveRow.set("FILE_NAME", zipAbsoluteFileName);
        	archiveRow.set("START_TIME", new Long(startTime));
        	archiveRow.set("END_TIME", new Long(endTime));
            // Archived time, size and SHA256 checksum are all read from the finished zip on disk.
            long archivedTime = new File(zipAbsoluteFileName).lastModified();
            archiveRow.set("ARCHIVED_TIME", new Long(archivedTime));
            archiveRow.set("SIZE", new File(zipAbsoluteFileName).length());
            archiveRow.set("CHECKSUM", ArchiveUtil.getCheckSum(zipAbsoluteFileName, "SHA256"));
            archiveRow.set("CHECKSUM_MODE", "SHA256");
            archiveRow.set("STATUS",ArchiveConstants.ARCHIVE_UNLOADED);
            archiveRow.set("TABLE_NAME","ArchivedTable_"+System.currentTimeMillis());
            archiveRow.set("TYPE","ARCHIVE");
            try
            {
                sysArchiveDO.addRow(archiveRow);    // zipped files are deleted by zip function
            } catch (DataAccessException e)
            {
                e.printStackTrace();
            }
        }
        else {
          LOGGER.info("create zip failed");
          new File(zipAbsoluteFileName).delete();
        }

    }
    /**
     * Same copy, delete and signature steps as createZip, but writes a plain zip with no gzip
     * layer, tracks no size and records no processed paths.
     */
    private long zipOldFiles(String zipFileName, String hostType,List<File> files)
    {
        byte[] data = new byte[dataSize];
        int n;
        TimeStampingAPI timeStampingAPI = null;
        Signature sign = null;
        if (isTimeStampingEnabled)
        {
            timeStampingAPI = TimeStampingAPI.getInstance();
            sign = timeStampingAPI.getSignatureObjToSign();
        }
        ZipOutputStream zipStream = null;
        long startTime = Long.MAX_VALUE;
        String zipAbsoluteFileName = archiveDirectory + File.separator + zipFileName;
        try
        {
            // The stream opens the path directly, with no blacklist check, inside
            // archiveDirectory.
            zipStream = new ZipOutputStream(new FileOutputStream(zipAbsoluteFileName));
            for (File flatFile : files)
            {
                long fileStartTime = getStartTimeForFile(flatFile.getName());
                if (fileStartTime < startTime)
                {
                    startTime = fileStartTime;
                }
                BufferedInputStream buffer = null;
                try
                {
                    zipStream.putNextEntry(new ZipEntry(flatFile.getName()));
                    buffer = new BufferedInputStream(SecurityFileUtil.getFileInputStream(flatFile,null,SecurityConstants.BLACKLISTED_PATHS));
                    while ((n = buffer.read(data, 0, dataSize)) != -1)
                    {
                        zipStream.write(data, 0, n);
                        if (isTimeStampingEnabled)
                        {
                            timeStampingAPI.updateDataIntoSignature(sign, data);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try{
                        if (buffer != null) buffer.close();
                    }catch(IOException e){
                        LOGGER.log(Level.INFO, "Exception while reading archive flatfiles when zipping old Files : {0} ", e.toString());
                    }

                    if(flatFile.delete())
                    {
                        LOGGER.log(Level.FINE, "Deleted file {0}" , flatFile.getName());
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, "Warning! unable to delete file {0}" , flatFile.getName());
                    }
                }
            }
            // The properties entry is written after all data entries, and the signature entry
            // comes last.
            createPropertyForOldFiles(zipStream, hostType);
            createOldSignature(zipStream, timeStampingAPI, sign, zipFileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (zipStream != null)
                {
                    zipStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return startTime;
    }

    /**
     * Maps the host type to format and os values, defaulting to sys_archive and Unix; SonicWall
     * changes only the os, and type is always Non-Application.
     */
    private void createPropertyForOldFiles(ZipOutputStream zipStream, String hostType) throws IOException
    {

        LOGGER.fine("Creation property file"); //No i18n
        String formatName = "sys_archive";
        String os = "Unix";
        String type = "Non-Application";

        if ("Windows".equals(hostType))
        {
            formatName = "win_archive";
            os =  "Windows";
        }
        else if ("Cisco Device".equals(hostType))
        {
            formatName = "cisco_archive";
            os = "Cisco Device";
        }
        else if ("IBM AS/400".equals(hostType))
        {
            formatName = "ibm_as400";
            os = "IBM AS/400";
        }
       else if("SonicWall Device".equals(hostType))
        {
            os = "SonicWall Device";
        }

        zipStream.putNextEntry(new ZipEntry("archivedesc.properties"));
        zipStream.write(("format=" + formatName+"\n").getBytes());
        zipStream.write(("os=" + os+"\n").getBytes());
        zipStream.write(("type=" + type+"\n").getBytes());
    }

    /**
     * Like createSignature but cuts the ".zip" suffix, which the names built in
     * createAndAddZipToDBOldFiles always end with, for example h1_T.zip gives h1_T.sgn.
     */
    private void createOldSignature(ZipOutputStream zipStream, TimeStampingAPI timeStamping, Signature sign, String zipName) throws IOException
    {
        if (sign != null)
        {
            LOGGER.fine("Creation signature file"); //No i18n
            String signatureStr = timeStamping.getSignedString(sign);
            String sigFileName = zipName.substring(0, zipName.lastIndexOf(".zip"))+".sgn";
            if (signatureStr != null) {
                zipStream.putNextEntry(new ZipEntry(sigFileName));
                zipStream.write(signatureStr.getBytes());
            }
        }
    }
}
