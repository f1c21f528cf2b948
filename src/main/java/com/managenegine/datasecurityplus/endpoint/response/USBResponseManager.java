/*
 * Sends USB unblock requests to endpoint agents and stores the agents' answers.
 * sendUSBUnBlockResponse resolves each endpoint's agent through EndpointManager, asks it to
 * unblock and sorts the endpoints into unblocked and failed lists. endpointAgentUSBResponseHandler
 * parses an agent's answer from a stream and adds it as a new DspUsbResponse row. The
 * unblock-action flag is a static value in memory, false until setUSBUnblockResponse is called.
 */
package com.managenegine.datasecurityplus.endpoint.response;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * USB devices that alerts blocked on endpoints: a technician unblocks them again, and the agents
 * answer with the outcome. Whether the report shows the unblock action is kept per server.
 */
public class USBResponseManager {

    private static final Logger LOGGER = Logger.getLogger(USBResponseManager.class.getName());
    private static volatile USBResponseManager instance;
    /**
     * Volatile so that a change made by one request thread is seen by the others.
     */
    private static volatile boolean usbUnblockResponse = false;

    public static USBResponseManager getInstance() {
        if (instance == null) {
            synchronized (USBResponseManager.class) {
                if (instance == null) {
                    instance = new USBResponseManager();
                }
            }
        }
        return instance;
    }

    public static void setUSBUnblockResponse(boolean enabled) {
        usbUnblockResponse = enabled;
    }

    public static boolean isUSBUnblockResponse() {
        return usbUnblockResponse;
    }

    /**
     * Unblocks USB devices on the endpoints of endpointIDList (or ENDPOINT_ID); status tells
     * whether every endpoint did, unblocked and failed list the endpoints.
     */
    public JSONObject sendUSBUnBlockResponse(JSONObject request, String technician) {
        // endpointIDList takes precedence; ENDPOINT_ID is used only when the list is absent.
        JSONArray ids = request.optJSONArray("endpointIDList");
        // With neither key, ids stays null and the loop below sees an empty list.
        if (ids == null && request.has("ENDPOINT_ID")) {
            ids = new JSONArray().put(request.get("ENDPOINT_ID"));
        }
        JSONArray unblocked = new JSONArray();
        JSONArray failed = new JSONArray();
        // Ids that are not numeric make toLongList throw before any agent is contacted, and the
        // exception leaves this method.
        for (Long endpointId : EndPointCommonUtil.toLongList(ids)) {
            try {
                AgentObject agent = EndpointManager.getInstance().getAgentObject(endpointId);
                // An endpoint counts as unblocked only when its agent exists and unBlockUSB
                // returns true; no agent, false or an exception all fall through to failed.
                if (agent != null && agent.unBlockUSB()) {
                    unblocked.put(endpointId);
                    continue;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "ENDPOINT :: USB not unblocked on " + endpointId, ex);
            }
            failed.put(endpointId);
        }
        LOGGER.log(Level.INFO, "ENDPOINT :: {0} unblocked USB on {1}", new Object[]{technician, unblocked});
        // Status is true only when at least one endpoint was unblocked and none failed; for
        // example ids 5 and 7 with no agent for 7 give unblocked [5], failed [7] and status false,
        // and an empty request gives status false.
        return new JSONObject().put("status", failed.length() == 0 && unblocked.length() > 0).put("unblocked", unblocked).put("failed", failed);
    }

    /** Records an agent's answer ({RESPONSE_ID, BLOCK_ALL_OR_CONNECTED}) to a USB response (DspUsbResponse). */
    public void endpointAgentUSBResponseHandler(InputStream in) {
        try {
            // The whole stream is read as UTF-8 text holding one JSON object.
            JSONObject answer = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            Row row = new Row("DspUsbResponse");
            // RESPONSE_ID is required; without it the JSON call throws, the error is logged and no
            // row is added.
            row.set("RESPONSE_ID", answer.getLong("RESPONSE_ID"));
            // BLOCK_ALL_OR_CONNECTED is 0 when the answer leaves it out.
            row.set("BLOCK_ALL_OR_CONNECTED", answer.optLong("BLOCK_ALL_OR_CONNECTED", 0L));
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            // Each answer adds a new row; no existing row is updated.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: USB response of agent not read", ex);
        }
    }
}
