/*
 * Reads, creates, updates and deletes incident definitions stored in the DSPIncidentsDetails
 * table, where each incident points at one include rule set and one exclude rule set. Creating an
 * incident first inserts two rule sets through settingRuleSetID, then inserts the incident row
 * that references their generated ids, and only then fills both rule sets with rules through
 * RulesManager. Reads return rule-set contents either as the agent values RulesManager supplies or
 * as FILE_ANALYSIS rule sets converted to JSON. Each data method catches exceptions from the
 * database work and prints the stack trace, returning an empty or status-flagged result instead of
 * throwing.
 */
package com.calvodex.dsp.fileanalysis.config.incidentsconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentsConfigManager
{
    /**
     * Marked volatile so that a thread which sees a non-null reference also sees the fully built
     * object, which the double-checked lock in getInstance relies on.
     */
    private static volatile IncidentsConfigManager instance = null;

    /**
     * Creates the single instance lazily: the outer null check skips locking once the instance
     * exists, and the inner check stops two threads that both passed the first check from each
     * building one. Only getAgentIncidentValues needs the instance, because the other methods are
     * static.
     */
    public static IncidentsConfigManager getInstance()
    {
        if ( instance == null )
        {
            synchronized( IncidentsConfigManager.class )
            {
                if ( instance == null )
                {
                    instance = new IncidentsConfigManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Reads every incident row with no filter and writes its fields under the same fixed keys of
     * one JSON object, so each row replaces the previous one and the result holds the values of
     * the last row read. With no rows, or on failure, an empty object comes back.
     */
    public JSONObject getAgentIncidentValues()
    {
        JSONObject responseJSON = new JSONObject();
        try
        {
            SelectQuery sq = new SelectQueryImpl( Table.getTable( "DSPIncidentsDetails" ) );
            sq.addSelectColumn( Column.getColumn( null, "*" ) );
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dObj.getRows("DSPIncidentsDetails");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                responseJSON.put("incidentId", row.get("INCIDENT_ID"));
                responseJSON.put("incidentName", row.get("INCIDENT_NAME"));
                responseJSON.put("incidentDescription", row.get("INCIDENT_DES"));
                responseJSON.put("severity", row.get("SEVERITY"));
                // The rule set ids are cast to Long, so these columns must hold long values for
                // the cast to succeed.
                responseJSON.put("includeRuleVariables", RulesManager.getInstance().getRuleSetValuesForAgent((Long) row.get("INCLUDE_RULE_SET_ID")));
                responseJSON.put("excludeRuleVariables", RulesManager.getInstance().getRuleSetValuesForAgent((Long) row.get("EXCLUDE_RULE_SET_ID")));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return responseJSON;
    }
    
    /**
     * Returns the name, description and severity of one incident, plus a PROFILE_INFO object
     * holding both of its rule sets, read as FILE_ANALYSIS rule sets and converted from maps to
     * JSON. If no row matches, the first row.get fails inside the try, so the map comes back
     * empty.
     */
    public static HashMap incidentValues(Object incidentID)
    {
        HashMap responseJSON = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPIncidentsDetails"));
            Criteria c = new Criteria(new Column("DSPIncidentsDetails", "INCIDENT_ID"), incidentID, QueryConstants.EQUAL);
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            Row row = dObj.getFirstRow("DSPIncidentsDetails");
            responseJSON.put("incidentName", row.get("INCIDENT_NAME"));
            responseJSON.put("incidentDescription", row.get("INCIDENT_DES"));
            responseJSON.put("severity", row.get("SEVERITY"));
            JSONObject temp = new JSONObject();
            temp.put("includeRuleVariables", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets((Long)row.get("INCLUDE_RULE_SET_ID"), "FILE_ANALYSIS")));
            temp.put("excludeRuleVariables", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets((Long)row.get("EXCLUDE_RULE_SET_ID"), "FILE_ANALYSIS")));
            responseJSON.put("PROFILE_INFO", temp);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return responseJSON;
    }
    
    /**
     * PROFILE_DELETE_STATUS starts at 0 and becomes 1 only when the delete call returns without an
     * exception. The rule sets the incident points to are not touched here.
     */
    public static JSONObject deleteIncident(Object incidentID) throws JSONException
    {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("PROFILE_DELETE_STATUS", 0);
        try
        {
            Persistence per = CommonUtil.getPersistence();
            Criteria criteria = new Criteria(new Column("DSPIncidentsDetails", "INCIDENT_ID"), incidentID, QueryConstants.EQUAL);
            per.delete(criteria);
            responseJSON.put("PROFILE_DELETE_STATUS", 1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return responseJSON;
    }
    
    /**
     * Inserts one rule set named and described after the incident and returns the RULE_SET_ID
     * assigned to it, read back from the same data object after add. Exceptions are printed and
     * then rethrown so that setIncident stops and reports failure.
     */
    private static Long settingRuleSetID(JSONObject requestJSON) throws Exception
    {
        try
        {
            DataObject dObj = new WritableDataObject();
            Row row = new Row("DspRuleSets");
            row.set("RULE_SET_NAME", requestJSON.get("incidentName").toString());
            row.set("DESCRIPTION", requestJSON.get("incidentDes").toString());
            row.set("RULE_SET_QUERY_FORMAT", "(1)");
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
            row = dObj.getFirstRow("DspRuleSets");
            return (Long)row.get("RULE_SET_ID");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * When isUpdate is true, loads the row by incidentId, overwrites the name, description and
     * severity, and replaces the rules of the two rule sets already linked to it. Otherwise,
     * creates two new rule sets, inserts the incident row pointing at them and then fills them. A
     * missing key or a failed call at any step ends in the catch, which sets SUCCESS to the string
     * "false".
     */
    public static JSONObject setIncident(JSONObject requestJSON) throws JSONException
    {
        JSONObject responseJSON = new JSONObject();
        try
        {
            Persistence per = CommonUtil.getPersistence();
            if (requestJSON.getBoolean("isUpdate"))
            {
                Criteria c = new Criteria(new Column("DSPIncidentsDetails", "INCIDENT_ID"), requestJSON.getLong("incidentId"), QueryConstants.EQUAL);
                DataObject dObj = per.get("DSPIncidentsDetails", c);
                Row row = dObj.getFirstRow("DSPIncidentsDetails");
                row.set("INCIDENT_NAME", requestJSON.get("incidentName").toString());
                row.set("INCIDENT_DES", requestJSON.get("incidentDes").toString());
                row.set("SEVERITY", requestJSON.getLong("severity"));
                dObj.updateRow(row);
                per.update(dObj);
                RulesManager.getInstance().updateRuleSet((Long)row.get("INCLUDE_RULE_SET_ID"), requestJSON.getJSONArray("INCLUDE_RULES"));
                RulesManager.getInstance().updateRuleSet((Long)row.get("EXCLUDE_RULE_SET_ID"), requestJSON.getJSONArray("EXCLUDE_RULES"));
            }
            else
            {
                DataObject dObj = new WritableDataObject();
                // The exclude set is created before the include set. Both get the incident's name
                // and description, so they differ only by their generated ids.
                Long EXCLUDE_RULE_SET_ID = settingRuleSetID(requestJSON);
                Long INCLUDE_RULE_SET_ID = settingRuleSetID(requestJSON);
                Row row = new Row("DSPIncidentsDetails");
                row.set("INCIDENT_NAME", requestJSON.get("incidentName").toString());
                row.set("INCIDENT_DES", requestJSON.get("incidentDes").toString());
                row.set("SEVERITY", requestJSON.getLong("severity"));
                row.set("INCLUDE_RULE_SET_ID", INCLUDE_RULE_SET_ID);
                row.set("EXCLUDE_RULE_SET_ID", EXCLUDE_RULE_SET_ID);
                dObj.addRow(row);
                per.add(dObj);
                // Rules are written only after the incident row is added, so updateRuleSet works
                // on rule sets that already exist and are referenced.
                RulesManager.getInstance().updateRuleSet(INCLUDE_RULE_SET_ID, requestJSON.getJSONArray("INCLUDE_RULES"));
                RulesManager.getInstance().updateRuleSet(EXCLUDE_RULE_SET_ID, requestJSON.getJSONArray("EXCLUDE_RULES"));
            }
            responseJSON.put("MESSAGE", "Configuration successfully Saved");
            responseJSON.put("SUCCESS", "true");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseJSON.put("MESSAGE", "Configuration not updated successfully");
            responseJSON.put("SUCCESS", "false");
        }
        return responseJSON;
    }

    /**
     * Builds one map per incident holding only INCIDENT_NAME and INCIDENT_ID, in the order the
     * query returns rows. An empty list comes back when the table is empty or the query fails.
     */
    public static ArrayList incidentDetails() throws JSONException
    {
        ArrayList arr = new ArrayList();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DSPIncidentsDetails"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject d = CommonUtil.getPersistence().get(sq);
            Iterator it = d.getRows("DSPIncidentsDetails");
            while (it.hasNext())
            {
                Row reportsDetailRow = (Row) it.next();
                HashMap scheduleDetails = new HashMap();
                scheduleDetails.put("INCIDENT_NAME", reportsDetailRow.get("INCIDENT_NAME"));
                scheduleDetails.put("INCIDENT_ID", reportsDetailRow.get("INCIDENT_ID"));
                arr.add(scheduleDetails);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return arr;
    }
}
