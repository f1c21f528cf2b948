/*
 * Sends enrollment notifications by mail, SMS and mobile push to users who have not enrolled,
 * keeps the default notification texts per mode, and stores and reads the enrollment scheduler
 * records. The mail and SMS senders take recipients either from a typed, comma-separated list or
 * from getUsersList, which reads non-enrolled users of OUs or of policy OUs and groups and splits
 * them into users with a contact and users without one. They then send, audit the users without a
 * contact in batches, and answer with a JSON holding MESSAGE and STATUS_TYPE. The push senders use
 * getMobPNUsersList, send through SendPushNotification and hand the returned delivery details to
 * auditProcess. setSchedulerProps registers the schedule with SchedulerHandler first and then
 * inserts the SSPEnrollmentScheduler row under the returned id, which getSchedulersProps later
 * joins with AaaLogin for display.
 */
package com.calvodex.adssp.server.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollHandler;
import com.adventnet.sym.adsm.common.server.util.EnrollmentNotificationUtil;
import com.adventnet.sym.adsm.common.server.util.FormatUtil;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.common.LHSMenuHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.enrollment.NonEnrolledUsersReportUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the only state is the constants and the logger, so callers use the
 * class directly without creating an instance; the implemented interface contributes push
 * notification constants.
 */
public class EnrollmentNotifyHandler implements PushNotificationConstants
{
	private static final Logger LOGGER = Logger.getLogger(EnrollmentNotifyHandler.class.getName());

	/**
	 * Table holding one row per enrollment schedule, keyed by SCHEDULE_ID and owned through
	 * LOGIN_ID.
	 */
	public static final String SSP_ENROLLMENT_SCHEDULER = "SSPEnrollmentScheduler";
	/**
	 * Table of stored notification texts, one row per NOTIFY_MODE; getNotificationDetails looks
	 * the stored SUBJECT and NOTIFICATION_MSG values up in the resource bundle as keys.
	 */
	public static final String NOTIFICATION_TEXT_TABLE = "SSPEnrollmentNotificationText";
	/**
	 * Class name that setSchedulerProps hands to SchedulerHandler.getTaskID to find the task the
	 * schedule runs.
	 */
	public static final String TASK_CLASS = "com.calvodex.adssp.server.taskengine.EnrollmentNotificationTask";
	
	/**
	 * Codes stored in the NOTIFY_MODE column: mail 0, push 1, SMS 2.
	 */
	public static final int MAIL_NOTIFICATION = 0;
	public static final int SMS_NOTIFICATION = 2;
	public static final int PUSH_NOTIFICATION = 1;
	/**
	 * NOTIFY_VIA codes are powers of two and differ from the NOTIFY_MODE codes above (push is 4
	 * here but 1 there), so the two sets must not be mixed.
	 */
	public static final int NOTIFY_VIA_PUSH = 4;
    public static final int NOTIFY_VIA_SMS = 2;
    public static final int NOTIFY_VIA_MAIL = 1;
    public static final PatternMatcherWrapper MAIL_REGEX = new PatternMatcherWrapper("^[a-zA-Z0-9]([\\w\\-\\.\\+\\']*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,8}(\\.[a-zA-Z]{2}){0,2})$");
    /**
     * The character class admits only digits, '+', '(', ')', '-' and space, so a number such as
     * "+1 (555) 010-2000" passes while one with letters does not.
     */
    public static final PatternMatcherWrapper MOBILE_REGEX = new PatternMatcherWrapper("[0-9+\\(\\-) ]+");
	/**
	 * Module name that setSchedulerProps stores as SCHEDULER_MODULE so the scheduler knows which
	 * module owns the schedule.
	 */
	public static final String ENROLLMENT_SCHEDULER_MODULE = "EnrollmentScheduler";
	/**
	 * Column name shared by the reads and the delete-then-insert of the notification text table.
	 */
	public static final String NOTIFY_MODE = "NOTIFY_MODE";

	/**
	 * Turns push delivery details into one audit entry per device, keyed by DEVICE_TOKEN, and
	 * writes them either to the notification audit logs or to the soon-to-expire delivery report.
	 * Each element must carry DEVICE_TOKEN, NAME, DOMAIN_NAME and STATUS, because Hashtable and
	 * Properties throw on null keys and values, and must carry SENT_TIME and DELIVERED_TIME,
	 * because getLong throws when they are missing. Two entries with the same token collapse into
	 * the last one.
	 */
	public static void auditProcess(JSONArray notifiedUserList,Hashtable notificationProps) throws Exception
	{
		Hashtable auditProps = new Hashtable();
		int length = notifiedUserList.length();
		for(int i=0;i<length;i++)
		{
			Properties p = new Properties();
			JSONObject userProp = notifiedUserList.getJSONObject(i);
			String mDeviceToken= userProp.optString("DEVICE_TOKEN", null);
			p.put("NAME", userProp.optString("NAME", null));
			p.put("DOMAIN_NAME",userProp.optString("DOMAIN_NAME", null));
			p.put("STATUS",userProp.optString("STATUS", null));
			p.put("MAIL_SENT_TIME", userProp.getLong("SENT_TIME"));
			p.put("DELIVERED_TIME", userProp.getLong("DELIVERED_TIME"));
			// notificationProps must hold ACTION_NAME and NOTIFICATION_FROM; calling toString on a
			// missing entry throws NullPointerException.
			p.put("ACTION_NAME", notificationProps.get("ACTION_NAME").toString());
			// This writes "0" into the caller's table, so the value stays for later loop passes
			// and for the caller. In free-tool mode it replaces any id the caller supplied.
			if(!notificationProps.containsKey("UNIQUE_GENERATION_ID") || LicenseUtil.isFreeToolModule())
			{
			    notificationProps.put("UNIQUE_GENERATION_ID", "0");
			}
			p.put("UNIQUE_GENERATION_ID", notificationProps.get("UNIQUE_GENERATION_ID").toString());
			// A missing PROVIDER_NAME gives null, and getNotifyType then returns an empty string
			// from its catch.
			p.put("NOTIFICATION_TYPE", getNotifyType(userProp.optString("PROVIDER_NAME", null)));            
			JSONObject sentToObject = new JSONObject();
	        // The empty object is passed to AuditAPI together with the device's status and model
	        // and is then stored under NOTIFICATION_SENT_TO.
	        AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, userProp.optString("STATUS"), userProp.optString("DEVICE_MODEL"));
	        p.put("NOTIFICATION_SENT_TO",sentToObject);
	        // The empty-string default matters because Properties rejects a null value.
	        p.put("SCHEDULE_NAME", notificationProps.getOrDefault("SCHEDULE_NAME", ""));
	        if(notificationProps.get("SCHEDULE_ID") != null)
	        {
	            p.put("SCHEDULE_ID", (Long)notificationProps.get("SCHEDULE_ID"));
	        }
	        // A MAIL_SENT_TIME supplied by the caller replaces the per-device SENT_TIME stored a
	        // few lines above.
	        if(notificationProps.get("MAIL_SENT_TIME") != null)
            {
                p.put("MAIL_SENT_TIME", (Long)notificationProps.get("MAIL_SENT_TIME"));
            }
	        auditProps.put(mDeviceToken, p);
	    }
		// An empty delivery list writes no audit entries at all. Only the two named sources go to
		// the audit logs; every other NOTIFICATION_FROM value goes to the soon-to-expire report.
		if(!auditProps.isEmpty()){
		    if(notificationProps.get("NOTIFICATION_FROM").toString().equals("QUICK_ENROLLMENT") || notificationProps.get("NOTIFICATION_FROM").toString().equals("MFA_NOTIFICATION")){
	            AuditAPI.addNotificationAuditLogs(auditProps);
	        }
		    else {
		        SoonToExpireHandler.addSTEPushNotificationDeliveryReport(auditProps);
		    }
		}
	}
	
	/**
	 * Maps a push provider name to the audit key for the notification type. Only "ANDROID" (any
	 * case) gives the Android key, and every other name gives the iOS key. A null name throws
	 * inside the try, and the catch returns the empty string.
	 */
	public static String getNotifyType(String providerName)
	{
		String notificationtype = "";
		try {
			if(providerName.equalsIgnoreCase("ANDROID"))
			{
				notificationtype = "adssp.reports.audit_report.notification_delivery_report.android.push_notification";
			}
			else{
				notificationtype = "adssp.reports.audit_report.notification_delivery_report.ios.push_notification";
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getNotifyType", e);
		}
		return notificationtype;
	}
	

    /**
     * Concatenates DOMAIN_NAME from every ADSMDomainConfiguration row, each followed by one space,
     * so two rows give "a.local b.local " with a trailing space. No rows, or any error, gives the
     * empty string. The push senders pass the result to SendPushNotification.
     */
    public static String getMachineDomainNames()
    {
        String ADSM_DOMAIN_CONFIGURATION = "ADSMDomainConfiguration";
        String domainNames = "";
        try
        {
            DataObject obj = CommonUtil.getPersistence().get(ADSM_DOMAIN_CONFIGURATION,(Criteria)null);
            if(!obj.isEmpty())
            {
                for(Iterator it = obj.getRows(ADSM_DOMAIN_CONFIGURATION); it.hasNext();)
                {
                    Row r = (Row)it.next();
                    domainNames += r.get("DOMAIN_NAME")+" ";
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getMachineDomainNames method :: "+e.getMessage(), e);
        }
        return domainNames;
    }
    /**
     * Fills responseObject with the mail, push and SMS texts for the enrollment notification
     * screen, plus the policies that allow enrollment, the domain list and the current login's
     * default domain. Bundle defaults are set first and stored rows override them, so an empty
     * table leaves the defaults in place.
     */
    public static void getNotificationDetails(JSONObject requestObject,JSONObject responseObject) throws Exception
    {
        DataObject obj = CommonUtil.getPersistence().get(NOTIFICATION_TEXT_TABLE,(Criteria)null);
        JSONObject pushNotificationText = new JSONObject();
        JSONObject mailNotificationText = new JSONObject();
        JSONObject smsNotificationText = new JSONObject();
        boolean isContentPresent;
        boolean isSubjectPresent;
        // The bundle follows the request's locale, so both the defaults and the stored keys
        // resolve in the caller's language.
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        
        pushNotificationText.put("NOTIFICATION_MSG", rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.message_mobile_push"));
        pushNotificationText.put("SUBJECT", rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.subject_mobile_push"));
        
        mailNotificationText.put("NOTIFICATION_MSG", rb.getString("adssp.admin.policies.enroll_settings.mail_body"));
        mailNotificationText.put("SUBJECT", rb.getString("adssp.admin.policies.enroll_settings.from_enroll_req"));
        
        smsNotificationText.put("NOTIFICATION_MSG", rb.getString("adssp.admin.policies.enroll_settings.sms_content"));
        
        if(!obj.isEmpty())
        {
            for(Iterator notifyTextIterator = obj.getRows(NOTIFICATION_TEXT_TABLE);notifyTextIterator.hasNext();)
            {
                Row notifyTextRow = (Row)notifyTextIterator.next();
                // The mode is parsed from its string form, so a null NOTIFY_MODE becomes "null"
                // and the NumberFormatException escapes to the caller.
                int notifyMode = Integer.parseInt(String.valueOf(notifyTextRow.get(NOTIFY_MODE)));
                isContentPresent = notifyTextRow.get("NOTIFICATION_MSG")!=null;
                isSubjectPresent = notifyTextRow.get("SUBJECT")!=null;
                // Push and mail rows override only when both subject and message are present,
                // while SMS needs only a message. A row with any other mode is ignored. If several
                // rows share a mode, the last one read wins.
                if(notifyMode == PUSH_NOTIFICATION && isSubjectPresent && isContentPresent)
                {
                    pushNotificationText.put("NOTIFICATION_MSG", rb.getString(notifyTextRow.get("NOTIFICATION_MSG").toString()));
                    pushNotificationText.put("SUBJECT", rb.getString(notifyTextRow.get("SUBJECT").toString()));
                }
                else if(notifyMode == MAIL_NOTIFICATION && isSubjectPresent && isContentPresent)
                {
                    mailNotificationText.put("NOTIFICATION_MSG", rb.getString(notifyTextRow.get("NOTIFICATION_MSG").toString()));
                    mailNotificationText.put("SUBJECT", rb.getString(notifyTextRow.get("SUBJECT").toString()));
                }
                else if(notifyMode == SMS_NOTIFICATION && isContentPresent)
                {
                    smsNotificationText.put("NOTIFICATION_MSG",rb.getString(notifyTextRow.get("NOTIFICATION_MSG").toString()));
                }
            }
        }
        responseObject.put("MAIL_NOTIFICATION_DETAILS",mailNotificationText);
        responseObject.put("PUSH_NOTIFICATION_DETAILS",pushNotificationText);
        responseObject.put("SMS_NOTIFICATION_DETAILS",smsNotificationText);
        
        responseObject.put("ENROLLMENT_ENABLED_POLICIES",PolicyHandler.getAllPoliciesWithEnrollPermission());
        responseObject.put("DOMAINS",DomainHandler.getDomainListObject());
        responseObject.put("SELECTED_VALUE",DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId()));
        // The notification type is sent as the string "0" and child OU inheritance as enabled, and
        // these serve as the screen's initial selections.
        responseObject.put("NOTIFICATION_TYPE","0");
        responseObject.put("DONT_INHERIT_OUS",false);
    }
    
    /**
     * Replaces the stored text for one mode by deleting its rows and inserting a single new one,
     * which keeps at most one row per mode for getNotificationDetails. The subject may be null, as
     * it is for SMS. Errors are only logged, so the caller cannot tell that a save failed. If the
     * delete succeeds and the add fails, that mode falls back to the bundle defaults.
     */
    public static void setNotificationMessage(String subject,String message,int mode)
    {
        try
        {
            DBUtil.delete(NOTIFICATION_TEXT_TABLE, NOTIFY_MODE, mode, 0);
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            Row row = new Row(NOTIFICATION_TEXT_TABLE);
            row.set("SUBJECT", (Object)subject);
            row.set("NOTIFICATION_MSG",(Object)message);
            row.set(NOTIFY_MODE, (Object)mode);
            dataObject.addRow(row);
            DBUtil.getPersistence().add(dataObject);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in setNotificationMessage", e);
        }
    }

    /**
     * Returns the first matching schedule, or null when the login cannot see that id, because
     * optJSONObject(0) on an empty array gives null.
     */
    public static JSONObject getSchedulerProps(Long scheduleId,Long loginId)
    {
         return getSchedulersProps(scheduleId, loginId).optJSONObject(0);
    }

    public static JSONArray getSchedulersProps(Long loginId)
    {
    	return getSchedulersProps(null, loginId);
    }
    
    /**
     * Reads enrollment schedules joined with their owner's AaaLogin row and enriches each one with
     * SchedulerHandler's schedule properties. A login that is neither null nor the default admin
     * sees only its own schedules, and a non-null scheduleId narrows the result to one. On any
     * exception the error is logged and the schedules gathered so far are returned.
     */
    public static JSONArray getSchedulersProps(Long scheduleId,Long loginId)
    {
        JSONArray schedulersProps = new JSONArray();
        try
        {
            // The owner's locale is used only to resolve the default SMS text below.
            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
        	Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        	
        	Criteria crit = null;
        	// AaaLogin is fetched in the same call so that each schedule's owner row can be found
        	// in the same DataObject without another query.
        	String[] tableList = {SSP_ENROLLMENT_SCHEDULER,"AaaLogin"};
        	java.util.List tableNames = new ArrayList();
        	tableNames.addAll(Arrays.asList(tableList));
        	if(loginId!=null && !ADSSPRoleHandler.isDefaultAdmin(loginId))
        	{
        		crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"LOGIN_ID"),loginId,QueryConstants.EQUAL);
        	}
        	if(scheduleId!=null)
        	{
        		Criteria schCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
        		// With both filters present the criteria are ANDed. For example, login 5 that is
        		// not the default admin asking for schedule 9 gets only rows with LOGIN_ID 5 and
        		// SCHEDULE_ID 9.
        		crit = crit!=null ? crit.and(schCrit) : schCrit;
        	}
            DataObject obj = CommonUtil.getPersistence().get(tableNames,crit);
            if(!obj.isEmpty())
            {
                for(Iterator iterator = obj.getRows(SSP_ENROLLMENT_SCHEDULER);iterator.hasNext();)
                {
                    Row r = (Row)iterator.next();
                    Long schId = (Long)r.get("SCHEDULE_ID");
                    Row row = obj.getRow("AaaLogin",new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),r.get("LOGIN_ID"),QueryConstants.EQUAL));
                    JSONObject props = new JSONObject();
                    props.put("SCHEDULE_ID",schId);
                    props.put("CREATED_TIME",r.get("CREATED_TIME"));
                    props.put("MODIFIED_TIME",r.get("MODIFIED_TIME"));
                    props.put("LOGIN_ID",r.get("LOGIN_ID"));
                    props.put("MAIL_SUBJECT",r.get("MAIL_SUBJECT"));
                    props.put("MAIL_CONTENT",r.get("MAIL_CONTENT"));
                    props.put("PUSH_SUBJECT",r.get("PUSH_SUBJECT"));
                    props.put("PUSH_CONTENT",r.get("PUSH_CONTENT"));
                    // SMS_CONTENT is read through a helper given the row, the column and a bundle
                    // key for the default text.
                    props.put("SMS_CONTENT",com.calvodex.adssp.server.util.CommonUtil.getValueFromRowOrPropertyFile(r, "SMS_CONTENT", "adssp.admin.policies.enroll_settings.sms_content", rb));
                    props.put("NOTIFY_VIA",r.get("NOTIFY_VIA"));
                   
                    // Self-service users show their translated domain name, and technicians show
                    // the domain display name. An empty domain name for a self-service user
                    // becomes null and is printed as "user1 (null)".
                    if(ADSSPRoleHandler.isADSSPUser((Long) r.get("LOGIN_ID")))
        			{
                    	String domainName = (String)row.get("DOMAINNAME");
                    	domainName = !StringUtil.isEmpty(domainName) ? com.calvodex.adssp.server.util.CommonUtil.adSelfServiceUserDomainNameTranslation(domainName) : null;
        				props.put("TECHNICIAN_NAME", row.get("NAME")+" ("+domainName+")"); 
        			}
                    else
                    {
                    	props.put("TECHNICIAN_NAME", row.get("NAME")+" ("+ DomainUtil.getDomainData((String)row.get("DOMAINNAME"), "DOMAIN_DISPLAY_NAME") +")");
                    }
                    // SchedulerHandler returns the object to keep, so props is replaced instead of
                    // being mutated in place.
                    props = SchedulerHandler.getInstance().getSchedulerProps(schId,props,true);
                    schedulersProps.put(props);
                }
            }
        }catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getSchedulersProps", e);
        }
        return schedulersProps;
    }
    /**
     * Deletes a schedule only when its row has both the given SCHEDULE_ID and LOGIN_ID, so a login
     * can delete only schedules it owns; otherwise an ADSSPException with the no-privilege key is
     * thrown. If SchedulerHandler reports that the delete did not happen, ownership of the row
     * moves to the default admin instead.
     */
    public static void deleteScheduler(Long scheduleId,Long loginId) throws Exception
    {
        String domainName = DomainHandler.getDomainName(loginId);
        Criteria crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"LOGIN_ID"),loginId,QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
        DataObject obj = DBUtil.getDataObject(SSP_ENROLLMENT_SCHEDULER,crit);
        if(!obj.isEmpty())
        {
            if(!SchedulerHandler.deleteScheduler(scheduleId,domainName,DomainHandler.getAllowedDomainList(loginId)))
            {
                SchedulerHandler.changeScheduleOwner(SSP_ENROLLMENT_SCHEDULER, crit,"LOGIN_ID",TechnicianUtil.getDefaultAdminLoginId());
            }
        }
        else
        {
            throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege"); 
        }
    }

    /**
     * Creates or edits an enrollment schedule from the request JSON. SchedulerHandler registers
     * the schedule first and returns its id, and only then is the SSPEnrollmentScheduler row
     * inserted under that id, so the row and the scheduler entry share one key.
     */
    public static void setSchedulerProps(HttpServletRequest request,JSONObject requestObject) throws Exception
    {
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        // optLong yields 0 for a missing id, and 0 marks a new schedule.
        Long scheduleId = requestObject.optLong("SCHEDULE_ID");
        Long createdTime = System.currentTimeMillis();
        Long taskId = SchedulerHandler.getInstance().getTaskID(TASK_CLASS);
        if(!scheduleId.equals(0L))
        {
            Criteria scheduleCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
            DataObject scheduleObj = CommonUtil.getPersistence().get(SSP_ENROLLMENT_SCHEDULER,scheduleCrit);
            // For an existing schedule the original owner and creation time are kept, so editing
            // by another login does not move ownership or reset CREATED_TIME.
            if(!scheduleObj.isEmpty())
            {
                Row r = scheduleObj.getRow(SSP_ENROLLMENT_SCHEDULER);
                loginId = (Long)r.get("LOGIN_ID");
                createdTime = (Long)r.get("CREATED_TIME");
            }
        }
        String schType = requestObject.optString("SCHEDULE_TYPE");
        Long timeOfDay = requestObject.optLong("TIME_OF_DAY");
        Long minOfHour = requestObject.optLong("MINS_OF_HOUR");
        java.util.List policyIds = new ArrayList();
        // The policy ids arrive as a JSON array in string form, so "[3,7]" becomes the Long values
        // 3 and 7.
        if(requestObject.has("SCHEDULED_POLICY_IDS"))
        {
        	JSONArray ids = new JSONArray(requestObject.optString("SCHEDULED_POLICY_IDS"));
        	for(int i=0;i<ids.length();i++)
        	{
        		policyIds.add(ids.optLong(i));
        	}
        }
        JSONObject scheduleProps = new JSONObject();
        scheduleProps.put("LOGIN_ID",loginId);
        scheduleProps.put("TASK_ID",taskId);
        scheduleProps.put("SCHEDULE_ID",scheduleId);
        scheduleProps.put("CREATED_TIME",createdTime);
        scheduleProps.put("SCHEDULE_NAME",requestObject.optString("SCHEDULE_NAME",null));
        scheduleProps.put("DESCRIPTION",requestObject.optString("DESCRIPTION"));
        scheduleProps.put("SCHEDULE_TYPE",schType);
        // Day of month and day of week both default to 1 when absent.
        scheduleProps.put("DATE_OF_MONTH",requestObject.optInt("DATE_OF_MONTH",1));
        scheduleProps.put("DAY_OF_WEEK",requestObject.optInt("DAY_OF_WEEK",1));
        scheduleProps.put("TIME_OF_DAY",timeOfDay);
        scheduleProps.put("MINS_OF_HOUR",minOfHour);
        scheduleProps.put("ADMIN_STATUS",3);
        // With org.json, putting a null value removes the key, so request fields that are absent
        // leave these keys out of scheduleProps.
        scheduleProps.put("MAIL_SUBJECT",requestObject.optString("MAIL_SUBJECT",null));
        scheduleProps.put("MAIL_CONTENT",requestObject.optString("MAIL_CONTENT",null));
        scheduleProps.put("PUSH_SUBJECT",requestObject.optString("PUSH_SUBJECT",null));
        scheduleProps.put("PUSH_CONTENT",requestObject.optString("PUSH_CONTENT",null));
        scheduleProps.put("SMS_CONTENT",requestObject.optString("SMS_CONTENT",null));
        scheduleProps.put("MAPPING_POLICIES",policyIds);
        scheduleProps.put("NOTIFY_VIA",requestObject.optInt("NOTIFY_VIA"));
        if(requestObject.has("DOMAINS"))
        	scheduleProps.put("DOMAINS",new JSONArray(requestObject.optString("DOMAINS")));
        
        // The notification filter and time settings are also passed as default task properties so
        // the scheduled task receives them.
        JSONObject defTaskProps = new JSONObject();
        defTaskProps.put("NOTIFICATION_FILTER",requestObject.optString("NOTIFICATION_FILTER",null));
        defTaskProps.put("TIME_OF_DAY",timeOfDay);
        defTaskProps.put("MINS_OF_HOUR",minOfHour);
        scheduleProps.put("DEFAULT_TASK_PROPS",defTaskProps);
        scheduleProps.put("SCHEDULER_MODULE",ENROLLMENT_SCHEDULER_MODULE);
        // The returned id, not scheduleProps' SCHEDULE_ID (which is 0 for a new schedule), keys
        // the table row.
        Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, scheduleProps, false);
        DataObject obj = CommonUtil.getPersistence().constructDataObject();
        updateEnrollmentSchedulerTable(scheduleProps,obj,schId);
        CommonUtil.getPersistence().add(obj);
    }
    
    /**
     * Adds one SSPEnrollmentScheduler row built from props to obj; the caller persists obj.
     * MODIFIED_TIME is always the current time, while CREATED_TIME is copied from props. props.get
     * throws JSONException for any missing key, and the catch then logs the error and adds no row.
     */
    public static void updateEnrollmentSchedulerTable(JSONObject props,DataObject obj,Object scheduleId)
    {
        try
        {
            Row r = new Row(SSP_ENROLLMENT_SCHEDULER);
            r.set("SCHEDULE_ID",scheduleId);
            r.set("CREATED_TIME",props.get("CREATED_TIME"));
            r.set("MODIFIED_TIME",System.currentTimeMillis());
            r.set("LOGIN_ID",props.get("LOGIN_ID"));
            r.set("MAIL_SUBJECT",props.get("MAIL_SUBJECT"));
            r.set("MAIL_CONTENT",props.get("MAIL_CONTENT"));
            r.set("PUSH_SUBJECT",props.get("PUSH_SUBJECT"));
            r.set("PUSH_CONTENT",props.get("PUSH_CONTENT"));
            r.set("SMS_CONTENT",props.get("SMS_CONTENT"));
            r.set("NOTIFY_VIA",props.get("NOTIFY_VIA"));
            obj.addRow(r);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateEnrollmentSchedulerTable", e);
        }
    }
    
    /**
     * Convenience form for an interactive send: the numbers are split on commas (spaces are kept
     * and are allowed by MOBILE_REGEX), with no scheduler flag and an empty schedule name.
     */
    public static JSONObject sendEnrollmentMobileReq(String domainName,String mobileText,String toAddress,String mobileNos,ArrayList ouList,ArrayList policyIds,Boolean dontInheritChildOUs) {
       
        return sendEnrollmentMobileReq(domainName, mobileText, toAddress, mobileNos.split(","), ouList, policyIds, false, dontInheritChildOUs, "");
    }
    
    /**
     * Sends the enrollment SMS and returns a JSON with MESSAGE (a bundle key or a formatted text)
     * and STATUS_TYPE. toAddress "users" means typed numbers, and "domains" means the OUs in
     * ouList. Any other value means policy-based recipients, read only when policyIds is not
     * empty. Users without a mobile number are audited with an invalid-contact status.
     */
    public static JSONObject sendEnrollmentMobileReq(String domainName,String mobileText,String toAddress,String mobileNos[],ArrayList ouList,ArrayList policyIds, Boolean isScheduler,Boolean dontInheritChildOUs, String scheduleName) 
    {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // "{0}" is replaced with the report menu id as plain text before MessageFormat runs, and
        // MessageFormat then fills in the remaining argument.
        String message = MessageFormat.format(rb.getString("adssp.common.text.sms_sent_success_check_notification").replace("{0}", String.valueOf(LHSMenuHandler.getReportMenuID(Integer.valueOf(110)))),"4413477363710");        
        String statusType = "success";
        JSONObject responseJSON = new JSONObject();
        Properties mobileProp = new Properties();
        try {
            Hashtable hTable = new Hashtable();
            ArrayList userList = new ArrayList();
            ArrayList InValidMobileNos=new ArrayList();
            ArrayList InValidMobileNoProp = new ArrayList();
            // When the parameter is on, getUsersList also accepts users who have only a secondary
            // mobile number.
            Boolean notifySecondaryMobie=ADSSPPersUtil.getSymParamInBool("NOTIFY_SECONDARY_MOBILE");
            mobileProp.put("notifyType", "adssp.reports.audit_report.notification_delivery_report.sms");
            mobileProp.put("type","mobile");
            mobileProp.put("notifySecondary",notifySecondaryMobie);
            mobileProp.put("scheduleName", scheduleName);

            List validMobileNos = new ArrayList();
            // In the policy branch getUsersList rebuilds the OUs from the policies and ignores
            // ouList.
            if (!toAddress.equals("users") && !toAddress.equals("domains")) {
                if (!policyIds.isEmpty()) {
                    hTable = getUsersList(domainName, ouList, policyIds, mobileProp, dontInheritChildOUs);
                    userList.addAll((ArrayList) hTable.get("userList"));
                    InValidMobileNos.addAll((ArrayList) hTable.get("noContactId"));
                    InValidMobileNoProp.addAll((ArrayList) hTable.get("noContactProp"));
                }
                if (userList.size() == 0 && InValidMobileNos.size() == 0) {
                    message = "adssp.admin.policies.import_ans.no_users_found";
                    statusType = "failure";
                }
            } else {
                if (toAddress.equals("users")) {
                    // Each typed number that passes the pattern becomes a pseudo-user whose name
                    // and GUID are the number itself, so audit and delivery entries are keyed by
                    // the number. Repeated numbers are sent once. Any invalid number sets the
                    // failure status even when others are valid.
                    for (String mobileNo : mobileNos) {
                        if (MOBILE_REGEX.matches(mobileNo)) {
                            Properties p = new Properties();
                            ArrayList mobile = new ArrayList();
                            mobile.add(mobileNo);
                            p.put("contact", mobile);
                            p.put("samAccountName",mobileNo);
                            p.put("objectGUID", mobileNo);
                            p.put("notifyType", "adssp.reports.audit_report.notification_delivery_report.sms");
                            p.put("actionName", "adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton");
                            if(!validMobileNos.contains(mobileNo)) {
                                userList.add(p);
                                validMobileNos.add(mobileNo);
                            }
                        } else {
                            InValidMobileNos.add(mobileNo);
                            message = "adssp.reports.ste_delivery_rep_invalid_mobile_number";
                            statusType = "failure";
                        }
                    }
                } else {
                    { 
                       // statusMessage false means users were found but none was permitted; a
                       // missing statusMessage means the OUs returned no users, hence the two
                       // different failure keys.
                       hTable = getUsersList(domainName, ouList, policyIds, mobileProp, dontInheritChildOUs);
                       userList = (ArrayList) hTable.get("userList");
                       InValidMobileNos = (ArrayList) hTable.get("noContactId");
                       InValidMobileNoProp = (ArrayList) hTable.get("noContactProp");
                       Boolean status = (Boolean) hTable.get("statusMessage");
                       if (userList.size() == 0 && InValidMobileNos.size() == 0 && (status != null && status == false)) {
                           message = "adssp.admin.policies.send_enroll_notif_user_not_permitted";
                           statusType = "failure";
                       } else if (userList.size() == 0 && InValidMobileNos.size() == 0) {
                           message = "adssp.admin.policies.import_ans.sel_container_empty";
                           statusType = "failure";
                       }
                    }
                }
            }         
            // The second test holds exactly when userList is not empty, so this branch covers the
            // mix of some users without a contact and some reachable users. For example, 3 without
            // a number and 5 reachable give counts 3 and 3 + 5 = 8, with the second count built
            // from the no-contact properties plus the reachable users.
            if(InValidMobileNos.size() != 0 && InValidMobileNos.size()!=InValidMobileNos.size()+userList.size())
            {
                message = MessageFormat.format(rb.getString("adssp.admin.policies.import_ans.resultant_sms_sent"), InValidMobileNos.size(),(InValidMobileNoProp.size()+userList.size()));
                if(!toAddress.equals("users"))
                {
                    // Outside typed-number mode a link to the delivery report is appended after a
                    // "||" separator.
                    String reportLink = MessageFormat.format(rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification_sent").replace("{0}",String.valueOf(LHSMenuHandler.getReportMenuID(Integer.valueOf(110)))),"4413477363710");
                    message = message+"||"+reportLink;
                } 
            }
            else if(InValidMobileNos.size() != 0 && InValidMobileNos.size()==InValidMobileNos.size()+userList.size())
            {
                message = "adssp.admin.policies.import_ans.sel_cont_empty_mobile";
                statusType = "failure";
            }
            if(userList.size()!=0)
            {
                // SMS is sent only when there is at least one reachable recipient.
                SMSHandler.getInstance().sendSMSNotification(userList, mobileText, domainName);
            }
            // Users without a contact are audited when the outcome is not a failure or when the
            // send runs from a schedule, so scheduled runs always record them. For typed numbers
            // the list is empty and nothing is written.
            if(!statusType.equalsIgnoreCase("failure")||isScheduler)
            {
                Hashtable auditLogs = new Hashtable();
                for(int k=0;k<InValidMobileNoProp.size();k++)
                {
                    Properties p = (Properties)InValidMobileNoProp.get(k);
                    String objectGUID = (String)p.get("objectGUID");
                    Properties auditProps = new Properties();
                    auditProps.put("ACTION_NAME",(String)p.get("actionName"));
                    auditProps.put("DOMAIN_NAME",domainName);
                    auditProps.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.sms");
                    auditProps.put("MAIL_SENT_TIME",System.currentTimeMillis());
                    auditProps.put("STATUS","adssp.reports.delivery_rep_invalid_contact.sms");
                    auditProps.put("NAME",p.get("samAccountName"));
                    auditProps.put("SCHEDULE_NAME", scheduleName);
                    auditLogs.put(objectGUID, auditProps);
                    // The batch is flushed when k is a multiple of 500, so 1201 entries are
                    // written as 1 (k = 0), 500, 500 and then the remaining 200 after the loop.
                    if(k%500==0)
                    {
                        AuditAPI.getInstance().addNotificationAuditLogs(auditLogs);
                        auditLogs = new Hashtable();
                    }
                }
                if(auditLogs.size()>0)
                {
                	AuditAPI.getInstance().addNotificationAuditLogs(auditLogs); 
                }
            }             
            responseJSON.put("MESSAGE", message);
            responseJSON.put("STATUS_TYPE", statusType); 
            return responseJSON;
        }catch (Exception e) 
        {
            // The exception's message becomes MESSAGE, and getUsersList throws with bundle keys as
            // messages, so the client receives a key such as the generic failure key.
            LOGGER.log(Level.SEVERE, "Exception in sendEnrollmentMobileReq", e);
            try
            {
            responseJSON.put("MESSAGE", e.getMessage());
            responseJSON.put("STATUS_TYPE", "failure");
            }
            catch(JSONException j)
            {
                LOGGER.log(Level.SEVERE, "JSONException in sendEnrollmentMobileReq", j);
            }
            return responseJSON;
        }
    }
				
    /**
     * Convenience form for an interactive send: isScheduler is false.
     */
    public static JSONObject sendEnrollmentMailReq(String domainName,Properties mailConfig,String subject,String mailText,String toAddress,String mailList,ArrayList ouList,ArrayList policyIds,Boolean dontInheritChildOUs)
    {
        return sendEnrollmentMailReq(domainName, mailConfig, subject, mailText, toAddress, mailList, ouList, policyIds, false, dontInheritChildOUs);
    }
    
    /**
     * Sends the enrollment mail and returns MESSAGE and STATUS_TYPE, using the same toAddress
     * modes as the SMS sender. The schedule name is read from mailConfig's SCHEDULE_NAME.
     * Reachable users are sent the mail and recorded in the enrollment delivery status, and users
     * without an address are audited.
     */
    public static JSONObject sendEnrollmentMailReq(String domainName,Properties mailConfig,String subject,String mailText,String toAddress,String mailList,ArrayList ouList,ArrayList policyIds, Boolean isScheduler,Boolean dontInheritChildOUs)
	{		
	    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	    String message = MessageFormat.format(rb.getString("adssp.common.text.mail_sent_success_check_notification").replace("{0}", String.valueOf(LHSMenuHandler.getReportMenuID(Integer.valueOf(110)))),"4413477363710");	    
	    String statusType = "success";
		JSONObject responseJSON = new JSONObject();
		Properties mailProp = new Properties();
	    try  
	    {
	        Hashtable hTable = new Hashtable();
	        ArrayList userList = new ArrayList();
	        ArrayList noMailId = new ArrayList();
	        ArrayList noMailIdProp = new ArrayList();
	        ArrayList validMailList = new ArrayList();
	        String props[] = new String[]{"contact","name","objectGUID"};
	        // Only the exact parameter value "true" turns on secondary mail addresses.
	        Boolean notifySecondaryMail = "true".equals(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY"));
            mailProp.put("notifyType", "adssp.reports.audit_report.notification_delivery_report.mail");
            mailProp.put("type","mail");
            mailProp.put("notifySecondary",notifySecondaryMail);
            mailProp.put("scheduleName", mailConfig.getOrDefault("SCHEDULE_NAME", ""));
            if (!toAddress.equals("users") && !toAddress.equals("domains")) {
                {
                    Hashtable temp = new Hashtable();
                    ArrayList tempList = new ArrayList();
                    if (!policyIds.isEmpty()) {
                        hTable = getUsersList(domainName, ouList, policyIds, mailProp, dontInheritChildOUs);
                        userList.addAll((ArrayList) hTable.get("userList"));
                        noMailId.addAll((ArrayList) hTable.get("noContactId"));
                        noMailIdProp.addAll((ArrayList) hTable.get("noContactProp"));
                    }
                    if (userList.size() == 0 && noMailId.size() == 0) {
                        message = "adssp.admin.policies.import_ans.no_users_found";
                        statusType = "failure";
                    }
                }
            } else {
                if (toAddress.equals("users")) {
                    StringTokenizer stToken = new StringTokenizer(mailList, ",");
                    String mailId;
                    while (stToken.hasMoreTokens()) {
                        mailId = stToken.nextToken();
                        if (MAIL_REGEX.matches(mailId)) {
                            Properties p = new Properties();
                            ArrayList mail = new ArrayList();
                            mail.add(mailId);
                            p.put(props[0], mail);
                            p.put(props[1], mailId);
                            p.put(props[2], mailId);
                            p.put("notifyType", "adssp.reports.audit_report.notification_delivery_report.mail");
                            p.put("actionName", "adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton");
                            // Repeated addresses are sent once, with the address serving as name
                            // and GUID.
                            if (!validMailList.contains(mailId)) {
                                userList.add(p);
                                validMailList.add(mailId);
                            }
                            noMailId = new ArrayList();
                            noMailIdProp = new ArrayList();
                        } else {
                            message = "adssp.reports.delivery_rep_invalid_email_id";
                            statusType = "failure";
                        }
                    }
                } else {
                    hTable = getUsersList(domainName, ouList, policyIds, mailProp, dontInheritChildOUs);
                    userList = (ArrayList) hTable.get("userList");
                    noMailId = (ArrayList) hTable.get("noContactId");
                    noMailIdProp = (ArrayList) hTable.get("noContactProp");
                    Boolean status = (Boolean) hTable.get("statusMessage");
                    if (userList.size() == 0 && noMailId.size() == 0 && (status != null && status == false)) {
                        message = "adssp.admin.policies.send_enroll_notif_user_not_permitted";
                        statusType = "failure";
                    } else if (userList.size() == 0 && noMailId.size() == 0) {
                        message = "adssp.admin.policies.import_ans.sel_container_empty";
                        statusType = "failure";
                    }
                }
            }
            // The second test holds exactly when userList is not empty. For example, 2 users
            // without mail and 8 with mail give the counts 2 and 2 + 8 = 10.
            if(noMailId.size() != 0 && noMailId.size()!=noMailId.size()+userList.size())
	        {
                message = MessageFormat.format(rb.getString("adssp.admin.policies.import_ans.resultant_emails_sent"), noMailId.size(),(noMailId.size()+userList.size()));
                if(!toAddress.equals("users"))
				{
					String reportLink = MessageFormat.format(rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification_sent").replace("{0}",String.valueOf(LHSMenuHandler.getReportMenuID(Integer.valueOf(110)))),"4413477363710");
					message = message+"||"+reportLink;
				} 
	        }
	        else if(noMailId.size() != 0 && noMailId.size()==noMailId.size()+userList.size())
	        {
	            message = "adssp.admin.policies.import_ans.sel_cont_empty";
		        statusType = "failure";
	        }
	        if(userList.size()!=0)
	        {
	           // The delivery status is recorded only after the mail API has been called for the
	           // same list.
	           SendMailAPI.getInstance().sendNotification(domainName,mailConfig,subject,mailText,userList);
	           EnrollmentNotificationUtil.addToEnrollDeliveryStatus(userList, domainName);
	        }
            if(!statusType.equalsIgnoreCase("failure")||isScheduler)
            {
        	    Hashtable auditLogs = new Hashtable();
                for(int k=0;k<noMailIdProp.size();k++)
                {
                    Properties p = (Properties)noMailIdProp.get(k);
                    String objectGUID = (String)p.get("objectGUID");
                    Properties auditProps = new Properties();
                    auditProps.put("ACTION_NAME",(String)p.get("actionName"));
                    auditProps.put("DOMAIN_NAME",domainName);
                    auditProps.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
                    auditProps.put("MAIL_SENT_TIME",System.currentTimeMillis());
                    auditProps.put("STATUS","adssp.reports.delivery_rep_invalid_contact.email");
                    auditProps.put("SCHEDULE_NAME",mailConfig.getOrDefault("SCHEDULE_NAME", ""));
                    auditProps.put("NAME",p.get("samAccountName"));
                    auditLogs.put(objectGUID, auditProps);
                    // The same batching as the SMS audit applies: a flush happens when k is a
                    // multiple of 500, and the remainder is flushed after the loop.
                    if(k%500==0)
                    {
                        AuditAPI.getInstance().addNotificationAuditLogs(auditLogs);
                        auditLogs = new Hashtable();
                    }
                }
                if(auditLogs.size()>0)
                {
                    AuditAPI.getInstance().addNotificationAuditLogs(auditLogs); 
                }
            }
            responseJSON.put("MESSAGE", message);
            responseJSON.put("STATUS_TYPE", statusType); 
            return responseJSON;
	    }catch (Exception e) 
	    {
	        // MESSAGE carries the exception text, which for getUsersList failures is a bundle key.
	        responseJSON.put("MESSAGE", e.getMessage());
	        responseJSON.put("STATUS_TYPE", "failure");
	        LOGGER.log(Level.SEVERE, "Exception in sendEnrollmentMailReq", e);
	        return responseJSON;
	    }
	}
    
    /**
     * Collects the non-enrolled users of the given OUs, or of the OUs and groups of the given
     * policies, and splits them into users with and without a contact of the requested type.
     */
    private static Hashtable getUsersList(String domainName,ArrayList ouList,ArrayList policyIds,Properties contactTypeProp, Boolean dontInheritChildOUs) throws Exception
    {
        String[] attribList = new String[]{"OBJECT_GUID","NAME","E_MAIL","MAIL_NICK_NAME","SAM_ACCOUNT_NAME","DN_STRING","PRIMARY_GROUP_ID"};
        Hashtable hash = new Hashtable();
        ArrayList list = new ArrayList();
        ArrayList noContactId = new ArrayList();
        ArrayList noContactProp = new ArrayList();
        ArrayList groupList = null;
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<String> objGUIDLists = new ArrayList<String>();
        // When policy ids are given, the ouList argument is discarded and the OUs and groups are
        // rebuilt from every policy. The first policy's lists become the accumulators, so later
        // policies are appended into the list objects returned for the first.
        if(policyIds!=null)
	    {
            ouList = null;
            for(int j=0;j<policyIds.size();j++)
            {
                Long policyId = (Long)policyIds.get(j);
                Hashtable policyDet = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getPolicyCriteria(policyId,domainName);
                ArrayList tempOUList = (ArrayList)policyDet.get("OU");
                ArrayList tempGroupList = (ArrayList)policyDet.get("GROUP");
                if(ouList==null)
                {
                    ouList = tempOUList;
                }
                else
                {
                    ouList.addAll(tempOUList);
                }
                if(groupList==null)
                {
                    groupList =tempGroupList;
                }
                else
                {
                    groupList.addAll(tempGroupList);
                }

            }
	    }
        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            // The flag is inverted because the enrollment query takes "include child OUs", which
            // is the opposite of dontInheritChildOUs.
            dataSet = EnrollHandler.getDSForNonEnrolled(connection,domainName,ouList,!dontInheritChildOUs,groupList,attribList);
            Boolean notifySecondary = (Boolean)contactTypeProp.get("notifySecondary");
            String type = (String)contactTypeProp.get("type");
            String notificationKeyType = (String)contactTypeProp.get("notifyType");
            String scheduleName = (String) contactTypeProp.getOrDefault("scheduleName", "");
            ArrayList primaryContact = new ArrayList();
            ArrayList secondaryContact = new ArrayList();
            Boolean status = null;
            while(dataSet.next())
            {
                String objGUID = dataSet.getString("OBJECT_GUID");
                // A user can appear on several rows, and only the first row for each OBJECT_GUID
                // is processed.
                if(!objGUIDLists.contains(objGUID))
                {
                	objGUIDLists.add(objGUID);
                	// status is reset for each new user and set to true when that user is
                	// permitted. When both lists end empty, every user was refused and status is
                	// false. When no rows came back it stays null and statusMessage is not set.
                	status = false;
                	 ArrayList groupsDN = GroupUtil.getAllGroupsOfUser(domainName, dataSet.getString("OBJECT_GUID"),dataSet.getString("PRIMARY_GROUP_ID"));
                	            Hashtable userHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkUserPermission(domainName,dataSet.getString("DN_STRING").toLowerCase(),groupsDN);
                	            // This reduces to "permitted, and policyIds is null or not empty".
                	            // An empty policy list therefore selects no one, while a null list
                	            // relies only on the permission check.
                	            if(policyIds==null && (Boolean)userHash.get("status") || ((policyIds!=null && !policyIds.isEmpty()) && (Boolean)userHash.get("status")))
                	            {

                	                Properties p = new Properties();
                	                String samAccName =dataSet.getString("SAM_ACCOUNT_NAME");
                	                p.put("name", dataSet.getString("NAME"));
                	                p.put("samAccountName", samAccName);
                	                p.put("objectGUID", dataSet.getString("OBJECT_GUID"));
                	                p.put("notifyType", notificationKeyType);
                	                p.put("actionName", "adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton");
                	                p.put("scheduleName",scheduleName);

                	                if(type.equals("mail"))
                	                {
                	                	Properties properties = SecondaryAttributesHandler.getNotificationAttributes(dataSet.getString("SAM_ACCOUNT_NAME"), domainName,"MAIL",false);
                	                	// Only a servers-not-operational status aborts the whole
                	                	// lookup; the NativeException is caught below and rethrown
                	                	// with its message.
                	                	handleNativeError(properties);
                	                    primaryContact = properties.get("MAIL_IDS") != null ? (ArrayList)properties.get("MAIL_IDS") : new ArrayList();
                	                    secondaryContact = UserUtil.getUserSecondaryMailIds(samAccName,domainName);
                	                }
                	                else if(type.equals("mobile"))
                	                {
                	                	Properties properties = SecondaryAttributesHandler.getNotificationAttributes(samAccName, domainName,"MOBILE",false);
                	                	handleNativeError(properties);
                	                    primaryContact = properties.get("MOBILE_NUMBERS") != null ? (ArrayList)properties.get("MOBILE_NUMBERS") : new ArrayList();
                	                    secondaryContact = UserUtil.getUserSecondaryMobileNos(samAccName,domainName);
                	                }
                	                // A user is reachable with a primary contact, or with a
                	                // secondary contact when secondary notification is enabled. A
                	                // user with only a secondary address while the flag is off
                	                // lands in the no-contact lists.
                	                Boolean isPrimaryContactAbsent = true;
                	                if(!primaryContact.isEmpty())
                	                {
                	                    isPrimaryContactAbsent = false;
                	                    p.put("contact",primaryContact);        
                	                }
                	                if(notifySecondary && !secondaryContact.isEmpty())
                	                {
                	                    isPrimaryContactAbsent = false;
                	                    p.put("secContact",secondaryContact);
                	                }
                	                if(isPrimaryContactAbsent)
                	                {
                	                    // The no-contact lists stay parallel: one holds the
                	                    // display name used in counts and the other the full
                	                    // properties used for auditing.
                	                    noContactId.add(dataSet.getString("NAME"));
                	                    noContactProp.add(p);
                	                }
                	                else
                	                {
                	                    list.add(p);
                	                }
                	            }
                	            if((Boolean)userHash.get("status"))
                	            {
                	                status = true;
                	            }
                	        }
                	    }
            hash.put("userList",list);
            hash.put("noContactId", noContactId);
            hash.put("noContactProp", noContactProp);
            if(status!=null)
            {
                hash.put("statusMessage", status);
            }
        }catch(NativeException e)
        {
            LOGGER.log(Level.SEVERE, "Issues with AD Please contact administrator, Exception in getUsersList", e);
        	throw new Exception(e.getExceptionMsg());
        }
        catch(Exception e)
        {
                LOGGER.log(Level.SEVERE, "Exception in getUsersList", e);
                throw new Exception("adssp.common.text.failure");
        }
        finally  
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return hash;
    }

	/**
	 * Raises a NativeException only when eSTATUS is the servers-not-operational key (any case).
	 * Every other eSTATUS, or none, returns normally.
	 */
	public static void handleNativeError(Properties properties) throws NativeException 
	{
		if(properties.containsKey("eSTATUS"))
		{	
			String errorMsg = (String)properties.get("eSTATUS");
			if(errorMsg.equalsIgnoreCase("adssp.error.native.domainutil.servers_not_operational"))
			{	
				throw new NativeException("SEVERE","-1", "adssp.error.native.domainutil.servers_not_operational","");
			}
		}
		
	}
	
    /**
     * Sends one bulk push notification with the same subject and text to non-enrolled users who
     * have a push-configured login. MESSAGE holds the sent-device and user counts, with extra
     * status texts joined by "||". The delivery details are audited and the notified users are
     * recorded in the enrollment delivery status.
     */
    public static JSONObject sendEnrollmentPNReq(String domainName,String subject,String pushText,String toAddress,ArrayList ouList,ArrayList policyIds,Boolean dontInheritChildOUs)
    {
        String message = "adssp.common.text.mail_sent_success";
        String statusType = "success";
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject responseJSON=new JSONObject();
        try 
        {
        	 // The push text arrives URI-encoded and is decoded before sending.
        	 pushText = StringUtil.decodeURIComponent(pushText);
            ArrayList userList = new ArrayList();
            if(toAddress.equals("domains"))
            {
                userList = getMobPNUsersList(domainName, ouList, policyIds, dontInheritChildOUs);
                if(userList.size()==0)
                {
                    message = "adssp.admin.policies.import_ans.sel_container_empty_for_pn_config_users";
                    statusType = "failure";
                }
            } else {
                Hashtable temp = new Hashtable();
                ArrayList tempList = new ArrayList();
                if (!policyIds.isEmpty()) {
                    userList = getMobPNUsersList(domainName, ouList, policyIds, dontInheritChildOUs);
                }
                if (userList.size() == 0) {
                    message = "adssp.admin.policies.import_ans.pn_config_no_users_found";
                    statusType = "failure";
                }
            }
            LOGGER.log(Level.INFO, "User List Size : "+userList.size()+" : OU List : "+ouList);
            responseJSON.put("MESSAGE", message);
            responseJSON.put("STATUS_TYPE", statusType); 
            ArrayList mobUserList = new ArrayList();
            // Only users with a LOGIN_ID can receive a push, and the rest are dropped here.
            for(int i=0;i<userList.size();i++){
                Properties p = (Properties)userList.get(i);
                Long loginId=(Long)p.get("LOGIN_ID");
                if(loginId!=null)
                mobUserList.add(loginId);
            }
            JSONObject customAttribs = new JSONObject();customAttribs.put("NA", 1);
            JSONObject returnValueJSON=new JSONObject();
            try{
            // The failure keys are preset so that, when no user has a login, the MESSAGE and
            // STATUS_TYPE written after the block replace the earlier success values.
            if(toAddress.equals("domains")){
                message="adssp.admin.policies.import_ans.sel_container_empty_for_pn_config_users";
            }
            else{
                message="adssp.admin.policies.import_ans.pn_config_no_users_found";
            }
            String messageType="failure";
            if(mobUserList.size()>0){
                // The user count is the number of distinct logins and serves as the denominator of
                // the result message, while PN_SENT_DEVICE_COUNT is the numerator.
                int noOfNonEnrolledPNuser=PNEnrollmentHandler.getUniqueLoginIdCount(mobUserList);
                LOGGER.log(Level.INFO,"No. of Users to be notified : "+noOfNonEnrolledPNuser);
                Long timeBeforeSendPNConfig = System.currentTimeMillis();
                returnValueJSON = SendPushNotification.getInstance().sendBulkNotification(subject, pushText,customAttribs,mobUserList,EnrollmentNotifyHandler.getMachineDomainNames());  
                Hashtable notificationProps = new Hashtable();
                notificationProps.put("ACTION_NAME","adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton");
                notificationProps.put("NOTIFICATION_FROM","QUICK_ENROLLMENT");
                LOGGER.log(Level.INFO,"Push Notification : response -"+returnValueJSON);
                int mobileDataLength = returnValueJSON.getInt("PN_SENT_DEVICE_COUNT");
                // PN_SENT_DEVICE_COUNT, STATUS and DELIVERY_DETAILS are removed before the key
                // loop so that it sees only the remaining status entries.
                returnValueJSON.remove("PN_SENT_DEVICE_COUNT");
                String returnValue=returnValueJSON.get("STATUS")+"";
                returnValueJSON.remove("STATUS");
                message = MessageFormat.format(rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.result_push_sent"), mobileDataLength,noOfNonEnrolledPNuser);               
                if(returnValue.equals("success")){
                    JSONArray notifiedUserList = returnValueJSON.getJSONArray("DELIVERY_DETAILS");
                    auditProcess(notifiedUserList,notificationProps);
                    returnValueJSON.remove("DELIVERY_DETAILS");
                    messageType="success";
                    String reportLink = MessageFormat.format(rb.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification_sent").replace("{0}",String.valueOf(LHSMenuHandler.getReportMenuID(Integer.valueOf(110)))),"4413477363710");
                    message = message+"||"+reportLink;
                    // Each remaining value is appended after "||". Any key containing
                    // _AUTHENTICATION_FAILURE turns the whole result into a failure, even though
                    // devices were counted as sent.
                    Iterator it = returnValueJSON.keys();
                    String statusKey="";
                    while(it.hasNext()){
                        statusKey=(String)it.next();
                        message+="||"+returnValueJSON.get(statusKey);
                        if(statusKey.contains("_AUTHENTICATION_FAILURE"))
                        {
                        	 messageType="failure";
                        }
                    }
                    LOGGER.log(Level.INFO,"Push Notification : message -"+message);
                }
                else{
                    // On a non-success result, the STATUS value itself becomes the message.
                    message=returnValue;
                    messageType="failure";
                    LOGGER.log(Level.INFO,"Push Notification : message -"+message);
                }
                LOGGER.log(Level.INFO,"Push Notification : Total Users - "+noOfNonEnrolledPNuser+" & Push Configured - "+mobileDataLength);
            }
                responseJSON.put("MESSAGE", message);
                responseJSON.put("STATUS_TYPE", messageType); 
        }catch(Exception e){
            responseJSON.put("MESSAGE", "adssp.login.common.error.exception_occured");
            responseJSON.put("STATUS_TYPE", "failure");             
            LOGGER.log(Level.SEVERE, "Exception in sendEnrollmentPNReq", e);
            }
            // The enrollment delivery status is recorded per distinct GUID whenever some user had
            // a login, whatever the send result was.
            if(userList.size()!=0 && mobUserList.size()!=0){
                EnrollmentNotificationUtil.addToEnrollDeliveryStatus(getUniqueUserObjectGUID(userList), domainName);
            }
            return responseJSON;
        }  
        catch (Exception e) {
        try{
                responseJSON.put("MESSAGE","adssp.common.text.failure");
                responseJSON.put("STATUS_TYPE", "failure"); 
        }catch(JSONException j){
            LOGGER.log(Level.SEVERE, "Exception in json", j);
        }
        LOGGER.log(Level.SEVERE, "Exception in sendEnrollmentPNReq", e);
        return responseJSON;
        }
    }

    /**
     * Scheduled form of the push send: every user gets a message personalised by formatMessage,
     * and notificationAction is used as the NA attribute. Nothing is returned, and failures are
     * only logged. Successful deliveries are audited with the schedule name.
     */
    public static void sendEnrollmentPNReqPerDevice(String domainName,String subject,String mailText,String toAddress,ArrayList ouList,ArrayList policyIds,int notificationAction,Boolean dontInheritChildOUs,String scheduleName)
    {
        String message = "adssp.common.text.mail_sent_success";
        String statusType = "success";
        ResourceBundleMgr.getInstance().getBundle();
        JSONObject responseJSON=new JSONObject();
        try 
        {
        	 mailText = StringUtil.decodeURIComponent(mailText);
            ArrayList mobUserList = new ArrayList();
            ArrayList userList = new ArrayList();
            if(toAddress.equals("domains"))
            {
                userList= getMobPNUsersList(domainName, ouList, policyIds, dontInheritChildOUs);
                if(userList.size()==0)
                {
                    message = "adssp.admin.policies.import_ans.sel_container_empty";
                    statusType = "failure";
                }
            } else {
                ArrayList tempList = new ArrayList();
                if (!policyIds.isEmpty()) {
                    userList = getMobPNUsersList(domainName, ouList, policyIds, dontInheritChildOUs);
                }
                if (userList.size() == 0) {
                    message = "adssp.admin.policies.import_ans.no_users_found";
                    statusType = "failure";
                }
            }
            LOGGER.log(Level.INFO, "User List Size : "+userList.size()+" : OU List : "+ouList);
            responseJSON.put("MESSAGE", message);
            responseJSON.put("STATUS_TYPE", statusType); 
            for(int i=0;i<userList.size();i++){
                Properties p = (Properties)userList.get(i);
                Long loginId=(Long)p.get("LOGIN_ID");
                if(loginId!=null)
                mobUserList.add(loginId);
            }
            // Messages are keyed by LOGIN_ID in string form, so two users sharing a login keep
            // only the last formatted message.
            JSONObject pnUserProps = new JSONObject();
            if(userList.size()>0)
            {
                formatMessage(userList,domainName,mailText,subject,notificationAction, pnUserProps);
            }
            // getNames returns null for an empty object, which skips the send when no user was
            // formatted.
            String[] userLoginIds = JSONObject.getNames(pnUserProps);
            if(userLoginIds!=null)
            {
                Long[] loginIds = new Long[userLoginIds.length];
                for(int i=0;i<userLoginIds.length;i++)
                {
                    loginIds[i] = Long.valueOf(userLoginIds[i]);
                }
                LOGGER.log(Level.INFO,"No. of Users to be notified : "+loginIds.length);
                JSONObject returnValueJSON = null;
                if(loginIds.length>0)
                {
                    Long timeBeforeSendPNConfig = System.currentTimeMillis();
                    returnValueJSON = SendPushNotification.getInstance().sendNotification(loginIds, pnUserProps, mobUserList, EnrollmentNotifyHandler.getMachineDomainNames());
                    Hashtable notificationProps = new Hashtable();
                    notificationProps.put("ACTION_NAME","adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton");
                    notificationProps.put("NOTIFICATION_FROM","QUICK_ENROLLMENT");
                    notificationProps.put("SCHEDULE_NAME",scheduleName);
                    LOGGER.log(Level.INFO,responseJSON.toString());
                    String returnValue=returnValueJSON.get("STATUS")+"";
                    returnValueJSON.remove("STATUS");
                    // Only a "success" STATUS leads to auditing, and other results leave no audit
                    // entries.
                    if(returnValue.equals("success"))
                    {
                        JSONArray notifiedUserList = returnValueJSON.getJSONArray("DELIVERY_DETAILS");
                        auditProcess(notifiedUserList,notificationProps);
                    }

                }
            }
            // The delivery status is recorded whenever users were found, even if no push was sent.
            if(userList.size()!=0){
                EnrollmentNotificationUtil.addToEnrollDeliveryStatus(getUniqueUserObjectGUID(userList), domainName);
            }
        }  
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Exception in sendEnrollmentPNReqPerDevice", e);
        }
    }

    /**
     * Lists non-enrolled users of the given OUs and of the policies' OUs and groups who have a
     * push-configured login, keeping those permitted by the permission check. Unlike getUsersList,
     * the policy OUs are appended onto the caller's ouList, which is changed in place, and
     * repeated users are not merged here. On error the users gathered so far are returned.
     */
    private static ArrayList getMobPNUsersList(String domainName,ArrayList ouList,ArrayList policyIds, Boolean dontInheritChildOUs)
    {
        String[] attribList = new String[]{"NAME","SAM_ACCOUNT_NAME","PRIMARY_GROUP_ID"};        
        ArrayList pnConfiglist = new ArrayList();
        ArrayList groupList = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            for(int j=0;(policyIds!=null && j<policyIds.size());j++){
                Long policyId = (Long)policyIds.get(j);
                Hashtable policyDet = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getPolicyCriteria(policyId,domainName);
                ArrayList tempOUList = (ArrayList)policyDet.get("OU");
                ArrayList tempGroupList = (ArrayList)policyDet.get("GROUP");
                if(ouList==null)
                {
                    ouList = tempOUList;
                }
                else
                {
                    ouList.addAll(tempOUList);
                }
                if(groupList==null)
                {
                    groupList =tempGroupList;
                }
                else
                {
                    groupList.addAll(tempGroupList);
                }

            }
            dataSet = NonEnrolledUsersReportUtil.getDSNonEnrolledPNConfigUsers(connection, domainName, ouList,groupList,false, dontInheritChildOUs,attribList);
            while(dataSet.next())
            {
                ArrayList groupsDN = GroupUtil.getAllGroupsOfUser(domainName, dataSet.getString("OBJECT_GUID"),dataSet.getString("PRIMARY_GROUP_ID"));
                Hashtable userHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkUserPermission(domainName,dataSet.getString("DN_STRING").toLowerCase(),groupsDN);
                // The same rule as in getUsersList: permitted, and policyIds either null or not
                // empty.
                if(policyIds==null && (Boolean)userHash.get("status") || ((policyIds!=null && !policyIds.isEmpty()) && (Boolean)userHash.get("status")))
                {
                    Properties p = new Properties();
                    p.put("name", dataSet.getString("NAME"));
                    // LOGIN_ID is what the push senders use to address the device owner.
                    p.put("LOGIN_ID", dataSet.getLong("LOGIN_ID"));
                    p.put("samAccountName", dataSet.getString("SAM_ACCOUNT_NAME"));
                    p.put("objectGUID", dataSet.getString("OBJECT_GUID"));
                    pnConfiglist.add(p);
                }
            }
        }catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getMobPNUsersList", e);
        }
        finally  
        {
            com.adventnet.sym.adsm.common.server.util.DBUtil.closeQuietly(connection, dataSet);
        }
        return pnConfiglist;
    }
    
    /**
     * For each user, fills the name formats in the message and subject, with userName and
     * accessURL as extra values, and stores the resulting push message body in pnUserProps under
     * the user's LOGIN_ID. Users with a GUID get the lookup that resolves attributes through that
     * GUID.
     */
    private static void formatMessage(ArrayList list,String domainName,String message, String subject, int notificationAction, JSONObject pnUserProps) throws Exception{
        int len = list.size();
        String formatedMessage = "";
        String formatedSubject = "";
        for(int i=0;i<len;i++)
        {
            Properties p = (Properties)list.get(i);
            Hashtable keyPairValue = new Hashtable();
            String name = (String)p.get("name");
            keyPairValue.put("userName", name);
            keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
            String objectGUID = (String)p.get("objectGUID");
            if(!StringUtil.isEmpty(objectGUID))
            {
                formatedMessage = FormatUtil.getNameFormats(domainName, message, objectGUID, "objectGUID", keyPairValue);
                formatedSubject = FormatUtil.getNameFormats(domainName, subject, objectGUID, "objectGUID", keyPairValue);
            }
            else
            {
                formatedMessage = FormatUtil.getNameFormats(domainName, message, keyPairValue);
                formatedSubject = FormatUtil.getNameFormats(domainName, subject, keyPairValue);
            }
            JSONObject customAttribs = new JSONObject();customAttribs.put("NA", notificationAction);						
            JSONObject messageBody = PNEnrollmentHandler.getMessageBody(formatedSubject,formatedMessage,customAttribs);
            pnUserProps.put(p.get("LOGIN_ID")+"", messageBody);
        }
    }
    /**
     * Returns the users with distinct objectGUID values, keeping the first entry of each GUID in
     * input order and skipping entries without a GUID. For example, GUIDs a, b, a, none, c give a,
     * b, c. flag counts the kept entries that differ, so it equals the list size only when no
     * match was found. The cost grows with the square of the list size.
     */
    public static ArrayList getUniqueUserObjectGUID(ArrayList userList){
        Properties p=null;
        ArrayList uniqueUserList=new ArrayList();
        for(int i=0;i<userList.size();i++){
            String objectGUID="";
            try{
                p=(Properties)userList.get(i);
                objectGUID = (String)p.get("objectGUID");
                if(objectGUID==null)
                {
                    continue;
                }
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception in getUniqueUserObjectGUID", e);
            }
            int flag=0;
            Properties subP=null;
            for(int j=0;j<uniqueUserList.size();j++){
                subP=(Properties)uniqueUserList.get(j);
                String tempObjectGuid=(String)subP.get("objectGUID");
                if(!objectGUID.equals(tempObjectGuid)){
                    flag++;
                }else{
                    break;
                }
            }
            if(flag==uniqueUserList.size()){
                uniqueUserList.add(p); 
            }
        }return uniqueUserList;
    }
}
