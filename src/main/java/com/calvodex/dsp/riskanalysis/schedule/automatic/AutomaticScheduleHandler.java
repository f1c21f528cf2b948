/*
 * Creates automatic risk-analysis scan schedules, one per file server or SQL Server instance, and
 * ties each one back to its target. createSchedule picks a branch. That branch builds a schedule
 * JSON from the derived name, every policy id, and the target's shares or instance, then passes it
 * to DLPScheduleCreationHandler.createScheduler. It then finds the stored schedule by its
 * description and writes its SCHEDULE_ID onto the RAServerConfig or RAMSSQL row. Later calls read
 * that stored id: updateShares rebuilds share mappings, addPolicy links a new policy to configured
 * schedules, and the getScheduleIdFrom methods return it. Methods that touch persistence, except
 * those two lookups, catch every exception and only print its stack trace.
 */
package com.calvodex.dsp.riskanalysis.schedule.automatic;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.fap.common.server.dlp.DLPScheduleCreationHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; its only field is the logger.
 */
public class AutomaticScheduleHandler {

    /**
     * Written to only by the two mapping methods, after a SCHEDULE_ID has been stored.
     */
    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    /**
     * Only FILE_SERVER_SHARE takes the file-server path; any other value, null included, is
     * treated as a SQL Server instance id.
     */
    public static void createSchedule(Integer dataSource,Long id)
    {
        if(RAConstants.DataSource.FILE_SERVER_SHARE.equals(dataSource))
        {
           createScheduleForFileServer(id);
        }
        else
        {
            createScheduleForSQLServer(id);     
        }
    }
    
    
    /**
     * Uses the same dispatch as createSchedule, so a schedule is created under the very name the
     * mapping step later searches for.
     */
    public static String getScheduleName(Integer dataSource,Long id)
    {
        String sname = "";
        if(RAConstants.DataSource.FILE_SERVER_SHARE.equals(dataSource))
        {
           sname = createScheduleNameForFileServer(id);
        }
        else
        {
            sname = createScheduleNameForSQLServer(id);     
        }
		return sname;
}

    /**
     * Builds a daily incremental scan over all policies and the shares mapped to serverId, then
     * links the schedule to the server's config row; a failure anywhere is printed and swallowed,
     * leaving the server unmapped.
     */
    public static void createScheduleForFileServer(Long serverId)
    {
        try
        {
            JSONObject newSchedule = new JSONObject();
            // Passes data-source code 1, which getScheduleName compares with FILE_SERVER_SHARE to
            // pick the naming rule; the name doubles as the description, which mapScheduleToServer
            // searches on.
            String scheduleName = getScheduleName(1,serverId);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Left empty, so no exclusion windows are sent.
            JSONArray excludeTime = new JSONArray();            
            newSchedule.put("schedule_name", scheduleName);
            newSchedule.put("description", scheduleName);
            newSchedule.put("policy_list", getPolicyIdList());
            newSchedule.put("share_ids", getShareIdList(serverId));
            // File-server schedules carry shares and an empty instance list; the SQL path does the
            // reverse.
            newSchedule.put("instance_list", new JSONArray());            
            newSchedule.put("schedule_incrementalScan", true);
            newSchedule.put("selectedFrequency", "Daily");
            // Calendar numbers days from Sunday as 1 to Saturday as 7, so a schedule created on a
            // Wednesday sends "4".
            newSchedule.put("selectedWeekdays", String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
            // first run two minutes from now
            newSchedule.put("StartTime", cal.getTimeInMillis() + 120000);
            newSchedule.put("testNow", false);
            newSchedule.put("update", false);
            newSchedule.put("EXCLUDE_TIME_DETAILS", excludeTime);
            // Must finish before the mapping call, because that call looks the schedule up by the
            // description set above.
            DLPScheduleCreationHandler.createScheduler(null, newSchedule);
            mapScheduleToServer(serverId, scheduleName);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
     /**
      * Weekly counterpart for one SQL Server instance, linked to its RAMSSQL row afterwards.
      */
     public static void createScheduleForSQLServer(Long mssqlId)
     {
        try
        {
            JSONObject newSchedule = new JSONObject();
            // Passes code 5, which getScheduleName compares with FILE_SERVER_SHARE to choose the
            // naming rule.
            String scheduleName = getScheduleName(new Integer(5),mssqlId);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            JSONArray excludeTime = new JSONArray();            
            newSchedule.put("schedule_name", scheduleName);
            newSchedule.put("description", scheduleName);
            newSchedule.put("policy_list", getPolicyIdList());
            // Holds just this instance's id as a string, e.g. id 7 gives ["7"].
            newSchedule.put("instance_list", getInstanceList(mssqlId));
            newSchedule.put("share_ids", new JSONArray());
            newSchedule.put("schedule_incrementalScan", true);
            newSchedule.put("selectedFrequency", "Weekly");
            newSchedule.put("selectedMonthWeeks", "1 ");
            // Unlike the file-server path, the start is the current instant with no delay added.
            newSchedule.put("StartTime", cal.getTimeInMillis());
            newSchedule.put("testNow", false);
            newSchedule.put("update", false);
            newSchedule.put("EXCLUDE_TIME_DETAILS", excludeTime);
            DLPScheduleCreationHandler.createScheduler(null, newSchedule);
            mapScheduleToInstance(mssqlId,scheduleName); 
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
     
     /**
      * Returns the id alone, or id_SERVER_NAME when a RAServerConfig row matches: server 12 named
      * fs01 gives "12_fs01". A failed lookup still returns the bare id.
      */
     public static String createScheduleNameForFileServer(Long serverId)
     {
         // A null id fails here, outside the try, so that exception does reach the caller.
         String scheduleName = serverId.toString();
         try
         {
            Criteria criteria = new Criteria(Column.getColumn("RAServerConfig","FILE_SERVER_ID"),serverId,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RAServerConfig",criteria); 
            if(dataObj.isEmpty()==false)
            {
                Row row = dataObj.getRow("RAServerConfig");
                String serverName = (String)row.get("SERVER_NAME");
                scheduleName = scheduleName+"_"+serverName;
            }   
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
         }
         return scheduleName;
     }
     
     /**
      * Same scheme with the instance name appended: id 7 on server db01 with instance INST1 gives
      * "7_db01_INST1"; with no matching row it stays "7".
      */
     public static String createScheduleNameForSQLServer(Long mssqlId)
     {
         String scheduleName = mssqlId.toString();
         try
         {
            Criteria criteria = new Criteria(Column.getColumn("RAMSSQL","MSSQL_ID"),mssqlId,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RAMSSQL",criteria); 
            if(dataObj.isEmpty()==false)
            {
                Row row = dataObj.getRow("RAMSSQL");
                String serverName = (String)row.get("SERVER_NAME");
                String instname = (String)row.get("INSTANCE_NAME");
                scheduleName = scheduleName+"_"+serverName+"_"+instname;
            }   
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
         }
         return scheduleName;
     }
     
    /**
     * Collects the POLICY_ID of each RAPolicies row with a non-empty POLICY_NAME, as strings. On
     * error it returns whatever was gathered, possibly an empty array, and callers still send it
     * to the scheduler.
     */
    public static JSONArray getPolicyIdList()
    {
        JSONArray policyList = new JSONArray();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RAPolicies","POLICY_NAME"),"",QueryConstants.NOT_EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies",criteria); 
            Iterator it = dataObj.getRows("RAPolicies");
            while(it.hasNext())
            {
                Row r =(Row)it.next();
                 policyList.put(r.get("POLICY_ID").toString());
                 
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return policyList;
                
    }
    
    /**
     * Returns the SHARE_ID strings of every folder mapped to serverId; a server with no folders
     * gives an empty array.
     */
    public static JSONArray getShareIdList(Long serverId)
    {
        JSONArray shareIdList = new JSONArray();
        try
        {   Criteria criteria = new Criteria(Column.getColumn("RAServerFoldersMapping","SERVER_ID"),serverId,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RAServerFoldersMapping",criteria);
            Iterator it = dataObj.getRows("RAServerFoldersMapping");
            while(it.hasNext())
            {
                Row r =(Row)it.next();
                shareIdList.put(r.get("SHARE_ID").toString());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
      return shareIdList;
    }
    
    /**
     * Finds the schedule whose DESCRIPTION equals scheduleName and stores its SCHEDULE_ID on the
     * server's RAServerConfig row. If either lookup finds nothing, nothing is written or logged.
     */
    public static void mapScheduleToServer(Long serverId,String scheduleName)
    {
          try
        {
            Criteria criteria = new Criteria(Column.getColumn("RASchedule","DESCRIPTION"),scheduleName,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule",criteria); 
            if(dataObj.isEmpty()==false)
            {
                Row row = dataObj.getRow("RASchedule");
                // Unboxing a null SCHEDULE_ID throws here and is caught below, so the server row
                // is left unchanged.
                long scheduleId = (Long) row.get("SCHEDULE_ID");
                criteria = new Criteria(Column.getColumn("RAServerConfig","FILE_SERVER_ID"),serverId,QueryConstants.EQUAL);
                dataObj = CommonUtil.getPersistence().get("RAServerConfig",criteria); 
                if(dataObj.isEmpty()==false)
                {
                    Row r = dataObj.getRow("RAServerConfig");
                    r.set("SCHEDULE_ID", scheduleId);
                    // Marking the row as updated in the DataObject is what makes the following
                    // persistence update write the new SCHEDULE_ID.
                    dataObj.updateRow(r);
                    CommonUtil.getPersistence().update(dataObj);
                    logger.log(Level.INFO,"In RiskAnalysis,Schedule "+scheduleId+" created and mapped for "+scheduleName+" successfully");
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same write-back for a SQL Server instance, onto its RAMSSQL row.
     */
    public static void mapScheduleToInstance(Long mssqlId,String scheduleName)
    {
          try
        {
            Criteria criteria = new Criteria(Column.getColumn("RASchedule","DESCRIPTION"),scheduleName,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule",criteria); 
            if(dataObj.isEmpty()==false)
            {
                Row row = dataObj.getRow("RASchedule");
                long scheduleId = (Long) row.get("SCHEDULE_ID");
                criteria = new Criteria(Column.getColumn("RAMSSQL","MSSQL_ID"),mssqlId,QueryConstants.EQUAL);
                dataObj = CommonUtil.getPersistence().get("RAMSSQL",criteria); 
                if(dataObj.isEmpty()==false)
                {
                    Row r = dataObj.getRow("RAMSSQL");
                    r.set("SCHEDULE_ID", scheduleId);
                    dataObj.updateRow(r);
                    CommonUtil.getPersistence().update(dataObj);
                    logger.log(Level.INFO,"In RiskAnalysis,Schedule "+scheduleId+" created and mapped for "+scheduleName+" successfully");
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Replaces the share mappings of the server's schedule with its current folder list, one
     * RAScheduleToShareMapping row per RAServerFoldersMapping entry.
     */
    public static void updateShares(Long serverId)
    {    Long scheduleId=0l;
        try {
            Criteria criteria = new Criteria(Column.getColumn("RASERVERCONFIG", "FILE_SERVER_ID"), serverId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RASERVERCONFIG", criteria);
            if (dataObj.isEmpty() == false) {
                Row row = dataObj.getFirstRow("RASERVERCONFIG");
                scheduleId = (Long) row.get("SCHEDULE_ID");
            }
            Criteria sharecriteria = new Criteria(Column.getColumn("RAScheduleToShareMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject sharesDO = CommonUtil.getPersistence().get("RAScheduleToShareMapping", sharecriteria);
            if (sharesDO.isEmpty() == false) {
                // Old mappings are deleted before the new ones are added, so repeated calls
                // replace the set instead of piling up duplicates.
                sharesDO.deleteRows("RAScheduleToShareMapping", sharecriteria);
                CommonUtil.getPersistence().update(sharesDO);
            }
           
            criteria = new Criteria(Column.getColumn("RAServerFoldersMapping", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("RAServerFoldersMapping", criteria);
            // A fresh DataObject holds only the new rows, so the add inserts them without
            // re-sending the deleted ones.
            sharesDO = CommonUtil.getPersistence().constructDataObject();
            Iterator it = dataObj.getRows("RAServerFoldersMapping");
           
            while(it.hasNext()) {
                Row r = (Row) it.next();
                Long shareId = (Long) r.get("SHARE_ID");                 
                Row row = new Row("RAScheduleToShareMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("SHARE_ID", shareId);               
                sharesDO.addRow(row);
            }
            // With no folders mapped, an empty DataObject is added and the schedule ends up with
            // no shares.
            CommonUtil.getPersistence().add(sharesDO);
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Links policyId to the schedule of every RASERVERCONFIG row and every RAMSSQL row with a
     * non-empty SERVER_NAME, adding one RAScheduleToPolicyMapping row each. The two groups are
     * added in separate calls, so a failure in the second leaves the first group's rows in place.
     */
    public static void addPolicy(Long policyId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RASERVERCONFIG","SERVER_NAME"),"",QueryConstants.NOT_EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("RASERVERCONFIG",criteria);            
            Iterator it = dataObj.getRows("RASERVERCONFIG");
            DataObject policyDO = CommonUtil.getPersistence().constructDataObject();
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                Long scheduleId = (Long)r.get("SCHEDULE_ID");                 
                Row row = new Row("RAScheduleToPolicyMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("POLICY_ID", policyId);
                policyDO.addRow(row);
            }
            CommonUtil.getPersistence().add(policyDO);
            Criteria cri = new Criteria(Column.getColumn("RAMSSQL","SERVER_NAME"),"",QueryConstants.NOT_EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RAMSSQL",cri);            
            Iterator iter = dataObject.getRows("RAMSSQL");
            DataObject policyDO1 = CommonUtil.getPersistence().constructDataObject();
            while(iter.hasNext())
            {
                Row r = (Row) iter.next();
                Long scheduleId = (Long)r.get("SCHEDULE_ID");                 
                Row row = new Row("RAScheduleToPolicyMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("POLICY_ID", policyId);
                policyDO1.addRow(row);
            }
            CommonUtil.getPersistence().add(policyDO1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the schedule id stored on the server's RAServerConfig row, or 0 if no row matches.
     * It throws if the row exists but has no schedule; unlike most methods here, the exception
     * reaches the caller.
     */
    public static long getScheduleIdFromServer(Long serverId) throws Exception {
        long scheduleId = 0;
        Criteria criteria;
        criteria = new Criteria(Column.getColumn("RAServerConfig", "FILE_SERVER_ID"), serverId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAServerConfig", criteria);
        if (dataObj.isEmpty() == false) {
            Row row = dataObj.getRow("RAServerConfig");
            Object temp = row.get("SCHEDULE_ID");
            if (temp == null) {
                throw new Exception("Schedule Not Configured for this Server");
            }
            // Parsing the string form accepts whatever numeric type the column yields.
            scheduleId = Long.parseLong(temp.toString());
        }
            return scheduleId;
    }
     
    /**
     * Same contract for a SQL Server instance's RAMSSQL row, with the same exception message.
     */
    public static long getScheduleIdFromInstance(Long mssqlId) throws Exception {
        long scheduleId = 0;
        Criteria criteria;
        criteria = new Criteria(Column.getColumn("RAMSSQL", "MSSQL_ID"), mssqlId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("RAMSSQL", criteria);
        if (dataObj.isEmpty() == false) {
            Row row = dataObj.getRow("RAMSSQL");
            Object temp = row.get("SCHEDULE_ID");
            if (temp == null) {
                throw new Exception("Schedule Not Configured for this Server");
            }
            scheduleId = Long.parseLong(temp.toString());
        }       
         return scheduleId;
    }
    
     /**
      * Wraps the single id as a string, the same form used for the policy and share ids in the
      * schedule JSON.
      */
     public static JSONArray getInstanceList(Long mssqlId)
    {
        JSONArray instanceList = new JSONArray();
        instanceList.put(Long.toString(mssqlId));
        return instanceList;
    }
    
}
