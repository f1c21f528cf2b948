/*
 * Creates, reconfigures, enables, disables and deletes correlation rules and custom correlation
 * actions. It builds or edits persistence DataObjects and then notifies the rule handler, the
 * notification manager, diagnostics and the technician audit log. A rule save goes from request
 * JSON through fillActionConfigurations, which writes configured actions, timing rows, condition
 * groups and conditions, and then through fillCorrSharedLinks for cross-action field links. New
 * rules also pass through fillCorrTableViewConfig and fillAlertNotificationInfo before one
 * persistence update. The helpers only change the DataObject they are given, so a persistence
 * write must follow them; failures surface as a false return or a BaseStatusCode, depending on the
 * entry point.
 */
package com.calvodex.ela.server.correlation.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.notification.CorrNFProfile;
import com.calvodex.ela.server.correlation.notification.CorrNFProfileHandler;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;
import com.calvodex.ela.server.correlation.util.AlertCriteriaAdapterUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and one static limit, so there is no per-instance state; each method
 * works on DataObjects passed in or loaded during the call.
 */
public class CorrelationConfigHandler {

    /**
     * Upper bound on an action's THRESHOLD_HITS, checked in fillActionConfigurations: 999 is
     * accepted and 1000 is rejected. It is not final, so it is mutable state shared by every
     * caller.
     */
    private static int maximum_threshold_hits = 999;

    /**
     * Reads RULE_ID as an array, loads those rules' info rows, applies only the DESCRIPTION change
     * through getUpdatedRuleInfoDobj and writes the result in one update. Any failure, including a
     * missing or non-numeric RULE_ID entry, is printed and reported as false rather than thrown;
     * locale and userID are not read.
     */
    public static boolean updateCorrelationInfo(JSONObject jsonObject, Locale locale, Long userID) throws JSONException {
        try {
            Long[] ruleId = jsonArrayToLongarray(jsonObject.getJSONArray("RULE_ID"));

            DataObject dobj = CorrelationUtil.getCorrelationRuleInfoDO(ruleId);
            PersistenceDBUtil.getPersistence().update(getUpdatedRuleInfoDobj(jsonObject, dobj));
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    /**
     * Edits one existing rule: it loads the rule's complete data, applies the description,
     * rebuilds its actions, persists, then notifies dependent components. System-generated rules
     * are refused with status 7426 after loading but before anything is written. Status codes
     * raised by helpers, such as the threshold or condition checks, reach the caller unchanged;
     * every other failure becomes 7427.
     */
    public static CorrRuleConfigData reConfigureCorrelationRule(JSONObject jsonObject, Locale locale, Long userID, boolean isActivityRule) throws BaseStatusCode {
        try {
            Long ruleId = jsonObject.getLong("RULE_ID");
            // The description is applied to the loaded object right after loading, before the
            // system-generated check.
            DataObject dobj = getUpdatedRuleInfoDobj(jsonObject, CorrelationUtil.getCorrelationRuleCompleteData(ruleId));
            Row ruleInfo = dobj.getFirstRow("CorrRuleInfo");

            if ((Boolean) ruleInfo.get("IS_SYSTEMGENERATED")) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            // Action rows are removed, updated and added only in the in-memory object here;
            // nothing reaches the database until the update that follows.
            CorrRuleConfigData configData = updateActionAndGetDeletedAction(jsonObject, ruleInfo, dobj);
            Set<Long> deletedActionSet = configData.getDeletedActionIDSet();
            PersistenceDBUtil.getPersistence().update(dobj);

            // The alert mail content is rebuilt only when the request sets CONF_CHANGED; an absent
            // flag counts as false.
            if (jsonObject.optBoolean("CONF_CHANGED", false)) {
                CorrelationNotificationHandler.getInstance().reconfigureAlertMailContent(ruleId);
            }

            if (configData != null) {
                CorrelationDiagnosticsDataContainer.updateContainerAfterReConfigureRule(ruleId);
            }

            // The post-modification hook receives the ACTION_IDs of removed configured actions, or
            // null when no set was returned, and the rule's stored STATUS mapped back to a
            // CorrelationStatus.
            CorrelationRuleHandler.postRuleModificationCall(ruleId, deletedActionSet != null ? deletedActionSet.toArray(new Long[deletedActionSet.size()]) : null, CorrelationStatus.getStatus((Long) ruleInfo.get("STATUS")));

            // Activity rules skip the technician audit entry; other rules log an UPDATE under the
            // rule's display name.
            if (configData != null && !isActivityRule) {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_RULE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_CORRELATION_RULE", (String) ruleInfo.get("RULE_DISPLAY_NAME"), "ads.technician_audit.success.message").commitEntry();
            }

            return configData;
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception exp) {
        }

        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Creates a rule from request JSON in a single DataObject: the CorrRuleInfo row, omitted-user
     * links, configured actions, shared links, table-view columns and an alert notification
     * profile, all written by one persistence update. A name that checkBeforeSave flags is
     * rejected with 7938 before anything is built. Status codes from helpers pass through; other
     * failures are printed and become 7427.
     */
    public static boolean addNewCorrelationRule(JSONObject jsonObject, UserAccessResource accessControl, Locale locale) throws BaseStatusCode {
        try {
            if (AlertProfileActionHandler.checkBeforeSave(jsonObject.optString("RULE_NAME", null), locale)) {
                throw BaseStatusCode.getBaseStatusCode(7938);
            }

            DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
            // New rules start editable, user-made, enabled and in the default rule category, with
            // the caller as author.
            Row ruleInfo = new Row("CorrRuleInfo");
            ruleInfo.set("AUTHOR", accessControl.getUserID());
            ruleInfo.set("RULE_DISPLAY_NAME", jsonObject.optString("RULE_NAME", null));
            ruleInfo.set("DESCRIPTION", jsonObject.optString("DESCRIPTION", null));
            ruleInfo.set("IS_EDITABLE", Boolean.TRUE);
            ruleInfo.set("IS_SYSTEMGENERATED", Boolean.FALSE);
            ruleInfo.set("STATUS", CorrelationStatus.ENABLE.getValue());
            ruleInfo.set("CATEGORY_ID", CorrelationUtil.getDefaultCategory("CorrRuleCategory", "ela.correlation.categories.rule.0", "CATEGORY_ID"));
            dobj.addRow(ruleInfo);

            // The RULE_ID read from the new, not yet persisted row is the link value for the
            // omitted-user rows and for the later child rows.
            CorrelationUtil.addUserAndRulesForOmitted(dobj, accessControl.getUserID(), ruleInfo.get("RULE_ID"));

            JSONArray actionConfig = jsonObject.getJSONArray("ACTIONS");
            JSONObject sharedLinkConfig = null;
            // SHARED_LINKS arrives as a JSON string, not a nested object; an absent key gives
            // null, so no shared links are filled.
            String sharedLinksJSONString = jsonObject.optString("SHARED_LINKS", null);

            if (sharedLinksJSONString != null) {
                sharedLinkConfig = new JSONObject(sharedLinksJSONString);
            }

            // Field and condition metadata is loaded once and shared by the action fill and the
            // table-view fill, which both look up fields and condition types in it.
            DataObject fieldConditionDobj = CorrelationUtil.getCompleteFieldData();

            // actionMap maps each ACTION_ID to its new CONFIG_ID; the table-view step needs it to
            // tie the chosen columns to configured actions.
            Map<Long, Long> actionMap = fillActionConfigurations(actionConfig, sharedLinkConfig, ruleInfo, dobj, fieldConditionDobj);

            fillCorrTableViewConfig(ruleInfo.get("RULE_ID"), actionMap, dobj, fieldConditionDobj);

            // -1002 is passed through as the notification TYPE of the rule's own profile.
            fillAlertNotificationInfo(jsonObject.optString("RULE_NAME", null), accessControl.getUserID(), -1002, ruleInfo.get("RULE_ID"), dobj);

            // The returned object is kept because the ids read next are taken from it.
            dobj = PersistenceDBUtil.getPersistence().update(dobj);

            // This object holds a single rule row and a single NotificationType row, so
            // getFirstValue yields this rule's ids.
            Long ruleID = (Long) dobj.getFirstValue("CorrRuleInfo", "RULE_ID");
            Long notifID = (Long) dobj.getFirstValue("NotificationType", "NOTIFID");

            // The rule's own alert profile is kept disabled in the notification manager
            NotificationManager.getInstance().changeProfNotificationStatus(notifID, false);

            // The rule is registered at runtime only after the database write has succeeded.
            CorrelationRuleHandler.postRuleAddCall(ruleID);

            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_RULE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_CREATE_CORRELATION_RULE", jsonObject.optString("RULE_NAME"), "ads.technician_audit.success.message").commitEntry();
            return true;
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Reconciles a rule's stored actions with the request's ACTIONS array. Entries that carry
     * CONFIG_ID are kept, and every stored CorrConfiguredActions row whose CONFIG_ID is not among
     * them is deleted, with its ACTION_ID recorded. fillActionConfigurations then updates the kept
     * entries, adds the entries that have no CONFIG_ID and fills UIDMap from ACTION_UID to
     * CONFIG_ID. Example: stored configs 5 and 6 and a request naming only 5 plus one new entry
     * deletes 6, updates 5 and adds one row.
     */
    private static CorrRuleConfigData updateActionAndGetDeletedAction(JSONObject ruleConfig, Row rulInfo, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
        Set<Long> notDeletedConfigID = new HashSet<>();
        Set<Long> deletedActionID = new HashSet<>();
        Map<String, Long> UIDMap = new HashMap<>();

        JSONArray actionConfig = ruleConfig.getJSONArray("ACTIONS");

        for (int index = 0; index < actionConfig.length(); index++) {
            JSONObject actionInfo = actionConfig.getJSONObject(index);
            if (actionInfo.has("CONFIG_ID")) {
                notDeletedConfigID.add(actionInfo.getLong("CONFIG_ID"));
            }
        }

        // The NOT_IN criteria picks the stored configured actions that the request no longer
        // lists; they are deleted only in memory here.
        Criteria delCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), notDeletedConfigID.toArray(new Long[notDeletedConfigID.size()]), QueryConstants.NOT_IN);
        Iterator<?> deletedActionsItr = dobj.getRows("CorrConfiguredActions", delCriteria);

        while (deletedActionsItr.hasNext()) {
            Row deletedAction = (Row) deletedActionsItr.next();
            dobj.deleteRow(deletedAction);
            deletedActionID.add((Long) deletedAction.get("ACTION_ID"));
        }

        JSONObject sharedLinkConfig = null;
        // Here an absent SHARED_LINKS yields an empty string, which counts as no links; adding a
        // rule uses a null default instead.
        String sharedLinksJSONString = ruleConfig.optString("SHARED_LINKS");

        if (!sharedLinksJSONString.isEmpty()) {
            sharedLinkConfig = new JSONObject(sharedLinksJSONString);
        }

        DataObject fieldConditionDobj = CorrelationUtil.getCompleteFieldData();
        fillActionConfigurations(actionConfig, sharedLinkConfig, UIDMap, rulInfo, dobj, fieldConditionDobj);

        // Returns the ACTION_UID to CONFIG_ID map together with the ACTION_IDs of the deleted
        // rows; kept and added actions are not in the deleted set.
        return CorrRuleConfigData.getCorrRuleConfigData(UIDMap, deletedActionID);
    }

    /**
     * Adds, without persisting, the rows that give a rule its alert profile: a criteria named
     * after the rule, one fixed expression on the EventLog EnableHostsStatus column, their link, a
     * NotificationType, a POPUP delivery setting, the owning user and the rule mapping. Each row
     * after the criteria takes its CRIT_ID or NOTIFID from the criteria row's CRIT_ID, so they all
     * share one id. The profile starts with STATUS 0, one occurrence, interval 1 and High
     * criticality.
     */
    public static void fillAlertNotificationInfo(String ruleName, long userID, long notifType, Object ruleID, DataObject dobj) throws DataAccessException {
        Row criteria_row = new Row("LACriteria");
        criteria_row.set("CRITERIA_NAME", ruleName);
        dobj.addRow(criteria_row);

        Row expression_row = new Row("LAExpression");
        expression_row.set("TABLE_NAME", "EventLog");
        expression_row.set("COLUMN_NAME", "EnableHostsStatus");
        expression_row.set("COMPARATOR", "=");
        expression_row.set("VALUE", "true");
        dobj.addRow(expression_row);

        Row row = new Row("LACriteria2Expressions");
        row.set("CRIT_ID", criteria_row.get("CRIT_ID"));
        row.set("EXP_ID", expression_row.get("EXP_ID"));
        dobj.addRow(row);

        row = new Row("NotificationType");
        row.set("NOTIFID", criteria_row.get("CRIT_ID"));
        row.set("NOTIFNAME", ruleName);
        row.set("TYPE", notifType);
        row.set("NOOFOCCURRENCE", 1);
        row.set("NOTIFINTERVAL", 1);
        row.set("STATUS", 0);
        row.set("CRITICALITY", "High");
        row.set("TRIGGERTIME", 0);
        dobj.addRow(row);

        row = new Row("NotfnConfigType");
        row.set("NOTIFID", criteria_row.get("CRIT_ID"));
        row.set("NOTIFTYPE", "POPUP");
        dobj.addRow(row);

        row = new Row("UserToNotificationType");
        row.set("NOTIFID", criteria_row.get("CRIT_ID"));
        row.set("USER_ID", userID);
        dobj.addRow(row);

        Row mappingRow = new Row("CorrNotificationMapping");
        mappingRow.set("NOTIFID", criteria_row.get("CRIT_ID"));
        mappingRow.set("RULE_ID", ruleID);
        dobj.addRow(mappingRow);
    }

    /**
     * Convenience overload for callers that do not need the ACTION_UID to CONFIG_ID map; it passes
     * a fresh map that is then thrown away.
     */
    public static Map<Long, Long> fillActionConfigurations(JSONArray actionConfig, JSONObject sharedLinkConfig, Row rulInfo, DataObject dobj, DataObject fieldConditionDobj) throws JSONException, DataAccessException, BaseStatusCode {
        return fillActionConfigurations(actionConfig, sharedLinkConfig, new HashMap<>(), rulInfo, dobj, fieldConditionDobj);
    }

    /**
     * Writes each entry of actionConfig into dobj as a CorrConfiguredActions row and a
     * CorrActionDynamics row, plus CorrActionGroups with CorrActionConditions and their
     * type-specific rows, and then adds shared links. An entry with CONFIG_ID edits the existing
     * rows, which must already be loaded in dobj, and replaces its groups; an entry without one
     * gets new rows with generated ids. It returns ACTION_ID to CONFIG_ID and also fills
     * actionUID2ConfigMap, keyed by ACTION_UID or by null when that key is absent. When two
     * entries share an ACTION_ID, the later entry's CONFIG_ID wins in the returned map.
     */
    public static Map<Long, Long> fillActionConfigurations(JSONArray actionConfig, JSONObject sharedLinkConfig, Map<String, Long> actionUID2ConfigMap, Row rulInfo, DataObject dobj, DataObject fieldConditionDobj) throws JSONException, DataAccessException, BaseStatusCode {
        Map<Long, Long> actionMap = new HashMap<>();
        // Collects, per CONFIG_ID, the FIELD_IDs used with operation 103, so fillCorrSharedLinks
        // can refuse links on those fields.
        Map<Long,List<Long>> nonUniqueMap = new HashMap<>();

        for (int index = 0; index < actionConfig.length(); index++) {
            JSONObject actionData = actionConfig.getJSONObject(index);

            // The check uses optInt's default of 0, so an entry without THRESHOLD_HITS passes it.
            if (actionData.optInt("THRESHOLD_HITS") > maximum_threshold_hits) {
                throw BaseStatusCode.getBaseStatusCode(12291); //Creation of Valued Action(s) with threshold hits more than '999' is restricted.
            }

            Boolean isUpdate = actionData.has("CONFIG_ID");
            Row configuredAction = null;
            Row actionDynamics = null;

            if (isUpdate) {
                // The existing configured-action row is looked up by the request's CONFIG_ID, and
                // the dynamics row by the same value in ACTION_CONFIG_ID.
                Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionData.get("CONFIG_ID"), QueryConstants.EQUAL);
                configuredAction = dobj.getRow("CorrConfiguredActions", criteria);

                criteria = new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), actionData.get("CONFIG_ID"), QueryConstants.EQUAL);
                actionDynamics = dobj.getRow("CorrActionDynamics", criteria);

                criteria = new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), actionData.get("CONFIG_ID"), QueryConstants.EQUAL);
                // All groups of an updated action are removed, so the request's groups are written
                // again from scratch with fresh GROUP_IDs.
                dobj.deleteRows("CorrActionGroups", criteria);
            } else {
                configuredAction = new Row("CorrConfiguredActions");
                // Ids are generated at once because CONFIG_ID is needed right away as the dynamics
                // row's key and later as the parent of the groups.
                DataAccess.generateValues(configuredAction);
                configuredAction.set("RULE_ID", rulInfo.get("RULE_ID"));
                configuredAction.set("ACTION_ID", actionData.getLong("ACTION_ID"));

                actionDynamics = new Row("CorrActionDynamics");
                actionDynamics.set("ACTION_CONFIG_ID", configuredAction.get("CONFIG_ID"));
            }

            // CONFIG_ORDER follows the entry's position in the array, so reordering the request
            // reorders the actions; the third entry, for example, gets 2.
            configuredAction.set("CONFIG_ORDER", index);

            actionDynamics.set("FOLLOWEDBY_TIME", actionData.opt("FOLLOWEDBY_TIME"));
            // A missing THRESHOLD_HITS is stored as 1, while FOLLOWEDBY_TIME and THRESHOLD_TIME
            // are stored as given, or null when absent.
            actionDynamics.set("THRESHOLD_HITS", actionData.optInt("THRESHOLD_HITS", 1));
            actionDynamics.set("THRESHOLD_TIME", actionData.opt("THRESHOLD_TIME"));

            // GROUPS is required; a missing key throws JSONException and aborts the whole fill.
            JSONArray groups = actionData.getJSONArray("GROUPS");

            for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                JSONObject group = groups.getJSONObject(groupIndex);

                Row groupRow = new Row("CorrActionGroups");
                DataAccess.generateValues(groupRow);
                groupRow.set("ACTION_CONFIG_ID", configuredAction.get("CONFIG_ID"));
                // The group and condition order fields are zero-based positions in their arrays;
                // LINK_TO_PREV defaults to 0.
                groupRow.set("GROUP_ORDER", groupIndex);
                groupRow.set("LINK_TO_PREV", group.optInt("LINK_TO_PREV", 0));
                dobj.addRow(groupRow);

                JSONArray conditions = group.getJSONArray("CONDITIONS");

                for (int conditionIndex = 0; conditionIndex < conditions.length(); conditionIndex++) {
                    JSONObject condition = conditions.getJSONObject(conditionIndex);

                    Row conditionRow = new Row("CorrActionConditions");
                    DataAccess.generateValues(conditionRow);
                    conditionRow.set("GROUP_ID", groupRow.get("GROUP_ID"));
                    conditionRow.set("FIELD_ID", condition.getLong("FIELD_ID"));
                    conditionRow.set("CONDITION_ORDER", conditionIndex);
                    conditionRow.set("LINK_TO_PREV", condition.optInt("LINK_TO_PREV", 0));

                    // Each condition is checked against the loaded metadata for its TYPE,
                    // OPERATION, FIELD_ID and the entry's ACTION_ID before its own rows are added.
                    // The first invalid condition aborts with 12292, and rows added so far stay
                    // only in the in-memory object.
                    if(!CorrelationUtil.isValidOperation(fieldConditionDobj, condition.getInt("TYPE"), condition.getInt("OPERATION"), condition.getLong("FIELD_ID"), actionData.getLong("ACTION_ID"))) {
                        throw BaseStatusCode.getBaseStatusCode(12292);  // To Show correct alert message for invalid condition.
                    }

                    // TYPE 0 adds a CorrCondnComparisons row with CRITERIA_STRING, TYPE 1 a
                    // CorrCondnUniqueConstrain row, and TYPE 3 a corrRangeCondnComparisons row
                    // whose bounds come from CRITERIA_STRING_1 and CRITERIA_STRING_2. Any other
                    // TYPE adds only the condition row itself.
                    switch (condition.getInt("TYPE")) {
                        case 0:
                            Row comparisonRow = new Row("CorrCondnComparisons");
                            comparisonRow.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                            comparisonRow.set("CRITERIA_STRING", condition.optString("CRITERIA_STRING", null));
                            dobj.addRow(comparisonRow);
                            break;

                        case 1:
                            Row uniqueRow = new Row("CorrCondnUniqueConstrain");
                            uniqueRow.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                            dobj.addRow(uniqueRow);
                            break;

                        case 3:
                            Row rangeFieldRow = new Row("corrRangeCondnComparisons");
                            rangeFieldRow.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                            rangeFieldRow.set("FROM_CRITERIA_STRING", condition.optString("CRITERIA_STRING_1", null));
                            rangeFieldRow.set("TO_CRITERIA_STRING", condition.optString("CRITERIA_STRING_2", null));
                            dobj.addRow(rangeFieldRow);
                            break;
                    }

                    int operation = condition.getInt("OPERATION");

                    // non-unique operation
                    if(operation == 103) {
                        // computeIfAbsent creates the list at this configured action's first such
                        // condition; later ones add to it.
                        List<Long> nonUniqueFields = nonUniqueMap.computeIfAbsent((Long) configuredAction.get("CONFIG_ID"), k -> new ArrayList<>());
                        nonUniqueFields.add(condition.getLong("FIELD_ID"));
                    }

                    conditionRow.set("OPERATION", operation);

                    // The condition row is added after its type row, but both carry the
                    // CONDITION_ID that was generated earlier.
                    dobj.addRow(conditionRow);
                }
            }

            // Updated rows are marked as changed, while new rows are added only now, after their
            // children already refer to their ids.
            if (isUpdate) {
                dobj.updateRow(configuredAction);
                dobj.updateRow(actionDynamics);
            } else {
                dobj.addRow(configuredAction);
                dobj.addRow(actionDynamics);
            }

            actionMap.put(actionData.getLong("ACTION_ID"), (Long) configuredAction.get("CONFIG_ID"));
            actionUID2ConfigMap.put(actionData.optString("ACTION_UID", null), (Long) configuredAction.get("CONFIG_ID"));
        }

        // Shared links are filled after the loop, so every ACTION_UID, including those of actions
        // later in the array, already resolves to a CONFIG_ID.
        fillCorrSharedLinks(dobj, fieldConditionDobj, actionUID2ConfigMap, sharedLinkConfig, nonUniqueMap);
        return actionMap;
    }

    /**
     * Reads sharedLinkConfig as a map from action UID to field id to linked action UID, where each
     * linked entry is an object with fieldId and isImplied. Each link is stored as a
     * CorrConditionLinkedFields row. The link hangs on a condition of the source action that uses
     * the field with the OPERATION of the NoSqlIndexCriteria row of TYPE 2; when there is none, a
     * new group with one such condition is created. Example: {"a1":{"15":{"a2":{"fieldId":22}}}}
     * links field 15 of a1's configured action to field 22 of a2's. A null config adds nothing.
     */
    private static void fillCorrSharedLinks(DataObject dobj, DataObject fieldConditionDobj, Map<String, Long> actionUID2ConfigMap, JSONObject sharedLinkConfig, Map<Long,List<Long>> nonUniqueMap) throws BaseStatusCode {
        if (sharedLinkConfig == null) {
            return;
        }

        Iterator<?> iter = sharedLinkConfig.keys();

        while (iter.hasNext()) {
            // action map
            try {
                String actionUID = (String) iter.next();
                Long actionConfigID = actionUID2ConfigMap.get(actionUID);
                // This is null when the action has no operation-103 conditions, and the checks
                // below then find nothing to refuse.
                List<Long> nonUniqueFields = nonUniqueMap.get(actionConfigID);

                // field map of action
                JSONObject fieldLinks = sharedLinkConfig.getJSONObject(actionUID);
                Iterator<?> fieldLinkIter = fieldLinks.keys();

                while (fieldLinkIter.hasNext()) {
                    String fieldId = (String) fieldLinkIter.next();
                    // JSON object keys are strings, so the field id is parsed; a non-numeric key
                    // throws and ends in 7427 through the generic catch.
                    Long fieldConfigId = Long.parseLong(fieldId);

                    JSONObject linkedActionList = fieldLinks.getJSONObject(fieldId);
                    Iterator linkedActionIter = linkedActionList.keys();

                    // A field that this action uses with operation 103 cannot be the source of a
                    // link; 12293 is raised only when at least one linked action is listed for it.
                    if(nonUniqueFields != null && nonUniqueFields.contains(fieldConfigId) && linkedActionIter.hasNext()) {
                        throw BaseStatusCode.getBaseStatusCode(12293);
                    }

                    if (linkedActionIter.hasNext()) {
                        Criteria criteria = new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
                        // Only the groups of this configured action are searched, in the order the
                        // DataObject returns them, and the first matching condition is reused.
                        Iterator<?> groups = dobj.getRows("CorrActionGroups", criteria);

                        Long linkedConditionId = null;
                        // The operation used for link conditions is taken from the
                        // NoSqlIndexCriteria row with TYPE 2 in the loaded metadata.
                        Row conditionType = fieldConditionDobj.getRow("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteria", "TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));

                        while (groups.hasNext()) {
                            Row row = (Row) groups.next();
                            Long groupId = (Long) row.get("GROUP_ID");

                            Criteria criteria1 = new Criteria(Column.getColumn("CorrActionConditions", "GROUP_ID"), groupId, QueryConstants.EQUAL);
                            criteria1 = criteria1.and(new Criteria(Column.getColumn("CorrActionConditions", "OPERATION"), conditionType.get("OPERATION"), QueryConstants.EQUAL));
                            criteria1 = criteria1.and(new Criteria(Column.getColumn("CorrActionConditions", "FIELD_ID"), fieldConfigId, QueryConstants.EQUAL));

                            Row conditionRow = dobj.getRow("CorrActionConditions", criteria1);

                            if (conditionRow != null) {
                                linkedConditionId = (Long) conditionRow.get("CONDITION_ID");
                                break;
                            }
                        }

                        if (linkedConditionId == null) {
                            // The new group gets order 0 and REPRESENTATION_TYPE 1 and holds only
                            // the link condition, so a link can be stored even when the request
                            // had no condition on this field.
                            Row groupRow = new Row("CorrActionGroups");
                            DataAccess.generateValues(groupRow);

                            groupRow.set("ACTION_CONFIG_ID", actionConfigID);
                            groupRow.set("GROUP_ORDER", 0);
                            groupRow.set("LINK_TO_PREV", 0);
                            groupRow.set("REPRESENTATION_TYPE", 1);

                            dobj.addRow(groupRow);

                            Row conditionRow = new Row("CorrActionConditions");
                            DataAccess.generateValues(conditionRow);

                            conditionRow.set("GROUP_ID", groupRow.get("GROUP_ID"));
                            conditionRow.set("FIELD_ID", fieldConfigId);
                            conditionRow.set("CONDITION_ORDER", 0);
                            conditionRow.set("LINK_TO_PREV", 0);
                            conditionRow.set("OPERATION", conditionType.get("OPERATION"));

                            dobj.addRow(conditionRow);

                            linkedConditionId = (Long) conditionRow.get("CONDITION_ID");
                        }

                        while (linkedActionIter.hasNext()) {
                            String linkedActionUID = (String) linkedActionIter.next();
                            Long linkedActionConfigId = actionUID2ConfigMap.get(linkedActionUID);
                            // The linked side is checked too: a linked field that its own action
                            // uses with operation 103 also raises 12293.
                            List<Long> nonUniqueFieldsLinked = nonUniqueMap.get(linkedActionConfigId);
                            JSONObject linkedAction = linkedActionList.getJSONObject(linkedActionUID);
                            Long linkedFieldID = linkedAction.getLong("fieldId");

                            if(nonUniqueFieldsLinked != null && nonUniqueFieldsLinked.contains(linkedFieldID)) {
                                throw BaseStatusCode.getBaseStatusCode(12293);
                            }

                            Row row = new Row("CorrConditionLinkedFields");
                            row.set("CONDITION_ID", linkedConditionId);
                            row.set("LINKED_ACTION_CONFIG_ID", linkedActionConfigId);
                            row.set("LINKED_FIELD_ID", linkedFieldID);
                            // isImplied defaults to false when absent.
                            row.set("IS_IMPLIED", linkedAction.optBoolean("isImplied", false));

                            dobj.addRow(row);
                        }
                    }
                }
            } catch (BaseStatusCode b) {
                throw b;
            } catch (Exception exp) {
                exp.printStackTrace();
                // Every other failure, such as a missing key or a bad field id, is printed and
                // raised as 7427; status codes thrown above pass through unchanged.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }
    }

    /**
     * Chooses up to three columns with distinct display names for a new rule's result table and
     * adds a CorrTableViewConfig row for each. It first walks the rule's conditions sorted by
     * GROUP_ID. Each field that allows custom comparison and is not yet registered for its action
     * is registered in CorrActionCondnFields and taken as a column. If fewer than three columns
     * result, it fills up from fields already registered for the rule's actions that have
     * TABLECOLUMN_ALLOWED set. Example: conditions on two new fields give counter 2, so the second
     * pass may add one more.
     */
    public static void fillCorrTableViewConfig(Object ruleId, Map<Long, Long> actionMap, DataObject dataObject, DataObject fieldConditionDobj) throws DataAccessException {
        int counter = 0;
        Set<String> selectedFields = new HashSet<String>();

        // The conditions are sorted so they are taken in ascending GROUP_ID order.
        dataObject.sortRows("CorrActionConditions", new SortColumn[] { new SortColumn("CorrActionConditions", "GROUP_ID", true) });

        Iterator conditionIter = dataObject.getRows("CorrActionConditions");

        while (conditionIter.hasNext()) {
            Row conditionRow = (Row) conditionIter.next();
            Criteria groupCriteria = new Criteria(Column.getColumn("CorrActionGroups", "GROUP_ID"), conditionRow.get("GROUP_ID"), QueryConstants.EQUAL);
            Row actionRow = dataObject.getRow("CorrConfiguredActions", groupCriteria);
            Row actionInfoRow = fieldConditionDobj.getRow("CorrActionInfo", actionRow);

            // The walk stops completely, rather than skipping, at the first condition whose action
            // info is system-generated.
            if((Boolean) actionInfoRow.get("IS_SYSTEMGENERATED"))
                break;

            // check for existence
            Criteria fieldCheckCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"), conditionRow.get("FIELD_ID"), QueryConstants.EQUAL);
            fieldCheckCriteria = fieldCheckCriteria.and(new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionInfoRow.get("ACTION_ID"), QueryConstants.EQUAL));

            // A field counts as already registered if this action has a row for it in the loaded
            // metadata or among rows added earlier in this walk; this keeps two conditions on one
            // field from registering it twice.
            Row fieldCheckRow = fieldConditionDobj.getRow("CorrActionCondnFields", fieldCheckCriteria);
            Row addedRow = dataObject.getRow("CorrActionCondnFields", fieldCheckCriteria);

            // skip saving to CorrActionCondnFields if Already Exists
            if (fieldCheckRow != null || addedRow != null)
                continue;

            Row fieldRow = fieldConditionDobj.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), conditionRow.get("FIELD_ID"), QueryConstants.EQUAL));

            // Fields that do not allow custom comparison are neither registered nor offered as
            // columns.
            if (!(Boolean) fieldRow.get("CUSTOM_COMPARISON_ALLOWED")) {
                continue;
            }

            // New registrations get input type 0 and are allowed as table column, shared-action
            // and unique-action fields; the handler method and the numeric flag are copied only
            // when the field defines them.
            Row condnFieldsRow = new Row("CorrActionCondnFields");
            condnFieldsRow.set("ACTION_ID", actionRow.get("ACTION_ID"));
            condnFieldsRow.set("CONDN_FIELD_ID", fieldRow.get("FIELD_ID"));
            condnFieldsRow.set("FIELD_INPUTTYPE", 0);

            if ((Boolean) fieldRow.get("CUSTOM_COMPARISON_ALLOWED")) {
                condnFieldsRow.set("TABLECOLUMN_ALLOWED", true);
                condnFieldsRow.set("SHAREDACTION_ALLOWED", true);
                condnFieldsRow.set("UNIQUEACTION_ALLOWED", true);
            }

            if (fieldRow.get("DATA_HANDLER_METHOD") != null) {
                condnFieldsRow.set("DATA_HANDLER_METHOD", fieldRow.get("DATA_HANDLER_METHOD"));
            }

            if (fieldRow.get("IS_NUMERIC") != null) {
                condnFieldsRow.set("IS_NUMERIC", fieldRow.get("IS_NUMERIC"));
            }

            condnFieldsRow.set("DISPLAY_NAME", fieldRow.get("FIELD_DISPLAY_NAME"));
            dataObject.addRow(condnFieldsRow);

            String displayName = (String) fieldRow.get("FIELD_DISPLAY_NAME");
            Long actionID = (Long) condnFieldsRow.get("ACTION_ID");
            // The column's configured action is found through actionMap by ACTION_ID.
            Long actionConfigID = actionMap.get(actionID);

            // Columns are de-duplicated by display name, so two fields with the same name yield
            // one column.
            if (!selectedFields.contains(displayName)) {
                Row corrTableViewConfig = new Row("CorrTableViewConfig");
                corrTableViewConfig.set("RULE_ID", ruleId);
                corrTableViewConfig.set("ACTION_CONFIG_ID", actionConfigID);
                corrTableViewConfig.set("FIELD_CONFIG_ID", condnFieldsRow.get("FIELD_CONFIG_ID"));
                corrTableViewConfig.set("DISPLAY_NAME", displayName);
                corrTableViewConfig.set("IS_RESOLVED", Boolean.TRUE);

                selectedFields.add(displayName);
                dataObject.addRow(corrTableViewConfig);
                counter++;
            }

            // counter > 2 means three columns have been taken, which is the cap for both passes.
            if (counter > 2)
                break;
        }

        if (counter <= 2) {
            // Only fields already registered for this rule's ACTION_IDs and flagged as table
            // columns qualify for the fill-up.
            Criteria criteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionMap.keySet().toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"), true, QueryConstants.EQUAL));
            Iterator iterator = fieldConditionDobj.getRows("CorrActionCondnFields", criteria);

            while (iterator.hasNext()) {
                Row corrActionCondnField = (Row) iterator.next();
                Long condn_field_id = (Long) corrActionCondnField.get("CONDN_FIELD_ID");
                Long actionID = (Long) corrActionCondnField.get("ACTION_ID");
                Long actionConfigID = actionMap.get(actionID);

                Row noSqlIndex = fieldConditionDobj.getRow("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), condn_field_id, QueryConstants.EQUAL));
                String displayName = (String) noSqlIndex.get("FIELD_DISPLAY_NAME");

                if (!selectedFields.contains(displayName)) {
                    Row corrTableViewConfig = new Row("CorrTableViewConfig");
                    corrTableViewConfig.set("RULE_ID", ruleId);
                    corrTableViewConfig.set("ACTION_CONFIG_ID", actionConfigID);
                    corrTableViewConfig.set("FIELD_CONFIG_ID", corrActionCondnField.get("FIELD_CONFIG_ID"));
                    corrTableViewConfig.set("DISPLAY_NAME", displayName);
                    corrTableViewConfig.set("IS_RESOLVED", Boolean.TRUE);

                    selectedFields.add(displayName);
                    dataObject.addRow(corrTableViewConfig);
                    counter++;
                }

                if (counter > 2)
                    break;
            }
        }
    }

    /**
     * Sets STATUS on the listed rules, or on every configured rule when ruleID is null, with one
     * bulk update, then runs the enable/disable hook. Unless these are activity rules, it reads
     * back their display names, localizes them and writes one audit entry that names them,
     * separated by commas. Any failure is printed and returned as false.
     */
    public static boolean enableDisableCorrelationRule(JSONArray ruleID, CorrelationStatus status, boolean isActivityRule, Locale locale) throws JSONException {
        try {
            Long[] ruleIDs = (ruleID == null) ? CorrelationUtil.getAllConfiguredRuleIds() : jsonArrayToLongarray(ruleID);
            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleIDs, QueryConstants.IN);
            DataBaseReqestProcessor.executeUpdateQuery("CorrRuleInfo", "STATUS", status.getValue(), criteria);

            CorrelationRuleHandler.postRuleEnableDisableCall(status, ruleIDs);

            if (!isActivityRule) {
                SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME"));
                selectQuery.setCriteria(criteria);

                DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);

                Iterator iter = dobj.getRows("CorrRuleInfo");
                List<String> ruleNames = new ArrayList<String>();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    ruleNames.add(ProductBundle.getInstance().getString(locale, (String) row.get("RULE_DISPLAY_NAME")));
                }

                // A status value of 1 is logged as ENABLE; every other value is logged as DISABLE.
                if (status.getValue() == 1L) {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_RULE, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_CORRELATION_RULE", String.join(",", ruleNames), "ads.technician_audit.success.message").commitEntry();
                } else {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_RULE, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_CORRELATION_RULE", String.join(",", ruleNames), "ads.technician_audit.success.message").commitEntry();
                }
            }

            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return false;
    }

    /**
     * Turns the alert profiles of the given rules on or off. Rules without a notification profile
     * are skipped; the rest have NotificationType STATUS set to 1 or 0 in one bulk update, and the
     * notification manager is told once per profile. The profile names are then read back,
     * localized and written in one ALERT_PROFILE audit entry. A null status fails when unboxed
     * and, like every other failure, returns false.
     */
    public static boolean enableDisableCorrelationNotification(JSONArray ruleIDs, Boolean status, Locale locale) throws JSONException {
        try {
            int totalIds = ruleIDs.length();
            List<Long> notifIDs = new ArrayList<>(totalIds);
            List<Long> ruleIDList = new ArrayList<>(totalIds);

            for (int index = 0; index < totalIds; index++) {
                // The rule id is recorded only when its profile was found, so notifIDs and
                // ruleIDList stay in step.
                CorrNFProfile profile = CorrNFProfileHandler.getNotificationProfile(ruleIDs.getLong(index));

                if (profile != null) {
                    notifIDs.add(profile.getNfID());
                    ruleIDList.add(ruleIDs.getLong(index));
                }
            }

            Criteria criteria = new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifIDs.toArray(), QueryConstants.IN);
            DataBaseReqestProcessor.executeUpdateQuery("NotificationType", "STATUS", (status ? 1 : 0), criteria);

            if (status == true) {
                notifIDs.forEach(notifID -> NotificationManager.getInstance().changeProfNotificationStatus(notifID, true));
            } else {
                notifIDs.forEach(notifID -> NotificationManager.getInstance().changeProfNotificationStatus(notifID, false));
            }

            // The names are read with the same NOTIFID criteria, so only the profiles found above
            // appear in the audit.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("NotificationType"));
            selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID"));
            selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFNAME"));
            selectQuery.setCriteria(criteria);

            DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);

            Iterator iter = dobj.getRows("NotificationType");
            List<String> alertNames = new ArrayList<String>();

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                alertNames.add(ProductBundle.getInstance().getString(locale, (String) row.get("NOTIFNAME")));
            }

            if (status == true) {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ALERT_PROFILE, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_ALERT_PROFILE", String.join(",", alertNames), "ads.technician_audit.success.message").commitEntry();
            } else {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ALERT_PROFILE, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_ALERT_PROFILE", String.join(",", alertNames), "ads.technician_audit.success.message").commitEntry();
            }
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return false;
    }

    /**
     * Flips the enabled state of one notification profile for all the rules mapped to it. It reads
     * the mapping rows for this NOTIFID, then reads the profile's STATUS: a positive value
     * disables and zero or below enables, through enableDisableCorrelationNotification with the
     * default locale. Without a profile row nothing changes; errors are printed, not thrown.
     */
    public static void toggleCorrelationNotificationStatus(Long notifID) {
        SelectQueryImpl select = new SelectQueryImpl(new Table("CorrNotificationMapping"));
        select.addSelectColumn(Column.getColumn("CorrNotificationMapping", "*"));
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get(select);
            // Every mapping row is fetched, and the rows are filtered by NOTIFID in memory.
            Iterator iterator = dobj.getRows("CorrNotificationMapping", new Criteria(Column.getColumn("CorrNotificationMapping", "NOTIFID"), notifID, QueryConstants.EQUAL));
            JSONArray ruleIDArray = new JSONArray();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if (row != null) {
                    ruleIDArray.put(row.get("RULE_ID"));
                }
            }
            SelectQuery notifQuery = new SelectQueryImpl(new Table("NotificationType"));
            notifQuery.addSelectColumn(Column.getColumn("NotificationType", "*"));
            notifQuery.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), notifID, QueryConstants.EQUAL));
            dobj = PersistenceDBUtil.getPersistence().get(notifQuery);
            Row notifRow = dobj.getFirstRow("NotificationType");
            if (notifRow != null) {
                Integer status = (Integer) notifRow.get("STATUS");
                if (status > 0) {
                    enableDisableCorrelationNotification(ruleIDArray, false, Locale.getDefault());
                } else {
                    enableDisableCorrelationNotification(ruleIDArray, true, Locale.getDefault());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the calling user's report exclusions per rule. The user's User_RuleExclude rows are
     * loaded once, CorrelationUtil.enableDisableReport adjusts them for each rule, and one update
     * writes every change. A null or empty ruleIDs returns false without touching storage.
     */
    public static boolean enableDisableCorrelationReport(JSONArray ruleIDs, Boolean status, Long userID) throws JSONException {
        try {
            if (ruleIDs != null && ruleIDs.length() > 0) {
                Criteria userCriteria = new Criteria(new Column("User_RuleExclude", "USER_ID"), userID, QueryConstants.EQUAL);
                DataObject dobj = PersistenceDBUtil.getPersistence().get("User_RuleExclude", userCriteria);
                for (int i = 0; i < ruleIDs.length(); i++) {
                    Long ruleID = ruleIDs.getLong(i);
                    Criteria criteria = new Criteria(new Column("User_RuleExclude", "RULE_ID"), ruleID, QueryConstants.EQUAL);
                    CorrelationUtil.enableDisableReport(dobj, ruleID, userID, status, criteria);
                }
                PersistenceDBUtil.getPersistence().update(dobj);
                return true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return false;
    }

    /**
     * Removes an editable rule and everything tied to it. The partial rule, action and
     * notification data and the rule's notification data are loaded before the CorrRuleInfo row is
     * deleted, because the delete hook, the mapping cleanup and the audit name all read these
     * copies. A non-editable rule raises 7426, which the generic catch turns into false, as it
     * does with any other failure.
     */
    public static boolean deleteCorrelationRule(long ruleID, boolean isActivityRule) throws JSONException {
        try {
            if (CorrelationUtil.isEditableRule(ruleID)) {
                long notifId = CorrelationUtil.getNotifIDfromCorrRuleID(ruleID);
                List<Long> notifIDList = new ArrayList<Long>();
                notifIDList.add(notifId);

                DataObject dobj = CorrelationUtil.getPartialCorrelationRuleActionNotifData(ruleID);

                CorrelationUtil.removeSchedulesForRule(ruleID);
                if (!isActivityRule) {
                    // Unused actions and conditions are cleaned up only for non-activity rules.
                    CorrelationUtil.removeUnwantedActionsCondns(ruleID, isActivityRule);
                }

                DataObject notificationDobj = CorrelationUtil.getRuleNotificationData(ruleID);

                DBUtil.deleteExistingRows("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));

                CorrelationUtil.removeCorrelationSuccessHistories(ruleID);

                StringBuilder notifIDString = new StringBuilder();
                notifIDString.append("(");
                notifIDString.append(notifId);
                notifIDString.append(")");
                // deleteAlertsforProfile gets the profile id twice: as a list string in
                // parentheses, for example (42) for id 42, and as a one-element list.
                new AlertProfileActionHandler().deleteAlertsforProfile(notifIDString, notifIDList);

                // The cached profile, if there is one, is deleted from the notification manager
                // and removed from CorrNFProfileHandler.
                CorrNFProfile profile = CorrNFProfileHandler.getNotificationProfile(ruleID);

                if (profile != null) {
                    NotificationManager.getInstance().deleteProfile(profile.getNfID());
                    CorrNFProfileHandler.remove(ruleID);
                }

                CorrelationRuleHandler.postRuleDeleteCall(ruleID, dobj);
                CorrelationUtil.deleteRuleNotificationMapping(notificationDobj);

                if (!isActivityRule) {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_RULE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_CORRELATION_RULE", (String) dobj.getFirstRow("CorrRuleInfo").get("RULE_DISPLAY_NAME"), "ads.technician_audit.success.message").commitEntry();
                }

                return true;
            }
            throw BaseStatusCode.getBaseStatusCode(7426);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return false;
    }

    /**
     * Converts each element with getLong; an empty array gives an empty result, and a non-numeric
     * element throws JSONException.
     */
    private static Long[] jsonArrayToLongarray(JSONArray array) throws JSONException {
        Long[] result = new Long[array.length()];

        for (int index = 0; index < array.length(); index++) {
            result[index] = array.getLong(index);
        }

        return result;
    }

    /**
     * Sets DESCRIPTION on each CorrRuleInfo row in dobj when the request carries one, and marks
     * each row as updated either way. An empty string replaces the description, while an absent
     * key leaves it as it is. Returns the same object it was given.
     */
    private static DataObject getUpdatedRuleInfoDobj(JSONObject jsonObject, DataObject dobj) throws JSONException, DataAccessException {
        String description = jsonObject.optString("DESCRIPTION", null);
        Iterator<?> ruleItr = dobj.getRows("CorrRuleInfo");

        while (ruleItr.hasNext()) {
            Row ruleInfo = (Row) ruleItr.next();

            if (description != null) {
                ruleInfo.set("DESCRIPTION", (String) description);
            }

            dobj.updateRow(ruleInfo);
        }

        return dobj;
    }

    /**
     * Creates a user-defined correlation action. It checks the name, validates the criteria
     * pattern and size, builds the criteria, expression, notification, user, action,
     * profile-mapping and field-map rows in one DataObject and adds them with one call, then
     * registers the profile with the notification manager. The audit entry follows the try block,
     * so it is written only when the whole try completes.
     */
    public static boolean createCustomAction(JSONObject reqJsonObject, long userID, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
        String actionName = null;

        try {
            // A missing ACTION_NAME yields null, fails at trim and ends in 7938 through the
            // generic catch; the trimmed name is the one checked and stored.
            actionName = reqJsonObject.optString("ACTION_NAME", null).trim();

            if (CorrelationUtil.checkIfActionAvailable(actionName, locale)) {
                throw BaseStatusCode.getBaseStatusCode(7938);
            }

            String actionDescription = reqJsonObject.optString("ACTION_DESCRIPTION", null);
            String actionCriteria = reqJsonObject.optString("CRITERIA", null);
            JSONObject patternField = new JSONObject();
            // isValidPatternToCompile reports through patternField; an absent isValid counts as
            // valid.
            CorrelationUtil.isValidPatternToCompile(new JSONObject(actionCriteria), patternField);

            if(!patternField.optBoolean("isValid", true)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5201));
                String statusMsg = ProductBundle.getInstance().getString(locale, responseBuilder.getResponseJson().optString("STATUS_MSG", null));
                // The first %fieldName% in the localized message for 5201 is replaced by the
                // offending key before the status is thrown.
                responseBuilder.setCustomStatusMsg(statusMsg.replaceFirst("%fieldName%", patternField.optString("key", null)));
                throw BaseStatusCode.getBaseStatusCode(5201);
            }

            // The converted criteria is computed before the size check, but the raw criteria is
            // what gets checked and first stored.
            String modifiedCriteria = AlertCriteriaAdapterUtil.convertToAlertCriteria(actionCriteria);

            if (!checkCriteriaValidity(actionCriteria)) {
                return false;
            }

            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject db = persistence.constructDataObject();

            Row expRow = new Row("LAExpression");
            expRow.set("TABLE_NAME", "EventLog");
            expRow.set("COLUMN_NAME", "JSONAlertCrit");
            expRow.set("COMPARATOR", "=");
            expRow.set("VALUE", actionCriteria);
            db.addRow(expRow);

            Row crtRow = new Row("LACriteria");
            crtRow.set("CRITERIA_NAME", actionName);
            db.addRow(crtRow);

            Row crt2expRow = new Row("LACriteria2Expressions");
            crt2expRow.set("CRIT_ID", crtRow.get("CRIT_ID"));
            crt2expRow.set("EXP_ID", expRow.get("EXP_ID"));
            db.addRow(crt2expRow);

            Row notifRow = new Row("NotificationType");
            notifRow.set("NOTIFID", crtRow.get("CRIT_ID"));
            notifRow.set("NOTIFNAME", actionName);
            // -1001 is passed through as the TYPE of custom action profiles, which start with
            // STATUS 0.
            notifRow.set("TYPE", -1001L);
            notifRow.set("NOOFOCCURRENCE", 1);
            notifRow.set("NOTIFINTERVAL", 1);
            notifRow.set("STATUS", 0);
            notifRow.set("CRITICALITY", "High");
            notifRow.set("TRIGGERTIME", 0);
            db.addRow(notifRow);

            Row usr2Notif = new Row("UserToNotificationType");
            usr2Notif.set("NOTIFID", notifRow.get("NOTIFID"));
            usr2Notif.set("USER_ID", userID);
            db.addRow(usr2Notif);

            Row actionRow = new Row("CorrActionInfo");
            actionRow.set("AUTHOR", userID);
            actionRow.set("DISPLAY_NAME", actionName);
            actionRow.set("CATEGORY_ID", CorrelationUtil.getDefaultCategory("CorrActionCategory", "ela.correlation.categories.action.0", "CATEGORY_ID"));
            if (actionDescription != null) {
                actionRow.set("DESCRIPTION", actionDescription);
            }
            actionRow.set("IS_EDITABLE", true);
            actionRow.set("IS_SYSTEMGENERATED", false);
            db.addRow(actionRow);

            Row profMappingRow = new Row("CorrActionProfileMapping");
            profMappingRow.set("ACTION_ID", actionRow.get("ACTION_ID"));
            profMappingRow.set("NOTIFID", notifRow.get("NOTIFID"));
            db.addRow(profMappingRow);

            // One CorrActionToFieldsMap row is added for each distinct key found in the criteria.
            HashSet keys = CorrelationUtil.getKeysFromAlertCriteria(actionCriteria);
            Iterator iter = keys.iterator();

            while (iter.hasNext()) {
                String fieldKey = (String) iter.next();
                Row corrActionFieldMap = new Row("CorrActionToFieldsMap");
                corrActionFieldMap.set("ACTION_ID", actionRow.get("ACTION_ID"));
                corrActionFieldMap.set("FIELD_INDEX_NAME", fieldKey);
                db.addRow(corrActionFieldMap);
            }

            persistence.add(db);

            // set Json value criteria field
            expRow = db.getRow("LAExpression");
            // After the add, the in-memory expression row is given the converted criteria and
            // marked updated; this object is what the notification manager receives.
            expRow.set("VALUE", modifiedCriteria);
            db.updateRow(expRow);

            NotificationManager.getInstance().addCustomActionProfile(db, db.getRow("NotificationType"));

        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7938);
        }

        // Logged under the trimmed action name; any exception above skips this entry.
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTION, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_CREATE_CORRELATION_ACTION", actionName, "ads.technician_audit.success.message").commitEntry();
        return true;
    }

    /**
     * Deletes a custom action unless a configured rule action still uses it. The field maps,
     * expression, criteria and action info rows are removed in one update, then the notification
     * profile is dropped. Returns false when the action is in use or on JSON or data-access
     * errors; other exceptions reach the caller.
     */
    public static boolean deleteCustomAction(JSONObject reqJsonObject, Locale locale) {
        try {
            Long actionID = reqJsonObject.getLong("ACTION_ID");

            // The name and NOTIFID are read before the rows are deleted, because the profile
            // removal and the audit need them afterwards.
            DataObject dobj = CorrelationUtil.getCustomActionData(actionID, false);
            String actionName = (String) dobj.getRow("CorrActionInfo").get("DISPLAY_NAME");
            Long notifId = (Long) dobj.getRow("CorrActionProfileMapping").get("NOTIFID");
            if (checkActionUsedInRules(dobj, actionID)) {
                return false;
            }

            dobj.deleteRows("CorrActionToFieldsMap", new Criteria(Column.getColumn("CorrActionToFieldsMap", "ACTION_ID"), actionID, QueryConstants.EQUAL));

            dobj.deleteRow(dobj.getRow("LAExpression"));
            dobj.deleteRow(dobj.getRow("LACriteria"));
            dobj.deleteRow(dobj.getRow("CorrActionInfo"));

            PersistenceDBUtil.getPersistence().update(dobj);
            NotificationManager.getInstance().deleteProfile(notifId);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTION, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_CORRELATION_ACTION", actionName, "ads.technician_audit.success.message").commitEntry();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DataAccessException exp) {
            exp.printStackTrace();
        }

        return false;
    }

    /**
     * Updates a custom action's description and criteria, and the raw criteria is saved on the
     * expression row. Only when the criteria differs from the stored value does it check the
     * pattern, sync the field map to the new keys and refresh the diagnostics of every rule that
     * uses the action. In that case, after the update, it also reconfigures each using rule and
     * registers the profile again with the converted criteria. Status codes pass through; other
     * failures return false without an audit entry.
     */
    public static boolean reconfigureCustomAction(JSONObject actionDetails, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
        String actionName = null;

        try {
            // A missing CRITERIA yields null, fails at trim and returns false through the generic
            // catch; the size and empty-object checks run before anything is loaded.
            String actionCriteria = actionDetails.optString("CRITERIA", null).trim();

            if (!checkCriteriaValidity(actionCriteria)) {
                return false;
            }

            Long actionID = actionDetails.getLong("ACTION_ID");
            DataObject actionDobj = CorrelationUtil.getCustomActionData(actionID, true);
            actionName = (String) actionDobj.getRow("CorrActionInfo").get("DISPLAY_NAME");
            // The stored VALUE is kept so that string equality with the new criteria can decide
            // whether the reconfiguration steps run.
            String existingCriteria = (String) actionDobj.getRow("LAExpression").get("VALUE");
            String actionDescription = actionDetails.optString("ACTION_DESCRIPTION", null);

            // An empty description is stored as null, so sending "" clears it; an absent key also
            // yields null and clears it.
            if (actionDescription != null && actionDescription.isEmpty()) {
                actionDescription = null;
            }

            Row actionRow = actionDobj.getRow("CorrActionInfo");
            actionRow.set("DESCRIPTION", actionDescription);
            actionDobj.updateRow(actionRow);
            Row expressionRow = actionDobj.getRow("LAExpression");
            expressionRow.set("VALUE", actionCriteria);
            actionDobj.updateRow(expressionRow);

            if (!actionCriteria.equals(existingCriteria)) {
                JSONObject patternField = new JSONObject();
                CorrelationUtil.isValidPatternToCompile(new JSONObject(actionCriteria), patternField);

                if (!patternField.optBoolean("isValid", true)) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5201));
                    String statusMsg = ProductBundle.getInstance().getString(locale, responseBuilder.getResponseJson().optString("STATUS_MSG", null));
                    responseBuilder.setCustomStatusMsg(statusMsg.replaceFirst("%fieldName%", patternField.optString("key", null)));
                    throw BaseStatusCode.getBaseStatusCode(5201);
                }

                HashSet keys = CorrelationUtil.getKeysFromAlertCriteria(actionCriteria);
                Iterator iter = keys.iterator();
                Row row;
                Criteria criteria = new Criteria(Column.getColumn("CorrActionToFieldsMap", "ACTION_ID"), actionID, QueryConstants.EQUAL);
                while (iter.hasNext()) {
                    String fieldKey = (String) iter.next();
                    // Keys that are already mapped are kept, and each missing key gets a new row.
                    row = actionDobj.getRow("CorrActionToFieldsMap", criteria.and(new Criteria(Column.getColumn("CorrActionToFieldsMap", "FIELD_INDEX_NAME"), fieldKey, QueryConstants.EQUAL)));
                    if (row == null) {
                        Row corrActionFieldMap = new Row("CorrActionToFieldsMap");
                        corrActionFieldMap.set("ACTION_ID", actionRow.get("ACTION_ID"));
                        corrActionFieldMap.set("FIELD_INDEX_NAME", fieldKey);
                        actionDobj.addRow(corrActionFieldMap);
                    }
                }

                // Then each mapping of this action whose key is no longer in the criteria is
                // removed; stored keys {a,b} with {b,c} sent keep b, add c and delete a.
                actionDobj.deleteRows("CorrActionToFieldsMap", criteria.and(new Criteria(Column.getColumn("CorrActionToFieldsMap", "FIELD_INDEX_NAME"), keys.toArray(), QueryConstants.NOT_IN)));

                Iterator diagnosticsItr = actionDobj.getRows("CorrConfiguredActions");
                while (diagnosticsItr.hasNext()) {
                    Row diagnosticsRow = (Row) diagnosticsItr.next();
                    Long ruleID = (Long) diagnosticsRow.get("RULE_ID");
                    CorrelationDiagnosticsDataContainer.updateContainerAfterReConfigureRule(ruleID);
                }
            }

            // The field-map changes, the description and the raw criteria are written in one
            // update before any rule is reconfigured.
            PersistenceDBUtil.getPersistence().update(actionDobj);

            if (!actionCriteria.equals(existingCriteria)) {
                Iterator itr = actionDobj.getRows("CorrConfiguredActions");
                Set processedRules = new HashSet();
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Criteria providerCriteria = new Criteria(new Column("ActivityInitiatorInfo", "RULE_ID"), row.get("RULE_ID"), QueryConstants.EQUAL);
                    // A rule is handled as an activity rule when an initiator provider row matches
                    // its RULE_ID; otherwise a terminator provider row is looked up.
                    Row providerRow = actionDobj.getRow("ACTIVITY_INITIATOR_PROVIDER", providerCriteria);
                    Criteria ruleInfoCriteria = new Criteria(new Column("CorrRuleInfo", "RULE_ID"), row.get("RULE_ID"), QueryConstants.EQUAL);
                    Row ruleInfoRow = actionDobj.getRow("CorrRuleInfo", ruleInfoCriteria);
                    if (providerRow == null) {
                        providerCriteria = new Criteria(new Column("ActivityTerminatorInfo", "RULE_ID"), row.get("RULE_ID"), QueryConstants.EQUAL);
                        providerRow = actionDobj.getRow("ACTIVITY_TERMINATOR_PROVIDER", providerCriteria);
                    }

                    if (providerRow == null) {
                        // Other rules get the modification hook, with this action's id as the
                        // changed action and their current status.
                        CorrelationRuleHandler.postRuleModificationCall((Long) row.get("RULE_ID"), new Long[]{actionID}, CorrelationStatus.getStatus((Long) ruleInfoRow.get("STATUS")));
                        continue;
                    }

                    if (!processedRules.contains(providerRow.get("RULE_ID"))) {
                        // Activity rules are handed to ActivityConfigHandler with the provider id
                        // and the configured action's CONFIG_ID, after processedRules is checked.
                        ActivityConfigHandler.handleActionChangesRuleReconfiguration((Long) providerRow.get("PROVIDER_ID"), (Long) row.get("CONFIG_ID"));
                        processedRules.add(providerRow.get("PROVIDER_ID"));
                    }
                }

                // As in creation, the converted criteria is set on the in-memory expression row
                // after the update, and that object is passed to the notification manager.
                Row expRow = actionDobj.getRow("LAExpression");
                String modifiedCriteria = AlertCriteriaAdapterUtil.convertToAlertCriteria(actionCriteria);
                expRow.set("VALUE", modifiedCriteria);
                actionDobj.updateRow(expRow);

                NotificationManager.getInstance().addCustomActionProfile(actionDobj, actionDobj.getRow("NotificationType"));
            }
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CORRELATION_ACTION, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_CORRELATION_ACTION", actionName, "ads.technician_audit.success.message").commitEntry();
        return true;
    }

    /**
     * Reports whether dobj holds any CorrConfiguredActions row for this ACTION_ID; a data-access
     * failure counts as in use, so the caller refuses to delete.
     */
    private static boolean checkActionUsedInRules(DataObject dobj, Long actionID) {
        try {
            Iterator itr = dobj.getRows("CorrConfiguredActions", new Criteria(new Column("CorrConfiguredActions", "ACTION_ID"), actionID, QueryConstants.EQUAL));
            return itr.hasNext();
        } catch (DataAccessException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Accepts criteria of at most 4000 characters that is not exactly {}. 4001 characters raise
     * 7431, {} raises 7432, and a null value fails on length and also ends in 7431. It returns
     * true or throws, and never returns false.
     */
    public static boolean checkCriteriaValidity(String criteria) throws BaseStatusCode {
        try {
            if (criteria.length() > 4000) {
                throw BaseStatusCode.getBaseStatusCode(7431);
            }

            if (criteria.equals("{}")) {
                throw BaseStatusCode.getBaseStatusCode(7432);
            }

            return true;
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw BaseStatusCode.getBaseStatusCode(7431);
    }

    /**
     * Reads CUSTOM_COMPARISON_ALLOWED for one NoSqlIndexFields FIELD_ID; any failure, including a
     * lookup that yields no value to unbox, is printed and raised as 4097.
     */
    public static boolean getCustomComparison(Integer fieldID) throws BaseStatusCode {
        try {
            SelectQueryImpl query = new SelectQueryImpl(new Table("NoSqlIndexFields"));
            query.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            query.addSelectColumn(Column.getColumn("NoSqlIndexFields", "CUSTOM_COMPARISON_ALLOWED"));
            Criteria crit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
            return (Boolean) dObj.getFirstValue("NoSqlIndexFields", "CUSTOM_COMPARISON_ALLOWED");
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw BaseStatusCode.getBaseStatusCode(4097);
    }

    /**
     * Reads FIELD_DISPLAY_NAME for one NoSqlIndexFields FIELD_ID as a string; any failure,
     * including a lookup that yields no value, is printed and raised as 4097.
     */
    public static String getNoSqlIndexFieldsDisplayName(Integer fieldID) throws BaseStatusCode {
        try {
            SelectQueryImpl query = new SelectQueryImpl(new Table("NoSqlIndexFields"));
            query.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            query.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
            Criteria crit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
            return dObj.getFirstValue("NoSqlIndexFields", "FIELD_DISPLAY_NAME").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw BaseStatusCode.getBaseStatusCode(4097);
    }

    /**
     * Result of reconfiguring a rule's actions: the ACTION_UID to CONFIG_ID map for the request's
     * entries and the ACTION_IDs of the removed configured actions. Instances come only from
     * getCorrRuleConfigData, and both collections are stored as passed, not copied.
     */
    public static class CorrRuleConfigData {
        Map<String, Long> uidMap;
        Set<Long> deletedActionIDSet;

        private CorrRuleConfigData(Map<String, Long> uidMap, Set<Long> deletedActionIDs) {
            this.uidMap = uidMap;
            this.deletedActionIDSet = deletedActionIDs;
        }

        public Map<String, Long> getUidMap() {
            return uidMap;
        }

        public Set<Long> getDeletedActionIDSet() {
            return deletedActionIDSet;
        }

        public static CorrRuleConfigData getCorrRuleConfigData(Map<String, Long> uidMap, Set<Long> deletedActionIDs) {
            return new CorrRuleConfigData(uidMap, deletedActionIDs);
        }
    }
}
