package com.calvodex.ads.fw.layout;

/**
 * The data provider of a dashboard component, as named by the older layout pages; the same as
 * {@link com.calvodex.ads.fw.common.layout.ComponentDataProvider}.
 */
public interface ComponentDataProvider extends com.calvodex.ads.fw.common.layout.ComponentDataProvider {
}
