/*
 * Queue worker that turns alert JSON payloads into tickets in the configured incident tool and
 * stores each tool response in the alert's index. processPost counts consecutive failed creations,
 * and process reads those counters to pause or stop. Both counters are instance fields, so every
 * thread running this processor shares them. After five failures it sleeps five minutes and tries
 * again. Once five pauses have been used and failures reach five again, it marks the tool
 * connection down and drops that payload.
 */
package com.calvodex.ela.server.common.config.ticketingtools;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

public class CreateTicketQueue  extends CommonQueueProcessor<JSONObject>{

    private static final Logger LOGGER = Logger.getLogger(CreateTicketQueue.class.getName());
    private CloseableHttpClient httpClient = ConcurrentHttpClient.getHttpClient();
    private int failcount = 0;
    private int retrycount = 0;
    public CreateTicketQueue( ConcurrentQueue<JSONObject> workQueue) throws IllegalArgumentException {
        super(workQueue);
    }

    @Override
    public void process(JSONObject data) {

            try
            {
                // While the tool connection is marked down, payloads are dropped and neither
                // counter changes.
                if(AlertUtil.isTicketConnectionAlive()) {
                    if(failcount >= 5) {
                        if(retrycount >= 5) {
                            // The pauses are used up, so this marks the tool down and resets both
                            // counters, giving a later reconnection a fresh start; this payload is
                            // not sent.
                            AlertUtil.updateToolConnectionStatus(false);
                            failcount = 0;
                            retrycount = 0;
                            return;
                        } else {
                            retrycount++;
                            // This blocks the worker thread for five minutes. failcount is cleared
                            // afterwards so that another five failures are needed before the next
                            // pause.
                            Thread.sleep(5 * 60 * 1000);
                            failcount = 0;
                        }
                    }
                    processPost(data);
                }
            }
            catch (DataAccessException e) {

                LOGGER.log(Level.SEVERE,"Data access exception occurred : ",e);

            }
            catch (Exception exp)
            {
                LOGGER.log(Level.INFO,"Unable to process request : ",exp);
            }

    }

    /**
     * Creates one ticket through IncidentManagementUtil using the cached tool configuration (a
     * null toolID, so no tool filter). It then updates the counters from STATUS and passes the
     * response to addTicketDetails, which indexes it whether or not creation succeeded.
     */
    private void processPost(JSONObject data) throws Exception {
        String alertID = data.optString("alert_id");
        IncidentManagementTicketDetailsAdapter elaimTicketDetailsHandler = new ELAIMTicketDetailsHandler();
        JSONObject returnJson = IncidentManagementUtil.createTicket(data,alertID,elaimTicketDetailsHandler,elaimTicketDetailsHandler.getUserTicketConfigData(null),true);
        Object status = returnJson.opt("STATUS");
        // STATUS is compared by reference with the success constant, so any other value, including
        // a missing STATUS, counts as a failure.
        if(IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS == status) {
            failcount = 0;
            retrycount = 0;
            LOGGER.log(Level.FINE,"Ticket created successfully");
        }
        else {
            failcount++;
            LOGGER.log(Level.SEVERE,"Ticket creation failed.");
        }
        if (returnJson != null) {
            // Removing the request body from the response keeps it out of the indexed ticket
            // document. It is rebuilt from its string form as a separate object.
            JSONObject requestBody = new JSONObject(returnJson.remove("TICKET_REQUEST_BODY").toString());
            elaimTicketDetailsHandler.addTicketDetails(returnJson,requestBody);
        }
    }
}
