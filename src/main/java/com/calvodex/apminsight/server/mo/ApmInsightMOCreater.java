/*
 * Registers agent-reported transactions, exceptions, database operations, components and
 * parameters so that repeat reports do not add rows. Each public method runs an insert that does
 * nothing on conflict, then selects the row's id by its natural key, so a repeated report returns
 * the existing id. The insert's row count tells whether the item is new, and that gates the host
 * events for exceptions and components. The id is then added to the application's already-loaded
 * cache lists through addToList, and all SQL goes through the default data source from adapter().
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.sql.DataSource;

/**
 * Creates the items of an application the first time an agent reports them: each is added to its
 * APM_* table unless it is there already, and to the application's cached list of items, so the
 * list's length counts against the application's limits. A failure gives the id -1.
 */
public class ApmInsightMOCreater {

    public static long checkAndCreateTransaction(long appId, String name, String type) {
        try {
            // The insert's result is ignored here: the select that follows returns the id whether
            // this call or an earlier one created the row.
            create("INSERT INTO APM_WEBTRANSACTIONS (APPLICATIONID, NAME, TYPE) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", appId, name, type);
            long transactionId = id("SELECT TRANSACTIONID FROM APM_WEBTRANSACTIONS WHERE APPLICATIONID = ? AND NAME = ? AND TYPE = ?", appId, name, type);
            // Only the type "HTTP" uses the web transaction lists; any other type goes to the
            // background lists.
            String prefix = TransactionType.HTTP.name().equals(type) ? "TRANSACTION_INFO_MAP" : "BG_TRANSACTION_INFO_MAP";
            addToList(prefix + "_NAME_VS_ID", appId, name, String.valueOf(transactionId));
            // Two lists are kept per transaction: name to id, and id to the transaction as JSON.
            addToList(prefix + "_ID_VS_OBJECT", appId, String.valueOf(transactionId),
                    JSONConverter.getDataAsJSON(new TransactionInfo(transactionId, appId, name, type, -1L)));
            return transactionId;
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create transaction " + name + " of application " + appId, e);
            return -1L;
        }
    }

    /** A new exception is also sent to the host as an event. */
    public static Long checkAndCreateException(long appId, String exceptionName, String transactionName, long instanceId, long collectionTime) {
        try {
            // created is true only when the insert added a row, so the event below fires once per
            // new exception.
            boolean created = create("INSERT INTO APM_EXCEPTIONS (APPLICATIONID, NAME, TRANSACTIONNAME, INSTANCEID, FIRSTSEEN) VALUES (?, ?, ?, ?, ?) ON CONFLICT DO NOTHING",
                    appId, exceptionName, transactionName, instanceId, collectionTime);
            // The id is looked up by application and name only, so the same name reported under
            // another transaction returns the first id.
            long exceptionId = id("SELECT EXCEPTIONID FROM APM_EXCEPTIONS WHERE APPLICATIONID = ? AND NAME = ?", appId, exceptionName);
            addToList("EXCEPTION_INFO_MAP_NAME_VS_ID", appId, exceptionName, String.valueOf(exceptionId));
            if (created) {
                // The event is sent inside its own try, so a failed report is only logged and the
                // id is still returned.
                try {
                    InsightUtilApi.pushOneIndexExceptionEvent(exceptionName, transactionName, instanceId, collectionTime);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Unable to report the new exception " + exceptionName, e);
                }
            }
            return exceptionId;
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create exception " + exceptionName + " of application " + appId, e);
            return -1L;
        }
    }

    public static Long checkAndCreateDBOperation(long appId, String operation, String tableName) {
        try {
            create("INSERT INTO APM_DBOPERATIONS (APPLICATIONID, OPERATION, TABLENAME) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", appId, operation, tableName);
            long operationId = id("SELECT OPERATIONID FROM APM_DBOPERATIONS WHERE APPLICATIONID = ? AND OPERATION = ? AND TABLENAME = ?", appId, operation, tableName);
            // The cache field joins operation and table with a slash, e.g. "select" and "orders"
            // give "select/orders".
            addToList("DBOPERATION_INFO_MAP_NAME_VS_ID", appId, operation + "/" + tableName, String.valueOf(operationId));
            return operationId;
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create database operation " + operation + "/" + tableName + " of application " + appId, e);
            return -1L;
        }
    }

    /** A new component is also sent to the host as an event. On failure the component has id -1. */
    public static ComponentInfo checkAndCreateComponent(long appId, String name, Number isExt, String host, Long port, long instanceId, long collectionTime) {
        // Built with id -1 first so that any failure below returns this placeholder; a component
        // counts as external only when isExt's int value is 1, so 2 gives false.
        ComponentInfo info = new ComponentInfo(-1L, appId, name, isExt.intValue() == 1, host, port, -1L);
        try {
            boolean created = create("INSERT INTO APM_COMPONENTSINFO (APPLICATIONID, NAME, ISEXT, HOST, PORT, INSTANCEID, FIRSTSEEN) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING",
                    appId, name, isExt.intValue(), host, port, instanceId, collectionTime);
            // The lookup key is application, name, host and port; ISEXT is not part of it.
            List<Object[]> rows = SQLQueryAPI.executeQuery("SELECT COMPONENTID, MAPPEDINSTANCEID FROM APM_COMPONENTSINFO WHERE APPLICATIONID = ? AND NAME = ? AND HOST = ? AND PORT = ?",
                    adapter(), appId, name, host, port);
            // The mapped instance id comes from the stored row, so an existing component keeps the
            // mapping it already has.
            info = new ComponentInfo(((Number) rows.get(0)[0]).longValue(), appId, name, isExt.intValue() == 1, host, port, ((Number) rows.get(0)[1]).longValue());
            // Field example: name "db", host "h1" and port 5432 give "db-h1:5432".
            addToList("APPLICATION_COMP_LIST_NAME_VS_OBJECT", appId, name + "-" + host + ":" + port, info.toJSONString());
            if (created) {
                // This push is not wrapped on its own: if it throws a RuntimeException, the outer
                // catch logs it and the info already holding the real id is returned.
                InsightUtilApi.pushNewComponentEventToOneIndex(info, appId, instanceId, collectionTime);
            }
        } catch (SQLException | RuntimeException e) {
            // Because RuntimeException is caught too, an empty select or a null column at the
            // reassignment above leaves the -1 placeholder to be returned.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create component " + name + " of application " + appId, e);
        }
        return info;
    }

    /** @param type 1 for a summed parameter, 2 for an averaged one, 0 otherwise */
    public static int checkAndCreateAppParameter(String name, int type, long appId) {
        try {
            create("INSERT INTO APM_APP_PARAMETERS (APPLICATIONID, NAME, TYPE) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", appId, name, type);
            // The long id is narrowed to int for the return value and the cache entry.
            int parameterId = (int) id("SELECT PARAMETERID FROM APM_APP_PARAMETERS WHERE APPLICATIONID = ? AND NAME = ?", appId, name);
            addToList("APP_PARAMETER_INFO_MAP_NAME_VS_ID", appId, name, String.valueOf(parameterId));
            return parameterId;
        } catch (SQLException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create parameter " + name + " of application " + appId, e);
            return -1;
        }
    }

    private static boolean create(String sql, Object... params) throws SQLException {
        // True when at least one row was affected; a conflict that inserted nothing gives false.
        return SQLQueryAPI.executeUpdate(sql, adapter(), params) > 0;
    }

    private static long id(String sql, Object... params) throws SQLException {
        // Reads the first column of the first row; an empty result throws
        // IndexOutOfBoundsException, which only checkAndCreateComponent catches.
        return ((Number) SQLQueryAPI.executeQuery(sql, adapter(), params).get(0)[0]).longValue();
    }

    /** Adds to the cached list only when it is loaded, so a later load still reads the whole table. */
    private static void addToList(String cacheKeyName, long appId, String field, String value) {
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId(cacheKeyName, appId);
        if (APMInsightCacheAPI.getMap(cacheKey) != null) {
            APMInsightCacheAPI.addToCache(cacheKey, Collections.singletonMap(field, value));
        }
    }

    private static DataSource adapter() {
        // Every statement in this class shares the query environment's default data source.
        return SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
    }
}
