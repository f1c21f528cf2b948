/*
 * Constants for the request key that names the export module and for the incident workbench module
 * value.
 */
package com.calvodex.ela.server.common.export;

public class ExportRequestConstants
{
	public static final String EXPORT_MODULE = "EXPORT_MODULE";
	public static final String EXPORT_MODULE_INCIDENT_WORKBENCH = "INCIDENT_WORKBENCH";
}
