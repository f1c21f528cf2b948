/*
 * Loads and holds one report's sync settings from the persistence layer: the target table name,
 * the sync type, the last USN, a data processor instance, and a map from report column names to
 * table column names. The constructor runs setupBaseDetails first and setupColumnMapDetails
 * second. The processor created in between is handed this object, so it can read these settings
 * and call updateLastUsnNo, which changes the cached USN and writes it back to the report's row.
 */
package com.calvodex.dsp.framework.component.base.creator.app.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.creator.app.processor.CreatorDataProcessor;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

public class CreatorReportActionDetails {

    /**
     * Key of this report's rows in both configuration tables.
     */
    private final Long reportId;
    private String updateTableName;
    private Long syncType;
    /**
     * Last USN seen; held in memory and written back through updateLastUsnNo.
     */
    private Long usnNo;
    private CreatorDataProcessor dataProcessor;
    private HashMap<String, String> responseTableColumnMap;

    public CreatorReportActionDetails(Long reportId) throws Exception {
        this.reportId = reportId;
        setupBaseDetails();
        setupColumnMapDetails();
    }

    /**
     * If no row matches the report id, the table name, sync type, USN and processor all stay null.
     */
    private void setupBaseDetails() throws Exception {
        Criteria criteria = new Criteria(new Column("DSPCreatorReportActionDetails", "REPORT_ID"), this.reportId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorReportActionDetails", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("DSPCreatorReportActionDetails");
            this.updateTableName = row.getString("UPDATE_TABLE_NAME");
            this.syncType = row.getLong("SYNC_TYPE");
            // A drop-and-add sync (type 3) starts from USN 0 whatever value is stored, so every
            // record is requested again; other types resume from the stored USN_NO.
            this.usnNo = syncType.equals(DSPCreatorConstants.SyncType.DROP_AND_ADD_SYNC.getValue()) ? 0L : row.getLong("USN_NO");
            // The processor receives this object before setupColumnMapDetails runs, so the column
            // map is still null at that moment.
            this.dataProcessor = getClassObject(row.getString("DATA_PROCESSOR_CLASS_NAME"), this);
        }
    }

    /**
     * Creates the processor by reflection from its class name; the class must be loadable and have
     * an accessible no-argument constructor, or this throws.
     */
    private CreatorDataProcessor getClassObject(String className, CreatorReportActionDetails obj) throws Exception {
        Class<CreatorDataProcessor> classToInvoke = (Class<CreatorDataProcessor>) Class.forName(className);
        CreatorDataProcessor processor = classToInvoke.newInstance();
        processor.setCreatorReportActionDetails(obj);
        return processor;
    }

    /**
     * With no rows the map is empty; if a report column name repeats, the last row read wins.
     */
    private void setupColumnMapDetails() throws Exception {
        this.responseTableColumnMap = new HashMap<>();
        Criteria criteria = new Criteria(new Column("DSPCreatorReportTableColumnMap", "REPORT_ID"), this.reportId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorReportTableColumnMap", criteria);
        Iterator<Row> iterator = dataObject.getRows("DSPCreatorReportTableColumnMap");
        iterator.forEachRemaining(row -> {
            String reportColName = row.getString("REPORT_COLUMN_NAME");
            String tableColName = row.getString("TABLE_COLUMN_NAME");
            this.responseTableColumnMap.put(reportColName, tableColName);
        });
    }

    public Long getLastUsnNo() {
        return this.usnNo;
    }

    /**
     * Changes the cached USN first and then persists it; returns true whenever the write does not
     * throw.
     */
    public boolean updateLastUsnNo(Long usnNo) throws DataAccessException {
        this.usnNo = usnNo;
        return updateLastUsnNoInDB(usnNo);
    }

    /**
     * Fetches the report's row again and sets only USN_NO before writing the row back.
     */
    private boolean updateLastUsnNoInDB(Long usnNo) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("DSPCreatorReportActionDetails", "REPORT_ID"), this.reportId, 0);
        DataObject dataObject = DataAccess.get("DSPCreatorReportActionDetails", criteria);
        Row row = dataObject.getRow("DSPCreatorReportActionDetails");
        row.set("USN_NO", usnNo);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
        return true;
    }

    public Long getReportId() {
        return reportId;
    }

    public String getUpdateTableName() {
        return updateTableName;
    }

    public Long getSyncType() {
        return syncType;
    }

    public Long getUsnNo() {
        return usnNo;
    }

    public CreatorDataProcessor getDataProcessor() {
        return dataProcessor;
    }

    public HashMap<String, String> getResponseTableColumnMap() {
        return responseTableColumnMap;
    }
}
