/*
 * Sends one technician change to each component product named in the request, making one REST call
 * per product in list order, and gathers each product's answer. A failure on one product is
 * recorded and the loop moves on, so products handled before it keep the change. The four public
 * methods differ only in the default operation they pass to sendToProducts.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries a technician change to the component products. Each entry of productDelegations names
 * a product (PRODUCT_ID, PRODUCT_NAME), its OPERATION and the roles and delegations there; the
 * product's REST API for the operation gets each field of the request, with that entry as
 * productDetails, as its own parameter. The answer holds
 * COMPONENT_RESPONSE (product id to PRODUCT_NAME and RESPONSE) and STATUS_CODE, 0 when every
 * product took the change.
 */
public class CentralisedTechnicianHandler {

    private static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianHandler.class.getName());
    /**
     * Eagerly created singleton. The class has no fields that change, so concurrent calls do not
     * interfere with each other here.
     */
    private static final CentralisedTechnicianHandler INSTANCE = new CentralisedTechnicianHandler();

    private CentralisedTechnicianHandler() {
    }

    public static CentralisedTechnicianHandler getInstance() {
        return INSTANCE;
    }

    public JSONObject addTechnician(JSONObject params, ADSResourceBundle resourceBundle) {
        return sendToProducts(params, "ADD", resourceBundle);
    }

    public JSONObject updateTechnician(JSONObject params, ADSResourceBundle resourceBundle) {
        return sendToProducts(params, "UPDATE", resourceBundle);
    }

    public JSONObject deleteTechnicians(JSONObject params, ADSResourceBundle resourceBundle) {
        return sendToProducts(params, "DELETE", resourceBundle);
    }

    public JSONObject enableDisableTechnicians(JSONObject params, ADSResourceBundle resourceBundle) {
        return sendToProducts(params, "ENABLE_DISABLE", resourceBundle);
    }

    /**
     * Any operation other than ADD, UPDATE or DELETE, including an unknown one, maps to the
     * enable/disable API.
     */
    private static String getApiName(String operation) {
        switch (operation) {
            case "ADD":
                return "CREATE_TECHNICIAN";
            case "UPDATE":
                return "MODIFY_TECHNICIAN";
            case "DELETE":
                return "DELETE_TECHNICIAN";
            default:
                return "ENABLE_DISABLE_TECHNICIAN";
        }
    }

    private JSONObject sendToProducts(JSONObject params, String operation, ADSResourceBundle resourceBundle) {
        JSONObject componentResponse = new JSONObject();
        boolean allSucceeded = true;
        JSONArray products = params.optJSONArray("productDelegations");
        // With no productDelegations array the loop never runs, so the answer has an empty
        // COMPONENT_RESPONSE and STATUS_CODE 0.
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            Long productId = product.getLong("PRODUCT_ID");
            // An entry's own OPERATION overrides the method's default, so one request can add a
            // technician on one product and delete one on another.
            String productOperation = product.optString("OPERATION", operation);
            JSONObject response;
            try {
                // A fresh copy is made for each product by reparsing the JSON text. This leaves
                // the caller's params untouched while productDelegations is replaced by this
                // single entry.
                JSONObject request = new JSONObject(params.toString());
                request.remove("productDelegations");
                request.put("productDetails", product);
                Properties properties = new Properties();
                // Every value is sent as its string form, so productDetails and other nested
                // objects travel as JSON text.
                for (String key : request.keySet()) {
                    properties.put(key, request.get(key).toString());
                }
                RestAPI restAPI = new RestAPI();
                restAPI.execute(productId, getApiName(productOperation), properties);
                String responseText = restAPI.getResponseText();
                // A blank reply counts as a failure with code 9002. A reply that is not JSON
                // throws and is handled by the catch below.
                response = responseText == null || responseText.trim().isEmpty() ? new JSONObject().put("STATUS_CODE", 9002) : new JSONObject(responseText);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Technician " + productOperation + " failed on product " + productId, e);
                response = new JSONObject().put("STATUS_CODE", 9002).put("STATUS_MSG", e.getMessage() == null ? e.toString() : e.getMessage());
            }
            // A product succeeds when its STATUS is SUCCESS in any letter case or its STATUS_CODE
            // is 0. A missing code defaults to -1 so it cannot pass by accident. For example, a
            // reply of {STATUS_CODE: 9002} fails and sets the overall code to 9002.
            boolean succeeded = "SUCCESS".equalsIgnoreCase(response.optString("STATUS")) || response.optInt("STATUS_CODE", -1) == 0;
            allSucceeded &= succeeded;
            componentResponse.put(productId.toString(), new JSONObject().put("PRODUCT_NAME", product.optString("PRODUCT_NAME")).put("RESPONSE", response));
        }
        return new JSONObject().put("COMPONENT_RESPONSE", componentResponse).put("STATUS_CODE", allSucceeded ? 0 : 9002);
    }
}
