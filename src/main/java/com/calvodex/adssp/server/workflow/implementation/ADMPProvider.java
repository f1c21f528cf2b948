/*
 * Reads workflow requests and configured domains from the product looked up by name, using
 * RestAPI, and reshapes the request data into this application's field names and i18n keys. A
 * static initializer fills lookup tables once: filter names to codes, action keys to action-id
 * lists, action ids to label, subject and description keys, priorities to label keys, and product
 * field names to local ones. getAllRequests and getRequestDetails build the call parameters and
 * pass any response that has ERROR_CODE straight back. Other responses go through
 * convertToSSPRequests, which runs each entry of REQUEST_LIST through convertToSSPRequest, or
 * directly through convertToSSPRequest for a single request.
 */
package com.calvodex.adssp.server.workflow.implementation;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPProvider implements WFProviderInterface, WFConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private static String productName = "CalvoDex ADManager Plus";
    /**
     * Indexed by STATUS_ID minus one, so ids 1 to 4 map to open, closed, rejected and cancelled.
     */
    private static String[] requestStatusArray = {"adssp.workflow.request_status.open", "adssp.workflow.request_status.closed", "adssp.workflow.request_status.rejected", "adssp.workflow.request_status.cancelled"};
    /**
     * Indexed by WORKFLOW_STATUS_ID minus one, so ids 1 to 8 map in order from created to
     * scheduled.
     */
    private static String[] workflowStatusArray = {"adssp.workflow.workflow_status.created", "adssp.workflow.workflow_status.reviewed", "adssp.workflow.workflow_status.approved", "adssp.workflow.workflow_status.commited", "adssp.workflow.workflow_status.rejected", "adssp.workflow.workflow_status.closed", "adssp.workflow.workflow_status.cancelled", "adssp.workflow.workflow_status.scheduled"};

    /**
     * Maps a caller's filter name to the numeric searchFilter code sent to the product. Names not
     * found here fall back to 0, the same code as ALL_REQUESTS.
     */
    private static JSONObject searchFilterMap = new JSONObject();
    /**
     * Maps an action label key, or "ALL", to the action ids requested. Group subscription covers
     * both 8 and 9, and "ALL" lists all six ids.
     */
    private static JSONObject requestActionMap = new JSONObject();
    /**
     * The reverse of requestActionMap, from an action id string to its label key. Ids 8 and 9
     * share one label.
     */
    private static JSONObject requestActionTypeMap = new JSONObject();
    private static JSONObject requestPriorityMap = new JSONObject();
    /**
     * Renames product fields to local names. Only fields listed here, plus the specially handled
     * ones, survive the conversion. Both MODIFIED_TIME and MODIFIED_TIME_STAMP land on
     * UPDATED_TIME.
     */
    private static JSONObject admpToSSPNames = new JSONObject();
    /**
     * Keyed by action id. These tables replace a request's subject and description with i18n keys
     * after conversion.
     */
    private static JSONObject subjectI18n = new JSONObject();
    private static JSONObject descriptionI18n = new JSONObject();

    /**
     * String forms of the action ids used as keys in the tables above.
     */
    public static final String SELF_UPDATE = "23";
    public static final String ADD_TO_GROUP = "8";
    public static final String REMOVE_FROM_GROUP = "9";
    public static final String CHANGE_PASSWORD = "6";
    public static final String RESET_PASSWORD = "4001";
    public static final String UNLOCK_ACCOUNT = "4002";
    /**
     * Sent as "mode" on every product call here and by the request-creating action classes.
     */
    public static final Long REQUEST_MODE = 2L;

    static {
        // If any put fails, the error is only logged at FINE level, and the tables stay filled up
        // to that point.
        try {
            searchFilterMap.put("ALL_REQUESTS", 0);
            searchFilterMap.put("MY_REQUESTS", 1);
            searchFilterMap.put("MY_OPEN_REQUESTS", 2);
            searchFilterMap.put("MY_CLOSED_REQUESTS", 3);
            searchFilterMap.put("MY_AWAITING_EXECUTION", 6);
            searchFilterMap.put("MY_REJECTED_REQUESTS", 7);

            requestActionMap.put("ALL", new JSONArray(new Long[]{Long.valueOf(23L), Long.valueOf(8L), Long.valueOf(9L), Long.valueOf(6L), Long.valueOf(4001L), Long.valueOf(4002L)}));
            requestActionMap.put("adssp.config.admin_tools.helpdesk.action_self_update", new JSONArray(new Long[]{Long.valueOf(23L)}));
            requestActionMap.put("adssp.config.admin_tools.helpdesk.action_grp_subscription", new JSONArray(new Long[]{Long.valueOf(8L), Long.valueOf(9L)}));
            requestActionMap.put("adssp.config.admin_tools.helpdesk.action_change_pwd", new JSONArray(new Long[]{Long.valueOf(6L)}));
            requestActionMap.put("adssp.config.admin_tools.helpdesk.action_reset_pwd", new JSONArray(new Long[]{Long.valueOf(4001L)}));
            requestActionMap.put("adssp.config.admin_tools.helpdesk.action_unlock_account", new JSONArray(new Long[]{Long.valueOf(4002L)}));

            requestActionTypeMap.put("23", "adssp.config.admin_tools.helpdesk.action_self_update");
            requestActionTypeMap.put("8", "adssp.config.admin_tools.helpdesk.action_grp_subscription");
            requestActionTypeMap.put("9", "adssp.config.admin_tools.helpdesk.action_grp_subscription");
            requestActionTypeMap.put("6", "adssp.config.admin_tools.helpdesk.action_change_pwd");
            requestActionTypeMap.put("4001", "adssp.config.admin_tools.helpdesk.action_reset_pwd");
            requestActionTypeMap.put("4002", "adssp.config.admin_tools.helpdesk.action_unlock_account");

            requestPriorityMap.put("1", "adssp.workflow.request_priority.normal");
            requestPriorityMap.put("2", "adssp.workflow.request_priority.high");
            requestPriorityMap.put("3", "adssp.workflow.request_priority.medium");
            requestPriorityMap.put("4", "adssp.workflow.request_priority.low");

            admpToSSPNames.put("REQUEST_ID", "REQUEST_ID");
            admpToSSPNames.put("SUBJECT", "SUBJECT");
            admpToSSPNames.put("WORKFLOW_STATUS_ID", "WORKFLOW_STATUS");
            admpToSSPNames.put("REQUESTER_NAME", "CREATED_BY");
            admpToSSPNames.put("LOGIN_ID", "ASSIGNED_TO");
            admpToSSPNames.put("MODIFIED_TIME", "UPDATED_TIME");
            admpToSSPNames.put("STATUS_ID", "REQUEST_STATUS");
            admpToSSPNames.put("CREATION_TIME_STAMP", "CREATED_TIME");
            admpToSSPNames.put("COMPLETED_TIME", "COMPLETED_DT");
            admpToSSPNames.put("MODIFIED_TIME_STAMP", "UPDATED_TIME");
            admpToSSPNames.put("REQUEST_ACTION", "REQUEST_ACTION");
            admpToSSPNames.put("PRIORITY", "PRIORITY");
            admpToSSPNames.put("DESCRIPTION", "DESCRIPTION");
            admpToSSPNames.put("REQUEST_ACTION_ID", "REQUEST_ACTION_TYPE");
            admpToSSPNames.put("FULL_NAME", "REQUESTER_NAME");
            admpToSSPNames.put("DOMAINNAME", "REQUESTER_DOMAIN");
            
            subjectI18n.put("23", "adssp.workflow.modifyUser.subject");
            subjectI18n.put("8", "adssp.workflow.addToGroup.subject");
            subjectI18n.put("9", "adssp.workflow.removeFromGroup.subject");
            subjectI18n.put("6", "adssp.config.admin_tools.helpdesk.action_change_pwd");
            subjectI18n.put("4001", "adssp.workflow.resetPassword.subject");
            subjectI18n.put("4002", "adssp.workflow.unlockAccount.subject");
            
            descriptionI18n.put("23", "adssp.workflow.modifyUser.description");
            descriptionI18n.put("8", "adssp.workflow.addToGroup.description");
            descriptionI18n.put("9", "adssp.workflow.removeFromGroup.description");
            descriptionI18n.put("6", "adssp.config.admin_tools.helpdesk.action_change_pwd");
            descriptionI18n.put("4001", "adssp.workflow.resetPassword.description");
            descriptionI18n.put("4002", "adssp.workflow.unlockAccount.description");
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
    }

    @Override
    public JSONObject getAllRequests(JSONObject userDetails) throws Exception {
        JSONObject result = null;
        Long productId = CommonUtil.getProductId(productName);
        JSONObject params = new JSONObject();
        if (userDetails.has("requestAction")) {
            // getJSONArray throws when requestAction is not a key of requestActionMap, so an
            // unknown action fails the whole call instead of falling back to "ALL".
            params.put("requestActions", requestActionMap.getJSONArray(userDetails.optString("requestAction", null)));
        } else {
            params.put("requestActions", requestActionMap.getJSONArray("ALL"));
        }
        // Paging defaults to a startIndex of -1 and a toIndex of 25 when the caller gives none.
        params.put("startIndex", userDetails.has("startIndex") ? userDetails.getInt("startIndex") : -1);
        params.put("toIndex", userDetails.has("toIndex") ? userDetails.getInt("toIndex") : 25);
        if (userDetails.has("searchFilter")) {
            // A known filter is sent as the string form of its code, so "MY_OPEN_REQUESTS" becomes
            // "2". A missing or unknown filter is sent as the number 0.
            if (searchFilterMap.has(userDetails.optString("searchFilter", null))) {
                params.put("searchFilter", searchFilterMap.optString(userDetails.optString("searchFilter", null), null));
            } else {
                params.put("searchFilter", 0);
            }
        } else {
            params.put("searchFilter", 0);
        }
        // With no requestId, an empty string is sent rather than leaving the field out.
        params.put("requestId", userDetails.has("requestId") ? userDetails.optString("requestId", null) : "");
        params.put("mode", REQUEST_MODE);
        Properties requestParams = new Properties();
        if (userDetails.has("userName")) {
            requestParams.put("userName", userDetails.optString("userName", null));
        }
        if (userDetails.has("domainName")) {
            requestParams.put("domainName", userDetails.optString("domainName", null));
        }
        if (userDetails.has("isProductUser")) {
            requestParams.put("isProductUser", userDetails.optString("isProductUser", null));
        }
        if (userDetails.has("locale")) {
            requestParams.put("locale", userDetails.optString("locale", null));
        }
        // The call parameters go into PARAMS as plain JSON text, not URL-encoded. userName,
        // domainName, isProductUser and locale travel as separate properties, and only when the
        // caller has them.
        requestParams.put("PARAMS", params.toString());
        RestAPI api = new RestAPI();
        api.execute(productId, "GET_ALL_WF_REQUESTS", requestParams);
        JSONObject responseJSON = api.getResponseJSON();
        // Error responses are passed back untouched so callers can read ERROR_CODE. Only
        // successful responses are converted.
        result = responseJSON.has("ERROR_CODE") ? responseJSON : convertToSSPRequests(responseJSON);
        return result;
    }

    @Override
    public JSONObject getRequestDetails(JSONObject details) throws Exception {
        JSONObject result = null;
        Long productId = CommonUtil.getProductId(productName);
        Properties params = new Properties();
        params.put("REQUEST_ID", details.optString("REQUEST_ID", null));
        params.put("mode", REQUEST_MODE);
        if (details.has("locale")) {
            params.put("locale", details.optString("locale", null));
        }
        RestAPI api = new RestAPI();
        api.execute(productId, "GET_WF_REQ_DETAILS", params);
        JSONObject responseJSON = api.getResponseJSON();
        // A single request response has the same shape as one list entry, so it is converted
        // directly.
        result = responseJSON.has("ERROR_CODE") ? responseJSON : convertToSSPRequest(responseJSON);
        return result;
    }

    /**
     * A null or empty response gives an empty object. Otherwise each REQUEST_LIST entry is
     * converted and REQUEST_COUNT is copied as a long. On any exception it logs at FINE and
     * returns what it has built so far.
     */
    private JSONObject convertToSSPRequests(JSONObject requests) {
        JSONObject result = new JSONObject();
        try {
            if (requests != null && requests.length() > 0) {
                JSONArray requestList = requests.getJSONArray("REQUEST_LIST");
                JSONArray sspRequestList = new JSONArray();
                for (int i = 0; i < requestList.length(); i++) {
                    JSONObject request = requestList.getJSONObject(i);
                    sspRequestList.put(convertToSSPRequest(request));
                }
                result.put("REQUEST_LIST", sspRequestList);
                result.put("REQUEST_COUNT", requests.getLong("REQUEST_COUNT"));
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
        return result;
    }

    /**
     * Copies TASK_DETAILS and HISTORY_DETAILS, then renames and translates the REQUEST_DETAILS
     * fields. On any exception it logs at INFO and returns the partly built object, which may lack
     * REQUEST_DETAILS.
     */
    private JSONObject convertToSSPRequest(JSONObject request) {
        JSONObject result = new JSONObject();
        String actionId = "";
        try {
            if (request.length() > 0) {
                if (request.has("TASK_DETAILS")) {
                    result.put("TASK_DETAILS", request.getJSONArray("TASK_DETAILS"));
                }
                // When there is no history, org.json's put with a null value removes the key, so
                // HISTORY_DETAILS is simply left out.
                result.put("HISTORY_DETAILS", request.has("HISTORY_DETAILS") ? request.getJSONArray("HISTORY_DETAILS") : null);
                JSONObject requestDetail = request.getJSONObject("REQUEST_DETAILS");
                JSONObject sspRequestDetail = new JSONObject();
                JSONArray names = requestDetail.names();
                // ASSIGNED_TO defaults to "-" when the product sends no LOGIN_ID.
                if (!requestDetail.has("LOGIN_ID")) {
                    sspRequestDetail.put(admpToSSPNames.optString("LOGIN_ID", null), "-");
                }
                for (int j = 0; j < names.length(); j++) {
                    String name = names.getString(j);
                    if (name.equalsIgnoreCase("STATUS_ID")) {
                        // Ids are 1-based. For example, STATUS_ID 3 reads requestStatusArray[2],
                        // the rejected key. An id outside 1 to 4 throws and ends the conversion
                        // through the catch below.
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), requestStatusArray[requestDetail.getInt(name) - 1]);
                    } else if (name.equalsIgnoreCase("WORKFLOW_STATUS_ID")) {
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), workflowStatusArray[requestDetail.getInt(name) - 1]);
                    } else if (name.equalsIgnoreCase("PRIORITY")) {
                        // Priority "1" becomes the normal label key. An unlisted priority gives
                        // null, which put treats as removing PRIORITY.
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), requestPriorityMap.optString(requestDetail.optString(name, null), null));
                    } else if (name.equalsIgnoreCase("REQUEST_ACTION_ID")) {
                        // The action id is kept so the subject and description keys can be chosen
                        // after the loop.
                        actionId = requestDetail.optString(name, null);
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), requestActionTypeMap.optString(actionId, null));
                    } else if (name.equalsIgnoreCase("MODIFIED_TIME_STAMP")) {
                        // A modified stamp of "-" means the request was never modified, so the
                        // creation stamp is shown as the update time.
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), "-".equalsIgnoreCase(requestDetail.optString("MODIFIED_TIME_STAMP", null)) ? requestDetail.optString("CREATION_TIME_STAMP", null) : requestDetail.optString("MODIFIED_TIME_STAMP", null));
                    } else if (name.equalsIgnoreCase("LOGIN_ID")) {
                        String assignedTo = "-";
                        // LOGIN_ID holds JSON text whose VALUES field is itself JSON array text.
                        // The fullName of each entry is joined with ", ", so two entries A and B
                        // give "A, B". An empty array or a JSON null keeps "-".
                        if (requestDetail.get(name) != JSONObject.NULL) {
                            String temp = requestDetail.optString(name, null);
                            JSONObject tempJson = new JSONObject(temp);
                            JSONArray assignedArray = new JSONArray(tempJson.optString("VALUES", null));
                            for (int i = 0; i < assignedArray.length(); i++) {
                                assignedTo = i == 0 ? assignedArray.getJSONObject(i).optString("fullName", null) : assignedTo + ", " + assignedArray.getJSONObject(i).optString("fullName", null);
                            }
                        }
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), assignedTo);
                    } else if (admpToSSPNames.has(name)) {
                        sspRequestDetail.put(admpToSSPNames.optString(name, null), requestDetail.optString(name, null));
                    }
                }
                // These overwrite the copied SUBJECT and DESCRIPTION with i18n keys. If no
                // REQUEST_ACTION_ID was seen, actionId stays empty, both lookups give null, and
                // put removes the two keys.
                sspRequestDetail.put("SUBJECT", subjectI18n.optString(actionId, null));
                sspRequestDetail.put("DESCRIPTION", descriptionI18n.optString(actionId, null));
                result.put("REQUEST_DETAILS", sspRequestDetail);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return result;
    }
    
    @Override
    public JSONArray getConfiguredDomains() throws Exception {
    	Long productId = CommonUtil.getProductId(productName);
    	RestAPI api = new RestAPI();
    	// Takes no parameters. The raw response text is parsed as a JSON array, so any non-array
    	// reply throws to the caller.
    	api.execute(productId, "GET_WF_CONFIGURED_DOMAINS");
    	return new JSONArray(api.getResponseText());
    }
}
