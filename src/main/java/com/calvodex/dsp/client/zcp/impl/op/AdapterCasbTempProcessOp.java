/*
 * Takes CASB proxy report uploads from agents and queues them for event collection. The static
 * initializer registers an instance with ImplSwitcher under AdapterCasbTempProcessBase when the
 * class is initialized. processProxyData refuses data while event collection is stopped, then
 * validates the agent's parameters to resolve its WebGateway. It wraps REPORT_DATA with LOG_TYPE
 * and location details: non-empty JSON arrays go to CasbDataCollector's queue, empty arrays only
 * refresh the gateway's dummy data time, and other text is dumped to file as invalid. The final
 * response reports status, which becomes true only when the try block finishes.
 */
package com.calvodex.dsp.client.zcp.impl.op;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.eventcollection.CasbUpdateLastDataTime;
import com.calvodex.dsp.casb.exception.CasbException;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCasbTempProcessBase;
import com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.me.dsp.casb.op.component.eventcollection.CasbDataCollector;
import com.me.dsp.casb.op.component.eventcollection.CasbDumpToFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class AdapterCasbTempProcessOp implements AdapterCasbTempProcessBase{

    private static final Logger LOGGER = Logger.getLogger(AdapterCasbTempProcessOp.class.getSimpleName());

    static {
        ImplSwitcher.subscribe(AdapterCasbTempProcessBase.class, new AdapterCasbTempProcessOp());
    }
    
    @Override
    public void processProxyData(HttpServletRequest request, HttpServletResponse response) {

        if (EventCollectionStatus.getInstance().isEventCollectionStopped()) {
            try {
                // 419: insufficient space on resource
                response.sendError(419, "Disk Space Reached threshold limit, So we Stopped event collection until disk space is above threshold value");
            } catch (IOException e1) {
                LOGGER.log(Level.SEVERE, "Exception while sending SC_INSUFFICIENT_SPACE_ON_RESOURCE status to agent", e1);
            }
            // Returning here skips CasbAgentRest.response, so the agent receives only the 419
            // error.
            return;
        }
        WebGateway gateway = null;
        boolean status = false;
        // This flag is cleared just before the deliberate throw for a disabled gateway. The
        // generic catch then logs only the message, without a stack trace, and dumps nothing.
        boolean unExpectedException = true;
        String alias = null;
        String hostName = null;
        String agentversion = null;
        String proxyDataStr = "";
        try {
            agentversion = request.getHeader("AGENT_VERSION");
            hostName = request.getHeader("HOST_NAME");
            Map<String, String> parameters = CasbAgentRest.getInstance().parseParams(request, null);
            alias = parameters.get("AGENT_ALIAS");
            gateway = CasbAgentRest.getInstance().validateReq(parameters, response, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            if (!gateway.config().isEnabled()) {
                unExpectedException = false;
                throw new NoSuchElementException("Gateway Server Not Configured");
            }
            List<String> params = Arrays.asList("REPORT_DATA");
            Map<String, String> paramMap = CasbAgentRest.getInstance().parseParams(request, params);
            proxyDataStr = paramMap.get("REPORT_DATA");
            String logType = parameters.get("LOG_TYPE");

            Map<String, Object> dataMap = new HashMap<>();
            // When the agent sends no LOG_TYPE, the data is tagged "casbraw".
            dataMap.put("LOG_TYPE", logType == null ? "casbraw" : logType);
            HashMap<String, Object> locationdetailsMap = new HashMap<>();
            locationdetailsMap.put("AGENT_ALIAS", alias);
            locationdetailsMap.put("AGENT_VERSION", agentversion);
            locationdetailsMap.put("servername", hostName);
            locationdetailsMap.put("serverid", gateway.config().sourceID());
            dataMap.put("locationData", locationdetailsMap);
            // Only the outer brackets are checked. For example, "[x]" passes this test, but the
            // JSONArray constructor throws, so the raw text is logged and dumped by the generic
            // catch. A null report falls to the else branch.
            if (proxyDataStr != null && proxyDataStr.startsWith("[") && proxyDataStr.endsWith("]")) {
                JSONArray proxydata = new JSONArray(proxyDataStr);
                dataMap.put("Report_Data", proxydata);
                if (proxydata.length() != 0) {
                    CasbDataCollector.addToQueue(dataMap);
                    // The last-data time moves only when records are queued. An empty array
                    // updates just the gateway's dummy data time.
                    CasbUpdateLastDataTime.updateLastDataTime(gateway, System.currentTimeMillis());
                } else {
                    gateway.syncStatus().updateDummyDataTime(System.currentTimeMillis());
                }
            } else {
                dataMap.put("Report_Data", proxyDataStr);
                CasbDumpToFile.writeInvalidData(dataMap);
                LOGGER.log(Level.SEVERE, "CASB Data received is not a Json :: {0}", proxyDataStr);
            }
            // This is also reached after the non-JSON branch, so the agent gets a success response
            // for data that was dumped as invalid.
            status = true;
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText("Error while processing CASB data - " + e.getMessage()));
        } catch (Exception ex) {
            if (unExpectedException) {
                LOGGER.log(Level.SEVERE, "Error while processing CASB data", ex);
                // Location details are dumped only when report text was actually read and is
                // non-empty.
                if (proxyDataStr != null && !proxyDataStr.isEmpty()) {
                    LOGGER.log(Level.INFO, "WG : {0}", proxyDataStr);
                    HashMap<String, Object> locationdetailsMap = new HashMap<>();
                    locationdetailsMap.put("AGENT_ALIAS", alias);
                    locationdetailsMap.put("AGENT_VERSION", agentversion);
                    locationdetailsMap.put("servername", hostName);
                    locationdetailsMap.put("serverid", gateway.config().sourceID());
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("locationData", locationdetailsMap);
                    dataMap.put("Report_Data", proxyDataStr);
                    CasbDumpToFile.writeInvalidRequest(locationdetailsMap);
                }
            } else {
                LOGGER.log(Level.SEVERE, "Error while processing CASB data - {0}", ex.getMessage());
            }
        }
        // This runs on every path except the early return for stopped collection. status is false
        // after any caught exception.
        CasbAgentRest.response(response, status);
    
    }
    
}
