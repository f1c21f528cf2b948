/*
 * Recommends archive disk space by scaling measured daily archive usage over the retention period.
 * The scale is the ratio of configured event rates to observed rate trends, each weighted by log
 * type. Usage, trends and chart data come from a static cache that
 * populateArchiveRecommendationCache rebuilds when it is absent or was calculated before
 * getTodayEpoch. Chart data and daily usage are always returned when the cache is available, but
 * the size is filled in only when some archive configuration is enabled.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.ResourceDataHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class DiskSpaceRecommender extends BaseResourceRecommender{

	private static final Logger LOGGER= Logger.getLogger(DiskSpaceRecommender.class.getName());	
	//Cached archive usage and EPS trend, recalculated once it is older than today's midnight.
	private static JSONObject archiveRecommendationCache = null;
	
	DiskSpaceRecommender(HashMap<String, Long> params){
		super(params);
	}

	@Override
	public JSONObject getRecommendation() {
		JSONObject recommendation = new JSONObject();
		// This 0 stays when archiving is disabled or any step below throws.
		recommendation.put("RECOMMENDATION", 0);
		try {
			// A missing ARCHIVE_RETENTION_DAYS key throws on unboxing, and the catch then answers
			// with empty chart data and zero usage.
			long archiveRetentionDays = resParams.get("ARCHIVE_RETENTION_DAYS");
			if(archiveRecommendationCache == null) {
				// If the rebuild fails with DataAccessException the cache stays null, so the reads
				// below throw and the catch path answers.
				populateArchiveRecommendationCache();				
			} else {
				long calculatedTime = archiveRecommendationCache.getLong("CALCULATED_TIME");
				long todayMidnightTime = TimeUtil.getTodayEpoch();
				if(calculatedTime < todayMidnightTime)
					populateArchiveRecommendationCache();
			}
			if(isArchiveEnabled()) {
				long archiveUsage = archiveRecommendationCache.getLong("USAGE");
				double winEPSTrend = archiveRecommendationCache.getDouble("WINDOWS_EPS");
				double syslogEPSTrend = archiveRecommendationCache.getDouble("SYSLOG_EPS");
				double otherLogEPSTrend = archiveRecommendationCache.getDouble("OTHERLOGS_EPS");
				// The trend is weighted 6 for Windows, 3 for syslog and 4 for other logs, to
				// compare with the configured units computed next.
				double epsTrendInCommonUnit = ((winEPSTrend * 6) + (syslogEPSTrend * 3) + (otherLogEPSTrend * 4));				
				double epsInCommonUnit = (resParams.get("windowsEPS") * 6) + (resParams.get("type1EPS") * 1) + (resParams.get("type2EPS") * 2) + (resParams.get("type3EPS") * 3) + (resParams.get("type4EPS") * 4) + (resParams.get("otherLogsEPS") * 4);
				// Both zero guards replace 0 with 1, so the division below never divides by zero.
				if(epsInCommonUnit == 0) 
					epsInCommonUnit = 1;
				if(epsTrendInCommonUnit == 0)
					epsTrendInCommonUnit = 1;
				// Example: 10 GB/day usage, 30 days, 200 configured units and 100 trend units give
				// 600 GB; the 30% margin makes 780 GB.
				long recommended = (long)(((archiveUsage * archiveRetentionDays) * epsInCommonUnit) / epsTrendInCommonUnit);
				recommended = (long)(recommended + (recommended * 0.3));
				// Any result below 150 GiB is raised to 150 GiB.
				if(recommended < 150L * 1024L * 1024L * 1024L)
					recommended = 150L * 1024L * 1024L * 1024L;
				recommendation.put("RECOMMENDATION", recommended);				
			} 
			recommendation.put("CHART_DATA",  archiveRecommendationCache.getJSONObject("CHART_DATA"));
			recommendation.put("ARCHIVE_USAGE_PER_DAY", archiveRecommendationCache.get("USAGE"));
		} catch (Exception e) {
			recommendation.put("CHART_DATA",  new JSONObject());
			recommendation.put("ARCHIVE_USAGE_PER_DAY", 0L);
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		
		return recommendation;
	}

	public static void populateArchiveRecommendationCache() {
		try {
			// The cache is cleared first, so a DataAccessException leaves it null and the next
			// call rebuilds it.
			resetCache();
			archiveRecommendationCache = new JSONObject();
			JSONObject archive = ResourceDataHandler.getArchiveUsage();
			long archiveUsage = (Long) archive.get("USAGE");
			long fromTime = (Long) archive.get("FROM_TIME");
			JSONArray collectedDates = (JSONArray) archive.get("COLLECTED_DATES");
			double winEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.WINDOWS, new long[] {LCCommonDataProvider.getNativeCollectorTypeID()}, fromTime, collectedDates);
			double remoteWinEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.WINDOWS, new long[] {LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, fromTime, collectedDates);
			double syslogEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.SYSLOGS, new long[] {LCCommonDataProvider.getNativeCollectorTypeID(), LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, fromTime, collectedDates);
			double otherLogEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.OTHERLOGS, new long[] {LCCommonDataProvider.getJdkCollectortypeID(), LCCommonDataProvider.getNativeCollectorTypeID()}, fromTime, collectedDates);
			// Windows adds local and remote native collector trends. The syslog query covers both
			// native collector types in one call, and other logs cover the JDK and local native
			// collectors.
			archiveRecommendationCache.put("WINDOWS_EPS", (winEPSTrend + remoteWinEPSTrend))
									  .put("SYSLOG_EPS", syslogEPSTrend)
									  .put("OTHERLOGS_EPS", otherLogEPSTrend);		
			archiveRecommendationCache.put("USAGE", archiveUsage);
			// This is the current instant, so the freshness check keeps the cache until
			// getTodayEpoch moves past it.
			archiveRecommendationCache.put("CALCULATED_TIME", new Date().getTime());
			archiveRecommendationCache.put("CHART_DATA", archive.getJSONObject("CHART_DATA"));
			
		} catch (DataAccessException e) {
			archiveRecommendationCache = null;
			LOGGER.log(Level.INFO, "Exception in populateArchiveRecommendationCache() ", e);
		}
	}
	
	public static void resetCache() {
		archiveRecommendationCache = null;
	}
	
	/**
	 * Returns true as soon as any sorted configuration has archiving enabled; an empty list gives
	 * false.
	 */
	public static boolean isArchiveEnabled() {
		List<ArchiveConfiguration> config = Container.getConfigsSorted();
		for(ArchiveConfiguration eachConfig : config) {
			if(eachConfig.isArchivingEnabled()) {
				return true;
			}
		}
		return false;
	}
}
