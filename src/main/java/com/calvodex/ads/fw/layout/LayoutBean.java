package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a layout for display, as named by the older layout pages.
 */
public class LayoutBean extends com.calvodex.ads.fw.common.layout.LayoutBean {

    public LayoutBean() {
    }

    public LayoutBean(HttpServletRequest request) {
        super(request);
    }
}
