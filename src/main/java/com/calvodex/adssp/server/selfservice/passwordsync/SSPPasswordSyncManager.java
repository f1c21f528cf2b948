/*
 * Handles password changes reported by a password sync agent: it first decides whether the
 * reporting user may be processed, then applies the change across the product. isValidUser checks
 * the license, the age of the agent data, the policy setting and the queue, and resolves or
 * creates the login. It stores policyId, loginId and action on the instance, so it must run before
 * passwordReset on the same object. passwordReset then verifies the change against the directory
 * and writes audits. It runs the policy's custom script, updates history, optionally unlocks the
 * account, resets linked non-AD accounts and sends notifications.
 */
package com.calvodex.adssp.server.selfservice.passwordsync;

import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.calvodex.ads.fw.agent.passwordmanager.PMHandler;
import com.calvodex.ads.fw.agent.passwordmanager.PasswordManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSPPasswordSyncManager implements PasswordManager {

    private static Logger logger = Logger.getLogger(SSPPasswordSyncManager.class.getName());
    /**
     * Queued operations of these names make isValidUser wait before letting a new sync for the
     * same user go ahead.
     */
    private static List<String> operationsList = Arrays.asList("ChangePassword", "ResetPassword", "enforceHistory");
    private static String resetAction = "audit.action.reset_pwd";
    private static String unlockAction = "audit.action.unlocked";
    /**
     * policyId, loginId and action are set by isValidUser and read by passwordReset,
     * sendNotification and addADAudit, so they reflect the last user validated on this instance.
     */
    private Long policyId;
    private Long loginId;
    /**
     * Written by passwordReset from the domain controller value; only that method reads it.
     */
    private String pwdLastSetinAD;
    private String action;

    /**
     * A static lock shared by every instance, so the login lookup, license check and user creation
     * run one thread at a time.
     */
    private static final Object LICENSE_CHECK_OBJ = new Object();

    /**
     * Check whether the user is valid using password policy
     *
     * @param userName
     * @param domainName
     * @param remoteAddr
     * @return true/false
     */
    @Override
    public Boolean isValidUser(String userName, String domainName, JSONObject remoteAddr) {

        try {
            // getString throws when HOST_NAME is absent; the outer catch then makes the method
            // return false.
            String machineName = (String) remoteAddr.getString("HOST_NAME");

            logger.log(Level.INFO, "PasswordManager was called for the User - " + StringUtil.getPartialUserName(userName) +
                            " belonging to the Domain - " + domainName + " from machine - "+machineName
            );

            boolean isPSSPurchased = LicenseUtil.isPSSModulePurchased();
            if (!isPSSPurchased) {
                logger.log(Level.INFO, "PS components license not purchased");
                return false;
            }
            // optLong gives 0 when RESET_TIME is missing, which is always below the cutoff, so
            // such data is rejected like data older than the previous day.
            long resetTime = remoteAddr.optLong("RESET_TIME");
            long systemTime = System.currentTimeMillis();
            Long previousDay = TimeZoneUtil.getDateInMillis(new Date(systemTime), -1);
            if (resetTime < previousDay) {
                logger.log(Level.INFO, "Password Sync agent data received to the product are older than a day," +
                                "hence this data is neglected"
                );
                return false;
            }
            // The directory lookup uses the DOMAIN_NAME stored in the domain details, which may
            // differ from the name the agent sent.
            String userDomainName = (String)DomainHandler.getDomainDetails(domainName).get("DOMAIN_NAME");
            Hashtable permissions = ADMPADAuthenticator.isValidDomainUser(userName, userDomainName);
            // The user's policy id comes from the permissions returned for the domain user and
            // decides every policy setting read later.
            policyId = (Long) permissions.get("policyId");
            this.action = remoteAddr.optString("action", null);
            // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
            // value stops validation here.
            String resetPassword = AdvancedPolicyHandler.getRequiredPCValue(policyId, "RESET_PASSWORD", "PolicyConfiguration");
            if (!Boolean.parseBoolean(resetPassword)) {
                logger.log(Level.INFO,"User validation returned False");
                return false;
            }
            //Wait (up to 100 times) while another self service operation for this user is still in the queue
            int attempts = 0;
            // Polls every 500 ms; after 100 polls, about 50 seconds, the loop stops waiting and
            // validation continues even if the operation is still queued.
            while (SSPSelfServiceQueueHandler.isOperationExistForUser(userName, domainName, operationsList)) {
                if (attempts < 100) {
                    logger.log(Level.INFO,"Another Self service operation exist in the Queue for the user -: " + StringUtil.getPartialUserName(userName) + "   belonging to the Domain -:" + domainName);
                    Thread.sleep(500);
                    attempts++;
                } else {
                    break;
                }
            }
            synchronized (LICENSE_CHECK_OBJ) {
                loginId = ADSSPUserHandler.getLoginId(userName, userDomainName);
                // A null login id means the user has no login in the product yet.
                if (loginId == null) {
                    /*
                     * A user not yet in the database is added and allowed to reset the password
                     * only if new users are allowed.
                     */
                    if (!(PMHandler.isNewUserAllowed())) {
                        logger.log(Level.INFO,"Login ID not created as this is a new user created from ADUC");
                        return false;
                    }
                    // The return value is not used; this call runs before the user is added and
                    // its effect on the license count is not shown here.
                    LicenseUtil.isSSPRUserCountExceeded();
                    // The new login id is kept on the instance for passwordReset; this path
                    // returns true without the license consumption done for existing users.
                    loginId = ADSSPUserHandler.addDomainUser(userName, userDomainName);
                    return true;
                } else {
                    // Existing users consume an SSPR license here if they do not already hold one.
                    LicenseUtil.consumeSSPRLicenseIfNot(loginId);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred during User validation", ex);
        }
        // Reached only after an exception, so any failure counts as an invalid user.
        return false;
    }

    /**
     * Reset password for AD and HOSTS accounts.
     * loginId is the User/Login ID of the End-User
     *
     * @param userName
     * @param password
     * @param domainName
     * @param remoteAddr
     */
    @Override
    public void passwordReset(String userName, String password, String domainName, JSONObject remoteAddr) {
        try {
            String userDomainName = (String)DomainHandler.getDomainDetails(domainName).get("DOMAIN_NAME");
            String machineName = (String) remoteAddr.getString("HOST_NAME");
            // The temp password comparison runs only when the CHANGE_PWD_NEXT_LOGON setting is
            // "1", thanks to short-circuit evaluation. A match ends the method with no audit, sync
            // or notification.
            boolean tempPasswordCompare = MFAUtil.getRequiredPCValue(policyId, "CHANGE_PWD_NEXT_LOGON", "SSPSecurity").equals("1") && PasswordSyncUtil.isSameTempPassword(loginId, password);
            if (tempPasswordCompare) {
                return;
            }
            // pwdLastSet is read from the domain controller chosen for the agent's machine and is
            // used to confirm the change really happened in the directory.
            pwdLastSetinAD = PasswordSyncUtil.getPwdLastSet(userName, userDomainName, PasswordSyncUtil.getDomainControllerName(machineName,userDomainName));
            boolean pwdCompare = PasswordSyncUtil.comparePwdLastSet(userName, userDomainName, pwdLastSetinAD, password);
            if (!pwdCompare) {
                // When the comparison fails and pwdLastSet is "0", a skipped entry is logged
                // through addADAudit; any other mismatch returns silently.
                if ("0".equalsIgnoreCase(pwdLastSetinAD)) {
                    addADAudit(remoteAddr, false);
                }
                return;
            }
            addADAudit(remoteAddr, true);

            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // The host list starts with the Active Directory label; linked accounts reset later
            // are appended with commas.
            String resetSuccessHosts =rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory")  ;

            Long dirTypeId = IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId();

            /*
             * Run the custom script configured in the policy
             */
            JSONObject customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 1L);
            // Only the exact string "1" enables the script, which receives the user name and plain
            // password as its key values.
            if ("1".equals(customScriptValues.get("isEnabled"))) {
                Hashtable keyPairValue = new Hashtable();
                keyPairValue.put("userName", userName);                
                keyPairValue.put("password", password);	
                CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"),keyPairValue);	
            }

            logger.log(Level.INFO, "Custom script finished");

            //update password history
            PPEHandler.updatePasswordHistory(loginId, password, policyId);
	                
            // for unlock accounts
	        String statusMessage = "adssp.reset_unlock.accounts.reset_result.unlock_acc_success";
	        // Status 1 with the success message stays unless the unlock throws one of the two
	        // caught exception types.
	        int status = 1;
	        try
	        {
	            // The Long constructor throws NumberFormatException for a non-numeric value; that
	            // is not caught by the inner handler, so the outer catch ends the whole reset.
	            Long uAWhileRP = new Long(MFAUtil.getRequiredPCValue(policyId, "UA_WHILE_RP", "SSPSecurity"));
		    String updateInAllDCs = MFAUtil.getRequiredPCValue(policyId, "UPDATE_ALL_DC", "SSPPolicyGeneral");

		    Properties userPro = UserUtil.getUserObjectDetails(userName, userDomainName, new String[]{"distinguishedName", "objectSID"}, true);
		    // Only the first value of each multi-valued attribute is used, and the DN is
		    // lower-cased; a missing attribute becomes null.
		    String userDN = userPro.get("distinguishedName") != null ? ((ArrayList<String>) userPro.get("distinguishedName")).get(0).toLowerCase() : null;
                    String userSid = userPro.get("objectSID") != null ? ((ArrayList<String>) userPro.get("objectSID")).get(0) : null;

		    Hashtable userDetails = new Hashtable();
		    userDetails.put("LOGIN_ID", this.loginId);
	            userDetails.put("USER_NAME", userName);
	            userDetails.put("DOMAIN_NAME", userDomainName);
	            userDetails.put("USER_DN", userDN);
	            userDetails.put("USER_SID", userSid);
	            userDetails.put("POLICY_ID", this.policyId);
	            // The unlock in the directory is attempted only when UA_WHILE_RP is 1;
	            // updateInAllDCs is passed through unchanged.
	            if(uAWhileRP == 1)
	            {
                        SelfServiceActionExecutor.unlockUser(1L, updateInAllDCs, userDetails);
	            }
	        }
	        catch (ADSSPException | NativeException le)
	        {
	            logger.log(Level.SEVERE, "Exception in UnlockAccount :: " + le.getMessage(), le);
	            statusMessage = le.getMessage();
	            status = 0;               
	        }
	        // The unlock audit is written whether or not an unlock was attempted, with the status
	        // and message left by the block above.
	        AuditAPI.getInstance().addAuditLog(this.loginId, UserUtil.getUserId(this.loginId), unlockAction, System.currentTimeMillis(), remoteAddr.optString("HOST_NAME", null), remoteAddr.optString("HOST_IP", null), new Hashtable(), status, statusMessage, "SyncAgent");

	        Long unlockLinkedAccOnRP = null;
            // The result is a JSON object keyed by account id, each value describing the sync for
            // one linked host.
            JSONObject resetPasswordResult = NonADHandler.resetPassword(userName, policyId, password, loginId, dirTypeId);
            if(resetPasswordResult != null && resetPasswordResult.length() >0){
                Iterator it = resetPasswordResult.keys();
                 while(it.hasNext()){
                        String cId = it.next().toString();
                        JSONObject pwdSyncStatus = resetPasswordResult.getJSONObject(cId);
                        String hostName =  pwdSyncStatus.optString("HOST_NAME");
                        // Hosts whose entry has sSTATUS are appended; for example, results for
                        // hostA with sSTATUS and hostB without give "<AD label>,hostA".
                        resetSuccessHosts += pwdSyncStatus.has("sSTATUS") ? ("".equals(resetSuccessHosts) ? hostName : ","+hostName) : "";
                }
                // UNLOCK_LINKED_ACC_ON_PWD_RESET is read only when there were linked results, so
                // linked unlocks never happen for users without them.
                unlockLinkedAccOnRP = new Long(AdvancedPolicyHandler.getRequiredPCValue(policyId, "UNLOCK_LINKED_ACC_ON_PWD_RESET","SSPPolicyGeneral"));
	        if (unlockLinkedAccOnRP.longValue() == 1L)
	        {
	            JSONObject unlockAccountResult = NonADHandler.unlockUser(userName, policyId, loginId, dirTypeId);
	            SelfServiceUtil.addPwdSyncAudit(this.loginId,UserUtil.getUserId(userName, userDomainName), unlockAction,remoteAddr.optString("HOST_NAME", null),remoteAddr.optString("HOST_IP", null),null,unlockAccountResult);                   
	        }
                   
            }
             
             logger.log(Level.INFO,"Result from resetPassword"+resetPasswordResult.toString());
             // The notification lists the AD label plus every linked host found above as the
             // accounts reset.
             sendNotification(userName, password, userDomainName, remoteAddr.optString("HOST_IP", null),resetSuccessHosts);

            /*
            * Add this reset password operation to the audit
            */
            SelfServiceUtil.addPwdSyncAudit(this.loginId,UserUtil.getUserId(userName, userDomainName), resetAction,remoteAddr.optString("HOST_NAME", null),remoteAddr.optString("HOST_IP", null),null,resetPasswordResult);
                
        } catch (Exception ex) {
            // Every failure ends here and is only logged; the agent gets no return value or
            // exception.
            logger.log(Level.SEVERE, "Exception occurred while password sync passwordReset Operation :-", ex);
        }
    }

    @Override
    public boolean isPwdPolicyEnabled(String domainName) {
        // Delegates per domain to the product's password policy settings.
        return PPEHandler.isPwdPolicyEnabled(domainName);
    }

    @Override
    public boolean isHIBPEnabled() {
        return PPEHandler.isHIBPEnabled();
    }

    /**
     * To send Password change notification to the end user and the admin
     *
     * @param userName
     * @param password
     * @param domainName
     * @param ipAddr
     * @param accounts
     */
    private void sendNotification(String userName, String password, String domainName, String ipAddr, String accounts) {
        try {
            Hashtable keyPairValue = new Hashtable();
            // The time is formatted in the custom date format of the user held in loginId, so
            // isValidUser must have set it.
            keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), TimeZoneUtil.getCustomDateFormat(loginId), ResourceBundleMgr.getInstance().getBundle()));
            keyPairValue.put("hostName", domainName);
            keyPairValue.put("password", password);
            keyPairValue.put("ipAddress", ipAddr);
            keyPairValue.put("accounts", accounts);
            keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList nIds = new ArrayList();           
            // Notification ids 1, 6 and 10 are sent together for the user under the current
            // policy.
            nIds.add(1L);
            nIds.add(6L);
            nIds.add(10L);
            String status = PolicyNotifications.sendNotification(domainName, userName, policyId, nIds, keyPairValue);

            logger.log(Level.INFO, "Password reset notification " + status);

            // The same bundle text fills both action and actionPhrase for the admin mail, which
            // reuses the user's key values.
            keyPairValue.put("action", rb.getString("adssp.notification.actio.reset_pwd_admin"));
            keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.reset_pwd_admin"));

            // The admin mail is sent whatever status the user notification returned.
            PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue, "RESET_PASSWORD", true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while sendNotification :-", ex);
        }

    }

    /**
     * To Audit the password Reset operation result of AD Account
     *
     * @param isAddToReports
     * @param remoteAddr
     */
    private void addADAudit(JSONObject remoteAddr, boolean isAddToReports) {
        try {
            Long userId = UserUtil.getUserId(this.loginId);
            long resetTime = remoteAddr.optLong("RESET_TIME");
            // A missing or non-positive RESET_TIME falls back to the current time.
            resetTime = resetTime > 0 ? resetTime : System.currentTimeMillis();
            if (isAddToReports) {
                // A confirmed change is stored in the audit log with status 1.
                AuditAPI.getInstance().addAuditLog(this.loginId, userId, resetAction, resetTime, remoteAddr.optString("HOST_NAME", null), remoteAddr.optString("HOST_IP", null), new Hashtable(), 1, "adssp.common.text.success", "SyncAgent");
            } else {
                // For a skipped change nothing is stored in the audit log; the user's name and
                // domain are loaded by user id to build audit properties that are only logged.
                Properties loginProp = CommonUtil.getLoginProperties(userId, "USER_ID");
                String statusMessage = "adssp.reset_unlock.accounts.reset_result.skipped_by_product";
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                // this.action is the value isValidUser took from the agent data and may be null.
                JSONObject statusResult = AuditAPI.getInstance().setAuditProps(loginProp.getProperty("NAME"), loginProp.getProperty("DOMAINNAME"), resetTime, this.action, remoteAddr.optString("HOST_IP", null), remoteAddr.optString("HOST_NAME", null), "SyncAgent", rb.getString(StringUtil.scriptEscape(statusMessage)));
                logger.log(Level.INFO, "calling logForwarder : " + statusResult.toString());
            }
        } catch (Exception ex) {
            // Audit failures are logged and not passed on, so passwordReset continues after them.
            logger.log(Level.SEVERE, "Exception occurred while addADAudit :-", ex);
        }
    }
}
