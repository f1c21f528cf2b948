/*
 * Chooses the DataLoader for an activity provider by its numeric type: type 1 gets the Windows
 * session loader, type 2 the PMP session loader, and any other type the default loader, each as
 * the shared instance returned by that class's get().
 */
package com.calvodex.ela.server.correlation.session.dataloader;

import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

public class DataLoaderController {

    /**
     * Looks up the provider record through ActivityUtil and hands it to the overload below.
     */
    public static DataLoader getLoader(Long providerID) {
        ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(providerID);
        return getLoader(providerInfo);
    }

    public static DataLoader getLoader(ActivityProviderInfo providerInfo) {
        DataLoader loader = null;

        if (isDefaultWinSessionProvider(providerInfo)) {
            loader = WindowsSessionDataLoader.get();
        } else if (isPMPSessionProvider(providerInfo)) {
            loader = PMPSessionDataLoader.get();
        } else {
            loader = DefaultDataLoader.get();
        }

        return loader;
    }

    private static boolean isDefaultWinSessionProvider(ActivityProviderInfo providerInfo) {
        // getType() is unboxed here, so a null type or a null providerInfo throws
        // NullPointerException.
        return providerInfo.getType().intValue() == 1;
    }

    private static boolean isPMPSessionProvider(ActivityProviderInfo providerInfo) {
        return providerInfo.getType().intValue() == 2;
    }
}
