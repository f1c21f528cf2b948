package com.calvodex.ads.fw.layout;

/**
 * A container of a layout, as named by the older layout pages.
 */
public class Container extends com.calvodex.ads.fw.common.layout.Container {
}
