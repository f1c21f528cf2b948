/*
 * Exports the success history of a single correlation rule, chosen by RULE_ID in the export
 * details, as a table read from Elasticsearch. init names the export and the output file after the
 * rule and stores date parameters before the parent initialises. The overridden hooks build the
 * query: loadAdapter sets the export's time window on a new adapter, selectColumnsForTable and
 * addSortColumnsForTable pick fields and order, and addCriteriaForTable limits hits to this rule's
 * history runs inside the window. Rows go through customizeSearchResults. completeModuleExport
 * then records a usage count for manual exports, or fills in mail text for scheduled ones, before
 * calling the parent's completion.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.export.correlation;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.adstableexport.ClientTableESExportData;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationTableESExportData extends ClientTableESExportData {
    private static final Logger LOGGER = Logger.getLogger(CorrelationTableESExportData.class.getName());

    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        // org.json getLong throws JSONException when RULE_ID is absent or not numeric, so init
        // fails before anything is written into exportDetails.
        String ruleName = CorrelationUtil.getRuleName(exportDetails.getLong("RULE_ID"));
        exportDetails.put("EXPORT_NAME", ruleName);
        // Keeps the export history record's name equal to the EXPORT_NAME placed in exportDetails.
        ExportHistory.getInstance().get(exportId).setExportName(ruleName);
        exportDetails.put("DATE", TableExportUtil.getADSExportDateParams(exportDetails));
        // EXPORT_NAME and DATE are written before this call so the parent receives them in
        // exportDetails.
        super.init(exportId, exportDetails);
        // Example: export file name "Rule1" and type "csv" give "Rule1.csv", which becomes
        // "Rule1.zip" when password protected; replace changes every ".csv" in the name, not only
        // the suffix.
        String outputFileName = this.getExportFileName() + "." + this.getType();
        // This type check is case-sensitive, unlike the "pdf" check in getIndexParams, which
        // ignores case.
        if ("csv".equals(this.getType()) && this.isPasswordProtected()) {
            outputFileName = outputFileName.replace(".csv", ".zip");
        }
        this.setOutFileName(outputFileName);
    }

    @Override
    public JSONObject getIndexParams() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // Only PDF exports get title-page parameters: the rule name, the window start and end, and
        // the current time, each formatted with the export's date format and locale.
        if ("pdf".equalsIgnoreCase(this.getType())) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(this.getDateFormat(), this.getLocale());
            jsonObject = this.getMainPageParams(CorrelationUtil.getRuleName(this.getExportDetails().getLong("RULE_ID")),
                    dateFormatter.format(new Date(getStartTime())),
                    dateFormatter.format(new Date(getEndTime())),
                    dateFormatter.format(new Date(System.currentTimeMillis())));
        }
        ProductBundle bundle = ProductBundle.getInstance();
        // Adds one entry to tableValues that maps the localised report-list label to the localised
        // correlation report name, the same text getTitle returns.
        jsonObject.getJSONArray("tableValues").put(
                new JSONObject().put(
                        bundle.getString(this.getLocale(), "pdfHome_ReportList"),
                        bundle.getString(this.getLocale(), "ela.tableexportparams.reportcontentslist.correlation")
                ));
        return jsonObject;
    }


    public String getTitle() {
        ProductBundle bundle = ProductBundle.getInstance();
        return bundle.getString(this.getLocale(), "ela.tableexportparams.reportcontentslist.correlation");
    }

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Dates in the adapter use the JVM default time zone, not a per-user zone.
        ClientTableESDataAdapter tableDataAdapter = new ClientTableESDataAdapter(tableRequestHandler.getTableIdentifier(), this.getLocale(), TimeZone.getDefault(), this.getDateFormat());
        tableDataAdapter.setStartTime(this.getStartTime());
        tableDataAdapter.setEndTime(this.getEndTime());
        // The free-space check uses the export window and the "corr_" prefix; when it fails,
        // status code 5001 is thrown instead of returning the adapter.
        if (!ArchiveManager.isFreeSpaceAvailable(this.getStartTime(), this.getEndTime(), "corr_")) {
            throw BaseStatusCode.getBaseStatusCode(5001);
        }
        return tableDataAdapter;
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Four CorrRuleSuccessHistory fields are added one by one, and then the "pseudo_columns"
        // group of the NoSQL column map is passed to setFields.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = ((ClientTableESRequestHandler) tableRequestHandler).getAllNOSQLColumns();
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_ID").setFieldType("CorrRuleSuccessHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("CORRELATION_SUCCESS_RULES").setFieldType("CorrRuleSuccessHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_START_TIME").setFieldType("CorrRuleSuccessHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_END_TIME").setFieldType("CorrRuleSuccessHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).setFields(allColumns.get("pseudo_columns"));
    }

    /**
     * Export rows are ordered by HISTORY_END_TIME, with false as the adapter's sort flag.
     */
    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ((ClientTableESDataAdapter) tableDataAdapter).addSort("HISTORY_END_TIME", false);
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        // The rule id comes from the table request handler here, while init and
        // customizeSearchResults read RULE_ID from the export details.
        Long ruleID = tableRequestHandler.getLong("RULE_ID");
        ClientTableESDataAdapter adapter = (ClientTableESDataAdapter) tableDataAdapter;
        adapter.addCriteria("RULE_ID", ruleID, ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        adapter.addCriteria("DOC_TYPE", "CorrRuleSuccessHistory", ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        // A terms aggregation named by_RULE_ID groups the matching hits by RULE_ID.
        adapter.addAggregation(AggregationBuilders.terms("by_RULE_ID").field("RULE_ID"));
        // A history run must start at or after the window start and end at or before the window
        // end. Example: with a window of 1000 to 2000, a run from 900 to 1500 is left out because
        // it starts too early.
        RangeQueryBuilder startTimeRange = QueryBuilders.rangeQuery("HISTORY_START_TIME").gte(this.getStartTime());
        RangeQueryBuilder endTimeRange = QueryBuilders.rangeQuery("HISTORY_END_TIME").lte(this.getEndTime());
        // Both ranges are ANDed onto the adapter's current criteria, which already hold the
        // RULE_ID and DOC_TYPE matches.
        adapter.setCriteria(adapter.getCriteria().must(startTimeRange).must(endTimeRange));
    }

    @Override
    public JSONArray customizeSearchResults(JSONArray resultJsonArray) {
        try {
            // On any exception the catch falls through, and the rows are returned exactly as they
            // came in.
            return CorrCustomDataHandler.customizeTableResults(this.getExportDetails().getLong("RULE_ID"), resultJsonArray, 5, this.getTimePack());
        } catch (Exception ex) {

        }
        return resultJsonArray;
    }

    /**
     * A new TimePack is built on every call from the calendar date strings of the export start and
     * end, in the default time zone.
     */
    public TimePack getTimePack() {
        TimePack timePack = new TimePack(
                DateFormatUtil.getCalendarDateString(new Date(this.getStartTime())),
                DateFormatUtil.getCalendarDateString(new Date(this.getEndTime())),
                TimeZone.getDefault());
        return timePack;
    }


    @Override
    public boolean completeModuleExport() {
        try {
            // Manual exports only record a usage count. Scheduled exports may get mail content
            // instead.
            if (!this.isScheduled) {
                String category = "Correlation";
                String operation = "Export_" + this.getType();
                String displayName = CorrelationUtil.getRuleName(this.getExportDetails().getLong("RULE_ID"));
                // Example: a manual PDF export is counted under category "Correlation" with
                // operation "Export_pdf" and the rule name.
                CorrelationUtil.updateCorrelationExportScheduleMETrackerCount(category, displayName, operation);
            } else {
                JSONObject exportDetails = this.getExportDetails();
                JSONObject scheduleExportData = exportDetails.getJSONObject("SCHEDULE_EXPORT_DATA");
                // optString with a null default makes a missing EMAIL_ADDRESS null, so no mail
                // fields are set and only an info line is logged.
                String toEmailAddress = scheduleExportData.optString("EMAIL_ADDRESS", null);
                if (toEmailAddress != null) {
                    // A report counts as empty when the export wrote zero entries.
                    boolean isEmptyReport = this.getTotalEntries() == 0;
                    String correlationMailBody = CorrelationUtil.getCorrelationMailBody(exportDetails.optString("EXPORT_NAME", null));
                    scheduleExportData.put("ADDITIONAL_MESSAGE", correlationMailBody);
                    // ADDITIONAL_MESSAGE is stored before getMailBody is called with the same
                    // object.
                    scheduleExportData.put("EMAIL_MESSAGE", getMailBody(scheduleExportData, isEmptyReport));
                    scheduleExportData.put("IS_EMPTY_REPORT", isEmptyReport);
                    exportDetails.put("SCHEDULE_EXPORT_DATA", scheduleExportData);
                    this.setExportDetails(exportDetails);
                } else {
                    LOGGER.log(Level.INFO, "Mail Skipped for Empty Reports");
                }
            }
            // Both branches end here. Manual and scheduled exports both go through the parent's
            // completion.
            return super.completeModuleExport();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception thrown above is printed, and the method still reports true.
        return true;
    }
}
