/*
 * Saves and reports the technician password and account lockout policy held by
 * PasswordPolicyManager. Saving stores the posted JSON and picks the reply text and audit key from
 * its isPasswordPolicy flag. It then answers with messageType and message fields. Viewing returns
 * the summary built by the public getSecurityPolicyDetail, which flattens the manager's rule,
 * profile and admin profile objects into one JSON object with derived complexity and lockout
 * flags.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.PasswordPolicyManager;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PasswordPolicySettingsHandler {
    private static volatile PasswordPolicySettingsHandler instance = null;

    private static Logger logger = Logger.getLogger( PasswordPolicySettingsHandler.class.getName());
    public static PasswordPolicySettingsHandler getInstance() {
        if(instance == null) {
            synchronized (PasswordPolicySettingsHandler.class) {
                if(instance == null) {
                    instance = new PasswordPolicySettingsHandler();
                }
            }
        }
        return instance;
    }

    public void savePasswordPolicy(HttpServletRequest request, HttpServletResponse response) {

        // The bundle and the default success text are obtained before the try, so the reply starts
        // as a success and only the catch turns it into a failure.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Boolean messageType = true;
        String message = rb.getString("dsp.TechnicianConfiguration.password_policy_updated_successfully");
        try {
            // The parameter must be a JSON string; a missing or malformed value throws in the
            // constructor below and is reported as a failure.
            String passPolicy = request.getParameter("passwordPolicy");

            JSONObject passPolicyObj = new JSONObject(passPolicy);
            // The policy is stored before the flag is read. JSON without isPasswordPolicy is
            // therefore saved but still reported and audited as a failure once getBoolean throws.
            PasswordPolicyManager.getInstance().setPasswordPolicy(passPolicyObj);

            boolean isPasswordPolicy = passPolicyObj.getBoolean("isPasswordPolicy");

            // A false flag marks the posted JSON as a lockout policy and switches both the reply
            // text and the audit key to their lockout variants.
            if(!isPasswordPolicy) {
                message = rb.getString("dsp.TechnicianConfiguration.lockout_policy_updated_successfully");
            }
            String auditText = isPasswordPolicy ? "dsp.admin.auditing.password_policy.update" : "dsp.admin.auditing.account_lockout_policy.update";
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION,
                    TechnicianActionsConstants.UPDATE, auditText, null, null, null, null, "DATASECURITY PLUS", request);

        } catch (Exception e) {
            messageType = false;
            logger.log(Level.SEVERE, "Error while updating password policy", e);
            message = e.getMessage();

            // The failure audit uses the password policy key and TROUBLE severity whichever kind
            // of policy was posted.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_TROUBLE,
                    TechnicianActionsConstants.UPDATE_FAIL, "dsp.admin.auditing.password_policy.update_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JSONObject resultantJson = new JSONObject();
        resultantJson.put("messageType", messageType);
        resultantJson.put("message", message);

        JsonResponse.getInstance().sendResponse(response, resultantJson.toString());
    }

    public void viewPasswordPolicy(HttpServletRequest request, HttpServletResponse response) {


        JSONObject resultantJson = new JSONObject();

        try {

            // On any error this key is left out and the reply is the empty object {}.
            resultantJson.put("passwordPolicy", getSecurityPolicyDetail());

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error while getting password policy", e);
        }

        JsonResponse.getInstance().sendResponse(response, resultantJson.toString());
    }

    public JSONObject getSecurityPolicyDetail() throws Exception{

        JSONObject passwordPolicy = new JSONObject();

        JSONObject passRuleObj = PasswordPolicyManager.getInstance().getPassRuleObj();
        passwordPolicy.put("minPassLength", passRuleObj.get("minPassLength"));

        // Complexity needs mixed case and at least one special character: reqdMixedCase true with
        // numSplChar 0 gives false.
        Boolean isComplex = passRuleObj.getBoolean("reqdMixedCase") && passRuleObj.getInt("numSplChar") > 0;
        passwordPolicy.put("complexity", isComplex);
        JSONObject passProfileObj = PasswordPolicyManager.getInstance().getPassProfileObj();
        passwordPolicy.put("passHistoryCount", (Object) passProfileObj.get("historyCount"));
        passwordPolicy.put("lockoutDuration", (Object) passProfileObj.get("lockoutDuration"));

        JSONObject accAdminProfileObj = PasswordPolicyManager.getInstance().getAccAdminProfileObj();
        // Lockout counts as enabled only for a positive attempt count.
        passwordPolicy.put("lockout", accAdminProfileObj.getInt("loginAttemptCount") > 0);

        Integer badLoginCount = (Integer) accAdminProfileObj.get("loginAttemptCount");
        // Negative counts are reported as 0, so -1 gives lockout false and loginAttemptCount 0.
        // The Integer cast requires the stored value to be an Integer.
        passwordPolicy.put("loginAttemptCount", badLoginCount < 0 ? 0 : badLoginCount);

        return passwordPolicy;
    }
}
