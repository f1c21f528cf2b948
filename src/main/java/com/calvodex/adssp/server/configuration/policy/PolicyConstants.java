/*
 * Holds shared string constants: the names of two policy tables and the keys for policy id, policy
 * name, password reset, account unlock and local user policy id.
 */
package com.calvodex.adssp.server.configuration.policy;

public interface PolicyConstants
{
	public static final String POLICY_CONFIG_TABLE = "PolicyConfiguration";
	
	public static final String SSP_POLICY_GENERAL_TABLE = "SSPPolicyGeneral";
	
	public static final String POLICY_ID = "POLICY_ID";
	
	public static final String POLICY_NAME = "POLICY_NAME";
	
	public static final String RESET_PASSWORD = "RESET_PASSWORD";
	
	public static final String UNLOCK_ACCOUNT = "UNLOCK_ACCOUNT";
	
	public static final String LOCAL_USER_POLICY_ID = "LOCAL_USER_POLICY_ID";
}
