package com.calvodex.fap.start.util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client-side checks of the product's web server.
 */
public class FAPClientUtil {

    /** True when a web server answers at the URL, whatever its status. */
    public boolean isServerAlreadyRunning(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
