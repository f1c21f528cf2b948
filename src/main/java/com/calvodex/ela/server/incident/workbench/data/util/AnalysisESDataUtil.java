/*
 * Runs Elasticsearch searches for named analysis criteria and reshapes the results into chart or
 * table JSON. getData resolves the ESCriteria and passes a copy of the criteria to getESData.
 * getESData turns the drill-down conditions into a query string, then builds either a size-0
 * aggregation request (getAggregationQuery with getAggregation) or a 100-hit search (getQuery). It
 * runs the search and returns the aggregation map or the hits as JSON. processData sends that JSON
 * to processGraphData for series arrays or to processTableData for per-field columns, while
 * getESDocData separately loads one log document.
 */
package com.calvodex.ela.server.incident.workbench.data.util;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.incident.workbench.data.constants.AnalysisESDataConstants.ESCriteria;
import com.calvodex.itsf.common.incident.workbench.data.AnalysisDataSourceInterface;
import com.zoho.za.commons.controller.ESQueryController;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisESDataUtil implements AnalysisDataSourceInterface {

    /**
     * Returns null when the name matches no ESCriteria constant (valueOf throws and the exception
     * is logged), when nothing is found, or when any step throws. The copy matters because
     * getESData removes DRILL_DOWN_CRITERIA from the object it is given, and the TIME_SLICE check
     * below still reads the caller's criteria. A criteria with aggregate-by fields takes the
     * aggregation path; one without gets raw hits.
     */
    public JSONObject getData(Boolean isGraphDisplay, String criteriaName, JSONObject analysisCriteria, TimeZone timeZone) {
        JSONObject data = null;
        try {
            ESCriteria esCriteria = ESCriteria.valueOf(criteriaName);
            JSONObject tempCriteria = JSONUtil.cloneJSON(analysisCriteria);
            JSONObject esResponseJSON = getESData(esCriteria.getAggregateBy() != null, esCriteria, tempCriteria, timeZone);
            if (esResponseJSON != null) {
                data = processData(esResponseJSON, esCriteria, analysisCriteria.has("TIME_SLICE"), isGraphDisplay);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in AnalysisESDataUtil.getData method : ", e);
        }
        return data;
    }

    public static JSONObject getESData(Boolean isAggregation, ESCriteria esCriteria, JSONObject analysisCriteria, TimeZone timeZone) {
        JSONObject data = null;
        SearchResponse searchRes;
        SearchRequestBuilder searchRequestBuilder;
        // DRILL_DOWN_CRITERIA must be present, since the removed array goes straight into
        // getESCriteria, which loops over it.
        String esCriteriaString = getESCriteria((JSONArray) analysisCriteria.remove("DRILL_DOWN_CRITERIA"));
        JSONObject timeData = new JSONObject();
        if(analysisCriteria.has("TIME")){
            timeData=analysisCriteria.optJSONObject("TIME");
        }
        // Without TIME, START_TIME or END_TIME, the window runs from 0 to the current time in
        // milliseconds.
        Long startTime = timeData.optLong("START_TIME", 0L);
        Long endTime = timeData.optLong("END_TIME", System.currentTimeMillis());
        if (isAggregation) {
            searchRequestBuilder = getAggregationQuery(startTime, endTime, esCriteria, analysisCriteria, timeZone, esCriteriaString);
        } else {
            searchRequestBuilder  = getQuery(startTime, endTime, esCriteria, esCriteriaString);
        }
        if (searchRequestBuilder != null) {
            // The pending search is registered with ESQueryController under "session" for the
            // blocking wait and removed afterwards. Only a failed search phase is caught here and
            // treated as no result; other exceptions reach the caller.
            ListenableActionFuture<SearchResponse> actionFuture = searchRequestBuilder.execute();
            Long queryID = ESQueryController.getInstance().addQuery("session", actionFuture, esCriteria.name(), Boolean.FALSE);
            try {
                searchRes = actionFuture.actionGet();
            } catch (SearchPhaseExecutionException e) {
                searchRes = null;
                LOGGER.log(Level.SEVERE, "Exception in executing ES Query : ", e);
            }
            ESQueryController.getInstance().removeQuery("session", queryID);
            if (searchRes != null) {
                // When aggregating and aggregations exist, the aggregation map is returned.
                // Otherwise the hits object is returned, and null is returned when the hit total
                // is zero.
                if (isAggregation && searchRes.getAggregations() != null) {
                    data = new JSONObject(searchRes.getAggregations().getAsMap());
                } else if (searchRes.getHits().getTotalHits() > 0) {
                    data = new JSONObject(searchRes.getHits());
                }
            }
        }
        return data;
    }

    /**
     * Size 0 means only aggregation buckets come back. Log indices are used only if unarchiving
     * with the "logs_" prefix does not report NOSPACE_AVAILABLE_FOR_UNARCHIVE; otherwise the
     * candidate set stays empty.
     */
    public static SearchRequestBuilder getAggregationQuery(Long startTime, Long endTime, ESCriteria esCriteria, JSONObject analysisCriteria, TimeZone timeZone, String esCriteriaString) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        finalQuery.must(QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime));
        finalQuery.must(QueryBuilders.queryStringQuery(esCriteria.getCriteria(esCriteriaString)).allowLeadingWildcard(Boolean.TRUE).analyzeWildcard(Boolean.TRUE));
        HashSet<String> allIndicesSet = new HashSet<>();
        // Times are milliseconds in the query but seconds for the archive and index-range calls,
        // so a START_TIME of 1700000000000 is passed as 1700000000.
        if(!Objects.equals(ArchiveManager.unArchiveIndices(Node.getClient(), startTime/1000, endTime/1000, Boolean.TRUE, "logs_"), DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE)){
            allIndicesSet = LogIndexer.getLogIndicesSet();
        }
        HashSet<?> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, startTime / 1000, endTime / 1000);
        String[] indices = selIndicesSet.toArray(new String[selIndicesSet.size()]);
        SearchRequestBuilder searchRequestBuilder = Node.getClient().prepareSearch(indices);
        searchRequestBuilder.setFrom(0);
        searchRequestBuilder.setSize(0);
        searchRequestBuilder.addAggregation(getAggregation(esCriteria.getAggregateBy(), analysisCriteria, timeZone));
        // The options set ignoreUnavailable and allowNoIndices to true and turn off wildcard
        // expansion, so a listed index that does not exist does not fail the search.
        searchRequestBuilder = searchRequestBuilder
                .setQuery(finalQuery)
                .setIndicesOptions(IndicesOptions.fromOptions(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE));
        return searchRequestBuilder;
    }

    /**
     * Every level is named AGGREGATION, which is the name processGraphData looks up at each depth.
     * With TIME_SLICE, the outer level is a date histogram on TIME using the slice as interval, in
     * the caller's zone and with the report format for that slice. Each aggData field becomes a
     * terms aggregation of up to 100 buckets, attached through subAggregation once an outer
     * builder exists. Returns null with neither input.
     */
    public static AggregationBuilder getAggregation(String[] aggData, JSONObject analysisCriteria, TimeZone timeZone) {
        AggregationBuilder aggregations = null;

        if (analysisCriteria.has("TIME_SLICE")) {
            String timeSlice = analysisCriteria.optString("TIME_SLICE");
            aggregations = AggregationBuilders.dateHistogram("AGGREGATION").field("TIME").dateHistogramInterval(new DateHistogramInterval(timeSlice)).timeZone(DateTimeZone.forTimeZone(timeZone)).format(ReportsQueryBuilder.getTimeFormat(timeSlice));
        }
        if (aggData != null) {
            for (String aggDatum : aggData) {
                AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AGGREGATION").field(aggDatum).size(100);
                if (aggregations == null) {
                    aggregations = aggregationBuilder;
                } else {
                    aggregations = aggregations.subAggregation(aggregationBuilder);
                }
            }
        }
        return aggregations;
    }

    public static SearchRequestBuilder getQuery(Long startTime, Long endTime, ESCriteria esCriteria, String esCriteriaString) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        Client client = Node.getClient();
        String[] indices;
        // Active session overviews search primary ActivityHistory documents by HISTORY_START_TIME,
        // over correlation indices from startTime to the current time rather than to endTime.
        if (ESCriteria.ACTIVE_SESSIONS_OVERVIEW.name().equalsIgnoreCase(esCriteria.name())) {
            finalQuery.must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));
            finalQuery.must(QueryBuilders.queryStringQuery(esCriteria.getCriteria(esCriteriaString)));
            finalQuery.must(QueryBuilders.matchQuery("IS_PRIMARY", Boolean.TRUE));
            finalQuery.must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
            indices = CorrelationUtil.getCorrIndicesInTimeRange(client, startTime, System.currentTimeMillis());
        } else {
            finalQuery.must(QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime));
            finalQuery.must(QueryBuilders.queryStringQuery(esCriteria.getCriteria(esCriteriaString)).allowLeadingWildcard(Boolean.TRUE).analyzeWildcard(Boolean.TRUE));
            HashSet<String> allIndicesSet = new HashSet<>();
            // A criteria with an index type reads that type's indices after unarchiving with its
            // default prefix. If it has no type, or that unarchive reports no space, the "logs_"
            // indices are tried; if that also reports no space, the set stays empty.
            if(esCriteria.getIndexType() != null && !Objects.equals(ArchiveManager.unArchiveIndices(client, startTime/1000, endTime/1000, Boolean.TRUE, DAEUtils.IndexType.valueOf(esCriteria.getIndexType()).defaultPrefix()), DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE)){
                allIndicesSet = LogIndexer.getIndicesSet(esCriteria.getIndexType());
            }else if(!Objects.equals(ArchiveManager.unArchiveIndices(client, startTime/1000, endTime/1000, Boolean.TRUE, "logs_"), DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE)){
                allIndicesSet = LogIndexer.getLogIndicesSet();
            }
            HashSet<?> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, startTime / 1000, endTime / 1000);
            indices = selIndicesSet.toArray(new String[selIndicesSet.size()]);
        }
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indices);
        searchRequestBuilder.setFrom(0);
        // Only the first 100 matching documents are returned.
        searchRequestBuilder.setSize(100);
        searchRequestBuilder = searchRequestBuilder
                .setQuery(finalQuery)
                .setIndicesOptions(IndicesOptions.fromOptions(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE));
        return searchRequestBuilder;
    }

    /**
     * Both flags are unboxed Booleans and must not be null.
     */
    public static JSONObject processData(JSONObject esData, ESCriteria esCriteria, Boolean isTimeAggregated, Boolean isGraphDisplay) throws Exception {
        JSONObject processedData;
        if (isGraphDisplay) {
            processedData = processGraphData(esData, esCriteria, isTimeAggregated);
        } else {
            processedData = processTableData(esData, esCriteria);
        }
        return processedData;
    }

    /**
     * A term's position in aggregatedKeyList is its index in valueData and tempValueData. Every
     * term, after any filedMapping lookup, must be in that list; otherwise indexOf gives -1 and
     * the lookup throws. Empty buckets give an empty object with no VALUE_DATA. TIME_DATA and
     * CATEGORY_VALUE are added only for time-aggregated input.
     */
    public static JSONObject processGraphData(JSONObject data, ESCriteria esCriteria, Boolean isTimeAggregated) {
        JSONObject processedData = new JSONObject();
        JSONArray timeData = new JSONArray();
        JSONArray valueData = new JSONArray();
        JSONArray categoryValues = new JSONArray();
        ArrayList<Long> tempValueData = new ArrayList<>();

        List<String> aggregatedKeyList = Arrays.asList(esCriteria.getAggregatedKey());
        JSONObject filedMapping = esCriteria.getFiledMapping();
        Boolean mergeOuterAggregation = esCriteria.getMergeOuterAggregation();
        JSONArray buckets = data.getJSONObject("AGGREGATION").getJSONArray("buckets");
        if (!buckets.isEmpty()) {
            // keyAsString, docCount, key.millis and aggregations.asMap are the names org.json
            // derives from the bucket getters. Only the first bucket decides whether a nested
            // level exists.
            boolean isInnerArray = buckets.getJSONObject(0).getJSONObject("aggregations").getJSONObject("asMap").has("AGGREGATION");
            // For a flat result, each key starts at zero so a bucket can overwrite its key's slot
            // by removing and re-adding at the same index.
            if(!isInnerArray){
                for (int j = 0; j < aggregatedKeyList.size(); j++) {
                    tempValueData.add(0L);
                }
            }
            for (int i = 0; i < buckets.length(); i++) {
                // Outer labels are also kept when merging, because the merge branch uses them to
                // look up filedMapping.
                if (isTimeAggregated || mergeOuterAggregation) {
                    timeData.put(buckets.getJSONObject(i).optString("keyAsString"));
                }
                if (isTimeAggregated) {
                    categoryValues.put(buckets.getJSONObject(i).getJSONObject("key").getLong("millis"));
                }
                if (isInnerArray) {
                    JSONArray innerData = buckets.getJSONObject(i).getJSONObject("aggregations").getJSONObject("asMap").getJSONObject("AGGREGATION").getJSONArray("buckets");
                    // Every series gets a zero slot for bucket i; the series are created on the
                    // first bucket and extended afterwards. Each then holds exactly i + 1 values,
                    // so removing index i and putting the new value puts it back in the last
                    // place.
                    for (int j = 0; j < aggregatedKeyList.size(); j++) {
                        if (i == 0) {
                            valueData.put(new JSONArray().put(0L));
                            if (mergeOuterAggregation) {
                                tempValueData.add(0L);
                            }
                        } else {
                            valueData.getJSONArray(j).put(0L);
                        }
                    }
                    for (int j = 0; j < innerData.length(); j++) {
                        if (filedMapping != null) {
                            // When merging, filedMapping has two levels. The outer label, or
                            // OTHERS if that label is unmapped, picks an object that maps inner
                            // terms to series keys. The new slot value is the current value plus
                            // docCount plus the series' previous-bucket value, and it is also
                            // stored in tempValueData.
                            if (mergeOuterAggregation) {
                                String key = timeData.optString(i);
                                if (!filedMapping.has(key)) {
                                    key = "OTHERS";
                                }
                                Long tempValue = valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.getJSONObject(key).optString(innerData.getJSONObject(j).optString("keyAsString")))).getLong(i);
                                valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.getJSONObject(key).optString(innerData.getJSONObject(j).optString("keyAsString")))).remove(i);
                                tempValue = tempValue + innerData.getJSONObject(j).optLong("docCount");
                                if (i > 0) {
                                    tempValue = tempValue + valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.getJSONObject(key).optString(innerData.getJSONObject(j).optString("keyAsString")))).getLong(i - 1);
                                }
                                tempValueData.remove(aggregatedKeyList.indexOf(filedMapping.getJSONObject(key).optString(innerData.getJSONObject(j).optString("keyAsString"))));
                                tempValueData.add(aggregatedKeyList.indexOf(filedMapping.getJSONObject(key).optString(innerData.getJSONObject(j).optString("keyAsString"))), tempValue);
                                valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.getJSONObject(key).optString(innerData.getJSONObject(j).optString("keyAsString")))).put(tempValue);
                            } else {
                                Long tempValue = valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.optString(innerData.getJSONObject(j).optString("keyAsString")))).getLong(i);
                                valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.optString(innerData.getJSONObject(j).optString("keyAsString")))).remove(i);
                                tempValue = tempValue + innerData.getJSONObject(j).optLong("docCount");
                                valueData.getJSONArray(aggregatedKeyList.indexOf(filedMapping.optString(innerData.getJSONObject(j).optString("keyAsString")))).put(tempValue);
                            }
                        } else {
                            // Slot i is replaced by the term's docCount. When merging, the
                            // previous bucket's value is added and stored in tempValueData, except
                            // on the first bucket. For keys [A, B] with inner buckets {A:3} then
                            // {A:2, B:5}, the plain result is [[3, 2], [0, 5]], and merging gives
                            // [5, 5].
                            valueData.getJSONArray(aggregatedKeyList.indexOf(innerData.getJSONObject(j).optString("keyAsString"))).remove(i);
                            Long tempValue = innerData.getJSONObject(j).optLong("docCount");
                            if (mergeOuterAggregation && i > 0) {
                                tempValue = tempValue + valueData.getJSONArray(aggregatedKeyList.indexOf(innerData.getJSONObject(j).optString("keyAsString"))).getLong(i - 1);
                                tempValueData.remove(aggregatedKeyList.indexOf(innerData.getJSONObject(j).optString("keyAsString")));
                                tempValueData.add(aggregatedKeyList.indexOf(innerData.getJSONObject(j).optString("keyAsString")), tempValue);
                            }
                            valueData.getJSONArray(aggregatedKeyList.indexOf(innerData.getJSONObject(j).optString("keyAsString"))).put(tempValue);
                        }
                    }
                } else {
                    if (filedMapping != null) {
                        String key = filedMapping.optString(buckets.getJSONObject(i).optString("keyAsString"));
                        tempValueData.remove(aggregatedKeyList.indexOf(key));
                        tempValueData.add(aggregatedKeyList.indexOf(key), buckets.getJSONObject(i).optLong("docCount"));
                    }else{
                        tempValueData.remove(aggregatedKeyList.indexOf(buckets.getJSONObject(i).optString("keyAsString")));
                        tempValueData.add(aggregatedKeyList.indexOf(buckets.getJSONObject(i).optString("keyAsString")), buckets.getJSONObject(i).optLong("docCount"));
                    }

                }
            }
            if (isTimeAggregated) {
                processedData.put("TIME_DATA", timeData);
                processedData.put("CATEGORY_VALUE", categoryValues);
            }
            // Merged and flat results report tempValueData, one value per key, instead of
            // per-bucket series.
            if (mergeOuterAggregation || !isInnerArray) {
                valueData = new JSONArray(tempValueData);
            }
            processedData.put("VALUE_DATA", valueData);
        }
        return processedData;
    }

    /**
     * Builds one column per aggregated key, in key order, filled from each hit's source. Values
     * present in filedMapping are replaced by their mapped text. A hit without a field adds
     * nothing to that column, so column lengths can differ.
     */
    public static JSONObject processTableData(JSONObject data, ESCriteria esCriteria) {
        JSONArray processedData = new JSONArray();
        JSONArray hits = data.getJSONArray("hits");
        String[] fields = esCriteria.getAggregatedKey();
        JSONObject filedMapping = esCriteria.getFiledMapping();
        for (int i = 0; i < fields.length; i++) {
            processedData.put(new JSONArray());
        }
        for (int i = 0; i < hits.length(); i++) {
            JSONObject source = hits.getJSONObject(i).getJSONObject("source");
            for (int j = 0; j < fields.length; j++) {
                Object value = source.opt(fields[j]);
                if(value != null) {
                    if ((filedMapping != null && filedMapping.has(value.toString()))) {
                        processedData.getJSONArray(j).put(filedMapping.optString(value.toString()));
                    } else {
                        processedData.getJSONArray(j).put(value);
                    }
                }
            }
        }
        return new JSONObject().put("VALUE_DATA", processedData);
    }

    // Joins the drill-down conditions with AND; a condition with several keys matches any of them
    private static String getESCriteria(JSONArray criteria) {
        // Spaces in field names are escaped with a backslash. In values, backslashes are doubled
        // before quotes are escaped, so the backslash added for a quote is not doubled. [{KEY:
        // "User Name", VALUE: a"b}, {KEY: ["IP","HOST"], VALUE: x}] gives ((User\ Name : "a\"b")
        // AND ((IP : "x") OR (HOST : "x"))). An empty array gives ().
        StringBuilder esCriteria = new StringBuilder();
        esCriteria.append("(");
        for (int i = 0; i < criteria.length(); i++) {
            if (i != 0) {
                esCriteria.append(" AND ");
            }
            JSONObject temp = criteria.optJSONObject(i);
            if(temp.opt("KEY") instanceof JSONArray){
                JSONArray key = temp.optJSONArray("KEY");
                esCriteria.append("(");
                for(int j=0;j<key.length();j++){
                    if(j!=0){
                        esCriteria.append(" OR ");
                    }
                    esCriteria.append("(").append(key.optString(j).trim().replace(" ",  "\\ ")).append(" : \"").append(temp.optString("VALUE").replace("\\", "\\\\").replace("\"", "\\\"")).append("\")");
                }
                esCriteria.append(")");
            }else {
                esCriteria.append("(").append(temp.optString("KEY").trim().replace(" ", "\\ ")).append(" : \"").append(temp.optString("VALUE").replace("\\", "\\\\").replace("\"", "\\\"")).append("\")");
            }
        }
        esCriteria.append(")");
        return esCriteria.toString();
    }

    /**
     * With logTime, the document is found by UUID in the index for that time, and LOG_UUID is
     * rewritten to index###id, the form the untimed branch splits. This branch returns null when
     * there is no hit. Without logTime, logUUID must already be index###id, and the document is
     * fetched with type logs.
     */
    public static Map<String,Object> getESDocData(String logUUID, Long logTime){
        Map<String,Object> data = null;
        if(logTime != null) {
            String indexName = LogIndexer.getIndexName(logTime);
            SearchHit hit =LogSearchAPI.getDocByUUID(logUUID,new String[]{indexName});
            if(hit !=null) {
                logUUID=hit.getIndex()+"###"+hit.getId();
                data=hit.getSourceAsMap();
                data.put("LOG_UUID",logUUID);
            }
        } else {
            String[] indexIdSplit = logUUID.split("###");
            GetResponse res = Node.getClient().prepareGet(indexIdSplit[0], "logs", indexIdSplit[1]).execute().actionGet();
            data = res.getSource();
        }
        return data;
    }
}
