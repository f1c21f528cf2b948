package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the console with one client product.
 */
public class MSSPDistributionHandler {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * Pulls the client's new events and applies them. The status array is never empty: when
     * there is nothing to sync with, it holds one failure entry.
     */
    public static JSONArray synchronizeDB(Long productId) throws Exception {
        return synchronize(productId, false);
    }

    /**
     * Pulls from the client, optionally republishing this product's data first, then tells the
     * client to pull from this product.
     */
    public static JSONArray synchronizeAll(Long productId, boolean forcePublish) throws Exception {
        JSONArray status = synchronize(productId, forcePublish);
        MSSPDBSynchronizer.syncWithSubscribers(productId);
        return status;
    }

    private static JSONArray synchronize(Long productId, boolean forcePublish) throws Exception {
        JSONArray status = new MSSPDBSynchronizer().synchronize(productId, forcePublish);
        if (status == null || status.length() == 0) {
            out.log(Level.INFO, "No DB sync subscription for product {0}", productId);
            JSONObject productStatus = new JSONObject();
            productStatus.put("PRODUCT_ID", String.valueOf(productId));
            productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
            productStatus.put("FETCH_STATUS", "failure");
            productStatus.put("FETCH_ERROR", "No subscription configured");
            status = new JSONArray().put(productStatus);
        }
        return status;
    }
}
