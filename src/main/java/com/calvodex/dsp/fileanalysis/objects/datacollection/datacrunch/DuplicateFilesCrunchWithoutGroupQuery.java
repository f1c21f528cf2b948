/*
 * Finds duplicate files on one server by paging through a search view sorted on the enabled match
 * fields (size, last write time, name) and comparing each record only with the record before it,
 * so matching files must arrive next to each other. runCrunch first deletes the server's earlier
 * rows, looks up the search view through CrunchViewMapping, then reads pages using a search-after
 * token that the view returns. Consecutive matching records share a group id. The first record of
 * each group is held back until a non-matching record arrives, so its row can carry the group's
 * final file count. Rows go to the DuplicateFilesCrunch table in batches, and the crunches that
 * depend on this one are started in every outcome.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuplicateFilesCrunchWithoutGroupQuery extends DataCruncher {
    /**
     * Match settings whose boolean keys "Size", "Last_Modification" and "Name" choose the compared
     * fields; only the three-argument constructor loads it.
     */
    private JSONObject duplicateFilesConfig = null;
    public static Long junkFiles = null;
    public static Long fileTypeDistribution = null;
    public static Long fileCreationDistribution = null;
    /**
     * Page size for each search-view request, and also the step by which runCrunch advances
     * searchOffset.
     */
    private static final long MAX_ROW_COUNT = 10000l;
    /**
     * Delete query template; deletePreviousCrunchDataFromDE replaces $(server_id) with this
     * crunch's server id.
     */
    private static final String DE_DELETE_QUERY = "(SERVER_ID:($(server_id)))";

    public DuplicateFilesCrunchWithoutGroupQuery(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper) {
        super(serverId, collectorRow, crunchWrapper);
        tableName = "DuplicateFilesCrunch";
        updateDuplicateFilesConfig();
    }

    private void updateDuplicateFilesConfig() {
        duplicateFilesConfig = new JSONObject(FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.DUPLICATE_SCAN_CONFIG.reportNameId).toString());
    }

    public DuplicateFilesCrunchWithoutGroupQuery(Long serverId, Long crunchId) {
        super(serverId, crunchId);
    }

    /**
     * startValue stays 1 on every call because paging moves forward through the SEARCH_AFTER
     * token. totalCount passes back the total the view reported on the previous page, which is 0
     * on the first request.
     */
    private JSONObject constructCriteria(String searchAfter, Long totalCount) {
        JSONObject jObj = new JSONObject();
        JSONObject pageCriteria = new JSONObject();
        try {
            pageCriteria.put("rangeValue", MAX_ROW_COUNT);
            pageCriteria.put("startValue", 1);
            pageCriteria.put("totalCount", totalCount);
            jObj.put("PAGE_CRITERIA", pageCriteria);
            if (searchAfter != null) {
                jObj.put("SEARCH_AFTER", searchAfter);
            }
            jObj.put("SORT_MULTICOLUMN_DATA", ServerUtil.getInstance().HashMapToJSONObject(constructSortCriteria()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * Builds a comma-separated column list and strips the trailing comma. With no field enabled,
     * substring(0, -1) throws, the exception is caught, and an empty string is returned.
     */
    private String constructGroupCriteria() {
        String groupStr = "";
        try {
            if (duplicateFilesConfig.getBoolean("Size")) {
                groupStr = groupStr + "FILE_SIZE,";
            }
            if (duplicateFilesConfig.getBoolean("Last_Modification")) {
                groupStr = groupStr + "LAST_WRITE_TIME,";
            }
            if (duplicateFilesConfig.getBoolean("Name")) {
                groupStr = groupStr + "FILE_FOLDER_NAME,";
            }
            groupStr = groupStr.substring(0, groupStr.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupStr;
    }

    /**
     * Every enabled column is sorted DESC so that records with equal values come out next to each
     * other. The adjacency comparison in runCrunch relies on that order.
     */
    private HashMap<String, Object> constructSortCriteria() {
        HashMap<String, Object> orderByMap = new HashMap<>();
        String sortStr = "";
        String sortOrder = "ASC";
        try {
            ArrayList<String> columns = new ArrayList<>();
            if (duplicateFilesConfig.getBoolean("Size")) {
                columns.add("FILE_SIZE");
            }
            if (duplicateFilesConfig.getBoolean("Last_Modification")) {
                columns.add("LAST_WRITE_TIME");
            }
            if (duplicateFilesConfig.getBoolean("Name")) {
                columns.add("FILE_FOLDER_NAME");
            }
            ArrayList<HashMap<String, String>> sortColumnList = new ArrayList<>();
            for (String column : columns) {
                HashMap<String, String> map = new HashMap<>();
                map.put("sortColumn", column);
                map.put("sortOrder", "DESC");
                sortColumnList.add(map);
            }
            orderByMap.put("sortColumnList", sortColumnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderByMap;
    }

    /**
     * Builds equality criteria from one report's values for each enabled field, with a page of
     * 2000 rows starting at offset.
     */
    private JSONObject constructSearchCriteria(HashMap<String, Object> report, Long offset, Long totalCount) {
        JSONObject jObj = new JSONObject();
        JSONObject pageCriteria = new JSONObject();
        try {
            if (duplicateFilesConfig.getBoolean("Size")) {
                jObj.put("FILE_SIZE_CRITERIA", report.get("FILE_SIZE"));
            }
            if (duplicateFilesConfig.getBoolean("Last_Modification")) {
                jObj.put("LAST_WRITE_TIME_CRITERIA", report.get("LAST_WRITE_TIME"));
            }
            if (duplicateFilesConfig.getBoolean("Name")) {
                jObj.put("FILE_NAME_CRITERIA", report.get("FILE_FOLDER_NAME"));
            }
            pageCriteria.put("rangeValue", 2000L);
            pageCriteria.put("startValue", offset);
            pageCriteria.put("totalCount", totalCount);
            jObj.put("PAGE_CRITERIA", pageCriteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * Inner, non-static class so it can read the outer config, serverID and reportGenerationID.
     * Only the fields for enabled criteria are filled; the others stay null.
     */
    public class FileMetadataWrapper{
        public String fileName;
        public Long fileSize;
        public Long lastWriteTime;
        HashMap<String,Object> fileMetadata;
        private boolean isDuplicate;
        /**
         * Stays 0 for every group member except the first, which duplicateCopyFound raises to at
         * least 2.
         */
        private Long count = 0l;
        private Long groupId; 

        /**
         * An enabled field missing from the record causes an exception here; runCrunch catches it
         * per record and skips that record.
         */
        public FileMetadataWrapper(HashMap<String,Object> searchReport) throws JSONException{
            if (duplicateFilesConfig.getBoolean("Name")) {
                fileName = searchReport.get("FILE_FOLDER_NAME").toString();
            }
            if (duplicateFilesConfig.getBoolean("Size")) {
                fileSize = Long.parseLong(searchReport.get("FILE_SIZE").toString());
                
            }
            if (duplicateFilesConfig.getBoolean("Last_Modification")) {
                lastWriteTime = Long.parseLong(searchReport.get("LAST_WRITE_TIME").toString());
            }
            fileMetadata = searchReport;

        }

        /**
         * A field is compared only when both sides hold a non-null value, so a field that is
         * disabled never blocks a match. For example, with Size and Name enabled, sizes 100 and
         * 100 but names "a.txt" and "b.txt" return false.
         */
        public boolean checkDuplicate(FileMetadataWrapper newFileMetadata){
            boolean status = true;
            if(fileSize != null && newFileMetadata.fileSize != null && !fileSize.equals(newFileMetadata.fileSize)){
                status = false;
            }
            if(status && lastWriteTime  != null && newFileMetadata.lastWriteTime !=null && !lastWriteTime.equals(newFileMetadata.lastWriteTime) ){
                status = false;
            }
            if(status && fileName != null && newFileMetadata.fileName !=null && !fileName.equals(newFileMetadata.fileName)){
                status = false;
            }
            return status;
        }

        public void markAsDuplicate(Long groupId){
            this.isDuplicate = true;
            this.groupId = groupId;
        }
        
        public boolean isDuplicate(){
            return this.isDuplicate;
        }

        /**
         * Called on the group's first record once per copy found. The first call sets 2, counting
         * the record and its copy, and each later call adds one, so three identical files leave
         * count at 3.
         */
        public void duplicateCopyFound(){
            this.isDuplicate = true;
            if(this.count == 0){
                this.count = 2L;
            }
            else{
                this.count++;
            }
        }

        public Row constructDuplicateCrunchRow(){
            Row row = new Row("DuplicateFilesCrunch");
            row.set("SERVER_ID", serverID);
                
            row.set("FILE_FOLDER_NAME", fileMetadata.get("FILE_FOLDER_NAME"));
            
            row.set("DRIVE_LETTER", fileMetadata.get("DRIVE_LETTER"));
            row.set("SERVERNAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
            
            row.set("LOCAL_PATH", fileMetadata.get("LOCAL_PATH"));
            
            row.set("FILE_SIZE", fileMetadata.get("FILE_SIZE"));

            row.set("LAST_WRITE_TIME", fileMetadata.get("LAST_WRITE_TIME"));

            row.set("LAST_ACCESS_TIME",  fileMetadata.get("LAST_ACCESS_TIME"));

            row.set("CREATION_TIME",  fileMetadata.get("CREATION_TIME"));

            row.set("FILETYPE_EXTENSION", fileMetadata.get("FILETYPE_EXTENSION"));
            
            // The category value is read from the record key FILETYPE_EXTENSION_CATEGORY, not from
            // a key with the column's own name.
            row.set("FILETYPE_CATEGORY", fileMetadata.get("FILETYPE_EXTENSION_CATEGORY"));
            
            row.set("YEAR_CREATED", fileMetadata.get("YEAR_CREATED"));
            
            
            row.set("GROUP_ID", groupId);

            // Non-zero only for the group's first record; the rows of the other copies are written
            // with 0.
            row.set("TOTAL_FILES", count );

            row.set("FILE_OWNER" , fileMetadata.get("FILE_OWNER"));

            row.set("SORTABLE_LOCAL_PATH", fileMetadata.get("SORTABLE_LOCAL_PATH"));

            // Only the first record of each group reaches count 2 or more, so each group has
            // exactly one row with TO_SHOW true.
            boolean toShow = false;
            if(count >= 2l){
                toShow = true;
            }
            row.set("TO_SHOW", toShow);

            row.set("REPORT_GENERATION_ID",reportGenerationID);
            
            return row;
        }

    }

    @Override
    public synchronized Long runCrunch() {
        // Returned as 3 when the run finishes or no match field is enabled; any caught failure
        // changes it to 2.
        Long status = 3L;
        try {
            FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
            // With no match field enabled, nothing can be compared. The early return still passes
            // through the finally block, so dependent crunches run anyway.
            if (!duplicateFilesConfig.getBoolean("Name") && !duplicateFilesConfig.getBoolean("Size") && !duplicateFilesConfig.getBoolean("Last_Modification")) {
                return status;
            }
            logger.info("Running crunch for DuplicateFilesCrunchWithoutGroupByQuery serverID " + serverID + " crunch id " + crunchID);
           
            JSONObject searchViewResult = new JSONObject();
            Criteria criteria = new Criteria(Column.getColumn("CrunchViewMapping", "CRUNCH_ID"), crunchID, 0);

            Long startTime = System.currentTimeMillis();

            //delete any existing reports
            deletePreviousCrunchDataFromDE();
            DataObject dObj = CommonUtil.getPersistence().get("CrunchViewMapping", criteria);
            Set<Row> existingViewIdSet = new HashSet<>();
            AnalysisReportView DuplicateFilesCrunchSearchView = null;
            // If no mapping row is named DuplicateFilesCrunchSearchView, the view stays null. The
            // first page request then fails inside the loop, which sets status 2, and the loop
            // ends because the total is still 0.
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("CrunchViewMapping");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long viewId = (Long) row.get("REPORT_VIEW_ID");
                    if (row.get("REPORT_VIEW_NAME").equals("DuplicateFilesCrunchSearchView")) {
                        DuplicateFilesCrunchSearchView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);
                    }
                }
            }
            // Holds the previous record across page boundaries, so a group that spans two pages
            // stays in one group.
            FileMetadataWrapper tempMetadata = null;
            JSONArray dataList = new JSONArray();//Duplicate records are batched here before being added to DE
            // Incremented before use, so the first group gets id 1.
            Long groupId = 0L;
            Long totalSearchCount = 0L;
            Long searchOffset = 1L;
            String searchAfter = null;
            // Runs at least once and continues while the reported total exceeds the offset. With a
            // total of 25000, the offset becomes 10001, then 20001, then 30001, so three pages are
            // read.
            do {
                try {
                    JSONObject searchJObj = constructCriteria(searchAfter, totalSearchCount);
                    searchViewResult = DuplicateFilesCrunchSearchView.getViewDataAsRawFormat(searchJObj, ReportViewConstants.ReturnType.TABLE_VIEW);
                    List<Object> searchReportList = ServerUtil.JsonObjectArrayToList((JSONArray) searchViewResult.get("reportList"));
                    totalSearchCount = searchViewResult.getLong("TotalCount");
                    // The next request resumes after this token instead of using a numeric start
                    // position.
                    searchAfter = searchViewResult.get("searchAfter").toString();
                    for(Object searchReportObject : searchReportList){
                        try{
                            HashMap<String,Object> searchReport = (HashMap<String,Object>)searchReportObject;
                            FileMetadataWrapper fileMetadata = new FileMetadataWrapper(searchReport);
                            if(tempMetadata != null){
                                if(tempMetadata.checkDuplicate(fileMetadata)){
                                    //Duplicate copy found
                                    Row row;
                                    // Only a record's first match gives it a new group id; later
                                    // matches reuse it.
                                    if(!tempMetadata.isDuplicate()){
                                        tempMetadata.markAsDuplicate(++groupId);
                                    }
                                    tempMetadata.duplicateCopyFound();
                                    fileMetadata.markAsDuplicate(tempMetadata.groupId);
                                    // A copy's row is queued at once, while the group's first
                                    // record waits until its count is final.
                                    row = fileMetadata.constructDuplicateCrunchRow();
                                    dataList = processRow(dataList, row);
                                }
                                else{
                                    // A non-matching record closes the current group, so the held
                                    // first record is written now with its final count before it
                                    // is replaced.
                                    if(tempMetadata.isDuplicate){
                                        Row row = tempMetadata.constructDuplicateCrunchRow();
                                        dataList = processRow(dataList, row);
                                    }
                                    tempMetadata = fileMetadata;
                                }
                            }
                            else{
                                tempMetadata = fileMetadata;
                            }
                        }
                        catch(Exception e){
                            // A bad record is skipped without ending the page or the run.
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    // Discards rows that were batched but not yet sent; batches already flushed by
                    // processRow stay in the table. The loop condition still uses the last
                    // reported total, so further pages may be read.
                    dataList = new JSONArray();
                    status = 2L;
                    logger.info("Exception while inserting data into DuplicateFilesCrunch");
                    ex.printStackTrace();
                }
                searchOffset += MAX_ROW_COUNT;
            } while (totalSearchCount > searchOffset);
            // The first file of the last duplicate group is only written once a different file follows
            if (tempMetadata != null && tempMetadata.isDuplicate()) {
                dataList = processRow(dataList, tempMetadata.constructDuplicateCrunchRow());
            }
            // Sends the remaining batch, which may be empty.
            DECurdOperation.addData(tableName, dataList);
        } catch (Exception e) {
            status = 2L;
            logger.log(Level.SEVERE, "Error while running duplicatefilescrunch. ", e);
        } finally {
            try {
                // Runs after success, failure or the early return alike. Its own failure is logged
                // and does not change status.
                runDependentCrunches();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Couldn't initiate dependent crunches.", e);
            }
        }
        return status;
    }

    @Override
    boolean checkCrunchPrerequisites() {
        return CrunchUtil.checkDEAvailability();
    }

    private void deletePreviousCrunchDataFromDE() throws Exception {
        String deleteQuery = StringUtils.replace(DE_DELETE_QUERY, "$(server_id)", serverID.toString());
        try {
            JSONObject deResponse = DECurdOperation.deleteData(tableName, deleteQuery);
            logger.log(Level.INFO, "DuplicateFilesCrunch Delete previous records response is:" + deResponse.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while duplicatefilescrunch reports " + deleteQuery, e);
            throw e;
        }
    }


    /**
     * The flush happens before adding when the batch already holds 2000 rows, so each sent batch
     * has exactly 2000 rows. The array may be replaced, so callers must keep the returned
     * reference.
     */
    private JSONArray processRow(JSONArray dataList, Row row) throws Exception {
        if(dataList.length()>=2000){
            DECurdOperation.addData(tableName, dataList);
            dataList = new JSONArray();
        }
        dataList.put(getJSONArrayFromRow(row));
        return dataList;
    }

    /**
     * Turns a row into a positional array of strings in getColumns order. generateValues fills
     * generated column values first, a UniqueValueHolder is unwrapped to its value, and null
     * becomes an empty string.
     */
    private JSONArray getJSONArrayFromRow(Row row) throws DataAccessException {
        JSONArray rowJSONArray = new JSONArray();
        String strVal;
        DataAccess.generateValues(row);
        for(Object o : row.getColumns()){
            String columnName = (String) o;
            Object columnValue = row.get(columnName);
            if(columnValue!=null){
                if(columnValue instanceof UniqueValueHolder){
                    strVal = ((UniqueValueHolder) columnValue).getValue().toString();
                } else {
                    strVal = columnValue.toString();
                }
            }else{
                strVal = "";
            }
            rowJSONArray.put(strVal);
        }
        return rowJSONArray;
    }

    private void runDependentCrunches() {
        // Starts every crunch whose enum flag dependantOnDuplicateCrunch is true, for this server.
        CrunchManager.getInstance().runCrunch(crunchEnum -> crunchEnum.dependantOnDuplicateCrunch, serverID);
    }
}
