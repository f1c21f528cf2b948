/*
 * Writes technician audit entries for changes to endpoint settings. The message key is built from
 * the setting type, the optional action, the default flag and the outcome, and the action id comes
 * from the EndpointTechnicianAction given, or from the plain update ids when it is null. Callers
 * usually map a profile operation string to an action with getActionForOperation first. Errors
 * while writing are logged and never reach the caller, so a failed audit entry does not undo the
 * audited operation.
 */
package com.managenegine.datasecurityplus.endpoint.modules.internalauditing;

import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Technician audit entries of the endpoint settings. The message is the key
 * dsp.endpoint.technician_audit.TYPE[.ACTION].success|failure (the default profiles get .default),
 * with the names involved as the target.
 */
public class EndpointInternalAuditingUtil {

    private static final Logger LOGGER = Logger.getLogger(EndpointInternalAuditingUtil.class.getName());

    /** The action an operation on profiles (enable, disable, delete) is audited as. */
    public static EndpointTechnicianAction getActionForOperation(String operation) {
        // Only the operation delete, in any case, maps to DELETE; enable, disable, any other text
        // and null all map to UPDATE.
        if ("delete".equalsIgnoreCase(operation)) {
            return EndpointTechnicianAction.DELETE;
        }
        return EndpointTechnicianAction.UPDATE;
    }

    public static void handleEndpointTechnicianLog(EndpointActionType actionType, EndpointTechnicianAction action, boolean isSuccess, boolean isDefault, HttpServletRequest request, String... targets) {
        try {
            // For example POLICY with CREATE, success and not default gives
            // dsp.endpoint.technician_audit.policy.create.success.
            StringBuilder message = new StringBuilder("dsp.endpoint.technician_audit.").append(actionType.name().toLowerCase(Locale.ENGLISH));
            if (action != null) {
                message.append('.').append(action.name().toLowerCase(Locale.ENGLISH));
            }
            if (isDefault) {
                message.append(".default");
            }
            message.append(isSuccess ? ".success" : ".failure");
            // Without an action the entry is recorded under the update ids, UPDATE on success and
            // UPDATE_FAIL on failure.
            Long actionId = action == null ? (isSuccess ? TechnicianActionsConstants.UPDATE : TechnicianActionsConstants.UPDATE_FAIL) : action.actionId(isSuccess);
            // The first target is the main target; for example targets P1, A and B give target P1
            // and sub-target A,B; a single target gives a null sub-target.
            String target = targets == null || targets.length == 0 ? null : targets[0];
            String subTarget = targets == null || targets.length < 2 ? null : String.join(",", java.util.Arrays.copyOfRange(targets, 1, targets.length));
            // Success is logged with attention severity and failure with trouble severity.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ENDPOINT_MODULE,
                    isSuccess ? InternalAuditing.SEVERITY_ATTENTION : InternalAuditing.SEVERITY_TROUBLE, actionId,
                    message.toString(), subTarget, target, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Endpoint technician audit not written", ex);
        }
    }
}
