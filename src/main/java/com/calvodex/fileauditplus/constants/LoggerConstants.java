/*
 * Holds the logger names used across the product as string constants. Most are plain names, while
 * SERVEROUT_LOGGER and SYSENVOUT_LOGGER use dotted package or class style names. Code fetching a
 * logger must pass the exact string.
 */
package com.calvodex.fileauditplus.constants;

public class LoggerConstants {

    public static final String SERVEROUT_LOGGER = "com.adventnet";

    public static final String REPORT_LOGGER = "ReportLogger";

    public static final String NOTIFICATION_LOGGER = "NotificationLogger";

    public static final String SCHEDULE_REPORT_LOGGER = "ScheduleReportLogger";

    public static final String CLIENT_LOGGER = "ClientLogger";

    public static final String AGENT_LOGGER = "AgentLogger";

    public static final String ADSM_LOGGER = "ADSMLogger";

    public static final String DELEG_LOGGER = "DelegLogger";

    public static final String EVENT_LOGGER = "EventLogger";

    public static final String SYSENVOUT_LOGGER = "com.adventnet.mfw.Starter";

    public static final String ADMIN_LOGGER = "AdminLogger";

    public static final String ENDPOINT_LOGGER = "EndpointLogger";

    public static final String DSP_FRAMEWORK_LOGGER = "DSPFrameworkLogger";

    public static final String DATAENGINE_LOGGER = "DataEngineLogger";

    public static final String CP_LOGGER = "CPLogger";
}
