/*
 * Checks the search query the framework builds from a correlation success's timeline. start
 * defaults server.home, touches the persistence layer and starts an embedded search node, which
 * stop shuts down. indexSuccess writes one CorrRuleSuccessHistory document into the corr_ index
 * for the given time, holding the events as a JSON string. The test indexes two events and expects
 * the query to OR the host names and list the shared user once.
 */
package com.calvodex.ela.server.correlation.common.data;

import static org.junit.Assert.assertTrue;

import com.adventnet.la.util.PersistenceDBUtil;
import com.calvodex.itsf.common.correlation.data.CorrelationCustomDataHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.TestNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The timeline of a correlation success, read by the log server's data loader from the corr_
 * index of the day, as the framework's search-query builder uses it.
 */
public class CorrelationDataLoaderImplTest {

    @BeforeClass
    public static void start() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // The result is discarded; only the side effects of this read matter before the node
        // starts.
        PersistenceDBUtil.getPersistence().get("CorrConfiguredActions", (com.adventnet.ds.query.Criteria) null);
        TestNode.start();
    }

    @AfterClass
    public static void stop() {
        TestNode.stop();
    }

    private static void indexSuccess(String historyID, long time, JSONArray events) {
        // The corr_ index name reuses the suffix of the logs_ index name that LogIndexer gives for
        // the same time.
        String index = "corr_" + LogIndexer.getIndexName(time).substring("logs_".length());
        Map<String, Object> doc = new HashMap<>();
        doc.put("HISTORY_ID", historyID);
        doc.put("DOC_TYPE", "CorrRuleSuccessHistory");
        doc.put("CORRELATION_SUCCESS_RULES", events.toString());
        Node.getClient().prepareIndex(index, "doc").setSource(doc).get();
        // Refreshing makes the document searchable at once, so the loader can find it immediately.
        TestNode.refresh();
    }

    private static JSONObject event(long time, String host, String user) {
        // Every event carries the same ACTION_ID, 7; only TIME, HOSTNAME and USERNAME vary.
        return new JSONObject().put("TIME", time).put("ACTION_ID", 7L).put("HOSTNAME", host).put("USERNAME", user);
    }

    @Test
    public void searchQueryJoinsTheValuesOfTheTimeline() throws Exception {
        long now = System.currentTimeMillis();
        indexSuccess("9101", now, new JSONArray().put(event(now - 2000, "srv1", "bob")).put(event(now - 1000, "srv2", "bob")));

        // HISTORY_ID matches the indexed document, so the data loader reads its timeline.
        JSONObject request = new JSONObject().put("RULE_ID", -9101L).put("HISTORY_ID", "9101");
        // The window spans one hour either side of now and contains both event times.
        String query = CorrelationCustomDataHandler.getSearchQueryBasedOnRules(request, TimeZone.getDefault(), Locale.ENGLISH, now - 3600000L, now + 3600000L, 0L);

        // Both events have user bob, so the value appears once in the user clause.
        String users = "(USERNAME= \"bob\" ) ";
        // Either order of the two host names is accepted.
        String[] expected = {"(HOSTNAME= \"srv1\" OR HOSTNAME= \"srv2\" ) AND " + users, "(HOSTNAME= \"srv2\" OR HOSTNAME= \"srv1\" ) AND " + users};
        assertTrue(query, Arrays.asList(expected).contains(query));
    }
}
