/*
 * Strings and codes for building Windows REG commands and matching remote command output. The
 * command prefixes end in a space so arguments can be appended directly.
 */
package com.calvodex.ela.server.common.registry.constants;

public class RegistryConfigConstants {

	public static final int REMCOMERRORCODE=1;
	public static final String REGQUERY="REG QUERY ";
	public static final String	REGADD="REG ADD ";
	public static final String REGDEL="REG DELETE ";
	
	public static final String REMCOMERROR="Remote command returned 1";

	public static final String REMCOMSTARTINDEX="Ok\n\n";
	public static final String REMCOMENDINDEX="\nRemote command returned 0";
	
}
