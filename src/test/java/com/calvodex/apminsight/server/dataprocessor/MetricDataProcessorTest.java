/*
 * Feeds one interval of metrics to MetricDataProcessor for application 9101 and instance 9102. It
 * checks both the item tables (web transactions, components, DB operations) and the raw rows
 * written to the application's partition tables. Each metric is a two-element list: an info map
 * with ns and name, then a values list, optionally followed by a map of additional data. The
 * second test sets a resource limit through the test host and checks that a new transaction then
 * leaves neither an item nor raw data.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.apminsight.APMTestHost;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class MetricDataProcessorTest {

    private static final long APP = 9101L;
    private static final long INSTANCE = 9102L;
    /**
     * The interval's end time, handed to the processor through OperationContext.
     */
    private static final long END_TIME = 1700000060000L;

    private APMTestHost host;

    @Before
    public void setUp() throws Exception {
        host = APMTestHost.install();
        APMTestHost.removeApplication(APP);
        RelationalAPI.getInstance().execute("INSERT INTO APM_APPLICATIONS (APPLICATIONID, APPLICATIONNAME) VALUES (" + APP + ", 'shop')");
        RelationalAPI.getInstance().execute("INSERT INTO APM_INSTANCES (INSTANCEID, APPLICATIONID, INSTANCENAME, HOST, ITYPE) VALUES ("
                + INSTANCE + ", " + APP + ", 'shop-1', 'web1', 'JAVA')");
    }

    @After
    public void tearDown() throws Exception {
        APMTestHost.removeApplication(APP);
    }

    @Test
    public void metricsOfAnIntervalBecomeItemsAndRawRows() throws Exception {
        // Additional data attached to the transaction's apdex metric: one external MYSQL component
        // with its own time of 40, an error time of 5, and one HTTP 500 response.
        Map additional = new HashMap();
        Map component = new HashMap();
        component.put("isExt", 1L);
        component.put("name", "MYSQL");
        component.put("ct", 2L);
        component.put("rt", 40L);
        component.put("host", "db1");
        component.put("port", 3306L);
        additional.put("components", new ArrayList(Arrays.asList(component)));
        additional.put("error_rt", 5L);
        Map httpCodes = new HashMap();
        httpCodes.put("500", 1L);
        additional.put("httpcode", httpCodes);

        List metrics = new ArrayList();
        // The metric with an empty namespace is instance-level and lands in INS_APDEX_DATA, whose
        // count the first assertion on raw rows reads as 3.0.
        metrics.add(metric("", "apdex", Arrays.asList(new ArrayList(Arrays.asList(90L, 10L, 200L, 3L, 1L, 3L, 0L, 0L)))));
        metrics.add(metric("transaction/http/orders/123/items?page=2", "apdex",
                Arrays.asList(new ArrayList(Arrays.asList(100L, 50L, 150L, 2L, 1L, 2L, 0L, 0L)), additional)));
        metrics.add(metric("transaction/http/orders/77/items", "db/select/orders", new ArrayList(Arrays.asList(30L, 10L, 20L, 2L))));

        new MetricDataProcessor(APP, INSTANCE, metrics, new OperationContext(END_TIME)).run();

        assertEquals(Arrays.asList("orders/*/items"), column("SELECT NAME FROM APM_WEBTRANSACTIONS WHERE APPLICATIONID = ?"));
        // Besides the reported MYSQL component, an OTHERS component is registered with ISEXT 0, an
        // empty host and port -1.
        assertEquals(Arrays.asList("MYSQL:1:db1:3306", "OTHERS:0::-1"),
                column("SELECT NAME || ':' || ISEXT || ':' || HOST || ':' || PORT FROM APM_COMPONENTSINFO WHERE APPLICATIONID = ? ORDER BY NAME"));
        // The metric name db/select/orders is split into the operation select and the table
        // orders.
        assertEquals(Arrays.asList("select/orders"), column("SELECT OPERATION || '/' || TABLENAME FROM APM_DBOPERATIONS WHERE APPLICATIONID = ?"));

        assertEquals(Arrays.asList("3.0"), rawRows(APMDataTableType.INS_APDEX_DATA, "count"));
        assertEquals(Arrays.asList("100.0"), rawRows(APMDataTableType.WT_APDEX_DATA, "responsetime"));
        // the rest of the transaction's time (100 + 5 error time - 40 external) goes to OTHERS
        assertEquals(Arrays.asList("40.0", "65.0"), rawRows(APMDataTableType.COMPONENTDETAILS_DATA, "responsetime"));
        // The 500 entry of httpcode is stored with exceptionid 500 and iserror 1.
        assertEquals(Arrays.asList("500:1"), rawRows(APMDataTableType.ERRORS_RAW, "exceptionid || ':' || iserror"));
        assertEquals(Arrays.asList("30.0"), rawRows(APMDataTableType.DBO_TIME_DATA, "responsetime"));
    }

    @Test
    public void newTransactionsAreDroppedOnceTheLimitIsReached() throws Exception {
        // With the first limit at 0, the cart transaction is new and cannot be registered, so its
        // apdex data is dropped too.
        host.limit = new ResourceLimit(0, 100, 100, 100, 100, 100);
        List metrics = new ArrayList();
        metrics.add(metric("transaction/http/cart", "apdex", Arrays.asList(new ArrayList(Arrays.asList(100L, 50L, 150L, 2L, 1L, 2L, 0L, 0L)))));

        new MetricDataProcessor(APP, INSTANCE, metrics, new OperationContext(END_TIME)).run();

        assertTrue(column("SELECT NAME FROM APM_WEBTRANSACTIONS WHERE APPLICATIONID = ?").isEmpty());
        assertTrue(rawRows(APMDataTableType.WT_APDEX_DATA, "responsetime").isEmpty());
    }

    /**
     * Builds the [info, values] pair with ArrayList copies rather than fixed-size Arrays.asList
     * lists.
     */
    private static List metric(String nameSpace, String name, List values) {
        Map info = new HashMap();
        info.put("ns", nameSpace);
        info.put("name", name);
        return new ArrayList(Arrays.asList(info, new ArrayList(values)));
    }

    /**
     * Runs a query that takes APP as its only parameter and returns the first column of each row.
     */
    private static List<Object> column(String sql) throws Exception {
        List<Object> values = new ArrayList<Object>();
        for (Object[] row : SQLQueryAPI.executeQuery(sql, RelationalAPI.getInstance().getDataSource(), APP)) {
            values.add(row[0]);
        }
        return values;
    }

    /**
     * Collects the expression from every raw partition table of the given type for APP, then sorts
     * the values as strings so the result does not depend on table or row order. The sort is
     * textual, so "40.0" precedes "65.0", but "100.0" would precede "40.0".
     */
    private static List<String> rawRows(APMDataTableType type, String expression) throws Exception {
        List<String> values = new ArrayList<String>();
        for (String table : DefaultPartitionHandler.getTables(type, DataType.RAW, APP)) {
            for (Object[] row : SQLQueryAPI.executeQuery("SELECT " + expression + " FROM " + table, RelationalAPI.getInstance().getDataSource())) {
                values.add(String.valueOf(row[0]));
            }
        }
        Collections.sort(values);
        return values;
    }
}
