/*
 * Static helpers for the archive subsystem. They track archive flat files in the ArchiveFlatFiles
 * table and check their integrity with SHA-256 checksums, and they check zipped archives by
 * modification time and an embedded .sgn signature entry. They also update ArchiveLoader and
 * SysArchivedFiles rows, convert retention and size units, gzip strings, and look up
 * configurations and locations from Container and ExtendedArchiveConfiguration. A flat file's row
 * is created with status 1 and a placeholder checksum by addFlatFileEntry. When the file is
 * closed, updateCheckSumEntry stores its real checksum and updateFlatFileStatus moves it to status
 * 2. On reopen, checkArchiveFlatFileTamperStatus compares the row with the file, and
 * updateFileStatusBeforeZipping rechecks every status-2 row before zipping.
 */
package com.calvodex.ela.server.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.util.TimeStampingAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.config.ExtendedArchiveConfiguration;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.store.ArchiveErrorPossibilities;
import com.calvodex.ela.server.archive.store.file.ArchiveFile;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.elasticsearch.client.Client;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Holds only static methods; the logger is the one field. All other shared state lives in database
 * tables and in the Container and ExtendedArchiveConfiguration singletons.
 */
public class ArchiveUtil {

    private static final Logger LOGGER = Logger.getLogger(ArchiveUtil.class.getName());

    //Gets the DO with the host's current (status 1) flat files of the given archive format
    public static DataObject getCurrentArchiveFlatFileDO(Long hostID, final String appName) {
        // Passes comparator 0 and no sort to the general query. It returns null when that query
        // throws, because getArchiveFlatFilesDO swallows the exception.
        return getArchiveFlatFilesDO(hostID, appName, 1, 0, null);
    }

    /**
     * Selects every column of ArchiveFlatFiles for one host and format, with STATUS compared to
     * the given value using the caller's comparator. Rows are sorted only when sortCol is given.
     * Any exception is printed and the method returns null, so callers must allow for a null
     * DataObject.
     */
    public static DataObject getArchiveFlatFilesDO(Long hostID, final String formatName, Integer status, Integer statusComparator, SortColumn sortCol) {
        DataObject DO = null;
        try {
            SelectQuery selectFiles = new SelectQueryImpl(Table.getTable("ArchiveFlatFiles"));
            selectFiles.addSelectColumn(Column.getColumn("ArchiveFlatFiles", "*"));
            selectFiles.setCriteria(getArchiveFlatFileCriteria(hostID, formatName, status, statusComparator));
            if (sortCol != null) {
                selectFiles.addSortColumn(sortCol);
            }
            // This read goes through getPersistenceLite, while the update methods in this class
            // write through getPersistence.
            DO = PersistenceDBUtil.getPersistenceLite().get(selectFiles);
        } catch (final Exception e) {
            e.printStackTrace();

        }
        return DO;

    }

    /**
     * Moves every status-1 row of the host and format to status 2 in one update query, without
     * loading the rows first. A DataAccessException is printed and not rethrown.
     */
    public static void updateCurrentArchiveToClosed(Long hostID, final String formatname) {
        try {
            final UpdateQuery updateArchiveStatus = new UpdateQueryImpl("ArchiveFlatFiles");
            updateArchiveStatus.setCriteria(getArchiveFlatFileCriteria(hostID, formatname, 1, 0));
            updateArchiveStatus.setUpdateColumn("STATUS", 2);
            PersistenceDBUtil.getPersistence().update(updateArchiveStatus);
        } catch (final DataAccessException e) {
            e.printStackTrace();

        }

    }

    /**
     * ANDs three conditions: HOST_ID equal to hostID, STATUS against status using the caller's
     * comparator, and ARCHIVE_FORMAT_ID equal to the ID that ArchiveFormatsManager returns for
     * formatName. A null statusComparator throws on intValue().
     */
    public static Criteria getArchiveFlatFileCriteria(Long hostID, final String formatName, Integer status, Integer statusComparator) {
        Criteria crit = new Criteria(Column.getColumn("ArchiveFlatFiles", "HOST_ID"), hostID, 0);
        crit = crit.and(new Criteria(Column.getColumn("ArchiveFlatFiles", "STATUS"), status, statusComparator.intValue()));
        crit = crit.and(new Criteria(Column.getColumn("ArchiveFlatFiles", "ARCHIVE_FORMAT_ID"), ArchiveFormatsManager.getInstance().getArchiveFormat(formatName).getFormatID(), 0));
        return crit;
    }

    /**
     *
     * @param aFile archive file object
     * @return String checksum
     */
    public static String getCheckSum(ArchiveFile aFile) {
        // Always uses SHA256. updateCheckSumEntry stores checksums through this same method, so
        // stored and recomputed values use one algorithm and can be compared.
        return getCheckSum(aFile.getFileName(), "SHA256");
    }

    /**
     *
     * @param fileName name of the file
     * @param checkSumType can be either MD5 or "SHA256"
     * @return String checksum
     */
    public static String getCheckSum(final String fileName, String checkSumType) {
        // Returns null when the file can't be opened through SecurityFileUtil, for example when
        // Container's blacklisted paths refuse it. It also returns null when checkSumType is
        // neither "SHA256" nor "MD5", because the switch has no default. DigestUtils reads the
        // whole stream, and the finally block closes it in every case.
        FileInputStream fis = null;
        String checkSum = null;
        try {
            fis = SecurityFileUtil.getFileInputStream(fileName, null, Container.getBlacklistedPaths());
            switch (checkSumType) {
                case "SHA256":
                    checkSum = DigestUtils.sha256Hex(fis);
                    break;
                case "MD5":
                    checkSum = DigestUtils.md5Hex(fis);
                    break;
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting checksum for a file : {0} ", e.toString());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return checkSum;
    }

    //The file is tampered when the DB checksum is present and differs from the file's current checksum
    public static boolean isArchiveFlatFileTampered(String dbCheckSum, ArchiveFile aFile) {
        // A null stored checksum means nothing to compare, so the file is not tampered. If the
        // file can't be read, getCheckSum returns null and equalsIgnoreCase(null) is false, so an
        // unreadable file is reported as tampered.
        if (dbCheckSum != null) {
            File file = new File(aFile.getFileName());
            String checkSum = getCheckSum(aFile);
            if (!dbCheckSum.equalsIgnoreCase(checkSum)) {
                LOGGER.log(Level.INFO, "Checksum miss-match for this archive flat file : {0} Db checksum  : {1} file checksum : {2} file Modif time : {3} ", new Object[]{aFile.getFileName(), dbCheckSum, checkSum, file.lastModified()});
                return true;
            }
        }
        return false;
    }

    //The file is tampered when the DB checksum is present and differs from the file's current checksum
    public static boolean isArchiveFlatFileTampered(String dbCheckSum, String fileName) {
        // Same rule as the ArchiveFile overload, keyed by path. A null stored checksum gives
        // false, and a null computed checksum, such as from an unreadable file, gives true.
        if (dbCheckSum != null) {
            File file = new File(fileName);
            String checkSum = getCheckSum(fileName, "SHA256");
            if (!dbCheckSum.equalsIgnoreCase(checkSum)) {
                LOGGER.log(Level.INFO, "Checksum miss-match for this archive flat file : {0} Db checksum : {1} file checksum : {2} file Modif time : {3} ", new Object[]{fileName, dbCheckSum, checkSum, file.lastModified()});
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the zip's modification time differs from archived_time, or when it carries
     * a signature entry that TimeStampingAPI verifies with a result above 0. Every other case
     * returns false, including any exception, such as a missing or unreadable zip.
     */
    public static boolean isArchiveZipFileTampered(String zipName, Long archived_time) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipName);
            // The signature entry name comes from the zip path with its last ".zip" replaced by
            // ".sgn". For example, "dir/a.zip" looks up the entry "dir/a.sgn".
            String signFileName = zipName.substring(0, zipFile.getName().lastIndexOf(".zip")) + ".sgn";
            ZipEntry signZipEntry = zipFile.getEntry(signFileName);
            // The cheaper timestamp check runs first. A modified file returns true before any
            // signature verification.
            boolean flag = isFileModified(zipName, archived_time);
            if (flag) {
                return true;
            }
            if (signZipEntry != null && TimeStampingAPI.getInstance().verify(zipFile, signFileName) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    //compare the archived time and last modified time of an existing file, if the time is same, then the file is not tampered, if the time is different,
    //then the file is tampered.
    public static boolean isFileModified(String fileName, Long modifiedTime) {
        // A missing file counts as unmodified, and any difference from modifiedTime, even 1 ms,
        // counts as modified. modifiedTime is unboxed for the comparison, so null throws
        // NullPointerException.
        File fileObj = new File(fileName);
        if (fileObj.exists() && (fileObj.lastModified() != modifiedTime)) {
            return true;
        }
        return false;
    }

    public static void updateFileStatusBeforeZipping(Long hostID, final String formatName) {
        try {
            // Only status-2 rows are rechecked here. Status-1 rows are handled by
            // checkArchiveFlatFileTamperStatus.
            final DataObject listOfFilesDO = getArchiveFlatFilesDO(hostID, formatName, 2, 0, null);
            final Iterator filesIT = listOfFilesDO.getRows("ArchiveFlatFiles");
            while (filesIT.hasNext()) {
                Row flatFileRow = (Row) filesIT.next();
                String fileName = (String) flatFileRow.get("FILE_NAME");
                String checkSum = (String) flatFileRow.get("CHECKSUM");
                // Files that no longer exist are skipped, and rows with a null CHECKSUM never
                // count as tampered. Only an existing file whose SHA-256 differs from its row
                // moves to status 3.
                if (isFileExists(fileName) && isArchiveFlatFileTampered(checkSum, fileName)) {
                    flatFileRow.set("STATUS", 3);
                    LOGGER.log(Level.INFO, "Archive Integrity Alert: Tampered file not found : {0}", fileName);

                    // updateRow only marks the row in the in-memory DataObject. The single update
                    // below writes every changed row at once.
                    listOfFilesDO.updateRow(flatFileRow);
                }

            }

            PersistenceDBUtil.getPersistence().update(listOfFilesDO);
        } catch (final DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one ArchiveFlatFiles row per new flat file. It holds status 1 and
     * ArchiveConstants.DEFAULT_CHECKSUM until updateCheckSumEntry replaces the checksum once the
     * file is closed.
     */
    public static void addFlatFileEntry(final Long hostID, final String hostName, final String appName, final String fileName) {
        try {
            final DataObject flatFileDo = PersistenceDBUtil.getPersistence().constructDataObject();
            final Row newFlatFileRow = new Row("ArchiveFlatFiles");

            newFlatFileRow.set("HOST_ID", hostID);
            newFlatFileRow.set("FILE_NAME", fileName);

            newFlatFileRow.set("STATUS", 1);
            newFlatFileRow.set("ARCHIVE_FORMAT_ID", ArchiveFormatsManager.getInstance().getArchiveFormat(appName).getFormatID());

            newFlatFileRow.set("CHECKSUM", ArchiveConstants.DEFAULT_CHECKSUM);
            flatFileDo.addRow(newFlatFileRow);
            PersistenceDBUtil.getPersistence().add(flatFileDo);
        } catch (final DataAccessException e) {
            e.printStackTrace();
        }
    }

    public static boolean isFileExists(String file) {
        final File f = new File(file);
        return f.exists();
    }

    /**
     * Writes the file's SHA-256 and its min and max record times to every row whose FILE_NAME
     * equals the file's name. A null argument is ignored.
     */
    public static void updateCheckSumEntry(final ArchiveFile archiveFileThatIsClosed) {
        if (archiveFileThatIsClosed != null) {
            try {
                File file = new File(archiveFileThatIsClosed.getFileName());
                // A missing file also reports length 0, so both empty and missing files leave the
                // row untouched and keep its previous checksum.
                if (file.length() > 0) {
                    final UpdateQuery updateCheckSum = new UpdateQueryImpl("ArchiveFlatFiles");
                    updateCheckSum.setCriteria(new Criteria(Column.getColumn("ArchiveFlatFiles", "FILE_NAME"), archiveFileThatIsClosed.getFileName(), 0));
                    updateCheckSum.setUpdateColumn("CHECKSUM", getCheckSum(archiveFileThatIsClosed));
                    updateCheckSum.setUpdateColumn("MIN_RECORD_TIME", archiveFileThatIsClosed.getMinRecordTime());
                    updateCheckSum.setUpdateColumn("MAX_RECORD_TIME", archiveFileThatIsClosed.getMaxRecordTime());
                    PersistenceDBUtil.getPersistence().update(updateCheckSum);
                }
            } catch (final DataAccessException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Matches only on FILE_NAME, so every row with this path moves to status 2, whatever its host
     * or format. A null argument is ignored.
     */
    public static void updateFlatFileStatus(final ArchiveFile archiveFileThatIsClosed) {
        if (archiveFileThatIsClosed != null) {
            try {
                final UpdateQuery updateCheckSum = new UpdateQueryImpl("ArchiveFlatFiles");
                updateCheckSum.setCriteria(new Criteria(Column.getColumn("ArchiveFlatFiles", "FILE_NAME"), archiveFileThatIsClosed.getFileName(), 0));
                updateCheckSum.setUpdateColumn("STATUS", 2);
                PersistenceDBUtil.getPersistence().update(updateCheckSum);
            } catch (final DataAccessException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     *
     * @param flushTime time to set as last modified time
     * @param archiveFlatFileName file name archive flat file name
     */
    public static void updateLastModif(final Long flushTime, final String archiveFlatFileName) {
        final File archiveFlatFile = new File(archiveFlatFileName);
        // setLastModified returns false on failure instead of throwing, so the failure is only
        // logged. flushTime is unboxed here, so null throws NullPointerException.
        boolean setStatus = archiveFlatFile.setLastModified(flushTime);
        if(!setStatus)
        {
            LOGGER.log(Level.INFO, "Error in updating flat file - last modified time for : {0} as {1}", new Object[]{archiveFlatFileName, flushTime});
        }
    }

    //Checks the given flat file against the host's current entries: other current entries are closed,
    //a tampered file is marked so, and a file with no current entry is reported as new or already existing
    public static int checkArchiveFlatFileTamperStatus(Long hostID, final String formatName, final ArchiveFile aFile) {
        // Status starts at 1, and a DataAccessException returns the value reached so far. The
        // final values are: 1 when a current row for this file matches its checksum, 3 when it
        // doesn't, 2 when no current row names the file and no row anywhere does, and 4 when no
        // current row names it but some other row does.
        int status = 1;
        try {
            boolean existingFile = false;
            final DataObject localFlatFileDo = getCurrentArchiveFlatFileDO(hostID, formatName);
            final Iterator filesIT = localFlatFileDo.getRows("ArchiveFlatFiles");
            while (filesIT.hasNext()) {
                Row flatFileRow = (Row) filesIT.next();
                String flatFileName = (String) flatFileRow.get("FILE_NAME");
                // Names are compared ignoring case. If two current rows match, the later row's
                // outcome decides the status.
                if (aFile.getFileName().equalsIgnoreCase(flatFileName)) {
                    existingFile = true;
                    if (isArchiveFlatFileTampered((String) flatFileRow.get("CHECKSUM"), aFile)) {
                        flatFileRow.set("STATUS", 3);
                        localFlatFileDo.updateRow(flatFileRow);
                        status = 3;
                        LOGGER.log(Level.INFO, "Archive Integrity Alert: Tampered file not found : {0}", flatFileName);

                    } else {
                        // In the intact branch, the stored checksum goes back to the placeholder
                        // because the file is about to be appended to again. The stored record
                        // times are copied into aFile so the time range carries on from where it
                        // stopped.
                        flatFileRow.set("CHECKSUM", ArchiveConstants.DEFAULT_CHECKSUM);
                        localFlatFileDo.updateRow(flatFileRow);
                        status = 1;
                        Long minTime = (Long) flatFileRow.get("MIN_RECORD_TIME");
                        Long maxTime = (Long) flatFileRow.get("MAX_RECORD_TIME");
                        if (minTime != null) {
                            aFile.setMinRecordTime(minTime);
                        }
                        if (maxTime != null) {
                            aFile.setMaxRecordTime(maxTime);
                        }
                    }
                } else {
                    // Every other current row for this host and format moves to status 2. After
                    // the update, only rows named like aFile can stay in status 1.
                    flatFileRow.set("STATUS", 2);
                    localFlatFileDo.updateRow(flatFileRow);
                }
            }
            if (!existingFile) {
                status = 2;

                if (isNewFileAlreadyExists(aFile.getFileName())) {
                    status = 4;
                }
            }
            // All row changes above are written in this one update. Rows marked 3 or 2 are not
            // persisted if the loop throws first.
            PersistenceDBUtil.getPersistence().update(localFlatFileDo);
        } catch (final DataAccessException e) {
            e.printStackTrace();
        }

        return status;

    }

    /**
     * Checks rows of any host, format or status for an exact FILE_NAME match. A
     * DataAccessException is printed and reported as false.
     */
    public static boolean isNewFileAlreadyExists(String fileName) {
        try {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("ArchiveFlatFiles"));
            sq.setCriteria(new Criteria(Column.getColumn("ArchiveFlatFiles", "FILE_NAME"), fileName, 0));
            sq.addSelectColumn(Column.getColumn("ArchiveFlatFiles", "*"));
            final DataObject dobj = PersistenceDBUtil.getPersistence().get(sq);
            if (dobj.size("ArchiveFlatFiles") > 0) {
                return true;
            }
        } catch (final DataAccessException e3) {
            e3.printStackTrace();
        }
        return false;
    }

    /**
     * The delete query gets no criteria, so it is not narrowed to any host, format or status.
     */
    public static void disableArchiveIntegrityHandler() {
        try {
            final DeleteQuery deleteQuery = new DeleteQueryImpl("ArchiveFlatFiles");
            PersistenceDBUtil.getPersistence().delete(deleteQuery);
        } catch (final DataAccessException e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Uses the native handle only when the native library is loaded and returns a non-zero handle.
     * Every other path opens an ordinary append-mode stream. A reflection failure is rethrown as
     * IllegalStateException rather than falling back.
     */
    public static FileOutputStream getStreamUsingWindowsHandle(String fileName) throws FileNotFoundException {
        FileDescriptor fd = new FileDescriptor();
        if (ELANativeHandler.isLibLoaded()) {
            long handle = ELANativeHandler.getFileHandleForWriteStream(fileName);
            if (handle != 0) {
                try {
                    Field handleField = FileDescriptor.class.getDeclaredField("handle");
                    handleField.setAccessible(true);
                    handleField.setLong(fd, handle);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // The native handle is set into the descriptor's private handle field, which on
                // JDK 9 and later needs java.base/java.io opened to this code. A
                // handle of 0 means the native open failed, and the plain stream is used instead.
                return new FileOutputStream(fd);
            } else {
                return new FileOutputStream(new File(fileName), true);
            }
        } else {
            return new FileOutputStream(new File(fileName), true);
        }
    }
 
    
    /**
     * hostNameVsTypeMap must hold an entry for hostID. An unknown ID makes the outer lookup return
     * null, and the "TYPE" lookup then throws NullPointerException.
     */
    public static String getHostType(Long hostID){
    	return HostDBHandler.hostNameVsTypeMap.get(hostID).get("TYPE");
    }
    
    /**
     * Rotates the current-file pointer of an ArchiveLoader row. For example, hash CURRENT_FILE "a"
     * with no LOADED_FILES and fileName "b" gives CURRENT_FILE "b", LOADED_FILES "a" and
     * READ_LINE_COUNT 0, and adds "a" to loadedFilesList. A later call with "c" makes LOADED_FILES
     * "a,b".
     */
    public static void updateArchiveLoaderCurrentFile(Hashtable hash, List<String> loadedFilesList, Long al_id, String fileName, String tablename) {
        // Any other table name is ignored entirely. Neither the hash nor the database changes.
        if (tablename.equalsIgnoreCase("ArchiveLoader")) {
            String currentFile = (String) hash.get("CURRENT_FILE");
            String loadedFiles = (String) hash.get("LOADED_FILES");
            if (currentFile != null) {
                //Same file is tried for loading so no need to update
                if (currentFile.equals(fileName)) {
                    return;
                }
                // The file being replaced counts as fully loaded, so it goes to the caller's list
                // as well as to the comma-separated LOADED_FILES column.
                loadedFilesList.add(currentFile);
                loadedFiles = (loadedFiles == null) ? currentFile : (loadedFiles + "," + currentFile);
                currentFile = fileName;
            } else {
                currentFile = fileName;
            }
            final HashMap temp = new HashMap();
            temp.put("CURRENT_FILE", currentFile);
            if (loadedFiles != null) {
                temp.put("LOADED_FILES", loadedFiles);
            }
            // The line count restarts at 0 because it refers to the new current file.
            temp.put("READ_LINE_COUNT", 0);
            // The cached hash gets the same values as the row, so the caller's view matches the
            // database after the update.
            hash.putAll(temp);
            updateArchiveStatus("ArchiveLoader", al_id, temp);
        }
    }

    /**
     * Copies a row into a Hashtable keyed by column name. Null column values are skipped because
     * Hashtable rejects null values with NullPointerException.
     */
    public static Hashtable getProperties(final Row row) {
        Hashtable hash = new Hashtable();
        final List list = row.getColumns();
        for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
            final String key = (String) iterator.next();
            if (row.get(key) != null) {
                hash.put(key, row.get(key));
            }
        }
        return hash;
    }

    /**
     * ArchiveLoader and ESLoader rows are looked up by AL_ID and SysArchivedFiles rows by AFID.
     * Any other table name leaves the criteria null.
     */
    public static DataObject getArchiveTableDO(final String tableName, final Long id) {
        Criteria crit=null;
        if("ArchiveLoader".equals(tableName)){
        	crit = new Criteria(Column.getColumn(tableName, "AL_ID"), id, 0);
        }else if("SysArchivedFiles".equals(tableName)){
        	 crit = new Criteria(Column.getColumn(tableName, "AFID"), id, 0);
        }else if("ESLoader".equals(tableName)){
        	 crit = new Criteria(Column.getColumn(tableName, "AL_ID"), id, 0);
        	
        }
        // A null id returns null without querying. A DataAccessException also returns null, so
        // callers must handle a null DataObject.
        if (id != null) {
            try {
                return PersistenceDBUtil.getPersistence().get(tableName, crit);
            } catch (DataAccessException exception) {
                exception.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Writes each map entry as column name and value onto the single row for id. It returns false
     * only when the row is missing. Any exception, including a null DataObject from
     * getArchiveTableDO, is printed, and the method still returns true.
     */
    public static boolean updateArchiveStatus(final String tableName, final Long id, final HashMap hash) {
        try {
            DataObject dObj = getArchiveTableDO(tableName, id);
            Row row = dObj.getRow(tableName);
            if (row == null) {
                return false;
            }

            if (hash != null) {
                final Iterator iterator = hash.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    row.set(key, hash.get(key));
                }
            }
            dObj.updateRow(row);
            PersistenceDBUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Single-column form of the map overload. The same return rules apply, but the result is
     * discarded.
     */
    public static void updateArchiveStatus(final String tableName, final Long id, final Object key, final Object value) {
        final HashMap map = new HashMap();
        map.put(key, value);
        updateArchiveStatus(tableName, id, map);
    }

    /**
     * Only the strings "0" to "7" are mapped to facility names. Any other value comes back
     * unchanged, and a null facility throws NullPointerException in the switch.
     */
    public static String getSysFacilityString(final String facility) {
        switch (facility) {
            case "0":
                return "Auth";
            case "1":
                return "AuthPriv";
            case "2":
                return "User";
            case "3":
                return "FTP";
            case "4":
                return "Daemon";
            case "5":
                return "Info";
            case "6":
                return "Kernel";
            case "7":
                return "Mail";
            default:
                return facility;
        }
    }

    public static String getDateFromZipPath(String path) {
        String date = null;
        if (path != null) {
            // Removes lowercase 8-4-4-4-12 hexadecimal UUIDs, so a UUID placed before the
            // extension doesn't shift the slice below.
            path = path.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})", "");
            // Takes the 19 characters right before the last dot. For example,
            // "rep_ABCDEFGHIJKLMNOPQRS.zip" yields "ABCDEFGHIJKLMNOPQRS". Fewer than 19 characters
            // before the dot, or no dot at all, makes substring throw.
            date = path.substring(path.lastIndexOf(".") - 19, path.lastIndexOf("."));
        }
        return date;
    }

    /**
     * The gzip stream must be closed before toByteArray, because closing writes the remaining
     * deflated data and the gzip trailer. Reading the buffer earlier would give a truncated
     * stream.
     */
    public static byte[] gzipCompression(byte[] text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(text);
        gzip.close();
        return bos.toByteArray();

    }

    /**
     * Encodes the text as UTF-8. Closing the writer also closes the gzip stream underneath, which
     * writes the trailer before the bytes are read.
     */
    public static byte[] gzipCompression(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        OutputStreamWriter osw = new OutputStreamWriter(gzip, StandardCharsets.UTF_8);
        osw.write(text);
        osw.close();

        return bos.toByteArray();

    }

    /**
     * Inverse of the String overload of gzipCompression. It reads UTF-8 text in 1024-char chunks
     * until read returns -1. Bytes that aren't gzip data raise an IOException.
     */
    public static String gzipDecompress(byte[] bytes) throws IOException {

        InputStreamReader isr = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes)), StandardCharsets.UTF_8);
        StringWriter sw = new StringWriter();
        char[] chars = new char[1024];
        for (int len; (len = isr.read(chars)) > 0;) {
            sw.write(chars, 0, len);
        }

        return (sw.toString());

    }

    /**
     * Parses each element's string form as a long. The first element that fails stops the loop
     * silently, leaving that slot and all later slots null. For example, ["5","x","7"] gives [5,
     * null, null].
     */
    public static Long[] jsonArrayToLongarray(JSONArray array) throws JSONException {
        Long[] result = new Long[array.length()];
        try {
            for (int index = 0; index < array.length(); index++) {
                result[index] = Long.parseLong(array.optString(index));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns -1 when the name doesn't end in ".zip", when no signature entry exists, or when any
     * exception occurs. Otherwise it returns the value from TimeStampingAPI.verify.
     */
    public static int verifySignature(File fileName, long archived_time, long status) {

        int signStatus = -1;
        if (!fileName.getName().endsWith(".zip")) {
            return signStatus;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(fileName);
            // Unlike isArchiveZipFileTampered, the entry name is built from the bare file name
            // without its directory. For example, "/x/a.zip" looks up "a.sgn".
            final String signFileName = fileName.getName().substring(0, fileName.getName().lastIndexOf(".zip")) + ".sgn";
            final ZipEntry signZipEntry = zipFile.getEntry(signFileName);
            LOGGER.log(Level.FINE, "Signature fileName :::::: {0} Signature zipEntry = {1}", new Object[]{signFileName, signZipEntry});
            if (signZipEntry != null) {
                int sigStatus = TimeStampingAPI.getInstance().verify(zipFile, signFileName);
                signStatus = sigStatus;
            }
            LOGGER.log(Level.FINE, "Signature Verification Status = {0}", signStatus);
        } catch (Exception e2) {
            LOGGER.log(Level.INFO, "Exception while Verifying signature :::::: {0}", e2.toString());
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e1) {
                LOGGER.log(Level.INFO, "Exception while closing stream when verifying signature - {0}", e1.toString());
            }
        }
        return signStatus;
    }

    /**
     * Converts a retention value to milliseconds, with months as 30 days, years as 365 days, and
     * any other mode treated as hours. For example, 2 DAYS is 2*86,400,000 = 172,800,000. The
     * value -1 is passed through unchanged so it keeps its special meaning.
     */
    public static long getTimeInMillis(long time, String mode) {

        if (time == -1) {
            return time;
        }
        switch (mode) {
            case "YEARS":
                return time * 365 * 24 * 60 * 60 * 1000;
            case "MONTHS":
                return time * 30 * 24 * 60 * 60 * 1000;
            case "WEEKS":
                return time * 7 * 24 * 60 * 60 * 1000;
            case "DAYS":
                return time * 24 * 60 * 60 * 1000;
            default:
                return time * 60 * 60 * 1000;
        }
    }

    /**
     * Converts a size to bytes in powers of 1024, with any unknown mode treated as MB. For
     * example, 3 KB is 3072 and 2 GB is 2,147,483,648.
     */
    public static long getFileSizeInBytes(long size, String mode) {

        switch (mode) {
            case "GB":
                return size * 1024L * 1024L * 1024L;
            case "MB":
                return size * 1024L * 1024L;
            case "KB":
                return size * 1024L;
            default:
                return size * 1024L * 1024L;
        }
    }

    /**
     * For ".gz" files, returns UNCOMPRESSED_SIZE from the embedded archivedesc.properties. The
     * result is null when no such entry is seen, and 0 when the value is missing or not a number,
     * since Long.parseLong(null) also throws NumberFormatException. Other files return the sum of
     * their zip entry sizes.
     */
    public static Long getZipFileUncompressedSize(String fileName) throws IOException, BaseStatusCode {
        // The sanitizer rule applies ArchiveConstants' size limit, blocked extensions and allowed
        // content types while the .gz archive is read through ZipInputStreamWrapper.
        ZipSanitizerRule rule = new ZipSanitizerRule("archive_safezip_validator", "error", ArchiveConstants.MAX_ARCHIVE_SIZE, 1, 10000, null, ArchiveConstants.BLOCKED_EXTENSIONS, ArchiveConstants.ALLOWED_CONTENT_TYPES, null);
        if (fileName.endsWith(".gz")) {
            ZipInputStreamWrapper zis = null;
            try {
                zis = new ZipInputStreamWrapper(new GZIPInputStream(SecurityFileUtil.getFileInputStream(fileName, null, Container.getBlacklistedPaths())), rule);
                ZSecZipEntry entry;
                // Scanning stops as soon as the stream reports no more available bytes, so entries
                // after that point are never inspected.
                while (zis.available() != 0) {
                    entry = zis.getNextEntry();
                    if (entry != null) {
                        if (entry.getName().equals("archivedesc.properties")) {
                            final Properties prop = new Properties();
                            prop.load(new InputStreamReader(zis.getStream(), "UTF8"));
                            return Long.parseLong((String) prop.get("UNCOMPRESSED_SIZE"));
                        }
                    }
                }
                return null;
            } catch (final NumberFormatException nfe) {
                return 0L;
            } finally {
                if (zis != null) {
                    zis.close();
                }
            }
        }
        final ZipFile zipFile = new ZipFile(fileName);
        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            long fileSize = 0;
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                fileSize += entry.getSize();
            }
            return fileSize;
        } finally {
            zipFile.close();
        }
    }

    /**
     * Loads archivedesc.properties from a zip or gzipped zip as UTF-8 and returns it, or null when
     * no such entry is found. This path opens the file with a plain FileInputStream, and IO errors
     * propagate to the caller.
     */
    public static Properties getArchiveProperties(String fileName) throws IOException {
        ZipInputStream zis = null;
        try {
            if (fileName.endsWith(".gz")) {
                zis = new ZipInputStream(new GZIPInputStream(new FileInputStream(fileName)));
            } else {
                zis = new ZipInputStream(new FileInputStream(fileName));
            }
            ZipEntry entry;
            while (zis.available() != 0) {
                entry = zis.getNextEntry();
                if (entry != null) {
                    if (entry.getName().equals("archivedesc.properties")) {
                        final Properties prop = new Properties();
                        prop.load(new InputStreamReader(zis, "UTF8"));
                        return prop;
                    }
                }
            }
            return null;
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Treats a file as an archive only when some entry is named archivedesc.properties. Any
     * exception, such as from a non-zip or corrupt file, is logged and returns false.
     */
    public static boolean isArchiveFile(String fileName) throws IOException {
        ZipInputStream zipInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            if (fileName.endsWith(".gz")) {
                zipInputStream = new ZipInputStream(new GZIPInputStream(fileInputStream));
            } else {
                zipInputStream = new ZipInputStream(fileInputStream);
            }
            ZipEntry eachZipEntry;
            while ((eachZipEntry = zipInputStream.getNextEntry()) != null) {
                if (eachZipEntry.getName().equals("archivedesc.properties")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Treating as not an ELA archive file due to the following exception: {0}", e);
        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return false;

    }

    /**
     * Without LOCAL_TIME, the raw log is returned unchanged. With it, TIME is formatted as "MMM dd
     * HH:mm:ss " in the default locale and zone and inserted after the first '>'. For example,
     * "<13>msg" becomes "<13>" followed by the formatted time and "msg". With no '>', indexOf
     * gives -1, so the time is put at the very start.
     */
    public static String getUpdatedLogWithTime(JSONObject log) throws JSONException {
        if (log.has("LOCAL_TIME")) {
            String rawLog = log.optString("FULLLOG", null);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(CommonUtil.getLongObject(log.get("TIME")));
            //Insert the log time (without year) after the priority part of the raw log
            StringBuilder rawLogBuffer = new StringBuilder();
            rawLogBuffer.append(rawLog, 0, rawLog.indexOf(">") + 1);
            rawLogBuffer.append(new SimpleDateFormat("MMM dd HH:mm:ss ").format(cal.getTime()));
            rawLogBuffer.append(rawLog, rawLog.indexOf(">") + 1, rawLog.length());
            return rawLogBuffer.toString();
        } else {
            return log.optString("FULLLOG", null);
        }
    }

    /**
     * A Long is returned as is. A String is parsed first as a date by DateFormatUtil and then as a
     * plain number. Anything else, including Integer, null or an unparsable string, gets the
     * current time.
     */
    public static Long getLogTimeinMillis(Object time) {
        if (time instanceof Long) {
            return (Long) time;
        }
        if (time instanceof String) {
            try {
                return DateFormatUtil.getCalendarDate((String) time).getTime();
            } catch (ParseException pe) {
                try {
                    return Long.parseLong((String) time);
                } catch (NumberFormatException e1) {
                }
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Builds one of two relative URLs. For a loaded archive, it builds an adminCV link with the
     * AFID and an OSTYPE. Otherwise it builds a search link with the host and a format name. Any
     * exception, such as an unknown host in DeviceCache, is logged and returns null.
     */
    public static String getReportsURL(JSONObject tempObject, boolean databaseLoaded) {
        StringBuilder url = new StringBuilder();
        try {
            if (databaseLoaded) {
                url.append("/event/adminCV" + "?");
                url.append("&afid=" + tempObject.optString("SysArchivedFiles_AFID", null));
                DeviceCategory logSource = DeviceCache.getInstance().getDeviceProperties(tempObject.getLong("SysArchivedFiles_HOST_ID")).getDeviceCategory();
                // OSTYPE is Windows when the device category is WINDOWS or its name appears in the
                // comma-separated list of supported cloud platforms. Every other category gets
                // Unix.
                if (logSource.equals(DeviceCategory.WINDOWS) || Arrays.asList(PropertyHandler.getInstance().getSupportedCloudPlatforms().split(",")).contains(logSource.getCategoryName())) {
                    url.append("&OSTYPE=" + "Windows");
                } else {
                    url.append("&OSTYPE=" + "Unix");
                }
                url.append("&dateFormat=" + "yyyy-MM-dd HH:mm:ss");
                url.append("&serverType=AS");
            } else {
                String formatName = tempObject.optString("SysArchivedFiles_TYPE", null);
                String hostId = tempObject.optString("SysArchivedFiles_HOST_ID", null);
                url.append("/event/index2.do?url=emberapp#/search?");
                url.append("&excludeFromSession=true");
                url.append("&fromTab=archive");
                url.append("&selHostId=" + hostId);
                url.append("&selHostName=" + tempObject.optString("Hosts_DISPLAY_NAME", null));
                // fName depends on the format. "ARCHIVE" becomes the device type of the host,
                // "sys_archive" becomes "All Log Types", and any other format name is used as is.
                // A missing SysArchivedFiles_TYPE gives null here, which throws and ends in the
                // null return.
                if (formatName.equals("ARCHIVE")) {
                    url.append("&fName=" + DeviceCache.getInstance().getDeviceProperties(Long.parseLong(hostId)).getDeviceType());
                } else {
                    if (formatName.equals("sys_archive")) {
                        formatName = "All Log Types";
                    }
                    url.append("&fName=" + formatName);
                }
                url.append("&fDesc=EventlogAnalyzer Archive File");
                
            }
            return String.valueOf(url);

        } catch (final Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during search query url preparation");
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            return null;
        }
    }

    /**
     * Returns the year of the row's START_TIME. It falls back to zipDate's year when the row is
     * missing or anything throws, for example a null DataObject for a null afid or a null
     * START_TIME being unboxed.
     */
    public static int getYearFromSysarchivedFile(final Long afid, final Calendar zipDate) {
        try {
            DataObject dObj = getArchiveTableDO("SysArchivedFiles", afid);
            Row row = dObj.getRow("SysArchivedFiles");
            if (row != null) {
                final Hashtable hash = ArchiveUtil.getProperties(row);
                final Long startTime = (Long) hash.get("START_TIME");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startTime);
                return cal.get(Calendar.YEAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipDate.get(Calendar.YEAR);
    }

    /**
     * Maps archive format names to device category names. "win_archive" becomes WINDOWS,
     * "ibm_as400" becomes AS400, and "sys_archive" becomes UNIX for hostType "Application" or
     * hostType itself otherwise. Any other format is returned unchanged.
     */
    public static String sanitizeArchiveFormatType(String fileFormatType, String hostType) {
        if (fileFormatType.equals("win_archive")) {
            return DeviceCategory.WINDOWS.getCategoryName();
        } else if (fileFormatType.equals("sys_archive")) {
            if (hostType.equals("Application")) {
                return DeviceCategory.UNIX.getCategoryName();
            } else {
                return hostType;
            }
        } else if (fileFormatType.equals("ibm_as400")) {
            return DeviceCategory.AS400.getCategoryName();
        } else {
            return fileFormatType;
        }
    }

    public static Long getArchiveFileStartTime() throws DataAccessException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
            selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "AFID"));
            selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "START_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "END_TIME"));
            // Sorting by START_TIME ascending with the range set to the first row makes that row
            // hold the earliest start time of all archives. No rows, or any error, gives 0.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("SysArchivedFiles", "START_TIME"), true));
            selectQuery.setRange(new Range(0, 1));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("SysArchivedFiles");
                return (Long) row.get("START_TIME");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getArchiveFileStartTime - {0}", e.toString());
        }
        return 0L;

    }

    public static Long getArchiveFileEndTime() throws DataAccessException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
            selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "AFID"));
            selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "START_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "END_TIME"));
            // Sorting by END_TIME descending makes the first row hold the latest end time.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("SysArchivedFiles", "END_TIME"), false));
            selectQuery.setRange(new Range(0, 1));
            // The filter is set only on the clone, so selectQuery stays unfiltered and serves as
            // the fallback below when the filtered query finds no row.
            SelectQuery extendedSelectQuery = (SelectQuery) selectQuery.clone();
            // A start time of 0 means no filter is added, and both queries then return the same
            // row. Any error ends in 0.
            if (ExtendedArchiveConfiguration.getInstance().getIndexDataAvailableStartTime() != 0) {
                extendedSelectQuery.setCriteria(new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), ExtendedArchiveConfiguration.getInstance().getIndexDataAvailableStartTime(), 6));
            }
            DataObject dobj = PersistenceDBUtil.getPersistence().get(extendedSelectQuery);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("SysArchivedFiles");
                return (Long) row.get("END_TIME");
            }
            dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("SysArchivedFiles");
                return (Long) row.get("END_TIME");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;

    }

    public static int getArchiveStatus(Long startTime, Long endTime, Long archivedTime) {
        Long indexAvailableTime = ExtendedArchiveConfiguration.getInstance().getIndexDataAvailableStartTime();
        Long lastRetentionScheduledTime = ExtendedArchiveConfiguration.getInstance().getLastRetentionScheduleTime();
        if (archivedTime <= lastRetentionScheduledTime) {
            if (startTime <= indexAvailableTime && endTime <= indexAvailableTime) {
                return 1;
            } else if (startTime <= indexAvailableTime && endTime >= indexAvailableTime) {
                return 2;
            } else if (startTime >= indexAvailableTime && endTime >= indexAvailableTime) {
                return 3;
            }
        }
        if(startTime <= indexAvailableTime){
            return 2;
        }else{
            return 3;
        }
            
    }

    /**
     * Native file handles are used only on Windows servers, and there only when the configuration
     * enables them.
     */
    public static boolean shouldNativeFileHandle(ArchiveConfiguration config) {
        if (ServerDetailsBean.getInstance().isWindows()) {
            return config.getNativeFileHandleProperty();
        } else {
            return false;
        }
    }

    /**
     * Checks the message against the permission, disk-space and drive-down lists in that order,
     * and the first list with a match wins. A null message, or one matching no list, is
     * UNKNOWN_ISSUE.
     */
    public static ArchiveErrorPossibilities inspectAndReturnArchiveFailureReason(Exception exception) {
        if (exception.getMessage() == null) {
            return ArchiveErrorPossibilities.UNKNOWN_ISSUE;
        } else if (stringContainsItemFromList(exception.getMessage(), ArchiveConstants.PERMISSION_ISSUE_MESSAGES)) {
            return ArchiveErrorPossibilities.PERMISSION_ISSUE;
        } else if (stringContainsItemFromList(exception.getMessage(), ArchiveConstants.DISK_SPACE_ISSUE_MESSAGES)) {
            return ArchiveErrorPossibilities.DISK_SPACE_ISSUE;
        } else if (stringContainsItemFromList(exception.getMessage(), ArchiveConstants.DRIVE_DOWN_ISSUE_MESSAGES)) {
            return ArchiveErrorPossibilities.DRIVE_DOWN_ISSUE;
        } else {
            return ArchiveErrorPossibilities.UNKNOWN_ISSUE;
        }

    }

    /**
     * Case-sensitive substring test against each candidate. An empty array returns false, and an
     * empty candidate string matches any message.
     */
    public static boolean stringContainsItemFromList(String stringToBeChecked, String[] listOfPossibleValues) {
        for (String eachErrorString : listOfPossibleValues) {
            if (stringToBeChecked.contains(eachErrorString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Estimates one Elasticsearch index per day covered by each selected archive and allows the
     * load only if that estimate plus the current index count stays below 900. Zero current
     * indices refuses the load outright, and a DataAccessException also returns false.
     */
    public static Boolean isArchiveLoadAcceptable(SelectQuery archiveSql) {
        long predictableArchiveIndicesCount = 0;
        Client client = Node.getClient();
        long currentIndicesCount = ElasticUtils.getIndicesSet(client, "").size();
        if (currentIndicesCount == 0) {
            return false;
        }
        try {
            DataObject archiveDO = PersistenceDBUtil.getPersistence().get(archiveSql);
            Iterator<Row> archiveItr = archiveDO.getRows("SysArchivedFiles");
            while (archiveItr.hasNext()) {
                Row archiveRow = archiveItr.next();
                Long startTime = (Long) archiveRow.get("START_TIME");
                Long endTime = (Long) archiveRow.get("END_TIME");
                // Days are truncated, so a span of 3.5 days adds 3 and a span under one day adds
                // 0. Math.abs keeps a reversed START_TIME and END_TIME from lowering the total. A
                // null time throws, and that exception is not caught.
                predictableArchiveIndicesCount += Math.abs(TimeUnit.MILLISECONDS.toDays(endTime - startTime));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
            return false;
        }
        //go ahead only if the predicted index count stays below 900
        return (predictableArchiveIndicesCount + currentIndicesCount) < 900;
    }

    /**
     * Counts SysArchivedFiles rows whose STATUS matches ArchiveConstants.LOADED_STATUSES, using
     * DBUtil's total-count query.
     */
    public static long getLoadedArchiveCount() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
        selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*").count());
        selectQuery.setCriteria(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), ArchiveConstants.LOADED_STATUSES, 8));
        long loadedArchiveCount = DBUtil.getTotalCount(selectQuery);
        return loadedArchiveCount;
    }

    /**
     * Reads every row of the table. Unlike getDOForTable, a DataAccessException propagates to the
     * caller.
     */
    public static DataObject getDOForArchiveTable(String tableName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        return PersistenceDBUtil.getPersistence().get(query);
    }

    /**
     * Reads every row of the table through DataAccess. Any exception is logged and returns null.
     */
    public static DataObject getDOForTable(String tableName) {
        Table table = new Table(tableName);
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(table);
        Column column = new Column(tableName, "*");
        selectQueryImpl.addSelectColumn(column);
        DataObject dataObj = null;
        try {
            dataObj = DataAccess.get(selectQueryImpl);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting DO for archive table: {0} , {1} ", new Object[]{tableName, e.toString()});
        }
        return dataObj;
    }

    /**
     * Reads all rows, filtered only when criteria is non-null and sorted by one column. Any
     * exception is logged and returns null.
     */
    public static DataObject getDOForTableWithSorting(String tableName, String columnToSort, boolean ascendingOrder, Criteria criteria) {
        Table table = new Table(tableName);
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(table);
        Column column = new Column(tableName, "*");
        selectQueryImpl.addSelectColumn(column);
        if (criteria != null) {
            selectQueryImpl.setCriteria(criteria);
        }
        SortColumn sortColumn = new SortColumn(tableName, columnToSort, ascendingOrder);
        selectQueryImpl.addSortColumn(sortColumn);
        DataObject dataObj = null;
        try {
            dataObj = DataAccess.get(selectQueryImpl);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting DO for archive table with sorting : {0} , {1} ", new Object[]{tableName, e.toString()});
        }
        return dataObj;
    }

    /**
     * Reads the rows whose ID column equals valueOfID. Any exception is logged and returns null,
     * so callers that dereference the result must check for null first.
     */
    public static DataObject getDOForTableWithRespectToID(String tableName, String columnNameOfID, Long valueOfID) {
        Table table = new Table(tableName);
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(table);
        Column column = new Column(tableName, "*");
        Criteria filterBasedOnID = new Criteria(new Column(tableName, columnNameOfID), valueOfID, 0);
        selectQueryImpl.addSelectColumn(column);
        selectQueryImpl.setCriteria(filterBasedOnID);
        DataObject dataObj = null;
        try {
            dataObj = DataAccess.get(selectQueryImpl);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting DO for archive table: {0} Column: {1} Column value: {2} , {3}", new Object[]{tableName, columnNameOfID, valueOfID, e.toString()});
        }
        return dataObj;
    }

    /**
     * Matches the ID column against the set's elements as an array. Errors are logged and return
     * null.
     */
    public static DataObject getDOForTableWithRespectToIDS(String tableName, String columnNameOfID, Set<Long> valueOfID) {
        Table table = new Table(tableName);
        SelectQueryImpl selectQueryImpl = new SelectQueryImpl(table);
        Column column = new Column(tableName, "*");
        Criteria filterBasedOnIDs = new Criteria(new Column(tableName, columnNameOfID), valueOfID.toArray(), 8);
        selectQueryImpl.setCriteria(filterBasedOnIDs);
        selectQueryImpl.addSelectColumn(column);
        DataObject dataObj = null;
        try {
            dataObj = DataAccess.get(selectQueryImpl);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting DO for archive table: {0} Column: {1} Column value: {2} , {3}", new Object[]{tableName, columnNameOfID, valueOfID.toString(), e.toString()});
        }
        return dataObj;
    }

    /**
     * Groups values per key in a HashSet, so adding the same value twice under one key keeps one
     * copy.
     */
    public static void checkAndAddToMap(HashMap<Long, Set<Long>> map, Long elementToAdd, Long mapKey) {
        if (map.containsKey(mapKey)) {
            map.get(mapKey).add(elementToAdd);
        } else {
            Set<Long> allHostIDs = new HashSet<>();
            allHostIDs.add(elementToAdd);
            map.put(mapKey, allHostIDs);
        }
    }

    //Function to get the final integrity enabled device list
    public static List<Long> getIntegrityEnabledDevices() {
        List<ArchiveConfiguration> config = Container.getConfigsSorted();
        List<ArchiveConfiguration> reverseSortedConfig = new LinkedList<>(config);
        // After reversing, the configuration first in sorted order is applied last, so its enable
        // or disable decision wins for its devices. For example, sorted [A enabled {1,2}, B
        // disabled {2}] walks B then A and ends with [1,2].
        reverseSortedConfig.sort(Comparator.reverseOrder());
        List<Long> finalIntegrityMap = new ArrayList<>();
        for (ArchiveConfiguration eachConfig : reverseSortedConfig) {
            if (eachConfig.isIntegrityEnabled()) {
                // The list may hold duplicates when several enabled configurations share a device.
                // removeAll drops every copy of a device.
                finalIntegrityMap.addAll(eachConfig.getDeviceIDs());
            } else {
                finalIntegrityMap.removeAll(eachConfig.getDeviceIDs());
            }
        }
        return finalIntegrityMap;
    }

    //function to check whether the archive location is cloud location
    public static boolean isCloudLocation(String archiveLocation) {
        if (archiveLocation.startsWith("s3://")) {
            return true;
        }
        return false;
    }

 

	// function to return the absolute location of an archive folder
	// For local archival path, normalized path is returned.
	public static String getFullArchiveLocation(String archiveLocation) {
		if (!isCloudLocation(archiveLocation)) {
			File archiveFile = new File(archiveLocation);
			// The literal "archive" maps to the "archive" folder under the server.dir system
			// property. Other local paths go through resolveArchiveLocation before being made
			// absolute.
			if ("archive".equals(archiveLocation)) {
				archiveLocation = System.getProperty("server.dir") + File.separator + "archive";
			} else {
				archiveLocation = resolveArchiveLocation(archiveFile, archiveLocation);
			}
			return new File(archiveLocation).getAbsolutePath();
		}
		// For cloud archival path, same path is returned.
		return archiveLocation;
	}

    //Function to return the Display Text for the devices and groups
    public static JSONArray getHostNameFromHostIdAndGroupId(final Set<Long> selectedGroups, final Set<Long> selectedDevices) {
        // Group names are added first, then host display names, each in the order the rows come
        // back. On a DataAccessException, whatever was added before the failure is returned.
        final JSONArray displayText = new JSONArray();
        final Criteria groupCriteria = new Criteria(Column.getColumn("HostGroup", "ID"), selectedGroups.toArray(), 8);
        final Criteria HostCriteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), selectedDevices.toArray(), 8);
        try {
            DataObject groupDO = PersistenceDBUtil.getPersistence().get("HostGroup", groupCriteria);
            Iterator<?> groupIterator = groupDO.getRows("HostGroup");
            while (groupIterator.hasNext()) {
                Row groupRow = (Row) groupIterator.next();
                displayText.put(groupRow.get("NAME"));
            }
            DataObject hostDO = PersistenceDBUtil.getPersistence().get("Hosts", HostCriteria);
            Iterator<?> hostIterator = hostDO.getRows("Hosts");
            while (hostIterator.hasNext()) {
                Row hostRow = (Row) hostIterator.next();
                displayText.put(hostRow.get("DISPLAY_NAME"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception in setting getDisplayText: {0}", selectedDevices.toString());
        }
        return displayText;
    }

    // function to format the host name to include host id.
    public static String hostNameForArchiveDir(Long hostID) {
        // For example, device name "web01" and host ID 42 give "web01-42". A host missing from
        // DeviceCache throws.
        return DeviceCache.getInstance().getDeviceProperties(hostID).getDeviceName().concat("-").concat(hostID.toString());
    }

    //Get today's calendar at 00:00:00
    public static Calendar todayCal() {
        final Calendar calendar = new GregorianCalendar();
        // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. This set call does not
        // reset MILLISECOND, so the result keeps the current time's milliseconds.
        calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), 0, 0, 0);
        return calendar;
    }

    //Doubles each backslash in the location, since \ is taken as escape sequence in queries
    public static String queryLoc(String archiveLocation) {
        // The regex matches one backslash and the replacement writes two. For example, C:\arc
        // becomes C:\\arc.
        return archiveLocation.replaceAll("\\\\", "\\\\\\\\");
    }

    //function to get the retention period as display text
    public static String getNormalizedRetention(Long value, String mode) {
        // -1 shows the localized "forever" text. Otherwise the value is joined with the localized
        // unit, so 3 WEEKS gives "3 " plus the weeks text. Unknown modes use years, and a null
        // value throws on unboxing.
        if (value == -1) {
            return ProductBundle.getInstance().getString("archiveRetention.forever");
        }

        String translatedMode;
        switch (mode) {
            case "DAYS":
                translatedMode = ProductBundle.getInstance().getString("ela.discovery.display.unit.days");
                break;
            case "WEEKS":
                translatedMode = ProductBundle.getInstance().getString("ela.time.display.weeks");
                break;
            case "MONTHS":
                translatedMode = ProductBundle.getInstance().getString("ela.time.display.months");
                break;
            default:
                translatedMode = ProductBundle.getInstance().getString("ela.time.display.years");
        }

        return value + " " + translatedMode;
    }

    /**
     * Returns a count(*) query over the whole table. Callers add criteria and execute it
     * themselves.
     */
    public static SelectQuery getSelectQueryForCount(String tableName) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*").count());
        return selectQuery;
    }
    //function to get if the archive integrity notifier is enabled

    public static boolean isArchiveNotifierEnabled() {
        // parseBoolean treats null and any value other than "true", ignoring case, as false, so a
        // missing setting counts as disabled.
        return Boolean.parseBoolean(ProductNotificationManager.getProductNotificationDetail("ArchiveIntegrityDownNotification", "IS_ENABLED"));
    }

    // function to resolve the archive location, for local path, a relative location is resolved against the server directory, otherwise the absolute path of the given file is returned.
    // for cloud paths same path is returned.
    public static String resolveArchiveLocation(File archiveFile, String newLoc) {
        if (!isCloudLocation(newLoc)) {
            Path archivePath = Paths.get(newLoc);
            // A path without a root, such as "data/arc", becomes the server.dir system property,
            // the separator and "data/arc". A rooted path uses archiveFile's absolute path, not
            // newLoc.
            if (archivePath.getRoot() == null) {
                newLoc = System.getProperty("server.dir") + File.separator + newLoc;
            } else {
                newLoc = archiveFile.getAbsolutePath();
            }
        }
        return newLoc;
    }

    //function to retrive the archive configuration id for the given flat files location.
    public static Long getDOArchiveConfiguration(String location) {
        // Returns the ID of the first configuration whose flat-file location equals the given
        // string exactly. Any exception is logged and returns 1, and a missing row ends the same
        // way through the failed row access.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ArchiveConfigurations"));
            selectQuery.addSelectColumn(Column.getColumn("ArchiveConfigurations", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ArchiveConfigurations", "ARCHIVE_FLATFILES_LOCATION"), location, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObj = DataAccess.get(selectQuery);
            Row row = dataObj.getFirstRow("ArchiveConfigurations");
            return (Long) row.get("ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while getting DO for archive table {0} , location given : {1} ", new Object[]{e.getMessage(),location});
            return 1L;
        }
    }

    //function to retrive the table name of given location type history table.
    public static String getTableNameForLocationType(Long locationType) {
        // Only REMOTE and CLOUD have history tables, so LOCAL and any other type return null. A
        // null locationType throws NullPointerException.
        if (locationType.equals(ArchiveConstants.ArchiveZipLocation.REMOTE.getValue())) {
            return "SharedStorageArchiveConfigurationHistory";
        } else if (locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
            return "AWSStorageArchiveConfigurationHistory";
        } else {
            return null;
        }
    }

    //deletes the given temporary local file if it exists
    public static boolean deleteTempLocalFile(String filePath) {
        // Returns true whenever the file existed when checked. The result of delete is not
        // examined.
        String absolutePath = (new File(filePath)).getAbsolutePath();
        File file = new File(absolutePath);
        if (file.exists()) {
            file.delete();
            LOGGER.log(Level.INFO, "Temp loadfile has been deleted successfully  : {0}", file);
            return true;
        }
        return false;
    }

    // function to return the config id depending on location type and device id
    public static Long getConfigIdForLocationType(Long locationType, Long configHistoryID, Long hostid, boolean isAdminServer) {
        // Admin servers always get null. For LOCAL or without a history ID, the first
        // configuration in sorted order that lists the host wins. Otherwise CONFIG_ID is read from
        // the history row with that ID, and null is returned when that row is missing.
        Long configId = null;
        try {
            if (isAdminServer) {
                return configId;
            }
            if (locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue()) || configHistoryID == null) {
                for (final ArchiveConfiguration config : Container.getConfigsSorted()) {
                    if (config.getDeviceIDs().contains(hostid)) {
                        configId = config.getConfigID();
                        break;
                    }
                }
            } else {
                String tableName = getTableNameForLocationType(locationType);
                DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID(tableName, "ID", configHistoryID);
                if (!dataObject.isEmpty()) {
                    configId = (Long) dataObject.getFirstRow(tableName).get("CONFIG_ID");
                }
            }
        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception while accessing the data", dataAccessException);
        }
        return configId;
    }

    public static Criteria getOmittedCriteriaForLocation(String location, String seperator) {
        Criteria configCriteria = new Criteria(Column.getColumn("SysArchivedFiles", "FILE_NAME"), location, 10);
        Criteria omittedCriteria = new Criteria(Column.getColumn("SysArchivedFiles", "FILE_NAME"), location + "*" + seperator + "*", 2);
        Criteria negatedCriteria = omittedCriteria.negate();
        configCriteria = configCriteria.and(negatedCriteria);
        return configCriteria;
    }

    //function to check if the given path is whitelisted
    public static boolean isWhiteListedPath(String archiveFlatFileLocation, String zipFilesLocation) {
        // A cloud zip location returns true without checking the flat-file location. For local zip
        // locations, both directories must be listed among Container's whitelisted paths.
        ArrayList<String> whiteListedPaths = Container.getWhitelistedPaths();
        if (!isCloudLocation(zipFilesLocation)) {
            if (SecurityFileUtil.isListedDirectory(archiveFlatFileLocation, whiteListedPaths) && SecurityFileUtil.isListedDirectory(zipFilesLocation, whiteListedPaths)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    
    //function to retrive  active configuration from histroy table.
    public static DataObject getActiveStatus(String tableName, Long configId, Boolean isActive) throws DataAccessException {
        // Selects the history rows for configId whose IS_ACTIVE equals isActive. If building the
        // criteria throws, the error is logged and the query still runs with whatever criteria
        // were set. DataAccess errors propagate.
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table(tableName));
        try {

            selectQuery.addSelectColumn(new Column(tableName, "*"));
            Criteria criteria = new Criteria(new Column(tableName, "CONFIG_ID"), configId, 0);
            criteria = criteria.and(new Criteria(new Column(tableName, "IS_ACTIVE"), isActive, 0));
            selectQuery.setCriteria(criteria);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception in retriving active Config", exception);
        }
        return DataAccess.get(selectQuery);
    }

    //function to get set the active configuration to false.
    public static void setActiveFalse(String tableName, Long configId) {
        // Sets IS_ACTIVE to false on every active row for configId in one update. Rows already
        // inactive are not touched, and failures are logged only.
        try {
            final UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_ACTIVE"), true, 0));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_ACTIVE", false);
            PersistenceDBUtil.getPersistence().update(updateQuery);
        } catch (final DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Updation Failed ", dataAccessException);
        }
    }

    /**
     * Returns the local host name held by ServerDetailsBean.
     */
    public static String getDefaultServerName() {
        return ServerDetailsBean.getInstance().getlocalHostName();
    }

    //function to get the domain name from JSONObject for requested field with key DOMAIN_NAME or map it to USERNAME. 
    public static String getDomainName(JSONObject reqJsonObject) {
        if (!reqJsonObject.has("DOMAIN_NAME")) {
            String[] logonName = reqJsonObject.optString("USERNAME").split("\\\\");
            String domainName = logonName.length > 1 ? logonName[0] : "";
            return domainName;
        } else {
            return reqJsonObject.getString("DOMAIN_NAME");
        }
    }

    //based on the AFID retrieves the locationType from the sysArchivedFiles table.
    public static Long getLocationTypeFromAFID(Long afId) {
        Long locationType = null;
        try {
            // A null DataObject from the lookup, or a missing row, throws an exception that only
            // the DataAccessException catch below would not handle.
            DataObject dataObject = ArchiveUtil.getDOForTableWithRespectToID("SysArchivedFiles","AFID",afId);
            locationType = (Long) dataObject.getFirstRow("SysArchivedFiles").get("LOCATION_TYPE");
        } catch (DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "Exception while accessing data", dataAccessException);
        }
        return locationType;
    }

   
}
