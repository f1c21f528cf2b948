/*
 * Constants for the ticketing tool module: its module and capability name, the field lists used in
 * ticket configuration, event-name suffixes, threshold keys and version strings. It also holds a
 * per-tool JSON map saying how a ticket's unique id is passed, an enum tying the SUBJECT and
 * MESSAGE fields to message keys, and key names for dynamic fields and tool responses. Everything
 * is static and built when the class loads. A malformed literal in TICKET_UNIQUE_TYPE would
 * therefore fail class initialisation, not a later call.
 */
package com.calvodex.wsmfw.apf.module.ticketingtool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APFAppTicketingToolConstants {
    public static final String[] TT_DEFAULT_REPLACABLE_PROPS = new String[] {
            "IS_TICKETING_TOOL_ENABLED",
    };

    public static final String MODULE_NAME = "TICKETING_TOOL";
    public static final String CAPABILITY_NAME = "TICKETING_TOOL";

    /**
     * Arrays.asList gives a fixed-size list, so set works on these lists, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> TICKETING_TOOL_COMMON_FIELDS = Arrays.asList("SUBJECT", "MESSAGE", "TICKET_THRESHOLD", "PRIORITY", "IMPACT", "URGENCY", "ASSIGNEE");
    public static final List<String> PARSING_CONFIG_FIELDS = Arrays.asList("ASSIGNEE", "DYNAMIC_PRIORITY", "DYNAMIC_IMPACT", "DYNAMIC_URGENCY");

    public static final String PRE_CONFIG_ID = "PREV_CONFIG_ID";
    /**
     * Each event constant starts with an underscore, so it reads as a suffix joined onto another
     * name rather than a full event name.
     */
    public static final String TICKET_EVENT = "_TICKET_EVENT";
    public static final String INCIDENT_CREATE_TICKET_EVENT = "_INCIDENT_CREATE_TICKET_EVENT";
    public static final String INCIDENT_UPDATE_TICKET_EVENT = "_INCIDENT_UPDATE_TICKET_EVENT";
    public static final String CREATE_TICKET = "CREATE_TICKET";
    public static final String UPDATE_TICKET = "UPDATE_TICKET";
    /**
     * When ids are joined with this delimiter, a part that itself contains ### cannot be told
     * apart from a boundary.
     */
    public static final String INDEX_ID_DELIMITER = "###";

    public static final String[] INCIDENT_TICKET_PROPS = new String[] {"SUBJECT", "MESSAGE", "PRIORITY", "STATUS"};

    public static final String GET_TICKET_EVENT = "_GET_TICKET_EVENT";
    public static final String ALERT = "ALERT";
    public static final String INCIDENT = "INCIDENT";

    public static final String TICKET_THRESHOLD = "TICKET_THRESHOLD";
    public static final String DAILY_TIME = "DAILY_TIME";
    public static final String TICKET_COUNT = "TICKET_COUNT";
    public static final String IS_NOTIFICATION_SENT = "IS_NOTIFICATION_SENT";

    /**
     * Versions are plain strings such as "1.0", so they must be compared with equals, not parsed
     * as numbers.
     */
    public static final String VERSION_1 = "1.0";
    public static final String VERSION_2 = "2.0";

    /*tool types*/

    public static final JSONObject TICKET_UNIQUE_TYPE = new JSONObject("{\"ZENDESK\":\"URL_PARAM\",\"FRESHSERVICE\":\"URL_PARAM\",\"JIRA\":\"URL_PARAM\",\"JIRA_OP\":\"URL_PARAM\",\"ALARMSONE\":{\"TICKET_ID\":\"IDS\",\"TYPE\":\"QUERY\"},\"KAYAKO\":\"URL_PARAM\",\"SDP_OP\":\"URL_PARAM\",\"SDP_MSP_OP\":\"URL_PARAM\",\"SDPOD\":\"URL_PARAM\",\"SERVICE_NOW\":\"URL_PARAM\"}");
    /**
     * Ties each macro field name to a message key. getMacros finds a constant by its field name
     * through LOOKUP, which is built once when the enum loads.
     */
    public enum APFTicketingToolMacros {

        SUBJECT("SUBJECT","apf.applications.ticketing_tool.execution_subject"),
        MESSAGE("MESSAGE","apf.applications.ticketing_tool.execution_message");

        private final String macrosField;

        private final String macrosValue;

        /**
         * LOOKUP is filled in the static block below, not in the constructor. Enum constants are
         * constructed before static fields are initialised, so the map would still be null inside
         * the constructor.
         */
        private static final Map<String, APFAppTicketingToolConstants.APFTicketingToolMacros> LOOKUP = new HashMap<>();

        static {
            for (APFAppTicketingToolConstants.APFTicketingToolMacros macros : values()) {
                LOOKUP.put(macros.getMacrosField(), macros);
            }
        }

        APFTicketingToolMacros(String macrosField,String macrosValue){
            this.macrosField=macrosField;
            this.macrosValue=macrosValue;
        }

        public String getMacrosField() {
            return macrosField;
        }
        public String getMacrosValue(){
            return macrosValue;
        }

        /**
         * Returns null for an unknown or null field name, since HashMap.get allows a null key.
         * Nothing in the body throws, but callers must still handle the declared Exception.
         */
        public static APFAppTicketingToolConstants.APFTicketingToolMacros getMacros(String macrosField) throws Exception{
            APFAppTicketingToolConstants.APFTicketingToolMacros currentMacros = LOOKUP.get(macrosField);
            return currentMacros;
        }

    }

    /**
     * Key names used when a field's value comes from the client or server side instead of a fixed
     * setting.
     */
    public static final class DynamicField {
        public static final String CLIENT_ATTRIBUTE = "CLIENT_ATTRIBUTE";
        public static final String SERVER_ATTRIBUTES = "SERVER_ATTRIBUTES";
        public static final String CLIENT_VALUE = "CLIENT_VALUE";
        public static final String ACTION_PROPS = "ACTION_PROPS";

    }

    /**
     * Key names of a tool's ticket response structure, most of them lowercase JSON keys.
     * TICKET_RESPONSE_JSON is a file name, not a key. VALUE and PROPS_VALUE hold the same string,
     * so either one reads the same key.
     */
    public static final class ToolResponse {
        public static final String TOOL_ID = "tool_id";
        public static final String TICKET_RESPONSE_JSON = "TicketResponseStructure.json";
        public static final String NAME = "TICKETING_TOOL";
        public static final String TO_CONVERT = "toConvert";
        public static final String KEY = "key";
        public static final String DISPLAY_KEY = "display_key";
        public static final String VALUE = "value";
        public static final String DETAILS = "details";
        public static final String ADDITIONAL_PROPS = "additional_props";
        public static final String API_PROPS = "api_props";
        public static final String ACTION_PROPS = "action_props";
        public static final String ENTITY_NAME = "entity_name";
        public static final String ACTION_INPUT = "action_input";
        public static final String ACTION_NAME = "action_name";
        public static final String NEED_INTERNAL_FIELDS = "need_internal_fields";
        public static final String FIELDS = "fields";
        public static final String PROPS_VALUE = "value";
        public static final String PROPS_KEYS = "keys";
        public static final String TIME_CONVERSION_FORMAT = "time_conversion_format";
        public static final String UNIX_TIME = "unix_time";
        public static final String CONTENT  = "CONTENT";
        public static final String REQUEST_ID  = "REQUEST_ID";
        public static final String STATUS  = "STATUS";
        public static final String ERROR_MESSAGE  = "ERROR_MESSAGE";
        public static final String VERSION    = "version";

    }

}
