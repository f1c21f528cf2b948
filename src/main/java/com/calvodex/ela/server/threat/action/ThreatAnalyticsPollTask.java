/*
 * Scheduled task that queues a threat-analytics poll through ThreatManagementAPI. It queues the
 * poll only when analytics is configured and enabled, or when the product runs in demo mode.
 */
package com.calvodex.ela.server.threat.action;

import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatAnalyticsPollTask implements Task {
    public static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsPollTask.class.getName());

    public void executeTask(TaskContext taskcontext) {
        try {
            if (L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled() || CommonUtil.isDemo()) {
                ThreatManagementAPI.addThreatAnalyticsPollTask();
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception ", exp);
        }
    }
    public void stopTask() {
    }
}
