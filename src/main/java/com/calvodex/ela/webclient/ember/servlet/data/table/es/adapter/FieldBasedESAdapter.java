/*
 * Turns a terms-aggregation response into one table row per primary bucket, paging over buckets
 * rather than over hits. The response must hold a PRIMARY terms aggregation and a COUNT
 * cardinality aggregation. Each primary bucket that has sub-aggregations must hold SECONDARY and
 * TERTIARY terms. Column order from getAllColumns decides where values land: bucket key, document
 * count, joined secondary keys, joined tertiary keys, then nulls. The overridden cache check
 * reuses a stored response only if it has enough primary buckets for the page.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.json.JSONArray;

/**
 * Normalizes the unique field based aggregation result set.
 */
public class FieldBasedESAdapter extends ClientTableESDataAdapter {

    /**
     * Names the caller must give its aggregations so that normalizeData and checkAndGetResponse
     * can find them.
     */
    public static final String AGGREGATION_COUNT_KEY = "COUNT";
    public static final String PRIMARY_AGGREGATION_KEY = "PRIMARY";
    public static final String SECONDARY_AGGREGATION_KEY = "SECONDARY";
    public static final String TERTIARY_AGGREGATION_KEY = "TERTIARY";

    private static final Logger LOGGER = Logger.getLogger(FieldBasedESAdapter.class.getName());

    public FieldBasedESAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, Long userID,
                               String dateFormat) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
    }

    public FieldBasedESAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, Long userID,
                               String dateFormat, Long startTime, Long endTime) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
        // The time window is set before any query runs, so page and getTotalCount use it.
        this.setStartTime(startTime);
        this.setEndTime(endTime);
    }

    @Override
    protected JSONArray normalizeData(SearchResponse response, int start, int pageLength) {
        LinkedList<HashMap<FieldInfo<String>, Object>> res = new LinkedList<>();
        try {
            // hitCount here is the total hit count set by page; zero hits skips straight to an
            // empty array.
            if (response != null && hitCount > 0) {
                List<FieldInfo<String>> fields = getAllColumns();
                Terms uNames = response.getAggregations().get(PRIMARY_AGGREGATION_KEY);
                final Cardinality count = response.getAggregations().get(AGGREGATION_COUNT_KEY);
                // hitCount is replaced by the distinct-value count, so from here on it counts rows
                // (buckets) and bounds the loop.
                hitCount = count.getValue();
                // start is 1-based: start 21 with pageLength 10 reads buckets 20 to 29, and stops
                // after 24 when the count is 25.
                int begin = start - 1;
                String mainField = null;
                String subField = null;
                Long aggrCount = 0L;
                String historyIDFields = null;
                for (int i = begin; i < begin + pageLength && i < hitCount; i++) {
                    Terms.Bucket bucket = (Terms.Bucket) uNames.getBuckets().get(i);
                    mainField = bucket.getKeyAsString();
                    aggrCount = bucket.getDocCount();

                    // Buckets without sub-aggregations produce no row, so a page can hold fewer
                    // than pageLength rows.
                    if (bucket.getAggregations().getAsMap().size() > 0) {
                        final HashMap<FieldInfo<String>, Object> map = new HashMap<>();

                        Terms hNames = (Terms) bucket.getAggregations().get(SECONDARY_AGGREGATION_KEY);
                        Terms historyIDs = (Terms) bucket.getAggregations().get(TERTIARY_AGGREGATION_KEY);
                        // Join the secondary bucket keys.
                        subField = hNames.getBuckets()
                                .stream()
                                .map(MultiBucketsAggregation.Bucket::getKeyAsString)
                                .collect(Collectors.joining(", "));
                        // Join the history ID bucket keys.
                        historyIDFields = historyIDs.getBuckets()
                                .stream()
                                .map(MultiBucketsAggregation.Bucket::getKeyAsString)
                                .collect(Collectors.joining(", "));

                        // Needs at least four columns, in this fixed order.
                        map.put(fields.get(0), mainField);
                        map.put(fields.get(1), aggrCount);
                        map.put(fields.get(2), subField);
                        map.put(fields.get(3), historyIDFields);
                        // Columns after the fourth are present in the row with a null value.
                        for (int j = 4; j < fields.size(); j++) {
                            map.put(fields.get(j), null);
                        }
                        res.add(map);
                    }
                }
                return getTransformedData(res);
            }
        } catch (Exception exp) {
            // Any failure, such as a missing aggregation, is logged at INFO and ends in the empty
            // array below.
            LOGGER.log(Level.INFO, "Error occurred during normalization {0}", exp.getMessage());
        }
        // An empty array, whereas the base class returns null when transforming fails.
        return new JSONArray();
    }

    @Override
    protected SearchResponse checkAndGetResponse(SearchResponse response, int maxNeeded) {
        if (response != null) {
            Terms uNames = response.getAggregations().get(PRIMARY_AGGREGATION_KEY);
            // maxNeeded is start + pageLength from page; with start 21 and length 10 a stored
            // response needs at least 31 primary buckets, otherwise null is returned and a fresh
            // search runs.
            if(uNames.getBuckets().size() >= maxNeeded) {
                return response;
            }
        }
        return null;
    }
}
