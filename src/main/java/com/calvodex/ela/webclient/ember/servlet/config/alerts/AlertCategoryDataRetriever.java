package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Produces per-category alert counts for a time window. Each entry in the criteria JSON array
 * names a key, a title and an aggregation field, and each result entry gives the key, title,
 * localized name and count. Counts come from an Elasticsearch terms aggregation over the "alerts_"
 * indices. The aggregation is limited to the time range, leaves out threshold alerts, and, for
 * users without all-alerts access, keeps only their visible alert profiles or alerts assigned to
 * them. A query's bucket map is reused while consecutive criteria share the same field, so the
 * order of criteria decides how many searches run.
 */
public class AlertCategoryDataRetriever {
    public static JSONArray getCategoryBasedCount(String criteria, Long startTime, Long endTime, TimeZone timeZone, Long userId) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray resultArr = new JSONArray();
        JSONArray criteriaArr = new JSONArray(criteria);
        Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
        // Starts as an empty string so that the first criterion with a non-empty field always
        // triggers a search; afterwards a new search runs only when the field differs, ignoring
        // case, from the previous entry's.
        String aggField = "";
        Map<String, Long> aggMap = new HashMap<>();
        for(int i = 0; i < criteriaArr.length(); i++) {
            JSONObject resultObj = new JSONObject();
            JSONObject criteriaObj = criteriaArr.getJSONObject(i);
            String key = criteriaObj.optString("key", null);
            String title = criteriaObj.optString("title", null);
            String tempAggField = criteriaObj.optString("agg_field", null);
            Long value = 0l;
            // When this check returns false, no search is made and the entry's value stays 0.
            if(ArchiveManager.isFreeSpaceAvailable(startTime, endTime, "alerts_")) {
                if(!tempAggField.equalsIgnoreCase(aggField)) {
                    aggField = tempAggField;
                    aggMap = getAggMap(aggField, startTime, endTime, userId);
                }

                // A key with no matching bucket gives null, which is written as 0 below.
                value = aggMap.get(key);
                // "All" overrides the lookup with the sum of every bucket for the current field,
                // e.g. buckets {a=3, b=5} give 8.
                if(key.equalsIgnoreCase("All")){
                    value = getAllAggValue(aggMap);
                }
            }
            resultObj.put("key", key);
            resultObj.put("title", title);
            // The display name is resolved in the server locale, not the requesting user's.
            resultObj.put("name", ProductBundle.getInstance().getString(locale,title));
            // Turns a missing count into 0 so every entry carries a numeric value.
            resultObj.put("value", value==null?0l:value.longValue());
            resultArr.put(resultObj);
        }
        return resultArr;
    }

    /**
     * Runs one search with a terms aggregation named "agg" on the given field and maps each bucket
     * key to its document count; the aggregation sets no size, so Elasticsearch's default bucket
     * limit applies.
     */
    private static Map<String, Long> getAggMap(String aggField, Long startTime, Long endTime, Long userId) throws JSONException, DataAccessException, BaseStatusCode {
        Client client = Node.getClient();
        Map<String, Long> aggMap = new HashMap<>();
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("agg").field(aggField);
        HashSet<String> indicesSet = ElasticUtils.getIndicesSet(client, "alerts_");
        String[] indices = indicesSet.toArray(new String[indicesSet.size()]);
        // For users with all-alerts access this stays an empty bool query, which matches every
        // document, so only the time and threshold filters apply.
        BoolQueryBuilder operatorQuery = QueryBuilders.boolQuery();
        if(!AlertUtil.hasAllAlertsViewAccess(userId)) {
			JSONObject alertProfiles = AlertEditAndUpdateHandler.getAlertProfiles(userId);
			JSONArray alertArr = alertProfiles.getJSONArray("alertList");
			JSONArray corrArr = alertProfiles.getJSONArray("correlationAlertList");
            for(int i = 0; i < alertArr.length(); i++) {
                operatorQuery.should(QueryBuilders.termQuery("NF_ID",alertArr.getJSONObject(i).getLong("modelId")));
            }
            for(int i = 0; i < corrArr.length(); i++) {
            	operatorQuery.should(QueryBuilders.termQuery("NF_ID", corrArr.getJSONObject(i).getLong("modelId")));
            }
            // With only should clauses, a document must match at least one of them: a permitted
            // alert or correlation model ID, or assignment to this user.
            operatorQuery.should(QueryBuilders.termQuery("ASSIGNED_TO",userId));

        }

		// The range bounds are inclusive at both ends, and documents whose isThresholdAlert is
		// true are excluded.
		QueryBuilder boolQuery = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime))
				.must(operatorQuery)
				.mustNot(QueryBuilders.termsQuery("isThresholdAlert",true));
		SearchResponse response = client.prepareSearch(indices).setQuery(boolQuery).addAggregation(aggregationBuilder).get();
        // Only string-keyed buckets are read; if the field yields another aggregation type, the
        // map stays empty and every count comes out as 0.
        if(response.getAggregations().get("agg") instanceof StringTerms) {
            StringTerms agg = response.getAggregations().get("agg");
            for(StringTerms.Bucket entry : agg.getBuckets() ){
                String key = entry.getKeyAsString();
                Long docCount = entry.getDocCount();
                aggMap.put(key, docCount);
            }
        }
        return aggMap;
    }

    /**
     * Adds the counts of every bucket in the map; an empty map gives 0.
     */
    private static Long getAllAggValue(Map<String, Long> aggMap){
        Long value = 0l;
        for(String key : aggMap.keySet()){
            value += Long.parseLong(aggMap.get(key).toString());
        }
        return value;
    }
}
