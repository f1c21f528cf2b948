package com.calvodex.ads.fw.common.proxy;

import org.json.JSONObject;

/**
 * The HTTP proxy settings; see {@link com.calvodex.ads.fw.proxy.ProxyHandler}.
 */
public class ProxyHandler {

    public static JSONObject getProxySettings() {
        return com.calvodex.ads.fw.proxy.ProxyHandler.getProxySettings();
    }
}
