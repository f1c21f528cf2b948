/*
 * Shared names for discovery flags, table columns, settings keys, severity and facility lists,
 * request and response labels, and host-identifier kinds. Most entries are string keys compared by
 * value. The three lists are fixed-size views over arrays, and NameSpace maps each identifier kind
 * to a small integer code.
 */
package com.calvodex.itsf.common.constants;

import java.util.Arrays;
import java.util.List;

public class ITSFConstants {

    public static final String         SQL_DISCOVERY             = "SQL_Discovery";
    /**
     * This is the string "1", while DISCOVERY_IN_PROGRESS below is the int 1. A status compared
     * with equals must use the constant of the matching type.
     */
    public static final String       SQL_DISCOVERY_IN_PROGRESS   = "1";
    public static final String         CHECKED_AND_DISABLED      = "isCheckedDisabled";
    public static final String         COLUMN_ID                 = "ID";
    public static final String         COLUMN_NAME               = "NAME";
    public static final String         ITSSETTINGS_ADDITIONAL_DATA = "ITSSettingsAdditionalData";
    public static final String         DEFAULT_COLLECTOR_NAME      = "l3c:default:collector:calvodex:com";
    public static final String MYSQL_DISCOVERY = "MySQL_Discovery";
    public static final int DISCOVERY_IN_PROGRESS = 1;

    public static final String ITSF_SETTINGS_IMPL_CLASS = "ITSF_SETTINGS_IMPL_CLASS";

    public static final String COLUMN_CONF_NAME = "CONF_NAME";
    public static final String COLUMN_CONF_VALUE = "CONF_VALUE";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException
     * while set still succeeds. A set call would change the shared entry for every reader of this
     * field.
     */
    public static final List<String> WINDOWS_SEVERITY_LIST = Arrays.asList(new String[]{"Error", "Warning", "Information", "Success", "Failure"});
    /**
     * The eight entries run in syslog severity order, Emergency at index 0 through Debug at index
     * 7.
     */
    public static final List<String> UNIX_SEVERITY_LIST = Arrays.asList(new String[]{"Emergency", "Alert", "Critical", "Error", "Warning", "Notice", "Information", "Debug"});
    /**
     * The 24 entries follow syslog facility order, Kernel at index 0 through Local7 at index 23.
     */
    public static final List<String> SYS_LOG_FACILITY_LIST = Arrays.asList(new String[]{"Kernel", "User", "Mail", "Daemon", "Auth", "Syslog", "Lpr", "News", "UUCP", "Cron", "AuthPriv", "FTP", "NTP", "LogAudit", "LogAlert", "Clock", "Local0", "Local1", "Local2", "Local3", "Local4", "Local5", "Local6", "Local7"});

    /**
     * This is a non-static inner class, but its fields are compile-time constants, so they are
     * read as ITSFConstants.REQUEST_CONSTANTS.REQUEST_LABEL without any instance.
     */
    public class REQUEST_CONSTANTS {
        public static final String REQUEST_LABEL = "request";
        public static final String ACTION_LABEL = "ACTION";
    }

    public class RESPONSE_CONSTANTS {
        public static final String ROWS_LABEL = "ROWS";
    }

    public enum NameSpace{
        /**
         * The codes are HOST_NAME 1, FQDN 2 and IPADDRESS 3, returned by getNamespaceCode.
         */
        HOST_NAME(1), FQDN(2), IPADDRESS(3);

        /**
         * The field is package-private and not final, so code in this package can change a
         * constant's code for every user of that constant.
         */
        int nameSpaceCode;
        NameSpace(int nameSpaceCode){ this.nameSpaceCode = nameSpaceCode;}

        public int getNamespaceCode(){return nameSpaceCode;}
    }

    public static final String LOGS360CLOUD             = "Logs360Cloud";
    public static final String MIN_AGENT_SUPPORT_VERSION = "MIN_AGENT_SUPPORT_VERSION";
    public static final String DATA_FOLDER_SIZE         = "DATA_FOLDER_SIZE";
    public static final String AGENT_AUTO_UPGRADE       = "AGENT_AUTO_UPGRADE";
    public static final String ACCESS_LEVEL             = "ACCESS_LEVEL";
    public static final String MAX_AGENT_DATA_FOLDER    = "MAX_AGENT_DATA_FOLDER";
    public static final String PENDING_AGENT_COUNT = "PENDING_AGENT_COUNT";
    public static final String PENDING_AGENT_ADDED   = "PENDING_AGENT_ADDED";
    public static final String MACHINE_UUID   = "MACHINE_UUID";
    /**
     * This string key is separate from NameSpace.FQDN, which is an enum constant with code 2.
     */
    public static final String FQDN   = "FQDN";
}
