package com.calvodex.ela.webclient.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ela.webclient.ember.servlet.common.WebClientSession;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The external REST API with the server's handshake key, custom reports, reports pinned to the dashboard
 * and device-list export schedules from the web client.
 */
public class SearchReportScreensTest {

    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void setUp() throws Exception {
        WebClientSession.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        WebClientSession.stop();
    }

    @Test
    public void restApiAnswersOnlyWithTheHandshakeKey() throws Exception {
        String[] refused = WebClientSession.call("/RestAPI/RootHandler", Collections.<String, String>emptyMap());
        assertEquals("403", refused[0]);
        assertTrue(refused[1], refused[1].contains("00000003"));

        String[] root = WebClientSession.call("/RestAPI/RootHandler", Collections.singletonMap("HANDSHAKE_KEY", RestAPIKey.getKey()));
        assertEquals(root[1], "200", root[0]);
        assertEquals("SEARCH API", new JSONObject(root[1]).getString("NAME"));

        String[] logTypes = WebClientSession.call("/RestAPI/RestLogTypesHandler", Collections.singletonMap("HANDSHAKE_KEY", RestAPIKey.getKey()));
        JSONArray types = new JSONObject(logTypes[1]).getJSONArray("log_types");
        assertTrue(types.toString(), types.length() >= 2);
    }

    @Test
    public void customReportIsAddedAndAReportOfNoIdRefused() throws Exception {
        String name = "SSH activity " + SUFFIX;
        String[] added = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTNAME", name).put("REPORTTYPE", "normal")
                        .put("REPORTGROUP", "Security")).toString());
        long reportId = new JSONObject(added[1]).getJSONObject("response").getLong("REPORT_ID");
        assertEquals(1, DataAccess.get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL))
                .size("FwReports"));

        String[] noName = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTTYPE", "normal")).toString());
        assertEquals(7427, new JSONObject(noName[1]).getInt("STATUS_CODE"));

        String[] unknown = WebClientSession.post("/RestAPI/WC/ReportsAPI?mTCall=getReportData", "request",
                new JSONObject().put("REPORT_ID", -1).put("VIEW_ID", 1).toString());
        assertEquals(7427, new JSONObject(unknown[1]).getInt("STATUS_CODE"));
    }

    @Test
    public void deviceListExportIsScheduled() throws Exception {
        String name = "Daily device list " + SUFFIX;
        JSONObject schedule = new JSONObject().put("SCHEDULE_DISPLAY_NAME", name).put("FREQUENCY", 2).put("FORMAT", 0)
                .put("EMAIL_ADDRESS", "ops@example.test").put("TIME", new JSONObject().put("TYPE", 1).put("HOURS", 6).put("MINUTES", 30))
                .put("ADDITIONAL_PARAMS_STR", new JSONObject());
        String[] added = WebClientSession.post("/emberAPI/DeviceExportScheduleServlet", "request", new JSONObject().put("OPERATION", "ADD_SCHEDULE")
                .put("data", new JSONObject().put("SCHEDULE_REQUEST_PARAMS", schedule).put("SCHEDULE_REPORT_PARAMS",
                        new JSONObject().put("SELECTED_HOSTS", new JSONArray()).put("SELECTED_HOSTGROUPS", new JSONArray()))).toString());
        assertEquals(added[1], 0, new JSONObject(added[1]).getInt("STATUS_CODE"));
        assertEquals(1, DataAccess.get("ELATableExportSchedules", new Criteria(Column.getColumn("ELATableExportSchedules",
                "SCHEDULE_DISPLAY_NAME"), name, QueryConstants.EQUAL)).size("ELATableExportSchedules"));

        String[] noId = WebClientSession.post("/emberAPI/DeviceExportScheduleServlet", "request", "{\"OPERATION\":\"GET_SCHEDULE_DETAILS\"}");
        assertEquals(7427, new JSONObject(noId[1]).getInt("STATUS_CODE"));
    }

    @Test
    public void reportPinnedToTheDashboardIsShownWithItsData() throws Exception {
        String widget = "Pinned " + SUFFIX;
        String[] added = WebClientSession.post("/RestAPI/WC/CustomReportsServletAPI?mTCall=addCustomReport", "request", new JSONObject()
                .put("OPERATION", "ADD_REPORT").put("CUSTOM_REPORT_DETAILS", new JSONObject().put("REPORTNAME", widget).put("REPORTTYPE", "normal")
                        .put("REPORTGROUP", "Security")).toString());
        long reportId = new JSONObject(added[1]).getJSONObject("response").getLong("REPORT_ID");
        Object viewId = DataAccess.get("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId,
                QueryConstants.EQUAL)).getFirstValue("FwReportsViews", "VIEW_ID");
        long tabId = (Long) DataAccess.get("ADSLayoutTabs", (Criteria) null).getFirstValue("ADSLayoutTabs", "TAB_ID");
        JSONObject pin = new JSONObject().put("OPERATION", "PIN_TO_DASHBOARD").put("WIDGET_NAME", widget)
                .put("SELECTED_VIEW", new JSONObject().put("VIEW_TYPE", "SUMMARY").put("VIEW_ID", viewId).put("REPORTID", reportId));
        String[] noTab = WebClientSession.post("/RestAPI/WC/DashboardActionServlet?mTCall=addDashboardWidget", "request", pin.toString());
        assertEquals(7427, new JSONObject(noTab[1]).getInt("STATUS_CODE"));
        String[] pinned = WebClientSession.post("/RestAPI/WC/DashboardActionServlet?mTCall=addDashboardWidget", "request", pin.put("TAB_ID", tabId).toString());
        assertEquals(pinned[1], 0, new JSONObject(pinned[1]).getInt("STATUS_CODE"));

        String[] containers = WebClientSession.post("/RestAPI/GetDashboard?mTCall=loadContainers&userName=admin&isProductUser=true",
                "params", "{\"isEmber\":true}");
        assertTrue(containers[1], containers[1].contains(widget));
        Object componentId = DataAccess.get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"),
                widget, QueryConstants.EQUAL)).getFirstValue("ADSModuleVsComponent", "COMPONENT_ID");
        String[] data = WebClientSession.post("/RestAPI/GetDashboard?mTCall=loadComponent&userName=admin&isProductUser=true&PRODUCT_NAME=Server",
                "params", new JSONObject().put("isEmber", true).put("isFwDashboardRequest", true).put("MAPPING_KEY", componentId.toString())
                        .put("containerDataModel", new JSONObject().put("CONTAINER_ID", 0)).put("duration", "4").toString());
        assertTrue(data[1], new JSONObject(data[1]).getJSONObject("RAW_DATA").has("COLUMNS"));
    }
}
