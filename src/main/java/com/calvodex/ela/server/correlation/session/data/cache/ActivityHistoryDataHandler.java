/*
 * Keeps, per provider ID, a size-bounded Guava LoadingCache that maps an initiator doc ID to an
 * activity-history row, with Elasticsearch as the fallback source. storeActivityHistoryData
 * creates a provider's cache on first use and stores a trimmed copy of the row. Reads go through
 * that cache, whose loader runs the same ES search used when a provider has no cache at all. The
 * single instance returned by getInstance holds this map for the whole process.
 */
package com.calvodex.ela.server.correlation.session.data.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.zoho.za.dae.elastic.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Handles the storage, retrieval or deletion of activity history rows.
 * <div>
 * Cache and ES Indexing are used to manage the Activity History Row Data .
 * </div>
 */
public class ActivityHistoryDataHandler {

	private static final Logger LOGGER = Logger.getLogger(ActivityHistoryDataHandler.class.getName());

	private static final ActivityHistoryDataHandler INSTANCE = new ActivityHistoryDataHandler();

	/**
	 * Being a ConcurrentHashMap, its computeIfAbsent in storeActivityHistoryData builds each
	 * provider's cache only once, even under concurrent stores.
	 */
	private Map<Long, LoadingCache<String, Map>> historyMap;

	private ActivityHistoryDataHandler() {
		this.historyMap = new ConcurrentHashMap<Long, LoadingCache<String, Map>>();
	}

	public static ActivityHistoryDataHandler getInstance() {
		return INSTANCE;
	}

	public void storeActivityHistoryData(Long providerID, String docID, Map row) {
		LoadingCache<String, Map> cache = this.historyMap.computeIfAbsent(providerID, k -> {
			return prepareLoadingCache(providerID);
		});
		// The cached value is a fresh five-field copy, so later changes to the caller's row are
		// not seen through the cache. Unlike rows loaded from ES, it carries PROVIDER_ID but no
		// DOC_ID or HISTORY_END_TIME.
		cache.put(docID, prepareFreshRow(row));
	}

	public Map getActivityHistoryData(Long providerID, String initiatorDocID) {
		try {
			// A provider with no cache makes historyMap.get return null; the resulting
			// NullPointerException reaches the catch, which queries ES directly without filling
			// any cache. On a cache miss the loader runs instead. If the loader returns null,
			// Guava throws, so the same ES search runs a second time and null is returned.
			return this.historyMap.get(providerID).get(initiatorDocID);
		} catch (Exception exp) {
			return fetchActivityHistoryFromES(initiatorDocID, providerID);
		}
	}

	public Map getAndRemoveActivityHistoryData(Long providerID, String initiatorDocID) {
		try {
			// The row is read, and loaded from ES on a miss, before it is invalidated. The caller
			// therefore gets the row while the entry is gone afterwards; the two steps are
			// separate calls.
			Map hist = this.historyMap.get(providerID).get(initiatorDocID);
			this.historyMap.get(providerID).invalidate(initiatorDocID);
			return hist;
		} catch (Exception exp) {
			return fetchActivityHistoryFromES(initiatorDocID, providerID);
		}
	}

	public void removeActivityHistoryData(Long providerID, String initiatorDocID) {
		try {
			// A provider with no cache throws NullPointerException here, and that exception is
			// only logged at FINER.
			this.historyMap.get(providerID).invalidate(initiatorDocID);
		} catch (Exception exp) {
			LOGGER.log(Level.FINER, "Unable to remove ActivityHistoryData from cache for providerID "+ providerID + " and initiatorDocID " + initiatorDocID);
		}
	}

	private LoadingCache<String, Map> prepareLoadingCache(Long providerID) {
		// The entry limit is read from CorrConfigInfo once per provider, when that provider's
		// cache is built.
		return CacheBuilder.newBuilder().maximumSize(CorrConfigInfo.getDefault_activity_history_cache_entry_count()).build(new CacheLoader<String, Map>() {
			@Override
			public Map load(String docID) {
				return fetchActivityHistoryFromES(docID, providerID);
			}
		});
	}

	private Map prepareFreshRow(Map parentRow) {
		Map newRow = new HashMap();
		newRow.put("HISTORY_ID", parentRow.get("HISTORY_ID"));
		newRow.put("PROVIDER_ID", parentRow.get("PROVIDER_ID"));
		newRow.put("HISTORY_START_TIME", parentRow.get("HISTORY_START_TIME"));
		newRow.put("IS_PRIMARY", parentRow.get("IS_PRIMARY"));
		newRow.put("STATUS", parentRow.get("STATUS"));
		return newRow;
	}

	private Map fetchActivityHistoryFromES(String docID, Long providerID) {
		LOGGER.log(Level.FINER, "No Cache hit. Loading history row from DB");
		try {
			// With no index named, the search runs across every index the client can reach.
			// ignoreUnmapped keeps indices without the nested INITIATORS_INFO field from failing
			// the query.
			SearchResponse response = Node.getClient().prepareSearch()
					.setFetchSource(new String[] { "HISTORY_ID", "HISTORY_START_TIME", "HISTORY_END_TIME", "STATUS", "IS_PRIMARY" }, null)
					.setQuery(QueryBuilders.boolQuery()
							.must(new NestedQueryBuilder("INITIATORS_INFO",
									QueryBuilders.boolQuery()
									.must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_ID", docID)).must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_TYPE",
											"ActivityInitiatorDocID")),
									ScoreMode.None).ignoreUnmapped(true))
							.must(QueryBuilders.matchQuery("PROVIDER_ID", providerID))
							.must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
					.execute().get();
			// No hit gives null, and so does any exception, through the catch below.
			if (response.getHits().totalHits <= 0) return null;
			Map<String, Object> activityHistoryMap = response.getHits().getAt(0).getSourceAsMap();
			// DOC_ID is added so the row carries the key it was looked up by. PROVIDER_ID is not
			// among the fetched fields.
			activityHistoryMap.put("DOC_ID", docID);
			return activityHistoryMap;
		} catch (Exception exp) {
			LOGGER.log(Level.WARNING, "Cant fetch ROW in case of Cache miss in Activity history cache for docID {0}. Exception = {1}", new Object[] { docID, exp });
		}
		return null;
	}

	public void wipeHistory() {
		// cleanUp only performs Guava's pending maintenance, such as evicting entries over the
		// size limit. It does not invalidate live entries, and every provider cache stays in the
		// map.
		this.historyMap.forEach((providerID, loadingCache) -> loadingCache.cleanUp());
	}

	@Deprecated
	public Map<Long, LoadingCache<String, Map>> getHistoryMap() {
		return historyMap;
	}
}
