/*
 * Computes disk usage for the archive category and keeps the last result in a class-wide cache.
 * calcAndStore hands the work to ELADUUtil.calcAndStoreForCategory along with this class's
 * executor. Depending on a flag the helper can set, it then caches the result or clears the cache.
 * fetchCurrent serves the cache when present and otherwise recalculates for today's epoch.
 * fetchTrend reads history under the same category ID.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.Archive;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveDUAnalyzer extends Archive implements ELADUInterface
{
	private static final Logger LOGGER = Logger.getLogger(ArchiveDUAnalyzer.class.getName());

	/**
	 * Resolved by runtime class name each time an instance is built.
	 */
	private long categoryID = ELADUUtil.getCategoryID("ELADUCategories", "CATEGORY_IMPLEMENTATION", this.getClass().getName());

	/**
	 * One single-thread executor per class, shared by every instance.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Static, so shared by all instances; null makes the next fetchCurrent recalculate.
	 */
	private static JSONArray cacheLastCalculatedDiskSpace = null;

	@Override
	public JSONArray calcAndStore(long currentTime, List<Long> subCategoryIds)
	{
		// Out-parameter for the helper: true after the call means the result must not be cached.
		AtomicBoolean resetCache = new AtomicBoolean(false);

		JSONArray categoryInfo = ELADUUtil.calcAndStoreForCategory(executor, currentTime, subCategoryIds, categoryID, resetCache, this);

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
			LOGGER.log(Level.WARNING, "Exception occurred in fetchArchiveDUCurrent", jex);
		}

		return duDetails;
	}

	@Override
	public JSONObject fetchTrend(List<Long> subCategoryIds, long[] startAndEndTime)
	{
		return ELADUUtil.fetchTrend("LOCATION_SPACE", categoryID, subCategoryIds, startAndEndTime);
	}
}
