/*
 * Keeps an in-memory view of data crunch runs per server and starts crunches once collection
 * finishes. On first getInstance the singleton loads earlier crunch results from CrunchUtil and
 * builds a CrunchWrapper for each DataCrunchTable row. collectionCompleted and runCrunch pick
 * CrunchEnum entries by predicate and run the matching wrapper for each server. Status changes
 * arrive as DataCruncher objects through update, which writes the FileAnalysisCrunchStatus row and
 * then replaces the cached CrunchInfo. deleteCrunchData clears a server's crunch tables, in the
 * database or the data engine, and drops that server's cached entries.
 */
package com.calvodex.dsp.fileanalysis.component.datacollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.CollectorTypeEnum;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchEnum;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchInfo;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchUtil;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchWrapper;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.DataCruncher;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CrunchManager {

    private Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Lazily created singleton; volatile so other threads see the assignment made inside the class
     * lock in getInstance.
     */
    private static volatile CrunchManager crunchManager = null;

    /**
     * Holds one CrunchWrapper per crunch id, filled from DataCrunchTable by loadCrunchWrappers;
     * runCrunchForCrunchId can only run ids present here.
     */
    private final HashMap<Long, CrunchWrapper> crunchWrapperMap = new HashMap<>();


	// CrunchInfo per server, keyed by crunch id.
    private HashMap<Long, HashMap<Long, CrunchInfo>> crunchInfos
             = new HashMap<>();

    /**
     * Lock around the read-then-insert-or-update in updateDB, so two updates for the same server,
     * generation and crunch cannot both see no row and both add one.
     */
    private Object syncObject = new Object();

    /**
     * Double-checked creation: previous crunches load before wrappers, and both loads happen while
     * the class lock is held.
     */
    public static CrunchManager getInstance() {
        if (crunchManager == null) {
            synchronized (CrunchManager.class) {
                if (crunchManager == null) {
                    crunchManager = new CrunchManager();
                    crunchManager.loadPreviousCrunches();
                    crunchManager.loadCrunchWrappers();
                }
            }
        }
        return crunchManager;
    }

    private void loadCrunchWrappers() {
        try {
            // A null Criteria fetches every row of DataCrunchTable.
            DataObject crunchDataObj = CommonUtil.getPersistence().get("DataCrunchTable", (Criteria) null);
            Iterator crunchRows =  crunchDataObj.getRows("DataCrunchTable");
            while (crunchRows.hasNext()) {
                Row crunchRow = (Row) crunchRows.next();
                Long crunchID = (Long) crunchRow.get("CRUNCH_ID");
                CrunchWrapper crunchWrapper = new CrunchWrapper(crunchID, crunchRow);
                crunchWrapperMap.put(crunchID, crunchWrapper);
                logger.log(Level.FINE, "Crunch wrappers loaded. Wrapper count-"+crunchWrapperMap .size());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load crunch wrappers.", e);
        }
    }

    private void loadPreviousCrunches() {
        // Replaces the whole outer map with the one CrunchUtil returns.
        crunchInfos = CrunchUtil.getPreviousCrunches();
    }

    /**
     * Returns null when either id is unknown, for example when server 5 is cached but crunch 9 is
     * not.
     */
    public CrunchInfo getCrunchInfo(Long serverId,Long crunchId) {
        if (crunchInfos.containsKey(serverId) && crunchInfos.get(serverId).containsKey(crunchId)) {
            return crunchInfos.get(serverId).get(crunchId);
        } else {
            return null;
        }
    }

    /**
     * Hands back the cached inner map itself, so changes a caller makes show up in later lookups;
     * null for an unknown server.
     */
    public HashMap<Long, CrunchInfo> getCrunchInfo(Long serverId) {
        if (crunchInfos.containsKey(serverId)) {
            return crunchInfos.get(serverId);
        } else {
            return null;
        }
    }

    /**
     * Converts each CrunchInfo with toMap; unlike getCrunchInfo, an unknown server gives an empty
     * map rather than null.
     */
    public HashMap<Long, HashMap<String, Object>> getCrunchInfoAsMap(Long serverId) {
        HashMap<Long, HashMap<String, Object>> returnMap = new HashMap<>();
        if (crunchInfos.containsKey(serverId)) {
            HashMap<Long, CrunchInfo> crunchMap = crunchInfos.get(serverId);
            for (Long crunchId : crunchMap.keySet()) {
                returnMap.put(crunchId, crunchMap.get(crunchId).toMap());
            }
        }
        return returnMap;
    }

    /**
     * Runs crunches whose collectorType contains the collector's enum and which have
     * initiatedByScan set, for the given server; generationID is only logged.
     */
    public void collectionCompleted(Long collectorID, Long generationID, Long serverID) {
        logger.log(Level.INFO, "Collection Completed CollectorId "+collectorID+" ReportgenerationID "+generationID +" ServerID "+serverID);
        runCrunch(crunchEnum -> crunchEnum.collectorType.contains(CollectorTypeEnum.getCollectorEnumByCollID(collectorID)) && crunchEnum.initiatedByScan,serverID);
    }

    /**
     * An unknown crunch id is only logged as a warning, so that crunch is skipped without an error
     * reaching the caller.
     */
    public void runCrunchForCrunchId(Long crunchId, Long serverId){
        logger.log(Level.INFO, "Running crunch for crunch id "+crunchId +" ServerID "+serverId);
        CrunchWrapper crunchWrapper = null;
        if(crunchWrapperMap.containsKey(crunchId)) {
            crunchWrapper = crunchWrapperMap.get(crunchId);
            crunchWrapper.runCrunchForServerId(serverId);
        }else{
            logger.log(Level.WARNING, "Cannot find crunch wrapper for crunchId-"+crunchId);
        }
    }

    /**
     * Each CrunchEnum that passes the filter is run through the singleton by its crunchID.
     */
    private void runCrunchWithFilter(Predicate<CrunchEnum> filter, Long serverID) {
        CrunchEnum.stream()
                .filter(filter)
                .forEach(crunchEnum -> getInstance().runCrunchForCrunchId(crunchEnum.crunchID,serverID));
    }

    /**
     * A null serverID fans out to every id FileAnalysisServerManager reports, applying the same
     * filter once per server; otherwise only that server is used.
     */
    public void runCrunch(Predicate<CrunchEnum> filter, Long serverID) {
        if (serverID == null) {
            Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
            for (long serverIDItem : serverIds) {
                runCrunchWithFilter(filter, serverIDItem);
            }
        } else {
            runCrunchWithFilter(filter, serverID);
        }
    }

    /**
     * Database first, then cache; the cache entry is replaced even when the database write failed,
     * because updateDB logs DataAccessException instead of throwing it.
     */
    public void update(DataCruncher dataCrunch) {
        updateDB(dataCrunch);
        updateMap(dataCrunch);
    }


    public void updateDB(DataCruncher dataCrunch) {
        try {
            Row row = null;
            synchronized (syncObject) {
                // The three criteria, joined with and, select the status row for this server,
                // report generation and crunch.
                Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisCrunchStatus", "SERVER_ID"), dataCrunch.serverID, 0);
                Criteria generationIdCriteria = new Criteria(Column.getColumn("FileAnalysisCrunchStatus", "REPORT_GENERATION_ID"), dataCrunch.reportGenerationID, 0);
                Criteria crunchIdCriteria = new Criteria(Column.getColumn("FileAnalysisCrunchStatus", "CRUNCH_ID"), dataCrunch.crunchID, 0);
                DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisCrunchStatus", serverIDCriteria.and(generationIdCriteria).and(crunchIdCriteria));
                // No matching row means this is the first update: the new row records table
                // prefix, status and START_TIME, but no END_TIME.
                if (dObj.isEmpty()) {
                    row = new Row("FileAnalysisCrunchStatus");
                    row.set("SERVER_ID", dataCrunch.serverID);
                    row.set("CRUNCH_ID", dataCrunch.crunchID);
                    row.set("TABLE_PREFIX", dataCrunch.tableName);
                    row.set("REPORT_GENERATION_ID", dataCrunch.reportGenerationID);
                    row.set("STATUS", dataCrunch.status);
                    row.set("START_TIME", dataCrunch.startTime);
                    dObj.addRow(row);
                    CommonUtil.getPersistence().add(dObj);
                } else {
                    // For an existing row only STATUS and END_TIME change, so the start time and
                    // table prefix stay as first written.
                    Row row1 = dObj.getRow("FileAnalysisCrunchStatus");
                    row1.set("STATUS", dataCrunch.status);
                    row1.set("END_TIME", dataCrunch.endTime);
                    dObj.updateRow(row1);
                    CommonUtil.getPersistence().update(dObj);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error while updating fileanalysiscrunchstatus ", e);
        }
    }

    public void updateMap(DataCruncher dataCrunch) {
        try {
            // A server seen for the first time gets a fresh inner map; for a known server the
            // existing map is changed in place and the outer put rewrites the same reference.
            HashMap<Long, CrunchInfo> serverMap = new HashMap<>();
            if (crunchInfos.containsKey(dataCrunch.serverID)) {
                serverMap = crunchInfos.get(dataCrunch.serverID);
            }
            // A new CrunchInfo replaces any earlier one for this crunch, so only the latest update
            // is kept.
            serverMap.put(dataCrunch.crunchID, new CrunchInfo(dataCrunch));
            crunchInfos.put(dataCrunch.serverID, serverMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete query template for data-engine tables; for server 42 the replacement yields
     * (SERVER_ID:(42)).
     */
    private static final String DE_DELETE_QUERY = "(SERVER_ID:($(server_id)))";

    /**
     * Walks every DataCrunchTable row and deletes that table's data for the server; exceptions
     * reach the caller, and the cache entry is dropped only after every table has been processed.
     */
    public void deleteCrunchData(Long serverID) throws Exception {
        DataObject dObj = CommonUtil.getPersistence().get("DataCrunchTable", (Criteria) null);
        Iterator<Row> rows = dObj.getRows("DataCrunchTable");
        while (rows.hasNext()) {
            Row row = rows.next();
            String tableName = (String) row.get("CRUNCH_TABLE_PREFIX");
            Long storageType = row.getLong("STORAGE_TYPE");
            // STORAGE_TYPE equal to 1 deletes through persistence by the SERVER_ID column; any
            // other value sends the filled-in query through DECurdOperation and logs its response.
            if (storageType.equals(1L)) {
                Criteria criteria = new Criteria(Column.getColumn(tableName, "SERVER_ID"), serverID, 0);
                CommonUtil.getPersistence().delete(criteria);
            } else {
                String deleteQuery = StringUtils.replace(DE_DELETE_QUERY, "$(server_id)", serverID.toString());
                JSONObject deResponse = DECurdOperation.deleteData(tableName, deleteQuery);
                logger.info("Delete response for " + tableName + " server id " + serverID + " is:" + deResponse.toString());
            }
        }
        crunchInfos.remove(serverID);
    }


}
