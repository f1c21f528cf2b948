package com.me.dsp.casb.op.component.threat.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State of the threat feed: the feed access key (CasbSecureParams), the version of the feed held
 * in the local store and the time of the last successful poll (CasbSystemParams).
 */
public class ThreatUtils {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static final String THREAT_AUTH_TOKEN = "THREAT_AUTH_TOKEN";
    public static final String THREAT_FEED_VERSION = "THREAT_FEED_VERSION";
    public static final String THREAT_ACTIVITY_TIME = "THREAT_ACTIVITY_TIME";

    private static final String SECURE_PARAMS = "CasbSecureParams";
    private static final String SYSTEM_PARAMS = "CasbSystemParams";

    /** The stored feed access key, or null when none is saved. */
    public static String getThreatAuthToken() {
        return getParam(SECURE_PARAMS, THREAT_AUTH_TOKEN);
    }

    /** Version of the feed in the local store, or null before the first successful poll. */
    public static String getThreatFeedVersion() {
        return getParam(SYSTEM_PARAMS, THREAT_FEED_VERSION);
    }

    /** Time of the last successful poll as a date string, or null before the first one. */
    public static String getThreatActivityTime() {
        String time = getParam(SYSTEM_PARAMS, THREAT_ACTIVITY_TIME);
        if (time == null) {
            return null;
        }
        try {
            return CasbCommonUtils.convertToDateStr(Long.valueOf(time));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            return time;
        }
    }

    public static long getFeedVersionNumber() {
        String version = getThreatFeedVersion();
        return version == null ? 0L : Long.parseLong(version);
    }

    public static void setThreatAuthToken(String token) throws Exception {
        setParam(SECURE_PARAMS, THREAT_AUTH_TOKEN, token);
    }

    public static void setFeedVersion(long version, long pollTime) throws Exception {
        setParam(SYSTEM_PARAMS, THREAT_FEED_VERSION, Long.toString(version));
        setParam(SYSTEM_PARAMS, THREAT_ACTIVITY_TIME, Long.toString(pollTime));
    }

    /** Forgets the key and the feed version, so that the next key starts with a full feed. */
    public static void clearThreatParams() throws Exception {
        Persistence persistence = DBUtils.getPersistence();
        persistence.delete(new Criteria(Column.getColumn(SECURE_PARAMS, "PARAM_NAME"), THREAT_AUTH_TOKEN, 0));
        persistence.delete(new Criteria(Column.getColumn(SYSTEM_PARAMS, "PARAM_NAME"), new String[]{THREAT_FEED_VERSION, THREAT_ACTIVITY_TIME}, 8));
    }

    private static String getParam(String tableName, String name) {
        try {
            DataObject dataObject = DBUtils.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), name, 0));
            if (dataObject.isEmpty()) {
                return null;
            }
            return (String) dataObject.getFirstRow(tableName).get("PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            return null;
        }
    }

    private static void setParam(String tableName, String name, String value) throws Exception {
        Persistence persistence = DBUtils.getPersistence();
        DataObject dataObject = persistence.get(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), name, 0));
        if (dataObject.isEmpty()) {
            Row row = new Row(tableName);
            row.set("PARAM_NAME", name);
            row.set("PARAM_VALUE", value);
            DataObject newObject = new WritableDataObject();
            newObject.addRow(row);
            persistence.add(newObject);
        } else {
            Row row = dataObject.getFirstRow(tableName);
            row.set("PARAM_VALUE", value);
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }
}
