package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the published events from the log for a fetching product. Asking for the events after an
 * id tells that the product has everything up to it, so that id is stored as the product's
 * distribution state.
 */
public class DistributorImpl implements Distributor {

	protected static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private static final int MAX_EVENTS_PER_FETCH = 1000;

	/**
	 * Product id (as text) to product name, for the products this one distributes to.
	 */
	protected JSONObject productNames = new JSONObject();

	@Override
	public JSONArray fetchEvents(Long productId, String lastReadEvent) {
		JSONArray distributable = new JSONArray();
		try {
			productNames.put(productId.toString(), CommonUtil.getProductName(productId));
			DBSyncModulesContainer.storeDistributionDetails(productId, lastReadEvent == null ? "0" : lastReadEvent);
			JSONArray events = DBSyncLogHandler.getEventsAfter(lastReadEvent, MAX_EVENTS_PER_FETCH);
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = checkAndDistribute(productId, events.getJSONObject(i));
				if (event != null) {
					distributable.put(event);
				}
			}
			// An event held back still moves the product on, or it would be asked for again: the
			// last event read closes the batch when the kept ones end earlier.
			if (events.length() > 0 && (distributable.length() == 0 || !events.getJSONObject(events.length() - 1).equals(distributable.getJSONObject(distributable.length() - 1)))) {
				JSONObject marker = new JSONObject();
				marker.put("EVENT_ID", events.getJSONObject(events.length() - 1).getString("EVENT_ID"));
				marker.put("ROWS", new JSONArray());
				distributable.put(marker);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to read the events for product " + productId, e);
		}
		return distributable;
	}

	/**
	 * An event goes to every product but the one it names as PRODUCT_ID; an event published for one
	 * product goes to that product alone.
	 */
	@Override
	public JSONObject checkAndDistribute(Long productId, JSONObject event) {
		if (event == null) {
			return null;
		}
		String publishedFor = event.optString("PUBLISHED_FOR", null);
		String productName = productNames.optString(productId.toString(), null);
		boolean ownEvent = event.has("PRODUCT_ID") && productId.longValue() == event.optLong("PRODUCT_ID");
		if (ownEvent || (publishedFor != null && !publishedFor.equalsIgnoreCase(productName))) {
			return null;
		}
		return event;
	}
}
