/*
 * Reads a module's profile types from the persistence layer and reshapes them into maps, lists and
 * JSON for callers. Each public method builds its own select query through
 * CommonUtil.getPersistence(), walks the returned DataObject rows and copies chosen columns into a
 * fresh collection, so no result is shared between calls. getProfileTypeRuleSet is the composite
 * path: it gathers profile types, then joins them in memory with response-type mappings,
 * variable-set keys, rule sets from RulesManager and script arguments from getScriptArguments.
 * Display-name keys are localized through a resource bundle where readable text is returned.
 */
package com.calvodex.dsp.framework.component.incidents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspProfileTypesHandler {

    private static final Logger LOGGER = Logger.getLogger(DspProfileTypesHandler.class.getName());

    /**
     * Volatile so a thread that reads a non-null reference outside the lock also sees a fully
     * constructed object.
     */
    private static volatile DspProfileTypesHandler instance = null;

    /**
     * Lazy double-checked creation: the unlocked first test keeps later calls lock-free, and the
     * test inside the lock stops two threads that both saw null from each building an instance.
     */
    public static DspProfileTypesHandler getInstance() {
        if (instance == null) {
            synchronized (DspProfileTypesHandler.class) {
                // Double check
                if (instance == null) {
                    instance = new DspProfileTypesHandler();
                }
            }
        }
        return instance;
    }

    // Get the Profile Types Map for the Module
    public ArrayList<HashMap<String, Object>> getProfileTypesAsHashMapList(Long moduleId) throws DataAccessException {

        // Turns each stored display-name key into readable text; the raw key is also kept in every
        // map.
        AdapterI18NBase rb = I18NUtils.getInstance();

        ArrayList<HashMap<String, Object>> profileTypesList = new ArrayList<HashMap<String, Object>>();

        SelectQuery profQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspProfileTypes"));
        // Only this module's rows are fetched and no sort column is added, so list order is
        // whatever the persistence layer returns.
        Criteria criteria = new Criteria(Column.getColumn("DspProfileTypes", "MODULE_ID"), moduleId, 0);
        profQuery.setCriteria(criteria);
        profQuery.addSelectColumn(Column.getColumn("DspProfileTypes", "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(profQuery);

        Iterator iterator = dataObject.getRows("DspProfileTypes");
        while (iterator.hasNext()) {
            // A failing row, e.g. one whose PROFILE_TYPE_DISPLAY_NAME is null so toString throws,
            // is logged and skipped while the others are still returned; only the query itself
            // throws DataAccessException out of this method.
            try {
                Row row = (Row) iterator.next();
                HashMap<String, Object> profileTypeMap = new HashMap<String, Object>();
                profileTypeMap.put("ProfileTypeId", row.get("PROFILE_TYPE_ID"));
                profileTypeMap.put("ProfileTypeName", rb.getString(row.get("PROFILE_TYPE_DISPLAY_NAME").toString()));
                profileTypeMap.put("ProfileTypeDisplayName", row.get("PROFILE_TYPE_DISPLAY_NAME"));
                profileTypesList.add(profileTypeMap);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error iterating Dsp Module({0}) ProfileTypes, Ex : {1}", new Object[]{moduleId, ex});
            }
        }
        return profileTypesList;
    }

    // Get the Profile Types Map for the Module
    public HashMap<Long, String> getProfileTypes(Long moduleId) throws DataAccessException {

        // Values are the raw display-name keys, not localized text as in
        // getProfileTypesAsHashMapList.
        HashMap<Long, String> profMap = new HashMap<Long, String>();
        SelectQuery profQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspProfileTypes"));
        Criteria criteria = new Criteria(Column.getColumn("DspProfileTypes", "MODULE_ID"), moduleId, 0);
        SortColumn sortCol = new SortColumn("DspProfileTypes", "UNIQUE_ID", true);// Sort by unique id
        profQuery.setCriteria(criteria);
        profQuery.addSelectColumn(Column.getColumn("DspProfileTypes", "*"));
        profQuery.addSortColumn(sortCol);
        DataObject dataObject = CommonUtil.getPersistence().get(profQuery);

        Iterator iterator = dataObject.getRows("DspProfileTypes");
        while (iterator.hasNext()) {
            try {
                Row row = (Row) iterator.next();
                // A repeated PROFILE_TYPE_ID overwrites the earlier entry; a null name or non-Long
                // id throws inside the try and only that row is dropped.
                profMap.put((Long) row.get("PROFILE_TYPE_ID"), row.get("PROFILE_TYPE_DISPLAY_NAME").toString());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error iterating Dsp Module({0}) ProfileTypes, Ex : {1}", new Object[]{moduleId, ex});
            }
        }
        return profMap;
    }



    /**
     * Builds the module's profile-type list plus a per-type JSON bundle of include/exclude rule
     * variables, response types and script arguments. With profileMap given, only its
     * PROFILE_TYPE_ID is loaded and its INCLUDE_RULE_SET_ID and EXCLUDE_RULE_SET_ID seed the rule
     * sets; with null, all module types load with null rule-set ids. Any exception is logged and,
     * since results are stored only at the end, yields an empty map.
     */
    public HashMap<String, Object> getProfileTypeRuleSet(HashMap<String, Object> profileMap, Long moduleId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        HashMap<String, Object> auditMap = new HashMap<String, Object>();
        try {

            ArrayList<JSONObject> profileTypes = new ArrayList<JSONObject>();

            SelectQuery profileTypeSelectQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspProfileTypes"));
            Criteria criteria = new Criteria(Column.getColumn("DspProfileTypes", "MODULE_ID"), moduleId, 0);
            // Example: profileMap {PROFILE_TYPE_ID=5, INCLUDE_RULE_SET_ID=11} narrows the query to
            // type 5, which later gets includeId 11 and excludeId null.
            if (profileMap != null) {
                criteria = criteria.and(Column.getColumn("DspProfileTypes", "PROFILE_TYPE_ID"), profileMap.get("PROFILE_TYPE_ID"), 0);
            }
            profileTypeSelectQuery.setCriteria(criteria);
            profileTypeSelectQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject profileTypeDataObj = CommonUtil.getPersistence().get(profileTypeSelectQuery);

            // rulesMap links each type to its RULE_VARIABLE_SET_ID, and varIds gathers those set
            // ids so all their keys come back from one query.
            HashMap<Long, Object> profileTypeMap = new HashMap<Long, Object>();
            HashMap<Long, Long> rulesMap = new HashMap<Long, Long>();
            ArrayList<Long> varIds = new ArrayList<Long>();

            Iterator iterator = profileTypeDataObj.getRows("DspProfileTypes");
            while (iterator.hasNext()) {
                try {
                    Row row = (Row) iterator.next();
                    JSONObject obj = new JSONObject();
                    Long profileTypeId = (Long) row.get("PROFILE_TYPE_ID");
                    String profileTypeName = rb.getString(row.get("PROFILE_TYPE_DISPLAY_NAME").toString());
                    obj.put("OBJECT_ID", profileTypeId);
                    obj.put("OBJECT_NAME", profileTypeName);
                    profileTypes.add(obj);
                    rulesMap.put(profileTypeId, (Long) row.get("RULE_VARIABLE_SET_ID"));
                    varIds.add((Long) row.get("RULE_VARIABLE_SET_ID"));

                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error iterating Dsp Module({0}) ProfileTypes, Ex : {1}", new Object[]{moduleId, ex});
                }
            }

            HashMap<Long, ArrayList<Long>> profResponseMap = getProfileResponseMap();
            // A type whose set id has no row in DspDisplayVariableSets passes a null key to
            // RulesManager.getRuleSets.
            HashMap<Long, String> varSetMap = getVariableSetMap(varIds);

            // rulesMap keys are unique and profileTypeMap starts empty, so in this pass the
            // containsKey branch is never taken and each type gets a new object holding only
            // PROFILE_INFO.
            for (Map.Entry<Long, Long> entry : rulesMap.entrySet()) {

                JSONObject profObj = new JSONObject();
                JSONObject temp = new JSONObject();
                Long profileTypeId = entry.getKey();
                Long includeId = null;
                Long excludeId = null;
                if (profileMap != null && profileTypeId.equals(profileMap.get("PROFILE_TYPE_ID"))) {
                    if (profileMap.containsKey("INCLUDE_RULE_SET_ID")) {
                        includeId = (Long) profileMap.get("INCLUDE_RULE_SET_ID");
                    }
                    if (profileMap.containsKey("EXCLUDE_RULE_SET_ID")) {
                        excludeId = (Long) profileMap.get("EXCLUDE_RULE_SET_ID");
                    }
                }

                temp.put("includeRuleVariables", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(includeId, varSetMap.get(entry.getValue()))));
                temp.put("excludeRuleVariables", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(excludeId, varSetMap.get(entry.getValue()))));

                if (profileTypeMap.containsKey(profileTypeId)) {
                    profObj = (JSONObject) profileTypeMap.get(profileTypeId);
                    if (!profObj.has("responseList")) {
                        profObj.put("responseList", (Object) profResponseMap.get(profileTypeId));
                    }
                    
                }
                profObj.put("PROFILE_INFO", temp);
                profileTypeMap.put(profileTypeId, profObj);

            }

            // attach the script arguments of each profile type
            
            for (Map.Entry<Long, Long> entry : rulesMap.entrySet()) {

                JSONObject profObj = new JSONObject();
                Long profileTypeId = entry.getKey();

                // After the first pass every id is present, so the stored object is reused here
                // and gains responseList before ruleInfo is added.
                if (profileTypeMap.containsKey(profileTypeId)) {
                    profObj = (JSONObject) profileTypeMap.get(profileTypeId);
                    if (!profObj.has("responseList")) {
                        profObj.put("responseList", (Object) profResponseMap.get(profileTypeId));
                    }
                }
                // One argument query per profile type; a DataAccessException here reaches the
                // outer catch and leaves the result map empty.
                JSONArray argumentsList = getScriptArguments(profileTypeId);
                profObj.put("ruleInfo", argumentsList);
                profileTypeMap.put(profileTypeId, profObj);
            }

            // Stored last, so the caller gets both keys or, after any caught exception, neither.
            auditMap.put("PROF_TYPE_LIST", profileTypes);
            auditMap.put("PROF_TYPE_MAP", profileTypeMap);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getProfileTypeRuleSet exception: ", ex);
        }
        return auditMap;
    }

    /**
     * Collects ARGUMENT_ID values mapped to the profile type in DspProfileArgumentsetMapping,
     * hands them to getVaribalesListForScript with the flag true, and converts the resulting list
     * to JSON. A type with no mapping rows passes an empty id array. Unlike the row loops above,
     * nothing here is caught, so failures reach the caller.
     */
    public JSONArray getScriptArguments(Long profileTypeId) throws DataAccessException {
                SelectQuery profileArgs = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspProfileArgumentsetMapping"));
                Criteria criteria = new Criteria(Column.getColumn("DspProfileArgumentsetMapping", "PROFILE_TYPE_ID"), profileTypeId, 0);
                profileArgs.setCriteria(criteria);
                profileArgs.addSelectColumn(Column.getColumn("DspProfileArgumentsetMapping", "*"));

                DataObject argsObject = CommonUtil.getPersistence().get(profileArgs);
                ArrayList<Long> argumentIdList = new ArrayList<Long>();
                if (!argsObject.isEmpty()) {
                    Iterator iterator = argsObject.getRows("DspProfileArgumentsetMapping");
                    while (iterator.hasNext()) {
                        Row argRow = (Row) iterator.next();
                        Long argumentId = (Long) argRow.get("ARGUMENT_ID");
                        argumentIdList.add(argumentId);
                    }
                }

                ArrayList<HashMap<String, Object>> argumentList = DspIncidentUtilities.getInstance().getVaribalesListForScript(argumentIdList.toArray(new Long[0]), true);
                return ServerUtil.getInstance().listToJSONArray(argumentList);

    }

    

    /**
     * Groups every RESPONSE_TYPE_ID under its PROFILE_TYPE_ID across the whole table, since no
     * criteria are set, keeping row order and repeats; rows (5,1), (5,2), (7,1) give {5=[1,2],
     * 7=[1]}.
     */
    private HashMap<Long, ArrayList<Long>> getProfileResponseMap() throws DataAccessException {
        SelectQuery respType = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspProfileTypeResponseTypeMapping"));
        respType.setCriteria(null);
        respType.addSelectColumn(Column.getColumn("DspProfileTypeResponseTypeMapping", "*"));
        DataObject respObject = CommonUtil.getPersistence().get(respType);
        HashMap<Long, ArrayList<Long>> profResponseMap = new HashMap<Long, ArrayList<Long>>();
        Iterator iterator = respObject.getRows("DspProfileTypeResponseTypeMapping");
        while (iterator.hasNext()) {
            Row respRow = (Row) iterator.next();
            Long profileTypeId = (Long) respRow.get("PROFILE_TYPE_ID");
            Long responseTypeId = (Long) respRow.get("RESPONSE_TYPE_ID");
            ArrayList<Long> responseTypeList;
            if (profResponseMap.containsKey(profileTypeId)) {
                responseTypeList = profResponseMap.get(profileTypeId);
    } else {
                responseTypeList = new ArrayList<Long>();
    }
            responseTypeList.add(responseTypeId);
            // Needed to store a newly created list; for an existing list it re-puts the same
            // object.
            profResponseMap.put(profileTypeId, responseTypeList);
    }
        return profResponseMap;
    }

    /**
     * Maps each listed VARIABLE_SET_ID to its VARIABLE_SET_KEY using one query with the id array
     * as the criterion value; ids without a row are absent, so lookups for them return null.
     */
    private HashMap<Long, String> getVariableSetMap(ArrayList<Long> variableIdList) throws DataAccessException {
        SelectQuery ruleQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspDisplayVariableSets"));
        Criteria ruleCriteria = new Criteria(Column.getColumn("DspDisplayVariableSets", "VARIABLE_SET_ID"), variableIdList.toArray(new Long[variableIdList.size()]), 8);
        ruleQuery.addSelectColumn(Column.getColumn("DspDisplayVariableSets", "*"));
        ruleQuery.setCriteria(ruleCriteria);
        DataObject ruleDataObject = CommonUtil.getPersistence().get(ruleQuery);
        HashMap<Long, String> varSetMap = new HashMap<Long, String>();
        Iterator iterator = ruleDataObject.getRows("DspDisplayVariableSets");
        while (iterator.hasNext()) {
            try {
                Row row = (Row) iterator.next();
                Long varSetId = (Long) row.get("VARIABLE_SET_ID");
                String varSetKey = (String) row.get("VARIABLE_SET_KEY");
                varSetMap.put(varSetId, varSetKey);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error iterating DspDisplayVariableSets ", ex);
            }
        }
        return varSetMap;
    }

    /**
     * Returns the include and exclude rule-set values stored for one incident under fixed keys.
     * The incident's mapping rows are fetched once, then the IS_INCLUDE true and false rows are
     * picked from that DataObject in memory. A side with no row gets an empty JSONArray, so both
     * keys are present on every normal return; query and RulesManager failures propagate.
     */
    public HashMap<String, JSONArray> getProfileTypeRuleSetForAgent(Long incidentID) throws Exception {
        HashMap<String, JSONArray> auditMap = new HashMap<String, JSONArray>();
        SelectQuery ruleQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DspIncidentRuleSetMapping"));
        Criteria ruleCri = new Criteria(Column.getColumn("DspIncidentRuleSetMapping", "INCIDENT_ID"), incidentID, 0);
        ruleQuery.setCriteria(ruleCri);
        ruleQuery.addSelectColumn(Column.getColumn("DspIncidentRuleSetMapping", "*"));
        DataObject ruleObject = CommonUtil.getPersistence().get(ruleQuery);

        Criteria includeCrit = new Criteria(Column.getColumn("DspIncidentRuleSetMapping", "IS_INCLUDE"), true, 0);
        Row row = ruleObject.getRow("DspIncidentRuleSetMapping", includeCrit);

        if (row != null) {
            auditMap.put("includeRuleVariables", RulesManager.getInstance().getRuleSetValuesForAgent((Long) row.get("RULE_SET_ID")));
        } else {
            auditMap.put("includeRuleVariables", new JSONArray());
        }

        Criteria excludeCrit = new Criteria(Column.getColumn("DspIncidentRuleSetMapping", "IS_INCLUDE"), false, 0);
        row = ruleObject.getRow("DspIncidentRuleSetMapping", excludeCrit);
        if (row != null) {
            auditMap.put("excludeRuleVariables", RulesManager.getInstance().getRuleSetValuesForAgent((Long) row.get("RULE_SET_ID")));
        } else {
            auditMap.put("excludeRuleVariables", new JSONArray());
        }
        return auditMap;
    }

}
