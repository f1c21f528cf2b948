/*
 * Feeds two traces to TransactionTraceProcessor with application logs enabled and an agent
 * configuration cached for application 9201. It checks that only the 800 ms trace reaches
 * host.appLogInserts, filed under its grouped transaction name together with its exception, DB
 * operation, SQL time and parameters. setUp inserts the application, the instance, the grouped
 * transaction, the exception and the DB operation that the trace names resolve to. tearDown
 * removes them along with the cached configuration.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.apminsight.APMTestHost;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.datamanager.ApmInsightDataDeletor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class TransactionTraceProcessorTest {

    private static final long APP = 9201L;
    private static final long INSTANCE = 9202L;
    private static final long START = 1700000000000L;

    private APMTestHost host;

    @Before
    public void setUp() throws Exception {
        host = APMTestHost.install();
        host.appLogsEnabled = true;
        APMTestHost.removeApplication(APP);
        RelationalAPI api = RelationalAPI.getInstance();
        api.execute("INSERT INTO APM_APPLICATIONS (APPLICATIONID, APPLICATIONNAME) VALUES (" + APP + ", 'store')");
        api.execute("INSERT INTO APM_INSTANCES (INSTANCEID, APPLICATIONID, INSTANCENAME, HOST, ITYPE) VALUES (" + INSTANCE + ", " + APP + ", 'store-1', 'web2', 'JAVA')");
        api.execute("INSERT INTO APM_WEBTRANSACTIONS (APPLICATIONID, NAME, TYPE) VALUES (" + APP + ", 'checkout-all', 'HTTP')");
        api.execute("INSERT INTO APM_EXCEPTIONS (APPLICATIONID, NAME) VALUES (" + APP + ", 'java.io.IOException')");
        api.execute("INSERT INTO APM_DBOPERATIONS (APPLICATIONID, OPERATION, TABLENAME) VALUES (" + APP + ", 'select', 'orders')");

        Map<String, Object> agentSettings = new HashMap<String, Object>();
        // A grouping rule from regex to name: any transaction name matching checkout/.* is filed
        // as checkout-all.
        agentSettings.put("transaction.grouping", "{\"checkout/.*\": \"checkout-all\"}");
        String config = JSONConverter.getDataAsJSON(new AgentConfigInfo(true, 0.5f, agentSettings));
        // The cache entry is a map from the application id as a string to its configuration JSON,
        // stored under the user-scoped APPLICATION_CONFIG_INFO key.
        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_CONFIG_INFO"), Collections.singletonMap(String.valueOf(APP), config));
    }

    @After
    public void tearDown() throws Exception {
        APMTestHost.removeApplication(APP);
        ApmInsightDataDeletor.removeUserPartitionInfo();
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_CONFIG_INFO"));
    }

    @Test
    public void tracesOverTheThresholdAreStoredAndLoggedUnderTheirGroupedTransaction() throws Exception {
        List traces = new ArrayList();
        traces.add(trace("transaction/http/checkout/42", 800L, Arrays.asList(error("java.io.IOException"))));
        traces.add(trace("transaction/http/checkout/43", 100L, new ArrayList()));

        new TransactionTraceProcessor(APP, INSTANCE, traces, new OperationContext(START + 60000L)).run();

        // There is one insert: element 0 is the log type and element 1 is a JSONArray of entries.
        // The 100 ms trace produced no entry.
        assertEquals(1, host.appLogInserts.size());
        assertEquals("s247apmtraces", host.appLogInserts.get(0)[0]);
        JSONArray entries = (JSONArray) host.appLogInserts.get(0)[1];
        assertEquals(1, entries.size());
        JSONObject entry = (JSONObject) entries.get(0);
        assertEquals("checkout-all", entry.get("transactionname"));
        // The grouped name replaces transactionname, while the trace's own exact_url is kept as
        // exacttransactionname.
        assertEquals("/checkout/42", entry.get("exacttransactionname"));
        assertEquals(800L, entry.get("responsetime"));
        // The collection time is the trace's s_time (START), not the context's time of START +
        // 60000.
        assertEquals(START, entry.get("datacollectiontime"));
        assertEquals("java.io.IOException", entry.get("exceptions"));
        // exceptioncount is compared as an int, while responsetime and sqltime are compared as
        // longs.
        assertEquals(1, entry.get("exceptioncount"));
        assertEquals("select/orders", entry.get("operations"));
        // The SQL time, 300, is the total time of the single SQL node under the root.
        assertEquals(300L, entry.get("sqltime"));
        assertEquals(200L, entry.get("httpstatuscode"));
        assertEquals("block-1", entry.get("blockid"));
        assertEquals("agent-" + INSTANCE, entry.get("s247agentuid"));
        // The parameters field is a JSON text built from http_method_name.
        assertEquals("{\"HTTP Method\":\"POST\"}", entry.get("parameters"));
    }

    private static JSONObject error(String className) {
        JSONObject logInfo = new JSONObject();
        logInfo.put("err_clz", className);
        return logInfo;
    }

    /**
     * A trace is [details, root node]. Each node is [start, name, component, total time, own time,
     * params, children]. The root's own time is responseTime - 300 because its SQL child takes
     * 300, and the child has null children. The loginfo key is added only when errors are given.
     * exact_url turns transaction/http/checkout/42 into /checkout/42.
     */
    private static List trace(String name, long responseTime, List logInfo) {
        Map details = new HashMap();
        details.put("t_name", name);
        details.put("r_time", responseTime);
        details.put("s_time", START);
        details.put("exact_url", "/" + name.substring("transaction/http/".length()));
        details.put("http_method_name", "POST");
        details.put("httpcode", 200L);
        details.put("db_opn", new ArrayList(Arrays.asList("select/orders")));
        if (!logInfo.isEmpty()) {
            details.put("loginfo", logInfo);
        }
        Map query = new HashMap();
        query.put("query", "select * from orders");
        List sql = Arrays.asList(START + 10, "MYSQL - select", "MYSQL", 300L, 300L, query, null);
        List root = Arrays.asList(START, "POST /checkout", "HTTP", responseTime, responseTime - 300L, new HashMap(), Arrays.asList(sql));
        return Arrays.asList(details, new ArrayList(root));
    }
}
