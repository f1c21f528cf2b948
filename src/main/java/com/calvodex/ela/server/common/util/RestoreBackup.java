/*
 * Runs a database restore as a standalone entry point and publishes its outcome through static
 * volatile fields that other code can poll. main checks the file argument first, then the shutdown
 * listener port. It then loads system properties, gets a new server instance, loads the
 * persistence configurations and asks the server to restore with the backup password. Each outcome
 * that main handles goes through finish, which records the message and code and prints the
 * message. The dataRestoring flag is raised only around the restore steps and is lowered in the
 * finally block.
 */
package com.calvodex.ela.server.common.util;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Restores the database from a backup file while the server is stopped, for the restore wizard.
 * While it runs the error code is -1; it ends as 0 on success, 1 for a missing file, 2 when the
 * server is running and 3 when the restore fails, with the matching text in getErrorString.
 */
public class RestoreBackup {

    private static final Logger LOGGER = Logger.getLogger(RestoreBackup.class.getName());

    /**
     * Volatile, so a thread polling the status sees the values written by the thread running main.
     */
    private static volatile boolean dataRestoring = false;
    private static volatile int errorCode = -1;
    private static volatile String errorString = null;

    private RestoreBackup() {
    }

    public static void main(String[] args) {
        // Reset at the start so a repeated run in the same JVM does not report the previous
        // outcome; -1 stands for a restore still in progress.
        errorCode = -1;
        errorString = null;
        if (args == null || args.length == 0 || args[0] == null || args[0].trim().isEmpty()) {
            finish(1, "File to be restored is not specified");
            return;
        }
        String src = args[0].trim();
        if (!new File(src).exists()) {
            finish(1, "Please enter a valid File Name [" + src + "].");
            return;
        }
        try {
            // A false result is taken as a running server, and the restore stops with code 2
            // before any data is touched.
            if (!Starter.checkShutdownListenerPort()) {
                finish(2, "Server seems to be running. Please shutdown server.");
                return;
            }
            dataRestoring = true;
            LOGGER.log(Level.INFO, "Restore DB Started");
            // The restore is only called after the system properties and persistence
            // configurations are loaded, in this order.
            Starter.loadSystemProperties();
            ServerInterface server = Starter.getNewServerClassInstance();
            PersistenceInitializer.loadPersistenceConfigurations();
            int status = server.restoreDB(src, ADSBackupPasswordProvider.getPassword());
            // Any status other than the completed value ends with code 3 and the status number in
            // the message.
            if (status == BackupRestoreConfigurations.RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED.getValue()) {
                finish(0, "Data restored successfully.");
            } else {
                finish(3, "Problem while restoring the data. Status : " + status);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Problem while Restoring DB. ", exp);
            finish(3, "Problem while restoring the data : " + exp.getMessage());
        } finally {
            // Lowered on success, failure and exception alike, so isDataRestored does not stay
            // true after a failed restore.
            dataRestoring = false;
        }
    }

    private static void finish(int code, String message) {
        // errorString is written before the volatile errorCode, so a poller that sees a code other
        // than -1 also sees its message.
        errorString = message;
        errorCode = code;
        ConsoleOut.println(message);
    }

    /**
     * True while a restore is writing data.
     */
    public static boolean isDataRestored() {
        return dataRestoring;
    }

    public static void setBackupStatus(Boolean status) {
        // A null status counts as false, avoiding an unboxing NullPointerException.
        dataRestoring = status != null && status;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getErrorString() {
        return errorString;
    }
}
