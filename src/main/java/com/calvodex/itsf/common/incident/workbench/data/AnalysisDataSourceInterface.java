/*
 * Declares the contract by which an analysis data source returns a JSON result for a tab, given an
 * export flag, extra request data and a time zone, and reports failures as BaseStatusCode.
 */
package com.calvodex.itsf.common.incident.workbench.data;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface AnalysisDataSourceInterface {

	static final Logger LOGGER = Logger.getLogger(AnalysisDataSourceInterface.class.getName());

	JSONObject getData(Boolean isExportRequest, String tabName, JSONObject additionalData, TimeZone timeZone) throws BaseStatusCode;
}
