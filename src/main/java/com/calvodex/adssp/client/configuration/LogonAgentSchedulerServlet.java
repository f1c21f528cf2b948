/*
 * Handles the logon agent scheduler pages: listing schedulers for a domain, toggling one on or
 * off, and reading or saving its details, each replying with JSON. Each action on a single
 * schedule reads SCHEDULE_ID, using -1 when absent. It refuses the work unless the remote action
 * license holds and LogonAgentSchedulerHandler.isAuthorizedForLogonAgentScheduler accepts the id.
 * Agent install schedulers need HTTPS, and a refusal returns SHOW_ENABLE_HTTPS_MESSAGE with an
 * error key under eSTATUS.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonAgentSchedulerServlet
{
	private static volatile LogonAgentSchedulerServlet instance = null;
	private static Logger logger = Logger.getLogger(LogonAgentSchedulerServlet.class.getName());
	/**
	 * Column header message keys sent to the client as HEADER_DETAILS along with the scheduler
	 * list.
	 */
	public static final String[] COLUMN_HEADER_NAMES = {"adssp.common.text.actions","adssp.common.text.scheduler_name","adssp.common.text.domain_name","adssp.reports.common.text.description",
		 "adssp.common.text.schedule_frequency","adssp.common.text.technician_name.label"};
	public static LogonAgentSchedulerServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (LogonAgentSchedulerServlet.class)
			{
				if (instance == null)
				{
					instance = new LogonAgentSchedulerServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Lists schedulers for SELECTED_DOMAIN, or for the session user's default domain when that
	 * parameter is missing or empty; an exception is only logged, so the client receives whatever
	 * keys were put before it.
	 */
	public void getAllSchedulers(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			// The login id comes from the session attribute and is used only to pick the default
			// domain.
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName;
			if((request.getParameter("SELECTED_DOMAIN") != null)&&(!(request.getParameter("SELECTED_DOMAIN").equals("")))) {
				domainName = request.getParameter("SELECTED_DOMAIN");
			}
			else {
				domainName = DomainHandler.getDefaultDomain(loginId);
			}
			
			JSONArray logonAgentSchedulerArr = LogonAgentSchedulerHandler.getLogonAgentSchedulers(request,domainName);
			responseObj.put("SCHEDULER_LIST", logonAgentSchedulerArr);
			responseObj.put("DOMAIN_LIST", DomainHandler.getDomainListObject());
			responseObj.put("SELECTED_DOMAIN", domainName);
			responseObj.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);
			// Tells the client whether scheduler actions are allowed, based on the remote action
			// license.
			responseObj.put("IS_SCHEDULER_ACTION_PERMITTED", LogonAgentInstallationHandler.isRemoteActionLicensed());
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		CommonUtil.setResponseJSON(request, response, responseObj);
	}
	
	/**
	 * Toggles a schedule's admin status, records the current technician on it and reports the new
	 * status; ADSSPException messages go to eSTATUS as they are, and any other failure maps to the
	 * generic update-failed key.
	 */
	public void toggleScheduleState(HttpServletRequest request,HttpServletResponse response) throws JSONException {
		JSONObject responseObject = new JSONObject();
		try {
			Long scheduleId = (request.getParameter("SCHEDULE_ID") != null
					? Long.parseLong(request.getParameter("SCHEDULE_ID"))
					: new Long(-1));
			boolean isAgentInstallScheduler = LogonAgentSchedulerHandler.isAgentInstallScheduler(scheduleId);
			responseObject.put("IS_AGENT_INSTALL_SCHEDULER", isAgentInstallScheduler);
			// The HTTPS block applies only to agent install schedulers whose current ADMIN_STATUS
			// is not the enabled value, so such a scheduler can still be turned off without HTTPS.
			if(!(AccessURLHandler.isHttpsEnabled()) && isAgentInstallScheduler && SchedulerHandler.getTaskInputProps(scheduleId, new String[]{"ADMIN_STATUS"}).optInt("ADMIN_STATUS")!=SchedulerHandler.ADMIN_STATUS_ENABLED) {
				responseObject.put("SHOW_ENABLE_HTTPS_MESSAGE", true);
				throw new ADSSPException("adssp.configuration.gina.gina_install_scheduler.enable_https");
			}
			// Authorization here passes an empty criteria array, while saveScheduleDetails passes
			// criteria built from the submitted name, domain and agent.
			if (!LogonAgentInstallationHandler.isRemoteActionLicensed()||!LogonAgentSchedulerHandler.isAuthorizedForLogonAgentScheduler(scheduleId, new JSONArray()))
			{
				throw new ADSSPException("adssp.common.error.access_denied");
			}
			// A null result from enableDisable is reported with the update-failed key; otherwise
			// the returned status is sent as IS_ENABLED.
			Integer currentAdminStatus = SchedulerHandler.enableDisable(scheduleId);
			if (currentAdminStatus != null) {
				// The technician saved on the schedule is the sAMAccountName of the user logged in
				// for this request.
				Long loginId =AuthUtil.getUserCredential().getLoginId();
				String technicianName = UserUtil.getSamAccountNameByLoginId(loginId);
				JSONObject updateParams = new JSONObject();
				updateParams.put("TECHNICIAN_NAME", technicianName);
				LogonAgentSchedulerHandler.updateTechnician(scheduleId, updateParams);
				Long taskId=SchedulerHandler.getTaskId(scheduleId);
				String taskName = SchedulerHandler.getTaskName(taskId);
				// The custom GINA task is repopulated under the schedule's task name only when the
				// returned status is 3.
				if(currentAdminStatus == 3) {
					LogonAgentSchedulerHandler.populatecustomGinaTask(scheduleId, taskName);
				}
				responseObject.put("IS_ENABLED", currentAdminStatus);
				responseObject.put("UPDATED_TECHNICAN", technicianName);
				responseObject.put("sSTATUS","adssp.common.text.success_update");
			}
			else {
				responseObject.put("eSTATUS", "adssp.config.admin_tools.helpdesk.update_failed");
			}
		}
		catch (ADSSPException e)  {
			logger.log(Level.SEVERE, "::Exception message::"+e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			responseObject.put("eSTATUS", "adssp.config.admin_tools.helpdesk.update_failed");
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	
	/**
	 * The license is checked before the id is parsed, so an unlicensed server answers access
	 * denied even for a malformed SCHEDULE_ID; every failure here, not only an ADSSPException,
	 * puts its raw message under eSTATUS.
	 */
	public void getScheduleDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException {
		JSONObject responseObject = new JSONObject();
		try {
			if(!LogonAgentInstallationHandler.isRemoteActionLicensed()) {
				throw new ADSSPException("adssp.common.error.access_denied");
			}
			Long scheduleId = (request.getParameter("SCHEDULE_ID") != null
					? Long.parseLong(request.getParameter("SCHEDULE_ID"))
					: new Long(-1));
			if (!LogonAgentSchedulerHandler.isAuthorizedForLogonAgentScheduler(scheduleId, new JSONArray())) {
				throw new ADSSPException("adssp.common.error.access_denied");
			}
			JSONObject schedulerProp = LogonAgentSchedulerHandler.getLogonAgentSchedulerDetails(scheduleId);
			responseObject.put("SCHEDULE_DETAILS", schedulerProp);
			responseObject.put("IS_AGENT_INSTALL_SCHEDULER", LogonAgentSchedulerHandler.isAgentInstallScheduler(scheduleId));
		}
		catch (ADSSPException e) {
			logger.log(Level.SEVERE, "::Exception message::"+e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	
	/**
	 * Saves a schedule's configuration from the parsed request; unlike toggleScheduleState, an
	 * agent install scheduler is refused whenever HTTPS is off, whatever its current status.
	 */
	public void saveScheduleDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException {
		JSONObject requestObject = new JSONObject();
	    JSONObject responseObject = new JSONObject();
		try {
			CommonUtil.parseRequest(request, requestObject);
			// The id comes from the raw request parameter, while the name, domain and agent id
			// used for authorization come from the parsed requestObject.
			Long scheduleId = (request.getParameter("SCHEDULE_ID") != null
					? Long.parseLong(request.getParameter("SCHEDULE_ID"))
					: new Long(-1));
			boolean isAgentInstallScheduler = LogonAgentSchedulerHandler.isAgentInstallScheduler(scheduleId);
			responseObject.put("IS_AGENT_INSTALL_SCHEDULER", isAgentInstallScheduler);
			if(isAgentInstallScheduler&&!AccessURLHandler.isHttpsEnabled()) {
				responseObject.put("SHOW_ENABLE_HTTPS_MESSAGE", true);
				throw new ADSSPException("adssp.configuration.gina.gina_install_scheduler.enable_https");
			}
			// Each criterion names a column, its table and the submitted value, with an empty
			// string or -1 used when the field is absent; a request without AGENT_ID adds AGENT_ID
			// -1 for SSPASConfiguration.
			JSONArray schedulerCriteria = new JSONArray();
			schedulerCriteria.put(new JSONObject().put("COLUMN_NAME", "SCHEDULE_NAME")
					.put("VALUE", requestObject.optString("SCHEDULE_NAME", ""))
					.put("TABLE_NAME", "Schedule"));
			schedulerCriteria.put(new JSONObject().put("COLUMN_NAME", "DOMAIN_NAME")
					.put("VALUE", requestObject.optString("DOMAIN_NAME", ""))
					.put("TABLE_NAME", "SSPASConfiguration"));
			schedulerCriteria.put(new JSONObject().put("COLUMN_NAME", "AGENT_ID")
					.put("VALUE", requestObject.optLong("AGENT_ID", -1))
					.put("TABLE_NAME", "SSPASConfiguration"));
			if(!LogonAgentInstallationHandler.isRemoteActionLicensed()||!LogonAgentSchedulerHandler.isAuthorizedForLogonAgentScheduler(scheduleId, schedulerCriteria)) {
				// This plain Exception carries a message key and is caught below, where its
				// message is returned as eSTATUS like any other failure.
				throw new Exception("adssp.login.common.error.permission_denied");
			}
			LogonAgentSchedulerHandler.updateLogonAgentConfiguration(requestObject);
			responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_updated");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
}
