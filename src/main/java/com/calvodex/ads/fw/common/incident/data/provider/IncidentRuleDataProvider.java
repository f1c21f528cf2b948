/*
 * Reads one incident rule for its edit form. After the product's edit check, every column of the
 * ADSIncidentRules row is copied into JSON. ASSIGNEE and SEVERITY objects are then added, each
 * pairing the stored id with a display name: the user name from the details adapter, and the
 * severity name from IncidentDBUtil, localized when a bundle is given.
 */
package com.calvodex.ads.fw.common.incident.data.provider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

/**
 * The details of an incident rule as its edit form and its audit show them.
 */
public class IncidentRuleDataProvider {

    private IncidentRuleDataProvider() {
    }

    /**
     * The rule's columns with ASSIGNEE and SEVERITY as {"SERVER_VALUE", "USER_NAME" or
     * "INCIDENT_SEVERITY"}; throws 7426 when the user may not edit rules.
     */
    public static JSONObject getIncidentRuleDetails(Long userId, Long incidentRuleId, ADSResourceBundle rb) throws Exception {
        // The check runs before the read, so a user without edit rights gets 7426 even for a rule
        // id that does not exist.
        if (!IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateOrEditRule(userId, incidentRuleId)) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIncidentRules",
                new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), incidentRuleId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        Row row = dataObject.getFirstRow("ADSIncidentRules");
        JSONObject details = new JSONObject();
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            // Null columns become JSONObject.NULL so that the key stays present; org.json's put
            // drops a key whose value is null.
            details.put((String) column, value == null ? JSONObject.NULL : value);
        }
        Object assignee = row.get("ASSIGN_TO");
        if (assignee != null) {
            details.put("ASSIGNEE", new JSONObject().put("SERVER_VALUE", assignee)
                    .put("USER_NAME", IncidentAdapterFactory.getIncidentDetailsAdapter().getUserName(((Number) assignee).longValue())));
        }
        Object severity = row.get("SEVERITY_ID");
        if (severity != null) {
            // Severity names are looked up by the id's string form, so SEVERITY_ID 2 uses key "2";
            // an unknown id gives a null name, and put then leaves INCIDENT_SEVERITY out.
            String name = IncidentDBUtil.getSeverityObj(null).optString(String.valueOf(severity), null);
            details.put("SEVERITY", new JSONObject().put("SERVER_VALUE", severity).put("INCIDENT_SEVERITY", name == null || rb == null ? name : resolve(rb, name)));
        }
        return details;
    }

    /**
     * Falls back to the key itself when the bundle has no text for it or throws.
     */
    private static String resolve(ADSResourceBundle rb, String key) {
        try {
            return rb.getString(key);
        } catch (Exception e) {
            return key;
        }
    }
}
