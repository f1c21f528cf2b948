/*
 * Holds fixed text for checking a remote Windows agent: command templates for the net use and sc
 * tools, the two service names those commands look up, and the map keys a status result is stored
 * under. Every value is a compile-time constant.
 */
package com.calvodex.dsp.framework.constants;

public class AgentConstants {
	/**
	 * Each $(servername), $(pwd) and $(user) token must be replaced before a command runs. net use
	 * opens or drops a share session, sc query reads a service's running state, and sc qc reads
	 * its configuration, where the start type is listed.
	 */
	public class Commands{
		public static final String DELETE_COMMAND = "net use $(servername) /delete";
		public static final String CONNECT_COMMAND = "net use $(servername) $(pwd) /user:$(user)";
		public static final String AGENT_STATUS_COMMAND = "sc $(servername)  query \"CalvoDexDataSecurityPlus -AgentService\"";//$NON-NLS-1$
		public static final String DRIVER_STATUS_COMMAND = "sc $(servername)  query \"fapmonitor\"";//$NON-NLS-1$
		public static final String SERVICE_START_TYPE_STATUS_COMMAND = "sc $(servername) qc \"CalvoDexDataSecurityPlus -AgentService\"";//$NON-NLS-1$
	}
	public class ServiceNames{
		/**
		 * Must stay identical to the quoted names inside Commands, which repeat these strings
		 * rather than refer to them.
		 */
		public static final String AGENT_NAME = "CalvoDexDataSecurityPlus -AgentService";//$NON-NLS-1$
		public static final String DRIVER_NAME = "fapmonitor";//$NON-NLS-1$
	}
	public class OverallStatus{
		public static final String INSTALLSTATUS = "installStatus";//$NON-NLS-1$
		public static final String AGENTRUNNING = "AgentRunning";//$NON-NLS-1$
		public static final String AGENTDETAIL = "AgentDetail";//$NON-NLS-1$
		public static final String DRIVERRUNNING = "DriverRunning";//$NON-NLS-1$
		public static final String DRIVERDETAIL = "DriverDetail";//$NON-NLS-1$
		public static final String LASTONEDAYRPCSTATUS = "LastOneDayRPCstatus";//$NON-NLS-1$
		public static final String LASTONEDAYHTTPSTATUS = "LastOneDayHTTPstatus";//$NON-NLS-1$
		public static final String DRIVERINSTALLSTATUS = "driverInstallStatus";//$NON-NLS-1$
		public static final String ENABLEDISBALESTAUS = "enableDisableStatus";//$NON-NLS-1$
		public static final String IS_AGENT_CONFIGURED = "isAgentConfigured";//$NON-NLS-1$
		public static final String IS_REG_DETAILS_OK = "isRegDetailsOk";//$NON-NLS-1$
		public static final String REG_DETAILS_STATUS = "regDetailsStatus";//$NON-NLS-1$
	}
}
