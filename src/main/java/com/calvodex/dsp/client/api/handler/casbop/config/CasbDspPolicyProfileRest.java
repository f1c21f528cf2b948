/*
 * Servlet handlers that load and save policy profile configuration, with every save attempt
 * recorded in internal auditing. getProfileConfiguration passes the request JSON to
 * CasbDspPolicyManager and replies with its result, or with a failure alert built from the
 * exception. saveProfileConfiguration reads the profile names and the new and duplicate flags from
 * the request before saving, then sends a success or failure alert and writes a matching audit
 * entry. Both reply through CasbCommonRest, and callers share one instance from getInstance.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;
import com.me.dsp.casb.op.component.config.policy.CasbDspPolicyManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbDspPolicyProfileRest {
    private static Logger logger = Logger.getLogger(CasbDspPolicyProfileRest.class.getName());
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CasbDspPolicyProfileRest instance = null;

    public CasbDspPolicyProfileRest() {
    }

    public static CasbDspPolicyProfileRest getInstance() {
        if (instance == null) {
            synchronized(CasbDspPolicyProfileRest.class) {
                if (instance == null) {
                    instance = new CasbDspPolicyProfileRest();
                }
            }
        }

        return instance;
    }

    public void getProfileConfiguration(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();

        try {
            JSONObject requestJSON = CasbClientUtils.getJson(request);
            resultJson = CasbDspPolicyManager.getPProfileConfigJsonForUI(requestJSON);
        } catch (Exception e) {
            logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            // The alert built from the exception replaces the empty default, so a reply is still
            // sent after an error.
            resultJson = CasbClientUtils.getFailureAlertJSON(e);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void saveProfileConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJson;
        // Precondition: the request must hold profile_config with profile_name, plus profile_id;
        // these reads sit outside the try, so a missing key throws to the caller before any save,
        // reply or audit.
        JSONObject requestJson = CasbClientUtils.getJson(request);
        String profileName = ((JSONObject)requestJson.get("profile_config")).getString("profile_name");
        // Unlike profile_name, the old name is optional and read with optString.
        String oldProfileName = ((JSONObject)requestJson.get("profile_config")).optString("oldProfileName");
        // The key is profile_id after lowercasing; only a value equal to the string new counts as
        // a create, and any other id is treated as an update.
        boolean isNewProfile = requestJson.get("PROFILE_ID".toLowerCase()).equals("new");
        // optBoolean gives false when isDuplicated is absent.
        boolean isDuplicated = requestJson.optBoolean("isDuplicated");

        try {
            JSONObject savedPorfile = CasbDspPolicyManager.saveProfileConfiguration(requestJson);
            responseJson = CasbClientUtils.getSuccessAlertJSON(I18NUtils.getInstance().getString("dsp.admin.config.policy_profile.success_msg"));
            responseJson.put("savedProfile", savedPorfile);
            // The action id follows only isNewProfile, while the message prefers the duplicate
            // key; for example, a duplicate sent with profile_id new records CREATE with
            // duplicate_policy.create_success.
            Long actionId = isNewProfile ? TechnicianActionsConstants.CREATE : TechnicianActionsConstants.UPDATE;
            String taMessage = null;
            if (isDuplicated) {
                taMessage = "dsp.admin.config.policy.ta.duplicate_policy.create_success";
            } else {
                taMessage = isNewProfile ? "dsp.admin.config.policy.ta.create_success" : "dsp.admin.config.policy.ta.update_success";
            }

            // Success is audited at attention severity with both the old and new profile names.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE, InternalAuditing.SEVERITY_ATTENTION, actionId, taMessage, oldProfileName, profileName, null, null, "DATASECURITY PLUS", request);
        } catch (Exception e) {
            logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            responseJson = CasbClientUtils.getFailureAlertJSON(e);
            // On failure the action and message depend only on isNewProfile, so a failed duplicate
            // is audited as a plain create or update failure.
            Long actionId = isNewProfile ? TechnicianActionsConstants.CREATE_FAIL : TechnicianActionsConstants.UPDATE_FAIL;
            String taMessage = isNewProfile ? "dsp.admin.config.policy.ta.create_fail" : "dsp.admin.config.policy.ta.update_fail";
            // Trouble severity, and null in place of the old name.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CP_MODULE, InternalAuditing.SEVERITY_TROUBLE, actionId, taMessage, null, profileName, null, null, "DATASECURITY PLUS", request);
        }

        CasbCommonRest.getInstance().sendResponse(response, responseJson.toString());
    }
}
