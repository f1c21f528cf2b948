/*
 * Holds the string keys that name fields in log records from cloud sources, as plain public
 * constants with no behaviour; several constant names differ from the strings they hold, so code
 * should refer to the constant rather than retype the string.
 */
package com.calvodex.itsf.common.logcollection.constants;

public class CloudSourcesFieldConstants {

    public static final String SEVERITY = "SEVERITY";
    public static final String MESSAGE_FIELDNAME = "MESSAGE";
    public static final String HOSTNAME = "HOSTNAME";
    public static final String SOURCE_FIELDNAME = "SOURCE";
    public static final String HOSTID = "HOSTID";
    /**
     * Holds "RAWLOG_NS", not "RAWLOG", so a lookup by a hand-typed key would miss.
     */
    public static final String RAWLOG_FIELDNAME = "RAWLOG_NS";
    public static final String ACCOUNTID = "ACCOUNTID";
    public static final String COMMON_REPORT_NAME = "COMMON_REPORT_NAME";

    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String EVENT_TYPE = "EVENT_TYPE";

    public static final String EVENT = "EVENT";
    public static final String TYPE = "TYPE";

    public static final String ACTION = "ACTION";
    /**
     * The stored key is "USERNAME"; the constant name does not match it.
     */
    public static final String IAMUSER_FIELDNAME = "USERNAME";
    public static final String CLIENT_IP = "CLIENTIP";
    /**
     * The key carries the "_I" suffix, unlike the constant's name.
     */
    public static final String SIZE_FIELDNAME = "SIZE_I";
    public static final String REQUEST_PROCESSING_TIME = "REQUEST_PROCESSING_TIME";
    public static final String BACKEND_PROCESSING_TIME = "BACKEND_PROCESSING_TIME";

    public static final String INFORMATION = "INFORMATION";
    public static final String HOSTTYPE = "HOSTTYPE";
    public static final String IPADDRESS = "IPADDRESS";
    public static final String CALLER_FIELDNAME = "CALLER";

}
