/*
 * String keys shared by the uninstaller's database queries and detail maps. They name the tables
 * joined for domains, file servers and workgroup servers, the id columns that link them, and the
 * credential fields copied between server objects.
 */
package com.calvodex.dsp.uninstaller.constants;

public class UninstallerConstants {

	/**
	 * These four keys name columns read from the detail maps. They also name the entries of the
	 * map that UninstallerFileServerObject hands to UninstallerManager.
	 */
	public static final String USER_NAME = "USER_NAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	
	public static final String DSPDOMAINCONFIGURATION = "DspDomainConfiguration";
	public static final String DSPCREDENTIALS = "DspCredentials";
	public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
	public static final String DOMAIN_ID = "DOMAIN_ID";
	
	public static final String AGENTMSIDETAILS = "AgentMSIDetails";
	public static final String FAPSERVERCONFIG = "FAPServerConfig";
	public static final String FILE_SERVER_ID = "FILE_SERVER_ID";
	
	public static final String FAPWORKGROUPSERVERCONFIGURATION = "FAPWorkgroupServerConfiguration";
	public static final String WORKGROUP_SERVER_ID = "WORKGROUP_SERVER_ID";

}
