/*
 * Files a workflow request through RestAPI, using an action name taken from the caller's WF_ACTION
 * field. Each input field is copied as a string into one flat JSON object, which is URL-encoded
 * into PARAMS. The requester, subject, description and priority come from REQUEST_DETAILS, and the
 * request is sent with CREATE_WF_REQUEST. The product's response JSON is returned as is.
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

public class ADMPPasswordReset implements WFProviderActionInterface {

    @Override
    public JSONObject createRequest(JSONObject wfrequest) throws Exception {
        JSONObject requestStatus = new JSONObject();
        JSONObject requestDetails = wfrequest.getJSONObject("REQUEST_DETAILS");
        JSONObject inputDetails = wfrequest.getJSONObject("INPUT_DETAILS");
        JSONObject requestParams = new JSONObject();
        JSONArray keys = inputDetails.names();
        // Each input value is stored through optString, so numbers and booleans arrive in PARAMS
        // as strings.
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getString(i);
            requestParams.put(key, inputDetails.optString(key, null));
        }
        Properties params = new Properties();
        // Unlike the group and self-update actions, the action name is not fixed here; it comes
        // from the caller's WF_ACTION.
        params.put("REQUEST_ACTION", requestDetails.optString("WF_ACTION", null));
        // A single set of fields is sent, not a list, so the request is marked single-valued.
        params.put("IS_MULTI_VALUED", "false");
        // PARAMS, subject and description are URL-encoded as UTF-8 before sending, and the other
        // parameters are passed as plain strings.
        params.put("PARAMS", URLEncoder.encode(requestParams.toString(), StandardCharsets.UTF_8.name()));
        params.put("userName", requestDetails.optString("userName", null));
        params.put("domainName", requestDetails.optString("domainName", null));
        if (requestDetails.has("locale")) {
            params.put("locale", requestDetails.optString("locale", null));
        }
        params.put("subject", URLEncoder.encode(requestDetails.optString("SUBJECT", null), StandardCharsets.UTF_8.name()));
        params.put("description", URLEncoder.encode(requestDetails.optString("DESCRIPTION", null), StandardCharsets.UTF_8.name()));
        params.put("priority", requestDetails.optString("PRIORITY", null));
        // The same REQUEST_MODE constant is used by every call to the product in this package.
        params.put("mode", ADMPProvider.REQUEST_MODE);
        Long productId = CommonUtil.getProductId("CalvoDex ADManager Plus");
        RestAPI api = new RestAPI();
        api.execute(productId, "CREATE_WF_REQUEST", params);
        requestStatus = api.getResponseJSON();
        return requestStatus;
    }

}
