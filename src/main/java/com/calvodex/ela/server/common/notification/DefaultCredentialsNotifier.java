/*
 * Raises a notification when the built-in admin account still has its default password, or when
 * the admin user's mail ID is empty or a fixed placeholder. isNotificationAvailable looks up the
 * account, hashes the default password with the stored salt and algorithm, and compares the result
 * with the stored hash; it then checks the mail ID. getNotificationJSON picks the message and
 * action for whichever of the two cases hold. The result is kept under key "0" in the inherited
 * notifications object, which the constructor seeds empty and which is switched off with
 * IS_ENABLED false when nothing applies.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCredentialsNotifier extends ELANotifier {

    private static String notificationName = "DEFAULT_CREDENTIALS_NOTIFIER";
    /**
     * Domain, service and login name together identify the admin account passed to
     * AuthDBUtil.getAccountDO.
     */
    private static String domainName = "EventLog Authentication";
    private static String serviceName = "System";
    private static String loginName = "admin";
    private static String defaultPassword = "admin";
    private static final String NOT_CHANGED = "0";
    private static Logger logger = Logger.getLogger(DefaultCredentialsNotifier.class.getName());

    public DefaultCredentialsNotifier() {
        try {
            // Seeding key "0" lets the later getJSONObject calls that disable the entry find it; a
            // failure here is only logged.
            notifications.put(NOT_CHANGED, new JSONObject());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: DefaultCredentialsNotifier " + e.getMessage());
        }
    }

    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        Boolean isDefaultAdminPwd = false;
        Boolean isDefaultMailId = false;
        JSONObject obj = new JSONObject();
        // The mail ID is read before the demo check, so this lookup runs even in demo mode.
        String adminMailId = LaUtil.getInstance().getUserMailId(TechnicianUtil.getMickeyAdminID());
        // In demo mode the entry is disabled and false is returned without reading the account.
        if("true".equals(System.getProperty("demo"))){
            notifications.getJSONObject(NOT_CHANGED).put("IS_ENABLED",false);
            return isNotificationAvailable;
        }
        try {
            DataObject dobj = AuthDBUtil.getAccountDO(DefaultCredentialsNotifier.loginName ,DefaultCredentialsNotifier.serviceName ,DefaultCredentialsNotifier.domainName);
            // When no matching account is found, the password test is skipped and only the mail ID
            // decides.
            if(!dobj.isEmpty()){
                Row pwdRow = dobj.getFirstRow("AaaPassword");
                String pwdFrmDB = (String) pwdRow.get("PASSWORD");
                String salt = (String)pwdRow.get("SALT");
                String algorithm = (String)pwdRow.get("ALGORITHM");
                // Hashing the default with the row's own salt and algorithm means equal strings
                // show that the stored password is still the default.
                String encPwd=AuthUtil.getEncryptedPassword(defaultPassword, salt, algorithm);
                if (pwdFrmDB.equals(encPwd)) {
                    isDefaultAdminPwd = true;
                    isNotificationAvailable = true;
                }
                else{
                    // When the password has been changed, the entry is disabled here; the mail
                    // check below can still replace it with an enabled one.
                    notifications.getJSONObject("0").put("IS_ENABLED",false);
                }
            }
            // An empty mail ID counts as unset, the same as the placeholder, and the comparison
            // ignores case; a null mail ID would throw here and be handled by the catch below.
            if (adminMailId.isEmpty() || "default.admin@mail.example".equalsIgnoreCase(adminMailId)) {
                isDefaultMailId = true;
                isNotificationAvailable = true;
            }
            if(isNotificationAvailable){
                getNotificationJSON(isDefaultAdminPwd,isDefaultMailId,obj);
                // A freshly built object replaces the old entry, so no keys from an earlier result
                // linger.
                notifications.put("0",obj);
            }
        }
        catch (Exception ex)
        {
            // Any lookup or hashing failure is logged, and the flag is returned as it stood when
            // the failure happened.
            logger.log(Level.INFO, " ", ex);
        }
        return isNotificationAvailable;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        ((JSONObject)notifications).put(obj.optString("NOTIFICATION_ID", null),obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // This notifier handles no actions, so any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return this.notificationName;
    }

    /**
     * Fills obj for one of three cases: both defaults, password only, or mail only. For example, a
     * changed password with an empty mail ID gives the update-email message and the
     * updateAdminMailID action. The name, enabled and dismissable fields are set in every case.
     */
    private void getNotificationJSON(Boolean isDefaultAdminPwd,Boolean isDefaultMailId,JSONObject obj)
            throws JSONException
    {
        obj.put("ICON", NotificationConstants.Icon.CRITICAL);
        if(isDefaultAdminPwd && isDefaultMailId){
            obj.put("MESSAGE","ela.notification_center.change_default_credentials_both");
            obj.put("ACTION_TEXT","ember_update");
            obj.put("ACTION","configureAdminCredentials");
        }
        else if(isDefaultAdminPwd) {
            obj.put("MESSAGE", "ela.notification_center.change_default_credentials");
            obj.put("ACTION_TEXT", "ela.notification_center.update_password");
            obj.put("ACTION", "configureAdminCredentials");
        }
        else if(isDefaultMailId){
            obj.put("MESSAGE", "ela.notification_center.default_admin_mailID");
            obj.put("ACTION_TEXT", "ela.notification_center.update_email");
            obj.put("ACTION", "updateAdminMailID");
        }
        obj.put("NOTIFICATION_NAME", notificationName);
        obj.put("IS_ENABLED", true);
        obj.put("IS_DISMISSABLE", true);
    }
}
