/*
 * Converts an Elasticsearch search response into summary-table JSON and also serves that report as
 * a one-batch export. transform builds TABLE_DATA: COLUMNS holds translated labels for the row
 * fields, then the data fields, then count and percentage labels when needed. ROWS comes from
 * ESResponseConverter, read either from the whole response or from the "AGGREGATION" buckets.
 * transform also adds CHART_DATA when one grouping field applies, and a HITS value. On the export
 * side, setReportDataSource must precede getExportHeaders and getNextList. getNextList hands this
 * object to ExportUtil as the fetch adapter, and the isFilled flag limits it to one batch.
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

public class SummaryReport extends ELAReportsDataFetchAdapter implements ExportDataList,ExportHandler{

	/**
	 * Set by getNextList so that a second call returns null.
	 */
	private boolean isFilled=false;
	private JSONObject exportParams = new JSONObject();
	/**
	 * Holds the number of rows in the single exported batch.
	 */
	private long totalCount = 0;
    protected ELAReports elaReports;
    protected String fileType;
    private List<? extends ReportsFieldInfo> rowFields;
	@Override
	public JSONObject transform(Object queryResponse, Object reportsData) throws Exception {
		ELAReports reports=(ELAReports)reportsData;
		SearchResponse response= (SearchResponse) queryResponse;
		JSONObject summary=new JSONObject();
		JSONObject data=new JSONObject();
		long hits=response.getHits().totalHits;
		// Null when the response has no aggregations or none named "AGGREGATION".
		MultiBucketsAggregation agg=response.getAggregations()!=null?(MultiBucketsAggregation)response.getAggregations().get("AGGREGATION"):null;
		// Multi-aggregation case: no "AGGREGATION" bucket, more than one aggregation, and more
		// than one data field. Data is replaced with converter output only when there is also more
		// than one row field.
		if(agg==null && (response.getAggregations()!=null && response.getAggregations().asList().size() > 1) && (reports.getdataFields().size() > 1)) {
			if(reports.getRowFields().size() > 1) {
				data = ESResponseConverter.getReportData(reports, response);
			}
		}
		// With zero hits, data keeps whatever the multi-aggregation branch produced, possibly an
		// empty object.
		if(hits>0) {
			if(agg!=null && agg.getBuckets().size()>0)
			{
				JSONArray column=new JSONArray();
				ADSResourceBundle i18n=reports.getI18n();
				// The row field list must really be an ArrayList of ReportsFieldConverter, or the
				// cast throws ClassCastException.
				List<ReportsFieldConverter> fields=(ArrayList<ReportsFieldConverter>)reports.getRowFields();
				for(ReportsFieldConverter fieldInfo: fields)
				{
					column.put(i18n.getString(fieldInfo.getDisplayName()));
				}
				if(reports.getdataFields()!=null && !reports.getdataFields().isEmpty()) {
					for(int i=0;i<reports.getdataFields().size();i++) {	
						column.put(i18n.getString(((ReportsFieldInfo)reports.getdataFields().get(i)).getDisplayName()));
					}
					// Count and percentage columns are added when there are data fields but no row
					// fields, or when there are no data fields. For example, row fields [Host]
					// with no data fields give [Host, Count, Percentage].
					if(reports.getRowFields().size()==0) {
						column.put(i18n.getString("ela.common.table.count"));
						column.put(i18n.getString("ela.common.table.percentage"));
					}
				}
				else {
					column.put(i18n.getString("ela.common.table.count"));
					column.put(i18n.getString("ela.common.table.percentage"));
				}
				
				data.put("COLUMNS",column);
				if(reports.getdataFields()!=null && !reports.getdataFields().isEmpty()) {
					// With data fields present, the converter reads the whole response. Otherwise
					// it walks the "AGGREGATION" buckets over the row fields, starting at level 0,
					// with the total hit count passed along.
					data.put("ROWS",new ESResponseConverter().toSummaryStyle(response, reports));
				}
				else {
					data.put("ROWS",new ESResponseConverter().toSummaryStyle((MultiBucketsAggregation)response.getAggregations().get("AGGREGATION"), fields,0,response.getHits().totalHits, reports));
				}
				
				// A chart is attempted only when at least one row was produced.
				if(data.optJSONArray("ROWS").length()>0){
					if(fields.size()==1)
					{
					// A chart is built only for exactly one row field, keyed by its field key.
					// With no row fields, the branch below keys the chart by the first data
					// field's display name instead.
					summary.put("CHART_DATA", ELAReportsUtil.getGraphFromResult(i18n,data,fields.get(0).getFieldKey()));
					}
					else if(reports.getRowFields().size()==0 && reports.getdataFields() != null &&!reports.getdataFields().isEmpty()) {
						summary.put("CHART_DATA", ELAReportsUtil.getGraphFromResult(i18n,data,((ReportsFieldInfo)reports.getdataFields().get(0)).getDisplayName()));
					}
				}
			}
		}
	// Set whenever there are several row fields, whether or not there were hits.
	if(reports.getRowFields().size() > 1) {
		data.put("isMultipleAggregation",true);
	}
		
		summary.put("TABLE_DATA", data);
		// HITS is the bucket count when "AGGREGATION" exists, not the total hits: 12 buckets over
		// 5000 documents gives 12. Otherwise it is the HITS value inside data, or 0.
		summary.put("HITS",agg!=null?agg.getBuckets().size():data.optLong("HITS",0L));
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
		if(isDataFillCompleted())
		{
			return null;
		}
		// Passes this object as the fetch adapter, along with the stored file type and the header
		// map.
		JSONArray data = ExportUtil.getSummaryExportData(elaReports, this, fileType,getExportHeaders().optJSONObject("headers"));
		setTotalCount(data.length());
		setDataFillCompleted();
		return data;
	}

	@Override
	public void setReportDataSource(ELAReports elaReports) {
		this.elaReports=elaReports;
		// Same fallback as in the other transformers: data fields stand in when no row fields are
		// set.
		rowFields=elaReports.getRowFields();
		if(rowFields==null || rowFields.isEmpty()) {
			rowFields=elaReports.getdataFields();
		}
	}

	@Override
	public JSONObject  getExportHeaders() {
		JSONObject headers = new JSONObject();
		JSONObject params = new JSONObject();
		for(int i=0 ;i<rowFields.size();i++) {
			// Header keys are 1-based column positions as strings: "1" for the first row field,
			// and so on.
			headers.put(String.valueOf(i+1),ExportUtil.getDisplayName(elaReports.getI18n(), rowFields.get(i)));
		}
		if(elaReports.getDataFields().size()>0) {
			for(int i=0;i<elaReports.getDataFields().size();i++) {
				// Data field headers follow the row field positions; with 2 row fields, the first
				// data field takes key "3".
				headers.put(String.valueOf(rowFields.size()+i+1),ExportUtil.getDisplayName(elaReports.getI18n(), (ReportsFieldInfo)elaReports.getDataFields().get(i)));
			}
		}
		headers.put(String.valueOf(rowFields.size()+1), elaReports.getI18n().getString("COUNT"));
		// Marks the export table as linear for ExportUtil's consumers.
		params.put("tableType", "linear");
		params.put("headers", headers);
		return params;
	}

	@Override
	public String getTitle() throws Exception {
		return ExportUtil.getDisplayName(elaReports);
	}

	@Override
	public void setFileType(String fileType) {
		// Stored so that getNextList can forward it to ExportUtil.
		this.fileType = fileType;
	}
}
