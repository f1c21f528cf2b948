/*
 * Estimates the disk space needed for search indexes and whether to split the load across nodes or
 * managed servers. populateIndexRecommendation fills a static JSON cache with daily raw index
 * usage and per-format EPS trends from past data, stamped with the time it was built.
 * getRecommendation rebuilds that cache when it is missing or was built before today, scales the
 * cached usage by the ratio of the supplied EPS load to the trend load, then adds split counts.
 * The cache is shared by every instance and is cleared by resetCache.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.recommendation;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.ResourceDataHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class IndexSpaceRecommender extends BaseResourceRecommender {

    private static final Logger LOGGER = Logger.getLogger(IndexSpaceRecommender.class.getName());

    /**
     * Shared by all instances; holds RAW_USAGE, WINDOWS_EPS, SYSLOG_EPS, OTHERLOGS_EPS,
     * CALCULATED_TIME and NOT_ENOUGH_TREND_DATA, or null when not built or when building failed.
     */
    private static JSONObject indexRecommendationCache = null;

    IndexSpaceRecommender(HashMap<String, Long> params) {
        super(params);
    }

    @Override
    public JSONObject getRecommendation() {
        JSONObject recommendation = new JSONObject();
        // Set first so the zero result survives if any later step throws into the catch block.
        recommendation.put("RECOMMENDATION", 0);
        try {

            if (indexRecommendationCache == null)
                populateIndexRecommendation();
            else {
                long calculatedTime = indexRecommendationCache.getLong("CALCULATED_TIME");
                long todayMidnightTime = TimeUtil.getTodayEpoch();
                // Rebuilds at most once per day: a cache stamped earlier than the value
                // TimeUtil.getTodayEpoch returns is refreshed.
                if (calculatedTime < todayMidnightTime)
                    populateIndexRecommendation();
            }

            // These resParams keys must be present; a missing one unboxes null and lands in the
            // catch block.
            long retentionDays = resParams.get("INDEX_RETENTION_DAYS");
            long zipIndexAfter = resParams.get("ZIP_INDEX_AFTER_DAYS");
            double compressionRatio = 1.445;

            double rawConfigUsagePerDay = indexRecommendationCache.getDouble("RAW_USAGE");
            // Days after zipping are charged at the raw rate divided by 1.445, e.g. 1445 raw per
            // day becomes 1000.
            double esArchiveUsagePerDay = rawConfigUsagePerDay / compressionRatio;

            double winEPSTrend = indexRecommendationCache.getDouble("WINDOWS_EPS");
            double syslogEPSTrend = indexRecommendationCache.getDouble("SYSLOG_EPS");
            double otherLogEPSTrend = indexRecommendationCache.getDouble("OTHERLOGS_EPS");

//            Weighted EPS: windows x6, syslog x3, other logs x4

            double epsTrendInCommonUnit = (winEPSTrend * 6) + (syslogEPSTrend * 3) + (otherLogEPSTrend * 4);

            // The supplied load uses its own weights, syslog types 1 to 4 weighted 1 to 4, so it
            // can be compared with the weighted trend as a ratio.
            double epsInCommonUnit = (resParams.get("windowsEPS") * 6)
                    + (resParams.get("type1EPS") * 1) + (resParams.get("type2EPS") * 2)
                    + (resParams.get("type3EPS") * 3) + (resParams.get("type4EPS") * 4)
                    + (resParams.get("otherLogsEPS") * 4);

            // Both zero guards keep the ratio below from dividing by zero or collapsing to zero.
            if (epsInCommonUnit == 0)
                epsInCommonUnit = 1;

            if (epsTrendInCommonUnit == 0)
                epsTrendInCommonUnit = 1;

            // Caps the zipped period at the retention period so the archived-days term cannot go
            // negative.
            if (zipIndexAfter > retentionDays)
                zipIndexAfter = retentionDays;

            // Example: raw 1445, zip after 7, retention 30 gives 1445 × 7 + 1000 × 23 = 33115; the
            // per-day values are truncated to long before multiplying.
            long recommended = ((long)rawConfigUsagePerDay * zipIndexAfter) + ((long)esArchiveUsagePerDay * (retentionDays - zipIndexAfter));

            // Scales usage seen under the trend load to the supplied load, e.g. double the
            // weighted EPS doubles the estimate.
            recommended = (long) (recommended * epsInCommonUnit / epsTrendInCommonUnit);

            //            Expected Growth
            recommended = (long) (recommended + (recommended * ((double)30.0 / 100)));
            // Floors the result at 150 × 1024³, in the same 1024-based units that the terabyte
            // conversion below assumes.
            if (recommended < 161061273600L)
                recommended = 161061273600L;

            recommendation.put("RECOMMENDATION", recommended);

            double recommendationInTB = ((double)recommended / 1024 / 1024 / 1024 / 1024);

            boolean nodeSplit = false, managedServerSplit = false;

            if (recommendationInTB > 1.5 && epsInCommonUnit <= 18000.0) {
                nodeSplit = true;
                // Rounds up to 1.5 TB nodes, e.g. 4 TB gives 2 plus 1 for the remainder, so 3
                // nodes.
                int nodeCount = (int) (recommendationInTB / 1.5);
                nodeCount += (recommendationInTB % 1.5) == 0 ? 0 : 1;
                recommendation.put("NODE_COUNT", nodeCount);
            }

            // Above 18000 weighted EPS, a managed server split is reported instead of a node
            // split.
            if (epsInCommonUnit > 18000.0) {
                managedServerSplit = true;
                int lowFlowServer = 0, normalFlowServer = 0, highFlowServer = 0;

                // Counts whole 18000-EPS high flow servers, e.g. 40000 gives 2 and leaves 4000 for
                // the checks below.
                highFlowServer = (int) (epsInCommonUnit / 18000.0);
                epsInCommonUnit = epsInCommonUnit % 18000.0;
                if (epsInCommonUnit > 9000.0) {
                    highFlowServer++;
                    epsInCommonUnit -= 18000.0;
                }
                if (epsInCommonUnit > 1800.0) {
                    epsInCommonUnit -= 9000.0;
                    normalFlowServer++;
                }

                if (epsInCommonUnit > 0)
                    lowFlowServer++;

                recommendation.put("LOW_FLOW", lowFlowServer);
                recommendation.put("NORMAL_FLOW", normalFlowServer);
                recommendation.put("HIGH_FLOW", highFlowServer);
                recommendation.put("TOTAL",lowFlowServer+normalFlowServer+highFlowServer);
            }

            recommendation.put("NOT_ENOUGH_TREND_DATA", indexRecommendationCache.getBoolean("NOT_ENOUGH_TREND_DATA"));
            recommendation.put("MANAGED_SERVER_SPLIT", managedServerSplit);
            recommendation.put("NODE_SPLIT", nodeSplit);

        } catch (Exception e) {
            // On any failure, including a null cache after a failed build, returns RECOMMENDATION
            // 0 with all three flags false.
            LOGGER.log(Level.INFO, e.getMessage(), e);
            recommendation.put("MANAGED_SERVER_SPLIT", false);
            recommendation.put("NODE_SPLIT", false);
            recommendation.put("NOT_ENOUGH_TREND_DATA", false);
        }
        return recommendation;
    }

    public static void populateIndexRecommendation() {
        try {
            // Clears the cache first, so callers never see a partly built or stale cache while
            // this runs.
            resetCache();
            indexRecommendationCache = new JSONObject();
            JSONObject index = ResourceDataHandler.getIndexUsage();
            // The casts require the boxed types Long, Double and Integer; any other type throws
            // and leaves the cache null.
            long fromTime = (long) index.get("FROM_TIME");
            double rawConfigUsagePerDay = (double) index.get("USAGE");
            int collectedDays = (int) index.get("COLLECTED_DAYS");

            double winEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.WINDOWS, new long[]{LCCommonDataProvider.getNativeCollectorTypeID()}, fromTime, null);
            // Windows trend adds native and remote collectors, and the sum is stored as
            // WINDOWS_EPS.
            double remoteWinEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.WINDOWS, new long[]{LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, fromTime, null);
            double syslogEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.SYSLOGS, new long[]{LCCommonDataProvider.getNativeCollectorTypeID(), LCCommonDataProvider.getRemoteNativeCollectorTypeID()}, fromTime, null);
            double otherLogEPSTrend = ELALFUtil.getLFTrendData(LogFormats.LogFormatType.OTHERLOGS, new long[]{LCCommonDataProvider.getJdkCollectortypeID(), LCCommonDataProvider.getNativeCollectorTypeID()}, fromTime, null);

            indexRecommendationCache.put("WINDOWS_EPS",(winEPSTrend+remoteWinEPSTrend))
                    .put("SYSLOG_EPS",syslogEPSTrend).put("OTHERLOGS_EPS",otherLogEPSTrend);

            indexRecommendationCache.put("RAW_USAGE", rawConfigUsagePerDay);
            indexRecommendationCache.put("CALCULATED_TIME", new Date().getTime());
            // Marks the trend as thin when usage was collected over seven days or fewer.
            indexRecommendationCache.put("NOT_ENOUGH_TREND_DATA", collectedDays <= 7);
        } catch (Exception e) {
            indexRecommendationCache = null;
            LOGGER.log(Level.INFO, "Exception in populateArchiveRecommendationCache() ", e);
        }
    }

    public static void resetCache() {
        indexRecommendationCache = null;
    }

}
