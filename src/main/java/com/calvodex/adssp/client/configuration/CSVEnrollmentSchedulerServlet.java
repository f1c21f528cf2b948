/*
 * Serves the CSV auto-enrollment scheduler screens as JSON. It lists schedulers, loads one for
 * editing or prepares defaults for a new one, saves, toggles and deletes schedulers, and returns
 * security questions for a policy. Each handler parses the request into a JSONObject with
 * parseRequest and calls the scheduler, policy and authenticator handlers. Every handler then
 * writes its response object through CommonUtil.setResponseJSON, even after an exception, so a
 * failure gives a partial object, often with an eSTATUS key. Selected import columns are stored as
 * a bit mask that getImportColumn decodes. When clustering is on, saving first checks the CSV path
 * on the scheduler node over a cluster message.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.reports.AuditReportHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentSchedulerHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Address;
import org.jgroups.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields; per-request data lives in local JSONObjects, so the one shared instance
 * from getInstance can serve concurrent calls.
 */
public class CSVEnrollmentSchedulerServlet {
	private static Logger logger = Logger.getLogger(CSVEnrollmentSchedulerServlet.class.getName());
	
	/**
	 * volatile is required for the double-checked locking in getInstance: without it another
	 * thread could see a non-null reference before construction has finished.
	 */
	private static volatile CSVEnrollmentSchedulerServlet instance = null;
	
	/**
	 * Resource keys for the list table headers, sent in this order under HEADER_DETAILS for the
	 * client to resolve.
	 */
	public static final String[] COLUMN_HEADER_NAMES = new String[]{ "adssp.common.text.actions", "adssp.common.text.scheduler_name", "adssp.reports.common.text.description", "adssp.common.text.policy_name", "adssp.configuration.auto_enroll.import_columns.label", "adssp.common.text.schedule_frequency", "adssp.common.text.technician_name.label" };

	public static CSVEnrollmentSchedulerServlet getInstance()
	{
		// The first null check avoids locking once the instance exists; the second, inside the
		// lock, stops two threads that both saw null from each creating an instance.
		if(instance == null)
		{
			synchronized(CSVEnrollmentSchedulerServlet.class)
			{
				if(instance == null)
				{
					instance = new CSVEnrollmentSchedulerServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds one summary object per scheduler returned for the current login id. Policy names and
	 * import-column labels are resolved here rather than stored.
	 */
	public void getAllSchedulers(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			// The login id of the current credential scopes which schedulers getSchedulersProps
			// returns.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			responseObject.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);
			JSONArray schedulersProp = CSVEnrollmentSchedulerHandler.getSchedulersProps(loginId);
			
			JSONArray allSchedulersGeneralDetails = new JSONArray();
			JSONObject schedulerProp;
			JSONObject scheduleGeneralDetails;
			
			for(int i=0; i< schedulersProp.length(); i++)
			{
				schedulerProp = schedulersProp.optJSONObject(i);
				
				scheduleGeneralDetails = new JSONObject();
				scheduleGeneralDetails.put("SCHEDULE_ID", schedulerProp.optString("SCHEDULE_ID"));												//NO I18N
				scheduleGeneralDetails.put("SCHEDULE_NAME", schedulerProp.optString("SCHEDULE_NAME"));											//NO I18N
				scheduleGeneralDetails.put("DESCRIPTION", schedulerProp.optString("DESCRIPTION"));												//NO I18N
				// IS_ENABLED is true only when ADMIN_STATUS equals the enable constant; a missing
				// ADMIN_STATUS reads as 0.
				scheduleGeneralDetails.put("IS_ENABLED", (schedulerProp.optInt("ADMIN_STATUS") == SchedulerUtil.ADMIN_STATUS_ENABLE));		//NO I18N
				scheduleGeneralDetails.put("TECHNICIAN_NAME", schedulerProp.optString("TECHNICIAN_NAME"));										//NO I18N
				
				JSONArray policyIds = schedulerProp.optJSONArray("SCHEDULED_POLICY_IDS");
				// A scheduler without SCHEDULED_POLICY_IDS gets neither POLICY_NAME nor
				// IMPORT_COLUMNS in its summary.
				if(policyIds != null && policyIds.length() > 0)
				{
					JSONObject policyProps;
					StringBuilder policyNames = new StringBuilder();
					
					for(int j=0; j<policyIds.length(); j++)
					{
						// Policy names are joined with ", ", for example two policies named A and
						// B give "A, B".
						if(j > 0)
						{
							policyNames.append(", ");
						}
						
						policyProps = PolicyHandler.getPolicyConfigProps(policyIds.optLong(j));
						policyNames.append(policyProps.optString("POLICY_NAME"));										//NO I18N
						// IMPORT_COLUMNS is recomputed for every policy, so the value kept comes
						// from the last id in the array. For ids [7, 9], the custom TOTP label
						// uses policy 9's authenticator name. requestObject is empty here, so the
						// resource bundle is chosen from an empty request object.
						scheduleGeneralDetails.put("IMPORT_COLUMNS", getImportColumn(schedulerProp.optLong("IMPORT_COLUMNS"),
								requestObject,Long.parseLong(policyIds.optString(j))));
					}
					scheduleGeneralDetails.put("POLICY_NAME", policyNames.toString());									//NO I18N
				}
				// The frequency text is built from the scheduler's properties and the same empty
				// requestObject.
				scheduleGeneralDetails.put("SCHEDULE_FREQUENCY",com.calvodex.adssp.server.scheduler.SchedulerUtil.getScheduledTimeFormat(requestObject,schedulerProp));
				allSchedulersGeneralDetails.put(scheduleGeneralDetails);
			}
			
			responseObject.put("SCHEDULERS_DETAILS", allSchedulersGeneralDetails);	
		}
		catch(Exception e)
		{
			// No eSTATUS is set here, so on failure the client gets HEADER_DETAILS and possibly no
			// SCHEDULERS_DETAILS.
			logger.log(Level.SEVERE,":: Exception in getAllSchedulers ::"+e.getMessage(),e); //NO I18N
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	public void getQuestions(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
			
			// optLong yields 0 when POLICY_ID is missing or not numeric, and that 0 is passed to
			// every lookup below.
			Long policyId = requestObject.optLong("POLICY_ID");																					//NO I18N
			JSONObject customTotpDetails = getCustomTotpConfigDetails(policyId);
			// CUSTOM_TOTP_DETAILS is added only when the policy has a custom TOTP configuration;
			// getCustomTotpConfigDetails returns an empty object otherwise.
			if(customTotpDetails != null && !customTotpDetails.isEmpty())
			{
				responseObject.put("CUSTOM_TOTP_DETAILS", customTotpDetails);
			}
			
			responseObject.put("QUESTIONS_LIST", SQAAuthenticator.getQuestionDetails(policyId));
			responseObject.put("QUESTION_ID", SQAAuthenticator.getDefaultQuestionId(policyId).toString());									//NO I18N
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in getQuestions ::"+e.getMessage(),e); //NO I18N
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Authorization is checked before the state changes. The scheduler's owning LOGIN_ID is read
	 * from SSPAutoEnrollmentScheduler, mapped to a policy through PolicyHandler.getPolicyId, and
	 * checked with PrivilegeAuthorizer.
	 */
	public void toggleScheduleState(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
			
			Criteria criteria = new Criteria(Column.getColumn("SSPAutoEnrollmentScheduler", "SCHEDULE_ID"),Long.valueOf(requestObject.optLong("SCHEDULE_ID")),0);//NO I18N
			Long loginId = (Long)DBUtil.getColumnValue("SSPAutoEnrollmentScheduler","LOGIN_ID", criteria);
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(PolicyHandler.getPolicyId(loginId)))
			{
				// The exception message is a resource key; the catch block copies it into eSTATUS
				// so the client can show it.
				throw new Exception("adssp.common.error.not_authorized.title");
			}
			
			// This check runs after the lookup above, which already used optLong and so read
			// SCHEDULE_ID as 0 if it was missing.
			if(requestObject.has("SCHEDULE_ID")) //NO I18N
			{
				SchedulerHandler.enableDisable(requestObject.optLong("SCHEDULE_ID"));
				// sSTATUS carries a resource key, not display text.
				responseObject.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in toggleScheduleState ::"+e.getMessage(),e); //NO I18N
			responseObject.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Same ownership-based authorization as toggleScheduleState. The delete call also passes the
	 * current login id alongside the schedule id.
	 */
	public void deleteSchedule(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
			
			Criteria criteria = new Criteria(Column.getColumn("SSPAutoEnrollmentScheduler", "SCHEDULE_ID"),Long.valueOf(requestObject.optLong("SCHEDULE_ID")),0);//NO I18N
			Long loginId = (Long)DBUtil.getColumnValue("SSPAutoEnrollmentScheduler","LOGIN_ID", criteria);
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(PolicyHandler.getPolicyId(loginId)))
			{
				throw new Exception("adssp.common.error.not_authorized.title");
			}
			
			if(requestObject.has("SCHEDULE_ID"))
			{
				CSVEnrollmentSchedulerHandler.deleteScheduler(requestObject.optLong("SCHEDULE_ID"),AuthUtil.getUserCredential().getLoginId());
				responseObject.put("sSTATUS","adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in deleteSchedule ::"+e.getMessage(),e);
			responseObject.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Steps run in this order: authorize POLICY_ID, require a non-blank name, reject a name
	 * already used by another scheduler, require POLICY_ID, IMPORT_COLUMNS and FILE_PATH, check
	 * the file on the scheduler node in a cluster, then save. A blank name or a missing field
	 * returns an object with neither sSTATUS nor eSTATUS.
	 */
	public void saveScheduleDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
			
			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(Long.valueOf(requestObject.optLong("POLICY_ID"))))
			{
				throw new Exception("adssp.common.error.not_authorized.title");
			}
			
			if(!requestObject.optString("SCHEDULE_NAME").trim().isEmpty())
			{
				// SCHEDULE_ID is passed with the name, presumably so an edited scheduler keeps its
				// own name.
				if(!SchedulerHandler.isSchedulerNameExist(requestObject.optLong("SCHEDULE_ID"),requestObject.optString("SCHEDULE_NAME", null)))
				{
					if(requestObject.has("POLICY_ID") && requestObject.has("IMPORT_COLUMNS") && requestObject.has("FILE_PATH"))
					{
						String filePath = requestObject.optString("FILE_PATH", null);
						boolean filePathStatus = true;
						
						// Without clustering the path is not checked here and filePathStatus stays
						// true.
						if(ClusterUtil.isClusteringEnabled())
						{
							filePathStatus = checkFilePath(filePath);
						}
						
						if(filePathStatus)
						{ 	
							CSVEnrollmentSchedulerHandler.setSchedulerProps(requestObject);
							// A SCHEDULE_ID of 0, or none at all, means a new scheduler and
							// selects the "created" key; any other id selects "updated".
							responseObject.put("sSTATUS","adssp.admin.policies.scheduler.soon_to_expire_success_"+ (requestObject.optLong("SCHEDULE_ID") == 0 ? "created" : "updated"));//NO I18N
						}
						else
						{
							// Unlike the other messages, this one is resolved to text here, with
							// the scheduler node's name filled into the pattern.
							responseObject.put("eSTATUS", MessageFormat.format(I18N.getInstance().getBundle().getString("ads.clustering.enabled.file_path_not_exist_in_sch_node"),ClusterUtil.getSchedulerNode()));
						}
					}
				}
				else
				{
					// This key is returned exactly as written, with underscores in place of dots.
					responseObject.put("eSTATUS", "adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in saveScheduleDetails ::"+e.getMessage(),e);//NO I18N
			responseObject.put("eSTATUS", e.getMessage());
		}	
		CommonUtil.setResponseJSON(response, responseObject.toString());		
	}
	
	/**
	 * Decides whether filePath exists on the scheduler node. On another node it sends a
	 * CHECK_AUTO_ENROLL_FILE_PATH message with PATH to the scheduler node and reads the Boolean
	 * RESPONSE_DATA from the reply. On the scheduler node it checks the local file system.
	 */
	private static boolean checkFilePath(String filePath)
	{
		boolean res = false;
    	try
    	{
    		if(!ClusterUtil.isSchedulerNode())
    		{
    			HashMap<String, Object> data = ClusterUtil.constructData("CHECK_AUTO_ENROLL_FILE_PATH");				//NO I18N	
        		data.put("PATH", filePath);												//NO I18N
        		Address schedulerAddr = ClusterManager.getInstance().getAddress(ClusterUtil.getSchedulerNode());
        		Message msg = ClusterManager.getInstance().sendMessage(data, schedulerAddr, -1);
        		Map<String, Object> map = SerializationUtil.deserailize(msg.getBuffer());
        		// A missing RESPONSE_DATA makes unboxing throw a NullPointerException, which the
        		// catch turns into false.
        		res = (Boolean) map.get("RESPONSE_DATA");								//NO I18N
    		}
    		else
    		{
    			// A null path is treated as not existing.
    			res = (filePath != null && (new File(filePath)).exists());
    		}
    	}
    	catch(Exception e)
    	{
    		// Any failure, such as a send or deserialization error, leaves res false, so saving
    		// reports the path as missing.
    		logger.log(Level.SEVERE,":: Exception in checkFilePath ::"+e.getMessage(),e); //NO I18N
    	}		
    	return res;
	}
	
	/**
	 * Fills the scheduler form. With SCHEDULE_ID it loads that scheduler for the current login;
	 * without it, it builds defaults for a new scheduler. In both cases it returns the policies
	 * allowed to enroll, the supported charsets and, where a policy is known, its questions.
	 */
	public void getScheduleDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
			
			JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission(true);
			JSONObject schedulerProp;
			if(requestObject.has("SCHEDULE_ID"))
			{
				schedulerProp = CSVEnrollmentSchedulerHandler.getSchedulerProps(requestObject.optLong("SCHEDULE_ID"),AuthUtil.getUserCredential().getLoginId()); //NO I18N
				// Passing false gives the short identifiers such as "mobile", not resource keys,
				// so the form can match them.
				schedulerProp.put("IMPORT_COLUMNS", getImportColumn(schedulerProp.optLong("IMPORT_COLUMNS"),false));
				
				JSONArray policyIds = schedulerProp.optJSONArray("SCHEDULED_POLICY_IDS");//NO I18N
				if(policyIds != null && policyIds.length() > 0)
				{
					// Only the first scheduled policy is shown in the form.
					schedulerProp.put("POLICY_ID", policyIds.optLong(0));//NO I18N
				}
				schedulerProp.put("SCHEDULE_FREQUENCY",com.calvodex.adssp.server.scheduler.SchedulerUtil.getScheduledTimeFormat(requestObject,schedulerProp));
				responseObject.put("QUESTIONS_LIST", SQAAuthenticator.getQuestionDetails(Long.valueOf(schedulerProp.optLong("POLICY_ID"))));//NO I18N
			}
			else
			{
				schedulerProp = new JSONObject();
				// A new scheduler starts with mask 2, which decodes to the answer column alone.
				schedulerProp.put("IMPORT_COLUMNS", getImportColumn(2,false)); //NO I18N
				schedulerProp.put("FILE_ENCODING", "UTF-8");//NO I18N
				schedulerProp.put("OVERWRITE", false);//NO I18N
				// Default policy choice: start with the first enrollment-enabled policy, replace
				// it with any whose DOMAIN_NAME matches the default domain (the last match wins),
				// and stop at once if the default domain policy is in the list. For policies [5 in
				// other, 8 in default domain], with default policy id 3 absent, 8 is chosen.
				if(enrollmentEnabledPolicies.length()>0)
				{
					Long policyId = enrollmentEnabledPolicies.getJSONObject(0).optLong("POLICY_ID");//NO I18N
					Long defaultPolicyId = PolicyHandler.getDefaultDomainPolicyID();
					String defaultDomain = DomainHandler.getDefaultDomain();
					
					for(int i=0;i<enrollmentEnabledPolicies.length();i++)
			        {
						if(enrollmentEnabledPolicies.optJSONObject(i).optString("DOMAIN_NAME").equalsIgnoreCase(defaultDomain))//NO I18N
						{
							policyId = enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID");//NO I18N
						}
						if(enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID") == defaultPolicyId)//NO I18N
						{
							policyId = defaultPolicyId;
							break;
						}
			        }
					
					schedulerProp.put("POLICY_ID", policyId);//NO I18N
					responseObject.put("QUESTIONS_LIST", SQAAuthenticator.getQuestionDetails(policyId));//NO I18N
					responseObject.put("QUESTION_ID", SQAAuthenticator.getDefaultQuestionId(policyId).toString()); //NO I18N
				}
			}
			// If the saved policy no longer has enroll permission, it is appended to the list with
			// its id and name so the form can still show the current choice.
			if(schedulerProp.has("POLICY_ID"))//NO I18N
			{
				boolean isSavedPolicyPresent = false;
				for(int i=0;i<enrollmentEnabledPolicies.length();i++)
				{
					JSONObject enrollmentEnabledPolicy = enrollmentEnabledPolicies.getJSONObject(i);
					if(schedulerProp.optLong("POLICY_ID") == enrollmentEnabledPolicy.optLong("POLICY_ID"))	//NO I18N
					{
						isSavedPolicyPresent = true;
						break;
					}
				}
				if(!isSavedPolicyPresent)
				{
					JSONObject policyObject = new JSONObject();
					JSONObject policyProps = PolicyHandler.getPolicyConfigProps(schedulerProp.optLong("POLICY_ID"));
					policyObject.put("POLICY_ID", schedulerProp.optLong("POLICY_ID"));//NO I18N
					policyObject.put("POLICY_NAME",policyProps.optString("POLICY_NAME"));//NO I18N
					enrollmentEnabledPolicies.put(policyObject);
				}
			}
			// With no POLICY_ID this passes 0.
			JSONObject customTotpDetails = getCustomTotpConfigDetails(schedulerProp.optLong("POLICY_ID"));
			if(customTotpDetails != null && !customTotpDetails.isEmpty())
			{
				responseObject.put("CUSTOM_TOTP_DETAILS", customTotpDetails);
			}
			responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);//NO I18N
			responseObject.put("SCHEDULE_DETAILS", schedulerProp);//NO I18N
			responseObject.put("SUPPORTED_CHARSETS",com.calvodex.adssp.server.util.CommonUtil.SUPPORTED_CHARSETS); //NO I18N
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,":: Exception in getScheduleDetails ::"+e.getMessage(),e);//NO I18N
			responseObject.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());		
	}
	
	/**
	 * Decodes the import mask. The three arrays are parallel, so flag 2 to the power i maps to
	 * entry i of each. The answer-only entry is skipped whenever the question-with-answer flag is
	 * set. For example, mask 3 (flags 1 and 2) yields just "question", and mask 12 yields "mobile"
	 * and "mail".
	 */
	public static List<String> getImportColumn(long importValue, boolean getDisplayName)
	{
		List<String> importColumns=new ArrayList<String>();
		// bit flags, one per import column type
		Long[] filters = {
			1L,
			2L,
			4L,
			8L,
			16L,
			32L,
			64L,
			128L,
			256L
		};				
		String[] filterEquivalentDisplayStrings = {
			"adssp.configuration.auto_enroll.question_with_answer",
			"adssp.configuration.auto_enroll.answers",
			"adssp.configuration.auto_enroll.mobile",
			"adssp.configuration.auto_enroll.email_id",
			"adssp.login.tfa.duoweb_heading",
			"adssp.config.quick_enroll.import_types.google_auth_secret",
			"adssp.config.quick_enroll.import_types.ms_auth_secret",
			"adssp.config.quick_enroll.import_types.zoho_auth_secret",
			"adssp.config.quick_enroll.import_types.custom_totp_auth_secret"
		};	
		String[] filterEquivalentStrings = {
			"question",
			"answer",
			"mobile",
			"mail",
			"duo",
			"googleauth secret key",
			"microsoftauth secret key",
			"zohooneauth secret key",
			"customtotp secret key"
		};
		for(int i=0;i<filters.length;i++)
		{
			if(i==1 && AuditReportHandler.isFilterEnabled(filters[0], importValue)) // Only if QuestionWithAnswer filter is not enabled, Answer only filter is considered enabled
			{
				continue;
			}
			else if(AuditReportHandler.isFilterEnabled(filters[i], importValue))
			{
				// getDisplayName chooses between resource keys for display and short identifiers
				// used by the form.
				importColumns.add(getDisplayName ? filterEquivalentDisplayStrings[i] : filterEquivalentStrings[i]);
			}
		}
		return importColumns;
	}
	
	/**
	 * Joins the localized labels with ", ". The custom TOTP label is a MessageFormat pattern
	 * filled with the authenticator name configured for policyId, so it needs the policy and not
	 * only the mask.
	 */
	public static String getImportColumn(long importValue, JSONObject requestObject, Long policyId)
	{
		StringBuilder importColumn = new StringBuilder();
		// The bundle is chosen from requestObject; callers in this class pass an empty object.
		ADSSPResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(requestObject);
		List<String> importColumns=getImportColumn(importValue,true);   
		for(int i=0;i<importColumns.size();i++)
		{
			if(i>0)
			{
				importColumn.append(", ");
			}
			if(importColumns.get(i).equals("adssp.config.quick_enroll.import_types.custom_totp_auth_secret"))
            {
                JSONObject configDetails = com.calvodex.adssp.server.mfa.util.TOTPUtil.getConfigurationDetails(policyId,MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                importColumn.append(MessageFormat.format(resourceBundle.getString(importColumns.get(i)), configDetails.optString("AUTHENTICATOR_NAME")));
            }
            else
            {
                importColumn.append(resourceBundle.getString(importColumns.get(i)));
            }
		}
		return importColumn.toString();
	}
	
	/**
	 * Returns an empty object when the policy has no custom TOTP configuration, and callers rely
	 * on isEmpty to skip it. When a configuration exists, getBoolean throws JSONException if
	 * IS_HARDWARE_TOKEN is absent.
	 */
	public static JSONObject getCustomTotpConfigDetails(Long policyId)
	{
		JSONObject customTotpDetails = new JSONObject();
		JSONObject configDetails = com.calvodex.adssp.server.mfa.util.TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,true);
        if(configDetails != null && !configDetails.isEmpty())
        {
			customTotpDetails.put("DISPLAY_NAME", configDetails.optString("AUTHENTICATOR_NAME"));
			customTotpDetails.put("IS_HARDWARE_TOKEN", configDetails.getBoolean("IS_HARDWARE_TOKEN"));
		}
		return customTotpDetails;
	}
}
