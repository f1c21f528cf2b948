/*
 * Holds one shared string constant whose value is its own name.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.constants;

public class LCConfigurationConstants {
	
	public static final String SYSLOGSERVER_BINDIP = "SYSLOGSERVER_BINDIP";
	
}
