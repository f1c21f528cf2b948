/*
 * Records workstations as endpoints, changes their policy, and enables, disables or deletes them.
 * It keeps EndpointManager's GUID-to-id map in step through register and unregister.
 * saveEndpointConfiguration takes new workstations through these steps: skip those already known,
 * count those beyond the licence as FailCount, configure the agent, then call addEndpoint.
 * Endpoints that were added or changed are then sent their device configuration through
 * EndpointManager. The licence decision is taken per endpoint from the IS_LICENSED rows, counted
 * from the table each time.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured endpoints (DspEndpointDetails: ENDPOINT_ID, ENDPOINT_NAME, OBJECT_GUID,
 * SOURCE_ID, POLICY_ID, IS_ENABLED, IS_LICENSED, IS_AUTO_INSTALLED, ADDED_TIME). Adding a
 * workstation configures its agent for the endpoint module; only as many endpoints as the licence
 * allows are licensed.
 */
public class EndpointDevicesHandler {

    private static final Logger LOGGER = Logger.getLogger(EndpointDevicesHandler.class.getName());
    private static final String TABLE = "DspEndpointDetails";
    private static volatile EndpointDevicesHandler instance;

    public static EndpointDevicesHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointDevicesHandler.class) {
                if (instance == null) {
                    instance = new EndpointDevicesHandler();
                }
            }
        }
        return instance;
    }

    public static boolean isConfiguredGUID(String objectGUID) {
        // The GUID is upper-cased before the map lookup, so its case in a request does not matter;
        // null is never configured.
        return objectGUID != null && EndpointManager.getInstance().guidToId.containsKey(objectGUID.toUpperCase());
    }

    public boolean isEndpointConfigured() throws Exception {
        // True when at least one endpoint row exists, whatever its state.
        return !CommonUtil.getPersistence().get(TABLE, (Criteria) null).isEmpty();
    }

    /** The endpoints' ids in the order they were added. */
    public List<Long> getEndpointIds() throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
        // Ties on ADDED_TIME are broken by ENDPOINT_ID, both ascending.
        dataObject.sortRows(TABLE, new SortColumn(TABLE, "ADDED_TIME", true), new SortColumn(TABLE, "ENDPOINT_ID", true));
        List<Long> ids = new ArrayList<Long>();
        Iterator<?> rows = dataObject.getRows(TABLE);
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("ENDPOINT_ID"));
        }
        return ids;
    }

    public int getLicensedCount() throws Exception {
        // Counted from the table on each call, so an endpoint added just before is included.
        return CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "IS_LICENSED"), Boolean.TRUE, QueryConstants.EQUAL)).size(TABLE);
    }

    public void setLicensed(Long endpointId, boolean licensed) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, idCriteria(endpointId));
        Row row = dataObject.getRow(TABLE);
        // Writes only when the flag differs; an unknown endpoint is ignored.
        if (row != null && !Boolean.valueOf(licensed).equals(row.get("IS_LICENSED"))) {
            row.set("IS_LICENSED", licensed);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /** Records the agent's workstation as an endpoint, licensed while licences last. */
    public synchronized Long addEndpoint(Long agentId, String name, String objectGUID, Long sourceId, Long policyId) throws Exception {
        // The method is synchronized, so two calls cannot both see a licensed count below the
        // limit and both take the last licence.
        if (isConfiguredGUID(objectGUID)) {
            // A known GUID returns its existing id and writes nothing, so repeated calls give the
            // same id.
            return EndpointManager.getInstance().guidToId.get(objectGUID.toUpperCase());
        }
        Row row = new Row(TABLE);
        // The endpoint id is the agent's id, so one value names both.
        row.set("ENDPOINT_ID", agentId);
        row.set("ENDPOINT_NAME", name);
        row.set("OBJECT_GUID", objectGUID);
        row.set("SOURCE_ID", sourceId);
        row.set("POLICY_ID", policyId == null ? EndpointPolicyHandler.getInstance().getDefaultPolicyId() : policyId);
        row.set("IS_ENABLED", Boolean.TRUE);
        // Licensed only while the current count is under the limit: 4 of 5 used gives true, 5 of 5
        // gives false. The row is added either way.
        row.set("IS_LICENSED", getLicensedCount() < EndpointLicenseNotifier.getInstance().getLicenseCount());
        row.set("IS_AUTO_INSTALLED", Boolean.FALSE);
        row.set("ADDED_TIME", System.currentTimeMillis());
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        // Registered only after the row is added, so the GUID map names endpoints that are stored.
        EndpointManager.getInstance().register(agentId, objectGUID);
        return agentId;
    }

    /**
     * Adds the workstations of workstationsList (object GUIDs) as endpoints with the policy of
     * policyId, or, with endpointId, changes that endpoint's policy. The result holds status and
     * the counts of added endpoints (SuccessCount), of those beyond the licence (FailCount) and of
     * those that could not be configured (ConfigFailCount).
     */
    public HashMap<String, Object> saveEndpointConfiguration(JSONObject request) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // A missing or JSON-null policyId stays null. addEndpoint then uses the default policy,
        // while the single-endpoint change stores null as POLICY_ID.
        Long policyId = request.has("policyId") && !request.isNull("policyId") ? request.getLong("policyId") : null;
        HashSet<Long> changed = new HashSet<Long>();
        int success = 0;
        int licenseFail = 0;
        int configFail = 0;
        // An endpointId selects the policy-change path, and workstationsList is then ignored.
        if (request.has("endpointId")) {
            Long endpointId = request.getLong("endpointId");
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, idCriteria(endpointId));
            Row row = dataObject.getRow(TABLE);
            if (row == null) {
                // Thrown to the caller, since this path is not inside a try.
                throw new Exception("No endpoint " + endpointId);
            }
            row.set("POLICY_ID", policyId);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            changed.add(endpointId);
            success++;
        } else {
            JSONArray guids = request.optJSONArray("workstationsList");
            int licenseCount = EndpointLicenseNotifier.getInstance().getLicenseCount();
            for (int i = 0; guids != null && i < guids.length(); i++) {
                String guid = guids.getString(i).toUpperCase();
                // A known workstation is skipped without counting in any of the three totals.
                if (isConfiguredGUID(guid)) {
                    continue;
                }
                // Read again on each pass, since each addEndpoint may have taken a licence.
                if (getLicensedCount() >= licenseCount) {
                    licenseFail++;
                    continue;
                }
                try {
                    Long agentId = AgentManager.getInstance().configureAgent(guid, EndpointConstants.MODULE_ID, Boolean.TRUE);
                    AgentObject agent = AgentManager.getInstance().getAgentObject(agentId);
                    // addEndpoint checks the GUID again under its lock, so a workstation added
                    // meanwhile returns its existing id.
                    changed.add(addEndpoint(agentId, agent.getAgentName(), guid, agent.getSourceID(), policyId));
                    success++;
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "ENDPOINT :: workstation " + guid + " not configured", ex);
                    configFail++;
                }
            }
        }
        // Only endpoints actually added or changed are sent their configuration; the set is empty
        // when nothing changed.
        EndpointManager.getInstance().updateConfigurationInEndpoint(changed, ConfigurationType.DEVICES);
        // status is false when any workstation could not be configured; licence shortfalls alone
        // leave it true.
        result.put("status", configFail == 0);
        result.put("SuccessCount", success);
        result.put("FailCount", licenseFail);
        result.put("ConfigFailCount", configFail);
        return result;
    }

    /**
     * Enables, disables or removes the selected endpoints (operation, selectionList). Removing one
     * takes the endpoint module off its agent.
     */
    public HashMap<String, Object> operateOnDevices(JSONObject request) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        String operation = request.getString("operation");
        List<Long> ids = EndPointCommonUtil.toLongList(request.getJSONArray("selectionList"));
        boolean status = true;
        for (Long endpointId : ids) {
            try {
                if ("delete".equalsIgnoreCase(operation)) {
                    // The module is taken off the agent first. If that throws, the rows stay, the
                    // failure is logged, and STATUS becomes false.
                    AgentManager.getInstance().deleteModule(endpointId, EndpointConstants.MODULE_ID);
                    CommonUtil.getPersistence().delete(idCriteria(endpointId));
                    // The endpoint's group member rows are deleted as well, so no group keeps the
                    // deleted endpoint.
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspEndpointGroupMembers", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
                    // Removes the endpoint from EndpointManager's map, which isConfiguredGUID and
                    // addEndpoint consult.
                    EndpointManager.getInstance().unregister(endpointId);
                } else if ("enable".equalsIgnoreCase(operation) || "disable".equalsIgnoreCase(operation)) {
                    DataObject dataObject = CommonUtil.getPersistence().get(TABLE, idCriteria(endpointId));
                    Row endpoint = dataObject.getRow(TABLE);
                    // True for enable and false for disable, with case ignored as in the test
                    // above.
                    endpoint.set("IS_ENABLED", "enable".equalsIgnoreCase(operation));
                    dataObject.updateRow(endpoint);
                    CommonUtil.getPersistence().update(dataObject);
                    HashSet<Long> one = new HashSet<Long>();
                    one.add(endpointId);
                    // Each endpoint is pushed on its own, inside its try, so one failure does not
                    // hold back the others.
                    EndpointManager.getInstance().updateConfigurationInEndpoint(one, ConfigurationType.DEVICES);
                } else {
                    // An unknown operation fails every id in turn through the catch, leaving
                    // STATUS false.
                    throw new IllegalArgumentException("Unknown operation " + operation);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ENDPOINT :: " + operation + " of endpoint " + endpointId + " failed", ex);
                // One failure sets STATUS false, but the loop goes on with the remaining ids.
                status = false;
            }
        }
        result.put("STATUS", status);
        return result;
    }

    private static Criteria idCriteria(Long endpointId) {
        return new Criteria(Column.getColumn(TABLE, "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL);
    }
}
