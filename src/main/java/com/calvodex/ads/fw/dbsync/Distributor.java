package com.calvodex.ads.fw.dbsync;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the published events to the products that fetch them.
 */
public interface Distributor {

	/**
	 * The events published after lastReadEvent that may go to the product; a null or "0" id means
	 * from the start of the log.
	 */
	JSONArray fetchEvents(Long productId, String lastReadEvent);

	/**
	 * The event when it may go to the product, otherwise null.
	 */
	JSONObject checkAndDistribute(Long productId, JSONObject event);
}
