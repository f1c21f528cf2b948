/*
 * Counts live VPN session records per host. It reuses the initiated-status criteria, additionally
 * requires a HOSTNAME field and aggregates by HOSTNAME. getData returns an array of HOSTNAME and
 * COUNT objects rather than the table shape, ignores the passed result list, and needs
 * appendAllCriteria to have filled queryBuilder first.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.zoho.za.dae.elastic.Node;

import java.util.HashMap;
import java.util.LinkedList;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNActiveSessionQueryHandler extends VPNLiveSessionCountQueryHandler {

    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {
        super.appendAllCriteria(query, searchJSON);
        // This has to follow the super call, which replaces queryBuilder with a new builder.
        queryBuilder.must(QueryBuilders.existsQuery("HOSTNAME"));
    }

    @Override
    public JSONArray getData(JSONObject searchJSON, LinkedList<HashMap<Object, Object>> result) throws JSONException {
        JSONArray resultArray = new JSONArray();
        Client client = Node.getClient();
        SearchRequestBuilder searchRequestBuilder = null;
        SearchResponse searchResponse = null;
        // Only the aggregation is read, and with no bucket size set, Elasticsearch's default terms
        // limit caps how many hosts appear.
        searchRequestBuilder = client.prepareSearch(new String[0]).setQuery(queryBuilder)
                .addAggregation(AggregationBuilders.terms("HOSTNAME").field("HOSTNAME"))
                .setQuery(queryBuilder);
        searchResponse = (SearchResponse)searchRequestBuilder.execute().actionGet();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms aggregationData = aggregations.get("HOSTNAME");

        for (Terms.Bucket bucket : aggregationData.getBuckets()) {
            JSONObject obj = new JSONObject();
            obj.put("HOSTNAME", bucket.getKeyAsString());
            // A host with 3 matching records gives COUNT 3.
            obj.put("COUNT", bucket.getDocCount());
            resultArray.put(obj);
        }

        return resultArray;
    }
}
