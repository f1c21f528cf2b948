/* Stand-in for the platform's PostgreSQL restore: pg_restore of a backup zip written by PostgresBackupHandler. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Needs the PostgreSQL client programs (pg_restore) on the PATH. The archive password is not applied. */
public class PostgresRestoreHandler {

    public RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException {
        File dump = new File(backupZipFileName + ".restore");
        try {
            ZipFile zip = new ZipFile(backupZipFileName);
            try {
                ZipEntry entry = zip.getEntry(PostgresBackupHandler.DUMP_ENTRY);
                if (entry == null) {
                    throw new BackupRestoreException(backupZipFileName + " holds no database dump");
                }
                Files.copy(zip.getInputStream(entry), dump.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                zip.close();
            }
            PostgresBackupHandler.run(command("pg_restore", "--clean", "--if-exists", dump.getAbsolutePath()));
            return new RestoreResult(BackupRestoreConfigurations.RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED);
        } catch (IOException e) {
            throw new BackupRestoreException("Restore of " + backupZipFileName + " failed: " + e.getMessage(), e);
        } finally {
            dump.delete();
        }
    }

    /** The client program with the connection options of the configured database. */
    static List<String> command(String program, String... args) {
        Map<String, String> parts = PostgresBackupHandler.urlParts();
        List<String> command = new ArrayList<String>(Arrays.asList(program, "-h", parts.get("host"),
                "-U", RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("username"), "-d", parts.get("database")));
        if (parts.get("port") != null) {
            command.add("-p");
            command.add(parts.get("port"));
        }
        command.addAll(Arrays.asList(args));
        return command;
    }
}
