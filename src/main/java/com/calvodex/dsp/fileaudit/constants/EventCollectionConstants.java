/*
 * Key strings for event collection data, written in two styles. Capitalised names such as
 * DomainName and AgentId sit beside lower snake case ones such as schedule_id and end_time, with
 * exceptions like ReportGenerationID. Each key is only a string, so its exact case and spelling
 * are what count.
 */
package com.calvodex.dsp.fileaudit.constants;

/**
 * Constant keys used in event collection data.
 */
public class EventCollectionConstants {
    public static final String DOMAINNAME = "DomainName";
    public static final String DOMAINID = "DomainId";
    public static final String AGENTNAME = "AgentName";
    public static final String AGENTID = "AgentId";
    public static final String VERSION = "Version";
    public static final String UID = "UID";
    public static final String FAPAGENTVER="FapAgentVer";
    public static final String REPORTDATA = "Report_Data";
    public static final String METADATA="Meta_Data";

    public static final String SCHEDULEID = "schedule_id";
    public static final String STATUS = "status";
    public static final String REPORT_GENERATION_ID="ReportGenerationID";
    public static final String PACKETCOUNT="packet_count";
    public static final String ENDTIME = "end_time";
    public static final String STARTTIME = "start_time";
    public static final String DRIVE_LETTER = "DriveLetter";
    public static final String SERVERNAME = "servername";
    public static final String SERVERID = "serverid";
    public static final String LOCATIONDATA = "locationData";
    public static final String REPORTID = "ReportID";
    public static final String METHODINSTANCE = "METHOD_INSTANCE";
    public static final String PROFILEID = "ProfileID";
    public static final String ALERTROW = "ALERT_ROW";

    /**
     * Server id appears under two keys: this upper-case SERVER_ID and SERVERID's "serverid". They
     * differ in case and underscore, so they are separate keys.
     */
    public static final String META_SERVER_ID="SERVER_ID";
}
