/*
 * Builds a RuleContainer for one correlation rule from rows held in the DataObject passed in.
 * getRuleContainer walks the rule's configured actions in CONFIG_ORDER and creates an ActionInfo
 * for each one. ActionInfo's constructor reads that action's threshold row, notification ID,
 * criteria expression and field translations, then parses the criteria JSON to mark unique and
 * shared fields. A first pass links the actions' thresholds into a CrossActionChain, and a second
 * pass turns each ActionInfo into an ActionInput and gathers index and controller fields per
 * action. Every lookup reads from the DataObject, so it must already hold each table named here.
 */
package com.calvodex.itsf.common.correlation.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.correlation.core.action.ActionInput;
import com.calvodex.itsf.common.correlation.core.constants.ActionType;
import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.itsf.common.correlation.core.data.RuleContainer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers only; the per-action parsing state lives in the nested ActionInfo.
 */
public class CorrelationInitializer {

    private static final Logger LOGGER = Logger.getLogger(CorrelationInitializer.class.getName());


    /**
     * Returns null when the rule has no configured actions. Otherwise it returns a container whose
     * action order, cross-action chain and per-action maps are all keyed by action CONFIG_ID. It
     * propagates DataAccessException and JSONException from row lookups, but ActionInfo swallows
     * and logs any failure while parsing criteria.
     */
    public static RuleContainer getRuleContainer(DataObject dataObject, Long ruleID) throws DataAccessException, JSONException {
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        // Orders the configured-action rows by CONFIG_ORDER ascending before reading them. The
        // chain built below and the LinkedHashMap's key order both follow the order in which the
        // rows come back.
        dataObject.sortRows("CorrConfiguredActions", new SortColumn[] {new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true)});
        Iterator<?> configuredActionItr = dataObject.getRows("CorrConfiguredActions", ruleCriteria);

        // When rule is having no actions, then we don't need to consider the rule for correlation
        if (!configuredActionItr.hasNext()) {
            return null;
        }

        int ruleType = 1;
        // Only rule type 3 is kept as is; every other rule is treated as type 1
        Row ruleInfoRow = dataObject.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));
        Integer ruleTypeFromRow = (Integer) ruleInfoRow.get("TYPE");
        if (ruleTypeFromRow == 3) {
            ruleType = ruleTypeFromRow;
        }
        // LinkedHashMap keeps configured order, which the RuleContainer receives through keySet()
        // at the end.
        Map<Long, ActionInfo> derivedActions = new LinkedHashMap<>();
        // Built by the first action's create call and extended by add for each later action, so it
        // holds one link per action in configured order.
        CrossActionChain crossActionChain = null;

        while (configuredActionItr.hasNext()) {
            Row configuredAction = (Row) configuredActionItr.next();
            Long actionConfigID = (Long) configuredAction.get("CONFIG_ID");
            Long actionID = (Long) configuredAction.get("ACTION_ID");
            ActionInfo actionINfo = new ActionInfo(dataObject, actionID, actionConfigID);
            Row actionDynamics = actionINfo.actionDynamics;
            // An action with a CorrActionDynamics row adds its hit and time thresholds to the
            // chain. Either value may still be null here, because this path only checks that the
            // row exists.
            if (actionDynamics != null) {
                Integer threashold = (Integer) actionDynamics.get("THRESHOLD_HITS");
                Long threasholdTime = (Long) actionDynamics.get("THRESHOLD_TIME");
                if (crossActionChain == null) {
                    crossActionChain = CrossActionChain.create(actionConfigID, threasholdTime, threashold);
                } else {
                    crossActionChain = crossActionChain.add(actionConfigID, threasholdTime, threashold);
                }
            } else {
                // Actions without dynamics still get a link, with null thresholds, so the chain
                // length always equals the number of actions.
                if (crossActionChain == null) {
                    crossActionChain = CrossActionChain.create(actionConfigID, null, null);
                } else {
                    crossActionChain = crossActionChain.add(actionConfigID, null, null);
                }
            }
            // If two rows share a CONFIG_ID, the later ActionInfo replaces the earlier one in this
            // map. Both still appear in the chain.
            derivedActions.put(actionConfigID, actionINfo);
        }

        // Maps action config ID to the set of field names that must be indexed for it. Entries can
        // also be created for linked actions from other configurations, through shared-field
        // references.
        Map<Long, Set<String>> indexFields = new HashMap<>();
        Map<Long, ActionInput> actionInputDetails = new HashMap<>();
        Map<Object, String> controllerFields = new HashMap<>();
        Map<Long, String> variableControllerFields = new HashMap<>();

        // The second pass runs only after every ActionInfo exists, so shared-field links can add
        // index fields to any action's set regardless of order.
        Iterator<Map.Entry<Long, ActionInfo>> actionItr = derivedActions.entrySet().iterator();
        while (actionItr.hasNext()) {
            Map.Entry<Long, ActionInfo> entry = actionItr.next();
            Long actionConfigID = entry.getKey();
            ActionInfo actionInfo = entry.getValue();
            ActionInput input = new ActionInput(ruleID, actionConfigID);
            input.setFieldCriteria(actionInfo.fieldCriteria);
            input.setActionDelimiter(actionInfo.relation);
            input.setActiontype(actionInfo.actionType);
            input.setNotificationID(actionInfo.notificationID);
            // An empty translation map is passed as null, so the input never sees an empty map; it
            // sees either null or at least one entry.
            input.setReverseFieldConversion(actionInfo.fieldsTranslation != null && !actionInfo.fieldsTranslation.isEmpty() ? actionInfo.fieldsTranslation : null);
            // Returns the live set stored in indexFields, so each add below updates the map
            // directly.
            Set<String> fields = getIndexFieldsSet(actionConfigID, indexFields);
            // actionType is a product of type values; divisibility tells whether a type is present
            if (actionInfo.actionType % ActionType.SHARED.getValue() == 0) {
                input.setSharedFieldRef(actionInfo.sharedFieldsMap);
                // For each local shared field, the local name is indexed on this action. Each
                // linked (action config ID, remote field) pair then adds the remote field name to
                // that linked action's own index set.
                actionInfo.sharedFieldsMap.forEach((key, value) -> {
                    fields.add(key);
                    value.forEach(fieldsEntry -> {
                        Set<String> remoteActionFieldsSet = getIndexFieldsSet(fieldsEntry.getKey(), indexFields);
                        remoteActionFieldsSet.add(fieldsEntry.getValue());
                    });
                });
            }
            if (actionInfo.actionType % ActionType.UNIQUE.getValue() == 0) {
                input.setUniqueField(actionInfo.uniqueField);
                // The UNIQUE factor is only set by addUniqueField, which also sets uniqueField.
                // The head is therefore non-null here, and the do-while visits every link until
                // next() returns null.
                UniqueFieldChain chain = actionInfo.uniqueField.getHead();
                do {
                    fields.add(chain.getFieldName());
                } while ((chain = chain.next()) != null);
            }

            input.setIndexFields(fields);
            actionInputDetails.put(actionConfigID, input);
            // Values can be null when no controller or variable controller field was set while the
            // criteria were parsed.
            controllerFields.put(actionConfigID, actionInfo.analyzerField);
            variableControllerFields.put(actionConfigID, actionInfo.variableAnalyzerField);
        }
        // Rule type is 3 when CorrRuleInfo says so and 1 otherwise.
        RuleContainer container = new RuleContainer(ruleID, ruleType, crossActionChain,
                derivedActions.keySet(), actionInputDetails, indexFields, controllerFields, variableControllerFields);
        return container;
    }

    /**
     * Get-or-create: a missing key gets a new empty HashSet, which is stored before being
     * returned. Repeated calls for the same ID therefore share one set.
     */
    public static Set<String> getIndexFieldsSet(Long actionID, Map<Long, Set<String>> fieldsInfoMap) {
        Set<String> indexFields = fieldsInfoMap.get(actionID);
        if (indexFields == null) {
            indexFields = new HashSet<>();
            fieldsInfoMap.put(actionID, indexFields);
        }
        return indexFields;
    }

    /**
     * Loads everything needed for one configured action from the DataObject in its constructor.
     * The JSON criteria walk then fills actionType, uniqueField, sharedFieldsMap and the
     * controller fields.
     */
    public static class ActionInfo {
        private Long notificationID = null;
        private ActionDelimiter relation = null;
        private String fieldCriteria = null;
        private String actionCriteria = null;
        private Row actionDynamics = null;
        private String analyzerField = null;
        private String variableAnalyzerField = null;
        /**
         * Starts at COMMON. UNIQUE and SHARED are each multiplied in at most once, because a
         * factor is only multiplied in when the product is not already divisible by it.
         */
        private int actionType = ActionType.COMMON.getValue();
        private UniqueFieldChain uniqueField = null;
        /**
         * Keys are local field names. Values are lists of (linked action config ID, remote field
         * name) pairs taken from CorrConditionLinkedFields.
         */
        private Map<String, List<Map.Entry<Long, String>>> sharedFieldsMap = null;
        private Map<Long, Set<String>> sharedFieldsSet = null;
        /**
         * Keys are outer condition field names; values are the associated inner field names. The
         * map stays null when CorrAssociatedFieldsInfo is empty.
         */
        private Map<String, List<String>> fieldsTranslation = null;


        public Long getNotificationID() {
            return notificationID;
        }

        public ActionDelimiter getRelation() {
            return relation;
        }

        public String getFieldCriteria() {
            return fieldCriteria;
        }
        public String getActionCriteria() {
            return actionCriteria;
        }

        public void setActionCriteria(String actionCriteria) {
            this.actionCriteria = actionCriteria;
        }

        public Row getActionDynamics() {
            return actionDynamics;
        }

        public int getActionType() {
            return actionType;
        }

        public UniqueFieldChain getUniqueField() {
            return uniqueField;
        }

        public Map<String, List<Map.Entry<Long, String>>> getSharedFieldsMap() {
            return sharedFieldsMap;
        }

        public Map<Long, Set<String>> getSharedFieldsSet() {
            return sharedFieldsSet;
        }

        public Map<String, List<String>> getFieldsTranslation() {
            return fieldsTranslation;
        }

        /**
         * Dynamics are read first because the relation is derived from that row. Criteria parsing
         * runs afterward and may change actionType and the controller fields.
         */
        public ActionInfo(DataObject dataContainer, Long actionID, Long actionConfigID) throws DataAccessException, JSONException {
            this.actionDynamics = getActionDYnamics(dataContainer, actionConfigID);
            this.notificationID = getNotificationID(dataContainer, actionID);
            this.relation = getActionDelimiterInfo(actionDynamics);
            fillActionCriteria(dataContainer, actionConfigID, actionID);
            // Translation is skipped entirely when no associated-field rows are loaded, leaving
            // fieldsTranslation null instead of an empty map.
            if (dataContainer.size("CorrAssociatedFieldsInfo") > 0) {
                fieldsTranslation=getFieldTranslationInfo(dataContainer, actionID);
            }
        }

        /**
         * For each conditional field row of the action, it collects the names of associated fields
         * sharing that row's FIELD_CONFIG_ID. Outer fields whose name is null are skipped. An
         * outer field is stored only if at least one inner name was found.
         */
        private Map<String, List<String>> getFieldTranslationInfo(DataObject dataContainer, Long actionID) throws DataAccessException {
            Map<String, List<String>> fieldsTranslation = new HashMap<>();
            Criteria condnFieldsCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            for (Iterator<?> itr = dataContainer.getRows("CorrActionCondnFields", condnFieldsCriteria); itr.hasNext();) {
                Row row = (Row) itr.next();
                String outterFieldName = getFieldNameFromDO((Long) row.get("CONDN_FIELD_ID"), dataContainer);
                if (outterFieldName == null) {
                    continue;
                }
                // Associated fields are matched on the conditional row's FIELD_CONFIG_ID, not on
                // the action, so one row's config determines its inner list.
                Criteria transLationFieldsCriteria = new Criteria(Column.getColumn("CorrAssociatedFieldsInfo", "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), QueryConstants.EQUAL);
                Iterator<?> fieldItr = dataContainer.getRows("CorrAssociatedFieldsInfo", transLationFieldsCriteria);
                List<String> fieldsList = new ArrayList<>();
                while (fieldItr.hasNext()) {
                    Row aFieldsRow = (Row) fieldItr.next();
                    String innerFieldName = getFieldNameFromDO((Long) aFieldsRow.get("FIELD_ID"), dataContainer);
                    if (innerFieldName != null) {
                        fieldsList.add(innerFieldName);
                    }
                }
                if (fieldsList.size() > 0) {
                    fieldsTranslation.put(outterFieldName, fieldsList);
                }
            }
            return fieldsTranslation;
        }

        /**
         * Returns a copy of the criteria tree with every leaf whose condi is 101 or 102 removed,
         * or null if nothing remains. Leaves are returned as the same objects with their key
         * upper-cased in place, so the input is modified. Example: a group of three leaves with
         * condi 101, 5 and 102 becomes just the condi-5 leaf.
         */
        public static JSONObject removeStatefulCriteria(JSONObject criteria) throws JSONException {
            if (criteria.length() == 0) {
                return null;
            }
            if (criteria.has("crit")) {
                JSONArray criteriaArray = criteria.getJSONArray("crit");
                JSONObject childJSONObject = new JSONObject();
                childJSONObject.put("sameGroup", criteria.get("sameGroup"));
                childJSONObject.put("logic", criteria.get("logic"));
                childJSONObject.put("isArr", true);
                childJSONObject.put("crit", new JSONArray());
                // Each child is filtered recursively and dropped when the result is null, so empty
                // subgroups vanish as well.
                for (int i = 0; i < criteriaArray.length(); i++) {
                    JSONObject resultJSON = removeStatefulCriteria(criteriaArray.getJSONObject(i));
                    if (resultJSON != null) {
                        childJSONObject.getJSONArray("crit").put(resultJSON);
                    }
                }

                // A group left with no children returns null. A group with one child collapses to
                // that child, so no single-element wrapper survives.
                if (childJSONObject.getJSONArray("crit").length() == 0) {
                    return null;
                } else if (childJSONObject.getJSONArray("crit").length() < 2) {
                    return childJSONObject.getJSONArray("crit").getJSONObject(0);
                }
                return childJSONObject;
            } else {
                // A leaf must have an integer condi and a string key, or the cast or getString
                // throws.
                int operation = (int) criteria.get("condi");
                criteria.put("key", criteria.getString("key").toUpperCase());
                switch (operation) {
                    case 101:
                    case 102:
                    {
                        return null;
                    }
                    default:
                        return criteria;
                }
            }
        }

        /**
         * Depth-first walk over the criteria JSON. Groups recurse into every entry of crit, and
         * each leaf is classified by the TYPE of its operation in ITSCorrelationConditions. Null
         * or empty criteria do nothing.
         */
        private void fillFieldCriteria(DataObject dataContainer, JSONObject criteria, Long actionConfigId) throws DataAccessException, JSONException {
            if (criteria == null || criteria.length() == 0) {
                return;
            } else if (criteria.has("crit")) {
                JSONArray criteriaArray = criteria.getJSONArray("crit");
                for (int i = 0; i < criteriaArray.length(); i++) {
                    fillFieldCriteria(dataContainer, criteriaArray.getJSONObject(i), actionConfigId);
                }
            } else {
                String fieldName = criteria.getString("key");
                int operation = (int) criteria.get("condi");
                Row conditionType = dataContainer.getRow("ITSCorrelationConditions", new Criteria(Column.getColumn("ITSCorrelationConditions", "CONDITION_OPERATION"), operation, QueryConstants.EQUAL));
                // Type 1 registers the leaf as a unique field. Type 2 registers it as a shared
                // field linked through the rows matching this action and the leaf's group index.
                // Any other type is ignored.
                switch ((Integer) conditionType.get("TYPE")) {
                    case 1:
                        addUniqueField(fieldName, operation);
                        break;
                    case 2:
                        Criteria linkedCriteria = new Criteria(Column.getColumn("CorrConditionLinkedFields", "CONFIGURED_ACTION_ID"), actionConfigId, QueryConstants.EQUAL);
                        linkedCriteria = linkedCriteria.and(new Criteria(Column.getColumn("CorrConditionLinkedFields", "GROUP_INDEX"), criteria.get("group"), QueryConstants.EQUAL));
                        Iterator<?> sharedIter = dataContainer.getRows("CorrConditionLinkedFields", linkedCriteria);
                        addSharedFields(fieldName, sharedIter, dataContainer);
                        // A type-2 field becomes the controller field only if none was set before,
                        // so the first shared or 102 field met in the walk wins.
                        setControllerField(fieldName);
                        break;

                }
            }
        }
    /**
     * Any exception from parsing or lookups is logged and swallowed. Fields set before the failure
     * keep their values, and fieldCriteria stays null if the failure happens before the assignment
     * below.
     */
    private void fillActionCriteria(DataObject dataObject, Long actionConfigID, Long actionId) {
        try {
            fillFieldCriteria(dataObject, actionConfigID);
            Criteria customCri = new Criteria(Column.getColumn("CorrActionProfileMapping", "ACTION_ID"), actionId, QueryConstants.EQUAL);
            // The expression row is looked up with a CorrActionProfileMapping column against
            // ITSAlertCriteriaExpressions. If no row is found, the get call throws and the catch
            // above handles it.
            Row criteriaRow = dataObject.getRow("ITSAlertCriteriaExpressions", customCri);
            String criteriaString = (String) criteriaRow.get("EXPRESSION_VALUE");
            fieldCriteria = criteriaString;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in fillActionCriteria method: ", e);
        }
    }
    /**
     * With no expression row for this configured action, it returns early. actionCriteria then
     * stays null and actionType stays COMMON.
     */
    private void fillFieldCriteria(DataObject dataContainer, Long actionConfigID) throws DataAccessException, JSONException {
            Criteria customCri = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            Row criteriaRow = dataContainer.getRow("CorrCriteriaExpressions", customCri);
            if (criteriaRow == null) {
                return;
            }
            actionCriteria = (String) criteriaRow.get("EXPRESSION_VALUE");
            // The stored expression must be a JSON object, or JSONObject throws and
            // fillActionCriteria logs the failure.
            JSONObject criteriaObject = new JSONObject(actionCriteria);
            fillFieldCriteria(dataContainer, criteriaObject, actionConfigID);
        }

        /**
         * Fields are appended in criteria-walk order, so the unique chain's order follows the
         * JSON's depth-first order.
         */
        private void addUniqueField(String fieldName, int operation) {
            if (actionType % ActionType.UNIQUE.getValue() != 0) {
                actionType *= ActionType.UNIQUE.getValue();
            }
            if (uniqueField == null) {
                uniqueField = UniqueFieldChain.create(fieldName, operation);
            } else {
                uniqueField = uniqueField.add(fieldName, operation);
            }
            setAnalyzerField(fieldName, operation);
        }

        /**
         * Reads (LINKED_ACTION_CONFIG_ID, LINKED_FIELD_ID) rows into a list of pairs with resolved
         * field names. The SHARED factor and the map entry are added only when at least one row
         * exists. A second call for the same field name replaces the earlier list.
         */
        private void addSharedFields(String fieldName, Iterator<?> iter, DataObject dataContainer) throws JSONException, DataAccessException {
            if (sharedFieldsMap == null) {
                sharedFieldsMap = new ConcurrentHashMap<>();
            }
            if (sharedFieldsSet == null) {
                sharedFieldsSet = new ConcurrentHashMap<>();
            }
            // Synchronized list and concurrent maps allow the stored structures to be shared once
            // they are passed on through ActionInput.
            List<Map.Entry<Long, String>> fieldList = Collections.synchronizedList(new ArrayList<>());
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String remoteFieldName = getFieldNameFromDO((Long) row.get("LINKED_FIELD_ID"), dataContainer);
                fieldList.add(new AbstractMap.SimpleEntry<>((Long) row.get("LINKED_ACTION_CONFIG_ID"), remoteFieldName));
            }

            if (!fieldList.isEmpty()) {
                if (actionType % ActionType.SHARED.getValue() != 0) {
                    actionType *= ActionType.SHARED.getValue();
                }
                sharedFieldsMap.put(fieldName, fieldList);
            }
        }

        /**
         * Returns null when the configured action has no dynamics row, which makes both relation
         * and the chain thresholds null.
         */
        private Row getActionDYnamics(DataObject dataContainer, Long actionConfigID) throws DataAccessException {
            Criteria dynamics = new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            return dataContainer.getRow("CorrActionDynamics", dynamics);
        }

        /**
         * Resolves a field ID to its ADSFields NAME; the name itself may be null, and callers skip
         * null names.
         */
        private String getFieldNameFromDO(Long fieldID, DataObject dataContainer) throws DataAccessException {
            Criteria fieldCri = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
            Row fieldInfo = dataContainer.getRow("ADSFields", fieldCri);
            return (String) fieldInfo.get("NAME");

        }

        /**
         * The action's notification ID comes from its CorrActionProfileMapping row's NOTIFID.
         */
        private Long getNotificationID(DataObject dataContainer, Long actionID) throws DataAccessException {
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionProfileMapping", "ACTION_ID"), actionID, QueryConstants.EQUAL);
            Row profileMapRow = dataContainer.getRow("CorrActionProfileMapping", actionCriteria);
            return (Long) profileMapRow.get("NOTIFID");
        }

        /**
         * A delimiter is built only when both THRESHOLD_HITS and THRESHOLD_TIME are present. A row
         * with just one of them gives null here, even though the cross-action chain still receives
         * both values.
         */
        private ActionDelimiter getActionDelimiterInfo(Row actionDynamics) throws DataAccessException {
            if (actionDynamics == null || actionDynamics.get("THRESHOLD_HITS") == null || actionDynamics.get("THRESHOLD_TIME") == null) {
                return null;
            }
            ActionDelimiter relation = new ActionDelimiter((Long) actionDynamics.get("THRESHOLD_TIME"), (Integer) actionDynamics.get("THRESHOLD_HITS"));
            return relation;
        }

        /**
         * Operation 102 selects the controller field and 103 the variable controller field. Other
         * unique operations set neither.
         */
        private void setAnalyzerField(String field, int operation) {
            if (operation == 102) {
                setControllerField(field);
            } else if (operation == 103) {
                setVariableControllerField(field);
            }
        }

        /**
         * First assignment wins, whether it comes from a 102 unique field or a type-2 shared
         * field.
         */
        private void setControllerField(String controllerField) {
            if (analyzerField == null) {
                analyzerField = controllerField;
            }
        }

        /**
         * First assignment wins; later 103 fields in the same action are ignored.
         */
        private void setVariableControllerField(String variableAnalyzerField) {
            if (this.variableAnalyzerField == null) {
                this.variableAnalyzerField = variableAnalyzerField;
            }
        }
    }
}
