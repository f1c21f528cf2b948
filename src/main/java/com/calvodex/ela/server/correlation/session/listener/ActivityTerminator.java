/*
 * Keeps a registry of terminator rules that maps each rule ID to the profiles and providers whose
 * activity it ends, and passes each fired rule on to those providers' listeners. Profiles are
 * registered with addOrUpdate and unregistered with remove. Every instance made by create shares
 * the one static map and lock. Once ActivityHandler reports it is initialized, callBack hands each
 * registered terminator, its primary action ID and the rule's responses to the listener for that
 * provider.
 */
package com.calvodex.ela.server.correlation.session.listener;

import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.ActivityHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.info.ActivityProfileInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityTerminatorInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityTerminator implements CorrelationCallBack {

    //Rule ID --> Profile ID --> Provider ID
    private static final Map<Long, Map<Long, Map<Long, ActivityTerminatorInfo>>> TERMINATOR_LIST = new HashMap();
    /**
     * Guards TERMINATOR_LIST in callBack, addOrUpdate and remove. callBack holds it while the
     * listeners run, so registrations wait until processing ends.
     */
    private static final Lock SYNC = new ReentrantLock();

    public static ActivityTerminator create() {
        return new ActivityTerminator();
    }

    @Override
    public void callBack(Long ruleID, Map<Long, ResponseContainer> response) {
        // Callbacks arriving before initialization are dropped, not queued.
        if (ActivityHandler.IS_INITIALIZED.get()) {
            SYNC.lock();
            try {
                Map<Long, Map<Long, ActivityTerminatorInfo>> existingRuleMap = TERMINATOR_LIST.get(ruleID);
                if (existingRuleMap != null) {
                    // Every profile and provider registered under the rule receives the same
                    // response map.
                    existingRuleMap.forEach((profileID, breakerMap) -> {
                        breakerMap.forEach((provider, terminatorInfo) -> {
                            ActivityUtil.getListener(ActivityProfileContainer.get().getProviderInfo(profileID, provider)).processActivityTerminator(profileID, provider, terminatorInfo, terminatorInfo.getPrimaryActionID(), response);
                        });
                    });
                }
            } finally {
                SYNC.unlock();
            }
        }
    }

    /**
     * Only providers whose status is ENABLE are registered. Disabled ones are not touched, so an
     * earlier registration of a provider that is now disabled stays until remove is called.
     */
    public static void addOrUpdate(ActivityProfileInfo profileInfo) {
        Long profileID = profileInfo.getID();
        List<ActivityProviderInfo> providers = profileInfo.getProvidersList();
        providers.forEach((provider) -> {
            if (provider.getStatus() == CorrelationStatus.ENABLE) {
                addOrUpdate(profileID, provider);
            }
        });
    }

    public static void addOrUpdate(Long profileID, ActivityProviderInfo provider) {
        SYNC.lock();
        try {
            ActivityTerminatorInfo terminator = provider.getTerminator();
            // Entries are keyed by the terminator's rule ID. Adding the same provider again under
            // that rule and profile replaces its terminator info.
            Map<Long, Map<Long, ActivityTerminatorInfo>> existingRuleMap = TERMINATOR_LIST.get(terminator.getRuleID());
            if (existingRuleMap == null) {
                existingRuleMap = new HashMap();
                Map<Long, ActivityTerminatorInfo> existingProviderMap = new HashMap();
                existingProviderMap.put(provider.getID(), terminator);
                existingRuleMap.put(profileID, existingProviderMap);
                TERMINATOR_LIST.put(terminator.getRuleID(), existingRuleMap);
            } else {
                Map<Long, ActivityTerminatorInfo> existingProviderMap = existingRuleMap.computeIfAbsent(profileID, k -> new HashMap());
                existingProviderMap.put(provider.getID(), terminator);
            }
        } finally {
            SYNC.unlock();
        }
    }

    /**
     * Removes every provider of the profile whatever its status, so it also undoes registrations
     * made by addOrUpdate.
     */
    public static void remove(ActivityProfileInfo profileInfo) {
        Long profileID = profileInfo.getID();
        List<ActivityProviderInfo> providers = profileInfo.getProvidersList();
        providers.forEach((provider) -> {
            remove(profileID, provider);
        });
    }

    public static void remove(Long profileID, ActivityProviderInfo provider) {
        SYNC.lock();
        try {
            ActivityTerminatorInfo terminator = provider.getTerminator();
            Map<Long, Map<Long, ActivityTerminatorInfo>> existingRuleMap = TERMINATOR_LIST.get(terminator.getRuleID());
            if (existingRuleMap != null) {
                Map<Long, ActivityTerminatorInfo> existingProviderMap = existingRuleMap.get(profileID);
                if (existingProviderMap != null) {
                    existingProviderMap.remove(provider.getID());
                    // Empty inner maps are pruned, so TERMINATOR_LIST keys cover only rules with
                    // at least one registered provider.
                    if (existingProviderMap.isEmpty()) {
                        existingRuleMap.remove(profileID);
                    }
                    if (existingRuleMap.isEmpty()) {
                        TERMINATOR_LIST.remove(terminator.getRuleID());
                    }
                }
            }
        } finally {
            SYNC.unlock();
        }
    }

    /**
     * Reads the map without taking SYNC and returns true only when some profile under the rule
     * still has a provider.
     */
    public static Boolean isRuleInUse(Long ruleID) {
        Map<Long, Map<Long, ActivityTerminatorInfo>> profileMap = TERMINATOR_LIST.get(ruleID);
        return profileMap != null && !profileMap.isEmpty() && profileMap.values().stream().anyMatch((map) -> {
            return !map.isEmpty();
        });
    }

    /**
     * Returns the HashMap's live key view rather than a copy, so it changes as rules are added or
     * removed.
     */
    public static Set<Long> getEnabledRuleSet() {
        return TERMINATOR_LIST.keySet();
    }
}
