/*
 * Adds product-aware filtering to Distributor: events are fetched for a product from a last-read
 * event and narrowed to the required modules one event at a time.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.dbsync.Distributor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MSSPDistributor extends Distributor {

    JSONArray fetchAndFilterEvents(Long productId, String lastReadEvent, List<String> requiredModules);
    JSONObject filterEvent(Long productId, JSONObject event, List<String> requiredModules);

}
