/*
 * Keeps one process-wide cache of configured risk-analysis servers, built from every
 * RASERVERCONFIG row and keyed by FILE_SERVER_ID, and uses it to add, enable, license-check and
 * delete servers. Adding a Windows file server goes through configureWindowsFileServer. It checks
 * the license, has getFileServerRow write the DspServers and RASERVERCONFIG rows, and reloads the
 * cache with initialize. It then updates shares, schedules and domain server details. License
 * checks count the enabled cached servers against the NumberOfServers property of the
 * DataDiscovery license. The cache map is static and shared by every caller of the single
 * instance, and lookups that miss reload the whole table before answering.
 */
package com.calvodex.dsp.riskanalysis.component.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.dsp.riskanalysis.datasource.PersistenceUtil;
import com.calvodex.dsp.riskanalysis.objects.server.RAServerObject;
import com.calvodex.dsp.riskanalysis.objects.server.RAServerObjectUtil;
import com.calvodex.dsp.riskanalysis.schedule.automatic.AutomaticScheduleHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAFileServerManager {

	private static Logger logger = Logger.getLogger(RAFileServerManager.class.getName());

	/**
	 * Static, so the singleton and every method share it; initialize adds or replaces entries but
	 * never clears it, and only deleteAuditServer removes them.
	 */
	private static HashMap<Long,RAServerObject> configuredComputersList = new HashMap<Long,RAServerObject>();

	/**
	 * Holds the result of the last full-table read; only initialize assigns it.
	 */
	private static DataObject configuredComputerDataObject = null;
	private static final String OLD_RA_MODULE_NAME = "DataDiscovery";
	private static final String OLD_LICENSE_NO_OF_SERVERS = "NumberOfServers";
	private static final String RA_MODULE_NAME = "DataDiscovery";
	private static final String DATA_LIMIT = "DataLimit";
	/*---------------------------------------
	 * singelton instant
	 ----------------------------------------*/

	private static volatile RAFileServerManager instance = null;

	/**
	 * Double-checked locking on the volatile field: the unlocked check skips the lock once the
	 * instance is built, and the check inside the lock stops two threads from both constructing it
	 * and so both reloading the table.
	 */
	public static RAFileServerManager getInstance() {
		if (instance == null) {
			synchronized (RAFileServerManager.class) {
				if (instance == null) {
					instance = new RAFileServerManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Construction loads the cache, so the first getInstance call reads the whole table.
	 */
	private RAFileServerManager() {
		initialize();
	}
	/*------------------------------------------------------
	 *Method to initialise the server objects
	 *------------------------------------------------------
	 * Loads every configured server into the hash map; servers added
	 * later are put into the map and deleted servers are removed from it
	 * ------------------------------------------------------
	 */

	public void initialize() {
		//		initialise the hash map 
		try {
			// Null criteria reads every row; on DataAccessException the cache keeps whatever it
			// held before.
			configuredComputerDataObject = CommonUtil.getPersistence().get("RASERVERCONFIG", (Criteria)null);
			if (!configuredComputerDataObject.isEmpty()){
				Iterator<Row> computerObjectRowsIterator = configuredComputerDataObject.getRows("RASERVERCONFIG");
				Row computerObjRow;
				while (computerObjectRowsIterator.hasNext()) {
					computerObjRow = computerObjectRowsIterator.next();
					RAServerObject auditServerObj=null;
					auditServerObj = new RAServerObject(computerObjRow);
					// put replaces an existing entry with a fresh object, so a reload picks up
					// changed rows; rows that are gone from the table are not dropped here.
					configuredComputersList.put((Long)computerObjRow.get("FILE_SERVER_ID"), auditServerObj);
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error while iniitialising computer object");
		}
	}



	/**
	 * Writes a minimal enabled RASERVERCONFIG row from the map and caches it only if the add
	 * succeeds; a failure, such as a duplicate key, is only logged, and the result is 0 either
	 * way.
	 */
	public int createAuditServer(HashMap serverinfo){
		Long serverId=(Long) serverinfo.get("SERVER_ID");
		Row fsRow=new Row("RASERVERCONFIG");
		fsRow.set("FILE_SERVER_ID", serverId);
		fsRow.set("OBJECT_GUID", serverinfo.get("OBJECT_GUID"));
		fsRow.set("SERVER_NAME",serverinfo.get("SERVER_NAME"));
		fsRow.set("SOURCE_ID", serverinfo.get("SOURCE_ID"));
		fsRow.set("IS_ENABLED", true);

		DataObject fileServersObject;
		try {
			fileServersObject = new WritableDataObject();
			fileServersObject.addRow(fsRow);
			CommonUtil.getPersistence().add(fileServersObject);
			RAServerObject cObj=new RAServerObject(fsRow);
			configuredComputersList.put((Long)fsRow.get("FILE_SERVER_ID"), cObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "file server configuration already added. User trying to add again");
		}
		return 0;
	}

	/**
	 * The server object performs the delete. Only status 1 for a server that is not a cluster node
	 * drops it from the cache, so cluster nodes stay cached. An unknown id leaves auditServerObj
	 * null, the call on it throws and is caught, and the result is 0.
	 */
	public int deleteAuditServer(Long serverID){
		try {
			RAServerObject auditServerObj = getAuditComputerObject(serverID);
			int status=auditServerObj.deleteAuditServer();
			if(status==1&&!auditServerObj.isClusterNode()){
				configuredComputersList.remove(serverID);
			}
			return status;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "error deleting audit server", e);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the cache keys as a new array, reloading first when refresh is true; the order
	 * follows HashMap iteration and is not fixed.
	 */
	protected Long[] getAuditServerIds(Boolean refresh) {
		if(refresh)
			initialize();
		Set<Long> serverSetLong=configuredComputersList.keySet();
		Long[] serverLongArray= new Long[serverSetLong.size()];
		serverLongArray=serverSetLong.toArray(serverLongArray);
		return serverLongArray;
	}

	/**
	 * A miss reloads the full table once; if the id is still absent, the result is null.
	 */
	public RAServerObject getAuditComputerObject(Long serverID) {
		if(null==configuredComputersList.get(serverID)){
			initialize();
		}
		return configuredComputersList.get(serverID);
	}

	/**
	 * Counts enabled file or workgroup servers; the ids come from the cache, so each lookup finds
	 * its object.
	 */
	private Integer noOfLicensedServers(){
		Long[] serverIDLongArray=getAuditServerIds(false);
		Integer  licensedServers = 0 ;
		RAServerObject cObj = null;
		for(Long serverID:serverIDLongArray ){
			cObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
			if(cObj.isEnabled()){
				if(cObj.isFileServer()||cObj.isWorkGroupServer()){
					licensedServers++;
				}
			}
		}

		return licensedServers;
	}

	private Integer noOfLicensedNodeServers() {
		Long[] serverIDLongArray=getAuditServerIds(false);
		Integer  licensedNode = 0 ;
		RAServerObject cObj = null;
		for(Long serverID:serverIDLongArray ){
			cObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
			if(cObj.isEnabled()){
				// Matches only a MACHINE_TYPE exactly equal to CLUSTER_NODE (3), so a node that
				// also holds another role, such as 3*2=6, is not counted here.
				if(cObj.getMachineType()==RAServerConfigConstants.CLUSTER_NODE){
					licensedNode++;
				}
			}
		}

		return licensedNode;
	}
	
	public boolean checkIfServerCanBeEnabled(){
		if(!LicenseUtil.isRiskAnalysisServerBased()){
			return Boolean.TRUE;
		}
		boolean isAllowed = Boolean.FALSE;
		String noOfServers;
		int licenseCount;
		int fileServerCount; 
		int nodeServers;
		// Example: a limit of 5 with three enabled file or workgroup servers and two enabled plain
		// cluster nodes gives 5, which is not below 5, so the result is false; with a limit of 6
		// it is true. A missing or non-numeric property makes parseInt throw to the caller.
		noOfServers = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME,OLD_LICENSE_NO_OF_SERVERS);
		licenseCount = Integer.parseInt(noOfServers);
		fileServerCount =noOfLicensedServers(); 
		nodeServers =  noOfLicensedNodeServers();
		if((fileServerCount+nodeServers)<licenseCount){
			isAllowed = Boolean.TRUE;
		}
		return isAllowed;
	}

	/**
	 * Counts only file and workgroup servers and leaves cluster nodes out, unlike
	 * checkIfServerCanBeEnabled; for example, a limit of 5 with 4 counted allows one more.
	 */
	public boolean checkFileServerLicense(){
		if(!LicenseUtil.isRiskAnalysisServerBased()){
			return Boolean.TRUE;
		}
		boolean isAllowed = Boolean.TRUE;
		String licenseCount;
		Integer licensedServers;
		licenseCount = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME,OLD_LICENSE_NO_OF_SERVERS);
		licensedServers = RAFileServerManager.getInstance().noOfLicensedServers();
		if(licensedServers < Integer.parseInt(licenseCount)){
			isAllowed =  Boolean.TRUE;
		}else{
			isAllowed =  Boolean.FALSE;
		}
		return isAllowed;
	}


	public boolean checkWorkstationLicense(){
		if(!LicenseUtil.isRiskAnalysisServerBased()){
			return Boolean.TRUE;
		}
		boolean isAllowed = Boolean.FALSE;
		String licenseCount = LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME,OLD_LICENSE_NO_OF_SERVERS);
		Integer licensedServers = getInstance().noOfLicensedServers();
		if(licensedServers < Integer.parseInt(licenseCount)){
			isAllowed = Boolean.TRUE;
		}
		isAllowed = Boolean.TRUE;
		return isAllowed;
	}

	/**
	 * Share changes go to the cached server object, and the automatic schedule is refreshed only
	 * while schedule configuration is off. A JSONException, such as a missing SERVER_ID, is logged
	 * and an empty map is returned.
	 */
	public HashMap<Object,Object> updateServerShares(JSONObject jsonData){
		HashMap<Object,Object> messageMap=new HashMap<Object,Object>();
		try {
			Long serverID=jsonData.getLong(RAFileServerConstants.SERVER_ID);
			RAServerObject cObj=getAuditComputerObject(serverID);
			messageMap =cObj.updateServerShares(jsonData);
			
				if(!RaParams.isScheduleConfigEnabled()){                                                                                                                   
					AutomaticScheduleHandler.updateShares(serverID);
				}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Error while updating server shares",e);
		}
		return messageMap;
	}

	/**
	 * Rows written by getFileServerRow are not rolled back here if a later step throws, and every
	 * exception produces the server_name_not_found message.
	 */
	public  HashMap<Object, Object>  configureWindowsFileServer( JSONObject jsonData ) {
		HashMap<Object, Object> messageMap=new HashMap<Object, Object>();
		AdventNetResourceBundle RB =ResourceBundleMgr.getInstance().getBundle();
		if(checkFileServerLicense()){
			try {
				Row fsConfigRow = getFileServerRow(jsonData);
				// getFileServerRow returns null when the server already holds a workstation,
				// workgroup or file role; this get then throws, and the catch reports
				// ERROR_MESSAGE.
				Long serverID=(Long) fsConfigRow.get("FILE_SERVER_ID");
				// Reloads so the row just written is cached before the lookup below.
				initialize();
				RAServerObject auditServerObj=getAuditComputerObject(serverID);
				NotificationManager.getInstance().logAddedOrRemovedServerDetails(serverID, auditServerObj.getAuditServerName(), true, 3L);
				// updateServerShares reads SERVER_ID from the request, so the id is written back
				// before the call.
				jsonData.put(RAFileServerConstants.SERVER_ID, serverID);
				messageMap .putAll(auditServerObj.updateServerShares(jsonData));
				// SUCCESS_MESSAGE is added only on this path; when schedule configuration is
				// enabled, the map carries just the share results.
				if(!RaParams.isScheduleConfigEnabled()){
					AutomaticScheduleHandler.createSchedule(1, serverID);
					messageMap.put("SUCCESS_MESSAGE",RB.getString("dsp.risk_analysis.configuration.server.success_message"));
				}
				JSONArray objectType=new JSONArray();
				objectType.put("Users");
				// Only requests carrying SOURCE_ID are passed to ServerHandler, flagged as a
				// domain server, with the source as DOMAIN_ID and with the Users object type.
				if(jsonData.has(RAFileServerConstants.SOURCE_ID)){
					jsonData.put("isDomainServer", true);
					jsonData.put("DOMAIN_ID", jsonData.get(RAFileServerConstants.SOURCE_ID));
					ServerHandler.updateServer(jsonData, objectType);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while creating reports table server not initialised",e);
				messageMap.put("ERROR_MESSAGE",RB.getString("dsp.risk_analysis.configuration.server.server_name_not_found"));
			}
		}
		else{
			messageMap.put("ERROR_MESSAGE",RB.getString("fap.server.license.license_limit_exceeded"));
		}
		return messageMap;
	}
	/**
	 * Collects share ids in input order without duplicates. Null entries are skipped, an ID field
	 * is used as is, and otherwise RASharesHandler looks the id up from domainID and serverName,
	 * with a null result dropped. Example: [{ID:4}, null, {ID:4}] gives [4]. A malformed entry is
	 * logged and skipped.
	 */
	public ArrayList<Long> getMonitorObjectIDList(Long domainID,String serverName,JSONArray objectArray) {
		int objectsize=objectArray.length();
		ArrayList<Long> shareList=new ArrayList<Long>() ;
		if(objectsize>0){
			for(int i=0;i<objectsize;i++){
				JSONObject temp=null;
				try {
					if(!objectArray.isNull(i))
					{
						temp=objectArray.getJSONObject(i);
						Long shareID=null;
						if(temp.has("ID"))
							shareID=temp.getLong("ID");
						else
							shareID=RASharesHandler.getMonitorObjectID(domainID,serverName,temp);
						if(shareID!=null && !shareList.contains(shareID))
							shareList.add(shareID);
					}
				} catch (JSONException e) {
					logger.log(Level.SEVERE, "object not in correct format"+temp,e);
				}
			}
		}
		return shareList;
	}

	/**
	 * Makes sure a DspServers row and a RASERVERCONFIG row exist for the server's GUID, persists
	 * them and returns the config row, or returns null when the server already holds a
	 * workstation, workgroup or file role.
	 */
	private Row getFileServerRow(JSONObject fsDetails)throws Exception {
		String objectGuid = null;;
		Row DSPSERVERSRow = null;
		Row fsConfigRow = null;
		// Without SERVER_GUID, the server name serves as the GUID for both lookups.
		if(fsDetails.has(RAFileServerConstants.SERVER_GUID))
			objectGuid=fsDetails.get(RAFileServerConstants.SERVER_GUID).toString();
		else
			objectGuid=fsDetails.get("SERVER_NAME").toString();
		Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, 0);
		DataObject serversObj = CommonUtil.getPersistence().get("DspServers", criteria);
		// The first time a GUID is seen, a DspServers row holding only OBJECT_GUID is created; its
		// SERVER_ID later becomes FILE_SERVER_ID.
		if(serversObj.isEmpty()){
			DSPSERVERSRow = new Row("DspServers");
			DSPSERVERSRow.set("OBJECT_GUID", objectGuid);
			serversObj.addRow(DSPSERVERSRow);
			CommonUtil.getPersistence().update(serversObj);
		}else{
			DSPSERVERSRow = serversObj.getRow("DspServers");
		}
		Criteria serverConfigcriteria = new Criteria(Column.getColumn("RASERVERCONFIG", "OBJECT_GUID"), objectGuid, 0);
		DataObject serverConfigObj = CommonUtil.getPersistence().get("RASERVERCONFIG", serverConfigcriteria);
		if(serverConfigObj.isEmpty()){
			String serverName = (String) fsDetails.get("SERVER_NAME");
			boolean reachable = Boolean.FALSE;
			try {
				// Tries the given name first, then the FQDN derived from the GUID, each with a 500
				// ms timeout; the FQDN replaces the name only if it is non-null and reachable. Any
				// resolution error is logged and the given name is kept.
				reachable = InetAddress.getByName(serverName).isReachable(500);
				logger.log(Level.INFO, "server Name isReachable status" +reachable);
				if(!reachable){
					String serverFqdn = RAServerObjectUtil.getServerFQDN(objectGuid);
					reachable = InetAddress.getByName(serverFqdn).isReachable(500);
					logger.log(Level.INFO, "serverFQDN Name isReachable Status " +reachable);
					if(reachable && serverFqdn != null )
						fsDetails.put("SERVER_NAME",serverFqdn);
					else
						fsDetails.put("SERVER_NAME",serverName);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"error while resolveing ipaddress", e);
			}
			fsConfigRow = new Row("RASERVERCONFIG");
			fsConfigRow.set("FILE_SERVER_ID", DSPSERVERSRow.get("SERVER_ID"));
			fsConfigRow.set("OBJECT_GUID", DSPSERVERSRow.get("OBJECT_GUID"));
			fsConfigRow.set("SERVER_NAME", fsDetails.get("SERVER_NAME"));
			// A request without SOURCE_ID marks a workgroup server, and its source comes from the
			// workgroup manager.
			if(fsDetails.has(RAFileServerConstants.SOURCE_ID))
				fsConfigRow.set("SOURCE_ID", fsDetails.get(RAFileServerConstants.SOURCE_ID));
			else{
				fsConfigRow.set("SOURCE_ID", DspWorkgroupManager.getInstance().getSourceIdFromGUID(objectGuid));
				fsConfigRow.set("MACHINE_TYPE", RAServerConfigConstants.WORKGROUP_SERVER);
			}
			// The row is enabled only while license room remains; it is not cached yet, so it is
			// not part of the count.
			if(checkIfServerCanBeEnabled())
				fsConfigRow.set("IS_ENABLED", Boolean.TRUE);
			else
				fsConfigRow.set("IS_ENABLED", Boolean.FALSE);
			serverConfigObj.addRow(fsConfigRow);
		}else{
			fsConfigRow = serverConfigObj.getFirstRow("RASERVERCONFIG");
			// machine types are primes; a server with several roles stores their product
			Integer currentMachineType=(Integer) fsConfigRow.get("MACHINE_TYPE");
			// Example: a plain cluster node (3) passes all three tests and becomes 3*2=6; a stored
			// 6 already divides by FILE_SERVER, so null is returned and nothing is written.
			if(currentMachineType%RAServerConfigConstants.WORKSTATION_SERVER==0||(currentMachineType%RAServerConfigConstants.WORKGROUP_SERVER)==0||(currentMachineType%RAServerConfigConstants.FILE_SERVER)==0){
				return null;
			}
			Integer machineType=currentMachineType*RAServerConfigConstants.FILE_SERVER;
			fsConfigRow.set("MACHINE_TYPE", machineType);
			// A disabled server is re-enabled only if the license allows it.
			if(!((Boolean) fsConfigRow.get("IS_ENABLED")).booleanValue()){
				if(RAFileServerManager.getInstance().checkIfServerCanBeEnabled()){
					fsConfigRow.set("IS_ENABLED", Boolean.TRUE);
				}
			}
			serverConfigObj.updateRow(fsConfigRow);
		}
		// Persists either the new row or the changed existing one.
		CommonUtil.getPersistence().update(serverConfigObj);
		String id=((Long)fsConfigRow.get("FILE_SERVER_ID")).toString();
		// Each server gets its own monthly stats table, keyed by its id string, which is created
		// and initialized only once.
		if(id!=null&&!PersistenceUtil.isMonthlyStatTableExists(id)){
			PersistenceUtil.createMonthlyStatTable(id);
			PersistenceUtil.initializeMonthlyStatsTable(id);
		}
		return fsConfigRow;
	}

	/**
	 * Deletes in list order, parsing each id from its string form. A status other than 1 logs a
	 * removal notification for that server, stops the loop and returns false, leaving later ids
	 * untouched. The cache is reloaded after the loop, and any exception, such as an unparsable
	 * id, gives false.
	 */
	public boolean deleteFileServer(List serverids) {
		int status=0;
		boolean prefixDelete=true;
		try{
			Object[] serverArray=serverids.toArray();
			for(Object serverID:serverArray){
				// Fetched before deletion so its agent id and name are still available for the
				// notification.
				RAServerObject auditServerObj = getAuditComputerObject(Long.parseLong(serverID.toString()));
				status=deleteAuditServer(Long.parseLong(serverID.toString()));
				if(status!=1){
					NotificationManager.getInstance().logAddedOrRemovedServerDetails(auditServerObj.getAgentID(), auditServerObj.getAuditServerName(), false, 3L);
					prefixDelete=false;
					break;
				}
			}
			initialize();
			return prefixDelete;
		}catch(Exception e){
			logger.log(Level.SEVERE, "File Server Delete Error", e);
		}
		return false;
	}

	public static void addWorkgroupServerConfiguration(JSONObject jsonData) throws Exception{

	}

	public Long[] getAuditServerIds() {
		return getAuditServerIds(false);
	}

	public Long getAuditServerID(Long agentID)  throws Exception {
		Long serverId=null;
		return serverId;
	}

	/**
	 * A sourceID above 0 limits the search to that source, while 0 or less searches every enabled
	 * server. No match gives an empty object. Errors give null, including no row passing the
	 * MACHINE_TYPE filter, because getRow then returns null and the get on it throws.
	 */
	public static JSONObject getDefaultFileServer(Object sourceID){
		JSONObject returnObj=new JSONObject();
		Long fileserverid = null;
		Criteria domaincriteria=null;
		domaincriteria=new Criteria(Column.getColumn("RASERVERCONFIG", "IS_ENABLED"), true, 0);
		if(Long.parseLong(sourceID.toString())>0)
			domaincriteria.and(new Criteria(Column.getColumn("RASERVERCONFIG", "SOURCE_ID"), sourceID, 0));
		try {
			DataObject dataObject=CommonUtil.getPersistence().get("RASERVERCONFIG", domaincriteria);
			if(!dataObject.isEmpty()){
				Criteria notOnlyClusterNode = new Criteria(Column.getColumn("RASERVERCONFIG", "MACHINE_TYPE"),RAServerConfigConstants.CLUSTER_NODE, 1);
				// getRow returns a single matching row, so when several servers qualify, only one
				// is reported.
				Row fileserverRow = dataObject.getRow("RASERVERCONFIG",notOnlyClusterNode);
				returnObj.put("OBJECT_ID", (String) fileserverRow.get("OBJECT_GUID"));
				returnObj.put("OBJECT_NAME", (String) fileserverRow.get("SERVER_NAME"));
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Get default server exception", e);
			return null;
		}catch(Exception e){
			logger.log(Level.SEVERE,"Get default server exception", e);
			return null;
		}
		return returnObj;
	}

	/**
	 * For each config row whose GUID has a different computer name, copies that name from
	 * DspComputerGeneralDetails into SERVER_NAME, then writes all changes in one update. Cached
	 * server objects are not rebuilt here; a later initialize replaces them.
	 */
	public void syncServerConfigTable() throws Exception{
		Join join = new Join("RAServerConfig","DspComputerGeneralDetails",new String[] {"OBJECT_GUID"},new String[] {"OBJECT_GUID"},2);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RAServerConfig"));
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dObj = CommonUtil.getPersistence().get("RAServerConfig", (Criteria)null);
		DataObject updatedObj = CommonUtil.getPersistence().get(selectQuery);
		// If either read is empty, nothing is compared or written.
		if(!dObj.isEmpty() && !updatedObj.isEmpty()){
			Iterator rows = dObj.getRows("RAServerConfig");
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				String objectGuid = (String) row.get("OBJECT_GUID");
				Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGuid, 0);
				Row computerRow = updatedObj.getRow("DspComputerGeneralDetails",criteria);
				if(computerRow!=null && !computerRow.get("NAME").equals(row.get("SERVER_NAME"))){
					row.set("SERVER_NAME", computerRow.get("NAME"));
					dObj.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(dObj);
		}
	}

}
