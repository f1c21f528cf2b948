/*
 * Extracts the WORKGROUP_ID long from the "discoverydomaindetails" entry of the value map, which
 * may be a JSONObject or anything whose toString() parses as JSON; a missing entry yields null,
 * and a missing key or bad JSON is logged at FINE and also yields null.
 */
package com.calvodex.itsf.common.settings.domainconfig.workgroups.util;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsWorkgroupDefaultValuesImpl  {

	private static final Logger LOGGER = Logger.getLogger(WindowsWorkgroupDefaultValuesImpl.class.getName());

	public Object getWorkgroupID(Object data,Map<String, Object> value, Map<Object, Object> additionalArgs) {
		Object instance = value.get("discoverydomaindetails");
		try {		
			if (instance == null) {
				return null;
			}
			if (instance instanceof JSONObject) {

				JSONObject json =  (JSONObject) instance;
				return json.getLong("WORKGROUP_ID");
			}
			JSONObject json = new JSONObject(instance.toString());
			return json.getLong("WORKGROUP_ID");
		} catch (Exception exp) {
			LOGGER.fine("Exception while windows field tranform : " + exp.getMessage());
		}
		return null;
	}
}
