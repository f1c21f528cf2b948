/*
 * Runs DBSyncLogHandler's file-backed event log through one ordered sequence. The sequence starts
 * a log in a temporary directory, adds events, reads after an id, resets, adds again and reopens
 * the same directory. The handler's state is static, set by initializeFilePath and shared by every
 * later call. The asserts require that event sequence numbers keep rising across a reset and
 * across re-initialisation from the files.
 */
package com.calvodex.ads.fw.dbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The DB sync event log that subscribers read the published row changes from. */
public class DBSyncLogHandlerTest {

    /**
     * One row with a module name and operation 1, wrapped with product id 1.
     */
    private static JSONObject event(String module) {
        JSONObject row = new JSONObject().put("MODULE_NAME", module).put("OPERATION", 1);
        return new JSONObject().put("PRODUCT_ID", 1L).put("ROWS", new JSONArray().put(row));
    }

    @Test
    public void subscribersReadEventsAfterTheirLastIdAcrossFilesAndIdsAreNeverReused() throws Exception {
        File directory = Files.createTempDirectory("dbsync").toFile();
        // The assertion message below takes the last argument as the file size limit at which
        // every event starts a new file.
        DBSyncLogHandler.initializeFilePath(directory, "events_", 1L);
        DBSyncLogHandler.addEvent(event("A"));
        DBSyncLogHandler.addEvent(event("B"));
        DBSyncLogHandler.addEvent(event("C"));
        // An event with an empty ROWS array; the count of 3 read back shows it is not stored.
        DBSyncLogHandler.addEvent(new JSONObject().put("ROWS", new JSONArray()));

        // "0" reads from the start, taking at most 10 events.
        JSONArray all = DBSyncLogHandler.getEventsAfter("0", 10);
        assertEquals(3, all.length());
        String first = all.getJSONObject(0).getString("EVENT_ID");
        assertTrue("each event rolls to a new file at this size", DBSyncLogHandler.indexOf(all.getJSONObject(2).getString("EVENT_ID")) > DBSyncLogHandler.indexOf(first));

        // Reading after the first id with a limit of 1 returns just "B", so events come back in
        // the order they were added.
        JSONArray later = DBSyncLogHandler.getEventsAfter(first, 1);
        assertEquals(1, later.length());
        assertEquals("B", later.getJSONObject(0).getJSONArray("ROWS").getJSONObject(0).getString("MODULE_NAME"));

        // The sequence number of "C", the last stored event, taken before the reset.
        long lastSequence = DBSyncLogHandler.sequenceOf(all.getJSONObject(2).getString("EVENT_ID"));
        // After a reset nothing can be read, yet the next event gets lastSequence + 1 instead of
        // starting again.
        DBSyncLogHandler.resetLog();
        assertEquals(0, DBSyncLogHandler.getEventsAfter("0", 10).length());
        DBSyncLogHandler.addEvent(event("D"));
        JSONArray afterReset = DBSyncLogHandler.getEventsAfter("0", 10);
        assertEquals(lastSequence + 1, DBSyncLogHandler.sequenceOf(afterReset.getJSONObject(0).getString("EVENT_ID")));

        // Re-initialising on the same directory recovers the sequence from the files, so "E" is
        // numbered lastSequence + 2.
        DBSyncLogHandler.initializeFilePath(directory, "events_", 1L);
        DBSyncLogHandler.addEvent(event("E"));
        assertEquals("a restart continues the sequence from the files", lastSequence + 2,
                DBSyncLogHandler.sequenceOf(DBSyncLogHandler.getEventsAfter(afterReset.getJSONObject(0).getString("EVENT_ID"), 10).getJSONObject(0).getString("EVENT_ID")));
    }
}
