/*
 * Turns a matched log into a ticket request for a configured ticketing tool. The constructor
 * checks once whether a tool is configured and, if so, takes the shared ticket-creation queue
 * handler. notify() builds a field map from the log, adds the alert ID, and queues it only while
 * the ticket connection is reported alive. frameNotificationData() copies only the log fields that
 * are present and converts severity to readable text.
 */
package com.adventnet.sa.server.nf.incident;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationProfile;
import com.adventnet.sa.server.nf.Notifier;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.ticketingtools.CreateTicketThreadHandler;
import com.calvodex.ela.server.common.config.ticketingtools.ELAIMTicketDetailsHandler;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for posting to ticketing tools
 *
 */
public class IncidentNotifier implements Notifier {

    private static final Logger LOGGER = Logger.getLogger(IncidentNotifier.class.getName());
    /**
     * Stored from the constructor argument; no method here reads it.
     */
    private Long productID;
    CreateTicketThreadHandler postHandler = null;

    /**
     * postHandler stays null if the tool is not configured or the check throws, since the
     * exception is only printed.
     */
    public IncidentNotifier(Long productID) {
        this.productID = productID;
        try {
            if (isConfigured()) {
                postHandler = CreateTicketThreadHandler.getInstance();
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Counts as configured only when the first ADSIncidentToolConfiguration row exists and has a
     * non-null SERVER_NAME.
     */
    public boolean isConfigured() throws Exception {
        boolean isToolConfigured = false;
        IncidentManagementTicketDetailsAdapter elaimTicketDetailsHandler = new ELAIMTicketDetailsHandler();
        DataObject dobj = elaimTicketDetailsHandler.getUserTicketConfigData(null);
        if (dobj != null && !dobj.isEmpty()) {
            Row row = dobj.getFirstRow("ADSIncidentToolConfiguration");
            isToolConfigured = row != null && row.get("SERVER_NAME") != null;
        }
        return isToolConfigured;
    }

    @Override
    public JSONObject notify(final NotificationProfile profile, final JSONObject log) throws JSONException {
        JSONObject statusJSON = new JSONObject();
        try {
            String alertID = log.optString("alert_id");
            JSONObject macrosMap = frameNotificationData(log, profile);
            macrosMap.put("alert_id", alertID);
            // STATUS_CODE 0 is returned even when the connection is down and nothing is queued.
            // Any exception while building or queuing is logged and gives STATUS_CODE 1.
            if (AlertUtil.isTicketConnectionAlive()) {
                postHandler.add(macrosMap);
            }
            statusJSON.put("STATUS_CODE", 0);
        } catch (Exception e) {
            statusJSON.put("STATUS_CODE", 1);
            LOGGER.log(Level.SEVERE, "Exception occured in IncidentNotifier.notify method :", e);
        }
        return statusJSON;
    }

    public JSONObject frameNotificationData(JSONObject log, NotificationProfile profile) {
        String replacement;
        JSONObject fields = new JSONObject();
        Object eventID = log.opt("EVENTID");
        Object message = log.opt("MESSAGE");
        Object source = log.opt("SOURCE");
        // Fields are read with opt, so absent keys come back null and are left out of the map
        // rather than sent empty.
        Object severity = log.opt("SEVERITY");
        Object time = log.opt("Time");
        Object hostname = log.opt("HOSTNAME");
        Object threatSource = log.opt("THREAT_SOURCE");
        Object threatReputation = log.opt("THREAT_REPUTATION");
        Object threatCategories = log.opt("THREAT_CATEGORIES");
        fields.put("ALERTNAME", profile.getResolvedProfileName());
        if (eventID != null) {
            fields.put("EVENTID", eventID);
        }
        if (message != null) {
            fields.put("MESSAGE", message);
        }
        if (source != null) {
            fields.put("SOURCE", source);
        }
        if (severity != null) {
            replacement = "-";
        	// A missing HOSTTYPE is treated as "application", which takes the syslog conversion
        	// path like every other non-Windows type.
        	String hostType = (String) log.opt("HOSTTYPE");
        	if (hostType == null) {
        		hostType = "application";
        	}
        	if ("windows".equalsIgnoreCase(hostType)) {
        		replacement = (String) WindowsSeverityConverter.convert(severity);
        	} else {
        		replacement = (String) SyslogSeverityConverter.convert(severity);
        	}
        	// If the converter has no name for the value, the literal "SEVERITY -" is used.
        	if(replacement == null) {
        		replacement = "SEVERITY -";
        	}
            fields.put("SEVERITY", replacement);
        }
        if (time != null) {
            // The server's default time zone ID is appended: a Time value "12:00:00" becomes
            // "12:00:00 (UTC)" on a UTC server.
            time = time + " (" + TimeZone.getDefault().getID() + ")";
            fields.put("Time", time);
        }
        if (hostname != null) {
            fields.put("HOSTNAME", hostname);
        }
        if (threatSource != null) {
        	fields.put("THREAT_SOURCE", threatSource);
        }
        if (threatReputation != null) {
        	fields.put("THREAT_REPUTATION", threatReputation);
        }
        if (threatCategories != null) {
        	fields.put("THREAT_CATEGORIES", threatCategories);
        }
        return fields;
    }

    /**
     * Ticket posts record nothing back on the log.
     */
    @Override
    public void updateNotificationStatus(NotificationProfile profile, JSONObject log, JSONObject status) {

    }
}
