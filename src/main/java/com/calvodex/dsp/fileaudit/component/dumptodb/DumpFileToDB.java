/*
 * Runs a background loop that takes queued temp files from the inherited repository dumper, loads
 * each one into the database table named by the file, and then fires that file's callback. A
 * per-table row count map tracks how full each table is. The map is built from the live tables
 * when the first file arrives. When a tracked count passes the limit, the table is moved and
 * recreated before the next load into it. Counts grow by the row count given with each file and
 * are reloaded from the table now and then when that number is unknown. The constructor is
 * protected, so getInstance builds the single instance and reads the pending temp file list.
 */
package com.calvodex.dsp.fileaudit.component.dumptodb;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.utils.MssqlUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.auditing.server.util.MoveRecreateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class DumpFileToDB extends DumpFileToRepository {

    /**
     * Row limit per table before rollover. It defaults to 500000 and is replaced by the
     * MAX_TABLE_ROW_COUNT value from DspSystemParams when that row exists.
     */
    private Long maxTableRowCount = 500000L;
    /**
     * Last known row count per table. It stays null until run sees its first queued file. process
     * updates a count under the lock, while setTableRowCount writes without it.
     */
    protected HashMap<String, Integer> tableRowCountMap = null;
    private static volatile DumpFileToDB dumpFileToDB = null;
    /**
     * Cache of comma-joined column names per table, filled on demand by getTableColumnList.
     */
    protected Properties tableColumnsList = null;
    /**
     * For each table, how many unknown-size files have been loaded since its count was last
     * reloaded from the table.
     */
    protected HashMap<String, Integer> serverProcessedFiles = null;

    /**
     * Guards the read-modify-write of a table's count at the end of process.
     */
    private static Object lock = new Object();

    /**
     * Constructor
     * @param name
     * @param tmp_Folder
     * @param backup_folder
     */
    protected DumpFileToDB(String name, String tmp_Folder, String backup_folder) {
        super(name, tmp_Folder, backup_folder);
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "MAX_TABLE_ROW_COUNT", 0));
            if (!dObj.isEmpty()) {
                // A failed lookup or a non-numeric value keeps the default limit and is only
                // logged.
                maxTableRowCount = Long.valueOf(dObj.getFirstRow("DspSystemParams").get("PARAM_VALUE").toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error while initialising max table row count from dspsystemparams", e);
        }
        serverProcessedFiles = new HashMap<>();
        tableColumnsList = new Properties();
    }

    /**
     * return single instance of this class
     */
    public static DumpFileToDB getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the second
        // check stops two threads from both constructing one.
        if (dumpFileToDB == null) {
            synchronized (DumpFileToDB.class) {
                if (dumpFileToDB == null) {
                    // Temp files are read from auditTemp and failed ones go under auditTempOld.
                    // The pending file list is read once, right after construction.
                    dumpFileToDB = new DumpFileToDB("DumpTmpFileToDB", "auditTemp", "auditTempOld");
                    dumpFileToDB.readTempFileList();
                }
            }
        }

        return dumpFileToDB;
    }

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "Starting DumpFileToDB Thread");
            // The loop polls every 3 seconds while nothing is queued, and the count map is built
            // only once, just before the first file is processed. Anything thrown here, such as an
            // interrupt during sleep, ends the loop and the thread.
            while (true) {
                if (isTempFileListEmpty()) {
                    Thread.sleep(3000);
                    continue;
                }
                if (tableRowCountMap == null) {
                    tableRowCountMap = getTableRowCountMap();
                }
                process();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get File from temp file list and dump into database
     */
    @Override
    protected void process() {
        try {
            if (isTempFileListEmpty()) {
                return;
            }
            // Each entry pairs a temp file name with the number of rows it holds.
            Object[] tempFileArray = pollTempFile();
            if (tempFileArray != null) {
                String tempFileName = (String) tempFileArray[0];
                Integer size = (Integer) tempFileArray[1];
                String tableName = getTableNameFromFileName(tempFileName);

                String dirName = tmpFolder.getPath();
                if (tableName == null) {
                    logger.log(Level.INFO, "Invalid file name", new Object[]{tempFileName});
                }
                // Rollover happens before loading, so the file's rows go into the recreated table.
                // For example, with the default limit, a tracked count of 500001 on a table that
                // needs a meta table moves and recreates it and resets the count to 0. Tables with
                // no tracked count never roll over here.
                if (tableRowCountMap.get(tableName) != null && tableRowCountMap.get(tableName) > maxTableRowCount && DataTableUtil.isMetaTableRequired(tableName)) {
                    logger.log(Level.INFO, "Moving table" + tableName + " Size:" + tableRowCountMap.get(tableName));
                    MoveRecreateTableHandler.getInstance().moveRecreateTable(tableName);
                    setTableRowCount(tableName, 0);
                }
                String tempFilePath = dirName + File.separator + tempFileName;
                dumpToDatabase(tableName, tempFilePath);
                // The callback fires whether the rows went in or the file was moved to the backup
                // folder, because dumpToDatabase handles its own failures.
                triggerCallback(tempFileName);
                synchronized (lock) {
                    Integer count = 0;
                    // A table not yet in the map starts from its current row count read from the
                    // database.
                    if (tableRowCountMap.get(tableName) != null) {
                        count = tableRowCountMap.get(tableName);
                    } else {
                        count = MoveRecreateTableHandler.getInstance().getRowCount(tableName);
                    }
                    count += size;
                    // a size of -1 means the row count is unknown; recount from the table every 30 such files
                    if (size == -1) {
                        // Trace: the first unknown-size file for a table stores 0 and the next
                        // thirty raise it to 30. The file after that resets it to 0 and replaces
                        // the summed count with a fresh row count read from the table.
                        Integer fileCount = serverProcessedFiles.get(tableName);
                        if (fileCount != null) {
                            if (fileCount < 30) {
                                serverProcessedFiles.put(tableName, fileCount + 1);
                            } else {
                                serverProcessedFiles.put(tableName, 0);
                                count = MoveRecreateTableHandler.getInstance().getRowCount(tableName);
                            }
                        } else {
                            serverProcessedFiles.put(tableName, 0);
                        }
                    }
                    tableRowCountMap.put(tableName, count);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stored Integer is unboxed, so the table must already be in the map and run must already
     * have built the map.
     */
    public int getTableRowCount(String tableName) {
        return tableRowCountMap.get(tableName);
    }

    /**
     * Writes without the lock used in process. It is used after rollover to restart a table's
     * count at 0.
     */
    public void setTableRowCount(String tableName, int newCount) {
        tableRowCountMap.put(tableName, newCount);
    }

    /**
     * Queries the row count of every current data table once; run keeps the result as the tracked
     * counts.
     */
    public HashMap<String, Integer> getTableRowCountMap() {
        HashMap<String, Integer> tempTableRowCountMap = new HashMap<>();
        for (String tableName : DataTableUtil.getCurrentDataTables()) {
            Integer tableRowCount = MoveRecreateTableHandler.getInstance().getRowCount(tableName);
            tempTableRowCountMap.put(tableName, tableRowCount);
        }
        logger.log(Level.INFO, "tableRowCountMap:" + tempTableRowCountMap);
        return tempTableRowCountMap;
    }

    /**
     * Returns the table's column names joined by commas in definition order, so columns A, B and C
     * give "A,B,C". The first call per table reads the metadata and caches the string, and later
     * calls use the cache. If reading the definition fails, the error is printed and null or a
     * partial list is returned without caching.
     */
    public String getTableColumnList(String tableName) {
        String columnOrder = null;
        try {
            columnOrder = tableColumnsList.getProperty(tableName);
            if (columnOrder == null) {
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                ArrayList columns = (ArrayList) tableDefinition.getColumnNames();
                for (int i = 0; i < columns.size(); i++) {
                    String columnName = (String) columns.get(i);
                    // Starting from null lets the first column go in without a leading comma.
                    if (columnOrder == null) {
                        columnOrder = "";
                    } else {
                        columnOrder += ",";
                    }
                    columnOrder += columnName;
                }
                tableColumnsList.setProperty(tableName, columnOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnOrder;
    }

    /**
     * It will dump the data in the given filepath to the database
     *
     * @param tableName
     * @param tmpFileName
     */
    protected void dumpToDatabase(String tableName, String tmpFileName) {
        // A null path does nothing. Otherwise a successful load deletes the temp file, and any
        // failure, including a failed retry, moves it to the backup folder under the table name.
        if (tmpFileName != null) {
            File tmpFile = new File(tmpFileName);
            String filePath = null;
            try {
                Integer size = 0;

                String columnOrder = getTableColumnList(tableName);
                filePath = tmpFile.getCanonicalPath();
                // Backslashes become forward slashes, so a path such as C:\a\b.txt reaches the
                // database as C:/a/b.txt.
                filePath = filePath.replace('\\', '/');

                String sql = null;
                // MSSQL loads through the insert query built by MssqlUtil. Every other database
                // goes through QueryUtil.copyDataToDB with the cached column list.
                if (dbName != null && dbName.equalsIgnoreCase("mssql")) {
                    MssqlUtil mUtil = MssqlUtil.getInstance();
                    sql = mUtil.getInsertQuery(tableName, filePath);
                    executeCommand(sql);
                } else {
                    sql = "COPY " + tableName + " (" + columnOrder + ") from '" + filePath + "' DELIMITER '^' NULL AS '' csv escape '\"'";
                    try {
                        size = QueryUtil.copyDataToDB(tableName, columnOrder, filePath);
                    } catch (Exception ex) {
                        String message = ex.getMessage();
                        // Only a "missing data for column" error is retried. Any other error
                        // reaches the outer handler, which moves the file to the backup folder.
                        if (message.toLowerCase().contains("missing data for column")) {
                            // retry without IS_SENSITIVE_DATA and the columns after it
                            int endIndex = columnOrder.indexOf("IS_SENSITIVE_DATA");
                            // Stepping back one position also drops the comma before the column:
                            // for "A,B,IS_SENSITIVE_DATA,C", indexOf gives 4 and the retry uses
                            // "A,B". If the column is absent or first, no retry is made and
                            // processing goes on to the delete step.
                            if (--endIndex > 0) {
                                columnOrder = columnOrder.substring(0, endIndex);
                                size = QueryUtil.copyDataToDB(tableName, columnOrder, filePath);
                            }
                        } else {
                            throw ex;
                        }
                    }
                    logger.log(Level.INFO, "Inserted orginal file into DB" + tmpFileName);
                }
                deleteFile(tmpFileName);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while loading data to table" + tableName + " : filepath" + tmpFileName, ex);
                movetoBackupFolder(tmpFileName, tableName);
            }
        }
    }
}
