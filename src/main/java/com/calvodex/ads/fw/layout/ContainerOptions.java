package com.calvodex.ads.fw.layout;

/**
 * The chart options of a container, as named by the older layout pages.
 */
public class ContainerOptions extends com.calvodex.ads.fw.common.layout.ContainerOptions {
}
