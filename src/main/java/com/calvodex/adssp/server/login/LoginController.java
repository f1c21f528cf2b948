/*
 * Decides whether a login attempt for a name and an AES-decrypted domain goes on to the password
 * step, into a passwordless MFA flow, or back to the login page with an error, and writes that
 * outcome into responseObj and the HTTP session. The captcha is checked first. Then, if licensing
 * and some policy allow passwordless login, an account validator result chooses among password
 * status, a real MFA redirect, and an MFA flow for unknown users. A password status that arrived
 * with j_password is turned into a form post to j_security_check. The catch block maps any failure
 * to an eSTATUS key and a redirect, and the finally block writes the audit entry and the captcha
 * outcome.
 */
package com.calvodex.adssp.server.login;

import com.adventnet.sym.adsm.common.server.admin.authentication.Authenticator;
import com.adventnet.sym.adsm.common.server.util.CaptchaUtil;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.login.util.LoginUtil;
import com.calvodex.adssp.server.login.validators.ADAccountValidator;
import com.calvodex.adssp.server.login.validators.AccountValidator;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginController
{
	private static Logger logger = Logger.getLogger(LoginController.class.getName());

	/**
	 * Results go only into responseObj and the session: LOGIN_STATUS PASSWORD or PASSWORDLESS,
	 * REDIRECT_URI and its parameters, or eSTATUS. For native apps, exceptions with the messages
	 * REDIRECT_TO_MFA and REDIRECT_TO_MOBILE_LOGIN are rethrown to the caller instead of being
	 * written to the response. requestObject must hold the HttpSession under "SESSION" on the
	 * passwordless and unknown-user paths.
	 */
	public static void login(HttpServletRequest request, JSONObject requestObject, JSONObject responseObj) throws Exception
	{
		String loginName     = requestObject.optString("loginName");
		String domainName    = CommonUtil.decryptAES128(requestObject.optString("domainName"));
		Boolean isNativeApp  = MobileUtil.isNativeApp(request);
		// Keeps the decrypted domain as sent, because domainName may later be replaced by the
		// validator's domain; the finally block falls back to this copy.
		String requestedDomainName = domainName;
		ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		Boolean isSSOAppsLogin = MFAUtil.hasSSOAPPSMFASession(request);
		boolean isPwdlessLoginEnabledForAnyPolicy = false;
		LicenseComponentUtil.LICENSE_FEATURES passwordlessFeature = LicenseComponentUtil.LICENSE_FEATURES.PASSWORDLESS_APPLICATION_MFA;
		
		// The "any policy" flag stays false without the passwordless license, so every later
		// passwordless branch is skipped and the catch block picks the invalid-login key rather
		// than the permission-denied key.
		if(LicenseComponentUtil.isFeatureLicensed(passwordlessFeature))
		{
			// Sessions marked as SSO apps MFA check the SSO apps setting across policies, while
			// all other sessions check the product login setting.
			isPwdlessLoginEnabledForAnyPolicy = MFAUtil.hasSSOAPPSMFASession(request) ? MFAUtil.isSSOAppsPwdlessLoginEnabledForAnyPolicy() : MFAUtil.isProductPwdlessLoginEnabledForAnyPolicy();
		}
		else {
			logger.log(Level.INFO, "LogonAgentAPIServlet :: login : feature is not allowed for the current license : " + passwordlessFeature.getFeatureName());
		}
		
		try {
			logger.log(Level.INFO, "hasSSOAPPSMFASession :: " + MFAUtil.hasSSOAPPSMFASession(request));
			// The captcha is verified only on the name-only step. A request that already carries
			// j_password skips it here.
			if(request.getParameter("j_password") == null)
			{
				CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request);
			}
			String welcomeName = loginName;
            LoginUtil.clearAuthnCriticalSessionData();
			
			// Passwordless handling is skipped for the domain value "ADSelfService Plus
			// Authentication", for names starting with ".\", when no policy enables it, and for
			// SSO apps logins without the ENDPOINT_SSO_MFA license. Those cases answer PASSWORD at
			// once.
			if(!"ADSelfService Plus Authentication".equals(domainName) && !loginName.startsWith(".\\") && isPwdlessLoginEnabledForAnyPolicy
				&& (LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA) || !isSSOAppsLogin)) {
				// Checks for a block before validation. A blocked user with a known id and policy
				// fails here with an adssp key, which the catch block passes through unchanged as
				// eSTATUS.
				Long userLoginId = ADSSPUserHandler.getLoginId(loginName, domainName);
				Long userPolicyId = null;
				if (userLoginId != null)
				{
					userPolicyId = PolicyHandler.getPolicyId(userLoginId);
					if(userPolicyId != null && MFAUtil.isUserBlocked(userPolicyId , userLoginId))
					{
						throw new Exception("adssp.security.que.rp.ua.page.account.blocked_state");
					}
				}
					AccountValidator validator = new ADAccountValidator(loginName, domainName);
					validator.validate();
					boolean validateFakeMFA = false;
					String errMsg = "";
					// A validator error does not fail at once. It turns on the unknown-user MFA
					// handling further down, which decides between throwing and imitating a real
					// MFA flow.
					if(!StringUtil.isEmpty(validator.getErrorMessage()))
					{
						validateFakeMFA = true;
						errMsg = validator.getErrorMessage();
					}
					Long loginUserId = validator.getLoginId();
					boolean isSSOAppsModuleLicensed = false;
					LicenseManager licenseManager = LicenseManager.getInstance();
					
					if(isSSOAppsLogin)
					{
						try 
						{
							// From product version 6.0 the SSO apps check is per user. Older
							// versions check the CLOUD_APPS_MFA module. An ADSSPException leaves
							// the flag false, so passwordless SSO apps login is then not offered.
							Double productVersion = licenseManager.getLicenseProductVersion(null);

							isSSOAppsModuleLicensed = productVersion >= 6.0 ? MFAUtil.isEMFALicensed(loginUserId) : LicenseManager.getInstance().isModuleLicensed("CLOUD_APPS_MFA");
						}
						catch (ADSSPException e) 
						{
							logger.log(Level.SEVERE, "Endpoint License Exception ",e);
						}
					}
					if(validator.isAccountValid() && loginUserId != null)
					{
						// The personalised welcome name is used only for a valid account with an
						// id. Otherwise the typed login name is shown.
						welcomeName = PersonalizeHandler.getUserDisplayName(loginUserId).optString("WELCOME_NAME", welcomeName);
					}
					
					// A domain user who is a technician and has no policy id goes straight to the
					// password step, even when the account would otherwise qualify.
					if(((ADAccountValidator)validator).getPolicyId() == null && !validateFakeMFA && ADSSPRoleHandler.isDomainUserTechnician(loginUserId))
					{
						responseObj.put("WELCOME_NAME", welcomeName);
						responseObj.put("LOGIN_STATUS", "PASSWORD");
					}
					else if(validator.isAccountValid() && validator.isLoginAllowed() && !validateFakeMFA)
					{
						/*
						 * A user who already has an open authentication session is rejected.
						 */
						loginName = ((ADAccountValidator)validator).getLoginName();
						domainName = ((ADAccountValidator)validator).getDomainName();
						// A user who already has a logged-on session is treated like an invalid
						// account, so the unknown-user handling below throws this key through the
						// catch block.
						if(new Authenticator().userLoggedOnCount(loginName, domainName) > 0) {
							validateFakeMFA = true;
							errMsg = "adssp.login.common.error.user_already_loggedin";
						} else {
							Long policyId = ((ADAccountValidator)validator).getPolicyId();
							HttpSession session = (HttpSession) requestObject.get("SESSION");
                            MFAUtil.parseRequestForMFA(request, requestObject);
							// The logged-on count is checked again after parseRequestForMFA. This
							// time it throws directly, so the catch block reports the same key.
							if(new Authenticator().userLoggedOnCount(loginName, domainName) > 0) {
								throw new LoginException("adssp.login.common.error.user_already_loggedin");
							}
							logger.log(Level.INFO, "isSSOAppsLogin :: " + isSSOAppsLogin);
							// Reads only the one setting for this module from the user's policy. A
							// missing value gives false through optBoolean and leads to the
							// password step.
							Boolean isPwdlessLoginEnabled = MFAUtil.getRequiredPCValues(policyId,
									new JSONArray().put(isSSOAppsLogin ? "SSO_APPS_MFA_PWDLESS_LOGIN" : "PRODUCT_MFA_PWDLESS_LOGIN"),
									"SSPSecurity").optBoolean(isSSOAppsLogin ? "SSO_APPS_MFA_PWDLESS_LOGIN" : "PRODUCT_MFA_PWDLESS_LOGIN");

							if(isPwdlessLoginEnabled)
							{
								try
								{
									// Version 6.0 and later consume a per-user licence, which may
									// return a new id. Older versions add the user to the product
									// licence only when no positive id exists yet.
									if (licenseManager.getLicenseProductVersion(null) >= 6.0)
									{
										loginUserId = MFAUtil.consumeEMFALicenseIfNot(loginUserId, loginName, domainName);
									}
									else if(loginUserId == null || loginUserId <= 0)
									{
										try
										{
											loginUserId = ADSSPUserHandler.addDomainUser(loginName, domainName, Integer.valueOf(LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()));
											logger.log(Level.INFO, "consumeEMFALicense - Product license consumed for the userName ::" + StringUtil.maskValue(loginName) + "@" + domainName);
										}
										catch(Exception e)
										{
											logger.log(Level.SEVERE,"Error in adding user to product license :: " + StringUtil.maskValue(loginName) + "@" + domainName,e);
											throw new ADSSPException("PRODUCT_LICENSE_LIMIT_EXCEEDED");
										}
									}
								}
								catch(Exception e)
								{
									// Any licence failure here does not fail the login. It
									// switches passwordless off for this attempt, so the user
									// falls back to the password step.
									logger.log(Level.SEVERE, "LoginController  :: login : Error occured during license consumption for password-less login -"+e.getMessage());
									isPwdlessLoginEnabled = false;
								}
							}
							// An id of exactly 0 also falls back to the password step. SSO apps
							// logins additionally need the module licence found earlier.
							if(isPwdlessLoginEnabled && !new Long(0).equals(loginUserId) && (!isSSOAppsLogin || isSSOAppsModuleLicensed))
							{
								try
								{
									LicenseUtil.consumeDefaultUserLicenseIfNot(loginUserId, isSSOAppsLogin ? Integer.valueOf(LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()) : null );
								}
								catch(Exception ex)
								{
									// A failure to take the default licence aborts the attempt.
									// The catch block then reports the licence-exceeded key.
									throw new LoginException("adssp.exception.java.license.license_exceeded_contact_admin");
								} 
								int moduleID = isSSOAppsLogin ? MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID : MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID;
								JSONArray authDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, false, "LOGIN" , isSSOAppsLogin ? "SSO_APPLICATIONS" : "PRODUCT", true);
																
								JSONArray colNames = new JSONArray().put("PRODUCT_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_SESSION_EXPIRY_TIME").put("SSO_APPS_MFA_SESSION_EXPIRY_TIME")
																.put("HIDE_CAPTCHA").put("PRODUCT_MFA_SESSION_EXPIRY").put("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY").put("SSO_APPS_MFA_SKIP_AND_ENROLL").put("TFA_COOKIE_VALIDITY")
																.put("SSO_APPS_MFA_TRUST_VALIDITY").put("SKIP_CHOOSE_RECIPIENT").put("PRODUCT_MFA_SKIP_AND_ENROLL");
								
								JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
								// A missing factor-count column counts as one factor.
								int noOfFactors = isSSOAppsLogin ? colValues.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1) : colValues.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1);
								// "-1" stands for no session expiry. For example, an SSO apps
								// login whose policy has ENABLE_SSO_APPS_MFA_SESSION_EXPIRY false
								// gets "-1". A product login gets its expiry time only when
								// PRODUCT_MFA_SESSION_EXPIRY equals "1".
								String sessionExpiryTime = isSSOAppsLogin ? colValues.optBoolean("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY") ? (String) colValues.get("SSO_APPS_MFA_SESSION_EXPIRY_TIME") : "-1" :
									 colValues.get("PRODUCT_MFA_SESSION_EXPIRY").equals("1") ? (String) colValues.get("PRODUCT_MFA_SESSION_EXPIRY_TIME") : "-1";
								EnrollmentToken enrollmentToken = LoginUtil.getLoginEnrollmentToken(loginUserId, policyId, authDetails, moduleID, noOfFactors, requestObject);
								session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
								// Clears MFA_PROPS left from an earlier attempt in the same
								// session before the new enrollment token is used.
								session.setAttribute("MFA_PROPS", null);
								session.setAttribute("SESSION_EXPIRY_TIME", sessionExpiryTime);
								boolean isTFAAllowed = true;
								if(!enrollmentToken.isEnrolled())
								{
									// True when AD_SQA_VERIFICATION_ID is the only enrolled
									// method. That counts as not enrolled enough to run MFA on its
									// own.
									boolean isADSQAEnrolled = enrollmentToken.getEnrolledAuths().contains(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID) && enrollmentToken.getEnrolledAuths().size() == 1;
									Boolean skipTFAAndEnroll = isSSOAppsLogin ? colValues.optBoolean("SSO_APPS_MFA_SKIP_AND_ENROLL") : colValues.optBoolean("PRODUCT_MFA_SKIP_AND_ENROLL");
									// An unenrolled user keeps MFA only when skip-and-enroll is
									// on, the token allows enrolling, and the user is not
									// AD_SQA-only. Any other case disables MFA, and the user gets
									// the password step.
									if (!skipTFAAndEnroll || !enrollmentToken.isAbleToEnroll() || isADSQAEnrolled)
									{
										EnrollmentHandler.getProductEnrollmentToken(loginUserId, policyId, new JSONObject());
										errMsg = "adssp.login.tfa.tfa_not_configured";
										isTFAAllowed = false;
									}
								}
								if(validator.isPasswordExpired() && !responseObj.optString("LOGIN_STATUS").equalsIgnoreCase("PASSWORD"))
								{
									session.setAttribute("PWD_EXPIRED", true);
								}
								// Only a partially enrolled token with MFA still allowed leads to
								// the passwordless redirect. Everything else ends in PASSWORD
								// status.
								if(enrollmentToken.isPartiallyEnrolled() && isTFAAllowed)
								{
									requestObject.put("SHOW_TRUST", false);
									String errorApi = "/showLogin.cc?action=authenticationFailed&isFromTFA=true";
									// The failure page depends on the client. Mobile requests use
									// the mobile authorization page. Desktop requests whose
									// session attribute showDomainUserLogin is "false" use
									// authorization.do, and all others use showLogin.cc.
									if("false".equals(request.getSession().getAttribute("showDomainUserLogin")) && !requestObject.optBoolean("isMobile"))
										errorApi="/authorization.do?action=authenticationFailed&isFromTFA=true";
									else if(requestObject.optBoolean("isMobile"))
										errorApi="/m/mAuthorization.do?action=authenticationFailed&isFromTFA=true";
									requestObject.put("ERROR_API", errorApi);
									requestObject.put("MFA_NO_OF_FACTORS", noOfFactors);
									JSONObject mfaProps = isSSOAppsLogin ? LoginUtil.constructSSOAppsLoginMFAProps(enrollmentToken, requestObject, colValues) :
										LoginUtil.constructLoginMFAProps(enrollmentToken, requestObject, colValues);
									session.setAttribute("MFA_CLIENT_PROPS", mfaProps);
									session.setAttribute("PSS_OPERATION", "twoFactor");
									// Stores whether blocking is enabled for this module, along
									// with the module's bit value, so the session records which
									// blocking rules apply to this MFA attempt.
									Boolean isModuleEnabled = MFAUtil.isModuleEnabled(policyId, isSSOAppsLogin ? MFAConstants.BlockingModule.CLOUD_APPLICATION_MFA.getBitValue() : MFAConstants.BlockingModule.PORTAL_LOGIN_MFA.getBitValue());
									session.setAttribute("IS_MODULE_BLOCKING_ENABLED", isModuleEnabled);
									session.setAttribute("BLOCKING_MODULE_TYPE", isSSOAppsLogin ? MFAConstants.BlockingModule.CLOUD_APPLICATION_MFA.getBitValue() : MFAConstants.BlockingModule.PORTAL_LOGIN_MFA.getBitValue());
									JSONObject authStatus = new JSONObject();
									authStatus.put("LOGIN_NAME", loginName);
									authStatus.put("DOMAIN_NAME", domainName);
									// AUTH_STATUS names the user and lists TWO_FACTOR as the only
									// authenticator for this attempt.
									JSONArray authenticators = new JSONArray();
									authenticators.put("TWO_FACTOR");
									authStatus.put("AUTHENTICATORS",  authenticators);
									session.setAttribute("AUTH_STATUS",authStatus);
									if (isNativeApp)
									{
										// Native apps are told through this exception, which the
										// catch block rethrows, instead of through a redirect URI
										// in the response.
										throw new LoginException("REDIRECT_TO_MFA");
									}
									else
									{
										String PasswordLessLoginUrl = requestObject.optString("CONTEXT_PATH","") + (requestObject.optBoolean("IS_MOBILE")?"/m/mMFA":"/accounts/authVerify?operation=twoFactor");
										// Spaces in the name become %20, not "+". For example,
										// "john smith" becomes "john%20smith". The domain name is
										// appended as it stands.
										String params = "LOGIN_NAME="+URLEncoder.encode(loginName, "UTF-8").replace("+", "%20")+"&DOMAIN_NAME="+domainName;
										responseObj.put("LOGIN_STATUS", "PASSWORDLESS");
										responseObj.put("REDIRECT_URI", PasswordLessLoginUrl);
										responseObj.put("REDIRECT_URI_PARAMS", params);
									}
								}
								else
								{
									responseObj.put("WELCOME_NAME", welcomeName);
									responseObj.put("LOGIN_STATUS", "PASSWORD");
								}
							}
							else
							{
								responseObj.put("WELCOME_NAME", welcomeName);
								responseObj.put("LOGIN_STATUS", "PASSWORD");
							}
						}
					}
					else
					{
						errMsg = validator.getErrorMessage();
					}
					
					// Unknown accounts are sent through an MFA flow as well when user enumeration protection is on
					if(validateFakeMFA)
					{
						boolean isUserEnumerationEnabled = ADSSPPersUtil.isUserEnumerationEnabled();
						if(!errMsg.equalsIgnoreCase("adssp.login.common.error.no_such_account_for_choosen_domain") || !isUserEnumerationEnabled)
						{
							logger.log(Level.SEVERE, "ADAccountValidator ErrorMessage : " + errMsg);
							throw new Exception(errMsg);
						}
						errMsg = "adssp.account.common.invalid.user";
						// The invalid-user audit entry is written here with policy id -1, because
						// no real account or policy exists for this name.
						AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS"), SelfServiceUtil.getSSPAccessMode(requestObject), loginName, domainName, "adssp.reports.audit_report.user_attempts.type_manual_login_text", errMsg, 0, -1L);
						requestObject.put("DOMAIN_USER_NAME", loginName);
						requestObject.put("SELECTED_DOMAIN", domainName);
						HttpSession session = (HttpSession) requestObject.get("SESSION");
						session.setAttribute("PSS_OPERATION", "twoFactor");
						MFAController.constructMFAPropsForInvalidUser(requestObject);
						// The unknown-user MFA session is given an expiry of 5 and empty client
						// props.
						session.setAttribute("SESSION_EXPIRY_TIME", 5);
						session.setAttribute("MFA_CLIENT_PROPS", new JSONObject());
						if (isNativeApp)
						{
							throw new LoginException("REDIRECT_TO_MFA");
						}
						else
						{
							// Unlike the real-account branch, the mobile MFA path here is chosen
							// by MobileUtil.isMobileForward rather than the IS_MOBILE request
							// value.
							String PasswordLessLoginUrl = requestObject.optString("CONTEXT_PATH","") + (MobileUtil.isMobileForward(request)?"/m/mMFA":"/accounts/authVerify?operation=twoFactor");
							String params = "LOGIN_NAME="+URLEncoder.encode(loginName, "UTF-8").replace("+", "%20")+"&DOMAIN_NAME="+domainName;
							responseObj.put("LOGIN_STATUS", "PASSWORDLESS");
							responseObj.put("REDIRECT_URI", PasswordLessLoginUrl);
							responseObj.put("REDIRECT_URI_PARAMS", params);
						}
					}
			}
			else
			{
				responseObj.put("WELCOME_NAME",welcomeName);
				responseObj.put("LOGIN_STATUS","PASSWORD");
			}
			// A password status that arrived with j_password is re-posted to the container's
			// j_security_check, so the password check itself happens there. Native apps are sent
			// back through the rethrown REDIRECT_TO_MOBILE_LOGIN exception.
			if(responseObj.optString("LOGIN_STATUS").equalsIgnoreCase("PASSWORD") && request.getParameter("j_password") != null)
			{
				if (isNativeApp)
				{
					throw new Exception("REDIRECT_TO_MOBILE_LOGIN");
				}
				StringBuilder urlParams = new StringBuilder();;
				Enumeration<String> params = request.getParameterNames();
				// Every parameter except j_password is copied after HTML-unescaping, and each one
				// is followed by "&". For example, j_username=a b and domain=X become
				// "j_username=a%20b&domain=X&". Only the name parameters are URL-encoded, and not
				// for native apps.
				while(params.hasMoreElements())
				{
					String paramName = params.nextElement();
					if(paramName.equalsIgnoreCase("j_password"))
					{
						continue;
					}
					String paramVal = HtmlUtil.htmlUnescape(request.getParameter(paramName));
					if(("j_username".equalsIgnoreCase(paramName) || "loginName".equalsIgnoreCase(paramName)) && !requestObject.optBoolean("IS_NATIVE_APP"))
					{
						paramVal = URLEncoder.encode(paramVal, "UTF-8").replace("+", "%20");
					}
					urlParams.append(paramName + "=" + paramVal + "&");
				}
				String reqUrl = MobileUtil.isMobileForward(request) ? "/m/j_security_check" : "/j_security_check";
				responseObj.put("REDIRECT_URI", request.getContextPath() + reqUrl);
				// Mobile forwards get fixed extra parameters put in front of the copied request
				// parameters.
				responseObj.put("REDIRECT_URI_PARAMS", (MobileUtil.isMobileForward(request) ? "loginComponent=AdminLogin&logoutFromSSO=true&formSubmit=DUL&":"") + urlParams.toString());
			}
		} 
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in LoginController login : "+e.getMessage());
			// These two messages are signals for the caller, not errors. REDIRECT_TO_MFA is
			// rethrown only when it comes as a LoginException, while REDIRECT_TO_MOBILE_LOGIN is
			// rethrown whatever its type.
			if((e instanceof LoginException && e.getMessage().equalsIgnoreCase("REDIRECT_TO_MFA")) || (e.getMessage().equalsIgnoreCase("REDIRECT_TO_MOBILE_LOGIN")))
			{
				throw e;
			}
			String errMsg;
			// Messages that are not adssp keys become the generic unexpected-error key. The
			// no-such-account key is reported as permission denied, and other adssp keys pass
			// through unchanged.
			errMsg = e.getMessage().startsWith("adssp.")?("adssp.login.common.error.no_such_account_for_choosen_domain".equalsIgnoreCase(e.getMessage())?"adssp.login.permission_denied_contact_admin":e.getMessage()):"adssp.common.text.unexpected_error";
			if(errMsg.equals("adssp.error.native.domainutil.servers_not_operational"))
			{
				errMsg = "adssp.custom.error.text.servers_not_operational";
			}
			
			String showDomainUserLoginVal= (String)request.getSession().getAttribute("showDomainUserLogin");
			// Mobile requests go back to the mobile authorization page. Other requests go to
			// showLogin.cc only when the session's showDomainUserLogin parses as true, and
			// otherwise to authorization.do.
			String redUrl = request.getContextPath() + (requestObject.optBoolean("isMobile") ? "/m/mAuthorization.do" : ((showDomainUserLoginVal!=null && Boolean.parseBoolean(showDomainUserLoginVal))? "/showLogin.cc" : "/authorization.do"));
			String sso = ADSSPPersUtil.getSyMParameter("SingleSignOn");
			String ssoAuthType = ADSSPPersUtil.getSyMParameter("SSOAuthType");
			// When single sign-on uses NTLM or SAML, the error redirect carries logout flags.
			if(sso != null && sso.equals("true") && ssoAuthType != null && (ssoAuthType.equals("NTLM") || ssoAuthType.equals("SAML")))
			{
				redUrl = redUrl + "?logout=1&logoutFromSSO=true";
			}
			
			responseObj.put("REDIRECT_URI", redUrl );
			// When enumeration protection is both enabled and forced, restricted messages are
			// hidden behind one generic key. The key chosen depends on whether passwordless login
			// is enabled for any policy.
			if(LoginUtil.RESTRICTED_ALERT_MSGS.has(errMsg) && ADSSPPersUtil.isUserEnumerationEnabled() && ADSSPPersUtil.isUserEnumerationForced()) {
				errMsg = isPwdlessLoginEnabledForAnyPolicy ? "adssp.login.permission_denied_contact_admin" : "adssp.login.common.error.invalid_login";
			}
			responseObj.put("eSTATUS", errMsg);
			// The localized text is kept in the session, while eSTATUS holds the key.
			request.getSession().setAttribute("LOGIN_STATUS_MSG",rb.getString(errMsg));
		}
		finally
		{
			// Audit and captcha bookkeeping runs only for passwordless results and errors. A plain
			// PASSWORD status is left to the j_security_check step.
			if(responseObj.optString("LOGIN_STATUS").equalsIgnoreCase("PASSWORDLESS") || responseObj.has("eSTATUS"))
			{
				// An empty domain is filled from the domain as first sent. If that was empty too,
				// the domain is split out of a UPN-style login name, and the name is replaced only
				// when a domain is found.
				if(StringUtil.isEmpty(domainName)) 
                                {
                                    if (StringUtil.isEmpty(requestedDomainName)) 
                                    {
                                        Hashtable userData = UserUtil.getLogonNameFromUPN(loginName);
                                        if(!StringUtil.isEmpty((String)userData.get("domainName"))) 
                                        {
                                            loginName = (String)userData.get("userName");
                                            domainName = (String)userData.get("domainName");
                                        } 
                                    }
                                	else 
                                	{
                                        domainName = requestedDomainName;
                                    }
                                }
                                
				String status = responseObj.has("eSTATUS") ? "failure" : "success";
				if(status.equalsIgnoreCase("failure"))
				{
					// The audit entry reverses the permission-denied mapping from the catch block,
					// so the log records the no-such-account reason while the user sees the
					// generic message.
					String statusMsg = "adssp.login.permission_denied_contact_admin".equalsIgnoreCase(responseObj.optString("eSTATUS")) ? "adssp.login.common.error.no_such_account_for_choosen_domain" : responseObj.optString("eSTATUS");
					AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS"), SelfServiceUtil.getSSPAccessMode(requestObject), loginName, domainName, "adssp.reports.audit_report.user_attempts.type_manual_login_text", statusMsg, 0, (Long) request.getSession().getAttribute("POLICY_ID"));
				}
				// The captcha status is updated unless the error is the servers-not-operational
				// key and no web passwordless status is set. An outage therefore does not count
				// against the user.
				if((!isNativeApp && responseObj.optString("LOGIN_STATUS").equalsIgnoreCase("PASSWORDLESS")) || !"adssp.custom.error.text.servers_not_operational".equalsIgnoreCase(responseObj.optString("eSTATUS")))
				{
					CaptchaUtil.updateLoginStatus(loginName, domainName, request, status);
				}
			}
		}
	}
}
