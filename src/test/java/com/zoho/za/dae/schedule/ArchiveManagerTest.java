/*
 * Starts the shared test node once for the class. Each test writes single records into the log
 * index of a chosen day, archives or ages them, and checks which indices stay live, archived or
 * gone. Ranges passed to unArchiveIndices are in seconds, hence the divisions of millisecond times
 * by 1000.
 */
package com.zoho.za.dae.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.TestNode;

import java.util.concurrent.TimeUnit;

import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Archiving an index to its zip, restoring it for a search of its period, and the retention of
 * old indices.
 */
public class ArchiveManagerTest {

    private static final long NOW = System.currentTimeMillis();

    @BeforeClass
    public static void startNode() throws Exception {
        TestNode.start();
    }

    @AfterClass
    public static void stopNode() {
        TestNode.stop();
    }

    /**
     * Refreshes after each record so counts and index lists see it at once; returns the index name
     * derived from the record's time.
     */
    private static String index(long time, String message) {
        String index = LogIndexer.getIndexName(time);
        LogIndexer.indexRecord(index, new JSONObject().put("TIME", time).put("MSGFIELD", message).toString());
        TestNode.refresh();
        return index;
    }

    private static long count(String index, String word) {
        // Size 0 fetches no documents, only the total hit count.
        return Node.getClient().prepareSearch(index).setQuery(QueryBuilders.matchQuery("MSGFIELD", word)).setSize(0).get().getHits().getTotalHits();
    }

    @Test
    public void archivedIndexIsRestoredOnlyForARangeItMeets() throws Exception {
        long time = NOW - TimeUnit.DAYS.toMillis(10);
        String index = index(time, "archived logon record");

        ArchiveManager.archiveIndex(Node.getClient(), index);
        assertFalse(LogIndexer.getLogIndicesSet().contains(index));
        assertTrue(ArchiveManager.getArchivedIndicesSet("logs_").contains(index));

        // The last two days miss the ten-day-old index, so nothing is restored and it stays out of
        // the live set.
        assertEquals(0, ArchiveManager.unArchiveIndices(Node.getClient(), (NOW - TimeUnit.DAYS.toMillis(2)) / 1000, NOW / 1000, true, "logs_"));
        assertFalse(LogIndexer.getLogIndicesSet().contains(index));

        // A minute from the record's own time covers it, so exactly one index comes back with its
        // record searchable.
        assertEquals(1, ArchiveManager.unArchiveIndices(Node.getClient(), time / 1000, time / 1000 + 60, true, "logs_"));
        assertTrue(LogIndexer.getLogIndicesSet().contains(index));
        assertEquals(1, count(index, "logon"));
        assertFalse(PreArchiveHandler.isUnarchiveRunning());
    }

    @Test
    public void retentionDeletesWhollyOlderIndicesAndTheirArchives() throws Exception {
        String old = index(NOW - TimeUnit.DAYS.toMillis(40), "old record");
        String older = index(NOW - TimeUnit.DAYS.toMillis(45), "older record");
        ArchiveManager.archiveIndex(Node.getClient(), older);
        String recent = index(NOW - TimeUnit.DAYS.toMillis(1), "recent record");

        // With 30 days kept, the live index aged 40 days and the archived one aged 45 days are
        // expected to go, while the one-day-old index stays.
        ArchiveManager.deleteOldIndices(30, "logs_");

        assertFalse(LogIndexer.getLogIndicesSet().contains(old));
        assertFalse(ArchiveManager.getArchivedIndicesSet("logs_").contains(older));
        assertTrue(LogIndexer.getLogIndicesSet().contains(recent));
    }
}
