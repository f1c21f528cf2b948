/*
 * Shared constants for pulling threat files from a Creator report: endpoints, record field names,
 * a date pattern, timeout and retry limits, and the list of file names taken from the MapDB
 * properties when the class loads.
 */
package com.calvodex.ela.server.threat.constants.creator;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CreatorConstants {
    public static final String DOWNLOAD_FILE_URL = "https://creator.zoho.com/publishapi/v2/ssp/zathreatinfo/report/Form_Report";
    public static final String LINK = "https://creatorapp.zohopublic.com";
    public static final String LINK_PRIVATE_LINK = "?privatelink=YOUR_PRIVATE_LINK";
    public static final String TABLE_NAME = "ThreatInfo";
    public static final String NAME = "FILE_NAME";
    public static final String TIME = "FILE_TIME";
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);
    public static final String ALL_FILE_FIELD_VALUE = "All_field";
    public static final String EXPIRED_FILE_FIELD_VALUE = "Expired_field";
    public static final String NEW_FILE_FIELD_VALUE = "New_field";
    public static final String TIME_FIELD = "Time";
    public static final String LAST_TIME_FIELD = "Last_time";
    public static final String DATA_FIELD = "data";
    public static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    public static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * Evaluated once, at class load, by splitting the comma-separated property value, so later
     * changes to the property are not picked up.
     */
    public static final String[] FILE_NAME = ThreatConfigInfo.getMapDbProperties().getProperty("threat.creator.filenames").split(",");
    /**
     * The only mutable member here; it is static, so every user of the class shares the same
     * value.
     */
    public static boolean dataAvailable = true;
    public static final int CREATOR_RETRY_FACTOR=10;
    public static final int CREATOR_RETRY_MINIMUM_MINUTES=15;
}
