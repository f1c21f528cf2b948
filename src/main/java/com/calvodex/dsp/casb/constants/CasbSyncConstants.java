/*
 * Holds the string keys used when the server and its agents synchronize: connection settings,
 * proxy and MITM flags, memory figures, certificate and keystore data, update timestamps and
 * status flags. Nearly every constant's value equals its name, so the key text is the identifier
 * as spelled here. The private constructor keeps the class from being instantiated. Several keys
 * repeat the strings in CasbSourceConstants, which lets the same map be read with either class.
 */
package com.calvodex.dsp.casb.constants;

public class CasbSyncConstants {
    public static final String URL = "URL";
    /**
     * This value is encapiKey in mixed case rather than the constant's name, so it must be matched
     * exactly as written.
     */
    public static final String ENC_API_KEY = "encapiKey";
    public static final String AGENT_ALIAS = "AGENT_ALIAS";
    public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
    public static final String SERVER_PORT = "SERVER_PORT";
    public static final String AGENT_TCP_PORT = "AGENT_TCP_PORT";
    public static final String SERVER_TCP_PORT = "SERVER_TCP_PORT";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String ERROR = "ERROR";

    /**
     * These proxy keys have the same strings as in CasbSourceConstants, so a source settings map
     * and a sync map use identical keys for them.
     */
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String PROXY_PORT = "PROXY_PORT";
    public static final String MITM = "MITM";
    public static final String PROXY_TYPE = "PROXY_TYPE";
    public static final String PROXY_VALUE = "PROXY_VALUE";
    public static final String DATA = "DATA";
    public static final String AGENT_UID = "AGENT_UID";
    public static final String HOST_NAME = "HOST_NAME";
    public static final String AGENT_VERSION = "AGENT_VERSION";
    public static final String REPORT_DATA = "REPORT_DATA";
    /**
     * These two values are the standard HTTP header names Content-Type and Content-Language rather
     * than upper-case keys.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LANG = "Content-Language";
    public static final String PROXY_DATA = "PROXY_DATA";
    public static final String TRANSPARENT = "TRANSPARENT";
    public static final String IS_HTTP_PING_NEEDED = "IS_HTTP_PING_NEEDED";
    public static final String IS_TCP_PING_NEEDED = "IS_TCP_PING_NEEDED";
    public static final String PING_KEY = "PING_KEY";
    public static final String HTTP_PING = "HTTP_PING";

    /**
     * Three memory keys carry the KB unit in their text; the heap, non-heap, direct and total keys
     * name no unit.
     */
    public static final String MEMORY_USAGE = "MEMORY_USAGE";
    public static final String RECORDED_TIME = "RECORDED_TIME";
    public static final String HEAP_MEM = "HEAP_MEM";
    public static final String NON_HEAP_MEM = "NON_HEAP_MEM";
    public static final String DIRECT_MEM = "DIRECT_MEM";
    public static final String AVAILABLE_MEM_KB = "AVAILABLE_MEM_KB";
    public static final String USED_MEM_KB = "USED_MEM_KB";
    public static final String FREE_MEM_KB = "FREE_MEM_KB";
    public static final String TOTAL_MEM = "TOTAL_MEM";
    public static final String CERTIFICATE = "CERTIFICATE";
    public static final String KEYSTORE = "KEYSTORE";
    public static final String CERT_KEYSIZE = "CERT_KEYSIZE";
    public static final String CERT_SIGNATURE_ALGO = "CERT_SIGNATURE_ALGO";
    public static final String CERT_EXPIRY_DATE_MONTHCOUNT = "CERT_EXPIRY_DATE_MONTHCOUNT";

    public static final String CA_UPDATE_TIME = "CA_UPDATE_TIME";
    /**
     * CA_CERT_NAME here and CERT_PATH in CasbSourceConstants share this value.
     */
    public static final String CA_CERT_NAME = "CA_CERT_NAME";

    public static final String TLSV1_0 = "TLSV1_0";
    public static final String TLSV1_1 = "TLSV1_1";
    public static final String TLSV1_2 = "TLSV1_2";
    public static final String TLSV1_3 = "TLSV1_3";

    public static final String TRUST_CA = "TRUST_CA";
    public static final String TRUST_CERT_EXPIRY = "TRUST_CERT_EXPIRY";
    public static final String TRUST_HOSTNAME = "TRUST_HOSTNAME";
    public static final String CLIENT_KEYSTORE = "CLIENT_KEYSTORE";
    public static final String CK_UPDATE_TIME = "CK_UPDATE_TIME";

    public static final String LAST_DATA_RCVD_TIME = "LAST_DATA_RCVD_TIME";
    public static final String AA_UPDATE_TIME = "AA_UPDATE_TIME";
    public static final String AB_UPDATE_TIME = "AB_UPDATE_TIME";
    public static final String IS_FILE = "IS_FILE";
    public static final String MODIFIED_CONF_LIST = "MODIFIED_CONF_LIST";
    public static final String RESTART_SYNC = "RESTART_SYNC";
    public static final String SYNC_TYPE = "SYNC_TYPE";
    public static final String ANALYSIS_DATA_TYPE = "ANALYSIS_DATA_TYPE";
    public static final String GENERAL_CONF_UPDATE_TIME = "GENERAL_CONF_UPDATE_TIME";
    public static final String LOG_TYPE = "LOG_TYPE";
    /**
     * Unlike the keys around it, this is a lowercase value, casbraw, rather than a key named after
     * itself.
     */
    public static final String RAW_LOG_TYPE = "casbraw";
    public static final String AGENT_STATUS = "AGENT_STATUS";
    public static final String PROXY_STATUS = "PROXY_STATUS";
    public static final String DISK_SPACE_LOW_STATUS = "DISK_SPACE_LOW_STATUS";
    public static final String IS_ENC_API_KEY_VALID = "IS_ENC_API_KEY_VALID";
    public static final String SYNC_STATUS = "SYNC_STATUS";
    public static final String POLICY_1_UPDATE_TIME = "POLICY_1_UPDATE_TIME";
    public static final String POLICY_2_UPDATE_TIME = "POLICY_2_UPDATE_TIME";
    /**
     * These two values are file names with a .mapdb extension, not map keys, so changing them
     * changes the file name that any reader builds from them.
     */
    public static final String APP_BANNED_FILENAME = "CASBAPPBANNEDSERVICES.mapdb";
    public static final String APP_SACTIONED_FILENAME = "CASBAPPAUTHORIZEDSERVICES.mapdb";

    public static final String PROCESS_PROXY_PROTOCOL = "PROCESS_PROXY_PROTOCOL";
    public static final String SEND_PROXY_PROTOCOL = "SEND_PROXY_PROTOCOL";
    public static final String PROCESS_X_FORWARDED_FOR_HEADER_SERVER = "PROCESS_X_FORWARDED_FOR_HEADER_SERVER";
    public static final String ADD_X_FORWARDED_FOR_HEADER_CLIENT = "ADD_X_FORWARDED_FOR_HEADER_CLIENT";

    private CasbSyncConstants() {
    }
}
