/*
 * Reports the product install folder, the server.dir system property, as the only location, keyed
 * by the server parsed from it, and describes it as JSON for disk-usage diagnostics.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.modules;

import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements ELAModule {

	private static final Logger LOGGER = Logger.getLogger(Product.class.getName());

	Map<String, List<String>> catHostNameToLocationMap = populateCatHostNameToLocationMap();

	@Override
	public Map<String, List<String>> populateCatHostNameToLocationMap() {
		Map<String, List<String>> catHostnameToSubLocations = new HashMap<>();

		// Built at construction, the map always holds exactly this one entry.
		catHostnameToSubLocations.put(ELAModule.getServerFromLocation(System.getProperty("server.dir")), new ArrayList<>(Arrays.asList(new String[] { System.getProperty("server.dir") })));
		return catHostnameToSubLocations;
	}

	@Override
	public Map<String, List<String>> getCatHostNameToLocationMap() {
		return catHostNameToLocationMap;
	}

	@Override
	public JSONObject getCategoryInfo(Long subCategoryId) {
		JSONObject categoryInfo = new JSONObject();
		try {
			// Only location, root location and server name are filled; there is no CATEGORY_DESC
			// or IS_SHARED key. A JSONException keeps the keys already added.
			String location = ELADUUtil.getLocationFromSubCategoryId(subCategoryId);
			categoryInfo.put("LOCATION", location);
			categoryInfo.put("ROOT_LOCATION", ELAModule.getRootLocation(location));
			categoryInfo.put("SERVER_NAME", ELADUUtil.getServerNameFromSubCategoryId(subCategoryId));

		} catch (JSONException ex) {
			LOGGER.log(Level.WARNING, "Exception occurred in getProductCategoryInfo", ex);
		}
		return categoryInfo;
	}

}
