/*
 * Serves the activity history table from correlation ("corr_") indices. selectColumnsForTable
 * fixes six ActivityHistory fields and keeps the pseudo columns only as dummy fields.
 * addCriteriaForTable keeps primary ActivityHistory documents of one provider, adds either the PMP
 * session filter or a nested initiator check, optional search criteria and a HISTORY_START_TIME
 * range. loadResult checks free space, resolves and unarchives the indices in the adapter's time
 * range, then for SEARCH requests computes totals through ActivityTableSearchHandler and otherwise
 * defers to the superclass. Rows pass through ActivityCustomDataHandler, and postAction updates
 * the provider's report view count.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.correlation.session;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityCustomDataHandler;
import com.calvodex.ela.server.correlation.session.search.tablesearch.ActivityTableSearchHandler;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ESDataSource;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.model.ClientTableESModel;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryESTableModel extends ClientTableESModel {

    @Override
    public void selectColumnsForTable(
            ClientRequestHandler requestHandler,
            BaseClientTableRequestHandler tableRequestHandler,
            ClientTableDataAdapter tableDataAdapter
    ) throws BaseStatusCode, JSONException {
        // The column map is read only for "pseudo_columns", which become dummy fields; the six
        // real fields are fixed here regardless of the request.
        Map<String, ArrayList<FieldInfo<String>>> allColumns = ((ClientTableESRequestHandler) tableRequestHandler).getAllNOSQLColumns();
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("PROVIDER_ID").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("IS_PRIMARY").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("INITIATORS_INFO").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_START_TIME").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("HISTORY_END_TIME").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).addField(new FieldInfo().setFieldKey("UUID").setFieldType("ActivityHistory"));
        ((ClientTableIndexDataAdapter) tableDataAdapter).setDummyFields(allColumns.get("pseudo_columns"));
    }

    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        // Refuses with status 5001 when ArchiveManager reports too little free space for the
        // "corr_" indices in this range, before any index is resolved or unarchived.
        if (!ArchiveManager.isFreeSpaceAvailable(tableAdapter.getStartTime(), tableAdapter.getEndTime(), "corr_")) {
            throw BaseStatusCode.getBaseStatusCode(5001);
        }
        Client client = Node.getClient();
        // Indices are resolved from the adapter's start and end times first, and the same range is
        // unarchived next, so the count and paging below run against that list.
        tableAdapter.setIndices(
                CorrelationUtil.getCorrIndicesInTimeRange(
                        client,
                        tableAdapter.getStartTime(),
                        tableAdapter.getEndTime()
                )
        );
        ArchiveManager.unArchiveIndices(client, tableAdapter.getStartTime(), tableAdapter.getEndTime(), true, "corr_");
        JSONArray resultJsonArray = new JSONArray();
        // A SEARCH request bypasses the superclass paging and sets the total count itself.
        if (tableRequestHandler.containsParameter("SEARCH")) {
            // Baseline count of documents matching the adapter's current criteria and aggregation
            // across the resolved indices.
            Long defCount = ESDataSource.getTotalCount(
                    tableAdapter.getAggregation(),
                    tableAdapter.getCriteria(),
                    tableAdapter.getStartTime(),
                    tableAdapter.getEndTime(),
                    tableAdapter.getIndices()
            );
            // UUID from EXTRA_PARAMS, or null when absent, lets the search handler supply its own
            // total; a null result means the baseline count is used.
            Long totalCount = ActivityTableSearchHandler.getTotalHitCount(
                    tableRequestHandler.getJSONObject("EXTRA_PARAMS").optString("UUID", null),
                    defCount,
                    tableRequestHandler.getOffset()
            );
            // With no override, the page is read at the requested offset and only fetched when
            // defCount is positive, for example offset 26 and limit 25 give page(26, 25).
            if (totalCount == null) {
                if (defCount > 0) {
                    resultJsonArray = tableAdapter.page(tableRequestHandler.getOffset(), tableRequestHandler.getLimit());
                }
                responseBuilder.setTotalCount(defCount);
            } else {
                responseBuilder.setTotalCount(totalCount);
                if (totalCount > 0) {
                    resultJsonArray = tableAdapter.page(1, tableRequestHandler.getLimit());
                }
            }
            return resultJsonArray;
        }
        // Non-search requests use the superclass's normal loading.
        return super.loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
    }

    /**
     * The session must hold startDate and endDate attributes, since toString is called on each;
     * the range built from them and the session time zone is passed with the provider ID to the
     * row customizer.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        TimeZone timeZone = CommonUtil.getTimezoneFromOffset((String) requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID"));
        TimePack timePack = new TimePack(requestHandler.getRequest().getSession().getAttribute("startDate").toString(), requestHandler.getRequest().getSession().getAttribute("endDate").toString(), timeZone);
        return ActivityCustomDataHandler.customizeDefaultTable(tableRequestHandler.getLong("PROVIDER_ID"), resultJsonArray, 5, timePack,Boolean.FALSE,DateFormatUtil.getDisplayDateformat());
    }

    /**
     * Default ordering is on HISTORY_START_TIME with the sort flag false.
     */
    @Override
    public void addDefaultSortColumn(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) {
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        tableAdapter.addSort("HISTORY_START_TIME", false);
    }

    /**
     * The TimePack is rebuilt from the adapter's own start and end times, formatted as calendar
     * strings in the adapter's time zone, so PMP and search criteria use the adapter's range.
     */
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
        TimePack timePack = new TimePack(
                DateFormatUtil.getCalendarDateString(
                        new Date(tableAdapter.getStartTime()), tableAdapter.getTimeZone()
                ),
                DateFormatUtil.getCalendarDateString(
                        new Date(tableAdapter.getEndTime()), tableAdapter.getTimeZone()),
                tableAdapter.getTimeZone()
        );
        Long providerID = tableHandler.getLong("PROVIDER_ID");
        // Only primary ActivityHistory documents of the requested provider are kept.
        tableAdapter.addCriteria("DOC_TYPE", "ActivityHistory", ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        tableAdapter.addCriteria("PROVIDER_ID", providerID, ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        tableAdapter.addCriteria("IS_PRIMARY", true, ClientTableIndexDataAdapter.SearchCondition.EQUAL);
        try {
            // For PMP-filtered providers of type 1 the PMP criteria replace the nested initiator
            // check; the two are never both applied.
            if (ActivityUtil.filterSessionViaPMP() && ActivityUtil.getProviderType(providerID) == 1) {
                QueryBuilder pmpSessionFilterCriteria = ActivityUtil.getPMPSessionFilteringCriteria(timePack);
                tableAdapter.setCriteria(tableAdapter.getCriteria().must(pmpSessionFilterCriteria));
            } else {
                // Only histories whose nested initiator info has a primary initiator document
                QueryBuilder criteria = QueryBuilders.boolQuery().must(new NestedQueryBuilder(
                        "INITIATORS_INFO",
                        QueryBuilders.boolQuery()
                                .filter(QueryBuilders.termsQuery("INITIATORS_INFO.IS_PRIMARY", true))
                                .must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_TYPE", "ActivityInitiatorDocID")),
                        ScoreMode.None
                ).ignoreUnmapped(true));
                // ignoreUnmapped(true) makes indices without an INITIATORS_INFO nested mapping
                // match nothing instead of failing the whole query.
                tableAdapter.setCriteria(tableAdapter.getCriteria().must(criteria));
            }
            if (tableHandler.containsParameter("SEARCH")) {
                JSONObject extraInfo = tableHandler.getJSONObject("EXTRA_PARAMS");
                // IS_FILTERING counts as false when the key is missing.
                boolean isFiltering = extraInfo.has("IS_FILTERING") && extraInfo.getBoolean("IS_FILTERING");
                // The search criteria get the offset, limit and UUID, which loadResult relies on
                // when it reads the page from position 1.
                QueryBuilder searchQuery = ActivityTableSearchHandler.prepareSearchCriteria(providerID, tableHandler.getOffset(), tableHandler.getLimit(), extraInfo.optString("UUID", null), isFiltering, tableHandler.getJSONObject("SEARCH"), "ActivityHistory", timePack);
                tableAdapter.setCriteria(tableAdapter.getCriteria().must(searchQuery));
            }

            Long startTime = timePack.getStartTimeInLong();
            Long endTime = timePack.getEndTimeInLong();
            // HISTORY_START_TIME must fall within the rebuilt time range.
            tableAdapter.setRangeForField("HISTORY_START_TIME", startTime, endTime);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    /**
     * Runs after the table is served and updates the view count of the provider's activity
     * monitoring reports.
     */
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ActivityUtil.updateActivityMonitoringReportsViewCount(tableRequestHandler.getLong("PROVIDER_ID"));
    }
}
