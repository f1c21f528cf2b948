/*
 * Manages the task-engine schedules that run Office 365 backups, and edits the Calendar,
 * Task_Input and Scheduled_Task tables behind them. createSchedule builds a named schedule for one
 * backup ID inside a transaction. It then stamps the new Scheduled_Task row through
 * updaetScheduledtaskTable. To reschedule, updateCalendarTable rewrites the calendar, and
 * updateTaskInputTable then recomputes the next run time from the schedule as stored. Other
 * methods read a calendar row and read or change the schedule's admin status. Apart from
 * getEnableDisableScheduleStatus, every method logs its exceptions and swallows them, reporting
 * failure only through null or false results.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public class O365BackupScheduler {

	public static Long createSchedule(Long backupId, String dwm, String hrs, String mins, String day, String dow) throws Exception 
	{
		// The transaction spans schedule creation and the Scheduled_Task update, so a failure
		// while creating the schedule undoes both.
		TransactionManager txn = DataAccess.getTransactionManager();
		try{
			LogWriter.office365.info("API called: O365BackupScheduler.createBackupSchedule()");
			Long scheduleId=null;
			txn.begin();
			HashMap<String, String> dataInputTask=new HashMap<String, String>();
			dataInputTask.put("backupIdO365", String.valueOf(backupId));
			// The schedule name, the task-group name and the task input all carry the backup ID,
			// so each backup gets its own schedule, for example "O365Backup_42".
			String scheduleAppend = "_"+String.valueOf(backupId);
			ScheduleManager scheduleManager = new ScheduleManager("O365Backup"+scheduleAppend,"com.calvodex.rmp.office365.flowhandler.schedule.BackupTask","O365Backup"+scheduleAppend);
			// All four strings are parsed before the frequency is checked, so even a Daily
			// schedule needs numeric day and dow. A NumberFormatException lands in the catch,
			// which rolls back and returns null.
			int hhrs=Integer.parseInt(hrs);
			int mmins=Integer.parseInt(mins);
			int dday=Integer.parseInt(day);
			int ddow=Integer.parseInt(dow);
			// Frequency matching ignores case. Any value other than the three leaves scheduleId
			// null, and unboxing it into updaetScheduledtaskTable's long parameter throws, so the
			// catch rolls back and null is returned.
			if(dwm.equalsIgnoreCase("Daily")){
				scheduleId =scheduleManager.setInfiniteDailySchedule(hhrs,mmins);
			}else if(dwm.equalsIgnoreCase("Monthly")){
				scheduleId =scheduleManager.setInfiniteMonthlySchedule(hhrs,mmins,intToIntArray(dday));
			}else if(dwm.equalsIgnoreCase("Weekly")){
				scheduleId =scheduleManager.setInfiniteWeeklySchedule(hhrs,mmins,intToIntArray(ddow));
			}
			scheduleManager.scheduleTask(dataInputTask);
			// updaetScheduledtaskTable catches its own exceptions, so a failure there does not
			// roll back this transaction.
			updaetScheduledtaskTable(scheduleId, -1);
			txn.commit();
			return scheduleId;
		}catch(Exception e){
			txn.rollback();
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Wraps one day number into a one-element int array, the form the monthly and weekly schedule
	 * setters take.
	 */
	private static int[] intToIntArray(int param) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(param);
		return DataTypeUtil.getArrayListAsIntArray(list);
	}

	/**
	 * unit is compared case-sensitively, while frequency is compared ignoring case. Any failure,
	 * including a null unit or a non-numeric string, is only logged.
	 */
	public static void updateCalendarTable(long scheduleId,String frequency,String hour,String min,String unit,String day,String date)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.updateCalendarTable()");
		try{
			Long scheduleTime=0l;
			UpdateQuery query=new UpdateQueryImpl("Calendar");
			query.setUpdateColumn("REPEAT_FREQUENCY", frequency);
			query.setUpdateColumn("UNIT_OF_TIME",unit);
			// TIME_OF_DAY is derived from the unit. With "Minutes", hour 2 and min 30 give 2*60+30
			// = 150. With "Hours" only the hour is used. Any other unit leaves it at 0.
			if(unit.equals("Hours")){
				scheduleTime=Long.parseLong(hour);
			}else if(unit.equals("Minutes")){
			    scheduleTime= Long.parseLong(hour)*60+Long.parseLong(min);
			}			
			query.setUpdateColumn("TIME_OF_DAY",scheduleTime );
			// A field that does not apply to the frequency is written as -1: a weekly schedule
			// gets DATE_OF_MONTH -1, and a monthly one gets DAY_OF_WEEK -1.
			if(frequency.equalsIgnoreCase("weekly"))
			{
				query.setUpdateColumn("DAY_OF_WEEK",Integer.parseInt(day));
			}
			else
			{
				query.setUpdateColumn("DAY_OF_WEEK",-1);
			}
			if(frequency.equalsIgnoreCase("monthly"))
			{
				query.setUpdateColumn("DATE_OF_MONTH",Integer.parseInt(date));
			}
			else {
				query.setUpdateColumn("DATE_OF_MONTH",-1);
			}
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),scheduleId, 0);
			query.setCriteria(idCriteria);
			CommonUtil.getPersistence(new boolean[0]).update(query);

		}catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	public static void updateTaskInputTable(long scheduleId)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.updateTaskInputTable()");
		try{
			// The next run time is computed from the schedule as it is persisted, so calendar
			// changes must already be written for the new time to reflect them.
			DataObject scheduleDO=PersistenceUtil.getSchedule(scheduleId, true);
			UpdateQuery upquery=new UpdateQueryImpl("Task_Input");
			upquery.setUpdateColumn("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(scheduleDO, -1L, true)));
			Criteria idCriteria = new Criteria(Column.getColumn("Task_Input",
					"SCHEDULE_ID"), scheduleId, 0);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence(new boolean[0]).update(upquery);
		}catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns true only after a commit. rollback can throw SystemException, which is why the
	 * method declares it.
	 */
	public static boolean deleteSchedule(Long scheduleId) throws SystemException 
	{
		LogWriter.office365.info("API called: O365BackupScheduler.deleteSchedule("+scheduleId+")");
		TransactionManager txn = DataAccess.getTransactionManager();
		try{
			txn.begin();
			ScheduleManager.deleteSchedule(scheduleId);
			txn.commit();
			return true;
		}catch(Exception e){
			txn.rollback();
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static void updaetScheduledtaskTable(long scheduleId,int value){

		LogWriter.office365.info("API called: O365BackupScheduler.updateScheduledtaskTable()");
		try{
			UpdateQuery upquery=new UpdateQueryImpl("Scheduled_Task");
			upquery.setUpdateColumn("TRANSACTION_TIME", value);
			Criteria idCriteria = new Criteria(Column.getColumn("Scheduled_Task",
					"SCHEDULE_ID"), scheduleId, 0);
			upquery.setCriteria(idCriteria);
			CommonUtil.getPersistence(new boolean[0]).update(upquery);
		}catch(Exception e){

			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}

	}
	
	/**
	 * Returns only the first matching Calendar row. Returns null both when none exists and when
	 * the query fails, so callers cannot tell the two apart.
	 */
	public static Row getScheduleDetailsFromCalendar(long scheduleId){
		try{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
		    query.addSelectColumn(Column.getColumn("Calendar", "*"));
		    Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), Long.valueOf(scheduleId), 0);
		    query.setCriteria(idCriteria);
		    DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
		    if(dobj.isEmpty()){
		    	return null;
		    }
		    return dobj.getFirstRow("Calendar");
		}catch(Exception e){
		     LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	    return null;
	}
	
	/**
	 * Gets the admin status of the scheduled task, 3 when no scheduled task exists
	 * @param scheduleID
	 * @return admin status
	 * @throws Exception
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception 
	{
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		int enableDisableValue = 3;
		Row row = null;
		// Unlike the other lookups, exceptions here propagate to the caller. A null ADMIN_STATUS
		// would fail on unboxing.
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
		if(scheduledTaskDataObject.size("Scheduled_Task") > 0) {
			row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (Integer) row.get("ADMIN_STATUS");
		}
		return enableDisableValue;
	}
	
	/**
	 * Sets the admin status of the scheduled task
	 * @param scheduleID
	 * @param status
	 */
	public static void setStatus(Long scheduleID,Integer status)
	{
		LogWriter.office365.info("API called: O365BackupScheduler.setStatus()");
		try{
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			Scheduler scheduler=(Scheduler) BeanUtil.lookup("Scheduler");
			Row row = null;
			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0) {
				row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				// The scheduler needs the TASK_ID as well as the schedule ID, so it is read from
				// the first Scheduled_Task row. With no row, nothing is changed and nothing is
				// logged.
				scheduler.setScheduledTaskAdminStatus(scheduleID, (Long) row.get("TASK_ID"), status);
			}
		}catch(Exception e){
			LogWriter.office365.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}

	}

}
