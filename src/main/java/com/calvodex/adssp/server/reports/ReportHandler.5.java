package com.calvodex.adssp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.audit.NotificationAuditQueue;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHandler
{	
	private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());			

	
	/**
	 * Notifies every user row of one report generation by mail, SMS and push notification. Each
	 * user's status per mode is recorded in updateStatus, keyed by object GUID. Result rows of
	 * users who were not notified are deleted. notifyMailProps is changed in place: macro maps are
	 * added while running and removed at the end, and manager data is left under "notifyMgrProps"
	 * when NOTIFY_MANAGER is "true".
	 */
	public static void mailToUser(Integer reportId,Long generationId,String domainName,JSONObject notifyMailProps,Hashtable updateStatus) throws JSONException {
		Hashtable mailUpdateStatus = new Hashtable();
		NotificationAuditQueue nAMailQueue = new NotificationAuditQueue();
		NotificationAuditQueue nASMSQueue = new NotificationAuditQueue();
		JSONObject notifyMgrProps=new JSONObject() ;
		JSONObject pnUserProps = new JSONObject();
		JSONObject pnUserGUIDMap = new JSONObject();
		// These keys are read outside the try blocks, so a missing one makes get throw
		// JSONException out to the caller.
		Long maxExpireDay = (Long)notifyMailProps.get("MAX_CONFIG_DAYS");
		String notifyMgr = (String)notifyMailProps.get("NOTIFY_MANAGER");
		Boolean isFreeTool = LicenseUtil.isFreeToolModule();
		try
		{
		Connection connection=null;
		DataSet dataSet =null;
		Properties mailServerProp = null;			
		Long mailSentTime=(Long)notifyMailProps.get("MAIL_SENT_TIME");
		String uuid=(String)notifyMailProps.get("UNIQUE_GENERATION_ID");
		try
		{
			int notifyVia = Integer.parseInt(notifyMailProps.get("NOTIFY_VIA").toString());			
			ArrayList notifyModes = SoonToExpireHandler.getInstance().getselectedNotifyModes(notifyVia);
			Long schTypeId = (Long)notifyMailProps.get("SCHEDULE_TYPE_ID");
			String nEnroll =(String) notifyMailProps.get("NOTIFY_ENROLLED");
			String excludeDisabledUsers =(String) notifyMailProps.get("EXCLUDE_DISABLED_USERS");
			String excludeSmartcardUsers =(String) notifyMailProps.get("EXCLUDE_SMARTCARD_USERS");
			String notifyFailureReattempt = (String)notifyMailProps.get("RETRY_NOTIFICATION");
			Long nTypeId = (Long)notifyMailProps.get("NOTIFY_TYPE_ID");
			String actionName = (String)notifyMailProps.get("ACTION_NAME");
			String expiresTodayOnly =(String)notifyMailProps.get("EXPIRES_TODAY_ONLY");
			String poolName = (String)notifyMailProps.get("POOL_NAME");
			Boolean isSynchronous = ("default".equalsIgnoreCase(poolName))? true : false;
			String reportName = (String)notifyMailProps.get("SCHEDULE_NAME");
			String accessURL = AccessURLHandler.getAccessURL();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap<String,Object> configuredMacros = new HashMap<String,Object>();
			HashMap<String,Object> configuredCAMacros = new HashMap<String,Object>();
			HashMap<String,Object> messageMacro = new HashMap<String,Object>();
			HashMap<String,Object> subjectMacro = new HashMap<String,Object>();
			HashMap<String,Object> messageCAMacro = new HashMap<String,Object>();
			HashMap<String,Object> subjectCAMacro = new HashMap<String,Object>();
			if(reportId != 3 && reportId != 5 ) {
				// Each configured day from MAX_CONFIG_DAYS down to 0 gets its own macro maps. The
				// union of all of them decides which extra columns the query selects, since a user
				// may end up on any day's template.
				if(schTypeId == 3) {
					for(Long mExpireDays=maxExpireDay; mExpireDays >= 0; mExpireDays--) {
					if(notifyMailProps.optString(mExpireDays.toString(),null) !=  null )
					{
						JSONObject onSpecificNotifyMailProps = notifyMailProps.getJSONObject(mExpireDays.toString());
						HashMap onSpecificMessageMacro = FormatUtil.getConfiguredMacros(onSpecificNotifyMailProps.optString("USER_MAIL_CONTENT"));
						HashMap onSpecificSubjectMacro = FormatUtil.getConfiguredMacros(onSpecificNotifyMailProps.optString("USER_MAIL_SUBJECT"));
						HashMap onSpecificMessageCAMacro = FormatUtil.getConfiguredCAMacros(onSpecificNotifyMailProps.optString("USER_MAIL_CONTENT"));
						HashMap onSpecificSubjectCAMacro = FormatUtil.getConfiguredCAMacros(onSpecificNotifyMailProps.optString("USER_MAIL_SUBJECT"));
						onSpecificNotifyMailProps.put("MESSAGE_MACRO", onSpecificMessageMacro);
						onSpecificNotifyMailProps.put("SUBJECT_MACRO", onSpecificSubjectMacro);
						onSpecificNotifyMailProps.put("MESSAGE_CA_MACRO", onSpecificMessageCAMacro);
						onSpecificNotifyMailProps.put("SUBJECT_CA_MACRO", onSpecificSubjectCAMacro);
						configuredMacros.putAll(onSpecificMessageMacro);
						configuredMacros.putAll(onSpecificSubjectMacro);
						configuredCAMacros.putAll(onSpecificMessageCAMacro);
						configuredCAMacros.putAll(onSpecificSubjectCAMacro);
					}
					}
				}
				else
				{					
				messageMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("USER_MAIL_CONTENT"));
				messageCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("USER_MAIL_CONTENT")));
				subjectMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("USER_MAIL_SUBJECT"));
				subjectCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("USER_MAIL_SUBJECT")));
				}
			}
			else
			{
					// The expired templates are filled in only when absent, so a configured
					// template is kept.
					if(!notifyMailProps.has("EXPIRED_MAIL_CONTENT"))
						notifyMailProps.put("EXPIRED_MAIL_CONTENT", (reportId == 3)? rb.getString("adssp.reports.pwd_expired_notification.mail_content"):rb.getString("adssp.reports.pwd_expired_notification.mail_content"));
					if(!notifyMailProps.has("EXPIRED_MAIL_SUBJECT"))
						notifyMailProps.put("EXPIRED_MAIL_SUBJECT", (reportId == 3)?rb.getString("adssp.reports.acc_expired_notification.mail_subject"):rb.getString("adssp.reports.acc_expired_notification.mail_content"));
					messageMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("EXPIRED_MAIL_CONTENT"));
					messageCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("EXPIRED_MAIL_CONTENT")));
					subjectMacro = FormatUtil.getConfiguredMacros(notifyMailProps.optString("EXPIRED_MAIL_SUBJECT"));
					subjectCAMacro.putAll(FormatUtil.getConfiguredCAMacros(notifyMailProps.optString("EXPIRED_MAIL_SUBJECT")));	
				
			}
			// Only non-empty macro maps are stored on notifyMailProps. The finally block removes
			// these top-level keys again, while per-day sub-objects from schedule type 3 keep
			// theirs.
			if(!messageMacro.isEmpty()) {
			notifyMailProps.put("MESSAGE_MACRO",messageMacro);
			configuredMacros.putAll(messageMacro);
			}
			if(!subjectMacro.isEmpty()){
			notifyMailProps.put("SUBJECT_MACRO",subjectMacro);
			configuredMacros.putAll(subjectMacro);
			}
			if(!messageCAMacro.isEmpty()) {
			notifyMailProps.put("MESSAGE_CA_MACRO",messageCAMacro);
			configuredCAMacros.putAll(messageCAMacro);
			}
			if(!subjectCAMacro.isEmpty()){
			notifyMailProps.put("SUBJECT_CA_MACRO",subjectCAMacro);
			configuredCAMacros.putAll(subjectCAMacro);
			}
			Table resultTable = Table.getTable("ADSMUserReportResult");
			SelectQuery query = new SelectQueryImpl(resultTable);
			Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
			Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
			Join join2 = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AaaLogin"), new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"}, new String[]{"NAME","DOMAINNAME"}, 1);
			query.addJoin(join);
			query.addJoin(join1);
			query.addJoin(join2);
			if(nEnroll.equals("true"))
			{
			Join join3 = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"}, 2);
			query.addJoin(join3);
			}
				ArrayList adsmUGDColumns=new ArrayList(Arrays.asList("DISPLAY_NAME", "SAM_ACCOUNT_NAME", "EMAIL_ADDRESS", "OBJECT_GUID", "MOBILE", "MANAGER"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISPLAY_NAME"));								
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));				
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MOBILE"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "MANAGER"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "DAYS_TO_EXPIRE_PASSWORD"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "ACCOUNT_EXPIRY_DATE"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails", "PASSWORD_EXPIRY_DATE"));
				// Macros whose key is one of the columns already selected above are not added a
				// second time.
				Set<String> macroSet = configuredMacros.keySet();
				for (String macro: macroSet) {
					if(!adsmUGDColumns.contains(macro))
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", ((Properties)configuredMacros.get(macro)).getProperty("COLUMN_NAME")));
				}
				
				// The custom attribute table is joined only when some template uses a custom
				// attribute macro.
				if(!configuredCAMacros.isEmpty()) {
					Join cAJoin = new Join(resultTable,Table.getTable("ADSMUserCustomDetails"), new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);	
					query.addJoin(cAJoin);
					Set<String> cAMacroSet = configuredCAMacros.keySet();
					for (String macro: cAMacroSet) {
					query.addSelectColumn(Column.getColumn("ADSMUserCustomDetails", ReportAttributeHandler.getColumnName( ((Properties)configuredCAMacros.get(macro)).getProperty("COLUMN_NAME").toUpperCase())));
					}
				}
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"),true) );
			Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), (Object)generationId, 0);
			if("true".equals(excludeDisabledUsers))			
			cri=cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",1));
				
			if("true".equals(excludeSmartcardUsers))			
				cri=cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","SMARTCARD_USER"),"adssp.admin.common.text.enabled",1));
				query.setCriteria(cri);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query,connection);
			ArrayList finalReport = new ArrayList();	
			JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);	
			while(dataSet.next()) {
			try {
				// This is the same object as notifyMailProps, not a copy. For schedule type 3 it
				// is moved to a per-day sub-object below.
				JSONObject userNotifyProps = notifyMailProps;
				String manager = null;
				String objectGuid = null;
				String name = null;
				String noOfDays = null;
				String pwdExpDate = null;
				String formattedDate = null;
				boolean accExpired = false;
				manager = (String)dataSet.getValue("MANAGER");
				objectGuid = (String)dataSet.getValue("OBJECT_GUID");
				name=(String)dataSet.getValue("SAM_ACCOUNT_NAME");
				noOfDays=(String)dataSet.getValue("DAYS_TO_EXPIRE_PASSWORD");					
				// A null password expiry becomes the text "null", so the parse throws. The per-row
				// catch then skips the user, who is neither notified nor added to finalReport.
				pwdExpDate = String.valueOf(dataSet.getValue("PASSWORD_EXPIRY_DATE"));
				long time = Long.valueOf(pwdExpDate);
				formattedDate = TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(time), dateFormatMap, rb);	
				// For notify type 2, the day count and date shown come from the account expiry
				// instead of the password expiry. One second is taken off a nonzero expiry before
				// counting days, and zero is passed on as zero.
				if(nTypeId == 2 && reportId != 3) {
					Long accExpDate=CommonUtil.getSystemTimeFromFileTime((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE"));				
					noOfDays= PasswordAgeUtil.getNoOfDaysToExpire(accExpDate != 0 ? accExpDate-1000L : 0);
					formattedDate= TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(accExpDate),dateFormatMap, rb);		
				}
					
				else if( (reportId == 2 || reportId == 3) && !((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE")).equals(0L)) {
					// For reports 2 and 3, a user with a nonzero account expiry whose days come
					// out as "0" or "-1" counts as expired and is dropped from notification.
					Long accExpDate=CommonUtil.getSystemTimeFromFileTime((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE"));	
				String noOfDaysToExpire = PasswordAgeUtil.getNoOfDaysToExpire(accExpDate != 0 ? accExpDate-1000L : 0);
					accExpired = (noOfDaysToExpire.equalsIgnoreCase("0") || noOfDaysToExpire.equalsIgnoreCase("-1"))? true : false;
				}
				
				// Apart from accExpired users, reports 3 and 5 notify every user. Other reports
				// notify users whose days are "0", "-1" or anything but MAX_CONFIG_DAYS. With a
				// maximum of 7, a user at "7" is not notified and the row is deleted, while a user
				// at "3" is notified.
				if(!accExpired && ((reportId == 3) || (reportId == 5) || (noOfDays.equals("0")) || (noOfDays.equals("-1")) || !String.valueOf(maxExpireDay).equalsIgnoreCase(noOfDays)) ) {
					// A manager is only notified when NOTIFY_MANAGER is "true" and the MANAGER
					// column holds something other than null or "-".
					boolean notifyManager = (notifyMgr.equalsIgnoreCase("true") && manager != null && !manager.equals("-")) ? true : false;
					boolean alreadyMailSent = false;
					boolean alreadySMSSent = false;
					boolean alreadyPNSent = false;
					Long scheduleId = (Long)notifyMailProps.get("SCHEDULE_ID");
					JSONObject deliveryStatus = new JSONObject();
					Hashtable auditProps = new Hashtable();					
					auditProps.put("NAME",name);					
					auditProps.put("DOMAIN_NAME",domainName);
					auditProps.put("ACTION_NAME",actionName);
					auditProps.put("OBJECT_GUID",objectGuid);
					auditProps.put("MAIL_SENT_TIME",mailSentTime);					
					auditProps.put("UNIQUE_GENERATION_ID",uuid);
					auditProps.put("SCHEDULE_NAME",SchedulerHandler.getSchedulerProp(String.valueOf(scheduleId), "SCHEDULE_NAME"));
					// A missing day count or "-" is treated as expired.
					if(noOfDays == null || noOfDays.equalsIgnoreCase("-"))
					{
					noOfDays = "-1";
					}
					String days = noOfDays;
					Long nxtConfDay = Long.parseLong(days);
					// With schedule type 3, the settings come from the sub-object keyed by the
					// user's day count. If that day has none, the next higher configured day is
					// used. For example, with days 7, 3 and 1 configured, a user at 5 days gets
					// the settings of 7 and nxtConfDay becomes 7. An expired user ("-1") gets day
					// 0's settings if 0 is configured.
					if(reportId != 3 && reportId != 5 && schTypeId == 3) {
				if(userNotifyProps.optString(days,null) != null)
				userNotifyProps = userNotifyProps.getJSONObject(days);
				else
				{
					// fall forward to the next configured day
					do {
						nxtConfDay++;
					} while(userNotifyProps.optString(nxtConfDay.toString(),null) == null);
					userNotifyProps = userNotifyProps.getJSONObject(nxtConfDay.toString());
				}
				}
					// A user whose settings fell forward to another day is only sent to when
					// RETRY_NOTIFICATION is "true". Otherwise the row goes to finalReport and is
					// deleted.
					if(("true".equalsIgnoreCase(notifyFailureReattempt) || nxtConfDay == Long.parseLong(days)) || reportId == 3 || reportId == 5)
					{					
					String message = (reportId != 3 && reportId != 5)? (String)userNotifyProps.get("USER_MAIL_CONTENT"):(String)userNotifyProps.get("EXPIRED_MAIL_CONTENT");
					String subject = (reportId != 3 && reportId != 5)?(String)userNotifyProps.get("USER_MAIL_SUBJECT"):(String)userNotifyProps.get("EXPIRED_MAIL_SUBJECT");
					String mailPriority = (reportId != 3 && reportId != 5 )? (String)userNotifyProps.get("MAIL_PRIORITY"):(String)userNotifyProps.get("EXPIRED_MAIL_PRIORITY");
					String mailAttachment = (reportId != 3 && reportId != 5) ? (String)userNotifyProps.get("MAIL_ATT_PATH"):(String)userNotifyProps.get("EXPIRED_MAIL_ATT_PATH");
					if(noOfDays.equalsIgnoreCase("-1")) {
						noOfDays="adssp.reports.adreport.status.expired";
					} else if(noOfDays.equalsIgnoreCase("0")) {
						noOfDays="adssp.reports.adreport.status.expires_today";						
					}	
						Hashtable<String, Object> keyPairValue = new Hashtable<String, Object>();
						// Built-in values are wrapped as {DATA_VALUE: ...}, the same shape as
						// configured macros, so getNameFormats handles both alike.
						String propKey[] = new String[]{"noOfDays","dateTime","reportName","accessURL","domainName"};
						String propValue[] = new String[]{rb.getString(noOfDays),formattedDate,reportName,accessURL,domainName};	
					int i=0;
					
					while(i<propKey.length) {
				
					JSONObject prop = new JSONObject();
					prop.put("DATA_VALUE",propValue[i]);
					keyPairValue.put(propKey[i], prop);
					i=i+1;
					}
					String macroTypeArr[] = new String[]{"MESSAGE_MACRO","SUBJECT_MACRO","MESSAGE_CA_MACRO","SUBJECT_CA_MACRO"};
					for(String macroType:macroTypeArr)
					{						
					// Every configured macro gets a DATA_VALUE for this user, or a single space
					// when the column is null. This way a value set on the shared macro object for
					// an earlier row is never reused. Configured macros are put after the built-in
					// ones and replace a built-in with the same key.
					if(userNotifyProps.has(macroType)){
						JSONObject macroObj = (JSONObject)userNotifyProps.get(macroType);
								Set<String> macroSet2 = macroObj.keySet();
								for(String macro:macroSet2) {
									JSONObject attrObj = macroObj.getJSONObject(macro);
									String colName = ReportAttributeHandler.getColumnName(attrObj.getString("COLUMN_NAME"));
									if(dataSet.getValue(colName) != null) {										
										attrObj.put("DATA_VALUE",dataSet.getValue(colName));
										keyPairValue.put(macro, attrObj);
									}
									else
									{
									attrObj.put("DATA_VALUE"," ");
									keyPairValue.put(macro, attrObj);
									}	
								}					
					}
					}
					message = FormatUtil.getNameFormats(message,keyPairValue,rb);
					
					// The subject is only formatted when it contains "%"; the message is always
					// formatted.
					if(subject.contains("%"))
					subject = FormatUtil.getNameFormats(subject,keyPairValue,rb);
				LOGGER.log(Level.FINE, "message:=>"+message);
				LOGGER.log(Level.FINE, "subject:=>"+subject);
					// The already-sent lookup is passed nxtConfDay minus the user's days. That is
					// 0 when the exact day is configured, and 2 for a user at 5 days using day 7's
					// settings. History is consulted only for the "default" pool or for a
					// fallen-forward day; in all other runs a mode is sent again even if it went
					// out before.
					Boolean checkAlrdySent = (("true".equalsIgnoreCase(notifyFailureReattempt) && (nxtConfDay != Long.parseLong(days))) || nxtConfDay == Long.parseLong(days)) ? true : false;
					Boolean ignoreAlrdySent = (isSynchronous || ((schTypeId == 3) && nxtConfDay != Long.parseLong(days))) ? true : false;
					if(notifyModes.contains("MAIL"))
					{
						String status = "";
						if(ignoreAlrdySent)
						{
							if(checkAlrdySent)
							alreadyMailSent = SoonToExpireHandler.getInstance().isAlreadyMailSent(objectGuid, nxtConfDay-Long.parseLong(days),mailSentTime,actionName);
							else
							alreadyMailSent = true;
						}
					if(alreadyMailSent) {
						Hashtable mailAuditProps = new Hashtable(auditProps);						
						mailAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_mail_already_sent");
						mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
						mailUpdateStatus.put(objectGuid,mailAuditProps);
						}
					else
					{												
					Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name,domainName,"MAIL",false);
					ArrayList mailIds = userProps.get("MAIL_IDS") !=null? (ArrayList)userProps.get("MAIL_IDS"):new ArrayList();	
					String notifySec = ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY");
					Boolean notifyAll = "true".equals(notifySec)?true:false;
					Boolean isInvalidMailId = true;
					String tempStatus = "";
					HashMap map = new HashMap(auditProps);
					map.put("MAIL_SUBJECT",subject);
					map.put("MAIL_CONTENT",message);
					map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
					map.put("MAIL_PRIORITY",mailPriority);
					map.put("MAIL_ATT_PATH",mailAttachment);
					map.put("ATTACHMENT_TYPE","IMAGE");
					map.put("IMG_ATTACHMENT","true");
					map.put("IMG_CONTENT", (userNotifyProps.optString("IMG_CONTENT", "../image_links")));
					map.put("IMG_DIRECTORY_PATH", (userNotifyProps.optString("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION)));							
					String result=null;					
					// Mail server settings are loaded once per call and reused for every user,
					// with HTML_FORMAT forced on.
					if(mailServerProp == null)
					{
					mailServerProp = ServerUtil.getMailServerSettings();
					mailServerProp.put("HTML_FORMAT", "true");
					}
					JSONObject sentToObject = new JSONObject();
					if(mailIds != null && mailIds.size() != 0 )
					{
					// Each valid address gets its own send, so sentToObject records one status per
					// address. Sending stops after the first success unless NOTIFY_SECONDARY is
					// "true".
					for(int j=0; j<mailIds.size();j++)
				{
					String mailId = (String)mailIds.get(j);
					if(StringUtil.isValidEmailID(mailId))
					{
					isInvalidMailId =false;
					map.put("MAIL_IDS",new String[]{mailId} );
					result = SendMailAPI.getInstance().sendMail(map,mailUpdateStatus,mailServerProp);	
					tempStatus = ("adssp.common.text.mail_sent_success").equals(result) ? "adssp.common.text.success":result;			
					AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,tempStatus,mailId);		
					if(result.equals("adssp.common.text.mail_sent_success"))		
					if(!notifyAll)
					break;	
					}
					}
						}
					Long loginId = ADSSPUserHandler.getLoginId(name, domainName);
					JSONArray secMailIds = UserUtil.getMailMobileData(loginId, "MAIL",false);
					// Registered secondary addresses are used only when NOTIFY_SECONDARY is
					// "true", outside the free tool and with a known login id. Addresses already
					// in the primary list are skipped so nobody gets the mail twice.
					if(notifyAll && !isFreeTool && loginId != null)
					{
						int noOfSecMailIDs = secMailIds.length();
						if(noOfSecMailIDs > 0)
						{
						for(int k=0; k<noOfSecMailIDs;k++)
					{
						JSONObject email = secMailIds.getJSONObject(k);
						String mailId=email.optString("REGISTERED_CONTACT_VALUE");
						if(StringUtil.isValidEmailID(mailId) && !mailIds.contains(mailId))
						{
						isInvalidMailId =false;
						map.put("MAIL_IDS",new String[]{mailId});							
						result = SendMailAPI.getInstance().sendMail(map,mailUpdateStatus,mailServerProp);
						tempStatus = ("adssp.common.text.mail_sent_success".equals(result)) ? "adssp.common.text.success":result;
						AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,tempStatus,mailId);							
						}
						}
							}
					}
					// "Invalid contact" means there were no addresses at all; "invalid email id"
					// means there were some but none passed validation.
					boolean isContactEmpty = (mailIds.isEmpty() && secMailIds.isEmpty())? true:false;						
					if(isInvalidMailId){
					Hashtable mailAuditProps = new Hashtable(auditProps);
					mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
						mailAuditProps.put("STATUS",isContactEmpty ? "adssp.reports.delivery_rep_invalid_contact.email":"adssp.reports.ste_delivery_rep_invalid_email_id");
					mailUpdateStatus.put(objectGuid,mailAuditProps);
					}
					else if(!tempStatus.isEmpty())
					{
					// This branch reads the entry for objectGuid from mailUpdateStatus, which this
					// path does not put there itself. It depends on sendMail, which is handed the
					// map, having stored one.
					Hashtable mailAuditProps = (Hashtable)mailUpdateStatus.get(objectGuid);
					mailAuditProps.put("NOTIFICATION_SENT_TO",sentToObject);	
					mailAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
					mailAuditProps.put("STATUS",tempStatus);
					mailUpdateStatus.put(objectGuid,mailAuditProps);
					}	
					Hashtable mailAuditProps = (Hashtable)mailUpdateStatus.get(objectGuid);						
					mailAuditProps.put("UNIQUE_GENERATION_ID",uuid);
					mailUpdateStatus.put(objectGuid,mailAuditProps);
					}
					nAMailQueue.addToQueue(objectGuid,(Hashtable)mailUpdateStatus.get(objectGuid));
					deliveryStatus.put("MAIL",String.valueOf(((Hashtable)mailUpdateStatus.get(objectGuid)).get("STATUS")));
					// The entry is removed after queueing, so mailUpdateStatus only ever holds the
					// user in progress.
					mailUpdateStatus.remove(objectGuid);
					}
					if(notifyModes.contains("SMS")) {	
							String type=SMSHandler.getSMSProviderType();							
					String newMessage = "";
					if(ignoreAlrdySent)
					{
						if(checkAlrdySent)
						alreadySMSSent = SoonToExpireHandler.getInstance().isAlreadySMSSent(objectGuid, nxtConfDay-Long.parseLong(days),mailSentTime,actionName);
						else
						alreadySMSSent = true;
					}
					Hashtable smsAuditProps = new Hashtable(auditProps);
					if(alreadySMSSent) {
							smsAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_sms_already_sent");	
							smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
						}
						else
							{
								smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
								String result="adssp.common.text.success";
							Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name,domainName,"MOBILE");
							Boolean notifySecondaryMobie = ADSSPPersUtil.getSymParamInBool("NOTIFY_SECONDARY_MOBILE");
							ArrayList secondaryMobileNos = UserUtil.getUserSecondaryMobileNos(name, domainName);							
							ArrayList mobileNos = userProps.get("MOBILE_NUMBERS") !=null? (ArrayList)userProps.get("MOBILE_NUMBERS"):new ArrayList();	
							// Line breaks are turned into CRLF before tags are stripped; stripping
							// first would lose them.
							String smsMessage=message.replace("<br>", "\r\n");
							smsMessage = smsMessage.replace("<br />", "\r\n");
							String newMessage_nohtml = smsMessage.replaceAll("<[^>]+>", "");
							newMessage = newMessage_nohtml.replace("&nbsp;"," ");
							Boolean isInvalidMobNo = true;
							JSONObject sentToObject = new JSONObject();
							if(!mobileNos.isEmpty())
							{
							for(int j=0; j<mobileNos.size();j++)
							{
							String mobile = (String)mobileNos.get(j);
							if(!(mobile.equals("")) && (StringUtil.isValidMobileNo(mobile)) ){
							isInvalidMobNo =false;
							try
							{			
							result = SMSHandler.sendSMS(mobile,newMessage);
							if(result != null && result.equals("adssp.common.text.smssent"))
							{
							result = "adssp.common.text.success";	
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,mobile);
							smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
							// The first successful primary number ends the loop unless
							// NOTIFY_SECONDARY_MOBILE is set, in which case every number is tried.
							if(!notifySecondaryMobie)
							break;
							}
							else
							{
								// For SMTP providers the raw result is kept; other providers'
								// results are mapped to their responseMsg.
								if(!type.equalsIgnoreCase("SMTP")){
										JSONObject serverResponseDetails = SMSHandler.getServerResponse(result, type);
										result = serverResponseDetails.optString("responseMsg",null);
										AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,mobile);						
									}
							}			
				}
							catch(Exception e)
							{
							result = "adssp.reports.audit_rep.common.failure";
							LOGGER.log(Level.SEVERE,"Exception in ReportHandler  mailToUser:type:MAIL: ",e);
							}
					}
					}
				}
				if(notifySecondaryMobie) {	
				for(Object secMobileNo:secondaryMobileNos) {					
					{
					// Secondary numbers already in the primary list are skipped to avoid a
					// duplicate SMS.
					if(!mobileNos.contains(secMobileNo) && (StringUtil.isValidMobileNo((String) secMobileNo))){
				try
				{ 
				isInvalidMobNo =false;
				result = SMSHandler.sendSMS((String)secMobileNo,newMessage);
				AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,(String)secMobileNo);
				if(result != null && result.equals("adssp.common.text.smssent"))
				{
				result = "adssp.common.text.success";
				smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
				}
				else
				{
					if(!type.equalsIgnoreCase("SMTP")){
									JSONObject serverResponseDetails = SMSHandler.getServerResponse(result, type);
									result = serverResponseDetails.optString("responseMsg",null);
									AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,result,(String)secMobileNo);
								}
				}
				}
				catch(Exception e)
				{
				result = "adssp.reports.audit_rep.common.failure";
				LOGGER.log(Level.SEVERE,"Exception in ReportHandler  mailToUser:type->SMS: ",e);
				}
					}
				}
				}
				}
				// STATUS holds the result of the last number tried, so with secondary sending on,
				// a later failure replaces an earlier success.
				if(isInvalidMobNo){
					result = "adssp.reports.ste_delivery_rep_invalid_mobile_number";
					if(mobileNos.isEmpty() && secondaryMobileNos.isEmpty())
					result = "adssp.reports.delivery_rep_invalid_contact.sms";
				}
				smsAuditProps.put("NOTIFICATION_SENT_TO", sentToObject);
							smsAuditProps.put("STATUS",result);
							smsAuditProps.put("NOTIFICATION_SENT_TO", sentToObject);
						}
						nASMSQueue.addToQueue(objectGuid,smsAuditProps);
						deliveryStatus.put("SMS",String.valueOf(smsAuditProps.get("STATUS")));
					}
					if(notifyModes.contains("PushNotification") && (!LicenseUtil.isFreeToolModule())) {
						Hashtable pnAuditProps = new Hashtable(auditProps);
						// Push messages are only collected here, keyed by login id, and sent in
						// one batch after the loop. pnUserGUIDMap maps account name back to GUID
						// for the results.
						if(dataSet.getValue("LOGIN_ID")!=null && !String.valueOf(dataSet.getValue("LOGIN_ID")).equals("") && PNEnrollmentHandler.isUserConfigPN(Long.valueOf(dataSet.getValue("LOGIN_ID")+"")))
						{ 
							JSONObject customAttribs = new JSONObject();
							pnUserGUIDMap.put(name, objectGuid);
							if(ignoreAlrdySent)
							{
								if(checkAlrdySent)
								alreadyPNSent = SoonToExpireHandler.getInstance().isAlreadyPNSent(objectGuid, nxtConfDay-Long.parseLong(days),mailSentTime,actionName);
								else
								alreadyPNSent = true;
							}
							if(alreadyPNSent) {
								deliveryStatus.put("PushNotification", "adssp.reports.ste_delivery_rep_pn_already_sent");
								}
							else
							{
						int notificationId = 2;
						if(nTypeId == 2)
							notificationId = 4;
							// Each run of adjacent tags, with any whitespace between them, becomes
							// one space. Entities are decoded afterwards so that decoded "<" and
							// ">" are not taken for tags. For example, "Hi<br> <b>Bob</b>" becomes
							// "Hi Bob ".
							String newMessage =message.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*"," ");
							newMessage =newMessage.replaceAll("&lt;", "<");
							newMessage =newMessage.replaceAll("&gt;", ">");
							newMessage = newMessage.replace("&nbsp;"," ");
						customAttribs.put("NA",notificationId);
						JSONObject pnMessageContainer=PNEnrollmentHandler.getMessageBody(subject,newMessage,customAttribs);
						pnUserProps.put(dataSet.getAsString("LOGIN_ID"),pnMessageContainer);
							}
						}
						else
						{
						deliveryStatus.put("PushNotification", "adssp.reports.ste_delivery_rep_pn_not_configured");
						}
					}
				if(deliveryStatus.length()>0)
					updateStatus.put(objectGuid,deliveryStatus);
					
				}
				else
				{
					notifyManager = false;
					finalReport.add(objectGuid);
				}
                // Reports are grouped by the manager DN taken from the first value of the manager
                // attribute, and each GUID is listed once per manager.
                if(notifyManager){
                String mngAttrs="manager,sAMAccountName";
                ArrayList attrList= new ArrayList(Arrays.asList(mngAttrs.split(",")));
	            Properties userProps =UserUtil.getObjectDetails(objectGuid, domainName, attrList,true);
	            if(((ArrayList)userProps.get("manager")) != null){
	            String managerDN = (String)((ArrayList)userProps.get("manager")).get(0);
						
					JSONObject managerProp=notifyMgrProps.optJSONObject(managerDN,new JSONObject());
					ArrayList mngdGuidList=(ArrayList)managerProp.opt("OBJECT_GUID");
					if(mngdGuidList==null)
						mngdGuidList=new ArrayList();
						if(!mngdGuidList.contains(objectGuid))mngdGuidList.add(objectGuid);
					Properties managerDetails=UserUtil.getUserObjectDetails(managerDN, domainName, attrList);
					ArrayList managerName = (ArrayList)managerDetails.get("sAMAccountName");
						 
					managerProp.putOpt("OBJECT_GUID",mngdGuidList);
						 managerProp.putOpt("NAME",managerName);
						  managerProp.putOpt("MANAGER_ACTION_NAME", notifyMailProps.optString("MANAGER_ACTION_NAME"));
					notifyMgrProps.putOpt(managerDN,managerProp);
					
                }
                }
				}
				else
				{
					finalReport.add(objectGuid);
				}
				}
			catch(Exception e) {
			// A failure on one row is logged and the loop goes on; that user's result row is not
			// deleted.
			LOGGER.log(Level.SEVERE,"Exception in ReportHandler mailToUser",e);
			}
		}
			if(notifyModes.contains("PushNotification") && (!LicenseUtil.isFreeToolModule())){
			// getNames returns null for an object with no keys, so no batch is sent when nobody
			// got a push message.
			String[] userLoginIds = JSONObject.getNames(pnUserProps);
			JSONArray notifiedUserList = null;
			if(userLoginIds != null){
			ArrayList<Long> mobUserList = new ArrayList<Long>();
			Long[] loginIds = new Long[userLoginIds.length];
			for(int i = 0; i < userLoginIds.length; i++) {
				if(userLoginIds[i] != null){
					loginIds[i] = Long.valueOf(userLoginIds[i]);
					mobUserList.add(loginIds[i]);
				}
			}
			if(loginIds.length>0)
      {
			JSONObject returnValueJSON = SendPushNotification.getInstance().sendNotification(loginIds, pnUserProps, mobUserList,EnrollmentNotifyHandler.getMachineDomainNames());
			Hashtable notificationProps = new  Hashtable();
			notificationProps.put("ACTION_NAME", actionName);
			notificationProps.put("NOTIFICATION_FROM", "SOON_TO_EXPIRE");
			notificationProps.put("UNIQUE_GENERATION_ID",uuid);
			notificationProps.put("MAIL_SENT_TIME", mailSentTime);					
			
			
			returnValueJSON.remove("STATUS");
			if(returnValueJSON.has("DELIVERY_DETAILS"))
			{
				notifiedUserList = returnValueJSON.getJSONArray("DELIVERY_DETAILS");					
				notificationProps.put("SCHEDULE_NAME", reportName);
				EnrollmentNotifyHandler.auditProcess(notifiedUserList, notificationProps);
				if(notifiedUserList.length() > 0 )
				{
					for(int index = 0; index < notifiedUserList.length(); index++)
					{
						JSONObject notifiedUser = notifiedUserList.getJSONObject(index);
						String userName = notifiedUser.optString("NAME",null);
						String objectGUID = pnUserGUIDMap.optString(userName,null);
						if(objectGUID != null && !objectGUID.equals(""))
						{
							JSONObject deliveryStatus = new JSONObject();
							// The push status is merged into the status already recorded for that
							// user by mail or SMS, or a new entry is made.
							if(updateStatus.get(objectGUID)!=null){
							deliveryStatus=(JSONObject)updateStatus.get(objectGUID);
							}
						deliveryStatus.put("PushNotification",notifiedUser.optString("STATUS",null));
						updateStatus.put(objectGUID,deliveryStatus);
						}
					}
				}
							
		}
		}
		}
		}
		// Rows of users who were not notified are deleted from this generation's results.
		if(finalReport.size() > 0)
		{
		String delUsers[] = (String[])(String[])finalReport.toArray(new String[finalReport.size()]);
		Criteria c = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"), generationId, 0, false);
		c=c.and(new Criteria(Column.getColumn("ADSMUserReportResult","OBJECT_GUID"), delUsers, 8, false));
		DBUtil.getPersistence().delete(c);
		}
		
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in ReportHandler  mailToUser: ",e);
		}
		finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		}
		catch(Exception e){
		LOGGER.log(Level.SEVERE, "Exception in mailToUser method :: "+e.getMessage(), e);
		}
		finally{
			// The queues are shut down in the outer finally so they close whatever happened above.
			nAMailQueue.shutDown();
			nASMSQueue.shutDown();
			if(notifyMgr.equalsIgnoreCase("true"))
			notifyMailProps.putOpt("notifyMgrProps",notifyMgrProps);
			String[] keyArr=new String[]{"MESSAGE_MACRO","SUBJECT_MACRO","MESSAGE_CA_MACRO","SUBJECT_CA_MACRO"};
			for(String key:keyArr)
				if(notifyMailProps.has(key))
					notifyMailProps.remove(key);
		}
		
		
	}
}
