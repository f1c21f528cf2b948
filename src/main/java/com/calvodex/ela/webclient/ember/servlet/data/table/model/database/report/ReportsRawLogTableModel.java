/*
 * Serves a report's raw-log table from Elasticsearch indices in four stages, which the table
 * framework runs against one adapter. loadAdapter checks that the user may see the report and
 * settles the time zone, time range and date format. It also picks the indices that cover that
 * range. addCriteriaForTable then turns the report definition plus the client's criteria into a
 * bool query on the same adapter. addSortColumnsForTable sets the ordering, and postProcessResult
 * reshapes the fetched rows. The later stages cast the adapter to the concrete types that
 * loadAdapter creates, so they rely on receiving that object.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.report;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.search.util.LogTypesUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.model.ClientTableESModel;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.HashSet;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsRawLogTableModel extends ClientTableESModel {

    private static final Logger LOGGER = Logger.getLogger(ReportsRawLogTableModel.class.getName());

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler)throws BaseStatusCode {
        // Stays null if the personalized format cannot be read, and the adapter is then built with
        // a null format.
        String dateFormat = null;
        try {
            dateFormat = PersonalizeUtil.getDateTimeFormat(requestHandler.getRequest()).getString("TIME_FORMAT");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The default JVM zone is replaced only when a "request" parameter is present.
        TimeZone timeZone = TimeZone.getDefault();

        String request = requestHandler.getRequestParameter("request");

        JSONObject requestjson = tableRequestHandler.getTableIdentifier().getCustomStructureRequest();
        try{
            // A non-delegated report and a failed delegation lookup both end the call with status
            // 7426, before any adapter is built.
            if(ELAReportsUtil.isReportNotDelegated(requestjson.getLong("REPORT_ID"), requestHandler.getUserID())){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } catch(DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while checking Report delegation for user {0}, for report id {1}, Exception :: {2}", new Object[]{requestHandler.getUserID(), requestjson.getLong("REPORT_ID"), e});
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        long startTime, endTime;
        // The "request" JSON parameter takes precedence over the table's stored structure request
        // for the zone and time range; when a time is missing there, optLong gives 0.
        if (request != null) {
            JSONObject reqJsonObject = new JSONObject(request);
            timeZone = TimeZone.getTimeZone(reqJsonObject.optString("TIMEZONE"));
            startTime = reqJsonObject.optLong("START_TIME");
            endTime = reqJsonObject.optLong("END_TIME");
        } else {
            startTime = requestjson.optLong("START_TIME");
            endTime = requestjson.optLong("END_TIME");
        }

        ReportsRawLogsDataAdapter tableDataAdapter = new ReportsRawLogsDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(), timeZone, dateFormat);
        tableDataAdapter.setStartTime(startTime);
        tableDataAdapter.setEndTime(endTime);
        try {
            HashSet<String> indicesSet = new HashSet();
            ELAReports reports = new ELAReports(requestjson.optLong("REPORT_ID"));
            tableDataAdapter.setReportName(reports.getReportName());
            tableDataAdapter.setSessionId(requestHandler.getRequest().getSession().getId());
            String indexType = reports.getIndexType();
            // The darkweb_ unarchive result gates both branches below. If it equals
            // NOSPACE_AVAILABLE_FOR_UNARCHIVE, neither branch runs and the adapter gets an empty
            // index array. Times are divided by 1000 with integer truncation, e.g. 1700000000999
            // becomes 1700000000.
            boolean darkwebUnArchiveCheck = ArchiveManager.unArchiveIndices(Node.getClient(), startTime / 1000, endTime / 1000, true, "darkweb_") != DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE;
            // A report with its own index type other than LOGINDEX reads that type's indices. The
            // logs_ unarchive call below is made only when this condition fails.
            if (indexType != null && !indexType.equals("LOGINDEX") && darkwebUnArchiveCheck) {
                indicesSet = LogIndexer.getIndicesSet(indexType);
            } else if (ArchiveManager.unArchiveIndices(Node.getClient(), startTime / 1000, endTime / 1000, true, "logs_") != DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE && darkwebUnArchiveCheck) {
                indicesSet = LogIndexer.getLogIndicesSet();
            }
            // Narrows the candidate indices to those LogSearchUtils reports as falling within the
            // same seconds range.
            HashSet selIndicesSet = LogSearchUtils.getIndicesInRange(indicesSet, startTime / 1000, endTime / 1000);
            String[] indices = (String[]) selIndicesSet.toArray(new String[selIndicesSet.size()]);
            tableDataAdapter.setIndices(indices);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting Index Type", e);
        }
        return tableDataAdapter;
    }

    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        JSONObject request = tableRequestHandler.getTableIdentifier().getCustomStructureRequest();
        try {
            // Builds the report query model from the stored report ID; the client's table
            // parameters override only the values they supply.
            ELAReports reports = new ELAReports(request.getLong("REPORT_ID"));
            if (request.optBoolean("IS_WINDOWS")) {
                reports.setWindows(true);
            }
            reports.setUserID(requestHandler.getUserID());
            // Table-level START_TIME and END_TIME win when present; otherwise the stored structure
            // request's values are used, defaulting to 0.
            Long startTime = tableRequestHandler.getOptLong("START_TIME", null);
            Long endTime = tableRequestHandler.getOptLong("END_TIME", null);
            reports.setStartTime(startTime != null ? startTime : request.optLong("START_TIME"));
            reports.setEndTime(endTime != null ? endTime : request.optLong("END_TIME"));
            reports.setTimeZone(requestHandler.getTimeZone());
            // TIME_FILTER defaults to 0 when absent and is turned into its filter string by
            // ELAReportsUtil.
            reports.setTimeFilter(ELAReportsUtil.getTimeFilterString((Integer) tableRequestHandler.getOptObject("TIME_FILTER", 0)));
            JSONObject filter = (JSONObject) tableRequestHandler.getOptObject("CRITERIA", null);
            if (filter != null) {
                // Criteria sent without either wrapper key are treated as plain filter criteria,
                // e.g. {"x":1} becomes {"filterCriteria":{"x":1}}, so the calls below find them
                // under filterCriteria.
                if (!filter.has("deviceCriteria") && !filter.has("filterCriteria")) {
                    filter = new JSONObject().put("filterCriteria", filter);
                }
            } else {
                filter = new JSONObject();
            }
            // The request is adjusted first, then device and criteria filters are copied onto the
            // report; getQuery must come after these so the query reflects them.
            ReportsUtil.modifyReportsRequest(filter, requestHandler);
            ELAReportsUtil.addDeviceFilter(filter, reports);
            ELAReportsUtil.addCriteriaFilter(filter, reports);
            ReportsRawLogsDataAdapter adapter = (ReportsRawLogsDataAdapter) tableDataAdapter;
            BoolQueryBuilder query = ReportsQueryBuilder.getQuery(reports);
            // Adds a must clause from LogTypesUtil when the stored request asks to exclude those
            // log types.
            if(request.optBoolean("EXCLUDE_APP_FIM_SECURITY_LOGS")){
                query.must(LogTypesUtil.getAppFimSecLogsExcludedQuery());
            }
            adapter.setCriteria(query);
            adapter.setWindows(reports.isWindows());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error while adding Criteria::", e);
        }
    }

    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        ReportsRawLogsDataAdapter adapter = (ReportsRawLogsDataAdapter) tableDataAdapter;
        // The result of transformData replaces the raw array, so the caller receives the reshaped
        // rows.
        resultJSONArray = adapter.transformData(resultJSONArray);
        return resultJSONArray;
    }

    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler baseTableHandler, ClientTableDataAdapter baseTableAdapter) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) baseTableHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) baseTableAdapter;
        String sortBy = tableHandler.getOptString("SORTBY", null);
        // Only SORTTYPE "1" means descending; a missing value or any other string sorts ascending.
        Boolean isAscending = !tableHandler.getOptString("SORTTYPE", "0").equals("1") ? true : false;
        // A null or empty SORTBY falls back to newest-first by TIME.
        if (sortBy != null && !sortBy.equals("")) {
            tableAdapter.addSort(sortBy, isAscending);
        } else {
            tableAdapter.addSort("TIME", false);
        }
    }



}
