/*
 * Runs scheduled housekeeping. The daily entry point deletes old authorized and banned MapDB files
 * and old review data, conditionally purges unique crunch data, syncs the gateway agent and
 * reimports CK data. The weekly entry point purges gateway audit logs and analytics data.
 */
package com.calvodex.dsp.casb.task;

import com.calvodex.dsp.casb.component.config.aa.AppManager;
import com.calvodex.dsp.casb.component.config.ck.CKManager;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchManager;
import com.calvodex.dsp.casb.component.mapdb.MapDBGenerator;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpCrunchUtilBase;

import java.util.logging.Logger;

public class CasbCommonTask {

    protected static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Executes the common daily periodic tasks.
     */
    public static void executeCommonDailyTask() {
        MapDBGenerator.deleteOldAuthorizedMapDBFiles();
        MapDBGenerator.deleteOldBannedMapDBFiles();
        AppManager.deleteOldReviewData();
        // Both the local and the global check must allow it; otherwise the purge is only logged as
        // skipped, and the later daily steps still run.
        if (AdapterCpCrunchUtilBase.canRunCrunchOrPurge() && AdapterCpCrunchUtilBase.canRunCrunchOrPurgeGlobally()) {
            CasbUCrunchManager.purgeUniqueCrunchData();
        } else {
            LOGGER.info("Casb - purgeUniqueCrunchData Skipped");
        }
        WebGatewayManager.syncAgent();
        CKManager.reimportCKDailyTask();
    }

    /**
     * Executes the common weekly periodic tasks.
     */
    public static void executeCommonWeeklyTask() {
        WebGatewayManager.purgeWgServerAuditLogs();
        WebGatewayManager.purgeGatewayAnalyticsData();
    }

}
