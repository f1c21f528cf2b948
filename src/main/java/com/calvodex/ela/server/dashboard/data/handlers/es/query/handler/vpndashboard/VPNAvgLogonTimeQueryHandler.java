/*
 * Reports the average length of completed VPN sessions in the date range, in whole hours. getCount
 * builds the terminated-session criteria itself, then averages a script that subtracts
 * HISTORY_START_TIME from HISTORY_END_TIME for each document. Any exception is logged and 0 is
 * returned.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.zoho.za.dae.elastic.Node;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.avg.InternalAvg;
import org.json.JSONObject;

public class VPNAvgLogonTimeQueryHandler extends VPNCompletedSessionCountQueryHandler {
    private static final Logger LOGGER = Logger.getLogger(VPNAvgLogonTimeQueryHandler.class.getName());

    @Override
    public Long getCount(JSONObject searchJSON) throws Exception {

        try {
            Client client = Node.getClient();
            Query query = getDefaultQuery();
            appendAllCriteria(query, searchJSON);
            SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[0]).setQuery(queryBuilder).
                    addAggregation(AggregationBuilders.avg("AVG_TIME").script(new Script("params['_source']['HISTORY_END_TIME'] - params['_source']['HISTORY_START_TIME']")))
                    .addScriptField("AVG_TIME", new Script("params['_source']['HISTORY_END_TIME'] - params['_source']['HISTORY_START_TIME']"));
            SearchResponse searchResponse = (SearchResponse)searchRequestBuilder.execute().actionGet();
            InternalAvg agg  = searchResponse.getAggregations().get("AVG_TIME");
            // The average is cast to long and converted with truncation, so an average of
            // 5,400,000 milliseconds, or 1.5 hours, gives 1.
            return TimeUnit.MILLISECONDS.toHours((long)agg.value());
        } catch (Exception exp) {
            // Callers therefore get 0 both on failure and when the average session is shorter than
            // an hour.
            LOGGER.log(Level.WARNING, "Error while getCount - {0}", exp);
            return 0L;
        }
    }
}
