/*
 * Builds persistence queries for dashboard widgets, pins reports and system-diagnostics views onto
 * layout tabs as containers, and reshapes request and report JSON for the dashboard UI. The widget
 * path goes from getBodyWidgetsSelectQuery, whose result populateWidgetDetails flattens into the
 * request JSON, to getParamValue, which fills each request-target parameter from a request,
 * session or JSON source and an optional reflective transform. The write paths
 * (pinReportToDashboard, pinSystemDiagnosticsToDashboard, addWidget, editWidget) call
 * isLayoutAuthorized first, so a request naming another user's layout or tab fails before anything
 * is built. The pin methods collect every linked row in one DataObject and store it with a single
 * add at the end. The remaining static helpers rewrite time ranges and per-widget display options
 * in place on the JSON they receive.
 */
package com.calvodex.ela.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.google.common.collect.Lists;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.reports.util.ComparisonRange;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetMenus;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTarget;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTypes;
import com.calvodex.ela.server.settings.systemdiagnostics.SystemDiagnosticsTabs;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.me.tools.zcutil.METrack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardUtils {
    /**
     * Logger shared by the static methods; only setInRequest, processRawDataFromReportData and
     * checkLayoutOwnership write to it, while the others print stack traces.
     */
    private static final Logger LOGGER = Logger.getLogger(DashboardUtils.class.getName());

    /**
     * Joins header widget details to their graphs, dynamic icons and data on HEADER_WIDGET_ID and
     * selects every column of all four tables. It sets no criteria, so callers must add their own
     * filter or receive every header widget.
     */
    static SelectQuery getHeaderWidgetsSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DashboardHeaderWidgetDetails"));
        selectQuery.addJoin(new Join("DashboardHeaderWidgetDetails", "DashboardHeaderWidgetGraphs", new String[]{"HEADER_WIDGET_ID"}, new String[]{"HEADER_WIDGET_ID"}, 1));
        selectQuery.addJoin(new Join("DashboardHeaderWidgetDetails", "DashboardHeaderWidgetDynamicIcons", new String[]{"HEADER_WIDGET_ID"}, new String[]{"HEADER_WIDGET_ID"}, 1));
        selectQuery.addJoin(new Join("DashboardHeaderWidgetDetails", "DashboardHeaderWidgetData", new String[]{"HEADER_WIDGET_ID"}, new String[]{"HEADER_WIDGET_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetGraphs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetDynamicIcons", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardHeaderWidgetData", "*"));
        return selectQuery;
    }

    /**
     * Chains body widget to graph (GRAPH_ID), graph to query (QUERY_ID to ID), and query to both
     * its DB and ES report query tables, so one fetch holds everything populateWidgetDetails
     * reads. No criteria is set here.
     */
    static SelectQuery getBodyWidgetsSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DashboardBodyWidgets"));
        selectQuery.addJoin(new Join("DashboardBodyWidgets", "DashboardBodyWidgetGraphs", new String[]{"GRAPH_ID"}, new String[]{"GRAPH_ID"}, 1));
        selectQuery.addJoin(new Join("DashboardBodyWidgetGraphs", "DashBoardQueries", new String[]{"QUERY_ID"}, new String[]{"ID"}, 1));
        selectQuery.addJoin(new Join("DashBoardQueries", "DashboardDBQueries", new String[]{"ID"}, new String[]{"QUERY_ID"}, 1));
        selectQuery.addJoin(new Join("DashBoardQueries", "DashBoardESQueriesFwReports", new String[]{"ID"}, new String[]{"QUERY_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("DashboardBodyWidgets", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardBodyWidgetGraphs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashBoardQueries", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashBoardESQueriesFwReports", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardDBQueries", "*"));
        return selectQuery;
    }

    /**
     * Gives query details with ES and DB Query details joined together
     *
     * @param queryId - Query Id
     * @return query details
     */
    public static SelectQuery getQueryDetailsSelectQuery(Long queryId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DashBoardQueries"));
        // Both detail tables hang off DashBoardQueries.ID, so one fetch returns the query together
        // with whichever DB or ES definition it has.
        selectQuery.addJoin(new Join("DashBoardQueries", "DashboardDBQueries", new String[]{"ID"}, new String[]{"QUERY_ID"}, 1));
        selectQuery.addJoin(new Join("DashBoardQueries", "DashBoardESQueriesFwReports", new String[]{"ID"}, new String[]{"QUERY_ID"}, 1));

        selectQuery.addSelectColumn(Column.getColumn("DashBoardQueries", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashBoardESQueriesFwReports", "*"));
        selectQuery.addSelectColumn(Column.getColumn("DashboardDBQueries", "*"));
        // Restricts the result to the DashBoardQueries row whose ID is compared with queryId.
        selectQuery.setCriteria(new Criteria(Column.getColumn("DashBoardQueries", "ID"), queryId, 0));
        return selectQuery;
    }

    /**
     * Converts date to millis since epoch and stores into the request json data with key as "startDate" & "endDate"
     *
     * @param jsonObject - Request Json objects
     */
    private static void convertDateToMillis(JSONObject jsonObject) throws JSONException {
        // Both keys must exist because JSONObject.get throws JSONException when a key is missing.
        // Values that are already numbers are left as they are.
        Object startDate = jsonObject.get("startDate");
        Object endDate = jsonObject.get("endDate");
        if (startDate instanceof String && endDate instanceof String) {
            // TIME_ZONE has to hold a java.util.TimeZone object, not a zone name, or this cast
            // fails. The display format is read in that zone, so the same text gives different
            // millis for different users.
            TimeZone timeZone = (TimeZone) jsonObject.get("TIME_ZONE");
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
            dateFormat.setTimeZone(timeZone);
            try {
                // Both dates are parsed before either is written back, so if either one fails to
                // parse, both keys keep their original strings.
                Long startTime = dateFormat.parse((String) startDate).getTime();
                Long endTime = dateFormat.parse((String) endDate).getTime();
                jsonObject.put("startDate", startTime);
                jsonObject.put("endDate", endTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the dashboard widget properties such as query details & param details to the Json object
     * @param jsonObject - Request json object from UI side (widget id will be available)
     * @param dataObject - query details & widget details which needs to be appended in the widget json
     * @throws Exception
     */
    public static void populateWidgetDetails(JSONObject jsonObject, DataObject dataObject) throws Exception {
        // The DataObject is expected to come from getBodyWidgetsSelectQuery, with one widget row
        // whose graph and query rows are reached through the chained joins.
        Row dashboardWidgetsRow = dataObject.getRow("DashboardBodyWidgets");
        Row dashboardWidgetGraphRow = dataObject.getRow("DashboardBodyWidgetGraphs", dashboardWidgetsRow);
        // Every widget column is copied into the request JSON under its column name. The graph
        // columns are copied next, so a name present in both tables, such as GRAPH_ID, ends up
        // with the graph row's value.
        for (Object column : dashboardWidgetsRow.getColumns()) {
            jsonObject.put((String) column, dashboardWidgetsRow.get((String) column));
        }
        for (Object column : dashboardWidgetGraphRow.getColumns()) {
            jsonObject.put((String) column, dashboardWidgetGraphRow.get((String) column));
        }
        Row queryRow = dataObject.getRow("DashBoardQueries", dashboardWidgetGraphRow);
        int sqlType = (Integer) queryRow.get("SQL_TYPE");
        jsonObject.put("SQL_TYPE", sqlType);
        // Query Params
        DataObject widgetRequestParamsDO = DashboardUtils.getDashboardWidgetParamDetails(jsonObject.optLong("COMP_ID"), DashboardWidgetParamTarget.REQUEST);
        Iterator<?> widgetRequestParamsRows = widgetRequestParamsDO.getRows("DashboardWidgetVsParams");
        while (widgetRequestParamsRows.hasNext()) {
            Row widgetParamsRow = (Row) widgetRequestParamsRows.next();
            String paramName = (String) widgetParamsRow.get("PARAM_NAME");
            DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
            // No HttpServletRequest is passed, so each parameter resolves from its stored value or
            // from the JSON itself. A parameter may read keys that earlier loop iterations or the
            // column copy have just written.
            jsonObject.put(paramName, getParamValue(type, widgetParamsRow, null, jsonObject));
        }
    }

    /**
     * Append time filters to the query based on the startTime & endTime
     * @param jsonObject request param form UI
     * @throws JSONException
     */
    public static void appendDateForESQuery(JSONObject jsonObject) throws JSONException {
        // Turns the display-format start and end dates into millis first, so the ES keys copied
        // below are numbers whenever parsing succeeded.
        DashboardUtils.convertDateToMillis(jsonObject);
        // If either ES key is missing, both are overwritten together. A caller that already
        // supplied both keeps its own range.
        if (!jsonObject.has("fromTimeForESQuery") || !jsonObject.has("toTimeForESQuery")) {
            jsonObject.put("fromTimeForESQuery", jsonObject.get("startDate"));
            jsonObject.put("toTimeForESQuery", jsonObject.get("endDate"));
        }
    }

    /**
     * Get tab details with selected layout id from LHS
     *
     * @param userId - logged in user id
     * @return tab details in JSON Array
     */
    public static JSONArray getDashBoardTabDetails(Long userId) throws DataAccessException, JSONException {
        JSONArray tabs = new JSONArray();
        // Reads the user's layout with its tabs and left-hand-side entries, keeping only layouts
        // with a null LAYOUT_GROUP_ID, and sorts by the LHS PRIORITY_ID.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
        selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
        selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, 0));
        selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLayoutLHS", "*"));
        List<SortColumn> sortColumns = new ArrayList<>();
        sortColumns.add(new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true));
        selectQuery.addSortColumns(sortColumns);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
        Iterator<?> tabRows = dataObject.getRows("ADSLayoutTabs");
        while (tabRows.hasNext()) {
            JSONObject tab = new JSONObject();
            Row tabRow = (Row) tabRows.next();
            String tabName = (String) tabRow.get("TAB_NAME");
            // Names flagged for translation are stored as resource keys and resolved through
            // ProductBundle before output.
            if ((Boolean) tabRow.get("IS_TRANSLATION_NEEDED")) tabName = ProductBundle.getInstance().getString(tabName);
            Long tabId = (Long) tabRow.get("TAB_ID");
            // The name is HTML-encoded because the UI shows it as markup. TAB_ID is returned
            // unencoded as a number.
            tab.put("TAB_NAME", IAMEncoder.encodeHTML(tabName));
            tab.put("TAB_ID", tabId);
            tabs.put(tab);
        }
        return tabs;
    }

    /**
     * To Add container with specified component and vs tablse retaled to the reports pinning
     *
     * @param reqJson - request json, which consists of tab id, viewDetails and other related details
     */
    public static void pinReportToDashboard(JSONObject reqJson) throws Exception {

        // getLong throws JSONException when TAB_ID is missing, so that case fails before the
        // authorization check.
        Long tabId = reqJson.getLong("TAB_ID");
        isLayoutAuthorized(reqJson);
        JSONObject selectedView = reqJson.getJSONObject("SELECTED_VIEW");
        // VIEW_TYPE selects which dashboard module the pinned widget belongs to. The same string
        // later decides the chart flags.
        DashboardModules module = DashboardModules.getReportDashboardModule(selectedView.optString("VIEW_TYPE", null));
        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();

        //add report details in DashboardPinnedFwReports with component id
        Long viewId = selectedView.optLong("VIEW_ID");
        if (viewId < 0) {
            viewId = null;
        }
        Row dashboardPinnedReportsRow = new Row("DashboardPinnedFwReports");
        dashboardPinnedReportsRow.set("REPORT_ID", selectedView.getLong("REPORTID"));
        dashboardPinnedReportsRow.set("VIEW_ID", viewId);
        dashboardPinnedReportsRow.set("WIDGET_NAME", reqJson.get("WIDGET_NAME"));
        // WIDGET_TYPE defaults to "summary". The chart-type row further down is added only when
        // this value is exactly "chart".
        dashboardPinnedReportsRow.set("TYPE", reqJson.optString("WIDGET_TYPE", "summary"));
        dataObject.addRow(dashboardPinnedReportsRow);

        Row containerRow = new Row("ADSLayoutContainers");
        containerRow.set("CONTAINER_NAME", reqJson.get("WIDGET_NAME"));
        containerRow.set("IS_TRANSLATION_NEEDED", false);
        // Pinned reports always get a customizable container of width 4 and height 3 in the
        // logged-in user's layout.
        containerRow.set("WIDTH", 4);
        containerRow.set("HEIGHT", 3);
        containerRow.set("IS_CUSTOMIZABLE", true);
        containerRow.set("LAYOUT_ID", CustomizationHandler.getLoginUserLayoutId());
        dataObject.addRow(containerRow);

        // EL--> To add rows to ADSModuleVsComponent. This table stores realtion ship between container and corresponding drill down view.
        Row moduleVsComponentRow = new Row("ADSModuleVsComponent");
        moduleVsComponentRow.set("MODULE_ID", module.getModuleId());
        moduleVsComponentRow.set("MODULE_TABLE_NAME", module.getModuleTableName());
        moduleVsComponentRow.set("CRITERIA_COLUMN", module.getCriteriaColumn());
        moduleVsComponentRow.set("REQUIRED_COLUMN", module.getRequiredColumn());
        // The component is tied to the pinned report through that row's UID, and
        // setGraphPropertiesForPinnedWidgets later parses COMP_NAME back into a UID. The ID values
        // read from the new rows here link all these rows inside the one DataObject that is
        // written at the end.
        moduleVsComponentRow.set("COMPONENT_NAME", dashboardPinnedReportsRow.get("UID"));
        moduleVsComponentRow.set("COMPONENT_DISPLAY_NAME", reqJson.get("WIDGET_NAME"));
        dataObject.addRow(moduleVsComponentRow);

        Row containerVsComponentRow = new Row("ADSContainerVsComponent");
        containerVsComponentRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
        containerVsComponentRow.set("MODULE_ID", module.getModuleId());
        containerVsComponentRow.set("COMPONENT_ID", moduleVsComponentRow.get("COMPONENT_ID"));
        dataObject.addRow(containerVsComponentRow);

        // Running counter so the menus get consecutive priorities starting at 1.
        long priorityId = 0;

        //EL--> Add the menus chosen to the container from DashboardWidgetMenus
        for (DashboardWidgetMenus menu : DashboardWidgetMenus.class.getEnumConstants()) {
            Row containerVsMenuRow = new Row("ADSContainerVsMenu");
            containerVsMenuRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
            containerVsMenuRow.set("MENU_ID", menu.getMenuId());
            containerVsMenuRow.set("PRIORITY_ID", priorityId += 1);
            dataObject.addRow(containerVsMenuRow);
        }

        //EL--> To add row to ADSTabVsContainer - this table stores the container details in the layout
        Row tabVsContainerRow = new Row("ADSTabVsContainer");
        tabVsContainerRow.set("TAB_ID", tabId);
        tabVsContainerRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
        // Places the new container after the tab's current highest priority. For example, if the
        // tab's containers go up to 5, the new one gets 6.
        tabVsContainerRow.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1);
        dataObject.addRow(tabVsContainerRow);

        //EL - Add to Container
        if ((module.equals(DashboardModules.REPORTS_SUMMARY) || module.equals(DashboardModules.REPORTS_MATRIX) || module.equals(DashboardModules.MULTI_REPORT))
                && reqJson.optString("WIDGET_TYPE", "summary").equals("chart"))  {
            Row containerVsTypeRow = new Row("ADSContainerVsType");
            containerVsTypeRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
            containerVsTypeRow.set("TYPE", reqJson.get("GRAPH_TYPE"));
            containerVsTypeRow.set("CHART_COLOR", reqJson.get("COLOUR"));
            //EL --> Based on the report type we set - to know if it is stacked
            String reportType = selectedView.optString("VIEW_TYPE", null);
            // VIEW_TYPE must be present here, since optString returns null when it is missing and
            // calling equals on null throws.
            if (reportType.equals("SUMMARY")) {
                containerVsTypeRow.set("IS_LOGARITHMIC", true);
            } else if (reportType.equals("MATRIX")) {
                // Matrix line charts are plotted unstacked and logarithmic, while every other
                // matrix graph type is stacked and linear. A missing GRAPH_TYPE throws at this
                // call.
                if (reqJson.optString("GRAPH_TYPE", null).equals("line")) {
                    containerVsTypeRow.set("IS_STACKED", false);
                    containerVsTypeRow.set("IS_LOGARITHMIC", true);
                } else {
                    containerVsTypeRow.set("IS_STACKED", true);
                    containerVsTypeRow.set("IS_LOGARITHMIC", false);
                }
            }
            dataObject.addRow(containerVsTypeRow);
        }

        //track metrics
        if(METrack.isEnable()) {
            String reportName = ReportsUtil.getReportName(selectedView.getLong("REPORTID"));
            HashMap<String, String> rowData = new HashMap<>();
            rowData.put("REPORT_NAME", reportName);
            METrackerUtil.getInstance().updateCount(rowData, "METrackerPinnedReports", "REPORT_COUNT");
        }

        // All rows built above are written in this one add, after all the lookups that can throw
        // have already run.
        PersistenceDBUtil.getPersistence().add(dataObject);
    }

    /**
     * Pins one system-diagnostics tab as a dashboard widget. Its size and tooltip come from the
     * matching SystemDiagnosticsTabs entry, and the container is not customizable.
     */
    public static void pinSystemDiagnosticsToDashboard(JSONObject reqJson) throws JSONException, DataAccessException, BaseStatusCode {
        Long tabId = reqJson.getLong("TAB_ID"); //From UI

        isLayoutAuthorized(reqJson);
        // SYS_TAB_NAME and MODULE_ID pick the diagnostics tab and module. Both keys are required,
        // because getString and getLong throw when a key is missing.
        SystemDiagnosticsTabs systabs = SystemDiagnosticsTabs.getDiagnosticsTab(reqJson.getString("SYS_TAB_NAME"));
        DashboardModules module = DashboardModules.getModule(reqJson.getLong("MODULE_ID"));
        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();


        Row containerRow = new Row("ADSLayoutContainers");
        containerRow.set("CONTAINER_NAME", reqJson.get("WIDGET_NAME"));
        containerRow.set("IS_TRANSLATION_NEEDED", false);
        containerRow.set("WIDTH", systabs.getTabWidth());
        containerRow.set("HEIGHT", systabs.getTabHeight());
        containerRow.set("IS_CUSTOMIZABLE", false);
        containerRow.set("LAYOUT_ID", CustomizationHandler.getLoginUserLayoutId());
        containerRow.set("HELP_TOOLTIP_TEXT", systabs.getTooltipTextForDiagnosticsWidget());
        dataObject.addRow(containerRow);

        // To add rows to ADSModuleVsComponent. This table stores relationship between container and corresponding drill down view.
        Row moduleVsComponentRow = new Row("ADSModuleVsComponent");
        moduleVsComponentRow.set("MODULE_ID", module.getModuleId());
        moduleVsComponentRow.set("MODULE_TABLE_NAME", module.getModuleTableName());
        moduleVsComponentRow.set("CRITERIA_COLUMN", module.getCriteriaColumn());
        moduleVsComponentRow.set("REQUIRED_COLUMN", module.getRequiredColumn());
        moduleVsComponentRow.set("COMPONENT_NAME", moduleVsComponentRow.get("COMPONENT_ID"));
        moduleVsComponentRow.set("COMPONENT_DISPLAY_NAME", reqJson.get("WIDGET_NAME"));
        dataObject.addRow(moduleVsComponentRow);


        // Records which diagnostics tab the new component shows, linking the two through
        // COMPONENT_ID.
        Row dashboardSystemDiagnosticsRow = new Row("DashboardSystemDiagnostics");
        dashboardSystemDiagnosticsRow.set("TAB_ID", systabs.getTabID());
        dashboardSystemDiagnosticsRow.set("COMPONENT_ID", moduleVsComponentRow.get("COMPONENT_ID"));
        dataObject.addRow(dashboardSystemDiagnosticsRow);

        Row containerVsComponentRow = new Row("ADSContainerVsComponent");
        containerVsComponentRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
        containerVsComponentRow.set("MODULE_ID", module.getModuleId());
        containerVsComponentRow.set("COMPONENT_ID", moduleVsComponentRow.get("COMPONENT_ID"));
        dataObject.addRow(containerVsComponentRow);

        // Add the menus chosen to the container from DashboardWidgetMenus
        long priorityId = 0;
        for (DashboardWidgetMenus menu : DashboardWidgetMenus.class.getEnumConstants()) {
            // Only the first two DashboardWidgetMenus constants are attached, with priorities 1
            // and 2. The loop still visits the remaining constants but adds nothing for them.
            if(priorityId < 2) {
                Row containerVsMenuRow = new Row("ADSContainerVsMenu");
                containerVsMenuRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
                containerVsMenuRow.set("MENU_ID", menu.getMenuId());
                containerVsMenuRow.set("PRIORITY_ID", priorityId += 1);
                dataObject.addRow(containerVsMenuRow);
            }
        }

        // To add row to ADSTabVsContainer - this table stores the container details in the layout
        Row tabVsContainerRow = new Row("ADSTabVsContainer");
        tabVsContainerRow.set("TAB_ID", tabId);
        tabVsContainerRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
        // Same ordering rule as for pinned reports: one past the tab's current maximum priority.
        tabVsContainerRow.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1);
        dataObject.addRow(tabVsContainerRow);

        PersistenceDBUtil.getPersistence().add(dataObject);
    }

    /**
     * Get parameter details from the table DashboardWidgetVsParams
     *
     * @param componentId - widget id
     * @param target      - Request type either session or request or any url param
     * @return data object having rows of param details
     */
    public static DataObject getDashboardWidgetParamDetails(Long componentId, DashboardWidgetParamTarget target) throws DataAccessException {
        // Selects the parameter rows of one component for one target. populateWidgetDetails asks
        // for the REQUEST target.
        Criteria criteria = new Criteria(Column.getColumn("DashboardWidgetVsParams", "COMPONENT_ID"), componentId, 0);
        // The target enum is stored as its integer value, so it is compared through getValue
        // rather than the enum itself.
        criteria = criteria.and(new Criteria(Column.getColumn("DashboardWidgetVsParams", "TARGET"), Integer.valueOf(target.getValue()), 0));
        return PersistenceDBUtil.getPersistenceLite().get("DashboardWidgetVsParams", criteria);
    }

    /**
     * This method Gives the equivalent ELA Dashboard module id for a particular FW dashboard graphs
     * This is returning the equivalent (mapped) module id for the FW dashboards modules, so that we can reuse the ELA Handlers
     *
     * @param module     - ELA Dashboard module enum
     * @param moduleName - Dashboards FW module name
     * @return Equivalent Module Id
     */
    private static Long getModuleId(DashboardModules module, String moduleName) {
        // Defaults to the module's own ID, which is also the result when moduleName is null or no
        // pairing applies.
        Long moduleId = module.getModuleId();
        if (moduleName != null) {
            // When the caller names the graph module, a table-style module is swapped for its
            // graph counterpart. For example, DASHBOARD_TABLE becomes DASHBOARD_GRAPH and
            // DASHBOARD_DB_BASED_TABLE becomes DASHBOARD_DB_BASED_GRAPH.
            if (moduleName.equals(DashboardModules.DASHBOARD_GRAPH.getModuleName())) {
                if (module.equals(DashboardModules.DASHBOARD_MATRIX_SUMMARY)) {
                    moduleId = DashboardModules.DASHBOARD_MATRIX_GRAPH.getModuleId();
                } else if (module.equals(DashboardModules.DASHBOARD_TABLE)) {
                    moduleId = DashboardModules.DASHBOARD_GRAPH.getModuleId();
                } else if(module.equals(DashboardModules.DASHBOARD_DB_BASED_TABLE)) {
                    moduleId = DashboardModules.DASHBOARD_DB_BASED_GRAPH.getModuleId();
                } else if(module.equals(DashboardModules.DASHBOARD_MULTI_REPORT)) {
                    moduleId = DashboardModules.DASHBOARD_MULTI_REPORT_GRAPH.getModuleId();
                }
            } else if (module.equals(DashboardModules.DASHBOARD_GRAPH)) {
                moduleId = DashboardModules.DASHBOARD_TABLE.getModuleId();
            } else if (module.equals(DashboardModules.DASHBOARD_MATRIX_GRAPH)) {
                moduleId = DashboardModules.DASHBOARD_MATRIX_SUMMARY.getModuleId();
            } else if(module.equals(DashboardModules.DASHBOARD_DB_BASED_GRAPH)) {
                moduleId = DashboardModules.DASHBOARD_DB_BASED_TABLE.getModuleId();
            } else if(module.equals(DashboardModules.DASHBOARD_MULTI_REPORT_GRAPH)) {
                moduleId = DashboardModules.DASHBOARD_MULTI_REPORT.getModuleId();
            }
        }
        return moduleId;
    }

    /**
     * This method handles the add command from the UI using the fw methods.
     *
     * @param addWidgetParams - Need to pass all the table columns (with values) that needs to be added.
     * @throws Exception
     */
    public static void addWidget(JSONObject addWidgetParams) throws BaseStatusCode, JSONException, Exception {
        // The authorization check runs before any parsing, so an unauthorized request fails with
        // BaseStatusCode even when its other fields are malformed.
        isLayoutAuthorized(addWidgetParams);
        String moduleName = addWidgetParams.optString("MODULE_NAME", null);
        // MODULE_ID is required; a missing key gives parseLong(null), which throws
        // NumberFormatException.
        Long moduleId = Long.parseLong(addWidgetParams.optString("MODULE_ID", null));
        DashboardModules module = DashboardModules.getModule(moduleId);
        // MODULE_ID is replaced by its counterpart from getModuleId before the framework stores
        // the container, so the stored module may differ from the one requested.
        addWidgetParams.put("MODULE_ID", getModuleId(module, moduleName));
        WidgetsHandler.addContainer(addWidgetParams);
    }

    /**
     * This method handles the update command from the UI using the fw methods.
     *
     * @param updateWidgetParams - Need to pass all the table columns (with values) that needs to be updated.
     */

    public static void editWidget(JSONObject updateWidgetParams) throws BaseStatusCode, JSONException {
        isLayoutAuthorized(updateWidgetParams);
        String moduleName = updateWidgetParams.optString("MODULE_NAME", null);
        Long moduleId = Long.parseLong(updateWidgetParams.optString("MODULE_ID", null));
        // LAYOUT_ID and CONTAINER_ID are required just like MODULE_ID, because each goes through
        // parseLong on a value that may be null.
        Long layoutId = Long.parseLong(updateWidgetParams.optString("LAYOUT_ID", null));
        Long containerId = Long.parseLong(updateWidgetParams.optString("CONTAINER_ID", null));
        DashboardModules module = DashboardModules.getModule(moduleId);
        updateWidgetParams.put("MODULE_ID", getModuleId(module, moduleName));
        // The component update runs first and the container rename second. If the rename throws,
        // the component change may already be saved.
        WidgetsHandler.updateComponent(updateWidgetParams, null);
        WidgetsHandler.editContainerName(layoutId, containerId, updateWidgetParams.optString("CONTAINER_NAME", null));
    }

    /**
     * This method will append the modified time criteria of the logs
     *
     * @param jsonObject - Pass the request json Object
     */
    public static void appendModifiedTimeCriteria(JSONObject jsonObject) throws JSONException {
        // The range is read from a nested DATE object when there is one, otherwise from the top
        // level. The shifted values are written back to that same object.
        JSONObject temp = jsonObject.has("DATE") ? jsonObject.getJSONObject("DATE") : jsonObject;
        Long startTime = temp.getLong("startTime");
        Long endTime = temp.getLong("endTime");
        // A positive COMPARISON_RANGE picks the range explicitly; zero or a negative value lets
        // ComparisonRange derive one from the span itself. COMPARISON_RANGE must be present,
        // because getInt throws when it is missing.
        ComparisonRange comparisonRange = jsonObject.getInt("COMPARISON_RANGE") > 0 ? ComparisonRange.getComparisonRange(jsonObject.getInt("COMPARISON_RANGE")) : ComparisonRange.getComparisonRange(startTime, endTime);
        // Both ends move back by the same offset, giving the previous period of equal length. For
        // example, with a one-day offset of 86400000 ms, a range of 1086400000 to 1172800000
        // becomes 1000000000 to 1086400000.
        temp.put("startTime", startTime - comparisonRange.getOffSetInMillis());
        temp.put("endTime", endTime - comparisonRange.getOffSetInMillis());
    }

    /**
     * This method will append the graph allowed, 3D graph and summary availability options for the pinned report widgets
     *
     * @param lhsComponents - Pass the lhsComponents Json Object
     */
    public static void setGraphPropertiesForPinnedWidgets(JSONObject lhsComponents) {
        try {
            // All pinned reports with their view rows are loaded once, then each widget is matched
            // in memory instead of querying per widget.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DashboardPinnedFwReports"));
            Join join1 = new Join("DashboardPinnedFwReports", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1);
            selectQuery.addJoin(join1);
            selectQuery.addSelectColumn(Column.getColumn("DashboardPinnedFwReports", "*"));
            selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRows", "*"));
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            Iterator widgetKeys = lhsComponents.keys();
            while (widgetKeys.hasNext()) {
                String componentId = (String) widgetKeys.next();
                JSONObject widget = lhsComponents.getJSONObject(componentId);
                // COMP_NAME holds the pinned report's UID for pinned widgets. Any other widget has
                // a non-numeric name, and its NumberFormatException is swallowed below, so it is
                // skipped.
                String componentName = widget.getString("COMP_NAME");
                try {
                    Criteria reportCriteria = new Criteria(Column.getColumn("DashboardPinnedFwReports", "UID"), Long.valueOf(Long.parseLong(componentName)), 0);
                    Row pinnedRow = dataObject.getRow("DashboardPinnedFwReports", reportCriteria);
                    Long viewId = null;
                    if (pinnedRow != null) {
                        viewId = (Long) pinnedRow.get("VIEW_ID");
                        Criteria viewIDcriteria = new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewId, 0);
                        Iterator reportsViewsRows = dataObject.getRows("FwReportsViewsRows", viewIDcriteria);
                        if (viewId != null) {
                            // A graph is allowed only when the view has exactly one row entry.
                            // When VIEW_ID is null, no flag is set at this point.
                            lhsComponents.getJSONObject(String.valueOf(componentId)).put("IS_GRAPH_ALLOWED", Lists.newArrayList(reportsViewsRows).size() == 1);
                        }
                        DashboardModules module = DashboardModules.getModule(lhsComponents.getJSONObject(String.valueOf(componentId)).getLong("MODULE_ID"));
                        // Matrix modules always get a 3D graph and no summary. Summary and
                        // multi-report modules override the flag above and always allow a graph.
                        switch (module) {
                            case DASHBOARD_MATRIX_SUMMARY:
                            case DASHBOARD_MATRIX_GRAPH:
                            case REPORTS_MATRIX:
                                lhsComponents.getJSONObject(String.valueOf(componentId)).put("IS_3D_GRAPH", true); // 3D Graph should always be true.
                                lhsComponents.getJSONObject(String.valueOf(componentId)).put("IS_SUMMARY_AVAILABLE", false);
                                break;
                            case REPORTS_SUMMARY:
                            case MULTI_REPORT:
                                lhsComponents.getJSONObject(String.valueOf(componentId)).put("IS_GRAPH_ALLOWED", true);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will append the module key and the duration options for each widget
     *
     * @param lhsComponents - Pass the lhsComponents Json Object
     */
    public static void setDurationsForWidgets(JSONObject lhsComponents) {
        try {
            Iterator widgetKeys = lhsComponents.keys();
            while (widgetKeys.hasNext()) {
                String componentId = (String) widgetKeys.next();
                JSONObject widget = lhsComponents.getJSONObject(componentId);
                String moduleName = widget.getString("MODULE_NAME");
                // Every widget gets the module key the UI uses, plus the same duration menu wired
                // to handleDurationChange.
                widget.put("MODULE_KEY", DashboardModules.getUniqueNameForModule(moduleName));
                JSONObject durations = new JSONObject();
                // The list comes fresh from getAllOffsetValues on each pass, so removing THIS_YEAR
                // here leaves the other widgets' lists intact.
                ArrayList<Long> elaDurations = CalendarRangeOffset.getAllOffsetValues();
                // THIS_YEAR is removed from every widget's duration options, so only the remaining
                // offsets are offered.
                elaDurations.remove(Long.valueOf(CalendarRangeOffset.THIS_YEAR.getValue()));
                durations.put("DURATION_LIST", elaDurations);
                durations.put("ONCLICK_FUNC", "handleDurationChange");
                durations.put("isCalendarOffset", true);
                widget.put("durations", durations);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grants dashboard access when the user may perform either VIEW_DASHBOARD or
     * VIEW_DASHBOARD_FOR_GUEST. Lookup failures count as no access rather than propagating.
     */
    public static boolean hasDashboardViewAccess(Long userid) {
        try {
            UserAccessResource resource = UserAccessResource.getUserAccessResource(userid);
            return resource.isValidAction("VIEW_DASHBOARD") || resource.isValidAction("VIEW_DASHBOARD_FOR_GUEST");
        } catch (DataAccessException | BaseStatusCode e) {
            return false;
        }
    }

    /**
     * This method set start date and end date in request Json
     *
     * @param request - Pass the request Json Object
     */
    public static void setInRequest(JSONObject request) throws JSONException, ParseException {
        // In demo mode the range is fixed by the demo start and end strings, parsed in the JVM
        // default time zone, and "duration" is ignored.
        if (CommonUtil.isDemo()) {
            String startDate = com.adventnet.sa.server.util.CommonUtil.getDemoStartDate();
            String endDate = com.adventnet.sa.server.util.CommonUtil.getDemoEndDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDateObject = sdf.parse(startDate);
            Date endDateObject = sdf.parse(endDate);
            long starDateMillis = startDateObject.getTime();
            long endDateMillis = endDateObject.getTime();
            request.put("startDate", starDateMillis);
            request.put("endDate", endDateMillis);
        } else {
            // optString gives "" for a missing key, so a request without duration throws
            // NumberFormatException here instead of falling back.
            long duration = Long.valueOf(request.optString("duration"));
            CalendarRangeOffset.DateRange dateRange;
            try {
                // An unknown offset, or any failure computing its range, is logged and replaced by
                // today's range, so the dates are always set in this branch.
                dateRange = CalendarRangeOffset.getCalendarRangeOffset(duration).getDateRange();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception while getting calendar date range for Widget ",e);
                dateRange = CalendarRangeOffset.TODAY.getDateRange();
            }
            request.put("startDate", dateRange.getStartTime());
            request.put("endDate", dateRange.getEndTime());
        }
    }

    /**
     * This method get all the allowed fw dashboards module names from ELA specific dashboard module keys
     *
     * @param allowedModuleKeys
     */
    public static List<String> getEquivalentModuleNames(JSONArray allowedModuleKeys) {
        List<String> allowedModules = new ArrayList<>();
        try {
            for (int x = 0; x < allowedModuleKeys.length(); x++) {
                // Keys with no matching module name are skipped. An exception stops the loop but
                // keeps the names already collected.
                String moduleName = DashboardModules.getModuleNameForModuleKey(allowedModuleKeys.getString(x));
                if (moduleName != null) {
                    allowedModules.add(moduleName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allowedModules;
    }

    /**
     * Method to process the raw report data and construct and prepare the columns and rows as per the required format for the charts in dashboard module.
     *
     * @param data - Report view data.
     * @return Structured rows and columns formatted data.
     */
    public static JSONObject processRawDataFromReportData(JSONObject data) {

        JSONObject rawData = new JSONObject();

        try {

            JSONArray rows = new JSONArray();
            JSONArray columns = new JSONArray();

            if (data.has("ROWS") && data.has("COLUMNS")) {

                // COLUMN_PROPS tells the two shapes apart: without it the data is read as a
                // summary report with a label column and a value column, and with it as a matrix
                // report.
                if (!data.has("COLUMN_PROPS")) { //If it's a summary report

                    JSONArray dataRows = data.getJSONArray("ROWS");
                    JSONArray dataColumns = data.getJSONArray("COLUMNS");

                    // Only the first two column headers are kept, matching the two cells each
                    // output row carries.
                    columns.put(dataColumns.get(0));
                    columns.put(dataColumns.get(1));
                    int count = 0; //To get the number of rows where rows[i][1].string value equals '0'.
                    for (int x = 0; x < dataRows.length(); x++) {

                        JSONArray row = new JSONArray();
                        row.put(dataRows.getJSONArray(x).getJSONObject(0).getString("VALUE"));

                        // A plain value is read with optLong, so non-numeric text becomes 0. A
                        // structured value contributes its COUNT, and only those zero COUNTs are
                        // tallied.
                        if (!(dataRows.getJSONArray(x).getJSONObject(1).get("VALUE") instanceof JSONObject)) { //If there is no structured value then take the data and construct
                            row.put(dataRows.getJSONArray(x).getJSONObject(1).optLong("VALUE"));
                        } else { //Else handle the structured value and consider the value of the "COUNT" as the final value for that particular row.
                            Long value = dataRows.getJSONArray(x).getJSONObject(1).getJSONObject("VALUE").optLong("COUNT");
                            row.put(value);
                            if (value == 0) {
                                count++;
                            }
                        }
                        rows.put(row);
                    }
                    // When every row had a structured COUNT of 0, the rows are replaced by an
                    // empty array. For example, two rows with counts 0 and 0 give ROWS []. Zeros
                    // from plain values are never tallied, so they never trigger this.
                    rawData.put("ROWS", count == dataRows.length() ? new JSONArray() : rows); // If the number of rows where rows[i][1].string value equals '0' should equal dataRows.length() means all 0's then append the rows to empty array.
                    rawData.put("COLUMNS", columns);

                } else { //If it's a matrix report

                    JSONArray dataArray = new JSONArray();
                    rows = data.optJSONArray("ROWS");

                    JSONArray xArray = new JSONArray();
                    // Collects the first cell of each row as the shared x-axis labels.
                    for (int x = 0; x < rows.length(); x++) {
                        JSONArray row = rows.getJSONArray(x);
                        xArray.put(row.getJSONObject(0).optString("VALUE"));
                    }
                    dataArray.put(xArray);

                    JSONArray yArray = new JSONArray();
                    columns = data.getJSONArray("COLUMNS");
                    JSONArray totalZArray = new JSONArray();

                    // Column 0 is the label, so each later column becomes one series holding that
                    // column's value from every row.
                    for (int y = 1; y < columns.length(); y++) {
                        JSONArray zArray = new JSONArray();
                        for (int z = 0; z < rows.length(); z++) {
                            JSONArray row = rows.getJSONArray(z);
                            zArray.put(row.getJSONObject(y).optLong("VALUE"));
                        }
                        totalZArray.put(zArray);
                        yArray.put(columns.optString(y));
                    }
                    JSONArray resultColumns = new JSONArray().put(columns.optString(0));
                    resultColumns.put("COUNT");

                    // Each output row holds the x labels, one series and that series' column name.
                    // For example, COLUMNS ["Host","Err","Warn"] with rows h1 (3,1) and h2 (0,2)
                    // give [["h1","h2"],[3,0],"Err"] and [["h1","h2"],[1,2],"Warn"], with COLUMNS
                    // ["Host","COUNT"].
                    JSONArray resultRows = new JSONArray();
                    for (int x = 0; x < totalZArray.length(); x++) {
                        JSONArray row = new JSONArray();
                        row.put(xArray);
                        row.put(totalZArray.optJSONArray(x));
                        row.put(yArray.optString(x));
                        resultRows.put(row);
                    }
                    rawData.put("ROWS", resultRows);
                    rawData.put("COLUMNS", resultColumns);
                }
            } else { //If the data does not contain rows and columns then return the raw data with empty json array objects.
                rawData.put("ROWS", new JSONArray());
                rawData.put("COLUMNS", new JSONArray());
            }

        } catch (Exception e) {
            // Errors are logged at INFO and the method returns whatever rawData held at that
            // point, possibly without ROWS or COLUMNS.
            LOGGER.log(Level.INFO, "Exception while converting the report data into raw data", e);
        }

        return rawData;
    }

    /**
     * To set the call back function based on different types of reports.
     * @param reportType - type of the report.
     * @param response - Response JSON.
     */
    public static void setChartClickCallBack(String reportType, JSONObject response) {

        // Switching on a null reportType throws NullPointerException. Unknown types leave the
        // response without a callback.
        switch (reportType){
            case "summary":
            case "matrix":
            case "normal":
                response.put("chartClickCallBack", "chartClickHandler");
                break;

            case "multi":
                response.put("chartClickCallBack", "multiReportChartClickHandler");
                break;

            default:
                break;
        }
    }

    /**
     * Get the param value from based on the type
     *
     * @param type         - Transient or query param or JS object(JS object needs to be passed via jsonObject param)
     * @param row          - Fetched row from DB for the query param
     * @param request      - Http servlet request object
     * @param jsonObject   - JS object data
     * @return param value
     */
    public static Object getParamValue(DashboardWidgetParamTypes type, Row row, HttpServletRequest request, JSONObject jsonObject) {
        // TRANSFORM_METHOD names a method taking a JSONObject, looked up with getDeclaredMethod on
        // DashboardTransformHandler. If no such method exists, the stack trace is printed and the
        // value is returned untransformed.
        String transformMethod = (String) row.get("TRANSFORM_METHOD");
        Method method = null;
        Object paramValue = row.get("PARAM_VALUE");
        String prefix = (String) row.get("PARAM_PREFIX");
        Object computedParamsValue = paramValue;
        if (transformMethod != null) {
            try {
                method = DashboardTransformHandler.class.getDeclaredMethod(transformMethod, JSONObject.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // The prefix is applied only when both parts are present. For example, prefix "sys_" and
        // value "user" give the key "sys_user", which is then used as the lookup name below.
        if (prefix != null && paramValue != null) {
            paramValue = prefix + paramValue;
        }
        switch (type) {
            // REQUEST and SESSION read attributes from the servlet request, so a non-null request
            // is required for those types. Every other type keeps the stored value.
            case REQUEST: {
                computedParamsValue = request.getAttribute((String) paramValue);
                break;
            }
            case SESSION: {
                computedParamsValue = request.getSession().getAttribute((String) paramValue);
                break;
            }
            case JSON_OBJECT: {
                if (jsonObject != null) {
                    // With a null jsonObject, a JSON_OBJECT parameter falls back to its stored,
                    // possibly prefixed, value.
                    computedParamsValue = jsonObject.opt((String) paramValue);
                }
                break;
            }
            default:
                break;
        }

        if (method != null) {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            try {
                // The transform is invoked as a static method, with the computed value put into
                // the caller's JSON under PARAM_VALUE. That key therefore stays in the caller's
                // object afterwards.
                return method.invoke(null, jsonObject.put("PARAM_VALUE", computedParamsValue));
            } catch (IllegalAccessException | InvocationTargetException | JSONException e) {
                e.printStackTrace();
                // If the transform fails, the value is returned as computed, without the
                // transform.
                return computedParamsValue;
            }
        }
        return computedParamsValue;
    }

    /**
     * Checks LAYOUT_ID when present, and also the layout owning TAB_ID when that key is present or
     * LAYOUT_ID is absent. With neither key, getLong on TAB_ID throws. Returns normally when every
     * checked layout passes.
     */
    public static void isLayoutAuthorized(JSONObject reqJsonObject) throws BaseStatusCode {
        boolean hasLayoutId = reqJsonObject.has("LAYOUT_ID");
        if (hasLayoutId) {
            checkLayoutOwnership(reqJsonObject.getLong("LAYOUT_ID"));
        }
        if (!hasLayoutId || reqJsonObject.has("TAB_ID")) {
            checkLayoutOwnership(CustomizationHandler.getLayoutIdFromTabId(reqJsonObject.getLong("TAB_ID")).longValue());
        }
    }

    private static void checkLayoutOwnership(long requestLayoutID) throws BaseStatusCode {
        // The request passes only when the ID resolved by getLoginUserLayoutId equals the
        // requested one. Otherwise a warning is logged and BaseStatusCode 7426 is thrown.
        long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(requestLayoutID);
        if (requestLayoutID != loginLayoutId) {
            LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }
}
