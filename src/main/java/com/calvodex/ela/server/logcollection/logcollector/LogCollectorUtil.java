/*
 * Static helpers that manage log collector records in the persistence store: they find collectors
 * by node, host or collector ID, create and delete remote collectors, work out device credentials,
 * and bring stored collector status in line with what each remote agent reports. Most lookups
 * build select, update or delete queries over ELALogCollectors, joined to node info, host and host
 * detail tables, and run them through PersistenceDBUtil. Many methods catch database errors and
 * log or print them rather than throw. getCollectorRequestDetils turns a request into a
 * device-to-credential map, and createNewLogCollectors turns that map into persisted LCDetails.
 * Setup routines add default listener ports, the agent configuration row, the bind IP and server
 * restart flags, and communication checks run in the background on one shared thread pool.
 */
package com.calvodex.ela.server.logcollection.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCBaseCommandHandler;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;
import com.calvodex.ela.server.logcollection.logcollector.sync.LCUpdateProcessor;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCStatusHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCConfigurationType;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.PendingLCDetails;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCollectorUtil {

	private static final Logger LOGGER = Logger.getLogger(LogCollectorUtil.class.getName());
	/**
	 * Shared fixed-size pool, one thread per available processor, used only by
	 * checkAndUpdateCollectorCommunicationStatus; when every thread is busy, submitted checks wait
	 * in the pool's queue.
	 */
	static private ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	/**
	 * Reports whether a remote native collector row exists for the given node identity; a database
	 * error is printed and reported as false, so callers cannot tell an error from a missing
	 * agent.
	 */
	public static boolean isAgentInstalled(Object nodeID) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));

			// The node ID is compared against MACHINE_IDENTITY, the column that other queries here
			// join to ELANetworkNodeInfo.NODE_INFO_ID.
			Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"), nodeID,
					0);
			// The type filter limits the match to remote native collectors, so the local built-in
			// collector on the same node never counts as an installed agent.
			criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
					LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0));

			selectQuery.setCriteria(criteria);
			DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
			// The DataObject holds the ELALogCollectors table only when at least one row matched,
			// so table presence stands in for a row count.
			return dObj.containsTable("ELALogCollectors");
			
		} catch (DataAccessException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reports whether the given host is served by a remote native collector running on that same
	 * host's node; a database error is printed and reported as false.
	 */
	public static boolean isAgent(Long deviceId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
			// Collectors link to hosts through HostDetails.SLID, which holds the collector ID, and
			// HostDetails then links to Hosts by HOST_ID.
			selectQuery.addJoin(new Join("ELALogCollectors", "HostDetails", new String[] {"COLLECTOR_ID"}, new String[] { "SLID" },
					2));
			selectQuery.addJoin(new Join("HostDetails", "Hosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" },
					2));
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
					LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0));
			// This criterion compares two columns rather than a column with a value: the host's
			// NODE_INFO_ID must equal the collector's MACHINE_IDENTITY, so a collector that only
			// forwards logs for this host from another machine does not count.
			criteria = criteria.and(new Criteria(Column.getColumn("Hosts", "NODE_INFO_ID"),
					Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"), 0));

			selectQuery.setCriteria(criteria);
			DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);
			// Any joined row satisfies all three criteria, so a non-empty result is enough.
			return !dObj.isEmpty();
		} catch (DataAccessException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the node identity of the native (non-remote) collector; if several rows carry that
	 * type, the first row in the result decides.
	 */
	public static Long getLocalColNodeID() throws DataAccessException {

		SelectQuery sq = new SelectQueryImpl(Table.getTable("ELALogCollectors"));

		Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
				LCCommonDataProvider.getNativeCollectorTypeID(), 0);

		sq.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
		sq.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID"));
		sq.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));

		sq.setCriteria(criteria);
		DataObject dObj = PersistenceDBUtil.getPersistence().get(sq);
		return (Long) dObj.getFirstValue("ELALogCollectors", "MACHINE_IDENTITY");
	}

	/**
	 * Copies NAME into DEVICE_NAME, then lets DeviceUtil fill in discovered domain details on the
	 * same JSON object; any domain ID it finds is added to the shared set so that domain details
	 * can later be loaded in one batch.
	 */
	public static void fillDiscoveredInfo(JSONObject device, Set<Long> domainIdList) throws Exception {
		device.put("DEVICE_NAME", device.optString("NAME", null));
		DeviceUtil.fillDiscoveredDomainInfo(device);
		// A missing DOMAIN_ID gives the -1 default, so -1 means the lookup found no domain and
		// nothing is added to the set.
		Long domainID = device.optLong("DOMAIN_ID", -1);	
		if (domainID != -1) {
			domainIdList.add(domainID);
		}
	}



	/* returns the Map of devices and credentials */
	public static Map<NetworkNodeInfo, HostCredential> getCollectorRequestDetils(JSONObject reqJsonObject) throws Exception {
		try {
			// Builds one JSON object per requested device, loads extended domain details for all
			// domains together, then resolves a network node and a credential for each device; the
			// map key is the cached node, so a later device that maps to an equal key replaces the
			// earlier entry.
			Map<NetworkNodeInfo, HostCredential> deviceDetails = new HashMap<NetworkNodeInfo, HostCredential>();
			HostCredential credential = null;
			JSONArray deviceList = new JSONArray();
			// With no PLATFORM key the platform stays Windows, which decides both the credential
			// path and the default OS below.
			LCPlatforms platform = LCPlatforms.WINDOWS;
			Set<Long> domainIdset = new HashSet<Long>();
			if (reqJsonObject.has("PLATFORM")) {
				platform = LCPlatforms.getPlatform(reqJsonObject.optString("PLATFORM", null));
			}

			JSONArray deviceDetailsArray = reqJsonObject.optJSONArray("DEVICE_DETAILS");
			// DEVICE_DETAILS carries structured entries; a DOMAIN_ID other than the -1 default is
			// used as given, and only entries without one go through domain discovery by name.
			if (deviceDetailsArray != null) {
				for (int i = 0; i < deviceDetailsArray.length(); i++) {
					JSONObject device = new JSONObject();
					JSONObject deviceDetail = deviceDetailsArray.getJSONObject(i);
					device.put("NAME", deviceDetail.optString("DEVICENAME"));
					String objectGUID = deviceDetail.optString("GUID", null);
					if (objectGUID != null) {
						device.put("OBJECT_GUID", objectGUID);
					}
					Long domainID = deviceDetail.optLong("DOMAIN_ID", -1);
					if (domainID != -1) {
						device.put("DOMAIN_ID", domainID);
						domainIdset.add(domainID);
					} else {
						fillDiscoveredInfo(device, domainIdset);
					}
					deviceList.put(device);
				}
			}
			// comma separated device names
			else {
				// Without DEVICE_DETAILS the request must carry COLLECTOR_INFO; if it is absent
				// too, the split runs on null and the resulting exception reaches the caller.
				String deviceDetailStr = reqJsonObject.optString("COLLECTOR_INFO", null);
				// The regex also strips spaces around each comma, so "hostA , hostB,hostC" yields
				// the three names hostA, hostB and hostC.
				List<String> deviceArray = Arrays.asList(deviceDetailStr.split("\\s*,\\s*"));
				for (String temp : deviceArray) {
					JSONObject device = new JSONObject();
					device.put("NAME", temp);
					fillDiscoveredInfo(device, domainIdset);
					deviceList.put(device);
				}
			}

			// A custom credential comes from the request and is shared by every device; a Windows
			// credential that passes validation is stored as a new entry, while on other platforms
			// it only gets the PORT value, 22 if absent.
			boolean isCustomCred = reqJsonObject.optBoolean("IS_CUSTOMCREDENTIAL", false);

			if (isCustomCred) {
				final HostCredentialHandler credentialHandler = new HostCredentialHandler();
				credential = (HostCredential) credentialHandler.getCustomCredential(reqJsonObject);
				if (credential.isValidCredential()) {
					if (platform == LCPlatforms.WINDOWS) {
						HostCredentialHandler.createNewCredentialEntry(credential);
					} else {
						credential.setPort(reqJsonObject.optInt("PORT", 22));
					}
				}
			}
			// Extended information is loaded only when at least one domain ID was collected, from
			// the request or from discovery.
			if (!domainIdset.isEmpty()) {
				DeviceUtil.updateExtendedInformation(deviceList, domainIdset);
			}
			
			for (int index = 0; index < deviceList.length(); index++) {
				JSONObject jsonObj = deviceList.getJSONObject(index);
				// isNull is true both for an absent OS key and for an explicit JSON null, and in
				// either case the platform's default OS is filled in.
				if(jsonObj.isNull("OS"))
					jsonObj.put("OS", platform.getDefOS());
				NetworkNodeInfo deviceIdentityInfo = NodeCacheHandler.getNetworkNodeInfo(jsonObj);
				DeviceUtil.checkDeviceStatus(deviceIdentityInfo);
				// Without a custom credential, only Windows devices get one: domain first, then
				// workgroup, then the device name. On other platforms credential stays null,
				// because nothing else assigns it.
				if (!isCustomCred) {
					if (platform == LCPlatforms.WINDOWS) {
						if (!jsonObj.isNull("DOMAIN_ID")) {
							Long domainID = jsonObj.getLong("DOMAIN_ID");
							deviceIdentityInfo.setDomainID(domainID);
							credential = HostCredentialHandler.getCredentialFromDomainID(domainID);
						} else if (!jsonObj.isNull("WORKGROUP_ID")) {
							Long workgroupID = jsonObj.getLong("WORKGROUP_ID");
							deviceIdentityInfo.setWorkgroupID(workgroupID);
							credential = HostCredentialHandler.getCredentialFromWrkGrupID(jsonObj.getLong("WORKGROUP_ID"));
							DeviceUtil.fillWorkgroupInfo(deviceList,workgroupID);
						} else {
							credential = HostCredentialHandler.getDeviceCredential(jsonObj.optString("NAME", null));
						}
						// If the domain, workgroup or device lookup finds nothing or a credential
						// without a user name, the default credentials for the device name are
						// used.
						if (credential==null || Strings.isNullOrEmpty(credential.getUserName())) {
							credential = HostCredentialHandler.getDefaultCredentials(jsonObj.optString("NAME", null));
						}
					}
				}

				deviceDetails.put(NodeCacheHandler.findNetworkNodeInfo(deviceIdentityInfo), credential);
			}

			return deviceDetails;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Returns details for every collector whose ID is among the given IDs; the criterion is built
	 * from the whole varargs array.
	 */
	public static List<LCDetails> getCollectorList(Long... collectorID) {
		Criteria collctorCriteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID,
				8);

		return ITSFLogCollectorUtil.getCollectorDetailsList(collctorCriteria);
	}

	/**
	 * Loads ELANetworkNodeInfo and ELALogCollectors together into one DataObject, filtered by the
	 * given collector ID.
	 */
	public static DataObject getCollectorDetailsDO(Long collectorID) throws DataAccessException {
		Criteria collctorCriteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID,
				0);
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("ELANetworkNodeInfo");
		tableList.add("ELALogCollectors");
		return PersistenceDBUtil.getPersistence().get(tableList, collctorCriteria);
	}

	/**
	 * Returns the MACHINE_IDENTITY value of every collector row, with no type filter, so the local
	 * and the remote collectors are all included.
	 */
	public static Long[] getAllCollectorNodeIds() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
		DataObject dO = PersistenceDBUtil.getPersistence().get(selectQuery);

		return ITSFDBUtil.collectIDListfromDO(dO, "ELALogCollectors", "MACHINE_IDENTITY");
	}

	/**
	 * Builds an LCDetails from a JSON row and the given node, install type and status; TYPE_ID and
	 * LOGLEVEL fall back to the values the new LCDetails already holds, while every other optional
	 * field becomes null when its key is absent.
	 */
	public static LCDetails loadLogCollectorInfo(JSONObject json, LCConfigurationType type, NetworkNodeInfo dnsInfo, LCStatus status)
			throws JSONException, DataAccessException {
		LCDetails collectorInfo = new LCDetails();
		collectorInfo.setDeviceInfo(dnsInfo);
		collectorInfo.setCollectorType(json.optLong("TYPE_ID", collectorInfo.getCollectorType()));
		collectorInfo.setLoglevel(json.optLong("LOGLEVEL", collectorInfo.getLoglevel()));
		// has() comes before getLong() so that an absent key gives null instead of a
		// JSONException; a key that is present but not numeric still throws.
		collectorInfo.setCredentialID(json.has("CREDENTIAL_ID") ? json.getLong("CREDENTIAL_ID") : null);
		collectorInfo.setIntallType(type);
		collectorInfo.setCollectorStatus(status);
		collectorInfo.setErrorCode(json.has("ERROR_CODE") ? json.getLong("ERROR_CODE") : null);
		collectorInfo.setInstalledTime(json.has("INSTALLED_TIME") ? json.getLong("INSTALLED_TIME") : null);
		collectorInfo.setInstalledLocation(json.has("INSTALL_LOCATION") ? json.optString("INSTALL_LOCATION", null) : null);
		collectorInfo.setSyncInterval(json.has("INTERVAL") ? json.getLong("INTERVAL") : null);
		collectorInfo.setDescritpion(json.has("DESC") ? json.optString("DESC", null) : null);
		return collectorInfo;
	}

	/**
	 * Returns null for a null map; otherwise builds and persists one remote collector per device,
	 * in the map's iteration order, and returns the details in that order.
	 */
	public static List<LCDetails> createNewLogCollectors(Map<NetworkNodeInfo, HostCredential> collectorsInfo, LCStatus installscheduled)
			throws DataAccessException {
		if (collectorsInfo == null) {
			return null;
		}
		List<LCDetails> collectorDetails = new ArrayList<LCDetails>(collectorsInfo.size());
		// Iterate over all device details
		Iterator<NetworkNodeInfo> itr = collectorsInfo.keySet().iterator();
		while (itr.hasNext()) {
			NetworkNodeInfo nodeInfo = itr.next();
			// The credential may be null, for example for non-Windows devices without a custom
			// credential; getNewCollectorInfo then leaves the credential ID unset.
			LCDetails lcDetails = getNewCollectorInfo(nodeInfo, collectorsInfo.get(nodeInfo), installscheduled);
			collectorDetails.add(lcDetails);
			ITSFLogCollectorUtil.createNewLogCollector(lcDetails);
		}
		return collectorDetails;
	}

	/**
	 * Moves the default collectors onto a new device identity: the default native and JDK
	 * collector rows get the device's serial ID as MACHINE_IDENTITY, and collectorInfo takes over
	 * the native row's ID, UUID and zip password. Without default rows, or after a printed
	 * database error, collectorInfo comes back as it was or partly filled.
	 */
	public static LCDetails handleDeviceMigration(LCDetails collectorInfo) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "ISDEFAULT"), Boolean.TRUE, 0);
			DataObject dObj = PersistenceDBUtil.getPersistence().get("ELALogCollectors", criteria);
			if (dObj.containsTable("ELALogCollectors")) {
				Row defaultRow = dObj.getRow("ELALogCollectors", new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
						LCCommonDataProvider.getNativeCollectorTypeID(), 0));
				// Only the default row of the native collector type is changed here; the JDK
				// collector row is taken from the same DataObject further down.
				defaultRow.set("MACHINE_IDENTITY", collectorInfo.getDeviceInfo().getSerialID());
				dObj.updateRow(defaultRow);
				collectorInfo.setCollector_id((Long) defaultRow.get("COLLECTOR_ID"));
				collectorInfo.setUuid((String) defaultRow.get("UUID"));
				collectorInfo.setZipPassword((String) defaultRow.get("COLLECTOR_ZIP_PASSWORD"));
				//Update JDK collector
				defaultRow = dObj.getRow("ELALogCollectors", new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
						LCCommonDataProvider.getJdkCollectortypeID(), 0));
				defaultRow.set("MACHINE_IDENTITY", collectorInfo.getDeviceInfo().getSerialID());
				dObj.updateRow(defaultRow);
				// Both row changes are written in one update call, and only after it the local
				// collector process is restarted so that it reads the new identity.
				PersistenceDBUtil.getPersistence().update(dObj);
				// Restarting collector to read updated settings
				LogCollectorProcess.getInstance().restart(LogCollectorStatus.RESTART_SETTINGS);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return collectorInfo;
	}

	// Updates the log level of the default native collector
	public static void updateLogLevelForSysEvtCol(String logLevel) throws DataAccessException {
		// A null level leaves the stored value alone; a non-numeric string makes Long.valueOf
		// throw NumberFormatException, which is unchecked and not declared.
		if (logLevel != null) {// not null, then update
			UpdateQuery updateQuery = new UpdateQueryImpl("ELALogCollectors");

			// The update is limited to the default native collector's ID, so remote collectors
			// keep their own log levels.
			updateQuery.setUpdateColumn("LOGLEVEL", Long.valueOf(logLevel));

			updateQuery.setCriteria(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"),
					LCCommonDataProvider.getDefaultnativeCollectorID(), 0));
			PersistenceDBUtil.getPersistence().update(updateQuery);
		}
	}

	/**
	 * Removes a collector in a fixed order: host credentials are copied first and configurations
	 * are moved to the default collector while the collector row still exists, FIM formats are
	 * deleted through joins that still need that row, and only then is the row deleted and the
	 * home directory removed.
	 */
	public static void deleteLogCollector(Long collectorID) {

		// Runs first because it reads the collector's details, including its credential ID, which
		// would be gone after deleteCollectorRow.
		updateCollectorHostCredential(collectorID,DeviceCategory.WINDOWS);
		// Reassigns the collection configuration and the associated hosts to the default native
		// collector before the collector disappears.
		moveToDefLC(collectorID);
		// delete if any fim configured configurations.
		DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");
		// The delete reaches ELAConfiguredLogFormats through Hosts, node info and
		// ELALogCollectors, so it matches only the FIM formats of the host on which this collector
		// runs.
		deleteQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] {"DEVICE_ID"}, new String[] {"HOST_ID"}, 2));
		deleteQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 2));
		deleteQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[] {"NODE_INFO_ID"}, new String[] {"MACHINE_IDENTITY"}, 2));

		Criteria fimCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(),
				0);
		fimCriteria = fimCriteria.and(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorID, 0));
		deleteQuery.setCriteria(fimCriteria);

		try {
			PersistenceDBUtil.getPersistence().delete(deleteQuery);
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception occurred while deleting fim configurations {0}", e.getMessage());
		}
		// A failed FIM delete above is only logged, so deletion of the collector row goes ahead
		// regardless.
		deleteCollectorRow(collectorID);
		LCUpdateProcessor.removeCollectorHomeDir(collectorID);
	}

	/**
	 * Deletes only the collector row if any Hosts row is joined to its node; otherwise it deletes
	 * the node info row that the collector points to, keyed by MACHINE_IDENTITY. Errors are
	 * printed, not thrown.
	 */
	private static void deleteCollectorRow(Long colID) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
			selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 1));
			selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));

			Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colID, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

			// Hosts rows appear in the result only when the joins find them, so this tells whether
			// the node is still used by a host.
			if (dataObject.containsTable("Hosts")) {
				DBUtil.deleteExistingRows("ELALogCollectors", criteria);
			} else {
				// Here no host uses the node, so the node info row is deleted and the
				// ELALogCollectors row itself is not deleted directly by this method.
				Row colRow = dataObject.getRow("ELALogCollectors");
				criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"), colRow.get("MACHINE_IDENTITY"), 0);
				DBUtil.deleteExistingRows("ELANetworkNodeInfo", criteria);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the collector's credential ID onto HostDetails rows of the collector's own host name
	 * that are linked to this collector, have the given category and carry a null CREDENTIAL_ID;
	 * update errors are only logged at FINE level.
	 */
	private static void updateCollectorHostCredential(Long collectorId,DeviceCategory category) {
		final LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(collectorId);
			UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
			updateQuery.addJoin(new Join("HostDetails", "Hosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));

			// The host is matched by name through the Hosts join, taken from the collector's
			// stored device info.
			Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), lcDetails.getDeviceInfo().getName(), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), category.getCategoryName(), 0));
			// The null CREDENTIAL_ID criterion keeps host rows that already have their own
			// credential from being overwritten.
			criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "CREDENTIAL_ID"), null, 0));
			updateQuery.setCriteria(criteria);

			updateQuery.setUpdateColumn("CREDENTIAL_ID", lcDetails.getCredentialID());
			try {
				PersistenceDBUtil.getPersistence().update(updateQuery);	
			}catch(DataAccessException e) {
				LOGGER.log(Level.FINE, "Exception Occurred while updating host credential");
				LOGGER.log(Level.FINER, e.getMessage());
			}
			
	}

	/**
	 * Sets the given IP on the collector's node info row and on every Hosts row joined to that
	 * node, then writes all changes in one update; if no node info row joins, nothing is written.
	 */
	public static void updateCollectorNodeIPBindingInfo(Long collectorId, String ipAddress) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 2));
		selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorId,
				0));
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		if (dataObject.containsTable("ELANetworkNodeInfo")) {
			Row nodeInfoRow = dataObject.getRow("ELANetworkNodeInfo");
			nodeInfoRow.set("IPADDRESS", ipAddress);
			dataObject.updateRow(nodeInfoRow);
			// A node can have several Hosts rows, and each one is updated so that all hosts carry
			// the same IP.
			Iterator it = dataObject.getRows("Hosts");
			while (it.hasNext()) {
				Row hostRow = (Row) it.next();
				hostRow.set("HOST_IPADDRESS", ipAddress);
				dataObject.updateRow(hostRow);
			}

			PersistenceDBUtil.getPersistence().update(dataObject);
		}
	}

	/**
	 * Hands a collector's work to the default native collector: first its configured log
	 * collection rows, then each host linked through HostDetails.SLID. Any error is printed, and a
	 * step already done is not rolled back here.
	 */
	private static void moveToDefLC(Long collectorID) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorID, 0);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("COLLECTOR_ID", LCCommonDataProvider.getDefaultnativeCollectorID());
			PersistenceDBUtil.getPersistence().update(updateQuery);
			// The host details are read back after the first update, and each host is passed to
			// handleDeviceColAssociate with the default collector's ID.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
			Criteria hostCriteria = new Criteria(Column.getColumn("HostDetails", "SLID"), collectorID, 0);
			selectQuery.setCriteria(hostCriteria);
			selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			Iterator<?> rows = dataObject.getRows("HostDetails");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				RLCollectorHandler.getInstance().handleDeviceColAssociate(LCCommonDataProvider.getDefaultnativeCollectorID(), (Long) row.get("HOST_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds in memory the details for a new remote native collector on the given node; it writes
	 * nothing to the database, and createNewLogCollectors persists the result.
	 */
	private static LCDetails getNewCollectorInfo(NetworkNodeInfo machineinfo, HostCredential credential, LCStatus status) {
		LCDetails collectorInfo = new LCDetails();
		collectorInfo.setCollectorType(LCCommonDataProvider.getRemoteNativeCollectorTypeID());
		collectorInfo.setCollectorStatus(status);
		collectorInfo.setDeviceInfo(machineinfo);
		collectorInfo.setCredential(credential);
		collectorInfo.setIntallType(LCConfigurationType.HTTPREQUEST);
		// Installed and registered times come from two separate clock reads, so they can differ by
		// a millisecond.
		collectorInfo.setInstalledTime(System.currentTimeMillis());
		collectorInfo.setRegisteredTime(System.currentTimeMillis());
		// Any node that is not Windows gets the Linux platform name, and the collector version is
		// then looked up for that platform.
		collectorInfo.setPlatForm(machineinfo.isWindows() ? LCPlatforms.WINDOWS.getPlatFormName() : LCPlatforms.LINUX.getPlatFormName());
		collectorInfo.setCollectorVersion(LCCommonDataProvider.getversion(collectorInfo.getPlatForm()));
		// With a null credential the credential ID stays at the LCDetails default.
		if (credential!=null) {
			collectorInfo.setCredentialID(credential.getCredentialID());
		}

		return collectorInfo;
	}

	/**
	 * Loads the collector's details by ID and hands them to the single-collector overload.
	 */
	public static void checkAndUpdateCollectorCommunicationStatus(Long colID) {
		checkAndUpdateCollectorCommunicationStatus(ITSFLogCollectorUtil.getCollectorDetails(colID));
	}

	/**
	 * Queues a check for each collector in the list; the list must not be null.
	 */
	public static void checkAndUpdateCollectorCommunicationStatus(List<LCDetails> lcDetailsList) {
		lcDetailsList.forEach(LogCollectorUtil::checkAndUpdateCollectorCommunicationStatus);
	}

	/**
	 * Only remote native collectors are checked, and only while LCCommonDataProvider allows remote
	 * status updates; the check runs on the shared pool, so this method returns before the status
	 * is known.
	 */
	public static void checkAndUpdateCollectorCommunicationStatus(LCDetails lcDetails) {
		if (lcDetails.getCollectorType().equals(LCCommonDataProvider.getRemoteNativeCollectorTypeID()) && LCCommonDataProvider.canUpdateRemColCommStatus()) {

			exec.submit(() -> updateCollectorCommunicationStatus(lcDetails));
		}
	}

	/**
	 * Asks the collector's command handler whether two-way communication works and stores the
	 * answer in TWOWAY_COM_ENABLED. If the check throws, the result is false and nothing is
	 * stored; if only the update throws, the checked status is still returned.
	 */
	public static boolean updateCollectorCommunicationStatus(LCDetails lcDetails) {
		boolean status = false;
		try {
			status = RLCBaseCommandHandler.getInstance(lcDetails).checkAndUpdateCollectorCommunicationStatus(lcDetails);

			UpdateQuery uq = new UpdateQueryImpl("ELALogCollectorExtndInfo");
			uq.setCriteria(new Criteria(Column.getColumn("ELALogCollectorExtndInfo", "COLLECTOR_ID"), lcDetails.getCollector_id(), 0));
			uq.setUpdateColumn("TWOWAY_COM_ENABLED", status);
			PersistenceDBUtil.getPersistence().update(uq);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Builds a query base from ELALogCollectors through the four store config tables to
	 * HostDetails by DEVICE_ID; it sets no select columns or criteria, so a caller must add them
	 * before running it.
	 */
	private static SelectQueryImpl getPartialSelectQuery() {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELAEventLogStoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELASysLogStoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELACommonJDKAPIstoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELACustomLogStoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));

		// Each store config table joins to HostDetails separately, so a host can come in through
		// any of the four store types.
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELASysLogStoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELACommonJDKAPIstoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELACustomLogStoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		return selectQuery;
	}

	/**
	 * Returns the ID of the collector running on the host's node; 0 means no such collector or a
	 * logged error, and with several matches the first row wins.
	 */
	public static long getCollectorIDFromHostID(long hostID) {
		long colID = 0L;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("Hosts"));

			selectQuery.addJoin(new Join("Hosts", "ELALogCollectors", new String[] { "NODE_INFO_ID" }, new String[] { "MACHINE_IDENTITY" }, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), Long.valueOf(hostID), 0));
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
			DataObject doo = DataAccess.get(selectQuery);
			// Without a match the DataObject is empty and colID stays 0.
			if (!doo.isEmpty()) {
				Row colRow = doo.getFirstRow("ELALogCollectors");
				colID = (Long) colRow.get("COLLECTOR_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting colID: " + e.getMessage());
		}
		return colID;
	}

	/**
	 * Returns the IDs of all hosts whose node runs one of the given collectors; an error is only
	 * logged and gives the list gathered so far, which is empty because rows are read only after
	 * the query.
	 */
	public static ArrayList<Long> getHostIDFromCollectorID(Long[] colIDs) {
		ArrayList<Long> hostID = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ELALogCollectors"));
			selectQuery.addJoin(new Join("ELALogCollectors", "Hosts", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), colIDs, 8));
			selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
			DataObject doo = DataAccess.get(selectQuery);
			if (!doo.isEmpty()) {
				Iterator it = doo.getRows("Hosts");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long deviceID = (Long) r.get("HOST_ID");
					// Null host IDs are skipped, so the list holds only real IDs and may be
					// shorter than the row count.
					if (deviceID != null) {
						hostID.add(deviceID);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting colID: " + e.getMessage());
		}
		return hostID;
	}

	// update server startup status for every remote collector.
	public static void updateServerStatusAndCreateAgentLF() {
		// Agent log formats are created first, then every remote collector gets its server restart
		// flag set to true.
		LOGGER.info("Creating Agent LogFormats and updating serverStartStatus as true");
		RLCollectorUtil.createAgentLogFormats();
		updateServerStartStatus(true, null);
	}

	/**
	 * Sets SERVER_RESTART for remote native collectors, optionally narrowed by the caller's
	 * criteria; update errors are only logged.
	 */
	public static void updateServerStartStatus(boolean status, Criteria criteria) {
		// A null criteria means every remote collector; otherwise the remote type filter is added
		// to the caller's criteria, so the local collector is never touched.
		if (criteria == null) {
			criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
					LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
		} else {
			criteria = criteria.and(
					new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), LCCommonDataProvider.getRemoteNativeCollectorTypeID(),
							0));
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("ELALogCollectorExtndInfo");
		updateQuery.addJoin(new Join("ELALogCollectorExtndInfo", "ELALogCollectors", new String[] { "COLLECTOR_ID" },
				new String[] { "COLLECTOR_ID" }, 2));
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("SERVER_RESTART", status);
		try {
			PersistenceDBUtil.getPersistence().update(updateQuery);
		} catch (DataAccessException e) {
			LOGGER.log(Level.INFO, "Exception occurred while updating restart status {0}", e.getMessage());
		}
	}

	/**
	 * Reads SERVER_RESTART from the first ELALogCollectorExtndInfo row that matches; the cast
	 * unboxes, so the value must be a non-null Boolean.
	 */
	public static boolean getServerStartStatus(Criteria criteria) throws DataAccessException {
		return (boolean) PersistenceDBUtil.getPersistence().get("ELALogCollectorExtndInfo", criteria).getFirstValue("ELALogCollectorExtndInfo",
				"SERVER_RESTART");
	}

	/**
	 * Returns a new list without collectors whose status counts as uninstalling; the input list is
	 * not changed.
	 */
	public static List<LCDetails> checkAndRemoveUnInstallingCollector(List<LCDetails> collectorDetails) {

		List<LCDetails> newCollectorList = new ArrayList<>();

		for (LCDetails lcDetails : collectorDetails) {
			if (!LCStatus.isUnInstallationStatus(lcDetails.getCollectorStatus())) {
				newCollectorList.add(lcDetails);
			}

		}
		return newCollectorList;

	}

	/**
	 * Builds a query base that joins collectors to their store configs, event log sources,
	 * providers and event IDs, log format details, hosts, node info, workgroups, domains and
	 * credentials; it sets no select columns or criteria.
	 */
	private static SelectQueryImpl getCompleteSelectQuery() {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELAEventLogStoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELASysLogStoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELACommonJDKAPIstoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));
		selectQuery.addJoin(new Join("ELALogCollectors", "ELACustomLogStoreConfig", new String[] { "COLLECTOR_ID" }, new String[] { "COLLECTOR_ID" }, 1));

		// The event-log branch goes down to source files, and from each source file to its
		// provider and event ID settings.
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAEvtStoreExtendedFormats", new String[] { "STORE_ID" }, new String[] { "STORE_ID" }, 1));
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAEVTSourceFileConfig", new String[] { "STORE_ID" }, new String[] { "STORE_ID" }, 1));
		selectQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEVTLogProviderConfig", new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, 1));
		selectQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEVTLogEventIDConfig", new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, 1));
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELASysLogStoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELACommonJDKAPIstoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELACustomLogStoreConfig", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));

		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));
		selectQuery.addJoin(new Join("ELASysLogStoreConfig", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));
		selectQuery.addJoin(new Join("ELACommonJDKAPIstoreConfig", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));
		selectQuery.addJoin(new Join("ELACustomLogStoreConfig", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));

		// Host, node, workgroup and domain joins let a credential come from the domain, the
		// workgroup or the host's own details.
		selectQuery.addJoin(new Join("HostDetails", "Hosts", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[] { "NODE_INFO_ID" }, new String[] { "NODE_INFO_ID" }, 1));
		selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELAWorkgroupConfiguration", new String[] { "WORKGROUP_ID" }, new String[] { "WORKGROUP_ID" }, 1));
		selectQuery.addJoin(new Join("ELANetworkNodeInfo", ADSDomainHandler.tableName, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 1));
		selectQuery.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, 1));
		selectQuery.addJoin(new Join("ELAWorkgroupConfiguration", "ADSCredentials", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, 1));
		selectQuery.addJoin(new Join("HostDetails", "ADSCredentials", new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, 1));

		return selectQuery;
	}

	/**
	 * Inserts the agent configuration row once: when a row with this agent name already exists
	 * nothing is written, so calling it again has no effect. Database errors are printed.
	 */
	public static void handleAgentAdsConfig() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSAgentConfiguration", "AGENT_NAME"), RLCollectorUtil.getAgentName(), 0);
			// getCountInt drives the check by agent name only; GUID, path and version of an
			// existing row are not refreshed.
			if (DBUtil.getCountInt("ADSAgentConfiguration", criteria) <= 0) {

				DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
				Row adsAgentRow = new Row("ADSAgentConfiguration");
				adsAgentRow.set("AGENT_GUID", RLCollectorUtil.getRemoteCollectorGuid());
				adsAgentRow.set("AGENT_NAME", RLCollectorUtil.getAgentName());
				adsAgentRow.set("AGENT_DISPLAY_NAME", RLCollectorUtil.getRemoteCollectorDisplayName());
				adsAgentRow.set("AGENT_LOCATION", RLCollectorUtil.getAgentFileAbsolutePath());
				adsAgentRow.set("AGENT_VERSION", LCCommonDataProvider.getversion(LCPlatforms.WINDOWS.getPlatFormName()));
				adsAgentRow.set("REMCOM_WAIT_TIME", 120000);
				adsAgentRow.set("RESTART_WAIT_TIME", 120000);
				dobj.addRow(adsAgentRow);

				PersistenceDBUtil.getPersistence().update(dobj);

				// Runs only after the new row is saved, so the agent ID held by
				// LCCommonDataProvider matches the inserted row.
				LCCommonDataProvider.setAdsAgentId();
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registers the built-in syslog and SNMP listener ports on the default native collector and
	 * then adds the default SNMP credential.
	 */
	public static void handleListenerPortConfig() {
		LOGGER.info("Populating native listener ports started");

		// Every port below is bound to this collector ID.
		long colID = LCCommonDataProvider.getDefaultnativeCollectorID();

		addDefaultListenerPort("SYSLOG", "UDP", 514, colID);
		addDefaultListenerPort("SYSLOG", "UDP", 513, colID);
		addDefaultListenerPort("SYSLOG", "TCP", 514, colID);
		addDefaultListenerPort("SYSLOG", "TLS", 513, colID);
		addDefaultListenerPort("SNMP", "UDP", 162, colID);
		// Each helper catches and logs its own errors, so one failed port or the credential does
		// not stop the others.
		addDefaultSnmpCredential("public",2,161,"UDP");

		LOGGER.info("Populating native listener ports ended");
	}

	/**
	 * Fetches any existing entry for this protocol and port and passes it to addPortProtocolPair,
	 * whose return value of -1 means failure; failures are logged as severe and not thrown.
	 */
	public static void addDefaultListenerPort(String appProtocol, String protocol, int port, long colID) {
		try {
			DataObject portDO = ManageSyslogListenerPort.getDOByProtocolPort(protocol, port);
			if (ManageSyslogListenerPort.addPortProtocolPair(portDO, protocol, appProtocol, port, colID, true) != -1) {
				LOGGER.info(String.format("Default Listener port added successfully : %s::%s::%d", appProtocol, protocol, port));
			} else {
				LOGGER.severe(String.format("Failed to add default Listener port : %s::%s::%d", appProtocol, protocol, port));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	/**
	 * Creates an SNMP credential from the given community, version, port and transport protocol
	 * and stores it as a new entry; any failure is only logged.
	 */
	public static void addDefaultSnmpCredential(String userName,int version,int port,String protocol){
		try {
			JSONObject request = new JSONObject();
			// The credential name is fixed as "public" whatever userName holds; userName goes only
			// into the community field.
			request.put("AUTH_CREDENTIAL_NAME", "public");
			request.put("DESCRIPTION", "Default SNMP Credential");
			request.put("TYPE", "SNMP");
			request.put("USERNAME_OR_COMMUNITY", userName);
			request.put("VERSION", version);
			request.put("PORT", port);
			request.put("TRANSPORT_PROTOCOL",protocol);	
			BaseCredential credential = CredentialHandler.getCustomCredential(request);
			CredentialHandler.createNewCredentialEntry(credential);
			LOGGER.info("Default SNMP Credential added successfully");
		} catch (Exception ex) {
			LOGGER.severe("Failed to add Default SNMP Credential");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}

	}
	
	// bind ip is taken from the specific.bind.address property or a non-default server bind ip.
	public static void handleCollectorBindIPUpdate() {
		// The system property wins when set, even if it holds the default bind address.
		String sysEvtColBindIp = System.getProperty("specific.bind.address");

		if (sysEvtColBindIp == null) {
			String bindIP = ServerDetailsBean.getInstance().getServerBindIP();
			// Without the property, the server bind IP is used only when it differs from the
			// default; if they are equal the result is null and no collector is updated.
			sysEvtColBindIp = ServerDetailsBean.getInstance().getDefaultBindIP().equals(bindIP) ? null : bindIP;
		}

		if (sysEvtColBindIp != null) {
			try {
				updateCollectorNodeIPBindingInfo(LCCommonDataProvider.getInbuildNativeCollector(), sysEvtColBindIp);
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while updating collector bind IP - {0}", e.getMessage());
			}
		}
	}

	/**
	 * Reconciles stored collector status with the status each remote agent reports now; errors are
	 * logged per collector, so one failing agent does not stop the loop.
	 */
	public static void updateCollectorPendingStatus() {
		Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
				LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
		// Narrows the remote collectors by their STATUS against the AGENTUPGRADED status code,
		// compared as an Integer.
		criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), Integer.valueOf(LCStatus.AGENTUPGRADED.getStatus()), 1));
		List<LCDetails> logCollectorDetailsList = ITSFLogCollectorUtil.getCollectorDetailsList(criteria);
		for (LCDetails lcDetails : logCollectorDetailsList) {
			try {
				// The live status comes from the agent; null means the agent gave no status, and
				// each branch below decides what null leads to.
				LCStatus status = RLCBaseCommandHandler.performCollectorOperation(lcDetails, null, RLCBaseCommandHandler.CollectorOperation.GET_STATUS);
				// The switch works on the stored status, while status holds the reported one;
				// stored statuses not listed here are left unchanged.
				switch (lcDetails.getCollectorStatus()) {
				case RUNNING:
				case START_MANUAL:
				case STOP_MANUAL:
				case STARTING:
				case STOPPED:
				case STOPACTIONSTARTED:
				case STOPSCHEDULED:
				case STARTACTIONSCHEDULED:
				case RESTART_MANUAL:
				case RESTARTACTIONSCHEDULED:
				case RESTARTACTIONSTARTED:
				case APPROVED:
				case AUTOUPGRADEREQUESTRAISED:
				case UPGRADE_CANCELLED:
					// For stable or start/stop states, only a reported STOPPED or RUNNING is
					// stored; any other answer, including none, keeps the stored status.
					if (status != null) {
						if (status == LCStatus.STOPPED || status == LCStatus.RUNNING) {
							LCStatusHandler.updateCollectorStatus(lcDetails, status);
						}
					}
					break;
				// A pending install takes whatever status the agent reports; no answer marks it
				// INSTALLFAILED.
				case INSTALLACTIONSTARTED:
				case INSTALLSCHEDULED:
					if (status != null) {
						LCStatusHandler.updateCollectorStatus(lcDetails, status);
					} else {
						LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.INSTALLFAILED);
					}
					break;
				// A pending uninstall with no answer, or with INSTALLFAILED reported, is taken as
				// finished, and the collector is removed through deleteLogCollector.
				case UNINSTALLACTIONSTARTED:
				case UNINSTALLSCHEDULED:
					if (status != null && status != LCStatus.INSTALLFAILED) {
						LCStatusHandler.updateCollectorStatus(lcDetails, status);
					} else {
						deleteLogCollector(lcDetails.getCollector_id());
					}
					break;
				// A pending upgrade counts as done only when the agent reports STOPPED or RUNNING;
				// anything else, including no answer, marks it UPGRADEFAILED.
				case UPGRADEACTIONSTARTED:
				case UPGRADEREQUESTRAISED:
				case UPGRADESCHEDULED:
				case FORCEUPGRADESCHEDULED:
					if (status != null && (status == LCStatus.STOPPED || status == LCStatus.RUNNING)) {
						LCStatusHandler.updateCollectorStatus(lcDetails, status);
					} else {
						LCStatusHandler.updateCollectorStatus(lcDetails, LCStatus.UPGRADEFAILED);
					}
					break;

				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while updating collector status for warm start : {0}", e.getMessage());
			}
		}
	}

	/**
	 * Runs only when the AGENT_AUTO_UPGRADE setting is true, picks remote collectors to upgrade
	 * and hands the list to RLCollectorHandler; errors are only logged.
	 */
	public static void handleAgentUpgradeForELAUpgrade() {
		if (Boolean.parseBoolean(CommonUtil.getLCConfiguration("AGENT_AUTO_UPGRADE").toString())) {
			Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"),
					LCCommonDataProvider.getRemoteNativeCollectorTypeID(), 0);
			
			List<LCDetails> logCollectorDetailsList = new ArrayList<>();
			try {
					// With the force flag set, remote collectors whose stored VERSION is "5.3" are
					// chosen; this is done once, as the flag is cleared before the upgrade is
					// called and stays false even if the upgrade throws.
					Object isForceUpgrade = CommonUtil.getSysConfiguration("agentForceUpgrade");
					if(isForceUpgrade != null && Boolean.parseBoolean(String.valueOf(isForceUpgrade))){
						criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectorExtndInfo", "VERSION"), "5.3", 0));
						logCollectorDetailsList = ITSFLogCollectorUtil.getCollectorDetailsList(criteria);
						LOGGER.info("Removing agentForceUpgrade flag");
						CommonUtil.updateSysConfiguration("agentForceUpgrade", "false", false);	
					}else{
						// Without the force flag, only collectors whose status is AGENTUPGRADED or
						// UPGRADEFAILED are chosen, so failed upgrades are tried again.
						Integer[] upgradeFailStatus = { LCStatus.AGENTUPGRADED.getStatus(), LCStatus.UPGRADEFAILED.getStatus() };
						criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), upgradeFailStatus, 8));
						logCollectorDetailsList = ITSFLogCollectorUtil.getCollectorDetailsList(criteria);
					}
					// An empty list is passed on as well.
					RLCollectorHandler.getInstance().upgrade(logCollectorDetailsList);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred during agent upgrade : {0}", e.getMessage());
			}
		}
	}

	/**
	 * Resolves a Windows collector's credential in a fixed order: its own credential ID, then the
	 * credential of its host if it has a user name, then its node's domain, then its workgroup;
	 * null when none applies.
	 */
	public static HostCredential getWindowsCollectorCredential(Long colId) throws DataAccessException, JSONException {
		LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(colId);
		// A stored credential ID wins even when that credential has no user name.
		if (lcDetails.getCredentialID() != null) {
			return HostCredentialHandler.getADSCredential(lcDetails.getCredentialID());
		} else {
			// The device credential is looked up through the collector's host ID, not by host
			// name.
			Long deviceId = ITSFLogCollectorUtil.getCollectorHostId(colId);
			HostCredential credential = HostCredentialHandler.getDeviceCredential(deviceId);
			if (credential!=null && !Strings.isNullOrEmpty(credential.getUserName())) {
				return credential;
			} else {
				// Domain comes before workgroup; when both are null the method falls through to
				// return null.
				if (lcDetails.getDeviceInfo().getDomainID() != null) {
					return HostCredentialHandler.getCredentialFromDomainID(lcDetails.getDeviceInfo().getDomainID());
				} else if (lcDetails.getDeviceInfo().getWorkgroupID() != null) {
					return HostCredentialHandler.getCredentialFromWrkGrupID(lcDetails.getDeviceInfo().getWorkgroupID());
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads COLLECTOR_PATH for every collector of type ID 3 and hands the map of ID to path to
	 * LCUpdateProcessor, but only if at least one path is non-empty; otherwise the map held there
	 * is left as it was.
	 */
	public static void populateHomeDirMap() {

		ConcurrentMap<Long, String> homeDirMap = new ConcurrentHashMap<Long, String>();
		boolean status = false;
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ELALogCollectorExtndInfo"));
		
		sq.addSelectColumn(Column.getColumn("ELALogCollectorExtndInfo", "*"));
		sq.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
		
		// The type is compared as an Integer literal, unlike the other type filters here, which
		// use LCCommonDataProvider values.
		sq.setCriteria(new Criteria(Column.getColumn("ELALogCollectors","TYPE_ID"),Integer.valueOf(3),0));
		sq.addJoin(new Join("ELALogCollectorExtndInfo","ELALogCollectors",new String[] {"COLLECTOR_ID"},new String[] {"COLLECTOR_ID"}, 2));
		
		try {
			
			DataObject doo = PersistenceDBUtil.getPersistence().get(sq);
			Iterator it = doo.getRows("ELALogCollectorExtndInfo");
			
			while(it.hasNext()) {
				Row r = (Row) it.next();
				
				Long id = (Long) r.get("COLLECTOR_ID");
				String path = (String) r.get("COLLECTOR_PATH");
				
				// Null and empty paths are skipped, so a collector without a stored path gets no
				// map entry.
				if (path!=null && path.length() >0 && path.length() >0 ) {
					homeDirMap.put(id, path);
					status = true;
				}
			}
			
			// status is true once any path was added, which keeps an empty map from being handed
			// over.
			if (status) {
				LCUpdateProcessor.setCollectorHomeDirMap(homeDirMap);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * Returns true only when the LCFORCE_UPGRADE_ENABLED setting holds exactly "true"; the
	 * comparison is case-sensitive, so "TRUE" gives false. A database error is printed and gives
	 * false.
	 */
	public static boolean isForceUpgradeEnabled() {
		boolean isEnabled = false;
		try {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LogCollectorConfiguration"));	
		sq.addSelectColumn(Column.getColumn("LogCollectorConfiguration", "*"));
		
		sq.setCriteria(new Criteria(Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), "LCFORCE_UPGRADE_ENABLED", 0));
		DataObject doo = PersistenceDBUtil.getPersistence().get(sq);
		Row row = doo.getFirstRow("LogCollectorConfiguration");
		String enabled = (String) row.get("CONF_VALUE");
		if (enabled.equals("true")) {
			isEnabled = true;
		}
		
		}catch(DataAccessException dae) {
			dae.printStackTrace();
		}
		return isEnabled;
	}
	
	/**
	 * Keeps only devices that are not yet known as syslog hosts by name or FQDN; the input map is
	 * not changed and a new map is returned.
	 */
	public static Map<NetworkNodeInfo, HostCredential> filterAgentDevices(Map<NetworkNodeInfo, HostCredential> configDetails) {

		Map<NetworkNodeInfo, HostCredential> filteredDetails = new HashMap<>();

		for (Map.Entry<NetworkNodeInfo, HostCredential> info : configDetails.entrySet()) {
			// A non-null ID means a syslog host with this name or FQDN already exists, so the
			// device is left out.
			Long id = DeviceUtil.getExistingSyslogHostId(info.getKey().getName(), info.getKey().getFqdn(), DeviceCategory.SYSLOG);
			if (id == null) {
				filteredDetails.put(info.getKey(), info.getValue());
			}
		}

		return filteredDetails;
	}
	
	
	/**
	 * Reports whether any host on the collector's own node has the FIM log format configured; any
	 * exception gives false.
	 */
	public static boolean isFIMConfigured(Long collectorId) {
		
		try {
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors")); 
			selectQuery.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[] {"MACHINE_IDENTITY"}, new String[] {"NODE_INFO_ID"}, 2));
			selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, 2));
			selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] {"HOST_ID"}, new String[] {"DEVICE_ID"},2));
			
			
			Criteria fimCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(),
					0);
			fimCriteria = fimCriteria.and(new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorId, 0));
			selectQuery.setCriteria(fimCriteria);
			selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
			// Uses the lite persistence handle; only the presence of a row matters, not its
			// columns.
			DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
			
			Iterator<?> rows = dataObject.getRows("ELALogCollectors");
			
			// Any joined row proves at least one FIM configuration exists.
			if (!rows.hasNext()) {
				return false;
			}

			return true;
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the host's DNS_NAME; with no matching host or a printed database error it returns an
	 * empty string, and it can return null when the stored name is null.
	 */
	public static String getNameFromDeviceID(Long deviceID) {
		
		String name ="";
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Hosts"));
			
			sq.addSelectColumn(Column.getColumn("Hosts", "*"));
			
			sq.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceID, 0));
			DataObject doo = PersistenceDBUtil.getPersistence().get(sq);
			

			Row row = doo.getFirstRow("Hosts");
			if (row!=null) {
				name = (String) row.get("DNS_NAME");
			}
			
			
		}catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		
		return name;
	}
	
	/**
	 * Compares dotted version strings number by number, treating a missing part as 0, so "1.0" and
	 * "1" are equal, and a part that is not a number throws NumberFormatException.
	 */
	public static Comparator<String> getVersionComparator() {
		return new Comparator<String>() {

			@Override
			public int compare(String version1, String version2) {
				// split takes a regex, so the dot must be escaped; "10.2" becomes the parts 10 and
				// 2.
				String[] x = version1.split("\\.");                
				String[] y = version2.split("\\.");

				for(int i = 0; i < (x.length > y.length ? x.length : y.length); i++)                {
					// For "10.2" against "10.10", the first parts are equal and the second gives 2
					// - 10 = -8, so "10.2" sorts first, unlike a plain string comparison.
					int a = i < x.length ? Integer.parseInt(x[i]) : 0;
					int b = i < y.length ? Integer.parseInt(y[i]) : 0;
					if(a != b) {
						return a - b;
					}
				}
				return 0;
			}
		};
	}
	/**
	 * Copies every JSON key with a non-null value into a new Log, which is a Hashtable; on error
	 * it prints the trace and returns the Log as it stands.
	 */
	public static Hashtable<String, Object> formatJsonLogToHT(JSONObject object) {
    	
    	// The parts are gathered in a HashMap and added in one putAll, so an error while reading
    	// keys leaves the returned Log empty rather than half filled.
    	Hashtable<String, Object> hashtable = new Log();
    	try {
    	Map<String, Object> map = new HashMap<>();
    	Iterator<String> keys = object.keys();
    	while(keys.hasNext()) {
    		String key = keys.next();
    		Object value = object.get(key);
    		// org.json's JSONObject.NULL equals null, so JSON nulls are skipped here; Hashtable
    		// would reject a null value.
    		if (value.equals(null)) {
    			continue;
    		}
    		
    		map.put(key, value);
    	}
    	
    	// The values are JSON types as stored, such as String, Number, JSONObject or JSONArray,
    	// and are not converted.
    	hashtable.putAll(map);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return hashtable;
    	
    }
	
	/**
	 * Passes authentication to ITSFLogCollectorUtil, which reports side effects in responseData;
	 * when it says a pending agent was added, an ADD_REQ audit entry is written under the reported
	 * NAME. The authentication result is returned as it came.
	 */
	public static boolean isAuthenticatedAgent(JSONObject reqInfo, ResponseBuilder resBuilder, boolean isLocal) {
		JSONObject responseData = new JSONObject();
		boolean isAuthenticatedAgent = ITSFLogCollectorUtil.isAuthenticatedAgent(reqInfo, resBuilder, isLocal, responseData);
		// has() comes first, so a response without the key is taken as no pending agent.
		if(responseData.has("PENDING_AGENT_ADDED") && responseData.getBoolean("PENDING_AGENT_ADDED")) {
			auditPendingAgent("ADD_REQ", responseData.getString("NAME"));
		}
		return isAuthenticatedAgent;
	 }
	 
	 /**
	  * Writes one audit entry per pending agent, all with the same operation and each with its
	  * host name.
	  */
	 public static void auditPendingAgent(String operation, List<PendingLCDetails> pendingLCDetailsList) {
		for(PendingLCDetails pendingLCDetails : pendingLCDetailsList) {
			auditPendingAgent(operation, pendingLCDetails.getHostName());
		}
	 }
	 
	 /**
	  * Maps ADD_REQ, ACCEPT_REQ and REJECT_REQ to audit actions and message keys and commits one
	  * audit entry for the agent module with the host name.
	  */
	 public static void auditPendingAgent(String operation, String hostName) {
		ELATechnicianAuditEntry.AuditActions actionType = null;
		String auditAdsAction = "";
		switch (operation) {
			case "ADD_REQ":
				actionType = ELATechnicianAuditEntry.AuditActions.PENDING_REQUEST;
				auditAdsAction = "AUDIT_PENDING_AGENT";
				break;
			case "ACCEPT_REQ":
				actionType = ELATechnicianAuditEntry.AuditActions.APPROVE;
				auditAdsAction = "AUDIT_APPROVE_AGENT";
				break;
			case "REJECT_REQ":
				actionType = ELATechnicianAuditEntry.AuditActions.REJECT;
				auditAdsAction = "AUDIT_REJECT_AGENT";
				break;
			// Any other operation string is audited as a pending request.
			default:
				actionType = ELATechnicianAuditEntry.AuditActions.PENDING_REQUEST;
				auditAdsAction = "AUDIT_PENDING_AGENT";
				break;
		}
		// The entry always uses the success message key, and commitEntry writes it right away.
		new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.AGENT, actionType, auditAdsAction, hostName, "ads.technician_audit.success.message").commitEntry();
	}

}
