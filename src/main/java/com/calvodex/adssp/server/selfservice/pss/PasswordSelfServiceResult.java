/*
 * Handles self-service password reset and account unlock requests. doAction dispatches on
 * OPERATION to resetPassword or unlockAccount. Each of those acts on Active Directory first when
 * the request carries AD=enable, then on linked non-AD accounts through NonADHandler. Per-platform
 * outcomes are gathered into status objects keyed by the AD display name or by account id, each
 * holding sSTATUS or eSTATUS. The shared result JSONObject is written by most steps, and its
 * "status" key is overwritten by each sub-call, so every reader checks it right after the step it
 * cares about. Success and failure host names are then joined into comma lists that drive user and
 * admin notifications, and a policy custom script may run last.
 */
package com.calvodex.adssp.server.selfservice.pss;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.passwordsync.SSPSelfServiceQueueHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSelfServiceResult {
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(PasswordSelfServiceResult.class.getName());

	/**
	 * Entry point for one request. An ADSSPException raised before the dispatch, such as the demo
	 * restriction, propagates to the caller and skips the final writes. Other failures become a
	 * statusMessage plus status "error" in result, after which statusMessage and STATUS are
	 * written.
	 */
	public static void doAction(JSONObject requestObject, JSONObject result, JSONObject pssProps) throws Exception {
		String operation = "", statusMessage = "";
		JSONObject statusMsg = new JSONObject();
		try {
			if(CommonUtil.isDemo()){
				throw new ADSSPException("Demo mode write access", "DEMO_RESTRICTION");
			}
			operation = pssProps.optString("OPERATION");
			// The new password arrives encrypted in NEW_PASSWORD and is decrypted with the
			// request's context; whether it came back null is logged below instead of the value.
			String password = SecurityHandler.decryptPassword(requestObject, requestObject.optString("NEW_PASSWORD"));
			String userName = pssProps.optString("DOMAIN_USER_NAME", null), domainName = pssProps.optString("DOMAIN_NAME", null), sid = pssProps.optString("OBJECT_SID", null), objectGuid = pssProps.optString("OBJECT_GUID", null), userDN = pssProps.optString("USER_DN", null);
			// getLong throws when LOGIN_ID is missing; that lands in the outer generic catch,
			// which marks result as an error.
			Long loginId = pssProps.getLong("LOGIN_ID");
			// Audit action key defaults to reset and is switched only when the operation is
			// unlock.
			String action = "audit.action.reset_pwd";
			logger.log(java.util.logging.Level.INFO, "userName : " + userName + ", domainName : " + domainName + ", sid : " + sid + ", objectGuid : " + objectGuid + ", userDN : " + userDN + ", loginId : " + loginId + " and isPasswordNull : " + (password == null));
			// A SID is required before anything is touched; a missing or empty SID yields the
			// user_not_found message without setting result's status.
			if (sid != null && !sid.equals("")) {
				try {
					// Operation is matched case-insensitively; any value other than reset or
					// unlock performs nothing and leaves both messages empty.
					if (operation.equalsIgnoreCase("reset")) {
						if(password == null) {
							statusMessage = "Invalid Password";
						}
						statusMsg = resetPassword(pssProps,requestObject,result,password);
					} else if (operation.equalsIgnoreCase("unlock")) {
						action = "audit.action.unlocked";
						// Exceptions that escape unlockAccount are audited here as a failure (0)
						// with their message, besides being logged.
						try {
							statusMsg = unlockAccount(pssProps,requestObject,result);//NO I18N
						} catch (Exception ex) {
							statusMessage = ex.getMessage();
							result.put("status", "error");
							logger.log(java.util.logging.Level.SEVERE, "Exception in doAction :: " + ex.getMessage(), ex);
							SelfServiceUtil.addAudit(requestObject, loginId, action, new Integer(0), statusMessage);
						}
					}
				} catch (ADSSPException le) {
					statusMessage = le.getMessage();
					result.put("status", "error");
				} catch (Exception e) {
					logger.log(java.util.logging.Level.SEVERE, "Exception in doAction :: " + e.getMessage(), e);
					result.put("status", "error");
				}

			} else {
				statusMessage = "adssp.reset_unlock.accounts.reset_result.user_not_found";
			}

		} catch (ADSSPException ex) {
			throw ex;
		} catch (Exception e) {
			statusMessage = MessageFormat.format("adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
			result.put("status", "error");
			logger.log(java.util.logging.Level.SEVERE, "Exception in doAction :: " + e.getMessage(), e);
		}
		// These two writes happen on every path that does not rethrow, so callers can rely on both
		// keys being present.
		result.put("statusMessage", statusMessage);
		result.put("STATUS",statusMsg);
	}

	/**
	 * Validates the new password, resets it in AD and then in linked accounts, sends notifications
	 * and may run the reset script. Returns an object whose "STATUS" key is an array built by
	 * append, one entry per platform step, plus notifyStatus. The overall outcome is left in
	 * result's "status".
	 */
	public static JSONObject resetPassword(JSONObject pssProps,JSONObject requestObject,JSONObject result,String password) throws Exception{
		// The bundle is chosen by the Locale object stored under LOCALE, and it supplies the AD
		// display name used as a status key.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		JSONObject notifyStatus = new JSONObject();
		JSONObject status = new JSONObject();
		Long policyId = pssProps.getLong("POLICY_ID");
		Long loginId = pssProps.getLong("LOGIN_ID");
		String reqStatus = "success";
		String userName = pssProps.optString("DOMAIN_USER_NAME", null), domainName = pssProps.optString("DOMAIN_NAME", null);
		String resetSuccessHosts = "", resetFailureHosts = "";
		JSONObject pwdCheckResult = PPEHandler.validatePasswordPolicy(password, "", policyId, userName);
		boolean isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");
		Hashtable keyPairValue = null;
		// Both the policy check and the isPHSatisfied check must pass; the else branch reports
		// which one failed.
		if (isValidPassword && PPEHandler.isPHSatisfied(policyId, loginId, password)) {
			
				// AD is touched only when the request explicitly enables it; otherwise reqStatus
				// stays "success" and only non-AD accounts are reset.
				if(isADEnable(requestObject)) {
					JSONObject adStatus = new JSONObject();
					adStatus = ADResetPassword(pssProps,requestObject,result,password);
					status.append("STATUS", adStatus);
					// ADResetPassword has just overwritten result's status, so this reads the AD
					// outcome only.
					if(result.optString("status",null).equalsIgnoreCase("error")) {
						reqStatus = "error";
					}else {
						HttpSession session = (HttpSession) requestObject.get("SESSION");
						String agent = requestObject.optString("USER_AGENT",null);
						// After a successful AD reset, clients whose user agent contains "NAPP"
						// get their auth token expired and a new one written into status.
						if(agent.contains("NAPP") && loginId!=null) {
							AuthTokenHandler.expireAndGenerateAuthToken(loginId, session, requestObject, status,false);
						}
					}
					// Per-platform status objects are keyed by the localized AD name, so this
					// lookup must use the same bundle key as ADResetPassword.
					String adName = rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
					if(adStatus.has(adName)) {
						JSONObject resetADPswdStatus = adStatus.getJSONObject(adName);
						// AD is the first entry in either host list, so no comma separator is
						// needed here.
						resetSuccessHosts += resetADPswdStatus.has("sSTATUS") ?  adName:"";
						resetFailureHosts += resetADPswdStatus.has("eSTATUS")? adName:"";
					}
				}
				// Recorded before the non-AD step; it stays "success" when AD was disabled.
				result.put("adStatus",reqStatus);
				String isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
				// Linked accounts are reset when AD succeeded or was skipped, or when policy
				// PWD_SYNC_ON_SUCCESS is "0". For example, an AD failure with the flag at "1"
				// skips every linked account.
				if(reqStatus.equalsIgnoreCase("success") || isPSOnSuccessEnabled.equals("0")) {
					JSONObject nonADStatus = nonAdResetPassword(pssProps,requestObject,result,password) ;
					status.append("STATUS", nonADStatus);
					if(nonADStatus!=null && nonADStatus.length()>0){
						JSONArray successHostList =new JSONArray();
						Iterator it= nonADStatus.keys();
						while(it.hasNext()) {
							// Each key of nonADStatus is one linked account, whose status carries
							// its HOST_NAME and APP_CONFIG_ID.
							String cId = it.next().toString();
							JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
							String hostName = pwdSyncStatus.optString("HOST_NAME");
							String configId = pwdSyncStatus.optString("APP_CONFIG_ID");
							if(pwdSyncStatus.has("sSTATUS")) {
								// Names are comma-joined. After an AD success and two synced hosts
								// hostA and hostB, the list reads "<AD name>,hostA,hostB".
								resetSuccessHosts += (StringUtil.isEmpty(resetSuccessHosts) ? hostName : ("," + hostName));
								// Config ids of successful hosts are kept so the optional unlock
								// below targets only those accounts.
								successHostList.put(configId);
							}
							resetFailureHosts += pwdSyncStatus.has("eSTATUS") ? (StringUtil.isEmpty(resetFailureHosts) ? hostName : ("," + hostName)) : "";
						}

						// new Long throws NumberFormatException if the policy value is not
						// numeric; a value of 1 unlocks linked accounts right after a successful
						// reset.
						Long unlockLinkedAccOnRP = new Long(AdvancedPolicyHandler.getRequiredPCValue(policyId, "UNLOCK_LINKED_ACC_ON_PWD_RESET", "SSPPolicyGeneral"));
						if(unlockLinkedAccOnRP.longValue()==1){
							// A copy of the request carries the host list, so the "hostlist" key
							// never lands on requestObject. The list is URI-encoded because
							// nonAdUnlockAccount decodes it.
							JSONObject reqObject = new JSONObject(requestObject.toString());
							reqObject.put("hostlist", StringUtil.encodeURIComponent(successHostList.toString()));
							// The returned status is not kept, but the call overwrites result's
							// status with the unlock outcome, which the final status check then
							// reads.
							nonAdUnlockAccount(pssProps,reqObject,result);
						}



					}
				}
				// Notifications go out only when at least one platform recorded a success or a
				// failure.
				if(!resetSuccessHosts.equals("") || !resetFailureHosts.equals("")) {
					keyPairValue = new Hashtable();
					keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject, loginId));//NO I18N
					// Login id 1 gives the time in the admin's time zone, used later for the admin
					// mail.
					keyPairValue.put("adminDateTime", TimeZoneUtil.getPresentDateTime(requestObject, Long.valueOf(1L)));//NO I18N
					String ipAddress = requestObject.optString("IP_ADDRESS", null);
					Map resultMap = com.adventnet.sym.adsm.common.server.util.CommonUtil.getHostDetails(ipAddress);
					keyPairValue.put("hostName", resultMap.get("host"));//NO I18N
					keyPairValue.put("ipAddress", resultMap.get("ip"));//NO I18N
					// A verified mail address takes precedence over a verified mobile number as
					// the delivery channel.
					if(pssProps.has("VERIFIED_MAIL")) {
						keyPairValue.put("emailAddress",pssProps.optString("VERIFIED_MAIL"));//NO I18N
						keyPairValue.put("sendVia","emailAddress");//NO I18N
					}else if(pssProps.has("VERIFIED_MOBILE")) {
						keyPairValue.put("mobileNumber",pssProps.optString("VERIFIED_MOBILE"));//NO I18N
						keyPairValue.put("sendVia","mobileNumber");//NO I18N
					}
					// uAWhileRP is put into result by ADResetPassword, and UA_status is set in
					// pssProps by unlockAccount during a reset.
					if(result.optLong("uAWhileRP") == 1) {
						keyPairValue.put("unlockStatus",rb.getString("adssp.common.text.unlock")+" - "+(pssProps.optBoolean("UA_status") ?"Success":"Failure"));
					}
					if(requestObject.optBoolean("IS_NATIVE_APP") && requestObject.has("DEVICE_ID")){
						keyPairValue.put("EXEMPTED_DEVICE", requestObject.optString("DEVICE_ID",null));//NO I18N
					}
					if(!resetSuccessHosts.equals("")) {
						// The user notification carries the plain new password and the list of
						// accounts that took it.
						keyPairValue.put("password", password);
						keyPairValue.put("accounts",resetSuccessHosts);
						notifyStatus = PolicyNotifications.sendPassword(domainName, userName, policyId, keyPairValue);
					}                          
					if(!resetFailureHosts.equals("")) {
						// The same table is reused for the admin mail, so keys added for the user
						// notice remain. Only accounts, the action texts and dateTime are
						// replaced.
						keyPairValue.put("accounts",resetFailureHosts);
						keyPairValue.put("actionPhrase",rb.getString("adssp.notification.actio.reset_pwd_fail_admin"));
						keyPairValue.put("action",rb.getString("adssp.common.text.reset_pwd"));
						String adminDateTime = (String) keyPairValue.get("adminDateTime");
						// The admin mail uses the admin-zone time when one was computed.
						if(adminDateTime!=null && !"".equals(adminDateTime)){
							keyPairValue.put("dateTime", adminDateTime);
						}
						PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue, "RESET_PASSWORD", false);
					}
				}

		} else {

			JSONObject statusObj = new JSONObject();
			String action = "audit.action.reset_pwd";
			// The history check is repeated to pick the message; when history passes, the policy
			// checker's own statusMsg is shown.
			String displayMsg = !PPEHandler.isPHSatisfied(policyId, loginId, password) ? "adssp.error.reset.password_policy_history" : pwdCheckResult.optString("statusMsg", null);
			result.put("status", "error");
			JSONObject statusMsg = new JSONObject();
			statusMsg.put("eSTATUS","error");
			// pwdCheckResult true flags this as a validation rejection, not an action failure.
			statusMsg.put("pwdCheckResult", true);
			statusMsg.put("DISPLAY_MESSAGE", displayMsg);
			// The rejection is filed under the AD display name whether or not AD is enabled for
			// the request.
			statusObj.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),statusMsg);
			SelfServiceUtil.addAudit(requestObject, loginId, action, new Integer(0), displayMsg);
			status.append("STATUS", statusObj);
		}
		status.put("notifyStatus",notifyStatus);
		// Any step that last set result's status to error, including the linked unlock, turns the
		// final outcome into an error.
		if(result.optString("status",null).equalsIgnoreCase("error")) {
			reqStatus = "error";
		}
		result.put("status", reqStatus);
		// The script runs after a success, or after a failure when the
		// EXECUTE_SCRIPT_IF_RESET_UNLOCK_FAILS parameter is set.
		if(!("error".equalsIgnoreCase(reqStatus)) || ADSSPPersUtil.getSymParamInBool("EXECUTE_SCRIPT_IF_RESET_UNLOCK_FAILS")){
			JSONObject customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 1L);//1L for reset
			// get throws if isEnabled is absent; the unlock path checks the object's length before
			// reading it.
			if("1".equals(customScriptValues.get("isEnabled"))) {
				logger.log(java.util.logging.Level.INFO, "Custom script started");
				Hashtable keyPair = new Hashtable();
				keyPair.put("userName",userName);
				// The reset script receives both the user name and the new plain password.
				keyPair.put("password",password);
				CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"),keyPair);
				logger.log(java.util.logging.Level.INFO, "Custom script finished");
			}
		}
		return status;

	}

	/**
	 * True only when AD is present with the exact, case-sensitive value "enable".
	 */
	private static boolean isADEnable(JSONObject requestObject) throws Exception{
		if(requestObject.has("AD") && requestObject.optString("AD",null).equals("enable")) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the AD password and optionally unlocks the account. Returns an object with one key,
	 * the AD display name, mapped to DOMAIN_NAME, DOMAIN_USER_NAME, DISPLAY_MESSAGE and either
	 * sSTATUS or eSTATUS. It also leaves status and several reset details in result.
	 */
	public static JSONObject ADResetPassword(JSONObject props, JSONObject requestObject, JSONObject result,String password) throws Exception{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		String statusMessage = "adssp.reset_unlock.accounts.reset_result.reset_pwd_success";
		String status = "success";
		String action = "audit.action.reset_pwd";
		Long loginId = props.getLong("LOGIN_ID");
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		try {
			String sid = props.optString("OBJECT_SID", null);
			// The value is discarded; getString throws when OBJECT_GUID is missing, so no AD
			// change is attempted for such a user.
			props.getString("OBJECT_GUID");
			// AD operations run under admin id 1.
			Long adminId = 1L;
			Long policyId = props.getLong("POLICY_ID");
			String userName = props.optString("DOMAIN_USER_NAME", null), domainName = props.optString("DOMAIN_NAME", null);
			JSONObject pwdProps = SelfServiceUtil.getPasswordProperties(userName, domainName, policyId, requestObject);
			String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
			String isADOptional = MFAUtil.getRequiredPCValue(policyId, "MAKE_AD_OPTIONAL", "SSPPolicyGeneral");
			adMsg.put("DOMAIN_NAME",domainName);
			adMsg.put("DOMAIN_USER_NAME",userName);
			// The reset runs when AD is enabled, link accounts are hidden, or AD is not optional.
			// Otherwise the returned message has neither sSTATUS nor eSTATUS.
			if(isADEnable(requestObject) ||(hideLinkAccounts.equalsIgnoreCase("1") || !(isADOptional.equalsIgnoreCase("0")))) {
				JSONArray colNames = new JSONArray();
				colNames.put("CHANGE_PWD_NEXT_LOGON");
				colNames.put("ENFORCE_PWD_HIS");
				colNames.put("ONLY_PWD_EXPIRED");
				colNames.put("UA_WHILE_RP");
				// Defaults apply when a property is missing: not expired, cannot change password,
				// and never expires. These defaults steer toward the direct-reset branch below.
				Boolean isUserPwdExp = pwdProps.optBoolean("USER_PWD_EXPIRED", false);
				Boolean isUserCantCP = pwdProps.optBoolean("USER_CANT_CP", true);
				Boolean isPwdNevExp = pwdProps.optBoolean("PWD_NEVER_EXPIRED", true);
				Long minPwdAge = pwdProps.optLong("MIN_PWD_AGE", 0);
				Hashtable userDetails = new Hashtable();
				userDetails.put("LOGIN_ID", loginId);
				userDetails.put("USER_DN", props.get("USER_DN"));
				userDetails.put("OBJECT_GUID", props.get("OBJECT_GUID"));
				userDetails.put("USER_NAME", userName);
				userDetails.put("USER_SID", sid);
				userDetails.put("DOMAIN_NAME", domainName);
				userDetails.put("PASSWORD",password);
				userDetails.put("POLICY_ID",policyId);
				// result receives the user, domain and new password for the caller, and STATUS is
				// set to SUCCESS before the AD call.
				result.put("DOMAIN_USER_NAME", userName);
				result.put("NEW_PASSWORD", password);
				result.put("DOMAIN_NAME", domainName);
				result.put("STATUS","SUCCESS");
				JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
				String cPANLogon = (String) colValues.get("CHANGE_PWD_NEXT_LOGON");
				String enPwdHis = (String) colValues.get("ENFORCE_PWD_HIS");
				String onlyPwdExp = (String) colValues.get("ONLY_PWD_EXPIRED");
				String updateInAllDCs = MFAUtil.getRequiredPCValue(policyId, "UPDATE_ALL_DC", "SSPPolicyGeneral");
				userDetails.put("ENFORCE_PWD_HIS", enPwdHis);
				userDetails.put("ONLY_PWD_EXPIRED", onlyPwdExp);
				userDetails.put("IS_USER_PWD_EXPIRED", isUserPwdExp);
				// get throws if UA_WHILE_RP is absent, and new Long throws if it is not numeric;
				// the value is copied into result for resetPassword's notification.
				Long uAWhileRP = new Long((String) colValues.get("UA_WHILE_RP"));
				result.put("uAWhileRP",uAWhileRP);
				result.put("UNLOCK_STATUS","false");
				boolean alreadyUnlocked = false;
				// A direct admin reset is used when any listed case holds; otherwise the change
				// goes through enforcePwdHistory. Example: enPwdHis "1", onlyPwdExp "1", an
				// expired password, isUserCantCP false and isPwdNevExp false make every term
				// false, so the history path runs.
				if((isPwdNevExp && minPwdAge > 0) || "0".equals(enPwdHis) || ("1".equals(onlyPwdExp) && !isUserPwdExp) || isUserCantCP) {
					SelfServiceActionExecutor.resetPassword(adminId, userDetails,updateInAllDCs,loginId);
					// Change-at-next-logon is applied after the direct reset only when the policy
					// value is "1".
					if(cPANLogon.equals("1")) {//NO I18N
						SelfServiceActionExecutor.changePwdAtNextLogon(domainName, adminId, userName, sid,updateInAllDCs);
					}
				}else {
					// On the history path the unlock happens first and is audited only when
					// UA_WHILE_RP is 1. Its failures are only logged, so history enforcement still
					// runs. alreadyUnlocked stops a second unlock below.
					try {
						boolean shdAddAudit = false;
						if(uAWhileRP.longValue() == 1){
							shdAddAudit = true;
						}
						unlockAccount(props, requestObject, result, shdAddAudit);
						alreadyUnlocked = true ;
					}catch (Exception e) {
						logger.log(java.util.logging.Level.SEVERE, "Exception in unlocking account(UA While RP) :: " + e.getMessage(), e);
					}
					enforcePwdHistory(adminId, cPANLogon, updateInAllDCs, userDetails, requestObject, result,isUserCantCP);
				}
				// On the direct-reset path the account is unlocked after the reset when policy
				// UA_WHILE_RP is 1.
				if(uAWhileRP.longValue() == 1 && !alreadyUnlocked) {
					try {
						unlockAccount(props, requestObject, result, true);
					}catch (Exception e) {
						logger.log(java.util.logging.Level.SEVERE, "Exception in unlocking account(UA While RP) :: "+e.getMessage(),e);
					}
				}
				// Reached only when no step threw, so a success audit is never written for a
				// failed reset.
				result.put("status", "success");
				adMsg.put("sSTATUS", "success");
				SelfServiceUtil.addAudit(requestObject, loginId, action, new Integer(1), "adssp.common.text.success");
			}
		} catch(ADSSPException le) {
			statusMessage = le.getMessage();
			status = "error";
			adMsg.put("eSTATUS", "error");
			SelfServiceUtil.addAudit(requestObject, loginId, action, new Integer(0), statusMessage);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in unlocking account(UA While RP) :: "+e.getMessage(),e);
		}
		// result's status is overwritten here on every path, which is what resetPassword reads
		// next.
		result.put("status", status);
		adMsg.put("DISPLAY_MESSAGE", statusMessage);
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
		return adStatus;
	}

	/**
	 * Resets the password on linked non-AD accounts and returns NonADHandler's per-account status
	 * map. result's status is set to error when any entry contains eSTATUS, and to success
	 * otherwise.
	 */
	public static JSONObject nonAdResetPassword(JSONObject pssProps,JSONObject requestObject,JSONObject result,String password) throws Exception {
		JSONObject nonADStatus = new JSONObject();
		try {
			String action = "audit.action.reset_pwd";
			Long loginId = pssProps.getLong("LOGIN_ID");
			Long policyId = pssProps.getLong("POLICY_ID");
			String userName = pssProps.optString("DOMAIN_USER_NAME", null), domainName = pssProps.optString("DOMAIN_NAME", null);
			Long dirTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
			String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
			JSONArray list = new JSONArray();
			result.optString("adStatus",null);
			// An explicit host list is a URI-encoded JSON array of ids. Only ids also present as
			// SERVER_VALUE in the session's ACCOUNTS_LIST are reset; if none match, nothing is
			// called and the status stays empty.
			if(requestObject.has("hostlist")){
				JSONArray hostlist = new JSONArray(StringUtil.decodeURIComponent(requestObject.optString("hostlist",null)));
				HttpSession session = (HttpSession)requestObject.get("SESSION");
				JSONObject accountListData = (JSONObject)session.getAttribute("ACCOUNTS_LIST");
				JSONArray hostListData = accountListData.getJSONArray("ACCOUNTS_LIST");
				List<Long> hostIdsForPolicy = new ArrayList<Long>();
				for(int i = 0; i< hostListData.length(); i++){
					JSONObject hostIds = hostListData.getJSONObject(i);
					hostIdsForPolicy.add(hostIds.getLong("SERVER_VALUE"));
				}
				for(int listcount=0; listcount<hostlist.length();listcount++){
					long hostId = hostlist.getLong(listcount);
					if(hostIdsForPolicy.contains(hostId)){
						list.put(hostlist.getLong(listcount));
					}
				}
				if(list.length()!=0)
					nonADStatus = NonADHandler.resetPassword(userName, password, list, loginId, dirTypeId);
			}
			else if(requestObject.has("OtherPlatforms") && !hideLinkAccounts.equals("1")){
				nonADStatus = NonADHandler.resetPassword(userName, password, list, loginId, dirTypeId);
			}
			else{
				// Otherwise the targets are chosen from the policy id.
				nonADStatus = NonADHandler.resetPassword(userName, policyId, password, loginId, dirTypeId);
			}
			SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(userName, domainName), action, nonADStatus, requestObject);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in nonAdResetPassword :: " + e.getMessage(), e);
		}
		// Errors are detected by the substring "eSTATUS" anywhere in the status text; an empty
		// status counts as success.
		if(nonADStatus.toString().contains("eSTATUS")) {
			result.put("status", "error");
		}else {
			result.put("status", "success");
		}
		return nonADStatus;
	}

	/**
	 * Unlocks the AD account and, for a genuine unlock request, the linked accounts, then notifies
	 * and may run the unlock script. shdAddAudit controls AD auditing and also gates the non-AD
	 * step. reqStatus stays "" unless the AD unlock reported an error.
	 */
	public static JSONObject unlockAccount(JSONObject pssProps,JSONObject request,JSONObject result ,boolean shdAddAudit) throws Exception{
		JSONObject status = new JSONObject();
		Long loginId = pssProps.getLong("LOGIN_ID");
		String reqStatus="";
		String userName = pssProps.optString("DOMAIN_USER_NAME", null), domainName = pssProps.optString("DOMAIN_NAME", null),operation = pssProps.optString("OPERATION", null);
		String unlockSuccessHosts = "",unlockFailureHosts = "";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		if(isADEnable(request)) {
			JSONObject adStatus = ADUnlockAccount(pssProps,request,result,shdAddAudit);
			status.append("STATUS", adStatus);
			if(result.optString("status",null).equalsIgnoreCase("error")) {
				reqStatus = "error";
			}
			String adName = rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
			if(adStatus.has(adName)) {
				JSONObject unlockADStatus = adStatus.getJSONObject(adName);
				unlockSuccessHosts += unlockADStatus.has("sSTATUS") ? (adName):"";
				unlockFailureHosts += unlockADStatus.has("eSTATUS") ? (adName):"";
			}

		}

		// The AD outcome is written into the request, not result, as "" or "error".
		request.put("adStatus", reqStatus);
		Long policyId = pssProps.getLong("POLICY_ID");
		String isULSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "UNLOCK_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
		// Linked accounts are unlocked only when auditing is on, the operation is unlock, and AD
		// did not fail or UNLOCK_SYNC_ON_SUCCESS is "0". During a reset, only AD is unlocked here.
		if(shdAddAudit && operation.equalsIgnoreCase("unlock") && (reqStatus.equalsIgnoreCase("") || isULSOnSuccessEnabled.equals("0"))) {
			JSONObject nonADStatus = nonAdUnlockAccount(pssProps,request,result);
			status.append("STATUS", nonADStatus);
			Iterator it= nonADStatus.keys();
			while(it.hasNext()) {
				String cId = it.next().toString();
				JSONObject unlockSyncStatus = nonADStatus.getJSONObject(cId);
				String hostName = unlockSyncStatus.optString("HOST_NAME");
				// Same comma-join as in resetPassword: the first name goes in bare and later ones
				// get a leading comma.
				unlockSuccessHosts += unlockSyncStatus.has("sSTATUS") ? (("".equals(unlockSuccessHosts))?hostName:(","+hostName)) : "";
				unlockFailureHosts += unlockSyncStatus.has("eSTATUS")? (("".equals(unlockFailureHosts))?hostName:(","+hostName)) : "";
			}
		}

		if(!unlockSuccessHosts.equals("") || !unlockFailureHosts.equals("")) {
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, loginId));//NO I18N
			String ipAddress = request.optString("IP_ADDRESS", null);
			Map resultMap = com.adventnet.sym.adsm.common.server.util.CommonUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName", resultMap.get("host"));//NO I18N
			keyPairValue.put("ipAddress", resultMap.get("ip"));//NO I18N
			if(!unlockSuccessHosts.equals("")) {
				keyPairValue.put("accounts", unlockSuccessHosts);
				ArrayList nIds = new ArrayList();
				nIds.add(new Long(2));
				nIds.add(new Long(7));
				nIds.add(new Long(11));
				// During a reset no notice is sent here; the outcome is stored as UA_status in
				// pssProps, and resetPassword includes it in its own notification.
				if(!operation.equalsIgnoreCase("reset")){
					if(request.optBoolean("IS_NATIVE_APP") && request.has("DEVICE_ID")){
						keyPairValue.put("EXEMPTED_DEVICE", request.optString("DEVICE_ID",null));//NO I18N
					}
					PolicyNotifications.sendNotification(domainName, userName, policyId, nIds, keyPairValue);
					ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
					keyPairValue.put("action", adminRb.getString("adssp.common.text.unlock"));
					keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.unlock_acc_admin"));//NO I18N
					// dateTime is replaced with admin-zone time only after the user notification
					// has gone out with the user's time.
					keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, new Long(1))); // in the admin's time zone
					PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue, "UNLOCK_ACCOUNT", true);
				}
				else {
					pssProps.put("UA_status",true);
				}
			}                        
			if(!unlockFailureHosts.equals("")) {
				// getString throws when OPERATION is missing, and this comparison is
				// case-sensitive, unlike the reset check above.
				if(!(pssProps.getString("OPERATION").equals("reset"))){
					ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
					keyPairValue.put("accounts", unlockFailureHosts);
					keyPairValue.put("action", adminRb.getString("adssp.common.text.unlock"));
					keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.unlock_acc_fail_admin"));//NO I18N
					keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, new Long(1))); // in the admin's time zone
					PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue, "UNLOCK_ACCOUNT", false); 
				}
				else {
					// UA_status false is written after any success value, so a failure on some
					// platform outranks a success.
					pssProps.put("UA_status",false);
				}                           			
			}                        
		}

		// The unlock script runs only for unlock operations, on success or when
		// EXECUTE_SCRIPT_IF_RESET_UNLOCK_FAILS is set.
		if(operation.equalsIgnoreCase("unlock") && (!("error".equalsIgnoreCase(reqStatus)) || ADSSPPersUtil.getSymParamInBool("EXECUTE_SCRIPT_IF_RESET_UNLOCK_FAILS"))){
			JSONObject customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId,2L);//2L for unlock
			// The length check keeps get from throwing when no script settings exist for the
			// policy.
			if(customScriptValues.length()>0 && "1".equals(customScriptValues.get("isEnabled"))) {
				logger.log(java.util.logging.Level.INFO, "Custom script started");
				Hashtable keyPair = new Hashtable();
				keyPair.put("userName",userName);
				CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"),keyPair);
				logger.log(java.util.logging.Level.INFO, "Custom script finished");
			}
		}
		return status;
	}

	/**
	 * Plain unlock requests always audit, so they also reach the non-AD step.
	 */
	public static JSONObject unlockAccount(JSONObject pssProps,JSONObject request,JSONObject result) throws Exception{
		return unlockAccount(pssProps, request, result, true);
	}

	/**
	 * Unlocks the AD account as admin 1 and returns the same single-key shape as ADResetPassword.
	 * result's status is set to success or error.
	 */
	public static JSONObject ADUnlockAccount(JSONObject pssProps,JSONObject request,JSONObject result,boolean shdAddAudit) throws Exception{
		Long loginId = pssProps.getLong("LOGIN_ID");
		String statusMessage = "adssp.reset_unlock.accounts.reset_result.unlock_acc_success";
		String status = "success";
		String action = "audit.action.unlocked";
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			Long adminId = 1L;
			Long policyId = pssProps.getLong("POLICY_ID");
			String sid = pssProps.optString("OBJECT_SID", null), userName = pssProps.optString("DOMAIN_USER_NAME", null), domainName = pssProps.optString("DOMAIN_NAME", null);
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_DN", pssProps.get("USER_DN"));
			userDetails.put("USER_NAME", userName);
			userDetails.put("USER_SID", sid);
			userDetails.put("DOMAIN_NAME", domainName);
			userDetails.put("POLICY_ID",policyId);
			String updateInAllDCs = MFAUtil.getRequiredPCValue(policyId, "UPDATE_ALL_DC", "SSPPolicyGeneral");
			String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
			String isADOptional = MFAUtil.getRequiredPCValue(policyId, "MAKE_AD_OPTIONAL", "SSPPolicyGeneral");
			// The unlock runs when AD is enabled, link accounts are hidden, or MAKE_AD_OPTIONAL is
			// "0". sSTATUS is recorded below even when none of these hold and no unlock was made.
			if(isADEnable(request) || hideLinkAccounts.equalsIgnoreCase("1") || isADOptional.equalsIgnoreCase("0")){
				SelfServiceActionExecutor.unlockUser(adminId, updateInAllDCs, userDetails);
			}
			adMsg.put("sSTATUS", "success");
			if (shdAddAudit) {
				SelfServiceUtil.addAudit(request, loginId, action, new Integer(1), "adssp.common.text.success");
			}
		} catch(ADSSPException | NativeException le) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in ADUnlockAccount :: " + le.getMessage(), le);
			statusMessage = le.getMessage();
			status = "error";
			adMsg.put("eSTATUS", "error");
			if (shdAddAudit) {
				SelfServiceUtil.addAudit(request, loginId, action, new Integer(0), statusMessage);
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in ADUnlockAccount :: " + e.getMessage(), e);
		}
		result.put("status", status);
		adMsg.put("DISPLAY_MESSAGE", statusMessage);
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
		return adStatus;
	}

	public static JSONObject ADUnlockAccount(JSONObject pssProps, JSONObject request, JSONObject result) throws Exception{
		// Overload that always writes the audit entry.
		return ADUnlockAccount(pssProps, request, result, true);
	}

	/**
	 * Unlocks linked non-AD accounts. Unlike the reset path, hostlist ids are used as given, with
	 * no check against the session's account list. optLong turns an entry that is not a number
	 * into 0.
	 */
	public static JSONObject nonAdUnlockAccount(JSONObject pssProps,JSONObject request, JSONObject result) throws Exception{

		Long policyId = pssProps.getLong("POLICY_ID"), loginId = pssProps.getLong("LOGIN_ID") ;
		Long dirTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
		String userName = pssProps.optString("DOMAIN_USER_NAME", null), domainName = pssProps.optString("DOMAIN_NAME", null), action = "audit.action.unlocked";
		String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
		request.optString("adStatus",null);
		JSONArray list = new JSONArray();
		JSONObject nonADStatus = new JSONObject();
		try{
			if(request.has("hostlist")){
				JSONArray hostlist = new JSONArray(StringUtil.decodeURIComponent(request.optString("hostlist",null)));
				for(int listcount=0; listcount<hostlist.length();listcount++){
					list.put(hostlist.optLong(listcount));
				}
				nonADStatus =NonADHandler.unlockUser(userName, list, loginId, dirTypeId);
			}
			else if(request.has("OtherPlatforms") && !hideLinkAccounts.equals("1")){
				// With OtherPlatforms present and link accounts not hidden, an empty list is
				// passed; otherwise targets come from the policy id.
				nonADStatus =NonADHandler.unlockUser(userName, list, loginId, dirTypeId);
			}
			else {
				nonADStatus =NonADHandler.unlockUser(userName, policyId, loginId, dirTypeId);
			}
			SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(userName, domainName), action, nonADStatus, request);
			// When the request carries UNLOCK_STATUS, the map is also stored on the request as
			// NONAD_STATUS for later readers.
			if(request.has("UNLOCK_STATUS")) {
				request.put("NONAD_STATUS",nonADStatus);
			} 
		}
		catch(Exception e){
			logger.log(java.util.logging.Level.SEVERE, "Exception in nonAdUnlockAccount :: "+e.getMessage(),e);
		}
		// Same rule as the reset path: any eSTATUS text means error, and an empty map means
		// success.
		if(nonADStatus.toString().contains("eSTATUS")){
			result.put("status", "error");
		}else{
			result.put("status", "success");
		}
		return nonADStatus;
	}

	/**
	 * Sets the new AD password as a change from an old password so that password history is
	 * enforced. The old password comes from the request, decrypted by native-app or client rules;
	 * when none is given, a stored temporary password is used or a fresh one is set first. A queue
	 * entry marks the operation in progress and is always removed in finally.
	 */
	private static void enforcePwdHistory(Long adminId,String cPANLogon,String updateInAllDCs,Hashtable userDetails,JSONObject requestObject,JSONObject result,Boolean isUserCantCP) throws Exception{
		String oldPassword = "";
		if(requestObject.optBoolean("IS_NATIVE_APP")){
			oldPassword = SecurityHandler.getDecryptedPassword(Boolean.valueOf(Boolean.parseBoolean(requestObject.optString("IS_ENCRYPTED"))), requestObject.optString("OLD_PASSWORD"),requestObject);
		}else{
			oldPassword = ClientEncryptionHandler.getPlainText(requestObject.optString("OLD_PASSWORD")); 
		}
		// The trimmed copy is used as the old password, while the untrimmed value decides whether
		// one was supplied.
		String tempPassword = oldPassword.trim();
		String userName = (String) userDetails.get("USER_NAME"), password = (String) userDetails.get("PASSWORD"), sid = (String) userDetails.get("USER_SID"), domainName = (String) userDetails.get("DOMAIN_NAME"), objectGuid = (String) userDetails.get("OBJECT_GUID");
		String[] attrList = {"pwdLastSet"};
		Long policyId = (Long) userDetails.get("POLICY_ID");
		Long userLoginId = ADSSPUserHandler.getLoginId(userName, (String) userDetails.get("DOMAIN_NAME"));
		JSONObject pwdProps = SelfServiceUtil.getPasswordProperties(userName, domainName, policyId, requestObject);
		// MIN_PWD_AGE is cast to Long, so a value of another type throws ClassCastException; a
		// missing value counts as 0.
		Long minPwdAge = pwdProps.get("MIN_PWD_AGE") != null ? (Long)pwdProps.get("MIN_PWD_AGE") : 0;
		boolean updateUserData = false;
		try {
			SSPSelfServiceQueueHandler.addOperationToQueue(userName, domainName, "enforceHistory");
			logger.log(java.util.logging.Level.INFO, "Enforce Pwd History for " + userName + "(" + objectGuid + ") from " + domainName + " domain. ");
			// With no old password a temporary one must stand in. "-" means none is stored.
			if(oldPassword.equals("")){
				Boolean resetWitTempPwd = true;
				Properties userProps = UserUtil.getUserTempPwd(userLoginId);
				tempPassword = userProps.getProperty("TEMP_PWD");
				// A stored temporary password is reused only when AD's pwdLastSet is non-zero and
				// equals the stored PASSWORD_LAST_SET. For example, "133" in both keeps it; an AD
				// value of "0" forces a new temporary reset.
				if (!tempPassword.equals("-")) {
					Properties p = UserUtil.getUserObjectDetails(userName, domainName, attrList);
					String pwdLastSetAD = p.getProperty("pwdLastSet");
					String pwdLastSetDB = userProps.getProperty("PASSWORD_LAST_SET");
					if (!pwdLastSetAD.equals("0")) {
						if(pwdLastSetAD.equals(pwdLastSetDB)){
							resetWitTempPwd = false;
						}
					}
				}
				logger.log(java.util.logging.Level.INFO, "Reset with tempPwd is " + resetWitTempPwd + "isUserCantCP " + isUserCantCP);
				// Users who cannot change their password are never given a temporary one.
				if (resetWitTempPwd && !isUserCantCP){
					// A policy-generated password with the current millisecond time appended
					// becomes the temporary password set in AD.
					tempPassword = PasswordGenerator.generatePassword(policyId, userName,domainName)+System.currentTimeMillis();
					userDetails.put("PASSWORD", tempPassword);
					userDetails.put("RESET_WITH_TEMP_PWD",resetWitTempPwd);
					SelfServiceActionExecutor.resetPassword(adminId, userDetails, updateInAllDCs,userLoginId);            
					// The flag makes finally store the new pwdLastSet and temporary password even
					// if a later step throws.
					updateUserData =true;
					// The temporary password is also saved in the user's personal data only when
					// there is no minimum password age.
					if (minPwdAge == 0L) {//no i18N
						Hashtable<String, String> pwdDetails = new Hashtable<String, String>();
						pwdDetails.put("TEMP_PWD", tempPassword);//no i18N
						UserUtil.setUserPersonal(userLoginId, pwdDetails);
					} 
				}                    
			}
			// The change uses the real or temporary old password as OLD_PASSWORD and the requested
			// password as NEW_PASSWORD.
			userDetails.put("OLD_PASSWORD",tempPassword);
			userDetails.put("NEW_PASSWORD",password);
			try {
				// With a minimum password age, change-at-next-logon is set before the user-style
				// change.
				if(minPwdAge>0){
					SelfServiceActionExecutor.changePwdAtNextLogon(domainName, adminId, userName, sid,updateInAllDCs);    
				}
				ADHandler.userMustChangePassword(adminId, updateInAllDCs, userDetails);
				PPEHandler.updatePasswordHistory((Long)userDetails.get("LOGIN_ID"),(String)userDetails.get("NEW_PASSWORD"),(Long)userDetails.get("POLICY_ID"));
			}catch (NativeException ne) {
				// On a native failure with a minimum age, updateCPANLogon is called with -1 and
				// the temporary data is kept. The failure is rethrown as an ADSSPException with
				// the native message.
				if(minPwdAge>0){
					SelfServiceActionExecutor.updateCPANLogon(domainName, adminId, userName, sid,updateInAllDCs,-1);
					updateUserData =true;
				}
				throw new ADSSPException(ne.getExceptionMsg());
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
			// After a successful change nothing is stored in finally, unless change-at-next-logon
			// was applied on the temporary-password path.
			updateUserData =false;
			if(cPANLogon.equals("1")){//NO I18N
				SelfServiceActionExecutor.changePwdAtNextLogon(domainName, adminId, userName, sid,updateInAllDCs);
				if(oldPassword.equals("")){
					updateUserData =true;
				}
			}
		}catch(ADSSPException e){
			// The ADSSPException is rethrown with the same message, and the queue entry is still
			// removed in finally.
			throw new ADSSPException(e.getMessage());	
		}finally{
			if(updateUserData){
				// The fresh pwdLastSet is read from AD and stored with the temporary password, so
				// a later call can tell whether that password is still current.
				Properties p = UserUtil.getUserObjectDetails(userName, domainName, attrList, false, "samAccountName", true);
				UserUtil.setUserTempPwd(p.getProperty("pwdLastSet"), tempPassword, userLoginId,objectGuid);
			}
			SSPSelfServiceQueueHandler.deleteFromSelfServiceQueue((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), "enforceHistory");
		}

	}   

}
