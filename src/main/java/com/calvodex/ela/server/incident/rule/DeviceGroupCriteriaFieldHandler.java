/*
 * Handles the device-group field of incident rule criteria, which maps a rule to host group ids
 * through IncidentRuleVsDeviceGroup rows. getEditRuleCriteria turns a rule's stored rows into JSON
 * for editing. saveRuleCriteria appends one row per chosen group id to the rule's DataObject.
 * fillFieldValueOptions lists groups from DeviceGroupUtil as options. Data-access and JSON errors
 * are logged and converted to BaseStatusCode values.
 */
package com.calvodex.ela.server.incident.rule;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.incident.ELAIncidentRuleAdapter;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroupCriteriaFieldHandler implements IncidentRuleCriteriaFieldAdapter {

    private static final Logger LOGGER = Logger.getLogger(DeviceGroupCriteriaFieldHandler.class.getName());

    /**
     * Each IncidentRuleVsDeviceGroup row goes to ELAIncidentRuleAdapter.addRuleObjectInJSON with
     * the DEVICE_GROUP_ID column and fieldKey. When the table is absent, the JSON is left as it
     * was.
     */
    @Override
    public void getEditRuleCriteria(Long userId, Long incidentRuleId, String fieldKey, DataObject incidentRuleDO, JSONObject incidentRuleCriteriaJson) throws BaseStatusCode {

        try{
            if(incidentRuleDO.containsTable("IncidentRuleVsDeviceGroup")){
                Iterator<Row> incidentRuleVsDeviceGroupRows = incidentRuleDO.getRows("IncidentRuleVsDeviceGroup");
                while(incidentRuleVsDeviceGroupRows.hasNext()){
                    Row incidentRuleVsDeviceGroupRow = incidentRuleVsDeviceGroupRows.next();
                    ELAIncidentRuleAdapter.addRuleObjectInJSON(incidentRuleVsDeviceGroupRow,"DEVICE_GROUP_ID",fieldKey,incidentRuleCriteriaJson);
                }
            }
        }catch (DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while getting device group field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }catch (JSONException e){
            LOGGER.log(Level.INFO, "Exception while getting device group field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * New rows take their rule id from the first ADSIncidentRules row and stay in incidentRuleDO
     * without being written here. Returns true when no exception occurs.
     */
    @Override
    public boolean saveRuleCriteria(Long userId, Long incidentRuleId, DataObject incidentRuleDO, JSONObject ruleCriteriaObject, int criteriaOrder) throws BaseStatusCode {

        try {
            Row incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");

            // "value" must be bare numeric ids separated by commas. "4,9" adds two rows, with
            // DEVICE_GROUP_ID 4 and 9, each carrying the same order, condition and logic.
            String[] valuesArray = ruleCriteriaObject.optString("value",null).split(",");

            for(int j=0; j<valuesArray.length; j++){
                Row ruleCriteriaRow = new Row("IncidentRuleVsDeviceGroup");
                ruleCriteriaRow.set("DEVICE_GROUP_ID", Long.parseLong(valuesArray[j]));
                ruleCriteriaRow.set("ADSF_INCIDENT_RULE_ID", incidentRuleRow.get("INCIDENT_RULE_ID"));
                ruleCriteriaRow.set("ORDER", criteriaOrder);
                // JSONObject.get throws JSONException for a missing condi or logic key, which maps
                // to status 7431.
                ruleCriteriaRow.set("CONDITION" , ruleCriteriaObject.get("condi"));
                ruleCriteriaRow.set("LOGIC" , ruleCriteriaObject.get("logic"));
                incidentRuleDO.addRow(ruleCriteriaRow);
            }
            return true;

        }catch (JSONException jsonEx){
            LOGGER.log(Level.SEVERE,"Exception while saving incident rule data : ", jsonEx);
            throw BaseStatusCode.getBaseStatusCode(7431);
        }catch (DataAccessException ex){
            LOGGER.log(Level.SEVERE,"Exception while saving incident rule data : ", ex);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

    }

    /**
     * Options come from the HostGroup rows of DeviceGroupUtil.getGroupDetailedDO, each offered
     * with NAME as title and ID as value.
     */
    @Override
    public void fillFieldValueOptions(Long userId, JSONObject ruleCriteriaOptions) throws BaseStatusCode {

        JSONArray groupLists = new JSONArray();

        try {
            DataObject doo = DeviceGroupUtil.getGroupDetailedDO();

            // A null or empty DataObject skips the loop, so valueOptions is set to an empty array.
            if((doo!=null) && (!doo.isEmpty())){
                Iterator<Row> rowIterator = doo.getRows("HostGroup");
                Row row = null;
                JSONObject json = null;

                while(rowIterator.hasNext()){
                    row = (Row) rowIterator.next();
                    json = new JSONObject();
                    json.put("title", (String) row.get("NAME"));
                    json.put("value", (Long) row.get("ID"));

                    groupLists.put(json);
                }
            }

            ruleCriteriaOptions.put("valueOptions", groupLists);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting device group options : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting device group options : ",e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
