/*
 * Lazily creates one shared FieldConstants and hands out two fixed JSON-style range strings: ports
 * 0 to 65535 and privilege levels 1 to 15.
 */
package com.calvodex.itsf.common.correlation.constants;

import java.util.logging.Logger;

public final class FieldConstants {
	private static final Logger LOGGER = Logger.getLogger(FieldConstants.class.getName());

	private static FieldConstants instance = null;
	private final String port = "[{'min':'0','max':'65535'}]";
	private final String privilege = "[{'min':'1','max':'15'}]";

	public static FieldConstants getInstance() {
		// The instance is built on the first call and reused afterwards.
		if (instance == null){
			instance = new FieldConstants();
		}
		return instance;
	}

	public String getPortRange() {
		return port;
	}

	public String getPrivilegeRange() {
		return privilege;
	}
}
