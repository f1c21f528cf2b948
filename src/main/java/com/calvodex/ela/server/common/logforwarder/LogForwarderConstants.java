/*
 * Collects the field keys, request and response names, table and column names, format names,
 * delimiters, timestamp formatters and syslog severity lookup used by the log forwarder code, so
 * each piece of text is spelled in one place. Every member is public static final, but the
 * formatters, the list and the map are still mutable objects shared by all callers. Several names
 * carry the same text, such as LOGFIELD_TYPE and TYPE, so comparing against either one matches;
 * changing one value does not change its twins.
 */
package com.calvodex.ela.server.common.logforwarder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and are read through the class name, so no instance is needed.
 */
public class LogForwarderConstants {

    // Field names for log fields
    public static final String LOGFIELD_TIME      = "TIME";
    public static final String LOGFIELD_HOSTNAME  = "HOSTNAME";
    /**
     * LogForwarderFilter also passes this key as the host column name when reading
     * HostGroupMapping rows, so its text has to stay equal to COLUMN_HOSTGROUPMAPPING_HOSTID.
     */
    public static final String LOGFIELD_HOSTID    = "HOSTID";
    /**
     * LogForwarderFilter reads this key only when a log has no host id, and the value's string
     * form must parse as a long.
     */
    public static final String LOGFIELD_APPID     = "APPID";
    public static final String LOGFIELD_HOSTTYPE  = "HOSTTYPE";
    public static final String LOGFIELD_HOURINMILLIS  = "HOURINMILLIS";
    public static final String LOGFIELD_IMPORTHOSTNAME = "IMPORTHOSTNAME";
    /**
     * Map keys are case-sensitive, so "hostname" and LOGFIELD_HOSTNAME's "HOSTNAME" are distinct
     * keys.
     */
    public static final String LOGFIELD_HOSTNAME_SMALL = "hostname";
    public static final String LOGFIELD_SOURCE    = "SOURCE";
    public static final String LOGFIELD_MESSAGE   = "MESSAGE";
    /**
     * The key text is "FULLLOG". LogForwarderFilter removes this key from each log it handles, so
     * the raw text is gone from the record afterwards.
     */
    public static final String LOGFIELD_RAWLOG    = "FULLLOG";
    public static final String LOGFIELD_SEVERITY    = "SEVERITY";
    public static final String LOGFIELD_PRIMARY    = "PRIMARY";
    public static final String LOGFIELD_CRITICALITY = "CRITICALITY";

    // Specific Windows Log Fields
    public static final String LOGFIELD_TYPE        = "TYPE";
    public static final String LOGFIELD_COUNTER    = "COUNTER";
    public static final String LOGFIELD_EVENTID    = "EVENTID";
    public static final String LOGFIELD_USERNAME   = "USERNAME";
    public static final String LOGFIELD_SIDTYPE    = "SIDTYPE";
    public static final String LOGFIELD_SEVERITY_TEXT = "SEVERITY_TEXT";
    public static final String LOGFIELD_AUDITTYPE    = "AUDITTYPE";
    public static final String LOGFIELD_COMPUTER    = "COMPUTER";
    public static final String LOGFIELD_CATEGORY     = "CATEGORY";

    // Specific FIM Log Fields
    public static final String LOGFIELD_CHANGETYPE   = "CHANGETYPE";
    public static final String LOGFIELD_FILENAME     = "FILENAME";

    // Log Type field
    public static final String LOGFIELD_LOGTYPE      = "LOGTYPE";

    // Severity header values
    public static final String SEVERITY_ERROR       = "error";
    public static final String SEVERITY_WARNING     = "warning";
    public static final String SEVERITY_INFORMATION = "information";
    public static final String SEVERITY_EMERGENCY   = "emergency";

    // Profile parameter names
    public static final String PARAMFIELD_PROTOCOL   = "protocol";
    public static final String PARAMFIELD_SEVERITY   = "severity";
    public static final String PARAMFIELD_VERSION    = "version";
    public static final String PARAMFIELD_TIMESTAMP  = "timeStamp";
    public static final String PARAMFIELD_HEADER     = "syslogHeader";
    public static final String PARAMFIELD_ADDITIONAL_FIELDS = "additionalLogFieldsEnabled";

    // Request parameters fields
    public static final String REQ_CONFIGJSON      = "CONFIGJSON";
    public static final String REQ_SOURCE_DEVICE   = "SOURCE_DEVICE";
    public static final String REQ_SOURCE_GROUPS   = "SOURCE_GROUPS";
    public static final String REQ_PROFILES        = "PROFILES";
    public static final String REQ_ISENABLED       = "ISENABLED";

    // Response fields
    public static final String RESP_ISINVALID      = "ISINVALID";
    /**
     * Same text as REQ_ISENABLED, so a request and its response use one key.
     */
    public static final String RESP_ISENABLED      = "ISENABLED";
    public static final String RESP_PROFILE        = "PROFILE";
    public static final String RESP_ISEDIT         = "ISEDIT";
    public static final String RESP_DEVICES        = "devices";
    public static final String RESP_GROUPS         = "groups";
    public static final String RESP_GROUPID        = "groupID";
    public static final String RESP_HOSTID         = "hostID";
    public static final String RESP_DEVICEDETAILS  = "deviceDetails";

    // Database column fields
    public static final String FORWARDER_NAME      = "FORWARDER_NAME";
    public static final String FORWARDER_CLASS     = "FORWARDER_CLASS";
    /**
     * The class name is held as a plain string, so the compiler will not flag it if that class is
     * renamed or moved.
     */
    public static final String LOGFORWARDER_CLASS   = "com.calvodex.ela.server.common.logforwarder.LogForwarder";
    public static final String HOST                = "HOST";
    public static final String CONFIG_ID           = "CONFIG_ID";
    public static final String PORT                = "PORT";
    public static final String IS_ENABLED          = "IS_ENABLED";
    public static final String PARAMS              = "PARAMS";

    // Messaging format custom types
    public static final String STANDARD              = "STANDARD";
    public static final String PROTOCOL              = "PROTOCOL";
    public static final String CRITERIA              = "criteria";
    public static final String FILTER_TYPE           = "filterType";
    public static final String HOST_NAME_SEPARATOR   = "hostNameSeparator";
    public static final String VALUE_SUFFIX          = "valueSuffix";
    public static final String KEY_VALUE_SEPARATOR   = "keyValueSeparator";
    public static final String KEY_PREFIX            = "keyPrefix";
    /**
     * SEVERITY has the same text as PARAMFIELD_SEVERITY, and TYPE below has the same text as
     * LOGFIELD_TYPE.
     */
    public static final String SEVERITY              = "severity";
    public static final String TYPE                  = "TYPE";
    public static final String IS_DEFAULT            = "IS_DEFAULT";

    // Type of log forwarders
    public static final String WINDOWS_MSWINEVENTLOG = "MSWinEventLog";
    public static final String RFC5424               = "RFC5424";
    public static final String RFC5424_STRUCTURED_DATA = "RFC5424 With Structured Data";
    public static final String JSON                  = "JSON";
    public static final String CUSTOM                = "CUSTOM";

    // Filter types values
    public static final String COLLECT_ONLY         = "collect_only";
    public static final String EXCLUDE              = "exclude";
    public static final String ALL                  = "all";

    // Misc fields
    public static final String CONFIG_ID_LIST           = "CONFIG_ID_LIST";
    public static final String TIMEZONE_DIFFERENCE      = "TZDIFF";
    public static final String FIM                      = "FIM";

    //Database column constants
    public static final String COLUMN_ADSLOGFORWARDER_ID                = "CONFIG_ID";
    public static final String COLUMN_ADSLOGFORWARDER_FORWARDER_NAME  = "FORWARDER_NAME";
    public static final String COLUMN_ADSLOGFORWARDER_IS_ENABLED         = "IS_ENABLED";
    public static final String COLUMN_PARAM_NAME                          = "PARAM_NAME";
    public static final String COLUMN_PARAM_VALUE                         = "PARAM_VALUE";
    public static final String COLUMN_HOSTS_DISPLAY_NAME                  = "DISPLAY_NAME";
    public static final String COLUMN_HOSTS_HOST_ID                       = "HOST_ID";
    /**
     * Tables spell the host column differently: HOST_ID here and HOSTID in the mapping tables.
     * Using the wrong constant looks up a column that does not exist.
     */
    public static final String COLUMN_HOSTDETAILS_HOST_ID                 = "HOST_ID";
    public static final String COLUMN_HOSTDETAILS_IMAGE                   = "IMAGE";
    public static final String COLUMN_HOSTGROUP_ID                        = "ID";
    public static final String COLUMN_HOSTGROUP_NAME                      = "NAME";
    public static final String COLUMN_HOSTGROUPMAPPING_HOSTID             = "HOSTID";
    public static final String COLUMN_HOSTGROUPMAPPING_GROUPID            = "GROUPID";
    public static final String COLUMN_APPRESOURCES_HOSTID                 = "HOSTID";
    public static final String COLUMN_APPRESOURCES_APPID                  = "APPID";

    //Table names
    public static final String CONFIG_PARAMS_TABLE_NAME = "ADSLogForwardConfigParams";
    public static final String CONFIG_TABLE_NAME = "ADSLogForwardConfig";
    /**
     * These mapping columns are written CONFIGID with no underscore, unlike CONFIG_ID in the
     * config table.
     */
    public static final String COLUMN_LOGFORWARDERDEVICEMAPPING_CONFIGID = "CONFIGID";
    public static final String COLUMN_LOGFORWARDERDEVICEMAPPING_DEVICEID = "DEVICEID";
    public static final String COLUMN_LOGFORWARDERGROUPMAPPING_CONFIGID = "CONFIGID";
    public static final String COLUMN_LOGFORWARDERGROUPMAPPING_GROUPID = "GROUPID";
    public static final String COLUMN_DEVICETOGROUPMAPPING_GROUPID = "GROUPID";
    public static final String COLUMN_DEVICETOGROUPMAPPING_HOSTID = "HOSTID";

    // Scheduler fields
    public static final Long STATUS_SCHEDULE_RATE = (long) 5*60;

    // Delimiters
    public static final String WINDOWS_DELIMITER   = "\t";
    /**
     * This is a single space. WINDOWS_DELIMITER above is a tab.
     */
    public static final String DEFAULT_DELIMITER   = " ";

    /**
     * Angle brackets, as RFC 5424 syslog puts them around the priority value.
     */
    public static final String OPEN_BRACKET       = "<";
    public static final String CLOSE_BRACKET      = ">";
    /**
     * "-" is the RFC 5424 nil value for a field with no content.
     */
    public static final String EMPTY_FIELD        = "-";
    public static final String NEW_LINE           = "\n";
    /**
     * Despite its name, this value is carriage return plus line feed, while NEW_LINE is a line
     * feed alone.
     */
    public static final String LINE_FEED          = "\r\n";

    public static final String DEF_CRITICALITY     = "0";
    public static final String DEF_SIDTYPE         = "N/A";

    public static final String FAILURE_AUDIT       = "Failure Audit";
    public static final String SUCCESS_AUDIT       = "Success Audit";

    public static final String DEF_VERSION         = "1";

    public static final String TCP                 = "tcp";
    public static final String UDP                 = "udp";

    // Timestamp format
    public static final SimpleDateFormat FORMATTER5424 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * FORMATTER5424 above writes milliseconds and an ISO offset, where XXX gives Z for zero offset
     * or a form like +05:30. This pattern writes an abbreviated month, a two-digit day and the
     * time, with no year and no zone. The month name comes from the default locale.
     */
    public static final SimpleDateFormat FORMATTER3164 = new SimpleDateFormat("MMM dd HH:mm:ss");
    /**
     * Weekday and month names also follow the default locale, and the four-digit year comes last.
     */
    public static final SimpleDateFormat WINDOWS_FORMATTER = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");

    // log types
    public static final String WINDOWS             = "Windows";
    public static final String APPLICATION         = "Application";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> META_DATA_REMOVAL = Arrays.asList("INDEX_NAME", "UUID", "HOSTID", "$id$", "SECURITYID", "ESID", "TIMESTR", "ARCHIVETYPE");

    /**
     * Maps severity names to the syslog numbers 0 (emergency) through 7 (debug). Keys are
     * lowercase full words, so get("info") returns null, and unboxing that null into an int throws
     * NullPointerException.
     */
    public static final Map<String, Integer> SYSLOGSEVERITYMAP = new HashMap<>();

    static {
        // The static block runs during class initialisation, so the map is filled before any
        // outside code can read it.
        SYSLOGSEVERITYMAP.put("emergency", 0);
        SYSLOGSEVERITYMAP.put("alert", 1);
        SYSLOGSEVERITYMAP.put("critical", 2);
        SYSLOGSEVERITYMAP.put("error", 3);
        SYSLOGSEVERITYMAP.put("warning", 4);
        SYSLOGSEVERITYMAP.put("notice", 5);
        SYSLOGSEVERITYMAP.put("information", 6);
        SYSLOGSEVERITYMAP.put("debug", 7);
    }

}
