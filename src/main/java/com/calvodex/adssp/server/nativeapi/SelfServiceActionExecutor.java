/*
 * Runs self-service password reset, password change, forced password change and account unlock
 * against the directory through ADHandler. The reset, change and unlock paths first add an entry
 * to the self-service queue, keyed by user name, domain name and an operation label. They remove
 * that entry in a finally block, so it is cleared whether the directory call succeeds or throws.
 * NativeException from the native layer is rethrown as ADSSPException carrying its message. After
 * a directory update succeeds, the password history can be updated through PPEHandler, and the
 * change paths also set the stored TEMP_PWD field to "-".
 */
package com.calvodex.adssp.server.nativeapi;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.selfservice.passwordsync.SSPSelfServiceQueueHandler;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceActionExecutor {

    private static Logger logger = Logger.getLogger(SelfServiceActionExecutor.class.getName());

    /**
     * These are the operation labels used for queue entries; userMustChangePassword also queues
     * under the changePassword label.
     */
    private static String resetPassword = "ResetPassword";
    private static String changePassword = "ChangePassword";
    private static String unlockAccount = "UnlockAccount";

    /**
     * userDetails must hold USER_NAME and DOMAIN_NAME for the queue, and PASSWORD and POLICY_ID
     * for the history update. loginId must not be null, because the comparison with 0 unboxes it.
     */
    public static void resetPassword(Long adminId, Hashtable userDetails, String updateInAllDCs, Long loginId) throws Exception {
        try {
            SSPSelfServiceQueueHandler.addOperationToQueue((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), resetPassword);
            ADHandler.setPassword(adminId, userDetails, updateInAllDCs);
            Boolean resetWitTempPwd = (Boolean) userDetails.get("RESET_WITH_TEMP_PWD");
            // The flag is cleared in the caller's own table. The local variable still holds the
            // original value, so the history check below still sees that a temporary password was
            // used.
            if (resetWitTempPwd != null && resetWitTempPwd) {
                userDetails.put("RESET_WITH_TEMP_PWD", false);
            }
            // Update password history
            if (loginId != 0 && (resetWitTempPwd == null || !resetWitTempPwd)) {
                PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("PASSWORD"), (Long) userDetails.get("POLICY_ID"));
            }
        } catch (NativeException ne) {
            throw new ADSSPException(ne.getExceptionMsg());
        } finally {
            // This runs on success and on any exception. Exceptions other than NativeException
            // propagate unchanged.
            SSPSelfServiceQueueHandler.deleteFromSelfServiceQueue((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), resetPassword);
        }
    }

    /**
     * Writes pwdLastSet = 0 which, in Active Directory, makes the user change the password at the
     * next logon.
     */
    public static void changePwdAtNextLogon(String domainName, Long loginId, String logonName, String sid, String allDC) throws Exception {
        updateCPANLogon(domainName, loginId, logonName, sid, allDC, 0);
    }

    public static void updateCPANLogon(String domainName, Long loginId, String logonName, String sid, String allDC, int pwdLastSetValue) throws Exception {
        Boolean chCantCP = ADHandler.checkCantChangePassword(domainName, loginId, sid);
        Boolean chPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, loginId, sid);
        // Users with "cannot change password" or "password never expires" set are left untouched,
        // and no error is raised.
        if (!chCantCP && !chPwdNevExp) {
            // The list holds a single one-valued modification for pwdLastSet. All other
            // modification lists passed to modifyUser are empty.
            ArrayList setAttributeList = new ArrayList();
            Properties p = new Properties();
            p.put("DATA_HANDLER_TYPE", new Long(10));
            p.put("ATTRIB_VALUE_COUNT", new Long(1));
            p.put("ATTRIB_LDAP_NAME", "pwdLastSet");
            p.put("ATTRIB_VALUE", new Long(pwdLastSetValue));
            setAttributeList.add(p);
            ADHandler.modifyUser(domainName, loginId, sid, logonName, setAttributeList, new ArrayList(), null, new ArrayList(), null, allDC);
        }
    }

    /**
     * Reads domainName, loginName, oldPassword, newPassword, policyId and the SESSION object from
     * the request. loginId comes from the session attribute ADMP_SESSION_LOGIN_ID.
     */
    public static void changePassword(JSONObject requestObject) throws Exception {
        String domainName = requestObject.optString("domainName", null);
        String userName = requestObject.optString("loginName", null);
        try {
            String sid = UserUtil.getSID(domainName, userName);
            
            // An unresolved SID fails before any queue entry is added. The finally block still
            // issues its delete.
            if (sid == null) {
                throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
            }
            SSPSelfServiceQueueHandler.addOperationToQueue(userName, domainName, changePassword);
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Hashtable userDetails = new Hashtable();
            userDetails.put("USER_NAME", userName);
            String userDN = (String) session.getAttribute("USER_DN");
            // The DN from the session is preferred, with a database lookup as the fallback.
            if (userDN == null) {
                userDN = UserUtil.getUserDNFrmDB(domainName, userName);
            }
            String oldPassword = requestObject.optString("oldPassword", null);
            String newPassword = requestObject.optString("newPassword", null);
            
            userDetails.put("USER_DN", userDN);
            userDetails.put("USER_SID", sid);
            userDetails.put("OLD_PASSWORD", oldPassword);
            userDetails.put("NEW_PASSWORD", newPassword);
            userDetails.put("DOMAIN_NAME", domainName);
            JSONArray colNames = new JSONArray();
            colNames.put("UPDATE_ALL_DC");
            JSONObject colValues = MFAUtil.getRequiredPCValues(requestObject.getLong("policyId"), colNames, "SSPPolicyGeneral");
            // UPDATE_ALL_DC is read from the policy's SSPPolicyGeneral settings and is null when
            // absent. userMustChangePassword instead gets "" in that case, because optString
            // without a default returns an empty string.
            String updateInAllDCs = colValues.optString("UPDATE_ALL_DC", null);
            ADHandler.changePassword(loginId, updateInAllDCs, userDetails);
            Hashtable<String,String> pwdDetails = new Hashtable<String,String>();
            pwdDetails.put("TEMP_PWD","-");//No I18N
            UserUtil.setUserPersonal(loginId, pwdDetails); // Update the temporary password details
            // Update password history
            PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("NEW_PASSWORD"), requestObject.getLong("policyId"));
        } catch (NativeException ne) {
            throw new ADSSPException(ne.getExceptionMsg());
        }catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            SSPSelfServiceQueueHandler.deleteFromSelfServiceQueue(userName, domainName, changePassword);
        }
    }
    
    /**
     * Follows the same steps as changePassword, but applies the change through
     * ADHandler.userMustChangePassword.
     */
    public static void userMustChangePassword(JSONObject requestObject) throws Exception {
        String domainName = requestObject.optString("domainName", null);
        String userName = requestObject.optString("loginName", null);
        try {
            String sid = UserUtil.getSID(domainName, userName);
            if (sid == null) {
                throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
            }
            SSPSelfServiceQueueHandler.addOperationToQueue(userName, domainName, changePassword);
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Hashtable userDetails = new Hashtable();
            userDetails.put("USER_NAME", userName);
            String userDN = (String) session.getAttribute("USER_DN");
            if (userDN == null) {
                userDN = UserUtil.getUserDNFrmDB(domainName, userName);
            }
            userDetails.put("USER_DN", userDN);
            userDetails.put("USER_SID", sid);
            String oldPassword = requestObject.optString("oldPassword", null);
            String newPassword = requestObject.optString("newPassword", null);
            userDetails.put("OLD_PASSWORD", oldPassword);
            userDetails.put("NEW_PASSWORD", newPassword);
            userDetails.put("DOMAIN_NAME", domainName);
            JSONArray colNames = new JSONArray();
            colNames.put("UPDATE_ALL_DC");
            JSONObject colValues = MFAUtil.getRequiredPCValues(requestObject.getLong("policyId"), colNames, "SSPPolicyGeneral");
            String updateInAllDCs = colValues.optString("UPDATE_ALL_DC");
            ADHandler.userMustChangePassword(loginId, updateInAllDCs, userDetails);
            // loginId is looked up again by user name and domain, replacing the session value.
            // When that lookup returns null, the TEMP_PWD update is skipped, but the history
            // update below still receives the null id.
            loginId = ADSSPUserHandler.getLoginId(userName,domainName);
            if(loginId != null) {
                Hashtable<String, String> pwdDetails = new Hashtable<String,String>();
                pwdDetails.put("TEMP_PWD","-");//No I18N
                UserUtil.setUserPersonal(loginId, pwdDetails); // Update the temporary password details
            }
            // Update password history
            PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("NEW_PASSWORD"), requestObject.getLong("policyId"));
        } catch (NativeException ne) {
            throw new ADSSPException(ne.getExceptionMsg());
        }catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            SSPSelfServiceQueueHandler.deleteFromSelfServiceQueue(userName, domainName, changePassword);
        }
    }

    /**
     * userDetails must hold USER_NAME, DOMAIN_NAME and USER_DN.
     */
    public static void unlockUser(Long loginId, String updateInAllDCs, Hashtable userDetails) throws Exception {
        try {
            SSPSelfServiceQueueHandler.addOperationToQueue((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), unlockAccount);
            boolean isLocked = UserUtil.isUserLockedOut((String) userDetails.get("DOMAIN_NAME"), loginId, (String) userDetails.get("USER_DN"));
            // An account that is not locked fails with an ADSSPException, and the directory unlock
            // is not attempted.
            if (!isLocked) {
                throw new ADSSPException("adssp.reset_unlock.accounts.unlock_acc.error_not_locked");
            }
            ADHandler.unlockUser(loginId, updateInAllDCs, userDetails);
        } catch (NativeException ne) {
            throw new ADSSPException(ne.getExceptionMsg());
        } finally {
            // Removes the unlock entry on every outcome, including the not-locked error.
            SSPSelfServiceQueueHandler.deleteFromSelfServiceQueue((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), unlockAccount);
        }

    }
}
