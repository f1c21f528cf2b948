package com.calvodex.ela.server.common.alerts.adapter;

import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.itsf.common.client.request.validator.RequestValidator;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the shared alert and correlation requests against the log part's roles: an
 * administrator may do everything; other users need the role action of the operation, as the
 * log part's own pages ask for. Alert views need alert view access (VIEW_ALL_ALERTS or
 * VIEW_GENERATED_ALERTS), correlation views VIEW_CORRELATION_REPORTS or
 * CREATE_MANAGE_CORRELATION_RULES, correlation rule changes CREATE_MANAGE_CORRELATION_RULES,
 * and every other alert operation (profiles, their editor data, import and export, ticketing
 * tools) MANAGE_ALERT_PROFILES.
 */
public class ELARequestValidator implements RequestValidator {

    private static final Logger LOGGER = Logger.getLogger(ELARequestValidator.class.getName());

    /** Operations of the alert list and alert details. */
    private static final Set<String> ALERT_VIEW_OPERATIONS = new HashSet<String>(Arrays.asList(
            "GET_ALERT_CATEGORY_DATA", "GET_ALERT", "GET_MORE_DETAILS", "GET_VIEW_FIELDS", "SAVE_VIEW_FIELDS", "GET_THRESHOLD_ALERTS"));

    /** mTCall names of the correlation data API. */
    private static final Set<String> CORRELATION_VIEW_OPERATIONS = new HashSet<String>(Arrays.asList(
            "getConfiguredActions", "collectActions", "getActionDetails", "getTotalCondition", "collectLeftPaneData",
            "collectCorrelationRuleInfo", "collectRuleCategories", "getRuleDetails", "getRuleHistory", "getGraphAndToolBarData",
            "getOverviewGraphAndToolBarData", "getOverviewTableData", "getAllColumns", "getRuleConditionHelpURL", "getExportInfo"));

    /** mTCall names of the correlation configuration API. */
    private static final Set<String> CORRELATION_MANAGE_OPERATIONS = new HashSet<String>(Arrays.asList(
            "enableDisableCorrRule", "addRemColumn", "createRule", "reConfigureRule", "enableDisableRule", "enableDisableAllRules",
            "enableDisableNotification", "updateRuleInfo", "deleteRule"));

    @Override
    public boolean isValidAction(Long userId, String operation) throws Exception {
        if (userId == null || operation == null) {
            return false;
        }
        UserAccessResource accessResource = UserAccessResource.getUserAccessResource(userId);
        if (accessResource.isUserInRole(RoleInfoUtil.getAdministratorRoleId())) {
            return true;
        }
        boolean isValid;
        if (ALERT_VIEW_OPERATIONS.contains(operation)) {
            isValid = AlertUtil.hasAlertViewAccess(accessResource);
        } else if (CORRELATION_VIEW_OPERATIONS.contains(operation)) {
            isValid = accessResource.isValidAction("VIEW_CORRELATION_REPORTS") || accessResource.isValidAction("CREATE_MANAGE_CORRELATION_RULES");
        } else if (CORRELATION_MANAGE_OPERATIONS.contains(operation)) {
            isValid = accessResource.isValidAction("CREATE_MANAGE_CORRELATION_RULES");
        } else {
            isValid = accessResource.isValidAction("MANAGE_ALERT_PROFILES");
        }
        if (!isValid) {
            LOGGER.log(Level.INFO, "Operation {0} not allowed for user {1}", new Object[]{operation, userId});
        }
        return isValid;
    }
}
