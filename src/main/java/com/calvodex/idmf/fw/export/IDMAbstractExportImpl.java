/*
 * Gives do-nothing defaults for every data provider and handler callback, so a subclass overrides
 * only the steps it needs.
 */
package com.calvodex.idmf.fw.export;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default export data provider and handler.
 * 
 * getExportColumns() can be overridden to change the default export headers
*/

public class IDMAbstractExportImpl implements IDMExportInterface.DataProvider,IDMExportInterface.DataHandler{

	private static final Logger LOGGER = Logger.getLogger(IDMAbstractExportImpl.class.getName());
	
	@Override
	public void init(JSONObject exportDetails)throws Exception {

	}

	@Override
	public JSONArray getExportColumns(JSONObject exportDetails) throws Exception {
		return null;
	}

	@Override
	public void constructSelectQuery(JSONObject exportDetails) throws Exception {

	}
	
	/**
	 * Returns the value's own string form and ignores the column names and the config; a null
	 * value throws NullPointerException, so an override must handle nulls if the data can hold
	 * them.
	 */
	@Override
	public String handleValue(String columnName, String columnDisplayName, Object value, IDMReportExporter.ExportConfig exportConfig) {
		return value.toString();
	}

	@Override
	public void onStart(IDMReportExporter.ExportConfig exportConfig) throws Exception {

	}

	@Override
	public void onException(Exception e) {
		
	}
}
