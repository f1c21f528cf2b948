/*
 * Files a group add or remove request as a workflow request through RestAPI. The input fields
 * become a list of group entries, and the request details supply the requester, subject,
 * description and priority. The group list, subject and description are URL-encoded, then sent
 * with the CREATE_WF_REQUEST action to the product looked up by name. The response JSON is
 * returned unchanged.
 */
package com.calvodex.adssp.server.workflow.implementation;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderActionInterface;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPGroupSubscription implements WFProviderActionInterface {

    @Override
    public JSONObject createRequest(JSONObject wfRequest) throws Exception {
        JSONObject requestStatus = new JSONObject();
        JSONObject requestDetails = wfRequest.getJSONObject("REQUEST_DETAILS");
        JSONObject inputDetails = wfRequest.getJSONObject("INPUT_DETAILS");
        JSONArray inputNames = inputDetails.names();
        Properties params = new Properties();
        // The request is a removal when operation is "unsubscribe" in any case, or when an
        // isRemoveAllGroup key is present at all, whatever its value; anything else, including no
        // operation key, is an addition. The has check runs first, so equalsIgnoreCase never sees
        // a null.
        if ((inputDetails.has("operation") && inputDetails.optString("operation", null).equalsIgnoreCase("unsubscribe")) || (inputDetails.has("isRemoveAllGroup"))) {
            params.put("REQUEST_ACTION", "REMOVE_GROUP");
        } else {
            params.put("REQUEST_ACTION", "ADD_GROUP");
        }
        // The request carries a list of groups rather than a single value, so it is flagged
        // multi-valued.
        params.put("IS_MULTI_VALUED", "true");
        JSONArray requestParams = new JSONArray();
        // Every input key except "operation" is treated as a group name, and its value as that
        // group's SID. For example {"operation":"subscribe","Sales":"sid1"} yields
        // [{"GROUP_NAME":"Sales","GROUP_SID":"sid1"}].
        for (int i = 0; i < inputNames.length(); i++) {
            if (!inputNames.get(i).equals("operation")) {
                JSONObject groupParam = new JSONObject();
                groupParam.put("GROUP_NAME", inputNames.getString(i));
                groupParam.put("GROUP_SID", inputDetails.optString(inputNames.getString(i), null));
                requestParams.put(groupParam);
            }
        }
        // The JSON array text is URL-encoded as UTF-8 before it is stored in PARAMS, and the same
        // is done for subject and description below.
        params.put("PARAMS", URLEncoder.encode(requestParams.toString(), StandardCharsets.UTF_8.name()));
        params.put("userName", requestDetails.optString("userName", null));
        params.put("domainName", requestDetails.optString("domainName", null));
        if (requestDetails.has("locale")) {
            params.put("locale", requestDetails.optString("locale", null));
        }
        params.put("subject", URLEncoder.encode(requestDetails.optString("SUBJECT", null), StandardCharsets.UTF_8.name()));
        params.put("description", URLEncoder.encode(requestDetails.optString("DESCRIPTION", null), StandardCharsets.UTF_8.name()));
        params.put("priority", requestDetails.optString("PRIORITY", null));
        params.put("mode", ADMPProvider.REQUEST_MODE);
        Long productId = CommonUtil.getProductId("CalvoDex ADManager Plus");
        RestAPI api = new RestAPI();
        api.execute(productId, "CREATE_WF_REQUEST", params);
        // The response JSON is handed back without any check for an error code.
        requestStatus = api.getResponseJSON();
        return requestStatus;
    }

}
