package com.calvodex.adssp.server.selfservice.changepassword;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.layout.SelfUpdateHandler;
import com.calvodex.adssp.server.selfservice.passwordsync.SSPSelfServiceQueueHandler;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>ChangePasswordHandler</code> class is the Change Password Handler
 * business class for processing the change password request.
 */

public class ChangePasswordHandler {

    /**
     * Operation name used both when adding the user to the self-service queue and when removing
     * them, so the entry deleted in the finally block matches the one added.
     */
    private static String changePassword = "ChangePassword";

    /**
     * This method is used to retrieve the password policy based on the user.
     *
     * @param requestObject
     * @param responseObject
     * @throws Exception
     */
    public static void getPasswordConstraints(JSONObject requestObject, JSONObject responseObject) throws Exception {
        // Exceptions thrown anywhere below are caught at the end and reported through eSTATUS
        // rather than propagated, so fields already written to the response stay there.
        try {
            // The HTTP session travels inside requestObject under "SESSION"; every session
            // attribute read in this method comes from it.
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            // In the UMCP branch this session login id is replaced by one looked up from the login
            // name and domain.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String userName = "";
            String domainName = "";
            // policyId starts at 0L rather than null; if the UMCP lookup finds no login id, it
            // stays 0L when it reaches setCommonProps.
            Long policyId = 0L;
            String pssOperation = (String) session.getAttribute("PSS_OPERATION");
            // UMCP is detected by a case-insensitive match of the PSS_OPERATION session value
            // against "umcp"; a missing value means the normal self-service flow.
            boolean isUMCP = (pssOperation != null) && (pssOperation.equalsIgnoreCase("umcp"));
            // Boolean.TRUE.equals makes a missing or non-Boolean attribute count as false instead
            // of failing on unboxing.
            Boolean isAdminForceChangePassword = (Boolean.TRUE.equals(session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD")));
            Boolean isPolicyPresent = false;
            // The module license check is waived when an admin has forced a password change at
            // login, so that forced change can still be served without the module license.
            if (!LicenseManager.getInstance().isModuleLicensed(LicenseManager.TOTAL_COMPONENTS.get(2)) && !isAdminForceChangePassword) {
                responseObject.put("IS_LICENSE_ERROR", true);
                responseObject.put("SHOW_PASSWORD_POLICY", false);
            } else {
                if (isUMCP) {
                    userName = (String) session.getAttribute("LOGIN_NAME");
                    domainName = (String) session.getAttribute("DOMAIN_NAME");
                    // Without both a login name and a domain this returns before anything is
                    // written to the response.
                    if (userName == null || domainName == null) {
                        return;
                    }
                    loginId = UserUtil.getLoginId(userName, domainName);

                    if (loginId != null) {
                        responseObject.put("IS_UMCP", true);

                        // The fixed built-in authentication domain name marks a product-local
                        // account. That account uses the technician policy and, when forced to
                        // change its password, gets a default photo, theme and welcome name,
                        // because it has no directory profile.
                        if ("ADSelfService Plus Authentication".equalsIgnoreCase(domainName)) { //NO I18N
                            policyId = PolicyHandler.getTechnicianPolicyID();
                            isPolicyPresent = (policyId != null) ? true : false;
                            if (isAdminForceChangePassword) {
                                responseObject.put("PHOTO_PATH", requestObject.optString("CONTEXT_PATH") + "/webclient/images/default-user-photo.png"); //NO I18N
                                responseObject.put("IS_PHOTO_EXISTS", false); //NO I18N
                                // Compares the looked-up login id with the default admin's login
                                // id to tell the page whether this account is the default admin.
                                responseObject.put("IS_DEFAULT_ADMIN", loginId == TechnicianUtil.getDefaultAdminLoginId());
                                responseObject.put("DOMAIN_NAME", domainName);
                                responseObject.put("WELCOME_NAME", userName); //NO I18N
                                responseObject.put("FLAT_UI_THEME", "darkgray"); //NO I18N
                            }
                        } else {
                            // Directory users get their welcome name and theme from their
                            // personalized settings, and their policy from their domain and user
                            // name.
                            JSONObject personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(loginId);
                            responseObject.put("WELCOME_NAME", personalizeSettings.optString("WELCOME_NAME")); //NO I18N
                            responseObject.put("FLAT_UI_THEME", personalizeSettings.optString("FLAT_UI_THEME")); //NO I18N
                            responseObject.put("IS_DEFAULT_ADMIN", false); //NO I18N
                            policyId = CommonUtil.getPolicyId(domainName, userName);
                            isPolicyPresent = (policyId != null) ? true : false;
                            String[] attribs = {"objectGUID", "distinguishedName"}; //NO I18N
                            Properties userProps = UserUtil.getUserObjectDetails(userName, domainName, attribs);
                            // Only when the user's policy has a layout (id greater than zero) is
                            // the layout read to choose which photo attribute to show.
                            Long layoutId = SULayoutHandler.getLayoutID(policyId);
                            if (layoutId > 0L) {
                                JSONObject layoutProps = new JSONObject();
                                layoutProps.put("LAYOUT_ID", layoutId);
                                layoutProps.put("ADMIN_VIEW", false);
                                layoutProps.put("DOMAIN_NAME", domainName);
                                layoutProps.put("LOGIN_ID", loginId);

                                JSONObject layoutDetails = SULayoutHandler.getLayoutDetails(layoutProps, ResourceBundleMgr.getInstance().getBundle(requestObject));
                                JSONObject json = layoutDetails.getJSONObject("nonCustomFields");
                                // The layout's nonCustomFields object is keyed by the string form
                                // of a field number; when this field is present with value "1",
                                // the photo is taken from jpegPhoto, otherwise from
                                // thumbnailPhoto.
                                String jpegPhotoAttrib = Integer.toString(1957);
                                boolean isJPEGPhoto = json.has(jpegPhotoAttrib);
                                // The has() check must come first because optString with a null
                                // default returns null for an absent key, and calling equals on it
                                // would throw.
                                String photoAttrib = isJPEGPhoto && json.optString(jpegPhotoAttrib, null).equals("1") ? "jpegPhoto" : "thumbnailPhoto";
                                // The photo path needs both the object GUID and the distinguished
                                // name, so it is set only when the directory lookup returned both.
                                if (userProps.containsKey(attribs[0]) && userProps.containsKey(attribs[1])) {
                                    SelfUpdateHandler.setPhotoPathInResponse(requestObject, responseObject, userProps.getProperty(attribs[0]), userProps.getProperty(attribs[1]), domainName, photoAttrib);
                                }
                            }
                        }
                    }
                } else if (ADSSPRoleHandler.isTechnician(loginId) || LicenseUtil.isUserLicensedForSSPR(loginId)) {
                    Properties prop = ADAuthHandler.getLoginUserDetails(loginId);
                    userName = (String) prop.get("LOGIN_NAME");
                    domainName = (String) prop.get("LOGIN_DOMAIN_NAME");
                    policyId = (Long) session.getAttribute("POLICY_ID");
                    isPolicyPresent = (policyId != null) ? true : false;
                } else {
                    // The SHOW_PASSWORD_POLICY value set here is replaced by the final computation
                    // at the end of this branch, which still runs for unlicensed users.
                    responseObject.put("IS_LICENSE_ERROR", true);
                    responseObject.put("SHOW_PASSWORD_POLICY", false);
                }
                String isRedirectionEnabled = ADSSPPersUtil.getSyMParameter("REDIRECT_TO_DEFAULT_TAB"); //NO I18N
                // A missing or empty parameter defaults to true; otherwise Boolean.parseBoolean
                // applies, so any value other than "true" in any case gives false.
                responseObject.put("REDIRECT_TO_DEFAULT_TAB", StringUtil.isEmpty(isRedirectionEnabled) ? true : Boolean.parseBoolean(isRedirectionEnabled));
                responseObject.put("DOMAIN_USER_NAME", userName);
                responseObject.put("DOMAIN_NAME", domainName);
                // setCommonProps runs only with the module licensed, so a forced change without
                // that license gets only the user and domain fields above.
                if (LicenseManager.getInstance().isModuleLicensed(LicenseManager.TOTAL_COMPONENTS.get(2))) {
                    setCommonProps(requestObject, userName, domainName, loginId, policyId, responseObject, "changePassword"); //NO I18N
                }
                // The policy panel is shown when a policy id was found or setCommonProps produced
                // domain policy text; optString returns an empty string when
                // DOMAIN_PASSWORD_POLICY was never set.
                responseObject.put("SHOW_PASSWORD_POLICY", isPolicyPresent || !responseObject.optString("DOMAIN_PASSWORD_POLICY").isEmpty());
            }
        } catch (Exception e) {
            // The raw exception message goes to the client as eSTATUS and the stack trace is
            // printed; the caller sees no exception.
            responseObject.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the admin a failure mail built from the common mail fields plus the comma-separated
     * failed accounts; the final false argument to sendMailToAdmin is the failure flag, and
     * postAction passes true for success.
     */
    public static void failureNotification(JSONObject requestObject,String changeFailureHosts,String domainName,String userName,Long policyId) throws Exception{
        /*
         * Send Mail for failure in changing passwords
         */
        Hashtable keyPairValue = new Hashtable();
        ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
        // keyPairValueData fills the common fields first, so the dateTime put below replaces the
        // value it set with the one computed with 1L.
        keyPairValueData(requestObject, keyPairValue);
        keyPairValue.put("accounts", changeFailureHosts);
        keyPairValue.put("action", adminRb.getString("adssp.domain_user.change_pwd.title"));
        keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.change_pwd_fail_admin"));
        keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject, 1L));
        PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue, "CHANGE_PASSWORD", false);
    }

    /**
     * This method is used to change the password of a user
     *
     * @param request
     * @param requestObject
     * @param responseObject
     * @throws Exception
     */
    public static void changePassword(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // The session is taken from requestObject, and the user's identity comes from the login id
        // stored in it.
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        boolean isFailed = false;
        boolean isValidPassword = false;
        Properties prop = ADAuthHandler.getLoginUserDetails(loginId);
        String userName = (String) prop.get("LOGIN_NAME");
        String domainName = (String) prop.get("LOGIN_DOMAIN_NAME");
        JSONObject status = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Long captchaBitValueForCPP = PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE;
        Long policyId = (Long) session.getAttribute("POLICY_ID");
        // PWD_SYNC_ON_SUCCESS decides whether post actions may still run after the directory
        // change fails; "0" allows them, and any other value limits them to a successful change.
        String isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral"); //NO I18N
        // Copies the SHOW_DOMAIN_INFO flag that setCommonProps stored in the session, so
        // setResultPageResponse can read it from requestObject.
        requestObject.put("SHOW_DOMAIN_INFO", (String) session.getAttribute("SHOW_DOMAIN_INFO"));
        JSONObject pwdCheckResult = new JSONObject();
        Criteria c = new Criteria(new Column("SSPSecurity", "POLICY_ID"), policyId, 0);
        Long captchaBitValueInDB = (Long) DBUtil.getColumnValue("SSPSecurity", "HIDE_CAPTCHA_SELFSERVICE", c);
        // The captcha is skipped when the policy's stored HIDE_CAPTCHA_SELFSERVICE mask has the
        // change-password page bit set. Because of short-circuiting, validateCaptcha runs only
        // when that bit is clear. If the captcha fails, the method ends with only what
        // validateCaptcha wrote.
        if ((captchaBitValueInDB & captchaBitValueForCPP) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
            try {
                Boolean isUserLicensed = LicenseUtil.isUserLicensedForSSPR(loginId);
                // Both the module license and the per-user SSPR license are needed. Without them
                // isValidPassword stays false, so the invalid-password block below still runs with
                // an empty pwdCheckResult.
                if(LicenseManager.getInstance().isModuleLicensed(LicenseManager.TOTAL_COMPONENTS.get(2)) &&isUserLicensed) {
                    String newPassword = requestObject.optString("NEW_PASSWORD", null);
                    String oldPassword = requestObject.optString("OLD_PASSWORD", null);
                    // Validation returns a JSON object whose pwdCheckResult flag says whether the
                    // new password meets the policy and whose statusMsg holds the reason when it
                    // does not.
                    pwdCheckResult = PPEHandler.validatePasswordPolicy(requestObject.optString("NEW_PASSWORD", null), requestObject.optString("OLD_PASSWORD", null), policyId, userName);
                    if (pwdCheckResult.optBoolean("pwdCheckResult")) {
                        isValidPassword = true;
                        JSONArray cols=new JSONArray();
                        cols.put("HIDE_LINK_ACCOUNTS");
                        cols.put("MAKE_AD_OPTIONAL");
                        JSONObject vals=MFAUtil.getRequiredPCValues(policyId,cols,"SSPPolicyGeneral");
                        // The directory password is changed when the user opted in with AD=enable,
                        // when linked accounts are hidden, or when the policy does not make the
                        // directory optional. It is skipped only when all three are false, and
                        // then isValidPassword is still true, so postAction runs with
                        // linked-account sync alone.
                        if(requestObject.optString("AD").equals("enable") || vals.optString("HIDE_LINK_ACCOUNTS").equals("1") || (!vals.optString("MAKE_AD_OPTIONAL").equals("1"))) {
                            changePassword(session, userName, domainName, oldPassword, newPassword, false);
                            // statusMsg is stored in requestObject because ADChangePassword copies
                            // it into the directory entry's DISPLAY_MESSAGE during postAction.
                            requestObject.put("statusMsg", "adssp.domain_user.change_pwd.status_msg_success_changed");
                            SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.change_pwd", new Integer(1), "adssp.common.text.success");
                        }
                    }
                }
                else{
                    responseObject.put("IS_LICENSE_ERROR",true);
                }
            } catch (Exception e) {
                // Failures from the directory change arrive as exceptions whose message is a key;
                // the customized text goes to the client. The wrong-old-password key is mapped to
                // its own audit text, and any other message is audited as is.
                responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(e.getMessage()));
                String auditMsg = "specified_network_password_not_correct".equals(e.getMessage()) ? "adssp.custom.error.text.old_pwd_is_incorrect" : e.getMessage();
                SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.change_pwd", new Integer(0), auditMsg);
                // A failure here can follow isValidPassword being set, which is how the
                // post-action and failure blocks below tell a rejected change from a rejected
                // password.
                isFailed = true;
            }
            // Worked cases: with a valid password and a failed directory change,
            // PWD_SYNC_ON_SUCCESS "1" skips post actions while "0" runs them. In the "0" case
            // isADChangePwdFailed is true, so postAction skips its directory part and only syncs
            // linked accounts.
            if ((isPSOnSuccessEnabled.equals("0") || !isFailed) && isValidPassword) {
                // postAction reads this flag from requestObject to decide whether to run its
                // directory step.
                requestObject.put("isADChangePwdFailed", isFailed);
                postAction(requestObject, policyId, domainName, userName);
                session.setAttribute("changeSuccess", rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
                JSONObject nonADStatus = requestObject.optJSONObject("NONAD_STATUS");
                // NONAD_STATUS was placed in requestObject by nonAdChangePassword during
                // postAction; optJSONObject gives null if post actions did not run.
                SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(userName, domainName), "audit.action.change_pwd", nonADStatus, requestObject);
            }
            // On failure, STATUS is rebuilt with a directory failure entry followed by any
            // linked-account results, replacing the STATUS that postAction may have written; the
            // linked results survive through NONAD_STATUS.
            if (isFailed) {
                JSONObject adMsg = new JSONObject();
                JSONObject adStatus = new JSONObject();

                adMsg.put("eSTATUS", "failure");
                // DISPLAY_MESSAGE reuses the customized error just written to eSTATUS, so the
                // result page and the response show the same text.
                adMsg.put("DISPLAY_MESSAGE", responseObject.optString("eSTATUS"));
                // The provider key is the localized directory label; sendFailureMail and
                // setResultPageResponse look entries up by the same bundle key, so the labels must
                // match.
                adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
                status.append("STATUS", adStatus);
                if (requestObject.has("NONAD_STATUS")) {
                    status.append("STATUS", requestObject.getJSONObject("NONAD_STATUS"));
                }
                requestObject.put("STATUS", status);
            }
            // sendFailureMail is called whenever a STATUS array exists, but it mails only when
            // some entry carries eSTATUS.
            if (requestObject.has("STATUS")) {
                JSONObject statusObj = requestObject.getJSONObject("STATUS");
                if (statusObj.has("STATUS")) {
                    sendFailureMail(requestObject, statusObj, domainName, userName, policyId, rb);
                }
            }
            // This covers both a policy rejection and the license-error path; in the latter
            // pwdCheckResult is empty, so eSTATUS gets a null value and the audit message is null.
            if (!isValidPassword) {
                responseObject.put("eSTATUS", pwdCheckResult.optString("statusMsg", null));
                SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.change_pwd", 0, pwdCheckResult.optString("statusMsg", null));
            }
            // getJSONObject("STATUS") in setResultPageResponse throws if STATUS is absent; each
            // path that reaches here with a valid password has set it, either in postAction or in
            // the failure block.
            if (isValidPassword) {
                setResultPageResponse(userName, domainName, requestObject, responseObject);
            }
        }
    }

    /**
     * Tells the page whether to show a captcha and whether audio captcha is on, both derived from
     * policy and server settings.
     */
    private static void setCaptchaProps(Long policyId, JSONObject responseObject) {
        Long captchaBitValueForCPP = null;
        if (policyId != PolicyHandler.getTechnicianPolicyID()) {
            captchaBitValueForCPP = PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE;
        } else {
            captchaBitValueForCPP = PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE;
        }
        Criteria c = new Criteria(new Column("SSPSecurity", "POLICY_ID"), policyId, 0);
        Long captchaBitValueInDB = (Long) DBUtil.getColumnValue("SSPSecurity", "HIDE_CAPTCHA_SELFSERVICE", c);
        String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha"); //NO I18N
        // CAPTCHA is true, meaning show it, when the stored mask lacks the change-password page
        // bit; a missing stored mask gives false.
        responseObject.put("CAPTCHA", captchaBitValueInDB != null ? ((captchaBitValueInDB & captchaBitValueForCPP)) == 0 : false);
        // Audio captcha is on only when the audioCaptcha parameter equals "true" in any case; a
        // missing parameter turns it off.
        responseObject.put("ENABLE_AUDIO_CAPTCHA", (showAudCap != null && showAudCap.equalsIgnoreCase("true")) ? true : false); // NO I18N
    }

    /**
     * This method is used to set the common properties required for both self
     * service(CP) and UMCP.
     *
     * @param requestObject
     * @param userName
     * @param domainName
     * @param loginId
     * @param policyId
     * @param responseObject
     * @param operation
     * @throws Exception
     */
    public static void setCommonProps(JSONObject requestObject, String userName, String domainName, Long loginId, Long policyId, JSONObject responseObject, String operation) throws Exception {
        // General-policy columns read in one call; their values decide the linked-account UI and
        // whether the directory change is optional.
        JSONArray cols=new JSONArray();
        cols.put("HIDE_LINK_ACCOUNTS");
        cols.put("MAKE_AD_OPTIONAL");
        cols.put("DESELECT_PWD_SYNC_BY_DEFAULT");
        setCaptchaProps(policyId, responseObject);
        // SHOW_DOMAIN_INFO comes from the policy's security settings and is stored in the session
        // below for the submit flows to copy.
        String isShowDomainInfo = MFAUtil.getRequiredPCValue(policyId, "SHOW_DOMAIN_INFO", "SSPSecurity"); //NO I18N
        JSONObject vals=MFAUtil.getRequiredPCValues(policyId,cols,"SSPPolicyGeneral");
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        // The same case-insensitive "umcp" check as in getPasswordConstraints, read directly from
        // the session.
        boolean isUMCP = ((session.getAttribute("PSS_OPERATION") == null) ? false : ((String) session.getAttribute("PSS_OPERATION")).equalsIgnoreCase("umcp"));
        // In UMCP, MAKE_AD_OPTIONAL is reported as "0" whatever the policy says; only the normal
        // flow takes the policy value, defaulting to "0".
        String isADOptional = "0";
        if (!isUMCP) {
            isADOptional = vals.optString("MAKE_AD_OPTIONAL", isADOptional);
        }
        // When isADSSPUser holds, an empty account list is stored in the session and no
        // ACCOUNTS_LIST goes to the response; otherwise the mapped accounts are matched and stored
        // in both.
        if (ADSSPRoleHandler.isADSSPUser(loginId)) {
            JSONObject passSyncAccountsLists = new JSONObject().put("ACCOUNTS_LIST", new JSONArray());
            session.setAttribute("ACCOUNTS_LIST", passSyncAccountsLists);
        } else {
            responseObject.put("ACCOUNTS_LIST", SelfServiceUtil.getMatchedAccountsList(IDMEntityMappedAppsHandler.getMappedUserAccounts(policyId, ADSSPUserHandler.getLogonUserDetails(loginId), operation), ResourceBundleMgr.getInstance().getBundle(requestObject)));
            // The session keeps the list wrapped as {ACCOUNTS_LIST: [...]}; nonAdChangePassword
            // later reads each entry's SERVER_VALUE from it to decide which submitted hosts may be
            // synced.
            JSONObject passSyncAccountsLists = new JSONObject().put("ACCOUNTS_LIST", responseObject.get("ACCOUNTS_LIST"));
            session.setAttribute("ACCOUNTS_LIST", passSyncAccountsLists);
        }

        // Policy values missing from the lookup default to "0" in the response.
        responseObject.put("HIDE_LINK_ACCOUNTS", vals.optString("HIDE_LINK_ACCOUNTS", "0"));
        responseObject.put("MAKE_AD_OPTIONAL", isADOptional);
        responseObject.put("DESELECT_PWD_SYNC_BY_DEFAULT", vals.optString("DESELECT_PWD_SYNC_BY_DEFAULT","0"));
        responseObject.put("POLICY_ID", policyId);
        responseObject.put("DOMAIN_USER_NAME", userName);
        responseObject.put("DOMAIN_NAME", domainName);
        // Stored in the session so changePassword and userMustChangePassword can copy it into
        // requestObject for the result page.
        session.setAttribute("SHOW_DOMAIN_INFO", isShowDomainInfo);
        if(isShowDomainInfo.equals("1")) {
            // The display name is looked up only when the policy asks for domain information to be
            // shown.
            String domainDisplayName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
            responseObject.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
        }

        // A domain-user technician without a policy gets only the domain's own password policy
        // text. Everyone else gets the policy's password properties, plus the domain text unless
        // the policy shows custom requirements.
        if (ADSSPRoleHandler.isDomainUserTechnician(loginId) && policyId == null) {
            responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));
        } else {
            JSONObject passwordProperties = SelfServiceUtil.getPasswordProperties(userName, domainName, policyId, requestObject, true);
            responseObject.put("PASSWORD_PROPS", passwordProperties);
            if (!passwordProperties.getJSONObject("PASSWORD_STRENGTHENER").optString("SHOW_POLICY_REQUIREMENTS_Custom", null).equals("1")) {
                responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));
            }
        }
    }

    /**
     * This method is used to actually change the user's password both self
     * service(CP) and UMCP.
     *
     * @param session
     * @param userName
     * @param domainName
     * @param oldPassword
     * @param newPassword
     * @param isUMCP
     * @throws Exception
     */
    public static void changePassword(HttpSession session, String userName, String domainName, String oldPassword, String newPassword, boolean isUMCP) throws Exception {
        // Login id and policy id come from the session; in UMCP the login id is replaced by a
        // lookup on user name and domain.
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Long policyId = (Long) session.getAttribute("POLICY_ID");
        try {
            if (isUMCP) {
                loginId = UserUtil.getLoginId(userName, domainName);
            }
            // The user's SID must exist. If it is missing, the error key says the servers are not
            // operational when the server status check fails and reports incomplete data
            // otherwise. The finally block still runs its queue delete in this case.
            String sid = UserUtil.getSID(domainName, userName);
            if (sid == null) {
                String errMsg = !ADHandler.CheckServerStatus(domainName, new Long(1L)) ? "adssp.error.native.domainutil.servers_not_operational" : "adssp.reset_unlock.accounts.rp_ua.error_incomplete_data";
                throw new ADSSPException(errMsg);
            }
            // Marks the change as in progress for this user in the self-service queue; the finally
            // block removes it whether the change succeeds or throws.
            SSPSelfServiceQueueHandler.addOperationToQueue(userName, domainName, changePassword);
            Hashtable userDetails = new Hashtable();
            // A DN already in the session is preferred; otherwise it is read from the database.
            String userDN = (String) session.getAttribute("USER_DN");
            if (userDN == null) {
                userDN = UserUtil.getUserDNFrmDB(domainName, userName);
            }
            userDetails.put("USER_NAME", userName);
            userDetails.put("USER_DN", userDN);
            userDetails.put("USER_SID", sid);
            userDetails.put("OLD_PASSWORD", oldPassword);
            userDetails.put("NEW_PASSWORD", newPassword);
            userDetails.put("DOMAIN_NAME", domainName);
            // POLICY_ID is added only when present because Hashtable rejects null values with a
            // NullPointerException.
            if (policyId != null) {
                userDetails.put("POLICY_ID", policyId);
            }
            JSONArray colNames = new JSONArray();
            colNames.put("UPDATE_ALL_DC");
            // UPDATE_ALL_DC is passed through as the policy's string value to the directory call.
            JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPPolicyGeneral");
            String updateInAllDCs = colValues.optString("UPDATE_ALL_DC");
            // UMCP uses the must-change-password directory call, and the normal flow uses the
            // change-password call; both receive the same user details.
            if (isUMCP) {
                ADHandler.userMustChangePassword(loginId, updateInAllDCs, userDetails);
            } else {
                ADHandler.changePassword(loginId, updateInAllDCs, userDetails);
            }
            Hashtable<String, String> pwdDetails = new Hashtable<>();
            // After a successful change the user's TEMP_PWD record is set to "-", and the new
            // password is added to the policy's history.
            pwdDetails.put("TEMP_PWD", "-"); // No I18N
            UserUtil.setUserPersonal(loginId, pwdDetails);
            PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("NEW_PASSWORD"), policyId); // No I18N;
            // Clears the IS_UMCP_REQUEST session flag once a UMCP change succeeds.
            if (isUMCP && session.getAttribute("IS_UMCP_REQUEST") != null) {
                session.removeAttribute("IS_UMCP_REQUEST");
            }
        } catch (NativeException e) {
            throw new Exception(e.getExceptionMsg());
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            SSPSelfServiceQueueHandler.deleteFromSelfServiceQueue(userName, domainName, changePassword);
        }
    }

    /**
     * This method is used to set the data in keyPairValue required for E-Mail
     * templates.
     *
     * @param requestObject
     * @param keyPairValue
     * @throws Exception
     */
    public static void keyPairValueData(JSONObject requestObject, Hashtable keyPairValue) throws Exception {
        // Fills the fields shared by all change-password mails: time, client host and IP, access
        // URL, and for native apps with a device id, the exempted device.
        keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject, null)); // NO I18N
        String ipAddress = requestObject.optString("IP_ADDRESS", null);
        // Host name and IP are resolved from the request's IP_ADDRESS, which may be null here.
        JSONObject result = CommonUtil.getHostDetails(requestObject, ipAddress);
        keyPairValue.put("hostName", result.get("host")); // No I18N
        keyPairValue.put("ipAddress", result.get("ip")); // NO I18N
        keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
        if (requestObject.optBoolean("IS_NATIVE_APP") && requestObject.has("DEVICE_ID")) {
            keyPairValue.put("EXEMPTED_DEVICE", requestObject.optString("DEVICE_ID", null));
        }
    }

    /**
     * This method contains the post actions such as other dependent accounts
     * Sync and e-mail triggers.
     *
     * @param requestObject
     * @param policyId
     * @param domainName
     * @param loginName
     * @throws Exception
     */
    public static void postAction(JSONObject requestObject, Long policyId, String domainName, String loginName) throws Exception {
        // Runs after a valid password: optional directory step, linked-account sync, user and
        // admin notifications, then the combined STATUS.
        Boolean isFailed = requestObject.optBoolean("isADChangePwdFailed", false);
        JSONObject status = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        String changeSuccessHosts = "";
        // The directory step runs only when the user opted in with AD=enable and the directory
        // change did not fail; it runs the optional custom script and returns a success entry.
        if (requestObject.optString("AD").equals("enable") && (!isFailed) ) {
            JSONObject adStatus = ADChangePassword(requestObject, policyId, loginName);
            status.append("STATUS", adStatus);
            String adName = rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
            if (adStatus.has(adName)) {
                JSONObject changeADPswdStatus = adStatus.getJSONObject(adName);
                // The directory label starts the success list when its entry has sSTATUS.
                changeSuccessHosts = changeSuccessHosts + (changeADPswdStatus.has("sSTATUS") ? adName : "");
            }
        }
        // Linked-account sync runs whatever happened in the directory step, and its result is
        // appended even when empty.
        JSONObject nonADStatus = nonAdChangePassword(requestObject, policyId, loginName);
        status.append("STATUS", nonADStatus);
        if (nonADStatus != null && nonADStatus.length() > 0) {
            for (Iterator it = nonADStatus.keys(); it.hasNext();) {
                String cId = it.next().toString();
                JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
                String hostName = pwdSyncStatus.optString("HOST_NAME", null);
                // Hosts are comma-joined: with a directory success and hosts h1 and h2, the list
                // becomes "label,h1,h2"; without it, "h1,h2". Entries without sSTATUS add nothing.
                changeSuccessHosts = changeSuccessHosts + (pwdSyncStatus.has("sSTATUS") ? "".equals(changeSuccessHosts) ? hostName : "," + hostName : "");
            }
        }
        // Notifications go out only when at least one target succeeded.
        if (!changeSuccessHosts.equals("")) {
            Hashtable keyPairValue = new Hashtable();
            keyPairValueData(requestObject, keyPairValue);
            // The user-facing notification includes the new password; it is removed before the
            // admin mail below.
            String password = requestObject.optString("NEW_PASSWORD", null);
            keyPairValue.put("password", password);
            keyPairValue.put("accounts", changeSuccessHosts);
            // These puts replace values set by keyPairValueData, with the IP now defaulting to an
            // empty string and host details read with optString.
            keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject, null)); // NO I18N
            String ipAddress = requestObject.optString("IP_ADDRESS", "");
            JSONObject result = CommonUtil.getHostDetails(requestObject, ipAddress);
            keyPairValue.put("hostName", result.optString("host")); // No I18N
            keyPairValue.put("ipAddress", result.optString("ip")); // NO I18N
            keyPairValue.put("accounts", changeSuccessHosts);
            keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
            if (requestObject.optBoolean("IS_NATIVE_APP") && requestObject.has("DEVICE_ID")) {
                keyPairValue.put("EXEMPTED_DEVICE", requestObject.optString("DEVICE_ID", null));
            }
            ArrayList nIds = new ArrayList();
            nIds.add(3L);
            nIds.add(8L);
            nIds.add(12L);
            // Sends the user notifications listed in nIds for this domain, user and policy.
            PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);

            /*
             * Notify the admin about the successful password change
             */
            ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
            keyPairValue.remove("password");
            keyPairValue.put("action", adminRb.getString("adssp.domain_user.change_pwd.title"));
            keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.change_pwd_admin"));
            // The admin mail uses the dateTime computed with 1L, and true marks it as a success
            // mail.
            keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject, 1L));
            PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue, "CHANGE_PASSWORD", true);
        }
        // Replaces any earlier STATUS with the array built here: the directory entry if that step
        // ran, then the linked-account result.
        requestObject.put("STATUS", status);
    }

    /**
     * This method is used to change the password in other dependent accounts.
     *
     * @param requestObject
     * @param policyId
     * @param loginName
     * @throws Exception
     */
    public static JSONObject nonAdChangePassword(JSONObject requestObject, Long policyId, String loginName) throws Exception {

        JSONArray list = new JSONArray();
        long loginId = 0;
        IDMAPIFactory.getInstance();
        // The default directory type id is passed to every NonADHandler call below.
        Long dirTypeId = IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId();
        String newPassword = requestObject.optString("NEW_PASSWORD", null);
        requestObject.optString("OLD_PASSWORD", null);
        String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
        HttpSession session = (HttpSession) requestObject.get("SESSION");

        JSONObject nonADStatus = new JSONObject();
        // userMustChangePassword marks UMCP requests with "umcp" and puts LOGIN_ID in
        // requestObject; other requests use the session's login id.
        if (requestObject.has("umcp")) {
            loginId = requestObject.getLong("LOGIN_ID");
        } else {
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        }
        // A submitted hostlist is JSON array text of host ids. Only ids found in the session's
        // account list are synced; for example, submitting [5, 9] when the list holds 5 and 7
        // syncs only host 5.
        if (requestObject.has("hostlist")) {
            JSONArray hostlist = new JSONArray(requestObject.optString("hostlist", null));
            JSONObject accountListData =  (JSONObject) session.getAttribute("ACCOUNTS_LIST");
            JSONArray hostListData = accountListData.getJSONArray("ACCOUNTS_LIST"); //NO I18N
            List hostIdsForPolicy = new ArrayList();
            for (int i = 0; i < hostListData.length(); i++) {
                JSONObject hostIds = hostListData.getJSONObject(i);
                // getLong returns a primitive that is boxed to Long here, and contains() boxes
                // hostId the same way, so Long.equals matches equal ids.
                hostIdsForPolicy.add(hostIds.getLong("SERVER_VALUE")); //NO I18N
            }
            // Only hosts mapped to the user's policy are synced
            for (int listcount = 0; listcount < hostlist.length(); listcount++) {
                long hostId = hostlist.getLong(listcount);
                if(hostIdsForPolicy.contains(hostId)){
                    list.put(hostId);
                }
            }
            // NonADHandler is called only when at least one submitted host passed the filter;
            // otherwise the status stays an empty object.
            if(list.length() != 0){
            nonADStatus = NonADHandler.changePassword(loginName, newPassword, list, loginId, dirTypeId);
            }
        } else if (hideLinkAccounts.equals("1")) {
            nonADStatus = NonADHandler.changePassword(policyId, loginName, newPassword, loginId, dirTypeId);
        }
        // Stored for the callers: the failure blocks append it to STATUS, and addPwdSyncAudit
        // audits it.
        requestObject.put("NONAD_STATUS", nonADStatus);
        return nonADStatus;
    }

    /**
     * This method is used to set the response which is required for the result
     * page (redirections from Change password page on successfull completion of
     * password change)
     *
     * @param userName
     * @param domainName
     * @param requestObject
     * @param responseObject
     * @throws Exception
     */
    public static void setResultPageResponse(String userName, String domainName, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // getJSONObject throws a JSONException if STATUS was never set.
        JSONObject result = requestObject.getJSONObject("STATUS"); //NO I18N
        // Each array element maps a provider name to that provider's details; a missing array
        // yields two empty lists.
        JSONArray rpStatus = result.optJSONArray("STATUS"); //NO I18N
        JSONArray succeededAccounts = new JSONArray();
        JSONArray failedAccounts = new JSONArray();
        String isShowDomainInfo = requestObject.optString("SHOW_DOMAIN_INFO");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        if (rpStatus != null) {
            for (int i = 0; i < rpStatus.length(); i++) {
                JSONObject statusDetail = rpStatus.getJSONObject(i);
                for (Iterator it = statusDetail.keys(); it.hasNext();) {
                    String provider = (String) it.next();
                    JSONObject providerDetails = statusDetail.getJSONObject(provider);
                    JSONObject tmp = new JSONObject();
                    // Linked accounts show their HOST_NAME; directory entries show the domain
                    // display name only when SHOW_DOMAIN_INFO is "1".
                    if (providerDetails.has("HOST_NAME")) {
                        tmp.put("DOMAIN_DISPLAY_NAME", providerDetails.optString("HOST_NAME", null));
                    } else if (isShowDomainInfo.equals("1")) {
                        String domainDisplayName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
                        tmp.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                    }
                    // A provider without its own DOMAIN_USER_NAME is shown with the login user
                    // name.
                    tmp.put("DOMAIN_USER_NAME", providerDetails.optString("DOMAIN_USER_NAME", userName));
                    tmp.put("DISPLAY_MESSAGE", providerDetails.optString("DISPLAY_MESSAGE"));
                    tmp.put("PROVIDER_NAME", provider);
                    // An entry with eSTATUS counts as failed, and any other entry counts as
                    // succeeded.
                    if (providerDetails.has("eSTATUS")) {
                        failedAccounts.put(tmp);
                        // A directory failure whose message is the password-policy key also gets
                        // the domain policy text, so the result page can show what was required.
                        if((provider.equalsIgnoreCase(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"))) && (tmp.optString("DISPLAY_MESSAGE").equalsIgnoreCase("adssp.error.native.reset.password_policy"))) {
                            tmp.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));
                        }
                    } else {
                        succeededAccounts.put(tmp);
                    }
                }
            }
        }

        responseObject.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
        responseObject.put("FAILED_ACCOUNTS", failedAccounts);
    }

    /**
     * This method is used to change the AD password which could be executed as
     * advanced trigger (Yes/No)
     *
     * @param requestObject
     * @param policyId
     * @param loginName
     * @return
     * @throws Exception
     */
    public static JSONObject ADChangePassword(JSONObject requestObject, Long policyId, String loginName) throws Exception {
        // Runs the policy's custom script of type 1 when it is enabled, passing the user name and
        // new password.
        JSONObject adMsg = new JSONObject();
        JSONObject adStatus = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        try {
            String newPassword = requestObject.optString("NEW_PASSWORD", null);
            JSONObject customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 1L);
            // A missing isEnabled key makes get() throw; like script failures, that is caught and
            // printed.
            if ("1".equals(customScriptValues.get("isEnabled"))) {
                Hashtable keyPairValue = new Hashtable();
                keyPairValue.put("userName", loginName);
                keyPairValue.put("password", newPassword);
                CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"), keyPairValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The returned entry carries sSTATUS success under the localized directory label whether
        // or not a script ran, and its DISPLAY_MESSAGE is the statusMsg set earlier in
        // requestObject.
        adMsg.put("sSTATUS", "success");
        adMsg.put("DISPLAY_MESSAGE", requestObject.optString("statusMsg"));
        adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
        return adStatus;
    }

    /**
     * Change password functionality for User-Must-Change-Password login.
     *
     * @param request
     * @param requestObject
     * @param responseObject
     * @throws Exception
     */
    public static void userMustChangePassword(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // Identity comes from the session's LOGIN_NAME and DOMAIN_NAME rather than a session login
        // id, because this runs while the user is still logging in.
        HttpSession session = request.getSession();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        boolean isFailed = false;
        boolean isValidPassword = false;
        // Defaults to "0" and is read from the policy only when one exists; post actions below
        // also require a policy.
        String isPSOnSuccessEnabled = "0";
        String domainName = (String) session.getAttribute("DOMAIN_NAME");
        String loginName = (String) session.getAttribute("LOGIN_NAME");
        JSONObject status = new JSONObject();
        JSONObject pwdCheckResult = new JSONObject();
        Long policyId = CommonUtil.getPolicyId(domainName, loginName);
        Long loginId = UserUtil.getLoginId(loginName, domainName);
        // A technician with no policy skips both the captcha and the password-policy validation.
        Boolean isTechnicianWithoutPol = policyId == null && ADSSPRoleHandler.isTechnician(loginId);
        requestObject.put("SHOW_DOMAIN_INFO", (String) session.getAttribute("SHOW_DOMAIN_INFO"));
        Long captchaBitValueForCPP = PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE;
        // policyId may be null here; the captcha mask is not consulted for technicians without a
        // policy because of the short-circuit below.
        Criteria c = new Criteria(new Column("SSPSecurity", "POLICY_ID"), policyId,
                0);
        Long captchaBitValueInDB = (Long) DBUtil.getColumnValue("SSPSecurity", "HIDE_CAPTCHA_SELFSERVICE", c);
        if (isTechnicianWithoutPol || (captchaBitValueInDB & captchaBitValueForCPP) != 0
                || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
            // All of domain, login name, login id and either a policy or technician status must be
            // present; otherwise nothing is written to the response.
            if (domainName != null && loginName != null && (policyId != null || isTechnicianWithoutPol) && loginId != null) {
                // These entries tell nonAdChangePassword to take the login id from requestObject
                // instead of the session.
                requestObject.put("umcp", true);
                requestObject.put("LOGIN_ID", loginId);
                try {
                    String newPassword = requestObject.optString("NEW_PASSWORD", null);
                    String oldPassword = requestObject.optString("OLD_PASSWORD", null);
                    // Without a policy, pwdCheckResult stays empty and validity comes only from
                    // isTechnicianWithoutPol.
                    if (policyId != null) {
                        isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
                        pwdCheckResult = PPEHandler.validatePasswordPolicy(newPassword, oldPassword, policyId, loginName);
                    }
                    if (pwdCheckResult.optBoolean("pwdCheckResult") || isTechnicianWithoutPol) {
                        isValidPassword = true;
                        // The final true selects the UMCP path of the directory change.
                        changePassword(session, loginName, domainName, oldPassword, newPassword, true);
                        // A zero login id defers the audit by marking isUMCPYetToBeAudited in the
                        // session instead of writing it now.
                        if (loginId != 0) {
                            SelfServiceUtil.addAudit(requestObject, loginId, "adssp.audit.change_pwd.umcp", 1,
                                    "adssp.common.text.success");
                        } else {
                            session.setAttribute("isUMCPYetToBeAudited", "true");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(e.getMessage()));
                    // The wrong-old-password key is audited with its own text; any other message
                    // is audited as is.
                    String auditMsg = "specified_network_password_not_correct".equals(e.getMessage())
                            ? "adssp.custom.error.text.old_pwd_is_incorrect"
                            : e.getMessage();
                    SelfServiceUtil.addAudit(requestObject, loginId, "adssp.audit.change_pwd.umcp", 0,
                            auditMsg);
                    isFailed = true;
                }
                // Same rule as the normal flow, plus a required policy; a technician without a
                // policy never reaches postAction.
                if (((isPSOnSuccessEnabled.equals("0") || !isFailed)) && isValidPassword && policyId != null) {
                    requestObject.put("isADChangePwdFailed", isFailed);
                    postAction(requestObject, policyId, domainName, loginName);
                    session.setAttribute("changeSuccess", rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
                    JSONObject nonADStatus = requestObject.optJSONObject("NONAD_STATUS");
                    SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(loginName, domainName),
                            "adssp.audit.change_pwd.umcp", nonADStatus, requestObject);
                } else if (!isFailed && isValidPassword && isTechnicianWithoutPol) {
                    JSONObject adMsg = new JSONObject();
                    JSONObject adStatus = new JSONObject();
                    adMsg.put("sSTATUS", "success");
                    adMsg.put("DISPLAY_MESSAGE", requestObject.optString("statusMsg"));
                    adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
                    status.append("STATUS", adStatus);
                    requestObject.put("STATUS", status);
                }
                // Rebuilds STATUS with a directory failure entry and any linked-account result,
                // replacing what postAction wrote.
                if (isFailed) {
                    JSONObject adMsg = new JSONObject();
                    JSONObject adStatus = new JSONObject();

                    adMsg.put("eSTATUS", "failure");
                    adMsg.put("DISPLAY_MESSAGE", responseObject.optString("eSTATUS"));
                    adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
                    status.append("STATUS", adStatus);
                    if (requestObject.has("NONAD_STATUS")) {
                        status.append("STATUS", requestObject.getJSONObject("NONAD_STATUS"));
                    }
                    requestObject.put("STATUS", status);
                }
                // The failure mail is attempted whenever STATUS exists; sendFailureMail mails only
                // if an entry carries eSTATUS.
                if (requestObject.has("STATUS")) {
                    JSONObject statusObj = requestObject.getJSONObject("STATUS");
                    if (statusObj.has("STATUS")) {
                        sendFailureMail(requestObject, statusObj, domainName, loginName, policyId, rb);
                    }
                }
                // pwdCheckResult is empty when no policy was validated, giving a null eSTATUS and
                // audit message.
                if (!isValidPassword) {
                    responseObject.put("eSTATUS", pwdCheckResult.optString("statusMsg", null));
                    SelfServiceUtil.addAudit(requestObject, loginId, "adssp.audit.change_pwd.umcp", 0, pwdCheckResult.optString("statusMsg", null));
                }
                // STATUS is set on each valid-password path that reaches here, which
                // setResultPageResponse requires.
                if (isValidPassword) {
                    setResultPageResponse(loginName, domainName, requestObject, responseObject);
                }
            }
        }
    }

    /**
     * Collects the failed targets from STATUS and mails the admin only if at least one is found.
     */
    public static void sendFailureMail(JSONObject requestObject, JSONObject statusObj, String domainName, String loginName, Long policyId, ADSSPResourceBundle rb) throws Exception{
        StringBuilder result = new StringBuilder();
        JSONArray statusDetails = statusObj.getJSONArray("STATUS");
        // Directory entries are recognized by the localized label key; every other element is read
        // as a map of linked accounts.
        for (int i = 0; i < statusDetails.length(); i++) {
            JSONObject obj = statusDetails.getJSONObject(i);
            if (obj.has(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"))) {
                JSONObject adStatus = obj.getJSONObject(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
                // A failed directory entry adds the label with no separator of its own;
                // linked-account hosts after it are joined with commas, so a failed directory
                // change and failed host h2 give "label,h2".
                if (adStatus.has("eSTATUS")) {
                    result.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
                }
            } else {
                for (Iterator it = obj.keys(); it.hasNext();) {
                    String cId = it.next().toString();
                    JSONObject pwdSyncStatus = obj.getJSONObject(cId);
                    String hostName = pwdSyncStatus.optString("HOST_NAME", null);
                    // Only linked accounts with eSTATUS contribute their HOST_NAME.
                    if (pwdSyncStatus.has("eSTATUS")) {
                        if (result.length() == 0) {
                            result.append(hostName);
                        } else {
                            result.append(",").append(hostName);
                        }
                    }
                }
            }
        }
        String changeFailureHosts = result.toString();
        // No failed targets means no admin failure mail.
        if (!StringUtil.isEmpty(changeFailureHosts)) {
            failureNotification(requestObject, changeFailureHosts, domainName, loginName, policyId);
        }
    }
}
