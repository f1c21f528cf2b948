/*
 * Files a user attribute change as a workflow request through RestAPI with the fixed action
 * MODIFY_USER_ATTRIBUTES. Input fields are copied as strings into one JSON object. A
 * samaccountname key in any case is renamed to SAMACCOUNTNAME, and the object is URL-encoded into
 * PARAMS. The requester, subject, description and priority come from REQUEST_DETAILS, and the
 * request goes out with CREATE_WF_REQUEST. The product's response JSON is returned unchanged.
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

public class ADMPSelfUpdate implements WFProviderActionInterface {

    @Override
    public JSONObject createRequest(JSONObject wfrequest) throws Exception {
        JSONObject requestStatus = new JSONObject();
        JSONObject requestDetails = wfrequest.getJSONObject("REQUEST_DETAILS");
        JSONObject inputDetails = wfrequest.getJSONObject("INPUT_DETAILS");
        Properties params = new Properties();
        params.put("REQUEST_ACTION", "MODIFY_USER_ATTRIBUTES");
        // One set of attribute values is sent, not a list, so the request is single-valued.
        params.put("IS_MULTI_VALUED", "false");
        JSONObject requestParams = new JSONObject();
        JSONArray keys = inputDetails.names();
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getString(i);
            // The account-name key is matched without regard to case and always sent upper-case.
            // For example, "sAMAccountName" is sent as "SAMACCOUNTNAME", while other keys keep
            // their spelling.
            if (key.equalsIgnoreCase("samaccountname")) {
                requestParams.put("SAMACCOUNTNAME", inputDetails.optString(key, null));
            } else {
                requestParams.put(key, inputDetails.optString(key, null));
            }
        }
        // The attribute object, subject and description are URL-encoded as UTF-8 before sending.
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
        // The response JSON is returned as received, with no check for an error code.
        requestStatus = api.getResponseJSON();
        return requestStatus;
    }

}
