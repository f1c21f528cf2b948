package com.calvodex.ads.fw.dbsync;

import java.util.Map;

import org.json.JSONArray;

/**
 * Fetches events from the products this one subscribes to and hands them over in execution
 * order.
 */
public interface Subscriber {

	/**
	 * One status object per product: PRODUCT_ID, PRODUCT_NAME, FETCH_STATUS (success or failure)
	 * and FETCH_ERROR.
	 */
	JSONArray fetchEvents(boolean... forcePublish);

	void sortEvents();

	JSONArray getEventsToExecute();

	/**
	 * The last event fetched from each product, by product id; these are stored once the events
	 * are executed.
	 */
	Map<String, String> getLastEventIds();
}
