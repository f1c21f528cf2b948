/*
 * Names the string keys used by the server-configuration code. RAFileServerManager reads
 * SERVER_ID, SERVER_GUID and SOURCE_ID from the JSON request with them, and writes SERVER_ID back
 * before passing the request on for share updates.
 */
package com.calvodex.dsp.riskanalysis.component.server;

public class RAFileServerConstants {
	public static final String SERVER_ID="SERVER_ID";
	public static final String MONITOR_TYPE="MONITOR_TYPE";
	public static final String SERVER_GUID="SERVER_GUID";
	public static final String SHARE_ACTION="SHARE_ACTION";
	public static final String OBJECT_ARRAY="OBJECT_ARRAY";
	public static final String USER_NAME="USER_NAME";
	public static final String SOURCE_NAME="SOURCE_NAME";
	public static final String SERVER_NAME="SERVER_NAME";
	public static final String PASSWORD="PASSWORD";
	public static final String SOURCE_ID="SOURCE_ID";
	public static final String REMOVE_CAP_SERVER="REMOVE_CAP_SERVER";
	public static final String ACTION="ACTION";
}
