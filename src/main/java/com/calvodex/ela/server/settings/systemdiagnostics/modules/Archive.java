/*
 * Maps each archive storage server to the archive folders it holds, and describes one archive
 * sub-category as JSON for disk-usage diagnostics. The map is built once, during construction, by
 * populateCatHostNameToLocationMap, and the getter returns that stored map. On an admin server the
 * map has a single entry: either the centralized archive location or the local archive folder.
 * Elsewhere it groups every non-cloud archive configuration by the server parsed from its path.
 * getCategoryInfo does not read the map; it resolves location and server name from the
 * sub-category id through ELADUUtil.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.modules;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Archive implements ELAModule {

	private static final Logger LOGGER = Logger.getLogger(Archive.class.getName());

	/**
	 * Filled during construction. Calling populateCatHostNameToLocationMap again returns a new map
	 * but does not replace this one.
	 */
	Map<String, List<String>> catHostNameToLocationMap = populateCatHostNameToLocationMap();

	@Override
	public Map<String, List<String>> populateCatHostNameToLocationMap() {
		Map<String, List<String>> catHostnameToSubLocations = new HashMap<>();
		List<ArchiveConfiguration> config = Container.getConfigsSorted();
		if (IS_ADMIN_SERVER) {
			String location;
			// When centralized archiving is on, the admin server reports the centralized location
			// instead of server.dir/archive.
			if (Container.getCentralizedConfig().isCentralizedArchivingEnabled()) {
				location = Container.getCentralizedConfig().getArchiveLocation();
			} else {
				location = System.getProperty("server.dir") + File.separator + "archive";
			}
			catHostnameToSubLocations.put(ELAModule.getServerFromLocation(location), new ArrayList<>(Arrays.asList(new String[] { location })));

		} else {
			for (ArchiveConfiguration eachConfig : config) {
				String location = eachConfig.getArchiveZipFilesLocation();
				Long locationType = eachConfig.getLocationType();
				// Cloud locations are skipped, so if every configuration is cloud or none exist,
				// the map comes back empty.
				if (!locationType.equals(ArchiveConstants.ArchiveZipLocation.CLOUD.getValue())) {
					String server = ELAModule.getServerFromLocation(location);
					// Locations whose parsed server matches share one mutable list. Two
					// configurations on one server therefore give that key a two-element list, in
					// the sorted configuration order.
					if (catHostnameToSubLocations.containsKey(server)) {
						catHostnameToSubLocations.get(server).add(location);
					} else {
						catHostnameToSubLocations.put(server, new ArrayList<>(Arrays.asList(new String[] { location })));
					}
				}
			}
		}
		return catHostnameToSubLocations;
	}

	@Override
	public Map<String, List<String>> getCatHostNameToLocationMap() {
		return this.catHostNameToLocationMap;
	}

	@Override
	public JSONObject getCategoryInfo(Long subCategoryId) {
		JSONObject categoryInfo = new JSONObject();
		try {
			String location = ELADUUtil.getLocationFromSubCategoryId(subCategoryId);

			categoryInfo.put("CATEGORY_DESC", ProductBundle.getInstance().getString("settings.diagnostics.diskusage.archive.desc"));
			categoryInfo.put("LOCATION", location);
			categoryInfo.put("ROOT_LOCATION", ELAModule.getRootLocation(location));
			categoryInfo.put("SERVER_NAME", ELADUUtil.getServerNameFromSubCategoryId(subCategoryId));
			// IS_SHARED is only ever set to true, so for a non-shared path the key is absent
			// rather than false. A JSONException from any put keeps the keys already added, and
			// the partial object is still returned.
			if (SystemDiagnosticsUtil.isSharedLocation(location, ServerDetailsBean.getInstance().isWindows())) {
				categoryInfo.put("IS_SHARED", true);
			}

		} catch (JSONException ex) {
			LOGGER.log(Level.WARNING, "Exception occurred in getArchiveCategoryInfo", ex);
		}
		return categoryInfo;
	}

}
