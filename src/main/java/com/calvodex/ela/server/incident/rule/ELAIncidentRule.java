/*
 * Decides whether a log event should raise an incident for one rule, and builds that rule's
 * criteria from its stored configuration. populateIncidentRuleCriteriaList gathers device-group,
 * device and alert-profile rows into ELAIncidentRuleCriteria objects keyed by their ORDER value,
 * then stores them sorted by that order. check folds those criteria left to right with OR/AND, and
 * hasReachedThreshold counts alerts inside a sliding time window before reporting a hit. Each hit
 * increments a per-rule counter in IncidentCreatedFromRulePerDay; once the configured limit is
 * met, a flag suppresses further hits and makes check return false.
 */
package com.calvodex.ela.server.incident.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.incident.rule.IncidentRuleCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAIncidentRule extends IncidentRule<JSONObject> {
    private static final Logger LOGGER = Logger.getLogger(ELAIncidentRule.class.getName());

    /**
     * Log TIME values mapped to alert ids, sorted by time, where several alerts may share one
     * timestamp; it holds the alerts of the current window and is only touched while synchronized
     * on itself.
     */
    private TreeMultimap<Long, String> thresholdMap;
    /**
     * Set by handleIncidentCreationLimit when the stored count reaches the limit; while true,
     * check returns false and hasReachedThreshold reports no hit.
     */
    private boolean isCreateIncidentLimitReached = false;

    public boolean isCreateIncidentLimitReached() {
        return isCreateIncidentLimitReached;
    }

    public void setCreateIncidentLimitReached(boolean createIncidentLimitReached) {
       isCreateIncidentLimitReached = createIncidentLimitReached;
    }

    public ELAIncidentRule(Row incidentRuleRow, DataObject incidentRuleDO) {
        super(incidentRuleRow, incidentRuleDO);
        // The stored range is in minutes and is converted to milliseconds to be compared with
        // differences of TIME values, so 5 becomes 300000; zero or negative ranges are left as
        // they are.
        if (getIncidentThresholdTimeRange() > 0) {
            setIncidentThresholdTimeRange(TimeUnit.MINUTES.toMillis(getIncidentThresholdTimeRange()));
        }
        thresholdMap = TreeMultimap.create();
    }

    @Override
    public boolean hasReachedThreshold(JSONObject objectToMatchCriteria) {
        boolean hasReachedThreshold = false;
        Long logTime = (Long) objectToMatchCriteria.opt("TIME");
        // A threshold of 0 or 1 makes every call a hit on its own, flagged as not a threshold
        // incident, even without TIME or ALERT_ID.
        if (getIncidentThresholdValue() <= 1) {
            try {
                objectToMatchCriteria.put("IS_THRESHOLD_INCIDENT", false);
                hasReachedThreshold = true;
            } catch (JSONException jex) {
                LOGGER.log(Level.SEVERE, "Exception while setting is_threshold_incident : ", jex);
            }
        } else if (logTime != null) {
            String alertId = (String) objectToMatchCriteria.opt("ALERT_ID");
            if (alertId != null) {
                synchronized (thresholdMap) {
                    thresholdMap.put(logTime, alertId);
                    // The window bounds are the earliest and latest timestamps held, including the
                    // one just added.
                    Long startTime = thresholdMap.keySet().first();
                    Long endTime = thresholdMap.keySet().last();
                    Long timeDiff = endTime - startTime;
                    // Threshold 3 with a 5 minute range (300000 ms): alerts A at 0, B at 100000
                    // and C at 200000 give size 3 and a span of 200000, so C raises an incident
                    // listing A and B, and the map is cleared to start a new window. Size counts
                    // entries, so alerts sharing a timestamp each count.
                    if (thresholdMap.size() >= getIncidentThresholdValue() && timeDiff >= 0 && timeDiff <= getIncidentThresholdTimeRange()) {
                        try {
                            JSONArray alertIdArray = new JSONArray();
                            for (Map.Entry<Long, String> entry : thresholdMap.entries()) {
                                String thresholdAlertId = entry.getValue();
                                // The current alert is left out of THRESHOLD_ALERTS, as is any
                                // other entry carrying the same id.
                                if (!thresholdAlertId.equals(alertId)) {
                                    alertIdArray.put(new JSONObject().put("ID", entry.getValue()));
                                }
                            }
                            objectToMatchCriteria.put("IS_THRESHOLD_INCIDENT", true);
                            objectToMatchCriteria.put("THRESHOLD_ALERTS", alertIdArray);
                            thresholdMap.clear();
                            hasReachedThreshold = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (timeDiff > getIncidentThresholdTimeRange()) {
                        if (startTime.equals(logTime)) {
                            thresholdMap.keySet().pollLast();
                        } else {
                            thresholdMap.keySet().pollFirst();
                        }
                    }
                }
            }
        }
        // Only touches the database for a hit with a TIME value; a limit flag set here or earlier
        // overrides the hit.
        handleIncidentCreationLimit(hasReachedThreshold, logTime);
        if (isCreateIncidentLimitReached()) {
            hasReachedThreshold = false;
        }
        return hasReachedThreshold;
    }

    /**
     * With the default limit of 50, the first hit inserts count 1, hits 2 to 50 raise it to 50,
     * and hit 51 finds 50 >= 50 and sets the limit flag instead of incrementing. A
     * DataAccessException is only logged and leaves the flag as it was.
     */
    private void handleIncidentCreationLimit(boolean hasReachedThreshold, Long logTime) {
        if (hasReachedThreshold && logTime != null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IncidentCreatedFromRulePerDay"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("IncidentCreatedFromRulePerDay", "ADSF_INCIDENT_RULE_ID"), getIncidentRuleId(), 0);
            selectQuery.setCriteria(criteria);
            try {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
                Row incidentCreatedPerRuleRow = dataObject.containsTable("IncidentCreatedFromRulePerDay") ?
                                dataObject.getFirstRow("IncidentCreatedFromRulePerDay") : null;
                if (incidentCreatedPerRuleRow != null) {
                    Integer count = (Integer) incidentCreatedPerRuleRow.get("CREATED_INCIDENT_COUNT");
                    // The limit is read from the INCIDENT_CREATION_LIMIT_PER_RULE system property
                    // on every call, defaulting to 50.
                    if (count >= Integer.parseInt(System.getProperty("INCIDENT_CREATION_LIMIT_PER_RULE", "50"))) {
                        setCreateIncidentLimitReached(true);
                    } else {
                        incidentCreatedPerRuleRow.set("CREATED_INCIDENT_COUNT", count = count + 1);
                        dataObject.updateRow(incidentCreatedPerRuleRow);
                        PersistenceDBUtil.getPersistence().update(dataObject);
                    }
                } else {
                    // First counted hit for this rule: a new row starting at 1.
                    incidentCreatedPerRuleRow = new Row("IncidentCreatedFromRulePerDay");
                    incidentCreatedPerRuleRow.set("ADSF_INCIDENT_RULE_ID", getIncidentRuleId());
                    incidentCreatedPerRuleRow.set("CREATED_INCIDENT_COUNT", new Integer(1));
                    dataObject.addRow(incidentCreatedPerRuleRow);
                    PersistenceDBUtil.getPersistence().add(dataObject);
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.INFO, "Exception while getting incident created limit : ", e);
            }
        }
    }

    @Override
    public boolean check(JSONObject objectToMatchCriteria) {
        // A rule at its creation limit, or with a negative assigned user id, matches nothing.
        if (!isCreateIncidentLimitReached() && getAssignToUserId() >= 0) {
            Boolean overAllResult = null;
            List<IncidentRuleCriteria<JSONObject>> incidentRuleCriteriaList = getIncidentRuleCriteriaList();
            // Criteria are folded strictly left to right with no precedence, so A, OR B, AND C
            // gives (A || B) && C. The first criterion's own logic is ignored, and a logic other
            // than 100 or 111 discards the result so far. Java's || and && skip a later check once
            // the outcome is decided.
            for (int i = 0; i < incidentRuleCriteriaList.size(); i++) {
                IncidentRuleCriteria incidentRuleCriteria = incidentRuleCriteriaList.get(i);
                if (overAllResult == null) {
                    overAllResult = incidentRuleCriteria.check(objectToMatchCriteria);
                } else {
                    // 100 = OR, 111 = AND
                    if (((ELAIncidentRuleCriteria) incidentRuleCriteria).getLogic() == 100) {
                        overAllResult = overAllResult || incidentRuleCriteria.check(objectToMatchCriteria);
                    } else if (((ELAIncidentRuleCriteria) incidentRuleCriteria).getLogic() == 111) {
                        overAllResult = overAllResult && incidentRuleCriteria.check(objectToMatchCriteria);
                    } else {
                        overAllResult = incidentRuleCriteria.check(objectToMatchCriteria);
                    }
                }
            }
            // An empty criteria list yields false.
            return overAllResult == null ? false : overAllResult.booleanValue();
        }
        return false;
    }

    /**
     * Rows of different kinds sharing one ORDER merge into a single criterion; device groups are
     * read first, so their field, condition and logic win for a shared ORDER, and later rows only
     * add values.
     */
    public void populateIncidentRuleCriteriaList(DataObject incidentRuleDO) throws DataAccessException {
        JSONObject incidentRuleCriteriaObjects = new JSONObject();
        populateDeviceGroupCriteria(incidentRuleDO, incidentRuleCriteriaObjects);
        populateDeviceCriteria(incidentRuleDO, incidentRuleCriteriaObjects);
        populateAlertProfileCriteria(incidentRuleDO, incidentRuleCriteriaObjects);
        setIncidentRuleCriteriaObjects(incidentRuleCriteriaObjects);
    }

    private void setIncidentRuleCriteriaObjects(JSONObject incidentRuleCriteriaObjects) {
        ArrayList<IncidentRuleCriteria<JSONObject>> incidentRuleCriteriaArrayList = new ArrayList<>();
        try {
            // ORDER keys are sorted as numbers, so 10 follows 9 rather than preceding it as text
            // would. A key that is not a number throws here, the exception is logged and the
            // criteria list is left unreplaced; an empty map sets an empty list.
            if (incidentRuleCriteriaObjects.length() != 0) {
                JSONArray keys = incidentRuleCriteriaObjects.names();
                long[] sortedKeys = new long[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                    sortedKeys[i] = keys.getLong(i);
                }
                Arrays.sort(sortedKeys);
                for (int i = 0; i < sortedKeys.length; i++) {
                    incidentRuleCriteriaArrayList.add((ELAIncidentRuleCriteria) incidentRuleCriteriaObjects.get(sortedKeys[i] + ""));
                }
            }
            setIncidentRuleCriteriaList(incidentRuleCriteriaArrayList);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while setting criteria Array List : ", ex);
        }
    }

    private void populateDeviceGroupCriteria(DataObject incidentRuleDO, JSONObject incidentRuleCriteriaObjects) throws DataAccessException {
        Iterator<Row> deviceGroupRows = incidentRuleDO.getRows("IncidentRuleVsDeviceGroup",
                new Criteria(Column.getColumn("IncidentRuleVsDeviceGroup", "ADSF_INCIDENT_RULE_ID"),
                        getIncidentRuleId(), 0));
        while (deviceGroupRows.hasNext()) {
            Row deviceGroupRow = deviceGroupRows.next();
            // Each device group is expanded into the host ids mapped to it, so it matches logs by
            // HOSTID; the ids go into the value list of a criterion already stored at this ORDER,
            // or into a new list.
            String orderKey = deviceGroupRow.get("ORDER").toString();
            ELAIncidentRuleCriteria elaIncidentRuleCriteria = (ELAIncidentRuleCriteria) incidentRuleCriteriaObjects.opt(orderKey);
            Long deviceGroupId = (Long) deviceGroupRow.get("DEVICE_GROUP_ID");
            DataObject hostGroupDO = getGroupDO(deviceGroupId);
            Iterator<Row> hostGroupDORows = hostGroupDO.getRows("HostGroupMapping");
            ArrayList<String> criteriaValues = null;
            if (elaIncidentRuleCriteria != null) {
                criteriaValues = (ArrayList<String>) elaIncidentRuleCriteria.getCriteriaValues();
            } else {
                criteriaValues = new ArrayList<>();
            }
            while (hostGroupDORows.hasNext()) {
                Row hostGroupRow = hostGroupDORows.next();
                criteriaValues.add(Long.toString((Long) hostGroupRow.get("HOSTID")));
            }
            addIncidentRuleCriteriaInJson(deviceGroupRow, "HOSTID", null, criteriaValues, incidentRuleCriteriaObjects);
        }
    }

    /**
     * Fetches every HostGroupMapping row whose GROUPID is the given group, one per host in the
     * group.
     */
    private DataObject getGroupDO(Long deviceGroupId) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroupMapping"));
        query.setCriteria(new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"),
                deviceGroupId, 0));
        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
        return PersistenceDBUtil.getPersistence().get(query);
    }

    private void populateDeviceCriteria(DataObject incidentRuleDO, JSONObject incidentRuleCriteriaObjects) throws DataAccessException {
        Iterator<Row> deviceRows = incidentRuleDO.getRows("IncidentRuleVsDevice",
                new Criteria(Column.getColumn("IncidentRuleVsDevice", "ADSF_INCIDENT_RULE_ID"),
                        getIncidentRuleId(), 0)
        );
        // Each chosen device becomes a single HOSTID value at its ORDER.
        while (deviceRows.hasNext()) {
            Row deviceRow = deviceRows.next();
            Long deviceId = (Long) deviceRow.get("DEVICE_ID");
            addIncidentRuleCriteriaInJson(deviceRow, "HOSTID", Long.toString(deviceId), null, incidentRuleCriteriaObjects);
        }
    }

    private void populateAlertProfileCriteria(DataObject incidentRuleDO, JSONObject incidentRuleCriteriaObjects) throws DataAccessException {
        Iterator<Row> alertProfileRows = incidentRuleDO.getRows("IncidentRuleVsAlertProfile",
                new Criteria(Column.getColumn("IncidentRuleVsAlertProfile", "ADSF_INCIDENT_RULE_ID"),
                        getIncidentRuleId(), 0)
        );
        // Each alert profile becomes a single NF_ID value at its ORDER.
        while (alertProfileRows.hasNext()) {
            Row alertProfileRow = alertProfileRows.next();
            Long alertProfileId = (Long) alertProfileRow.get("ALERT_PROFILE_ID");
            addIncidentRuleCriteriaInJson(alertProfileRow, "NF_ID", Long.toString(alertProfileId), null, incidentRuleCriteriaObjects);
        }
    }

    /**
     * Merges a value into the criterion stored at the row's ORDER, creating it from the row's
     * CONDITION and LOGIC when absent; a non-null criteriaValue is used, otherwise criteriaValues.
     */
    private void addIncidentRuleCriteriaInJson(Row criteriaRow, String criteriaField, String criteriaValue, ArrayList<String> criteriaValues, JSONObject incidentRuleCriteriaObjects) {
        String orderKey = criteriaRow.get("ORDER").toString();
        ELAIncidentRuleCriteria elaIncidentRuleCriteria = (ELAIncidentRuleCriteria) incidentRuleCriteriaObjects.opt(orderKey);
        if (elaIncidentRuleCriteria != null) {
            ArrayList<String> existingCriteriaValues = (ArrayList<String>) elaIncidentRuleCriteria.getCriteriaValues();
            // A criterion holding only a single value gets a new list and its single value is
            // cleared, so check, which tests the list whenever the single value is null, uses the
            // list from then on.
            if (existingCriteriaValues == null) {
                existingCriteriaValues = new ArrayList<>();
                elaIncidentRuleCriteria.setCriteriaValue(null);
            }
            if (criteriaValue != null) {
                existingCriteriaValues.add(criteriaValue);
            } else {
                existingCriteriaValues.addAll(criteriaValues);
            }
            elaIncidentRuleCriteria.setCriteriaValues(existingCriteriaValues);
        } else {
            elaIncidentRuleCriteria = new ELAIncidentRuleCriteria();
            elaIncidentRuleCriteria.setCriteriaField(criteriaField);
            elaIncidentRuleCriteria.setCriteriaCondition((Integer) criteriaRow.get("CONDITION"));
            if (criteriaValue != null) {
                elaIncidentRuleCriteria.setCriteriaValue(criteriaValue);
            } else {
                elaIncidentRuleCriteria.setCriteriaValues(criteriaValues);
            }
            elaIncidentRuleCriteria.setLogic((Integer) criteriaRow.get("LOGIC"));
        }
        try {
            // Stored back under the same key even when it already existed, which also stores newly
            // created criteria.
            incidentRuleCriteriaObjects.put(orderKey, elaIncidentRuleCriteria);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception while creating incident rule in json : ", e);
        }
    }

}
