/*
 * Decides whether an external login endpoint should bypass, deny or start multi-factor
 * authentication for a user, and then carries that MFA exchange across later requests. doPreAuth
 * runs the license, restriction, policy, block and enrollment checks, builds an EnrollmentToken
 * and the MFA property set, and stores them in an API session created through SessionFactory,
 * whose id is returned as mfa_transaction_id. authenticate takes that id on each later call, loads
 * the stored session, and copies it into the servlet HttpSession with setMFASessionInHttpSession
 * before verifying. In secure link mode the link is mailed through sendSecureLink during pre-auth,
 * and authenticate then reads the stored link status instead of verifying a factor. deleteSession
 * removes a session together with any pending mobile app request.
 */
package com.calvodex.adssp.server.mfa.api;

import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.api.session.SessionFactory;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.audit.AuditOperation;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.AuthFactorToken;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.mfa.backupcode.BackupVerificationCodeHandler;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; all methods are static and share only the logger. Callers pass request
 * data and results around in JSONObjects, with the servlet HttpSession carried under the "SESSION"
 * key of the request object.
 */
public class MFAAPIController {
    private static Logger logger = Logger.getLogger(MFAAPIController.class.getName());

    /**
     * Returns a JSONObject whose "result" is "bypass", "deny" or "allow", with "status_msg" and,
     * on allow, the transaction id and idle time. The finally block makes sure "result" is always
     * present. The method also writes keys into requestObject (LOGIN_ID, ENROLL_MODULES, POLICY_ID
     * and others), and later steps and helpers read them from there.
     */
    public static JSONObject doPreAuth(JSONObject requestObject) throws Exception {
        JSONObject responseObject = new JSONObject();
        try {
            String userName = requestObject.optString("user_name", null);
            String domainName = requestObject.optString("domain_name", null);
            String licenseErrorMsg = "";
            Boolean isUserAllowedForMFA = false;
            Boolean isEMFALicenseRequired = false;
            Long userId = UserUtil.getLoginId(userName, domainName);
            // A null or non-positive lookup result becomes 0, which later marks a user with no
            // login record: the block check and the background token refresh are skipped for id 0.
            userId = (userId != null && userId > 0) ? userId.longValue() : 0;

            // Checking pre-auth license
            try {
                // A licensing exception keeps only its message; isUserAllowedForMFA stays false,
                // so the next check bypasses MFA.
                isUserAllowedForMFA = MFAUtil.isEMFALicensed(userId);
            } catch (ADSSPException e) {
                licenseErrorMsg = e.getMessage();
            }

            // A license problem lets the user through without MFA rather than refusing the login.
            if (!isUserAllowedForMFA) {
                responseObject.put("result", "bypass");
                responseObject.put("status_msg", "Bypassing MFA due to Invalid license");
                logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Product is not licensed or License limit Exceeded (PreLicense check failed), hence bypass given for MFA :: Exception -" + licenseErrorMsg);;
                return responseObject;
            }

            // Restricted user
            String objectGUID = UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");
            if (PolicyHandler.isUserRestricted(objectGUID)) {
                responseObject.put("result", "bypass");
                responseObject.put("status_msg", "Bypassing MFA due to Account restriction");
                logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Restricted user, hence bypass given for MFA");
                return responseObject;
            }

            // Fetching Policy information
            JSONObject policyObj = PolicyHandler.checkPermission(domainName, userName);
            // Bypasses in three cases: no policy object, a policy object carrying an "eSTATUS"
            // error, or one without a "policyId". The eSTATUS text becomes the status message when
            // present; otherwise a generic server error is reported.
            if (policyObj == null || policyObj.has("eSTATUS") || !policyObj.has("policyId")) {
                responseObject.put("result", "bypass");
                responseObject.put("status_msg", (policyObj != null && policyObj.has("eSTATUS")) ? policyObj.optString("eSTATUS", null) : "Internal Server error. Please contact the administrator.");
                logger.log(Level.INFO, "MFAAPIController :: doPreAuth : " + ((policyObj != null && policyObj.has("eSTATUS")) ? policyObj.optString("eSTATUS", null) : "PolicyHandler.checkPermission failed with error or no policyId"));;
                return responseObject;
            }

            // getLong cannot fail on a missing key here, because the check above returned early
            // when "policyId" was absent.
            Long policyId = policyObj.getLong("policyId");

            // Fetching MFA module Props
            JSONObject mfaModuleProps = MFAConfigurationHandler.getMFAProps(policyId, requestObject);

            String mfaModuleName = mfaModuleProps.optString("MFA_MODULE_NAME", null);
            String mfaEndpointName = mfaModuleProps.optString("MFA_ENDPOINT_NAME", null);

            // Getting identity details
            JSONArray mfaConfigProps = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, false, mfaModuleName, mfaEndpointName, true);

            if (mfaConfigProps == null || mfaConfigProps.length() <= 0) {
                responseObject.put("result", "bypass");
                responseObject.put("status_msg", "Bypassing MFA as requested MFA mode is not applicable for the user.");
                return responseObject;
            }

            // LOGIN_ID must be in requestObject before the EnrollmentToken below is built, because
            // the token receives requestObject.
            requestObject.put("LOGIN_ID", userId);

            // Only users with a known login id are checked for a block. A blocked user is denied,
            // with an i18n key as status_msg and "ACCOUNT_BLOCKED" as status.
            if (userId != 0 && MFAUtil.isUserBlocked(policyId, userId)) {
                responseObject.put("result", "deny");
                responseObject.put("status_msg", "adssp.security.que.rp.ua.page.account.blocked_state");
                responseObject.put("status", "ACCOUNT_BLOCKED");
                logger.log(Level.INFO, "MFAAPIController :: doPreAuth : User Account Blocked");
                return responseObject;
            }
            // Enrollment Token Preparation
            JSONArray enrollmentModules = new JSONArray();
            JSONObject enrollmodule = new JSONObject();
            int noOfFactors = mfaModuleProps.getJSONObject("MFA_PROPS").optInt("MFA_NO_OF_FACTORS");
            enrollmodule.put("NO_OF_FACTORS", noOfFactors);
            enrollmodule.put("MODULE_ID", MFAUtil.getMFAAccessModuleId(mfaModuleName, mfaEndpointName));
            enrollmodule.put("AUTH_DETAILS", mfaConfigProps);
            enrollmentModules.put(enrollmodule);
            requestObject.put("ENROLL_MODULES", enrollmentModules);
            requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
            requestObject.put("LICENSE_COMPONENT", LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
            EnrollmentToken enrollmentToken = new EnrollmentToken(userId, policyId, userName, domainName, requestObject);

            // From here on the method uses the login id held by the token, not the one looked up
            // earlier.
            userId = enrollmentToken.getLoginId();

            JSONObject mfaProps = mfaModuleProps.getJSONObject("MFA_PROPS");
            JSONObject mfaClientProps = mfaModuleProps.optJSONObject("MFA_CLIENT_PROPS");

            //Setting isEnrollmentAllowed and skipping if not enrolled condition
            Boolean allowNotEnrolledUser = mfaModuleProps.has("MFA_PROPS") ? mfaModuleProps.getJSONObject("MFA_PROPS").optBoolean("BYPASS_NOTENROLLED") : Boolean.FALSE;
            Boolean isSecureLinkModeEnabled = mfaModuleProps.getJSONObject("MFA_PROPS").optBoolean("IS_SECURE_LINK_MODE_ENABLED");
            // Enrollment starts out allowed only when not-enrolled bypass and secure link mode are
            // both on and the user is partially enrolled and able to enroll. If any one of the
            // four is false, this starts false.
            Boolean isEnrollmentAllowed = allowNotEnrolledUser && isSecureLinkModeEnabled && enrollmentToken.isPartiallyEnrolled() && enrollmentToken.isAbleToEnroll();
            // In secure link mode the user's priority mail attribute decides the path. With a mail
            // id, a user who is neither enrolled nor partially enrolled can be moved into
            // enrollment. Without one, the user is bypassed if not-enrolled bypass is on.
            if (isSecureLinkModeEnabled) {
                VCMailAuthenticator vcMailAuthenticator = new VCMailAuthenticator();
                String mailId = vcMailAuthenticator.getPriorityMailMobAttribute(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "MAIL");
                
                if (!StringUtil.isEmpty(mailId)) {
                    // Switches a completely unenrolled user to the "enrollment" operation and
                    // consumes an EMFA license at once. The id returned by the license call is
                    // written back into the token. A license failure here bypasses MFA.
                    if (allowNotEnrolledUser && !enrollmentToken.isPartiallyEnrolled() && !enrollmentToken.isEnrolled()) {
                        isEnrollmentAllowed = true;
                        enrollmentToken.setEnrollAllowed(isEnrollmentAllowed);
                        mfaClientProps.put("OPERATION", "enrollment");
                        try {
                            userId = MFAUtil.consumeEMFALicenseIfNot(userId, userName, domainName);
                            enrollmentToken.setLoginId(userId);
                        } catch (ADSSPException e) {
                            responseObject.put("result", "bypass");
                            responseObject.put("status_msg", "Bypassing MFA due to Invalid license");
                            logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Product is not licensed or License limit Exceeded (License check failed), hence bypass given for MFA :: Exception -" + licenseErrorMsg);;
                            return responseObject;
                        }
                    }
                    // The mail id is left in requestObject for sendSecureLink, which reads
                    // USER_SECURE_LINK_MAIL_ID.
                    requestObject.put("USER_SECURE_LINK_MAIL_ID", mailId);
                } else if (allowNotEnrolledUser) {
                    logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Not enrolled since user has no mail ID during secure link mode, user : " + StringUtil.maskValue(enrollmentToken.getLoginName()) + "@" + enrollmentToken.getDomainName() + ", Policy ID: " + enrollmentToken.getPolicyId());
                    handleNonEnrollmentCase(true, responseObject);
                    return responseObject;
                } 
            }

            //Checking if user is not enrolled and enrollment is not allowed
            if (!enrollmentToken.isEnrolled() && !isEnrollmentAllowed) {
                logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Not enrolled, user : " + StringUtil.maskValue(enrollmentToken.getLoginName()) + "@" + enrollmentToken.getDomainName() + ", Policy ID: " + enrollmentToken.getPolicyId());
                handleNonEnrollmentCase(allowNotEnrolledUser, responseObject);
            } else {
                if (isEnrollmentAllowed) {
                    enrollmentToken.setUpdateEnrollmentType(true);
                }
                List<Long> mandatoryAuths = enrollmentToken.getMandatoryEnrolledAuths();
                List<Long> optionalAuths = enrollmentToken.getOptionalEnrolledAuths();
                // Removes factors the user switched off from the optional list. If that empties
                // the list, the switched-off factors the user has enrolled are added back, so an
                // optional factor remains. Example: optional [1,2], disabled [1,2], enrolled {1}
                // gives an empty list first, then [1].
                if (mfaModuleProps.has("MFA_MODE_USER_COLUMN")) {
                    List<Long> userDisabledAuths = MFAConfigurationHandler.getUserDisabledAuths(userId, mfaModuleProps.optString("MFA_MODE_USER_COLUMN", null));
                    if (userDisabledAuths.size() > 0) {
                        optionalAuths.removeAll(userDisabledAuths);
                        if (optionalAuths.isEmpty()) {
                            Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
                            for (int i = 0; i < userDisabledAuths.size(); i++) {
                                if (enrolledAuths.contains(userDisabledAuths.get(i))) {
                                    optionalAuths.add(userDisabledAuths.get(i));
                                }
                            }
                        }
                    }
                }

                // Backup verification codes are offered only when the policy setting equals 1 and
                // the user has enrolled backup codes; a missing setting counts as 0.
                long backupVCBit = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("BACKUP_VERIFICATION_CODE_ENABLED"), "SSPSecurity").optLong("BACKUP_VERIFICATION_CODE_ENABLED", 0);
                boolean isBackupVCAllowed = backupVCBit == 1 && BackupVerificationCodeHandler.isBackupVerificationCodeEnrolled(enrollmentToken.getLoginId());

                mfaProps.put("IS_REDIRECT", true);
                // Session length in minutes, 5 when SESSION_EXPIRY_TIME is absent. A non-numeric
                // value throws here and ends in the bypass answer set by finally.
                Long mfaSessionTime = mfaProps.has("SESSION_EXPIRY_TIME") ? Long.parseLong(mfaProps.optString("SESSION_EXPIRY_TIME", null)) : 5L;
                //if not enrolled
                if (!enrollmentToken.isEnrolled()) {
                    mfaProps.put("IS_RADIUS_MFA_ENROLLMENT", true);
                    if (enrollmentToken.getOptionalEnrolledAuths().size() == 0 && enrollmentToken.getMandatoryEnrolledAuths().size() == 0) {
                        mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getPartiallyEnrolledAuths());
                    }
                    int enrolledFactors = enrollmentToken.getMandatoryEnrolledAuths().size() + enrollmentToken.getOptionalEnrolledAuths().size();
                    noOfFactors = (enrolledFactors < noOfFactors) ? enrolledFactors : noOfFactors;
                    mfaProps.put("IS_REDIRECT", false);
                }

                mfaProps.put("MANDATORY_AUTHS", mandatoryAuths);
                mfaProps.put("OPTIONAL_AUTHS", optionalAuths);
                // At least one factor is always demanded; a computed 0 is stored as 1.
                mfaProps.put("MFA_NO_OF_FACTORS", (noOfFactors == 0) ? 1 : noOfFactors);
                mfaProps.put("POLICY_ID", enrollmentToken.getPolicyId());
                mfaProps.put("LOGIN_ID", enrollmentToken.getLoginId());
                mfaProps.put("DOMAIN_USER_NAME", enrollmentToken.getLoginName());
                mfaProps.put("DOMAIN_NAME", enrollmentToken.getDomainName());
                mfaProps.put("OBJECT_GUID", enrollmentToken.getObjectGUID());
                mfaProps.put("IS_BACKUP_VC_CONFIGURED", isBackupVCAllowed);
                long captchaBitValueForBackupCode = MFAUtil.getDefaultCaptchaBitValues().getLong("BACKUP_CODE_VERIFICATION_AUTHENTICATOR");
                // The backup-code captcha is shown when the HIDE_CAPTCHA bitmask does not contain
                // the backup code captcha bit, that is, when the bitwise AND is 0.
                mfaProps.put("CAPTCHA_BC", ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForBackupCode) == 0L) ? true : false);
                mfaProps.put("ENABLE_AUDIO_CAPTCHA", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("audioCaptcha")));
                mfaProps.put("SUPRESS_MFA_BACKUP_FAILURE_AUDIT", "true".equalsIgnoreCase(ADSSPPersUtil.getSyMParameter("SUPRESS_VPN_MFA_BACKUP_FAILURE_AUDIT")));
                mfaProps.put("SKIP_CHOOSE_RECIPIENT", mfaClientProps.optBoolean("SKIP_CHOOSE_RECIPIENT"));
                // getBoolean throws if the key is missing from MFA_PROPS. The copied flag chooses
                // the session branch further down.
                requestObject.put("IS_SECURE_LINK_MODE_ENABLED", mfaProps.getBoolean("IS_SECURE_LINK_MODE_ENABLED"));
                // Factor auth tokens are built only for a verification flow.
                // setMFASessionInHttpSession also skips AUTH_FACTOR_TOKEN when the operation is
                // "enrollment", so the two checks must stay in step.
                if (!mfaClientProps.optString("OPERATION").equalsIgnoreCase("enrollment")) {
                    MFAController.constructFactorAuthToken(enrollmentToken, mfaProps, requestObject);
                }
                requestObject.put("POLICY_ID", policyId);

                // Payload of the API session. setMFASessionInHttpSession reads these same keys
                // back, together with the audit entries added below, so renaming one key means
                // changing both methods.
                JSONObject mfaApiSessionProps = new JSONObject();
                mfaApiSessionProps.put("ENROLLMENT_TOKEN", enrollmentToken);
                mfaApiSessionProps.put("MFA_PROPS", mfaProps);
                mfaApiSessionProps.put("MFA_CLIENT_PROPS", mfaClientProps);

                //MFA Access Audit
                JSONObject reqHostDetails = CommonUtil.getHostDetails(requestObject.optString("IP_ADDRESS"));
                JSONObject sspMFAAccessAuditRow = MFAAudit.getSSPMFAAuditRowObject(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(),
                        PolicyHandler.getPolicyName(enrollmentToken.getPolicyId()), MFAAudit.getMFAAuditTypeId("Identity Verification")
                        , MFAAudit.getMFAAccessModuleId("LOGIN", MFAAudit.getMFAAccessEndPointID(requestObject))
                        , MFAAudit.getMFAAccessModeId(requestObject), System.currentTimeMillis(), requestObject.optString("USER_AGENT"), 4, "adssp.report.audit.mfa_initiated");
                sspMFAAccessAuditRow.put("ACCESS_HOST_NAME", reqHostDetails.optString("host"));
                sspMFAAccessAuditRow.put("ACCESS_IP", reqHostDetails.optString("ip"));
                Long mfaAccessAuditId = AuditOperation.getInstance(AuditOperation.AUDIT_TABLES.SSP_MFA_AUDIT.getName()).addMFAReportsAudit("SSPMFAAudit", sspMFAAccessAuditRow);
                mfaApiSessionProps.put("MFA_ACCESS_AUDIT_ID", mfaAccessAuditId);
                MFAAudit.doLogForward(sspMFAAccessAuditRow.put("AUDIT_ID", mfaAccessAuditId));

		        //setting session attribute for audit
                mfaApiSessionProps.put("IS_AUDIT_INITIATED", true);
                mfaApiSessionProps.put("IS_AUDIT_COMPLETED", true);
                JSONObject mfaAuditEventData = MFAAudit.constructMFAAuditInitEventObject(sspMFAAccessAuditRow);
                mfaApiSessionProps.put("MFA_INIT_EVENT_DATA", mfaAuditEventData);
                // Creating API Session
                String mfaTransId = null;
                // In secure link mode the session lives as long as the link. For example, a 10
                // minute link expiry gives now + 10 × 60 × 1000 = now + 600000 ms. MFA_PROPS also
                // gets the "check_auth_status" vpn_status, the welcome name and, when the policy
                // shows domain info ("1"), the domain display name.
                if (requestObject.optBoolean("IS_SECURE_LINK_MODE_ENABLED")) {
                    Long secureLinkExpireTime = System.currentTimeMillis() + (long) SendSecureLink.getSecureLinkExpireTime() * 60L * 1000L; //converting mins to millis
                    JSONObject mfaSessionProps = mfaApiSessionProps.getJSONObject("MFA_PROPS");
                    mfaSessionProps.put("vpn_status", "check_auth_status");
                    JSONObject userPersonalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId());
                    if (userPersonalizeSettings != null) {
                        mfaSessionProps.put("WELCOME_NAME", userPersonalizeSettings.optString("WELCOME_NAME"));
                    }
                    String isShowDomainInfo = MFAUtil.getRequiredPCValue(policyId, "SHOW_DOMAIN_INFO", "SSPSecurity");
                    if ("1".equals(isShowDomainInfo)) {
                        mfaSessionProps.put("SHOW_DOMAIN_INFO", true);
                        String domainDisplayName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
                        mfaSessionProps.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                    }
                    // The session is read straight back and copied into the HttpSession because
                    // sendSecureLink reads MFA_CLIENT_PROPS from there. The transaction id is
                    // placed in requestObject before the link is sent.
                    mfaTransId = SessionFactory.createSession(mfaApiSessionProps, secureLinkExpireTime);
                    JSONObject sessionMFAProps = SessionFactory.getSession(mfaTransId);
                    setMFASessionInHttpSession(requestObject, sessionMFAProps);
                    requestObject.put("mfa_transaction_id", mfaTransId);
                    // If sending fails, the session is deleted and the id cleared, so the allow
                    // block below is skipped and the response stays "deny".
                    if (!sendSecureLink(requestObject)) {
                        responseObject.put("result", "deny");
                        responseObject.put("status_msg", "adssp.mfa.endpoint.api.unable_to_send_secure_link");
                        deleteSession(mfaTransId);
                        mfaTransId = null;
                    }
                } else {
                    // Normal mode uses the MFA session length: with the default 5 minutes the
                    // expiry is now + 300000 ms.
                    Long mfaSessionExpiryTime = System.currentTimeMillis() + (mfaSessionTime * 60L * 1000L); //converting mins to millis
                    mfaTransId = SessionFactory.createSession(mfaApiSessionProps, mfaSessionExpiryTime);
                }

                // "allow" is set only when a session id exists. max_idle_time is in seconds, so 5
                // minutes gives 300.
                if (!StringUtil.isEmpty(mfaTransId)) {
                    isEMFALicenseRequired = true; //will be checked at the end of pre-auth
                    responseObject.put("result", "allow");
                    responseObject.put("mfa_transaction_id", mfaTransId);
                    responseObject.put("status_msg", "Good to go for multi-factor authentication");
                    responseObject.put("max_idle_time", mfaSessionTime * 60L); //converting mins to sec
                }

                //final checking for EMFA license
                if (isEMFALicenseRequired) {
                    try {
                        MFAUtil.consumeEMFALicenseIfNot(userId, userName, domainName);
                    } catch (ADSSPException e) {
                        responseObject.put("result", "bypass");
                        responseObject.put("status_msg", "Bypassing MFA due to Invalid license");
                        logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Product is not licensed or License limit Exceeded (License check failed), hence bypass given for MFA :: Exception -" + licenseErrorMsg);
                    }
                }
            }

            // For a known user, the product enrollment token is refreshed on a separate thread,
            // and any exception there is only logged. userLoginId is a copy because userId is
            // reassigned and the anonymous class needs an effectively final variable.
            if (userId > 0) {
                Long userLoginId = userId;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            EnrollmentHandler.getProductEnrollmentToken(userLoginId, policyId, new JSONObject());
                        } catch (Exception e) {
                            logger.log(Level.INFO, "MFAAPIController :: doPreAuth : Exception occured in getProductEnrollmentToken - ", e);
                        }
                    }
                }.start();
            }
            return responseObject;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAAPIController:: doPreAuth : Exception - ", e);
        }
        finally{
        	if(!responseObject.has("result")){
        		responseObject.put("result", "bypass");
                responseObject.put("status_msg", "Internal Server error");
        	}
        }
        return responseObject;
    }

    /**
     * Handles one MFA step for the session named by mfaTransId and writes the outcome into
     * responseObject. An unknown or expired id gives "failure" with a session-invalid key. When
     * destroyHttpSessionPostAuth is true, the HttpSession is invalidated in finally on every path,
     * and errors from that are ignored.
     */
    public static void authenticate(String mfaTransId, JSONObject requestObject, JSONObject responseObject, boolean destroyHttpSessionPostAuth) {
        try {
            //Retrieve args from session
            JSONObject sessionMFAProps = SessionFactory.getSession(mfaTransId);

            if (sessionMFAProps == null) {
                responseObject.put("result", "failure");
                responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.session_invalid");
                responseObject.put("status", "failure");
                logger.log(Level.INFO, "MFAAPIController :: authenticate : Invalid MFA Session transanction");
            } else {
                //Set args in HttpSession
                setMFASessionInHttpSession(requestObject, sessionMFAProps);

                //Authenticating MFA
                HttpSession session = (HttpSession) requestObject.get("SESSION");
                // These are the MFA props that setMFASessionInHttpSession just placed in the
                // HttpSession.
                JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
                String mfaVerificationStatus = "";

                // Outside secure link mode, MFAController.doAuthenticate verifies the submitted
                // factor and fills responseObject. In secure link mode nothing is verified here;
                // the link status stored in the session's client props is read instead.
                Boolean isSecureLinkMode = mfaProps.optBoolean("IS_SECURE_LINK_MODE_ENABLED");
                if (!isSecureLinkMode) {
                    MFAController.doAuthenticate(requestObject, responseObject);
                } else {
                    JSONObject mfaClientProps = sessionMFAProps.optJSONObject("MFA_CLIENT_PROPS");
                    JSONObject mfaStatus = mfaClientProps.optJSONObject("MFA_STATUS");
                    mfaVerificationStatus = mfaStatus!=null?mfaStatus.optString("STATUS"):""; 
                }

                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                // Final outcome is decided when doAuthenticate reports VERIFICATION_SUCCESS or
                // secure link mode is on. Success needs REPLACE_LOCATION "successRedirect", or
                // both vpn_status "allow" and status exactly "SUCCESS". Outside secure link mode
                // the status stays "", so success there depends only on the redirect marker.
                if ((responseObject.has("LOAD") && "VERIFICATION_SUCCESS".equals(responseObject.optString("LOAD", null))) || isSecureLinkMode) {
                    if (!"successRedirect".equals(responseObject.optString("REPLACE_LOCATION")) && (!"allow".equalsIgnoreCase(mfaProps.optString("vpn_status")) || !"SUCCESS".equals(mfaVerificationStatus))) {
                        logger.log(Level.INFO, "MFAAPIController :: authenticate : MFA failure");
                        responseObject.put("result", "failure");
                        responseObject.put("status", "failure");
                        // A failure message from the stored MFA_STATUS is preferred; otherwise a
                        // generic failure key is returned.
                        if (sessionMFAProps.getJSONObject("MFA_CLIENT_PROPS").has("MFA_STATUS")) {
                            JSONObject mfaStatusObj = sessionMFAProps.getJSONObject("MFA_CLIENT_PROPS").getJSONObject("MFA_STATUS");
                            responseObject.put("status_msg", mfaStatusObj.optString("STATUS_MESSAGE"));
                        } else {
                            responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.failure");
                        }
                    } else {
                        logger.log(Level.INFO, "MFAAPIController :: authenticate : MFA success");
                        responseObject.put("result", "success");
                        responseObject.put("status", "success");
                        // The success message is resolved through the request's resource bundle,
                        // whereas the failure messages above are returned as keys.
                        responseObject.put("status_msg", rb.getString("adssp.mfa.endpoint.api.status_msg.success"));

                        // RADIUS response attributes configured for the session's policy are added
                        // only when the list is non-empty.
                        Long policyId = sessionMFAProps.optJSONObject("MFA_PROPS").optLong("POLICY_ID");
                        JSONArray radiusResponseAttributes = RadiusMFAHandler.getResponseAttributesForMFA(policyId);
                        if (radiusResponseAttributes != null && !radiusResponseAttributes.isEmpty()) {
                            responseObject.put("RADIUS_RESPONSE_ATTRIBUTES", radiusResponseAttributes);
                        }
                    }
                    if (mfaProps != null) {
                        responseObject.put("DOMAIN_USER_NAME", mfaProps.optString("DOMAIN_USER_NAME", null));
                        responseObject.put("DOMAIN_NAME", mfaProps.optString("DOMAIN_NAME", null));
                    }
                } else {
                    // For an intermediate step, the current MFA_PROPS are written back to the API
                    // session so the next call with the same id continues from them. The factor
                    // counts and the backup-code flag are returned to the caller.
                    SessionFactory.updateSession(mfaTransId, "MFA_PROPS", mfaProps);
                    responseObject.put("MFA_NO_OF_FACTORS", mfaProps.optString("MFA_NO_OF_FACTORS", null));
                    responseObject.put("TOTAL_NO_OF_FACTORS", mfaProps.optString("TOTAL_NO_OF_FACTORS", null));
                    responseObject.put("IS_BACKUP_VC_ALLOWED", mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAAPIController:: authenticate : Exception - ", e);
        } finally {
            if (destroyHttpSessionPostAuth) {
                logger.log(Level.INFO, "MFAAPIController :: Destroying MFA session");
                try {
                    ((HttpSession) requestObject.get("SESSION")).invalidate();
                } catch (Exception es) {
                }
            }
        }
    }

    /**
     * Rebuilds the objects stored in an API session and puts them into the HttpSession under
     * requestObject's "SESSION", with the user's locale placed in requestObject. A null
     * sessionMFAProps does nothing. An exception part way through is only logged, and any
     * attributes already set remain.
     */
    public static void setMFASessionInHttpSession(JSONObject requestObject, JSONObject sessionMFAProps) {
        try {
            if (sessionMFAProps != null) {
                HttpSession session = (HttpSession) requestObject.get("SESSION");
                // The token is read as a string and rebuilt with the EnrollmentToken string
                // constructor.
                EnrollmentToken enrollmentToken = new EnrollmentToken(sessionMFAProps.optString("ENROLLMENT_TOKEN", null));
                JSONObject mfaProps = sessionMFAProps.getJSONObject("MFA_PROPS");

                // Outside enrollment, every AUTH_FACTOR_TOKEN entry must be a string; each is
                // turned into an AuthFactorToken and the array is replaced in MFA_PROPS.
                if (!sessionMFAProps.optJSONObject("MFA_CLIENT_PROPS").optString("OPERATION").equalsIgnoreCase("enrollment")) {
                    JSONArray authFactorTokenStrings = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
                    JSONArray authFactorTokenObjs = new JSONArray();
                    for (int i = 0; i < authFactorTokenStrings.length(); i++) {
                        AuthFactorToken authFactorToken = new AuthFactorToken((String) authFactorTokenStrings.get(i));
                        authFactorTokenObjs.put(authFactorToken);
                    }
                    mfaProps.put("AUTH_FACTOR_TOKEN", authFactorTokenObjs);
                }

                session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
                session.setAttribute("MFA_PROPS", mfaProps);
                // Blocking settings always use the EPVPN_MFA blocking module, checked against the
                // token's policy.
                session.setAttribute("IS_MODULE_BLOCKING_ENABLED", MFAUtil.isModuleEnabled(enrollmentToken.getPolicyId(), MFAConstants.BlockingModule.EPVPN_MFA.getBitValue()));
                session.setAttribute("BLOCKING_MODULE_TYPE", MFAConstants.BlockingModule.EPVPN_MFA.getBitValue());
                session.setAttribute("MFA_ACCESS_AUDIT_ID", sessionMFAProps.optLong("MFA_ACCESS_AUDIT_ID"));
                session.setAttribute("IS_AUDIT_INITIATED", sessionMFAProps.optBoolean("IS_AUDIT_INITIATED"));
                session.setAttribute("IS_AUDIT_COMPLETED", sessionMFAProps.optBoolean("IS_AUDIT_COMPLETED"));
                JSONObject mfaAuditEventData = sessionMFAProps.optJSONObject("MFA_INIT_EVENT_DATA");
                session.setAttribute("MFA_INIT_EVENT_DATA", mfaAuditEventData);
                session.setAttribute("MFA_CLIENT_PROPS", sessionMFAProps.optJSONObject("MFA_CLIENT_PROPS"));
                // IS_RADIUS_MFA_ENROLLMENT exists only for the enrollment path set up in
                // doPreAuth. In that case SESSION_EXPIRY_TIME must also be an integer, or getInt
                // throws and the exception is logged.
                if (mfaProps.has("IS_RADIUS_MFA_ENROLLMENT")) {
                    session.setAttribute("IS_RADIUS_MFA_ENROLLMENT", mfaProps.getBoolean("IS_RADIUS_MFA_ENROLLMENT"));
                    session.setAttribute("SESSION_EXPIRY_TIME", String.valueOf(mfaProps.getInt("SESSION_EXPIRY_TIME")));
                }
                // The locale comes from the client locale id stored for the token's login id, not
                // from the request.
                Locale userLocale = ResourceBundleMgr.getInstance().getLocale(ResourceBundleMgr.getInstance().getClientLocaleId(enrollmentToken.getLoginId()));
                requestObject.put("LOCALE", userLocale);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAAPIController:: setMFASessionInHttpSession : Exception - ", e);
        }
    }

    /**
     * Removes the API session for mfaTransId. A pending mobile app request recorded under
     * REQUEST_ID is deleted first. An unknown id does nothing, and errors are only logged.
     */
    public static void deleteSession(String mfaTransId) {
        try {
            JSONObject sessionMFAProps = SessionFactory.getSession(mfaTransId);
            if (sessionMFAProps != null) {
                if (sessionMFAProps.has("MFA_PROPS") && sessionMFAProps.getJSONObject("MFA_PROPS").has("REQUEST_ID")) {
                    SSPMobileAppAuthenticator.deleteRequest(sessionMFAProps.getJSONObject("MFA_PROPS").optString("REQUEST_ID", null));
                }
                SessionFactory.deleteSession(mfaTransId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAAPIController:: deleteSession : Exception - ", e);
        }
    }

    /**
     * Sends the secure link to USER_SECURE_LINK_MAIL_ID and returns true only when the
     * HttpSession's MFA_STATUS shows "success" (any case) and SECURE_LINK true. It expects
     * POLICY_ID in requestObject and MFA_CLIENT_PROPS in the HttpSession, both of which doPreAuth
     * sets before calling it. Any exception gives false.
     */
    public static boolean sendSecureLink(JSONObject requestObject) {
        try {
            String mailId = requestObject.optString("USER_SECURE_LINK_MAIL_ID");
            // A missing mail id is recorded as a failed VPN user attempt with the localized
            // invalid-contact message, and the link is not sent.
            if (StringUtil.isEmpty(mailId)) {
                String errorMessage = "adssp.reports.delivery_rep_invalid_contact.email";
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS", null), RadiusMFAHandler.getAuditAccessMode("VPN"), requestObject.optString("user_name", null), requestObject.optString("domain_name", null), RadiusMFAHandler.getUserAttemptAuditType("VPN"), rb.getString(errorMessage), -1, requestObject.getLong("POLICY_ID"));
                return false;
            }
            requestObject.put("emailAddress", mailId);
            VCMailAuthenticator.sendSecureLink(requestObject);

            HttpSession session = (HttpSession) requestObject.get("SESSION");
            JSONObject clientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
            JSONObject mfaStatus = clientProps.getJSONObject("MFA_STATUS");

            if (mfaStatus.has("STATUS") && mfaStatus.getString("STATUS").equalsIgnoreCase("success") && mfaStatus.has("SECURE_LINK") && mfaStatus.getBoolean("SECURE_LINK")) {
                return true;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAAPIController:: sendSecureLink : Exception - ", e);
        }
        return false;
    }

    /**
     * With not-enrolled bypass on, the login passes without MFA. Otherwise it is denied with
     * status "enroll" and the not-enrolled message key.
     */
    public static void handleNonEnrollmentCase(Boolean allowNotEnrolledUser, JSONObject responseObject) {
        if (allowNotEnrolledUser) {
            responseObject.put("result", "bypass");
            responseObject.put("status_msg", "Bypassing MFA");
        } else {
            responseObject.put("result", "deny");
            responseObject.put("status", "enroll");
            responseObject.put("status_msg", "adssp.mfa.endpoint.api.status_msg.not_enrolled");
        }
    }
}
