/*
 * Handles password changes for the logged-in user, and switches a forced password reset on or off.
 * doChangePassword is the request entry point: it reads the passwords from the request and the
 * user and policy from the HTTP session, checks the captcha, then checks the password against the
 * policy or a fallback length rule, and changes it through AuthUtil. Known AuthUtil error messages
 * are turned into localisation keys before being rethrown. When the account is the default admin,
 * a successful change also turns off the forced-reset schedule and the access lock that
 * mandateForceResetPassword turns on.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ChangePasswordHandler
{
    private static Logger logger = Logger.getLogger(ChangePasswordHandler.class.getName());

    /**
     * Takes the login, service and domain from the current credential, so it only works inside an
     * authenticated request context.
     */
    public static void changePassword(String oldPass, String newPass) throws Exception 
    {
        Credential credential = AuthUtil.getUserCredential();
        String serviceName = credential.getServiceName();
        String loginName = credential.getLoginName();
        String domainName = credential.getDomainName();
        AuthUtil.changePassword(loginName,serviceName,oldPass,newPass, domainName);
    }
    
    /**
     * Rethrows any failure as a plain Exception carrying only the message. The caller's catch
     * block depends on that message text, and the original cause and type are not kept.
     */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception
    {
        try
        {
            AuthUtil.changePassword(loginName, serviceName, oldPassword, newPassword, domainName);
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
    
    public static void doChangePassword(JSONObject requestObject,JSONObject responseObject) throws Exception
    {
        JSONObject pwdCheckResult = new JSONObject();
        boolean isValidPassword = false;
        boolean isFreeTool = false;
        try
        {
            // A missing password defaults to an empty string. The empty check further down then
            // skips the change, and the method ends in the invalid-password exception.
            String oldPass = requestObject.optString("OLD_PASSWORD", ""); //No I18N
            String newPass = requestObject.optString("NEW_PASSWORD", ""); //No I18N
            HttpSession session = (HttpSession) requestObject.get("SESSION"); //No I18N
            String loginName = (String) session.getAttribute("LOGIN_NAME"); //No I18N
            String domainName = (String) session.getAttribute("DOMAIN_NAME"); //No I18N
            // Unboxed at the if that picks the service, so a missing attribute must become false
            // rather than null.
            Boolean isDefaultAdminForceChangePassword = (session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD")!= null) ? (Boolean) session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false; //No I18N
            Long policyId = (Long) session.getAttribute("POLICY_ID"); //No I18N
            // Falls back to the authenticated credential when the session has no LOGIN_NAME.
            if(loginName == null) {
                Credential credential = AuthUtil.getUserCredential();
                loginName = credential.getLoginName();
            }
            Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
            Criteria c = new Criteria(new Column("SSPSecurity", "POLICY_ID"), policyId, 0); //No I18N
            Long captchaBitValueInDB = (Long)DBUtil.getColumnValue("SSPSecurity", "HIDE_CAPTCHA_SELFSERVICE", c); //No I18N
            // The captcha is skipped when the policy's HIDE_CAPTCHA_SELFSERVICE bitmask has the
            // change-password bit set. Otherwise validateCaptcha must return true. If neither
            // holds, the whole block is skipped and nothing is thrown here.
            if(((captchaBitValueInDB & PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE) != 0) || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) 
            {
                if(!newPass.isEmpty() && !oldPass.isEmpty() ){ 
            // The third licensed component gates the full policy check. Without it, only a minimum
            // of 8 characters is enforced, and the change goes ahead only when the product is the
            // free tool module.
            if (LicenseManager.getInstance().isModuleLicensed(LicenseManager.TOTAL_COMPONENTS.get(2)))  //Checking for valid license and PPE license
            {
                pwdCheckResult = PPEHandler.validatePasswordPolicy(newPass,oldPass, policyId, loginName);
            }
            else
            {
                isFreeTool = LicenseUtil.isFreeToolModule();
                if(newPass.length() < 8)
                {
                    throw new Exception("adssp.admin.personalize.change_password.pwd_length"); //No I18N
                }
            }

                    // Without the license and outside the free tool, pwdCheckResult is still the
                    // empty object. optBoolean then gives false, so no change is attempted.
                    if (pwdCheckResult.optBoolean("pwdCheckResult") || isFreeTool) //No I18N
                    {
                        isValidPassword = true;
                        // Compared ignoring case, so "ADMIN" and "Admin" are rejected for the
                        // default admin as well.
                        if (newPass.equalsIgnoreCase("admin") && ADSSPRoleHandler.isDefaultAdmin(loginId)) { //No I18N
                            throw new Exception("adssp.admin.personalize.change_password.default_admin_pwd"); //No I18N
                        }
                        // A forced change uses the session login with the fixed service name
                        // "System" instead of the current credential's service.
                        if(isDefaultAdminForceChangePassword) {
                            changePassword(loginName, "System", oldPass, newPass,domainName); //No I18N
                        }
                        else {
                            changePassword(oldPass, newPass);
                        }
                        // Undoes mandateForceResetPassword for the default admin: the schedule is
                        // turned off and product access is turned back on.
                        if(ADSSPRoleHandler.isDefaultAdmin(loginId)) {
                            Long productId = CommonUtil.getProductId();
                            enableDisablePasswordResetSchedule(false);
                            ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "ACCESS_TO_PRODUCT_DISABLED", "false"); //No I18N
                            String isPasswordChanged = ADSSPPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");
                            // Only moves the flag from "false" to "true". A null or any other
                            // stored value is left unchanged.
                            if(isPasswordChanged != null && isPasswordChanged.equals("false"))
                            {
                                ADSSPPersUtil.updateSyMParameter("IS_PASSWORD_CHANGED","true");
                            }
                        }
                    }
                }
                // Reached when the policy check failed or a password was empty. The message is the
                // policy's statusMsg, or null when the policy was never run.
                if (!isValidPassword) {
                    String message = pwdCheckResult.optString("statusMsg", null); //No I18N
                    throw new Exception(message);
                }
            }
        }
        catch (Exception e)
        {
            // Maps the AuthUtil messages for a wrong old password, a new password that is too
            // long, reuse of the old password and reuse of a past password to localisation keys.
            // Any other message, including null, is rethrown unchanged.
            String message = e.getMessage();
            if("Old password specified does not match".equals(message)) { //No I18N
                message = "adssp.custom.error.text_old_pwd_incorrect"; //No I18N
            }
            else if(message != null && message.contains("Length of the new password is greater than expected value of")) { //No I18N
                message = "adssp.admin.personalize.change_pwd_length_exceeded"; //No I18N
            }
            else if(message != null && message.contains("New password cannot be same as old password")) { //No I18N
                message = "adssp.custom.error.text_new_pwd_same_old_pwd"; //No I18N
            }
            else if(message != null && message.contains("new password matches one of old password")) { //No I18N
                message = "adssp.custom.error.text_new_pwd_matches_old_pwd"; //No I18N
            }
            throw new Exception(message);
        }
    }

    /**
     * The reset schedule is always turned on. The force-change and access-lock flags are set only
     * when a valid license is applied.
     */
    public static void mandateForceResetPassword() {
        enableDisablePasswordResetSchedule(true);
        if(LicenseUtil.isValidLicenseApplied())
        {
            Long productId = CommonUtil.getProductId();
            ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "FORCE_LOGIN_CHANGE_PASSWORD", "true"); //No I18N
            ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "ACCESS_TO_PRODUCT_DISABLED", "true"); //No I18N
        }
    }

    /**
     * Looks up the scheduler by the name stored in the reset-password parameters. Any failure is
     * only logged, so callers carry on even when the schedule was not changed.
     */
    private static void enableDisablePasswordResetSchedule(boolean status) {
        try {
            Long scheduleId = PersistenceUtil.getIDByNameForSchedule(ForcePasswordResetUtil.getResetPasswordParamValue("SCHEDULER_NAME"));
            CommonUtil.enableDisableScheduler(scheduleId, status);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in enableDisablePasswordResetSchedule ::" + e.getMessage());
        }
    }

    /**
     * Forces a reset only while the default admin's password has not been changed.
     */
    public static void handleForceResetPassword() {
        if(!ForcePasswordResetHandler.isDefaultAdminPasswordChanged()) {
            ChangePasswordHandler.mandateForceResetPassword();
        }
    }
}
