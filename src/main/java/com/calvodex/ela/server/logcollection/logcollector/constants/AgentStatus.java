/*
 * Agent status codes for access-denied and network-path-not-found results.
 */
package com.calvodex.ela.server.logcollection.logcollector.constants;

public class AgentStatus {
	public static final int ACCESSDENIED = 200;
	public static final int NETWORKPATHNOTFOUND = 201;
}
