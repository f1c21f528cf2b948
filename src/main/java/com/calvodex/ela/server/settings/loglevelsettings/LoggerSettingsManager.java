/*
 * Stores and reports server logging settings: it applies a chosen java.util.logging level to a
 * list of named loggers, keeps the names that succeeded and the level in static fields, and writes
 * archive retention to logging.properties and to a system configuration entry. storeLoggerDetails
 * drives the update path, calls setLogRetention and then writes an audit entry, while the getters
 * read back the static state. getLoggerNames walks logger trees under five fixed prefixes by
 * reading each logger's private child list through reflection and recursing into every new child.
 * getLogLevel reads the LOGLEVEL column of the native collector's row.
 */
package com.calvodex.ela.server.settings.loglevelsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.logcollector.LogCollectorUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoggerSettingsManager {

    public static final Logger LOGGER = Logger.getLogger(LoggerSettingsManager.class.getName());

    /**
     * Names whose level was set by the latest storeLoggerDetails call; it is cleared at the start
     * of each call, so it holds only that call's successes.
     */
    public static ArrayList<String> loggerStore = new ArrayList<>();
    
    /**
     * Level name last applied by storeLoggerDetails, in the form Level.toString gives; it starts
     * as INFO.
     */
    public static String logDataLevel = Level.INFO.toString();

    public static JSONArray getStoredLogger() {
        return new JSONArray(loggerStore);
    }
    
    public static String getSelectedLogDataLevel() {
    	return logDataLevel;
    }

    /**
     * Reads level, filter, logRetention (default 3) and loggerData from the request. The level is
     * applied only when both the logger list and the level are present; otherwise the stored names
     * stay empty, but retention is still written and audited. Returns status 0 on success, 7427 on
     * a JSONException, or the BaseStatusCode thrown by a call.
     */
    public static BaseStatusCode storeLoggerDetails(JSONObject data) {
        try {
            String level = data.optString("level", null);
            String logCollector = data.optString("filter", null);
            int logRetention = data.optInt("logRetention", 3);
            JSONArray loggerNames = data.optJSONArray("loggerData");
            loggerStore.clear();
            LogCollectorUtil.setLogLevel(logCollector);
            if (loggerNames != null && level != null) {
                // Level.parse accepts names such as "FINE" or numeric strings; a value it cannot
                // read throws IllegalArgumentException, which neither catch here handles.
                Level l = Level.parse(level);
                logDataLevel = l.toString();
                for (int j = 0; j < loggerNames.length(); j++) {
                    String loggerName = loggerNames.getString(j);
                    // Each logger is set on its own: a failure is logged and that name is left
                    // out, so ["a","b"] with "b" failing leaves loggerStore as ["a"].
                    try {
                        LoggerUtil.setLoggerLevel(loggerName, l, false);
                        loggerStore.add((String) loggerNames.get(j));
                    } catch (Exception exp) {
                        LOGGER.log(Level.INFO, exp.getMessage(), exp);
                    }
                }
            }
            setLogRetention(logRetention);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SYSTEM_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_SYSTEM_SETTINGS", "Logging level", "ads.technician_audit.success.message").commitEntry();
        } catch (JSONException e) {
            return BaseStatusCode.getBaseStatusCode(7427);
        } catch (BaseStatusCode e) {
            return e;
        }
        return BaseStatusCode.getBaseStatusCode(0);
    }

    /**
     * Every key in logging.properties that contains ".archive.deletefromarchiveinterval" gets the
     * new value, for example 3 becomes "3", and other keys are written back as read. The file sits
     * under the server.home system property, and after it is saved the same number is recorded as
     * SERVER_LOG_RETENTION.
     */
    public static void setLogRetention(int totalRetentionPeriod) throws BaseStatusCode {
        Properties loggerProperties = FileHandler.filetoProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "logging.properties");
        for (String prop : loggerProperties.stringPropertyNames()) {
            if (prop.contains(".archive.deletefromarchiveinterval")) {
                loggerProperties.setProperty(prop, String.valueOf(totalRetentionPeriod));
            }
        }
        FileHandler.propertiesToFile(loggerProperties, new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "logging.properties"));
        CommonUtil.updateSysConfiguration("SERVER_LOG_RETENTION", totalRetentionPeriod, true);
    }

    public static String getLogRetention() {
        return (String) CommonUtil.getSysConfiguration("SERVER_LOG_RETENTION");
    }

    /**
     * Any exception stops the remaining prefixes, and the names gathered so far are still
     * returned.
     */
    public static JSONArray getLoggerNames() {
        JSONArray res = new JSONArray();
        String[] logModules = {"com.adventnet.la", "com.adventnet.sa", "com.adventnet.logsearch", "com.zoho.za", "com.calvodex.ela"};
        try {
            for (int i = 0; i < logModules.length; i++) {
                List logger = LoggerUtil.getLogger(logModules[i]);
                loggerNames(logger, res);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return res;
    }

    /**
     * Appends to res the names of every live child of each logger in the list, then recurses on
     * the loggers LoggerUtil returns for those names. Duplicates are suppressed only within one
     * call's list, so a name reached through separate calls can appear more than once.
     */
    public static void loggerNames(List logger, JSONArray res) {
        List<String> parentLoggers = new ArrayList<String>();
        try {
            for (int j = 0; j < logger.size(); j++) {
                Logger log = (Logger) logger.get(j);
                // "kids" is declared on java.util.logging.Logger, so getDeclaredField finds it
                // only when the runtime class is Logger itself; otherwise NoSuchFieldException
                // ends this call in the catch below.
                Field f = log.getClass().getDeclaredField("kids");
                f.setAccessible(true);
                ArrayList list = ((ArrayList) f.get(log));
                if (list != null) {
                    Iterator iter = list.iterator();
                    while (iter.hasNext()) {
                        WeakReference ref = (WeakReference) iter.next();
                        Logger kid = (Logger) ref.get();
                        // child loggers are weakly referenced and may already be collected
                        if (kid != null && !parentLoggers.contains(kid.getName())) {
                            parentLoggers.add(kid.getName());
                            res.put(kid.getName());
                        }
                    }
                }
            }
            // Recursion starts only after all siblings are scanned, so each level's names are
            // added before any of their descendants.
            for (int i = 0; i < parentLoggers.size(); i++) {
                List childLoggers = LoggerUtil.getLogger(parentLoggers.get(i));
                loggerNames(childLoggers, res);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Returns LOGLEVEL from the first ELALogCollectors row whose TYPE_ID is the native collector
     * type, or null when DataAccess throws DataAccessException.
     */
    public static Object getLogLevel() {
        Criteria crt = new Criteria(com.adventnet.ds.query.Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getNativeCollectorTypeID(), QueryConstants.EQUAL);
        DataObject doo = null;
        try {
            doo = DataAccess.get("ELALogCollectors", crt);
            Row slRow = doo.getFirstRow("ELALogCollectors");
            return slRow.get("LOGLEVEL");
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

}
