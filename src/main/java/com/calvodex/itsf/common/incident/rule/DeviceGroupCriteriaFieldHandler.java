package com.calvodex.itsf.common.incident.rule;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.ITSIncidentRuleAdapter;
import com.calvodex.itsf.common.incident.constant.ITSIncidentConstants.IncidentRuleConstants;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeviceGroupCriteriaFieldHandler implements the IncidentRuleCriteriaFieldAdapter to provide
 * ITSF specific field details needed for getting edit rule criteria, finding field value options
 * and saving rule criteria of a field
 */
public class DeviceGroupCriteriaFieldHandler implements IncidentRuleCriteriaFieldAdapter {

    //Logger variable
    private static final Logger LOGGER = Logger.getLogger(DeviceGroupCriteriaFieldHandler.class.getName());

    /**
     * Formats the criteria data given in the IncidentRuleVsDeviceGroup table to a proper format by organizing them with order
     *
     * @param incidentRuleCriteriaJson- JSONObject that contains the criteria of the rule
     * @param fieldKey                 - Points to the field constant to be used in criteria
     * @param incidentRuleDO        - Points to the DataObject of existing incident rule to be edited
     * @param incidentRuleId         - Points to the incident rule id to be edited
     */
    @Override
    public void getEditRuleCriteria(Long userId, Long incidentRuleId, String fieldKey, DataObject incidentRuleDO, JSONObject incidentRuleCriteriaJson) throws BaseStatusCode {
        // If the table is absent, the JSON is left untouched. DataAccessException maps to 7429 and
        // JSONException maps to 7427.
        try {
            //Checks whether given DO has the rule vs device group table
            if (incidentRuleDO.containsTable(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE_GROUP)) {
                Iterator<Row> userVsHostRows = incidentRuleDO.getRows(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE_GROUP);
                while(userVsHostRows.hasNext()){
                    //Processes each row at a time and formulates criteria json
                    Row userVsHostRow = userVsHostRows.next();
                    // Rows sharing an ORDER are merged into one entry whose "value" lists the
                    // group ids joined by commas.
                    ITSIncidentRuleAdapter.addRuleObjectInJSON(userVsHostRow, IncidentRuleConstants.ColumnNameConstants.DEVICE_GROUP_ID, fieldKey, incidentRuleCriteriaJson);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting device group field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting device group field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Saves the rule criteria data given in the form in JSON format to the IncidentRuleVsDeviceGroup table
     *
     * @param incidentRuleId      - Points to the incident rule id to be edited
     * @param incidentRuleDO      - Points to the DataObject of existing incident rule to be edited
     * @param ruleCriteriaObject  - JSONObject containing the particular field criteria data of rule
     * @param criteriaOrder       - Points to the order in which the criteria to be saved for the rule
     *
     * @return boolean Holds the status of the saved criteria.
     */
    @Override
    public boolean saveRuleCriteria(Long userId, Long incidentRuleId, DataObject incidentRuleDO, JSONObject ruleCriteriaObject, int criteriaOrder) throws BaseStatusCode {
        try {
            // The rule id comes from the ADSIncidentRules row in the DataObject, not from the
            // incidentRuleId parameter.
            Row incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");
            // "value" must be present and hold comma-separated ids. A missing value makes
            // optString return null, and split then throws NullPointerException.
            String[] valuesArray = (ruleCriteriaObject.optString("value",null).split(","));
            // One row is added per id. For example, "3,7" gives two rows with DEVICE_GROUP_ID 3
            // and 7.
            for(int j = 0; j < valuesArray.length ; j++){
                Row ruleCriteriaRow = new Row(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE_GROUP);
                // Each piece must parse as a long. Blank or spaced pieces throw
                // NumberFormatException, which is not caught here.
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.DEVICE_GROUP_ID, Long.parseLong(valuesArray[j]));
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.ADSF_INCIDENT_RULE_ID, incidentRuleRow.get("INCIDENT_RULE_ID"));
                // All rows of this criteria share criteriaOrder, so getEditRuleCriteria merges
                // them back into one entry.
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.ORDER, criteriaOrder);
                // get throws JSONException when "condi" or "logic" is missing, and that maps to
                // 7431.
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.CONDITION, ruleCriteriaObject.get("condi"));
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.LOGIC, ruleCriteriaObject.get("logic"));
                // Rows are only added to the DataObject here. Storing them is left to whoever
                // holds the DataObject.
                incidentRuleDO.addRow(ruleCriteriaRow);               
            }
            // This is always true on return, because failures are thrown as BaseStatusCode
            // instead.
            return true;

        } catch (JSONException jsonEx) {
            LOGGER.log(Level.SEVERE, "Exception while saving incident rule data : ", jsonEx);
            throw BaseStatusCode.getBaseStatusCode(7431);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exception while saving incident rule data : ", ex);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Adds the JSONArray to the JSONObject with Field Constant name as key for values in the criteria data
     *
     * @param userId             - Points to the user id of the current session user who perform the action
     * @param ruleCriteriaOptions- JSONObject containing the particular field criteria data value options
     */
    @Override
    public void fillFieldValueOptions(Long userId, JSONObject ruleCriteriaOptions) throws BaseStatusCode {
        JSONArray groupLists = new JSONArray();
        try {
            DataObject doo = DeviceGroupUtil.getGroupDetailedDO();
            if (doo != null && !doo.isEmpty()) {
                // Only the HostGroup rows of the returned DataObject are read.
                Iterator<Row> rowIterator = doo.getRows("HostGroup");
                Row row = null;
                JSONObject json = null;

                // With no groups, the loop is skipped and valueOptions is still set, as an empty
                // array.
                while (rowIterator.hasNext()) {
                    row = rowIterator.next();
                    json = new JSONObject();
                    //Each row after formulated inside JSON
                    json.put("title", (String) row.get("NAME"));
                    // ID is the value that saveRuleCriteria later stores as DEVICE_GROUP_ID.
                    json.put("value", (Long) row.get("ID"));
                    groupLists.put(json);
                }
            }
            //Displays the resultant criteria field value options in JSONObject as Array against Field Constant name
            ruleCriteriaOptions.put("valueOptions",groupLists);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting device group options : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting device group options : ", e);
            // JSON failures here map to 65535, while the other methods use 7427 or 7431.
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
