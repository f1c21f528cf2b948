/*
 * Manages incident profiles held in the DspIncidentProfiles table, together with their rule set
 * mappings, threshold rows and response rows. Read paths load a profile and its linked rows and
 * shape them for an editing form, a paged table, an agent payload or a JSON map. The write path in
 * saveIncidentConfiguration rejects duplicate names and refused script commands, then inserts or
 * updates the profile, rewrites its rule sets and threshold, and re-creates its responses.
 * operateOnIncidents enables, disables or deletes selected profiles and keeps the incident profile
 * cache, and for endpoint requests the devices cache, in step. A static map of USB-enabled
 * incidents is shared across calls and handed whole to the endpoint configuration after each
 * successful save.
 */
package com.calvodex.dsp.framework.component.incidents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.incidents.response.MailResponse;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.utils.DspResponseSecurityUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.managenegine.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointAuditConfigurationHandler;
import com.managenegine.datasecurityplus.endpoint.modules.agent.EndpointConfigurationHandler;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through getInstance; the only per-object state is usbResponse, while the USB map is static
 * and shared.
 */
public class DspIncidentsHandler {
    /**
     * volatile, so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed object.
     */
    private static volatile DspIncidentsHandler instance = null;
    /**
     * Reassigned to a fresh object on each save whose USB response is enabled; that same object is
     * then stored in usbEnabledIncidentIdMap, so a later save does not alter an earlier entry.
     */
    JSONObject usbResponse;
    /**
     * Keyed by the incident id as a decimal string, e.g. "42", each value holding
     * usbEnabledIncidentIds and the two block flags; being static it is shared by every caller,
     * and it is only changed and published inside saveIncidentConfiguration.
     */
    private static JSONObject usbEnabledIncidentIdMap = new JSONObject();
    
    /**
     * The first null check skips locking once the singleton exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static DspIncidentsHandler getInstance() {
        if (instance == null) {
            synchronized (DspIncidentsHandler.class) {
                if (instance == null) {
                    instance = new DspIncidentsHandler();
                }
            }
        }
        return instance;
    }
    
    /**
     * Works only on rows already present in the given DataObject, filtering them in memory by
     * INCIDENT_ID, so the caller must have loaded the profile, rule set mapping, threshold,
     * response mapping, response and response type tables into it; only the per-type response
     * detail rows are queried from the database. Returns one JSON object per profile row, keyed by
     * incident id, and lets any exception reach the caller.
     */
    public static HashMap<Long, JSONObject> getIncidentDetailsForDataObject(DataObject incidentDataObject) throws Exception {
        ResourceBundleMgr.getInstance().getBundle();
        HashMap<Long, JSONObject> incidentIdToObjectMap = new HashMap<>();
        // Cached severity id to name lookup, read once and reused for every profile row below.
        HashMap<?, ?> severityMap = (HashMap) IncidentProfileCacheHandler.getSeverityObject().get("map");
        Iterator<?> iterator = incidentDataObject.getRows("DspIncidentProfiles");
        while (iterator.hasNext()) {
            Row incidentRow = (Row) iterator.next();
            JSONObject incidentObject = new JSONObject();
            Long incidentId = (Long) incidentRow.get("INCIDENT_ID");
            Boolean isDefault = (Boolean) incidentRow.get("IS_DEFAULT");
            String incidentName = incidentRow.get("INCIDENT_NAME").toString();
            incidentObject.put("incidentId", incidentId);
            incidentObject.put("incidentName", incidentName);
            Criteria ruleCriteria = new Criteria(Column.getColumn("DspIncidentRuleSetMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
            Iterator<?> ruleIter = incidentDataObject.getRows("DspIncidentRuleSetMapping", ruleCriteria);
            // With more than one include or exclude mapping row, each put replaces the previous
            // value, so the last row iterated wins for that key.
            while (ruleIter.hasNext()) {
                Row ruleRow = (Row) ruleIter.next();
                if ((Boolean) ruleRow.get("IS_INCLUDE")) {
                    // The stored value is the rule set as rendered by RulesManager for agents, not
                    // the RULE_SET_ID itself.
                    incidentObject.put("includeRuleSet", RulesManager.getInstance().getRuleSetValuesForAgent((Long) ruleRow.get("RULE_SET_ID")));
                } else {
                    incidentObject.put("excludeRuleSet", RulesManager.getInstance().getRuleSetValuesForAgent((Long) ruleRow.get("RULE_SET_ID")));
                }
            }
            Criteria thresholdCriteria = new Criteria(Column.getColumn("DspThresholdRuleSets", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
            // getRow returns at most one row, so only a single threshold per incident is reported;
            // with none, the thresholdRuleSet key is left out.
            Row thresholdRow = incidentDataObject.getRow("DspThresholdRuleSets", thresholdCriteria);
            if (thresholdRow != null) {
                JSONObject thresholdObject = new JSONObject();
                thresholdObject.put("noOfEvents", thresholdRow.get("NO_OF_EVENTS"));
                thresholdObject.put("minutes", thresholdRow.get("MINUTES"));
                // The source id is turned into its cached name with every space removed, so a name
                // "A B" is sent as "AB"; an id missing from the cache map makes get return null
                // and toString throw a NullPointerException that reaches the caller.
                thresholdObject.put("source", ((HashMap) IncidentProfileCacheHandler.getSourceObject().get("map")).get((Long) thresholdRow.get("SOURCE_ID")).toString().replace(" ", ""));
                incidentObject.put("thresholdRuleSet", thresholdObject);
            }

            // Null means no response of the selected side and category was found, in which case
            // the response key is omitted rather than set to null.
            JSONObject responseObject = getResponsesForIncidentDataObject(incidentDataObject, incidentId);
            if (responseObject != null) {
                incidentObject.put("response", responseObject);
            }
            // Severity is sent as an id/name pair, the name taken from the cached severity map and
            // null when the id is not cached.
            JSONObject serverity = new JSONObject();
            serverity.put("OBJECT_ID", incidentRow.get("SEVERITY_ID"));
            serverity.put("OBJECT_NAME", severityMap.get((Long) incidentRow.get("SEVERITY_ID")));
            incidentObject.put("severity", serverity);
            incidentIdToObjectMap.put(incidentId, incidentObject);
        }
        return incidentIdToObjectMap;

    }

    /**
     * For each response mapped to the incident, finds its response row in the DataObject and then
     * the response type rows matching its type with RESPONSE_SIDE_ID and RESPONSE_CATEGORY_ID both
     * equal to 2. For every match it queries the detail table named in RESPONSE_TABLE_NAME and
     * stores that row as JSON under the table name. Returns null when nothing matched; an
     * exception is logged and whatever was built so far, possibly null, is returned.
     */
    private static JSONObject getResponsesForIncidentDataObject(DataObject incidentObject, Long incidentId) {
        JSONObject responseObject = null;
        try {
            Criteria responseMapCriteria = new Criteria(Column.getColumn("DspIncidentResponseMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
            Iterator<?> responseMapIter = incidentObject.getRows("DspIncidentResponseMapping", responseMapCriteria);
            while (responseMapIter.hasNext()) {
                Row responseMapRow = (Row) responseMapIter.next();
                Long responseId = (Long) responseMapRow.get("RESPONSE_ID");
                Criteria responseCriteria = new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_ID"), responseId, QueryConstants.EQUAL);
                // A response id with no DspIncidentResponses row in the DataObject makes getRow
                // return null, and the get on the next statement then throws, ending the whole
                // loop through the catch below.
                Row responseRow = incidentObject.getRow("DspIncidentResponses", responseCriteria);

                Criteria responseTypeCriteria = new Criteria(Column.getColumn("DspIncidentResponseTypes", "RESPONSE_TYPE_ID"), responseRow.get("RESPONSE_TYPE_ID"), QueryConstants.EQUAL);
                responseTypeCriteria = responseTypeCriteria.and(new Criteria(Column.getColumn("DspIncidentResponseTypes", "RESPONSE_SIDE_ID"), 2L, QueryConstants.EQUAL));
                responseTypeCriteria = responseTypeCriteria.and(new Criteria(Column.getColumn("DspIncidentResponseTypes", "RESPONSE_CATEGORY_ID"), 2L, QueryConstants.EQUAL));
                Iterator<?> responseTypeIter = incidentObject.getRows("DspIncidentResponseTypes", responseTypeCriteria);
                while (responseTypeIter.hasNext()) {
                    // Created lazily so the result stays null until at least one matching response
                    // type is seen, which the caller uses to omit the key.
                    if (responseObject == null) {
                        responseObject = new JSONObject();
                    }
                    Row responseTypeRow = (Row) responseTypeIter.next();
                    String tableName = (String) responseTypeRow.get("RESPONSE_TABLE_NAME");
                    // The table name comes from data, and each detail table must have a
                    // RESPONSE_ID column linking it to DspIncidentResponses.
                    SelectQuery responseTabQuery = new SelectQueryImpl(Table.getTable(tableName));
                    Criteria responseTabCriteria = new Criteria(Column.getColumn(tableName, "RESPONSE_ID"), responseId, QueryConstants.EQUAL);
                    responseTabQuery.setCriteria(responseTabCriteria);
                    responseTabQuery.addSelectColumn(Column.getColumn(tableName, "*"));
                    Row responseTabRow = CommonUtil.getPersistence().get(responseTabQuery).getFirstRow(tableName);
                    JSONObject responseTableObject = responseTabRow.getAsJSON();
                    responseObject.put(tableName, responseTableObject);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "Exception getting resposne for the datatObject: ", ex);
        }
        return responseObject;
    }

    /**
     * Served from the incident profile cache without touching the database; an id the cache does
     * not hold gives null.
     */
    public String getIncidentName(Long incidentId) {
        return (String) IncidentProfileCacheHandler.getIncidentMap().get(incidentId);
    }
    
    /**
     * Loads the profiles matching the given criteria with a left join through
     * DspIncidentResponseMapping to DspIncidentResponses, collects the linked RESPONSE_IDs,
     * deletes those response rows and then the rows matched by the criteria. When the query
     * returns nothing, nothing is deleted.
     */
    private void deleteIncidents(Criteria criteria) throws Exception {
        SelectQuery incidentsQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
        incidentsQuery.setCriteria(criteria);
        
        // Left joins keep profiles that have no responses in the result; an inner join would drop
        // them, leave the DataObject empty and skip the profile delete below.
        Join mapJoin = new Join("DspIncidentProfiles", "DspIncidentResponseMapping", new String[] {"INCIDENT_ID"}, new String[] {"INCIDENT_ID"}, Join.LEFT_JOIN);
        Join responseJoin = new Join("DspIncidentResponseMapping", "DspIncidentResponses", new String[] {"RESPONSE_ID"}, new String[] {"RESPONSE_ID"}, Join.LEFT_JOIN);
        
        incidentsQuery.addJoin(mapJoin);
        incidentsQuery.addJoin(responseJoin);
        // Selecting all columns lets the DspIncidentResponses rows be read back from the same
        // DataObject as the profiles.
        incidentsQuery.addSelectColumn(Column.getColumn(null, "*"));
        
        DataObject incidentObject = CommonUtil.getPersistence().get(incidentsQuery);

        if (!incidentObject.isEmpty()) {
            ArrayList<Long> responseList = new ArrayList<Long>();
            Iterator<?> iterator = incidentObject.getRows("DspIncidentResponses");
            while (iterator.hasNext()) {
                responseList.add((Long) ((Row) iterator.next()).get("RESPONSE_ID"));
            }
            
            Criteria responseCriteria = new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_ID"), responseList.toArray(new Long[0]), QueryConstants.IN);
            // Response rows are removed before the criteria-driven delete of the profiles
            // themselves.
            CommonUtil.getPersistence().delete(responseCriteria);
            CommonUtil.getPersistence().delete(criteria);            
        }
    }

    /**
     * Applies one bulk operation, "enable", "disable" or "delete", to the incident ids in
     * selectionList. A moduleId key marks the request as an endpoint one, which adds a technician
     * audit entry, a devices cache refresh and an "endpointIDList" entry in the result. STATUS is
     * "true" on success, "false" on any exception and "default" when some selected profiles were
     * default ones and so were kept; an unrecognised operation changes nothing and still reports
     * "true".
     */
    public HashMap<String, Object> operateOnIncidents(JSONObject requestJSON) {
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        String status = "true";
        boolean isEndpoint = false;
        try {
            if (requestJSON.has("moduleId")) {
                isEndpoint = true;
            }
            String operation = requestJSON.getString("operation");
            // Stays empty unless an endpoint request runs one of the three known operations, so
            // the devices cache refresh below may receive an empty set.
            HashSet<Long> endpointsList = new HashSet<>();
            JSONArray selectionList = requestJSON.getJSONArray("selectionList");
            // A set, so an id repeated in selectionList is handled once.
            HashSet<Long> incidentIdList = new HashSet<Long>();
            for (int i = 0; i < selectionList.length(); i++) {
				incidentIdList.add(selectionList.getLong(i));
			}
            // Built once from all selected ids and reused by the audit log and each branch; the
            // delete branch narrows it further.
            Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentIdList.toArray(new Long[0]), QueryConstants.IN);
            if (isEndpoint) {
                // Logged before the change, from the rows matched by the unchanged criteria;
                // HTTP_REQUEST must hold an HttpServletRequest, otherwise the cast throws and
                // STATUS becomes "false" with nothing updated.
                handleEnpOperateTechnicianLog(operation, criteria, (HttpServletRequest) requestJSON.get("HTTP_REQUEST"));
            }
            UpdateQuery update = new UpdateQueryImpl("DspIncidentProfiles");
            switch (operation) {
                case "enable":
                    update.setUpdateColumn("IS_ENABLED", true);
                    update.setCriteria(criteria);
                    CommonUtil.getPersistence().update(update);
                    // For enable the database is written first and the cache refreshed afterwards
                    // for the same ids.
                    IncidentProfileCacheHandler.updateIncidentProfileCache(incidentIdList);
                    if (isEndpoint) {
                        endpointsList = IncidentProfileCacheHandler.getEndpointsForIncidentProfilesList(incidentIdList);
                    }
                    break;
                case "disable":
                    update.setUpdateColumn("IS_ENABLED", false);
                    update.setCriteria(criteria);
                    if (isEndpoint) {
                        // For disable the endpoints are looked up before the ids are removed from
                        // the profile cache, both through the same cache handler; the database
                        // update runs last.
                        endpointsList = IncidentProfileCacheHandler.getEndpointsForIncidentProfilesList(incidentIdList);
                    }
                    IncidentProfileCacheHandler.removeProfileIdFromCache(incidentIdList);
                    CommonUtil.getPersistence().update(update);
                    break;
                case "delete":
                    // Adding IS_DEFAULT = false means default profiles are never deleted. Example:
                    // selecting {5, 7} where 7 is a default profile loads only 5, leaves
                    // incidentIdList as {7} and nonDefaultIncidents as {5}, so STATUS becomes
                    // "default".
                    criteria = criteria.and(new Criteria(Column.getColumn("DspIncidentProfiles", "IS_DEFAULT"), false, QueryConstants.EQUAL));
                    DataObject dataObject = CommonUtil.getPersistence().get("DspIncidentProfiles", criteria);
                    HashSet<Long> nonDefaultIncidents = new HashSet<>();
                    Iterator<?> iterator = dataObject.getRows("DspIncidentProfiles");
                    while (iterator.hasNext()) {
                        Long incidentID = (Long) ((Row) iterator.next()).get("INCIDENT_ID");
                        // Removing each deletable id leaves incidentIdList holding only the ids
                        // that were kept, which is what the emptiness check below tests.
                        incidentIdList.remove(incidentID);
                        nonDefaultIncidents.add(incidentID);
                    }
                    CommonUtil.getPersistence().delete(criteria);
                    if (!incidentIdList.isEmpty()) {
                        // "default" still comes with the non-default profiles deleted; it only
                        // tells the caller that part of the selection stayed.
                        status = "default";
                    }
                    if (isEndpoint) {
                        endpointsList = IncidentProfileCacheHandler.getEndpointsForIncidentProfilesList(nonDefaultIncidents);
                    }
                    IncidentProfileCacheHandler.removeProfileIdFromCache(nonDefaultIncidents);
                    deleteIncidents(criteria);
                    break;
            }
            if (isEndpoint) {
                // The devices cache is refreshed for the endpoints tied to the changed profiles,
                // and the same set is returned to the caller.
                DevicesCacheHandler.updateDevicesCache(endpointsList);
                returnMap.put("endpointIDList", endpointsList);
            }
        } catch (Exception ex) {
            status = "false";
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "Exception operating on incident: ", ex);
        }
        returnMap.put("STATUS", status);
        return returnMap;
    }

    /**
     * Editing-form shortcut: the result includes the lookup lists and profile type choices used by
     * the form.
     */
    public HashMap<String, Object> getIncidentConfiguration(Long incidentId, Long moduleId) {
        return getIncidentConfiguration(incidentId, moduleId, Boolean.FALSE);
    }
    
    /**
     * Same as the single-argument agent overload, but keeps only the enabled profiles of the
     * module whose ids appear in incidentIds; a null list yields an empty "incidentProfiles"
     * array. Order follows getEnabledIncidents called without a request, so no sort is applied.
     */
    public JSONObject getIncidentConfigurationForAgent(Long moduleID, ArrayList<Long> incidentIds) throws Exception {
    	JSONObject agentObj = new JSONObject();
    	ArrayList<HashMap<String, Object>> incidentAgentData = new ArrayList<>();
        ArrayList<HashMap<String, Object>> incidentDetail = getEnabledIncidents(null, moduleID, true);
        if(incidentDetail != null) {
        for (HashMap<String, Object> incidentMap : incidentDetail) {
            Long incidentId = (Long) incidentMap.get("INCIDENT_ID");
            // contains compares by Long equality, so the ids in incidentIds must be Long values to
            // match INCIDENT_ID.
            if (incidentIds != null && incidentIds.contains(incidentId)) {
                HashMap<String, Object> agentFormatData = getIncidentConfiguration(incidentId, moduleID, Boolean.TRUE);
                incidentAgentData.add(agentFormatData);
            }
        }
        }
        JSONArray agentList = ServerUtil.getInstance().listToJSONArray(incidentAgentData);
        agentObj.put("incidentProfiles", agentList);
        return agentObj;
    }
    
    /**
     * Wraps the agent-form configuration of every enabled profile of the module in an
     * "incidentProfiles" array; each entry costs several database queries through
     * getIncidentConfiguration.
     */
    public JSONObject getIncidentConfigurationForAgent(Long moduleID) throws Exception {
        JSONObject agentObj = new JSONObject();
        ArrayList<HashMap<String, Object>> incidentAgentData = new ArrayList<>();
        ArrayList<HashMap<String, Object>> incidentDetail = getEnabledIncidents(null, moduleID, true);
        if(incidentDetail != null) {
        for (HashMap<String, Object> incidentMap : incidentDetail) {
            Long incidentId = (Long) incidentMap.get("INCIDENT_ID");
            HashMap<String, Object> agentFormatData = getIncidentConfiguration(incidentId, moduleID, Boolean.TRUE);
            incidentAgentData.add(agentFormatData);
        }
        }
        JSONArray agentList = ServerUtil.getInstance().listToJSONArray(incidentAgentData);
        agentObj.put("incidentProfiles", agentList);
        return agentObj;
    }
    
    /**
     * Like the agent variant but uses the editing-form shape, so each entry also carries the
     * severity, source and time format lists; enabledOnly chooses between enabled profiles and
     * every profile of the module.
     */
    public JSONObject getIncidentDetailsForModule(Long moduleID, boolean enabledOnly) throws Exception {
        JSONObject agentObj = new JSONObject();
        ArrayList<HashMap<String, Object>> incidentAgentData = new ArrayList<>();
        ArrayList<HashMap<String, Object>> incidentDetail;
        if(enabledOnly) {
    		incidentDetail = getEnabledIncidents(null, moduleID, true);
    	}else {
    		incidentDetail = getIncidentsList(null, moduleID);
    	}
        if(incidentDetail != null) {
        for (HashMap<String, Object> incidentMap : incidentDetail) {
            Long incidentId = (Long) incidentMap.get("INCIDENT_ID");
            HashMap<String, Object> agentFormatData = getIncidentConfiguration(incidentId, moduleID, Boolean.FALSE);
            incidentAgentData.add(agentFormatData);
        }
        }
        JSONArray agentList = ServerUtil.getInstance().listToJSONArray(incidentAgentData);
        agentObj.put("incidentProfiles", agentList);
        return agentObj;
    }
    
    /**
     * Reads the first DspThresholdRuleSets row of the incident into noOfEvents, minutes and a
     * source id/name pair whose name comes from the cached display map. Any exception is logged
     * and the map is returned with whatever keys were set before it.
     */
    private HashMap<String, Object> getThresholdForIncident(Long incidentId) {
        HashMap<String, Object> thresholdMap = new HashMap<>();
        try {
            SelectQuery threshold = new SelectQueryImpl(Table.getTable("DspThresholdRuleSets"));
            Criteria criteria = new Criteria(Column.getColumn("DspThresholdRuleSets", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
            threshold.setCriteria(criteria);
            threshold.addSelectColumn(Column.getColumn("DspThresholdRuleSets", "*"));
            DataObject thresholdObject = CommonUtil.getPersistence().get(threshold);
            Row thresholdRow = thresholdObject.getFirstRow("DspThresholdRuleSets");
            thresholdMap.put("noOfEvents", thresholdRow.get("NO_OF_EVENTS"));
            thresholdMap.put("minutes", thresholdRow.get("MINUTES"));
            HashMap<String, Object> source = new HashMap<>();
            source.put("OBJECT_ID", thresholdRow.get("SOURCE_ID"));
            // Uses the source display map, whereas the agent JSON path uses the source map with
            // spaces stripped.
            source.put("OBJECT_NAME", ((HashMap) IncidentProfileCacheHandler.getSourceDisplayObject().get("map")).get((Long) thresholdRow.get("SOURCE_ID")));
            thresholdMap.put("source", source);
        } catch (Exception ex) {
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "Exception getting threshold: ", ex);
        }

        return thresholdMap;
    }

    /**
     * Returns INCLUDE_RULE_SET_ID and EXCLUDE_RULE_SET_ID from the incident's mapping rows; a key
     * is missing when no row of that kind exists, and with several rows of one kind the last one
     * read wins. Database errors reach the caller.
     */
    private HashMap<String, Object> getRuleSetIdsForIncident(Long incidentId) throws DataAccessException {
        HashMap<String, Object> returnObject = new HashMap<String, Object>();
        SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("DspIncidentRuleSetMapping"));
        Criteria ruleCri = new Criteria(Column.getColumn("DspIncidentRuleSetMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
        ruleQuery.setCriteria(ruleCri);
        ruleQuery.addSelectColumn(Column.getColumn("DspIncidentRuleSetMapping", "*"));
        DataObject ruleObject = CommonUtil.getPersistence().get(ruleQuery);
        Iterator<?> iterator = ruleObject.getRows("DspIncidentRuleSetMapping");
        while (iterator.hasNext()) {
            Row ruleRow = (Row) iterator.next();
            if ((Boolean) ruleRow.get("IS_INCLUDE")) {
                returnObject.put("INCLUDE_RULE_SET_ID", ruleRow.get("RULE_SET_ID"));
            } else {
                returnObject.put("EXCLUDE_RULE_SET_ID", ruleRow.get("RULE_SET_ID"));
            }
        }
        return returnObject;
    }

    /**
     * Builds one map describing an incident for either the editing form (isAgent false) or an
     * agent (isAgent true). The form shape adds lookup lists, localized name and description,
     * IS_DEFAULT and profile type choices; the agent shape uses REPORTPROFILE_ keys, a fixed
     * PROFILE_TYPE of 3 and include/exclude rule lists. With a null incidentId only the lookup
     * lists and profile type rule set are filled, as for a new profile. Any exception is logged
     * and the partly filled map returned.
     */
    public HashMap<String, Object> getIncidentConfiguration(Long incidentId, Long moduleId, Boolean isAgent) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String, Object> returnObject = new HashMap<String, Object>();
        try {
            if (!isAgent) {
                // Each cached object exposes a "list" for dropdowns and a "map" for id lookups;
                // only the lists go to the form.
                returnObject.put("severityList", IncidentProfileCacheHandler.getSeverityObject().get("list"));
                returnObject.put("sourceList", IncidentProfileCacheHandler.getSourceDisplayObject().get("list"));
                returnObject.put("timeFormatList", IncidentProfileCacheHandler.getTimeFormatObject().get("list"));
            }
            if (incidentId != null) {
                HashMap<Long, String> profileTypeMap = DspProfileTypesHandler.getInstance().getProfileTypes(moduleId);
                HashMap<String, Object> severityMap = (HashMap) IncidentProfileCacheHandler.getSeverityObject().get("map");

                SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
                Criteria incidentCri = new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
                incidentQuery.setCriteria(incidentCri);
                incidentQuery.addSelectColumn(Column.getColumn("DspIncidentProfiles", "*"));
                DataObject incidentObject = CommonUtil.getPersistence().get(incidentQuery);
                // With no profile row for the id, the reads below fail and the catch at the end
                // takes over, so an unknown id yields only the lookup lists.
                Row incidentRow = incidentObject.getFirstRow("DspIncidentProfiles");

                if (isAgent) {
                    returnObject.put("REPORTPROFILE_ID", incidentRow.get("INCIDENT_ID"));
                    // Stored names are used as resource bundle keys, so the returned name is the
                    // localized text for that key.
                    returnObject.put("REPORTPROFILE_NAME", rb.getString(incidentRow.get("INCIDENT_NAME").toString()));
                    returnObject.put("PROFILE_TYPE", 3);
                    returnObject.put("PROFILE_TYPE_ID", incidentRow.get("PROFILE_TYPE_ID"));
                    // The profile type id is mapped to a name through the module's profile types
                    // and that name is localized in turn.
                    returnObject.put("PROFILE_TYPE_NAME", rb.getString(profileTypeMap.get(incidentRow.get("PROFILE_TYPE_ID"))));
                    returnObject.put("IS_ENABLED", incidentRow.get("IS_ENABLED"));
                } else {
                    returnObject.put("incidentId", incidentRow.get("INCIDENT_ID"));
                    returnObject.put("incidentName", rb.getString(incidentRow.get("INCIDENT_NAME").toString()));
                    returnObject.put("incidentDescription", rb.getString(incidentRow.get("INCIDENT_DESCRIPTION").toString()));
                    returnObject.put("PROFILE_TYPE_ID", incidentRow.get("PROFILE_TYPE_ID"));
                    returnObject.put("PROFILE_TYPE", rb.getString(profileTypeMap.get(incidentRow.get("PROFILE_TYPE_ID"))));
                    returnObject.put("IS_DEFAULT", incidentRow.get("IS_DEFAULT"));
                }
                HashMap<String, Object> severity = new HashMap<>();
                severity.put("OBJECT_ID", incidentRow.get("SEVERITY_ID"));
                severity.put("OBJECT_NAME", severityMap.get(incidentRow.get("SEVERITY_ID")));
                returnObject.put("severity", severity);
                // HAS_THRESHOLD decides whether the threshold table is queried at all; a null
                // value fails on unboxing and ends the method through the catch.
                Boolean hasThreshold = (Boolean) incidentRow.get("HAS_THRESHOLD");
                returnObject.put("hasThreshold", hasThreshold);
                if (hasThreshold) {
                    returnObject.put("threshold", getThresholdForIncident(incidentId));
                }
                // Responses are merged at the top level keyed by their detail table name, e.g.
                // DspEmailResponse, and the rule set ids as INCLUDE_RULE_SET_ID and
                // EXCLUDE_RULE_SET_ID.
                returnObject.putAll(getResponsesForIncident(incidentId));
                returnObject.putAll(getRuleSetIdsForIncident(incidentId));
            }
            HashMap<String, Object> incidentRuleSet;
            if (incidentId == null) {
                incidentRuleSet = DspProfileTypesHandler.getInstance().getProfileTypeRuleSet(null, moduleId);
            } else {
                // With an id, the map built so far is passed in, so the profile type handler sees
                // this incident's fields; for a new profile it gets null.
                incidentRuleSet = DspProfileTypesHandler.getInstance().getProfileTypeRuleSet(returnObject, moduleId);
            }

            if (!isAgent) {
                returnObject.put("PROF_TYPE_LIST", incidentRuleSet.get("PROF_TYPE_LIST"));
                returnObject.put("PROF_TYPE_MAP", incidentRuleSet.get("PROF_TYPE_MAP"));
            } else if (incidentId != null) {
                HashMap<String, JSONArray> ruleMap = DspProfileTypesHandler.getInstance().getProfileTypeRuleSetForAgent(incidentId);
                returnObject.put("includeRuleList", ruleMap.get("includeRuleVariables"));
                returnObject.put("excludeRuleList", ruleMap.get("excludeRuleVariables"));
            }

        } catch (Exception ex) {
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "getIncidentConfiguration exception: ", ex);
        }
        return returnObject;
    }
    
    /**
     * Serves one page of the incident table: fills a default sort, picks the table configuration
     * by module, fetches the sorted and searched profile list, merges paging and sort values from
     * the request into the navigation properties and slices the list. Returns an empty map when
     * any step throws.
     */
    public HashMap<Object,Object> getIncidentTableData(final JSONObject requestJSON) {
        HashMap<Object, Object> responseJSON = new HashMap<>();
        JSONObject navigationObject = null;
        try {
            final Long moduleId = requestJSON.getLong("moduleId");
            // The default sort is written into the caller's requestJSON, so getIncidentsList below
            // sorts by INCIDENT_NAME ascending as well.
            if (!requestJSON.has("SORT_DATA")) {
                JSONObject sortData = new JSONObject();
                sortData.put("column_value", "INCIDENT_NAME");
                sortData.put("isAscSorted", true);
                requestJSON.put("SORT_DATA", sortData);
            }
            if (requestJSON.has("navigationObject")) {
                navigationObject = requestJSON.getJSONObject("navigationObject");
            }
            Object tableID;
            // Modules 2 and 3 share one table definition and every other module uses the other;
            // both ids are resolved from unique value names.
            if (moduleId.equals(2L) || moduleId.equals(3L)) {
                tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAN_23");
            } else {
                tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:4");
            }
            ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
            Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
            if(requestJSON.has("SEARCH_DATA")) {
                FrameworkTableUtil.getSearchMap(requestJSON.getJSONObject("SEARCH_DATA"), tableConfigList);
            }
            // Passing the request applies its sort and search to the profile list; every profile
            // of the module is included, enabled or not.
            final ArrayList<HashMap<String, Object>> incidentList = getInstance().getIncidentsList(requestJSON, moduleId);
            if (incidentList != null) {
                int count = incidentList.size();
                Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
                // Page and sort values from the request override those computed by
                // getNavigationInfo before getNavigationActionInfo runs on the merged properties.
                if (requestJSON.has("PAGE_CRITERIA")) {
                    JSONObject pageData = requestJSON.getJSONObject("PAGE_CRITERIA");
                    navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
                    navigationProp.put("start_value", pageData.getLong("startValue"));
                }
                if (requestJSON.has("SORT_DATA")) {
                    JSONObject sortObject = requestJSON.getJSONObject("SORT_DATA");
                    navigationProp.put("sort_column", sortObject.get("column_value").toString());
                    navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
                }
                FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
                // start_value is the 1-based position of the first row and start_range_value the
                // page size; a missing value counts as 0.
                int startValue = navigationProp.get("start_value") != null ? Integer.parseInt(navigationProp.get("start_value").toString()) : 0;
                int startRangeValue = navigationProp.get("start_range_value") != null ? Integer.parseInt(navigationProp.get("start_range_value").toString()) : 0;
                // Example: 25 rows, start 21 and range 10 give 31, above 25, so the end becomes 26
                // and subList(20, 25) returns rows 21 to 25; start 1 and range 10 give subList(0,
                // 10).
                int endPageRange = startRangeValue + startValue > count ? count + 1 : startRangeValue + startValue;
                ArrayList<HashMap<String, Object>> ConfiguredListFinal = incidentList;
                // A start of 0 returns the whole list unpaged; a start above count + 1 makes
                // subList throw, and the catch returns an empty response.
                if (startValue > 0) {
                    ConfiguredListFinal = new ArrayList<HashMap<String, Object>>(incidentList.subList(startValue - 1, endPageRange - 1));
                }
                navigationProp.put("TABLE_NAME", "ConfiguredProfiles");
                // The page is shaped by the table's SELECTCOLUMN setting and column configuration
                // before being returned.
                responseJSON.put("CONFIGURED_INCIDENT_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, ConfiguredListFinal, tableRow.get("SELECTCOLUMN").toString()));
                responseJSON.put("TABLE_CONFIG_LIST", tableConfigList);
                responseJSON.put("NavigationObject", navigationProp);
                final HashMap<String, Object> tableDataActionList = FrameworkTableUtil.getDataActionsList(tableID);
                responseJSON.put("TABLE_ACTIONS", tableDataActionList);
                responseJSON.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            }
        } catch (Exception ex) {
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "get incident table exception: ", ex);
        }
        return responseJSON;
    }
    
    /**
     * Returns each response of the incident as a map of its fields, keyed by its detail table
     * name. It reads the incident's mapping rows and, only when there are some, loads the whole
     * DspIncidentResponses and DspIncidentResponseTypes tables to map response id to type id and
     * type id to table name. Each detail row is then queried and converted by the
     * DspIncidentUtilities method for that table; exceptions reach the caller.
     */
    private HashMap<String, Object> getResponsesForIncident(Long incidentId) throws Exception {
        HashMap<String, Object> returnObject = new HashMap<String, Object>();
        SelectQuery responseMapQuery = new SelectQueryImpl(Table.getTable("DspIncidentResponseMapping"));
        Criteria criteria = new Criteria(Column.getColumn("DspIncidentResponseMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
        responseMapQuery.setCriteria(criteria);
        responseMapQuery.addSelectColumn(Column.getColumn("DspIncidentResponseMapping", "*"));
        DataObject responseMapObject = CommonUtil.getPersistence().get(responseMapQuery);
        if (!responseMapObject.isEmpty()) {
            // A null criteria loads every row of the table, so each lookup map costs one query
            // however many responses the incident has.
            DataObject responseObject = CommonUtil.getPersistence().get("DspIncidentResponses", (Criteria) null);
            HashMap<Long, Long> responseMap = new HashMap<Long, Long>();
            Iterator<?> iterator = responseObject.getRows("DspIncidentResponses");
            while (iterator.hasNext()) {
                Row responseRow = (Row) iterator.next();
                responseMap.put((Long) responseRow.get("RESPONSE_ID"), (Long) responseRow.get("RESPONSE_TYPE_ID"));
            }
            DataObject responseTypeObject = CommonUtil.getPersistence().get("DspIncidentResponseTypes", (Criteria) null);
            HashMap<Long, String> responseTypeMap = new HashMap<Long, String>();
            Iterator<?> iterator1 = responseTypeObject.getRows("DspIncidentResponseTypes");
            while (iterator1.hasNext()) {
                Row responseTypeRow = (Row) iterator1.next();
                responseTypeMap.put((Long) responseTypeRow.get("RESPONSE_TYPE_ID"), (String) responseTypeRow.get("RESPONSE_TABLE_NAME"));
            }
            Iterator<?> iterator2 = responseMapObject.getRows("DspIncidentResponseMapping");
            while (iterator2.hasNext()) {
                Row responseMapRow = (Row) iterator2.next();
                // Chained lookup: RESPONSE_ID to RESPONSE_TYPE_ID to RESPONSE_TABLE_NAME.
                String tableName = responseTypeMap.get(responseMap.get(responseMapRow.get("RESPONSE_ID")));
                SelectQuery responseQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria tableCri = new Criteria(Column.getColumn(tableName, "RESPONSE_ID"), responseMapRow.get("RESPONSE_ID"), QueryConstants.EQUAL);
                responseQuery.setCriteria(tableCri);
                responseQuery.addSelectColumn(Column.getColumn(tableName, "*"));
                DataObject tableObject = CommonUtil.getPersistence().get(responseQuery);
                // A detail table with no row for this response is skipped, so that response leaves
                // no key in the result.
                if(tableObject.containsTable(tableName)) {
                	Row responseRow = tableObject.getFirstRow(tableName);
                	HashMap<String, Object> tableMap = new HashMap<String, Object>();
                	// A table name not listed below still gets an entry, holding an empty map.
                	switch (tableName) {
                        case "DspEmailResponse":
                            tableMap.putAll(DspIncidentUtilities.getInstance().getEmailResponseFromRow(responseRow));
                            break;
                        case "DspUsbResponse":
                            tableMap.putAll(DspIncidentUtilities.getInstance().getUSBResponseFromRow(responseRow));
                            break;
                        case "DspScriptResponse":
                            tableMap.putAll(DspIncidentUtilities.getInstance().getScriptResponseFromRow(responseRow));
                            break;
                        case "DspMoveDeleteResponse":
                            tableMap.putAll(DspIncidentUtilities.getInstance().getMoveDeleteResponseFromRow(responseRow));
                            break;
                        case "DspNotifyUserResponse":
                            tableMap.putAll(DspIncidentUtilities.getInstance().getNotifyUserResponseFromRow(responseRow));
                            break;
                    }
                	returnObject.put(tableName, tableMap);
                }
            }
        }
        return returnObject;
    }
    
    /**
     * Builds the endpoint incidents page: the profiles of one profile type sorted by display name,
     * plus a tab list of all cached profile types with the selected one marked active. The type
     * comes from ProfileTypeId in the request, otherwise from the first cached profile type. Any
     * exception is logged and the map built so far is returned.
     */
    public HashMap<String, Object> getIncidentsListForEndpoint(JSONObject requestJSON, Long moduleId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        try {
            EndpointAuditConfigurationHandler.getInstance();
            final HashMap<Long, String> profileTypeMap = DspProfileTypesHandler.getInstance().getProfileTypes(moduleId);
            final Long profileTypeId;
            if (requestJSON.has("ProfileTypeId")) {
                profileTypeId = requestJSON.getLong("ProfileTypeId");
            } else {
                profileTypeId = (Long) ((HashMap) EndpointCacheHandler.getProfileTypesList().get(0)).get("ProfileTypeId");
            }
            final SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
            incidentQuery.addSelectColumn(Column.getColumn("DspIncidentProfiles", "*"));
            // All profile rows are loaded with INCIDENT_NAME converted for display, and the
            // profile type filter is applied in memory afterwards rather than in the query.
            final DataObject incidentDataObj = EndPointUtil.getInstance().getI18nConvertedDataObject(incidentQuery, "DspIncidentProfiles", "INCIDENT_NAME");
            final Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL);
            SortColumn sortCol = new SortColumn("DspIncidentProfiles", "INCIDENT_NAME", true);
            incidentDataObj.sortRows("DspIncidentProfiles", new SortColumn[] { sortCol });
            ArrayList<HashMap<String, Object>> incidentsList = getIncidentListFromDataObjectCriteria(incidentDataObj, criteria, profileTypeMap);
            int incidentsListSize = 0;
            // With no matching profiles the incidentList key is omitted and IncidentListSize is 0.
            if (incidentsList.size() != 0) {
                returnMap.put("incidentList", incidentsList);
                incidentsListSize = incidentsList.size();
            }
            returnMap.put("IncidentListSize", incidentsListSize);
            final ArrayList<HashMap<String, Object>> profileTypesList = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> profileTypes;
            Long profTypeId;
            for (final Map.Entry<Long, String> longStringEntry : EndpointCacheHandler.getProfileTypesMap().entrySet()) {
                profileTypes = new HashMap<String, Object>();
                profTypeId = longStringEntry.getKey();
                profileTypes.put("ProfileTypeId", profTypeId);
                profileTypes.put("ProfileTypeName", rb.getString(longStringEntry.getValue()));
                // Boxed Longs are compared with equals, so only the selected type gets "active"
                // and "tab-pane active"; every other type gets an empty class and "tab-pane".
                if (profTypeId.equals(profileTypeId)) {
                    profileTypes.put("Class", "active");
                    profileTypes.put("TabClass", "tab-pane active");
                } else {
                    profileTypes.put("Class", "");
                    profileTypes.put("TabClass", "tab-pane");
                }
                profileTypesList.add(profileTypes);
            }
            returnMap.put("profileTypesList", profileTypesList);
        } catch (Exception ex) {
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "getIncidentsList exception: ", ex);
        }
        return returnMap;
    }

    /**
     * All profiles of the module, enabled or not, with the request's sort and search applied.
     */
    private ArrayList<HashMap<String, Object>> getIncidentsList(JSONObject requestJSON, Long moduleId) {
        return getEnabledIncidents(requestJSON, moduleId, false);
    }
    
    /**
     * Turns each DspIncidentProfiles row matching the criteria into a list entry with localized
     * name, enabled flag, localized profile type name under SOURCE and modification time. Matching
     * is done in memory on the given DataObject; database errors reach the caller.
     */
    private ArrayList<HashMap<String, Object>> getIncidentListFromDataObjectCriteria(DataObject incidentDataObj, Criteria incidentCriteria, HashMap<Long, String> profileTypeMap) throws DataAccessException {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<HashMap<String, Object>> incidentsList = new ArrayList<HashMap<String, Object>>();
        Iterator<?> iterator = incidentDataObj.getRows("DspIncidentProfiles", incidentCriteria);
        while (iterator.hasNext()) {
            Row listRow = (Row) iterator.next();
            HashMap<String, Object> listMap = new HashMap<String, Object>();
            listMap.put("INCIDENT_ID", listRow.get("INCIDENT_ID"));
            listMap.put("INCIDENT_NAME", rb.getString(listRow.get("INCIDENT_NAME").toString()));
            listMap.put("IS_ENABLED", listRow.get("IS_ENABLED"));
            listMap.put("SOURCE", rb.getString(profileTypeMap.get(listRow.get("PROFILE_TYPE_ID"))));
            listMap.put("MODIFICATION_TIME", listRow.get("MODIFICATION_TIME"));
            incidentsList.add(listMap);
        }
        return incidentsList;
    }

    /**
     * Lists the profiles whose PROFILE_TYPE_ID belongs to the module, loading all profile rows
     * once and filtering in memory. A non-null request adds its sort, defaulting to INCIDENT_NAME
     * ascending, and its search criteria; isEnabled true keeps only enabled profiles. Any
     * exception is logged and an empty list is returned.
     */
    public ArrayList<HashMap<String, Object>> getEnabledIncidents(JSONObject requestJSON, Long moduleId, Boolean isEnabled) {
        ArrayList<HashMap<String, Object>> incidentsList = new ArrayList<HashMap<String, Object>>();
        try {
            HashMap<Long, String> profileTypeMap = DspProfileTypesHandler.getInstance().getProfileTypes(moduleId);
            // The module's profile type ids become the IN list, so profiles of other modules are
            // never returned.
            Long[] moduleProfileTypes = profileTypeMap.keySet().toArray(new Long[0]);
            SelectQuery listQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
            listQuery.addSelectColumn(Column.getColumn("DspIncidentProfiles", "*"));
            DataObject incidentDataObj = EndPointUtil.getInstance().getI18nConvertedDataObject(listQuery, "DspIncidentProfiles", "INCIDENT_NAME");
            Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "PROFILE_TYPE_ID"), moduleProfileTypes, QueryConstants.IN);
            // A null request leaves the rows in the order they were loaded, with no search
            // applied.
            if (requestJSON != null) {
                if (requestJSON.has("SORT_DATA")) {
                    JSONObject sortData = requestJSON.getJSONObject("SORT_DATA");
                    SortColumn sortCol = new SortColumn("DspIncidentProfiles", sortData.get("column_value").toString(), sortData.getBoolean("isAscSorted"));
                    incidentDataObj.sortRows("DspIncidentProfiles", new SortColumn[] { sortCol });
                } else {
                    SortColumn sortCol = new SortColumn("DspIncidentProfiles", "INCIDENT_NAME", true);
                    incidentDataObj.sortRows("DspIncidentProfiles", new SortColumn[] { sortCol });
                }
                if (requestJSON.has("SEARCH_DATA")) {
                    Criteria searchCriteria = FrameworkTableUtil.getSearchCriteria(requestJSON.getJSONObject("SEARCH_DATA"), "DspIncidentProfiles");
                    // Search criteria are ANDed with the module filter, never replacing it.
                    criteria = criteria.and(searchCriteria);
                }
            }
            // isEnabled is a Boolean unboxed here, so passing null throws and the catch yields an
            // empty list.
            if (isEnabled) {
                criteria = criteria.and(new Criteria(Column.getColumn("DspIncidentProfiles", "IS_ENABLED"), true, QueryConstants.EQUAL));
            }
            incidentsList = getIncidentListFromDataObjectCriteria(incidentDataObj, criteria, profileTypeMap);
        } catch (Exception ex) {
            Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "getIncidentsList exception: ", ex);
        }
        return incidentsList;
    }
    
    /**
     * Inserts the single link row tying a response to its incident.
     */
    private void saveIncidentResponseMap(Long incidentId, Long responseId) throws DataAccessException {
    	DataObject responseMapObject = new WritableDataObject();
    	Row responseMapRow = new Row("DspIncidentResponseMapping");
    	responseMapRow.set("INCIDENT_ID", incidentId);
    	responseMapRow.set("RESPONSE_ID", responseId);
    	responseMapObject.addRow(responseMapRow);
    	CommonUtil.getPersistence().add(responseMapObject);
    }
    
    /**
     * Inserts a DspIncidentResponses row whose type id is looked up in the cache by type name,
     * reads back the RESPONSE_ID that add filled into the same Row, and links it to the incident.
     * Each save*Response method calls this first and uses the returned id as its detail row's
     * RESPONSE_ID.
     */
    private Long setResponseId(Long incidentId, String responseType) throws DataAccessException {
		DataObject responseObject = new WritableDataObject();
    	Row responseRow = new Row("DspIncidentResponses");
    	responseRow.set("RESPONSE_TYPE_ID", IncidentProfileCacheHandler.getResponseTypeId(responseType));
    	responseObject.addRow(responseRow);
    	CommonUtil.getPersistence().add(responseObject);
    	Long responseId = (Long) responseRow.get("RESPONSE_ID");
    	saveIncidentResponseMap(incidentId, responseId);
		return responseId;
	}
    
    /**
     * Reads to, subject, message, priorityId and isLimitEnabled from the email JSON; a missing key
     * raises JSONException.
     */
    private void saveEmailResponseForIncident(Long incidentId, JSONObject emailJSON) throws DataAccessException, JSONException {
    	Long responseId = setResponseId(incidentId, "Email");
		DataObject emailObject = new WritableDataObject();
    	Row emailRow = new Row("DspEmailResponse");
    	emailRow.set("TO", emailJSON.get("to").toString());
    	emailRow.set("SUBJECT", emailJSON.get("subject").toString());
    	emailRow.set("MESSAGE", emailJSON.get("message").toString());
    	emailRow.set("PRIORITY_ID", emailJSON.getLong("priorityId"));
    	// The mail limit fields are written only when isLimitEnabled is true; otherwise those
    	// columns stay unset.
    	if(emailJSON.getBoolean("isLimitEnabled")) {
    		emailRow.set("NO_OF_MAILS", emailJSON.getLong("noOfMails"));
    		emailRow.set("TIME", emailJSON.getLong("time"));
    		emailRow.set("TIMEFORMAT_ID", emailJSON.getLong("timeFormatId"));
    	}
    	emailRow.set("RESPONSE_ID", responseId);
		emailObject.addRow(emailRow);
    	CommonUtil.getPersistence().add(emailObject);
	}
    
    private void saveScriptResponseForIncident(Long incidentId, JSONObject scriptJSON) throws DataAccessException, JSONException {
    	Long responseId = setResponseId(incidentId, "Script");
		DataObject scriptObject = new WritableDataObject();
    	Row scriptRow = new Row("DspScriptResponse");
    	// SCRIPT_DETAILS holds the script path followed by each argument prefixed with "<".
    	// Example: path "run.cmd" with argumentList " 3 12 " is trimmed to "3 12" and stored as
    	// "run.cmd<3<12".
    	StringBuilder scriptPath = new StringBuilder(scriptJSON.get("scriptPath").toString());
    	if(scriptJSON.has("argumentList")) {
    		String scriptArgs = scriptJSON.get("argumentList").toString().trim();
    		if(scriptArgs.length() > 0) {
    			// Each space-separated token must parse as a long; a non-numeric token, or the
    			// empty token two adjacent spaces produce, throws NumberFormatException.
    			String[] argumentArr = scriptArgs.split(" ");
        		if(argumentArr.length > 0) {
        			for(String id: argumentArr) {
        				scriptPath.append("<").append(Long.parseLong(id));
        			}
        		}
    		}
    	}
    	scriptRow.set("SCRIPT_DETAILS", scriptPath.toString());
    	scriptRow.set("RESPONSE_ID", responseId);
    	scriptObject.addRow(scriptRow);
    	CommonUtil.getPersistence().add(scriptObject);
    	
	}
    
    /**
     * Takes the whole request and reads only usb.blockRestrictAllorConnected from it.
     */
    private void saveUSBResponseForIncident(Long incidentId,JSONObject requestJSON) throws Exception {
    	Long responseId = setResponseId(incidentId, "Block USB");
    	DataObject usbObject = new WritableDataObject();
    	Row usbRow = new Row("DspUsbResponse");
    	usbRow.set("RESPONSE_ID",responseId);
    	usbRow.set("BLOCK_ALL_OR_CONNECTED",requestJSON.getJSONObject("usb").getLong("blockRestrictAllorConnected"));
    	usbObject.addRow(usbRow);
    	CommonUtil.getPersistence().add(usbObject);
    }

    /**
     * PARAMS is derived from the module, DESTINATION_DIRECTORY is set only when destinationPath is
     * given, and NEED_IMPERSONATION is always true.
     */
    private void saveMoveDeleteResponseForIncident(Long incidentId, Long moduleId, JSONObject moveDeleteJSON) throws JSONException, DataAccessException {
		Long responseId = setResponseId(incidentId, "Move or Delete");
		DataObject moveDeleteObject = new WritableDataObject();
		Row moveDeleteRow = new Row("DspMoveDeleteResponse");
		moveDeleteRow.set("MOVE_DELETE", moveDeleteJSON.get("moveOrDelete").toString());
		moveDeleteRow.set("RESPONSE_ID", responseId);
		moveDeleteRow.set("PARAMS", DspIncidentUtilities.getInstance().getParamsStringForMove(moduleId));
		if(moveDeleteJSON.has("destinationPath")) {
			moveDeleteRow.set("DESTINATION_DIRECTORY", moveDeleteJSON.get("destinationPath").toString());
		}
		moveDeleteRow.set("NEED_IMPERSONATION", true);
		moveDeleteObject.addRow(moveDeleteRow);
		CommonUtil.getPersistence().add(moveDeleteObject);
	}
    
    private void saveNotifyUserResponseForIncident(Long incidentId, JSONObject notifyUserJSON) throws DataAccessException, JSONException {
    	Long responseId = setResponseId(incidentId, "Notify User");
    	DataObject notifyUserObj = new WritableDataObject();
    	Row notifyUserRow = new Row("DspNotifyUserResponse");
    	notifyUserRow.set("ACTION_ID", notifyUserJSON.getLong("action"));
    	notifyUserRow.set("MESSAGE", notifyUserJSON.get("message").toString());
    	notifyUserRow.set("RESPONSE_ID", responseId);
    	notifyUserObj.addRow(notifyUserRow);
    	CommonUtil.getPersistence().add(notifyUserObj);
    }
    
    /**
     * Creates a DspRuleSets row named and described after the incident with query format "(1)" and
     * returns its generated id; a failure is printed rather than thrown, and null is returned.
     */
    private Long settingRuleSetID(JSONObject requestJSON){
          DataObject dObj;
          Long ruleSetId=null;
          try {
                dObj = new WritableDataObject();
                Row row = new Row("DspRuleSets");
                row.set("RULE_SET_NAME", requestJSON.get("incidentName").toString());
                row.set("DESCRIPTION",requestJSON.get("incidentDescription").toString());
                row.set("RULE_SET_QUERY_FORMAT", "(1)");
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
                row = dObj.getFirstRow("DspRuleSets");
                ruleSetId = (Long) row.get("RULE_SET_ID");
          }
          catch (Exception ex) {
                ex.printStackTrace();
          }
          return ruleSetId;
    }
    
    /**
     * Deletes any threshold rows of the incident, then builds, without saving, a new row from
     * requestJSON.threshold when present. The caller saves it, so a request without threshold
     * leaves the incident with no threshold.
     */
    private Row createOrUpdateThresholdForIncident(Long incidentId, JSONObject requestJSON) throws Exception {
    	Criteria thresholdCriteria = new Criteria(Column.getColumn("DspThresholdRuleSets", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
		SelectQuery thresholdQuery = new SelectQueryImpl(Table.getTable("DspThresholdRuleSets"));
		thresholdQuery.addSelectColumn(Column.getColumn("DspThresholdRuleSets", "*"));
		thresholdQuery.setCriteria(thresholdCriteria);
		DataObject thresholdObject = CommonUtil.getPersistence().get(thresholdQuery);
		if(!thresholdObject.isEmpty()) {
			CommonUtil.getPersistence().delete(thresholdCriteria);
		}
    	Row thresholdRow = null;
    	if(requestJSON.has("threshold")) {
    		thresholdRow = new Row("DspThresholdRuleSets");
    		JSONObject thresholdJson = requestJSON.getJSONObject("threshold");
    		// noOfEvents, minutes and sourceId are all required inside threshold; a missing key
    		// throws JSONException.
    		thresholdRow.set("NO_OF_EVENTS", thresholdJson.getLong("noOfEvents"));
    		thresholdRow.set("MINUTES",Long.valueOf(thresholdJson.getLong("minutes")));
    		thresholdRow.set("SOURCE_ID", thresholdJson.getLong("sourceId"));
    		thresholdRow.set("INCIDENT_ID", incidentId);
    	}
    	return thresholdRow;
	}
    
    /**
     * Returns an unsaved DspIncidentRuleSetMapping row when requestJSON has the rule list key, or
     * null when it does not. The rule set id comes from the request when given, otherwise a new
     * rule set is created; either way its contents are replaced through RulesManager with the
     * request's rule list.
     */
    private Row createOrUpdateRuleSetForIncident(Long incidentId, JSONObject requestJSON, String ruleListVariableName, String ruleSetIdVariableName, Boolean isInclude) throws Exception {
    	Row row = null;
    	if(requestJSON.has(ruleListVariableName) ) {
    		row = new Row("DspIncidentRuleSetMapping");
    		Long ruleSetId;
    		if(requestJSON.has(ruleSetIdVariableName)) {
    			ruleSetId = requestJSON.getLong(ruleSetIdVariableName);
    		}else {
    			ruleSetId = settingRuleSetID(requestJSON);
    		}
    		row.set("RULE_SET_ID", ruleSetId);
    		row.set("INCIDENT_ID", incidentId);
    		row.set("IS_INCLUDE", isInclude);
    		RulesManager.getInstance().updateRuleSet(ruleSetId, requestJSON.getJSONArray(ruleListVariableName));
    	}
    	return row;
	}
    
    /**
     * Collects the include mapping, exclude mapping and threshold rows in one DataObject and
     * stores them with a single add; the old threshold is deleted while the threshold row is being
     * built.
     */
    private void createOrUpdateThresholdAndRuleSetForIncident(Long incidentId, JSONObject requestJSON) throws Exception {
    	DataObject incidentDataObject = new WritableDataObject();
    	Row includeRow = createOrUpdateRuleSetForIncident(incidentId, requestJSON, "IncludeRuleList", "IncludeRuleSetId", true);
    	if(includeRow != null) {
    		incidentDataObject.addRow(includeRow);
    	}
    	Row excludeRow = createOrUpdateRuleSetForIncident(incidentId, requestJSON, "ExcludeRuleList", "ExcludeRuleSetId", false);
    	if(excludeRow != null) {
    		incidentDataObject.addRow(excludeRow);
    	}
    	Row thresholdRow = createOrUpdateThresholdForIncident(incidentId, requestJSON);
    	if(thresholdRow != null) {
    		incidentDataObject.addRow(thresholdRow);
    	}
    	CommonUtil.getPersistence().add(incidentDataObject);
    }
    
    /**
     * Updates the profile row, then its rule sets and threshold, then deletes its existing
     * responses so the caller can insert the new set. A request with isDefault true keeps the
     * stored name and description, leaving profile type, severity, timestamp and threshold flag as
     * the changed columns.
     */
    private void updateIncident(Long incidentId, JSONObject requestJSON) throws Exception {
    	UpdateQuery update = new UpdateQueryImpl("DspIncidentProfiles");
    	Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
    	update.setCriteria(criteria);
    	boolean canUpdate = true;
    	if(requestJSON.has("isDefault")) {
    		// isDefault is cast straight to Boolean, so it must be a JSON boolean.
    		Boolean isDefault = (Boolean) requestJSON.get("isDefault");
    		if(isDefault) {
    			canUpdate = false;
    		}
    	}
    	if(canUpdate) {
    		update.setUpdateColumn("INCIDENT_NAME", requestJSON.get("incidentName"));
        	update.setUpdateColumn("INCIDENT_DESCRIPTION", requestJSON.get("incidentDescription"));	
    	}
    	// ProfileTypeId is read through toString, so both a number and a numeric string are
    	// accepted.
    	update.setUpdateColumn("PROFILE_TYPE_ID", Long.parseLong(requestJSON.get("ProfileTypeId").toString()));
    	update.setUpdateColumn("SEVERITY_ID", requestJSON.getLong("SeverityId"));
    	update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
    	// HAS_THRESHOLD follows only the presence of the threshold key, matching what
    	// createOrUpdateThresholdForIncident writes.
    	update.setUpdateColumn("HAS_THRESHOLD", requestJSON.has("threshold"));
    	CommonUtil.getPersistence().update(update);
    	
    	createOrUpdateThresholdAndRuleSetForIncident(incidentId, requestJSON);
    	
		// The incident's current response ids come from DspIncidentUtilities and select which
		// DspIncidentResponses rows are removed.
		Criteria responseCriteria = new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_ID"), DspIncidentUtilities.getInstance().getResponsesForIncident(incidentId), QueryConstants.IN);
        SelectQuery responseQuery = new SelectQueryImpl(Table.getTable("DspIncidentResponses"));
        responseQuery.addSelectColumn(Column.getColumn("DspIncidentResponses", "*"));
        responseQuery.setCriteria(responseCriteria);
        DataObject responseObject = CommonUtil.getPersistence().get(responseQuery);
        if(!responseObject.isEmpty()) {
        	// The first response with RESPONSE_TYPE_ID 1 has its id removed from the MailResponse
        	// threshold map before the rows are deleted.
        	Criteria emailResponseCriteria = new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_TYPE_ID"), 1L, QueryConstants.EQUAL);
        	Row emailResponseRow = responseObject.getRow("DspIncidentResponses", emailResponseCriteria);
        	if(emailResponseRow != null) {
        		MailResponse.removeFromMailThresholdObjectMap((Long)emailResponseRow.get("RESPONSE_ID"));
        	}
        	CommonUtil.getPersistence().delete(responseCriteria);
        }
    }
    
    /**
     * Inserts a profile that is enabled, non-default and stamped with the current time, reads back
     * its generated INCIDENT_ID, then adds its rule set mappings and threshold. Responses are not
     * written here; the caller adds them with the returned id.
     */
    private Long saveNewIncident(JSONObject requestJSON) throws Exception {
    	DataObject incidentDataObject = new WritableDataObject();
    	Row incidentRow = new Row("DspIncidentProfiles");
    	incidentRow.set("INCIDENT_NAME", requestJSON.get("incidentName").toString());
    	incidentRow.set("INCIDENT_DESCRIPTION", requestJSON.get("incidentDescription").toString());
    	incidentRow.set("PROFILE_TYPE_ID", requestJSON.getLong("ProfileTypeId"));
    	incidentRow.set("SEVERITY_ID", requestJSON.getLong("SeverityId"));
    	incidentRow.set("IS_ENABLED", true);
    	incidentRow.set("IS_DEFAULT", false);
    	incidentRow.set("HAS_THRESHOLD", requestJSON.has("threshold"));
    	incidentRow.set("MODIFICATION_TIME", System.currentTimeMillis());
    	incidentDataObject.addRow(incidentRow);
    	CommonUtil.getPersistence().add(incidentDataObject);
    	
    	// The generated id is read from the DataObject after add has stored the row.
    	incidentRow = incidentDataObject.getFirstRow("DspIncidentProfiles");
    	Long incidentId = (Long) incidentRow.get("INCIDENT_ID");
    	
    	createOrUpdateThresholdAndRuleSetForIncident(incidentId, requestJSON);
		return incidentId;
	}
    
    /**
     * Returns status 1 unless the request has responses with a script, in which case the result of
     * DspResponseSecurityUtil.checkIsValidCommand for the script path is returned; status 0 from
     * it means the command is refused. hasResponse must be present or getBoolean throws.
     */
    private JSONObject checkScriptPath(JSONObject requestJSON) throws Exception{
        JSONObject resp = new JSONObject();
        resp.put("status", 1);
        if(requestJSON.getBoolean("hasResponse") && requestJSON.has("script")){
            JSONObject scriptObj = requestJSON.getJSONObject("script");
            String script = scriptObj.get("scriptPath").toString();
            resp = DspResponseSecurityUtil.checkIsValidCommand(script);
        }
        return resp;
    }
    
    /**
     * Saves a new profile when incidentId is null or updates the given one. In order: resolve the
     * module from ProfileTypeId, reject a duplicate name in that module, reject a refused script
     * command, write the profile, add each requested response, update the shared USB map, publish
     * it to the endpoint configuration and record the name in the cache. Returns status true with
     * incidentId, status false with a message for a rejected request, or status false after a
     * logged exception.
     */
    public JSONObject saveIncidentConfiguration(Long incidentId, JSONObject requestJSON) throws Exception{
    	JSONObject returnObject = new JSONObject();
		boolean status = true;
    	try {
			Long moduleId = DspIncidentUtilities.getInstance().getModuleIdForProfileType(requestJSON.getLong("ProfileTypeId"));
			// The name is trimmed for the comparison; the incident's own id is excluded so keeping
			// an unchanged name is not a duplicate, and the module criteria confine the check to
			// the requested profile type's module.
			Criteria IncidentNameCriteria =  new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_NAME"), requestJSON.getString("incidentName").trim(), QueryConstants.EQUAL);
    		Criteria IncidentIDCriteria =  new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentId, QueryConstants.NOT_EQUAL);
    		Criteria ModuleIDCriteria = new Criteria(Column.getColumn("DspProfileTypes", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
    		DataObject dataDO = CommonUtil.getPersistence().get("DspIncidentProfiles",(IncidentNameCriteria.and(IncidentIDCriteria).and(ModuleIDCriteria)));
    		if(!dataDO.isEmpty()){
    			returnObject.put("status",false);
    			returnObject.put("message", "dsp.alert.duplicate_name");
                return returnObject;
            }
            //check command injection..
            JSONObject scriptStatus = checkScriptPath(requestJSON);
            // Both checks return before anything is written, so a rejected request leaves the
            // database untouched.
            if(scriptStatus.getInt("status") == 0){
                returnObject.put("status", false);
                returnObject.put("message", scriptStatus.optString("MESSAGE"));
                return returnObject;
            }

            if(incidentId == null) {
                incidentId = saveNewIncident(requestJSON);
    		}
    		else {
                updateIncident(incidentId, requestJSON);
    		}
    		// Responses are inserted after updateIncident removed the previous ones, so the stored
    		// set follows this request; with hasResponse false nothing is re-added after that
    		// removal.
    		if(requestJSON.getBoolean("hasResponse")) {
    			if(requestJSON.has("email")){
                    saveEmailResponseForIncident(incidentId, requestJSON.getJSONObject("email"));
    			}
    			if(requestJSON.has("script")){
                    saveScriptResponseForIncident(incidentId, requestJSON.getJSONObject("script"));
    			}
    			if(requestJSON.has("usb")) {
    				saveUSBResponseForIncident(incidentId, requestJSON);
    				// Example: saving incident 42 with usb.isUsbEnabled true stores key "42"
    				// holding usbEnabledIncidentIds 42 and the two block flags from the request.
    				if(requestJSON.getJSONObject("usb").getBoolean("isUsbEnabled")) {
    					usbResponse = new JSONObject();
    					usbResponse.put("usbEnabledIncidentIds", incidentId);
    					usbResponse.put("isBlockRestrictAll", requestJSON.getJSONObject("usb").getBoolean("isBlockRestrictAll"));
    					usbResponse.put("isBlockRestrictConnected", requestJSON.getJSONObject("usb").getBoolean("isBlockRestrictConnected"));
    					usbEnabledIncidentIdMap.put(String.valueOf(incidentId), usbResponse);
    				}
    				} else if (usbEnabledIncidentIdMap.has(String.valueOf(incidentId))) {
                    usbEnabledIncidentIdMap.remove(String.valueOf(incidentId));
    				}
    			if(requestJSON.has("notifyUser")) {
    				saveNotifyUserResponseForIncident(incidentId, requestJSON.getJSONObject("notifyUser"));
    			}
    			if(requestJSON.has("moveDelete")) {
                    saveMoveDeleteResponseForIncident(incidentId, requestJSON.getLong("moduleId"), requestJSON.getJSONObject("moveDelete"));
    			}
    		}
			else {
				if (usbEnabledIncidentIdMap.has(String.valueOf(incidentId))) {
					usbEnabledIncidentIdMap.remove(String.valueOf(incidentId));
				}
			}
			// The full map is sent after every successful save, not just the changed entry.
			EndpointConfigurationHandler.getInstance().setUsbEnabledForAlerts(usbEnabledIncidentIdMap);
			// The cache takes the name from the request, so getIncidentName returns the new name
			// straight after the save.
			IncidentProfileCacheHandler.addIncidentMapEntry(incidentId, requestJSON.get("incidentName").toString());
			returnObject.put("incidentId", incidentId);
		} catch (Exception ex) {
			Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "Response and threshold entries exception: ", ex);
			status = false;
		}
		returnObject.put("status", status);
		return returnObject;
    }
    /**
     * Writes one technician audit entry per profile matched by the criteria, with the profile name
     * and the translated display name of its profile type, or an empty string when the type is not
     * found. Errors are logged and never thrown, so the bulk operation proceeds regardless.
     */
    private void handleEnpOperateTechnicianLog(String operation, Criteria criteria, HttpServletRequest request) {
    	try {
    		DataObject incidentObject = CommonUtil.getPersistence().get("DspIncidentProfiles", criteria);
    		DataObject profileTypeObject = CommonUtil.getPersistence().get("DspProfileTypes", (Criteria) null);
			Iterator<Row> rowsIterator = incidentObject.getRows("DspIncidentProfiles");
			rowsIterator.forEachRemaining(incidentRow -> {
				boolean isDefault = incidentRow.getBoolean("IS_DEFAULT");
				String incidentName = incidentRow.getString("INCIDENT_NAME");
				// Only default profile names go through I18NUtils; other names are logged as
				// stored.
				if(isDefault) {
					incidentName = I18NUtils.getInstance().getString(incidentName);
				}
				Long profileTypeId = incidentRow.getLong("PROFILE_TYPE_ID");
				String profileTypeName = "";
				// A failed profile type lookup is logged and the entry is still written with an
				// empty type name.
				try {
					Row profileTypeRow = profileTypeObject.getRow("DspProfileTypes", new Criteria(Column.getColumn("DspProfileTypes", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL));
					if(profileTypeRow != null) {
						profileTypeName = I18NUtils.getInstance().getString(profileTypeRow.getString("PROFILE_TYPE_DISPLAY_NAME"));
					}
				}catch(Exception e1) {
					Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "", e1);
				}
				EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.INCIDENT, EndpointInternalAuditingUtil.getActionForOperation(operation), true, isDefault, request, new String[]{incidentName, profileTypeName});
			});
		} catch (Exception e) {
			Logger.getLogger(DspIncidentsHandler.class.getName()).log(Level.SEVERE, "handleEnpOperateTechnicianLog exception: ", e);
		}
	}
}
