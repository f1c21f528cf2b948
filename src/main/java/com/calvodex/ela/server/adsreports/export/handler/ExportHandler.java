/*
 * Contract for export handlers: callers supply the report data source and file type, then read the
 * title and header JSON.
 */
package com.calvodex.ela.server.adsreports.export.handler;

import com.calvodex.ela.server.adsreports.ELAReports;

import org.json.JSONObject;

public interface ExportHandler {
	
	public void setReportDataSource(ELAReports report);
	public void setFileType(String fileType);
	public String getTitle() throws Exception;
	public JSONObject getExportHeaders() throws Exception;

}
