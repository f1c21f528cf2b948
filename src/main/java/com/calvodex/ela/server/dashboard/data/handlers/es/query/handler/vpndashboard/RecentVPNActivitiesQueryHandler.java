/*
 * Lists the most recent VPN logon and logout events for the allowed devices in a date range as a
 * Username, Time and Activity table. appendAllCriteria stores the search query in a field and
 * getData runs it, so appendAllCriteria has to be called first. getData ignores the passed result
 * list and reads hits directly from Elasticsearch, and getDefaultQuery returns null because no
 * database query is involved.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Query;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.base.BaseESQueryHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.Node;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentVPNActivitiesQueryHandler extends BaseESQueryHandler{
    private QueryBuilder queryBuilder = null;

    @Override
    public Query getDefaultQuery() {
        return null;
    }
    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {
        Set<Long> deviceIDs = JSONUtil.jsonArrayToSet((JSONArray) searchJSON.opt("ALLOWED_DEVICES"));
        JSONObject jsonObj = searchJSON.getJSONObject("DATE");
        long startTime  = jsonObj.getLong("startTime");
        long endTime = jsonObj.getLong("endTime");
        // The filter clauses restrict hits to the allowed HOSTID values and the two event names,
        // and the TIME range includes both bounds.
        queryBuilder = new BoolQueryBuilder()
                .filter(QueryBuilders.termsQuery("HOSTID", deviceIDs))
                .filter(QueryBuilders.termsQuery("COMMON_REPORT_NAME", new String[]{"VPN Logon Success", "VPN Logout"}))
                .must(QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime));
    }

    @Override
    public JSONArray getData(JSONObject searchJSON, LinkedList<HashMap<Object, Object>> result) throws JSONException {

        JSONArray columnArray = new JSONArray();
        JSONArray rowArray = new JSONArray();
        columnArray.put("Username");
        columnArray.put("Time");
        columnArray.put("Activity");
        Client client = Node.getClient();
        // An empty index array searches all indices. Sorting by TIME descending with size 15 keeps
        // the 15 latest events, and the unmapped type lets indices without a TIME mapping take
        // part in the sort.
        SearchResponse response = client.prepareSearch(new String[0])
                .setQuery(queryBuilder)
                .setSize(15)
                .addSort((SortBuilders.fieldSort("TIME")
                        .order(SortOrder.DESC))
                        .unmappedType("long")
                ).execute().actionGet();
        for (SearchHit hit : response.getHits()) {
            JSONArray array3 = new JSONArray();
            array3.put(new JSONObject().put("VALUE",hit.getSource().get("USERNAME")));
            // TIME is read from the source as text, parsed to a Long and formatted with the
            // display date format.
            array3.put(new JSONObject().put("VALUE",DateFormatUtil.convertTimeStampToDate(Long.valueOf(String.valueOf(hit.getSource().get("TIME"))),DateFormatUtil.getDisplayDateformat())));
            // Any event other than VPN Logout is shown as Login; CLASS carries the icon's CSS
            // classes.
            if(hit.getSource().get("COMMON_REPORT_NAME").equals("VPN Logout")){
                array3.put(new JSONObject().put("VALUE","Logoff").put("CLASS","fw-icon fw-icn-green-gray-md"));
            }
            else{
                array3.put(new JSONObject().put("VALUE","Login").put("CLASS","fw-icon fw-icn-green-bullet-md"));
            }
            rowArray.put(array3);
        }
        // The request JSON itself is changed and returned, with the table under DATA, inside a
        // one-element array.
        searchJSON.put("isDashboard",true);
        return new JSONArray().put(searchJSON.put("DATA", (new JSONObject()).put("COLUMNS", columnArray).put("ROWS", rowArray)));
    }
}
