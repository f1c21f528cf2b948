/*
 * Email verification-code authentication: it reports a policy's mail settings, works out whether a
 * user has a usable address, enrolls a secondary address by mailing a one-time code and checking
 * it, and during MFA mails a code to a chosen address and verifies it. Enrollment keeps its code,
 * target address, send count, resend timer and bad-attempt count as HttpSession attributes, while
 * MFA keeps the same keys inside the MFA_PROPS JSONObject held in the session. Enrollment runs
 * doEnrollmentAction, then validate, then register; MFA runs doAuthenticate, then getMailAddresses
 * or validateMFA. getMailAddresses must run before a SELECTED_INDEX request because it builds the
 * index-to-address map. Outcomes come back as STATUS/MESSAGE keys or as ADSSPException keywords
 * the caller reacts to.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mail.MailServerHandler;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-user fields; every piece of per-user state lives in the session or in MFA_PROPS, so
 * one instance can serve any number of requests.
 */
public class VCMailAuthenticator implements MultiFactAuthenticatorInterface
{
	private static Logger logger = Logger.getLogger(VCMailAuthenticator.class.getName());
	
	/**
	 * Copies the VERIFICATION_CODE module flags and three SSPSecurity policy values into
	 * responseObject. getLong and getInt throw when a flag or the restrict type is missing, and
	 * the exception propagates to the caller.
	 */
	public static void getVCProps(Long policyId, JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
		
		Long forceSecMail = json.getLong("FORCE_SEC_MAIL");
		Long enSecMail = json.getLong("ENABLE_SEC_MAIL");

		JSONArray colNames = new JSONArray();
		colNames.put("MAIL_FORMAT").put("EMAIL_DOMAIN_RESTRICT_TYPE").put("SEC_MAIL_MAX_LIMIT");
		JSONObject colValues= MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
		String mailFormat = colValues.optString("MAIL_FORMAT", null);

		responseObject.put("FORCE_SEC_MAIL", forceSecMail);
		responseObject.put("ENABLE_SEC_MAIL", enSecMail);
		responseObject.put("EMAIL_DOMAIN_RESTRICT_TYPE", colValues.getInt("EMAIL_DOMAIN_RESTRICT_TYPE"));
		// optInt gives 0 when the value is absent; load treats only -1 as "no limit".
		responseObject.put("SEC_MAIL_MAX_LIMIT", colValues.optInt("SEC_MAIL_MAX_LIMIT"));
		if(mailFormat!= null){
			// Native apps without multiple-MFA support get only the first allowed domain, so
			// "a.com,b.com" is sent as "a.com".
			if(mailFormat.contains(",") && requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("IS_MULTIPLE_MFA_SUPPORTED")){
				String[] mobileFormatArray = mailFormat.split(",");
				mailFormat = mobileFormatArray[0];
			}
			responseObject.put("MAIL_FORMAT",mailFormat);
		}
	}

	/**
	 * Returns true only when at least one secondary address is stored; any exception is printed
	 * and reported as false.
	 */
	public static boolean isSecondaryMailRegistered(Long loginId) 
	{
		try
		{
			if(UserUtil.getMailMobileData(loginId, "MAIL", false).length()>0)
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns "TRUE", "PARTIAL" or "FALSE". For AD domains it also writes the user's directory
	 * mail values into the domain user's E_MAIL detail as a side effect. Any exception yields
	 * "FALSE", even if that update already ran.
	 */
	public static String verifyVCRegistration(Long loginId,Long policyId, String domainName, String logonName) 
	{
		String enrollStatus = "FALSE";
		try
		{
			JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"VERIFICATION_CODE");
			// The flags compare equal only when they are held as the string "1"; a numeric 1 would
			// not match.
			boolean isSecMailEnabled = json.get("ENABLE_SEC_MAIL").equals("1");
			// Forcing a secondary address only counts when secondary addresses are enabled at all.
			boolean secMailForced = json.get("FORCE_SEC_MAIL").equals("1") && isSecMailEnabled;
			Properties properties = SecondaryAttributesHandler.getNotificationAttributes(logonName,domainName,"MAIL");
			ArrayList adMailList = new ArrayList();
			Boolean isADDomain = CommonUtil.isADDomain(domainName);
			// MAIL_IDS holds the primary directory addresses; when it is absent the list stays
			// empty.
			if(properties.get("MAIL_IDS") != null){
				adMailList = (ArrayList) properties.get("MAIL_IDS");
			}
			// Joins the lists found under every configured mail attribute name, so attributes
			// holding [a] and [b,c] store "a,b,c"; when no attributes come back, "-" is stored
			// instead.
			if(properties.size() != 0 && isADDomain)
			{
				ArrayList allMailIdList = new ArrayList();
				ArrayList mailAttr = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
				for(int i=0; i<mailAttr.size(); i++){
					ArrayList mailList = (ArrayList)properties.get(mailAttr.get(i));
					if(mailList != null){
						allMailIdList.addAll(mailList);
					}
				}
				String mailIds = String.join(",",allMailIdList);
				DomainHandler.updateDomainUserDetails(mailIds,logonName,domainName,"E_MAIL");
			}
			else if(isADDomain)
			{
				DomainHandler.updateDomainUserDetails("-",logonName,domainName,"E_MAIL");
			}
			JSONArray secMail = UserUtil.getMailMobileData(loginId,"MAIL",false);
			// A primary address counts as registered whenever the directory returned at least one
			// MAIL_IDS entry.
			boolean isPrimaryMailRegistered = (!adMailList.isEmpty());
			boolean isSecondaryMailRegistered = (secMail!=null && secMail.length()>0);
			if(isPrimaryMailRegistered || isSecondaryMailRegistered)
			{
				enrollStatus = "TRUE";
				// With forcing on, a user who has only a primary address gets "PARTIAL"; a user
				// with neither kind stays "FALSE".
				if(secMailForced && !isSecondaryMailRegistered)
				{
					enrollStatus = "PARTIAL";
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return enrollStatus;
	}

	/**
	 * Removes one secondary address. It returns false for a null or empty argument or on an
	 * exception, and true once the removal call returns.
	 */
	public static boolean remove(Long loginId,String mailToBeRemoved)
	{
		try
		{
			if(mailToBeRemoved!=null && mailToBeRemoved.length()>0)
			{
				UserUtil.removeMailMobData(loginId,"MAIL",new String[] {mailToBeRemoved},false);
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills responseObject with the getVCProps values, the primary list and the secondary entries.
	 * Exceptions are printed and swallowed, so the response may be only partly filled.
	 */
	public void load(Long loginId,String domainName,String loginName, Long policyId, JSONObject requestObject, JSONObject responseObject)
	{
		try
		{
			getVCProps(policyId, requestObject, responseObject);
			Properties primaryValues = SecondaryAttributesHandler.getNotificationAttributes(loginName,domainName,"MAIL");
			List primaryList = (ArrayList) primaryValues.get("MAIL_IDS");
			responseObject.put("PRIMARY_MAIL", primaryList);
			JSONArray secMail = UserUtil.getMailMobileData(loginId,"MAIL",false);
			for(int i=0;i<secMail.length();i++)
			{
				JSONObject mailDet = secMail.getJSONObject(i);
				// Rewrites each stored enrollment time in the user's time zone and format. LOCALE
				// must be a Locale object in requestObject; if it is missing, get throws and the
				// exception is swallowed below.
				mailDet.put("ENROLLED_TIME",TimeZoneUtil.getTimeInCustomFormat(mailDet.optLong("ENROLLED_TIME"), loginId, (Locale) requestObject.get("LOCALE")));
			}
			responseObject.put("SECONDARY_MAIL", secMail);
			// Turns off adding more addresses once the limit is reached: a limit of 3 with 3
			// stored gives 0. A limit of 0, which is what getVCProps stores when the value is
			// absent, therefore always turns it off.
			if(responseObject.optInt("SEC_MAIL_MAX_LIMIT") != -1  && secMail.length() >= responseObject.optInt("SEC_MAIL_MAX_LIMIT")){
				responseObject.put("ENABLE_SEC_MAIL",0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the selectable address list for the MFA page. Secondary addresses come first, then
	 * primary ones, with duplicates dropped case-insensitively. Each entry's SERVER_VALUE is a
	 * sequential index, and the index-to-address map goes into MFA_PROPS so validateMFA can turn
	 * the chosen index back into an address. The session must hold ENROLLMENT_TOKEN and MFA_PROPS.
	 */
	public void getMailAddresses(Long loginId,String domainName,String loginName, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		JSONObject tmpObject = new JSONObject();
		// Loads into a scratch object so that only MAIL_ADDRESSES reaches the caller's response.
		load(loginId, domainName, loginName, policyId, requestObject, tmpObject);
		String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
		int isDefValEnabled = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_SELECT_MAIL_MOB", "SSPSecurity"));
		JSONArray primaryMail = tmpObject.optJSONArray("PRIMARY_MAIL");
		JSONArray secondaryMail = tmpObject.optJSONArray("SECONDARY_MAIL");
		JSONArray mailAddresses = new JSONArray();
		List<String> tmpList = new ArrayList<>();
		JSONObject indexVsMail = new JSONObject();
		int index = 0;
		if(secondaryMail != null)
		{
			// When SHOW_SELECT_MAIL_MOB is 1, a placeholder with SERVER_VALUE "-1" is added first.
			// It has no map entry, so choosing it resolves to an empty address.
			if(isDefValEnabled==1){
				mailAddresses.put(new JSONObject().put("CLIENT_VALUE",ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.reset_unlock.accounts.ver_code.select_mail")).put("SERVER_VALUE", "-1"));
			}
			for(int i=0;i<secondaryMail.length();i++)
			{
				String mailId = secondaryMail.getJSONObject(i).optString("REGISTERED_CONTACT_VALUE", null);
				// Each accepted address is recorded in lowercase, so the primary loop below skips
				// addresses already offered whatever their case.
				if (StringUtil.isValidEmailID(mailId) && !tmpList.contains(mailId)) 
				{
					mailAddresses.put(new JSONObject().put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMailID(mailId) : mailId).put("SERVER_VALUE", Integer.toString(index)));
					// The index is incremented only after use, so the map keys stay identical to
					// the SERVER_VALUE strings sent to the client.
					indexVsMail.put(Integer.toString(index++),mailId);
					tmpList.add(mailId.toLowerCase());
				}
			}
		}
		if (primaryMail != null) 
		{
			for (int i = 0; i < primaryMail.length(); i++) 
			{
				String mailId = primaryMail.optString(i);
				if (StringUtil.isValidEmailID(mailId) && !tmpList.contains(mailId.toLowerCase())) 
				{
					mailAddresses.put(new JSONObject().put("CLIENT_VALUE",showPartially.equals("1") ? StringUtil.getPartialMailID(mailId) : mailId).put("SERVER_VALUE", Integer.toString(index)));
					indexVsMail.put(Integer.toString(index++), mailId);
					tmpList.add(mailId.toLowerCase());
				}
			}
		}
		// Writes straight into the MFA_PROPS object held by the session, replacing any map left
		// from an earlier listing.
		mfaProps.put("INDEX_VS_MAIL", indexVsMail);
		responseObject.put("MAIL_ADDRESSES", mailAddresses);
	}
	
	public static boolean isMailFormatAllowed(Long policyId, String mailAddress)
	{
		String mailFormat = AdvancedPolicyHandler.getRequiredPCValue(policyId, "MAIL_FORMAT", "SSPSecurity");
		int emailDomainRestrictType = Integer.valueOf(AdvancedPolicyHandler.getRequiredPCValue(policyId, "EMAIL_DOMAIN_RESTRICT_TYPE", "SSPSecurity"));
		boolean isValidMailFormat = false;
		if(mailFormat != null && !mailFormat.equals(""))
		{
			String formats[]=mailFormat.toLowerCase().split(",");
			mailAddress.indexOf("@");
			// Takes the text after the first "@". An address with no "@" would throw here, so
			// callers run the email syntax check first.
			String splitStr = mailAddress.split("@")[1];
			if(Arrays.asList(formats).contains(splitStr.toLowerCase())){
				isValidMailFormat = true;
			}
		if((isValidMailFormat && emailDomainRestrictType == 2) || (!isValidMailFormat && emailDomainRestrictType == 1))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Enrollment-side send-or-check, with all state in session attributes. Checks run in this
	 * order: secondary limit, syntax, domain rule, then either verifying a pending code or sending
	 * a new one. The STATUS values "success", "adssp.common.text.mail_sent_success" and the
	 * resend-limit key are compared by doEnrollmentAction, so renaming them changes its branches.
	 */
	public void validate(Long policyId, String loginName, String domainName,String objectGuid,JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		String status = "failure";
		String message = "adssp.reset_unlock.accounts.status.unable_send_code";
		long sendCount = 0l;
		String mailAddress = requestObject.optString("otherMailAddress");
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		if(mailAddress != null && mailAddress.length()!=0)
		{
			// The limit message takes SEC_MAIL_MAX_LIMIT from requestObject, and shows "5" when it
			// is absent there.
			if(MFAUtil.isSecMailMobileLimitExceeds(policyId,UserUtil.getLoginId(loginName,domainName),"MAIL",requestObject)){
				status = "failure";
				message = MessageFormat.format(rb.getString("adssp.mfa.enrollment.sec_mail_max_limit_exceed"),requestObject.optString("SEC_MAIL_MAX_LIMIT", "5"));
			}
			else if(!StringUtil.isValidEmailID(mailAddress)){
				status = "failure";
				message = "adssp.application.invalid_email";
			}
			else if(!isMailFormatAllowed(policyId, mailAddress)){
				status = "failure";
				message =  "adssp.mfa.enrollment.mail_domain.restricted";
			}
			else if(!requestObject.optBoolean("GENERATE_OTP") && session.getAttribute("MAIL_VC_OTP") != null)
			{
				if(requestObject.optBoolean("VALIDATE_OTP") || session.getAttribute("MAIL_VC_OTP") != null)
				{

					final String otp = (String)session.getAttribute("MAIL_VC_OTP");
					final String mail = (String)session.getAttribute("MAIL_VC_OTP_FOR");
					final int badAttemptsCount = session.getAttribute("EMAIL_VC_BAD_ATTEMPTS_COUNT") != null ? ((Integer)session.getAttribute("EMAIL_VC_BAD_ATTEMPTS_COUNT")).intValue() : 0;
					final String otpToBeValidated = requestObject.optString("ENTERED_OTP", "");
					// After 100 recorded mismatches, further attempts get the maximum-attempts
					// message without comparing.
					if (badAttemptsCount < 100) 
					{
						// The code is compared ignoring case, and the address must be the one the
						// code was mailed to, so a code cannot confirm a different address.
						if (otp.equalsIgnoreCase(otpToBeValidated) && mail.equalsIgnoreCase(mailAddress))
						{
							// If the policy forbids duplicates and another account already has
							// this address, the correct code still fails and the event is audited.
							if(!UserUtil.isDuplicateContactRegistrationAllowed(policyId,"MAIL") && UserUtil.isContactAlreadyExists(mail,"MAIL")){
								status = "adssp.common.text.failure";
								message = "adssp_domain_user_enrollment_ver_code_duplicate_email_id";
								AuditAPI.forwardLog(loginName,domainName,TimeZoneUtil.getPresentDateTime(requestObject,null),rb.getString("adssp.admin.policies.policy_config.apc_enrollment"),rb.getString(message));
								
							}
							else
							{
								status = "success";
								message = rb.getString("adssp.common.text.success");
							}
						}
						else 
						{
							// Only a mismatch increments the count; doEnrollmentAction clears it
							// after a successful registration.
							session.setAttribute("EMAIL_VC_BAD_ATTEMPTS_COUNT",badAttemptsCount + 1);
							status = "adssp.common.text.failure";
							message = "ads.installation.mdm.pushmanager_settings.enter_valid_otp";
							AuditAPI.forwardLog(loginName,domainName,TimeZoneUtil.getPresentDateTime(requestObject,null),rb.getString("adssp.admin.policies.policy_config.apc_enrollment"),rb.getString(message));
						}
					}
					else{
						status = "failure";
						message = "adssp.domain_user.enrollment.error.otp_maximum_invalid_attempts";
					}
				}
			}
			else
			{	
				// Uses MAX_VC_RETRY_COUNT when present and non-negative, otherwise 5. A
				// non-numeric value makes parseLong throw.
				final Long resendLimit = (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null && Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) >= 0)? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")):5;
				// The first send of a session starts the counter at 0; later calls read the stored
				// count.
				if(session.getAttribute("MAIL_VC_OTP") == null && session.getAttribute("MAIL_SEND_COUNT") == null){
					session.setAttribute("MAIL_SEND_COUNT", 0l);
				}
				else{
					sendCount = (Long)session.getAttribute("MAIL_SEND_COUNT");
				}
				// With a limit of 5, sends are allowed at counts 0 to 4, so five mails in total.
				Boolean isSendAllowed=resendLimit>sendCount ? true:false;
				// An unexpired resend timer blocks sending before the limit is consulted; the
				// status stays "failure" with the wait message.
				if(session.getAttribute("MAIL_RESEND_TIMER") != null && ((Long)session.getAttribute("MAIL_RESEND_TIMER") > System.currentTimeMillis()))
				{
					message = "adssp.reset_unlock.accounts.status_msg.resend_wait";
				}
				else if(isSendAllowed)
				{
					String otp = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
					// The code and target are stored before sending, so they stay in the session
					// even when the send fails.
					session.setAttribute("MAIL_VC_OTP", otp);
					session.setAttribute("MAIL_VC_OTP_FOR", mailAddress);
					final ArrayList mailList = new ArrayList();
					mailList.add(mailAddress);
					JSONObject mailSettings = MailHandler.getMailSettings();
					final boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");
					final Properties map = new Properties();
					map.put("mail", mailList);
					map.put("nId", Long.toString(4L));
					map.put("subject",rb.getString("adssp.selfService.enrollment.vc_mail_otp.subject"));
					// The mail settings choose between the HTML and plain templates; the code
					// fills placeholder {0}.
					if (enableHtmlFormat) {
						map.put("mailText",MessageFormat.format(rb.getString("adssp.selfService.enrollment.vc_mail_otp.content_html"), otp));
					} else {
						map.put("mailText",MessageFormat.format(rb.getString("adssp.selfService.enrollment.vc_mail_otp.content"),otp));
					}
					map.put("samAccountName", loginName);
					// objectGUID is passed only for AD domains.
					if (CommonUtil.isADDomain(domainName)) 
					{
						map.put("objectGUID", objectGuid);
					}
					map.put("domainName", domainName);
					map.put("policyId", policyId);
					message = PolicyNotifications.sendVCMailNotification(map);
					// Success is recognised only by this exact resource key being returned from
					// the notification call.
					if ("adssp.common.text.mail_sent_success".equalsIgnoreCase(message)) 
					{
						status = "adssp.common.text.mail_sent_success";
						// The count and the resend timer advance only after a successful send. The
						// timer is now plus RESEND_LIMIT_MILLISECONDS, or 30000 ms by default.
						sendCount=((Long)session.getAttribute("MAIL_SEND_COUNT"))+1;
						session.setAttribute("MAIL_SEND_COUNT",sendCount);
						session.setAttribute("MAIL_RESEND_TIMER",System.currentTimeMillis() + MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MILLISECONDS", 30000l));
					} 
					else 
					{
						message = "adssp.common.text.unable_send_notification";
						status = "adssp.common.text.failure";
					}
				}
				else
				{
					status = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
				}
			}
		}
		else
		{
			status = "failure";
			message = "adssp.reset_unlock.accounts.status.unable_send_code";
		}
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);	
	}

	/**
	 * Stores one address with its verified flag; a null or empty address is ignored.
	 */
	public void register(Long loginId, String mailAddress, boolean isVerified) throws Exception 
	{
		if(mailAddress != null && mailAddress.length() > 0) 
		{
			UserUtil.setMailMobileData(loginId,"MAIL", new JSONArray().put(new JSONObject().put("REGISTERED_CONTACT_VALUE", mailAddress).put("IS_VERIFIED", isVerified)));
		}
	}
	
	/**
	 * MFA-side send-or-check, with state in MFA_PROPS. It sends when GENERATE_OTP is set or no
	 * target is chosen yet, and verifies when a code is stored. If a target exists but no code
	 * does, as after a failed send, neither branch runs and the default failure is returned.
	 */
	public void validateMFA(Long loginId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
		// HIDE_CAPTCHA is a bit mask; a set page bit hides the captcha on that page.
		Long captchaBitValueForCH = MFAUtil.getDefaultCaptchaBitValues().getLong("CHOOSE_VERIFICATION_PAGE");
		Long captchaBitValueForVC = MFAUtil.getDefaultCaptchaBitValues().getLong("VC_AUTHENTICATOR_PAGE");
		String status = "failure";
		String message = "adssp.reset_unlock.accounts.status.unable_send_code";
		String confirmCode = "";
		long sendCount = 0;
		String selectedIndex = requestObject.optString("SELECTED_INDEX");
		final int badAttemptsCount = mfaProps.has("EMAIL_VC_BAD_ATTEMPTS_COUNT") ? mfaProps.getInt("EMAIL_VC_BAD_ATTEMPTS_COUNT") : 0;
		String operation = mfaProps.optString("OPERATION");
		if(requestObject.optBoolean("GENERATE_OTP") || mfaProps.optString("MAIL_VC_OTP_FOR").length() ==0)
		{
 			final String prevLoad = (String)session.getAttribute("PERSIST_LOAD");
			// Captcha is skipped when the previous load was the choose-authenticator component.
			boolean skipCaptcha = prevLoad != null && prevLoad.equals("authenticators/choose-authenticator");
			JSONObject indexVsMailAddresses = mfaProps.optJSONObject("INDEX_VS_MAIL");
			// Resolves SELECTED_INDEX through the map getMailAddresses stored; an unknown index
			// such as "-1" gives "".
			String mailAddress = indexVsMailAddresses != null ? indexVsMailAddresses.optString(selectedIndex) : "";
			// A target that is already fixed, on resend or after doAuthenticate pre-selects it,
			// overrides SELECTED_INDEX and skips the captcha.
			if(!mfaProps.optString("MAIL_VC_OTP_FOR").isEmpty()){
				mailAddress = mfaProps.optString("MAIL_VC_OTP_FOR");
				skipCaptcha = true;
			}
			else if(!mfaProps.has("MAIL_SEND_COUNT")){
				mfaProps.put("MAIL_SEND_COUNT", 0);
			}
			sendCount = mfaProps.optLong("MAIL_SEND_COUNT");
			// The choose-page captcha is checked only on a first send, when not skipped and not
			// hidden. On failure, validateCaptcha leaves its message in eSTATUS.
			if(!requestObject.optBoolean("RESEND_OTP") && !skipCaptcha && ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0) && !SelfServiceUtil.validateCaptcha(requestObject, responseObject)){
				message = responseObject.optString("eSTATUS");
			}
			else{
				// Tells the client whether the code-entry page will ask for a captcha.
				responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC) == 0);
				Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("emailAddress", mailAddress);
				ArrayList nIds = new ArrayList();
				// A notification id from the client props wins; otherwise 4 is used for "reset"
				// and 34 for any other operation.
				if(mfaClientProps.has("VC_MAIL_NOTIFICATION_ID")){
					nIds.add(mfaClientProps.optLong("VC_MAIL_NOTIFICATION_ID"));
				}
				else{
					nIds.add(operation.equalsIgnoreCase("reset") ? Long.valueOf("4") : Long.valueOf("34"));
				}
				if(mfaProps.has("MAIL_RESEND_TIMER") && (mfaProps.optLong("MAIL_RESEND_TIMER") > System.currentTimeMillis())){
					status = "failure";
					// Native apps that lack the checked feature get the localized text instead of
					// the resource key.
					if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(173L),Long.valueOf(167L))){
						ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
						message = rb.getString("adssp.reset_unlock.accounts.status_msg.resend_wait");
					}
					else{
						message = "adssp.reset_unlock.accounts.status_msg.resend_wait";
					}
				}
				else{
					// isSendLimit returning true means another send is still permitted.
					if(MFAUtil.isSendLimit(sendCount)) {
						String secureLinkModule = operation.equalsIgnoreCase("reset") ? "RP_MAIL_SECURE_LINK" : "UA_MAIL_SECURE_LINK";
						JSONObject flagValues = MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"VERIFICATION_CODE");
						// When the secure-link flag for this operation is "1" outside TFA, no code
						// is generated. The address is put on requestObject, where sendSecureLink
						// reads it as emailAddress, and SECURE_LINK is thrown.
						if(!mfaProps.optBoolean("IS_FROM_TFA") && (flagValues.optString(secureLinkModule).equals("1"))){
							requestObject.optString("USER_AGENT");
							requestObject.put("emailAddress",mailAddress);
							throw new ADSSPException("SECURE_LINK");
						}
						confirmCode = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
						// The target is fixed before sending, but the code is stored only after a
						// successful send.
						mfaProps.put("MAIL_VC_OTP_FOR", mailAddress);
						keyPairValue.put("confirmCode", confirmCode);
						// Sends with the domain, user name and POLICY_ID from MFA_PROPS; getLong
						// throws if POLICY_ID is absent.
						message = PolicyNotifications.sendNotification(mfaProps.optString("DOMAIN_NAME", null),mfaProps.optString("DOMAIN_USER_NAME", null),mfaProps.getLong("POLICY_ID"),nIds,keyPairValue);
						if (message != null && message.equalsIgnoreCase("adssp.common.text.mail_sent_success")) {
							mfaProps.put("MAIL_VC_OTP", confirmCode);
							status = "adssp.common.text.success";
							sendCount=mfaProps.optLong("MAIL_SEND_COUNT")+1;
							// Same resend-timer rule as enrollment: now plus
							// RESEND_LIMIT_MILLISECONDS, default 30000 ms.
							mfaProps.put("MAIL_RESEND_TIMER",System.currentTimeMillis() + MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MILLISECONDS", 30000l));
							mfaProps.put("MAIL_SEND_COUNT", sendCount);
						} 
						else {
							message = "adssp.reset_unlock.accounts.status.unable_send_code";
							// IS_MSG_SENT false keeps doAuthenticate showing the chosen address
							// after a failed send.
							mfaProps.put("IS_MSG_SENT", false);
							status = "failure";
						}
					}
					else {
						status = "failure";
						message = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
					}
				}
			}
		}
		else if(mfaProps.optString("MAIL_VC_OTP").length() >0){
			// The code-page captcha is required unless its bit is set in HIDE_CAPTCHA.
			if((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)){
				// Same 100-mismatch ceiling as enrollment. The target is already fixed in
				// MFA_PROPS, so only the code is compared, ignoring case.
				if (badAttemptsCount < 100) {
					final String otp = mfaProps.optString("MAIL_VC_OTP");
					final String otpToBeValidated = requestObject.optString("ENTERED_OTP");
					final boolean isValidOTP = otp.equalsIgnoreCase(otpToBeValidated);
					if (!isValidOTP) {
						message = "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
						// The count grows only on a mismatch; doAuthenticate removes it on
						// success.
						mfaProps.put("EMAIL_VC_BAD_ATTEMPTS_COUNT",badAttemptsCount + 1);
					} 
					else {
						status = "success";
						message = "adssp.common.text.success";
					}
				} 
				else {
					status = "failure";
					message = "adssp.login.tfa.error.otp_maximum_invalid_attempts";
				}
			}
			else{
				message = responseObject.optString("eSTATUS");
			}
		}
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}
	
	/**
	 * Mails a secure link in place of a code. Notification 36 is used when MFA_MODULE is RADIUS,
	 * otherwise 4 for reset and 34 for other operations. The link carries the login id, the
	 * operation, and either the transaction id or the session's MFA state, plus audit state. The
	 * outcome is audited, and the client response is set to SUCCESS or FAILURE even after an
	 * exception.
	 */
	public static void sendSecureLink(JSONObject requestObject) throws Exception 
	{
		String statusMsg = "adssp.common.text.link_sent_fail";
		String status = "FAILURE";
		try
		{
			final ArrayList nIds = new ArrayList();
			final Hashtable keyPairValue = new Hashtable();
			final HttpSession session = (HttpSession)requestObject.get("SESSION");
			EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			// Drops CLIENT_AUTH_CERT so it is not embedded with MFA_PROPS in the link properties.
			if(mfaProps.has("CLIENT_AUTH_CERT")){
				mfaProps.remove("CLIENT_AUTH_CERT");
			}
			JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
			String operation = mfaClientProps.optString("OPERATION", null);
			Boolean isVpnSecureLink = requestObject.optString("MFA_MODULE").equalsIgnoreCase("RADIUS");
			if(isVpnSecureLink){
				nIds.add(Long.valueOf("36"));
			}
			else
			{
				nIds.add(operation.equalsIgnoreCase("reset") ? Long.valueOf("4") : Long.valueOf("34"));
			}
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
			JSONObject secureLinkProps = new JSONObject();
			secureLinkProps.put("LOGIN_ID",enrollmentToken.getLoginId());
			secureLinkProps.put("OPERATION",mfaClientProps.optString("OPERATION", null));
			// With a transaction id, the link carries only that id; without one, it carries the
			// session's PSS, MFA, status and client properties.
			if(!StringUtil.isEmpty(requestObject.optString("mfa_transaction_id"))){
				secureLinkProps.put("mfa_transaction_id",requestObject.optString("mfa_transaction_id"));
			}
			else{
				secureLinkProps.put("PSS_PROPS", (Object) session.getAttribute("PSS_PROPS"));
				secureLinkProps.put("MFA_PROPS", mfaProps);
				secureLinkProps.put("MFA_STATUS", (Object) session.getAttribute("MFA_STATUS"));
				secureLinkProps.put("MFA_CLIENT_PROPS", (Object) session.getAttribute("MFA_CLIENT_PROPS"));
			}
			String lastLookupTableName = MFAAudit.getLastLookupTableNameFromMetatable("SSPAuthenticatorAudit");
			// Without a lookup table, the current time is used. Otherwise the text after the last
			// underscore is used, so a name ending in _123 gives "123".
			if(StringUtil.isEmpty(lastLookupTableName)){
				secureLinkProps.put("IS_META_TABLE_EXISTS", false);
				secureLinkProps.put("LAST_LOOKUP_TABLE_TIME", System.currentTimeMillis() );
			}
			else{
				secureLinkProps.put("IS_META_TABLE_EXISTS", true);
				secureLinkProps.put("LAST_LOOKUP_TABLE_TIME", lastLookupTableName.substring(lastLookupTableName.lastIndexOf("_") + 1));
			}
			secureLinkProps.put("MFA_ACCESS_AUDIT_ID", session.getAttribute("MFA_ACCESS_AUDIT_ID") );
			secureLinkProps.put("IS_AUDIT_INITIATED", session.getAttribute("IS_AUDIT_INITIATED") );
			secureLinkProps.put("IS_AUDIT_COMPLETED", session.getAttribute("IS_AUDIT_COMPLETED") );
			secureLinkProps.put("MFA_INIT_EVENT_DATA", (JSONObject)session.getAttribute("MFA_INIT_EVENT_DATA"));
			String secureLink = SendSecureLink.getSecureLink(secureLinkProps);
			keyPairValue.put("emailAddress", requestObject.optString("emailAddress", null));
			keyPairValue.put("secureLink",secureLink);
			keyPairValue.put("linkExpireTime", (long) SendSecureLink.getSecureLinkExpireTime()+"");
			final String linkStatus = PolicyNotifications.sendNotification(enrollmentToken.getDomainName(),enrollmentToken.getLoginName(),enrollmentToken.getPolicyId(),nIds,keyPairValue);
			// Transaction-id requests are audited with the name "-" and the VPN secure-link
			// message.
			final String authName = !StringUtil.isEmpty(requestObject.optString("mfa_transaction_id")) ? "-" : "adssp.configuration.mfa.email_heading";
			final String successMsg = !StringUtil.isEmpty(requestObject.optString("mfa_transaction_id")) ? "adssp.report.audit.secure_link_vpn.audit_message" : "adssp.report.audit.secure_link.audit_message";
			if("adssp.common.text.mail_sent_success".equals(linkStatus)) 
			{
				// Placeholder {0} in the localized text is replaced by the address, masked when
				// SHOW_IDENTITY_PARTIALLY is "1".
				String statusDisp =  operation.equalsIgnoreCase("reset")? rb.getString("adssp.common.text.link_sent_success") : rb.getString("adssp.common.text.link_sent_ua_success");
				String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
				String mailId = (String)keyPairValue.get("emailAddress");
				String displayValue = showPartially.equals("1") ? StringUtil.getPartialMailID(mailId) : mailId;
				statusMsg = statusDisp.replace("{0}", displayValue);
				status = "SUCCESS";
				// Audit status 1 marks success here and 3 marks failure below.
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MAIL_VERIFICATION_ID,authName,1,successMsg);
			} 
			else 
			{
				if(requestObject.optBoolean("IS_NATIVE_APP",false))
				{
					// Native apps receive resolved text instead of the resource key.
					statusMsg = rb.getString(statusMsg);
				}
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MAIL_VERIFICATION_ID,authName,3,statusMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached after any exception too, so the client always gets a status.
		MFAController.setMFAClientResponse("MFA_STATUS", status, statusMsg,requestObject,true);
	}


	/**
	 * Delegates to verifyVCRegistration; any exception becomes "FALSE".
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName,JSONObject requestObject) 
	{
		try
		{
			return verifyVCRegistration(loginId,policyId,domainName,loginName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "FALSE";
		}
	}

	/**
	 * Deletes the MAIL-mode enrollment rows for the selected users and removes their registered
	 * marker. It audits success for each user whose enrollment-type bits include 4. On failure it
	 * audits status 3 with the exception message for those users, then rethrows.
	 */
	@Override
	public void disEnroll(String domainName,String[] users,boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception 
	{
		JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		try
		{
			final DerivedColumn userIDColumn = MFAUtil.getDerivedColumnForDisenrollment(domainName,users, loginId);
			// 8 selects users inside the column, 9 those outside it
			final int queryConstant = isIN ? 8 : 9;
			Criteria criteria = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), userIDColumn, queryConstant);
			// Limits deletion to MAIL contact rows, so other contact modes in the same table stay.
			criteria = criteria.and(Column.getColumn("SSPVerificationCodeEnrollment", "CONTACT_MODE"), "MAIL", 0);
			DataAccess.delete(criteria);
			EnrollmentHandler.removeRegistered(userIDColumn,MFAConfigurationHandler.MAIL_VERIFICATION_ID,isIN);
			for(int i=0 ; i<users.length ; i++)
			{
				// A type of 5 (binary 101) has bit 4 set and is audited; a type of 2 is not.
				if((4L & usersEnrollmentType.optLong(users[i])) == 4L)
				{
					MFAAudit.addMFAEnrollmentAudit(users[i],domainName,disEnrollData.optString("INITIATED_BY"),disEnrollData.optString("INITIATER_DOMAIN_NAME"),disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"),disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"),MFAConfigurationHandler.MAIL_VERIFICATION_ID,MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"),System.currentTimeMillis(),disEnrollData.optString("IP_ADDRESS"),disEnrollData.optString("HOST"),disEnrollData.optString("USER_AGENT"),1,"adssp.common.text.success");
				}
			}
			logger.log(Level.INFO, "VCMailAuthenticator DisEnrolled Users ::: "+ Arrays.toString(users));
		}
		catch(Exception e)
		{
			for(int i=0 ; i<users.length ; i++)
			{
				if((4L & usersEnrollmentType.optLong(users[i])) == 4L)
				{
					MFAAudit.addMFAEnrollmentAudit(users[i],domainName,disEnrollData.optString("INITIATED_BY"),disEnrollData.optString("INITIATER_DOMAIN_NAME"),disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"),disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"),MFAConfigurationHandler.MAIL_VERIFICATION_ID,MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"),System.currentTimeMillis(),disEnrollData.optString("IP_ADDRESS"),disEnrollData.optString("HOST"),disEnrollData.optString("USER_AGENT"),3,e.getMessage());
				}
			}
			throw e;
		}
	}

	/**
	 * Handles enrollment in three modes: removing an address, sending or checking a code when
	 * otherMailAddress is present, or loading the page. Outcomes are thrown as ADSSPException
	 * keys. Only calls that do not throw reach the resend summary at the end.
	 */
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		final HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		enrollmentToken.getCurrentAuthId();
		// handleBack places this authenticator in the session's disabled list once its send limit
		// is used up.
		if(session.getAttribute("DISABLED_AUTH_LIST")!=null){
			JSONArray disabledAuthList = (JSONArray)session.getAttribute("DISABLED_AUTH_LIST");
			Boolean isDisabledAuth = disabledAuthList.toList().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
			if(isDisabledAuth){
				throw new ADSSPException("CHOOSE_VERIFY");
			}
		}
		// Removal needs an edit request and either a finished enrollment or no enrollable
		// authenticators left.
		if((enrollmentToken.isEnrolled()||!enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("REMOVE")) 
		{
			if(remove(enrollmentToken.getLoginId(), requestObject.optString("otherMailAddress",null))){
				final JSONObject contactDetails = UserUtil.getMailMobileData(enrollmentToken.getLoginId(),false);
				Properties primaryValues = SecondaryAttributesHandler.getNotificationAttributes(enrollmentToken.getLoginName(),enrollmentToken.getDomainName(),"MAIL");
				final List primaryList = (ArrayList) primaryValues.get("MAIL_IDS");
				// True when any secondary addresses remain or the directory returned a primary
				// list.
				responseObject.put("ENROLLMENT_REMOVAL_NOT_ALLOWED", !contactDetails.optString("EMAIL_ADDRESSES","").equalsIgnoreCase("") || primaryList != null );
				responseObject.put("sSTATUS","Success");
				
				MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_DISENROLLMENT","DisEnroll",MFAConfigurationHandler.MAIL_VERIFICATION_ID,1,"adssp.common.text.success");
				throw new ADSSPException("SUCCESS");
			}
			else{
				MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_DISENROLLMENT","DisEnroll",MFAConfigurationHandler.MAIL_VERIFICATION_ID,3,"adssp.common.text.failure");
				responseObject.put("eSTATUS","Failure");
			}
		}
		else if(requestObject.has("otherMailAddress"))
		{
			JSONObject result = new JSONObject();
			validate(enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(),enrollmentToken.getObjectGUID(),requestObject,result);
			// Reaching the resend limit is recorded in the notification delivery report.
			if(result.optString("STATUS", null).equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
			{
				AuditAPI.notifyDeliveryReport(enrollmentToken.getLoginName(),enrollmentToken.getDomainName(),enrollmentToken.getObjectGUID(),"adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton","adssp.reports.audit_report.notification_delivery_report.category.enduser","adssp.reports.audit_report.notification_delivery_report.mail","adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded",requestObject.optString("otherMailAddress"));
			}
			// Matches validate's "success" because the comparison ignores case.
			if(result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"))
			{
				register(enrollmentToken.getLoginId(), requestObject.optString("otherMailAddress", null), true);
				responseObject.put("sSTATUS","SUCCESS");
				// Clearing the code and bad-attempt count lets the next address start fresh; the
				// send count and timer stay.
				session.removeAttribute("MAIL_VC_OTP");
				MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",MFAConfigurationHandler.MAIL_VERIFICATION_ID,1,"adssp.common.text.success");
				session.removeAttribute("EMAIL_VC_BAD_ATTEMPTS_COUNT");
				throw new ADSSPException("REGISTRATION_SUCCESS");
			}
			else if(!result.optString("STATUS", null).equalsIgnoreCase("adssp.common.text.mail_sent_success") && !result.optString("STATUS", null).equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
			{
				responseObject.put("eSTATUS", result.optString("MESSAGE", null));
				Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
				// A wrong code is audited as 2 when module blocking is on and 6 when it is off;
				// other failures are 3. Blocking counts as on when the attribute is absent.
				MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",MFAConfigurationHandler.MAIL_VERIFICATION_ID,"ads.installation.mdm.pushmanager_settings.enter_valid_otp".equalsIgnoreCase(result.optString("MESSAGE"))?  isModuleEnabled ? 2 : 6: 3,result.optString("MESSAGE","adssp.common.text.failure"));
				
				if(result.optString("MESSAGE", null).equalsIgnoreCase("adssp.common.text.unable_send_notification")){
					throw new ADSSPException("CHOOSE_VERIFY");
				}
				else if(result.optString("MESSAGE").equalsIgnoreCase("adssp.domain_user.enrollment.error.otp_maximum_invalid_attempts")){
					throw new ADSSPException("VC_OTP_ATTEMPT_THRESHOLD_REACHED");
				}
				else if("ads.installation.mdm.pushmanager_settings.enter_valid_otp".equalsIgnoreCase(result.optString("MESSAGE")) && isModuleEnabled)
				{
					requestObject.put("AUTH_ID", MFAConfigurationHandler.MAIL_VERIFICATION_ID);
					final JSONObject blockDetails = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);
					if(blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")){
						throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
					}
				}
			}
			else {
				responseObject.put("sSTATUS",result.optString("STATUS", null));
			}
		}
		else
		{
			// Plain load: component name, address data, icon, display name and code length.
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
			load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
			responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
			responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
		}
		// Resend summary. With a limit of 5 and 2 sends, RESEND_LIMIT is 3 and ENABLE_RESEND is
		// true. RESEND_TIMER is the configured minutes plus one, 31 by default. A limit of 0 turns
		// resend off.
		Long resendLimit = ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5;
		if(resendLimit != 0){
			// Before any send, the count is taken as 0.
			Long sendCount = session.getAttribute("MAIL_VC_OTP") == null && session.getAttribute("MAIL_SEND_COUNT") == null ? 0l : ((Long)session.getAttribute("MAIL_SEND_COUNT"));
			Long limitRemaining = resendLimit-sendCount;
			responseObject.put("ENABLE_RESEND",limitRemaining>0);
			responseObject.put("RESEND_LIMIT",(limitRemaining));
			responseObject.put("RESEND_TIMER",MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MINUTES", 30l)+1);
		}
		else{
			responseObject.put("ENABLE_RESEND",false);
			responseObject.put("RESEND_LIMIT",0L);
		}	
	
	}

	/**
	 * MFA entry point. Without an index, a generate flag or a validate flag, it lists addresses;
	 * otherwise it calls validateMFA and maps the result to responses, audits and thrown keys. It
	 * then adds the page fields: component, chosen address, captcha flags and resend data.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT", false);
		requestObject.put("LOGIN_ID",enrollmentToken.getLoginId());
		// In MFA the disabled list lives inside MFA_PROPS, not in a session attribute.
		if(mfaProps.has("DISABLED_AUTH_LIST")){
			JSONArray disabledAuthList = (JSONArray)mfaProps.get("DISABLED_AUTH_LIST");
			Boolean isDisabledAuth = disabledAuthList.toList().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
			if(isDisabledAuth){
				throw new ADSSPException("CHOOSE_VERIFY");
			}
		}
		// With SKIP_CHOOSE_RECIPIENT, the priority address is chosen server-side and a send is
		// forced, so the address list is never shown.
		if(isSkipChooseRecipient && mfaProps.optString("MAIL_VC_OTP_FOR").isEmpty()){
			String mailId = getPriorityMailMobAttribute(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "MAIL");
			mfaProps.put("MAIL_VC_OTP_FOR", mailId);
			requestObject.put("GENERATE_OTP", true);
		}
		if(!requestObject.has("SELECTED_INDEX") && !requestObject.optBoolean("GENERATE_OTP") && !requestObject.has("VALIDATE_OTP"))
		{
			getMailAddresses(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
		}
		else
		{
			// Without a configured mail server, an error is returned and no MFA state changes.
			if(!MailHandler.isMailConfigured()){
				responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.status.unable_send_code");
			}
			else
			{
				final JSONObject result = new JSONObject();
				validateMFA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
				if(result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"))
				{
					// Records the verified address and clears the bad-attempt count before
					// signalling success by exception.
					mfaProps.put("VERIFIED_MAIL",mfaProps.get("MAIL_VC_OTP_FOR"));
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MAIL_VERIFICATION_ID,"adssp.configuration.mfa.email_heading",1,"adssp.common.text.success");
					mfaProps.remove("EMAIL_VC_BAD_ATTEMPTS_COUNT");
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}
				else if(result.optString("MESSAGE", null).equalsIgnoreCase("adssp.common.text.mail_sent_success"))
				{
					responseObject.put("sSTATUS", result.optString("MESSAGE", null));
					if(requestObject.optBoolean("RESEND_OTP")){
						responseObject.put("sSTATUS", result.optString("MESSAGE", null));
						responseObject.put("status","SUCCESS");
					}
				}
				else 
				{
					String tfaAuditStatus = result.optString("MESSAGE", null);
					// Maps the invalid-code message to its audit key; the later audit and blocking
					// checks compare against the mapped key.
					if(tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code"))
					{
						tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
					}
					if(requestObject.optBoolean("IS_MOBILE"))
					{
						// Mobile clients get the address list again with the failure.
						getMailAddresses(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
					}
					// The resend limit is only written to the delivery report; unable-to-send and
					// captcha failures get neither that report nor the audit below.
					if(tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded") || tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.captcha.enter_img_text") || tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") )
					{
						if(!tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") && !tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.captcha.enter_img_text"))
						{
							String actionName= mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")?"adssp.reports.audit_report.notification_delivery_report.vc_login":"adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton";
							AuditAPI.notifyDeliveryReport(enrollmentToken.getLoginName(),enrollmentToken.getDomainName(),enrollmentToken.getObjectGUID(),actionName,"adssp.reports.audit_report.notification_delivery_report.category.enduser","adssp.reports.audit_report.notification_delivery_report.mail",tfaAuditStatus,mfaProps.getString("MAIL_VC_OTP_FOR"));
						}
					}
					else
					{
						Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
						Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session,mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"),requestObject.optString("mfa_code"));
						MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MAIL_VERIFICATION_ID,"adssp.configuration.mfa.email_heading",tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code") ? (isModuleEnabled ? 2 : 6): 3,tfaAuditStatus);
						// A wrong code counts toward blocking unless blocking is off or backup
						// verification applies for VPN.
						if(isModuleEnabled && !isVPNBackupVCEnabled && tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code")){
							MFAUtil.enrollBlocking(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),false,requestObject);
						}
					}
					responseObject.put("eSTATUS", result.optString("MESSAGE", null));
					if(result.optString("MESSAGE").equalsIgnoreCase("adssp.login.tfa.error.otp_maximum_invalid_attempts")){
						throw new ADSSPException("VC_OTP_ATTEMPT_THRESHOLD_REACHED");
					}
					else if(result.optString("MESSAGE", null).equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") && !requestObject.optBoolean("RESEND_OTP"))
					{
						mfaProps.remove("MAIL_VC_OTP_FOR");
						MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MAIL_VERIFICATION_ID,"adssp.configuration.mfa.email_heading",3,result.optString("MESSAGE","adssp.common.text.failure"));
						if(mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT")){
							if(mfaProps.optBoolean("CHOOSE_VERIFICATION")){
								throw new ADSSPException("CHOOSE_VERIFY");
							}
							throw new ADSSPException("adssp.reset_unlock.accounts.status.unable_send_code");
						}
					}
				}
			}
		}
		// The auth component is sent on init, on mobile, or when neither an index nor a validate
		// flag is present.
		if((requestObject.optBoolean("init") || !(requestObject.has("SELECTED_INDEX") || requestObject.has("VALIDATE_OTP"))) || requestObject.optBoolean("IS_MOBILE"))
		{
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
		}
		if(isSkipChooseRecipient && requestObject.optBoolean("IS_NATIVE_APP")){
			responseObject.put("LOAD", "VerifyCode");
		}
		// The chosen address is shown unless IS_MSG_SENT is true; validateMFA only ever sets it to
		// false.
		if(mfaProps.has("MAIL_VC_OTP_FOR") && (!mfaProps.has("IS_MSG_SENT") || !mfaProps.getBoolean("IS_MSG_SENT"))){
			String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
			responseObject.put("CHOSEN_MAIL_ADDRESS", showPartially.equals("1") ?  StringUtil.getPartialMailID(mfaProps.optString("MAIL_VC_OTP_FOR")) : mfaProps.optString("MAIL_VC_OTP_FOR"));
		}
		Long captchaBitValueForCH = MFAUtil.getDefaultCaptchaBitValues().getLong("CHOOSE_VERIFICATION_PAGE");
		Long captchaBitValueForVC = MFAUtil.getDefaultCaptchaBitValues().getLong("VC_AUTHENTICATOR_PAGE");
		responseObject.put("CAPTCHA_CH", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0);
		responseObject.put("CAPTCHA_UV", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC) == 0);
		Long resendLimit =  (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null) ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")):5;
		Boolean isresendTimer = mfaProps.has("MAIL_RESEND_TIMER") && (mfaProps.optLong("MAIL_RESEND_TIMER") > System.currentTimeMillis());
		responseObject.put("SHOW_RESEND", isresendTimer);
		if(resendLimit != 0){
			responseObject.put("ENABLE_RESEND",true);
			// With a limit of 5 and 1 send, this reports 5.
			responseObject.put("RESEND_LIMIT",resendLimit-mfaProps.optLong("MAIL_SEND_COUNT")+1);
			responseObject.put("RESEND_TIMER",MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MINUTES", 30l)+1);
		}
		else{
			responseObject.put("ENABLE_RESEND",false);
		}
		if(requestObject.has("RESEND_OTP")){
			responseObject.put("RESEND_OTP","true");
		}
		responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
	}

	/**
	 * Returns whether a mail server name is set, the notification templates for the policy, the
	 * VERIFICATION_CODE flags and the custom fields. SystemPolicy gets template 22, a local-user
	 * policy gets 24, and any other policy gets seven ids in a fixed order. getJSONObject throws
	 * if a template is missing.
	 */
	@Override
	public void getConfiguration(Long authId,Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		final JSONObject mailServerDetails = MailServerHandler.getMailSettings();
		responseObject.put("IS_MAIL_CONFIGURED", mailServerDetails.optString("SERVER_NAME").length() > 0);
		String[] notIds = new String[0];
		String policyName = PolicyHandler.getPolicyName(policyId);
		if ("SystemPolicy".equals(policyName)){
			notIds = new String[] { Long.toString(22L) };
		}
		else if(PolicyHandler.isLocalUserPolicyID(policyId)){
			notIds = new String[] { Long.toString(24L) };
		}
		else{
			notIds = new String[] { Long.toString(4L), Long.toString(34L), Long.toString(22L), Long.toString(24L), Long.toString(26L), Long.toString(28L), Long.toString(30L) };
		}
		final JSONObject notificationDetails = MFAUtil.getPolNotVals(policyId, notIds);
		JSONArray mail = new JSONArray();
		if ("SystemPolicy".equals(policyName)) {
			mail.put(notificationDetails.getJSONObject(Long.toString(22L)));
		}
		else if(PolicyHandler.isLocalUserPolicyID(policyId)) {
			mail.put(notificationDetails.getJSONObject(Long.toString(24L)));
		}
		else {
			mail.put(notificationDetails.getJSONObject(Long.toString(4L))).put(notificationDetails.getJSONObject(Long.toString(34L))).put(notificationDetails.getJSONObject(Long.toString(22L))).put(notificationDetails.getJSONObject(Long.toString(24L))).put(notificationDetails.getJSONObject(Long.toString(26L))).put(notificationDetails.getJSONObject(Long.toString(28L))).put(notificationDetails.getJSONObject(Long.toString(30L)));
		}
		responseObject.put("MAIL_PROPS", mail);
		final JSONObject vcDetails = MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"VERIFICATION_CODE");
		responseObject.put("VC_PROPS", vcDetails);
		responseObject.put("CUSTOM_FIELDS", ReportAttributeHandler.getInstance().getFieldList());
		
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);

	}

	/**
	 * When forcing applies, more than one secondary address must exist. Otherwise a primary
	 * address or more than one secondary allows removal, so no primary and one secondary gives
	 * false.
	 */
	public static boolean isAbleToRemove(EnrollmentToken enrollmentToken) throws Exception
	{
		JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(enrollmentToken.getPolicyId(),"VERIFICATION_CODE");
		JSONArray mailData = UserUtil.getMailMobileData(enrollmentToken.getLoginId(), "MAIL",false);
		boolean secMailForced = json.get("FORCE_SEC_MAIL").equals("1") && json.get("ENABLE_SEC_MAIL").equals("1");
		if(secMailForced)
		{
			return mailData.length() > 1;
		}
		else
		{
			Properties properties = SecondaryAttributesHandler.getNotificationAttributes(enrollmentToken.getLoginName(),enrollmentToken.getDomainName(),"MAIL");
			ArrayList adMailList = new ArrayList();
			if(properties.get("MAIL_IDS") != null){
				adMailList = (ArrayList) properties.get("MAIL_IDS");
			}
			return adMailList.size()>0 || mailData.length() > 1;
		}
	}

	/**
	 * Saves both secure-link flags, which must be present because get throws otherwise. It then
	 * assigns MAIL_INFO entries by position to the same ids and order getConfiguration returns, so
	 * the client must send the templates back in that order.
	 */
	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		JSONObject tmpObject = new JSONObject();
		tmpObject.put("RP_MAIL_SECURE_LINK",requestObject.get("RP_MAIL_SECURE_LINK"));
		tmpObject.put("UA_MAIL_SECURE_LINK",requestObject.get("UA_MAIL_SECURE_LINK"));
		MFAAdvancedConfigHandler.setModuleValues(policyId,tmpObject,"VERIFICATION_CODE");
		JSONArray mailInfo = new JSONArray(requestObject.optString("MAIL_INFO"));
		JSONObject det = new JSONObject();
		String policyName = PolicyHandler.getPolicyName(policyId);
		if ("SystemPolicy".equals(policyName)) {
			det.put(Long.toString(22L),mailInfo.optJSONObject(0));
			det.put("NOTIFICATION_IDS",new String[] { Long.toString(22L) });
		}
		else if(PolicyHandler.isLocalUserPolicyID(policyId)) {
			det.put(Long.toString(24L),mailInfo.optJSONObject(0));
			det.put("NOTIFICATION_IDS",new String[] { Long.toString(24L) });
		}
		else {
			det.put(Long.toString(4L), mailInfo.optJSONObject(0)).put(Long.toString(34L), mailInfo.optJSONObject(1)).put(Long.toString(22L), mailInfo.optJSONObject(2)).put(Long.toString(24L), mailInfo.optJSONObject(3)).put(Long.toString(26L), mailInfo.optJSONObject(4)).put(Long.toString(28L), mailInfo.optJSONObject(5)).put(Long.toString(30L), mailInfo.optJSONObject(6)).put("NOTIFICATION_IDS", new String[] { Long.toString(4L), Long.toString(34L),Long.toString(22L), Long.toString(24L), Long.toString(26L), Long.toString(28L), Long.toString(30L) });  
		}
		MFAUtil.setPolNotVals(policyId, det);
		return true;
	}

	/**
	 * Every call throws INVALID_AUTH_ID.
	 */
	@Override
	public void removeConfiguration(Long policyId, Long authId) throws Exception 
	{
		throw new Exception("INVALID_AUTH_ID");
	}
	
	/**
	 * Returns the first primary directory address, or "" when there is none.
	 */
	public String getPrimaryMailValue(String loginName, String domainName)
	{
		String mailId="";
		Properties primaryProperties = SecondaryAttributesHandler.getNotificationAttributes(loginName,domainName,"MAIL");
		if(primaryProperties.get("MAIL_IDS") != null){
			ArrayList adMailList = (ArrayList) primaryProperties.get("MAIL_IDS");
			if(!adMailList.isEmpty())
			{
				mailId=(String) adMailList.get(0);
			}
		}
		return mailId;
	}

	/**
	 * MFA: once the send limit is used up, this authenticator is disabled; the target, code and
	 * timer are always cleared, while the send and bad-attempt counts stay. With REVERT_BACK,
	 * CHOOSE_VERIFY is thrown when recipients are skipped or the authenticator is disabled.
	 * ENROLLMENT clears the session equivalents and applies validate's limit rule.
	 */
	@Override
	public void handleBack(JSONObject requestObject, String operation) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		if(operation.equals("MFA")){
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			Boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT", false);
			// A new list is stored back only when the limit is reached.
			JSONArray disabledAuthList = (JSONArray) (mfaProps.has("DISABLED_AUTH_LIST")? mfaProps.get("DISABLED_AUTH_LIST"): new JSONArray());
			if(!MFAUtil.isSendLimit(mfaProps.optLong("MAIL_SEND_COUNT", 0))){
					if(!disabledAuthList.toList().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID))
					{
						disabledAuthList.put(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
					}
					mfaProps.put("DISABLED_AUTH_LIST", disabledAuthList);
			}
			mfaProps.remove("MAIL_VC_OTP_FOR");
			mfaProps.remove("MAIL_VC_OTP");
			mfaProps.remove("MAIL_RESEND_TIMER");
			if(requestObject.optBoolean("REVERT_BACK") && (isSkipChooseRecipient || disabledAuthList.toList().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID))){
				throw new ADSSPException("CHOOSE_VERIFY");
			}
		}
		else if(operation.equals("ENROLLMENT")){
			session.removeAttribute("MAIL_VC_OTP_FOR");
			session.removeAttribute("MAIL_VC_OTP");
			session.removeAttribute("MAIL_RESEND_TIMER");
			Long sendCount = session.getAttribute("MAIL_SEND_COUNT")!= null?(Long)session.getAttribute("MAIL_SEND_COUNT"):0;
			Long resendLimit =  (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null && Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) >=0)? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")):5;
			Boolean isSendAllowed = resendLimit>sendCount ? true:false;
			// With a limit of 5 and a count of 5, sending is no longer allowed, so mail
			// verification is added to the session's disabled list.
			if((sendCount) != null && !isSendAllowed){
				JSONArray disabledAuthList = (JSONArray)(session.getAttribute("DISABLED_AUTH_LIST")!= null ? session.getAttribute("DISABLED_AUTH_LIST") : new JSONArray());
				if(!disabledAuthList.toList().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID))
				{
					disabledAuthList.put(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
				}
				session.setAttribute("DISABLED_AUTH_LIST", disabledAuthList);
			}
		}
	}

	/**
	 * MFA allows going back when choosing is on and more unverified authenticators remain than
	 * factors are required: 3 options with 1 disabled leaves 2, which exceeds 1 factor. Once a
	 * target is fixed, back is allowed unless recipients are skipped or the limit is used up.
	 * ENROLLMENT uses the interface default; other operations return false.
	 */
	@Override
	public Boolean isBackAllowedNow(JSONObject requestObject, JSONObject responseObject, Integer optionAuthCount, Integer noOfFactors,String operation) throws Exception {
		Boolean allowBackOption = false;
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		if(operation.equals("MFA")){
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			Boolean chooseVerification = mfaProps.optBoolean("CHOOSE_VERIFICATION", false);
			Boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT", false);
			JSONArray disabledAuthList = (JSONArray)(mfaProps.has("DISABLED_AUTH_LIST") ? mfaProps.get("DISABLED_AUTH_LIST") : new JSONArray());
			Integer availableUnverifiedAuthCount = optionAuthCount - disabledAuthList.length();
			Boolean isSendLimtExceeds = !MFAUtil.isSendLimit(mfaProps.optLong("MAIL_SEND_COUNT", 0));
			responseObject.put("ENABLE_RESEND", !isSendLimtExceeds);
			responseObject.put("SKIP_CHOOSE_RECIPIENT", isSkipChooseRecipient);
			if(chooseVerification && (noOfFactors < availableUnverifiedAuthCount)){
				allowBackOption = true;
			}
			else if(mfaProps.has("MAIL_VC_OTP_FOR")){
				allowBackOption = !isSkipChooseRecipient && !isSendLimtExceeds ;
			}
		}
		else if(operation.equals("ENROLLMENT")){
			allowBackOption = MultiFactAuthenticatorInterface.super.isBackAllowedNow(requestObject, responseObject, optionAuthCount,noOfFactors,operation);
		}
		return allowBackOption;
	}
	
	/**
	 * When AD_EMAIL_MOBILE_PRIORITY is 1, the primary address comes first. Otherwise the first
	 * stored contact of the given type is used, falling back to the primary address. The primary
	 * lookup always uses MAIL, and "" is returned when nothing is found. parseInt throws if the
	 * policy value is missing.
	 */
	public String getPriorityMailMobAttribute(Long policyId,Long loginId, String loginName, String domainName, String type) 
	{
		String mailId = "";
		int adMailMobNoPriority = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(policyId, "AD_EMAIL_MOBILE_PRIORITY", "SSPSecurity"));
		if(adMailMobNoPriority == 1) 
		{
			mailId = getPrimaryMailValue(loginName, domainName);
		}
		if(StringUtil.isEmpty(mailId))
		{
			JSONArray secMail = UserUtil.getMailMobileData(loginId,type,false);
			if (secMail.length() > 0)
			{
				mailId = secMail.getJSONObject(0).getString("REGISTERED_CONTACT_VALUE");
			}
			if(StringUtil.isEmpty(mailId)) 
			{
				mailId = getPrimaryMailValue(loginName, domainName);
			}
		}
		return mailId;
	}
	
	/**
	 * True only when ENABLE_SEC_MAIL is the string "1"; an exception is logged and gives false.
	 */
	public static boolean isSecondaryMailEnrollmentAllowed(Long policyID)
	{
		try 
		{
			JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyID,"VERIFICATION_CODE");
			return json.get("ENABLE_SEC_MAIL").equals("1");
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "VCMailAuthenticator - isSecondaryMailEnrollmentAllowed ::: "+e.getMessage());
		}
		return false;
	}
}
