package com.adventnet.logsearch.search;

import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.action.search.MultiSearchRequestBuilder;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONStringer;

/**
 * Searches over the log indices: records by id, and the distinct values of a field.
 */
public class LogSearchAPI {

    private static final String FACET = "facet";
    private static final int MAX_FACET_VALUES = 10000;

    /**
     * Query for a record by its document id or its ESID.
     */
    public static QueryBuilder buildIDQuery(String id) {
        return QueryBuilders.boolQuery().should(QueryBuilders.idsQuery().addIds(id)).should(QueryBuilders.termQuery("ESID", id));
    }

    /**
     * The record with that id in the indices, or null.
     */
    public static SearchHit getDocByUUID(String id, String[] indices) {
        SearchResponse response = Node.getClient().prepareSearch(indices).setIndicesOptions(IndicesOptions.lenientExpandOpen())
                .setQuery(buildIDQuery(id)).setSize(1).get();
        SearchHit[] hits = response.getHits().getHits();
        return hits.length == 0 ? null : hits[0];
    }

    /**
     * One search per id, in the order of the ids.
     */
    public static MultiSearchResponse.Item[] getDocsByUUID(String[] ids, String[] indices) {
        if (ids.length == 0) {
            return new MultiSearchResponse.Item[0];
        }
        Client client = Node.getClient();
        MultiSearchRequestBuilder multi = client.prepareMultiSearch();
        for (String id : ids) {
            multi.add(client.prepareSearch(indices).setIndicesOptions(IndicesOptions.lenientExpandOpen()).setQuery(buildIDQuery(id)).setSize(1));
        }
        return multi.get().getResponses();
    }

    /**
     * The records of the given ids, by index name; each as its fields in text, with UUID (the id
     * asked for) and INDEX_NAME. Fields without value are left out.
     */
    public static List<Map<String, String>> getDocsForUUID(HashMap<String, ArrayList<String>> indexVsIds) {
        List<Map<String, String>> docs = new ArrayList<>();
        Client client = Node.getClient();
        for (Map.Entry<String, ArrayList<String>> entry : indexVsIds.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            String[] ids = entry.getValue().toArray(new String[entry.getValue().size()]);
            SearchResponse response = client.prepareSearch(entry.getKey()).setIndicesOptions(IndicesOptions.lenientExpandOpen())
                    .setQuery(QueryBuilders.boolQuery().should(QueryBuilders.idsQuery().addIds(ids)).should(QueryBuilders.termsQuery("ESID", ids)))
                    .setSize(ids.length).get();
            for (SearchHit hit : response.getHits().getHits()) {
                Map<String, String> doc = new LinkedHashMap<>();
                for (Map.Entry<String, Object> field : hit.getSourceAsMap().entrySet()) {
                    if (field.getValue() != null) {
                        doc.put(field.getKey(), field.getValue().toString());
                    }
                }
                doc.put("UUID", doc.containsKey("ESID") ? doc.get("ESID") : hit.getId());
                doc.put("INDEX_NAME", hit.getIndex());
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Counts of the values of the field among the log records that match the query (Lucene
     * syntax) in the range (milliseconds) and the access map; with a prefix, only values that
     * start with it. The time zone of the range is the caller's; times are absolute.
     */
    public static MEFacetResult getUniqueValueFacetResult(String query, long startTime, long endTime, TimeZone timeZone,
            Map<String, Collection<?>> accessMap, String field, String valuePrefix, int count) {
        QueryBuilder criteria = query == null || query.trim().isEmpty() ? null : QueryBuilders.queryStringQuery(query).allowLeadingWildcard(true);
        return getFacet(criteria, startTime, endTime, accessMap, field, valuePrefix);
    }

    /**
     * The values of the field that start with the typed text, the most frequent first, as a
     * JSON array.
     */
    public static JSONStringer getFieldValueSuggestion(String searchType, Long startTime, Long endTime, Map<String, Collection<?>> accessMap,
            String field, String typedValue, int count) {
        return toJSON(getFacet(null, startTime, endTime, accessMap, field, typedValue), count);
    }

    /**
     * The distinct values of the field, the most frequent first, as a JSON array.
     */
    public static JSONStringer getDistinctFieldValues(String searchType, Long startTime, Long endTime, Map<String, Collection<?>> accessMap,
            String field, int count) {
        return toJSON(getFacet(null, startTime, endTime, accessMap, field, null), count);
    }

    private static JSONStringer toJSON(MEFacetResult facet, int count) {
        JSONStringer json = new JSONStringer();
        json.array();
        for (List row : facet.getResultsListForExport(MEFacetResult.FacetResultOrder.TOP, count, false, false)) {
            json.value(row.get(0));
        }
        json.endArray();
        return json;
    }

    private static MEFacetResult getFacet(QueryBuilder criteria, long startTime, long endTime, Map<String, Collection<?>> accessMap,
            String field, String valuePrefix) {
        Map<String, Long> counts = new LinkedHashMap<>();
        HashSet<String> indices = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), startTime, endTime);
        if (indices.isEmpty()) {
            return new MEFacetResult(counts, 0);
        }
        BoolQueryBuilder query = LogSearchUtils.applyTimeRangeAndSelectHosts(criteria, startTime, endTime, accessMap);
        if (valuePrefix != null && !valuePrefix.isEmpty()) {
            query.filter(QueryBuilders.prefixQuery(field, valuePrefix));
        }
        SearchResponse response = Node.getClient().prepareSearch(indices.toArray(new String[indices.size()]))
                .setIndicesOptions(IndicesOptions.lenientExpandOpen()).setQuery(query).setSize(0)
                .addAggregation(AggregationBuilders.terms(FACET).field(field).size(MAX_FACET_VALUES))
                .get();
        Terms terms = response.getAggregations().get(FACET);
        for (Terms.Bucket bucket : terms.getBuckets()) {
            counts.put(bucket.getKeyAsString(), bucket.getDocCount());
        }
        return new MEFacetResult(counts, response.getHits().getTotalHits());
    }
}
