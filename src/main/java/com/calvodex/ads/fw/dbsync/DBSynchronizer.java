package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.RestAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One sync run: fetch the new events of every product this one subscribes to, apply their rows in
 * order through the executor, then store how far each product was read. Runs are serialised by
 * SYNCLOCK. As a task it runs on schedule.
 */
public class DBSynchronizer implements Task {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");
	protected static final ReentrantLock SYNCLOCK = new ReentrantLock();

	protected Subscriber subscriber = null;
	protected ExecutorImpl executor = null;
	protected boolean taskCompleted = false;

	/**
	 * Loads the subscriber; false when this product subscribes to no product, so there is nothing
	 * to sync.
	 */
	protected boolean setInstance() {
		try {
			if (DBSyncModulesContainer.getLastSubscriptionDetails().isEmpty()) {
				return false;
			}
			subscriber = DBSyncModulesContainer.getSubscriber();
			executor = DBSyncModulesContainer.getExecutor();
			return subscriber != null;
		} catch (Exception e) {
			OUT.log(Level.INFO, "Missing DB sync subscription configuration", e);
			return false;
		}
	}

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			synchronize();
		} catch (Exception e) {
			OUT.log(Level.INFO, "Scheduled DB sync failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		OUT.log(Level.INFO, "DB sync task stopped");
	}

	/**
	 * Returns the per-product status (see Subscriber.fetchEvents) with EXEC_STATUS and
	 * EXEC_ERRORS added, or null when there is nothing to sync. Subscribers of this product are
	 * told to sync when rows were applied.
	 */
	public JSONArray synchronize(boolean... forcePublish) throws Exception {
		taskCompleted = false;
		if (subscriber == null && !setInstance()) {
			OUT.log(Level.INFO, "Missing Subscription Configuration hence returning");
			return null;
		}
		JSONArray syncStatus;
		int numberOfEvents = 0;
		SYNCLOCK.lock();
		try {
			if (forcePublish.length > 0 && forcePublish[0]) {
				DBSyncModulesContainer.forcePublishModules();
			}
			syncStatus = subscriber.fetchEvents(forcePublish);
			subscriber.sortEvents();
			JSONArray events = subscriber.getEventsToExecute();
			numberOfEvents = events == null ? 0 : events.length();
			executeEventData(events, syncStatus);
		} finally {
			SYNCLOCK.unlock();
		}
		if (numberOfEvents > 0) {
			syncWithSubscribers();
		}
		return postSynchronize(syncStatus);
	}

	/**
	 * Applies every row of every event. A product whose rows all applied is marked EXEC_STATUS
	 * success, and how far it was read is stored; otherwise failure with the reasons, and the
	 * product is read again from the same point next time.
	 */
	protected void executeEventData(JSONArray events, JSONArray syncStatus) throws Exception {
		if (executor == null) {
			executor = DBSyncModulesContainer.getExecutor();
		}
		JSONObject errorsByProduct = new JSONObject();
		for (int i = 0; events != null && i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			String productId = event.has("PUBLISHER_PRODUCT_ID") ? event.get("PUBLISHER_PRODUCT_ID").toString() : event.optString("PRODUCT_ID");
			JSONArray rows = event.optJSONArray("ROWS");
			for (int j = 0; rows != null && j < rows.length(); j++) {
				JSONObject row = rows.getJSONObject(j);
				if (!row.has("PUBLISHER_PRODUCT_ID") && event.has("PUBLISHER_PRODUCT_ID")) {
					row.put("PUBLISHER_PRODUCT_ID", event.get("PUBLISHER_PRODUCT_ID"));
				}
				String result = executor.execute(row);
				if (result == null || !result.equalsIgnoreCase("success")) {
					if (!errorsByProduct.has(productId)) {
						errorsByProduct.put(productId, new JSONArray());
					}
					errorsByProduct.getJSONArray(productId).put(new JSONObject().put("MODULE_NAME", row.optString("MODULE_NAME")).put("ERROR", String.valueOf(result)));
				}
			}
		}
		Map<String, String> lastEventIds = subscriber.getLastEventIds();
		for (int i = 0; syncStatus != null && i < syncStatus.length(); i++) {
			JSONObject productStatus = syncStatus.getJSONObject(i);
			String productId = productStatus.optString("PRODUCT_ID");
			if (!"success".equalsIgnoreCase(productStatus.optString("FETCH_STATUS"))) {
				continue;
			}
			if (errorsByProduct.has(productId)) {
				productStatus.put("EXEC_STATUS", "failure");
				productStatus.put("EXEC_ERRORS", errorsByProduct.getJSONArray(productId));
			} else {
				productStatus.put("EXEC_STATUS", "success");
				if (lastEventIds != null && lastEventIds.get(productId) != null) {
					DBSyncModulesContainer.storeSubscriptionDetails(productId, lastEventIds.get(productId));
				}
			}
		}
	}

	protected JSONArray postSynchronize(JSONArray syncStatus) {
		taskCompleted = true;
		return syncStatus;
	}

	public boolean isTaskCompleted() {
		return taskCompleted;
	}

	/**
	 * Tells every product that reads this one's events to sync now (SYNC_NOW).
	 */
	public static void syncWithSubscribers() {
		syncWithSubscribers(new JSONObject());
	}

	/**
	 * The params are passed on with the request.
	 */
	public static void syncWithSubscribers(JSONObject params) {
		try {
			Properties properties = new Properties();
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				properties.put(key, params.get(key).toString());
			}
			for (String productId : DBSyncModulesContainer.getLastDistributionDetails().keySet()) {
				try {
					new RestAPI().execute(Long.valueOf(productId), "SYNC_NOW", properties);
				} catch (Exception e) {
					OUT.log(Level.INFO, "Unable to notify product " + productId + " to sync", e);
				}
			}
		} catch (Exception e) {
			OUT.log(Level.INFO, "DBSynchronizer:syncWithSubscribers:", e);
		}
	}
}
