/*
 * Runs the HTTP side of a RADIUS multi-factor login for a VPN. The exchange has three entry
 * points. doPreAuth checks and normalizes the user and domain and opens an MFA transaction through
 * MFAAPIController. authenticate submits the code the user typed against that transaction.
 * getAuthStatus polls a pending push-style or secure-link approval. All three share the MFA
 * session that SessionFactory and MFAAPIController keep under the mfa_transaction_id, which
 * interfereAuthResponse deletes once a final outcome is reached. interfereAuthResponse turns every
 * raw authenticator result into the small result/status/status_msg JSON that the RADIUS side
 * reads.
 */
package com.calvodex.adssp.client.mfa;

import com.calvodex.adssp.server.api.session.SessionFactory;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.api.MFAAPIController;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RadiusMFAServlet {

	private static Logger logger = Logger.getLogger(RadiusMFAServlet.class.getName());

	/**
	 * Marked volatile so the double-checked lazy creation below cannot publish a partly built
	 * instance to another thread.
	 */
	private static volatile RadiusMFAServlet instance = null;

	/**
	 * Returns one shared instance created on first use. The second null check inside the lock
	 * stops two racing threads from each creating one. The class keeps no per-request fields, so
	 * callers may share the instance across requests.
	 */
	public static RadiusMFAServlet getInstance() {
		if (instance == null) {
			synchronized (RadiusMFAServlet.class) {
				if (instance == null) {
					instance = new RadiusMFAServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Every path writes a JSON reply from the finally block. If an exception escapes before a
	 * result is set, the caller receives whatever responseObject held by then, possibly an empty
	 * object.
	 */
	public void doPreAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			String userName = StringUtil.decodeURIComponent(request.getParameter("user_name"));
			String domainName = StringUtil.decodeURIComponent(request.getParameter("domain_name"));
			boolean isInputValid = false;
			// Normalizes the login name. When a domain is given and the name has a backslash, only
			// the part after it is kept, so "CORP\jdoe" with domain "corp.local" becomes "jdoe"
			// and the domain stays. Otherwise any "@" or "\" form is split by
			// UserUtil.getLogonNameFromUPN into name and domain. A plain name keeps the given
			// domain.
			if (StringUtil.isEmpty(userName) == false) {
				if (StringUtil.isEmpty(domainName) == false && userName.indexOf("\\") != -1) {
					userName = userName.substring(userName.indexOf("\\") + 1);
				} else if (userName.contains("@") || userName.contains("\\")) {
					Hashtable h = UserUtil.getLogonNameFromUPN(userName);
					userName = (String) h.get("userName");
					domainName = (String) h.get("domainName");
				}
				// The domain is replaced by the stored DOMAIN_NAME. If the lookup has no such key
				// the domain becomes empty, which makes the input invalid below.
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				domainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME", null) : "";
				isInputValid = StringUtil.isEmpty(userName) == false && StringUtil.isEmpty(domainName) == false;
			}
			if (isInputValid) {
				// Both parsers fill requestObject first, and the fixed keys are put afterwards.
				// This way the normalized user, the domain and the RADIUS/VPN/TWOFACTOR markers
				// override any same-named value taken from the request.
				CommonUtil.parseRequest(request, requestObject);
				parseRequest(request, requestObject);
				requestObject.put("user_name", userName);
				requestObject.put("domain_name", domainName);
				requestObject.put("MFA_MODULE", "RADIUS");
				requestObject.put("MFA_MODULE_APP", "VPN");
				requestObject.put("OPERATION", "TWOFACTOR");

				responseObject = MFAAPIController.doPreAuth(requestObject);
				// The locale comes from the client locale of LOGIN_ID, defaulting to id 1 when
				// absent. It is added after the controller call, so only the calls that follow
				// receive it.
				Locale userLocale = ResourceBundleMgr.getInstance().getLocale(ResourceBundleMgr.getInstance().getClientLocaleId(requestObject.optLong("LOGIN_ID", 1)));
				requestObject.put("LOCALE", userLocale);
				if ("allow".equals(responseObject.optString("result"))) {
					String mfaTransId = responseObject.optString("mfa_transaction_id", null);
					JSONObject authResponseObj = new JSONObject();
					// On allow, the first factor is triggered at once. With
					// IS_SECURE_LINK_MODE_ENABLED set, authentication is skipped and
					// authResponseObj stays empty. interfereAuthResponse then falls into its
					// pending branch and answers check_auth_status.
					if (requestObject.optBoolean("IS_SECURE_LINK_MODE_ENABLED") == false) {
						MFAAPIController.authenticate(mfaTransId, requestObject, authResponseObj, true);
					}
					interfereAuthResponse(mfaTransId, request, requestObject, authResponseObj, responseObject);
				} else if ("deny".equals(responseObject.optString("result")) && ("enroll".equals(responseObject.optString("status")) || "ACCOUNT_BLOCKED".equals(responseObject.optString("status")))) {
					String errorMessage = "ACCOUNT_BLOCKED".equals(responseObject.optString("status"))?"adssp.security.que.rp.ua.page.account.blocked":"adssp.reports.audit_report.user_attempts.error.mfa_notenrolled";
					ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
					Long policyId = requestObject.opt("SESSION") != null ? (Long)((HttpSession) requestObject.opt("SESSION")).getAttribute("POLICY_ID") : null;
					AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS", null), RadiusMFAHandler.getAuditAccessMode("VPN"), userName, domainName, RadiusMFAHandler.getUserAttemptAuditType("VPN"), rb.getString(errorMessage), -1, policyId);
				}
			} else {
				// The reply carries a message key here. The finally block localizes it because it
				// starts with "adssp.".
				responseObject.put("result", "deny");
				responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.invalid_user_domain");
				logger.log(Level.INFO, "RadiusMFAServlet :: doPreAuth : Invalid input - userName: " + userName + ", domainName: " + domainName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: doPreAuth : Exception - ", e);
		}finally {
			// Only values that look like bundle keys are translated. Text already localized by
			// interfereAuthResponse passes through. A missing status_msg reads as "" and is left
			// alone.
			String statusMsg = responseObject.optString("status_msg");
			if(statusMsg != null && statusMsg.startsWith("adssp.")) {
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
				responseObject.put("status_msg", rb.getString(statusMsg));
			}
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
		}
	}

	/**
	 * Handles the second step. The code arrives in mfa_code. The order matters: the request is
	 * parsed, the code is copied to the authenticator keys, the controller checks it, and a
	 * backup-code retry may follow. Only then is the result translated.
	 */
	public void authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		JSONObject authResponseObj = new JSONObject();
		JSONObject requestObject = new JSONObject();
		try {
			String mfaTransId = request.getParameter("mfa_transaction_id");
			// Without a transaction id nothing is sent to the controller and a failure reply is
			// returned.
			if (StringUtil.isEmpty(mfaTransId)) {
				responseObject.put("result", "failure");
				responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.session_invalid");
				responseObject.put("status", "failure");
				logger.log(Level.INFO, "RadiusMFAServlet :: authenticate : MFA_TRANSACTION_ID empty in request");
			} else {				
				CommonUtil.parseRequest(request, requestObject);
				parseRequest(request, requestObject);
				interfereAuthRequest(requestObject);
				MFAAPIController.authenticate(mfaTransId, requestObject, authResponseObj, false);
				// The returned object must be used. When a backup retry happens,
				// handleMFABackupVerification builds a new response object instead of filling the
				// one passed in.
				authResponseObj = handleMFABackupVerification(mfaTransId, requestObject, authResponseObj);
				interfereAuthResponse(mfaTransId, request, requestObject, authResponseObj, responseObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: authenticate : Exception - ", e);
		}finally {
			// Here the status_msg, whatever it holds, is looked up in the bundle before the reply
			// is written.
			String statusMsg = responseObject.optString("status_msg");
			ADSSPResourceBundle rb = null;
			rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
			responseObject.put("status_msg", rb.getString(statusMsg));
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
		}
	}
	
	/**
	 * Polls a transaction without consuming it, because no path here deletes the session. Message
	 * keys in these replies are sent untranslated.
	 */
	public void getAuthStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObject = new JSONObject();
		try {
			String mfaTransId = request.getParameter("mfa_transaction_id");
			JSONObject sessionMFAProps = SessionFactory.getSession(mfaTransId);
			if (sessionMFAProps == null) {
				responseObject.put("result", "failure");
				responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.session_invalid");
				responseObject.put("status", "failure");
				logger.log(Level.INFO, "RadiusMFAServlet :: getAuthStatus : Invalid MFA Session transaction");
			} else {
				// getJSONObject and getBoolean throw when MFA_PROPS or the flag is missing. The
				// catch block then answers with the same failure reply as an unknown transaction.
				boolean isSecureLinkEnabled = sessionMFAProps.getJSONObject("MFA_PROPS").getBoolean("IS_SECURE_LINK_MODE_ENABLED");
				JSONObject mfaProps = sessionMFAProps.getJSONObject("MFA_PROPS");
				if(isSecureLinkEnabled) {
					String status = mfaProps.optString("vpn_status");
					responseObject.put("result", "success");
					responseObject.put("mfa_transaction_id", mfaTransId);
					// In secure-link mode the stored vpn_status is returned. A value of
					// "check_auth_status" is blanked, so a caller sees an empty status while
					// approval is still pending.
					responseObject.put("status", status.equalsIgnoreCase("check_auth_status") ? "" : status);
				} else if (StringUtil.isEmpty(mfaTransId) == false && StringUtil.isEmpty(mfaProps.optString("REQUEST_ID")) == false) {
					JSONObject requestObject = new JSONObject();
					JSONObject statusObj = new JSONObject();
					parseRequest(request, requestObject);				
					// Without secure-link mode, polling needs the REQUEST_ID stored in the session
					// props. The current state is fetched through
					// SSPMobileAppAuthenticator.checkOneAuthStatus and returned as
					// ONE_AUTH_STATUS.
					SSPMobileAppAuthenticator.checkOneAuthStatus(mfaProps.optString("REQUEST_ID", null), statusObj);
					responseObject.put("result", "success");
					responseObject.put("mfa_transaction_id", mfaTransId);
					responseObject.put("status", statusObj.optString("ONE_AUTH_STATUS", null));			
				} else {					
					responseObject.put("result", "failure");
					responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.session_invalid");
					responseObject.put("status", "failure");
					logger.log(Level.INFO, "RadiusMFAServlet :: getAuthStatus : Empty MFA_TRANSACTION_ID or ONEWAY_MFA_REQID in request");			
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: getAuthStatus : Exception - ", e);
			responseObject.put("result", "failure");
			responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.session_invalid");
			responseObject.put("status", "failure");
		}finally {
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
		}
	}
	
	/**
	 * RADIUS carries a single code field, so the code is copied under seven key names, whichever
	 * authenticator is current. VALIDATE_OTP and a current timestamp are added alongside. toString
	 * turns a numeric code into text. Without mfa_code the request is left unchanged.
	 */
	private void interfereAuthRequest(JSONObject requestObject) {
		try {
			if(requestObject.has("mfa_code")) {
				String vcode = requestObject.get("mfa_code").toString();
				requestObject.put("AUTH_CODE", vcode);
				requestObject.put("MS_AUTH_CODE", vcode);
				requestObject.put("YK_AUTH_CODE", vcode);
				requestObject.put("ZOHO_ONE_AUTH_CODE", vcode);
				requestObject.put("CUSTOM_TOTP_AUTH_CODE", vcode);
				requestObject.put("CONFIRMATION_CODE", vcode);
				requestObject.put("VALIDATE_OTP", true);
				requestObject.put("ENTERED_OTP", vcode);
				requestObject.put("time", System.currentTimeMillis());
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: interfereAuthRequest : Exception - ", e);
		}
	}

	/**
	 * Maps an authenticator result to one of three outcomes. A finished verification gives success
	 * or failure and deletes the session. An error gives "error", keeping the session only when a
	 * retry is possible. Anything else is a pending factor, which becomes a prompt or a poll
	 * instruction. Exceptions are logged and swallowed, so responseObject may be left partly
	 * filled.
	 */
	private void interfereAuthResponse(String mfaTransId, HttpServletRequest request, JSONObject requestObject, JSONObject authResponseObject, JSONObject responseObject) throws Exception {
		try {
			String customTOTPAuthName = "";
			// For the custom TOTP verifier, the configured display name is saved for the prompt
			// text. AUTHENTICATOR_NAME is then set to a fixed name so the branch matching below
			// can recognize it.
			if(authResponseObject.optLong("CURR_AUTH_ID") == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) {
				customTOTPAuthName = authResponseObject.optString("AUTHENTICATOR_NAME");
				authResponseObject.put("AUTHENTICATOR_NAME","CustomTOTPAuthenticator");
			}
			String authName = authResponseObject.optString("AUTHENTICATOR_NAME");
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

			// LOAD equal to VERIFICATION_SUCCESS marks the end of the flow whatever the result.
			// The session is therefore deleted after either a success or a failure reply.
			if (authResponseObject.has("LOAD") && "VERIFICATION_SUCCESS".equals(authResponseObject.optString("LOAD", null))) {
				if ("success".equals(authResponseObject.optString("result", null))) {
					responseObject.put("result", "success");
					responseObject.put("status_msg", rb.getString("adssp.mfa.endpoint.api.status_msg.success"));
					// Configured RADIUS reply attributes are passed on only on success, and only
					// when they are present as a JSON array.
					if (authResponseObject.has("RADIUS_RESPONSE_ATTRIBUTES") && authResponseObject.optJSONArray("RADIUS_RESPONSE_ATTRIBUTES") != null) {
						logger.log(Level.INFO, "RadiusMFAServlet :: interfereAuthResponse : Adding configured Radius response attributes to access accept packet after successful MFA verification");
						responseObject.put("radius_response_attributes", authResponseObject.optJSONArray("RADIUS_RESPONSE_ATTRIBUTES"));
					}
				} else {
					responseObject.put("result", "failure");
					// The authenticator's own message key is used when it has one; otherwise the
					// generic failure key is used.
					responseObject.put("status_msg", rb.getString(StringUtil.isEmpty(authResponseObject.optString("status_msg")) ? "adssp.mfa.endpoint.api.status_msg.failure" : authResponseObject.optString("status_msg", null)));
					responseObject.put("status", "failure");
				}
				MFAAPIController.deleteSession(mfaTransId);
			} else if (authResponseObject.has("eSTATUS") || (authResponseObject.has("result") && "failure".equalsIgnoreCase(authResponseObject.optString("result")))) {
				// eSTATUS takes precedence over status_msg as the error key.
				String errorMsg = authResponseObject.has("eSTATUS") ? authResponseObject.optString("eSTATUS", null) : authResponseObject.optString("status_msg");
				responseObject.put("result", "error");
				responseObject.put("status_msg", rb.getString(errorMsg));
				// Challenge-based authenticators, and a rejected backup code, keep the transaction
				// alive and ask for another code under the same id. Every other error ends the
				// transaction.
				if (RadiusMFAHandler.isChallengeBasedAuth(authName) || "idm.mfa.backup.invalid_backup_code".equals(errorMsg)) {
					responseObject.put("mfa_transaction_id", mfaTransId);
					responseObject.put("status", "prompt_mfa");
				} else {
					logger.log(Level.INFO, "RadiusMFAServlet :: interfereAuthResponse : destroying oneway mfa session");
					MFAAPIController.deleteSession(mfaTransId);
					// A fingerprint failure gets a replacement message once the session is gone.
					if("adssp.reset_unlock.accounts.finger_print_fail".equals(errorMsg)) {
						responseObject.put("status_msg", rb.getString("adssp.login.tfa.audit_invalid_finger_print"));
					}
				}
			} else {
				StringBuilder statusMsg = new StringBuilder();
				// The pending outcome needs the live session to read REQUEST_ID. A missing session
				// gives failure with an untranslated key.
				JSONObject sessionMFAProps = SessionFactory.getSession(mfaTransId);
				if (sessionMFAProps == null) {
					responseObject.put("result", "failure");
					responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.session_invalid");
					responseObject.put("status", "failure");
					logger.log(Level.INFO, "RadiusMFAServlet :: interfereAuthResponse : Invalid MFA Session transaction");
				} else {
					JSONObject mfaProps = sessionMFAProps.getJSONObject("MFA_PROPS");										
					// Secure-link mode is checked before any authenticator branch. In this mode
					// the transaction id itself is handed out as oneway_mfa_req_id, and the caller
					// is told to poll getAuthStatus.
					if(requestObject.optBoolean("IS_SECURE_LINK_MODE_ENABLED")) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("oneway_mfa_req_id", mfaTransId);
						responseObject.put("status", "check_auth_status");
					}else if (("PUSH_NOTIFICATION_AUTH".equals(authName) || "FINGER_PRINT_AUTH".equals(authName)) && "authenticators/ssp-mobileapp-authenticator".equals(authResponseObject.optString("LOAD")) && StringUtil.isEmpty(mfaProps.optString("REQUEST_ID")) == false) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("oneway_mfa_req_id", mfaProps.optString("REQUEST_ID", null));
						responseObject.put("status", "check_auth_status");
						statusMsg.append(rb.getString("adssp.mfa.endpoint.api.reply_msg.oneauth_request_msg"));
					} else if ("Mail Authentication".equals(authName) && "authenticators/mail-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(MessageFormat.format(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_vc_email"), authResponseObject.optString("CHOSEN_MAIL_ADDRESS")));
					} else if ("VerifyCodeSMS".equals(authName) && "authenticators/sms-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(MessageFormat.format(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_vc_sms"), authResponseObject.optString("CHOSEN_MOBILE_NUMBER")));
					} else if ("Mobile Authenticator".equals(authName) && "authenticators/google-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_totp_google"));
					} else if ("MSAuthenticator".equals(authName) && "authenticators/microsoft-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_totp_ms"));
					} else if ("ZohoOneAuthenticator".equals(authName) && "authenticators/zoho-one-auth-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_totp_zoho"));
					} else if ("YUBIKEY_AUTHENTICATOR".equals(authName) && "authenticators/yubikey-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(rb.getString("adssp.mfa.domain_user.yubikey_authenticator.enter_code"));
					} else if ("TOTP_AUTH".equals(authName) && "authenticators/ssp-mobileapp-authenticator".equals(authResponseObject.optString("LOAD")) && StringUtil.isEmpty(mfaProps.optString("REQUEST_ID")) == false) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_totp_ssp"));
					} else if ("CustomTOTPAuthenticator".equals(authName) && "authenticators/custom-totp-auth-authenticator".equals(authResponseObject.optString("LOAD"))) {
						responseObject.put("result", "allow");
						responseObject.put("mfa_transaction_id", mfaTransId);
						responseObject.put("status", "prompt_mfa");
						statusMsg.append(MessageFormat.format(rb.getString("adssp.mfa.endpoint.api.reply_msg.prompt_custom_totp"), customTOTPAuthName));
					} else if(authResponseObject.has("result")) {
						responseObject.put("result", authResponseObject.optString("result"));
						statusMsg.append(rb.getString(authResponseObject.optString("status_msg")));
						if("success".equals(authResponseObject.optString("result",null)) && authResponseObject.has("RADIUS_RESPONSE_ATTRIBUTES") && authResponseObject.optJSONArray("RADIUS_RESPONSE_ATTRIBUTES") != null) { 
							logger.log(Level.INFO, "RadiusMFAServlet :: interfereAuthResponse : Adding configured Radius response attributes to access accept packet after successful MFA verification");
							responseObject.put("radius_response_attributes", authResponseObject.optJSONArray("RADIUS_RESPONSE_ATTRIBUTES"));
						}
					} else {
						// A reply with no result is treated as fatal. The session is dropped so
						// the transaction cannot be reused.
						responseObject.put("result", "error");
						statusMsg.append("Unknown MFA response. Please contact the administrator.");						
						MFAAPIController.deleteSession(mfaTransId);
						logger.log(Level.INFO, "RadiusMFAServlet :: interfereAuthResponse : MFA failed, destroying mfa session");
					}
					// Appends a step counter for flows with more than one factor. For example,
					// TOTAL_NO_OF_FACTORS 3 and MFA_NO_OF_FACTORS 2 give step 3 - 2 + 1 = 2 of 3.
					// If MFA_NO_OF_FACTORS is absent, getLong throws, the outer catch runs, and
					// status_msg is never set.
					if (authResponseObject.has("TOTAL_NO_OF_FACTORS") && authResponseObject.getLong("TOTAL_NO_OF_FACTORS") > 1 && !"error".equalsIgnoreCase(responseObject.optString("result"))) {
						statusMsg.append(MessageFormat.format(rb.getString("adssp.mfa.endpoint.api.reply_msg.mfa_step"), (authResponseObject.getLong("TOTAL_NO_OF_FACTORS") - authResponseObject.getLong("MFA_NO_OF_FACTORS") + 1), authResponseObject.getLong("TOTAL_NO_OF_FACTORS")));
					}
					responseObject.put("status_msg", statusMsg.toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: interfereAuthResponse : Exception - ", e);
		}
	}

	/**
	 * Records client details for the controller and the audit. request.getSession() creates an
	 * HTTP session when none exists, and SESSION holds the object later read for POLICY_ID or
	 * invalidated after authentication.
	 */
	private void parseRequest(HttpServletRequest request, JSONObject requestObject) {
		try {
			requestObject.put("USER_AGENT", request.getHeader("User-Agent"));
			requestObject.put("SESSION", request.getSession());
			requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
			requestObject.put("HOST", request.getRemoteHost());
			requestObject.put("REQUEST_URI", request.getRequestURI());
			requestObject.put("SERVER_PORT", request.getServerPort());
			requestObject.put("REQUEST_SCHEME", request.getScheme());
			requestObject.put("CONTEXT_PATH", request.getContextPath());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: parseRequest : Exception - ", e);
		}
	}
	
	/**
	 * Retries the same code as a backup code only when all four conditions hold: the first check
	 * returned eSTATUS, the authenticator is challenge-based, backup codes are allowed, and a code
	 * was sent. An absent mfa_code reads as "", which has length 0 and skips the retry. In every
	 * other case the HTTP session from parseRequest is invalidated, and any failure doing so is
	 * ignored, such as a session already invalidated.
	 */
	private JSONObject handleMFABackupVerification(String mfaTransId, JSONObject requestObject, JSONObject authResponseObject){
		try {
			String verificationCode = requestObject.optString("mfa_code");
			String authName = authResponseObject.optLong("CURR_AUTH_ID") == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID ? "CustomTOTPAuthenticator" : authResponseObject.optString("AUTHENTICATOR_NAME"); 
			if (authResponseObject.has("eSTATUS") && RadiusMFAHandler.isChallengeBasedAuth(authName) && authResponseObject.optBoolean("IS_BACKUP_VC_ALLOWED") && verificationCode.length() > 0) {
				logger.log(Level.SEVERE, "RadiusMFAServlet :: handleMFABackupVerification : Verfying the code for backup verification");
				// A fresh object is used so that the retry's result does not mix with the first
				// attempt's keys.
				authResponseObject = new JSONObject();
				requestObject.put("BACKUP_VERIFICATION_CODE", verificationCode);
				requestObject.put("IS_BACKUP_VC_CONFIGURED", true);
				MFAAPIController.authenticate(mfaTransId, requestObject, authResponseObject, true);
			}else {
				try {
					((HttpSession)requestObject.get("SESSION")).invalidate();
				} catch (Exception e) {
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "RadiusMFAServlet :: handleMFABackupVerification : Exception - ", e);
		}
		return authResponseObject;
	}

}
