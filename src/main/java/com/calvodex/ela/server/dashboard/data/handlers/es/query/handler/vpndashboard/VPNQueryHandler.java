/*
 * Base criteria and counting for the VPN dashboard widgets. appendAllCriteria builds a bool query
 * over primary ActivityHistory documents whose PROVIDER_ID is one of the activity rule providers
 * with TYPE 4. Subclasses call it first and then add clauses to queryBuilder. getCount runs
 * appendAllCriteria and returns the total hit count across all indices.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.vpndashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.base.BaseESQueryHandler;
import com.zoho.za.dae.elastic.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VPNQueryHandler extends BaseESQueryHandler{
    private static final Logger LOGGER = Logger.getLogger(VPNQueryHandler.class.getName());
    /**
     * Static cache shared by every instance and subclass; it is loaded from the database only
     * while empty, so later calls reuse the first load, and an empty database result is queried
     * again on each call.
     */
    protected static List<Long> providerIDs = new ArrayList<>();

    protected BoolQueryBuilder queryBuilder;

    @Override
    public Long getCount(JSONObject searchJSON) throws Exception {
        Client client = Node.getClient();
        Query query = getDefaultQuery();
        appendAllCriteria(query, searchJSON);
        // totalHits counts all matches, not just the returned page of hits.
        SearchResponse searchResponse = client.prepareSearch(new String[0]).setQuery(queryBuilder).execute().actionGet();
        return  searchResponse.getHits().totalHits;
    }
    @Override
    public Query getDefaultQuery() {
        return null;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException {
        try {
            if (providerIDs.isEmpty()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
                selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "TYPE"), 4, 0));
                DataObject dataObject = DBHandler.getPersistenceObject()
                        .get(selectQuery);
                Iterator iterator = dataObject.getRows("ActivityRuleProviders");
                while (iterator.hasNext()) {
                    providerIDs.add((Long) ((Row) iterator.next()).get("PROVIDER_ID"));
                }
            }
            // A new builder on each call keeps clauses that subclasses added during earlier
            // requests from piling up.
            queryBuilder = new BoolQueryBuilder();
            queryBuilder
                    .must(QueryBuilders.termsQuery("PROVIDER_ID", providerIDs))
                    .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                    .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));
        } catch (Exception exp) {
            // Errors are logged and not rethrown, so the caller goes on with whatever queryBuilder
            // then holds.
            LOGGER.log(Level.WARNING, "Error during appendAllCriteria {0}", exp);
        }
    }
}
