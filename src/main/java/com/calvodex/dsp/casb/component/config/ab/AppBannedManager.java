/*
 * Configures the inherited manager with the CASBBannedServices table and a fixed criterion that
 * picks services neither authorized nor banned whose minimum reputation is below BASE_REPUTATION;
 * getInstance hands out one shared instance.
 */
package com.calvodex.dsp.casb.component.config.ab;

import com.calvodex.dsp.casb.component.config.aa.AppManager;

public class AppBannedManager extends AppManager {

    private static final String BANNED_SERVICE_CRIT = "FINAL_IS_AUTHORIZED = 0 and FINAL_IS_BANNED = 0 and MIN_REPUTATION < "
            + BASE_REPUTATION;

    AppBannedManager() {
        super("CASBBannedServices");
    }

    AppBannedManager(String sourceTableName) {
        super(sourceTableName);
    }

    public static AppBannedManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String suggestDefaultDomains() {
        return "";
    }

    @Override
    public String envDomainsCrit() {
        return BANNED_SERVICE_CRIT;
    }

    /**
     * Loaded only on the first getInstance call, so the shared instance is built lazily and once.
     */
    private static class InstanceHolder {

        public static final AppBannedManager INSTANCE = new AppBannedManager();
    }
}
