/*
 * Adds up, over the documents matched by the inherited query builder, each document's
 * HISTORY_END_TIME minus HISTORY_START_TIME with a scripted Elasticsearch sum aggregation, and
 * returns the total in whole hours.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.zoho.za.dae.elastic.Node;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.json.JSONObject;

/**
 * This returns total logon hours based on History End Time -  History Start Time
 *
 */
public class VPNTotalLogonHoursQueryHandler extends VPNCompletedSessionCountQueryHandler {
    private static final Logger LOGGER = Logger.getLogger(VPNTotalLogonHoursQueryHandler.class.getName());

    @Override
    public Long getCount(JSONObject json) throws Exception {
        try {
            Client client = Node.getClient();
            Query query = getDefaultQuery();
            appendAllCriteria(query, json);
            // The same end-minus-start script feeds the TOTAL_TIME sum and a per-hit script field;
            // only the aggregation is read back.
            org.elasticsearch.action.search.SearchResponse response = client.prepareSearch().setQuery(queryBuilder).
                    addAggregation(AggregationBuilders.sum("TOTAL_TIME").script(new Script("params['_source']['HISTORY_END_TIME'] - params['_source']['HISTORY_START_TIME']"))).
                    addScriptField("TOTAL_TIME", new Script("params['_source']['HISTORY_END_TIME'] - params['_source']['HISTORY_START_TIME']")).execute().actionGet();

            // The sum is treated as milliseconds and truncated to a long, then to whole hours, so
            // 5,400,000 ms (1.5 h) yields 1.
            return TimeUnit.MILLISECONDS.toHours(Double.valueOf(((InternalSum) response.getAggregations().get("TOTAL_TIME")).value()).longValue());

        } catch(Exception exp) {
            LOGGER.log(Level.WARNING, "Error while getCount - {0}", exp);
        }
        // Any failure is logged above and reported as 0, the same value as no logon time.
        return 0L;
    }
}
