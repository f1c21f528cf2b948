/*
 * Answers two endpoint UI calls: whether endpoints are configured, and the data for the endpoint
 * selection pop-up. The pop-up call can first refresh a domain's computer objects and then chooses
 * one of two EmberTable definitions by the request's type. For type Both it also builds a groups
 * table from a nested request and returns both tables under separate keys. Any refresh outcome is
 * added to the reply as REFRESH_STATUS.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private static volatile EndpointApiHandler instance = null;

    public static EndpointApiHandler getInstance()
    {
        if (instance == null) {
            synchronized (EndpointApiHandler.class) {
                 if (instance == null) {
                    instance = new EndpointApiHandler();
                }
            }
        }
        return instance;
    }
    private EndpointApiHandler(){ }

    public void isEndpointConfigured(HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject responseJSON = new JSONObject();
        try {
            // The flag is read before the cache is initialized. If the check throws, Initialize is
            // skipped and the reply is an empty object; if only Initialize throws, the flag is
            // still sent.
            responseJSON.put("isConfigured", EndpointDevicesHandler.getInstance().isEndpointConfigured());
            EndpointCacheHandler.Initialize();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isEndpointConfigured: ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    public void getConfiguredEndpointsForPopUp(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // DATA_OBJECT and SOURCE_ID are read outside the try, so a missing value throws to the
        // caller with no response.
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long domainId = requestJSON.getLong("SOURCE_ID");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        HashMap<Object, Object> responseMap = new HashMap<>();
        try {
            String refreshStatus = null;
            // Only the presence of the refreshNative key matters; its value is ignored.
            if (requestJSON.has("refreshNative")) {
                JSONArray objectType = new JSONArray();
                objectType.put("Computers");
                // A failed refresh does not stop the table load; the exception message becomes the
                // REFRESH_STATUS text instead of the localized success string.
                try
                {
                    DomainHandler.updateDomain(domainId, objectType);
                    refreshStatus = rb.getString("fap.server.successfully_refreshed");
                }
                catch (Exception e)
                {
                    refreshStatus = e.getMessage();
                }
            }
            // Marks the request so the table code can tell it comes from the pop-up.
            requestJSON.put("from", "popUp");
            // Table 89 is the default. It is replaced by 118 only for the exact, case-sensitive
            // types Configured, new or Both, so "both" or an absent type stays on 89.
            String tableUVH = "DspEmberTableDetails:EmberTableID:89";
            String type = null;
            if (requestJSON.has("type")) {
                type = requestJSON.getString("type");
                if (type.equals("Configured") || type.equals("new") || type.equals("Both")) {
                    tableUVH = "DspEmberTableDetails:EmberTableID:118";
                }
            }
            EmberTable workStationsTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", tableUVH), requestJSON);
            HashMap<Object, Object> workstationTableObject = workStationsTable.getEmberTableDataFormat();
            if ("Both".equals(type)) {
                JSONObject groupRequestJson = new JSONObject();
                if (requestJSON.has("groupTableData")) {
                    // The nested group request is removed and cast to JSONObject; without it the
                    // groups table gets an empty request.
                    groupRequestJson = (JSONObject) requestJSON.remove("groupTableData");
                }
                EmberTable groupsTable= new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:26"), groupRequestJson);
                responseMap.put("groupTableData",groupsTable.getEmberTableDataFormat());
                responseMap.put("workStationsTableData", workstationTableObject);
            } else {
                // Here responseMap becomes the workstation table map itself, so REFRESH_STATUS is
                // added beside the table keys. For Both it sits next to groupTableData and
                // workStationsTableData.
                responseMap = workstationTableObject;
            }
            if (refreshStatus != null) {
                responseMap.put("REFRESH_STATUS", refreshStatus);
            }
            // The map is copied into a fresh HashMap before serialization. Any exception inside
            // the try is only logged, so no response is sent in that case.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>(responseMap)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get file audit servers Error", e);
        }
        
    }

}
