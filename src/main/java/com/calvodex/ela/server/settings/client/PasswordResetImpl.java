/*
 * After a password change, commits a technician update audit entry for the login name. The first
 * time the admin account changes its password, it sets ADMIN_PASSWORD_UPDATED to "true". It then
 * closes all sessions of that user in its domain.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.PasswordResetAdapter;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import org.json.JSONObject;

public class PasswordResetImpl implements PasswordResetAdapter {
    @Override
    public void postChangePassword(JSONObject userObject) throws Exception {
        String username = userObject.optString("LOGIN_NAME",null);
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.TECHNICIAN, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_TECHNICIAN",username, "ads.technician_audit.success.message").commitEntry(); //NO I18N
        String isAdminPasswordUpdated = (String) CommonUtil.getSysConfiguration("ADMIN_PASSWORD_UPDATED");
        // The name check ignores case, so "Admin" also counts as the admin account.
        if (username.equalsIgnoreCase("admin") && isAdminPasswordUpdated.equals("false")) { //NO I18N
            CommonUtil.updateSysConfiguration("ADMIN_PASSWORD_UPDATED", "true", true); //NO I18N
        }
        // If DOMAIN_NAME is absent, "EventLog Authentication" is used as the domain.
        AuthUtil.closeAllSessions(username, userObject.optString("DOMAIN_NAME", "EventLog Authentication")); //NO I18N
    }
}
