/*
 * Shared helpers for the endpoint profile tables and the policies that use them. Names are
 * normalised by trimAdvanced before they are checked and saved, so saveProfile's duplicate check
 * compares the same form that is stored. operateOnProfiles finds the affected endpoints through
 * getEndpointsForProfiles before it changes anything, and that method resolves profiles to
 * policies and then to endpoints, both direct and through group membership. The remaining helpers
 * read single profiles, profile lists and a policy's profiles, and turn JSON arrays of ids into
 * lists of Long.
 */
package com.managenegine.datasecurityplus.endpoint.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the endpoint settings. The settings' profiles (audit, removable storage, file
 * copy, application control) are rows of PROFILE_ID, PROFILE_NAME, DESCRIPTION, PROFILE_TYPE_ID,
 * IS_ENABLED, IS_DEFAULT, CONFIGURATION (the profile's settings as JSON) and MODIFIED_TIME; a
 * policy (DspEndpointPolicies) takes profiles of each kind through DspEndpointPolicyProfiles
 * (POLICY_ID, PROFILE_KIND, PROFILE_ID) and applies to endpoints (DspEndpointDetails.POLICY_ID)
 * and groups (DspEndpointGroups.POLICY_ID).
 */
public class EndPointCommonUtil {

    public static final String DUPLICATE = "DUPLICATE";

    /** The text without leading and trailing white space (Unicode spaces included) and with inner runs of it as one space. */
    public static String trimAdvanced(String value) {
        if (value == null) {
            return null;
        }
        // Java's \s covers only ASCII white space, so the no-break, figure, narrow no-break and
        // ideographic spaces are listed explicitly; for example two spaces, then Audit, a no-break
        // space, a space, Profile and two more spaces give Audit Profile.
        return value.replaceAll("[\\s\\u00A0\\u2007\\u202F\\u3000]+", " ").trim();
    }

    /** True when another profile of the table has the name (ignoring case and extra spaces). */
    public static boolean isDuplicateName(String table, String name, Long excludeId) throws Exception {
        // The last argument false makes the name match ignore case, and the name is normalised
        // first; for example Audit  profile matches a stored Audit Profile.
        Criteria criteria = new Criteria(Column.getColumn(table, "PROFILE_NAME"), trimAdvanced(name), QueryConstants.EQUAL, false);
        // When a profile is renamed its own id is excluded, so keeping its current name does not
        // count as a duplicate.
        if (excludeId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "PROFILE_ID"), excludeId, QueryConstants.NOT_EQUAL));
        }
        return !CommonUtil.getPersistence().get(table, criteria).isEmpty();
    }

    /**
     * Adds (profileId null) or changes a profile; the id, or null when the name is taken by
     * another profile.
     */
    public static Long saveProfile(String table, Long profileId, String name, String description, Long profileTypeId, JSONObject configuration) throws Exception {
        // A taken name is signalled by null rather than an exception, and nothing is written.
        if (isDuplicateName(table, name, profileId)) {
            return null;
        }
        Persistence persistence = CommonUtil.getPersistence();
        Row row;
        DataObject dataObject;
        // A null id means a new row: it starts enabled and not default; an existing profile keeps
        // those two values.
        if (profileId == null) {
            dataObject = new WritableDataObject();
            row = new Row(table);
            row.set("IS_ENABLED", Boolean.TRUE);
            row.set("IS_DEFAULT", Boolean.FALSE);
        } else {
            // An update loads the current row so that the columns not set below keep their values.
            dataObject = persistence.get(table, idCriteria(table, profileId));
            row = dataObject.getRow(table);
            if (row == null) {
                throw new Exception("No profile " + profileId + " in " + table);
            }
        }
        row.set("PROFILE_NAME", trimAdvanced(name));
        row.set("DESCRIPTION", description);
        // A null profile type leaves the column as it was on update, and unset on add.
        if (profileTypeId != null) {
            row.set("PROFILE_TYPE_ID", profileTypeId);
        }
        // A null configuration clears the stored configuration.
        row.set("CONFIGURATION", configuration == null ? null : configuration.toString());
        row.set("MODIFIED_TIME", System.currentTimeMillis());
        if (profileId == null) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
        // The id is read from the row after the write, so an added profile returns the PROFILE_ID
        // it was given by the add.
        return (Long) row.get("PROFILE_ID");
    }

    /** The profile's columns and its configuration's keys; empty when there is no such profile. */
    public static HashMap<String, Object> getProfile(String table, Long profileId) throws Exception {
        HashMap<String, Object> profile = new HashMap<String, Object>();
        // A null id or an unknown profile gives an empty map, not null.
        if (profileId == null) {
            return profile;
        }
        Row row = CommonUtil.getPersistence().get(table, idCriteria(table, profileId)).getRow(table);
        if (row == null) {
            return profile;
        }
        for (Object column : row.getColumns()) {
            // Every column but CONFIGURATION is copied as it is; the configuration is replaced by
            // its parsed form below.
            if (!"CONFIGURATION".equals(column)) {
                profile.put((String) column, row.get((String) column));
            }
        }
        String configuration = (String) row.get("CONFIGURATION");
        if (configuration != null && !configuration.isEmpty()) {
            // The stored JSON text becomes a Map, so callers read its keys directly; text that is
            // not valid JSON throws out of this method.
            profile.put("CONFIGURATION", new JSONObject(configuration).toMap());
        }
        return profile;
    }

    /** id, name and whether each profile of the table is selected. */
    public static ArrayList<HashMap<String, Object>> listProfiles(String table, Criteria criteria, java.util.Collection<Long> selected) throws Exception {
        ArrayList<HashMap<String, Object>> profiles = new ArrayList<HashMap<String, Object>>();
        // A null criteria lists every profile of the table.
        Iterator<?> rows = CommonUtil.getPersistence().get(table, criteria).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, Object> profile = new HashMap<String, Object>();
            profile.put("PROFILE_ID", row.get("PROFILE_ID"));
            profile.put("PROFILE_NAME", row.get("PROFILE_NAME"));
            profile.put("IS_ENABLED", row.get("IS_ENABLED"));
            // With no selected collection, every profile is marked not selected.
            profile.put("isSelected", selected != null && selected.contains(row.get("PROFILE_ID")));
            profiles.add(profile);
        }
        return profiles;
    }

    /**
     * Enables, disables or deletes the selected profiles (operation, selectionList); the result
     * holds status ("true" or "false") and, under endpointIDList, the endpoints whose policies use
     * them. Default profiles are not deleted.
     */
    public static HashMap<String, Object> operateOnProfiles(String table, String profileKind, JSONObject request) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            // A missing selectionList or operation, or an id that is not numeric, throws here and
            // ends in the status false result below.
            List<Long> ids = toLongList(request.getJSONArray("selectionList"));
            Criteria criteria = new Criteria(Column.getColumn(table, "PROFILE_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
            // The endpoints are gathered before any change, because deleting removes the
            // DspEndpointPolicyProfiles rows this lookup follows.
            HashSet<Long> endpoints = getEndpointsForProfiles(profileKind, ids);
            String operation = request.getString("operation");
            if ("delete".equalsIgnoreCase(operation)) {
                // Rows with IS_DEFAULT true are left out of the delete, so default profiles
                // survive even when selected.
                criteria = criteria.and(new Criteria(Column.getColumn(table, "IS_DEFAULT"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
                CommonUtil.getPersistence().delete(criteria);
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspEndpointPolicyProfiles", "PROFILE_KIND"), profileKind, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DspEndpointPolicyProfiles", "PROFILE_ID"), ids.toArray(new Long[0]), QueryConstants.IN)));
            } else if ("enable".equalsIgnoreCase(operation) || "disable".equalsIgnoreCase(operation)) {
                UpdateQuery update = new UpdateQueryImpl(table);
                // IS_ENABLED is set to true for enable and to false for disable, in one update for
                // all selected ids.
                update.setUpdateColumn("IS_ENABLED", "enable".equalsIgnoreCase(operation));
                update.setCriteria(criteria);
                CommonUtil.getPersistence().update(update);
            } else {
                // An unknown operation changes nothing and ends in the status false result.
                throw new IllegalArgumentException("Unknown operation " + operation);
            }
            // Status is the text true or false, not a boolean.
            result.put("status", "true");
            result.put("endpointIDList", endpoints);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(EndPointCommonUtil.class.getName()).log(java.util.logging.Level.SEVERE, "Operation on " + table + " failed", ex);
            // On failure the result holds only status, without endpointIDList.
            result.put("status", "false");
        }
        return result;
    }

    /** The endpoints whose policy, of their own or of their group, takes any of the profiles. */
    public static HashSet<Long> getEndpointsForProfiles(String profileKind, java.util.Collection<Long> profileIds) throws Exception {
        HashSet<Long> policies = new HashSet<Long>();
        // No ids means no endpoints, and no query is made.
        if (profileIds.isEmpty()) {
            return new HashSet<Long>();
        }
        Iterator<?> mappings = CommonUtil.getPersistence().get("DspEndpointPolicyProfiles",
                new Criteria(Column.getColumn("DspEndpointPolicyProfiles", "PROFILE_KIND"), profileKind, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DspEndpointPolicyProfiles", "PROFILE_ID"), profileIds.toArray(new Long[0]), QueryConstants.IN)))
                .getRows("DspEndpointPolicyProfiles");
        while (mappings.hasNext()) {
            // Several profiles in one policy add its id once, because the set drops duplicates.
            policies.add((Long) ((Row) mappings.next()).get("POLICY_ID"));
        }
        return getEndpointsForPolicies(policies);
    }

    /** The endpoints that the policies apply to, directly or through their group. */
    public static HashSet<Long> getEndpointsForPolicies(java.util.Collection<Long> policyIds) throws Exception {
        HashSet<Long> endpoints = new HashSet<Long>();
        // An empty collection returns at once, without queries.
        if (policyIds.isEmpty()) {
            return endpoints;
        }
        Long[] ids = policyIds.toArray(new Long[0]);
        // First the endpoints whose own POLICY_ID is one of the policies.
        Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointDetails",
                new Criteria(Column.getColumn("DspEndpointDetails", "POLICY_ID"), ids, QueryConstants.IN)).getRows("DspEndpointDetails");
        while (rows.hasNext()) {
            endpoints.add((Long) ((Row) rows.next()).get("ENDPOINT_ID"));
        }
        // Then the groups that carry one of the policies, whose members are added below.
        Iterator<?> groups = CommonUtil.getPersistence().get("DspEndpointGroups",
                new Criteria(Column.getColumn("DspEndpointGroups", "POLICY_ID"), ids, QueryConstants.IN)).getRows("DspEndpointGroups");
        List<Long> groupIds = new ArrayList<Long>();
        while (groups.hasNext()) {
            groupIds.add((Long) ((Row) groups.next()).get("GROUP_ID"));
        }
        // Without matching groups the member query is skipped.
        if (!groupIds.isEmpty()) {
            Iterator<?> members = CommonUtil.getPersistence().get("DspEndpointGroupMembers",
                    new Criteria(Column.getColumn("DspEndpointGroupMembers", "GROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN)).getRows("DspEndpointGroupMembers");
            // Endpoints found both directly and through a group appear once; for example policy 3
            // on endpoint 10 and on a group with members 10 and 11 gives 10 and 11.
            while (members.hasNext()) {
                endpoints.add((Long) ((Row) members.next()).get("ENDPOINT_ID"));
            }
        }
        return endpoints;
    }

    /** The profiles of the kind that the policy takes. */
    public static List<Long> getPolicyProfiles(Long policyId, String profileKind) throws Exception {
        List<Long> profiles = new ArrayList<Long>();
        // A null policy has no profiles and needs no query.
        if (policyId == null) {
            return profiles;
        }
        Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointPolicyProfiles",
                new Criteria(Column.getColumn("DspEndpointPolicyProfiles", "POLICY_ID"), policyId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("DspEndpointPolicyProfiles", "PROFILE_KIND"), profileKind, QueryConstants.EQUAL)))
                .getRows("DspEndpointPolicyProfiles");
        while (rows.hasNext()) {
            profiles.add((Long) ((Row) rows.next()).get("PROFILE_ID"));
        }
        return profiles;
    }

    public static List<Long> toLongList(JSONArray array) {
        List<Long> list = new ArrayList<Long>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element is parsed from its string form, so 5 and "5" both give 5, while text
            // such as 5.0 or abc throws NumberFormatException.
            list.add(Long.valueOf(array.get(i).toString()));
        }
        return list;
    }

    private static Criteria idCriteria(String table, Long profileId) {
        return new Criteria(Column.getColumn(table, "PROFILE_ID"), profileId, QueryConstants.EQUAL);
    }
}
