/*
 * Exports a table to a CSV file in the tableBackup folder under the archive base directory, zips
 * it with an optional password and removes the CSV. getInstance hands out one lazily created
 * shared instance. dumpTable stores the resolved directory in an instance field and passes it to
 * createZipFile, which deletes the matching CSV files whether or not zipping succeeded.
 */
package com.calvodex.dsp.framework.component.backup;

import com.calvodex.dsp.framework.component.archive.DataArchiver;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class used to Take the Backup for meta Tables in zipped CSV files
 */
public class Backup {

    private String backupDir = null;
    public static Backup backUp = null;
    private static Logger logger = Logger.getLogger(Backup.class.getName());
    public static Integer success = 1;
    public static Integer failure = 2;
    public static Integer retry = 3;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Backup getInstance() {
        if (backUp == null) {
            backUp = new Backup();
        }
        return backUp;
    }

    /**
     * Returns true only when the CSV export succeeded; only then is the zip attempted, and the
     * zip's own result does not change the return value.
     */
    public Boolean dumpTable(String table, String password) throws Exception {
        logger.info("Into dumpTable, dumping + " + table);
        Boolean result = false;
        try {
            backupDir = getBackupDir();
            // getBackupDir returns a canonical path without a trailing separator, so one is
            // appended, e.g. "/opt/arch/tableBackup" plus "events" gives
            // "/opt/arch/tableBackup/events.csv".
            if (!backupDir.endsWith("\\")) {
                backupDir += File.separator;
            }
            String fileName = backupDir + table + ".csv";
            String tableName = table;
            QueryUtil.copyDataToFile(tableName, fileName, false);

            result = true;
            logger.fine("Backingup meta Table, Table name is :" + tableName);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        if (result) {
            createZipFile(backupDir, table, password);
        }
        return result;
    }

    /**
     * @return Backup Directory Path
     */
    public static String getBackupDir() {
        // If the archive directory lookup throws, the method returns an empty string, or the
        // partly built path, without creating anything.
        String baseDataBacUpDir = "";
        try {
            baseDataBacUpDir = DataArchiver.getInstance().getBaseArchiveDirectory();
            baseDataBacUpDir = baseDataBacUpDir + "tableBackup" + File.separator;

            File baseDir = new File(baseDataBacUpDir);
            // The canonical path is taken before the folder exists, and mkdirs then creates any
            // missing parent folders.
            baseDataBacUpDir = baseDir.getCanonicalPath();
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.log(Level.INFO, "Backup Directory is " + baseDataBacUpDir);
        return baseDataBacUpDir;
    }

    /*
     * Zips the CSV file of the given table in the directory and then deletes the CSV file.
     *
     * @param directoryName
     * @param fileName
     * @param password
     */
    public static Boolean createZipFile(String directoryName, String fileName, String password) throws Exception {
        // A non-directory argument returns false without zipping or deleting; otherwise true only
        // when ZipUtility reports 0.
        boolean ret = false;
        String zipFileName = "";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            return ret;
        }

        try {
            int retVal = ZipUtility.createZipFile(directoryName, fileName, directoryName + File.separator + fileName + ".csv", password);
            if (retVal == 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failed zip and deletes every file whose name contains
            // "<fileName>.csv", so "events.csv" also matches "oldevents.csv".
            try {
                File[] files = directory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    String filename1 = files[i].getName();
                    if (filename1.contains(fileName + ".csv")) {
                        files[i].delete();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return ret;
    }

}
