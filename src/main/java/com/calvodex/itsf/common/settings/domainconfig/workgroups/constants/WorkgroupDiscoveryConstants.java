/*
 * Shared table names, column names and numeric discovery codes for Windows workgroups. The handler
 * passes WORKGROUP_COMPUTERS and WINDOWS_WORKGROUP_DISCOVERY together when it rediscovers a
 * workgroup's computers.
 */
package com.calvodex.itsf.common.settings.domainconfig.workgroups.constants;

public class WorkgroupDiscoveryConstants {

	public static final int WINDOWS_WORKGROUP_DISCOVERY = 2;
	public static final int WORKGROUP_COMPUTERS = 8;

	public static final String WINDOWS_WORKGROUP_CONFIGURATION = "ELAWorkgroupConfiguration";
	public static final String WINDOWS_WORKGROUP_COMPUTERS_TABLE_NAME = "ELAWorkgroupComputerDetails";

	/**
	 * Besides deletion, the handler uses this as the id column and JSON key when listing
	 * workgroups.
	 */
	public static final String WINDOWS_WORKGROUP_DELETE_CRITERIA_COLUMN = "WORKGROUP_ID";
	public static final String WORKGROUP_NAME = "WORKGROUP_NAME";
	public static final String WORKGROUP_PATH = "WORKGROUP_PATH";
	public static final String WORKGROUP_USERNAME = "USERNAME";
	public static final String WORKGROUP_PASSWORD = "PASSWORD";
	public static final String WORKGROUP_ISAUTHREQ = "IS_AUTHENTICATION_REQUIRED";

	public static final String WORKGROUP = "WorkGroup";
}
