package com.calvodex.ads.fw.layout.customization;

/**
 * The tabs of a layout, as named by the older layout pages.
 */
public class TabsHandler extends com.calvodex.ads.fw.common.layout.customization.TabsHandler {

    /**
     * The tab a layout opens with: its first tab.
     */
    public static Long getDefaultTabId(Long layoutId) {
        return getTabIdWithLowestPriority(layoutId);
    }
}
