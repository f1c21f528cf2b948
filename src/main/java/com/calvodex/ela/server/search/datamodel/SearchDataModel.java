/*
 * Declares an export data model for search that adds string keys for graph, top/least client data
 * and top/least export values, and a method building client JSON from query parameters.
 */
package com.calvodex.ela.server.search.datamodel;

import com.calvodex.ela.server.common.export.ExportDataModel;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;

import org.json.JSONObject;

public interface SearchDataModel extends ExportDataModel
{
	public static final String GRAPH = "GRAPH";
	
	public static final String CLIENT_TOP_LEAST = "TOP_LEAST";
	
	public static final String EXPORT_TOP_VALUES = "TOP_VALUES";

	public static final String EXPORT_LEAST_VALUES = "LEAST_VALUES";
	
	/**
	 * Implementations may throw any Exception, so callers must handle failures.
	 */
	public JSONObject getClientData(SearchQueryParams searchQueryParams) throws Exception;
}
