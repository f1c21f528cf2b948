/*
 * Serves the HTTP endpoints a machine logon agent calls: registering the machine and issuing its
 * access key, checking passwords against the password policy, returning policy text, dictionary
 * data and RSA keys, and starting and finishing the machine-login MFA web flow. Most methods read
 * request parameters, look the user or agent up through the server handlers, and write one JSON
 * object, usually with a "result" field, through CommonUtil.setResponseJSON. loadwebclient instead
 * fills HTTP session and request attributes, then forwards to an error page or to
 * MachineMFAResponse.cc, or redirects to the authVerify page. addOfflineEnrollment reads several
 * of those session attributes back (ENROLLMENT_TOKEN, IS_PASSWORD_VERIFIED_FOR_ENROLLMENT,
 * CURRENT_LOGON_AGENT_ID, USER_SID), so it depends on that flow having run in the same session.
 */
package com.calvodex.adssp.client.api;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentAPIHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.login.util.LoginUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonAgentAPIServlet {

	/**
	 * Shared by every method, including the anonymous threads started from validatePPE and
	 * loadwebclient.
	 */
	private static Logger logger = Logger.getLogger(LogonAgentAPIServlet.class.getName());
	
	/**
	 * Lazily created singleton; volatile is needed so the double-checked locking in getInstance
	 * never hands another thread a partly built object.
	 */
	private static volatile LogonAgentAPIServlet instance = null;
	
	/**
	 * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
	 * check inside the lock stops two threads that both saw null from creating two instances.
	 */
	public static LogonAgentAPIServlet getInstance() {
		
		if(instance == null){
			
			synchronized (LogonAgentAPIServlet.class) {
				
				if(instance == null) {
					instance = new LogonAgentAPIServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Registers the calling machine and returns its agent id with an encrypted access key. Unlike
	 * the other endpoints this one is static, so callers use it without getInstance. The finally
	 * block writes the response on every path, including after an exception.
	 */
	public static void generateAccessKey(HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		JSONObject responseObject = new JSONObject();
		
		String result = "";
		try {
			String machineName = (String) request.getParameter("machineName");
			String domainName = (String) request.getParameter("domainName");
			String agentVersion = (String) request.getParameter("version");
			String osType = (String) request.getParameter("osType");
			
			// The flag defaults to true when the parameter is absent; when present,
			// Boolean.parseBoolean treats any value other than a case-insensitive "true" as false,
			// so "yes" registers a non-domain machine.
			boolean isDomainMachine = (boolean) ((request.getParameter("isDomainMachine")!=null) ? Boolean.parseBoolean(request.getParameter("isDomainMachine")) : true);
			
			logger.log(Level.INFO, "Going to generate Access Key for the machine - " + machineName + " , domainName - " + domainName +  ", Agent version - " + agentVersion);
			
			// Both names must be non-empty; otherwise nothing is registered and "result" is sent
			// as the empty string.
			if(!(StringUtil.isEmpty(domainName) || StringUtil.isEmpty(machineName))) {
				
				String agentId = "";
				if(isDomainMachine) {
					// The agent's domain name is normalised first, so the existence check and the
					// stored details use the server's form of the name.
					domainName = DomainHandler.getMatchingDomainName(domainName);
				
					if(DomainHandler.isDomainExist(domainName)) {
						agentId = LogonAgentAPIHandler.updateAgentComputerDetails(machineName, domainName, agentVersion, osType, agentId);
					}
					else {
						logger.log(Level.SEVERE, "LogonAgentAPIServlet :: generateAccessKey : Domain is not available.");
						result = "DOMAIN_NOT_AVAILABLE";
					}
				}
				else{
					// Non-domain machines are only accepted when the local-user feature is on;
					// when it is off the same DOMAIN_NOT_AVAILABLE code as for an unknown domain
					// is returned.
					if(ADSSPPersUtil.isLocalUserFeatureEnabled()) {
						// OS id stays 0 when OS_NAME is missing or empty; otherwise the trimmed
						// name is looked up.
						Long osId = 0L;
						if(!StringUtil.isEmpty(request.getParameter("OS_NAME"))){
							String osName = request.getParameter("OS_NAME").trim();
							osId = LogonAgentInstallationHandler.getOsId(osName);
						}
						agentId = LogonAgentAPIHandler.addNonDomainJoinedAgentComputerDetails(machineName, domainName, agentVersion, osType, osId, agentId);
					}
					else{
						logger.log(Level.SEVERE, "LogonAgentAPIServlet :: generateAccessKey : Local User Settings not enabled.");
						result = "DOMAIN_NOT_AVAILABLE";
					}
				}
				// An empty agent id means registration did not happen, so "result" keeps its
				// earlier value ("" or DOMAIN_NOT_AVAILABLE) and no agent_props are sent.
				if(!StringUtil.isEmpty(agentId)) {
					JSONObject accessKeyDetails = new JSONObject();
					accessKeyDetails.put("agent_id", agentId);
					// The access key derived for the agent id is encrypted before it goes into the
					// response.
					accessKeyDetails.put("agent_access_key", LogonAgentUtils.encryptKey(LogonAgentUtils.getAccessKey(agentId)));
					responseObject.put("agent_props", accessKeyDetails);	
					result = "success";
				}
			}
		} 
		catch (Exception e) {
			result = "failure";
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getAccessKey : Exception - ", e.getMessage());
		}
		finally {
			responseObject.put("result", result);
			CommonUtil.setResponseJSON(response, responseObject.toString());
		}
	}

	/**
	 * Checks a password against the user's password policy, choosing how the password arrives: as
	 * a "password" parameter when isSSLEnabled is present, or as encrypted hash data (hData)
	 * otherwise. The user lookup runs before the try, so its exceptions propagate to the caller
	 * instead of producing an EXCEPTION status.
	 */
	public void validatePPE(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		JSONObject responseObject = new JSONObject();
		String domainName = (String) request.getParameter("domainName");
		JSONObject result = LogonAgentAPIHandler.validateUserForPPE((String) request.getParameter("loginName"), domainName);
		String password = "";
		String status = "failure";
		String statusMsg = "";
		
		try {
			if("success".equalsIgnoreCase(result.optString("STATUS"))) {
				Long policyId = result.getLong("POLICY_ID");
				String loginName = result.optString("LOGIN_NAME",null);
				logger.log(Level.INFO, String.valueOf(policyId));
				if(request.getParameter("isSSLEnabled") != null) {
					password = request.getParameter("password");
					JSONObject ppeResult = new JSONObject();
					String usageScenario = request.getParameter("pwdVerificationScenario");
					
					// The policy check runs when no scenario is sent, for CHANGE_PWD, or when
					// force-change is enabled for machine login in the policy; otherwise ppeResult
					// stays an empty object, its three optString calls give null, org.json's put
					// drops null values, and the response carries an empty ppe_props with result
					// "success".
					if(usageScenario == null || "CHANGE_PWD".equalsIgnoreCase(usageScenario) || PPEHandler.isForceCpEnabledForUsageScenario(PPEHandler.EnforceLoginPPEScenario.MACHINE_LOGIN.getBitValue(), policyId)) {
						// The agent id is the text before the first colon in the second
						// space-separated token of the Authorization header; for "Basic
						// agent42:secret" it is "agent42".
						String agentId = request.getHeader("Authorization").split(" ")[1].split(":")[0];
						// When a scenario is sent, the password arrives encrypted with the agent's
						// access key and is decrypted here; requests without a scenario carry it
						// as is.
						password = (usageScenario != null) ? LogonAgentUtils.getDecryptedText(password, LogonAgentUtils.getAccessKey(agentId)) : password;
						ppeResult = PPEHandler.getPwdPolicyResultForAgent(password,"",policyId, loginName, request);
						
						// A failed check during machine login starts a background thread to
						// enforce a password change, so the response is not held up by it;
						// loginName, result and policyId are captured by the thread and are never
						// reassigned.
						if("MACHINE_LOGIN".equalsIgnoreCase(usageScenario) && !ppeResult.getBoolean("pwdCheckResult")) {
							new Thread() {
								@Override
								public void run(){
									PPEHandler.enforceCPForMachine(loginName, result.optString("DOMAIN_NAME",""), result.optString("objectSID",""), policyId);
								}
							}.start();
						}
					}
					
					JSONObject checkResult = new JSONObject();
					// The same three fields are copied in both branches; "isHIBPSatified" is the
					// key as read from the policy result.
					checkResult.put("HIBPCheckResult",ppeResult.optString("isHIBPSatified",null));
					checkResult.put("PPECheckResult",ppeResult.optString("isPPESatisfied",null));
					checkResult.put("PWDCheckResult",ppeResult.optString("pwdCheckResult",null));
					responseObject.put("ppe_props", checkResult);
					status = "success";
				}
				else if(request.getParameter("hData") != null) {
					// The password is rebuilt from the uniqueID, hSecKey and hData parameters;
					// getEncryptionKey is the method here that hands the agent a UNIQUE_ID. An
					// empty result is reported as INTERNAL_ERROR.
					password = SecurityHandler.decryptSecureHashes(request.getParameter("uniqueID"), request.getParameter("hSecKey"), request.getParameter("hData"));
					if(!StringUtil.isEmpty(password)) {
						JSONObject ppeResult = PPEHandler.getPwdPolicyResultForAgent(password,"",policyId, loginName, request);
						JSONObject checkResult = new JSONObject();
						checkResult.put("HIBPCheckResult",ppeResult.optString("isHIBPSatified",null));
						checkResult.put("PPECheckResult",ppeResult.optString("isPPESatisfied",null));
						checkResult.put("PWDCheckResult",ppeResult.optString("pwdCheckResult",null));
						responseObject.put("ppe_props", checkResult);
						status = "success";
					}
					else {
						statusMsg = "INTERNAL_ERROR";
					}
				}
				else {
					// Neither isSSLEnabled nor hData was sent, so there is no password to check.
					statusMsg = "INTERNAL_ERROR";
				}	
			}
			else{
				// A user that failed validation gets the handler's STATUS_MSG passed through
				// unchanged, with result "failure".
				statusMsg = result.optString("STATUS_MSG");
			}	
		}
		catch (Exception e) {
			statusMsg = "EXCEPTION";
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: validatePPE : Exception - ", e.getMessage());
		}	
		responseObject.put("result", status);
		responseObject.put("status_msg", statusMsg);
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Returns the user's password policy as a text string plus any LDAP attribute values the
	 * policy needs. As in validatePPE, the user lookup runs before the try.
	 */
	public void getPasswordPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		String domainName = (String) request.getParameter("domainName");
		JSONObject result = LogonAgentAPIHandler.validateUserForPPE((String) request.getParameter("loginName"), domainName);
		String status = "failure";
		String statusMsg = "";
		
		try {
			
			logger.log(Level.INFO, "getPwdPolicy :: DomainName :: " + result.optString("DOMAIN_NAME"));
			if("success".equalsIgnoreCase(result.optString("STATUS"))) {
				Long policyId = result.getLong("POLICY_ID");
				logger.log(Level.INFO, "getPwdPolicy :: POLICYID - " + policyId);
				
				// When the policy lookup returns null, status stays "failure" with an empty
				// status_msg and no ppe_props.
				if(PPEHandler.getPwdPolicyForAgent(policyId) != null) {
					// The policy text is extended with a HIBP flag in the same "||key=value||"
					// form, e.g. "...||isHIBPEnabled=true||", and the extractPwdPolicyValue calls
					// below parse values back out of this string.
					String pwdPolicyDetails = LogonAgentAPIHandler.getCustomTextForPPE(PPEHandler.getPwdPolicyForAgent(policyId),policyId, request) + "||isHIBPEnabled=" + PPEHandler.isHIBPEnabled() + "||";
					JSONObject ppeProps = new JSONObject();
					ppeProps.put("PWD_POLICY_DETAILS", pwdPolicyDetails);						
					JSONArray ldapValuesArray = new JSONArray();
					// LDAP attribute values are fetched only when PREVENT_CHARS_FRM_NAME_POS_G is
					// not -1 and PREVENT_CHARS_FRM_NAME is not 0; with 2 and 3 they are fetched,
					// with -1 or 0 an empty array is sent.
					if(!(PPEHandler.extractPwdPolicyValue(pwdPolicyDetails, "PREVENT_CHARS_FRM_NAME_POS_G") == -1 || PPEHandler.extractPwdPolicyValue(pwdPolicyDetails, "PREVENT_CHARS_FRM_NAME") == 0)) {
						ldapValuesArray = PPEHandler.getPpeParams(policyId, result.optString("LOGIN_NAME"), "PPE_CONS_CHAR_RULE_LDAP_ATTRIBUTE");	
					}
					ppeProps.put("CUSTOM_LDAP_ATTR_VALUES", ldapValuesArray);
					status = "success";
					responseObject.put("ppe_props",ppeProps);	
				}
			}
			else{
				statusMsg = result.optString("STATUS_MSG");
			}
		}
		catch (Exception e) {
			statusMsg = "EXCEPTION";
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getPwdPolicy : Exception - ", e.getMessage());
		}
		responseObject.put("result", status);
		responseObject.put("status_msg", statusMsg);
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Returns the dictionary data for the user's policy.
	 */
	public void getPPEDictionaryDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		JSONObject result = LogonAgentAPIHandler.validateUserForPPE((String) request.getParameter("loginName"), (String) request.getParameter("domainName"));
		String status = "failure";
		String statusMsg = "";
		
		try {
			logger.log(Level.INFO, "getDictDetails :: Agent is requesting for dictionary");
			if("success".equalsIgnoreCase(result.optString("STATUS"))) {
				// optLong gives 0 when POLICY_ID is missing, where the other methods use getLong,
				// which throws.
				Long policyId = result.optLong("POLICY_ID");
				logger.log(Level.INFO, "getDictDetails :: POLICYID - " + policyId);
				responseObject.put("ppe_props", new JSONObject().put("DICT_DETAILS", LogonAgentAPIHandler.getDictFileForAgent(policyId)));
				status = "success";	
			}
			else{
				statusMsg = result.optString("STATUS_MSG");
			}
		}
		catch (Exception e) {
			statusMsg = "EXCEPTION";
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getDictDetails : Exception - ", e.getMessage());
		}
		responseObject.put("result", status);
		responseObject.put("status_msg", statusMsg);
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Creates a new server RSA key pair on every call. The private key never goes into the
	 * response; only UNIQUE_ID, the processed UID and the wrapped server public key do.
	 */
	public void getEncryptionKey(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		String result = "failure";
		String statusMsg = "";
		try {
			JSONObject encrypDetails = SecurityHandler.generateServerRSAKey();
			String encryptedAgentUID = request.getParameter("encryptedUID");
			String agentPublicKey = request.getParameter("APUB");
			
			// The agent's encrypted UID is processed with the new server private key, and the
			// server public key is encrypted with the agent's public key (APUB), so only the
			// holder of the agent's private key can read it.
			String encryptedUIDHash = SecurityHandler.getEncryptedRSAText(encryptedAgentUID, encrypDetails.optString("PRIVATE_KEY"), 1);
			String encryptedServerPublicKey = SecurityHandler.getEncryptedRSAText(encrypDetails.optString("PUBLIC_KEY"), agentPublicKey, 0);
			
			responseObject.put("UNIQUE_ID", encrypDetails.optString("UNIQUE_ID"));
			responseObject.put("encryptedUIDHash", encryptedUIDHash);
			responseObject.put("encryptedServerPublicKey",encryptedServerPublicKey);
			result = "success";

		} 
		catch (Exception e) {
			statusMsg = "EXCEPTION";
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getDictDetails : Exception - ", e.getMessage());
		}
		responseObject.put("result", result);
		responseObject.put("status_msg", statusMsg);
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Starts the machine-login MFA web flow for a user signing in on an agent machine. It resolves
	 * the user and account type, checks licence and restrictions, builds an EnrollmentToken, and
	 * then either denies with Error.jsp, lets the login through via MachineMFAResponse.cc, sends
	 * the user to enrollment, or sends them to the two-factor page, which for some accounts is a
	 * fake challenge. Every path ends with a forward or redirect; error paths invalidate the
	 * session first.
	 */
	public void loadwebclient(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		HttpSession session = request.getSession();
		
		Locale loc = ResourceBundleMgr.getInstance().getUserLocale(request);
		ADSSPResourceBundle aBundle = ResourceBundleMgr.getInstance().getBundle(loc);
		String errMsg = "";
		boolean showFakeMFA = false;
		
		if(MFAUtil.isNewSystemMFARequest(request, session)) {
			
			String login_status = "TWO_FACTOR";

			// The MFA session data is set up first because the machine name is read back from the
			// session on the next line.
			LogonAgentUtils.setSystemMFASession(request, session);
			String machineName = (String) session.getAttribute("machineName");
			
			// A domain name equal to the machine name (case-insensitive) marks a local account,
			// whose domain becomes "localusers.domain".
			Boolean isLocalUser = request.getParameter("domainName").equalsIgnoreCase(machineName);
			
			String loginName = (String) request.getParameter("userName");
			String domainName = (isLocalUser) ? "localusers.domain" : (String) request.getParameter("domainName");
			String password = (!(StringUtil.isEmpty(request.getParameter("password"))))
					? request.getParameter("password")
							: "";
					
			String key = (StringUtil.isEmpty(loginName) || StringUtil.isEmpty(domainName)) ? ""
					: loginName + "@" + domainName;

			if ((loginName.contains("@") || loginName.contains("\\"))) {
				Hashtable h = UserUtil.getUserNameAndDomainName(loginName, domainName);
				loginName = (String) h.get("userName");
				domainName = (String) h.get("domainName");

				if (loginName.contains("@")) {
					int atIndex = loginName.indexOf("@");
					domainName = loginName.substring(atIndex + 1);
					loginName = loginName.substring(0, atIndex);
				}
			}

			// Normalisation and lower-casing happen before anything is stored, so the request,
			// session, audit and lookups below all use the same form.
			domainName = DomainHandler.getMatchingDomainName(domainName);
			loginName = loginName.toLowerCase();
			
			session.setAttribute("IS_LOCAL_USER_MFA", isLocalUser);
			
			request.setAttribute("LOGIN_NAME", loginName);
			request.setAttribute("DOMAIN_NAME", domainName);
			session.setAttribute("DOMAIN_NAME", domainName);
			session.setAttribute("LOGIN_NAME", loginName);
			// A user SID is kept only for local accounts that sent one; domain users get an empty
			// string.
			session.setAttribute("USER_SID", (isLocalUser && request.getParameter("userSID") != null) ? request.getParameter("userSID") : "");

			boolean isMachineMFAEnforced = false;
			// Enforcement is only checked when the session holds a machine name; otherwise it
			// stays false.
			if (!StringUtil.isEmpty(machineName)) 
				isMachineMFAEnforced = MachineMFAHandler.isEnforced(LogonAgentAPIHandler.getCurrentAgentId());

			boolean isMFAModuleLicensed = LicenseManager.getInstance().isModuleLicensed("ENDPOINT_MFA");
			// Deny when unlicensed, or when a restricted domain user hits enforced Machine MFA
			if(!isMFAModuleLicensed || (!isLocalUser && PolicyHandler.isUserRestricted(UserUtil.getReqUserAttribute(loginName,domainName,"OBJECT_GUID")) && isMachineMFAEnforced)){
				request.setAttribute("ERROR_TYPE", "adssp.configuration.mfa.computer.error.mfa_not_configured_title");
				request.setAttribute("ERROR_MSG", MFAUtil.processMFAResult("ACCOUNT_RESTRICTED",aBundle));
				request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
				session.invalidate();
				request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request,response);
				return;
			}

			Hashtable userDetails = new Hashtable();
			boolean isUserEnumerationEnabled = ADSSPPersUtil.isUserEnumerationEnabled();
			logger.log(Level.INFO, "Prevent UserEnumeration Enabled Status :: "+isUserEnumerationEnabled);
			if(!isLocalUser){
				// Domain users are validated against the directory; local users skip this and keep
				// an empty userDetails.
				try {
					userDetails = ADMPADAuthenticator.isValidDomainUser(loginName, domainName);
				} 
				catch (LoginException e) {
					errMsg = e.getMessage();
					// Three failures switch to a fake MFA flow instead of an error page:
					// USER_NOT_FOUND while enumeration prevention is on, permission_denied always,
					// and permission_denied_restrict when enumeration prevention is on and forced.
					// Any other message shows the AD-unreachable page.
					if (!((errMsg.equalsIgnoreCase("USER_NOT_FOUND") && isUserEnumerationEnabled) || errMsg.equalsIgnoreCase("adssp.login.common.error.permission_denied") ||
							(errMsg.equalsIgnoreCase("adssp.login.common.error.permission_denied_restrict") && isUserEnumerationEnabled && ADSSPPersUtil.isUserEnumerationForced()))) {
						request.setAttribute("ERROR_TYPE", "adssp.configuration.mfa.computer.error.mfa_ad_unreach_err_title");
						request.setAttribute("ERROR_MSG", MFAUtil.processMFAResult("AD_UNREACHABLE",aBundle));
						request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
						session.invalidate();
						request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request,response);
						return;
					}
					else {
						logger.log(Level.INFO, "set FakeMFA :: true");
						showFakeMFA = true;
					}
				}

				// An eSTATUS entry means the user was found but their policy details failed to
				// load; this is reported to the agent through MachineMFAResponse.cc as FAILURE.
				if (userDetails.get("eSTATUS") != null && !showFakeMFA) {

					logger.log(Level.INFO, "Error While getting the Policy Details :: "+userDetails.get("eSTATUS"));
					request.setAttribute("SYSTEM_MFA_RESULT", "FAILURE");
					request.setAttribute("SYSTEM_MFA_ERROR_MSG", (String)userDetails.get("eSTATUS"));
					request.getRequestDispatcher("/MachineMFAResponse.cc").forward(request, response);
					return;
				}
			}

			String agentId = LogonAgentAPIHandler.getCurrentAgentId();
			// Offline MFA is off unless the session holds a Boolean for it.
			Boolean isOfflineMfaEnabled = (session.getAttribute("isOfflineMfaEnabled") != null) ? (Boolean) session.getAttribute("isOfflineMfaEnabled") : false;
			// A fake-MFA flag set by the directory lookup ends here with the not-configured page;
			// only the flag set later, in the not-enrolled and no-MFA branches, reaches the fake
			// two-factor step at the end.
			if(showFakeMFA) {
				request.setAttribute("ERROR_TYPE", "adssp.configuration.mfa.computer.error.mfa_not_configured_title");
				request.setAttribute("ERROR_MSG","adssp.configuration.mfa.computer.error.mfa_not_configured");
				request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
				session.invalidate();
				request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
				return;
			}
			else {
				JSONObject requestObject = new JSONObject();
				// Both parsers copy request data into requestObject, which later feeds the
				// identity lookup, the EnrollmentToken and the MFA props.
				com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
				MFAServlet.getInstance().parseRequest(request, requestObject);
				String no_of_factor_name = "SYSTEM_MFA_NO_OF_FACTORS";
				Long userLoginId = UserUtil.getLoginId(loginName,domainName);
				// An unknown login id becomes 0 so the session attribute and EnrollmentToken never
				// get null.
				userLoginId = (userLoginId != null) ? userLoginId : 0l;
				session.setAttribute("ADMP_SESSION_LOGIN_ID", userLoginId);

				// Local accounts use the shared local-user policy; domain users use the policy id
				// returned by the directory lookup.
				Long policyId = isLocalUser ? PolicyHandler.getLocalUserPolicyID() : (Long) userDetails.get("policyId");
				session.setAttribute("POLICY_ID", policyId);

				/* loading two factor authentication fields and values starts here */
				JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGON", "MACHINE", true);
				String typeOfOS = MFAUtil.getSystemMFATypeFromSession(session);
				String version = requestObject.optString("version", null);
				// No configured authenticators for machine logon sends the flow to the no-MFA
				// branch at the final else.
				if (tfaAuthDetails.length() > 0) {
					JSONArray enrollmentModules = new JSONArray();
					JSONObject enrollmodule = new JSONObject();
					JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put(no_of_factor_name)
							.put("SYSTEM_MFA_SESSION_EXPIRY_TIME").put("SYSTEM_MFA_SESSION_EXPIRY").put("HIDE_CAPTCHA").put("SYSTEM_MFA_UNENROLLED_ACTION").put("SYSTEM_MFA_PARTIAL_ENROLL_ACTION").put("SKIP_CHOOSE_RECIPIENT"), "SSPSecurity");

					// Factor count defaults to 1; session expiry time is used only when
					// SYSTEM_MFA_SESSION_EXPIRY is "1", otherwise it is "-1".
					int noOfFactors = colValues.optInt(no_of_factor_name, 1);
					String sessionExpiryTime = (colValues.get("SYSTEM_MFA_SESSION_EXPIRY").equals("1") ? (String) colValues.get("SYSTEM_MFA_SESSION_EXPIRY_TIME") : "-1");

					enrollmodule.put("NO_OF_FACTORS", noOfFactors);
					enrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
					enrollmodule.put("AUTH_DETAILS", tfaAuthDetails);

					// Checks the configured authenticators against what this agent's OS type and
					// version support; an ADSSPException is audited and denies the login.
					try {
						MFAUtil.handleLogonAgentCompatibilityForEnrollmentModule(typeOfOS, version,
								MachineMFAHandler.MACHINE_MFA_SUPPORTED_AUTHS_MAP, enrollmodule);
					}
					catch(ADSSPException ae) {
						request.setAttribute("ERROR_TYPE", "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
						request.setAttribute("ERROR_MSG","adssp.login.common.error.partially_enrolled_unsupported_authenticator");
						request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
						String userName = (String) session.getAttribute("LOGIN_NAME");
						String userDomainName = (String) session.getAttribute("DOMAIN_NAME");
						if(!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(userDomainName)){
							String auditType = MFAUtil.getSystemMFAAuditType(session);
							String auditMsg = "adssp.login.common.error.partially_enrolled_unsupported_authenticator";
							AuditAPI.getInstance().addUserAttemptsAuditLog(com.calvodex.adssp.server.util.CommonUtil.getIPAddress(request), LogonAgentAPIHandler.getAccessMode(session), userName, userDomainName, auditType, auditMsg, -1, (Long) session.getAttribute("POLICY_ID"));
						}
						session.invalidate();
						request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
						return;
					}

					enrollmentModules.put(enrollmodule);
					// With offline MFA on, a second module with its own factor count from
					// SSPOfflineMFASettings is added, but only when offline authenticators are
					// configured.
					if(isOfflineMfaEnabled) {
						JSONArray offlineMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "OFFLINE_LOGIN", "MACHINE",true);
						if (offlineMfaAuthDetails.length() > 0) {
							JSONObject offlineEnrollmodule = new JSONObject();							
							int offlineNoOfFactors = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings"));					
							offlineEnrollmodule.put("NO_OF_FACTORS", offlineNoOfFactors);
							offlineEnrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
							offlineEnrollmodule.put("AUTH_DETAILS", offlineMfaAuthDetails);
							enrollmentModules.put(offlineEnrollmodule);
						}						
					}
					requestObject.put("ENROLL_MODULES", enrollmentModules);
					// Enrollment through AD security questions is excluded for this flow.
					requestObject.put("UNSUPPORTED_ENROLL_METHODS",new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
					EnrollmentToken enrollmentToken = new EnrollmentToken(userLoginId, policyId, requestObject);

					session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
					// MFA_PROPS is cleared so nothing from an earlier flow in this session is
					// reused.
					session.setAttribute("MFA_PROPS", null);

					int systemMFAUnEnrolledAction = colValues.optInt("SYSTEM_MFA_UNENROLLED_ACTION");
					int systemMFAPartialEnrollAction = colValues.optInt("SYSTEM_MFA_PARTIAL_ENROLL_ACTION");
					// A user counts as partially enrolled here only when the partial-enroll action
					// is non-zero and the token is partial but not fully enrolled.
					Boolean isUserPartiallyEnrolled = systemMFAPartialEnrollAction != 0 && enrollmentToken.isPartiallyEnrolled() && !enrollmentToken.isEnrolled();
					// Enrollment needs a token that allows it, a login name, a domain, and a
					// password unless the account is local; then the action that applies must be
					// 3. For an unenrolled user with UNENROLLED_ACTION 3 it is allowed, with 1 it
					// is not.
					Boolean isEnrollmentAllowed =  enrollmentToken.isAbleToEnroll() &&(!StringUtil.isEmpty(loginName) && (!StringUtil.isEmpty(password) || isLocalUser) && !StringUtil.isEmpty(domainName));
					isEnrollmentAllowed = isEnrollmentAllowed && (isUserPartiallyEnrolled ? systemMFAPartialEnrollAction == 3 : systemMFAUnEnrolledAction == 3);
					//if not enrolled and enrollment is denied, return the error page unless fake MFA is shown
					if(!enrollmentToken.isEnrolled()){
						if(isEnrollmentAllowed) {	
							//Allowing the user for enrollment
							session.setAttribute("IS_SYSTEM_MFA_ENROLLMENT",true);
						}
						else if(isEnrollmentAllowed || (!isUserEnumerationEnabled || !ADSSPPersUtil.isUserEnumerationForced())){		
							request.setAttribute("ERROR_TYPE", "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
							request.setAttribute("ERROR_MSG","adssp.login.system_mfa.tfa_not_configured");
							request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
							String userName = (String) session.getAttribute("LOGIN_NAME");
							String userDomainName = (String) session.getAttribute("DOMAIN_NAME");
							if(!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(userDomainName)){
								String auditType = MFAUtil.getSystemMFAAuditType(session);
								String auditMsg = "adssp.reports.audit_report.user_attempts.error.mfa_notenrolled";

								AuditAPI.getInstance().addUserAttemptsAuditLog(com.calvodex.adssp.server.util.CommonUtil.getIPAddress(request), LogonAgentAPIHandler.getAccessMode(session), userName, userDomainName, auditType, auditMsg, -1, (Long) session.getAttribute("POLICY_ID"));
							}
							session.invalidate();
							request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
							return;
						}
						else {
							logger.log(Level.INFO, "User is Not Enrolled/Partially Enrolled and the account is denied for Enrollment Action, set FakeMFA :: true");
							showFakeMFA = true;
						}
					}
					if((enrollmentToken.isEnrolled() || enrollmentToken.isPartiallyEnrolled() || !isEnrollmentAllowed) && !showFakeMFA){
						//update user Enrollment Status
						Long userId = userLoginId;
						new Thread(){
							@Override
							public void run() {
								try {
									EnrollmentHandler.getProductEnrollmentToken(userId,policyId,new JSONObject());
								}
								catch(Exception e){
									logger.log(Level.SEVERE, "Error Updating the user enrollment status :: Exception - "+e.getMessage());
								}
							}
						}.start();
					}

					// Blocking settings for endpoint machine MFA are stored for the later MFA
					// pages.
					Boolean isModuleEnabled = MFAUtil.isModuleEnabled(policyId,MFAConstants.BlockingModule.EPMACHINE_MFA.getBitValue());
					session.setAttribute("IS_MODULE_BLOCKING_ENABLED", isModuleEnabled);
					session.setAttribute("BLOCKING_MODULE_TYPE", MFAConstants.BlockingModule.EPMACHINE_MFA.getBitValue());

					// Partially enrolled users continue to two-factor verification with props
					// built from the token; the error and redirect targets both point back to
					// MachineMFAResponse.cc.
					if (enrollmentToken.isPartiallyEnrolled() && !showFakeMFA) {

						requestObject.put("POLICY_ID", policyId);
						requestObject.put("MFA_NO_OF_FACTORS", noOfFactors);
						requestObject.put("ERROR_API", request.getContextPath() + "/MachineMFAResponse.cc");
						requestObject.put("REDIRECT_TO", request.getContextPath() + "/MachineMFAResponse.cc");
						requestObject.put("machineDomainName", (String) session.getAttribute("machineDomainName"));
						requestObject.put("machineName", (String) session.getAttribute("machineName"));

						JSONObject mfaProps = LogonAgentAPIHandler.getMachineMFAProps(enrollmentToken, requestObject, colValues);
						// IS_REDIRECT is true unless IS_SYSTEM_MFA_ENROLLMENT was stored as true;
						// when the attribute is absent, String.valueOf gives "null", which parses
						// to false, so IS_REDIRECT becomes true.
						mfaProps.put("IS_REDIRECT", !(Boolean.valueOf(String.valueOf(session.getAttribute("IS_SYSTEM_MFA_ENROLLMENT")))));

						session.setAttribute("MFA_CLIENT_PROPS", mfaProps);
						session.setAttribute("PSS_OPERATION", "TWOFACTOR");
						session.setAttribute("SESSION_EXPIRY_TIME", sessionExpiryTime);
						login_status = "TWO_FACTOR";
					}
					else if(isEnrollmentAllowed){

						JSONObject authResult = new JSONObject();
						// Before enrollment the password is checked against the directory using
						// the token's login and domain.
						LoginUtil.authenticate(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), password, authResult);

						if(authResult.optString("STATUS").equals("SUCCESS")){

							enrollmentToken.setEnrollAllowed(true);
							session.setAttribute("SESSION_EXPIRY_TIME", sessionExpiryTime);
							session.setAttribute("IS_PASSWORD_VERIFIED_FOR_ENROLLMENT", true);
							session.setAttribute("PSS_OPERATION", "enrollment");
							// The agent id is kept so addOfflineEnrollment can tie offline
							// enrollment to this agent.
							if(isOfflineMfaEnabled && agentId != null) {
								session.setAttribute("CURRENT_LOGON_AGENT_ID", agentId);
							}
							response.sendRedirect(request.getContextPath() + "/accounts/authVerify?operation=enrollment&isGina=true");
							return;
						}
						else {
							logger.log(Level.INFO,
									"AD authentication failed for the user ::"+enrollmentToken.getLoginName()+" domain::"+enrollmentToken.getDomainName());
							// When this parameter reads true, a password mismatch denies the
							// login; otherwise the login is reported as SUCCESS to the agent
							// without enrollment.
							boolean allowLogin = Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DENY_LOGIN_MACHINE_MFA_ENROLLMENT_CREDENTIALS_MISMATCH"));
							if(allowLogin){
								logger.log(Level.INFO,
										"Deny the system login eventhough AD auth failed");
								request.setAttribute("ERROR_TYPE", "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
								request.setAttribute("ERROR_MSG","adssp.login.system_mfa.tfa_not_configured");
								request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
								session.invalidate();
								request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
								return;
							}
							else{
								logger.log(Level.INFO,
										"Allow the system login eventhough AD auth failed");
								String sysMfaKey = (String) session.getAttribute("SYSTEM_MFA_KEY");
								request.setAttribute("SYSTEM_MFA_RESULT", "SUCCESS");
								request.setAttribute("SYSTEM_MFA_KEY", sysMfaKey);
								request.setAttribute("SYSTEM_MFA_ERROR_MSG", login_status);
								request.getRequestDispatcher("/MachineMFAResponse.cc").forward(request, response);
								return;
							}
						}
					}
					else if(!showFakeMFA){

						request.setAttribute("ERROR_TYPE", "adssp.reports.audit.licensedusers.statmsg_not_enrolled_user");
						request.setAttribute("ERROR_MSG","adssp.login.system_mfa.tfa_not_configured");
						request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
						session.invalidate();
						request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
						return;
					}
				}
				else {
					// No MFA configured for the policy: unless enumeration prevention is both
					// enabled and forced, enforced machine MFA denies the login and otherwise the
					// login is allowed; in the forced case the fake flow is used.
					if(!isUserEnumerationEnabled || !ADSSPPersUtil.isUserEnumerationForced()){
						if(isMachineMFAEnforced){

							logger.log(Level.INFO, "Machine MFA Enforced and MFA not configured for user account, denying System Login");
							request.setAttribute("ERROR_TYPE", "adssp.configuration.mfa.computer.error.mfa_not_configured_title");
							request.setAttribute("ERROR_MSG", MFAUtil.processMFAResult("MFA_NOT_CONFIGURED",aBundle));
							request.setAttribute("ON_CLICK_FUNC", LogonAgentAPIHandler.getMFAResultFunction(session));
							session.invalidate();
							request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
							return;
						}
						else {
							logger.log(Level.INFO, "Allow the system login ,account is not configured for Multi-Factor Authentication.");
							String sysMfaKey = (String) session.getAttribute("SYSTEM_MFA_KEY");
							request.setAttribute("SYSTEM_MFA_RESULT", "SUCCESS");
							request.setAttribute("SYSTEM_MFA_KEY", sysMfaKey);
							request.setAttribute("SYSTEM_MFA_ERROR_MSG", login_status);
							request.getRequestDispatcher("/MachineMFAResponse.cc").forward(request, response);
							return;
						}
					}
					else {
						logger.log(Level.INFO, "User is not configured for Multi-Factor Authentication, set FakeMFA :: true");
						showFakeMFA = true;
					}
				}
				if(!"TWO_FACTOR".equals(login_status) && !showFakeMFA) {
					session.invalidate();
					request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request, response);
				}else {
					// Fake MFA gives an account that cannot complete MFA a two-factor challenge
					// and an audit entry, with empty client props, instead of an error page.
					if(showFakeMFA) {
						logger.log(Level.INFO, "Constructing Fake MFA Props Start");
						JSONObject requestObject1 = new JSONObject();
						String userName = (String) request.getAttribute("LOGIN_NAME");
						requestObject1.put("DOMAIN_USER_NAME",userName);
						requestObject1.put("SELECTED_DOMAIN",request.getAttribute("DECODED_DOMAIN_NAME"));
						requestObject1.put("SESSION",session);
						session.setAttribute("PSS_OPERATION", "TWOFACTOR");
						MFAController.constructMFAPropsForInvalidUser(requestObject1);
						session.setAttribute("MFA_CLIENT_PROPS", new JSONObject());
						
						String auditMsg = "adssp.reports.audit_report.user_attempts.error.invalid_not_enrolled";
						if(errMsg.equalsIgnoreCase("USER_NOT_FOUND")){
							auditMsg = "adssp.account.common.invalid.user";
						}
						
						String auditType = MFAUtil.getSystemMFAAuditType(session);
						AuditAPI.getInstance().addUserAttemptsAuditLog(com.calvodex.adssp.server.util.CommonUtil.getIPAddress(request), LogonAgentAPIHandler.getAccessMode(session), userName, (String)request.getAttribute("DOMAIN_NAME"), auditType,
								auditMsg, -1, (Long) session.getAttribute("POLICY_ID"));
						logger.log(Level.INFO, "Constructing Fake MFA Props End");
					}
					// As in the enrollment path, the agent id is stored for later
					// offline-enrollment calls.
					if(isOfflineMfaEnabled && agentId != null) {
						session.setAttribute("CURRENT_LOGON_AGENT_ID", agentId);
					}
					response.sendRedirect(request.getContextPath()+"/accounts/authVerify?operation=twoFactor&isGina=true");
				}
			}
		} 
		else {
			// Requests that are not a new system MFA request get the error page and a fresh start.
			session.invalidate();
			request.getRequestDispatcher("/jsp/endpoint/Error.jsp").forward(request,response);
		}
	}
	
	/**
	 * Handles agent status reports; only "uninstall" does anything, and a missing status throws
	 * inside the try, so the response is "failure".
	 */
	public void updateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String status = (String) request.getParameter("status");
		String machineName = (String) request.getParameter("machineName");
		String domainName = (String) request.getParameter("domainName");
		String result = "failure";
		JSONObject responseObject = new JSONObject();
		try {
			if(!StringUtil.isEmpty(domainName))
				domainName = DomainHandler.getMatchingDomainName(domainName);
		
			if(status.equals("uninstall")) {

				// Removal uses the agent id of the current request, not the machineName and
				// domainName parameters, which are only logged.
				result = LogonAgentAPIHandler.removeAgentComputerDetails(LogonAgentAPIHandler.getCurrentAgentId()) ? "success" : "failure";
				logger.log(Level.INFO, "updateStatus :: Going to remove the Agent details from AgentComputerDetails - machineName :" + machineName + " and domainName: " + domainName + " Status:" + result);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "updateStatus :: Exception - " + e.getMessage());
		}
		responseObject.put("result", result);
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Delegates to the MFA servlet's pre-auth step; an exception is only logged, so this method
	 * writes no response of its own on failure.
	 */
	public void doMFAPreAuth(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		try {
			MFAServlet.getInstance().doPreAuth(request, response);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "doMFAPreAuth :: Exception - " + e.getMessage());
		}
	}
	
	/**
	 * Adds offline MFA enrollment for the user of this session on the current agent and returns an
	 * access token for it. It needs a Windows or Mac two-factor session and either a successful
	 * MFA status in MFA_CLIENT_PROPS or a successful enrollment status with the password verified
	 * in loadwebclient.
	 */
	public void addOfflineEnrollment(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		HttpSession session = request.getSession(false);
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
		JSONObject enrollmentStatus = (JSONObject) session.getAttribute("ENROLLMENT_STATUS");
		Boolean isPasswordVerified = (session.getAttribute("IS_PASSWORD_VERIFIED_FOR_ENROLLMENT") != null) ? (Boolean) session.getAttribute("IS_PASSWORD_VERIFIED_FOR_ENROLLMENT") : false ;
		
		if((MFAUtil.hasWinTFASession(session) || MFAUtil.hasMacTFASession(session)) && ((mfaClientProps != null && mfaClientProps.has("MFA_STATUS") && mfaClientProps.optJSONObject("MFA_STATUS").optString("STATUS").equals("SUCCESS")) || (enrollmentStatus != null && enrollmentStatus.optString("STATUS").equals("SUCCESS") && isPasswordVerified))) {
		
			EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
			// The token is the one stored by loadwebclient; a null login id from it is treated as
			// unauthorised access.
			Long userLoginId = enrollmentToken.getLoginId();
			
			if(userLoginId != null) {
				String userSID = (session.getAttribute("USER_SID") != null) ? (String) session.getAttribute("USER_SID") : "";
				// The agent id stored by loadwebclient is used both for the enrollment and for the
				// access token.
				OfflineMFAHandler.addEnrollment(userLoginId, (String) session.getAttribute("CURRENT_LOGON_AGENT_ID"), userSID);
				
				responseObject.put("IS_ENROLLED", true);
				responseObject.put("ACCESS_TOKEN", OfflineMFAHandler.generateUserEnrollmentAccessToken(userLoginId, (String) session.getAttribute("CURRENT_LOGON_AGENT_ID")));
			}
			else {
				logger.log(Level.SEVERE, "LogonAgentAPIServlet :: addEnrollmentData : unauthorized access, cannot find logged user id");
				responseObject.put("eStatus", rb.getString("adssp.mfa.endpoint.api.status_msg.invalid_authorization"));
			}
		}
		else {
			// Only for logging: each status is null when its session object is missing.
			String mfaStatus = (mfaClientProps != null && mfaClientProps.optJSONObject("MFA_STATUS") != null) ? mfaClientProps.optJSONObject("MFA_STATUS").optString("STATUS") : null;
			String enrollStatus = (enrollmentStatus != null) ? enrollmentStatus.optString("STATUS") : null;
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: addEnrollmentData : cannot add offline devices without authorization because either MFAStatus is " + mfaStatus + " or Enrollment Status is " + enrollStatus);
			responseObject.put("eStatus", rb.getString("adssp.mfa.endpoint.api.status_msg.invalid_authorization"));		
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Returns offline MFA data for one user, selected by a data access token, and the list of
	 * users enrolled on the calling agent. Messages use the en_US bundle whatever the request's
	 * locale, and the finally block logs the elapsed time and always writes the response.
	 */
	public void getOfflineEnrollment(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObject = new JSONObject(); 
		long startTime = System.currentTimeMillis();	
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(new Locale("en","US"));
		
		try {
			String agentId = LogonAgentAPIHandler.getCurrentAgentId();
			String accessToken = request.getParameter("DATA_ACCESS_TOKEN");
			Boolean isValidRequest = false;
			if(!StringUtil.isEmpty(accessToken)) {
				// A null login id means the token is invalid or expired for this agent.
				Long loginId = OfflineMFAHandler.validateDataAccessToken(agentId, accessToken);
				if(loginId != null) {
					JSONObject userProps = new JSONObject();
					UserUtil.getUserDetailsFromLoginId(loginId, new String[] {"NAME", "DOMAINNAME"}, userProps);
					userProps.put("LOGIN_ID", loginId);
					JSONObject userData = OfflineMFAHandler.getEnrollmentData(userProps, agentId, rb);
					if(userData != null) {
						responseObject.put("OFFLINE_MFA_DATA", userData);
						// The last sync time is updated only when enrollment data was actually
						// returned.
						OfflineMFAHandler.updateLastSyncedTime(loginId, agentId);
					}
					isValidRequest = true;
				}
				else {
					// Errors are sent as "code-message" in INTERNAL_ERROR, and isValidRequest
					// stays false, so the user list below is left out.
					String errorMsg = MFAUtil.getMFAErrorCode("DATA_ACCESS_TOKEN_EXPIRED") + "-" + rb.getString(MFAUtil.getMFAErrorMsg("DATA_ACCESS_TOKEN_EXPIRED"));
					responseObject.put("INTERNAL_ERROR", errorMsg);	
					logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getOfflineEnrollment : user access token is invalid or expired");
				}
			}
			else {
				// A request without a token is still valid; it just gets the enrolled-user list
				// without user data.
				isValidRequest = true;
				logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getOfflineEnrollment : user access token is not present in the request");
			}
			
			//the enrolled user list is fetched regardless of the token, but returned only for valid requests
			JSONArray enrolledUsersList = OfflineMFAHandler.getEnrolledUserList(agentId);
			if(enrolledUsersList != null && isValidRequest)
				responseObject.put("ENROLLED_USERS_LIST", enrolledUsersList);
		}
		catch(Exception ex) {
			// Any exception replaces a token error with the unexpected-error code; parts of the
			// response already added stay in it.
			String errorMsg = MFAUtil.getMFAErrorCode("UNEXPECTED_ERROR") + "-" + rb.getString(MFAUtil.getMFAErrorMsg("UNEXPECTED_ERROR"));
			responseObject.put("INTERNAL_ERROR", errorMsg);
			logger.log(Level.SEVERE, "LogonAgentAPIServlet :: getOfflineEnrollment : Exception - ", ex);
		}
		finally {
			logger.log(Level.INFO, "LogonAgentAPIServlet :: getOfflineEnrollment : Total time taken [ms]: " + (System.currentTimeMillis() - startTime));
			CommonUtil.setResponseJSON(response, responseObject.toString());
		}
	}
}
