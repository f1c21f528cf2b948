/*
 * Keeps a shared registry of initiator rules and passes correlation callbacks for those rules on
 * to per-provider listeners. The profile-level addOrUpdate and remove walk a profile's providers
 * and delegate to per-provider versions. Those maintain a static map of rule ID to profile ID to
 * provider ID to initiator info under one lock. When a rule fires, callBack gives the response to
 * each registered provider's listener through processActivityInitiator, but only once
 * ActivityHandler reports it is initialized.
 */
package com.calvodex.ela.server.correlation.session.listener;

import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.ActivityHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.info.ActivityInitiatorInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProfileInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityInitiator implements CorrelationCallBack {
    //List of initiate rules to trigger
    private static final Map<Long, Map<Long, Map<Long, ActivityInitiatorInfo>>> INITIATORLIST = new HashMap<>();
    /**
     * This lock is separate from ActivityBreaker's and guards INITIATORLIST for updates and for
     * callBack.
     */
    private static final Lock SYNC = new ReentrantLock();

    public static ActivityInitiator create(){
        return new ActivityInitiator();
    }

    @Override
    public void callBack(final Long ruleID, final Map<Long, ResponseContainer> response) {
        // Callbacks arriving before initialization are dropped.
        if (ActivityHandler.IS_INITIALIZED.get()) {
            SYNC.lock();
            try {
                Map<Long, Map<Long, ActivityInitiatorInfo>> existingRuleMap = INITIATORLIST.get(ruleID);
                if (existingRuleMap != null) {
                    existingRuleMap.forEach((profileID, breakerMap) -> {
                        breakerMap.forEach((provider, initiatorInfo) -> {
                            // Each provider info is resolved from ActivityProfileContainer to
                            // choose its listener, typed as InitCommon, and receives the
                            // initiator's primary action ID and the response. Listeners run with
                            // SYNC held, so registry updates wait for them to return.
                            ActivityUtil.<InitCommon>getListener(ActivityProfileContainer.get().getProviderInfo(profileID, provider)).processActivityInitiator(profileID, provider, initiatorInfo, initiatorInfo.getPrimaryActionID(), response);
                        });
                    });
                }
            } finally {
                SYNC.unlock();
            }
        }
    }

    //Takes profile info and adds all initiate related info to initiate list
    public static void addOrUpdate(ActivityProfileInfo profileInfo) {
        Long profileID = profileInfo.getID();
        List<ActivityProviderInfo> providers = profileInfo.getProvidersList();
        providers.forEach((provider) -> {
            // Only enabled providers are registered, while remove(profileInfo) visits all
            // providers regardless of status.
            if (provider.getStatus() == CorrelationStatus.ENABLE) {
                addOrUpdate(profileID, provider);
            }
        });
    }

    //This function updates initiator list with the influence of this activity provider info
    public static void addOrUpdate(Long profileID, ActivityProviderInfo provider) {
        SYNC.lock();
        try {
            // The initiator's rule ID picks the top-level key, and put replaces any entry already
            // stored for the same provider ID.
            ActivityInitiatorInfo initiator = provider.getInitiator();
            Map<Long, Map<Long, ActivityInitiatorInfo>> existingRuleMap = INITIATORLIST.get(initiator.getRuleID());
            if (existingRuleMap == null) {
                // Example: on an empty list, provider 5 of profile 2 with initiator rule 40 yields
                // {40: {2: {5: initiator}}}.
                existingRuleMap = new HashMap<>();
                Map<Long, ActivityInitiatorInfo> existingProviderMap = new HashMap<>();
                existingProviderMap.put(provider.getID(), initiator);
                existingRuleMap.put(profileID, existingProviderMap);
                INITIATORLIST.put(initiator.getRuleID(), existingRuleMap);
            } else {
                Map<Long, ActivityInitiatorInfo> existingProviderMap = existingRuleMap.computeIfAbsent(profileID, k -> new HashMap<>());
                existingProviderMap.put(provider.getID(), initiator);
            }
        } finally {
            SYNC.unlock();
        }
    }

    //Takes profile info and removes all initiate related info from initiate list
    public static void remove(ActivityProfileInfo profileInfo) {
        Long profileID = profileInfo.getID();
        List<ActivityProviderInfo> providers = profileInfo.getProvidersList();
        providers.forEach((provider) -> remove(profileID, provider));
    }

    //This function updates initiator list without the influence of this activity provider info
    public static void remove(Long profileID, ActivityProviderInfo provider) {
        SYNC.lock();
        try {
            ActivityInitiatorInfo initiator = provider.getInitiator();
            Map<Long, Map<Long, ActivityInitiatorInfo>> existingRuleMap = INITIATORLIST.get(initiator.getRuleID());
            if (existingRuleMap != null) {
                Map<Long, ActivityInitiatorInfo> existingProviderMap = existingRuleMap.get(profileID);
                if (existingProviderMap != null) {
                    existingProviderMap.remove(provider.getID());
                    // Pruning runs bottom-up. Removing provider 5 from that example empties
                    // profile 2 and then rule 40, so 40 leaves getEnabledRuleSet.
                    if (existingProviderMap.isEmpty()) {
                        existingRuleMap.remove(profileID);
                    }

                    if (existingRuleMap.isEmpty()) {
                        INITIATORLIST.remove(initiator.getRuleID());
                    }
                }
            }
        } finally {
            SYNC.unlock();
        }
    }

    /**
     * True only if some profile under the rule still has a provider entry.
     */
    public static Boolean isRuleInUse(final Long ruleID) {
        Map<Long, Map<Long, ActivityInitiatorInfo>> profileMap = INITIATORLIST.get(ruleID);
        return (profileMap != null && !profileMap.isEmpty() && profileMap.values().stream().anyMatch(map -> !map.isEmpty()));
    }

    /**
     * Returns the live key set view of INITIATORLIST, not a copy.
     */
    public static Set<Long> getEnabledRuleSet() {
        return INITIATORLIST.keySet();
    }
}
