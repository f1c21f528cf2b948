/*
 * Static helpers for MSSP product data: the base product name, mapping an MSSP product id to its
 * ADS product id, the technician adapter, and component ids looked up from client component
 * details. The component lookup keeps a DataObject of all FwMSSPCLIENTCOMPONENTDETAILS rows in a
 * static field that is loaded on first use and shared by every caller.
 */
package com.calvodex.ads.fw.onpremise.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.mssp.util.MSSPTechnicianUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.adapter.OnPremMSSPTechnicianAdapter;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremMSSPUtil {
    
    private static Logger out = Logger.getLogger("ADSLogger"); 
    /**
     * Stays null until loadClientComponentDetails runs. After that it is reused and reloaded only
     * by another call to loadClientComponentDetails, so rows added later are not seen until then.
     */
    private static DataObject clientComponentDetailsDO = null;
    public static String getBaseProductName() {
        Properties productDetails = CommonUtil.getProductDetails();
        return productDetails.getProperty("product.mssp_base_product_name");
    }

    /**
     * Returns the ADS_PRODUCT_ID mapped to productId, or productId itself when no mapping row
     * exists or the lookup throws.
     */
    public static Long getProductId(Long productId) {
        try {
            DataObject dobj = DBUtil.getDataObject("FwMSSPClientsVsADSProducts", "MSSP_PRODUCT_ID", productId, 0);
            if (!dobj.containsTable("FwMSSPClientsVsADSProducts")) {
               return productId;
            }
                
            Row productRow = dobj.getFirstRow("FwMSSPClientsVsADSProducts");
            return (Long) productRow.get("ADS_PRODUCT_ID");
        }
        catch (Exception exception) {
            out.log(Level.SEVERE, "MSSPIntegrationHandler.getProductId(productId) failed.");
        }
        return productId;
    }

    public static OnPremMSSPTechnicianAdapter getOnPremMSSPTechnicianAdapter() throws Exception {
        // The cast throws ClassCastException if the adapter returned is not an
        // OnPremMSSPTechnicianAdapter.
        return (OnPremMSSPTechnicianAdapter) MSSPTechnicianUtil.getTechnicianAdapter();
    }
    public static void loadClientComponentDetails() throws DataAccessException {
        clientComponentDetailsDO = CommonUtil.getPersistence().get("FwMSSPCLIENTCOMPONENTDETAILS", (Criteria) null);
    }

    public static Long getComponentID(Long childComponentID, Long parentProductID) throws DataAccessException {
    	if(clientComponentDetailsDO == null) {
			loadClientComponentDetails();
    	}
    	return getComponentID(childComponentID, parentProductID, clientComponentDetailsDO);
    }

    public static Long getComponentID(Long childComponentID, Long parentProductID, DataObject adsClientComponentDetailsDO) throws DataAccessException {
        // Matches the PRODUCT_ID column to childComponentID and the CLIENT_ID column to
        // parentProductID within the given DataObject, with no new query, and returns that row's
        // COMPONENT_ID.
        Criteria criteria = new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), childComponentID, 0);
        criteria = criteria.and(new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), parentProductID, 0));
        Row clientComponentDetailsRow = adsClientComponentDetailsDO.getRow("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
        return (Long) clientComponentDetailsRow.get("COMPONENT_ID");
    }

    public static String getProductNameWithType() {
        // Joins the product name and the product.type property with one space, so name A and type
        // B give "A B", and a missing property adds the text "null".
        return CommonUtil.getProductName() + " " + CommonUtil.getProductDetails().getProperty("product.type");
    }
}
