/*
 * Manages security add-on records in the SyslogAddons table, each linking a host ID to a security
 * app ID, and lists the selectable app types from SecurityDetails. Adding and deleting follow one
 * pattern: change the table, send an ADDON change through LCUpdateRequestManager, and when the
 * add-on's collector is not the default native collector and is associated with the host, also
 * send a REMOTE_ADDON_DEVICE change; both then clear the log type cache in SearchUtil. Adding
 * inserts before notifying, while deleting notifies from the selected rows before removing them. A
 * lazily created singleton with no instance fields carries these methods; the lookups are static.
 */
package com.calvodex.ela.server.settings.securityapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAppManager {

	private static final Logger LOGGER = Logger.getLogger(SecurityAppManager.class.getName());
	
	private static SecurityAppManager instance = null;

	private SecurityAppManager() {
	}

	/**
	 * The outer check skips the lock once the instance exists; the inner check stops two threads
	 * that both saw null from each creating one.
	 */
	public static SecurityAppManager getInstance() {
		if (instance == null) {
			synchronized (SecurityAppManager.class) {
				if (instance == null) {
					instance = new SecurityAppManager();
				}
			}
		}
		return instance;
	}

	/**
	 * HOST_ID and SECURITY_ID come from the SECURITYAPP_DETAILS object and default to 0 when
	 * missing. TRUE is returned only after the row is inserted and the changes are sent; when the
	 * existing-row check fails, nothing is written or sent and FALSE is returned.
	 */
	public Boolean addSecurityApp(JSONObject reqJsonObject) throws DataAccessException, JSONException, IllegalAccessException {
		Boolean isAdded = Boolean.FALSE;
		JSONObject securityAppDetails = reqJsonObject.optJSONObject("SECURITYAPP_DETAILS");
		Long hostID = securityAppDetails.optLong("HOST_ID", 0L);
		Long securityId = securityAppDetails.optLong("SECURITY_ID", 0L);

		DataObject doo = checkAlreadyAdded(hostID, securityId);
		// The insert branch runs only when size reports a negative count for SyslogAddons in the
		// result of checkAlreadyAdded.
		if (doo.size("SyslogAddons") < 0) {
			DataObject db = PersistenceDBUtil.getPersistence().constructDataObject();
			Row cRow = new Row("SyslogAddons");
			cRow.set("HOSTID", hostID);
			cRow.set("SECURITYID", securityId);
			cRow.set("LASTMSGTIME", "-");
			db.addRow(cRow);
			PersistenceDBUtil.getPersistence().update(db);

			// Sent only after the update returns; if persisting throws, the exception leaves the
			// method and no change request goes out.
			LCModifiedData modifiedData = new LCModifiedData(hostID, LCModifiedCategory.ADDON, LCModifiedOperation.ADD);
			modifiedData.setAddOnId(securityId);
			LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
			
	        //Sync Addon with collector
			Long collectorId = RLCDataUtil.getCollectorIdForAddon(hostID, securityId);
			// The remote request is built when the add-on's collector exists, is not the default
			// native collector and is associated with this host, yet it is addressed to the
			// default native collector ID rather than to collectorId.
			if (collectorId != null && !collectorId.equals(LCCommonDataProvider.getDefaultnativeCollectorID()) && RLCDataUtil.isAddonAssocaitedRemoteCollector(collectorId, hostID)) {
				LCModifiedData modifiedDataRemote = new LCModifiedData(hostID, LCModifiedCategory.REMOTE_ADDON_DEVICE, LCModifiedOperation.ADD);
				modifiedDataRemote.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
				modifiedDataRemote.setAddOnId(securityId);
				LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedDataRemote);
			}

			isAdded = Boolean.TRUE;
			SearchUtil.clearLogtypeCache();
		}

		return isAdded;
	}

	/**
	 * SECURITYAPP_DETAILS is read as an array of ADDONID values. The rows are selected first
	 * because HOSTID and SECURITYID, which the change requests need, are gone after the delete.
	 * IDs with no row produce no requests.
	 */
	public void deleteSecurityApp(JSONObject reqJsonObject) throws DataAccessException, JSONException, IllegalAccessException {
		String[] securityAppIds = JSONUtil.toStringArray(reqJsonObject.getJSONArray("SECURITYAPP_DETAILS"));

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SyslogAddons"));
		Criteria criteria = new Criteria(Column.getColumn("SyslogAddons", "ADDONID"), securityAppIds, QueryConstants.IN);
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons", "HOSTID"));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons", "SECURITYID"));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons", "ADDONID"));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		if (dataObject.containsTable("SyslogAddons")) {
			Iterator rowsIterator = dataObject.getRows("SyslogAddons");
			while (rowsIterator.hasNext()) {
				Row row = (Row) rowsIterator.next();
				Long hostID = (Long) row.get("HOSTID");
				Long securityID = (Long) row.get("SECURITYID");

				LCModifiedData modifiedData = new LCModifiedData(hostID, LCModifiedCategory.ADDON, LCModifiedOperation.DELETE);
				modifiedData.setAddOnId(securityID);
				LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
	            
		        //Sync Addon with collector
				Long collectorId = RLCDataUtil.getCollectorIdForAddon(hostID, securityID);
				if (collectorId != null && !collectorId.equals(LCCommonDataProvider.getDefaultnativeCollectorID()) && RLCDataUtil.isAddonAssocaitedRemoteCollector(collectorId, hostID)) {
					LCModifiedData modifiedDataRemote = new LCModifiedData(hostID, LCModifiedCategory.REMOTE_ADDON_DEVICE, LCModifiedOperation.DELETE);
					modifiedDataRemote.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
					modifiedDataRemote.setAddOnId(securityID);
					LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedDataRemote);
				}
			}
		}

		// Reuses the same IN criteria and runs even when no rows matched.
		DeleteQuery deleteQuery = new DeleteQueryImpl("SyslogAddons");
		deleteQuery.setCriteria(criteria);
		PersistenceDBUtil.getPersistence().delete(deleteQuery);
		SearchUtil.clearLogtypeCache();
	}

	/**
	 * Builds one {id, title} object per SecurityDetails row, using SECURITYID and SECAPPTYPE,
	 * leaving out rows whose family is "Vulnerability" or whose type is "Threat Analytics".
	 */
	public JSONArray getSecurityAppTypes() throws DataAccessException, JSONException {
		JSONArray securityAddOnTypes = new JSONArray();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SecurityDetails"));
		sql.addSelectColumn(Column.getColumn("SecurityDetails", "*"));

		Criteria c1 = new Criteria(Column.getColumn("SecurityDetails", "SECAPPFAMILY"),
				"Vulnerability", QueryConstants.NOT_EQUAL);
		c1 = c1.and(
				new Criteria(Column.getColumn("SecurityDetails", "SECAPPTYPE"),
						"Threat Analytics", QueryConstants.NOT_EQUAL));
		sql.setCriteria(c1);

		DataObject configDO = PersistenceDBUtil.getPersistence().get(sql);
		Iterator itr = configDO.getRows("SecurityDetails");
		while (itr.hasNext()) {
			Row sa = (Row) itr.next();
			JSONObject securityAddOn = new JSONObject();
			securityAddOn.put("id", sa.get("SECURITYID"));
			securityAddOn.put("title", sa.get("SECAPPTYPE"));
			securityAddOnTypes.put(securityAddOn);
		}
		
		return securityAddOnTypes;
	}

	/**
	 * Selects the SyslogAddons rows whose HOSTID and SECURITYID both match; any exception is
	 * logged and null is returned.
	 */
	private static DataObject checkAlreadyAdded(Long hostID, Long securityID) {
		DataObject configDO = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SyslogAddons"));
			sql.addSelectColumn(Column.getColumn("SyslogAddons", "*"));
			Criteria c1 = new Criteria(Column.getColumn("SyslogAddons", "HOSTID"), hostID, QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("SyslogAddons", "SECURITYID"), securityID, QueryConstants.EQUAL);
			sql.setCriteria(c1.and(c2));
			configDO = PersistenceDBUtil.getPersistence().get(sql);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		return configDO;
	}
	
	/**
	 * Returns the HOSTID of each SyslogAddons row whose ADDONID is among the arguments; null or no
	 * arguments gives an empty array without a query.
	 */
	public static JSONArray getHostIdFromSecurityAddonIds(Long ... securityAddonIds) throws DataAccessException {
		JSONArray hostIds = new JSONArray();
		if (securityAddonIds == null || securityAddonIds.length == 0) {
			return hostIds;
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SyslogAddons"));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons", "ADDONID"));
		selectQuery.addSelectColumn(Column.getColumn("SyslogAddons", "HOSTID"));
		Criteria criteria = new Criteria(Column.getColumn("SyslogAddons", "ADDONID"), securityAddonIds, QueryConstants.IN);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows("SyslogAddons");
			// One entry per matched row, in the DataObject's row order, so add-ons 5 and 6 on host
			// 10 give [10, 10].
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				hostIds.put(row.get("HOSTID"));
			}
		}
		return hostIds;
	}
}
