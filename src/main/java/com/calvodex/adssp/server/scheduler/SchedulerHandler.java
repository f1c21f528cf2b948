/*
 * Creates, reads, changes and deletes task-engine schedules. Each schedule is stored as rows in
 * Schedule, Periodic or Calendar, Scheduled_Task, Task_Input and Default_Task_Input, with extra
 * tables mapping a schedule to domains, OU/group/computer objects, reports, policies and
 * notification settings. Write paths collect all rows in one DataObject (addSchedule, then
 * addScheduledTask, then setDefaultTaskInput, then the set* mappers) and store them with a single
 * add; updateReportScheduler replaces a schedule by building a new one, deleting the old id and
 * adding the new rows. Read paths fill a JSONObject passed in by the caller, and
 * fillDefaultTaskInput has to run first because later fillers read its "inputParams" entry. The
 * static asyncSchedulers map, shared by all instances, records on-demand runs started by run and
 * is checked by isSchedulerRunning. Most methods log every exception and return a default value
 * (-1, 0, null, an empty string or the object as it stands) instead of throwing.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerHandler 
{
	private static Logger logger = Logger.getLogger(SchedulerHandler.class.getName());
	/**
	 * Maps a schedule id string to the task class name of an on-demand run. run and
	 * addRunningScheduleId write it, and removeAsyncSchedulerEntry and isSchedulerRunning clear
	 * it. Because it is a JSONObject, keys are strings and isSchedulerRunning compares the stored
	 * value with a class name string.
	 */
	private static JSONObject asyncSchedulers = new JSONObject();
	/**
	 * Filled lazily by getInstance; every other member that uses shared state is static, so
	 * instances differ only in which instance methods are called.
	 */
	private static SchedulerHandler instance = null;
	/**
	 * Resolved from TaskEngine_Task by class name when the class loads. getTaskID leaves null if
	 * the lookup throws, so this may be null. The policy methods compare
	 * taskId.equals(UNLOCK_TASK_ID) to choose between the _UNLOCK and _RESET branches, so a null
	 * here sends every task down the _RESET branch.
	 */
	public static final Long UNLOCK_TASK_ID = getTaskID("com.calvodex.adssp.server.taskengine.LockedOutTask");
	/**
	 * Looked up the same way as UNLOCK_TASK_ID. Any task id that does not equal UNLOCK_TASK_ID is
	 * treated as the reset task in fillSchedulerPolicy and updatePolicyScheduler.
	 */
	public static final Long RESET_TASK_ID = getTaskID("com.calvodex.adssp.server.taskengine.PwdExpiredTask");
	/**
	 * Resource keys stored as SCHEDULE_NAME values; populateTaskSchedulers finds these two
	 * schedules by exact name and links them in SSPASConfiguration.
	 */
	public static final String GINA_INSTALL_SCHEDULE= "adssp.configuration.admin_tools.gina_install_scheduler_title";
	public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
	public static final Integer RESTRICTED_USER_REP_ID = new Integer(306);
	/**
	 * setSchedulerDomainsAndOUs stores computer objects for a domain only when this id appears in
	 * the comma-separated ACCOUNT_TYPE request parameter; it is compared as a string, so "307"
	 * must match exactly.
	 */
	public static final Integer SERVICE_ACCOUNTS_REP_ID = new Integer(307);
	/**
	 * Value written to the ADMIN_STATUS columns of Scheduled_Task and Task_Input for an active
	 * schedule. Several methods here use the literal 3 with the same meaning, and
	 * getSchedulerProps(String[]) maps it to "ENABLED".
	 */
	public static final Integer ADMIN_STATUS_ENABLED = new Integer(3);
	/**
	 * Disabled counterpart of ADMIN_STATUS_ENABLED; the literal 4 used by enableDisable,
	 * disableScheduler, changeAdminStatus and updateScheduler means the same thing.
	 */
	public static final Integer ADMIN_STATUS_DISABLED = new Integer(4);
	/**
	 * fillSchedulerReportsMapping gives report ids in this list one plain export name instead of
	 * one name per scheduled domain. Entries are strings because they are compared with
	 * repId.toString().
	 */
	public static final List USER_ATTEMPTS_IDS = Arrays.asList(new String[]{"111"});
	
	/**
	 * Table and column names shared by the queries below; SSPSchedulerReportOUs holds one row per
	 * schedule and domain, and SSPSchRepObjects holds that row's OU, group and computer values,
	 * joined by CONFIG_ID.
	 */
	public static final String SSP_SCHEDULER_REPORT_OUS="SSPSchedulerReportOUs";
	public static final String SSP_SCHEDULER_REPORT_OBJECTS="SSPSchRepObjects";	
	public static final String SSP_SCHEDULER_NOTIFICATION="SSPSchedulerNotification";	
	public static final String SCHEDULE_ID = "SCHEDULE_ID";
	public static final String SCHEDULE_NAME = "SCHEDULE_NAME";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";	
	public static final String CONFIG_ID = "CONFIG_ID";
	public static final String OBJECT_CLASS = "OBJECT_CLASS";
	public static final String OBJECT_VALUE = "OBJECT_VALUE";	
	public static final String OBJECT_VALUE_HASH = "OBJECT_VALUE_HASH";
	
	/**
	 * schedulerName and taskNames are parallel arrays. populateDashBoardScheduler pairs
	 * schedulerName[i] with taskNames[i] and loops over taskNames.length, so both must keep the
	 * same order and length. getDefaultSchedulerProps reads every entry of schedulerName.
	 */
	private static String[] schedulerName = {"adssp.xml.schedule.name.adupdate","adssp.xml.schedule.name.dashboard_lockedoutuser","adssp.xml.schedule.name.dashboard_pwdexpireduser","adssp.xml.schedule.name.dashboard_soontoexpireuser"};
	private static String[] taskNames = {"reports.name.update_ad_objects","reports.name.locked_out_reports","reports.name.pwd_expired_reports","reports.name.soon_to_expire_reports"};	
	
	/**
	 * SCHEDULER_MODULE values for which updateReportScheduler keeps other domains' OU mappings
	 * when a non-ADSSP user saves a schedule; the match is exact and case-sensitive.
	 */
	private static final ArrayList<String> DOMAIN_BASED_SCHEDULERS = new ArrayList<String>(Arrays.asList("EnrollmentScheduler","ReportScheduler","RestrictScheduler","SoonToExpire"));
	
	/**
	 * Gets the instance of the SchedulerHandler class.
	 */
	public static SchedulerHandler getInstance()
	{
		// Creates the shared instance on the first call, and every later call returns the cached
		// object.
		if(instance == null)
		{
			synchronized(SchedulerHandler.class)
			{
				instance = new SchedulerHandler();
			}
		}
		return instance;
	}
	
	/**
	 * This method is used to update the report scheduler.
	 * @param scheduleProps,the scheduler properties are passed as an object.
	 */
	public static Object updateReportScheduler(HttpServletRequest request,JSONObject scheduleProps)
	{
		// Delegates with updateOUs set to true; the three-argument overload does all the work.
		return updateReportScheduler(request,scheduleProps,true);
	}
	
	/**
	 * Saves an edited schedule by building a complete new one instead of changing rows in place.
	 * The new rows are built in one DataObject, other domains' mappings are moved to the new id
	 * when needed, the old schedule is deleted, and then the new rows are added. Callers must use
	 * the returned id from then on, because the old SCHEDULE_ID no longer exists. It is -1 if any
	 * step throws.
	 */
	public static Object updateReportScheduler(HttpServletRequest request,JSONObject scheduleProps,boolean updateOUs)
	{		
		// Sentinel returned when an exception happens before addSchedule returns, or at any later
		// step, since the catch block resets it.
		Object newSchId = new Long(-1);
		try
		{ 
			Criteria crit=new Criteria(Column.getColumn("Schedule",SchedulerHandler.SCHEDULE_NAME), scheduleProps.get(SchedulerHandler.SCHEDULE_NAME),QueryConstants.EQUAL);
			
			// Both ids are required; getLong throws JSONException when either key is missing,
			// which lands in the catch block and returns -1 before anything is deleted.
			Long scheduleId = scheduleProps.getLong(SchedulerHandler.SCHEDULE_ID);
			Long taskId = scheduleProps.getLong("TASK_ID");
			
			
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			// addSchedule returns the SCHEDULE_ID value held by the new Schedule row before it is
			// stored; every mapping row below copies that value as its foreign key, so all of them
			// must go into the same obj that is added at the end.
			newSchId = addSchedule(obj,scheduleProps,taskId);
			
			// has() guards against a missing key only. A JSON null value passes the check, and
			// getJSONArray then throws, so the whole update returns -1.
			if(scheduleProps.has("DOMAINS") && scheduleProps.get("DOMAINS")!=null)
			{
				setSchedulerDomainsAndOUs(request,obj,newSchId,scheduleProps.getJSONArray("DOMAINS") );
			}
			// optJSONArray yields null for a missing or non-array value; both null and an empty
			// array skip the report mapping rows.
			JSONArray reportIds = (JSONArray)scheduleProps.optJSONArray("MAPPING_REPORTS");
			if(reportIds != null && reportIds.length() != 0)
			{
				setSchedulerReportsMapping(reportIds,obj,newSchId);
			}
			JSONArray policyIds = (JSONArray)scheduleProps.optJSONArray("MAPPING_POLICIES");
			if(policyIds != null && policyIds.length() != 0)
			{
				setSchedulerPolicyMapping(policyIds,obj,newSchId);
			}
			// optBoolean is false when the key is missing, so a notification row is written only
			// when at least one flag is explicitly true.
			Boolean notifyAdmin = scheduleProps.optBoolean("NOTIFY_ADMIN");
			Boolean notifyManager = scheduleProps.optBoolean("NOTIFY_MANAGER");
			if(notifyAdmin || notifyManager)
			{
				setSchedulerNotification(scheduleProps,obj,newSchId);
			}
			
			// Technicians only edit their own domain, so the old schedule's mappings of other domains move to the new schedule
			DataObject dO  = null;
			// A missing, null or empty SCHEDULER_MODULE becomes "", which is not in
			// DOMAIN_BASED_SCHEDULERS and so skips the carry-over block.
			String schedulerModule = (StringUtil.isEmpty((String)scheduleProps.opt("SCHEDULER_MODULE")) ? "" : scheduleProps.optString("SCHEDULER_MODULE"));
			// Only non-ADSSP users of domain-based modules get here, because such a user's request
			// lists only their own domain, and without this block the other domains' mappings
			// would be lost with the old schedule.
			if(DOMAIN_BASED_SCHEDULERS.contains(schedulerModule) && !ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()))
			{
				// The current user's domain is kept out of the carry-over, since its mapping was
				// rebuilt from the request by setSchedulerDomainsAndOUs.
				String domainName = DomainHandler.getDomainName(AuthUtil.getUserCredential().getLoginId()); 
				// Matches the old schedule's domain rows for every domain except the user's own.
				Criteria crit1 = new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, SchedulerHandler.SCHEDULE_ID),scheduleId, QueryConstants.EQUAL);
				crit1 = crit1.and(new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS,SchedulerHandler.DOMAIN_NAME), domainName, QueryConstants.NOT_EQUAL));
				
				SelectQuery sq = new SelectQueryImpl(Table.getTable(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS));
				// The inner join also loads each domain row's SSPSchRepObjects children, so both
				// the domain rows and their object values go into dO.
				Join join = new Join(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS,SchedulerHandler.SSP_SCHEDULER_REPORT_OBJECTS,new String[]{SchedulerHandler.CONFIG_ID},new String[]{SchedulerHandler.CONFIG_ID},Join.INNER_JOIN);
				sq.addJoin(join);
				sq.setCriteria(crit1);
				sq.addSelectColumn(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, "*"));
				sq.addSelectColumn(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OBJECTS, "*"));
				dO = CommonUtil.getPersistence().get(sq);
				if(!dO.isEmpty())
				{
					// Only the domain rows get the new SCHEDULE_ID; their object rows stay linked
					// through the unchanged CONFIG_ID. The changes exist only in memory until dO
					// is passed to add below.
					Iterator it = dO.getRows(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS);
					while(it.hasNext())
					{
						Row row = (Row) it.next();
						row.set(SchedulerHandler.SCHEDULE_ID, newSchId);
						dO.updateRow(row);
					}
				}
			}
			
			// The order matters: the old schedule is removed first, then the new rows are stored,
			// and only then the carried-over rows, which point at the new schedule id and so need
			// it to exist.
			deleteScheduler(scheduleId);
			CommonUtil.getPersistence().add(obj);
			// dO stays null unless the carry-over block ran.
			if(dO != null)
			{
				CommonUtil.getPersistence().add(dO);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in updateReportScheduler method :: "+ e.getMessage(), e);
			// Reached on any exception, including one after deleteScheduler has already run.
			newSchId = -1l;
		}
		return newSchId;
	}
	
	/**
	 * Adds the schedule rows for the given task id.
	 *
	 */
	public static Object addSchedule(DataObject obj,JSONObject scheduleProps,Long taskId)
	{
		// Returns -1 only if creating the Schedule row fails. Once the row is in obj, its id is
		// returned even if a later step throws, and the rows added so far remain in obj for the
		// caller to store.
		Object scheduleId=new Long(-1);
		try
		{
			Row scheduleRow=new Row("Schedule");
			// A missing SCHEDULE_NAME is stored as null rather than an empty string.
			scheduleRow.set("SCHEDULE_NAME", scheduleProps.optString("SCHEDULE_NAME",null));
			
			// Descriptions over 150 characters are cut to the first 150. The shortened text is
			// also written back into scheduleProps so the caller sees what was stored; a
			// 200-character text keeps characters 0 to 149.
			String desc = scheduleProps.optString("DESCRIPTION", "");
			if(desc.length() > 150)
			{
				desc = desc.substring(0,150);
				scheduleProps.put("DESCRIPTION",desc);
			}
			scheduleRow.set("DESCRIPTION", desc);
			
			obj.addRow(scheduleRow);
			// Read after addRow so the value is the one the framework attached to this row; other
			// rows use it to refer to the schedule.
			scheduleId = scheduleRow.get("SCHEDULE_ID");
			
			// Times are stored in hours unless MINS_OF_HOUR is non-zero, in which case they become
			// minutes since midnight. For example, TIME_OF_DAY 9 with MINS_OF_HOUR 30 is stored as
			// 570 with UNIT_OF_TIME "Minutes", while 9 with 0 stays 9 "Hours".
			// fillSchedulerDetails reverses this with /60 and %60.
			String unitOfTime = "Hours" ;
			Long timeOfDay = scheduleProps.optLong("TIME_OF_DAY",0);
			Long minOfHour = scheduleProps.optLong("MINS_OF_HOUR",0);
			if(minOfHour!= null && !minOfHour.equals(0L))
			{
				timeOfDay =  (timeOfDay*60)+minOfHour;
				unitOfTime = "Minutes";
			}
						
			// SCHEDULE_TYPE is required. When it is missing, the call below throws, the catch
			// block keeps the id, and obj holds only the Schedule row.
			String type=scheduleProps.optString("SCHEDULE_TYPE",null);
			
			// "hourly", in any case, gets a Periodic row whose TIME_PERIOD is the interval. Every
			// other type gets a Calendar row with a fixed time of day.
			if(type.equalsIgnoreCase("hourly"))
			{
				Row periodicRow=new Row("Periodic");
				periodicRow.set("SCHEDULE_ID",scheduleId);
				periodicRow.set("TIME_PERIOD", timeOfDay);
				periodicRow.set("UNIT_OF_TIME",unitOfTime);
				obj.addRow(periodicRow);
			}
			else
			{
				Row calendarRow =	new Row("Calendar");
				calendarRow.set("SCHEDULE_ID",scheduleId);
				calendarRow.set("TIME_OF_DAY",timeOfDay);
				calendarRow.set("UNIT_OF_TIME",unitOfTime);
				// Weekly and monthly types need DAY_OF_WEEK or DATE_OF_MONTH, and getInt throws
				// when the key is missing. Any type other than hourly, weekly or monthly falls
				// through to "Daily", which leaves both columns at their defaults.
				if(type.equalsIgnoreCase("weekly"))
				{
					calendarRow.set("DAY_OF_WEEK", Integer.valueOf(scheduleProps.getInt("DAY_OF_WEEK")));
					calendarRow.set("REPEAT_FREQUENCY", "Weekly");
				}
				else if(type.equalsIgnoreCase("monthly"))
				{
					calendarRow.set("DATE_OF_MONTH", Integer.valueOf(scheduleProps.getInt("DATE_OF_MONTH")));
					calendarRow.set("REPEAT_FREQUENCY", "Monthly");
				}
				else
				{
					calendarRow.set("REPEAT_FREQUENCY", "Daily");
				}
				obj.addRow(calendarRow);
			}
			// This runs after the timing row is in obj, because addScheduledTask passes obj to
			// ScheduleUtil.calculateNextScheduleTime to set the first run time.
			addScheduledTask(obj,scheduleId,taskId,scheduleProps);			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addSchedule method :: "+ e.getMessage(), e);
		}
		return scheduleId;
	}
	
	
	/**
	 * This method is used to add the task-input, scheduled task and default task inputs into the database according to the schedule.
	 * @param scheduleProps, the schedule properties are passed as an object.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @param taskId, the task id of particular report.
	 */
	public static void addScheduledTask(DataObject obj,Object scheduleId,Long taskId,JSONObject scheduleProps)
	{
		// Adds the Scheduled_Task row, which links the schedule to the task, the Task_Input row
		// with the first run time, and optionally the Default_Task_Input rows, all in the caller's
		// DataObject. Each failure is only logged, so the rows added before it remain.
		try
		{
			Row scheduledTask = new Row("Scheduled_Task");
			scheduledTask.set("SCHEDULE_ID", scheduleId);
			scheduledTask.set("TASK_ID", taskId);
			scheduledTask.set("TRANSACTION_TIME", new Integer(-1));
			// Defaults to false when the key is absent; when present, org.json's getBoolean
			// accepts a Boolean or the strings "true" and "false".
			Boolean skipMissedSchedule = scheduleProps.has("SKIP_MISSED_SCHEDULE") ? scheduleProps.getBoolean("SKIP_MISSED_SCHEDULE") : Boolean.FALSE.booleanValue();
			scheduledTask.set("SKIP_MISSED_SCHEDULE", skipMissedSchedule);			
			// Scheduled_Task always starts enabled here. Task_Input takes ADMIN_STATUS from
			// scheduleProps, so the two can differ, and getInt throws when ADMIN_STATUS is
			// missing, which stops before Task_Input is added.
			scheduledTask.set("ADMIN_STATUS", new Integer(3));			
			scheduledTask.set("AUDIT_FLAG", true);
			
			obj.addRow(scheduledTask);
			
			Row taskInput = new Row("Task_Input");
			taskInput.set("SCHEDULE_ID", scheduleId);
			taskInput.set("TASK_ID", taskId);
			taskInput.set("ADMIN_STATUS", Integer.valueOf(scheduleProps.getInt("ADMIN_STATUS")));
			
			// The next run time is computed from the timing row already in obj, and the result in
			// milliseconds is stored as a Timestamp in SCHEDULE_TIME.
			Long time = ScheduleUtil.calculateNextScheduleTime(obj, new Long(-1), false);
			taskInput.set("SCHEDULE_TIME",new Timestamp(time));
			
			obj.addRow(taskInput);
			// Skipped both when the key is missing and when it holds JSON null.
			if (scheduleProps.has("DEFAULT_TASK_PROPS") && !scheduleProps.isNull("DEFAULT_TASK_PROPS"))
			{
				JSONObject defaultTaskProps=scheduleProps.getJSONObject("DEFAULT_TASK_PROPS");
				// The new Task_Input INSTANCE_ID is written into the caller's DEFAULT_TASK_PROPS
				// so setDefaultTaskInput can link every row to it. Because setDefaultTaskInput
				// goes through every key, INSTANCE_ID is also stored as a variable of its own.
				defaultTaskProps.put("INSTANCE_ID", taskInput.get("INSTANCE_ID"));
				setDefaultTaskInput(defaultTaskProps,obj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addScheduledTask method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to delete the corresponding scheduler entries from the database for the requested scheduler id.
	 * @param scheduleId, the schedule id is passed as an input.
	 */
	public static void deleteScheduler(Long scheduleId)
	{
		// Removes the Schedule row with this id through DBUtil.deleteRow. Exceptions are only
		// logged, so callers such as updateReportScheduler carry on as if the delete succeeded.
		try
		{
			Criteria crit=new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DBUtil.deleteRow("Schedule", crit);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in deleteScheduler method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * Narrower delete used when a requester may not remove the whole schedule. It removes only the
	 * SSPSchedulerReportOUs rows of this schedule whose DOMAIN_NAME is in authorizedDomains, and
	 * leaves the Schedule row and every other domain's mapping in place.
	 */
	public static void deleteScheduler(Long scheduleId, List<String> authorizedDomains)
	{
		try
		{
			Criteria crit=new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS,SchedulerHandler.SCHEDULE_ID),scheduleId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, SchedulerHandler.DOMAIN_NAME), authorizedDomains.toArray(), QueryConstants.IN));
			DBUtil.deleteRow(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, crit);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in deleteScheduler method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to get the task id of the report for the given class name.
	 * @param className, the class name of the report should be given to SQL query to get the task id.
	 */
	public static Long getTaskID(String className)
	{
		// Returns the TASK_ID of the TaskEngine_Task row with this exact class name, or null if
		// any step of the lookup throws; with several matching rows, the one getRow returns is
		// used.
		Long taskId = null;
		try
		{
			Criteria crit=new Criteria(Column.getColumn("TaskEngine_Task","CLASS_NAME"),className,QueryConstants.EQUAL);
			DataObject dataObj=CommonUtil.getPersistence().get("TaskEngine_Task", crit);
			Row r=dataObj.getRow("TaskEngine_Task");
			taskId = (Long)r.get("TASK_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getTaskID method :: "+ e.getMessage(), e);
		}		
		return taskId;
	}
	
	/**
	 * Adds one SSPSchedulerReportOUs row for each listed domain that also has an entry in the
	 * DOMAIN_PROPS request parameter, plus SSPSchRepObjects rows for its objects. The objects come
	 * from the first source present: DOMAIN_SELECTED_OUS_GROUPS in DOMAIN_PROPS, then the repeated
	 * <domain>_OULIST parameters, then a single parameter named after the domain. Domains missing
	 * from DOMAIN_PROPS are skipped. DOMAIN_PROPS must parse as a JSON object, or no rows are
	 * added.
	 */
	public static void setSchedulerDomainsAndOUs(HttpServletRequest request,DataObject obj,Object scheduleId,JSONArray json)
	{
		try{

		JSONObject domainProps = new JSONObject(request.getParameter("DOMAIN_PROPS"));
		ArrayList<String> reportIds = new ArrayList<String>();
		// ACCOUNT_TYPE is a comma-separated list of report ids, so "306,307" becomes
		// ["306","307"]; it is only used to test for SERVICE_ACCOUNTS_REP_ID below.
		if(request.getParameter("ACCOUNT_TYPE") != null)
		{
			StringTokenizer token = new StringTokenizer(request.getParameter("ACCOUNT_TYPE"),",");
			while(token.hasMoreElements())
			{
				String reportId =(String) token.nextElement();
				reportIds.add(reportId);
			}
		}
		for(int i=0;i<json.length();i++)
		{
			String domainName = json.getString(i);
			if(domainProps.has(domainName))
			{
				JSONObject domainParams = domainProps.getJSONObject(domainName);
				
				// The CONFIG_ID generated for this row is copied into each object row below, which
				// is how object values are tied to one schedule-domain pair.
				Row  r= new Row("SSPSchedulerReportOUs");
				r.set("SCHEDULE_ID", scheduleId);
				r.set("DOMAIN_NAME", domainName);
				// The JSON key is spelled DONT_INHERIT_OUs and the column DONT_INHERIT_OUS; the
				// column is set only when the key is present.
				if(domainParams.has("DONT_INHERIT_OUs"))
				{
					r.set("DONT_INHERIT_OUS", Boolean.valueOf(domainParams.getBoolean("DONT_INHERIT_OUs")));
				}
				obj.addRow(r);
				if(domainParams.has("DOMAIN_SELECTED_OUS_GROUPS"))
				{
					JSONObject grpsJson = domainParams.getJSONObject("DOMAIN_SELECTED_OUS_GROUPS");
					
					// Groups come from a plain array under "group". OUs come from the OU_DN_LIST
					// array inside the "ou" object, hence the two read paths below.
					String[] objTypeArr = {"group","ou"};
					for(String objType : objTypeArr){
						if(grpsJson.has(objType))
						{
							JSONArray grpObj = null;
							if(objType.equalsIgnoreCase("OU")){
								JSONObject ouObj = grpsJson.optJSONObject(objType);
								grpObj = ouObj.optJSONArray("OU_DN_LIST");
								}
							else{
								grpObj = grpsJson.getJSONArray(objType);
							}
							// The values go into a HashSet, so a value listed twice is stored
							// once, and the rows are not added in list order.
							ArrayList ouList = com.calvodex.adssp.server.util.CommonUtil.jsonArrayToArrayList(grpObj);
							HashSet<String> objectSet = new HashSet<String>(ouList); 
							for(String object : objectSet){
							Row grpRow = new Row("SSPSchRepObjects");
							grpRow.set("CONFIG_ID", r.get("CONFIG_ID"));
							// OBJECT_CLASS is stored upper-case ("GROUP", "OU"), which is the form
							// fillSchedulerDomainsAndOUs queries for.
							grpRow.set("OBJECT_CLASS", objType.toUpperCase());	
							grpRow.set("OBJECT_VALUE", object);
							// Each object row also carries the SHA-512 hex digest (128 characters)
							// of its value; every writer in this class fills OBJECT_VALUE_HASH the
							// same way.
							grpRow.set("OBJECT_VALUE_HASH", DigestUtils.sha512Hex(object));
							obj.addRow(grpRow);
							}
						}
					}

				}
				else if(request.getParameter(domainName+"_OULIST")!=null)
				{
					// This path, used when DOMAIN_SELECTED_OUS_GROUPS is absent, URI-decodes each
					// value and keeps duplicates.
					String[] ouList = (String[]) request.getParameterValues(domainName+"_OULIST");					
					for(int j=0;j<ouList.length;j++)
					{
						Row ouRow = new Row("SSPSchRepObjects");
						ouRow.set("CONFIG_ID", r.get("CONFIG_ID"));
						ouRow.set("OBJECT_CLASS", "OU");
						String objectValue = StringUtil.decodeURIComponent(ouList[j]);						
						ouRow.set("OBJECT_VALUE", objectValue);
						ouRow.set("OBJECT_VALUE_HASH", DigestUtils.sha512Hex(objectValue));
						obj.addRow(ouRow);
					}
				}
				else
				{
					// Last resort: a single OU taken from the parameter whose name is the domain
					// name itself.
					Row ouRow = new Row("SSPSchRepObjects");
					ouRow.set("CONFIG_ID", r.get("CONFIG_ID"));
					ouRow.set("OBJECT_CLASS", "OU");
					String objectValue = StringUtil.decodeURIComponent(request.getParameter(domainName));
					ouRow.set("OBJECT_VALUE", objectValue);
					ouRow.set("OBJECT_VALUE_HASH", DigestUtils.sha512Hex(objectValue));
					obj.addRow(ouRow);
				}
				
				// Computers are stored only when the service-accounts report was chosen in
				// ACCOUNT_TYPE; otherwise any computer selection in the request is ignored.
				if(reportIds.contains(SERVICE_ACCOUNTS_REP_ID.toString()))
				{
					JSONObject compsJson = null;
					
					if(domainParams.has("DOMAIN_SELECTED_COMPUTERS"))
					{						
						compsJson = domainParams.getJSONObject("DOMAIN_SELECTED_COMPUTERS");
					}
					else if(!StringUtil.isEmpty(request.getParameter(domainName+"_COMPLIST")))
					{
						String compList = StringUtil.htmlUnescape(request.getParameter(domainName+"_COMPLIST"));
						compsJson = new JSONObject(URLDecoder.decode(compList,"UTF-8"));
					}
					String objType = "computer";
					// Only the "computer" array of the selection is read; any other key is
					// ignored.
					if(compsJson != null && compsJson.has(objType)){
						JSONArray comObj = compsJson.getJSONArray(objType);
						for(int k=0; k < comObj.length(); k++)
						{
							Row compRow = new Row("SSPSchRepObjects");
							compRow.set("CONFIG_ID", r.get("CONFIG_ID"));
							compRow.set("OBJECT_CLASS", objType.toUpperCase());	
							String objectValue = StringUtil.decodeURIComponent((String)comObj.get(k));
							compRow.set("OBJECT_VALUE", objectValue);
							compRow.set("OBJECT_VALUE_HASH", DigestUtils.sha512Hex(objectValue));
							obj.addRow(compRow);
						}

					}					
				}				
			}
		}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in setSchedulerDomainsAndOUs method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the schedule and report mappings.
	 * @param reportIds, object of JSONArray is given as input.
	 * @param obj, data object.
	 * @param scheduleId, schedule identification number.
	 */
	public static void setSchedulerReportsMapping(JSONArray reportIds,DataObject obj,Object scheduleId)
	{
		try
		{
			// Each element must be a Long. Another type, such as an Integer from parsed JSON,
			// makes the cast throw, which ends the loop and keeps only the rows added before it.
			for(int i=0;i<reportIds.length();i++)
			{
				Long reportId = (Long) reportIds.get(i);
				Row reportMapRow = new Row("SSPSchedulerReportMapping");
				reportMapRow.set("SCHEDULE_ID", scheduleId);
				reportMapRow.set("REPORT_ID", reportId);
				obj.addRow(reportMapRow);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in setSchedulerReportsMapping method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the schedule and policy mappings.
	 * @param policyIds, object of JSONArray is given as input.
	 * @param obj, data object.
	 * @param scheduleId, schedule identification number.
	 */
	public static void setSchedulerPolicyMapping(JSONArray policyIds,DataObject obj,Object scheduleId)
	{
		try
		{
			for(int i=0;i<policyIds.length();i++)
			{
				// Same rules as the report mapping: each element must be a Long, and a failed cast
				// stops the loop with the earlier rows kept.
				Long policyId = (Long) policyIds.get(i);
				Row policyMapRow = new Row("SSPSchedulerPolicyMapping");
				policyMapRow.set("SCHEDULE_ID", scheduleId);
				policyMapRow.set("POLICY_ID", policyId);
				obj.addRow(policyMapRow);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in setSchedulerPolicyMapping method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the schedule and notification mappings.
	 * @param props, object of JSONObject is given as input.
	 * @param obj, data object.
	 * @param scheduleId, schedule identification number.
	 */
	public static void setSchedulerNotification(JSONObject props,DataObject obj,Object scheduleId)
	{
		try
		{
			// Fills the SSPSchedulerNotification row by column name: every column with a key of
			// the same name in props takes that value, and SCHEDULE_ID is always taken from the
			// new schedule. Columns without a value are left unset, so adding a column to the
			// table requires only a matching key in props.
			Row r = new Row("SSPSchedulerNotification");
			List columnList = r.getColumns();
			for(Object object : columnList)
			{
				String cName = (String )object;
				Object cVal = props.has(cName) ? props.get(cName) : null;
				if("SCHEDULE_ID".equals(cName))
				{
					cVal = scheduleId;
				}
				if(cVal!=null)
				{
					r.set(cName, cVal);
				}
			}
			obj.addRow(r);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in setSchedulerNotification method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the schedule and default task inputs into the database.
	 * @param defaultTaskProps,object of JSONObject is given as input.
	 * @param obj,data object.
	 */
	public static void setDefaultTaskInput(JSONObject defaultTaskProps,DataObject obj)
	{
		try
		{
			// Adds one Default_Task_Input row per key, including the INSTANCE_ID key itself, all
			// pointing at the same Task_Input instance. Values are stored as they are in the JSON,
			// not converted to strings.
			Iterator keys=defaultTaskProps.keys();
			while(keys.hasNext())
			{
				Row defaultTaskInput = new Row("Default_Task_Input");
				String propertyName=(String)keys.next();
				defaultTaskInput.set("INSTANCE_ID", defaultTaskProps.get("INSTANCE_ID"));
				defaultTaskInput.set("VARIABLE_NAME", propertyName);
				defaultTaskInput.set("VARIABLE_VALUE", defaultTaskProps.get(propertyName));
				obj.addRow(defaultTaskInput);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in setDefaultTaskInput method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to check whether the requested scheduler is running or not using the schedule id.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @return,true/false
	 */
	public boolean isSchedulerRunning(String scheduleId,String className)
	{
		// Returns true only when asyncSchedulers holds this schedule id and its recorded class
		// equals className. When className is null or empty, the class is read from the schedule's
		// Scheduled_Task and TaskEngine_Task rows. In every other case that does not throw, the
		// entry is removed and false is returned, so a mismatched entry never blocks a later run.
		boolean isRunning = false;
		try
		{
			if(asyncSchedulers.has(scheduleId.toString()))
			{
				if(className==null || (className!=null && className.equals("")))
				{
					Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
					DataObject taskDO = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList("TaskEngine_Task","Scheduled_Task")),crit);
					if(!taskDO.isEmpty())
					{
						Row r = taskDO.getRow("TaskEngine_Task");
						if(r!=null)
						{
							className = r.get("CLASS_NAME").toString();
						}
					}
				}
				// If the class lookup found nothing, className is still null or "" and cannot
				// equal the stored class name, so the entry is dropped.
				if(asyncSchedulers.optString(scheduleId.toString(),null).equals(className))
				{
					// Returning here keeps the entry; only the false path below removes it.
					return true;
				}
			}
			// Reached when the id is absent, where removal does nothing, or when the classes
			// differ.
			removeAsyncSchedulerEntry(scheduleId);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in isSchedulerRunning method :: "+ e.getMessage(), e);
			isRunning = false;
		}
		return isRunning;
	}
	
	/**
	 * This method is used to remove the schedule id entry from the running schedulers map.
	 * @param scheduleId, the schedule id is passed as an input.
	 */
	public void removeAsyncSchedulerEntry(String scheduleId)
	{
		try
		{
			if(asyncSchedulers.has(scheduleId))
			{
				asyncSchedulers.remove(scheduleId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in removeAsyncSchedulerEntry method :: "+ e.getMessage(), e);
		}
	}
	/**
	 * This method is used to get the schedule details using schedule id.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @param props, the schedule details are passed as an object.
	 * @return,schedule details are returned. 
	 */
	public static JSONObject getSchedulerProps(Long scheduleId,JSONObject props)
	{
		return getSchedulerProps(scheduleId, props, false);
	}
	
	/**
	 * Fills props with everything an edit form needs. The order matters: fillDefaultTaskInput must
	 * come first because the domain fillers and the notification check read props["inputParams"],
	 * and fillSchedulerReportsMapping must come last because it reads SCHEDULED_DOMAINS set by the
	 * domain fillers.
	 */
	public static JSONObject getSchedulerProps(Long scheduleId,JSONObject props,boolean fetchObjectMapping)
	{
		try
		{
			fillSchedulerDetails(scheduleId,props);
			fillDefaultTaskInput(scheduleId,props);
			
			// true loads every mapped OU, group and computer with its details; false loads only
			// the scheduled domain names and their display names.
			if(fetchObjectMapping)
				fillSchedulerDomainsAndOUs(scheduleId,props);
			else
				fillSchedulerDomainDetails(scheduleId,props);
			
			fillSchedulerPolicyMapping(scheduleId,props);			
			JSONObject inputParams = props.getJSONObject("inputParams");
			String notifyAdmin = null;
			String notifyManager = null;
			// Notification flags stored as default task inputs take priority over those already in
			// props; both are strings compared with "true".
			if(inputParams.has("NOTIFY_ADMIN"))
			{
				notifyAdmin=inputParams.optString("NOTIFY_ADMIN",null);
			}
			else
			{
				notifyAdmin = props.optString("NOTIFY_ADMIN", "false");
			}
			if(inputParams.has("NOTIFY_MANAGER"))
			{
				notifyManager=inputParams.optString("NOTIFY_MANAGER",null);
			}
			else
			{
				notifyManager = props.optString("NOTIFY_MANAGER", "false");
			}
			if("true".equals(notifyAdmin) || "true".equals(notifyManager))
			{
				fillSchedulerNotification(scheduleId,props);
			}
			else
			{
				// When neither flag is on, EMAIL_ID is filled with the configured admin mail
				// address, if one is set, as a starting value for the form.
				Properties mailProp = ServerUtil.getMailServerSettings();
				if(mailProp.get("ADMIN_MAIL_ID") != null)
				{
					props.put("EMAIL_ID", (String)mailProp.get("ADMIN_MAIL_ID"));
				}
			}

			fillSchedulerReportsMapping(scheduleId,props);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getSchedulerProps method :: "+ e.getMessage(), e);
		}
		return props;
	}
	
	/**
	 * This method is used to fill the details of schedule (i.e., type,time...) in to the object.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @param props, the schedule details are passed as an object.
	 */
	public static void fillSchedulerDetails(Long scheduleId,JSONObject props)
	{
		// Reads the schedule back into the keys that addSchedule consumes. A Periodic row means
		// "hourly"; otherwise the Calendar row decides between weekly, monthly and daily.
		// Minute-based values are split into TIME_OF_DAY and MINS_OF_HOUR.
		try
		{
			Criteria crit=new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
			Row row = obj.getFirstRow("Schedule");
			props.put("SCHEDULE_NAME", (String)row.get("SCHEDULE_NAME"));
			props.put("DESCRIPTION", (String)row.get("DESCRIPTION"));
			
			crit=new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			obj=CommonUtil.getPersistence().get("Periodic",crit);
			if(!obj.isEmpty())
			{
				row=obj.getFirstRow("Periodic");
				// Reverses the minutes encoding: TIME_PERIOD 570 in "Minutes" gives TIME_OF_DAY 9
				// and MINS_OF_HOUR 30, while an "Hours" value is copied as it is.
				if("Minutes".equalsIgnoreCase((String)row.get("UNIT_OF_TIME")))
				{
					props.put("TIME_OF_DAY", ((Long)row.get("TIME_PERIOD")/60L));
					props.put("MINS_OF_HOUR",((Long)row.get("TIME_PERIOD")%60L));
				}
				else
				{
					props.put("TIME_OF_DAY", ((Long)row.get("TIME_PERIOD")));					
				}
				props.put("SCHEDULE_TYPE", "hourly");
			}
			else
			{
				crit=new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				obj=CommonUtil.getPersistence().get("Calendar",crit);
				row=obj.getFirstRow("Calendar");
				
				if("Minutes".equalsIgnoreCase((String)row.get("UNIT_OF_TIME")))
				{
					props.put("TIME_OF_DAY", ((Long)row.get("TIME_OF_DAY")/60L));
					props.put("MINS_OF_HOUR",((Long)row.get("TIME_OF_DAY")%60L));
				}
				else
				{
					props.put("TIME_OF_DAY", ((Long)row.get("TIME_OF_DAY")));					
				}
				
				// -1 marks an unused column, as fillCalendarProperties writes it. Weekly is tested
				// first, so a row with both values set reads as weekly, and a row with both at -1
				// reads as daily.
				Integer dayOfWeek = (Integer)row.get("DAY_OF_WEEK");
				Integer dateOfMonth = (Integer)row.get("DATE_OF_MONTH");
				
				if(dayOfWeek.intValue() != -1)
				{
					props.put("DAY_OF_WEEK", dayOfWeek);
					props.put("SCHEDULE_TYPE", "weekly");
				} 
				else if(dateOfMonth.intValue() != -1)
				{
					props.put("DATE_OF_MONTH", dateOfMonth);
					props.put("SCHEDULE_TYPE", "monthly");
				}
				else
				{
					props.put("SCHEDULE_TYPE", "daily");
				}
			}
			// NEXT_SCHEDULE_TIME is put as a Timestamp object, not as milliseconds.
			crit=new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			obj=CommonUtil.getPersistence().get("Task_Input",crit);
			if(!obj.isEmpty())
			{
				row=obj.getFirstRow("Task_Input");
				props.put("NEXT_SCHEDULE_TIME", (Timestamp)row.get("SCHEDULE_TIME"));
				props.put("ADMIN_STATUS", (Integer)row.get("ADMIN_STATUS"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillSchedulerDetails method :: "+ e.getMessage(), e);
		}	
	}
	
	/**
	 * Returns the schedule's default task inputs as a name-to-value map, found by joining
	 * Default_Task_Input to Task_Input on INSTANCE_ID. Values are cast to String, so a non-string
	 * value throws and leaves the map as filled so far; with duplicate names, the last row wins.
	 */
	public static JSONObject getSchedulerDefaultTaskInputs(Long scheduleId)
	{
		JSONObject defaultTaskInputValue = new JSONObject();
		try
		{
			Criteria crit;
			SelectQuery query = new SelectQueryImpl(new Table("Default_Task_Input"));
			query.addJoin(new Join(new Table("Default_Task_Input"), new Table("Task_Input"), new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN));
			crit=new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);			
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "INSTANCE_ID"));
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"));
			query.addSelectColumn(Column.getColumn("Default_Task_Input", "VARIABLE_VALUE"));
			DataObject obj=CommonUtil.getPersistence().get(query);
			Iterator it=obj.getRows("Default_Task_Input");
			while(it.hasNext())
			{
				Row r=(Row)it.next();
				String key=(String) r.get("VARIABLE_NAME");
				String value=(String) r.get("VARIABLE_VALUE");
				defaultTaskInputValue.put(key,value);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getSchedulerDefaultTaskInputs method :: "+ e.getMessage(), e);
		}
		return defaultTaskInputValue;
	}
	/**
	 * fill the details of scheduler task inputs using schedule id.
	 * @param scheduleId,the schedule id is given as input.
	 * @param props, the object is given as input.
	 */
	public static void fillDefaultTaskInput(Long scheduleId, JSONObject props)
	{
		try
		{
			// Other methods read this result from the "inputParams" key.
			props.put("inputParams", getSchedulerDefaultTaskInputs(scheduleId));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillDefaultTaskInput method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * Requires props["inputParams"], set by fillDefaultTaskInput. Dashboard schedules, with
	 * UpdateDashBoard set to the string "true", list every configured domain with its default
	 * naming context as the only OU. Other schedules read the stored mappings, limited to the
	 * user's allowed domains for non-ADSSP users, and build DOMAIN_VS_OUS, DOMAIN_VS_GROUPS and
	 * DOMAIN_VS_COMPUTERS. The values are then resolved to detail records in the matching
	 * *_DETAILS keys.
	 */
	public static void fillSchedulerDomainsAndOUs(Long scheduleId, JSONObject props)
	{
		try
		{
			JSONObject inputs = props.getJSONObject("inputParams");
			JSONObject domainDispNames = new JSONObject();
			// With no logged-in credential, the default admin's login id is used, which also
			// decides the domain filter below.
			Long loginId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getLoginId() : TechnicianUtil.getDefaultAdminLoginId();
			boolean dashBoardScheduler = inputs!=null && inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard"));
			
			// Domains whose mapping row has DONT_INHERIT_OUS true are listed for the form
			// whichever branch runs.
			JSONArray domainVsDontInheritOUs = getDontInheritOUsList(scheduleId);
			props.put("DOMAIN_VS_DONT_INHERIT_OUS", domainVsDontInheritOUs);
			if(dashBoardScheduler)
			{
				JSONObject domains=DomainHandler.getConfiguredDomains();
				JSONObject domainVsItems = new JSONObject();
				List<String> domainList = new ArrayList<String>();
				Iterator domainIterator = domains.keys();
						 
				while (domainIterator.hasNext())
				{
					String distinName = (String)domainIterator.next();
					JSONObject p = (JSONObject)domains.get(distinName);	
					String domainName = p.optString("DOMAIN_NAME");
					String defaultNamingContext = p.optString("DEFAULT_NAMING_CONTEXT");
					ArrayList itemList = new ArrayList();
					itemList.add(defaultNamingContext);
					domainVsItems.putOpt(domainName, itemList);
					domainList.add(domainName);
				}
				props.putOpt("DOMAIN_VS_OUS", domainVsItems);
				props.put("SCHEDULED_DOMAINS", domainList);
			}
			else
			{
				// Parallel arrays: the values of class objClsArray[i] are stored under
				// keyArray[i].
				String[] objClsArray = new String[]{"OU","GROUP","COMPUTER"};
				String[] keyArray = new String[]{"DOMAIN_VS_OUS","DOMAIN_VS_GROUPS","DOMAIN_VS_COMPUTERS"};
				
				Criteria schCrit = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
				if(!ADSSPRoleHandler.isADSSPUser(loginId)){
					List<String> authorizedDomains = DomainHandler.getAllowedDomainList(loginId);
					schCrit = schCrit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), authorizedDomains.toArray(), QueryConstants.IN));
				}
				// One fetch loads the domain rows together with their object rows; each class pass
				// below filters this data in memory rather than querying again.
				DataObject sObj = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList("SSPSchedulerReportOUs","SSPSchRepObjects")), schCrit);

				for(int i=0;i<objClsArray.length; i++){
					JSONObject domainVsItems = new JSONObject();
					List<String> domainList = new ArrayList<String>();
					List<String> domainDispList = new ArrayList<String>();
					ArrayList itemList = new ArrayList();
					String objClass = objClsArray[i];
					String propKey = keyArray[i];					
					
					// The GROUP pass runs only when props has GROUP_SELECTION; the OU and COMPUTER
					// passes always run, so DOMAIN_VS_COMPUTERS and DOMAIN_VS_OUS are always set
					// in this branch.
					if(props.has("GROUP_SELECTION") || !objClass.equalsIgnoreCase("GROUP"))
					{
						Iterator iterator = sObj.getRows("SSPSchedulerReportOUs");
						while(iterator.hasNext())
						{
							Row r= (Row)iterator.next();
							String domainName = (String)r.get("DOMAIN_NAME");
							Criteria c = new Criteria(Column.getColumn("SSPSchRepObjects", "CONFIG_ID"), r.get("CONFIG_ID"), QueryConstants.EQUAL);
							c = c.and(new Criteria(Column.getColumn("SSPSchRepObjects","OBJECT_CLASS"), objClass, QueryConstants.EQUAL, false));
							Iterator it = sObj.getRows("SSPSchRepObjects",c);
							while(it.hasNext()){
								Row objRow = (Row)it.next();								
								String uniqueId = (String)objRow.get("OBJECT_VALUE");
								// Values are grouped by domain as they arrive. When a new domain
								// shows up, the list built so far is stored under the last domain
								// added and a new list begins. For example, rows A:ou1, A:ou2,
								// B:ou3 give {A:[ou1,ou2], B:[ou3]}. Domains with no values of
								// this class are not added.
								if(! domainList.contains(domainName))
								{
									if(itemList.size() > 0)
									{
										domainVsItems.putOpt(domainList.get(domainList.size()-1), itemList);
									}
									domainList.add(domainName);
									itemList = new ArrayList();
								}
								itemList.add(uniqueId);
							}
						}
						// Stores the list of the last domain, which the loop never flushes.
						if(itemList.size() > 0)
						{
							domainVsItems.putOpt(domainList.get(domainList.size() - 1), itemList);
						}
						props.putOpt(propKey, domainVsItems);					
						// Domains listed from an earlier pass or put in by the caller, but with no
						// values in this pass, are appended so none are lost. Their display names
						// are cached in domainDispNames across passes. The display list receives
						// only these appended domains.
						if(props.has("SCHEDULED_DOMAINS"))
						{
							JSONArray domList = props.getJSONArray("SCHEDULED_DOMAINS");
							for(int j = 0; j < domList.length(); j++)
							{
								if(!domainList.contains(domList.get(j)))
								{
									if(!domainDispNames.has(domList.getString(j)))
									{
										domainDispNames.put(domList.getString(j), DomainHandler.getDomainData("DOMAIN_NAME", domList.getString(j), "DOMAIN_DISPLAY_NAME"));
									}
									domainDispList.add((String)domainDispNames.optString(domList.getString(j), null));
									domainList.add(domList.getString(j));
								}
							}
						}
						// props.put with a List stores a JSONArray, which is why the next pass can
						// read SCHEDULED_DOMAINS with getJSONArray.
						props.put("SCHEDULED_DOMAINS", domainList);					
						props.put("SCHEDULED_DOMAINS_DISP_NAME",domainDispList );
					}
				}
				//*************** Fetch Computer Details *****************

				JSONObject domainVsComps = props.getJSONObject("DOMAIN_VS_COMPUTERS");
				JSONObject domainVsItemDetails = new JSONObject();
				if(domainVsComps!=null){
					Iterator keys = domainVsComps.keys();
					while(keys.hasNext()){
						String key = (String)keys.next();
						ArrayList guidList = (ArrayList )domainVsComps.get(key);
						String table = DomainUtil.getDomainComputerTableName(key);
						Criteria crit  = new Criteria(Column.getColumn(table, "OBJECT_GUID"),guidList.toArray(new String[guidList.size()]),QueryConstants.IN);						
						DataObject compDO = CommonUtil.getPersistence().get(table,crit);
						if(!compDO.isEmpty()){
							Iterator compIterator = compDO.getRows(table);
							ArrayList computerList = new ArrayList();
							while(compIterator.hasNext()){
								JSONObject itemDetails = new JSONObject();
								Row compRow = (Row)compIterator.next();
								itemDetails.put("OBJECT_GUID", (String)compRow.get("OBJECT_GUID"));
								itemDetails.put("OBJECT_NAME" , (String)compRow.get("NAME"));
								itemDetails.put("OBJECT_CLASS" , "computer");
								computerList.add(itemDetails);
							}
							domainVsItemDetails.putOpt(key, computerList);
						}


					}
					props.putOpt("DOMAIN_VS_COMPDETAILS", domainVsItemDetails);				
				}

				///************* Fetch OU Details ==> OU DistinguishName ,OU Name and ObjectGUID
				JSONObject domainVsOus = props.getJSONObject("DOMAIN_VS_OUS");
				JSONObject domainVsOusDetails = new JSONObject();
				Hashtable domainDNMap = new Hashtable();
				if(domainVsOus!=null){
					Iterator keys = domainVsOus.keys();
					while(keys.hasNext()){
						String domainName = (String)keys.next();
						if(!domainDNMap.containsKey(domainName)){
							String domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
							domainDNMap.put(domainName, domainDN);
						}
						ArrayList ouDNList = (ArrayList )domainVsOus.get(domainName);
						Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"),ouDNList.toArray(new String[ouDNList.size()]),QueryConstants.IN);
						DataObject obj = CommonUtil.getPersistence().get("ADSMOUDetails", crit);
						Iterator iter = obj.getRows("ADSMOUDetails");
						while(iter.hasNext()){
							Row row = (Row)iter.next();
							String ouDN = (String)row.get("DISTINGUISHED_NAME");
							String ouName = (String)row.get("NAME");
							String objGUID = (String)row.get("OBJECT_GUID");
							if(!domainVsOusDetails.has(domainName)){
								domainVsOusDetails.putOpt(domainName, new JSONArray());
							}
							JSONArray prevList = (JSONArray)domainVsOusDetails.get(domainName);
							JSONObject jObj = new JSONObject();
							jObj.put("DISTINGUISHED_NAME", ouDN);
							jObj.put("NAME", ouName);
							jObj.put("OBJECT_GUID", objGUID);
							prevList.put(jObj);
						}
						String domainDN = (String)domainDNMap.get(domainName);
						// When the domain's own root DN is among the selected values, an entry
						// with that DN and the domain GUID is added besides any ADSMOUDetails
						// match; this entry has no NAME.
						if(ouDNList.contains(domainDN)){
							if(!domainVsOusDetails.has(domainName)){
								domainVsOusDetails.putOpt(domainName, new JSONArray());
							}
							JSONArray prevList = (JSONArray)domainVsOusDetails.get(domainName);
							JSONObject jObj = new JSONObject();
							jObj.put("DISTINGUISHED_NAME", domainDN);
							jObj.put("OBJECT_GUID", DomainHandler.getDomainGUID(domainName));
							prevList.put(jObj);
						}
						props.putOpt("DOMAIN_VS_OUS_DETAILS", domainVsOusDetails);
					}
				}


				//*********** Fetch Group Details *************
				JSONObject domainVsGroups = props.has("DOMAIN_VS_GROUPS") ? props.getJSONObject("DOMAIN_VS_GROUPS") : null;
				JSONObject domainVsGroupsDetails = new JSONObject();
				if(domainVsGroups!=null){
					Iterator keys = domainVsGroups.keys();
					while(keys.hasNext()){
						String domainName = (String)keys.next();
						String tableName = DomainUtil.getDomainGroupTableName(domainName);
						ArrayList groupGUIDList = (ArrayList )domainVsGroups.get(domainName);
						Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"),groupGUIDList.toArray(new String[groupGUIDList.size()]),QueryConstants.IN);
						DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
						Iterator iter = obj.getRows(tableName);
						while(iter.hasNext()){
							Row row = (Row)iter.next();
							String objGUID = (String)row.get("OBJECT_GUID");
							String displayName = (String)row.get("DISPLAY_NAME");
							if(!domainVsGroupsDetails.has(domainName)){
								domainVsGroupsDetails.putOpt(domainName, new JSONArray());
							}
							JSONArray prevList = (JSONArray)domainVsGroupsDetails.get(domainName);
							JSONObject jObj = new JSONObject();
							jObj.put("DISPLAY_NAME", displayName);
							jObj.put("OBJECT_GUID", objGUID);
							prevList.put(jObj);
						}
						props.putOpt("DOMAIN_VS_GROUPS_DETAILS", domainVsGroupsDetails);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillSchedulerDomainsAndOUs method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the scheduler and policy details in to the object.
	 * @param scheduleId, the scheduler id is passed as an input.
	 * @param props, the object is given as an input.
	 */
	public static void fillSchedulerPolicyMapping(Long scheduleId, JSONObject props)
	{
		try
		{
			// SCHEDULED_POLICY_IDS is set only when the schedule has at least one policy mapping;
			// otherwise any value already in props stays.
			Criteria crit=new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", crit);
			if(!obj.isEmpty())
			{
				ArrayList policyIds = new ArrayList();
				Iterator iterator = obj.getRows("SSPSchedulerPolicyMapping");
				while(iterator.hasNext()){
					Row r= (Row)iterator.next(); 
					policyIds.add((Long)r.get("POLICY_ID"));
				}
				props.put("SCHEDULED_POLICY_IDS", policyIds);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillSchedulerPolicyMapping method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the scheduler and notification details in to an object.
	 * @param scheduleId, the scheduler id is passed as an input.
	 * @param props, the object is given as input.
	 */
	public static void fillSchedulerNotification(Long scheduleId, JSONObject props)
	{
		try
		{
			// Copies every SSPSchedulerNotification column, SCHEDULE_ID included, into props under
			// its column name. org.json's put removes the key when the value is null, so empty
			// columns clear any earlier value.
			Criteria crit=new Criteria(Column.getColumn("SSPSchedulerNotification", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerNotification", crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getRow("SSPSchedulerNotification");
				List columnList = r.getColumns();
				for(Object object : columnList)
				{
					String cN = (String)object;
					props.put(cN, r.get(cN));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillSchedulerNotification method :: "+ e.getMessage(), e);
		}
	}

	
	/**
	 * This method is used to add the scheduler and report details in to an object.
	 * @param scheduleId, the scheduler id is passed as an input.
	 * @param props, the object is given as input.
	 */
	public static void fillSchedulerReportsMapping(Long scheduleId, JSONObject props)
	{
		try
		{
			// Lists the mapped report ids and builds one export file name per report for each
			// scheduled domain, as reportName_domain.ext. For example, report "Locked", domains
			// [a,b] and FILE_FORMAT "PDF" give "Locked_a.pdf" and "Locked_b.pdf". Any format
			// containing "csv" is shortened to "csv". Reports in USER_ATTEMPTS_IDS, or schedules
			// without SCHEDULED_DOMAINS, get only the plain report name.
			Criteria crit=new Criteria(Column.getColumn("SSPSchedulerReportMapping", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerReportMapping", crit);
			if(!obj.isEmpty())
			{
				ArrayList repIds = new ArrayList();
				ArrayList repNames = new ArrayList();
				Iterator iterator = obj.getRows("SSPSchedulerReportMapping");
				while(iterator.hasNext())
				{
					Row r= (Row)iterator.next();
					Integer repId = (Integer)r.get("REPORT_ID");
					repIds.add(repId);
					String reportName = ReportHandler.getSSPReportName(repId.toString());
					if(props.has("SCHEDULED_DOMAINS") && !USER_ATTEMPTS_IDS.contains(repId.toString()))
					{
						// SCHEDULED_DOMAINS must be a JSONArray; the domain fillers store it that
						// way because put wraps a List in a JSONArray.
						JSONArray domains = (JSONArray) props.get("SCHEDULED_DOMAINS");
						for(int i = 0; i < domains.length(); i ++)
						{
							StringBuffer reportAttachName = new StringBuffer(reportName);
							String domainName = (String)domains.get(i);
							reportAttachName.append("_").append(domainName);
							if(props.has("FILE_FORMAT"))
							{
								String fileFormat = props.get("FILE_FORMAT").toString().toLowerCase();
								if(fileFormat.indexOf("csv") != -1)
								{
									fileFormat = "csv";
								}
								reportAttachName.append(".").append(fileFormat);
							}
							repNames.add(reportAttachName.toString());
						}
					}
					else
					{
						repNames.add(reportName.toString());
					}
				}			
				props.put("SCHEDULED_REPORT_IDS", repIds);
				props.put("EXPORT_REPORT_NAMES", repNames);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillSchedulerReportsMapping method :: "+ e.getMessage(), e);
		}
	}

	/**
	 * This method is used to toggle the scheduler between enabled and disabled.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @return, status(enabled/disabled) is returned.
	 */
	public static Integer enableDisable(Long scheduleId)
	{
		Integer currentStatus = null;
		try
		{
			// Flips the schedule between enabled (3) and disabled (4) in both Task_Input and
			// Scheduled_Task through SchedulerBean, and returns the new status. It returns null
			// when nothing is found, and the toggled value if a later step throws.
			Criteria crit= new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			Criteria schCrit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			
			// The null criteria loads every Task_Input row with its Scheduled_Task rows; the two
			// criteria above then pick this schedule's rows in memory.
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("Task_Input", "Scheduled_Task"), Arrays.asList("Task_Input"), (Criteria) null);
			if(!obj.isEmpty())
			{
				Row r = obj.getRow("Task_Input", crit);
				currentStatus = (Integer)r.get("ADMIN_STATUS");//Get current Admin Status				
				if(currentStatus.intValue() == 3)//if scheduler is enabled then disable it
					currentStatus = 4;
				else
					currentStatus = 3; // otherwise enable it
				//update the task_input & scheduled_task tables for changing admin status
				SchedulerBean sB = new SchedulerBean();
				sB.setTaskInputAdminStatus((Long)r.get("INSTANCE_ID"), currentStatus);
				Row row = obj.getRow("Scheduled_Task", schCrit);
				sB.setScheduledTaskAdminStatus(scheduleId, (Long)row.get("TASK_ID"), currentStatus);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in enableDisable method :: "+ e.getMessage(), e);
		}
		return currentStatus;
	}
	
	/**
	 * This method is used to disable the given scheduler.
	 * param scheduleId, the schedule id is passed as an input.
	 */
	public static void disableScheduler(Long scheduleId)
	{
		// Disables only the Scheduled_Task row, and leaves Task_Input's ADMIN_STATUS as it is,
		// unlike enableDisable; the task id is 0 when getTaskId finds no row.
		long taskId = 0;
		try
		{
			taskId = getTaskId(scheduleId);
			SchedulerBean sB = new SchedulerBean();
			sB.setScheduledTaskAdminStatus(scheduleId, taskId, 4);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in disableScheduler method :: "+ e.getMessage(), e);
		}
	}
	
	public static long getTaskId(long scheduleId)
	{
		// 0 means no Task_Input row exists for the schedule or the lookup failed.
		long taskId = 0;
		try
		{
			Criteria c = new Criteria(new Column("TASK_INPUT","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("TASK_INPUT",c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("TASK_INPUT");
				taskId = (Long)r.get("TASK_ID");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getTaskId method :: "+ e.getMessage(), e);
		}
		return taskId;
	}
	
	public static String getTaskName(long taskId)
	{
		// An empty string means no task with this id exists or the lookup failed.
		String taskName = "";
		try
		{
			Criteria c = new Criteria(new Column("TaskEngine_Task","TASK_ID"),Long.valueOf(taskId),QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("TaskEngine_Task",c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("TaskEngine_Task");
				taskName = (String)r.get("TASK_NAME");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getTaskName method :: "+ e.getMessage(), e);
		}
		return taskName;
	}
	
	/**
	 * This method is used to check whether the scheduler name is already exist or not.
	 * @param scheduleId, the schedule id is passed an input.
	 * @param scheduleName, the schedule name is passed as an input.
	 * @return,true/false.
	 */
	public static Boolean isSchedulerNameExist(Long scheduleId, String scheduleName)
	{
		try
		{
			// The name is compared without regard to case, and the schedule's own id is excluded,
			// so saving a schedule under its current name is not reported as a clash.
			Criteria crit = new Criteria(Column.getColumn("Schedule",SchedulerHandler.SCHEDULE_NAME), scheduleName, QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("Schedule",SchedulerHandler.SCHEDULE_ID), scheduleId, QueryConstants.NOT_EQUAL));
			DataObject o = CommonUtil.getPersistence().get("Schedule",crit);
			if(!o.isEmpty())
			{
				return true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in isSchedulerNameExist method :: "+ e.getMessage(), e);
		}
		// Also the result when the query throws, so a failed check counts as "no clash".
		return false;
	}
	
	/**
	 * This method is used to run the scheduler only for once.
	 * @param scheduleId, schedule identification number.
	 */
	public String run(Long scheduleId)
	{
		// Starts the schedule's task once, in the background. It returns "success", a resource key
		// when the same class is already recorded as running, a failure key when no task class is
		// found, or the exception message on error.
		String status="success";
		try{
			String className = "";
			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject taskDO = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList("TaskEngine_Task","Scheduled_Task")),crit);
			if(!taskDO.isEmpty())
			{
				Row r = taskDO.getRow("TaskEngine_Task");
				if(r!=null)
				{
					className = r.get("CLASS_NAME").toString();
				}
			}
			Properties taskProps = new Properties();
			taskProps.setProperty("SCHEDULE_ID", scheduleId.toString());
			if(!className.equals(""))
			{
				// Passing the class name skips isSchedulerRunning's own lookup; a recorded entry
				// for a different class is removed there and this run goes ahead.
				if(!isSchedulerRunning(scheduleId.toString() , className))
				{
					Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
					s.executeAsynchronously(className,10L,taskProps,(Row) null,new Integer(-1));
					// The run is recorded after it is handed off, and stays recorded until
					// removeAsyncSchedulerEntry clears it, or until isSchedulerRunning finds a
					// different class.
					asyncSchedulers.put(scheduleId.toString(),className);
				}
				else
				{
					status = "adssp.config.step.scheduler_already_started";
				}
			}
			else
			{
				status = "adssp.common.text.failure";
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in run method :: "+ e.getMessage(), e);
			status = e.getMessage();
		}
		return status;
	}
	
	/**
	 * This method is used to delete the schedule domain mapping using schedule id.
	 * @param scheduleId, the schedule id is passed as an input.
	 */
	public static void deleteScheduleDomainMapping(Long scheduleId)
	{
		try
		{
			// Removes every domain mapping row of the schedule; the criteria names its table, so
			// no table argument is passed.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SSP_SCHEDULER_REPORT_OUS, SCHEDULE_ID), scheduleId,QueryConstants.EQUAL));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in deleteScheduleDomainMapping method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to get the task schedulers for the given task name and default input variable, with the properties of each schedule.
	 * @param varName, the variable name.
	 * @param taskName, the task name.
	 * @return,the list of task schedulers.
	 */
	public static ArrayList getTaskSchedulers(String varName,String taskName)
	{
		// Lists every schedule whose task has the given TASK_NAME and whose default inputs include
		// a variable named varName. Because the criteria reads Default_Task_Input and
		// TaskEngine_Task, schedules without those rows are dropped even though the joins are left
		// joins. Each result carries schedule fields, a decoded SCHEDULED_AT map, the admin status
		// and BACKUP_LOCATION, taken from that variable's value.
		ArrayList<Properties> scheduleConfigList = new ArrayList<Properties>();
		Connection connection  = null;
		DataSet dataSet=null;
		try
		{
			SelectQuery selQuery = new SelectQueryImpl(new Table("Schedule"));
			Join taskInputJoin = new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
			Join calendarJoin = new Join("Schedule", "Calendar", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
			Join periodicJoin = new Join("Schedule", "Periodic", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
			Join schTaskJoin = new Join("Schedule", "Scheduled_Task", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
			Join taskJoin = new Join("Scheduled_Task", "TaskEngine_Task", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.LEFT_JOIN);
			Join defTask= new Join("Task_Input", "Default_Task_Input", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, Join.LEFT_JOIN);
			selQuery.addJoin(taskInputJoin);
			selQuery.addJoin(calendarJoin);
			selQuery.addJoin(periodicJoin);
			selQuery.addJoin(schTaskJoin);
			selQuery.addJoin(taskJoin);
			selQuery.addJoin(defTask);
			selQuery.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
			selQuery.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
			selQuery.addSelectColumn(new Column("Schedule", "DESCRIPTION"));
			selQuery.addSelectColumn(new Column("Calendar", "TIME_OF_DAY"));
			selQuery.addSelectColumn(new Column("Calendar", "DAY_OF_WEEK"));
			selQuery.addSelectColumn(new Column("Calendar", "DATE_OF_MONTH"));
			selQuery.addSelectColumn(new Column("Calendar", "REPEAT_FREQUENCY"));
			selQuery.addSelectColumn(new Column("Periodic", "TIME_PERIOD"));
			selQuery.addSelectColumn(new Column("Scheduled_Task", "ADMIN_STATUS"));
			selQuery.addSelectColumn(new Column("Scheduled_Task", "TASK_ID"));
			selQuery.addSelectColumn(new Column("TaskEngine_Task", "TASK_NAME"));
			selQuery.addSelectColumn(new Column("Default_Task_Input", "VARIABLE_VALUE"));
			selQuery.addSelectColumn(new Column("Periodic", "UNIT_OF_TIME"));
			selQuery.addSelectColumn(new Column("Calendar", "UNIT_OF_TIME"));
			Criteria crit = new Criteria(new Column("Default_Task_Input","VARIABLE_NAME"),varName, QueryConstants.EQUAL);
			Criteria criteria = crit.and(new Criteria(new Column("TaskEngine_Task","TASK_NAME"),taskName, QueryConstants.EQUAL));
			selQuery.setCriteria(criteria);
			RelationalAPI relationalAPI=RelationalAPI.getInstance();
			connection=relationalAPI.getConnection();
			dataSet=relationalAPI.executeQuery(selQuery,connection);
			while(dataSet.next())
			{
				Properties taskProps = new Properties();
				// Properties is a Hashtable, so a null SCHEDULE_NAME, DESCRIPTION, TASK_ID or
				// ADMIN_STATUS throws NullPointerException; the loop then ends and the schedules
				// gathered so far are returned.
				taskProps.put("SCHEDULE_ID", (Long) dataSet.getValue("SCHEDULE_ID"));
				taskProps.put("SCHEDULE_NAME", (String) dataSet.getValue("SCHEDULE_NAME"));
				taskProps.put("DESCRIPTION", (String) dataSet.getValue("DESCRIPTION"));
				taskProps.put("TASK_ID", (Long) dataSet.getValue("TASK_ID"));
				HashMap prop = new HashMap();
				prop.put("DAY_OF_WEEK",(Integer) dataSet.getValue("DAY_OF_WEEK"));
				prop.put("DATE_OF_MONTH",(Integer) dataSet.getValue("DATE_OF_MONTH"));
				Long timePeriod = (Long) dataSet.getValue("TIME_PERIOD");
				prop.put("TIME_PERIOD",timePeriod);
				// A non-null TIME_PERIOD other than -1 means the schedule has a Periodic row.
				// Hourly values in minutes are split as in fillSchedulerDetails, so 90 gives
				// TIME_PERIOD 1 and HOURLY_MINS_OF_HOUR 30.
				if(timePeriod != null && timePeriod.longValue() != -1)
				{
					prop.put("SCHEDULE_TYPE","Hourly");
					// column 13 is Periodic.UNIT_OF_TIME
					if("Minutes".equalsIgnoreCase((String)dataSet.getValue(13)))
					{
						prop.put("TIME_PERIOD",(Long) dataSet.getValue("TIME_PERIOD")/60L);
						prop.put("HOURLY_MINS_OF_HOUR", (Long)dataSet.getValue("TIME_PERIOD")%60L);
					}
					else
					{
						prop.put("TIME_PERIOD",(Long) dataSet.getValue("TIME_PERIOD"));
					}
				}
				else
				{
					// Calendar schedules report REPEAT_FREQUENCY exactly as stored ("Daily",
					// "Weekly" or "Monthly" from addSchedule).
					prop.put("SCHEDULE_TYPE", (String) dataSet.getValue("REPEAT_FREQUENCY"));
					// column 14 is Calendar.UNIT_OF_TIME
					if("Minutes".equalsIgnoreCase((String)dataSet.getValue(14)))
					{
						prop.put("TIME_OF_DAY",(Long) dataSet.getValue("TIME_OF_DAY")/60L);
						prop.put("MINS_OF_HOUR", (Long)dataSet.getValue("TIME_OF_DAY")%60L);
					}
					else
					{
						prop.put("TIME_OF_DAY",(Long) dataSet.getValue("TIME_OF_DAY"));
					}
				}
				taskProps.put("SCHEDULED_AT", prop);
				taskProps.put("SCHEDULE_STATUS", (Integer) dataSet.getValue("ADMIN_STATUS"));
				String backupLocation = (String) dataSet.getValue("VARIABLE_VALUE");
				// With no stored value, the default is the server.home path with its first "\bin\"
				// plus the two characters after it replaced by "\Backup". The dots are regex
				// wildcards, so "C:\App\bin\.." becomes "C:\App\Backup".
				if(backupLocation == null)
				{
					backupLocation = new File(System.getProperty("server.home")).getAbsolutePath();
					backupLocation = backupLocation.replaceFirst("\\\\bin\\\\..","\\\\Backup");
				}
				// The location is always passed through maskInstallationDirectory, default or
				// stored.
				backupLocation = FileUtil.maskInstallationDirectory(backupLocation);
				taskProps.put("BACKUP_LOCATION", backupLocation);

				scheduleConfigList.add(taskProps);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getTaskSchedulers method :: "+ e.getMessage(), e);
		}
		finally
		{
			// The connection and the data set are closed in separate try blocks, so a failure
			// closing one does not skip the other.
			try
			{
				if(connection != null)
				{
					try
					{
						connection.close();
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "Exception in getTaskSchedulers method :: "+ e.getMessage(), e);
					}
				}
				if(dataSet != null)
				{
					try
					{
						dataSet.close();
					}
					catch(Exception ee)
					{
						logger.log(Level.SEVERE, "Exception in getTaskSchedulers method :: "+ ee.getMessage(), ee);
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception in getTaskSchedulers method :: "+ e.getMessage(), e);
			}
		}
		return scheduleConfigList;
	}
	
	/**
	 * This method is used to make a new custom directory.
	 * @param scheduleName, name of the schedule is passed as an input.
	 * @param filePath, path of the actual location of server home is passed as an input.
	 * @return,the directory that has been created for the particlar schedule is returned.
	 */
	public static String makeDirectory(String scheduleName,String filePath)
	{
		// Creates a unique report folder under filePath, built as reports/<MMMddyyyy>/<name
		// without spaces><hh-mm-ss-SSS>, and returns its path. hh is a 12-hour clock, so "Weekly
		// Report" at 15:04:05.006 gives "WeeklyReport03-04-05-006" inside that day's folder. MMM
		// uses the default locale's month abbreviation.
		String dir = "";
		try
		{
			Long time = System.currentTimeMillis();
			Date date = new Date(time);
			String dateFormat = "MMMddyyyy";
			String timeFormat = "hh-mm-ss-SSS";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			String formattedCurrentDate = simpleDateFormat.format(date);
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(timeFormat);
			String formattedCurrentTime = simpleTimeFormat.format(date);
			scheduleName = scheduleName.replaceAll(" ", "");
			String tempDir = "reports"+File.separator+formattedCurrentDate+File.separator+scheduleName+formattedCurrentTime;	
			dir = filePath+File.separator+tempDir;	
			File f = new File(dir);
			if(!f.exists())
			{
				boolean isCustomDirCreated = f.mkdirs();
				// If the folder cannot be created under filePath, the same relative path is tried
				// under ../audit-data, relative to the working directory. That second mkdirs
				// result is not checked, and the returned path is the fallback either way. If the
				// first folder already exists, its path is returned unchanged.
				if(!isCustomDirCreated)
				{
					dir = ".."+File.separator+"audit-data"+File.separator+tempDir;
					f = new File(dir);
					if(!f.exists())
					{
						f.mkdirs();
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in makeDirectory method :: "+ e.getMessage(), e);
		}
		return dir;
	}
	
	/**
	 * This method is used to update the status of the schedule.
	 * @param domName, domain name of the domain is passed as an input.
	 * @param scheduleId, schedule identification number.
	 * @param statusMsg, status message.
	 */
	public static void updateScheduleStatus(String domName,Long scheduleId,String statusMsg)
	{
		try
		{
			// Stores the status as a new SSPSchedulerReportOUs row for the domain through add, not
			// as an update of that domain's existing row.
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("SSPSchedulerReportOUs");
			r.set("SCHEDULE_ID", scheduleId);
			r.set("DOMAIN_NAME", domName);
			r.set("LAST_SCHEDULE_STATUS", statusMsg);
			dObj.addRow(r);
			CommonUtil.getPersistence().add(dObj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in updateScheduleStatus method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to populate the GINA install and customization schedules in to the SSPASConfiguration table.
	 */
	public static void populateTaskSchedulers(String domainName)
	{
		// Runs only while no SSPASConfiguration row has an AGENT_ID. Then it adds one row for each
		// of the two named schedules that exists, makes sure the default custom values exist, and
		// stores the new rows.
		DataObject dObj = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPASConfiguration","AGENT_ID"),null, QueryConstants.NOT_EQUAL);
			dObj = CommonUtil.getPersistence().get("SSPASConfiguration", crit);
			if(!dObj.isEmpty())
			{
				return;
			}
			else
			{
				logger.log(Level.INFO,"Populating the values for TaskScheduler");
				String [] schedulerNames = {GINA_INSTALL_SCHEDULE,GINA_CUSTOM_SCHEDULE};
				for(String schedulerName : schedulerNames)
				{
					Criteria criter = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),schedulerName,QueryConstants.EQUAL);
					DataObject schObj = CommonUtil.getPersistence().get("Schedule", criter);
					if(!schObj.isEmpty())
					{
						Row sr = schObj.getFirstRow("Schedule");
						Row cR = new Row("SSPASConfiguration");
						cR.set("SCHEDULE_ID", (Long)sr.get("SCHEDULE_ID"));
						// The fetched dObj is empty here, so adding it at the end stores only
						// these new rows.
						dObj.addRow(cR);
					}
				}
				// Stores its own row separately, and only when it is missing, so it does not
				// depend on the add that follows.
				populateASCustomValues();
				CommonUtil.getPersistence().add(dObj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in populateTaskSchedulers method ::"+e.getMessage(), e);		
		}
	}
	
	/**
	 * This method is used to populate the default GINA button text, frame text and tile details for the default agent in to database.
	 */
	public static void populateASCustomValues()
	{
		try
		{
			// -1 is the agent id for the default settings row; it is inserted only when absent,
			// and the text values are resource keys.
			Long agentId = -1L;
			DataObject dObj = CommonUtil.getPersistence().get("SSPASCustomValues", new Criteria(Column.getColumn("SSPASCustomValues", "AGENT_ID"),agentId,QueryConstants.EQUAL));
			if(dObj.isEmpty())
			{
				logger.log(Level.INFO,"Adding the Default server name, port name, protocol, Frame text, custom text etc., to the table SSPASCustomValues");
				Row customRow = new Row("SSPASCustomValues");
				customRow.set("AGENT_ID",agentId);
				customRow.set("FRAME_TEXT","adssp.config.management.gina_custom.def_frame_text");
				customRow.set("BUTTON_TEXT","adssp.config.management.gina_custom.def_button_text");
				customRow.set("SHOW_ADSSP_TILE","true");
				customRow.set("SHOW_SELECTED_TILE","true");
				dObj.addRow(customRow);
				CommonUtil.getPersistence().add(dObj);				
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in populateASCustomValues method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to populate the schedule related to the update dash board for particular domain seperately in to database.
	 */
	public static void populateDashBoardScheduler(String domainName,Long loginId)
	{	
		try
		{
			// For each dashboard schedule that exists, this ensures the domain is mapped, with the
			// domain's default naming context as its only OU. When the schedule has no non-empty
			// domain mapping at all, the schedule is enabled first.
			Properties p = DomainHandler.getConfiguredValues(domainName, loginId);
			String dn =(String) p.get("DEFAULT_NAMING_CONTEXT");
			for(int i=0;i<taskNames.length;i++)
			{
				String scheduleName	= schedulerName[i];
				Criteria criter = new Criteria(new Column("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
				DataObject schObj = CommonUtil.getPersistence().get("Schedule", criter);
				if(!schObj.isEmpty())
				{							
					Row sr = schObj.getFirstRow("Schedule");
					Long scheduleId = (Long)sr.get("SCHEDULE_ID");
					Criteria c = new Criteria(new Column("SSPSchedulerReportOUs","SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL);
					c = c.and(new Criteria(new Column("SSPSchedulerReportOUs","DOMAIN_NAME"),"", QueryConstants.NOT_EQUAL));
					DataObject dob = CommonUtil.getPersistence().get("SSPSchedulerReportOUs",c);
					if(dob.isEmpty())
					{
						enableDashBoardScheduler(taskNames[i],scheduleName);
					}
					Criteria cri = new Criteria(new Column("SSPSchedulerReportOUs","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
					// Checks the already loaded mapping rows for this domain, so the domain row
					// and its OU row are added only once.
					Iterator itr = dob.getRows("SSPSchedulerReportOUs", cri);
					if(! itr.hasNext())
					{
						logger.log(Level.INFO,"Updating the SSPSchedulerReportOUs table for the scheduler :"+scheduleName);
						DataObject dObj = CommonUtil.getPersistence().constructDataObject();
						Row ur = new Row("SSPSchedulerReportOUs");
						ur.set("SCHEDULE_ID", scheduleId);
						ur.set("DOMAIN_NAME", domainName);
						dObj.addRow(ur);
						Row r = new Row("SSPSchRepObjects");
						r.set("CONFIG_ID", ur.get("CONFIG_ID"));
						r.set("OBJECT_CLASS", "OU");
						r.set("OBJECT_VALUE", dn);
						r.set("OBJECT_VALUE_HASH", DigestUtils.sha512Hex(dn));
						dObj.addRow(r);
						CommonUtil.getPersistence().add(dObj);
					}

				}				
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in populateDashBoardScheduler method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to enable the update dash board schedule with the given name if it is disabled.
	 * @param taskName, the task name.
	 * @param scheduleName, the schedule name.
	 */
	public static void enableDashBoardScheduler(String taskName,String scheduleName)
	{
		try
		{
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			// Asks the task engine for the status by schedule and task name. Only a disabled
			// schedule (4) is changed, by setting its Scheduled_Task ADMIN_STATUS to 3 directly.
			// Task_Input is left as it is.
			int status = scheduler.getScheduledTaskAdminStatus(scheduleName, taskName);
			logger.log(Level.INFO,"Schedule Status :::"+status);
			if(status == 4)
			{
				Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("Schedule", c);
				if(!dataObj.isEmpty())
				{
					Row schRow = dataObj.getFirstRow("Schedule");
					Long scheduleId = (Long) schRow.get("SCHEDULE_ID");
					Criteria crit = new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
					DataObject dObj = CommonUtil.getPersistence().get("Scheduled_Task", crit);
					if(!dObj.isEmpty())
					{
						Row r = dObj.getFirstRow("Scheduled_Task");
						r.set("ADMIN_STATUS", new Integer(3));
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in enableDashBoardScheduler method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to update the scheduler identified by its name.
	 * @param scheduleDetails, the scheduler details are accessible using an object.
	 * @return,an empty result object.
	 */
	public static JSONObject updateScheduler(JSONObject scheduleDetails) throws Exception
	{
		// Changes the timing of the schedule with the given SCHEDULE_NAME in place. It swaps the
		// Periodic or Calendar row as needed, recomputes the next run, updates the default inputs,
		// and enables a disabled Scheduled_Task or Task_Input. Nothing happens when the name is
		// not found. Only DataAccessException is caught and rethrown as a plain Exception; others,
		// such as a missing TIME_OF_DAY, propagate unchanged. The returned object is always empty.
		JSONObject resProp = new JSONObject();
		try
		{
			Long scheduleId = -1L;
			Long nextScheduleTime = -1L;
			Criteria crit =  new Criteria(new Column("Schedule","SCHEDULE_NAME"),scheduleDetails.optString("SCHEDULE_NAME", null),QueryConstants.EQUAL);
			DataObject obj =  CommonUtil.getPersistence().get("Schedule",crit);
			if(!obj.isEmpty())
			{
				Row scheduleRow =  obj.getFirstRow("Schedule");
				scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
				JSONObject defaultInputParams = scheduleDetails.has("inputParams") ? scheduleDetails.getJSONObject("inputParams") : null;
				Criteria calendarCriteria  = new Criteria(new Column("Calendar","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				Criteria periodCriteria  = new Criteria(new Column("Periodic","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				DataObject calendarObj = CommonUtil.getPersistence().get("Calendar",calendarCriteria);
				DataObject periodObj = CommonUtil.getPersistence().get("Periodic",periodCriteria);
				String scheduleType = scheduleDetails.optString("SCHEDULE_TYPE", null);

				logger.log(Level.INFO,"Scheduler Name : "+scheduleDetails.optString("SCHEDULE_NAME", null)+", Scheduler Type : "+scheduleType);
				String unitOfTime = "Hours" ;
				Long timeOfDay = scheduleDetails.getLong("TIME_OF_DAY");
				if("Hourly".equalsIgnoreCase(scheduleType))
				{									
					// The Calendar row is removed, so an hourly schedule has only a Periodic row.
					CommonUtil.getPersistence().delete(calendarCriteria);
					// Minutes come from MINS_OF_HOUR, then HOURLY_MINS_OF_HOUR, with -1 meaning
					// none. Unlike the calendar branch, 0 minutes still switches to "Minutes", so
					// 2 hours with 0 minutes is stored as 120 and with 15 minutes as 135. The
					// result is written back to TIME_OF_DAY.
					Long minOfHour = scheduleDetails.optLong("MINS_OF_HOUR",scheduleDetails.optLong("HOURLY_MINS_OF_HOUR",-1));
					if(!minOfHour.equals(-1L))
					{
						unitOfTime = "Minutes";
						timeOfDay = (timeOfDay*60)+minOfHour;
						scheduleDetails.put("TIME_OF_DAY", timeOfDay);
					}
					if(periodObj.isEmpty()){
						Row r = new Row("Periodic");
						r.set("SCHEDULE_ID", scheduleId);
						r.set("UNIT_OF_TIME", unitOfTime);
						r.set("TIME_PERIOD", Long.valueOf(scheduleDetails.getLong("TIME_OF_DAY")));
						periodObj.addRow(r);
					}
					else{
						Row r = periodObj.getFirstRow("Periodic");
						r.set("UNIT_OF_TIME", unitOfTime);
						r.set("TIME_PERIOD", Long.valueOf(scheduleDetails.getLong("TIME_OF_DAY")));
						periodObj.updateRow(r);
					}
					// updateTime computes the next run from periodObj's row before that row is
					// stored, and stores the new Task_Input time itself.
					nextScheduleTime = updateTime(periodObj,scheduleId,defaultInputParams);
					CommonUtil.getPersistence().update(periodObj);
				}
				else
				{
					// Calendar times switch to minutes only for a non-zero value, as in
					// addSchedule.
					Long minOfHour = scheduleDetails.optLong("MINS_OF_HOUR",0);
					if(minOfHour!= null && !minOfHour.equals(0L))
					{
						timeOfDay =  (timeOfDay*60)+minOfHour;
						unitOfTime = "Minutes";
					}

					// optInt gives 0 when the key is missing; fillCalendarProperties uses the
					// value only for the matching type.
					Integer dayOfWeek=scheduleDetails.optInt("DAY_OF_WEEK");

					Integer dateOfMonth=scheduleDetails.optInt("DATE_OF_MONTH");
					// The Periodic row is removed, so a calendar schedule has only a Calendar row.
					CommonUtil.getPersistence().delete(periodCriteria);
					if(calendarObj.isEmpty()){
						Row r = new Row("Calendar");
						r.set("SCHEDULE_ID", scheduleId);
						r.set("UNIT_OF_TIME", unitOfTime);
						// REPEAT_FREQUENCY stores SCHEDULE_TYPE exactly as the caller spelled it,
						// unlike addSchedule, which writes fixed capitalised values.
						r.set("REPEAT_FREQUENCY", scheduleType);
						r.set("TIME_OF_DAY", timeOfDay);
						fillCalendarProperties(scheduleType,dayOfWeek,dateOfMonth,r);
						calendarObj.addRow(r);
					}
					else{
						Row r = calendarObj.getFirstRow("Calendar");
						r.set("REPEAT_FREQUENCY", scheduleType);
						r.set("TIME_OF_DAY", timeOfDay);
						r.set("UNIT_OF_TIME", unitOfTime);
						fillCalendarProperties(scheduleType,dayOfWeek,dateOfMonth,r);
						calendarObj.updateRow(r);
					}
					nextScheduleTime = updateTime(calendarObj,scheduleId,defaultInputParams);
					CommonUtil.getPersistence().update(calendarObj);
				}
				// Saving a schedule always enables it again: disabled Scheduled_Task and
				// Task_Input rows are set back to 3 through SchedulerBean.
				Criteria c = new Criteria(new Column("Scheduled_Task","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				DataObject schTaskObj = CommonUtil.getPersistence().get("Scheduled_Task",c);
				if(!schTaskObj.isEmpty())
				{
					Row schTaskRow = schTaskObj.getFirstRow("Scheduled_Task");
					Integer adminStatus = (Integer)schTaskRow.get("ADMIN_STATUS");
					if(adminStatus.intValue() == 4)
					{
						SchedulerBean sB = new SchedulerBean();
						sB.setScheduledTaskAdminStatus(scheduleId, getTaskId(scheduleId), 3);
					}
				}
				Criteria cr = new Criteria(new Column("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				DataObject taskInputObj = CommonUtil.getPersistence().get("Task_Input",cr);
				if(!taskInputObj.isEmpty())
				{
					Row taskInputRow = taskInputObj.getFirstRow("Task_Input");
					Integer adminStatus = (Integer)taskInputRow.get("ADMIN_STATUS");
					if(adminStatus.intValue() == 4)
					{
						SchedulerBean sB = new SchedulerBean();
						sB.setTaskInputAdminStatus(getInstanceId(scheduleId), 3);
					}
				}
			}
		}
		catch(DataAccessException e)
		{
			logger.log(Level.SEVERE, " :: Exception in updateScheduler method :: "+ e.getMessage(), e);
			// The DataAccessException is logged, and the thrown Exception carries only a fixed
			// message without it as the cause.
			throw new Exception("DB Exception occured");
		}
		return resProp;
	}

	/**
	 * 	This method is used to update the next schedule time.
	 * @param dObj, Object of DataObject is given as input.
	 * @param scheduleId, schedule identification number.
	 * @param defaultInputParams, Object of JSONObject is given as input.
	 * @return nextScheduleTime, time for the next schedule to run.
	 */
	public  static Long updateTime(DataObject dObj,Long scheduleId,JSONObject defaultInputParams)
	{
		// Sets Task_Input.SCHEDULE_TIME from the timing row in dObj and returns that time, or -1
		// when the schedule has no Task_Input or an early step throws. Each key in
		// defaultInputParams then overwrites the value of an existing variable with that name; no
		// new variables are added.
		Long nextScheduleTime = -1L;
		try
		{
			DataObject taskInputObj = CommonUtil.getPersistence().get("Task_Input",new Criteria(new Column("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
			if(!taskInputObj.isEmpty())
			{
				Row taskInputRow = taskInputObj.getFirstRow("Task_Input");
				Long instanceId = (Long)taskInputRow.get("INSTANCE_ID");
				Date prevTime = (Date)taskInputRow.get("SCHEDULE_TIME");
				nextScheduleTime = ScheduleUtil.calculateNextScheduleTime(dObj, -1L,false);
				logger.log(Level.INFO,"New Time : "+new Timestamp(nextScheduleTime));
				taskInputRow.set("SCHEDULE_TIME",new Timestamp(nextScheduleTime));
				taskInputObj.updateRow(taskInputRow);
				CommonUtil.getPersistence().update(taskInputObj);
				
				if(defaultInputParams!=null)
				{
					Iterator keysIterator = defaultInputParams.keys();
					while(keysIterator.hasNext())
					{
						String key = (String)keysIterator.next();
						// Values must be strings. A non-string value, or a key with no existing
						// row, throws and stops the loop, and the keys before it stay updated.
						String value = (String)defaultInputParams.get(key);				
						
						Criteria criter=new Criteria(new Column("Default_Task_Input","INSTANCE_ID"),instanceId,QueryConstants.EQUAL);
						criter = criter.and(new Criteria(new Column("Default_Task_Input","VARIABLE_NAME"),key,QueryConstants.EQUAL));
						DataObject defaultTIObj = CommonUtil.getPersistence().get("Default_Task_Input",criter);
						Row defaultTIRow = defaultTIObj.getFirstRow("Default_Task_Input");
						defaultTIRow.set("VARIABLE_VALUE", value);
						defaultTIObj.updateRow(defaultTIRow);
						CommonUtil.getPersistence().update(defaultTIObj);
					}
				}
				
			}		
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in updateTime method :: "+ e.getMessage(), e);
		}
		return nextScheduleTime;
	}

	/**
	 * This method is used to update the properties of the schedule.
	 * @param scheduleType, type of the schedule is passed as an input.
	 * @param dayOfWeek, day of the week is passed as an input.
	 * @param dateOfMonth, date of the month is passed as an input.
	 * @param r, row should be given as an input.
	 */
	public static void fillCalendarProperties(String scheduleType,Integer dayOfWeek,Integer dateOfMonth,Row r)
	{
		// Sets the column the type does not use to -1, which is how fillSchedulerDetails tells the
		// types apart. Types are matched without regard to case. Any other type leaves both
		// columns as they are.
		try
		{
			if("Daily".equalsIgnoreCase(scheduleType))
			{
				r.set("DAY_OF_WEEK", Integer.valueOf(-1));
				r.set("DATE_OF_MONTH", Integer.valueOf(-1));
			}
			else if("Weekly".equalsIgnoreCase(scheduleType))
			{
				r.set("DAY_OF_WEEK", dayOfWeek);
				r.set("DATE_OF_MONTH", Integer.valueOf(-1));				
			}
			else if("Monthly".equalsIgnoreCase(scheduleType))
			{
				r.set("DAY_OF_WEEK", Integer.valueOf(-1));
				r.set("DATE_OF_MONTH", dateOfMonth);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillCalendarProperties method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to get the schedule details seperately for the tasks(update ad objects,unlocked out reports,password expired reports and soon to expire reports).
	 * @return, the schedule details are returned as a list.
	 */
	public static ArrayList getDefaultSchedulerProps()
	{
		// Reads the schedules named in schedulerName, ordered by SCHEDULE_ID.
		ArrayList scheduleList = getSchedulerProps(SchedulerHandler.schedulerName);
		return scheduleList;
	}
	
	/**
	 * This method is used to get the schedule properties of a single schedule.
	 * @param schedulerName, name of the schedule.
	 * @return,the schedule details are returned as properties.
	 */

	public static Properties getSchedulerProps(String schedulerName)
	{
		// Throws IndexOutOfBoundsException, which is not caught here, when no schedule has this
		// name.
		String schedulersName[] = {schedulerName};
		ArrayList scheduleList = getSchedulerProps(schedulersName);
		return (Properties)scheduleList.get(0);
	}
	
	/**
	 * This method is used to get the schedule properties seperately for the particular tasks.
	 * @param schedulersName, name of the tasks are passed as an input.
	 * @return, the schedule details are returned as a list.
	 */
	public static ArrayList getSchedulerProps(String[] schedulersName)
	{
		// Builds one Properties per named schedule, ordered by SCHEDULE_ID. Each has its next run
		// time in milliseconds, a SCHEDULED_AT map, default inputs, "ENABLED" or "DISABLED", and
		// LAST_STATUS per licensed domain. Domains and their mapping rows are loaded once up front
		// with left joins and shared by every schedule.
		ArrayList<Properties> scheduleList = new ArrayList<Properties>();
		try
		{
		
			String[] tableNames = new String[]{"ADSMDomainConfiguration","SSPSchedulerReportOUs"};
			List<String> tableList = Arrays.asList(tableNames);
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			DataObject dO =  CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, DomainUtil.getCriteriaForLicensedDomains()));
			String domainName = "";
			ArrayList domainList  = new ArrayList();
			ArrayList domDisplayList  = new ArrayList();
			Iterator itr = dO.getRows("ADSMDomainConfiguration");
			while(itr.hasNext()){
				Row r = (Row)itr.next();
				String domDisplayName = (String)r.get("DOMAIN_DISPLAY_NAME");
				// Joins the licensed domains' display names with ", ", so two domains A and B give
				// "A, B"; every schedule gets this same DOMAIN_NAME string.
				if(!domainName.equals("")){
					domainName = domainName+", ";
				}
				domainName = domainName+domDisplayName;
				domDisplayList.add(domDisplayName);
				domainList.add((String)r.get("DOMAIN_NAME"));
			}
			String[] schTables  = new String[] {"Schedule","Calendar","Periodic","Scheduled_Task","Task_Input","Default_Task_Input"};
			List<String> schTableList = Arrays.asList(schTables);
			isLeftJoins = new boolean[schTableList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedulersName, QueryConstants.IN);
			SelectQuery sq = QueryConstructor.get(schTableList, isLeftJoins, crit);
			sq.addSortColumn(new SortColumn(Column.getColumn("Schedule", "SCHEDULE_ID"), true));
			DataObject schObj = CommonUtil.getPersistence().get(sq);
			Iterator itr1=schObj.getRows("Schedule");
			while(itr1.hasNext())
			{
				Properties p=new Properties();
				Row r=(Row)itr1.next();
				ArrayList statusList = new ArrayList();
				p.put("SCHEDULE_NAME",(String)r.get("SCHEDULE_NAME"));
				Long scheduleId=(Long)r.get("SCHEDULE_ID");
				p.put("SCHEDULE_ID",scheduleId);
				// Each schedule must have a Task_Input row. Otherwise getTime throws, and the list
				// is returned with only the schedules built before it.
				long scheduleTime=((Date)schObj.getValue("Task_Input","SCHEDULE_TIME",new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID") ,scheduleId,QueryConstants.EQUAL))).getTime();
				p.put("SCHEDULE_TIME",scheduleTime);
				HashMap prop = new HashMap();
				// The SCHEDULED_AT map keeps raw TIME_OF_DAY and TIME_PERIOD with both units (C_
				// for Calendar, P_ for Periodic), as getScheduledTimeFormat expects, plus CUSTOM_*
				// values already split into hours and minutes.
				Row calRow = schObj.getRow("Calendar",new Criteria(Column.getColumn("Calendar","SCHEDULE_ID") ,scheduleId,QueryConstants.EQUAL));
				if(calRow != null){
					prop.put("TIME_OF_DAY", (Long)calRow.get("TIME_OF_DAY"));
					prop.put("C_UNIT_OF_TIME", (String)calRow.get("UNIT_OF_TIME"));
					prop.put("DAY_OF_WEEK", (Integer)calRow.get("DAY_OF_WEEK"));
					prop.put("DATE_OF_MONTH", (Integer)calRow.get("DATE_OF_MONTH"));
				}
				prop.put("P_UNIT_OF_TIME",(String)schObj.getValue("Periodic","UNIT_OF_TIME",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID") ,scheduleId,QueryConstants.EQUAL)));
				Long timePeriod = (Long)schObj.getValue("Periodic","TIME_PERIOD",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID") ,scheduleId,QueryConstants.EQUAL));
				prop.put("TIME_PERIOD",timePeriod);
				if(timePeriod != null && timePeriod.longValue() != -1)
				{
					prop.put("SCHEDULE_TYPE", "Hourly");
					if("Minutes".equalsIgnoreCase((String)prop.get("P_UNIT_OF_TIME")))
					{
						prop.put("CUSTOM_TIME_PERIOD",timePeriod/60L);
						prop.put("HOURLY_MINS_OF_HOUR", timePeriod%60L);
					}
					else
					{
						prop.put("CUSTOM_TIME_PERIOD",timePeriod);
					}
				}
				else if(calRow != null)
				{
					prop.put("SCHEDULE_TYPE", (String)calRow.get("REPEAT_FREQUENCY"));
					if("Minutes".equalsIgnoreCase((String)prop.get("C_UNIT_OF_TIME")))
					{
						prop.put("CUSTOM_TIME_OF_DAY",(Long)calRow.get("TIME_OF_DAY")/60L);
						prop.put("MINS_OF_HOUR",(Long)calRow.get("TIME_OF_DAY")%60L);
					}
					else
					{
						prop.put("CUSTOM_TIME_OF_DAY",(Long)calRow.get("TIME_OF_DAY"));
					}
				}
				p.put("SCHEDULED_AT",prop);
				Long instanceId=(Long)schObj.getValue("Task_Input","INSTANCE_ID",new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
				Hashtable ht = new Hashtable();
				Iterator ite=schObj.getRows("Default_Task_Input",new Criteria(Column.getColumn("Default_Task_Input","INSTANCE_ID"),instanceId,QueryConstants.EQUAL));
				while(ite.hasNext())
				{
					Row defaultRow = (Row)ite.next();
					String key = (String) defaultRow.get("VARIABLE_NAME");
					String value = (String) defaultRow.get("VARIABLE_VALUE");
					// ht is a Hashtable, so a null VARIABLE_VALUE throws and ends the whole list
					// build at this schedule.
					ht.put(key, value);
				}
				p.put("inputParams",ht);
				Integer adminStatus=(Integer)schObj.getValue("Scheduled_Task","ADMIN_STATUS",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
				p.put("ADMIN_STATUS", Integer.compare(adminStatus.intValue(), ADMIN_STATUS_ENABLED)==0? "ENABLED" : "DISABLED");
				// One single-entry map per licensed domain, from display name to that domain's
				// LAST_SCHEDULE_STATUS; "" when the domain has no mapping row or no status.
				for(int i=0;i<domainList.size();i++)
				{
					Criteria schCrit = new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS,SchedulerHandler.DOMAIN_NAME),domainList.get(i),QueryConstants.EQUAL);
					schCrit = schCrit.and(new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS,SchedulerHandler.SCHEDULE_ID),scheduleId,QueryConstants.EQUAL));
					Row schRow = dO.getRow(SSP_SCHEDULER_REPORT_OUS,schCrit);
					String statusValue = "";
					if(schRow != null && schRow.get("LAST_SCHEDULE_STATUS") != null)
					{
						statusValue = (String)schRow.get("LAST_SCHEDULE_STATUS");				
					}
					Hashtable errMap = new Hashtable();
					errMap.put(domDisplayList.get(i), statusValue);
					statusList.add(errMap);
				}
				p.put("LAST_STATUS", statusList);
				p.put("DOMAIN_NAME",domainName);
				scheduleList.add(p);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getSchedulerProps method :: "+ e.getMessage(), e);
		}
		logger.log(Level.INFO, "Returning the schedule list ::: "+scheduleList);
		return scheduleList;
	}
	
	/**
	 * This method is used to set the admin status of the task inputs.
	 * @param schedulerName, name of the schedule are passed as an input.
	 * @param status, admin status is passed as an input.
	 */
	public static void setTaskInputAdminStatus(String schedulerName,int status)
	{
		try
		{
			List<String> tableList = new ArrayList<String>();
			tableList.add("Schedule");
			tableList.add("Scheduled_Task");
			tableList.add("Task_Input");
			Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL);
			DataObject tasks = CommonUtil.getPersistence().get(tableList, c);

			// Changes the status only when exactly one Task_Input row belongs to the named
			// schedule; with zero or several rows nothing is written.
			if(!tasks.isEmpty() && tasks.size("Task_Input") == 1)
			{
				Row r = tasks.getRow("Task_Input");
				r.set("ADMIN_STATUS", Integer.valueOf(status));
				tasks.updateRow(r);
				CommonUtil.getPersistence().update(tasks);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in setTaskInputAdminStatus method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to get the admin status of the schedule.
	 * @param schedulerName, name of the schedule are passed as an input.
	 * @return, the status of admin is returned as an interger value.
	 */
	public static int getTaskInputAdminStatus(String schedulerName)
	{
		// -1 when the name matches no schedule, matches more than one Task_Input row, or the
		// lookup fails.
		int status = -1;
		try
		{
			List<String> tableList = new ArrayList<String>();
			tableList.add("Schedule");
			tableList.add("Scheduled_Task");
			tableList.add("Task_Input");
			Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), schedulerName, QueryConstants.EQUAL);
			DataObject tasks = CommonUtil.getPersistence().get(tableList, c);

			if(!tasks.isEmpty() && tasks.size("Task_Input") == 1)
			{
				Row r = tasks.getRow("Task_Input");
				status = (Integer) r.get("ADMIN_STATUS");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getTaskInputAdminStatus method :: "+ e.getMessage(), e);
		}
		return status;
	}
	
	public static Object createDomainSchedule(String domainName,Long taskId,JSONObject scheduleProps,String configTable)
	{
		// Builds a full schedule through addSchedule and adds a row that ties it to a domain in
		// the caller-named configTable, which must have SCHEDULE_ID and DOMAIN_NAME columns.
		// Everything is stored in one add. The id is taken before storing, so the value returned
		// does not show whether the add succeeded.
		Object scheduleId = null;
		try
		{
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			scheduleId = addSchedule(obj,scheduleProps,taskId);

			Row r = new Row(configTable);
			r.set(SCHEDULE_ID, scheduleId);
			r.set(DOMAIN_NAME, domainName);
			obj.addRow(r);
			CommonUtil.getPersistence().add(obj);
			logger.log(Level.INFO, "New domain schedule "+scheduleId+" created for the domain "+ domainName);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in createDomainSchedule method :: "+ e.getMessage(), e);
		}
		return scheduleId;
	}
	
	public static Long getTaskIDByName(String taskName)
	{
		// Like getTaskID but matches TASK_NAME; null when the lookup throws.
		Long taskId = null;
		try
		{
			Criteria crit=new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"),taskName,QueryConstants.EQUAL);
			DataObject dataObj=CommonUtil.getPersistence().get("TaskEngine_Task", crit);
			Row r=dataObj.getRow("TaskEngine_Task");
			taskId = (Long)r.get("TASK_ID");
		}	
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getTaskIDByName method :: "+ e.getMessage(), e);
		}		
		return taskId;
	}		
	
	public static JSONArray getDontInheritOUsList(long schId){
		// Lists the domains of the schedule whose mapping row has DONT_INHERIT_OUS set to true;
		// empty when there are none or the query fails.
		JSONArray domainlist = new JSONArray();
		try{
			Criteria crit = new Criteria(Column.getColumn("SSPSchedulerReportOUs",SchedulerHandler.SCHEDULE_ID),schId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SSPSchedulerReportOUs","DONT_INHERIT_OUS"),Boolean.valueOf(true),QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs",crit);
			if(!obj.isEmpty()){
				Iterator iterator = obj.getRows("SSPSchedulerReportOUs");
					while(iterator.hasNext()){
						Row r= (Row)iterator.next();
						domainlist.put((String)r.get(SchedulerHandler.DOMAIN_NAME));
					}									
				}
			}		
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in getDontInheritOUsList method :: "+ e.getMessage(), e);
		}
		return domainlist;
	}
	
	/**
	 * Turns a SCHEDULED_AT map from getSchedulerProps(String[]) into localized text. Minute-based
	 * values are split into hours and minutes here. An unknown type or any failure gives an empty
	 * string.
	 */
	public static String getScheduledTimeFormat(HttpServletRequest request , HashMap prop)
	{
		String scheduledAt="";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{			
			Long timeOfDay = (Long) prop.get("TIME_OF_DAY");
			Integer dayOfWeek = (Integer) prop.get("DAY_OF_WEEK");
			Integer dateOfMonth = (Integer) prop.get("DATE_OF_MONTH");
			String repeatFreq = (String) prop.get("SCHEDULE_TYPE");
			String unitOfTimeP = (String) prop.get("P_UNIT_OF_TIME");
			String unitOfTimeC = (String) prop.get("C_UNIT_OF_TIME");
			Long timePeriod = (Long) prop.get("TIME_PERIOD");
			// When the stored unit is hours, minutes come from MINS_OF_HOUR, or 0 when absent.
			Long minutes = prop.get("MINS_OF_HOUR") == null ? 0l : ((Long)prop.get("MINS_OF_HOUR"));
			
			// Calendar maps have no TIME_PERIOD, so the time of day takes its place.
			if(timePeriod == null)
			{
				timePeriod = timeOfDay;
			}
			if("Hourly".equalsIgnoreCase(repeatFreq))
			{
				if("Minutes".equalsIgnoreCase(unitOfTimeP))
				{
					// An hourly period of 90 in "Minutes" is shown as 1 hour and 30 minutes.
					minutes = timePeriod % 60;
					timePeriod = timePeriod / 60;
				} 
			}
			else
			{
				if("Minutes".equalsIgnoreCase(unitOfTimeC))
				{
					// A calendar time of 570 in "Minutes" is shown as 9 with 30 minutes.
					minutes = timeOfDay % 60;
					timeOfDay = timeOfDay / 60;
				}
			}
			if("Hourly".equalsIgnoreCase(repeatFreq))
			{
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.hourly_status.txt"),new Object[]{timePeriod, minutes});
			}
			else if("Daily".equalsIgnoreCase(repeatFreq))
			{
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.daily_status.txt"),new Object[]{timeOfDay, minutes});			
			}
			else if("Weekly".equalsIgnoreCase(repeatFreq))
			{
				String dayOfWeekVal = "";
				// Days are numbered 1 for Sunday through 7 for Saturday; any other number gives an
				// empty day name. A null DAY_OF_WEEK throws when unboxed, and the method returns
				// "".
				switch(dayOfWeek)
				{
				case 1 : dayOfWeekVal = rb.getString("adssp.admin.common.text.sunday");
				break;
				case 2 : dayOfWeekVal = rb.getString("adssp.admin.common.text.monday");
				break;
				case 3 : dayOfWeekVal = rb.getString("adssp.admin.common.text.tuesday");
				break;
				case 4 : dayOfWeekVal = rb.getString("adssp.admin.common.text.wednesday");
				break;
				case 5 : dayOfWeekVal = rb.getString("adssp.admin.common.text.thursday");
				break;
				case 6 : dayOfWeekVal = rb.getString("adssp.admin.common.text.friday");
				break;
				case 7 : dayOfWeekVal = rb.getString("adssp.admin.common.text.saturday");
				break;
				}
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.weekly_status.txt"),new Object[]{dayOfWeekVal, timeOfDay, minutes});
			}
			else if("Monthly".equalsIgnoreCase(repeatFreq))
			{
				// DATE_OF_MONTH is passed as a string, so MessageFormat inserts it as text rather
				// than formatting it as a number.
				return MessageFormat.format(rb.getString("adssp.admin.schedulelists.monthly_status.txt"),new Object[]{dateOfMonth.toString(), timeOfDay, minutes});			
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getScheduledTimeFormat method :: "+ e.getMessage(), e);
		}
		return scheduledAt;
	}

	public static String changeAdminStatus(String scheduleId)
	{
		// Toggles only the Scheduled_Task row. It returns "disableIcon" after disabling,
		// "enableIcon" after enabling, and "" when the status is neither 3 nor 4, which includes 0
		// for a schedule with no row.
		String image = "";
		long taskId = 0;
		try
		{
			SchedulerBean sB = new SchedulerBean();
			taskId = getTaskId(Long.valueOf(scheduleId));
			int adminStatus = getAdminStatus(Long.valueOf(scheduleId)); 
			if(adminStatus == 3)
			{
				sB.setScheduledTaskAdminStatus(Long.valueOf(scheduleId), taskId, 4);
				image = "disableIcon";
			}
			else if(adminStatus == 4)
			{
				sB.setScheduledTaskAdminStatus(Long.valueOf(scheduleId), taskId, 3);
				image = "enableIcon";
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in changeAdminStatus method :: "+ e.getMessage(), e);
		}
		return image;
	}
	
	public static int getAdminStatus(long scheduleId)
	{
		// 0 when the schedule has no Scheduled_Task row or the read fails; the value goes through
		// String.valueOf, so any numeric column type parses.
		int adminStatus = 0;
		try
		{
			Criteria c = new Criteria(new Column("Scheduled_Task","SCHEDULE_ID"),Long.valueOf(scheduleId),QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Scheduled_Task");
				adminStatus = Integer.parseInt(String.valueOf(r.get("ADMIN_STATUS")));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getAdminStatus method :: "+ e.getMessage(), e);
		}
		return adminStatus;
	}

	/**
	 * Reads the timing of the schedule linked to this policy and task into json, using keys ending
	 * in _UNLOCK when taskId equals UNLOCK_TASK_ID and _RESET for any other task. Periodic
	 * schedules are always reported as "hourly"; minute values are split, so 90 gives TIME_OF_DAY
	 * 1 and MINS_OF_HOUR 30.
	 */
	public static void fillSchedulerPolicy(Long policyId,Long taskId,JSONObject json) 
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration","TASK_ID"),taskId,QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration",crit);
			Row row = obj.getFirstRow("SchedulerConfiguration");
			Long scheduleId = (Long)row.get("SCHEDULE_ID");
			crit = new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("Periodic",crit);
			if(!obj.isEmpty())
			{
				row = obj.getFirstRow("Periodic");
				String type=(String)row.get("UNIT_OF_TIME");
				String setType = "hourly";
				Long timeOfDay = (Long)row.get("TIME_PERIOD");
				Long hours = 0L;
				if(type.equalsIgnoreCase("minutes")){
					setType = "minutes";
					Long day = timeOfDay/60;
					hours = timeOfDay%60;
					timeOfDay = day;
				}
				if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
					json.put("SCHEDULE_TYPE_UNLOCK", "hourly");
					json.put("TIME_OF_DAY_UNLOCK", timeOfDay);
					json.put("MINS_OF_HOUR_UNLOCK", type.equalsIgnoreCase("minutes") ? hours : 0L);
				}
				else{
					json.put("SCHEDULE_TYPE_RESET", "hourly");
					json.put("TIME_OF_DAY_RESET", timeOfDay);
					json.put("MINS_OF_HOUR_RESET", type.equalsIgnoreCase("minutes") ? hours : 0L);
				}
			}	
			else
			{
				crit = new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				obj = CommonUtil.getPersistence().get("Calendar",crit);
				row=obj.getFirstRow("Calendar");
				Integer dayOfWeek = (Integer)row.get("DAY_OF_WEEK");
				Integer dateOfMonth = (Integer)row.get("DATE_OF_MONTH");
				// Calendar rows use -1 for unused columns: weekly is tested first, then monthly,
				// and both at -1 means daily.
				if(dayOfWeek.intValue() != -1){
					if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
						json.put("SCHEDULE_TYPE_UNLOCK", "weekly");
						json.put("DAY_OF_WEEK_UNLOCK", dayOfWeek);
					}
					else{
						json.put("SCHEDULE_TYPE_RESET", "weekly");
						json.put("DAY_OF_WEEK_RESET", dayOfWeek);
					}
				}							
				else if(dateOfMonth.intValue() != -1){
					if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
						json.put("SCHEDULE_TYPE_UNLOCK", "monthly");
						json.put("DATE_OF_MONTH_UNLOCK", dateOfMonth);
					}
					else{
						json.put("SCHEDULE_TYPE_RESET", "monthly");
						json.put("DATE_OF_MONTH_RESET", dateOfMonth);
					}
				}										
				else{
					if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
						json.put("SCHEDULE_TYPE_UNLOCK", "daily");
					}
					else{
						json.put("SCHEDULE_TYPE_RESET", "daily");
					}
				}
				String type=(String)row.get("UNIT_OF_TIME");
				Long timeOfDay = (Long)row.get("TIME_OF_DAY");
				Long hours = 0L;
				if(type.equalsIgnoreCase("minutes")){
					Long day = timeOfDay/60;
					hours = timeOfDay%60;
					timeOfDay = day;
				}
				if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
					json.put("TIME_OF_DAY_UNLOCK", timeOfDay);
					json.put("MINS_OF_HOUR_UNLOCK", type.equalsIgnoreCase("minutes") ? hours : 0L);
				}
				else{
					json.put("TIME_OF_DAY_RESET", timeOfDay);
					json.put("MINS_OF_HOUR_RESET", type.equalsIgnoreCase("minutes") ? hours : 0L);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillSchedulerPolicy method :: "+ e.getMessage(), e);
		}
	}

	public void updatePolicyScheduler(JSONObject scheduleProps,Long policyId,Long taskId)
	{
		try
		{
			// Replaces the policy's schedule for this task. Any existing Schedule is deleted, then
			// a new one is built with a name from the task and policy, such as
			// "LockedOutScheduler_12" for policy 12. Its timing, task rows and
			// SchedulerConfiguration link are stored in one add.
			Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL);	
			crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration","TASK_ID"),taskId,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
			if(!dataObj.isEmpty())
			{
				Row row = dataObj.getFirstRow("SchedulerConfiguration");
				Long scheduleId = (Long)row.get("SCHEDULE_ID");
				Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(c);
				CommonUtil.getPersistence().update(dataObj);
			}

			if(taskId.equals(SchedulerHandler.UNLOCK_TASK_ID)){
				scheduleProps.put("SCHEDULE_NAME", "LockedOutScheduler_"+policyId);
				scheduleProps.put("DESCRIPTION", "Takes a database incremental backup.");
			}
			else{
				scheduleProps.put("SCHEDULE_NAME", "PwdExpiredScheduler_"+policyId);
				scheduleProps.put("DESCRIPTION", "Report Scheduled Task");
			}
			// POLICY_ID must be a Long, because addSchedulePolicy casts it when it builds the
			// configuration row.
			scheduleProps.put("POLICY_ID", policyId);
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			addSchedulePolicy(obj,scheduleProps,taskId);			
			CommonUtil.getPersistence().add(obj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in updatePolicyScheduler method :: "+ e.getMessage(), e);
		}
	}

	public void addSchedulePolicy(DataObject obj,JSONObject scheduleProps,Long taskId)
	{
		try
		{
			// Same layout as addSchedule, but SCHEDULE_NAME and DESCRIPTION are required, the
			// description is not shortened, and type names must be lower-case. "Hourly" fails the
			// exact match and would become a daily Calendar schedule.
			Row scheduleRow=new Row("Schedule");
			scheduleRow.set("SCHEDULE_NAME", scheduleProps.get("SCHEDULE_NAME").toString());
			scheduleRow.set("DESCRIPTION", scheduleProps.get("DESCRIPTION").toString());
			obj.addRow(scheduleRow);
			Object scheduleId = scheduleRow.get("SCHEDULE_ID");

			String type=scheduleProps.optString("SCHEDULE_TYPE",null);
			String unitOfTime = "Hours" ;
			Long timeOfDay = scheduleProps.optLong("TIME_OF_DAY",0);
			Long minOfHour = scheduleProps.optLong("MINS_OF_HOUR",0);
			if(minOfHour!= null && !minOfHour.equals(0L))
			{
				timeOfDay =  (timeOfDay*60)+minOfHour;
				unitOfTime = "Minutes";
			}	  

			if(type.equals("hourly"))
			{
				Row periodicRow=new Row("Periodic");
				periodicRow.set("SCHEDULE_ID",scheduleId);
				periodicRow.set("TIME_PERIOD", timeOfDay);
				periodicRow.set("UNIT_OF_TIME",unitOfTime);
				obj.addRow(periodicRow);
			}
			else
			{
				Row calendarRow =	new Row("Calendar");
				calendarRow.set("SCHEDULE_ID",scheduleId);
				calendarRow.set("TIME_OF_DAY",timeOfDay);
				calendarRow.set("UNIT_OF_TIME",unitOfTime);
				if(type.equals("weekly"))
				{
					calendarRow.set("DAY_OF_WEEK", Integer.valueOf(scheduleProps.getInt("DAY_OF_WEEK")));
					calendarRow.set("REPEAT_FREQUENCY", "Weekly");
				}
				else if(type.equals("monthly"))
				{
					calendarRow.set("DATE_OF_MONTH", Integer.valueOf(scheduleProps.getInt("DATE_OF_MONTH")));
					calendarRow.set("REPEAT_FREQUENCY", "Monthly");
				}
				else
				{
					calendarRow.set("REPEAT_FREQUENCY", "Daily");
				}    
				obj.addRow(calendarRow);
			}
			// Policy schedules always start enabled; ADMIN_STATUS is put into scheduleProps
			// because addScheduledTask reads it from there.
			scheduleProps.put("ADMIN_STATUS", new Integer(3));
			addScheduledTask(obj,scheduleId,taskId,scheduleProps);
			addScheduleConfiguration(obj,(Long) scheduleProps.get("POLICY_ID"),scheduleId,taskId);		    	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addSchedulePolicy method :: "+ e.getMessage(), e);
		}
	}

	public static void addScheduleConfiguration(DataObject obj,Long policyId,Object scheduleId,Long taskId)
	{
		try
		{
			// The domain of the new SchedulerConfiguration row is copied from the policy's first
			// PolicyConfiguration row. If the policy has none, the read throws and no
			// configuration row is added, but the schedule rows already in obj remain.
			Criteria c = new Criteria(Column.getColumn("PolicyConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("PolicyConfiguration",c);
			Row r = dataObj.getFirstRow("PolicyConfiguration");
			Row row = new Row("SchedulerConfiguration");
			row.set("POLICY_ID",policyId);
			row.set("SCHEDULE_ID",scheduleId);
			row.set("TASK_ID", taskId);
			row.set("DOMAIN_NAME", (String)r.get("DOMAIN_NAME"));
			obj.addRow(row); 
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addScheduleConfiguration method :: "+ e.getMessage(), e);
		}
	}

	public void deletePolicyScheduler(Long policyId,Long taskId)
	{
		try
		{
			// Deletes the Schedule of the first matching configuration row, then reuses crit to
			// delete every SchedulerConfiguration row for this policy and task.
			Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration","POLICY_ID"),policyId,QueryConstants.EQUAL);	
			crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration","TASK_ID"),taskId,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
			if(!dataObj.isEmpty())
			{
				Row row = dataObj.getFirstRow("SchedulerConfiguration");
				Long scheduleId = (Long)row.get("SCHEDULE_ID");
				Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(c);
				CommonUtil.getPersistence().delete(crit);			
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in deletePolicyScheduler method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to create a new schedule.
	 * @param scheduleName, name of the schedule is passed as an input.
	 * @return, the schedule id associated with the schedule name is returned.
	 */
	public static Long createSchedule(String scheduleName,String description) 
	{
		// Adds a Schedule row with no timing or task rows. SCHEDULE_ID is read after the add, and
		// 0 is returned when the add fails.
		Long scheduleId = 0L;
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("Schedule");
			r.set("SCHEDULE_NAME", scheduleName);
			r.set("DESCRIPTION", description);
			dataObject.addRow(r);
			CommonUtil.getPersistence().add(dataObject);
			scheduleId = (Long)r.get("SCHEDULE_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in createSchedule method :: "+ e.getMessage(), e);
		}
		return scheduleId;
	}
	
	public static void changeTechnicianSchedulerProps(String domainName, String[] usersName) 
	{
		try{
			// Selects the logins with these names in the domain, both compared without regard to
			// case, then moves their schedules to the default admin and deletes their embedded
			// dashboards.
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
			crit = crit.and(Column.getColumn("AaaLogin","NAME"),usersName,QueryConstants.IN,false);
			changeTechnicianSchedulerProps(crit);
			deleteTechnicianEmbedDashboard(domainName,usersName);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in changeTechnicianSchedulerProps method :: "+ e.getMessage(), e);
		}
	}
	
	public static void changeTechnicianSchedulerProps(Long loginId) 
	{
		try{
			// A null login id does nothing.
			if(loginId == null)
				return;
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), loginId, QueryConstants.EQUAL);
			changeTechnicianSchedulerProps(crit);
			deleteTechnicianEmbedDashboard(loginId);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in changeTechnicianSchedulerProps method :: "+ e.getMessage(), e);
		}
	}
		
	/**
	 * For every schedule that a matching login owns in any of the four scheduler ownership tables,
	 * LOGIN_ID is set to the default admin's. The update is keyed by SCHEDULE_ID, so every row in
	 * that table for the same schedule changes owner.
	 */
	private static void changeTechnicianSchedulerProps(Criteria criteria)
	{
		try{
			Table baseTable = new Table("AaaLogin");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			sq.setCriteria(criteria);
			sq.addJoin(new Join("AaaLogin", "SSPEnrollmentScheduler", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaLogin", "SSPReportsScheduler", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaLogin", "SSPRestrictUsersScheduler", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaLogin", "SSPAutoEnrollmentScheduler", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("SSPEnrollmentScheduler", "*"));
			sq.addSelectColumn(Column.getColumn("SSPReportsScheduler", "*"));
			sq.addSelectColumn(Column.getColumn("SSPRestrictUsersScheduler", "*"));
			sq.addSelectColumn(Column.getColumn("SSPAutoEnrollmentScheduler", "*"));
			DataObject obj = com.calvodex.adssp.server.db.util.DBUtil.getPersistence().get(sq);
			logger.log(Level.INFO, "DO : "+obj);
			if(!obj.isEmpty())
			{
				String[] tableNames = new String[] {"SSPEnrollmentScheduler","SSPReportsScheduler","SSPRestrictUsersScheduler","SSPAutoEnrollmentScheduler"};
				for(String tableName : tableNames)
				{
					Iterator iterator = obj.getRows(tableName);
					while(iterator.hasNext())
					{
						Row r = (Row) iterator.next();
						Long scheduleId = (Long) r.get("SCHEDULE_ID");
						Criteria cr = new Criteria(Column.getColumn(tableName,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL,false);
						changeScheduleOwner(tableName,cr,"LOGIN_ID",TechnicianUtil.getDefaultAdminLoginId());
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in changeTechnicianSchedulerProps method :: "+ e.getMessage(), e);
		}
	}
	
	public static void deleteTechnicianEmbedDashboard(String domainName, String[] usersName) 
	{
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
			crit = crit.and(Column.getColumn("AaaLogin", "NAME"),usersName,QueryConstants.IN,false);
			selectQuery.setCriteria(crit);
			// The USER_IDs of the matching logins become a subquery declared as BIGINT, and every
			// ADSEmbedDashboardDetails row whose USER_ID is in it is deleted in one statement.
			DerivedColumn userId = new DerivedColumn("USER_ID",selectQuery);
			userId.setDataType("BIGINT");
			Criteria criteria = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), userId, QueryConstants.IN);
			CommonUtil.getPersistence().delete(criteria);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in deleteTechnicianEmbedDashboard method :: "+ e.getMessage(), e);
		}
	}
	
	public static void deleteTechnicianEmbedDashboard(Long loginId) 
	{
		try{
			// Same subquery delete for a single login id; a null id does nothing.
			if(loginId != null){
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
				selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				DerivedColumn userId = new DerivedColumn("USER_ID",selectQuery);
				userId.setDataType("BIGINT");
				Criteria criteria = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), userId, QueryConstants.IN);
				CommonUtil.getPersistence().delete(criteria);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in deleteTechnicianEmbedDashboard method :: "+ e.getMessage(), e);
		}
	}
	
	public static Long getInstanceId(Long scheduleId) 
	{
		// Returns the Task_Input INSTANCE_ID of the schedule, or null when the lookup throws;
		// updateScheduler uses it to enable the task input.
		Long instanceId = null;
		try
		{
			Criteria crit=new Criteria(Column.getColumn("TASK_INPUT","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject dataObj=CommonUtil.getPersistence().get("TASK_INPUT", crit);
			Row r=dataObj.getRow("TASK_INPUT");
			instanceId = (Long)r.get("INSTANCE_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getInstanceId method " , e);
		}
		return instanceId;
	}
	
	public static void fillPolicyContainers(Long scheduleId,JSONObject props)
	{
		// Fills DOMAIN_VS_OUS with OU distinguished names and DOMAIN_VS_GROUPS with group GUIDs
		// from the criteria of the policy linked to this schedule; any class other than OU counts
		// as a group. All values go into single lists stored under the DOMAIN_NAME of the last
		// criteria row read. With no criteria rows, both keys get empty objects.
		JSONObject domainOUMap = new JSONObject();
		JSONObject domainGroupMap = new JSONObject();
		try
		{
			ArrayList ouList = new ArrayList();
			ArrayList groupList = new ArrayList();
			String domainName="";
			Long policyId = null;
			Criteria c = new Criteria(new Column("SchedulerConfiguration","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration",c);
			Row r = obj.getRow("SchedulerConfiguration");
			policyId = (Long)r.get("POLICY_ID");
			c= new Criteria(new Column("PolicyCriteria","POLICY_ID"),policyId,QueryConstants.EQUAL);
			obj = CommonUtil.getPersistence().get("PolicyCriteria",c);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("PolicyCriteria");
				while(it.hasNext())
				{
					r= (Row)it.next();
					domainName=(String)r.get("DOMAIN_NAME");
					if("OU".equalsIgnoreCase((String)r.get("OBJECT_CLASS"))){
						ouList.add((String)r.get("DISTINGUISHED_NAME"));
					}
					else{
						groupList.add((String)r.get("OBJECT_GUID"));
					}
				}
				domainOUMap.putOpt(domainName, ouList);
				domainGroupMap.putOpt(domainName, groupList);
			}
			props.putOpt("DOMAIN_VS_OUS", domainOUMap);
			props.putOpt("DOMAIN_VS_GROUPS" , domainGroupMap);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fillPolicyContainers method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * Check scheduler modification/deletion allowed for technician or not.
	 * @param scheduleId, schedule identification number.
	 * @return, true or false.
	 */
	public static boolean isScheduleModificationAllowed(Long scheduleId, String tableName)
	{
		// Uses the current user's login; getUserCredential must be non-null here, since it is
		// called directly.
		return isScheduleModificationAllowed(scheduleId, AuthUtil.getUserCredential().getLoginId(), tableName);
	}
	/**
	 * Checks whether schedule modification/deletion allowed for technician or not.
	 * @param scheduleId, schedule identification number.
	 * @param loginId, technician's login id.
	 * @return, true if modification is allowed. Otherwise, false.
	 */
	public static boolean isScheduleModificationAllowed(Long scheduleId, Long loginId, String tableName)
	{
		// Allows the change for a null or zero schedule id and for the default admin. Otherwise
		// the login must own the schedule, which means a row in tableName must hold both LOGIN_ID
		// and SCHEDULE_ID. Any exception denies.
		try {
			if(scheduleId == null || scheduleId.longValue() == 0L || ADSSPRoleHandler.isDefaultAdmin(loginId))
			{
				return true;
			}
			Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			Row row = DBUtil.getRowFromTable(tableName,crit);
			return (row != null);
		} catch (Exception e) {
			SchedulerHandler.logger.log(Level.SEVERE, "::Exception in isAllowedToModifyScheduler :: "+ e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * This method is used to check whether logged-on user is authorized or not for scheduler modification.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @return,true/false.
	 */
	public static boolean containsUnAuthorizedDomains(Long scheduleId)
	{
		// Checks against the domains the current user may manage.
		return SchedulerHandler.containsUnAuthorizedDomains(scheduleId, DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId()));
		
	}
	
	public static boolean containsUnAuthorizedDomains(Long scheduleId,List<String> authorizedDomains)
	{
		// True when the schedule has at least one domain mapping outside authorizedDomains; a
		// schedule with no mappings gives false.
		return checkSchedulerAuthorizationForDomain(scheduleId, authorizedDomains, false);
	}
	
	/**
	 * Deletes the whole schedule when the requester domain is the fixed authentication string or
	 * the schedule maps no domain outside authorizedDomains, and returns true. Otherwise only the
	 * authorized domains' mappings are removed, and false tells the caller the schedule still
	 * exists for other domains.
	 */
	public static boolean deleteScheduler(Long scheduleId, String requesterDomain, List<String> authorizedDomains)
	{
		if("ADSelfService Plus Authentication".equals(requesterDomain) || !containsUnAuthorizedDomains(scheduleId,authorizedDomains))
		{
			deleteScheduler(scheduleId);
			return true;
		}
		else
		{
			deleteScheduler(scheduleId, authorizedDomains);
			return false;
		}
	}
	
	public static void changeScheduleOwner(String tableName,Criteria criteria,String columnName,Long columnValue) 
	{
		try {
			// Sets one column to the given value on every tableName row that matches criteria.
			DBUtil.updateRow(tableName, criteria, new JSONObject().put(columnName, columnValue));
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in changeScheduleOwner method :: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to add the scheduler and domain details in to an object.
	 * @param scheduleId, the scheduler id is passed as an input.
	 * @param props, the object is given as input.
	 */
	public static void fillSchedulerDomainDetails(Long scheduleId, JSONObject props)
	{
		// Sets SCHEDULED_DOMAINS and their display names from the schedule's domain rows, without
		// loading objects. The distinct query includes CONFIG_ID, so a domain with several mapping
		// rows is listed once for each. Nothing is set when the schedule has no mappings.
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SSPSchedulerReportOUs"));
			Criteria criteria = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn("SSPSchedulerReportOUs", "CONFIG_ID"));
			query.addSelectColumn(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"));
			query.setDistinct(true);
			query.setCriteria(criteria);
			DataObject dataObject = com.calvodex.adssp.server.db.util.DBUtil.getPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				List<String> domainList = new ArrayList<String>();
				List<String> domainDisplayList = new ArrayList<String>();
				Iterator iterator = dataObject.getRows("SSPSchedulerReportOUs");
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					domainList.add(domainName);
					domainDisplayList.add(DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME"));
				}
				props.put("SCHEDULED_DOMAINS", domainList);
				props.put("SCHEDULED_DOMAINS_DISP_NAME", domainDisplayList);
			}
		}
		catch(Exception e)
		{
			SchedulerHandler.logger.log(Level.SEVERE, "Exception..", e);
		}
	}
	
	/**
	 * This method is used to get the scheduler property from database.
	 * @param scheduleId, the scheduler id is passed as an input.
	 * @param columnName, the column name of the particular table is passed as an input.
	 * @return,the corresponding column value of the table is returned.
	 */
	public static String getSchedulerProp(String scheduleId, String columnName)
	{
		// The value is cast to String, so this suits text columns only. It returns null when the
		// row is missing, the id is not numeric or the read fails.
		try{
			Criteria crit  = new Criteria(Column.getColumn("Schedule", SchedulerHandler.SCHEDULE_ID), Long.valueOf(scheduleId), QueryConstants.EQUAL);
			Row row = DBUtil.getRowFromTable("Schedule", crit);
			if(row == null)
			{
				return null;
			}
			return (String) row.get(columnName);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getSchedulerProp method :: "+ e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * This method is used to get the details of task input for the schedule id.
	 * @param schedulerId, id of the scheduler is passed as an input.
	 * @param columnsToBeFetched, the columns to fetch; all columns when none are given.
	 * @return,the details of task inputs are returned as an object.
	 */
	public static JSONObject getTaskInputProps(long schedulerId, String... columnsToBeFetched)
	{
		try{
			Criteria criteria = new Criteria(new Column("Task_Input","SCHEDULE_ID"), Long.valueOf(schedulerId), QueryConstants.EQUAL);
			Row row = com.calvodex.adssp.server.db.util.DBUtil.getFirstRow("Task_Input", criteria);
			// An empty object means no Task_Input row exists for the schedule or the read failed.
			if(row != null)
			{
				return (columnsToBeFetched == null || columnsToBeFetched.length == 0 ) ? com.calvodex.adssp.server.db.util.DBUtil.getRowAsJSON(row) : com.calvodex.adssp.server.db.util.DBUtil.getRowAsJSON(row, Arrays.asList(columnsToBeFetched)); 
			}
		}
		catch(Exception e){
			SchedulerHandler.logger.log(Level.SEVERE, ":: Exception in the getTaskInputProps ::"+ e.getMessage(), e);
		}
		return new JSONObject();
	}

	/**
	 * True when at least one of the schedule's domain mappings is in authorizedDomains.
	 */
	public static boolean containsAuthorizedDomains(long scheduleID, List<String> authorizedDomains) {
		return checkSchedulerAuthorizationForDomain(scheduleID, authorizedDomains, true);
	}

	/**
	 * Shared check: true when a mapping row of the schedule exists whose domain is IN the list
	 * (isAuthorized) or NOT IN it (otherwise). It reads through the cached persistence bean and
	 * returns false on any exception.
	 */
	private static boolean checkSchedulerAuthorizationForDomain(long scheduleID, List<String> domainList, boolean isAuthorized) {
		try {
			Criteria crit  = new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, SchedulerHandler.SCHEDULE_ID), Long.valueOf(scheduleID), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, SchedulerHandler.DOMAIN_NAME), domainList.toArray(), (isAuthorized ? QueryConstants.IN : QueryConstants.NOT_IN)));
			return com.calvodex.adssp.server.db.util.DBUtil.isRowExist(SchedulerHandler.SSP_SCHEDULER_REPORT_OUS, crit ,PersistenceFactory.SSPPersistenceBean.Cached);
		}
		catch(Exception e){
			SchedulerHandler.logger.log(Level.SEVERE, "Exception in checkSchedulerAuthorizationForDomain method :: "+ e.getMessage(), e);
			return false;
		}
	}
	/**
	 * This method is used to get the scheduler id using scheduler name.
	 * @param schedulerName, name of the schedule is passed as an input.
	 * @return,the scheduler id of the requested name.
	 */
	public static Long getSchedulerID(String schedulerName)
	{
		try{
			Criteria c = new Criteria(Column.getColumn("Schedule", SchedulerHandler.SCHEDULE_NAME), schedulerName, QueryConstants.EQUAL);
			DataObject dataObject = com.calvodex.adssp.server.db.util.DBUtil.getPersistence().get("Schedule",c);
			// null when no schedule has this name; with duplicate names, the row getRow returns is
			// used.
			if(dataObject.isEmpty()){
				return null;
			}
			Row r = dataObject.getRow("Schedule");
			return (Long)r.get("SCHEDULE_ID");
		}
		catch(Exception e){
			SchedulerHandler.logger.log(Level.SEVERE, "Exception in getDBBackupScheduleID method.", e);
		}
		return null;
	}
	
	/**
	 * This method is used to get the schedule id of the specified task.
	 * @param taskContext, the details of the schedule is passed as an input.
	 * @return,the details of schedule id is returned.
	 */
	public static Long getScheduleId(TaskContext taskContext)
	{
		// Prefers the id in the TaskContext. If it is missing, the default task inputs are
		// searched for a variable named SCHEDULE_ID, in any case, and the last one with a value
		// wins. If none is found, the error is logged and null is returned.
		Long scheduleId = taskContext.getScheduleID();
		try
		{
			if(scheduleId == null)
			{
				@SuppressWarnings("rawtypes")
				Iterator it = taskContext.getDefaultTaskInputs();
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					logger.log(Level.INFO, "Row : "+r);
					if(r!=null && r.get("VARIABLE_NAME").toString().equalsIgnoreCase("SCHEDULE_ID"))
					{
						if(r.get("VARIABLE_VALUE") != null)
						{
							scheduleId= Long.parseLong( r.get("VARIABLE_VALUE").toString());
						}
					}
				}
				if(scheduleId == null)
				{
					throw new Exception("Schedule Id is null");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getScheduleId method :: "+ e.getMessage(), e);
		}
		return scheduleId;
	}
	
	/**
	 * This method is used to add the scheduler id to the running schedulers map.
	 * @param scheduleId, the schedule id is passed as an input.
	 * @param className, name of the class is passed as an input.
	 */
	public void addRunningScheduleId(String scheduleId , String className )
	{
		try
		{
			// An id already recorded keeps its existing class name; this never overwrites an
			// entry.
			if(!asyncSchedulers.has(scheduleId))
			{
				asyncSchedulers.put(scheduleId , className );
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addRunningScheduleId method :: "+ e.getMessage(), e);
		}
	}
}
