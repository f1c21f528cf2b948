/*
 * Base class for worker threads that take CSV dump files from a folder under server.home/Tmp and
 * hand them to subclasses, which supply run and process. Pending files sit in a list of [name,
 * size] pairs. readTempFileList fills it from disk in batches. Once a scan returns a short batch,
 * isAllDumpFileUpdate flips and new files come in through addTempFiletoQueue instead.
 * isTempFileListEmpty refills the list when needed, and pollTempFile takes its head. Two static
 * maps, shared by all instances, link file names to report generation ids and ids to notifiers, so
 * a registered notifier is fired at most once. Other helpers parse bulk-copy output, derive table
 * names, recreate missing tables and read JSON mappings.
 */
package com.calvodex.dsp.framework.component.dumptorepository;

import com.calvodex.dsp.fileanalysis.objects.reports.OndemandSuccessNotifier;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.auditing.server.util.MoveRecreateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DumpFileToRepository extends Thread {

    protected Logger logger = Logger.getLogger("ReportLogger");
    /**
     * Both folder defaults are replaced by the constructor's arguments.
     */
    protected File backupfolder = new File(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "auditTemp");
    protected File tmpFolder = new File(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "audit_temp_old" + File.separator);
    /**
     * Each entry is Object[2]: [0] is the file name and [1] is the size, or -1 when the entry came
     * from a directory scan.
     */
    private ArrayList<Object[]> tempFileList = new ArrayList<Object[]>();
    /**
     * Chooses which "table missing" pattern chkExAndRecreateTable uses.
     */
    protected static String dbName = CommonUtil.getDBServerName();
    protected boolean shutDown = false;
    /**
     * Becomes true once a scan finds fewer than maxFileCount CSV files. From then on
     * addTempFiletoQueue accepts files and isTempFileListEmpty stops rescanning the folder.
     */
    protected boolean isAllDumpFileUpdate = false;
    /**
     * Largest number of files one readTempFileList call adds to the list.
     */
    private int maxFileCount = 10000;
    /**
     * Static, so every subclass instance sees the same notifiers; callBack removes an entry before
     * invoking it.
     */
    private static volatile HashMap<Long, OndemandSuccessNotifier> callBackMap = new HashMap<Long, OndemandSuccessNotifier>();
    /**
     * File name to report generation id; a later put for the same name overwrites the id.
     */
    private static volatile HashMap<String, Long> fileListMap = new HashMap<String, Long>();

    /**
     * Folder names are resolved under server.home/Tmp, and both folders are created if absent.
     */
    protected DumpFileToRepository(String name, String tempFolder, String backupFolder) {
        super(name);
        tmpFolder = new File(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + tempFolder);
        backupfolder = new File(System.getProperty("server.home") + File.separator + "Tmp" + File.separator + backupFolder);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        if (!backupfolder.exists()) {
            backupfolder.mkdirs();
        }
    }

    @Override
    public abstract void run();

    protected abstract void process();

    /**
     * Appends to the list without clearing it and counts only names ending in .csv. Example: 250
     * CSV files give fileCount 250, which is below 10000, so isAllDumpFileUpdate becomes true.
     * 10000 files stop the loop, the flag stays false, and the next empty-list check scans again.
     * Exceptions are printed, and any entries already added stay in the list.
     */
    public synchronized void readTempFileList() {
        try {
            if (!tmpFolder.exists()) {
                tmpFolder.mkdirs();
            }

            logger.log(Level.INFO, "Going to read next " + maxFileCount + " from dump for thread -" + this.getName());
            int fileCount = 0;
            DirectoryStream<Path> stream = Files.newDirectoryStream(tmpFolder.toPath());
            for (Path path : stream) {
                String tmpFile = path.getFileName().toString();
                if (!tmpFile.endsWith(".csv")) {
                    continue;
                }
                Object[] objectArray = new Object[2];
                objectArray[0] = tmpFile;
                objectArray[1] = -1;
                this.tempFileList.add(objectArray);
                fileCount++;
                if (fileCount >= maxFileCount) {
                    break;
                }
            }
            stream.close();
            if (fileCount < maxFileCount) {
                this.isAllDumpFileUpdate = true;
                logger.log(Level.INFO, "Readed all temp files from dump for thread -" + this.getName());
            } else {
                logger.log(Level.INFO, "Readed next " + maxFileCount + " from dump for thread -" + this.getName());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The mapping is dropped only when callBack really found and fired a notifier, so a file whose
     * id has no notifier yet keeps its mapping.
     */
    protected void triggerCallback(String tempFileName) {
        logger.log(Level.INFO, "index od " + tempFileName);
        if (fileListMap.containsKey(tempFileName)) {
            logger.log(Level.INFO, "triggering callback for fileName " + tempFileName);
            Long reportGenerationId = fileListMap.get(tempFileName);
            if (callBack(reportGenerationId)) {
                fileListMap.remove(tempFileName);
            }
        }
    }

    /**
     * Removes the notifier before calling it. If callBack throws, the entry is already gone and
     * the method returns false.
     */
    public boolean callBack(Long reportGenerationId) {
        boolean status = false;
        try {
            if (callBackMap.containsKey(reportGenerationId)) {
                logger.log(Level.INFO, "triggering callback for reportgenerationid " + reportGenerationId);
                OndemandSuccessNotifier notifier = callBackMap.get(reportGenerationId);
                callBackMap.remove(reportGenerationId);
                notifier.callBack();
                status = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while triggering callback for reportgenerationid " + reportGenerationId, e);
        }
        return status;
    }

    /**
     * A null id registers nothing. A second notifier with the same id replaces the first.
     */
    public void registerCallBack(OndemandSuccessNotifier odSuccessNotifier) {
        if (odSuccessNotifier.getReportGenerationId() != null) {
            callBackMap.put(odSuccessNotifier.getReportGenerationId(), odSuccessNotifier);
            logger.log(Level.INFO, "registering call back for reportgeneration id" + odSuccessNotifier.getReportGenerationId());
        } else {
            logger.log(Level.SEVERE, "trying to register callback without reportgeneration id failed");
        }
    }

    /**
     * Starts a helper thread that checks every 5 seconds until the file queue is empty and then
     * fires the notifier. If the notifier was already fired and removed, the loop ends at once.
     * Each check can trigger a directory scan through isTempFileListEmpty.
     */
    public void reportCompleted(long reportGenerationId) {
        new Thread("DumpCleanUp" + reportGenerationId) {
            @Override
            public void run() {
                try {
                    logger.info("cleanup initialized for reportgenerationid" + reportGenerationId);
                    boolean flag = true;
                    while (flag) {
                        if (callBackMap.containsKey(reportGenerationId)) {
                            if (isTempFileListEmpty()) {
                                callBack(reportGenerationId);
                                flag = false;
                            } else {
                                Thread.sleep(5000);
                            }
                        } else {
                            flag = false;
                            logger.info("cleanup completed for reportgenerationid" + reportGenerationId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    public void addtoFileListMap(String fileName, Long reportGenerationId) {
        fileListMap.put(fileName, reportGenerationId);
    }

    /**
     * Before isAllDumpFileUpdate is true, names passed here are not queued; only a directory scan
     * can add files then. Unlike the polling methods, this does not lock tempFileList.
     */
    public final void addTempFiletoQueue(String tempFileName, int size) {
        try {
            if (this.isAllDumpFileUpdate) {
                Object[] objectArray = new Object[2];
                objectArray[0] = tempFileName;
                objectArray[1] = size;
                this.tempFileList.add(objectArray);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ArrayList.remove(0) throws IndexOutOfBoundsException on an empty list, so callers check
     * isTempFileListEmpty first. The null branch covers only a null element stored in the list.
     */
    protected Object[] pollTempFile() {
        Object[] tempFileArray = null;
        synchronized (tempFileList) {
            tempFileArray = this.tempFileList.remove(0);
            if (tempFileArray == null) {
                logger.log(Level.SEVERE, "Object is empty while processing file in folder " + tmpFolder + " on thread " + this.getName());
                return null;
            }
        }
        return tempFileArray;
    }

    /**
     * Refills from disk only while scans are still running in batches, so an empty result is final
     * once the whole folder has been read.
     */
    protected Boolean isTempFileListEmpty() {
        synchronized (tempFileList) {
            if (!this.isAllDumpFileUpdate && this.tempFileList.isEmpty()) {
                this.readTempFileList();
            }
            return this.tempFileList.isEmpty();
        }
    }

    /**
     * Examples: "audit_0_5.csv" contains "_0_". indexOf("0_") is 6, so the name is cut to
     * "audit_0". "logon_events_123.csv" has two underscores and is cut at the second one (index
     * 12), giving "logon_events". "logon_1.csv" gives "logon", and a name with no underscore gives
     * null.
     */
    protected String getTableNameFromFileName(String fileName) {
        String tableName = null;
        if (fileName.contains("_0_")) {
            tableName = fileName.substring(0, fileName.indexOf("0_") + 1);
        } else {
            int count = StringUtils.countMatches(fileName, "_");
            if (count > 1) {
                tableName = fileName.substring(0, fileName.indexOf('_', 1 + fileName.indexOf('_')));
            } else if (count == 0) {
                tableName = null;
            } else {
                tableName = fileName.substring(0, fileName.indexOf("_"));
            }
        }
        return tableName;
    }

    /**
     * A null name is ignored, and the boolean returned by File.delete is not checked.
     */
    protected void deleteFile(String tmpFileName) {
        try {
            if (tmpFileName == null) {
                return;
            }
            File tmpFile = new File(tmpFileName);
            tmpFile.delete();
            tmpFile = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renames the file into backupfolder. If the rename fails, the file stays where it is, and the
     * warning naming the table is logged either way.
     */
    protected void movetoBackupFolder(String tmpFileName, String tableName) {
        File oldFile = new File(tmpFileName);
        if (oldFile.renameTo(new File(backupfolder + "\\" + oldFile.getName()))) {
            logger.log(Level.INFO, "Exception while inserting records hence backed up to the  folder " + backupfolder);
        } else {
            logger.log(Level.INFO, "Unable to backup the file  ");
        }
        logger.log(Level.WARNING, "Exception while loading trimmmed data to table {0}", tableName);
    }

    /**
     * Reads the command output line by line. A line whose upper-case form contains the bundle's
     * error text sets Error, adds the line to ErrorString, and sets isS0002 when it holds S0002 or
     * the SQLSTATE 42S02 for a missing table. A line such as "1500 rows copied." stores Count
     * 1500. Count is absent when no such line appears.
     */
    public Hashtable<String, Object> executeCommand(String command, String tempFileName, String tableName) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Process p = null;
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        boolean error = false;
        boolean isS0002 = false;
        String errorStr = "";
        Hashtable<String, Object> errorTable = new Hashtable<String, Object>();
        while ((line = bufReader.readLine()) != null) {
            if (line.toUpperCase().contains(rb.getString("adap.common.bcp_ERROR"))) {
                error = true;
                logger.log(Level.INFO, "BCP Return line in DumpFileToDB " + line);
                if (line.contains("S0002") || line.contains("42S02")) {
                    isS0002 = true;
                }
                errorStr = errorStr + line + "\n";
            } else if (line.contains("rows copied")) {
                errorTable.put("Count", Integer.parseInt(line.substring(0, line.indexOf("rows")).trim()));
            }
        }

        errorTable.put("Error", error);
        errorTable.put("isS0002", isS0002);
        errorTable.put("ErrorString", errorStr);
        bufReader.close();
        p.waitFor();
        return errorTable;
    }

    /**
     * Throws on the first error line, before the reader is closed or the process is waited for.
     */
    protected void executeCommand(String command) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Process p = null;
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        while ((line = bufReader.readLine()) != null) {
            if (line.toUpperCase().contains(rb.getString("adap.common.bcp_ERROR"))) {
                logger.log(Level.INFO, "BCP Return line in DumpFileToDB " + line);
                throw new Exception("BCP Error came in DumpFileToDB");
            }
        }

        bufReader.close();
        p.waitFor();
    }

    /**
     * The default pattern matches MySQL text such as "Table 'adap.logon' doesn't exist", and
     * postgres or mssql get their own quoted-name patterns. The table that is recreated is the
     * tableName argument, not the captured group. For mssql, a message the first pattern does not
     * match is also tried against an "Invalid object name" pattern.
     */
    public void chkExAndRecreateTable(String message, String tableName) {
        // for mysql
        String patternStr = ".*Table.*'adap.([a-z]*)'.*doesn't.*exist";
        // for postgres
        if (dbName.equalsIgnoreCase("postgres")) {
            patternStr = ".*relation.*\"([a-z]*)\".*does not.*exist";
        } else if (dbName.equalsIgnoreCase("mssql")) {
            patternStr = ".*object.*\"([a-z]*)\".*does not.*exist";
        }

        Pattern tableNotFoundPattern = Pattern.compile(patternStr);
        Matcher match = tableNotFoundPattern.matcher(message);
        if (match.find()) {
            logger.log(Level.WARNING, "Table {0} is missing", new Object[]{tableName});
            MoveRecreateTableHandler.getInstance().createTable(tableName);
        }
        if (!match.find() && dbName.equalsIgnoreCase("mssql")) {
            patternStr = ".*Invalid object name .*([a-z]*).*";
            tableNotFoundPattern = Pattern.compile(patternStr);
            match = tableNotFoundPattern.matcher(message);
            if (match.find()) {
                logger.log(Level.WARNING, "Table {0} is missing", new Object[]{tableName});
                MoveRecreateTableHandler.getInstance().createTable(tableName);
            }
        }
    }

    /**
     * Expects {"mappings":{"field_list":[{"col":{"type":...}},...]}}. For example,
     * [{"a":{"type":"int"}},{"b":{"type":"text"}}] gives ["int","text"]. Missing keys make
     * org.json throw. Within a single entry, order follows keys() iteration.
     */
    protected ArrayList<String> getColumnDataTypes(JSONObject jsonObj) throws Exception {
        if (jsonObj == null) {
            throw new Exception("object is empty");
        }
        ArrayList<String> columnDataTypes = new ArrayList<String>();
        JSONObject mappings = jsonObj.getJSONObject("mappings");
        JSONArray field_list = mappings.getJSONArray("field_list");
        for (int index = 0; index < field_list.length(); index++) {
            JSONObject columnDetail = field_list.getJSONObject(index);
            Iterator iter = columnDetail.keys();
            while (iter.hasNext()) {
                JSONObject details = columnDetail.getJSONObject((String) iter.next());
                columnDataTypes.add(details.get("type").toString());
            }
        }

        logger.log(Level.INFO, "Column list is " + columnDataTypes);
        return columnDataTypes;
    }

    /**
     * A missing file or unparsable content gives an empty JSONObject, not an exception. Lines are
     * joined without newlines, which JSON treats as insignificant whitespace.
     */
    protected JSONObject getAsJsonObject(String fileName) throws Exception {
        JSONObject result = new JSONObject();
        File file = new File(fileName);
        if (!file.exists()) {
            return result;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            StringBuilder fileStr = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                fileStr.append(line);
            }
            result = new JSONObject(fileStr.toString());
            logger.log(Level.FINE, "result is " + result);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading json file ->" + fileName);
            e.printStackTrace();
            return result;
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return result;
    }
}
