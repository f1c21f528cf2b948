/*
 * Adds MSSP rules to the base distributor. checkAndDistribute decides whether one event should
 * reach a product, and fetchAndFilterEvents cuts the fetched events down to rows of the required
 * modules. Filtering changes the fetched JSON in place: it removes rows from each event and drops
 * events left without rows.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.dbsync.DistributorImpl;
import com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationUtil;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPDistributorImpl extends DistributorImpl implements MSSPDistributor {

    public JSONObject checkAndDistribute(Long productId, JSONObject event) {
        try {
            if(event == null){
                return event;
            }

            String productName = productNames.optString(productId.toString(), null);
            Long eventProductId = event.getLong("PRODUCT_ID");
            String publishedFor = event.optString("PUBLISHED_FOR", null);
            // An MSSP product receives every event, whoever raised it.
            if(MSSPIntegrationUtil.isMSSP(productId)){
                return event;
            }
            // Any other product receives only events raised by another product that are either
            // unaddressed or addressed to its name, ignoring case; for example, product 5 gets a
            // product 7 event with no PUBLISHED_FOR, but never its own events.
            if (!(productId.equals(eventProductId)) && (publishedFor == null || productName.equalsIgnoreCase(publishedFor))) {
                //Filter Distributable Events
                return event;
            }
        } catch (Exception ex){
            // Any exception, such as a missing PRODUCT_ID, lets the event through unchanged.
            out.log(Level.INFO, " ", ex);
            return event;
        }
        return null;
    }

    @Override
    public JSONArray fetchAndFilterEvents(Long productId, String lastReadEvent, List<String> requiredModules) {
        JSONArray events = null;
        try {

            events = fetchEvents(productId, lastReadEvent);
            // A null or empty module list returns the events unfiltered.
            if (events == null || requiredModules == null || requiredModules.isEmpty()) {
                return events;
            }
            int len = events.length();
            // Walking from the end keeps the indices of events not yet visited valid while
            // removals shift later items.
            for(int i=len-1; i>=0; i--){
                JSONObject event = filterEvent(productId, events.getJSONObject(i), requiredModules);
                if(event == null){
                    events.remove(i);
                }
            }
        } catch (Exception ex){
            // The array is still returned and may be only partly filtered if an event throws.
            out.log(Level.INFO, "Exception while fetching and filtering distributable events", ex);
        }
        return events;
    }

    @Override
    public JSONObject filterEvent(Long productId, JSONObject event, List<String> requiredModules) {
        // ROWS is read outside the try, so an event without ROWS throws to the caller, which then
        // stops filtering.
        JSONArray rows = event.getJSONArray("ROWS");
        try {
            JSONObject row;
            for (int i = rows.length() - 1; i >= 0; i--) {
                row = rows.getJSONObject(i);
                String moduleName = row.optString(MSSPDBSyncConstants.MODULE_FILTER.MODULE_NAME, null);
                // A row without MODULE_NAME yields null and is removed unless the list itself
                // contains null.
                if (!requiredModules.contains(moduleName)) {
                    rows.remove(i);
                }
            }
        } catch (Exception ex){
            out.log(Level.INFO, "Exception during distributable events filtering ", ex);
        }
        // Returning null tells fetchAndFilterEvents to drop the whole event.
        return rows.isEmpty() ? null : event;
    }


}
