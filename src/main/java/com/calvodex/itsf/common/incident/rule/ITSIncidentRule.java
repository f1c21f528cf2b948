/*
 * Builds an incident rule whose criteria match host IDs in a JSON log object, and evaluates them.
 * populateIncidentRuleCriteriaList gathers the device-group and device rows of the rule's
 * DataObject into a JSON map keyed by each row's ORDER value, merging rows that share an order.
 * setIncidentRuleCriteriaObjects then turns that map into the criteria list, sorted by order.
 * check folds that list left to right, and returns false while the create-incident limit flag is
 * set or the assign-to user id is negative.
 */
package com.calvodex.itsf.common.incident.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.incident.rule.IncidentRuleCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITSIncidentRule extends IncidentRule<JSONObject> {

    private static final Logger LOGGER = Logger.getLogger(ITSIncidentRule.class.getName());

    /**
     * Set by callers through setCreateIncidentLimitReached; while true, check rejects every log
     * without evaluating any criterion.
     */
    private boolean isCreateIncidentLimitReached = false;

    public boolean isCreateIncidentLimitReached () {return isCreateIncidentLimitReached;}

    public void setCreateIncidentLimitReached (boolean createIncidentLimitReached) {isCreateIncidentLimitReached = createIncidentLimitReached;}

    public ITSIncidentRule (Row incidentRuleRow, DataObject incidentRuleDO) {

        super(incidentRuleRow, incidentRuleDO);
        // The stored range is converted from minutes to milliseconds once, so 5 becomes 300000;
        // zero or negative values are left as they are.
        if (this.getIncidentThresholdTimeRange() > 0L) {

            this.setIncidentThresholdTimeRange(TimeUnit.MINUTES.toMillis(this.getIncidentThresholdTimeRange()));
        }
    }

    @Override
    public boolean hasReachedThreshold (JSONObject objectToMatchCriteria) {

        /* Threshold is not evaluated here, so it is always treated as reached */
        return true;
    }

    @Override
    public boolean check (JSONObject objectToMatchCriteria) {

        if (!this.isCreateIncidentLimitReached() && this.getAssignToUserId() >= 0L) {

            // Null marks that no criterion has been evaluated yet, so the first criterion seeds
            // the result whatever its logic value.
            Boolean overAllResult = null;
            List<IncidentRuleCriteria<JSONObject>> incidentRuleCriteriaList = this.getIncidentRuleCriteriaList();

            for (int i = 0; i < incidentRuleCriteriaList.size(); i++) {

                IncidentRuleCriteria incidentRuleCriteria = incidentRuleCriteriaList.get(i);

                if (overAllResult == null) {

                    overAllResult = incidentRuleCriteria.check(objectToMatchCriteria);
                }
                else if (((ITSIncidentRuleCriteria)incidentRuleCriteria).getLogic() == 100) {

                    overAllResult = overAllResult || incidentRuleCriteria.check(objectToMatchCriteria);
                }
                else if (((ITSIncidentRuleCriteria)incidentRuleCriteria).getLogic() == 111) {

                    overAllResult = overAllResult && incidentRuleCriteria.check(objectToMatchCriteria);
                }
                else {

                    overAllResult = incidentRuleCriteria.check(objectToMatchCriteria);
                }
            }
            return overAllResult;
        }

        return false;
    }

    /**
     * Device-group criteria are added before device criteria, so when both share an ORDER value
     * the merged criterion takes its field, condition and logic from the group row.
     */
    public void populateIncidentRuleCriteriaList (DataObject incidentRuleDO) throws DataAccessException {

        /* JSON Object Format : {"1" : criteria1 , "2" : criteria2 ...} */
        JSONObject incidentRuleCriteriaObjects = new JSONObject();

        populateDeviceGroupCriteria(incidentRuleDO, incidentRuleCriteriaObjects);

        populateDeviceCriteria(incidentRuleDO, incidentRuleCriteriaObjects);

        this.setIncidentRuleCriteriaObjects(incidentRuleCriteriaObjects);
    }

    /**
     * Rebuilds the criteria list from the map, and an empty map yields an empty list. If a key is
     * not numeric or a value is not an ITSIncidentRuleCriteria, the exception is logged and the
     * list is not replaced.
     */
    protected void setIncidentRuleCriteriaObjects (JSONObject incidentRuleCriteriaObjects) {

        ArrayList<IncidentRuleCriteria<JSONObject>> incidentRuleCriteriaArrayList = new ArrayList<>();

        try {

            /* JSON.names returns null if number of keys is 0 */
            if (incidentRuleCriteriaObjects.length() != 0) {

                JSONArray keys = incidentRuleCriteriaObjects.names();

                long[] sortedKeys = new long[keys.length()];

                for (int i = 0; i < keys.length(); i++) {

                    sortedKeys[i] = keys.getLong(i);
                }

                /* Sorting the keys to form ArrayList */
                Arrays.sort(sortedKeys);

                for (int i = 0; i < sortedKeys.length; i++) {

                    // Appending the empty string turns the long back into the map key; a key such
                    // as "02" becomes "2", which is not found, so the lookup throws.
                    incidentRuleCriteriaArrayList.add((ITSIncidentRuleCriteria)(incidentRuleCriteriaObjects.get(sortedKeys[i] + "")));
                }

            }

            this.setIncidentRuleCriteriaList(incidentRuleCriteriaArrayList);
        }
        catch (Exception ex) {

            LOGGER.log(Level.INFO, "Exception while setting criteria Array List : ", ex);
        }
    }

    /**
     * Each group row for this rule is expanded into the host IDs mapped to that group, fetched by
     * one query per group. Those IDs become string values of a HOSTID criterion at the row's ORDER
     * key.
     */
    protected void populateDeviceGroupCriteria (DataObject incidentRuleDO, JSONObject incidentRuleCriteriaObjects) throws DataAccessException {

        Iterator deviceGroupRows = incidentRuleDO.getRows("IncidentRuleVsDeviceGroup", new Criteria(Column.getColumn("IncidentRuleVsDeviceGroup", "ADSF_INCIDENT_RULE_ID"), this.getIncidentRuleId(), 0));

        while (deviceGroupRows.hasNext()) {

            Row deviceGroupRow = (Row)deviceGroupRows.next();

            String orderKey = deviceGroupRow.get("ORDER").toString();

            ITSIncidentRuleCriteria ruleCriteria = (ITSIncidentRuleCriteria)(incidentRuleCriteriaObjects.opt(orderKey));

            Long deviceGroupId = (Long)deviceGroupRow.get("DEVICE_GROUP_ID");

            DataObject hostGroupDO = getGroupDO(deviceGroupId);

            Iterator hostGroupDORows = hostGroupDO.getRows("HostGroupMapping");

            // Starts from the values already held at this order, if any, so several groups sharing
            // an order feed one criterion.
            ArrayList<String> criteriaValues = null;

            if (ruleCriteria != null) {

                criteriaValues = ruleCriteria.getCriteriaValues();
            }
            else {
                criteriaValues = new ArrayList<>();
            }

            while (hostGroupDORows.hasNext()) {

                Row hostGroupRow = (Row)hostGroupDORows.next();

                criteriaValues.add(Long.toString((Long)hostGroupRow.get("HOSTID")));
            }

            addIncidentRuleCriteriaInJson(deviceGroupRow, "HOSTID", null, criteriaValues, incidentRuleCriteriaObjects);
        }
    }

    /**
     * Reads the HostGroupMapping rows selected by the given GROUPID; a group with no mappings
     * yields no rows and adds no values.
     */
    protected DataObject getGroupDO (Long deviceGroupId) throws DataAccessException {

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HostGroupMapping"));

        query.setCriteria(new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), deviceGroupId, 0));

        query.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));

        return DBHandler.getPersistenceObject(new boolean[0]).get(query);
    }

    /**
     * Each device row adds its DEVICE_ID, as a string, as a single HOSTID value at its ORDER key,
     * merging into any criterion already there.
     */
    protected void populateDeviceCriteria (DataObject incidentRuleDO, JSONObject incidentRuleCriteriaObjects) throws DataAccessException {

        Iterator deviceRows = incidentRuleDO.getRows("IncidentRuleVsDevice", new Criteria(Column.getColumn("IncidentRuleVsDevice", "ADSF_INCIDENT_RULE_ID"), this.getIncidentRuleId(), 0));

        while (deviceRows.hasNext()) {

            Row deviceRow = (Row)deviceRows.next();

            Long deviceId = (Long)deviceRow.get("DEVICE_ID");

            addIncidentRuleCriteriaInJson(deviceRow, "HOSTID", Long.toString(deviceId), null, incidentRuleCriteriaObjects);
        }
    }

    /**
     * Merges one row into the map under the row's ORDER key, adding criteriaValue when it is not
     * null and criteriaValues otherwise. A new criterion takes its field, condition and logic from
     * the row; an existing one keeps its own and only gains values.
     */
    public static void addIncidentRuleCriteriaInJson (Row criteriaRow, String criteriaField, String criteriaValue, ArrayList<String> criteriaValues, JSONObject incidentRuleCriteriaObjects) {

        String orderKey = criteriaRow.get("ORDER").toString();

        ITSIncidentRuleCriteria ruleCriteria = (ITSIncidentRuleCriteria)(incidentRuleCriteriaObjects.opt(orderKey));

        if (ruleCriteria != null) {

            ArrayList<String> existingCriteriaValues = ruleCriteria.getCriteriaValues();

            // An existing criterion with no list gets a fresh one and its single value cleared,
            // because check consults the list only when that value is null.
            if (existingCriteriaValues == null) {

                existingCriteriaValues = new ArrayList<>();
                ruleCriteria.setCriteriaValue(null);
            }

            if (criteriaValue != null) {

                existingCriteriaValues.add(criteriaValue);
            }
            else {

                existingCriteriaValues.addAll(criteriaValues);
            }

            ruleCriteria.setCriteriaValues(existingCriteriaValues);
        }
        else {

            ruleCriteria = new ITSIncidentRuleCriteria();
            ruleCriteria.setCriteriaField(criteriaField);
            ruleCriteria.setCriteriaCondition((Integer)criteriaRow.get("CONDITION"));

            if (criteriaValue != null) {

                ruleCriteria.setCriteriaValue(criteriaValue);
            }
            else {

                ruleCriteria.setCriteriaValues(criteriaValues);
            }

            ruleCriteria.setLogic((Integer)criteriaRow.get("LOGIC"));
        }

        try {

            // Putting the same key again replaces the entry with the updated criterion.
            incidentRuleCriteriaObjects.put(orderKey, ruleCriteria);
        }
        catch (JSONException e) {

            LOGGER.log(Level.SEVERE, "Exception while creating incident rule in json : ", e);
        }
    }
}
