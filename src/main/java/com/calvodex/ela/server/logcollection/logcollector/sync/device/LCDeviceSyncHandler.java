/*
 * Records device-level changes for a log collector as pending sync rows, then turns those rows
 * into JSON updates for that collector. addToDB casts the record to a device holder and loads the
 * existing rows for the collector and device. It then removes the rows the new operation
 * supersedes, appends the new row and writes the DataObject back. collectSyncData reads
 * DEVICE-category rows for a collector past a marker and has LCDeviceSyncUtil build each device's
 * payload. One lazily created instance is shared by callers.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.device;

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
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCDeviceSyncUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LCDeviceSyncHandler extends LCBaseSyncHandler {

    private static LCDeviceSyncHandler instance = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static LCDeviceSyncHandler getInstance() {
        if(instance == null) {
            instance = new LCDeviceSyncHandler();
        }
        return instance;
    }

    @Override
    public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {

        // The cast fails with ClassCastException for other holder types; filter and FIM holders
        // extend this type, so they pass it.
        LCDeviceSyncDataHolder deviceSyncDataHolder = (LCDeviceSyncDataHolder) data;
        Criteria baseCriteria = getBaseCriteria(deviceSyncDataHolder.getCollectorId(), deviceSyncDataHolder.getDeviceId());
        Criteria deviceCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "CATEGORY"), LCModifiedCategory.DEVICE.getName(), QueryConstants.EQUAL);
        Criteria deleteDeviceCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "OPERATION"), LCModifiedOperation.DELETE.getName(), QueryConstants.NOT_EQUAL);

        // Loaded once, so every case below prunes and appends against the same DataObject, which
        // the update after the switch writes back.
        DataObject currentDo = getDO(baseCriteria);

        switch(deviceSyncDataHolder.getOperation()) {
            case ADD:
                // ADD removes earlier rows that match the left operand of the base criteria and
                // whose operation is not DELETE, so a pending DELETE row is kept; then it appends
                // the ADD.
                deleteOperation(currentDo, baseCriteria.getLeftCriteria().and(deleteDeviceCriteria));
                addOperation(currentDo, deviceSyncDataHolder);
                break;

            case UPDATE:
                // UPDATE appends without pruning, so several pending UPDATE rows for one device
                // can exist side by side.
                addOperation(currentDo, deviceSyncDataHolder);
                break;

            case SCAN_NOW:
            case ENABLE:
            case DISABLE:
                // Enable, disable and scan-now supersede one another: any earlier DEVICE row for
                // this collector and device with one of these three operations is removed. So
                // after DISABLE then ENABLE, only the ENABLE row stays pending.
                Criteria operationCriteria = baseCriteria.and(deviceCriteria)
                        .and(new Criteria(Column.getColumn("LCSyncDataHolder", "OPERATION"), LCModifiedOperation.ENABLE.getName(), QueryConstants.EQUAL)
                                        .or(new Criteria(Column.getColumn("LCSyncDataHolder", "OPERATION"), LCModifiedOperation.DISABLE.getName(), QueryConstants.EQUAL))
                                        .or(new Criteria(Column.getColumn("LCSyncDataHolder", "OPERATION"), LCModifiedOperation.SCAN_NOW.getName(), QueryConstants.EQUAL)));
                deleteOperation(currentDo, operationCriteria);
                addOperation(currentDo, deviceSyncDataHolder);
                break;

            case DELETE:
                // DELETE drops every row matching the base criteria, whatever its category, before
                // it records the delete.
                deleteOperation(currentDo, baseCriteria);
                addOperation(currentDo, deviceSyncDataHolder);
                break;

            // Other operations add no row, but the update below still runs on the loaded
            // DataObject.
            default:
                break;
        }

        PersistenceDBUtil.getPersistence().update(currentDo);
    }

    @Override
    public JSONArray collectSyncData(Long colId, Long markerId) {
        Criteria criteria = getCategoryCriteria(LCModifiedCategory.DEVICE)
                .and(getCollectorCriteria(colId))
                .and(getMarkerCriteria(markerId, true));

        SelectQuery selectQuery = getDefSelectQuery();
        selectQuery.setCriteria(criteria);

        JSONArray returnArray = new JSONArray();

        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            // Walks the base rows and pairs each one with its extended row, which holds the device
            // id.
            Iterator rows = dataObject.getRows("LCSyncDataHolder");
            while (rows.hasNext()) {
                JSONObject resultJson = new JSONObject();

                Row baseSyncRow = (Row) rows.next();
                Row deviceSyncRow = dataObject.getRow("LCExtendedSyncDataHolder", baseSyncRow);

                Long deviceId = (Long) deviceSyncRow.get("DEVICE_ID");
                LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));

                // An operation name that getOperation cannot map leaves resultJson as an empty
                // object, and that empty object is still added to the array.
                if(lcModifiedOperation != null) {
                    resultJson = LCDeviceSyncUtil.getDeviceUpdates(deviceId, colId, lcModifiedOperation);
                }
                returnArray.put(resultJson);
            }
        } catch (Exception e) {
            // Any failure is printed and the rows built so far are returned, so callers get a
            // partial or empty array rather than an exception.
            e.printStackTrace();
        }
        return returnArray;
    }
}
