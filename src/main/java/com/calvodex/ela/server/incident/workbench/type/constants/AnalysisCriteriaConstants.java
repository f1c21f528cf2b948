/*
 * Key names for analysis criteria; the user analysis handler writes criteria under these same
 * literal keys, and getAnalysisName reads them back.
 */
package com.calvodex.ela.server.incident.workbench.type.constants;

public class AnalysisCriteriaConstants {

	public static final String UUID_INDEX_SEPARATOR = "###";

	public static final String USER_NAME = "USERNAME";
	public static final String DOMAIN = "DOMAIN";
	public static final String HOST_NAME = "HOSTNAME";
	public static final String ADD_ON_ID = "ADDONID";
	public static final String APP_ID = "APPID";
}
