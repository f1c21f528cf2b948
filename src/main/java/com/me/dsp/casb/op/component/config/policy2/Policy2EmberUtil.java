/*
 * Builds the policy list and its filter choices as JSON for the user interface, reading every
 * CpPolicy2 row whether enabled or not. getPolicy2List keeps the rows that fit the chosen VIEW_BY
 * and selected value and shows null attributes as ALL. getPolicy2FilterData gathers each
 * attribute's distinct values for the filter lists and echoes the current choice back, with
 * defaults.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.policy2.CpActions;
import com.calvodex.dsp.casb.component.config.policy2.Policy2Constants;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud application policies (CpPolicy2) as the policy list shows them, filtered by one of
 * their attributes (VIEW_BY: SUITE, SERVICE, OBJECT, ACTIVITY or ACTION; selectedValue, "all" for
 * every value).
 */
public class Policy2EmberUtil {

    private static final String[] ATTRIBUTES = {"SUITE", "SERVICE", "OBJECT", "ACTIVITY", "ACTION"};

    public static JSONArray getPolicy2List(JSONObject request) throws Exception {
        // Without VIEW_BY no row is filtered out.
        String viewBy = request.optString(Policy2Constants.VIEW_BY, null);
        String selected = request.optString(Policy2Constants.SELECTED_VALUE, Policy2Constants.ALL);
        JSONArray policies = new JSONArray();
        Iterator<?> rows = DBUtils.getPersistence().get(Policy2DataManager.POLICY_TABLE, (Criteria) null).getRows(Policy2DataManager.POLICY_TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The attribute name is upper-cased with an English locale so the column lookup does
            // not depend on the server's default locale. For example, VIEW_BY "service" with
            // selected value "Mail" keeps the rows whose SERVICE equals "Mail", ignoring case.
            if (viewBy != null && !Policy2Constants.ALL.equalsIgnoreCase(selected) && !selected.equalsIgnoreCase(String.valueOf(row.get(viewBy.toUpperCase(Locale.ENGLISH))))) {
                continue;
            }
            JSONObject policy = new JSONObject();
            policy.put("POLICY_ID", row.get("POLICY_ID"));
            policy.put("POLICY_NAME", row.get("POLICY_NAME"));
            for (String attribute : ATTRIBUTES) {
                // A null attribute is shown as ALL, matching how a null column acts as a wildcard
                // when policies are matched.
                policy.put(attribute, row.get(attribute) == null ? Policy2Constants.ALL : row.get(attribute));
            }
            policy.put("ACTION_UI_NAME", CpActions.getInstance().getActionUIName(String.valueOf(row.get("ACTION"))));
            // A null IS_ENABLED is reported as false.
            policy.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")));
            policies.put(policy);
        }
        return policies;
    }

    /** For each attribute, its values among the policies, with "all" first. */
    public static JSONObject getPolicy2FilterData(JSONObject request) throws Exception {
        JSONObject filters = new JSONObject();
        for (String attribute : ATTRIBUTES) {
            // The TreeSet removes duplicates and sorts the values in natural string order; null
            // values are skipped.
            TreeSet<String> values = new TreeSet<String>();
            // The table is read again for each of the five attributes.
            Iterator<?> rows = DBUtils.getPersistence().get(Policy2DataManager.POLICY_TABLE, (Criteria) null).getRows(Policy2DataManager.POLICY_TABLE);
            while (rows.hasNext()) {
                Object value = ((Row) rows.next()).get(attribute);
                if (value != null) {
                    values.add(value.toString());
                }
            }
            JSONArray list = new JSONArray().put(Policy2Constants.ALL);
            for (String value : values) {
                list.put(value);
            }
            filters.put(attribute, new JSONObject().put(Policy2Constants.LIST, list));
        }
        // With no VIEW_BY in the request the first attribute, SUITE, is reported as the current
        // choice.
        filters.put(Policy2Constants.VIEW_BY, request.optString(Policy2Constants.VIEW_BY, ATTRIBUTES[0]));
        filters.put(Policy2Constants.SELECTED_VALUE, request.optString(Policy2Constants.SELECTED_VALUE, Policy2Constants.ALL));
        return filters;
    }
}
