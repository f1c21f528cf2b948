/*
 * Serves each application's item maps through one read-through path. cachedMap looks up a key
 * built from the item kind and the application id, runs a MapLoader against the default database
 * only on a miss, stores the result and returns a ConcurrentHashMap copy. Application and
 * serverless application records take a similar path but are cached as JSON in a per-user map
 * under their application id. The configurations themselves are read only from the cache. In the
 * loaders and record lookups a database failure is logged, yields an empty map or null, and stores
 * nothing, so the next call queries again.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.AppLogicInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.FunctionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the APM meta data: the items of each application (transactions, database operations,
 * exceptions, components, parameters) from the APM_* tables, and the configurations the host keeps
 * in the cache. Item lists are loaded into the cache once per application and handed out as
 * copies, which the caller may change.
 */
public class APMInsightDBUtil {

    /**
     * One database read that builds a whole item map for cachedMap; it runs only when the cache
     * has no entry for the key.
     */
    private interface MapLoader {
        Map<String, String> load() throws SQLException;
    }

    /**
     * The web or background transactions of the application: name to id, or with nameVsId false,
     * id to the transaction as JSON.
     */
    public static Map getAllTransactionsByApp(final long appId, final TransactionType type, boolean nameVsId) {
        // Any type other than HTTP picks the background prefix, so web and background maps of one
        // application sit under different cache keys.
        String prefix = TransactionType.HTTP.equals(type) ? "TRANSACTION_INFO_MAP" : "BG_TRANSACTION_INFO_MAP";
        if (nameVsId) {
            // Name to id, both as text: a row {12, "login", "HTTP", null} adds "login" -> "12". If
            // two rows carry the same name, for instance through several key transaction rows of
            // one transaction, the last one read stays.
            return cachedMap(APMInsightCacheAPI.getCacheKeyWithId(prefix + "_NAME_VS_ID", appId), new MapLoader() {
                @Override
                public Map<String, String> load() throws SQLException {
                    Map<String, String> map = new HashMap<String, String>();
                    for (Object[] row : queryTransactions(appId, type)) {
                        map.put((String) row[1], String.valueOf(row[0]));
                    }
                    return map;
                }
            });
        }
        // Id to the JSON built by transactionJSON; a repeated id keeps the last row read.
        return cachedMap(APMInsightCacheAPI.getCacheKeyWithId(prefix + "_ID_VS_OBJECT", appId), new MapLoader() {
            @Override
            public Map<String, String> load() throws SQLException {
                Map<String, String> map = new HashMap<String, String>();
                for (Object[] row : queryTransactions(appId, type)) {
                    map.put(String.valueOf(row[0]), transactionJSON(appId, row));
                }
                return map;
            }
        });
    }

    /** Every transaction of the application, web and background: id to the transaction as JSON. */
    public static Map<String, String> getAllTransactionsByApp(long appId) {
        // Background entries are put last, so for an id present in both maps the background
        // transaction is kept.
        Map<String, String> all = new HashMap<String, String>();
        all.putAll(getAllTransactionsByApp(appId, TransactionType.HTTP, false));
        all.putAll(getAllTransactionsByApp(appId, TransactionType.BGT, false));
        return all;
    }

    /**
     * The loaders index rows by this column order: id, name, type, key transaction id. The LEFT
     * JOIN keeps transactions without a key transaction, with a null fourth column, and TYPE is
     * compared to the enum name, HTTP or BGT.
     */
    private static List<Object[]> queryTransactions(long appId, TransactionType type) throws SQLException {
        return SQLQueryAPI.executeQuery("SELECT t.TRANSACTIONID, t.NAME, t.TYPE, k.KEYTRANSACTIONID FROM APM_WEBTRANSACTIONS t"
                + " LEFT JOIN APM_KEYTRANSACTIONS k ON k.TRANSACTIONID = t.TRANSACTIONID WHERE t.APPLICATIONID = ? AND t.TYPE = ?",
                SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId, type.name());
    }

    private static String transactionJSON(long appId, Object[] row) {
        // A null key transaction id becomes -1, which TransactionInfo treats as not watched: a row
        // {7, "login", "HTTP", 3} gives 3, the same row with null gives -1.
        long keyTransactionId = row[3] == null ? -1L : ((Number) row[3]).longValue();
        return JSONConverter.getDataAsJSON(new TransactionInfo(((Number) row[0]).longValue(), appId, (String) row[1], (String) row[2], keyTransactionId));
    }

    /** The id of the transaction, or -1 when the application has none of that name and type. */
    public static long getTransactionIdByName(String name, long appId, String type) throws Exception {
        // Goes straight to the database, bypassing the cache. The type string is matched as given
        // against TYPE, where transactions are stored under the enum name such as "HTTP"; only the
        // first row found is used.
        List<Object[]> rows = SQLQueryAPI.executeQuery("SELECT TRANSACTIONID FROM APM_WEBTRANSACTIONS WHERE APPLICATIONID = ? AND TYPE = ? AND NAME = ?",
                SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId, type, name);
        return rows.isEmpty() ? -1L : ((Number) rows.get(0)[0]).longValue();
    }

    /** "operation/table" to id. */
    public static Map getAllDBOperationsByApp(final long appId, String cacheKeyName) {
        return cachedMap(APMInsightCacheAPI.getCacheKeyWithId(cacheKeyName, appId), new MapLoader() {
            @Override
            public Map<String, String> load() throws SQLException {
                Map<String, String> map = new HashMap<String, String>();
                for (Object[] row : SQLQueryAPI.executeQuery("SELECT OPERATIONID, OPERATION, TABLENAME FROM APM_DBOPERATIONS WHERE APPLICATIONID = ?",
                        SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId)) {
                    // Operation and table are joined with a slash, so SELECT on users with id 5
                    // gives "SELECT/users" -> "5"; a null table name becomes the text "null".
                    map.put(row[1] + "/" + row[2], String.valueOf(row[0]));
                }
                return map;
            }
        });
    }

    /** Exception class name to id. */
    public static Map getAllExceptionsByApp(long appId, String cacheKeyName) {
        return nameVsId(APMInsightCacheAPI.getCacheKeyWithId(cacheKeyName, appId),
                "SELECT EXCEPTIONID, NAME FROM APM_EXCEPTIONS WHERE APPLICATIONID = ?", appId);
    }

    /** "name - type" to id. */
    public static Map getAllAppParametersByApp(long appId, String cacheKeyName) {
        return nameVsId(APMInsightCacheAPI.getCacheKeyWithId(cacheKeyName, appId),
                "SELECT PARAMETERID, NAME FROM APM_APP_PARAMETERS WHERE APPLICATIONID = ?", appId);
    }

    /** Parameter id to the id of the key parameter watching it, for watched parameters. */
    public static Map getAllKeyAppParamIdsMap(long appId) {
        // KEYPARAMID is selected first and PARAMETERID second, so nameVsId maps each parameter id
        // to its key parameter id; only parameters with a key parameter id above 0 appear. The
        // cache key is fixed here rather than given by the caller.
        return nameVsId(APMInsightCacheAPI.getCacheKeyWithId("APPPARAMID_VS_KEYPARAMID", appId),
                "SELECT KEYPARAMID, PARAMETERID FROM APM_APP_PARAMETERS WHERE APPLICATIONID = ? AND KEYPARAMID > 0", appId);
    }

    /**
     * Maps the second selected column to the first, both through String.valueOf, so a null becomes
     * "null". Each query passed in must select the value column before the key column and take the
     * application id as its only parameter.
     */
    private static Map nameVsId(String cacheKey, final String sql, final long appId) {
        return cachedMap(cacheKey, new MapLoader() {
            @Override
            public Map<String, String> load() throws SQLException {
                Map<String, String> map = new HashMap<String, String>();
                for (Object[] row : SQLQueryAPI.executeQuery(sql, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId)) {
                    map.put(String.valueOf(row[1]), String.valueOf(row[0]));
                }
                return map;
            }
        });
    }

    /** "name-host:port" to the component as JSON; internal components have no host and port -1. */
    public static Map getComponentsInfoByApp(final long appId, String cacheKeyName) {
        return cachedMap(APMInsightCacheAPI.getCacheKeyWithId(cacheKeyName, appId), new MapLoader() {
            @Override
            public Map<String, String> load() throws SQLException {
                Map<String, String> map = new HashMap<String, String>();
                for (Object[] row : SQLQueryAPI.executeQuery("SELECT COMPONENTID, NAME, ISEXT, HOST, PORT, MAPPEDINSTANCEID FROM APM_COMPONENTSINFO WHERE APPLICATIONID = ?",
                        SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId)) {
                    // ISEXT 1 marks an external component and any other number an internal one.
                    ComponentInfo info = new ComponentInfo(((Number) row[0]).longValue(), appId, (String) row[1], ((Number) row[2]).intValue() == 1,
                            (String) row[3], ((Number) row[4]).longValue(), ((Number) row[5]).longValue());
                    // Name "orders", host "db1" and port 3306 give the key "orders-db1:3306"; an
                    // internal component with a null host and port -1 gives "orders-null:-1",
                    // since concatenation writes null as text.
                    map.put(row[1] + "-" + row[3] + ":" + row[4], info.toJSONString());
                }
                return map;
            }
        });
    }

    /**
     * Returns exactly what getComponentsInfoByApp returns, sharing its cache entry for the same
     * key name and application.
     */
    public static Map getAllComponentsInfoByApp(long appId, String cacheKeyName) {
        return getComponentsInfoByApp(appId, cacheKeyName);
    }

    /**
     * On a miss the loaded map is stored before it is returned. A loader failure returns an empty
     * map and stores nothing, so the next call queries again. Both paths return a new
     * ConcurrentHashMap, so callers can change it without touching the cache, but it cannot hold a
     * null key or value.
     */
    private static Map cachedMap(String cacheKey, MapLoader loader) {
        Map<String, String> cached = APMInsightCacheAPI.getMap(cacheKey);
        if (cached == null) {
            try {
                APMInsightCacheAPI.addToCache(cacheKey, loader.load());
            } catch (SQLException e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to load " + cacheKey, e);
                return new ConcurrentHashMap<String, String>();
            }
            // Reads the entry back instead of using the loaded map, so the copy reflects what the
            // cache holds.
            cached = APMInsightCacheAPI.getMap(cacheKey);
        }
        return new ConcurrentHashMap<String, String>(cached);
    }

    /** The application with its instances, or null when there is no such (non-serverless) application. */
    public static ApplicationInfo getApplicationInfo(long appId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
        // Missing or unreadable JSON comes back as null from JSONConverter and falls through to
        // the database.
        ApplicationInfo info = JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(cacheKey, appId), ApplicationInfo.class);
        if (info != null) {
            return info;
        }
        try {
            // Only non-serverless applications match, so a serverless id gives null here.
            List<Object[]> apps = SQLQueryAPI.executeQuery("SELECT APPLICATIONNAME FROM APM_APPLICATIONS WHERE APPLICATIONID = ? AND ISSERVERLESS = FALSE",
                    SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId);
            if (apps.isEmpty()) {
                return null;
            }
            String appName = (String) apps.get(0)[0];
            Map<Long, InstanceInfo> instances = new LinkedHashMap<Long, InstanceInfo>();
            for (Object[] row : queryChildren(appId)) {
                long instanceId = ((Number) row[0]).longValue();
                // An ITYPE that no InstanceType name matches gives a null type, and a null
                // SERVERID gives -1.
                instances.put(instanceId, new InstanceInfo(instanceId, appId, appName, (String) row[1], (String) row[2],
                        InstanceType.fromName((String) row[3]), row[4] == null ? -1L : ((Number) row[4]).longValue()));
            }
            info = new ApplicationInfo(appId, appName, instances);
            APMInsightCacheAPI.addToCache(cacheKey, Collections.singletonMap(String.valueOf(appId), JSONConverter.getDataAsJSON(info)));
            return info;
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to load application " + appId, e);
            return null;
        }
    }

    /** The serverless application with its functions and logic parts, or null when there is none. */
    public static ServerlessApplicationInfo getServerlessApplicationInfo(long appId) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("SERVERLESS_APPLICATION_INFO_MAP");
        ServerlessApplicationInfo info = JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(cacheKey, appId), ServerlessApplicationInfo.class);
        if (info != null) {
            return info;
        }
        try {
            List<Object[]> apps = SQLQueryAPI.executeQuery("SELECT APPLICATIONNAME FROM APM_APPLICATIONS WHERE APPLICATIONID = ? AND ISSERVERLESS = TRUE",
                    SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId);
            if (apps.isEmpty()) {
                return null;
            }
            Map<Long, FunctionInfo> functions = new LinkedHashMap<Long, FunctionInfo>();
            Map<Long, AppLogicInfo> appLogics = new LinkedHashMap<Long, AppLogicInfo>();
            for (Object[] row : queryChildren(appId)) {
                long childId = ((Number) row[0]).longValue();
                // Only the exact subtype "applogic" makes an application logic part; every other
                // subtype, null included, makes a function carrying that subtype.
                if ("applogic".equals(row[5])) {
                    appLogics.put(childId, new AppLogicInfo(childId, (String) row[1]));
                } else {
                    functions.put(childId, new FunctionInfo(childId, (String) row[1], (String) row[5]));
                }
            }
            info = new ServerlessApplicationInfo(appId, (String) apps.get(0)[0], functions, appLogics);
            APMInsightCacheAPI.addToCache(cacheKey, Collections.singletonMap(String.valueOf(appId), JSONConverter.getDataAsJSON(info)));
            return info;
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to load serverless application " + appId, e);
            return null;
        }
    }

    /**
     * Both record builders rely on this column order: application records read columns 0 to 4,
     * serverless records read 0, 1 and 5.
     */
    private static List<Object[]> queryChildren(long appId) throws SQLException {
        return SQLQueryAPI.executeQuery("SELECT INSTANCEID, INSTANCENAME, HOST, ITYPE, SERVERID, SUBTYPE FROM APM_INSTANCES WHERE APPLICATIONID = ? ORDER BY INSTANCEID",
                SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), appId);
    }

    public static InstanceInfo getInstanceInfoForInsId(long instanceId) throws Exception {
        // Throws APMException for an unknown instance, and also when the application record is
        // missing or serverless, because getApplicationInfo returns null then.
        ApplicationInfo appInfo = getApplicationInfo(getAppIdForInsId(instanceId));
        InstanceInfo info = appInfo == null ? null : appInfo.getInstanceInfoById(instanceId);
        if (info == null) {
            throw new APMException("No instance with id " + instanceId);
        }
        return info;
    }

    public static long getAppIdForInsId(Long instanceId) throws Exception {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("INSID_VS_APPID");
        long appId = StringUtils.getAsLong(APMInsightCacheAPI.getMapValue(cacheKey, instanceId));
        // Only a positive cached id counts as a hit; anything else from getAsLong sends the lookup
        // to the database.
        if (appId > 0) {
            return appId;
        }
        List<Object[]> rows = SQLQueryAPI.executeQuery("SELECT APPLICATIONID FROM APM_INSTANCES WHERE INSTANCEID = ?",
                SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(), instanceId);
        if (rows.isEmpty()) {
            throw new APMException("No instance with id " + instanceId);
        }
        appId = ((Number) rows.get(0)[0]).longValue();
        // A found id is cached as text under the instance id, so later lookups skip the query.
        APMInsightCacheAPI.addToCache(cacheKey, Collections.singletonMap(String.valueOf(instanceId), String.valueOf(appId)));
        return appId;
    }

    /** The agent configuration the host stored for the application, or null. */
    public static AgentConfigInfo getAgentConfigForApplicationId(long appId) {
        return JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_CONFIG_INFO"), appId), AgentConfigInfo.class);
    }

    /** The agent configuration of the instance, or else that of its application, or null. */
    public static AgentConfigInfo getAgentConfigForInstanceId(long instanceId) {
        AgentConfigInfo config = JSONConverter.getDataAsObject(APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithUserId("INSTANCE_CONFIG_INFO"), instanceId), AgentConfigInfo.class);
        // Without an instance configuration the application's is used; if the application id
        // cannot be found, the exception is logged as a warning and null is returned.
        if (config == null) {
            try {
                config = getAgentConfigForApplicationId(getAppIdForInsId(instanceId));
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "No agent configuration for instance " + instanceId, e);
            }
        }
        return config;
    }

    /**
     * A transaction setting of the agent configuration, or null when unset. The skip patterns are
     * a comma separated list of regular expressions and come as one expression matching any of
     * them. The groupings are JSON objects from a regular expression (or, for prefix grouping, a
     * comma separated list of prefixes) to the name that replaces the match; grouping by position
     * gives the value "position,replacement" as a two element array.
     */
    public static Object getTransactionConfig(long appId, String key, AgentConfigInfo agentConfig) {
        Object value = agentConfig == null ? null : agentConfig.getAgentSpecificConfig().get(key);
        // No configuration, a missing setting or one with empty text all give null before any
        // parsing.
        if (value == null || StringUtils.isEmptyString(value.toString())) {
            return null;
        }
        try {
            if ("transaction.skip.patterns".equals(key)) {
                StringBuilder regex = new StringBuilder();
                for (String pattern : StringUtils.getAsArrayFromCSV(value.toString())) {
                    // Each pattern is wrapped in a non-capturing group and joined with "|":
                    // "a.*,b" becomes "(?:a.*)|(?:b)", so an alternation inside one pattern cannot
                    // spill into the next.
                    regex.append(regex.length() > 0 ? "|" : "").append("(?:").append(pattern).append(')');
                }
                return regex.toString();
            }
            // A Map value is used as it is; text is parsed as JSON, and text that is not a JSON
            // object fails the cast and is caught below, giving null.
            Map<String, Object> config = value instanceof Map ? (Map<String, Object>) value : (Map<String, Object>) new JSONParser().parse(value.toString());
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                String mapped = String.valueOf(entry.getValue());
                // For grouping by position the replacement is split at the first comma only:
                // "2,order,id" gives ["2", "order,id"], and text without a comma gives a one
                // element array.
                result.put(entry.getKey(), "transaction.grouping.by.position".equals(key) ? mapped.split(",", 2) : mapped);
            }
            return result;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Invalid " + key + " for application " + appId + ": " + value, e);
            return null;
        }
    }

    /** The settings of a key transaction as the host stored them; empty when there are none. */
    public static Map getTransactionConfig(long appId, long keyTransactionId) {
        // Read only from the cache by key transaction id; empty or unreadable text gives a new,
        // uncached HashMap.
        String json = APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithUserId("KEYTXN_ID_VS_CONFIG_INFO"), keyTransactionId);
        if (!StringUtils.isEmptyString(json)) {
            try {
                return (JSONObject) new JSONParser().parse(json);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Invalid configuration of key transaction " + keyTransactionId + " in application " + appId, e);
            }
        }
        return new HashMap();
    }

    /** Whether table names of database operations are normalized; on unless the agent setting turns it off. */
    public static boolean getDBOperationNormalizationConfig(AgentConfigInfo agentConfig) {
        Object value = agentConfig == null ? null : agentConfig.getAgentSpecificConfig().get("dboperation.normalization");
        // Otherwise only text equal to "true", ignoring case, gives true: "TRUE" keeps
        // normalization on, "yes" turns it off.
        return value == null || Boolean.parseBoolean(value.toString());
    }

    public static String getSkipTxnPattern(long appId) {
        // Uses only the application's configuration, never an instance's, and gives null when no
        // skip patterns are set.
        return (String) getTransactionConfig(appId, "transaction.skip.patterns", getAgentConfigForApplicationId(appId));
    }

    /**
     * The key of the account's application in the data lake, stored as the system value
     * prefix + userId, or null when the account has none.
     */
    public static String getAppKeyForDataLake(long userId, String prefix, String displayName) {
        // Prefix "P" and user 42 read the system value "P42"; there is no database fallback.
        String appKey = APMInsightCacheAPI.getSystemValue(prefix + userId);
        if (appKey == null) {
            APMInsightLogger.getLogger().log(Level.FINE, "No {0} application for account {1}", new Object[] {displayName, userId});
        }
        return appKey;
    }
}
