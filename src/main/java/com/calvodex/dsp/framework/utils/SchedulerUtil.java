/*
 * Reads and updates task-engine scheduling tables through CommonUtil's persistence layer and, for
 * the last-run lookup, through plain JDBC. updatePeriodicScheduler creates or rewrites Periodic
 * rows and then calls updateTime, which recomputes the matching Task_Input SCHEDULE_TIME from that
 * in-memory DataObject, so the Periodic values must be set before updateTime runs. The other
 * methods are separate lookups and toggles on Scheduled_Task, Schedule, DspObjectScheduler and
 * related tables. getLastFileUpdateTime combines getLastScheduleRunTime with a stored parameter.
 * Every method except getScheduleIds catches its own exceptions, prints the trace and falls back
 * to a default value or does nothing.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil {
    private static Long scheduleId=0L;
    private static final String EVENT_TASK_NAME="EventUpdate";
    private static Logger logger = Logger.getLogger("ADMangLogger");
    /**
     * Expects SCHEDULE_ID as a Long[], plus TIME_PERIOD (Long) and UNIT_OF_TIME (String). Returns
     * true only when the add or update completes, and false if any step throws, including a
     * ClassCastException from a value of another type.
     */
    public static boolean updatePeriodicScheduler(HashMap schedulerPropsMap){
    	boolean flag = false;
    	try{
	    	Long[] schedule_id=(Long[])(Long[] ) schedulerPropsMap.get("SCHEDULE_ID");
	    	Column column = Column.getColumn("Periodic", "SCHEDULE_ID");
	    	// The whole id array is passed as the criteria value, so a single fetch is made for
	    	// all requested schedules.
	    	Criteria crit=new Criteria(column,(Object)schedule_id, 8);
	    	logger.log(Level.INFO,"criteria is "+crit);
	    	DataObject dataObject=CommonUtil.getPersistence().get("Periodic",crit);
	    	// An empty fetch means every id in the array gets a new Periodic row; otherwise only
	    	// the fetched rows are updated and no rows are created.
	    	if(dataObject.isEmpty()){
	
	    		DataObject schDo = CommonUtil.getPersistence().constructDataObject();
			for (int len=0; len<schedule_id.length; len++){
			Row periodicRow = new Row("Periodic");
			periodicRow.set("SCHEDULE_ID", schedule_id[len]);
			periodicRow.set("TIME_PERIOD", schedulerPropsMap.get("TIME_PERIOD"));
			periodicRow.set("UNIT_OF_TIME", schedulerPropsMap.get("UNIT_OF_TIME"));
			schDo.addRow(periodicRow);
						// updateTime runs before the add is persisted, so the next time is
						// computed from the in-memory schDo, which by now holds the rows for this
						// id and every earlier id in the array.
						updateTime(schDo, schedule_id[len], -1L);
			}
			// One add after the loop writes all new Periodic rows together.
			schDo = CommonUtil.getPersistence().add(schDo);
			flag = true;
	    	}
	    	else{
			Iterator iterator=dataObject.getRows("Periodic");
			while(iterator.hasNext()) {
				Row periodic =(Row) iterator.next();
				Long timePeriod=(Long)schedulerPropsMap.get("TIME_PERIOD");
				String unitOfTime=(String)schedulerPropsMap.get("UNIT_OF_TIME");
				periodic.set("TIME_PERIOD", timePeriod);
				periodic.set("UNIT_OF_TIME", unitOfTime);
				Timestamp startTimestamp = (Timestamp)periodic.get("START_DATE");
				Long startTime = startTimestamp.getTime();
				// Only a start date still in the future is moved; a start already past keeps its
				// stored value.
				if(startTime>System.currentTimeMillis()){
				if(unitOfTime.equals("Minutes")){
					// For Minutes the start becomes now plus one period: TIME_PERIOD 5 gives now +
					// 5*60*1000 = now + 300000 ms. Any other unit leaves startTime as read, so the
					// set below writes back the same value.
					startTime = System.currentTimeMillis() + (timePeriod*60*1000);
				}
				periodic.set("START_DATE", new Timestamp(startTime));
			}
				dataObject.updateRow((Row)periodic);
				// The row change is registered on dataObject first, so updateTime sees the new
				// period and start date when it recomputes Task_Input.
				updateTime(dataObject, (Long)periodic.get("SCHEDULE_ID"), -1L);
	    	}
	    	// All modified rows are written back in one update after the loop.
	    	CommonUtil.getPersistence().update(dataObject);
	    	flag = true;
			}
        }
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return flag;
    }
    
    /**
     * Recomputes SCHEDULE_TIME on the first Task_Input row for schedule_id from schDo, which holds
     * the Periodic rows the caller has just set; does nothing when no Task_Input row exists.
     * previousScheduleTime only decides isRescheduled: -1L gives false and any other value gives
     * true. Both callers in this class pass -1L.
     */
    public static void updateTime(DataObject schDo, Long schedule_id, Long previousScheduleTime){
    try {
    		Column cols = Column.getColumn("Task_Input", "SCHEDULE_ID");
    		Criteria cri = new Criteria(cols, schedule_id, 0);
    		DataObject taskInp = CommonUtil.getPersistence().get("Task_Input", cri);
    		if (!taskInp.isEmpty()){
    			Row r = taskInp.getFirstRow("Task_Input");
    			boolean isRescheduled = false;
    			if (!previousScheduleTime.equals(-1L)){
    				isRescheduled = true;
    			}
    			Long time = ScheduleUtil.calculateNextScheduleTime(schDo, -1L, isRescheduled);
    			logger.log(Level.INFO," Next Schedule Time for Schedule Id [{0}] is [{1}] : ",new Object[] {schedule_id,time});
	   		r.set("SCHEDULE_TIME", new Timestamp(time));
	   		taskInp.updateRow(r);
	   		CommonUtil.getPersistence().update(taskInp);
    		}
    } 
    catch (Exception e) {
    		e.printStackTrace();
  	}
    }
    

    /**
     * Returns the TASK_ID of the TaskEngine_Task row named taskName, or 0L when no row is found or
     * the lookup fails.
     */
    public static Long getTaskID(String taskName){
    	Long id=0L;
    	try{
    		Column col = Column.getColumn("TaskEngine_Task", "TASK_NAME");
    		Criteria crit = new Criteria(col, taskName, 0);
    		DataObject dob = CommonUtil.getPersistence().get("TaskEngine_Task", crit);
    		if (!dob.isEmpty()){
    			Row r = dob.getFirstRow("TaskEngine_Task");
    			id= (Long)r.get("TASK_ID");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return id;
    }
    /**
     * Writes ADMIN_STATUS on each Scheduled_Task row for the schedule: 4 when status equals
     * "Disable" ignoring case, 3 for any other string. getStatus reads 3 back as Enabled. A null
     * status throws inside the loop and is only printed.
     */
    public static void enableDisableScheduler(Long schedulerId, String status){
    	try{
    		Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), schedulerId, 0);
    		DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
    		Iterator iter = dob.getRows("Scheduled_Task");
    		while (iter.hasNext()){
    			Row r = (Row)iter.next();
    			if (status.equalsIgnoreCase("Disable")){
    				r.set("ADMIN_STATUS", 4);
    			}
    			else
    				r.set("ADMIN_STATUS",3);
    			dob.updateRow(r);
    			// update runs inside the loop, once per row, and persists the whole DataObject
    			// each time.
    			CommonUtil.getPersistence().update(dob);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}   	
    }
    
    /**
     * Maps ADMIN_STATUS to text: 3 gives "Enabled" and anything else gives "Disabled". With
     * several rows the last one read wins; with none status_int stays 0, giving "Disabled". null
     * is returned only when an exception occurs before the mapping.
     */
    public static String getStatus(Long scId){
	    	String status = null;
	    	int status_int = 0;
	    	try{
	    		Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scId, 0);
	    		DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
			Iterator iter = dob.getRows("Scheduled_Task");
			while (iter.hasNext()){
				Row r = (Row)iter.next();
				status_int = (Integer)r.get("ADMIN_STATUS");
			}
			if (status_int == 3){
				status = "Enabled";
			}
			else{
				status = "Disabled";
			}
	    	} catch (Exception e) {
    		e.printStackTrace();
    		}
	    	return status;
	}
    
    /**
     * Builds a Hashtable with the keys ScheduleName, domainName, reportIDS and mailId from four
     * queries. Hashtable rejects null values, so a missing Schedule row makes the first put throw
     * and the catch returns an empty table. A missing DspObjectScheduler row likewise stops it
     * after ScheduleName.
     */
    public static Hashtable getScheduledReportsDetails(Long scheduleId){
    	String ScheduleName=null;
    	Long Schedule_Id=0L;
    	String domainName=null;
    	int i=0;
    	ArrayList reportIDS=new ArrayList();
    	Hashtable reportDetails = new Hashtable();
    	try{
    		Column col=Column.getColumn("Schedule", "SCHEDULE_ID");
    		Criteria crit=new Criteria(col,scheduleId,0);
    		DataObject dataObj=CommonUtil.getPersistence().get("Schedule",crit);
    		if(!dataObj.isEmpty()){
    			Row r = dataObj.getRow("Schedule");
    			ScheduleName=(String)r.get("SCHEDULE_NAME");
    		}
    		reportDetails.put("ScheduleName", ScheduleName);
    		Column col1=Column.getColumn("DspObjectScheduler","SCHEDULE_ID");
    		Criteria crit1=new Criteria(col1,scheduleId,0);
    		DataObject dataObj1=CommonUtil.getPersistence().get("DspObjectScheduler",crit1);
    		if(!dataObj1.isEmpty()){
    			Row r=dataObj1.getRow("DspObjectScheduler");
    			// The id read from this row, not the parameter, is what the mapping and
    			// notification queries filter on.
    			Schedule_Id=(Long)r.get("SCHEDULE_ID");
    			domainName = (String)r.get("DOMAIN_NAME");
    		}
    		reportDetails.put("domainName", domainName);
    		Column col2=Column.getColumn("DspObjectScheduleReportsMapping", "SCHEDULE_ID");
    		Criteria criteria=new Criteria(col2,Schedule_Id,0);
    		SelectQuery query = new SelectQueryImpl(Table.getTable("DspObjectScheduleReportsMapping"));
    		query.addSelectColumn(Column.getColumn("DspObjectScheduleReportsMapping","*"));
    		// Rows are sorted on SCHEDULE_PRIORITY, so reportIDS keeps that order.
    		query.addSortColumn(new SortColumn("DspObjectScheduleReportsMapping", "SCHEDULE_PRIORITY", true));
    		query.setCriteria(criteria);
    		DataObject dataObject  = CommonUtil.getPersistence().get(query);
    		Iterator it=dataObject.getRows("DspObjectScheduleReportsMapping");
    		while(it.hasNext()){
        			// Each list entry is its own Hashtable holding report_id and unique_id, the
        			// latter read from SCHEDULER_VALUES_MAPPING.
        			Hashtable inputs=new Hashtable();
    				Row r=(Row)it.next();
    				Integer report_id=(Integer)r.get("REPORT_ID");
    				Long unique_id=(Long)r.get("SCHEDULER_VALUES_MAPPING");
    				inputs.put("report_id", report_id);
    				inputs.put("unique_id", unique_id);
    				reportIDS.add(inputs);
    		}
    		reportDetails.put("reportIDS", reportIDS);
    		ArrayList mailId=new ArrayList();
    		Column column=Column.getColumn("DspNotificationIds", "SCHEDULE_ID");
    		Criteria criteria1=new Criteria(column,Schedule_Id,0);
    		// Every MAIL_ID for the schedule is collected; no rows gives an empty list under
    		// mailId, not a missing key.
    		DataObject datobject =CommonUtil.getPersistence().get("DspNotificationIds",criteria1);
    		Iterator iterator=datobject.getRows("DspNotificationIds");
    		while(iterator.hasNext()){
    			Row r=(Row)iterator.next();
    			String mail_id=(String)r.get("MAIL_ID");
    			mailId.add(mail_id);
    		}
    		reportDetails.put("mailId", mailId);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return reportDetails;
    }
    
    /**
     * Fetches TaskEngine_Task and Scheduled_Task together, filtered on the given TaskEngine_Task
     * column and value, and collects the SCHEDULE_ID of each Scheduled_Task row in the result.
     * Returns an empty list when nothing matches or the fetch fails.
     */
    public static ArrayList<Long> getSchedulersForTask(String taskColumn,Object value){
    	ArrayList<Long> scheduleIds = new ArrayList<Long>();
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task",taskColumn),value,0);
    		ArrayList tableList = new ArrayList();
    		tableList.add("TaskEngine_Task");
    		tableList.add("Scheduled_Task");
    		DataObject dataObject = CommonUtil.getPersistence().get(tableList,criteria);
    		Iterator iterator  = dataObject.getRows("Scheduled_Task");
    		while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				scheduleIds.add((Long)row.get("SCHEDULE_ID"));
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return scheduleIds;
    }

    
    /*to get the schedule ids of all task inputs, joined with Default_Task_Input */
    public static Object[] getScheduleIds(Long taskId)throws Exception{
    	
    	 // The query sets no criteria, so it reads every Task_Input row joined to
    	 // Default_Task_Input on INSTANCE_ID and selects only Task_Input columns.
    	 SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
    	 Join leftJoin = new Join(Table.getTable("Task_Input"), Table.getTable("Default_Task_Input"), new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 2);
	 query.addJoin(leftJoin);
	 query.addSelectColumn(Column.getColumn("Task_Input","*")); 
	 System.out.println("query is "+ query);
         DataObject dobj = CommonUtil.getPersistence().get(query);
         ArrayList list = new ArrayList();
          // With no rows the result is the one-element array {"0"}, whose element is a String;
          // otherwise the array holds the Long SCHEDULE_ID values.
          Object[] scheduleIds = new Object[]{"0"};
         if(!dobj.isEmpty()){
         	Iterator iter = dobj.getRows("Task_Input");
         		while(iter.hasNext()){
         		Row row = (Row)iter.next();
         		list.add((Long)row.get("SCHEDULE_ID"));

         	}
         	scheduleIds = list.toArray();
         }
         return scheduleIds;
      }
    
    /**
     * Returns, as formatted text, the later of two times: the last successful finish of the
     * schedule id resolved via DBObjectUtil.getUVHValues, and the epoch-millisecond value stored
     * in the LastFileUpdateScheduler parameter. If only one of them exists, that one is used; if
     * neither exists, the result is "-". For example, an audit time of 1000 ms and a parameter of
     * "2000" give the 2000 ms date.
     */
    public static String getLastFileUpdateTime(){
    	String lastRunTime = "-";
    	try{
    		String scheduleIdUVH = "Schedule:schedule_id:UVH@10001";
    		Long scheduleId = DBObjectUtil.getUVHValues("Schedule",scheduleIdUVH);
    		Date date  = getLastScheduleRunTime(scheduleId);
    	    String LastFileUpdateScheduler = FAPPersUtil.getSyMParameter("LastFileUpdateScheduler");
    	   	   if(LastFileUpdateScheduler != null && date != null){
    		    // The parameter must parse as a long; a non-numeric value throws and leaves the
    		    // result at "-".
    		    Date manualLastRunTime = new Date(Long.valueOf(LastFileUpdateScheduler));
    		    if(date.compareTo(manualLastRunTime) < 0){
    		    	date = manualLastRunTime;
    		    }
    		    lastRunTime = TimeUtil.getSimpleDateFormat(date);
    		}
    	
    	    if(date != null && LastFileUpdateScheduler == null ){
               lastRunTime = TimeUtil.getSimpleDateFormat(date);
    	    }
    	    if(date == null && LastFileUpdateScheduler != null){
    	    	lastRunTime=TimeUtil.getSimpleDateFormat(new Date(Long.valueOf(LastFileUpdateScheduler)));
    	    }
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return lastRunTime;
      }
    
    /**
     * Returns the SCHEDULE_FINISH_TIME of the newest SUCCESS audit row for scheduleId, or null
     * when there is none or the query fails. It opens its own connection from RelationalAPI and
     * closes the result set, statement and connection in finally, ignoring close errors.
     */
    public static Date getLastScheduleRunTime(Long scheduleId){
    	 Date date = null;
    	Connection connection = null;
        Statement statement = null;
     	ResultSet resultSet = null;
     	try{
     		String dbServerName = CommonUtil.getDBServerName();
     	    connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			String query = "";
			// The row-limit syntax depends on the database: TOP 1 for mssql and LIMIT 1 for every
			// other server name.
			if(dbServerName.equalsIgnoreCase("mssql")){
	    		query = "SELECT TOP 1 SCHEDULE_FINISH_TIME FROM Schedule_Audit WHERE SCHEDULE_ID="+scheduleId+" AND TASK_EXECUTION_STATUS='SUCCESS' ORDER BY SCHEDULE_FINISH_TIME DESC";
	    	}else{
	    		query = "SELECT SCHEDULE_FINISH_TIME FROM Schedule_Audit WHERE SCHEDULE_ID="+scheduleId+" AND TASK_EXECUTION_STATUS='SUCCESS' ORDER BY SCHEDULE_FINISH_TIME DESC LIMIT 1";
	    	}
			resultSet = statement.executeQuery(query);
     		
     		 // At most one row comes back, so the loop body runs zero or one time.
     		 while(resultSet.next()){
     			 	java.sql.Timestamp timestamp = resultSet.getTimestamp(1);
     			 	date = new Date(timestamp.getTime());
     		 }
         } catch (Exception e) {
             e.printStackTrace();
          } finally {
        	  try {
					if (resultSet != null)
						resultSet.close();
				} catch (SQLException e) {
				}
				try {
					if (statement != null)
						statement.close();
				} catch (SQLException e) {
				}
				try {
					if (connection != null)
						connection.close();
				} catch (SQLException e) {
				}
          }
     	return date;
     }
}
