/*
 * Serves the HTTP endpoints of multi-factor authentication: the browser-side steps
 * (doAuthenticate, checkStatus, the Duo v4 status calls, ping) and the pre-login queries from
 * logon agents and the OWA module that decide whether a user must pass MFA, enroll, bypass it or
 * be denied. The agent and OWA paths share one sequence. First, getUserDetails (or the logon agent
 * handler's version) decodes the user and domain into requestObject. Next, isMFAConfiguredUser
 * sorts the user into a result string and stores PolicyId and LOGIN_ID on that same object. Each
 * endpoint then maps that string, the policy's enrollment settings and the caller's version into
 * its own reply format. The browser paths rely on session attributes such as MFA_CLIENT_PROPS,
 * MFA_PROPS, PSS_OPERATION and mfa_transaction_id set elsewhere in the flow.
 */
package com.calvodex.adssp.client.mfa;

import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.adssp.client.selfservice.pss.PasswordSelfServiceServlet;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentAPIHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OWAMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceController;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFAServlet {

	private static Logger logger = Logger.getLogger(MFAServlet.class.getName());

	/**
	 * Holds the single shared instance. It is volatile so a thread that sees it non-null also sees
	 * a fully constructed object under the double-checked locking in getInstance.
	 */
	private static volatile MFAServlet instance = null;

	/**
	 * Creates the instance lazily. The outer null check skips the lock once the instance exists,
	 * and the inner check stops two threads that both passed the outer check from each creating
	 * one.
	 */
	public static MFAServlet getInstance() {
		if (instance == null) {
			synchronized (MFAServlet.class) {
				if (instance == null) {
					instance = new MFAServlet();
				}
			}
		}

		return instance;
	}

	/**
	 * Runs one step of the browser MFA flow and replies with JSON. It either sends a logged-in
	 * user to authorization, hands the step to MFAController while an MFA flow is active in the
	 * session, or sends the client to a session-expiry location. A forward or redirect ends the
	 * call without writing JSON.
	 */
	public void doAuthenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			CommonUtil.parseRequest(request, requestObject);
			// The init attribute marks the first call of a flow, and the check below reads it from
			// requestObject, so it has to be copied before that check.
			if (request.getAttribute("init") != null) {
				requestObject.put("init", request.getAttribute("init"));
			}
			MFAUtil.parseRequestForMFA(request, requestObject);
			// A request with a user principal goes to authorization.do unless the session holds
			// both an mfa_transaction_id and a TWOFACTOR self-service operation. Only when both
			// are present does a logged-in user continue into the MFA step.
			if (request.getUserPrincipal() != null && (StringUtil.isEmpty((String) request.getSession(false).getAttribute("mfa_transaction_id")) || !"TWOFACTOR".equalsIgnoreCase((String) request.getSession().getAttribute("PSS_OPERATION")))) {
				// The reply carries only a location for the client to replace the page with; LOAD
				// is N/A because no step content is rendered.
				responseObject.put("LOAD", "N/A");
				responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/authorization.do");
			}
			else if (request.getSession().getAttribute("MFA_CLIENT_PROPS") != null) {
				String operation = (String) request.getSession().getAttribute("PSS_OPERATION");
				// Custom layout texts are added only on the first call of a self-service operation
				// other than TWOFACTOR, and they are added before MFAController writes its own
				// keys into the same response object.
				if(requestObject.optBoolean("init") && operation != null && !operation.equalsIgnoreCase("TWOFACTOR")) {
					PasswordSelfServiceServlet.getInstance().getCustomLayoutTexts(request,responseObject);
				}
				MFAController.doAuthenticate(requestObject, responseObject);
				responseObject.put("IS_RTL", UserUtil.isRTLEnabled(request));
			}
			else {
				// Mobile clients with no MFA session are forwarded to the mobile expiry page. The
				// return is needed because the response has already been committed by the forward.
				if(MobileUtil.isMobileForward(request)) {
					request.getRequestDispatcher("/m/mSessionExpiry").forward(request, response);
					return;
				}
				responseObject.put("LOAD", "N/A");
				responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/AccountSession.cc");
			}
		}
		catch (RedirectException re) {
			re.doRedirect(request, response);
			return;
		}
		catch (Exception e) {
			responseObject.put("eSTATUS", e.getMessage());
			logger.log(Level.SEVERE, "doAuthenticate : Exception - " + e.getMessage());
		}
		CommonUtil.setResponseJSON(request, response, responseObject);
	}

	/**
	 * Polled by the client while an MFA step waits. With checkAuthStatus and a pending REQUEST_ID
	 * in the session's MFA_PROPS, it asks the mobile app authenticator for that request's status.
	 * With deleteRequest, it ends the self-service session instead.
	 */
	public void checkStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			CommonUtil.parseRequest(request, requestObject);
			MFAUtil.parseRequestForMFA(request, requestObject);
			JSONObject mfaProps = (JSONObject) request.getSession().getAttribute("MFA_PROPS");
			if (requestObject.has("checkAuthStatus") && mfaProps != null && mfaProps.has("REQUEST_ID")){
				SSPMobileAppAuthenticator.checkOneAuthStatus(mfaProps.optString("REQUEST_ID", null), responseObject);
				// A deny from the mobile app is recorded as IS_AUTH_DENIED on the MFA_PROPS object
				// read from the session, not only in this reply, so later steps reading MFA_PROPS
				// can act on it.
				if(responseObject.optString("ONE_AUTH_STATUS").equalsIgnoreCase("deny")) {
					mfaProps.put("IS_AUTH_DENIED", true);
				}
			}
			else if(requestObject.optBoolean("deleteRequest")) {
				// Browser clients get their session cleared on invalidation, while native app
				// clients (IS_NATIVE_APP true) pass false.
				Boolean clearSession = !requestObject.optBoolean("IS_NATIVE_APP");
				PasswordSelfServiceController.invalidateSession(request.getSession(), clearSession, null);
			}
		}
		catch (Exception re) {
			responseObject.put("eSTATUS", re.getMessage());
			logger.log(Level.SEVERE, re.getMessage());
		}
		CommonUtil.setResponseJSON(request, response, responseObject);
	}

	/**
	 * Collects client, device and connection details from the servlet request into requestObject.
	 * All puts share one try, so an exception from any of them leaves the later keys unset and is
	 * only logged.
	 */
	public void parseRequest(HttpServletRequest request, JSONObject requestObject) {

		try {
			requestObject.put("IS_NATIVE_APP",  MobileUtil.isNativeApp(request));
			requestObject.put("IS_MOBILE", MobileUtil.isMobileForward(request));
			requestObject.put("IS_MOBILE_ACCESS", MobileUtil.isMobileAccess(request));
			requestObject.put("MOBILE_PROVIDER", MobileUtil.getMobileProvider(request));
			requestObject.put("USER_AGENT", request.getHeader("User-Agent"));
			requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
			requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
			requestObject.put("SESSION", request.getSession());
			requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
			requestObject.put("HOST", request.getRemoteHost());
			requestObject.put("REQUEST_URI", request.getRequestURI());
			requestObject.put("APP_VERSION", request.getHeader("App-Version"));
			requestObject.put("SERVER_PORT", request.getServerPort());
			requestObject.put("REQUEST_SCHEME", request.getScheme());
			requestObject.put("CONTEXT_PATH", request.getContextPath());
			requestObject.put("REQUEST_URL", CommonUtil.getRequestURL(request));
			requestObject.put("IS_NATIVE_ADSQA_SUPPORT",  MobileUtil.isADSQASupported(request));
			// The client certificate is attached on the init call, or when the chosen
			// authenticator is smart card verification and the container supplied an X509
			// certificate attribute.
			if("true".equalsIgnoreCase(requestObject.optString("init")) || (MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID.equals(requestObject.optLong("CHOSEN_AUTH_ID")) && request.getAttribute("javax.servlet.request.X509Certificate")!=null)) {
				requestObject.put("CLIENT_AUTH_CERT", request.getAttribute("javax.servlet.request.X509Certificate"));
			}
			else {
				requestObject.remove("javax.servlet.request.X509Certificate");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "parseRequest : Exception - " + e.getMessage());
		}
	}

	/**
	 * Answers an older logon-agent query with a single plain-text line. Agents below the
	 * response-changed versions get TRUE (run MFA) or FALSE (skip it). Newer agents get
	 * MFA_STATUS=... values. Agents at the enforce versions can also get
	 * MFA_STATUS=DENY_LOGIN||MFA_STATUS_MSG=...|| and the DISABLED or TRUSTED bypass variants.
	 */
	public void checkForTFA(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject requestObject = new JSONObject();
		String typeOfOS = request.getParameter("OS");
		String version = request.getParameter("version");
		int[] versionMapInt = LogonAgentInstallationHandler.parseAgentVersion(version);
		// Compares the parsed agent version against the thresholds given for the OS.
		// 5.8.0/2.2.0/1.4.0 gate the MFA_STATUS= reply format, and 5.10.0/2.4.0/1.7.0 gate the
		// enforce-era values such as DENY_LOGIN.
		boolean isResponseChangedAgent = LogonAgentInstallationHandler.isAgentVersionSupported(versionMapInt, typeOfOS, new int[]{5,8,0}, new int[]{2,2,0}, new int[]{1,4,0});
		boolean isEnforceEnabledAgent = LogonAgentInstallationHandler.isAgentVersionSupported(versionMapInt, typeOfOS, new int[]{5,10,0}, new int[]{2,4,0}, new int[]{1,7,0});
		// Starts as a bypass in whichever format the agent understands. It is what gets written
		// when the input is invalid and the endpoint does not enforce MFA.
		String result = isResponseChangedAgent? "MFA_STATUS=BYPASS_MFA":"FALSE";
		String machineMFAUsageScenario = request.getParameter("mfaUsageScenario");
		// Can be null, which is why the RDP check below tests for null before unboxing.
		Integer mfaUsageScenarioBitVal = MFAUtil.getBitValueForScenario(machineMFAUsageScenario);
		boolean isEMFALicenseRequired = false;
		try {
			// False when the decoded user name is empty or the domain cannot be resolved to a
			// known domain.
			boolean isInputValid = getUserDetails(request, requestObject);
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String machineName = request.getParameter("machineName");
			// Gathers the reason text that is appended to a DENY_LOGIN reply when enforcement
			// applies.
			String enforceErrMessage = "";
			if (isInputValid) {
				CommonUtil.parseRequest(request, requestObject);
				requestObject.put("MFA_MODULE_NAME", "LOGON");
				requestObject.put("MFA_ENDPOINT_NAME", "MACHINE");
				// IS_MFA_ENFORCED is true only when the device-based MFA feature is licensed, the
				// current agent is enforced and MFA is enabled for this usage scenario.
				// isMFAConfiguredUser reads this flag, so it must be set before that call.
				requestObject.put("IS_MFA_ENFORCED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA) && MachineMFAHandler.isEnforced(LogonAgentAPIHandler.getCurrentAgentId()) && MFAUtil.isMachineMFAEnabledForUsageScenario(mfaUsageScenarioBitVal));
				// Also stores PolicyId and LOGIN_ID on requestObject, which the branch below
				// reads.
				String preAuthResult = isMFAConfiguredUser(requestObject);
				if("MFA_NOT_ENABLED_FOR_USAGE_SCENARIO".equals(preAuthResult)) {
					// MFA switched off for the scenario: enforce-era agents get MFA_DISABLED, and
					// the rest get a bypass.
					result = isEnforceEnabledAgent? "MFA_STATUS=MFA_DISABLED" : (isResponseChangedAgent ? "MFA_STATUS=BYPASS_MFA" : "FALSE");
				}
				else {
					String userName = requestObject.optString("user_name");
					String domainName = requestObject.optString("domain_name");
					String auditType = MFAUtil.getSystemMFAAuditType(typeOfOS,machineMFAUsageScenario);
					boolean isAuditRequired = false;
					// Uses the machine's own domain when the agent sent one that was resolved,
					// otherwise the user's domain.
					String machineDomainName = requestObject.has("MACHINE_DOMAIN_NAME")? requestObject.optString("MACHINE_DOMAIN_NAME") : domainName;
					Long policyId = requestObject.optLong("PolicyId");
					Long userLoginId = requestObject.optLong("LOGIN_ID");
					// The scenario is passed to the trust lookup only for RDP client logons; any
					// other scenario looks up trust with null.
					Integer machineMFATrustedScenarioVal = (mfaUsageScenarioBitVal!=null && mfaUsageScenarioBitVal.intValue() == MFAConstants.MachineMFAUsageScenario.RDP_CLIENT.getBitValue()) ? mfaUsageScenarioBitVal : null;
					boolean isEnforceCheckNeeded = false;
					if (preAuthResult.equals("TRUE")) {
						// MFA is required when any of these holds: the machine name is empty, the
						// policy's trust validity is 0, the system is not trusted for this user
						// and session mapping id, or MFA is enforced on this machine even when
						// trusted. If none holds, the machine-trusted bypass below is used.
						if (StringUtil.isEmpty(machineName) || MFAUtil.getRequiredPCValue(policyId,"ENDPOINT_MFA_TRUST_VALIDITY", "SSPSecurity").equals("0") || !MFAUtil.isSystemTrustedForMFA(userName,domainName,(String)(request.getSession().getAttribute("UNIQUE_MAPPING_ID")), machineMFATrustedScenarioVal) || (MachineMFAHandler.isMFAEnforcedEvenTrusted(machineName, machineDomainName))) {
							JSONArray enrollmentModules = new JSONArray();
							JSONObject enrollmodule = new JSONObject();
							// Policy factor count, defaulting to 1 when the policy has no value.
							int noOfFactors = MFAUtil.getRequiredPCValues(policyId,new JSONArray().put("SYSTEM_MFA_NO_OF_FACTORS"),"SSPSecurity").optInt("SYSTEM_MFA_NO_OF_FACTORS",1);
							JSONArray userTFAProps = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGON", "MACHINE", true);
							enrollmodule.put("NO_OF_FACTORS", noOfFactors);
							enrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
							enrollmodule.put("AUTH_DETAILS", userTFAProps);
							enrollmentModules.put(enrollmodule);
							requestObject.put("ENROLL_MODULES", enrollmentModules);
							// AD security questions are excluded as an enrollment method at this
							// endpoint.
							requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
							requestObject.put("LICENSE_COMPONENT",LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
							// The token is built from requestObject after ENROLL_MODULES is set.
							// Its login id replaces the earlier one, because that id is what
							// license consumption uses below.
							EnrollmentToken enrollmentToken = new EnrollmentToken(userLoginId, policyId, userName, domainName, requestObject);
							userLoginId = enrollmentToken.getLoginId();
							if (!enrollmentToken.isEnrolled()) {
								// Unenrolled action values: 3 forces enrollment, 2 lets the login
								// through without MFA, and any other value returns the
								// MFA-required result.
								int systemMFAUnEnrolledAction = MFAUtil.getRequiredPCValues(policyId,new JSONArray().put("SYSTEM_MFA_UNENROLLED_ACTION"),"SSPSecurity").optInt("SYSTEM_MFA_UNENROLLED_ACTION");
								// Example: with action 3, a Windows agent at 5.8.0 gets
								// MFA_STATUS=FORCE_ENROLL and is marked for license consumption; a
								// Linux agent gets the same reply without the license flag.
								if (systemMFAUnEnrolledAction == 3) {
									isEnforceCheckNeeded = true;
									if(!"Linux".equals(typeOfOS)) {
										isEMFALicenseRequired = true;									
									}
									enforceErrMessage = rb.getString("adssp.configuration.mfa.computer.error.mfa_not_enrolled");
									isAuditRequired = true;
									logger.log(Level.INFO, "User not enrolled for SYSTEM MFA - Force enroll the user");
									result = isResponseChangedAgent? "MFA_STATUS=FORCE_ENROLL" :"TRUE";
								} 
								else if (systemMFAUnEnrolledAction == 2) {
									// Bypass for an unenrolled user is still flagged for the
									// enforcement check, so an enforcing endpoint can turn it into
									// a denial below.
									isEnforceCheckNeeded = true;
									enforceErrMessage = rb.getString("adssp.configuration.mfa.computer.error.mfa_not_enrolled");
									isAuditRequired = true;
									logger.log(Level.INFO, "User not enrolled for SYSTEM MFA - Allow the User Login - MFA Bypass occurs");
									result = isResponseChangedAgent? "MFA_STATUS=BYPASS_MFA" : "FALSE";
								}
								else {
									logger.log(Level.INFO, "User not enrolled for SYSTEM MFA - Deny the User Login process");
									result = isResponseChangedAgent? "MFA_STATUS=ALLOW_MFA" : "TRUE";
								}
							}
							else {
								// Enrolled users will use MFA, so an endpoint MFA license is
								// consumed for them unless enforcement intervenes.
								isEMFALicenseRequired = true;
								result = isResponseChangedAgent? "MFA_STATUS=ALLOW_MFA" : "TRUE";
							}							
						}
						else {
							logger.log(Level.INFO, "Machine trusted, bypassing MFA for the user with LoginID : " + userLoginId + ", from the machine: " + machineName);
							// Trusted machine: enforce-era agents get BYPASS_TRUSTED, the rest a
							// plain bypass.
							result = isEnforceEnabledAgent? "MFA_STATUS=BYPASS_TRUSTED":(isResponseChangedAgent ? "MFA_STATUS=BYPASS_MFA" : "FALSE");
						}
					}
					else if (preAuthResult.equals("ACCOUNT_BLOCKED")) {
						// A blocked account is denied with the blocked-state message in the
						// enforce-era format, whatever the agent version, and the attempt is
						// audited.
						result = "MFA_STATUS=DENY_LOGIN||MFA_STATUS_MSG="+rb.getString("adssp.security.que.rp.ua.page.account.blocked_state")+"||";
						String auditMsg = "adssp.reports.audit_report.user_attempts.error.user_blocked";
						AuditAPI.getInstance().addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), userName, domainName, auditType, auditMsg, -1,policyId);
					} 
					else if (!preAuthResult.equals("FALSE")) {
						isEnforceCheckNeeded = true;
						enforceErrMessage = MFAUtil.processMFAResult(preAuthResult,rb);
					}
					// Enforcement here is looked up by machine name and domain, whereas
					// IS_MFA_ENFORCED above was looked up by the current agent id.
					boolean isMachineEnforced = LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA) && MachineMFAHandler.isEnforced(machineName, machineDomainName);
					// On an enforcing endpoint, a bypass or forced enrollment becomes DENY_LOGIN
					// with the reason for enforce-era agents, or an MFA-required result for older
					// ones.
					if(isEnforceCheckNeeded && isMachineEnforced) {
						logger.log(Level.INFO, "Restricting MFA Bypass/Force Enroll due to Enforcement at Endpoint ");
						enforceErrMessage = "MFA_STATUS_MSG="+enforceErrMessage;
						result = isEnforceEnabledAgent? "MFA_STATUS=DENY_LOGIN||"+enforceErrMessage+"||":(isResponseChangedAgent ? "MFA_STATUS=ALLOW_MFA" : "TRUE");
						if(isAuditRequired) {
							String auditMsg = "adssp.reports.audit_report.user_attempts.error.mfa_notenrolled";
							AuditAPI.getInstance().addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), userName, domainName, auditType, auditMsg, -1,policyId);
						}
					}
					else if(isEMFALicenseRequired){
						try {
							MFAUtil.consumeEMFALicenseIfNot(userLoginId,userName,domainName);
						}
						catch(ADSSPException e) {
							logger.log(Level.INFO,"MFAServlet :: checkForTFA : Error occured during license consumption");
							// When consumption fails on an enforced machine, the reply becomes a
							// denial or MFA-required. On a non-enforced machine the result
							// computed above is kept, and only the message is replaced with the
							// license error.
							if(isMachineEnforced) {
								result =  isEnforceEnabledAgent? "MFA_STATUS=DENY_LOGIN||"+enforceErrMessage+"||":(isResponseChangedAgent ? "MFA_STATUS=ALLOW_MFA": "TRUE");
							}
							enforceErrMessage = MFAUtil.processMFAResult("INSUFFICIENT_USER_LICENSE",rb);
						}
					}
				}
			}
			else if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA) && MachineMFAHandler.isEnforced(machineName,  requestObject.optString("MACHINE_DOMAIN_NAME"))) {
				enforceErrMessage = "MFA_STATUS_MSG="+MFAUtil.processMFAResult("",rb);
				result =  isEnforceEnabledAgent? "MFA_STATUS=DENY_LOGIN||"+enforceErrMessage+"||" : (isResponseChangedAgent ? "MFA_STATUS=BYPASS_MFA" : "FALSE");
			}
			// The only write of the reply, so an exception anywhere above leaves the response body
			// empty and is only logged.
			response.getWriter().println(result);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "checkForTFA : Exception - " + e.getMessage());
		}
	}		

	/**
	 * Answers the newer logon-agent pre-auth query with JSON. It returns result (bypass, allow,
	 * enroll or deny), status_msg, status_code, registry sync values, the offline MFA license flag
	 * and the agent's offline-enrolled user list. The finally block writes the reply whether or
	 * not an exception was caught, so a failure part-way still sends the result reached so far,
	 * starting from bypass.
	 */
	public void doPreAuth(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObj = new JSONObject();
		JSONObject registryValue = new JSONObject();
		String typeOfOS = request.getParameter("OS");
		String result = "bypass";
		String statusMessage = "";
		String statusCode = "";
		boolean isMFAEnforced = false;
		boolean isEMFALicenseRequired = false;
		try {
			// This path uses the logon agent handler's user lookup rather than the private
			// getUserDetails of this class.
			boolean isInputValid = LogonAgentAPIHandler.getUserDetails(request, requestObject);
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String machineName = request.getParameter("machineName");
			String version = request.getParameter("version");
			int[] versionMapInt = LogonAgentInstallationHandler.parseAgentVersion(version);
			Integer mfaUsageScenarioBitVal = MFAUtil.getBitValueForScenario(request.getParameter("mfaUsageScenario"));
			Long userLoginId = null;
			if (isInputValid) {
				CommonUtil.parseRequest(request, requestObject);
				requestObject.put("MFA_MODULE_NAME", "LOGON");
				requestObject.put("MFA_ENDPOINT_NAME", "MACHINE");
				String currentAgentId = LogonAgentAPIHandler.getCurrentAgentId();
				isMFAEnforced = MachineMFAHandler.isEnforced(currentAgentId);
				// Kept in isMFAEnforced as well, because the registry values at the end report it
				// even when input was invalid.
				requestObject.put("IS_MFA_ENFORCED", LogonAgentAPIHandler.isFeatureEnabled(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA) && isMFAEnforced && MFAUtil.isMachineMFAEnabledForUsageScenario(mfaUsageScenarioBitVal));
				String preAuthResult = isMFAConfiguredUser(requestObject);
				boolean isLocalUserAccount = requestObject.optBoolean("isLocalUserAccount");
				// MFA is not enabled for this scenario, so the user may log in without it.
				if ("MFA_NOT_ENABLED_FOR_USAGE_SCENARIO".equalsIgnoreCase(preAuthResult)) {
					result = "bypass";
					statusMessage = "Bypass Permitted since MFA not Enabled for this Scenario";
				}
				else if(isLocalUserAccount && Long.valueOf(requestObject.optLong("LOGIN_ID")).equals(0L) && (preAuthResult.equalsIgnoreCase("deny") || preAuthResult.equalsIgnoreCase("bypass"))) {
					statusCode = MFAUtil.getMFAErrorCode("");
					statusMessage = rb.getString(MFAUtil.getMFAErrorMsg(statusCode));
					result = preAuthResult;
				}
				else {
					String userName = requestObject.optString("user_name");
					String domainName = requestObject.optString("domain_name");
					String auditType = MFAUtil.getSystemMFAAuditType(typeOfOS , requestObject.optString("mfaUsageScenario"));
					boolean isAuditRequired = false;
					Long policyId = requestObject.optLong("PolicyId");
					userLoginId = requestObject.optLong("LOGIN_ID");
					boolean isEnforceCheckNeeded = false;
					if (preAuthResult.equals("TRUE")) {
						// The session's mapping id is needed by the trust check, which reads it
						// from requestObject.
						requestObject.put("UNIQUE_MAPPING_ID", request.getSession().getAttribute("UNIQUE_MAPPING_ID"));
						// Trusted request: bypass with the MACHINE_TRUSTED status code.
						if (MachineMFAHandler.isMFARequestTrusted(requestObject)) {
							logger.log(Level.INFO, "Machine trusted, bypassing MFA for the user with LoginID : " + userLoginId + ", from the machine: " + machineName);
							result = "bypass"; statusCode = MFAUtil.getMFAErrorCode("MACHINE_TRUSTED");
							statusMessage = "MFA Bypass at Endpoint since Machine Trusted By User";
						} 
						else {						
							JSONArray enrollmentModules = new JSONArray();
							JSONObject enrollmodule = new JSONObject();
							int noOfFactors = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("SYSTEM_MFA_NO_OF_FACTORS"), "SSPSecurity").optInt("SYSTEM_MFA_NO_OF_FACTORS", 1);
							JSONArray userTFAProps = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGON", "MACHINE", true);
							enrollmodule.put("NO_OF_FACTORS", noOfFactors);
							enrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
							enrollmodule.put("AUTH_DETAILS", userTFAProps);
							
							// A separate copy of the module is taken before the compatibility
							// adjustment. If the agent cannot use the configured authenticators
							// and the adjustment throws, that copy is merged back through
							// mergeJSON.
							JSONObject copyOfEnrollModule = new JSONObject(enrollmodule.toMap());
							try {
								MFAUtil.handleLogonAgentCompatibilityForEnrollmentModule(typeOfOS, version, MachineMFAHandler.MACHINE_MFA_SUPPORTED_AUTHS_MAP, enrollmodule);
							}
							catch(Exception exception) {
								logger.log(Level.INFO,"Agent not upgraded to use configured authenticator. Redirecting to not enrolled page.");
								JSONUtil.mergeJSON(copyOfEnrollModule, enrollmodule, false);
							}					

							enrollmentModules.put(enrollmodule);			

							// An offline login module is added only when the offline MFA feature
							// is enabled, the agent version meets the thresholds for its OS (6.3.0
							// or 3.0.0, none for the middle one), and the policy lists offline
							// authenticators.
							if(LogonAgentAPIHandler.isFeatureEnabled(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA)) {
								Boolean isOfflineMfaEnabled =  LogonAgentInstallationHandler.isAgentVersionSupported(versionMapInt, typeOfOS, new int[]{6,3,0}, null, new int[]{3,0,0});

								if(isOfflineMfaEnabled) {
									JSONArray offlineMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "OFFLINE_LOGIN", "MACHINE", true);
									if(offlineMfaAuthDetails.length() > 0) {
										JSONObject offlineEnrollmodule = new JSONObject();

										// parseInt throws if the policy value is not numeric. The
										// outer catch then logs it and the finally block replies
										// with the default bypass.
										int offlineNoOfFactors = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings"));
										offlineEnrollmodule.put("NO_OF_FACTORS", offlineNoOfFactors);
										offlineEnrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
										offlineEnrollmodule.put("AUTH_DETAILS", offlineMfaAuthDetails);
										enrollmentModules.put(offlineEnrollmodule);	
									}	
								}
							}
							else {
								logger.log(Level.INFO,"MFAServlet :: doPreAuth : feature is not allowed for the current license : Offline MFA ");	
							}				    	
							requestObject.put("ENROLL_MODULES", enrollmentModules);
							requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
							requestObject.put("LICENSE_COMPONENT", LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
							EnrollmentToken enrollmentToken = new EnrollmentToken(userLoginId, policyId, userName, domainName, requestObject);
							// Both enrollment actions are read in one call; a missing value reads
							// as 0.
							JSONObject policyValues = MFAUtil.getRequiredPCValues(policyId,new JSONArray().put("SYSTEM_MFA_PARTIAL_ENROLL_ACTION").put("SYSTEM_MFA_UNENROLLED_ACTION"),"SSPSecurity");
							int systemMFAPartialEnrollAction = policyValues.optInt("SYSTEM_MFA_PARTIAL_ENROLL_ACTION");
							int systemMFAUnEnrolledAction = policyValues.optInt("SYSTEM_MFA_UNENROLLED_ACTION");
							// Partial enrollment counts only when the partial action is non-zero
							// and the user is partially but not fully enrolled.
							Boolean isUserPartiallyEnrolled = systemMFAPartialEnrollAction != 0 && enrollmentToken.isPartiallyEnrolled() && !enrollmentToken.isEnrolled();
							userLoginId = enrollmentToken.getLoginId();
							// Partial action 3 forces enrollment and 1 requires MFA (allow). Any
							// other non-zero value matches neither branch, leaves the default
							// bypass, and skips the enforcement check.
							if(isUserPartiallyEnrolled) {
								if(systemMFAPartialEnrollAction == 3) {
									if(!"Linux".equals(typeOfOS)) {
										isEMFALicenseRequired = true;									
									}
									statusMessage = rb.getString("adssp.configuration.mfa.computer.error.mfa_not_enrolled");
									isAuditRequired = true;
									logger.log(Level.INFO, "User partially enrolled for SYSTEM MFA - Force enroll the user");
									result = "enroll";
								} 
								else if(systemMFAPartialEnrollAction == 1){
									logger.log(Level.INFO, "User partially enrolled for SYSTEM MFA - Deny the User Login process");
									result = "allow";
								}
							}
							else if (!enrollmentToken.isEnrolled()) {
								// Local accounts are never forced to enroll. Example: a local
								// account with unenrolled action 3 matches neither of the first
								// two branches and gets allow.
								if(!isLocalUserAccount && (systemMFAUnEnrolledAction == 3)) {
									if(!"Linux".equals(typeOfOS)) {
										isEMFALicenseRequired = true;									
									}
									isEnforceCheckNeeded = true;
									statusMessage = rb.getString("adssp.configuration.mfa.computer.error.mfa_not_enrolled");
									isAuditRequired = true;
									logger.log(Level.INFO, "User not enrolled for SYSTEM MFA - Force enroll the user");
									result = "enroll";
								} 
								else if (systemMFAUnEnrolledAction == 2) {
									// Action 2 bypasses MFA but asks for the enforcement check, so
									// an enforced agent can turn it into deny.
									isEnforceCheckNeeded = true;
									statusMessage = rb.getString("adssp.configuration.mfa.computer.error.mfa_not_enrolled");
									isAuditRequired = true;
									logger.log(Level.INFO, "User not enrolled for SYSTEM MFA - Allow the User Login - MFA Bypass occurs");
									result = "bypass";
								} 
								else {
									logger.log(Level.INFO, "User not enrolled for SYSTEM MFA - Deny the User Login process");
									result = "allow";
								}
							}
							else {
								// Fully enrolled users go to MFA and need an endpoint MFA license.
								isEMFALicenseRequired = true;
								result = "allow";
							}
						}
					}
					else if (preAuthResult.equals("ACCOUNT_BLOCKED")) {
						// A blocked account is denied outright and audited with the blocked-state
						// message.
						result = "deny";
						String auditMsg = "adssp.reports.audit_report.user_attempts.error.user_blocked";
						AuditAPI.getInstance().addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), userName, domainName, auditType, auditMsg, -1,policyId);
						statusMessage = rb.getString("adssp.security.que.rp.ua.page.account.blocked_state");
					} 
					else if (!preAuthResult.equals("FALSE")) {
						isEnforceCheckNeeded = true;
						statusCode = MFAUtil.getMFAErrorCode(preAuthResult);
						statusMessage= rb.getString(MFAUtil.getMFAErrorMsg(statusCode));
					}
					// Enforcement here is looked up by the current agent id, not by machine name
					// as in checkForTFA.
					boolean isMachineEnforced = LogonAgentAPIHandler.isFeatureEnabled(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA) && MachineMFAHandler.isEnforced(LogonAgentAPIHandler.getCurrentAgentId());						
					if(isEnforceCheckNeeded && isMachineEnforced) {
						logger.log(Level.INFO, "Restricting MFA Bypass/Force Enroll due to Enforcement at Endpoint ");
						// An enforced agent denies instead of bypassing or force-enrolling; an
						// audit entry is added only for the not-enrolled cases.
						result = "deny";
						if(isAuditRequired) {
							String auditMsg = "adssp.reports.audit_report.user_attempts.error.mfa_notenrolled";
							AuditAPI.getInstance().addUserAttemptsAuditLog(request.getRemoteAddr(), SelfServiceUtil.getSSPAccessMode(requestObject), userName, domainName, auditType, auditMsg, -1,policyId);
						}
					}
					else if(isEMFALicenseRequired){
						// Consumption failure denies only on an enforced agent. Otherwise the
						// result stands and the reply carries the insufficient-license code and
						// message.
						try {
							MFAUtil.consumeEMFALicenseIfNot(userLoginId,userName,domainName);
						}
						catch(ADSSPException e) {
							logger.log(Level.INFO,"MFAServlet :: doPreAuth : Error occured during license consumption");
							if(isMachineEnforced) {
								result = "deny";
							}
							statusCode = MFAUtil.getMFAErrorCode("INSUFFICIENT_USER_LICENSE");
							statusMessage= rb.getString(MFAUtil.getMFAErrorMsg(statusCode));
						}
					}
				}
			}
			else if(LogonAgentAPIHandler.isFeatureEnabled(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA) && MachineMFAHandler.isEnforced(LogonAgentAPIHandler.getCurrentAgentId()) && StringUtil.isEmpty(requestObject.optString("DOMAIN_NAME")) && !request.getParameter("mfaUsageScenario").equalsIgnoreCase("RDP_CLIENT")) {
				statusCode = MFAUtil.getMFAErrorCode("");
				statusMessage = rb.getString(MFAUtil.getMFAErrorMsg(statusCode));
				result = "deny";
			}
			boolean isMFAModLicensed = LogonAgentAPIHandler.isFeatureEnabled(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA);
			// Reports the offline MFA feature state as the string true or false.
			responseObj.put("is_mfa_licensed" , String.valueOf(isMFAModLicensed));
			// A user with no known login id, or without the endpoint MFA component license, has
			// their offline enrollment removed for this agent. The list is read afterwards, so the
			// removal is reflected in it.
			Boolean isUserLicensedForEMFA = userLoginId != null && userLoginId > 0 ? LicenseComponentUtil.isUserLicensedForComponent(userLoginId, LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()) : false;
			if(!isUserLicensedForEMFA){
				OfflineMFAHandler.removeUserEnrollment(userLoginId, LogonAgentAPIHandler.getCurrentAgentId());
			}
			JSONArray enrolledUsersList = OfflineMFAHandler.getEnrolledUserList(LogonAgentAPIHandler.getCurrentAgentId());
			if(enrolledUsersList != null) {				
				responseObj.put("offline_enrolled_users_list",enrolledUsersList);
			}	
			// Registry sync values are sent only to Windows agents at 6.12.0 or later when
			// registry sync is enabled, and they carry the agent's enforcement state.
			if ("Windows".equalsIgnoreCase(typeOfOS) && ADSSPPersUtil.isRegistrySyncEnabled() && (LogonAgentInstallationHandler.isAgentVersionSupported(versionMapInt, new int[]{6,12,0}))) {
				registryValue = getRegistrySyncValues();
				registryValue.put("IsMFAEnforced", Boolean.toString(isMFAEnforced));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "doPreAuth : Exception - " + e.getMessage());
		}
		finally {
			responseObj.put("result",result);
			responseObj.put("status_msg",statusMessage);
			responseObj.put("status_code", statusCode);
			responseObj.put("REGISTRY_VALUES", registryValue);
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
		}
	}


	/**
	 * Builds the registry sync map by pairing each customization property name with the agent
	 * parameter name at the same index. Both arrays are walked by one index bounded by the
	 * property list, so the two lists must stay aligned in order. Entries with an empty value are
	 * left out.
	 */
	public static JSONObject getRegistrySyncValues() {
		JSONObject registryValue = new JSONObject();
		Properties customProps = GinaUtil.getAgentCustomizationParams();
		String[] customPropList = LogonAgentUtils.REGISTRY_SYNC_PROPS;
		String[] agentInstallParams = LogonAgentUtils.REGISTRY_SYNC_PARAMS;
		for (int i=0; i<customPropList.length; i++) {
			if (customProps.get(customPropList[i])!=null) {
				// Each matched property is taken out of the customization Properties with remove
				// while its value is read.
				String customPropValue = customProps.remove(customPropList[i]).toString();
				if (customPropValue != null && !customPropValue.equalsIgnoreCase("")) {
					registryValue.put(agentInstallParams[i], customPropValue);
				}
			}
		}
		return registryValue;
	}

	/**
	 * Decodes the Base64 loginName and domain parameters and resolves them to a known user name
	 * and domain in requestObject. It returns true only when both are non-empty after resolution.
	 * The optional machine domain is resolved the same way but does not affect the return value.
	 */
	private static boolean getUserDetails(HttpServletRequest request, JSONObject requestObject) throws JSONException, IOException {

		String loginName = request.getParameter("loginName");
		String domain = request.getParameter("domain");
		String machineDomain = request.getParameter("machineDomainName");
		// The MIME decoder ignores line separators and characters outside the Base64 alphabet, so
		// wrapped input from agents decodes cleanly.
		byte[] decodedDomain = java.util.Base64.getMimeDecoder().decode(domain);
		String domainName = new String(decodedDomain);
		byte[] decodedName = java.util.Base64.getMimeDecoder().decode(loginName);
		String userName = new String(decodedName);	    
		boolean isInputValid = false;
		if (!StringUtil.isEmpty(userName)) {
			// A name containing @ or a backslash is split by getLogonNameFromUPN, and the domain
			// found there replaces the decoded domain parameter.
			if (userName.contains("@") || userName.contains("\\")) {
				Hashtable h = UserUtil.getLogonNameFromUPN(userName);
				userName = (String) h.get("userName");
				domainName = (String) h.get("domainName");
			} 
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			// The domain is normalized to the stored DOMAIN_NAME. An unknown domain becomes an
			// empty string, which makes the input invalid.
			domainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME",null) : "";
			isInputValid = !StringUtil.isEmpty(userName) && !StringUtil.isEmpty(domainName);
		} 
		if (isInputValid) {
			requestObject.put("user_name", userName);
			requestObject.put("domain_name", domainName);
		}
		if(machineDomain != null) {
			byte [] decodedMachineDomain = java.util.Base64.getMimeDecoder().decode(machineDomain);
			String machineDomainName = new String(decodedMachineDomain);
			if (!machineDomainName.isEmpty()) {
				JSONObject domainDetails = DomainHandler.getDomainDetails(machineDomainName);
				// Unlike the user's domain, an unknown machine domain is kept as decoded rather
				// than cleared.
				machineDomainName = domainDetails.has("DOMAIN_NAME") ? domainDetails.optString("DOMAIN_NAME",null) : machineDomainName;
				requestObject.put("MACHINE_DOMAIN_NAME", machineDomainName);
			}
		}
		return isInputValid;
	}

	/**
	 * Sorts a user for an MFA endpoint. It returns TRUE (MFA applies), ACCOUNT_BLOCKED,
	 * ACCOUNT_RESTRICTED, MFA_NOT_CONFIGURED, MFA_NOT_ENABLED_FOR_USAGE_SCENARIO, AD_UNREACHABLE,
	 * deny or bypass for unknown local accounts, or a product or user license error. It needs
	 * user_name and domain_name in requestObject, and as side effects stores PolicyId (when a
	 * policy is found) and LOGIN_ID there.
	 */
	public String isMFAConfiguredUser(JSONObject requestObject) throws Exception {
		String result = "FALSE";
		String userName = requestObject.getString("user_name");
		boolean isLocalUserAccount = requestObject.optBoolean("isLocalUserAccount");
		String domainName = requestObject.getString("domain_name");
		String licenseErrorMsg = "";
		Boolean isUserAllowedForMFA = false;
		// May be null for a user the server does not know; the local-account branch below relies
		// on that.
		Long userLoginId = UserUtil.getLoginId(userName, domainName);
		try {
			// A license check that throws leaves the user not allowed, and its message later
			// decides between the product and the user license error.
			isUserAllowedForMFA = MFAUtil.isEMFALicensed(userLoginId);
		}
		catch(ADSSPException e) {
			licenseErrorMsg = e.getMessage();
		}
		if(isUserAllowedForMFA) {
			String objectGUID = "";
			JSONObject policyObj = new JSONObject();
			// Local accounts use the local-user policy and get no object GUID, so the restriction
			// check below is skipped for them.
			if(isLocalUserAccount) {
				policyObj.put("policyId", PolicyHandler.getLocalUserPolicyID());
			}
			else {
				policyObj = PolicyHandler.checkPermission(domainName, userName);
				objectGUID = UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");
			}

			if (!isLocalUserAccount && PolicyHandler.isUserRestricted(objectGUID)) {
				result = "ACCOUNT_RESTRICTED";
				logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : Restricted User Account");
			}
			else if (policyObj != null && !policyObj.has("eSTATUS") && policyObj.has("policyId")) {
				Long policyId = policyObj.getLong("policyId");
				String mfaModuleName = requestObject.optString("MFA_MODULE_NAME", null);
				String mfaEndpointName = requestObject.optString("MFA_ENDPOINT_NAME", null);
				requestObject.put("PolicyId", policyId);
				JSONArray mfaConfigProps = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true,mfaModuleName,mfaEndpointName,true);
				boolean isMFAConfigured = mfaConfigProps != null && mfaConfigProps.length() > 0;
				Integer mfaUsageScenarioBitVal = MFAUtil.getBitValueForScenario(requestObject.optString("mfaUsageScenario"));
				// && binds tighter than ||, so MFA is enabled when IS_MFA_ENFORCED is true (or
				// absent, default true), or when methods are configured and the policy enables the
				// scenario. Example: IS_MFA_ENFORCED false with no configured methods gives
				// MFA_NOT_ENABLED_FOR_USAGE_SCENARIO.
				boolean isMFAEnabledForScenario = requestObject.optBoolean("IS_MFA_ENFORCED",true) || isMFAConfigured && MFAUtil.isMachineMFAEnabledForUsageScenario(policyId,mfaUsageScenarioBitVal);
				if(isMFAEnabledForScenario) {
					if (isLocalUserAccount && userLoginId == null) {
						// A local account unknown to the server is denied when MFA is enforced or
						// not set, and bypassed otherwise.
						result = requestObject.optBoolean("IS_MFA_ENFORCED",true)?"deny":"bypass";
						logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : Local user account is not available in Server. MFA will be " + result);
					} 
					else if (isMFAConfigured) {
						if (MFAUtil.isUserBlocked(policyId, userLoginId)) {
							result = "ACCOUNT_BLOCKED";
							logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : User Account is Blocked");
						} else {
							result = "TRUE";
						}
					} else {
						result = "MFA_NOT_CONFIGURED";
						logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : MFA not configured for user policy");
					}
				}
				else {
					result = "MFA_NOT_ENABLED_FOR_USAGE_SCENARIO";
					logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : MFA not enabled for this usage scenario");
				}
			}
			else if (policyObj != null && !policyObj.has("eSTATUS")) {
				if(requestObject.has("IS_MFA_ENFORCED") && !requestObject.optBoolean("IS_MFA_ENFORCED")) {
					result = "MFA_NOT_ENABLED_FOR_USAGE_SCENARIO";
					logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : User not part of any policy and MFA not enabled for this usage scenario");
				}
				else {
					result = "MFA_NOT_CONFIGURED";
					logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : User not part of any policy");
				}
			}
			else {
				// A null policy reply or one carrying eSTATUS is reported as the directory being
				// unreachable.
				result = "AD_UNREACHABLE";
				logger.log(Level.INFO, "MFAServlet :: isMFAConfiguredUser : " + (policyObj != null && policyObj.has("eSTATUS") ? policyObj.optString("eSTATUS", null) : "PolicyHandler.checkPermission failed with error or no policyId"));
			}
		}
		else {
			if("EMFA_ADDON_NOT_PURCHASED".equalsIgnoreCase(licenseErrorMsg)) {
				result = "INSUFFICIENT_PRODUCT_LICENSE";
			}
			else {
				result = "INSUFFICIENT_USER_LICENSE";	
			}			
		}
		// Unknown or non-positive login ids are stored as 0, which callers test for.
		requestObject.put("LOGIN_ID", userLoginId != null && userLoginId > 0 ? userLoginId.longValue() : 0L);
		return result;
	}

	/* Tells the OWA module whether MFA is required for the user */
	public void checkForOWAMFA(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// Replies with a JSON status, where TRUE means the OWA module must run MFA and FALSE lets
		// the login through.
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			String moduleVersion = request.getParameter("version");
			int[] versionMapInt = OWAMFAHandler.parseModuleVersion(moduleVersion);
			int[] supportedMapInt = new int[] {1,5,0,0};
			boolean isModuleVersionSupported = OWAMFAHandler.isModuleVersionSupported(versionMapInt,supportedMapInt);				 
			// && binds tighter than ||, so the request is served when either the old-module clause
			// or the authorized-new-module clause holds.
			if(!isModuleVersionSupported && !OWAMFAHandler.isDeprecatedAPIsRestricted() || (isModuleVersionSupported && OWAMFAHandler.isAPIAuthorized(request))) {							
				String result = "FALSE";
				boolean isInputValid = getUserDetails(request, requestObject);
				if (isInputValid) {
					CommonUtil.parseRequest(request, requestObject);
					requestObject.put("MFA_MODULE_NAME", "LOGIN");
					requestObject.put("MFA_ENDPOINT_NAME", "OWA");
					// OWA sets no IS_MFA_ENFORCED, so isMFAConfiguredUser treats MFA as enforced
					// for the scenario check.
					result = isMFAConfiguredUser(requestObject);
					String userName = requestObject.optString("user_name");
					String domainName = requestObject.optString("domain_name");
					Long policyId = requestObject.optLong("PolicyId");
					Long userLoginId = requestObject.optLong("LOGIN_ID");
					if (result.equalsIgnoreCase("ACCOUNT_BLOCKED")) {
						logger.log(Level.INFO, "OWA Blocked for the user: "+StringUtil.maskValue(userName) +"@"+StringUtil.maskValue(domainName));
						// A blocked account is reported as TRUE, so the module still requires MFA
						// instead of letting the login through.
						result = "TRUE";
					} 
					else if (result.equals("TRUE")) {
						String trustCookie = request.getParameter("ADSSPTrustCookie");
						// A trust cookie bypasses MFA only if present, if the policy's OWA trust
						// validity is not 0, and if it is valid for this user and domain.
						if (!StringUtil.isEmpty(trustCookie) && !MFAUtil.getRequiredPCValue(policyId,"OWA_MFA_TRUST_VALIDITY","SSPSecurity").equals("0")
								&& OWAMFAHandler.isValidMFATrustPresent(request, userName, domainName, trustCookie)) {
							logger.log(Level.INFO, "OWA browser trusted, bypassing MFA for the user: " + userName + "@" + domainName);
							result = "FALSE";
						} 
						else {
							JSONArray enrollmentModules = new JSONArray();
							JSONObject enrollmodule = new JSONObject();
							JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,new JSONArray().put("OWA_MFA_NO_OF_FACTORS").put("OWA_MFA_BYPASS_NOTENROLLED"),"SSPSecurity");
							// OWA factor count defaults to 1, and the bypass-not-enrolled setting
							// reads false when absent.
							int noOfFactors = colValues.optInt("OWA_MFA_NO_OF_FACTORS",1);
							Boolean isMFABypassForNotEnrolled = colValues.optBoolean("OWA_MFA_BYPASS_NOTENROLLED");
							JSONArray userTFAProps = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "OWA", true);
							enrollmodule.put("NO_OF_FACTORS", noOfFactors);
							enrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID);
							enrollmodule.put("AUTH_DETAILS", userTFAProps);
							enrollmentModules.put(enrollmodule);
							requestObject.put("ENROLL_MODULES", enrollmentModules);
							// Security questions and FIDO are excluded as enrollment methods for
							// OWA.
							requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID).put(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID));
							requestObject.put("LICENSE_COMPONENT",LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
							EnrollmentToken enrollmentToken = new EnrollmentToken(userLoginId, policyId, userName, domainName, requestObject);		
							userLoginId = enrollmentToken.getLoginId();
							// A partially enrolled user is treated like an enrolled one only when
							// bypass-for-not-enrolled is on and the token says the user can still
							// enroll.
							Boolean isEnrollmentAllowed = isMFABypassForNotEnrolled && enrollmentToken.isPartiallyEnrolled() && enrollmentToken.isAbleToEnroll();
							if (enrollmentToken.isEnrolled() || isEnrollmentAllowed) {
								try {
									// A failure to consume the license bypasses MFA for this login
									// rather than requiring it.
									MFAUtil.consumeEMFALicenseIfNot(userLoginId,userName,domainName);
								}
								catch(ADSSPException e) {
									logger.log(Level.INFO,"MFAServlet :: checkForOWAMFA : Error occured during license consumption - bypassing MFA for the user: " + userName + "@" + domainName);
									result = "FALSE";
								}
							}
							else {
								// Not enrolled: bypass if the policy allows it; otherwise result
								// stays TRUE and the module requires MFA.
								if(isMFABypassForNotEnrolled) {
									result = "FALSE";
									logger.log(Level.INFO, "OWA MFA - Bypassing MFA for not enrolled user - User Name : " + StringUtil.maskValue(userName) +"@"+ StringUtil.maskValue(domainName));
								}
								else {
									logger.log(Level.INFO, "OWA MFA - User is Not Enrolled/Partially Enrolled and the account is denied for Enrollment Action - User Name : " +  StringUtil.maskValue(userName) +"@"+ StringUtil.maskValue(domainName));
								}
							}       
						}
					}
					else {
						// Every other result, such as MFA_NOT_CONFIGURED, AD_UNREACHABLE or a
						// license error, lets the login through without MFA.
						result = "FALSE";
					}
				}
				responseObject.put("status", result);
			}
			else {
				// An unauthorized new module gets API_AUTH_FAILED, while an old module blocked by
				// the deprecated-API restriction gets TRUE.
				responseObject.put("status",isModuleVersionSupported ? "API_AUTH_FAILED" : "TRUE");
			}
			// Written inside the try, so an exception above leaves the response body empty and is
			// only logged.
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());	
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "checkForOWAMFA : Exception - " + e.getMessage());
		}
	}

	/**
	 * Reports whether the session already holds a Duo v4 response. getSession creates a session
	 * when none exists, so the call always has one to check.
	 */
	public void checkDuoV4Status(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException {
		JSONObject responseObject = new JSONObject();
		HttpSession session = request.getSession();
		try {
			responseObject.put("DUO_V4_AUTH_STATUS", DUOAuthenticator.hasDuoV4Response(session));
		}
		catch (Exception e)
		{
			responseObject.put("eSTATUS", e.getMessage());
			logger.log(Level.SEVERE,e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Clears the Duo v4 state kept in the session and replies with an empty JSON object, or with
	 * eSTATUS if clearing failed.
	 */
	public void clearDuoV4Status(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException {
		JSONObject responseObject = new JSONObject();
		HttpSession session = request.getSession();
		try {
			DUOAuthenticator.clearDuoV4State(session);
		}
		catch (Exception e)
		{
			responseObject.put("eSTATUS", e.getMessage());
			logger.log(Level.SEVERE,e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Liveness check that returns success and the server's current time in milliseconds.
	 */
	public void ping(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject responseObject = new JSONObject();
		try {
			responseObject.put("sSTATUS",  "success");
			responseObject.put("time", System.currentTimeMillis());
		} 
		catch (Exception exception) {
			responseObject.put("eSTATUS", exception.getMessage());
			logger.log(Level.SEVERE, exception.getMessage());
		}
		CommonUtil.setResponseJSON(request, response, responseObject);
	}
}
