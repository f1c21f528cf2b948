/*
 * Builds the technician activity report table and its file exports from custom query cvID and the
 * table metadata for tableId. For a table request, constructCriteria turns the request JSON into a
 * map of ${...} placeholder entries (columns, limits, search, sort, filter, time range).
 * getauditData then fills missing defaults through checkCriteria, counts the rows and fetches one
 * page. getInternalAuditingReport wraps that page with navigation, action and column settings. For
 * an export, constructCriteria and setExportParamsMap fill one shared map, getExportParams turns
 * it into ExportParams, and an exporter chosen by file format receives the rows from
 * cv.getExportData. A single instance is shared through getInstance.
 */
package com.calvodex.fileauditplus.modules.internalauditing;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.datatable.query.DataTableQueryManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.objects.datatable.export.DspCsvExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.datatable.export.DspHtmlExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspPdfExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspXlsxExporter;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalAuditingManager {
    /**
     * Identifies the custom query used for counting, page fetching and export alike.
     */
    private static Long cvID = 100011L;
    /**
     * Resolved once at class initialization; every table metadata call in this class uses this id.
     */
    private static Long tableId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:105");
    private static Logger logger = Logger.getLogger(InternalAuditingManager.class.getName());

    /**
     * volatile is what makes the double-checked locking in getInstance see a fully constructed
     * object from other threads.
     */
    private static volatile InternalAuditingManager instance = null;

    protected InternalAuditingManager() {

    }

    public static InternalAuditingManager getInstance() {
        if (instance == null) {
            synchronized (InternalAuditingManager.class) {
                if (instance == null) {
                    instance = new InternalAuditingManager();
                }
            }
        }
        return instance;
    }

    /**
     * The result holds either tableNoData or tableDataList, plus the heading list, navigation,
     * actions, methods and column configuration. Any exception is logged, and the map is returned
     * with whatever keys were set before it.
     */
    public HashMap<Object, Object> getInternalAuditingReport(JSONObject jsonData, Long userId) {
        HashMap<Object, Object> auditingReport = new HashMap<>();
        HashMap<String, Object> queryCriteriaMap = new HashMap<>();

        try {
            constructCriteria(jsonData, queryCriteriaMap, userId);
            // getauditData works on a clone, so removing ${COLUMNS} there leaves queryCriteriaMap
            // unchanged.
            HashMap<String, Object> getInternalAuditData = this.getauditData(queryCriteriaMap);
            ArrayList<HashMap<String, Object>> tableConfigList = (ArrayList<HashMap<String, Object>>) queryCriteriaMap.get("TABLE_CONFIG_LIST");
            Row tableRow = FrameworkTableUtil.getTableInfo(tableId);
            Properties navigationProp = null;
            // If getauditData failed before storing TOTAL_COUNT, unboxing throws here and the
            // outer catch ends the method.
            int count = (Integer) getInternalAuditData.get("TOTAL_COUNT");
            navigationProp = FrameworkTableUtil.getNavigationInfo(tableId, null, count);
            FrameworkTableUtil.getNavigationActionInfo(tableId, navigationProp);
            if (jsonData.has("SORT_DATA")) {
                JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
                navigationProp.put("sort_column", sortData.get("SORT_COLUMN").toString());
                // A true SORT_ORDER maps to "ASC" and false to "DESC", overriding the navigation
                // defaults so the client sees its own sort.
                navigationProp.put("sort_order", sortData.getBoolean("SORT_ORDER") ? "ASC" : "DESC");
            }
            if (jsonData.has("PAGE_CRITERIA")) {
                JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
                // The requested page size and start row overwrite the navigation defaults,
                // matching the ${LIMIT} built in constructCriteria.
                navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
                navigationProp.put("start_value", pageData.getLong("startValue"));
            }
            // This flag is true whenever the count was not positive, so no row fetch happened.
            if ((Boolean) getInternalAuditData.get("NO_DATA_AVAILABLE")) {
                auditingReport.put("tableNoData", Boolean.TRUE);
            } else {
                // Rows are shaped by the user's column configuration and the table's SELECTCOLUMN
                // value.
                auditingReport.put("tableDataList", FrameworkTableUtil.getConfiguredDataList(tableConfigList, (ArrayList<HashMap<String, Object>>) getInternalAuditData.get("REPORT_DATA"), tableRow.get("SELECTCOLUMN").toString()));
            }
            auditingReport.put("table_id", tableId);
            auditingReport.put("tableHeadingList", tableConfigList);
            auditingReport.put("navigationObject", navigationProp);
            auditingReport.put("tableActionList", FrameworkTableUtil.getDataActionsList(tableId));
            auditingReport.put("tableMethod", FrameworkTableUtil.getActionsMethodList(tableId));
            auditingReport.put("columnConfig", FrameworkTableUtil.getConfiguredColumnList(tableId, userId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the internal audit data", e);
        }
        return auditingReport;
    }

    /**
     * Counts first and fetches rows only when the count is positive. Failures after the map is
     * created are logged, leaving the map without some keys.
     */
    private final HashMap<String, Object> getauditData(HashMap<String, Object> inputParams) throws Exception {
        DataTableQuery cv = DataTableQueryManager.getInstance().getCustomQuery(cvID);
        HashMap<String, Object> returnHashMap = null;
        // The clone is shallow, so nested maps such as ${LIMIT} are still shared with the caller's
        // map.
        HashMap<String, Object> criteriaHM = (HashMap) inputParams.clone();
        String columnNameList = (String) criteriaHM.remove("${COLUMNS}");
        try {
            returnHashMap = new HashMap<>();
            int count = 0;
            // With ${COLUMNS} removed, checkCriteria puts in the table's default column string.
            // The count therefore runs on default columns, while the data fetch below restores the
            // user-specific list.
            checkCriteria(criteriaHM);
            count = cv.getTableCount(criteriaHM);
            returnHashMap.put("TOTAL_COUNT", count);
            if (count > 0) {
                criteriaHM.put("${COLUMNS}", columnNameList);
                // The comma-separated column string is split into names; for example, "A,B,C"
                // yields three. Only the "reportList" entry of the result is kept.
                returnHashMap.put("REPORT_DATA", cv.getTableDataWithCount(criteriaHM, FrameworkTableUtil.getColumeNameList(columnNameList.split(","))).get("reportList"));
                returnHashMap.put("NO_DATA_AVAILABLE", Boolean.FALSE);
            } else {
                returnHashMap.put("NO_DATA_AVAILABLE", Boolean.TRUE);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot construct audit report data cvid=" + cvID + "HashMap -- > " + criteriaHM, e);
        }
        return returnHashMap;
    }

    /**
     * Fills inputParams in place and returns that same map, which callers rely on. An exception is
     * logged and stops the remaining steps, so the map may be only partly filled.
     */
    private HashMap<String, Object> constructCriteria(JSONObject inputParamsJSON, HashMap<String, Object> inputParams, Long userId) {
        try {
            FrameworkTableUtil.getTableInfo(tableId);
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableId, userId);
            inputParams.put("TABLE_CONFIG_LIST", tableConfigList);
            String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);
            inputParams.put("${COLUMNS}", columnNameList);
            if (inputParamsJSON.has("PAGE_CRITERIA")) {
                JSONObject pageData = inputParamsJSON.getJSONObject("PAGE_CRITERIA");
                // One map object serves both ${LIMIT} and ${INNERLIMIT}. PAGE_CRITERIA must carry
                // rangeValue, startValue and totalCount, or the JSON exception skips every later
                // step.
                HashMap limitMap = new HashMap();
                limitMap.put("pageSize", pageData.get("rangeValue").toString());
                limitMap.put("rowNumber", pageData.get("startValue").toString());
                limitMap.put("totalCount", pageData.get("totalCount").toString());
                inputParams.put("${LIMIT}", limitMap);
                inputParams.put("${INNERLIMIT}", limitMap);
            }
            if (inputParamsJSON.has("SEARCH_DATA")) {
                JSONObject searchData = inputParamsJSON.getJSONObject("SEARCH_DATA");
                inputParams.put("${searchCriteria}", FrameworkTableUtil.getSearchMap(searchData, tableConfigList));
            }
            if (inputParamsJSON.has("SORT_DATA")) {
                JSONObject sortData = inputParamsJSON.getJSONObject("SORT_DATA");
                HashMap<String, String> sortCriteria = FrameworkTableUtil.getOrderbyCriteriaMap(sortData);
                inputParams.put("${ORDER_BY}", sortCriteria);
            }
            if (inputParamsJSON.has("FILTER_DATA")) {
                JSONObject searchData = inputParamsJSON.getJSONObject("FILTER_DATA");
                // FILTER_DATA becomes a raw SQL fragment built by getCustomCriteria; it is null
                // when value or type is missing.
                inputParams.put("${technicianCriteria}", getCustomCriteria(searchData));
            }
            if (inputParamsJSON.has("REPORT_INPUT")) {
                // InputManager supplies ${TIME_GENERATED}; its FROM and TO are then stored as Long
                // values for the table lookup below.
                InputManager.setInputValue(inputParamsJSON, inputParams);
                HashMap<String, Object> fromAndToTime = (HashMap<String, Object>) inputParams.get("${TIME_GENERATED}");
                fromAndToTime.put("FROM", Long.parseLong(fromAndToTime.get("FROM").toString()));
                fromAndToTime.put("TO", Long.parseLong(fromAndToTime.get("TO").toString()));
                inputParams.put("${TIME_GENERATED}", fromAndToTime);
            }
            // Without REPORT_INPUT, this map must already be present. Otherwise the lookup throws,
            // and TABLE_LIST and the later column keys are never set.
            HashMap timePeriodMap = (HashMap) inputParams.get("${TIME_GENERATED}");
            // Selects the DspInternalAuditing data tables that cover the FROM–TO range.
            inputParams.put("TABLE_LIST", DataTableUtil.getDataTableList("DspInternalAuditing", Long.valueOf(Long.parseLong(timePeriodMap.get("FROM").toString())), Long.valueOf(Long.parseLong(timePeriodMap.get("TO").toString()))));
            inputParams.put("columnConfig", FrameworkTableUtil.getTableColumn(tableId));
            inputParams.put("columnReturnTypeMap", FrameworkTableUtil.getTableColumnReturnTypeMap(tableId, 1L, null));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error constructing HM", e);
        }
        return inputParams;
    }

    /**
     * Returns null when filterData is null or lacks value or type. For a user type with value 42
     * it builds " (USER_ID = 42 OR (USER_LOGIN_ID = 42 ) )". For a group or organizational unit
     * whose members are 3 and 7 it builds " (USER_ID in (3,7) OR (USER_LOGIN_ID IN (3,7 )) )".
     */
    private String getCustomCriteria(JSONObject filterData) {
        String data = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            if (filterData != null) {
                if (filterData.has("value") && filterData.has("type")) {
                    String type = filterData.get("type").toString();
                    Long value = filterData.getLong("value");
                    data = " (";
                    data += "USER_ID";
                    // Types are matched by case-insensitive substring against localized labels,
                    // checked in the order user, group, organizational unit, so the first match
                    // wins.
                    if (type.toLowerCase().contains(rb.getString("dsp.technician.type.user").toLowerCase())) {
                        data += " = ";
                        data += value.toString();
                        data += " OR (USER_LOGIN_ID = " + value.toString() + " )";
                    } else if (type.toLowerCase().contains(rb.getString("dsp.technician.type.group").toLowerCase())) {
                        String queryValue = StringUtils.join(TechnicianHandler.getUserListFromOUOrGroup(value), ",");
                        data += " in ";
                        data += "(" + queryValue + ")";
                        data += " OR (USER_LOGIN_ID IN (" + queryValue + " ))";
                    } else if (type.toLowerCase().contains(rb.getString("dsp.technician.type.organizationalUnit").toLowerCase())) {
                        String queryValue = StringUtils.join(TechnicianHandler.getUserListFromOUOrGroup(value), ",");
                        data += " in ";
                        data += "(" + queryValue + ")";
                        data += " OR (USER_LOGIN_ID IN (" + queryValue + " ))";
                    }
                    data += " )";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Adds only what is absent: default columns from the table config, a first page of PAGELENGTH
     * rows starting at row "1", and the table's stored sort column and order. columnReturnTypeMap
     * is replaced on every call. Exceptions are logged, and the map is returned as far as it got.
     */
    private HashMap<String, Object> checkCriteria(HashMap<String, Object> criteriaHM) throws Exception {
        try {
            Row tableRow = FrameworkTableUtil.getTableInfo(tableId);
            if (!criteriaHM.containsKey("${COLUMNS}")) {
                ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableId);
                String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);
                criteriaHM.put("${COLUMNS}", columnNameList);
            }
            if (criteriaHM.get("${LIMIT}") == null) {
                HashMap<String, Object> limitMap = new HashMap<>();
                limitMap.put("pageSize", tableRow.get("PAGELENGTH").toString());
                limitMap.put("rowNumber", "1");
                criteriaHM.put("${LIMIT}", limitMap);
                criteriaHM.put("${INNERLIMIT}", limitMap);
            }
            if (criteriaHM.get("${ORDER_BY}") == null) {
                HashMap<String, Object> orderByMap = new HashMap<>();
                String sortColumn = tableRow.get("SORTCOLUMN").toString();
                String sortOrder = tableRow.get("SORTORDER").toString();
                orderByMap.put("sortColumn", sortColumn);
                orderByMap.put("sortOrder", sortOrder);
                criteriaHM.put("${ORDER_BY}", orderByMap);
            }
            criteriaHM.put("columnReturnTypeMap", FrameworkTableUtil.getTableColumnReturnTypeMap(tableId, 1L, null));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error constructing HM", e);
        }
        return criteriaHM;
    }

    /**
     * Like checkCriteria but fills only the default ordering, leaving columns and limits as given.
     */
    private HashMap<String, Object> checkCriteriaForExport(HashMap<String, Object> criteriaHM) throws Exception {
        try {
            Row tableRow = FrameworkTableUtil.getTableInfo(tableId);
            if (criteriaHM.get("${ORDER_BY}") == null) {
                HashMap<String, Object> orderByMap = new HashMap<>();
                String sortColumn = tableRow.get("SORTCOLUMN").toString();
                String sortOrder = tableRow.get("SORTORDER").toString();
                orderByMap.put("sortColumn", sortColumn);
                orderByMap.put("sortOrder", sortOrder);
                criteriaHM.put("${ORDER_BY}", orderByMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error constructing HM", e);
        }
        return criteriaHM;
    }

    public void exportReport(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
        DataTableQuery cv = DataTableQueryManager.getInstance().getCustomQuery(cvID);
        HashMap<String, Object> emberTableDetailsHashMap = new HashMap<>();
        // The user comes from the current authenticated credential, not from the request JSON.
        Long userID = AuthUtil.getUserCredential().getUserId();
        // setExportParamsMap calls constructCriteria again on this same map, so these entries are
        // recomputed there.
        HashMap<String, Object> exportParamsMap = constructCriteria(jsonData, emberTableDetailsHashMap, userID);
        exportParamsMap = setExportParamsMap(exportParamsMap, jsonData, userID);
        ExportParams exportParams = getExportParams(exportParamsMap, userID);
        exportParams.setResponse(response);
        DspExportInterface exporter = null;
        // The exporter is chosen by substring on the lowercased format, checked in the order pdf,
        // csv, xlsx, html.
        if (exportParams.getExportFormat().toLowerCase().contains("pdf")) {
            exporter = new DspPdfExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("csv")) {
            exporter = new DspCsvExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("xlsx")) {
            exporter = new DspXlsxExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("html")) {
            exporter = new DspHtmlExporter(exportParams);
        }
        exportParamsMap.put("ExportInterface", exporter);
        // This reads the visible-column string written by setExportParamsMap, because
        // constructCriteria returned the same map object that it altered there.
        String columnNameList = (String) exportParamsMap.get("${COLUMNS}");
        cv.getExportData(exportParamsMap, FrameworkTableUtil.getColumeNameList(columnNameList.split(",")));
    }

    private HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        ArrayList<HashMap<String, Object>> tableConfigList = new ArrayList<>();
        // TABLE_CONFIG_LIST is normally present from the first constructCriteria call; the else
        // branch loads the user's column config directly.
        if (exportParamsMap.containsKey("TABLE_CONFIG_LIST")) {
            tableConfigList = (ArrayList<HashMap<String, Object>>) exportParamsMap.get("TABLE_CONFIG_LIST");
        } else {
            tableConfigList = FrameworkTableUtil.getTableColumn(tableId, Long.valueOf(userID));
        }
        DataTableQuery cv = DataTableQueryManager.getInstance().getCustomQuery(cvID);
        // criteriaHM is exportParamsMap itself, so the count and the ${COLUMNS} change below land
        // in the map that is returned.
        HashMap<String, Object> criteriaHM = constructCriteria(jsonData, exportParamsMap, userID);
        int count = cv.getTableCount(criteriaHM);
        exportParamsMap.put("TOTAL_COUNT", count);
        exportParamsMap.put("VIEW_NAME", "TECHNICIAN ACTIVITY DETAILS");
        // Export limits columns to those marked visible in the configuration.
        criteriaHM.put("${COLUMNS}", FrameworkTableUtil.getVisibleColumnString(tableConfigList));
        // FILE_FORMAT is required in the request JSON; if it is missing, a JSON exception
        // propagates to exportReport's caller.
        exportParamsMap.put("FILE_FORMAT", jsonData.get("FILE_FORMAT").toString());
        exportParamsMap.put("SERVER_NAME", "DATASECURITY PLUS");
        exportParamsMap.put("ANNOTATION", "DATASECURITY PLUS");
        exportParamsMap.put("REPORT_TAB_ID", 1L);
        return exportParamsMap;
    }

    private ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String fileFormat = (String) exportParamsMap.get("FILE_FORMAT");
        // Any casing of "xls" becomes "xlsx", so "XLS" exports as xlsx. Other formats pass through
        // unchanged.
        if (fileFormat.toLowerCase().equalsIgnoreCase("xls")) {
            fileFormat = "xlsx";
        }
        ExportParams exportParams = new ExportParams();
        exportParams.setExportFormat(fileFormat);
        exportParams.setExportReportName(rb.getString("dsp.internal_auditing.technician_activity_details"));
        exportParams.setTableID(tableId);
        exportParams.setUserID(userID);
        // Export Annotation
        exportParams.setExportAnnotation(rb.getString("dsp.internal_auditing.technician_activity_details"));
        // Export File Name
        exportParams.setExportFileName(rb.getString("dsp.internal_auditing.technician_activity_details") + "." + fileFormat.toLowerCase());
        // Export File Formatted Name
        exportParams.setExport_formatted_file_name(rb.getString("dsp.internal_auditing.technician_activity_details"));
        // Export Password
        exportParams.setPassword(TechnicianHandler.getExportFilePassword(userID));
        // Additional Header
        HashMap<String, Object> additioalHeader = new HashMap<>();
        // An empty map is passed, so no extra header lines are added to the export.
        exportParams.setAdditionalHeaders(additioalHeader);
        return exportParams;
    }
}
