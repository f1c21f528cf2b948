/*
 * Runs a multi-step user verification whose state lives in the HTTP session under MFA_PROPS: an
 * ordered list of AuthFactorToken entries, a remaining-factor count and redirect targets, which
 * every method here reads or rewrites. doAuthenticate first calls doPrevalidationChecks, which
 * builds that object from MFA_CLIENT_PROPS and the enrollment token when it is absent
 * (constructFactorAuthToken orders the factors) and checks enrollment blocking. It then gives the
 * head token, or a user-chosen token from the head priority group, to its authenticator. Outcomes
 * arrive as ADSSPException messages, which the catch block turns into removal of the verified
 * group followed by a recursive call, a re-shown choice page, or a failure redirect; an empty
 * token list means overall success. Results reach the client through responseObject and, via
 * setMFAClientResponse, through MFA_CLIENT_PROPS. constructMFAPropsForInvalidUser builds a decoy
 * properties object so the same flow can run for unknown user names.
 */
package com.calvodex.adssp.server.mfa;

import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.BackupVerificationCodeAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.mfa.backupcode.BackupVerificationCodeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the per-user state is kept in the session (MFA_PROPS,
 * MFA_CLIENT_PROPS, ENROLLMENT_TOKEN) rather than in this class, so calls for different users
 * share nothing except the logger.
 */
public class MFAController {

    /**
     * Written to only by constructMFAPropsForInvalidUser, which logs and swallows its own
     * failures.
     */
    private static Logger logger = Logger.getLogger(MFAController.class.getName());

    /**
     * Main logic of the Multi factor authenticator. This controls the flow of the multi factor authentication.
     * This is the point of contact for all other authentication actions to authenticate the user.
     * Once the validation success status is received, this controller return response object from where the module
     * to be launched and individual verification details are obtained.
     *<p>
     * While calling do authentication, MFAUtil.clearRequestObject API should be exposed once to avoid infinite looping
     * of MFA controller and properties needs to be cleared.
     *
     * @param requestObject JSON Object containing the user request details and MFA properties
     * @param responseObject JSON Object to be returned to the client.
     * @throws Exception Contains error message to be displayed to the client.
     */
    @SuppressWarnings("unchecked")
    public static void doAuthenticate(JSONObject requestObject, JSONObject responseObject)throws Exception{
        // The request must carry the servlet session under SESSION; every later step reads
        // MFA_PROPS and related attributes from it.
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        // Must come before reading MFA_PROPS, because on the first call this is what creates and
        // stores that object; it may also throw when the user is blocked.
        doPrevalidationChecks(requestObject, responseObject);
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        JSONArray authTokenList = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");
        // Remaining number of factors to verify; it is decremented in the catch block after each
        // success and written back to mfaProps.
        int noOfFactors = mfaProps.optInt("MFA_NO_OF_FACTORS");
        // Declared outside the try so the catch and finally blocks can use how many alternatives
        // the current priority group offered.
        ArrayList<Long> optionAuthIds = new ArrayList<Long>();

        try {

            // Opens the access audit record once; the IS_AUDIT_INITIATED marker keeps recursive
            // calls from opening it again.
            if(session.getAttribute("IS_AUDIT_INITIATED") == null && session.getAttribute("ENROLLMENT_TOKEN") != null ) {
                MFAAudit.initMFAAccessAudit(requestObject);
            }

            // A backup verification code takes precedence over the token list whenever the user
            // has one enrolled and the request either submits a code or asks for the backup-code
            // screen.
            if(mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED") && (requestObject.has("BACKUP_VERIFICATION_CODE") || requestObject.optBoolean("isBackupVC"))){
                new BackupVerificationCodeAuthenticator().doAuthenticate(requestObject, responseObject);
            }
            else if(authTokenList.length() > 0) {
                /**
                 * Get the current authentication factor from the list
                 */
                AuthFactorToken currAuthToken = (AuthFactorToken)authTokenList.get(0);

                // Optional tokens come in groups sharing one priority, and the user may pick any
                // one of a group. Example: tokens C(p2), D(p2), C(p3), D(p3) give optionAuthIds
                // [C, D]; the loop stops at the first token whose priority differs.
                if(!currAuthToken.isMandatory) {
                    optionAuthIds.add(currAuthToken.authenticatorId);
                    int tmp = 0;
                    // Pre-increment starts the scan at index 1, since the head token was already
                    // added.
                    while(++tmp < authTokenList.length()) {
                        AuthFactorToken authToken = (AuthFactorToken)authTokenList.get(tmp);
                        if(currAuthToken.priority != authToken.priority) {
                            break;
                        }
                        optionAuthIds.add(authToken.authenticatorId);
                    }
                    if(optionAuthIds.size() > 0) {
                        // Either records CHOSEN_AUTH_ID in mfaProps (automatic or from the
                        // request) or fills responseObject with the choice page.
                        doChooseVerify(mfaProps, requestObject, responseObject, optionAuthIds);

                        // The stored choice is honoured only if it belongs to the current group;
                        // otherwise it is stale from an earlier group and is discarded in the else
                        // branch.
                        if(mfaProps.has("CHOSEN_AUTH_ID") && optionAuthIds.contains(mfaProps.getLong("CHOSEN_AUTH_ID"))) {
                            Long verId = mfaProps.optLong("CHOSEN_AUTH_ID");
                            for(int i = 0; i< authTokenList.length(); i++){
                                AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
                                if(authFactorToken.authenticatorId == verId) {
                                    requestObject.put("CURR_AUTH_ID",authFactorToken.authenticatorId);
                                    responseObject.put("AUTHENTICATOR_NAME",authFactorToken.getAuthName());
                                    responseObject.put("CURR_AUTH_ID",authFactorToken.authenticatorId);
                                    // Going back or switching factor first lets the current
                                    // authenticator reset its own state; switching then throws
                                    // CHOOSE_VERIFY so the catch block can show the choice page
                                    // again.
                                    if(requestObject.optBoolean("CHOOSE_ALTERNATIVE_FACTOR") || requestObject.optBoolean("REVERT_BACK")) {
                                        authFactorToken.toAuthenticator().handleBack(requestObject,"MFA");
                                        if(requestObject.optBoolean("CHOOSE_ALTERNATIVE_FACTOR")) {
                                            throw new ADSSPException("CHOOSE_VERIFY");
                                        }
                                    }
                                    // The enumeration flag selects the decoy variant of the
                                    // authenticator for unknown users.
                                    authFactorToken.toAuthenticator(mfaProps.optBoolean("IS_USER_ENUMERATION_ACTION",false)).doAuthenticate(requestObject, responseObject);
                                    // Mobile-forwarded requests need the recipient list and alert
                                    // text in the response, which handleMobileForwardResponse
                                    // adds.
                                    if (MobileUtil.isMobileForward(requestObject.optString("REQUEST_URI"),session,requestObject.optBoolean("IS_MOBILE"))) {
                                        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
                                        handleMobileForwardResponse(mfaProps, enrollmentToken, verId,requestObject, responseObject);
                                    }
                                    // Only one token can match the chosen id per call, so the scan
                                    // ends here.
                                    break;
                                }
                            }
                        }
                        else {
                            // Clearing the mismatched choice makes the next doChooseVerify call
                            // offer the current group afresh.
                            mfaProps.remove("CHOSEN_AUTH_ID");
                        }
                    }
                } else {
                    // A mandatory head token needs no choice: its id becomes the current factor
                    // and it is authenticated directly.
                    requestObject.put("CURR_AUTH_ID",currAuthToken.authenticatorId);
                    responseObject.put("AUTHENTICATOR_NAME", currAuthToken.getAuthName());
                    responseObject.put("CURR_AUTH_ID", currAuthToken.authenticatorId);
                    if(requestObject.optBoolean("REVERT_BACK")) {
                        currAuthToken.toAuthenticator().handleBack(requestObject,"MFA");
                    }
                    currAuthToken.toAuthenticator().doAuthenticate(requestObject, responseObject);
                    if (MobileUtil.isMobileForward(requestObject.optString("REQUEST_URI"),session,requestObject.optBoolean("IS_MOBILE"))) {
                        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
                        handleMobileForwardResponse(mfaProps, enrollmentToken, currAuthToken.authenticatorId,requestObject, responseObject);
                    }
                }

            }else{
                // No factors remain, so overall success is written to MFA_CLIENT_PROPS and the
                // audit row is closed with a success status.
                setMFAClientResponse("MFA_STATUS","SUCCESS","SUCCESS",requestObject,false);
                MFAAudit.updateMFAAuditIdStatus((Long)session.getAttribute("MFA_ACCESS_AUDIT_ID"),MFAAudit.getCurrentMFAAuditTableName(),1,"adssp.common.text.success");
                MFAAudit.updateMFAAccessAuditAttemptData(requestObject,(Long)session.getAttribute("MFA_ACCESS_AUDIT_ID"));
                // Without the IS_REDIRECT mode the caller is sent to REDIRECT_TO by exception;
                // otherwise the client is told to load that location, split into path and query
                // parameters.
                if(!mfaProps.optBoolean("IS_REDIRECT")) {
                    throw new RedirectException(mfaProps.optString("REDIRECT_TO",null),mfaProps.optBoolean("IS_REDIRECT"));
                }
                responseObject.put("REPLACE_LOCATION",StringUtil.getURI(mfaProps.optString("REDIRECT_TO", null)));
                responseObject.put("REDIRECT_TO_QUERY_PARAMS",StringUtil.getQueryParams(mfaProps.optString("REDIRECT_TO", null)));
                responseObject.put("IS_FORM_SUBMIT", mfaProps.optBoolean("IS_FORM_SUBMIT",false));
                responseObject.put("LOAD", "VERIFICATION_SUCCESS");
            }
        }catch(ADSSPException e){
            // These three messages each mean the current factor passed; every other message falls
            // through to the choice or failure branches below.
            if(e.getMessage().equals("VERIFICATION_SUCCESS")||e.getMessage().equals("SECURE_LINK")||"BACKUP_CODE_VERIFICATION_SUCCESS".equals(e.getMessage())){
                //on verification success, remove the verified factor from list
                AuthFactorToken currAuthToken = (AuthFactorToken) authTokenList.get(0);

                // With factors still left the audit row is marked partially completed; for a
                // secure link this is instead done after the link is sent.
                if(noOfFactors > 1 && (!e.getMessage().equals("SECURE_LINK")))
                    MFAAudit.updateMFAAuditIdStatus((Long)session.getAttribute("MFA_ACCESS_AUDIT_ID"),MFAAudit.getCurrentMFAAuditTableName(),5,"adssp.report.audit.mfa_partially_completed");
                noOfFactors--;
                mfaProps.put("MFA_NO_OF_FACTORS",noOfFactors);
                // For two-factor login the verified method, or the backup-code marker, is kept so
                // setMFAClientResponse can derive the audit type.
                if(mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")) {
                	if("BACKUP_CODE_VERIFICATION_SUCCESS".equals(e.getMessage())) {
                		mfaProps.put("BACKUP_CODE", true);
                	}else {
                	mfaProps.put("VERIFIED_AUTH", currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID"));
                	}
                }
                // Appends to VERIFIED_AUTHENTICATORS before the token is removed from the list.
                setVerifiedAuth(mfaProps, currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID"));
                // Drops the whole verified priority group and every other token with the same id.
                // Example: tokens C(p2), D(p2), C(p3), D(p3) with C chosen at priority 2 leave
                // only D(p3).
                mfaProps.put("AUTH_FACTOR_TOKEN",removeAuthToken(mfaProps, currAuthToken.isMandatory ? currAuthToken.authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID",0), currAuthToken.priority));
                // Clearing the choice state lets the next group start without a preselected
                // authenticator.
                mfaProps.remove("CHOOSE_VERIFICATION");
                mfaProps.remove("CHOSEN_AUTH_ID");
                mfaProps.remove("CURR_AUTH_ID");
                // Device trust is granted only after the last factor, when the trust option was
                // shown and ticked, and never when a backup code was used.
                if(noOfFactors == 0 && mfaProps.optBoolean("SHOW_TFA") && requestObject.optBoolean("TFA_TRUST") && (!"BACKUP_CODE_VERIFICATION_SUCCESS".equals(e.getMessage()))) {
                    mfaProps.put("TRUST", true);
                }
                // A secure link is completed outside this request: the link is mailed (not for
                // decoy users) and the flow ends with a redirect, except for native-app two-factor
                // logins, which return the response as is.
                if(e.getMessage().equals("SECURE_LINK")){
                    if(!mfaProps.optBoolean("IS_USER_ENUMERATION_ACTION",false)) {
                        VCMailAuthenticator.sendSecureLink(requestObject);
                        if(noOfFactors != 0){
                            //open Init AUDIT only if the auth is not last one.
                            MFAAudit.updateMFAAuditIdStatus((Long)session.getAttribute("MFA_ACCESS_AUDIT_ID"),MFAAudit.getCurrentMFAAuditTableName(),5,"adssp.report.audit.mfa_partially_completed");
                        }
                    }

                    if(requestObject.optBoolean("IS_NATIVE_APP")) {
                        if(!mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")) {
                            throw new RedirectException(mfaProps.optString("REDIRECT_TO", null));
                        }
                    }
                    else{
                        throw new RedirectException(mfaProps.optString("REDIRECT_TO", null));
                    }

                }
                else {
                    // Clearing per-factor request data before recursing keeps the next call from
                    // re-reading this factor's input and looping; the recursion ends when the
                    // token list is empty.
                    MFAUtil.clearRequestObject(requestObject);
                    doAuthenticate(requestObject, responseObject);
                }

            }else if(e.getMessage().equals("CHOOSE_VERIFY") && optionAuthIds.size() > 1 && optionAuthIds.size() !=  mfaProps.getInt("MFA_NO_OF_FACTORS")){
                requestObject.remove("CURR_AUTH_ID");
                requestObject.remove("CHOSEN_AUTH_ID");
                mfaProps.remove("CURR_AUTH_ID");
                mfaProps.remove("CHOOSE_VERIFICATION");
                doChooseVerify(mfaProps,requestObject,responseObject,optionAuthIds);
            }else{
                // For CHOOSE_VERIFY without alternatives and for the OTP threshold, the message
                // shown is the eSTATUS the authenticator left in the response, not the exception
                // text.
                String eMessage = e.getMessage();
                if(eMessage.equals("CHOOSE_VERIFY") || "VC_OTP_ATTEMPT_THRESHOLD_REACHED".equals(eMessage)){
                    eMessage = responseObject.optString("eSTATUS");
                }
                // Reaching the OTP attempt threshold is not audited as a failed verification here.
                if(responseObject.has("eSTATUS") && !eMessage.equalsIgnoreCase("VC_OTP_ATTEMPT_THRESHOLD_REACHED")) {
                    MFAAudit.updateMFAAuditIdStatus((Long)session.getAttribute("MFA_ACCESS_AUDIT_ID"),MFAAudit.getCurrentMFAAuditTableName(),0,"adssp.report.audit.mfa_failed");
                }
                setMFAClientResponse("MFA_STATUS","FAILURE",eMessage,requestObject,false);

                // System MFA sessions and native apps get the error location or nothing in the
                // response; web callers are redirected by exception unless IS_REDIRECT is set.
                if(session.getAttribute("SYSTEM_MFA_KEY")!=null) {
                    responseObject.put("LOAD","N/A");
                    responseObject.put("REPLACE_LOCATION",mfaProps.optString("ERROR_API",null));
                }
                else if(requestObject.optBoolean("IS_NATIVE_APP")) {
                    responseObject.put("LOAD", "N/A");
                }
                else{
                    if(!mfaProps.optBoolean("IS_REDIRECT")) {

                        throw new RedirectException(mfaProps.optString("ERROR_API", null),mfaProps.optBoolean("IS_REDIRECT"));
                    }
                    responseObject.put("REPLACE_LOCATION", mfaProps.optString("ERROR_API", null));
                    // The error path reuses the success LOAD value, with REPLACE_LOCATION pointing
                    // at ERROR_API.
                    responseObject.put("LOAD","VERIFICATION_SUCCESS");

                }

            }
        }finally {
            // The finally block runs on every outcome, including thrown redirects, so these
            // response fields are always filled.
            if(MFAUtil.hasSystemMFASession(session)){
                responseObject.put("IS_SYSTEM_MFA",true);
                responseObject.put("SYSTEM_MFA_DEFAULT_EXPIRE_TIME",session.getMaxInactiveInterval());
                responseObject.put("SYSTEM_MFA_TYPE",MFAUtil.getSystemMFATypeFromSession(session));
            }
            else if(mfaProps.optBoolean("IS_SECURE_LINK_MODE_ENABLED")) {
                responseObject.put("IS_RADIUS_MFA",true);
                responseObject.put("SYSTEM_MFA_DEFAULT_EXPIRE_TIME",session.getMaxInactiveInterval());
            }
            if(mfaProps.optBoolean("IS_GINA") && (mfaProps.optString("OPERATION").equalsIgnoreCase("reset") || mfaProps.optString("OPERATION").equalsIgnoreCase("unLock"))) {
            	responseObject.put("SYSTEM_MFA_TYPE",MFAUtil.getSystemMFATypeFromSession(session));
            }
            // Any eSTATUS left in the response marks the audit row failed, provided an audit
            // record exists.
            if(responseObject.has("eSTATUS") && session.getAttribute("MFA_ACCESS_AUDIT_ID") != null)
                MFAAudit.updateMFAAuditIdStatus((Long)session.getAttribute("MFA_ACCESS_AUDIT_ID"),MFAAudit.getCurrentMFAAuditTableName(),0,"adssp.report.audit.mfa_failed");
            String domainName = mfaProps.optString("DOMAIN_NAME");
            if(mfaProps.optBoolean("SHOW_DOMAIN_INFO")){
                String domainDisplayName = mfaProps.optString("DOMAIN_DISPLAY_NAME",null);
                // Prefers the stored display name; decoy users get the typed domain in upper case,
                // and real users without a display name get an empty string.
                responseObject.put("DOMAIN_DISPLAY_NAME",domainDisplayName!=null?domainDisplayName:mfaProps.optBoolean("IS_USER_ENUMERATION_ACTION",false)?domainName.toUpperCase():"");
            }
            responseObject.put("ENABLE_AUDIO_CAPTCHA", mfaProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
            // Asks the current factor's authenticator whether a back button is allowed, given how
            // many alternatives this group had.
            responseObject.put("ALLOW_BACK_OPTION",isBackAllowedNow(responseObject,requestObject,optionAuthIds.size()));
            if(responseObject.has("AUTH_DETAILS")){
                // Marks disabled authenticators in the choice list so the client can show them as
                // unavailable.
                JSONArray disabledAuthList = mfaProps.has("DISABLED_AUTH_LIST") ? (JSONArray) mfaProps.get("DISABLED_AUTH_LIST") : new JSONArray();
                MFAConfigurationHandler.setDisabledAuthStatus(responseObject.getJSONArray("AUTH_DETAILS"), disabledAuthList);
            }

            if(mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED")){
                responseObject.put("IS_BACKUP_VC_CONFIGURED",true);
                responseObject.put("CAPTCHA_BC", mfaProps.optBoolean("CAPTCHA_BC"));
            }

            if(mfaProps != null) {
                if(mfaProps.optString("OPERATION") != null) {
                    // The operation is sent lower-cased whatever case the client props used.
                    responseObject.put("OPERATION", mfaProps.optString("OPERATION").toLowerCase());
                }

                if(mfaProps.has("SESSION_EXPIRY_TIME")) {
                    responseObject.put("SESSION_EXPIRY_TIME", mfaProps.optString("SESSION_EXPIRY_TIME"));
                    // SESSION_EXPIRY_TIME is in minutes and defaults to 5 when it is missing or
                    // not numeric. Example: "10" becomes 600 seconds before MFAUtil adds its
                    // buffer.
                    int expiryTime = mfaProps.optInt("SESSION_EXPIRY_TIME",5);
                    session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime*60));

                }
                if(mfaProps.optBoolean("IS_FROM_TFA")) {
                    responseObject.put("IS_TFA", true);

                    if(mfaProps.optBoolean("SHOW_TFA")) {
                        // The session attribute tells a first pass from later ones: the first pass
                        // copies the configured default into the session, later passes take the
                        // user's TFA_TRUST choice from the request when it is present.
                        if(session.getAttribute("TFA_TRUST_CHECKED") != null) {
                            boolean tfaCheck = requestObject.has("TFA_TRUST") ? requestObject.optBoolean("TFA_TRUST") : mfaProps.optBoolean("TFA_TRUST_CHECKED");
                            mfaProps.put("TFA_TRUST_CHECKED", tfaCheck);
                        }
                        else{
                            session.setAttribute("TFA_TRUST_CHECKED", mfaProps.optBoolean("TFA_TRUST_CHECKED"));
                        }
                        responseObject.put("SHOW_TFA", true);
                        responseObject.put("TFA_COOKIE_VALIDITY", mfaProps.optString("TFA_COOKIE_VALIDITY"));
                        responseObject.put("TFA_TRUST", mfaProps.optBoolean("TFA_TRUST_CHECKED"));
                        responseObject.put("TRUST_TYPE", mfaProps.optString("TRUST_TYPE"));
                        responseObject.put("TRUST_VALIDITY_TYPE", mfaProps.optString("TRUST_VALIDITY_TYPE"));
                        responseObject.put("TRUST_PERIOD_TYPE", mfaProps.optString("TRUST_PERIOD_TYPE"));
                    }
                }
                responseObject.put("WELCOME_NAME", mfaProps.optString("WELCOME_NAME"));
            }

        }
        // Reached only when nothing escaped above; it echoes the locale and re-checks blocking
        // after this attempt.
        doPostValidationChecks(requestObject, responseObject);

    }

    /**
     * Returns false when no token matches the current factor, for example when the token list is
     * empty after overall success.
     */
    public static Boolean isBackAllowedNow( JSONObject responseObject, JSONObject requestObject, Integer optionAuthCount) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        Boolean allowBackOption = false;
        JSONArray authTokenList = mfaProps.getJSONArray("AUTH_FACTOR_TOKEN");

        for(int i = 0; i< authTokenList.length(); i++){
            AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
            // For a mandatory entry the current factor is the head token; for an optional entry it
            // is the stored choice, so the loop stops at the token actually being verified.
            Long authId = authFactorToken.isMandatory ? ((AuthFactorToken)authTokenList.get(0)).authenticatorId : mfaProps.optLong("CHOSEN_AUTH_ID");
            if(authFactorToken.authenticatorId == authId) {
                allowBackOption = authFactorToken.toAuthenticator().isBackAllowedNow(requestObject, responseObject, optionAuthCount, mfaProps.optInt("MFA_NO_OF_FACTORS"),"MFA");
                break;
            }
        }

        return allowBackOption;
    }

    /**
     * Verifies if there are multiple methods to choose during verification. If so, the choose verify page will be loaded
     * @param mfaProps JSON Object containing MFA properties constructed from MFA config.
     * @param requestObject JSON Object containing the user request details and MFA properties
     * @param responseObject JSON Object to be returned to the client.
     * @param optionAuthIds Array of optional authenticators available for verification
     * @throws Exception Contains error message to be displayed to the client.
     */
    @SuppressWarnings("unchecked")
    public static void doChooseVerify(JSONObject mfaProps, JSONObject requestObject, JSONObject responseObject, ArrayList optionAuthIds) throws Exception {

        // Each page has one bit in the HIDE_CAPTCHA mask; a set bit means the captcha on that page
        // is hidden and not checked.
        Long captchaBitValueForCH = MFAUtil.getDefaultCaptchaBitValues().getLong("CHOOSE_VERIFICATION_PAGE");
        // Once a choice has been accepted (CHOOSE_VERIFICATION true) the method does nothing, so
        // repeated calls keep the choice.
        if(!mfaProps.optBoolean("CHOOSE_VERIFICATION")){
            // When the group has exactly as many members as factors still needed, every member
            // must be verified, so the first is taken without asking.
            if(optionAuthIds.size() == mfaProps.getInt("MFA_NO_OF_FACTORS")){ // no choice , pick it on ur own
                mfaProps.put("CHOSEN_AUTH_ID",optionAuthIds.get(0));
            }
            else{
                // A choice is accepted only when it belongs to the offered group and the captcha
                // passes or is hidden.
                if(requestObject.has("CHOSEN_AUTH_ID") && optionAuthIds.contains(requestObject.getLong("CHOSEN_AUTH_ID"))) {
                    // captcha is validated only when it is not hidden for the choose verification page
                    if(((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) != 0) || SelfServiceUtil.validateCaptcha(requestObject,responseObject)) {
                        mfaProps.put("CHOSEN_AUTH_ID",requestObject.getLong("CHOSEN_AUTH_ID"));
                        mfaProps.put("CHOOSE_VERIFICATION",true);
                        return;   // choose verification got verifed and its registered in mfaProps.
                    }
                    // A failed captcha discards the choice and tells the client whether to show
                    // the captcha again.
                    mfaProps.remove("CHOSEN_AUTH_ID");
                    responseObject.put("CAPTCHA",((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0));
                }
                else {
                    mfaProps.remove("CHOSEN_AUTH_ID");
                    responseObject.remove("AUTHENTICATOR_NAME");
                    responseObject.put("LOAD", "authenticators/choose-authenticator");
                    responseObject.put("CAPTCHA", ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForCH) == 0));
                }
                // Builds one entry per option with its display name and id; this list is what the
                // choice page renders and what the finally block checks for disabled entries.
                JSONArray authParams = new JSONArray();
                HttpSession session = (HttpSession) requestObject.opt("SESSION");
                EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
                for(long verId : (ArrayList<Long>)optionAuthIds){
                    JSONObject authDetail = new JSONObject();
                    // The custom TOTP authenticator's name comes from the policy configuration and
                    // is HTML-escaped for web pages but left raw for the native app.
                    if(verId == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) {
                        if(requestObject.getBoolean("IS_NATIVE_APP")){
                            authDetail.put("AUTH_DISPLAY_NAME",TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME",null));
                        }
                        else {
                            authDetail.put("AUTH_DISPLAY_NAME",StringEscapeUtils.escapeHtml4(TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME",null)));
                        }
                    }
                    else {
                        authDetail.put("AUTH_DISPLAY_NAME",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verId)).optString("AUTHENTICATOR_DISPLAY_NAME",null));
                    }
                    authDetail.put("AUTH_ID",verId);

                    // Mobile-forwarded requests get recipient addresses per option, so the user
                    // can pick a recipient on the same screen.
                    if(MobileUtil.isMobileForward(requestObject.optString("REQUEST_URI"),session,requestObject.optBoolean("IS_MOBILE"))){
                        handleMobileForwardResponse(mfaProps,enrollmentToken,verId,requestObject,authDetail);
                    }
                    authParams.put(authDetail);
                }
                responseObject.put("AUTH_DETAILS",authParams);
            }
        }

    }

    /**
     * Removes the verified authenticator from the properties list
     * @param mfaProps JSON Object containing MFA properties constructed from MFA config.
     * @param verificationId ID of verified authenticator
     * @param priority Verified authenticator priority
     * @return remaining array of authentication factor, to be verified
     * @throws Exception Contains error message to be displayed to the client.
     */
    public static JSONArray removeAuthToken(JSONObject mfaProps, Long verificationId, int priority)throws Exception{
        // Builds a new array rather than editing the stored one; the caller stores the result
        // under AUTH_FACTOR_TOKEN.
        JSONArray authTokenList = mfaProps.optJSONArray("AUTH_FACTOR_TOKEN");
        JSONArray newTokenList = new JSONArray();
        if(authTokenList != null && authTokenList.length() > 0){
            for(int i = 0; i < authTokenList.length() ; i++){
                AuthFactorToken authFactorToken = (AuthFactorToken) authTokenList.get(i);
                // A token survives only when both its priority and its id differ from the verified
                // one, which removes the whole verified group plus any later repeat of the same
                // authenticator.
                if(authFactorToken.priority != priority && authFactorToken.authenticatorId != verificationId.longValue()) {
                    newTokenList.put(authFactorToken);
                }
            }
        }
        return newTokenList;
    }

    /**
     * Performs prevalidation checks if MFA properties are constructed. if not, construct MFA properties from MFA config
     * @param requestObject JSON Object containing the user request details and MFA properties
     * @param responseObject JSON Object to be returned to the client.
     * @throws Exception Contains error message to be displayed to the client.
     */
    public static void doPrevalidationChecks(JSONObject requestObject, JSONObject responseObject) throws Exception{
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");

        // Properties are rebuilt only when missing, empty or lacking a token list; otherwise the
        // existing flow state is kept across requests.
        if(mfaProps == null || mfaProps.length() == 0 || !mfaProps.has("AUTH_FACTOR_TOKEN"))
        {
            mfaProps = new JSONObject();
            // Client props are placed in the session by the module that started verification;
            // without them no flow can be built.
            JSONObject clientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
            if(clientProps == null || clientProps.length() == 0) {
                throw new ADSSPException("INVALID_MFA_PROPS");
            }
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            mfaProps.put("POLICY_ID", enrollmentToken.getPolicyId());
            mfaProps.put("LOGIN_ID", enrollmentToken.getLoginId());
            mfaProps.put("DOMAIN_USER_NAME", enrollmentToken.getLoginName());
            mfaProps.put("DOMAIN_NAME", enrollmentToken.getDomainName());
            mfaProps.put("ERROR_API",clientProps.optString("ERROR_API"));
            mfaProps.put("REDIRECT_TO",clientProps.optString("REDIRECT_TO"));
            mfaProps.put("IS_FORM_SUBMIT",clientProps.optBoolean("IS_FORM_SUBMIT",false));
            mfaProps.put("OPERATION", clientProps.optString("OPERATION"));
            mfaProps.put("IS_GINA",clientProps.optString("IS_GINA"));
            mfaProps.put("SESSION_EXPIRY_TIME", clientProps.optString("SESSION_EXPIRY_TIME"));
            mfaProps.put("OBJECT_GUID",enrollmentToken.getObjectGUID());
            // HIDE_CAPTCHA must be stored before CAPTCHA_BC is computed from it below.
            mfaProps.put("HIDE_CAPTCHA",clientProps.optLong("HIDE_CAPTCHA",0L));
            mfaProps.put("SEND_AUTO_GEN_PWD",clientProps.opt("SEND_AUTO_GEN_PWD"));
            mfaProps.put("MANDATORY_AUTHS", clientProps.get("MANDATORY_AUTHS"));
            mfaProps.put("OPTIONAL_AUTHS", clientProps.get("OPTIONAL_AUTHS"));
            mfaProps.put("MFA_NO_OF_FACTORS", clientProps.get("MFA_NO_OF_FACTORS"));
            mfaProps.put("ENABLE_AUDIO_CAPTCHA", clientProps.opt("ENABLE_AUDIO_CAPTCHA"));
            mfaProps.put("IS_REDIRECT", clientProps.optBoolean("IS_REDIRECT"));
            mfaProps.put("IS_FROM_TFA", clientProps.optBoolean("IS_FROM_TFA"));
            // SKIP_CHOOSE_RECIPIENT is copied for web requests and for native apps that pass the
            // feature check; otherwise it stays absent and reads as false.
            if(!requestObject.optBoolean("IS_NATIVE_APP",false) || (requestObject.optBoolean("IS_NATIVE_APP",false) && com.adventnet.sym.adsm.common.server.mobile.MobileUtil.isThisFeatureSupported(requestObject,163L,158L))){
                mfaProps.put("SKIP_CHOOSE_RECIPIENT",clientProps.optBoolean("SKIP_CHOOSE_RECIPIENT"));
            }
            mfaProps.put("ACCESS_MODE", MFAUtil.getAccessMode(requestObject));
            if(requestObject.has("CLIENT_AUTH_CERT")) {
                mfaProps.put("CLIENT_AUTH_CERT", requestObject.opt("CLIENT_AUTH_CERT"));
            }
            if(clientProps.optBoolean("SHOW_TFA")) {
                mfaProps.put("SHOW_TFA", true);
                mfaProps.put("TFA_TRUST_CHECKED", clientProps.optBoolean("TFA_TRUST_CHECKED"));
                mfaProps.put("TFA_COOKIE_VALIDITY", clientProps.optString("TFA_COOKIE_VALIDITY"));
                mfaProps.put("TRUST_TYPE", clientProps.optString("TRUST_TYPE"));
                mfaProps.put("TRUST_VALIDITY_TYPE", clientProps.optString("TRUST_VALIDITY_TYPE"));
                mfaProps.put("TRUST_PERIOD_TYPE", clientProps.optString("TRUST_PERIOD_TYPE"));
            }
            JSONObject objValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray().put("BACKUP_VERIFICATION_CODE_ENABLED").put("SHOW_DOMAIN_INFO"), "SSPSecurity");
            // The backup-code option needs both the policy setting equal to "1" and an enrolled
            // backup code for this login.
            boolean isBackupVCAccessible = (objValues.optString("BACKUP_VERIFICATION_CODE_ENABLED").equals("1") && BackupVerificationCodeHandler.isBackupVerificationCodeEnrolled(enrollmentToken.getLoginId()));
            mfaProps.put("IS_BACKUP_VC_CONFIGURED", isBackupVCAccessible);
            Long captchaBitValueForBackupCode = MFAUtil.getDefaultCaptchaBitValues().getLong("BACKUP_CODE_VERIFICATION_AUTHENTICATOR");
            // CAPTCHA_BC is true when the backup-code page's bit is clear in HIDE_CAPTCHA, meaning
            // the captcha is shown there.
            mfaProps.put("CAPTCHA_BC", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForBackupCode) == 0);
            // Runs after the counts, authenticator lists, operation and ERROR_API are in mfaProps,
            // since it reads them; it may throw and leave MFA_PROPS unstored.
            constructFactorAuthToken(enrollmentToken, mfaProps, requestObject);

            JSONObject userPersonalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId());
            if(userPersonalizeSettings != null) {
                mfaProps.put("WELCOME_NAME", userPersonalizeSettings.optString("WELCOME_NAME"));
            }
            boolean showdomain = objValues.optString("SHOW_DOMAIN_INFO").equals("1");
            mfaProps.put("SHOW_DOMAIN_INFO", showdomain);
            if(showdomain){
                String domainDisplayName= DomainHandler.getDomainData("DOMAIN_NAME", enrollmentToken.getDomainName(), "DOMAIN_DISPLAY_NAME");
                // For a domain accepted by CommonUtil.isADSSPDomain a localized label replaces the
                // stored display name.
                mfaProps.put("DOMAIN_DISPLAY_NAME", CommonUtil.isADSSPDomain(enrollmentToken.getDomainName()) ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.common.text.adssp_authentication") : domainDisplayName);
            }
            mfaProps.put("MFA_ACCESS_MODULE_NAME",clientProps.optString("MFA_ACCESS_MODULE_NAME","LOGIN"));
            // Stored only after construction succeeds, so a failure above makes the next call
            // build again.
            session.setAttribute("MFA_PROPS", mfaProps);
            // Clears values left from an earlier flow in the same session.
            session.removeAttribute("MAIL_VC_OTP");
            session.removeAttribute("TFA_TRUST_CHECKED");
        }
        else {
            // keep the client certificate for secure link flows
            boolean isVPNMfa = session.getAttribute("mfa_transaction_id") != null && !StringUtil.isEmpty((String) session.getAttribute("mfa_transaction_id"));
            boolean isEmailSecureLink = mfaProps.optBoolean("IS_EMAIL_SECURE_LINK");
            // On later requests only the client certificate is refreshed, and only for secure-link
            // flows where a later step can use it.
            if(requestObject.has("CLIENT_AUTH_CERT") && ((isVPNMfa && mfaProps.optBoolean("IS_SECURE_LINK_MODE_ENABLED")) || isEmailSecureLink)) {
                mfaProps.put("CLIENT_AUTH_CERT", requestObject.get("CLIENT_AUTH_CERT"));
            }
        }

        if(enrollBlocking(mfaProps, requestObject, responseObject)) {
            
        	/* Older native app versions receive the localized message */
        	if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject,172L,166L)) {
                throw new Exception(ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.security.que.rp.ua.page.account.blocked_state"));
            }else {
            	throw new Exception("adssp.security.que.rp.ua.page.account.blocked_state");
            }
        }
    }

    /**
     * Performs post validation checks for enroll blocking check
     * @param requestObject JSON Object containing the user request details and MFA properties
     * @param responseObject JSON Object to be returned to the client.
     * @throws Exception Contains error message to be displayed to the client.
     */
    public static void doPostValidationChecks(JSONObject requestObject, JSONObject responseObject) throws Exception {
        // The locale from the request is echoed so the client renders in the same language.
        responseObject.put("LOCALE",requestObject.optString("LOCALE"));
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        // The return value is ignored; a block shows only through the response and client props,
        // or through a thrown redirect.
        enrollBlocking(mfaProps, requestObject, responseObject);
    }
    public static Boolean enrollBlocking(JSONObject mfaProps, JSONObject requestObject, JSONObject responseObject) throws Exception {
        Boolean isBlocked = false;

        // Decoy flows set SKIP_ENROLL_BLOCKING, since there is no real policy or login id to look
        // up.
        if(!mfaProps.optBoolean("SKIP_ENROLL_BLOCKING")) {
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            JSONObject userBlockedDetails = MFAUtil.getUserBlockedDetails(mfaProps.getLong("POLICY_ID"), mfaProps.getLong("LOGIN_ID"));
            // The remaining attempt count is shown only when module blocking is switched on for
            // this session.
            if(userBlockedDetails.has("attemptsRemaining") && session != null && session.getAttribute("IS_MODULE_BLOCKING_ENABLED")!=null && (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED")) {
                responseObject.put("ATTEMPTS_REMAINING", userBlockedDetails.optLong("attemptsRemaining"));
            }
            if (userBlockedDetails.optBoolean("blockStatus")) {
                isBlocked = true;
                // The failure is recorded in MFA_CLIENT_PROPS before the client is sent on by one
                // of the three routes below.
                setMFAClientResponse("MFA_STATUS", "FAILURE", "adssp.security.que.rp.ua.page.account.blocked", requestObject, false);
                if (MFAUtil.hasSystemMFASession(session)) {
                    responseObject.put("LOAD", "N/A");
                    responseObject.put("REPLACE_LOCATION", mfaProps.optString("ERROR_API", null));
                } else if (requestObject.optBoolean("IS_NATIVE_APP") && !mfaProps.optString("OPERATION").equalsIgnoreCase("RESET") && !mfaProps.optString("OPERATION").equalsIgnoreCase("UNLOCK")) {
                	String eStatus = "adssp.security.que.rp.ua.page.account.blocked";
                	/* Older native app versions receive the localized message */
                	if(!MobileUtil.isThisFeatureSupported(requestObject,173L,167L)) {
                		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                    	eStatus = rb.getString(eStatus);
                	}
                    responseObject.put("eSTATUS", eStatus);
                    responseObject.put("LOAD", "N/A");
                } else {
                    // The mobile site is always redirected by exception, even in IS_REDIRECT mode.
                    if(!mfaProps.optBoolean("IS_REDIRECT") || requestObject.optBoolean("IS_MOBILE")) {
                        throw new RedirectException(mfaProps.optString("ERROR_API", null),mfaProps.optBoolean("IS_REDIRECT"));
                    }
                    responseObject.put("REPLACE_LOCATION", mfaProps.optString("ERROR_API", null));
                    responseObject.put("LOAD", "VERIFICATION_SUCCESS");
                }
            }

        }

        return isBlocked;
    }

    /**
     * Constructs ordered array of authentication factors based on enrolled authenticators for verification
     * @param enrollmentToken user enrollment details
     * @param mfaProps JSON Object containing MFA properties constructed from MFA config.
     * @param requestObject JSON Object containing the user request details and MFA properties.
     * @throws Exception Contains error message to be displayed to the client.
     */
    @SuppressWarnings("unchecked")
    public static void constructFactorAuthToken(EnrollmentToken enrollmentToken, JSONObject mfaProps, JSONObject requestObject) throws Exception {
        
        // Defaults to one factor when the client props give no count.
        int noOfFactors = mfaProps.optInt("MFA_NO_OF_FACTORS",1);
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        // Users allowed to skip two-factor enrollment may use partially enrolled authenticators on
        // mobile.
        Boolean allowPartialEnroll = (session.getAttribute("IS_TFA_SKIPPED_USER") != null && (Boolean)session.getAttribute("IS_TFA_SKIPPED_USER"));

        // A user with no enrollment at all cannot be verified, so the flow fails with
        // ENROLLMENT_REQUIRED.
        if (!enrollmentToken.isEnrolled() && !enrollmentToken.isPartiallyEnrolled()) {
            setMFAClientResponse("MFA_STATUS", "FAILURE", "ENROLLMENT_REQUIRED", requestObject, false);
            throw new RedirectException(mfaProps.optString("ERROR_API", null));
        }
        if(requestObject.optBoolean("IS_MOBILE") || requestObject.optBoolean("IS_NATIVE_APP")){
            Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
            List<Long> mandatoryAuth = enrollmentToken.getMandatoryEnrolledAuths();
            // Read before unsupported methods are removed, to choose the smart-card variant of the
            // error message.
            boolean isSCAuthEnabled = enrolledAuths.contains(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID);

            if(allowPartialEnroll) {
            	enrolledAuths.addAll(enrollmentToken.getPartiallyEnrolledAuths());
            }

            // The mobile site uses a fixed list of unsupported methods, while the native app's
            // list depends on the request and the user's enrollment.
            List<Long> unsupportedAuths = new ArrayList<>(requestObject.optBoolean("IS_MOBILE")?Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS):MFAConfigurationHandler.getUnSupportedMobileAppMethods(requestObject,enrollmentToken));
            enrolledAuths.removeAll(unsupportedAuths);

            // After unsupported methods are dropped, too few usable authenticators remain.
            // Example: two factors required with only one usable method fails here.
            if(enrolledAuths.isEmpty() || (enrolledAuths.size() < noOfFactors)) {
                String auditType = "adssp.reports.audit_report.user_attempts.type_manual_login_text";
                // The mobile site audits both the MFA access and the user attempt, then returns to
                // the login page with the error.
                if(requestObject.optBoolean("IS_MOBILE")) {
                    String errorMessage = mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")?(isSCAuthEnabled?"adssp.reset_unlock.accounts.not_reg.smart_card_auth.mobile_site.tfa":"adssp.reset_unlock.accounts.not_reg.mobile_one_auth.mobile_site.tfa"):"adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site";
                    MFAAudit.addMFAAccessLog(requestObject, enrollmentToken, mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")?"LOGIN":mfaProps.optString("OPERATION"), 3, errorMessage);
                	AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS", null), SelfServiceUtil.getSSPAccessMode(requestObject), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), auditType, errorMessage, 0, (Long) session.getAttribute("POLICY_ID"));
                    setMFAClientResponse("MFA_STATUS", "FAILURE", errorMessage, requestObject, false);
                    throw new RedirectException("/showLogin.cc?action=authenticationFailed&isFromTFA=true");
                }
                if(mfaProps.optBoolean("IS_FROM_TFA")) {
                	String errorMessage = "adssp.login.common.error.partially_enrolled_unsupported_authenticator";
                	AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS", null), SelfServiceUtil.getSSPAccessMode(requestObject), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), auditType, errorMessage, 0, (Long) session.getAttribute("POLICY_ID"));
	                   	MFAAudit.addMFAAccessLog(requestObject, enrollmentToken, mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")?"LOGIN":mfaProps.optString("OPERATION"), 3, errorMessage);
                }
                // Native and other callers get the error set on the request and thrown as
                // ADSSPException.
                requestObject.put("eSTATUS", "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
                requestObject.put("LOAD", "N/A");
                throw new ADSSPException("adssp.login.common.error.partially_enrolled_unsupported_authenticator");
            }else { // a mandatory authenticator must not be an unsupported one
                // Even with enough usable methods, a mandatory method that this client cannot run
                // makes verification impossible.
                for(Long authId : unsupportedAuths) {
                    if(mandatoryAuth.contains(authId)) {
                        if(requestObject.optBoolean("IS_MOBILE")) {
                            setMFAClientResponse("MFA_STATUS", "FAILURE",  mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")?(isSCAuthEnabled?"adssp.reset_unlock.accounts.not_reg.smart_card_auth.mobile_site.tfa":"adssp.reset_unlock.accounts.not_reg.mobile_one_auth.mobile_site.tfa"):"adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site", requestObject, false);
                            throw new RedirectException("/showLogin.cc?action=authenticationFailed&isFromTFA=true");
                        }
                        if(mfaProps.optBoolean("IS_FROM_TFA")) {
                        	String auditType = "adssp.reports.audit_report.user_attempts.type_manual_login_text";
                        	AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS", null), SelfServiceUtil.getSSPAccessMode(requestObject), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), auditType, "adssp.login.common.error.partially_enrolled_unsupported_authenticator", 0, (Long) session.getAttribute("POLICY_ID"));
                        }
                        requestObject.put("eSTATUS", "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
                        requestObject.put("LOAD", "N/A");
                        throw new ADSSPException("adssp.login.common.error.partially_enrolled_unsupported_authenticator");
                    }
                }
            }
        }

        if(requestObject.optBoolean("IS_NATIVE_APP")) {
            SelfServiceUtil.checkMobileAppUnsupportedAuths(enrollmentToken,requestObject,mfaProps,noOfFactors);
        }

        JSONArray mandatoryAuths = mfaProps.optJSONArray("MANDATORY_AUTHS");
        JSONArray optionalAuths = mfaProps.optJSONArray("OPTIONAL_AUTHS");
        JSONArray authFactorTokenList = new JSONArray();

        // A user who is not fully enrolled and has no enrolled optional or mandatory methods is
        // offered the partially enrolled ones as optional factors.
        if(!enrollmentToken.isEnrolled()&&enrollmentToken.getOptionalEnrolledAuths().size()==0&&enrollmentToken.getMandatoryEnrolledAuths().size()==0)
        	optionalAuths=new JSONArray(enrollmentToken.getPartiallyEnrolledAuths());

        // Each mandatory authenticator gets its own priority, so each becomes a separate step
        // verified in order.
        int priority = 1;
        for (int i = 0; i < mandatoryAuths.length(); i++)
        {
            Long verId = mandatoryAuths.getLong(i);
            // Mandatory authenticators beyond the factor count are skipped.
            if(noOfFactors > 0) {
	            authFactorTokenList.put(new AuthFactorToken(verId, true, false, priority++));
	            noOfFactors--;
            }else{
                break;
            }
        }
        // One optional group can satisfy at most one factor per member. Example: three factors
        // still needed with two optional authenticators becomes two.
        if(noOfFactors > optionalAuths.length()){ // pre handling reduce noOfFactors
            noOfFactors = optionalAuths.length();
        }
        if(noOfFactors>0) {
            // Each remaining factor gets a full copy of the optional list at its own priority.
            // Example: mandatory [A], optional [C, D], three factors give A(p1), C(p2), D(p2),
            // C(p3), D(p3).
            for (int i = noOfFactors; i > 0; i--) {
                for (int j = 0; j < optionalAuths.length(); j++) {
                    authFactorTokenList.put(new AuthFactorToken(optionalAuths.getLong(j), false, true, priority));
                }
                priority++;
            }
        }

        // An empty list would be read as immediate success by doAuthenticate, so it is treated as
        // an error here.
        if(authFactorTokenList.length() == 0){
            setMFAClientResponse("MFA_STATUS", "FAILURE", "ERROR_CONSTRUCTING_AUTH_TOKEN", requestObject, false);
            throw new RedirectException(mfaProps.optString("ERROR_API", null));
        }

        mfaProps.put("AUTH_FACTOR_TOKEN", authFactorTokenList);
    }

    /**
     * Constructs the client response details based on validation result
     * @param key identifier for the response
     * @param status Verification status
     * @param message Verification message
     * @param requestObject JSON Object containing the user request details and MFA properties
     * @param isSecureLink indicates if challenge response was sent via secure link
     * @throws Exception Contains error message to be displayed to the client.
     */
    public static void setMFAClientResponse(String key, String status, String message, JSONObject requestObject, boolean isSecureLink) throws Exception{

        // The status object is stored under the given key in MFA_CLIENT_PROPS, where the module
        // that started verification can read it.
        JSONObject json = new JSONObject();
        json.put("STATUS",status);
        json.put("STATUS_MESSAGE",message);
        json.put("SECURE_LINK",isSecureLink);
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        JSONObject clientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");

        // Decoy and early failures may run before MFA_PROPS exists; then only the status object is
        // written.
        if(mfaProps != null){
            if(mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR")){
                // A backup code takes precedence over the verified method when choosing the
                // two-factor audit type.
                if(mfaProps.has("BACKUP_CODE")) {
                    clientProps.put("AUDIT_TYPE","adssp.reports.audit_report.user_attempts.type_backup_code_login_text");
                }
                else if(mfaProps.has("VERIFIED_AUTH")) {
                    JSONObject authObject = MFAConfigurationHandler.getAuthenticatorDetails().optJSONObject(Long.toString(mfaProps.optLong("VERIFIED_AUTH")));
                    if(authObject != null){
                        clientProps.put("AUDIT_TYPE", authObject.optString("TFA_AUDIT_TYPE"));
                    }
                }
            }
            // Trust is passed on only with a success status.
            if(mfaProps.has("TRUST") && status.equalsIgnoreCase("SUCCESS")) {
                clientProps.put("TRUST",true);
            }
            // Copies the verified mail and mobile values whether or not they are set.
            clientProps.put("VERIFIED_MAIL", mfaProps.opt("VERIFIED_MAIL"));
            clientProps.put("VERIFIED_MOBILE", mfaProps.opt("VERIFIED_MOBILE"));
        }
        clientProps.put(key,json);
    }

    @SuppressWarnings("unchecked")
    private static void setVerifiedAuth(JSONObject mfaProps, Long verificationId) throws Exception {
        // Ids are stored as strings and appended in verification order; no duplicate check is
        // made.
        if(mfaProps.has("VERIFIED_AUTHENTICATORS")) {
            mfaProps.getJSONArray("VERIFIED_AUTHENTICATORS").put(String.valueOf(verificationId));
        }
        else {
            JSONArray verifiedAuth = new JSONArray();
            verifiedAuth.put(String.valueOf(verificationId));
            mfaProps.put("VERIFIED_AUTHENTICATORS",verifiedAuth);
        }
    }

    /**
     * Constructs MFA properties, to perform fake MFA and avoid user enumeration (whener userName is invalid)
     * @param requestObject JSON Object containing the user request details and MFA properties
     */
    @SuppressWarnings("unchecked")
    public static void constructMFAPropsForInvalidUser(JSONObject requestObject) throws Exception{
        try {
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            JSONArray authFactorTokenList = new JSONArray();
            // The decoy flow offers security questions and/or mail, as configured for enumeration,
            // all optional at priority 1 with a single factor needed.
            boolean isSQAConfigured = ADSSPPersUtil.isSQAConfiguredForEnumeration();
            boolean isMailMFAConfigured = ADSSPPersUtil.isMailConfiguredForEnumeration();
            if (isSQAConfigured) {
                authFactorTokenList.put(new AuthFactorToken(MFAConfigurationHandler.SQA_VERIFICATION_ID, false, true, 1));
            }

            if (isMailMFAConfigured) {
                authFactorTokenList.put(new AuthFactorToken(MFAConfigurationHandler.MAIL_VERIFICATION_ID, false, true, 1));
            }

            JSONObject mfaProps = new JSONObject();
            String operation = (String) session.getAttribute("PSS_OPERATION");//No I18N
            String timeOut = ADSSPPersUtil.getSyMParameter("ENUMERATION_SESSION_EXPIRY_TIME");
            // Expiry in minutes is clamped to 1..10, with 5 for empty or non-positive values.
            // Example: "15" gives 10, "0" gives 5, "7" gives 7; non-numeric text throws and is
            // caught below.
            int expiryTimeOut = StringUtil.isEmpty(timeOut) ? 5 : Integer.parseInt(timeOut) > 10 ? 10 : Integer.parseInt(timeOut) <= 0 ? 5 : Integer.parseInt(timeOut);
            String userName = requestObject.optString("DOMAIN_USER_NAME");
            String domainName = requestObject.optString("SELECTED_DOMAIN");
            if(userName.length() > 1 && (userName.contains("\\") || userName.contains("@"))) {
                String upnName = userName;
                int backSlashindex = upnName.indexOf("\\");//No I18N
                int atIndex = upnName.indexOf("@");
                if(backSlashindex != -1){
                    domainName = upnName.substring(0, backSlashindex);
                    userName = upnName.substring(backSlashindex + 1);
                }else if(atIndex != -1){
                    userName = upnName.substring(0, atIndex);
                    domainName = upnName.substring(atIndex + 1);
                }
                // An empty user part, as with "@corp", keeps the whole input as the user name and
                // drops the domain.
                if (userName.length() == 0) {
                    userName = upnName;
                    domainName = "";
                }
            }

            // A non-empty selected domain overrides any domain parsed from the name.
            if(!requestObject.optString("SELECTED_DOMAIN", "").equals("")){
                domainName = requestObject.optString("SELECTED_DOMAIN");
            }

            // The domain is passed through CommonUtil.decryptAES128 whichever source it came from.
            domainName = CommonUtil.decryptAES128(domainName);

            mfaProps.put("AUTH_FACTOR_TOKEN", authFactorTokenList);
            mfaProps.put("MFA_NO_OF_FACTORS", 1);
            mfaProps.put("WELCOME_NAME", userName);
            mfaProps.put("DOMAIN_USER_NAME", userName);
            mfaProps.put("OPERATION", operation);
            mfaProps.put("SESSION_EXPIRY_TIME", expiryTimeOut);
            // Skips the blocking lookup, which needs a real policy and login id, and marks the
            // props as the decoy flow, which selects the decoy authenticators.
            mfaProps.put("SKIP_ENROLL_BLOCKING", true);
            mfaProps.put("USER_ATTEMPT_COUNT", 1);
            mfaProps.put("IS_USER_ENUMERATION_ACTION",true);
            mfaProps.put("ENABLE_AUDIO_CAPTCHA",Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("audioCaptcha"))); //NO I18N

            // Two-factor decoys fail back to a login page chosen by session and device; other
            // operations return to the self-service API.
            if("twoFactor".equalsIgnoreCase(operation)){
                String errorApi = "/showLogin.cc?action=authenticationFailed&isFromTFA=true";
                // The session attribute is compared as the string "false".
                if("false".equals(session.getAttribute("showDomainUserLogin")) && !requestObject.optBoolean("isMobile")) {
                    errorApi = "/authorization.do?action=authenticationFailed&isFromTFA=true";
                    mfaProps.put("IS_REDIRECT", true);
                }
                else if(requestObject.optBoolean("isMobile")){
                    errorApi = "/m/mAuthorization.do?action=authenticationFailed&isFromTFA=true";
                }
                mfaProps.put("ERROR_API",errorApi);
                mfaProps.put("REDIRECT_TO",errorApi);
                mfaProps.put("IS_FROM_TFA", true);
            }else {
                mfaProps.put("ERROR_API", "/ServletAPI/accounts/selfservice");
                mfaProps.put("REDIRECT_TO", "/ServletAPI/accounts/selfservice");
            }
            // Domain details are shown only when a domain was found, with the same localized label
            // rule as real users.
            if(!StringUtil.isEmpty(domainName)){
                mfaProps.put("SHOW_DOMAIN_INFO", true);
                mfaProps.put("DOMAIN_NAME", domainName);
                String domainDisplayName =  DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
                mfaProps.put("DOMAIN_DISPLAY_NAME", CommonUtil.isADSSPDomain(domainName) ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.common.text.adssp_authentication") : domainDisplayName);

            }

            // Always false for decoys, so the mobile recipient list is built for the mail option.
            mfaProps.put("SKIP_CHOOSE_RECIPIENT",false);
            session.setAttribute("MFA_PROPS", mfaProps);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception Occurred during Construct MFA Props for Fake MFA : " + e.getMessage());
        }
    }

    /**
     * Constructs mobile forward response .
     * @param mfaProps JSON Object containing MFA properties constructed from MFA config.
     * @param enrollmentToken user enrollment details
     * @param verId Id of Verified authenticator
     * @param requestObject JSON Object containing the user request details and MFA properties.
     * @param authDetail JSON Object to be returned to the client.
     * @throws Exception Contains error message to be displayed to the client.
     */
    private static void handleMobileForwardResponse(JSONObject mfaProps, EnrollmentToken enrollmentToken, Long verId, JSONObject requestObject, final JSONObject authDetail) throws Exception {
        JSONObject detList = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // When recipients are skipped, no address list is fetched or attached.
        boolean isSkipChooseRecipient = mfaProps.optBoolean("SKIP_CHOOSE_RECIPIENT",false);
        // Addresses of authenticators in this list are not sent to the client.
        JSONArray disabledAuthList = mfaProps.has("DISABLED_AUTH_LIST") ? (JSONArray) mfaProps.get("DISABLED_AUTH_LIST") : new JSONArray();
        // authDetail is either the whole response (from doAuthenticate) or one choice-page entry
        // (from doChooseVerify).
        if(verId.equals(MFAConfigurationHandler.MAIL_VERIFICATION_ID)){
            authDetail.put("ALERT_MSG", rb.getString("adssp.reset_unlock.accounts.select_mail_alert"));
            // Addresses already placed by the authenticator are moved to VERIFY_ADDRESS and the
            // display name is replaced with a resource key; nothing else is fetched.
            if(authDetail.has("MAIL_ADDRESSES")){
                authDetail.put("VERIFY_ADDRESS",authDetail.optJSONArray("MAIL_ADDRESSES"));
                authDetail.remove("MAIL_ADDRESSES");
                authDetail.put("AUTH_DISPLAY_NAME","adssp.mobile.rp_ua.identity_verification.button.vc_to_email");
                return;
            }
            else if(mfaProps.optBoolean("IS_USER_ENUMERATION_ACTION")){
                new com.calvodex.adssp.server.mfa.authenticators.userenumeration.VCMailAuthenticator().getMailAddresses(mfaProps, detList, requestObject);
                authDetail.put("VERIFY_ADDRESS", detList.getJSONArray("MAIL_ADDRESSES"));
            }
            else if(!mfaProps.optBoolean("IS_USER_ENUMERATION_ACTION") && !authDetail.has("MAIL_ADDRESSES") && !isSkipChooseRecipient){
                new VCMailAuthenticator().getMailAddresses(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject,detList);
            }

            // For decoy users this can overwrite the list set just above with the same detList
            // content.
            if(!isSkipChooseRecipient && !disabledAuthList.toList().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID)) {
                authDetail.put("VERIFY_ADDRESS", detList.getJSONArray("MAIL_ADDRESSES"));
            }
        }
        else if(verId.equals(MFAConfigurationHandler.SMS_VERIFICATION_ID)){
            authDetail.put("ALERT_MSG",rb.getString("adssp.reset_unlock.accounts.select_mob_alert"));
            // Numbers already placed by the authenticator are moved to VERIFY_ADDRESS the same way
            // as mail addresses.
            if(authDetail.has("MOBILE_NUMBERS")) {
                authDetail.put("VERIFY_ADDRESS",authDetail.optJSONArray("MOBILE_NUMBERS"));
                authDetail.remove("MOBILE_NUMBERS");
                authDetail.put("AUTH_DISPLAY_NAME","adssp.mobile.rp_ua.identity_verification.button.vc_to_mobile");
                return;
            }
            else if(!authDetail.has("MOBILE_NUMBERS") && !isSkipChooseRecipient) {
                new VCMobileAuthenticator().getMobileNumbers(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject,detList);
            }

            if(!isSkipChooseRecipient && !disabledAuthList.toList().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID)) {
                authDetail.put("VERIFY_ADDRESS", detList.getJSONArray("MOBILE_NUMBERS"));
            }
        }
        else if (verId.equals(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID)) {
            authDetail.put("IDP_AUTH_NAME", new SAMLAuthenticator().getConfiguredIDPName(enrollmentToken.getPolicyId()));
        }
    }

}
