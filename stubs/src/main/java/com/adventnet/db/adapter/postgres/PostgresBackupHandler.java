/* Stand-in for the platform's PostgreSQL backup: a pg_dump of the database packed into a zip file. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Needs the PostgreSQL client programs (pg_dump) on the PATH. The archive password is not applied. */
public class PostgresBackupHandler implements BackupHandler {

    private static final Logger LOGGER = Logger.getLogger(PostgresBackupHandler.class.getName());
    static final String DUMP_ENTRY = "database.dump";

    @Override
    public BackupResult doBackup(BackupDBParams params) throws BackupRestoreException {
        File folder = params.backupFolder;
        String zipName = params.zipFileName == null ? "backup_" + System.currentTimeMillis() + ".zip" : params.zipFileName;
        File zip = new File(folder, zipName);
        File dump = new File(folder, zipName + ".dump");
        try {
            Files.createDirectories(folder.toPath());
            run(PostgresRestoreHandler.command("pg_dump", "-Fc", "-f", dump.getAbsolutePath()));
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                out.putNextEntry(new ZipEntry(DUMP_ENTRY));
                Files.copy(dump.toPath(), out);
                out.closeEntry();
            } finally {
                out.close();
            }
            BackupResult result = new BackupResult(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED, zip.getAbsolutePath());
            result.getFilesToBeCleaned().add(dump.getAbsolutePath());
            return result;
        } catch (IOException e) {
            throw new BackupRestoreException("Backup to " + zip + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void doCleanup(List<String> files) {
        for (String file : files) {
            if (!new File(file).delete()) {
                LOGGER.log(Level.INFO, "Could not delete {0}", file);
            }
        }
    }

    static void run(List<String> command) throws IOException {
        Properties props = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PGPASSWORD", props.getProperty("password", ""));
        Process process = builder.start();
        byte[] output = readAll(process);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(command.get(0) + " failed: " + new String(output, "UTF-8"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(command.get(0) + " interrupted", e);
        }
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = process.getInputStream().read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> urlParts() {
        RelationalAPI api = RelationalAPI.getInstance();
        return api.getDBAdapter().splitConnectionURL(api.getDBAdapter().getDBProps().getProperty("url"));
    }
}
