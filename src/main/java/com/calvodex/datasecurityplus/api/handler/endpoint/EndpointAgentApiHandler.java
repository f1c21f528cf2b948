/*
 * Receives calls from endpoint agents: event reports, which are queued for collection, and
 * configuration pulls, which refresh the agent's sync time and return its endpoint configuration.
 * Both entry points first check the caller by comparing the UID header with the UID stored for the
 * agent named in the AgentId header. A caller that fails this check gets no processing and nothing
 * is written to its response. The module id used for sync-time updates is a static field set when
 * the singleton is built.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.modules.agent.EndpointConfigurationHandler;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection.EndpointEventCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class EndpointAgentApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Holds 0 until the constructor replaces it with the looked-up module id.
     */
    private static Long moduleID = 0L;
    private static volatile EndpointAgentApiHandler instance = null;

    public static EndpointAgentApiHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointApiHandler.class) {
                if (instance == null) {
                    instance = new EndpointAgentApiHandler();
                }
            }
        }
        return instance;
    }

    private EndpointAgentApiHandler() {
        // Writes a static field from the constructor, which runs once because it is only invoked
        // from getInstance under the lock.
        moduleID = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:4");
    }

    /**
     * Returns true only when the UID header parses and equals the stored UID of the agent found by
     * AgentId. A missing or empty UID gives false without touching the agent. A missing or
     * non-numeric AgentId, a non-numeric UID, or a null agent lookup while a UID is present all
     * throw inside the try and end as false.
     */
    private boolean checkIfDataIsFromValidAgent(HttpServletRequest request){
        boolean isValid = Boolean.FALSE;
        try {
            String agentversion = request.getHeader("FapAgentVer");
            String agentName = request.getHeader("AgentName");
            String domainname = request.getHeader("DomainName");
            String uidString = request.getHeader("UID");
            Long agentID = Long.parseLong(request.getHeader("AgentId"));
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            Long uid = null;
            if (uidString != null && !uidString.isEmpty()) {
                uid = Long.parseLong(uidString);
            }
            if (uid != null && uid.equals(agentObject.getAgentUID())) {
                isValid = Boolean.TRUE;
            }
        } catch (Exception ex) {
            // The same message is logged for every failure and the exception itself is not
            // recorded.
            logger.log(Level.SEVERE, "Agent uid mismatch rejecting agent data");
        }
        return isValid;
    }

    public void endpointAgentDataHandler(HttpServletRequest request, HttpServletResponse response){
        InputStream in = null;
        try {
            // For a rejected caller the body is never read and the response is left empty.
            if(checkIfDataIsFromValidAgent(request)){
                in = request.getInputStream();
                String body = IOUtils.toString(in);
                JSONObject packet = new JSONObject(body);
                JSONObject metaData = new JSONObject();
                HashMap<String, Object> dataMap = new HashMap<>();
                // Report_Data is required: if it is absent, getJSONObject throws, the error is
                // logged and nothing is queued.
                JSONObject reportData = packet.getJSONObject("Report_Data");
                // Meta_Data is optional and defaults to an empty object, so the queued map always
                // carries the key.
                if(packet.has("Meta_Data")){
                    metaData = packet.getJSONObject("Meta_Data");
                }
                dataMap.put("Report_Data", reportData);
                dataMap.put("Meta_Data", metaData);
                // ProfileType is lifted to the top level of the map, and a report without it
                // throws before queuing.
                dataMap.put("ProfileType", reportData.get("ProfileType"));
                EndpointEventCollector.getInstance().addEventsInQueue(dataMap);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "EndpointAgentDataHandler Exception: ", ex);
        } finally {
            // The stream is closed only if it was opened, which happens only after validation
            // passed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "error while closing input stream", e);
            }
        }
    }

    public void endpointAgentConfigurationHandler(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            if(checkIfDataIsFromValidAgent(request)){
                // AgentId is parsed again here; validation has already shown that it parses.
                Long agentID = Long.parseLong(request.getHeader("AgentId"));
                AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
                // The sync-time update is skipped if the lookup yields null, but the configuration
                // is still sent.
                if(agentObj != null){
                    agentObj.updateSyncTimeForModule(moduleID, Boolean.TRUE);
                }
                logger.log(Level.INFO, "EndpointAgentApiHandler updatedSyncTimeForEndpoint : {0}", agentID);
                // The Long stored for this agent in EndpointManager's endpointAgentMap selects the
                // configuration. Its string form is the reply, and any failure is logged with no
                // reply written.
                JsonResponse.getInstance().sendResponse(response,
                        EndpointConfigurationHandler.getInstance().getEndpointConfiguration((Long) EndpointManager.getInstance().endpointAgentMap.get(agentID)).toString());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "EndpointAgentDataHandler Exception: ", ex);
        }
    }
}
