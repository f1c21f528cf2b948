/*
 * Handles endpoints that an agent adds by itself. configureEndpoint hands the agent's id, name and
 * source id, together with the GUID, to EndpointDevicesHandler.addEndpoint. addAutoInstallEndpoint
 * flags the endpoint's DspEndpointDetails row with IS_AUTO_INSTALLED, and
 * getAutoInstalledEptGUIDsSize counts the flagged rows. isGuidExists looks the GUID up in
 * EndpointManager's guidToId map.
 */
package com.managenegine.datasecurityplus.endpoint.modules.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Endpoints that configured themselves: an agent installed on a workstation asks to be an
 * endpoint, and is added with the default policy while licences last.
 */
public class EndpointAutoInstallManager {

    private static final Logger LOGGER = Logger.getLogger(EndpointAutoInstallManager.class.getName());
    private static volatile EndpointAutoInstallManager instance;

    public static EndpointAutoInstallManager getInstance() {
        if (instance == null) {
            synchronized (EndpointAutoInstallManager.class) {
                if (instance == null) {
                    instance = new EndpointAutoInstallManager();
                }
            }
        }
        return instance;
    }

    /** Number of endpoints that were added by their agents. */
    public static int getAutoInstalledEptGUIDsSize() throws Exception {
        // Counts the DspEndpointDetails rows whose IS_AUTO_INSTALLED is true.
        return CommonUtil.getPersistence().get("DspEndpointDetails",
                new Criteria(Column.getColumn("DspEndpointDetails", "IS_AUTO_INSTALLED"), Boolean.TRUE, QueryConstants.EQUAL)).size("DspEndpointDetails");
    }

    public static boolean isGuidExists(String guid) {
        // The GUID is upper-cased before the lookup, so it is matched against the map's keys in
        // upper case; a null GUID gives false.
        return guid != null && EndpointManager.getInstance().guidToId.containsKey(guid.toUpperCase());
    }

    /** Adds the agent's workstation as an endpoint with the default policy. */
    public void configureEndpoint(AgentObject agentObject, String guid, String domainName, HttpServletRequest request) throws Exception {
        // The last argument of addEndpoint is passed as null, and domainName appears only in the
        // log line.
        EndpointDevicesHandler.getInstance().addEndpoint(agentObject.getAgentID(), agentObject.getAgentName(), guid, agentObject.getSourceID(), null);
        LOGGER.log(Level.INFO, "ENDPOINT :: {0} of {1} configured by its agent", new Object[]{agentObject.getAgentName(), domainName});
    }

    /** Marks the endpoint as added by its agent. */
    public void addAutoInstallEndpoint(Long endpointId, String serverName, String guid) throws Exception {
        // A null id returns without a query.
        if (endpointId == null) {
            return;
        }
        DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointDetails",
                new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("DspEndpointDetails");
        // When the endpoint has no details row, nothing is changed and no error is raised.
        if (row != null) {
            row.set("IS_AUTO_INSTALLED", Boolean.TRUE);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
    }
}
