/*
 * Entry points that record in the SystemConfigurations table that a database discovery was
 * started, then pass the work to the common discovery handler.
 */
package com.calvodex.ela.server.common.discovery;

import com.calvodex.itsf.common.discovery.Discovery;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

public class DiscoveryHandler {
	public static Discovery startMySQLDiscovery(boolean isThreaded, DiscoveryParameters discoveryPropertiesObject) throws Exception {
		ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "MySQL_Discovery", 1, true);
		// Fully qualified because the simple name here means this class; the flag is written
		// before the common handler starts the discovery.
		return com.calvodex.itsf.common.discovery.DiscoveryHandler.startMySQLDiscovery(isThreaded, discoveryPropertiesObject);
	}	
	public static void startSQLServerDiscovery () throws Exception {
		ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "SQL_Discovery", "1", true);
		com.calvodex.itsf.common.discovery.DiscoveryHandler.startSQLServerDiscovery();
	}

}
