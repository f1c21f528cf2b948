/*
 * Builds the runtime form of one correlation rule from its configuration rows.
 * initializeCorrelationRule walks the rule's configured actions in CONFIG_ORDER and turns each
 * into an ActionInfo, which reads that action's groups, conditions, thresholds, notification and
 * field translations. It also chains every action into a CrossActionChain. A second pass turns
 * each ActionInfo into an ActionInput and collects index and controller fields per action config
 * ID. These feed RuleContainer.initialize, and the result pairs one CorrelationActionImpl per
 * action with a single shared CorrelationActionListener.
 */
package com.calvodex.ela.server.correlation.core.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.action.ActionInput;
import com.calvodex.ela.server.correlation.core.action.CorrelationAction;
import com.calvodex.ela.server.correlation.core.action.CorrelationActionImpl;
import com.calvodex.ela.server.correlation.core.analyzer.AnalyzerInput;
import com.calvodex.ela.server.correlation.core.analyzer.MultiActionAnalyzer;
import com.calvodex.ela.server.correlation.core.analyzer.SingleActionAnalyzer;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ActionType;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.DataStore;
import com.calvodex.ela.server.correlation.core.data.DocDataManager;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.listener.CorrelationActionListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CorrelationInitializer
{

    /**
     * Get-or-create lookup: the first call for a key stores an empty set, so later calls return
     * that same set, and additions made through it stay visible in fieldsInfoMap.
     */
    public static Set<String> getIndexFieldsSet(Long actionID, Map<Long, Set<String>> fieldsInfoMap)
    {
        Set<String> indexFields = fieldsInfoMap.get(actionID);
        if (indexFields == null)
        {
            indexFields = new HashSet<String>();
            fieldsInfoMap.put(actionID, indexFields);
        }
        return indexFields;
    }
    
    /**
     * Per-action configuration gathered from the rule's DataObject; the constructor fills
     * everything, and the outer method reads the fields directly.
     */
    private static class ActionInfo
    {
        private Long notificationID = null;
        private ActionDelimiter relation = null;
        private FieldCriteria fieldCriteria = null;
        private String analyzerField = null;
        private String variableAnalyzerField = null;
        private Row actionDynamics = null;
        /**
         * Bit-free flag set: kinds are multiplied into this value and tested by divisibility, so
         * UNIQUE and SHARED can both apply to one action.
         */
        private int actionType = ActionType.COMMON.getValue();

        /**
         * Linked chain of unique-condition fields; it is non-null only when the UNIQUE factor has
         * been multiplied into actionType.
         */
        private UniqueFieldChain uniqueField = null;
        /**
         * Maps a local field name to pairs of (linked action config ID, remote field name); it is
         * created on the first shared-type condition.
         */
        private Map<String, List<Entry<Long, String>>> sharedFieldsMap = null;
        private Map<Long, Set<String>> sharedFieldsSet = null;
        /**
         * Maps a condition field name to its associated index field names; it stays null when
         * CorrAssociatedFieldsInfo has no rows.
         */
        private Map<String, List<String>> fieldsTranslation = null;

        /**
         * Order matters: actionDynamics must be read before getActionDelimiterInfo, which takes it
         * as input. fillFieldCriteria also sets actionType, uniqueField, sharedFieldsMap and the
         * analyzer fields as side effects.
         */
        private ActionInfo(DataObject dataContainer, Long actionID, Long actionConfigID) throws DataAccessException, JSONException, BaseStatusCode
        {
            actionDynamics = getActionDYnamics(dataContainer, actionConfigID);
            notificationID = getNotificationID(dataContainer, actionID);
            relation = getActionDelimiterInfo(actionDynamics);
            fillFieldCriteria(dataContainer, actionConfigID);
            // Translation lookup is skipped entirely when no associated-field rows were loaded,
            // leaving fieldsTranslation null.
            if ((dataContainer.size("CorrAssociatedFieldsInfo")) > 0)
            {
                fieldsTranslation = getFieldTranslationInfo(dataContainer, actionID);
            }
        }
        
        /**
         * For each condition field of the action, this finds the associated fields by
         * FIELD_CONFIG_ID. Outer names are resolved from dataContainer, while inner names are
         * resolved from every NoSqlIndexFields row fetched from persistence.
         */
        private Map<String, List<String>> getFieldTranslationInfo(DataObject dataContainer, Long actionID) throws DataAccessException
        {
            Map<String, List<String>> fieldsTranslation = new HashMap<>();
            Criteria condnFieldsCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionID, 0);
            Iterator<?> itr = dataContainer.getRows("CorrActionCondnFields", condnFieldsCriteria);
            // The null Criteria fetches the whole NoSqlIndexFields table, so inner field IDs need
            // not be present in dataContainer.
            DataObject allIndexFieldsDobj = PersistenceDBUtil.getPersistence().get("NoSqlIndexFields", (Criteria)null);
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                String outterFieldName = getFieldNameFromDO((Long) row.get("CONDN_FIELD_ID"), dataContainer);
                // getFieldNameFromDO needs the field row to exist, so this check only covers a row
                // whose FIELD_INDEX_NAME is null.
                if (outterFieldName == null)
                {
                    continue;
                }

                Criteria transLationFieldsCriteria = new Criteria(Column.getColumn("CorrAssociatedFieldsInfo", "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), 0);
                Iterator<?> fieldItr = dataContainer.getRows("CorrAssociatedFieldsInfo", transLationFieldsCriteria);
                List<String> fieldsList = new ArrayList<>();
                while (fieldItr.hasNext())
                {
                    Row aFieldsRow = (Row) fieldItr.next();
                    String innerFieldName = getFieldNameFromDO((Long) aFieldsRow.get("FIELD_ID"), allIndexFieldsDobj);
                    if (innerFieldName != null)
                    {
                        fieldsList.add(innerFieldName);
                    }
                }
                // Outer fields with no resolvable associated fields are left out rather than
                // mapped to an empty list.
                if (fieldsList.size() > 0)
                {
                    fieldsTranslation.put(outterFieldName, fieldsList);
                }
            }

            return fieldsTranslation;
        }
        
        /**
         * Returns null when the action has no dynamics row; callers treat that as an action
         * without thresholds.
         */
        private Row getActionDYnamics(DataObject dataContainer, Long actionConfigID) throws DataAccessException
        {
            Criteria dynamics = new Criteria(Column.getColumn("CorrActionDynamics", "ACTION_CONFIG_ID"), actionConfigID, 0);
            return dataContainer.getRow("CorrActionDynamics", dynamics);
        }

        /**
         * Builds fieldCriteria in two levels. Conditions inside a group are combined using each
         * condition's LINK_TO_PREV, and then the groups are combined using each group's
         * LINK_TO_PREV. Both levels depend on the CONDITION_ORDER and GROUP_ORDER sorting done by
         * initializeCorrelationRule.
         */
        private void fillFieldCriteria(DataObject dataContainer, Long actionConfigID) throws DataAccessException, JSONException, BaseStatusCode
        {
            Criteria customCri = new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), actionConfigID, 0);

            Iterator<?> groupIter = dataContainer.getRows("CorrActionGroups", customCri);
            // Every NoSqlIndexCriteria row is loaded once per action; each condition's OPERATION
            // is then looked up in it to find its TYPE.
            SelectQuery query = new SelectQueryImpl(Table.getTable("NoSqlIndexCriteria"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject CriteriaDobj = PersistenceDBUtil.getPersistence().get(query);

            while (groupIter.hasNext())
            {
                Row groupRow = (Row) groupIter.next();

                // Starts empty for each group; a group whose conditions add no comparison leaves
                // this null, and getCombinedCriteria then keeps fieldCriteria unchanged.
                FieldCriteria innerGroupComparisons = null;
                Criteria conditionCriteria = new Criteria(Column.getColumn("CorrActionConditions", "GROUP_ID"), groupRow.get("GROUP_ID"), 0);
                Iterator<?> conditionIter = dataContainer.getRows("CorrActionConditions", conditionCriteria);
                while (conditionIter.hasNext())
                {
                    Row conditionRow = (Row) conditionIter.next();
                    String fieldName = getFieldNameFromDO((Long) conditionRow.get("FIELD_ID"), dataContainer);
                    int operation = (Integer) conditionRow.get("OPERATION");
                    // Each OPERATION used by a condition needs a matching NoSqlIndexCriteria row,
                    // because the TYPE is read from it without a null check.
                    Row conditionType = CriteriaDobj.getRow("NoSqlIndexCriteria", new Criteria(Column.getColumn("NoSqlIndexCriteria", "OPERATION"), operation, 0));

                    // Only TYPE values 0 to 3 are handled; a condition of any other type
                    // contributes nothing.
                    switch ((Integer) conditionType.get("TYPE"))
                    {
                    // Plain comparison: the CRITERIA_STRING value becomes a FieldCriteria. A
                    // condition with no comparison row is skipped.
                    case 0:
                        Criteria forComparison = new Criteria(Column.getColumn("CorrCondnComparisons", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), 0);
                        Row comparisonRow = dataContainer.getRow("CorrCondnComparisons", forComparison);
                        if (comparisonRow != null)
                        {
                            FieldCriteria conditionComparison = new FieldCriteria(fieldName, comparisonRow.get("CRITERIA_STRING"), operation);
                            innerGroupComparisons = getCombinedCriteria(innerGroupComparisons, conditionComparison, (Integer) conditionRow.get("LINK_TO_PREV"));
                        }
                        break;
                    // Unique-field conditions add no filter comparison; they only extend
                    // uniqueField and may set an analyzer field.
                    case 1:
                        addUniqueField(fieldName, operation);
                        break;
                    // Linked-field condition: the linked rows pair a remote action config ID with
                    // a remote field.
                    case 2:
                        Criteria linkedCriteria = new Criteria(Column.getColumn("CorrConditionLinkedFields", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), 0);
                        Iterator<?> sharedIter = dataContainer.getRows("CorrConditionLinkedFields", linkedCriteria);
                        addSharedFields(fieldName, sharedIter, dataContainer);
                        // The test is on the whole map, so once any shared field was recorded,
                        // later shared conditions also try here; setControllerField keeps the
                        // first value.
                        if (!sharedFieldsMap.isEmpty())
                        {
                            setControllerField(fieldName);
                        }
                        break;
                    // Range comparison: both bounds are packed into one JSONObject under
                    // FROM_CRITERIA_STRING and TO_CRITERIA_STRING, which serves as the criteria
                    // value.
                    case 3:
                        Criteria forRangeComparison = new Criteria(Column.getColumn("corrRangeCondnComparisons", "CONDITION_ID"), conditionRow.get("CONDITION_ID"), 0);
                        Row RangeComparisonRow = dataContainer.getRow("corrRangeCondnComparisons", forRangeComparison);
                        if (RangeComparisonRow != null)
                        {
                            JSONObject criteriaString = new JSONObject();
                            criteriaString.put("FROM_CRITERIA_STRING",RangeComparisonRow.get("FROM_CRITERIA_STRING"));
                            criteriaString.put("TO_CRITERIA_STRING",RangeComparisonRow.get("TO_CRITERIA_STRING"));
                            FieldCriteria conditionComparison = new FieldCriteria(fieldName, criteriaString, operation);
                            innerGroupComparisons = getCombinedCriteria(innerGroupComparisons, conditionComparison, (Integer) conditionRow.get("LINK_TO_PREV"));
                        }
                        
                        break;
                    }
                }
                // Example: with groups G1 and G2 and G2's LINK_TO_PREV equal to 0, the first call
                // gives G1 and the second gives G1.and(G2). G1's own LINK_TO_PREV is never used.
                fieldCriteria = getCombinedCriteria(fieldCriteria, innerGroupComparisons, (Integer) groupRow.get("LINK_TO_PREV"));
            }

        }
        
        /**
         * Operation 102 routes to the controller field and 103 to the variable controller field;
         * any other operation sets neither.
         */
        private void setAnalyzerField(String field, int operation)
        {
            if (operation == 102)
            {
                setControllerField(field);
            } else if (operation == 103)
            {
                setVariableControllerField(field);
            }
        }
        
        /**
         * First writer wins: after analyzerField is set, later calls from unique or shared
         * conditions have no effect.
         */
        private void setControllerField(String controllerField)
        {
            if (analyzerField == null)
            {
                analyzerField = controllerField;
            }
        }

        private void setVariableControllerField(String variableAnalyzerField)
        {
            if (this.variableAnalyzerField == null)
            {
                this.variableAnalyzerField = variableAnalyzerField;
            }
        }

        private void addUniqueField(String fieldName, int operation)
        {
            // The divisibility check stops the UNIQUE factor from being multiplied in more than
            // once when an action has several unique conditions.
            if (actionType % ActionType.UNIQUE.getValue()!= 0)
            {
                actionType = actionType * ActionType.UNIQUE.getValue();
            }
            if (uniqueField == null)
            {
                uniqueField = UniqueFieldChain.create(fieldName, operation);
                
            } else
            {
                uniqueField = uniqueField.add(fieldName, operation);
            }
            setAnalyzerField(fieldName, operation);

        }

        /**
         * Collects the linked (action config ID, field name) pairs for one local field. The action
         * is marked SHARED and the field recorded only if at least one linked row exists.
         */
        private void addSharedFields(String fieldName, Iterator<?> iter, DataObject dataContainer) throws JSONException, DataAccessException, BaseStatusCode
        {
            if (sharedFieldsMap == null)
            {
                sharedFieldsMap = new ConcurrentHashMap<>();
            }
            if(sharedFieldsSet == null)
            {
                sharedFieldsSet = new ConcurrentHashMap<>();
            }
            List<Entry<Long, String>> fieldList = Collections.synchronizedList(new ArrayList<Entry<Long, String>>());
            while (iter.hasNext())
            {
                Row row = (Row) iter.next();
                String remoteFieldName = getFieldNameFromDO((Long) row.get("LINKED_FIELD_ID"), dataContainer);
                fieldList.add(new AbstractMap.SimpleEntry<>((Long) row.get("LINKED_ACTION_CONFIG_ID"), remoteFieldName));
            }
            // A shared condition with no linked rows leaves actionType and sharedFieldsMap
            // untouched, though the maps are still created.
            if (!fieldList.isEmpty())
            {
                if(actionType % ActionType.SHARED.getValue() != 0)
                {
                    actionType = actionType * ActionType.SHARED.getValue();
                }
                sharedFieldsMap.put(fieldName, fieldList);
            }
        }

        /**
         * Throws NullPointerException if no NoSqlIndexFields row has this FIELD_ID in the given
         * DataObject, since getRow's result is used without a check.
         */
        private String getFieldNameFromDO(Long fieldID, DataObject dataContainer) throws DataAccessException
        {
            Criteria fieldCri = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldID, 0);
            Row fieldInfo = dataContainer.getRow("NoSqlIndexFields", fieldCri);
            return (String) fieldInfo.get("FIELD_INDEX_NAME");
        }

        /**
         * Needs a CorrActionProfileMapping row for the action, because the row is read without a
         * null check.
         */
        private Long getNotificationID(DataObject dataContainer, Long actionID) throws DataAccessException
        {
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionProfileMapping", "ACTION_ID"), actionID, 0);
            Row profileMapRow = dataContainer.getRow("CorrActionProfileMapping", actionCriteria);
            return (Long) profileMapRow.get("NOTIFID");
        }

        /**
         * A delimiter is built only when both THRESHOLD_HITS and THRESHOLD_TIME are set; otherwise
         * relation stays null.
         */
        private ActionDelimiter getActionDelimiterInfo(Row actionDynamics) throws DataAccessException
        {
            if (actionDynamics != null && actionDynamics.get("THRESHOLD_HITS") != null && actionDynamics.get("THRESHOLD_TIME") != null)
            {
                ActionDelimiter relation = new ActionDelimiter((Long) actionDynamics.get("THRESHOLD_TIME"), (Integer) actionDynamics.get("THRESHOLD_HITS"));
                return relation;
            }
            return null;
        }

        /**
         * Merges two optional criteria. Type 0 means AND and any other value means OR. If either
         * side is null, the other is returned unchanged, and two nulls give null.
         */
        private FieldCriteria getCombinedCriteria(FieldCriteria criteria, FieldCriteria merge, int type)
        {
            FieldCriteria fieldCriteria = null;
            if (criteria != null && merge != null)
            {
                if (type == 0)
                {
                    fieldCriteria = criteria.and(merge);
                } else
                {
                    fieldCriteria = criteria.or(merge);
                }
            } else if (criteria == null)
            {
                fieldCriteria = merge;
            } else
            {
                fieldCriteria = criteria;
            }
            return fieldCriteria;
        }
    }
    
    /**
     * Result of initialization: the actions keyed by action config ID, and the one listener that
     * all of them report to.
     */
    static class CorrelationInitializedRule
    { 
        private Map<Long, CorrelationAction> correlationActionMap;
        private CorrelationActionListener actionListener;
        
        private CorrelationInitializedRule(Map<Long, CorrelationAction> map,CorrelationActionListener listener)
        {
            this.correlationActionMap = map;
            this.actionListener = listener;
        }
        
        public Map<Long, CorrelationAction> getActionMap()
        {
            return correlationActionMap;
        }
        
        public CorrelationActionListener getActionListener()
        {
           return actionListener;
        }
    }
    
    /**
     * The rule must have at least one configured action, because crossActionChain is only created
     * inside the loop and is later used without a null check. Exactly one action selects
     * SingleActionAnalyzer; more than one selects MultiActionAnalyzer.
     */
    public static CorrelationInitializedRule initializeCorrelationRule(Long ruleID, DataObject dataContainer, CorrelationCallBack callback) throws BaseStatusCode, DataAccessException, JSONException,
        NullPointerException, IllegalAccessException
    {
        // The container is created before any rows are read, and it is initialized only after
        // every action's index and controller fields are known.
        RuleContainer container = DocDataManager.get().createRuleContainer(ruleID, 1);
        
        Criteria ruleCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, 0);
        // Sorting before any getRows call fixes the iteration order that fillFieldCriteria relies
        // on. Conditions are sorted only when the groups table is present.
        if(dataContainer.containsTable("CorrActionGroups"))
        {
            if(dataContainer.containsTable("CorrActionConditions"))
            {
                dataContainer.sortRows("CorrActionConditions", new SortColumn[]{new SortColumn("CorrActionConditions", "CONDITION_ORDER",true)});
            }
            dataContainer.sortRows("CorrActionGroups", new SortColumn[]{new SortColumn("CorrActionGroups", "GROUP_ORDER",true)});
        }
        // CONFIG_ORDER decides both the order of links in crossActionChain and the insertion order
        // of derivedActions.
        dataContainer.sortRows("CorrConfiguredActions", new SortColumn[]{new SortColumn(Column.getColumn("CorrConfiguredActions","CONFIG_ORDER"), true)});
        Iterator<?> configuredActionItr = dataContainer.getRows("CorrConfiguredActions", ruleCriteria);

        // LinkedHashMap keeps CONFIG_ORDER, so the key set passed to the listener and the
        // container follows configuration order.
        Map<Long, ActionInfo> derivedActions = new LinkedHashMap<>();
        CrossActionChain crossActionChain = null;
        while (configuredActionItr.hasNext())
        {
            Row configuredAction = (Row) configuredActionItr.next();
            Long actionConfigID = (Long) configuredAction.get("CONFIG_ID");
            Long actionID = (Long) configuredAction.get("ACTION_ID");

            ActionInfo actionINfo = new ActionInfo(dataContainer, actionID, actionConfigID);
            Row actionDynamics = actionINfo.actionDynamics;

            // The chain reads the threshold columns directly, so one null column is passed through
            // as is, whereas ActionInfo.relation needs both columns to be set.
            if (actionDynamics != null)
            {
                Integer threashold = (Integer) actionDynamics.get("THRESHOLD_HITS");
                Long threasholdTime = (Long) actionDynamics.get("THRESHOLD_TIME");

                if (crossActionChain == null)
                {
                    crossActionChain = CrossActionChain.create(actionConfigID, threasholdTime, threashold);
                } else
                {
                    crossActionChain = crossActionChain.add(actionConfigID, threasholdTime, threashold);
                }
            } else
            {
                // Actions without a dynamics row still take a chain position, with null limits.
                if (crossActionChain == null)
                {
                    crossActionChain = CrossActionChain.create(actionConfigID, null, null);
                } else
                {
                    crossActionChain = crossActionChain.add(actionConfigID, null, null);
                }
            }
            derivedActions.put(actionConfigID, actionINfo);
        }
        AnalyzerInput correlationRuleInput = new AnalyzerInput(ruleID, crossActionChain, container);
        CorrelationActionListener correlatedActionReceiver;
        // The analyzer choice depends only on the action count, and both analyzers receive the
        // same AnalyzerInput, callback and executor timeout.
        if(derivedActions.size() == 1)
        {
            correlatedActionReceiver = new CorrelationActionListener(ruleID, derivedActions.keySet(),new SingleActionAnalyzer(correlationRuleInput, callback,CorrConfigInfo.getCorrelationExecutorTimeout()));
        }
        else
        {
            correlatedActionReceiver = new CorrelationActionListener(ruleID, derivedActions.keySet(),new MultiActionAnalyzer(correlationRuleInput, callback,CorrConfigInfo.getCorrelationExecutorTimeout()));
        }
        // All four maps are keyed by action config ID. indexFields can gain entries for linked
        // actions before those actions are reached in the loop.
        Map<Long, Set<String>> indexFields = new HashMap<>();
        Map<Long, ActionInput> actionInputDetails = new HashMap<>();
        Map<Long, String> controllerFields = new HashMap<>();
        Map<Long, String> variableControllerFields = new HashMap<>();

        
        Iterator<Entry<Long, ActionInfo>> actionItr = derivedActions.entrySet().iterator();
        
        while (actionItr.hasNext())
        
        {
            Entry<Long, ActionInfo> entry = actionItr.next();
            Long actionConfigID = entry.getKey();
            ActionInfo actionInfo = entry.getValue();
            ActionInput input = new ActionInput(ruleID, actionConfigID);
            input.setFieldCriteria(actionInfo.fieldCriteria);
            input.setActionDelimiter(actionInfo.relation);

            input.setActiontype(actionInfo.actionType);
            input.setNotificationID(actionInfo.notificationID);
            // An empty translation map is passed as null, so the input sees either null or a
            // non-empty map.
            input.setReverseFieldConversion(actionInfo.fieldsTranslation != null && !actionInfo.fieldsTranslation.isEmpty() ? actionInfo.fieldsTranslation : null);
            Set<String> fields = getIndexFieldsSet(actionConfigID,indexFields);
            // sharedFieldsMap is non-null here, because the SHARED factor is only multiplied in
            // after addSharedFields has created and filled the map.
            if (actionInfo.actionType % ActionType.SHARED.getValue() == 0)
            {
                input.setSharedFieldRef(actionInfo.sharedFieldsMap);
                actionInfo.sharedFieldsMap.forEach((key, value) -> {
                	fields.add(key);
                    value.forEach((fieldsEntry) ->{
                        // A remote field is added to the linked action's own set.
                        // getIndexFieldsSet hands back the same set when that action is processed
                        // later, so both contributions merge.
                        Set<String> remoteActionFieldsSet = getIndexFieldsSet(fieldsEntry.getKey(),indexFields);
                        remoteActionFieldsSet.add(fieldsEntry.getValue());
                    });
                });
            }
            // The UNIQUE factor is only set inside addUniqueField, which always assigns
            // uniqueField, so the do-while can safely read its head.
            if (actionInfo.actionType % ActionType.UNIQUE.getValue() == 0)
            {
                input.setUniqueField(actionInfo.uniqueField);

                UniqueFieldChain chain = actionInfo.uniqueField.getHead();
                // Walks from the head to the end of the chain, adding each unique field name to
                // this action's index fields.
                do
                {
                    fields.add(chain.getFieldName());

                } while ((chain = chain.next()) != null);
            }
            input.setIndexFields(fields);
            actionInputDetails.put(actionConfigID, input);
            controllerFields.put(actionConfigID, actionInfo.analyzerField);
            variableControllerFields.put(actionConfigID, actionInfo.variableAnalyzerField);
        }
        // The rule's STORE_TYPE from CorrRuleInfo is mapped to a DataStore.StoreType for the
        // container.
        Integer storeType = (Integer) dataContainer.getValue("CorrRuleInfo", "STORE_TYPE", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleID, 0));
        DataStore.StoreType sType = DataStore.StoreType.getStoreType(storeType);
        // The container's time limit comes from the whole CrossActionChain, which covers every
        // configured action.
        container.initialize(derivedActions.keySet(), indexFields, controllerFields, variableControllerFields, crossActionChain.getTotalPossibleTimeLimit(), sType);
        
        // The map is filled by iterating actionInputDetails, a HashMap, so its order is not tied
        // to CONFIG_ORDER. Every action shares the same listener and container.
        Map<Long, CorrelationAction> correlationActionMap = new LinkedHashMap<>();
        actionInputDetails.forEach((actionid,actioninput) -> correlationActionMap.put(actionid,new CorrelationActionImpl(actioninput, correlatedActionReceiver,container)));
        
        return new CorrelationInitializedRule(correlationActionMap, correlatedActionReceiver);
    }
    

}
