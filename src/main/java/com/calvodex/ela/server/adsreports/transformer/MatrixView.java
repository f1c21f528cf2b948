/*
 * Turns a search response with a two-level aggregation named "AGGREGATION" into a matrix report.
 * Rows come from the outer buckets, labelled by the first row field, and each cell is the doc
 * count of the inner bucket whose converted key matches a configured column value, or 0. transform
 * builds a chart plus a summary table for display. The export path reruns the query through
 * ExportUtil and emits the same matrix as flat rows or CSV lines; it needs setReportDataSource and
 * setFileType before getNextList. getNextList hands over all data in its first call and returns
 * null afterwards, tracked by isFilled.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.adsreports.util.ExportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation.Bucket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
   * Class to transform the matrix report view.
   * It extends the generic ELAReportsDataFetchAdapter, used to implement the data fetch report
   * base.
   */
public class MatrixView extends ELAReportsDataFetchAdapter implements ExportDataList, ExportHandler {

  /**
   * To check whether the export data has already been filled.
   */
  private boolean isFilled = false;

  /**
   * To store the export params.
   */
  private JSONObject exportParams = new JSONObject();

  /**
   * Set by getExportData to the number of entries it put in the returned array, whether JSON rows
   * or CSV output.
   */
  private long totalCount = 0;

  /**
   * Dereferenced without a null check by getExportData, getExportHeaders and getTitle, so
   * setReportDataSource must run before any of them.
   */
  protected ELAReports elaReports;

  /**
   * getExportData calls equalsIgnoreCase on this, so setFileType must be called before
   * getNextList.
   */
  protected String fileType;

  /**
   * Builds the matrix view.
   * For a matrix view
   *          1.graph data should be set
   *              and
   *          2.html table data should be set.
   *
   * a matrix view type will be build only if we can find the count value greater than zero and
   * we can find at least one bucket for the rows aggregation section
   */
  @Override
  public JSONObject transform(Object queryResponse, Object reportsData) throws Exception {
    // Both arguments are cast without checks, so any other type ends in a ClassCastException.
    ELAReports reports = (ELAReports) reportsData;
    SearchResponse response = (SearchResponse) queryResponse;
    long count = response.getHits().totalHits;
    JSONObject views = new JSONObject();
    MultiBucketsAggregation aggs = response.getAggregations() != null
        ? response.getAggregations().get("AGGREGATION") : null;
    // The view is built only when there are hits, the outer aggregation exists and it has at least
    // one bucket; otherwise the empty views object is returned.
    if (count > 0 && aggs != null && aggs.getBuckets().size() > 0) {
      JSONArray data = new JSONArray();
      JSONObject matrix = getMatrixData(reports, response);
      // The chart is derived from the table's DATA object, so the table must be built first.
      JSONObject matrixChartData = ELAReportsUtil.getMatrixGraphFromResult(reports.getI18n(), matrix.getJSONObject("DATA"));
      // An empty series means there is nothing to plot, and the whole view is dropped, including
      // the table.
      if (matrixChartData.getJSONObject("DATA").getJSONArray("series").length() == 0) {
        return views;
      }
      // The chart goes at index 0 and the table at index 1 of DATA.
      data.put(matrixChartData);
      data.put(matrix);
      views.put("SELECTED", 1);
      views.put("DATA", data);
      views.put("HITS", count);
    }
    return views;
  }

  /**
   * To get the matrix data from the search response.
   * Rows come from the outer aggregation buckets, cell counts from the nested aggregation buckets.
   */
  private static JSONObject getMatrixData(ELAReports reports, SearchResponse response) {
    ADSResourceBundle i18n = reports.getI18n();
    JSONObject matrix = new JSONObject();
    matrix.put("TITLE", i18n.handleGetObject("ela.common.summary"));
    matrix.put("TYPE", "SUMMARY");
    matrix.put("ID", 2);
    JSONObject data = new JSONObject();
    JSONArray column = new JSONArray();
    JSONArray colors = new JSONArray();
    // The cast assumes the row fields are held in an ArrayList. Every row field becomes a header
    // column, but only the first one fills the row cell below.
    List<ReportsFieldConverter> rowFields = (ArrayList<ReportsFieldConverter>) reports.getRowFields() ;
    for (ReportsFieldConverter rowField : rowFields) {
      column.put(i18n.getString(rowField.getFieldKey()));
    }
    SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> columnFields =  reports.getColumnFields();
    // The key's converter turns raw column keys and configured column values into display labels,
    // both for headers and for matching buckets.
    ReportsFieldConverter columnFieldKey = (ReportsFieldConverter) columnFields.getKey();
    List<ReportsFieldInfo> columnValues = columnFields.getValues();
    // With no column values the table has only the row-field headers, and each row holds just its
    // row cell.
    if(columnValues == null){
      columnValues = new ArrayList<ReportsFieldInfo>();
    }
    for (int i = 0; i < columnValues.size(); i++) {
      ReportsFieldInfo columnValue = columnValues.get(i);
      column.put(columnFieldKey.convert(columnValue.getFieldKey(), reports.isWindows(), null));
      // COLOR is indexed like columnValues, so COLOR[i] belongs to the i-th column after the
      // row-field headers.
      colors.put(i, columnValue.getColorCode());
    }
    data.put("COLUMNS", column);
    JSONObject columnProps = new JSONObject();
    columnProps.put("COLOR", colors);
    data.put("COLUMN_PROPS", columnProps);
    JSONArray rows = new JSONArray();
    Aggregations aggregations = response.getAggregations();
    if (aggregations != null) {
      // Not null-checked here; transform has already confirmed that this aggregation exists before
      // calling.
      MultiBucketsAggregation aggregation = aggregations.get("AGGREGATION");
      List<? extends Bucket> buckets = aggregation.getBuckets();
      for (Bucket bucket : buckets) {
        JSONArray row = new JSONArray();
        JSONObject field = new JSONObject();
        // Only the first row field describes the row, and an empty row field list makes get(0)
        // throw.
        ReportsFieldInfo rowFieldInfo = rowFields.get(0);
        if (rowFieldInfo.isClickable()) {
          field.put("KEY", rowFieldInfo.getFieldKey());
        }
        field.put("ISNONCLICKABLE", !rowFieldInfo.isClickable());
        field.put("TITLE", rowFieldInfo.getDisplayName());
        // The key is converted with no time zone here, while the export path passes the report's
        // time zone.
        field.put("VALUE", ((ReportsFieldConverter) rowFieldInfo).convert(bucket.getKeyAsString(), reports.isWindows(), null));

        // raw bucket key alongside the converted display value
        field.put("categoryValue", bucket.getKey());
        row.put(field);
        // Each outer bucket must carry its own inner "AGGREGATION", or the next lines fail.
        // Reusing the variables does not affect the loop, whose bucket list was taken before.
        aggregations = bucket.getAggregations();
        aggregation = aggregations.get("AGGREGATION");
        List<? extends Bucket> columnBuckets = aggregation.getBuckets();
        //iterate over the column value fields and get the corresponding buckets if present in the column buckets

        Map<String,Object> map = new HashMap<String, Object>();

        // Keys are lowercased converted labels so matching ignores case. If two inner buckets
        // convert to the same label, the later count replaces the earlier.
        for (Bucket columnBucket : columnBuckets) {
          map.put(String.valueOf(columnFieldKey.convert(columnBucket.getKeyAsString(), reports.isWindows(), null)).toLowerCase(), columnBucket.getDocCount());
        }

        for (ReportsFieldInfo columnValue : columnValues) {
          field = new JSONObject();
          // Cells follow the order of columnValues, not of the buckets. For example, a value
          // converting to "Error" looks up "error"; an inner bucket with that label and 5 docs
          // gives 5, and no such bucket gives 0.
          field.put("VALUE", map.getOrDefault(String.valueOf(columnFieldKey.convert(columnValue.getFieldKey(), reports.isWindows(), null)).toLowerCase(), 0));
          row.put(field);
        }
        rows.put(row);
      }
    }
    data.put("ROWS", rows);
    matrix.put("DATA", data);
    return matrix;
  }

  /**
   * {@inheritdoc}
   */
  public JSONObject getExportParams() {
    return exportParams;
  }

  /**
   *{@inheritdoc}
   */
  @Override
  public void setExportParams(JSONObject exportParams) {
    this.exportParams = exportParams;
  }

  /**
   * {@inheritdoc}
   */
  public boolean isDataFillCompleted() {
    return isFilled;
  }

  /**
   * {@inheritdoc}
   */
  public void setDataFillCompleted() {
    this.isFilled = true;
  }

  /**
   * {@inheritdoc}
   */
  public long getTotalCount() {
    return totalCount;
  }

  /**
   * {@inheritdoc}
   */
  public void setTotalCount(long totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * {@inheritdoc}
   */
  public JSONArray getNextList() throws Exception {
    // Export is one-shot: the first call returns everything and marks the fill done, and any later
    // call returns null.
    if (isDataFillCompleted()) {
      return null;
    }
    setDataFillCompleted();
    return getExportData();
  }

  /**
   * Builds the export rows, as CSV lines when the file type is CSV.
   */
  private JSONArray getExportData() throws Exception {
    // The query is run again for the export rather than reusing a response from transform.
    SearchResponse searchResponse = ExportUtil.getSearchResponse(elaReports, this);
    JSONArray data = new JSONArray();
    boolean isHeaderRequired = true;
    ADSResourceBundle i18n = elaReports.getI18n();
    Aggregations aggregations = searchResponse.getAggregations();
    if (aggregations != null) {
      List<? extends ReportsFieldInfo> fields = (List<? extends ReportsFieldInfo>) elaReports.getRowFields();
      SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> columnFields =  elaReports.getColumnFields();
      List<ReportsFieldInfo> columnValues = columnFields.getValues();
      if(columnValues == null){
        columnValues = new ArrayList<ReportsFieldInfo>();
      }
      ReportsFieldConverter columnFieldKey = (ReportsFieldConverter) columnFields.getKey();
      MultiBucketsAggregation  aggregation = aggregations.get("AGGREGATION");
      for (Bucket bucket : aggregation.getBuckets()) {
        JSONObject row = new JSONObject();
        int fieldIndex = 0;
        ReportsFieldConverter field = (ReportsFieldConverter) fields.get(fieldIndex);
        // The row is keyed by the first row field's display name, and its value is converted with
        // the report's time zone.
        row.put(ExportUtil.getDisplayName(i18n, field), field.convert(bucket.getKeyAsString(), elaReports.isWindows(), elaReports.getTimeZone()));
        MultiBucketsAggregation columnAggregation = bucket.getAggregations().get("AGGREGATION");
        Map<String,Object> map = new HashMap<String, Object>();
        for (Bucket columnBucket : columnAggregation.getBuckets()) {
          map.put(String.valueOf(columnFieldKey.convert(columnBucket.getKeyAsString(), elaReports.isWindows(), null)).toLowerCase(), columnBucket.getDocCount());
        }
        for (ReportsFieldInfo columnValue : columnValues) {
          // The converted column label is cast to String and serves both as the row key and,
          // lowercased, as the lookup key.
          String columnName = (String) columnFieldKey.convert(columnValue.getFieldKey(), elaReports.isWindows(), elaReports.getTimeZone());
          Object count = map.getOrDefault(columnName.toLowerCase(), 0);
          row.put(columnName, count);
        }
        // For CSV, ExportUtil appends each row to data using the export headers, and the header
        // line is requested only for the first row.
        if (fileType.equalsIgnoreCase("CSV")) {
          ExportUtil.getCSVDataFromData(data, row, getExportHeaders().optJSONObject("headers"), isHeaderRequired);
          isHeaderRequired = false;
        } else {
          data.put(row);
        }
      }
    }
    // This counts whatever entries were appended, which for CSV depends on what getCSVDataFromData
    // adds per row.
    setTotalCount(data.length());
    return data;
  }

  /**
   * {@inheritdoc}
   */
  @Override
  public void setReportDataSource(ELAReports elaReports) {
    this.elaReports = elaReports;
  }

  /**
   * {@inheritdoc}
   */
  @Override
  public JSONObject getExportHeaders() {
    // Headers are keyed "1", "2" and so on: all row fields first, then the column values. For
    // example, two row fields and three column values give keys "1" to "5".
    JSONObject params = new JSONObject();
    JSONObject headers = new JSONObject();
    ADSResourceBundle i18n = elaReports.getI18n();
    int index = 0;
    List<? extends ReportsFieldInfo> fields =  elaReports.getRowFields();
    SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> columnFields =  elaReports.getColumnFields();
    for (ReportsFieldInfo field : fields) {
      index++;
      headers.put(String.valueOf(index), ExportUtil.getDisplayName(i18n, field));
    }
    List<ReportsFieldInfo> columnValues = elaReports.getColumnFields().getValues();
    // With no column values, only the row-field headers are returned.
    if(columnValues != null){
      for (ReportsFieldInfo columnValue : columnValues) {
        index++;
        ReportsFieldConverter columnFieldKey = (ReportsFieldConverter) columnFields.getKey();
        headers.put(String.valueOf(index), columnFieldKey.convert(columnValue.getFieldKey(), elaReports.isWindows(), elaReports.getTimeZone()));
      }
    }
    params.put("tableType","linear");
    params.put("headers",headers);
    return params;
  }

  @Override
  public String getTitle() throws Exception {
    // Title comes from the report's view-specific display name.
    return ExportUtil.getDisplayNameForView(elaReports);
  }

  @Override
  public void setFileType(String fileType) {
    this.fileType = fileType;
  }
}
