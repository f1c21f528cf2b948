package com.calvodex.itsf.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleAdapter;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.constant.ITSIncidentConstants.IncidentRuleConstants;
import com.calvodex.itsf.common.incident.rule.ITSIncidentRule;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implementing ITS specific customizations for the incident rule.
 * Rule criteria for HostId and HostGroupId is added here. 
 *
 */
public abstract class ITSIncidentRuleAdapter implements IncidentRuleAdapter {
    
	//Logger variable
	private static final Logger LOGGER = Logger.getLogger(ITSIncidentRuleAdapter.class.getName());
	
	
	/**
	 * Adds select query join to CRUD rule.
	 * 
	 * @param selectQuery - Points to the SelectQuery needed to be modified.
	 */
	@Override
	public void modifyRuleSelectQuery(SelectQuery selectQuery) {
		
		//Rule id column of the rule table joined to the rule id column of the criteria tables
        String[] incidentRuleIdArray = {"INCIDENT_RULE_ID"};
        // Both joins reuse these id arrays, so each criteria table is matched to the rule's
        // INCIDENT_RULE_ID through its own ADSF_INCIDENT_RULE_ID column.
        String[] adsfIncidentRuleIdArray = {IncidentRuleConstants.ColumnNameConstants.ADSF_INCIDENT_RULE_ID};
		selectQuery.addJoin(new Join("ADSIncidentRules", IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE,
                    incidentRuleIdArray, adsfIncidentRuleIdArray, 1));
		// The device group table is joined the same way, so one query loads both kinds of criteria
		// rows along with the rule.
		selectQuery.addJoin(new Join("ADSIncidentRules", IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE_GROUP,
			incidentRuleIdArray, adsfIncidentRuleIdArray, 1));
	}
	
	/**
	* Process to delete old selection for rule criteria of ITS related field like Hosts and HostGroups
	* @param incidentRuleId - Points to the incident rule id needed to be cleared
	* @param incidentRuleDO - Points to rule's DataObject with needed criteria data
	*/
	@Override
	public void clearExistingRuleCriteria(Long incidentRuleId, DataObject incidentRuleDO) throws BaseStatusCode {
		// Only rows already loaded in this DataObject that carry this rule id are removed. Both
		// tables are cleared so the new criteria can be added in their place without old rows
		// surviving.
		try{
			//Delete existing host and host group data
			incidentRuleDO.deleteRows(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE,
                    new Criteria(Column.getColumn(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE, IncidentRuleConstants.ColumnNameConstants.ADSF_INCIDENT_RULE_ID), incidentRuleId, 0));
			incidentRuleDO.deleteRows(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE_GROUP,
				new Criteria(Column.getColumn(IncidentRuleConstants.TableNameConstants.INCIDENT_RULE_VS_DEVICE_GROUP, IncidentRuleConstants.ColumnNameConstants.ADSF_INCIDENT_RULE_ID), incidentRuleId, 0));
		}
		catch(DataAccessException e){
			// Both deletes share one failure path and map to status 7429, the same code the field
			// handlers use for DataAccessException.
			LOGGER.log(Level.INFO, "Exception while deleting data in incident rule criteria tables : ", e);
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	
	/**
	* Gives rule specific instance of ITS IncidentRule object
	*
	* @param incidentRulesRow - Row contains the basic data of rule
	* @param dataObject - DataObject containing all vo rows
	*
	* @return IncidentRule object containing incident rule criteria field specific data
	*/	
	@Override
	public IncidentRule getIncidentRuleInstance(Row incidentRulesRow, DataObject dataObject) {
		return new ITSIncidentRule(incidentRulesRow, dataObject);
	}
	
	/**
	 * Generic Helper method to arrange criteria data into JSON Format
	 * 
	 * @param ruleRow - Rule table row points to current criteria data row
	 * @param valueColumn - DB Column names storing value for this field key
	 * @param fieldKey - Criteria field key w.r.t ITS
	 * @param ruleCriteriaJSON - Complete criteria data of current rule.
	 */
	public static void addRuleObjectInJSON(Row ruleRow, String valueColumn, String fieldKey, JSONObject ruleCriteriaJSON) throws JSONException{
        // ORDER identifies one criteria entry. Every row with the same ORDER is merged into a
        // single JSON object under that key. A null ORDER throws NullPointerException here.
        String orderKey = ruleRow.get(IncidentRuleConstants.ColumnNameConstants.ORDER).toString();
        JSONObject ruleObject;
        String value;
        //JSON  with order as key and value containing rules.
        if(ruleCriteriaJSON.has(orderKey)){
            // Later rows with an order already seen only add their id to "value". Their CONDITION
            // and LOGIC are ignored, so the first row's values are kept.
            ruleObject = ruleCriteriaJSON.getJSONObject(orderKey);
            // The cast holds because the first row stores "value" through toString().
            value = (String)ruleObject.remove("value");
       
            // This rebuilds the comma-separated form that saveRuleCriteria splits. For example,
            // two ORDER 2 rows with ids 5 and 9 give "5,9".
            value += "," + ruleRow.get(valueColumn);  
            ruleObject.put("value", value);
        }
        else{
            ruleObject = new JSONObject();
            // "isArr" is false because the ids are kept as one comma-joined string, not as a JSON
            // array.
            ruleObject.put("isArr", false);
            ruleObject.put("key", fieldKey);
            ruleObject.put("value", ruleRow.get(valueColumn).toString());
            ruleObject.put("condi", ruleRow.get(IncidentRuleConstants.ColumnNameConstants.CONDITION));
            ruleObject.put("logic", ruleRow.get(IncidentRuleConstants.ColumnNameConstants.LOGIC));
			ruleCriteriaJSON.put(orderKey, ruleObject);
        }
	}
}
