/*
 * Serves JSON endpoints for enrollment-reminder schedules tied to policies: listing them, loading
 * one for editing or defaults for a new one, saving, toggling and deleting. Each handler parses
 * the request into a fresh JSONObject, calls the scheduler, agent scheduler and policy handlers,
 * and writes one JSON response after its try block. Failures are caught, so a body is written even
 * when a step throws. Loading, toggling and deleting an existing schedule first check that the
 * caller is authorized for the policy stored with it. Saving checks whether the user may configure
 * the chosen policy, then rewrites and copies the logon script for that policy. The shared
 * singleton keeps no per-request state.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LogonScriptEnrollmentServlet. This servlet handles all the requests
 * directed to the Logon Script Enrollment module.
 */
public class LogonScriptEnrollmentServlet {

	/** The logger. */
	private static Logger logger = Logger.getLogger(LogonScriptEnrollmentServlet.class.getName());

	/** The instance. */
	private static volatile LogonScriptEnrollmentServlet instance = null;

	/** The Constant COLUMN_HEADER_NAMES. */
	public static final String[] COLUMN_HEADER_NAMES = {"adssp.common.text.actions", "adssp.common.text.scheduler_name", "adssp.reports.common.text.description", "adssp.common.text.policy_name", "adssp.common.text.schedule_frequency", "adssp.admin.schedulelist.column.schedule_next_run"};

	/**
	 * Gets the single instance of LogonScriptEnrollmentServlet.
	 * 
	 * @return single instance of LogonScriptEnrollmentServlet
	 */
	public static LogonScriptEnrollmentServlet getInstance() {
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// volatile field makes the inner check see a fully built object.
		if (instance == null) {
			synchronized (LogonScriptEnrollmentServlet.class) {
				if (instance == null) {
					instance = new LogonScriptEnrollmentServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Gets the all logon script schedulers.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 */
	public void getAllSchedulers(HttpServletRequest request, HttpServletResponse response) {
		
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			CommonUtil.parseRequest(request, requestObject);
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			String domainName = DomainHandler.getDomainName(loginId);
			
			// These are resource keys in display order, not translated text, so the client
			// resolves them.
			responseObject.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);
			
			JSONArray schedulersDetails = AgentSchedulerHandler.getEnrollReminderSchedulerDetails(domainName);
			
			JSONArray allSchedulersGeneralDetails = new JSONArray();
			
			for (int i=0; i<schedulersDetails.length(); i++) {
				
				JSONObject schedulerProp = (JSONObject)schedulersDetails.getJSONObject(i);
				JSONObject scheduleGeneralProp = new JSONObject();
				Long scheduleId = schedulerProp.optLong("SCHEDULE_ID");
				
				// Only ADMIN_STATUS 3 counts as enabled; saveScheduleDetails writes 3 on every
				// successful save, so a just-saved schedule lists as enabled.
				scheduleGeneralProp.put("IS_ENABLED", schedulerProp.optInt("ADMIN_STATUS") == 3);
				scheduleGeneralProp.put("SCHEDULE_ID", scheduleId);
				scheduleGeneralProp.put("SCHEDULE_NAME", schedulerProp.optString("SCHEDULE_NAME"));
				scheduleGeneralProp.put("DESCRIPTION", schedulerProp.optString("DESCRIPTION"));
				scheduleGeneralProp.put("POLICY_NAME", AgentSchedulerHandler.getPolicies(scheduleId));
				scheduleGeneralProp.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(request, schedulerProp));
				
				// "..." stays when the row has no NEXT_SCHEDULE_TIME or its time is 0 ms;
				// toggleScheduleState uses "-" for the same case.
				String nextRun = "...";

				if (schedulerProp.has("NEXT_SCHEDULE_TIME")) {

					// The cast assumes a java.util.Date; any other type throws, ending the loop
					// and leaving SCHEDULERS_DETAILS out of the response.
					Date nextRunDate = (Date) schedulerProp.get("NEXT_SCHEDULE_TIME");

					if (nextRunDate.getTime() != 0) {

						nextRun = TimeZoneUtil.getTimeInCustomFormat(nextRunDate.getTime(), requestObject);
					}
				}
				
				scheduleGeneralProp.put("NEXT_SCHEDULE_TIME", nextRun);
				
				allSchedulersGeneralDetails.put(scheduleGeneralProp);
			}
			
			responseObject.put("SCHEDULERS_DETAILS", allSchedulersGeneralDetails);
		} catch (Exception e) {
			// The failure is only printed, so the client gets HEADER_DETAILS, if already set, with
			// no SCHEDULERS_DETAILS and no eSTATUS.
			e.printStackTrace();
		}
		
		// Written outside the try so a response is sent even after a failure, possibly just {}.
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());	
	}


	/**
	 * Gets the schedule details.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @throws JSONException
	 *             the JSON exception
	 */
	public void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			CommonUtil.parseRequest(request, requestObject);
			
			JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();
			JSONObject schedulerProp;
			
			// A SCHEDULE_ID means an existing schedule is being edited; without it the client gets
			// default texts for a new one.
			if(requestObject.has("SCHEDULE_ID")){
				
				Long schedulerId = requestObject.optLong("SCHEDULE_ID");
				
				// The stored POLICY_ID defaults to -1 when absent, so the authorizer is asked
				// about -1 rather than skipped.
				if(!PrivilegeAuthorizer.isAuthorizedForPolicy(AgentSchedulerHandler.getEnrollRemainderDetails(schedulerId,new String[]{"POLICY_ID"}).optLong("POLICY_ID", -1L))){
					throw new ADSSPException("adssp.login.common.error.permission_denied");
				}

				schedulerProp = AgentSchedulerHandler.fillDetailsForEnrollReminder(requestObject.optLong("SCHEDULE_ID"));
				
				// Unlike the list view, the frequency text is built from the parsed request object
				// rather than the raw request.
				schedulerProp.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));
			}
			else {
				
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
				schedulerProp = new JSONObject();
				schedulerProp.put("WINDOW_TITLE", rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.window_title"));
				schedulerProp.put("ENROLL_UI_TEXT", rb.getString("adssp.config.management.agent_scheduler.default_ui_text"));
				schedulerProp.put("ENROLL_BUTTON_TEXT", rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.enroll_button_text"));
				schedulerProp.put("CANCEL_BUTTON_TEXT", rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.cancel_button_text"));
				schedulerProp.put("CLOSE_BUTTON_TEXT", rb.getString("adssp.common.text.close"));
				schedulerProp.put("LOADING_TEXT", rb.getString("ads.common.text.loading"));
				schedulerProp.put("ENFORCE", false);
				
				// A new schedule preselects the first enroll-enabled policy; with none, POLICY_ID
				// stays unset and the check below is skipped.
				if(enrollmentEnabledPolicies.length() > 0) {
					Long policyId = enrollmentEnabledPolicies.getJSONObject(0).optLong("POLICY_ID");
					schedulerProp.put("POLICY_ID", policyId);
				}
			}

			if (schedulerProp.has("POLICY_ID")) {

				// A saved policy may no longer have enroll permission; it is still added to the
				// list so the form can show it.
				boolean isSavedPolicyPresent = false;

				for (int i = 0; i < enrollmentEnabledPolicies.length(); i++) {
					JSONObject enrollmentEnabledPolicy = (JSONObject) enrollmentEnabledPolicies.getJSONObject(i);

					if (enrollmentEnabledPolicy.optLong("POLICY_ID") == schedulerProp.optLong("POLICY_ID")) {
						isSavedPolicyPresent = true;
						break;
					}
				}
				
				// Example: enabled policies 4 and 7 with a saved POLICY_ID of 9 gives a list of 4,
				// 7 and a new entry {9, its name}.
				if(! isSavedPolicyPresent) {
					JSONObject policyObject = new JSONObject();
					policyObject.put("POLICY_ID", schedulerProp.optLong("POLICY_ID"));
					policyObject.put("POLICY_NAME", PolicyHandler.getPolicyName(schedulerProp.optLong("POLICY_ID")));
					
					enrollmentEnabledPolicies.put(policyObject);
				}
			}
			
			responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
			responseObject.put("SCHEDULE_DETAILS", schedulerProp);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in the getScheduleDetails ::" + e.getMessage(), e);
			// The exception message becomes eSTATUS, alongside any keys already put before the
			// failure.
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Save schedule details.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @throws JSONException
	 *             the JSON exception
	 */
	public void saveScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			CommonUtil.parseRequest(request, requestObject);

			Long loginId = AuthUtil.getUserCredential().getLoginId();
			// optLong yields 0 when POLICY_ID is missing, and 0 fails the policyId > 0 check
			// below, so nothing is saved.
			Long policyId = requestObject.optLong("POLICY_ID");
				
			// A missing SCHEDULE_ID marks a new schedule: id 0 is used for the duplicate checks
			// and the new schedule starts enabled.
			if (!requestObject.has("SCHEDULE_ID")) {
				requestObject.put("SCHEDULE_ID", 0l);
				requestObject.put("ADMIN_STATUS", 3);
			}

			if (!requestObject.has("DESCRIPTION")) 
				requestObject.put("DESCRIPTION", "");

			Long scheduleId = requestObject.optLong("SCHEDULE_ID");
			// The name is read with a null default for the duplicate check, while the emptiness
			// test below uses optString with its empty default.
			String scheduleName = requestObject.optString("SCHEDULE_NAME", null);
			
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

			// A blank or whitespace-only name, or a non-positive policy, ends the method with no
			// status key, so the client gets an empty object.
			if (!requestObject.optString("SCHEDULE_NAME").trim().isEmpty() && policyId > 0) {

				// The checks run in order: unique name, policy not already used by another
				// reminder, user may configure the policy; each failure sends its own eSTATUS key.
				if (!SchedulerHandler.isSchedulerNameExist(scheduleId, scheduleName)) {

					if (!AgentSchedulerHandler.isPolicyConfiguredForReminder(policyId, scheduleId)) {
						
						if(AgentSchedulerHandler.isUserAllowedToConfigurePolicy(loginId,policyId)) {
							
							requestObject.put("TASK_ID", SchedulerHandler.getTaskID("com.adventnet.sym.adsm.common.server.taskengine.RemindToEnroll"));
							// ADMIN_STATUS is forced to 3 here even when editing, so saving a
							// disabled schedule re-enables it.
							requestObject.put("ADMIN_STATUS", 3);
							
							// Read before updateReportScheduler so it holds the values from before
							// this save; it is passed with the returned id to
							// updateEnrollRemainder.
							JSONObject enrollmentReminderDetails = AgentSchedulerHandler.getEnrollRemainderDetails(scheduleId,new String[]{});
							
							logger.log(Level.INFO, "The schedule props before update :: " + enrollmentReminderDetails);
							
							// The returned id, not scheduleId, is what is passed on, since for a
							// new schedule scheduleId is still 0.
							Object newScheduleId = SchedulerHandler.updateReportScheduler(request, requestObject, false);
							logger.log(Level.INFO, "Enrollment Reminder Sceduler is Id " + scheduleId);
							
							AgentSchedulerHandler.updateEnrollRemainder(newScheduleId, requestObject,enrollmentReminderDetails);
							
							// The script is rewritten and then copied for the chosen policy. The
							// schedule is already saved, so a copy error only yields a warning.
							AgentSchedulerUtil.writeScriptFile();
							Properties prop = AgentSchedulerUtil.copyScriptFile(policyId);

							// On a copy error, MESSAGE is treated as a resource key and
							// DOMAIN_NAME is appended. AUTO_CLOSE false keeps the dialog open so
							// the warning stays visible.
							if ("error".equals(prop.get("MSG_STATUS"))) {
								responseObject.put("AUTO_CLOSE", false);
								responseObject.put("wSTATUS", rb.getString((String) prop.get("MESSAGE")) + " - " + prop.get("DOMAIN_NAME"));
							} else {
								responseObject.put("sSTATUS", "adssp.common.scheduler.config_success");
							}
						}
						else {
							responseObject.put("eSTATUS", "adssp.config.quick_enrollment.logon_script.permission_denied");
						}
					} 
					else {
						responseObject.put("eSTATUS", "adssp.common.selected_policy_configured");
					}
				}
				else {
					responseObject.put("eSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_exists");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, ":: Exception in the saveScheduleDetails ::" + e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Toggle Schedule
	 * @param request the request
	 * @param response the response
	 * @throws JSONException the JSON exception
	 */
	public void toggleScheduleState(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try{
			CommonUtil.parseRequest(request, requestObject);
			// Without SCHEDULE_ID nothing is toggled and the response is an empty object.
			if(requestObject.has("SCHEDULE_ID")){
				
				Long scheduleId = requestObject.optLong("SCHEDULE_ID");
				
				// Same policy check as getScheduleDetails, done before any state change so an
				// unauthorized caller alters nothing.
				if(!PrivilegeAuthorizer.isAuthorizedForPolicy(AgentSchedulerHandler.getEnrollRemainderDetails(scheduleId,new String[]{"POLICY_ID"}).optLong("POLICY_ID", -1L))){
					throw new ADSSPException("adssp.login.common.error.permission_denied");
				}
				SchedulerHandler.enableDisable(requestObject.optLong("SCHEDULE_ID"));

				JSONObject schedulerProps = new JSONObject();
				// Details are re-read after the change so the reported next run reflects the new
				// state.
				SchedulerHandler.fillSchedulerDetails(scheduleId, schedulerProps);

				String nextRun = "-";
				// The key is read without a has check; if it is missing, get throws, and the catch
				// reports eSTATUS after the state has already changed.
				if (((Date) schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime() != 0) {

					nextRun = TimeZoneUtil.getTimeInCustomFormat(((Date) schedulerProps.get("NEXT_SCHEDULE_TIME")).getTime(), requestObject);
				}
				responseObject.put("NEXT_RUN_TIME", nextRun);

				responseObject.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, ":: Exception in the toggleScheduleState ::" + e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Delete Schedule
	 * @param request the request
	 * @param response the response
	 * @throws JSONException the JSON exception
	 */
	public void deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try{
			CommonUtil.parseRequest(request, requestObject);
			// Without SCHEDULE_ID nothing is deleted and no status key is returned.
			if(requestObject.has("SCHEDULE_ID")){
				Long scheduleId = requestObject.optLong("SCHEDULE_ID");
				
				// Authorization uses the stored policy of the schedule, read before deletion while
				// the record still exists.
				if(!PrivilegeAuthorizer.isAuthorizedForPolicy(AgentSchedulerHandler.getEnrollRemainderDetails(scheduleId,new String[]{"POLICY_ID"}).optLong("POLICY_ID", -1L))){
					throw new ADSSPException("adssp.login.common.error.permission_denied");
				}
				AgentSchedulerHandler.deleteEnrollmentReminder(scheduleId);
				responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, ":: Exception in the deleteSchedule ::" + e.getMessage(), e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
}
