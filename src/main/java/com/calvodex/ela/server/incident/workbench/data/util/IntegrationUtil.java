/*
 * Connects to integrated products. getIntegratedDetails reports whether a product is set up, using
 * JumpToHandler status and settings. executeAPI runs a named REST call for a product and turns its
 * reply into a STATUS flag, the reply text and any error message.
 */
package com.calvodex.ela.server.incident.workbench.data.util;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.Property;

public class IntegrationUtil {

    private static final Logger LOGGER = Logger.getLogger(IntegrationUtil.class.getName());

    /**
     * IS_INTEGRATED stays false when there is no status or its ERROR_CODE equals the excluded
     * code. Otherwise that code is returned as STATUS along with the settings entry keyed by the
     * product id.
     */
    public static JSONObject getIntegratedDetails(String productName) throws Exception{
        JSONObject integration = new JSONObject();
        JSONObject productStatus = JumpToHandler.getProductStatus(productName);
        integration.put("IS_INTEGRATED", Boolean.FALSE);
        if(productStatus != null && !productStatus.optString("ERROR_CODE").equals("00000007")){
            integration.put("IS_INTEGRATED", Boolean.TRUE);
            integration.put("STATUS", productStatus.optString("ERROR_CODE"));
            integration.put("PRODUCT_DETAILS", JumpToHandler.getProductSettings(productName).getJSONObject(String.valueOf(CommonUtil.getProductId(productName))));
        }
        return integration;
    }

    /**
     * Never throws: failures are logged and STATUS stays false. The reply is read as JSON, falling
     * back to raw text when the JSON is null or fails to parse, and DATA carries it as a string.
     */
    public static JSONObject executeAPI(String productName, String apiName, JSONObject apiParams){
        JSONObject response = new JSONObject();
        response.put("STATUS", Boolean.FALSE);
        try {
            RestAPI api = new RestAPI();
            api.execute(CommonUtil.getProductId(productName), apiName, Property.toProperties(apiParams));
            String responseText;
            try {
                JSONObject responseJSON = api.getResponseJSON();
                if (responseJSON != null) {
                    responseText = api.getResponseJSON().toString();
                } else {
                    responseText = api.getResponseText();
                }
            } catch (JSONException e) {
                responseText = api.getResponseText();
            }
            // STATUS becomes true only for an available, valid-JSON reply. It is set back to false
            // for an error object with ERROR_CODE, STATUS_MESSAGE and SEVERITY, or for one with
            // eSTATUS and IAM_ERROR_STATUS true.
            if (api.isResponseAvailable() && JSONUtil.isJSONValid(responseText)) {
                response.put("DATA", responseText);
                response.put("STATUS", Boolean.TRUE);
                if (JSONUtil.isValidJSONObject(responseText)) {
                    JSONObject responseObj = new JSONObject(responseText);
                    if (responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
                        response.put("STATUS", Boolean.FALSE);
                        response.put("ERROR_MESSAGE", responseObj.optString("STATUS_MESSAGE", null));
                    }
                    if (responseObj.has("eSTATUS") && responseObj.optBoolean("IAM_ERROR_STATUS")) {
                        response.put("STATUS", Boolean.FALSE);
                        response.put("ERROR_MESSAGE", responseObj.optString("ERROR_MESSAGE", null));
                    }
                }
            } else {
                LOGGER.log(Level.SEVERE, "Failed Response from UEBA : {0}", responseText);
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred during RESTAPI execution : ", e);
        }
        return response;
    }
}
