/*
 * Serves a self-service user's workflow requests as JSON: a paged list of requests, the details of
 * one request, and the objects of one request. Each public method reads the login and policy ids
 * from the HTTP session, checks that workflow is configured for the policy, and gets its data from
 * WorkFlowRequestHandler. It then writes the response object it has built, unless a failed license
 * check already sent a 401. A failure is logged, and the response keeps whatever keys were added
 * before it. One shared instance comes from getInstance and holds no per-request state.
 */
package com.calvodex.adssp.client.selfservice;

import com.calvodex.adssp.server.api.ADSSPAPIErrorHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRequestServlet implements WFConstants
{
    private static Logger logger = Logger.getLogger(WorkFlowRequestServlet.class.getName());
    /**
     * Volatile, so a thread that sees a non-null reference in the unlocked check also sees the
     * fully built object.
     */
    private static volatile WorkFlowRequestServlet instance = null;

    /**
     * Lazily creates the single instance with double-checked locking. The second null check inside
     * the lock stops two threads that both passed the first check from building two instances.
     */
    public static WorkFlowRequestServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (WorkFlowRequestServlet.class)
            {
                if (instance == null)
                {
                    instance = new WorkFlowRequestServlet();
                }
            }
        }
        return instance;
    }
    
    /**
     * Writes a JSON response with all workflow requests info of a user identified by loginId
     */
    public void getRequestList(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject responseObject = new JSONObject();
        try
        {
            final HttpSession session = request.getSession();
            // Both ids come from session attributes set elsewhere. If an attribute is absent, null
            // is passed to the handler calls below.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            JSONObject requestObject = new JSONObject();
            // requestObject receives the parsed request input. Only its reportProps and
            // requestActionId entries are read below.
            CommonUtil.parseRequest(request, requestObject);
 
            if (!WorkflowConfigHandler.isWorkflowConfigured(policyId))
            {
                // ERROR is added before the throw. The outer catch logs the exception, and the
                // final write still sends {"ERROR":"WORK_FLOW_NOT_CONFIGURED"} to the client.
                responseObject.put("ERROR", "WORK_FLOW_NOT_CONFIGURED");
                throw new ADSSPException("WORK_FLOW_NOT_CONFIGURED");
            }
            if (!LicenseUtil.isUserLicensedForSSPR(loginId))
            {
                response.setHeader("Location", "/Unauthorized.do");
                response.sendError(401);
                // Returning here skips the JSON write at the end, so the client receives only the
                // 401 with the Location header.
                return;
            }
            // Runs before any listing or count query below.
            WorkFlowRequestHandler.createPendingRequests(loginId);
            JSONObject requestParams = null;
            // getDefaultParams builds a new object on every call, so the changes made to it in
            // this method affect only this request.
            JSONObject defaultParams = this.getDefaultParams();
            String requestAction;
            // requestParams comes from one of three sources. Client-supplied reportProps take
            // first place, with their column lists replaced by the server defaults. Next is a
            // filter by request action. Otherwise the plain defaults are used.
            if (requestObject.has("reportProps"))
            {
                requestParams = new JSONObject(requestObject.optString("reportProps"));
                requestParams.put("SHOW_COLUMNS", defaultParams.getJSONArray("SHOW_COLUMNS"));
                requestParams.put("REMAINING_COLUMNS", defaultParams.getJSONArray("REMAINING_COLUMNS"));

            }
            else if (!StringUtil.isEmpty(requestAction = requestObject.optString("requestActionId", null)))
            {
                defaultParams.put("FILTER_PARAMS", "1");
                // requestActionId is used as an index into requestActions, e.g. "2" puts
                // requestActions[2] in the CL_REQ_ACTION search value. A non-numeric or
                // out-of-range value throws, and the outer catch leaves the response without
                // report data. FILTER_PARAMS "1" replaces the default "0".
                defaultParams.put("SEARCH_PARAMS", new JSONObject("{\"CL_REQ_ACTION\":\"" + WorkFlowRequestHandler.requestActions[Integer.parseInt(requestAction)] + "\","+"}"));
                requestParams = defaultParams;
            }
            else
            {
                requestParams = defaultParams;
            }

            // Read before the provider call because the domain name is needed if the provider
            // returns the code handled below.
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            // A failure inside this block only sets isProviderAvailable to false, and the database
            // listing after it still runs.
            try
            {
                // providerParams is the same object as requestParams. The keys added here also
                // reach getAllRequestsFromDB and are returned in reportParams. This top-level
                // startIndex of -1 is separate from the NAVIGATION_PARAMS startIndex used for
                // paging below.
                JSONObject providerParams = requestParams;
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                providerParams.put("startIndex", -1);
                providerParams.put("requestAction", WorkFlowRequestHandler.requestActions[0]);
                providerParams.put("searchFilter", WorkFlowRequestHandler.reqStatusFilters[0]);
                providerParams.put("locale", rb.getLocale());
                // Only ERROR_CODE is read from the provider result. The rows shown come from the
                // database query below.
                JSONObject requestDetails = WorkFlowRequestHandler.getAllRequests(loginId, policyId, providerParams, true);
                responseObject.put("isProviderAvailable", true);
                if (requestDetails.has("ERROR_CODE"))
                {
                    // For the code 00000010, stored requests for the user's login domain are
                    // deleted and no status message is set. Any other code is mapped to a status
                    // message through ADSSPAPIErrorHandler.
                    if(requestDetails.optString("ERROR_CODE", null).equalsIgnoreCase("00000010"))
                    {
                        WorkFlowRequestHandler.deleteAllRequests(domainDetails.getProperty("LOGIN_DOMAIN_NAME"));
                    }
                    else
                    {
                        Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(requestDetails.optString("ERROR_CODE", null));
                        responseObject.put("errorStatus", errorProperties.getProperty("STATUS_MESSAGE"));
                    }
                }
            }
            catch (Exception e)
            {
                responseObject.put("isProviderAvailable", false);
            }        
            int totalWFRequestCount = 0;
            JSONObject requestResult = WorkFlowRequestHandler.getAllRequestsFromDB(loginId, requestParams);
            totalWFRequestCount = requestResult.optInt("REQUEST_COUNT", 0);
            // requestParams must carry NAVIGATION_PARAMS. The defaults always do; client
            // reportProps must supply it themselves.
            JSONObject navigationParam = requestParams.optJSONObject("NAVIGATION_PARAMS");
            int range = navigationParam.optInt("range", 25);
            int startIndex = navigationParam.optInt("startIndex", 1);
            // Normalises the 1-based page window. With 0 requests, startIndex becomes 0 and
            // toIndex 0+25-1=24 is clamped to 0. With 10 requests and startIndex -5, startIndex
            // becomes 1 and toIndex 25 is clamped to 10.
            if (totalWFRequestCount <= 0)
            {
                startIndex = 0;
            }
            else if (startIndex <= 0)
            {
                startIndex = 1;
            }
            // toIndex is the inclusive last row number. For example, startIndex 26 and range 25
            // give 50, which is clamped to 40 when only 40 requests exist.
            int toIndex = (startIndex + range) - 1;
            if (totalWFRequestCount < toIndex)
            {
                toIndex = totalWFRequestCount;
            }
            // Writes the computed window back into the navigation parameters returned as
            // reportParams, so the client sees the corrected indexes.
            navigationParam.put("toIndex", toIndex);
            navigationParam.put("startIndex", startIndex);
            navigationParam.put("totalRecordCount", totalWFRequestCount);
            // getJSONArray throws if REQUESTS is missing. The outer catch then leaves reportData
            // out of the response.
            JSONArray requests = requestResult.getJSONArray("REQUESTS");
            responseObject.put("reportData", requests);
            responseObject.put("reportParams", requestParams);
            // The pending count is queried separately from the paged list, so it is not limited by
            // the current window.
            responseObject.put("pendingRequestCount", WorkFlowRequestHandler.getPendingRequestCount(loginId));
        }
        catch (Exception e)
        {
            Logger.getLogger(WorkFlowRequestServlet.class.getName()).log(Level.SEVERE, ":: Exception in the getRequestList ::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Writes a JSON response with the Request details of a request identified by requestId to a user identified by loginId
     */
    public void viewRequest(HttpServletRequest request, HttpServletResponse response)
    {

        JSONObject responseObject = new JSONObject();
        // The default view is for end users. A domain user acting as technician gets
        // adminViewRequest, sent back as FORWARD_VIEW.
        String forward = "endUserView";
        try
        {
            final HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            // Unlike in getRequestList, processing continues here after ERROR is added, and the
            // request lookup is still attempted.
            if (!WorkflowConfigHandler.isWorkflowConfigured(policyId))
            {
                responseObject.put("ERROR", "WORK_FLOW_NOT_CONFIGURED");
            }
            if (!LicenseUtil.isUserLicensedForSSPR(loginId))
            {
                response.setHeader("Location", "/Unauthorized.do");
                response.sendError(401);
                return;
            }

            final Boolean isDUAsTech = ADSSPRoleHandler.isDomainUserTechnician(loginId);

            if (isDUAsTech)
            {
                forward = "adminViewRequest";
            }
            responseObject.put("FORWARD_VIEW", forward);

            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String requestId = request.getParameter("requestId");
            JSONObject requestParams = new JSONObject();
            requestParams.put("REQUEST_ID", requestId);
            requestParams.put("locale", rb.getLocale());
            try {
                // A null or "0" requestId skips every lookup. The response then holds only
                // FORWARD_VIEW, plus ERROR if one was added.
                if ((requestId != null) && (!requestId.equals("0")))
                {
                    // A deleted request is read from its stored record and reshaped by
                    // convertToProviderRequest. The client thus gets the same
                    // REQUEST_DETAILS/TASK_DETAILS structure as for provider details, with the
                    // provider marked unavailable.
                    if (WorkFlowRequestHandler.isDeletedRequest(loginId, Long.valueOf(requestId)))
                    {
                        JSONObject wfRequest = WorkFlowRequestHandler.getWorkflowRequestFromReqId(loginId, Long.parseLong(requestId));
                        responseObject.put("requestDetails", convertToProviderRequest(wfRequest, rb));
                        responseObject.put("deletedRequest", true);
                        responseObject.put("isProviderAvailable", false);
                    }
                    else
                    {
                        JSONObject requestDetails = WorkFlowRequestHandler.getRequestDetails(loginId, policyId, requestParams);
                        // Three outcomes are possible. A non-empty result without ERROR_CODE is
                        // returned as details. An ERROR_CODE is mapped to a status message. An
                        // empty result gives a fixed resource key.
                        if ((requestDetails.length() > 0) && (!requestDetails.has("ERROR_CODE")))
                        {
                            responseObject.put("requestDetails", requestDetails);
                            responseObject.put("isProviderAvailable", true);
                        }
                        else if (requestDetails.has("ERROR_CODE"))
                        {
                            Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(requestDetails.optString("ERROR_CODE", null));
                            responseObject.put("errorStatus", errorProperties.getProperty("STATUS_MESSAGE"));

                        }
                        else
                        {
                            responseObject.put("errorStatus", "adssp.domain_user.workflow.request.requestdetails_not_available");

                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.log(Level.FINE, "", e.getMessage());
                responseObject.put("errorStatus", "adssp.workflow.connection.connection_problem");
            }
        }
        catch (Exception e)
        {
            Logger.getLogger(WorkFlowRequestServlet.class.getName()).log(Level.SEVERE, ":: Exception in the viewRequest ::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     *  Writes a JSON response with details of a Request from a WF provider for a given requestId
     */
    public void viewObjects(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObject = new JSONObject();
        try
        {
            String forward = "viewObjects";
            final HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            // ERROR is flagged, but the details lookup below still runs.
            if (!WorkflowConfigHandler.isWorkflowConfigured(policyId))
            {
                responseObject.put("ERROR", "WORK_FLOW_NOT_CONFIGURED");
            }
            final Boolean isDUAsTech = ADSSPRoleHandler.isDomainUserTechnician(loginId);
            if (isDUAsTech)
            {
                forward = "adminViewObjects";
            }
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String requestId = request.getParameter("requestId");
            // taskId is echoed back only when details are found.
            String taskId=request.getParameter("taskId");
            JSONObject requestParams = new JSONObject();
            requestParams.put("REQUEST_ID", requestId);
            requestParams.put("locale", rb.getLocale());
            try{
                // There is no deleted-request branch here. The requestId is passed to
                // getRequestDetails as given, including null or "0".
                JSONObject requestDetails = WorkFlowRequestHandler.getRequestDetails(loginId, policyId, requestParams);
                if ((requestDetails.length() > 0) && (!requestDetails.has("ERROR_CODE")))
                {
                    responseObject.put("requestDetails", requestDetails); 
                    responseObject.put("taskId",taskId);
                }
                else if (requestDetails.has("ERROR_CODE"))
                {
                    Properties errorProperties=new ADSSPAPIErrorHandler().getErrorProperties(requestDetails.optString("ERROR_CODE",null));
                    responseObject.put("errorStatus",errorProperties.getProperty("STATUS_MESSAGE"));
                    
                }
                else
                {
                    responseObject.put("errorStatus", "adssp.domain_user.workflow.request.requestdetails_not_available");
                     
                }
            }
            catch(Exception e)
            {
                logger.log(Level.FINE, "", e);
                responseObject.put("errorStatus", "adssp.workflow.connection.connection_problem"); 
            }
        }
        catch (Exception e)
        {
            Logger.getLogger(WorkFlowRequestServlet.class.getName()).log(Level.SEVERE, ":: Exception in the viewObjects ::" + e.getMessage(), e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }
    
    //converts a json obejct into provider request format
    private static JSONObject convertToProviderRequest(JSONObject wfRequest, ADSSPResourceBundle rb)
    {
        // If any step throws, the catch only logs and returns result, which may then be empty or
        // missing TASK_DETAILS.
        JSONObject result = new JSONObject();
        try
        {
            JSONArray taskList = new JSONArray();
            // wfRequest must contain INPUT_DETAILS and REQUEST_DETAILS objects, because
            // getJSONObject throws when either is absent.
            JSONObject wfInputDetails = wfRequest.getJSONObject("INPUT_DETAILS");
            JSONArray inputDetails = new JSONArray();
            JSONArray wfInputNames = wfInputDetails.names();
            JSONObject requestDetails = wfRequest.getJSONObject("REQUEST_DETAILS");
            // requestAction starts as the stored resource key. The self-update check may replace
            // it with a localized label. WF_ACTION values RESET_PASSWORD or UNLOCK_ACCOUNT then
            // override it. The group-subscription check below applies only while the raw key is
            // still in place.
            String requestAction = requestDetails.optString("REQUEST_ACTION", null);
            if (requestAction.equals("adssp.config.admin_tools.helpdesk.action_self_update"))
            {
                requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_self_update_action");
            }
            if (requestDetails.has("WF_ACTION"))
            {
                String wfAction = requestDetails.optString("WF_ACTION", null);
                if (wfAction.equalsIgnoreCase("RESET_PASSWORD"))
                {
                    requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_reset_pwd_action");
                }
                if (wfAction.equalsIgnoreCase("UNLOCK_ACCOUNT"))
                {
                    requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_unlock_account_action");
                }
            }
            // Each input entry becomes a {label, value} pair in the task's INPUT_DETAILS array, in
            // the order of names().
            for (int i = 0; i<wfInputNames.length(); i++)
            {
                JSONObject input = new JSONObject();
                String label = wfInputNames.getString(i);
                String value = wfInputDetails.optString(label, null);
                input.put("label", label);
                input.put("value", value);
                inputDetails.put(input);
                // Compares against the raw subscription key, so it has no effect once
                // requestAction has been localized. For example, operation "subscribe" selects the
                // subscribe label, and any other value selects the unsubscribe label.
                if (requestAction.equalsIgnoreCase("adssp.config.admin_tools.helpdesk.action_grp_subscription") && label.equalsIgnoreCase("operation"))
                {
                    if (value.equalsIgnoreCase("subscribe"))
                    {
                        requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_grp_subscription_subscribe_action");
                    }
                    else
                    {
                        requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_grp_subscription_unsubscribe_action");
                    }
                }
            }
            result.put("REQUEST_DETAILS", requestDetails);
            // Builds the single task that the provider format expects, with TASK_ID 0 and
            // RESULT_COUNT 1.
            JSONObject task = new JSONObject();
            task.put("TASK_ID", 0);
            task.put("REQUEST_ACTION", requestAction);
            task.put("INPUT_DETAILS", inputDetails);
            task.put("RESULT_COUNT", 1);
            String inputDetailsAsString = "";
            // Joins the input names, except "operation", with commas in the order keys() yields
            // them. For example, operation, mail and telephoneNumber give "mail,telephoneNumber".
            // The separator is added only before names after the first.
            Iterator wfInputDetailsKeys = wfInputDetails.keys();
            while (wfInputDetailsKeys.hasNext())
            {
                String ldapName = (String) wfInputDetailsKeys.next();
                if (ldapName.equalsIgnoreCase("operation"))
                {
                    continue;
                }
                if (!inputDetailsAsString.equals(""))
                {
                    inputDetailsAsString = inputDetailsAsString + ",";
                }
                inputDetailsAsString = inputDetailsAsString + ldapName;
            }
            task.put("APPENDED_INPUT_DETAILS", inputDetailsAsString);
            taskList.put(task);
            result.put("TASK_DETAILS", taskList);
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "", e);
        }
        return result;
    }
    
    //Gives default search,filter parameters for displaying list of requests
    private JSONObject getDefaultParams() throws Exception
    {
        // Sets the first page to rows 1 to 25, in descending order with searchFilter "1".
        // getRequestList later overwrites startIndex and toIndex for the actual page.
        String defaultNavigationParams = "{\"startIndex\":1,\"range\":25,\"toIndex\":25,\"ascending\":\"false\",\"attributeId\":11001,\"requestId\":\"\",\"searchFilter\":\"1\",\"isNavigation\":false}";
        // Eight visible columns, ordered 1 to 8. Only CL_REQ_ID is searchable, with a 19-character
        // limit, and CL_REQ_ACTION is the one column that cannot be sorted.
        String defaultShowColumns = "[{\"COLUMN_ID\":\"CL_REQ_ID\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.request_id\",\"SORTABLE\":true,\"ORDER\":1,\"SEARCHABLE\":\"true\",\"FIELD_MAX_LENGTH\":\"19\"},{\"COLUMN_ID\":\"CL_SUB_ID\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.subject\",\"SORTABLE\":true,\"ORDER\":2,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_CREATION_TIME\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.created_date\",\"SORTABLE\":true,\"ORDER\":3,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_UPDATION_TIME\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.updated_date\",\"SORTABLE\":true,\"ORDER\":4,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_WF_STATUS\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.workflow_status\",\"SORTABLE\":true,\"ORDER\":5,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_REQ_STATUS\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.request_status\",\"SORTABLE\":true,\"ORDER\":6,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_REQ_OWNER\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.assigned_to\",\"SORTABLE\":true,\"ORDER\":7,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_REQ_ACTION\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.action\",\"SORTABLE\":false,\"ORDER\":8,\"SEARCHABLE\":false}]";
        // "0" is the unfiltered default. getRequestList sets "1" when it filters by request
        // action.
        String filterParams = "0";
        // These columns are offered but hidden, which ORDER -1 marks.
        String defaultRemainingColumns = "[{\"COLUMN_ID\":\"CL_DESC\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.description\",\"SORTABLE\":false,\"ORDER\":-1,\"SEARCHABLE\":false},{\"COLUMN_ID\":\"CL_PRIORITY\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.priority\",\"SORTABLE\":false,\"ORDER\":-1,\"SEARCHABLE\":false}]";
        JSONObject defaultRequestParamsJSON = new JSONObject();
        defaultRequestParamsJSON.put("NAVIGATION_PARAMS", new JSONObject(defaultNavigationParams));
        defaultRequestParamsJSON.put("FILTER_PARAMS", filterParams);
        defaultRequestParamsJSON.put("SHOW_COLUMNS", new JSONArray(defaultShowColumns));
        defaultRequestParamsJSON.put("REMAINING_COLUMNS", new JSONArray(defaultRemainingColumns));
        // The default search is an empty request-id match. getRequestList replaces it with a
        // CL_REQ_ACTION search when requestActionId is given.
        defaultRequestParamsJSON.put("SEARCH_PARAMS", new JSONObject("{\"CL_REQ_ID\":\"\","+"}"));
        return defaultRequestParamsJSON;
    }
}
