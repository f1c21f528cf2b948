/*
 * Serves the JSON endpoints for composing and sending enrollment notifications and for listing,
 * viewing, saving, toggling and deleting enrollment schedules. Each public method parses the
 * request into a JSON object with CommonUtil.parseRequest, hands the work to
 * EnrollmentNotifyHandler, SchedulerHandler, PolicyHandler or PrivilegeAuthorizer, and always ends
 * by writing one response object with CommonUtil.setResponseJSON. Success is reported under
 * "sSTATUS" and caught exceptions under "eSTATUS", except in getAllSchedulers, which only logs.
 * sendEnrollmentNotification stores the chosen domain and its OU selection in the HTTP session,
 * and getNotificationDetails reads them back to restore the form. The schedule methods check
 * SchedulerHandler.isScheduleModificationAllowed against "SSPEnrollmentScheduler" before they read
 * or change a schedule.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so the single shared object carries no data from one call to the next;
 * everything lives in locals, the session or the called handlers.
 */
public class EnrollmentNotificationServlet
{
    private static Logger out=Logger.getLogger(EnrollmentNotificationServlet.class.getName());
    /**
     * Volatile so that a thread reading a non-null reference in getInstance sees a fully
     * constructed object under double-checked locking.
     */
    private static volatile EnrollmentNotificationServlet instance = null;

    /**
     * The outer null check skips the lock once the instance exists; the inner check, made while
     * holding the class lock, stops two threads that both saw null from each creating an object.
     */
    public static EnrollmentNotificationServlet getInstance()
    {
        if(instance == null) {
            synchronized(EnrollmentNotificationServlet.class) {
                if(instance == null) {
                    instance = new EnrollmentNotificationServlet();
                }
            }
        }
        return instance ;
    }
    /**
     * Builds the send form from the handler's stored notification data and adds the session's
     * saved per-domain OU choices and the access URL settings; a JSONException can escape only
     * from the put in the catch block.
     */
    public void getNotificationDetails(HttpServletRequest aRequest,HttpServletResponse aResponse) throws JSONException{
        JSONObject responseObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        try{
        	// getSession() creates a session when none exists, so the attribute writes below
        	// always have a target.
        	HttpSession session = aRequest.getSession();
            CommonUtil.parseRequest(aRequest, requestObject);
            EnrollmentNotifyHandler.getNotificationDetails(requestObject,responseObject);
            JSONObject mailNotificationDetails = responseObject.getJSONObject("MAIL_NOTIFICATION_DETAILS");
            // getJSONObject and getString throw if the handler left out MAIL_NOTIFICATION_DETAILS
            // or NOTIFICATION_MSG, which sends the request to the catch block; the stored message
            // is passed through removeUnsafeScripts before it reaches the client.
            mailNotificationDetails.put("NOTIFICATION_MSG", CommonUtil.removeUnsafeScripts(aRequest, (mailNotificationDetails.getString("NOTIFICATION_MSG"))));
            responseObject.put("MAIL_NOTIFICATION_DETAILS",mailNotificationDetails);

            // The attribute can also hold null, because sendEnrollmentNotification stores null
            // when a domains request had no DOMAIN_VS_OUS; an empty object is put in its place.
            JSONObject selectedOUs = (JSONObject) aRequest.getSession().getAttribute("ENROLLMENT_NOTIFIER_DOMAIN_VS_OUS");
            if(selectedOUs == null){
            	selectedOUs = new JSONObject();
                session.setAttribute("ENROLLMENT_NOTIFIER_DOMAIN_VS_OUS",selectedOUs);
            }
            if(session.getAttribute("ENROLLMENT_NOTIFIER_SELECTED_DOMAIN") != null){
            	responseObject.put("SELECTED_VALUE",aRequest.getSession().getAttribute("ENROLLMENT_NOTIFIER_SELECTED_DOMAIN"));
            }
            // Each DOMAINS entry is changed in place, so the response carries an OU_DETAILS object
            // for every domain.
            JSONArray domains = responseObject.getJSONArray("DOMAINS");
            for(int i=0;i<domains.length();i++){
            	JSONObject domain = domains.getJSONObject(i);
                // Domains with no saved entry default to inheriting child OUs; for saved entries
                // optBoolean yields false if INHERIT_CHILD_OUS is absent.
                JSONObject ouDetails;boolean inheritChildOus=true;
                JSONArray ousArray; 
                if(selectedOUs.has(domain.optString("DOMAIN_NAME", null))){
                    // For a saved domain, ouDetails is the object held in the session, so the puts
                    // below also change the session copy.
                    ouDetails = selectedOUs.getJSONObject(domain.optString("DOMAIN_NAME", null));
                    ousArray = ouDetails.getJSONArray("OUS_ARRAY");
                    inheritChildOus = ouDetails.optBoolean("INHERIT_CHILD_OUS");
                }else{
                    ouDetails = new JSONObject();
                    ousArray = new JSONArray();
                    // Example: with the session holding
                    // {"a.local":{"OUS_ARRAY":[...],"INHERIT_CHILD_OUS":false}} and DOMAINS
                    // listing a.local and b.local, a.local keeps its array and false, while
                    // b.local gets [] with INHERIT_CHILD_OUS true and IS_ALL_OU_SELECTED true.
                    ouDetails.put("IS_ALL_OU_SELECTED", true);
                }
                // Re-putting the array has no effect for saved entries but is what gives new
                // entries their empty OUS_ARRAY.
                ouDetails.put("OUS_ARRAY",ousArray);
                ouDetails.put("INHERIT_CHILD_OUS",inheritChildOus);
                domain.put("OU_DETAILS",ouDetails);
            }
            JSONObject accessURLProps = AccessURLHandler.getAccessURLProperties();
            String context = accessURLProps.optString("CONTEXT");
            // optString returns "" when CONTEXT is absent, so an empty value means none is stored
            // and the context path is read from server.xml instead.
            if(context.equals(""))
            {
            	context = com.adventnet.sym.adsm.common.server.util.CommonUtil.getContextPathFromServerXml();
            }
           
            // The server.xml lookup may return null, which becomes "" here so CONTEXT is always a
            // trimmed string.
            context = context != null ? context.trim() : "";
            accessURLProps.put("CONTEXT", context);
            // The alert flag is true when at least one computer is counted under "INSTALLED".
            accessURLProps.put("SHOW_HTTPS_ALERT_FOR_GINA", LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0);
            // The value is a resource key, like the status strings set elsewhere in this class.
            accessURLProps.put("GINA_HTTP_ALERT_MESSAGE", "adssp.admin.connection.access_url_alert_gina_with_http");
            responseObject.put("ACCESS_URL_PROPS", accessURLProps);
        }
        catch(Exception e){
            // Keys already put before the failure stay in the response alongside eSTATUS.
            responseObject.put("eSTATUS",e.getMessage());
            out.log(Level.SEVERE,":: Exception in the getNotificationDetails ::"+e.getMessage(),e);
        }
        // Runs after both success and failure, so the client always gets a JSON body.
        CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
    /**
     * SELECTION_TYPE picks the recipients ("policy", "domains", or anything else for explicit
     * addresses and numbers) and MODE picks the channel: 1 calls sendEnrollmentPNReq, 0 mail, 2
     * mobile; any other MODE sends nothing and sets no status.
     */
    public void sendEnrollmentNotification(HttpServletRequest aRequest,HttpServletResponse aResponse) throws JSONException
    {
        JSONObject responseObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        try{
            CommonUtil.parseRequest(aRequest, requestObject);
            String message = requestObject.optString("MESSAGE");
            String subject = requestObject.optString("SUBJECT");
            String target = requestObject.optString("SELECTED_VALUE",null);
            String targetMode = requestObject.optString("SELECTION_TYPE",null);
            String mailList="",mobileNos="";
            String domainName = null;
            ArrayList ousList = null;
            ArrayList policyIds = null;
            // False means child OUs are included unless a policy or the request says otherwise.
            Boolean dontInheritChildOus = false; 
            
            if(targetMode.equalsIgnoreCase("policy")){
            	// A non-numeric SELECTED_VALUE makes parseLong throw, which ends up as eSTATUS.
            	Long policyId = Long.parseLong(target);
            	dontInheritChildOus = "1".equals(MFAUtil.getRequiredPCValue(policyId,"DONT_INHERIT_OUS","SSPPolicyGeneral"));// As policy is involved in target, inheritChildOUs is picked from PC
                // The domain comes from the policy's configuration rather than from the request,
                // and the policy is passed on as a one-element list.
                if(PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)){
                	domainName = (String) AdvancedPolicyHandler.getRequiredPCValue(policyId, "DOMAIN_NAME", "PolicyConfiguration");
                	policyIds = new ArrayList();
                	policyIds.add(policyId);
                }
	            else{
	            	// The thrown message is a resource key, and the catch block returns it as
	            	// eSTATUS.
	            	throw new Exception ("ads.restapi.error.user_not_authorized");
	            }
            }
            else if(targetMode.equalsIgnoreCase("domains")){
                domainName = target;
                if(PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
                	JSONObject domainVsOUs = null;
                    if(requestObject.has("DOMAIN_VS_OUS")){
                        // DOMAIN_VS_OUS arrives as a JSON string and is parsed into an object
                        // keyed by domain name.
                        domainVsOUs = new JSONObject(requestObject.optString("DOMAIN_VS_OUS",null));
                        JSONObject selectedDomainOUs = domainVsOUs.optJSONObject(domainName);
                        // Example: {"a.local":{"INHERIT_CHILD_OUS":false}} with target a.local
                        // gives true; a missing domain entry or a missing flag gives false.
                        dontInheritChildOus = selectedDomainOUs != null && !selectedDomainOUs.optBoolean("INHERIT_CHILD_OUS",true); // Default is allow
                        if(domainVsOUs.has(domainName)){
                           	JSONArray ousArray = domainVsOUs.getJSONObject(domainName).optJSONArray("OUS_ARRAY");
                           	// ousList stays null when the domain lists no OUs, so the handler
                           	// receives null rather than an empty list.
                           	if(ousArray != null && !ousArray.isEmpty()){
                           		ousList = new ArrayList();
                           		for(int i=0;i<ousArray.length();i++){
                           			// An entry without DISTINGUISHED_NAME adds null to the list.
                           			ousList.add(ousArray.getJSONObject(i).optString("DISTINGUISHED_NAME",null));
                          		}
                           	}
                       	}
                    }
                    // Stored before any message is sent, so the selection survives even if sending
                    // fails; a request without DOMAIN_VS_OUS stores null here.
                    aRequest.getSession().setAttribute("ENROLLMENT_NOTIFIER_DOMAIN_VS_OUS",domainVsOUs);
                    aRequest.getSession().setAttribute("ENROLLMENT_NOTIFIER_SELECTED_DOMAIN",domainName);
                }
	           	else{
	            	throw new Exception ("ads.restapi.error.user_not_authorized");
	           	}
            }
        else{
            // Explicit recipients: MAIL_ADDRESSES is passed unchanged (null when absent) and a
            // fixed label is used as the domain name.
            mailList = requestObject.optString("MAIL_ADDRESSES",null);
            // optString yields "" when MOBILE_NUMBERS is absent, so the replaceAll calls always
            // get a string; CR and LF are stripped from the number list.
            mobileNos = (requestObject.optString("MOBILE_NUMBERS")).replaceAll("\n","").replaceAll("\r","");
            domainName = "ADSelfService Plus Authentication";
        }
        // optInt yields 0 when MODE is absent, which selects mail.
        int mode = requestObject.optInt("MODE");
        JSONObject statusJSON = null;
        if(mode == 1){
            statusJSON =EnrollmentNotifyHandler.sendEnrollmentPNReq(domainName,subject,message,targetMode,ousList,policyIds,dontInheritChildOus);
        }
        else if(mode == 0){
            Properties mailProp = ServerUtil.getMailServerSettings();
            Properties mailConfig = new Properties();
            // Only the keys listed in ServerUtil.MAIL_PARAMS are copied into the configuration
            // given to the mail request.
            for(String paramName : ServerUtil.MAIL_PARAMS){
                mailConfig.put(paramName,mailProp.get(paramName));
            }
            mailConfig.put("IMG_ATTACHMENT","true");
            statusJSON = EnrollmentNotifyHandler.sendEnrollmentMailReq(domainName,mailConfig,subject,message,targetMode,mailList,ousList,policyIds,dontInheritChildOus);
        }
        else if(mode == 2){
            // Only the mobile channel URL-decodes the message; mail and the mode 1 request receive
            // it as sent.
            message = URLDecoder.decode(message,"UTF-8");
            statusJSON = EnrollmentNotifyHandler.sendEnrollmentMobileReq(domainName,message,targetMode,mobileNos,ousList,policyIds,dontInheritChildOus);
        }
        if(statusJSON != null){
            // Any STATUS_TYPE other than "FAILURE", including an absent one, counts as success.
            String statusType = statusJSON.optString("STATUS_TYPE").equalsIgnoreCase("FAILURE")?"eSTATUS":"sSTATUS";
            if(statusType.equals("sSTATUS")){
                String statusMessage = statusJSON.optString("MESSAGE","");
                // For the "mailusers" and "mobileusers" targets, the handler's message is replaced
                // by a fixed success key for that channel.
                if(target.equalsIgnoreCase("mailusers")){
                    statusMessage = "adssp.common.text.mail_triggered_successfully";
                }
                else if(target.equalsIgnoreCase("mobileusers")){
                    statusMessage = "adssp.common.text.sms_triggered_successfully";
                }

                responseObject.put(statusType,statusMessage);
            }
            else{
                responseObject.put(statusType,statusJSON.optString("MESSAGE"));
            }
        }
        // Stores the subject and message for this mode whenever both are non-empty, even if
        // statusJSON reported failure; it is skipped only when an exception occurs first.
        if(!subject.isEmpty() && !message.isEmpty()){
            EnrollmentNotifyHandler.setNotificationMessage(subject,message,mode);
        }
        }catch(Exception e){
            // The authorization failures thrown above arrive here, and their resource keys are
            // returned as eSTATUS.
            responseObject.put("eSTATUS",e.getMessage());
            out.log(Level.SEVERE,":: Exception in the sendEnrollmentNotification ::"+e.getMessage(),e);
        }
        CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
    /**
     * Resource keys sent unchanged under HEADER_DETAILS in getAllSchedulers.
     */
    private static final String[] COLUMN_HEADER_NAMES = {
        "adssp.common.text.actions",
        "adssp.common.text.scheduler_name",
        "adssp.reports.common.text.description",
        "adssp.common.text.domain_or_policy_names",
        "adssp.common.text.schedule_frequency",
        "adssp.configuration.tech_side_heading"
    };
    
    /**
     * Lists the current login's enrollment schedules as summary rows. requestObject is never
     * filled from the request, so getScheduledTimeFormat receives an empty object. A failure is
     * only logged, so the client gets whatever keys were set before it, such as HEADER_DETAILS
     * alone.
     */
    public void getAllSchedulers(HttpServletRequest aRequest,HttpServletResponse aResponse)
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try{
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            responseObject.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);
            JSONArray schedulersProp = EnrollmentNotifyHandler.getSchedulersProps(loginId);
            JSONArray allSchedulersGeneralDetails = new JSONArray();
            JSONObject domNameVSDomDispName = DomainUtil.getDomainNameVSDomainDispNameMap();
            for(int i=0;i<schedulersProp.length();i++)
            {
                JSONObject schedulerProp = schedulersProp.optJSONObject(i);
                JSONObject scheduleGeneralDetails = new JSONObject();
                
                scheduleGeneralDetails.put("SCHEDULE_ID",schedulerProp.optString("SCHEDULE_ID"));
                scheduleGeneralDetails.put("SCHEDULE_NAME",schedulerProp.optString("SCHEDULE_NAME"));
                scheduleGeneralDetails.put("DESCRIPTION",schedulerProp.optString("DESCRIPTION"));
                // IS_ENABLED is true only when ADMIN_STATUS equals 3.
                scheduleGeneralDetails.put("IS_ENABLED",schedulerProp.optInt("ADMIN_STATUS")==3);
                scheduleGeneralDetails.put("TECHNICIAN_NAME",schedulerProp.optString("TECHNICIAN_NAME"));
                JSONArray policyIds = schedulerProp.optJSONArray("SCHEDULED_POLICY_IDS");
               	JSONArray domainPolicies = new JSONArray();
                StringBuilder domainPoliciesString = new StringBuilder();
                // A schedule with SCHEDULED_POLICY_IDS is shown as policy-targeted, and any other
                // schedule as domain-targeted; the names are gathered both as a joined string and
                // as an array.
                if(policyIds != null)
                {
                	scheduleGeneralDetails.put("NOTIFICATION_TO", "POLICY");
                	String policyName = "";
             	    // Example: policies named A and B give DOMAIN_POLICIES_STRING "A, B" and
             	    // DOMAIN_POLICIES ["A","B"]; the separator is added only before the second and
             	    // later names.
             	    for(int j = 0;j!=policyIds.length();++j){
                        if(j > 0)
                        {
                            domainPoliciesString.append(", ");
                        }
                        policyName = PolicyHandler.getPolicyName(policyIds.optLong(j));
                        domainPoliciesString.append(policyName);
                        domainPolicies.put(policyName);
                    }
                }
                else
                {
                	// getJSONArray throws when SCHEDULED_DOMAINS is missing, which ends the whole
                	// listing in the catch block.
                	JSONArray domains = schedulerProp.getJSONArray("SCHEDULED_DOMAINS");
                	String domainName = "";
                	String domainDispName = "";
                	if(domains != null)
                    {
                		scheduleGeneralDetails.put("NOTIFICATION_TO", "DOMAIN");
                     	for(int j = 0;j!=domains.length();++j){
                         	if(j > 0)
                            {
                         	    domainPoliciesString.append(", ");
                            }
                         	domainName = domains.getString(j);
                            // Falls back to the raw domain name when the display-name map has no
                            // entry for it.
                            domainDispName = domNameVSDomDispName.optString(domainName, domainName);
                            domainPolicies.put(domainDispName);
                            domainPoliciesString.append(domainDispName);
                         }
                     }
                }
                
                scheduleGeneralDetails.put("SCHEDULE_FREQUENCY",SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));
                scheduleGeneralDetails.put("DOMAIN_POLICIES_STRING",domainPoliciesString.toString());
                scheduleGeneralDetails.put("DOMAIN_POLICIES",domainPolicies);
                allSchedulersGeneralDetails.put(scheduleGeneralDetails);
            }
            responseObject.put("SCHEDULERS_DETAILS",allSchedulersGeneralDetails);
        }
        catch(Exception e){
            out.log(Level.SEVERE,":: Exception in the getAllSchedulers ::"+e.getMessage(),e);
        }
        CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
    /**
     * Deletes the schedule identified by SCHEDULE_ID for the current login id; when the id is
     * absent nothing is deleted and no status key is set.
     */
    public void deleteSchedule(HttpServletRequest aRequest,HttpServletResponse aResponse) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try{
            CommonUtil.parseRequest(aRequest, requestObject);
            if(requestObject.has("SCHEDULE_ID")){
                EnrollmentNotifyHandler.deleteScheduler(requestObject.optLong("SCHEDULE_ID"),AuthUtil.getUserCredential().getLoginId());
                responseObject.put("sSTATUS","adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
            }
        }
        catch(Exception e){
            out.log(Level.SEVERE,":: Exception in the deleteSchedule::"+e.getMessage(),e);
            responseObject.put("eSTATUS",e.getMessage());
        }
        CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
    
    public void toggleScheduleState(HttpServletRequest aRequest,HttpServletResponse aResponse) throws JSONException
    {
    	JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try{
        	CommonUtil.parseRequest(aRequest, requestObject);
        	// optLong yields 0 when SCHEDULE_ID is absent; that 0 still goes through the
        	// permission check, and then the zero test skips the toggle and sets no status.
        	Long schedulerId = requestObject.optLong("SCHEDULE_ID");
            if(!SchedulerHandler.isScheduleModificationAllowed(schedulerId,"SSPEnrollmentScheduler"))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
        	if(schedulerId != 0)
            {
            	SchedulerHandler.enableDisable(requestObject.optLong("SCHEDULE_ID"));
            	responseObject.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
            }
        }
        catch(Exception e)
        {
        	out.log(Level.SEVERE, ":: Exception in the toggleScheduleState::"+e.getMessage(), e);
        	responseObject.put("eSTATUS",e.getMessage());
        }
    	CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
    
    /**
     * Returns one schedule for editing, or default texts from the request's resource bundle when
     * the id is 0 or absent, together with the policy list, domains, mail server state and access
     * URL settings.
     */
    public void getScheduleDetails(HttpServletRequest aRequest,HttpServletResponse aResponse) throws JSONException
    {
    	JSONObject requestObject = new JSONObject();
    	JSONObject responseObject = new JSONObject();
    	try
    	{
    		CommonUtil.parseRequest(aRequest, requestObject);
    		Long scheduleId = requestObject.optLong("SCHEDULE_ID");
    		if(!SchedulerHandler.isScheduleModificationAllowed(scheduleId,"SSPEnrollmentScheduler"))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
    		JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();
    		JSONObject schedulerProp;
    		if(scheduleId > 0)
    		{
    			schedulerProp = EnrollmentNotifyHandler.getSchedulerProps(scheduleId,AuthUtil.getUserCredential().getLoginId());
    			if(schedulerProp != null)
                { 
                    schedulerProp.put("SCHEDULE_FREQUENCY",SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));
                    
                    // Schedules saved without push fields reuse the mail subject and content as
                    // push defaults.
                    if(!schedulerProp.has("PUSH_CONTENT")){
                    	 schedulerProp.put("PUSH_CONTENT",schedulerProp.optString("MAIL_CONTENT",null));
                         schedulerProp.put("PUSH_SUBJECT",schedulerProp.optString("MAIL_SUBJECT",null));
                    }
                    // NOTIFY_VIA is a bit mask: 1 = mail, 2 = SMS, 4 = push notification
                    int notifyVia = schedulerProp.optInt("NOTIFY_VIA");
                    // Example: NOTIFY_VIA 5 gives push and mail true and SMS false.
                    schedulerProp.put("IS_PUSH_ENABLED",(notifyVia&4)==4);
                    schedulerProp.put("IS_MAIL_ENABLED",(notifyVia&1)==1);
                    schedulerProp.put("IS_SMS_ENABLED",(notifyVia&2)==2);
                }
    		}
    		else
    		{
    			ADSSPResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(requestObject);
    			schedulerProp = new JSONObject();
    			schedulerProp.put("MAIL_SUBJECT",resourceBundle.getString("adssp.admin.policies.enroll_settings.from_enroll_req") );
    			schedulerProp.put("MAIL_CONTENT",resourceBundle.getString("adssp.admin.policies.enroll_settings.mail_body"));
    			schedulerProp.put("PUSH_SUBJECT",resourceBundle.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.subject_mobile_push"));
    			schedulerProp.put("PUSH_CONTENT",resourceBundle.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.message_mobile_push"));
    			schedulerProp.put("SMS_CONTENT",resourceBundle.getString("adssp.admin.policies.enroll_settings.sms_content"));
    			// A new schedule starts with an empty list here.
    			schedulerProp.put("DOMAIN_VS_DONT_INHERIT_OUS", new ArrayList());
    		}
    		String mailServer = (String)ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER");
            // The mail server counts as configured only when MAIL_SERVER is present and non-empty.
            responseObject.put("IS_MAIL_SERVER_CONFIGURED",mailServer != null && !"".equals(mailServer));
            
    		// Appends each saved policy that getAllPoliciesWithEnrollPermission did not return, by
    		// id and name, so ENROLLMENT_ENABLED_POLICIES contains every policy the schedule
    		// targets.
    		if(schedulerProp.has("SCHEDULED_POLICY_IDS") && (schedulerProp.getJSONArray("SCHEDULED_POLICY_IDS")).length()>0)
    		{	
    			JSONArray scheduledPolicies = schedulerProp.getJSONArray("SCHEDULED_POLICY_IDS");
    			
    			for(int i=0 ; i<scheduledPolicies.length();i++)
    			{
    				Long policyId = scheduledPolicies.optLong(i);
    				boolean isSavedPolicyPresent = false;

    		 	    for(int j = 0;j!=enrollmentEnabledPolicies.length();++j )
                    {
    		 	    	JSONObject enrollmentEnabledPolicy = enrollmentEnabledPolicies.getJSONObject(j);
    		 	    	
    		 	    	// Matches by comparing each returned POLICY_ID with the saved id; the
    		 	    	// inner loop stops at the first match.
    		 	    	if(enrollmentEnabledPolicy.optLong("POLICY_ID")==policyId)
    		 	    	{
    		 	    		isSavedPolicyPresent = true;
    		 	    		break;
    		 	    	}
                    }
    		 	    if(!isSavedPolicyPresent)
    		 	    {
    		 	    	JSONObject policyObject = new JSONObject();
    		 	    	policyObject.put("POLICY_ID",policyId);
    		 	    	policyObject.put("POLICY_NAME", PolicyHandler.getPolicyName(policyId));
    		 	    	
    		 	    	enrollmentEnabledPolicies.put(policyObject);
    		 	    }
    			}
    		}
            // getString throws if MAIL_CONTENT is missing; new schedules always have it from the
            // defaults, and the text is passed through removeUnsafeScripts before it is returned.
            schedulerProp.put("MAIL_CONTENT", CommonUtil.removeUnsafeScripts(aRequest, (schedulerProp.getString("MAIL_CONTENT"))));
            responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
            responseObject.put("SCHEDULE_DETAILS", schedulerProp);
            responseObject.put("DOMAINS", DomainHandler.getDomainListObject());
            JSONObject accessURLProps = AccessURLHandler.getAccessURLProperties();
            accessURLProps.put("SHOW_HTTPS_ALERT_FOR_GINA", LogonAgentInstallationHandler.getComputersCount("INSTALLED") > 0);
            accessURLProps.put("GINA_HTTP_ALERT_MESSAGE", "adssp.admin.connection.access_url_alert_gina_with_http");
            responseObject.put("ACCESS_URL_PROPS", accessURLProps);
    	}
    	catch(Exception e)
    	{
    		out.log(Level.SEVERE, ":: Exception in the getScheduleDetails::"+e.getMessage(),e);
        	responseObject.put("eSTATUS",e.getMessage());
    	}
    	CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
    
    /**
     * Checks that the user may use the chosen targets and may change the schedule, then saves it
     * if the name is non-blank and not taken; a blank name saves nothing and sets no status.
     */
    public void saveScheduleDetails(HttpServletRequest aRequest,HttpServletResponse aResponse) throws JSONException
    {
    	JSONObject requestObject = new JSONObject();
    	JSONObject responseObject = new JSONObject();
    	try
    	{
    		CommonUtil.parseRequest(aRequest, requestObject);
    		String notificationFilter = requestObject.optString("NOTIFICATION_FILTER");
    		Long schedulerId = requestObject.optLong("SCHEDULE_ID");
    		// Only the "DOMAIN" and "POLICY" filters get a target authorization check; any other
    		// filter goes straight to the schedule check.
    		if(notificationFilter.equalsIgnoreCase("DOMAIN"))
    		{
    			JSONArray domains = new JSONArray(requestObject.optString("DOMAINS"));
    			if(!PrivilegeAuthorizer.isAuthorizedDomains(domains))
                {
                	throw new ADSSPException("adssp.login.permission_denied_contact_admin");
                }
    		}
    		else if(notificationFilter.equalsIgnoreCase("POLICY"))
    		{
    			// SCHEDULED_POLICY_IDS arrives as a JSON string and is converted to a long array
    			// for the policy check.
    			JSONArray policies = new JSONArray(requestObject.optString("SCHEDULED_POLICY_IDS"));
    			if(!PrivilegeAuthorizer.isAuthorizedForPolicy(JSONUtil.toLongArray(policies)))
                {
                	throw new ADSSPException("adssp.login.permission_denied_contact_admin");
                }
    		}
    			
    		if(!SchedulerHandler.isScheduleModificationAllowed(schedulerId,"SSPEnrollmentScheduler"))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
    		if(!requestObject.optString("SCHEDULE_NAME").trim().isEmpty())
    		{
    			// isSchedulerNameExist receives the schedule id as well as the name.
    			if(!SchedulerHandler.isSchedulerNameExist(requestObject.optLong("SCHEDULE_ID"),requestObject.optString("SCHEDULE_NAME", null)))
    			{
    				EnrollmentNotifyHandler.setSchedulerProps(aRequest,requestObject);
    				// SCHEDULE_ID 0 selects the "created" suffix and any other id "updated"; for
    				// example, id 0 gives
    				// "adssp.admin.policies.scheduler.soon_to_expire_success_created".
    				responseObject.put("sSTATUS","adssp.admin.policies.scheduler.soon_to_expire_success_"+(requestObject.optLong("SCHEDULE_ID")== 0 ?"created":"updated")  );	
    			}
    			else
    			{
    				responseObject.put("eSTATUS","adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist");
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		out.log(Level.SEVERE, ":: Exception in the saveScheduleDetails::"+e.getMessage(),e);
        	responseObject.put("eSTATUS",e.getMessage());
    	}
        CommonUtil.setResponseJSON(aRequest, aResponse, responseObject);
    }
}
