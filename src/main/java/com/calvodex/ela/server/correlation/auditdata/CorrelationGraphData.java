package com.calvodex.ela.server.correlation.auditdata;

import com.adventnet.ds.query.Range;
import com.adventnet.la.TimePack;
import com.calvodex.ela.server.correlation.common.data.CommonDataHelper;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>CorrelationGraphData</code> is used to build Correlation graph data.
 */

public class CorrelationGraphData {

	private static final Logger LOGGER = Logger.getLogger(CorrelationUtil.class.getName());

	/**
	 * Public method to fetch Histogram data for each rule
	 * Parameters :
	 * @param ruleID  - Rule ID to get Histogram data for specific rule.
	 * @param time  - time pack to get data from the respective indices.
	 * @param interval - histogram interval
	 * Returns  - Histogram data of the rule ID.
	 */
	@Deprecated
	public static JSONObject getCorrelationTrendGraphData(Long ruleID, TimePack time, long interval) {

		JSONObject correlationTrend = new JSONObject();

		Long startTime = time.getStartTimeInLong();
		Long endTime = time.getEndTimeInLong();

		QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.matchQuery("RULE_ID", ruleID))
				.must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));

		// When both bounds are set, a document must have both its history start and its end inside
		// the window.
		if (startTime != null) {
			((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_START_TIME").from(startTime).to(endTime));
		}
		if (endTime != null) {
			((BoolQueryBuilder) queryBuilder).must(QueryBuilders.rangeQuery("HISTORY_END_TIME").from(startTime).to(endTime));
		}

		Client client = Node.getClient();

		// Archived corr_ indices for the window are restored before the search so that they can be
		// queried. The bounds are converted from milliseconds to seconds.
		ArchiveManager.unArchiveIndices(client, time.getStartTimeInLong() / 1000, time.getEndTimeInLong() / 1000, true, "corr_");
		
		String intervalString = getHistogramString(interval);

		ValuesSourceAggregationBuilder builder = AggregationBuilders.dateHistogram("HISTOGRAM")
				.field("HISTORY_END_TIME").dateHistogramInterval(new DateHistogramInterval(intervalString))
				.timeZone(DateTimeZone.forID(time.getTimeZone().getID()));

		SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, time))
				.setQuery(queryBuilder).setFetchSource(new String[] { "HISTORY_END_TIME" }, null)
				.addAggregation(builder).setSize(0).execute().actionGet();

		Long total = response.getHits().getTotalHits();
		Histogram histogram = (Histogram) response.getAggregations().get("HISTOGRAM");

		Map<Long, Long> histogramMap = new HashMap<>();
		JSONArray countMap = new JSONArray();
		for (Histogram.Bucket bucket : histogram.getBuckets()) {
			DateTime key = (DateTime) bucket.getKey();
			Long timeVal = key.getMillis();
			Long count = (long) bucket.getDocCount();
			// Empty buckets are skipped, so the graph shows gaps rather than zero points. Each
			// point is [bucket start in ms, count].
			if (count > 0) {
				histogramMap.put(timeVal, count);
				countMap.put(new JSONArray().put(timeVal).put(count));
			}
		}
		try {
			correlationTrend.put("DATA", countMap);
			correlationTrend.put("TOTAL_LENGTH", total);
			correlationTrend.put("INTERVAL", interval);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return correlationTrend;
	}

	/**
	 * Method to get Histogram interval specific string from the given time interval (in ms())
	 * Parameter :
	 * @param interval  - Histogram Time Interval in milliseconds.
	 * Returns  - String format of the histogram interval.
	 */
	public static String getHistogramString(long interval) {
		String intervalString = "1s";
		String[] intervalSuffix = { "1y", "1M", "1d", "1h", "1m", "1s" };
		long[] histogramArray = { 31536000000L, 2678400000L, 86400000L, 3600000L, 60000L, 1000L };
		for (int i = 0; i < histogramArray.length; i++) {
			// Only exact matches are mapped. For example, 86400000 gives "1d", but 7200000 (two
			// hours) falls back to "1s". A month is taken as 31 days (2678400000) and a year as
			// 365 days.
			if (interval == histogramArray[i]) {
				intervalString = intervalSuffix[i];
				break;
			}
		}
		return intervalString;
	}

	/**
	 * Method to get Correlation and Activities Overview data to draw graph
	 * Parameter :
	 * @param time  - Time Pack to get the data's between the timerange
	 * @param locale  - User account locale.
	 * @param userID  - User ID used to fetch the overview data.
	 * @param requestInfo - User Request details.
	 * Returns  - Graph data JSON Object.
	 */
	@Deprecated
	public static JSONObject getCorrelationOverviewGraphData(TimePack time, Locale locale, Long userID,
			JSONObject requestInfo) {
		Map<Long, JSONObject> corrOverviewData = null;
		Map<Long, JSONObject> activityOverview = null;
		// Each source is fetched only when its flag is set. Otherwise its map stays null when
		// passed to mergeResults.
		if (requestInfo.optBoolean("IS_CORRELATION")) {
			corrOverviewData = CorrelationUtil.getOverviewData(time, new Range(1, 10), locale, false, userID);
		}
		if (requestInfo.optBoolean("IS_ACTIVITY")) {
			activityOverview = ActivityUtil.getOverviewData(time, new Range(1, 10), locale, false, userID);
		}
		Set<JSONObject> recentData = CommonDataHelper.mergeResults(corrOverviewData, activityOverview, true);
		JSONObject graphData = new JSONObject();
		JSONArray ruleIDs = new JSONArray();
		JSONArray ruleNames = new JSONArray();
		JSONArray hitCount = new JSONArray();
		// At most ten merged entries are kept. The three arrays are parallel, so index i in each
		// describes the same entry.
		recentData.stream().limit(10).forEach(data -> {
			try {
				JSONObject ruleIdentifier = new JSONObject();
				ruleIdentifier.put("ID", data.getLong("RULE_ID"));
				Integer type = data.getInt("TYPE");
				// type 2 entries carry the system-generated and windows-default flags
				if (type == 2) {
					ruleIdentifier.put("IS_SYSTEMGENERATED", data.getBoolean("IS_SYSTEMGENERATED"));
					ruleIdentifier.put("IS_WINDOWS_DEFAULT", data.getBoolean("IS_WINDOWS_DEFAULT"));
				}
				ruleIdentifier.put("TYPE", data.getLong("TYPE"));
				ruleIDs.put(ruleIdentifier);
				// A missing RULE_NAME is stored as null rather than failing the entry.
				ruleNames.put(data.optString("RULE_NAME", null));
				hitCount.put(data.getLong("HITS"));
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		});
		try {
			graphData.put("primaryKeyList", ruleIDs).put("xList", ruleNames).put("yList", hitCount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return graphData;
	}
}
