/*
 * Counts alerts in the requested time window, grouped by NF_KEY and narrowed to what the
 * requesting user may see. appendAllCriteria must run before loadResult: it stores the window and
 * builds the search query on the instance. That query combines the user's allowed device names,
 * notification types for non-admins, valid alert profiles and the time range, and it excludes
 * threshold alerts. loadResult runs the query with a terms aggregation and adds one row per
 * bucket, with the key under Name and the document count under COUNT. getData passes the filled
 * table to the base handler.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.webclient.util.AlertUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.alerts.AlertsConstants;
import com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.base.BaseESQueryHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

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

public class DashboardAlertCountOverviewQueryHandler extends BaseESQueryHandler {

    /**
     * Built by appendAllCriteria and read by loadResult; null until criteria are appended.
     */
    private QueryBuilder userViewQuery = null;
    private long startTime ;
    private long endTime;
    @Override
    public Query getDefaultQuery() {
        return null;
    }


    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws JSONException {
        // Collects one should clause per notification type for non-admin users; for admins it gets
        // no clauses.
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        JSONObject date = json.getJSONObject("DATE");
        this.startTime = date.getLong("startTime");
        this.endTime = date.getLong("endTime");
        ArrayList<String> deviceNameList = new  ArrayList<> ();
        Set<Long> alertProfile = null ;
        // Without full data access, the allowed device ids are resolved to host names from the
        // Hosts table.
        if(!json.optBoolean("FULL_DATA_ACCESS",false)) {
            Set<Long> allowedDevices = JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES"));

            // Matches HOST_ID against the allowed ids. A DataAccessException during the lookup is
            // printed and does not stop the method.
            Criteria deviceIdCriteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), allowedDevices.toArray(), 8);
            try {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get("Hosts", deviceIdCriteria);
                Iterator iterator = dataObject.getRows("Hosts");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    deviceNameList.add((String) row.get("HOST_NAME"));
                }

            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
        }

        // Non-admins are limited to the notification types mapped to their user id in
        // UserToNotificationType.
        if(!json.getBoolean("IS_ADMIN")){
            SelectQuery userQuery = new SelectQueryImpl(Table.getTable("UserToNotificationType"));
            userQuery.addSelectColumn(Column.getColumn("UserToNotificationType", "*"));
            userQuery.setCriteria(new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), json.get("USER_ID"), 0));
            try {
                DataObject doo = PersistenceDBUtil.getPersistence().get(userQuery);
                Iterator it = doo.getRows("UserToNotificationType");
                // With no mapping, a single clause on AlertsConstants.EMPTY_ID is added, so the
                // should group is not left empty. An empty bool query in Elasticsearch matches
                // every document.
                if(!it.hasNext()){
                    boolQueryBuilder.should(QueryBuilders.matchQuery("NF_ID",AlertsConstants.EMPTY_ID));
                }
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    Long notifid =  (Long)r.get("NOTIFID");
                    boolQueryBuilder.should(QueryBuilders.matchQuery("NF_ID",notifid));
                }
            }catch (DataAccessException de){
                de.printStackTrace();
            }

        }

        try {
            // The valid alert profiles for this user and admin flag become the NF_ID terms filter
            // below.
            alertProfile = AlertUtil.getValidAlertProfiles(json.getLong("USER_ID"), json.getBoolean("IS_ADMIN"));

        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        // Only a non-empty device name list adds the NF_SOURCE filter; the other clauses are the
        // same in both branches. Both NF_ID conditions must hold: the profile terms and, for
        // non-admins, one of the notification ids. The TIME range includes both ends.
        if(deviceNameList.size()>0) {
            this.userViewQuery = QueryBuilders.boolQuery()
                    .must(QueryBuilders.termsQuery("NF_SOURCE", deviceNameList.toArray()))
                    .must(QueryBuilders.termsQuery("NF_ID", alertProfile.toArray()))
                    .must(boolQueryBuilder)
                    .mustNot(QueryBuilders.termQuery("isThresholdAlert", true))
                    .must(QueryBuilders.rangeQuery("TIME").from(this.startTime).to(this.endTime));

        }else {
            userViewQuery = QueryBuilders.boolQuery()
                    .must(boolQueryBuilder)
                    .must(QueryBuilders.termsQuery("NF_ID", alertProfile.toArray()))
                    .mustNot(QueryBuilders.termQuery("isThresholdAlert", true))
                    .must(QueryBuilders.rangeQuery("TIME")
                            .from(this.startTime)
                            .to(this.endTime));
        }
    }



    @Override
    public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> table) throws JSONException {

        // Turning the loaded rows into the result array is left to the base handler.
        return super.getData(json,table);

    }

    @Override
    public void loadResult(Query query, LinkedList<HashMap<Object, Object>> table) throws Exception {
        // Groups documents by NF_KEY under the name agg, which is looked up again after the
        // search.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("agg").field("NF_KEY");
        Client client = Node.getClient();
        // The window is passed divided by 1000 for unarchiving. When that call reports no space,
        // nothing is searched and table stays empty.
        if(ArchiveManager.unArchiveIndices(client,this.startTime/1000,this.endTime/1000,true,"alerts_")!= DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE){
            // Every alerts_ index is searched; the TIME range in the query is what limits results
            // to the window.
            HashSet<String> indicesSet = ElasticUtils.getIndicesSet(client, "alerts_");
            String[] indices = indicesSet.toArray(new String[indicesSet.size()]);
            SearchResponse response = client.prepareSearch(indices)
                    .setQuery(this.userViewQuery)
                    .addAggregation(aggregationBuilder).get();
            // Only a string terms result is read; any other aggregation type leaves table empty.
            if (response.getAggregations().get("agg") instanceof StringTerms) {
                {
                    StringTerms agg = response.getAggregations().get("agg");
                    for (StringTerms.Bucket entry : agg.getBuckets()) {
                        HashMap<Object, Object> row = new HashMap<Object, Object>();
                        String key = entry.getKeyAsString();
                        Long docCount = entry.getDocCount();
                        // Each bucket becomes one row with the keys Name and COUNT, added in
                        // bucket order.
                        row.put("Name", key);
                        row.put("COUNT", docCount);
                        table.add(row);
                    }


                }
            }
        }
    }
}
