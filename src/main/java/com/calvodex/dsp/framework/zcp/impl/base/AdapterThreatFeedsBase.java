/*
 * Contract for threat feed data: category lookups, threat data per screen name, API key reset and
 * testing, and status such as version, last activity time and whether a poll is running.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdapterThreatFeedsBase {

		public abstract String getStringForCategoryID(String categoryId);
		public abstract JSONObject getThreatDataFor(String screenName);
		public abstract JSONArray getCategoriesForCategoryIDs(String[] catD);
		public abstract void resetAPIKey() throws Exception;
		public abstract void testAndSaveAPIKey(String threatFeedsKey) throws Exception;
		public abstract String getThreatAuthToken();
		public abstract String getThreatFeedVersion();
		public abstract String getThreatActivityTime();
		public abstract boolean isPollRunning();
}
