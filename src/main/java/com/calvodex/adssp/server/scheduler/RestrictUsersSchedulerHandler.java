/*
 * Maintains restrict-users schedules stored in the SSPRestrictUsersScheduler table, each linked to
 * the technician login that owns it in AaaLogin. Reads join both tables, label each schedule with
 * its owner's name and domain, let SchedulerHandler add the timing and input settings, and fill in
 * default input values. Saves turn request JSON into a property object, register it through
 * SchedulerHandler.updateReportScheduler, and then add an owner row under the schedule id that
 * call returns. Deletes check that the caller owns the schedule before removing it, or hand it to
 * the default admin when SchedulerHandler does not delete it.
 */
package com.calvodex.adssp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestrictUsersSchedulerHandler
{
	private static Logger logger = Logger.getLogger(RestrictUsersSchedulerHandler.class.getName());
	public static final String SSP_RU_SCHEDULER = "SSPRestrictUsersScheduler";
	/**
	 * Resolved to a task id through SchedulerHandler.getTaskID each time a schedule is saved.
	 */
	public static String taskClass = "com.calvodex.adssp.server.taskengine.RestrictUsersTask";
	public static final Long INACTIVE_REP = 301L;
	public static final Long DELETED_REP = 304L;
	public static final String RESTRICT_SCHEDULER_MODULE = "RestrictScheduler";

	
	/**
	 * Returns the first match from getSchedulersProps; when nothing matches, the exception from
	 * get(0) is caught and an empty object is returned.
	 */
	public static JSONObject getSchedulerProps(Long scheduleId,Long loginId,boolean fetchObjectMapping)
	{
		JSONObject scheduleProps = new JSONObject();
		try
		{
			scheduleProps = (JSONObject) getSchedulersProps(scheduleId,loginId,fetchObjectMapping).get(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return scheduleProps;
	}
	
	/**
	 * A null schedule id lists every schedule the login may see.
	 */
	public static JSONArray getSchedulersProps(Long loginID,boolean fetchObjectMapping)
	{
		return getSchedulersProps(null,loginID,fetchObjectMapping);		
	}
	
	public static JSONArray getSchedulersProps(Long scheduleId,Long loginID,boolean fetchObjectMapping)
	{
		JSONArray schedulersProps = new JSONArray();
		try
		{
			Criteria crit = null;
			String tableList[] = { SSP_RU_SCHEDULER, "AaaLogin"};
			ArrayList tableNames = new ArrayList();
			tableNames.addAll(Arrays.asList(tableList));
			Criteria mainCrit = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "LOGIN_ID"), loginID, 0);
			Criteria subCrit = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
			// A null login or the default admin gets no owner filter, while any other login sees
			// only its own rows; for example login 5 with a null schedule id reads only rows whose
			// LOGIN_ID is 5.
			if(loginID != null && !ADSSPRoleHandler.isDefaultAdmin(loginID))//Condition will be true for Delegated Technician 
			{
				crit = mainCrit; 
			}
			if (scheduleId != null) 
			{
				// A schedule id narrows the owner filter when there is one, or is the only filter;
				// with neither, crit stays null.
				crit = (crit != null) ? crit.and(subCrit) : subCrit;
			}
			

			DataObject obj = CommonUtil.getPersistence().get(tableNames,crit);
			if(!obj.isEmpty())
			{
				Iterator iterator = obj.getRows(SSP_RU_SCHEDULER);
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					// The owner's login row is taken from the same DataObject, so both tables were
					// fetched together.
					Row row = obj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), (Long)r.get("LOGIN_ID"), 0));
					Long schId = (Long) r.get("SCHEDULE_ID");
					JSONObject props = new JSONObject();
					props.put("SCHEDULE_ID", schId);
					props.put("CREATED_TIME", (Long) r.get("CREATED_TIME"));
					props.put("MODIFIED_TIME", (Long) r.get("MODIFIED_TIME"));
					if(ADSSPRoleHandler.isADSSPUser((Long) r.get("LOGIN_ID")))
					{
						String domainName = (String)row.get("DOMAINNAME");
						domainName = !StringUtil.isEmpty(domainName)?com.calvodex.adssp.server.util.CommonUtil.adSelfServiceUserDomainNameTranslation(domainName):null;
						props.put("TECHNICIAN_NAME",(String) row.get("NAME")+"(" +domainName+")");
					}
					else
					{
						props.put("TECHNICIAN_NAME",(String) row.get("NAME") + "(" + DomainHandler.getDomainData("DOMAIN_NAME", (String)row.get("DOMAINNAME"), "DOMAIN_DISPLAY_NAME") +")");
					}
					// SchedulerHandler merges the stored schedule settings into props; the result
					// must hold an inputParams object, because getJSONObject throws otherwise and
					// the outer catch ends the loop with the schedules collected so far.
					props = SchedulerHandler.getInstance().getSchedulerProps(schId, props, fetchObjectMapping);
					
					JSONObject inputParams = props.getJSONObject("inputParams");
					// Settings saved without these keys read back as 7 days each and no admin
					// notice, stored as the string that setSchedulerProps compares against.
					if(!inputParams.has("INACTIVE_NO_OF_DAYS"))
					{
						inputParams.put("INACTIVE_NO_OF_DAYS", 7);//no I18N
					}
					if(!inputParams.has("DELETE_NO_OF_DAYS"))
					{
						inputParams.put("DELETE_NO_OF_DAYS", 7);//no I18N
					}
					
					if(!inputParams.has("NOTIFY_ADMIN"))
					{
						inputParams.put("NOTIFY_ADMIN", "false");//no I18N
					}
					// The installation directory is masked only for a single-schedule read with a
					// login; setSchedulerProps unmasks it again before saving.
					if ( props.has("STORAGE_PATH") && scheduleId != null && loginID != null )
					{
						props.put( "STORAGE_PATH", FileUtil.maskInstallationDirectory( props.getString( "STORAGE_PATH" ) ) );
					}
					schedulersProps.put(props);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return schedulersProps;
	}
	
	public static void setSchedulerProps(HttpServletRequest request, JSONObject requestObj) throws Exception
	{
		try
		{
			// This login is used only for a new schedule; when the schedule already exists, the
			// stored owner and created time replace the request values.
			Long loginId = requestObj.getLong("LOGIN_ID");
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			JSONObject scheduleProps = new JSONObject();
			JSONArray reportIds = new JSONArray();
			String nAdmin = requestObj.optString("NOTIFY_ADMIN","false");
			// ACCOUNT_TYPE is a comma-separated list of numeric ids, so "12,34" becomes [12,34]; a
			// token that is not a number aborts the save.
			StringTokenizer token = new StringTokenizer(requestObj.optString("ACCOUNT_TYPE",null),",");
			while(token.hasMoreTokens())
			{
				reportIds.put(Long.parseLong((String) token.nextElement()));
			}
			// The schedule id comes from the request parameter, not the JSON body; an id of 0
			// marks a new schedule and gets the current time as CREATED_TIME.
			Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
			Criteria scheduleCrit = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
			DataObject scheduleObj = CommonUtil.getPersistence().get(SSP_RU_SCHEDULER, scheduleCrit);
			Long createdTime = 0L;

			if(!scheduleObj.isEmpty())
			{
				Row r = scheduleObj.getRow(SSP_RU_SCHEDULER);
				loginId = (Long )r.get("LOGIN_ID");
				createdTime = (Long)r.get("CREATED_TIME");
			}

			Long timeOfDay = requestObj.getLong("TIME_OF_DAY");
			Long minOfHour = requestObj.getLong("MINS_OF_HOUR");
			Long taskId = SchedulerHandler.getInstance().getTaskID(taskClass);
			String schType = requestObj.optString("SCHEDULE_TYPE", null);

			scheduleProps.put("LOGIN_ID",loginId);
			scheduleProps.put("TASK_ID",taskId);
			scheduleProps.put("SCHEDULE_ID",scheduleId);
			scheduleProps.put("CREATED_TIME",(scheduleId.equals(0L))?System.currentTimeMillis():createdTime.longValue());
			scheduleProps.put("SCHEDULE_NAME",requestObj.optString("SCHEDULE_NAME",null));
			scheduleProps.put("DESCRIPTION",requestObj.optString("DESCRIPTION"));
			scheduleProps.put("SCHEDULE_TYPE",schType);
			scheduleProps.put("DATE_OF_MONTH",requestObj.optInt("DATE_OF_MONTH"));
			scheduleProps.put("DAY_OF_WEEK",requestObj.optInt("DAY_OF_WEEK"));
			scheduleProps.put("DOMAINS",new JSONArray(requestObj.optString("DOMAINS",null)));
			scheduleProps.put("TIME_OF_DAY",timeOfDay);
			scheduleProps.put("MINS_OF_HOUR",minOfHour);
			scheduleProps.put("ADMIN_STATUS",requestObj.optInt("ADMIN_STATUS"));
			scheduleProps.put("NOTIFY_ADMIN",nAdmin);

			// Mail and attachment settings are stored only when NOTIFY_ADMIN is exactly the string
			// "true".
			if(nAdmin.equals("true"))
			{
				scheduleProps.put("EMAIL_ID",requestObj.optString("EMAIL_ID"));
				scheduleProps.put("STORAGE_PATH",FileUtil.unmaskInstallationDir(requestObj.optString("STORAGE_PATH")));
				scheduleProps.put("FILE_FORMAT",requestObj.optString("FILE_FORMAT"));
				scheduleProps.put("ATTACHMENT_TYPE",requestObj.optString("ATTACHMENT_TYPE"));
				scheduleProps.put("ADMIN_MAIL_PRIORITY", requestObj.optString("ADMIN_MAIL_PRIORITY"));
				scheduleProps.put("MAIL_SUBJECT", requestObj.optString("ADMIN_MAIL_SUBJECT"));
				scheduleProps.put("MAIL_CONTENT", requestObj.optString("ADMIN_MAIL_CONTENT"));
			}
			scheduleProps.put("MAPPING_REPORTS",reportIds);

			// Hashtable rejects null values; nAdmin defaults to "false" and both times come from
			// getLong, so these puts never get null, while the day counts are added only when the
			// request has them.
			Hashtable defTaskProps = new Hashtable();
			defTaskProps.put("NOTIFY_ADMIN",nAdmin);
			defTaskProps.put("TIME_OF_DAY",timeOfDay);
			defTaskProps.put("MINS_OF_HOUR",minOfHour);
			if(requestObj.has("INACTIVE_NO_OF_DAYS"))
			{
				defTaskProps.put("INACTIVE_NO_OF_DAYS",requestObj.getInt("INACTIVE_NO_OF_DAYS"));
			}
			if(requestObj.has("DELETE_NO_OF_DAYS"))
			{
				defTaskProps.put("DELETE_NO_OF_DAYS",requestObj.getInt("DELETE_NO_OF_DAYS"));
			}
			scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);

			scheduleProps.put("SCHEDULER_MODULE", RESTRICT_SCHEDULER_MODULE);


			// The id returned here, not the request's id, is written into the owner row, so a new
			// schedule gets the id the scheduler assigned.
			Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, scheduleProps, false);

			addReportsSchedulerTable(scheduleProps, obj, schId);

			// obj began empty from constructDataObject and now holds only the row built by
			// addReportsSchedulerTable.
			CommonUtil.getPersistence().add(obj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * Returns true once the schedule is removed or handed over, and false when the caller lacks
	 * ownership or any step throws, since the exception is logged rather than rethrown.
	 */
	public static boolean deleteScheduler(Long scheduleId, Long loginId)
	{
		boolean isDeleted = false;
		try
		{
			String domainName = DomainHandler.getDomainName(loginId);
			Criteria crit = new Criteria(Column.getColumn(SSP_RU_SCHEDULER, "LOGIN_ID"), loginId, 0);
			crit = crit.and(Column.getColumn(SSP_RU_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = DBUtil.getDataObject(SSP_RU_SCHEDULER, crit);
			// ADSSP users pass even without an owned row, while other logins must own the
			// schedule.
			if(!obj.isEmpty() || ADSSPRoleHandler.isADSSPUser(loginId))
			{
				if (!SchedulerHandler.deleteScheduler(scheduleId, domainName,DomainHandler.getAllowedDomainList(loginId)))
				{
					// When SchedulerHandler does not delete the schedule, ownership moves to the
					// default admin and the call still reports success.
					SchedulerHandler.changeScheduleOwner(SSP_RU_SCHEDULER, crit, "LOGIN_ID",TechnicianUtil.getDefaultAdminLoginId());
					
				}
				isDeleted = true;
			}
			else
			{
				throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");//No I18N
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in deleteScheduler ::"+e.getMessage(), e);//No I18N
		}
		return isDeleted;
	}
	
	/**
	 * Builds the owner row with MODIFIED_TIME set to now; errors are only printed, so
	 * setSchedulerProps goes on to persist obj anyway.
	 */
	public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId)
	{

		try
		{
			Row r = new Row(SSP_RU_SCHEDULER);
			r.set("SCHEDULE_ID", scheduleId);
			r.set("CREATED_TIME", props.get("CREATED_TIME"));
			r.set("MODIFIED_TIME", (Long)System.currentTimeMillis());
			r.set("LOGIN_ID", (Long)props.get("LOGIN_ID"));
			obj.addRow(r);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
