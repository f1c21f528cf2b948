/*
 * String constants naming API actions; the class holds no behaviour, and the string values mix
 * casing styles.
 */
package com.calvodex.ela.server.common.delegation;

public class APINames {
	
	public static final String ADD_FILTER =  "addFilter";
	public static final String ADD_VCENTER =  "ADD_VCENTER";
	public static final String COLLECTOR_SETTINGS =  "collectorSettings";
	public static final String SETTINGS_ACTION =  "SettingsAction";
	public static final String PRE_DEF_GROUP =  "predefGroup";
	/**
	 * The value differs from the constant name, so code matching on the string sees
	 * ADD_VULNERABILITY.
	 */
	public static final String IMPORT_SECURITY_LOG =  "ADD_VULNERABILITY";
	/**
	 * Likewise the value here is ADD_SECURITYAPP, not the constant name.
	 */
	public static final String ADD_THREAT_ANALYSIS =  "ADD_SECURITYAPP";
	public static final String MANAGE_COMPLIANCE =  "manageCompliance";
	public static final String SEARCH =  "SEARCH";
	public static final String SAVESETTINGS =  "saveSettings";
	public static final String UPLOADIMAGE =  "uploadImage";
	public static final String AWSACCOUNTACTIONS =  "AWSAccountActions";

}
