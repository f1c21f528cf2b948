/*
 * Serves cloud-app discovery requests through a lazily created singleton: each public method reads
 * a JSON body from the servlet request, works with report, view or app managers, and writes a JSON
 * string back. The report-parameter call resolves a report from a crunch type and returns the ids
 * of its table and graph views. The table and graph data calls look up a cached report view by
 * VIEW_ID, querying the default crunch table when no tableName is given. The three write calls
 * block demo servers, change sanctioned or banned domains, start a sync job, and hand a technician
 * audit entry to the auditing utility in a finally block before replying.
 */
package com.calvodex.dsp.client.api.handler.casbop.cloudapp;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.aa.AppAuthorizedManager;
import com.calvodex.dsp.casb.component.config.aa.AppManager;
import com.calvodex.dsp.casb.component.config.ab.AppBannedManager;
import com.calvodex.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchManager;
import com.calvodex.dsp.casb.component.dashboard.graph.CasbDashGraphManager;
import com.calvodex.dsp.casb.constants.CasbCloudappConstants;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.embertable.cloudapp.CloudappEmberUtil;
import com.me.dsp.casb.op.component.reports.objects.CasbReportView;
import com.me.dsp.casb.op.framework.reports.CasbFWReport;
import com.me.dsp.casb.op.framework.reports.CasbFWReportAndViewCache;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbCloudappRest {

    /**
     * Volatile, so a thread that passes the unsynchronized null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile CasbCloudappRest instance = null;
    private static final Logger LOGGER = Logger.getLogger(CasbCloudappRest.class.getName());

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static CasbCloudappRest getInstance() {
        if (instance == null) {
            synchronized (CasbCloudappRest.class) {
                if (instance == null) {
                    instance = new CasbCloudappRest();
                }
            }
        }
        return instance;
    }

    /**
     * Reads FILTER_DATA, resolves the report for the requested crunch type, and replies with that
     * report's JSON, its view ids, the cloud-app filters and whether a threat feed token is
     * configured.
     */
    public void getCloudappReportParam(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            JSONObject returnObject = new JSONObject();
            JSONObject filter = requestJSON.getJSONObject("FILTER_DATA");
            // crunchByTypeId falls back to the string "1" when the filter lacks it; the returned
            // JSON must hold a groupBy object with crunchByTypeValue and reportName, or
            // getJSONObject or getInt throws and the catch below is taken.
            JSONObject reportJson = CloudappEmberUtil.getReportsJson(filter.optString("crunchByTypeId", "1"));
            // The filter's crunchByTypeId is replaced by the numeric value from the report JSON,
            // so the later getCloudappFilters call receives the resolved value rather than the raw
            // request string.
            filter.put(CasbCloudappConstants.crunchByTypeId.toString(), reportJson.getJSONObject("groupBy").getInt("crunchByTypeValue"));
            Long reportId = ((AdapterServerUtilsBase) ImplSwitcher.getInstance(AdapterServerUtilsBase.class)).queryIdWithReportName(reportJson.getJSONObject("groupBy").getString("reportName"));
            CasbFWReport report = CasbFWReportAndViewCache.getReport(reportId);
            List<Long> tempViewIds = report.viewIds();
            // Views are sorted by return type; if several views share a type, the last one in
            // viewIds order wins, and views of any other type are left out.
            for (Long viewId : tempViewIds) {
                Long returnType = report.reportView(viewId).getViewReturnType();
                if (returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
                    returnObject.put("TABLE_VIEW", viewId);
                } else if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
                    returnObject.put("GRAPH_VIEW", viewId);
                }
            }
            returnObject.put("report", reportJson);
            CloudappEmberUtil.getCloudappFilters(returnObject, filter);
            String threatApiKey = ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatAuthToken();
            // A null token and an empty token both give false, so is_threatConf is true only for a
            // non-empty token.
            Boolean is_threatConf = threatApiKey != null && !threatApiKey.isEmpty();            
            returnObject.put("is_threatConf", is_threatConf);
            
            JsonResponse.getInstance().sendResponse(response, returnObject.toString());
        } catch (Exception e) {
            // Any failure, including a missing FILTER_DATA, is only printed; this method writes no
            // response body in that case.
            e.printStackTrace();
        }
    }

    /**
     * Returns one view's table rows: it adds a single-entry TABLE_LIST to the request JSON and
     * hands the whole request to the cached view.
     */
    public void getCloudappData(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            JSONObject filter = requestJSON.getJSONObject("FILTER_DATA");
            // optLong yields 0 when VIEW_ID is absent, and that 0 goes to the cache lookup as is.
            Long viewID = requestJSON.optLong("VIEW_ID");
            JSONArray tableList = new JSONArray();
            JSONObject returnListMap = new JSONObject();
            // Only one table is ever queried; without tableName the default template crunch table
            // name is used.
            if (filter.has("tableName")) {
                tableList.put(filter.getString("tableName"));
            } else {
                tableList.put(CasbUCrunchManager.CP_DEFAULT_TEMPLATE_TABLE.CpCrunch_0_0_0_0.name());
            }
            requestJSON.put("TABLE_LIST", tableList);
            CasbReportView reportView = (CasbReportView) CasbFWReportAndViewCache.getReportView(viewID);
            // The current user's id is set on the view before getViewData, which then receives the
            // request JSON carrying TABLE_LIST.
            Long userID = AuthUtil.getUserCredential().getUserId();
            reportView.setUserID(userID);
            returnListMap.put("TABLE_DATA", reportView.getViewData(requestJSON));
            JsonResponse.getInstance().sendResponse(response, returnListMap.toString());
        } catch (Exception ex) {
           // Exceptions are logged at INFO and no response body is written.
           LOGGER.log(Level.INFO, "Casb - getCloudappData - Exception : ", ex);
        }
    }

    /**
     * Builds graph data for one view with the same TABLE_LIST and user setup as getCloudappData,
     * then transforms the raw data with the view's graph columns and converts it to the graph
     * format.
     */
    public void getGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            JSONObject filter = requestJSON.getJSONObject("FILTER_DATA");
            JSONObject returnListMap = new JSONObject();
            Long viewID = requestJSON.optLong("VIEW_ID");
            JSONArray tableList = new JSONArray();
            if (filter.has("tableName")) {
                String tableName = filter.getString("tableName");
                tableList.put(tableName);
            } else {
                tableList.put(CasbUCrunchManager.CP_DEFAULT_TEMPLATE_TABLE.CpCrunch_0_0_0_0.name());
            }
            requestJSON.put("TABLE_LIST", tableList);
            CasbReportView reportView = (CasbReportView) CasbFWReportAndViewCache.getReportView(viewID);
            Long userID = AuthUtil.getUserCredential().getUserId();
            reportView.setUserID(userID);
            JSONObject rawData = reportView.getViewDataAsRawFormat(requestJSON);
            // A null raw result becomes an empty object, so transform and rawDataToEmberGraph
            // always receive a JSONObject.
            rawData = rawData != null ? rawData : new JSONObject();
            rawData = CasbDashGraphManager.transform(rawData, reportView.getGraphColumns());
            JSONObject graphData = reportView.rawDataToEmberGraph(rawData);
            // sizeUnit is copied only when the transformed raw data carries it, and it is turned
            // into a string whatever its JSON type.
            if (rawData.has("sizeUnit")) {
                String sizeUnit = (rawData.get("sizeUnit")).toString();
                graphData.put("sizeUnit", sizeUnit);
            }
            CasbDashGraphManager.convertXLabelAndYLabel(graphData); 
            // graphTitle is a one-element array holding the view name object.
            JSONArray graphTitle = new JSONArray();
            graphTitle.put(reportView.getViewNameAsJSONObj());
            graphData.put("graphTitle", graphTitle);
            returnListMap.put("GRAPH_DATA", graphData);
            JsonResponse.getInstance().sendResponse(response, returnListMap.toString());
        } catch (Exception ex) {
           LOGGER.log(Level.INFO, "Casb - getGraphData - Exception : ", ex);
        }
    }

    /**
     * Unlike the other read calls, failures propagate to the caller, since nothing is caught here.
     */
    public void getCloudappCategories(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJson = CasbClientUtils.getJson(request);
        JSONObject returnListMap = new JSONObject();
        String tableName = requestJson.optString("tableName");
        // optString gives an empty string for a missing key, so a missing and an empty tableName
        // both fall back to the default crunch table.
        if (tableName.isEmpty()) {
            tableName = CasbUCrunchManager.CP_DEFAULT_TEMPLATE_TABLE.CpCrunch_0_0_0_0.name();
        }
        CloudappEmberUtil.getCloudappCategories(returnListMap, tableName);
        JsonResponse.getInstance().sendResponse(response, returnListMap.toString());
    }

    /**
     * Marks the posted domains as sanctioned, starts the sync job and audits the attempt; the
     * alert JSON reply is sent only after auditing has run.
     */
    public void addToAuthorized(HttpServletRequest request, HttpServletResponse response) {
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Cloudapp Discovery", "Add to Sanctioned application", "Addition");
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONArray domain = new JSONArray();
        try {
            // On a demo server this throw sends control to the failure branch, so nothing is
            // changed, yet a failure alert and an audit entry still result.
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            // domain keeps its empty initial value if reading the body fails, so the failure
            // message then shows an empty array.
            domain = requestJSON.getJSONArray("domain");
            AppAuthorizedManager.getInstance().directReview(domain);            
            // The sync job is created only after directReview returns without throwing.
            AppManager.createAaAbSyncThreadJob();
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.added(rb));
            // The success text gets two arguments, the domain count and then the array text, e.g.
            // 2 and ["a.com","b.com"] for two domains.
            String auditMsg = rb.getString("dsp.webgateway.cloudapp.aa.add_success", new String[]{String.valueOf(domain.length()), domain.toString()});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - add - crunch data -To sanctioned- Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
            String auditMsg = rb.getString("dsp.applications.aa.add_failure", new String[]{domain.toString()});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
        } finally {
            // Runs on success and failure alike, so every attempt is audited, including
            // demo-blocked ones.
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    /**
     * Mirrors addToAuthorized but hands the domains to the banned-app manager and uses the ab
     * message keys.
     */
    public void addToBanned(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Cloudapp Discovery", "Add to Banned application", "Addition");
        JSONArray domain = new JSONArray();
        try {
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            domain = requestJSON.getJSONArray("domain");
            AppBannedManager.getInstance().directReview(domain);
            AppManager.createAaAbSyncThreadJob();
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.added(rb));
            String auditMsg = rb.getString("dsp.webgateway.cloudapp.ab.add_success", new String[]{String.valueOf(domain.length()), domain.toString()});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        } catch (Exception ex) {
            // The failure key takes only the domain array, not its count.
            String auditMsg = rb.getString("dsp.applications.ab.add_failure", new String[]{domain.toString()});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - add - crunch data -to banned - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    /**
     * Removes the posted domains through the authorized-app manager's deleteExistingDomains,
     * starts the sync job, and audits the call as a domain deletion under configuration settings.
     */
    public void addToShadow(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Delete Domains", "Deletion");
        JSONArray domain = new JSONArray();
        try {
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            domain = requestJSON.getJSONArray("domain");
            AppAuthorizedManager.getInstance().deleteExistingDomains(domain);
            AppManager.createAaAbSyncThreadJob();
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
            String auditMsg = rb.getString("dsp.webgateway.cloudapp.aa.ab.delete_success", new String[]{String.valueOf(domain.length()), domain.toString()});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        } catch (Exception ex) {
            // Here the failure text also carries the domain count, which is 0 when the body could
            // not be read.
            String auditMsg = rb.getString("dsp.webgateway.cloudapp.aa.ab.delete_failure", new String[]{String.valueOf(domain.length()), domain.toString()});
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - add - crunch data -To shadow- Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }
}
