/*
 * Helpers for the geo lookup: turning dotted IPv4 text into a number, reading and writing the
 * GEOINFO row of the GeoInfoDetails table, and loading or removing whitespace-separated range
 * lines in the range map. They also save a downloaded file, build paths from the server.home
 * property and start the updater by reflection. The status read from the row is cached in
 * lastStatus, refreshed by getCurrentVersion and updateStatus and read by getUpdateStatus, so
 * callers read the version before the status.
 */
package com.calvodex.ela.server.common.data.conversion.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONArray;

public class GeoLocationTransformerUtil {

    private static final Logger LOGGER = Logger.getLogger(GeoLocationTransformerUtil.class.getName());
    /**
     * Holds -1 until a row is read; GeoLocationTransformer treats -1 as no downloaded data.
     */
    private static long lastStatus = -1;
    /**
     * Place values of the four octets: 2^24, 2^16, 2^8 and 1.
     */
    private static int multiplier[] = new int[]{65536 * 256, 65536, 256, 1};

    public static long convertIPToLong(String ip) {
        long ipAsLong = 0;
        long octet = 0;
        int count = 0;
        if (!Strings.isNullOrEmpty(ip)) {
            char ipArray[] = ip.toCharArray();
            for (int itr = 0; itr < ipArray.length; itr++) {
                if (ipArray[itr] == ':') {
                    return -1;
                } else if ((ipArray[itr] > '9' || ipArray[itr] < '0') && ipArray[itr] != '.') {
                    return 0;
                } else if (ipArray[itr] == '.') {
                    ipAsLong += (octet * multiplier[count++]);
                    octet = 0;
                    continue;
                }
                octet = (octet * 10 + ipArray[itr] - '0');
            }
        }
        return ipAsLong + octet;
    }

    public static String getCurrentVersion() {
        String currentVersion = null;
        // Both this method and updateStatus select rows whose NAME is GEOINFO and use only the
        // first one.
        Criteria criteria = new Criteria(Column.getColumn("GeoInfoDetails", "NAME"), "GEOINFO", 0);
        try {
            DataObject versionObject = PersistenceDBUtil.getPersistence().get("GeoInfoDetails", criteria);
            Iterator itr = versionObject.getRows("GeoInfoDetails");
            if (itr.hasNext()) {
                Row geoInfoRow = (Row) itr.next();
                currentVersion = (String) geoInfoRow.get("CURRENT_VERSION");
                // Also refreshes the cached status; with no row, the version is null and the cache
                // is unchanged.
                lastStatus = (Long) geoInfoRow.get("LAST_CHECK_STATUS");
            }
        } catch (DataAccessException e) {
            LOGGER.info("Failed to manipulate DB. " + e.toString());
        }
        return currentVersion;
    }

    public static void updateStatus(boolean isUpdateSuccessful, int status, String latestVersion) {
        Criteria criteria = new Criteria(Column.getColumn("GeoInfoDetails", "NAME"), "GEOINFO", 0);
        // Minutes and seconds are zeroed, so times are recorded to the hour.
        String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00"));
        try {
            DataObject statusObject = PersistenceDBUtil.getPersistence().get("GeoInfoDetails", criteria);
            Iterator itr = statusObject.getRows("GeoInfoDetails");
            if (itr.hasNext()) {
                Row statusRow = (Row) itr.next();
                statusRow.set("LAST_CHECKED_TIME", currentTime);
                statusRow.set("LAST_CHECK_STATUS", status);
                statusRow.set("CURRENT_VERSION", latestVersion);
                if (isUpdateSuccessful) {
                    statusRow.set("LAST_SUCCESSFUL_UPDATE", currentTime);
                }
                statusObject.updateRow(statusRow);
            } else {
                Row statusRow = new Row("GeoInfoDetails");
                statusRow.set("NAME", "GEOINFO");
                statusRow.set("LAST_CHECKED_TIME", currentTime);
                statusRow.set("LAST_CHECK_STATUS", status);
                statusRow.set("CURRENT_VERSION", latestVersion);
                statusRow.set("LAST_SUCCESSFUL_UPDATE", "");
                if (isUpdateSuccessful) {
                    statusRow.set("LAST_SUCCESSFUL_UPDATE", currentTime);
                }
                statusObject.addRow(statusRow);
            }
            PersistenceDBUtil.getPersistence().update(statusObject);
            // The cache changes only after the database write succeeds.
            lastStatus = status;
        } catch (DataAccessException e) {
            LOGGER.info("Failed to update DB. " + e.toString());
        }
    }

    public static void resetStatusInDB() {
        // getCurrentVersion runs first so that lastStatus is current. Status 99 and version 0.0
        // are written only when the row exists and its status is below 99, so repeated calls write
        // once.
        if (getCurrentVersion() != null && lastStatus < 99) {
            updateStatus(false, 99, "0.0");
        }
    }

    public static void removeFromMap(BufferedReader reader, NavigableMap<Long, TreeMap<Long, String>> localMap) throws Exception {
        int startIndex = 0;
        try {
            String line = reader.readLine();
            // An optional first line holding a JSON array describes the columns, and the index of
            // the object whose _NAME is IP_RANGE_START picks the key column; otherwise column 0 is
            // used. Empty input makes readLine return null, and the call fails with the wrapped
            // Exception.
            if (line.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(line);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if ("IP_RANGE_START".equals(jsonArray.getJSONObject(i).optString("_NAME", null))) {
                        startIndex = i;
                        break;
                    }
                }
                line = reader.readLine();
            }
            while (line != null) {
                String[] values = line.split("\\s+");
                // Removes whole ranges by their start value; starts that are not present are
                // ignored.
                localMap.remove(Long.parseLong(values[startIndex]));
                line = reader.readLine();
            }
        } catch (Throwable e) {
            throw new Exception("Failed to remove data from GeoInfo data store" + e.toString());
        }
    }

    public static void addDataToMap(BufferedReader reader, NavigableMap<Long, TreeMap<Long, String>> localMap) throws Exception {
        int startIndex = 0;
        int endIndex = 1;
        int countryIndex = 2;
        try {
            String line = reader.readLine();
            // Same header handling as removeFromMap, but it locates the start, end and country
            // columns, which default to 0, 1 and 2.
            if (line.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(line);
                for (int i = 0; i < jsonArray.length(); i++) {
                    switch (jsonArray.getJSONObject(i).optString("_NAME", null)) {
                        case "IP_RANGE_START":
                            startIndex = i;
                            break;
                        case "IP_RANGE_END":
                            endIndex = i;
                            break;
                        case "COUNTRY_CODE":
                            countryIndex = i;
                            break;
                    }
                }
                line = reader.readLine();
            }
            TreeMap<Long, String> map = new TreeMap<>();
            while (line != null) {
                String[] values = line.split("\\s+");
                // With the default columns, a line "167772160 184549375 XX" yields key 167772160
                // and a value map {184549375=XX}.
                map.put(Long.parseLong(values[endIndex]), values[countryIndex]);
                localMap.put(Long.parseLong(values[startIndex]), map);
                map.clear();
                line = reader.readLine();
            }
        } catch (Throwable e) {
            throw new Exception("Failed to add data to GeoInfo data store" + e.toString());
        }
    }

    public static void downloadFile(InputStream inputStream, String fileName) throws Exception {
        LOGGER.info("Geo Info file download started");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
             BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));) {
            int c;
            char[] buf = new char[1024];
            // read returns -1 at the end of the stream, which ends the loop; characters are
            // decoded and written with the platform default charset.
            while ((c = reader.read(buf)) > 0) {
                writer.write(buf, 0, c);
            }
        }
        LOGGER.info("Geo Info file download completed");
    }

    public static String getGeoInfoFileDirectory() {
        // Built from the server.home system property; this directory path ends with a separator.
        return System.getProperty("server.home") + File.separator + "data" + File.separator + "Transformers"+File.separator+"GeoInfo"+File.separator;
    }

    public static String getPrivateFilePath() {
        return System.getProperty("server.home") + File.separator + "server" +File.separator + "conf"+ File.separator + "PrivateIPRangeToCountryCode.txt";
    }

    public static String getGeoIPFileName() {
        return "GeoInfo";
    }

    public static long getUpdateStatus() {
        return lastStatus;
    }

    public static void triggerNewUpdate() {
        try {
            Class<?> updaterClass = Class.forName("com.calvodex.ela.server.common.schedule.application.webserver.GeoInfoUpdater");
            // The updater is looked up by name at run time, created through its no-argument
            // constructor and run with a null TaskContext; any failure, including a missing class,
            // is only logged.
            updaterClass.getDeclaredMethod("executeTask", TaskContext.class).invoke(updaterClass.newInstance(), new Object[]{null});
        } catch (Exception e) {
            GeoLocationTransformerUtil.LOGGER.severe("Geo Info Updater class not found: " + e.toString());
        }
    }
}
