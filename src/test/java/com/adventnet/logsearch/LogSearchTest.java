/*
 * Starts a test node and indexes three records timed within the last few seconds, for host IDs 5
 * and 6. It then reads them back through CombinedSearchHandler by query, by page and under an
 * access map, by id through getDocByUUID, and as unique-value counts of HOSTNAME through a facet.
 * indexRecord writes INDEX_NAME and ESID into the JSON object it is given, and the first test
 * reads those values. The refresh runs after all indexing and before any test searches.
 */
package com.adventnet.logsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.CombinedCriteria;
import com.adventnet.logsearch.search.CombinedResult;
import com.adventnet.logsearch.search.CombinedSearchHandler;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.TestNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records indexed the way the record pipeline indexes them, searched the way the log views and
 * reports search them.
 */
public class LogSearchTest {

    /**
     * Fixed once, so that the record times, the index-name check and every search range of NOW -
     * 60000 to NOW agree.
     */
    private static final long NOW = System.currentTimeMillis();

    private static JSONObject alice;

    @BeforeClass
    public static void indexRecords() throws Exception {
        TestNode.start();
        // The object is kept so that the first test can read the INDEX_NAME and ESID values that
        // indexRecord filled in.
        alice = record(NOW - 3000, 5, "web01", "user alice failed logon");
        LogIndexingAPI.getInstance().indexRecord(alice);
        LogIndexingAPI.getInstance().indexRecord(record(NOW - 2000, 6, "db01", "user bob logged on"));
        LogIndexingAPI.getInstance().indexRecord(record(NOW - 1000, 6, "db01", "user carol logged on"));
        TestNode.refresh();
    }

    @AfterClass
    public static void stopNode() {
        TestNode.stop();
    }

    private static JSONObject record(long time, long hostId, String host, String message) {
        return new JSONObject().put("TIME", time).put("HOSTID", hostId).put("HOSTNAME", host).put("HOSTTYPE", "windows").put("MSGFIELD", message);
    }

    /**
     * Every search covers the last minute up to NOW and returns list-of-map results. For a first
     * page, -1 and -1 are passed as the previous start and end. A later page passes the positions
     * the previous page held.
     */
    private static CombinedCriteria criteria(String query, int previousStart, int previousEnd, int pageLength, boolean forward) {
        return new CombinedCriteria(query, new String[0], "HOSTID", previousStart, previousEnd, new long[]{NOW - 60000, NOW},
                Collections.<String>emptyList(), LuceneConstants.ResultFormat.LIST_OF_MAP, pageLength, forward, true);
    }

    /**
     * Each entry of the result list is itself a list, and its first element is the record's map.
     */
    private static Map<?, ?> record(CombinedResult result, int position) {
        return (Map<?, ?>) result.getSearchResultList().get(position).get(0);
    }

    @Test
    public void indexedRecordIsFoundBySearchAndById() {
        // The index name is derived from the record's time, NOW - 3000.
        assertEquals(LogIndexer.getIndexName(NOW - 3000), alice.getString("INDEX_NAME"));
        // Both terms must match, and only the record of host 5 with that message does.
        CombinedResult result = new CombinedSearchHandler().getSearchResults(criteria("MSGFIELD:alice AND HOSTID:5", -1, -1, 10, true));
        assertEquals(1, result.getTotalCount());
        assertEquals("web01", record(result, 0).get("HOSTNAME"));
        assertEquals(alice.getString("ESID"), record(result, 0).get("ESID"));

        SearchHit hit = LogSearchAPI.getDocByUUID(alice.getString("ESID"), new String[]{alice.getString("INDEX_NAME")});
        assertNotNull(hit);
        assertEquals("user alice failed logon", hit.getSourceAsMap().get("MSGFIELD"));
        // An id that matches no document gives null rather than an exception.
        assertNull(LogSearchAPI.getDocByUUID("no-such-record", new String[]{alice.getString("INDEX_NAME")}));
    }

    @Test
    public void pagesRunFromNewestAndTheLastPageHoldsTheOldest() {
        CombinedSearchHandler handler = new CombinedSearchHandler();
        // With a page length of 2 over 3 hits, the newest record, at NOW - 1000, comes first.
        CombinedResult first = handler.getSearchResults(criteria("MSGFIELD:user", -1, -1, 2, true));
        assertEquals(3, first.getTotalCount());
        assertEquals("user carol logged on", record(first, 0).get("MSGFIELD"));
        // Passing positions 0 and 1 of the first page asks for the page after it, which holds only
        // the oldest record, at NOW - 3000.
        CombinedResult second = handler.getSearchResults(criteria("MSGFIELD:user", 0, 1, 2, true));
        assertEquals(1, second.getSearchResultList().size());
        assertEquals("user alice failed logon", record(second, 0).get("MSGFIELD"));

        CombinedCriteria last = criteria("MSGFIELD:user", -1, -1, 2, true);
        // Searching on ascending doc id gives the last page: the two oldest records, returned
        // newer first (NOW - 2000, then NOW - 3000).
        last.searchOnDocIdASC(true);
        CombinedResult lastPage = handler.getSearchResults(last);
        assertEquals("user bob logged on", record(lastPage, 0).get("MSGFIELD"));
        assertEquals("user alice failed logon", record(lastPage, 1).get("MSGFIELD"));
    }

    @Test
    public void accessMapLimitsSearchesAndValueCounts() {
        Map<String, Collection<?>> access = new HashMap<>();
        // Only HOSTID 6 is allowed, and both db01 records carry it, so the total is 2 out of 3.
        access.put("HOSTID", Collections.singletonList(6L));
        CombinedCriteria onlyDb = criteria("MSGFIELD:user", -1, -1, 10, true);
        onlyDb.setAccessMap(access);
        assertEquals(2, new CombinedSearchHandler().getSearchResults(onlyDb).getTotalCount());

        // Without an access map, the facet counts all 3 hits: db01 twice and web01 once.
        MEFacetResult all = LogSearchAPI.getUniqueValueFacetResult("MSGFIELD:user", NOW - 60000, NOW, null, null, "HOSTNAME", null, 5);
        List<List> top = all.getResultsListForExport(MEFacetResult.FacetResultOrder.TOP, 1, false, true);
        assertEquals(3, all.getSearchTotal());
        assertEquals("db01", top.get(0).get(0));
        assertEquals(2L, top.get(0).get(1));
        // LEAST order puts the rarest value first, so web01, with a count of 1, leads.
        List<List> least = all.getResultsListForExport(MEFacetResult.FacetResultOrder.LEAST, 5, false, true);
        assertEquals("web01", least.get(0).get(0));

        // With the same access map, only db01 remains among the HOSTNAME values.
        MEFacetResult allowed = LogSearchAPI.getUniqueValueFacetResult("MSGFIELD:user", NOW - 60000, NOW, null, access, "HOSTNAME", null, 5);
        assertEquals(1, allowed.getResultsListForExport(MEFacetResult.FacetResultOrder.TOP, 5, false, true).size());
    }
}
