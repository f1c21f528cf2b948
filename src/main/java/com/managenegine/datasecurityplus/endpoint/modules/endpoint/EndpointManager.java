package com.managenegine.datasecurityplus.endpoint.modules.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The configured endpoints (DspEndpointDetails). An endpoint is a workstation whose agent runs the
 * endpoint module; its id is the agent's id. The maps from object GUID and from agent id to
 * endpoint id are filled from the table and kept as endpoints are added or removed.
 */
public class EndpointManager {

    private static final Logger LOGGER = Logger.getLogger(EndpointManager.class.getName());

    public static final Map<String, Long> guidToId = new ConcurrentHashMap<String, Long>();
    public static final Map<Long, Long> endpointAgentMap = new ConcurrentHashMap<Long, Long>();

    private static volatile EndpointManager instance;

    public static EndpointManager getInstance() {
        if (instance == null) {
            synchronized (EndpointManager.class) {
                if (instance == null) {
                    EndpointManager manager = new EndpointManager();
                    manager.reload();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /** Reads the maps again from the table. */
    public void reload() {
        try {
            Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointDetails", (Criteria) null).getRows("DspEndpointDetails");
            guidToId.clear();
            endpointAgentMap.clear();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                register((Long) row.get("ENDPOINT_ID"), (String) row.get("OBJECT_GUID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: endpoints not loaded", ex);
        }
    }

    public void register(Long endpointId, String objectGuid) {
        if (objectGuid != null) {
            guidToId.put(objectGuid.toUpperCase(), endpointId);
        }
        endpointAgentMap.put(endpointId, endpointId);
    }

    public void unregister(Long endpointId) {
        guidToId.values().remove(endpointId);
        endpointAgentMap.remove(endpointId);
    }

    /** The agent of the endpoint, or null when it cannot be had. */
    public AgentObject getAgentObject(Long endpointId) {
        try {
            return AgentManager.getInstance().getAgentObject(endpointId);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "ENDPOINT :: no agent for endpoint " + endpointId, ex);
            return null;
        }
    }

    /** The endpoint's row (ENDPOINT_NAME, SOURCE_ID, POLICY_ID, ...), or null. */
    public Row getConfiguredComputerRow(Long endpointId) throws Exception {
        if (endpointId == null) {
            return null;
        }
        return CommonUtil.getPersistence().get("DspEndpointDetails",
                new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL)).getRow("DspEndpointDetails");
    }

    /** The ids of the configured endpoints among the object GUIDs; others are left out. */
    public JSONArray getIdListFromGuidList(JSONArray guids) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < guids.length(); i++) {
            Long id = guidToId.get(guids.getString(i).toUpperCase());
            if (id != null) {
                ids.put(id);
            }
        }
        return ids;
    }

    /**
     * Asks the endpoints' agents to fetch their configuration again; an agent that cannot be
     * reached gets it at its next sync.
     */
    public void updateConfigurationInEndpoint(HashSet<Long> endpointIds, ConfigurationType type) {
        if (endpointIds == null) {
            return;
        }
        for (Long endpointId : endpointIds) {
            try {
                AgentObject agent = getAgentObject(endpointId);
                if (agent != null) {
                    agent.syncConfigurationForModule(AgentObject.ENP_MODULE_ID);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "ENDPOINT :: " + type + " configuration not sent to endpoint " + endpointId, ex);
            }
        }
    }
}
