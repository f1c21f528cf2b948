/*
 * Holds the string constants for incident tool integration: table and column names, request keys,
 * operation names, authentication scheme names, and per-tool host suffixes and API paths.
 * IncidentDataProvider implements this interface so it can use the table and column names without
 * qualification. Interface fields are implicitly public static final, and these string literals
 * are compile-time constants that Java inlines into the classes that use them. Any class that
 * reads a value must therefore be recompiled when that value changes.
 */
package com.calvodex.itsf.common.alert.incident;

public interface IncidentManagementConstants {

    /**
     * These are table names. IncidentDataProvider joins the first three through TOOL_ID and
     * TOOL_CONFIG_ID.
     */
    String INCIDENT_CENTER = "ADSIncidentManagementCenter";
    String INCIDENT_TOOL_DETAILS = "ADSIncidentToolVsConfig";
    String INCIDENT_TOOL_CONFIGURATION = "ADSIncidentToolConfiguration";
    String INCIDENT_TOOL_HEADERS = "ADSIncidentToolConfigurationHeaders";


    String TOOL_CONFIGURATION = "TOOL_CONFIGURATION";
    String SELECTED_TOOL = "SELECTED_TOOL";
    String TOOL_NAME = "TOOL_NAME";
    String IS_ONDEMAND = "IS_ONDEMAND";
    /**
     * The constant name and its value differ, and rows are read by the value TOOL_DISPLAY_KEY.
     */
    String DISPLAY_KEY = "TOOL_DISPLAY_KEY";
    String TOOL_DISPLAY_NAME = "TOOL_DISPLAY_NAME";
    String IMPLEMENTATION_CLASS = "IMPL_CLASS";
    String CUSTOM_HEADERS = "CUSTOM_HEADERS";

    String TOOL_ID = "TOOL_ID";
    String SERVER_URL="SERVER_URL";
    String SERVER_NAME="SERVER_NAME";
    String PORT="PORT";
    String PROTOCOL="PROTOCOL";
    String SERVER_PROTOCOL="SERVER_PROTOCOL";
    String USERNAME="USERNAME";
    String PASSWORD="PASSWORD";
    String AUTHENTICATION="AUTHENTICATION";
    String AUTH_TOKENS = "AUTH_TOKENS";
    String CONTENT_TYPE="CONTENT_TYPE";
    String API_URL ="API_URL";
    String BODY_FIELDS ="BODY_FIELDS";
    String CLASS_NAME = "CUSTOM_CLASS_NAME";
    /**
     * TOOL_CONFIG_ID holds the column name CONFIG_ID. ITSIncidentToProfileMapping uses the same
     * column name, and IncidentDataProvider fills and filters that column with the id it reads
     * from the tool configuration table.
     */
    String TOOL_CONFIG_ID = "CONFIG_ID";

    String HEADER_KEY = "HEADER_KEY";
    String HEADER_VALUE = "HEADER_VALUE";

    String CONNECTION_STATUS = "CONNECTION_STATUS";
    String REST_API = "REST_API";
    String APIKEY ="APIKEY";
    String DOMAIN ="DOMAIN";
    String PORTAL ="PORTAL";
    String URL ="URL";
    String ACCOUNT ="ACCOUNT";
    String SITE ="SITE";
    String CLIENT_ID ="CLIENT_ID";
    String CLIENT_SECRET_ID ="CLIENT_SECRET_ID";
    String IS_BASIC_AUTH ="IS_BASIC_AUTH";
    String REQUESTER ="REQUESTER";
    String REQUEST_TEMPLATE ="REQUEST_TEMPLATE";
    String WEBHOOKS_URL ="WEBHOOKS_URL";
    String PROJECT_NAME ="PROJECT_NAME";
    String ISSUE_TYPE ="ISSUE_TYPE";
    String AD_AUTHENTICATION ="AD_AUTHENTICATION";
    String SUBJECT ="SUBJECT";
    String MESSAGE ="MESSAGE";
    String EMAILID ="EMAILID";
    String TITLE ="TITLE";
    String KEY ="KEY";


    String TOOL_LIST = "TOOL_LIST";
    String INCIDENT_TOOL_LIST = "INCIDENT_TOOL_LIST";
    /**
     * ID is the literal token $ID. It is joined into the access, delete and close paths below, so
     * those strings contain $ID, and the portal paths also contain $PORTAL.
     */
    String ID = "$ID";
    String URL_ENCODING = "UTF-8";

    String BASIC = "Basic";
    String OAUTH = "OAuth";
    String BEARER = "Bearer";
    String AR_JWT = "AR-JWT";

    String CLOUD = "CLOUD";
    String ONPREMISE = "ONPREMISE";


    /**
     * The two groups of operation names have different values, for example getConfigDetails and
     * getConfigurationDetails, so a name from one group cannot stand in for the other.
     */
    String GET_CONFIGURATION = "getConfigDetails";
    String SAVE_CONFIGURATION = "saveConfiguration";
    String TEST_CONNECTION = "testConnection";

    String OPERATION_GET_TOOL_LIST = "getAllIncidentTools";
    String OPERATION_GET_CONFIGURATIONS = "getConfigurationDetails";
    String OPERATION_TEST_CONNECTION = "testToolConnection";
    String OPERATION_SAVE_CONFIGURATIONS = "saveConfigurationDetails";

    /**
     * These host suffixes begin with a dot, while the cloud domains further down are full host
     * names without one.
     */
    String ZENDESK_DOMAIN = ".zendesk.com";
    String ZENDESK_TICKET_CREATE_API = "/api/v2/tickets.json";
    String ZENDESK_TICKET_ACCESS_API = "/api/v2/tickets/"+ID+".json";
    String ZENDESK_AUTH_API = "/oauth/tokens";

    String JIRA_CLOUD_DOMAIN = ".atlassian.net";
    String JIRA_CLOUD_TICKET_CREATE_API = "/rest/api/2/issue";
    String JIRA_CLOUD_TICKET_ACCESS_API = "/rest/api/2/issue/"+ID;

    String JIRA_TICKET_CREATE_API = "/rest/api/2/issue";
    String JIRA_TICKET_ACCESS_API = "/rest/api/2/issue/"+ID;

    String KAYAKO_DOMAIN = ".kayako.com";
    String KAYAKO_TICKET_CREATE_API = "/api/v1/conversations.json";
    String KAYAKO_TICKET_DELETE_API = "/api/v1/cases/"+ID+"/trash.json";

    String SDP_CLOUD_DOMAIN_US = "sdpondemand.calvodex.com";
    String SDP_CLOUD_DOMAIN_EU = "sdpondemand.calvodex.eu";
    String SDP_CLOUD_DOMAIN_IN = "sdpondemand.calvodex.in";
    String SDP_CLOUD_DOMAIN_CN = "servicedeskplus.cn";
    String SDP_CLOUD_DOMAIN_AU = "servicedeskplus.net.au";
    String SDP_CLOUD_TICKET_CREATE_API ="/api/v3/requests";
    /**
     * Adding "/app/$" to PORTAL gives the segment /app/$PORTAL, and the access path below adds the
     * $ID token after that segment.
     */
    String SDP_CLOUD_TICKET_CREATE_API_WITH_PORTAL ="/app/$"+ PORTAL +"/api/v3/requests";
    String SDP_CLOUD_TICKET_ACCESS_API ="/api/v3/requests/"+ ID;
    String SDP_CLOUD_TICKET_ACCESS_API_WITH_PORTAL = "/app/$"+PORTAL+"/api/v3/requests/"+ID;

    /**
     * The servlet paths and operation names are kept apart from the REST paths, so a create or
     * close request picks its path and operation from separate constants.
     */
    String SDP_TICKET_CREATE_SERVLET_API ="/servlets/RequestServlet";
    String SDP_TICKET_CREATE_REST_API ="/sdpapi/request/";
    String SDP_TICKET_CREATE_SERVLET_API_OPERATION ="AddRequest";
    String SDP_TICKET_CLOSE_SERVLET_API_OPERATION ="CloseRequest";
    String SDP_TICKET_CREATE_REST_API_OPERATION ="ADD_REQUEST";
    String SDP_MSP_TICKET_CREATE_API ="/sdpapi/request/";
    String SDP_MSP_TICKET_CLOSE_API = "/sdpapi/request/"+ID+"/close";

    String BMC_RM_TICKET_CREATE_API ="/api/arsys/v1/entry/HPD:IncidentInterface_Create";
    String BMC_RM_AUTH_API = "/api/jwt/login";

    String SERVICE_NOW_DOMAIN = ".service-now.com";
    String SERVICE_NOW_TICKET_CREATE_API ="/api/now/table/incident";
}
