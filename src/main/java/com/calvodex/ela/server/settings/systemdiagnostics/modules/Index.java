/*
 * Maps each server to the search-index data folders it holds and describes one index sub-category
 * as JSON for disk-usage diagnostics. On a non-admin server the map comes from a live
 * Elasticsearch cluster-stats call made during construction, covering every node's filesystem data
 * paths. On an admin server the map is one entry: this server's name with the paths from DAEUtils.
 * getCategoryInfo does not use the map and resolves location and server through ELADUUtil.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.modules;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodeResponse;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.monitor.fs.FsInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class Index implements ELAModule {

	private static final Logger LOGGER = Logger.getLogger(Index.class.getName());
	Map<String, List<String>> catHostNameToLocationMap = populateCatHostNameToLocationMap();

	@Override
	public Map<String, List<String>> populateCatHostNameToLocationMap() {
		Map<String, List<String>> catHostnameToSubLocations = new HashMap<>();

		if (!ServerDetailsBean.getInstance().isAdminServer()) {
			// get() blocks until the cluster answers. Constructing this object therefore waits on
			// Elasticsearch, and any exception escapes the constructor uncaught.
			List<ClusterStatsNodeResponse> nodes = ((ClusterStatsResponse) Node.getClient().admin().cluster().prepareClusterStats().get()).getNodes();
			String location = null;
			for (ClusterStatsNodeResponse node : nodes) {
				Map<String, String> map = node.nodeInfo().getNode().getAttributes();
				String hostName = map.get("hostname");
				// Taken from each node's reported OS name, so that node's paths are parsed for the
				// machine that reported them rather than by IS_WINDOWS.
				boolean isWin = node.nodeInfo().getOs().getName().toLowerCase().contains("windows");
				Iterator<FsInfo.Path> fs1 = node.nodeStats().getFs().iterator();

				while (fs1.hasNext()) {

					FsInfo.Path dataPath = fs1.next();
					location = dataPath.getPath();

					// The path joins the list under the current hostName. That name may already
					// have been replaced by an earlier path in this node's loop.
					List<String> locs = (catHostnameToSubLocations.get(hostName) == null) ? new ArrayList<>() : catHostnameToSubLocations.get(hostName);
					locs.add(location);

					String hostNameFromShare = SystemDiagnosticsUtil.getServerFromLocation(location, isWin, false);
					// When a server name can be parsed from the path, it becomes the key for this
					// path and for the rest of this node's paths. The list is then stored under
					// that name as well, so two keys can point to one list. An empty result keeps
					// the previous hostName.
					if (hostNameFromShare.length() > 0) {
						hostName = hostNameFromShare;
					}
					catHostnameToSubLocations.put(hostName, locs);
				}
			}
		} else {
			catHostnameToSubLocations.put(ServerDetailsBean.getInstance().getServerName(), DAEUtils.getESdataPaths());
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

			categoryInfo.put("LOCATION", location);
			categoryInfo.put("ROOT_LOCATION", ELAModule.getRootLocation(location));
			categoryInfo.put("CATEGORY_DESC", ProductBundle.getInstance().getString("settings.diagnostics.diskusage.index.desc"));
			categoryInfo.put("SERVER_NAME", ELADUUtil.getServerNameFromSubCategoryId(subCategoryId));
			if (SystemDiagnosticsUtil.isSharedLocation(location, IS_WINDOWS)) {
				categoryInfo.put("IS_SHARED", true);
			}
		} catch (JSONException ex) {
			LOGGER.log(Level.WARNING, "Exception occurred in getIndexCategoryInfo", ex);
		}
		return categoryInfo;
	}

}
