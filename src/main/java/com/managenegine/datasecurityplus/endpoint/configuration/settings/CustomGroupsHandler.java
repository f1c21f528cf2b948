/*
 * Saves, deletes and refreshes endpoint groups, and keeps their member rows in step with the
 * workstations picked for them. saveGroupConfiguration writes the group row and replaces its OU
 * rows. It then builds the set of workstation GUIDs, chosen directly or found in the OUs, and
 * hands it to setMembers, which refreshOUGroups also calls for each OU group. setMembers replaces
 * the member rows, configures agents for GUIDs that are not endpoints yet while licences remain,
 * rewrites the status row, marks the group done and pushes device configuration to old and new
 * members. EndpointManager's GUID-to-endpoint map is read as shared state.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.adobjects.OUHandler;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.managenegine.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoint groups (DspEndpointGroups: GROUP_ID, GROUP_NAME, DESCRIPTION, SOURCE_ID, POLICY_ID,
 * IS_OU_GROUP, IS_DONE), whose endpoints (DspEndpointGroupMembers: GROUP_ID, ENDPOINT_ID) take
 * the group's policy. A group is made of chosen workstations (workstationsList, object GUIDs) or
 * of OUs (isOUCheck, selectionList of OU ids, kept in DspEndpointGroupOUs), whose workstations
 * are added as endpoints while licences last; a group with workstations left out for the licence
 * has the status dsp.endpoint.ou.license_limit_exceeded (DspGroupDetails).
 */
public class CustomGroupsHandler {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupsHandler.class.getName());
    private static final String TABLE = "DspEndpointGroups";
    private static final String MEMBERS = "DspEndpointGroupMembers";
    private static final String OUS = "DspEndpointGroupOUs";
    /**
     * Status written to DspGroupDetails when at least one workstation was left out because every
     * licence was taken.
     */
    private static final String LICENSE_LIMIT = "dsp.endpoint.ou.license_limit_exceeded";
    private static volatile CustomGroupsHandler instance;

    public static CustomGroupsHandler getInstance() {
        if (instance == null) {
            synchronized (CustomGroupsHandler.class) {
                if (instance == null) {
                    instance = new CustomGroupsHandler();
                }
            }
        }
        return instance;
    }

    /** The group's id, or -1 when no group has the name. */
    public long getGroupIdForName(String groupName) throws Exception {
        // The name is trimmed the same way saveGroupConfiguration trims it before storing, so a
        // lookup matches the stored form.
        Row row = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "GROUP_NAME"), EndPointCommonUtil.trimAdvanced(groupName), QueryConstants.EQUAL, false)).getRow(TABLE);
        return row == null ? -1L : (Long) row.get("GROUP_ID");
    }

    public Row getGroupRowForId(Long groupId) throws Exception {
        return CommonUtil.getPersistence().get(TABLE, idCriteria(groupId)).getRow(TABLE);
    }

    /** The group of the endpoint, or null. */
    public Row getGroupRowForEndpoint(Long endpointId) throws Exception {
        if (endpointId == null) {
            return null;
        }
        Row member = CommonUtil.getPersistence().get(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL)).getRow(MEMBERS);
        // With no member row the endpoint is in no group and null is returned; otherwise the
        // member's GROUP_ID leads to the group row.
        return member == null ? null : getGroupRowForId((Long) member.get("GROUP_ID"));
    }

    /** Object GUIDs of the groups' endpoints. */
    public HashSet<String> getEndpointGuidListForGroup(HashSet<Long> groupIds) throws Exception {
        HashSet<String> guids = new HashSet<String>();
        for (Long endpointId : getEndpointsForGroups(groupIds)) {
            Row row = EndpointManager.getInstance().getConfiguredComputerRow(endpointId);
            // Endpoints with no configured-computer row are skipped, so the set can be smaller
            // than the member count.
            if (row != null) {
                guids.add((String) row.get("OBJECT_GUID"));
            }
        }
        return guids;
    }

    /** The domain of the group: SOURCE_ID. */
    public HashMap<String, Object> getDomainDetailsForGroup(Long groupId) throws Exception {
        HashMap<String, Object> details = new HashMap<String, Object>();
        Row row = getGroupRowForId(groupId);
        if (row != null) {
            // An unknown group gives an empty map rather than null.
            details.put("SOURCE_ID", row.get("SOURCE_ID"));
        }
        return details;
    }

    /**
     * Adds (isNew) or changes (groupId) a group from groupName, groupDescription, policyId,
     * SOURCE_ID and its workstations or OUs. The result holds SUCCESS and the counts SuccessCount,
     * FailCount (left out for the licence) and ConfigFailCount.
     */
    public HashMap<String, Object> saveGroupConfiguration(JSONObject request) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            boolean isNew = request.getBoolean("isNew");
            boolean isOU = request.optBoolean("isOUCheck", false);
            // groupId is required only when editing; for a new group it is read from the added row
            // below.
            Long groupId = isNew ? null : request.getLong("groupId");
            DataObject dataObject;
            Row row;
            if (isNew) {
                dataObject = new WritableDataObject();
                row = new Row(TABLE);
            } else {
                // An id with no group row makes row null, so the first set below throws and the
                // result is SUCCESS false.
                dataObject = persistence.get(TABLE, idCriteria(groupId));
                row = dataObject.getRow(TABLE);
            }
            row.set("GROUP_NAME", EndPointCommonUtil.trimAdvanced(request.getString("groupName")));
            row.set("DESCRIPTION", request.optString("groupDescription", null));
            // A missing SOURCE_ID stores null, and that null is also what the OU workstation
            // search receives.
            row.set("SOURCE_ID", request.has("SOURCE_ID") ? request.getLong("SOURCE_ID") : null);
            // A missing or JSON-null policyId falls back to the default policy.
            row.set("POLICY_ID", request.has("policyId") && !request.isNull("policyId") ? request.getLong("policyId") : EndpointPolicyHandler.getInstance().getDefaultPolicyId());
            row.set("IS_OU_GROUP", isOU);
            // IS_DONE stays false until setMembers finishes and sets it true, so a group whose
            // member update threw is left not done.
            row.set("IS_DONE", Boolean.FALSE);
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
                // A new group has its id only after add, so it is read back from the row here; the
                // OU and member rows below need it.
                groupId = (Long) row.get("GROUP_ID");
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
            // Old OU rows are cleared for both kinds of group, so turning an OU group into a
            // workstation group drops its OUs.
            persistence.delete(new Criteria(Column.getColumn(OUS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
            Collection<String> guids;
            if (isOU) {
                // Put into a set, so a repeated OU id gives a single row.
                HashSet<Long> ouIds = new HashSet<Long>(EndPointCommonUtil.toLongList(request.getJSONArray("selectionList")));
                DataObject ouRows = new WritableDataObject();
                for (Long ouId : ouIds) {
                    Row ouRow = new Row(OUS);
                    ouRow.set("GROUP_ID", groupId);
                    ouRow.set("OU_ID", ouId);
                    ouRows.addRow(ouRow);
                }
                // An empty selection adds no OU rows.
                if (!ouRows.isEmpty()) {
                    persistence.add(ouRows);
                }
                guids = workstationsOfOUs(ouIds, (Long) row.get("SOURCE_ID"));
            } else {
                guids = new HashSet<String>();
                JSONArray list = request.optJSONArray("workstationsList");
                for (int i = 0; list != null && i < list.length(); i++) {
                    // Upper-cased, as isConfiguredGUID does before its lookup, so the GUIDs match
                    // the keys setMembers looks up.
                    guids.add(list.getString(i).toUpperCase());
                }
            }
            // SUCCESS is true once setMembers returns, even when some workstations were left out;
            // those show only in its counts.
            result.putAll(setMembers(groupId, guids, (Long) row.get("POLICY_ID")));
            result.put("groupId", groupId);
            result.put("SUCCESS", true);
        } catch (Exception ex) {
            // Any exception, including a missing required field such as groupName, gives SUCCESS
            // false instead of reaching the caller.
            LOGGER.log(Level.SEVERE, "ENDPOINT :: group not saved", ex);
            result.put("SUCCESS", false);
        }
        return result;
    }

    /** Deletes the selected groups (selectionList); their endpoints keep their own policy. */
    public HashMap<String, Object> deleteSelectedGroups(JSONObject request) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // A missing selectionList throws, and the exception reaches the caller, since this method
        // catches nothing.
        List<Long> ids = EndPointCommonUtil.toLongList(request.getJSONArray("selectionList"));
        Long[] idArray = ids.toArray(new Long[0]);
        Persistence persistence = CommonUtil.getPersistence();
        StringBuilder names = new StringBuilder();
        // Names are read before the delete so the audit log can list them comma-separated, e.g.
        // "A,B".
        Iterator<?> rows = persistence.get(TABLE, new Criteria(Column.getColumn(TABLE, "GROUP_ID"), idArray, QueryConstants.IN)).getRows(TABLE);
        while (rows.hasNext()) {
            names.append(names.length() == 0 ? "" : ",").append(((Row) rows.next()).get("GROUP_NAME"));
        }
        // Members are collected before their rows are deleted, so these endpoints can be sent
        // their new configuration afterwards.
        HashSet<Long> endpoints = getEndpointsForGroups(new HashSet<Long>(ids));
        // Member, OU and status rows are deleted first, and the group rows last.
        for (String table : new String[]{MEMBERS, OUS, "DspGroupDetails", TABLE}) {
            persistence.delete(new Criteria(Column.getColumn(table, "GROUP_ID"), idArray, QueryConstants.IN));
        }
        // Pushes device configuration to the former members, which now belong to no group.
        EndpointManager.getInstance().updateConfigurationInEndpoint(endpoints, ConfigurationType.DEVICES);
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.GROUP, EndpointTechnicianAction.DELETE, true, false,
                (HttpServletRequest) request.opt("HTTP_REQUEST"), names.toString());
        result.put("STATUS", true);
        return result;
    }

    /** OU groups take in the workstations that are now in their OUs. */
    public void refreshOUGroups() throws Exception {
        // Each OU group is rebuilt in turn; an exception in one stops the rest, as nothing is
        // caught here.
        Iterator<?> rows = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "IS_OU_GROUP"), Boolean.TRUE, QueryConstants.EQUAL)).getRows(TABLE);
        while (rows.hasNext()) {
            Row group = (Row) rows.next();
            Long groupId = (Long) group.get("GROUP_ID");
            // Uses the group's stored OUs, SOURCE_ID and POLICY_ID, so a refresh needs no request.
            setMembers(groupId, workstationsOfOUs(GroupCacheHandler.getOUIdListForGroup(groupId), (Long) group.get("SOURCE_ID")), (Long) group.get("POLICY_ID"));
        }
    }

    private static Collection<String> workstationsOfOUs(HashSet<Long> ouIds, Long sourceId) {
        // Joins the shared endpoint criteria with IS_DELETED not true, so computers marked deleted
        // are left out.
        Criteria criteria = EndPointUtil.getEndpointCriteria().and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        HashSet<String> guids = new HashSet<String>();
        for (String guid : OUHandler.getComputersRowListForOU(ouIds, sourceId, criteria).keySet()) {
            // Only the map's keys, the GUIDs, are used, upper-cased to match the other paths.
            guids.add(guid.toUpperCase());
        }
        return guids;
    }

    /** Makes the workstations the group's endpoints, configuring those that are not endpoints yet. */
    private HashMap<String, Object> setMembers(Long groupId, Collection<String> guids, Long policyId) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        // Old members are read before their rows are deleted, so endpoints that left the group
        // still get the configuration push at the end.
        HashSet<Long> before = getEndpointsForGroups(java.util.Collections.singleton(groupId));
        persistence.delete(new Criteria(Column.getColumn(MEMBERS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
        // A GUID found in this shared map is already an endpoint and needs no licence check or
        // agent setup.
        Map<String, Long> known = EndpointManager.getInstance().guidToId;
        // Read once. The licensed count, though, is read again for each new GUID, since each
        // addEndpoint may take a licence. With 10 licences and 9 used, the first new GUID is added
        // and licensed, and the next counts as FailCount.
        int licenseCount = EndpointLicenseNotifier.getInstance().getLicenseCount();
        int success = 0;
        int licenseFail = 0;
        int configFail = 0;
        DataObject members = new WritableDataObject();
        HashSet<Long> after = new HashSet<Long>();
        for (String guid : guids) {
            Long endpointId = known.get(guid);
            if (endpointId == null) {
                if (EndpointDevicesHandler.getInstance().getLicensedCount() >= licenseCount) {
                    licenseFail++;
                    continue;
                }
                try {
                    // Configures the endpoint module on the workstation's agent. Any exception
                    // here or in addEndpoint adds to ConfigFailCount and skips the GUID.
                    Long agentId = AgentManager.getInstance().configureAgent(guid, EndpointConstants.MODULE_ID, Boolean.TRUE);
                    AgentObject agent = AgentManager.getInstance().getAgentObject(agentId);
                    // A new endpoint gets the group's policy; an endpoint that already existed
                    // only gets a member row, and its own POLICY_ID is not changed here.
                    endpointId = EndpointDevicesHandler.getInstance().addEndpoint(agentId, agent.getAgentName(), guid, agent.getSourceID(), policyId);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "ENDPOINT :: workstation " + guid + " not configured", ex);
                    configFail++;
                    continue;
                }
            }
            Row member = new Row(MEMBERS);
            member.set("GROUP_ID", groupId);
            member.set("ENDPOINT_ID", endpointId);
            members.addRow(member);
            after.add(endpointId);
            success++;
        }
        if (!members.isEmpty()) {
            // All member rows are added in one call, and only when there is at least one.
            persistence.add(members);
        }
        // The status row is deleted and added again, so each run leaves one fresh row for the
        // group.
        persistence.delete(new Criteria(Column.getColumn("DspGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL));
        Row status = new Row("DspGroupDetails");
        status.set("GROUP_ID", groupId);
        // Null clears an earlier licence message once every workstation fits.
        status.set("STATUS_MESSAGE", licenseFail > 0 ? LICENSE_LIMIT : null);
        DataObject statusObject = new WritableDataObject();
        statusObject.addRow(status);
        persistence.add(statusObject);
        DataObject groupObject = persistence.get(TABLE, idCriteria(groupId));
        Row group = groupObject.getRow(TABLE);
        // The group is read again by id rather than taken from the caller, so refreshOUGroups can
        // use this too.
        group.set("IS_DONE", Boolean.TRUE);
        groupObject.updateRow(group);
        persistence.update(groupObject);
        // Old and new members together: before {1,2} and after {2,3} pushes to {1,2,3}, so removed
        // endpoints also get their new configuration.
        after.addAll(before);
        EndpointManager.getInstance().updateConfigurationInEndpoint(after, ConfigurationType.DEVICES);
        HashMap<String, Object> counts = new HashMap<String, Object>();
        counts.put("SuccessCount", success);
        counts.put("FailCount", licenseFail);
        counts.put("ConfigFailCount", configFail);
        return counts;
    }

    private static HashSet<Long> getEndpointsForGroups(Collection<Long> groupIds) throws Exception {
        HashSet<Long> endpoints = new HashSet<Long>();
        // Returns early so no IN criteria is built from an empty array.
        if (groupIds.isEmpty()) {
            return endpoints;
        }
        Iterator<?> rows = CommonUtil.getPersistence().get(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "GROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN)).getRows(MEMBERS);
        while (rows.hasNext()) {
            endpoints.add((Long) ((Row) rows.next()).get("ENDPOINT_ID"));
        }
        return endpoints;
    }

    private static Criteria idCriteria(Long groupId) {
        return new Criteria(Column.getColumn(TABLE, "GROUP_ID"), groupId, QueryConstants.EQUAL);
    }
}
