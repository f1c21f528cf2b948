package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches, from every product this one subscribes to, the events published after the last one
 * fetched from it (FETCH_EVENTS). The last event id per product is kept in serverTransactionMap
 * and stored once the events are executed.
 */
public class SubscriberImpl implements Subscriber {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");

	protected Map<String, String> serverTransactionMap = new HashMap<>();
	protected JSONArray events = new JSONArray();

	/**
	 * A failed fetch is recorded as "failure" with its message, and the other products are still
	 * fetched.
	 */
	@Override
	public JSONArray fetchEvents(boolean... forcePublish) {
		JSONArray fetchStatus = new JSONArray();
		events = new JSONArray();
		try {
			serverTransactionMap = new HashMap<>(DBSyncModulesContainer.getLastSubscriptionDetails());
		} catch (Exception e) {
			OUT.log(Level.SEVERE, "Unable to read the DB sync subscriptions", e);
			return fetchStatus;
		}
		for (String productId : new ArrayList<>(serverTransactionMap.keySet())) {
			JSONObject productStatus = new JSONObject();
			productStatus.put("PRODUCT_ID", productId);
			try {
				productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(Long.valueOf(productId)));
				JSONArray serverEvents = getEventsFromServer(productId, serverTransactionMap.get(productId), forcePublish);
				productStatus.put("FETCH_STATUS", "success");
				if (serverEvents != null && serverEvents.length() > 0) {
					serverTransactionMap.put(productId, serverEvents.getJSONObject(serverEvents.length() - 1).optString("EVENT_ID", serverTransactionMap.get(productId)));
					for (int i = 0; i < serverEvents.length(); i++) {
						JSONObject event = serverEvents.getJSONObject(i);
						event.put("PUBLISHER_PRODUCT_ID", Long.valueOf(productId));
						events.put(event);
					}
				}
			} catch (Exception e) {
				productStatus.put("FETCH_STATUS", "failure");
				productStatus.put("FETCH_ERROR", e.getMessage());
				OUT.log(Level.INFO, "Unable to fetch events of product " + productId, e);
			}
			fetchStatus.put(productStatus);
		}
		return fetchStatus;
	}

	/**
	 * Asks the product for the events after lastEventId. An empty body or "null" gives no events.
	 */
	protected JSONArray getEventsFromServer(String productId, String lastEventId, boolean... forcePublish) throws Exception {
		RestAPI restApi = new RestAPI();
		Properties properties = new Properties();
		properties.put("LAST_EVENT_ID", lastEventId == null ? "0" : lastEventId);
		if (forcePublish.length != 0 && forcePublish[0]) {
			properties.put("FORCE_PUBLISH", true);
		}
		restApi.execute(Long.parseLong(productId), "FETCH_EVENTS", properties);
		String responseText = restApi.getResponseText();
		if (responseText == null || responseText.trim().isEmpty() || responseText.equals("null")) {
			return null;
		}
		return new JSONArray(responseText);
	}

	/**
	 * Orders the events by publishing time; events of one product keep their log order.
	 */
	@Override
	public void sortEvents() {
		List<JSONObject> sorted = new ArrayList<>();
		for (int i = 0; i < events.length(); i++) {
			sorted.add(events.getJSONObject(i));
		}
		sorted.sort(Comparator.comparingLong((JSONObject event) -> event.optLong("TIME", 0L)).thenComparingLong(event -> DBSyncLogHandler.sequenceOf(event.optString("EVENT_ID", null))));
		events = new JSONArray(sorted);
	}

	@Override
	public JSONArray getEventsToExecute() {
		return events;
	}

	@Override
	public Map<String, String> getLastEventIds() {
		return serverTransactionMap;
	}
}
