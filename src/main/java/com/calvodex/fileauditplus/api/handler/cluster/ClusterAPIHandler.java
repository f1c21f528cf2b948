/*
 * Serves the cluster pages' HTTP requests. Most handlers parse a JSON object from the
 * CLUSTER_REQ_PARAM request parameter and pass it to ClusterManager, EmberTable or
 * FileServerManager. They write the result back as a JSON string through JsonResponse. Read
 * handlers return data or i18n message keys, while the add, delete and sync handlers also write an
 * internal audit entry with a severity and action type. Handlers keep nothing between requests
 * except the shared singleton, so concurrent requests do not interact through this class.
 */
package com.calvodex.fileauditplus.api.handler.cluster;

import com.calvodex.dsp.fileaudit.component.cluster.ClusterManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.ClusterConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless request handler reached through getInstance, so one instance is shared by all callers.
 */
public class ClusterAPIHandler {

    private static Logger logger = Logger.getLogger(ClusterAPIHandler.class.getName());

    /**
     * volatile makes a thread that sees a non-null reference also see the fully built object,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile ClusterAPIHandler instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static ClusterAPIHandler getInstance() {
        if (instance == null) {
            synchronized (ClusterAPIHandler.class) {
                if (instance == null) {
                    instance = new ClusterAPIHandler();
                }
            }
        }
        return instance;
    }

    public void getClusterInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The org.json constructor throws JSONException if the parameter is not valid JSON text,
        // so the exception reaches the caller before any response is written.
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        HashMap<Object, Object> returnListMap = new HashMap();
        // Both keys must be present even though only clusterID is read; for example
        // {"clusterID":5} without DOMAIN_ID gets the invalid_cluster_params key.
        if(jsonData.has("clusterID") && jsonData.has("DOMAIN_ID")) {
            HashMap<String, Object> clusterDetails = ClusterManager.getClusterInfo(jsonData.getLong("clusterID"));
            // A null result means ClusterManager found no cluster for that ID, reported as the
            // invalid_cluster_id key rather than an error.
            if (clusterDetails != null) {
                returnListMap.put(ClusterConstants.CLUSTER_INFO, clusterDetails);
            } else {
                returnListMap.put("MESSAGE", "fap.cluster.invalid_cluster_id");
            }
        } else {
            returnListMap.put("MESSAGE", "fap.cluster.invalid_cluster_params");
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * Builds two tables from the same request JSON and returns both in one map, under
     * nodeConfigTable and capConfigTable.
     */
    public void getClusterConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        // The table ID is resolved from a fixed key string; the request JSON is handed to
        // EmberTable unchanged, so both tables get the same request options.
        Long tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:78");
        EmberTable et = new EmberTable(tableID, jsonData);
        HashMap<Object, Object> returnListMap = new HashMap();
        returnListMap.put("nodeConfigTable", et.getEmberTableDataFormat());
        Long capConfigtableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:79");
        EmberTable capConfigTable = new EmberTable(capConfigtableID, jsonData);
        returnListMap.put("capConfigTable", capConfigTable.getEmberTableDataFormat());
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void validateCluster(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        HashMap<Object, Object> returnListMap;
        // Only clusterName is checked; getLong throws JSONException if DOMAIN_ID is absent, and
        // the exception propagates out of this method.
        if (jsonData.has("clusterName")) {
            // toString accepts a name sent as any JSON type, so a number is validated as its text
            // form.
            returnListMap = ClusterManager.validateClusterName(jsonData.get("clusterName").toString(), jsonData.getLong("DOMAIN_ID"));
        } else {
            returnListMap = new HashMap<>();
            returnListMap.put("status", false);
            returnListMap.put("MESSAGE", "fap.config.cluster.enter_valid_cluster_name");
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void getClusterNodeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        HashMap<Object, Object> returnListMap;
        // Same presence guard as getClusterInfo; the IDs are not read here and reach the table
        // only through jsonData.
        if(jsonData.has("clusterID") && jsonData.has("DOMAIN_ID")) {
            Long tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:76");
            EmberTable et = new EmberTable(tableID, jsonData);
            returnListMap = et.getEmberTableDataFormat();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } else {
            returnListMap = new HashMap<>();
            returnListMap.put("status", false);
            returnListMap.put("MESSAGE", "fap.config.cluster.enter_valid_cluster");
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        }
    }

    /**
     * Unlike getClusterNodeDetails, there is no key check, so the table receives the request JSON
     * as given.
     */
    public void getClusterCAPDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        Long tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:77");
        EmberTable et = new EmberTable(tableID, jsonData);
        HashMap<Object, Object> returnListMap = et.getEmberTableDataFormat();
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void getClusterCAPShares(HttpServletRequest request, HttpServletResponse response) {

    }

    public void addClusterConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        HashMap<Object, Object> returnListMap = new HashMap<>();
        // Without both identifiers nothing is stored, and the failure is audited at critical
        // severity.
        if(jsonData.has("clusterID") && jsonData.has("DOMAIN_ID")) {
            // Order is store, reinitialize FileServerManager, then sync the cluster; an exception
            // from any step skips the rest and lands in the catch as an add failure.
            try {
                ClusterManager.addClusterConfig(jsonData);
                FileServerManager.getInstance().initialize();
                ClusterManager.syncClusterConfiguration(jsonData.getLong("clusterID"));
                // This runs after the config has been stored and synced, so it only chooses the
                // message and audit entry; for example, a request with only clusterCAPList gets
                // cap.success and a cap_add audit entry.
                if(jsonData.has("clusterNodeList") && jsonData.has("clusterCAPList")) {
                    returnListMap.put(ClusterConstants.SUCCESS_MSG, "fap.cluster.config.success");
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "fap.auditing.cluster.cap_and_node_add", null, null, null, null, "DATASECURITY PLUS", request);
                } else if (jsonData.has("clusterNodeList")) {
                    returnListMap.put(ClusterConstants.SUCCESS_MSG, "fap.cluster.config.node.success");
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "fap.auditing.cluster.node_add", null, null, null, null, "DATASECURITY PLUS", request);
                } else if (jsonData.has("clusterCAPList")) {
                    returnListMap.put(ClusterConstants.SUCCESS_MSG, "fap.cluster.config.cap.success");
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "fap.auditing.cluster.cap_add", null, null, null, null, "DATASECURITY PLUS", request);
                } else {
                    // Reached when neither list was sent; the response uses error_msg instead of
                    // the success key.
                    returnListMap.put("error_msg", "fap.cluster.config.not_found");
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL, "fap.auditing.cluster.add_fail", null, null, null, null, "DATASECURITY PLUS", request);
                }
            } catch (Exception e) {
                // The exception's own message is returned, not an i18n key, so the client may
                // receive raw text.
                returnListMap.put("error_msg", e.getMessage());
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL, "fap.auditing.cluster.add_fail", null, null, null, null, "DATASECURITY PLUS", request);
            }
        } else {
            returnListMap.put("error_msg", "fap.cluster.cluster_cannot_be_identified_domain");
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.CREATE_FAIL, "fap.auditing.cluster.cluster_cannot_be_identified_domain", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void deleteClusterConfiguration(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        // Reads deleteType with get, which throws JSONException if it is missing. Values are
        // matched without regard to case, so clusterdelete also selects the cluster branch.
        String configType = jsonData.get("deleteType").toString();
        JSONObject returnJObj = null;
        if(configType.equalsIgnoreCase("clusterCAPDelete")){
            String serverListString = jsonData.get("SELECTED_LIST").toString();
            // SELECTED_LIST is a comma-separated string. For example, "3,7" becomes ["3","7"], and
            // "3, 7" keeps the leading space in " 7" because no trimming is done.
            List<String> list = Arrays.asList(serverListString.split(","));
            returnJObj=ClusterManager.deleteClusterCAP(list);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.cluster.delete_cap", null, null, null, null, "DATASECURITY PLUS", request);
        }else if(configType.equalsIgnoreCase("clusterNodeDelete")){
            String serverListString = jsonData.get("SELECTED_LIST").toString();
            List<String> list = Arrays.asList(serverListString.split(","));
            returnJObj=ClusterManager.deleteClusterNode(list);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.cluster.delete_node", null, null, null, null, "DATASECURITY PLUS", request);
        }else if(configType.equalsIgnoreCase("clusterDelete")){
            // Whole-cluster delete takes a single numeric clusterID instead of a list.
            Long clusterID = jsonData.getLong("clusterID");
            returnJObj=ClusterManager.deleteCluster(clusterID);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.cluster.delete_cluster", null, null, null, null, "DATASECURITY PLUS", request);
        }
        // The JSONObject from ClusterManager is sent as is, without going through mapToJSONString.
        JsonResponse.getInstance().sendResponse(response, returnJObj.toString());
    }

    public void syncClusterInfo(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        // Declared final so the anonymous Runnable below can capture it.
        final Long clusterID =  jsonData.getLong("clusterID");
        // The sync runs on a separate thread, so this request returns at once and the response
        // reports only that the sync started, not its result.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ClusterManager.syncClusterConfiguration(clusterID);
            }
        });
        thread.start();
        JSONObject jObj= new JSONObject();
        // Unlike the other handlers, the message is resolved to display text through the resource
        // bundle instead of being sent as a key.
        jObj.put("status", rb.getString("fap.cluster.sync.cluster_cap_sync_initiated"));
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.RPC, "fap.auditing.cluster.sync.cluster_cap_sync_initiated", null, null, null, null, "DATASECURITY PLUS", request);
        JsonResponse.getInstance().sendResponse(response, jObj.toString());
    }

    public void getClusterList(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        // getLong throws JSONException when DOMAIN_ID is missing, before the try block, so that
        // case is not caught here.
        Long sourceId = jsonData.getLong("DOMAIN_ID");
        JSONObject jObj = new JSONObject();
        // A failure in getClusterDetailsList is printed and swallowed, and the client then
        // receives {} without a clusterDetailsList key.
        try{
            jObj.put("clusterDetailsList", ClusterManager.getClusterDetailsList(sourceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, jObj.toString());
    }

    public void reviewClusterSummary(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject jsonData = new JSONObject(request.getParameter("CLUSTER_REQ_PARAM"));
        JSONObject returnjObj = new  JSONObject();
        // Without clusterID the response is an empty object; each list is optional, and only the
        // parts that were sent appear in the result.
        if(jsonData.has("clusterID")){
            if (jsonData.has("clusterNodeList")) {
                JSONArray returnJSONNodeDetails = ClusterManager.getClusterNodeReviewInfo(jsonData.getLong("clusterID"), jsonData.getJSONArray("clusterNodeList"));
                returnjObj.put("nodeReviewInfo", returnJSONNodeDetails);
            }
            if (jsonData.has("clusterCAPList")) {
                JSONArray capArray = jsonData.getJSONArray("clusterCAPList");
                // Only the first CAP entry is reviewed; getJSONObject(0) throws JSONException if
                // clusterCAPList is empty.
                JSONObject capInfo = capArray.getJSONObject(0);
                JSONObject returnJSONCAPDetails = ClusterManager.getClusterCAPReviewInfo(jsonData.getLong("clusterID"), capInfo);
                returnjObj.put("capReviewInfo", returnJSONCAPDetails);
            }
        }
        JsonResponse.getInstance().sendResponse(response, returnjObj.toString());
    }

}
