/*
 * Answers which cloud application policies apply to a request, working from a snapshot of enabled
 * policies and enabled profiles taken at construction. Every query goes through
 * getMatchingPolicies, which filters the cached policy rows by the five request attributes. The
 * public methods then count the matches, pair them with their profiles from the cached profile
 * rows, merge those profiles, or collect their context parameters. Database changes made after
 * construction are not seen by an existing instance.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.policy2.Policy2Constants;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The enabled cloud application policies (CpPolicy2) and their enabled profiles
 * (CpPolicy2Profile), read once when the object is made. A policy applies to a request when each
 * of its suite, service, object, activity and action equals the request's (ignoring case) or is
 * "all". A null request value matches every policy.
 */
public class Policy2DataManager {

    public static final String POLICY_TABLE = "CpPolicy2";
    public static final String PROFILE_TABLE = "CpPolicy2Profile";
    private static final String[] MATCH_COLUMNS = {"SUITE", "SERVICE", "OBJECT", "ACTIVITY", "ACTION"};

    private final DataObject policies;
    private final DataObject profiles;

    /**
     * Both tables are read here once; later calls filter these in-memory data objects and do not
     * query the database again.
     */
    public Policy2DataManager() throws Exception {
        policies = DBUtils.getPersistence().get(POLICY_TABLE, new Criteria(Column.getColumn(POLICY_TABLE, "IS_ENABLED"), Boolean.TRUE, 0));
        profiles = DBUtils.getPersistence().get(PROFILE_TABLE, new Criteria(Column.getColumn(PROFILE_TABLE, "IS_ENABLED"), Boolean.TRUE, 0));
    }

    public boolean isPolicyEnabled(String suite, String service, String object, String activity, String action) throws Exception {
        // True when at least one cached enabled policy matches all five values.
        return !getMatchingPolicies(suite, service, object, activity, action).isEmpty();
    }

    public Map<Row, List<Row>> getEnabledPoliciesAndProfiles(String suite, String service, String object, String activity, String action) throws Exception {
        Map<Row, List<Row>> result = new LinkedHashMap<>();
        for (Row policy : getMatchingPolicies(suite, service, object, activity, action)) {
            List<Row> policyProfiles = new ArrayList<>();
            // Profiles are filtered from the cached profile rows by the policy's POLICY_ID; a
            // policy with no enabled profiles maps to an empty list.
            Iterator<Row> rows = profiles.getRows(PROFILE_TABLE, new Criteria(Column.getColumn(PROFILE_TABLE, "POLICY_ID"), policy.get("POLICY_ID"), 0));
            while (rows.hasNext()) {
                policyProfiles.add(rows.next());
            }
            result.put(policy, policyProfiles);
        }
        return result;
    }

    public Set<Row> getEnabledProfiles(String suite, String service, String object, String activity, String action) throws Exception {
        // The LinkedHashSet keeps the order of first appearance and adds a row already present
        // only once.
        Set<Row> result = new LinkedHashSet<>();
        for (List<Row> policyProfiles : getEnabledPoliciesAndProfiles(suite, service, object, activity, action).values()) {
            result.addAll(policyProfiles);
        }
        return result;
    }

    /**
     * Adds the context parameters of each matching policy to resultJson, with the policy's name in
     * place of the customer policy name marker.
     */
    public void getCxParams(String suite, String service, String object, String activity, String action, JSONArray resultJson) throws Exception {
        for (Row policy : getMatchingPolicies(suite, service, object, activity, action)) {
            String cxParams = (String) policy.get("CX_PARAMS");
            // Policies with null or blank CX_PARAMS add nothing; any other value must parse as a
            // JSON object or the call throws, leaving the earlier entries already added to
            // resultJson.
            if (cxParams != null && !cxParams.trim().isEmpty()) {
                String policyName = (String) policy.get("POLICY_NAME");
                // A null POLICY_NAME puts an empty string in place of the marker.
                resultJson.put(new JSONObject(cxParams.replace(Policy2Constants.CUSTOMER_POLICY_NAME, policyName == null ? "" : policyName)));
            }
        }
    }

    /**
     * Callers pass exactly five values, in the order of MATCH_COLUMNS, since values[i] is read for
     * each column.
     */
    private List<Row> getMatchingPolicies(String... values) throws Exception {
        List<Row> matching = new ArrayList<>();
        Iterator<Row> rows = policies.getRows(POLICY_TABLE);
        while (rows.hasNext()) {
            Row policy = rows.next();
            boolean matches = true;
            for (int i = 0; i < MATCH_COLUMNS.length && matches; i++) {
                String policyValue = (String) policy.get(MATCH_COLUMNS[i]);
                // A policy column that is null also acts as a wildcard, not only ALL. For example,
                // a request with suite "Office" matches a policy whose SUITE is "all" and whose
                // SERVICE is null on those two columns. The loop stops at the first column that
                // does not match.
                matches = values[i] == null || policyValue == null || Policy2Constants.ALL.equalsIgnoreCase(policyValue) || policyValue.equalsIgnoreCase(values[i]);
            }
            if (matches) {
                matching.add(policy);
            }
        }
        return matching;
    }
}
