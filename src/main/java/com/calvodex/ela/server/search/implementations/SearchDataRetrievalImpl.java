/*
 * Chooses a search data model from the request type and delegates client-data and export-data
 * retrieval to it. A fresh model is created on every call, so nothing is shared between requests.
 */
package com.calvodex.ela.server.search.implementations;

import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchDataRetrievalAdapter;
import com.calvodex.ads.fw.common.search.datamodel.SearchDataModel;
import com.calvodex.ela.server.search.datamodel.SummaryDataModel;
import com.calvodex.ela.server.search.datamodel.TableDataModel;

import org.json.JSONObject;

public class SearchDataRetrievalImpl implements LogSearchDataRetrievalAdapter {

	public static final String GRAPH = "GRAPH";
	public static final String CLIENT_TOP_LEAST = "TOP_LEAST";
	
	/**
	 * Type 2 maps to a graph summary and type 3 to a top/least summary. Every other value,
	 * including unknown ones, falls back to the table model, so no request type is rejected here.
	 */
	public SearchDataModel getModel(int requestType) {
		switch (requestType) {
			case 2:
				return new SummaryDataModel(GRAPH);
			case 3:
				return new SummaryDataModel(CLIENT_TOP_LEAST);
			default:
				return new TableDataModel();
		}
	}

	/**
	 * Client view and export take the same model choice, so a given request type yields the same
	 * model kind in both paths.
	 */
	public JSONObject getClientData(SearchRequest searchRequest) throws Exception {
		return getModel(searchRequest.getRequestType()).getClientData(searchRequest);
	}

	public JSONObject getExportData(SearchRequest searchRequest) throws Exception {
		return getModel(searchRequest.getRequestType()).getExportData(searchRequest);
	}
}
