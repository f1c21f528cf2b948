/*
 * Handles the device field of incident rule criteria, which maps a rule to host ids through
 * IncidentRuleVsDevice rows. getEditRuleCriteria converts a rule's existing rows into JSON.
 * saveRuleCriteria appends one row per selected device id to the rule's DataObject.
 * fillFieldValueOptions lists every host as a selectable option. Persistence and JSON failures are
 * logged and rethrown as BaseStatusCode values.
 */
package com.calvodex.ela.server.incident.rule;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.incident.ELAIncidentRuleAdapter;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCriteriaFieldHandler implements IncidentRuleCriteriaFieldAdapter {

    private static final Logger LOGGER = Logger.getLogger(DeviceCriteriaFieldHandler.class.getName());

    /**
     * Passes each IncidentRuleVsDevice row to ELAIncidentRuleAdapter.addRuleObjectInJSON under the
     * DEVICE_ID column. The containsTable check skips rules that have no device criteria.
     */
    @Override
    public void getEditRuleCriteria(Long userId, Long incidentRuleId, String fieldKey, DataObject incidentRuleDO, JSONObject incidentRuleCriteriaJson) throws BaseStatusCode {

        try{
            if(incidentRuleDO.containsTable("IncidentRuleVsDevice")){
                Iterator<Row> incidentRuleVsDeviceRows = incidentRuleDO.getRows("IncidentRuleVsDevice");
                while(incidentRuleVsDeviceRows.hasNext()){
                    Row incidentRuleVsDeviceRow = incidentRuleVsDeviceRows.next();
                    ELAIncidentRuleAdapter.addRuleObjectInJSON(incidentRuleVsDeviceRow,"DEVICE_ID",fieldKey,incidentRuleCriteriaJson);
                }
            }
        }catch (DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while getting device field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }catch (JSONException e){
            LOGGER.log(Level.INFO, "Exception while getting device field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Rows are only added to incidentRuleDO and are linked to the rule through the id in its first
     * ADSIncidentRules row. Returns true unless an exception is thrown.
     */
    @Override
    public boolean saveRuleCriteria(Long userId, Long incidentRuleId, DataObject incidentRuleDO, JSONObject ruleCriteriaObject, int criteriaOrder) throws BaseStatusCode {

        try {
            Row incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");

            // Entries are split on commas without trimming. "12,15" yields device ids 12 and 15,
            // while "12, 15" makes parseLong throw NumberFormatException, which neither catch
            // clause handles.
            String[] valuesArray = ruleCriteriaObject.optString("value",null).split(",");

            for(int j=0; j<valuesArray.length; j++){
                Row ruleCriteriaRow = new Row("IncidentRuleVsDevice");
                ruleCriteriaRow.set("DEVICE_ID", Long.parseLong(valuesArray[j]));
                ruleCriteriaRow.set("ADSF_INCIDENT_RULE_ID", incidentRuleRow.get("INCIDENT_RULE_ID"));
                ruleCriteriaRow.set("ORDER", criteriaOrder);
                // A missing condi or logic key makes get throw JSONException, which is reported as
                // status 7431.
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
     * Reads the whole Hosts table, since the criteria is null. Each host is offered with
     * DISPLAY_NAME as title and HOST_ID as value.
     */
    @Override
    public void fillFieldValueOptions(Long userId, JSONObject ruleCriteriaOptions) throws BaseStatusCode {

        JSONArray deviceLists = new JSONArray();

        try {

            DataObject doo = PersistenceDBUtil.getPersistence().get("Hosts", (Criteria) null);

            // For a null or empty result the loop is skipped, and ruleCriteriaOptions still
            // receives an empty valueOptions array.
            if((doo!=null) && (!doo.isEmpty())){
                Iterator<Row> rowIterator = doo.getRows("Hosts");
                Row row = null;
                JSONObject json = null;

                while(rowIterator.hasNext()){
                    row = (Row) rowIterator.next();
                    json = new JSONObject();
                    json.put("title", (String) row.get("DISPLAY_NAME"));
                    json.put("value", (Long) row.get("HOST_ID"));

                    deviceLists.put(json);

                }
            }

            ruleCriteriaOptions.put("valueOptions",deviceLists);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting device options : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting device options : ",e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
