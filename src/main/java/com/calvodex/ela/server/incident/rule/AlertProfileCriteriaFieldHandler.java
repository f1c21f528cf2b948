/*
 * Handles the alert-profile field of incident rule criteria. getEditRuleCriteria turns the
 * IncidentRuleVsAlertProfile rows already in a rule's DataObject into JSON for editing.
 * saveRuleCriteria adds one such row per selected profile id to that DataObject.
 * fillFieldValueOptions queries notification types to offer as choices. Data-access and JSON
 * errors are logged and rethrown as BaseStatusCode values, with a separate code for each exception
 * type.
 */
package com.calvodex.ela.server.incident.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleCriteriaFieldAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.incident.ELAIncidentRuleAdapter;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfileCriteriaFieldHandler implements IncidentRuleCriteriaFieldAdapter {

    private static final Logger LOGGER = Logger.getLogger(AlertProfileCriteriaFieldHandler.class.getName());

    /**
     * Each mapping row is passed to ELAIncidentRuleAdapter.addRuleObjectInJSON together with the
     * ALERT_PROFILE_ID column and fieldKey, and that call fills incidentRuleCriteriaJson. A
     * DataObject without the table leaves the JSON untouched.
     */
    @Override
    public void getEditRuleCriteria(Long userId, Long incidentRuleId, String fieldKey, DataObject incidentRuleDO, JSONObject incidentRuleCriteriaJson) throws BaseStatusCode {

        try{
            if(incidentRuleDO.containsTable("IncidentRuleVsAlertProfile")){
                Iterator<Row> incidentRuleVsAlertProfileRows = incidentRuleDO.getRows("IncidentRuleVsAlertProfile");
                while(incidentRuleVsAlertProfileRows.hasNext()){
                    Row incidentRuleVsAlertProfileRow = incidentRuleVsAlertProfileRows.next();
                    ELAIncidentRuleAdapter.addRuleObjectInJSON(incidentRuleVsAlertProfileRow,"ALERT_PROFILE_ID",fieldKey,incidentRuleCriteriaJson);
                }
            }
        }catch (DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while getting alert profile field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }catch (JSONException e){
            LOGGER.log(Level.INFO, "Exception while getting alert profile field details : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Only adds rows to incidentRuleDO; nothing is written to the database here. Returns true
     * whenever no exception is thrown.
     */
    @Override
    public boolean saveRuleCriteria(Long userId, Long incidentRuleId, DataObject incidentRuleDO, JSONObject ruleCriteriaObject, int criteriaOrder) throws BaseStatusCode {

        try {
            // The rule id for the new rows comes from the first ADSIncidentRules row of the
            // DataObject, not from the incidentRuleId argument.
            Row incidentRuleRow = incidentRuleDO.getFirstRow("ADSIncidentRules");

            // Expects "value" to hold comma-separated numeric ids with no spaces, because entries
            // are not trimmed. For "3,7" the loop adds two rows, with ALERT_PROFILE_ID 3 and 7.
            String[] valuesArray = ruleCriteriaObject.optString("value",null).split(",");

            for(int j=0; j<valuesArray.length; j++){
                Row ruleCriteriaRow = new Row("IncidentRuleVsAlertProfile");
                ruleCriteriaRow.set("ALERT_PROFILE_ID", Long.parseLong(valuesArray[j]));
                ruleCriteriaRow.set("ADSF_INCIDENT_RULE_ID", incidentRuleRow.get("INCIDENT_RULE_ID"));
                // All rows created from one criteria object share this order, condition and logic.
                ruleCriteriaRow.set("ORDER", criteriaOrder);
                // get throws JSONException when condi or logic is missing, and that surfaces as
                // status code 7431.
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
     * Fills valueOptions with one object per notification type the query returns, holding NOTIFID
     * as value and a display title.
     */
    @Override
    public void fillFieldValueOptions(Long userId, JSONObject ruleCriteriaOptions) throws BaseStatusCode {

        JSONArray valueOptionsArray = new JSONArray();

        Table notificationTypeTable = Table.getTable("NotificationType");
        Table userToNotificationTypeTable = Table.getTable("UserToNotificationType");

        SelectQueryImpl query = new SelectQueryImpl(notificationTypeTable);
        query.addSelectColumn(Column.getColumn("NotificationType", "*"));

        String[] ntId= {"NOTIFID"};

        // Joins the two tables on NOTIFID, which is the column name on both sides.
        query.addJoin(new Join(notificationTypeTable, userToNotificationTypeTable, ntId, ntId, 2));

        // The base condition compares TYPE with three fixed values. The next two steps narrow it
        // further with and.
        Criteria crit = new Criteria(Column.getColumn("NotificationType", "TYPE"), new long[]{-1001L,-1003L, -1005L}, 9);

        // The extra TYPE condition on -1004 is applied only when
        // NotificationManager.isIntegratedWithIntegratedSolutions is false.
        if(!NotificationManager.isIntegratedWithIntegratedSolutions)
        {
            crit = crit.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), -1004L, 1));
        }

        // NOTIFID is also checked against the ids returned by
        // CorrelationUtil.getOmitedAlertProfiles.
        crit = crit.and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"),CorrelationUtil.getOmitedAlertProfiles(), 9));

        query.setCriteria(crit);

        try {
            DataObject doo = PersistenceDBUtil.getPersistence().get(query);

            if ((doo != null) && (!doo.isEmpty())) {

                Iterator<Row> rowIterator = doo.getRows("NotificationType");
                JSONObject json = null;
                while (rowIterator.hasNext()) {
                    json=new JSONObject();
                    Row row = rowIterator.next();
                    json.put("value",(Long) row.get("NOTIFID"));

                    // When ISRESOLVENEEDED is set, NOTIFNAME is a resource bundle key and is
                    // resolved to display text. Otherwise the name is shown as stored.
                    if((Boolean) row.get("ISRESOLVENEEDED"))
                    {
                        json.put("title",ProductBundle.getInstance().getString((String) row.get("NOTIFNAME")));
                    }else{
                        json.put("title",(String) row.get("NOTIFNAME"));
                    }
                    valueOptionsArray.put(json);
                }
            }

            // Set even when the query returns nothing, so callers get an empty array rather than a
            // missing key.
            ruleCriteriaOptions.put("valueOptions",valueOptionsArray);
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting alert profile options : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }catch (JSONException e) {
            LOGGER.log(Level.INFO, "Exception while getting alert profile options : ",e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

    }
}
