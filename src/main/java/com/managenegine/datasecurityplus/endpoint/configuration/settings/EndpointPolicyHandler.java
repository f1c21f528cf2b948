/*
 * Stores endpoint policies and the profiles attached to them, and reports which endpoints a change
 * affects. The read methods find an endpoint's or group's POLICY_ID through its computer or group
 * row and list the enabled policies. They build a policy's view by walking PROFILE_KINDS, so the
 * response keys are the same keys that a save reads from its request. A save writes the policy
 * row, then replaces all of its mapping rows, then collects the policy's endpoints. Bulk
 * operations collect the affected endpoints before they change anything. The class is used as a
 * lazily created singleton.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings;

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
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoint policies (DspEndpointPolicies: POLICY_ID, POLICY_NAME, DESCRIPTION, IS_ENABLED,
 * IS_DEFAULT, MODIFIED_TIME): each takes profiles of every kind (DspEndpointPolicyProfiles) and
 * applies to endpoints and groups. A request names the profiles of each kind under
 * auditProfiles, removableStorageProfiles, fileCopyProfiles, blockExeProfiles and
 * incidentProfiles.
 */
public class EndpointPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(EndpointPolicyHandler.class.getName());
    private static final String TABLE = "DspEndpointPolicies";
    private static final String MAPPING = "DspEndpointPolicyProfiles";

    /** Profile kind to the request key and the table of its profiles. */
    static final Map<String, String[]> PROFILE_KINDS = new LinkedHashMap<String, String[]>();

    static {
        // The LinkedHashMap keeps this insertion order, so configuration maps and mapping rows are
        // built kind by kind in this order. Index 0 is the request and response key; index 1 is
        // the profile table.
        PROFILE_KINDS.put("AUDIT", new String[]{"auditProfiles", "DspEndpointAuditProfiles"});
        PROFILE_KINDS.put("REMOVABLE_STORAGE", new String[]{"removableStorageProfiles", "DspEndpointRSProfiles"});
        PROFILE_KINDS.put("FILE_COPY", new String[]{"fileCopyProfiles", "DspEndpointFileCopyProfiles"});
        PROFILE_KINDS.put("BLOCK_EXE", new String[]{"blockExeProfiles", "DspEndpointBlockExeProfiles"});
        PROFILE_KINDS.put("INCIDENT", new String[]{"incidentProfiles", "DspIncidentProfiles"});
    }

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile EndpointPolicyHandler instance;

    public static EndpointPolicyHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointPolicyHandler.class) {
                if (instance == null) {
                    instance = new EndpointPolicyHandler();
                }
            }
        }
        return instance;
    }

    /** The default policy, or null when there is none. */
    public Long getDefaultPolicyId() throws Exception {
        // getRow returns a single row, so if more than one policy is flagged IS_DEFAULT, only one
        // of them is reported.
        Row row = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)).getRow(TABLE);
        return row == null ? null : (Long) row.get("POLICY_ID");
    }

    /** The policy of the endpoint, or of the group when isGroup; null for none. */
    public Long getPolicyIdFor(Long id, boolean isGroup) throws Exception {
        // A null id short-circuits before any lookup. A group or computer row that cannot be found
        // also yields null.
        if (id == null) {
            return null;
        }
        Row row = isGroup ? CustomGroupsHandler.getInstance().getGroupRowForId(id) : EndpointManager.getInstance().getConfiguredComputerRow(id);
        return row == null ? null : (Long) row.get("POLICY_ID");
    }

    /** Every enabled policy (POLICY_ID, POLICY_NAME, IS_DEFAULT, isSelected for the one of the endpoint or group). */
    public ArrayList<HashMap<String, Object>> getPolicyListForList(Long id, boolean isGroup) throws Exception {
        // When there is no selected policy (null), the equals test below gives false for every
        // row, so nothing is marked selected.
        Long selected = getPolicyIdFor(id, isGroup);
        ArrayList<HashMap<String, Object>> policies = new ArrayList<HashMap<String, Object>>();
        // Only enabled policies are listed. If the endpoint's own policy is disabled, it does not
        // appear, and no entry carries isSelected true.
        Iterator<?> rows = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).getRows(TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, Object> policy = new HashMap<String, Object>();
            policy.put("POLICY_ID", row.get("POLICY_ID"));
            policy.put("POLICY_NAME", row.get("POLICY_NAME"));
            policy.put("IS_DEFAULT", row.get("IS_DEFAULT"));
            policy.put("isSelected", row.get("POLICY_ID").equals(selected));
            policies.add(policy);
        }
        return policies;
    }

    /** The policy's name and description and, per profile kind, every profile with the policy's ones selected. */
    public HashMap<String, Object> getPolicyConfiguration(Long policyId) throws Exception {
        HashMap<String, Object> configuration = new HashMap<String, Object>();
        if (policyId != null) {
            // A policyId that matches no row is an error. A null policyId skips this block and
            // returns only the per-kind profile lists, with no name or description (the view for a
            // new policy).
            Row row = CommonUtil.getPersistence().get(TABLE, idCriteria(policyId)).getRow(TABLE);
            if (row == null) {
                throw new Exception("No endpoint policy " + policyId);
            }
            configuration.put("policyId", policyId);
            configuration.put("policyName", row.get("POLICY_NAME"));
            configuration.put("description", row.get("DESCRIPTION"));
            configuration.put("isDefault", row.get("IS_DEFAULT"));
        }
        for (Map.Entry<String, String[]> kind : PROFILE_KINDS.entrySet()) {
            // The profile ids already mapped to this policy for this kind. They drive the
            // isSelected flags of that kind's list.
            List<Long> selected = EndPointCommonUtil.getPolicyProfiles(policyId, kind.getKey());
            if ("INCIDENT".equals(kind.getKey())) {
                ArrayList<HashMap<String, Object>> incidents = new ArrayList<HashMap<String, Object>>();
                // Incident profiles are read directly from their own table. INCIDENT_ID and
                // INCIDENT_NAME are renamed to PROFILE_ID and PROFILE_NAME in each entry, and
                // every incident is listed whether it is enabled or not.
                Iterator<?> rows = CommonUtil.getPersistence().get("DspIncidentProfiles", (Criteria) null).getRows("DspIncidentProfiles");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    HashMap<String, Object> incident = new HashMap<String, Object>();
                    incident.put("PROFILE_ID", row.get("INCIDENT_ID"));
                    incident.put("PROFILE_NAME", row.get("INCIDENT_NAME"));
                    incident.put("IS_ENABLED", row.get("IS_ENABLED"));
                    incident.put("isSelected", selected.contains(row.get("INCIDENT_ID")));
                    incidents.add(incident);
                }
                configuration.put(kind.getValue()[0], incidents);
            } else {
                // The other kinds are listed from their own tables (index 1) under the request key
                // (index 0), with the policy's profiles marked selected.
                configuration.put(kind.getValue()[0], EndPointCommonUtil.listProfiles(kind.getValue()[1], null, selected));
            }
        }
        return configuration;
    }

    /**
     * Adds (isNew) or changes (policyId) a policy with its profiles. The result holds status and
     * policyId, or DUPLICATE when another policy has the name.
     */
    public HashMap<String, Object> savePolicyConfiguration(JSONObject request) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        boolean isNew = request.getBoolean("isNew");
        // A new policy has no id until its row is added. getLong fails when an edit request lacks
        // policyId.
        Long policyId = isNew ? null : request.getLong("policyId");
        String name = EndPointCommonUtil.trimAdvanced(request.getString("policyName"));
        Persistence persistence = CommonUtil.getPersistence();
        // When editing, the policy's own row is excluded, so keeping the same name is not reported
        // as a duplicate.
        Criteria nameCriteria = new Criteria(Column.getColumn(TABLE, "POLICY_NAME"), name, QueryConstants.EQUAL, false);
        if (policyId != null) {
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn(TABLE, "POLICY_ID"), policyId, QueryConstants.NOT_EQUAL));
        }
        // This name check runs outside the try, so a failure here propagates to the caller instead
        // of returning status false.
        if (!persistence.get(TABLE, nameCriteria).isEmpty()) {
            result.put("DUPLICATE", true);
            return result;
        }
        try {
            DataObject dataObject;
            Row row;
            if (isNew) {
                dataObject = new WritableDataObject();
                row = new Row(TABLE);
                // A new policy starts enabled and not default. An edit leaves both flags
                // unchanged.
                row.set("IS_ENABLED", Boolean.TRUE);
                row.set("IS_DEFAULT", Boolean.FALSE);
            } else {
                dataObject = persistence.get(TABLE, idCriteria(policyId));
                row = dataObject.getRow(TABLE);
            }
            row.set("POLICY_NAME", name);
            row.set("DESCRIPTION", request.optString("description", null));
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
                // The id is read back from the row after it has been added, because the new row
                // was built without one. The mapping rows below need it.
                policyId = (Long) row.get("POLICY_ID");
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
                // On edit, every existing mapping of the policy is dropped, and the loop below
                // writes the full set from the request. A kind that is missing from the request
                // therefore ends up with no profiles.
                persistence.delete(new Criteria(Column.getColumn(MAPPING, "POLICY_ID"), policyId, QueryConstants.EQUAL));
            }
            DataObject mappings = new WritableDataObject();
            for (Map.Entry<String, String[]> kind : PROFILE_KINDS.entrySet()) {
                JSONArray profiles = request.optJSONArray(kind.getValue()[0]);
                // Each profile id of each kind becomes one mapping row. For example, auditProfiles
                // [3, 5] gives two AUDIT rows for this policy.
                for (Long profileId : EndPointCommonUtil.toLongList(profiles)) {
                    Row mapping = new Row(MAPPING);
                    mapping.set("POLICY_ID", policyId);
                    mapping.set("PROFILE_KIND", kind.getKey());
                    mapping.set("PROFILE_ID", profileId);
                    mappings.addRow(mapping);
                }
            }
            // The add is skipped when no kind lists any profile, leaving the policy with no
            // mappings.
            if (!mappings.isEmpty()) {
                persistence.add(mappings);
            }
            HashSet<Long> one = new HashSet<Long>();
            one.add(policyId);
            // Computed after the mappings are saved, so the result names every endpoint under this
            // policy.
            result.put("endpointIDList", EndPointCommonUtil.getEndpointsForPolicies(one));
            result.put("policyId", policyId);
            result.put("status", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: policy " + name + " not saved", ex);
            result.put("status", false);
        }
        return result;
    }

    /**
     * Enables, disables or deletes the selected policies (operation, selectionList). The endpoints
     * and groups of a deleted policy get the default policy; the default policy is not deleted.
     */
    public HashMap<String, Object> OperateOnPolicies(JSONObject request) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            List<Long> ids = EndPointCommonUtil.toLongList(request.getJSONArray("selectionList"));
            Long defaultPolicy = getDefaultPolicyId();
            // Passing a Long selects List.remove(Object), not remove(int index). It drops the
            // first occurrence of the default policy's id, so the default is left out of the
            // operation.
            ids.remove(defaultPolicy);
            // Collected before any change, because after a delete these endpoints point to the
            // default policy and could no longer be found through the deleted ids.
            HashSet<Long> endpoints = EndPointCommonUtil.getEndpointsForPolicies(ids);
            Long[] idArray = ids.toArray(new Long[0]);
            String operation = request.getString("operation");
            Persistence persistence = CommonUtil.getPersistence();
            if ("delete".equalsIgnoreCase(operation)) {
                // Endpoints and groups are moved to the default policy first, and only then are
                // the mapping rows and the policy rows deleted.
                for (String table : new String[]{"DspEndpointDetails", "DspEndpointGroups"}) {
                    UpdateQuery update = new UpdateQueryImpl(table);
                    update.setUpdateColumn("POLICY_ID", defaultPolicy);
                    update.setCriteria(new Criteria(Column.getColumn(table, "POLICY_ID"), idArray, QueryConstants.IN));
                    persistence.update(update);
                }
                persistence.delete(new Criteria(Column.getColumn(MAPPING, "POLICY_ID"), idArray, QueryConstants.IN));
                persistence.delete(new Criteria(Column.getColumn(TABLE, "POLICY_ID"), idArray, QueryConstants.IN));
            } else if ("enable".equalsIgnoreCase(operation) || "disable".equalsIgnoreCase(operation)) {
                UpdateQuery update = new UpdateQueryImpl(TABLE);
                // The boolean is true only for "enable", so "disable" writes false.
                update.setUpdateColumn("IS_ENABLED", "enable".equalsIgnoreCase(operation));
                update.setCriteria(new Criteria(Column.getColumn(TABLE, "POLICY_ID"), idArray, QueryConstants.IN));
                persistence.update(update);
            } else {
                // An unknown operation is reported as status "false" through the catch below.
                throw new IllegalArgumentException("Unknown operation " + operation);
            }
            // Status here is the string "true" or "false", not a Boolean as in
            // savePolicyConfiguration.
            result.put("status", "true");
            result.put("endpointIDList", endpoints);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: operation on policies failed", ex);
            result.put("status", "false");
        }
        return result;
    }

    private static Criteria idCriteria(Long policyId) {
        return new Criteria(Column.getColumn(TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
    }
}
