/*
 * Narrows the base VPN criteria to terminated sessions whose HISTORY_START_TIME falls within the
 * DATE range, both ends included, so the inherited getCount returns how many completed sessions
 * started in that range.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;

import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNCompletedSessionCountQueryHandler extends VPNQueryHandler {
    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {
        JSONObject jsonObj = searchJSON.getJSONObject("DATE");
        long startTime = jsonObj.getLong("startTime");
        long endTime = jsonObj.getLong("endTime");
        // The super call replaces queryBuilder, so these clauses must be added after it.
        super.appendAllCriteria(query, searchJSON);
        queryBuilder.must(QueryBuilders.matchQuery("STATUS", ActivityStatus.TERMINATED.getValue()))
                .must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
    }
}
