/*
 * Records syslog port changes for a collector as pending sync entries and later turns them into
 * JSON instructions for it. addToDB stores ADD, MODIFY and RESTART as given and stores UPDATE,
 * ENABLE and DISABLE all as UPDATE. For DELETE, it first passes the port's matching entries to
 * deleteOperation and then records the delete. collectSyncData emits one JSON object per stored
 * entry. ADD, MODIFY, RESTART and UPDATE carry full port details, and DELETE carries only the port
 * id.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.port;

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

/**
 *
 * This SyncHandler is used to add syslog port sync data and collect it for the collector.
 *
 */
public class LCPortSyncHandler extends LCBaseSyncHandler {
    /**
     * Shared handler; it stays null until the first getInstance call creates it.
     */
    private static LCPortSyncHandler instance = null;

    public static LCPortSyncHandler getInstance() {
        if (instance == null) {
            instance = new LCPortSyncHandler();
        }
        return instance;
    }

    @Override
    public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {
        // The caller must pass an LCPortSyncDataHolder, or the cast throws ClassCastException.
        LCPortSyncDataHolder portSyncDataHolder = (LCPortSyncDataHolder) data;
        Criteria baseCriteria = new Criteria(Column.getColumn("LCSyncDataHolder","COLLECTOR_ID"), portSyncDataHolder.getCollectorId(),0);
        Criteria portCriteria = new Criteria(Column.getColumn("LCSyncDataHolder","CATEGORY"), LCModifiedCategory.SYSLOG_PORTS.getName(),0);
        // Joined with baseCriteria in the DELETE case, this narrows the selection to this
        // collector's SYSLOG_PORTS entries for this one port.
        portCriteria = portCriteria.and(new Criteria(Column.getColumn("LCPortSyncDataHolder","PORT_ID"), portSyncDataHolder.getPortId(),0));
        DataObject currentDo = getDO(baseCriteria);
        switch (portSyncDataHolder.getOperation()) {
            case ADD:
            case MODIFY:
            case RESTART:
                addOperation(currentDo, portSyncDataHolder);
                break;
            case UPDATE:
            case ENABLE:
            case DISABLE: {
                // Overwrites the operation on the caller's holder, so a DISABLE on port 5 is
                // stored as UPDATE, and the caller's object then reads UPDATE too.
                portSyncDataHolder.setOperation(LCModifiedOperation.UPDATE);
                addOperation(currentDo,portSyncDataHolder);
                break;
            }
            case DELETE: {
                // The port's existing entries for this collector go to deleteOperation before the
                // DELETE entry itself is added to the same DataObject.
                deleteOperation(currentDo,baseCriteria.and(portCriteria));
                addOperation(currentDo, portSyncDataHolder);
                break;
            }
        }
        // Saves the DataObject after whichever case ran.
        PersistenceDBUtil.getPersistence().update(currentDo);
    }

    @Override
    public JSONArray collectSyncData(Long colId, Long markerId) {
        // Keeps only SYSLOG_PORTS entries for this collector that meet the marker criteria.
        Criteria criteria = getCategoryCriteria(LCModifiedCategory.SYSLOG_PORTS).and(getCollectorCriteria(colId)).and(getMarkerCriteria(markerId,true));
        SelectQuery selectQuery = getDefSelectQuery();
        selectQuery.setCriteria(criteria);
        JSONArray returnArray = new JSONArray();
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator<?> rows = dataObject.getRows("LCSyncDataHolder");
            while (rows.hasNext()) {
                Row baseSyncRow = (Row) rows.next();
                Row portSyncRow = dataObject.getRow("LCPortSyncDataHolder", baseSyncRow);
                JSONObject resultJson = new JSONObject();
                // An operation string that getOperation cannot resolve yields null, and that row
                // is left out of the output.
                LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));
                Long portId = (Long) portSyncRow.get("PORT_ID");
                if (lcModifiedOperation != null) {
                    resultJson.put("TARGET", LCModifiedCategory.SYSLOG_PORTS.getName());
                    // An operation not listed below leaves the object with only TARGET, and it is
                    // still added to the array.
                    switch (lcModifiedOperation) {
                        case ADD:
                        case MODIFY:
                        case RESTART:
                        case UPDATE: {
                            Criteria portCriteria = new Criteria(Column.getColumn("SysLogListenerPorts","ID"),portId,0);
                            resultJson.put("OPERATION",lcModifiedOperation.getName());
                            // Port details are fetched from SysLogListenerPorts by ID through
                            // RLCDataUtil for this collector and sent under SYSLOGPORT.
                            resultJson.put("VALUE",new JSONObject().put("SYSLOGPORT",RLCDataUtil.getSyslogPortDetails(portCriteria,colId)));
                            break;
                        }
                        case DELETE: {
                            resultJson.put("OPERATION",lcModifiedOperation.getName());
                            // A delete sends only the PORT_ID, with no port details.
                            resultJson.put("VALUE",new JSONObject().put("PORT_ID",portId));
                            break;
                        }
                    }
                    returnArray.put(resultJson);
                }
            }
        } catch (DataAccessException | JSONException e) {
            // Only DataAccessException and JSONException are caught here; the array built so far
            // is still returned.
            e.printStackTrace();
        }

        return returnArray;
    }
}
