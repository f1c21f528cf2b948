/*
 * Reads and writes name/value settings rows keyed by CONF_NAME with their CONF_VALUE, in two
 * settings tables. Reads swallow failures: they log them and return null or whatever was
 * collected. Writes either return false on failure or pass the DataAccessException to the caller.
 * Adding or updating fetches the rows for the name, then adds a new row when none exist or changes
 * the first one, and writes the result back in one update.
 */
package com.adventnet.la.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The name/value settings of the log server: SystemConfigurations and LogCollectorConfiguration
 * (CONF_NAME, CONF_VALUE).
 */
public class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

    protected static final String SYSTEM_CONFIGURATIONS = "SystemConfigurations";
    private static final String LC_CONFIGURATIONS = "LogCollectorConfiguration";

    /**
     * The value of the setting, null when there is none or it cannot be read.
     */
    public static Object getSysConfiguration(String confName) {
        return getConfValue(SYSTEM_CONFIGURATIONS, confName);
    }

    public static Object optSysConfiguration(String confName, String defaultValue) {
        Object value = getSysConfiguration(confName);
        // The default replaces only a missing value or a failed read; a stored value is returned
        // as its stored object, not as text.
        return value != null ? value : defaultValue;
    }

    /**
     * The values of the settings that exist, by name.
     */
    public static Map<String, String> getSysConfigurations(String... confNames) {
        Map<String, String> values = new HashMap<String, String>();
        try {
            // One IN query covers all the names. Names without a row are simply absent from the
            // map.
            Criteria criteria = new Criteria(Column.getColumn(SYSTEM_CONFIGURATIONS, "CONF_NAME"), confNames, QueryConstants.IN);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(SYSTEM_CONFIGURATIONS, criteria);
            Iterator<?> rows = dataObject.getRows(SYSTEM_CONFIGURATIONS);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object value = row.get("CONF_VALUE");
                // A row whose value is null still gets its name in the map, mapped to null.
                values.put((String) row.get("CONF_NAME"), value != null ? value.toString() : null);
            }
        } catch (Exception e) {
            // On failure the names read so far stay in the map, so the result is empty or partial
            // rather than null.
            LOGGER.log(Level.SEVERE, "Settings " + Arrays.toString(confNames) + " could not be read", e);
        }
        return values;
    }

    public static Object getLCConfiguration(String confName) {
        return getConfValue(LC_CONFIGURATIONS, confName);
    }

    /**
     * Adds or changes the setting (add true) or removes it (add false). The value is stored as
     * its text. False when the change failed.
     */
    public static boolean updateSysConfiguration(String confName, Object value, boolean add) {
        try {
            if (add) {
                // String.valueOf turns a null value into the text "null", which is stored as it
                // is.
                addorUpdateConfigurationForConfTable(SYSTEM_CONFIGURATIONS, confName, String.valueOf(value));
            } else {
                // Removes every row with that name; the value is ignored when removing.
                PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn(SYSTEM_CONFIGURATIONS, "CONF_NAME"), confName, QueryConstants.EQUAL));
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Setting " + confName + " could not be changed", e);
            return false;
        }
    }

    public static void addorUpdateConfigurationForConfTable(String tableName, String confName, String confValue) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "CONF_NAME"), confName, QueryConstants.EQUAL);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(tableName, criteria);
        // No row for the name means a new row is added. Otherwise only the first row is changed,
        // and any further rows with the same name keep their old values.
        if (dataObject.isEmpty()) {
            Row row = new Row(tableName);
            row.set("CONF_NAME", confName);
            row.set("CONF_VALUE", confValue);
            dataObject.addRow(row);
        } else {
            Row row = dataObject.getFirstRow(tableName);
            row.set("CONF_VALUE", confValue);
            dataObject.updateRow(row);
        }
        // The same call writes either the added row or the changed one; failures reach the caller.
        PersistenceDBUtil.getPersistence().update(dataObject);
    }

    private static Object getConfValue(String tableName, String confName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONF_NAME"), confName, QueryConstants.EQUAL);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(tableName, criteria);
            // When several rows share the name, the first one's value is returned.
            return dataObject.isEmpty() ? null : dataObject.getFirstValue(tableName, "CONF_VALUE");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Setting " + confName + " of " + tableName + " could not be read", e);
            return null;
        }
    }

}
