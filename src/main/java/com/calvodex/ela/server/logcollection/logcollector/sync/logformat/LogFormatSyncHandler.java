/*
 * Records log format changes for a collector as pending sync entries, and later reads the pending
 * entries back as JSON for that collector. addToDB turns a LogFormatSyncDataHolder into a sync
 * entry on the collector's DataObject and saves it. collectSyncData selects the LOG_FORMAT entries
 * for a collector past a marker and looks up each format's name. It emits one JSON object per
 * operation, each with TARGET, OPERATION and a VALUE array of FORMAT_NAME objects. getInstance
 * hands out one shared handler.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.logformat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This SyncHandler is used to Add log format sync data to LCSyncDataHolder and collect Sync data for the collector.
 *
 */
public class LogFormatSyncHandler extends LCBaseSyncHandler {
    /**
     * Shared handler; it stays null until the first getInstance call creates it.
     */
    private static LogFormatSyncHandler instance = null;

    public static LogFormatSyncHandler getInstance() {
        if (instance == null) {
            instance = new LogFormatSyncHandler();
        }
        return instance;
    }

    /**
     * Add/Update a LogFormat entry to DB
     * @param data log format sync data
     * @throws DataAccessException
     */
    @Override
    public void addToDB(LCBaseSyncDataHolder data) throws DataAccessException {
        // The caller must pass a LogFormatSyncDataHolder, or the cast throws ClassCastException.
        LogFormatSyncDataHolder logFormatSyncDataHolder = (LogFormatSyncDataHolder) data;
        // Selects this collector's LCSyncDataHolder rows; the DataObject loaded with it is the one
        // changed below and saved at the end.
        Criteria baseCriteria = new Criteria(Column.getColumn("LCSyncDataHolder","COLLECTOR_ID"), logFormatSyncDataHolder.getCollectorId(),0);
        Criteria formatCriteria = new Criteria(Column.getColumn("LCSyncDataHolder","CATEGORY"), LCModifiedCategory.LOG_FORMAT.getName(),0);
        formatCriteria = formatCriteria.and(new Criteria(Column.getColumn("LCLogFormatSyncDataHolder","LOG_FORMAT_ID"), logFormatSyncDataHolder.getLogFormatId(),0));
        DataObject currentDo = getDO(baseCriteria);
        // All five listed operations take the same path, so a log format change is stored with its
        // own operation. Any other operation skips addOperation, but the update below still runs.
        switch (logFormatSyncDataHolder.getOperation()) {
            case ADD:
            case UPDATE:
            case ENABLE:
            case DELETE:
            case DISABLE:
                addOperation(currentDo, logFormatSyncDataHolder);
                break;
        }
        // Writes the collector's DataObject back through the persistence layer, whether or not a
        // case matched.
        PersistenceDBUtil.getPersistence().update(currentDo);
    }

    /**
     * Collect Sync data related to Log Format, grouped by operation.
     * @param colId collector ID
     * @param markerId sync marker ID
     * @return sync data for the collector
     */
    @Override
    public JSONArray collectSyncData(Long colId, Long markerId) {
        // Keeps only LOG_FORMAT entries for this collector that meet the marker criteria; the
        // meaning of the true flag lies in the base handler.
        Criteria criteria = getCategoryCriteria(LCModifiedCategory.LOG_FORMAT).and(getCollectorCriteria(colId)).and(getMarkerCriteria(markerId,true));
        SelectQuery selectQuery = getDefSelectQuery();
        selectQuery.setCriteria(criteria);
        JSONArray returnArray = new JSONArray();
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator<?> rows = dataObject.getRows("LCSyncDataHolder");
            // Holds one JSON object per operation, so entries ADD, ADD, DELETE give two objects:
            // ADD with two names and DELETE with one.
            Map<LCModifiedOperation,JSONObject> operationToMap = new HashMap<>();
            while (rows.hasNext()) {
                Row baseSyncRow = (Row) rows.next();
                Row formatSyncRow = dataObject.getRow("LCLogFormatSyncDataHolder", baseSyncRow);
                // Base rows with no matching LCLogFormatSyncDataHolder row are skipped and add
                // nothing to the output.
                if (formatSyncRow != null) {
                    Criteria formatIdCrit = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_ID"), formatSyncRow.get("LOG_FORMAT_ID"), 0);
                    DataObject parserLogFormatsDO = DataAccess.get("Parser_LogFormats", formatIdCrit);
                    // Each entry triggers its own Parser_LogFormats query by FORMAT_ID to fetch
                    // the name that is sent.
                    String formatName = parserLogFormatsDO.getFirstRow("Parser_LogFormats").get("FORMAT_NAME").toString();
                    LCModifiedOperation lcModifiedOperation = LCModifiedOperation.getOperation((String) baseSyncRow.get("OPERATION"));
                    // The lambda runs only the first time an operation appears, so returnArray
                    // lists operations in the order they are first met.
                    JSONObject jsonObject = operationToMap.computeIfAbsent(lcModifiedOperation, key -> {
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("TARGET", LCModifiedCategory.LOG_FORMAT.getName());
                        resultJson.put("OPERATION", key.getName());
                        resultJson.put("VALUE", new JSONArray());
                        returnArray.put(resultJson);
                        return resultJson;
                    });
                    JSONObject format = new JSONObject();
                    format.put("FORMAT_NAME",formatName);
                    jsonObject.getJSONArray("VALUE").put(format);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop; objects already built stay in returnArray and are still
            // returned.
            e.printStackTrace();
        }

        return returnArray;
    }
}
