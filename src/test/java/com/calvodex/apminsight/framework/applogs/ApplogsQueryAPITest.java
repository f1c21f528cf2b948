/*
 * Checks that a trace query for an application is built from the ids of its instances, and that
 * the traces returned for one transaction are merged into one row. setUp clears the application
 * and inserts its two instances. The test seeds the canned traces in host.applogQueryResult and
 * reads the query text that was issued from host.appLogQueries.
 */
package com.calvodex.apminsight.framework.applogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.apminsight.APMTestHost;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class ApplogsQueryAPITest {

    private static final long APP = 9401L;

    private APMTestHost host;

    @Before
    public void setUp() throws Exception {
        host = APMTestHost.install();
        APMTestHost.removeApplication(APP);
        // The instances go in as 9403 and then 9402, but the expected query lists them as
        // 9402,9403, so the resource check sorts the ids rather than keeping insertion order.
        RelationalAPI.getInstance().execute("INSERT INTO APM_INSTANCES (INSTANCEID, APPLICATIONID) VALUES (9403, " + APP + "), (9402, " + APP + ")");
    }

    @After
    public void tearDown() throws Exception {
        APMTestHost.removeApplication(APP);
    }

    @Test
    public void anApplicationsTracesAreQueriedByItsInstancesAndMergedPerTransaction() {
        host.applogQueryResult.add(trace(7L, 120.0, null));
        host.applogQueryResult.add(trace(7L, 80.0, 1L));
        RequestInfo request = new RequestInfo(ResourceType.APPLICATION, APP, null, new Long[] {0L, 1L});

        // The query is the resource check followed by a sort on the column named in the last
        // argument, descending in this call.
        List<Object[]> transactions = ApplogsQueryAPI.executeTxnQuery(ApplogsQueryAPI.constructResourceIdCheck(request), request.getTimePair(), true, 50, "responsetime");

        assertEquals("instanceid in (9402,9403) sort responsetime DESC ", host.appLogQueries.get(0));
        assertEquals(1, transactions.size());
        // Worked merge for transaction 7: 2 traces, 1 error trace (only the second trace carries
        // iserrortrace), a total of 120 + 80 = 200.0, a minimum of 80.0 and a maximum of 120.0.
        assertArrayEquals(new Object[] {7L, 2L, 1L, 0L, 200.0, 80.0, 120.0, 0d}, transactions.get(0));
    }

    /**
     * The iserrortrace key is put only when errorTrace is non-null, so the first trace has no key
     * at all rather than a zero, and the merge must count that trace as not an error.
     */
    private static JSONObject trace(long transactionId, double responseTime, Long errorTrace) {
        JSONObject trace = new JSONObject();
        trace.put("transactionid", transactionId);
        trace.put("responsetime", responseTime);
        if (errorTrace != null) {
            trace.put("iserrortrace", errorTrace);
        }
        return trace;
    }
}
