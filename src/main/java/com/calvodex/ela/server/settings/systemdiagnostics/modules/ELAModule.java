/*
 * Common contract for diagnostics modules that map servers to storage locations and describe one
 * sub-category as JSON, with static path helpers shared by the implementations.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.modules;

import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ELAModule {

	/**
	 * Read once when the interface initializes. Both helpers below parse every path by this
	 * server's OS, whatever machine the path lives on.
	 */
	boolean IS_WINDOWS = ServerDetailsBean.getInstance().isWindows();
	boolean IS_ADMIN_SERVER = ServerDetailsBean.getInstance().isAdminServer();

	public Map<String, List<String>> populateCatHostNameToLocationMap();

	public Map<String, List<String>> getCatHostNameToLocationMap();

	public JSONObject getCategoryInfo(Long subCategoryId);

	public static String getRootLocation(String location) {
		return SystemDiagnosticsUtil.getRootLocation(location, IS_WINDOWS);
	}

	public static String getServerFromLocation(String location) {
		return SystemDiagnosticsUtil.getServerFromLocation(location, IS_WINDOWS, true);
	}

}
