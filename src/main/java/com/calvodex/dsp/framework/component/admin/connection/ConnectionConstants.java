/*
 * Holds string keys, servlet paths and two Boolean values shared by the connection settings code.
 * In the shown code the keys name JSON fields, result map entries and DspSecureServerParams
 * parameter names.
 */
package com.calvodex.dsp.framework.component.admin.connection;

public class ConnectionConstants {
	public static final String IS_FORWARDINGSERVER_RUNNING = "isForwardingServerRunning";
	/**
	 * Status text that testNATSettings compares, ignoring case, with the server response to decide
	 * success.
	 */
	public static final String NATSERVER_RUNNING="NATServerRunning";
	/**
	 * NatServer and NatPort serve both as JSON field names in requests and as PARAM_NAME values of
	 * the stored rows.
	 */
	public static final String NATSERVER="NatServer";
	public static final String NATPORT="NatPort";
	/**
	 * ERROR and MESSAGE are the two keys of every result map built by NATConnectionSettings.
	 */
	public static final String ERROR = "ERROR";
	public static final String MESSAGE = "MESSAGE";
	public static final String STATUS = "status";
	public static final String ISUIENABLE="isUIEnable";
	public static final String UIENABLED="uiEnabled";
	public static final String IS_SECURESERVER_INSTALLED="IsSecureServerInstalled";
	public static final String INSTALLATION_TIME="Time_of_Installation";
	public static final String LASTSYNCTIME="LastSyncTime";  
	public static final String SGS_KEY="sgskey";
	public static final String SERVERFQDN="ServerFQDN";
	public static final String SSL_PORT_NO="SSLPortNo";
	/**
	 * Boxed Boolean values stored under the ERROR key.
	 */
	public static final Boolean TRUE=true;
	public static final Boolean FALSE=false;
	public static final String GETSTATUSURL="/getStatus";
	public static final String SYNCSECURESERVERURL="/syncDataServlet";
	/**
	 * Path handed to getResponseFromServer when checking the NAT server.
	 */
	public static final String CHECKNATSTATUSURL = "/servlet/NATServerStatus";
	public static final String PROTOCOL="Protocol";
	public static final String ISLICENSEVALID="isLicenseValid";

	//proxy server
	public static final String NATSAVED="nat_saved";
	
	public static final String ISFSREACHABLE = "isFSReachable";
	public static final String FSHELPLINK = "fsHelpLink";
	public static final String RECONFIGURENEEDED="reconfigureNeeded";
	public static final String PRODUCTNAME="ProductName";
	public static final String PRODUCTBUILDNUMBER="BuildNumber";
	public static final String HTTPSPORT="httpsPort";
	public static final String PRODUCTCODE="ProductCode";
	public static final String SUPPORTMAIL="support_mail";
	public static final String WEBSERVERNAME="webserverName";
	public static final String CERTIFICATE="certificate";
	public static final String ENABLEUI="enableui";
	public static final String UIENABLE = "uiEnable";
	public static final String PROXYFILEDATA = "proxyFileData";
	public static final String BUILD_NUMBER = "buildNumber";
	public static final String INSTALLATION_HOME = "installedHostName";
	
	//secure server constants
	public static final String SECURESERVER_URL = "secureServerURL";
	public static final String SECURESERVER_NAME = "secureServerName";
	public static final String SECURESERVER_BUILDNUM = "secureServerbuildNum";
	public static final String SECURESERVER_INSTALLEDTIME = "installedTime";
	public static final String FWSSTATUS = "fws_status";
	public static final String BUILD_NUM = "buildnumber";
}
