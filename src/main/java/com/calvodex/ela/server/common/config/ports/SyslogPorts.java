/*
 * Fetches the default syslog listener port pair on first use and returns the cached pair on later
 * calls.
 */
package com.calvodex.ela.server.common.config.ports;

import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.settings.portconfig.PortPair;

public class SyslogPorts {
    private static PortPair defaultPorts = null;
    
    public static PortPair getDefaultPortPair() {
    	// A null result from the lookup leaves the cache empty, so the next call asks again.
    	if(defaultPorts==null) {
	    	defaultPorts = ManageSyslogListenerPort.getDefaultPortPair(null);
    	}
    	return defaultPorts;
    }
}
