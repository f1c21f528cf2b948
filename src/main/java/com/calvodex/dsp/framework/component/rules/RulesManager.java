/*
 * Loads rule variables and their allowed conditions from the database once into static caches,
 * then uses them to read, translate and save rule sets. The single lazily created instance fills
 * conditionMap first, because initialize copies its entries while building each variable's
 * handler, and then fills the handler, display and agent caches keyed by VARIABLE_ID. Read paths
 * look up each rule's handler by VARIABLE_ID and ask it for stored values, conditions and
 * defaults, returning lists of maps or JSON. getCriteria and getCondition fold a JSON filter list
 * left to right into a Criteria or a condition string. Write paths queue rule set, rule and
 * inter-rule rows in one DataObject, let each handler add its value rows, then persist them
 * together.
 */
package com.calvodex.dsp.framework.component.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.objects.rules.variable.RuleVariableObject;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RulesManager {

    /**
     * Single shared instance; volatile so the double-checked creation in getInstance publishes a
     * fully constructed object to other threads.
     */
    private static volatile RulesManager instance = null;
    private static final Logger LOGGER = Logger.getLogger("com.adventnet");
    /**
     * Rule variable handler for each VARIABLE_ID, built by reflection from the CLASS_NAME column;
     * every per-variable lookup in this class goes through it, and an ID not cached yields null.
     */
    private static HashMap<Long, RuleVariableObject> tableVariableClassMap = null;
    /**
     * Condition ID to a map of OBJECT_ID, OBJECT_NAME and IS_INVERSE; filled before the other
     * caches and used as the template that getAllConditionForVariable copies.
     */
    private static HashMap<Long, HashMap<String, Object>> conditionMap = null;
    /**
     * VARIABLE_ID to the OBJECT_ID, OBJECT_NAME and VARIABLE_NAME shown to the UI; read through
     * getVariableMap, which hands out copies.
     */
    private static HashMap<Long, HashMap<String, Object>> variableMap = null;
    /**
     * VARIABLE_ID to the map sent to agents, pairing OBJECT_ID with the AGENT_VARIABLE_NAME
     * column.
     */
    private static HashMap<Long, HashMap<String, Object>> ruleMap = null;
    public static final String RA_REPORT_FILTER_FIELD_KEY = "RA_REPORT_FILTER";

    /**
     * The outer null check skips the lock once the instance exists; the inner one stops two
     * threads that both saw null from loading the caches twice. An exception from loading
     * propagates and leaves instance null, so the next call tries again.
     */
    public static RulesManager getInstance() throws Exception {

        if (instance == null) {

            synchronized (RulesManager.class) {
                if (instance == null) {
                    instance = new RulesManager();
                }
            }
        }

        return instance;
    }

    /**
     * Order matters: initialize reads conditionMap through getAllConditionForVariable, so running
     * it first would dereference a null map.
     */
    private RulesManager() throws Exception {
        initializeConditionMap();
        initialize();

    }

    /**
     * Keys every DspConditions row by CONDITION_ID; a null result leaves the map empty, and a
     * repeated ID replaces the earlier entry.
     */
    private void initializeConditionMap() throws Exception {
        conditionMap = new HashMap<>();
        ArrayList<HashMap<String, Object>> conditionList = CommonDBUtils.getTableValues("DspConditions", (Criteria) null);
        if (conditionList != null) {
            for (HashMap<String, Object> conditionValue : conditionList) {
                HashMap<String, Object> finalCondtionMap = new HashMap<>();
                finalCondtionMap.put("OBJECT_ID", conditionValue.get("CONDITION_ID"));
                finalCondtionMap.put("OBJECT_NAME", conditionValue.get("CONDITION_DISPLAY_NAME"));
                finalCondtionMap.put("IS_INVERSE", conditionValue.get("IS_INVERSE"));
                conditionMap.put((Long) conditionValue.get("CONDITION_ID"), finalCondtionMap);
            }
        }
    }

    /**
     * For each DspRuleVariableDetails row, builds the data map handed to the handler's
     * constructor, including its ordered condition list and default condition ID, then records the
     * display and agent views of the same variable. All three caches use VARIABLE_ID as key, so
     * later code can move between them with one ID.
     */
    private void initialize() throws Exception {


        tableVariableClassMap = new HashMap<>();
        variableMap = new HashMap<>();
        ruleMap = new HashMap<>();
        ArrayList<HashMap<String, Object>> allFilterdetails = CommonDBUtils.getTableValues("DspRuleVariableDetails", (Criteria) null);

        if (allFilterdetails != null) {
            Iterator iter = allFilterdetails.iterator();

            while (iter.hasNext()) {

                HashMap<String, Object> filterDetailMap = (HashMap) iter.next();
                HashMap<String, Object> dataMap = new HashMap<>();

                //adding the field detail map
                dataMap.put("VARIABLE_ID", filterDetailMap.get("VARIABLE_ID"));
                dataMap.put("VARIABLE_NAME", filterDetailMap.get("VARIABLE_NAME"));
                dataMap.put("VARIABLE_DISPLAY_NAME", filterDetailMap.get("VARIABLE_DISPLAY_NAME"));
                dataMap.put("CLASS_NAME", filterDetailMap.get("CLASS_NAME"));
                dataMap.put("INPUT_TYPE", filterDetailMap.get("INPUT_TYPE"));
                dataMap.put("COLUMN_NAME", filterDetailMap.get("COLUMN_NAME"));
                dataMap.put("IS_VISIBLE", filterDetailMap.get("IS_VISIBLE"));
                // Two more queries run per variable here, so startup cost grows with the number of
                // variables.
                dataMap.put("conditions", getAllConditionForVariable(filterDetailMap.get("VARIABLE_ID")));
                dataMap.put("DEFAULT_CONDITION", getDefaultConditionForVariable(filterDetailMap.get("VARIABLE_ID")));

                // The handler receives dataMap rather than the raw row, so it only sees the keys
                // copied above.
                tableVariableClassMap.put((Long) filterDetailMap.get("VARIABLE_ID"), loadRuleVariableClass((String) filterDetailMap.get("CLASS_NAME"), dataMap));

                HashMap<String, Object> fieldObject = new HashMap<>();
                fieldObject.put("OBJECT_ID", filterDetailMap.get("VARIABLE_ID"));
                fieldObject.put("OBJECT_NAME", filterDetailMap.get("VARIABLE_DISPLAY_NAME"));
                fieldObject.put("VARIABLE_NAME", filterDetailMap.get("VARIABLE_NAME"));

                variableMap.put((Long) filterDetailMap.get("VARIABLE_ID"), fieldObject);

                HashMap<String, Object> ruleObject = new HashMap<>();
                ruleObject.put("OBJECT_ID", filterDetailMap.get("VARIABLE_ID"));
                ruleObject.put("RULE_VARIABLE_NAME", filterDetailMap.get("AGENT_VARIABLE_NAME"));

                ruleMap.put((Long) filterDetailMap.get("VARIABLE_ID"), ruleObject);
            }
        }


    }

    /**
     * Returns a shallow copy so callers can overwrite OBJECT_NAME with a per-set label without
     * changing the cached entry. Throws NullPointerException when fieldId is not cached, since
     * fieldObject is then null.
     */
    private HashMap<String, Object> getVariableMap(Long fieldId) {
        HashMap<String, Object> fieldObject = variableMap.get(fieldId);
        HashMap<String, Object> fieldObjectClone = new HashMap<>();
        for (Map.Entry<String, Object> fieldObj : fieldObject.entrySet()) {
            fieldObjectClone.put(fieldObj.getKey(), fieldObj.getValue());
        }
        return fieldObjectClone;
    }

    /**
     * Reads mapping rows for this variable flagged IS_DEFAULT_CONDITION; when several match, the
     * last one returned wins, and when none match the result stays null.
     */
    private Long getDefaultConditionForVariable(Object variableID) throws Exception {
        Long conditionId = null;
        Criteria criteria = new Criteria(Column.getColumn("DspRuleVariableConditionsMapping", "VARIABLE_ID"), variableID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DspRuleVariableConditionsMapping", "IS_DEFAULT_CONDITION"), true, 0));
        ArrayList<HashMap<String, Object>> conditionIdList = CommonDBUtils.getTableValues("DspRuleVariableConditionsMapping", criteria);

        if (!conditionIdList.isEmpty()) {
            for (HashMap<String, Object> conditionValue : conditionIdList) {
                conditionId = (Long) conditionValue.get("CONDITION_ID");
            }
        }

        return conditionId;
    }

    /**
     * Returns the variable's conditions in ascending CONDITION_ID order, each a copy of the cached
     * condition plus the mapping's VARIABLE_CONDITION_ID. For example, mapping rows for conditions
     * 3 and 1 yield the entry for condition 1 first.
     */
    private ArrayList<HashMap<String, Object>> getAllConditionForVariable(Object variableID) throws Exception {

        ArrayList<HashMap<String, Object>> conditionList = new ArrayList<>();

        Criteria criteria = new Criteria(Column.getColumn("DspRuleVariableConditionsMapping", "VARIABLE_ID"), variableID, 0);
        SelectQuery condQuery = new SelectQueryImpl(Table.getTable("DspRuleVariableConditionsMapping"));
        SortColumn sortCol = new SortColumn("DspRuleVariableConditionsMapping", "CONDITION_ID", true);
        Column column = Column.getColumn(null, "*");
        condQuery.setCriteria(criteria);
        condQuery.addSortColumn(sortCol);
        condQuery.addSelectColumn(column);

        ArrayList<HashMap<String, Object>> conditionIdList = CommonDBUtils.getTableValuesWithSelectQuery("DspRuleVariableConditionsMapping", condQuery);

        if (!conditionIdList.isEmpty()) {
            for (HashMap<String, Object> conditionValue : conditionIdList) {
                Long conditionId = (Long) conditionValue.get("CONDITION_ID");
                // HashMap.clone is shallow, which is enough because only a new key is added, so
                // the shared conditionMap entry stays unchanged. A CONDITION_ID absent from
                // conditionMap makes get return null and this line throw.
                HashMap<String, Object> conditionsMap = (HashMap<String, Object>) conditionMap.get(conditionId).clone();
                conditionsMap.put("VARIABLE_CONDITION_ID", conditionValue.get("VARIABLE_CONDITION_ID"));
                conditionList.add(conditionsMap);
            }
        }

        return conditionList;
    }

    /**
     * Instantiates the handler through the first entry of getConstructors, so the class needs a
     * public constructor taking the one map argument; a missing class or other signature throws
     * and aborts cache loading.
     */
    private RuleVariableObject loadRuleVariableClass(String className, Map dataMap) throws Exception {
        Class cl = Class.forName(className);
        Constructor c = cl.getConstructors()[0];
        return (RuleVariableObject) c.newInstance(dataMap);

    }

    /**
     * Builds the UI description of the offered variables: ruleVariableList keeps fieldList order
     * with optional label overrides, and ruleVariablesDetail maps each VARIABLE_ID to what its
     * handler's getRule returns for additionalValue. A null fieldList gives an empty list and an
     * empty map.
     */
    private HashMap<Object, Object> getFieldsDetail(ArrayList<HashMap<String, Object>> fieldList, JSONObject additionalValue) throws Exception {
        HashMap<Object, Object> allFilter = new HashMap<>();
        HashMap<Long, HashMap<String, Object>> alVariableDetails = new HashMap<>();

        if (fieldList != null) {
            for (HashMap<String, Object> fieldMap : fieldList) {
                // longValue plus autoboxing gives an equal Long, so the lookup by value matches
                // the cached key.
                Long variableID = ((Long) fieldMap.get("VARIABLE_ID")).longValue();
                RuleVariableObject ruleObject = tableVariableClassMap.get(variableID);
                HashMap<String, Object> ruleValue = ruleObject.getRule(additionalValue);
                if (fieldMap.get("VARIABLE_NAME") != null) {
                    // The set-specific label is written under variableDisplayName in the map
                    // returned by getRule.
                    ruleValue.put("variableDisplayName", fieldMap.get("VARIABLE_NAME"));
                }
                alVariableDetails.put(variableID, ruleValue);
            }
        }

        allFilter.put("ruleVariableList", getRuleVariableList(fieldList));
        allFilter.put("ruleVariablesDetail", alVariableDetails);

        return allFilter;
    }

    /**
     * Copies the cached variable entries in fieldList order, replacing OBJECT_NAME with the row's
     * VARIABLE_NAME when that column is set.
     */
    private ArrayList<HashMap<String, Object>> getRuleVariableList(ArrayList<HashMap<String, Object>> fieldList) {

        ArrayList<HashMap<String, Object>> allfilterList = new ArrayList<>();

        if (fieldList != null) {

            for (HashMap<String, Object> fieldMap : fieldList) {
                Long fieldId = (Long) fieldMap.get("VARIABLE_ID");
                HashMap<String, Object> varMap = getVariableMap(fieldId);
                if (fieldMap.get("VARIABLE_NAME") != null) {
                    varMap.put("OBJECT_NAME", fieldMap.get("VARIABLE_NAME"));
                }
                allfilterList.add(varMap);
            }
        }

        return allfilterList;
    }

    /**
     * Overload with no extra values, no label overrides and no handler context.
     */
    public ArrayList<HashMap<String, Object>> getRuleSetValues(Long ruleSetId) throws Exception {
        return getRuleSetValues(ruleSetId, null, null, null);
    }

    /**
     * Returns one map per stored rule, in the order RulesUtil.getRuleConditions gives, combining
     * the handler's stored values, the chosen condition, the condition choices, defaults and the
     * AND/OR link to the previous rule. fieldDetails only supplies label overrides keyed by
     * VARIABLE_ID, and ruleadditionals is handed to each handler when reading values.
     */
    public ArrayList<HashMap<String, Object>> getRuleSetValues(Long ruleSetId, JSONObject additionalValue, ArrayList<HashMap<String, Object>> fieldDetails, RuleAdditionalValues ruleadditionals) throws Exception {
        ArrayList<HashMap<String, Object>> ruleValues = new ArrayList<>();
        HashMap<Long, String> altVariableNameMap = new HashMap<>();

        if (additionalValue == null) {
            additionalValue = new JSONObject();
        }

        // When no context is passed, one is built from a SERVER_ID in additionalValue; without
        // that key a null context is passed on unchanged.
        if (ruleadditionals == null && additionalValue.has("SERVER_ID")) {
            ruleadditionals = new RuleAdditionalValues();
            ruleadditionals.setServerID(additionalValue.getLong("SERVER_ID"));
        }

        // Collects label overrides: a row with VARIABLE_ID 5 and VARIABLE_NAME "Host" makes each
        // rule entry for variable 5 show "Host" as OBJECT_NAME.
        if (fieldDetails != null) {
            for (HashMap<String, Object> fieldMap : fieldDetails) {
                if (fieldMap.get("VARIABLE_NAME") != null) {
                    altVariableNameMap.put((Long) fieldMap.get("VARIABLE_ID"), fieldMap.get("VARIABLE_NAME").toString());
                }
            }
        }

        // A null rule list leaves the result empty; interRuleConditions maps RULE_ID to the stored
        // CONDITION value.
        ArrayList<HashMap<String, Object>> ruleFieldList = RulesUtil.getRuleConditions(ruleSetId);
        HashMap<Long, Integer> interRuleConditions = RulesUtil.getInterRuleConditions(ruleSetId);
        if (ruleFieldList != null) {

            for (HashMap<String, Object> ruleFieldMap : ruleFieldList) {
                Long fieldID = (Long) ruleFieldMap.get("VARIABLE_ID");
                RuleVariableObject ruleObject = tableVariableClassMap.get(fieldID);
                Long mappingId = (Long) ruleFieldMap.get("RULE_ID");
                Long conditionId = (Long) ruleFieldMap.get("VARIABLE_CONDITION_ID");
                // PRIORITY arrives as Long and is narrowed to int for the response.
                Integer priority = ((Long) ruleFieldMap.get("PRIORITY")).intValue();
                boolean is_mandatory_rulefield = false;
                boolean is_mandatory_ruleset = false;
                // Mandatory flags default to false when the query result does not carry these
                // keys.
                if (ruleFieldMap.containsKey("IS_MANDATORY_RULEFIELD")) {
                    is_mandatory_rulefield = (Boolean) ruleFieldMap.get("IS_MANDATORY_RULEFIELD");
                }
                if (ruleFieldMap.containsKey("IS_MANDATORY_RULESET")) {
                    is_mandatory_ruleset = (Boolean) ruleFieldMap.get("IS_MANDATORY_RULESET");
                }
                // The handler reads its own value rows for this RULE_ID; the returned object's
                // shape depends on the handler class.
                Object values = ruleObject.getRuleValuesFromDB(mappingId, ruleadditionals);
                HashMap<String, Object> valuesMap = new HashMap<>();
                HashMap<String, Object> varMap = getVariableMap(fieldID);
                // objId is read back from the copy so the override lookup uses the same key the
                // overrides were stored under.
                Long objId = (Long) varMap.get("OBJECT_ID");
                if (altVariableNameMap.get(objId) != null) {
                    varMap.put("OBJECT_NAME", altVariableNameMap.get(objId));
                }
                valuesMap.put("values", values);
                valuesMap.put("conditionId", ruleObject.getConditionMap(conditionId));
                valuesMap.put("variableID", varMap);
                valuesMap.put("inputType", ruleObject.getInputType());
                valuesMap.put("conditions", ruleObject.getConditonList());
                valuesMap.put("defaultValues", ruleObject.getDefaultVariableValues(additionalValue));
                // RulesUtil turns the stored CONDITION value for this rule into the option object
                // sent to the UI.
                valuesMap.put("interRuleCondition", RulesUtil.getInterRuleConditionObj(interRuleConditions.get(mappingId)));
                valuesMap.put("andOrConditionList", RulesUtil.getDefaultInterRuleConditions());
                valuesMap.put("priority", priority);
                valuesMap.put("isMandatoryRuleField", is_mandatory_rulefield);
                valuesMap.put("isMandatoryRuleSet", is_mandatory_ruleset);
                ruleValues.add(valuesMap);
            }
        }

        return ruleValues;
    }

    /**
     * Builds the agent form of a rule set: one entry per rule with the handler's agent value, the
     * chosen condition and the cached agent rule map. Rules whose handler returns null values are
     * left out, and a null ruleSetId yields an empty JSON array.
     */
    public JSONArray getRuleSetValuesForAgent(Long ruleSetId) throws Exception {
        ArrayList<HashMap<String, Object>> ruleValues = new ArrayList<>();

        if (ruleSetId != null) {

            ArrayList<HashMap<String, Object>> ruleFieldList = RulesUtil.getRuleConditions(ruleSetId);

            if (ruleFieldList != null) {

                for (HashMap<String, Object> ruleFieldMap : ruleFieldList) {
                    Long variableID = (Long) ruleFieldMap.get("VARIABLE_ID");
                    RuleVariableObject ruleObject = tableVariableClassMap.get(variableID);
                    Long mappingId = (Long) ruleFieldMap.get("RULE_ID");
                    Long variableConditionId = (Long) ruleFieldMap.get("VARIABLE_CONDITION_ID");
                    Object values = ruleObject.getRuleValuesForAgent(mappingId);
                    if (values != null) {
                        HashMap<String, Object> valuesMap = new HashMap<>();
                        valuesMap.put("value", values);
                        valuesMap.put("condition", ruleObject.getConditionMap(variableConditionId));
                        valuesMap.put("rule", ruleMap.get(variableID));
                        ruleValues.add(valuesMap);
                    }
                }
            }

        }

        return ServerUtil.getInstance().listToJSONArray(ruleValues);
    }

    /**
     * Folds the filter list left to right into one Criteria. Each entry after the first joins the
     * running result with OR when its logicalOperatorID.OBJECT_ID is 2 and with AND otherwise, so
     * entries A, B (2), C (no operator) give (A or B) and C. The first used entry's operator has
     * no effect, unknown variables are logged and skipped, and a null or empty array returns null.
     */
    public Criteria getCriteria(JSONArray filterData) throws Exception {
        Criteria criteria = null;

        if (filterData != null) {
            int length = filterData.length();
            Boolean isLogicalAnd = true;
            for (int index = 0; index < length; index++) {

                JSONObject filterObject = filterData.getJSONObject(index);

                JSONObject filterIdObject = filterObject.getJSONObject("variableID");
                // optLong gives 0 when OBJECT_ID is missing or not numeric instead of throwing,
                // unlike the getLong used in getCondition.
                Long filterId = filterIdObject.optLong("OBJECT_ID");

                RuleVariableObject ruleObject = tableVariableClassMap.get(filterId);

                if (ruleObject != null) {
                    // Reset for each entry so one entry's OR does not carry over to the next.
                    isLogicalAnd = true;

                    if (filterObject.has("logicalOperatorID")) {
                        JSONObject logicalOperatorIDObject = filterObject.getJSONObject("logicalOperatorID");
                        Long logicalOperatorID = logicalOperatorIDObject.getLong("OBJECT_ID");

                        if (logicalOperatorID != null && logicalOperatorID.equals(2L)) {
                            isLogicalAnd = false;
                        }
                    }

                    Criteria filterCriteria = ruleObject.getCriteriaFromJson(filterObject);

                    if (criteria == null) {
                        criteria = filterCriteria;
                    } else if (isLogicalAnd) {
                        criteria = criteria.and(filterCriteria);
                    } else {
                        criteria = criteria.or(filterCriteria);
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "TABLE FILTER :: Filter object not found for the filter data -> " + filterObject.toString());
                }
            }
        }

        return criteria;
    }

    /**
     * Condition text built from each handler's SQL form.
     */
    public String getSQLCondition(JSONArray filterData) throws Exception {
        return getCondition(filterData, true);
    }

    /**
     * Condition text built from each handler's DE form.
     */
    public String getDECondition(JSONArray filterData) throws Exception {
        return getCondition(filterData, false);
    }

    /**
     * Same left-to-right folding as getCriteria but on strings: fragments "a=1" and "b=2", the
     * second marked 2, give "a=1 OR b=2". No parentheses are added, so any grouping comes from the
     * fragments themselves. Null or empty fragments are skipped, and null is returned when nothing
     * was produced.
     */
    public String getCondition(JSONArray filterData, Boolean isSqlQuery) throws Exception {
        String criteria = null;

        if (filterData != null) {
            int length = filterData.length();
            Boolean isLogicalAnd = true;
            for (int index = 0; index < length; index++) {

                JSONObject filterObject = filterData.getJSONObject(index);

                JSONObject variableIDObject = filterObject.getJSONObject("variableID");
                // getLong throws when OBJECT_ID is missing or not numeric, so one malformed entry
                // aborts the whole conversion.
                Long variableID = variableIDObject.getLong("OBJECT_ID");

                RuleVariableObject ruleVariableObject = tableVariableClassMap.get(variableID);

                if (ruleVariableObject != null) {
                    isLogicalAnd = true;

                    if (filterObject.has("logicalOperatorID")) {
                        JSONObject logicalOperatorIDObject = filterObject.getJSONObject("logicalOperatorID");
                        Long logicalOperatorID = logicalOperatorIDObject.getLong("OBJECT_ID");

                        if (logicalOperatorID != null && logicalOperatorID.equals(2L)) {
                            isLogicalAnd = false;
                        }
                    }

                    String filterCriteria = null;

                    if (isSqlQuery) {
                        filterCriteria = ruleVariableObject.getSQLconditionFromJson(filterObject);
                    } else {
                        filterCriteria = ruleVariableObject.getDEconditionFromJson(filterObject);
                    }

                    if (filterCriteria != null && !filterCriteria.equals("")) {
                        if (criteria == null) {
                            criteria = filterCriteria;
                        } else if (isLogicalAnd) {
                            criteria = criteria + " AND " + filterCriteria;
                        } else {
                            criteria = criteria + " OR " + filterCriteria;
                        }
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "TABLE FILTER :: Filter object not found for the filter data -> " + filterObject.toString());
                }

            }
        }

        return criteria;
    }

    /**
     * Inserts a new rule set with its rules in one persistence add and returns the generated
     * RULE_SET_ID, or -1 when ruleList is null. Each element needs variableID.OBJECT_ID and
     * conditionId.VARIABLE_CONDITION_ID, and its values go to that variable's handler, which adds
     * its own rows to the same DataObject.
     */
    public Long createRuleSet(JSONArray ruleList, String ruleSetName, String description) throws Exception {
        Long ruleSetId = -1l;

        if (ruleList != null) {
            int len = ruleList.length();
            DataObject dObj = new WritableDataObject();

            Row ruleSetRow = new Row("DspRuleSets");
            // A new Row holds a UniqueValueHolder placeholder for the generated key; setting it on
            // child rows links them before the real ID exists, and getValue reads the ID only
            // after the add.
            UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) ruleSetRow.get("RULE_SET_ID");
            ruleSetRow.set("RULE_SET_NAME", ruleSetName);
            ruleSetRow.set("DESCRIPTION", description);
            ruleSetRow.set("CREATED_TIME", System.currentTimeMillis());
            ruleSetRow.set("RULE_SET_ID", unique_columnconf_id);

            dObj.addRow(ruleSetRow);

            for (int index = 0; index < len; index++) {
                JSONObject ruleValue = (JSONObject) ruleList.get(index);

                JSONObject fieldObject = ruleValue.getJSONObject("variableID");

                JSONObject conditionObject = ruleValue.getJSONObject("conditionId");
                Object value = ruleValue.opt("values");

                Long fieldId = fieldObject.getLong("OBJECT_ID");
                Long conditionID = conditionObject.getLong("VARIABLE_CONDITION_ID");

                RuleVariableObject ruleVariableObject = tableVariableClassMap.get(fieldId);

                Row fieldConditionRuleSet = new Row("DspRule");

                UniqueValueHolder uniqueMappingID = (UniqueValueHolder) fieldConditionRuleSet.get("RULE_ID");
                fieldConditionRuleSet.set("RULE_ID", uniqueMappingID);
                fieldConditionRuleSet.set("VARIABLE_CONDITION_ID", conditionID);
                // Priority follows array order starting at 1, so the third element is stored with
                // PRIORITY 3.
                fieldConditionRuleSet.set("PRIORITY", index + 1);
                fieldConditionRuleSet.set("VARIABLE_ID", fieldId);
                fieldConditionRuleSet.set("RULE_SET_ID", unique_columnconf_id);
                dObj.addRow(fieldConditionRuleSet);

                // The first rule stores 0 since nothing precedes it; later rules take
                // interRuleCondition.OBJECT_ID, which must be an Integer for this cast, or 1 when
                // the key is absent.
                Integer interRuleCondition = 0;
                if (index != 0) {
                    if (ruleValue.has("interRuleCondition")) {
                        JSONObject ruleCondition = ruleValue.getJSONObject("interRuleCondition");
                        interRuleCondition = (Integer) ruleCondition.get("OBJECT_ID");
                    } else {
                        interRuleCondition = 1;
                    }

                }

                Row interRuleConditionRow = new Row("DspInterRuleConditions");
                interRuleConditionRow.set("RULE_ID", uniqueMappingID);
                interRuleConditionRow.set("CONDITION", interRuleCondition);
                dObj.addRow(interRuleConditionRow);

                Long mappingId = (Long) uniqueMappingID.getValue();
                // The handler receives the placeholder rather than a number, so its value rows
                // reference this rule's ID once it is generated.
                ruleVariableObject.insertValuesToDB(dObj, value, uniqueMappingID);
            }

            // All rows queued above are written by this single add; an exception from any handler
            // before it means nothing is stored.
            CommonUtil.getPersistence().add(dObj);

            // The add has resolved the placeholder, so this is the generated key.
            ruleSetId = (Long) unique_columnconf_id.getValue();
        }

        return ruleSetId;
    }

    /**
     * Replaces every rule of an existing set and returns the same ID; a null ruleList leaves the
     * set untouched. Rows are built as in createRuleSet but also record isMandatoryRuleField,
     * default false, and missing values reach the handler as JSONObject.NULL.
     */
    public Long updateRuleSet(Long ruleSetId, JSONArray ruleList) throws Exception {

        if (ruleList != null) {
            int len = ruleList.length();
            DataObject dObj = new WritableDataObject();

            Criteria criteria = new Criteria(Column.getColumn("DspRule", "RULE_SET_ID"), ruleSetId, 0);
            // The old rules are fetched before the new ones are added, so oldDObj holds only the
            // previous rows and the later delete cannot touch the new ones.
            DataObject oldDObj = CommonUtil.getPersistence().get("DspRule", criteria);

            for (int index = 0; index < len; index++) {
                JSONObject ruleValue = (JSONObject) ruleList.get(index);
                JSONObject variableObject = ruleValue.getJSONObject("variableID");
                JSONObject conditionObject = ruleValue.getJSONObject("conditionId");
                Object values = JSONObject.NULL;
                Boolean isMandateRuleField = false;
                if (ruleValue.has("values")) {
                    values = ruleValue.get("values");
                }
                if (ruleValue.has("isMandatoryRuleField")) {
                    isMandateRuleField = ruleValue.getBoolean("isMandatoryRuleField");
                }

                Long fieldId = variableObject.getLong("OBJECT_ID");
                Long conditionID = conditionObject.getLong("VARIABLE_CONDITION_ID");

                RuleVariableObject ruleVariableObject = tableVariableClassMap.get(fieldId);
                Row fieldConditionRuleSet = new Row("DspRule");

                UniqueValueHolder uniqueMappingID = (UniqueValueHolder) fieldConditionRuleSet.get("RULE_ID");
                fieldConditionRuleSet.set("RULE_ID", uniqueMappingID);
                fieldConditionRuleSet.set("VARIABLE_CONDITION_ID", conditionID);
                fieldConditionRuleSet.set("PRIORITY", index + 1);
                fieldConditionRuleSet.set("VARIABLE_ID", fieldId);
                fieldConditionRuleSet.set("RULE_SET_ID", ruleSetId);
                fieldConditionRuleSet.set("IS_MANDATORY_RULEFIELD", isMandateRuleField);
                dObj.addRow(fieldConditionRuleSet);

                Integer interRuleCondition = 0;
                if (index != 0) {
                    if (ruleValue.has("interRuleCondition")) {
                        JSONObject ruleCondition = ruleValue.getJSONObject("interRuleCondition");
                        interRuleCondition = (Integer) ruleCondition.get("OBJECT_ID");
                    } else {
                        interRuleCondition = 1;
                    }

                }

                Row interRuleConditionRow = new Row("DspInterRuleConditions");
                interRuleConditionRow.set("RULE_ID", uniqueMappingID);
                interRuleConditionRow.set("CONDITION", interRuleCondition);
                dObj.addRow(interRuleConditionRow);

                ruleVariableObject.insertValuesToDB(dObj, values, uniqueMappingID);
            }

            CommonUtil.getPersistence().add(dObj);

            // deleteRows marks the DspRule rows matching criteria in oldDObj; the update call then
            // applies that removal to the database.
            oldDObj.deleteRows("DspRule", criteria);

            CommonUtil.getPersistence().update(oldDObj);

            // Records the change time on the rule set after its rules have been swapped.
            RulesUtil.updateRuleSetModifiedTime(ruleSetId);
        }


        return ruleSetId;
    }

    /**
     * Stored rules of the set as JSON, read without handler context or label overrides.
     */
    public JSONArray getCriteriaFromRuleSetId(Long ruleSetId) throws Exception {
        ArrayList<HashMap<String, Object>> data = getRuleSetValues(ruleSetId);
        JSONArray jArray = ServerUtil.getInstance().listToJSONArray(data);
        return jArray;

    }

    /**
     * Same as the overload above, but the given context reaches each handler's
     * getRuleValuesFromDB.
     */
    public JSONArray getCriteriaFromRuleSetId(Long ruleSetId, RuleAdditionalValues ruleAdditionals) throws Exception {
        ArrayList<HashMap<String, Object>> data = getRuleSetValues(ruleSetId, null, null, ruleAdditionals);
        JSONArray jArray = ServerUtil.getInstance().listToJSONArray(data);
        return jArray;

    }

    public HashMap<Object, Object> getRuleSets(Long ruleSetID, String key) throws Exception {
        return getRuleSets(ruleSetID, key, null);
    }

    /**
     * Bundles what a rule editor needs for the variable set named by key: offered variables with
     * handler details, the IDs flagged IS_DEFAULT_FIELD, the AND/OR options and the stored rules
     * of ruleSetID, with the set's VARIABLE_NAME labels applied to both variable lists.
     */
    public HashMap<Object, Object> getRuleSets(Long ruleSetID, String key, JSONObject additionalValue) throws Exception {
        ArrayList<HashMap<String, Object>> fieldDetails = getFieldList(key);
        ArrayList<Long> defaultFields = new ArrayList<>();

        if (additionalValue == null) {
            additionalValue = new JSONObject();
        }
        if (fieldDetails != null) {
            for (HashMap<String, Object> detailsMap : fieldDetails) {
                // Only rows with IS_DEFAULT_FIELD present and true count; a missing key counts as
                // not default.
                if (detailsMap.containsKey("IS_DEFAULT_FIELD") && ((Boolean) detailsMap.get("IS_DEFAULT_FIELD"))) {
                    defaultFields.add((Long) detailsMap.get("VARIABLE_ID"));
                }
            }
        }

        HashMap<Object, Object> fieldDetail = getInstance().getFieldsDetail(fieldDetails, additionalValue);
        fieldDetail.put("defaultVariableList", defaultFields);
        fieldDetail.put("andOrConditions", RulesUtil.getDefaultInterRuleConditions());
        fieldDetail.put("ruleSet", getInstance().getRuleSetValues(ruleSetID, additionalValue, fieldDetails, null));
        return fieldDetail;
    }

    /**
     * Reads the variables of the set named by key through DspDisplayVariableSets, its mapping
     * table and DspRuleVariableDetails, ordered by ascending VARIABLE_ID.
     */
    private ArrayList<HashMap<String, Object>> getFieldList(String key) throws Exception {
        Long fieldSetId = getFieldSetId(key);

        // getFieldSetId returns -1 for an unknown key; that value is swapped for null before it
        // reaches the criteria.
        if (fieldSetId == null || fieldSetId.equals(-1l)) {
            fieldSetId = null;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspDisplayVariableSets"));
        sq.addJoin(new Join("DspDisplayVariableSets", "DspDisplayVariableSetMapping", new String[]{"VARIABLE_SET_ID"}, new String[]{"VARIABLE_SET_ID"}, 2));
        sq.addJoin(new Join("DspDisplayVariableSetMapping", "DspRuleVariableDetails", new String[]{"VARIABLE_ID"}, new String[]{"VARIABLE_ID"}, 1));
        sq.setCriteria(new Criteria(Column.getColumn("DspDisplayVariableSets", "VARIABLE_SET_ID"), fieldSetId, 0));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addSortColumn(new SortColumn("DspRuleVariableDetails", "VARIABLE_ID", true));
        ArrayList<HashMap<String, Object>> fieldDetails = CommonDBUtils.getTableValuesWithSelectQuery("DspDisplayVariableSetMapping", sq);
        return fieldDetails;
    }

    /**
     * Returns the VARIABLE_SET_ID of the first DspDisplayVariableSets row whose VARIABLE_SET_KEY
     * equals key, or -1 when none matches.
     */
    private Long getFieldSetId(String key) throws Exception {
        Long fieldSetId = -1l;
        Criteria criteria = new Criteria(Column.getColumn("DspDisplayVariableSets", "VARIABLE_SET_KEY"), key, 0);
        ArrayList<HashMap<String, Object>> fieldDetails = CommonDBUtils.getTableValues("DspDisplayVariableSets", criteria);

        if (!fieldDetails.isEmpty()) {
            HashMap<String, Object> fieldSetMap = fieldDetails.get(0);
            fieldSetId = (Long) fieldSetMap.get("VARIABLE_SET_ID");
        }

        return fieldSetId;
    }

    // add a new ruleset and return its id
    public Long settingRuleSetID(JSONObject requestJSON) {
        // Inserts a DspRuleSets row from ProfileName and ProfileDescription with query format
        // "(1)", then reads the generated RULE_SET_ID back from the row held in dObj after the
        // add. Any exception, including a missing request key, is printed and null is returned.
        Long ruleSetId = null;
        try {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("DspRuleSets");
            row.set("RULE_SET_NAME", requestJSON.get("ProfileName").toString());
            row.set("DESCRIPTION", requestJSON.get("ProfileDescription").toString());
            row.set("RULE_SET_QUERY_FORMAT", "(1)");
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            row = dObj.getFirstRow("DspRuleSets");
            ruleSetId = (Long) row.get("RULE_SET_ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ruleSetId;
    }

    // create or update ruleset mapping
    public Long createOrUpdateRuleSetMapping(JSONObject requestJSON, String ruleListVariableName, String ruleSetIdVariableName) throws Exception {
        // Acts only when requestJSON has the rule list key: it reuses the ID under
        // ruleSetIdVariableName or creates a new set, then replaces that set's rules with the
        // list. Returns null when the list key is absent, which the caller uses to leave its
        // column alone.
        Long ruleSetId = null;
        if (requestJSON.has(ruleListVariableName)) {
            if (requestJSON.has(ruleSetIdVariableName)) {
                ruleSetId = requestJSON.getLong(ruleSetIdVariableName);
            } else {
                ruleSetId = settingRuleSetID(requestJSON);
            }
            updateRuleSet(ruleSetId, requestJSON.getJSONArray(ruleListVariableName));
        }
        return ruleSetId;
    }

    // update only include and exclude rule set
    public void createOrUpdateRuleSet(Row profileRow, JSONObject requestJSON) throws Exception {
        // Include and exclude sets are handled independently; each column on profileRow is set
        // only when its list was sent, and the row itself is not saved here.
        Long includeRuleSetId = createOrUpdateRuleSetMapping(requestJSON, "IncludeRuleList", "IncludeRuleSetId");
        if (includeRuleSetId != null) {
            profileRow.set("INCLUDE_RULE_SET_ID", includeRuleSetId);
        }
        Long excludeRuleSetId = createOrUpdateRuleSetMapping(requestJSON, "ExcludeRuleList", "ExcludeRuleSetId");
        if (excludeRuleSetId != null) {
            profileRow.set("EXCLUDE_RULE_SET_ID", excludeRuleSetId);
        }
    }
}
