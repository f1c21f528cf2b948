/*
 * Queues filter changes for a collector's devices as sync rows and rebuilds each queued device's
 * filter payload when the collector fetches updates. addToDB loads the rows for the collector and
 * device and prunes FILTER rows only on DELETE. It then appends the new row and writes the
 * DataObject back. collectSyncData ignores the stored operation and reads each device's current
 * filters from RLCDataUtil. The payload therefore reflects filter state at collection time, not at
 * the time of the change.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.filter;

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

public class LCFilterSyncHandler extends LCBaseSyncHandler {

    private static LCFilterSyncHandler instance = null;

    public static LCFilterSyncHandler getInstance() {
        if(instance == null) {
            instance = new LCFilterSyncHandler();
        }
        return instance;
    }


    @Override
    public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {

        // The cast fails with ClassCastException unless the holder is a filter holder.
        LCFilterSyncDataHolder filterSyncDataHolder = (LCFilterSyncDataHolder) data;
        Criteria baseCriteria = getBaseCriteria(filterSyncDataHolder.getCollectorId(), filterSyncDataHolder.getDeviceId());
        Criteria filterCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "CATEGORY"), LCModifiedCategory.FILTER.getName(), QueryConstants.EQUAL);

        DataObject currentDo = getDO(baseCriteria);

        switch(filterSyncDataHolder.getOperation()) {
            case ADD:
            case UPDATE:
                // ADD and UPDATE append without pruning. Collection rebuilds a full snapshot per
                // row, so duplicate rows for one device repeat the same payload.
                addOperation(currentDo, filterSyncDataHolder);
                break;

            case DELETE:
                // DELETE first clears this device's pending FILTER rows, so earlier ADD or UPDATE
                // rows are not replayed after the delete.
                deleteOperation(currentDo, baseCriteria.and(filterCriteria));
                addOperation(currentDo, filterSyncDataHolder);
                break;

            default:
                break;
        }
        PersistenceDBUtil.getPersistence().update(currentDo);
    }

    @Override
    public JSONArray collectSyncData(Long colId, Long markerId) {
        Criteria criteria = getCategoryCriteria(LCModifiedCategory.FILTER)
                .and(getCollectorCriteria(colId))
                .and(getMarkerCriteria(markerId, true));

        SelectQuery selectQuery = getDefSelectQuery();
        selectQuery.setCriteria(criteria);

        JSONArray returnArray = new JSONArray();

        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            // Walks the extended rows directly, so the OPERATION column of the base rows is never
            // read here.
            Iterator rows = dataObject.getRows("LCExtendedSyncDataHolder");
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                Long deviceId = (Long) row.get("DEVICE_ID");
                JSONArray filters = RLCDataUtil.getFilterForDevice(deviceId);
                JSONObject resultJson = new JSONObject();

                resultJson.put("TARGET", LCModifiedCategory.FILTER.getName());
                // Non-empty filters go out as UPDATE. For example, device 42 yields VALUE
                // {"DEVICE":{"42":{"FILTERS":[...]}}}. Empty filters become a DELETE whose VALUE
                // carries only DEVICE_ID 42.
                if(!JSONUtil.isEmpty(filters)) {
                    JSONObject value = new JSONObject();
                    value.put("FILTERS", filters);
                    resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(), value)));
                    resultJson.put("OPERATION", LCModifiedOperation.UPDATE.getName());
                } else {
                    resultJson.put("OPERATION", LCModifiedOperation.DELETE.getName());
                    resultJson.put("VALUE", new JSONObject().put("DEVICE_ID", deviceId));
                }
                returnArray.put(resultJson);
            }
        } catch (DataAccessException | JSONException e) {
            // Failures are printed and the entries built so far are returned instead of the
            // exception being thrown.
            e.printStackTrace();
        }
        return returnArray;
    }

}
