/*
 * Loads every activity monitor profile and its rule providers from one fetched data object, and
 * registers each profile in the profile container. For each profile row, the provider rows with
 * the same PROFILE_ID are turned into provider info. Enabled providers are recorded by rule ID
 * with their display name for the performance log. After all profiles load, the primary document
 * handler is initialised and the ready flag is set. An exception stops loading and leaves the flag
 * false, but the cold-data cleanup task is registered either way.
 */
package com.calvodex.ela.server.correlation.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.database.DBCleanupProcessor;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.builder.ActivityRuleInitializer;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityPrimaryDocHandler;
import com.calvodex.ela.server.correlation.session.info.ActivityProfileInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.schedule.ActColdDataProcessor;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class ActivityInitiationThread implements Runnable {

    /**
     * Logs under the ActivityHandler class name rather than this class's own name.
     */
    private static final Logger LOGGER = Logger.getLogger(ActivityHandler.class.getName());
    private static final Logger PERFORMANCELOGGER = Logger.getLogger("PerformanceStats");

    @Override
    public void run() {
        try {
            DataObject dataObject = ActivityUtil.getCompleteActivityData();
            Iterator<?> activityIterator = dataObject.getRows("ActivityMonitorProfile");
            Map<Long, String> activeSessionRuleDetails = new ConcurrentHashMap<>();
            // Counts all provider rows across profiles, including disabled ones and ones that fail
            // to initialise; this is logged as the total count.
            int rulesize = dataObject.size("ActivityRuleProviders");
            while (activityIterator.hasNext()) {
                Row activityProfile = (Row) activityIterator.next();
                Long profileID = (Long) activityProfile.get("PROFILE_ID");
                ActivityProfileInfo profileInfo = new ActivityProfileInfo(profileID);
                // 0 is the equality comparator
                Criteria providerCriteria = new Criteria(Column.getColumn("ActivityRuleProviders",
                        "PROFILE_ID"), profileID, 0);
                Iterator providerIterator = dataObject.getRows("ActivityRuleProviders", providerCriteria);
                while (providerIterator.hasNext()) {
                    Row ruleProvider = (Row) providerIterator.next();
                    ActivityProviderInfo providerInfo = ActivityRuleInitializer.initActivityProvider(ruleProvider, dataObject);
                    // A provider that yields null is skipped: it is not added to the profile and
                    // not counted as active.
                    if (providerInfo != null) {
                        profileInfo.addProvider(providerInfo);
                        if(providerInfo.getStatus() == CorrelationStatus.ENABLE){
                            activeSessionRuleDetails.put(providerInfo.getRuleID(), ruleProvider.get("DISPLAY_NAME").toString());
                        }
                    }
                }
                // The profile is loaded even when none of its providers were valid, with its
                // status converted from the stored STATUS value.
                ActivityProfileContainer.load(profileInfo, CorrelationStatus.getStatus((Long)activityProfile.get("STATUS")));
            }
            ActivityPrimaryDocHandler.init();
            // Reached only after every profile is loaded and the document handler is initialised;
            // an exception anywhere above leaves the flag false.
            ActivityHandler.IS_INITIALIZED.set(true);
            PERFORMANCELOGGER.log(Level.INFO, "Correlation Rule Details - Session Activity :- Total Count : {0}, Active Rules Count : {1} and Details : {2} ", new Object[]{rulesize,activeSessionRuleDetails.size(), activeSessionRuleDetails});
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during correlation activity initialization {0}", new Object[]{exp.getMessage()});
        } finally {
           // Runs on success and on failure, so cold-data cleanup is registered even when loading
           // fails.
           DBCleanupProcessor.registerCleanupTask(new ActColdDataProcessor());
        }
    }
}
