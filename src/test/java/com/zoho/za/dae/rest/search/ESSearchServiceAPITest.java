/*
 * Before the tests the shared test node is started, and three alert records one second apart go
 * into alert indices. A fourth record with the same NF_NAME goes into the log index of NOW. The
 * node is stopped after all tests. Both tests search only the alert index type over the last
 * minute, so three hits are expected and the log record must be left out.
 */
package com.zoho.za.dae.rest.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.TestNode;
import com.zoho.za.dae.rest.exceptions.ESInvalidCursorException;
import com.zoho.za.dae.rest.exceptions.ESNoHitsFoundException;
import com.zoho.za.dae.rest.exceptions.ESRequestIdNotFoundException;
import com.zoho.za.dae.rest.search.async.AsyncRequestStatus;
import com.zoho.za.dae.utils.DAEUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The searches of the REST API over alerts: a first page with its cursor, and background
 * searches read by page.
 */
public class ESSearchServiceAPITest {

    /**
     * Fixed once so the record times and the search windows agree.
     */
    private static final long NOW = System.currentTimeMillis();

    @BeforeClass
    public static void indexAlerts() throws Exception {
        TestNode.start();
        for (int i = 0; i < 3; i++) {
            // Times are NOW, NOW - 1000 and NOW - 2000, all inside the NOW - 60000 to NOW window
            // searched below.
            long time = NOW - i * 1000;
            String index = LogIndexer.getIndexName(DAEUtils.IndexType.ALERTINDEX, "alerts_", time);
            LogIndexer.indexRecord(index, new JSONObject().put("TIME", time).put("NF_NAME", "Logon failures").toString());
        }
        LogIndexer.indexRecord(LogIndexer.getIndexName(NOW), new JSONObject().put("TIME", NOW).put("NF_NAME", "Logon failures").toString());
        // Without this flush and refresh the searches could find fewer records than were indexed.
        TestNode.refresh();
    }

    @AfterClass
    public static void stopNode() {
        TestNode.stop();
    }

    @Test
    public void searchOfAKindReadsOnlyItsIndicesAndGivesACursor() throws Exception {
        Pair<String, SearchHits> first = ESSearchServiceAPI.executeRequest(QueryBuilders.termQuery("NF_NAME", "Logon failures"),
                NOW - 60000, NOW, DAEUtils.IndexType.ALERTINDEX);
        assertEquals(3, first.getRight().getTotalHits());
        // All three hits are expected on the first page, so reading on with its cursor gives an
        // empty page.
        assertEquals(0, ESSearchServiceAPI.executeScroll(first.getLeft()).getRight().getHits().length);
        try {
            ESSearchServiceAPI.executeScroll("");
            fail("an empty cursor is refused");
        } catch (ESInvalidCursorException expected) {
        }
    }

    @Test
    public void backgroundSearchKeepsItsPagesUntilDeleted() throws Exception {
        String id = ESSearchServiceAPI.submitAsyncRequest(QueryBuilders.matchAllQuery(), NOW - 60000, NOW, DAEUtils.IndexType.ALERTINDEX);
        // Polls every 100 ms for at most 30 seconds; on timeout the loop just ends and the
        // assertions below report the failure.
        long waitUntil = System.currentTimeMillis() + 30000;
        while (ESSearchServiceAPI.getAsyncRequestStatus(id).getState() != AsyncRequestStatus.State.COMPLETED && System.currentTimeMillis() < waitUntil) {
            Thread.sleep(100);
        }
        assertEquals(1, ESSearchServiceAPI.getAsyncRequestStatus(id).totalPages());
        assertEquals(3, ESSearchServiceAPI.getHitsForAsync(id, 1).getHits().length);
        try {
            // Pages are numbered from 1, so with all three hits on page 1, page 2 holds nothing
            // and throws.
            ESSearchServiceAPI.getHitsForAsync(id, 2);
            fail("there is one page");
        } catch (ESNoHitsFoundException expected) {
        }
        ESSearchServiceAPI.deleteAsyncRequest(id);
        // Deleting drops the id entirely: it is no longer valid and a status lookup throws.
        assertFalse(ESSearchServiceAPI.isValidAsyncRequestID(id));
        try {
            ESSearchServiceAPI.getAsyncRequestStatus(id);
            fail("the request was deleted");
        } catch (ESRequestIdNotFoundException expected) {
        }
    }
}
