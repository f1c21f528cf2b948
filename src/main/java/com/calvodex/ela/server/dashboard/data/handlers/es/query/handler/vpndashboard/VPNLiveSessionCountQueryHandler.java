/*
 * Narrows the base VPN criteria to records whose STATUS matches the initiated value, with no date
 * restriction, so the inherited getCount returns the number of such live sessions.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;

import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNLiveSessionCountQueryHandler extends VPNQueryHandler{
    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {
        super.appendAllCriteria(query, searchJSON);
        queryBuilder.must(QueryBuilders.matchQuery("STATUS", ActivityStatus.INITIATED.getValue()));
    }
}
