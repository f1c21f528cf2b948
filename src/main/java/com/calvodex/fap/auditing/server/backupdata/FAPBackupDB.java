/*
 * Runs from the command line to back up the database into a zip file in a given directory. Before
 * the backup, it renames any existing zip of the same name so that the old file is kept. It then
 * passes the type, directory, file name and password to the inherited BackupDB.backup. The process
 * exits with status 0 on success or 1 on any exception caught in the try block.
 */
package com.calvodex.fap.auditing.server.backupdata;

import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FAPBackupDB extends BackupDB {

    private static Logger logger = Logger.getLogger(FAPBackupDB.class.getName());

    public FAPBackupDB() {
    }

    /**
     * Arguments are the directory (required: a missing one throws before the try block), an
     * optional file name, and an optional backup type that defaults to "b".
     */
    public static void main(String[] args) {
        String backupDir = args[0];
        String backupFile = null;
        String backupType = "b";
        if (args.length > 1) {
            backupFile = args[1];
        }
        if (args.length > 2) {
            backupType = args[2];
        }

        ConsoleOut.println("Event Data backed up Successfully." + backupDir);
        ConsoleOut.println("Event Data backed up Successfully." + backupFile);

        logger.log(Level.INFO, "Backup Directory :: " + backupDir);
        logger.log(Level.INFO, "Backup File Name :: " + backupFile);

        try {
            // If backupFile is null, string concatenation makes this path end in "null.zip". The
            // later Properties.put of a null value then throws NullPointerException, which lands
            // in the catch and exits with 1.
            File tempFile = new File(backupDir + File.separator + backupFile + ".zip");
            if (tempFile.exists()) {
                // The millisecond suffix keeps each earlier zip under a distinct name, e.g.
                // backup.zip becomes backup_<millis>.zip.
                File backuptempFile = new File(backupDir + File.separator + backupFile + "_" + System.currentTimeMillis() + ".zip");
                tempFile.renameTo(backuptempFile);
                logger.log(Level.INFO, "File Renamed Successfully ::" + backuptempFile.getAbsolutePath());
            }
            Properties backupProp = new Properties();
            backupProp.put("-t", backupType);
            backupProp.put("-d", backupDir);
            backupProp.put("-f", backupFile);
            backupProp.put("-p", "<BACKUP_PASSWORD>");
            BackupDB.backup(backupProp);
            System.exit(0);
        } catch (Exception e) {
            logger.log(Level.INFO, "Problem while BackingUp DB. ", e);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
