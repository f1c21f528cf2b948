package com.calvodex.ela.server.correlation.session.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An activity monitor profile and the providers it holds.
 */
public class ActivityProfileInfo {

    private final Long id;
    private final Map<Long, ActivityProviderInfo> providers = new ConcurrentHashMap<>();

    public ActivityProfileInfo(Long profileID) {
        this.id = profileID;
    }

    public Long getID() {
        return id;
    }

    /**
     * Adds the provider, replacing one with the same ID.
     */
    public void addProvider(ActivityProviderInfo provider) {
        providers.put(provider.getID(), provider);
    }

    public ActivityProviderInfo getProvider(Long providerID) {
        return providers.get(providerID);
    }

    public ActivityProviderInfo removeProvider(Long providerID) {
        return providers.remove(providerID);
    }

    /**
     * A copy of the providers.
     */
    public List<ActivityProviderInfo> getProvidersList() {
        return new ArrayList<>(providers.values());
    }
}
