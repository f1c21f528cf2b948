/*
 * Shared base for collectors built from a DataCollectors row. It resolves the target table prefix,
 * server-based flag and storage type from the prefix row, creates the CollectionProgress that
 * process feeds, and builds table names. When DumpFileToDE calls back, callBack marks the progress
 * complete and tells CollectorManager and CrunchManager, keyed by collector id, generation key and
 * server id. Subclasses supply the expected count and progress.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.dumptode.DumpFileToDE;
import com.calvodex.dsp.fileanalysis.objects.reports.OndemandSuccessNotifier;
import com.calvodex.dsp.framework.component.datatable.StorageType;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DefaultDataCollector implements DataCollector, OndemandSuccessNotifier {
    protected Long collectorID;
    public Long reportGenUniqueKey;
    protected Long serverID;
    protected String tablePrefix;
    protected String displayName;
    protected Boolean isTableServerBased;
    protected StorageType storageType ;
    public CollectionProgress collectionProgress;
    public boolean getIsTableServerBased(){
        return this.isTableServerBased;
    }
    protected static Logger logger=Logger.getLogger("FileAnalysisLogger");

    /**
     * If reading the prefix row fails, the exception is printed, and the fields set later in the
     * try, including collectionProgress, stay null. The storage type is chosen by position: a
     * STORAGE_TYPE of 0 gives the first StorageType constant.
     */
    public DefaultDataCollector(Long tempServerId,Row row, Long tempReportGenUniqueKey) {
        serverID = tempServerId;
        collectorID = (Long) row.get("COLLECTOR_ID");
        displayName = (String) row.get("DISPLAY_NAME");
        Long tablePrefixId = (Long) row.get("PREFIX_ID");
        try {
            Row tablePrefixRow = DataTableUtil.getTablePrefixRow(tablePrefixId);
            tablePrefix = (String) tablePrefixRow.get("TABLE_PREFIX");
            isTableServerBased = (Boolean)tablePrefixRow.get("IS_SERVER_BASED_TABLE");
            storageType=StorageType.values()[Integer.parseInt(tablePrefixRow.get("STORAGE_TYPE").toString())];
            reportGenUniqueKey=tempReportGenUniqueKey;
            // Only data engine storage registers for the DumpFileToDE callback here;
            // DiskUsageCollector's constructors and AgentDataCollector.collect register on their
            // own.
            if(storageType.equals(StorageType.DATAENGINE)) {
                logger.info("registering for callback. serverId: "+tempServerId+" collector ID "+collectorID+" reportgenid "+tempReportGenUniqueKey);
                registerCallBack();
            }
            collectionProgress=new CollectionProgress(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses 0 as the generation key.
     */
    public DefaultDataCollector(Long tempServerId,Row row) {
        this(tempServerId,row,0l);
    }
    /**
     * Sets only the two ids; no row is read and no progress object is made.
     */
    public DefaultDataCollector(Long serverId,Long collectorId) {
        serverID=serverId;
        collectorID=collectorId;
    }

    /**
     * Overwrites the raw progress status with 1 and does not set the stopped flag.
     */
    public void stopCollection() throws Exception {
        collectionProgress.status = 1l ;
    }

    public Long getGenerationID() {
        return reportGenUniqueKey;
    }

    /**
     * Passes the metadata to collectionProgress.update; an exception thrown out of that call is
     * printed and gives false.
     */
    public Boolean process(ArrayList<Row> dataList,JSONObject metaData) {
        try {
            collectionProgress.update(metaData);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void updateScheduleStatus() {
    }

    public Long getCollectorID() {
        return collectorID;
    }

    /**
     * Server-based tables get the server id appended, so prefix DspFANMetadataReport with server 7
     * gives DspFANMetadataReport_7.
     */
    public String getTableName() {
        String returnString = getTablePrefix();
        if(isTableServerBased) {
            returnString = returnString + "_" + serverID;
        }
        return returnString;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public StorageType getStorageType() {
        return storageType;
    }

    public abstract long getExpectedCount();

    public abstract int calculateProgress() throws MaxCountUnknownException;
    public boolean isIncrementalScan(){
        return false;
    }
    public void registerCallBack(){
        DumpFileToDE.getInstance().registerCallBack(this);
    }

    /**
     * Progress is marked complete first, so a status of 3 can be reported by the time the managers
     * are told.
     */
    public void callBack() {
        collectionProgress.collectionCompleted();
        CollectorManager.getInstance().collectionCompleted(collectorID, reportGenUniqueKey,serverID);
        CrunchManager.getInstance().collectionCompleted(collectorID, reportGenUniqueKey,serverID);
    }

    @Override
    public Long getReportGenerationId() {
        return reportGenUniqueKey;
    }

    public CollectionProgress getCollectionProgress()
    {
        return collectionProgress;
    }
}
