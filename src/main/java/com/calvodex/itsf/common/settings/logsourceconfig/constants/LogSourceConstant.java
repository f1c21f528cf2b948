/*
 * Key names for log source data; each constant's value is the same text as its own name.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.constants;

public class LogSourceConstant {

	public static final String COLLECTOR_INFO			=	"COLLECTOR_INFO";
	public static final String DEVICE_DETAILS			= 	"DEVICE_DETAILS";
	public static final String NAME						= 	"NAME";
	public static final String OBJECT_GUID				=	"OBJECT_GUID";  
	public static final String DOMAIN_ID				= 	"DOMAIN_ID";
	public static final String WORKGROUP_ID				= 	"WORKGROUP_ID";
	
}
