package com.calvodex.ads.fw.common.incident;

/**
 * The statuses of a ticket raised in an incident management (ticketing) tool.
 */
public class IncidentManagementStatus {

    private IncidentManagementStatus() {
    }

    /** The outcome of a request to the tool, kept as STATUS of its result. */
    public enum IncidentManagementServerStatus {
        STATUS_SUCCESS, STATUS_FAILURE
    }

    /** What the user is told about a ticket, by message key. */
    public enum IncidentManagementClientStatus {
        TICKET_GETTING_PROCESSED_MESSAGE("ads.incident.ticket_getting_processed"),
        TICKET_CREATED_MESSAGE("ads.incident.ticket_created"),
        TICKET_CREATION_FAILED_MESSAGE("ads.incident.ember_tool_ticket_creation_failed");

        private final String message;

        IncidentManagementClientStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
