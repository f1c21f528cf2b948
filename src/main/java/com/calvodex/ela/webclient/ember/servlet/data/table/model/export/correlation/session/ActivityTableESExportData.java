/*
 * Exports activity history rows for one provider, read from Elasticsearch, as a table. init names
 * the export through ActivityUtil, stores date parameters, then sets the output file name.
 * addCriteriaForTable limits hits to primary ActivityHistory records of the requested provider. It
 * adds either the session criteria from ActivityUtil or a nested primary-initiator filter, plus an
 * optional search query, then bounds HISTORY_START_TIME to the window. getResultArray checks
 * archive space, restricts the adapter to the "corr_" indices in the window, unarchives them and
 * reads a page. completeModuleExport counts manual exports and returns at once, while scheduled
 * exports get mail text before the parent's completion runs.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.export.correlation.session;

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
import com.calvodex.ela.server.correlation.session.auditdata.ActivityCustomDataHandler;
import com.calvodex.ela.server.correlation.session.search.tablesearch.ActivityTableSearchHandler;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.adstableexport.ClientTableESExportData;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTableESExportData extends ClientTableESExportData {

    private static final Logger LOGGER = Logger.getLogger(ActivityTableESExportData.class.getName());

    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        // The activity name is worked out from the whole exportDetails object, not from one id.
        // The same call supplies the PDF title and the usage-count display name.
        String ruleName = ActivityUtil.getActivityNameForRequest(exportDetails);
        exportDetails.put("EXPORT_NAME", ruleName);
        ExportHistory.getInstance().get(exportId).setExportName(ruleName);
        // DATE and EXPORT_NAME must be in exportDetails before super.init so that the parent
        // receives them.
        exportDetails.put("DATE", TableExportUtil.getADSExportDateParams(exportDetails));
        super.init(exportId, exportDetails);
        String outputFileName = this.getExportFileName() + "."+this.getType();
        // Example: a password-protected csv export named "Logons" is written as "Logons.zip"
        // rather than "Logons.csv".
        if("csv".equals(this.getType()) && this.isPasswordProtected())
        {
            outputFileName = outputFileName.replace(".csv",".zip");
        }
        this.setOutFileName(outputFileName);
    }

    @Override
    public JSONObject getIndexParams() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // Other export types skip the title page and go straight to the contents-list entry.
        if("pdf".equalsIgnoreCase(this.getType())){
            SimpleDateFormat dateFormatter = new SimpleDateFormat(this.getDateFormat(),this.getLocale());
            jsonObject = this.getMainPageParams(ActivityUtil.getActivityNameForRequest(this.getExportDetails()),
                    dateFormatter.format(new Date(this.getStartTime())),
                    dateFormatter.format(new Date(this.getEndTime())),
                    dateFormatter.format(new Date(System.currentTimeMillis())));
        }
        ProductBundle bundle = ProductBundle.getInstance();
        // The contents-list entry pairs the localised report-list label with the localised
        // activity report name.
        jsonObject.getJSONArray("tableValues").put(
                new JSONObject().put(
                        bundle.getString(this.getLocale(),"pdfHome_ReportList"),
                        bundle.getString(this.getLocale(),"ela.tableexportparams.reportcontentslist.activity")
                )
        );
        return jsonObject;
    }

    public String getTitle(){
        ProductBundle bundle = ProductBundle.getInstance();
        return bundle.getString(this.getLocale(),"ela.tableexportparams.reportcontentslist.activity");
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        // Five ActivityHistory fields are added, and then the "pseudo_columns" group is passed to
        // setFields.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = ((ClientTableESRequestHandler) tableRequestHandler).getAllNOSQLColumns();

        ((ClientTableIndexDataAdapter)tableDataAdapter).addField(new FieldInfo().setFieldKey("PROVIDER_ID").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter)tableDataAdapter).addField(new FieldInfo().setFieldKey("IS_PRIMARY").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter)tableDataAdapter).addField(new FieldInfo().setFieldKey("INITIATORS_INFO").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter)tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_START_TIME").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter)tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_END_TIME").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter)tableDataAdapter).setFields(allColumns.get("pseudo_columns"));
    }

    /**
     * Only the default sort is overridden here. Rows are ordered by HISTORY_START_TIME with the
     * adapter's sort flag set to false.
     */
    @Override
    public void addDefaultSortColumn(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
    {
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        tableAdapter.addSort("HISTORY_START_TIME", false);
    }

    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;

        // One TimePack serves the session criteria, the search query and the time range, so all
        // three use the same bounds.
        TimePack timePack = getTimePack();

        // PROVIDER_ID is read from the request handler here, while customizeSearchResults reads it
        // from the export details.
        Long providerID = tableHandler.getLong("PROVIDER_ID");
        tableAdapter.addCriteria("DOC_TYPE", "ActivityHistory", ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        tableAdapter.addCriteria("PROVIDER_ID", providerID, ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        tableAdapter.addCriteria("IS_PRIMARY", true, ClientTableIndexDataAdapter.SearchCondition.EQUAL);

        try{
            // Errors while building the filter or search criteria are only logged, so the
            // HISTORY_START_TIME range below is still applied.
            try{
                // The session criteria replace the nested initiator filter only when session
                // filtering is on and the provider's type is 1.
                if (ActivityUtil.filterSessionViaPMP() && ActivityUtil.getProviderType(providerID) == 1) {
                    //SessionCriteria
                    QueryBuilder pmpSessionFilterCriteria = ActivityUtil.getPMPSessionFilteringCriteria(timePack);
                    tableAdapter.setCriteria(tableAdapter.getCriteria().must(pmpSessionFilterCriteria));
                }
                else
                {
                    // Otherwise a record needs at least one nested INITIATORS_INFO entry with
                    // IS_PRIMARY true and DOC_TYPE ActivityInitiatorDocID. ScoreMode.None skips
                    // scoring, and ignoreUnmapped(true) makes indices with no INITIATORS_INFO
                    // mapping match nothing instead of raising an error.
                    QueryBuilder criteria = QueryBuilders.boolQuery()
                            .must(new NestedQueryBuilder( "INITIATORS_INFO",
                                    QueryBuilders.boolQuery()
                                            .filter(QueryBuilders.termsQuery("INITIATORS_INFO.IS_PRIMARY",true))
                                            .must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_TYPE", "ActivityInitiatorDocID")),
                                    ScoreMode.None).ignoreUnmapped(true));
                    tableAdapter.setCriteria(tableAdapter.getCriteria().must(criteria));
                }

                // A search is applied only when the request carries both SEARCH and EXTRA_PARAMS
                // and SEARCH contains SEARCH_DATA.
                if(tableHandler.containsParameter("SEARCH") && tableHandler.containsParameter("EXTRA_PARAMS"))
                {
                    JSONObject extraInfo = tableHandler.getJSONObject("EXTRA_PARAMS");
                    JSONObject searchData = tableHandler.getJSONObject("SEARCH");
                    // A missing IS_FILTERING is treated as false.
                    boolean isFiltering = extraInfo.has("IS_FILTERING") && extraInfo.getBoolean("IS_FILTERING");
                    if (searchData.has("SEARCH_DATA")) {
                        // The search handler gets the request offset, -1, the REP_UUID string, the
                        // filtering flag, the search data, the document type and the shared
                        // TimePack.
                        QueryBuilder searchQuery = ActivityTableSearchHandler.prepareSearchCriteria(providerID,
                                tableHandler.getOffset(), -1, tableHandler.getString("REP_UUID"), isFiltering, searchData,
                                "ActivityHistory", timePack);
                        tableAdapter.setCriteria(tableAdapter.getCriteria().must(searchQuery));
                    }
                }
            }catch (Exception exp){
                LOGGER.log(Level.WARNING, "Error occurred during during export search handling {0}", exp.getMessage());
            }
            // Only the start time is bounded. A record that starts inside the window is kept even
            // if it ends after the window.
            Long startTime = timePack.getStartTimeInLong();
            Long endTime = timePack.getEndTimeInLong();
            tableAdapter.setRangeForField("HISTORY_START_TIME", startTime, endTime);
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }
    /**
     * Each page read re-checks archive space, re-selects the indices and unarchives them before
     * paging.
     */
    @Override
    protected JSONArray getResultArray(int offset) {
        try {
            ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
            if(!ArchiveManager.isFreeSpaceAvailable(tableAdapter.getStartTime(),tableAdapter.getEndTime(),"corr_"))
            {
                // This status code is caught by the method's own catch, so the caller gets null
                // rather than the exception.
                throw BaseStatusCode.getBaseStatusCode(5001);
            }
            Client client = Node.getClient();
            // The indices are chosen for the adapter's own start and end times, not for the
            // TimePack.
            String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client, tableAdapter.getStartTime(), tableAdapter.getEndTime());
            tableAdapter.setIndices(indices);
            // Archived "corr_" indices in the window are restored, with the flag set to true,
            // before the page query runs.
            ArchiveManager.unArchiveIndices(client,tableAdapter.getStartTime(),tableAdapter.getEndTime(),true,"corr_");
            // The adapter pages from the given offset, with 1 as the second argument.
            return tableAdapter.page(offset, 1);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only after an exception, in which case the caller receives null instead of an
        // array.
        return null;
    }

    @Override
    public JSONArray customizeSearchResults(JSONArray resultJsonArray){

        TimePack timePack = getTimePack();
        try{
            // The provider id here comes from the export details. The default-table customisation
            // also gets TRUE and the display date format, and any exception returns the rows
            // unchanged.
            return ActivityCustomDataHandler.customizeDefaultTable(this.getExportDetails().getLong("PROVIDER_ID"), resultJsonArray, 5, timePack, Boolean.TRUE, DateFormatUtil.getDisplayDateformat());
        }catch (Exception ex){

        }
        return resultJsonArray;
    }

    /**
     * Built fresh from the export start and end on each call. It uses the same calendar date
     * strings and default zone as the correlation export.
     */
    public TimePack getTimePack(){
        TimePack timePack = new TimePack(
                DateFormatUtil.getCalendarDateString(new Date(this.getStartTime())),
                DateFormatUtil.getCalendarDateString(new Date(this.getEndTime())),
                TimeZone.getDefault());
        return timePack;
    }
    @Override
    public boolean completeModuleExport()
    {
        try{
            // Manual exports are counted under "ActivityMonitoring", and the method returns true
            // without calling the parent's completion.
            if(!isScheduled)
            {
                String category = "ActivityMonitoring";
                String operation = "Export_"+this.getType();
                String displayName = ActivityUtil.getActivityNameForRequest(this.getExportDetails());
                CorrelationUtil.updateCorrelationExportScheduleMETrackerCount(category,displayName,operation);
                return true;
            }
            else
            {
                JSONObject exportDetails = this.getExportDetails();
                JSONObject scheduleExportData = exportDetails.getJSONObject("SCHEDULE_EXPORT_DATA");
                String toEmailAddress = scheduleExportData.optString("EMAIL_ADDRESS",null);
                // When no EMAIL_ADDRESS is present, nothing is logged and the details pass to the
                // parent unchanged.
                if(toEmailAddress != null)
                {
                    boolean isEmptyReport = this.getTotalEntries() == 0;
                    String correlationMailBody = CorrelationUtil.getCorrelationMailBody(exportDetails.optString("EXPORT_NAME",null));
                    scheduleExportData.put("ADDITIONAL_MESSAGE",correlationMailBody);
                    // The mail body is built after ADDITIONAL_MESSAGE is stored on the same
                    // scheduleExportData object.
                    scheduleExportData.put("EMAIL_MESSAGE",getMailBody(scheduleExportData,isEmptyReport));
                    scheduleExportData.put("IS_EMPTY_REPORT",isEmptyReport);
                    exportDetails.put("SCHEDULE_EXPORT_DATA", scheduleExportData);
                    this.setExportDetails(exportDetails);
                }
            }
            return super.completeModuleExport();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Any exception in either branch is printed, and the method still reports true.
        return true;
    }
    //Strips backslashes and line breaks from the export name before building the file name
    @Override
    public String getExportFileName( )
    {
        // The cleaned name is stored back with setExportName, so later getExportName calls also
        // see it, and only then does the parent build the file name.
        this.setExportName(this.getExportName().replaceAll("[\\\n]", ""));
        return super.getExportFileName();
    }
}
