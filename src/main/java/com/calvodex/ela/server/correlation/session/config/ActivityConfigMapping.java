package com.calvodex.ela.server.correlation.session.config;

import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory lookups of the loaded activity providers: the rule of a provider to the provider, and
 * the provider to its profile.
 */
public class ActivityConfigMapping {

    private static final ActivityConfigMapping INSTANCE = new ActivityConfigMapping();

    private final Map<Long, Long> ruleToProvider = new ConcurrentHashMap<>();
    private final Map<Long, Long> providerToProfile = new ConcurrentHashMap<>();

    private ActivityConfigMapping() {
    }

    public static ActivityConfigMapping get() {
        return INSTANCE;
    }

    void register(Long profileID, ActivityProviderInfo providerInfo) {
        ruleToProvider.put(providerInfo.getRuleID(), providerInfo.getID());
        providerToProfile.put(providerInfo.getID(), profileID);
    }

    void unregister(ActivityProviderInfo providerInfo) {
        ruleToProvider.remove(providerInfo.getRuleID(), providerInfo.getID());
        providerToProfile.remove(providerInfo.getID());
    }

    /**
     * The provider whose session data is held under the given rule; null when none is loaded.
     */
    public Long getProviderFromRule(Long ruleID) {
        return ruleID == null ? null : ruleToProvider.get(ruleID);
    }

    /**
     * The profile of a loaded provider; null when the provider is not loaded.
     */
    public Long getProfileID(Long providerID) {
        return providerID == null ? null : providerToProfile.get(providerID);
    }
}
