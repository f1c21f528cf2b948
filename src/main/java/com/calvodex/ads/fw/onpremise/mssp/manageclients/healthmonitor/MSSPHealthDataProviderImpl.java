/*
 * Collects health data for integrated client products, making one REST call per product id. A null
 * list means every integrated product id for the current product name. Each id maps to an object
 * keyed by that id again, holding a response array. A successful call stores the "response" array,
 * and any failure stores a single DOWN entry. In both cases the client status is then updated from
 * that array.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.healthmonitor;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.healthmonitor.adapter.HealthDataProvider;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPHealthDataProviderImpl extends HealthDataProvider
{

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public JSONObject fetchHealthData(List<Long> productList)
    {
        JSONObject clientsHealthData = new JSONObject();
        if (productList == null)
        {
            productList = CommonUtil.getIntegratedProductDetailsID(CommonUtil.getProductName());
        }
        // Each product is handled in its own try block, so one failing client does not stop the
        // rest from being checked.
        for (long productId : productList)
        {
            try {
                RestAPI api = new RestAPI();
                api.execute(productId,"GET_INTEGRATED_PRODUCT_HEALTH_API");
                JSONObject clientResponse = api.getResponseJSON();
                // Only STATUS_CODE 0 counts as success; any other code is thrown, so the catch
                // block records the client as down.
                if(clientResponse.getInt("STATUS_CODE") == 0) {
                    // The result is keyed twice: for id 42 it looks like {"42": {"42": [...]}}.
                    // optJSONArray yields null if "response" is missing or is not an array.
                    clientsHealthData.put(String.valueOf(productId),new JSONObject().put(String.valueOf(productId),clientResponse.optJSONArray("response")));
                    OnPremMSSPClientUtil.updateClientStatus(productId,OnPremMSSPClientUtil.getClientStatus(productId,clientResponse.optJSONArray("response")));
                }
                else
                {
                    throw new Exception(clientResponse.toString());
                }
            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Health Data Fetch Failed for client productId: {0}", productId);
                LOGGER.log(Level.SEVERE, "Exception:",exception);
                // The placeholder entry has build number "-", status DOWN, the base product
                // display name and the current product name, in the same nested shape as a
                // success.
                JSONObject clientResponse = new JSONObject();
                clientResponse.put("BUILD_NUMBER","-");
                clientResponse.put("STATUS","DOWN");
                clientResponse.put("DISPLAY_NAME",OnPremMSSPUtil.getBaseProductName());
                clientResponse.put("PRODUCT_NAME",CommonUtil.getProductName());
                clientsHealthData.put(String.valueOf(productId),new JSONObject().put(String.valueOf(productId), new JSONArray().put(clientResponse)));
                OnPremMSSPClientUtil.updateClientStatus(productId,OnPremMSSPClientUtil.getClientStatus(productId,new JSONArray().put(clientResponse)));
            }
        }
        return clientsHealthData;
    }
}
