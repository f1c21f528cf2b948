/*
 * Runs one TOTP authenticator inside the MFA framework: self-enrollment, sign-in verification,
 * bulk disenrollment with audits, and per-policy settings for the account name shown in the
 * authenticator app. During enrollment, load creates a secret and QR string and keeps the secret
 * in the HTTP session. A later request carrying a code is checked against that session secret, and
 * only on success is the secret stored as the user's registered key. Sign-in checks codes against
 * the stored key instead. Each request handler reads the EnrollmentToken from the session, so it
 * must already be set.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoOneAuthenticator implements MultiFactAuthenticatorInterface
{
	private static Logger logger = Logger.getLogger(ZohoOneAuthenticator.class.getName());
	
	/**
	 * Infix choices for the account-name template, kept in step by index with the labels below:
	 * "%@%" pairs with "@" and "%%" pairs with "EMPTY".
	 */
	public static final String ZOHO_TOTP_USER_INFIX = "[\"%@%\",\"%%\"]";
	
	/**
	 * Labels for the infix tokens above. "EMPTY" is removed when the account name is rebuilt in
	 * getConfiguration.
	 */
	public static final String ZOHO_TOTP_USER_INFIX_LABEL = "[\"@\",\"EMPTY\"]";
	
	/**
	 * Prepares an enrollment: builds the account name, asks TOTPUtil for a key and QR string, and
	 * returns them in responseObject while storing the parsed secret in the session for
	 * doEnrollmentAction to verify against.
	 */
	public void load(HttpSession session, Long policyId, String loginName, String domainName, String objectGUID, ADSSPResourceBundle rb, JSONObject responseObject) {
		try {
			JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
			String accountName;
			// Domain users get an account name built from the policy's ACCOUNT_NAME template; the
			// product's own local domain skips the template and uses the login name, "@" and a
			// fixed suffix.
			if (!CommonUtil.isADSSPDomain(domainName)) {
				accountName = TOTPUtil.getAccountName(configDetails.optString("ACCOUNT_NAME", null), domainName, loginName);
			} else {
				accountName = loginName + "@" + "ADSelfServicePlus";
			}
			// The account name is added to the config so TOTPUtil.getKey can embed it in the QR
			// string.
			configDetails.put("ISSUER_ACCOUNT_NAME", accountName);
			JSONObject jObject = TOTPUtil.getKey(loginName, domainName, configDetails, rb);
			String secret = TOTPUtil.parseSecretKey((String) jObject.get("AUTH_SECRET_KEY"));
			responseObject.put("AUTH_QR_CODE_STRING", jObject.optString("AUTH_QR_CODE_STRING", null));
			// The session copy is the only one the later code-verification step reads; without it,
			// doEnrollmentAction falls back to reloading a new key.
			session.setAttribute("ZOHO_ONE_AUTH_SECRET_KEY", secret);
			responseObject.put("ZOHO_ONE_AUTH_SECRET_KEY", secret);
			responseObject.put("AUTH_QR_CODE_STRING", jObject.optString("AUTH_QR_CODE_STRING", null));
			responseObject.put("ISSUER_ACCOUNT_NAME", accountName);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage().equals("adssp.login.tfa.duoweb_username_error")) {
				responseObject.put("eSTATUS", "adssp.login.tfa.duoweb_username_error");
			}
		}
	}

	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
		// Enrolled means a row for this login ID exists in the authenticator's own table; the
		// answer is the string "TRUE" or "FALSE", not a boolean.
		return (DBUtil.isRowExist(new String[] {"LOGIN_ID"}, new Long[] {loginId}, new int[] {0}, new boolean[] {true}, "SSPZohoOneAuthenticator")) ? "TRUE" : "FALSE"; 
	}
	
	/**
	 * Removes the enrollments for the given users in one TOTPUtil call, then writes one enrollment
	 * audit per user. Audits are written on success and on failure; a failure is rethrown after
	 * its audits.
	 */
	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception {
		JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		try {
			TOTPUtil.removeEnrollment(domainName, users, isIN, loginId, "SSPZohoOneAuthenticator", "LOGIN_ID", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
			for (int i = 0; i < users.length; i++) {
				// Only users whose enrollment-type value in USERS_VS_ENROLLMENT_TYPE has bit 65536
				// set are audited; a user missing from that object reads as 0 and is skipped.
				if ((usersEnrollmentType.optLong(users[i]) & 65536L) == 65536L) {
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
				}
			}
			logger.log(Level.INFO, "DUO DisEnrolled Users ::: " + Arrays.toString(users));
		} catch (Exception e) {
			// Same audit loop as above, but with status code 3 and the exception message, so each
			// affected user records the failed removal before the exception goes on.
			for (int i = 0; i < users.length; i++) {
				if ((usersEnrollmentType.optLong(users[i]) & 65536L) == 65536L) {
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
				}
			}
			throw e;
		}
	}
	
	/**
	 * Handles one enrollment request. It either verifies a submitted code and stores the key,
	 * returns the enrollment screen plus a new key, or removes the enrollment. Success is reported
	 * by throwing an ADSSPException whose message is the outcome key.
	 */
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		
		// && binds tighter than ||, so the remove branch is reached only when IS_EDIT is true,
		// ACTION is REMOVE, and it is not the case that the user is unenrolled while enrollable
		// authenticators remain.
		if (!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths() || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE")) {
			// A code is checked only if it comes with "time" and load already put a secret in this
			// session; otherwise the request is treated as a screen load.
			if(requestObject.has("ZOHO_ONE_AUTH_CODE") && requestObject.has("time") && session.getAttribute("ZOHO_ONE_AUTH_SECRET_KEY") != null) {
				JSONObject result = new JSONObject();
				requestObject.put("LOGIN_ID", enrollmentToken.getLoginId());
				requestObject.put("AUTH_CODE", requestObject.optString("ZOHO_ONE_AUTH_CODE"));
				requestObject.put("AUTH_ID", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
				
				// The code is verified against the session secret, not the database, since nothing
				// is stored until this check passes.
				TOTPUtil.validateTOTP((String) session.getAttribute("ZOHO_ONE_AUTH_SECRET_KEY"), requestObject, result, enrollmentToken.getPolicyId());
				String status = result.optString("STATUS", null);
				if(status.equalsIgnoreCase("SUCCESS")) {
					responseObject.put("sSTATUS", "SUCCESS");
					TOTPUtil.addEnrollment(enrollmentToken.getLoginId(), (String) session.getAttribute("ZOHO_ONE_AUTH_SECRET_KEY"), "SSPZohoOneAuthenticator", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
					MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");
					// The exception is thrown after sSTATUS, the stored key and the audit are
					// written, so the caller sees those results with the outcome key as its
					// message.
					throw  new ADSSPException("REGISTRATION_SUCCESS");
				} else {
					// If the session has no IS_MODULE_BLOCKING_ENABLED flag, blocking counts as
					// on; the audit status is 2 when it is on and 6 when it is off.
					Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null) ? ((Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED")).booleanValue() : true;
					MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, isModuleEnabled ? 2 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));
					if (isModuleEnabled) {
						// Counts a failed enrollment attempt. A blocked result aborts with an
						// exception; otherwise the remaining attempts, if given, are passed to the
						// client.
						JSONObject blockDetails = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);
						if (blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
							throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
						} else if (blockDetails.has("attemptsRemaining")) {
							responseObject.put("ATTEMPTS_REMAINING", blockDetails.optLong("attemptsRemaining"));
						}
					}
					// The failure message key from validateTOTP is turned into localized text for
					// the client.
					responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE", null)));
				}
			} else {
				// No code was submitted, so this returns the authenticator's enroll component,
				// icon and display name, then calls load to add a new secret and QR string.
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
				load(session, enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), rb, responseObject);
			}
		} else { //REMOVE
			// The enrollment is removed by login ID. Success is audited and thrown as "SUCCESS";
			// failure is audited with status 3 and returned as eSTATUS "Failure" without throwing.
			if (TOTPUtil.removeEnrollment(enrollmentToken.getLoginId(), "SSPZohoOneAuthenticator", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)) {
				responseObject.put("sSTATUS", "Success");
				MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");
				throw new ADSSPException("SUCCESS");
			} else {
				responseObject.put("eSTATUS", "Failure");
				MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, 3, "adssp.common.text.failure");
			}
		}
	}

	/**
	 * Checks a sign-in code against the key stored at enrollment. The client is sent either the
	 * verify screen, an error with audit and blocking, or a "VERIFICATION_SUCCESS" exception.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		// This authenticator's bit in the default captcha bit values. It is tested against the
		// user's HIDE_CAPTCHA mask both here and when setting the CAPTCHA flag at the end.
		Long captchaBitValueForOA = MFAUtil.getDefaultCaptchaBitValues().getLong("ZOHO_ONE_AUTH_AUTHENTICATOR");
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		
		if (requestObject.has("ZOHO_ONE_AUTH_CODE") && requestObject.has("time")) {
			// If HIDE_CAPTCHA has this bit set, no captcha is checked; otherwise validateCaptcha
			// must pass, and if it fails no code check or audit happens.
			if ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForOA) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
			{
				JSONObject result = new JSONObject();
				requestObject.put("AUTH_CODE", requestObject.optString("ZOHO_ONE_AUTH_CODE"));
				requestObject.put("AUTH_ID", MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
				// The key comes from the stored enrollment for the token's login ID, unlike
				// enrollment, which uses the session secret.
				TOTPUtil.validateTOTP(TOTPUtil.getRegisteredKey(enrollmentToken.getLoginId(), "SSPZohoOneAuthenticator"), requestObject, result, enrollmentToken.getPolicyId());
				if(result.optString("STATUS", null).equalsIgnoreCase("SUCCESS")) {
					responseObject.put("sSTATUS", rb.getString(result.optString("MESSAGE", null)));
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, "adssp.domain_user.enrollment.zoho_one_auth.heading", 1, "adssp.common.text.success");
					throw  new ADSSPException("VERIFICATION_SUCCESS");
				} else {
					String tfaAuditStatus = result.optString("MESSAGE", null);
					// Four different wrong-code message keys are folded into one audit key, so the
					// audit and the blocking check below treat them the same.
					if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.hardware_totp.invalid_code") || tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.invalid_code") || "adssp.domain_user.enrollment.auth.invalid_numb".equals(tfaAuditStatus) || "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here".equals(tfaAuditStatus)) {
						tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
					}
					Boolean isModuleEnabled = (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null) ? ((Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED")).booleanValue() : true;
					Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session, mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"), requestObject.optString("mfa_code"));
					// The nested ternary picks the audit status: a folded invalid-code key gets 2
					// when blocking is on and 6 when it is off, and any other failure message gets
					// 3.
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, "adssp.domain_user.enrollment.zoho_one_auth.heading", tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code") ? (isModuleEnabled) ? 2 : 6 : 3, tfaAuditStatus);
					responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE", null)));
					
					// Blocking counts only wrong codes, and only when module blocking is on and
					// VPN backup verification is not in effect. The success argument is always
					// false here because this branch runs only after a non-SUCCESS status.
					if (isModuleEnabled && !isVPNBackupVCEnabled && tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code")) {
						MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
					}
				}
			}
		} else {
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
		}
		// Set on every path that returns normally, so the client knows whether to show a captcha;
		// thrown outcomes skip it.
		responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForOA) == 0);
	}
	
	/**
	 * Gives the admin UI the policy's TOTP settings and splits the account-name template into
	 * prefix, infix and suffix tokens with display labels. The system policy gets nothing.
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		String policyName = PolicyHandler.getPolicyName(policyId);
		if(!"SystemPolicy".equals(policyName)) {
			JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
			Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
			// No template is saved, so defaults are picked by index. The prefix is always
			// "%userName%". Domain policies get infix "%@%" and suffix "%domainFlatName%";
			// local-user policies get "%%" for both.
			if("".equals(configDetails.optString("ACCOUNT_NAME"))) {
				configDetails.put("TOTP_PREFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(2)); 
				configDetails.put("TOTP_INFIX", isLocalUserPolicy ?  new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(2) : new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(1));
				configDetails.put("TOTP_SUFIX", isLocalUserPolicy ? new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(6) : new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(1));
			} else {
				String accountName = configDetails.optString("ACCOUNT_NAME");
				// Lazy matching yields one %...% token per find, percent signs included. For
				// example, "%userName%%@%%domainDNSName%" gives "%userName%", then "%@%", then
				// "%domainDNSName%".
				Pattern pattern = Pattern.compile("%(.*?)%");
				Matcher match = pattern.matcher(accountName);
				// If no token is found, the prefix defaults to "%domainFlatName%". The token is
				// looked up in the placeholder array, and the label at the same index replaces it,
				// such as "%userName%" becoming "user_name".
				String preFix = (match.find()) ? match.group(0) : "%domainFlatName%";
				configDetails.put("TOTP_PREFIX",  preFix);
				preFix = new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(preFix, new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"))).toString();
				
				// The second find continues after the prefix. Infix tokens map through
				// ZOHO_TOTP_USER_INFIX to their labels, such as "%@%" becoming "@".
				String inFix = (match.find()) ?  match.group(0) : "%@%";
				configDetails.put("TOTP_INFIX",  inFix);
				inFix = new JSONArray(ZOHO_TOTP_USER_INFIX_LABEL).get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(inFix, new JSONArray(ZOHO_TOTP_USER_INFIX))).toString();
				
				// The third token is the suffix, defaulting to "%userName%", and is mapped through
				// the same placeholder and label arrays as the prefix.
				String suFix = (match.find()) ?  match.group(0) : "%userName%";
				configDetails.put("TOTP_SUFIX",  suFix);
				suFix = new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(suFix, new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"))).toString();
				// ACCOUNT_NAME is sent back as a readable label string, with "EMPTY" removed. In
				// the example above it becomes "user_name@domain_dns_name"; the raw tokens stay in
				// TOTP_PREFIX, TOTP_INFIX and TOTP_SUFIX.
				configDetails.put("ACCOUNT_NAME", (preFix + inFix + suFix).replaceAll("EMPTY", ""));
			}
			responseObject.put("TOTP_PROPS", configDetails);
			// The full placeholder and label arrays go to the client in the same order, so an
			// index chosen in the UI matches both.
			responseObject.put("TOTP_USER_PREFIX_SUFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"));
			responseObject.put("TOTP_USER_PREFIX_SUFIX_LABEL", new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]"));
			responseObject.put("TOTP_USER_INFIX", new JSONArray(ZOHO_TOTP_USER_INFIX));
			responseObject.put("TOTP_USER_INFIX_LABEL", new JSONArray(ZOHO_TOTP_USER_INFIX_LABEL));
		}
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// LOCALE must be present in the request as a Locale; the enrolled time is read for this
		// authenticator and formatted in that locale.
		responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)));
	}	
	
	/**
	 * Checks and saves the policy's settings, returning false with statusMessage and messageType
	 * on invalid input or a save error. The system policy is accepted without any change.
	 */
	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		String policyName = PolicyHandler.getPolicyName(policyId);
		if(!"SystemPolicy".equals(policyName)) {
			// getBoolean is outside the try, so a missing isTOTPAuthValuesChanged fails the whole
			// call instead of returning false.
			Boolean isTOTPAuthValuesChanged = requestObject.getBoolean("isTOTPAuthValuesChanged");
			Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
			Boolean isConfigurationValid = TOTPUtil.isConfigurationValid(requestObject, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
			if(!isConfigurationValid) {
				responseObject.put("statusMessage", "adssp.reports.invalid_vals");
				responseObject.put("messageType", "error");
				return false;
			}
			requestObject.put("AUTHENTICATOR_NAME", "zoho one authenticator");
			// Setting ACCOUNT_NAME again with a null default removes the key when it is absent,
			// because org.json's put drops null values.
			requestObject.put("ACCOUNT_NAME", requestObject.optString("ACCOUNT_NAME", null));
			try {
				// Unchanged values return true without saving, but the finally block still runs.
				if (!isTOTPAuthValuesChanged) 
				{
					return true;
				}
				// A CONFIG_ID of 0 is treated as no existing config, so the save creates a new
				// one.
				if (configId != null && configId == 0) 
				{
					configId = null;
				}
				// Algorithm, period and digit count are fixed to SHA1, 30 seconds and 6 digits,
				// whatever the request sent.
				requestObject.put("ALGORITHM_TYPE", "SHA1");
				requestObject.put("EXPIRY_TIME", 30);
				requestObject.put("DIGITS", 6);
				requestObject.put("AUTH_LOGO", "");
				Boolean configStatus = saveConfiguration( policyId , configId , requestObject);
				return configStatus;
			}
			catch(Exception e) 
			{
				responseObject.put("statusMessage", e.getMessage());
				responseObject.put("messageType", "error");
				return false;
			}
			finally 
			{
				// Runs after every path through the try: no-change, saved, or failed.
				MFAConfigurationHandler.assignUnMappedPolicies();
			}
		}
		return true;
	}

	@Override
	public void removeConfiguration(Long configId, Long authId) throws Exception {
		// Deletes the config row from the shared custom TOTP configuration table, then leaves the
		// rest of the removal to the interface's default method.
		DBUtil.delete("SSPCustomTOTPConfiguration", "CONFIG_ID", configId, 0);
		MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
	}
	
	/**
	 * Writes the settings through MFAConfigurationHandler.setServerDetails into the custom TOTP
	 * configuration table. A null configId reaches setServerDetails as is.
	 */
	public static boolean saveConfiguration(Long policyId, Long configId , JSONObject requestObject) throws Exception {
		if (!PolicyHandler.getPolicyName(policyId).equals("SystemPolicy")) {
			return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, policyId, configId, "SSPCustomTOTPConfiguration", requestObject);
		} else {
			// Reached only by callers that skip setConfiguration's own system-policy check.
			throw new Exception("INVALID_AUTH_ID");
		}
	}
	
}
