package com.calvodex.ads.fw.metrack;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Settings of the usage tracker (METrack).
 */
public class METrackHandler {

    /**
     * The server's proxy (ProxyHandler) as the tracker takes it: host, port, username, password;
     * empty when no proxy is set.
     */
    public static Properties getProxySettings() {
        Properties proxy = new Properties();
        JSONObject settings = ProxyHandler.getProxySettings();
        if (settings.length() > 0) {
            proxy.setProperty("host", settings.optString("SERVER_NAME"));
            proxy.setProperty("port", settings.optString("PORT"));
            proxy.setProperty("username", settings.optString("USER_NAME"));
            proxy.setProperty("password", settings.optString("PASSWORD"));
        }
        return proxy;
    }
}
