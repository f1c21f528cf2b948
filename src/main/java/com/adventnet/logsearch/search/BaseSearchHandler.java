/*
 * Runs one paged search over indices of a given kind and returns the page with the total of
 * matching records. search takes the indices from the criteria, or else all indices of the kind
 * whose period meets the time range, then builds a bool query from the query string, the time
 * bounds and the access map. The page offset comes from the positions of the page shown and the
 * direction; a last-page request reads from the other end of the sort and reverses the hits. Each
 * hit becomes a record through toRecord, as a list of values or as a one-element list holding a
 * field map.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Paged search over one kind of index by a CombinedCriteria.
 */
public class BaseSearchHandler {

    private static final Logger LOGGER = Logger.getLogger(BaseSearchHandler.class.getName());

    /**
     * Searches the correlation indices.
     */
    public CombinedResult getCorrelSearchResults(CombinedCriteria criteria) {
        return search(criteria, DAEUtils.IndexType.CORRINDEX);
    }

    CombinedResult search(CombinedCriteria criteria, DAEUtils.IndexType indexType) {
        CombinedResult result = new CombinedResult();
        Client client = Node.getClient();
        long[] range = criteria.getTimeRange();
        // A bound of -1 or a missing array entry means that side is open.
        long start = range != null && range.length > 0 ? range[0] : -1;
        long end = range != null && range.length > 1 ? range[1] : -1;
        String[] indices = criteria.getIndices();
        if (indices == null || indices.length == 0) {
            HashSet<String> all = ElasticUtils.getIndicesSet(client, indexType.defaultPrefix());
            // Open bounds become 0 and Long.MAX_VALUE / 1000 only for choosing indices; the query
            // below still leaves them open.
            HashSet<String> inRange = LogSearchUtils.getIndicesInRange(all, start < 0 ? 0 : start, end < 0 ? Long.MAX_VALUE / 1000 : end);
            indices = inRange.toArray(new String[inRange.size()]);
        }
        // No matching index gives an empty page with total 0 and sends no request.
        if (indices.length == 0) {
            return result;
        }

        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // A blank query adds no must clause, so only the filters limit the hits.
        if (criteria.getQuery() != null && !criteria.getQuery().trim().isEmpty()) {
            query.must(QueryBuilders.queryStringQuery(criteria.getQuery()).allowLeadingWildcard(true));
        }
        // Each side of the range is added on its own, so a search can be bounded on one side only.
        if (start >= 0 || end >= 0) {
            RangeQueryBuilder time = QueryBuilders.rangeQuery("TIME");
            if (start >= 0) {
                time.gte(start);
            }
            if (end >= 0) {
                time.lte(end);
            }
            query.filter(time);
        }
        // Null for a missing or empty map; a map whose collections are all empty gives a query
        // that matches nothing.
        QueryBuilder access = LogSearchUtils.getAccessQuery(criteria.getAccessMap());
        if (access != null) {
            query.filter(access);
        }

        int pageLength = criteria.getPageLength();
        int from;
        // Forward starts right after the page shown, e.g. previous end 49 gives from 50; backward
        // steps one page back, e.g. start 50 and length 25 give 25, while start 10 is clamped to
        // 0.
        if (criteria.isForwardSearch()) {
            from = criteria.getPreviousEndIndex() + 1;
        } else {
            from = Math.max(0, criteria.getPreviousStartIndex() - pageLength);
        }
        SortOrder order = criteria.getSortOrder() == null ? SortOrder.DESC : criteria.getSortOrder();
        // Last page: read from offset 0 in the opposite order, e.g. DESC becomes ASC and fetches
        // the oldest records, which are reversed after the search so the page keeps the asked
        // order.
        if (criteria.isDocIdAscending()) {
            from = 0;
            order = order == SortOrder.DESC ? SortOrder.ASC : SortOrder.DESC;
        }
        // lenientExpandOpen lets missing or closed indices be skipped instead of failing the
        // request; a null sort field falls back to TIME.
        SearchRequestBuilder request = client.prepareSearch(indices)
                .setIndicesOptions(IndicesOptions.lenientExpandOpen())
                .setQuery(query).setFrom(from).setSize(pageLength)
                .addSort(criteria.getSortField() == null ? "TIME" : criteria.getSortField(), order);
        LOGGER.log(Level.FINE, "Search on {0}: {1}", new Object[]{indices.length, query});
        SearchResponse response = request.get();

        List<List<Object>> records = new ArrayList<>();
        for (SearchHit hit : response.getHits().getHits()) {
            records.add(toRecord(hit, criteria));
        }
        if (criteria.isDocIdAscending()) {
            Collections.reverse(records);
        }
        result.setSearchResultList(records);
        // The total counts all matches, not only the page.
        result.setTotalCount(response.getHits().getTotalHits());
        return result;
    }

    /**
     * Fields come from the view fields, else the fields listed for the hit's HOSTTYPE, else all
     * source fields in source order.
     */
    private List<Object> toRecord(SearchHit hit, CombinedCriteria criteria) {
        Map<String, Object> source = hit.getSourceAsMap();
        List<String> fields = criteria.getViewFields();
        Map<String, List<String>> typeFields = criteria.getLogTypeVsViewFieldsMap();
        Object hostType = source.get("HOSTTYPE");
        if ((fields == null || fields.isEmpty()) && typeFields != null && hostType != null && typeFields.containsKey(hostType.toString())) {
            fields = typeFields.get(hostType.toString());
        }
        List<Object> record = new ArrayList<>();
        // A field absent from the source gives a null value at its position.
        if (criteria.getResultFormat() == LuceneConstants.ResultFormat.LIST_OF_LIST) {
            if (fields == null || fields.isEmpty()) {
                fields = new ArrayList<>(source.keySet());
            }
            for (String field : fields) {
                record.add(toText(source.get(field)));
            }
            return record;
        }
        // Any format other than LIST_OF_LIST, null included, gives the map shape.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        if (fields == null || fields.isEmpty()) {
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                map.put(entry.getKey(), toText(entry.getValue()));
            }
        } else {
            for (String field : fields) {
                map.put(field, toText(source.get(field)));
            }
        }
        // putIfAbsent also replaces a null ESID, so a listed ESID that the source lacks takes the
        // hit id.
        map.putIfAbsent("ESID", hit.getId());
        map.put("INDEX_NAME", hit.getIndex());
        record.add(map);
        return record;
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }
}
