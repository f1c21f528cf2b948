package com.calvodex.fap.common.server.eventcollection;

/**
 * A constants file that holds almost all the keys used by the End Point Agent.
 * Each key holds a value here that would be passed by the Agent. The use of
 * these is in the Event collection process.
 */
public class EventCollectionConstants {

	/**
	 * Keys are matched exactly as the agent sends them, so their spelling and case must stay as
	 * they are. Casing is mixed on purpose: "status", "Report_Data" and "METHOD_INSTANCE" all
	 * appear.
	 */
	public static final String DOMAINNAME = "DomainName";
	public static final String DOMAINID = "DomainId";

	public static final String AGENTNAME = "AgentName";
	public static final String AGENTID = "AgentId";
	public static final String VERSION = "Version";
	public static final String UID="UID";
	public static final String FAPAGENTVER="FapAgentVer";
	public static final String AGENTINSTALLATIONKEY = "AgentInstallationKey";
	public static final String AGENTBASEDUID = "AgentBasedUID";
	
	/**
	 * Keys for one reported packet and its metadata, used while the event collection runs.
	 */
	public static final String REPORTDATA = "Report_Data";
    public static final String METADATA = "Meta_Data";
	public static final String SCHEDULEID = "schedule_id";
	public static final String COLLECTORID = "CollectorId";
	public static final String STATUS = "status";
	public static final String REPORT_GENERATION_ID = "ReportGenerationID";
	public static final String PACKETCOUNT = "packet_count";
	public static final String ENDTIME = "end_time";
	public static final String STARTTIME = "start_time";
	public static final String DRIVE_LETTER = "DriveLetter";
	public static final String SERVERNAME = "servername";
	public static final String SERVERID = "serverid";
	public static final String LOCATIONDATA = "locationData";
	public static final String REPORTID = "ReportID";
	public static final String METHODINSTANCE = "METHOD_INSTANCE";
	public static final String PROFILEID ="ProfileID";
	public static final String ALERTROW ="ALERT_ROW";
	/**
	 * Not the same key as SERVERID: "SERVER_ID" and "serverid" differ in case and underscore, so
	 * they cannot stand in for each other.
	 */
	public static final String META_SERVER_ID = "SERVER_ID";
	public static final String ISENDPOINT = "isEndpoint";
	public static final String IS_ENCODED = "isEncoded";

}
