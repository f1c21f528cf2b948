/*
 * Keeps an in-memory map from file server id to server objects built from the
 * DspFileAnalysisServerConfig table, and offers lookup, configuration, name sync, license counting
 * and deletion on top of it. initialize rebuilds the map from the database. Lookups reload it when
 * an id is missing, and the configure methods reload it after writing rows so the new or changed
 * server can be fetched. Configuring a server runs a license check, then getFileServerRow creates
 * or updates the DspServers and config rows and maps an agent, then report tables are created and
 * the server object is initialized. getInstance hands out one shared instance, which can be a
 * development subclass loaded by reflection.
 */
package com.calvodex.dsp.fileanalysis.component.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileanalysis.component.base.FANLicenseVerification;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisLicenseNotifier;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisWorkgroupServer;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.featureflags.FeatureFlagsManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.functions.ScheduleHandler;
import com.calvodex.fap.common.server.TemplateTableHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAnalysisServerManager {
	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	/**
	 * Cache keyed by FILE_SERVER_ID. initialize only puts entries, so it adds and replaces objects
	 * but never drops an id; deleteServer is the only method here that removes one.
	 */
	private HashMap<Long,  FileAnalysisServerObject> configuredComputersList = new HashMap<Long,FileAnalysisServerObject>();
	/**
	 * Holds the whole DspFileAnalysisServerConfig read from the most recent initialize call.
	 */
	private DataObject configuredComputerDataObject = null;
	private HashMap<Long, Long> agentIdServerIdMapping = new HashMap<Long, Long>();
	
	/* singleton instance */
	private static volatile FileAnalysisServerManager instance = null;

	/**
	 * Double-checked locking on the volatile field creates the instance once. Because the
	 * constructor calls initialize, the first call also loads the cache from the database.
	 */
	public static FileAnalysisServerManager getInstance() {
		if (FileAnalysisServerManager.instance == null) {
			synchronized (FileAnalysisServerManager.class) {
				if (FileAnalysisServerManager.instance == null) {

					// When this feature flag is on, a subclass is created by class name. Any
					// failure, including a missing class or a failed cast, is logged and falls
					// back to the plain manager.
					if (FeatureFlagsManager.getInstance().getFeatureFlag("DspFrameworkFeatureFlags",
							"MockServerConfigDevMode")) {

						try {
							final Class c = Class
									.forName("com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManagerDevImpl");
							// newInstance needs a no-argument constructor that is accessible. The
							// protected constructor below lets such a subclass extend this class.
							FileAnalysisServerManager.instance = (FileAnalysisServerManager) c.newInstance();

						} catch (final Exception e) {
							FileAnalysisServerManager.logger.info(
									"instance of com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManagerDevImpl cant be initialized"
											+ e.getMessage());

							FileAnalysisServerManager.instance = new FileAnalysisServerManager();

						}

					} else {

						FileAnalysisServerManager.instance = new FileAnalysisServerManager();

					}

				}
			}
		}
		return FileAnalysisServerManager.instance;
	}


	/**
	 * Protected so only this class, its package or subclasses can build one; the cache is filled
	 * before any caller gets the object.
	 */
	protected FileAnalysisServerManager() {
		initialize();
	}
	/**
	 * Method used to Initialize Manager or Reload All Server Objects.
	 */
	public void initialize(){
		// Every row is read with a null criteria. A DataAccessException is only logged, leaving
		// the map with whatever entries it already had.
		Row computerObjRow = null;
		Iterator<Row> computerObjectRowsIterator = null;
		FileAnalysisServerObject serverObj = null;
		try {
			configuredComputerDataObject = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", (Criteria)null);
			if (!configuredComputerDataObject.isEmpty()) {
				computerObjectRowsIterator = configuredComputerDataObject.getRows("DspFileAnalysisServerConfig");
				while (computerObjectRowsIterator.hasNext()) {
					computerObjRow = computerObjectRowsIterator.next();
					serverObj = null;
					// The type is chosen by divisibility. A MACHINE_TYPE of 7 or 14 gives a
					// FileAnalysisWorkgroupServer, while 2 or 3 gives a plain
					// FileAnalysisServerObject.
					if (((int) computerObjRow.get("MACHINE_TYPE") % 7) == 0) {
						serverObj = new FileAnalysisWorkgroupServer(computerObjRow);
					} else {
						serverObj = new FileAnalysisServerObject(computerObjRow);
					}
					// A fresh object replaces any cached one for the same id, so callers still
					// holding the old object keep its earlier state.
					configuredComputersList.put((Long) computerObjRow.get("FILE_SERVER_ID"), serverObj);
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Error while iniitialising computer object");
		}
	}


	/**
	 * Copies the computer NAME from DspComputerGeneralDetails into SERVER_NAME for each config row
	 * whose OBJECT_GUID matches, then writes back and reloads the cache.
	 */
	public void syncServerConfigTable() {
		try {
			Join join = new Join("DspFileAnalysisServerConfig", "DspComputerGeneralDetails",
					new String[]{"OBJECT_GUID"},
					new String[]{"OBJECT_GUID"}, 2);

			// The joined query gives updatedObj rows from both tables. dObj below is a separate
			// plain read of the config table, and it is the object that gets edited and saved.
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("DspFileAnalysisServerConfig"));
			selectQuery.addJoin(join);

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dObj = Objects.requireNonNull(CommonUtil.getPersistence()).get("DspFileAnalysisServerConfig", (Criteria)null);
			DataObject updatedObj = Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);

			// Nothing is written or reloaded when either read is empty.
			if (!dObj.isEmpty() && !updatedObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows("DspFileAnalysisServerConfig");
				while (rows.hasNext()) {
					Row row = rows.next();

					String objectGuid = (String) row.get("OBJECT_GUID");
					Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGuid, 0);
					Row computerRow = updatedObj.getRow("DspComputerGeneralDetails", criteria);
					// Only rows whose stored name differs are marked as updated, so unchanged rows
					// are left out of the write.
					if (computerRow != null && !computerRow.get("NAME").equals(row.get("SERVER_NAME"))) {
						row.set("SERVER_NAME", computerRow.get("NAME"));
						dObj.updateRow(row);
					}
				}

				// The save happens before the reload so that the rebuilt server objects carry the
				// new names. Any exception in the whole sync is logged as a warning.
				Objects.requireNonNull(CommonUtil.getPersistence()).update(dObj);
				FileAnalysisServerManager.getInstance().initialize();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Table sync failed - DspFileAnalysisServerConfig", e);
		}
	}


	/**
	 * Returns null for a null id. An id with no cached or stored server gives an empty map.
	 * Otherwise the map holds six fields read from the server object.
	 */
	public static HashMap<String, Object> getServerInfo (Long serverID) {
		HashMap<String, Object> serverMap = null;
		try {
			if(serverID != null) {
				FileAnalysisServerObject auditServerObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
				serverMap = new HashMap<String, Object>();
				if(auditServerObj != null){
					serverMap.put("isDomainServer", auditServerObj.isDomainServer());
					serverMap.put("SERVER_NAME", auditServerObj.getServerName());
					serverMap.put("DOMAIN_ID", auditServerObj.getSourceID());
					serverMap.put("IS_ENABLED", auditServerObj.isEnabled());
					serverMap.put("DNS_NAME", auditServerObj.getserverDNSName());
					serverMap.put("AGENT_UID", auditServerObj.getAgentUID());
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in Gettind File Server Info", ex);
		}
		return serverMap;
	}
	/**
	 * Returns the status from the server object's own delete, with 1 treated as success. Returns 0
	 * when the id is unknown or an exception is thrown.
	 */
	public int deleteServer(Long serverID) {
		try {
			FileAnalysisServerObject serverObj = getFileAnalysisComputerObject(serverID);
			if(serverObj != null){
				int status = serverObj.deleteServer(); 
				if(status == 1){
					logger.info("server deleted successfully"+ serverID);
					// Cluster nodes stay in the cache even after a successful delete. Other
					// servers are removed from it.
					if(!serverObj.isClusterNode()){
						configuredComputersList.remove(serverID);
					}
					ScheduleHandler.getInstance().deleteEmptyServerSchedule(serverID);
				}
				//delete the empty schedule of this server regardless of the delete status
				ScheduleHandler.getInstance().deleteEmptyServerSchedule(serverID);
				return status;
			} else {
				logger.log(Level.INFO,"server object is null for server id " + serverID);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"error deleting audit server",e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Expects Boolean.TRUE as param to refresh know server list from database.
	 * @param refresh
	 * @return
	 */
	protected Long[] getServerIds(Boolean refresh){
		// The parameter is unboxed, so passing null throws a NullPointerException.
		if(refresh){
			initialize();
		}
		Set<Long> serverSetLong = configuredComputersList.keySet();
		// Copies the keys into an array, so callers can iterate while the map is reloaded or
		// changed.
		Long[] serverLongArray = serverSetLong.toArray(new Long[serverSetLong.size()]);
		return serverLongArray;
	}
	
	/**
	 * Returns the server object for the given server id, reloading from the database if it is not cached.
	 * @param serverID
	 * @return
	 */
	public FileAnalysisServerObject getFileAnalysisComputerObject(Long serverID) {
		// A cache miss reloads the whole table. An id that is absent from the database reloads on
		// every call and still returns null.
		if(configuredComputersList.get(serverID)==null){
			initialize();
		}
		return configuredComputersList.get(serverID);
	}
	
	/**
	 * Synchronizes the details of all configured servers.
	 */
	public void syncAllServers(){
		// Uses the cached ids without a reload. An exception from one server is printed and the
		// loop moves on to the next.
		Long[] serverIds = getServerIds();
		FileAnalysisServerObject cObj = null;
		for(Long serverId : serverIds){
			cObj = configuredComputersList.get(serverId);
			try {
				cObj.syncDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns number of licensed servers.
	 * @return
	 */
	public Integer noOfLicensedServers(){
		// Counts servers that are enabled and are either file servers or workgroup servers. The
		// ids come from the cache, so each lookup below hits it without a reload.
		Long[] serverIDLongArray = getServerIds(Boolean.FALSE);
		FileAnalysisServerObject cObj = null;
		Integer licensedServers = 0;
		for(Long serverID : serverIDLongArray){
			cObj = getFileAnalysisComputerObject(serverID);
			if(cObj.isEnabled() && (cObj.isFileServer()||cObj.isWorkGroupServer())){
				licensedServers++;
			}
		}
		return licensedServers;
	}
	/**
	 * Returns the server id for the given agent id; the agent id is used as the server id.
	 * @param agentId
	 * @return
	 * @throws Exception 
	 */
	public Long getServerIdFromAgentId(Long agentId) throws Exception{
		// Agent id and server id are the same value, so getFileAnalysisServerObjectFromAgentId
		// equals getFileAnalysisComputerObject(agentId).
		return agentId;
		}

	/**
	 * gets CO object from agent id.
	 * @param agentId
	 * @return
	 * @throws Exception
	 */
	public FileAnalysisServerObject getFileAnalysisServerObjectFromAgentId(Long agentId) throws Exception  {
		Long serverId = null;
		serverId = getServerIdFromAgentId(agentId);
		FileAnalysisServerObject co = null;
		co = getFileAnalysisComputerObject(serverId);
		return  co;
	}
	
	/**
	 * Delegates to the server object and then re-syncs its details. On an exception it returns the
	 * map it already held: empty if the update failed, or the update's result if only the sync
	 * failed.
	 */
	public HashMap<Object, Object> updateServerDrives(JSONObject jsonData) {
		HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
		try {
			Long serverID = jsonData.getLong("SERVER_ID");
			FileAnalysisServerObject cObj = getFileAnalysisComputerObject(serverID);
			messageMap = cObj.updateServerDrives(jsonData);
			cObj.syncDetails();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updating server shares",e);
		}
		return messageMap;
	}

	/**
	 * Checks the license for TotalSize and always returns the verification under
	 * licenseVerification. A null from getFileServerRow means the machine already had a type that
	 * blocks adding this one, which is reported as already configured.
	 */
	public HashMap<Object, Object> configureWorkgroupServer(JSONObject jsonData) {
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();

		HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
		try {
			Long totalSize = jsonData.getLong("TotalSize");
			FANLicenseVerification licenseVerification = FileAnalysisLicenseNotifier.getInstance().checkFileServerLicense(totalSize);
			messageMap.put("licenseVerification",licenseVerification.getMap());
			if((Boolean)licenseVerification.actionSpecificResult){
				Row fsConfigRow = getFileServerRow(jsonData);
				if(fsConfigRow!=null){
					List<Map<String, Object>> tablePrefixList = getTablePrefixList(2);
					TemplateTableHandler.createReportsTable((Long)fsConfigRow.get("FILE_SERVER_ID"), tablePrefixList );
					Long serverID = (Long) fsConfigRow.get("FILE_SERVER_ID");
					// SERVER_ID is placed in the request before initializeServer, so the server
					// object receives the id that was just assigned.
					jsonData.put("SERVER_ID", serverID);
					// Reloading replaces any cached object for this id. Without it, a server whose
					// row was only updated (its type doubled) would keep its old machine type in
					// memory.
					initialize();
					FileAnalysisServerObject cObj =  getFileAnalysisComputerObject(serverID);
					messageMap.putAll(cObj.initializeServer(jsonData));
				}else{
					messageMap.put("ERROR_MESSAGE", RB.getString("fap.common.workgroup.error.already_configured"));
				}
			}else{
				messageMap.put("LICENSE_EXCEEDED", RB.getString("dsp.server.drives.license_limit_exceeded"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while creating reports table server not initialised",e);
			// Any exception's message is returned under ERROR_MESSAGE.
			messageMap.put("ERROR_MESSAGE", e.getMessage());
		}
		return messageMap;
	}

	/**
	 * Follows the same license, row, report table and reload steps as the workgroup path. It then
	 * passes the stored name, the id and isDomainServer=true to initializeServer and updates the
	 * server through ServerHandler for the Users object type.
	 */
	public HashMap<Object, Object> configureWindowsFileServer(JSONObject jsonData) {
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();

		HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
		try {
			Long totalSize = jsonData.getLong("TotalSize");
			FANLicenseVerification licenseVerification = FileAnalysisLicenseNotifier.getInstance().checkFileServerLicense(totalSize);
			messageMap.put("licenseVerification",licenseVerification.getMap());
			if((Boolean)licenseVerification.actionSpecificResult){
				Row fsConfigRow = getFileServerRow(jsonData);
				List<Map<String, Object>> tablePrefixList = getTablePrefixList(2);
				TemplateTableHandler.createReportsTable((Long)fsConfigRow.get("FILE_SERVER_ID"), tablePrefixList );
				Long serverID = (Long) fsConfigRow.get("FILE_SERVER_ID");
				initialize();
				 FileAnalysisServerObject cObj = getFileAnalysisComputerObject(serverID);
				// The stored SERVER_NAME may be the reachable FQDN that getFileServerRow
				// substituted for the name in the request.
				String servername = (String) fsConfigRow.get("SERVER_NAME");
				jsonData.put("SERVER_NAME", servername);
				jsonData.put("SERVER_ID", serverID);
				jsonData.put("isDomainServer", Boolean.TRUE);
				messageMap.putAll(cObj.initializeServer(jsonData));
				JSONArray objectType = new JSONArray();
				objectType.put("Users");
				ServerHandler.updateServer(jsonData, objectType);
			}else{
				messageMap.put("LICENSE_EXCEEDED", RB.getString("dsp.server.drives.license_limit_exceeded"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while creating reports table server not initialised",e);
			// Here errors are returned under REPORT_TABLE rather than ERROR_MESSAGE.
			messageMap.put("REPORT_TABLE", e.getMessage());
		}
		return messageMap;
	}

	/**
	 * Returns one map of five columns for each DSPTablePrefixes row that is server-based and
	 * belongs to the given module. It returns an empty list when none match.
	 */
	public List<Map<String, Object>> getTablePrefixList(int moduleId) throws DataAccessException {
		List<Map<String, Object>> returnMapList = new ArrayList<Map<String,Object>>();
		Criteria criteria = new Criteria(Column.getColumn("DSPTablePrefixes", "IS_SERVER_BASED_TABLE"), true, 0);
		Criteria moduleIdCriteria = new Criteria(Column.getColumn("DSPTablePrefixes", "MODULE_ID"), moduleId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DSPTablePrefixes", criteria.and(moduleIdCriteria));
		if(!dObj.isEmpty()){
			Iterator<Row> iter = dObj.getRows("DSPTablePrefixes");
			while(iter.hasNext()){
				Map<String, Object> map = new HashMap<String, Object>();
				Row row = iter.next();
				map.put("PREFIX_ID", row.get("PREFIX_ID"));
				map.put("TEMPLATE_TABLE_NAME", row.get("TEMPLATE_TABLE_NAME"));
				map.put("STORAGE_TYPE", row.get("STORAGE_TYPE"));
				map.put("TABLE_PREFIX", row.get("TABLE_PREFIX"));
				map.put("ON_SERVER_DELETE", row.get("ON_SERVER_DELETE"));
				returnMapList.add(map);
			}
		}
		return returnMapList;
	}

	/**
	 * Resolves the identifier, makes sure a DspServers row exists, then creates or upgrades the
	 * config row and saves it together with an agent mapping. Returns null when the existing type
	 * cannot be upgraded.
	 */
	private Row getFileServerRow(JSONObject fsDetails) throws Exception {
		String objectGuid = null;
		Row DSPSERVERSRow = null;

		Row fsConfigRow = null;
		// Without SERVER_GUID, the SERVER_NAME value is used as the GUID for every lookup below.
		if (fsDetails.has("SERVER_GUID")) {
			objectGuid = fsDetails.get("SERVER_GUID").toString();
		} else {
			objectGuid = fsDetails.get("SERVER_NAME").toString();
		}
		Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, 0);
		DataObject serversObj = CommonUtil.getPersistence().get("DspServers", criteria);
		if(serversObj.isEmpty()){
			//row doesnt exist
			DSPSERVERSRow = new Row("DspServers");
			DSPSERVERSRow.set("OBJECT_GUID", objectGuid);
			serversObj.addRow(DSPSERVERSRow);
			// The DspServers row is saved right away because its SERVER_ID becomes the
			// FILE_SERVER_ID of the new config row.
			CommonUtil.getPersistence().update(serversObj);
		}else{
			DSPSERVERSRow = serversObj.getRow("DspServers");
		}
		Criteria serverConfigcriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "OBJECT_GUID"), objectGuid, 0);
		DataObject serverConfigObj = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", serverConfigcriteria);
		// For a new config row the name is first checked for reachability. If that fails, the FQDN
		// found for the GUID is tried. SERVER_NAME in the request is replaced only when that FQDN
		// is reachable, and a failed lookup is just logged.
		if(serverConfigObj.isEmpty()){
			boolean reachable;
			String serverName = (String) fsDetails.get("SERVER_NAME");
			String reachableCheckName = serverName;
			reachable = Boolean.FALSE;
			try {
				reachable = isReachable(serverName);
				logger.log(Level.INFO,"server Name isReachable status" + reachable);

				//............. fetch FQDN and set serverName to FQDN for the server full name to be stored in database
				if(!reachable){
					String serverFqdn = FileAnalysisServerObjectUtil.getServerFQDN(objectGuid);
					reachableCheckName = serverFqdn;
					if(serverFqdn!=null){
						reachable = isReachable(serverFqdn);
					}
					logger.log(Level.INFO,"serverFQDN Name isReachable Status " + reachable);
					//................................... dump serverFQDN to serverName only if it is reachable
					if(reachable && serverFqdn!=null){
						fsDetails.put("SERVER_NAME", serverFqdn);
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "error while resolveing "+reachableCheckName);
			}
			//row doesnt exist
			fsConfigRow = new Row("DspFileAnalysisServerConfig");
			fsConfigRow.set("FILE_SERVER_ID", DSPSERVERSRow.get("SERVER_ID"));
			fsConfigRow.set("OBJECT_GUID", DSPSERVERSRow.get("OBJECT_GUID"));
			fsConfigRow.set("SERVER_NAME", fsDetails.get("SERVER_NAME"));
			// SOURCE_ID comes from DOMAIN_ID when given. Otherwise it comes from the workgroup
			// configuration for the GUID, and the method throws when that configuration does not
			// exist.
			if(fsDetails.has("DOMAIN_ID")){
				fsConfigRow.set("SOURCE_ID", fsDetails.get("DOMAIN_ID"));
			}else{
				criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "OBJECT_GUID"), objectGuid, 0);
				DataObject dObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration", criteria);
				if(dObj.isEmpty()){
					throw new Exception("Source not found. Please check the configuration");
				}
				Row row = dObj.getFirstRow("DspWorkgroupConfiguration");
				fsConfigRow.set("SOURCE_ID", row.get("SOURCE_ID"));
				fsConfigRow.set("MACHINE_TYPE", 7);
			}
			// This block sets MACHINE_TYPE again, to 2 with a DOMAIN_ID and 7 without, so its
			// value replaces the one set in the workgroup branch above.
			if(fsDetails.has("DOMAIN_ID")){
				fsConfigRow.set("MACHINE_TYPE", 2);
			}else{
				fsConfigRow.set("MACHINE_TYPE", 7);
			}

			fsConfigRow.set("IS_ENABLED", true);
			fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
			serverConfigObj.addRow(fsConfigRow);
		}else{
			//row exist
			fsConfigRow = serverConfigObj.getFirstRow("DspFileAnalysisServerConfig");
			// For an existing row, a type divisible by 7 or 2 returns null without saving. Any
			// other type is doubled, so a stored 3 becomes 6, while a stored 2, 4, 7 or 14 is
			// refused.
			Integer currentMachineType = (Integer)fsConfigRow.get("MACHINE_TYPE");
			if(currentMachineType % 7 == 0 || currentMachineType % 2 == 0){
				return null;//error
			}else{
				//add windows file server
				Integer machineType = 2 * currentMachineType;//to add windows type
				fsConfigRow.set("MACHINE_TYPE", machineType);
				fsConfigRow.set("IS_ENABLED", true);
				fsConfigRow.set("STATUS", ConfigurationStatus.ENABLED.getValue());
				serverConfigObj.updateRow(fsConfigRow);
			}
		}

		// The agent is configured for the GUID, and its mapping row is added to serverConfigObj so
		// that one update writes the config row and the mapping together.
		Long agentID = configureAndGetAgentId((String)fsConfigRow.get("OBJECT_GUID"));
		DataObject dObj = new WritableDataObject();
		Row agentRow  = new Row("DspFileAnalysisServerAgentMapping");
		agentRow.set("AGENT_ID", agentID);
		agentRow.set("SERVER_ID", fsConfigRow.get("FILE_SERVER_ID"));
		serverConfigObj.addRow(agentRow);
		logger.info("File Analysis : Agent mapped to server successfully");
		CommonUtil.getPersistence().update(serverConfigObj);
		return fsConfigRow;
	}
	protected boolean isReachable(String serverName) {
		try {
			// Waits at most 500 ms. A name that cannot be resolved throws UnknownHostException, an
			// IOException, so it returns false.
			return InetAddress.getByName(serverName).isReachable(500);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Kept as a separate protected method so subclasses can replace agent configuration.
	 */
	protected Long configureAndGetAgentId(String objectGuid) throws Exception {
		Long agentID = AgentManager.getInstance().configureAgent(objectGuid,Long.valueOf(2),Boolean.TRUE);
		return agentID;
	}

	/**
	 * Deletes each id parsed from its toString form, but the returned status reflects only the
	 * last id. An empty list returns false, and the cache is reloaded after all deletes.
	 */
	public boolean deleteFileServer(List serverids) {
		boolean status = Boolean.FALSE;
		boolean prefixDelete = true;
		Object[] serverArray = serverids.toArray();
		for (Object serverID : serverArray) {
			try {
				getFileAnalysisComputerObject(Long.parseLong(serverID.toString()));
				status = deleteServer(Long.parseLong(serverID.toString())) != 0;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "File Server Delete Error for serverid " + serverID, e);
				status = Boolean.FALSE;
			}
		}
		initialize();
		return status;
	}

	/**
	 * Returns the cached ids without touching the database.
	 */
	public Long[] getServerIds() {
		return getServerIds(Boolean.FALSE);
	}

	/**
	 * Compares against SERVER_NAME as stored, which may be an FQDN rather than the short name.
	 * Database errors are printed and give false.
	 */
	public boolean isConfiguredServer(String serverName) {
		boolean status =  false;
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "SERVER_NAME"), serverName, 0);
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", criteria);
			if(!dObj.isEmpty()){
				status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Returns FILE_SERVER_ID of the first row with this stored name, or null when none matches or
	 * the read fails.
	 */
	public Long getServerIdForServerName(String serverName) {
		Long serverID = null;
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "SERVER_NAME"), serverName, 0);
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisServerConfig", criteria);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("DspFileAnalysisServerConfig");
				serverID = (Long) row.get("FILE_SERVER_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverID;
	}
	/**
	 * Static and uses DataAccess directly, so it does not touch the cache. It returns true when
	 * any config row has this GUID and passes DataAccessException to the caller.
	 */
	public static boolean isConfiguredGUID(String objectGUID) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "OBJECT_GUID"), objectGUID, 0);
		DataObject dataObject = DataAccess.get("DspFileAnalysisServerConfig",criteria);
		if(!(dataObject.isEmpty())){
			return Boolean.TRUE;
		}else{
			return Boolean.FALSE;
		}
	}

}
