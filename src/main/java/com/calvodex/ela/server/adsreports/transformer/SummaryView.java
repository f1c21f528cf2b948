/*
 * Builds the view JSON for a summary report from an Elasticsearch response and serves the same
 * report as a one-batch export. transform fills REPORT_TYPE, SELECTED, TOTAL_HITS, DATA and HITS.
 * DATA is a list of panels: an optional graph, then the table panel from getSummaryData. SELECTED
 * moves from 2 to 1 when a graph panel is added, and HITS counts the table panel's rows. For
 * exports, setReportDataSource must run before getExportHeaders and getNextList. getNextList
 * passes this object to ExportUtil as the fetch adapter and returns data only once.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.query.ESResponseConverter;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.adsreports.util.ExportUtil;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryView extends ELAReportsDataFetchAdapter implements ExportDataList,ExportHandler{
	private boolean isFilled=false;
	private JSONObject exportParams = new JSONObject();
	private long totalCount = 0;
    protected ELAReports elaReports;
    protected String fileType;
    private List<? extends ReportsFieldInfo> rowFields;
	@Override
	public JSONObject transform(Object queryResponse, Object reportsData) throws Exception {
		ELAReports reports=(ELAReports)reportsData;
		SearchResponse response= (SearchResponse) queryResponse;
		JSONObject views=new JSONObject();
		views.put("REPORT_TYPE", "SUMMARY");
		// 2 matches the ID that getSummaryData gives the table panel; it becomes 1 when a graph
		// panel is placed first.
		views.put("SELECTED", 2);
		JSONArray data=new JSONArray();
		long hits=response.getHits().totalHits;
		views.put("TOTAL_HITS", hits);
		MultiBucketsAggregation agg=response.getAggregations()!=null?(MultiBucketsAggregation)response.getAggregations().get("AGGREGATION"):null;
		// Turns a field key into the name used to key the graph, given the report's isWindows
		// flag.
		ReportsFieldConverter fieldConverter=new ReportsFieldConverter();
	
		if(hits>0)
		{
			if(agg!=null && agg.getBuckets().size()>0)
			{
			
				// May come back as an empty object when no rows were produced, hence the
				// has("DATA") check.
				JSONObject summary=getSummaryData(reports, response);
				List<ReportsFieldConverter> rowFields=(ArrayList<ReportsFieldConverter>)reports.getRowFields();
				
				if(summary.has("DATA"))
				{
					// A graph is added only for exactly one row field, or for no row fields with
					// data fields present, using the first data field's key.
					if(rowFields.size()==1)
					{
						data.put(ELAReportsUtil.getGraphFromResult(reports.getI18n(),summary.getJSONObject("DATA"),(String)fieldConverter.convert(rowFields.get(0).getFieldKey(), reports.isWindows(), null)));
						views.put("SELECTED", 1);
					}
					else if(reports.getRowFields().size()==0 && reports.getdataFields() != null && !reports.getdataFields().isEmpty()) {
						data.put(ELAReportsUtil.getGraphFromResult(reports.getI18n(),summary.getJSONObject("DATA"),(String)fieldConverter.convert(((ReportsFieldInfo)reports.getdataFields().get(0)).getFieldKey(), reports.isWindows(), null)));
						views.put("SELECTED", 1);
					}
					
				}
				// The table panel is appended even without DATA, so it sits at index 1 after a
				// graph and at index 0 otherwise.
				data.put(summary);

			}
			else {
				// With no "AGGREGATION" and more than one row field, the converter's report data
				// is wrapped as a DATA panel.
				if(agg ==null && reports.getRowFields().size()>1 && reports.getRowFields().size() > 1) {
					JSONObject summary = new JSONObject();
					summary.put("DATA", ESResponseConverter.getReportData(reports, response));
					data.put(summary);
				}
				else if(reports.getdataFields() != null && reports.getdataFields().size() > 1 && response.getAggregations() != null) {
					JSONObject summary=getSummaryData(reports, response);
					data.put(summary);
					views.put("MULTIPLE_FIELD_AGGREGATION", true);
				}
			}
		}
		// Index 1 is checked first so that HITS counts the table's rows when a graph occupies
		// index 0: [graph, table with 7 rows] gives HITS 7.
		if(data.length()>1 && data.getJSONObject(1).has("DATA")) {	
		views.put("DATA", data);
		views.put("HITS", data.getJSONObject(1).getJSONObject("DATA").getJSONArray("ROWS").length());
		}
		else if(data.length()>0 && data.getJSONObject(0).has("DATA")) {
			views.put("DATA", data);
			views.put("HITS", data.getJSONObject(0).getJSONObject("DATA").getJSONArray("ROWS").length());
		}
		else {
			views.put("DATA", new JSONArray());
			views.put("HITS", 0);
		}
		return views;
	} 
	
	/**
	 * Builds the table panel: translated column labels, then ROWS from the converter, read the
	 * same way as in transform. DATA, TITLE, TYPE and ID are filled only when ROWS is non-empty;
	 * otherwise an empty object is returned.
	 */
	private static JSONObject getSummaryData(ELAReports reports, SearchResponse response) throws Exception {
		JSONObject summary = new JSONObject();
		JSONObject data = new JSONObject();
		JSONArray column=new JSONArray();
		ADSResourceBundle i18n=reports.getI18n();
		List<ReportsFieldConverter> fields=(ArrayList<ReportsFieldConverter>)reports.getRowFields();
		for(ReportsFieldConverter fieldInfo: fields)
		{
			column.put(i18n.getString(fieldInfo.getDisplayName()));
		}
		if(reports.getdataFields()!=null && !reports.getdataFields().isEmpty()) {
			for(int i=0;i<reports.getdataFields().size();i++) {	
				column.put(i18n.getString(((ReportsFieldInfo)reports.getdataFields().get(i)).getDisplayName()));
			}
			if(reports.getRowFields().size()==0) {
				// Here the count and percentage labels are fixed English text, not looked up
				// through i18n.
				column.put("Count");
				column.put("Percentage");
			}
		}
		else {
			column.put("Count");
			column.put("Percentage");
		}
		data.put("COLUMNS",column);
		if(reports.getdataFields()!=null && !reports.getdataFields().isEmpty()) {
			data.put("ROWS",new ESResponseConverter().toSummaryStyle(response, reports));
		}
		else {
			data.put("ROWS",new ESResponseConverter().toSummaryStyle((MultiBucketsAggregation)response.getAggregations().get("AGGREGATION"), fields,0,response.getHits().totalHits, reports));
		}
		if(data.getJSONArray("ROWS").length()>0) {	
		summary.put("DATA", data);
		summary.put("TITLE", reports.getI18n().handleGetObject("ela.common.summary"));
		summary.put("TYPE", "SUMMARY");
		// ID 2 is the value transform uses as the default SELECTED.
		summary.put("ID", 2);
		}
		return summary;
	}
	
	public JSONObject getExportParams(){
		return exportParams;
	}
	public void setExportParams(JSONObject exportParams) {
		this.exportParams = exportParams;
	}
	public boolean isDataFillCompleted(){
		return isFilled;
	}

	public void setDataFillCompleted(){
		isFilled=true;
	}
	
	public long getTotalCount() {
		return totalCount;
	}
	
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
	
	@Override
	public JSONArray getNextList() throws Exception
	{
		// Single-shot: isFilled makes every call after the first return null.
		if(isDataFillCompleted())
		{
			return null;
		}
	
		
		// This object acts as the fetch adapter, together with the stored file type and the header
		// map.
		JSONArray data = ExportUtil.getSummaryExportData(elaReports, this, fileType,getExportHeaders().optJSONObject("headers"));
		setTotalCount(data.length());
		setDataFillCompleted();
		return data;
	}

	@Override
	public void setReportDataSource(ELAReports elaReports) {
		this.elaReports=elaReports;
		rowFields=elaReports.getRowFields();
		// Falls back to the data fields when no row fields are set, so the headers are never built
		// from an empty field list.
		if(rowFields==null || rowFields.isEmpty()) {
			rowFields=elaReports.getdataFields();
		}
	}

	@Override
	public JSONObject  getExportHeaders() {
		JSONObject headers = new JSONObject();
		JSONObject params = new JSONObject();
		for(int i=0 ;i<rowFields.size();i++) {
			headers.put(String.valueOf(i+1),ExportUtil.getDisplayName(elaReports.getI18n(), rowFields.get(i)));
		}
		// Only row field headers and COUNT are written; the COUNT key sits one past the last
		// field, so 2 fields give keys "1", "2" and "3".
		headers.put(String.valueOf(rowFields.size()+1), elaReports.getI18n().handleGetObject("COUNT"));
		params.put("tableType", "linear");
		params.put("headers", headers);
		return params;
	}

	@Override
	public String getTitle() throws Exception {
		return ExportUtil.getDisplayNameForView(elaReports);
	}

	@Override
	public void setFileType(String fileType) {
		// Stored so that getNextList can forward it to ExportUtil.
		this.fileType = fileType;
	}
}
