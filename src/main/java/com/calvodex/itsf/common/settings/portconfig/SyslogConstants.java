/*
 * Collects the fixed values for syslog listener port configuration: transport and application
 * protocol names, persistence table and column names, a port limit and two message keys, all
 * public static final so they are read without an instance.
 */
package com.calvodex.itsf.common.settings.portconfig;

public class SyslogConstants {

    public static final String PROTOCOL_UDP = "UDP";
    public static final String PROTOCOL_TCP = "TCP";
    public static final String PROTOCOL_TLS = "TLS";

    public static final String APPLICATION_PROTOCOL_SYSLOG = "SYSLOG";
    public static final String APPLICATION_PROTOCOL_SNMP = "SNMP";

    /**
     * SyslogPortManagerServlet.isDefaultPort reads PROTOCOL, PORT, ISDEFAULT and ISINBUILT by
     * literal name, so renaming a column here means changing that code too.
     */
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_UNQ_ID = "UNIQUE_ID";
    public static final String COLUMN_PORT = "PORT";
    public static final String COLUMN_PROTOCOL = "PROTOCOL";
    public static final String COLUMN_DEFAULT = "ISDEFAULT";
    public static final String COLUMN_INBUILT = "ISINBUILT";
    public static final String COLUMN_ENABLED = "ENABLED";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_APPLICATION_PROTOCOL = "APPLICATION_PROTOCOL";
    public static final String COLUMN_COLLECTOR_ID = "COLLECTOR_ID";
    public static final String COLUMN_COLLECTOR_CRITERIA = "COLLECTOR_CRITERIA";

    /**
     * The servlet spells "SysLogListenerPorts" as a literal as well, so the two must stay
     * identical.
     */
    public static final String TABLE_SYSLOGLISTENERPORTS = "SysLogListenerPorts";
    public static final String TABLE_SYSPORTS_COLLECTOR_MAPPING = "SysLogListenerPortsCollectorMapping";

    public static final int MAX_SYSLOG_PORTS = 6;

    public static final String NO_CREDS_AVAILABLE = "ember_listenerport_nocredsavailable";
    public static final String RESTART_FAILURE = "ember_listenerport_restart_failure";
}
