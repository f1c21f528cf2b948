/*
 * Stores and reads log-forwarding profiles through the persistence layer. setLogForwarderProfile
 * writes the ADSLogForwardConfig row and then replaces all of that profile's
 * ADSLogForwardConfigParams rows, keyed by the CONFIG_ID the write returns. toMap reads both
 * tables back into one map of text, and getLogForwarderConfig, getAllConfigs and
 * isAnyProfileEnabled build on it. The enable, disable and remove methods change rows by name or
 * by CONFIG_ID. One shared instance serves all callers, and only setLogForwarderProfile is
 * synchronized.
 */
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log-forwarding profiles: one ADSLogForwardConfig row each (CONFIG_ID, FORWARDER_NAME,
 * FORWARDER_CLASS, IS_ENABLED, TYPE, IS_DEFAULT, HOST, PORT) with its other settings as
 * ADSLogForwardConfigParams rows (CONFIG_ID, PARAM_NAME, PARAM_VALUE). A profile is read back as
 * one map of text values.
 */
public class LogForwardHandler {

    private static final Logger LOGGER = Logger.getLogger(LogForwardHandler.class.getName());
    private static final String CONFIG = "ADSLogForwardConfig";
    private static final String PARAMS = "ADSLogForwardConfigParams";
    /**
     * These are the ADSLogForwardConfig columns a profile may set; any other key of a profile is
     * stored as a setting row instead.
     */
    private static final List<String> CONFIG_COLUMNS = Arrays.asList("FORWARDER_NAME", "FORWARDER_CLASS", "IS_ENABLED", "TYPE", "IS_DEFAULT", "HOST", "PORT");
    private static final LogForwardHandler INSTANCE = new LogForwardHandler();

    private LogForwardHandler() {
    }

    public static LogForwardHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Saves the profile, matched by CONFIG_ID or else FORWARDER_NAME, replacing its settings. The
     * settings in a nested PARAMS object are stored like top-level ones. CONFIG_ID is put into
     * the given object.
     */
    public synchronized void setLogForwarderProfile(JSONObject profile) throws Exception {
        // CONFIG_ID takes precedence when both keys are present; getString throws when neither
        // CONFIG_ID nor FORWARDER_NAME is given.
        Criteria criteria = profile.has("CONFIG_ID") ? new Criteria(Column.getColumn(CONFIG, "CONFIG_ID"), profile.getLong("CONFIG_ID"), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn(CONFIG, "FORWARDER_NAME"), profile.getString("FORWARDER_NAME"), QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, criteria);
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(CONFIG) : dataObject.getFirstRow(CONFIG);
        for (String column : CONFIG_COLUMNS) {
            if (profile.has(column)) {
                Object value = profile.get(column);
                // Both flag columns get Boolean.parseBoolean of the value's text, so true or
                // "TRUE" gives true and anything else gives false. Every other column is stored as
                // text, so PORT 514 becomes "514".
                if ("IS_ENABLED".equals(column) || "IS_DEFAULT".equals(column)) {
                    value = Boolean.parseBoolean(String.valueOf(value));
                } else {
                    value = String.valueOf(value);
                }
                row.set(column, value);
            }
        }
        // A new profile that sets no IS_ENABLED starts enabled; an existing one keeps its stored
        // flag.
        if (isNew && row.get("IS_ENABLED") == null) {
            row.set("IS_ENABLED", Boolean.TRUE);
        }
        if (isNew) {
            dataObject.addRow(row);
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
        } else {
            dataObject.updateRow(row);
            dataObject = DBHandler.getPersistenceObject().update(dataObject);
        }
        // The id is read from the DataObject that add or update returns, not from the row built
        // here.
        Long configId = (Long) dataObject.getFirstValue(CONFIG, "CONFIG_ID");
        JSONObject params = new JSONObject();
        // Top-level keys are put first and nested PARAMS keys after them, so a nested key wins:
        // severity 3 at the top and 5 in PARAMS stores 5.
        for (String key : profile.keySet()) {
            if (!CONFIG_COLUMNS.contains(key) && !"CONFIG_ID".equals(key) && !"PARAMS".equals(key)) {
                params.put(key, profile.get(key));
            }
        }
        JSONObject nested = profile.optJSONObject("PARAMS");
        if (nested != null) {
            for (String key : nested.keySet()) {
                params.put(key, nested.get(key));
            }
        }
        // All old settings are deleted before the new ones are added, so a setting left out of
        // this profile no longer exists afterwards.
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(PARAMS, "CONFIG_ID"), configId, QueryConstants.EQUAL));
        DataObject paramDO = DBHandler.getPersistenceObject().constructDataObject();
        for (String key : params.keySet()) {
            Row param = new Row(PARAMS);
            param.set("CONFIG_ID", configId);
            param.set("PARAM_NAME", key);
            // Each value is stored as its text, so a nested JSON object or array is kept as its
            // JSON text.
            param.set("PARAM_VALUE", String.valueOf(params.get(key)));
            paramDO.addRow(param);
        }
        // A profile with no settings adds no setting rows.
        if (!paramDO.isEmpty()) {
            DBHandler.getPersistenceObject().add(paramDO);
        }
        // The caller's object receives the id, so saving the same object again matches by
        // CONFIG_ID.
        profile.put("CONFIG_ID", configId);
    }

    /** The profile of this name with its settings, all as text; null when there is none. */
    public HashMap getLogForwarderConfig(String forwarderName) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "FORWARDER_NAME"), forwarderName, QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : toMap(dataObject.getFirstRow(CONFIG));
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged and checked ones are wrapped in
            // IllegalStateException; the other methods here that catch this way behave the same.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getLogForwarderConfig failed", e);
        }
    }

    private HashMap<String, String> toMap(Row row) throws Exception {
        HashMap<String, String> config = new HashMap<String, String>();
        // CONFIG_ID is always present, and columns holding null are left out. Flags become the
        // text true or false. A setting whose name equals a column name replaces that column's
        // value, because settings are put last.
        config.put("CONFIG_ID", String.valueOf(row.get("CONFIG_ID")));
        for (String column : CONFIG_COLUMNS) {
            if (row.get(column) != null) {
                config.put(column, String.valueOf(row.get(column)));
            }
        }
        DataObject params = DBHandler.getPersistenceObject().get(PARAMS, new Criteria(Column.getColumn(PARAMS, "CONFIG_ID"), row.get("CONFIG_ID"), QueryConstants.EQUAL));
        for (Iterator<?> rows = params.getRows(PARAMS); rows.hasNext();) {
            Row param = (Row) rows.next();
            config.put((String) param.get("PARAM_NAME"), (String) param.get("PARAM_VALUE"));
        }
        return config;
    }

    /** Every profile as a JSON object of its settings. */
    public JSONArray getAllConfigs() {
        try {
            JSONArray configs = new JSONArray();
            // A null criteria fetches every profile row; toMap then runs one more query per
            // profile to read its settings.
            DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, (Criteria) null);
            for (Iterator<?> rows = dataObject.getRows(CONFIG); rows.hasNext();) {
                configs.put(new JSONObject(toMap((Row) rows.next())));
            }
            return configs;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getAllConfigs failed", e);
        }
    }

    public void enableDisableProfiles(String[] forwarderNames, boolean isEnabled) {
        try {
            // Names with no matching row are ignored, and all matched rows are written in one
            // update.
            DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG,
                    new Criteria(Column.getColumn(CONFIG, "FORWARDER_NAME"), forwarderNames, QueryConstants.IN));
            for (Iterator<?> rows = dataObject.getRows(CONFIG); rows.hasNext();) {
                Row row = (Row) rows.next();
                row.set("IS_ENABLED", isEnabled);
                dataObject.updateRow(row);
            }
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("enableDisableProfiles failed", e);
        }
    }

    public void disableLogForwarderProfile(Long configId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "CONFIG_ID"), configId, QueryConstants.EQUAL));
        // An unknown id changes nothing.
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow(CONFIG);
            row.set("IS_ENABLED", Boolean.FALSE);
            dataObject.updateRow(row);
            DBHandler.getPersistenceObject().update(dataObject);
        }
    }

    /** Removes the profile and its settings; false when it could not be removed. */
    public boolean removeSyslogConfig(Long configId) {
        try {
            // Settings are deleted before the profile row. The result is true only when a profile
            // row was deleted, and any exception is logged and returns false.
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(PARAMS, "CONFIG_ID"), configId, QueryConstants.EQUAL));
            return DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(CONFIG, "CONFIG_ID"), configId, QueryConstants.EQUAL)) > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to remove log forward profile " + configId, e);
            return false;
        }
    }

    /** Whether an enabled profile has one of these names or types, ignoring case. */
    public boolean isAnyProfileEnabled(String[] namesOrTypes) {
        try {
            JSONArray configs = getAllConfigs();
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.getJSONObject(i);
                // IS_ENABLED comes back as the text true or false, and a profile without it counts
                // as disabled.
                if (!Boolean.parseBoolean(config.optString("IS_ENABLED"))) {
                    continue;
                }
                for (String name : namesOrTypes) {
                    // A name may match either field, so SYSLOG matches a profile whose TYPE is
                    // syslog.
                    if (name.equalsIgnoreCase(config.optString("FORWARDER_NAME")) || name.equalsIgnoreCase(config.optString("TYPE"))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("isAnyProfileEnabled failed", e);
        }
    }
}
