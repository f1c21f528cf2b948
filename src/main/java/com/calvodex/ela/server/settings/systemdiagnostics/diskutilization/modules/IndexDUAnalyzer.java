/*
 * Computes disk usage for the index category and caches the last result across all instances. On a
 * server that is not the admin server, calcAndStore gathers the stats of all nodes once. It then
 * stores index usage attributes for each sub-category's location under ATTR_INFO. On the admin
 * server it delegates to ELADUUtil.calcAndStoreForCategory with this class's executor.
 * fetchCurrent serves the cache or recalculates for today's epoch. fetchTrend reads stored history
 * for the category ID.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.Index;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexDUAnalyzer extends Index implements ELADUInterface
{

	private static final Logger LOGGER = Logger.getLogger(IndexDUAnalyzer.class.getName());

	private long categoryID = ELADUUtil.getCategoryID("ELADUCategories", "CATEGORY_IMPLEMENTATION", this.getClass().getName());

	/**
	 * Static single-thread executor, used only on the admin-server path.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Static cache; null means no usable result and forces recalculation.
	 */
	private static JSONArray cacheLastCalculatedDiskSpace = null;

	@Override
	public JSONArray calcAndStore(long currentTime, List<Long> subCategoryIds)
	{
		JSONArray categoryInfo = new JSONArray();
		AtomicBoolean resetCache = new AtomicBoolean(false);

		// Non-admin servers compute index usage locally and never set the reset flag.
		if (!ServerDetailsBean.getInstance().isAdminServer())
		{
			// Fetched once before the loop, so all sub-categories are measured against the same
			// snapshot.
			JSONObject nodesStats = ELADUUtil.getAllESNodesStats();

			for (Long subCategoryId : subCategoryIds)
			{
				String location = ELADUUtil.getLocationFromSubCategoryId(subCategoryId);
				JSONObject catInfo = duCategoryInfo(subCategoryId);
				// The location derived from the sub-category ID selects which node data is stored.
				JSONObject indexInfo = ELADUUtil.storeIndexDUAttr(location, subCategoryId, categoryID, currentTime, nodesStats);
				catInfo.put("ATTR_INFO", indexInfo);

				categoryInfo.put(catInfo);
			}
		}
		else
		{
			// Only this delegated path can set resetCache to true.
			categoryInfo = ELADUUtil.calcAndStoreForCategory(executor, currentTime, subCategoryIds, categoryID, resetCache, this);
		}

		// True makes the class forget any earlier result rather than keep a stale one.
		if (resetCache.get())
		{
			resetCache();
		}
		else
		{
			cacheLastCalculatedDiskSpace = categoryInfo;
		}

		return categoryInfo;
	}

	public static void resetCache()
	{
		cacheLastCalculatedDiskSpace = null;
	}

	@Override
	public JSONObject duCategoryInfo(Long subCategoryId)
	{
		return super.getCategoryInfo(subCategoryId);
	}

	@Override
	public JSONObject fetchCurrent(List<Long> subCategoryIds)
	{
		JSONObject duDetails = new JSONObject();

		try
		{
			// A non-null cache is returned regardless of the sub-category IDs requested.
			if (cacheLastCalculatedDiskSpace != null)
			{
				duDetails.put("CATEGORY_PARTITION", cacheLastCalculatedDiskSpace);
			}
			else
			{
				long currentTime = TimeUtil.getTodayEpoch();
				duDetails.put("CATEGORY_PARTITION", calcAndStore(currentTime, subCategoryIds));
			}
		}
		catch (JSONException jex)
		{
			LOGGER.log(Level.WARNING, "Exception occurred in fetchIndexDUCurrent", jex);
		}

		return duDetails;
	}

	@Override
	public JSONObject fetchTrend(List<Long> subCategoryIds, long[] startAndEndTime)
	{
		return ELADUUtil.fetchTrend("LOCATION_SPACE", categoryID, subCategoryIds, startAndEndTime);
	}

}
