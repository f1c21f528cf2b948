/*
 * Creates, reads, updates and deletes the two daily logon agent schedules kept per domain: one
 * runs the installation task and one runs the customization task. SSPASConfiguration ties each
 * schedule to an agent and a domain, and SSPASDomainOUs holds the OUs selected for that agent.
 * populateLogonAgentSchedulers creates the schedules and the default mail notification. The two
 * read methods check domain privilege (getLogonAgentSchedulers does not) and return the data for
 * display. updateLogonAgentConfiguration rewrites the schedule and its OU rows, and for the
 * customization task it rebuilds SSPASPendingComputers through addToPendingTable. Most methods
 * catch exceptions and log or print them, then return an empty, false or void result.
 */
package com.calvodex.adssp.server.configuration.logonagent;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the only shared state is the logger and the table, title and
 * task-name constants, so callers need no instance.
 */
public class LogonAgentSchedulerHandler {
	
	public static Logger logger = Logger.getLogger(LogonAgentInstallationHandler.class.getName());
	/**
	 * These titles are also the prefixes of stored SCHEDULE_NAME values: domain "corp" gives
	 * "adssp.configuration.admin_tools.gina_install_scheduler_title_corp". The read methods tell
	 * the two kinds apart with indexOf(title) == 0, so changing a title breaks recognition of
	 * schedules already stored.
	 */
	public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";
	public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
	/**
	 * One row per schedule, with DOMAIN_NAME, AGENT_ID, SCHEDULE_ID, TECHNICIAN_NAME and
	 * INHERIT_CHILD_OUS as this class reads and writes them.
	 */
	public static final String LOGON_AGENT_CONFIG_TABLE = "SSPASConfiguration";
	/**
	 * Selected OUs for an agent in a domain, one row per OU_DN with its OBJECT_GUID.
	 */
	public static final String LOGON_AGENT_OU_GROUP_CONFIG_TABLE = "SSPASDomainOUs";
    /**
     * Joined to domain computer tables on OBJECT_GUID, and its INSTALL_STATUS decides which
     * computers become pending.
     */
    private static final String AGENT_TABLE = new String("AgentComputerDetails");
    /**
     * Task names are matched exactly, by getTaskIDByName and by equals in
     * updateLogonAgentConfiguration, so the string must stay identical to the registered task
     * name.
     */
    public static final String CUSTOM_GINA_TASK_NAME = "adssp.xml.taskflow.gina_cusotmization";
    public static final String GINA_INSTALL_SCHEDULE_TASK_NAME = "adssp.xml.taskflow.gina_installation";
    
	
	/**
	 * The parallel arrays are read by the same index: index 0 is the install schedule at
	 * time-of-day 4 and index 1 is the customization schedule at 8, both daily at minute 0 with
	 * ADMIN_STATUS 4. Only the install schedule gets notification rows. An exception stops the
	 * loop and is only printed, so a failure on the first schedule leaves the second one
	 * uncreated.
	 */
	public static void populateLogonAgentSchedulers(String domainName) 
	{
		String[] schedulerNames = {GINA_INSTALL_SCHEDULE, GINA_CUSTOM_SCHEDULE};
		String[] schedulerDesc = {"adssp.configuration.admin_tools.gina_install_scheduler_desc_with_vpn", "adssp.configuration.admin_tools.gina_custom_scheduler_desc_with_vpn"};
		String[] taskNames = {GINA_INSTALL_SCHEDULE_TASK_NAME, CUSTOM_GINA_TASK_NAME};
		// All four arrays must keep the same length and order, because one index selects a name, a
		// description, a task and a time together.
		Long[] timeOfDay = {(long)4,(long)8};
		
		try
		{
		  // Runs once, before any schedule is created in the loop.
		  SchedulerHandler.populateASCustomValues();
		  logger.log(Level.INFO, "Populating LogonAgent Schedulers for the domain "+domainName+" ...");
		  for(int i=0;i<schedulerNames.length;i++)
		  {
			  JSONObject scheduleProps = new JSONObject();
			  // The domain suffix gives each domain its own schedule name, and the lookup below
			  // rebuilds exactly this string to find the id.
			  scheduleProps.put("SCHEDULE_NAME", schedulerNames[i] +"_"+domainName);
			  scheduleProps.put("DESCRIPTION", schedulerDesc[i]);
			  scheduleProps.put("SCHEDULE_TYPE", "Daily");
			  scheduleProps.put("TIME_OF_DAY", timeOfDay[i]);
			  scheduleProps.put("MINS_OF_HOUR", (long)0);
			  scheduleProps.put("ADMIN_STATUS", new Integer(4));
			  Long taskId = SchedulerHandler.getTaskIDByName(taskNames[i]);
			  Object scheduleId = SchedulerHandler.createDomainSchedule(domainName, taskId, scheduleProps, LOGON_AGENT_CONFIG_TABLE);
			  if(schedulerNames[i].equalsIgnoreCase(GINA_INSTALL_SCHEDULE)){
				  // The id is read back from the Schedule table by name and cast to Long, because
				  // populateMailNotificationDetails passes it to getInstanceId as a Long.
				  Long logonAgentScheduleId = (Long)DBUtil.getColumnValue("Schedule","SCHEDULE_ID",new Criteria(new Column("Schedule","SCHEDULE_NAME"), schedulerNames[i] +"_"+domainName,QueryConstants.EQUAL));
				  populateMailNotificationDetails(logonAgentScheduleId);
			  }
			  
			  logger.log(Level.INFO, "LogonAgent Scheduler configured for the AgentTask "+taskNames[i]+" with scheduleId "+scheduleId.toString()+" under the domain : "+domainName);
		  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the default notification (subject and content keys, Medium priority, an HTML file
	 * attachment stored under the audit-data folder, and the admin address if mail settings have
	 * one). It also builds a default task input with NOTIFY_ADMIN false. Both go into one
	 * DataObject written by a single add. scheduleId must be a Long because of the cast below.
	 * Failures are logged at SEVERE, and nothing is written if the add is not reached.
	 */
	public static void populateMailNotificationDetails(Object scheduleId){
		try{
			JSONObject  agentScheduleNotificationObj = new JSONObject();
			agentScheduleNotificationObj.put("MAIL_SUBJECT", "adssp.configuration.admin_tools.logonagent.scheduler.sch_mail_settings_sub");
			agentScheduleNotificationObj.put("MAIL_CONTENT", "adssp.configuration.admin_tools.logonagent.scheduler.sch_mail_settings_msg_html");
			agentScheduleNotificationObj.put("ADMIN_MAIL_PRIORITY", "Medium");
			agentScheduleNotificationObj.put("FILE_FORMAT", "HTML");
			agentScheduleNotificationObj.put("ATTACHMENT_TYPE", "FILE");
			agentScheduleNotificationObj.put("STORAGE_PATH", FileUtil.getFolderPath("audit-data"));
			JSONObject mailSettings = MailHandler.getMailSettings();
			// With no admin address configured, EMAIL_ID is left unset;
			// getLogonAgentSchedulerDetails later fills it from mail settings, or with an empty
			// string, when it reads.
			if(mailSettings.has("ADMIN_MAIL_ID")){
				agentScheduleNotificationObj.put("EMAIL_ID",(String)mailSettings.get("ADMIN_MAIL_ID") );
			}
			DataObject dObj = DBUtil.getPersistence().constructDataObject();
			SchedulerHandler.setSchedulerNotification(agentScheduleNotificationObj, dObj, scheduleId);
			
			logger.log(Level.INFO, "Adding the Default mail notification details, to the table SSPSchedulerNotification");
			JSONObject defaultTaskProps = new JSONObject();
			// Notification details are stored, but sending stays off until an update sets
			// NOTIFY_ADMIN true.
			defaultTaskProps.put("NOTIFY_ADMIN", false);
			defaultTaskProps.put("INSTANCE_ID",SchedulerHandler.getInstanceId((Long) scheduleId));
			SchedulerHandler.setDefaultTaskInput(defaultTaskProps, dObj);
			// A single add writes the notification and task input rows together.
			DBUtil.getPersistence().add(dObj);
		}catch(Exception exp){
			logger.log(Level.SEVERE, "Exception in populateMailNotificationDetails method :: " + exp.getMessage(), exp);
		}
	}
	
	/**
	 * For each configuration row of the domain, clears that agent's OUs in the domain and deletes
	 * its schedule. It then deletes all the domain's configuration rows at once. The IDs must be
	 * read in the loop before that final delete. An exception part way through is printed and
	 * leaves the configuration rows in place.
	 */
	public static void deleteLogonAgentSchedulers(String domainName)
	{
		String tableName = new String(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE);
		 try
		 {
			logger.log(Level.INFO, "Deleting LogonAgent Schedulers for the domain "+domainName+" ...");
			Criteria crit = new Criteria(new Column(LOGON_AGENT_CONFIG_TABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject dataObject = DBUtil.getPersistence().get(tableName,crit);
			 
         if(!dataObject.isEmpty()){
			  Iterator<Row> rowIt = dataObject.getRows(tableName);
				while(rowIt.hasNext())
					{
						Row row = rowIt.next();
						 Long agentId = (Long)row.get("AGENT_ID");
						 Long scheduleId = (Long)row.get("SCHEDULE_ID");
						 clearLogonAgentSchedulerConfig(agentId, domainName);
						 SchedulerHandler.deleteScheduler(scheduleId);
					}
				// The criteria names SSPASConfiguration, so this removes every configuration row
				// whose DOMAIN_NAME matches.
				DBUtil.getPersistence().delete(crit);
			}
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Matches both agent and domain, so the same agent's OUs in other domains survive;
	 * deleteConfiguredOUs, by contrast, filters on agent alone.
	 */
	public static void clearLogonAgentSchedulerConfig(Long agentId, String domainName)
	{
		try
		{
			Criteria crit = new Criteria(new Column(LOGON_AGENT_OU_GROUP_CONFIG_TABLE,"AGENT_ID"), agentId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column(LOGON_AGENT_OU_GROUP_CONFIG_TABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DBUtil.getPersistence().delete(crit);

			logger.log(Level.INFO, "All OUs configured for LogonAgentID "+agentId+" under the domain : "+domainName+"has been deleted");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one object per configuration row of the domain, with schedule fields filled by
	 * SchedulerHandler plus display fields. It does no privilege check itself. With no rows it
	 * returns an empty array; on an exception it returns the objects built before the failure.
	 */
	public static JSONArray getLogonAgentSchedulers(HttpServletRequest request, String domainName)
	{
		JSONArray logonAgentSchedArr = new JSONArray();
		try
		{
			Criteria logonASConfigCrit  =   new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject logonASConfigDataObj =   DBUtil.getPersistenceLite().get(LOGON_AGENT_CONFIG_TABLE,logonASConfigCrit);
			
			if(!logonASConfigDataObj.isEmpty()){
				Iterator it = logonASConfigDataObj.getRows(LOGON_AGENT_CONFIG_TABLE);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					Long scheduleId =  (Long) r.get("SCHEDULE_ID");
					JSONObject logonAgentSchedProps = new JSONObject();
					SchedulerHandler.fillSchedulerDetails(scheduleId, logonAgentSchedProps);
					logonAgentSchedProps.put("SCHEDULE_ID",scheduleId);
					logonAgentSchedProps.put("DOMAIN_NAME",domainName);
					logonAgentSchedProps.put("TECHNICIAN_NAME",r.get("TECHNICIAN_NAME"));
					// Formatting uses the request and the schedule fields just filled, so this
					// must follow fillSchedulerDetails.
					logonAgentSchedProps.put("SCHEDULE_FREQUENCY",SchedulerUtil.getScheduledTimeFormat(request,logonAgentSchedProps));
					// optInt yields 0 when ADMIN_STATUS is missing, so IS_ENABLED is true only for
					// an exact match with the framework's enable constant.
					logonAgentSchedProps.put("IS_ENABLED", (logonAgentSchedProps.optInt("ADMIN_STATUS")==com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE.intValue()));
					// Any name not starting with the install title is shown as the customization
					// schedule.
					logonAgentSchedProps.put("SCHEDULE_DISPLAY_NAME", (logonAgentSchedProps.optString("SCHEDULE_NAME").indexOf(LogonAgentSchedulerHandler.GINA_INSTALL_SCHEDULE) == 0 )? LogonAgentSchedulerHandler.GINA_INSTALL_SCHEDULE: LogonAgentSchedulerHandler.GINA_CUSTOM_SCHEDULE );
					logonAgentSchedArr.put(logonAgentSchedProps);
				}
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return logonAgentSchedArr;
	}
    
	
	/**
	 * Inner-joins configuration to Schedule on SCHEDULE_ID, filters by the id, and ANDs one
	 * equality for each criteriaDetails entry. For example
	 * {"TABLE_NAME":"Schedule","COLUMN_NAME":"SCHEDULE_NAME","VALUE":"x"} adds
	 * Schedule.SCHEDULE_NAME = x, and an empty array leaves the id filter alone. It returns true
	 * only when a row matches and its domain passes PrivilegeAuthorizer; no row, a denied domain
	 * or any exception gives false.
	 */
	public static boolean isAuthorizedForLogonAgentScheduler(Long scheduleId, JSONArray criteriaDetails)
	{
		try
		{
			SelectQueryImpl selectQuery	=	new SelectQueryImpl(Table.getTable(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE, "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE, "AGENT_ID"));
			Join join	=	new Join(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE, "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			for(int i=0;i<criteriaDetails.length();i++)
			{
				JSONObject criteriaDetail	=	criteriaDetails.getJSONObject(i);
				criteria		=	criteria.and(new Criteria(Column.getColumn(criteriaDetail.getString("TABLE_NAME"), criteriaDetail.getString("COLUMN_NAME")), criteriaDetail.get("VALUE"), QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			DataObject logonASConfigDataObj =   DBUtil.getPersistenceLite().get(selectQuery);	
			if(logonASConfigDataObj.isEmpty())
			{		
				return false;
			}
			// With the SCHEDULE_ID filter only the first matching row's domain is checked.
			Row logonASConfigRow	=	logonASConfigDataObj.getFirstRow(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE);
			String domainName	=	(String)logonASConfigRow.get("DOMAIN_NAME");
			if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName))
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in the isAuthorizedForLogonAgentScheduler ::" +e.getMessage(),e);
		}
		return false;
	}
	
	/**
	 * Throws the same permission-denied ADSSPException for an unknown id and for an unauthorized
	 * domain, so callers cannot tell the two apart. It fills schedule fields, domain details and
	 * the deduplicated selected OUs. For the install schedule it also adds normalized
	 * NOTIFY_ADMIN, notification details and the mail-configured flag. This read can write: it
	 * creates default notification rows when none exist.
	 */
	public static JSONObject getLogonAgentSchedulerDetails(Long scheduleId) throws Exception
	{
		JSONObject logonAgentSchedProps = new JSONObject();
		
		Criteria logonASConfigCrit  =   new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
		DataObject logonASConfigDataObj =   DBUtil.getPersistenceLite().get(LOGON_AGENT_CONFIG_TABLE,logonASConfigCrit);	
		if(!logonASConfigDataObj.isEmpty())
		{
			Row logonASConfigRow	=	logonASConfigDataObj.getFirstRow(LOGON_AGENT_CONFIG_TABLE);
			String domainName		=	(String)logonASConfigRow.get("DOMAIN_NAME");
			if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName))
			{
				logger.log(Level.SEVERE,"LogonAgentSchedulerHandler:: getLogonAgentSchedulerDetails : Uunauthorized domain");
				throw new ADSSPException("adssp.login.permission_denied_contact_admin");
			}
			Long agentId			=	(Long)logonASConfigRow.get("AGENT_ID");
			SchedulerHandler.fillSchedulerDetails(scheduleId, logonAgentSchedProps);
			// Computed once and reused for both the display name and the install-only branch
			// below.
			boolean isInstallScheduler = logonAgentSchedProps.optString("SCHEDULE_NAME").indexOf(GINA_INSTALL_SCHEDULE) == 0;
			logonAgentSchedProps.put("SCHEDULE_ID",scheduleId);
			logonAgentSchedProps.put("AGENT_ID",agentId);
			logonAgentSchedProps.put("DOMAIN_NAME",domainName);
			logonAgentSchedProps.put("SCHEDULE_DISPLAY_NAME", isInstallScheduler ? GINA_INSTALL_SCHEDULE: GINA_CUSTOM_SCHEDULE);
			logonAgentSchedProps.put("SELECTED_DOMAIN_DETAILS",DomainUtil.getDomainGenDetails("NAME", domainName, new String[]{"DISTINGUISHED_NAME","NAME","OBJECT_GUID"}));
			logonAgentSchedProps.put("IS_INSTALLATION_SCHEDULER",isInstallScheduler);
			logonAgentSchedProps.put("INHERIT_CHILD_OUS",logonASConfigRow.get("INHERIT_CHILD_OUS"));
			// Tracks DNs already added, so OU rows repeating a DN appear once, taking the first
			// row's GUID.
			ArrayList ouList = new ArrayList();
			JSONArray selectedOuProps = new JSONArray();
			Criteria crit = new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject dObj = DBUtil.getPersistenceLite().get(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, crit);
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
				String defaultNamingContext=null,domainDNSName=null;
				// Both values are fetched once per call, outside the loop, because every row
				// shares the same domain.
				defaultNamingContext = DomainHandler.getDefaultNamingContext(domainName);
				domainDNSName = DomainHandler.getDomainDNSName(domainName);
				
				while (itr.hasNext())
				{
					JSONObject ouObj = new JSONObject();
					Row row = (Row) itr.next();
					String dn = (String)row.get("OU_DN");
					if(!ouList.contains(dn))
					{
						ouObj.put("DISTINGUISHED_NAME",dn);
						ouObj.put("OBJECT_GUID", row.get("OBJECT_GUID"));
						ouObj.put("NAME",StringUtil.getOUName(dn));
						ouObj.put("OU_PATH", OUUtil.getOUPath(domainName, domainDNSName, defaultNamingContext, dn));
						selectedOuProps.put(ouObj);
						ouList.add(dn);
					}
				}		
			}
			// When the agent has no OU rows, the domain itself is listed as the only selection.
			if(selectedOuProps.isEmpty()) {
				selectedOuProps.put(logonAgentSchedProps.get("SELECTED_DOMAIN_DETAILS"));
			}
			logonAgentSchedProps.put("SELECTED_OUS", selectedOuProps); 
			// getJSONObject below throws if no inputParams were filled here, and that exception
			// leaves this method.
			SchedulerHandler.fillDefaultTaskInput(scheduleId, logonAgentSchedProps);
			if(isInstallScheduler) {
				JSONObject inputParams = logonAgentSchedProps.getJSONObject("inputParams");
				// Takes inputParams' NOTIFY_ADMIN if present, else the top-level value, else
				// "false". Boolean.valueOf gives true only for "true" in any case, so "yes" or
				// null become false.
				boolean notifyAdmin = Boolean.valueOf(inputParams.has("NOTIFY_ADMIN")?inputParams.optString("NOTIFY_ADMIN", null):logonAgentSchedProps.optString("NOTIFY_ADMIN", "false"));
				inputParams.put("NOTIFY_ADMIN", notifyAdmin);
				JSONObject notificationDetails = new JSONObject();
				Criteria c = new Criteria(new Column("SSPSchedulerNotification", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
				// Schedules created without notification rows get the defaults written on first
				// read.
				if(!DBUtil.isRowExist("SSPSchedulerNotification", c)){
					populateMailNotificationDetails(scheduleId);
				}
				SchedulerHandler.fillSchedulerNotification(scheduleId, notificationDetails);
				// A missing, null or empty EMAIL_ID is replaced by the configured admin address,
				// or by an empty string when there is none.
				if(!notificationDetails.has("EMAIL_ID") || notificationDetails.get("EMAIL_ID") == null || notificationDetails.get("EMAIL_ID").equals("")){
					String adminMailId = "";
					JSONObject mailSettings = MailHandler.getMailSettings();
					if(mailSettings.has("ADMIN_MAIL_ID")){
						adminMailId = mailSettings.optString("ADMIN_MAIL_ID");
					}
					notificationDetails.put("EMAIL_ID", adminMailId);
				}
				if(notificationDetails.has("STORAGE_PATH")){
					// The path is masked for display; updateLogonAgentConfiguration unmasks it on
					// save, so the two calls must stay inverses.
					notificationDetails.put("STORAGE_PATH", FileUtil.maskInstallationDirectory(notificationDetails.getString("STORAGE_PATH")));
				}
				// Removed so the schedule id is not repeated inside the notification object sent
				// back.
				notificationDetails.remove("SCHEDULE_ID");
				logonAgentSchedProps.put("NOTIFICATION_DETAILS", notificationDetails);
				logonAgentSchedProps.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			}
		}
		else
		{			
			logger.log(Level.SEVERE,"LogonAgentSchedulerHandler:: getLogonAgentSchedulerDetails : schedule id is invalid");
			throw new ADSSPException("adssp.login.permission_denied_contact_admin");				
		}	
		return logonAgentSchedProps;	
	}
	
	/**
	 * Order: update the schedule; delete all the agent's OU rows; build the new OU rows; rebuild
	 * pending computers for the customization task; replace notification rows for other tasks when
	 * NOTIFY_ADMIN is true; add OU and notification rows in one write; then store the technician
	 * and the inherit flag. Missing numbers become 0 through optLong. Exceptions are logged at
	 * INFO, and steps finished before a failure are not undone here.
	 */
	public static void updateLogonAgentConfiguration(JSONObject requestObj){
		try{
			Long agentId =  requestObj.optLong("AGENT_ID");
			String domainName =  requestObj.optString("DOMAIN_NAME");
			Long scheduleId = requestObj.optLong("SCHEDULE_ID");
			// SELECTED_OU_DETAILS must be a JSON array string; a missing or malformed value throws
			// here, before anything is changed.
			JSONArray selectedOUs = new JSONArray(requestObj.optString("SELECTED_OU_DETAILS"));
			boolean inheritChildOus = requestObj.optBoolean("INHERIT_CHILD_OUS", true);
			Long taskId = SchedulerHandler.getTaskId(scheduleId);
			String taskName = SchedulerHandler.getTaskName(taskId);
			String notifyAdmin = requestObj.optString("NOTIFY_ADMIN", "false");
			JSONObject inputParams = new JSONObject();
			// Only non-customization tasks get NOTIFY_ADMIN as task input, and it is stored as the
			// request's string.
			if(!taskName.equals(LogonAgentSchedulerHandler.CUSTOM_GINA_TASK_NAME)){
				inputParams.put("NOTIFY_ADMIN", notifyAdmin);
			}
			
			JSONObject schedulerProps = new JSONObject();
			// Every schedule field is passed through optString, so a missing field arrives as an
			// empty string.
			schedulerProps.put("SCHEDULE_NAME", requestObj.optString("SCHEDULE_NAME"));
			schedulerProps.put("SCHEDULE_TYPE", requestObj.optString("SCHEDULE_TYPE"));
			schedulerProps.put("TIME_OF_DAY", requestObj.optString("TIME_OF_DAY"));
			schedulerProps.put("MINS_OF_HOUR", requestObj.optString("MINS_OF_HOUR"));
			schedulerProps.put("DAY_OF_WEEK", requestObj.optString("DAY_OF_WEEK"));
			schedulerProps.put("DATE_OF_MONTH", requestObj.optString("DATE_OF_MONTH"));
			schedulerProps.put("inputParams",inputParams);
			SchedulerHandler.updateScheduler(schedulerProps);
			// Deletes by agent id only, so OU rows of this agent in every domain are removed
			// before the new set is added.
			deleteConfiguredOUs(agentId);
			Hashtable selDomainAndOUs = new Hashtable();
			
			DataObject	asOUConfobj = DBUtil.getPersistence().constructDataObject(); 
			JSONObject ouObj=null;Row r = null;
			String ouName = null;
			ArrayList ouList = new ArrayList();
			for(int i=0;i<selectedOUs.length();i++)
			{
				ouObj=	selectedOUs.getJSONObject(i);
				ouName	= ouObj.optString("DISTINGUISHED_NAME",null);
				r = new Row(LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
				r.set("AGENT_ID",agentId);
				r.set("OBJECT_GUID",ouObj.optString("OBJECT_GUID",null));
				r.set("DOMAIN_NAME",domainName);
				// The list drops duplicate DNs for the pending calculation, while a row is still
				// added for every entry.
				if(!ouList.contains(ouName))
				{
					ouList.add(ouName);
				}
				r.set("OU_DN", ouName);
				asOUConfobj.addRow(r);
			}
		    JSONObject ouData = new JSONObject();
			ouData.put("OU_LIST", ouList);
			ouData.put("INHERIT_CHILD_OUS", inheritChildOus);
			selDomainAndOUs.put(domainName, ouData);
			// The pending rebuild uses the in-memory OU list, because the new OU rows are not
			// written until the add below.
			if(taskName.equals(LogonAgentSchedulerHandler.CUSTOM_GINA_TASK_NAME))
			{
				addToPendingTable(agentId,selDomainAndOUs);
			}
			// When NOTIFY_ADMIN is not true the existing notification rows are left as they were;
			// when it is true they are deleted and rebuilt from the request.
			if(!taskName.equals(LogonAgentSchedulerHandler.CUSTOM_GINA_TASK_NAME) && Boolean.valueOf(notifyAdmin)){
				Criteria c = new Criteria(new Column("SSPSchedulerNotification", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
				DBUtil.delete(c);
				JSONObject notificationObj = new JSONObject(requestObj.optString("NOTIFICATION_DETAILS"));
				// Reverses the masking applied in getLogonAgentSchedulerDetails, so the stored
				// path is the real one.
				notificationObj.put("STORAGE_PATH", FileUtil.unmaskInstallationDir(notificationObj.optString("STORAGE_PATH")));
				SchedulerHandler.setSchedulerNotification(notificationObj, asOUConfobj, scheduleId);
			}
			DBUtil.getPersistence().add(asOUConfobj);
			// Needs a logged-in user credential; the technician is recorded as that user's
			// sAMAccountName.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			String technicianName = UserUtil.getSamAccountNameByLoginId(loginId);
			JSONObject updateParams = new JSONObject();
			updateParams.put("TECHNICIAN_NAME", technicianName);
			updateParams.put("INHERIT_CHILD_OUS", inheritChildOus);
			updateTechnician(scheduleId,updateParams);
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception occurred in updateLogonAgentConfiguration...",e);
		}
	}
	
	/**
	 * Goes through every Task_Input row of the customization task and rebuilds pending computers
	 * only for schedules whose admin status is 3. Other statuses are skipped, and an exception
	 * stops the scan.
	 */
	public static  void populatecustomGinaTaskForAllDomain()
	{
		try
		{
			Long taskId   =   SchedulerHandler.getTaskIDByName(CUSTOM_GINA_TASK_NAME);
			Criteria criteria=new Criteria(Column.getColumn("Task_Input","TASK_ID"),taskId,QueryConstants.EQUAL);
			DataObject dObj=DBUtil.getPersistence().get("Task_Input",criteria);
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows("Task_Input"); 
				Row row = null;
				Long scheduleId ;
				while(itr.hasNext())
				{
					row = (Row) itr.next();
					scheduleId = (Long) row.get("SCHEDULE_ID");
					int adminStatus = SchedulerHandler.getAdminStatus(scheduleId);
					if(adminStatus == 3)
					{
						populatecustomGinaTask(scheduleId, CUSTOM_GINA_TASK_NAME);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the configuration row for the schedule and gathers the agent's OU DNs without
	 * duplicates. The OU query filters by agent only, not domain. It rebuilds pending computers
	 * only when taskName is the customization task. Nothing happens when the schedule has no
	 * configuration row.
	 */
	public static void populatecustomGinaTask(Long scheduleId, String taskName)
	{
		try
		{
			Criteria logonASConfigCrit  =   new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject logonASConfigDataObj =   DBUtil.getPersistenceLite().get(LOGON_AGENT_CONFIG_TABLE,logonASConfigCrit);	
			Hashtable selDomainAndOUs = new Hashtable();
			if(!logonASConfigDataObj.isEmpty())
			{
				Row r =  logonASConfigDataObj.getFirstRow(LOGON_AGENT_CONFIG_TABLE);
				Long agentId = (Long) r.get("AGENT_ID");
				String domainName = (String) r.get("DOMAIN_NAME");
				boolean inheritChildOus = (Boolean) r.get("INHERIT_CHILD_OUS");
				Criteria crit = new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId, QueryConstants.EQUAL);
				DataObject dObj = DBUtil.getPersistenceLite().get(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, crit);
				ArrayList ouList = new ArrayList();
				// With no OU rows, a row for the whole domain is stored, but ouList stays empty,
				// so what the pending query selects is left to OUUtil.getOUCriteria.
				if(dObj.isEmpty())
				{
					Hashtable domDet = DomainUtil.getDomainGenDetails("NAME", domainName, new String[]{"DISTINGUISHED_NAME","NAME","OBJECT_GUID"});
					Row row = new Row(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
					row.set("AGENT_ID", agentId);
					row.set("DOMAIN_NAME", domainName);
					row.set("OBJECT_GUID", (String)domDet.get("OBJECT_GUID"));
					row.set("OU_DN",  (String)domDet.get("DISTINGUISHED_NAME"));
					dObj.addRow(row);
					DBUtil.getPersistenceLite().add(dObj);
				}
				else
				{
					Iterator itr = dObj.getRows(LOGON_AGENT_OU_GROUP_CONFIG_TABLE);
					while (itr.hasNext())
					{
						Row row = (Row) itr.next();
						String dn = (String)row.get("OU_DN");
						if(!ouList.contains(dn))
						{
							ouList.add(dn);
						}
				  }
				}
				JSONObject ouData = new JSONObject();
				ouData.put("OU_LIST", ouList);
				ouData.put("INHERIT_CHILD_OUS", inheritChildOus);
				selDomainAndOUs.put(domainName, ouData);
				if(taskName.equals(LogonAgentSchedulerHandler.CUSTOM_GINA_TASK_NAME))
				{
					addToPendingTable(agentId,selDomainAndOUs);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the agent's OU rows in all domains.
	 */
	public static void deleteConfiguredOUs(Long agentId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn(LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID"), agentId ,QueryConstants.EQUAL);
			DBUtil.getPersistence().delete(crit);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * First deletes every pending row of the agent. Then, for each domain key, it selects
	 * computers from that domain's computer table that fall within the OU criteria and whose agent
	 * install status is a success, and inserts one pending row for each. Each domain is written
	 * separately, so an exception after the delete leaves later domains without rows.
	 */
	public static void addToPendingTable(Long agentId,Hashtable domainOUSelected)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("SSPASPendingComputers", "AGENT_ID"), agentId, QueryConstants.EQUAL);
			DBUtil.getPersistence().delete(c);
			
			Enumeration domainSelectedName = domainOUSelected.keys();

			String tableName = null;
			while(domainSelectedName.hasMoreElements())
			{
				DataObject pendTblDObj=DBUtil.getPersistence().constructDataObject();
				String domainName = (String) domainSelectedName.nextElement();
				tableName = DomainUtil.getDomainComputerTableName(domainName);
				SelectQuery selQuery = new SelectQueryImpl(Table.getTable(tableName));
				selQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
				selQuery.addSelectColumn(Column.getColumn(tableName, "DN_STRING"));
				JSONObject ouData = (JSONObject) domainOUSelected.get(domainName);
				JSONArray ouList = ouData.optJSONArray("OU_LIST");
				boolean inheritChildOus = ouData.optBoolean("INHERIT_CHILD_OUS", true);
				// When child OUs are inherited, the OU list is replaced by OUUtil.getParentOUs'
				// result before the criteria are built.
				if(inheritChildOus){
					ArrayList ous = OUUtil.getParentOUs(JSONUtil.getArrayListFromJson(ouList));
					ouList = new JSONArray(ous);
				}
				// Although the join is LEFT, these equalities drop computers with no agent row,
				// because a null INSTALL_STATUS matches neither value.
				Criteria successCrit = new Criteria(Column.getColumn(AGENT_TABLE, "INSTALL_STATUS"), "adssp_admin_gina_install_success", QueryConstants.EQUAL);
	            successCrit = successCrit.or(new Criteria(Column.getColumn(AGENT_TABLE, "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", QueryConstants.EQUAL));
		        Criteria ouCriteria  = OUUtil.getOUCriteria(tableName,new JSONArray(ouList),inheritChildOus);
				Join join = null;
				join = new Join(tableName, AGENT_TABLE, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
				selQuery.addJoin(join);
				// A null OU criteria leaves the install-status filter alone.
				Criteria finalCrit = ouCriteria!=null?ouCriteria.and(successCrit):successCrit;
				selQuery.setCriteria(finalCrit);
				DataObject dataObject = DBUtil.getPersistence().get(selQuery);
				Iterator iterator=dataObject.getRows(tableName);
				while(iterator.hasNext()){
					Row pendingRow = new Row("SSPASPendingComputers");
					Row r = (Row)iterator.next();
					pendingRow.set("AGENT_ID",agentId);
					pendingRow.set("COMPUTER_DN",(String)r.get("DN_STRING"));
					pendingRow.set("OBJECT_GUID",(String)r.get("OBJECT_GUID"));
					pendTblDObj.addRow(pendingRow);
				}
				DBUtil.getPersistenceLite().add(pendTblDObj);
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	 /**
	  * Sets every key of the JSON as a column on the schedule's first configuration row, so each
	  * key must be a real column name, such as TECHNICIAN_NAME or INHERIT_CHILD_OUS. Any
	  * exception, including one from a missing row, is logged at WARNING and nothing is written.
	  */
	 public static void updateTechnician(Long scheduleId,JSONObject updateColumnVsValue){
		try{	
			Criteria criteria = new Criteria(Column.getColumn(LOGON_AGENT_CONFIG_TABLE,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			DataObject dObj = DBUtil.getPersistence().get(LOGON_AGENT_CONFIG_TABLE,criteria);
			Row row = dObj.getFirstRow(LOGON_AGENT_CONFIG_TABLE);
			updateColumnVsValue.keySet().forEach(columnName->{
				row.set(columnName,updateColumnVsValue.get(columnName));
			});
			dObj.updateRow(row);
			if(!dObj.isEmpty())
			{
				DBUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception in updateTechnician :"+e);
		}
	 }			
	/**
	 * True when any Task_Input row has ADMIN_STATUS 3, belongs to the installation task and has a
	 * configuration row (both joins are inner), in any domain. Errors give false.
	 */
	public static boolean isAgentInstallSchedulerEnabled()
	{
		try
		{
			SelectQueryImpl selectQuery		=	new SelectQueryImpl(Table.getTable("Task_Input"));
			Join taskJoin				   	=	new Join("Task_Input", "TaskEngine_Task" , new String[]{"TASK_ID"},new String[]{"TASK_ID"},Join.INNER_JOIN);
			Join agentJoin					=	new Join("Task_Input", LOGON_AGENT_CONFIG_TABLE, new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
			
			Criteria criteria				=	new Criteria(new Column("Task_Input","ADMIN_STATUS"),Integer.valueOf(3),QueryConstants.EQUAL);
			criteria						=	criteria.and(new Criteria(new Column("TaskEngine_Task","TASK_NAME"),GINA_INSTALL_SCHEDULE_TASK_NAME,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			selectQuery.addJoin(taskJoin);
			selectQuery.addJoin(agentJoin);
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
			
			return !DBUtil.getPersistence().get(selectQuery).isEmpty();
			
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE, "Exception in isAgentInstallSchedulerEnabled :"+exp.getMessage(),exp);
		}
		return false;
	}
	
	/**
	 * True when the schedule's Task_Input row belongs to the installation task, with no status or
	 * configuration check; errors give false.
	 */
	public static boolean isAgentInstallScheduler(Long schedulerId)
	{
		try
		{
			SelectQueryImpl selectQuery		=	new SelectQueryImpl(Table.getTable("Task_Input"));
			Join taskJoin				   	=	new Join("Task_Input", "TaskEngine_Task" , new String[]{"TASK_ID"},new String[]{"TASK_ID"},Join.INNER_JOIN);
			Criteria criteria				=	new Criteria(new Column("Task_Input","SCHEDULE_ID"),schedulerId,QueryConstants.EQUAL);
			criteria						=	criteria.and(new Criteria(new Column("TaskEngine_Task","TASK_NAME"),LogonAgentSchedulerHandler.GINA_INSTALL_SCHEDULE_TASK_NAME,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			selectQuery.addJoin(taskJoin);
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
			
			return !DBUtil.getPersistence().get(selectQuery).isEmpty();
			
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE, "Exception in isAgentInstallScheduler :"+exp.getMessage(),exp);
		}
		return false;
	}
}
