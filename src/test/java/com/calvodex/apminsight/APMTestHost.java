/*
 * install creates any missing APM tables, then routes InsightUtil through a dynamic proxy whose
 * handler is the returned APMTestHost and registers it with InsightUtilApi.init. Tests steer the
 * answers through the public fields and read back what the jobs sent. invoke picks its answer by
 * method name alone, and a method it does not list gets false, zero or null according to its
 * return type. removeApplication clears one application's rows and partition tables between tests.
 */
package com.calvodex.apminsight;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.partition.PartitionInfo;
import com.calvodex.apminsight.framework.partition.PartitionParams;
import com.calvodex.apminsight.framework.partition.Partitioner;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.datamanager.ApmInsightDataDeletor;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * The host of the APM module in tests: answers the InsightUtil calls the jobs make, records what
 * is sent to the app logs, and creates partition tables with every raw column. Also creates the
 * APM tables when the database lacks them.
 */
public final class APMTestHost implements InvocationHandler {

    /**
     * Each entry is the text that follows CREATE TABLE IF NOT EXISTS, so a table that already
     * exists is kept as it is, even if its columns differ.
     */
    private static final String[] TABLES = {
        "APM_APPLICATIONS (APPLICATIONID BIGINT PRIMARY KEY, APPLICATIONNAME VARCHAR(255) NOT NULL, ISSERVERLESS BOOLEAN NOT NULL DEFAULT FALSE)",
        "APM_INSTANCES (INSTANCEID BIGINT PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, INSTANCENAME VARCHAR(255), HOST VARCHAR(255), ITYPE VARCHAR(50), SERVERID BIGINT DEFAULT -1, SUBTYPE VARCHAR(100))",
        "APM_APPLICATIONDETAILS (RESOURCEID BIGINT PRIMARY KEY, DETAILS TEXT)",
        "APM_WEBTRANSACTIONS (TRANSACTIONID BIGSERIAL PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, NAME VARCHAR(255) NOT NULL, TYPE VARCHAR(10) NOT NULL, UNIQUE (APPLICATIONID, TYPE, NAME))",
        "APM_KEYTRANSACTIONS (KEYTRANSACTIONID BIGINT PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, TRANSACTIONID BIGINT NOT NULL)",
        "APM_DBOPERATIONS (OPERATIONID BIGSERIAL PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, OPERATION VARCHAR(50) NOT NULL, TABLENAME VARCHAR(100) NOT NULL, UNIQUE (APPLICATIONID, OPERATION, TABLENAME))",
        "APM_EXCEPTIONS (EXCEPTIONID BIGSERIAL PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, NAME VARCHAR(255) NOT NULL, TRANSACTIONNAME VARCHAR(255), INSTANCEID BIGINT, FIRSTSEEN BIGINT, UNIQUE (APPLICATIONID, NAME))",
        "APM_COMPONENTSINFO (COMPONENTID BIGSERIAL PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, NAME VARCHAR(255) NOT NULL, ISEXT INTEGER NOT NULL DEFAULT 0, HOST VARCHAR(255) NOT NULL DEFAULT '', PORT BIGINT NOT NULL DEFAULT -1, MAPPEDINSTANCEID BIGINT NOT NULL DEFAULT -1, INSTANCEID BIGINT, FIRSTSEEN BIGINT, UNIQUE (APPLICATIONID, NAME, HOST, PORT))",
        "APM_APP_PARAMETERS (PARAMETERID SERIAL PRIMARY KEY, APPLICATIONID BIGINT NOT NULL, NAME VARCHAR(255) NOT NULL, TYPE INTEGER, KEYPARAMID BIGINT NOT NULL DEFAULT -1, UNIQUE (APPLICATIONID, NAME))",
        "APM_APP_PARAM_VIEW (APPLICATIONID BIGINT NOT NULL, PARAMETERID INTEGER NOT NULL)",
        "APM_SLOWTRANSACTIONS (INSTANCEID BIGINT NOT NULL, TRANSACTIONID BIGINT, COLLECTIONTIME BIGINT)",
        "APM_JVMINFO (INSTANCEID BIGINT NOT NULL, APPLICATIONID BIGINT, COLLECTIONTIME BIGINT, USERID BIGINT, RAWDATA TEXT, METADATA TEXT, GCINFO TEXT, MEMORYPOOLS TEXT, DEADLOCKTHREADS TEXT)",
        "APM_AGENTCONFIGHISTORY (INSTANCEID BIGINT NOT NULL, CONFIGINFO TEXT, MODIFIEDTIME BIGINT)",
        "APM_PARTITIONINFO (LOOKUPINFO VARCHAR(150) NOT NULL, APPLICATIONID BIGINT NOT NULL, TABLENAME VARCHAR(150) NOT NULL, STARTTIME BIGINT NOT NULL, ENDTIME BIGINT NOT NULL)",
        "APM_USER_PARTITIONINFO (LOOKUPINFO VARCHAR(150) NOT NULL, USERID BIGINT NOT NULL, TABLENAME VARCHAR(150) NOT NULL, STARTTIME BIGINT NOT NULL, ENDTIME BIGINT NOT NULL)"
    };

    /**
     * Returned by every getActualUserId call; a test can reassign it to switch user.
     */
    public long userId = 1L;
    public ResourceLimit limit = new ResourceLimit(100, 100, 100, 100, 100, 100);
    public boolean appLogsEnabled = false;
    /**
     * The same instance is returned by every queryDataFromAppLogs call, so a caller that changes
     * it changes later answers too.
     */
    public JSONArray applogQueryResult = new JSONArray();
    /** Log type and entries of each app-log insert, and the query of each app-log query. */
    public final List<Object[]> appLogInserts = new ArrayList<Object[]>();
    /**
     * The last argument of each queryDataFromAppLogs call, in call order.
     */
    public final List<String> appLogQueries = new ArrayList<String>();

    public static APMTestHost install() throws SQLException {
        // A server.home passed to the JVM is kept; otherwise the relative directory home is used.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        for (String table : TABLES) {
            RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS " + table);
        }
        APMTestHost host = new APMTestHost();
        // The proxy implements only InsightUtil, and every call on it reaches invoke on host.
        InsightUtil util = (InsightUtil) Proxy.newProxyInstance(APMTestHost.class.getClassLoader(), new Class<?>[] {InsightUtil.class}, host);
        InsightUtilApi.init(util, null);
        return host;
    }

    /** Removes the rows of the application (and its instances) and drops its partition tables. */
    public static void removeApplication(long appId) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        // Rows of the dependent tables are deleted before those of APM_INSTANCES and
        // APM_APPLICATIONS. Tables not listed here, such as APM_KEYTRANSACTIONS or APM_JVMINFO,
        // keep their rows.
        for (String table : new String[] {"APM_WEBTRANSACTIONS", "APM_DBOPERATIONS", "APM_EXCEPTIONS", "APM_COMPONENTSINFO", "APM_APP_PARAMETERS", "APM_INSTANCES", "APM_APPLICATIONS"}) {
            api.execute("DELETE FROM " + table + " WHERE APPLICATIONID = " + appId);
        }
        // Partition tables are looked up in APM_PARTITIONINFO before its rows are deleted; in the
        // other order they would no longer be found and would stay in the database.
        for (Object[] row : SQLQueryAPI.executeQuery("SELECT TABLENAME FROM APM_PARTITIONINFO WHERE APPLICATIONID = ?",
                api.getDataSource(), appId)) {
            api.execute("DROP TABLE IF EXISTS " + row[0]);
        }
        api.execute("DELETE FROM APM_PARTITIONINFO WHERE APPLICATIONID = " + appId);
        // The module's memory cache entries for the application are cleared after its database
        // rows.
        ApmInsightDataDeletor.clearMemCacheEntriesOfApplication(appId);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only the method name is compared, so every overload of a name gets the same answer.
        switch (method.getName()) {
            case "getActualUserId":
                return userId;
            case "getUserResourceLimit":
                return limit;
            case "isAppLogsEnabled":
                return appLogsEnabled;
            case "getCollectorName":
                return InsightUtil.COLLECTORNAME.APM;
            case "getServerlessApplicationIds":
                return Collections.emptyList();
            case "getMappedKeyForInstanceId":
                // Instance 5, for example, maps to agent-5.
                return "agent-" + args[0];
            case "getEncryptedValue":
                // The second argument comes back unchanged, so an encrypted value equals its
                // input.
                return args[1];
            case "getPartitioner":
                return partitioner((PartitionParams) args[0]);
            case "insertDataToAppLogs":
            case "insertTxnDataToAppLogs":
                // The first two arguments are recorded as the log type and the entries, and both
                // methods report success.
                appLogInserts.add(new Object[] {args[0], args[1]});
                return true;
            case "queryDataFromAppLogs":
                // The last argument is taken as the query, however many arguments the call has.
                appLogQueries.add((String) args[args.length - 1]);
                return applogQueryResult;
            case "writeTracesDataIntoFiles":
                // The third argument must be a Map whose values are Maps. Each value map gets
                // blockid set to block-1 in place, so the caller sees it after the call.
                for (Object meta : ((Map) args[2]).values()) {
                    ((Map) meta).put("blockid", "block-1");
                }
                return null;
            case "deleteAgentConfiguration":
                return true;
            default:
                // boolean gets false, and long, int and float get zero of their own type. Any
                // other type, primitive or not, gets null.
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                if (type == long.class || type == int.class || type == float.class) {
                    return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : (Object) 0f;
                }
                return null;
        }
    }

    /** Creates one table, holding every raw column, per lookup info; it covers a day. */
    private static Partitioner partitioner(final PartitionParams params) {
        return new Partitioner() {
            @Override
            public PartitionInfo createPartition(long time) throws Exception {
                // The name comes from the lookup info in lower case, so a lookup info of App1_Raw
                // gives apm_test_app1_raw.
                String table = ("apm_test_" + params.getLookupInfo()).toLowerCase();
                StringBuilder columns = new StringBuilder();
                for (RawTableSchema.Column column : RawTableSchema.Column.values()) {
                    // Four columns are TEXT; every other raw column is DOUBLE PRECISION.
                    boolean text = column == RawTableSchema.Column.detail || column == RawTableSchema.Column.exceptions
                            || column == RawTableSchema.Column.operations || column == RawTableSchema.Column.parameters;
                    columns.append(columns.length() > 0 ? ", " : "").append(column.name()).append(text ? " TEXT" : " DOUBLE PRECISION");
                }
                // The table is dropped first, so a second createPartition for the same lookup info
                // starts with an empty table.
                RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS " + table);
                RelationalAPI.getInstance().execute("CREATE TABLE " + table + " (" + columns + ")");
                // The range runs from 1000 before time to 86400000 after it, which is a day if
                // time is in milliseconds.
                return new PartitionInfo(params.getLookupInfo(), table, time - 1000L, time + 86400000L);
            }
        };
    }
}
