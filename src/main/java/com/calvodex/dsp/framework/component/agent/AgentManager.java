package com.calvodex.dsp.framework.component.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.agent.installer.AgentAction;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallManager;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallerRequest;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Process-wide singleton that caches one AgentObject per agent ID. The cache is filled from the
 * database when the instance is first built.
 */
public class AgentManager {
	/**
	 * volatile is needed for the double-checked locking below, so other threads never see a partly
	 * built instance.
	 */
	private volatile static AgentManager instance = null;
	private static Logger logger = Logger.getLogger(AgentManager.class.getName());
	private HashMap<Long, AgentObject> agentObjectList = new HashMap<Long, AgentObject>();

	/**
	 * AgentManger instance
	 *
	 * @return It will return AgentManger instance
	 */
	public static AgentManager getInstance() throws Exception {
		// If the constructor throws, instance stays null and the next call tries the load again.
		if (instance == null) {
			synchronized (AgentManager.class) {
				if (instance == null) {
					instance = new AgentManager();
				}
			}
		}
		return instance;
	}

	private AgentManager() throws Exception {
		loadAgentObject();
	}

	/**
	 * One failing agent ID aborts the whole load, so no instance is created.
	 */
	private void loadAgentObject() throws Exception {
		ArrayList<Long> agentIds = AgentManagerUtil.getAllAgentIds();
		for (int index = 0; index < agentIds.size(); index++) {
			Long agentID = agentIds.get(index);
			AgentObject agentObject = intializeAgentObject(agentID);
			agentObjectList.put(agentID, agentObject);
		}
	}

	/**
	 * To configure agent for the server
	 *
	 * @param objectGUID of server
	 * @param moduleID   of the server
	 * @return agentId if it successfully configured otherwise exception
	 * @throws Exception if failed to configure agent
	 */
	public Long configureAgent(String objectGUID, Long moduleID, Boolean runInstallOnBG) throws Exception {
		// Installation is allowed by default.
		return configureAgent(objectGUID, moduleID, runInstallOnBG, true);
	}
	/**
	 * To configure agent for the server
	 *
	 * @param objectGUID of server
	 * @param moduleID   of the server
	 * @return agentId if it successfully configured otherwise exception
	 * @throws Exception if failed to configure agent
	 */
	public Long configureAgent(String objectGUID, Long moduleID, Boolean runInstallOnBG, Boolean canInstall) throws Exception {
		Long agentID = null;
		if (objectGUID != null && AgentManagerUtil.checkGUIDExist(objectGUID)) {
			if (moduleID == null) {
				throw new Exception("Invalid Module ID for agent configuration ->" + moduleID);
			}
			if (AgentManagerUtil.isConfiguredAgent(objectGUID)) {
				HashMap<String, Object> agentDetails = AgentManagerUtil.getConfiguredAgentDetails(objectGUID);
				agentID = (Long) agentDetails.get("AGENT_MSI_ID");
				if (AgentManagerUtil.isConfiguredAgentModule(agentID, moduleID)) {
					logger.log(Level.INFO, "Agent already configured for this module ID {0}", new Object[] { moduleID });
				}
				else {
					// mark the existing agent entry as not deletable
					Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
					DataObject agentDObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
					if (agentDObj.isEmpty()) {
						throw new Exception("Failed to add agent. agent entry is missing -" + agentID);
					}
					Row agentRow = agentDObj.getRow("DspAgentMSIDetails");
					// CAN_DELETE true means deleteAgent marked the agent for removal, so reusing
					// it turns auto-install back on. A null value here fails on unboxing.
					if ((Boolean) agentDetails.get("CAN_DELETE")) {
						agentRow.set("IS_AUTOINSTALL_ENABLED", Boolean.TRUE);
					}
					// An agent serving a module must not be deleted. deleteAgent sets this back to
					// true once no module remains.
					agentRow.set("CAN_DELETE", Boolean.FALSE);
					agentDObj.updateRow(agentRow);
					// add module agent add entry in DspAgentModuleMapping
					Row row = new Row("DspAgentModuleMapping");
					row.set("AGENT_MSI_ID", agentID);
					row.set("MODULE_ID", moduleID);
					// Times are stored in epoch seconds.
					row.set("ADDED_TIME", System.currentTimeMillis() / 1000);
					row.set("IS_DISABLED", Boolean.FALSE);
					agentDObj.addRow(row);
					CommonUtil.getPersistence().update(agentDObj);
					getAgentObject(agentID).updateModuleCache();
					logger.log(Level.INFO, "Agent successfully configured for this module ID {0}", new Object[] { moduleID });
				}
			}
			else {
				// create agent configuration
				HashMap<String, Object> agentMachineDetails = AgentManagerUtil.getAgentMachineDetails(objectGUID);
				Row serveRow = getDspServerRow(objectGUID);
				Row row = new Row("DspAgentMSIDetails");
				// The agent ID is the server's SERVER_ID, so both IDs are the same value.
				row.set("AGENT_MSI_ID", serveRow.get("SERVER_ID"));
				row.set("AGENT_NAME", agentMachineDetails.get("NAME"));
				row.set("SOURCE_ID", agentMachineDetails.get("SOURCE_ID"));
				row.set("OBJECT_GUID", objectGUID);
				// The creation time in seconds doubles as the agent UID that validateAgentUID
				// checks.
				row.set("AGENT_UID", System.currentTimeMillis() / 1000);
				row.set("IS_INSTALLED", Boolean.FALSE);
				row.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_INSTALLING.toValue());
				row.set("DRIVER_STATUS", AgentAndDriverStatus.AGENT_INSTALLING.toValue());
				row.set("INSTALLED_VERSION", com.calvodex.dsp.framework.utils.CommonUtil.getAgentBuildNumber());
				Row mappingRow = new Row("DspAgentModuleMapping");
				mappingRow.set("AGENT_MSI_ID", row.get("AGENT_MSI_ID"));
				mappingRow.set("MODULE_ID", moduleID);
				mappingRow.set("ADDED_TIME", System.currentTimeMillis() / 1000);
				mappingRow.set("IS_DISABLED", Boolean.FALSE);
				DataObject dObj = new WritableDataObject();
				dObj.addRow(row);
				dObj.addRow(mappingRow);
				// The agent row and its module mapping are added in a single call.
				CommonUtil.getPersistence().add(dObj);
				agentID = (Long) row.get("AGENT_MSI_ID");
				logger.log(Level.INFO, "Agent Added successfully and configured for this module ID {0}", new Object[] { moduleID });
			}
			// Rebuild from the database on both paths so the cache matches the rows just written.
			AgentObject aObj = intializeAgentObject(agentID);
			NotificationManager.getInstance().logAddedOrRemovedServerDetails(agentID, aObj.getAgentName(), Boolean.TRUE, moduleID);
			agentObjectList.put(agentID, aObj);
			// Both flags are unboxed, so null throws. runInstallOnBG chooses execute over run.
			if (canInstall) {
				AgentInstallerRequest request = AgentInstallerRequest.builder(agentID).action(AgentAction.CHECK_AND_INSTALL).build();
				if (runInstallOnBG) {
					AgentInstallManager.getInstance().execute(request);
				}
				else {
					AgentInstallManager.getInstance().run(request);
				}
			}else{
				logger.log(Level.INFO, "Agent will not install for this server -" + agentID);
			}
			return agentID;
		}else{
			throw new Exception("Objcet GUID is Not found in DSPCOMPUTERGENERALDETAILS ->" + objectGUID);
		}
	}

	/**
	 * Returns the first DspServers row for the GUID. If there is none, inserts a row holding only
	 * OBJECT_GUID.
	 */
	private Row getDspServerRow(String objectGUID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("DspServers", criteria);
		if (!dObj.isEmpty()) {
			Row row = dObj.getRow("DspServers");
			return row;
		}
		Row row = new Row("DspServers");
		row.set("OBJECT_GUID", objectGUID);
		dObj = new WritableDataObject();
		dObj.addRow(row);
		CommonUtil.getPersistence().update(dObj);
		return row;
	}

	/**
	 * To initialize the AgentObject
	 *
	 * @param agentID - ID of the agent
	 * @return the AgentObject for the given agent ID
	 * @throws Exception if agentID is invalid or not configured
	 */
	public AgentObject intializeAgentObject(Long agentID) throws Exception {
		JSONObject agentDetail = AgentManagerUtil.getAgentMsiDetails(agentID);
		AgentObject aObj = new AgentObject(agentDetail);
		return aObj;
	}

	/**
	 * To reInit the AgentObject
	 *
	 * @param agentId - ID of the agent
	 * @return the AgentObject for the given agent ID
	 * @throws Exception if agentID is invalid or not configured
	 */
	public AgentObject reInitAndAgentObject(Long agentId) throws Exception {
		// Replaces any cached entry with a fresh read from the database.
		agentObjectList.put(agentId, intializeAgentObject(agentId));
		return getAgentObject(agentId);
	}

	/**
	 * To get the AgentObject
	 *
	 * @param agentID - ID of the agent
	 * @return the AgentObject for the given agent ID
	 * @throws Exception if agentID is invalid or not configured
	 */
	public AgentObject getAgentObject(Long agentID) throws Exception {
		// Checks the cache first, then the database. Throws if the ID is in neither.
		if (agentObjectList.containsKey(agentID)) {
			return agentObjectList.get(agentID);
		}else if (hasAgentID(agentID)) {
			AgentObject obj = intializeAgentObject(agentID);
			agentObjectList.put(agentID, obj);
			return agentObjectList.get(agentID);
		}else {
			throw new Exception("Agent object not found for the agent ID-" + agentID);
		}
	}

	/**
	 * To delete the module from agent
	 *
	 * @param agentID  agentID
	 * @param moduleID moduleID
	 */
	public void deleteModule(Long agentID, Long moduleID) throws Exception {
		deleteModule(agentID, moduleID, Boolean.FALSE);
	}

	/**
	 * To delete the module from agent
	 *
	 * @param agentID  agentID
	 * @param moduleID moduleID
	 */
	public void deleteModule(Long agentID, Long moduleID, Boolean runUnInstallOnBG) throws Exception {
		// The module mapping is removed first, so deleteAgent sees the reduced module list.
		AgentManagerUtil.removeModule(agentID, moduleID);
		deleteAgent(agentID, runUnInstallOnBG);
	}

	/**
	 * To delete the agent
	 *
	 * @param agentID ID of the agent
	 */
	public void deleteAgent(Long agentID, Boolean runUnInstallOnBG) throws Exception {
		// Does nothing while any module still uses the agent. Otherwise it marks the agent
		// deletable, refreshes the cached details and sends UNINSTALL. The AgentObject stays in
		// the cache.
		AgentObject agentObj = getAgentObject(agentID);
		// Reloads modules because removeModule changed them in the database.
		agentObj.updateModuleCache();
		if (!agentObj.hasModule()) {
			Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
			DataObject agentDObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
			if (!agentDObj.isEmpty()) {
				Row agentRow = agentDObj.getRow("DspAgentMSIDetails");
				agentRow.set("CAN_DELETE", Boolean.TRUE);
				agentDObj.updateRow(agentRow);
			}
			CommonUtil.getPersistence().update(agentDObj);
			JSONObject agentDetail = AgentManagerUtil.getAgentMsiDetails(agentID);
			agentObj.updateAgentDetailsCache(agentDetail);
			AgentInstallerRequest request = AgentInstallerRequest.builder(agentID).action(AgentAction.UNINSTALL).build();
			if (runUnInstallOnBG) {
				AgentInstallManager.getInstance().execute(request);
			}
			else {
				AgentInstallManager.getInstance().run(request);
			}
			logger.log(Level.INFO, "The given agent is removed and uninstalled | Agent Name - " + agentObj.getAgentName());
		}
	}

	/**
	 * To get the AgentObject
	 *
	 * @param objectGUID ObjectGUID of the server
	 * @return the matching AgentObject, or null if none
	 */
	public AgentObject getAgentObject(String objectGUID) {
		// Case-insensitive linear scan of cached agents only; the database is not queried. A null
		// GUID matches nothing and returns null.
		AgentObject resultObject = null;
		Iterator itr = agentObjectList.keySet().iterator();
		while (itr.hasNext()) {
			Long key = (Long) itr.next();
			AgentObject agentObject = agentObjectList.get(key);
			if (agentObject.getObjectGUID().equalsIgnoreCase(objectGUID)) {
				resultObject = agentObject;
				break;
			}
		}
		return resultObject;
	}

	/**
	 * To get the ObjectGUID for the server which is present in the DspComputerGeneralDetails table
	 *
	 * @param serverName
	 * @param domainName
	 * @return objectGUID if exist in DspComputerGeneralDetails table
	 * @throws Exception
	 */
	public String getObjectGUID(String serverName, String domainName) throws Exception {
		// Matches on NAME only and takes the row getRow returns. Returns null when nothing
		// matches.
		String objectGUID = null;
		Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), serverName, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
		if (!dObj.isEmpty()) {
			Row row = dObj.getRow("DspComputerGeneralDetails");
			objectGUID = (String) row.get("OBJECT_GUID");
		}
		return objectGUID;
	}

	/**
	 * To get the ObjectGUID for the server which is present in the DspAgentMSIDetails table
	 *
	 * @param serverName
	 * @param domainName
	 * @return objectGUID if exist in DspAgentMSIDetails table
	 * @throws Exception
	 */
	public String getConfiguredObjectGUID(String serverName, String domainName) throws Exception {
		// Matches AGENT_NAME only. Returns null when nothing matches.
		String objectGUID = null;
		Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_NAME"), serverName, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
		if (!dObj.isEmpty()) {
			Row row = dObj.getRow("DspAgentMSIDetails");
			objectGUID = (String) row.get("OBJECT_GUID");
		}
		return objectGUID;
	}

	/**
	 * To get all agentID
	 *
	 * @return List of all agentID
	 * @throws Exception - if there is an exception
	 */
	public ArrayList<Long> getAllAgentIDs() throws Exception {
		// Returns a new list of cached IDs; changing it does not affect the cache.
		ArrayList<Long> agentIds = new ArrayList();
		for (Long agentId : agentObjectList.keySet()) {
			agentIds.add(agentId);
		}
		return agentIds;
	}

	/**
	 * Update the DspAgentMSIDetail table
	 *
	 * @throws Exception - if there is an exception
	 */
	public void updateAgentMsiTable() throws Exception {
		// Copies the current computer NAME into AGENT_NAME wherever they differ. Nothing happens
		// if either table side is empty.
		Join join = new Join("DspAgentMSIDetails", "DspComputerGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", (Criteria) null);
		DataObject updatedObj = CommonUtil.getPersistence().get(selectQuery);
		if (!dObj.isEmpty() && !updatedObj.isEmpty()) {
			ArrayList<Long> agentIds = new ArrayList();
			Iterator rows = dObj.getRows("DspAgentMSIDetails");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String objectGuid = (String) row.get("OBJECT_GUID");
				Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
				// Agents with no matching computer row are left unchanged.
				Row computerRow = updatedObj.getRow("DspComputerGeneralDetails", criteria);
				if (computerRow != null && !computerRow.get("NAME").equals(row.get("AGENT_NAME"))) {
					Long agentID = (Long) row.get("AGENT_MSI_ID");
					agentIds.add(agentID);
					row.set("AGENT_NAME", computerRow.get("NAME"));
					dObj.updateRow(row);
				}
			}
			// Persist before rebuilding, because reInitAndAgentObject reads the database.
			CommonUtil.getPersistence().update(dObj);
			for (Long id : agentIds) {
				getInstance().reInitAndAgentObject(id);
			}
		}
	}

	/**
	 * To get the agentID of the agent
	 *
	 * @param agentName
	 * @return Agent ID of the agent
	 * @throws Exception - if there is an exception
	 */
	public static Long getAgentID(String agentName) throws Exception {
		// Queries the database directly; returns the first matching row's ID, or null.
		Long agentId = null;
		Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_NAME"), agentName, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
		if (!dObj.isEmpty()) {
			Row row = dObj.getFirstRow("DspAgentMSIDetails");
			agentId = (Long) row.get("AGENT_MSI_ID");
		}
		return agentId;
	}

	/**
	 * To check whether agent ID is configured or not
	 *
	 * @param agentID
	 * @return true if exist else false
	 * @throws Exception - if there is an exception
	 */
	public Boolean hasAgentID(Long agentID) throws Exception {
		// Checks the database only, not the cache.
		boolean status = false;
		Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
		if (!dObj.isEmpty()) {
			status = true;
		}
		return status;
	}

	/**
	 * Insert the agent details into db to perform agent operation
	 *
	 * @param guid
	 * @throws Exception - if there is an exception
	 */
	public void setAgentMsiDetails(String guid) throws Exception {
		// Same agent row as configureAgent creates, but with no module mapping and no install
		// request.
		Long agentID = null;
		HashMap<String, Object> agentMachineDetails = AgentManagerUtil.getAgentMachineDetails(guid);
		Row serveRow = getDspServerRow(guid);
		Row row = new Row("DspAgentMSIDetails");
		row.set("AGENT_MSI_ID", serveRow.get("SERVER_ID"));
		row.set("AGENT_NAME", agentMachineDetails.get("NAME"));
		row.set("SOURCE_ID", agentMachineDetails.get("SOURCE_ID"));
		row.set("OBJECT_GUID", guid);
		row.set("AGENT_UID", System.currentTimeMillis() / 1000);
		row.set("IS_INSTALLED", Boolean.FALSE);
		row.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_INSTALLING.toValue());
		row.set("DRIVER_STATUS", AgentAndDriverStatus.AGENT_INSTALLING.toValue());
		row.set("INSTALLED_VERSION", com.calvodex.dsp.framework.utils.CommonUtil.getAgentBuildNumber());
		DataObject dObj = new WritableDataObject();
		dObj.addRow(row);
		CommonUtil.getPersistence().add(dObj);
		agentID = (Long) row.get("AGENT_MSI_ID");
		AgentObject aObj = intializeAgentObject(agentID);
		agentObjectList.put(agentID, aObj);
	}

	/**
	 * To check whether the given UID matches the agent's UID
	 *
	 * @param agentID ID of the agent
	 * @param uid     UID to validate
	 * @return true if the UID matches else false
	 * @throws Exception - if there is an exception
	 */
	public Boolean validateAgentUID(Long agentID, Long uid) throws Exception {
		// Throws if the agent is unknown. A null uid never matches.
		boolean status = false;
		AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
		if (agentObj.getAgentUID().equals(uid)) {
			status = true;
		}
		return status;
	}

}
