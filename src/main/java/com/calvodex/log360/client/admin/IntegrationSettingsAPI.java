package com.calvodex.log360.client.admin;

import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationSettingsAPI {

    private static final Logger LOGGER = Logger.getLogger(IntegrationSettingsAPI.class.getName());

    /**
     * Whether the integrated product runs as a distributed setup (its IS_DISTRIBUTED parameter).
     */
    public static boolean isServerDistributed(Long productId) {
        return productId != null && CommonUtil.getProductParamBooleanValue(productId, "IS_DISTRIBUTED");
    }

    /**
     * Marks the product as no longer integrated; the integration handler tells the change
     * listeners.
     */
    public static JSONObject removeProductFromIntegration(Long productId, boolean notify) {
        try {
            return IntegrationHandler.remove(new JSONObject().put("PRODUCT_ID", productId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Product " + productId + " could not be removed from integration", e);
            return new JSONObject().put("PRODUCT_ID", productId).put("IS_REMOVED", false);
        }
    }
}
