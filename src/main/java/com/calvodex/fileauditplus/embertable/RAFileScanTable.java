/*
 * Builds the file scan report table from RAIncidents rows for the client-side table framework.
 * getData and getCount both go through constructReportProperties, which merges the request's
 * time-period filter with the framework's search criteria and adds the sort column and range.
 * getData then joins RAPolicies to resolve policy names and formats each row for display, while
 * getCount runs the same criteria as a count query. exportReport takes a separate path:
 * constructCriteria, checkCriteriaForExport and setExportParamsMap reshape the client JSON into a
 * parameter map keyed by placeholders. The single shared instance holds no state of its own.
 */
package com.calvodex.fileauditplus.embertable;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.objects.reports.view.inputs.TimePeriodInput;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>RAFileScanTable</code> implements the DefaultEmberTable to marshal the contents of the file scan report table using
 * the new Client side framework.
 */
public class RAFileScanTable implements DefaultEmberTable {

	
        private static volatile RAFileScanTable instance = null;

        /**
         * Same double-checked locking as the other table singletons: the volatile read avoids
         * locking once the instance exists, and the inner check stops a second creation under
         * contention.
         */
        public static RAFileScanTable getInstance() {
                if (instance == null) {
                        synchronized (RAFileScanTable.class) {
                                if (instance == null) {
                                        instance = new RAFileScanTable();
                                }
                        }
                }
                return instance;
        }

    /**
     * Edits the client input in place before building parameters: EXPORT_FORMAT is copied into
     * FILE_FORMAT, and SORT_DATA is rewritten from the client's column_value and isAscSorted keys
     * into SORT_COLUMN and SORT_ORDER. Any exception, such as a missing EXPORT_FORMAT or sort key,
     * is printed and not rethrown.
     */
    public void exportReport(EmberTable emberTable, HttpServletResponse response) {
        try {
            JSONObject jsonData = emberTable.getClientInput();
            this.constructReportProperties(emberTable);
            String exportFormat = (String)jsonData.get("EXPORT_FORMAT");
            jsonData.put("FILE_FORMAT", exportFormat);
            Long userID = AuthUtil.getUserCredential().getUserId();
            HashMap<String, Object> emberTableDetailsHashMap = new HashMap<String, Object>();
            if (jsonData.has("SORT_DATA")) {
                JSONObject sortData = (JSONObject)jsonData.get("SORT_DATA");
                String sortColumnName = sortData.get("column_value").toString();
                Boolean sortColumnOrder = sortData.getBoolean("isAscSorted");
                // The client's sort object is replaced rather than edited, so only the two renamed
                // keys reach constructCriteria.
                sortData = new JSONObject();
                sortData.put("SORT_COLUMN", (Object)sortColumnName);
                sortData.put("SORT_ORDER", (Object)sortColumnOrder);
                jsonData.put("SORT_DATA", (Object)sortData);
            }
            // The map starts empty and constructCriteria fills it in place and returns that same
            // object, so every later step works on one shared map.
            HashMap<String, Object> exportParamsMap = this.constructCriteria(jsonData, emberTableDetailsHashMap, userID);
            // Adds the table's stored default order only when the request produced no ${ORDER_BY}.
            exportParamsMap = this.checkCriteriaForExport(exportParamsMap);
            exportParamsMap = this.setExportParamsMap(exportParamsMap, jsonData, userID);
            this.getExportParams(exportParamsMap, userID);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Maps the client JSON onto placeholder keys such as ${COLUMNS}, ${LIMIT}, ${searchCriteria},
     * ${ORDER_BY}, ${SCAN_TIME} and ${TIME_GENERATED}, writing into inputParams and returning it.
     * Each section is read only when its key is present. It also adds REPORT_INPUT to
     * inputParamsJSON. If a step fails, the error is printed and the partly filled map is still
     * returned.
     */
    private HashMap<String, Object> constructCriteria(JSONObject inputParamsJSON, HashMap<String, Object> inputParams, Long userId) {
        Long tableId = (Long)DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:103");
        try {
            FrameworkTableUtil.getTableInfo(tableId);
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableId, userId);
            inputParams.put("TABLE_CONFIG_LIST", tableConfigList);
            String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);
            inputParams.put("${COLUMNS}", columnNameList);
            if (inputParamsJSON.has("PAGE_CRITERIA")) {
                JSONObject pageData = inputParamsJSON.getJSONObject("PAGE_CRITERIA");
                HashMap<String, String> limitMap = new HashMap<String, String>();
                // Paging values are stored as strings, and the same map object is placed under
                // both ${LIMIT} and ${INNERLIMIT}.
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
            if (inputParamsJSON.has("TIME_PERIOD_FILTER")) {
                // Copying the time filter into REPORT_INPUT makes the REPORT_INPUT branch below
                // run for the same request as well.
                inputParamsJSON.put("REPORT_INPUT", inputParamsJSON.getJSONObject("TIME_PERIOD_FILTER"));
                JSONObject timeFilterObject = inputParamsJSON.getJSONObject("TIME_PERIOD_FILTER");
                if (timeFilterObject.has("TIME_PERIOD")) {
                    HashMap timePeriodObj;
                    HashMap<String, Object> fromAndToTime = new HashMap<String, Object>();
                    JSONObject timePeriodObject = timeFilterObject.getJSONObject("TIME_PERIOD");
                    HashMap<String, Object> reportInputMap = new HashMap<String, Object>();
                    TimePeriodInput timePeriod = new TimePeriodInput("TIME_PERIOD");
                    // TimePeriodInput resolves the period object into a TIME_PERIOD_MAP entry
                    // carrying FROM and TO, the same way constructReportProperties does.
                    timePeriod.setInputValue(timePeriodObject, reportInputMap);
                    timePeriodObj = (HashMap)reportInputMap.get("TIME_PERIOD_MAP");
                    // shift the period bounds by the local UTC offset, in seconds
                    TimeZone tz = TimeZone.getDefault();
                    Date now = new Date();
                    // getOffset returns milliseconds for the current instant, and dividing by 1000
                    // gives seconds. For example, a zone at UTC+05:30 gives 19800000 ms, so 19800
                    // is added to both FROM and TO. The offset is taken for now, not for the dates
                    // inside the period.
                    int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
                    fromAndToTime.put("FROM", (Long)timePeriodObj.get("FROM") + (long)offsetFromUtc);
                    fromAndToTime.put("TO", (Long)timePeriodObj.get("TO") + (long)offsetFromUtc);
                    inputParams.put("${SCAN_TIME}", fromAndToTime);
                }
            }
            if (inputParamsJSON.has("REPORT_INPUT")) {
                // InputManager fills inputParams from REPORT_INPUT. The FROM and TO of
                // ${TIME_GENERATED} are then turned into Long by parsing their string forms, so
                // that entry must exist whenever REPORT_INPUT is present.
                InputManager.setInputValue(inputParamsJSON, inputParams);
                HashMap<String, Object> fromAndToTime = (HashMap<String, Object>)inputParams.get("${TIME_GENERATED}");
                fromAndToTime.put("FROM", Long.parseLong(fromAndToTime.get("FROM").toString()));
                fromAndToTime.put("TO", Long.parseLong(fromAndToTime.get("TO").toString()));
                inputParams.put("${TIME_GENERATED}", fromAndToTime);
            }
            // Names RAIncidents as the only table in the parameter map; columnConfig and
            // columnReturnTypeMap describe the columns of this ember table.
            ArrayList<String> tablenames = new ArrayList<String>();
            tablenames.add("RAIncidents");
            inputParams.put("TABLE_LIST", tablenames);
            inputParams.put("columnConfig", FrameworkTableUtil.getTableColumn(tableId));
            inputParams.put("columnReturnTypeMap", FrameworkTableUtil.getTableColumnReturnTypeMap(tableId, 1L, null));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return inputParams;
    }

    /**
     * Falls back to the table's stored SORTCOLUMN and SORTORDER only when no ${ORDER_BY} was built
     * from the request; an existing entry is left as it is. Errors are printed and the map is
     * returned unchanged.
     */
    private HashMap<String, Object> checkCriteriaForExport(HashMap<String, Object> criteriaHM) throws Exception {
        try {
            Row tableRow;
            Long tableId = (Long)DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:103");
            
                tableRow = FrameworkTableUtil.getTableInfo(tableId);
            
            if (criteriaHM.get("${ORDER_BY}") == null) {
                HashMap<String, Object> orderByMap = new HashMap();
                String sortColumn = tableRow.get("SORTCOLUMN").toString();
                String sortOrder = tableRow.get("SORTORDER").toString();
                orderByMap.put("sortColumn", sortColumn);
                orderByMap.put("sortOrder", sortOrder);
                criteriaHM.put("${ORDER_BY}", orderByMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaHM;
    }

    private HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
        Long tableId = (Long)DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:103");
        ArrayList<HashMap<String, Object>> tableConfigList = new ArrayList<HashMap<String, Object>>();
        // Prefers the column list that constructCriteria already stored, and queries the user's
        // column configuration only when that key is absent.
        tableConfigList = exportParamsMap.containsKey("TABLE_CONFIG_LIST") ? (ArrayList)exportParamsMap.get("TABLE_CONFIG_LIST") : FrameworkTableUtil.getTableColumn(tableId, userID);
        // constructCriteria runs a second time on the same map and returns it, so criteriaHM and
        // exportParamsMap are one object. Entries are rebuilt from the same JSON. A default
        // ${ORDER_BY} added by checkCriteriaForExport survives unless SORT_DATA is present.
        HashMap<String, Object> criteriaHM = this.constructCriteria(jsonData, exportParamsMap, userID);
        int count = 0;
        exportParamsMap.put("TOTAL_COUNT", count);
        exportParamsMap.put("REPORT_NAME","File Scan Report");
        // Because criteriaHM is exportParamsMap, this replaces the full column string from
        // constructCriteria with the visible columns only.
        criteriaHM.put("${COLUMNS}", FrameworkTableUtil.getVisibleColumnString(tableConfigList));
        // FILE_FORMAT was copied from EXPORT_FORMAT in exportReport; the JSON get throws if that
        // key is missing.
        exportParamsMap.put("FILE_FORMAT", jsonData.get("FILE_FORMAT").toString());
        exportParamsMap.put("SERVER_NAME", "DATASECURITY PLUS");
        exportParamsMap.put("ANNOTATION", "File scan report");
        exportParamsMap.put("DOMAIN_ID", null);
        return exportParamsMap;
    }

    private ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
        Long tableId = (Long)DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:103");
        FrameworkTableUtil.getTableColumn(tableId, userID);
        String fileFormat = (String)exportParamsMap.get("FILE_FORMAT");
        if (fileFormat.toLowerCase().equalsIgnoreCase("xls")) {
            fileFormat = "xlsx";
        }
        ExportParams exportParams = new ExportParams();
        return exportParams;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            emberTable.getClientInput();
            HashMap<String, Object> reportProfileProperties = this.constructReportProperties(emberTable);
            ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
            Table baseTable = Table.getTable("RAIncidents");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Criteria searchCriteria = (Criteria)reportProfileProperties.get("SEARCH_CRITERIA");
            if (searchCriteria != null) {
                sq.setCriteria(searchCriteria);
            }
            Table joinTable = Table.getTable("RAPolicies");
            sq.addJoin(new Join(baseTable, joinTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = (SortColumn)reportProfileProperties.get("SORT_COLUMN");
            if (sortColumn != null) {
                sq.addSortColumn(sortColumn);
            }
            sq.setRange((Range)reportProfileProperties.get("RANGE"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // Only RAIncidents rows drive the loop; the matching RAPolicies row for each incident
            // is looked up in the same DataObject.
            Iterator iter = dataObj.getRows("RAIncidents");
            while (iter.hasNext()) {
                HashMap<String, Object> returnListMap = new HashMap<String, Object>();
                Row dataRow = (Row)iter.next();
                returnListMap.put("INCIDENT_ID", dataRow.get("INCIDENT_ID"));
                returnListMap.put("FILE_NAME", dataRow.get("FILE_NAME"));
                String fileLocation = (String)dataRow.get("LOCATION");
                String locationText = fileLocation;
                // Long locations are cut for display. For example, a 130-character path becomes
                // its first 100 characters followed by " ...", while FULL_LOCATION keeps the whole
                // value.
                if (fileLocation.length() > 100) {
                    locationText = fileLocation.substring(0, 100) + " ...";
                }
                returnListMap.put("LOCATION", locationText);
                returnListMap.put("FULL_LOCATION", fileLocation);
                Timestamp scanTime = (Timestamp)dataRow.get("SCAN_TIME");
                // A new formatter is built for each row from the pattern TimeUtil returns, and
                // SimpleDateFormat renders the timestamp in the JVM's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat((String)TimeUtil.getDateFormat());
                String scanTimeStr = dateFormat.format(scanTime);
                returnListMap.put("SCAN_TIME", scanTimeStr);
                Long policyId = (Long)dataRow.get("POLICY_ID");
                // Finds the joined policy by POLICY_ID. When none is found, the name is read from
                // the incident row's own POLICY_NAME column instead. Either way the stored name is
                // passed through the resource bundle's getString.
                Row policyRow = dataObj.getRow("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), (Object)policyId, 0));
                if (policyRow != null) {
                    returnListMap.put("POLICY_NAME", rb.getString((String)policyRow.get("POLICY_NAME")));
                } else {
                    returnListMap.put("POLICY_NAME", rb.getString((String)dataRow.get("POLICY_NAME")));
                }
                returnListMap.put("NO_OF_OCCURRENCES", (Integer)dataRow.get("NO_OF_OCCURRENCES"));
                resultList.add(returnListMap);
            }
            return resultList;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCount(EmberTable emberTable) {
        try {
            emberTable.getClientInput();
            HashMap<String, Object> reportProfileProperties = this.constructReportProperties(emberTable);
            Table baseTable = Table.getTable("RAIncidents");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Criteria searchCriteria = (Criteria)reportProfileProperties.get("SEARCH_CRITERIA");
            if (searchCriteria != null) {
                sq.setCriteria(searchCriteria);
            }
            sq.addSelectColumn(Column.getColumn(null, "*").count());
            int count = QueryUtil.getCount(sq);
            return count;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds the query parts shared by getData and getCount. SEARCH_CRITERIA is the framework
     * search criteria, the time criteria, both joined with and, or absent when neither exists.
     * SORT_COLUMN and RANGE are stored even when null.
     */
    private HashMap<String, Object> constructReportProperties(EmberTable emberTable) throws JSONException {
        HashMap<String, Object> reportProfileProperties = new HashMap<String, Object>();
        JSONObject jsonData = emberTable.getClientInput();
        Criteria timeCriteria = null;
        if (jsonData.has("TIME_PERIOD_FILTER")) {
            JSONObject timeFilterObject = jsonData.getJSONObject("TIME_PERIOD_FILTER");
            if (timeFilterObject.has("TIME_PERIOD")) {
                
                JSONObject timePeriodObject = timeFilterObject.getJSONObject("TIME_PERIOD");
            	HashMap<String, Object> reportInputMap = new HashMap<String, Object>();
            	TimePeriodInput timePeriod = new TimePeriodInput("TIME_PERIOD");
            	timePeriod.setInputValue(timePeriodObject, reportInputMap);
            	HashMap timePeriodObj = (HashMap) reportInputMap.get("TIME_PERIOD_MAP");
                // The period bounds are multiplied by 1000 because Timestamp takes milliseconds,
                // so FROM 86400 becomes 86400000 ms. Unlike constructCriteria, no UTC offset is
                // added here.
                Timestamp from_time = new Timestamp((Long)timePeriodObj.get("FROM") * 1000);
                Timestamp to_time = new Timestamp((Long)timePeriodObj.get("TO") * 1000);
                // SCAN_TIME is bounded at both ends of the period, with the framework's comparator
                // codes for the lower and upper limit.
                timeCriteria = new Criteria(Column.getColumn("RAIncidents", "SCAN_TIME"), (Object)from_time, 5);
                timeCriteria = timeCriteria.and(new Criteria(Column.getColumn("RAIncidents", "SCAN_TIME"), (Object)to_time, 7));
            }
        }
        Criteria searchCriteria = emberTable.getSearchCriteria("RAIncidents");
        if (searchCriteria != null) {
            if (timeCriteria != null) {
                reportProfileProperties.put("SEARCH_CRITERIA", searchCriteria.and(timeCriteria));
            } else {
                reportProfileProperties.put("SEARCH_CRITERIA", searchCriteria);
            }
        } else if (timeCriteria != null) {
            reportProfileProperties.put("SEARCH_CRITERIA", timeCriteria);
        }
        // Sort and range come straight from the EmberTable request state for RAIncidents; a
        // missing sort leaves the query unsorted in getData.
        SortColumn tableConfigSort = emberTable.getSortColumn("RAIncidents");
        reportProfileProperties.put("SORT_COLUMN", tableConfigSort);
        reportProfileProperties.put("RANGE", emberTable.getRange());
        return reportProfileProperties;
    }
}
