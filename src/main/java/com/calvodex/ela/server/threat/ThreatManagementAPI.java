package com.calvodex.ela.server.threat;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsURI;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.data.AbstractThreatStore;
import com.calvodex.ela.server.threat.data.DataStore;
import com.calvodex.ela.server.threat.data.MapDBCorruptionHandler;
import com.calvodex.ela.server.threat.data.StoreSwitchHandler;
import com.calvodex.ela.server.threat.data.ThreatSourceData;
import com.calvodex.ela.server.threat.data.ThreatSourceValueDataPair;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.data.taxii.MapDBLogCallbackHandler;
import com.calvodex.ela.server.threat.data.taxii.MapDBLogFieldContainer;
import com.calvodex.ela.server.threat.util.SubnetUtils;
import com.calvodex.ela.server.threat.util.ThreatInitUtil;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.calvodex.ela.server.threat.util.taxii.TAXIIActionAdapter;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatManagementAPI {

	private static final Logger LOGGER = Logger.getLogger(ThreatManagementAPI.class.getName());
	
	/**
	 * Unloads STIX and TAXII feed trees from memory, while keeping them in the disk store.
	 * This method removes the STIX and TAXII feed trees associated with the given server ID
	 * from memory, but leaves them intact in the disk store for later retrieval.
	 *
	 * @param serverId The ID of the server for which feed trees need to be unloaded.
	 */
	public static void unloadTAXIITrees(long serverId) {
		// IP and URL trees are unloaded with unloadSTree and the IP-range tree with unloadTree.
		// Each call has to match the kind of tree behind that name.
		ThreatStore.getThreatStore().unloadSTree(ThreatStore.getCreatorTaxiiTreeName(serverId, MapName.IP));
		ThreatStore.getThreatStore().unloadSTree(ThreatStore.getCreatorTaxiiTreeName(serverId, MapName.URL));
		ThreatStore.getThreatStore().unloadTree(ThreatStore.getCreatorTaxiiTreeName(serverId, MapName.IP_RANGE));
	}

	/**
	 * Unloads the threat analytics IP, IP-range, and URL trees from memory, while keeping them in the disk store.
	 * This method removes the IP, IP-range, and URL trees from memory, but leaves them
	 * intact in the disk store for later retrieval.
	 */
	public static void unloadThreatAnalyticsTrees() {
		// IP and URL data live in the DataStore, while the IP-range tree lives in the ThreatStore.
		// This is the same split the lookup methods below rely on.
		DataStore.getDataStore().unloadTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP));
		DataStore.getDataStore().unloadTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL));
		ThreatStore.getThreatStore().unloadTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP_RANGE));
	}

	/**
	 * Removes all STIX and TAXII feed trees from memory and the disk store.
	 * This method removes all STIX and TAXII feed trees associated with the given server ID
	 * from both the disk store and memory. Use this method with caution as it permanently removes
	 * the feed trees.
	 *
	 * @param serverId The ID of the server for which feed trees need to be removed.
	 */
	public static void removeTAXIITrees(long serverId) {
		// Unlike unloadTAXIITrees, this deletes the trees from the disk store as well. Each tree
		// kind again needs its matching remove call.
		ThreatStore.getThreatStore().removeSTree(ThreatStore.getCreatorTaxiiTreeName(serverId, MapName.IP));
		ThreatStore.getThreatStore().removeSTree(ThreatStore.getCreatorTaxiiTreeName(serverId, MapName.URL));
		ThreatStore.getThreatStore().removeTree(ThreatStore.getCreatorTaxiiTreeName(serverId, MapName.IP_RANGE));
	}

	/**
	 * Updates the status of a specific threat feed.
	 * This method updates the status of a threat feed based on the provided feed ID.
	 *
	 * @param feedId The ID of the threat feed to be updated.
	 * @param status The new status code to set for the threat feed.
	 * @throws Exception If there is an error during the update process.
	 */
	public static void updateFeedStatus(long feedId, long status) throws Exception {
		TAXIIServerUtils.updateFeedStatus(feedId, status);
	}

	/**
	 * Updates the enabled status of a threat server.
	 *
	 * @param serverId The ID of the threat server.
	 * @param shouldEnable The new enabled status for the threat server (true for enabled, false for disabled).
	 */
	public static void updateThreatServersMap(long serverId, boolean shouldEnable) {
		TAXIIServerUtils.updateThreatServersMap(serverId, shouldEnable);
	}

	/**
	 * Updates the minimum reputation value for threats.
	 * This method updates the minimum reputation value that determines
	 * when a threat is considered trustworthy.
	 *
	 * @param reputation The new minimum reputation value.
	 */
	public static void updateMinimumReputation(Long reputation) {
		ThreatConfigInfo.updateMinimumReputation(reputation);
	}

	/**
	 * Retrieves the minimum reputation value for threats.
	 * This method returns the minimum reputation value that determines
	 * when a threat is considered trustworthy.
	 *
	 * @return The minimum reputation value.
	 */
	public static long getMinimumReputation() {
		return ThreatConfigInfo.getMinTrustworthyReputation();
	}

	/**
	 * Retrieves the implementation information for the threat store.
	 * This method returns the implementation information of the currently
	 * configured ThreatStore.
	 *
	 * @return A string describing the implementation information of the ThreatStore.
	 */
	public static String getThreatStore() {
		return StoreSwitchHandler.getImplementationInfo();
	}

	/**
	 * Updates the threat store with the specified threat store implementation.
	 * This method updates the threat store to use the specified implementation
	 * and returns the result of the conversion.
	 *
	 * @param threatStore The threat store implementation to update to.
	 * @return true if the update was successful, false otherwise.
	 */
	public static boolean updateThreatStore(String threatStore) {
		StoreSwitchHandler switchHandler = new StoreSwitchHandler();
		// A new handler is made on each call, and the boolean from the conversion is passed back
		// unchanged.
		return switchHandler.convertTo(threatStore);
	}

	/**
	 * Tests the connection to a TAXII server with the given settings.
	 *
	 * @param serverUrl   The URL of the TAXII server.
	 * @param username    The username for authentication.
	 * @param password    The password for authentication.
	 * @param taxiiType   The TAXII version of the server.
	 * @throws Exception  If an error occurs during the connection test.
	 */
	public static void makeDiscoveryRequest(String serverUrl, String username, String password, float taxiiType) throws Exception {
		// The settings carry the fixed name "TestConnection". The float taxiiType must be a value
		// that TAXIIType.valueOf accepts.
		TAXIIActionAdapter.testConnection(new TAXIIServerSettings(serverUrl, username, password,ThreatConstants.TAXIIType.valueOf(taxiiType)).setServerName("TestConnection"));
	}

	/**
	 * Tests the connection to the threat intel server.
	 * Based on the response, the status to be returned to the UI
	 * @param accessToken,licenseId
	 * @return Json
	 * @throws BaseStatusCode, IOException
	 */
	public static JSONObject testL3CAnalyticsConnection(String accessToken,String licenseId) throws BaseStatusCode, IOException {


		// The host and dynamic URIs are both derived from the access token, so different tokens
		// may reach different endpoints.
		String hostUri = ThreatAnalyticsAgentConstants.getThreatAnalyticsHostURI(accessToken);
		LOGGER.log(Level.INFO, "testL3CAnalyticsConnection: host URI:{0} ", new Object[]{hostUri});
		// The stored token is trimmed and then URL-encoded, because it travels as a query
		// parameter. The exchange has to succeed before the TEST_CONNECTION post below, which is
		// sent with the returned OAuth token.
		HttpUtils.HttpResult loginDetailsResult = HttpUtils.getUrlResponseString(hostUri + "/getAccessToken?refToken=" + URLEncoder.encode(ThreatAnalyticsAgentConstants.trimAccessToken(accessToken), "UTF-8"));

		if (!loginDetailsResult.isSuccess()) {
			LOGGER.log(Level.INFO, "testL3CAnalyticsConnection: refreshToken status:{0} ", new Object[] {loginDetailsResult});
			return null;
		}

		String content = loginDetailsResult.getContent();
		// This read is outside the try block. A successful token response without oAuthAccessToken
		// throws out of the method instead of returning null.
		String oAuthToken = new JSONObject(content).getString("oAuthAccessToken");

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("OPERATION", "TEST_CONNECTION"));
		nameValuePairs.add(new BasicNameValuePair("LICENSEID", licenseId));

		String dynamicUri = ThreatAnalyticsAgentConstants.getThreatAnalyticsDynamicUri(accessToken);
		LOGGER.log(Level.INFO, "testL3CAnalyticsConnection: dynamic URI:{0} ", new Object[]{dynamicUri});
		HttpPost httpPost = new HttpPost(dynamicUri);
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		httpPost.setHeader("Authorization", "Zoho-oauthtoken " + oAuthToken);
		HttpUtils.HttpResult httpResult = HttpUtils.getResponse(httpPost);
		String testContent = httpResult.getContent();
		if (!httpResult.isSuccess()) {
			LOGGER.log(Level.INFO, "testL3CAnalyticsConnection: testConnection status:{0} ", new Object[]{httpResult});
			return null;
		}
		// The access-key flag and the stored login details are reset only after both HTTP calls
		// have succeeded. A test that fails at the network level returns earlier and leaves them
		// untouched.
		ConnectionUtils.updateAccessKey = false;
		ConnectionUtils.cleanThreatLoginDetails();

		// Only the BaseStatusCode errors thrown by the switch leave this block. Any other failure,
		// such as a body that is not JSON or has no STATUS_CODE, returns null, the same as a
		// failed HTTP call.
		try {

			JSONObject testConnection = new JSONObject(testContent);
			// Each listed STATUS_CODE becomes the matching BaseStatusCode error for the UI. Any
			// code not listed falls through, and the parsed response is returned as it is.
			switch (testConnection.getString("STATUS_CODE")) {
				case "TA106":
					throw BaseStatusCode.getBaseStatusCode(1110004);
				case "TA107":
					throw BaseStatusCode.getBaseStatusCode(1110003);
				case "TA108":
					throw BaseStatusCode.getBaseStatusCode(1110005);
				case "TA109":
					throw BaseStatusCode.getBaseStatusCode(1110006);
				case "TA112":
					throw BaseStatusCode.getBaseStatusCode(1110002);
				case "TA113":
					throw BaseStatusCode.getBaseStatusCode(1111009);
				case "TA114":
					throw BaseStatusCode.getBaseStatusCode(1111010);
				case "TA115":
					throw BaseStatusCode.getBaseStatusCode(1111011);
				case "TA116":
					throw BaseStatusCode.getBaseStatusCode(1111012);
				case "TA117":
					throw BaseStatusCode.getBaseStatusCode(1111013);
				case "TA118":
					throw BaseStatusCode.getBaseStatusCode(1111014);
				case "TA119":
					throw BaseStatusCode.getBaseStatusCode(1111015);
				case "TA120":
					throw BaseStatusCode.getBaseStatusCode(1111017);
			}
			return testConnection;
		} catch (BaseStatusCode baseStatusCode) {
			throw baseStatusCode;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds a discovery action for a specific threat server.
	 * This method adds a discovery action for a threat server identified by the given server ID.
	 * It allows specifying the last poll time and whether a poll task should be triggered.
	 *
	 * @param serverId The ID of the threat server.
	 * @param lastPollTime The last poll time.
	 * @param shouldTriggerPoll Whether a poll task should be triggered.
	 */
	public static void addDiscoveryAction(Long serverId, Long lastPollTime, boolean shouldTriggerPoll) {
		ThreatActionExecutorServiceAPI.addDiscoveryAction(serverId, lastPollTime, shouldTriggerPoll);
	}

	/**
	 * Adds a poll task for a specific server and feed.
	 * This method adds a poll task for a server and feed identified by their respective IDs.
	 *
	 * @param serverId The ID of the server.
	 * @param feedId The ID of the feed.
	 */
	public static void addPollTask(Long serverId, Long feedId) {
		ThreatActionExecutorServiceAPI.addPollTask(serverId, feedId);
	}

	/**
	 * Adds a rediscovery action for a specific threat server.
	 * This method adds a rediscovery action for a threat server identified by the given server ID.
	 *
	 * @param serverId The ID of the threat server.
	 */
	public static void addReDiscoveryAction(Long serverId) {
		ThreatActionExecutorServiceAPI.addReDiscoveryAction(serverId);
	}
	
	/**
	 * Adds a task that pulls threat analytics data to the executor service.
	 */
	public static void addThreatAnalyticsPollTask() {
		ThreatActionExecutorServiceAPI.addThreatAnalyticsPollTask();
	}

	/**
	 * Adds a task that pulls threat analytics data to the executor service, after
	 * scheduling it for a delay.
	 * 
	 * @param delayInSeconds The delay in seconds
	 */
	public static void scheduleThreatAnalyticsPollTask(long delayInSeconds) {
		ThreatActionExecutorServiceAPI.scheduleThreatAnalyticsPollTask(delayInSeconds);
	}

	/**
	 * Removes a server poll task from the scheduler.
	 * This method removes a server poll task from the scheduler for the given server ID and feed ID.
	 *
	 * @param serverId The ID of the server.
	 * @param feedId The ID of the feed.
	 */
	public static void removeServerPollTask(Long serverId, Long feedId) {
		ThreatActionExecutorServiceAPI.removeServerPollTask(serverId, feedId);
	}

	/**
	 * Removes all server poll tasks from the scheduler.
	 * This method removes all server poll tasks associated with the given server ID from the scheduler.
	 *
	 * @param serverId The ID of the server.
	 */
	public static void removeServerPollTasks(Long serverId) {
		ThreatActionExecutorServiceAPI.removeServerPollTasks(serverId);
	}

	/**
	 * Removes all server tasks from the scheduler.
	 * This method removes all tasks associated with the given server ID from the scheduler.
	 *
	 * @param serverId The ID of the server.
	 */
	public static void removeServerTasks(Long serverId) {
		ThreatActionExecutorServiceAPI.removeServerTasks(serverId);
	}

	/**
	 * These lookups always use the current-version trees of ThreatUtil.providerId.
	 */
	public static JSONArray getCategoriesForIP(Long ip) {
		// Categories are fetched by the key of the floor entry, not by ip itself. With no floor
		// entry in the current-version range tree the result is null.
		Map.Entry<Long, Long> floorEntry = ThreatStore.getThreatStore().floorEntry(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP_RANGE), ip);
		return floorEntry!=null ? DataStore.getDataStore().getCategories(floorEntry.getKey()) : null;
	}

	public static JSONArray getCategoriesForURL(String url) {
		// URL data is keyed by the MD5 digest in uppercase hex, 32 characters. md5Hex yields
		// lowercase, so the toUpperCase call is needed for a match. The digest is taken of each
		// string that getValueForURL passes in, not necessarily the raw url.
		return L3CThreatAnalyticsURI.getValueForURL(url, s -> DataStore.getDataStore().getCategories(DigestUtils.md5Hex(s).toUpperCase()));
	}

	public static Long getReputationForIP(Long ip) {
		// This is the same floor-entry lookup as getCategoriesForIP, but it returns the score
		// stored under that key.
		Map.Entry<Long, Long> floorEntry = ThreatStore.getThreatStore().floorEntry(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP_RANGE), ip);
		return floorEntry!=null ? DataStore.getDataStore().getScore(floorEntry.getKey()) : null;
	}

	public static Long getReputationForURLHash(String url) {
		return L3CThreatAnalyticsURI.getValueForURL(url, s -> DataStore.getDataStore().getScore(DigestUtils.md5Hex(s).toUpperCase()));
	}

	public static String getSTIXTAXIIServerNameOfFlaggedDomain(String domain) {
		// Only enabled servers are searched, and the first one whose URL tree holds the domain is
		// reported.
		for (Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers().keySet()) {
			if(ThreatStore.getThreatStore().contains(ThreatStore.getCreatorTaxiiTreeName(ENABLED_SERVER_ID, MapName.URL), domain))
				return TAXIIServerUtils.getServerName(ENABLED_SERVER_ID);
		}
		return null;
	}

	public static String getSTIXTAXIIServerNameOfFlaggedIP(String ip) {
		for (Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers().keySet()) {
			if(ThreatStore.getThreatStore().contains(ThreatStore.getCreatorTaxiiTreeName(ENABLED_SERVER_ID, MapName.IP), ip))//IP check
				return TAXIIServerUtils.getServerName(ENABLED_SERVER_ID);
		}

		// The range check runs only for IPv4, since the address is turned into a /32 subnet and
		// then into a number. IPv6 values that miss the exact lookup return null. Every enabled
		// server is checked for an exact match before any range is checked, so an exact hit on a
		// later server wins over a range hit on an earlier one.
		if (InetAddressUtils.isIPv4Address(ip)) {         //IP Range check
			for (Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers().keySet()) {
				if (ThreatStore.getThreatStore().isOverlapped(ThreatStore.getCreatorTaxiiTreeName(ENABLED_SERVER_ID, MapName.IP_RANGE), new SubnetUtils(ip + "/32").toInteger(ip)))
					return TAXIIServerUtils.getServerName(ENABLED_SERVER_ID);
			}
		}
		return null;
	}

	public static boolean isDomainFlaggedInThreatImportFeeds(String domain) {
		// Domains and full URLs are both matched against the single URL tree of the file-import
		// feeds.
		return ThreatStore.getThreatStore().contains(ThreatStore.getFileImportTreeName(MapName.URL), domain);
	}

	public static boolean isURLFlaggedInThreatImportFeeds(String url) {
		return ThreatStore.getThreatStore().contains(ThreatStore.getFileImportTreeName(MapName.URL), url);
	}

	public static boolean isIPFlaggedInThreatImportFeeds(String ip) {
		if(ThreatStore.getThreatStore().contains(ThreatStore.getFileImportTreeName(MapName.IP), ip))//IP check
			return true;
		// As with the TAXII lookup, only IPv4 addresses reach the range tree; anything else that
		// misses the exact check returns false.
		if (InetAddressUtils.isIPv4Address(ip)) {         //IP Range check
			return ThreatStore.getThreatStore().isOverlapped(ThreatStore.getFileImportTreeName(MapName.IP_RANGE), new SubnetUtils(ip + "/32").toInteger(ip));
		}
		return false;
	}

	public static ThreatSourceData getIPDataInThreatAnalyticsFeeds(Long ip) {
		Map.Entry<Long, Long> floorEntry = ThreatStore.getThreatStore().floorEntry(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP_RANGE), ip);
		// This is the same floor-entry lookup as for categories; it returns the full threat data
		// stored under the entry's key.
		return floorEntry!=null ? DataStore.getDataStore().getThreatData(floorEntry.getKey()) : null;
	}

	public static String getSTIXTAXIIServerNameOfFlaggedURL(String url) {
		for (Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers().keySet()) {
			// This is the same search as for domains; it returns the name of the first enabled
			// server whose URL tree holds the exact url.
			if(ThreatStore.getThreatStore().contains(ThreatStore.getCreatorTaxiiTreeName(ENABLED_SERVER_ID, MapName.URL), url))
				return TAXIIServerUtils.getServerName(ENABLED_SERVER_ID);
		}
		return null;
	}

	public static ThreatSourceData getURLDataInThreatAnalyticsFeeds(String url) {
		// The hashing matches getCategoriesForURL, so all URL lookups hit the same keys.
		return L3CThreatAnalyticsURI.getValueForURL(url, s -> DataStore.getDataStore().getThreatData(DigestUtils.md5Hex(s).toUpperCase()));
	}

	public static boolean isWhiteListed(ThreatSourceValue threatSourceValue) {
		try {
			// The map name is built from the feed type, so each type needs a matching WHITELISTED_
			// entry in MapName. A missing entry, a store that is not an AbstractThreatStore, or
			// any other exception is reported as not whitelisted.
			boolean isWhitelisted = ((AbstractThreatStore) ThreatStore.getThreatStore()).isWhitelisted(threatSourceValue, MapName.valueOf("WHITELISTED_"+threatSourceValue.threatFeedType));
			// The subnet-range check is reached only for IP values that missed the exact whitelist
			// lookup.
			if(!isWhitelisted && threatSourceValue.threatFeedType.equals(ThreatFeedType.IP))
				return ((AbstractThreatStore) ThreatStore.getThreatStore()).isAddressInWhitelistedSubnetRanges(Long.valueOf(new SubnetUtils(threatSourceValue.threatValue + "/32").toInteger(threatSourceValue.threatValue)));
			return isWhitelisted;
		}catch(Exception e) {
			return false;
		}
	}

	public static JSONObject addWhitelistedSource(ThreatSourceValue threatSourceValue, String description, String userName) throws Exception {
		return ThreatUtil.addWhitelistedSource(threatSourceValue, description, userName);
	}

	public static void deleteWhitelistedSource(ThreatSourceValue threatSourceValue) throws Exception {
		ThreatUtil.deleteWhitelistedSources(threatSourceValue);
	}

	public static void updateWhitelistedSourceDescription(String source, String description) throws Exception {
		ThreatUtil.updateDescription(source, description);
	}

	public static void addLogToSecondaryStore(String docId, String time, String ip, String domain, String url) {
		MapDBLogFieldContainer.addLogToSecondaryStore(docId, time, ip, domain, url);
	}

	public static void addLogToSecondaryStore(String docId, String time, Set<ThreatSourceValue> threatSourceValues) {
		MapDBLogFieldContainer.addLogToSecondaryStore(docId, time, threatSourceValues);
	}

	public static boolean isPrimaryStoreAvailable() {
		// The checks short-circuit from left to right, so the store lock states are queried only
		// once initialisation is done and no corruption handling is in progress.
		return ThreatInitUtil.isInitialised() && !MapDBCorruptionHandler.isCorruptionBeingHandled() && !ThreatStore.getThreatStore().isLocked() && !DataStore.getDataStore().isLocked();
	}

	public static void tryRegisterMaliciousLogCallback(Function<ThreatSourceValue, Boolean> isMalicious, BiConsumer<Map, ThreatSourceValueDataPair> maliciousCallback) {
		MapDBLogCallbackHandler.tryRegisterMaliciousLogCallback(isMalicious, maliciousCallback);
	}

	public static boolean isThreatDelegated(Long userId) {
		try {
			// Any failure while loading the user's access resource counts as not delegated and is
			// logged at WARNING with the user ID.
			return UserAccessResource.getUserAccessResource(userId).isValidAction("THREAT_FEEDS");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to check if threat is delegated for {0}", userId);
			return false;
		}
	}
}
