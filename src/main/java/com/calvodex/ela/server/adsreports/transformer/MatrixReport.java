/*
 * Turns a two-level aggregation named AGGREGATION into a matrix. Each outer bucket becomes a row
 * labelled by the first row field, and each configured column value becomes a cell holding the
 * document count of the matching inner bucket. transform builds the table plus chart data for
 * display from a response it is given. The export side needs setReportDataSource and setFileType
 * first. getNextList then fetches a response through ExportUtil once and returns either CSV data
 * or one JSON object per row, with getExportHeaders supplying numbered column names.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixReport extends ELAReportsDataFetchAdapter implements ExportDataList, ExportHandler {
    /**
     * Set by the first getNextList call, so the whole export is delivered in one batch.
     */
    private boolean isFilled =false;
    private JSONObject exportParams = new JSONObject();
    /**
     * Length of the array returned by the last getExportData call.
     */
    private long totalCount = 0;
    protected ELAReports elaReports;
    protected String fileType;

    /**
     * Expects a SearchResponse and an ELAReports. It returns TABLE_DATA with COLUMNS,
     * COLUMN_PROPS.COLOR and ROWS. Each row is an array of objects carrying VALUE; the first also
     * carries TITLE and, for a clickable row field, KEY.
     */
    @Override
    public JSONObject transform(Object queryResponse, Object reportsData) throws Exception {
        ELAReports reports =(ELAReports) reportsData;
        SearchResponse response = (SearchResponse)queryResponse;
        JSONObject matrix = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray colors = new JSONArray();
        // Zero hits, a missing AGGREGATION or no buckets leave TABLE_DATA empty and omit
        // CHART_DATA, while HITS is still reported.
        long hits = response.getHits().totalHits;
        MultiBucketsAggregation agg = response.getAggregations()!=null?response.getAggregations().get("AGGREGATION"):null;
        if(hits > 0 && agg!=null && agg.getBuckets().size() > 0) {
            JSONArray column = new JSONArray();
            ADSResourceBundle i18n = I18N.getInstance().getBundle(reports.getUserID());
            // Header cells start with the localised names of all row fields, but each row's first
            // cell uses only the first row field.
            List<ReportsFieldConverter> rowFields = (ArrayList<ReportsFieldConverter>) reports.getRowFields();
            for (ReportsFieldConverter rowField : rowFields) {
                column.put(i18n.getString(rowField.getFieldKey()));
            }
            SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> columnFields = reports.getColumnFields();
            ReportsFieldConverter columnFieldKey = (ReportsFieldConverter) columnFields.getKey();
            List<ReportsFieldInfo> columnValues = columnFields.getValues();
            // Column headers are the converted column values in configured order, and colors holds
            // their color codes at the same indices, so header i and color i describe the same
            // column. With no column values the table stays empty.
            if(columnValues!=null) {
                for (int i = 0; i < columnValues.size(); i++) {
                    ReportsFieldInfo columnValue = columnValues.get(i);
                    column.put(columnFieldKey.convert(columnValue.getFieldKey(),reports.isWindows(), null));
                    colors.put(i, columnValue.getColorCode());
                }
                data.put("COLUMNS", column);
                JSONObject columnProps = new JSONObject();
                columnProps.put("COLOR", colors);
                data.put("COLUMN_PROPS", columnProps);
                JSONArray rows = new JSONArray();
                Aggregations aggregations = response.getAggregations();
                if (aggregations != null) {
                    MultiBucketsAggregation aggregation = aggregations.get("AGGREGATION");
                    List<? extends MultiBucketsAggregation.Bucket> buckets = aggregation.getBuckets();
                    for (MultiBucketsAggregation.Bucket bucket : buckets) {
                        JSONArray row = new JSONArray();
                        JSONObject field = new JSONObject();
                        ReportsFieldConverter rowFieldInfo = rowFields.get(0);
                        if(rowFieldInfo.isClickable()) {
                            field.put("KEY",rowFieldInfo.getFieldKey());
                        }
                        field.put("TITLE",rowFieldInfo.getDisplayName());
                        field.put("VALUE",rowFieldInfo.convert(bucket.getKeyAsString(), reports.isWindows(),reports.getTimeZone()));
                        row.put(field);
                        // aggregations and aggregation are reused here for this row bucket's inner
                        // per-column aggregation.
                        aggregations = bucket.getAggregations();
                        aggregation = aggregations.get("AGGREGATION");
                        List<? extends MultiBucketsAggregation.Bucket> columnBuckets = aggregation.getBuckets();
                        // Document counts keyed by the lower-cased converted column value
                        Map<String, Object> map = new HashMap<>();
                        // Both sides of the match are converted and lower-cased, so a bucket key
                        // FAILURE and a configured value Failure meet on failure.
                        for (MultiBucketsAggregation.Bucket columnBucket : columnBuckets) {
                            map.put(String.valueOf(columnFieldKey.convert(columnBucket.getKeyAsString(),reports.isWindows(),null)).toLowerCase(), columnBucket.getDocCount());
                        }
                        // Cells follow the configured column order, not bucket order, and a column
                        // with no bucket gets 0. For example, columns Success and Failure with
                        // only success=12 give cells 12 and 0.
                        for (ReportsFieldInfo columnValue : columnValues) {
                            field = new JSONObject();
                            field.put("VALUE", map.getOrDefault(String.valueOf(columnFieldKey.convert(columnValue.getFieldKey().toLowerCase(),reports.isWindows(),null)).toLowerCase(), 0));
                            row.put(field);
                        }
                        rows.put(row);
                    }
                }
                data.put("ROWS", rows);
                matrix.put("CHART_DATA", ELAReportsUtil.getMatrixGraphFromResult(reports.getI18n(),data));
            }
        }
        matrix.put("TABLE_DATA", data);
        matrix.put("HITS", hits);
        return matrix;
    }

    public JSONObject getExportParams() {
        return this.exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    public boolean isDataFillCompleted() {
        return this.isFilled;
    }

    public void setDataFillCompleted() {
        this.isFilled =true;
    }

    public long getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * The first call builds and returns every row and marks the fill complete; each later call
     * returns null.
     */
    public JSONArray getNextList() throws Exception {
        if(this.isDataFillCompleted()) {
            return null;
        } else {
            this.setDataFillCompleted();
            return this.getExportData();
        }
    }

    /**
     * Requires setReportDataSource and setFileType beforehand, because elaReports and fileType are
     * dereferenced here.
     */
    private JSONArray getExportData() throws Exception {
        SearchResponse searchResponse = ExportUtil.getSearchResponse(elaReports, this);
        JSONArray data = new JSONArray();
        boolean isHeaderRequired = true;
        ADSResourceBundle i18n = this.elaReports.getI18n();
        List<? extends ReportsFieldInfo> rowFields = this.elaReports.getRowFields();
        ReportsFieldConverter rowFieldInfo = (ReportsFieldConverter) rowFields.get(0);
        Aggregations aggregations = searchResponse.getAggregations();
        SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> columnFields = this.elaReports.getColumnFields();
        ReportsFieldConverter columnFieldKey = (ReportsFieldConverter) columnFields.getKey();
        List<ReportsFieldInfo> columnValues = columnFields.getValues();
        if (aggregations != null) {
            MultiBucketsAggregation aggregation = aggregations.get("AGGREGATION");
            List<? extends MultiBucketsAggregation.Bucket> buckets = aggregation.getBuckets();
            for (MultiBucketsAggregation.Bucket bucket : buckets) {
                JSONObject row = new JSONObject();
                // Each row object is keyed by display names: the row field's label maps to the
                // converted outer bucket key, then each converted column value maps to its count.
                row.put(ExportUtil.getDisplayName(i18n, rowFieldInfo), rowFieldInfo.convert(bucket.getKeyAsString(), elaReports.isWindows(), elaReports.getTimeZone()));
                MultiBucketsAggregation columnAggregation = bucket.getAggregations().get("AGGREGATION");
                List<? extends MultiBucketsAggregation.Bucket> columnBuckets = columnAggregation.getBuckets();
                Map<String, Object> map = new HashMap<>();
                for (MultiBucketsAggregation.Bucket columnBucket : columnBuckets) {
                    map.put(String.valueOf(columnFieldKey.convert(columnBucket.getKeyAsString(), elaReports.isWindows(), null)).toLowerCase(), columnBucket.getDocCount());
                }
                for (ReportsFieldInfo columnValue : columnValues) {
                    String columnName = (String) columnFieldKey.convert(columnValue.getFieldKey(), elaReports.isWindows(), elaReports.getTimeZone());
                    // The count lookup converts without a time zone, the same way the keys in map
                    // were built; absent values count as 0.
                    Object count = map.getOrDefault(String.valueOf(columnFieldKey.convert(columnValue.getFieldKey(), elaReports.isWindows(), null)).toLowerCase(), 0);
                    row.put(columnName, count);
                }
                // For CSV, each row passes through ExportUtil.getCSVDataFromData with the numbered
                // headers, and only the first call asks for the header line. Other file types
                // collect the row objects as they are.
                if(fileType.equalsIgnoreCase("CSV")) {
                    ExportUtil.getCSVDataFromData(data, row, getExportHeaders().optJSONObject("headers"), isHeaderRequired);
                    isHeaderRequired = false;
                } else {
                    data.put(row);
                }
            }
        }
        // Recorded after the loop, so it counts whatever entries data holds at the end.
        this.setTotalCount((long) data.length());
        return data;
    }

    @Override
    public void setReportDataSource(ELAReports elaReports) {
        this.elaReports = elaReports;
    }

    @Override
    public JSONObject getExportHeaders() {
        // Header keys are 1-based positions as strings, with row fields first and then column
        // values. For example, one row field and columns Success and Failure give keys 1, 2 and 3.
        JSONObject params = new JSONObject();
        JSONObject headers = new JSONObject();
        List<ReportsFieldConverter> rowFields = elaReports.getRowFields();
        int index = 1;
        ADSResourceBundle i18n = this.elaReports.getI18n();
        for (ReportsFieldConverter rowField : rowFields) {
            headers.put(String.valueOf(index++), ExportUtil.getDisplayName(i18n, rowField));
        }
        SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo> columnFields = elaReports.getColumnFields();
        ReportsFieldConverter columnFieldKey = (ReportsFieldConverter) columnFields.getKey();
        List<ReportsFieldInfo> columnValues = columnFields.getValues();
        if (columnValues != null) {
            for (ReportsFieldInfo columnValue : columnValues) {
                headers.put(String.valueOf(index++), columnFieldKey.convert(columnValue.getFieldKey(), elaReports.isWindows(), null));
            }
        }
        // getExportData reads back only the headers object from these params.
        params.put("tableType", "linear");
        params.put("headers",headers);
        return params;
    }

    @Override
    public String getTitle() throws Exception {
        // Uses the report's display name as the export title.
        return ExportUtil.getDisplayName(this.elaReports);
    }

    @Override
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
