/*
 * Stores remote application device changes per collector and rebuilds them as JSON entries when a
 * collector syncs. addToDB fetches the collector's sync rows, applies the ADD or DELETE change
 * from the holder and updates the DataObject. collectSyncData selects rows by category, collector
 * and marker. It pairs each base row with its device row and emits one JSON object per row,
 * carrying either device details or the identifiers of a deletion.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.remoteappdevice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCRemoteAppDeviceSyncHandler extends LCBaseSyncHandler {
	
	/**
	 * Built on the first getInstance call and returned from then on; the public constructor can
	 * still create others.
	 */
	private static LCRemoteAppDeviceSyncHandler instance = null;
	
	public LCRemoteAppDeviceSyncHandler () {
		super();
	}
	
	public static LCRemoteAppDeviceSyncHandler getInstance () {
		if (instance == null ) {
			instance = new LCRemoteAppDeviceSyncHandler();
		}	
		return instance;
	}
	
	@Override
	public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {
		
		LCRemoteAppDeviceSyncDataHolder holder = (LCRemoteAppDeviceSyncDataHolder) data;
		// Filters by collector only; getDO loads with it, so the DataObject holds the collector's
		// rows, not just this device's.
		Criteria baseCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "COLLECTOR_ID"), holder.getCollectorId(), QueryConstants.EQUAL);
		// Adds the category and device; only the DELETE branch uses it, combined with the
		// collector criteria.
		Criteria addonCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "CATEGORY"), LCModifiedCategory.REMOTE_APP_DEVICE.getName(), QueryConstants.EQUAL);
		addonCriteria = addonCriteria.and(new Criteria(Column.getColumn("LCRemoteAppDeviceSyncDataHolder", "DEVICE_ID"), holder.getDeviceId(), QueryConstants.EQUAL));
		DataObject currentDo = getDO(baseCriteria);
		
		// ADD hands the holder to addOperation. DELETE removes this collector's earlier rows for
		// the category and device, then hands the holder to addOperation. Other operations change
		// nothing before the update.
		switch (holder.getOperation()) {
			case ADD : {
				addOperation(currentDo, holder);
				break;
			}
			case DELETE : {
				deleteOperation(currentDo, baseCriteria.and(addonCriteria));
				addOperation(currentDo, holder);
				break;
			}
		}
		// Reached on every path through the switch, so the update is issued even when nothing was
		// changed.
		PersistenceDBUtil.getPersistence().update(currentDo);
	}
	
	@Override
	public JSONArray collectSyncData(Long colId, Long markerId) {
		
		// A row is selected only if it matches the category, the collector and the marker criteria
		// together.
		Criteria criteria = getCategoryCriteria (LCModifiedCategory.REMOTE_APP_DEVICE);
		criteria = criteria.and(getCollectorCriteria(colId));
		criteria = criteria.and(getMarkerCriteria(markerId, true));
		SelectQuery selectQuery = getDefSelectQuery();
		selectQuery.setCriteria(criteria);
		JSONArray returnArray = new JSONArray();
		try {
		DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
		Iterator rows = dataObject.getRows("LCSyncDataHolder");
		while (rows.hasNext()) {
			JSONObject resultJson = new JSONObject();
			Row baseSyncRow = (Row) rows.next();
			// The device row is reached through the base row. FORMAT_ID is read up front because
			// only the DELETE entry uses it.
			Row deviceSyncRow = dataObject.getRow("LCRemoteAppDeviceSyncDataHolder", baseSyncRow);
			Long deviceId = (Long) deviceSyncRow.get("DEVICE_ID");
			Long formatId = (Long) deviceSyncRow.get("FORMAT_ID");
			// A null operation means the OPERATION text was not recognised; such a row still
			// appends an empty JSON object.
			LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));
			
			if (lcModifiedOperation != null) {
				resultJson.put("TARGET", LCModifiedCategory.REMOTE_APP_DEVICE.getName());
				resultJson.put("OPERATION", lcModifiedOperation.getName());
				switch (lcModifiedOperation) {
					case ADD: {
						// Device identity and the system application details are each included
						// only when non-empty. Filters are looked up only when application details
						// were found.
						JSONObject json = RLCDataUtil.getDeviceDetails(deviceId);
						JSONObject value = new JSONObject();
						if (!JSONUtil.isEmpty(json)) {
							value.put("DEVICEIDENTITY", json);
						}
						json = RLCDataUtil.getSysAppDetail(colId, deviceId);
						if (!JSONUtil.isEmpty(json)) {
							value.put("CONFIGUREDCOLLECTIONS", json);
							JSONArray array = RLCDataUtil.getFilterForDevice(deviceId);
							if (!JSONUtil.isEmpty(array)) {				
								value.put("FILTERS", array);
							}
						}
						// The value is nested under the device id as a string; for example,
						// deviceId 7 yields VALUE {"DEVICE": {"7": {...}}}.
						resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(), value)));
						break;
					}
					
					case DELETE: {
						// A deletion carries only the stored device and format identifiers and
						// makes no RLCDataUtil lookups.
						JSONObject deleteValue = new JSONObject();
						deleteValue.put("DEVICE_ID", deviceId);
						deleteValue.put("FORMAT_ID", formatId);
						resultJson.put("VALUE", deleteValue);
						break;
					}
				}
			}
			returnArray.put(resultJson);
		}
		} catch (DataAccessException | JSONException exp) {
			// Either failure ends the loop, and the entries collected up to that point are
			// returned.
			exp.printStackTrace();
		}
		return returnArray;
	}
}
