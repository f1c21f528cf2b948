/*
 * Restores an archived table from a zipped CSV. recreateTable opens a connection and builds a
 * CREATE TABLE statement from the base table's syntax, with the base name replaced by the lookup
 * table name. If that statement fails, it retries once with primary-key constraint names
 * rewritten, then hands over to loadData. loadData unzips the archive into the backup directory,
 * checks that the extracted CSV lies inside that directory, checks free disk space, bulk-copies
 * the CSV into the lookup table and deletes the CSV. Any failure in loadData drops the lookup
 * table and rethrows only the message, and the space check sets the shared
 * RestoreArchivedEventTable.spaceException flag.
 */
package com.calvodex.dsp.framework.component.archive;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.dsp.fileaudit.component.dumptodb.DumpFileToDB;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.auditing.server.util.MoveRecreateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreUtil {

    static final int BUFFER = 2048;
    private static Logger logger = Logger.getLogger(RestoreUtil.class.getName());

    /**
     * Reads TABLE_NAME, BASE_DB_BACKUP_DIRECTORY, FILE_NAME, LOOKUP_TABLENAME, an optional
     * PASSWORD and a required Long NEW_COL_ADDN_STATUS from params. Every failure path throws, so
     * a normal return is always true.
     */
    public static boolean loadData(HashMap params, Statement stmt) throws Exception {
        boolean loadData = true;
        // Starts empty so the catch block drops the table only when its name was read before the
        // failure.
        String lookupTableName = "";
        try {
            String tableName = (String) params.get("TABLE_NAME");
            String dirName = (String) params.get("BASE_DB_BACKUP_DIRECTORY");
            String fileName = (String) params.get("FILE_NAME");
            lookupTableName = (String) params.get("LOOKUP_TABLENAME");
            String password = params.get("PASSWORD") != null ? (String) params.get("PASSWORD") : null;
            unZip(fileName, dirName, password);
            // Every "zip" in the name becomes "csv", e.g. "events.zip" gives "events.csv", which
            // is then placed under the backup directory.
            String csvName = fileName.replaceAll("zip", "csv");
            csvName = dirName + File.separator + csvName;
            File dirFile = new File(dirName);
            // Canonical paths resolve ".." and links, so the prefix test below compares real
            // locations.
            String dirpath = dirFile.getCanonicalPath();
            File csvFile = new File(csvName);
            String csvfilepath = csvFile.getCanonicalPath();
            // Unboxing a missing NEW_COL_ADDN_STATUS throws NullPointerException, which reaches
            // the catch block and drops the lookup table.
            long addnTableStatus = (Long) params.get("NEW_COL_ADDN_STATUS");
            String columnNames = "";
            // Only status 0 passes an explicit column list; any other status passes an empty
            // column string to copyDataToDB.
            if (addnTableStatus == 0) {
                columnNames = " (UNIQUE_ID,TIME_GENERATED,COMPLETION_TIME,SERVER_ID,SOURCE_ID,USER_SID,PROCESS_ID,LAST_ACCESS_TIME,CREATION_TIME,LAST_WRITE_TIME,FILE_ATTRIBUTES,USERNAME,SERVERNAME,"
                        + "UNC_NAME,LOCATION,MESSAGE,FILE_FOLDER_NAME,NEW_FILE_NAME,IMAGE_FILE_NAME,OLD_SHARE_PATH,NEW_SHARE_PATH,SHARE_ID,IS_SUCCESS_EVENT ,IS_DIRECTORY,IS_TRANSACTION,ACTION_ID,ACCESS_MASK,THREAD_ID,CALLBACK_MAJOR_ID,"
                        + "CALLBACK_MINOR_ID,PROFILE_ID,USER_ID,OLD_SACL,NEW_SACL,DIFF_SACL,FILE_SIZE,CLIENT_IP,CLIENT_HOST,OWNER_INFO,OTHERINFO_1,OTHERINFO_2) ";
            }
            // For example, directory /data/bk and CSV /data/bk/events.csv pass, while a path
            // resolving outside /data/bk or not ending in ".csv" is rejected.
            if (csvfilepath.startsWith(dirpath) && csvfilepath.endsWith(".csv")) {
                // the extracted CSV lies inside the backup directory
            } else {
                throw new Exception("CSV file is not present");
            }
            // The extracted CSV is removed before failing, so a low-space attempt leaves no file
            // behind.
            if (!isFreeSpaceAvailable()) {
                loadData = false;
                if ((csvfilepath.startsWith(dirpath) && csvfilepath.endsWith(".csv"))) {
                    csvFile.delete();
                }
                RestoreArchivedEventTable.spaceException = true;
                throw new Exception("Not Enough Space To Load");
            }
            RestoreArchivedEventTable.spaceException = false;
            String loadDataQuery = null;
            try {
                QueryUtil.copyDataToDB(lookupTableName, columnNames, csvName, false, false, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.info("Exception arised so looking to remove new added columns in build 4100");
                String columnOrder = DumpFileToDB.getInstance().getTableColumnList(tableName);
                String substring = columnOrder.substring(0, columnOrder.indexOf(tableName.toLowerCase().contains("alert") ? ",USER_ID" : ",PROFILE_ID"));
                QueryUtil.copyDataToDB(lookupTableName, substring, csvName, false, false, true);
            }
            logger.info("Loading Data : " + loadDataQuery);
            loadData = true;
            if ((csvfilepath.startsWith(dirpath) && csvfilepath.endsWith(".csv"))) {
                csvFile.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            loadData = false;
            try {
                if (!lookupTableName.equals("")) {
                    logger.info("LoadData Failed. So Dropping Table : " + lookupTableName);
                    QueryUtil.executeSingleQuery("Drop Query ", "drop table " + lookupTableName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw new Exception(ex.getMessage());
        }
        return loadData;
    }

    /**
     * The connection and statement live only for this call; the statement is passed to loadData,
     * which leaves closing to the finally block here.
     */
    public static boolean recreateTable(HashMap params) throws Exception {
        Connection con = null;
        Statement stmt = null;
        boolean reCreate = true;
        try {
            String tableName = (String) params.get("TABLE_NAME");
            String lookupTableName = (String) params.get("LOOKUP_TABLENAME");
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            String createSyntax = constructQuery(lookupTableName, tableName);
            logger.log(Level.INFO, "createSyntax is " + createSyntax);
            // A null or empty syntax skips both creation and loading, and the method still returns
            // true.
            if (createSyntax != null && !"".equals(createSyntax)) {
                try {
                    QueryUtil.executeUpdate("Recreating Table", stmt, createSyntax);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.info("Exception arised so looking to renameing pk name");
                    createSyntax = replacePKConstraintName(createSyntax, lookupTableName);
                    logger.log(Level.INFO, "createSyntax is " + createSyntax);
                    QueryUtil.executeUpdate("Recreating Table", stmt, createSyntax);
                }
                reCreate = loadData(params, stmt);
            } else {
                logger.log(Level.SEVERE, "Create syntax is Empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reCreate = false;
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                throw new Exception(se.getMessage());
            }
        }

        return reCreate;
    }

    /**
     * replaceAll treats baseTable as a regex and replaces every occurrence, so a constraint such
     * as "Events_PK" also becomes "<splitTable>_PK". A null syntax from the handler is returned
     * unchanged.
     */
    private static String constructQuery(String splitTable, String baseTable) throws Exception {
        String finalQuery = MoveRecreateTableHandler.getInstance().getPSQLCreateTableSyntax(baseTable, CommonUtil.getDBServerName());
        if (finalQuery != null) {
            finalQuery = finalQuery.replaceAll(baseTable, splitTable);
        }
        return finalQuery;
    }

    /**
     * Splits on single spaces, replaces each whole token containing "_PK" with constraintName +
     * "_PK", and rejoins with single spaces. For example, "CONSTRAINT Ev_PK PRIMARY" with "Lk"
     * gives "CONSTRAINT Lk_PK PRIMARY".
     */
    private static String replacePKConstraintName(String query, String constraintName) {
        String finalQuery = "";
        List<String> queries = Arrays.asList(query.split(" "));
        Iterator<String> iter = queries.iterator();
        while (iter.hasNext()) {
            String tempQuery = iter.next();
            if (tempQuery.contains("_PK")) {
                tempQuery = constraintName + "_PK";
            }
            finalQuery += tempQuery;
            if (iter.hasNext()) {
                finalQuery += " ";
            }
        }
        return finalQuery;
    }

    /**
     * Appends the parts in order; with no arguments the result is an empty string.
     */
    private static String buildString(String... args) {
        StringBuilder buffer = new StringBuilder();
        for (String part : args) {
            buffer.append(part);
        }
        return buffer.toString();
    }

    public static void unZip(String fileName, String folderName, String password) throws Exception {
        ZipUtility.unZipFiles(fileName, folderName, password);
    }

    /*
     * This function will check if the enough free space available.
     */
    private static boolean isFreeSpaceAvailable() {
        // Defaults to true, so an unreadable "server.dir" (a null property makes new File throw)
        // lets the load proceed.
        boolean status = true;
        try {
            String dir = System.getProperty("server.dir");
            double freeDiskSpace = (new File(dir).getFreeSpace());
            // getFreeSpace reports bytes, so the threshold is compared in bytes.
            if (freeDiskSpace < 1.363148E06) {
                status = false;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting freeSpaceKb ");
        }
        return status;
    }
}
