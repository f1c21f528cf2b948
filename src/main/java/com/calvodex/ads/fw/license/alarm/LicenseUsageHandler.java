package com.calvodex.ads.fw.license.alarm;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Limits of unused licences that raise a notice, per licensed entity (for example DomainUsers).
 * Each is a list of counts, kept as the product param LICENSE_USAGE_COUNT_&lt;entity&gt;.
 */
public class LicenseUsageHandler {

	private static final Logger LOGGER = Logger.getLogger(LicenseUsageHandler.class.getName());
	private static final String PARAM_PREFIX = "LICENSE_USAGE_COUNT_";

	/**
	 * {entity: [counts]}, or null when none is stored.
	 */
	public static JSONObject getUsageCount(String entity) {
		try {
			String value = CommonUtil.getProductParamValue(PARAM_PREFIX + entity);
			return value == null ? null : new JSONObject().put(entity, new JSONArray(value));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to read the license usage count of " + entity, e);
			return null;
		}
	}

	/**
	 * Stores each entity's list of counts.
	 */
	public static void setUsageCount(JSONObject usageCounts) throws Exception {
		for (String entity : usageCounts.keySet()) {
			CommonUtil.setProductParamValue(PARAM_PREFIX + entity, usageCounts.getJSONArray(entity).toString());
		}
	}
}
