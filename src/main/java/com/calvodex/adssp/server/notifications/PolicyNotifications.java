/*
 * Sends policy-driven notifications to a user and to admin recipients by mail, SMS or push, or
 * turns them into tickets, based on rows of the PolicyNotifications table. sendNotification is the
 * hub: it loads the matching rows for a policy and a list of notification ids, resolves each row's
 * subject and body through the resource bundle, and fills in user contacts and placeholders
 * through getPCNotifyProps. It then dispatches on the row's SEND_VIA value to the mail,
 * verification-code mail, SMS, push, ticket or cloud request senders. sendPassword,
 * sendEnrolledAcknowledgement and sendMailToAdmin call sendNotification with fixed id lists and
 * share one caller-supplied keyPairValue Hashtable, which sendNotification changes as it goes
 * (emailAddress, accessURL, password, userName), so a later call sees what an earlier one left
 * behind. The mail, SMS and push senders record delivery results in notification audit logs.
 */
package com.calvodex.adssp.server.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.SecondaryAttributesHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.sms.SMSAction;
import com.adventnet.sym.adsm.common.server.sms.SMSErrorHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.FormatUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.admin.SDPCloudHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyNotifications {

	/**
	 * Notification ids as stored in the NOTIFICATION_ID column; sendNotification compares them as
	 * strings with each row's id, so they must equal the stored values exactly.
	 */
	public static final Long RESET_PASSWORD_MAIL = 1L;
	public static final Long UNLOCK_ACCOUNT_MAIL = 2L;
	public static final Long CHANGE_PASSWORD_MAIL = 3L;
	public static final Long VERIFICATION_CODE_MAIL = 4L;
	public static final Long RP_VERIFICATION_CODE_MOBILE = 5L;
	public static final Long UA_VERIFICATION_CODE_MOBILE = 34L;
	public static final Long RESET_PASSWORD_SMS = 6L;
	public static final Long UNLOCK_ACCOUNT_SMS = 7L;
	public static final Long CHANGE_PASSWORD_SMS = 8L;
	public static final Long ADMIN_NOTIFICATION_ID = 9L;
	public static final Long ADMIN_FAILURE_NOTIFICATION_ID = 32L;
	public static final Long TICKET_GENERATION_ID = 21L;
	public static final Long SDP_CLOUD_TICKET_GENERATION_ID = 33L;

	private static Logger logger = Logger.getLogger(PolicyNotifications.class.getName());
	
	/**
	 * Returns "failed" when no enabled row matches, otherwise the status of the last sender whose
	 * result is assigned to returnStr; the admin, ticket and cloud branches do not assign it, so
	 * they leave the earlier value in place. An exception returns its message instead. nIds must
	 * hold at least one id, because its first element seeds the criteria. Rows are handled in the
	 * order the DataObject returns them, and keyPairValue is changed in place for every row.
	 */
	public static String sendNotification(String domainName, String samAccountName,Long policyId,ArrayList nIds,Hashtable keyPairValue)
	{
		String returnStr = "failed";
		try
		{
			// Ids in this optional list are sent even when their row has ENABLED 0; for example, a
			// row for id 6 with ENABLED 0 is treated as 1 when the list contains 6L. The list must
			// hold Long values, since contains relies on Long equality and an Integer 6 would not
			// match.
			ArrayList forceNotificationIds = keyPairValue.containsKey("forceNotificationIds") ? (ArrayList) keyPairValue.get("forceNotificationIds") : null;
			// The query matches POLICY_ID and any one of the ids in nIds; for nIds [6, 1] the
			// criteria read POLICY_ID = policyId AND (NOTIFICATION_ID = 6 OR NOTIFICATION_ID = 1).
			Criteria c= new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"), policyId, 0);
			Criteria nC= new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), nIds.get(0), 0);
			// Starts at index 1 because index 0 already seeded nC; each further id is ORed in.
			for(int i=1 ; i<nIds.size(); i++)
			{
				nC=nC.or(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), nIds.get(i), 0));
			}
			c=c.and(nC);
			DataObject obj = CommonUtil.getPersistence().get("PolicyNotifications", c);
			// Read once per call and reused for every row that needs it.
			String accessURL = AdminHandler.getAccessURL();
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("PolicyNotifications");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					String nId = row.get("NOTIFICATION_ID").toString();
					Long enabled = forceNotificationIds != null && forceNotificationIds.contains((Long)row.get("NOTIFICATION_ID"))?1L:(Long)row.get("ENABLED");
					if(enabled == 1L)
					{
						String action = (String)keyPairValue.get("action");
						// For local-user domains the mail and SMS branches below always notify
						// secondary contacts, whatever the system parameters say.
						Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
						// For admin rows the row's MAIL_ID becomes the recipient through
						// emailAddress, which getPCNotifyProps reads. The success variant also
						// drops password from keyPairValue before formatting; both changes stay in
						// the caller's Hashtable for any later row or call.
						if(nId.equals(ADMIN_NOTIFICATION_ID.toString()))
						{
							keyPairValue.put("emailAddress", (String)row.get("MAIL_ID"));
							keyPairValue.remove("password");
						}
						else if(nId.equals(ADMIN_FAILURE_NOTIFICATION_ID.toString()))
						{
							keyPairValue.put("emailAddress", (String)row.get("MAIL_ID"));
						}
						// Ticket and admin rows get no accessURL value. Every other row puts it
						// back from the value read above, which matters when an earlier row in the
						// same loop removed it.
						if(TICKET_GENERATION_ID.toString().equalsIgnoreCase(nId)||  SDP_CLOUD_TICKET_GENERATION_ID.toString().equalsIgnoreCase(nId)|| ADMIN_NOTIFICATION_ID.toString().equalsIgnoreCase(nId) || ADMIN_FAILURE_NOTIFICATION_ID.toString().equalsIgnoreCase(nId))
						{
							keyPairValue.remove("accessURL");
						}
						else
						{
							keyPairValue.put("accessURL", accessURL);
						}
						// Rows of domain policies hold message keys, resolved here as on read; text stays as it is.
						String subject = row.get("SUBJECT") == null ? null : ResourceBundleMgr.getInstance().getBundle().getString((String)row.get("SUBJECT"));
						String mailText = row.get("MAIL_CONTENT") == null ? null : ResourceBundleMgr.getInstance().getBundle().getString((String)row.get("MAIL_CONTENT"));
						String sendVia = (String)row.get("SEND_VIA");
						String attPath = (String)row.get("MAIL_ATT_PATH");
						// Resolves a relative attachment path against server.home by replacing the
						// first match of backslash, "bin", backslash and any two characters (the
						// dots are regex wildcards) with the webapps adssp folder plus attPath.
						// For example, "C:\App\bin\.." becomes "C:\App\webapps\adssp\" followed by
						// attPath. The pattern uses backslashes, so only Windows-style paths are
						// rewritten; an empty column gives "".
						attPath=StringUtil.isEmpty(attPath)?"":(new File(System.getProperty("server.home")).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\"+attPath));
						String priority = (String)row.get("MAIL_PRIORITY");
						Properties p = null;

						// Ticket bodies are JSON with a "request" object. parse substitutes
						// placeholders into each leaf of that object in place. The unescaped
						// getPCNotifyProps call supplies contacts and the subject, and its
						// mailText is then replaced by the serialized JSON, which now includes the
						// substituted values.
						if(TICKET_GENERATION_ID.toString().equalsIgnoreCase(nId)||  SDP_CLOUD_TICKET_GENERATION_ID.toString().equalsIgnoreCase(nId))
						{
							keyPairValue.remove("password");
							JSONObject object = new JSONObject(mailText);
							JSONObject info = object.getJSONObject("request");
							parse(info, samAccountName, domainName, mailText, subject, keyPairValue);
							p = PolicyNotifications.getPCNotifyProps(samAccountName,domainName, mailText, subject, keyPairValue, Boolean.FALSE);
							p.setProperty("mailText", object.toString());
						}
						else
						{
							p = PolicyNotifications.getPCNotifyProps(samAccountName,domainName, mailText, subject, keyPairValue);
						}

						// From here on, subject and mailText are the formatted values from
						// getPCNotifyProps. The subject is always HTML-unescaped, but the body
						// only for non-mail channels. A mail body keeps its entities, while SMS
						// and push text turns "&amp;" into "&".
						subject = (String) p.get("subject");
						ArrayList contactAtt = (ArrayList) p.get("contactAtt");
						mailText = p.getProperty("mailText");
						subject = StringEscapeUtils.unescapeHtml( subject);
						if(!sendVia.equalsIgnoreCase("mail")) {
							mailText = StringEscapeUtils.unescapeHtml(mailText);
						}
						
						// getPCNotifyProps stores exactly one Properties in contactAtt. If it
						// failed and returned without contactAtt, this line throws and the catch
						// below returns the exception message. Absent contact lists default to
						// empty lists, so the emptiness checks further down work.
						Properties prop = (Properties)contactAtt.get(0);
						ArrayList primaryMailIds = (ArrayList) prop.getOrDefault("primMailIds",new ArrayList<>());
						ArrayList secondaryMailIds = (ArrayList) prop.getOrDefault("secMailIds",new ArrayList<>());
						ArrayList primaryMobileNos = (ArrayList) prop.getOrDefault("mobNumber",new ArrayList<>());
						ArrayList secondarMobileNos = (ArrayList) prop.getOrDefault("secMobileNos",new ArrayList<>());
						// prop carries everything the channel senders read: contacts, formatted
						// text, ids and, when present, the attachment path.
						prop.put("sendVia",sendVia);
						prop.put("subject",subject);
						prop.put("mailText",mailText);
						prop.put("policyId",policyId);
						prop.put("domainName",domainName);
						prop.put("samAccountName",samAccountName);
						prop.put("nId",nId);
						prop.put("priority",priority);
						if(!StringUtil.isEmpty(attPath))
						{
							prop.put("attPath",attPath);
						}
						// Puts the resolved display name into keyPairValue; getPCNotifyProps
						// already wrote the same value.
						keyPairValue.put("userName", (String) prop.get("name"));

						// Passed on so sendPushNotification can leave out the device with this id.
						String exemptedDeviceId = keyPairValue.containsKey("EXEMPTED_DEVICE") ? (String) keyPairValue.get("EXEMPTED_DEVICE") : null;
						if(exemptedDeviceId != null){
							prop.put("EXEMPTED_DEVICE",exemptedDeviceId);
						}								

						// MAIL and SMS are matched ignoring case, but PushNotification only in
						// exactly that spelling.
						if(sendVia.equalsIgnoreCase("MAIL"))
						{
							// Admin mails set isAdmin, so sendMailNotification sends to every
							// valid address in the mail list instead of stopping at the first
							// success. It also takes the action name from adminNotificationId
							// rather than from nId. The result of this send is not stored in
							// returnStr.
							if(nId.equals(ADMIN_NOTIFICATION_ID.toString()) || nId.equals(ADMIN_FAILURE_NOTIFICATION_ID.toString()))
							{
								prop.put("isAdmin", true);
								prop.put("adminNotificationId", keyPairValue.getOrDefault("adminNotificationId", 9));
								sendMailNotification(prop);
							}
							else
							{
								if(nId.equals(TICKET_GENERATION_ID.toString()))
								{
									raiseTicket(prop);
								}
								else if(SDP_CLOUD_TICKET_GENERATION_ID.toString().equalsIgnoreCase(nId))
								{
									SDPCloudHandler.createSDPCloudRequest(prop);
								}
                                else if(isVCNotification(nId)) {								    
    							    if (keyPairValue.containsKey("secureLink")) {
    							       prop.put("nId", String.valueOf(36L));
    							       prop.put("IS_CC_ADDRESS_REQUIRED", false);
    							    }
                                    returnStr = sendVCMailNotification(prop);
								}
								else
								{
									// Secondary addresses are used for local-user domains.
									// Otherwise they are used only when NOTIFY_SECONDARY is on and
									// the request carries neither confirmCode nor secureLink. For
									// example, an AD domain with the parameter on and a
									// confirmCode gives false, so only the first delivered primary
									// address is mailed.
									Boolean notifySecondary = isLocalUserDomain || (ADSSPPersUtil.getSymParamInBool("NOTIFY_SECONDARY") && !keyPairValue.containsKey("confirmCode") && !keyPairValue.containsKey("secureLink")) ;
									prop.put("notifySecondary",notifySecondary);
									// Stored as a string because setProperty is used;
									// sendMailNotification turns it back with Boolean.parseBoolean
									// to choose the "invalid contact" audit message.
									prop.setProperty("IS_CONTACT_EMPTY",String.valueOf(primaryMailIds.isEmpty() && secondaryMailIds.isEmpty()));
									// Dropping the mail list makes user mail go only to the
									// directory primary and secondary addresses; an emailAddress
									// given by the caller is not used on this path.
									prop.remove("mail");
									returnStr = sendMailNotification(prop);
								}
							}
						}
						else if(sendVia.equalsIgnoreCase("SMS"))
						{
							// Same rule as for mail, but controlled by the NOTIFY_SECONDARY_MOBILE
							// parameter.
							Boolean notifySecondaryMobie = isLocalUserDomain || (ADSSPPersUtil.getSymParamInBool("NOTIFY_SECONDARY_MOBILE") && !keyPairValue.containsKey("confirmCode") && !keyPairValue.containsKey("secureLink")) ;
							prop.put("notifySecondary",notifySecondaryMobie);
							prop.setProperty("IS_CONTACT_EMPTY",String.valueOf(primaryMobileNos.isEmpty() && secondarMobileNos.isEmpty()));
							// IS_OTP is true only for the two verification-code mobile ids and is
							// passed on to SMSAction.sendSMS.
							prop.put("IS_OTP", RP_VERIFICATION_CODE_MOBILE.equals(row.get("NOTIFICATION_ID")) || UA_VERIFICATION_CODE_MOBILE.equals(row.get("NOTIFICATION_ID")));
							returnStr = sendSMSNotification(prop);
						}
                        else if(sendVia.equals("PushNotification")) {								
                            // Returns "success" or "Failed".
                            returnStr = sendPushNotification(prop);
                        }
					}
				}
			}
		}
		catch(Exception e)
		{
			// The returned message can be null for exceptions that carry none.
			logger.log(Level.SEVERE,"PolicyNotifications:: Exception while send notification :: "+e.getMessage(),e);
			returnStr=e.getMessage();
		}
		return returnStr;
	}
	/**
	 * Reports whether nId is one of the ids sent through sendVCMailNotification. A non-numeric nId
	 * throws NumberFormatException, which reaches the catch in sendNotification.
	 */
	private static boolean isVCNotification(String nId) {
	    
	    Long nIdLong = Long.parseLong(nId);
	    
	    List<Long> notificationIds = Arrays.asList(new Long[] { 
	        22L,
	        26L,
	        24L,
	        30L,
	        28L,
            36L,
            4L,   //VERIFICATION_CODE_MAIL
            34L
	    });
	    
	    // The parsed Long is compared by value, so "4" and "04" both match 4L.
	    return notificationIds.contains(nIdLong);
	    
	}
	
	/**
	 * Walks the JSON object recursively. A key whose value is a nested object is processed in
	 * place and not written back, because val stays null. Any other value (string, number, boolean
	 * or array) is read as a string, run through getPCNotifyProps without HTML escaping,
	 * JSON-escaped and stored back as a string, so {"priority":3} ends up as "3". Only existing
	 * keys are overwritten. Each leaf costs one getPCNotifyProps call, including its directory
	 * lookups.
	 */
	public static void parse(JSONObject json, String samAccountName, String domainName, String mailText, String subject, Hashtable keyPairValue) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String val = null;
			try {
				JSONObject value = json.getJSONObject(key);
				parse(value, samAccountName, domainName, mailText, subject, keyPairValue);
			} catch (Exception e) {
				val = json.optString(key, null);
				val = StrUtil.jsonEscape(PolicyNotifications.getPCNotifyProps(samAccountName, domainName, val, subject, keyPairValue, Boolean.FALSE).getProperty("mailText"));
			}
			if (val != null) {
				json.put(key, val);
				// Checked after substitution: an empty requester is replaced with samAccountName.
				if(key.equalsIgnoreCase("requester") && val.equalsIgnoreCase("")) {
					json.put(key, samAccountName);
				}
			}
		}
	}

	/**
	 * Defaults to HTML-escaping substituted values in the body; ticket JSON uses the non-escaping
	 * overload instead.
	 */
	public static Properties getPCNotifyProps(String samAccountName, String domainName, String mailText,String subject,Hashtable keyPairValue)
	{
		return getPCNotifyProps(samAccountName, domainName, mailText,subject,keyPairValue,Boolean.TRUE);
	}

	/**
	 * Loads the user's mail and mobile attributes, name and GUID for the domain. It collects
	 * valid, distinct mail addresses and every mobile value, and decides the recipients: an
	 * explicit emailAddress or mobileNumber in keyPairValue wins over directory values. The result
	 * holds contactAtt (a one-element list of contact Properties) and the placeholder-formatted
	 * mailText and subject. On any exception it logs and returns whatever was filled so far,
	 * possibly an empty Properties.
	 */
	public static Properties getPCNotifyProps(String samAccountName, String domainName, String mailText,String subject,Hashtable keyPairValue, boolean isHTMLEscapeNeeded)
	{
		Properties retProps = new Properties();
		try
		{
			ArrayList mailAttributes =SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
			ArrayList mobileAttributes =SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
			ArrayList attributes = new ArrayList();
			attributes.addAll(mailAttributes);
			// removeAll before addAll keeps an attribute that is both mail and mobile only once.
			// For example, mail [mail, otherMail] and mobile [mobile, mail] give [otherMail,
			// mobile, mail].
			attributes.removeAll(mobileAttributes);
			attributes.addAll(mobileAttributes);
			attributes.add("name");
			attributes.add("objectGUID");
			ArrayList mailids = new ArrayList();
			ArrayList mobileNos = new ArrayList();
			Properties props =UserUtil.getObjValList(samAccountName, DomainHandler.getConfiguredValues(domainName,new Long(1L)),attributes);

			String name = samAccountName;
			String guid = null;
			// Only AD domains read name and GUID from the fetched attributes; for others, name
			// stays samAccountName and guid stays null. If either list is missing, this throws
			// into the catch.
			if(CommonUtil.isADDomain(domainName)){
				ArrayList getName = (ArrayList)props.get("name");
				ArrayList getGuid = (ArrayList)props.get("objectGUID");
				name = (String)getName.get(0);
				guid = (String)getGuid.get(0);
			}	
			for (int i=0; i<mailAttributes.size(); i++) {
				String attributeKey = (String) mailAttributes.get(i);
				ArrayList attributeValue = (ArrayList) props.get(attributeKey);
				if(attributeValue!=null){
					for (int j=0; j<attributeValue.size(); j++) {
						String value = (String) attributeValue.get(j);
						// Mail addresses are checked with isValidEmailID and de-duplicated.
						if(StrUtil.isValidEmailID(value) && (!mailids.contains(value))) {
							mailids.add(value);	
						}
					}
				}
			}
			for (int i=0; i<mobileAttributes.size(); i++) {
				String attributeKey = (String) mobileAttributes.get(i);
				ArrayList attributeValue = (ArrayList) props.get(attributeKey);
				if(attributeValue!=null){
					for (int j=0; j<attributeValue.size(); j++) {
						String value = (String) attributeValue.get(j);
						// Mobile values are added as they are, with duplicates and empty strings;
						// sendSMSNotification skips "" entries.
						mobileNos.add(value);	
					}
				}
			}
			ArrayList conAtt = new ArrayList();


			Properties p = new Properties();
			String email= (String)keyPairValue.get("emailAddress");
			String mobile= (String)keyPairValue.get("mobileNumber");
			// Always set, possibly empty, because sendMailNotification reads primMailIds for user
			// mail.
			p.put("primMailIds", mailids);	
			// An explicit emailAddress replaces the directory list; "a@x,b@x" becomes ["a@x",
			// "b@x"], with no trimming around commas. When there is neither an emailAddress nor a
			// directory address, "mail" is left unset.
			if(email==null && (mailids!=null && mailids.size()!=0)) 
			{
				p.put("mail", mailids);	
			}
			else if(email!=null)
			{
				ArrayList mailList= new ArrayList();
				if(email.contains(","))
				{
					String[] mails = email.split(",");
					for(int j=0;j<mails.length;j++)
					{
						mailList.add(mails[j]);
					}
				}
				else
				{
					mailList= new ArrayList(Arrays.asList(new String[]{email}));
				}
				p.put("mail", mailList);
			}
			// The literal string "null" counts as no mobile number. A supplied number becomes the
			// only primary number.
			if((mobile==null || mobile.equalsIgnoreCase("null")) && (mobileNos!=null && mobileNos.size()!=0))
			{
				p.put("mobNumber", mobileNos);	
			}
			else if(mobile!=null) 
			{
				p.put("mobNumber",new ArrayList(Arrays.asList(new String[]{mobile})));
			}
			p.put("secMailIds", UserUtil.getUserSecondaryMailIds(samAccountName,domainName));
			p.put("secMobileNos", com.calvodex.adssp.server.util.UserUtil.getUserSecondaryMobileNos(samAccountName, domainName));
			p.put("name", name);
			if(CommonUtil.isADDomain(domainName)){
				p.put("objectGUID", guid);
			}
			conAtt.add(p);
			// Written into keyPairValue before formatting, and it stays there for the caller.
			keyPairValue.put("userName", name);
			retProps.put("contactAtt", conAtt);
			// Only the body takes the escaping flag; the subject uses FormatUtil's shorter
			// overload.
			retProps.put("mailText", FormatUtil.getNameFormats(domainName,mailText,guid,"objectGUID",keyPairValue,isHTMLEscapeNeeded));
			retProps.put("subject", FormatUtil.getNameFormats(domainName,subject,guid,"objectGUID",keyPairValue));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"PolicyNotifications:: Exception while get policy notification props:: "+e.getMessage(),e);
		}
		return retProps;
	}
	
	/**
	 * Looks up the action name for the row's nId in policyMailNotify and marks the request as
	 * POST. It then hands prop to ConnectionHandler.callSDPAPI and works out a status key from the
	 * reply. Exceptions are logged and not rethrown, so sendNotification continues with its
	 * remaining rows.
	 */
	public static void raiseTicket(Properties prop)
	{
		try
		{
			// policyMailNotify is parsed as a JSON object keyed by notification id strings; an id
			// without an entry gives null.
			prop.put("actionName",new JSONObject(AdvancedPolicyHandler.policyMailNotify).optString((String)prop.get("nId"), null));
			Hashtable map = new Hashtable();
			map.put("DOMAIN_NAME",prop.get("domainName"));
			map.put("OBJECT_GUID",prop.get("objectGUID"));
			map.put("NAME",prop.get("samAccountName"));
			map.put("MAIL_SENT_TIME",System.currentTimeMillis());
			map.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
			map.put("ACTION_NAME",prop.get("actionName"));
			map.put("DELIEVERED_TIME",System.currentTimeMillis());
			prop.setProperty("REQUEST_METHOD", "POST");
			Properties resultProp= ConnectionHandler.callSDPAPI(prop);
			if(resultProp.getProperty("MESSAGE").equalsIgnoreCase("failed") && resultProp.getProperty("MESSAGE").equals(""))
			{
				map.put("STATUS","adssp.common.text.failed");
			}
			else
			{
				// A successful call is judged further by response_status.status inside the MESSAGE
				// JSON; otherwise the reported message becomes the status.
				String status=resultProp.getProperty("STATUS");
				if(status.equalsIgnoreCase("success"))
				{
					String result = resultProp.getProperty("MESSAGE");
					JSONObject jsonResult= new JSONObject(result);
					jsonResult  = jsonResult.getJSONObject("response_status");
					if(jsonResult.optString("status", null).equalsIgnoreCase("success"))
					{
						map.put("STATUS","adssp.common.text.success");
					}
					else
					{
						map.put("STATUS",jsonResult.optString("message", null));
					}
				}
				else
				{
					map.put("STATUS",resultProp.getProperty("MESSAGE"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in raiseTicket method :: "+e.getMessage(), e);
		}
	}
	/**
	 * Sends the SMS, mail and push reset notifications as three separate sendNotification calls
	 * that share keyPairValue, and returns their statuses under SMS, MAIL and PushNotification.
	 * Only afterwards does it switch keyPairValue to admin wording and notify admins, so the user
	 * messages never see the admin phrasing. An exception, for example from a missing
	 * SEND_AUTO_GEN_PWD value, is logged and returns whatever statuses were already stored.
	 */
	public static JSONObject sendPassword(String domainName,String samAccountName,Long policyId,Hashtable keyPairValue)
	{
		JSONObject returnObj = new JSONObject();
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String smsStatus="";
			String mailStatus="";
			String pushStatus="";
			smsStatus = sendNotification(domainName,samAccountName,policyId,new  ArrayList(Arrays.asList(new Long[]{RESET_PASSWORD_SMS})),keyPairValue);
			mailStatus = sendNotification(domainName,samAccountName,policyId,new ArrayList(Arrays.asList(new Long[]{RESET_PASSWORD_MAIL})),keyPairValue);
			// Id 10 is the push reset notification requested here alongside the SMS and mail ids.
			pushStatus = sendNotification(domainName,samAccountName,policyId,new ArrayList(Arrays.asList(new Long[]{10L})),keyPairValue);
			returnObj.put("SMS",smsStatus);
			returnObj.put("MAIL",mailStatus);	
			returnObj.put("PushNotification",pushStatus);
			keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.reset_pwd_admin"));
			String action = rb.getString("adssp.common.text.reset_pwd");
			keyPairValue.put("action", action);
			// A non-empty adminDateTime replaces dateTime for the admin notification only, since
			// the user notifications have already been sent.
			String adminDateTime = (String)keyPairValue.get("adminDateTime");
			if(adminDateTime != null && !"".equals(adminDateTime)) {
				keyPairValue.put("dateTime", adminDateTime);
			}
			ArrayList colNames= new ArrayList();
			colNames.add("SEND_AUTO_GEN_PWD");
			Hashtable colValues = APCUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
			String sendAutoGenPwd = (String) colValues.get("SEND_AUTO_GEN_PWD");
			if(sendAutoGenPwd.equals("1")==Boolean.FALSE || mailStatus.equalsIgnoreCase("adssp.common.text.mail_sent_success") || smsStatus.equalsIgnoreCase("adssp.common.text.smssent") ||  pushStatus.equalsIgnoreCase("success"))
			{
				sendMailToAdmin(domainName,samAccountName,policyId,keyPairValue,"RESET_PASSWORD",true);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in sendPassword method :: "+e.getMessage(), e);
		}
		return returnObj;
	}

	/**
	 * Picks the admin notification ids enabled in the policy for notificationAction and sends them
	 * through sendNotification. On success these can be the admin mail, the ticket and the cloud
	 * ticket. On failure they can be the admin failure mail, and tickets only for BLOCKED_USER.
	 * Nothing is sent when no type is enabled. Exceptions are logged and swallowed.
	 */
	public static void sendMailToAdmin(String domainName,String samAccountName,Long policyId, Hashtable keyPairValue,String notificationAction,Boolean isSuccess)
	{
		try
		{
			//Admin Notification
			if(keyPairValue.get("updatedAttributes")==null) {
				keyPairValue.put("updatedAttributes", new JSONArray());
			}
			if(keyPairValue.get("accounts")==null) {
				keyPairValue.put("accounts", new String(""));
			}

			ArrayList adminNIds = new ArrayList();

			if(isSuccess)
			{
				if(AdvancedPolicyHandler.isEnableNotificationType(policyId,"ADMIN_NOTIFICATION_TYPES",notificationAction))
				{
					adminNIds.add(ADMIN_NOTIFICATION_ID);
				}

				if(AdvancedPolicyHandler.isEnableNotificationType(policyId,"SDP_NOTIFICATION_TYPES",notificationAction))
				{
					adminNIds.add(TICKET_GENERATION_ID);
				}
				if(AdvancedPolicyHandler.isEnableNotificationType(policyId,"SDP_CLOUD_NOTIFICATION_TYPES",notificationAction))
				{
					// 33L is the same value as SDP_CLOUD_TICKET_GENERATION_ID.
					adminNIds.add(33L);
				}
			}	
			else
			{
				if(AdvancedPolicyHandler.isEnableNotificationType(policyId,"ADMIN_FAILURE_NOTIFICATION_TYPES",notificationAction))
				{
					adminNIds.add(ADMIN_FAILURE_NOTIFICATION_ID);
				}
				if(notificationAction.equals("BLOCKED_USER") && AdvancedPolicyHandler.isEnableNotificationType(policyId,"SDP_NOTIFICATION_TYPES",notificationAction))
				{
					adminNIds.add(TICKET_GENERATION_ID);
				}
				if(notificationAction.equals("BLOCKED_USER") && AdvancedPolicyHandler.isEnableNotificationType(policyId,"SDP_CLOUD_NOTIFICATION_TYPES",notificationAction))
				{
					adminNIds.add(33L);
				}
			}
			if(!adminNIds.isEmpty())
			{
				JSONObject notificationObject = new JSONObject();
				AdvancedPolicyHandler.getAdminNotificationTypes(notificationAction, notificationObject);
				// The MAIL_NID of the action is what sendMailNotification uses to look up the
				// action name for admin mails, in place of the row id.
				keyPairValue.put("adminNotificationId",notificationObject.optString("MAIL_NID"));
				sendNotification(domainName,samAccountName,policyId,adminNIds,keyPairValue);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in sendMailToAdmin method :: "+e.getMessage(), e);
		}
	}

  /**
   * Sends a verification-code mail to each distinct valid address in "mail", in order, stopping
   * after the first success unless isAdmin or notifySecondary is set. sendNotification sets
   * neither, so from there it stops at the first delivered address. Policy CC addresses ride along
   * on every send. Returns the last sendMail status, "" when no address was valid, or the
   * exception message.
   */
  public static String sendVCMailNotification(Properties prop) throws Exception
    {
        Hashtable auditProps = new Hashtable();       
        Hashtable endUserAuditProps =  new Hashtable();
        JSONObject sentToObject = new JSONObject();
        String domainName = (String) prop.get("domainName");
        // Non-AD domains are keyed by samAccountName; this key must match the one under which
        // sendMail stores its audit entry in auditProps.
        String objectGUID = CommonUtil.isNonADDomain(domainName)?(String) prop.get("samAccountName") : (String) prop.get("objectGUID") ;
        Long mailSentTIme = System.currentTimeMillis();
        ArrayList mailIds = prop.get("mail") != null ? (ArrayList) prop.get("mail") : new ArrayList();      
        ArrayList sentMailList = new ArrayList();
        Boolean notifyAll = prop.get("notifySecondary") != null ? (Boolean) prop.get("notifySecondary") : false;
        Boolean isAdmin = (Boolean) prop.getOrDefault("isAdmin", false);
        String nId = (String) prop.get("nId");
        boolean isCCAddressRequired = prop.get("IS_CC_ADDRESS_REQUIRED") != null ? (Boolean) prop.get("IS_CC_ADDRESS_REQUIRED") : true;
        String returnStr = "";
        
        try
        {            
            JSONObject policyMailNotifyJson = new JSONObject(AdvancedPolicyHandler.policyMailNotify);
            String actionName = policyMailNotifyJson.optString(nId, "");            
            prop.put("actionName", actionName);
            HashMap map = constructMailProperties(prop, domainName, objectGUID, mailSentTIme);            
            Properties mailServerProp = ADSMPersUtil.getMailServerSettings();      
            Boolean isInvalidMailId = false;
            Long policyId = (Long)prop.get("policyId");
            if(isCCAddressRequired) {
                // The CC list is added to the mail map once, before the loop, so every individual
                // send carries the same CC addresses.
                addAdminOrManagerAddressAsCC(policyId, objectGUID, domainName, map, false);
            }
            // A LinkedHashSet drops repeated addresses but keeps their order; [a, b, a] is sent as
            // [a, b].
            Set<String> mailSet = new LinkedHashSet<>(mailIds);
            for (String mailId : mailSet) {
                if(!StringUtil.isValidEmailID(mailId)){
                    continue;
                }
                isInvalidMailId = false;
                map.put("MAIL_IDS",new String[]{ mailId});
                returnStr = SendMailAPI.getInstance().sendMail(map, auditProps, mailServerProp);
                AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,returnStr,mailId);
                if (returnStr.equals("adssp.common.text.mail_sent_success") == Boolean.FALSE) {
                    continue;
                }               
                sentMailList.add(mailId);
                if (!isAdmin && !notifyAll) {
                    break;
                }                 
            }                        
            // Each CC address is recorded with the status of the last send and added to the sent
            // list, skipping any already there.
            if(map.containsKey("CC_ADDRESS") && !"".equals(map.get("CC_ADDRESS"))) {
                ArrayList ccAddress = new ArrayList(Arrays.asList((String[])map.get("CC_ADDRESS")));
                int i=0;
                for (i=0; i<ccAddress.size(); i++){
                    String ccMailId =(String)ccAddress.get(i);
                    AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,returnStr,ccMailId);
                }
                ccAddress.removeAll(sentMailList);
                sentMailList.addAll(ccAddress);
            }                      
            Hashtable originalMailAuditProps = (Hashtable) auditProps.get(objectGUID);          
            // The audit entry is written only if at least one send happened. It copies the entry
            // sendMail stored under objectGUID and attaches the per-address delivery details.
            if (! "".equalsIgnoreCase(returnStr)) {                
                Hashtable mailAuditPropsForEndUser = new Hashtable(originalMailAuditProps);
                mailAuditPropsForEndUser.put("NOTIFICATION_SENT_TO", sentToObject);
                endUserAuditProps.put(objectGUID, mailAuditPropsForEndUser);                  
                AuditAPI.getInstance().addNotificationAuditLogs(endUserAuditProps);
            }
        }
        catch (Exception e)
        {
            returnStr = e.getMessage();
        }
        return returnStr;
    } 

    /**
     * Sends a mail in four passes that share sentMailList, so no address gets the mail twice. The
     * passes are: the "mail" list (admin or explicit addresses), manager addresses when the list
     * holds the "%manager%" token, the user's primary addresses (skipped for admin mails), and the
     * secondary addresses (only with notifySecondary). Returns the last sendMail status,
     * "adssp.common.text.unable_send_notification" when no pass found a valid address, or the
     * exception message. It writes one end-user audit entry, or separate manager and admin entries
     * for admin mails.
     */
    public static String sendMailNotification(Properties prop)
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Hashtable auditProps = new Hashtable();
		String returnStr=null; 
		try
		{
			Hashtable endUserAuditProps =  new Hashtable();
			Hashtable managerAuditProps =  new Hashtable();
			Hashtable adminAuditProps =    new Hashtable();
			String domainName = (String) prop.get("domainName");
			String objectGUID = CommonUtil.isNonADDomain(domainName)?(String) prop.get("samAccountName") : (String) prop.get("objectGUID") ;
			Long mailSentTIme = System.currentTimeMillis();
			ArrayList mailIds = prop.get("mail") != null ? (ArrayList) prop.get("mail") : new ArrayList();
			ArrayList primMailIds = prop.get("primMailIds") != null ? (ArrayList) prop.get("primMailIds") : new ArrayList();
			ArrayList secMailIds = prop.get("secMailIds") != null ? (ArrayList) prop.get("secMailIds") : new ArrayList();
			ArrayList sentMailList = new ArrayList();
			Boolean notifyAll = prop.get("notifySecondary") != null ? (Boolean) prop.get("notifySecondary") : false;
			Boolean isAdmin = (Boolean) prop.getOrDefault("isAdmin", false);
			String nId = (String) prop.get("nId");
			String adminNotificationId = (String) prop.get("adminNotificationId");
			JSONObject policyMailNotifyJson = new JSONObject(AdvancedPolicyHandler.policyMailNotify);
			// Admin mails take their action name from adminNotificationId, and every other mail
			// from its own nId; a missing entry gives null.
			String actionName = !nId.equalsIgnoreCase(Long.toString(ADMIN_NOTIFICATION_ID)) && !nId.equalsIgnoreCase(Long.toString(ADMIN_FAILURE_NOTIFICATION_ID)) ? policyMailNotifyJson.optString(nId, null) : policyMailNotifyJson.optString(adminNotificationId, null);	
			prop.put("actionName",actionName);
			HashMap map = constructMailProperties(prop, domainName, objectGUID, mailSentTIme);
			String tempStatus="";
			Properties mailServerProp = ADSMPersUtil.getMailServerSettings();		
			Boolean isInvalidMailId = true;
			// A missing IS_CONTACT_EMPTY parses as false, which selects the "invalid email id"
			// audit message rather than "invalid contact".
			Boolean isContactEmpty = Boolean.parseBoolean((String)prop.getOrDefault("IS_CONTACT_EMPTY", ""));
			Set<String> mailSet = new LinkedHashSet<>(mailIds);
			ArrayList<String> managerMailIds = new ArrayList<>();
			// The "%manager%" placeholder is taken out of the address set and replaced by the
			// user's manager addresses, which are sent in their own pass.
			if(mailSet.contains("%manager%")) {
				managerMailIds = com.calvodex.adssp.server.util.UserUtil.getManagerMailIds(objectGUID, domainName, true);
				mailSet.remove("%manager%");
				if(managerMailIds.isEmpty()) {
					logger.log(Level.INFO,"Manager mail address is either invalid or the user does not have the manager");
				}
			}
			JSONObject endUserSentToObject = new JSONObject();
			JSONObject managerSentToObject = new JSONObject();
			JSONObject adminSentToObject = new JSONObject();
			// Explicit or admin addresses: user mails stop at the first success, while admin mails
			// go through every valid address. Failed sends move on to the next address, and each
			// attempt is recorded in adminSentToObject.
			for (String mailId : mailSet) {
				if(!StringUtil.isValidEmailID(mailId)){
					continue;
				}
				isInvalidMailId =false;
				map.put("MAIL_IDS", new String[]{mailId});
				returnStr=SendMailAPI.getInstance().sendMail(map,auditProps,mailServerProp);
				AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(adminSentToObject, returnStr, mailId);
				if (returnStr.equals("adssp.common.text.mail_sent_success") == Boolean.FALSE) {
					continue;
				} 
				sentMailList.add(mailId);
				tempStatus="adssp.common.text.success";
				if (isAdmin == Boolean.FALSE) {
					break;
				}   
			}

			// Stops at the first manager address that is delivered. Reaching a manager address
			// that was already delivered in the first pass also ends this loop, so the remaining
			// manager addresses are not tried.
			for(int i=0; i<managerMailIds.size(); i++) {
				String mailId = managerMailIds.get(i);
				if(StringUtil.isValidEmailID(mailId)){
					isInvalidMailId = false;
					if(sentMailList.contains(mailId)) {
						break;
					}
					map.put("MAIL_IDS", new String[]{managerMailIds.get(i)});
					returnStr = SendMailAPI.getInstance().sendMail(map,auditProps,mailServerProp);
					AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(managerSentToObject, returnStr, managerMailIds.get(i));
					if (returnStr.equals("adssp.common.text.mail_sent_success")) {
						sentMailList.add(managerMailIds.get(i));
						tempStatus="adssp.common.text.success";
						break;
					}
				} 
			}

			// Primary addresses are used only for user mails. For example, with [a, b] and
			// notifyAll false, a success at a ends the loop, while a failure at a moves on to b.
			for (int i=0; i<primMailIds.size(); i++) {
				if(isAdmin){
					break;
				}
				String mailId = (String)primMailIds.get(i);
				if(StringUtil.isValidEmailID(mailId) && !sentMailList.contains(mailId)){
					isInvalidMailId =false;
					map.put("MAIL_IDS", new String[]{(String)primMailIds.get(i)});
					returnStr = SendMailAPI.getInstance().sendMail(map,auditProps,mailServerProp);
					AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(endUserSentToObject, returnStr, (String)primMailIds.get(i));
					if (returnStr.equals("adssp.common.text.mail_sent_success")) {
						sentMailList.add(primMailIds.get(i));
						tempStatus="adssp.common.text.success";
						if(notifyAll == Boolean.FALSE) {
							break;
						}
					}
				}
			}
			// With notifyAll, every valid secondary address not yet delivered is tried; failures
			// do not stop the loop.
			for (int i=0; i<secMailIds.size(); i++) {
				if(notifyAll == Boolean.FALSE){
					break;
				}
				String mailId = (String)secMailIds.get(i);
				if(StringUtil.isValidEmailID(mailId)&& !sentMailList.contains(mailId)){
					isInvalidMailId =false;
					map.put("MAIL_IDS", new String[]{(String)secMailIds.get(i)});
					returnStr = SendMailAPI.getInstance().sendMail(map,auditProps,mailServerProp);
					AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(endUserSentToObject, returnStr, (String)secMailIds.get(i));
					if (returnStr.equals("adssp.common.text.mail_sent_success")) {
						sentMailList.add(secMailIds.get(i));
						tempStatus="adssp.common.text.success";
					}
				}
			}

			// No valid address in any pass: one end-user audit entry records the invalid-contact
			// status, skipped when domainName is null, and the method returns the unable-to-send
			// key.
			if(isInvalidMailId)
			{
				logger.log(Level.INFO,"Unable to send email as the mailID is not valid ");
				if(domainName != null) {
					String statusMsg = isContactEmpty ? "adssp.reports.delivery_rep_invalid_contact.email" : "adssp.reports.delivery_rep_invalid_email_id";
					auditProps.put("DOMAIN_NAME",domainName);
					auditProps.put("MAIL_SENT_TIME",mailSentTIme);
					auditProps.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
					auditProps.put("ACTION_NAME",actionName);
					auditProps.put("NAME", (String)prop.get("samAccountName"));
					auditProps.put("STATUS",rb.getString(statusMsg));
					auditProps.put("NOTIFICATION_CATEGORY","adssp.reports.audit_report.notification_delivery_report.category.enduser");
					endUserAuditProps.put(objectGUID, auditProps);
					AuditAPI.getInstance().addNotificationAuditLogs(endUserAuditProps);
				}
				return "adssp.common.text.unable_send_notification";
			}

			// Expects sendMail to have stored an entry under objectGUID; without one, the
			// Hashtable copy below throws and the catch returns the message. Each category gets
			// its own copy, so their NOTIFICATION_SENT_TO values stay separate.
			Hashtable originalMailAuditProps = (Hashtable) auditProps.get(objectGUID);			
			if (!isAdmin){
				Hashtable mailAuditPropsForEndUser = new Hashtable(originalMailAuditProps);
				mailAuditPropsForEndUser.put("NOTIFICATION_SENT_TO", endUserSentToObject);
				endUserAuditProps.put(objectGUID, mailAuditPropsForEndUser);
				AuditAPI.getInstance().addNotificationAuditLogs(endUserAuditProps);
			}
			if(!managerSentToObject.isEmpty() && isAdmin){
				Hashtable mailAuditPropsForManager = new Hashtable(originalMailAuditProps);
				mailAuditPropsForManager.put("NOTIFICATION_SENT_TO", managerSentToObject);
				mailAuditPropsForManager.put("NOTIFICATION_CATEGORY","adssp.reports.audit_report.notification_delivery_report.category.manager");
				adminAuditProps.put(objectGUID, mailAuditPropsForManager);
				AuditAPI.getInstance().addNotificationAuditLogs(adminAuditProps);
			}
			if(!adminSentToObject.isEmpty() && isAdmin){
				Hashtable mailAuditPropsForAdmin = new Hashtable(originalMailAuditProps);
				mailAuditPropsForAdmin.put("NOTIFICATION_SENT_TO", adminSentToObject);
				mailAuditPropsForAdmin.put("NOTIFICATION_CATEGORY","adssp.reports.audit_report.notification_delivery_report.category.admin");
				managerAuditProps.put(objectGUID, mailAuditPropsForAdmin);
				AuditAPI.getInstance().addNotificationAuditLogs(managerAuditProps);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in sendMailNotification method :: "+e.getMessage(), e);
			returnStr=e.getMessage();	
		}
		return returnStr; 
	}

	/**
	 * Builds the sendMail parameter map from the mail server settings and prop. MAIL_IDS is not
	 * set here; each caller puts one recipient into it before every send. MAIL_ATT_PATH is null
	 * when the row has no attachment. For non-AD domains OBJECT_GUID is samAccountName, the same
	 * key the callers use for audit lookups.
	 */
	private static HashMap constructMailProperties(Properties prop, String domainName, String objectGUID, Long mailSentTIme) {
		Properties mailConfig = ADSMPersUtil.getMailServerSettings();
		String mailAttPath = prop.get("attPath") != null ? (String) prop.get("attPath") : null;
		HashMap map = new HashMap();	
		map.put("MAIL_SERVER", (String)mailConfig.get("MAIL_SERVER"));
		map.put("FROM_ADDRESS", (String)mailConfig.get("FROM_ADDRESS"));
		map.put("MAIL_SUBJECT", (String)prop.get("subject"));
		map.put("MAIL_CONTENT", (String)prop.get("mailText"));
		map.put("SMTP_PORT", (String)mailConfig.get("SMTP_PORT"));
		map.put("MAIL_SERVER_USER", (String)mailConfig.get("MAIL_SERVER_USER"));
		map.put("MAIL_SERVER_PWD", (String)mailConfig.get("MAIL_SERVER_PWD"));
		map.put("DOMAIN_NAME",domainName);
		map.put("OBJECT_GUID",objectGUID);
		map.put("NAME",(String)prop.get("samAccountName"));
		map.put("MAIL_SENT_TIME",mailSentTIme);
		map.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
		map.put("ACTION_NAME",(String)prop.get("actionName"));	
		map.put("ATTACHMENT_TYPE", "IMAGE");
		map.put("IMG_ATTACHMENT", "true");
		map.put("IMG_CONTENT", "../image_links");
		map.put("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION);
		map.put("MAIL_ATT_PATH", mailAttPath);

		if(CommonUtil.isNonADDomain(domainName)){
			map.put("OBJECT_GUID",(String)prop.get("samAccountName"));	
		}
		return map;
	}
	/**
	 * Sends the SMS text to each non-empty primary number, stopping at the first success unless
	 * notifySecondary is set. With notifySecondary it then also sends to every secondary number
	 * not already in the primary list. One audit entry records all per-number results, and its
	 * STATUS is the outcome of the last attempt. Returns the last raw SMSAction result, the
	 * unable-to-send key when no number was tried, "adssp.common.text.failure" when no SMS API is
	 * configured, or the exception message.
	 */
	public static String sendSMSNotification(Properties prop)
	{
		String returnStr = null;
		String errorMsg = returnStr;
		try
		{
			Hashtable auditLogs = new Hashtable();
			Properties  auditProps = new Properties();
			String domainName = (String) prop.get("domainName");
			String objectGuID = CommonUtil.isNonADDomain(domainName)?(String) prop.get("samAccountName") : (String) prop.get("objectGUID") ;
			prop.put("actionName",new JSONObject(AdvancedPolicyHandler.policySMSNotify).optString((String)prop.get("nId"), null));
			prop.put("domainName", prop.get("domainName"));
			ArrayList mobNumber = prop.get("mobNumber")!= null? (ArrayList) prop.get("mobNumber") : new ArrayList();
			ArrayList secMobNumber = prop.get("secMobileNos")!= null? (ArrayList) prop.get("secMobileNos") : new ArrayList();
			Boolean isInvalidMobNo = true;
			Boolean isContactEmpty = Boolean.parseBoolean((String)prop.getOrDefault("IS_CONTACT_EMPTY", ""));
			Boolean notifySecondary = prop.get("notifySecondary")!= null? (Boolean) prop.get("notifySecondary") : false;
			JSONObject sentToObject = new JSONObject();
			JSONObject smsSettingsCofigured = ServerUtil.getSMSSettings();
			if(!smsSettingsCofigured.has("API_SETTINGS")){
				return "adssp.common.text.failure";
			}
			// Only the first API setting and the selected provider are used, to find the provider
			// type that SMSErrorHandler needs to decode failure replies.
			JSONObject smsSettings = smsSettingsCofigured.getJSONArray("API_SETTINGS").getJSONObject(0);
			String providerName = smsSettingsCofigured.optString("SELECTED_PROVIDER", null);
			String accessParams = smsSettings.optString("ACCESS_PARAM", null);
			String smsType = SMSErrorHandler.getProviderName(providerName, accessParams);			
			if(mobNumber==null || mobNumber.size()==0)
			{
			}
			else
			{
				for(int i=0; i<mobNumber.size(); i++)
				{
					if(!mobNumber.get(i).equals(""))
					{
						isInvalidMobNo = false;
						String mobNo = (String)mobNumber.get(i);
						returnStr = SMSAction.sendSMS(mobNo, (String)prop.get("mailText"), (Boolean)prop.get("IS_OTP"));
						errorMsg = returnStr;
						// The raw success status is recorded per number, while the audit STATUS
						// becomes the generic success key.
						if(returnStr.equals("adssp.common.text.smssent")) {
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, errorMsg, mobNo);
							errorMsg = "adssp.common.text.success";
							if(notifySecondary == Boolean.FALSE)
							{
								break;
							}
						}
						else {
							// A failure reply is turned into a readable message for the number's
							// record and the audit status.
							JSONObject serverResponseDetails = SMSErrorHandler.getServerResponse(returnStr,smsType);
							errorMsg = serverResponseDetails.optString("responseMsg", null);
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, errorMsg, mobNo);
						}
					}
				}
			}
			if(notifySecondary==Boolean.TRUE)
			{
				// Secondary numbers are not checked for empty strings or repeats among themselves.
				for(Object secMobileNo : secMobNumber){
					if(!mobNumber.contains(secMobileNo))
					{
						isInvalidMobNo =false;
						returnStr = SMSAction.sendSMS((String)secMobileNo, (String)prop.get("mailText"), (Boolean)prop.get("IS_OTP"));
						errorMsg = returnStr;
						if(returnStr.equals("adssp.common.text.smssent")){
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,errorMsg,(String)secMobileNo);
							errorMsg = "adssp.common.text.success";
						}
						else{
							JSONObject serverResponseDetails = SMSErrorHandler.getServerResponse(errorMsg,smsType);
							errorMsg = serverResponseDetails.optString("responseMsg", null);
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject,errorMsg,(String)secMobileNo);
						}

					}
				}
			}

			if(isInvalidMobNo)
			{
				logger.log(Level.INFO,"Unable to send SMS as the mobile number is not valid ");
				// IS_CONTACT_EMPTY chooses between the "no contact" and "invalid number" audit
				// messages.
				errorMsg = isContactEmpty ? "adssp.reports.delivery_rep_invalid_contact.sms" : "adssp.reports.ste_delivery_rep_invalid_mobile_number";
				returnStr = "adssp.common.text.unable_send_notification";
			}
			auditProps.put("NOTIFICATION_SENT_TO",sentToObject);
			auditProps.put("ACTION_NAME",(String)prop.get("actionName"));
			auditProps.put("DOMAIN_NAME",domainName);
			auditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");	
			auditProps.put("MAIL_SENT_TIME", System.currentTimeMillis());
			auditProps.put("STATUS", errorMsg);
			auditProps.put("NAME", (String)prop.get("samAccountName"));
			auditLogs.put(objectGuID, auditProps);
			AuditAPI.getInstance().addNotificationAuditLogs(auditLogs);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in sendSMSNotification method :: "+e.getMessage(), e);
			returnStr = e.getMessage();	
		}
		return returnStr;
	}
	/**
	 * Sends a push message with the row's subject and text to the single login of samAccountName
	 * in domainName, leaving out the token of EXEMPTED_DEVICE when present. Returns "success" only
	 * when the push service reports STATUS "success", and audits the delivery details only then. A
	 * missing domain or account name, a failed send or any exception returns "Failed".
	 */
	public static String sendPushNotification(Properties userProperty) {

        try
        {
            String pushSubject = (String) userProperty.get("subject");
            String pushMsg = (String) userProperty.get("mailText");
            JSONObject customAttribs = new JSONObject();
            customAttribs.put("NA",4);
            JSONObject pnMessageContainer = PNEnrollmentHandler.getMessageBody(pushSubject, pushMsg, customAttribs);
            String deviceId = (String) userProperty.get("EXEMPTED_DEVICE");
            if (deviceId != null) {
                pnMessageContainer.put("EXEMPTED_DEVICE_TOKEN", PNEnrollmentHandler.getDeviceTokensFromDeviceIds(new String[] { deviceId }));
            }
            String domainName = (String) userProperty.get("domainName");
            String samAccountName =  (String) userProperty.get("samAccountName");
            if(domainName == null || samAccountName == null){
                return "Failed";
            }
            JSONObject accountDetails = com.calvodex.adssp.server.util.UserUtil.getUserAccountDetails(samAccountName, domainName);
            Long loginId = (Long)accountDetails.get("LOGIN_ID");
            JSONObject returnValueJSON = SendPushNotification.getInstance().sendNotification(new Long[]{loginId}, new JSONObject().put(String.valueOf(loginId),pnMessageContainer),null,"" );
            Hashtable notificationProps = new Hashtable();
            notificationProps.put("ACTION_NAME", new JSONObject(AdvancedPolicyHandler.policyPNNotify).optString((String) userProperty.get("nId"), null));
            notificationProps.put("NOTIFICATION_FROM", "QUICK_ENROLLMENT");
            String status = returnValueJSON.optString("STATUS",null);
            if (status == null || !status.equals("success")) {
                return "Failed";
            }
            JSONArray notifiedUserList = returnValueJSON.getJSONArray("DELIVERY_DETAILS");
            EnrollmentNotifyHandler.auditProcess(notifiedUserList, notificationProps);
            return "success";
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in sendPushNotification method :: "+e.getMessage(), e);
            return "Failed";
        }
    }
    
    /**
     * Returns a JSON object holding columnName from the first row that matches both the policy and
     * the notification id. It stays empty when no row matches or the query fails.
     */
    public static JSONObject getNotificationDetails(Long policyId,Long notifyId,String columnName)
    {
    	JSONObject json = new JSONObject();
    	try
    	{
			Criteria criteria = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"), policyId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), notifyId, 0));	
			DataObject obj = CommonUtil.getPersistence().get("PolicyNotifications", criteria);
			if(!obj.isEmpty())
			{
				Row row = obj.getFirstRow("PolicyNotifications");
				json.put(columnName, row.get(columnName));
			}

		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getNotificationDetails method :: "+e.getMessage(), e);
		}
    	return json;
    }
    
    /**
     * Adds CC addresses only when the policy's NOTIFY_VC_MANAGER value is "1". The configured
     * comma-separated list goes into a HashSet, so order is lost and entries are not trimmed, and
     * "%manager%" is replaced by the user's manager addresses. For example, "it@x,%manager%" with
     * manager m@x becomes {it@x, m@x}. Existing CC_ADDRESS entries are merged in without repeats,
     * and the result is stored as a String[].
     */
    private static void addAdminOrManagerAddressAsCC(Long policyId, String objectGUID, String domainName, HashMap mailProp, boolean notifyAll) {
    	
        String notifyVCAsCC = MFAUtil.getRequiredPCValue(policyId, "NOTIFY_VC_MANAGER", "SSPSecurity");
        
        if ("1".equals(notifyVCAsCC)) {
            
        	String mailAddress = MFAUtil.getRequiredPCValue(policyId, "NOTIFY_VC_AS_CC_EMAIL_ADDRESS", "SSPSecurity");
            
            if (mailAddress != null && ! mailAddress.equalsIgnoreCase("")) {
            
            	Set<String> mailAddressSet = new HashSet<>(new ArrayList(Arrays.asList(mailAddress.split(","))));
				
				if(mailAddressSet.contains("%manager%")) {
					ArrayList managerMailIds = com.calvodex.adssp.server.util.UserUtil.getManagerMailIds(objectGUID, domainName, notifyAll);
					mailAddressSet.remove("%manager%");
					if(managerMailIds.isEmpty()) {
						logger.log(Level.INFO,"Manager mail address is either invalid or not configured");
					}
					else {
						mailAddressSet.addAll(managerMailIds);
					}
				}
				ArrayList<String> mailAddressList = new ArrayList<>(mailAddressSet);
                
                if(mailProp.containsKey("CC_ADDRESS")){
                    ArrayList existingMailAddressList = new ArrayList(Arrays.asList((String[])mailProp.get("CC_ADDRESS")));                 
                    existingMailAddressList.removeAll(mailAddressList);
                    mailAddressList.addAll(existingMailAddressList);
                }
                mailProp.put("CC_ADDRESS", mailAddressList.toArray(new String[0]));
            }
        }
    }

	/**
	 * Fills a fresh keyPairValue with the request time, client host and IP, access URL and the
	 * enrolled authenticator names. It then sends the user enrollment notifications for ids 13, 14
	 * and 19, and only after that switches the values to admin wording and the admin time form.
	 * The enrollment audit JSON goes to the log forwarder before admins are notified for
	 * ENROLLMENT. Exceptions are logged and not rethrown.
	 */
	public static JSONObject sendEnrolledAcknowledgement(HttpServletRequest request, Long policyId, String domainName, String logonName) throws Exception
	{
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		try
		{
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request,null));
			String ipAddress = com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request);
			Map result = (HashMap) com.adventnet.sym.adsm.common.server.util.CommonUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName", (String)result.get("host"));
			keyPairValue.put("ipAddress", (String)result.get("ip"));
			keyPairValue.put("accessURL",AdminHandler.getAccessURL());

			ArrayList nIds = new ArrayList();
			nIds.add(new Long(13L));
			nIds.add(new Long(14L));
			nIds.add(new Long(19L));
			
			// Only native-app requests that carry DEVICE_ID set an exempted device; the push
			// sender then leaves that device out.
			if(MobileUtil.isNativeApp(request) && request.getParameterMap().containsKey("DEVICE_ID")) {				
        		String deviceId = MobileUtil.getDeviceID(request);
        		keyPairValue.put("EXEMPTED_DEVICE",deviceId);
        	}

		    // Consumes the session's authList, so the authenticator names can be read only once
		    // per enrollment.
		    List<Long> authId = getAuthId(request);
		    ADSSPResourceBundle rb = com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle(request);
		    String authenticatorName = EnrollmentHandler.constructAuthDisplayName(EnrollmentHandler.getLocalizedAuthenticatorNames(authId,policyId,rb));
		    
		    keyPairValue.put("authenticatorName", authenticatorName);
		    keyPairValue.put("EnrollmentAction", rb.getString("adssp.admin.policies.adv_policy_config.new_user_enrollment"));
			
			sendNotification(domainName,logonName,policyId,nIds,keyPairValue);

			AdventNetResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
			keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.enrollment_admin"));
			keyPairValue.put("action", adminRb.getString("adssp.admin.policies.policy_config.apc_enrollment"));
			// dateTime is replaced after the user notifications, so only the admin mail uses this
			// second time form.
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request,1L));
			
			JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(logonName, domainName, System.currentTimeMillis(), "adssp.admin.policies.policy_config.apc_enrollment", (String)result.get("ip"), (String)result.get("host"), "", "adssp.common.text.success");
			jsonLog.put("ENROLLMENT_SOURCE", request.getAttribute("SOURCE"));
			logger.log(Level.INFO,"calling logForwarder : "+jsonLog.toString());
			LogForwarderAPI.getInstance().sendMessage(jsonLog);

			sendMailToAdmin(domainName,logonName,policyId,keyPairValue,"ENROLLMENT",true);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"PolicyNotifications:: Exception while send enrollment acknowledgement :: "+e.getMessage(),e);
		}
		adMsg.put("sSTATUS", "success");
		adMsg.put("DISPLAY_MESSAGE", request.getAttribute("statusMsg"));
		return adStatus;
	}

	/**
	 * Reads and then removes authList from the session, so a second call in the same session gets
	 * null.
	 */
	private static List getAuthId(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession();
		List<Long> authIds = (List) session.getAttribute("authList");
		session.removeAttribute("authList");
		return authIds;
	}
}
