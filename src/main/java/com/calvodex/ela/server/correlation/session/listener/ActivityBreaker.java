/*
 * Keeps a shared registry of breaker rules and passes correlation callbacks for those rules on to
 * per-provider listeners. The profile-level addOrUpdate and remove walk a profile's providers and
 * delegate to the per-provider versions. Those maintain a static three-level map of rule ID to
 * profile ID to provider ID to breaker info under one lock. When a rule fires, callBack looks up
 * that rule's entries and hands the response to each provider's listener through
 * processActivityBreaker, but only after ActivityHandler reports it is initialized.
 */
package com.calvodex.ela.server.correlation.session.listener;

import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.ActivityHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.info.ActivityBreakerInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProfileInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityBreaker implements CorrelationCallBack {
    //List of breaker rules to trigger
    private static final Map<Long, Map<Long, Map<Long, ActivityBreakerInfo>>> BREAKER_LIST = new HashMap<>();
    /**
     * Guards BREAKER_LIST for updates and for callBack, and the same lock stays held while
     * listeners run.
     */
    private static final Lock SYNC = new ReentrantLock();

    public static ActivityBreaker create(){
        return new ActivityBreaker();
    }

    //Takes profile info and adds all breaker related info to breaker list
    public static void addOrUpdate(ActivityProfileInfo profileInfo) {
        Long profileID = profileInfo.getID();
        List<ActivityProviderInfo> providers = profileInfo.getProvidersList();
        providers.forEach((provider) -> {
            // Disabled providers are skipped here, but remove(profileInfo) visits every provider,
            // so entries added earlier for a now-disabled provider can still be cleared.
            if (provider.getStatus() == CorrelationStatus.ENABLE) {
                addOrUpdate(profileID, provider);
            }
        });
    }

    //This function updates breaker list with the influence of this activity provider info
    public static void addOrUpdate(Long profileID, ActivityProviderInfo provider) {
        SYNC.lock();
        try {
            ActivityBreakerInfo breaker = provider.getBreaker();
            // Providers without a breaker leave the list unchanged.
            if (breaker != null) {
                Map<Long, Map<Long, ActivityBreakerInfo>> existingRuleMap = BREAKER_LIST.get(breaker.getRuleID());
                // Example: on an empty list, provider 7 of profile 3 whose breaker uses rule 10
                // yields {10: {3: {7: breaker}}}.
                if (existingRuleMap == null) {
                    existingRuleMap = new HashMap<>();
                    Map<Long, ActivityBreakerInfo> existingProviderMap = new HashMap<>();
                    existingProviderMap.put(provider.getID(), breaker);
                    existingRuleMap.put(profileID, existingProviderMap);
                    BREAKER_LIST.put(breaker.getRuleID(), existingRuleMap);
                } else {
                    Map<Long, ActivityBreakerInfo> existingProviderMap = existingRuleMap.computeIfAbsent(profileID, k -> new HashMap<>());
                    // put replaces any breaker already stored for the same provider ID, so
                    // repeated updates do not duplicate entries.
                    existingProviderMap.put(provider.getID(), breaker);
                }
            }
        } finally {
            SYNC.unlock();
        }
    }

    //Takes profile info and removes all breaker related info from breaker list
    public static void remove(ActivityProfileInfo profileInfo) {
        Long profileID = profileInfo.getID();
        List<ActivityProviderInfo> providers = profileInfo.getProvidersList();
        providers.forEach((provider) -> remove(profileID, provider));
    }

    //This function updates breaker list without the influence of this activity provider info
    public static void remove(Long profileID, ActivityProviderInfo provider) {
        SYNC.lock();
        try {
            ActivityBreakerInfo breaker = provider.getBreaker();
            if (breaker != null) {
                Map<Long, Map<Long, ActivityBreakerInfo>> existingRuleMap = BREAKER_LIST.get(breaker.getRuleID());
                if (existingRuleMap != null) {
                    Map<Long, ActivityBreakerInfo> existingProviderMap = existingRuleMap.get(profileID);
                    if (existingProviderMap != null) {
                        existingProviderMap.remove(provider.getID());
                        // Pruning runs bottom-up: an empty provider map drops the profile, and an
                        // empty profile map then drops the rule key. Removing provider 7 from the
                        // example above leaves BREAKER_LIST empty.
                        if (existingProviderMap.isEmpty()) {
                            existingRuleMap.remove(profileID);
                        }

                        if (existingRuleMap.isEmpty()) {
                            BREAKER_LIST.remove(breaker.getRuleID());
                        }
                    }
                }
            }
        } finally {
            SYNC.unlock();
        }
    }

    @Override
    public void callBack(final Long ruleID, final Map<Long, ResponseContainer> response) {
        // Before initialization the callback is ignored, not queued.
        if (ActivityHandler.IS_INITIALIZED.get()) {
            SYNC.lock();
            try {
                Map<Long, Map<Long, ActivityBreakerInfo>> existingRuleMap = BREAKER_LIST.get(ruleID);
                if (existingRuleMap != null) {
                    existingRuleMap.forEach((profileID, breakerMap) -> {
                        breakerMap.forEach((provider, breakerInfo) -> {
                            // Each provider info is looked up by profile and provider ID in
                            // ActivityProfileContainer to choose its listener, typed as
                            // BreakCommon. The breaker's primary action ID and the rule's response
                            // are passed along. Listeners run while SYNC is held, so concurrent
                            // addOrUpdate or remove calls wait until they return.
                            ActivityUtil.<BreakCommon>getListener(ActivityProfileContainer.get().getProviderInfo(profileID, provider)).processActivityBreaker(profileID, provider, breakerInfo, breakerInfo.getPrimaryActionID(), response);
                        });
                    });
                }
            } finally {
                SYNC.unlock();
            }
        }
    }

    /**
     * True only when the rule has at least one profile whose provider map is non-empty.
     */
    public static Boolean isRuleInUse(final Long ruleID) {
        Map<Long, Map<Long, ActivityBreakerInfo>> profileMap = BREAKER_LIST.get(ruleID);
        return (profileMap != null && !profileMap.isEmpty() && profileMap.values().stream().anyMatch(map -> !map.isEmpty()));
    }

    /**
     * Returns HashMap's key set view, so it reflects later additions and removals rather than a
     * snapshot.
     */
    public static Set<Long> getEnabledRuleSet() {
        return BREAKER_LIST.keySet();
    }
}
