/*
 * Maintains the SysArchivedFiles table when archive files are moved to another directory or appear
 * there without having been archived through the normal flow. A relocation request validates the
 * new directory. It then rewrites FILE_NAME, SERVER_ID and LOCATION_TYPE on the rows picked by a
 * location criteria, and companion methods count those rows or list their parent directories
 * beforehand. Import scans a directory for .zip and .gz files that are not yet recorded, matches
 * each name against known host and format names, and reads the entries to get a time range before
 * inserting a row. A status pass hands each row to a storage handler chosen by location type and
 * persists the changes. The import flag and the date formatter are static state shared by those
 * paths.
 */
package com.calvodex.ela.server.archive.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfigurationManager;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.store.storagehandler.AbstractArchiveStorageStoreHandler;
import com.calvodex.ela.server.archive.store.storagehandler.ArchiveStorageStoreHandlerFactory;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.ELAModule;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationCorrectorUtil {
    private static final Logger LOGGER = Logger.getLogger(LocationCorrectorUtil.class.getName());

    /**
     * Shared by the two entry readers, which check the date taken from an archive path, and by
     * getStartTimeForFile, which turns an entry name into epoch millis. The pattern expects
     * underscore-separated year, month, day, hour, minute and second fields.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    /**
     * Set true at the start of addEntryToSysArchivedFiles and back to false at its end, so
     * getAddEntriesPreviousState can report whether an import is running.
     */
    private static boolean addArchiveEntriesPreviousState = false;


    /**
     * Reads NEW_LOCATION and OLD_LOCATION and normalises the new path through
     * ArchiveUtil.resolveArchiveLocation. A blacklisted directory is rejected by throwing status
     * 7426. Only when the resolved path exists does it call updateOldArchives and return 11004; a
     * path that doesn't exist, or a missing JSON key, yields 11005.
     */
    public static BaseStatusCode updateMetaArchiveLocation(JSONObject reqJsonObject) throws BaseStatusCode {
        try {
            String newArchiveLocation = reqJsonObject.getString("NEW_LOCATION");
            String oldArchiveLocation = reqJsonObject.getString("OLD_LOCATION");
            File file = new File(newArchiveLocation);
            newArchiveLocation = ArchiveUtil.resolveArchiveLocation(file, newArchiveLocation);
            Path fileNewArchiveLocation = Paths.get(newArchiveLocation);
            // The blacklist test comes before the existence test, so a blacklisted directory that
            // exists still ends in a thrown status, not a returned one.
            if (SecurityFileUtil.isListedDirectory(newArchiveLocation, Container.getBlacklistedPaths())) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            if (Files.exists(fileNewArchiveLocation)) {
                LOGGER.log(Level.INFO, "Old Archive Location : {0} , New Archive Location {1} ", new Object[]{oldArchiveLocation, newArchiveLocation});
                // updateOldArchives logs its own exceptions instead of throwing, so this branch
                // returns 11004 whenever the path exists.
                updateOldArchives(newArchiveLocation, oldArchiveLocation);
               return BaseStatusCode.getBaseStatusCode(11004);
            } else {
                LOGGER.log(Level.INFO, "Enter valid archive location : {0} ", newArchiveLocation);
            }
            return BaseStatusCode.getBaseStatusCode(11005);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return BaseStatusCode.getBaseStatusCode(11005);
    }
    /**
     * Exposes the import flag so callers can tell whether addEntryToSysArchivedFiles is in
     * progress.
     */
    public static Boolean getAddEntriesPreviousState() {
        return addArchiveEntriesPreviousState;
    }
    /**
     * Only checks that ARCHIVE_LOCATION exists and writes no rows: it returns 11055 if the path
     * exists and 11003 otherwise. Any exception, such as a missing key or a path string that
     * Paths.get rejects, is logged and also yields 11003.
     */
    public static BaseStatusCode addMetaArchiveEntry(JSONObject reqJsonObject) throws BaseStatusCode {
        try {
            String archiveLocation = reqJsonObject.getString("ARCHIVE_LOCATION");
            Path archiveLocationEntry = Paths.get(archiveLocation);
            if (Files.exists(archiveLocationEntry)) {
                return BaseStatusCode.getBaseStatusCode(11055);
            } else {
                LOGGER.log(Level.INFO, "Enter valid archive location : {0} ", archiveLocation);
            }
            return BaseStatusCode.getBaseStatusCode(11003);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while adding meta archive entry : {0} ", e.toString());
        }
        return BaseStatusCode.getBaseStatusCode(11003);
    }

    /**
     * Collects the distinct parent directories of FILE_NAME for rows filtered against the cloud
     * LOCATION_TYPE value; on admin servers a STATUS criteria with the values 0 and 8 is added.
     * Each directory becomes an object with a single path key. The HashSet removes duplicates, so
     * ten files in one directory give one entry, and the output order follows the set, not the
     * AFID sort.
     */
    public static JSONArray getPathOldArchives() {
        JSONArray jsonArray = new JSONArray();
        try {
            HashSet<String> filePath = new HashSet<String>();
            Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "LOCATION_TYPE"), ArchiveConstants.ArchiveZipLocation.CLOUD.getValue(), 1);
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                long[] fileStatusToBeSkipped = new long[]{0L, 8L};
                criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), fileStatusToBeSkipped, 9));
            }
            DataObject sysArchiveDO = ArchiveUtil.getDOForTableWithSorting("SysArchivedFiles", "AFID", true, criteria);
            Iterator rows = sysArchiveDO.getRows("SysArchivedFiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String oldArchiveFullPath = (String) row.get("FILE_NAME");
                File myFile = new File(oldArchiveFullPath);
                String myDir = myFile.getParent();
                // getParent is null for a bare name with no directory part, so such a row
                // contributes nothing.
                if (myDir != null)
                    filePath.add(myDir);
            }
            for (String path : filePath)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("path", path);
                jsonArray.put(jsonObject);
            }
        }
        catch (Exception e) {
            // The array is filled only after all rows are read, so a failure during the query or
            // the row loop returns it empty.
            LOGGER.log(Level.INFO, "Exception in countOldArchives", e);
        }
        return jsonArray;
    }

    /**
     * Returns a one-element array pairing ARCHIVE_LOCATION with the count from
     * checkLocationForCount for the same request. The object is added to the array last, so if
     * either step throws, the array comes back empty.
     */
    public static JSONArray getCountMatchOldArchives(JSONObject reqJsonObject) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            String newArchiveLocation = reqJsonObject.getString("ARCHIVE_LOCATION");
                jsonObject.put("newpath",newArchiveLocation);
                jsonObject.put("newpathcount", checkLocationForCount(reqJsonObject));
                jsonArray.put(jsonObject);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in matchOldArchives {0}", e.toString());
        }
        return jsonArray;
    }

    /**
     * Selects rows with the location criteria built from the old location plus a trailing
     * separator; on admin servers the STATUS criteria is added. For each row it sets FILE_NAME to
     * the new directory plus the stored file name, sets SERVER_ID and LOCATION_TYPE, and clears
     * CONFIG_HISTORY_ID. Each update targets rows whose FILE_NAME equals oldArchiveLocation plus
     * the same file name, so it changes a row only when the stored path is exactly that rebuilt
     * value.
     */
    public static void updateOldArchives(String newArchiveLocation, String oldArchiveLocation) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("SysArchivedFiles");
            HashSet<Long> oldServerIds = new HashSet<>();
            String oldLocation = ArchiveUtil.queryLoc(oldArchiveLocation + File.separator);
            Criteria negateCriteria = ArchiveUtil.getOmittedCriteriaForLocation(oldLocation, ArchiveUtil.queryLoc(File.separator));
            Long serverID = null;
            // LOCATION_TYPE starts as the local value and becomes the remote value when the new
            // location is a valid UNC path, that is, a share path beginning with two backslashes.
            Long locationType = ArchiveConstants.ArchiveZipLocation.LOCAL.getValue();
            if(BackupDBUtil.isValidUNCPath(newArchiveLocation)){
                locationType = ArchiveConstants.ArchiveZipLocation.REMOTE.getValue();
            }
            DataObject sysArchiveDO;
            // On admin servers serverID stays null, so relocated rows get a null SERVER_ID. Other
            // servers resolve the id from the new location, which may first register that share's
            // server.
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                long[] fileStatusToBeSkipped = new long[]{0L, 8L};
                Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), fileStatusToBeSkipped, 9);
                criteria = criteria.and(negateCriteria);
                sysArchiveDO = ArchiveUtil.getDOForTableWithSorting("SysArchivedFiles", "AFID", true, criteria);
            } else {
                sysArchiveDO = ArchiveUtil.getDOForTableWithSorting("SysArchivedFiles", "AFID", true, negateCriteria);
                serverID = getServerIdFromArchiveLocation(newArchiveLocation);
            }
            Iterator rows = sysArchiveDO.getRows("SysArchivedFiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String oldArchiveFullPath = (String) row.get("FILE_NAME");
                // Only the last name element of the stored path is kept. For a stored path
                // old/a.zip, the update matches old/a.zip and writes new/a.zip. A stored path with
                // extra subdirectories, such as old/sub/a.zip, rebuilds to old/a.zip, matches
                // nothing, and that row stays unchanged.
                String oldArchivePath = getPath(oldArchiveFullPath, oldArchiveLocation);
                String newArchiveFullPath = getPath(oldArchiveFullPath, newArchiveLocation);
                Long oldServerID = (Long) row.get("SERVER_ID");
                // The old ids are gathered so that, on non-admin servers, their storage summaries
                // can be removed once the loop ends; a row without an id adds a null to the set.
                oldServerIds.add(oldServerID);
                LOGGER.log(Level.FINE, "Updating from {0} to {1} ", new Object[]{oldArchivePath, newArchiveFullPath});
                // One UpdateQuery is reused. Every pass overwrites its columns and criteria before
                // DataAccess.update runs, so each selected row issues its own update.
                updateQuery.setUpdateColumn("FILE_NAME", newArchiveFullPath);
                updateQuery.setUpdateColumn("SERVER_ID", serverID);
                updateQuery.setUpdateColumn("LOCATION_TYPE", locationType);
                updateQuery.setUpdateColumn("CONFIG_HISTORY_ID", null);
                Criteria fileCriteria = new Criteria(Column.getColumn("SysArchivedFiles", "FILE_NAME"), oldArchivePath, 0);
                updateQuery.setCriteria(fileCriteria);
                DataAccess.update(updateQuery);
            }
            LOGGER.log(Level.INFO, "Update path completed");
            if (!ServerDetailsBean.getInstance().isAdminServer()) {
                ArchiveConfigurationManager.deleteStorageSummaryServers(oldServerIds);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in updateOldArchives {0}", e.toString());
        }
    }


    /**
     * Counts the rows matched by the location criteria built from ARCHIVE_LOCATION plus a trailing
     * separator, adding the STATUS criteria on admin servers. The criteria is built the same way
     * as in updateOldArchives, so for the same location the count previews how many rows a
     * relocation would select. A missing key throws JSONException to the caller.
     */
    public static long checkLocationForCount(JSONObject reqJsonObject) throws JSONException {
        String newArchiveLocation = ArchiveUtil.queryLoc(reqJsonObject.getString("ARCHIVE_LOCATION") + File.separator);
        Criteria criteria = ArchiveUtil.getOmittedCriteriaForLocation(newArchiveLocation, ArchiveUtil.queryLoc(File.separator));
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            long[] fileStatusToBeSkipped = new long[]{0L, 8L};
            criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), fileStatusToBeSkipped, 9));
        }
        return DBUtil.getCountInt("SysArchivedFiles", criteria);
    }

    /**
     * Joins pathLocation, the platform separator and the last name element of fullPathLocation.
     * For example, a full path ending in x.zip with the location /data/arc gives /data/arc/x.zip.
     * A pathLocation that already ends in a separator produces two separators in a row.
     */
    private static String getPath(String fullPathLocation, String pathLocation) {
        Path path = Paths.get(fullPathLocation);
        String fileName = path.getFileName().toString();
        return pathLocation.concat(File.separator + fileName);
    }


    /**
     * On admin servers it selects rows by the STATUS and LOCATION_TYPE criteria, sorted by AFID.
     * On other servers it selects all rows joined to the configuration history table on
     * CONFIG_HISTORY_ID to ID. Each row is given, along with the whole DataObject and the shared
     * counter object, to the handler the factory returns for its location type and config id.
     */
    public static JSONArray changeStatusOfArchives() {
        JSONArray jsonArray = new JSONArray();
        boolean isAdminServer = false;
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            SelectQuery sysArchQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
            sysArchQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                long[] fileStatusToBeSkipped = new long[]{0L, 8L};
                Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), fileStatusToBeSkipped, 9);
                criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "LOCATION_TYPE"), ArchiveConstants.ArchiveZipLocation.CLOUD.getValue(), 1));
                sysArchQuery.setCriteria(criteria);
                sysArchQuery.addSortColumn(new SortColumn(Column.getColumn("SysArchivedFiles", "AFID"), true));
                // This is the only place the flag becomes true; it is passed to
                // getConfigIdForLocationType for every row.
                isAdminServer = true;
            } else {
                sysArchQuery.addSelectColumn(new Column("AWSStorageArchiveConfigurationHistory", "*"));
                sysArchQuery.addJoin(new Join("SysArchivedFiles", "AWSStorageArchiveConfigurationHistory", new String[]{"CONFIG_HISTORY_ID"}, new String[]{"ID"}, 1));
            }
            DataObject sysArchiveDO = DataAccess.get(sysArchQuery);
            Iterator rows = sysArchiveDO.getRows("SysArchivedFiles");
            JSONObject jsonObject = new JSONObject();
            // Both counters start at zero, so the response carries the verified and deleted keys
            // even when no rows are selected.
            jsonObject.put("verified", 0);
            jsonObject.put("deleted", 0);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long locationType = (Long) row.get("LOCATION_TYPE");
                Long configHistoryID = (Long) row.get("CONFIG_HISTORY_ID");
                Long hostId = (Long) row.get("HOST_ID");
                Long configId = ArchiveUtil.getConfigIdForLocationType(locationType, configHistoryID, hostId, isAdminServer);
                AbstractArchiveStorageStoreHandler abstractArchiveStorageStoreHandler = ArchiveStorageStoreHandlerFactory.getArchiveLocationObject(locationType, configId);
                abstractArchiveStorageStoreHandler.changeStatusOfArchives(sysArchiveDO, row, jsonObject);
                // The whole DataObject is written after each handler call, so changes are stored
                // row by row instead of in one write at the end.
                persistence.update(sysArchiveDO);
            }
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            // A failure ends the loop; rows persisted before it keep their changes, and the array
            // is returned empty because the counters are added only after the loop.
            LOGGER.log(Level.INFO, "Exception in changeStatusofArchives", e);
        }
        return jsonArray;
    }

    /**
     * Merges device ids parsed from the selectedDevices strings with the ids DeviceGroupUtil
     * expands from selectedGroups; the set removes duplicates. Both keys must be present. A
     * missing key, a non-string entry or a non-numeric string is logged, and the ids collected so
     * far are returned. An empty result means addEntryToSysArchivedFiles accepts every host.
     */
    public static Set<Long> getDeviceId(JSONObject device) {
        Set<Long> hostToAfid = new HashSet<Long>();
        JSONArray seldevice,selgroup;
        try {
            seldevice = device.getJSONArray("selectedDevices");
            selgroup = device.getJSONArray("selectedGroups");
            if(seldevice.length() > 0 || selgroup.length() > 0) {
                if (seldevice.length() > 0) {
                    for (int i = 0; i < seldevice.length(); i++) {
                        hostToAfid.add(Long.parseLong((String) seldevice.get(i)));
                    }
                }
                if (selgroup.length() > 0) {
                    Long[] deviceIdsFromGroup = DeviceGroupUtil.collectDeviceIDList(selgroup);
                    hostToAfid.addAll(Arrays.asList(deviceIdsFromGroup));

                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Exception in getDeviceId {0}",e.toString());
        }
        return hostToAfid;
    }

    /**
     * Maps each HOST_NAME in Hosts to its HOST_ID; if a name repeats, the last id read wins. On
     * failure the partly filled map is returned.
     */
    private static Map<String,Long> populateHostName(){
        Map<String,Long>  hostNameList = new HashMap<>();
        try {
            DataObject dataObject = ArchiveUtil.getDOForArchiveTable("Hosts");
            Iterator rowIterator = dataObject.getRows("Hosts");
            while (rowIterator.hasNext()) {
                Row eachRow = ((Row) rowIterator.next());
                String hostName = (String)eachRow.get("HOST_NAME");
                Long hostId = (Long)eachRow.get("HOST_ID");
                hostNameList.put(hostName,hostId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in populateHostName {0}", e.toString());
        }
        LOGGER.log(Level.INFO, "Hostname List - {0}", hostNameList);
        return hostNameList;
    }

    /**
     * Maps ArchiveFormats FILE_NAME to FORMAT_NAME. The keys become alternatives in the import
     * pattern's second group, and the values are what a matched .gz file's TYPE receives.
     */
    private static Map<String,String> populateArchiveFormats(){
        Map<String,String>  formatNameList = new HashMap<>();
        try {
            DataObject dataObject = ArchiveUtil.getDOForArchiveTable("ArchiveFormats");
            Iterator rowIterator = dataObject.getRows("ArchiveFormats");
            while (rowIterator.hasNext()) {
                Row eachRow = ((Row) rowIterator.next());
                String fileName = (String)eachRow.get("FILE_NAME");
                String formatName = (String)eachRow.get("FORMAT_NAME");
                formatNameList.put(fileName,formatName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in populateArchiveFormats {0}", e.toString());
        }
        LOGGER.log(Level.INFO, "FormatName List - {0}", formatNameList);
        return formatNameList;
    }



    /**
     * Imports archive files from ARCHIVE_LOCATION that have no SysArchivedFiles row yet. For each
     * directory entry it takes the .gz or .zip branch and skips names already recorded. It then
     * resolves the host from the file name, optionally filters by DEVICE_SELECTION, derives
     * START_TIME and END_TIME from the entries, and adds a row. total_count counts files that
     * passed the recorded-name and extension check, including those later rejected for host or
     * parsing reasons; added_count counts rows actually added.
     */
    public static JSONArray addEntryToSysArchivedFiles(JSONObject reqJsonObject) {
        Long archiveAdditionCount = 0L;
        Long totalCount = 0L;
        addArchiveEntriesPreviousState = true;
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            String archiveLocation = reqJsonObject.getString("ARCHIVE_LOCATION");
            JSONObject deviceSelection = reqJsonObject.getJSONObject("DEVICE_SELECTION");
            LOGGER.log(Level.INFO, "ArchiveLocation : {0} , DeviceList {1} ", new Object[]{archiveLocation, deviceSelection});
            Set<Long> afidList = new HashSet<>();
            // An empty DEVICE_SELECTION object leaves afidList empty, which the host checks below
            // treat as accepting every host.
            if (deviceSelection.length() > 0) {
                afidList = getDeviceId(deviceSelection);
            }
            File folder = new File(archiveLocation);
            List<String> archiveList = new ArrayList<>();
            // For each existing row, archiveList holds both the stored FILE_NAME and its
            // separator-plus-name tail. A file is therefore skipped if either its absolute path or
            // its bare name matches, even when the recorded copy lives in another directory.
            populateArchiveList(archiveList);
            DataObject sysArchiveDO = DataAccess.constructDataObject();
            Map<String,Long> hostNameList = populateHostName();
            Map<String, String> formatNameList = populateArchiveFormats();
            // Group 1: host name, group 2: optional archive format name, followed by a "Deleted" marker or a year
            String patternStr = "^("+String.join("|",hostNameList.keySet())+")(?:-\\d+_|_[a-zA-Z]|_)("+String.join("|",formatNameList.keySet())+"|)(?:_|)(?:Deleted|[0-9]{4}_)";
            // Example with hosts web1 and db2: for db2_Deleted.zip, group 1 is db2. The _[a-zA-Z]
            // alternative first consumes _D, and Deleted then fails. The regex backtracks to the
            // plain underscore, leaves group 2 empty and matches Deleted. With no hosts at all,
            // group 1 matches the empty string, the lookup is null, and no file gets a host.
            Pattern pattern = Pattern.compile(patternStr);
            // One matcher is reused through reset for each name. The .gz branch reads group 2 long
            // after find, so nothing may reset or rematch it in between.
            Matcher matcher = pattern.matcher("");
            Long locationType = ArchiveConstants.ArchiveZipLocation.LOCAL.getValue();
            boolean isShared = BackupDBUtil.isValidUNCPath(archiveLocation);
            if(isShared){
                locationType = ArchiveConstants.ArchiveZipLocation.REMOTE.getValue();
            }
            // Resolved once for the whole scan; a UNC location whose server is not yet in the
            // status map is registered as a remote server first.
            Long serverId = getServerIdFromArchiveLocation(archiveLocation);
            // Every entry is examined. The .gz suffix picks the first branch, and everything else,
            // directories included, goes to the zip branch, whose validity check rejects
            // directories and names not ending in .zip.
            for (final File fileEntry : folder.listFiles()) {
                String zipFileName = fileEntry.getName();
                String zipAbsoluteFileName = fileEntry.getAbsolutePath();
                // Keeps the last separator and the name after it, so /arc/x.zip gives /x.zip, the
                // same form populateArchiveList stores.
                String actualZipAbsoluteFilename = zipAbsoluteFileName.substring(zipAbsoluteFileName.lastIndexOf(File.separator));
                if (fileEntry.getName().endsWith(".gz")){
                    if (checkFlatFileValidityGz(fileEntry, zipAbsoluteFileName, archiveList, actualZipAbsoluteFilename)) {
                        LOGGER.log(Level.INFO, "Processing GZ - {0}",zipFileName);
                        totalCount++;
                        // The file's modification time and byte length become ARCHIVED_TIME and
                        // SIZE.
                        Long archivedTime = new File(zipAbsoluteFileName).lastModified();
                        Long fileSize = new File(zipAbsoluteFileName).length();
                        Long hostId = null;
                        try {
                            matcher.reset(zipFileName);
                            if (matcher.find()) {
                                hostId = hostNameList.get(matcher.group(1));
                                // A host outside a non-empty selection is nulled, so the file
                                // still counts toward total_count but is not added.
                                if(!afidList.isEmpty() && !afidList.contains(hostId))
                                {
                                    hostId = null;
                                    LOGGER.log(Level.INFO,"Device is not selected");
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "Exception in getHostId {0}", e.toString());
                        }
                        LOGGER.log(Level.INFO, "Host Id : {0}", hostId);
                        if (hostId != null) {
                            Row archiveRow = new Row("SysArchivedFiles");
                            // processEachGz fills START_TIME and END_TIME on the row. It returns
                            // false on any read or date failure, which drops the file with only a
                            // log line.
                            Boolean parsed = processEachGz(zipAbsoluteFileName, archiveRow);
                            if(parsed) {
                                archiveRow.set("HOST_ID", hostId);
                                archiveRow.set("FILE_NAME", zipAbsoluteFileName);
                                archiveRow.set("ARCHIVED_TIME", archivedTime);
                                archiveRow.set("SIZE", fileSize);
                                Long uncompressedSize = fileSize;
                                // UNCOMPRESSED_SIZE is estimated as forty times the compressed
                                // size, so a 5,000,000-byte file is recorded as 200,000,000 bytes.
                                uncompressedSize *= 40;
                                archiveRow.set("UNCOMPRESSED_SIZE", uncompressedSize);
                                archiveRow.set("CHECKSUM", ArchiveUtil.getCheckSum(zipAbsoluteFileName, "SHA256"));
                                archiveRow.set("CHECKSUM_MODE", "SHA256");
                                archiveRow.set("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
                                archiveRow.set("FILE_STATUS", ArchiveConstants.ARCHIVE_UNLOADED.intValue());
                                archiveRow.set("TABLE_NAME", "ArchivedTable_" + System.currentTimeMillis());
                                String formatNameParsed = null;
                                try {
                                    // If group 2 matched the empty string, the lookup returns null
                                    // unless some format has an empty FILE_NAME key.
                                    formatNameParsed = formatNameList.get(matcher.group(2));
                                } catch (Exception e) {
                                    LOGGER.log(Level.INFO, "Exception in getArchiveFormatName {0}", e.toString());
                                }
                                LOGGER.log(Level.INFO, "formatNameParsed : {0}", formatNameParsed);
                                archiveRow.set("TYPE", formatNameParsed);
                                DataAccess.generateValues(archiveRow);
                                // The clock-based TABLE_NAME set earlier is a placeholder that is
                                // replaced once generateValues has assigned AFID; AFID 42 gives
                                // ArchivedTable_42.
                                archiveRow.set("TABLE_NAME", "ArchivedTable_" + archiveRow.get("AFID"));
                                // Here LOCATION_TYPE and SERVER_ID are set after generateValues,
                                // while the zip branch sets them before; both kinds of row end
                                // with the same values.
                                archiveRow.set("LOCATION_TYPE", locationType);
                                archiveRow.set("SERVER_ID", serverId);
                                sysArchiveDO.addRow(archiveRow);
                                archiveAdditionCount++;
                                LOGGER.log(Level.INFO, "Zip is Added - {0}",zipFileName);
                            }
                        } else {
                            LOGGER.log(Level.INFO, "No Host for - {0}",zipFileName);
                        }
                    }
                    else {
                        LOGGER.log(Level.INFO, "Zip is Skipped - {0}", zipFileName);
                    }
                }
                else {
                    if (checkFlatFileValidityZip(fileEntry, zipAbsoluteFileName, archiveList, actualZipAbsoluteFilename)) {
                        LOGGER.log(Level.INFO, "Processing ZIP - {0}",zipFileName);
                        totalCount++;
                        Long archivedTime = new File(zipAbsoluteFileName).lastModified();
                        Long fileSize = new File(zipAbsoluteFileName).length();
                        Long hostId = null;
                        try {
                            matcher.reset(zipFileName);
                            if (matcher.find()) {
                                hostId = hostNameList.get(matcher.group(1));
                                if (!afidList.isEmpty() && !afidList.contains(hostId)) {
                                    hostId = null;
                                    LOGGER.log(Level.INFO, "Device is not selected");
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "Exception in getHostId {0}", e.toString());
                        }
                        LOGGER.log(Level.INFO, "Host Id : {0}", hostId);
                        if (hostId != null) {
                            Row archiveRow = new Row("SysArchivedFiles");
                            // processEachZip reads the plain zip stream and, like the .gz reader,
                            // returns false on any failure, leaving the row unused.
                            Boolean parsed = processEachZip(zipAbsoluteFileName, archiveRow);
                            if(parsed) {
                                archiveRow.set("HOST_ID", hostId);
                                archiveRow.set("FILE_NAME", zipAbsoluteFileName);
                                archiveRow.set("ARCHIVED_TIME", archivedTime);
                                archiveRow.set("SIZE", fileSize);
                                archiveRow.set("CHECKSUM", ArchiveUtil.getCheckSum(zipAbsoluteFileName, "SHA256"));
                                archiveRow.set("STATUS", ArchiveConstants.ARCHIVE_UNLOADED);
                                archiveRow.set("FILE_STATUS", ArchiveConstants.ARCHIVE_UNLOADED.intValue());
                                archiveRow.set("TABLE_NAME", "ArchivedTable_" + System.currentTimeMillis());
                                // Zip imports always record TYPE as ARCHIVE rather than a matched
                                // format name, and set neither UNCOMPRESSED_SIZE nor
                                // CHECKSUM_MODE.
                                archiveRow.set("TYPE","ARCHIVE");
                                archiveRow.set("LOCATION_TYPE", locationType);
                                archiveRow.set("SERVER_ID", serverId);
                                DataAccess.generateValues(archiveRow);
                                archiveRow.set("TABLE_NAME", "ArchivedTable_" + archiveRow.get("AFID"));
                                sysArchiveDO.addRow(archiveRow);
                                archiveAdditionCount++;
                                LOGGER.log(Level.INFO, "Zip is Added - {0}", zipFileName);
                            }
                        } else {
                            LOGGER.log(Level.INFO, "No Host for - {0}", zipFileName);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Zip is Skipped - {0}", zipFileName);
                    }
                }
                // The DataObject is written after every directory entry, skipped ones included, so
                // rows added before a later failure have already been passed to DataAccess.update.
                DataAccess.update(sysArchiveDO);
            }
            LOGGER.log(Level.INFO, "Total Zips Added : {0}",archiveAdditionCount);
            jsonObject.put("added_count",archiveAdditionCount);
            jsonObject.put("total_count",totalCount);
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in addArchiveEntry ", e);
        }
        // Reset outside the try, so the flag returns to false both after normal completion and
        // after any caught exception.
        addArchiveEntriesPreviousState = false;
        return jsonArray;
    }

    /**
     * Appends two strings per existing row: FILE_NAME from its last separator onward, and
     * FILE_NAME itself. When FILE_NAME is exactly archive, the full form is prefixed with the
     * server.home system property and a separator. archiveList is a List, so each later contains
     * check scans every entry.
     */
    private static void populateArchiveList(List<String> archiveList) {
        Long archiveCount = 0L;
        LOGGER.info("Archive Entries --- Started");
        try {
            DataObject dataObject = ArchiveUtil.getDOForArchiveTable("SysArchivedFiles");
            Iterator rowIterator = dataObject.getRows("SysArchivedFiles");
                while (rowIterator.hasNext()) {
                    Row eachRow = ((Row) rowIterator.next());
                    String fileName = (String)eachRow.get("FILE_NAME");
                    String actualFilename = fileName.substring(fileName.lastIndexOf(File.separator));
                    archiveList.add(actualFilename);
                    if("archive".equals(fileName)){
                        fileName = System.getProperty("server.home")+File.separator+fileName;
                    }
                    archiveList.add(fileName);
                    archiveCount++;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception in populateArchiveList {0}", e.toString());
            }
            LOGGER.log(Level.INFO, "Archive Entries - Total : {0}",archiveCount);
            LOGGER.info("Archive Entries --- Completed");
    }

    /**
     * A file qualifies only when neither its absolute path nor its separator-plus-name form is in
     * archiveList, it isn't a directory, and its name ends in .gz.
     */
    private static boolean checkFlatFileValidityGz(final File fileEntry, String zipAbsoluteFileName, List<String> archiveList, String actualZipAbsoluteFilename) {
        return (!archiveList.contains(zipAbsoluteFileName) && !archiveList.contains(actualZipAbsoluteFilename) && !fileEntry.isDirectory() && fileEntry.getName().endsWith(".gz"));
    }
    /**
     * Same test with .zip. In the zip branch this is what filters out directories and files with
     * other extensions.
     */
    private static boolean checkFlatFileValidityZip(final File fileEntry, String zipAbsoluteFileName, List<String> archiveList, String actualZipAbsoluteFilename) {
        return (!archiveList.contains(zipAbsoluteFileName) && !archiveList.contains(actualZipAbsoluteFilename) && !fileEntry.isDirectory() && fileEntry.getName().endsWith(".zip") );

            }
    /**
     * Parses the leading date fields of an entry name in the JVM's default time zone.
     * DateFormat.parse reads from the start and ignores trailing text, so names that begin with
     * the expected fields and then continue still parse. On a parse failure the calendar keeps the
     * current time, so that entry's start becomes now.
     */
    private static long getStartTimeForFile(String fileName) {
        Calendar cal = new GregorianCalendar();
        try {
            cal.setTime(fileDateFormat.parse(fileName));
        } catch (ParseException e) {
            LOGGER.log(Level.INFO, "Exception while getting starttime for a file : {0} ", e.toString());
        }
        return cal.getTimeInMillis();
    }
    /**
     * Wraps the file in GZIP decompression and the sanitizing zip reader. It first requires the
     * date text that ArchiveUtil.getDateFromZipPath extracts from the path to parse. It then scans
     * entries other than directories, names containing archivedesc and .sgn files: START_TIME is
     * the earliest date parsed from entry names and END_TIME the latest entry modification time.
     * If no entry qualifies, the row gets Long.MAX_VALUE and Long.MIN_VALUE.
     */
    private static Boolean processEachGz(String zipFileName, Row archiveRow) throws IOException {
        FileInputStream fileInputStream = null;
        ZipInputStreamWrapper zis;
        try {
            Long startTime = Long.MAX_VALUE;
            Long endTime = Long.MIN_VALUE;
            // A rule is built per call from the archive size limit and the blocked-extension and
            // allowed-content-type lists in ArchiveConstants; the reader applies it while entries
            // are read.
            ZipSanitizerRule rule = new ZipSanitizerRule("archive_safezip_validator", "error", ArchiveConstants.MAX_ARCHIVE_SIZE.longValue(), 1,10_000, null, ArchiveConstants.BLOCKED_EXTENSIONS, ArchiveConstants.ALLOWED_CONTENT_TYPES, null);
            fileInputStream = new FileInputStream(zipFileName);
            zis = new ZipInputStreamWrapper(new GZIPInputStream(fileInputStream), rule);
            // Validates that the archive path carries a parsable date
            fileDateFormat.parse(ArchiveUtil.getDateFromZipPath(zipFileName));
            ZSecZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory() && !entry.getName().contains("archivedesc") && !entry.getName().endsWith(".sgn")) {
                    Long fileModificationTime = entry.getLocalZipEntry().getLastModifiedTimeEpoch();
                    Long fileCreationTime = getStartTimeForFile(entry.getName());
                    if (fileCreationTime < startTime)
                        startTime = fileCreationTime;
                    if (fileModificationTime > endTime)
                        endTime = fileModificationTime;
                }
            }
            archiveRow.set("START_TIME", startTime);
            archiveRow.set("END_TIME", endTime);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in processEachGz {0}", e.toString());
            return false;
        }
        finally {
            // The declared IOException can only come from this close, since everything in the try
            // is caught and turned into false.
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return true;
    }
    /**
     * Runs the same entry scan as processEachGz on the raw file without a GZIP layer. It also
     * catches exceptions from closing the stream, so it never throws and always returns true or
     * false.
     */
    private static Boolean processEachZip(String zipFileName, Row archiveRow) {
        ZipInputStreamWrapper zis;
        FileInputStream fileInputStream = null;
        try {
            Long startTime = Long.MAX_VALUE;
            Long endTime = Long.MIN_VALUE;
            fileInputStream = new FileInputStream(zipFileName);
            ZipSanitizerRule rule = new ZipSanitizerRule("archive_safezip_validator", "error", ArchiveConstants.MAX_ARCHIVE_SIZE.longValue(), 1,10_000, null, ArchiveConstants.BLOCKED_EXTENSIONS, ArchiveConstants.ALLOWED_CONTENT_TYPES, null);
            zis = new ZipInputStreamWrapper(fileInputStream, rule);
            // Validates that the archive path carries a parsable date
            fileDateFormat.parse(ArchiveUtil.getDateFromZipPath(zipFileName));
            ZSecZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory() && !entry.getName().contains("archivedesc") && !entry.getName().endsWith(".sgn")) {
                    Long fileModificationTime = entry.getLocalZipEntry().getLastModifiedTimeEpoch();
                    Long fileCreationTime = getStartTimeForFile(entry.getName());
                    if (fileCreationTime < startTime)
                        startTime = fileCreationTime;
                    if (fileModificationTime > endTime)
                        endTime = fileModificationTime;
                }
            }
            archiveRow.set("START_TIME", startTime);
            archiveRow.set("END_TIME", endTime);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in processEachZip {0}", e.toString());
            return false;
        }
        finally {
            try {
                if(fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception in closing the stream {0}", e.toString());
            }
        }
        return true;
    }
    /**
     * Derives a server name from the location through ELAModule. When the location is a UNC path
     * and the lower-cased name is not yet in the status map, the server is added as a remote
     * entry. The method then returns the map's value for the lower-cased name, so names differing
     * only in case share one entry, and a non-UNC location absent from the map yields null.
     */
    public static Long getServerIdFromArchiveLocation(String archiveLocation) {
        String serverName = ELAModule.getServerFromLocation(archiveLocation);
        boolean isShared = BackupDBUtil.isValidUNCPath(archiveLocation);
        if(isShared && !ArchiveConfigurationManager.getArchiveServerStatusMap().containsKey(serverName.toLowerCase())){
            ArchiveConfigurationManager.addServerEntry(serverName, ArchiveConstants.ArchiveZipLocation.REMOTE.getValue());
        }
        return (Long) ArchiveConfigurationManager.getArchiveServerStatusMap().get(serverName.toLowerCase());
    }
}
