/*
 * Totals completed VPN session time per username within the date range, in whole hours.
 * appendAllCriteria adds a USERNAME-exists requirement to the terminated-in-range criteria and
 * must run before getData. Each USERNAME terms bucket carries a sum of HISTORY_END_TIME minus
 * HISTORY_START_TIME. getData returns an array of USERNAME and TOTALHOURS objects and ignores the
 * passed result list.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.zoho.za.dae.elastic.Node;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNTopUsersQueryHandler extends VPNCompletedSessionCountQueryHandler {
    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {
        super.appendAllCriteria(query, searchJSON);
        queryBuilder.must(QueryBuilders.existsQuery("USERNAME"));
    }

    @Override
    public JSONArray getData(JSONObject searchJSON, LinkedList<HashMap<Object, Object>> result) throws JSONException {
        JSONArray resultArray = new JSONArray();
        try {
            Client client = Node.getClient();
            // Buckets come in Elasticsearch's default terms order, by document count rather than
            // by total time, and the default bucket limit applies.
            SearchResponse searchResponse2 = (SearchResponse)client.prepareSearch(new String[0])
                    .setQuery(queryBuilder)
                    .addAggregation(((TermsAggregationBuilder)AggregationBuilders.terms("USERNAME").field("USERNAME"))
                            .subAggregation(AggregationBuilders
                                    .sum("TOTALHOURS")
                                    .script(new Script("params['_source']['HISTORY_END_TIME'] - params['_source']['HISTORY_START_TIME']"))))
                    .setQuery(queryBuilder).execute().actionGet();

            Aggregations aggregations = searchResponse2.getAggregations();
            Terms aggregationData = aggregations.get("USERNAME");


            for (Terms.Bucket bucket : aggregationData.getBuckets()) {
                InternalSum totalTime = bucket.getAggregations().get("TOTALHOURS");
                JSONObject obj = new JSONObject();
                obj.put("USERNAME",bucket.getKeyAsString());
                // The millisecond sum is truncated to hours, so sessions of 3,600,000 and
                // 5,400,000 milliseconds sum to 9,000,000 and give 2.
                obj.put("TOTALHOURS",TimeUnit.MILLISECONDS.toHours((long)totalTime.getValue()));
                resultArray.put(obj);
            }
        }catch (Exception exp){
            // On failure the stack trace is printed and the objects added so far are returned.
            exp.printStackTrace();
        }
        return  resultArray;
    }
}
