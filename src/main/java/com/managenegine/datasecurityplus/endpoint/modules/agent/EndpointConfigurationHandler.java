/*
 * Assembles, for one endpoint, the JSON its agent runs with: the enabled flag and the policy,
 * which is the group's when the endpoint is in a group. It adds the policy's enabled audit,
 * removable storage, file copy and block-executable profiles with their settings, its incident
 * profiles and the stored USB alert settings. It also adds every blacklisted device name and the
 * paths of the endpoint's enabled folders. getEndpointConfiguration builds this once through build
 * and the profiles helper and keeps it in a map keyed by endpoint id. invalidate drops one entry,
 * and setUsbEnabledForAlerts drops all of them, since every configuration carries the USB alert
 * settings.
 */
package com.managenegine.datasecurityplus.endpoint.modules.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.applicationcontrol.BlockExecutableDBHandler;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.managenegine.datasecurityplus.endpoint.constants.CONFIG_TYPE;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration an endpoint's agent runs with: the profiles of its policy (the group's policy
 * for a group member), the blocked devices, its folders and the alert profiles that act on USB
 * devices. It is built on first request and kept until the settings behind it change.
 */
public class EndpointConfigurationHandler {

    /**
     * Name of the system parameter that holds the USB alert settings as JSON text;
     * setUsbEnabledForAlerts writes it and build reads it.
     */
    private static final String USB_ALERTS_PARAM = "EndpointUsbEnabledAlerts";
    private static volatile EndpointConfigurationHandler instance;
    /**
     * Built configurations by endpoint id; callers receive the cached object itself, so changing a
     * returned configuration changes what later callers get.
     */
    private final Map<Long, JSONObject> configurations = new ConcurrentHashMap<Long, JSONObject>();

    public static EndpointConfigurationHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointConfigurationHandler.class) {
                if (instance == null) {
                    instance = new EndpointConfigurationHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The next getEndpointConfiguration for this endpoint builds the configuration afresh.
     */
    public void invalidate(Long endpointId) {
        configurations.remove(endpointId);
    }

    /** Keeps the alert profiles (incident id to its USB settings) whose responses act on USB devices. */
    public void setUsbEnabledForAlerts(JSONObject usbEnabledIncidents) {
        FAPPersUtil.updateSyMParameter(USB_ALERTS_PARAM, usbEnabledIncidents.toString());
        // Cleared after the parameter is stored, so any rebuild reads the new settings; every
        // cached configuration is dropped because each one holds them.
        configurations.clear();
    }

    public JSONObject getEndpointConfiguration(Long endpointId) throws Exception {
        // Checked before the lookup, since ConcurrentHashMap rejects a null key.
        if (endpointId == null) {
            throw new Exception("No endpoint for the agent");
        }
        JSONObject configuration = configurations.get(endpointId);
        // The lookup and the put are separate steps, so two first requests at the same time may
        // both build, and the later put replaces the earlier result.
        if (configuration == null) {
            configuration = build(endpointId);
            configurations.put(endpointId, configuration);
        }
        return configuration;
    }

    private JSONObject build(Long endpointId) throws Exception {
        Row endpoint = EndpointManager.getInstance().getConfiguredComputerRow(endpointId);
        if (endpoint == null) {
            throw new Exception("No endpoint " + endpointId);
        }
        Row group = CustomGroupsHandler.getInstance().getGroupRowForEndpoint(endpointId);
        // A group row wins even when its POLICY_ID is null; for example, a grouped endpoint with
        // its own policy 5, in a group without a policy, gets no policy.
        Long policyId = (Long) (group != null ? group.get("POLICY_ID") : endpoint.get("POLICY_ID"));
        JSONObject configuration = new JSONObject();
        configuration.put("ENDPOINT_ID", endpointId);
        // Both flags must be Boolean.TRUE, and a null flag counts as false.
        configuration.put("IS_ENABLED", Boolean.TRUE.equals(endpoint.get("IS_ENABLED")) && Boolean.TRUE.equals(endpoint.get("IS_LICENSED")));
        // JSONObject.NULL keeps the key present, since a put with a plain null would remove it.
        configuration.put("POLICY_ID", policyId == null ? JSONObject.NULL : policyId);
        configuration.put("AUDIT_PROFILES", profiles("DspEndpointAuditProfiles", policyId, "AUDIT"));
        configuration.put("REMOVABLE_STORAGE_PROFILES", profiles("DspEndpointRSProfiles", policyId, "REMOVABLE_STORAGE"));
        configuration.put("FILE_COPY_PROFILES", profiles("DspEndpointFileCopyProfiles", policyId, "FILE_COPY"));
        JSONArray blockExe = profiles("DspEndpointBlockExeProfiles", policyId, "BLOCK_EXE");
        for (int i = 0; i < blockExe.length(); i++) {
            JSONObject profile = blockExe.getJSONObject(i);
            // Each block-executable profile gains EXE_DETAILS, which holds the application rules
            // read from that profile's data object for CONFIG_TYPE.NON_ENDPOINT.
            profile.put("EXE_DETAILS", BlockExecutableDBHandler.getInstance().getApplicationRulesFromDataObject(
                    BlockExecutableDBHandler.getInstance().getDataObjectForBlockExeProfile(profile.getLong("PROFILE_ID")), CONFIG_TYPE.NON_ENDPOINT));
        }
        configuration.put("BLOCK_EXE_PROFILES", blockExe);
        JSONArray incidents = new JSONArray();
        // Incident profiles come from getIncidentConfiguration and are not passed through the
        // IS_ENABLED filter that profiles applies to the other kinds.
        for (Long incidentId : EndPointCommonUtil.getPolicyProfiles(policyId, "INCIDENT")) {
            incidents.put(new JSONObject(DspIncidentsHandler.getInstance().getIncidentConfiguration(incidentId, EndpointConstants.MODULE_ID, true)));
        }
        configuration.put("INCIDENT_PROFILES", incidents);
        String usbAlerts = FAPPersUtil.getSyMParameter(USB_ALERTS_PARAM);
        // An absent parameter yields an empty object, so the key is always present.
        configuration.put("USB_ENABLED_ALERTS", usbAlerts == null ? new JSONObject() : new JSONObject(usbAlerts));
        JSONArray devices = new JSONArray();
        // The null criteria reads all rows, so every endpoint gets the same device list.
        Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointBlackListedDevices", (Criteria) null).getRows("DspEndpointBlackListedDevices");
        while (rows.hasNext()) {
            devices.put(((Row) rows.next()).get("DEVICE_NAME"));
        }
        configuration.put("BLACKLISTED_DEVICES", devices);
        JSONArray folders = new JSONArray();
        for (HashMap<String, Object> folder : EndpointFoldersHandler.getInstance().getObjects(endpointId)) {
            // Only folders whose IS_ENABLED is Boolean.TRUE are sent, and only their paths.
            if (Boolean.TRUE.equals(folder.get("IS_ENABLED"))) {
                folders.put(folder.get("FOLDER_PATH"));
            }
        }
        configuration.put("FOLDERS", folders);
        return configuration;
    }

    /** The enabled profiles of the kind that the policy takes, each with its settings. */
    private static JSONArray profiles(String table, Long policyId, String kind) throws Exception {
        // Returns an empty array without a query when the policy lists no profiles of this kind,
        // so no IN criteria is built from an empty list.
        JSONArray profiles = new JSONArray();
        java.util.List<Long> ids = EndPointCommonUtil.getPolicyProfiles(policyId, kind);
        if (ids.isEmpty()) {
            return profiles;
        }
        // A row must match both the IN on the policy's profile ids and the IS_ENABLED check.
        Iterator<?> rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "PROFILE_ID"), ids.toArray(new Long[0]), QueryConstants.IN)
                .and(new Criteria(Column.getColumn(table, "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL))).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject profile = new JSONObject();
            profile.put("PROFILE_ID", row.get("PROFILE_ID"));
            profile.put("PROFILE_NAME", row.get("PROFILE_NAME"));
            // A missing type is kept as JSONObject.NULL so that the key stays present.
            profile.put("PROFILE_TYPE_ID", row.get("PROFILE_TYPE_ID") == null ? JSONObject.NULL : row.get("PROFILE_TYPE_ID"));
            String settings = (String) row.get("CONFIGURATION");
            // CONFIGURATION is stored as JSON text and sent parsed; a null column becomes an empty
            // object.
            profile.put("CONFIGURATION", settings == null ? new JSONObject() : new JSONObject(settings));
            profiles.put(profile);
        }
        return profiles;
    }
}
