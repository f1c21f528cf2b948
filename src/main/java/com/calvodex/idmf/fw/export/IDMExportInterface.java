/*
 * Declares the two pluggable export contracts: a DataProvider that is initialised, supplies
 * columns and a select query, and receives start and error callbacks, and a DataHandler that turns
 * each cell value into a string.
 */
package com.calvodex.idmf.fw.export;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMExportInterface {
	public interface DataProvider {
		public void init(JSONObject params) throws Exception;
		public JSONArray getExportColumns(JSONObject params) throws Exception;
		public void constructSelectQuery(JSONObject params) throws Exception;
		public void onStart(IDMReportExporter.ExportConfig exportConfig) throws Exception;
		public void onException(Exception e);
	}

	public interface DataHandler {
		public String handleValue(String columnKey, String type, Object value, IDMReportExporter.ExportConfig exportConfig);
	}
}
