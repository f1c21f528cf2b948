package com.calvodex.itsf.common.incident.rule;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.ITSIncidentRuleAdapter;
import com.calvodex.itsf.common.incident.constant.ITSIncidentConstants.IncidentRuleConstants;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeviceCriteriaFieldHandler implements the IncidentRuleCriteriaFieldAdapter to provide
 * ITSF specific field details needed for getting edit rule criteria, finding field value options
 * and saving rule criteria of a field
 */
public class DeviceCriteriaFieldHandler implements IncidentRuleCriteriaFieldAdapter {

    //Logger variable
    private static final Logger LOGGER = Logger.getLogger(DeviceCriteriaFieldHandler.class.getName());

    /**
     * Formats the criteria data given in the IncidentRuleVsDevice table to a proper format by organizing them with order
     *
     * @param incidentRuleCriteriaJson - JSONObject that contains the criteria of the rule
     * @param fieldKey                 - Points to the field constant to be used in criteria
     * @param incidentRuleDO           - Points to the DataObject of existing incident rule to be edited
     * @param incidentRuleId           - Points to the incident rule id to be edited
     */
    @Override
    public void getEditRuleCriteria(Long userId, Long incidentRuleId, String fieldKey, DataObject incidentRuleDO, JSONObject incidentRuleCriteriaJson) throws BaseStatusCode {
        // If the table is absent, the JSON is left untouched. DataAccessException maps to 7429 and
        // JSONException maps to 7427.
        try {
            //Checks whether given DO has the rule vs device table
            if (incidentRuleDO.containsTable(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE)) {
                Iterator<Row> incidentRuleVsDeviceRows = incidentRuleDO.getRows(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE);
                while(incidentRuleVsDeviceRows.hasNext()){
                    //Processes each row at a time and formulates criteria json
                    Row incidentRuleVsDeviceRow = incidentRuleVsDeviceRows.next();
                    // Rows sharing an ORDER are merged into one entry whose "value" lists the
                    // device ids joined by commas.
                    ITSIncidentRuleAdapter.addRuleObjectInJSON(incidentRuleVsDeviceRow, IncidentRuleConstants.ColumnNameConstants.DEVICE_ID, fieldKey, incidentRuleCriteriaJson);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting device field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting device field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Saves the rule criteria data given in the form in JSON format to the IncidentRuleVsDevice table
     *
     * @param userId              - Points to the user id of the current session user who perform the action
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
            // One row is added per id. For example, "5,9" gives two rows with DEVICE_ID 5 and 9.
            for(int j = 0; j < valuesArray.length ; j++){
                Row ruleCriteriaRow = new Row(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE);
                // Each piece must parse as a long. Blanks or spaces such as in "5, 9" throw
                // NumberFormatException, which is not caught here.
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.DEVICE_ID, Long.parseLong(valuesArray[j]));
                ruleCriteriaRow.set(IncidentRuleConstants.ColumnNameConstants.ADSF_INCIDENT_RULE_ID, incidentRuleRow.get("INCIDENT_RULE_ID"));
                // Every row of this criteria shares criteriaOrder, so getEditRuleCriteria merges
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
     * @param userId                 - Points to the user id of the current session user who perform the action
     * @param ruleCriteriaOptions - JSONObject containing the particular field criteria data value options
     */
    @Override
    public void fillFieldValueOptions(Long userId, JSONObject ruleCriteriaOptions) throws BaseStatusCode {
        JSONArray deviceLists = new JSONArray();
        try {
            // A null criteria reads every Hosts row, so all hosts are offered.
            DataObject doo = DBHandler.getPersistenceObject().get("Hosts", (Criteria) null);
            // With no hosts, valueOptions is still set, as an empty array.
            if (doo != null && !doo.isEmpty()) {
                Iterator<Row> rowIterator = doo.getRows("Hosts");
                Row row = null;
                JSONObject json = null;

                while (rowIterator.hasNext()) {
                    row = rowIterator.next();
                    json = new JSONObject();
                    //Each row after formulated inside JSON
                    json.put("title", (String) row.get("DISPLAY_NAME"));
                    // HOST_ID is the id that saveRuleCriteria later stores as DEVICE_ID.
                    json.put("value", (Long) row.get("HOST_ID"));
                    deviceLists.put(json);
                }
            }
            //Displays the resultant criteria field value options in JSONObject as Array against Field Constant name
            ruleCriteriaOptions.put("valueOptions",deviceLists);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting device options : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting device options : ", e);
            // JSON failures here map to 65535, while the other methods use 7427 or 7431.
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
