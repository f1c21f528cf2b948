/*
 * Counts, for each correlation rule, the rule success-history documents stored in Elasticsearch
 * within a date range, and labels each count with the rule's display name from the database.
 * appendAllCriteria reads the range and user id from the search JSON and stores them, with the
 * built query, in fields that loadResult reads, so it has to run first. loadResult unarchives the
 * matching corr_ indices. It searches only when unarchiving did not report a lack of space and the
 * user may view correlation reports, and it turns each RULE_ID bucket into one result row.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentCorrelatedIncidentsQueryHandler extends BaseESQueryHandler {

    private QueryBuilder queryBuilder = null;
    private Long startTime;
    private Long endTime;
    private Long userid;
    @Override
    public Query getDefaultQuery() {
        // Selects the rule id, category, display name and system-generated flag from CorrRuleInfo;
        // loadResult runs this query once to map aggregated rule ids to display names.
        SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));

        query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID","CORR_RULE_ID"));
        query.addSelectColumn(Column.getColumn("CorrRuleInfo", "CATEGORY_ID","CORR_RULE_CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_DISPLAY_NAME","RULE_DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("CorrRuleInfo", "IS_SYSTEMGENERATED","IS_RULE_SYS_GENERATED"));
        return query;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {

        queryBuilder = new BoolQueryBuilder();
        JSONObject jsonObj = searchJSON.getJSONObject("DATE");
        startTime  = jsonObj.getLong("startTime");
        endTime = jsonObj.getLong("endTime");
        userid = searchJSON.getLong("USER_ID");
        // Both clauses must hold and the range includes both ends, so with startTime 1000 and
        // endTime 5000 a document whose HISTORY_START_TIME is 5000 still matches.
        queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("DOC_TYPE","CorrRuleSuccessHistory"))
                .must(QueryBuilders.rangeQuery("HISTORY_START_TIME").gte(startTime).lte(endTime));
    }

    @Override
    public void loadResult(Query query, LinkedList<HashMap<Object, Object>> result) throws Exception {
        Client client = Node.getClient();
        // The bounds are passed with integer division by 1000, so 5999 becomes 5.
        long unArchiveOperationStatus = ArchiveManager.unArchiveIndices(client,startTime/1000,endTime/1000,true,"corr_");
        // If either check fails, nothing is added and the caller's list stays as it was.
        if((unArchiveOperationStatus != (DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE)) && CorrelationUtil.hasCorrReportViewAccess(userid)){
            String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client ,startTime ,endTime);
            SearchResponse response = client.prepareSearch(indices).setQuery(queryBuilder)
                    .addAggregation(AggregationBuilders.terms("by_RULE_ID").field("RULE_ID"))
                    .get();

            // Rows are built only when the aggregation comes back as string terms, and with no
            // bucket size set Elasticsearch's default terms limit applies.
            if(response.getAggregations().get("by_RULE_ID") instanceof org.elasticsearch.search.aggregations.bucket.terms.StringTerms){
                org.elasticsearch.search.aggregations.bucket.terms.StringTerms agg = response.getAggregations().get("by_RULE_ID");
                DataObject dobj = PersistenceDBUtil.getPersistence().get((SelectQuery) query);
                for(StringTerms.Bucket entry : agg.getBuckets()){
                    HashMap row = new HashMap();
                    String ruleID = entry.getKeyAsString() ;
                    Row ruleRow = dobj.getRow("CorrRuleInfo" , new Criteria(Column.getColumn("CorrRuleInfo","RULE_ID"),ruleID, 0));
                    if(ruleRow != null){
                        row.put("RULE_DISPLAY_NAME" ,ruleRow.get("RULE_DISPLAY_NAME"));
                    }
                    else{
                        // Without a matching database row, the raw rule id becomes the label, so
                        // each bucket still yields a row.
                        row.put("RULE_DISPLAY_NAME" ,ruleID);
                    }
                    Long docCount = entry.getDocCount() ;
                    // A rule with 7 history documents in range gives HISTORY_ID 7.
                    row.put("HISTORY_ID",docCount);
                    result.add(row);
                }
            }
        }
    }
}
