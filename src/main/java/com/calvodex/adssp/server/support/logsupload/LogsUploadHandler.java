/*
 * Collects the product's log files, builds one zip archive from them, uploads it, and then clears
 * up the files the run created. compressAndUploadLogs first calls init to reset the shared static
 * state. It then runs compress, whose helpers fill selectedFilesList with plain files and
 * selectedZipFileEntries with entries from existing archives, based on the categories the caller
 * picked. copySelectedFilesToZip writes both collections into the new archive. The upload's
 * progress goes to a per-run text log through uploadLoggerWriter, and that log is added to the
 * archive as its last entry. addAudit is separate: it stores one consent record in the database.
 */
package com.calvodex.adssp.server.support.logsupload;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.support.ProductEnvDetails;
import com.calvodex.adssp.server.support.utils.LogsUploadUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileFilter;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.zoho.framework.utils.FileNameFilter;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogsUploadHandler extends LogsUploadUtil {
    static Logger logger = Logger.getLogger(LogsUploadHandler.class.getName());
    /**
     * Default recipient for the upload, used only when LogsUploadUtil.dbSupportMail is null.
     */
    private static String supportMailAddress = "support@vendor.example";

    /**
     * Writer for the per-run upload log. compress opens it, writeToLogger appends to it, and
     * closeWriter closes it; any write made while it is null or closed is silently dropped.
     */
    public static BufferedWriter uploadLoggerWriter = null;

    /**
     * Plain files chosen for the archive; init replaces it on every run, and entries are never
     * de-duplicated.
     */
    static List<File> selectedFilesList;
    /**
     * Archives opened during collection, each mapped to the entries to copy out of it; the ZipFile
     * objects stay open so that copySelectedFilesToZip can read them later.
     */
    static Hashtable<ZipFile, JSONArray> selectedZipFileEntries;

    /**
     * Builds at or above this number name access logs by week index; older builds name them by
     * month index.
     */
    private static final int BUILD_NUMBER_HAS_WEEKLY_ACCESSLOG = 6305;
    /**
     * Lies below the weekly threshold, so looking up access logs with it always yields month
     * indices.
     */
    public static int olderBUILD_NUMBER = 6304;

    /**
     * Per-run upload log in LOG_DIR, named with the current date-time; it is zipped as the last
     * entry and deleted in removeUploadedFiles.
     */
    private static File uLOGGER;
    private static JSONObject resultantJSON;
    private static boolean isGenerated;
    private static boolean uploaded;
    private static String productName;

    /**
     * Must run before compress: compress opens its writer on uLOGGER, and the collectors add to
     * the two collections, so a run without init would reuse a previous run's files.
     */
    private static void init() {
        isGenerated = false;
        uploaded = false;
        System.setProperty("server.dir", SERVER_HOME);
        uLOGGER = new File(LOG_DIR + File.separator + "uploadLog_" + CommonUtil.getCurrentDateTime() + ".txt");
        resultantJSON = new JSONObject();
        selectedFilesList = new ArrayList<File>();
        selectedZipFileEntries = new Hashtable<>();
    }

    /**
     * Drives the whole run: compress, then upload, then build the status JSON, and the finally
     * block always cleans up. The result holds one key, sSTATUS or eSTATUS, and its value is
     * either a localized message or a raw message key.
     */
    public static JSONObject compressAndUploadLogs(JSONObject inputJsonObject, boolean isOnlineMode) {
        init();
        AdventNetResourceBundle rb = null;
        try {
            // The resource bundle is fetched only when the database connection is alive; otherwise
            // rb stays null and setJSONResult returns raw message keys.
            ResourceBundleMgr rmgr = ResourceBundleMgr.getInstance();
            if (DBUtil.isDBConnectionAlive()) {
                rb = rmgr.getBundle();
            }
        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Exception while init in LogsUploadHandler " + exc.getMessage(), exc);
        }
        String supportFile = null;
        try {
            // In offline mode each stage is reported to the GUI scanner status; online mode skips
            // these calls.
            if (!isOnlineMode) {
                changeGUIScannerStatus("compressing");
            }
            JSONObject jsonStatus = compress(inputJsonObject, isOnlineMode);
            // compress signals failure only through an eSTATUS key, so an archive name is read
            // only when that key is absent.
            if (!jsonStatus.has("eSTATUS")) {
                supportFile = jsonStatus.getString("fileName");
                if (supportFile != null) {
                    isGenerated = true;
                    if (!isOnlineMode) {
                        changeGUIScannerStatus("uploading");
                    }
                    // Upload is attempted only if the access check passes, and it counts as done
                    // only when the upload call returns non-null; in every other case uploaded
                    // stays false.
                    if (BonitasUpload.checkUploadAccess()) {
                        if (BonitasUpload.uploadFilesToBonitas(inputJsonObject.getString("FROM_ADDRESS"), (LogsUploadUtil.dbSupportMail != null ? LogsUploadUtil.dbSupportMail : LogsUploadHandler.supportMailAddress), ARCHIVE_DIR + File.separator + File.separator + supportFile, inputJsonObject.getString("MAIL_CONTENT"), inputJsonObject.optString("TICKET_ID", null), true) != null) {
                            uploaded = true;
                        }
                    }
                    if (!isOnlineMode) {
                        changeGUIScannerStatus("completed");
                    }
                }
            }
            // Picks the outcome. If no archive was made, the result passes on compress's error key
            // or defaults to zip_gen_failed. If an archive was made but not uploaded, the result
            // is could_not_upload with the file name. Otherwise it is upload_log_success.
            resultantJSON = !isGenerated ? setJSONResult("eSTATUS", jsonStatus.has("eSTATUS") ? jsonStatus.getString("eSTATUS") : "adssp.support.zip_gen_failed", null, rb) : (!uploaded ? setJSONResult("eSTATUS", "adssp.support.could_not_upload", supportFile, rb) : setJSONResult("sSTATUS", "adssp.support.upload_log_success", supportFile, rb));
        } catch (Exception e) {
            // Any exception from the steps above ends up here, and its message is stored under
            // eSTATUS.
            resultantJSON.put("eSTATUS", e.getMessage());
        } finally {
            removeUploadedFiles(uploaded, supportFile);
        }
        return resultantJSON;
    }

    /**
     * With a bundle, the message key is looked up and {0} is filled with fileName. For example,
     * key K with text "Saved {0}" and file X.zip gives {status: "Saved X.zip"}. Without a bundle,
     * the raw key is stored, and fileName goes under its own key when it is non-null.
     */
    private static JSONObject setJSONResult(String status, String message, String fileName, AdventNetResourceBundle resourceBundle) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(status, resourceBundle != null ? MessageFormat.format(resourceBundle.getString(message), new Object[]{fileName}) : message);
        if (resourceBundle == null && fileName != null) {
            jsonObject.put("fileName", fileName);
        }
        return jsonObject;
    }

    /**
     * Runs after every upload attempt and catches and logs its own errors, so cleanup never
     * changes the result JSON.
     */
    private static void removeUploadedFiles(boolean uploaded, String supportFile) {
        try {
            if (removeSupportFile && supportFile != null && uploaded) //Hint: the support file is kept when it was not uploaded.
            {
                FileUtils.deleteFile(ARCHIVE_DIR + File.separator + supportFile);
            }
            if (uLOGGER != null && uLOGGER.exists()) {
                FileUtils.deleteFile(uLOGGER);
            }
            // The environment properties file is first renamed into LOG_DIR and then moved into
            // TEMP_PATH. Stale copies at both targets are deleted first, because Files.move
            // without REPLACE_EXISTING fails when the target already exists. If the rename fails,
            // the original file is deleted instead.
            if (ProductEnvDetails.propFile != null && ProductEnvDetails.propFile.exists()) {
                String renamedPropertyFileName = "ProductEnvDetails.properties";
                File renameFile = new File(LOG_DIR + File.separator + renamedPropertyFileName);
                FileUtils.deleteFile(renameFile);

                File tempDir = new File(TEMP_PATH);
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }

                File tempFile = new File(TEMP_PATH + File.separator + renamedPropertyFileName);
                FileUtils.deleteFile(tempFile);
                if (ProductEnvDetails.propFile.renameTo(renameFile)) {
                    try {
                        Files.move(Paths.get(renameFile.toURI()), Paths.get(tempFile.toURI()));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while removeUploadedFiles in LogsUploadHandler " + e.getMessage(), e);
                    }
                } else {
                    FileUtils.deleteFile(ProductEnvDetails.propFile);
                }
            }

            // Only the listing order decides which archives survive. For example, with 13 matching
            // archives, indices 0 to 2 are deleted; with 10 or fewer, nothing is deleted.
            File[] uploadedFiles = new File(ARCHIVE_DIR).listFiles(new FileNameFilter(productName, ".zip"));//Hint: deletes the product's log archives, keeping the last 10 listed.
            if (uploadedFiles != null) {
                for (int i = 0; i < uploadedFiles.length - 10; i++) {
                    if (uploadedFiles[i] != null && uploadedFiles[i].exists()) {
                        FileUtils.deleteFile(uploadedFiles[i]);
                    }
                }
            }
        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Exception while removing upload related files " + exc.getMessage(), exc);
        }
    }

    /**
     * Returns either {fileName: name} or {eSTATUS: key}. Any exception while collecting files
     * turns into zip_gen_failed. The finally block closes the upload log writer on every path.
     */
    public static JSONObject compress(JSONObject inputJsonObject, boolean isOnlineMode) throws IOException {
        JSONObject jsonObject = new JSONObject();

        try {
            uploadLoggerWriter = Files.newBufferedWriter(uLOGGER.toPath(), StandardCharsets.UTF_8);
            writeToLogger((isOnlineMode ? "Online" : "Offline") + " mode of uploading started...");
            // Online mode resolves the product name from the product id. Spaces are removed so
            // that the name can serve as the archive prefix and as the pruning filter.
            productName = (isOnlineMode ? com.calvodex.ads.fw.util.CommonUtil.getProductName(com.calvodex.ads.fw.util.CommonUtil.getProductId()) : com.calvodex.ads.fw.util.CommonUtil.getProductName()).replaceAll(" ", "");
            String fileName = productName + "_Logs_" + CommonUtil.getCurrentDateTime() + ".zip";

            File archiveDir = new File(ARCHIVE_DIR);
            if (!archiveDir.exists()) {
                archiveDir.mkdir();
            }

            // If loading the persistence configuration fails, the error is only logged, and
            // collection goes on without it.
            try {
                PersistenceInitializer.loadPersistenceConfigurations();
            } catch (Exception exc) {
                logger.log(Level.SEVERE, "Exception while loading persistenceProperties " + exc.getMessage());
            }

            writeToLogger("ready to compress the required files");
            JSONArray selectedLoggersList = getSelectedLoggers(inputJsonObject.getJSONArray("SELECTED_LOGGERS"));
            // Each selected category adds to the shared collections. Category names are matched
            // exactly, and unknown names are ignored. DB and service logs are collected only when
            // the bundled PostgreSQL database is in use.
            for (Object loggerName : selectedLoggersList) {
                if ("Application Logs".equals(String.valueOf(loggerName))) {
                    addDateFilterLoggers(inputJsonObject.getLong("START_TIME"), inputJsonObject.getLong("END_TIME")); //Hint: Filtering loggers' date based.
                } else if ("DB and Service Logs".equals(String.valueOf(loggerName)) && DBUtil.isBundledPostgresDB()) {
                    File[] files = new File(DB_PATH).listFiles();
                    // If the DB folder cannot be listed, requireNonNull throws, and the outer
                    // catch reports zip_gen_failed.
                    selectedFilesList.addAll(Arrays.asList(Objects.requireNonNull(files))); //Hint: all files under the bundled PostgreSQL DB path.
                    doDBCrashLogCompression();
                    doCompressServiceLogs();
                } else if ("AccessLog".equals(String.valueOf(loggerName))) {
                    doAccessLogCompression(inputJsonObject.getLong("START_TIME"), inputJsonObject.getLong("END_TIME"));
                } else if ("Upgrade Logs".equals(String.valueOf(loggerName))) {
                    File[] files = new File(LOG_DIR).listFiles(new FileFilter.DateFileFilter("updatemanager", null));
                    selectedFilesList.addAll(Arrays.asList(Objects.requireNonNull(files)));
                } else if ("Others".equals(String.valueOf(loggerName))) {
                    addOtherLoggers();  //Hint: remaining log files with a selected extension whose names don't start with a known logger prefix.
                }
            }
            // This check comes before the customer config and environment files are added, so
            // those files alone never produce an archive.
            if (selectedFilesList.isEmpty() && selectedZipFileEntries.isEmpty()) {
                jsonObject.put("eSTATUS", "adssp.support.no_log_found");
                return jsonObject;
            }
            File customerConfigFile = new File(LogsUploadUtil.CUSTOMER_CONFIG_FILE);
            if (customerConfigFile.exists() && customerConfigFile.length() > 0) {
                selectedFilesList.add(customerConfigFile);
            }
            // The environment file is added only when productEnvInfo returns non-null and the file
            // it produced exists on disk.
            if (ProductEnvDetails.productEnvInfo(inputJsonObject, isOnlineMode) != null && ProductEnvDetails.propFile.exists()) {
                selectedFilesList.add(ProductEnvDetails.propFile);
            }
            copySelectedFilesToZip(fileName, jsonObject);
        } catch (Exception exc) {
            jsonObject.put("eSTATUS", "adssp.support.zip_gen_failed");
            logger.log(Level.SEVERE, "Exception in compress() " + exc.getMessage(), exc);
        } finally {
            closeWriter();
        }
        return jsonObject;
    }

    /**
     * File names are lowercased before they are compared with the ignore prefixes. Empty files and
     * extensions outside SELECTED_EXTENSIONS are skipped, and so are files whose names start with
     * a logging prefix, a DB or service log name, access_log_ or updatemanager.
     */
    private static void addOtherLoggers() {
        File[] files = new File(LOG_DIR).listFiles();
        List<String> logsToBeIgnored = CommonUtil.getLoggingProperties(".prefix");
        logsToBeIgnored.addAll(LogsUploadUtil.dbAndServiceLogs);
        logsToBeIgnored.add("access_log_");
        logsToBeIgnored.add("updatemanager");
        if (files != null && files.length > 0) {
            for (File loggerName : files) {
                if (loggerName.length() > 0) {
                    String fileName = loggerName.getName().toLowerCase();
                    if (logsToBeIgnored.stream().noneMatch(fileName::startsWith) && LogsUploadUtil.SELECTED_EXTENSIONS.contains(FilenameUtils.getExtension(fileName))) {
                        selectedFilesList.add(loggerName);
                    }
                }
            }
        }
    }

    /**
     * For each DB or service log name, adds the LOG_DIR files matched by the date filter with no
     * extension restriction; a folder that lists nothing is skipped.
     */
    private static void doCompressServiceLogs() {
        for (String loggerName : dbAndServiceLogs) {
            File[] files = new File(LOG_DIR).listFiles(new FileFilter.DateFileFilter(String.valueOf(loggerName), null));
            if (files != null && files.length > 0) {
                selectedFilesList.addAll(Arrays.asList(files));
            }
        }
    }

    /**
     * For each application logger, first adds live LOG_DIR files within the time range. Then, if
     * the start day's server output log is gone, it opens that logger's zip archives and keeps
     * only those that have entries within the range.
     */
    private static void addDateFilterLoggers(long startTime, long endTime) throws IOException {
        boolean scanningArchiveLogs = isArchiveScanRequired(startTime);

        for (String loggerName : applicationLoggers) {
            File[] files = new File(LOG_DIR).listFiles(new FileFilter.DateFileFilter(String.valueOf(loggerName), SELECTED_EXTENSIONS, startTime, endTime, false));
            if (files != null && files.length > 0) {
                selectedFilesList.addAll(Arrays.asList(files));
            }

            if (scanningArchiveLogs) {
                File[] archiveFile = new File(ARCHIVE_DIR).listFiles(new FileFilter.DateFileFilter(String.valueOf(loggerName), ".zip"));
                if (archiveFile != null && archiveFile.length > 0) {
                    for (File file : archiveFile) {
                        // The ZipFile stays open even when none of its entries match and it is not
                        // stored.
                        ZipFile zipFile = new ZipFile(file);
                        JSONArray zipEntries = new FileFilter.ZipFileDateFilter(zipFile, SELECTED_EXTENSIONS, startTime, endTime, false).getEntries();
                        if (!zipEntries.isEmpty()) {
                            selectedZipFileEntries.put(zipFile, zipEntries);
                        }
                    }
                }
            }
        }
    }

    /**
     * Archive entries are written first and plain files after them. The upload log goes last, once
     * its writer has been closed so that its buffered lines are flushed to disk before the file is
     * read.
     */
    private static void copySelectedFilesToZip(String productFileName, JSONObject jsonObject) {//Hint: copy all selected files into zip.
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(Files.newOutputStream(Paths.get(ARCHIVE_DIR + File.separator + File.separator + productFileName)));

            if (!selectedZipFileEntries.isEmpty() && zipOutputStream != null) {
                for (ZipFile zipFile : selectedZipFileEntries.keySet()) {
                    JSONArray jsonArray = selectedZipFileEntries.get(zipFile);
                    for (int index = 0; index < jsonArray.length(); index++) {
                        ZipEntry zipEntry = ((ZipEntry) jsonArray.get(index));
                        if (zipEntry.getSize() > 0 && zipFile.getName().contains("access_log_")) {
                            // For example, the entry logs/access_log_12.txt in archive
                            // access_log_12.zip becomes access_log_12/access_log_12.txt, because
                            // the archive's base name is taken up to its first dot.
                            String replaceName = zipEntry.getName().replace("logs", new File(zipFile.getName()).getName().split("\\.")[0]); //Hint: "logs" in the entry name is replaced by the archive's base name.
                            FileUtil.copyFileToZip(zipOutputStream, new BufferedInputStream(zipFile.getInputStream(zipEntry)), replaceName);
                            writeToLogger("compressing... " + replaceName);
                        }
                        if (zipEntry.getSize() > 0) { //Hint: skips empty entries such as folders.
                            FileUtil.copyFileToZip(zipOutputStream, new BufferedInputStream(zipFile.getInputStream(zipEntry)), zipEntry.getName());
                            writeToLogger("compressing... " + zipEntry.getName());
                        }
                    }
                }
            }
            if (!selectedFilesList.isEmpty() && zipOutputStream != null) {
                for (File selectedFile : selectedFilesList) {
                    // Directories and zero-length files are skipped, and each file is stored under
                    // its bare name, without its folder.
                    if (selectedFile.isFile() && selectedFile.length() > 0) {
                        FileUtil.copyFileToZip(zipOutputStream, new BufferedInputStream(Files.newInputStream(selectedFile.toPath())), selectedFile.getName());
                        writeToLogger("compressing... " + selectedFile.getName());
                    }
                }
            }
            closeWriter();
            FileUtil.copyFileToZip(zipOutputStream, new BufferedInputStream(Files.newInputStream(uLOGGER.toPath())), uLOGGER.getName());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while generating LogsCompression " + e.getMessage(), e);
        } finally {
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.closeEntry();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception while closeEntry of ZipOutputStream in LogsUploadHandler " + e.getMessage(), e);
            }
            CommonUtil.closeResources(zipOutputStream);
        }
        jsonObject.put("fileName", productFileName);
    }

    private static void doDBCrashLogCompression() {//Hint: collects hs_err*.log crash files from the bin folder.
        File binFolder = new File(BIN_DIR);
        if (binFolder.exists()) {
            String[] filesList = binFolder.list();
            if (filesList != null) {
                for (String file : filesList) {
                    if (file.endsWith(".log") && file.startsWith("hs_err")) {
                        selectedFilesList.add(new File(LogsUploadUtil.BIN_DIR + File.separator + file));
                    }
                }
            }
        }
    }

    /**
     * The two collection sizes are recorded before the lookups, so that later steps can tell
     * whether the current-build lookup found anything.
     */
    private static void doAccessLogCompression(long startDate, long endDate) {
        try {
            //Access logs named by the current build's scheme, or their archives.
            int bZipFileEntrySize = selectedZipFileEntries.size();
            int bFilesListSize = selectedFilesList.size();
            JSONArray accessLogIndex = getSelectedAccessLogsList(cBUILD_NUMBER, startDate, endDate);
            for (Object logIndex : accessLogIndex) {
                // Each index maps to a live text file. If there is none, it maps to an archive of
                // the same index plus an upgrade archive of the previous index. For example, index
                // 30 tries access_log_30.txt, then access_log_30.zip and
                // access_log_29_upgrade.zip.
                File accessLogFile = new File(LogsUploadUtil.LOG_DIR + File.separator + "access_log_" + logIndex + ".txt");
                if (accessLogFile.exists()) {
                    selectedFilesList.add(accessLogFile);
                } else {
                    File archiveAccessLog = new File(LogsUploadUtil.ARCHIVE_DIR + File.separator + File.separator + "access_log_" + logIndex + ".zip");
                    if (archiveAccessLog.exists()) {
                        addToZip(archiveAccessLog);
                    }
                    File upgradeArchivedFile = new File(LogsUploadUtil.ARCHIVE_DIR + File.separator + File.separator + "access_log_" + ((int) logIndex - 1) + "_upgrade.zip");
                    if (upgradeArchivedFile.exists()) {
                        addToZip(upgradeArchivedFile);
                    }
                }
            }

            if (bFilesListSize == selectedFilesList.size()) { //Hint: falls back to access logs named by the older build's scheme.
                // The older naming scheme is tried only for live text files, not for archives.
                JSONArray oAccessLogIndex = getSelectedAccessLogsList(olderBUILD_NUMBER, startDate, endDate);
                for (Object logIndex : oAccessLogIndex) {
                    File accessLogFile = new File(LogsUploadUtil.LOG_DIR + File.separator + "access_log_" + logIndex + ".txt");
                    if (accessLogFile.exists()) {
                        selectedFilesList.add(accessLogFile);
                    }
                }
            }

            if (bZipFileEntrySize == selectedZipFileEntries.size()) { //Hint: all archived access logs are scanned only if no archive was added above.
                File[] archiveFile = new File(ARCHIVE_DIR).listFiles(new FileFilter.DateFileFilter("access_log_", ".zip"));
                if (archiveFile != null) {
                    for (File file : archiveFile) {
                        if (isArchiveFileFiltered(file.getName(), startDate, endDate)) {
                            addToZip(file);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Exception while compressing accessLog " + exc.getMessage(), exc);
        }
    }

    /**
     * Each call appends one line. Exceptions are swallowed, so logging never breaks a compression
     * run.
     */
    public static void writeToLogger(String lines) {
        try {
            uploadLoggerWriter.write(lines + "\n");
        } catch (Exception ignored) {
        }
    }

    /**
     * Can safely be called more than once: copySelectedFilesToZip closes the writer, and so does
     * compress's finally block, and closing an already closed BufferedWriter has no effect.
     */
    private static void closeWriter() {
        try {
            if (uploadLoggerWriter != null) {
                uploadLoggerWriter.close();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while closing UploadLoggerStream " + e.getMessage(), e);
        }
    }

    /**
     * The archive's date is read from its file name and moved back two months. The archive is kept
     * when that shifted date falls within the range, ends included, so an archive named for a
     * given day is treated as covering the day two months earlier.
     */
    private static boolean isArchiveFileFiltered(String fileName, long startDate, long endDate) throws ParseException {
        long currFileLong = TimeZoneUtil.getTime(getDateFromLoggerFileName(fileName));

        LocalDate localDate = TimeZoneUtil.convertDateToLocalDate(currFileLong).minusMonths(2);
        long archivedDate = TimeZoneUtil.commonDateFormat.parse(localDate.toString()).getTime();

        return startDate <= archivedDate && endDate >= archivedDate;
    }

    /**
     * Queues every entry of the archive, folders included; copySelectedFilesToZip later skips
     * entries whose size is not positive.
     */
    private static void addToZip(File archiveAccessLog) throws IOException {
        ZipFile zipFile = new ZipFile(archiveAccessLog);
        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
        JSONArray zipEntryArray = new JSONArray();
        while (enumeration.hasMoreElements()) {
            zipEntryArray.put(enumeration.nextElement());
        }
        selectedZipFileEntries.put(zipFile, zipEntryArray);
    }

    /**
     * Returns the week indices or the month indices spanning the range, depending on whether
     * buildNumber reaches the weekly threshold.
     */
    private static JSONArray getSelectedAccessLogsList(int buildNumber, long startDate, long endDate) {
        LocalDate startLocalDate = TimeZoneUtil.convertDateToLocalDate(startDate);
        LocalDate endLocalDate = TimeZoneUtil.convertDateToLocalDate(endDate);
        return (buildNumber >= BUILD_NUMBER_HAS_WEEKLY_ACCESSLOG) ? TimeZoneUtil.getWeeksBetweenTwoDates(startLocalDate, endLocalDate) : TimeZoneUtil.getMonthsBetweenTwoDates(startLocalDate, endLocalDate);
    }

    /**
     * A start time of 0 means no archive scan. Otherwise the scan is needed only when the server
     * output log for the start day is no longer in LOG_DIR, which means that day's logs have left
     * LOG_DIR. Any error disables the scan.
     */
    private static boolean isArchiveScanRequired(long startDate) {
        try {
            if (startDate == 0) {
                return false;
            }

            String str = ("serverOut_" + TimeZoneUtil.getDate(startDate) + ".txt");
            File file = new File(LogsUploadUtil.LOG_DIR + File.separator + str);
            return !file.exists();
        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Exception in isArchiveScanRequired() " + exc.getMessage(), exc);
            return false;
        }
    }

    /**
     * Writes one SSPLogsUploadAudit row per call, and each map key is used as a column name. It
     * returns true on success and throws on any database error.
     */
    public static boolean addAudit(JSONObject auditJsonObject) throws Exception {
        HashMap<String, Object> consentAuditProps = new HashMap<>();
        // With a session login id, the technician name is domain\login from the login details.
        // Without one, it is taken from the USERDOMAIN and USERNAME environment variables, falling
        // back to the user.name property if reading them throws.
        if (auditJsonObject.has("ADMP_SESSION_LOGIN_ID")) {
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(auditJsonObject.getLong("ADMP_SESSION_LOGIN_ID"));
            consentAuditProps.put("TECHNICIAN_NAME", domainDetails.getProperty("LOGIN_DOMAIN_NAME") + "\\" + domainDetails.getProperty("LOGIN_NAME"));
        } else {
            try {
                consentAuditProps.put("TECHNICIAN_NAME", System.getenv().get("USERDOMAIN") + "\\" + System.getenv().get("USERNAME"));
            } catch (Exception ignored) {
                consentAuditProps.put("TECHNICIAN_NAME", System.getProperty("user.name"));
            }
        }
        consentAuditProps.put("TIME", System.currentTimeMillis());
        consentAuditProps.put("IS_CONSENT_ACCEPTED", auditJsonObject.getBoolean("USER_CONSENT"));
        consentAuditProps.put("IS_ONLINE_MODE", auditJsonObject.getBoolean("IS_ONLINE_MODE"));
        JSONArray loggers = LogsUploadUtil.getSelectedLoggers(auditJsonObject.getJSONArray("SELECTED_LOGGERS"));
        consentAuditProps.put("SELECTED_LOGGERS_LIST", loggers.toList());
        DataObject dataObject = DBUtil.getPersistence().constructDataObject();
        Row row = new Row("SSPLogsUploadAudit");
        for (String key : consentAuditProps.keySet()) {
            row.set(key, consentAuditProps.get(key));
        }
        dataObject.addRow(row);
        DBUtil.getPersistence().update(dataObject);
        return true;
    }
}
