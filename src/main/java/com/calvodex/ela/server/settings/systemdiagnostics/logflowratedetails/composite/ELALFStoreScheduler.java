/*
 * Once a minute, turns the per-host counters in the shared cache into stored log-flow trend
 * records. Each entry whose host resolves to a format config ID is stored on its own, and entries
 * without one are pooled into a single record stored with a null config ID. Every processed
 * counter is then reduced by the amount just read, so the next run sees only new events.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.composite;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;

public class ELALFStoreScheduler extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(ELALFStoreScheduler.class.getName());

    /**
     * Runs the first pass at once and then every 60 000 ms; a TimerTask can be scheduled only
     * once, so call this once per instance.
     */
    public void startLFSchedule() {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(this, 0, (60 * 1000));
    }

    @Override
    public void run() {
        try {
            MapIterator it = ELALFCacheHandler.getCache().mapIterator();
            long today = TimeUtil.getTodayEpoch();
            // Matches the 60-second period, so EPS is events per second: 120 events give 2.0.
            long sessionTime = 60;
            long totalCount = 0;
            double currentEPS = 0.0;
            while (it.hasNext()) {
                it.next();
                MultiKey mk = (MultiKey) it.getKey();
                String hostType = (String) mk.getKey(0);
                Long deviceID = (Long) mk.getKey(1);

                ELALFCacheHandler value = (ELALFCacheHandler) it.getValue();
                Long configID = ELALFUtil.getFormatConfigID(deviceID,hostType);

                long count = value.getCount().longValue();
                if (configID != null) {
                    currentEPS = (double) count / sessionTime;
                    // Entries with zero events store nothing but are still reset below.
                    if (count != 0) {
                        LOGGER.log(Level.FINE, "ELALFStoreScheduler: DeviceId: {0}, hostType: {1}, formatConfigID: {2}, count: {3}", new Object[]{deviceID, hostType, configID, count});
                        ELALFUtil.storeLFTrend(today, LCCommonDataProvider.getJdkCollectortypeID(), configID, currentEPS, 1, 1, 1, 1, count);
                    }
                } else {
                    totalCount += count;
                }
                // Runs for every entry, pooled ones included, using the value read above so
                // increments made meanwhile survive.
                value.resetLastUpdatedCount(count);
            }
            currentEPS = (double) totalCount / sessionTime;
            if (totalCount != 0) {
                LOGGER.log(Level.FINE, "ELALFStoreScheduler: null FormatConfigId, logCount: {0}", new Object[]{totalCount});
                ELALFUtil.storeLFTrend(today, LCCommonDataProvider.getJdkCollectortypeID(), null, currentEPS, 1, 1, 1, 1, totalCount);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred in runLFSchedule", e);
        }
    }
}
