/*
 * Requests exports as the web client does and follows them to the end through the export adapter.
 * Setup uses the shared UI table fixture and points that table's export handler at
 * TableExportTest.RowsExport. It also adds the EXPORT action if none exists, grants it to the
 * user's delegated roles, and adds a full-access view for the user. ExportHandler returns an
 * export id at once. The job runs in the background, so waitForEnd polls the adapter's history
 * until the status is COMPLETED or FAILED or 30 seconds pass. The tests then check the recorded
 * status, the counts and the written file.
 */
package com.calvodex.ads.fw.common.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.UITableFixture;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An export requested as the web client requests one: the registry's adapter records it, runs it
 * in the background and keeps its status and file.
 */
public class ExportJobTest {

    /** The EXPORT action (when none is there) and the user's full-access view the log part's start checker asks for. */
    private static final long ID = 990002L;

    @BeforeClass
    public static void createTable() throws Exception {
        UITableFixture.create();
        // A leftover view with this id from an earlier run is removed first, so the insert below
        // cannot clash.
        execute("DELETE FROM ELATechnicianViewConfig WHERE VIEW_ID = " + ID);
        execute("UPDATE ADSUITableDetails SET EXPORT_HANDLER_CLASS = '" + TableExportTest.RowsExport.class.getName() + "' WHERE NAME = '" + UITableFixture.UI_TABLE + "'");
        // The action gets ID only when no EXPORT action exists, so an existing one is kept and
        // reused.
        execute("INSERT INTO ADSActions (ACTION_ID, ACTION_NAME) SELECT " + ID + ", 'EXPORT' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'EXPORT')");
        // The action is granted to every role delegated to the fixture user.
        execute("INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT ROLE_ID, ACTION_ID FROM ADSTechnicianDelegatedRoles, ADSActions WHERE USER_ID = "
                + UITableFixture.USER_ID + " AND ACTION_NAME = 'EXPORT'");
        execute("INSERT INTO ELATechnicianViewConfig (VIEW_ID, USER_ID, VIEW_NAME, IS_SYSTEMGENERATED, IS_FULLACCESS) VALUES (" + ID + ", "
                + UITableFixture.USER_ID + ", 'All Devices', TRUE, TRUE)");
    }

    @AfterClass
    public static void dropTable() throws Exception {
        UITableFixture.drop();
        // Deleting by ID removes the action only if this class inserted it.
        execute("DELETE FROM ADSActions WHERE ACTION_ID = " + ID);
        execute("DELETE FROM ELATechnicianViewConfig WHERE VIEW_ID = " + ID);
    }

    @Test
    public void requestedExportCompletesWithItsRowsInTheFileItRecords() throws Exception {
        // The export runs in the background, so only its id comes back here.
        long exportId = ExportHandler.getInstance().export(UITableFixture.USER_ID, Locale.ENGLISH, request("REPORT"));
        ExportAdapter adapter = ObjectFactory.getInstance().getExportAdapter();
        JSONObject history = waitForEnd(adapter, exportId);
        assertEquals("COMPLETED", history.get("STATUS"));
        // Five entries are recorded although LIMIT is 2, so an export takes every row, not one
        // page.
        assertEquals(5L, ((Number) history.get("TOTAL_ENTRIES")).longValue());
        assertEquals(5L, adapter.getCompletedCount(exportId));
        File file = new File(adapter.getFileName(exportId, true));
        try {
            // The rows come out by ascending score, with CRLF line endings.
            assertEquals("Name,Score\r\nbeta,10\r\ndelta,20\r\nalpha,30\r\nalphabet,40\r\ngamma,50\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            // The file is removed even when the content check fails.
            file.delete();
        }
    }

    @Test
    public void unsupportedModuleIsRefusedAndModuleWithoutExportClassFails() throws Exception {
        try {
            // A module with no export support is refused at once with a status code instead of an
            // id.
            ExportHandler.getInstance().export(UITableFixture.USER_ID, Locale.ENGLISH, request("NO_SUCH_MODULE"));
            fail("an export of an unsupported module started");
        } catch (BaseStatusCode statusCode) {
            assertEquals(7426L, statusCode.getOrgStatusCode());
        }
        JSONObject request = request("SEARCH");
        // Without a table name, the request still gets an id and is recorded, but the job ends as
        // FAILED.
        request.remove(TableUniqueIdentifier.TABLE_NAME);
        long exportId = ExportHandler.getInstance().export(UITableFixture.USER_ID, Locale.ENGLISH, request);
        assertEquals("FAILED", waitForEnd(ObjectFactory.getInstance().getExportAdapter(), exportId).get("STATUS"));
    }

    private static JSONObject request(String module) {
        return new JSONObject().put(TableUniqueIdentifier.TABLE_NAME, UITableFixture.UI_TABLE).put("EXPORT_MODULE", module).put("EXPORT_NAME", "Rows")
                .put("EXPORT_TYPE", "CSV").put("LIMIT", 2).put("SORTBY", "SCORE").put("SORTBY_TABLE", UITableFixture.DATA_TABLE).put("SORTTYPE", "1");
    }

    /**
     * This returns the last history read even after the deadline, so a job still running fails the
     * caller's status check. opt gives null while STATUS is absent, which keeps the loop going.
     */
    private static JSONObject waitForEnd(ExportAdapter adapter, long exportId) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        JSONObject history = adapter.getHistory(exportId);
        while (!"COMPLETED".equals(history.opt("STATUS")) && !"FAILED".equals(history.opt("STATUS")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            history = adapter.getHistory(exportId);
        }
        return history;
    }

    /**
     * Statements run directly through RelationalAPI.
     */
    private static void execute(String sql) throws Exception {
        RelationalAPI.getInstance().execute(sql);
    }
}
