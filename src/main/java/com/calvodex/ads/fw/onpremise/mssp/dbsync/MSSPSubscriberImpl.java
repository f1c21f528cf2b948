/*
 * Pulls synchronisation events from remote products over the REST API and keeps, per product, the
 * last event ID received so the next fetch resumes after it. fetchEvents either delegates to the
 * inherited fetch or asks one product, records a success or failure status for it, and tags every
 * returned row with the product it came from. getEventsFromServer chooses between the plain and
 * the MSSP fetch API.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.SubscriberImpl;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPSubscriberImpl extends SubscriberImpl implements MSSPSubscriber {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    @Override
    public JSONArray fetchEvents(Long productID, boolean... forcePublish) {
        JSONArray fetchStatus = new JSONArray();
        try {

            // The stored last-event IDs are reloaded on every call, replacing whatever the field
            // held from an earlier call.
            serverTransactionMap = DBSyncModulesContainer.getLastSubscriptionDetails();
	    
            if (productID == null) {
                return fetchEvents(forcePublish);
            } else {
                // The set holds only the requested product, so the loop runs once, and events is
                // reset so that afterwards it holds only this fetch's events.
                Set<String> serverList = new HashSet<>();
                serverList.add(productID.toString());
                events = new JSONArray();
                for (String productId : serverList) {
                    JSONObject productStatus = new JSONObject();
                    productStatus.put("PRODUCT_ID", productId);
                    productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                    String lastTransactionIndex = (String) serverTransactionMap.get(productId);
                    JSONArray serverEvents = null;
                    // A failed fetch is reported in the status entry with its message instead of
                    // ending the call, and it leaves the stored last-event ID unchanged.
                    try {
                        serverEvents = getEventsFromServer(productId, lastTransactionIndex, forcePublish);
                        productStatus.put("FETCH_STATUS", "success");
                    } catch (Exception e) {
                        productStatus.put("FETCH_STATUS", "failure");
                        productStatus.put("FETCH_ERROR", e.getMessage());
                        out.log(Level.INFO, " ", e);
                    }

                    if (serverEvents != null && serverEvents.length() != 0) {
                        // The last event in the response is taken as the newest, so its EVENT_ID
                        // becomes the resume point; for events "41", "42", "43" the map stores
                        // "43".
                        JSONObject lastEvent = serverEvents.getJSONObject(serverEvents.length() - 1);
                        lastTransactionIndex = lastEvent.optString("EVENT_ID", null);
                        serverTransactionMap.put(productId, lastTransactionIndex);
                        for (int i = 0; i < serverEvents.length(); i++) {
                            addPublisherProductIdToEventRow(Long.parseLong(productId), serverEvents.getJSONObject(i));
                            events.put(serverEvents.getJSONObject(i));
                        }
                    }
                    fetchStatus.put(productStatus);
                }
            }
        } catch (Exception ex) {
            // Errors outside the per-product fetch are only logged, and the status array is
            // returned with whatever entries it already had.
            out.log(Level.INFO, " ", ex);
        }
        return fetchStatus;
    }

    /**
     * FORCE_PUBLISH is sent only when the first flag is passed and true, and any further flags are
     * ignored.
     */
    protected JSONArray getEventsFromServer(String productId, String lastEventId, boolean... forcePublish) throws Exception {
        JSONArray result = null;
        RestAPI restApi = new RestAPI();
        Properties properties = new Properties();
        properties.put("LAST_EVENT_ID", lastEventId);
	String apiName = "FETCH_EVENTS";
	if (forcePublish.length != 0 && forcePublish[0]) {
	    properties.put("FORCE_PUBLISH", true);
	}
	
	Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	// When this installation or the target product is MSSP and modules are registered, the module
	// names go as REQUIRED_MODULES to MSSP_FETCH_EVENTS; names come from the map values, so a
	// module mapped by several tables appears several times.
	if((CommonUtil.isMSSP() || MSSPIntegrationUtil.isMSSP(Long.valueOf(productId))) && !tableModuleMap.isEmpty()) {
	    properties.put("REQUIRED_MODULES", JSONUtil.convertListToJSONArray(new ArrayList<>(tableModuleMap.values())));
	    apiName = "MSSP_FETCH_EVENTS";
	}

        restApi.execute(Long.parseLong(productId), apiName, properties);
        String responseText = restApi.getResponseText();
        // An absent body or the literal text null gives a null result, which fetchEvents treats
        // like an empty list.
        if (responseText != null && !responseText.equals("null")) { // No I18N
            result = new JSONArray(responseText);
        }
	
        return result;
    }
    
    /**
     * Stamps PUBLISHER_PRODUCT_ID on every row of the event in place and returns the same object.
     */
    public JSONObject addPublisherProductIdToEventRow(Long productID, JSONObject event){
	JSONArray rows = event.getJSONArray("ROWS");
	if(rows != null) {
	    for(int j=0;j<rows.length();j++) {
		JSONObject row = rows.getJSONObject(j);
		row.put("PUBLISHER_PRODUCT_ID", productID);
	    }
	}
	return event;
    }

}
