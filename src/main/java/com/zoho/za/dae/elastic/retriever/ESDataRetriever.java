/*
 * Turns a report event into one Elasticsearch count search. The event name is resolved in the
 * database to building-block criteria (getSubEventQueries). Each criterion is parsed as a query
 * string; the search matches records that fit any of them within the time range and the permitted
 * hosts. A filters aggregation counts each sub event, and an optional grouping (a date histogram
 * or nested terms) is added both under each sub-event filter and at the top level. toJSON flattens
 * the aggregation tree into name/values arrays, and nameFormats can then replace FORMATID keys
 * with format names. Parameters are taken from request attributes first, then from request
 * parameters.
 */
package com.zoho.za.dae.elastic.retriever;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.filters.Filters;
import org.elasticsearch.search.aggregations.bucket.filters.FiltersAggregator;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts of the log records of a report event (a report building block, or a group of them),
 * by sub event and grouped by fields or by time.
 * <p>
 * Parameters: eventName; fromTimeForESQuery and toTimeForESQuery (milliseconds); field (fields to
 * group by, nested in the order given, separated by commas); interval (group by time instead,
 * e.g. 1h); format and clientTimeZoneID of the time groups.
 * <p>
 * The result: {"event", "total", "subevent": [{"name", "total", "aggregations"}], "aggregations":
 * [{"name": field, "values": [{"name": value, "total": count, "aggregations": [...]}]}]}.
 */
public class ESDataRetriever {

    private static final Logger LOGGER = Logger.getLogger(ESDataRetriever.class.getName());

    /**
     * Name of the filters aggregation; it is also used to drop that aggregation from the top-level
     * groups copied into the result.
     */
    private static final String SUB_EVENTS = "subevents";
    /**
     * Bucket limit per terms level: at each level only the 1000 values with the most records are
     * returned.
     */
    private static final int MAX_GROUPS = 1000;

    /**
     * The keys fromRequest copies into the parameter map.
     */
    private static final String[] PARAMETERS = {"eventName", "fromTimeForESQuery", "toTimeForESQuery", "field", "interval", "format", "clientTimeZoneID"};

    public static JSONObject getESData(HttpServletRequest request, Map<String, Collection<?>> accessMap) throws Exception {
        return getESData(fromRequest(request), accessMap);
    }

    /**
     * As getESData(request, accessMap); group values that are format ids are named by their
     * format.
     */
    public static JSONObject getESData(HttpServletRequest request, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsId) throws Exception {
        // Ids are keyed by their String form because bucket names are compared as strings in
        // nameFormats, e.g. an id of 12 becomes the key "12".
        Map<Object, String> idVsName = new HashMap<>();
        for (Map.Entry<String, Object> format : formatNameVsId.entrySet()) {
            idVsName.put(String.valueOf(format.getValue()), format.getKey());
        }
        JSONObject data = getESData(fromRequest(request), accessMap);
        nameFormats(data, idVsName);
        return data;
    }

    public static JSONObject getESData(Map<String, Object> parameters, Map<String, Collection<?>> accessMap) throws Exception {
        // A missing eventName becomes the text "null", while a missing time below makes parseLong
        // throw NumberFormatException.
        String event = String.valueOf(parameters.get("eventName"));
        long from = Long.parseLong(String.valueOf(parameters.get("fromTimeForESQuery")));
        long to = Long.parseLong(String.valueOf(parameters.get("toTimeForESQuery")));
        // The database lookup runs before the index check and always yields at least one entry.
        Map<String, String> subEvents = getSubEventQueries(event);

        JSONObject result = new JSONObject();
        result.put("event", event);
        // Zero and empty arrays, so a range with no indices gets the same shape as a real result.
        result.put("total", 0);
        result.put("subevent", new JSONArray());
        result.put("aggregations", new JSONArray());
        // Only indices whose time range overlaps from..to are searched; with none, no search is
        // sent.
        HashSet<String> indices = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), from, to);
        if (indices.isEmpty()) {
            return result;
        }

        // A record needs to match at least one sub event. Each filter counts on its own, so a
        // record matching two sub events adds to both of their totals but only once to the overall
        // total.
        BoolQueryBuilder anySubEvent = QueryBuilders.boolQuery().minimumShouldMatch(1);
        FiltersAggregator.KeyedFilter[] filters = new FiltersAggregator.KeyedFilter[subEvents.size()];
        int i = 0;
        for (Map.Entry<String, String> subEvent : subEvents.entrySet()) {
            // The same query object serves as a should clause and as the sub event's filter, so a
            // record a sub event counts is one the search also matched.
            QueryBuilder query = toQuery(subEvent.getValue());
            anySubEvent.should(query);
            filters[i++] = new FiltersAggregator.KeyedFilter(subEvent.getKey(), query);
        }
        // Wraps the combined clause with the time range and the host restriction from accessMap.
        BoolQueryBuilder query = LogSearchUtils.applyTimeRangeAndSelectHosts(anySubEvent, from, to, accessMap);

        AggregationBuilder grouping = getGrouping(parameters);
        AggregationBuilder bySubEvent = AggregationBuilders.filters(SUB_EVENTS, filters);
        if (grouping != null) {
            // A second call builds a separate builder, so the grouping under the sub events and
            // the top-level grouping are distinct objects.
            bySubEvent.subAggregation(getGrouping(parameters));
        }
        // Size 0 returns counts and aggregations only, no hits; lenientExpandOpen skips missing or
        // closed indices instead of failing the search.
        SearchRequestBuilder search = Node.getClient().prepareSearch(indices.toArray(new String[indices.size()]))
                .setIndicesOptions(IndicesOptions.lenientExpandOpen()).setQuery(query).setSize(0).addAggregation(bySubEvent);
        if (grouping != null) {
            search.addAggregation(grouping);
        }
        SearchResponse response = search.get();
        // Records that match any sub event, each counted once.
        result.put("total", response.getHits().getTotalHits());
        Filters subEventCounts = response.getAggregations().get(SUB_EVENTS);
        for (Filters.Bucket bucket : subEventCounts.getBuckets()) {
            JSONObject subEvent = new JSONObject();
            subEvent.put("name", bucket.getKeyAsString());
            subEvent.put("total", bucket.getDocCount());
            // Always present on a sub event: an empty array when no grouping was asked for.
            subEvent.put("aggregations", toJSON(bucket.getAggregations()));
            result.getJSONArray("subevent").put(subEvent);
        }
        // The filters aggregation is a multi-bucket aggregation too, so toJSON includes it here;
        // the check below leaves it out.
        JSONArray groups = toJSON(response.getAggregations());
        for (int g = 0; g < groups.length(); g++) {
            if (!SUB_EVENTS.equals(groups.getJSONObject(g).getString("name"))) {
                result.getJSONArray("aggregations").put(groups.getJSONObject(g));
            }
        }
        return result;
    }

    private static Map<String, Object> fromRequest(HttpServletRequest request) {
        Map<String, Object> parameters = new HashMap<>();
        for (String name : PARAMETERS) {
            Object value = request.getAttribute(name);
            // The attribute wins over the request parameter; when neither is set, null is stored
            // and later read as absent.
            parameters.put(name, value != null ? value : request.getParameter(name));
        }
        return parameters;
    }

    /**
     * The grouping of the parameters: a date histogram over TIME when an interval is given, else
     * terms of the fields nested in order; null when neither is given.
     */
    private static AggregationBuilder getGrouping(Map<String, Object> parameters) {
        Object interval = parameters.get("interval");
        // An interval such as "1h" takes precedence, so field is ignored whenever an interval is
        // given.
        if (interval != null && !interval.toString().isEmpty()) {
            Object format = parameters.get("format");
            Object zone = parameters.get("clientTimeZoneID");
            // The histogram is named and keyed on TIME; with no format the keys look like
            // 2020-01-01 10:00:00 in the default pattern, and with no zone the server's default
            // zone is used. An unknown zone id makes forID throw.
            return AggregationBuilders.dateHistogram("TIME").field("TIME").dateHistogramInterval(new DateHistogramInterval(interval.toString()))
                    .format(format == null ? "yyyy-MM-dd HH:mm:ss" : format.toString())
                    .timeZone(zone == null ? DateTimeZone.getDefault() : DateTimeZone.forID(zone.toString()));
        }
        Object fields = parameters.get("field");
        if (fields == null || fields.toString().isEmpty()) {
            return null;
        }
        AggregationBuilder top = null;
        AggregationBuilder last = null;
        // For field "HOST, FORMATID" this gives terms on HOST, each bucket holding terms on
        // FORMATID. Names are the trimmed field names, which is what nameFormats matches on.
        for (String field : fields.toString().split(",")) {
            AggregationBuilder terms = AggregationBuilders.terms(field.trim()).field(field.trim()).size(MAX_GROUPS);
            if (top == null) {
                top = terms;
            } else {
                // last is set on the first pass, so it is never null once top is.
                last.subAggregation(terms);
            }
            last = terms;
        }
        return top;
    }

    /**
     * Recursive: only bucket aggregations are kept; metric or single-bucket ones are skipped along
     * with anything nested under them.
     */
    private static JSONArray toJSON(Aggregations aggregations) {
        JSONArray result = new JSONArray();
        if (aggregations == null) {
            return result;
        }
        for (org.elasticsearch.search.aggregations.Aggregation aggregation : aggregations) {
            if (!(aggregation instanceof MultiBucketsAggregation)) {
                continue;
            }
            JSONArray values = new JSONArray();
            for (MultiBucketsAggregation.Bucket bucket : ((MultiBucketsAggregation) aggregation).getBuckets()) {
                JSONObject value = new JSONObject();
                value.put("name", bucket.getKeyAsString());
                value.put("total", bucket.getDocCount());
                JSONArray inner = toJSON(bucket.getAggregations());
                // The key is left out on leaf buckets, unlike on sub-event entries, which always
                // carry one.
                if (inner.length() > 0) {
                    value.put("aggregations", inner);
                }
                values.put(value);
            }
            result.put(new JSONObject().put("name", aggregation.getName()).put("values", values));
        }
        return result;
    }

    private static void nameFormats(JSONObject data, Map<Object, String> idVsName) {
        // Covers the top level, each value's nested groups, and each sub event's groups through
        // the recursive calls.
        JSONArray groups = data.optJSONArray("aggregations");
        if (groups == null) {
            return;
        }
        for (int g = 0; g < groups.length(); g++) {
            JSONArray values = groups.getJSONObject(g).getJSONArray("values");
            for (int v = 0; v < values.length(); v++) {
                JSONObject value = values.getJSONObject(v);
                // Only values of groups named FORMATID are renamed; ids missing from the map keep
                // their number.
                if ("FORMATID".equals(groups.getJSONObject(g).getString("name")) && idVsName.containsKey(value.getString("name"))) {
                    value.put("name", idVsName.get(value.getString("name")));
                }
                // Recurses into the value's own aggregations; leaf values have none, so the call
                // returns at once.
                nameFormats(value, idVsName);
            }
        }
        JSONArray subEvents = data.optJSONArray("subevent");
        // Only the top-level object has subevent entries; in nested calls the array is null and
        // the loop does nothing.
        for (int s = 0; subEvents != null && s < subEvents.length(); s++) {
            nameFormats(subEvents.getJSONObject(s), idVsName);
        }
    }

    private static QueryBuilder toQuery(String criteria) {
        // Empty or null criteria count every record in range; leading wildcards such as *error are
        // allowed.
        return criteria == null || criteria.trim().isEmpty() ? QueryBuilders.matchAllQuery()
                : QueryBuilders.queryStringQuery(criteria).allowLeadingWildcard(true);
    }

    /**
     * The criteria (SQLSTRING, Lucene syntax) of the event's building blocks by block name: the
     * blocks of the group of that name, or the one block of that name.
     */
    private static Map<String, String> getSubEventQueries(String event) throws Exception {
        // Keeps row order; a repeated RBBNAME overwrites the earlier criteria.
        Map<String, String> queries = new LinkedHashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportBuildingBlock"));
        query.addSelectColumn(Column.getColumn("ReportBuildingBlock", "*"));
        // Left join so a block with no group can still be found by its own name.
        query.addJoin(new Join("ReportBuildingBlock", "ReportBuildingBlockGroup", new String[]{"RBBGID"}, new String[]{"RBBGID"}, Join.LEFT_JOIN));
        // A group name brings in all of its blocks, while a block name brings in only that block.
        query.setCriteria(new Criteria(Column.getColumn("ReportBuildingBlockGroup", "RBBGNAME"), event, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("ReportBuildingBlock", "RBBNAME"), event, QueryConstants.EQUAL)));
        DataObject blocks = PersistenceDBUtil.getPersistence().get(query);
        if (!blocks.isEmpty()) {
            Iterator<?> rows = blocks.getRows("ReportBuildingBlock");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // A null SQLSTRING becomes a match-all query in toQuery.
                queries.put(String.valueOf(row.get("RBBNAME")), (String) row.get("SQLSTRING"));
            }
        }
        if (queries.isEmpty()) {
            LOGGER.log(Level.INFO, "No building block for event {0}; all records count", event);
            // With no block found the event becomes one sub event whose null criteria match every
            // record.
            queries.put(event, null);
        }
        return queries;
    }
}
