/*
 * Reads and deletes the configuration behind duplicate-file schedules: schedule rows in
 * DataCollectionSchedules, their folder inputs in DupFilesConfInputMapping, and collector links in
 * DSPFileAnalysisCollectorReportsMapping. Lookups return plain lists of maps or JSON objects. They
 * print any exception and return whatever was collected before it. Folder inputs are stored as IDs
 * and are resolved to local paths through the custom folder and share detail tables.
 */
package com.calvodex.dsp.fileanalysis.config.duplicatefilesconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuplicateFilesConfigManager
{
    private static volatile DuplicateFilesConfigManager instance = null;

    public static DuplicateFilesConfigManager getInstance()
    {
        if (instance == null)
        {
            synchronized (DuplicateFilesConfigManager.class)
            {
                if (instance == null)
                {
                    instance = new DuplicateFilesConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Status starts at 0 and becomes 1 only after both deletes finish. The schedule row is removed
     * first, so if the mapping delete fails the schedule is already gone while the status still
     * reads 0.
     */
    public JSONObject deleteDuplicateFileValues(Long scheduleID) throws JSONException
    {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("PROFILE_DELETE_STATUS", 0); // default value
        try
        {
            // Persistence is obtained by bean lookup here, whereas the other methods use
            // CommonUtil.getPersistence().
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            // comparator 0: equal
            Criteria criteria = new Criteria(new Column("DataCollectionSchedules", "SCHEDULE_ID"), scheduleID, 0);
            per.delete(criteria);
            criteria = new Criteria(new Column("DupFilesConfInputMapping", "SCHEDULE_ID"), scheduleID, 0);
            per.delete(criteria);
            responseJSON.put("PROFILE_DELETE_STATUS", 1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return responseJSON;
    }

    /**
     * Each list entry is a map with SCHEDULE_NAME and SCHEDULE_ID for one schedule of the given
     * collector; the list is empty when none match or the query fails.
     */
    public ArrayList duplicateFileDetails(Object collectorID)
    {
        ArrayList arr = new ArrayList();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DataCollectionSchedules"));
            Criteria c = new Criteria(new Column("DataCollectionSchedules", "COLLECTOR_ID"), collectorID, 0);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(c);

            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows("DataCollectionSchedules");
            while (it.hasNext())
            {
                Row reportsDetailRow = (Row) it.next();
                HashMap scheduleDetails = new HashMap();
                scheduleDetails.put("SCHEDULE_NAME", reportsDetailRow.get("SCHEDULE_NAME"));
                scheduleDetails.put("SCHEDULE_ID", reportsDetailRow.get("SCHEDULE_ID"));
                arr.add(scheduleDetails);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Each entry is a map holding only COLLECTOR_ID for one collector mapped to the given report
     * ID; the list is empty when none match or the query fails.
     */
    public ArrayList collectorID(Object reportID)
    {
        ArrayList arr = new ArrayList();
        try
        {
            Criteria c = new Criteria(new Column("DSPFileAnalysisCollectorReportsMapping", "REPORT_ID"), reportID, 0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPFileAnalysisCollectorReportsMapping"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(c);
            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows("DSPFileAnalysisCollectorReportsMapping");
            while (it.hasNext())
            {
                Row reportsDetailRow = (Row) it.next();
                HashMap scheduleDetails = new HashMap();
                scheduleDetails.put("COLLECTOR_ID", reportsDetailRow.get("COLLECTOR_ID"));
                arr.add(scheduleDetails);
                   
            }
          } catch (Exception e) {
        e.printStackTrace();
    }
    return arr;
}
    
    /**
     * Each FOLDERS_VALUE cell is JSON text whose CUSTOMFOLDERS array holds custom folder IDs and
     * whose FOLDERS array holds share IDs; both kinds are turned into LOCAL_PATH strings.
     */
    public JSONObject getInputValue(Object agentScheduleID) throws JSONException
    {
        JSONObject inputValue=new JSONObject();
        // One array is shared across all mapping rows, so paths from every row accumulate into the
        // single FOLDERS_VALUE entry, and repeated paths are not removed.
        JSONArray folderMap=new JSONArray();
        try
        {
            Criteria c=new Criteria(new Column("DupFilesConfInputMapping","SCHEDULE_ID"), agentScheduleID, 0);
            DataObject dObj=CommonUtil.getPersistence().get("DupFilesConfInputMapping",c);
            Iterator<Row> iter = dObj.getRows("DupFilesConfInputMapping");
            while(iter.hasNext())
            {   
                Row row=iter.next();
                // A cell that is not valid JSON, or a key whose value is not an array, throws and
                // stops processing of the remaining rows.
                JSONObject foldersJson=new JSONObject((String)row.get("FOLDERS_VALUE"));
                
                // Example: {"CUSTOMFOLDERS":[3],"FOLDERS":[7]} yields the local path of custom
                // folder 3 followed by that of share 7, because each row's custom folder paths are
                // added before its share paths.
                if(foldersJson.has("CUSTOMFOLDERS")) {
                    List<Object> foldersList =  ServerUtil.JsonObjectArrayToList((JSONArray)foldersJson.get("CUSTOMFOLDERS"));
                    // comparator 8: in
                    Criteria crit = new Criteria(Column.getColumn("DspCustomFoldersDetail", "FOLDER_ID"), foldersList.toArray(), 8);
                    DataObject dobj = CommonUtil.getPersistence().get("DspCustomFoldersDetail",crit);
                    Iterator<Row> foldersIter = dobj.getRows("DspCustomFoldersDetail");
                    while (foldersIter.hasNext()) {
                        Row foldersRow=foldersIter.next();
                        folderMap.put((String)foldersRow.get("LOCAL_PATH"));
                    }
                }
                if(foldersJson.has("FOLDERS")) {
                    List<Object> foldersList =  ServerUtil.JsonObjectArrayToList((JSONArray)foldersJson.get("FOLDERS"));
                    Criteria crit = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), foldersList.toArray(), 8);
                    DataObject dobj = CommonUtil.getPersistence().get("DspShareGeneralDetails",crit);
                    Iterator<Row> foldersIter = dobj.getRows("DspShareGeneralDetails");
                    while (foldersIter.hasNext()) {
                        Row foldersRow=foldersIter.next();
                        folderMap.put((String)foldersRow.get("LOCAL_PATH"));
                    }
                }
                // With no mapping rows this put never runs and the result is an empty object
                // without FOLDERS_VALUE.
                inputValue.put("FOLDERS_VALUE",folderMap);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return inputValue;
    }
    
}
