/*
 * Groups key strings and fixed values for NetApp storage integration in nested classes. ApiParam
 * and its neighbours hold keys for request and response data, Fpolicy holds fixed names and
 * settings, and RestApiConstant holds field names and paths of the ONTAP REST API. Several names
 * repeat across nested classes with different values, such as POLICY_NAME as "dsp_audit_policy",
 * "policyName" and "policy.name". The enclosing class in each reference therefore decides which
 * string is used.
 */
package com.calvodex.dsp.fileaudit.constants;

public class NetappConstants {
    /**
     * Parameter keys, mostly camelCase, with upper-case ones in DATA_OBJECT and in
     * NAS_LICENSE_LIMIT through OBJECT_NAME.
     */
    public static class ApiParam
    {
        public static final String DATA_OBJECT="DATA_OBJECT";
        public static final String NETAPP_ID = "netapp_id";
        public static final String SOURCE_ID = "sourceID";
        public static final String NETAPP_SERVER = "netappServer";
        public static final String SHARE_LIST = "shareList";
        public static final String SHARE_COUNT = "shareCount";
        public static final String SHARE_TOTAL_COUNT = "totalShareCount";
        public static final String COLLECTOR_LIST = "collectorList";
        public static final String SVM_DETAIL = "svmDetail";

        public static final String IS_ENABLED = "isEnabled";
        public static final String LAST_EVENT_TIME = "lastEventTime";
        public static final String COLLECTOR_DETAIL = "collectorDetail";
        public static final String IS_ADD = "isAdd";
        public static final String SVM_ERROR = "svmError";
        public static final String NO_COLLECTOR_ERROR = "noCollectorError";

        public static final String NAS_LICENSE_LIMIT = "NAS_LICENSE_LIMIT";
        public static final String NAS_LICENSE_EXCEEDED = "NAS_LICENSE_EXCEEDED";
        public static final String OBJECT_ID = "OBJECT_ID";
        public static final String OBJECT_NAME = "OBJECT_NAME";

        /**
         * The value "serverList" does not follow the constant name, so code reading this key sees
         * serverList.
         */
        public static final String NETAPP_ID_LIST = "serverList";
        /**
         * Same value as CollectorSyncConstant.NETAPP_SERVER_NAME.
         */
        public static final String NETAPP_SERVER_NAME = "netappServerName";

        public static final String VSERVER_NAME = "vserverName";
        public static final String VSERVER_UUID = "vserverUUID";

        public static final String VALIDATE_NETAPP_CIFS = "validateNetappCifs";
        public static final String VALIDATE_SHARE = "validateShare";
        public static final String VALIDATE_SVM = "validateSVM";
        public static final String VALIDATE_COLLECTOR = "validateCollector";
        public static final String EDIT_SHARE = "editShare";
        public static final String EDIT_SVM = "editSVM";
        public static final String EDIT_COLLECTOR = "editCollector";

        public static final String STATUS_DISPLAY_TEXT="statusDisplayText";
    }

    /**
     * Keys for the connection details of an SVM: the address and its type, the credentials, the
     * port and the protocol.
     */
    public static class SVMDetailParams
    {
        public static final String MANAGEMENT_IP = "managementIP";
        public static final String MANAGEMENT_IP_TYPE = "managementIPType";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String PORT = "port";
        public static final String PROTOCOL ="protocol";
    }
    /**
     * COLLECTOR_SERVER_ID and COLLECTOR_IP here end in "ID" and "IP", while CollectorSyncConstant
     * uses "Id" and "Ip". The two sets are therefore separate keys despite their alike names.
     */
    public static class CollectorConstants
    {
        public static final String COLLECTOR_SERVER_ID = "collectorServerID";
        public static final String COLLECTOR_PORT = "collectorPort";
        public static final String COLLECTOR_SOURCE_ID = "collectorSourceID";
        public static final String COLLECTOR_SERVER_NAME = "collectorServerName";
        public static final String COLLECTOR_IP = "collectorIP";
        public static final String COLLECTOR_SERVER = "collectorServer";
        public static final String COLLECTOR_DOMAIN_NAME = "collectorDomianName";
        public static final String IS_EDIT_COLLECTOR = "isEditCollector";
    }

    /**
     * Keys for a reply: a message, a status and a list of errors. STATUS has the same value as
     * EventCollectionConstants.STATUS.
     */
    public static class Response
    {
        public static final String MESSAGE = "message";
        public static final String STATUS="status";
        public static final String ERROR_LIST = "errorList";
    }

    /**
     * The first three values are fixed object names, and the last three are setting values rather
     * than keys.
     */
    public static class Fpolicy
    {
        public static final String POLICY_NAME = "dsp_audit_policy";
        public static final String POLICY_EVENT_NAME = "dsp_audit_policy_event";
        public static final String POLICY_ENGINE_NAME = "dsp_audit_policy_engine";

        public static final String PROTOCOL_CIFS = "cifs";
        public static final String SSL_NO_AUTH = "no_auth";
        public static final String ENGINE_ASYNC = "asynchronous";
    }

    /**
     * Keys for collector sync data. NETAPP_SERVER_NAME, COLLECTOR_PORT and IS_ENABLED repeat
     * values from ApiParam or CollectorConstants, and COLLECTOR_CONFIGURATION equals
     * SyncConstants.COLLECTOR_CONFIGURATION.
     */
    public static class CollectorSyncConstant
    {
        public static final String NETAPP_SERVER_NAME = "netappServerName";
        public static final String NETAPP_SERVER_ID = "netappServerId";
        public static final String COLLECTOR_IP = "collectorIp";
        public static final String COLLECTOR_PORT = "collectorPort";
        public static final String COLLECTOR_SERVER_ID = "collectorServerId";
        public static final String COLLECTOR_CONFIGURATION = "collectorConfiguration";
        public static final String POLICY_NAME = "policyName";
        public static final String IS_ENABLED = "isEnabled";
    }

    public static class  RestApiConstant
    {
        /**
         * Name of the HTTP header that carries credentials.
         */
        public static final String AUTHORIZATION = "Authorization";
        public static final String RECORDS = "records";
        public static final String NAME = "name";
        public static final String UUID = "uuid";

        public static final String MANDATORY = "mandatory";
        public static final String INCLUDED_VOLUMES = "include_volumes";
        public static final String EVENT = "events";
        public static final String ENGINE = "engine";
        public static final String SCOPE = "scope";
        public static final String PRIMARY_SERVERS = "primary_servers";

        public static final String TYPE = "type";
        public static final String FILE_OPERATIONS = "file_operations";
        public static final String FILTERS = "filters";
        public static final String VOLUME_MONITORING = "volume_monitoring";


        /**
         * Base paths end in a slash, and the segment pieces have a slash on both sides, so plain
         * joining gives well-formed paths. For example, FPOLICY_URL + an SVM uuid + POLICIES gives
         * /api/protocols/fpolicy/<uuid>/policies/. CLUSTER_URL and NODE_URL have no trailing
         * slash.
         */
        public static final String SVM_URL = "/api/svm/svms/";
        public static final String FPOLICY_URL = "/api/protocols/fpolicy/";
        public static final String CLUSTER_URL = "/api/cluster";
        public static final String NODE_URL = "/api/cluster/nodes";
        public static final String EVENTS = "/events/";
        public static final String POLICIES = "/policies/";
        public static final String ENGINES = "/engines/";
        public static final String CONNECTIONS = "/connections/";

        /**
         * Dotted names point to a field nested inside another object, such as the name inside
         * cifs.
         */
        public static final String CIFS_NAME = "cifs.name";
        public static final String POLICY_NAME = "policy.name";
        public static final String SVM_NAME="svm.name";
        public static final String SERVER = "server";
        public static final String NODE = "node";
        public static final String NODE_UUID = "node.uuid";
        public static final String FIELDS = "fields";

        public static final String ENABLED = "enabled";
        public static final String PRIORITY = "priority";

        public static final String STATE = "state";
        public static final String CONNECTED = "connected";

        public static final String UPDATE_TIME = "update_time";

        /**
         * Unlike the other keys, this is literal text with a space and capitals.
         */
        public static final String NETAPP_RELEASE = "NetApp Release";
        public static final String VERSION = "version";
        public static final String MAJOR = "major";
        public static final String GENERATION = "generation";

        public static final String DISCONNECTED_REASON = "disconnected_reason";
    }
}
