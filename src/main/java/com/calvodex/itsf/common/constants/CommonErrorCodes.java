/*
 * Integer and long status codes for failures in discovery, agents, collectors, correlation, cloud
 * accounts, file monitoring and other features, grouped under a comment per block. The class
 * extends PredefinedStatusCodes, so inherited codes and these are read through one class name.
 * Most blocks take a run of numbers under a shared prefix, and some values here also appear under
 * another name in this class or in ITSFPredefinedStatusCodes. For those, a returned number alone
 * does not say which constant was meant.
 */
package com.calvodex.itsf.common.constants;

import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

/**
 * Static fields are inherited, so CommonErrorCodes.X resolves to a parent constant unless a field
 * of the same name is declared here. A field declared here hides the parent's when it is read
 * through this class.
 */
public class CommonErrorCodes extends PredefinedStatusCodes {

    //Discovery
    public static final int IO_OPERATION_FAILED = 6663;
    /**
     * The port codes take 7954 to 7957 but are listed out of numeric order: 7954 is
     * PORT_ALREADY_INUSE, 7955 INVALID_PORT, 7956 TOOMANY_PORTS and 7957 DUPLICATE_PORT.
     */
    public static final int TOOMANY_PORTS = 7956;
    public static final int PORT_ALREADY_INUSE = 7954;
    public static final int DUPLICATE_PORT = 7957;
    public static final int INVALID_PORT = 7955;
    public static final int DEFAULT_GROUP_DELETE = 7965;
    public static final int PORTNO_OPERATION = 7961;
    public static final int PORTPARTIAL_OPERATION = 7962;
    public static final int INVALID_DOMAIN = 6913;
    public static final int INVALID_WORKGROUP = 6916;
    /**
     * Written in hex, 0x1001 is 4097 in decimal, which is the number a caller sees when it
     * compares or logs this code.
     */
    public static final int CUSTOM_STATUS = 0x1001;
    public static final int DUPLICATE_DOMAIN = 7681;
    public static final int CANNOT_DELETE_DOMAIN = 7941;
    public static final int DISCOVERY_INPROGRESS = 7682;
    public static final int DEVICE_NOT_FOUND = 7940;
    public static final int DUPLICATE_ENTRY = 7938;
    public static final int ENDECRYPTION_FAILED = 12294;
    public static final int SESSION_NOT_REGISTERED = 12295;
    public static final int INVALID_COLLECTOR = 12301;
    public static final int AGENT_NOT_INSTALLED = 12311;
    /**
     * Also declared as 1 in ITSFPredefinedStatusCodes, so either constant matches a status of 1.
     */
    public static final int FAILED = 1;
    public static final int DEVICE_CATEGORY_ALREADY_CONFIGURED = 16384;
    /**
     * 16385 is also the value of INVALID_ACTIVITY in the ITAnalytics block, so a check against
     * either name accepts both failures.
     */
    public static final int DEVICE_CATEGORY_UPDATE_NOT_ALLOWED = 16385;
    /**
     * 0x2329 is 9001 in decimal.
     */
    public static final int PORT_NOTACCESSIBLE = 0x2329;
    public static final int CANNOT_DELETE_USER_RESOURCEVIEW = 7947;
    public static final int DEVICE_DNS_ERROR = 7946;
    public static final int AGENT_DOWN = 12313;
    /**
     * Unlike the 12xxx agent codes above, this one sits in the 1014xxx range.
     */
    public static final int AGENT_NOT_COMMUNICATING = 1014324;

    //network tool
    public static final int APPLICATION_DEVICE_STATUS = 9500;

    public static final int NETWORK_DEVICES_SCAN_FAILED = 9504;

    public static final int COLLECTOR_IS_DOWN = 9505;

    public static final int COLLECTOR_UPGRADE_FAILED = 1003001;

    /**
     * These codes follow on from 1003001 just above, and INVALID_AGENT_VERSION in the Agent block
     * continues the run at 1003003.
     */
    public static final int LOGSOURCE_DISABLED = 1003002;
    public static final int LOGSOURCE_TO_BE_CONFIGURED = 6657;
    /**
     * 6657 is also FILE_NOT_FOUND in ITSFPredefinedStatusCodes, so the same number carries two
     * names across the two classes.
     */
    public static final int CONFIGURE_LOGFWD = 6658;
    //object
    public static final int OBJECT_INIT_FAILED = 2000001;
    //correlation
    public static final int CORR_RULE_CHAIN_BROKEN = 12289;
    /**
     * The correlation codes fill 12288 to 12293. SCHEDULE_NAME_ALREADY_EXISTS holds the lowest
     * value, 12288, even though it is listed last. ENDECRYPTION_FAILED (12294) and
     * SESSION_NOT_REGISTERED (12295) continue the same sequence.
     */
    public static final int SCHEDULE_TIME_LESSER_THAN_SERVER = 12290;
    public static final int THRESHOLD_COUNT_HIGHER_THAN_LIMIT = 12291;
    public static final int CORR_OPERATION_FAILED = 12292;
    public static final int CORR_NONUNIQUE_SHARED_CONSTRAIN = 12293;
    public static final int SCHEDULE_NAME_ALREADY_EXISTS = 12288;

    //RegexTool
    public static final int INVALID_PATTERN = 5201;

    //ITAnalytics
    public static final int INVALID_ACTIVITY = 16385;
    /**
     * ITAnalytics codes run 16385 to 16393, with INVALID_STATUS at 16387 listed after
     * INVALID_STATE at 16390.
     */
    public static final int ACTIVITY_OP_FAILED = 16386;
    public static final int INVALID_STATE = 16390;
    public static final int INVALID_STATUS = 16387;
    public static final int DEFAULT_ACTIVITY_EDIT = 16388;
    public static final int MALFORMED_ACTIVITY = 16389;
    public static final int CANT_RESOLVE_LOG = 16391;
    public static final int EMPTY_SHARED_FIELDS = 16392;
    public static final int DESCRIPTION_TOO_LONG = 16393;
    /**
     * This equals 0x80041010 read as a signed 32-bit int, which wraps to -2147217392. It is the
     * only negative code in this class.
     */
    public static final int INVALID_WMI_CLASS = -2147217392;
    //CLP
    public static final int DUPLICATE_CLP_RULE_NAME = 1005001;
    /**
     * CLP codes run 1005001 to 1005008. The first value, 1005001, is also
     * CORRELATION_ARCHIVE_REINDEX_ERROR in ITSFPredefinedStatusCodes.
     */
    public static final int CLP_PATTERN_MATCH_FAILED = 1005002;
    public static final int CLP_PATTERN_MATCH_TIMEOUT = 1005003;
    public static final int DUPLICATE_CLP_FORMAT_NAME = 1005004;
    public static final int FIELD_USED_IN_ALERT = 1005005;
    public static final int FIELD_USED_IN_TAG = 1005006;
    public static final int FIELD_USED_IN_SAVED_SEARCH = 1005007;
    public static final int FIELD_USED_IN_LOG_FILTER = 1005008;

    //device import
    public static final int DECOMMISSIONED_DEVICE = 1017970;
    /**
     * This value sits among the discovery device codes, near DUPLICATE_ENTRY (7938) and
     * DEVICE_NOT_FOUND (7940).
     */
    public static final int DUPLICATE_HOST =7942;

    //AWS
    public static final int ACCOUNT_NOT_CONFIGURED = 1030000;
    /**
     * AWS codes are consecutive from 1030000 in the line above to 1030053 at NO_SUCH_BUCKET, one
     * number per constant with no gaps, so the next free value is 1030054.
     */
    public static final int FETCH_ACCOUNT_FAILED = 1030001;
    public static final int S3_NOT_CONFIGURED = 1030002;
    public static final int SQS_NOT_CONFIGURED = 1030003;
    public static final int SNS_NOT_CONFIGURED = 1030004;
    public static final int DUPLICATE_ACCOUNT_NAME = 1030005;
    public static final int DUPLICATE_ACCESS_KEY = 1030006;
    public static final int PROXY_AUTH_FAILURE = 1030007;
    public static final int AWS_CONNECTION_ERROR = 1030008;
    public static final int CT_LOGGING_NOT_ENABLED = 1030009;
    public static final int ENABLE_SCHEDULE_FAILURE = 1030010;
    public static final int AWS_CREDENTIALS_UPDATE_FAILURE = 1030011;
    public static final int AWS_ACCOUNT_REMOVAL_FAILURE = 1030012;
    public static final int DISABLE_LAMBDA_FAILURE = 1030013;
    public static final int DEMO_CHECK_WARNING = 1030014;
    public static final int ROLE_CHECK_WARNING = 1030015;
    public static final int INSUFFICIENT_PERMISSION = 1030016;
    public static final int DUPLICATE_SQS_QUEUE = 1030017;
    public static final int DUPLICATE_TRAIL = 1030018;
    public static final int DISABLE_SCHEDULE_FAILURE = 1030019;
    public static final int SQS_ADDITION_FAILED = 1030020;
    public static final int DUPLICATE_LAMBDA = 1030021;
    public static final int INVALID_CLOUD_TRAIL = 1030022;
    public static final int DUPLICATE_BUCKET = 1030023;
    public static final int DUPLICATE_LOAD_BALANCER = 1030024;
    public static final int SCHEDULE_CONFIGURATION_FAILURE = 1030025;
    public static final int ELB_ENABLE_LOGGING_FAILURE = 1030026;
    public static final int CONFIGURE_LOG_DELIVERY_FAILURE = 1030027;
    public static final int DATA_BASE_FAILURE = 1030028;
    public static final int S3_ENABLE_LOGGING_FAILURE = 1030029;
    public static final int AWS_CREDENTIALS_FAILURE = 1030030;
    public static final int CLOUD_TRAIL_LIMIT_REACHED = 1030031;
    public static final int S3_BUCKET_LIMIT_REACHED = 1030032;
    public static final int SNS_LIMIT_REACHED = 1030033;
    public static final int INVALID_LOG_TYPE = 1030034;
    public static final int LOG_COLLECTION_UPDATE_RESTRICTED = 1030035;
    public static final int SCHEDULE_MODIFY_FAILURE = 1030036;
    public static final int INVALID_SCHEDULE_TYPE = 1030037;
    public static final int DELETE_SCHEDULE_FAILURE = 1030038;
    public static final int DUPLICATE_AWS_ACCOUNT = 1030039;
    public static final int AWS_ACCOUNT_MISMATCH = 1030040;
    public static final int SCHEDULE_DISABLE_TRIGGERED = 1030041;
    public static final int SCHEDULE_DELETION_TRIGGERED = 1030042;
    public static final int UNABLE_TO_FIND_VALID_CERT_PATH = 1030043;
    public static final int INVALID_SECURITY_TOKEN = 1030044;
    public static final int INVALID_ACCESS_KEY_ID = 1030045;
    public static final int RAW_MESSAGE_DELIVERY_IS_ENABLED = 1030046;
    public static final int SCHEDULE_ENABLE_TRIGGERED = 1030047;
    public static final int AWS_EXCEPTION = 1030048;
    public static final int AMAZON_S3_EXCEPTION = 1030049;
    public static final int AMAZON_ELASTIC_LOAD_BALANCING_EXCEPTION = 1030050;
    public static final int AMAZON_SERVICE_EXCEPTION = 1030051;
    public static final int AWS_SQS_QUEUE_PURGE_IN_PROGRESS = 1030052;
    public static final int NO_SUCH_BUCKET = 1030053;

    /**
     * Two consecutive values in the 1016xxx range.
     */
    public static final int GUID_NOT_MATCH=1016386;
    public static final int DUPLICATE_GUID=1016387;

    //M365
    public static final int DUPLICATE_M365_ACCOUNT = 1000041;
    /**
     * M365 codes run 1000041 to 1000049 in steps of one.
     */
    public static final int M365_APP_NOT_FOUND = 1000042;
    public static final int M365_APP_INVALID_SECRET = 1000043;
    public static final int M365_APP_SECRET_EXPIRED = 1000044;
    public static final int M365_DOMAIN_NOT_FOUND = 1000045;
    public static final int M365_INVALID_TENANT = 1000046;
    public static final int M365_APP_NOT_CONFIGURED = 1000047;
    public static final int M365_INVALID_OBJECT_ID = 1000048;
    public static final int M365_REPLY_URL_NOT_MATCH = 1000049;

    //SalesForce
    public static final int SALESFORCE_CREDENTIALS_UPDATE_FAILURE = 1100050;
    /**
     * Salesforce codes run 1100050 to 1100056. ITSFPredefinedStatusCodes uses 1100001 to 1100007
     * under the same 1100xxx prefix.
     */
    public static final int SALESFORCE_CREDENTIAL_ERROR = 1100051;
    public static final int SALESFORCE_ACCOUNT_REMOVAL_FAILURE = 1100052;
    public static final int SALESFORCE_INVALID_URL = 1100053;
    public static final int SALESFORCE_INVALID_CLIENT_ID = 1100054;
    public static final int SALESFORCE_INVALID_CLIENT_SECRET = 1100055;
    public static final int SALESFORCE_DUPLICATE_CONSUMER_KEY = 1100056;

    // Agent
    public static final int INVALID_AGENT_VERSION = 1003003;

    //Collector Bootstrapping
    public static final int COLLECTOR_REGISTRATION_REJECTED = 12303;
    /**
     * The pending code, 12302, is one below the rejected code, 12303, which is listed first.
     */
    public static final int COLLECTOR_APPROVAL_PENDING = 12302;

    public static final int ALL_DEVICES_ARE_ALREADY_ADDED = 10010;

    //Alert profile
    public static final int DEVICETYPE_NOT_SUPPORTED_FOR_ANALYSIS = 1130001;
    /**
     * These two codes are 1130001 and 1130002. The two device codes that follow instead share the
     * 10040xx prefix with the file-monitoring block and with the log-collection filter codes in
     * ITSFPredefinedStatusCodes.
     */
    public static final int DEVICETYPE_NOT_SUPPORTED_FOR_USER_ANALYSIS = 1130002;
    public static final int WINDOWS_DEVICE_ALREADY_CONFIGURED = 1004011;
    public static final int LINUX_DEVICE_ALREADY_CONFIGURED = 1004010;

    //FILemonit
    public static final long INVALID_FILE = 1004013L;
    /**
     * These are long, unlike the int codes elsewhere, so assigning one to an int variable needs an
     * explicit cast. The values skip 1004017, 1004022 and 1004027.
     */
    public static final long DEFAULT_TEMPLATE_DELETE_PARTIAL = 1004014L;
    public static final long DEFAULT_TEMPLATE_DELETE = 1004015L;
    public static final long DEFAULT_TEMPLATE_UPDATE = 1004016L;
    public static final long DUPLICATE_FIMDEVICE = 1004018L;
    public static final long INVALID_FIMDEVICE = 1004019L;
    public static final long DUPLICATE_INVALID_FIMDEVICE = 1004020L;
    public static final long DUPLICATE_TEMPLATE = 1004021L;
    public static final long IMPORT_TXT = 1004023L;
    public static final long PARTIAL_INVALID_ADDFIM = 1004024L;
    public static final long PARTIAL_DUPLICATE_ADDFIM = 1004025L;
    public static final long PARTIAL_INVALID_DUPLICATE_FIM = 1004026L;
    public static final long CONFIGURED_TEMPLATE_DELETE = 1004028L;


    /**
     * 2000001 also names OBJECT_INIT_FAILED, so an SSL error and an object-initialisation failure
     * return the same number.
     */
    public static final int SSL_ERROR = 2000001;
    public static final int UNAUTHORIZED = 2000002;
    public static final int NOT_FOUND = 2000003;
    public static final int BAD_REQUEST = 2000004;
    public static final int TOO_MANY_REQUEST = 2000005;

    //OMS related status code
    public static final int UNABLE_TO_CONFIGURE = 1113001;
    /**
     * Codes run 1113001 to 1113014 in steps of one, and ITSFPredefinedStatusCodes continues the
     * prefix with its dark-web codes at 1113015 and 1113016.
     */
    public static final int INVALID_REQUEST_BODY = 1113002;
    public static final int TOO_MANY_VALUES = 1113003;
    public static final int CLIENT_ALREADY_CONFIGURED = 1113004;
    public static final int CLIENT_NOT_FOUND = 1113005;
    public static final int SERVICE_IS_NOT_AVAILABLE_FOR_API_KEY = 1113006;
    public static final int INVALID_CLIENT_ID = 1113007;
    public static final int TA_NO_UPDATES_AVAILABLE = 1113008;
    public static final int FAILED_TO_SEND_EMAIL = 1113009;
    public static final int EMAIL_OTP_ALREADY_SENT_MAX_TIMES = 1113010;
    public static final int INVALID_EMAIL_OTP = 1113011;
    public static final int RESTRICTED_DOMAIN = 1113012;
    public static final int MAIL_SERVER_NOT_CONFIGURED = 1113013;
    public static final int DOMAIN_LIMIT_EXCEEDED = 1113014;
}
