/*
 * Queues FIM configuration changes for a collector's devices and turns them into JSON payloads
 * when the collector fetches updates. addToDB first removes the existing FIM rows for the
 * collector and device. It then records the new operation, storing DISABLE as DELETE, and writes
 * the DataObject back. collectSyncData reads FIM rows past a marker and, for enabling operations,
 * fetches the current FIM details from RLCDataUtil. When no details exist, it reports a DISABLE
 * instead. One lazily created instance is shared by callers.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.fim;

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

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCFIMSyncHandler extends LCBaseSyncHandler {

    private static LCFIMSyncHandler instance = null;

    public static LCFIMSyncHandler getInstance() {
        if(instance == null) {
            instance = new LCFIMSyncHandler();
        }
        return instance;
    }

    @Override
    public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {
        // The cast fails with ClassCastException unless the holder is a FIM holder.
        LCFIMSyncDataHolder lcfimSyncDataHolder = (LCFIMSyncDataHolder) data;
        Criteria baseCriteria = getBaseCriteria(lcfimSyncDataHolder.getCollectorId(), lcfimSyncDataHolder.getDeviceId());
        Criteria fimCriteria = new Criteria(Column.getColumn("LCSyncDataHolder", "CATEGORY"), LCModifiedCategory.FIM.getName(), QueryConstants.EQUAL);
        DataObject currentDo = getDO(baseCriteria);

        // Runs before the switch for every operation, so the new row replaces any pending FIM row
        // for this device. An operation the switch does not handle leaves the device with no
        // pending FIM row at all.
        deleteOperation(currentDo, baseCriteria.and(fimCriteria));

        switch(lcfimSyncDataHolder.getOperation()) {
            case ENABLE:
            case ADD:
            case UPDATE:
                addOperation(currentDo, lcfimSyncDataHolder);
                break;

            case DISABLE:
                // DISABLE is stored as DELETE. This changes the caller's holder, which still reads
                // DELETE after the call returns.
                lcfimSyncDataHolder.setOperation(LCModifiedOperation.DELETE);
                addOperation(currentDo, lcfimSyncDataHolder);
                break;

            default:
                break;
        }
        PersistenceDBUtil.getPersistence().update(currentDo);
    }

    @Override
    public JSONArray collectSyncData(Long colId, Long markerId) {
        Criteria criteria = getCategoryCriteria(LCModifiedCategory.FIM)
                .and(getCollectorCriteria(colId))
                .and(getMarkerCriteria(markerId, true));

        SelectQuery selectQuery = getDefSelectQuery();
        selectQuery.setCriteria(criteria);

        JSONArray returnArray = new JSONArray();

        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            // Pairs each base row, which holds the operation, with its extended row, which holds
            // the device id.
            Iterator rows = dataObject.getRows("LCSyncDataHolder");
            while (rows.hasNext()) {
                JSONObject resultJson = new JSONObject();

                Row baseSyncRow = (Row) rows.next();
                Row deviceSyncRow = dataObject.getRow("LCExtendedSyncDataHolder", baseSyncRow);

                Long deviceId = (Long) deviceSyncRow.get("DEVICE_ID");
                LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));

                // Rows whose operation name cannot be mapped are skipped entirely, whereas the
                // device handler adds an empty object for them.
                if(lcModifiedOperation != null) {
                    resultJson.put("TARGET", LCModifiedCategory.FIM.getName());
                    resultJson.put("OPERATION", lcModifiedOperation.getName());

                    switch (lcModifiedOperation) {
                        case ENABLE:
                        case ADD:
                        case UPDATE:
                            // Details are read at collection time, so the payload shows the
                            // current FIM setup, nested as
                            // VALUE.DEVICE.<id>.CONFIGUREDCOLLECTIONS.FIM.
                            JSONObject fimDetails = RLCDataUtil.getFIMDetail(colId, deviceId);
                            if(fimDetails != null) {
                                resultJson.put("VALUE", new JSONObject().put("DEVICE",
                                        new JSONObject().put(deviceId.toString(),
                                                new JSONObject().put("CONFIGUREDCOLLECTIONS",
                                                        new JSONObject().put("FIM", fimDetails)))));
                            } else {
                                // With no FIM details, the row is reported as DISABLE, overwriting
                                // the OPERATION set above. For example, an ADD for device 7 goes
                                // out as DISABLE with VALUE {"DEVICE_ID":7}.
                                resultJson.put("VALUE", new JSONObject().put("DEVICE_ID", deviceId));
                                resultJson.put("OPERATION", LCModifiedOperation.DISABLE.getName());
                            }
                            break;

                        case DISABLE:
                        case DELETE:
                            // Removal operations send only the device id, with the operation name
                            // kept as stored.
                            resultJson.put("VALUE", new JSONObject().put("DEVICE_ID", deviceId));
                            break;

                        // Any other mapped operation is still added, carrying TARGET and OPERATION
                        // but no VALUE.
                        default:
                            break;
                    }
                    returnArray.put(resultJson);
                }
            }
        } catch (DataAccessException | JSONException e) {
            // Failures are printed and the entries built so far are returned, so callers may get a
            // partial array.
            e.printStackTrace();
        }
        return returnArray;
    }
}
