package com.calvodex.wsmfw.apf.acf.event;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEventsUtil {

	private static final Logger LOGGER = Logger.getLogger(APFEventsUtil.class.getName());
	private static final String AMF_EVENT_ACTION_TREE = "AMF_EVENT_ACTION_TREE";
	private static final String AMF_EVENT_ACTION_TREE_LOCK_KEY = "AMF_EVENT_ACTION_TREE_LOCK_KEY";

	/**
	 * Return Event Name based on Event Id
	 *
	 * @param eventId : Id of Event
	 *
	 * @return Event Name
	 *
	 * @throws Exception
	 */
	public static String getEventName(Long eventId) throws Exception{
		Row evenetRow = (Row)DBUtil.getRowFromTable("APFEvents", "EVENT_ID", eventId);
		return evenetRow == null ? null : (String) evenetRow.get("EVENT_NAME");
	}
	
	/**
	 * One shared map holds the trees of all apps and events. Each entry is keyed appId_eventId,
	 * for example app 5 and event 12 give "5_12".
	 */
	private static HashMap<String, ArrayList<APFActionsTree>> getEventActionTreeCache() {
		return (HashMap<String, ArrayList<APFActionsTree>>) CacheHandler.get(AMF_EVENT_ACTION_TREE, true, false, true);
	}

	/**
	 * Stores the Events Cache
	 *
	 * @param appId		   : Id of App
	 * @param eventId	   : Id of Event
	 * @param actionsTrees : Actions
	 *
	 * @throws Exception
	 */
	public static void storeActionsTreesInCache(Long appId,Long eventId, ArrayList<APFActionsTree> actionsTrees) throws Exception {
		// The read, modify and write-back run under one named lock, so concurrent stores do not
		// overwrite each other's entries in the shared map.
		APFLockUtil.synchronize(AMF_EVENT_ACTION_TREE_LOCK_KEY, () -> {
			HashMap<String, ArrayList<APFActionsTree>> eventActionTreeCache = getEventActionTreeCache();
			if (eventActionTreeCache == null) {
				LOGGER.log(Level.SEVERE, "Event-Action Tree Cache is empty.");
				// When the cache holds no map yet, a fresh one is started and written back below.
				eventActionTreeCache = new HashMap<>();
			}
			String key = appId + "_" + eventId;
			eventActionTreeCache.put(key, (ArrayList<APFActionsTree>) actionsTrees);
			// The map is put back after the change so the update reaches the cache whatever
			// instance the get returned.
			CacheHandler.put(AMF_EVENT_ACTION_TREE, eventActionTreeCache, null, true, false, true);
		});
	}
	
	/**
	 * Returns Event Actions
	 *
	 * @param appId   : Id of App
	 * @param eventId : Id of Event
	 *
	 * @return Actions trees of the event, or null if not cached
	 */
	public static ArrayList<APFActionsTree> getActionsTreesFromCache(Long appId,Long eventId) {
		// The key must be built exactly as in storeActionsTreesInCache, or lookups miss and
		// callers rebuild the tree.
		String key=appId+"_"+eventId;
		HashMap<String, ArrayList<APFActionsTree>> eventActionTreeCache = getEventActionTreeCache();
		if (eventActionTreeCache == null) {
			LOGGER.log(Level.SEVERE, "Event-Action Tree Cache is empty.");
			return null;
		}
		if (eventActionTreeCache.containsKey(key)) {
			return eventActionTreeCache.get(key);
		}
		LOGGER.log(Level.SEVERE, "Event-Action Tree Cache not found for the {0} of {1}", new Object[]{eventId, appId});
		return null;
	}
}
