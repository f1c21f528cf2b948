/*
 * Applies password resets, password changes and account unlocks to Active Directory accounts in a
 * named domain, and checks domains, user lookups and account credentials for a password-sync
 * application. Each reset or unlock first resolves the end user to one or more matching accounts
 * through getTargetUserDetails, then acts on each account and appends one JSON result per account
 * to statusArray, which getStatus returns. Failures are reported as message keys under eSTATUS,
 * and successes or skips under sSTATUS, each with a DISPLAY_MESSAGE formed by appending "_message"
 * to the key. changePassword reuses resetPassword after tagging the request, so only the reported
 * keys differ. Results accumulate on the instance across calls.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.calvodex.ads.fw.iamapps.handler.IAMAttributeHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.selfservice.passwordsync.PasswordSyncUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.adlds.ADLDSException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiADPasswordSyncHandler extends IDMBasePasswordSyncAppImpl {

    private static Logger logger = Logger.getLogger(MultiADPasswordSyncHandler.class.getName());
    private JSONObject host = null;
    /**
     * Reused for the single entry written when the account lookup fails in resetPassword or
     * unlockUser; the per-account loops build their own local status objects instead.
     */
    private JSONObject status = new JSONObject();
    /**
     * Gets one entry per processed account, or one entry per failed lookup, and nothing in this
     * class clears it, so it holds the results of every call made on this instance.
     */
    private JSONArray statusArray = new JSONArray();

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        String domainName = details.optString("DOMAIN_NAME", null);
        JSONObject hash = DomainHandler.getDomainDetails(domainName);
        if (hash.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void changePassword(JSONObject details) throws Exception {
        // The operation marker switches resetPassword's success and failure keys from the reset
        // variants to the change variants; the caller's details object is changed in place.
        details.put("operation", "change");
        resetPassword(details);
    }

    @Override
    public Boolean isUserFound(JSONObject userDetails) throws Exception {
        try {
            String searchUserValue = userDetails.optString("END_USER_NAME", null);
            String hostName = userDetails.optString("DOMAIN_NAME", null);
            String isAutoLinked = (String) userDetails.get("IS_AUTO_LINKING_ENABLED");
            Long appConfigId = Long.parseLong(userDetails.optString("APP_CONFIG_ID", null));
            Long appId = Long.parseLong(userDetails.optString("APP_ID", null));
            String appAttribName = "";

            // With auto-linking, the AD attribute to match on comes from the app's account mapping
            // for the default directory type in the password-sync module; otherwise the app's
            // default attribute is used.
            if (isAutoLinked.equalsIgnoreCase("true")) {
                IDMAPIFactory.getInstance();
                Long dirTypeId = IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirectoryTypeId();
                JSONObject accMappingData = IDMAttributeHandler.getAccountMappingData(appConfigId, dirTypeId, appId, IDMAppHandler.PWD_SYNC_MODULE_FLAG);
                appAttribName = accMappingData.optString("TARGET_ATTRIBUTE_NAME", null);
            } else {
                appAttribName = IAMAttributeHandler.getDefaultAppAttribute(appId);
            }
            logger.log(Level.INFO, "Mapped attribute in the synced AD is " + appAttribName);
            // Requests the listed AD attributes and matches searchUserValue against appAttribName;
            // the branches below treat an ERR_MSG entry or a multipleAccountsMatched flag in the
            // result as "not found".
            Properties userPro = UserUtil.getUserObjectDetails(searchUserValue, hostName, new String[]{"distinguishedName", "memberOf", "primaryGroupID", "objectSID", "objectGUID", "samAccountName"}, true, appAttribName);
            if (userPro == null || userPro.isEmpty()) {
                logger.log(Level.INFO, "User not found");
                return false;
            } else if (userPro.containsKey("ERR_MSG")) {
                logger.log(Level.INFO, userPro.getProperty("ERR_MSG"));
                return false;
            } else {
                Boolean isMultipleAccountsMatched = (Boolean) userPro.get("multipleAccountsMatched");
                if (isMultipleAccountsMatched != null && isMultipleAccountsMatched == true) {
                    logger.log(Level.INFO, "Multiple Accounts matched for the user");
                    return false;
                }
            }
            // Keeps the name as given when the result has no samAccountName list; otherwise the
            // first samAccountName value is used.
            String targetUserName = searchUserValue;
            List targetUserNameList = (ArrayList) userPro.get("samAccountName");
            if (targetUserNameList != null) {
                targetUserName = (String) targetUserNameList.get(0);
            }
            userDetails.put("TARGET_USER_NAME", targetUserName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Message:::" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Resolves END_USER_NAME in DOMAIN_NAME, matched on MAPPED_APP_ATTRIBUTE, to a list of
     * Hashtables. Each holds USER_NAME, USER_DN, USER_SID, DOMAIN_NAME and, when both a login id
     * and a policy are found, POLICY_ID. Failures are thrown as exceptions whose message is a key,
     * and the callers map these to status entries.
     */
    public ArrayList getTargetUserDetails(JSONObject details) throws Exception {
        ArrayList userDetailsList = new ArrayList();
        String targetName = details.optString("END_USER_NAME", null);
        String targetDomainName = details.optString("DOMAIN_NAME", null);
        String appAttribName = details.optString("MAPPED_APP_ATTRIBUTE", null);
        logger.log(Level.INFO, "Mapped attribute in the synced AD is " + appAttribName);
        String[] returnVal = new String[]{"distinguishedName", "memberOf", "primaryGroupID", "objectSID", "objectGUID", "samAccountName"};
        ArrayList userlist = UserUtil.getUserObjectList(targetName, targetDomainName, new ArrayList(Arrays.asList(returnVal)), true, appAttribName, true);
        Long appConfigId = details.optLong("APP_CONFIG_ID");
        // A missing ALLOW_PS_FOR_MULTI_MATCHED_USER_ACC value parses as false, and a missing limit
        // falls back to IDMConstants.DEFAULT_MULTI_MATCHED_USER_ACC_LIMIT.
        Boolean SSPSForMultiUser = Boolean.valueOf(IDMAppHandler.getAppConfigParams(appConfigId, "ALLOW_PS_FOR_MULTI_MATCHED_USER_ACC"));
        String multipleUserLimit = IDMAppHandler.getAppConfigParams(appConfigId, "MULTI_MATCHED_USER_ACC_LIMIT");
        Long multipleUserLimitForSSPS = multipleUserLimit != null ? Long.valueOf(multipleUserLimit) : IDMConstants.DEFAULT_MULTI_MATCHED_USER_ACC_LIMIT;
        // Example: two matches with multi-match disabled throw multiple_acc_matched. Three matches
        // with it enabled and a limit of 2 pass this check but throw at the next one. One match
        // passes both checks under any settings.
        if (userlist.size() > 1 && SSPSForMultiUser != true) {
            throw new Exception("adssp.reset_unlock.accounts.multiple_acc_matched");
        }
        if (userlist.size() > multipleUserLimitForSSPS) {
            throw new Exception("adssp.reset_unlock.accounts.multi_mached_user_acc_limit_exceeded");
        }
        // An empty match list passes both checks and gives an empty result, so the callers then
        // append no status entry at all.
        for (int i = 0; i < userlist.size(); i++) {
            Properties userPro = (Properties) userlist.get(i);
            // A single account carrying ERR_MSG aborts the whole lookup, even when earlier
            // accounts were fine, because nothing is returned until the loop finishes.
            if (userPro.containsKey("ERR_MSG")) {
                throw new Exception((String) userPro.get("ERR_MSG"));
            }
            ArrayList<String> userNameList = (ArrayList) userPro.get("samAccountName");
            targetName = (String) userNameList.get(0);
            Hashtable userDetails = new Hashtable();
            userDetails.put("USER_NAME", targetName);
            ArrayList userDNList = (ArrayList) userPro.get("distinguishedName");
            String userDN = "";
            if (userDNList != null) {
                // The DN is stored lowercased, or as an empty string when the account has none.
                userDN = (String) ((String) userDNList.get(0)).toLowerCase();
            }
            userDetails.put("USER_DN", userDN);
            userDetails.put("USER_SID", ((ArrayList) userPro.get("objectSID")).get(0));
            userDetails.put("DOMAIN_NAME", targetDomainName);
            // resetPassword later uses POLICY_ID to read the policy's UPDATE_ALL_DC setting;
            // without a POLICY_ID the reset goes to all domain controllers.
            Long loginId = UserUtil.getLoginId(targetName, targetDomainName);
            Long policyId = loginId != null ? PolicyHandler.getPolicyId(loginId) : null;
            if (loginId != null && policyId != null) {
                userDetails.put("POLICY_ID", policyId);
            }
            userDetailsList.add(userDetails);
        }
        return userDetailsList;
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        ArrayList userDetailsList;
        Hashtable userDetails = new Hashtable();

        // Without auto-linking, END_USER_NAME is rewritten in the caller's details to the linked
        // logon name before the lookup, and the success log later reads the rewritten value.
        if (!details.getBoolean("IS_AUTO_LINKING_ENABLED")) {
            details.put("END_USER_NAME", getlinkedAccountName(details.optString("END_USER_NAME", null), details.optString("DOMAIN_NAME", null)));
        }
        try {
            userDetailsList = getTargetUserDetails(details);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting target user details", e);
            // Only the service-account key is renamed, and the two match-count keys pass through
            // unchanged. Every other message, including null, becomes the generic reset failure
            // key or change failure key.
            String errorMessage = e.getMessage();
            if ("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong".equalsIgnoreCase(errorMessage)) {
                errorMessage = "adssp.custom.error.text_service_acc_expired";
            } else if ("adssp.reset_unlock.accounts.multiple_acc_matched".equalsIgnoreCase(errorMessage)) {
                errorMessage = "adssp.reset_unlock.accounts.multiple_acc_matched";
            } else if ("adssp.reset_unlock.accounts.multi_mached_user_acc_limit_exceeded".equalsIgnoreCase(errorMessage)) {
                errorMessage = "adssp.reset_unlock.accounts.multi_mached_user_acc_limit_exceeded";
            } else {
                errorMessage = "adssp.nonad.pwdsync.activedirectory.password_reset_failure";
                if (details.has("operation")) {
                    if ((details.optString("operation", null)).equals("change")) {
                        errorMessage = "adssp.nonad.pwdsync.activedirectory.password_change_failure";
                    }
                }
            }
            // A lookup failure writes into the shared status field and returns without touching
            // any account, leaving one entry for this call.
            status.put("eSTATUS", errorMessage);
            status.put("DISPLAY_MESSAGE", errorMessage + "_message");
            statusArray.put(status);
            return;
        }
        for (int i = 0; i < userDetailsList.size(); i++) {
            String statusMessage = "adssp.reset_unlock.accounts.reset_result.reset_pwd_success";
            String errorStatus = "success";
            boolean isSkipped = false;
            try {
                // The password reaches SelfServiceActionExecutor.resetPassword only inside the
                // account's Hashtable, under PASSWORD.
                String password = details.optString("NEW_PASSWORD", null);
                userDetails = (Hashtable) userDetailsList.get(i);
                userDetails.put("PASSWORD", password);
                // The default updates every domain controller; when POLICY_ID is present, the
                // policy's UPDATE_ALL_DC value is used instead, as a string.
                String updateInAllDCs = "true";
                if (userDetails.get("POLICY_ID") != null) {
                    updateInAllDCs = MFAUtil.getRequiredPCValue((Long) userDetails.get("POLICY_ID"), "UPDATE_ALL_DC", "SSPPolicyGeneral");
                }
                String domainName = details.optString("DOMAIN_NAME");
                Long targetLoginId = 0l;
                // When the COMPARE_PASSWORD_LAST_SET_ON_SYNC parameter is true and
                // comparePwdLastSet returns false, the account is marked skipped rather than
                // failed. That call gets the value getMaxPwdLastSet derives from the account and
                // updateInAllDCs. If the parameter is false, && short-circuits and no comparison
                // runs.
                if (Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("COMPARE_PASSWORD_LAST_SET_ON_SYNC")) && !PasswordSyncUtil.comparePwdLastSet((String) userDetails.get("USER_NAME"), domainName, PasswordSyncUtil.getMaxPwdLastSet(userDetails, updateInAllDCs), password, false, true)) {
                    isSkipped = true;
                } else {
                    SelfServiceActionExecutor.resetPassword(1l, userDetails, updateInAllDCs, targetLoginId);
                    logger.log(Level.INFO, "multi-domain sync reset done successfully");
                }
            } catch (Exception le) {
                logger.log(Level.SEVERE, "Exception occurred in resetPassword", le);
                // A null exception message falls back to the reset failure key or change failure
                // key, and the service-account key is renamed; any other message is reported as it
                // is.
                statusMessage = le.getMessage();
                if (statusMessage == null) {
                    statusMessage = "adssp.nonad.pwdsync.activedirectory.password_reset_failure";
                    if (details.has("operation")) {
                        if ((details.optString("operation", null)).equals("change")) {
                            statusMessage = "adssp.nonad.pwdsync.activedirectory.password_change_failure";
                        }
                    }
                } else if (statusMessage.equalsIgnoreCase("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong")) {
                    statusMessage = "adssp.custom.error.text_service_acc_expired";
                }
                errorStatus = "error";
            }
            // A fresh object for each account shadows the field, so every account gets its own
            // entry. The error case is checked first, and isSkipped only matters when no exception
            // occurred.
            JSONObject status = new JSONObject();
            if (!errorStatus.equalsIgnoreCase("success")) {
                status.put("eSTATUS", statusMessage);
                status.put("DISPLAY_MESSAGE", statusMessage + "_message");
            } else if (isSkipped) {
                logger.log(Level.INFO, "Skipping multi-domain sync reset for domain {0} as the same password was set within 6 minutes", details.optString("DOMAIN_NAME"));
                status.put("sSTATUS", "adssp.reset_unlock.accounts.reset_result.skipped");
                status.put("DISPLAY_MESSAGE", status.optString("sSTATUS") + "_message");
            } else {
                logger.log(Level.INFO, "Password Reset in Active Directory Server for the user: " + (String) details.get("END_USER_NAME") + "(" + userDetails.get("USER_NAME") + ") is done");
                status.put("sSTATUS", "adssp.nonad.pwdsync.activedirectory.password_reset_success");
                if (details.has("operation")) {
                    if ((details.optString("operation", null)).equals("change")) {
                        status.put("sSTATUS", "adssp.nonad.pwdsync.activedirectory.password_change_success");
                    }
                }
                status.put("DISPLAY_MESSAGE", status.optString("sSTATUS") + "_message");
            }
            // ACTUAL_USER_NAME is the account's samAccountName, which lets callers tell entries
            // apart when several accounts matched.
            status.put("ACTUAL_USER_NAME", userDetails.get("USER_NAME"));
            statusArray.put(status);
        }
    }

    @Override
    public void unlockUser(JSONObject details) throws Exception {

        ArrayList userDetailsList;
        Hashtable userDetails = new Hashtable();
        if (!details.getBoolean("IS_AUTO_LINKING_ENABLED")) {
            details.put("END_USER_NAME", getlinkedAccountName(details.optString("END_USER_NAME", null), details.optString("DOMAIN_NAME", null)));
        }
        try {
            userDetailsList = getTargetUserDetails(details);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting target user details", e);
            String errorMessage = e.getMessage();
            if ("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong".equalsIgnoreCase(errorMessage)) {
                errorMessage = "adssp.custom.error.text_service_acc_expired";
            } else if ("adssp.reset_unlock.accounts.multiple_acc_matched".equalsIgnoreCase(errorMessage)) {
                errorMessage = "adssp.reset_unlock.accounts.multiple_acc_matched";
            } else if ("adssp.reset_unlock.accounts.multi_mached_user_acc_limit_exceeded".equalsIgnoreCase(errorMessage)) {
                errorMessage = "adssp.reset_unlock.accounts.multi_mached_user_acc_limit_exceeded";
            } else {
                errorMessage = "adssp.nonad.pwdsync.activedirectory.password_reset_failure";
                if (details.has("operation")) {
                    if ((details.optString("operation", null)).equals("change")) {
                        errorMessage = "adssp.nonad.pwdsync.activedirectory.password_change_failure";
                    }
                }
            }
            status.put("eSTATUS", errorMessage);
            status.put("DISPLAY_MESSAGE", errorMessage + "_message");
            statusArray.put(status);
            return;
        }

        for (int i = 0; i < userDetailsList.size(); i++) {
            String statusMessage = "adssp.nonad.pwdsync.activedirectory.account_unlock_success";
            String errorStatus = "success";
            try {
                userDetails = (Hashtable) userDetailsList.get(i);
                String updateInAllDCs = "true";
                SelfServiceActionExecutor.unlockUser(1l, updateInAllDCs, userDetails);
                logger.log(Level.INFO, "Account Unlock for the user: " + (String) details.get("END_USER_NAME") + " is done");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred in unlockUser", e);
                // A null message becomes the unlock failure key and the service-account key is
                // renamed; any other message passes through.
                statusMessage = e.getMessage();
                if (statusMessage == null) {
                    statusMessage = "adssp.nonad.pwdsync.activedirectory.account_unlock_failure";
                } else if (statusMessage.equalsIgnoreCase("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong")) {
                    statusMessage = "adssp.custom.error.text_service_acc_expired";
                }
                errorStatus = "error";
            }
            JSONObject status = new JSONObject();
            if (!errorStatus.equalsIgnoreCase("success")) {
                status.put("eSTATUS", statusMessage);
                status.put("DISPLAY_MESSAGE", statusMessage + "_message");
            } else {
                status.put("sSTATUS", "adssp.nonad.pwdsync.activedirectory.account_unlock_success");
                status.put("DISPLAY_MESSAGE", status.optString("sSTATUS") + "_message");
            }
            status.put("ACTUAL_USER_NAME", userDetails.get("USER_NAME"));
            statusArray.put(status);
        }
    }

    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        return null;
    }

    @Override
    public Object getStatus() {
        return statusArray;
    }

    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        String username = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        String domainName = (String) details.get("DOMAIN_NAME");
        String isSSLEnabled = ADSSPPersUtil.checkLDAPSSL();
        username = getlinkedAccountName(username, domainName);
        Properties statusProp = ADHandler.DomainUserADAuth(null, domainName, username, password, isSSLEnabled);
        String auth = statusProp.getProperty("IsAuthenticated");
        String status = statusProp.getProperty("Status");
        // Bind_Error is read when Status is absent, so a bind failure still gets a specific
        // message.
        if (status == null) {
            status = statusProp.getProperty("Bind_Error");
        }
        // Authentication succeeds when IsAuthenticated is present and is not "false" in any letter
        // case; a missing value counts as a failure.
        boolean result = auth != null && !auth.equalsIgnoreCase("false");
        if (!result) {
            // Example: with neither Status nor Bind_Error present, the key is invalid_username; a
            // status that getLoginStatusMsg maps to invalid_login is also reported as
            // invalid_username.
            String statusMessage = (status == null) ? "adssp.login.common.error.invalid_username" : ADMPADAuthenticator.getLoginStatusMsg(status);
            if (statusMessage.equalsIgnoreCase("adssp.login.common.error.invalid_login")) {
                statusMessage = "adssp.login.common.error.invalid_username";
            }
            throw new ADLDSException(statusMessage);
        }
        return result;
    }

    /**
     * Replaces a possibly UPN-style name with the userName entry from
     * UserUtil.getLogonNameFromUPN. resetPassword, unlockUser and connectAccount each pass their
     * input name through this method before using it.
     */
    public static String getlinkedAccountName(String userName, String domainName) {
        String logonName = (String) (UserUtil.getLogonNameFromUPN(userName, domainName)).get("userName");
        userName = (logonName != "") ? logonName : userName;
        return userName;
    }

}
