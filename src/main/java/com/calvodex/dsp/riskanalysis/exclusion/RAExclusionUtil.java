/*
 * Reads and rewrites the three risk-analysis scan exclusion tables (time windows, folder paths and
 * file types) and returns the results as HashMaps. The three list-save methods follow one pattern:
 * load every row with a RECORD_ID not equal to -1, delete those rows and persist the deletion,
 * then add one row per submitted entry and persist again, so each save replaces the whole stored
 * list. The read methods turn rows into parallel string lists keyed by name, and the file-type
 * getter parses those text ids back into integers. File-type saves first resolve the submitted ids
 * against DSPFileTypeDetails, so each stored row pairs a found id with its extension. The
 * list-save methods answer with success/successMsg or error/errorMsg holding localized text,
 * unless they return early with an empty map.
 */
package com.calvodex.dsp.riskanalysis.exclusion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.common.server.dlp.ScheduleExclusionTimingHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.reports.scheduler.frequency.FrequencyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAExclusionUtil {
    
    /**
     * The JSON argument is not read. The result holds the global exclusion timings, reshaped by
     * DLPScheduleUtil, under SCHEDULE_EXCLUSION_DETAILS.
     */
    public static HashMap<Object, Object> getExclusionTimeList(JSONObject JsonData) throws Exception {
        
        HashMap<Object, Object> returnListMap = new HashMap<>();
        ArrayList<HashMap> exclusionDetails = ScheduleExclusionTimingHandler.getGlobalExclusionTimingFromDB();
        returnListMap.put("SCHEDULE_EXCLUSION_DETAILS", DLPScheduleUtil.modifyExclusionTiming(exclusionDetails));
        // Defaults are merged after the details entry, so a default sharing the key
        // SCHEDULE_EXCLUSION_DETAILS would replace it.
        returnListMap.putAll(FrequencyManager.getInstance().getDefaultValues());
        return returnListMap;
        
    }
    
    /**
     * Replaces every RAScanTimeExclusion row with the timings parsed from scheduleObj. Each timing
     * becomes one row holding FREQUENCY and a DETAILS_JSON text shaped by that frequency.
     */
    public static HashMap<Object, Object> saveExclusionTimeList (JSONObject scheduleObj) throws Exception {
        
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object> returnListMap = new HashMap<>();
        try {
            // An exception thrown while parsing the input reaches the outer catch, so nothing is
            // deleted and the caller gets error and errorMsg.
            ArrayList<HashMap> exclusionTimingList = ScheduleExclusionTimingHandler.processExclusionTimingFromJSON(scheduleObj);
            try {
                // comparator 1 is "not equal": selects every stored row
                Criteria criteria = new Criteria(Column.getColumn("RAScanTimeExclusion", "RECORD_ID"), -1, 1);
                DataObject scheduleDO = CommonUtil.getPersistence().get("RAScanTimeExclusion", criteria);
                // The first update persists the deletion. The same DataObject then collects the
                // new rows, which the update after the loop writes.
                if(!scheduleDO.isEmpty()) {
                    scheduleDO.deleteRows("RAScanTimeExclusion", criteria);
                    CommonUtil.getPersistence().update(scheduleDO);
                }
                else if(exclusionTimingList.size() == 0){
                    return returnListMap;
                }
                
        
                for(HashMap timingObject : exclusionTimingList) {
                    Row row = new Row("RAScanTimeExclusion");;
                    String frequency = (String)timingObject.get("FREQUENCY");
                    row.set("FREQUENCY", frequency);
                    // MONTHLY details keep DATE and the MONTHS list. For example, DATE 15 and
                    // months [1, 7] give a JSON object holding "DATE":15 and "MONTHS":[1,7].
                    if(frequency.equals("MONTHLY")){
                        JSONObject detailsJson = new JSONObject();
                        detailsJson.put("DATE", (Integer)timingObject.get("DATE"));
                        JSONArray monthsJsonArr = new JSONArray();
                        ArrayList<Integer> monthsArray = (ArrayList<Integer>)timingObject.get("MONTHS");
                        for(Integer monthVal : monthsArray){
                            monthsJsonArr.put(monthVal);
                        }
                        detailsJson.put("MONTHS", monthsJsonArr);
                        row.set("DETAILS_JSON", detailsJson.toString());
                        
                    }
                    else if(frequency.equals("WEEKLY")){
                        JSONObject detailsJson = new JSONObject();
                        detailsJson.put("FROM_TIME", (Integer)timingObject.get("FROM_TIME"));
                        detailsJson.put("TO_TIME", (Integer)timingObject.get("TO_TIME"));
                        JSONArray weeksJsonArr = new JSONArray();
                        ArrayList<Integer> weeksArray = (ArrayList<Integer>)timingObject.get("WEEK_DAYS");
                        for(Integer weekVal : weeksArray){
                            weeksJsonArr.put(weekVal);
                        }
                        detailsJson.put("WEEK_DAYS", weeksJsonArr);
                        row.set("DETAILS_JSON", detailsJson.toString());
                    }
                    else if(frequency.equals("DAILY")){
                        JSONObject detailsJson = new JSONObject();
                        detailsJson.put("FROM_TIME", (Integer)timingObject.get("FROM_TIME"));
                        detailsJson.put("TO_TIME", (Integer)timingObject.get("TO_TIME"));
                        row.set("DETAILS_JSON", detailsJson.toString());
                        
                    }
                    scheduleDO.addRow(row);
                }
                CommonUtil.getPersistence().update(scheduleDO);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Any path that reaches here without a thrown exception reports success with the
            // localized update message.
            returnListMap.put("success", true);
            returnListMap.put("successMsg", rb.getString("dsp.risk_analysis.exclude_config.time_exclude_update_successful"));
        }
        catch (Exception e) {
            e.printStackTrace();
            returnListMap.put("error", true);
            returnListMap.put("errorMsg", rb.getString("dsp.risk_analysis.exclude_config.time_exclude_update_failed"));
        }
        return returnListMap;
        
    }
    
    /**
     * The JSON argument is not read. If the database read failed, the helper's map has no
     * exclusionPaths key, so EXCLUSION_FOLDER_PATHS is put with a null value.
     */
    public static HashMap<Object, Object> getExclusionFolderList (JSONObject JsonData) throws Exception {
        
        HashMap<Object, Object> returnListMap = new HashMap<>();
        ArrayList<String> exclusionPaths = (ArrayList<String>)getExclusionFolderListFromDB().get("exclusionPaths");
        returnListMap.put("EXCLUSION_FOLDER_PATHS", exclusionPaths);
        return returnListMap;
        
    }
    
    /**
     * The JSON argument is not read. The helper stores file type ids as text, so each is parsed
     * back to an Integer; for example, "42" becomes 42.
     */
    public static HashMap<Object, Object> getExclusionFileTypeList (JSONObject JsonData) {
        
        HashMap<Object, Object> returnListMap = new HashMap<>();
        ArrayList<String> exclusionFileTypes = (ArrayList<String>)getExclusionFileTypeListFromDB().get("fileTypeIds");
        ArrayList<Integer> exclusionFileTypesInt = new ArrayList <>();
        for(String fileId : exclusionFileTypes){
            exclusionFileTypesInt.add(Integer.parseInt(fileId));
        }
        returnListMap.put("EXCLUSION_FILE_TYPES", exclusionFileTypesInt);
        return returnListMap;
        
    }
     
    /**
     * Returns two lists whose entries line up by index: exclusionPaths[i] is the FOLDER_PATH of
     * the row whose RECORD_ID text is exclusionPathIds[i]. The order follows the DataObject's row
     * iteration.
     */
    public static HashMap<String, ArrayList<String>> getExclusionFolderListFromDB() {
        
        HashMap<String,ArrayList<String>> exclusionFolders = new HashMap<>();
        ArrayList<String> exclusionPaths = new ArrayList<>();
        ArrayList<String> exclusionPathIds = new ArrayList<>();
        try{
            Criteria criteria = new Criteria(Column.getColumn("RAScanFolderExclusion", "RECORD_ID"), -1, 1);
            DataObject dataObj = CommonUtil.getPersistence().get("RAScanFolderExclusion", criteria);
            Iterator it = dataObj.getRows("RAScanFolderExclusion");
            while(it.hasNext()){
                
                Row r = (Row) it.next();
                String folderPath = (String)r.get("FOLDER_PATH");
                Long folderId = (Long)r.getLong("RECORD_ID");
                exclusionPaths.add(folderPath);
                exclusionPathIds.add(String.valueOf(folderId));
            }
            // Both keys are put only after the loop finishes, so a failure during the read returns
            // a map with neither key.
            exclusionFolders.put("exclusionPaths", exclusionPaths);
            exclusionFolders.put("exclusionPathIds", exclusionPathIds);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return exclusionFolders;
    }
    
    /**
     * Mirrors the folder read for RAScanFileTypeExclusion: fileTypeIds[i] and fileTypes[i] come
     * from the same row. Both keys are missing from the returned map if the read fails.
     */
    public static HashMap<String, ArrayList<String>> getExclusionFileTypeListFromDB() {
        
        HashMap<String,ArrayList<String>> exclusionFileTpes = new HashMap<>();
        ArrayList<String> fileTypeIds = new ArrayList<>();
        ArrayList<String> fileTypes = new ArrayList<>();
        try{
            Criteria criteria = new Criteria(Column.getColumn("RAScanFileTypeExclusion", "RECORD_ID"), -1, 1);
            DataObject dataObj = CommonUtil.getPersistence().get("RAScanFileTypeExclusion", criteria);
            Iterator it = dataObj.getRows("RAScanFileTypeExclusion");
            while(it.hasNext()){
                
                Row r = (Row) it.next();
                // String concatenation turns the stored id, whatever its numeric type, into
                // decimal text.
                String fileTypeId = (r.get("FILE_TYPE_ID")+"");
                String fileType = (String)r.get("FILE_TYPE");
                fileTypeIds.add(fileTypeId);
                fileTypes.add(fileType);
            }
            exclusionFileTpes.put("fileTypeIds", fileTypeIds);
            exclusionFileTpes.put("fileTypes", fileTypes);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return exclusionFileTpes;
    }
    
    /**
     * Appends a single folder exclusion without touching existing rows; only FOLDER_PATH is set. A
     * DataAccessException is printed and not passed to the caller.
     */
    public static void saveReparsePoint(String path) {
        
        try {
            DataObject dataObj = new WritableDataObject();
            Row row = new Row("RAScanFolderExclusion");
            row.set("FOLDER_PATH", path);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every RAScanFolderExclusion row with the strings in EXCLUSION_FOLDER_PATHS. Without
     * that key nothing is changed, yet success is still reported.
     */
    public static HashMap<Object, Object> saveExclusionFolderList(JSONObject JsonData) throws Exception {
        
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object> returnListMap = new HashMap<>();
        try{
            if(JsonData.has("EXCLUSION_FOLDER_PATHS")){
                JSONArray exclusionPaths = JsonData.getJSONArray("EXCLUSION_FOLDER_PATHS");
                Criteria criteria = new Criteria(Column.getColumn("RAScanFolderExclusion", "RECORD_ID"), -1, 1);
                DataObject dataObj = CommonUtil.getPersistence().get("RAScanFolderExclusion", criteria);
                // Deleting first and then re-adding gives replace-all semantics. An empty array on
                // a non-empty table therefore clears it.
                if(!dataObj.isEmpty()) {
                    dataObj.deleteRows("RAScanFolderExclusion", criteria);
                    CommonUtil.getPersistence().update(dataObj);
                }
                else if(exclusionPaths.length() == 0){
                    return returnListMap;
                }

                // Paths are stored in array order, one row per element, and getString reads each
                // element as text.
                for(int i =0;i<exclusionPaths.length();i++) {
                    Row row = new Row("RAScanFolderExclusion");;
                    row.set("FOLDER_PATH", exclusionPaths.getString(i));
                    dataObj.addRow(row);
                }
                CommonUtil.getPersistence().update(dataObj);
            }
            returnListMap.put("success", true);
            returnListMap.put("successMsg", rb.getString("dsp.risk_analysis.exclude_config.folder_exclude_update_successful"));
        }
        catch(Exception e) {
            e.printStackTrace();
            returnListMap.put("error", true);
            returnListMap.put("errorMsg", rb.getString("dsp.risk_analysis.exclude_config.folder_exclude_update_failed"));
        }
        return returnListMap;
    }
    
    
    /**
     * Replaces every RAScanFileTypeExclusion row with the submitted ids that exist in
     * DSPFileTypeDetails. If EXCLUSION_FILE_TYPES is absent, nothing changes and an empty map is
     * returned.
     */
    public static HashMap<Object, Object> saveExclusionFileTypesList (JSONObject JsonData) throws Exception {
        
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<Object, Object> returnListMap = new HashMap<>();
        try{
            if(JsonData.has("EXCLUSION_FILE_TYPES")){
                JSONArray exclusionFileTypeIds = JsonData.getJSONArray("EXCLUSION_FILE_TYPES");
                // The submitted id array is swapped for the resolved one. Unknown ids drop out,
                // and ids[i] always pairs with extension[i].
                JSONObject exclusionFileTypeMap = getFileTypeNameForIds(exclusionFileTypeIds);
                exclusionFileTypeIds = exclusionFileTypeMap.getJSONArray("EXCLUSION_FILE_TYPE_IDS");
                JSONArray exclusionFileTypes = exclusionFileTypeMap.getJSONArray("EXCLUSION_FILE_TYPES");
                Criteria criteria = new Criteria(Column.getColumn("RAScanFileTypeExclusion", "RECORD_ID"), -1, 1);
                DataObject dataObj = CommonUtil.getPersistence().get("RAScanFileTypeExclusion", criteria);
                if(!dataObj.isEmpty()) {
                    dataObj.deleteRows("RAScanFileTypeExclusion", criteria);
                    CommonUtil.getPersistence().update(dataObj);
                }
                else if(exclusionFileTypeIds.length() == 0 && exclusionFileTypes.length() == 0){
                    return returnListMap;
                }
                // The loop is bounded by the extension array. Because the id array has the same
                // length, get(i) stays in range.
                for(int i =0;i<exclusionFileTypes.length();i++) {
                    Criteria columnCriteria = new Criteria(Column.getColumn("RAScanFileTypeExclusion", "RECORD_ID"), -1, 1);
                    Row row = new Row("RAScanFileTypeExclusion");;
                    row.set("FILE_TYPE", exclusionFileTypes.getString(i));
                    row.set("FILE_TYPE_ID", exclusionFileTypeIds.get(i));
                    dataObj.addRow(row);
                }
                CommonUtil.getPersistence().update(dataObj);
                returnListMap.put("success", true);
                returnListMap.put("successMsg", rb.getString("dsp.risk_analysis.exclude_config.filetype_exclude_update_successful"));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            returnListMap.put("error", true);
            returnListMap.put("errorMsg", rb.getString("dsp.risk_analysis.exclude_config.filetype_exclude_update_failed"));
        }
        return returnListMap;
    }
    
    /**
     * Looks up the extension for each given id with one IN query on DSPFileTypeDetails. It returns
     * ids and extensions as two index-aligned arrays. For example, input [3, 7, 99] with no row
     * for 99 yields two ids and two extensions.
     */
    private static JSONObject getFileTypeNameForIds(JSONArray fileTypeIds)throws Exception {
        
        ArrayList<Object> fileTypeObject = new ArrayList<>();
        JSONArray tempArray = new JSONArray();
        // The ids are copied into a list so that toArray can supply the Object[] value set that
        // the IN criteria takes.
        for(int index = 0; index<fileTypeIds.length(); index++) {
            fileTypeObject.add(fileTypeIds.get(index));
        }
        String convertedValue = null;
        Long id = null;
        Table table = Table.getTable("DSPFileTypeDetails");
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        // comparator 8 is "in": matches any of the requested ids
        Criteria criteria = new Criteria(Column.getColumn("DSPFileTypeDetails","FILETYPE_ID"), fileTypeObject.toArray(), 8);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        // The parameter is reused to collect only the ids that were found. The output order
        // follows the returned rows, not the input order.
        fileTypeIds = new JSONArray();
        // With no matching rows, both result arrays stay empty. The caller then stores nothing
        // beyond the prior deletion.
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DSPFileTypeDetails");
            while (iter.hasNext()) {
                Row resultRow = (Row) iter.next();
                // toString keeps the extension as text whatever type the column returns, and it is
                // appended in the same step as its id so the two arrays stay aligned.
                convertedValue = resultRow.get("FILETYPE_EXTENSION").toString();
                tempArray.put(convertedValue);
                id = (Long)resultRow.get("FILETYPE_ID");
                fileTypeIds.put(id);
            }
        }
        JSONObject fileTypeMap = new JSONObject();
        fileTypeMap.put("EXCLUSION_FILE_TYPE_IDS", fileTypeIds);
        fileTypeMap.put("EXCLUSION_FILE_TYPES",tempArray);
        return fileTypeMap;
    }
    
}
