/*
 * Static registry of the loaded activity profiles and their statuses, held in two concurrent maps
 * keyed by profile ID. load stores the profile and its status. It then registers each provider in
 * ActivityConfigMapping and builds its rules, and only when the status is ENABLE does it hand the
 * whole profile to the initiator, terminator and breaker listeners. The package-private
 * addProvider, removeProvider and isProfileEnabled serve ActivityProviderController for changes to
 * one provider at a time.
 */
package com.calvodex.ela.server.correlation.session.config;

import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.info.ActivityProfileInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivityBreaker;
import com.calvodex.ela.server.correlation.session.listener.ActivityInitiator;
import com.calvodex.ela.server.correlation.session.listener.ActivityTerminator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The loaded activity profiles with their providers and statuses.
 */
public class ActivityProfileContainer {

    private static final Logger LOGGER = Logger.getLogger(ActivityProfileContainer.class.getName());
    private static final ActivityProfileContainer INSTANCE = new ActivityProfileContainer();

    private final Map<Long, ActivityProfileInfo> profiles = new ConcurrentHashMap<>();
    private final Map<Long, CorrelationStatus> profileStatus = new ConcurrentHashMap<>();

    private ActivityProfileContainer() {
    }

    public static ActivityProfileContainer get() {
        return INSTANCE;
    }

    /**
     * Loads a profile with its providers: the rules of every provider are built, and when the
     * profile is enabled its enabled providers start listening to those rules.
     */
    public static void load(ActivityProfileInfo profileInfo, CorrelationStatus status) {
        Long profileID = profileInfo.getID();
        // Profile and status are stored before the providers are processed; loading the same
        // profile ID again replaces both.
        INSTANCE.profiles.put(profileID, profileInfo);
        INSTANCE.profileStatus.put(profileID, status);
        for (ActivityProviderInfo provider : profileInfo.getProvidersList()) {
            ActivityConfigMapping.get().register(profileID, provider);
            // A rule failure of one provider is only logged, so the other providers still load;
            // the failed provider stays registered in the mapping.
            try {
                ActivityRuleController.initializeRules(provider);
            } catch (Exception exp) {
                LOGGER.log(Level.WARNING, "Unable to load the rules of activity provider {0} : {1}", new Object[]{provider.getID(), exp.getMessage()});
            }
        }
        // The listeners get the whole profile here, while ActivityProviderController hands them
        // single providers.
        if (status == CorrelationStatus.ENABLE) {
            ActivityInitiator.addOrUpdate(profileInfo);
            ActivityTerminator.addOrUpdate(profileInfo);
            ActivityBreaker.addOrUpdate(profileInfo);
        }
    }

    /**
     * Null when the profile or the provider is not loaded.
     */
    public ActivityProviderInfo getProviderInfo(Long profileID, Long providerID) {
        // The null check matters because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        ActivityProfileInfo profile = profileID == null ? null : profiles.get(profileID);
        return profile == null ? null : profile.getProvider(providerID);
    }

    boolean isProfileEnabled(Long profileID) {
        // A profile with no recorded status counts as enabled.
        return profileStatus.getOrDefault(profileID, CorrelationStatus.ENABLE) == CorrelationStatus.ENABLE;
    }

    /**
     * Adds the provider to its profile, creating an enabled profile when it is not loaded yet.
     */
    void addProvider(Long profileID, ActivityProviderInfo provider) {
        // computeIfAbsent creates the profile through its constructor, with the profile ID, when
        // none is loaded.
        profiles.computeIfAbsent(profileID, ActivityProfileInfo::new).addProvider(provider);
        // putIfAbsent keeps any existing status, so adding a provider to a disabled profile leaves
        // the profile disabled.
        profileStatus.putIfAbsent(profileID, CorrelationStatus.ENABLE);
    }

    ActivityProviderInfo removeProvider(Long profileID, Long providerID) {
        ActivityProfileInfo profile = profiles.get(profileID);
        // Only the profile is changed; the caller must unregister the provider from
        // ActivityConfigMapping itself.
        return profile == null ? null : profile.removeProvider(providerID);
    }
}
