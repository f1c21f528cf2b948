/*
 * Streams a report's Elasticsearch hits out in batches for export. Each hit becomes a row keyed by
 * field display name, or a CSV line. setReportDataSource must run first to fix the report and its
 * exportable fields, and setExportParams and setFileType must be set before getNextList is called.
 * The first getNextList call picks either one plain search, when the export limit fits in one
 * page, or a scroll. Later calls continue the scroll until hits run out, the limit is reached or
 * an IllegalStateException stops it, and the scroll is then cleared.
 */
package com.calvodex.ela.server.adsreports.transformer;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ela.server.adsreports.ELAReports;
import com.calvodex.ela.server.adsreports.ReportsFieldConverter;
import com.calvodex.ela.server.adsreports.adapter.ELAReportsDataFetchAdapter;
import com.calvodex.ela.server.adsreports.export.handler.ExportHandler;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.adsreports.util.ExportUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class TableReport extends ELAReportsDataFetchAdapter implements ExportHandler, ExportDataList {
    private boolean isFilled = false;

    private JSONObject exportParams = new JSONObject();

    private long totalCount = 0;

    protected ELAReports elaReports;

    protected String fileType;

    private List<ReportsFieldInfo> viewFields;

    private JSONObject exportHeaderParams = new JSONObject();

    private List<String> viewFieldDisplayName;

    private String dateFormat;

    private String scrollId;

    private boolean isHeaderRequired = true;

    /**
     * Page size read from the "REPORTS_EXPORT_ES_SIZE" system configuration, default 10000. It is
     * both the scroll batch size and the limit above which a scroll is used instead of one search.
     */
    public static final int ES_MAX_COUNT = Integer.parseInt(CommonUtil.optSysConfiguration("REPORTS_EXPORT_ES_SIZE", "10000").toString());

    /**
     * Running total of rows handed out over all batches, compared with totalCount to decide when
     * the export is finished.
     */
    public long exportedCount = 0L;
    public static final Logger LOGGER = Logger.getLogger(TableReport.class.getName());

    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    public boolean isDataFillCompleted() {
        return isFilled;
    }

    public void setDataFillCompleted() {
        isFilled = true;
    }

    public long getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns the next batch of rows, or null once filling is complete; after an
     * IllegalStateException it returns an empty array instead and marks filling complete.
     */
    public JSONArray getNextList() throws Exception {
        if (isDataFillCompleted()) {
            return null;
        }

        SearchResponse searchResponse;
        try {
            if (scrollId == null) {
                // "ExportMaxLimit" must be present in the export params, since getInt throws when
                // the key is missing.
                int exportMaxCount = this.exportParams.getInt("ExportMaxLimit");
                // Limits above a single search page are fetched through a scroll
                if (exportMaxCount > ES_MAX_COUNT) {
                    String query = ReportsQueryBuilder.getQuery(elaReports).toString();
                    LOGGER.log(Level.INFO, "Getting data for report :: {0}[{1}]", new Object[] {elaReports.getReportName(), elaReports.getReportId()});
                    LOGGER.log(Level.FINE, "FORMED_QUERY :: {0}", new Object[] {query});
                    searchResponse = ReportsQueryExecutor.executeQueryWithScroll(query, null, elaReports.getStartTime(), elaReports.getEndTime(), 0, ES_MAX_COUNT, "session", false, elaReports.getReportName(), elaReports.getSortField(), elaReports.getSortOrder());
                    scrollId = searchResponse.getScrollId();
                } else {
                    searchResponse = ExportUtil.getSearchResponse(elaReports, 0, exportMaxCount);
                    // One response already covers the whole limit, so the next call returns null
                    // at once.
                    setDataFillCompleted();
                }

                long totalHits = searchResponse.getHits().getTotalHits();
                LOGGER.log(Level.INFO, "Total Hits :: {0}", new Object[] {totalHits});
                // The export total is capped by the limit, e.g. 25000 hits with a limit of 20000
                // gives a totalCount of 20000.
                long maxHits = Math.min(totalHits, exportMaxCount);
                setTotalCount(maxHits);
            } else {
                // Later calls fetch the next page with the scroll id saved on the first call.
                searchResponse = ReportsQueryExecutor.executeQueryWithScroll(scrollId, "session", Boolean.FALSE, elaReports.getReportName());
            }
        } catch (IllegalStateException illegalStateException) {
            LOGGER.info("Query execution might be interrupted due to export timeout");
            onExportComplete();
            return new JSONArray();
        }
        int hits = searchResponse.getHits().getHits().length;

        // An empty page means the scroll or search is exhausted, so filling ends and null signals
        // the end.
        if (hits == 0) {
            onExportComplete();
            return null;
        }

        // Trims the last page to the limit. With a limit of 15000 and pages of 10000, the second
        // page gives min(15000-10000, 10000) = 5000 rows, and exportedCount reaches 15000, which
        // ends the export.
        int exportCount = (int) Math.min(getTotalCount() - exportedCount, hits);
        exportedCount += exportCount;
        if (exportedCount >= getTotalCount()) {
            onExportComplete();
        }

        return getExportData(searchResponse, exportCount);
    }

    /**
     * Marks filling done and clears the server-side scroll when one was opened; the plain-search
     * path has no scroll id.
     */
    private void onExportComplete() {
        setDataFillCompleted();
        if (scrollId != null) {
            ReportsQueryExecutor.clearScroll(scrollId);
        }
    }

    @Override
    public void setReportDataSource(ELAReports elaReports) {
        this.elaReports = elaReports;
        // Keeps only enabled fields not excluded from export; their order fixes column order and
        // the index used into viewFieldDisplayName.
        viewFields = elaReports.getRowFields().stream().filter(ReportsFieldInfo::isEnabled).filter(field -> !field.isExcludedInExport()).collect(Collectors.toList());
        viewFieldDisplayName = new ArrayList<>();
        for (ReportsFieldInfo field : viewFields) {
            viewFieldDisplayName.add(ExportUtil.getDisplayName(elaReports.getI18n(), field));
        }
    }

    @Override
    public JSONObject getExportHeaders() {
        // Headers are built once and the same cached object is returned on every later call.
        if (!exportHeaderParams.isEmpty()) {
            return exportHeaderParams;
        }

        JSONObject headers = new JSONObject();
        for (int i = 0; i < viewFields.size(); i++) {
            if (!viewFields.get(i).isHidden()) {
                // Keys are 1-based positions in viewFields, so a hidden field leaves a gap, e.g. a
                // hidden second field gives keys "1" and "3".
                headers.put(String.valueOf(i+1), ExportUtil.getDisplayName(elaReports.getI18n(), viewFields.get(i)));
            }
        }
        exportHeaderParams.put("headers", headers);

        // More than six columns, or any MESSAGE column, selects the "bilinear" table type;
        // otherwise it is "linear".
        if (viewFields.size() > 6 || viewFields.stream().anyMatch(reportsFieldInfo -> reportsFieldInfo.getFieldKey().equals("MESSAGE"))) {
            exportHeaderParams.put("tableType", "bilinear");
        } else {
            exportHeaderParams.put("tableType", "linear");
        }

        return exportHeaderParams;
    }
    @Override
    public String getTitle() throws Exception
    {
        return ExportUtil.getDisplayName(elaReports);
    }

    @Override
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Only the first count hits are converted, because the last page may hold more hits than the
     * export limit allows.
     */
    private JSONArray getExportData(SearchResponse searchResponse, int count) {
        JSONArray logs = new JSONArray();
        SearchHits hits = searchResponse.getHits();
        JSONObject headers = getExportHeaders().optJSONObject("headers");
        for (int i=0 ; i<count; i++) {
            SearchHit searchHit = hits.getAt(i);
            Map<String, Object> sourceAsMap = searchHit.getSourceAsMap();
            JSONObject log = new JSONObject();
            for (int j=0, viewFieldsSize = viewFields.size() ; j< viewFieldsSize; j++) {
                ReportsFieldInfo field = viewFields.get(j);
                String fieldName = field.getFieldKey();
                // The MESSAGE field is read under the key MSGFIELD, filled from RAWLOG when
                // present; this writes into the hit's source map.
                if (fieldName.equals("MESSAGE")) {
                    fieldName = "MSGFIELD";
                    if (sourceAsMap.containsKey("RAWLOG")) {
                        sourceAsMap.put(fieldName, sourceAsMap.get("RAWLOG"));
                    }
                }
                Object value = ((ReportsFieldConverter) field).getCustomizedFieldValue(fieldName, sourceAsMap);

                // A missing value is shown as "-"; other values are converted using the report's
                // Windows flag and time zone.
                if (value == null) {
                    value = "-";
                }
                else {
                    value = ((ReportsFieldConverter) field).convert(value, elaReports.isWindows(), elaReports.getTimeZone());
                    if (fieldName.equals("MSGFIELD")) {
                        // Tabs in message text become four spaces.
                        value = value.toString().replaceAll("\\t", "    ");
                    }
                }

                log.put(viewFieldDisplayName.get(j), value);
            }

            // fileType must be set before this runs. For CSV, the header line is written only once
            // for the whole export, ahead of the first data row, because isHeaderRequired stays
            // false afterwards.
            if (fileType.equalsIgnoreCase("CSV")) {
                if (isHeaderRequired) {
                    isHeaderRequired = false;
                    logs.put(ExportUtil.getCSVHeaders(headers));
                }
                logs.put(ExportUtil.getCSVData(log, headers));
            }
            else {
                logs.put(log);
            }
        }
        return logs;
    }

    @Override
    public JSONObject transform(Object queryResponse, Object reportsData) throws Exception {
        return null;
    }

    /**
     * viewFieldDisplayName is not rebuilt here, so the new list must keep the same length and
     * order for getExportData's index lookup.
     */
    public void setViewFields(List<ReportsFieldInfo> viewFields) {
        this.viewFields = viewFields;
    }
}
