/*
 * Holds one process-wide pooled Apache HttpClient, which getHttpClient builds on its first call.
 * Requests made through it use 5-second connect and socket timeouts, and the pool allows 100
 * connections in total and 20 per route.
 */
package com.calvodex.ela.server.common.config.ticketingtools;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ConcurrentHttpClient {
	
    // Singleton instance
    private static CloseableHttpClient httpClient = null;
    private static PoolingHttpClientConnectionManager cm;
    public static void init() {
       RequestConfig rc = RequestConfig.custom()
                 .setConnectTimeout(5 * 1000)
                 .setSocketTimeout(5 * 1000)
                 .setStaleConnectionCheckEnabled(false)
                 .build();
        cm = new PoolingHttpClientConnectionManager();
        //Increase max total connection to 100
        cm.setMaxTotal(100);
        //Increase default max connection per route to 20
        cm.setDefaultMaxPerRoute(20);
        httpClient = HttpClientBuilder.create()
                .setConnectionManager(cm).setDefaultRequestConfig(rc)
                .build();
    }
    /**
     * Builds the client on first use; later calls return the same instance.
     */
    public static CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            init();
        }
        return httpClient;
    }

}
