/*
 * Starts a full crunch followed by a dashboard graph and count refresh, guarded by a running flag
 * and a thread-local org time zone, and turns period keywords into a FROM/TO range map.
 */
package com.calvodex.dsp.casb.component.dashboard;

import com.calvodex.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchManager;
import com.calvodex.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchUtil;
import com.calvodex.dsp.casb.component.dashboard.count.CasbDashCountManager;
import com.calvodex.dsp.casb.component.dashboard.graph.CasbDashGraphManager;
import com.calvodex.dsp.casb.component.time.CasbOrgTimeZone;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbDashUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void runCrunchNow() throws Exception {
        try {
            CasbOrgTimeZone.setInThreadLocal();
            // Only starts work when the crunch status flag is not already set; otherwise it just
            // logs.
            if (!CasbUCrunchUtil.getCrunchStatus()) {
                CasbUCrunchUtil.setCrunchStatus(Boolean.TRUE);
                // The steps run in this order: crunch first, then graph data, then count data.
                CasbUCrunchManager.crunchAll();
                CasbDashGraphManager.fillDashGraphData();
                CasbDashCountManager.fillDashCountData();
            } else {
                LOGGER.info("Casb - Crunch Schedule Already Running");
            }
        } catch (Exception ex) {
            // Exceptions are logged at INFO and not rethrown, so callers see no failure from these
            // steps.
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        } finally {
            // Runs on every exit path, clearing the thread-local time zone and setting the status
            // flag back to FALSE.
            CasbOrgTimeZone.clearFromThreadLocal();
            CasbUCrunchUtil.setCrunchStatus(Boolean.FALSE);
        }
    }

    /**
     * Matches the keyword case-insensitively; null or any unlisted keyword throws, otherwise the
     * map holds "FROM" and "TO" Longs.
     */
    public static HashMap getTimePeriod(String inputParams) throws Exception {
        HashMap periodMap = new HashMap();
        Long startTime = null;
        Long endTime = null;
        if (inputParams == null) {
            throw new Exception("Empty TimePeriod String");
        }
        if (inputParams.equalsIgnoreCase("Yesterday")) {
            startTime = CasbCommonUtils.timeFloor(-1, true);
            endTime = CasbCommonUtils.timeCeil(-1, true);
        } else if (inputParams.equalsIgnoreCase("lastWeek")) {
            startTime = CasbCommonUtils.weekFloor(-1, true);
            endTime = CasbCommonUtils.weekCeil(-1, true);
        } else if (inputParams.equalsIgnoreCase("allTime")) {
            // "allTime" starts at 0 and ends at the same bound as "Yesterday".
            startTime = 0L;
            endTime = CasbCommonUtils.timeCeil(-1, true);
        } else if (inputParams.equalsIgnoreCase("current")) {
            startTime = 0L;
            // Milliseconds are divided by 1000 to give seconds; 1,700,000,000,123 ms becomes
            // 1,700,000,000.
            endTime = System.currentTimeMillis()/1000L;
        } else {
            throw new Exception("Unhandled TimePeriod String = " + inputParams);
        }
        periodMap.put("FROM", startTime);
        periodMap.put("TO", endTime);
        return periodMap;
    }
}
