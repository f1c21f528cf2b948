/*
 * Implements the SMS verification-code authenticator. It lists a user's mobile numbers, taking
 * directory attributes as primary and per-login stored entries as secondary, sends a generated
 * code by SMS and checks the code typed back. It also registers or removes secondary numbers and
 * reads or writes the per-policy SMS notification settings. Self-enrollment (doEnrollmentAction,
 * then validate, then register) keeps its progress in plain HttpSession attributes, while the
 * login/reset flow (doAuthenticate, then getMobileNumbers or validateMFA) keeps same-named keys
 * such as MOBILE_VC_OTP, MOBILE_VC_OTP_FOR, SMS_SEND_COUNT and SMS_RESEND_TIMER inside the
 * MFA_PROPS JSON object stored in the session. getMobileNumbers must run before any request
 * carrying SELECTED_INDEX, because it writes the INDEX_VS_MOBILE map that validateMFA uses to turn
 * the index back into a number. Many outcomes reach the caller as an ADSSPException whose message
 * is a status code rather than as a return value.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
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
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.usermanagement.profile.ProfileBuilder;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, so per-user progress lives only in the HTTP session or in the MFA_PROPS
 * object held there; any instance sees the same state for a given session.
 */
public class VCMobileAuthenticator implements MultiFactAuthenticatorInterface
{
	/**
	 * Used for the disenrollment summary and for lookup failures in
	 * isSecondaryMobileEnrollmentAllowed; most other methods print stack traces instead.
	 */
	private static Logger logger = Logger.getLogger(VCMobileAuthenticator.class.getName());
	/**
	 * Copies the policy's verification-code settings into responseObject: the two secondary-mobile
	 * flags come from the VERIFICATION_CODE module flags and the format values from the
	 * "SSPSecurity" policy columns. Missing flags or a missing MOBILE_FORMAT_RESTRICT_TYPE make
	 * the strict getLong/getInt calls throw, so callers such as load must be ready for an
	 * exception.
	 */
	public static void getVCProps(final Long policyId, final JSONObject requestObject, final JSONObject responseObject) throws Exception
	{
		final JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
		// org.json's getLong also parses a numeric string, so a flag stored as "1" comes back as
		// 1.
		final Long forceSecMobile = json.getLong("FORCE_SEC_MOBILE");
		final Long enSecMobile = json.getLong("ENABLE_SEC_MOBILE");
		final JSONArray colNames = new JSONArray();
		colNames.put("MOBILE_FORMAT").put("MOBILE_FORMAT_RESTRICT_TYPE").put("SEC_MOBILE_MAX_LIMIT");
		final JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames,"SSPSecurity");
		String mobileFormat = colValues.optString("MOBILE_FORMAT", null);
		responseObject.put("FORCE_SEC_MOBILE", forceSecMobile);
		responseObject.put("ENABLE_SEC_MOBILE", enSecMobile);
		responseObject.put("MOBILE_FORMAT_RESTRICT_TYPE", colValues.getInt("MOBILE_FORMAT_RESTRICT_TYPE"));
		// optInt yields 0 when no limit is configured; load then compares the stored count against
		// that 0.
		responseObject.put("SEC_MOBILE_MAX_LIMIT", colValues.optInt("SEC_MOBILE_MAX_LIMIT"));
		// When the policy has no format, MOBILE_FORMAT is left out of the response entirely rather
		// than sent as null.
		if(mobileFormat != null)
		{
			// Native apps that do not support multiple MFA get only the first of several
			// comma-separated formats; for example "+1 xxx xxx xxxx,+44 xxxx xxxxxx" is reduced to
			// "+1 xxx xxx xxxx". Web clients and newer apps receive the whole list.
			if(mobileFormat.contains(",") && requestObject.optBoolean("IS_NATIVE_APP") && (!requestObject.optBoolean("IS_MULTIPLE_MFA_SUPPORTED")))
			{
				final String[] mobileFormatArray = mobileFormat.split(",");
				mobileFormat = mobileFormatArray[0];
			}
			responseObject.put("MOBILE_FORMAT", mobileFormat);
		}
	}
	
	/**
	 * Answers whether at least one secondary mobile is stored for the login. A lookup failure is
	 * printed and reported as false, so callers cannot tell an error from "none registered".
	 */
	public static boolean isSecondaryMobileRegistered(final Long loginId)
	{
		try
		{
			final JSONArray json = UserUtil.getMailMobileData(loginId, "MOBILE", false);
			return json.length() > 0;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns "TRUE" when a primary or secondary mobile exists, "PARTIAL" when only a primary
	 * exists but the policy forces a secondary, and "FALSE" otherwise or on any exception. As a
	 * side effect it rewrites the domain user's MOBILE_NUMBER column for directory domains.
	 */
	public static String verifyVCRegistration(final Long loginId, final Long policyId, final String domainName, final String logonName)
	{
		String enrollStatus = "FALSE";
		try
		{

			final JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
			// Flags are compared with the string "1"; forcing a secondary mobile only counts when
			// secondary mobiles are enabled too.
			final boolean isSecMobEnabled = json.get("ENABLE_SEC_MOBILE").equals("1");
			final boolean secMobForced = json.get("FORCE_SEC_MOBILE").equals("1") && isSecMobEnabled;
			final Properties properties = SecondaryAttributesHandler.getNotificationAttributes(logonName, domainName, "MOBILE");
			ArrayList adMobList = new ArrayList();
			final Boolean isADDomain = CommonUtil.isADDomain(domainName);
			
			// MOBILE_NUMBERS is the directory's primary list; if the attribute lookup did not
			// supply it, the empty list keeps isPrimaryMobileRegistered false.
			if(properties.get("MOBILE_NUMBERS") !=null)
			{
				adMobList = (ArrayList) properties.get("MOBILE_NUMBERS");
			}	
			
			// For a directory domain, the values of every configured mobile attribute are gathered
			// and joined with commas. For example, one attribute holding [a] and another holding
			// [b, c] store "a,b,c". Attributes with no value are skipped.
			if((properties.size() != 0) && isADDomain)
			{	
				ArrayList allMobileIdList = new ArrayList();
				ArrayList mobileAttr = SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
				for(int i=0; i < mobileAttr.size();i++)
				{
					ArrayList mobileList = (ArrayList) properties.get(mobileAttr.get(i));
					if(mobileList != null)
					{
						allMobileIdList.addAll(mobileList);
					}
				}
				String mobileIds = String.join(",", allMobileIdList);
				DomainHandler.updateDomainUserDetails(mobileIds, logonName, domainName, "MOBILE_NUMBER");
			}
			else if(isADDomain)
			{
				// A directory domain whose user has no mobile attributes at all gets "-" in the
				// column rather than keeping an old value.
				DomainHandler.updateDomainUserDetails("-", logonName, domainName, "MOBILE_NUMBER");
			}			
			// Secondary numbers come from the per-login store, independent of the directory lookup
			// above.
			final JSONArray secMob = UserUtil.getMailMobileData(loginId, "MOBILE", false);
			
			final boolean isPrimaryMobileRegistered = !adMobList.isEmpty();
			final boolean isSecondaryMobileRegistered = secMob != null && secMob.length() > 0;
			// Worked cases: a primary and no secondary with forcing gives PARTIAL; one secondary
			// and no primary gives TRUE even when forcing is on; neither gives FALSE.
			if (isPrimaryMobileRegistered || isSecondaryMobileRegistered)
			{
				enrollStatus = "TRUE";
				if (secMobForced && !isSecondaryMobileRegistered)
				{
					enrollStatus = "PARTIAL";
				}
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
		return enrollStatus;
	}

	/**
	 * Deletes one stored secondary number for the login. Returns true whenever a non-empty value
	 * was passed and the delete call did not throw; it does not check that the number was actually
	 * stored.
	 */
	public static boolean remove(final Long loginId, final String mobileToBeRemoved)
	{
		try
		{
			if (mobileToBeRemoved != null && mobileToBeRemoved.length() > 0)
			{
				UserUtil.removeMailMobData(loginId, "MOBILE", new String[]
				{ mobileToBeRemoved }, false);
				return true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills responseObject with the policy settings from getVCProps, PRIMARY_MOBILE (the directory
	 * list, possibly absent) and SECONDARY_MOBILE (stored entries with a display-formatted
	 * ENROLLED_TIME). Any exception is printed and swallowed, so the response may be only partly
	 * filled.
	 */
	public void load(final Long loginId, final String domainName, final String loginName, final Long policyId, final JSONObject requestObject,
			final JSONObject responseObject)
	{
		try
		{
			// Runs first because the limit check at the end reads SEC_MOBILE_MAX_LIMIT from
			// responseObject.
			getVCProps(policyId, requestObject, responseObject);
			final Properties primaryValues = SecondaryAttributesHandler.getNotificationAttributes(loginName, domainName, "MOBILE");			
			final List primaryList = (ArrayList) primaryValues.get("MOBILE_NUMBERS");
			responseObject.put("PRIMARY_MOBILE", primaryList);
			final JSONArray secMobile = UserUtil.getMailMobileData(loginId, "MOBILE", false);
			for(int i=0;i<secMobile.length();i++)
			{
				JSONObject mobDet = secMobile.getJSONObject(i);
				// The stored timestamp is replaced in place by a string in the user's format; a
				// missing time is treated as 0. requestObject must carry a Locale under LOCALE, or
				// the cast fails.
				mobDet.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(mobDet.optLong("ENROLLED_TIME",0l), loginId, (Locale)requestObject.get("LOCALE")));
			}
			responseObject.put("SECONDARY_MOBILE", secMobile);
			
			// A limit of -1 means unlimited. Otherwise, reaching the limit switches
			// ENABLE_SEC_MOBILE off; with a limit of 3 and 3 stored numbers the page may not add
			// another. An unconfigured limit reads as 0, so any count, including none, switches it
			// off.
			if (responseObject.optInt("SEC_MOBILE_MAX_LIMIT") != -1 && secMobile.length() >= responseObject.optInt("SEC_MOBILE_MAX_LIMIT"))
			{
			    responseObject.put("ENABLE_SEC_MOBILE", 0);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the list of numbers the user can pick for receiving a code. The session must hold
	 * ENROLLMENT_TOKEN and MFA_PROPS. Entries expose only an index as SERVER_VALUE, and the
	 * index-to-number map is written into MFA_PROPS so validateMFA can resolve the choice without
	 * the client ever sending a raw number.
	 */
	public void getMobileNumbers(final Long loginId, final String domainName, final String loginName, final Long policyId,
			final JSONObject requestObject, final JSONObject responseObject) throws Exception
	{
		final HttpSession session = (HttpSession) requestObject.opt("SESSION");
		final EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		final JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		final JSONObject tmpObject = new JSONObject();
		// Loads into a scratch object so only MOBILE_NUMBERS, and not the whole load output,
		// reaches the caller's response.
		load(loginId, domainName, loginName, policyId, requestObject, tmpObject);
		final String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY","SSPSecurity");
		// When SHOW_SELECT_MAIL_MOB is 1, a "select" placeholder with server value "-1" is put
		// first; "-1" is never a key in INDEX_VS_MOBILE, so choosing it resolves to an empty
		// number in validateMFA.
		int isDefValEnabled = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_SELECT_MAIL_MOB","SSPSecurity")); 
		final JSONArray primaryMobile = tmpObject.optJSONArray("PRIMARY_MOBILE");
		final JSONArray secondaryMobile = tmpObject.optJSONArray("SECONDARY_MOBILE");
		final JSONArray mobileNumbers = new JSONArray();
		final List<String> tmpList = new ArrayList<String>();
		final JSONObject indexVsMobile = new JSONObject();
		// The index advances only for accepted entries, so indices run from 0 without gaps. For
		// example, secondary [A, B] and primary [a, C] give 0:A, 1:B, 2:C, since "a" matches "A"
		// ignoring case.
		int index = 0;
		if(isDefValEnabled == 1)
		{
			mobileNumbers.put(new JSONObject().put("CLIENT_VALUE", ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.reset_unlock.accounts.ver_code.select_mob")).put("SERVER_VALUE", "-1"));
		}
		// Secondary numbers are listed before primary ones, so a number present in both keeps its
		// secondary position.
		if (secondaryMobile != null)
		{
			for (int i = 0; i < secondaryMobile.length(); i++)
			{
				final String mobileNumber = secondaryMobile.getJSONObject(i).optString("REGISTERED_CONTACT_VALUE",null);
				if (mobileNumber.length() > 0 && !tmpList.contains(mobileNumber.toLowerCase()))
				{
					// With SHOW_IDENTITY_PARTIALLY set to "1" the user sees a masked number, while
					// SERVER_VALUE stays the index.
					mobileNumbers.put(new JSONObject().put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMobNo(mobileNumber) : mobileNumber).put(
							"SERVER_VALUE", Integer.toString(index)));
					indexVsMobile.put(Integer.toString(index++), mobileNumber);
					tmpList.add(mobileNumber.toLowerCase());
				}
			}
		}
		if (primaryMobile != null)
		{
			for (int i = 0; i < primaryMobile.length(); i++)
			{
				final String mobileNumber = primaryMobile.getString(i);
				if (mobileNumber.length() > 0 && !tmpList.contains(mobileNumber.toLowerCase()))
				{
					mobileNumbers.put(new JSONObject().put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMobNo(mobileNumber) : mobileNumber).put(
							"SERVER_VALUE", Integer.toString(index)));
					indexVsMobile.put(Integer.toString(index++), mobileNumber);
					tmpList.add(mobileNumber.toLowerCase());
				}
			}
		}
		// Overwrites any previous map, so indices from an earlier listing stop resolving after a
		// new listing.
		mfaProps.put("INDEX_VS_MOBILE", indexVsMobile);
		responseObject.put("MOBILE_NUMBERS", mobileNumbers);
	}
	
	/**
	 * Decides whether a number passes the policy's format restriction. Each comma-separated format
	 * becomes a regex in which x matches a digit and +, ( and ) are literal. A format matches only
	 * when its length after trimming and space collapsing equals the number's. Restrict type 1
	 * rejects numbers matching no format, type 2 rejects numbers matching one, and any other type
	 * accepts both.
	 */
	public static boolean isMobileFormatAllowed(final Long policyId, String mobileNumber)
	{		
		String mobileFormat = AdvancedPolicyHandler.getRequiredPCValue(policyId, "MOBILE_FORMAT", "SSPSecurity");		
		// The restrict type is parsed unconditionally, so a missing or non-numeric value throws
		// before the empty-format shortcut is reached.
		int mobileFormatRestrictType = Integer.valueOf(AdvancedPolicyHandler.getRequiredPCValue(policyId, "MOBILE_FORMAT_RESTRICT_TYPE","SSPSecurity"));		
		boolean isValidMobileFormat = false;
		if(!(mobileFormat == null || mobileFormat.equals("")))
		{
			String[] formats = mobileFormat.split(",");
			for(int i=0;i<formats.length;i++)
			{
				// "x" in a configured format stands for any digit
				String formatRegex = formats[i].replace("x", "\\d").replace("+", "\\+");
				formatRegex = formatRegex.replace("(", "\\(");
				formatRegex = formatRegex.replace(")", "\\)");
				// Runs of two or more spaces collapse to one in both the format and the number, so
				// "+1  555" and "+1 555" are treated alike.
				formatRegex = formatRegex.trim().replaceAll("  +", " ");
				final Pattern pattern = Pattern.compile(formatRegex);
				// The matcher is created from the number as it was before this loop pass's
				// trimming; only the length test below uses the trimmed text.
				final Matcher matcher = pattern.matcher(mobileNumber);
				mobileNumber = mobileNumber.trim().replaceAll("  +", " ");
				
					
				// Because every regex element consumes exactly one character, equal lengths plus a
				// successful find mean the whole number fits the format, not just a substring.
				if(mobileNumber == "" || formats[i].trim().replaceAll("  +", " ").length() != mobileNumber.length())
				{
					continue;
				}				
				if(matcher.find())
				{
					isValidMobileFormat = true;
					break;
				}
			}
			// Outcome table: matched with type 2 gives false, unmatched with type 1 gives false,
			// and every other combination gives true.
			if((isValidMobileFormat && mobileFormatRestrictType==2) || (!isValidMobileFormat && mobileFormatRestrictType==1))
			{
				return false;
			}
			return true;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Handles the self-enrollment code exchange for a new secondary number, keeping its state in
	 * HttpSession attributes. The first call with a number sends a code; a later call with
	 * ENTERED_OTP checks it. STATUS and MESSAGE are written to responseObject and hold resource
	 * keys in most branches, but localized text for the limit-exceeded and success cases.
	 */
	public void validate(final Long policyId, final String loginName, final String domainName, final String objectGuid, final JSONObject requestObject, final JSONObject responseObject)
			throws Exception
	{
		// The bundle is chosen from the request's LOCALE; it is used where the message must be
		// rendered text instead of a key.
		final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		String status = "failure";
		String message = "adssp.common.text.failure";
		Long sendCount = 0l;
		final String mobileNumber = requestObject.optString("otherMobileNumber");
		final HttpSession session = (HttpSession) requestObject.opt("SESSION");
		// org.json's optString returns "" rather than null when the key is absent, so the length
		// test is what catches a missing number.
		if ((mobileNumber == null || mobileNumber.length() == 0))
		{
			status = "failure";
			message = "adssp.reset_unlock.accounts.status.unable_send_code";
		}
		else if(MFAUtil.isSecMailMobileLimitExceeds(policyId,UserUtil.getLoginId(loginName, domainName),"MOBILE",requestObject))
		{
			status = "failure";
			// The displayed maximum comes from the request's SEC_MOBILE_MAX_LIMIT, shown as "5"
			// when the request lacks it; the limit check itself is MFAUtil's.
			message = MessageFormat.format(rb.getString("adssp.mfa.enrollment.sec_mobile_max_limit_exceed"), requestObject.optString("SEC_MOBILE_MAX_LIMIT", "5"));
		}
		else if (!ProfileBuilder.isValidMobileNumber(mobileNumber))
		{
			status = "failure";
			message = "adssp.reports.ste_delivery_rep_invalid_mobile_number";
		}
		else if (!isMobileFormatAllowed(policyId , mobileNumber))
		{
			status = "failure";
			message = "adssp.mfa.enrollment.mobile_format.restricted";
		}
		else
		{
			// The send phase runs when GENERATE_OTP is set or no code is held yet, so the first
			// submission of a number always sends, with or without the flag.
			if (requestObject.optBoolean("GENERATE_OTP") || (session.getAttribute("MOBILE_VC_OTP") == null))
			{
				
				// MAX_VC_RETRY_COUNT is used when present and not negative; otherwise 5. With a
				// value of 3, sends are allowed while the count is 0, 1 or 2, giving three sends
				// in all.
				final Long resendLimit = (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null && (Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) >= 0)) ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5;
				// The counter starts at 0 only when neither a code nor a count exists. After
				// handleBack clears the code, the existing count is read back, so going back does
				// not reset the send limit.
				if (session.getAttribute("MOBILE_VC_OTP") == null && session.getAttribute("SMS_SEND_COUNT")==null)
				{
					session.setAttribute("SMS_SEND_COUNT", 0l);
				}
				else
				{
					sendCount = (Long) session.getAttribute("SMS_SEND_COUNT");
				}
				Boolean isSendAllowed=resendLimit > sendCount;
				// The resend timer is checked before the count, so during the wait window nothing
				// is sent and the count does not change.
				if(session.getAttribute("SMS_RESEND_TIMER") != null && (Long) session.getAttribute("SMS_RESEND_TIMER") > System.currentTimeMillis())
				{
					status = "failure";
					message = "adssp.reset_unlock.accounts.status_msg.resend_wait";
				}
				else if(isSendAllowed)
				{
					final String otp = MFAConfigurationHandler.generateVerificationCode(policyId,ResourceBundleMgr.getInstance().getBundle(requestObject));
					// The code and its target number are stored before the SMS result is known and
					// stay in the session even if sending fails.
					session.setAttribute("MOBILE_VC_OTP", otp);
					session.setAttribute("MOBILE_VC_OTP_FOR", mobileNumber);
	
					final ArrayList mobileList = new ArrayList();
					mobileList.add(mobileNumber);
					final Properties map = new Properties();
					map.put("mobNumber", mobileList);
					map.put("nId", Long.toString(5));
					// The SMS text is the resource template with the code substituted in.
					map.put("mailText", MessageFormat.format(rb.getString("adssp.selfService.enrollment.vc_sms_otp.content"), otp));
					map.put("IS_OTP", true);
					map.put("samAccountName", loginName);
					// objectGUID is added only for directory domains; other users are identified
					// by samAccountName and domainName.
					if(CommonUtil.isADDomain(domainName))
					{
						map.put("objectGUID", objectGuid);
					}
					map.put("domainName",domainName);
					// The returned value is a message key; only "adssp.common.text.smssent" counts
					// as a successful send.
					message = PolicyNotifications.sendSMSNotification(map);
					
					if (!message.equalsIgnoreCase("adssp.common.text.smssent"))
					{
						message = "adssp.common.text.unable_send_notification";
						status = "adssp.common.text.failure";
					}
					else
					{
						status = "adssp.common.text.sms_sent_success";
						// The count rises only on a successful send, and the next send is held
						// back until now plus RESEND_LIMIT_MILLISECONDS, 30000 by default.
						sendCount = (Long)session.getAttribute("SMS_SEND_COUNT") + 1;
						session.setAttribute("SMS_SEND_COUNT", sendCount);
						session.setAttribute("SMS_RESEND_TIMER", System.currentTimeMillis() + MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MILLISECONDS", 30000));
					}
				}
				else
				{
					// Here STATUS carries the limit key while MESSAGE keeps its initial generic
					// failure key; doEnrollmentAction checks STATUS for this value.
					status = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
				}
			}
			else if (requestObject.optBoolean("VALIDATE_OTP") || (session.getAttribute("MOBILE_VC_OTP") != null))
			{
				
				// Check phase. The entered code is compared ignoring case, and the number in this
				// request must equal the one the code was sent to, so editing the number after
				// sending makes the check fail.
				final String otp = (String) session.getAttribute("MOBILE_VC_OTP");
				final String mobile = (String) session.getAttribute("MOBILE_VC_OTP_FOR");
				final String otpToBeValidated = requestObject.optString("ENTERED_OTP", "");
				// The counter is kept as an Integer session attribute; once it reaches 100, every
				// check returns the maximum-attempts key without comparing codes.
				int badAttemptsCount = session.getAttribute("MOBILE_VC_BAD_ATTEMPTS_COUNT") != null ? (int) session.getAttribute("MOBILE_VC_BAD_ATTEMPTS_COUNT"): 0;
				if (badAttemptsCount < 100)
				{
					if (otp.equalsIgnoreCase(otpToBeValidated) && mobile.equalsIgnoreCase(mobileNumber))
					{
						// Even with the right code, enrollment fails when the policy forbids the
						// same mobile on several accounts and the number is already registered;
						// the failure is audited.
						if (!UserUtil.isDuplicateContactRegistrationAllowed(policyId, "MOBILE") && UserUtil.isContactAlreadyExists(mobile, "MOBILE"))
						{
							status = "adssp.common.text.failure";
							message = "adssp_domain_user_enrollment_ver_code_duplicate_mob_num";
							AuditAPI.forwardLog(loginName, domainName, TimeZoneUtil.getPresentDateTime(requestObject, null),
									rb.getString("adssp.admin.policies.policy_config.apc_enrollment"), rb.getString(message));
						}
						else
						{
							// The lowercase "success" is matched ignoring case by
							// doEnrollmentAction.
							status = "success";
							message = rb.getString("adssp.common.text.success");
						}
					}
					else
					{
						// A wrong code increments the counter and is audited; the message key it
						// sets is what doEnrollmentAction uses to decide on account blocking.
						session.setAttribute("MOBILE_VC_BAD_ATTEMPTS_COUNT", badAttemptsCount + 1);
						status = "adssp.common.text.failure";
						message = "ads.installation.mdm.pushmanager_settings.enter_valid_otp";
						AuditAPI.forwardLog(loginName, domainName, TimeZoneUtil.getPresentDateTime(requestObject, null),
								rb.getString("adssp.admin.policies.policy_config.apc_enrollment"), rb.getString(message));
					}
				}
				else
				{
					status = "failure";
					message = "adssp.domain_user.enrollment.error.otp_maximum_invalid_attempts";
				}
			}
		}
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}

	/**
	 * Stores one secondary number with its verified flag; a null or empty number is ignored
	 * without error.
	 */
	public void register(final Long loginId, final String mobileNumber, boolean isVerified) throws Exception
	{
		if ((mobileNumber != null && mobileNumber.length() > 0))
		{
			UserUtil.setMailMobileData(loginId, "MOBILE", new JSONArray().put(new JSONObject().put("REGISTERED_CONTACT_VALUE", mobileNumber).put("IS_VERIFIED", isVerified)));
		}
	}

	/**
	 * Handles the code exchange during login or reset, with state in the MFA_PROPS JSON object.
	 * When GENERATE_OTP is off and a target number is already chosen it checks the entered code;
	 * otherwise it picks the target and sends a code. The result goes to responseObject as STATUS
	 * and MESSAGE.
	 */
	public void validateMFA(final Long loginId, final Long policyId, final JSONObject requestObject, final JSONObject responseObject) throws Exception
	{
		final HttpSession session = (HttpSession) requestObject.get("SESSION");
		final JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		final JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
		Long sendCount = 0l;
		// HIDE_CAPTCHA is a bit field: a set bit for a page means no captcha there. For example,
		// if HIDE_CAPTCHA contains the VC page bit, (value & bit) is non-zero and the code page
		// skips the captcha.
		Long captchaBitValueForCH = MFAUtil.getDefaultCaptchaBitValues().getLong("CHOOSE_VERIFICATION_PAGE");
		Long captchaBitValueForVC = MFAUtil.getDefaultCaptchaBitValues().getLong("VC_AUTHENTICATOR_PAGE");
		String status = "failure";
		String message = "adssp.reset_unlock.accounts.status.unable_send_code";
		String confirmCode = "";
		int badAttemptsCount = mfaProps.has("MOBILE_VC_BAD_ATTEMPTS_COUNT") ? mfaProps.getInt("MOBILE_VC_BAD_ATTEMPTS_COUNT") : 0;
		String operation = mfaProps.optString("OPERATION");
		String selectedIndex = requestObject.optString("SELECTED_INDEX");
		// If a target is set but no code was stored because sending failed, this branch writes
		// nothing new, and the defaults "failure" and unable_send_code are returned.
		if(!requestObject.optBoolean("GENERATE_OTP") && mfaProps.optString("MOBILE_VC_OTP_FOR").length() != 0)
		{
			if(mfaProps.optString("MOBILE_VC_OTP").length() > 0)
			{
				if((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC) == 0 && !SelfServiceUtil.validateCaptcha(requestObject, responseObject))
				{
					// The message is whatever eSTATUS the captcha check left in responseObject.
					message = responseObject.optString("eSTATUS");
				}
				else
				{
					if (badAttemptsCount < 100)
					{			
						final String otp = mfaProps.optString("MOBILE_VC_OTP");
						final String otpToBeValidated = requestObject.optString("ENTERED_OTP");
						final boolean isValidOTP = otp.equalsIgnoreCase(otpToBeValidated);
						if (!isValidOTP)
						{
							message = "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
							// Only wrong codes raise the counter; captcha failures do not.
							mfaProps.put("MOBILE_VC_BAD_ATTEMPTS_COUNT", badAttemptsCount + 1);
						}
						else
						{
	    					status = "SUCCESS";
							message = "adssp.common.text.success";
						}
					}
					else
					{
						status = "failure";
						message = "adssp.login.tfa.error.otp_maximum_invalid_attempts";
					}
				}
			}
		}
		else
		{
			// Send path. Arriving straight from the authenticator chooser page skips the captcha.
			String prevLoad = (String) session.getAttribute("PERSIST_LOAD");
			boolean skipCaptcha = prevLoad != null && prevLoad.equals("authenticators/choose-authenticator");
			final JSONObject indexVsMobileNumber = mfaProps.optJSONObject("INDEX_VS_MOBILE");
			// The index from the client is resolved through the map written by getMobileNumbers;
			// an unknown or "-1" index gives "".
			String mobileNumber = (indexVsMobileNumber != null) ? indexVsMobileNumber.optString(selectedIndex) : "";
			// An already chosen target, from a resend or from doAuthenticate's automatic pick,
			// overrides the index and skips the captcha. SMS_SEND_COUNT is initialised only when
			// no target has been chosen yet.
			if(!mfaProps.optString("MOBILE_VC_OTP_FOR").isEmpty())
			{
				mobileNumber = mfaProps.optString("MOBILE_VC_OTP_FOR");
				skipCaptcha = true;
			}
			else
			{
				if(!mfaProps.has("SMS_SEND_COUNT"))
				{
					mfaProps.put("SMS_SEND_COUNT",0);
				}
			}
			sendCount = mfaProps.optLong("SMS_SEND_COUNT");
			// A captcha is demanded only for a first send from the choose page that is not hidden
			// by HIDE_CAPTCHA.
			if(!requestObject.optBoolean("RESEND_OTP") && !skipCaptcha && (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0 && !SelfServiceUtil.validateCaptcha(requestObject, responseObject)) 
			{
				message = responseObject.optString("eSTATUS");
			}
			else
			{
				final Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("mobileNumber", mobileNumber);
				final ArrayList nIds = new ArrayList();
				// A notification id supplied in MFA_CLIENT_PROPS wins; otherwise the id depends on
				// whether OPERATION is "reset".
				if(mfaClientProps.has("VC_SMS_NOTIFICATION_ID"))
				{
					nIds.add(mfaClientProps.optLong("VC_SMS_NOTIFICATION_ID"));
				}
				else
				{					
					nIds.add(operation.equalsIgnoreCase("reset") ? Long.valueOf(5L) : Long.valueOf(35l));
				}
				// A new code is generated on every send-path call, but it replaces MOBILE_VC_OTP
				// only after a successful send, so a code already delivered stays valid during a
				// wait or after a failed resend.
				confirmCode = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
				if(mfaProps.has("SMS_RESEND_TIMER") && mfaProps.optLong("SMS_RESEND_TIMER") > System.currentTimeMillis())
				{
					status = "failure";
					// Web requests and native apps that pass MobileUtil's feature check get the
					// message key; other native apps get the localized text.
					if(!requestObject.optBoolean("IS_NATIVE_APP") || MobileUtil.isThisFeatureSupported(requestObject, Long.valueOf(173l), Long.valueOf(167l)))
					{
						message = "adssp.reset_unlock.accounts.status_msg.resend_wait";
					}
					else
					{
						final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
						message = rb.getString("adssp.reset_unlock.accounts.status_msg.resend_wait");
					}
				}
				else if(MFAUtil.isSendLimit(sendCount))
				{
					// The target is recorded before sending. On failure IS_MSG_SENT is set to
					// false, which makes doAuthenticate stop showing the chosen number.
					mfaProps.put("MOBILE_VC_OTP_FOR", mobileNumber);
					keyPairValue.put("confirmCode", confirmCode);
					message = PolicyNotifications.sendNotification(mfaProps.optString("DOMAIN_NAME", null),mfaProps.optString("DOMAIN_USER_NAME", null), mfaProps.getLong("POLICY_ID"), nIds, keyPairValue);
	
					if (message != null && message.equalsIgnoreCase("adssp.common.text.smssent"))
					{
						mfaProps.put("MOBILE_VC_OTP", confirmCode);
						status = "adssp.common.text.success";
						sendCount = mfaProps.optLong("SMS_SEND_COUNT")+1;
						// The resend wait is now plus RESEND_LIMIT_MILLISECONDS, 30000 by default;
						// the count is updated only on success.
						mfaProps.put("SMS_RESEND_TIMER", System.currentTimeMillis() + MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MILLISECONDS", 30000));
						mfaProps.put("SMS_SEND_COUNT", sendCount);
					}
					else
					{
						message = "adssp.reset_unlock.accounts.status.unable_send_code";
						mfaProps.put("IS_MSG_SENT", false);
					}
				}
				else
				{
					status = "failure";
					message = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
				}
			}
		}
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}

	/**
	 * Delegates to verifyVCRegistration, so the result is "TRUE", "PARTIAL" or "FALSE"; authId and
	 * requestObject are not used.
	 */
	@Override
	public String isEnrolled(final Long authId, final Long loginId, final Long policyId, final String loginName, final String domainName, final JSONObject requestObject)
	{
		try
		{
			return verifyVCRegistration(loginId, policyId, domainName, loginName);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return "FALSE";
	}

	/**
	 * Removes mobile verification-code enrollments for the given users, or for everyone except
	 * them when isIN is false, and clears their registered flag. Users whose
	 * USERS_VS_ENROLLMENT_TYPE value has bit 8 set are audited: result 1 on success, or 3 with the
	 * exception text on failure, after which the exception is rethrown. For example, a value of 12
	 * gives 12 & 8 = 8 and is audited, while 4 is not.
	 */
	@Override
	public void disEnroll(final String domainName, final String[] users, final boolean isIN, final Long loginId, final Long enrollmentTypeId, final JSONObject disEnrollData) throws Exception
	{
		JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		try
		{
			final DerivedColumn userIDColumn = MFAUtil.getDerivedColumnForDisenrollment(domainName, users, loginId);
			final int queryConstant = isIN ? QueryConstants.IN : QueryConstants.NOT_IN;
			Criteria criteria = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), userIDColumn, queryConstant);
			// Only rows with CONTACT_MODE "MOBILE" are deleted, leaving other contact modes in the
			// same table untouched.
			criteria = criteria.and(Column.getColumn("SSPVerificationCodeEnrollment", "CONTACT_MODE"), "MOBILE", QueryConstants.EQUAL);
			DataAccess.delete(criteria);
			EnrollmentHandler.removeRegistered(userIDColumn, MFAConfigurationHandler.SMS_VERIFICATION_ID, isIN);
			for (int i = 0; i < users.length; i++)
			{
				if ((8L & usersEnrollmentType.optLong(users[i])) == 8L)
				{
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
			    }
			}
			logger.log(Level.INFO, "VCMobileAuthenticator DisEnrolled Users ::: " + Arrays.toString(users));
		}
		catch (Exception e)
		{
			for (int i = 0; i < users.length; i++)
			{
				if ((8L & usersEnrollmentType.optLong(users[i])) == 8L)
				{
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SMS_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
			    }
			}
			throw e;
		}
	}

    /**
     * Drives one self-enrollment step: sending or checking a code for a new number, rendering the
     * enrollment page, or removing a number. Success and several failures are signalled by
     * throwing ADSSPException codes such as REGISTRATION_SUCCESS, SUCCESS, CHOOSE_VERIFY and
     * VC_OTP_ATTEMPT_THRESHOLD_REACHED. Only calls that return normally get the resend fields
     * added at the end.
     */
    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
    	HttpSession session = (HttpSession) requestObject.opt("SESSION");
    	EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
    	String attributeAction = requestObject.optString("ACTION");
    	boolean isEdit = requestObject.optBoolean("IS_EDIT");
    	enrollmentToken.getCurrentAuthId();

    	// Once handleBack has disabled SMS for this session after the send limit, any further
    	// enrollment action is redirected to choosing another method.
    	if(session.getAttribute("DISABLED_AUTH_LIST") != null)
    	{
    		JSONArray disabledAuthList = (JSONArray) session.getAttribute("DISABLED_AUTH_LIST");
    		Boolean isDisabledAuth = disabledAuthList.toList().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID);
    		if(isDisabledAuth)
    		{
    			throw new ADSSPException("CHOOSE_VERIFY");
    		}
    	}
    	// The removal branch runs only when IS_EDIT is true and ACTION is "REMOVE", and the token
    	// is not in the state of being unenrolled while having enrollable authenticators; every
    	// other combination takes the add/view branch.
    	if((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || (!isEdit || !attributeAction.equalsIgnoreCase("REMOVE")))
    	{
    		// A submitted number means a send or check step through validate; without one, the
    		// enrollment page data is returned.
    		if(requestObject.has("otherMobileNumber"))
			{
				JSONObject result = new JSONObject();
				validate(enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), requestObject, result);
				
				if(result.optString("STATUS",null).equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
				{
					// Hitting the send limit is recorded in the notification delivery report
					// against the submitted number.
					AuditAPI.notifyDeliveryReport(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton", "adssp.reports.audit_report.notification_delivery_report.category.enduser", "adssp.reports.audit_report.notification_delivery_report.sms", "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded", requestObject.optString("otherMobileNumber"));
				}

				if(result.optString("STATUS",null).equalsIgnoreCase("SUCCESS"))
				{
					// The number is trimmed and its space runs collapsed, matching
					// isMobileFormatAllowed, then stored as verified. The code and bad-attempt
					// counter are cleared while SMS_SEND_COUNT is kept, and success is signalled
					// by the exception.
					register(enrollmentToken.getLoginId(), requestObject.getString("otherMobileNumber").trim().replaceAll("  +", " "), true);
					responseObject.put("sSTATUS", "SUCCESS");
					session.removeAttribute("MOBILE_VC_OTP");
					MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.SMS_VERIFICATION_ID, 1, "adssp.common.text.success");
					session.removeAttribute("MOBILE_VC_BAD_ATTEMPTS_COUNT");
					throw new ADSSPException("REGISTRATION_SUCCESS");
				}
				else 
				{
					// A successful send and the send limit pass through as sSTATUS; every other
					// status is a failure reported in eSTATUS.
					if(!result.optString("STATUS",null).equalsIgnoreCase("adssp.common.text.sms_sent_success") && !result.optString("STATUS",null).equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
					{
						responseObject.put("eSTATUS", result.optString("MESSAGE", null));
    		        	// Blocking is treated as enabled when the session does not say otherwise.
    		        	Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
						// Audit result code: a wrong code gives 2 with blocking on or 6 with it
						// off; any other failure gives 3.
						MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.SMS_VERIFICATION_ID, "ads.installation.mdm.pushmanager_settings.enter_valid_otp".equalsIgnoreCase(result.optString("MESSAGE")) ? (isModuleEnabled ? 2 : 6) : 3, requestObject.optString("eSTATUS", "adssp.common.text.failure"));
    					// Order matters: a send failure returns to the chooser, the attempt cap
    					// throws the threshold code, and a wrong code with blocking on records a
    					// failed try that may block the account.
    					if(result.optString("MESSAGE", null).equalsIgnoreCase("adssp.common.text.unable_send_notification"))
    					{
    						throw new ADSSPException("CHOOSE_VERIFY");
    					}
    					if(result.optString("MESSAGE").equalsIgnoreCase("adssp.domain_user.enrollment.error.otp_maximum_invalid_attempts"))
    					{
    						throw new ADSSPException("VC_OTP_ATTEMPT_THRESHOLD_REACHED");
    					}
    					if(result.optString("MESSAGE").equalsIgnoreCase("ads.installation.mdm.pushmanager_settings.enter_valid_otp") && isModuleEnabled)
    					{
    						requestObject.put("AUTH_ID", MFAConfigurationHandler.SMS_VERIFICATION_ID);
    						JSONObject blockDetails = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);
    						if(blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
    						{
    							throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
    						}
    					}
					}
					else
					{
						responseObject.put("sSTATUS", result.optString("STATUS", null));
					}
				}
			}
			else
			{
				// The page component, icon, display name and code length come from the
				// authenticator details keyed by SMS_VERIFICATION_ID, and load adds the numbers
				// and policy settings.
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT",null));
				load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS",null));
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME",null));
				responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
			}
    	}
    	else
    	{
    		// The submitted number is URI-decoded before removal. Afterwards
    		// ENROLLMENT_REMOVAL_NOT_ALLOWED is true when stored mobile numbers remain in the
    		// contact data or the directory still supplies a primary list.
    		if (remove(enrollmentToken.getLoginId(), StringUtil.decodeURIComponent(requestObject.optString("otherMobileNumber",null))))
			{
				JSONObject contactDetails = UserUtil.getMailMobileData(enrollmentToken.getLoginId(), false);
				Properties properties = SecondaryAttributesHandler.getNotificationAttributes(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "MOBILE");
				final List primaryList = (ArrayList) properties.get("MOBILE_NUMBERS");
				responseObject.put("ENROLLMENT_REMOVAL_NOT_ALLOWED",!contactDetails.optString("MOBILE_NUMBERS","").equalsIgnoreCase("") || primaryList!=null);
				responseObject.put("sSTATUS", "Success");
				MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.SMS_VERIFICATION_ID, 1, "adssp.common.text.success");
    			throw new ADSSPException("SUCCESS");
			}
			else
			{
    			MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.SMS_VERIFICATION_ID, 3, "adssp.common.text.failure");
				responseObject.put("eSTATUS", "Failure");
			}
    	}
    	
		// Unlike validate, a negative MAX_VC_RETRY_COUNT is used as given here. With a limit of 5
		// and a count of 2, RESEND_LIMIT is 3 and ENABLE_RESEND is true; RESEND_TIMER is the
		// configured minutes plus one, 31 by default.
		Long resendLimit = (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null) ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5;
		if(resendLimit != 0L)
		{
			Long limitRemaining = resendLimit - (session.getAttribute("MOBILE_VC_OTP") == null && session.getAttribute("SMS_SEND_COUNT")==null ? 0l : (Long) session.getAttribute("SMS_SEND_COUNT"));
			responseObject.put("ENABLE_RESEND", limitRemaining>0l);
			responseObject.put("RESEND_LIMIT",limitRemaining);
			responseObject.put("RESEND_TIMER", MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MINUTES", 30)+1);
		}
		else
		{
			responseObject.put("ENABLE_RESEND", false);
			responseObject.put("RESEND_LIMIT",0L);
		}
    }

    /**
     * Drives one step of the login or reset SMS factor. Session must hold ENROLLMENT_TOKEN and
     * MFA_PROPS. A number may be picked automatically, then validateMFA runs for selection, send
     * or check requests; otherwise the number list is built. UI flags for the code page are added
     * afterwards.
     */
    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
    	HttpSession session = (HttpSession) requestObject.opt("SESSION");
    	EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
    	final JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
    	boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT", false);
    	// LOGIN_ID is copied into the request for the helpers called further down, such as
    	// enrollBlocking.
    	requestObject.put("LOGIN_ID",mfaProps.optLong("LOGIN_ID"));
    	if(mfaProps.has("DISABLED_AUTH_LIST"))
    	{
    		JSONArray disabledAuthList = (JSONArray) mfaProps.get("DISABLED_AUTH_LIST");
    		Boolean isDisabledAuth = disabledAuthList.toList().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID);
    		if(isDisabledAuth)
    		{
    			throw new ADSSPException("CHOOSE_VERIFY");
    		}
    	}
    	// With recipient choice skipped and no target yet, a number is picked automatically. If
    	// AD_EMAIL_MOBILE_PRIORITY is 1 the directory's first number is tried first; otherwise the
    	// first stored secondary, then the directory number. GENERATE_OTP is forced so validateMFA
    	// takes the send path, and since a target is now set it also skips the captcha.
    	if(isSkipChooseRecipient && mfaProps.optString("MOBILE_VC_OTP_FOR").isEmpty())
    	{
    		String mobileNum = "";
    		int adMailMobNoPriority = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "AD_EMAIL_MOBILE_PRIORITY" , "SSPSecurity"));
    		if(adMailMobNoPriority == 1)
    		{
    			mobileNum = getPrimaryMobileValue(enrollmentToken.getLoginName(), enrollmentToken.getDomainName());
    		}
    		if(StringUtil.isEmpty(mobileNum))
    		{
	    		JSONArray secMob = UserUtil.getMailMobileData(enrollmentToken.getLoginId(),"MOBILE", false);
	    		if(secMob.length() > 0)
	    		{
	    			mobileNum = secMob.getJSONObject(0).getString("REGISTERED_CONTACT_VALUE");
	    		}
	    		if(StringUtil.isEmpty(mobileNum))
	    		{
	    			mobileNum = getPrimaryMobileValue(enrollmentToken.getLoginName(), enrollmentToken.getDomainName());
	    		}
    		}
    		mfaProps.put("MOBILE_VC_OTP_FOR", mobileNum);
    		requestObject.put("GENERATE_OTP", true);
    	}
    	
    	if(requestObject.has("SELECTED_INDEX") || requestObject.optBoolean("GENERATE_OTP") || requestObject.has("VALIDATE_OTP"))
    	{
    		// Without a configured SMS provider no code is attempted and only eSTATUS is returned.
    		if(!SMSHandler.isSMSConfigured())
    		{
	    		responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.status.unable_send_code");
    		}
    		else
    		{
	    		JSONObject result = new JSONObject();
	    		validateMFA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
	    		// On a correct code the verified number is recorded, the success is audited, the
	    		// bad-attempt counter is cleared and VERIFICATION_SUCCESS is thrown.
	    		if(result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"))
	    		{
	    			mfaProps.put("VERIFIED_MOBILE", mfaProps.get("MOBILE_VC_OTP_FOR"));
	    			MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMS_VERIFICATION_ID, "adssp.configuration.mfa.sms_heading", 1, "adssp.common.text.success");
	    			mfaProps.remove("MOBILE_VC_BAD_ATTEMPTS_COUNT");
					throw new ADSSPException("VERIFICATION_SUCCESS");
	    		}
	    		else
	    		{
	    			// A successful send reports smssent; a resend request additionally gets status
	    			// SUCCESS.
	    			if(result.optString("MESSAGE", null).equalsIgnoreCase("adssp.common.text.smssent"))
					{
						responseObject.put("sSTATUS", result.optString("MESSAGE", null));
						
						
						if(requestObject.optBoolean("RESEND_OTP"))
						{
							responseObject.put("sSTATUS", result.optString("MESSAGE", null));
							responseObject.put("status", "SUCCESS");
						}
					}
					else
					{
						
						String tfaAuditStatus = result.optString("MESSAGE", null);
						if(tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code")) //mapping the status message to the audit code
						{
							tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
						}
						// Mobile clients receive the number list again with every failure.
						if(requestObject.optBoolean("IS_MOBILE"))
	    				{
	    					getMobileNumbers(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
	    				}
						// Send limit, captcha and send failure are handled apart from wrong codes:
						// only the send limit is written to the delivery report, and none of these
						// three is audited as an access failure or counts toward blocking here.
						if(tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded") || tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.captcha.enter_img_text") || tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code"))
						{
							if(!(tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") || tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.captcha.enter_img_text")))
							{
								// The report action depends on whether OPERATION is "TWOFACTOR".
								String actionName = mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") ? "adssp.reports.audit_report.notification_delivery_report.vc_login" : "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton" ;
								AuditAPI.notifyDeliveryReport(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), actionName, "adssp.reports.audit_report.notification_delivery_report.category.enduser", "adssp.reports.audit_report.notification_delivery_report.sms", tfaAuditStatus, mfaProps.getString("MOBILE_VC_OTP_FOR"));
							}
						}
						else
						{
							// Other failures are audited with 2 or 6 depending on blocking; a
							// wrong code adds to account blocking unless MFAUtil reports that a
							// VPN backup code applies.
							Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
							Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session, mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"), requestObject.optString("mfa_code"));
							MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMS_VERIFICATION_ID, "adssp.configuration.mfa.sms_heading", isModuleEnabled ? 2 : 6, tfaAuditStatus);
		    		        
							if(isModuleEnabled && !isVPNBackupVCEnabled && tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code"))
							{
								MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);
							}
						}
						responseObject.put("eSTATUS", result.optString("MESSAGE", null));
						if(result.optString("MESSAGE").equalsIgnoreCase("adssp.login.tfa.error.otp_maximum_invalid_attempts"))
						{
							throw new ADSSPException("VC_OTP_ATTEMPT_THRESHOLD_REACHED");
						}
						// When a first send fails, the target is cleared so the user can choose
						// again and the failure is audited. With recipient choice skipped, the
						// user is sent back to the method chooser when CHOOSE_VERIFICATION is set,
						// and otherwise gets the send-failure code.
						if(result.optString("MESSAGE", null).equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") && !requestObject.optBoolean("RESEND_OTP"))
						{
							mfaProps.remove("MOBILE_VC_OTP_FOR");
							MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SMS_VERIFICATION_ID, "adssp.configuration.mfa.sms_heading", 3, result.optString("MESSAGE", "adssp.common.text.failure"));
							if(mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT"))
							{
								if(mfaProps.optBoolean("CHOOSE_VERIFICATION"))
								{
									throw new ADSSPException("CHOOSE_VERIFY");
								}
								else
								{
									throw new ADSSPException("adssp.reset_unlock.accounts.status.unable_send_code");
								}
							}
						}
					}
	    		}
    		}
    	}
    	else
    	{
    		getMobileNumbers(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
    	}
    	// The page component is sent for initial loads, for requests that are neither a selection
    	// nor a check, and for mobile clients.
    	if(requestObject.optBoolean("init") || (!requestObject.has("SELECTED_INDEX") && !requestObject.has("VALIDATE_OTP")) || requestObject.optBoolean("IS_MOBILE"))
    	{
    		responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT",null));
    	}
    	
    	// Native apps that skip recipient choice go straight to the code entry screen.
    	if(isSkipChooseRecipient && requestObject.optBoolean("IS_NATIVE_APP"))
    	{
    		responseObject.put("LOAD", "VerifyCode");
    	}
    	// The chosen number is shown, masked when SHOW_IDENTITY_PARTIALLY is "1", unless the last
    	// send failed and set IS_MSG_SENT to false.
    	if(mfaProps.has("MOBILE_VC_OTP_FOR") && (!mfaProps.has("IS_MSG_SENT") || !(boolean)mfaProps.getBoolean("IS_MSG_SENT")))
    	{
    		final String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY","SSPSecurity");
        	responseObject.put("CHOSEN_MOBILE_NUMBER", showPartially.equals("1") ? StringUtil.getPartialMobNo(mfaProps.optString("MOBILE_VC_OTP_FOR")) : mfaProps.optString("MOBILE_VC_OTP_FOR"));
    	}
    	Long captchaBitValueForCH = MFAUtil.getDefaultCaptchaBitValues().getLong("CHOOSE_VERIFICATION_PAGE");
    	Long captchaBitValueForVC = MFAUtil.getDefaultCaptchaBitValues().getLong("VC_AUTHENTICATOR_PAGE");
    	// Each flag is true when that page's bit is absent from HIDE_CAPTCHA, meaning a captcha
    	// must be shown.
    	responseObject.put("CAPTCHA_CH", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0);
    	responseObject.put("CAPTCHA_UV", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC) == 0);

    	Long resendLimit = (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null) ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5;
    	// SHOW_RESEND is true while the resend wait is still running.
    	Boolean isresendTimer = mfaProps.has("SMS_RESEND_TIMER") && mfaProps.optLong("SMS_RESEND_TIMER") > System.currentTimeMillis();
    	responseObject.put("SHOW_RESEND", isresendTimer);
    	if( resendLimit != 0L)
    	{
    		responseObject.put("ENABLE_RESEND", true);
    		// For example, a limit of 5 and an SMS_SEND_COUNT of 2 give RESEND_LIMIT 4;
    		// RESEND_TIMER is the configured minutes plus one, 31 by default.
    		responseObject.put("RESEND_LIMIT", resendLimit - mfaProps.optLong("SMS_SEND_COUNT")+1);
    		responseObject.put("RESEND_TIMER", MFAUtil.getResendLimitTimeFrame().optLong("RESEND_LIMIT_MINUTES", 30)+1);
		}
    	else
    	{
    		responseObject.put("ENABLE_RESEND", false);
    	}
    	if (requestObject.has("RESEND_OTP"))
    		responseObject.put("RESEND_OTP", "true");
    	responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
    }

	/**
	 * Returns whether an SMS provider is selected and the SMS notification rows for the policy.
	 * "SystemPolicy" and local-user policies each get one notification id; other policies get
	 * seven. MOBILE_PROPS lists them in the same order that setConfiguration expects in SMS_INFO.
	 */
	@Override
	public void getConfiguration(final Long authId, final Long policyId, final JSONObject requestObject, final JSONObject responseObject) throws Exception
	{
		responseObject.put("IS_SMS_CONFIGURED", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER").length() > 0);		
		final String[] notIds;
		final String policyName = PolicyHandler.getPolicyName(policyId);
		if("SystemPolicy".equals(policyName))
		{
			notIds = new String[]{Long.toString(23l)};
		}
		else if(PolicyHandler.isLocalUserPolicyID(policyId))
		{
			notIds = new String[]{Long.toString(25l)};
		}
		else
		{		
			notIds = new String[]{Long.toString(5l), Long.toString(35l), Long.toString(23l), Long.toString(25l), Long.toString(27l), Long.toString(29l), Long.toString(31l)};
		}
		// getJSONObject below throws if any requested id is missing from this result.
		final JSONObject notificationDetails = MFAUtil.getPolNotVals(policyId, notIds, new String[] { "NOTIFICATION_ID", "NOTIFICATION_TYPE", "MAIL_CONTENT", "ENABLED" });

		final JSONArray mobile = new JSONArray();
		if("SystemPolicy".equals(policyName))
		{
			mobile.put(notificationDetails.getJSONObject(Long.toString(23l)));
		}
		else if(PolicyHandler.isLocalUserPolicyID(policyId))
		{
			mobile.put(notificationDetails.getJSONObject(Long.toString(25l)));
		}
		else
		{
			mobile.put(notificationDetails.getJSONObject(Long.toString(5l)));
			mobile.put(notificationDetails.getJSONObject(Long.toString(35l)));
			mobile.put(notificationDetails.getJSONObject(Long.toString(23l)));
			mobile.put(notificationDetails.getJSONObject(Long.toString(25l)));
			mobile.put(notificationDetails.getJSONObject(Long.toString(27l)));
			mobile.put(notificationDetails.getJSONObject(Long.toString(29l)));
			mobile.put(notificationDetails.getJSONObject(Long.toString(31l)));
		}
		responseObject.put("MOBILE_PROPS", mobile);
		responseObject.put("CUSTOM_FIELDS", ReportAttributeHandler.getInstance().getFieldList());
	}

	/**
	 * Reuses load with the identity held in the session's enrollment token to fill the enrollment
	 * list view.
	 */
	@Override
	public void loadListViewData(final JSONObject requestObject, final JSONObject responseObject) throws Exception
	{
		final HttpSession session = (HttpSession) requestObject.opt("SESSION");
		final EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
	}

	/**
	 * Decides whether the user may remove a secondary number. When a secondary is forced, more
	 * than one must be stored so one remains. Otherwise a directory primary or more than one
	 * stored number suffices. For example, forced with 1 stored gives false; not forced, no
	 * primary and 2 stored gives true.
	 */
	public static boolean isAbleToRemove(final EnrollmentToken enrollmentToken) throws Exception
	{
	    final JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(enrollmentToken.getPolicyId(), "VERIFICATION_CODE");		
		final JSONArray mobileData = UserUtil.getMailMobileData(enrollmentToken.getLoginId(), "MOBILE", false);
		final boolean secMobileForced = json.get("FORCE_SEC_MOBILE").equals("1") && json.get("ENABLE_SEC_MOBILE").equals("1");
		if(secMobileForced)
		{
			return mobileData.length() > 1;
		}
		final Properties properties = SecondaryAttributesHandler.getNotificationAttributes(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "MOBILE");
		ArrayList adMobileList = new ArrayList();
		if(properties.get("MOBILE_NUMBERS") !=null)
		{
			adMobileList = (ArrayList) properties.get("MOBILE_NUMBERS");
		}
		return adMobileList.size() > 0 || mobileData.length() > 1;
	}

	/**
	 * Maps SMS_INFO positions to notification ids in the same order getConfiguration returns them.
	 * A missing position yields null, and org.json's put with a null value leaves that id out.
	 * Always returns true; failures propagate as exceptions.
	 */
	@Override
	public boolean setConfiguration(final Long policyId, final JSONObject requestObject, final JSONObject responseObject) throws Exception
	{
		final JSONArray smsInfo = new JSONArray(requestObject.optString("SMS_INFO"));
		final JSONObject det = new JSONObject();
		final String policyName = PolicyHandler.getPolicyName(policyId);
		if("SystemPolicy".equals(policyName))
		{
			det.put(Long.toString(23l), smsInfo.optJSONObject(0));
			det.put("NOTIFICATION_IDS", new String[]{Long.toString(23l)});
		}
		else if(PolicyHandler.isLocalUserPolicyID(policyId))
		{
			det.put(Long.toString(25l), smsInfo.optJSONObject(0));
			det.put("NOTIFICATION_IDS", new String[]{Long.toString(25l)});
		}
		else
		{
			det.put(Long.toString(5l), smsInfo.optJSONObject(0));
			det.put(Long.toString(35l), smsInfo.optJSONObject(1));
			det.put(Long.toString(23l), smsInfo.optJSONObject(2));
			det.put(Long.toString(25l), smsInfo.optJSONObject(3));
			det.put(Long.toString(27l), smsInfo.optJSONObject(4));
			det.put(Long.toString(29l), smsInfo.optJSONObject(5));
			det.put(Long.toString(31l), smsInfo.optJSONObject(6));
			det.put("NOTIFICATION_IDS", new String[]{Long.toString(5l), Long.toString(35l), Long.toString(23l), Long.toString(25l), Long.toString(27l), Long.toString(29l), Long.toString(31l)});
		}
		MFAUtil.setPolNotVals(policyId, det);
		return true;
	}
	
	/**
	 * This authenticator's configuration cannot be removed through this call; every invocation
	 * throws INVALID_AUTH_ID.
	 */
	@Override
	public void removeConfiguration(final Long policyId, final Long authId) throws Exception
	{
		throw new Exception("INVALID_AUTH_ID");
	}
	
	/**
	 * Returns the first directory mobile number, or "" when the attribute is absent or empty.
	 */
	public String getPrimaryMobileValue(String loginName, String domainName)
	{
		String mobileNum = "";
		Properties properties = SecondaryAttributesHandler.getNotificationAttributes(loginName, domainName, "MOBILE");
		if(properties.get("MOBILE_NUMBERS") !=null)
		{
			ArrayList adMobList = (ArrayList) properties.get("MOBILE_NUMBERS");
			if(!adMobList.isEmpty())
			{
				mobileNum = (String) adMobList.get(0);
			}
		}
		return mobileNum;
	}

	/**
	 * Resets the code state when the user goes back. If the send limit is reached, SMS is added
	 * once to the disabled list. The target, code and timer are cleared while SMS_SEND_COUNT and
	 * the bad-attempt counter are kept, so limits survive going back. For "MFA" the keys live in
	 * MFA_PROPS; for "ENROLLMENT" they are session attributes.
	 */
	@Override
	public void handleBack(JSONObject requestObject, String operation) throws Exception 
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		if(operation.equals("MFA"))
		{
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			Boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT", false);
    		JSONArray disabledAuthList = (mfaProps.has("DISABLED_AUTH_LIST")) ? (JSONArray) mfaProps.get("DISABLED_AUTH_LIST") : new JSONArray();
			// isSendLimit returning false means no sends remain, as in validateMFA.
			if(!(MFAUtil.isSendLimit(mfaProps.optLong("SMS_SEND_COUNT", 0)) ))
			{
				if(!disabledAuthList.toList().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID))
				{
					disabledAuthList.put(MFAConfigurationHandler.SMS_VERIFICATION_ID);
				}
				mfaProps.put("DISABLED_AUTH_LIST",disabledAuthList);
			}
			mfaProps.remove("MOBILE_VC_OTP_FOR");
			mfaProps.remove("MOBILE_VC_OTP");
			mfaProps.remove("SMS_RESEND_TIMER");
			// A revert request leaves the SMS step for the chooser when recipient choice was
			// automatic or SMS is now disabled.
			if(requestObject.optBoolean("REVERT_BACK") &&  (isSkipChooseRecipient || disabledAuthList.toList().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID)))
			{
				throw new ADSSPException("CHOOSE_VERIFY");
			}
		}
		else if(operation.equals("ENROLLMENT"))
		{
			session.removeAttribute("MOBILE_VC_OTP_FOR");
			session.removeAttribute("MOBILE_VC_OTP");
			session.removeAttribute("SMS_RESEND_TIMER");
			
			Long sendCount = (session.getAttribute("SMS_SEND_COUNT")!=null ? (Long)session.getAttribute("SMS_SEND_COUNT") : 0);
			// Same limit rule as validate: a configured non-negative value, otherwise 5.
			Long resendLimit = (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null && (Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) >= 0)) ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5;
			Boolean isSendAllowed = (resendLimit>sendCount);
			if(sendCount != null && !isSendAllowed)
			{
				JSONArray disabledAuthList = (session.getAttribute("DISABLED_AUTH_LIST")!=null) ? (JSONArray) session.getAttribute("DISABLED_AUTH_LIST") : new JSONArray();
				if(!disabledAuthList.toList().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID))
				{
					disabledAuthList.put(MFAConfigurationHandler.SMS_VERIFICATION_ID);
				}
				session.setAttribute("DISABLED_AUTH_LIST",disabledAuthList);
			}
		}
	}

	/**
	 * For "MFA", going back is allowed when choosing methods is enabled and fewer factors are
	 * required than unused methods remain. For example, 3 optional methods with 1 disabled leave
	 * 2, so requiring 1 allows back. Otherwise it is allowed once a target is chosen, unless
	 * recipient choice was automatic or no sends remain. "ENROLLMENT" defers to the interface
	 * default; other operations give false.
	 */
	@Override
	public Boolean isBackAllowedNow(JSONObject requestObject, JSONObject responseObject,Integer optionAuthCount,Integer noOfFactors, String operation) throws Exception
	{
		Boolean allowBackOption=false;
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		if(operation.equals("MFA"))
		{
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			Boolean chooseVerification = mfaProps.optBoolean("CHOOSE_VERIFICATION",false);
			Boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT", false);
			JSONArray disabledAuthList = (mfaProps.has("DISABLED_AUTH_LIST")) ? (JSONArray) mfaProps.get("DISABLED_AUTH_LIST") : new JSONArray();
			Integer availableUnverifiedAuthCount = optionAuthCount-disabledAuthList.length();
	    	Boolean isSendLimtExceeds = !MFAUtil.isSendLimit(mfaProps.optLong("SMS_SEND_COUNT", 0));
	    	responseObject.put("ENABLE_RESEND", !isSendLimtExceeds);
	    	responseObject.put("SKIP_CHOOSE_RECIPIENT", isSkipChooseRecipient);
	    	if(chooseVerification && noOfFactors < availableUnverifiedAuthCount)
			{	
				allowBackOption = true;
			}
			else if(mfaProps.has("MOBILE_VC_OTP_FOR"))
			{
				allowBackOption = !isSkipChooseRecipient && !isSendLimtExceeds;
			}
		}
		else if(operation.equals("ENROLLMENT"))
		{
			allowBackOption = MultiFactAuthenticatorInterface.super.isBackAllowedNow(requestObject, responseObject, optionAuthCount, noOfFactors, operation);
		}
		return  allowBackOption;
	}
	
	/**
	 * True only when the policy's ENABLE_SEC_MOBILE flag is the string "1"; lookup errors are
	 * logged at SEVERE and give false.
	 */
	public static boolean isSecondaryMobileEnrollmentAllowed(Long policyID)
	{
		try {
			JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyID, "VERIFICATION_CODE");
			return json.get("ENABLE_SEC_MOBILE").equals("1");
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "VCMobileAuthenticator - isSecondaryMobileEnrollmentAllowed ::: "+e.getMessage());
			return false;
		}
	}
}
