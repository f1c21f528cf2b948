/*
 * Handles the endpoint policy API calls: each public method reads the DATA_OBJECT request
 * parameter as JSON, passes it to EndpointPolicyHandler and related handlers, and writes the
 * resulting map back as JSON through JsonResponse. getPoliciesList builds either a policy list
 * view for one endpoint or group, or a paged grid through EmberTable. operateOnPolicies applies an
 * operation and then pushes device configuration to the endpoints it affected.
 * getPolicyConfiguration loads a single policy, and savePolicyConfiguration stores one and records
 * a technician audit entry. The class keeps no per-request state, and all callers share one lazily
 * created instance.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointPolicyHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PoliciesApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * The field is volatile so that a thread reading it outside the lock never sees a reference to
     * an instance that is only partly constructed.
     */
    private static volatile PoliciesApiHandler instance = null;

    /**
     * Uses double-checked locking: the outer check skips the lock once the instance exists, and
     * the inner check stops two threads that raced past the outer check from both constructing it.
     */
    public static PoliciesApiHandler getInstance() {
        if (instance == null) {
            synchronized (PoliciesApiHandler.class) {
                if (instance == null) {
                    instance = new PoliciesApiHandler();
                }
            }
        }
        return instance;
    }

    private PoliciesApiHandler() {
    }

    public void getPoliciesList(HttpServletRequest request, HttpServletResponse response) throws Exception {

        HashMap<Object, Object> responseMap = new HashMap<>();
        // This parse runs before the try, so a missing or malformed DATA_OBJECT throws out of the
        // method and no response is written here.
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // Stays empty unless a group is found for the endpoint or group being viewed, and is
        // always sent as GroupPolicyList in list mode.
        ArrayList<HashMap<String, Object>> groupPolicyList = new ArrayList();

        try {

            boolean isList = false;
            if (requestJSON.has("isList")) {
                // The cast needs a JSON boolean; any other type throws ClassCastException, which
                // the outer catch logs before sending whatever map was built.
                isList = (boolean) requestJSON.get("isList");
            }

            boolean isNew = false;
            if (requestJSON.has("isNew")) {
                isNew = requestJSON.getBoolean("isNew");
            }

            if (isList) {

                ArrayList<HashMap<String, Object>> policyList;

                if (requestJSON.has("endpointId")) {
// computer
                    Long endpointId = null;

                    // For a new endpoint, endpointId stays null, so the policy and group lookups
                    // below run with a null id.
                    if (!isNew) {
                        endpointId = requestJSON.getLong("endpointId");
                        Row endpointRow = EndpointManager.getInstance().getInstance().getConfiguredComputerRow(endpointId);
                        // For an unknown endpoint id, the name, custom status and source fields
                        // are left out, but the policy lists are still built.
                        if (endpointRow != null) {
                            responseMap.put("ENDPOINT_NAME", endpointRow.get("ENDPOINT_NAME"));
                            boolean customStatus = EndpointFoldersHandler.getInstance().getCustomStatus(endpointId);
                            responseMap.put("HAS_CUSTOM_OBJECTS", customStatus);
                            Long sourceId = (Long) endpointRow.getLong("SOURCE_ID");
                            responseMap.put("SOURCE_ID", sourceId);
                        }
                    }

                    // Endpoint lookups pass false as the second argument, and group lookups below
                    // pass true.
                    policyList = EndpointPolicyHandler.getInstance().getPolicyListForList(endpointId, false); //No I18N

                    Row groupRowForEndpoint = CustomGroupsHandler.getInstance().getGroupRowForEndpoint(endpointId);

                    if (groupRowForEndpoint == null) {
                        responseMap.put("IS_CONFIGURED_AS_GROUP", false);
                    } else {
                        responseMap.put("IS_CONFIGURED_AS_GROUP", true);

                        // Casting to the primitive long throws NullPointerException if GROUP_ID is
                        // null, and the outer catch handles it.
                        long groupId = (long) groupRowForEndpoint.get("GROUP_ID");

                        groupPolicyList = EndpointPolicyHandler.getInstance().getPolicyListForList(groupId, true);
                    }

                    int folderSize = 0;
                    // This has its own try, so a failed count only leaves folderSize at 0 instead
                    // of dropping the rest of the list response.
                    try {
                        folderSize = CommonUtil.getPersistence().get("DspEndpointDefaultFolders", new Criteria(Column.getColumn("DspEndpointDefaultFolders", "ENP_STATE"), true, 0)).size("DspEndpointDefaultFolders"); //No I18N
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "", ex);
                    }
                    responseMap.put("folderSize", folderSize);
                } else {

                    Long groupId = null;

                    // Group details are loaded only for an existing group id; a new group, or a
                    // request with no id, just gets isOUCheck set to false.
                    if (requestJSON.has("groupId") && !isNew) {

                        groupId = requestJSON.getLong("groupId"); //No I18N

                        // The id is wrapped in a set because getEndpointGuidListForGroup takes a
                        // collection of group ids.
                        HashSet<Long> groupIds = new HashSet();

                        groupIds.add(groupId);

                        responseMap.put("groupId", groupId);

                        Row groupRow = CustomGroupsHandler.getInstance().getGroupRowForId(groupId);

                        // If no row exists for the id, this throws NullPointerException and the
                        // response carries only groupId.
                        responseMap.put("groupName", groupRow.get("GROUP_NAME"));

                        responseMap.put("groupDescription", groupRow.get("DESCRIPTION"));

                        responseMap.put("isGroupDone", groupRow.getBoolean("IS_DONE"));

                        boolean isOU = GroupCacheHandler.isOUGroup(groupId);

                        responseMap.put("isOUCheck", isOU);

                        // Groups that are not OU-based still get an empty oUsForGroup list, so the
                        // client always receives the key.
                        if (isOU) {
                            responseMap.put("oUsForGroup", new ArrayList<>(GroupCacheHandler.getOUIdListForGroup(groupId)));
                        } else {
                            responseMap.put("oUsForGroup", new ArrayList<>());
                        }

                        responseMap.put("endpointsForGroup", new ArrayList<>(CustomGroupsHandler.getInstance().getEndpointGuidListForGroup(groupIds)));

                        responseMap.put("domainDetails", CustomGroupsHandler.getInstance().getDomainDetailsForGroup(groupId));
                    } else {
                        responseMap.put("isOUCheck", false);
                    }

                    // For a new group, groupId is null here.
                    groupPolicyList = EndpointPolicyHandler.getInstance().getPolicyListForList(groupId, true);
                    policyList = EndpointPolicyHandler.getInstance().getPolicyListForList(null, false); //No I18N
                }
                responseMap.put("PolicyList", policyList);
                responseMap.put("GroupPolicyList", groupPolicyList);
            } else {
// grid
                EmberTable policiesTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:3"), requestJSON); //No I18N
                // This replaces the whole map, so grid mode returns only the table data.
                responseMap = policiesTable.getEmberTableDataFormat();
            }
        } catch (Exception ex) {
            // A failure here is only logged, and the map built so far is still sent below.
            logger.log(Level.SEVERE, "get configured policies exception: ", ex);
        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

    public void operateOnPolicies(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap<String, Object> responseMap = new HashMap();
        try {
            JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The servlet request is placed in the JSON so that EndpointPolicyHandler can read it.
            requestJSON.put("HTTP_REQUEST", request);
            HashMap<String, Object> returnMap = EndpointPolicyHandler.getInstance().OperateOnPolicies(requestJSON);
            // The handler's lowercase status key is returned to the client as STATUS.
            responseMap.put("STATUS", returnMap.get("status"));
            if (returnMap.containsKey("endpointIDList")) {
                // The set stored under endpointIDList is passed to updateConfigurationInEndpoint
                // so those endpoints receive the DEVICES configuration.
                HashSet<Long> policyIdList = (HashSet) returnMap.get("endpointIDList");
                EndpointManager.getInstance().getInstance().updateConfigurationInEndpoint(policyIdList, ConfigurationType.DEVICES);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception ", ex);
        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

    /**
     * If isNew is absent, an empty map is sent. A missing policyId when isNew is false throws from
     * getLong, which is not caught in this method.
     */
    public void getPolicyConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {

        HashMap<String, Object> responseMap = new HashMap();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));

        if (requestJSON.has("isNew")) {
            if (requestJSON.getBoolean("isNew")) {
                responseMap = EndpointPolicyHandler.getInstance().getPolicyConfiguration(null);
            } else {
                responseMap = EndpointPolicyHandler.getInstance().getPolicyConfiguration(requestJSON.getLong("policyId")); //No I18N
            }
            requestJSON.put("popUp", true);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

    public void savePolicyConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap<String, Object> responseMap = new HashMap();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        try {
            responseMap = EndpointPolicyHandler.getInstance().savePolicyConfiguration(requestJSON);
            // The audit entry is written only when the handler reports a status. Because isNew and
            // policyName are read with getBoolean and getString, a request missing either throws
            // after the save has already run. The catch then logs it and still sends the handler's
            // map.
            if (responseMap.containsKey("status")) {
                boolean isNew = requestJSON.getBoolean("isNew");
                boolean isSuccess = (boolean) responseMap.get("status");
                String policyName = requestJSON.getString("policyName");
                // isNew picks CREATE or UPDATE; for example, isNew false with status true logs a
                // successful UPDATE under the policy's name.
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.POLICY, isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, new String[]{policyName});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "savePolicyConfiguration exception", ex);
        }
        // The map is sent whether or not saving or auditing threw, so on failure it may be the
        // empty map from the start of the method.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

}
