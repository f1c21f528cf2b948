/*
 * Backs the custom endpoint group screens: a paged table of groups, deleting and saving groups,
 * and counting the computers in chosen OUs. Methods read DATA_OBJECT as JSON, call
 * CustomGroupsHandler, EmberTable or OUHandler, and send the result through JsonResponse. Errors
 * inside try blocks are logged and whatever has been built so far is still returned. Saving first
 * rejects a new group whose name is already taken, then writes a technician audit entry with the
 * per-computer counts the save reports.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.dsp.framework.component.adobjects.OUHandler;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Volatile ensures the double-checked locking in getInstance never exposes a partly built
     * instance to another thread.
     */
    private static volatile GroupsApiHandler instance = null;

    public static GroupsApiHandler getInstance() {
        if (instance == null) {
            synchronized (GroupsApiHandler.class) {
                if (instance == null) {
                    instance = new GroupsApiHandler();
                }
            }
        }
        return instance;
    }

    private GroupsApiHandler() {

    }

    /**
     * This method is used to get custom groups.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void getConfiguredGroups(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Stays empty if the table cannot be built, so the client then gets an empty object
        // without licenseLimitCount.
        HashMap<Object, Object> responseMap = new HashMap<>();
        final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));

        try {

            final EmberTable endpointsTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:25"),
                    requestJSON);

            responseMap = endpointsTable.getEmberTableDataFormat();

            // Counts groups whose STATUS_MESSAGE is the license-limit message key, so the client
            // can tell how many groups were refused for licensing.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspGroupDetails"));
            selectQuery.addSelectColumn(new Column("DspGroupDetails", "GROUP_ID").count());
            // comparator 0: equal
            selectQuery.setCriteria(new Criteria(Column.getColumn("DspGroupDetails", "STATUS_MESSAGE"),
                    "dsp.endpoint.ou.license_limit_exceeded", 0));
            int count = QueryUtil.getCount(selectQuery);
            responseMap.put("licenseLimitCount", count);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "get configured groups exception: ", ex);
        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

    /**
     * This method is used to delete selected groups.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void deleteGroups(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        HashMap<String, Object> responseMap = new HashMap<>();
        final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        try {
            // Passing the request inside the JSON lets the delete handler read request details for
            // the operation.
            requestJSON.put("HTTP_REQUEST", request);
            responseMap = CustomGroupsHandler.getInstance().deleteSelectedGroups(requestJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "delete groups exception: ", ex);
        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }

    /**
     * This method is used to save group configuration.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void saveGroupConfiguration(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap<String, Object> responseMap = new HashMap<>();
        // Read outside the try, so a missing isNew fails the whole call with no response written
        // instead of being logged.
        final boolean isNew = requestJSON.getBoolean("isNew");
        try {
            // A lookup result other than -1 means the name is taken; the duplicate check applies
            // only to new groups, so an update may keep its own name.
            if (CustomGroupsHandler.getInstance().getGroupIdForName(requestJSON.getString("groupName")) != -1
                    && isNew) {
                // On a duplicate, nothing is saved and no audit entry is written; the reply
                // carries only DUPLICATE set to true.
                responseMap.put("DUPLICATE", true);
            } else {
                requestJSON.put("HTTP_REQUEST", request);
                responseMap = CustomGroupsHandler.getInstance().saveGroupConfiguration(requestJSON);
                final String groupName = requestJSON.getString("groupName");
                boolean isOU = requestJSON.getBoolean("isOUCheck");
                // If the save reply lacks SUCCESS, unboxing throws a NullPointerException that is
                // caught below, so the save result is sent but not audited.
                boolean isSuccess = (Boolean) responseMap.get("SUCCESS");
                // Each count defaults to "0" and is overwritten only for a successful save that
                // reported it; for example, a success with SuccessCount 5 and no fail counts logs
                // 5, 0, 0.
                String success = "0",
                        lFail = "0",
                        fail = "0";
                if (isSuccess) {
                    if (responseMap.containsKey("SuccessCount")) {
                        success = String.valueOf(responseMap.get("SuccessCount"));
                    }
                    if (responseMap.containsKey("FailCount")) {
                        lFail = String.valueOf(responseMap.get("FailCount"));
                    }
                    if (responseMap.containsKey("ConfigFailCount")) {
                        fail = String.valueOf(responseMap.get("ConfigFailCount"));
                    }
                }
                // The last audit argument is a message key that records whether the group was
                // built from OUs or from individual workstations.
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.GROUP,
                        isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, new String[]{groupName, success, lFail, fail, isOU ? "dsp.endpoint.select_ou" : "dsp.endpoint.select_workstation"});
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "saveGroupConfiguration exception: ", ex);
        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }

    /**
     * This method is used to get computer count for OU.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     */
    public void getComputersCountForOU(HttpServletRequest request,
            HttpServletResponse response) {

        JSONObject returnObj = new JSONObject();
        try {
            final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            // Each selected OU id goes into a set, so repeated ids in selectionList are counted
            // once.
            JSONArray selectionList = requestJSON.getJSONArray("selectionList");
            final Long sourceId = requestJSON.getLong("SOURCE_ID");

            HashSet<Long> ouIdList = new HashSet<>();
            for (int i = 0; i < selectionList.length(); i++) {
                ouIdList.add(selectionList.getLong(i));
            }
            // The general endpoint criteria are narrowed so only computers whose IS_DELETED is not
            // true are counted.
            Criteria enpCriteria = EndPointUtil.getEndpointCriteria();
            // comparator 1: not equal, so deleted computers are left out
            enpCriteria = enpCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "IS_DELETED"), true, 1));
            returnObj.put("compCount", OUHandler.getComputersCountForOU(ouIdList, sourceId, enpCriteria));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "getComputersCountForOU exception: ", e);
        }

        // If anything above fails, the reply is an empty object with no compCount key.
        JsonResponse.getInstance().sendResponse(response, returnObj.toString());
    }

}
