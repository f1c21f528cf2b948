/*
 * Implements the ArchiveLoader hooks for a database target. initLoader resolves the table name,
 * records it on both archive rows, opens a connection and creates the table. Each record then
 * appends one separated line to a temp file, which write opens on first use, and dump bulk-loads
 * the current file through the DatabaseDump. The connection, statement, writer and current temp
 * file are instance state shared across these hooks, so initLoader must run before any dump.
 * closeTempFile, deleteTempFile and closeStatement release that state, each leaving its fields
 * null.
 */
package com.calvodex.ela.server.archive.load;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.archive.load.database.DatabaseDump;
import com.calvodex.ela.server.archive.load.database.MSSQLDump;
import com.calvodex.ela.server.archive.load.database.MYSQLDump;
import com.calvodex.ela.server.archive.load.database.PostgresSQLDump;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Loads an archive into a database table (admin server loads).
 * <p>
 * The table is the one named in the archive's SysArchivedFiles.TABLE_NAME, or
 * {@code ArchiveTable_<AFID>} when none is named yet (the name is then written back, so unloading
 * drops it). Records are written to a "~" separated temp file in the columns of
 * {@link DatabaseDump#createTable}: syslog HOST_NAME, TIMESTAMP, SEVERITY, FACILITY, SOURCE,
 * MESSAGE; event HOST_NAME, TIMESTAMP, EVENTID, SEVERITY, TYPE, SOURCE, MESSAGE. Each dump
 * bulk-loads the file with the database's {@link DatabaseDump}.
 */
public class ArchiveDatabaseLoader extends ArchiveLoader {

    private static final Logger LOGGER = Logger.getLogger(ArchiveDatabaseLoader.class.getName());

    /**
     * clean replaces any occurrence of this separator inside a value, so a value can never add a
     * column.
     */
    public static final String FIELD_SEPARATOR = "~";
    /**
     * It is formatted in the JVM's default time zone.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String loadTableName;
    private DatabaseDump databaseDump;
    private Connection connection;
    private Statement statement;
    private File tempFile;
    private BufferedWriter writer;
    /**
     * This suffix grows with each initTempFile, so successive files of one load get distinct
     * names, e.g. archive_7_0.txt, then archive_7_1.txt.
     */
    private int fileCount = 0;
    /**
     * It is an instance field rather than static because SimpleDateFormat keeps mutable state.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);

    public ArchiveDatabaseLoader(ArchiveLoaderProperties properties) {
        super(properties);
    }

    /** Table name used when the archive row names none. */
    private static String getDefaultTableName(Long afid) {
        return "ArchiveTable_" + afid;
    }

    /** Picks the bulk loader of the running database. */
    private static DatabaseDump getDatabaseDump(String tableName) {
        // "MSSQL" in any case gives MSSQLDump, any name containing "mysql" gives MYSQLDump, and
        // anything else, null included, gives PostgresSQLDump.
        String db = ITSFServerDetailsBean.getInstance().getCurrentDataBase();
        if ("MSSQL".equalsIgnoreCase(db)) {
            return new MSSQLDump(tableName);
        } else if (db != null && db.toLowerCase().contains("mysql")) {
            return new MYSQLDump(tableName);
        }
        return new PostgresSQLDump(tableName);
    }

    @Override
    protected void initLoader() {
        try {
            Row archiveRow = ArchiveUtil.getArchiveTableDO("SysArchivedFiles", ref_id).getRow("SysArchivedFiles");
            // A missing archive row gives a null name and so the default table.
            loadTableName = archiveRow != null ? (String) archiveRow.get("TABLE_NAME") : null;
            if (loadTableName == null || loadTableName.trim().isEmpty()) {
                loadTableName = getDefaultTableName(ref_id);
                // Writing the name back makes later loads of the same archive reuse this table.
                ArchiveUtil.updateArchiveStatus("SysArchivedFiles", ref_id, "TABLE_NAME", loadTableName);
            }
            ArchiveUtil.updateArchiveStatus("ArchiveLoader", al_id, "TABLE_NAME", loadTableName);
            databaseDump = getDatabaseDump(loadTableName);
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            // The format flag picks syslog or event columns, which must match the field order
            // write receives.
            databaseDump.createTable(archiveFormat.isSyslogFormat(), statement);
        } catch (Exception e) {
            // Any failure, including getting the connection, reaches the caller as
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("Unable to prepare archive table for " + ref_id, e);
        }
    }

    @Override
    protected void addEvtToFile(JSONObject record) {
        // The argument order must match the event columns. EVENTID defaults to "0", TYPE falls
        // back to HOSTTYPE, and the message falls back from MSGFIELD to MESSAGE.
        write(hostName, time(record), record.optString("EVENTID", "0"), record.optString("SEVERITY", ""),
                record.optString("TYPE", record.optString("HOSTTYPE", "")), record.optString("SOURCE", ""),
                record.optString("MSGFIELD", record.optString("MESSAGE", "")));
    }

    @Override
    protected void addSysToFile(JSONObject record) {
        // This gives six fields in syslog column order, with the message taken from MSGFIELD, else
        // RAWLOG.
        write(hostName, time(record), record.optString("SEVERITY", ""), record.optString("FACILITY", ""),
                record.optString("SOURCE", ""), record.optString("MSGFIELD", record.optString("RAWLOG", "")));
    }

    private String time(JSONObject record) {
        Object time = record.opt("TIME");
        try {
            // TIME may be a number or a numeric string of epoch milliseconds. A missing TIME
            // becomes "null", fails to parse, and yields an empty timestamp.
            long millis = time instanceof Number ? ((Number) time).longValue() : Long.parseLong(String.valueOf(time));
            return timeFormat.format(new Date(millis));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private void write(String... fields) {
        // The file is opened lazily, so a load with no records never creates one.
        if (writer == null) {
            initTempFile();
        }
        try {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    line.append(FIELD_SEPARATOR);
                }
                // Each field is cleaned before joining, e.g. ("h1", "a~b") becomes "h1~a b".
                line.append(clean(fields[i]));
            }
            writer.write(line.toString());
            writer.newLine();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write archive temp file " + tempFile, e);
        }
    }

    /** Separator and line breaks inside a value would shift or split the row; they become spaces. */
    static String clean(String value) {
        if (value == null) {
            return "";
        }
        // Null becomes an empty field, so the field count per line stays fixed.
        return value.replace(FIELD_SEPARATOR, " ").replace('\r', ' ').replace('\n', ' ');
    }

    @Override
    protected void dump(boolean isLastDump) {
        // With no file or an empty one, nothing is loaded and no error is raised.
        if (tempFile == null || !tempFile.exists() || tempFile.length() == 0) {
            return;
        }
        try {
            // Lines still buffered in the writer reach the file only when closeTempFile closes it.
            databaseDump.loadToTable(archiveFormat.isSyslogFormat(), tempFile.getAbsolutePath(), statement);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load " + tempFile + " into " + loadTableName, e);
        } finally {
            // Non-final files are deleted here whether or not the load succeeded; the final file
            // is left for deleteTempFile.
            if (!isLastDump) {
                tempFile.delete();
            }
        }
    }

    @Override
    protected void initTempFile() {
        try {
            // The directory is <server.home>/temp/archiveload, or relative to the working
            // directory when the property is unset.
            File dir = new File(System.getProperty("server.home", "."), "temp" + File.separator + "archiveload");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            tempFile = new File(dir, "archive_" + al_id + "_" + (fileCount++) + ".txt");
            // UTF-8 is explicit so the file's encoding does not depend on the platform default; an
            // existing file of the same name is truncated.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create archive temp file", e);
        }
    }

    @Override
    protected void deleteTempFile() {
        // A failed delete is only logged; tempFile is cleared anyway, so a later dump finds no
        // file.
        if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
            LOGGER.log(Level.WARNING, "Unable to delete {0}", tempFile);
        }
        tempFile = null;
    }

    @Override
    protected void closeTempFile() {
        // Closing flushes buffered lines, and nulling the writer makes the next write open a fresh
        // temp file.
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to close archive temp file", e);
            }
            writer = null;
        }
    }

    @Override
    protected void closeStatement() {
        // The statement and connection are closed in separate try blocks, so a failure on the
        // statement still lets the connection close.
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to close statement", e);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to close connection", e);
        }
        // Both fields are nulled so a repeated call does nothing.
        statement = null;
        connection = null;
    }
}
