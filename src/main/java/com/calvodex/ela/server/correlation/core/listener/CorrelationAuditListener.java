/*
 * Turns a rule's correlation result, a map from configured action id to ResponseContainer, into a
 * map from action id to the selected document ids and their index names. It also finds the
 * earliest and latest time across all actions. This data is queued on ScheduledDocIdsResolver as a
 * success-history callback. If the rule has an enabled notification profile below its alert limit,
 * it is queued again as an audit-history callback. One lazily created instance serves all callers,
 * and callBack logs and absorbs any exception from the processing.
 */
package com.calvodex.ela.server.correlation.core.listener;

import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.nf.NotificationProfile;
import com.calvodex.ela.server.common.callback.DocIdsResolvedCallBack;
import com.calvodex.ela.server.common.schedule.ScheduledDocIdsResolver;
import com.calvodex.ela.server.correlation.callback.CorrAuditHistoryResolvedCallBack;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.callback.CorrelationSuccessHistoryResolvedCallBack;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.notification.CorrNFProfile;
import com.calvodex.ela.server.correlation.notification.CorrNFProfileHandler;
import com.zoho.za.dae.elastic.LogIndexer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorrelationAuditListener implements CorrelationCallBack {

    /**
     * Created on the first call to get, which is synchronized, so only one instance is ever made.
     */
    private static CorrelationAuditListener instence = null;
    private static final Logger LOGGER = Logger.getLogger(CorrelationAuditListener.class.getName());

    private CorrelationAuditListener() {
    }

    public static synchronized CorrelationAuditListener get() {
        if (instence == null) {
            instence = new CorrelationAuditListener();
        }
        return instence;
    }

    @Override
    public void callBack(Long ruleID, Map<Long, ResponseContainer> correlationInfo) {
        try{
            this.addAuditHistory(ruleID, correlationInfo);
            LOGGER.log(Level.FINER, "Successfully processed {0} correlation Entries for rule : {1}", new Object[]{correlationInfo.size(), ruleID});
        }
        catch (Exception exp)
        {
            // Failures from building the maps or queuing the success callback end here and are
            // logged without the exception itself. Notification failures are caught further down.
            LOGGER.log(Level.FINE, "Unable to create Correlation audit entry");
        }
    }

    private void addAuditHistory(Long ruleID, Map<Long, ResponseContainer> correlationInfo) throws Exception
    {
        // Zero means "not set yet", so the first action's times are always taken and later actions
        // can only widen the range. Example: actions spanning 100–200 and 150–300 give startTime
        // 100 and endTime 300.
        long startTime = 0L;
        long endTime = 0L;

        Iterator<Map.Entry<Long, ResponseContainer>> dataItr = correlationInfo.entrySet().iterator();

        // A LinkedHashMap keeps the action ids in the order the correlation map yields them.
        HashMap<Long, LinkedHashMap<String, Object>> actionIdsVsDocIds = new LinkedHashMap<>();

        while (dataItr.hasNext()) {
            Map.Entry<Long, ResponseContainer> docEntry = dataItr.next();
            Long configuredAction = docEntry.getKey();
            ResponseContainer response = docEntry.getValue();
            SortedContainer orgContainer = response.getOriginalContainer();
            // For one action, maps each selected document id to the index name for its time, in
            // insertion order.
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            // Visits the selected times newest first; each value is how many documents were
            // selected at that time. The lambda always returns true, so allMatch visits every
            // entry.
            response.getSelectedData().descendingMap().entrySet().stream().allMatch(entry -> {
                Long time = entry.getKey();
                Integer limit = entry.getValue();
                // The index name is derived from each time, so one action's documents can map to
                // several indices.
                String indexName = LogIndexer.getIndexName(time);
                LOGGER.log(Level.FINER, " IndexName : {0}", indexName);
                List<String> original = orgContainer.get(time);
                // Takes the first limit ids of that time's original list, last index first.
                // Example: limit 2 with the list [a, b, c] inserts b and then a.
                for (int index = limit - 1; index >= 0; index--) {
                    // A missing list, or one shorter than limit, fails one index at a time. The
                    // stack trace is printed and the rest of the ids are still collected.
                    try {
                        map.put(original.get(index), indexName);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
                return true;
            });
            actionIdsVsDocIds.put(configuredAction, map);
            Long docfirstTime = response.firstKey();
            if (startTime == 0L || docfirstTime < startTime) {
                startTime = docfirstTime;
            }
            Long docEndTime = response.lastKey();
            if (endTime == 0L || docEndTime > endTime) {
                endTime = docEndTime;
            }
            LOGGER.log(Level.FINER, "Successfully processed Action : {0}  correlation Entries for Action :{1} ", new Object[]{configuredAction, response.getSelectedData()});
        }
        DocIdsResolvedCallBack callBack = new CorrelationSuccessHistoryResolvedCallBack(ruleID, startTime, endTime, actionIdsVsDocIds);
        // The success history is always queued before the notification check, so a notification
        // problem cannot stop it.
        ScheduledDocIdsResolver.insert(callBack);
        this.handleCorrelationNotification(ruleID, startTime, endTime,actionIdsVsDocIds);
    }

    /**
     * Queues a notification only when a correlation profile exists, its notification profile
     * exists and is enabled, and the alert limit has not been reached. Any exception is logged at
     * FINER and absorbed.
     */
    private void handleCorrelationNotification(Long ruleID, Long startTime, Long endTime, HashMap<Long, LinkedHashMap<String, Object>> actionIdsVsDocIds) {
        try {
            CorrNFProfile profile = CorrNFProfileHandler.getNotificationProfile(ruleID);
            if(profile == null) {
                return;
            }
            NotificationProfile nfProfile = NotificationManager.getInstance().getNotificationProfile(profile.getNfID());
            if (nfProfile == null || !nfProfile.isNotifEnabled() || profile.isAlertTriggerLimitReached()) {
                return;
            }
            // The count goes up before the callback is queued, so the alert counts toward the
            // limit even if insert throws.
            profile.incrementCorrelationAlertsCount();
            DocIdsResolvedCallBack callBack = new CorrAuditHistoryResolvedCallBack(ruleID, profile.getNfID(), startTime, endTime, actionIdsVsDocIds);
            ScheduledDocIdsResolver.insert(callBack);
        } catch (Exception exp) {
            LOGGER.log(Level.FINER, "Unable to process correlation notification : ", exp);
        }
    }
}
