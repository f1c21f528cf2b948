/*
 * Tracks scan progress for one data source: counts of scanned, incrementally skipped and violating
 * entities, plus scanned bytes. The static factory picks a subclass by data source id. The
 * constructor restores the counters from a JSON snapshot written earlier by
 * getSourceInterimDetails, reading back the same keys. During a scan the increment and update
 * methods grow the counters, and getSourceDetails builds the report map, asking the subclass for
 * the total size each time it is called.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class DataSourceStatusObject {

    /**
     * Returns a file share or SQL Server tracker; any other id yields null, so the result must be
     * checked.
     */
    public static DataSourceStatusObject getStatusObject(Integer dataSource, JSONObject sourceDetails, RAExecutionHandler executionHandler) {
        DataSourceStatusObject object = null;

        if (dataSource == RAConstants.DataSource.FILE_SERVER_SHARE) {
            object = new WindowsShareStatus(sourceDetails, executionHandler);
        } else if (dataSource == RAConstants.DataSource.MS_SQL_SERVER) {
            object = new MSSQLStatus(sourceDetails, executionHandler);
        }
        return object;
    }

    protected abstract Long getTotalSize();
    protected abstract ArrayList<HashMap<String, String>> getInitialEntityList();

    protected Integer violationsCount = 0;
    protected Integer scannedFilesCount = 0;
    protected Integer incrementalIgnoredFilesCount = 0;
    protected Long scannedEntitySize = 0L;
    protected Long totalDSSize = 0L;
    protected Boolean isFullSizeAvailable = true;
    protected Boolean isDSExecutionFinished = false;
    protected Integer dataSourceId = null;

    protected RAExecutionHandler executionHandler = null;

    /**
     * A null sourceDetails leaves every counter at zero. Any failure, such as a value of a
     * different type than the cast expects, is printed and stops reading. Later fields keep their
     * defaults and totalDSSize stays unset.
     */
    protected DataSourceStatusObject(JSONObject sourceDetails, RAExecutionHandler executionHandler) {

        this.executionHandler = executionHandler;

        try {
            if (sourceDetails != null) {

                if (sourceDetails.has("VIOLATION_DATA_COUNT")) {
                    violationsCount = (Integer) sourceDetails.get("VIOLATION_DATA_COUNT");
                }

                if (sourceDetails.has("ENTITIES_SCANNED_COUNT")) {
                    scannedFilesCount = (Integer) sourceDetails.get("ENTITIES_SCANNED_COUNT");
                }

                if (sourceDetails.has("INCREMENTAL_IGNORED_ENTITIES_COUNT")) {
                    incrementalIgnoredFilesCount = (Integer) sourceDetails.get("INCREMENTAL_IGNORED_ENTITIES_COUNT");
                }

                if (sourceDetails.has("SCANNED_ENTITIES_SIZE")) {
                    // The snapshot holds the size as a string, matching what
                    // getSourceInterimDetails writes, so it is parsed back with Long.valueOf.
                    scannedEntitySize = Long.valueOf((String) sourceDetails.get("SCANNED_ENTITIES_SIZE"));
                }
            }
            // getTotalSize runs inside the base constructor, before the subclass constructor body,
            // so any subclass field assigned there is not yet set.
            totalDSSize = getTotalSize();
       
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getScanCount() {
        return scannedFilesCount;
    }

    public Integer getIncrementalCount() {
        return incrementalIgnoredFilesCount;
    }

    public Integer getViolationsCount() {
        return violationsCount;
    }

    /**
     * true counts the entity as scanned and false as skipped by the incremental check; entityName
     * is not read.
     */
    public void incrementEntityCount(String entityName, boolean isIncrementEntityCount) {
        if (isIncrementEntityCount) {
            scannedFilesCount++;
        } else {
            incrementalIgnoredFilesCount++;
        }
    }
    /**
     * entitySize must not be null, because it is unboxed for the sum.
     */
    public void updateEntitySize(Long entitySize) {
        long addedSize = scannedEntitySize + entitySize;
        scannedEntitySize = new Long(addedSize);
    }

    public void updateViolationCount(int count) {
        violationsCount += count;
    }


    public void dataSourceExecutionCompleted() {
        isDSExecutionFinished = true;
    }

    public Integer getSourceId () {
        return dataSourceId;
    }

    /**
     * Uses report keys that differ from the snapshot keys, and calls getTotalSize again instead of
     * reusing totalDSSize.
     */
    public HashMap<Object, Object> getSourceDetails() {

        HashMap<Object, Object> eachSourceDetails = new HashMap<>();

        eachSourceDetails.put("ENTITIES_COUNT", scannedFilesCount);
        eachSourceDetails.put("INCREMENTAL_IGNORED_COUNT", incrementalIgnoredFilesCount);
        eachSourceDetails.put("VIOLATIONS_COUNT", violationsCount);
        eachSourceDetails.put("ENTITY_SIZE", scannedEntitySize);
        eachSourceDetails.put("ALL_ENTITY_SIZE", getTotalSize());
        eachSourceDetails.put("IS_FULL_SIZE_AVILABLE", isFullSizeAvailable);
        eachSourceDetails.put("IS_EXECUTION_COMPLETED", isDSExecutionFinished);

        return eachSourceDetails;
    }

    /**
     * Produces the snapshot the constructor reads back, so the key names here and there must stay
     * identical.
     */
    public JSONObject getSourceInterimDetails() throws Exception{

        JSONObject detailsJson = new JSONObject();
        detailsJson.put("ENTITIES_SCANNED_COUNT", scannedFilesCount);
        detailsJson.put("INCREMENTAL_IGNORED_ENTITIES_COUNT", incrementalIgnoredFilesCount);
        detailsJson.put("VIOLATION_DATA_COUNT", violationsCount);
        detailsJson.put("SCANNED_ENTITIES_SIZE", scannedEntitySize.toString());
        detailsJson.put("SCANNING_SINCE", "");
        return detailsJson;
    }

}
