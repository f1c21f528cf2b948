/*
 * Static helpers for the system diagnostics screens. They classify storage locations as shared or
 * local and find their server and root, grade free disk space into alert levels, and build time
 * windows and distinct sample times for trend charts. They also export per-device EPS as a CSV
 * download. Callers pass an isWindows flag that picks between the Windows and non-Windows path
 * rules in the nested classes. The export writes its rows to a file under the data folder and then
 * streams that file back over the HTTP response.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.filechooser.FileSystemView;

public class SystemDiagnosticsUtil {

    /**
     * Resolved once at class load from the server.dir system property, with a trailing separator.
     */
    private static String dataFolder = System.getProperty("server.dir") + File.separator + "data" + File.separator;
    private static final Logger LOGGER = Logger.getLogger(SystemDiagnosticsUtil.class.getName());

    private static class Windows {
        static boolean isSharedLocation(String location) {
            return location.startsWith("\\\\");
        }

        static String getServerFromLocation(String location) {
            // For \\host\share\dir, substring(2) leaves host\share\dir, and splitting on a single
            // backslash gives "host".
            return location.substring(2).split("\\\\")[0];
        }

        static String getRootLocation(String location) {
            // Returns the text before the first backslash, e.g. "C:" for C:\data\logs.
            return location.split("\\\\")[0];
        }
    }

    private static class NonWindows {
        static boolean isSharedLocation(String location) {
            return location.startsWith("//");
        }

        static String getServerFromLocation(String location) {
            // For //host/export/dir this yields "host".
            return location.substring(2).split("/")[0];
        }

        /**
         * Finds the mount point by walking up the parent directories while they stay on the same
         * FileStore as the location. E.g. /mnt/logs/a on a volume mounted at /mnt/logs gives
         * /mnt/logs. Any exception, such as a path that does not exist, prints the stack trace and
         * returns "".
         */
        static String getRootLocation(String location) {
            String rootLocation = "";
            try {
                Path path = Paths.get(location);
                FileStore filesystem = Files.getFileStore(path);
                Path parent = path.toAbsolutePath();
                Path mountedTo = parent;
                // The loop ends at the filesystem root, where getParent is null, or at the first
                // ancestor on a different store; mountedTo keeps the last ancestor on the same
                // store.
                while ((parent = parent.getParent()) != null &&
                        filesystem.equals(Files.getFileStore(parent))) {
                    mountedTo = parent;
                }
                rootLocation = mountedTo.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rootLocation;
        }
    }

    public static boolean isSharedLocation(String location, boolean isWindows) {
        if (isWindows) {
            return Windows.isSharedLocation(location);
        }
        return NonWindows.isSharedLocation(location);
    }

    /**
     * A shared location yields its host part. Otherwise the result is the local host name when
     * isLocal is set, else "". A failed local host lookup falls back to the cached server name.
     */
    public static String getServerFromLocation(String location, boolean isWindows, boolean isLocal) {
        try {
            if (isSharedLocation(location, isWindows)) {
                if (isWindows) {
                    return Windows.getServerFromLocation(location);
                }
                return NonWindows.getServerFromLocation(location);
            }
            return isLocal ? InetAddress.getLocalHost().getHostName() : "";
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return ServerDetailsBean.getInstance().getServerName();
        }
    }

    public static String getRootLocation(String location, boolean isWindows) {
        if (isWindows) {
            return Windows.getRootLocation(location);
        }
        return NonWindows.getRootLocation(location);
    }

    /**
     * To get the DataObject of a given table
     *
     * @param tableName
     * @return datObject
     * @throws DataAccessException
     */
    public static DataObject getSelectDO(String tableName) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        return DBHandler.getPersistenceObject().get(selectQuery);
    }

    /**
     * Two modes are chosen by the lowDiskAlert property. In the first, freeSpace must be in bytes,
     * because it is compared against an absolute byte threshold. In the second, free space is
     * graded as a percentage of totalSpace.
     */
    public static String getWarningStatus(double freeSpace, double totalSpace) {
        String alertVal;
        if (System.getProperty("lowDiskAlert").equals("true")) {
            // EC_diskSpace is in GiB and defaults to 5, giving 5 × 1024³ = 5,368,709,120 bytes.
            // The multiplication is done in long, so it does not overflow int.
            Long minDiskSpace = Long.parseLong(System.getProperty("EC_diskSpace", "5")) * 1024 * 1024 * 1024;
            if (minDiskSpace >= freeSpace) {
                alertVal = "ALERT_HIGH";
            } else {
                alertVal = "NO_ALERT";
            }
        } else {
            // E.g. 30 free of 100 gives 30%, which is ALERT_MEDIUM; exactly 20% is ALERT_HIGH. A
            // zero totalSpace gives Infinity or NaN, and both fall through to NO_ALERT.
            double percent = (freeSpace / totalSpace) * 100;
            if (percent <= 20) {
                alertVal = "ALERT_HIGH";
            } else if (percent <= 40) {
                alertVal = "ALERT_MEDIUM";
            } else {
                alertVal = "NO_ALERT";
            }
        }
        return alertVal;
    }

    public static String getDriveInfo(String location) {
        return FileSystemView.getFileSystemView().getSystemTypeDescription(new File(location));
    }

    public static long getEpochForDate(String dateInString, String dateFormat) throws ParseException {
        // Parsed in the JVM default time zone; text that does not match the pattern throws
        // ParseException.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        Date date = df.parse(dateInString);
        return date.getTime();
    }

    /**
     * Covers daysCount whole calendar days ending today. The start is local midnight daysCount-1
     * days back and the end is the last second of today, both in epoch milliseconds. E.g.
     * daysCount 1 spans only today. toEpochSecond drops the nanoseconds of LocalTime.MAX, so the
     * end is hh:59:59.000.
     */
    public static long[] getStartAndEndTimeForTrend(int daysCount) {

        long startTime = LocalDate.now(ZoneId.systemDefault()).atTime(LocalTime.MIDNIGHT)
                .atZone(ZoneId.systemDefault()).minusDays(daysCount - 1)
                .toEpochSecond() * 1000;

        long endTime = LocalDate.now(ZoneId.systemDefault()).atTime(LocalTime.MAX)
                .atZone(ZoneId.systemDefault()).toEpochSecond() * 1000;

        return new long[]{startTime, endTime};
    }

    public static List<Long> getDistinctTimeValues(String tableName, long[] startAndEndTime) {
        List<Long> timeVals = new ArrayList<>();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            // Both bounds are inclusive (BETWEEN), and the times come back in ascending order. A
            // SQLException is printed and whatever values were already collected are returned.
            rs = stmt.executeQuery("select distinct(time) from " + tableName + " where time between " + startAndEndTime[0] +
                    " and " + startAndEndTime[1] + " order by time ASC");
            while (rs.next()) {
                timeVals.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The result set is closed before the statement and the connection.
            RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
            RelationalAPIUtil.closeStmtAndConnection(stmt, con);
        }
        return timeVals;
    }

    /**
     * Builds a CSV line per device with name, FQDN, OS, OU, domain and EPS. The inner joins leave
     * out any device without both a domain row and a flow-rate row. Lines go to EPSSummary.txt,
     * which is then sent back as the attachment EPSSummary.csv.
     */
    public static void downloadEPSSummary(HttpServletRequest req, HttpServletResponse resp) {
        FileInputStream fileInputStream = null;
        PrintStream toFile = null;
        Connection con = null;
        DataSet ds = null;
        ServletOutputStream stream = null;
        try {
            // PrintStream on a file name truncates any existing file.
            toFile = new PrintStream(dataFolder+ "\\" + "EPSSummary.txt");
            String response = "Device,FQDN,Operating System,Organizational Unit, Domain Name , EPS\n";
            stream = resp.getOutputStream();

            resp.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode("EPSSummary.csv", "UTF-8"));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
			selectQuery.addJoin(new Join("ELADomainComputerDetails", "ADSDomainConfiguration", new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ELADomainComputerDetails", "DeviceLogFlowRate", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "*"));
			selectQuery.addSelectColumn(Column.getColumn("DeviceLogFlowRate", "*"));
			DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
			Iterator itr = dobj.getRows("ELADomainComputerDetails");
			while (itr.hasNext()) {
				Row computerDetailsRow = (Row) itr.next();
				// getRow with the computer row returns the related row that the join linked to it.
				Row deviceRow = dobj.getRow("DeviceLogFlowRate", computerDetailsRow);
				Row domainRow = dobj.getRow("ADSDomainConfiguration", computerDetailsRow);
				// Newlines in the device name become spaces so each device stays on one CSV line.
				// The header text is only part of the first device's line, because response is
				// reset to "" after each println.
				response = response + computerDetailsRow.get("NAME").toString().replace("\n" , " ");
				if(computerDetailsRow.get("DNS_NAME") != null){
					response = response + "," + computerDetailsRow.get("DNS_NAME").toString();
				}else{
					response = response + "," + "-";
				}
				if(computerDetailsRow.get("OPERATINGSYSTEM") != null){
					response = response + "," + computerDetailsRow.get("OPERATINGSYSTEM").toString();
				}else{
					response = response + "," + "-";
				}
				String ou = (String) computerDetailsRow.get("OBJECTROOT_DN");
				// The OU is the text between the first '=' and the first ',' of the DN, e.g.
				// "OU=Sales,DC=corp,DC=local" gives "Sales".
				response = response + "," + ou.substring(ou.indexOf("=")+1, ou.indexOf(","));
				response = response + "," + domainRow.get("DOMAIN_NAME").toString();
				response = response + "," + deviceRow.get("EPS").toString();

				toFile.println(response);
				response = "";
			}

            fileInputStream = new FileInputStream(new File(dataFolder + "\\" + "EPSSummary.txt"));
            int bufferSize = 8192, totalBufferSize = 1024 * 1024, bytesBuffered = 0, bytesread = 0;

            // Copies the file to the response in 8 KiB reads until read returns -1.
            for (byte[] buf = new byte[bufferSize]; ((bytesread = fileInputStream.read(buf)) > -1);) {
                stream.write(buf, 0, bytesread);
                bytesBuffered += bytesread;
                // Flushes once more than 1 MiB has gone out since the last flush. E.g. after 129
                // full chunks, 1,056,768 bytes exceeds 1,048,576, so the stream is flushed and the
                // count resets.
                if (bytesBuffered > totalBufferSize) {
                    bytesBuffered = 0;
                    stream.flush();
                }
            }
            stream.flush();
        } catch (IOException e) {
            // Failures are only logged at INFO; the client may get a partial or empty download.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (con != null) {
                    con.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (ds != null) {
                    ds.close();
                }
                if (toFile != null) {
                    toFile.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
    }
}
