/*
 * Computes disk usage for the database category and caches the last result for the whole class.
 * When the DBType system property is "mssql", calcAndStore builds one entry per sub-category. Each
 * entry is the sub-category's info with MSSQL usage attributes for the current database name under
 * ATTR_INFO. For any other database type it uses the shared category helper with this class's
 * executor. fetchCurrent returns the cache or recalculates for today's epoch, and fetchTrend reads
 * stored history for the category ID.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.modules.Database;
import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseDUAnalyzer extends Database implements ELADUInterface
{

	private static final Logger LOGGER = Logger.getLogger(DatabaseDUAnalyzer.class.getName());

	/**
	 * Resolved from the runtime class name when each instance is created.
	 */
	private long categoryID = ELADUUtil.getCategoryID("ELADUCategories", "CATEGORY_IMPLEMENTATION", this.getClass().getName());

	/**
	 * Static single-thread executor, used only on the non-MSSQL path.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	private static JSONArray cacheLastCalculatedDiskSpace = null;

	@Override
	public JSONArray calcAndStore(long currentTime, List<Long> subCategoryIds)
	{

		JSONArray categoryInfo = new JSONArray();
		// Only the helper on the non-MSSQL path can set this flag.
		AtomicBoolean resetCache = new AtomicBoolean(false);


		if(System.getProperty("DBType").equals("mssql")){
			// Builds the array in sub-category order; an empty list yields an empty array, which
			// is still cached.
			for (Long subCategoryId : subCategoryIds){
				ELADUUtil.getLocationFromSubCategoryId(subCategoryId);
				JSONObject catInfo = duCategoryInfo(subCategoryId);
				JSONObject databaseInfo = ELADUUtil.calcAndStoreForMSSQLDUAttr(DataBaseHandlerFactory.getInstance().getDataBaseHandler().getDataBaseName(), subCategoryId, categoryID, currentTime);
				// Adds the stored MSSQL attributes to the category info object under ATTR_INFO.
				catInfo.put("ATTR_INFO", databaseInfo);
				categoryInfo.put(catInfo);
			}
		}else {
			categoryInfo = ELADUUtil.calcAndStoreForCategory(executor, currentTime, subCategoryIds, categoryID, resetCache, this);
		}

		// On the MSSQL path the flag stays false, so that result is always cached.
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

		// A non-null cache is returned as is, whatever sub-category IDs are passed.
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
			LOGGER.log(Level.WARNING, "Exception occurred in fetchDatabaseDUCurrent", jex);
		}

		return duDetails;
	}

	@Override
	public JSONObject fetchTrend(List<Long> subCategoryIds, long[] startAndEndTime)
	{
		return ELADUUtil.fetchTrend("LOCATION_SPACE", categoryID, subCategoryIds, startAndEndTime);
	}

}
