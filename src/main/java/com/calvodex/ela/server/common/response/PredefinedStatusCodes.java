/*
 * Holds the server's numeric status and error codes as compile-time constants, extending
 * CommonErrorCodes so its accessible static constants are reachable through this class name too.
 * Values are grouped into hex blocks by feature area, with a few widely separated decimal-style
 * ranges near the end. Most are int, but several blocks are long, so code that keeps a code in an
 * int must cast those. Because every value is a constant expression, javac inlines it into each
 * caller, so changing a number takes a rebuild of every class that reads it.
 */
package com.calvodex.ela.server.common.response;

import com.calvodex.itsf.common.constants.CommonErrorCodes;

/**
 * Declared final, so no further subclass can add or hide codes; every member declared here is a
 * public static final primitive, so using a code needs no instance, and a field named the same as
 * one in CommonErrorCodes would hide the parent's value when read through this class.
 */
public final class PredefinedStatusCodes extends CommonErrorCodes {
    /**
     * Sits at 0x1001, which is 4097 in decimal; codes are plain primitives, so callers compare
     * them with ==.
     */
    public static final int CUSTOM_STATUS = 0x00001001;
    /**
     * Unlike its neighbours this value is written in decimal and is small; the next lowest code
     * declared here is 0x1CC, or 460.
     */
    public static final int WARNING = 2;
    /**
     * The 0x1A08 to 0x1A0A run covers file size, validity and drive space; 0x1A08 is 6664 in
     * decimal, and the next two follow by one.
     */
    public static final int FILE_SIZE_HIGH = 0x00001A08;
    public static final int FILE_INVALID = 0x00001A09;
    public static final int NO_DRIVE_SPACE = 0x00001A0A;
    /**
     * Declared before its siblings, yet its value 0x1B0A is larger than 0x1B02 and 0x1B03 below
     * it, so source order does not track numeric order in this block.
     */
    public static final int UNAVAILABLE_RPCSERVER = 0x00001B0A;
    public static final int UNKNOWN_HOST = 0x00001B02;
    public static final int UNABLE_TO_GET_DOMAIN_CONROLLER = 0x00001B03;
    /**
     * Credential and password failures use the 0x1C07 and 0x1C08 pair; the long INVALID_CREDENTIAL
     * further down is a different constant with a different value, so pick the code by its exact
     * name.
     */
    public static final int INVALID_CREDENTIALS = 0x00001C07;
    public static final int INVALID_PASSWORD = 0x00001C08;
    /**
     * Version and access checks take 0x1D01 and 0x1D02.
     */
    public static final int INCOMPATIBLE_VERSION = 0x00001D01;
    public static final int ACCESS_DENIED = 0x00001D02;
    /**
     * 0xC739 equals 51001, far outside the surrounding 0x1Dxx and 0x1Exx values, so grouping codes
     * by their high byte would place this one apart from its neighbours.
     */
    public static final int INVALID_DATE_FORMAT = 0x0000C739;
    public static final int DISCOVERY_FAILED = 0x00001E03;
    public static final int UNABLE_TO_DELETE = 0x00001F03;
    /**
     * The 0x1Fxx block, from 0x1F03 here up to 0x1F45 at the license codes, spans groups,
     * sessions, TLS setup, workflows and licensing; DUPLICATE_GROUP is 0x1F07, or 7943.
     */
    public static final int DUPLICATE_GROUP = 0x00001F07;

    public static final int INVALID_GROUP = 0x00001F08;
    public static final int NOT_REACHABLE = 0x00001F09;
    /**
     * Gaps such as 0x1F0A and 0x1F0B between NOT_REACHABLE and this code are not declared in this
     * class, though the inherited CommonErrorCodes could still hold them, so check the parent
     * before reusing a gap.
     */
    public static final int MULTIPLE_DEVICE_ACTION_NOTSUPPORTED = 0x00001F0C;
    public static final int SDP_SERVER_DOWN = 0x00001F0D;
    public static final int SDP_SSL_ERROR = 0x00001F0E;
    public static final int CANNOT_DELETE_DOMAIN_USER_CONFIGURED = 0x00001F0F;
    public static final int TECHNICIAN_ACTIVE_SESSION = 0x00001F10;
    public static final int TECHNICIAN_CLOSED_SESSION = 0x00001F11;
    /**
     * 0x1F16 and 0x1F17 report a missing TLS or PFX setup; EXTERNAL_ERROR follows at 0x1F18.
     */
    public static final int TLSNOT_CONFIGURED = 0x00001F16;
    public static final int PFXNOT_CONFIGURED = 0x00001F17;
    public static final int EXTERNAL_ERROR = 0x00001F18;
    public static final int WORKFLOW_NOT_CONFIGURED = 0x00001F1B;
    public static final int WORKFLOW_EXECUTING = 0x00001F1C;
    /**
     * License codes sit at 0x1F41, 0x1F42 and 0x1F45, which is 8001, 8002 and 8005 in decimal.
     */
    public static final int INVALID_LICENSE = 0x00001F41;
    public static final int LICENSE_PERMISSION = 0x00001F42;
    public static final int LICENSE_LIMIT_REACHED = 0x00001F45;
    /**
     * 0x232A, or 9002, stands alone between the 0x1Fxx and 0x30xx blocks.
     */
    public static final int UNABLETO_FETCHFROMAS400 = 0x0000232A;
    /**
     * Agent installation and collector codes run from 0x3008 to 0x301D, skipping 0x3017 and
     * 0x3019; they share the 0x30xx block with the correlation and schedule codes declared below
     * at 0x3000 to 0x3005.
     */
    public static final int AGENT_INSTALL_REMOTE_DISALLOWED = 0x00003008;
    public static final int AGENT_INSTALL_PLATFORM_UNSUPPORTED = 0x00003009;
    public static final int AGENT_INSTALL_ALREADY_RUNNING = 0x0000300A;
    public static final int AGENT_ALREADY_INSTALLED = 0x0000300B;
    public static final int UNABLE_TO_ZIP_LOGFORMATS = 0x0000300C;
    public static final int INVALID_COLLECTOR = 0x0000300D;
    public static final int COLLECTOR_APPROVAL_PENDING = 0x0000300E;
    public static final int COLLECTOR_REGISTRATION_REJECTED = 0x0000300F;
    public static final int OPERATION_UNSUPPORTED_LINUX = 0x00003010;
    public static final int AGENT_INSTALLATION_NOT_ALLOWED_LOCAL_HOST = 0x00003011;
    public static final int AGENT_REMOTE_ACTION_TIME_EXCEEDED = 0x00003012;
    public static final int AGENT_FORCE_RESTART_NOT_ALLOWED = 0x00003013;
    public static final int LOCALHOST_CANNOT_BE_ASSOCIATED = 0x00003014;
    public static final int UNABLE_TO_REMOVE_COL_ASSOCIATION = 0x00003015;
    public static final int DEVICE_ASSOCIATED_WITH_AGENT = 0x00003016;
    public static final int OPERATION_CANNOT_BE_PERFORMED_DURING_UNINSTALL = 0x00003018;
    public static final int LINUX_DEVICE_ALREADY_CONFIGURED = 0x0000301A;
    public static final int WINDOWS_DEVICE_ALREADY_CONFIGURED = 0x0000301B;
    /**
     * PARTIAL_AGENT_INSTALLATION and PARTIAL_AGENT_RESTART at 0x301C and 0x301D close the agent
     * run.
     */
    public static final int PARTIAL_AGENT_INSTALLATION = 0x0000301C;
    public static final int PARTIAL_AGENT_RESTART = 0x0000301D;

    /**
     * Correlation and scheduling use 0x3001 through 0x3005, with SCHEDULE_NAME_ALREADY_EXISTS
     * taking 0x3000, or 12288, at the end of the list, so the lowest value of the run is declared
     * last.
     */
    public static final int CORR_RULE_CHAIN_BROKEN = 0x00003001;
    public static final int SCHEDULE_TIME_LESSER_THAN_SERVER = 0x00003002;
    public static final int THRESHOLD_COUNT_HIGHER_THAN_LIMIT = 0x00003003;
    public static final int CORR_OPERATION_FAILED = 0x00003004;
    public static final int CORR_NONUNIQUE_SHARED_CONSTRAIN = 0x00003005;
    public static final int SCHEDULE_NAME_ALREADY_EXISTS = 0x00003000;
    
    /**
     * 0x1F1E belongs numerically with the 0x1Fxx codes near the top, though it is declared here
     * beside the correlation codes.
     */
    public static final int DUPLICATE_RULE_CONDITION = 0x00001F1E;

    /**
     * Activity codes count up from 0x4001, which is 16385, to 0x4009 with no gaps.
     */
    public static final int INVALID_ACTIVITY = 0x00004001;
    public static final int ACTIVITY_OP_FAILED = 0x00004002;
    public static final int INVALID_STATUS = 0x00004003;
    public static final int DEFAULT_ACTIVITY_EDIT = 0x00004004;
    public static final int MALFORMED_ACTIVITY = 0x00004005;
    public static final int INVALID_STATE = 0x00004006;
    public static final int CANT_RESOLVE_LOG = 0x00004007;
    public static final int EMPTY_SHARED_FIELDS = 0x00004008;
    public static final int DESCRIPTION_TOO_LONG = 0x00004009;

    /**
     * 0x5001 to 0x5003 are followed by a 0x2601 to 0x2607 run for registry, network, timeout and
     * log file lookups; 0x2601 is 9729.
     */
    public static final int UNABLE_TO_PROCESS = 0x00005001;
    public static final int INCORRECT_KEYSOTRE_PASSWORD = 0x00005002;
    public static final int MESSAGE_SUCCEESSFULLY_MODIFIED = 0x00005003;
    public static final int FAILED_TO_CONNECT_REGISTRY = 0x00002601;
    public static final int FAILED_TO_START_REMOTE_REGISTRY_SERVICE = 0x00002602;
    public static final int NETWORK_CONNECTION_FAILURE = 0x00002603;
    public static final int PARTIALLY_FAILED = 0x00002604;
    public static final int TIME_OUT = 0x00002605;
    public static final int NOT_YET_DISCOVERED = 0x00002606;
    public static final int EVTX_FILES_NOT_FOUND = 0x00002607;

    /**
     * Alert, correlation and profile codes start at 0x4E21, which is 20001, and run to 0x4E25.
     */
    public static final int INVALID_ALERT_NAME = 0x00004E21;
    public static final int DUPLICATE_CORRELATION_NAME = 0x00004E22;
    public static final int DUPLICATE_PROFILES = 0x00004E23;
    public static final int SKIPPED_INCIDENT_WF = 0x00004E24;
    public static final int INVALID_XML_FILE = 0x00004E25;
    //for alert import
    public static final int CUSTOM_ACTION_IMPORT_ERROR = 0x00005209;
    /**
     * Alert import codes run from 0x5209, which is 21001, so the three read as 21001 to 21003 in
     * decimal.
     */
    public static final int CORR_RULE_IMPORT_ERROR = 0x0000520A;
    public static final int DUPLICATE_ALERT_NAME = 0x0000520B;

    /**
     * Import format and protocol problems use 0x2F01 to 0x2F05, the same 0x2Fxx block as the long
     * import states below.
     */
    public static final int FORMAT_MISMATCH = 0x00002F01;
    public static final int PROTOCOL_NOT_FOUND = 0x00002F02;
    public static final int INVALID_DYNAMIC_PATTERN = 0x00002F03;
    public static final int IMPORT_SUSPENDED = 0x00002F04;
    public static final int INVALID_EVTX_FILE = 0x00002F05;

    /**
     * From here the import states are long rather than int; comparing one with an int status
     * widens the int and works, but storing one in an int variable needs an explicit cast, even
     * though the value fits.
     */
    public static final long SCHEDULE_REMOVED = 0x00002FA0;
    public static final long IMPORT_DISABLE = 0x00002FA1;
    public static final long IMPORT_NOT_STARTED = 0x00002FA2;
    public static final long IMPORT_IN_PROGRESS = 0x00002FA3;
    /**
     * IMPORT_SUCCESS is 0x2FA4, or 12196; the run from 0x2FA0 to 0x2FAA advances by one per state.
     */
    public static final long IMPORT_SUCCESS = 0x00002FA4;
    public static final long IMPORT_FAILED = 0x00002FA5;
    public static final long IMPORT_PAUSED = 0x00002FA6;
    /**
     * Declared in the middle of the state list but valued 0x2F71, outside the 0x2FA0 to 0x2FAA
     * run, so a range check over that run would not include it.
     */
    public static final long IMPORT_INITIAL_PROCESSING = 0x00002F71;
    public static final long IMPORT_CANCELLED = 0x00002FA7;
    public static final long IMPORT_NOT_SUPPORTED = 0x00002FA8;
    public static final long IMPORT_OF_SELECTED_FILE_IS_NOT_SUPPORTED = 0x00002FA9;
    public static final long IMPORT_OF_SELECTED_FILES_ARE_NOT_SUPPORTED = 0x00002FAA;


    /**
     * Location and password setup codes use 0x2F80 to 0x2F83, with 0x2F80 declared second.
     */
    public static final long INVALID_LOCATION = 0x00002F81;
    public static final long NO_PASSWORD_DEFINED_FOR_CURRENT_CONFIG = 0x00002F80;
    public static final long IMPORT_TXT = 0x00002F82;
    public static final long LOCATION_NOT_REACHABLE = 0x00002F83;

    /**
     * Discovery codes from 0x3F00 to 0x3F13 are long; after 0x3F09 the values jump to 0x3F10, so
     * 0x3F0A through 0x3F0F are not declared here.
     */
    public static final long IIS_DISCOVERY_INPROGRESS = 0x00003F00;
    public static final long UNABLE_TO_OPEN_CONFIG_FILE = 0x00003F01;
    public static final long USER_CANCELLED = 0x00003F02;
    public static final long IIS_ALREADY_DISCOVERED = 0x00003F03;
    public static final long INVALID_CREDENTIAL = 0x00003F04;
    public static final long UNABLE_TO_DISCOVER = 0x00003F05;
    public static final long UNABLE_TO_QUERY_REGISTRY = 0x00003F06;
    public static final long UNABLE_TO_LOAD_CONFIGURATION = 0x00003F07;
    /**
     * The only int in this long block; widening lets it compare directly against the long codes
     * around it.
     */
    public static final int EXCEPTION_WHILE_ADDING_DB = 0x00003F08;
    public static final long UNABLE_TO_CONNECT_REGISTRY = 0x00003F09;
    public static final long ZERO_SITES_IN_SERVER = 0x00003F10;
    public static final long IIS_NOT_DISCOVERED = 0x00003F11;
    public static final long PARTIAL_SUCCESS = 0x00003F12;
    public static final long DISCOVERY_TIMED_OUT = 0x00003F13;
    
    /**
     * Low-valued codes start here at 0x1CC, which is 460, and run to 0x1DA; some are out of
     * numeric order, such as UNSUPPORTED_SQL_VERSION at 0x1DA declared before DELETE_APPS_FIRST at
     * 0x1D9.
     */
    public static final int SQL_CREDENTIAL_ERROR = 0x000001CC;
    public static final int SQL_CANNOT_FIND_DEVICE = 0x000001CD;
    public static final int SQL_NO_PRIMARY_KEY = 0x000001CF;
    public static final int SQL_NO_PRIMARYKEY_POS = 0x000001D0;
    public static final int SQL_CANNOT_CREATE_TRIGGER = 0x000001D1;
    public static final int SQL_COLUMN_NOT_ADDED = 0x000001D2;
    public static final int SQL_CANNOT_DELETE_TRIGGER = 0x000001D4;
    public static final int SQL_CONN_VERIFY_FAILED = 0x000001D4;
    public static final int SQL_DISCOVERY_NILL = 0x000001D5;
    public static final int SQL_DISCOVERY_IN_PROGRESS = 0x000001D6;
    public static final int SQL_DISCOVERY_COMPLETED = 0x000001D7;
    public static final int SQL_DELETE_FIRST = 0x000001D8;
    public static final int UNSUPPORTED_SQL_VERSION = 0x000001DA;
    public static final int DELETE_APPS_FIRST = 0x000001D9;
    /**
     * Feed discovery and polling codes live in the 0x27xx block from 0x2701, or 9985, to 0x271E,
     * declared in several separate runs below.
     */
    public static final int FEEDS_DISCOVERY_FAILED = 0x00002701;
    public static final int SCHEDULE_CREATION_FAILED = 0x00002704;
    public static final int INVALID_SCHEDULE_PARAMETERS = 0x00002705;
    public static final int MALFORMED_DISCOVERY_URL = 0x00002708;
    public static final int POLLING_FAILED = 0x00002709;
    public static final int DISCOVERY_FAILED_FAILURE = 0x00002702;
    public static final int DISCOVERY_FAILED_BAD_MESSAGE = 0x00002703;
    public static final int DISCOVERY_FAILED_UNAUTHORIZED = 0x0000270A;
    public static final int DISCOVERY_FAILED_UNSUPPORTED_MESSAGE = 0x0000270B;
    /**
     * 0x271E sits apart from the other discovery failures at 0x2702, 0x2703, 0x270A and 0x270B.
     */
    public static final int DISCOVERY_FAILED_VERSION_MISMATCH = 0x0000271E;
    public static final int CIDR_OVERLAP_RANGE = 0x00002716;
    public static final int INSUFFICIENT_MEMORY = 0x0000271B;
    public static final int FAILED_TO_UPDATE = 0x0000271C;
    /**
     * File, folder and template codes at 0x4F01 to 0x4F0B are long, while the polling codes right
     * after return to int.
     */
    public static final long EMPTY_FOLDER = 0x00004F01;
    public static final long INVALID_FILE = 0x00004F02;
    public static final long DEFAULT_TEMPLATE_DELETE_PARTIAL = 0x00004F03;
    public static final long DEFAULT_TEMPLATE_DELETE = 0x00004F04;
    public static final long DEFAULT_TEMPLATE_UPDATE = 0x00004F05;
    public static final long DUPLICATE_LOCATION = 0x00004F06;
    public static final long DUPLICATE_FIMDEVICE = 0x00004F07;
    public static final long INVALID_FIMDEVICE = 0x00004F08;
    public static final long DUPLICATE_INVALID_FIMDEVICE = 0x00004F09;
    public static final long DUPLICATE_TEMPLATE = 0x00004F0A;
    public static final long SSH_CONNECTION_FAILURE = 0x00004F0B;
    /**
     * These polling failures at 0x270C to 0x270F take the values right after
     * DISCOVERY_FAILED_UNSUPPORTED_MESSAGE at 0x270B.
     */
    public static final int POLLING_FAILED_FAILURE = 0x0000270C;
    public static final int POLLING_FAILED_BAD_MESSAGE = 0x0000270D;
    public static final int POLLING_FAILED_UNAUTHORIZED = 0x0000270E;
    public static final int POLLING_FAILED_UNSUPPORTED_MESSAGE = 0x0000270F;
    /**
     * Report codes use 0xFA1 to 0xFA3, or 4001 to 4003, while the favourite limit jumps to 0xB3B0,
     * which is 46000.
     */
    public static final int REPORT_DUPLICATE_NAME = 0x00000FA1;
    public static final int REPORT_FORMAT_ALTEASTONE = 0x00000FA2;
    public static final int REPORT_VIEW_LIMIT = 0x00000FA3;
    public static final int REPORT_FAV_LIMIT_EXCEEDED = 0x0000B3B0;
    /**
     * Archive codes span 0x2AF9 to 0x2BAE, or 11001 to 11182, declared out of numeric order:
     * 0x2AFE and 0x2AFF, for example, come before 0x2AF9.
     */
    public static final int ARCHIVE_COUNT_VALID = 0x00002AFE;
    public static final int ARCHIVE_COUNT_INVALID = 0x00002AFF;
    public static final int ARCHIVE_UPDATE_LOCATION_VALID = 0x00002AFC;
    public static final int ARCHIVE_UPDATE_LOCATION_INVALID = 0x00002AFD;
    public static final int ARCHIVE_LOCATION_VALID_EXIST = 0x00002AF9;
    public static final int ARCHIVE_LOCATION_VALID_CREATED = 0x00002AFA;
    public static final int ARCHIVE_LOCATION_INVALID = 0x00002AFB;
    /**
     * Declared among the 0x2AFx values, but 0x2B19 numerically follows PORT_ALREADY_IN_USE at
     * 0x2B18.
     */
    public static final int ARCHIVE_LOCATION_NO_READ_WRITE_PERMISSIONS = 0x00002B19;
    public static final int ARCHIVE_ZIP_CREATION_INITIATED = 0x00002B03;
    public static final int ARCHIVE_ZIP_CREATION_INPROGRESS = 0x00002B04;
    public static final int ARCHIVE_CONFIG_NAME_EXISTS = 0x00002B05;
    public static final int NOT_A_VALID_ADMIN_SERVER = 0x00002B0C;
    public static final int CENTRALIZED_ARCHIVE_ENABLED = 0x00002B0D;
    public static final int CENTRALIZED_ARCHIVE_DISABLED = 0x00002B0E;
    public static final int PORT_AVAILABLE = 0x00002B17;
    public static final int PORT_ALREADY_IN_USE = 0x00002B18;
    public static final int ARCHIVE_LOAD_SUSPENDED_DISKSPACE = 0x00002B21;
    public static final int ARCHIVE_LOAD_SUSPENDED_EXPIRED_LICENSE = 0x00002B22;
    public static final int ARCHIVE_LOAD_INITIATED = 0x00002B2B;
    public static final int ARCHIVE_UNLOAD_INITIATED = 0x00002B2C;
    public static final int ARCHIVE_DELETE_INITIATED = 0x00002B2D;
    public static final int ARCHIVE_REBUILD_INITIATED = 0x00002B2E;
    public static final int ARCHIVE_ADDENTRY_INITIATED = 0x00002B2F;
    public static final int VIEWLOGS_NOT_SUPPORTED_ARCHIVE = 0x00002B34;
    /**
     * 0xB798, or 47000, lies outside the archive range though declared among the archive codes;
     * NETWORK_NAME_CANNOT_BE_FOUND takes the next value, 47001.
     */
    public static final int ARCHIVE_LOAD_DISABLED = 0x0000B798;
    /**
     * Config outcomes pair up: 0x2B49 to 0x2B4D report saved, priority saved, enabled, disabled
     * and deleted, and 0x2B4E to 0x2B52 report the matching failures in the same order.
     */
    public static final int ARCHIVE_CONFIG_CHANGES_SAVED = 0x00002B49;
    public static final int ARCHIVE_CONFIG_PRIORITY_CHANGES_SAVED = 0x00002B4A;
    public static final int ARCHIVE_CONFIG_ENABLED = 0x00002B4B;
    public static final int ARCHIVE_CONFIG_DISABLED = 0x00002B4C;
    public static final int ARCHIVE_CONFIG_DELETED = 0x00002B4D;
    public static final int ARCHIVE_CONFIG_CHANGES_SAVE_FAILED = 0x00002B4E;
    public static final int ARCHIVE_CONFIG_PRIORITY_CHANGES_SAVE_FAILED = 0x00002B4F;
    public static final int ARCHIVE_CONFIG_ENABLE_FAILED = 0x00002B50;
    public static final int ARCHIVE_CONFIG_DISABLE_FAILED = 0x00002B51;
    public static final int ARCHIVE_CONFIG_DELETE_FAILED = 0x00002B52;
    public static final int ARCHIVE_CONFIG_ID_INVALID = 0x00002B53;
    public static final int ARCHIVE_CONFIG_ID_VIEW_FAILED = 0x00002B54;
    public static final int ARCHIVE_CONFIG_CREATED = 0x00002B55;
    public static final int ARCHIVE_CONFIG_CREATION_FAILED = 0x00002B56;
    public static final int ARCHIVE_POLICY_LIMIT_EXCEEDED = 0x00002B57;
    /**
     * Centralized archive config saves use 0x2BAD and 0x2BAE, well above 0x2B57, where the other
     * archive config codes stop.
     */
    public static final int CENTRALIZED_ARCHIVE_CONFIG_SAVED = 0x00002BAD;
    public static final int CENTRALIZED_ARCHIVE_CONFIG_SAVE_FAILED = 0x00002BAE;
    public static final int NETWORK_NAME_CANNOT_BE_FOUND = 0x0000B799;
    /**
     * 0x1B59, or 7001, shares the 0x1Bxx block with the host and RPC codes near the top and with
     * the two codes at 0x1B5A and 0x1B5B below.
     */
    public static final int CLOUD_UNIQUE_NAME = 0x00001B59;

    /**
     * Log file and database server codes at 0x1401 to 0x1414 are long; after 0x1409 the values
     * jump to 0x1410, so 0x140A to 0x140F are not declared here.
     */
    public static final long INVALID_LOG_FILE = 0x00001401;
    public static final long MYSQL_CONFIGURATION_SUCCESS = 0x00001402;
    public static final long MYSQL_UPGRADE_SUCCESS = 0x00001403;
    public static final long MYSQL_DISCOVERY_COMPLETED = 0x00001404;
    public static final long MYSQL_ENABLE_SUCCESS = 0x00001405;
    public static final long MYSQL_DISABLE_SUCCESS = 0x00001406;
    public static final long MON_INT_UPDATE_SUCCESS = 0x00001407;
    public static final long MYSQL_DELETE_SUCCESS = 0x00001408;
    public static final long MYSQL_DISCOVERY_CANCEL_SUCCESS = 0x00001409;
    public static final long MYSQL_DISCOVERY_IDLE = 0x00001410;
    public static final long MYSQL_DISCOVERY_INPROGRESS = 0x00001411;
    public static final long MYSQL_DISCOVERY_RESTARTED = 0x00001412;
    public static final long DUPLICATE_MYSQL_SERVER = 0x00001413;
    public static final long MYSQL_NO_LOG_SELECTED = 0x00001414;

    public static final int DUPLICATE_AWS_ACCOUNT = 0x00001B5A;
    public static final int SERVER_UNREACHABLE = 0x00001B5B;
    /**
     * Password policy rejections run from 0x6001, which is 24577, to 0x6007 without gaps.
     */
    public static final int PASSWORD_POLICY_ERROR_SMALL_LENGTH = 0x00006001;
    public static final int PASSWORD_POLICY_ERROR_LARGE_LENGTH = 0x00006002;
    public static final int PASSWORD_POLICY_ERROR_LOGIN_NAME = 0x00006003;
    public static final int PASSWORD_POLICY_ERROR_BEGIN_ALPHABET = 0x00006004;
    public static final int PASSWORD_POLICY_ERROR_SPL_CHARACTER = 0x00006005;
    public static final int PASSWORD_POLICY_ERROR_BOTH_UPPER_LOWER = 0x00006006;
    public static final int PASSWORD_POLICY_PASSWORD_MATCHES_OLD_PASSWORD = 0x00006007;
    /**
     * 0xA029 and 0xA02A are 41001 and 41002 in decimal.
     */
    public static final int SESSION_ID_NOT_FOUND = 0x0000A029;
    public static final int CANNOT_FETCH_ACTIVITY_HISTORY_DATA = 0x0000A02A;
    /**
     * 0x2999 and 0x299A, or 10649 and 10650, cover device lookups, and 0x1451, or 5201, covers
     * patterns; FIELD_USED_IN_CORRELATION takes 0x1452 further down.
     */
    public static final int INVALID_DEVICE = 0x00002999;
    public static final int NO_DEVICE = 0x0000299A;
    public static final int INVALID_PATTERN = 0x00001451;
    /**
     * Managed server and data collection codes fill 0xDD01 to 0xDD0F in order, 0xDD01 being 56577.
     */
    public static final int MANAGED_SERVER_NOT_REACHABLE = 0x0000DD01;
    public static final int UNKNOWN_MANAGED_SERVER = 0x0000DD02;
    public static final int INVALID_USER_CREDENTIALS = 0x0000DD03;
    public static final int DATA_COLLECTION_FAILED = 0x0000DD04;
    public static final int DATA_COLLECTION_STOPPED = 0x0000DD05;
    public static final int DATA_COLLECTION_IN_PROGRESS = 0x0000DD06;
    public static final int DATA_COLLECTION_BUILD_MISMATCH = 0x0000DD07;
    public static final int DATA_COLLECTION_PATCH_IN_PROGRESS = 0x0000DD08;
    public static final int DATA_COLLECTION_MS_PPM_COPY_FAILED = 0x0000DD09;
    public static final int DUPLICATE_MS_DISPLAY_NAME = 0x0000DD0A;
    public static final int DUPLICATE_MS_SERVER_NAME = 0x0000DD0B;
    public static final int ADMIN_PREVILEGE_REQUIRED = 0x0000DD0C;
    public static final int INVALID_MANAGED_SERVER = 0x0000DD0D;
    public static final int INVALID_USERNAME = 0x0000DD0E;
    public static final int DATA_COLLECTION_MS_UPGRADE_FAILED = 0x0000DD0F;

    /**
     * Log collection filter codes use 0x1F4 to 0x1FD, which is 500 to 509 in decimal.
     */
    public static final int INVALID_LOG_COLLECTION_FILTER_NAME = 0x000001F4;
    public static final int INVALID_LOG_COLLECTION_FILTER_CRITERIA_TYPE = 0x000001F5;
    public static final int DUPLICATE_LOG_COLLECTION_FILTER_PROFILE = 0x000001F6;
    public static final int EMPTY_LOG_COLLECTION_FILTER_CRITERIA = 0x000001F7;
    public static final int INVALID_LOG_COLLECTION_FILTER_LOG_TYPE_GROUP = 0x000001F8;
    public static final int PREDEFINED_FILTER_PROFILE_CHANGE_FAILED = 0x000001F9;
    public static final int INVALID_LOG_COLLECTION_FILTER_EVENTID_VALUE = 0x000001FA;
    public static final int INVALID_LOG_COLLECTION_FILTER_CRITERIA = 0x000001FB;
    public static final int EMPTY_LOG_COLLECTION_FILTER_DEVICE_LIST = 0x000001FC;
    public static final int PREDEFINED_FILTER_PROFILE_DELETE_FAILED = 0x000001FD;
    
    /**
     * Log forwarding profile codes take 0x258 to 0x25F, which is 600 to 607.
     */
    public static final int UNABLE_TO_ADD_LOGFORWARDING_PROFILE = 0x00000258;
    public static final int UNABLE_TO_UPDATE_LOGFORWARDING_PROFILE = 0x00000259;
    public static final int UNABLE_TO_DELETE_LOGFORWARDING_PROFILE = 0x0000025A;
    public static final int UNABLE_TO_GET_LOGFORWARDING_PROFILE_DETAILS = 0x0000025B;
    public static final int DUPLICATE_ENTRY_FORWARDER_NAME = 0x0000025C;
    public static final int DEVICE_NOT_FOUND_LOGFORWARDING_PROFILE = 0x0000025D;
    public static final int UNABLE_TO_ENABLE_OR_DISABLE_PROFILE = 0x0000025E;
    public static final int UNABLE_TO_FORWARD_TO_LOCALHOST = 0x0000025F;
    /*Alert*/
    public static final int FIELD_USED_IN_CORRELATION = 0x00001452;
 
    /**
     * 0x6A5 to 0x6A8 are 1701 to 1704; the next two blocks start at 0x709, or 1801, and 0x76D, or
     * 1901.
     */
    public static final int VCENTER_LOGIN_FAILED_REMOTE_EXCEPTION = 0x000006A5;
    public static final int VCENTER_LOGIN_FAILED_URL_NOT_VALID = 0x000006A6;
    public static final int VCENTER_LOGIN_FAILED_UNKNOWN_ERROR = 0x000006A7;
    public static final int VCENTER_ALREADY_ADDED = 0x000006A8;
    
    // STATUS CODE FOR SECURITYAPPS ADDITION - START
    public static final int SECURITYAPP_ADD_SECURITYAPP_SUCCESS = 0x00000709;
    public static final int SECURITYAPP_ADD_SECURITYAPP_FAILED = 0x0000070A;
    public static final int SECURITYAPP_DEVICE_ALREADY_ADDED = 0x0000070B;
    // STATUS CODE FOR SECURITYAPPS ADDITION - END
    
    public static final int VULNERABILITY_ADD_VULNERABILITY_SUCCESS = 0x0000076D;
    /**
     * 0x76E and 0x76F are 1902 and 1903, right after the success code at 1901.
     */
    public static final int VULNERABILITY_ADD_VULNERABILITY_FAILED = 0x0000076E;
    public static final int VULNERABILITY_DELETE_VULNERABILITY_FAILED = 0x0000076F;
    
    /**
     * 0x1EA183 and 0x1EA185 are 2007427 and 2007429 in decimal, with 0x1EA184 not declared between
     * them.
     */
    public static final int NULL_REFERENCE = 0x001EA183;
    public static final int ILLEGALACCESS = 0x001EA185;
    
    //Threat Prevention
    public static final int THREAT_STATUS_DISABLED = 0x001EAB90;
   	/**
   	 * 0xF42A4 equals 1000100, so these four codes run from 1000100 to 1000103.
   	 */
   	public static final int INVALID_SYSLOG_PORT = 0x000F42A4;
   	public static final int SYSLOG_PORT_UNAVAILABLE = 0x000F42A5;
    public static final int ADD_ME_APP_FAILED = 0x000F42A6;
    public static final int INVALID_APP_SOURCE = 0x000F42A7;

    /**
     * 0x1EAB91 and 0x1EAB92 are 2010001 and 2010002, directly after THREAT_STATUS_DISABLED at
     * 0x1EAB90, which is 2010000.
     */
    public static final int CANNOT_EDIT_CLOUD_ACCOUNT_IN_IMPORT = 0x001EAB91;
    public static final int CANNOT_DELETE_CLOUD_ACCOUNT_IN_IMPORT = 0x001EAB92;
    
    //STATUS CODE FOR L3C Threat Analytics
    public static final int THREAT_ANALYTICS_PLUGIN_UNAVAILABLE = 0x0010EFF1;
    /**
     * Plugin and license codes use 0x10EFF1 to 0x10EFF6, which is 1110001 to 1110006; the later
     * block at 0x10F3D9 starts at 1111001.
     */
    public static final int L3C_THREAT_ANALYTICS_LICENSE_NOT_FOUND = 0x0010EFF2;
 	public static final int L3C_THREAT_ANALYTICS_LICENSE_ID_NOT_FOUND = 0x0010EFF3;
    public static final int L3C_THREAT_ANALYTICS_LICENSE_EXPIRED = 0x0010EFF4;
    public static final int L3C_THREAT_ANALYTICS_LICENSE_VALIDATION_FAILED = 0x0010EFF5;
    public static final int L3C_THREAT_ANALYTICS_LICENSE_DOES_NOT_CONTAIN_ATA = 0x0010EFF6;
    /**
     * Each trailing note gives the decimal form of the hex value: 0x10F3D9 is 1048576 plus 61440
     * plus 768 plus 217, or 1111001, and the run then rises by one per line.
     */
    public static final int L3C_THREAT_ANALYTICS_NOT_CONFIGURED = 0x0010F3D9;// 1111001;
    public static final int L3C_THREAT_ANALYTICS_FEEDS_UNAVAILABLE = 0x0010F3DA;// 1111002;
    public static final int L3C_THREAT_ANALYTICS_INVALID_RESPONSE = 0x0010F3DB;//1111003;
    public static final int L3C_THREAT_ANALYTICS_DISABLED = 0x0010F3DC;//1111004;
    public static final int L3C_THREAT_ANALYTICS_INVALID_ACCESS_KEY = 0x0010F3DD;//1111005;
    public static final int L3C_THREAT_ANALYTICS_UNABLE_TO_FETCH_DATA_FROM_CLOUD = 0x0010F3DE;//1111006 ;
    public static final int L3C_THREAT_ANALYTICS_INVALID_REQUEST_PARAMETERS = 0x0010F3DF;//1111007 ;
    public static final int L3C_THREAT_ANALYTICS_NETWORK_PROVIDER_ISSUE = 0x0010F3E0;//1111008;
    /**
     * Provider request and response codes at 0x10F3E1 to 0x10F3E6, or 1111009 to 1111014, sit
     * inside the run, so the run continues past them without a gap.
     */
    public static final int L3C_THREAT_ANALYTICS_WEBROOT_INCOMPLETE_REQUEST = 0x0010F3E1;//1111009;
    public static final int L3C_THREAT_ANALYTICS_WEBROOT_PARTIAL_RESPONSE = 0x0010F3E2;//1111010;
    public static final int L3C_THREAT_ANALYTICS_WEBROOT_BAD_REQUEST = 0x0010F3E3;//1111011;
    public static final int L3C_THREAT_ANALYTICS_WEBROOT_UNAUTHORIZED_REQUEST = 0x0010F3E4;//1111012;
    public static final int L3C_THREAT_ANALYTICS_WEBROOT_INVALID_REQUEST = 0x0010F3E5;//1111013;
    public static final int L3C_THREAT_ANALYTICS_WEBROOT_INTERNAL_SERVER_ERROR = 0x0010F3E6;	//1111014;
    public static final int L3C_THREAT_ANALYTICS_UNSUPPORTED_PROVIDER = 0x0010F3E7;//1111015
    public static final int L3C_THREAT_ANALYTICS_SOURCE_REGEX_MISMATCH = 0x0010F3E8;//1111016
    public static final int L3C_THREAT_ANALYTICS_PROCESSING_ERROR = 0x0010F3E9;//1111017
    public static final int L3C_THREAT_ANALYTICS_THRESHOLD_LIMIT_EXCEEDED = 0x0010F3EA;//1111018
    /**
     * Ends the run at 0x10F3EB, or 1111019; the next value, 0x10F3EC, is not declared in this
     * class.
     */
    public static final int L3C_THREAT_ANALYTICS_SERVICE_NOT_AVAILABLE = 0x0010F3EB;//1111019
}
