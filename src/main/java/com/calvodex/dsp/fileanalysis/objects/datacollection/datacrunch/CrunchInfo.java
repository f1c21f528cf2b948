/*
 * Holds the status of one crunch run as public fields, filled either by copying a live
 * DataCruncher or from a FileAnalysisCrunchStatus row keyed by upper-case column names, which is
 * how CrunchUtil.getPreviousCrunches builds it. The map constructor also looks up the table prefix
 * in DataCrunchTable by crunch id, and toMap turns the record back into a map.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashMap;

public class CrunchInfo {
    public String tableName;
    public Long status;
    public Long startTime;
    public Long endTime;
    public String tablePrefix;
    public Long serverID;
    public Long reportGenerationID;
    public Long crunchID;

    /**
     * Takes a snapshot of the cruncher's fields at call time, so later reassignments on the
     * cruncher do not show here.
     */
    public CrunchInfo(DataCruncher crunch) {
        tableName = crunch.tableName;
        status = crunch.status;
        startTime = crunch.startTime;
        endTime = crunch.endTime;
        tablePrefix = crunch.tablePrefix;
        serverID = crunch.serverID;
        reportGenerationID = crunch.reportGenerationID;
        crunchID = crunch.crunchID;
    }

    public CrunchInfo(Row row) {

    }

    public CrunchInfo(HashMap<String, Object> row) {
        // Read first because the prefix lookup below filters on it.
        crunchID = (Long) row.get("CRUNCH_ID");
        // A failed lookup is only printed, so tablePrefix stays null and the other fields are
        // still filled.
        try {
            Criteria criteria = new Criteria(Column.getColumn("DataCrunchTable", "CRUNCH_ID"), crunchID, 0);
            DataObject dObj = CommonUtil.getPersistence().get("DataCrunchTable", criteria);
            if (!dObj.isEmpty()) {
                // Only the first matching row supplies the prefix.
                Row crunchRow = dObj.getFirstRow("DataCrunchTable");
                tablePrefix = (String) crunchRow.get("CRUNCH_TABLE_PREFIX");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        status = (Long) row.get("STATUS");
        startTime = (Long) row.get("START_TIME");
        endTime = (Long) row.get("END_TIME");
        serverID = (Long) row.get("SERVER_ID");
        reportGenerationID = (Long) row.get("REPORT_GENERATION_ID");
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        // The keys are the status column names, except TABLE_PREFIX, which differs from the
        // CRUNCH_TABLE_PREFIX column the value came from.
        returnMap.put("CRUNCH_ID", crunchID);
        returnMap.put("TABLE_PREFIX", tablePrefix);
        returnMap.put("STATUS", status);
        returnMap.put("START_TIME", startTime);
        returnMap.put("END_TIME", endTime);
        returnMap.put("SERVER_ID", serverID);
        returnMap.put("REPORT_GENERATION_ID", reportGenerationID);
        return returnMap;
    }
}
