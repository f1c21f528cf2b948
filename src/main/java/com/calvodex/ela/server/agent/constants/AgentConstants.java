/*
 * Holds shared constants for managing event log agents: a status enum with a lookup from its text
 * form, an enum of service actions, string keys for database columns, agent details, server
 * settings and commands, and fixed file paths for Linux agents. The status lookup map is filled
 * once in a static block from every status value, so getConstant works as soon as the class is
 * loaded. The server-side paths in the nested LinuxAgent class are built from the server.home
 * system property when that class is initialized. The paths on the agent host are fixed absolute
 * locations.
 */
package com.calvodex.ela.server.agent.constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AgentConstants {
	
	/**
	 * Lifecycle and failure states of an agent; getConstant below maps stored text back to these
	 * values.
	 */
	public enum AgentStatusConstants {
		AGENT_YET_TO_INSTALL,
		AGENT_INSTALLED,
		AGENT_INSTALLATION_FAILURE,
		AGENT_UNINSTALLATION_FAILURE,
		AGENT_RUNNING,
		AGENT_STOPPED,
		AGENT_CONTINUE_PENDING,
		AGENT_PAUSED,
		AGENT_STATUS_UNAVAILABLE,
		PERMISSION_DENIED,
		AUDIT_SERVICE_UNAVAILABLE,
		ACL_PACKAGE_UNAVAILABLE,
		ACCESS_RESTRICTION_SELINUX,
		AGENT_UPGRADE_FAILURE,
		AGENT_UPGRADE_SUCCESS,
		SSH_CONNECTION_FAILURE,
		INCOMPATIBLE_PLATFORM,
		AGENT_CRASHED;
		
	}	

	/**
	 * Keyed by each value's toString, which for this enum is the constant's own name because it is
	 * not overridden, so "AGENT_RUNNING" maps to AGENT_RUNNING.
	 */
	private static final Map<String, AgentStatusConstants> CONSTANTS = new HashMap<>();
	static {
		for (final AgentStatusConstants c : AgentStatusConstants.values()) {
			CONSTANTS.put(c.toString(), c);
		}
	}

	/**
	 * Unlike AgentStatusConstants.valueOf, this returns null instead of throwing for unknown text.
	 * Matching is exact and case-sensitive, so "agent_running" or a null argument yields null.
	 */
	public static AgentStatusConstants getConstant(String constant) {
		return CONSTANTS.get(constant);
	}
	/**
	 * Actions that can be requested of an agent's service; START, STOP and RESTART have the same
	 * text as the string constants of those names below.
	 */
	public enum ServiceStatus{
		START,
		STOP,
		RESTART,
		PING,
		UPDATE,
		CRASHED;
	}
	
	public static final String SERVICE = "SERVICE"; 
	public static final String PROCESS = "PROCESS";
	
	/**
	 * Command names as plain strings; START, STOP and RESTART equal the name() of the matching
	 * ServiceStatus values, so either form gives the same text.
	 */
	public static final String UNINSTALL = "UNINSTALL";
	public static final String EXECUTECOMMAND = "EXECUTECOMMAND";
	public static final String QUICKSYNC = "QUICKSYNC";
	public static final String START = "START";
	public static final String STOP = "STOP";
	public static final String RESTART = "RESTART";
	public static final String SETPRIVILEGES = "SETPRIVILEGES";
	public static final String GETPROCESSID = "GETPROCESSID";
	
	/**
	 * Keys under which the agent version for each platform is stored.
	 */
	public static final String WINDOWS_AGENT_VERSION = "WINAGENT_VERSION";
	public static final String LINUX_AGENT_VERSION = "LINAGENT_VERSION";

	/**
	 * Column names used when reading or writing rows for agents and hosts.
	 */
	public static final String COLUMN_CONF_NAME = "CONF_NAME";
	public static final String COLUMN_CONF_VALUE = "CONF_VALUE";
	public static final String COLUMN_PORTS = "PORTS";
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_HOST_ID = "HOST_ID";
	public static final String COLUMN_HOST_NAME = "HOST_NAME";  
	public static final String COLUMN_DNS_NAME = "DNS_NAME";
	public static final String COLUMN_DNS_FULLNAME = "DNS_FULLNAME";
	public static final String COLUMN_DISPLAY_NAME = "DISPLAY_NAME";
	public static final String COLUMN_AGENT_HOSTIP = "HOSTIP";
	public static final String COLUMN_HOST_IP = "HOST_IPADDRESS";
	public static final String COLUMN_SLID = "SLID";
	public static final String COLUMN_STATUS = "STATUS";
	public static final String COLUMN_ERROR_CODE = "ERROR_CODE";
	public static final String COLUMN_ERROR_DETAILS = "ERROR_DETAILS";
	public static final String COLUMN_PLATFORM_ID = "PLATFORM_ID";
	public static final String COLUMN_SERVICETYPE = "SERVICETYPE";
	public static final String COLUMN_SERVICE_ID = "SERVICEID";
	public static final String COLUMN_SYSLOG_PORT = "SYSLOG_PORT";


	public static final String AGENTDETAILS_DEVICENAME = "DEVICENAME";
	public static final String AGENTDETAILS_USERNAME = "USERNAME";
	public static final String AGENTDETAILS_PASSWORD = "PASSWORD";
	public static final String AGENTDETAILS_HOSTNAME = "HOSTNAME";
	public static final String AGENTDETAILS_DOMAIN_NAME = "DOMAIN_NAME";
	/**
	 * Has the same text as COLUMN_SLID, so this agent-details key and the column name are
	 * interchangeable.
	 */
	public static final String AGENTDETAILS_AGENTID = "SLID";
	public static final String AGENTDETAILS_SSH_PORT = "PORT";

	/**
	 * The same bin directory that holds LinuxAgent.agentManagerLocation and
	 * LinuxAgent.processLocation.
	 */
	public static final String LINAGENT_INSTALLATION_PATH = "/opt/CalvoDex/EventLogAnalyzer_Agent/bin";
	
	public static final String SERVER_DBTYPE = "SERVER_DBTYPE";
	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String SERVER_PORT = "SERVER_PORT";
	public static final String SERVER_IPADDRESS = "SERVER_IPADDRESS";
	public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";

	public static final String PRODUCT = "#CalvoDex EventLog Analyzer Agent - Linux";
	public static final String BUILD_INFO = "Server Version";
	/**
	 * AGENT_VERSION and AGENTVERSION hold the same text, as do INSTALLATION_PATH and
	 * AGENT_INSTALLATION_PATH, so either name reads or writes the same key.
	 */
	public static final String AGENT_VERSION = "AGENTVERSION";
	public static final String INSTALLATION_PATH = "AGENTINSTALLATIONPATH";
	public static final String AGENT_UUID = "UUID";

	public static final String DOMAIN_ID = "DOMAIN_ID";
	public static final String WORKGROUP_ID = "WORKGROUP_ID";
	public static final String VERSION = "VERSION";

	public static final String LINUX = "LINUX";

	/**
	 * Same text as LinuxAgent.agentDetails.
	 */
	public static final String AGENT_DETAILS = "agentDetails";
	public static final String AGENTVERSION = "AGENTVERSION";
	public static final String AGENT_INSTALLATION_PATH = "AGENTINSTALLATIONPATH";

	
	//Linux Agent
	public static class LinuxAgent{
		/**
		 * Resolved once, when LinuxAgent is first loaded, so later changes to server.home are not
		 * seen. If the property is unset, string concatenation puts the text "null" at the start
		 * of each path. These fields are not final, so any code can reassign them.
		 */
		public static String serverDetails = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"serverDetails";
		public static String agentInstaller = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"AgentInstaller";
		public static String eventlogAgent = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"EventLogAgent.bin";
		public static String applicationData = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"eventloganalyzeragent.conf";
		public static String tempApplicationDataDir = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"temp";
		/**
		 * Bare file names, unlike the full paths around them; confFileName is the last part of
		 * applicationData.
		 */
		public static String confFileName = "eventloganalyzeragent.conf";
		public static String agentDetails = "agentDetails";
		public static String prerequisitesFile = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"CheckPrerequisites";
		public static String installer32Bit = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"EventLogAgent_32.bin";
		public static String installer64Bit = System.getProperty("server.home")+File.separator+"lib"+File.separator+"native"+File.separator+"linuxagent"+File.separator+"EventLogAgent_64.bin";
		
		/**
		 * Absolute paths on the Linux host where the agent is installed, as opposed to the
		 * server-side paths above.
		 */
		public static String tempLocation = "/opt/CalvoDex/temp";
		public static String parentDir = "/opt/CalvoDex";
		public static String agentManagerLocation = "/opt/CalvoDex/EventLogAnalyzer_Agent/bin/AgentManager";
		public static String processLocation = "/opt/CalvoDex/EventLogAnalyzer_Agent/bin/EventLogAnalyzerFIMAgent"; 
		public static String serverDetailLoc = "/opt/CalvoDex/EventLogAnalyzer_Agent/conf";
		/**
		 * The same file name, elafim.conf, appears under both the audisp and the audit plugin
		 * directories.
		 */
		public static String pluginLocAudisp = "/etc/audisp/plugins.d/elafim.conf";
		public static String pluginLocAudit = "/etc/audit/plugins.d/elafim.conf";
		public static String processactivator = "/opt/CalvoDex/EventLogAnalyzer_Agent/plugin/elafim.conf";
		public static String processdeactivator = "/opt/CalvoDex/EventLogAnalyzer_Agent/plugin/elafim_deactive.conf";

		public static String confgLoc = "/etc/eventloganalyzer/eventloganalyzeragent.conf";
		public static String auditdRulesLoc = "/etc/audit/rules.d/elafim.rules";
		/**
		 * Ends in "*", so it covers the contents of /opt/CalvoDex only where the consumer
		 * expands wildcards.
		 */
		public static String linuxAgentParent = "/opt/CalvoDex/*";
		public static String processUtilLoc = "/opt/CalvoDex/EventLogAnalyzer_Agent/bin/ProcessUtil";
		
		/**
		 * auditd is the standard Linux audit daemon.
		 */
		public static String service = "auditd";
		
		/**
		 * Port 22 is the well-known SSH port.
		 */
		public static int defaultSSHPort = 22;
	}

}
