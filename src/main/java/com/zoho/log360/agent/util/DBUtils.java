/*
 * Each read is its own query on PARAM_NAME. The class lock serializes writes made through
 * setParam, so two writers in this JVM do not both insert a row for a new name. Secrets pass
 * through CryptoUtil on the way in and out. The typed getters build on getParam and turn its null
 * into a default.
 */
package com.zoho.log360.agent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's stored settings, one row per name in Log360AgentParams (PARAM_NAME, PARAM_VALUE).
 * The two access keys are kept encrypted. Writes log and swallow their failures, reads return null
 * when the value is absent or cannot be read, so a broken database never stops log indexing.
 */
public class DBUtils {

    private static final Logger LOGGER = Logger.getLogger(DBUtils.class.getName());

    public static final String TABLE = "Log360AgentParams";

    /**
     * Names of the stored parameters: the two token values are kept encrypted and the others as
     * plain text.
     */
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    public static final String THREAT_AUTH_TOKEN = "THREAT_AUTH_TOKEN";
    public static final String LOG_SYNC_ENABLED = "LOG_SYNC_ENABLED";
    public static final String PAUSED = "PAUSED";
    public static final String DB_SYNC_STATUS = "DB_SYNC_STATUS";
    public static final String LAST_DB_SYNC_TIME = "LAST_DB_SYNC_TIME";
    /**
     * Both sync times are stored as System.currentTimeMillis() in decimal.
     */
    public static final String LAST_LOG_SYNC_TIME = "LAST_LOG_SYNC_TIME";

    private static Criteria nameCriteria(String name) {
        return new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), name, QueryConstants.EQUAL);
    }

    /**
     * When several rows share a name, the first row's value is returned; query errors are logged
     * and read as absent.
     */
    public static String getParam(String name) {
        try {
            DataObject dataObject = DataAccess.get(TABLE, nameCriteria(name));
            if (!dataObject.isEmpty()) {
                Object value = dataObject.getFirstRow(TABLE).get("PARAM_VALUE");
                return value == null ? null : value.toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read agent parameter " + name, e);
        }
        return null;
    }

    /**
     * Stores the value; null removes the row.
     */
    public static synchronized void setParam(String name, String value) {
        try {
            if (value == null) {
                DataAccess.delete(TABLE, nameCriteria(name));
                return;
            }
            DataObject dataObject = DataAccess.get(TABLE, nameCriteria(name));
            // This read-then-insert is why the method is synchronized.
            if (dataObject.isEmpty()) {
                Row row = new Row(TABLE);
                row.set("PARAM_NAME", name);
                row.set("PARAM_VALUE", value);
                DataObject newObject = new WritableDataObject();
                newObject.addRow(row);
                DataAccess.add(newObject);
            } else {
                // Only the first matching row is updated, the same row getParam reads.
                Row row = dataObject.getFirstRow(TABLE);
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to store agent parameter " + name, e);
        }
    }

    private static void setSecret(String name, String value) {
        // An empty secret deletes the row instead of being encrypted, so getSecret then returns
        // null.
        setParam(name, value == null || value.isEmpty() ? null : CryptoUtil.encrypt(value));
    }

    private static String getSecret(String name) {
        String value = getParam(name);
        if (value == null) {
            return null;
        }
        try {
            return CryptoUtil.decrypt(value);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Stored " + name + " cannot be decrypted", e);
            return null;
        }
    }

    /**
     * The access key the agent uploads with; null or "" forgets it.
     */
    public static void setAuthToken(String authToken) {
        setSecret(AUTH_TOKEN, authToken);
    }

    public static String getAuthToken() {
        return getSecret(AUTH_TOKEN);
    }

    /**
     * The access key used for the threat analytics service; null or "" forgets it.
     */
    public static void setThreatAuthToken(String authToken) {
        setSecret(THREAT_AUTH_TOKEN, authToken);
    }

    public static String getThreatAuthToken() {
        return getSecret(THREAT_AUTH_TOKEN);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = getParam(name);
        // Boolean.parseBoolean is true only for "true" ignoring case, so a corrupt stored value
        // reads as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static long getLong(String name) {
        String value = getParam(name);
        try {
            // Absent and unparsable values both give 0, which callers cannot tell apart from a
            // stored 0.
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
