/*
 * Counts the successful correlation rule history documents whose start time falls in the requested
 * range, for a dashboard widget. appendAllCriteria must run first: it stores the range and user on
 * the instance and builds the search query that loadResult then executes. One instance therefore
 * carries per-request state between the two calls. loadResult adds at most one row holding the
 * total hit count, and getData turns the table into a single HITS value that defaults to 0.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler;

import com.adventnet.ds.query.Query;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.base.BaseESQueryHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is to get count of the correlated alarms within a time range
*/
public class CorrelativeIncidentsQueryHandler extends BaseESQueryHandler {
    /**
     * Shared between appendAllCriteria, which builds it, and loadResult, which runs it; it stays
     * null until criteria are appended.
     */
    private QueryBuilder queryBuilder = null;
    private Long startTime;
    private Long endTime;
    private Long userId;

    @Override
    public Query getDefaultQuery() {
        return null;
    }

    //to build the query for correlation history within the requested time range
    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {
        this.queryBuilder = new BoolQueryBuilder();
        JSONObject date = json.getJSONObject("DATE");
        this.startTime = date.getLong("startTime");
        this.endTime = date.getLong("endTime");
        this.userId = json.getLong("USER_ID");
        // Both clauses are required. The range includes both ends and is compared against
        // HISTORY_START_TIME in the same units as DATE.
        queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"))
                .must(QueryBuilders.rangeQuery("HISTORY_START_TIME").gte(this.startTime)
                        .lte(this.endTime));
    }

    @Override
    public void loadResult(Query query, LinkedList<HashMap<Object,Object>> table) throws Exception {
        Client client = Node.getClient();

        // The bounds are divided by 1000 for the unarchive call, while the index lookup below
        // takes them as they are. The search runs only when unarchiving does not report a lack of
        // space and the user may view correlation reports; otherwise table stays empty.
        if (ArchiveManager.unArchiveIndices(client, startTime/1000, endTime/1000, true,"corr_") != DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE
                && CorrelationUtil.hasCorrReportViewAccess(this.userId)) {
            //to get only the indices in the time range requested by the user
            String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client,startTime,endTime);
            SearchResponse response = client.prepareSearch(indices).setQuery(queryBuilder).get();
            HashMap<Object,Object> hitsMap = new HashMap<>();
            // Stores only the total hit count, not the matching documents.
            hitsMap.put("HITS", response.getHits().totalHits);
            table.add(hitsMap);
        }
    }

    @Override
    public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> table) throws JSONException {
            JSONArray resultArray = new JSONArray();
            // An empty table, or an empty first row, yields 0.
            Object hits = !table.isEmpty() && !table.get(0).isEmpty() ? table.get(0).get("HITS") : 0;
            // Also written onto the request, so callers that read HITS from json see the same
            // value as the returned object.
            json.put("HITS",hits);
            resultArray.put(new JSONObject().put("HITS", hits));
            return resultArray;
        }
    }
