/*
 * Reports the total and free space, in megabytes, of the disk partition holding the directory
 * named by the server.home system property, with -1 standing for a failed lookup. The two
 * public-facing methods follow the same path: build a database-specific query, resolve the path,
 * read the partition size through java.io.File, then convert it through convertBytesToMegaBytes.
 */
package com.calvodex.fileauditplus.modules.diskspace;

import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskSpaceUtil {
    private static Logger logger = Logger.getLogger("NotificationLogger");
    private DiskSpaceUtil() {}

    /**
     * Picks a query text by a case-insensitive match on the database server name: mssql, mysql or
     * postgres. Any other name leaves the empty string.
     */
    private static String getDBQuery() {
        String query = "";
        String dbServerName = CommonUtil.getDBServerName();
        if (dbServerName.equalsIgnoreCase("mssql")) {
            query = "SELECT SUBSTRING(physical_name, 1, CHARINDEX(N'master.mdf', LOWER(physical_name)) - 1) as Value FROM master.sys.master_files WHERE database_id = 1 AND file_id = 1";
        } else if (dbServerName.equalsIgnoreCase("mysql")) {
            query = "show variables like '%datadir%'";
        } else if (dbServerName.equalsIgnoreCase("postgres")) {
            query = "SHOW DATA_DIRECTORY";
        }
        return query;
    }

    private static String getDiskPath(String query) {
        return System.getProperty("server.home");
    }

    /**
     * Division is integer division, so partial megabytes are dropped. For example, 5368709120
     * bytes / 1048576 gives 5120, and 1572864 bytes (1.5 MB) gives 1.
     */
    private static Long convertBytesToMegaBytes(Long bytes) {
        logger.log(Level.FINE, "value to convert from bytes to MB - {0}", bytes);
        // -1 marks a failed fetch and is passed through unchanged
        if (bytes == null || bytes.equals(-1L)) {
            return -1L;
        }
        Long megaBytes = 1024 * 1024L;
        return bytes / megaBytes;
    }

    /**
     * File.getTotalSpace reports the size of the partition containing the path, or 0 when the path
     * names no partition.
     */
    protected static Long getTotalDiskSpace() {
        String query = getDBQuery();
        String path = getDiskPath(query);
        Long totalBytes = 0L;

        // If server.home is unset, the path is null and new File throws NullPointerException,
        // which this catch turns into -1.
        try {
            File file = new File(path);
            totalBytes = convertBytesToMegaBytes(file.getTotalSpace());
        } catch (Exception ex) {
            ex.printStackTrace();
            totalBytes = -1L;
        }
        logger.log(Level.INFO, "Total disk space is {0}", totalBytes);
        return totalBytes;
    }

    /**
     * Uses the same path and error handling as getTotalDiskSpace but reads File.getFreeSpace, so
     * both figures describe the same partition.
     */
    protected static Long getFreeDiskSpace() {
        String query = getDBQuery();
        String path = getDiskPath(query);
        Long freeBytes = 0L;

        try {
            File file = new File(path);
            freeBytes = convertBytesToMegaBytes(file.getFreeSpace());
        } catch (Exception ex) {
            ex.printStackTrace();
            freeBytes = -1L;
        }
        logger.log(Level.INFO, "Total free disk space is {0}", freeBytes);
        return freeBytes;
    }

}
