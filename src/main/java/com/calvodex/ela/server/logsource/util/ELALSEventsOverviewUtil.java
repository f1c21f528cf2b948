/*
 * Counts indexed log events per application id (APPID) in Elasticsearch over a time window and
 * shapes the counts into overview table rows. getLogIndexCount restores archived indices for the
 * window, then searches the indices in range by time, optional id list and a query string,
 * aggregating on APPID by count. getDefaultSortedData maps each id to its count.
 * getNonDefaultSortedData pages the buckets with applyOffsetAndLimit, and fillMissingEntries then
 * pads the page with permitted ids that had no events, taken from ELAConfiguredLogFormats in host
 * display-name order.
 */
package com.calvodex.ela.server.logsource.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELALSEventsOverviewUtil{

	public static final String APP_ID_LABEL = "APPID";
	public static final String APP_ID_EMBER_COLUMN_LABEL = "ELAConfiguredLogFormats_FORMAT_CONFIG_ID";
	public static final String TOTAL_COUNT_LABLE="_TOTAL_COUNT";
	
	public static JSONObject getDefaultSortedData(String date, TimeZone timeZone, String appids, String query, String range, Boolean isAsc) throws JSONException {
		JSONObject result = new JSONObject();
		// The fixed query string keeps only events whose FORMATID field is non-empty.
		SearchResponse response = getLogIndexCount(date, timeZone, appids, "(FORMATID:/.+/)", range, isAsc);
		if (response != null && response.getAggregations() != null) {
			Terms agg = response.getAggregations().get(APP_ID_LABEL);
			for (Terms.Bucket buc : agg.getBuckets()) {
				JSONObject rowJsonObject = new JSONObject();
				// Counts are stored as strings, giving for example {"12":{"_TOTAL_COUNT":"340"}}.
				// A JSONObject does not keep the aggregation's count order.
				rowJsonObject.put(TOTAL_COUNT_LABLE, String.valueOf(buc.getDocCount()));
	    		result.put(buc.getKeyAsString() , rowJsonObject);
	    	}
		}
		return result;
	}

	public static JSONArray getNonDefaultSortedData(String date, TimeZone timeZone, String deviceIds,String query, String range, boolean isAsc, int offset, int limit) throws DataAccessException, JSONException{
		SearchResponse response = getLogIndexCount(date, timeZone, deviceIds, "(FORMATID:/.+/)", APP_ID_LABEL, isAsc);
		List<JSONObject> appDetails = new ArrayList<JSONObject>();
		// Collects the ids that had at least one event. Bucket keys are parsed as Long, so they
		// must be numeric.
		List<Long> appsWithNonzeroCount = new ArrayList<Long>();
		if (response != null && response.getAggregations() != null) {
			Terms agg = response.getAggregations().get(APP_ID_LABEL);
			for (Terms.Bucket buc : agg.getBuckets()) {
				JSONObject rowJsonObject = new JSONObject();
				rowJsonObject.put(TOTAL_COUNT_LABLE, String.valueOf(buc.getDocCount()));
				rowJsonObject.put(APP_ID_EMBER_COLUMN_LABEL, buc.getKeyAsString());
				appDetails.add(rowJsonObject);
				appsWithNonzeroCount.add(Long.valueOf(buc.getKeyAsString()));
			}
		}
		// Buckets already arrive ordered by event count from the aggregation, so paging needs no
		// sort here.
		JSONArray sortedWithLimit = applyOffsetAndLimit(appDetails, isAsc, offset, limit);
		List<Long> allowedApps = JSONUtil.toLongList(new JSONArray(deviceIds));
		// What remains are permitted ids with no events in the window. These are placed after or
		// before the counted rows, depending on sort direction.
		allowedApps.removeAll(appsWithNonzeroCount);
		return fillMissingEntries(sortedWithLimit, allowedApps, appDetails.size(), isAsc, offset, limit);

	}

	public static SearchResponse getLogIndexCount(String date, TimeZone timeZone, String deviceIds,
												   String extraCritera, String range, Boolean isAsc) throws JSONException {
		HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
		String aggField = "APPID";
		// The date parameter is a JSON object with startDate and endDate in epoch milliseconds.
		// Archive restore and index selection take seconds, while the TIME filter uses the
		// milliseconds directly.
		JSONObject dateObject = new JSONObject(date);
		long fromMills = dateObject.getLong("startDate");
		long toMills = dateObject.getLong("endDate");

		// Archived indices for the window are restored first, so the index selection and search
		// below can see them.
		ArchiveManager.unArchiveIndices(Node.getClient(), fromMills/1000, toMills/1000, true, "logs_");

		HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, fromMills/1000, toMills/1000);
		String[] selIndices = selIndicesSet.toArray(new String[selIndicesSet.size()]);

		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery("TIME").from(fromMills).to(toMills);
		BoolQueryBuilder  resultQueryBuilder = QueryBuilders.boolQuery().must(timeRangeQueryBuilder);

		// A null id list leaves the search unrestricted by application. Otherwise the inner bool's
		// single should clause requires APPID to match one of the ids.
		if (deviceIds != null) {
			BoolQueryBuilder accessConstrainQuery = QueryBuilders.boolQuery();
			accessConstrainQuery.should(QueryBuilders.termsQuery("APPID", JSONUtil.toStringArray(new JSONArray(deviceIds))));
			resultQueryBuilder.must(accessConstrainQuery);
		}

		if (extraCritera != null && !extraCritera.trim().isEmpty()) {
			QueryBuilder criteriaQuery = QueryBuilders.queryStringQuery(extraCritera).allowLeadingWildcard(true).analyzeWildcard(true);
			resultQueryBuilder.must(criteriaQuery);
		}

		AggregationBuilder aggregations = null;
		if(aggField != null) {
			// At most 10000 id buckets are returned, ordered by document count, ascending when
			// isAsc is true.
			aggregations = ((TermsAggregationBuilder) AggregationBuilders.terms(aggField).field(aggField)).size(10000).order(Terms.Order.count(isAsc));
		}

		Client client = Node.getClient();
		SearchResponse response =  client.prepareSearch(selIndices).setQuery(resultQueryBuilder).addAggregation(aggregations).execute().actionGet();
		return response;
	}
	
	public static JSONArray applyOffsetAndLimit(List<JSONObject> sortedTableDetails, boolean isAscending, int offset, int limit) {
		JSONArray sortedArray = new JSONArray();
		// Descending pages treat offset as 1-based. Offset 1 with limit 10 takes rows 0 to 9 and
		// offset 11 takes rows 10 to 19, stopping early when the list runs out.
		if(!isAscending) { 
			int startsFrom = Math.max(offset-1, 0);
			int count = 0;
			for(int i=startsFrom; i<(offset+limit) && i<sortedTableDetails.size() && count<limit; i++, count++) { // Display next page
				sortedArray.put(sortedTableDetails.get(i));
			}
		}else { // Display last page
			for(JSONObject sortedTableDetail : sortedTableDetails) {
				sortedArray.put(sortedTableDetail);
			}
		}
		return sortedArray;
	}

	/**
	 * Pads a page with permitted ids that had no events, read from ELAConfiguredLogFormats joined
	 * to Hosts and ordered by host display name. Each padded row carries only its FORMAT_CONFIG_ID
	 * and no count.
	 */
	public static JSONArray fillMissingEntries(JSONArray sortedTableDetails, List<Long> allowedIDs, int numberOfIDsWithData, boolean isAscending, int offset, int limit) throws DataAccessException, JSONException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));

			selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[] { "DEVICE_ID" },new String[] { "HOST_ID" }, 1));

			selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), allowedIDs.toArray(new Long[allowedIDs.size()]), 8));
			if(!isAscending) {
				// In descending order, zero-count rows come after all counted rows, so they are
				// needed only when counted rows left the page short. They start at offset minus
				// the counted ids: with 25 counted ids, limit 10 and offset 21, the page holds
				// rows 20 to 24 and padding starts at zero-count row 0, adding five more.
				if(sortedTableDetails.length()<limit) { // No of events to be displayed is limit'ed
					int startsFrom = Math.max(offset-numberOfIDsWithData, 0);

					selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", false));
						selectQuery.setRange(new Range(startsFrom, limit));
					DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
					if(!dataObject.isEmpty()) {
						Iterator<?> iterator= dataObject.getRows("ELAConfiguredLogFormats");
						while(iterator.hasNext() && sortedTableDetails.length()<limit) {
							Row deviceRow = (Row)iterator.next();
							JSONObject resultObject = new JSONObject();
								resultObject.put("ELAConfiguredLogFormats_FORMAT_CONFIG_ID", deviceRow.get("FORMAT_CONFIG_ID").toString());
							sortedTableDetails.put(resultObject);
						}
					}
				}
			}else {
					// In ascending order, zero-count rows sort first, so the page starts with
					// them. totalCount, the number of zero-count ids, marks where the counted rows
					// begin.
					selectQuery.addSortColumn(new SortColumn("Hosts", "DISPLAY_NAME", true));
				long totalCount = DBUtil.getTotalCount(selectQuery);

				selectQuery.setRange(new Range(offset, limit));
				DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
				JSONArray tempTableDetails = new JSONArray();
				if(!dataObject.isEmpty()) {
					Iterator<?> iterator= dataObject.getRows("ELAConfiguredLogFormats");
					while(iterator.hasNext() && tempTableDetails.length()<limit) {
						Row row = (Row)iterator.next();
						JSONObject resultObject = new JSONObject();
							resultObject.put("ELAConfiguredLogFormats_FORMAT_CONFIG_ID", row.get("FORMAT_CONFIG_ID").toString());
						tempTableDetails.put(resultObject);
					}
				}
				// Counted rows fill the remaining slots. Once offset passes the zero-count rows,
				// the loop skips offset-totalCount-1 counted rows, so with 8 zero-count ids and
				// offset 11 it starts at the third counted row.
				for(long i=(offset > totalCount)?(offset-totalCount-1):0; i<sortedTableDetails.length() && tempTableDetails.length() < limit; i++) {
					tempTableDetails.put(sortedTableDetails.get((int)i));
				}
				// The padded page replaces the counted list, so zero-count rows lead the result.
				sortedTableDetails = tempTableDetails;
			}
		return sortedTableDetails;
	}

}
