/*
 * Runs a reset-password or unlock-account self-service flow that spans several HTTP requests. Its
 * state lives in HttpSession attributes such as PSS_PROPS, MFA_CLIENT_PROPS, MFA_PROPS,
 * ENROLLMENT_TOKEN and PSS_OPERATION. doSelfService handles every request. It first builds
 * PSS_PROPS through getPSSProps. doPreValidationChecks then checks the captcha and calls
 * validateUser, which fills PSS_PROPS with policy, login and security data and builds the
 * enrollment token and MFA props. On later requests the MFA_STATUS read from MFA_CLIENT_PROPS
 * decides the next step: a workflow request, doResetPassword or doUnlockAccount, whose outcome
 * setResultPageResponse turns into result rows. ADSSPException messages act as control signals:
 * "REDIRECT_TO_MFA" is rethrown untouched, "INVALIDATE_SESSION" resets the session after the
 * response is built, and any other message becomes an error shown to the user.
 */
package com.calvodex.adssp.server.selfservice.pss;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.admin.VPNSettingsHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SecureLinkHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static and passes data through the request/response
 * JSON objects and the HttpSession taken from requestObject's "SESSION" entry.
 */
public class PasswordSelfServiceController {
    /**
     * Session attribute key for the per-flow properties object. getPSSProps replaces it with a
     * fresh object, and validateUser, doPreValidationChecks and the reset/unlock handlers then
     * mutate that same object in place.
     */
    public static final String PSS_PROPS = "PSS_PROPS";
    /**
     * Session attribute key for the MFA client properties. constructMFAEnrollmentToken writes
     * them, and doSelfService reads their MFA_STATUS entry to decide the next step.
     */
    public static final String MFA_CLIENT_PROPS = "MFA_CLIENT_PROPS";
    /**
     * Response key that names the client component to render, for example
     * "selfservice-components/result-page"; "N/A" is used when the client is sent elsewhere by
     * REPLACE_LOCATION.
     */
    public static final String LOAD = "LOAD";

    /**
     * Error keys that can come out of validateUser and that reveal why a user was turned away.
     * doPreValidationChecks replaces any of them with the generic "invalid or not enrolled" key,
     * but only when user enumeration prevention and its forced mode are both on.
     */
    public static final List<String> RESTRICTED_ACCESS_ALERT_MSGS = Arrays.asList(
            "adssp.account.common.invalid.user",
            "adssp.reset_unlock.accounts.username.error_invalid_not_enrolled",
            "adssp.reset_unlock.accounts.multiple_acc_matched",
            "adssp.security.que.rp.ua.page.account.blocked",
            "adssp.common.error.reset_password_limit_exceed",
            "adssp.common.error.unlock_account_limit_exceed",
            "adssp.common.error.permission_denied_restrict",
            "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin",
            "adssp.custom.error.text_service_acc_expired",
            "adssp.exception.java.license.license_exceeded_contact_admin",
            "adssp.login.common.error.partially_enrolled_unsupported_authenticator"
            );

    private static Logger logger = Logger.getLogger(PasswordSelfServiceController.class.getName());


    /**
     * Fills the first page, where the user enters a name and picks a domain, and converts each
     * domain entry into CLIENT_VALUE (display name), SERVER_VALUE (domain name) and SELECT_DOMAIN
     * for the client.
     */
    public static void getEnterUserPageDetails(JSONObject requestObject, JSONObject responseObject) throws Exception{
        String showCap = ADSSPPersUtil.getSyMParameter("SHOW_CAPTCHA_RUL_PAGE");
        // optBoolean yields false when the flag is absent, so only requests that explicitly mark
        // mobile access get the mobile domain list and the mobile domain-box setting.
        Boolean isMobileAccess=(Boolean)requestObject.optBoolean("IS_MOBILE_ACCESS");
        JSONArray domainList = DomainUtil.getDropDownDomains(isMobileAccess.booleanValue());
        JSONArray clientDomainList = new JSONArray();
        JSONObject prop,json;
        String selectedDomain ="";
        for(int i = 0 ;i < domainList.length();i++){
            prop = domainList.getJSONObject(i);
            json = new JSONObject();
            json.put("CLIENT_VALUE",prop.optString("DOMAIN_DISPLAY_NAME", null));
            json.put("SERVER_VALUE",prop.optString("DOMAIN_NAME",null));
            json.put("SELECT_DOMAIN",prop.optString("SELECT_DOMAIN",null));
            clientDomainList.put(json);
            // When several entries are flagged as selected, the last one wins; when none is,
            // SELECTED_DOMAIN is sent as an empty string.
            if(prop.optString("SELECT_DOMAIN",null).equalsIgnoreCase("true")){
                selectedDomain = prop.optString("DOMAIN_NAME",null);
            }
        }
        // The mobile path takes the domain-box visibility from MobileUtil; the web path takes it
        // from the showDomainBox parameter, compared ignoring case.
        responseObject.put("SHOW_DOMAIN",isMobileAccess.booleanValue()? MobileUtil.showDomainList().booleanValue() : ADSSPPersUtil.getSyMParameter("showDomainBox").equalsIgnoreCase("true"));
        responseObject.put("DOMAIN_LIST",clientDomainList);
        responseObject.put("SELECTED_DOMAIN",selectedDomain);
        responseObject.put("OTHER_LOGON_ATTR_ENABLED", ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equalsIgnoreCase("true"));
        // HIDE_CAPTCHA_EUL and CAPTCHA both come from SHOW_CAPTCHA_RUL_PAGE and hold the same
        // value. Only the exact lower-case "true" turns them on. Despite its name,
        // HIDE_CAPTCHA_EUL = true is what makes doPreValidationChecks demand a captcha.
        responseObject.put("HIDE_CAPTCHA_EUL",showCap != null && showCap.equals("true"));
        responseObject.put("CAPTCHA",showCap != null && showCap.equals("true"));
        responseObject.put(LOAD,"selfservice-components/user-verification");
    }

    /**
     * Starts a new flow: it renders the user-entry page data and stores a new PSS_PROPS in the
     * session. This drops every earlier per-flow key, such as IS_VALID_USER or LOGIN_ID. Needs
     * "SESSION" in requestObject and a PSS_OPERATION attribute on it.
     */
    public static void getPSSProps(JSONObject requestObject, JSONObject responseObject){
        JSONObject pssProps = new JSONObject();
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        try{
            getEnterUserPageDetails(requestObject, responseObject);
            // isGina comes from a request string compared ignoring case, so any value other than
            // "true" (including a missing one) gives false.
            Boolean isGina = requestObject.optString("isGina").equalsIgnoreCase("true");

            String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha");
            pssProps.put("HIDE_CAPTCHA_EUL", responseObject.getBoolean("HIDE_CAPTCHA_EUL"));
            pssProps.put("IS_GINA", isGina);

            // PSS_OPERATION has to be on the session already. The error path of doSelfService
            // writes it back before calling here. It is lower-cased so that later checks can
            // compare against "reset" and "unlock".
            String operation = (String)session.getAttribute("PSS_OPERATION");
            pssProps.put("OPERATION", operation.toLowerCase());
            pssProps.put("ENABLE_AUDIO_CAPTCHA", showAudCap != null && showAudCap.equalsIgnoreCase("true"));
            pssProps.put("IS_FROM_LOGIN_PAGE", requestObject.optBoolean("isFromLoginPage"));
            pssProps.put("IS_FROM_END_USER_PAGE",requestObject.optBoolean("isFromEndUserPage"));


            // These three values are copied back from pssProps into the response so the client
            // sees the same audio-captcha, GINA and operation flags that the session stores.
            responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.getBoolean("ENABLE_AUDIO_CAPTCHA"));
            responseObject.put("IS_GINA", pssProps.getBoolean("IS_GINA"));
            responseObject.put("OPERATION", pssProps.optString("OPERATION",null));

            String langSelectionEnabled=ADSSPPersUtil.getSyMParameter("langSelectionEnabled");
            if("true".equalsIgnoreCase(langSelectionEnabled)){
                JSONArray languageList=ADSSPPersUtil.getLocaleSettings();
                // When the first locale entry has LOCALE_ID 0 (a missing id defaults to 1 and is
                // left alone), its LOCALE_LANG_COUNTRY is replaced with "--_--" before the list is
                // sent.
                if(languageList.length()>0 && (languageList.optJSONObject(0).optInt("LOCALE_ID",1) == 0)){
                    languageList.optJSONObject(0).put("LOCALE_LANG_COUNTRY","--_--");
                }
                responseObject.put("LANGUAGE_LIST", languageList);

                if (requestObject.opt("LOCALE") != null)
                    responseObject.put("SELECTED_LOCALE", requestObject.opt("LOCALE").toString());

                // REDIRECT_HOME_URL is copied into the new props only inside the
                // language-selection branch, so with language selection off it is not carried into
                // PSS_PROPS.
                String redirectHomeURL = (String) session.getAttribute("REDIRECT_HOME_URL");
                if (redirectHomeURL != null && !redirectHomeURL.isEmpty()) {
                    pssProps.put("REDIRECT_HOME_URL", redirectHomeURL);
                }

            }


        } catch (Exception e) {
            // Any failure above is printed and swallowed, so the session still receives a
            // PSS_PROPS holding whatever keys were filled before the exception.
            e.printStackTrace();
        }
        // Stored after the try block so that a fresh props object, complete or not, always
        // replaces the previous one.
        session.setAttribute(PSS_PROPS, pssProps);
    }

    /**
     * Handles every step of the flow. Each step is chosen from session state, and pages or errors
     * are reported through responseObject or thrown exceptions. RedirectException and
     * "REDIRECT_TO_MFA" escape to the caller. Every other exception is turned into a session reset
     * plus an error or result response.
     */
    public static void doSelfService(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        JSONObject pssProps =  (JSONObject)session.getAttribute(PSS_PROPS);
        JSONObject mfaStatus;
        JSONObject statusObject;
        Long loginId, policyId;
        try{
            // The flow restarts when there are no props yet, or when the user is still unverified,
            // the client sends "init", and enumeration prevention has not taken over. Example: on
            // a first visit pssProps is null, so only the user-entry page data is returned and no
            // validation runs.
            if (pssProps == null || (!pssProps.optBoolean("IS_VALID_USER") && requestObject.optBoolean("init") && !pssProps.optBoolean("isUserNamePreventionEnabled"))){
                getPSSProps(requestObject, responseObject);
                return;
            }
            // Works on the session's own pssProps object, so any IS_VALID_USER or
            // isUserNamePreventionEnabled it sets is visible in the checks that follow and on
            // later requests.
            doPreValidationChecks(pssProps, requestObject, responseObject);
            JSONObject mfaProps = (JSONObject)session.getAttribute(MFA_CLIENT_PROPS);

            /*
             * User name prevention
             */
            if(pssProps.optBoolean("isUserNamePreventionEnabled")){
                // With enumeration prevention active, an unknown user goes through an MFA flow
                // that only imitates the real one. A FAILURE status reports the account as
                // blocked, a SECURE_LINK status shows a success page, and any other state sends
                // the user to MFA.
                mfaStatus = mfaProps != null ? mfaProps.optJSONObject("MFA_STATUS") : null;
                if(mfaStatus != null && mfaStatus.optString("STATUS").equalsIgnoreCase("FAILURE")) {
                    throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
                }else if(mfaStatus != null && mfaStatus.optString("STATUS").equalsIgnoreCase("SECURE_LINK")){
                    statusObject = new JSONObject();
                    statusObject.put("STATUS","SUCCESS");
                    statusObject.put("DISPLAY_MESSAGE", mfaStatus.optString("STATUS_MESSAGE",null));
                    JSONObject mfaUserProps = (JSONObject)session.getAttribute("MFA_PROPS");
                    responseObject.put(LOAD, "selfservice-components/result-page");
                    if (mfaUserProps.optBoolean("SHOW_DOMAIN_INFO")) {
                        String domainDisplayName = DomainHandler.getDomainData(
                                "DOMAIN_NAME",
                                mfaUserProps.optString("DOMAIN_NAME"),
                                "DOMAIN_DISPLAY_NAME"
                        );
                        // Uses the stored display name when the domain is known. Otherwise, for an
                        // enumeration action it falls back to the typed domain name in upper case,
                        // and to an empty string in every other case.
                        responseObject.put("DOMAIN_DISPLAY_NAME", domainDisplayName != null ? domainDisplayName : (mfaProps.optBoolean("IS_USER_ENUMERATION_ACTION", false) ? mfaUserProps.optString("DOMAIN_NAME").toUpperCase() : ""));
                    }
                    responseObject.put("WELCOME_NAME", mfaUserProps.optString("WELCOME_NAME"));
                    responseObject.put("SL_STATUS",statusObject);
                    // Thrown after the response is complete; the catch block then resets the
                    // session but leaves responseObject as built here.
                    throw new ADSSPException("INVALIDATE_SESSION");
                }else{
                    if (mfaProps == null) {
                        // Putting an empty MFA_CLIENT_PROPS in place means later requests find a
                        // non-null props object while MFA_STATUS is still absent.
                        session.setAttribute(MFA_CLIENT_PROPS, new JSONObject());
                    }
                    throw new ADSSPException("REDIRECT_TO_MFA");
                }
            }

            if (pssProps.optBoolean("IS_VALID_USER")) {
                if (pssProps.get("LOGIN_ID") != null) {
                    // Sets the request locale and the welcome name from the verified user's login
                    // id and the policy chosen in validateUser.
                    loginId = (Long) pssProps.optLong("LOGIN_ID");
                    policyId = pssProps.optLong("POLICY_ID");
                    ResourceBundleMgr.getInstance().setLocale(loginId, request, null);
                    JSONObject welcomeNameJson = PersonalizeHandler.getUserDisplayName(loginId, policyId);
                    responseObject.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
                    String operation = pssProps.optString("OPERATION",null);
                    if(operation != null) {
                        // Maps the operation to an MFA blocking-module bit (RP_MFA for reset,
                        // UA_MFA for unlock). Any other operation leaves it at 0, and then no
                        // blocking attributes are written to the session.
                        int moduleBitValue = 0;
                        if (operation.equalsIgnoreCase("reset")) {
                            moduleBitValue = MFAConstants.BlockingModule.RP_MFA.getBitValue();
                        } else if(operation.equalsIgnoreCase("unlock")){
                            moduleBitValue = MFAConstants.BlockingModule.UA_MFA.getBitValue();
                        }
                        if(moduleBitValue != 0) {
                            Boolean isModuleEnabled = MFAUtil.isModuleEnabled(policyId, moduleBitValue);
                            session.setAttribute("IS_MODULE_BLOCKING_ENABLED", isModuleEnabled);
                            session.setAttribute("BLOCKING_MODULE_TYPE",moduleBitValue);
                        }
                    }
                }
                // A SECURE_LINK flag on pssProps skips the MFA checks and goes straight to the
                // operation. The blocking-module attributes are cleared first because this path no
                // longer needs them.
                if (pssProps.optBoolean("SECURE_LINK")) {
                    session.removeAttribute("BLOCKING_MODULE_TYPE");
                    session.removeAttribute("IS_MODULE_BLOCKING_ENABLED");
                    if (pssProps.optString("OPERATION", null).equalsIgnoreCase("reset")) {
                        doResetPassword(requestObject, responseObject);
                    } else {
                        doUnlockAccount(requestObject, responseObject);
                    }
                } else {
                    // No MFA result yet means verification has not finished, so the user is sent
                    // to MFA. The catch block rethrows this message without touching the session.
                    if (mfaProps == null || !mfaProps.has("MFA_STATUS")) {
                        throw new ADSSPException("REDIRECT_TO_MFA");
                    }

                    mfaStatus = mfaProps.getJSONObject("MFA_STATUS");
                    JSONObject mfaUserProps = (JSONObject)session.getAttribute("MFA_PROPS");
                    // ENROLLMENT_ERROR is an optional session string; only the account-blocked key
                    // is acted on below.
                    String enrollmentStatus = (session.getAttribute("ENROLLMENT_ERROR") != null) ? (String) session.getAttribute("ENROLLMENT_ERROR") : null;

                    // An MFA status carrying SECURE_LINK ends the flow here: the result page shows
                    // the link status, then the session is reset through INVALIDATE_SESSION.
                    if(mfaStatus.optBoolean("SECURE_LINK")){
                        statusObject = new JSONObject();
                        statusObject.put("STATUS",mfaStatus.optString("STATUS",null));
                        statusObject.put("DISPLAY_MESSAGE", mfaStatus.optString("STATUS_MESSAGE",null));
                        responseObject.put(LOAD, "selfservice-components/result-page");
                        responseObject.put("DOMAIN_DISPLAY_NAME", mfaUserProps.optString("DOMAIN_DISPLAY_NAME"));
                        responseObject.put("WELCOME_NAME", mfaUserProps.optString("WELCOME_NAME"));
                        responseObject.put("SL_STATUS",statusObject);
                        throw new ADSSPException("INVALIDATE_SESSION");
                    }
                    if (enrollmentStatus != null && enrollmentStatus.equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked")) {
                        throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
                    }

                    // A FAILURE status is turned into an error whose message is the MFA
                    // STATUS_MESSAGE key, so that key reaches the error handling in the catch
                    // block.
                    if (mfaStatus.has("STATUS") && mfaStatus.optString("STATUS").equalsIgnoreCase("FAILURE")) {
                        throw new ADSSPException(mfaStatus.optString("STATUS_MESSAGE",null));
                    }
                    // Only an exact "SUCCESS" moves on. Other statuses fall through with no page
                    // chosen here, and then only doPostValidationChecks adds to the response.
                    if (mfaStatus.optString("STATUS").equals("SUCCESS")) {
                        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
                        session.removeAttribute("BLOCKING_MODULE_TYPE");
                        session.removeAttribute("IS_MODULE_BLOCKING_ENABLED");
                        // Of the three policy columns read, only
                        // MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK is used in this method.
                        JSONObject colValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray().put("ENROLL_DURING_RP").put("ENROLL_DURING_UA").put("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK"), "SSPSecurity");
                        JSONObject disclaimerSettings = ADSSPPersUtil.getUserDisclaimerSettings();
                        String isDisclaimerEnabled = disclaimerSettings.optString("USER_DISCLAIMER_ENABLE_STATUS");
                        // Carries the mail and mobile verified during MFA into pssProps, where the
                        // later reset, unlock or workflow actions can read them.
                        pssProps.put("VERIFIED_MAIL", mfaProps.opt("VERIFIED_MAIL"));
                        pssProps.put("VERIFIED_MOBILE", mfaProps.opt("VERIFIED_MOBILE"));

                        // The disclaimer is shown only when it is enabled, not yet accepted by
                        // this login, and the client is not the native app. The first pass returns
                        // the disclaimer page. A later submission with Disclaimer=update records
                        // acceptance and continues to the operation in the same request.
                        if("true".equalsIgnoreCase(isDisclaimerEnabled) && !UserUtil.isUserDisclaimerAccepted(enrollmentToken.getLoginId()) && !requestObject.getBoolean("IS_NATIVE_APP") ) {
                            String disclaimerStatus = requestObject.optString("Disclaimer");
                            if(!"update".equalsIgnoreCase(disclaimerStatus)){
                                SelfServiceUtil.getUserDisclaimerDetails(responseObject);
                                responseObject.put("DISCLAIMER_POST_URL","/ServletAPI/accounts/selfservice");
                                responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
                                // SESSION_EXPIRY_TIME is in minutes; optInt falls back to 5 when
                                // it is missing or not numeric. Example: "10" gives 600 seconds,
                                // while "" gives 300, before the buffering helper adjusts the
                                // value.
                                int expiryTime = pssProps.optInt("SESSION_EXPIRY_TIME", 5);
                                session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime * 60));
                                if (pssProps.optBoolean("SHOW_DOMAIN_INFO")) {
                                    String domainDisplayName = DomainHandler.getDomainData(
                                            "DOMAIN_NAME",
                                            enrollmentToken.getDomainName(),
                                            "DOMAIN_DISPLAY_NAME"
                                    );
                                    responseObject.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                                }
                                return;
                            } else {
                                UserUtil.updateUserDislaimerStatus(enrollmentToken.getLoginId(),true);
                            }
                        }
                        int bitValue = colValues.optInt("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK",0);
                        // Selects the RP or UA bit according to the operation and tests it against
                        // the forced-enrollment mask. Example: with the RP bit set in the mask and
                        // a reset operation, the result is non-zero, so the token is recomputed
                        // for post-verification enrollment.
                        Boolean postVerificationEnrollment = (bitValue & (pssProps.optString("OPERATION",null).equalsIgnoreCase("reset") ? MFAConfigurationHandler.MFAModule.RP.getBitValue().intValue() : MFAConfigurationHandler.MFAModule.UA.getBitValue().intValue())) != 0 ;
                        if(postVerificationEnrollment && !requestObject.optBoolean("IS_MOBILE") && !requestObject.getBoolean("IS_NATIVE_APP")){
                            EnrollmentHandler.reComputeEnrollmentToken(enrollmentToken,requestObject);
                        }
                        // When authenticators can still be enrolled, the user is sent to the
                        // enrollment page. The catch block rethrows RedirectException, so the
                        // session, and the token in it, stays intact for that page.
                        if (enrollmentToken.containsEnrollableAuths()) {
                            enrollmentToken.setEnrollAllowed(true);
                            throw new RedirectException("/ServletAPI/accounts/enrollment");
                        } else {
                            // Workflow mode, used only outside the native app: the action becomes
                            // a helpdesk request after the workflow questions are answered,
                            // instead of being performed directly.
                            if (pssProps.optBoolean("IS_WF_ENABLED") && !requestObject.getBoolean("IS_NATIVE_APP")) {
                                enrollmentToken.setEnrollAllowed(false);
                                // The SQA captcha bit is tested against the policy's HIDE_CAPTCHA
                                // mask; a non-zero AND means the captcha is skipped.
                                Long captchaBitForSQA = MFAUtil.getDefaultCaptchaBitValues().getLong("SQA_AUTHENTICATOR");
                                if(requestObject.has("IS_WF_QUES_ANSWERED")){
                                    if(requestObject.has("WF_QN_ANS_DATA")){
                                        // The answers arrive URI-encoded and client-encrypted.
                                        // They are decoded, decrypted, parsed as JSON and merged
                                        // into requestObject, so the request handlers and captcha
                                        // check see them as ordinary request fields.
                                        String wfQnAnsStr = StringUtil.decodeURIComponent(requestObject.optString("WF_QN_ANS_DATA", ""));
                                        JSONObject wfQnAns = new JSONObject(ClientEncryptionHandler.getPlainText(wfQnAnsStr));
                                        requestObject = JSONUtil.appendJSON(requestObject, wfQnAns);
                                    }
                                    // When the captcha is required and fails, no request is
                                    // created; execution falls through to rebuild the question
                                    // list below.
                                    if((pssProps.optLong("HIDE_CAPTCHA", 0L) & captchaBitForSQA.longValue()) != 0L || SelfServiceUtil.validateCaptcha(requestObject, responseObject)){
                                        JSONObject status = new JSONObject();
                                        // "Reset" and "UnLock" are compared ignoring case, so they
                                        // match the lower-cased operation stored by getPSSProps.
                                        if (pssProps.optString("OPERATION",null).equalsIgnoreCase("Reset")) {
                                            status = WorkFlowRequestHandler.createPasswordResetRequest(pssProps, requestObject);
                                        } else if (pssProps.optString("OPERATION",null).equalsIgnoreCase("UnLock")) {
                                            status = WorkFlowRequestHandler.createUnlockAccountRequest(pssProps, requestObject);
                                        }
                                        responseObject.put("HIDE_HELP",ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"));
                                        responseObject.put(LOAD, "selfservice-components/result-page");
                                        responseObject.put("WELCOME_NAME", mfaUserProps.optString("WELCOME_NAME"));
                                        responseObject.put("DOMAIN_DISPLAY_NAME", mfaUserProps.optString("DOMAIN_DISPLAY_NAME"));
                                        responseObject.put("WF_STATUS",status);
                                        throw new ADSSPException("INVALIDATE_SESSION");
                                    }
                                }else{
                                    responseObject.put(LOAD, "selfservice-components/workflow-verification");
                                }

                                // Only the directory questions mapped into the workflow are sent,
                                // each marked IS_SELECTED so the client shows them.
                                JSONArray workFlowQuestions = ADQuestionsHandler.getADQuestions();
                                JSONArray selectedQuestions = new JSONArray();
                                for (int i = 0; i < workFlowQuestions.length(); i++) {
                                    JSONObject question = workFlowQuestions.getJSONObject(i);
                                    if (ADQuestionsHandler.isADQuestionMappedInWF(question.optString("QUESTION_ID",null))) {
                                        question.put("IS_SELECTED", true);
                                        selectedQuestions.put(question);
                                    }
                                }
                                // CAPTCHA is true when the SQA bit is clear in HIDE_CAPTCHA,
                                // matching the skip test used above.
                                responseObject.put("CAPTCHA",(pssProps.optLong("HIDE_CAPTCHA", 0L) & captchaBitForSQA.longValue()) == 0L);
                                responseObject.put("WORKFLOW_QUESTIONS", selectedQuestions);
                                responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
                                int expiryTime = pssProps.optInt("SESSION_EXPIRY_TIME", 5);
                                session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime * 60));
                            } else if(!pssProps.optBoolean("IS_WF_ENABLED") || requestObject.getBoolean("IS_NATIVE_APP")){
                                enrollmentToken.setEnrollAllowed(false);
                                if (pssProps.optString("OPERATION",null).equalsIgnoreCase("reset")) {
                                    doResetPassword(requestObject, responseObject);
                                } else if (pssProps.optString("OPERATION",null).equalsIgnoreCase("unlock")) {
                                    doUnlockAccount(requestObject, responseObject);
                                }
                            }
                        }
                    }
                }
            } else {
                // An unverified user (for example one who submitted an empty name) stays on the
                // user-entry page.
                responseObject.put(LOAD, "selfservice-components/user-verification");
            }
            // Runs only when no exception was thrown above; it adds the verified user name and,
            // when allowed, the domain display name.
            doPostValidationChecks(pssProps, requestObject, responseObject);
        } catch (RedirectException e) {
            throw e;
        } catch (Exception e) {
            // Both "REDIRECT_TO_MFA" and the demo-restriction error are rethrown without touching
            // the session. Every other exception resets the session and builds an error page or a
            // final page.
            if (!e.getMessage().equalsIgnoreCase("REDIRECT_TO_MFA") && !(e instanceof ADSSPException && "DEMO_RESTRICTION".equals(((ADSSPException)e).getErrorCode()))) {
                // The mobile flag and the logon agent id are read before the reset because the
                // reset removes them; they are written back afterwards.
                Boolean isMobile = (Boolean) session.getAttribute("MOBILE_SITE");
                String logonAgentId = (session.getAttribute("AUTHORIZED_LOGON_AGENT_ID")!=null) ? (String) session.getAttribute("AUTHORIZED_LOGON_AGENT_ID"):null;
                Boolean clearSession = !requestObject.optBoolean("IS_NATIVE_APP");
                // The exclusion list is never empty here, so the session is not invalidated. For
                // web clients every attribute except SSPR_LOGONAGENT_PROPS is removed; for the
                // native app only the pending mobile request is deleted.
                invalidateSession(session, clearSession, new ArrayList<>(Arrays.asList(new String[]{"SSPR_LOGONAGENT_PROPS"})));
                // Because the session was not invalidated, getSession returns the same session,
                // which is written back into requestObject for getPSSProps.
                session = request.getSession();
                if(!StringUtil.isEmpty(logonAgentId)){
                    session.setAttribute("AUTHORIZED_LOGON_AGENT_ID",logonAgentId);
                }
                requestObject.put("SESSION",session);

                // Restores the operation, mobile flag and home URL from the old pssProps.
                // getPSSProps depends on PSS_OPERATION and needs these values to build the next
                // page.
                session.setAttribute("PSS_OPERATION",pssProps.optString("OPERATION"));
                session.setAttribute("MOBILE_SITE",(isMobile != null ? isMobile.booleanValue() : false));
                session.setAttribute("REDIRECT_HOME_URL", pssProps.optString("REDIRECT_HOME_URL"));
                // For INVALIDATE_SESSION the response was already finished where the exception was
                // thrown, so only the reset above applies.
                if(!e.getMessage().equalsIgnoreCase("INVALIDATE_SESSION")){
                    // A mobile client that hits a blocked account gets a fresh user-entry page
                    // with the error key in eSTATUS and in PSS_ERROR.
                    if (requestObject.optBoolean("IS_MOBILE", false) && (e.getMessage().equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked_state") ||
                          e.getMessage().equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked"))) {
                        getPSSProps(requestObject, responseObject);
                        responseObject.put("eSTATUS", e.getMessage());
                        session.setAttribute("PSS_ERROR", e.getMessage());
                        session.setAttribute("showDomainUserLogin", pssProps.optBoolean("IS_FROM_END_USER_PAGE") ? "true" : "false");
                    } else if (pssProps.optBoolean("IS_FROM_LOGIN_PAGE") && !MobileUtil.isNativeApp(request)) {
                        session.setAttribute("PSS_ERROR", e.getMessage());
                        responseObject.put("LOAD", "N/A");
                        responseObject.put("REPLACE_LOCATION", (request.getContextPath()+"/authorization.do?action=authenticationFailed"));
                    } else if (pssProps.optBoolean("IS_FROM_END_USER_PAGE") && !MobileUtil.isNativeApp(request)) {
                        session.setAttribute("PSS_ERROR", e.getMessage());
                        session.setAttribute("showDomainUserLogin", "true");
                        responseObject.put("LOAD", "N/A");
                        responseObject.put("REPLACE_LOCATION", (request.getContextPath()+"/showLogin.cc?action=authenticationFailed&logoutFromSSO=true&isLoadResponseInParentFrame=true"));
                    } else {
                        String eStatus = e.getMessage();
                        // Native apps that fail the feature-support check for the two given values
                        // receive the localized blocked message instead of the bare key.
                        if (MobileUtil.isNativeApp(request)
                              && !MobileUtil.isThisFeatureSupported(request, Long.valueOf(173L), Long.valueOf(167L))
                              && (eStatus.equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked_state") ||
                                    eStatus.equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked"))) {
                            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                            eStatus = rb.getString(eStatus);
                        }
                        responseObject.put("eSTATUS", eStatus);
                        getPSSProps(requestObject, responseObject);
                        session.setAttribute("PSS_ERROR", eStatus);

                    }
                }
                // When the next page is user entry, the client-encryption keys are included so the
                // client can encrypt the identity fields before sending them.
                if(responseObject.optString(LOAD).equals("selfservice-components/user-verification")) {
                    Boolean isClientEncryptionEnabled = ClientEncryptionHandler.isEnabled(true);
                    responseObject.put("PII_CLIENT_ENCRYPTION_ENABLED", isClientEncryptionEnabled);
                    if(isClientEncryptionEnabled) {
                        responseObject.put("PII_CLIENT_ENCRYPTION_PUBLIC_KEY", ClientEncryptionHandler.getPublicKey());
                        responseObject.put("PII_CLIENT_ENCRYPTION_AES_KEY", ClientEncryptionHandler.getAESSecretKey());
                    }
                }
            } else {
                throw e;
            }
        } finally {
            // Runs on every exit, including rethrows, so the response always reports the session's
            // current operation in lower case.
            if (session.getAttribute("PSS_OPERATION") != null)
                responseObject.put("OPERATION", session.getAttribute("PSS_OPERATION").toString().toLowerCase());
        }
    }
    /**
     * Deletes any pending mobile-app MFA request linked to the session. When clearSession is set:
     * with no exclusions it invalidates the auth token and the whole session; otherwise it removes
     * every attribute not listed. When clearSession is false, only the mobile request is deleted.
     */
    public static void invalidateSession(HttpSession session, boolean clearSession, ArrayList excludedParams){
        String requestId=MFAUtil.getRequestIdFromSession(session);
        if(requestId!=null){
            SSPMobileAppAuthenticator.deleteRequest(requestId);
        }
        if(clearSession){
            if(excludedParams == null || excludedParams.isEmpty()){
                AuthTokenHandler.invalidateAuthToken(session);
                session.invalidate();
                return;
            }
            Enumeration<String> attributeNames = session.getAttributeNames();
            while (attributeNames.hasMoreElements()){
                String key = attributeNames.nextElement();
                if(!excludedParams.contains(key)){
                    session.removeAttribute(key);
                }
            }
        }
    }

    /**
     * Runs before any step: first the user-entry captcha, then the directory validation of the
     * typed user. Verified flags are stored on props so neither check runs again in the same flow.
     */
    public static void doPreValidationChecks(JSONObject props, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // The captcha is demanded only while HIDE_CAPTCHA_EUL is true and not yet passed. On
        // failure the flow restarts and the eSTATUS key that validateCaptcha put in the response
        // is thrown.
        if (props.optBoolean("HIDE_CAPTCHA_EUL", false) && (!props.optBoolean("CAPTCHA_EUL_VERIFIED", false))){
            if(!SelfServiceUtil.validateCaptcha(requestObject, responseObject)){
                getPSSProps(requestObject, responseObject);
                throw new ADSSPException(responseObject.optString("eSTATUS"));
            }
        }

        /*
         * AD account validation, get renewed domain user name and MFA_PROPS
         */
        if (!props.optBoolean("IS_VALID_USER", false)) {
            String domainUserName = requestObject.optString("DOMAIN_USER_NAME");
            // SELECTED_DOMAIN arrives AES-encrypted from the client and is decrypted before
            // lookup.
            String domainName= CommonUtil.decryptAES128(requestObject.optString("SELECTED_DOMAIN"));
            // An empty user name skips validation, so IS_VALID_USER stays false and doSelfService
            // keeps the user-entry page.
            if(domainUserName.length() > 0) {
                try {
                    if (validateUser(domainUserName, domainName, props.optString("OPERATION", null), props,requestObject)) {
                        props.put("IS_VALID_USER", true);
                        // Marking the captcha as verified here keeps it from being asked again on
                        // later requests in this flow.
                        props.put("CAPTCHA_EUL_VERIFIED", true);
                    }
                } catch (Exception e) {
                    // Forced enumeration can only be on when enumeration prevention is on, so
                    // isAdvancedEnumerationEnabled is false whenever prevention is off.
                    boolean isUserNamePreventionEnabled = ADSSPPersUtil.isUserEnumerationEnabled();
                    boolean isAdvancedEnumerationEnabled = isUserNamePreventionEnabled
                            ? ADSSPPersUtil.isUserEnumerationForced()
                            : false;
                    String errMsg = e.getMessage();
                    // Cases: an invalid user with prevention on enters the imitation MFA flow; a
                    // restricted message with both settings on, or an invalid user with prevention
                    // off, becomes the generic not-enrolled key; every other error passes through
                    // unchanged. Example: prevention on, forced off, and a limit-exceeded key is
                    // rethrown as it is.
                    if (errMsg.equalsIgnoreCase("adssp.account.common.invalid.user") && isUserNamePreventionEnabled) {
                        props.put("isUserNamePreventionEnabled", true);
                        props.put("CAPTCHA_EUL_VERIFIED", true);
                        MFAController.constructMFAPropsForInvalidUser(requestObject);
                    } else if ((RESTRICTED_ACCESS_ALERT_MSGS.contains(errMsg) && isUserNamePreventionEnabled && isAdvancedEnumerationEnabled)
                            || "adssp.account.common.invalid.user".equalsIgnoreCase(errMsg)) {
                        throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Adds the verified user name and, when SHOW_DOMAIN_INFO is set, the domain display name to
     * the response; it does nothing for unverified users.
     */
    public static void doPostValidationChecks(JSONObject props, JSONObject requestObject, JSONObject responseObject) throws Exception {
        if (props.optBoolean("IS_VALID_USER", false)) {
            String domainName = props.optString("DOMAIN_NAME", null);
            responseObject.put("DOMAIN_USER_NAME", props.optString("DOMAIN_USER_NAME", null));

            if (props.optBoolean("SHOW_DOMAIN_INFO")) {
                String domainDisplayName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
                responseObject.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
            }
        }
    }

    /**
     * validate an user with active directory domain.
     *
     * @param userName
     *            Active Directory user name
     * @param domainName
     *            Which AD domain user's going to validate
     * @param operation
     *            which operation we are going to perform for the user
     * @return user is valid or not
     * @exception Exception
     */
    public static boolean validateUser(String userName, String domainName, String operation, JSONObject props,JSONObject requestObject) throws Exception {
        // Each failed check sets errorMessage and returns false, and exceptions also end up in
        // errorMessage. The finally block then audits the attempt and throws
        // ADSSPException(errorMessage) whenever it is non-empty, which replaces the false return.
        // In practice only a null or empty message leaves a plain false return.
        String errorMessage = "";
        String requestedDomainName = domainName;
        String inputUserName = userName;
        String inputDomainName = domainName;
        try{
            Long policyId = null;
            // Splits the input into user name and domain and returns the directory properties
            // found for the user under "userProp".
            Hashtable names = com.adventnet.sym.adsm.common.server.util.UserUtil.getUserNameAndDomainName(userName, domainName);
            userName = (String) names.get("userName");
            domainName = (String) names.get("domainName");
            // Normalizes the domain to the stored DOMAIN_NAME value for that domain.
            domainName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_NAME");
            Properties userPro = (Properties) names.get("userProp");
            ArrayList userNameList = new ArrayList();
            ArrayList userDNList = new ArrayList();
            Boolean isMultipleAccountsMatched = false;
            if(userPro != null && userPro.size() > 0) {
                if (userPro.containsKey("samAccountName")) {
                    userNameList = (ArrayList) userPro.get("samAccountName");
                }
                if (userPro.containsKey("distinguishedName")) {
                    userDNList = (ArrayList) userPro.get("distinguishedName");
                }
                if (userPro.containsKey("multipleAccountsMatched")) {
                    isMultipleAccountsMatched = (Boolean) userPro.get("multipleAccountsMatched");
                }
            }
            // An ambiguous name is rejected. The domain is cleared first, so the finally block
            // falls back to the requested domain when auditing.
            if(isMultipleAccountsMatched){
                domainName = "";
                errorMessage="adssp.reset_unlock.accounts.multiple_acc_matched";
                throw new ADSSPException("adssp.reset_unlock.accounts.multiple_acc_matched");
            }
            String userDN;
            // A match needs both a samAccountName and a distinguishedName; the first of each is
            // used, and the domain is taken from the directory result when it has one.
            if (userDNList != null && userDNList.size() > 0 && userNameList != null && userNameList.size() > 0) {
                userName = (String) userNameList.get(0);
                if(userPro.containsKey("domainName")){
                    domainName = (String) userPro.get("domainName");
                }
                userDN = ((String)userDNList.get(0)).toLowerCase();
                ArrayList userGroups = (ArrayList)userPro.get("memberOf");
                // The primary group is not listed in memberOf, so it is looked up from
                // primaryGroupID and added before the policy permission check sees the group list.
                String primaryGroup = GroupUtil.getPrimaryGroup(domainName,(String)((ArrayList)userPro.get("primaryGroupID")).get(0));
                if(primaryGroup != null){
                    userGroups.add(primaryGroup);
                }
                // The permission check picks the policy that applies to this user; its policyId
                // drives every later setting lookup.
                JSONObject hash = PolicyHandler.checkUserPermission(domainName, userDN, userGroups);
                if (!(Boolean) hash.get("status")) {
                    errorMessage="adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
                    return false;
                }
                policyId = (Long)hash.get("policyId");
            } else {
                // With no match, a directory error code gives a specific message: one listed code
                // maps to the service-account-expired key, and any other code passes ERR_MSG
                // through, renaming the servers-not-operational key. Without an error code the
                // user is reported as invalid.
                if(userPro.containsKey("ERR_CODE")){
                    String errVal=(String) userPro.get("ERR_CODE");
                    if(errVal.equals("8007052e")){
                        errorMessage="adssp.custom.error.text_service_acc_expired";
                        return false;
                    } else {
                        errorMessage =(String) userPro.get("ERR_MSG");
                        if(errorMessage.equals("adssp.error.native.domainutil.servers_not_operational")) {
                            errorMessage = "adssp.custom.error.text.servers_not_operational";
                        }
                        return false;
                    }
                }
                errorMessage="adssp.account.common.invalid.user";
                return false;
            }

            /*
             * checking whether the user has permission to perform the operation
             */
            JSONObject polDetails = PolicyHandler.getPolicyConfigProps(policyId);
            Boolean isRPAllowed = polDetails.getBoolean("RESET_PASSWORD");
            Boolean isUAAllowed = polDetails.getBoolean("UNLOCK_ACCOUNT");
            // The operation must be exactly "reset" or "unlock", in lower case, and allowed by the
            // policy's RESET_PASSWORD or UNLOCK_ACCOUNT flag; anything else is denied.
            if ((operation.equals("reset") && isRPAllowed) || (operation.equals("unlock") && isUAAllowed)) {
            } else {
                errorMessage="adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
                return false;
            }

            String isRetryEnabled=MFAUtil.getRequiredPCValue(policyId,"ENABLE_RETRY","SSPSecurity");
            // Stored as the raw policy string; the reset and unlock handlers treat "1" as "retry
            // enabled".
            props.put("IS_RETRY_ENABLED",isRetryEnabled);

            Long loginId = 0L;
            Boolean isWFEnabled=WorkflowConfigHandler.isWorkflowConfigured(policyId,"adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
            props.put("IS_WF_ENABLED",isWFEnabled.toString());
            // When workflow is configured and the user is not yet a product user, the user is
            // added so a login id exists for the workflow request.
            if(isWFEnabled && ADSSPUserHandler.getLoginId(userName, domainName) == null){
                loginId = ADSSPUserHandler.addDomainUser(userName, domainName);
            }

            DataObject accountDO = ADAuthHandler.getAccountDO(userName, domainName, "System");

            try {
                // Of the account-state failures, only the disabled-user error stops validation;
                // other LoginExceptions are ignored here.
                ADSAuthenticatorUtil.isValidAccount(accountDO);
            }
            catch (LoginException e) {
                if(e.getMessage().equals("ads.login.authentication_error_user_is_disabled")){
                    throw new ADSSPException(e.getMessage());
                }
            }

            // An existing AaaLogin row supplies the login id and overrides the one set for
            // workflow.
            if (accountDO != null && !accountDO.isEmpty()) {
                Row row = accountDO.getRow("AaaLogin");
                loginId = (Long) row.get("LOGIN_ID");
            }

            if (loginId == null) {
                return false;
            } else if (loginId.longValue() == 0L) {
                LicenseUtil.isSSPRUserCountExceeded();
            }

            /*
             * checking whether the user account is restricted or not
             */
            String objectGUID = UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");

            // The restriction is looked up by the user's object GUID read from the stored user
            // attributes.
            if (PolicyHandler.isUserRestricted(objectGUID)) {
                errorMessage="adssp.common.error.permission_denied_restrict";
                return false;
            }

            try {
                // Building the product enrollment token can give a new user a login id. Failures
                // here are only printed, and validation continues with the current id.
                EnrollmentToken productEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, userName, domainName,policyId,requestObject);
                if(loginId.longValue() == 0L){
                    loginId = productEnrollmentToken.getLoginId();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            /*
             * checking whether the user is blocked
             */
            Boolean isBlocked = false;
            // Blocking is checked only for users with a login id; a blocked user causes
            // blocked_state, which the outer catch turns into the audited error.
            if(loginId.longValue() != 0L){
                isBlocked = MFAUtil.isUserBlocked(policyId,loginId);
            }
            if (isBlocked) {
                throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked_state");
            }
            /*
             * checking whether the number of pss attempts exceeds the limit
             */
            if (UserUtil.isPSSLimitExceeded(userName, domainName, operation, policyId)) {
                errorMessage=(operation.equals("reset") ? "adssp.common.error.reset_password_limit_exceed" : "adssp.common.error.unlock_account_limit_exceed");
                return false;
            }
            // The verified identity is written into props only after every check has passed, so a
            // failed attempt leaves these keys unchanged.
            fillUserIds(props, domainName, userName);
            props.put("POLICY_ID", policyId);
            props.put("DOMAIN_USER_NAME", userName);
            props.put("DOMAIN_NAME", domainName);
            props.put("LOGIN_ID", loginId);
            props.put("USER_DN", userDN);

            // Must run before constructMFAEnrollmentToken, which copies HIDE_CAPTCHA,
            // SEND_AUTO_GEN_PWD, SESSION_EXPIRY_TIME and the mail secure-link flags from props
            // into the MFA client props.
            fillSecurityFeatures(policyId, props, requestObject, operation);

            constructMFAEnrollmentToken(props, requestObject,operation);

            // A license is used only once every check has passed and the token is built.
            LicenseUtil.consumeSSPRLicenseIfNot(loginId);
            return true;
        }
        catch (Exception e) {
            errorMessage=e.getMessage();
            return false;
        }
        finally{
            // For the audit, an empty domain falls back to the requested domain. When that is
            // empty too, the user name is split as a UPN, and both name and domain are replaced
            // only if that yields a domain.
            if(StringUtil.isEmpty(domainName)){
                if(StringUtil.isEmpty(requestedDomainName)){
                    Hashtable userData=UserUtil.getLogonNameFromUPN(userName);
                    if(!StringUtil.isEmpty((String)userData.get("domainName"))){
                        userName = (String)userData.get("userName");
                        domainName = (String)userData.get("domainName");
                    }
                }else{
                    domainName = requestedDomainName;
                }
            }
            /*
             *  Audit logs
             */
            String auditType = (operation.equals("reset") ? "adssp.reports.audit_report.user_attempts.type_reset_password" : (operation.equals("unlock") ? "adssp.reports.audit_report.user_attempts.type_unlock_account" : ""));
            // The audit policy id comes from the session's POLICY_ID attribute, not from the
            // policy chosen during this validation.
            Long policyId = requestObject.opt("SESSION") != null ? (Long) ((HttpSession)requestObject.opt("SESSION")).getAttribute("POLICY_ID") : null;
            // Every attempt is audited, successful or not, with the caller's IP and access mode;
            // empty names are replaced by the raw input values.
            AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS",null), SelfServiceUtil.getSSPAccessMode(requestObject), ("".equals(userName) ? inputUserName : userName), ("".equals(domainName) ? inputDomainName : domainName), auditType, errorMessage, -1,policyId);
            if(errorMessage != null && !errorMessage.isEmpty()){
                throw new ADSSPException(errorMessage);
            }
        }
    }

    /**
     * Looks up the user's SID and GUID, first in the stored domain-user table by SAM_ACCOUNT_NAME,
     * then from the directory when no row exists. Any failure is printed and props are left
     * unchanged.
     */
    private static void fillUserIds(JSONObject props, String domainName, String loginName) {
        try {
            String sId = null;
            String guid = null;
            String tableName = DomainUtil.getDomainUserTableName(domainName);
            Criteria c = new Criteria(new Column(tableName, "SAM_ACCOUNT_NAME"), loginName, 0);
            DataObject obj = CommonUtil.getPersistence().get(tableName, c);
            if (obj.isEmpty()) {
                String[] attrList={"distinguishedName", "objectSID", "objectGUID"};
                Properties p = UserUtil.getUserObjectDetails(loginName, domainName , attrList);
                if(p !=  null){
                    sId = (String) p.get("objectSID");
                    guid = (String) p.get("objectGUID");
                }

            } else {
                Row r = obj.getFirstRow(tableName);
                if (r != null) {
                    sId = (String) r.get("SID_STRING");
                    guid = (String) r.get("OBJECT_GUID");
                }
            }
            props.put("OBJECT_SID", sId);
            props.put("OBJECT_GUID", guid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the user descriptor (login id, logon name, domain, default directory type) used to
     * find the user's mapped accounts. On an exception the partly filled object is returned.
     */
    public static JSONObject getUserDetails(JSONObject pssProps){

        JSONObject userDetails = new JSONObject();
        try{

            userDetails.put("LOGIN_ID", pssProps.getLong("LOGIN_ID"));
            userDetails.put("LOGON_NAME", pssProps.optString("DOMAIN_USER_NAME",null));
            userDetails.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME",null));

            IDMAPIFactory.getInstance();
            userDetails.put("DIRECTORY_TYPE_ID", IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId());

        }catch (Exception e){
            e.printStackTrace();
        }
        return userDetails;
    }


    /**
     * Copies the policy's captcha, answer-display, auto-password and secure-link settings into
     * props and applies the session timeout of this operation. Failures are printed and the
     * remaining keys stay unset.
     */
    private static void fillSecurityFeatures(Long policyId, JSONObject props, JSONObject requestObject, String operation) {
        try {
            HttpSession session = (HttpSession)requestObject.get("SESSION");
            JSONArray colNames = new JSONArray();
            colNames.put("HIDE_ANSWER");
            colNames.put("HIDE_CAPTCHA");
            colNames.put("HIDE_CAPTCHA_SELFSERVICE");
            colNames.put("SEND_AUTO_GEN_PWD");
            // Only the expiry columns of the current operation are requested, so the expiry
            // lookups below stay with that operation's columns.
            if(operation.equalsIgnoreCase("reset")){
                colNames.put("RP_SESSION_EXPIRY_TIME");
                colNames.put("RP_SESSION_EXPIRY");
            }else if(operation.equalsIgnoreCase("unlock")){
                colNames.put("UA_SESSION_EXPIRY_TIME");
                colNames.put("UA_SESSION_EXPIRY");
            }
            JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
            String confirmAns = (String)colValues.get("HIDE_ANSWER");
            props.put("CONFIRM_ANS", confirmAns);
            props.put("HIDE_CAPTCHA", colValues.get("HIDE_CAPTCHA"));
            props.put("HIDE_CAPTCHA_SELFSERVICE", colValues.get("HIDE_CAPTCHA_SELFSERVICE"));
            props.put("SEND_AUTO_GEN_PWD", colValues.get("SEND_AUTO_GEN_PWD"));
            String sesExpTime="";
            if(operation.equalsIgnoreCase("reset")){
                // An expiry flag of "1" uses the configured minutes; any other flag value gives
                // "-1", meaning no custom timeout.
                sesExpTime = (colValues.get("RP_SESSION_EXPIRY").equals("1") ? (String)colValues.get("RP_SESSION_EXPIRY_TIME") : "-1");
            }
            else if(operation.equalsIgnoreCase("unlock")){
                sesExpTime = (colValues.get("UA_SESSION_EXPIRY").equals("1") ? (String)colValues.get("UA_SESSION_EXPIRY_TIME") : "-1");
            }
            props.put("SESSION_EXPIRY_TIME",sesExpTime);
            // Example: "10" minutes gives 10*60+10 = 610 seconds of inactivity before the session
            // expires; "-1" leaves the container's timeout unchanged.
            if(!sesExpTime.equals("-1")){
                int time = Integer.parseInt(sesExpTime) * 60 + 10;
                session.setMaxInactiveInterval(time);
            }
            JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId,"VERIFICATION_CODE");
            props.put("RP_MAIL_SECURE_LINK",json.get("RP_MAIL_SECURE_LINK"));
            props.put("UA_MAIL_SECURE_LINK",json.get("UA_MAIL_SECURE_LINK"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkForAutoGenPwd(JSONObject props, JSONObject request, JSONObject result) {
        try {
            String operation = props.optString("OPERATION",null);
            Long policyId = props.getLong("POLICY_ID");
            long loginId = props.getLong("LOGIN_ID");
            String sendAutoGenPwd = props.optString("SEND_AUTO_GEN_PWD",null);

            if (operation.equals("reset") && sendAutoGenPwd.equals("1")) {
                String status = SelfServiceUtil.sendAutoGenPwd(request, props, result);
                MFAUtil.resetBlockCount(policyId, loginId);
                if(status.equalsIgnoreCase("success")){
                    return true;
                }else{
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private static void doResetPassword(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.get("SESSION");
        JSONObject pssProps = (JSONObject)session.getAttribute("PSS_PROPS");
        // Mobile-site and native-app clients also receive the domain name and the domain-info flag
        // with every reset response.
        if ((session.getAttribute("MOBILE_SITE") != null && (Boolean)session.getAttribute("MOBILE_SITE")) || requestObject.getBoolean("IS_NATIVE_APP")) {
            responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
            responseObject.put("SHOW_DOMAIN_INFO", pssProps.optBoolean("SHOW_DOMAIN_INFO"));
        }
        Long captchaBitValueForRP = PasswordSelfServiceConstants.RESET_PAGE_CAPTCHA_VALUE;
        JSONObject result = new JSONObject();
        responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME",null));
        if (checkForAutoGenPwd(pssProps, requestObject, result)) {
            // The secure link is cleared only on success, so it stays usable after a failed
            // attempt.
            if(!result.optString("status",null).equals("error")){
                SecureLinkHandler.clearSecureLink(pssProps);
            }
            setResultPageResponse(result, pssProps, requestObject, responseObject);
            if(result.optString("DISPLAY_MESSAGE").length() > 0){
                responseObject.put("DISPLAY_MESSAGE",result.optString("DISPLAY_MESSAGE"));
            }
            // The session is kept only when a reset failed and retry is enabled; otherwise it is
            // reset, and the response built above is still returned.
            if(result.optString("status",null).equals("error") && pssProps.optString("OPERATION",null).equalsIgnoreCase("reset") && pssProps.optString("IS_RETRY_ENABLED",null).equals("1")){
            } else {
                throw new ADSSPException("INVALIDATE_SESSION");
            }
        } else if (requestObject.has("NEW_PASSWORD") && ((pssProps.optLong("HIDE_CAPTCHA_SELFSERVICE", 0L) & captchaBitValueForRP.longValue()) != 0L || SelfServiceUtil.validateCaptcha(requestObject, responseObject))) {
            PasswordSelfServiceResult.doAction(requestObject, result, pssProps);
            // OPERATION_FAILED marks a failed attempt that may be retried; the form branch removes
            // it again.
            if(result.optString("status",null).equals("error") && pssProps.optString("IS_RETRY_ENABLED",null).equals("1"))
                pssProps.put("OPERATION_FAILED","true");
            if(!result.optString("status",null).equals("error")){
                SecureLinkHandler.clearSecureLink(pssProps);
            }
            setResultPageResponse(result, pssProps, requestObject, responseObject);
            String domainName = pssProps.optString("DOMAIN_NAME");
            // A non-null cache-update type bit for the domain means cached credentials update is
            // configured for it.
            Long cacheUpdateTypeBit = VPNSettingsHandler.getCacheUpdateTypeBit(domainName);
            boolean isCCUEnabled = cacheUpdateTypeBit != null;

            //Cached Credentials Update
            if((responseObject.optJSONArray("SUCCEEDED_ACCOUNTS").length()>0) && isCCUEnabled){
                logger.log(Level.INFO,"PasswordSelfServiceController :: doResetPassword : Adding Cache update Config in Response Starts");
                // The logon agent id is used once: its access key encrypts the cache-update data,
                // and the id is then removed from the session.
                String logonAgentId = (session.getAttribute("AUTHORIZED_LOGON_AGENT_ID")!=null) ? (String) session.getAttribute("AUTHORIZED_LOGON_AGENT_ID"):null;
                String agentSecretKey = null;
                if(!StringUtil.isEmpty(logonAgentId)){
                    agentSecretKey = LogonAgentUtils.getAccessKey(logonAgentId);
                }
                session.removeAttribute("AUTHORIZED_LOGON_AGENT_ID");
                setCacheUpdateParamsInResponse(cacheUpdateTypeBit,domainName,agentSecretKey,responseObject);
            }
            responseObject.put("IS_CCU_ENABLED", isCCUEnabled);
            // On a failure that may be retried, the client is told whether the reset limit is now
            // exceeded; otherwise the session is reset.
            if(result.optString("status",null).equals("error") && pssProps.optString("IS_RETRY_ENABLED",null).equals("1")){
                responseObject.put("IS_RETRY_ENABLED", pssProps.optString("IS_RETRY_ENABLED").equals("1"));
                responseObject.put("IS_RESET_LIMIT_EXCEEDED", SelfServiceHandler.isPSSLimitExceeded(pssProps.optString("DOMAIN_USER_NAME",null), pssProps.optString("DOMAIN_NAME",null), "reset",Long.valueOf(pssProps.optLong("POLICY_ID"))));
            } else {
                throw new ADSSPException("INVALIDATE_SESSION");
            }
        } else {
            pssProps.put("SEND_AUTO_GEN_PWD", "0");
            pssProps.remove("OPERATION_FAILED");
            JSONArray cols = new JSONArray();
            cols.put("HIDE_LINK_ACCOUNTS");
            cols.put("MAKE_AD_OPTIONAL");
            cols.put("DESELECT_PWD_SYNC_BY_DEFAULT");

            JSONObject vals= MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), cols,"SSPPolicyGeneral");
            String isADOptional = vals.optString("MAKE_AD_OPTIONAL","0");

            String oldPassword = requestObject.optString("OLD_PASSWORD","");
            String newPassword =  requestObject.optString("NEW_PASSWORD","");
            String confirmPassword = ClientEncryptionHandler.getPlainText(requestObject.optString("confirmPassword",""),false);

            // Web clients get the captcha flag, the directory password policy and the password
            // properties; native apps get a different pair of property and policy objects, the
            // user name and encryption key details.
            if(!requestObject.optBoolean("IS_NATIVE_APP")){
                responseObject.put("CAPTCHA",(pssProps.optLong("HIDE_CAPTCHA_SELFSERVICE", 0L) & captchaBitValueForRP) == 0L);
                responseObject.put("OLD_PWD", oldPassword);
                responseObject.put("NEW_PWD",  newPassword);
                responseObject.put("CONFIRM_PWD", confirmPassword);
                responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
                responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, pssProps.optString("DOMAIN_USER_NAME",null), pssProps.optString("DOMAIN_NAME",null)));
                responseObject.put("PASSWORD_PROPS", SelfServiceUtil.getPasswordProperties(pssProps.optString("DOMAIN_USER_NAME",null), pssProps.optString("DOMAIN_NAME",null), pssProps.getLong("POLICY_ID"),requestObject));

            } else {
                responseObject.put("PASSWORD_PROPERTIES",ADSSPAPIUtil.getPasswordProperties(pssProps.optString("DOMAIN_USER_NAME"), pssProps.optString("DOMAIN_NAME"), pssProps.optLong("POLICY_ID"), requestObject));
                responseObject.put("PASSWORD_POLICY",PSSUtil.getPasswordPolicy(pssProps.optString("DOMAIN_NAME"), pssProps.optLong("LOGIN_ID"), pssProps.optString("DOMAIN_USER_NAME"), requestObject));
                responseObject.put("USERNAME", pssProps.optString("DOMAIN_USER_NAME"));
                if(requestObject.has("SEND_LOGIN_ID") && requestObject.optBoolean("SEND_LOGIN_ID")){
                    responseObject.put("LOGIN_ID", 0L);
                }
                SecurityHandler.setEncryptionKeyDetails(session, responseObject);
            }
            responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
            // Same minute-to-second conversion as in doSelfService: the default of 5 minutes gives
            // 300 seconds before buffering.
            int expiryTime = pssProps.optInt("SESSION_EXPIRY_TIME", 5);
            session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime * 60));
            // Lists the user's mapped accounts for this policy and operation, with localized
            // labels; a copy wrapped in an object is also stored in the session under
            // ACCOUNTS_LIST.
            responseObject.put("ACCOUNTS_LIST", SelfServiceUtil.getMatchedAccountsList(IDMEntityMappedAppsHandler.getMappedUserAccounts(Long.valueOf(pssProps.getLong("POLICY_ID")), getUserDetails(pssProps),pssProps.optString("OPERATION",null)), ResourceBundleMgr.getInstance().getBundle(requestObject)));
            responseObject.put("HIDE_LINK_ACCOUNTS", vals.optString("HIDE_LINK_ACCOUNTS", "0"));

            JSONObject passSyncAccountsLists = new JSONObject().put("ACCOUNTS_LIST", responseObject.get("ACCOUNTS_LIST"));
            session.setAttribute("ACCOUNTS_LIST", passSyncAccountsLists);

            responseObject.put("MAKE_AD_OPTIONAL",isADOptional);
            responseObject.put("DESELECT_PWD_SYNC_BY_DEFAULT", vals.optString("DESELECT_PWD_SYNC_BY_DEFAULT", "0"));
            responseObject.put(LOAD, "selfservice-components/reset-password");
            responseObject.put("POLICY_ID",pssProps.getLong("POLICY_ID"));
        }
    }

    /**
     * Has two branches: apply a submitted unlock once the captcha passes, which always ends with
     * INVALIDATE_SESSION, or render the unlock form.
     */
    private static void doUnlockAccount(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.get("SESSION");
        JSONObject pssProps = (JSONObject)session.getAttribute("PSS_PROPS");
        if ((session.getAttribute("MOBILE_SITE") != null && (Boolean)session.getAttribute("MOBILE_SITE")) || requestObject.getBoolean("IS_NATIVE_APP")) {
            responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
            responseObject.put("SHOW_DOMAIN_INFO", pssProps.optBoolean("SHOW_DOMAIN_INFO"));
        }
        Long captchaBitValueForUA = PasswordSelfServiceConstants.UNLOCK_PAGE_CAPTCHA_VALUE;
        JSONObject result = new JSONObject();
        responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME",null));
        // The unlock-page bit in HIDE_CAPTCHA_SELFSERVICE skips the captcha; a failed captcha
        // renders the form again.
        if (requestObject.has("unlock") && ((pssProps.optLong("HIDE_CAPTCHA_SELFSERVICE", 0L) & captchaBitValueForUA.longValue()) != 0L || SelfServiceUtil.validateCaptcha(requestObject, responseObject))) {
            PasswordSelfServiceResult.doAction(requestObject, result, pssProps);
            if (result.optString("status",null).equals("error") && pssProps.optString("OPERATION",null).equalsIgnoreCase("reset") && pssProps.optString("IS_RETRY_ENABLED",null).equals("1"))
                pssProps.put("OPERATION_FAILED","true");
            if(!result.optString("status",null).equals("error")){
                SecureLinkHandler.clearSecureLink(pssProps);
            }
            setResultPageResponse(result, pssProps, requestObject, responseObject);
            throw new ADSSPException("INVALIDATE_SESSION");
        } else {
            JSONArray cols = new JSONArray();
            cols.put("HIDE_LINK_ACCOUNTS");
            cols.put("MAKE_AD_OPTIONAL");
            cols.put("DESELECT_PWD_SYNC_BY_DEFAULT");

            // Reads the same general policy columns as the reset form, so both forms get the same
            // link-accounts and sync options.
            JSONObject vals = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), cols,"SSPPolicyGeneral");
            String isADOptional = vals.optString("MAKE_AD_OPTIONAL","0");
            responseObject.put("CAPTCHA",(pssProps.optLong("HIDE_CAPTCHA_SELFSERVICE", 0L) & captchaBitValueForUA.longValue()) == 0L);
            responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
            responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
            int expiryTime = pssProps.optInt("SESSION_EXPIRY_TIME", 5);
            session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime * 60));

            responseObject.put("ACCOUNTS_LIST", SelfServiceUtil.getMatchedAccountsList(IDMEntityMappedAppsHandler.getMappedUserAccounts(Long.valueOf(pssProps.getLong("POLICY_ID")), getUserDetails(pssProps),pssProps.optString("OPERATION",null)), ResourceBundleMgr.getInstance().getBundle(requestObject)));
            responseObject.put("HIDE_LINK_ACCOUNTS", vals.optString("HIDE_LINK_ACCOUNTS", "0"));
            responseObject.put("MAKE_AD_OPTIONAL",isADOptional);
            responseObject.put("DESELECT_PWD_SYNC_BY_DEFAULT", vals.optString("DESELECT_PWD_SYNC_BY_DEFAULT","0"));
            responseObject.put(LOAD, "selfservice-components/unlock-account");
            responseObject.put("POLICY_ID",pssProps.getLong("POLICY_ID"));
        }
    }

    /**
     * Turns result.STATUS.STATUS, an array of objects keyed by provider name, into succeeded and
     * failed rows. A provider whose details contain eSTATUS counts as failed. Example:
     * [{"A":{DISPLAY_MESSAGE:m}}, {"B":{eSTATUS:e, HOST_NAME:h}}] gives one success and one
     * failure with SOURCE h.
     */
    public static void setResultPageResponse(JSONObject result, JSONObject pssProps, JSONObject requestObject, JSONObject responseObject) throws Exception {
        JSONObject status = result.getJSONObject("STATUS");
        status.optJSONObject("notifyStatus");
        JSONArray rpStatus = status.optJSONArray("STATUS");
        Iterator it;
        JSONObject statusDetail;
        JSONArray succeededAccounts = new JSONArray();
        JSONArray failedAccounts = new JSONArray();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        String domainName = pssProps.optString("DOMAIN_NAME",null);
        String domainDisplayName = null;
        // When the STATUS array is missing, both lists stay empty.
        if (rpStatus != null) {
            String provider;
            JSONObject providerDetails;
            JSONObject tmp;
            statusDetail = new JSONObject();
            for (int i = 0; i < rpStatus.length(); ++i) {
                statusDetail = rpStatus.getJSONObject(i);
                it = statusDetail.keys();
                while (it.hasNext()) {
                    provider = (String)it.next();
                    providerDetails = statusDetail.getJSONObject(provider);
                    tmp = new JSONObject();
                    // The display name is taken in this order: HOST_NAME, then HOST_DISPLAY_NAME,
                    // then the domain's display name (only when SHOW_DOMAIN_INFO is set);
                    // otherwise it stays unset.
                    if(providerDetails.has("HOST_NAME")){
                        tmp.put("DOMAIN_DISPLAY_NAME", providerDetails.optString("HOST_NAME",null));
                    }else if(providerDetails.has("HOST_DISPLAY_NAME")){
                        tmp.put("DOMAIN_DISPLAY_NAME", providerDetails.optString("HOST_DISPLAY_NAME",null));
                    }else{
                        if (pssProps.optBoolean("SHOW_DOMAIN_INFO")) {
                            domainDisplayName = DomainHandler.getDomainData("DOMAIN_NAME",domainName,"DOMAIN_DISPLAY_NAME");
                            tmp.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                        }
                    }
                    if(providerDetails.has("DOMAIN_USER_NAME")){
                        tmp.put("DOMAIN_USER_NAME", providerDetails.optString("DOMAIN_USER_NAME",null));
                    } else {
                        tmp.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME",null));
                    }
                    tmp.put("DISPLAY_MESSAGE", providerDetails.optString("DISPLAY_MESSAGE",null));
                    // SOURCE repeats the display name; with a null display name, org.json's put
                    // removes the key, so the row has no SOURCE.
                    tmp.put("SOURCE", tmp.optString("DOMAIN_DISPLAY_NAME",null));
                    if (providerDetails.has("eSTATUS")) {
                        failedAccounts.put(tmp);
                        // The directory provider is recognized by its localized name, so its
                        // password-policy failure carries the domain password policy for display.
                        if(provider.equalsIgnoreCase(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory")) && tmp.optString("DISPLAY_MESSAGE",null).equalsIgnoreCase("adssp.error.native.reset.password_policy")){
                            tmp.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, pssProps.optString("DOMAIN_USER_NAME",null), pssProps.optString("DOMAIN_NAME",null)));
                        }
                    } else
                        succeededAccounts.put(tmp);
                }
            }
        }

        // In limited mode only one row is returned, whose message is replaced by a generic
        // localized title. A success hides every failure. Native non-Android clients get a blank
        // SOURCE.
        boolean showLimitedSSResult = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("SHOW_LIMITED_SS_RESULT"));
        responseObject.put("SHOW_LIMITED_SS_RESULT",showLimitedSSResult);

        if(showLimitedSSResult){
            boolean isAndroid = requestObject.optString("MOBILE_PROVIDER").equals("NApp_Android");
            JSONArray succededAccountsCopy,failedAccountsCopy;

            if(!succeededAccounts.isEmpty()){
                 // put changes and returns the same row object, so the first row in
                 // succeededAccounts is also altered.
                 succededAccountsCopy = new JSONArray().put(succeededAccounts.getJSONObject(0).put("DISPLAY_MESSAGE", pssProps.optString("OPERATION",null).equalsIgnoreCase("reset") ? rb.getString("adssp.domain_user.reset_pwd.successful_limited_title") : rb.getString("adssp.domain_user.unlock_acc.successful_limited_title")));
                if(requestObject.optBoolean("IS_NATIVE_APP") && !isAndroid)
                    succededAccountsCopy.getJSONObject(0).put("SOURCE","");
                responseObject.put("FAILED_ACCOUNTS", new JSONArray());
                responseObject.put("SUCCEEDED_ACCOUNTS", succededAccountsCopy);

            } else {
                failedAccountsCopy = new JSONArray().put(failedAccounts.getJSONObject(0).put("DISPLAY_MESSAGE",pssProps.optString("OPERATION",null).equalsIgnoreCase("reset") ? rb.getString("adssp.domain_user.reset_pwd.failure_limited_title") : rb.getString("adssp.domain_user.unlock_acc.failure_limited_title")));
                if(requestObject.optBoolean("IS_NATIVE_APP") && !isAndroid)
                    failedAccountsCopy.getJSONObject(0).put("SOURCE","");
                responseObject.put("SUCCEEDED_ACCOUNTS", new JSONArray());
                responseObject.put("FAILED_ACCOUNTS", failedAccountsCopy);
            }

        } else {

            responseObject.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
            responseObject.put("FAILED_ACCOUNTS", failedAccounts);
        }

        // An AUTH_TOKEN returned by the action is passed through to the client.
        if (status.has("AUTH_TOKEN")) {
            responseObject.put("AUTH_TOKEN", status.optString("AUTH_TOKEN"));
        }
        responseObject.put("HIDE_HELP",ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"));
        responseObject.put("LOAD", "selfservice-components/result-page");
        // domainDisplayName is set only in the last fallback branch of the loop, so it is null
        // when every provider supplied a host name, and put then removes DOMAIN_DISPLAY_NAME.
        if (pssProps.optBoolean("SHOW_DOMAIN_INFO")) {
            responseObject.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
        }
    }

    /**
     * Builds the MFA module descriptor, creates the EnrollmentToken, rejects users who cannot
     * verify, and stores the token and MFA_CLIENT_PROPS in the session. Needs POLICY_ID, LOGIN_ID,
     * the user name and the security settings already in pssProps.
     */
    private static void constructMFAEnrollmentToken(JSONObject pssProps, JSONObject requestObject, String operation) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        JSONArray enrollmentModules = new JSONArray();
        JSONObject enrollmodule = new JSONObject();
        String moduleName = "";
        String endpointName="PRODUCT";
        String sspModuleFactor="";
        String enrollDuringModule="";

        // The operation selects the module name, the factor-count column and the enroll-during
        // column. Any other operation leaves all three empty.
        if (operation.equalsIgnoreCase("reset")) {
            moduleName = "RESET_PASSWORD";
            sspModuleFactor="RP_MFA_NO_OF_FACTORS";
            enrollDuringModule = "ENROLL_DURING_RP";
        } else if (operation.equalsIgnoreCase("unlock")) {
            moduleName = "UNLOCK_ACCOUNT";
            sspModuleFactor="UA_MFA_NO_OF_FACTORS";
            enrollDuringModule = "ENROLL_DURING_UA";
        }

        JSONArray mfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(Long.valueOf(pssProps.getLong("POLICY_ID")), requestObject, false, moduleName, endpointName, true);
        int noOfFactors = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"),new JSONArray().put(sspModuleFactor),"SSPSecurity").optInt(sspModuleFactor);

        // A configured factor count of 0 is treated as 1, so at least one factor is always
        // required.
        if(noOfFactors == 0){
            noOfFactors=1;
        }

        enrollmodule.put("MODULE_ID", MFAUtil.getMFAAccessModuleId(moduleName, endpointName));
        enrollmodule.put("NO_OF_FACTORS", noOfFactors);
        enrollmodule.put("AUTH_DETAILS", mfaAuthDetails);

        // Under GINA the module's authenticators are adjusted to what the logon agent's OS type
        // and version support; without agent props both are passed as null.
        if (session.getAttribute("IS_GINA")!=null && (Boolean)session.getAttribute("IS_GINA")) {
            String typeOfOS = null, version = null;
            if (session.getAttribute("SSPR_LOGONAGENT_PROPS") != null) {
                JSONObject logonAgentProps = (JSONObject) session.getAttribute("SSPR_LOGONAGENT_PROPS");
                typeOfOS = logonAgentProps.optString("OS_TYPE",null);
                version = logonAgentProps.optString("VERSION",null);
            }
            MFAUtil.handleLogonAgentCompatibilityForEnrollmentModule(typeOfOS,version, SelfServiceHandler.SSPR_MFA_SUPPORTED_AUTHS_MAP,enrollmodule);
        }

        enrollmentModules.put(enrollmodule);
        // These request entries are set before the EnrollmentToken is built, and the token
        // receives this requestObject.
        requestObject.put("ENROLL_MODULES", enrollmentModules);
        requestObject.put("UNSUPPORTED_ENROLL_METHODS", Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MFA_ENROLL_METHODS));
        requestObject.put("RESPONSE_API", "/ServletAPI/accounts/selfservice");

        String userName = pssProps.optString("DOMAIN_USER_NAME",null);
        String domainName = pssProps.optString("DOMAIN_NAME",null);
        EnrollmentToken enrollmentToken = new EnrollmentToken(Long.valueOf(pssProps.getLong("LOGIN_ID")), Long.valueOf(pssProps.getLong("POLICY_ID")), userName, domainName, requestObject);
        JSONObject colValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray(new Object[] {"ENROLL_DURING_RP", "ENROLL_DURING_UA", "SHOW_DOMAIN_INFO", "SKIP_CHOOSE_RECIPIENT" }),"SSPSecurity");
        boolean enrollDuringPSS = colValues.optString(enrollDuringModule).equals("1");
        pssProps.put("SHOW_DOMAIN_INFO", colValues.optString("SHOW_DOMAIN_INFO").equals("1"));
        // True only when directory security questions are the user's single enrolled
        // authenticator.
        boolean isADSQAEnrolled = enrollmentToken.getEnrolledAuths().contains(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID) && enrollmentToken.getEnrolledAuths().size() == 1;
        // A user who is not fully enrolled is rejected unless partially enrolled, able to enroll,
        // allowed to enroll during this operation, and not relying on security questions alone.
        // Example: partially enrolled with two authenticators and enroll-during set to "1" passes,
        // flagged as a partial enrollment.
        if (!enrollmentToken.isEnrolled()
                && (!enrollmentToken.isPartiallyEnrolled()
                    || !enrollmentToken.isAbleToEnroll() || !enrollDuringPSS || isADSQAEnrolled)) {
            // For native apps the error is also written into requestObject; requests coming from
            // the forgot-password link get their own unsupported-enrollment key.
            if(requestObject.optBoolean("IS_NATIVE_APP")){
                requestObject.put("LOAD", "N/A");
                if(requestObject.optString("IS_FORGOTPWD_LINK").equalsIgnoreCase("true")){
                    requestObject.put("eSTATUS", "adssp.mobile.cannot_force_enroll_unsupported");
                    throw new ADSSPException("adssp.mobile.cannot_force_enroll_unsupported");
                }
                requestObject.put("eSTATUS", "adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
            }
            throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
        }
        JSONObject mfaClientProps = new JSONObject();
        // The token's login id replaces the stored one, so pssProps match the token from here on.
        pssProps.put("LOGIN_ID", enrollmentToken.getLoginId());
        if (!enrollmentToken.isEnrolled()) {
            pssProps.put("IS_PARTIAL_ENROLLMENT", true);
        }
        String auditType = (operation.equalsIgnoreCase("reset") ? "adssp.reports.audit_report.user_attempts.type_reset_password" : (operation.equalsIgnoreCase("unlock") ? "adssp.reports.audit_report.user_attempts.type_unlock_account" : ""));
        String currentOperation = operation.equalsIgnoreCase("reset") ? "RESET_PASSWORD" : operation.equalsIgnoreCase("unlock") ? "UNLOCK_ACCOUNT" : "";
        // Mobile-site requests are checked for authenticators the mobile site cannot use; the
        // partially-enrolled-unsupported case is written to the MFA access log before it is
        // rethrown.
        if (requestObject.optBoolean("IS_MOBILE")) {
            try {
                SelfServiceUtil.checkMobileSiteUnsupportedAuths(enrollmentToken,noOfFactors);
            } catch (ADSSPException e) {
                if (e.getMessage().equalsIgnoreCase("adssp.login.common.error.partially_enrolled_unsupported_authenticator")) {
                    MFAAudit.addMFAAccessLog(requestObject,enrollmentToken,currentOperation,3,e.getMessage());
                }
                throw e;
            }
        }
        // The token is stored before the native-app check, so it stays in the session even if that
        // check throws.
        session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
        mfaClientProps.put("OPERATION", pssProps.optString("OPERATION", null));
        mfaClientProps.put("IS_GINA", pssProps.optString("IS_GINA", null));
        mfaClientProps.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME", null));
        mfaClientProps.put("ERROR_API","/ServletAPI/accounts/selfservice");
        mfaClientProps.put("REDIRECT_TO","/ServletAPI/accounts/selfservice");
        mfaClientProps.put("RP_MAIL_SECURE_LINK",pssProps.get("RP_MAIL_SECURE_LINK"));
        mfaClientProps.put("UA_MAIL_SECURE_LINK",pssProps.get("UA_MAIL_SECURE_LINK"));
        mfaClientProps.put("MFA_MODULE_NAME",moduleName);
        mfaClientProps.put("SKIP_CHOOSE_RECIPIENT", colValues.optBoolean("SKIP_CHOOSE_RECIPIENT", false));
        // Native apps pass mfaClientProps to their own authenticator check; web clients get
        // MANDATORY_AUTHS and OPTIONAL_AUTHS straight from the token.
        if(requestObject.optBoolean("IS_NATIVE_APP")){
            try {
                SelfServiceUtil.checkMobileAppUnsupportedAuths(enrollmentToken,requestObject,mfaClientProps,noOfFactors);
            } catch (ADSSPException e) {
                if (e.getMessage().equalsIgnoreCase("adssp.login.common.error.partially_enrolled_unsupported_authenticator")) {
                    MFAAudit.addMFAAccessLog(requestObject,enrollmentToken,currentOperation,3,e.getMessage());
                }
                throw e;
            }
        }else{
            mfaClientProps.put("MANDATORY_AUTHS", enrollmentToken.getMandatoryEnrolledAuths());
            mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getOptionalEnrolledAuths());
        }
        if (!enrollmentToken.isEnrolled()) {
            // For a partial enrollment with no mandatory or optional authenticators, the partially
            // enrolled ones are offered as optional. The required count is then capped at what is
            // enrolled. Example: a policy of 3 factors with 1 mandatory and 1 optional
            // authenticator needs 2.
            if((enrollmentToken.getOptionalEnrolledAuths().size() == 0) && (enrollmentToken.getMandatoryEnrolledAuths().size() == 0)){
                mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getPartiallyEnrolledAuths());
            }
            int enrolledFactors = enrollmentToken.getMandatoryEnrolledAuths().size() + mfaClientProps.getJSONArray("OPTIONAL_AUTHS").length();
            noOfFactors = enrolledFactors < noOfFactors ? enrolledFactors : noOfFactors;
        }
        // The cap above can reach 0 when no authenticators are listed, so it is raised back to 1.
        mfaClientProps.put("MFA_NO_OF_FACTORS", noOfFactors == 0 ? 1 : noOfFactors);
        mfaClientProps.put("HIDE_CAPTCHA", pssProps.get("HIDE_CAPTCHA"));
        mfaClientProps.put("SEND_AUTO_GEN_PWD", pssProps.get("SEND_AUTO_GEN_PWD"));
        mfaClientProps.put("ENABLE_AUDIO_CAPTCHA", pssProps.get("ENABLE_AUDIO_CAPTCHA"));
        // Anything other than a RESET session operation maps to UNLOCK_ACCOUNT.
        mfaClientProps.put("MFA_ACCESS_MODULE_NAME", ((String)session.getAttribute("PSS_OPERATION")).equalsIgnoreCase("RESET") ?
                "RESET_PASSWORD" : "UNLOCK_ACCOUNT");

        session.setAttribute("MFA_CLIENT_PROPS", mfaClientProps);
    }

    /**
     * Adds cached-credential-update data for the logon agent. The request counts as authorized
     * only when an agent secret key is present, and only then are the VPN parameters, service
     * account password and domain flat name added, encrypted with that key. Exceptions are logged
     * and leave a partial response.
     */
    public static void setCacheUpdateParamsInResponse(Long cacheUpdateTypeBit, String domainName, String agentSecretKey,JSONObject responseObject) {
        try {
            logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Added User Name");
            boolean isAuthorizedRequest = !StringUtil.isEmpty(agentSecretKey);
            responseObject.put("IS_AUTHORIZED_REQUEST", isAuthorizedRequest);
            logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - isAuthorizedRequest  - " + isAuthorizedRequest);
            boolean isCCUWithVPNEnabled = VPNSettingsHandler.isCCUTypeEnabled(cacheUpdateTypeBit, VPNSettingsHandler.WITH_VPN_CLIENT);
            if (isCCUWithVPNEnabled){
                logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Going to add VPN Settings in Response, for Cached Credentials Update");
                JSONObject VPNProviderSettings = VPNSettingsHandler.getVPNProviderSettings(true);
                boolean isServiceAccountConfigured = VPNProviderSettings.optBoolean("IS_SERVICE_ACCOUNT_CONFIGURED");
                // Empty VPN settings add no parameters, but IS_SERVICE_ACCOUNT_CONFIGURED is still
                // written below.
                if (!VPNProviderSettings.isEmpty()) {
                    JSONObject VPNProviderParams = VPNProviderSettings.optJSONObject("VPN_PARAMS");
                    String VPNGroupName = VPNProviderParams.optString("VPN_GROUP_NAME");
                    // The group name is trimmed before it is serialized into the encrypted
                    // parameters.
                    VPNProviderParams.put("VPN_GROUP_NAME", VPNGroupName.trim());
                    VPNProviderParams.put("VPN_TYPE", VPNProviderSettings.optString("VPN_TYPE"));
                    VPNProviderParams.put("VPN_SERVER_NAME", VPNProviderSettings.optString("VPN_SERVER_NAME"));
                    VPNProviderParams.put("VPN_PORT_NO", VPNProviderSettings.optString("VPN_PORT_NO"));
                    logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Added VPN Type, VPN Server Name and Port no");

                    String VPNProviderParamsString = VPNProviderParams.toString();
                    if (!StringUtil.isEmpty(VPNProviderParamsString) && isAuthorizedRequest) {
                        responseObject.put("VPN_PROVIDER_PARAMS", LogonAgentUtils.getEncryptedText(VPNProviderParamsString, agentSecretKey));
                        logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Added VPNProvider Params");
                    }
                    if (isServiceAccountConfigured && isAuthorizedRequest) {
                        String serviceAccountUserName = VPNProviderSettings.optString("SERVICE_ACCOUNT_NAME");
                        String serviceAccountPassword = VPNProviderSettings.optString("SERVICE_ACCOUNT_PASSWORD");
                        // The service account is sent only when both name and password are set;
                        // otherwise the configured flag is reported as false.
                        if (!StringUtil.isEmpty(serviceAccountUserName) && !StringUtil.isEmpty(serviceAccountPassword)) {
                            logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Service Account has been Configured to connect VPN");
                            responseObject.put("SERVICE_ACCOUNT_NAME", serviceAccountUserName);
                            responseObject.put("SERVICE_ACCOUNT_PASSWORD", LogonAgentUtils.getEncryptedText(serviceAccountPassword, agentSecretKey));
                        } else {
                            isServiceAccountConfigured = false;
                        }
                    }
                }
                responseObject.put("IS_SERVICE_ACCOUNT_CONFIGURED", isServiceAccountConfigured);
            }
            boolean isCCUWithoutVPNEnabled = VPNSettingsHandler.isCCUTypeEnabled(cacheUpdateTypeBit, VPNSettingsHandler.WITHOUT_VPN_CLIENT);
            // The without-VPN mode needs a domain name; its flat name is sent encrypted and only
            // to authorized requests.
            if(isCCUWithoutVPNEnabled && !StringUtil.isEmpty(domainName)){
                logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Without VPN Enabled");
                String domainFlatName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_FLAT_NAME");
                if(!StringUtil.isEmpty(domainFlatName) && isAuthorizedRequest) {
                    responseObject.put("DOMAIN_NAME", LogonAgentUtils.getEncryptedText(domainFlatName, agentSecretKey));
                    logger.log(Level.INFO, "PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Added DomainName");
                }
            }
            // Both mode flags are always written, whether or not encrypted data was added.
            responseObject.put("IS_VPN_ENABLED", isCCUWithVPNEnabled);
            responseObject.put("IS_CACHED_CREDENTIAL_UPDATE_WITHOUT_VPN_ENABLED",isCCUWithoutVPNEnabled);
        }catch (Exception e){
            logger.log(Level.INFO,"PasswordSelfServiceController :: setCacheUpdateParamsInResponse - Failed with exception : "+e.getMessage());
        }
    }
}
