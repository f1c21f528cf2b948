/*
 * Each test inserts two devices into ManagedObject and OpManagerObject, joined by NAME, and asks
 * for a report of DISPLAYNAME from table 1 and CATEGORY from table 3, filtered to names containing
 * "Core". Without an export helper the report comes back as a map of rows. With one it is written
 * as XLS and read back with POI. The inventory table is created, and later dropped, only when it
 * did not exist.
 */
package com.calvodex.opmanager.server.advancedreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf, with a device
 * inventory table of the network monitoring part made for the test.
 */
public class AdvancedReportsUtilTest {

    /**
     * Table id to column list. HEADERS gives the output column order, and CORE_DEVICES holds one
     * "contains Core" filter on table 1.
     */
    private static final String COLUMNS = "{\"1\": [\"DISPLAYNAME\"], \"3\": [\"CATEGORY\"]}";
    private static final String CORE_DEVICES = "{\"filterCount\": 1, \"filters\": {\"1\": [{\"filterId\": \"1\", \"columnName\": \"DISPLAYNAME\", \"operator\": \"contains\", \"value\": \"Core\"}]}}";
    private static final String HEADERS = "[{\"tableId\": \"1\", \"value\": \"DISPLAYNAME\"}, {\"tableId\": \"3\", \"value\": \"CATEGORY\"}]";

    /**
     * True only when setUp created OpManagerObject, so tearDown drops it. Otherwise tearDown
     * deletes only the test rows.
     */
    private boolean createdInventory;

    @Before
    public void setUp() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI api = RelationalAPI.getInstance();
        // to_regclass returns NULL when no relation has the name. PostgreSQL folds the unquoted
        // OpManagerObject to lower case, so the lower-case name matches it.
        try (Connection con = api.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT to_regclass('opmanagerobject')")) {
            rs.next();
            createdInventory = rs.getObject(1) == null;
        }
        if (createdInventory) {
            api.execute("CREATE TABLE OpManagerObject (NAME VARCHAR(255), CATEGORY VARCHAR(100))");
        }
        // Only "Core Switch" contains "Core", so the filter should leave one row.
        api.execute("INSERT INTO ManagedObject (NAME, DISPLAYNAME, MOID) VALUES ('core-sw.opm-test', 'Core Switch', 99001), ('edge.opm-test', 'Edge Router', 99002)");
        api.execute("INSERT INTO OpManagerObject (NAME, CATEGORY) VALUES ('core-sw.opm-test', 'Switch'), ('edge.opm-test', 'Router')");
    }

    @After
    public void tearDown() throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        api.execute("DELETE FROM ManagedObject WHERE NAME LIKE '%.opm-test'");
        api.execute(createdInventory ? "DROP TABLE OpManagerObject" : "DELETE FROM OpManagerObject WHERE NAME LIKE '%.opm-test'");
    }

    @Test
    public void aDeviceReportJoinsThePickedComponentsAndAppliesTheFilter() throws Exception {
        // With a null helper the rows are under "result", keyed by moName and the header label
        // keys.
        Map report = new AdvancedReportsUtil().generateReport("1", COLUMNS, CORE_DEVICES, null, null, HEADERS, null);

        List<Map> rows = (List<Map>) report.get("result");
        assertEquals(1, rows.size());
        assertEquals("core-sw.opm-test", rows.get(0).get("moName"));
        assertEquals("Core Switch", rows.get(0).get("webclient.devices.details.displayname"));
        assertEquals("Switch", rows.get(0).get("webclient.devices.details.category"));
    }

    @Test
    public void anXlsExportIsWrittenRowByRowWithHeadersAndDisclaimer() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AdvancedReportExportHelper helper = new AdvancedReportExportHelper(new ReportLazyLoading("XLS", false), out);

        // With a helper the rows go to the stream and generateReport returns null.
        assertNull(new AdvancedReportsUtil().generateReport("1", COLUMNS, CORE_DEVICES, null, null, HEADERS, helper));

        // The header labels are expected on row 0, the one matching device on row 1, and the
        // disclaimer key on row 3.
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertEquals("webclient.devices.details.displayname", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Core Switch", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("Switch", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("opm.advreports.disclaimer", sheet.getRow(3).getCell(0).getStringCellValue());
    }
}
