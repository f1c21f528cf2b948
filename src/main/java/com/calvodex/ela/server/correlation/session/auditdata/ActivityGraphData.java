/*
 * Produces the activity trend chart data for one provider. It queries primary ActivityHistory
 * documents in the correlation indices over the time range, reads every page by scrolling, and
 * passes the hits to ActivityCustomDataHandler.fillActivityTrendData for bucketing. The result
 * lists [bucket time, count] pairs in ascending time order, along with the total count and the
 * interval.
 */
package com.calvodex.ela.server.correlation.session.auditdata;

import com.adventnet.la.TimePack;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGraphData {
    private static final Logger LOGGER = Logger.getLogger(ActivityGraphData.class.getName());

    /**
     * Search failures propagate to the caller, while failures in PMP filtering or in bucketing are
     * only logged. After a bucketing failure the returned object may lack some or all of DATA,
     * TOTAL_LENGTH and INTERVAL.
     */
    public static JSONObject getActivityTrendGraphData(Long providerID, TimePack time, long interval) {
        JSONObject activityTrend = new JSONObject();
        Long startTime = time.getStartTimeInLong();
        Long endTime = time.getEndTimeInLong();
        QueryBuilder queryBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.matchQuery("PROVIDER_ID", providerID))
                .must(QueryBuilders.matchQuery("IS_PRIMARY", true))
                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));
        // Without a start time the range clause is left out, and only the choice of indices limits
        // the time covered.
        if (startTime != null) {
            queryBuilder = ((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
        }
		try {
		    // When PMP filtering applies, the query is wrapped so that both it and the PMP
		    // criteria must match. If building the criteria throws, the unfiltered query is used
		    // instead.
		    if(ActivityUtil.filterSessionViaPMP() && ActivityUtil.getProviderType(providerID)==1) {
		    	queryBuilder = new BoolQueryBuilder().must(queryBuilder)
														.must(ActivityUtil.getPMPSessionFilteringCriteria(time));
		    }
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Error occurred during fetching pmp session filter criteria {0}",ex.getMessage());
			ex.printStackTrace();
		}
        Client client = Node.getClient();
        // Archived corr_ indices for the range, given in seconds, are restored before the search
        // so their documents can be found.
        ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong() / 1000, time.getEndTimeInLong() / 1000, true, "corr_");

        SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, time))
                .setQuery(queryBuilder)
                .setScroll(TimeValue.timeValueMillis(CorrConfigInfo.ES_SCROLL_TIME))
                .setSize(CorrConfigInfo.ES_SCROLL_SIZE)
                .execute()
                .actionGet();

        List<Map<String, Object>> responseList = new ArrayList<>();

        // The first page is added before the first scroll call. The loop stops at the first page
        // with no hits, which adds nothing, so each hit is collected exactly once.
        do {
            responseList.addAll(CorrelationUtil.getListFromSearchResponse(response));
            response = client.prepareSearchScroll(response.getScrollId())
                    .setScroll(TimeValue.timeValueMillis(CorrConfigInfo.ES_SCROLL_TIME))
                    .execute()
                    .actionGet();
        } while (response.getHits().getHits().length != 0);

        try {
            long totalLength = 0;
            // A TreeMap keeps buckets sorted by time, so DATA comes out in ascending order.
            TreeMap<Long, Long> timeMap = new TreeMap<>();
            totalLength = ActivityCustomDataHandler.fillActivityTrendData(responseList, interval, timeMap);
            JSONArray countMap = new JSONArray();
            timeMap.forEach((key, value) -> {
                countMap.put(new JSONArray().put(key).put(value));
            });
            activityTrend.put("DATA", countMap);
            activityTrend.put("TOTAL_LENGTH", totalLength);
            activityTrend.put("INTERVAL", interval);
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during Activity Graph Data fetch {0}", exp.getMessage());
        }
        return activityTrend;
    }

}
