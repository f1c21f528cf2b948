/*
 * Writes a batch of report records, given as JSON, into the local table named by a
 * CreatorReportActionDetails. It then advances that object's stored last USN to the highest USN it
 * wrote. setCreatorReportActionDetails must be called first, because that object supplies the
 * table name, sync type, last USN and the report-to-table column map. processData picks a
 * drop-and-add, resultant or actual update by sync type. Each update builds or fetches a
 * DataObject, edits rows in memory through updateDataInRow and commits with a persistence update.
 * tempUsnNo is instance state that only grows, so reusing a processor carries its maximum into
 * later batches.
 */
package com.calvodex.dsp.framework.component.base.creator.app.processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.base.creator.app.report.CreatorReportActionDetails;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorDataProcessor {

    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());
    /**
     * Read by every method for the table name, column map, sync type and USN bookkeeping.
     */
    private CreatorReportActionDetails creatorReportActionDetails;
    /**
     * Running maximum of the USN_NO values written so far. It starts at 0 and is never reset.
     */
    private Long tempUsnNo=0L;
    private String prefixLoggerString;

    /**
     * Must run before processData. Without it, the first sync-type check in processData hits a
     * null, and the RuntimeException handler logs it and returns IS_SUCCESS false.
     */
    public void setCreatorReportActionDetails(CreatorReportActionDetails obj) {
        this.creatorReportActionDetails = obj;
        this.prefixLoggerString ="Log for ReportID: " + obj.getReportId()+" , ";
    }

    /**
     * Always returns IS_SUCCESS and adds MESSAGE for most failures. For example, records with USNs
     * 5, 9 and 7 that are all written leave tempUsnNo at 9, so updateLastUsnNo(9) is called.
     */
    public JSONObject processData(JSONArray data) {
        JSONObject result = new JSONObject();
        boolean isSuccess = false;
        try{
            // Sync types are compared case-sensitively with equals. A type matching none of the
            // three runs nothing and returns false with no MESSAGE.
            if(this.creatorReportActionDetails.getSyncType().equals(DSPCreatorConstants.SyncType.DROP_AND_ADD_SYNC.getValue())){
                if(dropAndAddSyncTableUpdate(data)){
                    isSuccess = true;
                    logger.log(Level.FINE,prefixLoggerString+"DROP_AND_ADD_SYNC success for table: "+this.creatorReportActionDetails.getUpdateTableName());
                }else{
                    logger.log(Level.SEVERE,prefixLoggerString+"DROP_AND_ADD_SYNC failed for table: "+this.creatorReportActionDetails.getUpdateTableName());
                    result.put(DSPCreatorConstants.DataProcessorConstants.MESSAGE.getValue(),"Table "+creatorReportActionDetails.getUpdateTableName()+" update failed while doing DROP_AND_ADD_SYNC update");
                }
            }else if(this.creatorReportActionDetails.getSyncType().equals(DSPCreatorConstants.SyncType.RESULTANT_SYNC.getValue())){
                if(resultantSyncTableUpdate(data)){
                    isSuccess = true;
                    logger.log(Level.FINE,prefixLoggerString+"RESULTANT_SYNC success for table: "+this.creatorReportActionDetails.getUpdateTableName());
                }else{
                    logger.log(Level.SEVERE,prefixLoggerString+"RESULTANT_SYNC failed for table: "+this.creatorReportActionDetails.getUpdateTableName());
                    result.put(DSPCreatorConstants.DataProcessorConstants.MESSAGE.getValue(),"Table "+creatorReportActionDetails.getUpdateTableName()+" update failed while doing RESULTANT_SYNC update");
                }
            }else if(this.creatorReportActionDetails.getSyncType().equals(DSPCreatorConstants.SyncType.ACTUAL_SYNC.getValue())){
                if(actualSyncTableUpdate(data)){
                    isSuccess = true;
                    logger.log(Level.FINE,prefixLoggerString+"ACTUAL_SYNC success for table: "+this.creatorReportActionDetails.getUpdateTableName());
                }else{
                    logger.log(Level.SEVERE,prefixLoggerString+"ACTUAL_SYNC failed for table: "+this.creatorReportActionDetails.getUpdateTableName());
                    result.put(DSPCreatorConstants.DataProcessorConstants.MESSAGE.getValue(),"Table "+creatorReportActionDetails.getUpdateTableName()+" update failed while doing ACTUAL_SYNC update");
                }
            }
            // The USN moves only after the table commit. If that update fails, the rows stay
            // written but IS_SUCCESS comes back false.
            if(isSuccess){
                // The data argument is ignored; the value is the instance's running maximum. A
                // batch that writes nothing leaves the earlier maximum, or 0 on a new instance.
                long usnNo = getLastUsnNo(data);
                if(!this.creatorReportActionDetails.updateLastUsnNo(usnNo)){
                    throw new RuntimeException("Exception while updating USN NO: "+usnNo);
                }
            }
        }catch(RuntimeException ex){
            String msg = prefixLoggerString+" Exception in processData Method ";
            logger.log(Level.SEVERE,msg,ex);
        }catch(Exception ex){
            String msg = prefixLoggerString+"Exception while processing data in Table "+this.creatorReportActionDetails.getUpdateTableName()+" ";
            logger.log(Level.SEVERE,msg,ex);
            result.put(DSPCreatorConstants.DataProcessorConstants.MESSAGE.getValue(),"Exception while updating data in Table "+this.creatorReportActionDetails.getUpdateTableName());
        }
        result.put(DSPCreatorConstants.DataProcessorConstants.IS_SUCCESS.getValue(),isSuccess);
        return result;
    }

    /**
     * Appends every record as a new row, with no check for an existing unique id, so a repeated id
     * becomes a second row.
     */
    private boolean dropAndAddSyncTableUpdate(JSONArray data) throws DataAccessException {
        boolean isSuccess = false;
        try {
            boolean addAll = true;
            // A last USN of 0 marks a first sync, and only then is the table emptied. Later calls
            // only append.
            if (this.creatorReportActionDetails.getLastUsnNo() == 0L) {
                logger.log(Level.INFO, "Going to Delete data from Table: " + this.creatorReportActionDetails.getUpdateTableName() + " for DropAndAddSync.");
                // The delete commits on its own. If the insert below then fails, the table stays
                // empty. A failed delete skips the insert and returns false.
                addAll = deleteAllDataFromTable(this.creatorReportActionDetails.getUpdateTableName());
            }
            if (addAll) {
                try {
                    // A null or empty data array adds no rows, yet addDataInDo returns true and
                    // the run counts as success.
                    DataObject dataObject = new WritableDataObject();
                    addDataInDo(dataObject, data);
                    CommonUtil.getPersistenceLite().update(dataObject);
                    isSuccess = true;
                } catch (DataAccessException e) {
                    throw e;
                } catch (Exception e) {
                    String msg = prefixLoggerString + "Exception while update data in Table ";
                    logger.log(Level.SEVERE, msg, e);
                }
            }
        } catch (DataAccessException ex) {
            throw ex;
        } catch (Exception ex) {
            String msg = prefixLoggerString + "Exception while calling dropTable Method ";
            logger.log(Level.SEVERE, msg, ex);
        }
        return isSuccess;
    }

    /**
     * Upserts each record by unique id and never deletes, whatever a record's state. A null list
     * returns false.
     */
    private boolean actualSyncTableUpdate(JSONArray dataList) throws DataAccessException {
        boolean isSuccess = false;
        if (dataList != null) {
            try {
                DataObject dataObject = getDataObject(dataList);
                // A non-JSONObject element throws ClassCastException, which the generic catch
                // turns into false. Nothing is committed, because the single update comes after
                // the loop.
                for(Object data : dataList){
                    JSONObject dataObj = (JSONObject)data;
                    if (updateDataInDo(dataObject, dataObj)) {
                        updateTempUsnNo(dataObj);
                    }
                }
                // One commit for the whole batch, so a failure earlier in the loop writes none of
                // it.
                CommonUtil.getPersistenceLite().update(dataObject);
                isSuccess = true;
            }catch (DataAccessException ex) {
                throw ex;
            } catch (Exception ex) {
                String msg = prefixLoggerString + "Exception in Actual sync method ";
                logger.log(Level.SEVERE, msg, ex);
            }
        }
        return isSuccess;
    }

    /**
     * Same upsert as actualSyncTableUpdate, except that records whose state equals DELETED remove
     * the matching row.
     */
    private boolean resultantSyncTableUpdate(JSONArray dataList) throws DataAccessException {
        boolean isSuccess = false;
        if (dataList != null) {
            try {
                DataObject dataObject = getDataObject(dataList);
                dataList.forEach(data -> {
                });
                for(Object data : dataList){
                    JSONObject dataObj = (JSONObject)data;
                    // A record without the state key makes getString throw, which fails the whole
                    // batch through the generic catch.
                    if(dataObj.getString(DSPCreatorConstants.DataState.STATE.getValue()).equals(DSPCreatorConstants.DataState.DELETED.getValue())){
                        if(deleteDataInDo(dataObject, dataObj)){
                            // deleteDataInDo returns true even when no row matched, so a delete of
                            // an unknown id still advances the USN.
                            updateTempUsnNo(dataObj);
                        }
                    }else{
                        if(updateDataInDo(dataObject, dataObj)){
                            updateTempUsnNo(dataObj);
                        }
                    }
                }
                CommonUtil.getPersistenceLite().update(dataObject);
                isSuccess = true;
            }catch (DataAccessException ex) {
                throw ex;
            } catch (Exception ex) {
                String msg = prefixLoggerString + "Exception in resultant sync method ";
                logger.log(Level.SEVERE, msg, ex);
            }
        }
        return isSuccess;
    }

    /**
     * Fetches only the UNIQUE_ID and PK_ID columns of the existing rows whose unique id appears in
     * the batch. All later getRow lookups search this in-memory result, not the database.
     */
    private DataObject getDataObject(JSONArray data) throws DataAccessException {
        ArrayList uniqueIdList = ServerUtil.getSingleValFromJsonArrayObject(data,DSPCreatorConstants.UNIQUE_ID.getValue());
        Column uniqueIdCol = new Column(this.creatorReportActionDetails.getUpdateTableName(),DSPCreatorConstants.UNIQUE_ID.getValue());
        Column pkCol = new Column(this.creatorReportActionDetails.getUpdateTableName(),DSPCreatorConstants.PK_ID.getValue());
        Criteria criteria = new Criteria(uniqueIdCol,uniqueIdList.toArray(),QueryConstants.IN);
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table(this.creatorReportActionDetails.getUpdateTableName()));
        selectQuery.addSelectColumn(uniqueIdCol);
        selectQuery.addSelectColumn(pkCol);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
        return dataObject;
    }
    
    private boolean hasRow(DataObject dataObject,Long uniqueId) throws DataAccessException {
        boolean hasRow = false;
        Row row = getRow(dataObject, uniqueId);
        if(row!=null){
            hasRow = true;
        }
        return hasRow;
    }
    
    /**
     * A record without UNIQUE_ID is looked up as -1.
     */
    private Row getRow(DataObject dataObject,JSONObject object) throws DataAccessException {
        return getRow(dataObject, getUniqueIdFromJsonObject(object));
    }
    
    /**
     * Searches the given DataObject only and returns null when no row has the id.
     */
    private Row getRow(DataObject dataObject,Long uniqueId) throws DataAccessException {
        Column uniqueIdCol = new Column(this.creatorReportActionDetails.getUpdateTableName(),DSPCreatorConstants.UNIQUE_ID.getValue());
        Criteria criteria = new Criteria(uniqueIdCol,uniqueId,QueryConstants.EQUAL);
        Row row = dataObject.getRow(this.creatorReportActionDetails.getUpdateTableName(),criteria);
        return row;
    }

    /**
     * Ignores its argument and returns tempUsnNo.
     */
    private Long getLastUsnNo(JSONArray data) {
        return tempUsnNo;
    }

    /**
     * Keeps the larger value. For example, 4 and then USN 10 gives 10, and a later 7 leaves 10. A
     * record without USN_NO makes getLong throw, which fails the calling batch.
     */
    private void updateTempUsnNo(JSONObject obj) {
        if (obj != null) {
            tempUsnNo = Math.max(obj.getLong(DSPCreatorConstants.USN_NO.getValue()), tempUsnNo);
        }
    }

    /**
     * Returns false on failures other than DataAccessException, which it rethrows.
     */
    private boolean deleteAllDataFromTable(String tableName) throws DataAccessException {
        boolean isSuccess =false;
        try{
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, (Row) null);
            // Deletes the loaded rows with a null Criteria. The following update commits this on
            // its own, before any insert.
            dataObject.deleteRows(tableName, (Criteria) null);
            CommonUtil.getPersistenceLite().update(dataObject);
            isSuccess = true;
        }catch(DataAccessException e){
            throw e;
        }catch(Exception e){
            String msg = prefixLoggerString+"Exception in dropTable method while removing all data from table "+ this.creatorReportActionDetails.getUpdateTableName()+" ";
            logger.log(Level.SEVERE,msg,e);
        }
        return isSuccess;
    }
    
    /**
     * A null or empty list returns true.
     */
    private boolean addDataInDo(DataObject dataObject, JSONArray dataList) throws DataAccessException {
        if(dataList!=null && dataList.length() >0){
            boolean isSuccess = false;
            for(Object objData : dataList){
                JSONObject data = (JSONObject)objData;
                isSuccess = addDataInDo(dataObject,data);
                if(isSuccess){
                    updateTempUsnNo(data);
                }
            }
            // Only the last record's outcome is returned, because each loop pass overwrites
            // isSuccess.
            return isSuccess;
        }
        return true;
    }

    /**
     * Returns false only for null data. Otherwise it adds a new row built from the column map.
     */
    private boolean addDataInDo(DataObject dataObject, JSONObject data) throws DataAccessException {
        if (data == null) {
            return false;
        }
        Row row = new Row(this.creatorReportActionDetails.getUpdateTableName());
        updateDataInRow(row, data);
        dataObject.addRow(row);
        return true;
    }

    /**
     * An existing row has its mapped columns overwritten and is marked updated. A record with no
     * existing row is added as new. Returns false for a null record or a null DataObject.
     */
    private boolean updateDataInDo(DataObject dataObject,JSONObject data) throws DataAccessException {
        if(data == null || dataObject == null){
            return false;
        }
        boolean isUpdated = false;
        Row row = getRow(dataObject, data);
        if (row != null) {
            updateDataInRow(row, data);
            dataObject.updateRow(row);
            isUpdated = true;
        }else{
            // A unique id absent from the fetched DataObject is treated as a new record.
            isUpdated = addDataInDo(dataObject, data);
        }
        return isUpdated;
    }

    /**
     * Throws on null data, unlike updateDataInDo, which returns false.
     */
    private boolean deleteDataInDo(DataObject dataObject, JSONObject data) throws DataAccessException {
        if (data == null) {
            throw new NullPointerException("data obj is null");
        }
        Row row = getRow(dataObject, data);
        if (row != null) {
            dataObject.deleteRow(row);
        }
        // Returns true whether or not a row was found and deleted.
        return true;
    }

    /**
     * For each report column in the map, writes that column's value as a string to its mapped
     * table column. For example, data {a:5} with the map {a to COL_A, b to COL_B} sets COL_A to
     * "5" and COL_B to null.
     */
    public void updateDataInRow(Row row, JSONObject data) {
        if (data == null) {
            throw new NullPointerException("Given JSONObject is null");
        } else if (row == null) {
            throw new NullPointerException("Given Row is null");
        }
        HashMap<String, String> colMap = creatorReportActionDetails.getResponseTableColumnMap();
        for (String reportCol : colMap.keySet()) {
            String tableCol = colMap.get(reportCol);
            String val = null;
            // A key missing from the record writes null, so an update clears that column instead
            // of keeping the old value.
            if(data.has(reportCol)){
                val = data.get(reportCol).toString();
            }
            row.set(tableCol, val);
        }
        // Then sets the unique-id column as a long, replacing any string the loop wrote there. A
        // record without UNIQUE_ID throws here.
        row.set(colMap.get(DSPCreatorConstants.UNIQUE_ID.getValue()),data.getLong(DSPCreatorConstants.UNIQUE_ID.getValue()));
    }

    private Long[] getUniqueIdListFromJsonArray(JSONArray dataList){
        Long[] uniqueIdList = new Long [dataList.length()];
        for(int i=0;i<dataList.length();i++){
            JSONObject  data = dataList.getJSONObject(i);
            uniqueIdList[i]= getUniqueIdFromJsonObject(data);
        }
        return uniqueIdList;
    }
    
    /**
     * Returns -1 for a null record or a missing UNIQUE_ID. The long is autoboxed to Long on
     * return.
     */
    private Long getUniqueIdFromJsonObject(JSONObject data) {
        long uniqueId = -1;
        if(data!=null && data.has(DSPCreatorConstants.UNIQUE_ID.getValue())){
            uniqueId = data.getLong(DSPCreatorConstants.UNIQUE_ID.getValue());
        }
        return uniqueId;
    }
}
