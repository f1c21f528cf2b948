/*
 * Links a verification record in the SSPSQAVerification table to a scheduled task through that
 * row's SCHEDULE_ID column. getSchedulerId resolves the link, and getSchedulerDetails and
 * getAdminStatus read the schedule through it. setSchedulerDetails creates, updates or disables
 * the schedule from a request JSON, and for a newly created schedule calls setSchedulerId to store
 * the returned id back on the verification row. Every database method catches and logs its
 * exceptions and falls back to a default result instead of throwing.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.datafetcher;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderEnrollmentSchedulerHandler 
{
	/**
	 * Task class name that setSchedulerDetails resolves through SchedulerHandler.getTaskID, only
	 * when it creates a new schedule.
	 */
	public static final String TASK_CLASS = "com.adventnet.sym.adsm.common.server.taskengine.SQAFetcher";

	private static final Logger LOGGER = Logger.getLogger(DataProviderEnrollmentSchedulerHandler.class.getName());

	/**
	 * A null verification id, or one with no linked schedule, gets a fixed default object:
	 * NO_SCHEDULER_FOUND as the string "true", ADMIN_STATUS 4, IS_ENABLED false and type daily at
	 * hour 0, minute 0.
	 */
	public static JSONObject getSchedulerDetails(Long verificationId) throws JSONException{
		JSONObject scheduleDetails = new JSONObject();
		Long schedulerId = verificationId != null ? getSchedulerId(verificationId) : null;
		if(schedulerId != null){
			SchedulerHandler.fillSchedulerDetails(schedulerId, scheduleDetails);
			// optInt yields 0 when fillSchedulerDetails put no ADMIN_STATUS, and that 0 is
			// compared with SchedulerUtil.ADMIN_STATUS_ENABLE.
			scheduleDetails.put("IS_ENABLED", scheduleDetails.optInt("ADMIN_STATUS") == SchedulerUtil.ADMIN_STATUS_ENABLE);
		}else{
			scheduleDetails.put("NO_SCHEDULER_FOUND", "true");
			scheduleDetails.put("ADMIN_STATUS", 4l);
			scheduleDetails.put("IS_ENABLED", false);
			scheduleDetails.put("SCHEDULE_TYPE", "daily");
			scheduleDetails.put("TIME_OF_DAY", 0l);
			scheduleDetails.put("MINS_OF_HOUR", 0l);
		}
		return scheduleDetails;
	}
	
	/**
	 * Returns null both when no verification row matches and when the read throws, so callers such
	 * as setSchedulerDetails treat a failed lookup like a missing schedule.
	 */
	public static Long getSchedulerId(Long verId){
		Long scheduleId = null;
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPSQAVerification","VERIFICATION_ID"), verId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistenceLite().get("SSPSQAVerification",crit);		
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("SSPSQAVerification");
				scheduleId = (Long)r.get("SCHEDULE_ID");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getSchedulerId:: "+e.getMessage(),e);
		}
		return scheduleId;
	}
	
	/**
	 * Starts from 4 and keeps it when no Task_Input row matches, when the lookup throws, or when
	 * the cast of ADMIN_STATUS fails.
	 */
	public static Integer getAdminStatus(Long verId){
		Integer adminStatus = 4;
		try{
			Hashtable ht = new Hashtable();
			Long scheduleId =  getSchedulerId(verId);
			Criteria crit = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("Task_Input",crit);		
			if(!obj.isEmpty()){
				Row row = obj.getFirstRow("Task_Input");
				adminStatus = (Integer)row.get("ADMIN_STATUS");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getAdminStatus:: "+e.getMessage(),e);
		}
		return adminStatus;
	}
	
	/**
	 * A schedule that exists and is enabled gets its default task input filled and is updated; one
	 * that exists and is disabled is only disabled, so the time fields are ignored. With no
	 * schedule and IS_ENABLED, one is created and linked; with no schedule and not enabled,
	 * nothing is written.
	 */
	public static void setSchedulerDetails(JSONObject requestObject){
		// optLong gives 0 when VERIFICATION_ID is missing, so the lookup then runs for id 0.
		Long verId = requestObject.optLong("VERIFICATION_ID");
		try{
			JSONObject scheduleDetails = new JSONObject();
			Long schedulerId = getSchedulerId(verId);
			// 3 = enabled, 4 = disabled
			Long adminStatus = requestObject.optBoolean("IS_ENABLED") ? 3l : 4l;
			scheduleDetails.put("ADMIN_STATUS", adminStatus);
			// The name carries the verification id, for example id 12 gives "SQAFetcher_12".
			scheduleDetails.put("SCHEDULE_NAME","SQAFetcher_"+verId);
			scheduleDetails.put("DESCRIPTION", "Scheduler to fetch Ques and Ans from DB");
			String scheduleType = requestObject.optString("SCHEDULE_TYPE");
			scheduleDetails.put("TIME_OF_DAY", requestObject.optLong("TIME_OF_DAY"));
			scheduleDetails.put("MINS_OF_HOUR", requestObject.optLong("MINS_OF_HOUR"));
			scheduleDetails.put("SCHEDULE_TYPE", scheduleType);			
			// Only weekly adds DAY_OF_WEEK and only monthly adds DATE_OF_MONTH. The match ignores
			// case, so "Weekly" also qualifies, and a daily schedule carries just the time fields.
			if(scheduleType.equalsIgnoreCase("weekly")){
				scheduleDetails.put("DAY_OF_WEEK", requestObject.optInt("DAY_OF_WEEK"));
			}else if(scheduleType.equalsIgnoreCase("monthly")){
				scheduleDetails.put("DATE_OF_MONTH", requestObject.optInt("DATE_OF_MONTH"));
			}
			if(requestObject.optBoolean("IS_ENABLED")){
				// Task properties record the login id of the user currently signed in.
				scheduleDetails.put("DEFAULT_TASK_PROPS", new JSONObject().put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId()));
			}
			if(schedulerId != null){
				if(requestObject.optBoolean("IS_ENABLED")){
					SchedulerHandler.fillDefaultTaskInput(schedulerId, scheduleDetails);
					SchedulerHandler.updateScheduler(scheduleDetails);
				}else{
					SchedulerHandler.disableScheduler(schedulerId);
				}
			}else{
				if(requestObject.optBoolean("IS_ENABLED")){
					Long taskId = SchedulerHandler.getTaskID(TASK_CLASS);
					DataObject obj = CommonUtil.getPersistence().constructDataObject();
					// addSchedule fills obj and returns the new id. add(obj) persists those rows
					// before setSchedulerId stores the id on the verification row.
					Object schId = SchedulerHandler.addSchedule(obj, scheduleDetails, taskId);
					CommonUtil.getPersistence().add(obj);
					setSchedulerId(verId,schId);
				}				
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the setSchedulerDetails:: "+e.getMessage(),e);
		}
	}
	
	/**
	 * When no verification row matches, nothing is written and no error is logged.
	 */
	public static void setSchedulerId(Long verificationId, Object scheduleId){
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPSQAVerification","VERIFICATION_ID"), verificationId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSQAVerification",crit);		
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("SSPSQAVerification");
				r.set("SCHEDULE_ID", scheduleId);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the setSchedulerId:: "+e.getMessage(),e);
		}
	}

	/**
	 * Table and column names used by getDataFetcherDetails to build its query.
	 */
	public enum SSP_SQA_VERIFICATION_TABLE{
		TABLE_NAME("SSPSQAVerification"),
		VERIFICATION_ID("VERIFICATION_ID");

		private final String name;

		private SSP_SQA_VERIFICATION_TABLE(String str){
			this.name = str;
		}

		public String getName(){
			return this.name;
		}
	}
	
	/**
	 * Non-empty varargs limit the JSON to those columns, and null or none returns every column. A
	 * missing row and a failed read both give an empty JSONObject.
	 */
	public static JSONObject getDataFetcherDetails(Long verificationId, String... columnsToBeFetched){
		try{
			Criteria criteria = new Criteria(Column.getColumn(SSP_SQA_VERIFICATION_TABLE.TABLE_NAME.getName(), SSP_SQA_VERIFICATION_TABLE.VERIFICATION_ID.getName()), verificationId, QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow(SSP_SQA_VERIFICATION_TABLE.TABLE_NAME.getName(), criteria);
			if(row != null){
				return columnsToBeFetched != null && columnsToBeFetched.length != 0 ? DBUtil.getRowAsJSON(row, Arrays.asList(columnsToBeFetched)) : DBUtil.getRowAsJSON(row);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, ":: Exception in the getDataFetcherDetails:: "+e.getMessage(),e);
		}
		return new JSONObject();
	}
}
