/*
 * Stores addon configuration changes for a collector and device, and turns the stored ones into
 * JSON entries for partial sync. addToDB loads the current rows for the collector and device,
 * applies the change to that DataObject and persists it. collectSyncData reads addon changes newer
 * than a marker by joining the base, extended and addon holder rows, and builds one entry per
 * change whose operation is recognized.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCAddonSyncHandler extends LCBaseSyncHandler{
	
	private static LCAddonSyncHandler instance = null;
	
	/**
	 * Built on the first call and reused afterwards.
	 */
	public static LCAddonSyncHandler getInstance(){
		if(instance == null){
			instance = new LCAddonSyncHandler();
		}
		return instance;
	}
	
	@Override
	public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException{
		// The holder must be an LCAddonSyncDataHolder, otherwise this cast throws
		// ClassCastException.
		final LCAddonSyncDataHolder addonSyncDataHolder = (LCAddonSyncDataHolder) data;
		Criteria baseCriteria = getBaseCriteria(addonSyncDataHolder.getCollectorId(), addonSyncDataHolder.getDeviceId());
		DataObject currentDo = getDO(baseCriteria);
		Criteria addonCriteria = new Criteria(Column.getColumn("LCSyncDataHolder","CATEGORY"), LCModifiedCategory.ADDON.getName(), 0).and(new Criteria(Column.getColumn("LCAddonSyncDataHolder","SECURITY_ID"), addonSyncDataHolder.getSecurityId(), 0));
		switch (addonSyncDataHolder.getOperation()) {
		case ADD:
			addOperation(currentDo, addonSyncDataHolder);
			break;
		// Rows for this collector and device with the ADDON category and the same security id go
		// to deleteOperation, then the delete itself is recorded with addOperation.
		case DELETE:
			deleteOperation(currentDo, baseCriteria.and(addonCriteria));
			addOperation(currentDo, addonSyncDataHolder);
			break;
		default:
			break;
		}
		// Runs for every operation, including ones the switch ignores.
		PersistenceDBUtil.getPersistence().update(currentDo);
	}
	
	@Override
	public JSONArray collectSyncData(Long colId, Long markerId) {
		Criteria criteria = getCategoryCriteria(LCModifiedCategory.ADDON).and(getCollectorCriteria(colId)).and(getMarkerCriteria(markerId,true));
		SelectQuery selectQuery = getDefSelectQuery();
		selectQuery.setCriteria(criteria);
		JSONArray returnArray = new JSONArray();
		try {
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			// Each base row is joined to its extended row for the device id and then to its addon
			// row for the security id.
			Iterator<?> rows = dataObject.getRows("LCSyncDataHolder");
			while(rows.hasNext()){
				Row baseSyncRow = (Row) rows.next();
				Row deviceSyncRow = dataObject.getRow("LCExtendedSyncDataHolder", baseSyncRow);
				Row addonSyncRow = dataObject.getRow("LCAddonSyncDataHolder", deviceSyncRow);
				Long deviceId = (Long) deviceSyncRow.get("DEVICE_ID");
				Long securityId = (Long) addonSyncRow.get("SECURITY_ID");
				LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));
				// Rows whose stored operation string is not recognized produce no entry.
				if(lcModifiedOperation != null){
					JSONObject resultJson = new JSONObject();
					resultJson.put("OPERATION", lcModifiedOperation.getName());
					resultJson.put("TARGET", LCModifiedCategory.ADDON.getName());
					switch (lcModifiedOperation) {
					case ADD:{
						// For device 42 the value becomes
						// {"DEVICE":{"42":{"CONFIGUREDCOLLECTIONS":{"ADDON":[...]}}}}, filled with
						// the current addon details for that security id.
						JSONArray addOnDetails = RLCDataUtil.getSyslogAddonDetail(colId, deviceId, securityId);
						resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(), new JSONObject()
																												.put("CONFIGUREDCOLLECTIONS", new JSONObject()
																														 				.put("ADDON", addOnDetails)))));
					}
						break;
					case DELETE:
						// Only the security id is sent, for example
						// {"DEVICE":{"42":{"SECURITYID":7}}}.
						resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(), new JSONObject().put("SECURITYID", securityId))));
						break;
					// Other operations still add an entry, carrying only OPERATION and TARGET.
					default:
						break;
					}
					returnArray.put(resultJson);
				}
			}
		} catch (DataAccessException | JSONException e) {
			e.printStackTrace();
		}
		return returnArray;
	}

}
