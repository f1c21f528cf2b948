/*
 * Builds and runs Elasticsearch searches for the client table and reads the request's time range.
 * getResult delegates to getBuilder, which chooses indices in the time range when none are given.
 * It then applies the query, source fields, paging, aggregations, sort and script fields, and the
 * request is executed synchronously. getTotalCount runs a request with only the query and
 * aggregations and returns its total hit count. Builder failures are logged and become null, which
 * the executing methods turn into null or 0. getTimePack takes dates from the session and falls
 * back to the HTTP request.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource;

import com.adventnet.la.HtmlTimePack;
import com.adventnet.la.TimePack;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class ESDataSource {

    private static final Logger LOGGER = Logger.getLogger(ESDataSource.class.getName());

    public static SearchResponse getResult(List<AbstractAggregationBuilder> aggregations, QueryBuilder query, Long startTime, Long endTime, Integer start, Integer pageLength, String sortField, boolean sortOrder, List<FieldInfo<String>> selectFields, String[] indices, Map<String, Script> scriptFields){
        // Uses the "logs_" prefix for index discovery.
        return getResult(aggregations, query, startTime, endTime, start, pageLength, sortField, sortOrder, selectFields, indices, "logs_", scriptFields);
    }

    public static SearchResponse getResult(List<AbstractAggregationBuilder> aggregations, QueryBuilder query, Long startTime, Long endTime, Integer start, Integer pageLength, String sortField, boolean sortOrder, List<FieldInfo<String>> selectFields, String[] indices, String indexPrefix, Map<String, Script> scriptFields){

        SearchRequestBuilder requestBuilder = getBuilder(aggregations, query, startTime, endTime, start, pageLength, sortField, sortOrder, selectFields, indices, indexPrefix, scriptFields);

        if( requestBuilder != null) {
            // actionGet blocks until the response arrives; failures during execution are not
            // caught here.
            return requestBuilder.execute().actionGet();
        }

        return null;
    }

    public static SearchRequestBuilder getBuilder(List<AbstractAggregationBuilder> aggregations, QueryBuilder query, Long startTime, Long endTime, Integer start, Integer pageLength, String sortField, boolean sortOrder, List<FieldInfo<String>> selectFields, String[] indices, String indexPrefix, Map<String, Script> scriptFields){

        try {
            Client client = Node.getClient();

            if( indices == null ) {
                // Runs only when indices is null: the index set for indexPrefix is narrowed to the
                // startTime to endTime range.
                HashSet<String> indicesSet = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(client, indexPrefix), startTime, endTime);

                indices = indicesSet.toArray(new String[indicesSet.size()]);
            }

            SearchRequestBuilder builder = client.prepareSearch(indices).setQuery(query);

            if(selectFields != null) {
                // Only field keys are sent, so field types are dropped; the list becomes the
                // fetch-source include list.
                String[] fields = selectFields.stream()
                        .map(x -> String.valueOf(x.getFieldKey()))
                        .toArray(String[]::new);

                builder.setFetchSource(fields, null);
            }

            if( start != null) {
                // start is 1-based: start 1 gives offset 0 and start 21 gives offset 20.
                builder.setFrom(start-1);
            }

            // Without pageLength the size is 0, so no hits are returned, only the total count and
            // aggregations.
            builder = (pageLength != null) ? builder.setSize(pageLength) : builder.setSize(0);

            if( aggregations != null) {
                for(AbstractAggregationBuilder aggregation : aggregations) { builder = builder.addAggregation(aggregation); }
            }

            if(sortField!=null) {
                // A true sortOrder means ascending. unmappedType "string" lets indices that lack
                // the sort field be searched instead of failing the sort.
                SortBuilder sortBuilder = SortBuilders.fieldSort(sortField).order(sortOrder ? SortOrder.ASC : SortOrder.DESC).unmappedType("string");
                (builder).addSort(sortBuilder);
            }

            if (scriptFields != null) {
                for(Map.Entry<String, Script> entry: scriptFields.entrySet()){
                    String fieldName = entry.getKey();
                    Script script = entry.getValue();
                    builder.addScriptField(fieldName, script);
                }
            }
            return builder;
        }
        catch (Exception ex) {
            // Any failure, including client or index lookup, is logged at SEVERE, and the method
            // returns null.
            LOGGER.severe("Unable to get data from ES : " + ex);
        }
        return null;
    }

    public static long getTotalCount(List<AbstractAggregationBuilder> aggregations, QueryBuilder query, Long startTime, Long endTime,  String[] indices)
    {
        // Returns 0 when the builder could not be made.
        SearchRequestBuilder builder = getTotalCountRequestBuilder(aggregations, query, startTime, endTime, indices);

        if( builder != null) {
            SearchResponse res= builder.execute().actionGet();
            return res.getHits().getTotalHits();
        }
        return 0;
    }

    /**
     * Unlike getBuilder, index discovery always uses the "logs_" prefix, and no paging, sort or
     * source filtering is applied.
     */
    public static SearchRequestBuilder getTotalCountRequestBuilder(List<AbstractAggregationBuilder> aggregations, QueryBuilder query, Long startTime, Long endTime,  String[] indices) {

        try{
            //Get the ES client.
            Client client=Node.getClient();

            if( indices == null ) {
                HashSet<String> indicesSet = LogSearchUtils.getIndicesInRange(ElasticUtils.getIndicesSet(client, "logs_"), startTime, endTime);

                indices = indicesSet.toArray(new String[indicesSet.size()]);
            }

            SearchRequestBuilder builder= client.prepareSearch(indices).setQuery(query);

            if( aggregations != null) {
                for(AbstractAggregationBuilder aggregation : aggregations) { builder = builder.addAggregation(aggregation); }
            }

            return builder;
        }catch (Exception ex) {
            LOGGER.severe("Unable to get data from ES : " + ex);
        }
        return null;
    }

    public static TimePack getTimePack(ClientRequestHandler requestHandler){
        // getSession() creates a session if none exists.
        HttpSession session=requestHandler.getRequest().getSession();
        Object start=session.getAttribute("startDate");
        Object end=session.getAttribute("endDate");
        //If Start/enddate is null in session, Html time pack will be used.
        if(start != null && end != null){
            return (new TimePack(start.toString(),end.toString(),requestHandler.getTimeZone()));
        }
        else{
            HtmlTimePack hPack = new HtmlTimePack(requestHandler.getRequest());
            TimePack pack = hPack.getTimePack();
            // The fallback dates are stored as request attributes, not session attributes, so they
            // last only for this request.
            requestHandler.getRequest().setAttribute("startDate", pack.getStartDate());
            requestHandler.getRequest().setAttribute("endDate", pack.getEndDate());
            return pack;
        }
    }
}
