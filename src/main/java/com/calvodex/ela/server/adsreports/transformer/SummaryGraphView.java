/*
 * Exports a summary report as one bar-chart image. setReportDataSource must run first: it stores
 * the report and builds the field key array, falling back to the data fields when the report has
 * no row fields. getNextList is single-shot. When there is exactly one field, it asks
 * getChartDetails for a chart spec and renders it with ChartGenerator. getChartDetails fetches the
 * summary export rows through ExportUtil, using the header map from getExportHeaders. It then
 * turns each row into one bar, labelled by the field's display name and sized by the translated
 * COUNT value.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.chart.ChartDetails;
import com.calvodex.ela.server.adsreports.chart.ChartGenerator;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.util.ExportUtil;

import java.awt.Image;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryGraphView extends DefaultExportDataList implements ExportHandler, ExportDataList {

	private ELAReports elaReports;
	/**
	 * Field keys in the same order as rowFieldsList, rebuilt on every setReportDataSource call;
	 * the first key names the chart's only series.
	 */
	String[] rowFields;
	private List<? extends ReportsFieldInfo> rowFieldsList;
	
	/**
	 * Yields the image on the first call and null on every later call. With zero or several fields
	 * it still marks completion, but returns an empty array.
	 */
	public JSONArray getNextList() throws Exception
	{
		if(isDataFillCompleted())
		{
			return null;
		}
		JSONArray data = new JSONArray();
		if(rowFields.length == 1)
		{
			ChartDetails cd=getChartDetails();
			ChartGenerator cg=new ChartGenerator(cd);
			Image image = cg.createImage();
			data.put(image);
		}
		
		setDataFillCompleted();
		return data;
	}
	
	private ChartDetails getChartDetails() throws Exception {
		ChartDetails cd=new ChartDetails();
		cd.setChartType(ChartDetails.ChartType.BAR);
		cd.setXLabel(ExportUtil.getDisplayName(elaReports.getI18n(), rowFieldsList.get(0)));
		cd.setYLabel((String)elaReports.getI18n().handleGetObject("COUNT"));
		JSONArray list = getExportData();
		DefaultCategoryDataset ds=new DefaultCategoryDataset();
		for(int i=0;i<list.length();i++)
		{
			JSONObject subList = list.getJSONObject(i);
			Comparable<?> xColumn = (Comparable<?>)subList.get(ExportUtil.getDisplayName(elaReports.getI18n(),rowFieldsList.get(0)));
			// The y value must be a Number under the translated COUNT label, or the cast throws
			// ClassCastException.
			Number yColumn = (Number) subList.get((String)elaReports.getI18n().handleGetObject("COUNT"));
			// One series per chart, so each row becomes one category bar; rows {Host:"a",COUNT:3}
			// and {Host:"b",COUNT:5} give two bars, of height 3 and 5.
			ds.addValue(yColumn, rowFields[0], xColumn);
		}
		cd.setDataSet(ds);
		return cd;
	}
	
	private JSONArray getExportData() throws Exception
	{
		// No file type is passed here, and a new adapter does the fetching instead of this object.
		return ExportUtil.getSummaryExportData(elaReports, new ELAReportsDataFetchAdapter(), null,getExportHeaders().optJSONObject("headers"));
	}

	@Override
	public void setReportDataSource(ELAReports elaReports) {
		this.elaReports=elaReports;
		rowFieldsList=elaReports.getRowFields();
		// Null or empty row fields fall back to the data fields, so the export still has something
		// to group by.
		if(rowFieldsList==null || rowFieldsList.isEmpty()) {
			rowFieldsList=elaReports.getdataFields();
		}
		rowFields=new String[rowFieldsList.size()];
		for(int i=0;i<rowFieldsList.size();i++){
			ReportsFieldInfo fieldInfo=rowFieldsList.get(i);
			rowFields[i]=fieldInfo.getFieldKey();
		}
	}

	@Override
	public JSONObject getExportHeaders() {
		JSONObject params=new JSONObject();
		JSONObject headers=new JSONObject();
		for (int i=0;i<rowFieldsList.size();) {
			headers.put(String.valueOf(i+1),ExportUtil.getDisplayName(elaReports.getI18n(), rowFieldsList.get(i)));
			i++;
			i++;
		}
		// The COUNT header is keyed one past the field count; with one field, the keys are "1" and
		// "2".
		headers.put(String.valueOf(rowFieldsList.size()+1),elaReports.getI18n().handleGetObject("COUNT"));
		params.put("headers",headers);
		return params;
	}

	@Override
	public String getTitle() throws Exception {
		return ExportUtil.getDisplayNameForView(elaReports);
	}

	/**
	 * The file type is ignored, since getExportData always passes null.
	 */
	@Override
	public void setFileType(String fileType) {
		
	}
}
