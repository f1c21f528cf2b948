/*
 * Builds an Elasticsearch table that groups activity documents by a chosen primary field instead
 * of listing raw rows. loadAdapter creates a FieldBasedESAdapter bound to the request's time range
 * and the session time zone. selectColumnsForTable takes its columns from the "pseudo_columns"
 * group. addCriteriaForTable limits documents to the provider and activity flag, then attaches a
 * three-level terms aggregation and a distinct-count aggregation on the primary field. The casts
 * in these methods assume the adapter from loadAdapter is both a ClientTableIndexDataAdapter and a
 * ClientTableESDataAdapter.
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
import com.calvodex.ela.server.correlation.session.constants.ActivityFieldConstants;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableESDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.ClientTableIndexDataAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter.FieldBasedESAdapter;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ESDataSource;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.model.ClientTableESModel;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler.ClientTableESRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFieldBasedTableModel extends ClientTableESModel {

    private static final Logger LOGGER = Logger.getLogger(
            ActivityFieldBasedTableModel.class.getName());

    /**
     * Columns come only from the handler's NoSQL column map, not from the request.
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableIndexDataAdapter tableAdapter = (ClientTableIndexDataAdapter) tableDataAdapter;

        Map<String, ArrayList<FieldInfo<String>>> allColumns = tableHandler.getAllNOSQLColumns();
        // If the map has no "pseudo_columns" entry, get returns null and null is passed to
        // setFields.
        tableAdapter.setFields(allColumns.get("pseudo_columns"));
    }

    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {

        ClientTableESRequestHandler tableHandler = (ClientTableESRequestHandler) tableRequestHandler;
        ClientTableESDataAdapter adapter = (ClientTableESDataAdapter) tableDataAdapter;

        TimePack timePack = ESDataSource.getTimePack(requestHandler);
        // Bucket count covers every row up to the end of the requested page, for example offset 51
        // and limit 25 give 75. toIntExact throws ArithmeticException when the sum is outside int
        // range.
        Integer maxAggCount = Math.toIntExact(tableHandler.getOffset() + tableHandler.getLimit() - 1);
        // Never fewer than 50 buckets, so offset 1 and limit 25 (25) becomes 50.
        maxAggCount = Math.max(maxAggCount, 50);

        // AGGREGATION must hold integer PRIMARY_FIELD and SECONDARY_FIELD codes; a missing key
        // makes getInt throw inside the try below, which becomes status 7427.
        JSONObject aggParams = tableRequestHandler.getJSONObject("AGGREGATION");

        // Optional free-text filter: SEARCHBY names the field and SEARCH_VALUE is matched with the
        // regex-equality condition.
        if (tableRequestHandler.containsParameter("SEARCHBY")) {
            String searchField = tableHandler.getString("SEARCHBY");
            String searchInput = tableHandler.getString("SEARCH_VALUE");
            adapter.addCriteria(
                    searchField,
                    searchInput,
                    ClientTableIndexDataAdapter.SearchCondition.EQUALS_REGEX
            );
        }
        // Only documents that carry this provider's own index field are kept; the value is null
        // because EXISTS needs none.
        Long providerID = tableHandler.getLong("PROVIDER_ID");
        adapter.addCriteria(
                ActivityUtil.getProviderIndexFieldName(providerID),
                null,
                ClientTableIndexDataAdapter.SearchCondition.EXISTS
        );
        adapter.addCriteria(
                "ACT_FLAG",
                "IN",
                ClientTableIndexDataAdapter.SearchCondition.EQUAL
        );
        // One field name serves as the PMP filter target and as the third aggregation level, for
        // example provider 3 gives "ACTDATA_3".
        String tertiaryAggField = "ACTDATA_" + providerID;
        try {
            // Runs only when PMP session filtering is on and the provider's type is 1; it adds an
            // IN criterion on the tertiary field with the returned IDs.
            if (ActivityUtil.filterSessionViaPMP() && ActivityUtil.getProviderType(providerID) == 1) {
                List<String> historyIDs = ActivityUtil.getPMPSessionExcludedSessions(providerID, timePack);
                adapter.addCriteria(tertiaryAggField, historyIDs, ClientTableIndexDataAdapter.SearchCondition.IN);
            }
            // Request codes are mapped to constants and then to index field names through
            // getResolvedField.
            ActivityFieldConstants primaryAggField = ActivityFieldConstants.get(aggParams.getInt("PRIMARY_FIELD"));
            ActivityFieldConstants secondaryAggField = ActivityFieldConstants.get(aggParams.getInt("SECONDARY_FIELD"));
            adapter.addAggregation(
                    prepareBasicAggregation(
                            ActivityFieldConstants.getResolvedField(primaryAggField),
                            ActivityFieldConstants.getResolvedField(secondaryAggField),
                            tertiaryAggField,
                            maxAggCount
                    )
            );
            // Cardinality in Elasticsearch is approximate, so this distinct count of primary
            // values can differ slightly from the true number of buckets.
            adapter.addAggregation(
                    prepareCardinalityAggregation(
                            ActivityFieldConstants.getResolvedField(primaryAggField)
                    )
            );
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Could not add aggregation");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        adapter.setTimeRange(timePack.getStartTimeInLong(), timePack.getEndTimeInLong());
    }

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        TimePack timePack = ESDataSource.getTimePack(requestHandler);
        // The time zone comes from the session's clientTimeZoneID attribute.
        TimeZone timeZone = CommonUtil.getTimezoneFromOffset((String) requestHandler.getRequest().getSession().getAttribute("clientTimeZoneID"));
        return new FieldBasedESAdapter(
                tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(),
                timeZone, requestHandler.getUserID(),
                DateFormatUtil.getDisplayDateformat(), timePack.getStartTimeInLong(),
                timePack.getEndTimeInLong()
        );
    }

    /**
     * Enables adapter caching keyed by CUSTOM_STRUCTURE.UNIQUE_ID, or null when that key is
     * absent. Failures such as a missing CUSTOM_STRUCTURE are printed and swallowed, so the
     * request goes on.
     */
    public void updateAdapterSettings(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) {
        try {
            ClientTableESDataAdapter tableAdapter = (ClientTableESDataAdapter) tableDataAdapter;
            tableAdapter.setCacheEnabled(tableRequestHandler.getJSONObject("CUSTOM_STRUCTURE").optString("UNIQUE_ID", null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * SECONDARY (top 5 terms) and TERTIARY (up to maxCount terms) are sibling sub-aggregations
     * under each PRIMARY bucket, not nested inside each other.
     */
    private AbstractAggregationBuilder prepareBasicAggregation(String pField, String sField, String tField, Integer maxCount) {
        TermsAggregationBuilder aggBuilder = AggregationBuilders
                .terms("PRIMARY")
                .field(pField)
                .size(maxCount);

        aggBuilder.subAggregation(
                AggregationBuilders
                        .terms("SECONDARY")
                        .field(sField)
                        .size(5)
        );

        aggBuilder.subAggregation(
                AggregationBuilders
                        .terms("TERTIARY")
                        .field(tField)
                        .size(maxCount)
        );
        return aggBuilder;
    }

    /**
     * Named "COUNT" so it sits beside the "PRIMARY" terms aggregation in the same response.
     */
    private AbstractAggregationBuilder prepareCardinalityAggregation(String countField) {
        return AggregationBuilders.cardinality("COUNT").field(countField);
    }
}
