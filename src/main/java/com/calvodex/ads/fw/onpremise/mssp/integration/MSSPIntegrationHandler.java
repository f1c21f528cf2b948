/*
 * Creates an MSSP client product. addMSSPProduct first rejects duplicate names through
 * validateProductDetails. On a save it then inserts an ADSProducts row, tags it, maps it to the
 * ADS product and registers it as a database-sync subscriber and distributor. TAG_NAME and
 * PRODUCT_ID are written back into the passed settings, and callers read them afterwards.
 */
package com.calvodex.ads.fw.onpremise.mssp.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;

import org.json.JSONObject;

public class MSSPIntegrationHandler {

    public static void addMSSPProduct(JSONObject productSettings) throws Exception {
        Long productId = null;
        validateProductDetails(productSettings);

        // Only the save type does work after validation; any other type returns with the settings
        // unchanged.
        if (productSettings.getString("UPDATE_TYPE").equalsIgnoreCase("save")) {

            productId = MSSPIntegrationUtil.addADSProduct(productSettings);
            productSettings.put("TAG_NAME",updateMSSPClientTagName(productId));
            // ADS_PRODUCT_ID must already be in the settings, because getLong throws if it is
            // absent.
            MSSPIntegrationUtil.mapMSSPProductMapping(productSettings.getLong("ADS_PRODUCT_ID"), productId);
            DBSyncModulesContainer.addNewSubscriber(productId);
            DBSyncModulesContainer.addNewDistributor(productId);
            productSettings.put("PRODUCT_ID",productId);

        }
    }

    /**
     * Throws when FwMSSPClients has a row that matches the name criteria. For updates, a CLIENT_ID
     * condition on PRODUCT_ID is added to the match. The exception message is a JSON object
     * holding STATUS_MESSAGE, which handleIntegrationFailure parses back out.
     */
    public static void validateProductDetails (JSONObject productSettings) throws Exception {
        String updateType = productSettings.getString("UPDATE_TYPE");
        Long productId = productSettings.optLong("PRODUCT_ID");
        String productName = productSettings.getString("PRODUCT_NAME");

        Criteria criteria = new Criteria(Column.getColumn("FwMSSPClients","NAME"),productName,0);

        if(updateType.equalsIgnoreCase("update")){
            criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"), productId, 1));
        }

        if(!CommonUtil.getPersistence().get("FwMSSPClients",criteria).isEmpty()){
            throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.mssp.admin.integration_settings.message.duplicate_client_details").toString());
        }
    }

    /**
     * Stores and returns the product tag prefix, an underscore and the id; for example, id 7 gives
     * "prefix_7".
     */
    public static String updateMSSPClientTagName (Long productId) {
        Criteria criteria = new Criteria(new Column("ADSProducts","PRODUCT_ID"),productId,0);
        String columnValue = com.calvodex.ads.fw.util.CommonUtil.getProductTagName()+"_"+productId;
        DBUtil.updateRows("ADSProducts", criteria, "TAG_NAME", columnValue);
        return columnValue;
    }

}
